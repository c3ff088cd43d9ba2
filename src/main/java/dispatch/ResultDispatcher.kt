/*
 * Passes a sign-in result straight to its listener on the caller's thread.
 */
package dispatch

import listeners.ResultListener

object ResultDispatcher {
    /** Hands [result] to [listener]. */
    @JvmStatic
    fun deliver(listener: ResultListener, result: Any) {
        listener.onResult(result)
    }
}
