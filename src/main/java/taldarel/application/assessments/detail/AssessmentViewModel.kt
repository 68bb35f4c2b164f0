/*
 * A view model with no state or behaviour, only a ViewModel type.
 */
package taldarel.application.assessments.detail

import androidx.lifecycle.ViewModel

class AssessmentViewModel : ViewModel()
