/*
 * Schedules a notification to appear after a delay using WorkManager, and cancels such
 * notifications by id. scheduleNotification puts the id, title and message into the input data and
 * tags the request with a prefix plus the id. cancelNotification cancels every request carrying
 * that tag, so all pending requests for one id go together. Once the delay passes, doWork reads
 * the data back and posts App.showNotification to the main thread.
 */
package com.norvitix.free;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class NotificationWorker extends Worker {

    private static final String tagPrefix = decodeString(new byte[]{}, 45);
    private static final String notificationIdKey = decodeString(new byte[]{}, 11);
    private static final String titleKey = decodeString(new byte[]{}, 111);
    private static final String messageKey = decodeString(new byte[]{}, 93);

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    static void cancelNotification(Context context, Integer nid) {
        WorkManager instance = WorkManager.getInstance(context);
        // Builds the same tag as scheduleNotification; for id 7 that is the prefix followed by
        // "7".
        instance.cancelAllWorkByTag(tagPrefix + nid);
    }

    private void showNotification(Integer nid, String title, String message) {
        ((App) getApplicationContext()).showNotification(nid, title, message);
    }

    static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }

    /**
     * nid and delay are unboxed, so a null for either throws NullPointerException. Plain enqueue
     * is not unique, so several requests for the same id can be pending at once.
     */
    static void scheduleNotification(Context context, Integer nid, String title, String message, Long delay) {
        Data data = new Data.Builder()
                .putInt(notificationIdKey, nid)
                .putString(titleKey, title)
                .putString(messageKey, message).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .addTag(tagPrefix + nid)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(data).build();
        WorkManager instance = WorkManager.getInstance(context);
        instance.enqueue(workRequest);
    }

    @Override
    public @NonNull
    ListenableWorker.Result doWork() {
        // A missing id reads as 0.
        Integer nid = getInputData().getInt(notificationIdKey, 0);
        String title = getInputData().getString(titleKey);
        String message = getInputData().getString(messageKey);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Returns success right after posting, so the work result does not reflect whether the
        // notification was shown.
        mainHandler.post(() -> showNotification(nid, title, message));
        return ListenableWorker.Result.success();
    }
}
