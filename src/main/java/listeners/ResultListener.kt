package listeners

/** Receives the result of a sign-in: an AuthSuccess or an AuthError. */
interface ResultListener {
    fun onResult(result: Any)
}
