package com.calvitro.telephony

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile
import android.util.Log

/**
 * Bound by Telecom while the app is the default dialer. It keeps the latest Call for the module
 * and reports ringing calls, answers of outgoing calls and audio routes through the companion's
 * listeners, which the module sets.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION") // Call.state and callAudioState are the API 24 forms.
class GcInCallService : InCallService() {

  /** The state of one Call, read by the module for JS. */
  data class CallSnapshot(
      val number: String?,
      val callState: String?,
      val isInbound: Boolean,
      val connectTimeMillis: Long
  )

  companion object {
    private const val TAG = "GcInCallService"
    private const val DTMF_TONE_MS = 200L
    private const val DTMF_GAP_MS = 200L
    /** Route constants paired with their JS names, in the order JS lists them. */
    private val ROUTES =
        listOf(
            CallAudioState.ROUTE_EARPIECE to "earpiece",
            CallAudioState.ROUTE_WIRED_HEADSET to "wired_headset",
            CallAudioState.ROUTE_SPEAKER to "speaker",
            CallAudioState.ROUTE_BLUETOOTH to "bluetooth",
        )

    @Volatile
    var activeCall: Call? = null
    @Volatile
    private var instance: GcInCallService? = null
    /** The ringing call whose JS screen is up, so it is not brought up again. */
    @Volatile
    private var incomingUiReadyCall: Call? = null

    @Volatile
    var incomingCallListener: ((String?) -> Unit)? = null
    @Volatile
    var audioRouteListener: ((String) -> Unit)? = null
    @Volatile
    var outboundCallReadyListener: (() -> Unit)? = null
    @Volatile
    var outboundCallActiveListener: (() -> Unit)? = null

    fun getInstance(): GcInCallService? = instance

    fun isCallReadyForDtmf(): Boolean = activeCall?.state == Call.STATE_ACTIVE

    fun activeCallSnapshot(): CallSnapshot {
      val call = activeCall ?: return CallSnapshot(null, null, false, 0L)
      val details = call.details
      return CallSnapshot(
          details.handle?.schemeSpecificPart,
          stateName(call.state),
          isInbound(call),
          details.connectTimeMillis)
    }

    fun answerActiveCall(): Boolean {
      val call = ringingCall() ?: return false
      call.answer(VideoProfile.STATE_AUDIO_ONLY)
      return true
    }

    @Suppress("UNUSED_PARAMETER")
    fun declineActiveCall(context: Context): Boolean {
      val call = ringingCall() ?: return false
      call.reject(false, null)
      return true
    }

    fun markIncomingCallUiReady() {
      incomingUiReadyCall = ringingCall()
    }

    /**
     * A ringing call whose screen is not up brings the app to the front with gc_show_incall, so JS
     * shows the in-call screen.
     */
    fun onAppForegroundChanged() {
      val service = instance ?: return
      val call = ringingCall() ?: return
      if (call == incomingUiReadyCall) return
      val intent = service.packageManager.getLaunchIntentForPackage(service.packageName) ?: return
      intent.putExtra("gc_show_incall", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      service.startActivity(intent)
    }

    private fun ringingCall(): Call? = activeCall?.takeIf { it.state == Call.STATE_RINGING }

    /** Before API 29 there is no call direction; a call that rings when added is inbound. */
    private fun isInbound(call: Call): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          call.details.callDirection == Call.Details.DIRECTION_INCOMING
        } else {
          call.state == Call.STATE_RINGING
        }

    private fun stateName(state: Int): String =
        when (state) {
          Call.STATE_RINGING, Call.STATE_SIMULATED_RINGING -> "ringing"
          Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT -> "dialing"
          Call.STATE_ACTIVE -> "active"
          Call.STATE_HOLDING -> "holding"
          Call.STATE_DISCONNECTING -> "disconnecting"
          Call.STATE_DISCONNECTED -> "disconnected"
          else -> "new"
        }

    private fun routeName(route: Int): String? = ROUTES.firstOrNull { it.first == route }?.second
  }

  /**
   * One per outgoing call: the first STATE_ACTIVE is the answer, which starts the dial plan; every
   * STATE_ACTIVE (again after a hold) re-arms masking.
   */
  private class OutboundCallback : Call.Callback() {
    private var answered = false

    override fun onStateChanged(call: Call, state: Int) {
      if (state != Call.STATE_ACTIVE) return
      if (!answered) {
        answered = true
        outboundCallReadyListener?.invoke()
      }
      outboundCallActiveListener?.invoke()
    }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onDestroy() {
    if (instance == this) instance = null
    super.onDestroy()
  }

  override fun onCallAdded(call: Call) {
    super.onCallAdded(call)
    activeCall = call
    if (!isInbound(call)) {
      call.registerCallback(OutboundCallback())
    }
    if (call.state == Call.STATE_RINGING) {
      Log.d(TAG, "onCallAdded: ringing")
      incomingCallListener?.invoke(call.details.handle?.schemeSpecificPart)
      onAppForegroundChanged()
    }
  }

  override fun onCallRemoved(call: Call) {
    super.onCallRemoved(call)
    if (activeCall == call) activeCall = null
    if (incomingUiReadyCall == call) incomingUiReadyCall = null
    DialerSession.dialInProgress = false
  }

  override fun onCallAudioStateChanged(audioState: CallAudioState) {
    super.onCallAudioStateChanged(audioState)
    routeName(audioState.route)?.let { audioRouteListener?.invoke(it) }
  }

  /** Runs on the DTMF worker thread: it sleeps through each tone and the gap after it. */
  fun playDtmf(sequence: String): Boolean {
    val call = activeCall ?: return false
    for (digit in sequence) {
      if (digit !in '0'..'9' && digit != '*' && digit != '#') continue
      call.playDtmfTone(digit)
      try {
        Thread.sleep(DTMF_TONE_MS)
      } finally {
        // An interrupted worker still stops the tone it started.
        call.stopDtmfTone()
      }
      Thread.sleep(DTMF_GAP_MS)
    }
    return true
  }

  fun setAudioRouteName(route: String) {
    val value = ROUTES.firstOrNull { it.second == route }?.first ?: return
    setAudioRoute(value)
  }

  fun supportedAudioRouteNames(): List<String> {
    val mask = callAudioState?.supportedRouteMask ?: return emptyList()
    return ROUTES.filter { mask and it.first != 0 }.map { it.second }
  }

  fun currentAudioRouteName(): String? = callAudioState?.let { routeName(it.route) }

  fun setCallMuted(muted: Boolean): Boolean {
    if (activeCall == null) return false
    setMuted(muted)
    return true
  }

  fun endActiveCall(): Boolean {
    val call = activeCall ?: return false
    call.disconnect()
    return true
  }
}
