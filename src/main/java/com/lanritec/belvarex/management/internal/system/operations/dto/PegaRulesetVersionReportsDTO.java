/*
 * Collects ruleset version reports into one list, emitted as "pegaRulesetVersionReports",
 * alongside a total count that is set separately.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaRulesetVersionReportDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PegaRulesetVersionReportsDTO extends AbstractOperationBean implements Serializable {

    private static final long serialVersionUID = 7839946449121414925L;
    private static final String VERSION = ModuleVersion.register("$Id$");
    private List<PegaRulesetVersionReportDTO> mReports = new ArrayList<>();

    /**
     * Set only through setTotalCount and never derived from the list, so it can differ from
     * getReports().size().
     */
    private int total;

    @JsonProperty("pegaRulesetVersionReports")
    public List<PegaRulesetVersionReportDTO> getReports() {
        return mReports;
    }

    public void setTotalCount(int nResultCount) {
        this.total = nResultCount;
    }

    public int getTotalCount() {
        return this.total;
    }

    /**
     * Appends in order and keeps duplicates, so adding the same list twice doubles its entries;
     * the list starts empty, so getReports never returns null.
     */
    public void addReports(List<PegaRulesetVersionReportDTO> aReports ) {
        mReports.addAll(aReports);
    }
}
