/*
 * Checks that InitialActivity routes by the stored session. With no session it stays open; a
 * trainer goes to TrainerDashboardActivity and a client goes to DashboardActivity.
 */
package taldarel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import taldarel.application.dashboard.DashboardActivity
import taldarel.application.dashboard.trainer.TrainerDashboardActivity

@RunWith(RobolectricTestRunner::class)
class StartTest : SessionTest() {

    @Test
    fun routesByTheStoredSession() {
        val signedOut = session.launch()
        assertTrue(signedOut is InitialActivity)
        // Staying unfinished shows that it started no other activity.
        assertEquals(false, signedOut.isFinishing)

        session.signIn(session.trainer)
        assertTrue(session.launch() is TrainerDashboardActivity)

        session.signIn(session.client)
        assertTrue(session.launch() is DashboardActivity)
    }
}
