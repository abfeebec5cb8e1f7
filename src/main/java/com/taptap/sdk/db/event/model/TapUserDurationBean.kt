/*
 * Serializable pair of a user id and a duration that defaults to zero.
 */
package com.taptap.sdk.db.event.model

import kotlinx.serialization.Serializable

@Serializable
data class TapUserDurationBean(var userId: String, var duration: Long = 0)
