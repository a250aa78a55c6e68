/*
 * Declares storage of ErrorRecord lists: writing them, deleting one run's records, trimming
 * against a maximum count, counting rows and ranking runs by errors.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface ErrorsPersistence {
    void deleteForRun(PublicAPI tools, String runId);

    void writeErrors(PublicAPI tools, List<ErrorRecord> errors);

    void trimErrorsTo(PublicAPI tools, int maxErrors);

    long getRowCount(PublicAPI tools);

    List<TopRunsWithCount> getTopRunsWithMostErrors(PublicAPI tools, int resultCount);
}
