/*
 * Forwards trainer dashboard taps to the coordinator's callbacks and loads the unread count into
 * LiveData.
 */
package taldarel.application.dashboard.trainer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import taldarel.api.ApiClient
import taldarel.api.enqueueResult

class TrainerDashboardViewModel(
    private val showClientSelect: () -> Unit,
    private val showTrainerMessenger: () -> Unit,
    private val showAdminSwitch: () -> Unit,
    private val showSettings: () -> Unit
) : ViewModel() {

    /**
     * The trainer's unread message count, shown on the messenger card.
     */
    val unreadCount = MutableLiveData<String>()

    fun didSelectViewAsClient() = showClientSelect()

    fun didSelectMessenger() = showTrainerMessenger()

    fun didSelectAdminSwitch() = showAdminSwitch()

    fun didSelectSettings() = showSettings()

    fun fetchUnreadMsgCount() {
        // Failures are dropped, so the last count stays shown. A response without "count" sets the
        // value to null. Setting value directly works because ApiClient delivers callbacks on the
        // main thread.
        ApiClient.service.unreadCount().enqueueResult { result ->
            result.onSuccess { unreadCount.value = it["count"]?.toString() }
        }
    }
}
