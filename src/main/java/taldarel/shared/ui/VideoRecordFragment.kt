/*
 * Runs a camera recorder dialog on the legacy Camera API. Resume opens the camera and previews it
 * on textureView once its surface exists, the record button toggles a MediaRecorder, a stopped
 * clip loops in videoPlayer for review, and delete or upload decides what happens to it. camera,
 * recorder and nextVideoAbsolutePath are shared by every step, and a non-null recorder is what
 * marks a recording in progress.
 */
package taldarel.shared.ui

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.taldarel.ptd.R
import java.io.File

/**
 * Shared video recorder dialog. The subclass inflates a layout with the recorder's views; this
 * class previews the camera, records a clip into nextVideoAbsolutePath, plays it for review and
 * moves viewState through the states.
 */
@Suppress("DEPRECATION")
open class VideoRecordFragment : DialogFragment(), TextureView.SurfaceTextureListener {

    /**
     * Loading means no camera is open; Recording is set as soon as one is, before any clip is
     * taken.
     */
    enum class ViewState { Loading, Recording, Playing, Reviewing, Saving }

    /**
     * Open so that a subclass can override it and see every state change.
     */
    open var viewState: ViewState = ViewState.Loading

    lateinit var textureView: TextureView
    lateinit var videoPlayer: VideoView
    lateinit var recordButton: Button
    lateinit var cameraDirectionButton: Button
    lateinit var deleteButton: Button
    lateinit var uploadButton: Button

    /**
     * The file of the clip being recorded or reviewed; null until a recording starts.
     */
    var nextVideoAbsolutePath: String? = null

    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = view.findViewById(R.id.texture_view)
        videoPlayer = view.findViewById(R.id.video_player)
        recordButton = view.findViewById(R.id.record_button)
        cameraDirectionButton = view.findViewById(R.id.camera_direction_button)
        deleteButton = view.findViewById(R.id.delete_button)
        uploadButton = view.findViewById(R.id.upload_button)

        textureView.surfaceTextureListener = this
        // A non-null recorder means a clip is running, so the same button stops it.
        recordButton.setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        // Swapping releases the current camera and reopens by the new facing; the button is
        // disabled while recording, so the recorder never loses its camera.
        cameraDirectionButton.setOnClickListener {
            facing = if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            releaseCamera()
            openCamera()
        }
        deleteButton.setOnClickListener { deleteVideo() }
        uploadButton.setOnClickListener {
            // Saving is set before uploadVideo runs; this class does nothing more with the clip.
            viewState = ViewState.Saving
            uploadVideo()
        }
    }

    override fun onResume() {
        super.onResume()
        // After a pause during review the clip stays on screen; the camera reopens only after
        // delete.
        if (viewState != ViewState.Reviewing) openCamera()
    }

    override fun onPause() {
        super.onPause()
        // A recording cut off by a pause is stopped and kept, which moves the state to Reviewing.
        if (recorder != null) stopRecording()
        releaseCamera()
    }

    /**
     * Posts the clip at nextVideoAbsolutePath; the subclass says where.
     */
    open fun uploadVideo() {}

    private fun openCamera() {
        val ids = 0 until Camera.getNumberOfCameras()
        // Takes the first camera with the wanted facing, else camera 0; with no cameras the id is
        // null and the state stays Loading. Example: a phone with only a front camera, asked for
        // the back one, opens camera 0.
        val id = ids.firstOrNull { id ->
            Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == facing
        } ?: ids.firstOrNull()
        camera = id?.let { Camera.open(it) }
        if (camera == null) {
            viewState = ViewState.Loading
            return
        }
        // If the surface isn't ready yet, onSurfaceTextureAvailable starts the preview later.
        if (textureView.isAvailable) startPreview(textureView.surfaceTexture!!)
        viewState = ViewState.Recording
    }

    private fun startPreview(surface: SurfaceTexture) {
        camera?.setPreviewTexture(surface)
        camera?.startPreview()
    }

    private fun releaseCamera() {
        camera?.release()
        camera = null
    }

    private fun startRecording() {
        val camera = camera ?: return
        val directory = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val file = File(directory, "VID_${System.currentTimeMillis()}.mp4")
        nextVideoAbsolutePath = file.absolutePath
        // The camera must be unlocked before MediaRecorder takes it; stopRecording locks it again.
        camera.unlock()
        recorder = MediaRecorder().apply {
            // The setters run in the order MediaRecorder requires: camera and source, then format,
            // encoder, hint and file, then prepare and start.
            setCamera(camera)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            // Stored in the file as an orientation hint: 270 degrees for the front camera, 90 for
            // the back.
            setOrientationHint(if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 270 else 90)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        recordButton.text = "Stop"
        cameraDirectionButton.isEnabled = false
    }

    private fun stopRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null
        camera?.lock()
        // The camera is released for the review; delete reopens it.
        releaseCamera()
        recordButton.text = "Record"
        cameraDirectionButton.isEnabled = true

        // Review playback loops once the clip is prepared.
        videoPlayer.setOnPreparedListener { it.isLooping = true }
        videoPlayer.setVideoPath(nextVideoAbsolutePath)
        videoPlayer.start()
        viewState = ViewState.Reviewing
    }

    private fun deleteVideo() {
        videoPlayer.stopPlayback()
        // The file is deleted before the path is cleared; reopening the camera then returns the
        // state to Recording.
        nextVideoAbsolutePath?.let { File(it).delete() }
        nextVideoAbsolutePath = null
        openCamera()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startPreview(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the TextureView release the surface itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
