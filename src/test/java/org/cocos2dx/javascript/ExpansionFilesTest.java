package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Expansion files (issue 8) with the samples in stubs/obb (whole and damaged, 173 bytes each). One method:
 *  the plug lives as long as the process, and the one fresh download it allows after a failed check is
 *  used up by the first failure. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {

    private static final String OBB = "main.1.org.cocos2dx.javascript.obb";
    private static final String READY = "{\"status\":\"7\",\"obbName\":[\"" + OBB + "\"]}";

    @Test
    public void missingIsDownloadedWholeIsReadyAndSizeAndCrcAreChecked() throws Exception {
        System.setProperty("obb.source", "stubs/obb/whole");
        GameHost host = GameHost.start();
        try {
            host.exec("setting obbFirstVer 1");
            host.exec("setting obbFirstSize 173");
            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            File obb = new File(Helpers.generateSaveFileName(host.activity(), OBB));

            // Missing: on mobile data the player is asked, then the download reports progress, completion, the check.
            assertTrue(host.exec("sdk start Googleplaydownloader {}").contains("pritatix_alert_positive \"Continue\""));
            String got = host.exec("click Continue");
            int start = got.indexOf("{\"status\":\"1\"}");
            int progress = got.indexOf("{\"status\":\"2\",\"progress\":\"100\"}");
            assertTrue(got, start >= 0 && progress > start && got.indexOf(READY) > progress);

            // Present and whole: checked (no download) and ready.
            host.activity().getSharedPreferences("pritatixConfig", 0).edit().clear().commit();
            String present = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(present, present.contains("{\"status\":\"4\"}") && present.contains(READY)
                    && !present.contains("{\"status\":\"1\"}"));

            // Size: a cut-off file counts as missing and is downloaded again.
            Files.write(obb.toPath(), new byte[100]);
            host.exec("sdk start Googleplaydownloader {}");
            assertTrue(host.exec("click Continue").contains(READY));
            assertEquals(173, obb.length());

            // CRC: a damaged file of the right size fails the check, is deleted and downloaded again.
            damage(host, obb);
            String check = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(check, check.contains("{\"status\":\"5\",\"progress\":\"100\"}") && check.contains("\"Continue\""));
            String again = host.exec("click Continue");
            assertTrue(again, again.contains("{\"status\":\"1\"}") && again.contains(READY) && !again.contains("\"status\":\"6\""));

            // Damaged once more: the check fails and is reported.
            damage(host, obb);
            String failed = host.exec("sdk start Googleplaydownloader {}");
            assertTrue(failed, failed.contains("{\"status\":\"6\"}") && !failed.contains(READY));
        } finally {
            System.clearProperty("obb.source");
            host.close();
        }
    }

    /** Puts the damaged sample in place and forgets that the file was checked. */
    private static void damage(GameHost host, File obb) throws Exception {
        Files.copy(Paths.get("stubs/obb/damaged", OBB), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        host.activity().getSharedPreferences("pritatixConfig", 0).edit().clear().commit();
    }
}
