/*
 * Coroutines share one file-level scope on a SupervisorJob, so one failing job does not cancel the
 * others, and nothing here cancels the scope.
 */
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val scope = CoroutineScope(SupervisorJob())

/** Runs the block off the main thread. */
internal fun runAsync(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.IO, block = block)

/** Posts the block to the main looper. */
internal fun dispatchMain(block: () -> Unit) {
    // The block runs later even when posted from the main thread.
    Handler(Looper.getMainLooper()).post(block)
}

internal fun runOnMain(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(Dispatchers.Main, block = block)
