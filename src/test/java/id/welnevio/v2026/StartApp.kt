package id.welnevio.v2026

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (MainActivity) under Robolectric against the server stand-in (see README), saves
 * target/start.png and prints the texts on screen. -Dcode=X types X on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-television-mdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun settle() = repeat(30) {
        Thread.sleep(100)
        compose.waitForIdle()
    }

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        System.getProperty("code")?.let {
            compose.onNode(hasSetTextAction()).performTextInput(it)
            compose.onNodeWithText("MASUK").performClick()
            settle()
        }
        scenario.onActivity { activity ->
            File("target/start.png").outputStream().use {
                activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
    }
}
