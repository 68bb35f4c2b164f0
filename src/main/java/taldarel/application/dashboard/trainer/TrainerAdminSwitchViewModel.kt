/*
 * Requests a token for the signed-in trainer and hands the callback a Result of that token alone.
 */
package taldarel.application.dashboard.trainer

import androidx.lifecycle.ViewModel
import taldarel.api.ApiClient
import taldarel.api.enqueueResult

class TrainerAdminSwitchViewModel : ViewModel() {

    /**
     * Fetches a token that signs the trainer in to the web admin panel.
     */
    fun fetchAdminToken(callback: (Result<String?>) -> Unit) {
        // A response without a "token" key still succeeds, with a null value; only HTTP or network
        // errors fail.
        ApiClient.service.adminToken().enqueueResult { result ->
            callback(result.map { it["token"] })
        }
    }
}
