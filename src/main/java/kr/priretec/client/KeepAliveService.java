/*
 * Runs a foreground service with an ongoing low-importance notification so the process keeps
 * running while the app is in the background, then stops itself after a fixed limit. Each start
 * command builds the notification, enters the foreground and re-arms one delayed stop on a
 * main-thread handler. Destroying the service cancels that pending stop. If the foreground start
 * fails, the service stops itself instead of letting the error reach the app.
 */
package kr.priretec.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/** Holds a foreground service so Android doesn't suspend/kill the process
 *  if the user leaves the app. Auto-stops after LIMIT_MS. */
public class KeepAliveService extends Service {
    static final String CHANNEL = "raon_keepalive";
    static final int NOTE_ID = 1;
    /**
     * 10 × 60 × 1000 = 600,000 ms, or ten minutes; the L suffix keeps the product in long
     * arithmetic.
     */
    static final long LIMIT_MS = 10L * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel exactly the pending
     * stop.
     */
    private final Runnable stop = () -> stopSelf();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, and the O-level builder below needs
            // this channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "접속 유지", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(ch);
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
            Intent open = new Intent(this, RaonActivity.class);
            b.setContentTitle("라온")
             .setContentText("서버 접속을 유지하고 있습니다 (최대 10분)")
             .setSmallIcon(android.R.drawable.stat_notify_sync)
             .setOngoing(true)
             .setContentIntent(PendingIntent.getActivity(this, 0, open,
                     PendingIntent.FLAG_IMMUTABLE));
            Notification n = b.build();
            // API 34 and later take the foreground service type as an argument here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTE_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, n);
            }
            Log.i("RAON", "keepalive: foreground service on");
        } catch (Throwable t) {
            // A failed start should never crash the app.
            Log.w("RAON", "keepalive: start failed: " + t);
            stopSelf();
            // The system will not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        // Reset limit timer on every start.
        handler.removeCallbacks(stop);
        // Repeated starts push the deadline back: a second start four minutes in moves the stop to
        // minute fourteen.
        handler.postDelayed(stop, LIMIT_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer so the stop cannot run after an outside stopService has already ended
        // the service.
        handler.removeCallbacks(stop);
        Log.i("RAON", "keepalive: foreground service off");
        super.onDestroy();
    }
}
