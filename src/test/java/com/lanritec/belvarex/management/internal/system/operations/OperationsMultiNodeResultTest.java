/*
 * Checks that OperationsMultiNodeResult keeps each node in just one of its success and failure
 * maps. It also checks that OperationsMultiNodeRemoteException carries the same result object and
 * reports FAIL.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.management.internal.system.operations.dto.OperationsMultiNodeResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;

import org.junit.Test;

public class OperationsMultiNodeResultTest {

    @Test
    public void eachNodeEndsInOneOfSuccessesOrFailuresAndTheFailureCarriesAll() {
        OperationsMultiNodeResult result = new OperationsMultiNodeResult();
        result.addSuccess("node-a", "12 entries");
        result.addFailure("node-b", "Exception on node node-b: timeout");
        result.addFailure("node-c", "Exception on node node-c: refused");
        // node-c failed first and then succeeded. The later success takes it out of the failures,
        // so only node-b remains there.
        result.addSuccess("node-c", "3 entries");

        assertEquals("{node-a=12 entries, node-c=3 entries}", result.getSuccesses().toString());
        assertEquals("{node-b=Exception on node node-b: timeout}", result.getFailures().toString());
        assertTrue(result.hasFailures());

        // The exception holds the very result object, not a copy, and its status is FAIL.
        OperationsMultiNodeRemoteException e = new OperationsMultiNodeRemoteException(result, "Exception happened at remote node");
        assertSame(result, e.getMultiNodeResult());
        assertEquals(PegaManagementResultBase.Status.FAIL, e.getStatus());
    }
}
