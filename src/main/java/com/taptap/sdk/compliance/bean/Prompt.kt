/*
 * Toast text: the description is shown, else the title, else a default.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.Serializable

@Serializable
internal data class Prompt(val title: String? = null, val description: String? = null)
