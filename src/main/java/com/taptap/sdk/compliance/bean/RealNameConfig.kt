/*
 * real_name_text holds the real-name dialog's titles and toast texts; it is null when absent.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RealNameConfig(
    @SerialName("real_name_text")
    val realNameText: RealNameText? = null
)
