package channels

/** Receives events, each a success or an error. */
interface EventSink {
    fun success(event: Any?)

    fun error(code: String, message: String?, details: Any?)
}
