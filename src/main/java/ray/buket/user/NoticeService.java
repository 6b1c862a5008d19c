/*
 * Runs a foreground service that asks the server every 20 seconds for feed notices and posts a
 * notification for each one newer than the last seen id. onCreate registers a low-importance
 * channel for the ongoing foreground notification and a high-importance channel for the notices.
 * onStartCommand enters the foreground and starts one worker thread running poll, which passes
 * each JSON array it gets to show. The seen id and a baseline flag live in Prefs, so they survive
 * restarts, and onDestroy only has to clear running and interrupt the worker.
 */
package ray.buket.user;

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

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Опрашивает сервер о новых записях ленты и показывает уведомления.
 */
public class NoticeService extends Service {
    private static final String NEWS = "news";
    private static final String QUIET = "stay";
    private static final int FOREGROUND_ID = 6;

    private Thread worker;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * reads it on every loop.
     */
    private volatile boolean running;

    public static void start(Context c) {
        Intent i = new Intent(c, NoticeService.class);
        // startForegroundService obliges the service to call startForeground shortly after, which
        // onStartCommand does on every start before anything else.
        c.startForegroundService(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m != null) {
            m.createNotificationChannel(new NotificationChannel(QUIET, "Новинки", NotificationManager.IMPORTANCE_LOW));
            m.createNotificationChannel(new NotificationChannel(
                NEWS, "Поступления и реклама", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification keep = new NotificationCompat.Builder(this, QUIET)
            .setSmallIcon(R.drawable.ic_stat_flower)
            .setContentTitle("Букетный рай")
            .setContentText("Сообщим о поступлениях и акциях")
            .setOngoing(true)
            .build();
        // From Android Q the data-sync service type is passed explicitly; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(FOREGROUND_ID, keep, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(FOREGROUND_ID, keep);
        // Repeated starts, including sticky restarts, reach this point again while the worker may
        // still be alive; the running flag keeps it to a single thread.
        if (!running) {
            running = true;
            worker = new Thread(this::poll, "user-notices");
            worker.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // polling again.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void poll() {
        while (running) {
            try {
                // The query carries the last seen id, 0 on a fresh install, so the server can
                // return only later notices.
                Api.Result r = Api.get("/api/notices?after=" + Prefs.noticeSeen(this));
                if (r.ok()) show(new JSONArray(r.body));
            } catch (Exception ignored) {
                // нет сети — проверим в следующий круг
            }
            // An interrupt from onDestroy ends the thread at once instead of waiting for the next
            // running check; the interrupt flag is restored before returning.
            try { Thread.sleep(20_000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void show(JSONArray notices) {
        int seen = Prefs.noticeSeen(this);
        int latest = seen;
        // Самый первый опрос только отмечает текущую ленту как прочитанную:
        // иначе при установке всплывут разом все старые записи.
        boolean baselined = Prefs.noticeReady(this);
        NotificationManager m = getSystemService(NotificationManager.class);
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.optJSONObject(i);
            if (n == null) continue;
            int id = n.optInt("id");
            // latest is taken over every entry, including those skipped below, so the first poll
            // still records the newest id. Example: seen 0, not baselined, ids 5, 7, 6 show
            // nothing and store 7; a later poll returning 7 and 8 shows only 8.
            if (id > latest) latest = id;
            if (!baselined || id <= seen || m == null) continue;

            Intent open = new Intent(this, ShopActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notice id is the request code, so each notice keeps its own PendingIntent
            // instead of FLAG_UPDATE_CURRENT rewriting one shared intent.
            PendingIntent pi = PendingIntent.getActivity(
                this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification note = new NotificationCompat.Builder(this, NEWS)
                .setSmallIcon(R.drawable.ic_stat_flower)
                .setContentTitle(n.optString("title"))
                .setContentText(n.optString("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.optString("body")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
            // The notification id is 3000 plus the notice id modulo 100000, so notice 123456 posts
            // as 26456 and a later notice with the same remainder replaces it.
            m.notify(3000 + id % 100_000, note);
        }
        // Writes only when the maximum moved or no baseline exists yet; an empty first response
        // still sets the baseline, so every later entry will be shown.
        if (latest != seen || !baselined) Prefs.markNotice(this, latest, true);
    }
}
