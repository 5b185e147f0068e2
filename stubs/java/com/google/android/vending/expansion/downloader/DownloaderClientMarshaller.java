// Stand-in for the Play APK-expansion downloader library's
// `com.google.android.vending.expansion.downloader.DownloaderClientMarshaller`: requests the
// (stand-in) download when expansion files are missing, and the client stub that receives the
// service's state messages on the main thread and hands them to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

    public static final int MSG_STATE_CHANGED = 10;

    /**
     * 2: a download was requested (the plug calls this only when expansion files are missing).
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, serviceClass);
    }

    /**
     * The form the alarm receiver calls with the alarm's Intent.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient client;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean connected;
        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!connected) {
                    return;
                }
                if (msg.what == MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                }
            }
        });

        Stub(IDownloaderClient client) {
            this.client = client;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        @Override
        public void connect(Context c) {
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        client.onServiceConnected(DownloaderService.getServiceMessenger());
                    }
                }
            });
        }

        @Override
        public void disconnect(Context c) {
            connected = false;
        }
    }
}
