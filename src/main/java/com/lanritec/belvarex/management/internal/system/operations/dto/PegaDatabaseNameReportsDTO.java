/*
 * Collects database name report entries in one list that Jackson exposes as
 * pegaDatabaseNameReports, next to a total count that is set separately. addReports appends, so
 * two calls keep both batches in order. The total is never derived from the list and stays 0 until
 * setTotalCount is called.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaDatabaseNameReportDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The databases a node knows, one entry a database name with its connection details.
 */
public class PegaDatabaseNameReportsDTO extends AbstractOperationBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Starts empty, never null, so getReports can be read before any addReports.
     */
    private List<PegaDatabaseNameReportDTO> mReports = new ArrayList<>();

    private int total;

    @JsonProperty("pegaDatabaseNameReports")
    public List<PegaDatabaseNameReportDTO> getReports() {
        return mReports;
    }

    public void setTotalCount(int nResultCount) {
        this.total = nResultCount;
    }

    public int getTotalCount() {
        return this.total;
    }

    /**
     * A null argument throws NullPointerException from addAll.
     */
    public void addReports(List<PegaDatabaseNameReportDTO> aReports) {
        mReports.addAll(aReports);
    }
}
