package checks

object Checks {
    /** Throws NullPointerException when [value] is null. */
    @JvmStatic
    fun notNull(value: Any?) {
        if (value == null) {
            throw NullPointerException("null reference")
        }
    }
}
