// Stand-in for the Facebook SDK's share result (`Sharer.Result`), under the ProGuard name
// `com.facebook.share.a_2` that FacebookSocial uses (GAPS §3.4).
package com.facebook.share;

public class a_2 {
    public a_2() {
    }
}
