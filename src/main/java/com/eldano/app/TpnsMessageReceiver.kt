/*
 * Receives the push SDK's callbacks, and every result callback only logs its code. A text message
 * with a non-empty title or content becomes a high-priority local notification, and is also sent
 * as an in-package broadcast with ACTION_TPNS_PUSH and title and content extras. A shown
 * notification is rebroadcast the same way. showSystemNotification creates the notification
 * channel lazily each time, before it builds and posts the notification.
 */
package com.eldano.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class TpnsMessageReceiver : XGPushBaseReceiver() {

    override fun onRegisterResult(context: Context?, code: Int, message: XGPushRegisterResult?) {
        Log.i(TAG, "onRegisterResult code=$code token=${message?.token}")
    }

    override fun onUnregisterResult(context: Context?, code: Int) {
        Log.i(TAG, "onUnregisterResult code=$code")
    }

    override fun onSetTagResult(context: Context?, code: Int, tag: String?) {
        Log.i(TAG, "onSetTagResult code=$code tag=$tag")
    }

    override fun onDeleteTagResult(context: Context?, code: Int, tag: String?) {
        Log.i(TAG, "onDeleteTagResult code=$code tag=$tag")
    }

    override fun onSetAccountResult(context: Context?, code: Int, account: String?) {
        Log.i(TAG, "onSetAccountResult code=$code")
    }

    override fun onDeleteAccountResult(context: Context?, code: Int, account: String?) {
        Log.i(TAG, "onDeleteAccountResult code=$code")
    }

    override fun onSetAttributeResult(context: Context?, code: Int, attribute: String?) {
        Log.i(TAG, "onSetAttributeResult code=$code")
    }

    override fun onQueryTagsResult(context: Context?, code: Int, tags: String?, msg: String?) {
        Log.i(TAG, "onQueryTagsResult code=$code")
    }

    override fun onDeleteAttributeResult(context: Context?, code: Int, attribute: String?) {
        Log.i(TAG, "onDeleteAttributeResult code=$code")
    }

    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        // A null message becomes empty strings, so the checks below need no null handling.
        val title = message?.title ?: ""
        val content = message?.content ?: ""
        Log.i(TAG, "onTextMessage title=$title content=$content custom=${message?.customContent}")
        // The message is logged even without a context, but posting and broadcasting need one.
        if (context == null) return
        // If both fields are empty, nothing is shown or sent. With title "" and content "Hi", the
        // notification reads "EldaNo" / "Hi", while the broadcast carries "" and "Hi" unchanged.
        if (title.isNotEmpty() || content.isNotEmpty()) {
            showSystemNotification(context, title.ifEmpty { "EldaNo" }, content.ifEmpty { "Push recebido" })
            broadcastToJs(context, title, content)
        }
    }

    override fun onNotificationClickedResult(context: Context?, message: XGPushClickedResult?) {
        Log.i(TAG, "onNotificationClicked title=${message?.title}")
    }

    override fun onNotificationShowedResult(context: Context?, message: XGPushShowedResult?) {
        val title = message?.title ?: ""
        val content = message?.content ?: ""
        Log.i(TAG, "onNotificationShowed title=$title content=$content")
        // Unlike onTextMessage, this broadcasts even when title and content are both empty.
        if (context != null) {
            broadcastToJs(context, title, content)
        }
    }

    private fun broadcastToJs(context: Context, title: String, content: String) {
        val intent = Intent(ACTION_TPNS_PUSH).apply {
            // Restricting the package limits delivery to receivers inside this app.
            setPackage(context.packageName)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_CONTENT, content)
        }
        context.sendBroadcast(intent)
    }

    private fun showSystemNotification(context: Context, title: String, content: String) {
        ensureChannel(context)
        // If the package has no launcher activity, the method returns without posting, although
        // the channel may already exist.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 and above.
        val pending = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Taking the remainder keeps the id within 0..Int.MAX_VALUE-1, so the Int conversion keeps
        // its value. For example, 5000000000 % 2147483647 = 705032706. Posts made in different
        // milliseconds get different ids, so they stack instead of replacing each other.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        notificationManager.notify(id, notification)
    }

    private fun ensureChannel(context: Context) {
        // Channels exist from Android 8 (API 26); before it the notification needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Once the channel exists, later calls return here without touching its settings.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        private const val TAG = "TPush"
        private const val CHANNEL_ID = "tpns_default"
        private const val CHANNEL_NAME = "TPNS"
        /**
         * Public so that receivers elsewhere in the app can filter on this action and read the two
         * extras.
         */
        const val ACTION_TPNS_PUSH = "com.eldano.app.TPNS_PUSH"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
    }
}
