/*
 * Talks to the real-name and anti-addiction server: it trades a TapTap login token for
 * verification state, fetches stored state, submits a name and ID card, sends play heartbeats and
 * upgrades a cached legacy token. Each method does its work inside runAsync and builds a request
 * from netApi. The request carries user_identifier from TapComplianceInternal and the
 * X-TAP-Anti-Addiction-Token header from UserModel.currentUser. TapJson decodes the JSON reply
 * into a bean, and the result goes back through a TapTapCallback, mostly posted with dispatchMain.
 * The only mutable state is the retry counter that getTokenWithTapToken reads and writes.
 */
package com.taptap.sdk.compliance.api

import android.net.Uri
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compliance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compliance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.extensions.runAsync
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.getAuthorization
import com.taptap.sdk.compliance.internal.host
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.encodeToString
import org.json.JSONObject

internal object IdentityVerifyApi {

    @Volatile
    private var tapAuthRequestRetryCount = 1

    /**
     * 使用 TapTap 登录 token 换取实名信息，服务端返回 invalid_time 时重试一次
     **/
    fun getTokenWithTapToken(
        token: AccessToken?,
        callback: TapTapCallback<IdentityVerifyState>
    ) {
        // Everything below runs off the caller's thread, so network and signing work never happen
        // on the caller's thread.
        runAsync {
            // A failed local check ends here before any request is made. This onFail is called
            // straight from the async block, not through dispatchMain.
            if (!TapLoginModel.checkAccessTokenLocally(token)) {
                callback.onFail(TapTapException("no valid access token found"))
                return@runAsync
            }
            // authHeader stays null when token is null. headerMap then falls back to an empty map,
            // and no Authorization header is sent.
            var authHeader: Map<String, String>? = null
            if (token != null) {
                // This URL is built only so getAuthorization can sign the GET method and full URL
                // with the token's kid and macKey. The request itself is built separately from
                // netApi below.
                val urlBuilder = Uri.Builder()
                    .scheme("https")
                    .authority(host)
                    .path("/real-name/v1/anti-addiction-token-taptap")

                TapComplianceInternal.apply {
                    // In the signed URL, user_identifier is appended only when userId is
                    // non-empty. client_id is always appended.
                    if (userId.isNotEmpty()) {
                        urlBuilder.appendQueryParameter("user_identifier", userId)
                    }
                    urlBuilder.appendQueryParameter("client_id", clientId)

                    val urlStr = urlBuilder.build().toString()
                    // If getAuthorization returns null, authHeader is left null and the request
                    // goes out unsigned.
                    getAuthorization(urlStr, "GET", token.kid, token.macKey)?.also {
                        authHeader = mapOf(
                            "Authorization" to it
                        )
                    }
                }
            }
            val headerMap = authHeader ?: mutableMapOf()
            val param = netApi.get("/real-name/v1/anti-addiction-token-taptap")
            for ((key, value) in headerMap) {
                param.addHeader(key, value)
            }
            // user_identifier is added to the real request whether or not userId is empty.
            param.addQuery("user_identifier", TapComplianceInternal.userId)
            // When there is no current user, the header is still sent, with an empty string as its
            // value.
            val httpParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
            // The parser decodes the response JSON into IdentityVerifyState. The retry policy
            // takes its backoff from the request's own backoffHandler.
            TapHttpCall(
                httpParam,
                TapHttpParser.SdkDefaultParser<IdentityVerifyState> { json ->
                    json?.let {
                        // A decode error is logged and turned into a null result instead of being
                        // thrown out of the parser.
                        try {
                            TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                },
                TapHttpRetry.SdkDefault(httpParam.backoffHandler)
            ).enqueueResult()
                .onSuccess {
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }
                .onFailure {
                    // Example of the retry: the counter starts at 1. The first invalid_time error
                    // takes it to 0 and calls again. A second invalid_time error falls to the else
                    // branch, which resets the counter to 1 and reports failure.
                    if (it is TapHttpException.ServerError
                        && it.error.error == "invalid_time"
                        && tapAuthRequestRetryCount > 0
                    ) {
                        --tapAuthRequestRetryCount
                        // The recursive call re-runs the local check and re-signs the URL, so a
                        // fresh Authorization header is computed for the retry.
                        getTokenWithTapToken(token, callback)
                    } else {
                        tapAuthRequestRetryCount = 1
                        dispatchMain {
                            // A null exception message becomes an empty string in the
                            // TapTapException.
                            callback.onFail(TapTapException(it.message ?: ""))
                        }
                    }
                }
        }
    }

    /**
     * 请求保存在服务端的实名认证信息
     *
     * 如果成功，回调至 onSuccess() 中，否则回调至 onFail 中
     **/
    fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>) = runAsync {
        // Unlike getTokenWithTapToken, this request has no signed Authorization header. It relies
        // only on the anti-addiction token header.
        val param = netApi.get("/real-name/v1/anti-addiction-token")
        param.addQuery("user_identifier", TapComplianceInternal.userId)
        val httpParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        TapHttpCall(
            httpParam,
            TapHttpParser.SdkDefaultParser<IdentityVerifyState> { json ->
                json?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            },
            TapHttpRetry.SdkDefault(httpParam.backoffHandler)
        ).enqueueResult()
            .onSuccess {
                dispatchMain {
                    callback.onSuccess(it)
                }
            }.onFailure {
                dispatchMain {
                    // Every failure is wrapped in a new TapTapException, and the cause's message
                    // is folded into the text.
                    callback.onFail(TapTapException("verify remotely failed, cause=${it.message}"))
                }
            }
    }

    /**
     * 向服务端手动提交实名信息
     *
     * 如果成功，回调至 onSuccess() 中，失败且异常为 TapTapException 时回调至 onFail 中
     *
     * @param name 用户实名
     * @param idCard 用户身份证
     **/
    fun requestIdentityVerifyInfoManually(
        name: String,
        idCard: String,
        callback: TapTapCallback<IdentityVerifyState>? = null
    ) = runAsync {
        // The body is built from the serialized params plus user_identifier. If encoding fails, an
        // empty JSONObject is used, so user_identifier is still sent.
        val params = IdentityVerifyRequestParams(name, idCard)
        val bodyJson = try {
            TapJson.json.encodeToString(params)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val param = netApi.postJson("/real-name/v1/anti-addiction-token-manual")
        val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
        body.put("user_identifier", TapComplianceInternal.userId)
        param.addBody(body)
        val httpParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        TapHttpCall(
            httpParam,
            TapHttpParser.SdkDefaultParser<IdentityVerifyState> { json ->
                json?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            },
            TapHttpRetry.SdkDefault(httpParam.backoffHandler)
        ).enqueueResult()
            .onSuccess {
                dispatchMain {
                    // callback is optional, so both outcomes are delivered only when one was
                    // given.
                    callback?.onSuccess(it)
                }
            }.onFailure {
                dispatchMain {
                    // Only failures that are already TapTapException reach the callback. Any other
                    // failure type produces no callback at all.
                    if (it is TapTapException) {
                        callback?.onFail(it)
                    }
                }
            }
    }

    /**
     * 向服务端发送心跳，检查当前用户是否还能继续游戏
     *
     * 如果成功，回调至 onSuccess() 中；token 过期时发出内部通知，否则回调至 onFail 中
     *
     **/
    fun checkPlay(callback: TapTapCallback<CheckPlayResult>) = runAsync {
        // The heartbeat names the current play session from PlayLogModel.sessionId.
        val params = HeartbeatRequestParams(PlayLogModel.sessionId)
        val bodyJson = try {
            TapJson.json.encodeToString(params)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        val param = netApi.postJson("/anti-addiction/v1/heartbeat")
        val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
        body.put("user_identifier", TapComplianceInternal.userId)
        param.addBody(body)
        val httpParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        TapHttpCall(
            httpParam,
            TapHttpParser.SdkDefaultParser<CheckPlayResult> { json ->
                json?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<CheckPlayResult>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            },
            TapHttpRetry.SdkDefault(httpParam.backoffHandler)
        ).enqueueResult()
            .onSuccess {
                // Unlike the other methods, both outcomes here are delivered on the async thread
                // without dispatchMain.
                callback.onSuccess(it)
            }.onFailure {
                // An expired token sends internal notification code 9001 in place of onFail, so
                // the callback is not called in that case.
                if (it.isTokenExpired()) {
                    TapComplianceInternal.notifyMessageInternal(9001)
                } else {
                    callback.onFail(TapTapException("checkPlay failed, cause=${it.message}"))
                }
            }
    }

    /**
     * 用本地缓存的旧版实名 token 换取新的实名信息
     *
     * 如果成功，回调至 onSuccess() 中，否则回调至 onFail 中，并清除缓存的旧版 token
     *
     **/
    fun upgradeToken(
        callback: TapTapCallback<IdentityVerifyState>,
    ) = runAsync {
        // The cached value is a pair. An upgrade is attempted only when its first part is
        // non-empty and its second part is zero or more.
        val cachedToken = TapComplianceSettings.cachedLegacyAccessToken
        if (cachedToken.first.isNotEmpty() && cachedToken.second >= 0) {
            TapLogger.logi("TapComplianceLog", "has cached v1 token")
            val params = UpgradeTokenRequestParams(cachedToken.first)
            val bodyJson = try {
                TapJson.json.encodeToString(params)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            // The body holds the legacy token from UpgradeTokenRequestParams plus user_identifier.
            // It falls back to an empty object if encoding fails.
            val param = netApi.postJson("/real-name/v1/anti-addiction-token-upgrade")
            val body = if (bodyJson != null) JSONObject(bodyJson) else JSONObject()
            body.put("user_identifier", TapComplianceInternal.userId)
            param.addBody(body)
            val httpParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
            TapHttpCall(
                httpParam,
                TapHttpParser.SdkDefaultParser<IdentityVerifyState> { json ->
                    json?.let {
                        try {
                            TapJson.json.decodeFromJsonElement<IdentityVerifyState>(it)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                },
                TapHttpRetry.SdkDefault(httpParam.backoffHandler)
            ).enqueueResult()
                .onSuccess {
                    dispatchMain {
                        callback.onSuccess(it)
                    }
                }.onFailure {
                    dispatchMain {
                        callback.onFail(TapTapException("upgrade token failed, cause=${it.message}"))
                    }
                    // The legacy token for the current userId is cleared after the failure
                    // callback is posted. The clear runs on the async thread, so it may finish
                    // before the posted callback runs.
                    TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.userId)
                }
        } else {
            // When the cached token fails the check, no request is made, and onFail is called
            // directly from the async block.
            callback.onFail(TapTapException("legacy token invalid"))
        }
    }
}
