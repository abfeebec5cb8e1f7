/*
 * Holds the current compliance user and that user's anti-addiction config for the whole process;
 * currentUser is volatile, so a write is seen on every thread.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.UserAntiConfig

internal class TapComplianceUser(val userId: String, val accessToken: String?, val ageLimit: Int)

internal object UserModel {
    @Volatile
    var currentUser: TapComplianceUser? = null
    var antiConfig: UserAntiConfig? = null

    fun updateUserAntiConfig(cfg: UserAntiConfig) {
        antiConfig = cfg
    }
}
