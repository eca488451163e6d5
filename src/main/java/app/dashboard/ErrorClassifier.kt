package app.dashboard

import errors.RequestException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/** Turns a failure into the one line a failed task shows. */
object ErrorClassifier {

    /** The code's own message for the program's errors; a plain kind and the cause's message otherwise. */
    fun classify(error: Throwable): String = when (error) {
        is ApiException -> error.message
        is RequestException -> error.message
        is HttpStatusException -> error.message
        is UnknownHostException, is ConnectException -> "Could not connect: ${error.message ?: error.javaClass.simpleName}"
        is SocketTimeoutException, is TimeoutException -> "Timed out."
        is IOException -> "Could not read or write: ${error.message ?: error.javaClass.simpleName}"
        else -> error.message?.let { "${error.javaClass.simpleName}: $it" } ?: error.javaClass.simpleName
    }
}
