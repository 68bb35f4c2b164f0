/*
 * A schedule event's logbook kind; ProgressPhoto leads to the ProgressPhotos tracking item.
 */
package taldarel.model

enum class ScheduleEventLogbookType {
    FoodDiary,
    ProgressPhoto,
    Adherence,
    ResultsTracking
}
