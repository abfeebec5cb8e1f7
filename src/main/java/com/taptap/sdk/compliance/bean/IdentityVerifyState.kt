package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * identify_state is "success", "verifying" or "failed"; age_limit is 18 for adults, else the age in years.
 */
@Serializable
internal data class IdentityVerifyState(
    @SerialName("identify_state")
    val identifyState: String = "",
    @SerialName("anti_addiction_token")
    val antiAddictionToken: String? = null,
    @SerialName("age_limit")
    val ageLimit: Int = -1
)
