/*
 * Robolectric tests of TapTapCompliance against a local ComplianceServer on the configured port.
 * Each test starts compliance for a user id, answers or closes the real-name form, and reads
 * result codes from the registered callback in arrival order. next waits for the next unread code,
 * count reads how many requests a path got, and restart swaps in a new server instance, after
 * which earlier tokens are rejected. range opens or closes the play window around the current
 * time, and call turns callback APIs into a Result.
 */
package com.taptap.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.Prompt
import com.taptap.sdk.compliance.bean.RealNameText
import com.taptap.sdk.compliance.bean.TimeRangeConfig
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import complianceserver.ComplianceServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.ServerRule
import testsupport.all
import testsupport.idle
import testsupport.latestDialog
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    @get:Rule
    val srv = ServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val clientId = app.getString(R.string.taptap_client_id)
    private val port = app.getString(R.string.compliance_host).substringAfter(':').toInt()
    /**
     * Every callback code in arrival order; seen counts the codes next has consumed, and toasts
     * counts the toasts toast has consumed.
     */
    private val codes = ArrayList<Int>()
    private var seen = 0
    private var toasts = 0
    private lateinit var act: Activity

    @Before
    fun setUp() {
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapCompliance.registerComplianceCallback(object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any>?) {
                codes += code
            }
        })
    }

    /**
     * Re-inits the SDK every time so that the switch option takes effect, then starts compliance
     * for the id on the test activity.
     */
    private fun start(id: String, switch: Boolean = false) {
        TapTapSdk.init(app, TapTapSdkOptions(clientId, "token", 0), TapTapComplianceOptions(switch))
        TapTapCompliance.startup(act, id)
    }

    private fun next(): Int = waitFor { codes.getOrNull(seen) }.also { seen++ }

    private fun count(path: String) = srv.server.requestCount(path)

    private fun restart() {
        srv.server.stop()
        srv.server = ComplianceServer(clientId).apply { start(port) }
    }

    private fun realName() = waitFor {
        (latestDialog() as? AlertDialog)?.takeIf { all(it.window!!.decorView, EditText::class.java).size == 2 }
    }

    private fun submit(name: String, id: String, d: AlertDialog = realName()): AlertDialog = d.apply {
        val f = all(window!!.decorView, EditText::class.java)
        f[0].setText(name)
        f[1].setText(id)
        getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Dismisses the form with its negative button and returns the form's title.
     */
    private fun close(): CharSequence = realName().run {
        getButton(BUTTON_NEGATIVE).performClick()
        shadowOf(this).title
    }

    private fun tip() = latestDialog() as AlertDialog

    /**
     * Waits for a toast newer than those already read and returns the text of its custom message
     * view.
     */
    private fun toast(): String = waitFor { ShadowToast.getLatestToast()?.takeIf { ShadowToast.shownToastCount() > toasts } }
        .also { toasts++ }.view!!.findViewById<TextView>(R.id.tv_toast_message).text.toString()

    private fun range(open: Boolean) {
        val t = LocalTime.now()
        val f = DateTimeFormatter.ofPattern("HH:mm")
        if (open) srv.server.setTimeRange(t.minusHours(2).format(f), t.plusHours(2).format(f))
        else srv.server.setTimeRange(t.plusHours(2).format(f), t.plusHours(3).format(f))
    }

    /**
     * Keeps whichever of success or failure arrives and waits for it; a cancel leaves r null, so
     * the wait cannot end on a cancel.
     */
    private fun <T> call(f: (TapTapCallback<T>) -> Unit): Result<T> {
        var r: Result<T>? = null
        f(object : TapTapCallback<T> {
            override fun onSuccess(result: T) { r = Result.success(result) }
            override fun onFail(exception: TapTapException) { r = Result.failure(exception) }
            override fun onCancel() {}
        })
        return waitFor { r }
    }

    private fun check(amount: Int): CheckPaymentResult =
        call { TapTapCompliance.checkPaymentLimit(amount, it) }.getOrThrow()

    // Also: network down gives 1200, a closed dialog 9002
    @Test
    fun realNameConfigAndCache() {
        srv.server.stop()
        start("u13")
        assertEquals(1200, next())
        restart()
        start("u13")
        assertEquals("快速认证", close())
        assertEquals(9002, next())
        srv.server.setFailing(true)
        start("u13")
        close()
        assertEquals(9002, next())
        srv.server.stop()
        start("u13")
        close()
        assertEquals(9002, next())
        // A plain server on the same port answers every path with 404 and no body, and the test
        // expects 1200 for that as well.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        other.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        other.start()
        try {
            start("u13")
            assertEquals(1200, next())
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun userAntiConfigCacheAndExpiry() {
        start("u14")
        submit("张三", ADULT)
        assertEquals(500, next())
        val beats = count(HB)
        srv.server.setFailing(true)
        start("u14")
        assertEquals(1200, next())
        assertTrue(count(HB) > beats)
        restart()
        start("u14")
        assertEquals(9001, next())
        assertEquals(0, count(HB))
        start("u14")
        close()
        assertEquals(9002, next())
    }

    @Test
    fun accountRealNameRetriesInvalidTimeOnce() {
        // A clock skew of 1000 s makes the authorization request fail; two counted requests show
        // it was sent again once before the failure toast.
        srv.server.setClockSkewSeconds(1000)
        start("u15")
        val d = realName()
        d.getButton(BUTTON_NEUTRAL).performClick()
        assertEquals(FAILED, toast())
        assertEquals(2, count(TAP))
        assertTrue(d.isShowing)
        srv.server.setClockSkewSeconds(0)
        d.getButton(BUTTON_NEUTRAL).performClick()
        assertEquals(500, next())
        assertEquals(3, count(TAP))
        assertFalse(d.isShowing)
    }

    @Test
    fun manualRealName() {
        start("u16")
        val d = submit(" ", "")
        assertEquals("请输入姓名和身份证号", toast())
        submit("张三", ADULT.dropLast(1) + "4", d)
        assertEquals(FAILED, toast())
        assertEquals(1, count("$RN-manual"))
        assertTrue(d.isShowing)
        submit("张三", ADULT, d)
        assertEquals(500, next())
        assertFalse(d.isShowing)
        val loading = ShadowDialog.getShownDialogs().filter { all(it.window!!.decorView, ProgressBar::class.java).any() }
        assertEquals(2, loading.size)
        assertFalse(loading.any { it.isShowing })
    }

    @Test
    fun heldVerification() {
        start("u17")
        submit("张三", ADULT)
        assertEquals(500, next())
        app.getSharedPreferences("tap_compliance", 0).edit().clear().commit()
        start("u17")
        assertEquals(500, next())
        assertEquals(2, count(RN))
    }

    @Test
    fun heartbeat() {
        // In order: a closed window gives 1030 and its tip message, a zero daily allowance gives
        // 1050, and 3600 s gives 500. Heartbeats then arrive as minutes are idled, and once the
        // server restarts the next one reports 9001.
        range(false)
        start("u18")
        submit("李四", idNo(14))
        assertEquals(1030, next())
        assertEquals("当前时段未成年人不能进行游戏，请合理安排游戏时间。", shadowOf(tip()).message)
        range(true)
        srv.server.setMinorDailyPlaySeconds(0)
        start("u18")
        assertEquals(1050, next())
        assertEquals("您今日的游戏时长已用完，请注意休息。", shadowOf(tip()).message)
        srv.server.setMinorDailyPlaySeconds(3600)
        start("u18")
        assertEquals(500, next())
        val beats = count(HB)
        waitFor { idle(60_000); (count(HB) > beats).takeIf { it } }
        restart()
        // Each poll of waitFor idles another minute of looper time, until the heartbeat to the new
        // server reports a code.
        assertEquals(9001, waitFor { idle(60_000); codes.getOrNull(seen) })
        // Exactly four codes, 1030, 1050, 500 and 9001, so no other result arrived.
        assertEquals(4, codes.size)
    }

    @Test
    fun legacyTokenUpgrade() {
        start("old")
        submit("张三", ADULT)
        assertEquals(500, next())
        val prefs = app.getSharedPreferences("tap_compliance", 0)
        val old = prefs.getString("token_old", null)
        // Moves the real token from token_old to legacy_token_u19, with a legacy time of 1.
        prefs.edit().clear().putString("legacy_token_u19", old).putLong("legacy_token_time_u19", 1L).commit()
        start("u19")
        assertEquals(500, next())
        assertEquals(1, count("$RN-upgrade"))
        prefs.edit().putString("legacy_token_u19b", "stale").putLong("legacy_token_time_u19b", 1L).commit()
        start("u19b")
        close()
        assertEquals(9002, next())
        assertFalse(prefs.contains("legacy_token_u19b"))
    }

    // Also: an expired token gives 9001
    @Test
    fun payments() {
        // A single payment of 5001 is refused while 5000 passes. Four payments of 5000 bring the
        // total to 20000, after which even 1 gets the monthly-limit message and submitting it
        // fails. After restart, checkPaymentLimit calls neither success nor failure, and the
        // compliance callback gets 9001.
        range(true)
        start("u20")
        submit("王五", idNo(14))
        assertEquals(500, next())
        check(5001).let {
            assertFalse(it.status)
            assertEquals("本次充值超出了您单笔可充值的额度。", it.description)
        }
        assertTrue(check(5000).status)
        repeat(4) { call { TapTapCompliance.submitPayment(5000, it) }.getOrThrow() }
        assertEquals("本次充值将超出您本月可充值的额度。", check(1).description)
        assertTrue(call { TapTapCompliance.submitPayment(1, it) }.isFailure)
        restart()
        TapTapCompliance.checkPaymentLimit(1, object : TapTapCallback<CheckPaymentResult> {
            override fun onSuccess(result: CheckPaymentResult) = error("answered")
            override fun onFail(exception: TapTapException) = error("failed")
            override fun onCancel() {}
        })
        assertEquals(9001, next())
    }

    @Test
    fun switchAccountAndExit() {
        range(false)
        start("u21", switch = true)
        submit("赵六", idNo(14))
        assertEquals(1030, next())
        tip().getButton(BUTTON_NEGATIVE).performClick()
        assertEquals(1001, next())
        start("u21")
        assertEquals(1030, next())
        assertTrue(tip().getButton(BUTTON_NEGATIVE).visibility != View.VISIBLE)
        range(true)
        start("u21")
        assertEquals(500, next())
        val beats = count(HB)
        TapTapCompliance.exit()
        assertEquals(1000, next())
        idle(120_000)
        assertEquals(beats, count(HB))
        assertEquals(seen, codes.size)
    }

    // Also: the TapJson defaults of the beans
    @Test
    fun optionsAndBeansJson() {
        assertEquals("""{"showSwitchAccount":true,"useAgeRange":false}""", TapTapComplianceOptions(true, false).toString())
        assertEquals("""{"showSwitchAccount":false,"useAgeRange":true}""", TapTapComplianceOptions().toString())
        val j = TapJson.json
        assertEquals(TimeRangeConfig("", "", null, null), j.decodeFromString<TimeRangeConfig>("{}"))
        assertEquals(
            TimeRangeConfig(null, "21:00", null, listOf("2024-10-01")),
            j.decodeFromString<TimeRangeConfig>("""{"time_start":null,"time_end":"21:00","holidays":["2024-10-01"],"x":1}""")
        )
        assertEquals(
            RealNameText(tapAuth = Prompt("a")),
            j.decodeFromString<RealNameText>("""{"taptap_auth":{"title":"a","y":0},"auth_failed":null,"z":[]}""")
        )
    }

    private companion object {
        const val RN = "/real-name/v1/anti-addiction-token"
        const val TAP = "$RN-taptap"
        const val HB = "/anti-addiction/v1/heartbeat"
        const val ADULT = "110101199003071233"
        const val FAILED = "您填写的实名信息有误，请核对后重新提交。"

        /**
         * Builds 17 characters from the fixed prefix, the date age years and 30 days ago as
         * yyyyMMdd, and 123. Each position is weighted by 2^(17-i) mod 11, and the sum mod 11
         * picks the last character from 10X98765432; a sum of 13 gives index 2, which is X.
         */
        fun idNo(age: Long): String {
            val s = "110101" + LocalDate.now().minusYears(age).minusDays(30).format(DateTimeFormatter.BASIC_ISO_DATE) + "123"
            val sum = s.indices.sumOf { (s[it] - '0') * ((1 shl (17 - it)) % 11) }
            return s + "10X98765432"[sum % 11]
        }
    }
}
