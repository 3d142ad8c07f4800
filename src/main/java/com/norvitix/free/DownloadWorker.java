/*
 * Downloads one file from a URL as unique WorkManager work and can resume a partial download
 * across runs. enqueueDownload returns early when the unique work is already running or enqueued.
 * doWork streams the body into a file and posts percentage progress to App on the main thread.
 * When the worker is stopped or an IO error occurs, saveProgress stores the byte count reached in
 * preferences; the constructor reads it back, and the next run skips that many bytes and appends.
 * clearDownloadState removes both the count and the file.
 */
package com.norvitix.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class DownloadWorker extends Worker {

    private static final String uniqueWorkName = decodeString(new byte[]{}, 79);
    private static final String urlKey = decodeString(new byte[]{}, 59);
    private static final String progressKey = decodeString(new byte[]{}, 83);
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private BufferedSource responseSource;
    private OutputStream outputStream;
    /**
     * Number of bytes already in the file; it starts from the saved value, and saveProgress resets
     * it to 0 after storing it.
     */
    private long downloadedBytes;

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The cast requires the context passed in to be the App instance.
        preferences = ((App) context).getSharedPreferences();
        downloadedBytes = preferences.getLong(progressKey, 0);
    }

    static void enqueueDownload(Context context, String downloadUrl) {
        WorkManager instance = WorkManager.getInstance(context);
        try {
            // The lookup blocks on the future. Any failure in it is ignored and the request is
            // enqueued anyway; KEEP also makes enqueueUniqueWork do nothing while unfinished work
            // with this name exists.
            List<WorkInfo> workInfoList = instance.getWorkInfosForUniqueWork(uniqueWorkName).get();
            for (WorkInfo workInfo : workInfoList) {
                if (WorkInfo.State.RUNNING == workInfo.getState() || WorkInfo.State.ENQUEUED == workInfo.getState()) {
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        Data inputData = new Data.Builder().putString(urlKey, downloadUrl).build();
        // The linear one-second backoff would only apply to a retry result, and doWork returns
        // only success or failure.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
                .setInputData(inputData)
                .build();
        instance.enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, workRequest);
    }

    static void cancelDownload(Context context) {
        WorkManager instance = WorkManager.getInstance(context);
        instance.cancelUniqueWork(uniqueWorkName);
    }

    /**
     * Removes the saved count and the file so the next download starts at byte 0; if deletion
     * fails, the file is marked for deletion when the VM exits.
     */
    static void clearDownloadState(Context context) {
        SharedPreferences prefs = ((App) context).getSharedPreferences();
        if (prefs.contains(progressKey)) {
            prefs.edit().remove(progressKey).apply();
        }
        File file = getDownloadFile(context);
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Closes the file before the response source and nulls each one, so a second call (onStopped
     * followed by doWork's finally) does nothing.
     */
    private void closeStreams() {
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
        if (responseSource != null) {
            try {
                responseSource.close();
            } catch (IOException ignored) {
            }
            responseSource = null;
        }
    }

    private static File getDownloadFile(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache directory is used instead.
        File downloadDir = context.getExternalFilesDir(null);
        if (downloadDir == null) {
            downloadDir = context.getCacheDir();
        }
        return new File(downloadDir, decodeString(new byte[]{}, 12));
    }

    private void onDownloadComplete(File file) {
        ((App) getApplicationContext()).onFileDownloaded(file.getAbsolutePath());
    }

    private void notifyProgress(int progress) {
        ((App) getApplicationContext()).onDownloadProgress(progress);
    }

    private void postProgress(int progress) {
        // doWork runs on a background thread, so App callbacks are always posted to the main
        // thread.
        mainHandler.post(() -> notifyProgress(progress));
    }

    // XORs every byte with the key and returns the result as a string
    static String decodeString(byte[] strBytes, int keyByte) {
        for (int i = 0; i < strBytes.length; i++) {
            strBytes[i] ^= keyByte;
        }
        return new String(strBytes);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Saves before closing the streams; doWork's read loop sees isStopped() and exits on its
        // own.
        saveProgress();
        closeStreams();
    }

    @Override
    public @NonNull
    ListenableWorker.Result doWork() {
        String downloadUrl = getInputData().getString(urlKey);
        if (TextUtils.isEmpty(downloadUrl)) {
            return ListenableWorker.Result.failure();
        }
        int progress = 0;
        File file = getDownloadFile(getApplicationContext());
        try {
            Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                return ListenableWorker.Result.failure();
            }
            ResponseBody body = response.body();
            long length = body.contentLength();
            // An existing file whose length equals the reported content length counts as complete
            // and nothing is read. An unknown length (-1) never matches an existing file, so it
            // downloads again.
            if (!file.exists() || file.length() != length) {
                responseSource = body.source();
                // Resume a partial download when the saved byte count matches the file on disk
                if (downloadedBytes > 0 && downloadedBytes == file.length()) {
                    // Example: with 400 of 1000 bytes saved, progress starts at 40 and skip drops
                    // those 400 bytes of the new response. This assumes the server sends the same
                    // content from the start.
                    progress = length > 0 ? (int) ((downloadedBytes * 100) / length) : 0;
                    postProgress(progress);
                    responseSource.skip(downloadedBytes);
                    outputStream = new FileOutputStream(file, true);
                } else {
                    // The saved count no longer matches the file on disk, so the file is truncated
                    // and counting restarts at 0.
                    progress = 0;
                    downloadedBytes = 0;
                    postProgress(progress);
                    outputStream = new FileOutputStream(file, false);
                }

                byte[] buffer = new byte[8192];
                int readBytes = 0;
                // The loop ends at end of stream or when the work is stopped; after a stop, the
                // count stays in downloadedBytes for onStopped to save.
                while ((readBytes = responseSource.read(buffer)) != -1 && !isStopped()) {
                    outputStream.write(buffer, 0, readBytes);
                    downloadedBytes += readBytes;
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25. Posting only on change limits updates to about one per
                    // percent.
                    int progressUpdate = length > 0 ? (int) ((downloadedBytes * 100) / length) : 0;
                    if (progress != progressUpdate) {
                        progress = progressUpdate;
                        postProgress(progress);
                    }
                }
                // The body was read to its end: the download is complete, whether or not its length was known
                if (!isStopped() && progress < 100) {
                    progress = 100;
                    postProgress(progress);
                }
            } else {
                body.close();
                progress = 100;
            }
            // Only a finished download clears the saved count and reports the file; a stopped run
            // still returns success without doing either.
            if (progress >= 100) {
                preferences.edit().remove(progressKey).apply();
                mainHandler.post(() -> onDownloadComplete(file));
            }
        } catch (IOException ex) {
            // Keeps the count reached, so a later enqueue resumes instead of starting over.
            saveProgress();
            return ListenableWorker.Result.failure();
        } finally {
            closeStreams();
        }
        return ListenableWorker.Result.success();
    }

    private void saveProgress() {
        // Only a positive count is written, so a run with no progress never overwrites a saved
        // value; resetting the field makes a second call write nothing.
        if (downloadedBytes > 0) {
            preferences.edit()
                    .putLong(progressKey, downloadedBytes)
                    .apply();
            downloadedBytes = 0;
        }
    }
}
