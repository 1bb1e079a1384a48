/*
 * Tests the session tracker end to end against a local mock HTTP server. A session id is stored in
 * shared preferences when the app starts. Moving to the background, or removing the task through
 * the service, posts the session with the bearer token, app name, and start and end times, then
 * clears it. Without a token nothing is posted, and the stored start is still cleared.
 */
package com.eldano.app

import android.content.Context
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.eldano.app.bbsession.BBSessionTrackerModule
import com.eldano.app.bbsession.BBSessionTrackerService
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BBSessionTrackerTest {
    private val server = MockWebServer()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("bb_session_prefs", Context.MODE_PRIVATE)
    private val dateTime = Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; the tests read it back through server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The spaces around the app name and token check that both are trimmed in the posted request.
     */
    private fun LaunchedApp.configure(token: String?, base: String?) = module<BBSessionTrackerModule>().run {
        setAuthToken(token)
        setBaseUrl(base)
        setAppName("  EldaNo Care ")
    }

    @Test
    fun sessionRunsWhileInForegroundAndIsPostedOnBackground() {
        server.enqueue(MockResponse().setResponseCode(201))
        val launched = launchApp()
        awaitMain(0) { false }
        val firstId = prefs.getString("SU_SESSION_ID", null)
        assertNotNull(firstId)
        launched.configure(" token-1 ", server.url("/").toString())

        // Pausing and stopping the only activity sends the app to the background, after which the
        // post is expected.
        launched.controller.pause().stop()
        // The test fails with a null-pointer error if no request arrives within 5 s.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/api/v1/user/session/save", request.path)
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("EldaNo Care", body.getString("app_name"))
        assertTrue(body.getString("start_at").matches(dateTime) && body.getString("end_at").matches(dateTime))
        awaitMain { prefs.getString("SU_SESSION_START_AT", null) == null }
        assertNull(prefs.getString("SU_SESSION_ID", null))

        // Coming back to the foreground must start a new session with a fresh id.
        launched.controller.start()
        val secondId = prefs.getString("SU_SESSION_ID", null)
        assertNotNull(secondId)
        assertNotEquals(firstId, secondId)
    }

    @Test
    fun withoutTokenTheSessionIsDropped() {
        val launched = launchApp()
        launched.configure(null, server.url("/").toString())
        awaitMain(0) { false }
        launched.controller.pause().stop()
        // Gives any post time to arrive before asserting that none did.
        awaitMain(300) { false }
        assertEquals(0, server.requestCount)
        assertNull(prefs.getString("SU_SESSION_START_AT", null))
    }

    @Test
    fun removingTheTaskSendsTheOpenSessionOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Enqueued work runs synchronously on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.enqueue(MockResponse().setResponseCode(200))
        val launched = launchApp()
        // Uses a base URL with a path, so the request path keeps /base/ in front of the endpoint.
        launched.configure("token-2", server.url("/base/").toString())
        awaitMain(0) { false }
        val service = Robolectric.buildService(BBSessionTrackerService::class.java).create().get()
        service.onTaskRemoved(null)
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/base/api/v1/user/session/save", request.path)
        assertEquals("Bearer token-2", request.getHeader("Authorization"))
        awaitMain { prefs.getString("SU_SESSION_START_AT", null) == null }
        // A second removal must find no open session and send nothing.
        service.onTaskRemoved(null)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
