/*
 * Writes small jar files into a temporary folder, with or without code set attributes in their
 * manifest, and reads them back through the archive class. Each test checks the archive's info,
 * its entry names and its inventory. The inventory holds one instance for the whole jar, whose set
 * name and version come from the info and can be replaced on the inventory later.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.deploy.internal.archive.info.CarInfo;
import com.lanritec.belvarex.deploy.internal.inventory.CarInventory;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory.ImportableInventoryInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaArchiveImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a jar with the given file name and a manifest. The code set name and version
     * attributes are written only when codeSetName is not null, so passing null gives a jar with
     * no code set at all.
     */
    private File jar(String name, String codeSetName, String codeSetVersion) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (codeSetName != null) {
            manifest.getMainAttributes().putValue("Pega-Codeset-Name", codeSetName);
            manifest.getMainAttributes().putValue("Pega-Codeset-Version", codeSetVersion);
        }
        File file = new File(folder.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            // Writes a directory entry with no content, then a class entry and a properties entry,
            // each with a few bytes.
            out.putNextEntry(new JarEntry("com/example/"));
            out.putNextEntry(new JarEntry("com/example/Hello.class"));
            out.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
            out.putNextEntry(new JarEntry("com/example/hello.properties"));
            out.write("greeting=hello".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void codeArchiveReadsItsCodeSetAndEntriesBack() throws IOException {
        // This jar carries a code set name and version in its manifest.
        JavaArchiveImpl archive = new JavaArchiveImpl(jar("hello.jar", "Pega-EngineCode", "08-01-02"));

        CarInfo info = (CarInfo) archive.getImportableInfo();
        // The archive describes itself as a CodeArchive.
        assertEquals("CodeArchive", info.getImportableTypeDesc());
        assertEquals("Pega-EngineCode", info.getCodeSetName());
        assertEquals("08-01-02", info.getCodeSetVersion());
        // CodeSet-Default is false here because the name came from the manifest.
        assertEquals("false", info.getInfoMap().get("CodeSet-Default"));
        // Only the file entries are listed, in the order they were written; the directory entry
        // and the manifest are not among them.
        assertEquals(Arrays.asList("com/example/Hello.class", "com/example/hello.properties"), archive.getEntryNames());
        // A jar with readable entries and a code set counts as a valid import.
        assertTrue(archive.isValidImport());

        // The inventory holds exactly one instance, the jar itself, named after the file and
        // carrying the code set from the manifest.
        CarInventory inventory = archive.getImportableInventory();
        ImportableInventoryInstance jar = (ImportableInventoryInstance) inventory.iterator().next();
        assertEquals(1, inventory.size());
        assertEquals("CodeArchive", jar.getInstanceType());
        assertEquals("hello.jar", jar.getInstanceName());
        assertEquals("Pega-EngineCode", jar.getSetName());
        assertEquals("08-01-02", jar.getSetVersion());
    }

    @Test
    public void jarWithoutCodeSetGoesToCustomerAndImportOverridesApplyToItsJars() throws IOException {
        // This jar has no code set attributes in its manifest.
        JavaArchiveImpl archive = new JavaArchiveImpl(jar("plain.jar", null, null));

        CarInfo info = (CarInfo) archive.getImportableInfo();
        // Without a code set, the archive falls back to the name Customer and marks the code set
        // as the default.
        assertEquals("Customer", info.getCodeSetName());
        assertEquals("true", info.getInfoMap().get("CodeSet-Default"));
        // A version is still filled in; the test checks only that it is not empty.
        assertFalse(info.getCodeSetVersion().isEmpty());

        CarInventory inventory = archive.getImportableInventory();
        // Setting a name and version on the inventory changes the set name and version that the
        // jar instance reports afterwards.
        inventory.setCodeSetName("MyCodeSet");
        inventory.setCodeSetVersion("01-02-03");
        ImportableInventoryInstance jar = (ImportableInventoryInstance) inventory.iterator().next();
        assertEquals("MyCodeSet", jar.getSetName());
        assertEquals("01-02-03", jar.getSetVersion());
    }
}
