package com.eldano.app

import android.os.Looper
import java.time.Duration
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as it starts: MainActivity launched, React's context and modules up. */
class LaunchedApp(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val context: ReactContext
        get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!

    inline fun <reified T : NativeModule> module(): T = context.getNativeModule(T::class.java)!!

    /** Data of the events emitted to JS under [name], in order. */
    fun events(name: String): List<Any?> = context.emittedEvents.filter { it.key == name }.map { it.value }

    fun awaitEvent(name: String, count: Int = 1, timeoutMs: Long = 5000): List<Any?> {
        awaitMain(timeoutMs) { events(name).size >= count }
        return events(name).also { assertTrue("$name x$count, got ${context.emittedEvents.map { it.key }}", it.size >= count) }
    }
}

fun launchApp(): LaunchedApp = LaunchedApp(Robolectric.buildActivity(MainActivity::class.java).setup())

/** Runs the main looper with its clock in step with real time (work on other threads) until [cond] holds. */
fun awaitMain(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for [promise] to settle while the main looper keeps running. */
fun Promise.settled(timeoutMs: Long = 5000): Promise {
    awaitMain(timeoutMs) { isSettled }
    assertTrue("promise did not settle", isSettled)
    return this
}
