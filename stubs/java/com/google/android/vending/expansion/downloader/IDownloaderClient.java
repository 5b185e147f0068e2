// Stand-in for the Play APK-expansion downloader library's
// `com.google.android.vending.expansion.downloader.IDownloaderClient`: what the download service
// reports to its client (states: 5 completed, 6-14 paused, 15-19 failed).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
