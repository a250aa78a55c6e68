/*
 * Supplies shared helpers for RuntimeDataPersistence implementations. COLUMNS lists the stored
 * column names, getRuntimeDataValueFromColumn renders one column of a RuntimeData as a string, and
 * updatedColumns widens a requested column list with the columns that change along with it. The
 * class keeps no state of its own, so its helpers can be called in any order.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.service.Intention;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractRuntimeDataPersistence implements RuntimeDataPersistence {
    /**
     * Holds 17 names. Four of them (pyRunID, pxCreateDateTime, pxUpdateDateTime, pyActivationTime)
     * have no case in getRuntimeDataValueFromColumn and reach its default branch.
     */
    protected static final List<String> COLUMNS = ImmutableList.of("pyVersion",
                                                                   "pyRunID",
                                                                   "pyState",
                                                                   "pyPreviousState",
                                                                   "pyIntention",
                                                                   "pyUIStatus",
                                                                   "pyInitializationStatus",
                                                                   "pyInitializationNode",
                                                                   "pyFinalizationStatus",
                                                                   "pyFinalizationNode",
                                                                   "pyErrorCount",
                                                                   "pyRunType",
                                                                   "pyCheckedForResources",
                                                                   "pxCreateDateTime",
                                                                   "pxUpdateDateTime",
                                                                   "pyActivationTime",
                                                                   "pyAdditionalData");

    /**
     * Enums become their name(), numbers and the boolean become decimal or "true"/"false" text,
     * the UI state becomes statusName(), and additional data becomes JSON. For example, an error
     * count of 3 gives "3".
     */
    protected String getRuntimeDataValueFromColumn(String column, RuntimeData runtimeData) {
        switch (column) {
            case "pyInitializationStatus":
                return runtimeData.getInitializationState().name();
            case "pyInitializationNode":
                return runtimeData.getInitializationNode();
            case "pyFinalizationStatus":
                return runtimeData.getFinalizationState().name();
            case "pyFinalizationNode":
                return runtimeData.getFinalizationNode();
            case "pyState":
                return runtimeData.getState().name();
            case "pyPreviousState":
                // An absent previous state is stored as an empty string, not null. An absent
                // intention two cases below is handled the same way.
                return runtimeData.getPreviousState().map(Enum::name).orElse("");
            case "pyRunType":
                return runtimeData.getRunType().name();
            case "pyCheckedForResources":
                return Boolean.toString(runtimeData.checkedResourceAvailability());
            case "pyErrorCount":
                return String.valueOf(runtimeData.getErrorCount());
            case "pyUIStatus":
                return runtimeData.getUIState().statusName();
            case "pyIntention":
                Optional<Intention> intent = runtimeData.getIntention();
                return intent.map(Enum::name).orElse("");
            case "pyAdditionalData":
                return runtimeData.getAdditionalRuntimeData().asJson();
            case "pyVersion":
                return String.valueOf(runtimeData.getCurrentVersion());
            // Any column without a case throws, so a caller that passes every entry of COLUMNS
            // fails on the first unmapped name.
            default:
                throw new UnsupportedOperationException("Column [" + column + "] not implemented to be retrieved from runtimeData");
        }
    }

    /**
     * Duplicates collapse in the set, and no arguments give an empty set. For example, ("pyState",
     * "pyErrorCount") yields pyState, pyErrorCount, pyPreviousState, pyUIStatus and pyIntention,
     * while ("pyIntention") yields pyIntention and pyUIStatus. The returned HashSet is mutable and
     * has no order.
     */
    protected Set<String> updatedColumns(String... columns) {
        Set<String> columnSet = Sets.newHashSet(columns);

        if (columnSet.contains("pyState")) {
            columnSet.add("pyPreviousState");
            columnSet.add("pyUIStatus");
            columnSet.add("pyIntention");
        } else if(columnSet.contains("pyIntention")) {
            columnSet.add("pyUIStatus");
        }

        return columnSet;
    }
}
