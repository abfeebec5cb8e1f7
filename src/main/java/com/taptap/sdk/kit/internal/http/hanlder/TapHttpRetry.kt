/*
 * Decides, for each failure, whether TapHttpCall sends again and how long it waits first;
 * returning null ends the loop with the error.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.extensions.isNoHostError
import com.taptap.sdk.kit.internal.extensions.isServerError
import com.taptap.sdk.kit.internal.http.TapHttpBackoffHandler

abstract class TapHttpRetry {

  /** The wait before retry number [attempt] after [error], or null for no retry. */
  abstract fun retryDelay(attempt: Int, error: Throwable): Long?

  /** Retries network failures and 5xx replies, as many times as the backoff handler allows. */
  class SdkDefault(private val backoffHandler: TapHttpBackoffHandler) : TapHttpRetry() {
    override fun retryDelay(attempt: Int, error: Throwable): Long? =
      if (attempt <= backoffHandler.maxRetries && (error.isNoHostError() || error.isServerError())) {
        backoffHandler.delayMillis(attempt)
      } else {
        null
      }
  }
}
