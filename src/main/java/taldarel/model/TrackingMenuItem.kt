/*
 * Tracking menu entries; TrackingCoordinator keeps the one last chosen.
 */
package taldarel.model

enum class TrackingMenuItem {
    FoodDiary,
    ProgressPhotos,
    AdherenceChart,
    ResultTracking
}
