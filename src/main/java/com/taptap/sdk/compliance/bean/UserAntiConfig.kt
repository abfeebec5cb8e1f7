/*
 * Cached per user as JSON by TapComplianceSettings; age_limit is -1 and time_range null when
 * absent.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserAntiConfig(
    @SerialName("time_range")
    val timeRange: TimeRangeConfig? = null,
    @SerialName("age_limit")
    val ageLimit: Int = -1
)
