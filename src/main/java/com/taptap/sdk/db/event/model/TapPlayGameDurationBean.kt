/*
 * Serializable record of a device duration, -1 by default, and a list of per-user durations.
 */
package com.taptap.sdk.db.event.model

import kotlinx.serialization.Serializable

@Serializable
data class TapPlayGameDurationBean(var deviceDuration: Long = -1, var userDuration: MutableList<TapUserDurationBean> = mutableListOf())
