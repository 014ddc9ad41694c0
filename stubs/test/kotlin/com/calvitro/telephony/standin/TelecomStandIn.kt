// Stand-in for Android's Telecom service, the device side of calls: Robolectric neither binds an
// InCallService nor carries out what a Call asks for. This binds GcInCallService through its
// binder as Telecom does, adds calls, and answers the in-call adapter as a device would. What
// reaches the line is kept in order in [line]. Used by the example and the tests.
package com.calvitro.telephony.standin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.calvitro.telephony.GcInCallService
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TelecomStandIn(private val context: Context) {
  /** "dtmf 1", "answer", "reject", "disconnect", "route speaker", "mute true", in order. */
  val line = CopyOnWriteArrayList<String>()
  private val binder: IInCallService
  private var callCount = 0
  private var callId = ""
  private var callNumber = ""
  private var callDirection = Call.Details.DIRECTION_UNKNOWN
  private var connectTimeMillis = 0L
  private var audioState =
      CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)

  init {
    val service = Robolectric.buildService(GcInCallService::class.java).create().get()
    binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    val adapter =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
          onAdapterCall(method.name, args ?: emptyArray())
          null
        }
    binder.setInCallAdapter(adapter as IInCallAdapter)
    binder.onCallAudioStateChanged(audioState)
    idle()
  }

  fun digits(): String = line.filter { it.startsWith("dtmf ") }.joinToString("") { it.substring(5) }

  fun addIncomingCall(number: String) = addCall(number, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)

  /** The outgoing call for the address TelecomManager.placeCall was last given. */
  fun addOutgoingCall() {
    val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    val address = shadowOf(telecom).lastOutgoingCall.address
    addCall(address.schemeSpecificPart, Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)
  }

  fun setCallState(state: Int) {
    if (state == Call.STATE_ACTIVE && connectTimeMillis == 0L) connectTimeMillis = System.currentTimeMillis()
    binder.updateCall(parcel(state))
    idle()
  }

  fun setSupportedRoutes(mask: Int) = setAudioState(CallAudioState(audioState.isMuted, audioState.route, mask))

  private fun addCall(number: String, state: Int, direction: Int) {
    callId = "call-${++callCount}"
    callNumber = number
    callDirection = direction
    connectTimeMillis = 0L
    binder.addCall(parcel(state))
    idle()
  }

  private fun parcel(state: Int): ParcelableCall =
      ParcelableCall.ParcelableCallBuilder()
          .setId(callId)
          .setState(state)
          .setHandle(Uri.fromParts("tel", callNumber, null))
          .setCallDirection(callDirection)
          .setConnectTimeMillis(connectTimeMillis)
          .setChildCallIds(emptyList())
          .setConferenceableCallIds(emptyList())
          .createParcelableCall()

  private fun setAudioState(state: CallAudioState) {
    audioState = state
    binder.onCallAudioStateChanged(state)
  }

  /** Telecom's replies go through the binder, which posts them to the main looper. */
  private fun onAdapterCall(name: String, args: Array<Any?>) {
    when (name) {
      "playDtmfTone" -> line.add("dtmf ${args[1]}")
      "answerCall" -> reply("answer", Call.STATE_ACTIVE)
      "rejectCall", "rejectCallWithReason" -> reply("reject", Call.STATE_DISCONNECTED)
      "disconnectCall" -> reply("disconnect", Call.STATE_DISCONNECTED)
      "setAudioRoute" -> {
        line.add("route ${CallAudioState.audioRouteToString(args[0] as Int)}")
        setAudioState(CallAudioState(audioState.isMuted, args[0] as Int, audioState.supportedRouteMask))
      }
      "mute" -> {
        line.add("mute ${args[0]}")
        setAudioState(CallAudioState(args[0] as Boolean, audioState.route, audioState.supportedRouteMask))
      }
    }
  }

  private fun reply(what: String, state: Int) {
    line.add(what)
    if (state == Call.STATE_ACTIVE) connectTimeMillis = System.currentTimeMillis()
    binder.updateCall(parcel(state))
  }

  private fun idle() {
    if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
  }
}
