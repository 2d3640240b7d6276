/*
 * Robolectric tests of the update check against the in-process stub server: a newer build, or a
 * newer beta build when beta is asked for, is downloaded into the cache folder upd and offered
 * through a notification that opens the package for install, while an equal build downloads
 * nothing.
 */
package com.lorvito.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.app.rtt.settings.SmsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.TrackerServiceStub;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private TrackerServiceStub s;
    private File dir, apk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the one chosen.
        s = TrackerServiceStub.start(0);
        dir = new File(app.getCacheDir(), "upd");
        apk = new File(dir, "app.apk");
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private String version(int build, int betaBuild) {
        s.setVersion("{\"build\":" + build + ",\"url\":\"" + s.url() + "/download/app.apk\",\"beta_build\":" + betaBuild
                + ",\"beta_url\":\"" + s.url() + "/download/app.apk\"}");
        return s.url() + "/version.json";
    }

    private void check(int build, boolean beta, String url) throws Exception {
        // Waiting up to 20 seconds on the task's result lets the download finish on its worker
        // thread; idling the main looper then runs whatever the task posted back to it.
        new CheckVersionTask(app, build, 0, beta, dir.getPath(), true, 0).execute(url).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerBuildIsDownloadedAndOfferedForInstall() throws Exception {
        SmsUtils.updatePO(app, 100, false, dir.getPath(), true, version(101, 0));
        // updatePO gives no handle to wait on, so the loop polls up to 200 rounds of 50 ms, about
        // 10 seconds, for the first notification.
        for (int i = 0; i < 200 && notifications.size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(apk.length() > 0);
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        assertTrue(open.getData().getPath().endsWith(apk.getPath()));
    }

    @Test
    public void equalBuildDownloadsNothing() throws Exception {
        // Build 100 against server build 100 gives nothing; the beta build 200 is ignored because
        // beta is off.
        check(100, false, version(100, 200));
        assertFalse(apk.exists());
        assertEquals(0, notifications.size());
    }

    @Test
    public void betaFlagUsesBetaBuild() throws Exception {
        check(100, true, version(100, 101));
        assertTrue(apk.length() > 0);
        assertEquals(1, notifications.size());
    }
}
