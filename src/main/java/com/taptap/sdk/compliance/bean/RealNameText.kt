/*
 * Holds the optional Prompt text for each real-name authentication state, decoded from snake_case
 * JSON keys by kotlinx.serialization.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload that lacks a key still decodes.
 */
@Serializable
internal data class RealNameText(
    @SerialName("taptap_auth")
    val tapAuth: Prompt? = null,
    @SerialName("manual_auth")
    val manualAuth: Prompt? = null,
    @SerialName("auth_waiting")
    val authWaiting: Prompt? = null,
    @SerialName("auth_failed")
    val authFailed: Prompt? = null

)
