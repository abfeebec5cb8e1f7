/*
 * One shared Json configuration, used both for reading replies and for decoding beans.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
  /** An absent key takes its default, an explicit null stays null, unknown keys are skipped. */
  val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }
}
