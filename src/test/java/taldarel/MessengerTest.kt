/*
 * Exercises the messenger from the trainer dashboard. Each test signs in as the trainer, seeds one
 * two-member channel with two messages, launches, and grants the camera and storage permissions.
 * openChat taps the messenger entry and then a channel row, and returns the chat fragment.
 * chooseMedia opens the attachment dialog and clicks an item: 0 is a camera photo, 1 records a
 * video, and 2 picks from the library. pickFromLibrary and openRecorder build on chooseMedia to
 * deliver a picked file or to reach a recorder that has already recorded. Outcomes are checked
 * against the messages the stub server holds.
 */
package taldarel

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.messages.MessageInput
import com.taldarel.ptd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import taldarel.application.messages.chat.MessengerChatFragment
import taldarel.application.messages.chat.MessengerVideoRecordFragment
import taldarel.model.MessengerChannel
import taldarel.shared.ui.VideoRecordFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessengerTest : SessionTest() {
    private lateinit var activity: FragmentActivity
    private lateinit var channel: MessengerChannel

    /** Serves the picked media's type, as the media library's provider does. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * A path ending in .jpg reports image/jpeg. Any other path reports video/ plus its
         * extension, so clip.webm gives video/webm.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".jpg")) "image/jpeg" else "video/" + uri.path!!.substringAfterLast('.')
        /**
         * Only getType is served; the other operations return null or zero.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        session.signIn(session.trainer)
        // The channel that openChat opens at its default position 0.
        channel = session.stub.addChannel("Colin", listOf(session.trainer, session.client))
        session.stub.addMessage(channel.id, session.client, "Hi")
        session.stub.addMessage(channel.id, session.trainer, "Hello Colin")
        activity = session.launch()
        // Granted after launch on the application, so the permission checks made from the chat
        // pass. The permission test denies them again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @Test
    fun chatShowsTheHistorySendsAndReceives() {
        val chat = openChat()
        val list = chat.requireView().findViewById<RecyclerView>(R.id.chatListView)
        // The two messages seeded in setUp.
        idleUntil { list.adapter!!.itemCount == 2 }

        val input = chat.requireView().findViewById<MessageInput>(R.id.input)
        input.inputEditText.setText("Training at six?")
        input.sendButton.performClick()
        idleUntil { list.adapter!!.itemCount == 3 }
        // Checks that the stub received the text, not only that the list grew.
        assertEquals("Training at six?", session.stub.messages(channel.id).last().text)

        // Added on the server side only. The count reaching 4 shows that the open chat picks up
        // messages it did not send.
        session.stub.addMessage(channel.id, session.client, "Sounds good")
        idleUntil { list.adapter!!.itemCount == 4 }
    }

    @Test
    fun aDisabledChannelHasNoInputAndAGroupNamesItsSenders() {
        // These channels are added after launch, so they appear when the channel list loads.
        // openChat(1) and openChat(2) assume the list shows them after the first channel, in the
        // order they were added.
        session.stub.addChannel("Archived", listOf(session.trainer), enabled = false)
        val group = session.stub.addChannel("Group", listOf(session.trainer, session.client), isGroup = true)
        session.stub.addMessage(group.id, session.client, "Morning all")
        // A disabled channel hides the message input entirely.
        assertEquals(View.GONE, openChat(1).requireView().findViewById<View>(R.id.input).visibility)

        // Returns to the dashboard root so the messenger entry can be tapped again.
        activity.navFragment()!!.findNavController().popBackStack(R.id.TrainerDashboard, false)
        idleUntil { activity.findViewById<View>(R.id.trainer_messenger) != null }
        val list = openChat(2).requireView().findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 1 }
        // In a group chat, each row carries its sender's full name.
        assertEquals("Colin Client", list.row(0).findViewById<TextView>(R.id.messageUserName).text)
    }

    @Test
    fun aTappedPhotoOrVideoOpensItsViewer() {
        // Media messages carry no text. The list puts the newest message at position 0, so the
        // video becomes row 0 and the photo row 1.
        session.stub.addMessage(channel.id, session.client, null, imageUrl = session.stub.baseUrl + "uploads/a.jpg")
        session.stub.addMessage(channel.id, session.client, null, videoURL = session.stub.baseUrl + "uploads/b.mp4")
        val list = openChat().requireView().findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 4 }
        list.row(1).performClick()
        // The viewers are found by tag, so these tags must match the ones the chat fragment uses.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("chat-photo") != null }
        list.row(0).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("chat-video") != null }
    }

    /** Native graphics, so that only a photo really written to the kept file decodes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCameraPhotoIsSentAsAPhotoAlsoAfterARotation() {
        val chat = openChat()
        // Registers an activity for the capture intent so that a camera app resolves and the
        // capture can start.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        // Item 0 is the camera.
        chooseMedia(chat, 0)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The capture must be told to write to a URI the app supplies, rather than return a
        // thumbnail.
        assertNotNull(request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // Recreated while the camera is out, as in a rotation. The result then reaches the new
        // activity, so the kept file's location must survive recreation.
        activity = session.recreate()
        // Exactly one file must have been created in the app's pictures directory; single throws
        // otherwise.
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Writes a real 4x4 JPEG where the camera would, so decoding succeeds under native
        // graphics.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // No data intent comes back, as is usual with EXTRA_OUTPUT, so the app must read the file
        // it kept.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idleUntil { session.stub.messages(channel.id).size == 3 }
        assertNotNull(session.stub.messages(channel.id).last().imageUrl)
    }

    @Test
    fun aFailedHistoryLoadOffersARetry() {
        // Makes the stub fail the history request, so the chat's first load shows an error dialog.
        session.stub.failingPaths += "/messages"
        val chat = openChat()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cleared before tapping the positive button, so the retried load succeeds and shows both
        // seeded messages.
        session.stub.failingPaths.clear()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = chat.requireView().findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun aLibraryImageIsSentAsAPhotoAndAVideoOfAnyTypeAsAVideo() {
        val chat = openChat()
        // The .jpg path makes the provider report image/jpeg.
        pickFromLibrary(chat, "content://media.test/photo.jpg")
        idleUntil { session.stub.messages(channel.id).size == 3 }
        val photo = session.stub.messages(channel.id).last()
        assertNotNull(photo.imageUrl)
        // An image must not also be sent as a video.
        assertEquals(null, photo.videoURL)

        // A video type other than mp4 must still be sent as a video.
        pickFromLibrary(chat, "content://media.test/clip.webm")
        idleUntil { session.stub.messages(channel.id).size == 4 }
        assertNotNull(session.stub.messages(channel.id).last().videoURL)
    }

    @Test
    fun theFirstChoiceAsksForThePermissionThenOnlyTheSettingsCanGrantIt() {
        // Overrides the grant made in setUp.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val chat = openChat()
        // The first camera choice asks the system for CAMERA alone.
        chooseMedia(chat, 0)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Item 1 also needs the camera, which was already requested and is still denied. It gets a
        // dialog pointing to the system settings instead of a second request.
        chooseMedia(chat, 1)
        assertEquals("Open Settings", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The library needs storage, which has not been requested yet, so this is again a plain
        // request.
        chooseMedia(chat, 2)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aVideoLongerThanFiveMinutesIsRefused() {
        val chat = openChat()
        val uri = Uri.parse("content://media.test/long.mp4")
        // Gives the picked URI a duration of 301000 ms, which is 301 s, one second over the
        // five-minute limit of 300 s.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(activity, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "301000")
        pickFromLibrary(chat, uri.toString())
        // The refusal is a dialog. The count staying at the two seeded messages shows that nothing
        // was uploaded.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(2, session.stub.messages(channel.id).size)
    }

    @Test
    fun aRecordedVideoIsReviewedThenUploaded() {
        val recorder = openRecorder(openChat())
        // openRecorder has started and stopped a recording, which leaves the recorder in its
        // post-recording state with both buttons visible.
        assertEquals(VideoRecordFragment.ViewState.Reviewing, recorder.viewState)
        assertEquals(View.VISIBLE, recorder.uploadButton.visibility)
        assertEquals(View.VISIBLE, recorder.deleteButton.visibility)

        // Robolectric's camera writes no clip, so the test creates one at the path the recorder
        // uploads from.
        File(recorder.nextVideoAbsolutePath!!).writeBytes(ByteArray(64) { it.toByte() })
        recorder.uploadButton.performClick()
        // Uploading should also remove the recorder fragment.
        idleUntil { session.stub.messages(channel.id).size == 3 && !recorder.isAdded }
        assertNotNull(session.stub.messages(channel.id).last().videoURL)
    }

    @Test
    fun deleteReturnsToRecordingAndTheCameraSwitches() {
        // A front camera at id 1 gives the direction button something to switch to; openRecorder
        // adds the back camera at id 0.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val recorder = openRecorder(openChat())
        val clip = File(recorder.nextVideoAbsolutePath!!).apply { writeBytes(ByteArray(8)) }
        recorder.deleteButton.performClick()
        assertEquals(VideoRecordFragment.ViewState.Recording, recorder.viewState)
        // Deleting must also remove the recorded file.
        assertTrue(!clip.exists())

        // The back camera, id 0, is opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        recorder.cameraDirectionButton.performClick()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun aMissingRecordingIsNotUploaded() {
        val recorder = openRecorder(openChat())
        // Leaves no file at the recorder's path.
        File(recorder.nextVideoAbsolutePath!!).delete()
        recorder.uploadButton.performClick()
        idleUntil { true }
        // The recorder stays open and the stub still holds only the seeded messages.
        assertTrue(recorder.isAdded)
        assertEquals(2, session.stub.messages(channel.id).size)
    }

    private fun openChat(position: Int = 0): MessengerChatFragment {
        activity.findViewById<View>(R.id.trainer_messenger).performClick()
        // Waits until the channel list has more rows than position, so that row(position) exists.
        // A missing view or adapter counts as zero rows.
        idleUntil { activity.navFragment()?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0 > position }
        activity.navFragment()!!.requireView().findViewById<RecyclerView>(R.id.list).row(position).performClick()
        idleUntil { activity.navFragment() is MessengerChatFragment }
        return activity.navFragment() as MessengerChatFragment
    }

    private fun chooseMedia(chat: MessengerChatFragment, item: Int) {
        // The attachment button opens a list dialog, and the item index selects the source.
        chat.requireView().findViewById<MessageInput>(R.id.input).attachmentButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun pickFromLibrary(chat: MessengerChatFragment, uri: String) {
        // Registered on each call. getType lets the app tell an image from a video for the picked
        // URI.
        ShadowContentResolver.registerProviderInternal("media.test", MediaProvider())
        // 32 bytes of content for the app to read as the picked file.
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), ByteArray(32).inputStream())
        chooseMedia(chat, 2)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The library choice must use ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    private fun openRecorder(chat: MessengerChatFragment): MessengerVideoRecordFragment {
        // A back camera at id 0 for the recorder to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        chooseMedia(chat, 1)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("chat-record-video")?.view != null }
        val recorder = activity.supportFragmentManager.findFragmentByTag("chat-record-video") as MessengerVideoRecordFragment
        // The recorder opens ready to record.
        assertEquals(VideoRecordFragment.ViewState.Recording, recorder.viewState)
        // The first click starts recording and the second stops it.
        recorder.recordButton.performClick()
        recorder.recordButton.performClick()
        return recorder
    }
}
