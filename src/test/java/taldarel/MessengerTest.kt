package taldarel

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.messages.MessageInput
import com.taldarel.ptd.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
class MessengerTest {
    private lateinit var session: TestSession
    private lateinit var activity: FragmentActivity
    private lateinit var channel: MessengerChannel

    /** Serves the picked media's type, as the media library's provider does. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/jpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        session = TestSession()
        session.signIn(session.trainer)
        channel = session.stub.addChannel("Colin", listOf(session.trainer, session.client))
        session.stub.addMessage(channel.id, session.client, "Hi")
        session.stub.addMessage(channel.id, session.trainer, "Hello Colin")
        activity = session.launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = session.stub.stop()

    @Test
    fun chatShowsTheHistorySendsAndReceives() {
        val chat = openChat()
        val list = chat.requireView().findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 2 }

        val input = chat.requireView().findViewById<MessageInput>(R.id.input)
        input.inputEditText.setText("Training at six?")
        input.sendButton.performClick()
        idleUntil { list.adapter!!.itemCount == 3 }
        assertEquals("Training at six?", session.stub.messages(channel.id).last().text)

        session.stub.addMessage(channel.id, session.client, "Sounds good")
        idleUntil { list.adapter!!.itemCount == 4 }
    }

    @Test
    fun aDisabledChannelHasNoInput() {
        session.stub.addChannel("Archived", listOf(session.trainer), enabled = false)
        val chat = openChat(1)
        assertEquals(View.GONE, chat.requireView().findViewById<View>(R.id.input).visibility)
    }

    @Test
    fun aFailedHistoryLoadOffersARetry() {
        session.stub.failingPaths += "/messages"
        val chat = openChat()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        session.stub.failingPaths.clear()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = chat.requireView().findViewById<RecyclerView>(R.id.chatListView)
        idleUntil { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun aLibraryImageIsSentAsAPhoto() {
        val chat = openChat()
        pickFromLibrary(chat, "content://media.test/photo.jpg")
        idleUntil { session.stub.messages(channel.id).size == 3 }
        val photo = session.stub.messages(channel.id).last()
        assertNotNull(photo.imageUrl)
        assertEquals(null, photo.videoURL)
    }

    @Test
    fun aVideoLongerThanFiveMinutesIsRefused() {
        val chat = openChat()
        val uri = Uri.parse("content://media.test/long.mp4")
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(activity, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "301000")
        pickFromLibrary(chat, uri.toString())
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(2, session.stub.messages(channel.id).size)
    }

    @Test
    fun aRecordedVideoIsReviewedThenUploaded() {
        val recorder = openRecorder(openChat())
        assertEquals(VideoRecordFragment.ViewState.Reviewing, recorder.viewState)
        assertEquals(View.VISIBLE, recorder.uploadButton.visibility)
        assertEquals(View.VISIBLE, recorder.deleteButton.visibility)

        File(recorder.nextVideoAbsolutePath!!).writeBytes(ByteArray(64) { it.toByte() })
        recorder.uploadButton.performClick()
        idleUntil { session.stub.messages(channel.id).size == 3 }
        assertNotNull(session.stub.messages(channel.id).last().videoURL)
        assertTrue(recorder.isRemoving || !recorder.isAdded)
    }

    @Test
    fun aMissingRecordingIsNotUploaded() {
        val recorder = openRecorder(openChat())
        File(recorder.nextVideoAbsolutePath!!).delete()
        recorder.uploadButton.performClick()
        idleUntil { true }
        assertTrue(recorder.isAdded)
        assertEquals(2, session.stub.messages(channel.id).size)
    }

    private fun openChat(position: Int = 0): MessengerChatFragment {
        activity.findViewById<View>(R.id.trainer_messenger).performClick()
        idleUntil { activity.navFragment()?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == position + 1 }
        activity.navFragment()!!.requireView().findViewById<RecyclerView>(R.id.list).row(position).performClick()
        idleUntil { activity.navFragment() is MessengerChatFragment }
        return activity.navFragment() as MessengerChatFragment
    }

    private fun chooseMedia(chat: MessengerChatFragment, item: Int) {
        chat.requireView().findViewById<MessageInput>(R.id.input).attachmentButton.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    private fun pickFromLibrary(chat: MessengerChatFragment, uri: String) {
        ShadowContentResolver.registerProviderInternal("media.test", MediaProvider())
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), ByteArray(32).inputStream())
        chooseMedia(chat, 2)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    private fun openRecorder(chat: MessengerChatFragment): MessengerVideoRecordFragment {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        chooseMedia(chat, 1)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("chat-record-video")?.view != null }
        val recorder = activity.supportFragmentManager.findFragmentByTag("chat-record-video") as MessengerVideoRecordFragment
        assertEquals(VideoRecordFragment.ViewState.Recording, recorder.viewState)
        recorder.recordButton.performClick()
        recorder.recordButton.performClick()
        return recorder
    }
}
