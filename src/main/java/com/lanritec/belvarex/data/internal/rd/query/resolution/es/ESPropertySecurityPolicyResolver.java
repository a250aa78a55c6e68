/*
 * Decides whether an Elasticsearch report query may run when property security policies are in
 * force. resolve creates a fresh scope per call, holding filter helpers made for that context. The
 * scope first checks whether the policy check applies at all. If it does, it builds the list of
 * classes to check: descendants plus the report class for union reports, or else the report class
 * (or every class of its class group), narrowed by a .pxObjClass filter. It then asks the policy
 * engine for the secured properties of that list and throws an alert if any report field is among
 * them. Thrown alerts and other exceptions are recorded on the context, and resolve then returns
 * false.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractPropertySecurityPolicyResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.platform.datastore.query.model.SelectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ESPropertySecurityPolicyResolver extends AbstractPropertySecurityPolicyResolver<ESLegacyResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id$");

    private static final String EXCEPTION_LOG_MSG =
            "Elasticsearch report query failed on ESPropertySecurityPolicyResolver";

    /**
     * Used only through the scope, which creates one helper per execution from these factories.
     */
    private final ResolutionServices services;
    private final ESFiltersHelper.Factory filtersHelperFactory;
    private final com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory;

    @Inject
    ESPropertySecurityPolicyResolver(final ResolutionServices services) {
        // The injected constructor always uses default helper factories; the private constructor
        // exists only to receive them.
        this(services, new ESFiltersHelper.Factory(), new ESRuntimeFiltersHelper.Factory());
    }

    private ESPropertySecurityPolicyResolver(final ResolutionServices services, final ESFiltersHelper.Factory filtersHelperFactory,
            ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory) {
        // Null dependencies fail here at construction rather than later during a resolution.
        this.services = Objects.requireNonNull(services);
        this.filtersHelperFactory = Objects.requireNonNull(filtersHelperFactory);
        this.runtimeFiltersHelperFactory = Objects.requireNonNull(runtimeFiltersHelperFactory);
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // True only when the scope returns the resolved query. Any alert, whether thrown or
        // wrapped, makes the Optional empty and so gives false.
        return new ESPropertySecurityPolicyResolverScope(context).resolve()
                .isPresent();
    }

    /**
     * One instance per resolve call, so helpers bound to one context are never shared with another
     * execution.
     */
    private class ESPropertySecurityPolicyResolverScope extends
            AbstractPropertySecurityPolicyResolver.AbstractPropertySecurityPolicyResolverScope<ESLegacyResolvedQuery> {

        private final ESFiltersHelper filtersHelper;
        private final ESRuntimeFiltersHelper runtimeFiltersHelper;

        /**
         * Create an ESPropertySecurityPolicyResolverScope for one execution of the resolver
         *
         * @param context the context for the execution of a report
         */
        private ESPropertySecurityPolicyResolverScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
            this.filtersHelper = filtersHelperFactory.create(services, context);
            this.runtimeFiltersHelper = runtimeFiltersHelperFactory.create(services, context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            try {
                final ReportContent content = getContent();
                // The check runs only when all three hold: the basic info has no set query, the
                // thread's policy engine reports isABACEnabled, and the content source is not
                // "SOURCE_BIX". Otherwise the query is returned unchanged. Both branches return
                // the same value, so success is decided only by whether processPolicies throws.
                if (!content.getBasicInfo()
                        .isSetQuery() && getThread().getAuthorization()
                                .getABACSecurityPolicyEngine()
                                .isABACEnabled() && !"SOURCE_BIX".equals(getBasicInfo().getContentSource())) {
                    // ES Property Security Policy Resolver throws an exception if any of the referenced properties are secured properties
                    processPolicies(processAppliesToClass(), getThread());

                    return Optional.of(getResolvedQuery());
                } else {
                    return Optional.of(getResolvedQuery());
                }
            } catch (ESResolutionAlert e) {
                // ESResolutionAlert is both an exception and an alert, so it is recorded as it is.
                addAlert(e);
            } catch (Exception e) {
                // Any other failure is wrapped in an alert that keeps the definition, the resolved
                // query and the cause.
                addAlert(new ESUnexpectedResolutionFailureAlert(EXCEPTION_LOG_MSG, getDefinition(), getResolvedQuery(),
                        e));
            }
            return Optional.empty();
        }

        private Map<String, List<String>> processAppliesToClass() {
            String baseClassName = getBasicInfo().getClassName();
            PRThread thread = getThread();
            // An empty map gives processPolicies nothing to iterate, so the report passes without
            // a policy lookup.
            if (skipSecurityPolicyProcessingForClass(baseClassName, thread)) {
                return ImmutableMap.of();
            }
            // The map always has at most one entry, keyed by the report's base class name.
            Map<String, List<String>> prefixToClassListMap = new HashMap<>();
            List<String> baseClassList = new ArrayList<>();
            if (isUnionReport()) {
                // Union reports check the descendants plus the class itself; a .pxObjClass filter
                // does not narrow this list.
                prefixToClassListMap.put(baseClassName, getUnionClassOverride(getContent()));
            } else {
                // May be a class group. Have to handle that case
                if (services.getCommonsService()
                        .isClassGroup(baseClassName, thread)) {
                    // A class group is replaced by all classes in its table, so policies of each
                    // member class are checked.
                    baseClassList.addAll(services.getCommonsService()
                            .getAllClassesInTable(baseClassName, thread));
                } else {
                    baseClassList.add(baseClassName);
                }
                baseClassList = getFilteredClassList(baseClassList);
                prefixToClassListMap.put(baseClassName, baseClassList);
            }
            return prefixToClassListMap;
        }

        /**
         * Checks whether the report queries the class together with its descendants.
         */
        private boolean isUnionReport() {
            final BasicInfo basicInfo = getBasicInfo();
            // Java evaluates && before ||. For example, useImplementationClass true,
            // includeAllDescendantClasses false and metadataUnion true gives true; the first two
            // true with metadataUnion false also gives true.
            return basicInfo.isUseImplementationClass() && basicInfo.isIncludeAllDescendantClasses()
                    || basicInfo.isMetadataUnion();
        }

        /**
         * Builds the list of the descendant classes plus the report's own class.
         */
        private List<String> getUnionClassOverride(final ReportContent content) {
            // The ArrayList constructor copies the list, so adding the report's own class does not
            // change the resolved query's descendants.
            final List<String> classes = new ArrayList<>(getResolvedQuery().getDescendants());
            classes.add(content.getBasicInfo()
                    .getClassName());
            return classes;
        }

        /**
         * Fails if the report references a secured property of any of the given classes.
         *
         * @param prefixToClassListMap the class lists to check
         */
        private void processPolicies(Map<String, List<String>> prefixToClassListMap, PRThread thread) {
            // A secured property counts as used only if its name is exactly one of these
            // definition field names.
            final Collection<String> fieldNames = getDefinition().getFieldNames();
            prefixToClassListMap.values()
                    .forEach(classList -> {
                        final List<ISecuredPropertiesFiltersInfo> securedPropertyInfoList = thread
                                .getAuthorization()
                                .getABACSecurityPolicyEngine()
                                .getSecuredPropertiesForSQL(thread.getPublicAPI(), classList, !isFromSearch());
                        // Gathers the key names of every info's secured-properties RAF map and
                        // stops at the first one that matches a report field.
                        final boolean securedPropertyUsedInReport = securedPropertyInfoList.stream()
                                .flatMap(securedPropertyInfo -> securedPropertyInfo.getSecuredPropertiesRAFInfo()
                                        .keySet()
                                        .stream())
                                .anyMatch(fieldNames::contains);
                        if (securedPropertyUsedInReport) {
                            // Throwing inside forEach stops at the first offending class list. The
                            // alert reaches the catch in resolve, which records it and returns
                            // empty.
                            throw new ESNotSupportedFeatureAlert("Secured property is not supported for Elasticsearch",
                                    getBasicInfo().getClassName(), getContent());
                        }
                    });
        }

        /**
         * Checks if report is sourced from search.
         *
         * @return true if the current report is sourced from a search type report.
         */
        private boolean isFromSearch() {
            return "SOURCE_SEARCH".equals(getBasicInfo().getContentSource());
        }

        private boolean skipSecurityPolicyProcessingForClass(final String className, PRThread thread) {
            // Processing is skipped only when policies are disabled for the class and its name
            // does not start with "Index-". For example, "Index-Foo" is still processed even with
            // policies disabled for it.
            return !thread.getAuthorization()
                    .getABACSecurityPolicyEngine()
                    .isABACEnabledForClass(thread.getPublicAPI(), className)
                    && !className.startsWith("Index-");
        }

        private List<String> getFilteredClassList(List<String> classList) {
            final FilterInfo filterInfo = getContent().getFilterInfo();
            // With blank filter logic there is no combination of filters to analyse, so the class
            // list is used unnarrowed.
            if (StringUtils.isBlank(filterInfo.getLogic())) {
                return classList;
            }
            String pxObjClassName = ".pxObjClass";
            // Only the first .pxObjClass filter that is not ORed with others narrows the list; the
            // method returns right after applying it.
            for (Filter f : filterInfo.getFilters()) {
                if (pxObjClassName.equals(f.getLeftOperand()
                        .getName()) && !StringUtils.isBlank(getContent().getFilterInfo()
                                .getLogic())) {
                    List<String> tokens = services.getLogicService()
                            .getTokenListFromLogic(filterInfo.getLogic(), filterInfo.getFilters(), false, StringUtils.EMPTY, getThread());
                    // An ORed class filter cannot restrict the rows to its classes, so that filter
                    // is ignored and the loop moves on.
                    if (!services.getObjClassFilterService()
                            .isObjClassORed(tokens, f.getLogic())) {
                        return getFilteredClassList(classList, f);
                    }
                }
            }
            return classList;
        }

        private List<String> getFilteredClassList(List<String> classes, Filter f) {
            final com.lanritec.platform.datastore.query.model.Filter filter = adaptFilter(f);
            // resolveFilter returns a map keyed by the adapted filter, so the same adapted
            // instance is used as the lookup key.
            final ESFilter esFilter = filtersHelper.resolveFilter(filter)
                    .get(filter);
            // Late-resolve right operands have no values until the runtime helper fills them, and
            // applyFilter needs those values.
            if (esFilter.getRightOperand()
                    .isLateResolve()) {
                this.runtimeFiltersHelper.resolveFilterValue(esFilter);
            }
            List<String> result = services.getObjClassFilterService()
                    .applyFilter(classes, esFilter.getRuntimeValue(), f.getOperationType(), getThread());
            // Reset filter values after resolution.
            esFilter.getRuntimeValue()
                    .clear();
            return result;
        }

        private com.lanritec.platform.datastore.query.model.Filter adaptFilter(final Filter filter) {
            // Only the operand names are carried over, together with the filter's logic, operation
            // type and flags.
            return new com.lanritec.platform.datastore.query.model.Filter(new SelectionField(filter.getLeftOperand()
                    .getName()),
                    new SelectionField(filter.getRightOperand()
                            .getName()),
                    filter.getLogic(), filter.getOperationType(), filter.useNullIfEmpty(), filter.isCaseInsensitive(),
                    true);
        }
    }
}
