// Stand-in for the Facebook SDK's `com.facebook.share.model.GameRequestContent`; its builder's
// `k(String)` is the ProGuard name of the message setter that FacebookSocial uses (GAPS §3.4).
package com.facebook.share.model;

public final class GameRequestContent {

    private final String message;

    private GameRequestContent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "gameRequest " + message;
    }

    public static class Builder {
        private String message;

        /** setMessage */
        public Builder k(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
