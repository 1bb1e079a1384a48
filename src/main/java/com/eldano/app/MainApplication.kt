/*
 * Builds the React Native host that the app hands to React. It registers the app's own native
 * modules through AppPackage and the BLE library's package, and runs with developer support off.
 * getReactNativeHost returns the same host object on every call, so all callers share one instance
 * and one module list.
 */
package com.eldano.app

import android.app.Application
import com.bleplx.BlePlxPackage
import com.eldano.app.bbsession.BBSessionTrackerModule
import com.eldano.app.fuota.FuotaUploaderModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {

    private val reactHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(AppPackage(), BlePlxPackage())

        override fun getUseDeveloperSupport(): Boolean = false
    }

    override fun getReactNativeHost(): ReactNativeHost = reactHost
}

/** The app's own native modules, as JS finds them by name. */
class AppPackage : ReactPackage {
    /**
     * A new set of modules is built on each call, each bound to the context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        BackgroundProcessor(reactContext),
        ConnectedBluetoothDevicesModule(reactContext),
        PermissionsModule(reactContext),
        RouteInfoModule(reactContext),
        TpnsPushModule(reactContext),
        VTO2Module(reactContext),
        BBSessionTrackerModule(reactContext),
        FuotaUploaderModule(reactContext)
    )
}
