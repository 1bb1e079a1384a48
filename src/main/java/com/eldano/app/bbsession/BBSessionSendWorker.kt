/*
 * Background WorkManager job that reports one finished app session to the server. It reads the
 * pending start time, session id, bearer token, base URL and app name from private shared
 * preferences. It posts them with the current UTC time as the end to the session save path. Then
 * it clears the pending start and id if the stored id still matches. It always returns success, so
 * WorkManager never retries; network and unexpected errors are only logged.
 */
package com.eldano.app.bbsession

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BBSessionSendWorker(
  ctx: Context,
  params: WorkerParameters
) : Worker(ctx, params) {

  companion object {
    private const val TAG = "BBSessionWorker"
    private const val PREFS = "bb_session_prefs"
    private const val KEY_START_AT = "SU_SESSION_START_AT"
    private const val KEY_SESSION_ID = "SU_SESSION_ID"
    private const val KEY_TOKEN = "SU_SESSION_TOKEN"
    private const val KEY_BASE_URL = "SU_BASE_URL"
    private const val KEY_APPNAME = "SU_APP_NAME"
    private const val SESSION_PATH = "/api/v1/user/session/save"
  }

  override fun doWork(): Result {
    return try {
      Log.d(TAG, "doWork() started")
      val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // No stored start time means no pending session, so there is nothing to send.
      val startISO = prefs.getString(KEY_START_AT, null) ?: return Result.success()
      val sessionId = prefs.getString(KEY_SESSION_ID, null)
      val token = prefs.getString(KEY_TOKEN, "") ?: ""
      val baseUrl = prefs.getString(KEY_BASE_URL, "") ?: ""
      if (token.isEmpty() || baseUrl.isEmpty()) {
        Log.d(TAG, "skip worker (no token or base url)")
        // Clear the pending session if it is still the same one
        if (sessionId != null && prefs.getString(KEY_SESSION_ID, null) == sessionId) prefs.edit().remove(KEY_START_AT).remove(KEY_SESSION_ID).apply()
        return Result.success()
      }
      val appName = prefs.getString(KEY_APPNAME, "eldano") ?: "eldano"

      val endStr = nowStringUtc()
      // callTimeout caps the whole call at 15 seconds, covering connect, write and read, so the
      // worker does not wait indefinitely on a slow server.
      val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

      val json = JSONObject().apply {
        put("app_name", appName)
        put("start_at", startISO)
        put("end_at", endStr)
      }
      val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
      val req = Request.Builder()
        .url("${baseUrl}${SESSION_PATH}")
        .post(body)
        .addHeader("Content-Type", "application/json")
        .addHeader("Accept", "application/json")
        .addHeader("Accept-Language", Locale.getDefault().toLanguageTag())
        .addHeader("Authorization", "Bearer ${token}")
        .build()
      try {
        // The response is only logged and closed by use; a 4xx or 5xx status is treated the same
        // as a 2xx and still leads to clearing the session.
        client.newCall(req).execute().use { resp ->
          Log.d(TAG, "worker HTTP ${resp.code} id=$sessionId")
        }
      } catch (e: Throwable) {
        Log.w(TAG, "worker error: ${e.message} id=$sessionId")
      } finally {
        // Runs after success or failure, so a failed send is not attempted again later; the same
        // id check keeps a newer session intact.
        if (sessionId != null && prefs.getString(KEY_SESSION_ID, null) == sessionId) prefs.edit().remove(KEY_START_AT).remove(KEY_SESSION_ID).apply()
      }
      Result.success()
    } catch (t: Throwable) {
      Log.w(TAG, "worker unexpected error: ${t.message}")
      Result.success()
    }
  }

  /**
   * Yields date and time to the second in UTC with no zone suffix, while the start time is sent
   * exactly as stored, not reformatted here.
   */
  private fun nowStringUtc(): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date())
  }
}
