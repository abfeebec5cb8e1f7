/*
 * Reading netApi builds a new TapHttpClient on the host from a string resource. getAuthorization
 * signs a newline-joined string with HMAC-SHA1 under macKey. That string holds the timestamp,
 * nonce, method, path with query, host, port and an empty last field. The header sends the id,
 * timestamp, nonce and the Base64 result.
 */
package com.taptap.sdk.compliance.internal

import android.net.Uri
import android.util.Base64
import com.taptap.sdk.compliance.R
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.http.TapHttpClient
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The server address, "host:port", from the compliance_host setting. */
internal val host: String
    get() = TapTapSdk.context.getString(R.string.compliance_host)

internal val netApi: TapHttpClient
    get() = TapHttpClient("http://$host")

internal fun logInfo(msg: String) = TapLogger.logi("TapCompliance", msg)

/** The MAC Authorization header for url, or null without kid or macKey. */
internal fun getAuthorization(url: String, method: String, kid: String?, macKey: String?): String? {
    if (kid.isNullOrEmpty() || macKey.isNullOrEmpty()) return null
    val uri = Uri.parse(url)
    val ts = System.currentTimeMillis() / 1000
    val nonce = UUID.randomUUID().toString().replace("-", "")
    val requestUri = uri.encodedPath + (uri.encodedQuery?.let { "?$it" } ?: "")
    // Uri.Builder.authority() encodes the ':' of "host:port", so the decoded authority is split here.
    val authority = uri.authority ?: ""
    // The port is taken from after the last ':' of the authority, else 443 for https and 80
    // otherwise: h:8080 gives 8080.
    val port = authority.substringAfterLast(':', "").toIntOrNull() ?: if (uri.scheme == "https") 443 else 80
    // Server and client must build this exact string; a host without ':' is used whole.
    val normalized = "$ts\n$nonce\n$method\n$requestUri\n${authority.substringBeforeLast(':')}\n$port\n\n"
    val hmac = Mac.getInstance("HmacSHA1")
    hmac.init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1"))
    val mac = Base64.encodeToString(hmac.doFinal(normalized.toByteArray()), Base64.NO_WRAP)
    return "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
}
