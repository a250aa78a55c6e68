/*
 * Splits an attachment string into FileAttachment entries: entries by the given separator, then
 * name, type and reference by commas. The boolean decides whether the reference alone is
 * URL-decoded.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class FileAttachmentsTest {

    @Test
    public void eachEntryGivesNameTypeAndReferenceAndOnlyTheReferenceIsDecoded() {
        List<FileAttachments.FileAttachment> list =
                new FileAttachments("report%20a,text/plain,.pyNote%20One;scan,image/png,D_Files%5B1%5D", ";", true).getAttachments();

        assertEquals(2, list.size());
        assertEquals("report%20a", list.get(0).getAttachName());
        assertEquals("text/plain", list.get(0).getAttachType());
        // %20 decodes to a space in the reference, while the name keeps its %20.
        assertEquals(".pyNote One", list.get(0).getAttachRef());
        assertEquals("D_Files[1]", list.get(1).getAttachRef());

        // With false, the reference stays encoded.
        assertEquals("D_Files%5B1%5D",
                new FileAttachments("scan,image/png,D_Files%5B1%5D", ";", false).getAttachments().get(0).getAttachRef());
        // An empty string gives no entries, not one empty entry.
        assertTrue(new FileAttachments("", ";", true).getAttachments().isEmpty());
    }
}
