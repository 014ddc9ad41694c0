/*
 * Drives GcTelephonyModule end to end through a fresh ReactHost per test. Each test acts for
 * Android by granting permissions, holding the dialer role, adding calls, changing call states and
 * routes, and setting telephony states. It then checks promise results, emitted events, started
 * activities and the entries the host's telecom object records on its line. A test that reads
 * .settled right after a call expects the module to settle within that call. Work done on worker
 * threads is awaited with settled() or a loop of advance(20). HostTest resets the companions'
 * shared state before each test.
 */
package com.calvitro.telephony

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.CallLog.Calls
import android.provider.Settings
import android.telecom.Call
import android.telecom.CallAudioState
import android.telephony.TelephonyManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** One test a job of JOBS.md, each through the module as React Native and Android drive it. */
class JobsTest : HostTest() {

  @Test
  fun defaultDialerRoleIsRequestedAndHandedBack() {
    val request = call { host.module.requestDefaultDialer(it) }
    assertEquals(9911, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
    shadowOf(host.app).clearNextStartedActivities()
    call { host.module.releaseDefaultDialer(it) }
    // While the role dialog is open, DialerSession.suppressRelease is expected to block the
    // hand-back.
    assertNull("no release while the role dialog is open", shadowOf(host.app).nextStartedActivity)

    // The role is held before the result arrives, as when the user accepts the dialog.
    host.holdDialerRole(true)
    host.reactContext.onActivityResult(host.activity, 9911, Activity.RESULT_OK, null)
    assertEquals("resolve true", request.settled)
    assertEquals("resolve true", call { host.module.isDefaultDialer(it) }.settled)
    call { host.module.releaseDefaultDialer(it) }
    // Once the request has settled, releasing starts the default-apps settings, the API 29+ branch
    // of releaseToPreviousDialer.
    assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  @Test
  fun launchStateAndTelLinksAreReportedOnce() {
    // Only dialable digits are kept: "+1 (555) 010-0199" gives "15550100199". The event is emitted
    // once.
    host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tel:+1 (555) 010-0199")).putExtra("gc_show_incall", true))
    assertEquals(listOf("15550100199"), events("GcTelephonyLaunchTelDigits"))
    val first = call { host.module.getCallUiBootstrap(it) }.settled!!
    assertTrue(first.contains("\"launchedForInCall\":true") && first.contains("\"launchTelDigits\":\"15550100199\""))
    // launchedForInCall is true only on the first bootstrap read, and the tel digits are handed
    // out once before null.
    assertTrue(call { host.module.getCallUiBootstrap(it) }.settled!!.contains("\"launchedForInCall\":false"))
    assertEquals("resolve 15550100199", call { host.module.consumeLaunchTelDigits(it) }.settled)
    assertEquals("resolve null", call { host.module.consumeLaunchTelDigits(it) }.settled)
  }

  @Test
  fun plainCallMasksTheCommaDialAndHandsOff() {
    // For ",,1234#" VoiceoverPlayer's estimate is 2×3000 + 5×250 = 7250 ms to send the post-dial
    // part, plus a 1000 + 5×150 = 1750 ms settle buffer. So masking still holds at 7000 ms, and by
    // 10000 ms plus CLIP_MS the connecting clip has ended.
    answeredCall("5550100,,1234#", suppressVoiceover = false)
    val telecom = host.app.getSystemService(Context.TELECOM_SERVICE) as android.telecom.TelecomManager
    // The commas reach Telecom unchanged, so Android's post-dial pauses send the trailing digits.
    assertEquals("5550100,,1234#", shadowOf(telecom).lastOutgoingCall.address.schemeSpecificPart)
    assertEquals(listOf("masking"), phases())
    host.advance(7_000)
    assertEquals("hold clip until the post-dial digits are sent", listOf("masking"), phases())
    host.advance(3_000L + com.calvitro.telephony.example.ReactHost.CLIP_MS)
    assertEquals(listOf("masking", "connecting", "done"), phases())
  }

  @Test
  fun segmentedCallSendsItsDigitsThroughTheCall() {
    allowCalls()
    call { host.module.placeSegmentedCall("5550100", segments("pause" to 300, "dtmf" to "12#"), false, it) }
    host.telecom.addOutgoingCall()
    host.telecom.setCallState(Call.STATE_ACTIVE)
    // Waits at most 300×20 ms for "done". The 300 ms pause plus three tones of 200 ms tone and 200
    // ms gap each come first.
    repeat(300) { if ("done" !in phases()) host.advance(20) }
    assertEquals("12#", host.telecom.digits())
    assertEquals(listOf("masking", "dialing", "connecting", "done"), phases())
  }

  @Test
  fun preparedDialStaysInProgressUntilAbandoned() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    call { host.module.refreshCallStateListener(it) }
    call { host.module.prepareOutboundDial(false, it) }
    // An idle telephony state does not end a prepared dial; only abandonOutboundDialPrepare does.
    host.telephonyState(TelephonyManager.CALL_STATE_IDLE)
    assertTrue(DialerSession.isCallOrDialActive(host.app))
    call { host.module.abandonOutboundDialPrepare(it) }
    assertFalse(DialerSession.isCallOrDialActive(host.app))
  }

  @Test
  fun dtmfOnDemandGoesThroughTheLiveCall() {
    answeredCall()
    // playDtmf skips the comma, so "45*" reaches the line. settled() waits through about 1200 ms
    // of tones and gaps.
    assertEquals("resolve null", settled(call { host.module.sendDtmf("4,5*", it) }))
    assertEquals("45*", host.telecom.digits())
  }

  @Test
  fun incomingCallIsShownAndAnswered() {
    // onCallAdded also starts the launcher with gc_show_incall, which advance hands to the module
    // as a new intent. That is why the bootstrap later reports launchedForInCall true.
    host.telecom.addIncomingCall("5550123")
    assertEquals("{\"number\":\"5550123\"}", events("GcTelephonyIncomingCall").first())
    call { host.module.notifyIncomingCallUiReady(it) }
    assertEquals("resolve true", call { host.module.answerCall(it) }.settled)
    // Runs queued main-looper work before the recorded line is read.
    host.advance(0)
    assertEquals(listOf("answer"), host.telecom.line)
    val bootstrap = call { host.module.getCallUiBootstrap(it) }.settled!!
    assertTrue(bootstrap, bootstrap.contains("\"launchedForInCall\":true,\"number\":\"5550123\",\"callState\":\"active\""))
  }

  @Test
  fun endCallDisconnectsTheCall() {
    answeredCall()
    assertEquals("resolve true", call { host.module.endCall(it) }.settled)
    // The disconnect lets the call be removed, so onCallRemoved clears activeCall.
    host.advance(0)
    assertEquals("disconnect", host.telecom.line.last())
    assertNull(GcInCallService.activeCall)
  }

  @Test
  fun deviceNumberNeedsPhoneStatePermission() {
    val telephony = host.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    shadowOf(telephony).setLine1Number("5550100")
    // Without READ_PHONE_STATE the number resolves null rather than rejecting.
    assertEquals("resolve null", call { host.module.getDeviceNumber(it) }.settled)
    host.grant(Manifest.permission.READ_PHONE_STATE)
    assertEquals("resolve 5550100", call { host.module.getDeviceNumber(it) }.settled)
  }

  @Test
  fun audioRouteCyclesThroughTheSupportedRoutes() {
    answeredCall()
    host.telecom.setSupportedRoutes(
        CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_BLUETOOTH)
    // From earpiece each cycle takes the next supported route in ROUTES order, so wired_headset is
    // skipped and the route wraps back to earpiece. advance(0) lets each change land before the
    // next cycle.
    val routes = (1..3).map { settled(call { c -> host.module.cycleCallAudioRoute(c) }).also { host.advance(0) } }
    assertEquals(listOf("resolve speaker", "resolve bluetooth", "resolve earpiece"), routes)
    assertEquals(
        "{\"route\":\"earpiece\",\"supported\":[\"earpiece\",\"speaker\",\"bluetooth\"]}",
        events("GcTelephonyAudioRoute").last())
  }

  @Test
  fun recentCallsComeFromTheCallLog() {
    fun row(number: String, type: Int, date: Long) =
        host.app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
          put(Calls.NUMBER, number)
          put(Calls.TYPE, type)
          put(Calls.DATE, date)
          put(Calls.DURATION, 7)
        })
    row("5550001", Calls.OUTGOING_TYPE, 1_000)
    row("5550002", Calls.REJECTED_TYPE, 2_000)
    row("", Calls.INCOMING_TYPE, 3_000)
    row("5550003", Calls.INCOMING_TYPE, 4_000)
    // Without READ_CALL_LOG the result is an empty list, not a rejection.
    assertEquals("resolve []", settled(call { host.module.getRecentCalls(10, 0, it) }))
    host.grant(Manifest.permission.READ_CALL_LOG)
    // With limit 1 and offset 1, the expected row implies newest-first order with the empty-number
    // row skipped. REJECTED_TYPE is reported as "missed", and the date is given as a double.
    assertEquals(
        "resolve [{\"number\":\"5550002\",\"name\":null,\"type\":\"missed\",\"at\":2000.0,\"durationSec\":7}]",
        settled(call { host.module.getRecentCalls(1, 1, it) }))
  }

  @Test
  fun maskingControlsSetTheClipVolume() {
    val players = mutableListOf<MediaPlayer>()
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    answeredCall("5550100,1", suppressVoiceover = false)
    // markAudioSessionPending creates the hold clip first, so the first player created is it.
    val hold = players.first()
    call { host.module.setMaskingClipMuted(true, it) }
    assertEquals(0f, shadowOf(hold).leftVolume)
    call { host.module.setMaskingClipVolume(0.25, it) }
    // The 0.25 set while muted takes effect on unmute. The volume key then forces full player
    // volume until masking ends.
    call { host.module.setMaskingClipMuted(false, it) }
    assertEquals(0.25f, shadowOf(hold).leftVolume)
    VoiceoverPlayer.userVolumeKeyListener!!()
    assertEquals(1f, shadowOf(hold).leftVolume)
    call { host.module.bypassMasking(it) }
    assertEquals(listOf("masking", "stopped"), phases())
  }

  @Test
  fun microphoneMuteGoesToTheCallElseTheAudioManager() {
    val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // With no call the mute goes to AudioManager; with an answered call it goes through the call.
    call { host.module.setMicrophoneMuted(true, it) }
    assertTrue(audio.isMicrophoneMute)
    answeredCall()
    call { host.module.setMicrophoneMuted(false, it) }
    assertEquals("mute false", host.telecom.line.last())
  }

  @Test
  fun dialRecordingStartsStopsAndDiscards() {
    assertTrue(call { host.module.startDialRecording(it) }.settled!!.startsWith("reject NO_PERMISSION"))
    host.grant(Manifest.permission.RECORD_AUDIO)
    val path = call { host.module.startDialRecording(it) }.value as String
    // Content is written to the returned path so that stop and discard have a file to act on.
    File(path).writeText("audio")
    val stopped = call { host.module.stopDialRecording(it) }.settled!!
    assertTrue(stopped, stopped.startsWith("resolve {\"path\":\"$path\",\"durationMs\":"))
    call { host.module.discardDialRecording(path, it) }
    assertFalse(File(path).exists())
  }

  @Test
  fun callStateEventsFollowTelephonyOncePerChange() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    call { host.module.refreshCallStateListener(it) }
    // The repeated OFFHOOK yields no second event, and OFFHOOK is reported as "active".
    for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
        TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)) {
      host.telephonyState(state)
    }
    assertEquals(
        listOf("ringing", "active", "idle").map { "{\"state\":\"$it\"}" }, events("GcTelephonyCallState"))
  }

  @Test
  fun hostDestroyStopsTheSequenceAndTheListener() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    call { host.module.refreshCallStateListener(it) }
    allowCalls()
    call { host.module.placeSegmentedCall("5550100", segments("pause" to 2_000, "dtmf" to "9"), false, it) }
    host.telecom.addOutgoingCall()
    host.telecom.setCallState(Call.STATE_ACTIVE)
    // Destroying the host during the 2000 ms pause stops the sequence before "9" is sent. It also
    // removes the call-state listener, so the later ringing emits nothing.
    host.reactContext.onHostDestroy()
    host.advance(3_500)
    host.telephonyState(TelephonyManager.CALL_STATE_RINGING)
    assertEquals("", host.telecom.digits())
    assertEquals("stopped", phases().last())
    assertEquals(emptyList<String>(), events("GcTelephonyCallState"))
  }
}
