/*
 * Exercises the share, request and invite plugs, mostly by running share commands on a host built
 * with MonitorPlugsTest.init and reading the started-activity lines, toasts and answers the host
 * prints. Facebook dialogs are answered with the host's answer command, after which the plug's JS
 * answer or callback appears in the output. The system and lineins shares depend on the image
 * permission and on which packages the package manager reports, so the tests grant the permission
 * or install a package through Robolectric shadows before sharing. Native graphics mode is set for
 * the whole class.
 */
package com.pritatix.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.pm.PackageInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.SocialPlug;

import org.cocos2dx.javascript.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Social plugs: Facebook share, request and invite; system and LINE/Instagram share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialPlugsTest {

    /**
     * The command up to the params value; each use appends params and the closing brace of the
     * outer JSON.
     */
    private static final String FB_SHARE = "js pritatixShare {\"manner\":\"facebook\",\"params\":";

    @Test
    public void facebookShareAnswersJsThroughTheShareDialog() {
        GameHost host = MonitorPlugsTest.init();
        try {
            String out = host.exec(FB_SHARE + "{\"type\":\"link\",\"linkUrl\":\"https://example.com/game\"}}");
            // The link share opens the Facebook share dialog with request code 64207, and
            // answering OK gives status 1.
            assertTrue(out, out.contains("started stub.facebook.SHARE for result #64207 {content=link https://example.com/game}"));
            out = host.exec("answer OK");
            assertTrue(out, out.contains("JS pritatixShare {\"status\":\"1\""));

            // A local photo path that does not exist fails before any dialog starts, with status 2
            // and a Share Fail message.
            out = host.exec(FB_SHARE + "{\"type\":\"photo\",\"photoUri\":\"/sdcard/missing.png\"}}");
            assertFalse(out, out.contains("started"));
            assertTrue(out, out.contains("JS pritatixShare {\"status\":\"2\",\"message\":\"Share Fail: "));

            // Here params is a JSON string that cannot be parsed, so the only result is a toast,
            // with no answer to JS.
            out = host.exec(FB_SHARE + "\"{type:\"}");
            assertTrue(out, out.contains("toast \"Data format error\""));
            assertFalse(out, out.contains("JS pritatixShare"));
        } finally {
            host.close();
        }
    }

    /** Photo and video start the dialog, "medium" does nothing, another type is refused. */
    @Test
    public void facebookShareTypeBranches() {
        GameHost host = MonitorPlugsTest.init();
        try {
            String out = host.exec(FB_SHARE + "{\"type\":\"photo\",\"photoUri\":\"https://example.com/p.png\"}}");
            // An https photo URI starts the dialog with no file check, unlike the missing local
            // path in the previous test.
            assertTrue(out, out.contains("{content=photo [https://example.com/p.png]}"));
            out = host.exec("answer CANCELED");
            assertTrue(out, out.contains("JS pritatixShare {\"status\":\"2\",\"message\":\"Cancel Share\"}"));
            out = host.exec(FB_SHARE + "{\"type\":\"video\",\"videoUri\":\"file:///sdcard/clip.mp4\"}}");
            assertTrue(out, out.contains("{content=video file:///sdcard/clip.mp4}"));

            // medium is accepted without any effect: no dialog, no toast and no answer.
            out = host.exec(FB_SHARE + "{\"type\":\"medium\"}}");
            assertFalse(out, out.contains("started") || out.contains("toast") || out.contains("JS pritatixShare"));
            out = host.exec(FB_SHARE + "{\"type\":\"gif\"}}");
            assertTrue(out, out.contains("toast \"Facebook does not support this share type\""));
        } finally {
            host.close();
        }
    }

    @Test
    public void facebookRequestAndInviteReachTheirDialogs() {
        GameHost host = MonitorPlugsTest.init();
        try {
            final List<String> answers = new ArrayList<>();
            Callable<String> callback = new Callable<String>() {
                @Override
                public void call(String result) {
                    answers.add(result);
                }
            };
            // Taken straight from PlugManager so request and invite can be called with a test
            // callback instead of through JS.
            SocialPlug facebook = PlugManager.getInstance().getSocialPlug("facebook", host.activity());
            facebook.request("Come and play", callback);
            // A short wait lets the dialog start before its line is read from the output.
            String out = host.exec("wait 50");
            // The game request uses request code 64209 and the invite uses 64208, distinct from
            // the share dialog's 64207.
            assertTrue(out, out.contains("started stub.facebook.GAME_REQUEST for result #64209 {content=gameRequest Come and play}"));
            host.exec("answer OK");
            assertTrue(answers.toString(), answers.get(0).contains("\"status\":\"1\""));

            facebook.invite("{\"appLinkUrl\":\"https://example.com/app\",\"previewImageUrl\":\"https://example.com/p.png\"}", callback);
            out = host.exec("wait 50");
            assertTrue(out, out.contains("started stub.facebook.APP_INVITE for result #64208 "
                    + "{content=appInvite https://example.com/app preview https://example.com/p.png}"));
            host.exec("answer CANCELED");
            // The last answer is checked because the list also holds the game request's earlier
            // answer.
            assertTrue(answers.toString(), answers.get(answers.size() - 1).contains("\"message\":\"Cancel Invite\""));
        } finally {
            host.close();
        }
    }

    @Test
    public void systemAndLineShareStartTheirIntentsAndAnswer() {
        GameHost host = MonitorPlugsTest.init();
        try {
            // Granted first, because without it the system share asks for the permission instead
            // of sending, as the next test shows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            PackageInfo line = new PackageInfo();
            line.packageName = "jp.naver.line.android";
            // With LINE's package installed the lineins share can go ahead; the last test shows it
            // failing without that package.
            shadowOf(host.activity().getPackageManager()).installPackage(line);

            String out = host.exec("sdk share system {\"type\":\"link\",\"linkUrl\":\"https://example.com/game\"}");
            assertTrue(out, out.contains("started android.intent.action.SEND {android.intent.extra.TEXT=https://example.com/game}"));
            // The callback's JSON carries status 1 once the SEND intent has started.
            assertTrue(out, out.contains("callback Callable.call: {") && out.contains("\"status\":\"1\""));

            out = host.exec("sdk share lineins {\"type\":\"text\",\"description\":\"hello\"}");
            assertTrue(out, out.contains("started android.intent.action.SEND {android.intent.extra.TEXT=hello}"));
            assertTrue(out, out.contains("callback Callable.call: {") && out.contains("\"status\":\"1\""));
        } finally {
            host.close();
        }
    }

    /**
     * Without the permission nothing is shared; granted, the share goes on at the next resume. A local
     * photo goes out through the FileProvider; a missing photo, bad data and no LINE/Instagram get
     * their failure answers.
     */
    @Test
    public void shareNeedsThePermissionAnAppAndGoodData() throws Exception {
        GameHost host = MonitorPlugsTest.init();
        try {
            Activity activity = host.activity();
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            String out = host.exec("sdk share system {\"type\":\"text\",\"description\":\"hi\"}");
            // Without the permission, the share starts a permission request instead of sending.
            assertTrue(out, out.contains("started android.content.pm.action.REQUEST_PERMISSIONS"));
            instrumentation.callActivityOnPause(activity);
            // A resume while the permission is still missing drops the pending share, so neither
            // an intent nor a callback follows.
            instrumentation.callActivityOnResume(activity);
            out = host.exec("wait 50");
            assertFalse(out, out.contains("callback") || out.contains("android.intent.action.SEND"));

            host.exec("sdk share system {\"type\":\"text\",\"description\":\"hi\"}");
            // Granted after the second share asked but before the resume, so that share goes on
            // when the activity resumes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnResume(activity);
            out = host.exec("wait 50");
            assertTrue(out, out.contains("started android.intent.action.SEND {android.intent.extra.TEXT=hi}"));
            // Counting the pieces of the split checks for exactly one callback, so the dropped
            // first share was not sent as well.
            assertEquals(out, 1, out.split("callback Callable.call").length - 1);

            File photo = new File(activity.getFilesDir(), "shot.png");
            // An empty file is enough, since the photo only has to exist under the files dir for
            // the FileProvider to map it.
            new FileOutputStream(photo).close();
            out = host.exec("sdk share system {\"type\":\"photo\",\"photoUri\":\"" + photo + "\"}");
            // The file path comes out as a content URI under the FileProvider authority, with
            // files/ as its root.
            assertTrue(out, out.contains("android.intent.extra.STREAM=content://org.cocos2dx.javascript.lineins.fileprovider/files/shot.png"));
            out = host.exec("sdk share system {\"type\":\"photo\",\"photoUri\":\"/sdcard/missing.png\"}");
            // A missing photo answers status 5 and starts nothing.
            assertTrue(out, out.contains("\"status\":\"5\"") && !out.contains("started"));
            out = host.exec("sdk share system {oops}");
            // Unparsable data answers status 3 and shows the data-format toast.
            assertTrue(out, out.contains("\"status\":\"3\"") && out.contains("toast \"Data format error\""));

            // This host has no LINE or Instagram package installed, so the share answers status 2
            // and shows a toast.
            out = host.exec("sdk share lineins {\"type\":\"text\",\"description\":\"hi\"}");
            assertTrue(out, out.contains("\"status\":\"2\"") && out.contains("toast \"Neither LINE nor Instagram is installed\""));
        } finally {
            host.close();
        }
    }
}
