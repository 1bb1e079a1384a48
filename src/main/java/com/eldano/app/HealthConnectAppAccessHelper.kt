/*
 * Sends the user to Health Connect from any Context and reports the route taken. It returns
 * "app_launch" when the provider package can be launched, and "settings" otherwise.
 */
package com.eldano.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient

/** Opens the Health Connect provider app, or the Health Connect settings if the app cannot be launched. */
object HealthConnectAppAccessHelper {

    private const val HC_PROVIDER_PACKAGE = "com.google.android.apps.healthdata"

    fun openAppAccess(context: Context): String {
        val pm = context.packageManager
        // A null launch intent means the package is missing or has no launcher activity, so the
        // settings intent is tried next.
        pm.getLaunchIntentForPackage(HC_PROVIDER_PACKAGE)?.let { intent ->
            startIntent(context, intent)
            return "app_launch"
        }

        try {
            startIntent(context, Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
            return "settings"
        } catch (e: ActivityNotFoundException) {
            // Only the settings attempt is caught here; a failure while starting the launch intent
            // propagates unchanged.
            throw ActivityNotFoundException("Health Connect app not installed")
        }
    }

    private fun startIntent(context: Context, intent: Intent) {
        if (context is Activity) {
            context.startActivity(intent)
        } else {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
