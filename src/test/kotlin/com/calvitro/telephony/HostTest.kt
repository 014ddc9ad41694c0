package com.calvitro.telephony

import android.Manifest
import android.telecom.Call
import com.calvitro.telephony.example.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test starts the module from GcTelephonyPackage in a fresh ReactHost. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  lateinit var host: ReactHost

  @Before
  fun startHost() {
    // The Robolectric sandbox, and with it the companions' state, outlives one test.
    GcInCallService.activeCall = null
    DialerSession.dialInProgress = false
    DialerSession.suppressRelease = false
    host = ReactHost()
  }

  @After
  fun stopHost() = host.reactContext.onHostDestroy()

  fun call(block: (Promise) -> Unit): ReactHost.Result = host.Result("call").also(block)

  /** Lets time pass until the promise is settled. */
  fun settled(result: ReactHost.Result): String {
    repeat(500) { if (result.settled == null) host.advance(20) }
    return result.settled ?: "unsettled"
  }

  fun events(name: String): List<String> =
      host.events.filter { it.startsWith("$name ") }.map { it.substringAfter(' ') }

  fun phases(): List<String> =
      events("GcTelephonyMaskingPhase").map { it.substringAfter("\"phase\":\"").substringBefore('"') }

  fun allowCalls() {
    host.grant(Manifest.permission.CALL_PHONE)
    host.holdDialerRole(true)
  }

  /** A plain call placed through the module, which Telecom adds and the far end answers. */
  fun answeredCall(dialString: String = "5550100", suppressVoiceover: Boolean = true) {
    allowCalls()
    call { host.module.placeCall(dialString, suppressVoiceover, it) }
    host.telecom.addOutgoingCall()
    host.telecom.setCallState(Call.STATE_ACTIVE)
  }

  fun segments(vararg steps: Pair<String, Any>) =
      WritableNativeArray().apply {
        for ((type, value) in steps) {
          pushMap(
              WritableNativeMap().apply {
                putString("type", type)
                if (value is String) putString("digits", value) else putDouble("ms", (value as Int).toDouble())
              })
        }
      }
}
