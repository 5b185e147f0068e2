// Stand-in for the Play APK-expansion downloader library's
// `com.google.android.vending.expansion.downloader.impl.DownloaderService`, the base of the app's
// download service (which supplies the licensing key, salt and alarm receiver). There is no Play
// store or licensing server here: the expansion files to "download" are the *.obb files in the
// folder named by system property "obb.source" (the run provides them); they are copied into the
// app's OBB dir on the main thread, reporting progress and then state 5 (completed) to the client;
// with no such files the state is 16 (failed: no download URL), on a copy error 19 (failed).
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {

    private static final String TAG = "DownloaderStub";
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_FAILED_FETCHING_URL = 16;
    private static final int STATE_FAILED = 19;

    private static Messenger serviceMessenger;
    private static Messenger client;
    private static Bundle lastProgress;
    private static int lastState = -1;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 0 when every expansion file of the source is already in the OBB dir with its size; else 2,
     * and the copy is queued on the main thread.
     */
    public static int startDownloadServiceIfRequired(final Context context, Class<?> serviceClass) {
        final List<File> sources = sourceFiles();
        boolean allPresent = !sources.isEmpty();
        for (File source : sources) {
            if (!Helpers.doesFileExist(context, source.getName(), source.length(), false)) {
                allPresent = false;
            }
        }
        if (allPresent) {
            return 0;
        }
        lastProgress = null;
        lastState = -1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                download(context, sources);
            }
        });
        return 2;
    }

    public static synchronized Messenger getServiceMessenger() {
        if (serviceMessenger == null) {
            serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                        client = msg.replyTo;
                        if (lastProgress != null) {
                            send(DownloaderClientMarshaller.MSG_PROGRESS, 0, lastProgress);
                        }
                        if (lastState >= 0) {
                            send(DownloaderClientMarshaller.MSG_STATE_CHANGED, lastState, null);
                        }
                    }
                }
            });
        }
        return serviceMessenger;
    }

    private static List<File> sourceFiles() {
        List<File> files = new ArrayList<>();
        String folder = System.getProperty("obb.source");
        File[] listed = folder == null ? null : new File(folder).listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (file.isFile() && file.getName().endsWith(".obb")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static void download(Context context, List<File> sources) {
        if (sources.isEmpty()) {
            Log.e(TAG, "no expansion files in obb.source=" + System.getProperty("obb.source"));
            reportState(STATE_FAILED_FETCHING_URL);
            return;
        }
        long total = 0;
        for (File source : sources) {
            total += source.length();
        }
        long done = 0;
        try {
            for (File source : sources) {
                if (!Helpers.doesFileExist(context, source.getName(), source.length(), true)) {
                    File target = new File(Helpers.generateSaveFileName(context, source.getName()));
                    target.getParentFile().mkdirs();
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                done += source.length();
                if (total > 0) {
                    Bundle progress = new Bundle();
                    progress.putLong("total", total);
                    progress.putLong("progress", done);
                    lastProgress = progress;
                    send(DownloaderClientMarshaller.MSG_PROGRESS, 0, progress);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            reportState(STATE_FAILED);
            return;
        }
        reportState(STATE_COMPLETED);
    }

    private static void reportState(int state) {
        lastState = state;
        send(DownloaderClientMarshaller.MSG_STATE_CHANGED, state, null);
    }

    private static void send(int what, int arg1, Bundle data) {
        if (client == null) {
            return;
        }
        Message msg = Message.obtain(null, what, arg1, 0);
        if (data != null) {
            msg.setData(data);
        }
        try {
            client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
