/*
 * A view model with no state or behaviour, only a ViewModel type.
 */
package taldarel.application.attachments

import androidx.lifecycle.ViewModel

class AttachmentsViewModel : ViewModel()
