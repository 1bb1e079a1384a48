/*
 * Runs as a background service with no binding, and the system restarts it after it is killed.
 * When the user removes the app's task, it enqueues a one-time BBSessionSendWorker under the
 * unique name BBSessionEnd and then stops itself.
 */
package com.eldano.app.bbsession

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class BBSessionTrackerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // No work here; just keep running.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("BBSessionService", "onTaskRemoved() called")
        try {
            val work = OneTimeWorkRequest.Builder(BBSessionSendWorker::class.java).build()
            // REPLACE cancels any pending BBSessionEnd request, so at most one is queued.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "BBSessionEnd",
                ExistingWorkPolicy.REPLACE,
                work
            )
            Log.d("BBSessionService", "enqueued worker onTaskRemoved")
        } catch (_: Throwable) { }
        stopSelf()
    }
}
