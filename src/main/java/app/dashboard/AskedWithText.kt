/*
 * Holds an Asked value together with its text, which may be null.
 */
package app.dashboard

import com.altatix.dashboard.agents.Asked

internal class AskedWithText(val asked: Asked, val text: String?)
