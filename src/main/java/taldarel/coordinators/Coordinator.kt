/*
 * Both calls hand over the activity that screens are shown in; EventCoordinator treats them alike.
 */
package taldarel.coordinators

import androidx.fragment.app.FragmentActivity

/**
 * A coordinator shows the screens of one part of the app in the activity it is given.
 */
interface Coordinator {
    fun start(activity: FragmentActivity)
    fun update(activity: FragmentActivity)
}
