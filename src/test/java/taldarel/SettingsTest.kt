/*
 * Tests the settings menu, which opens as a fragment tagged settingsMenu when a dashboard profile
 * image is tapped. Each test signs in as a trainer or a client first, because launch routes by the
 * stored session and the image id depends on which dashboard opens. The trainer dashboard uses
 * trainer_profile_image; the client dashboard, including a trainer viewing as a client, uses
 * user_profile_image. The tests cover the shown user and logging out, settings kept across
 * reopening, setting the profile image from the camera or library, permission prompts, and the
 * blocker shown to a trainer viewing as a client.
 */
package taldarel

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.taldarel.ptd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import taldarel.application.authentication.trainer.TrainerIntroductionFragment
import taldarel.application.settings.menu.SettingsMenuFragment
import taldarel.store.JWTToken
import taldarel.store.UserPreferences

@RunWith(RobolectricTestRunner::class)
class SettingsTest : SessionTest() {

    @Test
    fun trainerSettingsShowTheTrainerAndLogOut() {
        session.signIn(session.trainer)
        val activity = session.launch()
        val settings = openSettings(activity, R.id.trainer_profile_image)
        assertEquals("Tara Trainer", settings.requireView().findViewById<TextView>(R.id.settings_name).text)
        assertEquals("tara@example.com", settings.requireView().findViewById<TextView>(R.id.settings_email).text)
        // The settings panel is hidden for a trainer.
        assertEquals(View.GONE, settings.requireView().findViewById<View>(R.id.settingsPanel).visibility)

        settings.requireView().findViewById<View>(R.id.log_out_btn).performClick()
        // Logging out finishes the dashboard, and follow then returns the activity it started.
        idleUntil { activity.isFinishing }
        val signedOut = session.follow(activity)
        assertTrue(signedOut is InitialActivity && !signedOut.isFinishing)
        // Both the stored user and the token must be cleared.
        assertNull(UserPreferences().getCurrentUser())
        assertNull(JWTToken(App.appContext).token)
    }

    @Test
    fun theScheduleSwitchAndAlertTimeAreKept() {
        session.signIn(session.client)
        val activity = session.launch()
        var settings = openSettings(activity, R.id.user_profile_image)
        settings.requireView().findViewById<Switch>(R.id.schedule_switch).performClick()
        settings.requireView().findViewById<View>(R.id.alert_container).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals("15 minutes before", settings.requireView().findViewById<TextView>(R.id.alert_selected).text)
        // Dismisses the menu and waits until it is gone before reopening it, so the reopened menu
        // must read the values from storage rather than from the old view.
        settings.dismiss()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("settingsMenu") == null }

        settings = openSettings(activity, R.id.user_profile_image)
        assertTrue(settings.requireView().findViewById<Switch>(R.id.schedule_switch).isChecked)
        assertEquals("15 minutes before", settings.requireView().findViewById<TextView>(R.id.alert_selected).text)
    }

    @Test
    fun aCameraOrLibraryImageBecomesTheProfileImageAlsoAfterARotation() {
        session.signIn(session.client)
        openSettings(session.launch(), R.id.user_profile_image)
        // Recreated with the menu open, as in a rotation. The menu must come back under its tag,
        // and all further steps use the new activity.
        val activity = session.recreate()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("settingsMenu")?.view != null }
        val settings = activity.supportFragmentManager.findFragmentByTag("settingsMenu") as SettingsMenuFragment
        var updates = 0
        // Wraps the existing callback so that its effect is kept while calls are counted.
        val dashboardUpdate = settings.didUpdateProfileImage
        settings.didUpdateProfileImage = { updates++; dashboardUpdate() }

        // Taps the image, picks item 0 for the camera or 1 for the library, and returns the result
        // to the activity that choice started.
        fun choose(item: Int, result: Intent) {
            settings.requireView().findViewById<View>(R.id.profile_image).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            val request = shadowOf(activity).nextStartedActivityForResult
            // The library request must limit its choices to images.
            if (item == 1) assertEquals(listOf("image/*"), request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        // An empty camera result must not count as an update.
        choose(0, Intent())

        val uri = Uri.parse("content://media.test/me.jpg")
        // 16 bytes served as the library image.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArray(16).inputStream())
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // First a library URI, then a camera bitmap in the data extra. Each must change the stored
        // user's image.
        for ((item, result) in listOf(1 to Intent().setData(uri), 0 to Intent().putExtra("data", photo))) {
            val before = UserPreferences().getCurrentUser()!!.profile_image
            choose(item, result)
            idleUntil { UserPreferences().getCurrentUser()!!.profile_image != before }
            // The stored image must match what the stub holds for the client, which shows it was
            // uploaded.
            assertEquals(UserPreferences().getCurrentUser()!!.profile_image, session.stub.user(session.client.id)!!.profile_image)
        }
        // One callback per changed image: 2, with the empty camera result adding none.
        assertEquals(2, updates)
    }

    @Test
    fun theFirstChoiceAsksForThePermissionThenOnlyTheSettingsCanGrantIt() {
        session.signIn(session.client)
        val activity = session.launch()
        val settings = openSettings(activity, R.id.user_profile_image)
        // Camera and library each need their own permission.
        for ((item, permission) in listOf(0 to Manifest.permission.CAMERA, 1 to Manifest.permission.READ_EXTERNAL_STORAGE)) {
            settings.requireView().findViewById<View>(R.id.profile_image).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            // The first choice asks only for that item's permission.
            assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
            settings.requireView().findViewById<View>(R.id.profile_image).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            // A second choice while the permission is still denied offers the system settings
            // instead of another request.
            assertEquals("Open Settings", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        }
    }

    @Test
    fun aTrainerViewingAsAClientSeesTheBlockerAndItsIntroduction() {
        session.signIn(session.trainer)
        // Set before launch so that the dashboard opens as the client.
        UserPreferences().trainerViewingAsClient = session.client
        val activity = session.launch()
        val settings = openSettings(activity, R.id.user_profile_image)
        assertEquals("Colin Client", settings.requireView().findViewById<TextView>(R.id.settings_name).text)
        // The client's name is shown, and the content blocker is visible.
        assertEquals(View.VISIBLE, settings.requireView().findViewById<View>(R.id.contentBlocker).visibility)

        // Tapping the disabled alert opens the trainer introduction, which is tagged trainerIntro.
        settings.requireView().findViewById<View>(R.id.disabledAlert).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("trainerIntro")?.view != null }
        val intro = activity.supportFragmentManager.findFragmentByTag("trainerIntro") as TrainerIntroductionFragment
        assertEquals("Trainer Mode", intro.requireView().findViewById<TextView>(R.id.trainer_intro_heading).text)
    }

    private fun openSettings(activity: FragmentActivity, imageId: Int): SettingsMenuFragment {
        activity.findViewById<View>(imageId).performClick()
        // The fragment is found by tag, and its view must exist before any widget is read from it.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("settingsMenu")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("settingsMenu") as SettingsMenuFragment
    }
}
