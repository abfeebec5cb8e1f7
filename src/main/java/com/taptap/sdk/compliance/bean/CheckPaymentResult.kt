package com.taptap.sdk.compliance.bean

import kotlinx.serialization.Serializable

/**
 * Public: TapTapCompliance.checkPaymentLimit hands it to the game. status tells whether the amount is payable.
 */
@Serializable
data class CheckPaymentResult(
    val status: Boolean = false,
    val title: String? = null,
    val description: String? = null
)
