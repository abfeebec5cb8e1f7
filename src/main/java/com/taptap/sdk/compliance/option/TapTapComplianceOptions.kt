/*
 * Holds the two compliance switches as a serializable option set, and its toString renders them as
 * JSON through the shared TapJson instance.
 */
package com.taptap.sdk.compliance.option

import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * 合规认证配置
 *
 * @param showSwitchAccount 合规认证成功时是否展示切换账号按钮
 * @param useAgeRange 是否使用年龄段回调
 */
@Serializable
@Keep
class TapTapComplianceOptions(
    val showSwitchAccount: Boolean = false,
    val useAgeRange: Boolean = true

) : TapTapSdkBaseOptions {
    override fun toString(): String {
        val jsonString = try {
            val json = TapJson.json
            json.encodeToString(json.serializersModule.serializer<TapTapComplianceOptions>(), this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // A failed encode is logged and turned into null, so checkNotNull then throws
        // IllegalStateException instead of returning null.
        return checkNotNull(jsonString)
    }
}
