/*
 * Drives push registration and delivery through the app's TpnsPushModule and the SDK's
 * PushClientResponHandler under Robolectric. Registration tests call the React module with a
 * Promise and wait for it to settle while the main looper runs. Message tests push through
 * PushServerStandIn, then read both the JS events and the notifications posted to
 * NotificationManager. Handler tests send intents with BroadcastAgent, record the callbacks and
 * advance the looper clock to reach timeouts. A new handler is put in the holder before every
 * test.
 */
package com.eldano.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.tencent.android.tpush.PushServerStandIn
import com.tencent.android.tpush.common.BroadcastAgent
import com.tencent.android.tpush.common.PushClientResponHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TpnsPushTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each access, so a check made after more pushes sees every notification posted
     * so far in this test's application.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun freshProcess() {
        // one SDK handler per process: each test's application is a new process
        PushClientResponHandler.InstanceHolder.instance = PushClientResponHandler()
    }

    /**
     * Settles the Promise before returning, so callers read value or errorCode directly; the host
     * argument is the same for every call.
     */
    private fun LaunchedApp.register(accessId: String, accessKey: String) =
        Promise().also { module<TpnsPushModule>().register(accessId, accessKey, "tpns.sh.tencent.com", it) }.settled()

    @Test
    fun registerResolvesTheServerToken() {
        val launched = launchApp()
        val promise = launched.register("1500000001", "AKEY01")
        // A resolved token must be exactly 40 lowercase hex characters.
        assertTrue("${promise.errorCode} ${promise.errorMessage}", (promise.value as String).matches(Regex("[0-9a-f]{40}")))
        // Registering again with the same id and key gives the same token, while a different key
        // gives another one.
        assertEquals(promise.value, launched.register("1500000001", "AKEY01").value)
        assertTrue(promise.value != launched.register("1500000001", "AKEY02").value)
    }

    @Test
    fun registerRejections() {
        val launched = launchApp()
        // A non-numeric access id is rejected with the module's own code, while an empty key
        // brings the server's CODE_INVALID_KEY through as the error code.
        assertEquals("tpns_register_error", launched.register("not-a-number", "AKEY01").errorCode)
        assertEquals(PushServerStandIn.CODE_INVALID_KEY.toString(), launched.register("1500000001", "").errorCode)
    }

    @Test
    fun textMessageNotifiesAndReachesJs() {
        val launched = launchApp()
        launched.register("1500000001", "AKEY01")
        // Empty content still posts one notification on tpns_default with the launcher icon and a
        // fixed text, and the JS event keeps the empty content as it came.
        PushServerStandIn.pushTextMessage(app, "Olá", "", "{\"k\":1}")
        val event = launched.awaitEvent("TpnsNotification").single()
        assertEquals(mapOf("title" to "Olá", "content" to ""), event)
        val posted = notifications.single()
        assertEquals("tpns_default", posted.channelId)
        assertEquals(R.mipmap.ic_launcher, posted.smallIcon.resId)
        assertEquals("Push recebido", posted.extras.getCharSequence("android.text").toString())

        // A push with empty title and content emits no event and posts nothing; notificationShown
        // then gives the second event without posting, so the counts end at one notification and
        // two events.
        PushServerStandIn.pushTextMessage(app, "", "", null)
        PushServerStandIn.notificationShown(app, "Lembrete", "Hora do exame")
        assertEquals(mapOf("title" to "Lembrete", "content" to "Hora do exame"), launched.awaitEvent("TpnsNotification", 2)[1])
        assertEquals(1, notifications.size)
        assertEquals(2, launched.events("TpnsNotification").size)
    }

    /**
     * Records each callback as its kind and the intent action, in a list the test can read while
     * callbacks add to it.
     */
    private class Recorder : PushClientResponHandler.ResultCallback {
        val results = CopyOnWriteArrayList<String>()
        override fun onResult(context: Context, intent: Intent) { results.add("result:${intent.action}") }
        override fun onTimeout(context: Context, intent: Intent) { results.add("timeout:${intent.action}") }
    }

    @Test
    fun handlerMatchesRepliesByRequestIdAndTimesOut() {
        val handler = PushClientResponHandler.getInstance()
        val answered = Recorder()
        val request = Intent("test.REQUEST")
        // sendRequest stamps the request with a bcRequestId extra, read back with -1 as the
        // default.
        handler.sendRequest(app, request, answered)
        val id = request.getLongExtra("bcRequestId", -1)
        val reply = "com.tencent.android.xg.vip.action.REGISTER.RESULT.V4"
        // A reply with another id is ignored, and of the two replies carrying the right id only
        // one reaches the callback, so the list ends with a single result.
        BroadcastAgent.sendBroadcast(app, Intent(reply).putExtra("bcRequestId", id + 1))
        BroadcastAgent.sendBroadcast(app, Intent(reply).putExtra("bcRequestId", id))
        BroadcastAgent.sendBroadcast(app, Intent(reply).putExtra("bcRequestId", id))
        awaitMain { answered.results.isNotEmpty() }
        val silent = Recorder()
        handler.sendRequest(app, Intent("test.SILENT"), silent)
        // Moves the looper clock three minutes ahead so the unanswered request times out without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        awaitMain { silent.results.isNotEmpty() }
        assertEquals(listOf("result:$reply"), answered.results)
        assertEquals(listOf("timeout:test.SILENT"), silent.results)
    }

    @Test
    fun delayedRequestsReplayOnceOnServiceStart() {
        val handler = PushClientResponHandler.getInstance()
        handler.registerReceiver(app)
        val delayed = Recorder()
        handler.addDelayRequest("register", delayed)
        val start = Intent("com.tencent.android.xg.vip.action.SERVICE_START.V4")
        BroadcastAgent.sendBroadcast(app, start)
        awaitMain { delayed.results.isNotEmpty() }
        // A second SERVICE_START, then 300 ms of looper time for anything late, must not call the
        // callback again: the delayed request is replayed once.
        BroadcastAgent.sendBroadcast(app, Intent(start))
        awaitMain(300) { false }
        assertEquals(listOf("result:${start.action}"), delayed.results)
    }
}
