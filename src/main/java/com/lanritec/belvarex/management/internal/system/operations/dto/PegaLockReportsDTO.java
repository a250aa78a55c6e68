/*
 * Accumulates lock report entries, exposed to Jackson as pegaLockReports, with a separately set
 * total count. Each addReports call appends to the list, and the count stays 0 until setTotalCount
 * sets it, whatever the list holds.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaLockReportDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The locks held in memory on a node, one entry a lock.
 */
public class PegaLockReportsDTO extends AbstractOperationBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Initialized empty, so serializing before any addReports gives an empty array rather than
     * null.
     */
    private List<PegaLockReportDTO> mReports = new ArrayList<>();

    private int total;

    @JsonProperty("pegaLockReports")
    public List<PegaLockReportDTO> getReports() {
        return mReports;
    }

    public void setTotalCount(int nResultCount) {
        this.total = nResultCount;
    }

    public int getTotalCount() {
        return this.total;
    }

    /**
     * Appends in the given order; a null list throws NullPointerException.
     */
    public void addReports(List<PegaLockReportDTO> aReports) {
        mReports.addAll(aReports);
    }
}
