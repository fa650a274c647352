/*
 * Tests NenDichVu under Robolectric through its static batDau and ketThuc calls, not by building
 * the service by hand. The helper tao lets batDau queue a start intent on the shadow application,
 * then builds the service from that intent and runs only onCreate, while batDau also runs
 * onStartCommand. Tests then read the foreground notification, the channel stored under KENH and
 * the service's khoa wake lock field, which must stay reachable from this package.
 */
package com.ixnobex.jx2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import com.ixnobex.jx2mobile.ManHinhChinh;
import com.ixnobex.jx2mobile.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NenDichVuTest {
    /**
     * The application's shadow records started services, stopped services and started activities,
     * and the getNext calls take them out in order, so each queued start must be read exactly once
     * before the next one.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Plays Android's part: the intent batDau handed over starts the service. */
    ServiceController<NenDichVu> tao(String tieuDe, String noiDung, String tenKenh) {
        NenDichVu.batDau(app, tieuDe, noiDung, tenKenh);
        // Only onCreate runs here, so a test can set up the shadow, such as making startForeground
        // throw, before onStartCommand.
        return Robolectric.buildService(NenDichVu.class, shadowOf(app).getNextStartedService()).create();
    }

    ServiceController<NenDichVu> batDau(String tieuDe, String noiDung, String tenKenh) {
        // Flags 0 and startId 1 stand for a first delivery; a later start in the same test passes
        // 2.
        return tao(tieuDe, noiDung, tenKenh).startCommand(0, 1);
    }

    /**
     * Fails unless the notification was posted under MA_THONG_BAO, so every test that reads it
     * also checks the id.
     */
    Notification thongBao(NenDichVu dv) {
        assertEquals(NenDichVu.MA_THONG_BAO, shadowOf(dv).getLastForegroundNotificationId());
        return shadowOf(dv).getLastForegroundNotification();
    }

    /**
     * The channel is looked up by the fixed KENH id; the third batDau argument becomes only its
     * display name.
     */
    NotificationChannel kenh() {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(NenDichVu.KENH);
    }

    @Test public void batDauStartsForegroundWithNotificationAndWakeLock() {
        NenDichVu dv = batDau("Tieu de", "Noi dung", "Kenh nen").get();
        Notification n = thongBao(dv);
        assertEquals("Tieu de", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Noi dung", n.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_ONGOING_EVENT set means the user cannot swipe the notification away while the
        // service runs.
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(R.mipmap.app_icon, n.getSmallIcon().getResId());
        assertEquals("Kenh nen", kenh().getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, kenh().getImportance());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, dv.getForegroundServiceType());
        assertTrue(dv.khoa.isHeld());
        // WakeLock has no getter for its level, so the private mFlags field is read by reflection
        // to confirm a partial lock.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(dv.khoa, "mFlags"));
    }

    @Test public void secondBatDauUpdatesSameNotificationWithoutNewLock() {
        ServiceController<NenDichVu> c = batDau("A", "mot", "K");
        PowerManager.WakeLock khoa = c.get().khoa;
        NenDichVu.batDau(app, "A", "hai", "K");
        // The second intent goes to the same controller, the way Android delivers a repeat start
        // to an instance that is already running.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("hai", thongBao(c.get()).extras.getString(Notification.EXTRA_TEXT));
        assertSame(khoa, c.get().khoa);
        // Same object held once shows the second onStartCommand reused the lock instead of
        // acquiring it again.
        assertEquals(1, shadowOf(khoa).getTimesHeld());
    }

    @Test public void tapOnNotificationOpensLauncherActivity() throws Exception {
        thongBao(batDau("A", "B", "K").get()).contentIntent.send();
        Intent mo = shadowOf(app).getNextStartedActivity();
        assertEquals(ManHinhChinh.class.getName(), mo.getComponent().getClassName());
        // Masking ignores any other flags on the intent and checks only that these two are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
            mo.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }

    @Test public void ketThucStopsServiceAndDestroyReleasesLock() {
        ServiceController<NenDichVu> c = batDau("A", "B", "K");
        PowerManager.WakeLock khoa = c.get().khoa;
        NenDichVu.ketThuc(app);
        // ketThuc only asks for a stop; the lock is untouched until onDestroy, which the
        // controller must run itself.
        assertEquals(NenDichVu.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(khoa.isHeld());
        // onDestroy clears the field to null after releasing the lock.
        assertNull(c.get().khoa);
    }

    @Test public void eitherTimeoutStopsService() {
        NenDichVu dv = batDau("A", "B", "K").get();
        dv.onTimeout(0, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(shadowOf(dv).isStoppedBySelf());
        // A new service is needed because the first one has already stopped itself.
        dv = batDau("A", "B", "K").get();
        // The one-argument onTimeout is the older overload, and it must stop the service as well.
        dv.onTimeout(0);
        assertTrue(shadowOf(dv).isStoppedBySelf());
    }

    @Test public void missingValuesFallBackToGameAndEmptyText() {
        // With all three values null, the channel name falls back to Game and the title and text
        // to empty strings.
        Notification n = thongBao(batDau(null, null, null).get());
        assertEquals("Game", kenh().getName());
        assertEquals("", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
        NenDichVu dv = Robolectric.buildService(NenDichVu.class).create().get();
        // A null intent, which Android can pass when it restarts a service, must still give an
        // empty text.
        dv.onStartCommand(null, 0, 1);
        assertEquals("", thongBao(dv).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void refusedStartForegroundStopsServiceWithoutLock() {
        ServiceController<NenDichVu> c = tao("A", "B", "K");
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        c.startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // A null lock shows the lock is taken only after startForeground succeeds.
        assertNull(c.get().khoa);
    }
}
