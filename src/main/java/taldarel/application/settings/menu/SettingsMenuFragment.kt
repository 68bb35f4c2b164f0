/*
 * Shows a full-screen settings dialog with the profile picture, name and email, a schedule-events
 * switch, an alert-time picker and a logout button. Which identity is shown depends on the stored
 * user type and the viewAsTrainer flag, and for trainers the same flag decides whether the
 * settings panel is hidden or covered by a blocker. Changing the picture starts in
 * chooseMediaDialog: with permission granted the camera or library opens at once, otherwise
 * EasyPermissions asks and onPermissionsGranted opens it. The picked image returns in
 * onActivityResult, which builds a multipart body and hands it to the view model. The view model
 * is fetched in onCreate and the views are bound in onActivityCreated, so the lateinit fields are
 * usable only after those run.
 */
package taldarel.application.settings.menu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import java.io.ByteArrayOutputStream
import java.io.InputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import taldarel.application.authentication.trainer.TrainerIntroductionFragment
import taldarel.coordinators.DashboardCoordinator
import taldarel.model.AlertTime
import taldarel.model.UserType
import taldarel.store.UserPreferences

import pub.devrel.easypermissions.EasyPermissions

import com.taldarel.ptd.R

/**
 * Dialog fragment that also receives EasyPermissions callbacks; viewAsTrainer comes from the
 * constructor and is then kept across recreation through the saved state.
 */
open class SettingsMenuFragment(private var viewAsTrainer: Boolean = false) : DialogFragment(), EasyPermissions.PermissionCallbacks {

    private lateinit var prefs: UserPreferences
    private lateinit var profileImage: ImageView
    private lateinit var scheduleSwitch: Switch
    private lateinit var selectedAlert: TextView
    private lateinit var alertContainer: LinearLayout
    private lateinit var trainerIntro: TrainerIntroductionFragment

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they are separate
     * from the permission codes 201 and 203 used with EasyPermissions.
     */
    private val SELECT_FILE = 100
    private val REQUEST_PHOTO = 101
    internal lateinit var viewModel: SettingsMenuViewModel
    var didUpdateProfileImage: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_menu, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here in onCreate, before the dialog is built, so the ModalDialog style applies to
        // it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ModalDialog)
        // The view model comes from DashboardCoordinator rather than being created here; logout
        // and uploads go through it.
        viewModel = DashboardCoordinator.getSettingsViewModel()
        // A recreated fragment starts with the constructor default of false, so the value written
        // in onSaveInstanceState replaces it; on a first launch there is no bundle and the
        // constructor value stays.
        viewAsTrainer = savedInstanceState?.getBoolean("viewAsTrainer") ?: viewAsTrainer
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("viewAsTrainer", viewAsTrainer)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        prefs = UserPreferences()
        profileImage = requireView().findViewById(R.id.profile_image)
        scheduleSwitch = requireView().findViewById(R.id.schedule_switch)
        selectedAlert = requireView().findViewById(R.id.alert_selected)
        alertContainer = requireView().findViewById(R.id.alert_container)

        // Clips the image to its view's outline, so the picture takes the outline's shape instead
        // of drawing past it.
        profileImage.clipToOutline = true

        // Placeholder shown while Glide loads, or when the stored profile_image is null.
        val outlinedUserIcon = ContextCompat.getDrawable(requireContext(), R.drawable.icon_user_large)
        outlinedUserIcon?.setTint(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        // && binds tighter than ||, so this reads (trainer && viewAsTrainer) || client. A trainer
        // with viewAsTrainer false, or any other user type, takes the else branch and sees the
        // getTrainerViewingAsClient profile.
        if (prefs.getUserType() == UserType.trainer && viewAsTrainer || prefs.getUserType() == UserType.client) {
            Glide
                .with(profileImage)
                .load(prefs.getCurrentUser()?.profile_image)
                .transform(CenterCrop())
                .placeholder(outlinedUserIcon)
                .into(profileImage)

            requireView().findViewById<TextView>(R.id.settings_name).text = prefs.getCurrentUser()?.fullname
            requireView().findViewById<TextView>(R.id.settings_email).text = prefs.getCurrentUser()?.email
        } else {
            Glide
                .with(profileImage)
                .load(prefs.getTrainerViewingAsClient()?.profile_image)
                .transform(CenterCrop())
                .placeholder(outlinedUserIcon)
                .into(profileImage)

            requireView().findViewById<TextView>(R.id.settings_name).text = prefs.getTrainerViewingAsClient()?.fullname
            requireView().findViewById<TextView>(R.id.settings_email).text = prefs.getTrainerViewingAsClient()?.email
        }

        // The stored values are written before the change listener is attached below, so this
        // initial assignment does not write back to prefs.
        scheduleSwitch.isChecked = prefs.getScheduleEvents()
        selectedAlert.text = AlertTime.alertTimeForId(prefs.getScheduleEventTime()).getLabel()

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            true
        }

        profileImage.setOnClickListener {
            chooseMediaDialog()
        }

        // Saves every toggle at once; scheduleSwitch.isChecked holds the same value as isChecked
        // here.
        scheduleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs.setScheduleEvents(scheduleSwitch.isChecked)
        }

        requireView().findViewById<Button>(R.id.log_out_btn).setOnClickListener {
            viewModel.didSelectLogout()
        }

        alertContainer.setOnClickListener {
            val builder = AlertDialog.Builder(this.requireContext())
            builder.setTitle("Select Alert Time")
            // The stored alert-time value serves as the checked list position, and the tapped
            // position is stored as-is, so the order of getLabels must match the ids
            // alertTimeForId expects. Picking the third entry stores 2, and the label then shown
            // is alertTimeForId(2).getLabel().
            builder.setSingleChoiceItems(AlertTime.getLabels().toTypedArray(), prefs.getScheduleEventTime()) { di, index ->
                prefs.setScheduleEventTime(index)
                selectedAlert.text = AlertTime.alertTimeForId(prefs.getScheduleEventTime()).getLabel()
                di.dismiss()
            }
            val alert = builder.create()
            alert.show()
        }

        // The blocker starts hidden. A trainer viewing as trainer gets the settings panel hidden;
        // a trainer not viewing as trainer gets the blocker shown with a tap that opens the
        // trainer intro; clients see the panel unblocked.
        requireView().findViewById<ConstraintLayout>(R.id.contentBlocker).setVisibility(View.GONE)
        if (prefs.getUserType() == UserType.trainer) {
            if (viewAsTrainer) {
                requireView().findViewById<LinearLayout>(R.id.settingsPanel).setVisibility(View.GONE)
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.contentBlocker).setVisibility(View.VISIBLE)

                requireView().findViewById<ConstraintLayout>(R.id.disabledAlert).setOnClickListener {
                    showTrainerIntro()
                }
            }
        }
    }

    /**
     * Cancelled or failed picks give a result other than RESULT_OK and are ignored, as is any
     * unknown request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                val selectedImageUri = data?.data
                if (selectedImageUri != null) {
                    // openInputStream may return null for the URI, in which case nothing is
                    // uploaded.
                    val iStream: InputStream? = requireActivity().contentResolver.openInputStream(selectedImageUri)
                    if (iStream != null) {
                        // The whole file is read into memory, and use closes the stream once the
                        // bytes are read.
                        val fileRequestBody = iStream.use { it.readBytes() }.toRequestBody("image/jpeg".toMediaType())

                        // The image goes in the "user_image" form field with a fixed file name,
                        // and the plain-text "image" part goes alongside it in the same call.
                        val fileMultipart = MultipartBody.Part.createFormData("user_image", "user_image.jpg", fileRequestBody)
                        val typePart = "image".toRequestBody("text/plain".toMediaType())

                        // The callback gets the new profile_image value and writes it into the
                        // cached current user. It then reloads the image and calls
                        // didUpdateProfileImage, which does nothing unless the dashboard set it.
                        viewModel.uploadProfileImage(fileMultipart, typePart) {
                            val user = prefs.getCurrentUser()
                            user?.profile_image = it
                            prefs.setCurrentUser(user)

                            Glide.with(profileImage)
                                .load(prefs.getCurrentUser()?.profile_image)
                                .apply(RequestOptions.circleCropTransform())
                                .into(profileImage)

                            didUpdateProfileImage()
                        }
                    }
                }
            } else if (requestCode == REQUEST_PHOTO) {
                // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap
                // in the "data" extra, and that thumbnail is what gets uploaded. Without one there is
                // nothing to upload.
                val imageBitmap = data?.extras?.get("data") as? Bitmap ?: return
                // The thumbnail is re-encoded as JPEG at quality 90 and the bytes are copied out,
                // so the upload no longer depends on the Bitmap.
                val bos = ByteArrayOutputStream()
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                val fileData = bos.toByteArray()

                val fileRequestBody = fileData.toRequestBody("image/jpeg".toMediaType())

                val fileMultipart = MultipartBody.Part.createFormData("user_image", "user_image.jpg", fileRequestBody)
                val typePart = "image".toRequestBody("text/plain".toMediaType())

                viewModel.uploadProfileImage(fileMultipart, typePart) {
                    val user = prefs.getCurrentUser()
                    user?.profile_image = it
                    prefs.setCurrentUser(user)

                    Glide.with(profileImage)
                        .load(prefs.getCurrentUser()?.profile_image)
                        .apply(RequestOptions.circleCropTransform())
                        .into(profileImage)

                    didUpdateProfileImage()
                }

                // Safe to recycle here because the upload body holds its own byte array, not the
                // Bitmap.
                imageBitmap.recycle()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A denial leaves things as they are; tapping the profile image again repeats the permission
     * flow in chooseMediaDialog.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The codes match the requestPermissions calls in chooseMediaDialog: 201 was sent for
        // storage and opens the library, 203 was sent for the camera and opens it.
        when (requestCode) {
            201 -> {
                showMediaLibrary()
            }
            203 -> {
                showPhotoCamera()
            }
        }
    }

    private fun chooseMediaDialog() {
        // Uses the framework AlertDialog, unlike the appcompat one used for the alert-time picker.
        val chooseMediaBuilder = android.app.AlertDialog.Builder(context)
        chooseMediaBuilder.setTitle("Edit Profile Image")
        val chooseMediaItems = arrayOf("Take Photo", "Choose from Library")
        // item is the tapped position in chooseMediaItems: 0 for Take Photo, 1 for Choose from
        // Library.
        chooseMediaBuilder.setItems(chooseMediaItems) { dialog, item ->
            if (item == 0) {
                if (!EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)) {
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after a permanent denial. The first request goes to the system prompt;
                    // after a permanent denial the user is sent to the app settings screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),  Manifest.permission.CAMERA) || prefs.isFirstPermissionRequest(Manifest.permission.CAMERA)) {
                        // When granted, the camera opens through onPermissionsGranted with code
                        // 203.
                        EasyPermissions.requestPermissions(this,
                            "Camera access is required so that you can capture photos & videos to share with your trainer.",
                            203,
                            Manifest.permission.CAMERA
                        )
                    } else {
                        // No system prompt can be shown here, so this dialog's only way forward is
                        // the app's settings page.
                        val cameraPermissionBuilder = android.app.AlertDialog.Builder(context)
                        cameraPermissionBuilder.setTitle("Camera Permissions")
                        cameraPermissionBuilder.setMessage("Camera access is required so that you can capture photos & videos to share with your trainer.")
                        cameraPermissionBuilder.setPositiveButton("Open Settings") { _, _ ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            // A "package" URI with this app's package name makes the settings
                            // intent open this app's details page.
                            val uri: Uri = Uri.fromParts("package", requireContext().packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }

                        val alertDialog: android.app.AlertDialog = cameraPermissionBuilder.create()
                        alertDialog.show()
                    }
                } else {
                    showPhotoCamera()
                }
            } else if (item == 1) {
                // Same flow as the camera branch, with code 201 and the library as the target.
                if (!EasyPermissions.hasPermissions(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),  Manifest.permission.READ_EXTERNAL_STORAGE) || prefs.isFirstPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        EasyPermissions.requestPermissions(this,
                            "Storage access is required so that you can save photos and videos and share with your trainer.",
                            201,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    } else {
                        val storagePermissionBuilder = android.app.AlertDialog.Builder(context)
                        storagePermissionBuilder.setTitle("Storage Permissions")
                        storagePermissionBuilder.setMessage("Storage access is required so that you can save photos and videos and share with your trainer.")
                        storagePermissionBuilder.setPositiveButton("Open Settings") { _, _ ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri: Uri = Uri.fromParts("package", requireContext().packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }

                        val alertDialog: android.app.AlertDialog = storagePermissionBuilder.create()
                        alertDialog.show()
                    }
                } else {
                    showMediaLibrary()
                }
            }
        }

        chooseMediaBuilder.setCancelable(true)
        // Cancel only closes the dialog; nothing else runs.
        chooseMediaBuilder.setNeutralButton("Cancel") { dialog, _ ->  }

        val chooseMediaDialog: android.app.AlertDialog = chooseMediaBuilder.create()
        chooseMediaDialog.show()
    }

    private fun showPhotoCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The photo comes back in onActivityResult under REQUEST_PHOTO.
        startActivityForResult(intent, REQUEST_PHOTO)
    }

    private fun showMediaLibrary() {
        // The type alone allows any file; EXTRA_MIME_TYPES narrows the picker to images, and the
        // chosen URI is read under SELECT_FILE.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))

        startActivityForResult(intent, SELECT_FILE)
    }

    private fun showTrainerIntro() {
        // Shown through the activity's fragment manager, not this fragment's child manager, and
        // added to the back stack so Back closes the intro first.
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        ft.addToBackStack(null)
        trainerIntro = TrainerIntroductionFragment()
        trainerIntro.show(ft, "trainerIntro")
        trainerIntro.onDismiss = { }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, when the dialog's window exists, to stretch it to full screen and set
        // the slide animation.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
    }

    companion object {
        /**
         * JvmStatic lets Java callers write SettingsMenuFragment.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(trainer: Boolean): SettingsMenuFragment {
            val fragment = SettingsMenuFragment(trainer)
            val args = Bundle()
            // The bundle stays empty; the trainer flag travels through the constructor parameter,
            // and the saved state once shown.
            fragment.arguments = args
            return fragment
        }
    }
}
