/*
 * Checks that a module version report download gives a FAIL result when the command factory for
 * the requested node throws.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.management.internal.system.operations.factory.ModuleVersionReportCommandFactory;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import org.junit.Test;

public class ModuleVersionReportAPITest {

    @Test
    public void downloadFailsWhenTheReportCannotBeMade() {
        ClipboardPage errorPage = mock(ClipboardPage.class);
        // The API is built for node "node-a" with a mocked remote stub, and the page it acquires
        // is a mock, so no real clipboard page is needed.
        ModuleVersionReportAPI api = new ModuleVersionReportAPI(null, "node-a", mock(ClusterManagementRemoteStub.class)) {
            @Override
            protected ClipboardPage acquireClipboardPage() {
                return errorPage;
            }
        };
        ModuleVersionReportCommandFactory factory = mock(ModuleVersionReportCommandFactory.class);
        // The factory lookup for "node-b" throws PRRuntimeException, which the download must turn
        // into a FAIL status instead of passing it on.
        when(factory.getFactory("node-b")).thenThrow(new PRRuntimeException("Invalid node ID node-b"));
        api.setModuleVersionReportCommandFactory(factory);

        // Only the status of the returned result is checked, not its message or page.
        assertEquals(PegaManagementResultBase.Status.FAIL, api.downloadModuleVersionReport("node-b").getStatus());
    }
}
