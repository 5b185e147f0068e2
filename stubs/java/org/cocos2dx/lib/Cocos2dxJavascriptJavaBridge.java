// Stand-in for the Cocos engine's `org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge`: there is no JS
// engine, so evalString prints each script and keeps it in `evaluated`; takeCalls() hands over and clears
// what was kept (GameHost prints it after each command).
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> evaluated = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String value) {
        System.out.println("[evalString] " + value);
        evaluated.add(value);
    }

    public static List<String> takeCalls() {
        synchronized (evaluated) {
            List<String> calls = new ArrayList<>(evaluated);
            evaluated.clear();
            return calls;
        }
    }
}
