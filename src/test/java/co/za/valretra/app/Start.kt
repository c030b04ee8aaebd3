/*
 * The order of steps matters: the backend starts first, then the base URL property is set, then
 * MainActivity is launched. The nested use blocks close the activity before the backend stops.
 */
package co.za.valretra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import co.za.valretra.stubs.BackendStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README), not a test: the backend stand-in on a free port, then MainActivity
 * in its host here, Robolectric, pointed at it by valretra.baseUrl. Prints the texts of the first
 * screen and writes target/screenshot.png. Run only on request: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * An empty compose rule launches nothing itself, so it only finds the composition that
     * ActivityScenario creates.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStandIn().use { backend ->
            System.setProperty("valretra.baseUrl", backend.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitForIdle()
                // The unmerged tree is read so that every node defining a text is printed, not
                // just the merged parent nodes.
                rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { node ->
                        node.config[SemanticsProperties.Text].forEach { println("screen text: $it") }
                    }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The decor view has been laid out by now because of waitForIdle, and the
                    // h800dp qualifier sets its height. NATIVE graphics mode makes Robolectric
                    // draw real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/screenshot.png")
                    // PNG is lossless, so the quality value of 100 is ignored.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${file.absolutePath}")
                }
            }
        }
    }
}
