/*
 * Checks that Page.deleteOriginal returns true and queues a deferred delete of its bound clipboard
 * page. The delete goes through the database that the page gets from the mocked API.
 */
package Pega;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;

import org.junit.Test;

/**
 * A page bound to a clipboard page, deleted from the database.
 */
public class PageTest {

    @Test
    public void deleteOriginalReportsADeletedPage() throws Exception {
        PegaAPI tools = mock(PegaAPI.class);
        Database database = mock(Database.class);
        when(tools.getDatabase()).thenReturn(database);
        ClipboardPage instance = mock(ClipboardPage.class);
        Page page = new Page(tools, instance);

        assertTrue(page.deleteOriginal());
        // The exact instance and the false flag must both match; other arguments, or a delete that
        // is not deferred, fail this verify.
        verify(database).deleteDeferred(instance, false);
    }
}
