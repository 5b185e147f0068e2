// Stand-in for the Facebook SDK's `com.facebook.share.model.ShareVideoContent`: a video to share.
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    /**
     * A null video is not rejected here, unlike the SDK's validation.
     */
    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    @Override
    public String toString() {
        return "video " + video;
    }

    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
