/*
 * Wraps two anti-addiction payment requests: a GET that asks whether a given amount may be paid,
 * and a JSON POST that records a payment. Each call runs inside runAsync and builds its request
 * from netApi with the amount, TapComplianceInternal.userId and the current user's access token.
 * It decodes the response object with TapJson and hands the outcome to the callback on the main
 * thread through dispatchMain. Both read the user id and UserModel.currentUser at call time, so
 * these should be set first; with no current user the token header is sent as an empty string.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.extensions.runAsync
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

internal object PaymentApi {

    /**
     * The returned Job is the one runAsync starts. The amount goes to the server as a decimal
     * string in the query.
     */
    fun checkPayment(amount: Int, callback: TapTapCallback<CheckPaymentResult>): Job = runAsync {
        val param = netApi.get("/anti-addiction/v1/payable")
        param.addQuery("amount", amount.toString())
        param.addQuery("user_identifier", TapComplianceInternal.userId)
        // authParam is both the request sent and the source of the backoff handler that the retry
        // policy below uses.
        val authParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        TapHttpCall(
            authParam,
            TapHttpParser.SdkDefaultParser<CheckPaymentResult> { obj: JsonObject? ->
                var result: CheckPaymentResult? = null
                // A missing response object gives a null result instead of an exception.
                if (obj != null) {
                    try {
                        val json = TapJson.json
                        result = json.decodeFromJsonElement(
                            json.serializersModule.serializer<CheckPaymentResult>(), obj
                        )
                    } catch (e: Exception) {
                        // A decoding failure is only logged, and the parser then returns null just
                        // as it does for a missing object.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                result
            },
            TapHttpRetry.SdkDefault(authParam.backoffHandler)
        ).enqueueResult()
            .onSuccess { dispatchMain { callback.onSuccess(it) } }
            .onFailure { e ->
                dispatchMain {
                    // An expired token is reported through the compliance messages (code 9001) instead of the callback
                    if (e.isTokenExpired()) {
                        TapComplianceInternal.notifyMessageInternal(9001)
                    } else {
                        // The original failure is wrapped, keeping only its message text.
                        callback.onFail(TapTapException("checkPayment failed, cause ${e.message}"))
                    }
                }
            }
    }

    /**
     * Same flow as checkPayment, but the amount goes in a JSON body rather than the query.
     */
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>): Job = runAsync {
        val body = JSONObject().also { it.put("amount", amount) }
        val param = netApi.postJson("/anti-addiction/v1/payment-submit")
        // The body is copied into a new JSONObject by a string round trip, and user_identifier is
        // then added to that copy.
        val requestBody = JSONObject(body.toString())
        requestBody.put("user_identifier", TapComplianceInternal.userId)
        param.addBody(requestBody)
        val authParam = param.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
        TapHttpCall(
            authParam,
            TapHttpParser.SdkDefaultParser<JsonElement> { obj: JsonObject? ->
                var result: JsonElement? = null
                if (obj != null) {
                    try {
                        val json = TapJson.json
                        // Decoding to JsonElement passes the whole response object to the caller
                        // without mapping it to a typed result.
                        result = json.decodeFromJsonElement(
                            json.serializersModule.serializer<JsonElement>(), obj
                        )
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                result
            },
            TapHttpRetry.SdkDefault(authParam.backoffHandler)
        ).enqueueResult()
            .onSuccess { dispatchMain { callback.onSuccess(it) } }
            .onFailure { e ->
                dispatchMain {
                    // An expired token is reported through the compliance messages (code 9001) instead of the callback
                    if (e.isTokenExpired()) {
                        TapComplianceInternal.notifyMessageInternal(9001)
                    } else {
                        // As in checkPayment, only the message of the original failure is kept.
                        callback.onFail(
                            TapTapException("submitPayment failed, cause ${e.message}")
                        )
                    }
                }
            }
    }
}
