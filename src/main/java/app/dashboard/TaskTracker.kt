/*
 * Logs background work as one-line events. begin writes a start line and returns a Span, whose
 * complete, cancel or fail writes the ending line. changed writes a folder notice. Every write
 * goes through one helper, which does nothing without a stream and locks on the stream so lines
 * from concurrent spans are not mixed. A Span is an inner class and writes through the tracker
 * that began it.
 */
package app.dashboard

import com.altatix.notification.Work
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows background work: each [begin] opens a span that ends once, completed, cancelled or
 * failed. Starts, ends and changed folders are written as one line each to [out]; without one
 * nothing is written.
 */
class TaskTracker(private val out: PrintStream?) {

    fun begin(work: Work): Span {
        write("${work.id}: ${work.title} (${work.subject}) started")
        return Span(work)
    }

    /** Tells that what is known about [folder] has changed, for example while a history loads. */
    fun changed(folder: Path) {
        write("changed: $folder")
    }

    private fun write(line: String) {
        out?.let { stream -> synchronized(stream) { stream.println(line) } }
    }

    /** One running piece of work; only the first ending counts. */
    inner class Span internal constructor(val work: Work) {
        /**
         * Set once by compareAndSet, so when complete and fail race, or one is called twice, only
         * the first call writes a line and later calls do nothing.
         */
        private val ended = AtomicBoolean(false)

        /** Ends the work as done, with a short summary of what it did. */
        fun complete(summary: String) = end("done" + if (summary.isEmpty()) "" else ": $summary")

        /** Ends the work as abandoned, which is not a failure. */
        fun cancel() = end("cancelled")

        /** Ends the work as failed, with the error as [ErrorClassifier] tells it. */
        fun fail(error: String) = end("failed: $error")

        private fun end(outcome: String) {
            // The ending line repeats the work's id and title so it can be paired with its start
            // line, e.g. "7: Sync done: 3 files" for summary "3 files".
            if (ended.compareAndSet(false, true)) write("${work.id}: ${work.title} $outcome")
        }
    }

    companion object {
        /** Follows nothing. */
        fun none(): TaskTracker = TaskTracker(null)

        /** Writes to standard error, leaving standard output to the results. */
        fun defaultTracker(): TaskTracker = TaskTracker(System.err)
    }
}
