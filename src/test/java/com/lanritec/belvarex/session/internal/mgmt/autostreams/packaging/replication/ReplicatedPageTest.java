package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A client holding the previous refresh of a replicated page gets only the rows changed or added
 * and the keys removed; one holding the current refresh gets nothing; any other gets every row.
 */
public class ReplicatedPageTest {

    private final IOfflineUtils offlineUtils = mock(IOfflineUtils.class);

    private ClipboardPage listPage(String... idAndValue) {
        List<ClipboardProperty> rows = new ArrayList<>();
        for (int i = 0; i < idAndValue.length; i += 2) {
            ClipboardPage row = mock(ClipboardPage.class);
            when(row.getStringIfPresent("pyID")).thenReturn(idAndValue[i]);
            when(row.getJSON(false)).thenReturn("{\"pyID\":\"" + idAndValue[i] + "\",\"pyValue\":\"" + idAndValue[i + 1] + "\"}");
            ClipboardProperty entry = mock(ClipboardProperty.class);
            when(entry.getPageValue()).thenReturn(row);
            rows.add(entry);
        }
        ClipboardProperty results = mock(ClipboardProperty.class);
        when(results.iterator()).thenAnswer(inv -> rows.iterator());
        ClipboardPage page = mock(ClipboardPage.class);
        when(page.getName()).thenReturn("D_List");
        when(page.getIfPresent("pxResults")).thenReturn(results);
        return page;
    }

    @Test
    public void clientGetsTheDeltaSinceItsRefresh() {
        ReplicatedPage page = new ReplicatedPage(() -> offlineUtils);
        page.initialize(listPage("A", "1", "B", "2", "C", "3"), 100L, Collections.singletonList("pyID"));
        page.update(listPage("A", "1", "B", "20", "D", "4"), 200L);

        ReplicatedPageData delta = (ReplicatedPageData) page.getData(100L);
        assertFalse(delta.isFull());
        assertEquals(2, delta.getRows().size());
        assertEquals("20", delta.getRows().get(0).get("pyValue"));
        assertEquals("D", delta.getRows().get(1).get("pyID"));
        assertEquals(Collections.singletonList("C"), delta.getRemovedKeys());

        assertTrue(((ReplicatedPageData) page.getData(200L)).getRows().isEmpty());
        ReplicatedPageData full = (ReplicatedPageData) page.getData(5L, new String[] { "pyID" });
        assertTrue(full.isFull());
        assertEquals(3, full.getRows().size());
        assertEquals(1, full.getRows().get(0).size());
    }
}
