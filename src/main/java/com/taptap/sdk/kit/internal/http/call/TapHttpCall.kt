/*
 * Runs one request until it reaches a final result. Each attempt opens a connection, writes the
 * JSON body if there is one, reads the status and the text, and hands both to the parser. Any
 * exception becomes a failed Result and goes to the retry policy, which either returns a delay to
 * sleep before sending again or ends the loop with that failure.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Sends the request over HttpURLConnection, blocking the calling thread; call it off the main thread. */
class TapHttpCall<T>(
  private val request: TapHttpRequest,
  private val parser: TapHttpParser<T>,
  private val retry: TapHttpRetry
) {

  fun enqueueResult(): Result<T> {
    var attempt = 0
    while (true) {
      val result = runCatching { send().let { (code, body) -> parser.parse(code, body) } }
      val error = result.exceptionOrNull() ?: return result
      // attempt counts the failures so far; with SdkDefault and the default backoff the waits are
      // 300 ms, then 600 ms, and the third failure is returned.
      val delay = retry.retryDelay(++attempt, error) ?: return result
      Thread.sleep(delay)
    }
  }

  private fun send(): Pair<Int, String> {
    try {
      val connection = URL(request.url()).openConnection() as HttpURLConnection
      connection.connectTimeout = 5000
      connection.readTimeout = 10000
      connection.requestMethod = request.method
      for ((key, value) in request.headers) {
        connection.setRequestProperty(key, value)
      }
      request.body?.let { body ->
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val code = connection.responseCode
      // Replies of 400 and up carry their body on the error stream, which can be null; the text is
      // then empty and still goes to the parser.
      val stream = if (code >= 400) connection.errorStream else connection.inputStream
      val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
      connection.disconnect()
      return code to text
    } catch (e: IOException) {
      throw TapHttpException.NetworkError(e)
    }
  }
}
