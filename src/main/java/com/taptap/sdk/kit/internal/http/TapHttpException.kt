/*
 * Sorts HTTP failures into three cases. Either the server answered with an error, kept along with
 * its status and its decoded error, or the transport threw an IOException, or the reply could not
 * be read.
 */
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException
import java.io.IOException
import kotlinx.serialization.Serializable

@Serializable
data class TapHttpError(val code: Int = 0, val error: String = "", val msg: String = "")

sealed class TapHttpException(message: String, cause: Throwable? = null) : TapTapException(message, cause) {

  class ServerError(val httpCode: Int, val error: TapHttpError) :
    TapHttpException("http $httpCode ${error.error}: ${error.msg}")

  class NetworkError(cause: IOException) : TapHttpException("network error: ${cause.message}", cause)

  class ParseError(message: String) : TapHttpException(message)
}
