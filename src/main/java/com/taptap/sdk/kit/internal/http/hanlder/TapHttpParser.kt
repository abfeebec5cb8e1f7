/*
 * Subclasses turn a status code and the raw reply text into a typed value and signal every failure
 * by throwing, so that TapHttpCall's runCatching hands the failure to the retry policy.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.http.TapHttpError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

abstract class TapHttpParser<T> {

  abstract fun parse(httpCode: Int, body: String): T

  /** Reads the reply envelope {"success", "data"}: data goes to [dataParser], an error object becomes ServerError. */
  class SdkDefaultParser<T>(private val dataParser: (JsonObject?) -> T?) : TapHttpParser<T>() {
    override fun parse(httpCode: Int, body: String): T {
      val envelope = try {
        TapJson.json.parseToJsonElement(body).jsonObject
      } catch (e: Exception) {
        // Unreadable text on a status of 400 or more still becomes a ServerError coded with that
        // status. A bare 503 page therefore counts as a 5xx for retries, while a bare 404 does
        // not.
        if (httpCode >= 400) throw TapHttpException.ServerError(httpCode, TapHttpError(httpCode))
        throw TapHttpException.ParseError("malformed reply: ${e.message}")
      }
      val data = envelope["data"] as? JsonObject
      // A missing, null or non-boolean success flag counts as failure, and the error is decoded
      // from data only when data is an object.
      if (envelope["success"]?.jsonPrimitive?.booleanOrNull != true) {
        val error = data?.let { TapJson.json.decodeFromJsonElement(TapHttpError.serializer(), it) }
        throw TapHttpException.ServerError(httpCode, error ?: TapHttpError(httpCode))
      }
      return dataParser(data) ?: throw TapHttpException.ParseError("no data in reply")
    }
  }
}
