/*
 * Base exception of the SDK, which TapHttpException and all of its cases extend.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String, cause: Throwable? = null) : Exception(message, cause)
