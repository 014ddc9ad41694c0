package com.calvitro.telephony

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Default-dialer role state shared by the module and GcInCallService. The dialer that was default
 * before this app took the role is kept in preferences, so the role can be handed back when the
 * app's dialer session ends.
 */
object DialerSession {
  private const val TAG = "GcDialerSession"
  private const val PREFS = "gc_dialer_session"
  private const val KEY_PREVIOUS_DIALER = "previous_dialer"
  private const val KEY_SESSION_ACTIVE = "session_active"

  /** True while a role dialog or the default-apps settings are open, so nothing is released. */
  @Volatile
  var suppressRelease: Boolean = false

  /** Set by the module from placing a call until the Call is removed or the failsafe fires. */
  @Volatile
  var dialInProgress: Boolean = false

  fun isDefaultDialer(context: Context): Boolean =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_DIALER) == true
      } else {
        telecom(context).defaultDialerPackage == context.packageName
      }

  /** Only another app's dialer is kept: this app being default would make release a no-op. */
  fun capturePreviousDialer(context: Context) {
    val current = telecom(context).defaultDialerPackage
    if (current != null && current != context.packageName) {
      prefs(context).edit().putString(KEY_PREVIOUS_DIALER, current).apply()
    }
  }

  fun markSessionActive(context: Context, active: Boolean) {
    prefs(context).edit().putBoolean(KEY_SESSION_ACTIVE, active).apply()
  }

  /**
   * From API 29 an app cannot hand the dialer role to another app itself, so the default-apps
   * settings are opened for the user instead.
   */
  fun releaseToPreviousDialer(context: Context) {
    if (suppressRelease) {
      Log.d(TAG, "releaseToPreviousDialer: suppressed while the role dialog or settings are open")
      return
    }
    val prefs = prefs(context)
    if (!prefs.getBoolean(KEY_SESSION_ACTIVE, false)) return
    val intent =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
              .putExtra(
                  TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                  prefs.getString(KEY_PREVIOUS_DIALER, null))
        } else {
          Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
        }
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    prefs.edit().putBoolean(KEY_SESSION_ACTIVE, false).apply()
    Log.d(TAG, "releaseToPreviousDialer: handed back")
  }

  /** TelecomManager.isInCall needs READ_PHONE_STATE, so it is asked only where that is granted. */
  fun isCallOrDialActive(context: Context): Boolean {
    if (dialInProgress || GcInCallService.activeCall != null) return true
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return false
    }
    return telecom(context).isInCall
  }

  private fun telecom(context: Context): TelecomManager =
      context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
