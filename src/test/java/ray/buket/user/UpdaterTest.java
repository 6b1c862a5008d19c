package ray.buket.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ray.buket.user.StandIn.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule public final StandIn server = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = new File(app.getCacheDir(), "updates/user.apk");
    /**
     * part.apk is where the test registers the archive info, so the signer check reads it from
     * there. user.apk is the file the installer is given.
     */
    private final File part = new File(app.getCacheDir(), "updates/part.apk");
    private ShadowPackageManager packages;

    private static SigningInfo signedBy(String hex) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    /**
     * Registers the package info and signer that the package manager reports for part.apk, which
     * is what the signer comparison reads.
     */
    private void downloadSignedBy(String hex) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signedBy(hex);
        packages.setPackageArchiveInfo(part.getPath(), archive);
    }

    /** The server offers versionCode 2 of a 100000-byte APK; the installed app is 1, signed by 0102. */
    @Before public void newerVersion() throws Exception {
        server.edit(d -> d.getJSONObject("update").put("versionCode", 2));
        Files.write(new File(server.files, "user.apk").toPath(), new byte[100_000]);
        packages = shadowOf(app.getPackageManager());
        // Sets the installed app's signer. The matching downloadSignedBy call after it makes the
        // default case pass the check.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("0102");
        downloadSignedBy("0102");
        packages.setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider keeps the roots it found first, but each test has a cache folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is made accessible before the map is read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Waits until an activity start has been recorded, then takes it from the queue so a later
     * check sees only new starts.
     */
    private static Intent started(Activity a) throws InterruptedException {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertInstaller(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer is given a content URI under the ray.buket.user.files authority, never a
        // file path. The read grant lets it open the file.
        assertEquals("content://ray.buket.user.files/updates/user.apk", i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void cached(int bytes) throws Exception {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[bytes]);
    }

    @Test public void resumeOpensTheInstallerForANewerVersion() throws Exception {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // The APK is downloaded in the background, so the installer intent appears only after
        // await, and the kept file has the full 100,000 bytes.
        assertInstaller(started(a));
        assertEquals(100_000, apk.length());
    }

    @Test public void withoutInstallPermissionSettingsFirstThenInstallerOnResume() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class).setup();
        Intent settings = started(c.get());
        // Without install permission, the app first opens the unknown-sources settings screen for
        // its own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ray.buket.user", settings.getData().toString());
        packages.setCanRequestPackageInstalls(true);
        // Once the permission has been granted, returning to the activity opens the installer.
        c.pause().resume();
        assertInstaller(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test public void otherSignerIsDeletedAndNotInstalled() throws Exception {
        downloadSignedBy("0a0b");
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // The test reads Updater's static busy flag through reflection to know when the background
        // run has ended. Waiting for something that never happens would not work here.
        Field busy = Updater.class.getDeclaredField("busy");
        busy.setAccessible(true);
        await(() -> {
            try {
                return !busy.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // With a different signer, neither the partial download nor user.apk remains.
        assertFalse(part.exists() || apk.exists());
        // The looper is idled once more so that any start posted at the very end would be recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void sameVersionClearsTheCache() throws Exception {
        // An offered version equal to the installed one clears the cache, both the APK and the
        // version marker file.
        server.edit(d -> d.getJSONObject("update").put("versionCode", 1));
        cached(100_000);
        File marker = new File(apk.getParentFile(), "version");
        Files.write(marker.toPath(), "1".getBytes());
        Robolectric.buildActivity(ShopActivity.class).setup();
        await(() -> !apk.exists() && !marker.exists());
    }

    @Test public void withoutScreenUpdateActivityAndOneNotificationPerVersion() throws Exception {
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // sync(app, true) runs without an activity: it starts UpdateActivity from the application
        // and posts notification 8.
        Updater.sync(app, true);
        await(() -> shadowOf(notes).getNotification(8) != null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), screen.getComponent().getClassName());
        Notification n = shadowOf(notes).getNotification(8);
        assertEquals("Обновление Букетный рай", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(UpdateActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Clearing the notifications makes any second notification for version 2 visible.
        notes.cancelAll();
        Updater.sync(app, true);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The start is awaited first. The short sleep then gives a notification, if one were
        // posted, time to appear, since an absence cannot be awaited.
        Thread.sleep(200);
        assertNull(shadowOf(notes).getNotification(8));
    }

    @Test public void updateActivityInstallsTheCachedApkAndFinishes() throws Exception {
        cached(100_000);
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // UpdateActivity hands an already cached APK straight to the installer and then finishes.
        assertInstaller(shadowOf(u).getNextStartedActivity());
        assertTrue(u.isFinishing());
    }
}
