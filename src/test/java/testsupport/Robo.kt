/*
 * Drives the Robolectric main looper so that a test can wait for work posted to it, including
 * answers that arrive from other threads. It also finds and taps views by content description or
 * by type. The server rule starts the compliance server before each test, on the port read from
 * the app's compliance_host string, and stops it afterwards.
 */
package testsupport

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import cn.selmeza.ads.R
import complianceserver.ComplianceServer
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs what is due on the main looper, after moving its clock on by [millis]. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Idles the main looper until [what] gives a value: the answers of the server stand-in come from other threads. */
fun <T : Any> waitFor(what: () -> T?): T {
    // 400 rounds with a 25 ms sleep give up after about ten seconds, not counting the time spent
    // idling or in what.
    repeat(400) {
        idle()
        // The looper is idled before each check, so posted work that what depends on has run
        // first. A null answer keeps the loop waiting.
        what()?.let { return it }
        Thread.sleep(25)
    }
    error("timed out")
}

/**
 * Only a dialog that is still showing counts, so a dismissed latest dialog gives null.
 */
fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The views under [root] whose content description is [description]. */
fun views(root: View, description: String): List<View> =
    ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

fun click(root: View, description: String) {
    // Taps the first match and throws if nothing matches. The idle afterwards runs whatever the
    // tap posted before the test looks.
    views(root, description).first().performClick()
    idle()
}

fun <T : View> all(root: View, type: Class<T>): List<T> {
    val found = ArrayList<T>()
    // Walks depth first, adding root before its children, so the list follows view order.
    if (type.isInstance(root)) found.add(type.cast(root))
    if (root is ViewGroup) for (i in 0 until root.childCount) found += all(root.getChildAt(i), type)
    return found
}

/** The compliance server stand-in on the port of the compliance_host setting, for one test. */
class ServerRule : ExternalResource() {
    lateinit var server: ComplianceServer

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        server = ComplianceServer(app.getString(R.string.taptap_client_id))
        // The port is whatever follows the first colon of compliance_host, so host:8080 gives
        // 8080. A value with no colon is parsed whole, and a value that is not a number throws.
        server.start(app.getString(R.string.compliance_host).substringAfter(':').toInt())
    }

    override fun after() = server.stop()
}
