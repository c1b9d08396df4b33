/*
 * Checks that PersistentService appends text lines to a file in the source folder and moves a full
 * file to the desc folder with a .dat.done ending. The first test writes 1000 lines and expects
 * the moved file to hold exactly those lines, with close leaving later lines in source. The second
 * keeps writing while a timed rotation happens and expects every line to be in one file or the
 * other, in order. TemporaryFolder gives each test new, empty folders.
 */
package com.syralor.sms.message.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullFileIsMovedToDescAndCloseKeepsTheRest() throws Exception {
        File source = folder.newFolder("source"), desc = folder.newFolder("desc");
        PersistentService service = new PersistentService(source.getPath(), desc.getPath());
        StringBuilder written = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            String text = (13800000000L + i) + ",hello\n";
            service.writeText(text);
            written.append(text);
        }
        // Polls for up to 10 s (100 times 100 ms) until desc holds the moved file and source holds
        // a new one.
        for (int i = 0; i < 100 && (desc.list().length == 0 || source.list().length == 0); i++) {
            Thread.sleep(100);
        }
        File[] done = desc.listFiles();
        assertEquals(1, done.length);
        assertTrue(done[0].getName().endsWith(".dat.done"));
        assertEquals(written.toString(), read(done[0]));

        service.writeText("13800000001,after\n");
        service.close();
        File[] current = source.listFiles();
        assertEquals(1, current.length);
        assertEquals("13800000001,after\n", read(current[0]));
    }

    @Test
    public void writesWhileTheFileRotatesAreKept() throws Exception {
        File source = folder.newFolder("source"), desc = folder.newFolder("desc");
        PersistentService service = new PersistentService(source.getPath(), desc.getPath());
        StringBuilder written = new StringBuilder();
        // After the 1001st write the loop sleeps 2.9 s so that the rotation lands among the writes
        // that follow. Once desc holds a file, 1000 more writes are made and then the loop ends.
        for (int i = 0, after = 0; after < 1000; i++) { // the timer rotates the full file 3 s after the start
            String text = i + "\n";
            service.writeText(text);
            written.append(text);
            if (i == 1000) {
                Thread.sleep(2900);
            }
            if (desc.list().length > 0) {
                after++;
            }
        }
        service.close();
        // The moved file followed by the remaining file must equal everything written, so each
        // line is in one file only and none is lost.
        assertEquals(written.toString(), read(desc.listFiles()[0]) + read(source.listFiles()[0]));
    }
}
