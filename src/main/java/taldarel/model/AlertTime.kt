/*
 * Alert offsets for schedule events, each with a fixed id and a display label.
 */
package taldarel.model

/**
 * When a schedule event's alert fires. Each id equals the position of its label in getLabels().
 */
enum class AlertTime(val id: Int, private val label: String) {
    AtTime(0, "At time of event"),
    FiveMinutes(1, "5 minutes before"),
    FifteenMinutes(2, "15 minutes before"),
    ThirtyMinutes(3, "30 minutes before"),
    OneHour(4, "1 hour before"),
    OneDay(5, "1 day before");

    fun getLabel() = label

    companion object {
        fun getLabels() = values().map { it.label }

        /**
         * An unknown id falls back to AtTime; for example, 9 gives "At time of event".
         */
        fun alertTimeForId(id: Int) = values().firstOrNull { it.id == id } ?: AtTime
    }
}
