// Stand-in for the Facebook SDK's `com.facebook.share.model.ShareVideo`: a video on the device.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {

    private final Uri localUrl;

    private ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    @Override
    public String toString() {
        // Gives the video's URI as text ("null" when unset); the SDK's class keeps Object's
        // toString.
        return String.valueOf(localUrl);
    }

    public static class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
