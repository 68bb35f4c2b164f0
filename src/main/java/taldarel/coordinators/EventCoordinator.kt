/*
 * Shared base of the section singletons: start and update both just replace the stored activity,
 * and as a ViewModelProvider factory it builds the few view models that section screens ask for.
 */
package taldarel.coordinators

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import taldarel.application.assessments.detail.AssessmentViewModel
import taldarel.application.assessments.instructions.AssessmentInstructionsViewModel
import taldarel.application.assessments.video.AssessmentVideoViewModel
import taldarel.application.attachments.AttachmentsViewModel
import taldarel.application.forms.detail.FormViewModel
import taldarel.store.UserPreferences

/**
 * Base of the section coordinators: keeps the activity it is given and opens the events that a
 * section's items lead to. The workout, assessment, form and attachment screens are not part of
 * this program, so their show methods open nothing.
 */
abstract class EventCoordinator : Coordinator, ViewModelProvider.Factory {

    private lateinit var activity: FragmentActivity

    /**
     * A fresh UserPreferences on every read; each one reads the same default preferences, so
     * nothing goes stale.
     */
    protected val prefs: UserPreferences
        get() = UserPreferences()

    override fun start(activity: FragmentActivity) {
        this.activity = activity
    }

    override fun update(activity: FragmentActivity) {
        this.activity = activity
    }

    fun showWorkout(id: String) {}

    fun showAssessment(id: String) {}

    fun showForm(id: String) {}

    fun showAttachment(id: String) {}

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when (modelClass) {
            AssessmentViewModel::class.java -> AssessmentViewModel()
            AssessmentInstructionsViewModel::class.java -> AssessmentInstructionsViewModel()
            AssessmentVideoViewModel::class.java -> AssessmentVideoViewModel()
            AttachmentsViewModel::class.java -> AttachmentsViewModel()
            FormViewModel::class.java -> FormViewModel()
            else -> throw IllegalArgumentException("No ViewModel registered for $modelClass")
        } as T
    }
}
