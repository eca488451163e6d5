/*
 * Unchecked error carrying a code, message and status, defaulting to 409.
 */
package app.dashboard

internal class ApiException(
    val code: String,
    override val message: String,
    val status: Int = 409,
) : RuntimeException(message) {

    companion object
}
