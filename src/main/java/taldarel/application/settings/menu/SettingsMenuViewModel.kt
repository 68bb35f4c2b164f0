/*
 * Settings menu actions: logout goes to the given callback, and a new profile image is uploaded as
 * a multipart file with its type part.
 */
package taldarel.application.settings.menu

import androidx.lifecycle.ViewModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import taldarel.api.ApiClient
import taldarel.api.enqueueResult

class SettingsMenuViewModel(private val logout: () -> Unit) : ViewModel() {

    fun didSelectLogout() = logout()

    /**
     * Uploads the user's new profile image; the callback gets its URL once the upload succeeded.
     */
    fun uploadProfileImage(filePart: MultipartBody.Part, typePart: RequestBody, callback: (String?) -> Unit) {
        // On failure the callback is never called; a response without profile_image gives it null.
        ApiClient.service.uploadProfileImage(filePart, typePart).enqueueResult { result ->
            result.onSuccess { callback(it["profile_image"]) }
        }
    }
}
