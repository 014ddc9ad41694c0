// Runs a script through the module as React Native and Android would (README: the example). Kept
// out of the plain test run; run with -Dtest=ExampleScript -Dscript=FILE.
package com.calvitro.telephony.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallAudioState
import android.telephony.TelephonyManager
import com.calvitro.telephony.VoiceoverPlayer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs a script file against one ReactHost, line by line. Lines that begin with @ go to
 * androidDoes as platform or user actions. Every other line goes to jsCalls as a bridge call.
 * After each line the main looper is idled once.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleScript {
  /**
   * One host for the whole run, so each line acts on the state the earlier lines left. The lambda
   * prints events, promise settlements, line entries and started activities.
   */
  private val host = ReactHost { println(it) }

  @Test
  fun run() {
    // Without -Dscript the run fails at once with this message instead of reading nothing.
    val script = File(System.getProperty("script") ?: error("give -Dscript=FILE"))
    for (raw in script.readLines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      // After the @ the words are split on runs of whitespace, so "@callState active" gives
      // ["callState", "active"].
      if (line.startsWith("@")) androidDoes(line.substring(1).split(Regex("\\s+"))) else jsCalls(line)
      // advance(0) idles the main looper without sleeping, so output caused by this line is
      // printed before the next line is echoed.
      host.advance(0)
    }
  }

  /** A line `name [args…]`: the @ReactMethod of that name, with the JSON arguments converted. */
  private fun jsCalls(line: String) {
    // The name is the text before the first space. A line with no space is all name, and its
    // arguments default to the empty JSON array.
    val name = line.substringBefore(' ')
    // The arguments must form one JSON array, e.g. `placeCall ["5550100", true]`.
    val args = JSONArray(line.substringAfter(' ', "[]"))
    // first throws if no @ReactMethod of that name is public. When several share the name, the
    // first one Class.methods returns is used.
    val method =
        host.module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    // Parameter i reads JSON item i by its Java type. A Promise gets a Result named after the
    // method, which prints how it settles.
    val values =
        method.parameterTypes.mapIndexed { i, type ->
          when (type) {
            Promise::class.java -> host.Result(name)
            Int::class.javaPrimitiveType -> args.getInt(i)
            Double::class.javaPrimitiveType -> args.getDouble(i)
            Boolean::class.javaPrimitiveType -> args.getBoolean(i)
            ReadableArray::class.java -> bridgeValue(args.getJSONArray(i))
            else -> args.getString(i)
          }
        }
    // The method runs on this thread. An exception it throws reaches the test wrapped in
    // InvocationTargetException.
    method.invoke(host.module, *values.toTypedArray())
  }

  /**
   * Converts JSON values to bridge values recursively: arrays become WritableNativeArray, objects
   * become WritableNativeMap, and scalars are returned unchanged.
   */
  private fun bridgeValue(json: Any): Any? =
      when (json) {
        is JSONArray ->
            WritableNativeArray().apply {
              for (i in 0 until json.length()) {
                // In an array only maps keep their type; every other item, numbers and booleans
                // included, is pushed as its string.
                when (val item = bridgeValue(json.get(i))) {
                  is WritableNativeMap -> pushMap(item)
                  else -> pushString(item?.toString())
                }
              }
            }
        is JSONObject ->
            WritableNativeMap().apply {
              for (key in json.keys()) {
                // In a map, numbers become doubles, so {"ms":300} is stored as 300.0. Nested
                // arrays keep their type, and other values are stored as strings.
                when (val item = bridgeValue(json.get(key))) {
                  is Boolean -> putBoolean(key, item)
                  is Number -> putDouble(key, item.toDouble())
                  is WritableNativeArray -> putArray(key, item)
                  null -> putNull(key)
                  else -> putString(key, item.toString())
                }
              }
            }
        // The JSON null sentinel becomes Kotlin null, which then reaches putNull or
        // pushString(null).
        JSONObject.NULL -> null
        else -> json
      }

  private fun androidDoes(words: List<String>) {
    // A missing second word becomes "", so a line such as "@outgoing" needs no argument. Actions
    // that call arg.toInt() or toLong() then throw.
    val arg = words.getOrElse(1) { "" }
    // An unknown word stops the run. "@routes earpiece speaker" sums distinct route bits into one
    // mask. "@role hold" grants the role and any other word removes it.
    when (words[0]) {
      "grant" -> host.grant(*words.drop(1).map { "android.permission.$it" }.toTypedArray())
      "role" -> host.holdDialerRole(arg == "hold")
      "activityResult" -> host.reactContext.onActivityResult(host.activity, arg.toInt(), Activity.RESULT_OK, null)
      "intent" ->
          host.newIntent(
              if (arg == "gc_show_incall") Intent().putExtra(arg, true) else Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
      "incoming" -> host.telecom.addIncomingCall(arg)
      "outgoing" -> host.telecom.addOutgoingCall()
      "callState" -> host.telecom.setCallState(CALL_STATES.getValue(arg))
      "routes" -> host.telecom.setSupportedRoutes(words.drop(1).sumOf { ROUTES.getValue(it) })
      "telephony" -> host.telephonyState(TELEPHONY_STATES.getValue(arg))
      "callLog" ->
          host.app.contentResolver.insert(
              CallLog.Calls.CONTENT_URI,
              android.content.ContentValues().apply {
                // A "@callLog" line is "NUMBER TYPE DATE DURATION [NAME]". Words 2 to 4 are
                // required, and a missing name is stored as null.
                put(CallLog.Calls.NUMBER, arg)
                put(CallLog.Calls.TYPE, words[2].toInt())
                put(CallLog.Calls.DATE, words[3].toLong())
                put(CallLog.Calls.DURATION, words[4].toInt())
                put(CallLog.Calls.CACHED_NAME, words.getOrNull(5))
              })
      "volumeKey" -> VoiceoverPlayer.userVolumeKeyListener?.invoke()
      "wait" -> host.advance(arg.toLong())
      else -> error("unknown host line @${words[0]}")
    }
  }

  /**
   * These maps turn script words into platform constants; getValue throws on a word they lack.
   */
  companion object {
    private val CALL_STATES =
        mapOf("dialing" to Call.STATE_DIALING, "active" to Call.STATE_ACTIVE, "holding" to Call.STATE_HOLDING,
            "disconnected" to Call.STATE_DISCONNECTED)
    private val ROUTES =
        mapOf("earpiece" to CallAudioState.ROUTE_EARPIECE, "wired_headset" to CallAudioState.ROUTE_WIRED_HEADSET,
            "speaker" to CallAudioState.ROUTE_SPEAKER, "bluetooth" to CallAudioState.ROUTE_BLUETOOTH)
    private val TELEPHONY_STATES =
        mapOf("ringing" to TelephonyManager.CALL_STATE_RINGING, "offhook" to TelephonyManager.CALL_STATE_OFFHOOK,
            "idle" to TelephonyManager.CALL_STATE_IDLE)
  }
}
