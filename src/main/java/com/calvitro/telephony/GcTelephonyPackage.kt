package com.calvitro.telephony

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

/**
 * What the app's React Native host registers: the one place GcTelephonyModule is created.
 */
class GcTelephonyPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(GcTelephonyModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<Any> = emptyList()
}
