/*
 * Keeps the SDK setup in one object: init stores the application context, the client options and
 * every module's options, replacing whatever an earlier init stored. context and sdkOptions are
 * lateinit, so reading either one before init throws. The preferred language stays null until
 * setPreferredLanguage is called.
 */
package com.taptap.sdk.core

import android.content.Context

/** Options that a module of the SDK takes at init. */
interface TapTapSdkBaseOptions

enum class TapTapLanguage {
  ZH_HANS
}

class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int) {
  var language: TapTapLanguage? = null
    private set

  fun setPreferredLanguage(language: TapTapLanguage) {
    this.language = language
  }
}

/** Keeps the context and the options for the modules, which read them when they start. */
object TapTapSdk {
  lateinit var context: Context
    private set
  lateinit var sdkOptions: TapTapSdkOptions
    private set
  var moduleOptions: List<TapTapSdkBaseOptions> = emptyList()
    private set

  @JvmStatic
  fun init(context: Context, sdkOptions: TapTapSdkOptions, vararg options: TapTapSdkBaseOptions) {
    // Stores the application context rather than the passed one, which may be an activity.
    this.context = context.applicationContext
    this.sdkOptions = sdkOptions
    moduleOptions = options.toList()
  }
}
