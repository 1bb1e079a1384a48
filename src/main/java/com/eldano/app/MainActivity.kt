/*
 * Hosts the React Native app whose JavaScript entry component is "main". On creation it registers
 * itself with the Health Connect permission delegate. When a permission request returns, it passes
 * the result on to PermissionsModule in the current React context, if one exists.
 */
package com.eldano.app

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null rather than savedInstanceState, so the superclass restores no saved state
        // when the activity is recreated.
        super.onCreate(null)
        // Runs on every creation, so a recreated activity registers itself again.
        HealthConnectPermissionDelegate.setPermissionDelegate(this)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
     * wrapped in a [ReactActivityDelegateWrapper].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegateWrapper(
            this,
            false,
            DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            )
        )

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The superclass handles the result before the module sees it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val application = (application as ReactApplication)

        // This is null until React Native has finished starting, and then the result is not passed
        // on.
        val reactContext: ReactContext? = application.reactNativeHost
            .reactInstanceManager
            .currentReactContext

        if (reactContext != null) {
            val permissionsModule: PermissionsModule? = reactContext.getNativeModule(PermissionsModule::class.java)
            // The call is skipped when the module is not registered in this context.
            permissionsModule?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
