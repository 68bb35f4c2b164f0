/*
 * Tracking section singleton that keeps the last chosen menu item; null until
 * selectTrackingMenuItem first runs.
 */
package taldarel.coordinators

import taldarel.model.TrackingMenuItem

object TrackingCoordinator : EventCoordinator() {

    var selectedTrackingMenuItem: TrackingMenuItem? = null
        private set

    fun selectTrackingMenuItem(item: TrackingMenuItem) {
        selectedTrackingMenuItem = item
    }
}
