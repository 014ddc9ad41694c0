package com.calvitro.telephony

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.calvitro.telephony.example.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : HostTest() {
  /**
   * Read fresh on each use; its shadow records every placeCall, which the tests inspect for
   * addresses and extras.
   */
  private val telecomManager get() = host.app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

  @Test
  fun placeCallChecksPermissionAndRoleExceptForEmergencyNumbers() {
    // Settled text starts with "resolve" or "reject" and then the value or code.
    assertTrue(call { host.module.placeCall("5550100", true, it) }.settled!!.startsWith("reject NO_PERMISSION"))
    host.grant(Manifest.permission.CALL_PHONE)
    // With the permission granted, the missing dialer role still refuses the call, and the checks
    // show that nothing was placed and no dial was left open.
    assertTrue(call { host.module.placeCall("5550100", true, it) }.settled!!.startsWith("reject NOT_DEFAULT_DIALER"))
    assertTrue(shadowOf(telecomManager).allOutgoingCalls.isEmpty())
    assertFalse(DialerSession.dialInProgress)
    // 911 is placed even though the permission is denied again and the role is still missing.
    shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE)
    assertEquals("resolve null", call { host.module.placeCall("911", true, it) }.settled)
    assertEquals("911", shadowOf(telecomManager).lastOutgoingCall.address.schemeSpecificPart)
  }

  @Test
  fun placeCallPrefersTheSimAccountAndClearsTheDialAfterTheFailsafe() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    val voip = PhoneAccountHandle(ComponentName("com.example.voip", "Svc"), "v")
    val sim = PhoneAccountHandle(ComponentName("com.android.phone", "Svc"), "s")
    // The VoIP account is registered first and takes tel: URIs, yet the call must carry the
    // SIM-subscription account instead.
    telecomManager.registerPhoneAccount(
        PhoneAccount.builder(voip, "voip").addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setIsEnabled(true).build())
    telecomManager.registerPhoneAccount(
        PhoneAccount.builder(sim, "sim").setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build())
    allowCalls()
    call { host.module.placeCall("5550100", true, it) }
    val extras = shadowOf(telecomManager).lastOutgoingCall.extras
    assertEquals(sim, extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    assertTrue(DialerSession.isCallOrDialActive(host.app))
    // No call is ever added, so only the failsafe timer can end the dial within the 20 seconds
    // idled.
    host.advance(0)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
    assertFalse(DialerSession.isCallOrDialActive(host.app))
  }

  @Test
  fun routesOutsideTheSupportedListAreRefused() {
    answeredCall()
    assertTrue(call { host.module.setCallAudioRoute("bluetooth", it) }.settled!!.startsWith("reject AUDIO_ROUTE_UNSUPPORTED"))
  }

  @Test
  fun routeIsHeldBackDuringADisaDialAndSpeakerFollowsAtTheEnd() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    call { host.module.refreshCallStateListener(it) }
    allowCalls()
    call { host.module.placeSegmentedCall("5550100", segments("dtmf" to "1"), true, it) }
    // OFFHOOK followed by IDLE during the DISA dial yields only the active event.
    host.telephonyState(TelephonyManager.CALL_STATE_OFFHOOK)
    host.telephonyState(TelephonyManager.CALL_STATE_IDLE)
    assertEquals("stale idle is held back", listOf("{\"state\":\"active\"}"), events("GcTelephonyCallState"))
    call { host.module.setSpeakerphoneOn(true, it) }
    // Both requests resolve with the current route, which is still earpiece because the change is
    // held back.
    assertEquals("resolve earpiece", call { host.module.setCallAudioRoute("speaker", it) }.settled)
    assertEquals("resolve earpiece", call { host.module.cycleCallAudioRoute(it) }.settled)
    host.telecom.addOutgoingCall()
    host.telecom.setCallState(Call.STATE_ACTIVE)
    // Even after the call turns active, nothing reaches the line at once.
    assertTrue(host.telecom.line.isEmpty())
    // Up to 200 steps of 20 ms, stopping once two entries arrive.
    repeat(200) { if (host.telecom.line.size < 2) host.advance(20) }
    // The digit goes out first, then the speaker route.
    assertEquals(listOf("dtmf 1", "route SPEAKER"), host.telecom.line)
  }

  @Test
  fun routeChangeWaitsForTheConnectingClip() {
    answeredCall("5550100", suppressVoiceover = false)
    assertEquals(listOf("masking", "connecting"), phases())
    // Resolves at once, but the route is applied only after the clip ends.
    assertEquals("resolve null", call { host.module.setSpeakerphoneOn(true, it) }.settled)
    assertTrue(host.telecom.line.isEmpty())
    host.advance(ReactHost.CLIP_MS + 100L)
    assertEquals(listOf("route SPEAKER"), host.telecom.line)
  }

  @Test
  fun roleSettingsSuppressReleaseUntilTheHostResumes() {
    host.holdDialerRole(true)
    call { host.module.requestDefaultDialer(it) }
    call { host.module.openDefaultDialerSettings(it) }
    shadowOf(host.app).clearNextStartedActivities()
    // While the settings screen is open, release starts no activity.
    call { host.module.releaseDefaultDialer(it) }
    assertNull(shadowOf(host.app).nextStartedActivity)
    host.reactContext.onHostResume(host.activity)
    call { host.module.releaseDefaultDialer(it) }
    assertEquals(android.provider.Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  @Test
  fun ringingCallIsBroughtUpUntilItsScreenIsReady() {
    host.telecom.addIncomingCall("5550123")
    // A ringing call launches the app with the in-call flag.
    assertTrue(shadowOf(host.app).nextStartedActivity.getBooleanExtra("gc_show_incall", false))
    call { host.module.notifyIncomingCallUiReady(it) }
    GcInCallService.onAppForegroundChanged()
    // Once the screen reports ready, a foreground change does not launch it again.
    assertNull(shadowOf(host.app).nextStartedActivity)
    assertEquals("resolve true", call { host.module.declineCall(it) }.settled)
    host.advance(0)
    assertEquals(listOf("reject"), host.telecom.line)
    // The declined call is gone, so answering resolves false.
    assertEquals("resolve false", call { host.module.answerCall(it) }.settled)
  }

  @Test
  fun dialStringRules() {
    // Expected values for sample dial strings; pauses are written as commas.
    assertEquals(0, VoiceoverPlayer.countPostPinDigitsInDialString("5550100"))
    assertEquals(5, VoiceoverPlayer.countPostPinDigitsInDialString("5550100,,1234#"))
    assertEquals(4, VoiceoverPlayer.countPostPinDigitsInDialString("5550100,1234#,,55;66"))
    assertEquals(0L, VoiceoverPlayer.estimateCommaDialCompleteMs("5550100"))
    assertEquals(6_500L, VoiceoverPlayer.estimateCommaDialCompleteMs("555,,1*"))
    assertEquals(0L, VoiceoverPlayer.postDialSettleBufferMs(0))
    assertEquals(1_600L, VoiceoverPlayer.postDialSettleBufferMs(4))
  }
}
