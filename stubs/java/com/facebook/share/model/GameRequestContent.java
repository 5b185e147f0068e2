// Stand-in for the Facebook SDK's `com.facebook.share.model.GameRequestContent`: a game request
// with its message.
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

    /**
     * Takes only the message; the SDK's builder also sets recipients, title and data.
     */
    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
