// Stand-in for the Cocos2d-x / Cocos Creator engine's `org.cocos2dx.lib.Cocos2dxActivity`: a plain
// Activity (no GL view); runOnGLThread runs the task on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
