package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.extensions.runAsync
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.logInfo
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isNoHostError
import com.taptap.sdk.kit.internal.extensions.isServerError
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Two fetchers that share one request pattern: they build a GET on netApi with the user identifier
 * and the token header, parse the JSON body, and on some errors fall back to a cached config.
 */
internal object ConfigApi {

  /**
   * Returns the Job from runAsync so the caller can cancel it; both the success path and the error
   * path hand the callback to dispatchMain.
   */
  fun fetchRealNameConfig(callback: TapTapCallback<RealNameConfig>): Job {
    return runAsync {
      val param = netApi.get("/real-name/v1/get-global-config")
      param.addQuery("user_identifier", TapComplianceInternal.userId)
      // If there is no current user or token, the header is still sent, with an empty value.
      val authParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
      // Retries use the backoff handler of the built request, and the result is a Result that is
      // checked for success and then for failure below.
      val result: Result<RealNameConfig> = TapHttpCall(
        authParam,
        TapHttpParser.SdkDefaultParser<RealNameConfig> { obj: JsonObject? ->
          var value: RealNameConfig? = null
          // A null body or a decode exception leaves the value null; the exception is only logged.
          if (obj != null) {
            try {
              val json = TapJson.json
              value = json.decodeFromJsonElement(json.serializersModule.serializer<RealNameConfig>(), obj)
            } catch (e: Exception) {
              TapLogger.loge("TapJson", throwable = e)
            }
          }
          value
        },
        TapHttpRetry.SdkDefault(authParam.backoffHandler)
      ).enqueueResult()
      // Here the callback is queued before the config is cached and stored, so the callback may
      // run before realNameConfig is set.
      result.onSuccess { cfg ->
        dispatchMain { callback.onSuccess(cfg) }
        TapComplianceSettings.cacheRealNameConfig(cfg)
        TapComplianceSettings.realNameConfig = cfg
      }

      val err = result.exceptionOrNull()
      if (err != null) {
        // The cache is read on the worker thread, before the switch to main.
        val cached = TapComplianceSettings.getCachedRealNameConfig()
        dispatchMain {
          // The fallback happens only when a cached config exists and the error is a server or
          // no-host error; any other error reaches onFail with the error's message as text.
          if (cached != null && (err.isServerError() || err.isNoHostError())) {
            TapComplianceSettings.realNameConfig = cached
            callback.onSuccess(cached)
          } else {
            callback.onFail(TapTapException(err.message.toString()))
          }
        }
      }
    }
  }

  /**
   * Same request shape as fetchRealNameConfig, plus a platform query and a separate token-expiry
   * branch on failure.
   */
  fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>): Job {
    return runAsync {
      logInfo("fetchUserAntiConfig: hasToken=${UserModel.currentUser?.accessToken != null}")
      val param = netApi.get("/anti-addiction/v1/get-config-by-token")
      param.addQuery("platform", "android")
      param.addQuery("user_identifier", TapComplianceInternal.userId)
      val authParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
      val result: Result<UserAntiConfig> = TapHttpCall(
        authParam,
        TapHttpParser.SdkDefaultParser<UserAntiConfig> { obj: JsonObject? ->
          var value: UserAntiConfig? = null
          if (obj != null) {
            try {
              val json = TapJson.json
              value = json.decodeFromJsonElement(json.serializersModule.serializer<UserAntiConfig>(), obj)
            } catch (e: Exception) {
              TapLogger.loge("TapJson", throwable = e)
            }
          }
          value
        },
        TapHttpRetry.SdkDefault(authParam.backoffHandler)
      ).enqueueResult()
      // Unlike the real-name path, the config is cached and applied to UserModel before the
      // callback is queued.
      result.onSuccess { cfg ->
        TapComplianceSettings.cacheUserAntiConfig(cfg)
        UserModel.updateUserAntiConfig(cfg)
        dispatchMain { callback.onSuccess(cfg) }
      }

      val err = result.exceptionOrNull()
      if (err != null) {
        dispatchMain {
          val cached = TapComplianceSettings.getCachedUserAntiConfig()
          // Token expiry is tested first, so even when a cached config exists this branch sends
          // message 9001 and calls neither onSuccess nor onFail.
          if (err.isTokenExpired()) {
            TapComplianceInternal.notifyMessageInternal(9001)
          } else if ((err.isServerError() || err.isNoHostError()) && cached != null) {
            UserModel.updateUserAntiConfig(cached)
            callback.onSuccess(cached)
          } else {
            // The detail text embeds the whole error's string form, not just its message.
            callback.onFail(TapTapException("fetch user anti config error, detail=$err"))
          }
        }
      }
    }
  }
}
