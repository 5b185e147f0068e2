// Stand-in for the Facebook SDK's `com.facebook.share.model.SharePhotoContent`: photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public String validationError() {
        for (SharePhoto photo : photos) {
            if (photo == null || !photo.hasImage()) {
                return "the photo has neither a bitmap nor an image URL";
            }
        }
        return photos.isEmpty() ? "no photo to share" : null;
    }

    @Override
    public String toString() {
        return "photo " + photos;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            // A null photo is kept and later fails validation; the SDK's addPhoto skips null.
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<>(photos));
        }
    }
}
