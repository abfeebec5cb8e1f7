package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.http.TapHttpException

/** The server answered with a 5xx status. */
fun Throwable.isServerError(): Boolean = this is TapHttpException.ServerError && httpCode >= 500

/** The host could not be reached. */
fun Throwable.isNoHostError(): Boolean = this is TapHttpException.NetworkError

/** The server refused the anti-addiction token as unknown or expired. */
fun Throwable.isTokenExpired(): Boolean =
  this is TapHttpException.ServerError && httpCode == 401 && error.error == "invalid_token"
