/*
 * Keeps the module's state in one private preferences file, opened through the SDK context on each
 * access. Configs are stored as JSON by their serializers. Reading gives null for a missing key
 * and for a value that fails to decode, which is also logged. The per-user config key and the
 * legacy token read TapComplianceInternal.userId at call time, so they follow the latest startup.
 */
package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer

/**
 * SharedPreferences "tap_compliance": the configs as JSON, the anti-addiction token per user id, and the token an
 * older SDK version left per user id ("legacy_token_<id>", saved time in "legacy_token_time_<id>", a Long).
 */
internal object TapComplianceSettings {
    /**
     * Context caches preferences per name, so each access returns the same instance without
     * reloading the file.
     */
    private val prefs get() = TapTapSdk.context.getSharedPreferences("tap_compliance", Context.MODE_PRIVATE)

    /**
     * Held in memory only; caching it on disk is the separate cacheRealNameConfig call.
     */
    var realNameConfig: RealNameConfig? = null

    fun cacheRealNameConfig(cfg: RealNameConfig) = put("real_name_config", RealNameConfig.serializer(), cfg)

    fun getCachedRealNameConfig() = read("real_name_config", RealNameConfig.serializer())

    fun cacheUserAntiConfig(cfg: UserAntiConfig) = put(antiKey(), UserAntiConfig.serializer(), cfg)

    fun getCachedUserAntiConfig() = read(antiKey(), UserAntiConfig.serializer())

    fun getToken(userId: String): String? = prefs.getString("token_$userId", null)

    /** A null token removes the saved one. */
    fun saveToken(userId: String, token: String?) = prefs.edit().putString("token_$userId", token).apply()

    /** (token, saved time) for the current user, ("", -1) when absent. */
    val cachedLegacyAccessToken: Pair<String, Long>
        get() {
            val id = TapComplianceInternal.userId
            val token = prefs.getString("legacy_token_$id", null)
            // The time defaults to 0 when only the token is stored; an empty token reports -1
            // whatever time is kept.
            return if (token.isNullOrEmpty()) "" to -1L else token to prefs.getLong("legacy_token_time_$id", 0L)
        }

    fun clearLegacyCachedToken(userId: String) =
        prefs.edit().remove("legacy_token_$userId").remove("legacy_token_time_$userId").apply()

    private fun antiKey() = "user_anti_config_" + TapComplianceInternal.userId

    private fun <T> put(key: String, serializer: KSerializer<T>, value: T) =
        prefs.edit().putString(key, TapJson.json.encodeToString(serializer, value)).apply()

    private fun <T> read(key: String, serializer: KSerializer<T>): T? = prefs.getString(key, null)?.let {
        try {
            TapJson.json.decodeFromString(serializer, it)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
