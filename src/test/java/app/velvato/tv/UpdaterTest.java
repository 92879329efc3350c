/*
 * Tests the APK updater under Robolectric against ServerStub, which answers /api/config from its
 * config field and serves target/update.apk under /dl/. An update starts either from the page's
 * updateApk call or from the main screen's own check of the given server. Either way, the download
 * should end in a committed PackageInstaller session for the app's package, which committed()
 * confirms through Updater's static fields and the shadow session. The automatic cases check that
 * nothing is committed while the main screen is in front, and that a commit follows its stop or,
 * with forceTap, the player's stop. Without the install permission, the app must ask for it and
 * download nothing.
 */
package app.velvato.tv;

import static app.velvato.tv.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 and 10: "update now" and the automatic update, against the update server's stand-in
 *  serving the versionCode 2 APK that the build makes. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private ServerStub server;
    private PackageInstaller installer;

    @Before public void start() throws Exception {
        // Robolectric's installer keeps every session it creates, so an empty list means no
        // install was started.
        installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        server = new ServerStub();
        server.apk = new File("target/update.apk");
    }

    @After public void stop() throws Exception { server.stop(); }

    private static void installPermission(boolean granted) {
        // Sets what canRequestPackageInstalls() reports, which decides between the permission step
        // and a download.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    /** Waits for the committed session of the app's own package, holding the downloaded APK. */
    private PackageInstaller.SessionInfo committed() throws Exception {
        until("a session", () -> !installer.getAllSessions().isEmpty());
        PackageInstaller.SessionInfo s = installer.getAllSessions().get(0);
        // The shadow session's statusReceiver is set only by commit(), so a non-null field marks
        // the commit, not just the creation.
        until("the commit", () -> ReflectionHelpers.getField(Shadow.extract(open(s.getSessionId())), "statusReceiver") != null);
        assertEquals("app.velvato.tv", s.getAppPackageName());
        // Updater.ready holds the downloaded file, and a versionCode of 2 read from it shows the
        // whole APK arrived.
        File apk = ReflectionHelpers.getStaticField(Updater.class, "ready");
        assertEquals(2, RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).getLongVersionCode());
        return s;
    }

    private PackageInstaller.Session open(int id) {
        try { return installer.openSession(id); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The main screen after its automatic check has downloaded the newer APK, left for later. */
    private Page downloaded() throws Exception {
        installPermission(true);
        // Version 1.0.1 with apk_auto true makes the main screen's own check fetch the APK without
        // the page asking.
        server.config = new JSONObject().put("apk_version", "1.0.1").put("apk_auto", true).put("apk_url", "/dl/velvato.apk");
        Page p = new Page(server.url());
        // ready turns non-null once the download ends, and idling the main looper runs whatever
        // the updater posted.
        until("the update downloaded", () -> ReflectionHelpers.getStaticField(Updater.class, "ready") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    @Test public void updateNowDownloadsAndInstalls() throws Exception {
        installPermission(true);
        Page p = new Page(server.url());
        p.js.updateApk(server.url() + "/dl/velvato.apk");
        // The download must report pct 100 before the install step is reported.
        p.await("window.onApkUpdate(", "\"step\":\"download\"", "\"pct\":100");
        p.await("window.onApkUpdate(", "\"step\":\"install\"");
        committed();
        // Android's status broadcast, played before the one without a status that Robolectric's installer queues.
        BroadcastReceiver status = ReflectionHelpers.getStaticField(Updater.class, "receiver");
        // The receiver is the one Updater registered, and STATUS_SUCCESS must become the page's
        // done step.
        status.onReceive(p.activity, new Intent("app.velvato.tv.INSTALL_DONE")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        p.await("window.onApkUpdate(", "\"step\":\"done\"");
    }

    @Test public void updateNowAsksForThePermission() throws Exception {
        installPermission(false);
        Page p = new Page(server.url());
        p.js.updateApk(server.url() + "/dl/velvato.apk");
        // Without permission the updater stops at this step and opens the system's unknown-sources
        // screen for this package.
        p.await("window.onApkUpdate(", "\"step\":\"permission\"");
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(p.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.getAction());
        assertEquals("package:app.velvato.tv", ask.getDataString());
        // The APK path was never requested, so nothing was downloaded.
        assertFalse(server.paths.contains("/dl/velvato.apk"));
    }

    @Test public void automaticUpdateInstallsInTheBackground() throws Exception {
        Page p = downloaded();
        // Downloaded but not installed while the main screen is in front.
        assertTrue(installer.getAllSessions().isEmpty());
        // Stopping the main screen is what lets the background install commit.
        p.controller.pause().stop();
        committed();
    }

    @Test public void confirmationOpensWhenThePlayerCloses() throws Exception {
        Page p = downloaded();
        ReflectionHelpers.setStaticField(Updater.class, "forceTap", true);   // the system asked for a tap before
        // The player starts while the main screen pauses and stops. The main screen returns before
        // the player stops, and the commit is awaited only after that stop.
        p.controller.pause();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", "https://cdn.example/f.mp4")).setup();
        p.controller.stop();
        player.pause();
        p.controller.restart().resume();
        player.stop();
        committed();
    }

    @Test public void nothingToInstallWhenNotNewerOrNotAutomatic() throws Exception {
        installPermission(true);
        // 1.0.0 is not treated as newer, so nothing is fetched even though a URL is given.
        server.config = new JSONObject().put("apk_version", "1.0.0").put("apk_url", "/dl/velvato.apk");
        new Page(server.url()).controller.pause().stop();
        until("the first check", () -> server.paths.contains("/api/config"));
        // A newer version without apk_auto must not be downloaded on its own.
        server.config = new JSONObject().put("apk_version", "1.0.1").put("apk_auto", false);
        Page p = new Page(server.url());
        // Both screens must have read the config before the absence of a download means anything.
        until("both checks", () -> server.paths.stream().filter("/api/config"::equals).count() == 2);
        Thread.sleep(300);
        p.controller.pause().stop();
        // Stopping and idling gives any pending background install its chance before asserting
        // none happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.paths.contains("/dl/velvato.apk"));
        assertTrue(installer.getAllSessions().isEmpty());
    }
}
