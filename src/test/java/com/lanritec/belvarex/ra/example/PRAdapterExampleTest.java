/*
 * Runs the adapter example's write-then-read against a temporary directory. It checks both the
 * text handed back and the bytes left on disk under the example's file name, read as UTF-8.
 */
package com.lanritec.belvarex.ra.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PRAdapterExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void containerWritesAndReadsAFileThroughTheAdapter() throws Exception {
        File dir = tmp.getRoot();
        String read = PRAdapterExample.writeAndRead(dir, "rule engine file I/O");

        assertEquals("rule engine file I/O", read);
        // This check reads the file directly, so a read path that only echoed its input without
        // writing would still fail here.
        assertEquals("rule engine file I/O",
                new String(Files.readAllBytes(new File(dir, PRAdapterExample.FILE_NAME).toPath()), StandardCharsets.UTF_8));
    }
}
