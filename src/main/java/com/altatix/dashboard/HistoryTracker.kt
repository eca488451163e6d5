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
        link = Link.dashboard(),
    )
    // Every path below closes this span exactly once, then returns or rethrows.
    val span = tracker.begin(work)
    try {
        return load().also { history ->
            span.complete("${history.commits.size} commits read.")
        }
    } catch (cancel: CancellationException) {
        span.cancel()
        throw cancel
    } catch (abort: InterruptedException) {
        span.cancel()
        throw abort
    } catch (cause: Throwable) {
        span.fail(ErrorClassifier.classify(cause))
        throw cause
    }
}
