/*
 * Holds the navigation callbacks the client dashboard triggers, plus the interlude flag that
 * DashboardFragment reads and clears.
 */
package taldarel.application.dashboard

import androidx.lifecycle.ViewModel
import taldarel.model.Trainer

/**
 * The client dashboard's controls. The workout, assessment, form and attachment callbacks and
 * logout have no control on this dashboard.
 */
class DashboardViewModel(
    private val showMessengerChannels: () -> Unit,
    private val showSettings: (Boolean) -> Unit,
    private val showTrainerProfile: (String) -> Unit,
    private val showWorkout: (String) -> Unit,
    private val showAssessment: (String) -> Unit,
    private val showForm: (String) -> Unit,
    private val showAttachment: (String) -> Unit,
    private val showClientSelect: () -> Unit,
    private val exitTrainerViewingAsClient: () -> Unit,
    private val logout: () -> Unit
) : ViewModel() {

    /**
     * Set when a trainer has just picked another client, so the next refresh shows the interlude.
     */
    var displayClientSwitchInterlude = false

    /**
     * Each didSelect method only forwards to the callback the coordinator passed in.
     */
    fun didSelectMessenger() = showMessengerChannels()

    /**
     * The settings open as for a client; a trainer viewing as a client sees the content blocker.
     */
    fun didSelectSettings() = showSettings(false)

    /**
     * A trainer with no bio opens the profile with an empty string, never null.
     */
    fun didSelectTrainer(trainer: Trainer) = showTrainerProfile(trainer.bio ?: "")

    fun didSelectClientSelect() = showClientSelect()

    /**
     * Ends the trainer's view-as-client session through the coordinator's callback.
     */
    fun didSelectExit() = exitTrainerViewingAsClient()
}
