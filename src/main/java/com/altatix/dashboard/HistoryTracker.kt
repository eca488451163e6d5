/*
 * Wraps a git history load in a notifier work span: the commit count is noted on success, the span
 * is marked cancelled on cancellation or interruption and failed with a classified cause
 * otherwise, and every exception is rethrown.
 */
package com.altatix.dashboard

import com.altatix.git.history.GitHistory
import com.altatix.notification.Link
import com.altatix.notification.Work
import app.dashboard.ErrorClassifier
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal suspend fun trackHistory(
    manager: DefaultDashboardManager,
    path: Path,
    load: suspend () -> GitHistory,
): GitHistory {
    val tracker = manager.notifier
    val work = Work(
        id = "git-history",
        title = "Git history",
        subject = manager.getWorkspace().path()?.toString() ?: path.toString(),
        link = Link.create(),
    )
    val span = tracker.begin(work)
    // The cancellation and interruption catches come before Throwable, so these cases are reported
    // as cancelled rather than failed.
    try {
        return load().also { history ->
            span.note("${history.commits.size} commits read.")
        }
    } catch (cancel: CancellationException) {
        span.cancelled()
        throw cancel
    } catch (abort: InterruptedException) {
        span.cancelled()
        throw abort
    } catch (cause: Throwable) {
        span.failed(ErrorClassifier.classify(cause))
        throw cause
    }
}
