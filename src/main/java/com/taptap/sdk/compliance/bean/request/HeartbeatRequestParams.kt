/*
 * JSON body {"session_id": ...}; the id is required and has no default.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class HeartbeatRequestParams(
    @SerialName("session_id")
    val sessionId: String
)
