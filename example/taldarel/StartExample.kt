/*
 * A Robolectric run that seeds the API stub with one channel holding one client message, stores
 * the trainer as signed in, and launches through TestSession. It then waits on the landing screen,
 * prints its visible texts and saves a PNG of it. The stub is stopped only at the end, so an
 * exception or a wait that never ends leaves it running.
 */
package taldarel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example, not part of the test run: starts the API stand-in, stores a signed-in trainer
 * as a sign-in would, launches InitialActivity, prints the texts of the screen it lands on and
 * writes target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        val session = TestSession()
        session.signIn(session.trainer)
        val channel = session.stub.addChannel("Colin", listOf(session.trainer, session.client))
        session.stub.addMessage(channel.id, session.client, "Are we training today?")

        val activity = session.launch()
        val root = activity.window.decorView
        // Texts are matched whole, so this waits until some visible view reads exactly "1". A view
        // reading "12" would not match.
        idleUntil { texts(root).contains("1") }
        println("Landed on ${activity.javaClass.simpleName}:")
        texts(root).forEach { println("  $it") }

        // The bitmap takes the laid-out size of the decor view. NATIVE graphics mode makes draw
        // render real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        session.stub.stop()
    }

    /**
     * Walks the tree depth first in child order. A view that is INVISIBLE or GONE hides its whole
     * subtree, and blank texts are dropped. For example, a GONE group holding a TextView "Hi" adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
