package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.vending.expansion.downloader.Helpers;
import com.pritatix.sdk.plug.Googleplaydownloader;
import com.pritatix.sdk.plug.PlugManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Expansion files: the whole sample (stubs/obb, 173 bytes) installed with the app; the licensing
 *  stand-in refuses every download. One method: the one fresh start the plug allows after a failed check is used up by
 *  the first failure. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {

    private static final String OBB = "main.1.org.cocos2dx.javascript.obb";
    private static final String READY = "{\"status\":\"7\",\"obbName\":[\"" + OBB + "\"]}";
    private static final String FAIL = "{\"status\":\"3\"}";

    @Test
    public void installedIsCheckedAndReadyAndADownloadIsRefusedAsUnlicensed() throws Exception {
        System.setProperty("obb.installed", "stubs/obb/whole");
        GameHost host = GameHost.start();
        try {
            host.exec("setting obbFirstVer 1");
            host.exec("setting obbFirstSize 173");
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            File obb = new File(Helpers.generateSaveFileName(host.activity(), OBB));

            // Installed and whole: checked, then ready; started again, ready without a second check.
            String installed = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(installed, installed.contains("{\"status\":\"4\"}") && installed.contains(READY)
                    && !installed.contains("{\"status\":\"1\"}"));
            String again = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(again, again.contains(READY) && !again.contains("{\"status\":\"4\"}"));

            // CRC: a damaged file of the right size fails the check and is deleted; on mobile data the player is
            // asked, then the download is refused by the licence check and the game is told it failed.
            damage(host, obb);
            String check = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(check, check.contains("{\"status\":\"5\",\"progress\":\"100\"}") && check.contains("\"Continue\""));
            assertFalse(obb.exists());
            String refused = host.exec("click Continue");
            assertTrue(refused, refused.contains("{\"status\":\"1\"}") && refused.contains(FAIL) && !refused.contains(READY));
            assertFalse(obb.exists());

            // Damaged once more: the check fails and is reported.
            damage(host, obb);
            String failed = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(failed, failed.contains("{\"status\":\"6\"}") && !failed.contains(READY));

            // Size: a cut-off file counts as missing; its download is refused too.
            Files.write(obb.toPath(), new byte[100]);
            host.exec("sdk start Googleplaydownloader {}");
            assertTrue(host.exec("click Continue").contains(FAIL));
            assertEquals(100, obb.length());

            // The download service's storage-full state is a failure the game is told of too.
            ((Googleplaydownloader) PlugManager.getInstance().getToolPlug("Googleplaydownloader", host.activity()))
                    .onDownloadStateChanged(17);
            String full = host.exec("wait 10");
            assertTrue(full, full.contains(FAIL));
        } finally {
            System.clearProperty("obb.installed");
            host.close();
        }
    }

    /** Puts the damaged sample in place and forgets that the file was checked. */
    private static void damage(GameHost host, File obb) throws Exception {
        Files.copy(Paths.get("stubs/obb/damaged", OBB), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        host.activity().getSharedPreferences("pritatixConfig", 0).edit().clear().commit();
    }
}
