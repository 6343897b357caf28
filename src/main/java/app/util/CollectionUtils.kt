/*
 * Joins strings with the given separator, adding no prefix or suffix.
 */
package app.util

fun Collection<String>.joinWithSeparator(separator: String): String =
    joinToString(separator)
