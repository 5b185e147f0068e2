// Stand-in for the Facebook SDK's `com.facebook.share.Sharer` and its share result `Sharer.Result`.
package com.facebook.share;

public interface Sharer {

    class Result {
        public Result() {
        }
    }
}
