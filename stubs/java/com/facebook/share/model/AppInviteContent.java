// Stand-in for the Facebook SDK's `com.facebook.share.model.AppInviteContent`; its builder's
// `g(String)` / `h(String)` are the ProGuard names of setApplinkUrl / setPreviewImageUrl that
// FacebookSocial uses (GAPS §3.4).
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

    public static class Builder {
        private String appLinkUrl;
        private String previewImageUrl;

        /** setApplinkUrl */
        public Builder g(String appLinkUrl) {
            this.appLinkUrl = appLinkUrl;
            return this;
        }

        /** setPreviewImageUrl */
        public Builder h(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(appLinkUrl, previewImageUrl);
        }
    }
}
