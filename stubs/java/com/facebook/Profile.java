// Stand-in for the Facebook SDK's `com.facebook.Profile`: the signed-in user's profile, set by the
// login stand-in on success and cleared on log-out. The picture URI is a local stand-in address
// (no Graph API is reached).
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("stub://facebook/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
