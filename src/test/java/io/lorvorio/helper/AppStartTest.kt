/*
 * Launches HelperMainActivity under Robolectric with native graphics, checks that the first setup
 * step's title is shown, writes a PNG of the window and prints every text in the semantics tree.
 * The companion's rule resets process-wide singletons before the compose rule starts the activity,
 * and ConnectedStartTest reuses both companion helpers.
 */
package io.lorvorio.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import io.lorvorio.helper.bootstrap.EngineProcessManager
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ui.HelperMainActivity
import org.junit.rules.ExternalResource
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start (README command 2): launches HelperMainActivity, saves target/start.png and prints the screen's texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Order 0 runs before the activity launch at order 1, so the activity gets a newly created
     * engine manager and view-model factory.
     */
    @get:Rule(order = 0)
    val fresh = freshSingletons()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<HelperMainActivity>()

    @Test
    fun startShowsDeveloperOptionsStep() {
        rule.waitForIdle()
        val context = rule.activity
        // Looks the title up through its string resource rather than a literal; if nothing
        // matches, the check fails with this message.
        rule.onAllNodesWithText(context.getString(R.string.helper_step1_title)).fetchSemanticsNodes()
            .let { check(it.isNotEmpty()) { "developer-options step not shown" } }
        screenshot(rule.activity, "target/start.png")
        printTexts()
    }

    private fun printTexts() {
        // The unmerged tree keeps each Text on its own node, so walk prints texts that merged
        // semantics would fold into a parent.
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
            node.children.forEach(::walk)
        }
        walk(root)
    }

    companion object {
        /** The engine manager and AndroidViewModelFactory are process singletons; fresh ones read this test's application. */
        fun freshSingletons() = object : ExternalResource() {
            override fun before() {
                // Clears the static instance fields by reflection, so the next lookup builds new
                // objects bound to this test's application.
                EngineProcessManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                HelperBinderRegistry.clearActiveService()
            }
        }

        fun screenshot(activity: android.app.Activity, path: String) {
            val view = activity.window.decorView
            // Draws the decor view at its current size, so the view must already be laid out; a
            // width or height of zero makes createBitmap throw.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
