/*
 * JSON body {"token": ...}; the token is required.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.Serializable

@Serializable
internal data class UpgradeTokenRequestParams(val token: String)
