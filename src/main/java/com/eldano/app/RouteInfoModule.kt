/*
 * Records the route name reported from JavaScript in a process-wide companion field, readable
 * without a module instance. It also sets the current activity's orientation: free rotation for
 * "VideoPlayerScreen" and portrait for every other name.
 */
package com.eldano.app

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RouteInfoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RouteInfoModule"

    companion object {
        var currentRouteName: String? = null
    }

    @ReactMethod
    fun setCurrentRouteName(routeName: String) {
        currentRouteName = routeName
        
        // Forçar mudança de orientação imediatamente via UI Thread
        val activity = currentActivity
        // Without a current activity, only the name is recorded.
        if (activity != null) {
            activity.runOnUiThread {
                if (routeName == "VideoPlayerScreen") {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                } else {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }
}
