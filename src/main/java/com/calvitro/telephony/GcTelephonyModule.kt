/*
 * Bridges phone-call control between JavaScript and Android. It requests the dialer role, places
 * calls through TelecomManager, switches audio routes, mutes, records and reads the call log, and
 * emits call-state, incoming-call, masking-phase, audio-route and tel: launch events back to JS.
 * An outbound call begins with prepareOutboundDial, placeCall or placeSegmentedCall, each of which
 * resets shared state through cancelPendingSequence. When GcInCallService reports the call ready,
 * onCallAnswered either schedules a timed handoff for a plain dial string or starts a worker
 * thread that plays pause and DTMF segments. GcInCallService and telephony callbacks are posted
 * onto mainHandler, and the worker reports back the same way while it watches sequenceGeneration
 * to notice cancellation.
 */
package com.calvitro.telephony

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.provider.Settings
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Registers itself for host lifecycle and activity events in init, so onHostResume, onHostDestroy,
 * onActivityResult and onNewIntent reach this instance.
 */
class GcTelephonyModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener,
    ActivityEventListener {

  companion object {
    /**
     * Request codes that onActivityResult uses to tell the role prompt apart from the default-apps
     * settings screen.
     */
    private const val REQUEST_DIALER_ROLE = 9911
    private const val REQUEST_DEFAULT_APPS_SETTINGS = 9912
    private const val TAG = "GcTelephony"
    /**
     * Failsafe delay: if no call exists this long after placing one, placeInitialCall's timer
     * clears dialInProgress.
     */
    private const val DIAL_IN_PROGRESS_CLEAR_MS = 20_000L
    /**
     * Window after dialing in which an idle state is treated as stale while a segmented dial has
     * not yet started its worker.
     */
    private const val SEGMENTED_DIAL_SETUP_GUARD_MS = 45_000L
    private const val ROUTE_APPLY_SETTLE_MS = 200L
    /**
     * Event names emitted through RCTDeviceEventEmitter; JS listeners must subscribe under these
     * exact strings.
     */
    private const val EVENT_CALL_STATE = "GcTelephonyCallState"
    private const val EVENT_INCOMING_CALL = "GcTelephonyIncomingCall"
    private const val EVENT_MASKING_PHASE = "GcTelephonyMaskingPhase"
    private const val EVENT_AUDIO_ROUTE = "GcTelephonyAudioRoute"
    private const val EVENT_LAUNCH_TEL_DIGITS = "GcTelephonyLaunchTelDigits"

    /** Dial string from tel: when JS listener was not ready (see [consumeLaunchTelDigits]). */
    @Volatile
    private var pendingLaunchTelDigits: String? = null
    /**
     * The fallback DTMF path holds each tone 200 ms and then waits 400 ms, so a three-digit string
     * such as "123" takes about 3 × 600 = 1800 ms.
     */
    private const val DTMF_TONE_MS = 200
    private const val DTMF_INTER_TONE_MS = 400L
    /**
     * waitForActiveCall polls every 50 ms for up to 8000 ms, which is at most about 160 checks,
     * after the worker first sleeps ANSWER_SETTLE_MS.
     */
    private const val ACTIVE_CALL_WAIT_MS = 8_000L
    private const val ACTIVE_CALL_POLL_MS = 50L
    private const val ANSWER_SETTLE_MS = 400L
  }

  private val telephonyManager: TelephonyManager =
      reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
  private val audioManager: AudioManager =
      reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Callbacks from the service, the telephony listener and the DTMF worker are all posted here, so
   * their state changes run on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Typed as Any so one field can serve both API branches in registerCallStateListener;
   * unregisterCallStateListener casts it back. Null means nothing is registered.
   */
  private var telephonyCallback: Any? = null
  private var phoneStateListener: Any? = null
  /**
   * Holds the promise from requestDefaultDialer until onActivityResult resolves it with the role
   * check.
   */
  private var dialerRolePromise: Promise? = null
  private var recordingPath: String? = null
  /**
   * Wall-clock start of the current recording; 0 means no recording, and stopDialRecording then
   * reports a duration of 0.
   */
  private var recordingStartedAt: Long = 0L
  /**
   * Set while the default-apps screen is open; cleared either by its activity result or by the
   * next onHostResume.
   */
  private var defaultAppsSettingsOpen: Boolean = false
  /** Incremented on each placed call to ignore stale failsafe timers */
  private var dialPlaceGeneration: Int = 0

  /**
   * Non-null from placeSegmentedCall until startPendingSequence takes it. While it is set, idle
   * states are filtered and audio route changes are blocked.
   */
  private var pendingSegments: ReadableArray? = null
  /**
   * Plain dial string kept so scheduleCommaDialHandoffIfNeeded can estimate how long the dialer
   * needs to send it.
   */
  private var pendingDialString: String? = null
  /**
   * Kept so a newer schedule or cancelPendingSequence can remove the pending handoff before it
   * fires.
   */
  private var commaDialHandoffRunnable: Runnable? = null
  /**
   * Speaker request remembered while the DISA dial blocks route changes; it is applied and reset
   * when dialing completes.
   */
  private var speakerOnDisaConnect: Boolean = false
  /**
   * Set by prepareOutboundDial so onCallAnswered waits for the dial plan instead of arming
   * voiceover early.
   */
  private var outboundPrepareOnly: Boolean = false
  /**
   * Route requested but not yet applied; route queries report it as the current route in the
   * meantime.
   */
  private var pendingAudioRoute: String? = null
  private var pendingRouteRunnable: Runnable? = null
  /**
   * Bumped by every start and cancel; the worker and its main-thread completion compare it with
   * the value they captured, and stop or skip work on a mismatch.
   */
  private var sequenceGeneration: Int = 0
  /**
   * True once onCallAnswered has launched the segment worker, which keeps a second ready callback
   * from starting it again.
   */
  private var sequenceStarted: Boolean = false

  /** True while the spawned DTMF worker is still running (ignore stale idle). */
  @Volatile
  private var disaSequenceInFlight: Boolean = false

  /** Set once the DTMF worker has lifted the early guard before its first DTMF segment. */
  @Volatile
  private var earlyDisaGuardLifted: Boolean = false
  /**
   * Kept so cancelPendingSequence can interrupt the worker while it is sleeping.
   */
  private var sequenceThread: Thread? = null
  /**
   * SystemClock.elapsedRealtime when the dial was prepared or placed; 0 means none, and
   * isSegmentedDialSetupStillLive measures its 45 s window from here.
   */
  private var dialPlaceElapsedMs: Long = 0L
  /**
   * Last state sent through emitMappedState, used to drop repeated states; it starts as idle, so
   * an initial idle is never emitted.
   */
  private var lastState: String = "idle"

  private val voiceoverPlayer = VoiceoverPlayer(
      reactContext,
      audioManager,
      mainHandler
  )

  private var mediaRecorder: MediaRecorder? = null

  /**
   * When true, no voiceover is armed; the dial entry points set it, and cancelPendingSequence can
   * keep it through the preserve flag.
   */
  private var suppressVoiceover: Boolean = false
  private var voiceoverPending: Boolean = false
  /**
   * Static listeners on GcInCallService and VoiceoverPlayer point at this instance until
   * onHostDestroy clears them; every service callback is posted onto mainHandler before it touches
   * module state.
   */
  init {
    reactContext.addLifecycleEventListener(this)
    reactContext.addActivityEventListener(this)
    registerCallStateListener()
    voiceoverPlayer.setPhaseListener { phase ->
      sendMaskingPhaseEvent(phase)
    }
    GcInCallService.incomingCallListener = { number ->
      mainHandler.post { sendIncomingCallEvent(number) }
    }
    mainHandler.post { GcInCallService.onAppForegroundChanged() }
    GcInCallService.audioRouteListener = { route ->
      mainHandler.post { sendAudioRouteEvent(route) }
    }
    VoiceoverPlayer.userVolumeKeyListener = {
      voiceoverPlayer.onUserVolumeKey()
    }
    // The outbound-ready signal drives onCallAnswered, which starts either the segment worker or
    // the comma-dial handoff.
    GcInCallService.outboundCallReadyListener = {
      mainHandler.post {
        onCallAnswered()
      }
    }
    // A call that turns active arms the voiceover unless it is suppressed; armVoiceoverIfNeeded
    // ignores a repeat when masking is already running.
    GcInCallService.outboundCallActiveListener = {
      mainHandler.post {
        if (!suppressVoiceover) {
          armVoiceoverIfNeeded()
        }
      }
    }
    // Posted so that an inbound call already in progress when the module is created is announced
    // to JS.
    mainHandler.post { emitIncomingCallBootstrap() }
  }

  override fun getName(): String = "GcTelephony"

  @ReactMethod
  fun refreshCallStateListener(promise: Promise) {
    try {
      unregisterCallStateListener()
      registerCallStateListener()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("LISTENER_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun isDefaultDialer(promise: Promise) {
    promise.resolve(DialerSession.isDefaultDialer(reactContext))
  }

  @ReactMethod
  fun requestDefaultDialer(promise: Promise) {
    if (DialerSession.isDefaultDialer(reactContext)) {
      DialerSession.markSessionActive(reactContext, true)
      promise.resolve(true)
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available")
      return
    }

    try {
      DialerSession.capturePreviousDialer(reactContext)
      DialerSession.suppressRelease = true
      dialerRolePromise = promise

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val roleManager = activity.getSystemService(RoleManager::class.java)
        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        activity.startActivityForResult(intent, REQUEST_DIALER_ROLE)
      } else {
        val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
        intent.putExtra(
            TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
            reactContext.packageName)
        activity.startActivityForResult(intent, REQUEST_DIALER_ROLE)
      }
    } catch (e: Exception) {
      // Undoes the suppression and the stored promise so a failed launch leaves no session change
      // half-made.
      DialerSession.suppressRelease = false
      dialerRolePromise = null
      promise.reject("DIALER_ROLE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun openDefaultDialerSettings(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available")
      return
    }

    val intents =
        if (DialerSession.isDefaultDialer(reactContext)) {
          listOf(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        } else {
          listOf(
              Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).apply {
                putExtra(
                    TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                    reactContext.packageName)
              },
              Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
          )
        }

    var lastError: Exception? = null
    for (intent in intents) {
      try {
        DialerSession.suppressRelease = true
        defaultAppsSettingsOpen = true
        activity.startActivityForResult(intent, REQUEST_DEFAULT_APPS_SETTINGS)
        promise.resolve(null)
        return
      } catch (e: Exception) {
        lastError = e
        // Each failed attempt rolls back both flags before the next intent is tried.
        DialerSession.suppressRelease = false
        defaultAppsSettingsOpen = false
      }
    }

    promise.reject(
        "DIALER_SETTINGS_FAILED",
        lastError?.message ?: "No activity found to open default dialer settings",
        lastError)
  }

  @ReactMethod
  fun releaseDefaultDialer(promise: Promise) {
    try {
      DialerSession.releaseToPreviousDialer(reactContext)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("DIALER_RELEASE_FAILED", e.message, e)
    }
  }

  /**
   * The role result re-reads the actual default-dialer state instead of trusting resultCode, then
   * resolves and clears the pending promise.
   */
  override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?) {
    when (requestCode) {
      REQUEST_DIALER_ROLE -> {
        DialerSession.suppressRelease = false
        val isDefault = DialerSession.isDefaultDialer(reactContext)
        DialerSession.markSessionActive(reactContext, isDefault)
        dialerRolePromise?.resolve(isDefault)
        dialerRolePromise = null
      }
      REQUEST_DEFAULT_APPS_SETTINGS -> {
        clearDefaultAppsSettingsSuppress()
      }
    }
  }

  @ReactMethod
  fun getCallUiBootstrap(promise: Promise) {
    try {
      val activity = reactContext.currentActivity
      val intent = activity?.intent
      val fromIntent = intent?.getBooleanExtra("gc_show_incall", false) == true
      if (fromIntent) {
        activity.intent?.removeExtra("gc_show_incall")
      }
      val snapshot = GcInCallService.activeCallSnapshot()
      val launch =
          WritableNativeMap().apply {
            putBoolean(
                "launchedForInCall",
                fromIntent || (snapshot.callState != null && snapshot.isInbound))
            if (snapshot.number != null) {
              putString("number", snapshot.number)
            } else {
              putNull("number")
            }
            if (snapshot.callState != null) {
              putString("callState", snapshot.callState)
            } else {
              putNull("callState")
            }
            putBoolean("isInbound", snapshot.isInbound)
            putDouble("connectTimeMillis", snapshot.connectTimeMillis.toDouble())
            val launchTelDigits = parseTelLaunchDigits(activity?.intent)
                ?: pendingLaunchTelDigits
            if (launchTelDigits != null) {
              putString("launchTelDigits", launchTelDigits)
            } else {
              putNull("launchTelDigits")
            }
          }
      promise.resolve(launch)
    } catch (e: Exception) {
      promise.reject("BOOTSTRAP_FAILED", e.message, e)
    }
  }

  private fun clearDefaultAppsSettingsSuppress() {
    defaultAppsSettingsOpen = false
    DialerSession.suppressRelease = false
  }

  /**
   * An in-call launch re-emits the incoming-call bootstrap; a tel: intent stores its digits and
   * emits them.
   */
  override fun onNewIntent(intent: Intent) {
    if (intent.getBooleanExtra("gc_show_incall", false)) {
      emitIncomingCallBootstrap()
    }
    storeLaunchTelDigits(intent)
  }

  /**
   * Only an inbound call is announced, and only when the snapshot has a state or a number. An
   * active call is also sent straight through sendEvent, which does not update lastState.
   */
  private fun emitIncomingCallBootstrap() {
    val snapshot = GcInCallService.activeCallSnapshot()
    if (snapshot.callState == null && snapshot.number == null) return
    if (!snapshot.isInbound) return
    sendIncomingCallEvent(snapshot.number)
    if (snapshot.callState == "active") {
      sendEvent("active")
    }
  }

  @ReactMethod
  fun prepareOutboundDial(suppressVoiceover: Boolean, promise: Promise) {
    this.suppressVoiceover = suppressVoiceover
    voiceoverPending = !suppressVoiceover
    outboundPrepareOnly = true
    cancelPendingSequence(preserveSuppressVoiceover = true)
    if (voiceoverPending) {
      voiceoverPlayer.markAudioSessionPending()
    }
    DialerSession.dialInProgress = true
    dialPlaceElapsedMs = SystemClock.elapsedRealtime()
    promise.resolve(null)
  }

  @ReactMethod
  fun consumeLaunchTelDigits(promise: Promise) {
    try {
      val activity = reactContext.currentActivity
      promise.resolve(consumeLaunchTelDigits(activity?.intent))
    } catch (e: Exception) {
      promise.reject("CONSUME_TEL_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun abandonOutboundDialPrepare(promise: Promise) {
    outboundPrepareOnly = false
    DialerSession.dialInProgress = false
    dialPlaceElapsedMs = 0L
    cancelPendingSequence("abandon-prepare", preserveSuppressVoiceover = true)
    promise.resolve(null)
  }

  @ReactMethod
  fun placeCall(dialString: String, suppressVoiceover: Boolean, promise: Promise) {
    outboundPrepareOnly = false
    this.suppressVoiceover = suppressVoiceover
    voiceoverPending = !suppressVoiceover
    cancelPendingSequence(preserveSuppressVoiceover = true)
    if (voiceoverPending) {
      voiceoverPlayer.markAudioSessionPending()
    }
    pendingDialString = dialString
    placeInitialCall(dialString, promise)
  }

  @ReactMethod
  fun placeSegmentedCall(
      initialNumber: String,
      segments: ReadableArray,
      suppressVoiceover: Boolean,
      promise: Promise
  ) {
    outboundPrepareOnly = false
    this.suppressVoiceover = suppressVoiceover
    voiceoverPending = !suppressVoiceover
    cancelPendingSequence(preserveSuppressVoiceover = true)
    if (voiceoverPending) {
      voiceoverPlayer.markAudioSessionPending()
    }
    pendingSegments = segments
    pendingDialString = null
    sequenceStarted = false
    placeInitialCall(initialNumber, promise)
  }

  /**
   * Emergency numbers skip both the CALL_PHONE check and the default-dialer check. Each rejection
   * path clears dialInProgress and the pending plan, so no stale segments outlive a failed dial.
   */
  private fun placeInitialCall(number: String, promise: Promise) {
    DialerSession.dialInProgress = true
    val isEmergency = isEmergencyNumber(number)

    if (!isEmergency &&
        ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED) {
      DialerSession.dialInProgress = false
      pendingSegments = null
      pendingDialString = null
      promise.reject("NO_PERMISSION", "CALL_PHONE permission not granted")
      return
    }

    if (!isEmergency && !isDefaultDialerApp()) {
      DialerSession.dialInProgress = false
      pendingSegments = null
      pendingDialString = null
      promise.reject(
          "NOT_DEFAULT_DIALER",
          "Guaranteed Contacts must be the default Phone app to place calls in-app")
      return
    }

    try {
      // A later dial increments the counter, so this timer's check fails and it leaves the newer
      // dial's dialInProgress alone.
      val generation = ++dialPlaceGeneration
      dialPlaceElapsedMs = SystemClock.elapsedRealtime()
      placeCallViaTelecomManager(number)
      mainHandler.postDelayed(
          {
            if (generation == dialPlaceGeneration && GcInCallService.activeCall == null) {
              DialerSession.dialInProgress = false
            }
          },
          DIAL_IN_PROGRESS_CLEAR_MS)
      promise.resolve(null)
    } catch (e: Exception) {
      DialerSession.dialInProgress = false
      dialPlaceElapsedMs = 0L
      pendingSegments = null
      pendingDialString = null
      promise.reject("DIAL_FAILED", e.message, e)
    }
  }

  /**
   * Runs on its own thread because the fallback path sleeps for each tone; the promise is settled
   * back on the main looper.
   */
  @ReactMethod
  fun sendDtmf(sequence: String, promise: Promise) {
    Thread {
          try {
            sendDtmfSequence(sequence)
            mainHandler.post { promise.resolve(null) }
          } catch (e: Exception) {
            mainHandler.post { promise.reject("DTMF_FAILED", e.message, e) }
          }
        }
        .start()
  }

  @ReactMethod
  fun answerCall(promise: Promise) {
    try {
      promise.resolve(GcInCallService.answerActiveCall())
    } catch (e: Exception) {
      promise.reject("ANSWER_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun notifyIncomingCallUiReady(promise: Promise) {
    try {
      GcInCallService.markIncomingCallUiReady()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("INCOMING_UI_READY_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun declineCall(promise: Promise) {
    try {
      promise.resolve(GcInCallService.declineActiveCall(reactContext))
    } catch (e: Exception) {
      promise.reject("DECLINE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun endCall(promise: Promise) {
    cancelPendingSequence()
    stopDialRecordingInternal()
    try {
      promise.resolve(endActiveCall())
    } catch (e: Exception) {
      promise.reject("END_CALL_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun getDeviceNumber(promise: Promise) {
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      promise.resolve(null)
      return
    }
    try {
      val number = telephonyManager.line1Number
      promise.resolve(if (number.isNullOrBlank()) null else number)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun setSpeakerphoneOn(enabled: Boolean, promise: Promise) {
    try {
      if (isDisaDialAudioRouteBlocked()) {
        speakerOnDisaConnect = enabled
        Log.d(TAG, "setSpeakerphoneOn($enabled) deferred during DISA dial")
        promise.resolve(null)
        return
      }
      applyAudioRoute(if (enabled) "speaker" else "earpiece")
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SPEAKER_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setCallAudioRoute(route: String, promise: Promise) {
    try {
      val supported: List<String> =
          GcInCallService.getInstance()?.supportedAudioRouteNames()
              ?: listOf("earpiece", "speaker")
      if (!supported.contains(route)) {
        promise.reject("AUDIO_ROUTE_UNSUPPORTED", "Audio route $route is not available")
        return
      }
      if (isDisaDialAudioRouteBlocked()) {
        speakerOnDisaConnect = route == "speaker"
        Log.d(TAG, "setCallAudioRoute($route) deferred during DISA dial")
        val current =
            pendingAudioRoute
                ?: GcInCallService.getInstance()?.currentAudioRouteName()
                ?: "earpiece"
        promise.resolve(current)
        return
      }
      applyAudioRoute(route)
      promise.resolve(route)
    } catch (e: Exception) {
      promise.reject("AUDIO_ROUTE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun cycleCallAudioRoute(promise: Promise) {
    try {
      val supported =
          GcInCallService.getInstance()?.supportedAudioRouteNames() ?: listOf("earpiece", "speaker")
      val current =
          pendingAudioRoute
              ?: GcInCallService.getInstance()?.currentAudioRouteName()
              ?: "earpiece"
      if (isDisaDialAudioRouteBlocked()) {
        Log.d(TAG, "cycleCallAudioRoute blocked during DISA dial — staying on $current")
        promise.resolve(current)
        return
      }
      val currentIndex = supported.indexOf(current).let { if (it >= 0) it else 0 }
      val next = supported[(currentIndex + 1) % supported.size]
      applyAudioRoute(next)
      promise.resolve(next)
    } catch (e: Exception) {
      promise.reject("AUDIO_ROUTE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun getRecentCalls(limit: Int, offset: Int, promise: Promise) {
    Thread {
      try {
        if (ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.READ_CALL_LOG,
        ) != PackageManager.PERMISSION_GRANTED) {
          mainHandler.post { promise.resolve(WritableNativeArray()) }
          return@Thread
        }

        val safeLimit = limit.coerceIn(1, 500)
        val safeOffset = offset.coerceAtLeast(0)
        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
        )
        val sortOrder = "${CallLog.Calls.DATE} DESC"

        val cursor = reactContext.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            projection,
            null,
            null,
            sortOrder,
        )

        val rows = WritableNativeArray()
        var skipped = 0
        var added = 0
        cursor?.use { c ->
          val colNumber = c.getColumnIndex(CallLog.Calls.NUMBER)
          val colName = c.getColumnIndex(CallLog.Calls.CACHED_NAME)
          val colType = c.getColumnIndex(CallLog.Calls.TYPE)
          val colDate = c.getColumnIndex(CallLog.Calls.DATE)
          val colDuration = c.getColumnIndex(CallLog.Calls.DURATION)
          // The loop ends once the limit of rows has been added or the cursor runs out, whichever
          // comes first.
          while (c.moveToNext() && added < safeLimit) {
            val number = colNumber.let { if (it >= 0) c.getString(it) else null }.orEmpty()
            if (number.isBlank()) continue
            if (skipped < safeOffset) {
              skipped++
              continue
            }
            // A missing TYPE column is reported as outgoing; missing date and duration columns
            // fall back to 0.
            val rawType = if (colType >= 0) c.getInt(colType) else CallLog.Calls.OUTGOING_TYPE
            val map = WritableNativeMap()
            map.putString("number", number)
            val cachedName = if (colName >= 0) c.getString(colName) else null
            if (cachedName.isNullOrBlank()) {
              map.putNull("name")
            } else {
              map.putString("name", cachedName)
            }
            val typeLabel =
                when (rawType) {
                  CallLog.Calls.INCOMING_TYPE -> "incoming"
                  CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                  // Rejected calls are reported as missed; any other type code becomes "other".
                  CallLog.Calls.MISSED_TYPE,
                  CallLog.Calls.REJECTED_TYPE -> "missed"
                  else -> "other"
                }
            map.putString("type", typeLabel)
            // The timestamp is sent as a double because the bridge map has no long type; it holds
            // epoch milliseconds from CallLog.
            map.putDouble("at", if (colDate >= 0) c.getLong(colDate).toDouble() else 0.0)
            map.putInt("durationSec", if (colDuration >= 0) c.getInt(colDuration) else 0)
            rows.pushMap(map)
            added++
          }
        }
        mainHandler.post { promise.resolve(rows) }
      } catch (e: Exception) {
        mainHandler.post { promise.reject("CALL_LOG_FAILED", e.message, e) }
      }
    }.start()
  }

  @ReactMethod
  fun bypassMasking(promise: Promise) {
    try {
      voiceoverPlayer.stop()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("BYPASS_MASKING_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setMaskingClipMuted(muted: Boolean, promise: Promise) {
    try {
      voiceoverPlayer.setClipMuted(muted)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("MASKING_MUTE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setMaskingClipVolume(fraction: Double, promise: Promise) {
    try {
      voiceoverPlayer.setVolumeFraction(fraction.toFloat())
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("MASKING_VOLUME_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun setSpeakerOnDisaConnect(enabled: Boolean, promise: Promise) {
    speakerOnDisaConnect = enabled
    promise.resolve(null)
  }

  @ReactMethod
  fun setMicrophoneMuted(muted: Boolean, promise: Promise) {
    try {
      val ok = GcInCallService.getInstance()?.setCallMuted(muted) == true
      if (!ok) {
        audioManager.isMicrophoneMute = muted
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("MUTE_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun startDialRecording(promise: Promise) {
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED) {
      promise.reject("NO_PERMISSION", "RECORD_AUDIO permission not granted")
      return
    }
    var recorder: MediaRecorder? = null
    try {
      stopDialRecordingInternal()
      val dir = File(reactContext.cacheDir, "dial-recordings")
      dir.mkdirs()
      // Each recording gets a timestamped file under cache/dial-recordings; mkdirs changes nothing
      // when the folder already exists.
      val file = File(dir, "dial_${System.currentTimeMillis()}.m4a")
      recorder =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(reactContext)
          } else {
            @Suppress("DEPRECATION") MediaRecorder()
          }
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      recorder.setAudioEncodingBitRate(128_000)
      recorder.setAudioSamplingRate(44_100)
      recorder.setOutputFile(file.absolutePath)
      recorder.prepare()
      recorder.start()
      mediaRecorder = recorder
      recordingPath = file.absolutePath
      recordingStartedAt = System.currentTimeMillis()
      promise.resolve(file.absolutePath)
    } catch (e: Exception) {
      stopDialRecordingInternal()
      // A recorder that failed before it was stored in the field is released here.
      recorder?.release()
      promise.reject("RECORDING_FAILED", e.message, e)
    }
  }

  @ReactMethod
  fun stopDialRecording(promise: Promise) {
    val path = recordingPath
    val durationMs =
        if (recordingStartedAt > 0) System.currentTimeMillis() - recordingStartedAt else 0L
    stopDialRecordingInternal()
    val sizeBytes = if (path != null) File(path).length() else 0L
    val result = WritableNativeMap()
    result.putString("path", path)
    result.putDouble("durationMs", durationMs.toDouble())
    result.putDouble("sizeBytes", sizeBytes.toDouble())
    promise.resolve(result)
  }

  @ReactMethod
  fun discardDialRecording(filePath: String, promise: Promise) {
    try {
      if (filePath.isNotBlank()) {
        File(filePath).delete()
      }
      if (recordingPath == filePath) {
        stopDialRecordingInternal()
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("DISCARD_FAILED", e.message, e)
    }
  }

  /**
   * No-op hooks for RN's event emitter, which calls them when JS adds or removes listeners.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  /**
   * Re-registers the call-state listener, which does nothing if one exists. Returning from the
   * default-apps screen without a result also lifts the release suppression here.
   */
  override fun onHostResume() {
    registerCallStateListener()
    if (defaultAppsSettingsOpen) {
      clearDefaultAppsSettingsSuppress()
    }
  }

  override fun onHostPause() {}

  /**
   * Clears every static listener so GcInCallService and VoiceoverPlayer stop calling into this
   * module after its host is destroyed.
   */
  override fun onHostDestroy() {
    cancelPendingSequence()
    voiceoverPlayer.stop()
    stopDialRecordingInternal()
    unregisterCallStateListener()
    GcInCallService.incomingCallListener = null
    GcInCallService.audioRouteListener = null
    GcInCallService.outboundCallReadyListener = null
    GcInCallService.outboundCallActiveListener = null
    VoiceoverPlayer.userVolumeKeyListener = null
  }

  @Suppress("DEPRECATION")
  private fun isEmergencyNumber(number: String): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        telephonyManager.isEmergencyNumber(number)
      } else {
        PhoneNumberUtils.isEmergencyNumber(number)
      }
    } catch (_: Exception) {
      number == "911"
    }
  }

  private fun isDefaultDialerApp(): Boolean =
      DialerSession.isDefaultDialer(reactContext)

  /**
   * A SIM phone account is attached only when one resolves; otherwise Telecom chooses the account
   * itself.
   */
  private fun placeCallViaTelecomManager(number: String) {
    val uri = Uri.fromParts("tel", number, null)
    val telecomManager =
        reactContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    val extras = Bundle()
    val simAccount = resolveSimPhoneAccount(telecomManager)
    if (simAccount != null) {
      extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, simAccount)
    }
    telecomManager.placeCall(uri, extras)
  }

  /** Prefer the active InCallService handle; fall back to TelecomManager end-call, then reflection. */
  private fun endActiveCall(): Boolean {
    val service = GcInCallService.getInstance()
    if (service?.endActiveCall() == true) return true

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (ContextCompat.checkSelfPermission(
          reactContext,
          Manifest.permission.ANSWER_PHONE_CALLS,
      ) == PackageManager.PERMISSION_GRANTED) {
        // Only a SecurityException falls back to the reflective path here; other exceptions reach
        // endCall and reject its promise.
        return try {
          val telecom = reactContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
          telecom.endCall()
        } catch (_: SecurityException) {
          endCallLegacy()
        }
      }
    }
    return endCallLegacy()
  }

  /**
   * Returns null without READ_PHONE_STATE, then searches in three passes: first a SIM-subscription
   * account; then any tel-capable account whose package does not match the VoIP filter; and last
   * the default outgoing tel account, again only if it passes that filter.
   */
  private fun resolveSimPhoneAccount(telecom: TelecomManager): PhoneAccountHandle? {
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return null
    }

    val callCapable = telecom.callCapablePhoneAccounts ?: emptyList<PhoneAccountHandle>()

    // Case-insensitive substring test on the handle's package name against a fixed list of words.
    fun isVoipPackage(packageName: String): Boolean {
      val lower = packageName.lowercase()
      return lower.contains("zoom") ||
          lower.contains("skype") ||
          lower.contains("whatsapp") ||
          lower.contains("telegram") ||
          lower.contains("discord") ||
          lower.contains("tachyon") ||
          lower.contains("voip")
    }

    for (handle in callCapable) {
      val account = telecom.getPhoneAccount(handle) ?: continue
      if (account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
        return handle
      }
    }
    for (handle in callCapable) {
      if (isVoipPackage(handle.componentName.packageName)) continue
      val account = telecom.getPhoneAccount(handle) ?: continue
      if (account.supportsUriScheme(PhoneAccount.SCHEME_TEL)) {
        return handle
      }
    }

    @Suppress("DEPRECATION")
    val defaultOutgoing = telecom.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
    if (defaultOutgoing != null &&
        !isVoipPackage(defaultOutgoing.componentName.packageName)) {
      return defaultOutgoing
    }

    return null
  }

  /**
   * Hops to the main looper first, so registration and the listener fields are only touched there.
   * It returns early without READ_PHONE_STATE or when a listener already exists. On S and later
   * the executor posts each callback onto mainHandler.
   */
  private fun registerCallStateListener() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { registerCallStateListener() }
      return
    }
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (telephonyCallback != null) return
      val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
          emitMappedState(state)
        }
      }
      telephonyCallback = callback
      // Deliver callbacks on the main looper.
      telephonyManager.registerTelephonyCallback({ command -> mainHandler.post(command) }, callback)
    } else {
      if (phoneStateListener != null) return
      @Suppress("DEPRECATION")
      val listener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
          emitMappedState(state)
        }
      }
      phoneStateListener = listener
      @Suppress("DEPRECATION")
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }
  }

  /**
   * Also hops to the main looper, then removes whichever listener type the API branch registered
   * and nulls its field.
   */
  private fun unregisterCallStateListener() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { unregisterCallStateListener() }
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val callback = telephonyCallback
      if (callback != null) {
        telephonyManager.unregisterTelephonyCallback(callback as TelephonyCallback)
        telephonyCallback = null
      }
    } else {
      val listener = phoneStateListener
      if (listener != null) {
        @Suppress("DEPRECATION")
        telephonyManager.listen(listener as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
        phoneStateListener = null
      }
    }
  }

  /**
   * Maps the platform state to ringing, active or idle. Idle goes through filters for a segmented
   * dial. Idle before the worker starts is ignored inside the setup window, or cancels the plan
   * after it. Idle while the worker or a call is still live is ignored. Idle with no call cancels
   * everything, and the cancel itself emits idle.
   */
  private fun emitMappedState(state: Int) {
    val mapped =
        when (state) {
          TelephonyManager.CALL_STATE_RINGING -> "ringing"
          TelephonyManager.CALL_STATE_OFFHOOK -> "active"
          else -> "idle"
        }

    if (mapped == "idle") {
      if (pendingSegments != null && !sequenceStarted) {
        if (isSegmentedDialSetupStillLive()) {
          Log.w(TAG, "emitMappedState: ignoring stale idle — segmented DISA dial not started yet")
          return
        }
        Log.w(TAG, "emitMappedState: idle after segmented dial setup window — clearing pending segments")
        cancelPendingSequence("idle-before-disa-start")
        return
      }
      if (sequenceStarted &&
          (disaSequenceInFlight || DialerSession.isCallOrDialActive(reactContext) ||
              GcInCallService.activeCall != null)) {
        Log.w(TAG, "emitMappedState: ignoring stale idle — DISA sequence in flight")
        return
      }
      if (!DialerSession.isCallOrDialActive(reactContext)) {
        // Passing suppressVoiceover as the preserve flag leaves it unchanged: true is kept, and
        // false would be reset to false anyway.
        cancelPendingSequence("idle", preserveSuppressVoiceover = suppressVoiceover)
        return
      }
    }

    // Repeated states are dropped, so JS sees only transitions; idle during a live call still
    // falls through to here.
    if (mapped == lastState) return
    lastState = mapped
    sendEvent(mapped)
  }

  /**
   * Reports a live setup while a dial is in progress or any call exists. Otherwise it compares
   * time since the dial: an idle 30 s after dialing returns true, while one at 50 s, past the 45 s
   * guard, returns false. With no dial timestamp it returns false.
   */
  private fun isSegmentedDialSetupStillLive(): Boolean {
    if (DialerSession.dialInProgress || GcInCallService.activeCall != null) {
      return true
    }
    if (DialerSession.isCallOrDialActive(reactContext)) {
      return true
    }
    if (dialPlaceElapsedMs <= 0L) {
      return false
    }
    val elapsed = SystemClock.elapsedRealtime() - dialPlaceElapsedMs
    return elapsed < SEGMENTED_DIAL_SETUP_GUARD_MS
  }

  /**
   * Sends idle only when the last emitted state was something else, and records it so later
   * duplicates are dropped.
   */
  private fun notifyIdleIfNeeded() {
    if (lastState == "idle") return
    lastState = "idle"
    sendEvent("idle")
  }

  /**
   * Runs once per sequence. Without segments, a prepare-only dial waits, while a plain dial arms
   * voiceover and schedules the comma handoff. With segments, it posts the dialing phase, starts
   * the worker, and arms voiceover at once only if the call is already ready for DTMF.
   */
  private fun onCallAnswered() {
    if (sequenceStarted) return
    if (pendingSegments == null) {
      if (outboundPrepareOnly) {
        Log.d(TAG, "onCallAnswered: prepare-only — waiting for dial plan")
        return
      }
      if (!suppressVoiceover) {
        armVoiceoverIfNeeded()
        scheduleCommaDialHandoffIfNeeded()
      }
      return
    }
    Log.d(TAG, "onCallAnswered: starting DISA segment sequence")
    earlyDisaGuardLifted = false
    sequenceStarted = true
    mainHandler.post { sendMaskingPhaseEvent("dialing") }
    startPendingSequence()
    if (GcInCallService.isCallReadyForDtmf()) {
      mainHandler.post { armVoiceoverIfNeeded() }
    }
  }

  /**
   * Clears voiceoverPending even when masking is already running, so one call, either path,
   * settles the pending flag.
   */
  private fun armVoiceoverIfNeeded() {
    if (suppressVoiceover) {
      Log.d(TAG, "armVoiceoverIfNeeded: suppressed")
      return
    }
    if (voiceoverPlayer.isMaskingActive() || voiceoverPlayer.isMaskingClipPlaying()) {
      voiceoverPending = false
      Log.d(TAG, "armVoiceoverIfNeeded: already masking")
      return
    }
    voiceoverPending = false
    voiceoverPlayer.start()
    Log.d(TAG, "armVoiceoverIfNeeded: started")
  }

  /**
   * Waits for the estimated time the dialer needs to send the comma-separated string, then applies
   * any deferred speaker route and hands the settle buffer to the player. A newer schedule
   * replaces the older runnable. The runnable does nothing if voiceover became suppressed or the
   * call ended meanwhile.
   */
  private fun scheduleCommaDialHandoffIfNeeded() {
    if (suppressVoiceover) return
    val dialString = pendingDialString ?: return
    val postSettleDigits = VoiceoverPlayer.countPostPinDigitsInDialString(dialString)
    val bufferMs = VoiceoverPlayer.postDialSettleBufferMs(postSettleDigits)
    val dialDurationMs = VoiceoverPlayer.estimateCommaDialCompleteMs(dialString)
    commaDialHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable =
        Runnable {
          commaDialHandoffRunnable = null
          if (suppressVoiceover || !DialerSession.isCallOrDialActive(reactContext)) {
            Log.d(TAG, "scheduleCommaDialHandoff: skipped — no masking or call ended")
            return@Runnable
          }
          val playSpeaker = speakerOnDisaConnect
          speakerOnDisaConnect = false
          voiceoverPlayer.setConnectingClipSpeakerRoute(playSpeaker)
          if (playSpeaker) {
            applyTelecomAudioRouteNow("speaker")
          }
          voiceoverPlayer.onDialSequenceComplete(bufferMs)
        }
    commaDialHandoffRunnable = runnable
    mainHandler.postDelayed(runnable, dialDurationMs)
    Log.d(TAG, "scheduleCommaDialHandoff: dialMs=$dialDurationMs settle=$bufferMs")
  }

  /**
   * Takes the segments and nulls the field, so a second call does nothing, then starts a new
   * generation and marks the worker in flight. The worker checks the generation before each
   * segment, so cancelling stops it at the next boundary or interrupts its sleep.
   */
  private fun startPendingSequence() {
    val segments = pendingSegments ?: return
    pendingSegments = null
    val generation = ++sequenceGeneration
    disaSequenceInFlight = true

    val thread = Thread {
      try {
        Thread.sleep(ANSWER_SETTLE_MS)
        waitForActiveCall(ACTIVE_CALL_WAIT_MS, generation)
        for (i in 0 until segments.size()) {
          if (generation != sequenceGeneration) return@Thread
          // Segment types other than pause and dtmf are skipped because the when has no else
          // branch.
          val segment = segments.getMap(i) ?: continue
          when (segment.getString("type")) {
            "pause" -> {
              // The pause length arrives as a JS number and is truncated to whole milliseconds; a
              // negative value becomes no pause.
              val ms = if (segment.hasKey("ms")) segment.getDouble("ms").toLong() else 0L
              Log.d(TAG, "DISA segment[$i] pause ${ms}ms")
              Thread.sleep(ms.coerceAtLeast(0L))
            }
            "dtmf" -> {
              val digits = segment.getString("digits") ?: ""
              Log.d(TAG, "DISA segment[$i] dtmf len=${digits.length}")
              // Before the first DTMF segment, the worker flips the early guard on the main
              // looper, waits up to 500 ms for it, then another 200 ms before sending.
              if (!earlyDisaGuardLifted) {
                val latch = CountDownLatch(1)
                mainHandler.post {
                  earlyDisaGuardLifted = true
                  latch.countDown()
                }
                latch.await(500, TimeUnit.MILLISECONDS)
                Thread.sleep(200)
              }
              waitForActiveCall(ACTIVE_CALL_WAIT_MS, generation)
              sendDtmfSequence(digits)
            }
          }
        }
        Log.d(TAG, "DISA segment sequence complete")
        // Runs only when every segment finished without a generation change. It applies any
        // deferred speaker route, arms voiceover, and signals completion with no settle buffer.
        mainHandler.post {
          val playSpeaker = speakerOnDisaConnect
          speakerOnDisaConnect = false
          voiceoverPlayer.setConnectingClipSpeakerRoute(playSpeaker)
          if (playSpeaker) {
            applyTelecomAudioRouteNow("speaker")
          }
          armVoiceoverIfNeeded()
          voiceoverPlayer.onDialSequenceComplete(0L)
        }
      } catch (_: InterruptedException) {
        Log.w(TAG, "DISA segment sequence interrupted")
      } finally {
        // Clears the in-flight flag only if no newer sequence has started, so a stale worker
        // cannot unblock a fresh dial.
        mainHandler.post {
          if (generation == sequenceGeneration) {
            disaSequenceInFlight = false
          }
        }
      }
    }
    thread.start()
    sequenceThread = thread
  }

  /**
   * Returns as soon as the call accepts DTMF or the sequence is cancelled. On timeout it only
   * logs, and the caller sends anyway. An interrupt during the sleep propagates to the worker's
   * catch.
   */
  private fun waitForActiveCall(maxWaitMs: Long, generation: Int) {
    val deadline = System.currentTimeMillis() + maxWaitMs
    while (System.currentTimeMillis() < deadline) {
      if (GcInCallService.isCallReadyForDtmf()) return
      if (generation != sequenceGeneration) return
      Thread.sleep(ACTIVE_CALL_POLL_MS)
    }
    Log.w(TAG, "waitForActiveCall: timed out after ${maxWaitMs}ms — DTMF may fail")
  }

  /**
   * Resets every sequence field and bumps the generation, which invalidates the worker and any
   * completion it posts. It also interrupts the worker, removes the handoff and stops voiceover.
   * suppressVoiceover survives only with the preserve flag, and only the two idle reasons emit an
   * idle event.
   */
  private fun cancelPendingSequence(
      reason: String = "unspecified",
      preserveSuppressVoiceover: Boolean = false
  ) {
    if (pendingSegments != null || sequenceStarted) {
      Log.w(
          TAG,
          "cancelPendingSequence($reason) segments=${pendingSegments != null} started=$sequenceStarted")
    }
    sequenceGeneration++
    pendingSegments = null
    pendingDialString = null
    sequenceStarted = false
    disaSequenceInFlight = false
    earlyDisaGuardLifted = false
    sequenceThread?.interrupt()
    sequenceThread = null
    commaDialHandoffRunnable?.let { mainHandler.removeCallbacks(it) }
    commaDialHandoffRunnable = null
    speakerOnDisaConnect = false
    voiceoverPlayer.stop()
    if (!preserveSuppressVoiceover) {
      suppressVoiceover = false
    }
    voiceoverPending = false
    if (reason == "idle" || reason == "idle-before-disa-start") {
      notifyIdleIfNeeded()
    }
  }

  /**
   * Gathers the digit strings of dtmf segments. With three or more, the last two count as the
   * destination; otherwise only the last. For example, "1234", "99", "5550100" sums the dialable
   * digits of "99" and "5550100".
   */
  private fun countPostPinDestinationDigits(segments: ReadableArray): Int {
    val dtmfDigits = mutableListOf<String>()
    for (i in 0 until segments.size()) {
      val segment = segments.getMap(i) ?: continue
      if (segment.getString("type") != "dtmf") continue
      dtmfDigits.add(segment.getString("digits") ?: "")
    }
    if (dtmfDigits.isEmpty()) return 0
    val destinationSegments =
        if (dtmfDigits.size >= 3) dtmfDigits.takeLast(2) else dtmfDigits.takeLast(1)
    return destinationSegments.sumBy { VoiceoverPlayer.countDialableDigits(it) }
  }

  /**
   * Prefers sending through the live Call, which also enables the hold-clip audio. Without one, it
   * plays local tones on the calling thread, blocking about 600 ms per digit.
   */
  private fun sendDtmfSequence(sequence: String) {
    val sentViaCall = GcInCallService.getInstance()?.playDtmf(sequence) == true
    if (sentViaCall) {
      Log.d(TAG, "sendDtmfSequence via Call: ${sequence.length} chars")
      voiceoverPlayer.enableHoldClipAudio()
      return
    }
    Log.e(TAG, "sendDtmfSequence: no live Call — local beeps only, PBX will not hear: ${sequence.length} chars")

    for (char in sequence) {
      // Comma and semicolon pause characters make no tone and add no delay.
      if (char == ',' || char == ';') continue
      playDtmfChar(char)
      Thread.sleep(DTMF_INTER_TONE_MS)
    }
  }

  private fun applyAudioRoute(route: String) {
    applyTelecomAudioRoute(route)
  }

  /**
   * Blocked while the worker runs or while segments wait for the call to be answered.
   */
  private fun isDisaDialAudioRouteBlocked(): Boolean {
    if (disaSequenceInFlight) return true
    if (pendingSegments != null && !sequenceStarted) return true
    return false
  }

  /**
   * The newest request replaces any deferred one. The runnable runs at once, re-posting itself
   * while the player reports a route change is not yet safe. It re-checks the DISA block when it
   * finally applies, and turns a blocked speaker request into speakerOnDisaConnect.
   */
  private fun applyTelecomAudioRoute(route: String) {
    pendingAudioRoute = route
    pendingRouteRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable =
        object : Runnable {
          override fun run() {
            val deferMs = voiceoverPlayer.millisUntilRouteChangeSafe()
            if (deferMs > 0L) {
              Log.d(TAG, "deferring telecom audio route $route by ${deferMs}ms")
              // Re-stores itself so a newer request can still remove this deferred run.
              pendingRouteRunnable = this
              mainHandler.postDelayed(this, deferMs)
              return
            }
            pendingRouteRunnable = null
            if (isDisaDialAudioRouteBlocked()) {
              if (route == "speaker") {
                speakerOnDisaConnect = true
              }
              pendingAudioRoute = null
              Log.d(TAG, "ignoring audio route $route during DISA dial setup/sequence")
              return
            }
            applyTelecomAudioRouteNow(route)
          }
        }

    pendingRouteRunnable = runnable
    runnable.run()
  }

  /**
   * With no service instance the route is not changed, yet pendingAudioRoute is still cleared and
   * the player still reasserts.
   */
  private fun applyTelecomAudioRouteNow(route: String) {
    Log.d(TAG, "applyTelecomAudioRoute($route)")
    GcInCallService.getInstance()?.setAudioRouteName(route)
    voiceoverPlayer.reassertAfterRouteChange()
    pendingAudioRoute = null
  }

  /**
   * Events are dropped when no React instance is active; the same check guards the audio-route,
   * call-state and incoming-call events.
   */
  private fun sendMaskingPhaseEvent(phase: String) {
    if (!reactContext.hasActiveReactInstance()) return
    val payload = WritableNativeMap()
    payload.putString("phase", phase)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_MASKING_PHASE, payload)
  }

  private fun sendAudioRouteEvent(route: String) {
    if (!reactContext.hasActiveReactInstance()) return
    val payload = WritableNativeMap()
    payload.putString("route", route)
    // The supported list is empty when no InCallService instance exists.
    val supported = WritableNativeArray()
    GcInCallService.getInstance()?.supportedAudioRouteNames()?.forEach { supported.pushString(it) }
    payload.putArray("supported", supported)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_AUDIO_ROUTE, payload)
  }

  /**
   * Does not touch lastState; emitMappedState and notifyIdleIfNeeded dedupe before they call it.
   */
  private fun sendEvent(state: String) {
    if (!reactContext.hasActiveReactInstance()) return
    val payload = WritableNativeMap()
    payload.putString("state", state)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
        EVENT_CALL_STATE,
        payload)
  }

  private fun sendIncomingCallEvent(number: String?) {
    if (!reactContext.hasActiveReactInstance()) return
    val payload = WritableNativeMap()
    // A null number is sent as JS null.
    payload.putString("number", number)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
        EVENT_INCOMING_CALL,
        payload)
  }

  private fun playDtmfChar(char: Char) {
    playDtmfViaToneGenerator(char)
  }

  /**
   * Characters outside 0-9, * and # return false with no sound. Each tone uses a new generator on
   * the voice-call stream, released in finally. The sleep matches the tone length so tones never
   * overlap.
   */
  private fun playDtmfViaToneGenerator(char: Char): Boolean {
    val toneType =
        when (char) {
          '0' -> ToneGenerator.TONE_DTMF_0
          '1' -> ToneGenerator.TONE_DTMF_1
          '2' -> ToneGenerator.TONE_DTMF_2
          '3' -> ToneGenerator.TONE_DTMF_3
          '4' -> ToneGenerator.TONE_DTMF_4
          '5' -> ToneGenerator.TONE_DTMF_5
          '6' -> ToneGenerator.TONE_DTMF_6
          '7' -> ToneGenerator.TONE_DTMF_7
          '8' -> ToneGenerator.TONE_DTMF_8
          '9' -> ToneGenerator.TONE_DTMF_9
          '*' -> ToneGenerator.TONE_DTMF_S
          '#' -> ToneGenerator.TONE_DTMF_P
          else -> return false
        }

    return try {
      val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
      try {
        val played = tone.startTone(toneType, DTMF_TONE_MS)
        Thread.sleep(DTMF_TONE_MS.toLong())
        played
      } finally {
        tone.release()
      }
    } catch (_: InterruptedException) {
      // The interrupt is kept, so a cancelled worker stops before the next tone.
      Thread.currentThread().interrupt()
      false
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Reaches endCall through reflection on the telephony interface; any failure along the way
   * returns false.
   */
  private fun endCallLegacy(): Boolean {
    return try {
      val getITelephony = telephonyManager.javaClass.getDeclaredMethod("getITelephony")
      getITelephony.isAccessible = true
      val telephonyInterface = getITelephony.invoke(telephonyManager) ?: return false
      val endCallMethod = telephonyInterface.javaClass.getDeclaredMethod("endCall")
      endCallMethod.isAccessible = true
      endCallMethod.invoke(telephonyInterface) as Boolean
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Each step swallows its own exception, so the fields are always reset even when stop throws on
   * a recorder that captured nothing. Calling it with no recorder only resets the fields.
   */
  private fun stopDialRecordingInternal() {
    try {
      mediaRecorder?.stop()
    } catch (_: Exception) {}
    try {
      mediaRecorder?.release()
    } catch (_: Exception) {}
    mediaRecorder = null
    recordingPath = null
    recordingStartedAt = 0L
  }

  /**
   * Decodes before filtering, so an escaped # survives. For example, tel:+1%20(555)%20010-0%23
   * becomes 15550100#. It returns null for a non-tel scheme or when no digits remain.
   */
  private fun parseTelLaunchDigits(intent: Intent?): String? {
    val data = intent?.data ?: return null
    if (data.scheme?.lowercase() != "tel") return null
    val raw = data.schemeSpecificPart ?: return null
    val decoded = Uri.decode(raw)
    return decoded.replace(Regex("[^0-9*#]"), "").takeIf { it.isNotEmpty() }
  }

  /**
   * Stores the digits for a later consume and also emits them at once for a listener that is
   * already attached.
   */
  private fun storeLaunchTelDigits(intent: Intent) {
    val digits = parseTelLaunchDigits(intent) ?: return
    pendingLaunchTelDigits = digits
    mainHandler.post { sendLaunchTelDigitsEvent(digits) }
  }

  /**
   * Intent digits win; clearing the intent data and the pending value means the same dial string
   * is handed out only once.
   */
  private fun consumeLaunchTelDigits(intent: Intent?): String? {
    val fromIntent = parseTelLaunchDigits(intent)
    if (fromIntent != null) {
      intent?.data = null
      pendingLaunchTelDigits = null
      return fromIntent
    }
    val pending = pendingLaunchTelDigits
    pendingLaunchTelDigits = null
    return pending
  }

  /**
   * Emits the digit string itself as the payload, not a map.
   */
  private fun sendLaunchTelDigitsEvent(digits: String) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_LAUNCH_TEL_DIGITS, digits)
  }
}
