/*
 * Attaches filters to the resolved query once and returns each newly used or reused filter with
 * its ES form. A not-equal filter with a logic label also gets a companion is-not-null filter, and
 * the runtime logic string is rewritten so the label refers to both. Policy filters have their own
 * runtime logic string.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.platform.datastore.query.model.Filter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class ESFilterExtractor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * An already attached filter is reused, and the result then holds only that filter, not its
     * companion.
     */
    Map<Filter, ESFilter> getOrAttachFilter(Filter f, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
        ESFilter esFilter = executionContext.getResolvedQuery().getFilter(f);
        Map<Filter, ESFilter> filterMap = Maps.newHashMap();
        if (esFilter == null) {
            // Example: logic "A" with NEQ adds filter "A_NotNull" on the same operands and flags,
            // and the runtime logic has the placeholder "A" replaced by the composition of "A" and
            // "A_NotNull".
            if (StringUtils.isNotBlank(f.getLogic()) && f.getOperationType() == OperationType.NEQ) {
                String nullLogic = f.getLogic() + "_NotNull";
                Filter notNullFilter = new Filter(f.getLeftOperand(), f.getRightOperand(), nullLogic, OperationType.ISNOTNULL,
                        f.isUseNullIfEmpty(), f.isCaseInsensitive(), f.isPolicyCondition());
                ESFilter esNotNullFilter = new ESFilter(notNullFilter);
                executionContext.getResolvedQuery().addFilter(notNullFilter, esNotNullFilter);
                filterMap.put(notNullFilter, esNotNullFilter);
                replaceRuntimeLogic(f, nullLogic, executionContext);
            }
            // The original filter is attached after its companion, so both are on the query before
            // returning.
            esFilter = new ESFilter(f);
            executionContext.getResolvedQuery().addFilter(f, esFilter);
        }
        filterMap.put(f, esFilter);
        return filterMap;
    }

    private void replaceRuntimeLogic(Filter f, String nullLogic, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
        // Policy conditions rewrite the policy runtime logic; all others rewrite the ordinary
        // filter runtime logic.
        if (f.isPolicyCondition()) {
            executionContext.getResolvedQuery().setPolicyFilterRuntimeLogic(
                    ESResolutionHelper.replaceLogicPlaceholder(executionContext.getResolvedQuery().getPolicyFilterRuntimeLogic(),
                            f.getLogic(), ESResolutionHelper.composeLogic(f.getLogic(), nullLogic)));
        } else {
            executionContext.getResolvedQuery().setFilterRuntimeLogic(
                    ESResolutionHelper.replaceLogicPlaceholder(executionContext.getResolvedQuery().getFilterRuntimeLogic(),
                            f.getLogic(), ESResolutionHelper.composeLogic(f.getLogic(), nullLogic)));
        }
    }
}
