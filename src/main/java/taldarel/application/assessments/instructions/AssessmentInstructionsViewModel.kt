/*
 * A view model with no state or behaviour, only a ViewModel type.
 */
package taldarel.application.assessments.instructions

import androidx.lifecycle.ViewModel

class AssessmentInstructionsViewModel : ViewModel()
