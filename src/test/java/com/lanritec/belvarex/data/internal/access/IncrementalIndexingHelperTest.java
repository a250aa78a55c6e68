/*
 * Checks that a page last updated by operator SYSTEM is eligible for incremental indexing when no
 * thread is passed, with the settings mocked.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.junit.Test;

public class IncrementalIndexingHelperTest {

    @Test
    public void systemUpdateWithoutThreadIsEligible() {
        ClipboardPage page = mock(ClipboardPage.class);
        when(page.getStringIfPresent("pxUpdateOperator")).thenReturn("SYSTEM");

        // The null second argument is the absent thread that the test name refers to.
        assertTrue(IncrementalIndexingHelper.getInstance().isEligibleForIncrementalIndexing(
                mock(SystemSettings.class), null, page, "Data-Customer"));
    }
}
