// The example's React Native side, under Robolectric (which stands for Android): it builds the
// module from GcTelephonyPackage over a ReactApplicationContext, resumes the host with an
// activity, and does what Android and the user do. ExampleScript and the tests drive it.
package com.calvitro.telephony.example

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.provider.CallLog
import android.telephony.TelephonyManager
import com.calvitro.telephony.GcTelephonyModule
import com.calvitro.telephony.GcTelephonyPackage
import com.calvitro.telephony.standin.CallLogStandIn
import com.calvitro.telephony.standin.TelecomStandIn
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.util.DataSource

class ReactHost(private val print: (String) -> Unit = {}) {
  val app = RuntimeEnvironment.getApplication()
  val reactContext = ReactApplicationContext(app)
  /** "name payload" of each event the module emitted, in order. */
  val events = CopyOnWriteArrayList<String>()
  val telecom: TelecomStandIn
  val module: GcTelephonyModule
  val activity: Activity
  private var linePrinted = 0

  init {
    // The clips play for this long on Robolectric's MediaPlayer, as the device would play them.
    ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(CLIP_MS, 0) }
    Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
    val launcher = ComponentName(app, Activity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
        launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    reactContext.setJSEventEmitter { name, data ->
      events.add("$name $data")
      print("event $name $data")
    }
    telecom = TelecomStandIn(app)
    module = GcTelephonyPackage().createNativeModules(reactContext).single() as GcTelephonyModule
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    reactContext.onHostResume(activity)
    advance(0)
  }

  /** A Promise that keeps what the module settled it with. */
  inner class Result(private val name: String) : Promise {
    @Volatile var settled: String? = null
    @Volatile var value: Any? = null

    override fun resolve(value: Any?) = settle("resolve $value", value)

    override fun reject(code: String, message: String?) = settle("reject $code $message", null)

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    private fun settle(text: String, value: Any?) {
      this.value = value
      settled = text
      print("$name -> $text")
    }
  }

  fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  fun holdDialerRole(held: Boolean) {
    val user = Process.myUserHandle()
    if (held) ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, user)
    else ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_DIALER, app.packageName, user)
  }

  fun telephonyState(state: Int) {
    val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    shadowOf(telephony).setCallState(state, "")
    advance(0)
  }

  fun newIntent(intent: Intent) {
    activity.intent = intent
    reactContext.onNewIntent(activity, intent)
    advance(0)
  }

  /**
   * Time passes on the main looper and, as real time, for the module's worker threads. An
   * activity that the app starts is printed; one with gc_show_incall reaches the module as a new
   * intent, as React Native's activity would hand it on.
   */
  fun advance(ms: Long) {
    var left = ms
    do {
      val step = minOf(STEP_MS, left)
      if (step > 0) Thread.sleep(step)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
      while (linePrinted < telecom.line.size) print("line ${telecom.line[linePrinted++]}")
      val started = shadowOf(app).nextStartedActivity ?: continue
      print("started ${started.action ?: started.component?.className} ${started.extras?.keySet() ?: ""}")
      if (started.getBooleanExtra("gc_show_incall", false)) newIntent(started)
    } while (left > 0)
  }

  companion object {
    const val CLIP_MS = 1_500
    private const val STEP_MS = 10L
  }
}
