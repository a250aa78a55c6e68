/*
 * Writes two activity pages into a new archive file, once with the map and once without. Each file
 * is then opened in a reader, which is checked for its counts and for the content of one page
 * found by its key.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.NativeFileHolder;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A rule archive written page by page and read back: each instance entry gives its page again,
 * found through the inventory that the archive's map holds or, without a map (the older form),
 * that is built from the entries themselves.
 */
public class PegaArchiveImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a page with a class, an instance key made from the upper-cased name, the rule name,
     * two indexed values and a nested value, so the read-back covers more than plain top-level
     * strings.
     */
    private static ClipboardPage rule(String aName) {
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", "Rule-Obj-Activity");
        page.putString("pzInsKey", "RULE-OBJ-ACTIVITY WORK- " + aName.toUpperCase());
        page.putString("pyRuleName", aName);
        page.getProperty(".pySteps(1)").setValue("Obj-Open");
        page.getProperty(".pySteps(2)").setValue("Obj-Save");
        page.getProperty(".pyDescription.pyLabel").setValue(aName + " a work item");
        return page;
    }

    @Test
    public void pagesWrittenIntoTheArchiveAreReadBackWithOrWithoutItsMap() throws Exception {
        for (boolean withMap : new boolean[] {true, false}) {
            File file = new File(tmp.getRoot(), withMap + ".zip");
            // The true argument opens the archive for writing, while the reader below uses the
            // Properties constructor instead.
            PegaArchiveImpl writer = new PegaArchiveImpl(new NativeFileHolder(file), true);
            // Whether the map is written is the only difference between the two rounds.
            writer.setWriteMap(withMap);
            writer.putPage(rule("Open"));
            writer.putPage(rule("Save"));
            // Close completes the file, and the reader opens it only after that.
            writer.close();

            PegaArchiveImpl reader = new PegaArchiveImpl(new NativeFileHolder(file), new Properties());
            try {
                // Both the inventory and the info count the two pages that were written.
                assertEquals(2, reader.getImportableInventory().size());
                assertEquals(2, ((ArchiveInfo) reader.getImportableInfo()).getInstanceCount());
                // The page is looked up by the instance key that rule built from the name Save.
                ClipboardPage save = reader.getPage("RULE-OBJ-ACTIVITY WORK- SAVE");
                assertEquals("Save", save.getString("pyRuleName"));
                // Indexed and nested values come back with the page, not only its top-level
                // strings.
                assertEquals("Obj-Save", save.getString(".pySteps(2)"));
                assertEquals("Save a work item", save.getString(".pyDescription.pyLabel"));
            } finally {
                // The reader is closed in finally, even when an assertion fails, before the next
                // round writes the other file.
                reader.close();
            }
        }
    }
}
