package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.syncsizeestimation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A full sync's size is predicted from the syncs served for the same access group and channel:
 * along the size-per-assignment line, through the operator's own last sync when there is one;
 * nothing is predicted for a group and channel never served.
 */
public class FullSyncSizeEstimatorTest {

    @Test
    public void predictsAlongTheSizePerAssignmentLine() {
        FullSyncSizeEstimator estimator = new FullSyncSizeEstimator();
        estimator.insertData("AG", "ch", "alice", 10, 2000);
        estimator.insertData("AG", "ch", "bob", 20, 3000);

        assertEquals(4000, estimator.predictSize("AG", "ch", "carol", 30));
        // bob's last sync sets the offset; the three syncs give 125 per assignment beyond his 20
        estimator.insertData("AG", "ch", "bob", 20, 3500);
        assertEquals(4750, estimator.predictSize("AG", "ch", "bob", 30));
        assertEquals(FullSyncSizeEstimator.UNKNOWN, estimator.predictSize("AG", "other", "bob", 30));
    }
}
