// Stand-in for Android's call log provider (authority call_log): Robolectric has none. A small
// provider on an in-memory SQLite table; the example and the tests register it with
// Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY), as Android would.
package com.calvitro.telephony.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls

class CallLogStandIn : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL(
        "CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY, ${Calls.NUMBER} TEXT, " +
            "${Calls.CACHED_NAME} TEXT, ${Calls.TYPE} INTEGER, ${Calls.DATE} INTEGER, " +
            "${Calls.DURATION} INTEGER)")
    return true
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri =
      ContentUris.withAppendedId(uri, db.insert("calls", null, values))

  override fun query(
      uri: Uri,
      projection: Array<out String>?,
      selection: String?,
      selectionArgs: Array<out String>?,
      sortOrder: String?
  ): Cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

  override fun getType(uri: Uri): String? = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
