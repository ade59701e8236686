/*
 * Drives the logger's file output through two runs on the shared LoggerProperties. The first run
 * is forced on at DEBUG with a 300-byte size and a history of three. Its twenty INFO lines must
 * spread into rotated files t.log.0 and t.log.1, never reach t.log.3, and leave out TRACE lines.
 * In the second run, a directory blocks the rotation target, and every line must stay in kept.log.
 * Each finally block restores the settings so later tests log as before.
 */
package cn.lanriza.api.logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    @Test
    void fileOutputRotatesAndHonoursTheLevel(@TempDir Path dir) throws Exception {
        LoggerProperties properties = LoggerProperties.of();
        properties.force(true).level(LoggerLevel.DEBUG).filepath(dir.toString()).filename("t.log")
                .fileSize(300).fileHistory(3).fileEnabled(true);
        try {
            Logger log = LoggerFactory.getLogger(LoggerTest.class);
            for (int i = 0; i < 20; i++) {
                log.info("message number {}", i);
                // The level is DEBUG, and these TRACE lines must not appear in any file.
                log.trace("hidden trace {}", i);
            }
        } finally {
            // Runs even on failure, because the properties outlive this test.
            properties.fileEnabled(false).force(false).level(LoggerLevel.INFO);
        }
        File[] files = dir.toFile().listFiles();
        assertNotNull(files);
        StringBuilder all = new StringBuilder();
        // All files are joined, so the checks hold whichever file a line landed in after rotation.
        for (File file : files) {
            all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(new File(dir.toFile(), "t.log.0").isFile());
        assertTrue(new File(dir.toFile(), "t.log.1").isFile());
        // With fileHistory(3), suffix 3 must never appear.
        assertFalse(new File(dir.toFile(), "t.log.3").exists());
        assertTrue(all.toString().contains("message number 19"));
        // The level tag is written in brackets and padded to five characters.
        assertTrue(all.toString().contains("[ INFO]"));
        assertFalse(all.toString().contains("hidden trace"));

        // a rotation whose rename is refused keeps the file's lines
        Files.createDirectories(dir.resolve("kept.log.0").resolve("busy"));
        // fileSize 300 and fileHistory 3 carry over from the first run, so rotation falls due
        // again; the level is now INFO, which still lets info lines through.
        properties.force(true).filename("kept.log").fileEnabled(true);
        try {
            Logger log = LoggerFactory.getLogger(LoggerTest.class);
            for (int i = 0; i < 20; i++) {
                log.info("kept number {}", i);
            }
        } finally {
            properties.fileEnabled(false).force(false).level(LoggerLevel.INFO);
        }
        String kept = new String(Files.readAllBytes(dir.resolve("kept.log")), StandardCharsets.UTF_8);
        assertTrue(kept.contains("kept number 0") && kept.contains("kept number 19"), kept);
    }
}
