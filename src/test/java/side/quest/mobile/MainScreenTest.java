/*
 * Tests the main screen and the services it starts, without the portal. One test checks start-up:
 * old temp downloads are removed, the version and site are shown, the splash hides, the welcome
 * stays dismissed and the icon turns from red to green on connect. Others check the foreground
 * notifications and the shutdown screen, the buttons and store links, back handling with the
 * WebView's history, and the go-to-URL intent.
 */
package side.quest.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTest {
    @Test
    public void startShowsTheMainScreen() throws Exception {
        // Files in tmp_download are pruned at launch by age: one 25 hours old goes, one just
        // created stays.
        File tmp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmp_download");
        tmp.mkdirs();
        File old = new File(tmp, "old.apk"), fresh = new File(tmp, "fresh.apk");
        old.createNewFile();
        fresh.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);

        MainActivity main = launch(MainActivity.class).get();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // The version line shows version name and code.
        assertEquals("Version 1.0 Build 1", ((TextView) main.findViewById(R.id.versioncode)).getText().toString());
        assertEquals(ServerUrls.siteUrl, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splashScreen).getVisibility());
        // One second of main-looper time is enough for the splash to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.splashScreen).getVisibility());

        assertEquals(View.VISIBLE, main.findViewById(R.id.welcomeScreen).getVisibility());
        main.findViewById(R.id.dismissWelcome).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.welcomeScreen).getVisibility());
        // A second launch still hides the welcome, so the dismissal outlives the activity.
        MainActivity again = launch(MainActivity.class).get();
        assertEquals(View.GONE, again.findViewById(R.id.welcomeScreen).getVisibility());

        ImageView icon = again.findViewById(R.id.connected_icon);
        // Red means not connected; after connect the same filter becomes #61B948.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        assertEquals(View.VISIBLE, again.findViewById(R.id.showConnectMessage).getVisibility());
        connect();
        waitFor("green icon", () -> new PorterDuffColorFilter(Color.parseColor("#61B948"), PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter()));
        assertEquals(View.GONE, again.findViewById(R.id.showConnectMessage).getVisibility());
        assertTrue(screen(again).contains("Connected!"));
    }

    @Test
    public void servicesRunInTheForegroundWithOpenAndStop() throws Exception {
        MainActivity main = launch(MainActivity.class).get();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService returns services in the order they were started, so the activity
        // starts ADBService before TransferQueueService.
        assertEquals(ADBService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TransferQueueService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The queue's notification has two actions: index 0 opens MainActivity and index 1 is
        // "Stop service".
        Notification notification = shadowOf(queue).getLastForegroundNotification();
        assertEquals("Stop service", notification.actions[1].title.toString());
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(adb).getLastForegroundNotification().actions[0].title.length() > 0);

        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // A tap before both services have reported in is ignored.
        ActivityController<ShutdownActivity> shutdown = Robolectric.buildActivity(ShutdownActivity.class, stop).create();
        shutdown.get().findViewById(R.id.shutdown).performClick();
        assertFalse(shutdown.get().isFinishing());
        // Finishing the lifecycle lets the activity bind both services, after which its two
        // service fields are set.
        shutdown.start().postCreate(null).resume().visible();
        waitFor("bound", () -> shutdown.get().adbService != null && shutdown.get().transferQueueService != null);
        shutdown.get().findViewById(R.id.shutdown).performClick();
        // The tap stops both services themselves and their foreground state, and no notification
        // is left.
        assertTrue(shadowOf(adb).isStoppedBySelf() && shadowOf(queue).isStoppedBySelf());
        assertTrue(shadowOf(adb).isForegroundStopped() && shadowOf(queue).isForegroundStopped());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shutdown.get().isFinishing());
    }

    @Test
    public void buttonsOpenWhatTheyName() throws Exception {
        MainActivity main = launch(MainActivity.class).get();
        WebView web = main.findViewById(R.id.webview);
        main.findViewById(R.id.apps_button).performClick();
        // The apps button loads the site's /all-apps page in the same WebView.
        assertEquals(ServerUrls.siteUrl + "/all-apps", shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.home_button).performClick();
        assertEquals(ServerUrls.siteUrl, shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.tools_button).performClick();
        // Tools, downloads and Wi-Fi each start their own activity, which is checked in the order
        // clicked.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.downloads_button).performClick();
        assertEquals(DownloadsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.wifi_button).performClick();
        assertEquals(WifiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        String store = "https://www.oculus.com/experiences/quest/123";
        // A store page link is handled by the app, which hands it to another app with ACTION_VIEW
        // instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, store));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(store, view.getDataString());
    }

    @Test
    public void backTwiceOnHomeExitsElseWebViewGoesBack() throws Exception {
        MainActivity main = launch(MainActivity.class).get();
        WebView web = main.findViewById(R.id.webview);
        // Android's WebView reports the home page with a trailing slash.
        shadowOf(web).pushEntryToHistory(ServerUrls.siteUrl + "/");
        // History ends on an app page, so the first back goes back in the WebView rather than
        // counting toward exit.
        shadowOf(web).pushEntryToHistory(ServerUrls.siteUrl + "/apps/1");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        main.onBackPressed();
        // The second back is on home: once the looper runs, the screen shows a notice instead of
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(screen(main).contains("Please click BACK again to exit"));
        main.onBackPressed();
        // The third back, right after the notice, finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void goToUrlIntentLoadsItsUrl() throws Exception {
        ActivityController<MainActivity> main = launch(MainActivity.class);
        main.newIntent(new Intent(MainActivity.actionGoToUrl).putExtra(Intent.EXTRA_TEXT, "example.org/page"));
        assertEquals("https://example.org/page", shadowOf((WebView) main.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
