/*
 * Hosts the Flutter engine for the app process and carries traffic both ways over one method
 * channel. The engine, the VPN plug-in and the channel are built together on first request.
 * onChannelReady then registers the update, pending-call, download and notification handlers.
 * Native events go out through sendToChannel, which passes them to MethodChannelHelper to deliver
 * once Dart is ready; these are launcher start, shortcut, deep link, notification tap, download
 * progress and referrer. Activity lifecycle callbacks, shared preferences and the current activity
 * are all handed to ActivityLifecycleHelper.
 */
package com.norvitix.free;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.plugin.vpn.VpnFlutterPlugin;
import io.plugin.vpn.VpnPluginProvider;

import java.util.HashMap;
import java.util.Map;

public class App extends Application implements InAppUpdateHost, ReferrerHost, VpnPluginProvider, Configuration.Provider {

    /**
     * Intent extra that carries a notification's id into MainActivity; showNotification writes it
     * and AppTest reads it back.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * Name of the one channel shared with Dart; AppTest records only outgoing calls on this name.
     */
    static final String CHANNEL_NAME = "com.norvitix.free/app";
    private static final String NOTIFICATION_CHANNEL_ID = "notifications";

    /**
     * These three stay null until getFlutterEngine first runs and are then set together, so other
     * code reaches them through the getters.
     */
    private FlutterEngine flutterEngine;
    private MethodChannel methodChannel;
    private VpnFlutterPlugin plugin;

    @Override
    public void onCreate() {
        super.onCreate();
        // Running this at process start means the lifecycle callbacks see the first activity's
        // events, and the referrer fetch starts without waiting for any UI.
        onHostReady();
    }

    @Override
    public void onHostReady() {
        ActivityLifecycleHelper.registerLifecycleCallbacks(this);
        InstallReferrerFetcher.fetchReferrer(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager takes this default configuration when it initialises from an application
        // that is a Configuration.Provider.
        return new Configuration.Builder().build();
    }

    @Override
    public Application getApplication() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Referrer and download state both live in these preferences; AppTest reads them back
        // through this method.
        return ActivityLifecycleHelper.getPreferences(this);
    }

    @Override
    public Activity getCurrentActivity() {
        return ActivityLifecycleHelper.getCurrentActivity(this);
    }

    // The engine, its plug-ins and the app channel are made once, on first use.
    public FlutterEngine getFlutterEngine() {
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            // The plug-in is attached before the channel exists, and onChannelReady runs last so
            // every handler it registers finds methodChannel already set.
            plugin = new VpnFlutterPlugin();
            flutterEngine.getPlugins().add(plugin);
            methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL_NAME);
            onChannelReady();
        }
        return flutterEngine;
    }

    @Override
    public MethodChannel getMethodChannel() {
        // Called only for its side effect: without it methodChannel is still null when this is the
        // first request.
        getFlutterEngine();
        return methodChannel;
    }

    @Override
    public VpnFlutterPlugin getPlugin() {
        getFlutterEngine();
        return plugin;
    }

    // The update handlers go first: the pending-calls handler shares their (hidden) name and must win.
    @Override
    public void onChannelReady() {
        InAppUpdateChannel.registerChannelHandlers(this);
        MethodChannelHelper.setupChannel(this);
        // The argument must be the URL as a String; any other type fails the cast before the
        // worker is touched.
        addMethodHandler("enqueueDownload", (call, result) -> {
            DownloadWorker.enqueueDownload(this, (String) call.arguments);
            result.success(null);
        });
        addMethodHandler("cancelDownload", (call, result) -> {
            DownloadWorker.cancelDownload(this);
            result.success(null);
        });
        addMethodHandler("clearDownloadState", (call, result) -> {
            DownloadWorker.clearDownloadState(this);
            result.success(null);
        });
        addMethodHandler("scheduleNotification", (call, result) -> {
            // Dart integers can arrive as Integer or Long, so the delay is read as Number. A
            // missing delay schedules with 0 ms, while 60000 from AppTest waits one minute.
            Number delay = call.argument("delay");
            NotificationWorker.scheduleNotification(this, call.argument("id"), call.argument("title"),
                    call.argument("message"), delay == null ? 0L : delay.longValue());
            result.success(null);
        });
        addMethodHandler("cancelNotification", (call, result) -> {
            // The argument is the bare notification id, the same id that was given to
            // scheduleNotification.
            NotificationWorker.cancelNotification(this, (Integer) call.arguments);
            result.success(null);
        });
    }

    @Override
    public void addMethodHandler(String method, MethodChannel.MethodCallHandler handler) {
        MethodChannelHelper.registerMethodHandler(this, method, handler);
    }

    @Override
    public void sendToChannel(String method, Object arguments) {
        MethodChannelHelper.invokeWhenReady(this, method, arguments);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        MethodChannelHelper.dispatchMethodCall(this, call, result);
    }

    public void onLauncherStart() {
        sendToChannel("onLauncherStart", null);
    }

    public void onShortcutAction() {
        sendToChannel("onShortcutAction", null);
    }

    public void onDeepLink(String code) {
        sendToChannel("onDeepLink", code);
    }

    public void onNotificationClick(int id, String action) {
        // Sent as a map, so a tap on notification 5 reaches Dart as one argument with keys id and
        // action.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("action", action);
        sendToChannel("onNotificationClick", arguments);
    }

    public void onDownloadProgress(int progress) {
        sendToChannel("onDownloadProgress", progress);
    }

    public void onFileDownloaded(String path) {
        sendToChannel("onFileDownloaded", path);
    }

    @Override
    public void onReferrerReceived(String referrer) {
        sendToChannel("onReferrerReceived", referrer);
    }

    @Override
    public void onReferrerFetchDone() {
    }

    // The update handler's result has already told Dart that the flow started.
    @Override
    public void onUpdateStarted() {
    }

    @Override
    public void onUpdateDownloaded() {
        InAppUpdateChannel.notifyInstallComplete(this);
    }

    @Override
    public void onUpdateFailed() {
        InAppUpdateChannel.notifyUpdateCancelled(this);
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the in-app update flow's result is handled here; other request codes are ignored.
        if (requestCode == UPDATE_REQUEST_CODE) {
            // RESULT_OK means the flow started. Any other code, including a cancel, reaches Dart
            // as a cancelled update through onUpdateFailed.
            if (resultCode == Activity.RESULT_OK) {
                onUpdateStarted();
            } else {
                onUpdateFailed();
            }
        }
    }

    void showNotification(Integer id, String title, String message) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Android accepts creating a channel that already exists, so doing it on every post keeps
        // the channel present without a separate check.
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT));
        // id must not be null: it is unboxed for the extra, the request code and notify.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra(EXTRA_NOTIFICATION_ID, id.intValue())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id as request code gives each notification id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when that id is posted again.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        manager.notify(id, notification);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // Each lifecycle callback is forwarded unchanged. ActivityLifecycleHelper decides which
        // activity is current; AppTest shows it is the resumed one until it is destroyed.
        ActivityLifecycleHelper.handleActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ActivityLifecycleHelper.handleActivityStarted(this, activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        ActivityLifecycleHelper.handleActivityResumed(this, activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        ActivityLifecycleHelper.handleActivityPaused(this, activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        ActivityLifecycleHelper.handleActivityStopped(this, activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        ActivityLifecycleHelper.handleActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ActivityLifecycleHelper.handleActivityDestroyed(this, activity);
    }
}
