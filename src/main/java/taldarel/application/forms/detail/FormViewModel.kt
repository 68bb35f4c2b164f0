/*
 * A ViewModel subclass with no members or state of its own.
 */
package taldarel.application.forms.detail

import androidx.lifecycle.ViewModel

class FormViewModel : ViewModel()
