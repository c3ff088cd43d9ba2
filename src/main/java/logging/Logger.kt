/*
 * Writes warnings to the Android log under the caller's tag.
 */
package logging

import android.util.Log

/** The project's log. */
object Logger {
    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
