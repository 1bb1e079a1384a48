/*
 * Bridges the TPNS push SDK to React Native as the module named "TpnsPush". JS calls register with
 * an access id, key and optional cluster. The module then configures the SDK, creates a default
 * notification channel and installs one in-process broadcast receiver. After that it starts
 * registration, settling the promise with the device token or an error. Broadcasts carrying a
 * title and content become "TpnsNotification" events for JS, and the receiver is unregistered when
 * the module is invalidated.
 */
package com.eldano.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.tencent.tpns.baseapi.XGApiConfig

@ReactModule(name = "TpnsPush")
class TpnsPushModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "TPush"
    /**
     * JS subscribes to this name through the device event emitter; each emitted map has the string
     * keys "title" and "content", never missing.
     */
    const val EVENT_NOTIFICATION = "TpnsNotification"
  }

  /**
   * Non-null means the receiver is registered, which lets ensureJsBridgeReceiver and invalidate
   * avoid registering or unregistering it twice.
   */
  private var pushBroadcastReceiver: BroadcastReceiver? = null

  override fun getName(): String = "TpnsPush"

  @ReactMethod
  fun register(accessId: String, accessKey: String, cluster: String, promise: Promise) {
    try {
      val appContext = reactContext.applicationContext
      // A non-numeric id such as "abc" throws NumberFormatException here, before any SDK call, and
      // ends in the catch below rejecting with "tpns_register_error".
      val idLong = accessId.toLong()

      // Set cluster if provided
      if (cluster.isNotBlank()) {
        // A blank cluster leaves the SDK's server suffix untouched.
        XGApiConfig.setServerSuffix(appContext, cluster)
      }

      // Basic TPNS config
      XGPushConfig.setAccessId(appContext, idLong)
      XGPushConfig.setAccessKey(appContext, accessKey)
      XGPushConfig.enableDebug(appContext, true)
      XGPushConfig.setNotificationShowEnable(appContext, true)

      // Create simple default channel (Android 8+)
      XGPushManager.createNotificationChannel(
        appContext,
        "tpns_default",
        "TPNS",
        true, true, true,
        null
      )

      // Ensure broadcast receiver is installed to bridge to JS
      ensureJsBridgeReceiver()

      Log.i(TAG, "registerPush accessId=$idLong cluster=$cluster")
      // The promise is settled from the SDK callback, not on return; the receiver is already
      // installed, so broadcasts arriving during registration can reach JS.
      XGPushManager.registerPush(appContext, object : XGIOperateCallback {
        override fun onSuccess(data: Any?, flag: Int) {
          Log.i(TAG, "registerPush success token=$data flag=$flag")
          promise.resolve(data?.toString() ?: "")
        }
        override fun onFail(data: Any?, errCode: Int, msg: String?) {
          Log.e(TAG, "registerPush fail code=$errCode msg=$msg")
          promise.reject(errCode.toString(), msg ?: "TPNS register failed")
        }
      })
    } catch (t: Throwable) {
      Log.e(TAG, "registerPush exception", t)
      // Only exceptions thrown synchronously while configuring or starting registration reject
      // here; failures reported later by the SDK reject through onFail instead.
      promise.reject("tpns_register_error", t)
    }
  }

  private fun ensureJsBridgeReceiver() {
    // Repeated register calls reuse the existing receiver; registering a second one would emit
    // every notification twice.
    if (pushBroadcastReceiver != null) return
    pushBroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action != TpnsMessageReceiver.ACTION_TPNS_PUSH) return
        // Missing extras become empty strings.
        val title = intent.getStringExtra(TpnsMessageReceiver.EXTRA_TITLE) ?: ""
        val content = intent.getStringExtra(TpnsMessageReceiver.EXTRA_CONTENT) ?: ""
        Log.i(TAG, "broadcast to JS title=$title content=$content")
        emitNotification(title, content)
      }
    }
    val filter = IntentFilter(TpnsMessageReceiver.ACTION_TPNS_PUSH)
    // From Android 13, a receiver registered at runtime must declare its export flag; NOT_EXPORTED
    // limits delivery to broadcasts from this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(pushBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      reactContext.registerReceiver(pushBroadcastReceiver, filter)
    }
  }

  private fun emitNotification(title: String?, content: String?) {
    // Events are dropped, not queued, while no React instance is active, so a push arriving then
    // never reaches JS.
    if (!reactContext.hasActiveReactInstance()) return
    val map: WritableMap = Arguments.createMap()
    map.putString("title", title ?: "")
    map.putString("content", content ?: "")
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NOTIFICATION, map)
  }

  override fun invalidate() {
    // cleanup receiver on teardown
    pushBroadcastReceiver?.let {
      try {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that is swallowed so teardown always reaches super.invalidate.
        reactContext.unregisterReceiver(it)
      } catch (_: Exception) {}
    }
    // Clearing the field lets a later register call install a fresh receiver.
    pushBroadcastReceiver = null
    super.invalidate()
  }

  /**
   * NativeEventEmitter on the JS side calls addListener and removeListeners; this module keeps no
   * listener count and emits whether or not anyone listens.
   */
  @ReactMethod
  fun addListener(eventName: String) { /* no-op */ }

  @ReactMethod
  fun removeListeners(count: Int) { /* no-op */ }
}
