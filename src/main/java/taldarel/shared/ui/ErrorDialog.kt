/*
 * Shows an ErrorType as an alert, either with one closing button or with Retry and Cancel; both
 * overloads take the title and message from builder.
 */
package taldarel.shared.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog

object ErrorDialog {

    /**
     * Shows the error with one button that closes it.
     */
    fun displayError(context: Context, type: ErrorType, buttonText: String) {
        builder(context, type)
            .setPositiveButton(buttonText, null)
            .show()
    }

    /**
     * Shows the error with a button that runs retry and one that closes it.
     */
    fun displayError(context: Context, type: ErrorType, retry: () -> Unit) {
        // Retry runs from the button click, which also closes the dialog; Cancel only closes it.
        builder(context, type)
            .setPositiveButton("Retry") { _, _ -> retry() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun builder(context: Context, type: ErrorType) = AlertDialog.Builder(context)
        .setTitle(type.title)
        .setMessage(type.message)
}
