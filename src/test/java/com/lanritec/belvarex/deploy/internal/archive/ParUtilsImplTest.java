/*
 * Creates zip files from name and content pairs in a temporary folder and hands them to the shared
 * utilities instance through a native file holder. The tests then read the unpacked files back
 * from disk or compare the archive type number. Type numbers are checked as plain values.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.deploy.internal.util.NativeFileHolder;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive utilities stage an archive by unpacking its entries (parent folders made as needed,
 * entries that would land outside the staging folder refused) and tell archive types apart by
 * their entries.
 */
public class ParUtilsImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Taken once from getInstance and used by every test.
     */
    private final ParUtilsImpl parUtils = ParUtilsImpl.getInstance();

    @Test
    public void inflateWritesEveryEntryUnderTheTarget() throws Exception {
        // One entry sits at the top and one is nested two folders deep; those folders are not
        // entries of the zip, so inflate has to create them.
        File zip = zip("app.zip", "Application.xml", "<application/>", "rules/a/Rule.bin", "rule");
        Path target = tmp.newFolder("stage").toPath();

        parUtils.inflate(new NativeFileHolder(zip), target);

        assertEquals("<application/>", new String(Files.readAllBytes(target.resolve("Application.xml")), StandardCharsets.UTF_8));
        assertEquals("rule", new String(Files.readAllBytes(target.resolve("rules/a/Rule.bin")), StandardCharsets.UTF_8));
        // A zip with these entries is reported as type 4.
        assertEquals(4, parUtils.getArchiveType(new NativeFileHolder(zip)));
    }

    @Test
    public void inflateMakesATargetThatIsNotThereYet() throws Exception {
        File zip = zip("inner.zip", "a.txt", "a");
        // The target here is only a path, and nothing creates the folder before inflate runs.
        Path target = tmp.getRoot().toPath().resolve("inner");

        parUtils.inflate(new NativeFileHolder(zip), target);

        assertEquals("a", new String(Files.readAllBytes(target.resolve("a.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void inflateRefusesAnEntryOutsideTheTarget() throws Exception {
        // The entry name uses a leading parent reference, which climbs one level out of the
        // target.
        File zip = zip("evil.zip", "../escaped.txt", "x");
        Path target = tmp.newFolder("stage2").toPath();
        try {
            parUtils.inflate(new NativeFileHolder(zip), target);
            fail("an entry leaving the staging folder must be refused");
        } catch (PRRuntimeException expected) {
            // Besides the exception, nothing was written in the folder above the target, where the
            // entry would have landed.
            assertFalse(Files.exists(target.getParent().resolve("escaped.txt")));
        }
    }

    @Test
    public void aJarThatIsNoArchiveOfRulesIsACodeArchiveOrInvalid() throws Exception {
        File jar = zip("code.jar", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n\n", "a/B.class", "x");
        // A jar with a manifest and a class entry is reported as type 8.
        assertEquals(8, parUtils.getArchiveType(new NativeFileHolder(jar)));
        File notZip = tmp.newFile("plain.txt");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip at all is reported as type 6 and raises no exception.
        assertEquals(6, parUtils.getArchiveType(new NativeFileHolder(notZip)));
    }

    /**
     * Takes names and contents in turn, so the array length must be even; an odd length fails when
     * the missing content is read. Each entry is closed before the next one starts.
     */
    private File zip(String name, String... namesAndContents) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
