package io.renbeza.client.meta.util

/**
 * JSON string literals.
 */
object JsonStrings {

    /** The text as a JSON string: in double quotes, with quotes, backslashes and control characters escaped. */
    @JvmStatic
    fun quote(text: CharSequence): String {
        val sb = StringBuilder(text.length + 2).append('"')
        for (c in text) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.append('"').toString()
    }
}
