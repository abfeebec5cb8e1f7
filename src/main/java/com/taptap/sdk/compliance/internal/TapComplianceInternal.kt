/*
 * Runs one compliance session per startup, keeping its state in the object's fields, which startup
 * resets along with the heartbeat before the first request. Each network call gets a
 * TapTapCallback from cb whose failure branch names the next step, so the token search is a chain
 * in which any miss moves on. While play is allowed, a main-looper heartbeat repeats checkPlay
 * every minute. Exit, code 9001 or a refused or failed check stops it, and a null
 * UserModel.currentUser makes late answers do nothing.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.ConfigApi
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.Prompt
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapComplianceUser
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The start-up flow: real-name config, a token (saved, legacy upgrade, held by the server, else the real-name
 * dialog), the user's config, then checkPlay and the heartbeat. Codes reach the callback on the main thread.
 */
internal object TapComplianceInternal {
    var userId = ""
    var clientId = ""
    var activity: WeakReference<Activity>? = null
    var options = TapTapComplianceOptions()
    var callback: TapTapComplianceCallback? = null

    /**
     * Set on the first allowed check so 500 goes out once per startup, not on every heartbeat.
     */
    private var played = false
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One Runnable instance, so removeCallbacks finds what postDelayed queued; it skips the check
     * once the user is cleared.
     */
    private val heartbeat = Runnable { if (UserModel.currentUser != null) checkPlay() }

    fun startup(activity: Activity, userId: String) {
        stopHeartbeat()
        this.activity = WeakReference(activity)
        this.userId = userId
        clientId = TapTapSdk.sdkOptions.clientId
        options = TapTapSdk.moduleOptions.filterIsInstance<TapTapComplianceOptions>().firstOrNull()
            ?: TapTapComplianceOptions()
        PlayLogModel.sessionId = UUID.randomUUID().toString()
        played = false
        UserModel.currentUser = null
        ConfigApi.fetchRealNameConfig(cb({ emit(1200) }) {
            TapComplianceSettings.realNameConfig = it
            findToken()
        })
    }

    fun exit() {
        stopHeartbeat()
        UserModel.currentUser = null
        emit(1000)
    }

    fun notifyMessageInternal(code: Int) {
        // 9001 drops this user's saved token, so the next startup moves past the saved-token step;
        // other codes pass through unchanged.
        if (code == 9001) {
            TapComplianceSettings.saveToken(userId, null)
            UserModel.currentUser = null
            stopHeartbeat()
        }
        emit(code)
    }

    private fun emit(code: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) return dispatchMain { emit(code) }
        logInfo("compliance result $code")
        callback?.onComplianceResult(code, null)
    }

    private fun stopHeartbeat() = handler.removeCallbacks(heartbeat)

    private fun findToken() {
        val saved = TapComplianceSettings.getToken(userId)
        // Any non-empty saved token is used without asking the server, with age limit -1 since
        // only the token is stored.
        if (!saved.isNullOrEmpty()) return verified(saved, -1)
        // A failed or cancelled upgrade, or a state without success and a token, falls through to
        // findHeld.
        IdentityVerifyApi.upgradeToken(cb({ findHeld() }) { onState(it, ::findHeld) })
    }

    private fun findHeld() {
        IdentityVerifyApi.requestIdentityVerifyInfoRemotely(cb({ showRealNameDialog() }) {
            onState(it, ::showRealNameDialog)
        })
    }

    private fun onState(state: IdentityVerifyState, orElse: () -> Unit) {
        val token = state.antiAddictionToken
        // Needs both "success" and a non-empty token; "verifying" or "failed" go to orElse just
        // like a failure.
        if (state.identifyState == "success" && !token.isNullOrEmpty()) verified(token, state.ageLimit) else orElse()
    }

    private fun verified(token: String, ageLimit: Int) {
        UserModel.currentUser = TapComplianceUser(userId, token, ageLimit)
        TapComplianceSettings.saveToken(userId, token)
        // The user's config must load before the first check; if it fails, the flow ends with
        // 1200.
        ConfigApi.fetchUserAntiConfig(cb({ emit(1200) }) { checkPlay() })
    }

    // checkPlay answers off the main thread.
    private fun checkPlay() {
        // A failure or cancel reaches onPlay as null, which emits 1200.
        IdentityVerifyApi.checkPlay(cb({ dispatchMain { onPlay(null) } }) { dispatchMain { onPlay(it) } })
    }

    private fun onPlay(result: CheckPlayResult?) {
        if (UserModel.currentUser == null) return
        stopHeartbeat()
        when {
            result == null -> emit(1200)
            !result.canPlay -> showTip(result)
            else -> {
                if (!played) {
                    played = true
                    emit(500)
                }
                // Each allowed answer schedules the next check 60,000 ms later, so checks repeat
                // every minute until one is refused or fails.
                handler.postDelayed(heartbeat, 60_000L)
            }
        }
    }

    private fun showTip(result: CheckPlayResult) {
        val tips = UserModel.antiConfig?.timeRange?.text
        activity?.get()?.let { act ->
            AlertDialog.Builder(act)
                .setTitle(pick(result.title, tips?.title))
                .setMessage(pick(result.description, tips?.description))
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .apply { if (options.showSwitchAccount) setNegativeButton("切换账号") { _, _ -> emit(1001) } }
                .show()
        }
        // restrict_type 2 gives 1050; any other value, including 0, gives 1030.
        emit(if (result.restrictType == 2) 1050 else 1030)
    }

    private fun showRealNameDialog() {
        val act = activity?.get() ?: return
        val text = TapComplianceSettings.realNameConfig?.realNameText
        val name = EditText(act).apply { hint = "姓名" }
        val idCard = EditText(act).apply { hint = "身份证号" }
        val form = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 0, 48, 0)
            addView(name)
            addView(idCard)
        }
        // Buttons get null listeners here and real ones below, because getButton returns them only
        // after show. The title prefers the Tap-auth text, then the manual one, then a built-in
        // string. The message joins whichever descriptions exist.
        val dialog = AlertDialog.Builder(act)
            .setTitle(text?.tapAuth?.title ?: text?.manualAuth?.title ?: "实名认证")
            .setMessage(listOfNotNull(text?.tapAuth?.description, text?.manualAuth?.description).joinToString("\n"))
            .setView(form)
            .setCancelable(false)
            .setNeutralButton("账号认证", null)
            .setPositiveButton("提交", null)
            .setNegativeButton("关闭", null)
            .show()
        // One callback is shared by both routes; a failure or cancel reaches routeDone as null,
        // which toasts the failure.
        val done = cb<IdentityVerifyState>({ routeDone(act, dialog, null) }) { routeDone(act, dialog, it) }
        // Listeners set on the shown buttons keep the dialog open while a route runs.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            // Logs in with basic_info, then trades the account's access token for a compliance
            // token; a failed or cancelled login ends like a failed route.
            TapTapLogin.loginWithScopes(act, arrayOf("basic_info"), cb<TapTapAccount>({ routeDone(act, dialog, null) }) {
                IdentityVerifyApi.getTokenWithTapToken(it.accessToken, done)
            })
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val n = name.text.toString().trim()
            val id = idCard.text.toString().trim()
            if (n.isEmpty() || id.isEmpty()) {
                ComplianceUIHelper.showToast(act, "请输入姓名和身份证号")
            } else {
                ComplianceUIHelper.showLoading(act)
                IdentityVerifyApi.requestIdentityVerifyInfoManually(n, id, done)
            }
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            // No token is saved, so the next startup searches again and may show this dialog anew.
            dialog.dismiss()
            emit(9002)
        }
    }

    // May run off the main thread on a failure: only the success path touches the dialog.
    private fun routeDone(act: Activity, dialog: AlertDialog, state: IdentityVerifyState?) {
        ComplianceUIHelper.dismissLoading()
        val text = TapComplianceSettings.realNameConfig?.realNameText
        val token = state?.antiAddictionToken
        when {
            // Only this branch closes the dialog; verifying and failed leave it open for another
            // try.
            state?.identifyState == "success" && !token.isNullOrEmpty() -> {
                dialog.dismiss()
                verified(token, state.ageLimit)
            }
            state?.identifyState == "verifying" -> toast(act, text?.authWaiting, "认证中，请稍后")
            else -> toast(act, text?.authFailed, "认证失败")
        }
    }

    private fun toast(act: Activity, prompt: Prompt?, default: String) =
        ComplianceUIHelper.showToast(act, pick(prompt?.description, pick(prompt?.title, default)) ?: default)

    private fun pick(first: String?, second: String?) = if (first.isNullOrEmpty()) second else first

    /**
     * onCancel takes the failure path with a "cancelled" exception, so every step treats a cancel
     * as a failure.
     */
    private fun <T> cb(fail: (TapTapException) -> Unit, ok: (T) -> Unit) = object : TapTapCallback<T> {
        override fun onSuccess(result: T) = ok(result)
        override fun onFail(exception: TapTapException) = fail(exception)
        override fun onCancel() = fail(TapTapException("cancelled"))
    }
}
