/*
 * Updates the app outside a store: it reads a server manifest, downloads a higher versionCode into
 * the app cache, compares the APK's signers with the installed package's and then offers
 * installation. sync throttles calls and runs pull on a new thread; pull either posts install to
 * the calling Activity's UI thread or, without one, starts UpdateActivity and posts a notification
 * that also leads there. Static fields shared across those threads hold the last sync time, a busy
 * guard, the version already prompted and an APK waiting for the unknown-sources permission, which
 * resume picks up when an Activity comes back.
 */
package ray.buket.user;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Обновление приложения в обход магазина: сверяет версию по /user.json,
 * скачивает APK в кэш и предлагает его установить.
 */
public final class Updater {
    private static final String CHANNEL = "updates";
    private static final int NOTICE = 8;
    /**
     * Two minutes in milliseconds, 120000.
     */
    private static final long GAP = 2 * 60 * 1000;

    private static volatile long last;
    private static volatile boolean busy;
    private static volatile int prompted;
    /**
     * Set by install when the install permission is missing and consumed by resume.
     */
    private static File waiting;

    private Updater() {}

    public static void sync(Context c, boolean force) {
        // A sync already in progress wins; calls made meanwhile are dropped, not queued.
        if (busy) return;
        // Example: last = 1000 and now = 91000 without force returns, since 90000 ms is below GAP.
        if (!force && System.currentTimeMillis() - last < GAP) return;
        // Явный запрос снова разрешает показать окно установки.
        if (force) prompted = 0;
        busy = true;
        // last is stamped before the thread starts, so a failed attempt also counts toward the
        // gap.
        last = System.currentTimeMillis();
        // The thread keeps only the application context; the Activity goes along only when c is
        // one, for the UI prompt.
        Context app = c.getApplicationContext();
        boolean interactive = c instanceof Activity;
        new Thread(() -> {
            try {
                pull(app, interactive ? (Activity) c : null);
            } catch (Exception ignored) {
                // следующий опрос повторит сам
            } finally {
                // Cleared on success and on failure alike, so the next sync is not blocked.
                busy = false;
            }
        }).start();
    }

    public static void resume(Activity act) {
        File f = waiting;
        // Nothing happens if the file has since been removed, for example by clear after the
        // update installed, or if the Activity is closing.
        if (f == null || !f.isFile() || act.isFinishing()) return;
        // While the permission is still missing, waiting stays set so a later resume can try
        // again.
        if (!act.getPackageManager().canRequestPackageInstalls()) return;
        waiting = null;
        openInstaller(act, f);
    }

    public static void installFrom(Activity act) {
        // ready only checks that the cached file exists and is at least 100000 bytes; otherwise no
        // installer opens.
        File apk = ready(act);
        if (apk == null) return;
        install(act, apk);
    }

    private static void pull(Context c, Activity user) throws Exception {
        Api.Result r = Api.get("/user.json");
        if (!r.ok()) return;
        JSONObject manifest = new JSONObject(r.body);
        int serverCode = manifest.optInt("versionCode", 0);
        // At or below the installed code the cached APK and marker are deleted, so a finished
        // update leaves nothing in the cache.
        if (serverCode <= localCode(c)) {
            clear(c);
            return;
        }
        File ready = ready(c);
        File mark = marker(c);
        // The marker holds the versionCode of the cached APK. Example: marker "41" with server 42
        // triggers a download, while marker "42" with the file present reuses it.
        if (ready == null || !String.valueOf(serverCode).equals(read(mark))) {
            String rel = manifest.optString("url", "/user.apk");
            ready = fetch(c, rel);
            // Written only after fetch returns, so a failed download keeps the old marker and the
            // next pull tries again.
            write(mark, String.valueOf(serverCode));
        }
        String name = manifest.optString("versionName", String.valueOf(serverCode));
        // На открытом экране окно установки показываем один раз на версию.
        final File apk = ready;
        if (user != null && !user.isFinishing()) {
            // prompted lives only in memory and is reset by a forced sync, so the prompt returns
            // after a process restart or a manual check.
            if (prompted == serverCode) return;
            prompted = serverCode;
            // install starts Activities, so it is posted to the UI thread rather than run on this
            // worker.
            user.runOnUiThread(() -> install(user, apk));
        } else {
            // Без экрана поднимаем экран обновления и показываем уведомление.
            openUpdateScreen(c);
            // notify posts at most once per versionCode, tracked through Prefs so it holds across
            // restarts.
            notify(c, name, serverCode);
        }
    }

    /** Поднять сам экран обновления. */
    private static void openUpdateScreen(Context c) {
        Intent i = new Intent(c, UpdateActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (Exception ignored) {
            // запуск из фона бывает запрещён — останется уведомление
        }
    }

    private static void install(Activity act, File apk) {
        // Without the unknown-sources permission the APK is parked in waiting and this package's
        // settings page opens; resume continues once an Activity resumes.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            waiting = apk;
            Uri src = Uri.parse("package:" + act.getPackageName());
            act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, src));
            return;
        }
        openInstaller(act, apk);
    }

    private static void openInstaller(Activity act, File apk) {
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        String authority = act.getPackageName() + ".files";
        Uri uri = FileProvider.getUriForFile(act, authority, apk);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without any file access of its
        // own.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(i);
    }

    private static void notify(Context c, String name, int code) {
        if (Prefs.otaNotified(c) == code) return;
        Prefs.setOtaNotified(c, code);
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) return;
        // Creating a channel that already exists is allowed, so it is done on every post.
        m.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Обновления", NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(c, UpdateActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code and notification id mean a newer version replaces the earlier
        // notification.
        PendingIntent pi = PendingIntent.getActivity(
            c, NOTICE, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_flower)
            .setContentTitle("Обновление Букетный рай")
            .setContentText("Версия " + name + " готова. Нажмите «Установить».")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        m.notify(NOTICE, b.build());
    }

    private static final String HOST = Api.HOST;
    private static final String TRUSTED = HOST + "/user";

    private static File fetch(Context c, String relative) throws Exception {
        // Absolute addresses are kept as given and relative ones get HOST in front; either way the
        // result must start with TRUSTED, so "/user.apk" passes and "/other.apk" throws.
        String addr = (relative.startsWith("http://") || relative.startsWith("https://"))
            ? relative : HOST + relative;
        if (!addr.startsWith(TRUSTED)) throw new IllegalArgumentException("address");
        HttpURLConnection con = (HttpURLConnection) new URL(addr).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(120_000);
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        con.setInstanceFollowRedirects(false);
        // Не брать APK из кэша.
        con.setRequestProperty("Cache-Control", "no-cache");
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new IllegalStateException("download");
        }
        // Downloads into part.apk; only a whole, verified file replaces the cached user.apk.
        File file = new File(dir(c), "part.apk");
        try (InputStream in = con.getInputStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            con.disconnect();
        }
        // A short file is left in part.apk, where ready never looks.
        if (file.length() < 100_000) throw new IllegalStateException("short");
        // The file is deleted on a mismatch, and the cached user.apk stays as it was.
        if (!signedLikeUs(c, file)) {
            file.delete();
            throw new IllegalStateException("signature");
        }
        File apk = new File(dir(c), "user.apk");
        Files.move(file.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    /** APK должен быть этим же пакетом и подписан тем же ключом, что и установленное приложение. */
    private static boolean signedLikeUs(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            String pkg = c.getPackageName();
            // From API 28 signing info carries the rotation history: a single-signer APK passes
            // when its history contains every current signer of the installed app, a multi-signer
            // one only when both signer sets are equal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo own = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                // The package name must match as well, so another app's APK signed with the same
                // key fails.
                if (a == null || !pkg.equals(a.packageName) || a.signingInfo == null || own.signingInfo == null) return false;
                SigningInfo s = a.signingInfo;
                List<Signature> mine = Arrays.asList(own.signingInfo.getApkContentsSigners());
                if (mine.isEmpty()) return false;
                if (s.hasMultipleSigners())
                    return new HashSet<>(Arrays.asList(s.getApkContentsSigners())).equals(new HashSet<>(mine));
                Signature[] history = s.getSigningCertificateHistory();
                return history != null && Arrays.asList(history).containsAll(mine);
            }
            // Before API 28 the legacy signature arrays are compared as sets, ignoring order and
            // duplicates.
            PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (a == null || !pkg.equals(a.packageName) || a.signatures == null || a.signatures.length == 0
                || own.signatures == null) return false;
            return new HashSet<>(Arrays.asList(a.signatures)).equals(new HashSet<>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    private static File ready(Context c) {
        File apk = new File(dir(c), "user.apk");
        return (apk.isFile() && apk.length() >= 100_000) ? apk : null;
    }

    private static File marker(Context c) {
        return new File(dir(c), "version");
    }

    private static File dir(Context c) {
        File d = new File(c.getCacheDir(), "updates");
        // Created on demand, so every path built through dir can be written without further
        // checks.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    private static void clear(Context c) {
        File apk = new File(dir(c), "user.apk");
        File mark = marker(c);
        File part = new File(dir(c), "part.apk");
        if (apk.exists()) apk.delete();
        if (mark.exists()) mark.delete();
        if (part.exists()) part.delete();
    }

    /**
     * A missing or unreadable marker yields "", which never equals a versionCode string and
     * therefore forces a download in pull.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()),
                StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static void write(File f, String v) throws Exception {
        Files.write(f.toPath(), v.getBytes(StandardCharsets.UTF_8));
    }

    private static long localCode(Context c) throws Exception {
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        // From API 28 the long version code is read; older versions use the int versionCode field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
        return pi.versionCode;
    }
}
