// Stand-in for the Facebook SDK's `com.facebook.share.model.ShareContent`: base of what the share
// dialog shows. Each kind describes itself in toString() (the stand-in dialog passes that on).
package com.facebook.share.model;

public abstract class ShareContent {

    /** Why this content cannot be shared, or null (the stand-in dialog answers it with onError). */
    public String validationError() {
        return null;
    }
}
