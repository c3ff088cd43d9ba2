package textutil

object StringUtils {
    /** [prefix] followed by [value], "null" when it is null. */
    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + value
}
