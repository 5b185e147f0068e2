// Stand-in for Google Play services `com.google.android.gms.common.api.GoogleApiClient` (legacy
// API): a client that "connects" at once. connect() reports onConnected to the registered
// callbacks on the main thread; a callback registered while connected hears onConnected too.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignores the API and its options, unlike Play services, whose client is built for the
         * APIs added.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    /**
     * Always succeeds without waiting, unlike Play services, which connects asynchronously and can
     * report a connection failure.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            notifyConnected(callback);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
        if (connected) {
            notifyConnected(callback);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    private void notifyConnected(final ConnectionCallbacks callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && callbacks.contains(callback)) {
                    callback.onConnected(null);
                }
            }
        });
    }
}
