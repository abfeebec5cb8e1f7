/*
 * Wraps android.util.Log; a null msg is logged as the text null, and loge without a message logs
 * the throwable's message, or an empty string if that is absent too.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

  @JvmStatic
  fun logd(tag: String, msg: Any?) {
    Log.d(tag, msg.toString())
  }

  @JvmStatic
  fun logi(tag: String, msg: Any?) {
    Log.i(tag, msg.toString())
  }

  @JvmStatic
  fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
    Log.e(tag, message ?: throwable?.message ?: "", throwable)
  }
}
