/*
 * JSON body with name and id_card; both are required and neither has a default.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentityVerifyRequestParams(
    val name: String,
    @SerialName("id_card")
    val idCard: String
)
