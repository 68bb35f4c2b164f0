/*
 * Runs the dashboard as a singleton coordinator. start stores the host activity, starts the
 * messenger coordinator and puts a new dashboard fragment into the main container. The overridden
 * create builds the dashboard, settings and client-select view models with references to this
 * object's functions, so their actions come back here to open dialogs, refresh the dashboard or
 * broadcast "didLogout". start or update must set the activity before any of those functions run.
 * Five other listed view models go to the superclass factory, and any other class throws
 * IllegalArgumentException.
 */
package taldarel.coordinators

import android.content.Intent
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.taldarel.ptd.R
import taldarel.App
import taldarel.application.assessments.detail.AssessmentViewModel
import taldarel.application.assessments.instructions.AssessmentInstructionsViewModel
import taldarel.application.assessments.video.AssessmentVideoViewModel
import taldarel.application.attachments.AttachmentsViewModel
import taldarel.application.dashboard.DashboardFragment
import taldarel.application.dashboard.DashboardViewModel
import taldarel.application.dashboard.trainer.TrainerProfileFragment
import taldarel.application.forms.detail.FormViewModel
import taldarel.application.settings.clientSelect.ClientSelectFragment
import taldarel.application.settings.clientSelect.ClientSelectViewModel
import taldarel.application.settings.menu.SettingsMenuFragment
import taldarel.application.settings.menu.SettingsMenuViewModel
import taldarel.store.JWTToken

/**
 * Dashboard coordinator shows the dashboard and coordinates the screens opened from it.
 */
object DashboardCoordinator : EventCoordinator() {
    /**
     * lateinit, so any navigation call made before start or update sets it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: FragmentActivity
    /**
     * Replaced on each showDashboard and used to tell the current fragment that user data changed.
     */
    internal var dashboard: DashboardFragment? = null
    /**
     * Written only by getDashboardViewModel and read by clientSelected, so the flag lands on the
     * instance handed out there.
     */
    private var dashboardVM: DashboardViewModel? = null
    private val sharedPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.appContext)

    private var messengerCoordinator: MessengerCoordinator = MessengerCoordinator

    /**
     * Built once through create below and reused after that, while a direct create call still
     * returns a new, separate instance.
     */
    fun getDashboardViewModel(): DashboardViewModel {
        if (dashboardVM == null) dashboardVM =
            create(DashboardViewModel::class.java)
        return dashboardVM!!
    }

    /**
     * Unlike the dashboard view model, these two return a new instance on every call.
     */
    fun getSettingsViewModel() = create(SettingsMenuViewModel::class.java)
    fun getClientSelectViewModel() = create(ClientSelectViewModel::class.java)

    /**
     * The activity is stored before showDashboard, which reads it to reach the fragment manager.
     */
    override fun start(activity: FragmentActivity) {
        super.start(activity)

        this.activity = activity
        messengerCoordinator.start(activity)
        showDashboard()
    }

    /**
     * The stored activity and the messenger coordinator are swapped before super.update runs.
     */
    override fun update(activity: FragmentActivity) {
        this.activity = activity
        messengerCoordinator.update(activity)
        super.update(activity)
    }

    private fun showDashboard() {
        val fragment = DashboardFragment.newInstance()
        dashboard = fragment
        // If newInstance yields null, nothing is committed and dashboard is left null.
        fragment?.let {
            activity
                .supportFragmentManager
                .beginTransaction()
                .replace(R.id.mainContainer, it)
                .commit()
        }
    }

    /**
     * Show the settings fragment.
     */
    private fun showSettings(trainer: Boolean) {
        val transaction = activity.supportFragmentManager.beginTransaction()

        // Add this transaction to the back stack so when the dialog dismisses it returns
        transaction.addToBackStack(null)

        // show commits the back-stacked transaction, so dismissing the dialog pops it.
        val settings = SettingsMenuFragment.newInstance(trainer)
        settings.show(transaction, "settingsMenu")

        // Links a profile image change in settings to a refresh of the dashboard.
        settings.didUpdateProfileImage = {
            dashboard?.userUpdated()
        }

    }

    private fun showTrainerProfile(bio: String) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        // Add this transaction to the back stack so when the dialog dismisses it returns
        transaction.addToBackStack(null)
        val trainerProfileFragment = TrainerProfileFragment(bio)
        trainerProfileFragment.show(transaction, "trainerProfile")
    }

    private fun showClientSelect() {
        // The fragment is added with no container and no tag, and the back-stack entry lets Back
        // remove it.
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.add(ClientSelectFragment(), null).addToBackStack(null).commit()
    }

    private fun clientSelected() {
        // The flag is set before userUpdated so that the refresh triggered next can read it.
        dashboardVM?.displayClientSwitchInterlude = true
        dashboard?.userUpdated()
    }

    fun reloadDashboard() {
        dashboard?.userUpdated()
    }

    private fun exitTrainerViewingAsClient() {
        // Clears only the viewing-as-client preference and keeps the token. It then sends the same
        // local "didLogout" broadcast that logout sends.
        prefs.trainerViewingAsClient = null
        val intent = Intent("didLogout")
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(intent)
    }

    fun logout() {
        // All preferences and the stored JWT are cleared before the broadcast goes out.
        prefs.reset()
        JWTToken(App.appContext).token = null
        val intent = Intent("didLogout")
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(intent)
    }

    /**
     * The cast holds because each branch returns an instance of the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {
            modelClass == AssessmentViewModel::class.java -> {
                super.create(modelClass)
            }
            modelClass == AssessmentInstructionsViewModel::class.java -> {
                super.create(modelClass)
            }
            modelClass == AttachmentsViewModel::class.java -> {
                super.create(modelClass)
            }
            modelClass == AssessmentVideoViewModel::class.java -> {
                super.create(modelClass)
            }
            modelClass == FormViewModel::class.java -> {
                super.create(modelClass)
            }
            modelClass == SettingsMenuViewModel::class.java -> {
                SettingsMenuViewModel(::logout)
            }
            modelClass == ClientSelectViewModel::class.java -> {
                ClientSelectViewModel(::clientSelected)
            }
            modelClass == DashboardViewModel::class.java -> {
                // The constructor receives these references by position, so their order must match
                // its parameter list.
                DashboardViewModel(
                    messengerCoordinator::showMessengerChannels,
                    ::showSettings,
                    ::showTrainerProfile,
                    ::showWorkout,
                    ::showAssessment,
                    ::showForm,
                    ::showAttachment,
                    ::showClientSelect,
                    ::exitTrainerViewingAsClient,
                    ::logout
                )
            }
            else -> throw IllegalArgumentException("No ViewModel registered for $modelClass")
        } as T
    }
}
