/*
 * Launches MainActivity on fresh data, waits until its Kitchen is ready, gathers every text from
 * the unmerged semantics tree and checks the starter planner's labels. When the
 * nutraide.screenshot property names a file, the same run also starts a SyncServer on port 8443,
 * prints its address, first invite and the screen's text, and writes a PNG drawn from the window.
 */
package studio.beldavan.nutraide

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import syncserver.SyncServer

/**
 * The app's start through MainActivity. Run alone with -Dnutraide.screenshot=FILE (the README's
 * start command), it also starts the sync server from stubs/, prints the screen's text and saves
 * a PNG of it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StartTest {
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshData()).around(app)

    @Test fun startShowsThePlannerWithStarterData() {
        val shot = System.getProperty("nutraide.screenshot").orEmpty()
        // Port 8443 is fixed, so the printed address stays the same between runs; the finally
        // block stops the server even when an assertion fails.
        val server = if (shot.isEmpty()) null else SyncServer.start(8443, "target/stub-tls/server.p12", "changeit")
        try {
            app.waitUntil(20_000) { app.activity.viewModels().ready }
            app.waitForIdle()
            // The unmerged tree keeps each text on its own node, so repeated labels can be counted
            // one by one.
            val text = texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            if (shot.isNotEmpty()) {
                println("sync server on https://127.0.0.1:${server!!.port()}, first invite ${server.firstInvite()}")
                println(text.joinToString("\n"))
                val view = app.activity.window.decorView
                // Draws the decor view at its laid-out size; the NATIVE graphics mode lets
                // Robolectric render real pixels.
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                File(shot).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $shot")
            }
            // Each label must appear at least once.
            listOf("NutrAide", "Local", "Add dinner", "Generate the week", "Planner", "Recipes", "Groceries", "Nutrition", "Settings")
                .forEach { assertTrue(it, it in text) }
            // An exact count, since `in` only proves a label appears once.
            assertEquals(7, text.count { it == "Add dinner" })
        } finally {
            server?.stop()
        }
    }

    /**
     * A node's own Text values come first, then its children depth-first; nodes without Text add
     * nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}

/**
 * ViewModelProvider on the activity returns the same Kitchen instance the activity itself holds.
 */
private fun MainActivity.viewModels(): Kitchen = androidx.lifecycle.ViewModelProvider(this)[Kitchen::class.java]
