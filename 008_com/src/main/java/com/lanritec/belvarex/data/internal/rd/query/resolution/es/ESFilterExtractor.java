package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.platform.datastore.query.model.Filter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Obtain ES filter from given Report definition filter.
 */
class ESFilterExtractor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Attach filter to a query resolution - keep it to the executable.
     *
     * @param f                report filter
     * @param executionContext executable resolution context
     * @return map of report filters and their corresponding ES filters.
     * Map will either contain only the filter given as param to this method or two filters, the param filter and another one
     * that is created as a not-null check for a not-equal filter with logic.
     */
    Map<Filter, ESFilter> getOrAttachFilter(Filter f, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
        ESFilter esFilter = executionContext.getResolvedQuery().getFilter(f);
        Map<Filter, ESFilter> filterMap = Maps.newHashMap();

        // Filters are created once per report filter and reused on later calls, and the not-null
        // companion is added only on that first call. An NEQ filter with logic gets an ISNOTNULL
        // companion whose logic name ends in _NotNull. The runtime logic then has the original
        // placeholder replaced by a composition of both, so both filters take part.
        if (esFilter == null) {
            if (StringUtils.isNotBlank(f.getLogic()) && f.getOperationType() == OperationType.NEQ) {
                String nullLogic = f.getLogic() + "_NotNull";
                Filter notNullFilter = new Filter(f.getLeftOperand(), f.getRightOperand(), nullLogic, OperationType.ISNOTNULL, f.isUseNullIfEmpty(), f.isCaseInsensitive(), f.isPolicyCondition());
                ESFilter esNotNullFilter = new ESFilter(notNullFilter);
                executionContext.getResolvedQuery().addFilter(notNullFilter, esNotNullFilter);

                filterMap.put(notNullFilter, esNotNullFilter);
                replaceRuntimeLogic(f, nullLogic, executionContext);
            }
            esFilter = new ESFilter(f);
            executionContext.getResolvedQuery().addFilter(f, esFilter);
        }

        filterMap.put(f, esFilter);
        return filterMap;
    }

    private void replaceRuntimeLogic(Filter f, String nullLogic, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
        // Policy conditions and ordinary filters keep separate runtime logic strings, and only the
        // one matching this filter is rewritten.
        if (f.isPolicyCondition()) {
            executionContext.getResolvedQuery().setPolicyFilterRuntimeLogic(ESResolutionHelper
                    .replaceLogicPlaceholder(
                            executionContext.getResolvedQuery().getPolicyFilterRuntimeLogic(), f.getLogic(), ESResolutionHelper.composeLogic(f.getLogic(), nullLogic)));
        } else {
            executionContext.getResolvedQuery().setFilterRuntimeLogic(ESResolutionHelper
                    .replaceLogicPlaceholder(
                            executionContext.getResolvedQuery().getFilterRuntimeLogic(), f.getLogic(), ESResolutionHelper.composeLogic(f.getLogic(), nullLogic)));
        }
    }
}
