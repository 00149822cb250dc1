/*
 * Checks that JZip, given a root folder, a start date and a zip name, finds the newest
 * modification time, lists only the files changed after the date and zips just those, with paths
 * relative to the root. A temporary tree holds one file older than the date and one newer.
 * System.out is captured because max and show print their results there.
 */
package br.com.elnonix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JZipTest {

    @TempDir
    Path dir;

    @Test
    void zipsOnlyFilesChangedSinceTheDate() throws Exception {
        // The path later given to JZip passes through .. and back to root, so the entries must
        // still come out as sub/new.txt.
        Path root = Files.createDirectories(dir.resolve("root")).toRealPath();
        Files.writeString(root.resolve("old.txt"), "old");
        Files.setLastModifiedTime(root.resolve("old.txt"), FileTime.fromMillis(1262304000000L)); // 2010-01-01
        Files.createDirectories(root.resolve("sub"));
        Files.writeString(root.resolve("sub/new.txt"), "new");
        Files.setLastModifiedTime(root.resolve("sub/new.txt"), FileTime.fromMillis(1577880000000L)); // 2020-01-01 12:00 UTC

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Replaced inside try so that finally restores System.out even when JZip throws.
        System.setOut(new PrintStream(printed, true));
        try {
            JZip zip = new JZip();
            zip.setPath(root.resolve("../root").toString());
            // The date uses the yyyyMMdd-HHmmss form, the same form as the Max line that max
            // prints.
            zip.setDate("20150101-000000");
            zip.setName(dir.resolve("patch.zip").toString());
            zip.max();
            zip.show();
            zip.zip();
        } finally {
            System.setOut(out);
        }

        // Only the date part of Max is checked, because the printed time depends on the time zone.
        assertTrue(printed.toString().contains("Max = 20200101-"), printed.toString());
        assertTrue(printed.toString().contains("|/sub/new.txt"));
        assertFalse(printed.toString().contains("old.txt"));
        try (ZipFile zip = new ZipFile(dir.resolve("patch.zip").toFile())) {
            // Exactly one entry: old.txt is older than the start date, and the sub directory gets
            // no entry of its own.
            assertEquals(1, zip.size());
            assertEquals("new", new String(zip.getInputStream(zip.getEntry("sub/new.txt")).readAllBytes()));
        }
    }

}
