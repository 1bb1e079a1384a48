/*
 * Records app usage sessions as UTC start and end times and reports each finished session to a
 * server over HTTP. JavaScript supplies the token, base URL and app name, which are stored in
 * shared preferences alongside the open session's start time and id. initialize registers activity
 * lifecycle callbacks, starts BBSessionTrackerService and schedules a first session on the main
 * thread. When the number of started activities rises from zero, a new session id and start time
 * replace the stored ones. When it falls to zero, the session is posted on a background thread and
 * its markers are cleared, provided no newer session has replaced it.
 */
package com.eldano.app.bbsession

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// All times are UTC and stored as plain strings.

class BBSessionTrackerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * React Native exposes the module to JavaScript under the name returned here.
     */
    override fun getName() = TAG

    companion object {
        private const val TAG = "BBSessionTracker"
        private const val PREFS = "bb_session_prefs"

        /**
         * The presence of this key marks an open session, and endSessionUnsafe sends nothing
         * without it.
         */
        private const val KEY_START_AT = "SU_SESSION_START_AT"
        private const val KEY_TOKEN = "SU_SESSION_TOKEN"
        private const val KEY_BASE_URL = "SU_BASE_URL"
        private const val KEY_SESSION_ID = "SU_SESSION_ID"
        private const val KEY_APPNAME = "SU_APP_NAME"

        /**
         * This path is appended to the stored base URL, which setBaseUrl stores without a trailing
         * slash, so the join produces a single slash.
         */
        private const val SESSION_PATH = "/api/v1/user/session/save"
    }

    /**
     * The preferences are opened only on first use; all session state and configuration pass
     * between methods and threads through this one file.
     */
    private val prefs by lazy { reactContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    /**
     * This holds started minus stopped activities and is changed only inside the lifecycle
     * callbacks.
     */
    private var startedActivities = 0
    /**
     * This flag stops a repeated initialize from registering the callbacks a second time.
     */
    private var callbacksRegistered = false
    /** One thread for every session POST, kept for the module's life. */
    private val postExecutor = Executors.newSingleThreadExecutor()

    @ReactMethod
    fun setAuthToken(token: String?) {
        try {
            // A null token is stored as empty, and an empty token makes endSessionUnsafe skip the
            // POST.
            val clean = token?.trim().orEmpty()
            prefs.edit().putString(KEY_TOKEN, clean).apply()
            Log.d(TAG, "setAuthToken len=${clean.length}")
        } catch (e: Throwable) {
            Log.w(TAG, "setAuthToken error: ${e.message}")
        }
    }

    override fun initialize() {
        super.initialize()
        try {
            // Register lifecycle callbacks to track foreground/background
            registerLifecycleCallbacksIfNeeded()

            // The default is written only when no name is stored, so a name set earlier through
            // setAppName survives a restart.
            if (!prefs.contains(KEY_APPNAME)) prefs.edit().putString(KEY_APPNAME, "eldano").apply()

            // Start the tracker service
            try {
                val svc = Intent(reactContext, BBSessionTrackerService::class.java)
                // Any failure to start the service is swallowed so the rest of initialization
                // still runs.
                reactContext.startService(svc)
            } catch (_: Throwable) {}

            // Start a new session when the module is initialized
            Handler(Looper.getMainLooper()).post { startNewSession() }
        } catch (e: Throwable) {
            Log.w(TAG, "initialize error: ${e.message}")
        }
    }

    private fun registerLifecycleCallbacksIfNeeded() {
        if (callbacksRegistered) return
        // If the context is not an Application, this returns without setting the flag, so a later
        // call can try again.
        val app = reactContext.applicationContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                val prev = startedActivities
                startedActivities += 1
                // Only the step from zero to one starts a session. When moving from activity A to
                // B, B starts before A stops, so the count goes 1 → 2 → 1 and no new session
                // begins.
                if (prev == 0 && startedActivities == 1) {
                    // Came to foreground: begin a new session
                    startNewSession()
                }
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                val prev = startedActivities
                startedActivities = prev - 1
                // Clamping at zero keeps an unmatched stop from leaving the count negative, which
                // would hide the next return to the foreground.
                if (startedActivities <= 0) {
                    startedActivities = 0
                    // Moved to background: end current session
                    endSessionIfExists("background")
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        callbacksRegistered = true
    }

    @ReactMethod
    fun setBaseUrl(url: String?) {
        try {
            // For example, " host/api// " becomes "host/api", because every trailing slash is
            // stripped after the trim.
            val clean = url?.trim().orEmpty().trimEnd('/')
            prefs.edit().putString(KEY_BASE_URL, clean).apply()
            Log.d(TAG, "setBaseUrl = $clean")
        } catch (e: Throwable) {
            Log.w(TAG, "setBaseUrl error: ${e.message}")
        }
    }

    @ReactMethod
    fun setAppName(name: String?) {
        try {
            val clean = name?.trim().orEmpty()
            // A blank name is ignored, so the previous name stays.
            if (clean.isNotEmpty()) prefs.edit().putString(KEY_APPNAME, clean).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "setAppName error: ${e.message}")
        }
    }

    private fun startNewSession() {
        try {
            val startAt = nowStringUtc()
            // The random id lets a later end on the background thread tell whether a newer session
            // has replaced this one.
            val sessionId = java.util.UUID.randomUUID().toString()
            prefs.edit()
                .putString(KEY_START_AT, startAt)
                .putString(KEY_SESSION_ID, sessionId)
                .apply()
            Log.d(TAG, "start_at (reset) = $startAt  session_id=$sessionId")
        } catch (e: Throwable) {
            Log.w(TAG, "startNewSession error: ${e.message}")
        }
    }

    private fun endSessionIfExists(reason: String) {
        try {
            endSessionUnsafe(reason)
        } catch (e: Throwable) {
            Log.w(TAG, "endSessionIfExists error: ${e.message}")
        }
    }

    private fun endSessionUnsafe(reason: String) {
        // No start time means the session was already ended or never started.
        val startAt = prefs.getString(KEY_START_AT, null)
        if (startAt == null) {
            Log.d(TAG, "no open session to end (${reason})")
            return
        }
        val sessionId = prefs.getString(KEY_SESSION_ID, null)
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        val baseUrl = prefs.getString(KEY_BASE_URL, "").orEmpty()
        // Without credentials the session is dropped rather than kept. Its markers are cleared so
        // the next session starts clean.
        if (token.isEmpty() || baseUrl.isEmpty()) {
            Log.d(TAG, "skip postSession (no token or base url) reason=$reason")
            // Still clear the start marker
            val current = prefs.getString(KEY_SESSION_ID, null)
            if (current != null && current == sessionId) {
                prefs.edit().remove(KEY_START_AT).remove(KEY_SESSION_ID).apply()
            }
            return
        }

        // The end time is taken on the calling thread, so time spent waiting in the executor queue
        // does not lengthen the session.
        val endAt = nowStringUtc()
        // Post on a background thread
        postExecutor.execute {
            try {
                // The !! depends on getString returning the non-null default when the key is
                // missing.
                val appName = prefs.getString(KEY_APPNAME, "eldano")!!
                val ok = postSession(startAt, endAt, token, appName, baseUrl)
                Log.d(TAG, "POST status OK=$ok ($reason): start=$startAt end=$endAt id=$sessionId")
            } catch (e: Throwable) {
                Log.w(TAG, "POST error: ${e.message}")
            } finally {
                // Clear only if session id matches (i.e., no new session started meanwhile)
                try {
                    // This runs whether the POST succeeded, failed or threw, so each session is
                    // attempted once. If startNewSession changed the id in the meantime, the newer
                    // session's markers are left alone.
                    val current = prefs.getString(KEY_SESSION_ID, null)
                    if (current != null && current == sessionId) {
                        prefs.edit().remove(KEY_START_AT).remove(KEY_SESSION_ID).apply()
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    private fun postSession(startAt: String, endAt: String, token: String, appName: String, baseUrl: String): Boolean {
        // A new client is built on each call, and the 15-second call timeout bounds the whole
        // exchange.
        val client = OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

        // Only the app name and the two timestamps are sent; the session id and the reason are
        // not.
        val payload = JSONObject().apply {
            put("app_name", appName)
            put("start_at", startAt)
            put("end_at", endAt)
        }.toString()

        val JSON = "application/json; charset=utf-8".toMediaType()
        val body = payload.toRequestBody(JSON)
        val url = baseUrl + SESSION_PATH
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("Accept-Language", Locale.getDefault().toLanguageTag())
            .addHeader("Authorization", "Bearer $token")
            .build()

        // execute blocks until the response arrives, which is why this runs on postExecutor. use
        // closes the response, and any 2xx status counts as success.
        client.newCall(request).execute().use { resp ->
            Log.d(TAG, "HTTP ${resp.code}")
            return resp.isSuccessful
        }
    }

    // ---- Date helpers (plain Gregorian UTC) ----
    private fun nowStringUtc(): String {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

}
