/*
 * Checks that RouteInfoModule keeps the current route name in its companion and asks for
 * full-sensor orientation only for the exact name VideoPlayerScreen; a name differing only in case
 * gives portrait.
 */
package com.eldano.app

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteInfoModuleTest {
    @Test
    fun onlyTheVideoPlayerRotates() {
        val launched = launchApp()
        val module = launched.module<RouteInfoModule>()
        module.setCurrentRouteName("VideoPlayerScreen")
        // awaitMain(0) { false } lets queued main-thread work run before the orientation is read.
        awaitMain(0) { false }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, launched.activity.requestedOrientation)
        assertEquals("VideoPlayerScreen", RouteInfoModule.currentRouteName)
        module.setCurrentRouteName("videoPlayerScreen")
        awaitMain(0) { false }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launched.activity.requestedOrientation)
    }
}
