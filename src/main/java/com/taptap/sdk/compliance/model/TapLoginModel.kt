/*
 * Accepts a token locally only when it exists and has a non-empty kid and a non-empty macKey.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.login.AccessToken

internal object TapLoginModel {
    fun checkAccessTokenLocally(token: AccessToken?): Boolean =
        token != null && !token.kid.isNullOrEmpty() && !token.macKey.isNullOrEmpty()
}
