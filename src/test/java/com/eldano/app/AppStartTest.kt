/*
 * Launches the app under Robolectric and checks three things: the health permission delegate and
 * the React context both hold the launched activity, its React delegate is the Expo wrapper with
 * component "main", and the native modules load in the expected order.
 */
package com.eldano.app

import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithEveryModuleRegistered() {
        val app = launchApp()
        assertSame(app.activity, HealthConnectPermissionDelegate.getActivity())
        assertTrue(app.activity.reactDelegate is ReactActivityDelegateWrapper)
        assertEquals("main", app.activity.reactDelegate.mainComponentName)
        // Expected order: AppPackage's modules in list order, then the BLE package's module.
        assertEquals(
            listOf("BackgroundProcessor", "ConnectedBluetoothDevices", "PermissionsModule", "RouteInfoModule", "TpnsPush",
                "VTO2Module", "BBSessionTracker", "FuotaUploader", "BlePlx"),
            app.context.nativeModules.map { it.name })
        assertSame(app.activity, app.context.currentActivity)
    }
}
