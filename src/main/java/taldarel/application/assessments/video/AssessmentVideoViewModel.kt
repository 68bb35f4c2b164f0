/*
 * A view model with no state or behaviour, only a ViewModel type.
 */
package taldarel.application.assessments.video

import androidx.lifecycle.ViewModel

class AssessmentVideoViewModel : ViewModel()
