/*
 * Accumulates lookup list cache size entries, exposed to Jackson as pegaLookupListSizeReports,
 * together with a total count. The count is set only through setTotalCount and is not kept in step
 * with the list, which grows with every addReports call.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaLookupListSizeReportDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of the lookup list cache of a node with their sizes.
 */
public class PegaLookupListSizeReportsDTO extends AbstractOperationBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Initialized empty, so the property is an empty array until reports are added.
     */
    private List<PegaLookupListSizeReportDTO> mReports = new ArrayList<>();

    private int total;

    @JsonProperty("pegaLookupListSizeReports")
    public List<PegaLookupListSizeReportDTO> getReports() {
        return mReports;
    }

    public void setTotalCount(int nResultCount) {
        this.total = nResultCount;
    }

    public int getTotalCount() {
        return this.total;
    }

    /**
     * Appends rather than replaces; a null list throws NullPointerException.
     */
    public void addReports(List<PegaLookupListSizeReportDTO> aReports) {
        mReports.addAll(aReports);
    }
}
