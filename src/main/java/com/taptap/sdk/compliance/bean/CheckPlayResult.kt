package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * restrict_type: 0 none, 1 outside the allowed time range (1030), 2 play-time limit (1050).
 */
@Serializable
internal data class CheckPlayResult(
    @SerialName("can_play")
    val canPlay: Boolean = false,
    @SerialName("restrict_type")
    val restrictType: Int = 0,
    @SerialName("remain_time")
    val remainTime: Int = 0,
    val title: String? = null,
    val description: String? = null
)
