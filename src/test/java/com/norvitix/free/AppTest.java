/*
 * Runs App under Robolectric with the Dart side simulated. Outgoing channel calls are recorded in
 * toDart as "method(arguments)", and callFromDart invokes handlers the way Dart would and returns
 * what they answered. Tests cover calls queued before Dart is ready and the launcher, shortcut,
 * deep-link and notification-tap events. They also cover the current activity, install-referrer
 * handling, the in-app update flow, and download and notification work run through WorkManager.
 * Static registries and the WorkManager singleton are reset around each test because they outlive
 * the application object.
 */
package com.norvitix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.instantapps.InstantApps;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Intent of a launch from the home screen, which MainActivity reports as onLauncherStart.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    App app;
    final List<String> toDart = new ArrayList<>();

    /**
     * Records the last answer. "no answer" remains when a handler never replies, and an error
     * becomes "error" followed by its code.
     */
    static class Answer implements MethodChannel.Result {
        Object value = "no answer";

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            value = "error " + code;
        }

        public void notImplemented() {
            value = "not implemented";
        }
    }

    // A new process: calls wait for Dart again, no activity is current.
    @Before
    public void setUp() {
        ChannelHost.ChannelRegistry.pendingCalls = new LinkedList<>();
        LifecycleHost.ActivityRef.currentActivity = null;
        app = (App) RuntimeEnvironment.getApplication();
        // Only traffic on the app channel is recorded, so calls on other channels never appear in
        // the expectations.
        app.getFlutterEngine().getDartExecutor().setDartListener((channel, call) -> {
            if (App.CHANNEL_NAME.equals(channel)) {
                toDart.add(call.method + "(" + call.arguments + ")");
            }
        });
    }

    // WorkManager's singleton outlives Robolectric's reset between tests.
    @After
    public void resetWorkManager() throws Exception {
        // Both static instance fields are cleared so the next test's WorkManager.getInstance
        // builds a new one for the new application.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // Work starts through the main thread and runs on WorkManager's own threads.
    WorkInfo awaitWork(String tag) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // Up to 250 rounds of 20 ms, about five seconds, before giving up.
        for (int i = 0; i < 250; i++) {
            // Idling runs what the work posted to the main thread, including channel sends such as
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
            // Only the first info for the tag is checked, which assumes one job per tag.
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                // One more idle delivers main-thread posts made as the work finished.
                shadowOf(Looper.getMainLooper()).idle();
                return infos.get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("work did not finish");
    }

    Object callFromDart(String method, Object arguments) {
        Answer answer = new Answer();
        // Goes through the engine's executor like a real Dart call, so handler lookup and release
        // of pending calls are the app's own.
        app.getFlutterEngine().getDartExecutor().callFromDart(App.CHANNEL_NAME, new MethodCall(method, arguments), answer);
        // Read right after the call, so only answers given synchronously are seen.
        return answer.value;
    }

    @Test
    public void launcherStartReachesDart() {
        // A launcher start queues onLauncherStart, but nothing is sent until Dart makes its first
        // pending-calls call.
        Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        assertTrue(toDart.isEmpty());
        // That first call answers null when no cookie is set, and it releases the queue.
        assertNull(callFromDart("", null));
        assertEquals(List.of("onLauncherStart(null)"), toDart);
    }

    @Test
    public void shortcutDeepLinkAndNotificationTapReachDart() {
        // Dart is made ready first so each intent's event goes straight out.
        callFromDart("", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(MainActivity.shortcutAction)).setup();
        // The deep-link code is taken from the URI's query, here X1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.norvitix.free://open?=X1")).addCategory(Intent.CATEGORY_BROWSABLE));
        controller.newIntent(new Intent().putExtra(App.EXTRA_NOTIFICATION_ID, 5));
        // The same notification extra delivered again from history must not be reported twice,
        // hence only one onNotificationClick in the expectations.
        controller.newIntent(new Intent().putExtra(App.EXTRA_NOTIFICATION_ID, 5).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(List.of("onShortcutAction(null)", "onDeepLink(X1)", "onNotificationClick({action=, id=5})"), toDart);
    }

    @Test
    public void resumedActivityIsCurrentUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        // setup runs through resume, which makes the activity current.
        assertSame(controller.get(), app.getCurrentActivity());
        controller.pause().stop().destroy();
        assertNull(app.getCurrentActivity());
    }

    @Test
    public void pendingCallsWaitForDartThenGoStraightAndTheCookieIsTakenOnce() {
        // Both calls are queued, in order, before Dart is ready.
        app.onDeepLink("a");
        app.onShortcutAction();
        InstantApps.getPackageManagerCompat(app).setInstantAppCookie("cookie".getBytes());
        assertTrue(toDart.isEmpty());
        // The first pending-calls call returns the instant-app cookie and flushes the queue; after
        // that, onDownloadProgress is sent at once.
        assertEquals("cookie", callFromDart("", null));
        app.onDownloadProgress(5);
        assertEquals(List.of("onDeepLink(a)", "onShortcutAction(null)", "onDownloadProgress(5)"), toDart);
        // The cookie is handed over only once, so a later call answers null.
        assertNull(callFromDart("", null));
    }

    @Test
    public void referrerFromThePlayStoreIsStoredAndSent() {
        // A Play Store package that exposes the install-referrer service, bound below to a stub
        // returning a fixed referrer.
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.android.vending";
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        PackageInfo store = new PackageInfo();
        store.packageName = service.packageName;
        store.versionCode = 80837300;
        store.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(service.packageName, service.name),
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle referrer = new Bundle();
                        referrer.putString("install_referrer", "utm_source=store");
                        return referrer;
                    }
                });
        // Runs the referrer fetch again now that the store package exists.
        app.onHostReady();
        shadowOf(Looper.getMainLooper()).idle();
        callFromDart("", null);
        // The referrer is both kept in shared preferences and sent to Dart.
        assertEquals("utm_source=store", app.getSharedPreferences().getString(ReferrerHost.referrerKey, null));
        assertEquals(List.of("onReferrerReceived(utm_source=store)"), toDart);
    }

    @Test
    public void referrerBroadcastIsStoredOnce() {
        callFromDart("", null);
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // Two referrer broadcasts: only the first is kept and sent.
        app.sendBroadcast(new Intent(broadcast).putExtra("", "first"));
        app.sendBroadcast(new Intent(broadcast).putExtra("", "second"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", app.getSharedPreferences().getString(ReferrerHost.referrerKey, null));
        assertEquals(List.of("onReferrerReceived(first)"), toDart);
    }

    @Test
    public void flexibleUpdateStartsWithTheCurrentActivityAndReportsItDownloaded() {
        callFromDart("", null);
        Activity activity = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        AppUpdateManager store = AppUpdateManagerFactory.create(app);
        store.setUpdateAvailable(2);
        // The update state is pointed at the test's manager, which reports an available update.
        InAppUpdateHost.UpdateState.updateManager = store;
        Answer answer = new Answer();
        store.getAppUpdateInfo().addOnSuccessListener(info -> InAppUpdateHost.UpdateState.onUpdateInfo(app,
                new MethodCall("", Map.of("", AppUpdateType.FLEXIBLE)), answer, info));
        // A FLEXIBLE request answers true once the flow is started for a result on the current
        // activity.
        assertEquals(true, answer.value);
        assertEquals(111, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        // The entry with null arguments is the report that the update was downloaded.
        assertEquals(List.of("onLauncherStart(null)", "(null)"), toDart);

        InAppUpdateChannel.registerChannelHandlers(app);
        // Calling the registered update handler then completes the install, after which the store
        // reports INSTALLED.
        ChannelHost.ChannelRegistry.handlers.get("").onMethodCall(new MethodCall("", null), new Answer());
        store.getAppUpdateInfo().addOnSuccessListener(info -> assertEquals(InstallStatus.INSTALLED, info.installStatus()));
    }

    @Test
    public void noUpdateAnswersFalseAndACancelledFlowIsReported() {
        callFromDart("", null);
        Activity activity = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        AppUpdateManager store = AppUpdateManagerFactory.create(app);
        InAppUpdateHost.UpdateState.updateManager = store;
        MethodCall immediate = new MethodCall("", Map.of("", AppUpdateType.IMMEDIATE));
        Answer answer = new Answer();
        store.getAppUpdateInfo().addOnSuccessListener(info -> InAppUpdateHost.UpdateState.onUpdateInfo(app, immediate, answer, info));
        // With no update available, IMMEDIATE answers false and no flow starts.
        assertEquals(false, answer.value);

        store.setUpdateAvailable(2);
        store.getAppUpdateInfo().addOnSuccessListener(info -> InAppUpdateHost.UpdateState.onUpdateInfo(app, immediate, answer, info));
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result from the flow reaches Dart as the entry with null arguments.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("onLauncherStart(null)", "(null)"), toDart);
    }

    @Test
    public void downloadRequestsTheUrlAndSendsProgress() throws Exception {
        callFromDart("", null);
        try (MockWebServer server = new MockWebServer()) {
            // A local server serves one 200 response; port 0 lets it pick a free port.
            server.enqueue(new MockResponse().setBody("file contents"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            // The download handler answers null at once, and the work runs afterwards.
            assertNull(callFromDart("enqueueDownload", server.url("/file.bin").toString()));
            WorkInfo work = awaitWork(DownloadWorker.class.getName());
            assertEquals("/file.bin", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            // Progress 0 is sent before the write and is the only progress the test sees.
            assertEquals(List.of("onDownloadProgress(0)"), toDart);
            // The hidden file name makes the file the download folder itself, so the write fails.
            assertEquals(WorkInfo.State.FAILED, work.getState());
        }
    }

    @Test
    public void anErrorStatusIsNotWrittenAsTheDownload() throws Exception {
        callFromDart("", null);
        try (MockWebServer server = new MockWebServer()) {
            // A 404 response must fail the work without sending any progress to Dart.
            server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            callFromDart("enqueueDownload", server.url("/file.bin").toString());
            assertEquals(WorkInfo.State.FAILED, awaitWork(DownloadWorker.class.getName()).getState());
            assertEquals(1, server.getRequestCount());
            assertTrue(toDart.isEmpty());
        }
    }

    @Test
    public void emptyUrlFailsWithoutARequestAndClearingDropsTheProgress() throws Exception {
        callFromDart("", null);
        callFromDart("enqueueDownload", "");
        // The work fails before any progress is sent.
        assertEquals(WorkInfo.State.FAILED, awaitWork(DownloadWorker.class.getName()).getState());
        assertTrue(toDart.isEmpty());
        // A stored progress value must be removed by clearDownloadState.
        app.getSharedPreferences().edit().putLong("", 42).commit();
        callFromDart("clearDownloadState", null);
        assertTrue(!app.getSharedPreferences().contains(""));
    }

    @Test
    public void scheduledNotificationIsPostedAfterItsDelayAndOpensMainActivity() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The delay is in milliseconds, so 60_000 means one minute.
        callFromDart("scheduleNotification", Map.of("id", 7, "title", "Title", "message", "Text", "delay", 60_000));
        WorkManager.getInstance(app).getWorkInfosByTag("7").get(); // the enqueue has run: the delay counts from here
        // At 30 s the notification must not be posted yet; 31 s more passes the 60 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(manager).getNotification(7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        awaitWork("7");
        // The hidden Data keys are all "": the message overwrites the id and the title, so it posts as 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Text", shadowOf(notification).getContentTitle());
        // The content intent opens MainActivity with the notification id as an extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(0, opens.getIntExtra(App.EXTRA_NOTIFICATION_ID, -1));
    }

    @Test
    public void notificationCancelledBeforeItsDelayIsNotPosted() throws Exception {
        callFromDart("scheduleNotification", Map.of("id", 8, "title", "Title", "message", "Text", "delay", 60_000));
        // Cancelling by id before the delay ends leaves the work CANCELLED, and nothing is posted
        // even after 61 s.
        callFromDart("cancelNotification", 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(WorkInfo.State.CANCELLED, awaitWork("8").getState());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
