/*
 * Runs one pass of NenDichVu under Robolectric and prints what it produced, with the title, text
 * and channel name read from system properties, so an unset property reaches batDau as null. It
 * starts the service from the queued intent, reads the notification, taps it, then stops and
 * destroys the service and reports the lock state.
 */
package com.ixnobex.jx2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Example, not a test: plays the game's and Android's part around NenDichVu. Run it with
 * mvn -q test -Dtest=ViDu -DtieuDe=... -DnoiDung=... -DtenKenh=...
 */
@RunWith(RobolectricTestRunner.class)
public class ViDu {
    @Test public void chay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NenDichVu.batDau(app, System.getProperty("tieuDe"), System.getProperty("noiDung"), System.getProperty("tenKenh"));
        // Does the same work as the test helpers inline: it builds the service from the intent
        // batDau queued, then runs onCreate and onStartCommand.
        ServiceController<NenDichVu> c = Robolectric.buildService(NenDichVu.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        System.out.println("tieu de: " + n.extras.getString(Notification.EXTRA_TITLE));
        System.out.println("noi dung: " + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("kenh: " + app.getSystemService(NotificationManager.class).getNotificationChannel(NenDichVu.KENH).getName());
        System.out.println("khoa giu: " + c.get().khoa.isHeld());
        n.contentIntent.send();
        System.out.println("cham mo: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The reference is kept first because onDestroy sets the khoa field to null.
        android.os.PowerManager.WakeLock khoa = c.get().khoa;
        NenDichVu.ketThuc(app);
        // destroy runs only when ketThuc queued a stop, so the last line shows whether stopping
        // released the lock.
        if (shadowOf(app).getNextStoppedService() != null) c.destroy();
        System.out.println("sau ketThuc, khoa giu: " + khoa.isHeld());
    }
}
