package app.util

/**
 * The days of the week. id() is a day's index in the bedtime day list: Sunday is 0, so index j is
 * Calendar.DAY_OF_WEEK j + 1.
 */
enum class Weekday {
    sunday, monday, tuesday, wednesday, thursday, friday, saturday;

    /**
     * This follows declaration order, so reordering the entries changes every id and the bedtime
     * request codes built from them.
     */
    fun id(): Int = ordinal
}
