// Stand-in for the Facebook SDK's `com.facebook.share.model.SharePhoto`: a photo given as a
// bitmap or as an image URL.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto {

    private final Bitmap bitmap;
    private final Uri imageUrl;

    private SharePhoto(Bitmap bitmap, Uri imageUrl) {
        this.bitmap = bitmap;
        this.imageUrl = imageUrl;
    }

    boolean hasImage() {
        return bitmap != null || imageUrl != null;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
        }
        return String.valueOf(imageUrl);
    }

    /**
     * Takes only a bitmap or a URL; the SDK's builder also sets a caption and a user-generated
     * flag.
     */
    public static class Builder {
        private Bitmap bitmap;
        private Uri imageUrl;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap, imageUrl);
        }
    }
}
