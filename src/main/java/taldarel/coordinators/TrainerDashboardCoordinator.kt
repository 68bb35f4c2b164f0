/*
 * Singleton coordinator that builds the trainer dashboard's view models and hands them callbacks
 * for navigation, the settings dialog and logout. Call start first, because it sets the lateinit
 * activity and prefs that every callback reads. update only swaps in a new activity and forwards
 * it to MessengerCoordinator. Each view model gets its callbacks in create, so the screens trigger
 * navigation through these private methods.
 */
package taldarel.coordinators

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import com.taldarel.ptd.R
import taldarel.App
import taldarel.application.dashboard.trainer.TrainerAdminSwitchViewModel
import taldarel.application.dashboard.trainer.TrainerDashboardViewModel
import taldarel.application.dashboard.trainer.TrainerSettingsFragment
import taldarel.application.settings.clientSelect.ClientSelectViewModel
import taldarel.application.settings.menu.SettingsMenuViewModel
import taldarel.store.JWTToken
import taldarel.store.UserPreferences

object TrainerDashboardCoordinator: Coordinator, ViewModelProvider.Factory {

    private lateinit var activity: FragmentActivity

    private lateinit var prefs: UserPreferences

    private val messengerCoordinator = MessengerCoordinator

    /**
     * Only the dashboard view model is cached, so repeated calls return the same instance; the
     * other getters build a new one each call.
     */
    private var trainerVM: TrainerDashboardViewModel? = null
    fun getTrainerViewModel(): TrainerDashboardViewModel {
        if(trainerVM == null) {
            trainerVM = create(TrainerDashboardViewModel::class.java)
        }
        return trainerVM!!
    }
    fun getClientSelectViewModel() = create(ClientSelectViewModel::class.java)
    fun getSettingsViewModel() = create(SettingsMenuViewModel::class.java)
    fun getTrainerAdminViewModel() = create(TrainerAdminSwitchViewModel::class.java)

    override fun start(activity: FragmentActivity) {
        this.activity = activity
        messengerCoordinator.start(activity)
        prefs = UserPreferences()
    }

    override fun update(activity: FragmentActivity) {
        this.activity = activity
        messengerCoordinator.update(activity)
    }

    /**
     * Navigates to the interlude at once, then sends didLogout on the main thread 1500 ms later.
     * The lambda reads the activity field when it fires, so an activity set by update in the
     * meantime is the one used.
     */
    private fun clientSelected() {
        // Broadcast after the interlude has had time to show
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent("didLogout")
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        }, 1500)
        val navController = activity.findNavController(R.id.nav_host_fragment_content_trainer_dashboard)
        navController.navigate(R.id.action_ClientSelect_to_ClientSelectInterlude)
    }

    private fun showClientSelect() {
        val navController = activity.findNavController(R.id.nav_host_fragment_content_trainer_dashboard)
        navController.navigate(R.id.action_TrainerDashboard_to_ClientSelect)
    }

    private fun showAdminSwitch() {
        val navController = activity.findNavController(R.id.nav_host_fragment_content_trainer_dashboard)
        navController.navigate(R.id.action_TrainerDashboard_to_AdminSwitch)
    }

    private fun showSettings() {
        // The transaction is added to the back stack, so Back dismisses the settings dialog.
        val tr = activity.supportFragmentManager.beginTransaction()
        tr.addToBackStack(null)
        val dialog = TrainerSettingsFragment.newInstance()
        dialog.show(tr, "settingsMenu")
    }

    /**
     * Preferences and the token are cleared before the broadcast, so receivers already see the
     * logged-out state. prefs must have been set by start, or this throws.
     */
    private fun logout() {
        prefs.reset()
        JWTToken(App.appContext).setToken(null)
        val intent = Intent("didLogout")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
    }

    /**
     * Maps each supported class to an instance wired to this coordinator's callbacks.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        val viewModel = when(modelClass) {
            ClientSelectViewModel::class.java -> {
                ClientSelectViewModel(this::clientSelected)
            }
            TrainerDashboardViewModel::class.java -> {
                TrainerDashboardViewModel(this::showClientSelect,
                    messengerCoordinator::showTrainerMessenger,
                    this::showAdminSwitch, this::showSettings)
            }
            TrainerAdminSwitchViewModel::class.java -> {
                TrainerAdminSwitchViewModel()
            }
            SettingsMenuViewModel::class.java -> {
                SettingsMenuViewModel(this::logout)
            }
            else -> throw IllegalArgumentException("No ViewModel registered for $modelClass")
        }
        // The matched branch built an instance of modelClass, so this unchecked cast matches T.
        return viewModel as T
    }
}
