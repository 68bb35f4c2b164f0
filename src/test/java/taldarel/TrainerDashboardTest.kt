/*
 * Robolectric tests of the trainer dashboard, run against the session's stub server. setUp signs
 * the trainer in and seeds one chat with two messages from the client and a reply from the
 * trainer. It launches the activity only after that, so the first screen loads this data. Each
 * test drives the views by clicks and uses idleUntil to check the asynchronous results.
 */
package taldarel

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.taldarel.ptd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.navigation.fragment.findNavController
import taldarel.application.dashboard.trainer.TrainerAdminSwitchFragment
import taldarel.application.settings.clientSelect.ClientSelectFragment
import taldarel.store.UserPreferences

@RunWith(RobolectricTestRunner::class)
class TrainerDashboardTest : SessionTest() {
    /**
     * Reassigned after session.recreate(), so later lookups use the new activity instead of the
     * destroyed one.
     */
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        session.signIn(session.trainer)
        val channel = session.stub.addChannel("Colin", listOf(session.trainer, session.client))
        session.stub.addMessage(channel.id, session.client, "Hi")
        session.stub.addMessage(channel.id, session.client, "Are we training today?")
        session.stub.addMessage(channel.id, session.trainer, "Yes")
        activity = session.launch()
    }

    @Test
    fun showsTheTrainerAndTheUnreadCountThatTheServerComputes() {
        assertEquals("Tara Trainer", activity.findViewById<TextView>(R.id.trainer_name).text)
        val count = activity.findViewById<TextView>(R.id.unread_count)
        // The expected 2 is the client's two messages, since the trainer's own reply is not unread
        // for the trainer. It is checked through idleUntil because the count comes from the server
        // after launch.
        idleUntil { count.text == "2" }
    }

    @Test
    fun aboutWalksThePagesAndClosesAlsoAfterARotation() {
        activity.findViewById<Button>(R.id.about).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("onboaring") != null }
        // Recreating stands in for a rotation. The dialog must come back under the same tag, and
        // the test waits for its view before looking anything up in it.
        activity = session.recreate()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("onboaring")?.view != null }
        val onboarding = activity.supportFragmentManager.findFragmentByTag("onboaring") as DialogFragment
        val next = onboarding.requireView().findViewById<Button>(R.id.onboaring_next)
        assertEquals("Close", onboarding.requireView().findViewById<Button>(R.id.skip).text)
        // After three page turns the next button should read Done, which marks the last page.
        repeat(3) { next.performClick(); idleUntil { true } }
        idleUntil { next.text == "Done" }

        // On the last page, next closes the dialog. The second half of the test checks that skip
        // closes it too.
        next.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("onboaring") == null }

        activity.findViewById<Button>(R.id.about).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("onboaring") != null }
        (activity.supportFragmentManager.findFragmentByTag("onboaring") as DialogFragment)
            .requireView().findViewById<Button>(R.id.skip).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("onboaring") == null }
    }

    @Test
    fun adminOpensThePanelWithTheServersToken() {
        val openAdmin = openAdminSwitch()
        openAdmin.performClick()
        idleUntil { openAdmin.visibility == View.VISIBLE }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // single() also fails unless exactly one admin token was issued.
        assertTrue(intent.data.toString().endsWith("token=" + session.stub.adminTokens.single()))
    }

    @Test
    fun aRefusedTokenOpensNothingAndBringsTheButtonBack() {
        session.stub.failingPaths += "admin/token"
        val openAdmin = openAdminSwitch()
        openAdmin.performClick()
        // Checked right after the click: the button hides while the token request runs and comes
        // back when the request fails.
        assertEquals(View.GONE, openAdmin.visibility)
        idleUntil { openAdmin.visibility == View.VISIBLE }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun leavingBeforeTheTokenArrivesOpensNothing() {
        openAdminSwitch().performClick()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_trainer_dashboard)!!
        navHost.findNavController().navigateUp()
        navHost.childFragmentManager.executePendingTransactions()
        // Waits until the server has issued the token, then one more second of wall time so the
        // answer can reach the app. No activity may start, because the screen was already left.
        idleUntil { session.stub.adminTokens.isNotEmpty() }
        val answered = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > answered }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun homeOnAnEmptyClientListViewsNoClient() {
        activity.findViewById<View>(R.id.trainer_client_select).performClick()
        // Home is pressed only after the view model has loaded its list.
        idleUntil { (activity.navFragment() as? ClientSelectFragment)?.viewModel?.listItems?.value != null }
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idleUntil { activity.navFragment() !is ClientSelectFragment }
        // Going back without picking a client must leave no client selected to view as.
        assertNull(UserPreferences().trainerViewingAsClient)
    }

    private fun openAdminSwitch(): Button {
        activity.findViewById<View>(R.id.trainer_admin_switch).performClick()
        idleUntil { activity.navFragment() is TrainerAdminSwitchFragment }
        // This lookup is valid only after the navigation above has reached the admin switch
        // screen.
        return activity.navFragment()!!.requireView().findViewById(R.id.open_admin)
    }
}
