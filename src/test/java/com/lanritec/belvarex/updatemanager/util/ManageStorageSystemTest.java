/*
 * Tests ManageStorageSystem.inflate and listFilesInDirectory on files reached through PRFile. The
 * zip helper writes a distribution archive through PROutputStream, and the read helper reads a
 * file back through PRInputStream. startStorage must run before any PRFile is used. One test
 * checks that entries are created and listed with their content. The other checks that an entry
 * climbing out of the target directory raises IOException and leaves nothing outside it.
 */
package com.lanritec.belvarex.updatemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.storage.example.FileStorageExample;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A distribution file's entries inflated into the update manager's storage and read back. The
 * storage manager starts once per JVM: with the settings of TestFileStorageManager.
 */
public class ManageStorageSystemTest
{
    @BeforeClass
    public static void startStorage() throws Exception
    {
        HashMap settings = new HashMap();
        settings.put("storage/class/default:/type", "filesystem");
        settings.put("storage/class/default:/rootpath", new File("target/storage-test/default").getAbsolutePath());
        settings.put("storage/class/runtime:/type", "datasource");
        // The result is ignored. This call only starts the storage manager with these settings
        // before the tests touch any PRFile.
        FileStorageExample.storeAndRead(settings, "file://default:/test-updatemanager.txt", "started");
    }

    /**
     * aNamesAndTexts alternates entry name and text, so it needs an even length. A null text
     * writes an entry with no data, which is how directory entries ending in "/" are made. The
     * parent directory is created first so the output stream can open.
     */
    private static PRFile zip(String aPath, String... aNamesAndTexts) throws IOException
    {
        PRFile file = new PRFileInternal(aPath);
        file.getParentFile().mkdirs();
        // Resources close in reverse order: the ZipOutputStream finishes the archive into the
        // still-open PROutputStream before that stream is closed.
        try (OutputStream os = new PROutputStream(file); ZipOutputStream zos = new ZipOutputStream(os))
        {
            for (int i = 0; i < aNamesAndTexts.length; i += 2)
            {
                zos.putNextEntry(new ZipEntry(aNamesAndTexts[i]));
                if (aNamesAndTexts[i + 1] != null)
                    zos.write(aNamesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return file;
    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1. It decodes UTF-8 only once all
     * bytes are collected, so a character split across two chunks stays whole.
     */
    private static String read(PRFile aFile) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new PRInputStream(aFile))
        {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void entriesAreInflatedUnderTheDirectoryAndListedBack() throws Exception
    {
        // A top-level file, a directory entry and a file inside that directory.
        PRFile dl = zip("/test-updatemanager/in/DL-1.zip",
            "INSTALLORDER.PEGA", "HFIX-1\n",
            "hotfixes/", null,
            "hotfixes/HFIX-1.JAR", "jar bytes");
        PRFile dir = new PRFileInternal("/test-updatemanager/out/");

        ManageStorageSystem.inflate(dl, dir);

        List<String> names = new ArrayList<String>();
        // The listing holds HFIX-1.JAR beside hotfixes/, so it includes files within
        // subdirectories as well as the directory itself. The names are sorted so the assertion
        // does not depend on listing order.
        for (PRFile f : ManageStorageSystem.listFilesInDirectory(dir))
            names.add(f.getName() + (f.isDirectory() ? "/" : ""));
        Collections.sort(names);
        assertEquals("[HFIX-1.JAR, INSTALLORDER.PEGA, hotfixes/]", names.toString());
        assertEquals("jar bytes", read(new PRFileInternal("/test-updatemanager/out/hotfixes/HFIX-1.JAR")));
    }

    @Test
    public void anEntryLeadingOutOfTheDirectoryIsRefused() throws Exception
    {
        // "../escaped.txt" would resolve to /test-updatemanager/escaped.txt, a level above out2.
        // The last assertion checks that this file was never written.
        PRFile dl = zip("/test-updatemanager/in/DL-2.zip", "../escaped.txt", "outside");
        try
        {
            ManageStorageSystem.inflate(dl, new PRFileInternal("/test-updatemanager/out2/"));
            fail("entry outside the directory inflated");
        }
        catch (IOException expected)
        {
        }
        assertFalse(new PRFileInternal("/test-updatemanager/escaped.txt").exists());
    }
}
