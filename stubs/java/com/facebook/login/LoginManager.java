// Stand-in for the Facebook SDK's `com.facebook.login.LoginManager`. There is no Facebook app or
// account here: the login "screen" is the Intent "stub.facebook.LOGIN", started for result; its
// answer (GameHost's `answer`) reaches the registered callback through CallbackManager:
// extra "error" -> onError; RESULT_CANCELED -> onCancel; extras "id" and "token" (and "name") ->
// onSuccess, after the current Profile is set.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "stub.facebook.LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Starts this custom action instead of the Facebook login screen.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the profile; the real logOut also clears the current AccessToken, which this
        // stub never sets.
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        String error = data == null ? null : data.getStringExtra("error");
                        if (error != null) {
                            callback.onError(new FacebookException(error));
                            return;
                        }
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                            return;
                        }
                        String id = data == null ? null : data.getStringExtra("id");
                        String token = data == null ? null : data.getStringExtra("token");
                        if (id == null || token == null) {
                            callback.onError(new FacebookException("login answer without id or token"));
                            return;
                        }
                        // Only the profile becomes current here; the real SDK also sets the
                        // current AccessToken.
                        Profile.setCurrentProfile(new Profile(id, data.getStringExtra("name")));
                        callback.onSuccess(new LoginResult(new AccessToken(token, id)));
                    }
                });
    }
}
