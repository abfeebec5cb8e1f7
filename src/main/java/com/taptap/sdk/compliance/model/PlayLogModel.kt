/*
 * Holds a process-wide session id, which stays empty until some caller assigns one.
 */
package com.taptap.sdk.compliance.model

internal object PlayLogModel {
    /** A new one for each startup. */
    var sessionId = ""
}
