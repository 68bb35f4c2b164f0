/*
 * Sets up the tab-bar screens and sends each section to its own coordinator. `start` stores the
 * activity, opens the Dashboard section and starts `AssessmentsCoordinator`. `update` hands a new
 * activity on to the six section coordinators. The class also builds the view models for trainer
 * selection and the no-access trainer dialog. Their actions go through `reloadDashboard` and
 * `logout` to `DashboardCoordinator`. The trainer list given to `showTrainerSelect` is kept in a
 * field, so that `create` can pass it on.
 */
package taldarel.coordinators

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import taldarel.application.authentication.access.NoAccessClientFragment
import taldarel.application.authentication.access.NoAccessTrainerFragment
import taldarel.application.authentication.access.NoAccessTrainerViewModel
import taldarel.application.settings.trainerSelect.TrainerSelectFragment
import taldarel.application.settings.trainerSelect.TrainerSelectViewModel
import taldarel.model.ScheduleEventLogbookType
import taldarel.model.TrackingMenuItem
import taldarel.model.Trainer

class TabBarCoordinator : Coordinator, ViewModelProvider.Factory {
    /**
     * Must be set by `start` or `update` before any show method runs.
     */
    private lateinit var activity: FragmentActivity

    /**
     * Read by `create` when it builds `TrainerSelectViewModel`; only `showTrainerSelect` replaces
     * it.
     */
    private var userTrainers = emptyList<Trainer>()

    override fun start(activity: FragmentActivity) {
        this.activity = activity

        // The Dashboard opens first, and only then does `AssessmentsCoordinator` get the activity.
        showTabBarSection(TabBarSection.Dashboard)
        AssessmentsCoordinator.start(activity)
    }

    override fun update(activity: FragmentActivity) {
        this.activity = activity

        // Keeps every section coordinator working on the current activity, not an old one.
        DashboardCoordinator.update(activity)
        CoachingCoordinator.update(activity)
        ProgramsCoordinator.update(activity)
        ScheduleCoordinator.update(activity)
        TrackingCoordinator.update(activity)
        AssessmentsCoordinator.update(activity)
    }

    fun showTabBarSection(section: TabBarSection) {
        // Starting the section's coordinator shows it; section values with no branch do nothing.
        when (section) {
            TabBarSection.Dashboard -> DashboardCoordinator.start(activity)
            TabBarSection.Coaching -> CoachingCoordinator.start(activity)
            TabBarSection.Programs -> ProgramsCoordinator.start(activity)
            TabBarSection.Schedule -> ScheduleCoordinator.start(activity)
            TabBarSection.Tracking -> TrackingCoordinator.start(activity)
            else -> {}
        }
    }

    fun showTrackingSection(type: ScheduleEventLogbookType) {
        // Maps a schedule logbook type to a tracking menu item; other types are ignored.
        when (type) {
            ScheduleEventLogbookType.FoodDiary -> TrackingCoordinator.selectTrackingMenuItem(TrackingMenuItem.FoodDiary)
            ScheduleEventLogbookType.ProgressPhoto -> TrackingCoordinator.selectTrackingMenuItem(TrackingMenuItem.ProgressPhotos)
            ScheduleEventLogbookType.Adherence -> TrackingCoordinator.selectTrackingMenuItem(TrackingMenuItem.AdherenceChart)
            ScheduleEventLogbookType.ResultsTracking -> TrackingCoordinator.selectTrackingMenuItem(TrackingMenuItem.ResultTracking)
            else -> {}
        }
    }

    fun showNoAccessClient() {
        // `NoAccessClientFragment` needs no view model; `show` commits the transaction with a
        // back-stack entry.
        val ft = activity.supportFragmentManager.beginTransaction()
        ft.addToBackStack(null)

        NoAccessClientFragment().show(ft, "NoAccessClient")
    }

    fun showNoAccessTrainer() {
        // This view model calls `logout` through the function reference.
        val vm = create(NoAccessTrainerViewModel::class.java)
        val ft = activity.supportFragmentManager.beginTransaction()
        ft.addToBackStack(null)

        NoAccessTrainerFragment().also {
            it.setViewModel(vm)
        }.show(ft, "NoAccessTrainer")
    }

    /**
     * The trainers shown come from the caller; they become this coordinator's userTrainers list,
     * which the view model receives.
     */
    fun showTrainerSelect(trainers: List<Trainer>) {
        // Has to be set before `create`, because `create` reads this field and not the argument.
        userTrainers = trainers
        val vm = create(TrainerSelectViewModel::class.java)
        // Added without a container view, so the current screen stays in place underneath.
        activity.supportFragmentManager.beginTransaction()
            .add(TrainerSelectFragment(trainers, vm), null)
            .addToBackStack(null)
            .commit()
    }

    fun reloadDashboard() = DashboardCoordinator.reloadDashboard()

    fun logout() = DashboardCoordinator.logout()

    /**
     * Function references `::reloadDashboard` and `::logout` let the view models trigger
     * `DashboardCoordinator` actions; unknown classes throw `IllegalArgumentException`.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {
            modelClass == TrainerSelectViewModel::class.java ->
                TrainerSelectViewModel(userTrainers, ::reloadDashboard) as T
            modelClass == NoAccessTrainerViewModel::class.java -> NoAccessTrainerViewModel(::logout) as T
            else -> throw IllegalArgumentException("No ViewModel registered for $modelClass")
        }
    }
}
