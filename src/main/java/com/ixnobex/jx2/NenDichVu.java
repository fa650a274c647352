/*
 * Keeps the app running in the background as a foreground service that shows an ongoing
 * low-importance notification and holds a partial CPU wake lock. Callers use batDau to start the
 * service or update its notification, passing the title, text and channel name as intent extras.
 * They use ketThuc to stop it. onStartCommand builds the notification, promotes the service with
 * startForeground and acquires the lock once. onDestroy releases that lock, so the khoa field is
 * state shared by those two callbacks.
 */
package com.ixnobex.jx2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Dich vu chay nen cho HaoKhi.
 *
 * Mo mot DICH VU SAN (foreground service) voi 1 thong bao thuong truc
 * nam tren thanh trang thai va giu khoa CPU, de game tiep tuc chay nen
 * khi app bi thu nho hoac man hinh tat.
 *
 * Dung loai 'dataSync' tren Android 10+.
 */
public class NenDichVu extends Service {

    static final String KENH = "haokhi_nen";
    /**
     * Fixed id, so each later batDau replaces the same notification instead of adding another.
     */
    static final int MA_THONG_BAO = 7101;

    /**
     * Null until the first successful start, and null again after onDestroy.
     */
    PowerManager.WakeLock khoa;

    /** Bat dau dich vu (moi / cap nhat thong bao). */
    public static void batDau(Context ctx, String tieuDe, String noiDung,
                              String tenKenh) {
        try {
            Intent it = new Intent(ctx, NenDichVu.class);
            it.putExtra("t", tieuDe); it.putExtra("n", noiDung);
            it.putExtra("k", tenKenh);
            // The service must call startForeground soon after this; onStartCommand does so on
            // every start.
            ctx.startForegroundService(it);
        } catch (Throwable e) { Log.w("JX2", "nen: khong bat duoc dich vu " + e); }
    }

    /** Dung dich vu. */
    public static void ketThuc(Context ctx) {
        try { ctx.stopService(new Intent(ctx, NenDichVu.class)); }
        catch (Throwable e) { Log.w("JX2", "nen: " + e); }
    }

    @Override
    public int onStartCommand(Intent it, int co, int id) {
        // The intent is checked for null. Missing extras fall back to the channel name "Game" and
        // to empty title and text.
        String tieuDe = it != null ? it.getStringExtra("t") : null;
        String noiDung = it != null ? it.getStringExtra("n") : null;
        String tenKenh = it != null ? it.getStringExtra("k") : null;
        try {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel kenh = new NotificationChannel(KENH,
                tenKenh != null ? tenKenh : "Game", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(kenh);

            Notification.Builder b = new Notification.Builder(this, KENH);
            // Cham thong bao -> mo lai app
            Intent ve = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // With no launch intent, the notification simply has no tap action.
            if (ve != null) {
                ve.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated starts reuse one
                // PendingIntent, refreshed with the latest intent.
                PendingIntent pi = PendingIntent.getActivity(this, 0, ve,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                b.setContentIntent(pi);
            }
            b.setContentTitle(tieuDe != null ? tieuDe : "")
             .setContentText(noiDung != null ? noiDung : "")
             .setSmallIcon(getApplicationInfo().icon)
             .setOngoing(true);

            Notification n = b.build();
            // From API 29 the three-argument form declares the data-sync service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(MA_THONG_BAO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(MA_THONG_BAO, n);
            }

            // Khoa CPU nhe - giu game chay khi man hinh tat
            if (khoa == null) {
                PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
                khoa = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "haokhi:nen");
                // Not reference-counted, so one release in onDestroy frees the lock whatever
                // happened before.
                khoa.setReferenceCounted(false);
                // No timeout; the lock stays held until onDestroy.
                khoa.acquire();
            }
            Log.i("JX2", "nen: bat dich vu (" + noiDung + ")");
        } catch (Throwable e) {
            Log.w("JX2", "nen: startForeground loi " + e);
            // Any failure, including startForeground being refused, stops the service so it cannot
            // linger without its notification.
            stopSelf();
        }
        // The system will not recreate the service after killing it; only another batDau restarts
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Khi he thong bao dich vu nen het han (onTimeout), tu dung dich vu.
     */
    @Override public void onTimeout(int co, int id) { Log.w("JX2", "nen: Android bao het han dich vu nen -> dung"); stopSelf(); }
    /**
     * One-argument timeout callback, handled the same way.
     */
    @Override public void onTimeout(int co) { Log.w("JX2", "nen: Android bao het han dich vu nen -> dung"); stopSelf(); }

    @Override
    public void onDestroy() {
        // The isHeld check skips releasing a lock that is not held, and errors are swallowed so
        // teardown still completes.
        try { if (khoa != null && khoa.isHeld()) khoa.release(); } catch (Throwable e) {}
        khoa = null;
        Log.i("JX2", "nen: tat dich vu");
        super.onDestroy();
    }

    /**
     * Started-only service; binding is not offered.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
