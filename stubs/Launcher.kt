/*
 * Stands in for the phone's launcher: starts the app's launcher activity in Robolectric, the app's
 * host here, picks Demo or the adapter stand-in through the activity's own menu, lets it run, then
 * saves a PNG of the window to target/launch.png and prints the footer status and the journals.
 * Run by name only (see README): -Dlaunch.mode=demo|adapter -Dlaunch.seconds=N.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.rennodor.mercedesobd.I18n
import com.rennodor.mercedesobd.MainActivity
import com.rennodor.mercedesobd.tr
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
class Launcher {
    @Test
    fun launch() {
        val adapter = System.getProperty("launch.mode", "demo") == "adapter"
        val standIn = if (adapter) AdapterStandIn().install(RuntimeEnvironment.getApplication()) else null
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        if (adapter) {
            tap(activity, tr("Adaptador", "Adapter"))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        } else tap(activity, "Demo")
        val end = System.currentTimeMillis() + 1000 * System.getProperty("launch.seconds", "5").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val display = activity.session.model.snapshot()
        println("footer: ${display.status} · ${I18n.mode(display.mode)} ${I18n.profile(display.profile)}")
        controller.pause().stop().destroy()
        while (activity.session.running) Thread.sleep(20)
        standIn?.close()
        File(activity.filesDir, "logs").listFiles()!!.sorted().forEach { println("journal: $it (${it.length()} bytes)") }
        println("screenshot: target/launch.png")
    }

    companion object {
        /** Taps the menu button at the end of the footer, then the menu item titled so. */
        fun tap(activity: Activity, title: String) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            content.getChildAt(1).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map(popup.menu::getItem).single { it.title == title }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        }
    }
}
