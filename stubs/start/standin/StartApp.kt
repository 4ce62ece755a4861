/*
 * The app's host for the README's start command: what Android would do, and no more. It starts
 * the back-end stand-in (seeded from stubs/sample-data.json), points the app's settings at it,
 * starts the app's launcher activity from its manifest's MAIN/LAUNCHER intent under Robolectric,
 * prints the texts the screen shows and writes a picture of it to a PNG whose path it prints.
 * Compiled with the tests (it needs Robolectric), run by `mvn -q test-compile exec:exec@start`.
 */
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornelia.icedroidplus.core.application.AllatroSdkParams
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class StartApp {
    @Test
    fun start() {
        val server = StandInServer.start(File("stubs/sample-data.json"))
        val app = RuntimeEnvironment.getApplication() as IceApp
        app.iceAllatroGlue.allatroSdkParamsPersister.save(AllatroSdkParams(server.url, app.getString(com.tornelia.icedroidplus.core.R.string.oauth_client_id)))
        GlobalSettings.getInstance().icsUrl = server.url + "/ics/"
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val screen = activity.window.decorView.rootView
        println("Started ${activity.javaClass.simpleName} against the stand-in at ${server.url}. On the screen:")
        texts(screen).forEach { println("  $it") }
        val picture = File("target/start/launcher.png").apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${picture.absolutePath}")
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
