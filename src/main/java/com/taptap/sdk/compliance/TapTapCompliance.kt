/*
 * Public entry points of the compliance module, static for Java. They set the result callback,
 * start or end the flow in TapComplianceInternal, and pass payment amounts to PaymentApi, which
 * answers through the given callback. Register the callback before startup, since codes emitted
 * while it is null are dropped.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.api.PaymentApi
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement

object TapTapCompliance {
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.callback = callback
    }

    @JvmStatic
    fun startup(activity: Activity, userId: String) = TapComplianceInternal.startup(activity, userId)

    @JvmStatic
    fun exit() = TapComplianceInternal.exit()

    @JvmStatic
    fun checkPaymentLimit(amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        PaymentApi.checkPayment(amount, callback)
    }

    @JvmStatic
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
        PaymentApi.submitPayment(amount, callback)
    }
}
