/*
 * The coaching section's coordinator, a single instance for the whole process.
 */
package taldarel.coordinators

object CoachingCoordinator : EventCoordinator()
