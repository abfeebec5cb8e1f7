/*
 * Optional title and description; each is null when missing from the JSON.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.Serializable

@Serializable
internal data class UITipsText(val title: String? = null, val description: String? = null)
