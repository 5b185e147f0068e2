// Stand-in for the Play APK-expansion downloader library's
// `com.google.android.vending.expansion.downloader.impl.DownloaderService`, the base of the app's
// download service (which supplies the licensing key, salt and alarm receiver). The library
// downloads only after Google Play's licensing server grants a licence; this stand-in also stands
// in for that server, and it always refuses: every download request ends in state 15 (failed:
// unlicensed) and nothing is downloaded. Expansion files that the store installs with the app are
// the host's part (GameHost's -Dobb.installed).
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;

public abstract class DownloaderService extends Service {

    private static final int STATE_FAILED_UNLICENSED = 15;

    private static Messenger serviceMessenger;
    private static int lastState = -1;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 2: a download was requested; the licence check refuses it, and the client that connects is told
     * state 15.
     */
    public static int startDownloadServiceIfRequired(final Context context, Class<?> serviceClass) {
        lastState = STATE_FAILED_UNLICENSED;
        return 2;
    }

    public static synchronized Messenger getServiceMessenger() {
        if (serviceMessenger == null) {
            serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED && lastState >= 0) {
                        Message state = Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, lastState, 0);
                        try {
                            msg.replyTo.send(state);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        return serviceMessenger;
    }
}
