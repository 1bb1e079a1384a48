/*
 * Runs as a started, unbound service that only holds foreground status of the connected-device
 * type behind a low-importance ongoing notification. The service never stops itself, so whoever
 * starts it must stop it when the update ends; onDestroy then removes the notification.
 */
package com.eldano.app.fuota;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.eldano.app.R;

/** Keeps the app in the foreground, with an ongoing notification, while a firmware update runs. */
public class FuotaForegroundService extends Service {
    private static final String CHANNEL_ID = "fuota";
    private static final int NOTIFICATION_ID = 4201;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8. Creating one again with the same id
        // keeps the existing channel, so each start command may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Atualização de firmware", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Atualizando firmware")
                .setContentText("Mantenha o aparelho por perto")
                .setOngoing(true)
                .build();
        // The id is the same on every start, so a repeated start command updates the one
        // notification rather than adding another.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // After the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
