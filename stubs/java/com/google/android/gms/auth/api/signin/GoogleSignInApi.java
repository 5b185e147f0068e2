// Stand-in for Google Play services `com.google.android.gms.auth.api.signin.GoogleSignInApi`.
// There is no Google account on this machine: the sign-in "screen" is the Intent below, started
// for result; the answer comes back as the result Intent's extras "id", "name" and "token"
// (GameHost's `answer` delivers them). id and token present = success; anything else = failed.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "stub.google.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null);
        }
        String id = data.getStringExtra("id");
        String token = data.getStringExtra("token");
        if (id == null || id.isEmpty() || token == null || token.isEmpty()) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id, token, data.getStringExtra("name")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
