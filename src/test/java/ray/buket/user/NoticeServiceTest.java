/*
 * Checks the notice poller against a StandIn server. A started NoticeService runs in the
 * foreground and polls on a worker thread named user-notices, and the tests read its progress from
 * Prefs and its output from the shadow NotificationManager. Tests start it through a
 * ServiceController, so it can be destroyed between steps, and use await to let its results reach
 * Prefs. The stub data holds notices up to id 3, and each notice is looked up as notification 3000
 * plus its id. The first poll only sets a baseline, later polls post what lies above it, and
 * failed or empty polls are checked separately.
 */
package ray.buket.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ray.buket.user.StandIn.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {
    @Rule public final StandIn server = new StandIn();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<NoticeService> service;

    /**
     * The null check matters because pollRules destroys its own controller and clears the field,
     * so a second destroy is not attempted.
     */
    @After public void destroy() {
        if (service != null) service.destroy();
    }

    private NoticeService start(Intent intent) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1. Keeping the
        // controller in the field lets destroy() and pollRules tear the service down later.
        service = Robolectric.buildService(NoticeService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    private Notification posted(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * The service exposes no handle to its thread, so workers are found by name. pollRules
     * compares the result with a snapshot taken before starting, which leaves out threads from
     * earlier tests.
     */
    private static Set<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("user-notices"))
            .collect(Collectors.toSet());
    }

    @Test public void serviceFromShopActivityOnlyRecordsTheNewestAtFirst() throws Exception {
        // The activity starts the service during setup, and the test starts the intent it sent.
        // With no baseline yet, the first poll only stores 3 and posts none of 3001 to 3003.
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        Intent sent = shadowOf(a).getNextStartedService();
        assertEquals(NoticeService.class.getName(), sent.getComponent().getClassName());
        NoticeService s = start(sent);
        // The foreground notification must carry FLAG_ONGOING_EVENT, and the service must run with
        // the data-sync foreground type.
        assertTrue((shadowOf(s).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
        await(() -> Prefs.noticeReady(context));
        assertEquals(3, Prefs.noticeSeen(context));
        for (int id = 1; id <= 3; id++) assertNull(posted(3000 + id));
    }

    @Test public void noticesAboveTheBaselineBecomeNotifications() throws Exception {
        // After markNotice(context, 1, true) only notices 2 and 3 are new. So 3001 stays empty
        // while 3002 and 3003 are posted, and noticeSeen moves to 3.
        Prefs.markNotice(context, 1, true);
        start(new Intent(context, NoticeService.class));
        await(() -> Prefs.noticeSeen(context) == 3);
        assertNull(posted(3001));
        assertNotNull(posted(3002));
        Notification n = posted(3003);
        assertEquals("Скидка на тюльпаны", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("До конца недели тюльпаны на 15% дешевле.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap on the notification opens ShopActivity, which is read from the PendingIntent's
        // saved intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ShopActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void pollRules() throws Exception {
        // A server that fails leaves Prefs as they were.
        server.stop();
        Set<Thread> earlier = workers();
        start(new Intent(context, NoticeService.class));
        // With the server down the poll fails. The half-second sleep gives it time to try, and
        // noticeReady must still be false afterwards.
        Thread.sleep(500);
        assertFalse(Prefs.noticeReady(context));
        // onDestroy ends the worker.
        Set<Thread> started = workers();
        started.removeAll(earlier);
        // The only new user-notices thread belongs to this start. After destroy it must end within
        // the five-second join.
        Thread worker = started.iterator().next();
        service.destroy();
        // Cleared so that @After does not destroy this controller a second time.
        service = null;
        worker.join(5_000);
        assertFalse(worker.isAlive());
        // An empty first answer still sets the baseline.
        server.before();
        server.edit(d -> d.put("notices", new JSONArray()));
        start(new Intent(context, NoticeService.class));
        await(() -> Prefs.noticeReady(context));
        assertEquals(0, Prefs.noticeSeen(context));
    }
}
