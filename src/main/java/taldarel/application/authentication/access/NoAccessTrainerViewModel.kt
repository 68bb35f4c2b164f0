/*
 * Wraps a logout callback so that a view can trigger it without holding the callback itself.
 */
package taldarel.application.authentication.access

import androidx.lifecycle.ViewModel

class NoAccessTrainerViewModel(private val logout: () -> Unit) : ViewModel() {

    fun didSelectLogout() = logout()
}
