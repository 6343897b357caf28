package coroutine.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

fun Deferred<*>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"): ListenableFuture<Any?> =
    CallbackToFutureAdapter.getFuture { completer ->
        registerCompletion(tag, completer)
    }

// Forwards the outcome of this deferred to the completer and returns the tag for the future.
private fun Deferred<*>.registerCompletion(tag: Any?, completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
    // A null cause means success, so getCompleted cannot throw here. Cancellation maps to a
    // cancelled future rather than a failure.
    invokeOnCompletion { cause ->
        if (cause == null) completer.set(this.getCompleted())
        else if (cause is CancellationException) completer.setCancelled()
        else completer.setException(cause)
    }
    return tag
}
