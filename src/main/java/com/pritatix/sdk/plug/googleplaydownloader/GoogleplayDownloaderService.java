package com.pritatix.sdk.plug.googleplaydownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.pritatix.sdk.SocketHelper;

import java.util.Arrays;

/**
 * The expansion-file download service Googleplaydownloader starts when OBB files are missing.
 * The licensing key and salt come from the native library, never from literals.
 */
public class GoogleplayDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return SocketHelper.G4();
    }

    /**
     * The salt is 20 bytes: the native value's bytes, cut or zero-padded to that length.
     */
    @Override
    public byte[] getSALT() {
        return Arrays.copyOf(SocketHelper.G5().getBytes(), 20);
    }

    @Override
    public String getAlarmReceiverClassName() {
        return GoogleplayAlarmReceiver.class.getName();
    }
}
