package app.prilalor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The README's start: launches SplashActivity against the backend replacement, as a first launch,
 * and prints the screen it lands on. Not part of the test run (its name matches no test pattern).
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val screen = launch()
        println("Backend replacement: ${server.backendUrl}")
        println("Landed on: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString().orEmpty() })
            .filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
