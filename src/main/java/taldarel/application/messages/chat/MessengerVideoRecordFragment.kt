/*
 * Shows a video recorder screen for chat messages and sends the finished clip as a media message
 * through the shared chat view model. Recording, playback and the on-screen controls come from
 * VideoRecordFragment. This class adds the layout, the view visibility for each ViewState, and the
 * upload step. Changing viewState reruns updateViewState. uploadVideo reads the recorded file,
 * builds multipart parts, closes the dialog, and then posts the message.
 */
package taldarel.application.messages.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.taldarel.ptd.R

import java.io.FileInputStream
import java.io.FileNotFoundException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import taldarel.coordinators.MessengerCoordinator
import taldarel.shared.ui.VideoRecordFragment
import taldarel.store.UserPreferences

class MessengerVideoRecordFragment : VideoRecordFragment() {

    /**
     * Taken from MessengerCoordinator in onCreate, so it is set before any upload can run.
     */
    private lateinit var viewModel: MessengerChatViewModel
    private val prefs = UserPreferences()
    /**
     * The initializer writes the backing field directly and does not call the setter, so the
     * initial Recording layout is applied only by the call in onViewCreated.
     */
    override var viewState: ViewState = ViewState.Recording
        set(value) {
            field = value
            updateViewState()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = MessengerCoordinator.messengerChatViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messenger_video_record, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed because the initial viewState value never went through the setter; without this,
        // every view keeps its visibility from the layout file.
        updateViewState()
    }

    /**
     * Each state sets all six views, so the result never depends on the previous state. Only
     * Recording shows the camera preview and the record and camera-direction buttons. Only
     * Reviewing shows delete and upload, on top of the player.
     */
    private fun updateViewState() {
        when (viewState) {
            ViewState.Loading -> {
                textureView.visibility = View.INVISIBLE
                videoPlayer.visibility = View.INVISIBLE
                recordButton.visibility = View.INVISIBLE
                cameraDirectionButton.visibility = View.INVISIBLE
                deleteButton.visibility = View.INVISIBLE
                uploadButton.visibility = View.INVISIBLE
            }
            ViewState.Recording -> {
                textureView.visibility = View.VISIBLE
                videoPlayer.visibility = View.INVISIBLE
                recordButton.visibility = View.VISIBLE
                cameraDirectionButton.visibility = View.VISIBLE
                deleteButton.visibility = View.INVISIBLE
                uploadButton.visibility = View.INVISIBLE
            }
            ViewState.Playing -> {
                textureView.visibility = View.INVISIBLE
                videoPlayer.visibility = View.VISIBLE
                recordButton.visibility = View.INVISIBLE
                cameraDirectionButton.visibility = View.INVISIBLE
                deleteButton.visibility = View.INVISIBLE
                uploadButton.visibility = View.INVISIBLE
            }
            ViewState.Reviewing -> {
                textureView.visibility = View.INVISIBLE
                videoPlayer.visibility = View.VISIBLE
                recordButton.visibility = View.INVISIBLE
                cameraDirectionButton.visibility = View.INVISIBLE
                deleteButton.visibility = View.VISIBLE
                uploadButton.visibility = View.VISIBLE
            }
            ViewState.Saving -> {
                textureView.visibility = View.INVISIBLE
                videoPlayer.visibility = View.VISIBLE
                recordButton.visibility = View.INVISIBLE
                cameraDirectionButton.visibility = View.INVISIBLE
                deleteButton.visibility = View.INVISIBLE
                uploadButton.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Does nothing when nextVideoAbsolutePath is null. The whole file is read into memory as the
     * video/mp4 part, and the plain-text part always says "video". Only FileNotFoundException is
     * caught and shown as a toast; any other I/O error from reading propagates.
     */
    override fun uploadVideo() {
        val path = nextVideoAbsolutePath
        if (path != null) {
            try {
                val file = FileInputStream(path)
                val req: RequestBody = file.use { it.readBytes() }.toRequestBody("video/mp4".toMediaType())
                val type = "video".toRequestBody("text/plain".toMediaType())
                // The server receives the file under the form field "send_message_file_upload"
                // with the fixed file name "chat-video.mp4", whatever the file on disk is called.
                val body: MultipartBody.Part = MultipartBody.Part.createFormData("send_message_file_upload", "chat-video.mp4", req)
                upload(body, type)
            } catch (e: FileNotFoundException) {
                Toast.makeText(context, "Error: file not found.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun upload(filePart: MultipartBody.Part, type: RequestBody) {
        // The dialog closes before the post starts, so the result of postMediaMessage is not shown
        // by this fragment.
        dismiss()
        viewModel.postMediaMessage(filePart, type, prefs.getCurrentUser(), true)

    }

    companion object {

        @JvmStatic
        fun newInstance(): MessengerVideoRecordFragment {
            // The arguments bundle stays empty; the fragment needs no parameters.
            return MessengerVideoRecordFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }
}
