/*
 * Shows one chat channel's messages and lets the user send text, photos and videos to it. The view
 * model comes from the coordinator and feeds the adapter in two ways: a history fetch fills the
 * list once, and the add/update callbacks push live changes onto the main thread. The view model
 * is started only after history loads, and it is stopped in onDestroy. Attachments go through a
 * choice dialog and permission checks, then a camera or picker; their results come back in
 * onActivityResult, where the bytes become multipart parts for postMediaMessage. imgFilePath links
 * createImageFile to the photo result and survives recreation through the saved state.
 */
package taldarel.application.messages.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.taldarel.ptd.R
import com.taldarel.ptd.databinding.FragmentMessengerChatBinding
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import taldarel.coordinators.MessengerCoordinator
import taldarel.model.ChatContentChecker
import taldarel.model.ChatImageLoader
import taldarel.model.Message
import taldarel.shared.ui.ErrorDialog
import taldarel.shared.ui.ErrorType
import taldarel.store.UserPreferences
import pub.devrel.easypermissions.EasyPermissions

class MessengerChatFragment: Fragment(), EasyPermissions.PermissionCallbacks {
    /**
     * Kept in the saved state, so a photo taken while this fragment was recreated still arrives.
     */
    private var imgFilePath: String? = null
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which screen
     * returned; the permission request codes 201 to 203 are a separate set.
     */
    private val SELECT_FILE = 100
    private val REQUEST_PHOTO = 101
    private val REQUEST_VIDEO = 102


    companion object {
         /**
          * Creates the fragment with an empty arguments Bundle. Nothing here reads it, because all
          * channel data comes from the coordinator's shared view model.
          */
         @JvmStatic fun newInstance(): MessengerChatFragment = MessengerChatFragment().apply {
             arguments = Bundle()
         }
    }

    private lateinit var viewModel: MessengerChatViewModel
    private lateinit var binding: FragmentMessengerChatBinding
    private lateinit var chatList: MessagesList
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: MessagesListAdapter<Message>
    private lateinit var prefs: UserPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is a single instance held by the coordinator, not one created for this
        // fragment, so the channel and sender must already be set before this fragment is created.
        viewModel = MessengerCoordinator.messengerChatViewModel
        // Restores the pending photo path after recreation so a REQUEST_PHOTO result can still
        // find the file.
        imgFilePath = savedInstanceState?.getString("imgFilePath")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imgFilePath", imgFilePath)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with viewModel.start() in fetchChannelHistory, so live updates stop when the
        // fragment is destroyed.
        viewModel.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_messenger_chat, container, false)
        binding.viewModel = viewModel
        // Without a lifecycle owner, LiveData used in the layout's binding expressions would not
        // update the views.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        prefs  = UserPreferences()

        // define holders
        val holders = MessageHolders()
        // Messages that ChatContentChecker accepts as CONTENT_TYPE_VIDEO get the video holders and
        // layouts; all other messages fall back to the text and image configs set below.
        holders.registerContentType(
            ChatContentChecker.CONTENT_TYPE_VIDEO,
            IncomingVideoMessageViewHolder::class.java,
            R.layout.item_incoming_video_message,
            OutcomingVideoMessageViewHolder::class.java,
            R.layout.item_outcoming_video_message,
            ChatContentChecker()
        )
        // Only incoming text in group channels gets a separate holder and layout; outgoing text
        // and both image configs are the same for every channel.
        if (viewModel.channel.isGroup) {
            holders.setIncomingTextConfig(IncomingGroupTextMessageViewHolder::class.java, R.layout.item_icoming_group_text_message)
        } else {
            holders.setIncomingTextConfig(IncomingTextMessageViewHolder::class.java, R.layout.item_incoming_text_message)
        }
        holders.setOutcomingTextConfig(OutgoingTextMessageViewHolder::class.java, R.layout.item_outcoming_text_message);
        holders.setIncomingImageConfig(IncomingPhotoMessageViewHolder::class.java, R.layout.item_incoming_image_message);
        holders.setOutcomingImageConfig(OutgoingPhotoMessageViewHolder::class.java, R.layout.item_outcoming_image_message);

        val sender: String = viewModel.sender
        val loader: ImageLoader = ChatImageLoader()
        // create options with defined holders for 'Message' model
        adapter = MessagesListAdapter<Message>(sender, holders, loader)

        //set the click listener on adapter messages
        adapter.setOnMessageClickListener { message ->
            if (message.imageUrl != null) {
                viewModel.didSelectPhoto(message)
            } else if (message.videoURL != null) {
                viewModel.didSelectVideo(message)
            }
        }

        // get our views
        chatList = requireView().findViewById(R.id.chatListView)

        // set up the list layout and adapter
        layoutManager = LinearLayoutManager(context)
        chatList.layoutManager = layoutManager
        chatList.setAdapter(adapter)

        // use viewmodel listeners for append & update
        viewModel.didAddNewMessage = { message: Message ->
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post{
                adapter.addToStart(message, true)
            }
        }

        // Replaces an existing message in the list, presumably matched by id, and is posted to the
        // main thread for the same reason as didAddNewMessage.
        viewModel.didUpdateMessage = { message: Message ->
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post{
                adapter.update(message)
            }
        }

        // Returning true tells MessageInput to clear its text field after submit. The text is
        // handed to the view model without any check here.
        requireView().findViewById<MessageInput>(R.id.input).setInputListener { input ->
            //validate and send message
            viewModel.postTextMessage(input.toString(), prefs.getCurrentUser())

            // this is to dismiss keyboard
            requireView().findViewById<MessageInput>(R.id.input).clearFocus()

            true
        }

        // The attachment button on the input leads to chooseMediaDialog and then to the permission
        // checks and media screens.
        requireView().findViewById<MessageInput>(R.id.input).setAttachmentsListener {
            chooseMediaDialog()
        }

        // hide the input when the channel is disabled
        if (!viewModel.channel.enabled)
            // Hiding the whole MessageInput also removes the attachment button, so a disabled
            // channel cannot send text or media from this screen.
            requireView().findViewById<MessageInput>(R.id.input).visibility = View.GONE

        // we will attempt to pop the view off the nav controller
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // navigateUp throws IllegalStateException when this fragment is not hosted in a
            // navigation graph. The fallback then pops the activity's fragment back stack instead.
            try {
                findNavController().navigateUp()
            } catch (e: IllegalStateException) {
                print("no nav controller")
                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        val toolBar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = viewModel.channel.name

        // finally, execute channel history fetch
        fetchChannelHistory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as the user cancelling the camera or picker, is ignored without
        // feedback.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {

                // use closes the input stream after the branch runs. A null URI or a null stream
                // sends nothing.
                data?.data?.also { uri ->
                    requireActivity().contentResolver.openInputStream(uri)?.use { inputStream ->
                        val contentType = requireActivity().contentResolver.getType(uri)
                        // the content type decides whether the file is sent as a video or an image
                        if (contentType?.startsWith("video/") == true) {
                            // Reads the duration from the same URI separately from the open
                            // stream. A missing duration counts as 0 and passes the check.
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(context, uri)
                            val time: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            retriever.release()
                            val timeInMillisec = time?.toLong() ?: 0L
                            val duration = TimeUnit.MILLISECONDS.toSeconds(timeInMillisec)
                            // Seconds are truncated before the comparison. For example, 300999 ms
                            // becomes 300 s and is accepted, while 301000 ms becomes 301 s and
                            // shows the VideoDuration error without sending.
                            if (duration > 300) {
                                ErrorDialog.displayError(requireContext(), ErrorType.VideoDuration, "OK")
                            } else {
                                // readBytes loads the whole video into memory before upload. The
                                // part is always named chat-video.mp4 and labelled video/mp4,
                                // whatever the real container is.
                                val fileBody = inputStream.readBytes().toRequestBody("video/mp4".toMediaType())
                                val typePart = "video".toRequestBody("text/plain".toMediaType())
                                val filePart = MultipartBody.Part.createFormData("send_message_file_upload", "chat-video.mp4", fileBody)
                                // The final argument is true for video and false for the image
                                // paths below, which is the only difference in these
                                // postMediaMessage calls apart from the parts.
                                viewModel.postMediaMessage(filePart, typePart, prefs.getCurrentUser(), true)
                            }
                        } else {
                            // The bytes are sent unchanged but labelled image/jpeg and named
                            // chat-image.jpg, whatever the picked image's real format.
                            val fileBody = inputStream.readBytes().toRequestBody("image/jpeg".toMediaType())
                            val typePart = "image".toRequestBody("text/plain".toMediaType())
                            val filePart = MultipartBody.Part.createFormData("send_message_file_upload", "chat-image.jpg", fileBody)
                            viewModel.postMediaMessage(filePart, typePart, prefs.getCurrentUser(), false)
                        }
                    }
                }
            } else if (requestCode == REQUEST_PHOTO) {
                // imgFilePath is the file createImageFile made just before the camera was
                // launched. The camera writes into it through EXTRA_OUTPUT, so the result Intent
                // carries no image data. A camera that wrote no photo leaves nothing to send.
                val takenImage = BitmapFactory.decodeFile(imgFilePath) ?: return
                val stream = ByteArrayOutputStream()
                takenImage.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val fileBody = stream.toByteArray().toRequestBody("image/jpeg".toMediaType())
                val typePart = "image".toRequestBody("text/plain".toMediaType())
                val filePart = MultipartBody.Part.createFormData("send_message_file_upload", "chat-image.jpg", fileBody)
                viewModel.postMediaMessage(filePart, typePart, prefs.getCurrentUser(), false)
                // The compressed bytes are already copied into the request body, so the bitmap can
                // be released right after posting.
                takenImage.recycle()
            } else if (requestCode == REQUEST_VIDEO) {
                data?.data?.let { uri ->
                    requireActivity().contentResolver.openInputStream(uri)?.let { inputStream ->
                        val fileBody = inputStream.readBytes().toRequestBody("video/mp4".toMediaType())
                        val typePart = "video".toRequestBody("text/plain".toMediaType())
                        val filePart = MultipartBody.Part.createFormData("send_message_file_upload", "chat-video.mp4", fileBody)

                        // Divisions are integer ones that truncate. For example, 3,500,000 bytes
                        // gives 3417 kb and then 3 mb.
                        val length: Long = filePart.body.contentLength()
                        val lengthKb: Long = length / 1024 // result in kb
                        val lengthMb: Long = lengthKb / 1024 //result in mb
                        Log.i("file size", length.toString())
                        Log.i("file size kb", lengthKb.toString())
                        Log.i("file size mb", lengthMb.toString())
                    }
                }
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // EasyPermissions works out the grant result and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // These codes match the requestPermissions calls in chooseMediaDialog: 201 is storage for
        // the library, 202 is camera for video, and 203 is camera for photo. On a grant, the
        // action the user first picked continues.
        if (requestCode == 201) {
            // User granted access to storage so we can open the media library
            showMediaLibrary()
        } else if (requestCode == 202) {
            // User granted access to the camera so can record video
            showVideoCamera()
        } else if (requestCode == 203) {
            // User granted access to the camera so can take photo
            showPhotoCamera()
        }

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the toolbar home item as a back press. The toolbar's navigation button is wired
        // separately in onActivityCreated.
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Fetch channel history and display in chat view, then start the view model.
     * On failure an error dialog is shown that can retry the fetch.
     */
    fun fetchChannelHistory() {
        // The callback gets a Result. On success, a null payload adds nothing but the view model
        // is still started.
        viewModel.fetchChannelHistory { result ->
            if (result.isSuccess) {
                val response = result.getOrNull()
                response?.let {
                    // true asks the adapter to reverse the given list's order before appending it
                    // as older messages.
                    adapter.addToEnd(it, true)
                }
                // Starting only after history has loaded means live messages arrive after the
                // earlier ones are already listed.
                viewModel.start()
            } else {
                // The retry calls this method again, so the view model stays stopped until one
                // fetch succeeds.
                ErrorDialog.displayError(requireActivity(), ErrorType.Loading) { fetchChannelHistory() }
            }
        }
    }

    private fun chooseMediaDialog() {
        // display user an alert view to select between photo, video camera or media library
        val alert = AlertDialog.Builder(context)
        alert.setTitle("Choose Media")

        // The position in this list is the whichOption index handled below: 0 photo, 1 video, 2
        // library.
        val options = listOf("Take Photo", "Take Video", "Choose from Library")
        alert.setItems(options.toTypedArray()) { dialog, whichOption: Int ->
            when (whichOption) {
            0 -> {
                // Same three-way check in each option. If the permission is held, the action runs
                // now. If a rationale is due, or prefs reports this is the first request, the
                // permission is requested and onPermissionsGranted continues later. Otherwise the
                // system would not show a prompt, so the user is sent to the app's settings.
                if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)) {
                    showPhotoCamera()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA) || prefs.isFirstPermissionRequest(Manifest.permission.CAMERA)) {
                    EasyPermissions.requestPermissions(this, "Camera access is required so that you can capture photos & videos to share with your trainer.", 203, Manifest.permission.CAMERA)
                } else {
                    // asked before and without the usual dialog, user must have selected never again
                    // direct user to app settings so they can re-enable the permission for this app
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Camera Permissions")
                    alert.setMessage("Camera access is required so that you can capture photos & videos to share with your trainer.")
                    alert.setPositiveButton("Open Settings") { dialog, _ ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val packageName = requireContext().packageName
                        // The package: URI makes the details screen open for this app.
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }

                    val dialog  = alert.create()
                    dialog.show()
                }
            }
            1 -> {
                if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)) {
                    showVideoCamera()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA) || prefs.isFirstPermissionRequest(Manifest.permission.CAMERA)) {
                    // Uses code 202, so a grant leads to showVideoCamera and not the photo camera,
                    // even though both ask for the same CAMERA permission.
                    EasyPermissions.requestPermissions(this, "Camera access is required so that you can capture photos & videos to share with your trainer.", 202, Manifest.permission.CAMERA)
                } else {
                    // asked before and without the usual dialog, user must have selected never again
                    // direct user to app settings so they can re-enable the permission for this app
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Camera Permissions")
                    alert.setMessage("Camera access is required so that you can capture photos & videos to share with your trainer.")
                    alert.setPositiveButton("Open Settings") { dialog, _ ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val packageName = requireContext().packageName
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }

                    val dialog  = alert.create()
                    dialog.show()
                }
            }
            2 -> {
                // ok to call media library
                if (EasyPermissions.hasPermissions(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showMediaLibrary()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) || prefs.isFirstPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Only READ_EXTERNAL_STORAGE is checked for the library. The picked file is
                    // read through the content resolver in onActivityResult.
                    EasyPermissions.requestPermissions(this, "Storage access is required so that you can save photos and videos and share with your trainer.", 201, Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    // asked before and without the usual dialog, user must have selected never again
                    // direct user to app settings so they can re-enable the permission for this app
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Storage Permissions")
                    alert.setMessage("Storage access is required so that you can save photos and videos and share with your trainer.")
                    alert.setPositiveButton("Open Settings") { dialog, _ ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val packageName = requireContext().packageName
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }

                    val dialog  = alert.create()
                    dialog.show()
                }
            }
        }
}
        alert.setCancelable(true)
        // The neutral button only closes the dialog, which is also cancelable by tapping outside.
        alert.setNeutralButton("Cancel") { dialog, which ->
            // do nothing, case just cancels
        }

        val dialog  = alert.create()
            dialog.show()
        }

    private fun showPhotoCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing happens and the user gets no message.
        if (cameraIntent.resolveActivity(requireContext().packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // createImageFile also sets imgFilePath, which the REQUEST_PHOTO branch later
                // decodes. If it fails, the camera is not launched and no path is set.
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // The authority is built from the package name. getUriForFile throws
                // IllegalArgumentException if no FileProvider with that authority covers the
                // file's directory.
                val captureURI = FileProvider.getUriForFile(requireContext(), "%s.fileprovider".format(requireContext().packageName), it)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                startActivityForResult(cameraIntent, REQUEST_PHOTO)
            }
        }
    }

    private fun showVideoCamera() {
        // video capture is handed to the view model
        viewModel.didSelectRecordVideo()
    }

    private fun showMediaLibrary() {
        // call to media library so user can choose media to send via chat
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        val mimeTypes = arrayOf(
            "image/*",
            "video/*"
        )
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(intent, SELECT_FILE)
    }

    private fun createImageFile(): File {
        // The timestamp only makes file names readable; createTempFile adds its own unique part,
        // so two photos taken in the same second do not collide.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir can return null, and in that case createTempFile falls back to the
        // system default temp directory.
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            imgFilePath = this.absolutePath
        }
    }
}
