/*
 * TapComplianceInternal calls onComplianceResult on the main thread, always with null extra.
 */
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    /** code: 500 may play, 1000 exit, 1001 switch account, 1030/1050 limited, 1200 network, 9001 token expired, 9002 closed. */
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
