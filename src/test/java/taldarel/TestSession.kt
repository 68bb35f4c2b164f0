/*
 * Sets up what every test shares. TestSession holds fixed users and an ApiStubServer that is
 * started at construction and written into default preferences as the base URL. It also provides
 * helpers that sign in, launch, follow and recreate activities. SessionTest builds a fresh
 * TestSession before each test and stops its server afterwards. idleUntil, navFragment and row let
 * tests wait on the main looper, find the navigation graph's top fragment, and lay out a list row
 * before clicking it.
 */
package taldarel

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.taldarel.ptd.R
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import taldarel.api.ApiClient
import taldarel.model.Trainer
import taldarel.model.User
import taldarel.model.UserType
import taldarel.store.JWTToken
import taldarel.store.UserPreferences
import taldarel.stubs.ApiStubServer
import java.time.Duration

/**
 * What the tests share: the API stand-in, a signed-in session stored as a sign-in would store it,
 * and waiting on the main looper.
 */
class TestSession {
    val trainer = User("trainer-1", "Tara Trainer", "tara@example.com", null, UserType.trainer)
    val client = User("client-1", "Colin Client", "colin@example.com", null, UserType.client)
    val selectedTrainer = Trainer("trainer-1", "Tara Trainer", null, "Ten years of strength coaching.")
    val stub = ApiStubServer().also { it.start() }
    /**
     * The controller of the last activity built by launch or follow. recreate uses it, so one of
     * those must have run first.
     */
    private lateinit var controller: ActivityController<out Activity>

    /**
     * Written before any activity starts, so the API client targets the stub. commit writes at
     * once, where apply would not.
     */
    init {
        PreferenceManager.getDefaultSharedPreferences(App.appContext).edit()
            .putString(ApiClient.KEY_BASE_URL, stub.baseUrl).commit()
    }

    fun signIn(user: User) {
        UserPreferences().setCurrentUser(user)
        // The token is issued by the stub for this user, and the app stores it the same way a
        // sign-in would.
        JWTToken(App.appContext).token = stub.signIn(user)
    }

    /**
     * Starts InitialActivity and follows the activities it starts, as the system would.
     */
    fun launch(): FragmentActivity = follow(Robolectric.buildActivity(InitialActivity::class.java).setup().also { controller = it }.get())

    @Suppress("UNCHECKED_CAST")
    fun follow(activity: Activity): FragmentActivity {
        // If no activity was started, this one stayed and is the result.
        val intent = shadowOf(activity).nextStartedActivity ?: return activity as FragmentActivity
        // Builds and sets up the started activity from its intent's component class. The recursion
        // ends at the first activity that starts nothing.
        val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { controller = it }.get()
        return follow(next)
    }

    /**
     * Recreates the activity that launch or follow ended on, as a rotation does.
     */
    fun recreate(): FragmentActivity = controller.recreate().get() as FragmentActivity
}

/**
 * A test with a fresh session, its stand-in server stopped after the test.
 */
abstract class SessionTest {
    lateinit var session: TestSession

    @Before
    fun startSession() {
        session = TestSession()
    }

    @After
    fun stopSession() = session.stub.stop()
}

/**
 * Runs the main looper, 10 ms of its clock at a time, until the condition holds.
 */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // A wall-clock deadline, because idleFor advances only the looper's own clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        // Advances the paused main looper 10 ms, running the tasks that fall due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // A real sleep gives work on other threads, such as requests to the stub, time to
        // complete.
        Thread.sleep(5)
    }
}

/**
 * The fragment the trainer dashboard's navigation graph shows on top.
 */
fun FragmentActivity.navFragment(): Fragment? = supportFragmentManager
    .findFragmentById(R.id.nav_host_fragment_content_trainer_dashboard)!!.childFragmentManager.fragments.lastOrNull()

/**
 * The row at position, laid out.
 */
fun RecyclerView.row(position: Int): View {
    // A detached list has no size, so it is measured and laid out at 1080 by 1920 to create its
    // view holders. A position that does not fit in that area has no holder, and the !! throws.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
