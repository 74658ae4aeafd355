/*
 * Plain JUnit checks of Helper's static duration, size, bitrate and folder-deletion rules, with no
 * Android runtime.
 */
package ru.syvitro.playerforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import ru.syvitro.playerforvk.helper.Helper;

/**
 * The formatting and file rules behind the lists, the player and the info sheets.
 */
public class HelperTest {

    @Test
    public void durationsShowMinutesAndSecondsAndHoursOnlyWhenThere() {
        assertEquals("02:05", Helper.convertSecondsToMinutes(125));
        // 3725 s is 1 h 2 min 5 s; the hour is not zero-padded.
        assertEquals("1:02:05", Helper.convertSecondsToMinutes(3725));
        assertEquals("02", Helper.getMinutes(125));
        assertEquals("05", Helper.getSeconds(125, 2));
        assertEquals("10", Helper.getMinutes(600));
    }

    @Test
    public void fileSizeAndBitrateUseBinaryUnitsAndKilobits() throws IOException {
        File dir = Files.createTempDirectory("helper").toFile();
        File file = new File(dir, "a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1536]);
        }
        // 1536 / 1024 = 1.5 KB; a missing file yields the text null.
        assertEquals("1.5 KB", Helper.getSizeUri(file.getPath()));
        assertEquals("null", Helper.getSizeUri(new File(dir, "missing.mp3").getPath()));
        // 1536 × 8 / 200 s is about 61 bit/s, which shows as 0 kbps.
        assertEquals("0", Helper.getQualityUri(file.getPath(), "200"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4000000]);
        }
        // 4,000,000 / 1,048,576 ≈ 3.81, and 4,000,000 × 8 / 200 = 160,000 bit/s.
        assertEquals("3.8 MB", Helper.getSizeUri(file.getPath()));
        assertEquals("160", Helper.getQualityUri(file.getPath(), "200"));

        new File(dir, "sub").mkdir();
        assertTrue(new File(dir, "sub/b.tmp").createNewFile());
        // Deletes nested files and folders as well; a second call on the removed folder returns
        // false.
        assertTrue(Helper.deleteDir(dir));
        assertFalse(dir.exists());
        assertFalse(Helper.deleteDir(dir));
    }
}
