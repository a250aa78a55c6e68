/*
 * Supplies filter validation for resolvers that work on a report's filters. The nested scope holds
 * ResolutionServices. In validateFilters it rejects a report with joins whose filter logic puts an
 * instance-class filter, one whose left operand is .pxObjClass, under OR. The logic string is
 * tokenised by the logic service, and each candidate filter is checked by the obj-class filter
 * service.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.List;

/**
 * Abstract implementation for Filters Resolver
 */
public abstract class AbstractFiltersResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Left-operand name that marks a filter on the instance class. It is compared with equals, so
     * case and the leading dot must match exactly.
     */
    private static final String INSTANCE_CLASS_PROPERTY = ".pxObjClass";

    protected AbstractFiltersResolver() {
    }

    public static abstract class AbstractFiltersProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        private final ResolutionServices services;

        protected AbstractFiltersProcessingScope(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
            this.services = services;
        }

        protected ResolutionServices getServices() {
            return services;
        }

        /**
         * Validates if the property "pxObjClass" is associated with "OR" in the filter logic.(Applicable only for Joins)
         */
        protected void validateFilters(){
            if(getThread().getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()){
                // Validation is skipped when ABAC is enabled.
                return;
            }
            String logic = getDefinition().getLegacyStructure(FilterInfo.class).getLogic();
            // Checks run only when the filter logic is non-blank and the definition has joins; a
            // report with blank logic or no joins passes untouched.
            if(!StringUtils.isBlank(logic) && getDefinition().hasJoins()){
                // Stops at the first offending filter and hands the message and the report content
                // to ValidationUtils.throwException. Only one filter is reported even when several
                // qualify.
                getDefinition().getFilters().stream()
                       .filter(f -> INSTANCE_CLASS_PROPERTY.equals(f.getLeftOperand().getName()))
                       .filter(f -> getServices().getObjClassFilterService().isObjClassORed(getTokenListFromLogic(logic), f.getLogic()))
                       .findFirst()
                       .ifPresent(f -> {
                           String msg = "pxObjClass cannot be associated with OR in the filter logic.";
                           ValidationUtils.throwException(msg, getDefinition().getLegacyStructure(ReportContent.class));
                       });
            }
        }

        /**
         * Tokenises the logic against the legacy FilterInfo filters with a false flag, an empty
         * string and the current thread. It is called again for each .pxObjClass filter tested,
         * not cached.
         */
        private List<String> getTokenListFromLogic(String logic) {
           return getServices().getLogicService().getTokenListFromLogic(logic,
                                                                        getDefinition()
                                                                            .getLegacyStructure(FilterInfo.class)
                                                                            .getFilters(),
                                                                        false, "", getThread());
        }
    }
}
