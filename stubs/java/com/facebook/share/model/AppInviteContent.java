// Stand-in for the Facebook SDK's `com.facebook.share.model.AppInviteContent`: an app link and
// a preview image URL.
package com.facebook.share.model;

public final class AppInviteContent {

    private final String appLinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(String appLinkUrl, String previewImageUrl) {
        this.appLinkUrl = appLinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    @Override
    public String toString() {
        return "appInvite " + appLinkUrl + " preview " + previewImageUrl;
    }

    /**
     * Takes only a link and a preview image; the SDK's builder also sets promotion details and a
     * destination.
     */
    public static class Builder {
        private String appLinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String appLinkUrl) {
            this.appLinkUrl = appLinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(appLinkUrl, previewImageUrl);
        }
    }
}
