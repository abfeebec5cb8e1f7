/*
 * Builds HTTP requests: the client puts its base address in front of each path, and the request
 * gathers query parameters, headers and an optional JSON body through chaining setters. A repeated
 * key replaces the earlier value. url() appends the query to the address on every call, in
 * insertion order, with Uri.Builder encoding it.
 */
package com.taptap.sdk.kit.internal.http

import android.net.Uri
import org.json.JSONObject

/** Sends requests to one base address, such as "http://127.0.0.1:18586". */
class TapHttpClient(private val baseUrl: String) {
  fun get(path: String) = TapHttpRequest("GET", baseUrl + path)

  fun postJson(path: String) = TapHttpRequest("POST", baseUrl + path)
}

class TapHttpRequest(val method: String, private val url: String) {
  private val query = LinkedHashMap<String, String>()
  val headers = LinkedHashMap<String, String>()
  var body: JSONObject? = null
    private set
  val backoffHandler = TapHttpBackoffHandler()

  fun addQuery(key: String, value: String) = apply { query[key] = value }

  fun addHeader(key: String, value: String) = apply { headers[key] = value }

  fun addBody(json: JSONObject) = apply { body = json }

  fun url(): String {
    val builder = Uri.parse(url).buildUpon()
    for ((key, value) in query) {
      builder.appendQueryParameter(key, value)
    }
    return builder.build().toString()
  }
}

/** Waits longer before each retry: base, then twice that, and so on, up to [maxRetries] retries. */
class TapHttpBackoffHandler(val maxRetries: Int = 2, private val baseDelayMillis: Long = 300) {
  /**
   * With the defaults, attempt 1 waits 300 ms and attempt 2 waits 600 ms.
   */
  fun delayMillis(attempt: Int): Long = baseDelayMillis shl (attempt - 1)
}
