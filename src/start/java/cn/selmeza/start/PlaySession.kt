/*
 * Plays one session end to end: consent, then real-name entry using values from system properties,
 * then ad setup, a banner, an interstitial and a reward video. Between steps it runs the work
 * posted to the main looper. After each step, report prints only the script messages and
 * compliance codes not printed yet, using scriptSeen and logsSeen as read positions.
 */
package cn.selmeza.start

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import cn.selmeza.ads.MainActivity
import cn.selmeza.ads.R
import cn.selmeza.common.CommonJniAdapter
import com.game.engine.ScriptBridge
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testsupport.ServerRule
import testsupport.all
import testsupport.click
import testsupport.latestDialog
import testsupport.waitFor

/**
 * The start: runs the app under Robolectric and plays one session as the game's script and a player would,
 * against the compliance server stand-in. Run with: mvn test -Dtest=PlaySession -Dplayer.name=... -Dplayer.id=...
 */
@RunWith(RobolectricTestRunner::class)
class PlaySession {
    @get:Rule val server = ServerRule()
    private var scriptSeen = 0
    private var logsSeen = 0

    @Test
    fun play() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        step("player agrees to the privacy terms")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idleFor(Duration.ZERO) runs the main-looper tasks that are already due without moving
        // the clock forward.
        idle(Duration.ZERO)

        step("script: enterMainGame")
        CommonJniAdapter.enterMainGame()
        // The real-name form is recognized as the latest dialog that has text fields; fields[0]
        // takes the name and fields[1] the id number.
        val realName = waitFor { latestDialog()?.takeIf { fields(it).isNotEmpty() } }
        val fields = fields(realName)
        // -Dplayer.name and -Dplayer.id override these defaults.
        val name = System.getProperty("player.name", "张三")
        val idNumber = System.getProperty("player.id", "110101199003071233")
        step("player enters $name / $idNumber and submits")
        fields[0].setText(name)
        fields[1].setText(idNumber)
        (realName as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until at least one compliance code has been logged, which means the verification
        // has answered.
        waitFor { compliance().takeIf { it.isNotEmpty() } }
        report()

        // Granted before initAds, so the ad setup does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)
        step("script: initAds, showBanner, showInterstitial")
        CommonJniAdapter.initAds("""{"rewardId":"945000001","bannerId":"945000002","interstitialId":"945000003"}""")
        idle(Duration.ofSeconds(1))
        CommonJniAdapter.showBanner()
        CommonJniAdapter.showInterstitial()
        // Six seconds of looper time for the ads to load and for the interstitial to appear.
        idle(Duration.ofSeconds(6))
        step("player closes the interstitial")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "close")

        step("script: showRewardVideo; player watches it to the end and closes it")
        CommonJniAdapter.showRewardVideo()
        // Sixteen seconds lets the video finish; ShellTest.reward sees REWARDED after the same
        // wait.
        idle(Duration.ofSeconds(16))
        click(ShadowDialog.getLatestDialog().window!!.decorView, "close")
        idle(Duration.ofSeconds(1))
        // The run passes only if the main activity is still open at the end.
        check(activity.isFinishing.not())
    }

    private fun step(what: String) {
        report()
        println("== $what")
    }

    /** Prints what the app sent to the script and the compliance results since the last call. */
    private fun report() {
        val script = ScriptBridge.history()
        while (scriptSeen < script.size) println("script <- " + script[scriptSeen++])
        val codes = compliance()
        while (logsSeen < codes.size) println("compliance -> " + codes[logsSeen++])
    }

    /**
     * Results are hf2017 log lines that start with the fixed prefix; the code is the text after
     * ----.
     */
    private fun compliance() = ShadowLog.getLogsForTag("hf2017").map { it.msg }.filter { it.startsWith("防沉迷错误码") }
        .map { it.substringAfter("----") }

    private fun idle(time: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        report()
    }

    private fun fields(dialog: android.app.Dialog) = all(dialog.window!!.decorView, EditText::class.java)
}
