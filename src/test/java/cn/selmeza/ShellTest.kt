/*
 * Robolectric tests of the app shell around the game. They cover privacy consent, the start of
 * stats and the SDK, the real-name flow and its tip view, device ids, permission-gated ad setup,
 * and banner, interstitial, reward and splash ads. Each test drives MainActivity and the bridge
 * methods the script calls, runs posted work with idle, and checks three things: the calls sent
 * back to the script, the compliance codes logged under hf2017, and the views left on screen.
 * ServerRule serves the compliance replies.
 */
package cn.selmeza

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import cn.selmeza.ads.CSJHotSplashActivity
import cn.selmeza.ads.CSJSplashActivity
import cn.selmeza.ads.MainActivity
import cn.selmeza.ads.R
import cn.selmeza.ads.SplashClickEyeManager
import cn.selmeza.ads.TapTapApp
import cn.selmeza.common.CommonApp
import cn.selmeza.common.CommonJniAdapter as Js
import cn.selmeza.common.HFLocalStorage
import com.bun.miitmdid.core.IdentifierSdk
import com.game.engine.ScriptBridge
import com.stats.sdk.StatsAgent
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import java.time.LocalTime
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import testsupport.*

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = ServerRule()
    private val app get() = RuntimeEnvironment.getApplication() as TapTapApp
    // history() is taken once, then cleared before each test and in closed, so assertions on js
    // see only the calls made since.
    private val js = ScriptBridge.history()
    private val perms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val cfg = """{"rewardId":"945000001","bannerId":"945000002","interstitialId":"945000003"}"""

    @Before fun clear() = js.clear()

    private fun uid() = HFLocalStorage.getItem("hf_taptap_user_id")
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    // Same extraction as PlaySession: hf2017 lines that carry the prefix, keeping the text after
    // ----.
    private fun codes() = logs("hf2017").filter { it.startsWith("防沉迷错误码") }.map { it.substringAfter("----") }
    private fun result(key: String, code: String) = "HFNative.onAdResult(\"$key\", \"$code\")"

    /** A new cold start of the same process image: CommonApp.onCreate counts launches and reads the consent. */
    private fun relaunch() {
        // The app is removed as its own lifecycle callback before onCreate runs again on the same
        // instance.
        app.unregisterActivityLifecycleCallbacks(app)
        app.onCreate()
    }

    // Accepts the consent dialog if one shows, so every test starts past it whether or not consent
    // was already stored.
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { (latestDialog() as? AlertDialog)?.getButton(BUTTON_POSITIVE)?.performClick(); idle() }

    private fun ads(config: String = cfg) {
        Js.initAds(config)
        idle()
    }

    private fun tap(root: View, desc: String) {
        // Clicks the first view whose content description equals desc, then runs the work the
        // click posted; if no view matches, first throws.
        views(root, desc).first { it.contentDescription == desc }.performClick()
        idle()
    }

    private fun dialog() = latestDialog()!!.window!!.decorView
    // The tip is the parent of the login button, so its visibility shows whether the real-name tip
    // is on screen.
    private fun tip(a: MainActivity) = a.findViewById<View>(R.id.anti_login_btn).parent as View
    private fun banners(a: MainActivity) = all(a.window.decorView, ViewGroup::class.java).filter { it.id == R.id.csj_banner_container }
    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity?.component?.className

    // A full trip to the background and back, which is the moment a hot splash may start.
    private fun away(c: ActivityController<MainActivity>) {
        c.pause().stop().restart().resume()
        idle()
    }

    private fun realName() = waitFor {
        // The real-name form is the dialog with exactly two text fields: the name first, then the
        // id number.
        latestDialog()?.takeIf { all(it.window!!.decorView, EditText::class.java).size == 2 } as AlertDialog?
    }

    private fun verify(idNumber: String) {
        val d = realName()
        val f = all(d.window!!.decorView, EditText::class.java)
        f[0].setText("张三")
        f[1].setText(idNumber)
        d.getButton(BUTTON_POSITIVE).performClick()
    }

    private fun splash(extra: String? = null) = Robolectric.buildActivity(CSJSplashActivity::class.java,
        Intent(app, CSJSplashActivity::class.java).apply { extra?.let { putExtra(it, true) } }).setup().also { idle() }

    private fun closed(a: CSJSplashActivity) {
        assertTrue(a.isFinishing)
        assertEquals("HFNative.onEvent(\"resumeGame\")", js.last())
        js.clear()
    }

    // With consent already stored, a relaunch initializes stats and sets a user id, and no consent
    // dialog shows. A second initAdSdk still leaves one stats init line and at most one matching
    // TTAdMgr line.
    @Test fun coldStart() {
        assertTrue(StatsAgent.isPreInited(app))
        assertFalse(StatsAgent.isInited(app))
        HFLocalStorage.setItem(CommonApp.KEY_PRIVACY_AGREED, "1")
        relaunch()
        assertTrue(StatsAgent.isInited(app))
        assertNotNull(uid())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(latestDialog())
        app.initAdSdk()
        idle()
        assertEquals(1, logs("StatsAgent").count { it.startsWith("init ") })
        assertTrue(logs("hf2017::TTAdMgr").count { "成功" in it } <= 1)
    }

    // Accepting consent stores the flag, starts stats, gives TapTapSdk the application context and
    // turns on the switch-account compliance option.
    @Test fun launcher() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val d = latestDialog() as AlertDialog
        assertFalse(StatsAgent.isInited(app))
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1", HFLocalStorage.getItem(CommonApp.KEY_PRIVACY_AGREED))
        assertTrue(StatsAgent.isInited(app))
        assertSame(app, TapTapSdk.context)
        assertTrue(TapTapSdk.moduleOptions.filterIsInstance<TapTapComplianceOptions>().single().showSwitchAccount)
        assertNotNull(app.jniAdapter)
    }

    // Verifying with this number logs 500, keeps the device user id, stores a token under
    // token_<id> and leaves the tip hidden.
    @Test fun enterMainGame() {
        val a = launch().get()
        val id = uid()!!
        Js.enterMainGame()
        assertEquals(View.GONE, tip(a).visibility)
        verify("110101199003071233")
        waitFor { codes().takeIf { "500" in it } }
        assertEquals(id, uid())
        assertNotNull(app.getSharedPreferences("tap_compliance", 0).getString("token_$id", null))
        assertEquals(View.GONE, tip(a).visibility)
    }

    // With no stored id, a generated tap_security_client_ id is used. Closing the form logs 9002
    // and shows the tip, the login button hides the tip and reopens the form, and a second close
    // logs 9002 again. Exit then finishes the activity and kills the process.
    @Test fun complianceTip() {
        val a = launch().get()
        HFLocalStorage.removeItem("hf_taptap_user_id")
        Js.enterMainGame()
        val id = uid()!!
        assertTrue(id.startsWith("tap_security_client_"))
        realName().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, tip(a).visibility)
        a.findViewById<View>(R.id.anti_login_btn).performClick()
        assertEquals(View.GONE, tip(a).visibility)
        realName().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("9002", "9002"), codes())
        assertEquals(id, uid())
        a.findViewById<View>(R.id.anti_exit_btn).performClick()
        assertTrue(a.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    // The user id defaults to the OAID that IdentifierSdk reports, and a later initAdSdk keeps an
    // id that is already stored.
    @Test fun deviceId() {
        var oaid: String? = null
        IdentifierSdk.requestIds(app) { _, s -> oaid = s.oaid }
        launch()
        assertEquals(oaid, uid())
        HFLocalStorage.setItem("hf_taptap_user_id", "u1")
        app.initAdSdk()
        assertEquals("u1", uid())
    }

    // With the count preset, initAds first requests phone-state permission and starts nothing. The
    // splash starts only once the request is answered; the all-zero result array means every
    // permission was granted.
    @Test fun initAds() {
        HFLocalStorage.setItem("hf_launch_time_cnt", "2")
        relaunch()
        val a = launch().get()
        ads()
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in req.requestedPermissions)
        assertNull(started(a))
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        assertEquals(CSJSplashActivity::class.java.name, started(a))
    }

    // A video watched for 16 s reports REWARDED, one closed after 1 s reports NOT_FINISHED, and
    // the isLoaded query reports LOADED first.
    @Test fun reward() {
        launch()
        ads()
        Js.isRewardVideoLoaded()
        Js.showRewardVideo()
        idle(16_000)
        tap(dialog(), "close")
        Js.showRewardVideo()
        idle(1_000)
        tap(dialog(), "close")
        assertEquals(listOf(result("isLoaded", "LOADED"), result("isReward", "REWARDED"),
            result("isReward", "NOT_FINISHED")), js)
    }

    // Visibility sits on the banner container's parent. Dislike hides the banner, and it comes
    // back 60 s later unless hideBanner was called in between.
    @Test fun banner() {
        val a = launch().get()
        ads()
        val b = banners(a).single().parent as View
        assertEquals(View.GONE, b.visibility)
        Js.showBanner()
        idle()
        assertEquals(View.VISIBLE, b.visibility)
        Js.hideBanner()
        idle()
        assertEquals(View.GONE, b.visibility)
        Js.showBanner()
        idle()
        tap(b, "dislike")
        assertEquals(View.GONE, b.visibility)
        idle(60_000)
        assertEquals(View.VISIBLE, b.visibility)
        tap(b, "dislike")
        Js.hideBanner()
        idle(60_000)
        assertEquals(View.GONE, b.visibility)
    }

    // A second showInterstitial while one is open adds no dialog; after the close, the next call
    // shows exactly one more.
    @Test fun interstitial() {
        launch()
        ads()
        Js.showInterstitial()
        idle(1_000) // the shown ad reports its material cached meanwhile
        val n = ShadowDialog.getShownDialogs().size
        Js.showInterstitial()
        idle()
        assertEquals(n, ShadowDialog.getShownDialogs().size)
        tap(dialog(), "close")
        Js.showInterstitial()
        idle()
        assertEquals(n + 1, ShadowDialog.getShownDialogs().size)
    }

    // The splash pauses the game and fills its container with one ad view; skip closes it and
    // resumes the game.
    @Test fun splashScreen() {
        launch()
        val a = splash().get()
        assertEquals(listOf("HFNative.onEvent(\"pauseGame\")"), js)
        assertEquals(1, a.findViewById<ViewGroup>(R.id.sp_sdk_container).childCount)
        tap(a.window.decorView, "skip")
        closed(a)
    }

    // A trip to the background and back starts nothing before initAds, even with permissions
    // granted; after initAds it starts CSJHotSplashActivity.
    @Test fun hotSplash() {
        val c = launch()
        shadowOf(app).grantPermissions(*perms)
        away(c)
        assertNull(started(c.get()))
        ads("{}")
        away(c)
        assertEquals(CSJHotSplashActivity::class.java.name, started(c.get()))
    }

    // Returning from any ad click sets isBackFromAdClick and starts no hot splash; a plain return
    // afterwards starts one again.
    @Test fun adClicks() {
        val c = launch()
        val a = c.get()
        shadowOf(app).grantPermissions(*perms)
        ads()
        val clicked = { root: View ->
            tap(root, "click")
            assertTrue(app.isBackFromAdClick)
            away(c)
            assertNull(started(a))
        }
        Js.showBanner()
        idle()
        clicked(banners(a).single())
        Js.showInterstitial()
        idle()
        clicked(dialog())
        Js.showRewardVideo()
        idle()
        clicked(dialog())
        away(c)
        assertEquals(CSJHotSplashActivity::class.java.name, started(a))
    }

    // Declining consent finishes the activity, kills the process, stores no flag and never starts
    // stats.
    @Test fun consentDecline() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (latestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertNull(HFLocalStorage.getItem(CommonApp.KEY_PRIVACY_AGREED))
        assertFalse(StatsAgent.isInited(app))
    }

    // On the first start initAds opens no splash; after two more launches it does, and with
    // permissions granted it asks for none. Once they are denied, the next initAds asks again and
    // opens nothing, and the one after that opens the splash.
    @Test fun permissionsAndLaunchCount() {
        val a = launch().get()
        val s = shadowOf(a)
        shadowOf(app).grantPermissions(*perms)
        ads("{}")
        assertNull(started(a))
        relaunch()
        relaunch()
        ads("{}")
        assertNull(s.lastRequestedPermission)
        assertEquals(CSJSplashActivity::class.java.name, started(a))
        shadowOf(app).denyPermissions(*perms)
        ads("{}")
        assertNotNull(s.lastRequestedPermission)
        assertNull(started(a))
        ads("{}")
        assertEquals(CSJSplashActivity::class.java.name, started(a))
    }

    @Test fun tipCodes() {
        // With the server down, the first check shows the tip and logs 1200. The server then
        // restarts on the configured port, taken from the text after the colon, with zero token
        // lifetime. After verification the tip shows again with 9001.
        rule.server.stop()
        val a = launch().get()
        Js.enterMainGame()
        waitFor { tip(a).takeIf { it.visibility == View.VISIBLE } }
        rule.server.setTokenTtlSeconds(0)
        rule.server.start(app.getString(R.string.compliance_host).substringAfter(':').toInt())
        a.findViewById<View>(R.id.anti_login_btn).performClick()
        assertEquals(View.GONE, tip(a).visibility)
        verify("110101199003071233")
        waitFor { tip(a).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(listOf("1200", "9001"), codes())
    }

    @Test fun switchAccount() {
        val now = LocalTime.now()
        // Moves the allowed play window to two to three hours from now, so play is closed at the
        // moment; %tR formats as HH:mm.
        rule.server.setTimeRange("%tR".format(now.plusHours(2)), "%tR".format(now.plusHours(3)))
        launch()
        val id = uid()
        Js.enterMainGame()
        verify("110101201205011239")
        // Outside the window this number gets a tip whose negative button is the switch-account
        // one. Pressing it logs 1001 and then 1000, replaces the user id with a newly generated
        // one and opens the form again.
        val d = waitFor { (latestDialog() as? AlertDialog)?.takeIf { it.getButton(BUTTON_NEGATIVE)?.text == "切换账号" } }
        d.getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("1030", "1001", "1000"), codes())
        assertNotEquals(id, uid())
        assertTrue(uid()!!.startsWith("tap_security_client_"))
        realName()
    }

    // An invalid reward id gives NO_FILL; no reward id at all shows a toast and gives NOT_PLAYED.
    @Test fun rewardFailures() {
        launch()
        ads("""{"rewardId":"abc"}""")
        Js.showRewardVideo()
        idle()
        ads("{}")
        Js.showRewardVideo()
        idle()
        assertEquals("激励视频id尚未配置！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(result("isReward", "NO_FILL"), result("isReward", "NOT_PLAYED")), js)
    }

    // Reconfiguring with bad ids empties the banner held from before. Showing afterwards leaves
    // the banner container hidden and adds exactly one banner load and one interstitial load.
    @Test fun loadErrors() {
        val a = launch().get()
        ads("""{"bannerId":"945000002","interstitialId":"abc"}""")
        val held = banners(a).single()
        ads("""{"bannerId":"abc","interstitialId":"abc"}""")
        assertEquals(0, held.childCount)
        val bannerLoads = logs("hf2017-ads").count { it == "请求模板Banner广告" }
        val interLoads = logs("hf2017-ads").count { it == "加载插屏广告..." }
        Js.showBanner()
        Js.showInterstitial()
        idle()
        assertEquals(View.GONE, (banners(a).last().parent as View).visibility)
        assertEquals(bannerLoads + 1, logs("hf2017-ads").count { it == "请求模板Banner广告" })
        assertEquals(interLoads + 1, logs("hf2017-ads").count { it == "加载插屏广告..." })
    }

    // Exercises each way out of the splash. Untouched, it stays open past 5 s. Card close, ad
    // click, leaving and coming back, and the click-eye close after a skip each finish it and
    // resume the game. Half size shows the ad in the slice container instead.
    @Test fun splashExits() {
        val main = launch().get()
        var a = splash().get()
        idle(5_000)
        assertFalse(a.isFinishing)
        tap(a.window.decorView, "card_close")
        closed(a)
        a = splash().get()
        tap(a.window.decorView, "click")
        closed(a)
        val c = splash()
        c.pause().stop().restart().resume()
        closed(c.get())
        a = splash("is_half_size").get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.sp_sdk_container).visibility)
        assertEquals(1, a.findViewById<ViewGroup>(R.id.sp_slice_container).childCount)
        a = splash("is_splash_click_eye").get()
        tap(a.window.decorView, "skip")
        idle(1_000)
        assertFalse(a.isFinishing)
        tap(a.window.decorView, "click_eye_close")
        closed(a)
        val box = FrameLayout(main).also { main.setContentView(it) }
        // Places a view 200 px tall at the given top margin and returns the vertical translation
        // the click-eye animation ends at; margins 0 and 100 must give the same value.
        val windowY = { top: Int ->
            val v = View(main).also { box.addView(it, FrameLayout.LayoutParams(-1, 200).apply { topMargin = top }) }
            idle(100)
            SplashClickEyeManager.getInstance().startSplashClickEyeAnimation(v, box, null)!!.also { idle(1_000) }.translationY
        }
        assertEquals(windowY(0), windowY(100), 0f)
    }
}
