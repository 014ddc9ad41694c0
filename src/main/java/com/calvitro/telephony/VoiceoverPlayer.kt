package com.calvitro.telephony

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log

import com.calvitro.R

/**
 * Masking: while a dial plan reaches the line the user hears the looping hold clip instead of
 * tones and prompts; when dialing is done the connecting clip plays once and masking ends. Clips
 * play on the voice-call stream so they follow the call's route. State is touched on [handler]'s
 * thread only.
 */
class VoiceoverPlayer(
    private val context: Context,
    private val audioManager: AudioManager,
    private val handler: Handler
) {

  companion object {
    private const val TAG = "GcVoiceover"
    /** Android's post-dial pause for each ',' (and here ';'). */
    private const val POST_DIAL_PAUSE_MS = 3_000L
    /** Time one post-dial DTMF tone takes on the line. */
    private const val POST_DIAL_TONE_MS = 250L
    /** The far end still acts on the last digits after they are sent; masking covers that. */
    private const val SETTLE_BASE_MS = 1_000L
    private const val SETTLE_PER_DIGIT_MS = 150L

    /** Set by the module; the host's activity calls it on a volume key. */
    @Volatile
    var userVolumeKeyListener: (() -> Unit)? = null

    fun countDialableDigits(s: String): Int = s.count { it in '0'..'9' || it == '*' || it == '#' }

    /**
     * The rule of the module's countPostPinDestinationDigits on the digit groups after the first
     * pause: with 3 or more groups the last two are the destination, else the last one.
     */
    fun countPostPinDigitsInDialString(dialString: String): Int {
      val firstPause = dialString.indexOfFirst { it == ',' || it == ';' }
      if (firstPause < 0) return 0
      val groups =
          dialString.substring(firstPause + 1).split(',', ';').filter { countDialableDigits(it) > 0 }
      val destination = if (groups.size >= 3) groups.takeLast(2) else groups.takeLast(1)
      return destination.sumOf { countDialableDigits(it) }
    }

    fun postDialSettleBufferMs(digits: Int): Long =
        if (digits <= 0) 0L else SETTLE_BASE_MS + digits * SETTLE_PER_DIGIT_MS

    /** From the answer until the post-dial part is sent; 0 when there is no post-dial part. */
    fun estimateCommaDialCompleteMs(dialString: String): Long {
      val firstPause = dialString.indexOfFirst { it == ',' || it == ';' }
      if (firstPause < 0) return 0L
      val postDial = dialString.substring(firstPause)
      val pauses = postDial.count { it == ',' || it == ';' }
      return pauses * POST_DIAL_PAUSE_MS + countDialableDigits(postDial) * POST_DIAL_TONE_MS
    }
  }

  private var phaseListener: ((String) -> Unit)? = null
  private var holdPlayer: MediaPlayer? = null
  private var connectingPlayer: MediaPlayer? = null
  private var masking = false
  private var connecting = false
  private var connectingToSpeaker = false
  private var clipMuted = false
  private var volumeFraction = 1f
  /** After a volume key the clips play at full player volume, so the stream level rules. */
  private var userVolumeRules = false
  private var completeRunnable: Runnable? = null

  fun setPhaseListener(listener: (String) -> Unit) {
    phaseListener = listener
  }

  /** Both clips are prepared ahead, so start() after the answer plays at once. */
  fun markAudioSessionPending() {
    if (holdPlayer == null) holdPlayer = createClip(R.raw.mask_hold)?.apply { isLooping = true }
    if (connectingPlayer == null) connectingPlayer = createClip(R.raw.connecting_your_call)
  }

  fun start() {
    markAudioSessionPending()
    masking = true
    holdPlayer?.let {
      applyVolume(it)
      it.start()
    }
    Log.d(TAG, "start: masking")
    phaseListener?.invoke("masking")
  }

  fun isMaskingActive(): Boolean = masking

  fun isMaskingClipPlaying(): Boolean =
      holdPlayer?.isPlaying == true || connectingPlayer?.isPlaying == true

  /** Called from the DTMF worker once tones go out through the Call. */
  fun enableHoldClipAudio() {
    handler.post {
      val hold = holdPlayer
      if (masking && !connecting && hold != null) {
        applyVolume(hold)
        if (!hold.isPlaying) hold.start()
      }
    }
  }

  fun setConnectingClipSpeakerRoute(speaker: Boolean) {
    connectingToSpeaker = speaker
  }

  /** The buffer lets the far end act on the last digits while the hold clip still covers them. */
  fun onDialSequenceComplete(bufferMs: Long) {
    if (!masking) return
    completeRunnable?.let { handler.removeCallbacks(it) }
    val runnable = Runnable {
      completeRunnable = null
      playConnectingClip()
    }
    completeRunnable = runnable
    handler.postDelayed(runnable, bufferMs)
  }

  /** A route change during the connecting clip would cut it off, so it waits for the clip. */
  fun millisUntilRouteChangeSafe(): Long {
    val clip = connectingPlayer ?: return 0L
    if (!connecting || !clip.isPlaying) return 0L
    return (clip.duration - clip.currentPosition).coerceAtLeast(0).toLong()
  }

  fun reassertAfterRouteChange() {
    listOfNotNull(holdPlayer, connectingPlayer).filter { it.isPlaying }.forEach { applyVolume(it) }
  }

  fun setClipMuted(muted: Boolean) {
    clipMuted = muted
    userVolumeRules = false
    applyVolumeToClips()
  }

  fun setVolumeFraction(fraction: Float) {
    volumeFraction = fraction.coerceIn(0f, 1f)
    userVolumeRules = false
    applyVolumeToClips()
  }

  fun onUserVolumeKey() {
    if (!masking) return
    userVolumeRules = true
    applyVolumeToClips()
  }

  fun stop() {
    completeRunnable?.let { handler.removeCallbacks(it) }
    completeRunnable = null
    val wasMasking = masking
    release()
    if (wasMasking) {
      Log.d(TAG, "stop: masking ended early")
      phaseListener?.invoke("stopped")
    }
  }

  @Suppress("DEPRECATION") // setSpeakerphoneOn is the API 24 form.
  private fun playConnectingClip() {
    if (!masking) return
    connecting = true
    holdPlayer?.let { if (it.isPlaying) it.pause() }
    phaseListener?.invoke("connecting")
    val clip = connectingPlayer
    if (clip == null) {
      finish()
      return
    }
    if (connectingToSpeaker) audioManager.isSpeakerphoneOn = true
    applyVolume(clip)
    clip.setOnCompletionListener { finish() }
    clip.start()
  }

  private fun finish() {
    release()
    Log.d(TAG, "masking done")
    phaseListener?.invoke("done")
  }

  private fun release() {
    masking = false
    connecting = false
    userVolumeRules = false
    holdPlayer?.release()
    connectingPlayer?.release()
    holdPlayer = null
    connectingPlayer = null
  }

  private fun applyVolumeToClips() = listOfNotNull(holdPlayer, connectingPlayer).forEach { applyVolume(it) }

  private fun applyVolume(player: MediaPlayer) {
    val level = if (userVolumeRules) 1f else if (clipMuted) 0f else volumeFraction
    player.setVolume(level, level)
  }

  /** Null when the clip cannot be loaded; masking then goes on silent. */
  private fun createClip(resId: Int): MediaPlayer? {
    val attributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    return MediaPlayer.create(context, resId, attributes, audioManager.generateAudioSessionId())
  }
}
