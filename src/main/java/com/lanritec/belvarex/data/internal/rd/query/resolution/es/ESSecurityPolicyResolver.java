/*
 * Applies row-level security policies to an Elasticsearch resolved query, and reports unsupported
 * cases as alerts so that resolve returns false. Each call to resolve builds a fresh processing
 * scope. The scope's overridden hooks collect the classes a policy covers, narrow class lists by
 * the policy filters, and set baseClassHasPolicy when the base class content has a policy. Then,
 * if policies apply and that flag is set, the scope rebuilds the query's policy runtime logic from
 * scratch. For each nearest-ancestor group it adds object-class equality filters and renamed
 * copies of the policy filters, ORs them into the logic, and converts them to ES filters on the
 * query.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractSecurityPolicyResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.query.model.SelectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Apply simplified row level security policies to a resolved query.
 */
class ESSecurityPolicyResolver extends AbstractSecurityPolicyResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ResolutionServices services;
    private final ESFiltersHelper.Factory filtersHelperFactory;
    private final ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory;

    /**
     * Guice entry point; it supplies the default factories that build one filters helper and one
     * runtime filters helper per context.
     */
    @Inject
    ESSecurityPolicyResolver(final ResolutionServices services) {
        this(services, new ESFiltersHelper.Factory(), new ESRuntimeFiltersHelper.Factory());
    }

    private ESSecurityPolicyResolver(final ResolutionServices services, final ESFiltersHelper.Factory
            filtersHelperFactory, final ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory) {
        this.services = Objects.requireNonNull(services);
        this.filtersHelperFactory = Objects.requireNonNull(filtersHelperFactory);
        this.runtimeFiltersHelperFactory = Objects.requireNonNull(runtimeFiltersHelperFactory);
    }

    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // A new scope per call keeps per-query state such as baseClassHasPolicy from leaking
        // between resolutions; the result is true only when the scope returns the resolved query.
        return new ESSecurityPolicyProcessingScope(context).resolve().isPresent();
    }

    private class ESSecurityPolicyProcessingScope extends AbstractSecurityPolicyProcessingScope<ESLegacyResolvedQuery> {

        /**
         * Left operand of every object-class filter; it is used bare for the base table and
         * prefixed with the table prefix for joined classes.
         */
        private static final String PX_OBJ_CLASS = ".pxObjClass";

        private final ESFiltersHelper filtersHelper;
        private final ESRuntimeFiltersHelper runtimeFiltersHelper;
        /**
         * Set only in postProcessOnContent; processPolicyForBaseClass does nothing while it is
         * false, so that hook must have run before resolve reaches that step.
         */
        private boolean baseClassHasPolicy = false;

        private ESSecurityPolicyProcessingScope(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(services, context);
            this.filtersHelper = filtersHelperFactory.create(services, context);
            this.runtimeFiltersHelper = runtimeFiltersHelperFactory.create(services, context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            try {
                // The flag is stored on the query even when false, so the query records whether
                // row-level security was applied.
                final boolean haveToApply = shouldResolve() && !skipPolicyProcessing();
                getResolvedQuery().setRowLevelSecurityApplied(haveToApply);

                if (!haveToApply) {
                    return Optional.of(getResolvedQuery());
                }

                processPolicyForBaseClass();

                return Optional.of(getResolvedQuery());
            } catch (final PRRuntimeException | IllegalStateException e) {
                addAlert(new ESNotSupportedFeatureAlert(e.getMessage(), getResolvedQuery().getApplyingClass(),
                        getDefinition()));
            } catch (final Exception e) {
                addAlert(new ESUnexpectedResolutionFailureAlert(
                        "Unexpected error during security policy resolving. Fallback.",
                        getDefinition(), getResolvedQuery(), e));
            }
            // An empty result makes the outer resolve(context) return false.
            return Optional.empty();
        }

        //for post processing purpose we need build list, which will contain resolved data from policies
        //then it shall be added to basic class filter, at the end of that class report part
        @Override
        protected List<String> getUnionClassOverride(final ReportContent content) {
            // Copying the descendants into a new list keeps the appended base class out of the
            // query's own descendants list.
            final List<String> classes = new ArrayList<>(getResolvedQuery().getDescendants());
            classes.add(content.getBasicInfo().getClassName()); //plus it shall contains base class
            return classes;
        }

        @Override
        protected List<String> getFilteredClassList(final List<String> classes,
                final FilterInfo filterInfo, final Filter f) {
            //save original logic for future composition
            extendPolicyRuntimeLogic(filterInfo.getLogic());
            // Wraps the legacy filter with unprefixed operand names; resolveFilter returns a map
            // keyed by that filter, and get picks out its ES form.
            final com.lanritec.platform.datastore.query.model.Filter filter = adaptFilter(f);
            final ESFilter esFilter = filtersHelper.resolveFilter(filter).get(filter);
            // A late-resolved right operand has no value yet, so the runtime helper must fill the
            // runtime value before the class filter service reads it.
            if (esFilter.getRightOperand().isLateResolve()) {
                runtimeFiltersHelper.resolveFilterValue(esFilter);
            }
            // The object-class filter service narrows the candidate classes using the filter's
            // runtime value and operation type in the current thread's context.
            final List<String> result = services.getObjClassFilterService().applyFilter(classes,
                    esFilter.getRuntimeValue(), f.getOperationType(), getThread());
            esFilter.getRuntimeValue().clear(); //clean up
            return result;
        }

        @Override
        protected void postProcessOnContent(final ReportContent content) {
            // The key joins the literal "BASE_PREFIX" with the class name; the lookup gives null
            // when the base class has no policy entry.
            final Map<String, List<String>> nearestAncestorClasstoClassListMap =
                    classToNACAndListMap.get("BASE_PREFIX" + content.getBasicInfo().getClassName());

            //separate processing for base class, it will late resolve subclases combined with original logic
            if (shouldPostProcessContent(nearestAncestorClasstoClassListMap)) {

                // Recorded before the blank-logic check, so a policy without base filters still
                // triggers processPolicyForBaseClass later.
                baseClassHasPolicy = true;
                if (StringUtils.isBlank(content.getFilterInfo().getLogic())) {
                    //nothing to do in case if class doesnt have base filters
                    return;
                }
                // Base filter logic is ANDed into the policy logic before the object-class token
                // is stripped out below.
                extendPolicyRuntimeLogic(content.getFilterInfo().getLogic());
                final String instClass = PX_OBJ_CLASS;
                // Only the first filter on .pxObjClass is handled; its logic token is removed from
                // the accumulated policy logic, because subclasses are filtered separately later.
                content.getFilterInfo().getFilters()
                        .stream()
                        .filter(f -> StringUtils.equals(instClass, f.getLeftOperand().getName()))
                        .findFirst()
                        .ifPresent(f -> {
                            //subclasses case, we have to exclude this logic
                                    //there are some specific for insStance class
                                    String newLogic = services.getLogicService()
                                            .removeTokenFromExpression(getResolvedQuery()
                                                            .getPolicyFilterRuntimeLogic(),
                                                    f.getLogic());

                                    // When the logic service returns the literal "EMPTY_STRING",
                                    // it is mapped to a real empty string before normalizing.
                                    if (newLogic.equals("EMPTY_STRING")) {
                                        newLogic = StringUtils.EMPTY;
                                    }
                                    getResolvedQuery().setPolicyFilterRuntimeLogic(ESResolutionHelper
                                            .normalizeLogic(newLogic));
                                }
                        );
            }
        }

        /**
         * Add logic related to security policy in order to include it in the final logic.
         *
         * @param logic Logic to be added.
         */
        private void extendPolicyRuntimeLogic(final String logic) {
            // Logic added by the hooks is combined with AND by default, while
            // processPolicyForClass combines each ancestor group with OR.
            extendPolicyRuntimeLogic(logic, "AND");
        }

        /**
         * Add logic related to security policy in order to include it in the final logic.
         *
         * @param logic    Logic to be added.
         * @param operator Logic operator.
         */
        private void extendPolicyRuntimeLogic(final String logic, final String operator) {
            // Blank logic is ignored, so composition never gains an empty operand.
            if (StringUtils.isNotBlank(logic)) {
                getResolvedQuery().setPolicyFilterRuntimeLogic(ESResolutionHelper
                        .composeLogic(getResolvedQuery().getPolicyFilterRuntimeLogic(), logic, operator));
            }
        }

        @Override
        protected Filter createDummyFilter() {
            // Placeholder filter: .pxObjClass EQ "DUMMY" with the logic label "Dummy".
            final Filter f = new Filter();
            f.getLeftOperand().setName(PX_OBJ_CLASS);
            f.getRightOperand().setName("DUMMY");
            f.setOperationType(OperationType.EQ);
            f.setLogic("Dummy");
            return f;
        }

        /**
         * Process policy for base class.
         */
        private void processPolicyForBaseClass() {
            if (!baseClassHasPolicy) {
                return;
            }
            // Any logic gathered by the hooks is discarded here; the policy logic is rebuilt only
            // from the groups processed below.
            getResolvedQuery().setPolicyFilterRuntimeLogic("");
            processPolicyForClass(getBasicInfo().getBaseTablePrefix(), getBasicInfo().getClassName());
        }

        private void processPolicyForClass(final String prefix, final String className) {
            // The map key prefix depends on whether this table prefix is the report's base prefix,
            // matching the "BASE_PREFIX" key used in postProcessOnContent.
            final String classMapPrefix =
                    services.getValidationsService().isBasePrefix(getContent(),
                            prefix) ? "BASE_PREFIX" : "JOIN_PREFIX";

            final Map<String, List<String>> nearestAncestorClassToClassListMap =
                    classToNACAndListMap.get(classMapPrefix + className);

            // With no map entry for this class there is no policy to apply, and the query is left
            // as reset.
            if (nearestAncestorClassToClassListMap == null) {
                return;
            }

            // The index separates the groups' logic labels; for example prefix "T1" and the second
            // group give "T1AutoAddedPolicyObjClass1", whose class filters are labelled
            // "T1AutoAddedPolicyObjClass1_0", "_1", and so on.
            int index = 0;
            for (final Map.Entry<String, List<String>> nearestAncestorEntry : nearestAncestorClassToClassListMap.entrySet()) {
                final String nearestAncestorClass = nearestAncestorEntry.getKey();
                final List<String> classListForPolicy = nearestAncestorEntry.getValue();
                final String objClassLogicPrefix = normalizePrefix(prefix) + "AutoAddedPolicyObjClass" + index;

                //get policy related filters
                final List<com.lanritec.platform.datastore.query.model.Filter> policyFilters = getPolicyClassFilters(prefix,
                        classListForPolicy, objClassLogicPrefix, getBasicInfo().getBaseTablePrefix());
                //prepare actual logic for objclasses
                final Collection<String> objClassPlaceholders = policyFilters.stream()
                        .map(com.lanritec.platform.datastore.query.model.Filter::getLogic)
                        .collect(Collectors.toList());
                String policyPlaceholders = StringUtils.EMPTY;

                // Without policy content, the group contributes only its object-class equality
                // filters.
                final ReportContent policyContent = nearestAncestorClassToContentMap.get(nearestAncestorClass);
                if (policyContent != null) {
                    copyPolicyParamsAndPages(policyContent);
                    policyPlaceholders = policyContent.getFilterInfo().getLogic();
                    // Each policy filter is copied under a new label, and its old label in the
                    // policy logic is swapped for the new one; for example label "1" with empty
                    // prefix and index 0 becomes "POLICY01".
                    for (final Filter filter : policyContent.getFilterInfo().getFilters()) {
                        final com.lanritec.platform.datastore.query.model.Filter converted = createModelFilter(prefix,
                                policyContent.getBasicInfo().getPolicyClassName(), index, filter);
                        policyPlaceholders =
                                ESResolutionHelper.replaceLogicPlaceholder(policyPlaceholders, filter.getLogic(),
                                converted.getLogic());
                        policyFilters.add(converted);
                    }
                    try {
                        // For classes mapped externally or whose object class is not exposed, the
                        // logic accumulated from earlier groups becomes one more OR alternative
                        // next to the class labels; a DatabaseException is rethrown unchecked and
                        // reaches resolve's generic handler.
                        if ((DatabaseUtils.isMappedToExternal(className, getThread())
                                || !DatabaseUtils.isObjClassExposed(className,
                                getThread())) && !StringUtils.isBlank(getResolvedQuery().getPolicyFilterRuntimeLogic())) {
                            objClassPlaceholders.add(getResolvedQuery().getPolicyFilterRuntimeLogic());
                        }
                    } catch (final DatabaseException ex) {
                        throw new UnexpectedResolveReportException(ex);
                    }
                }
                // Combines the policy logic with the OR-joined class labels, then ORs the whole
                // group into the runtime logic, so each ancestor group is a separate alternative.
                extendPolicyRuntimeLogic(ESResolutionHelper.composeLogic(policyPlaceholders,
                        Joiner.on(" OR ").join(objClassPlaceholders)), "OR");
                // Both the class filters and the converted policy filters become ES filters added
                // to the query.
                policyFilters.forEach(this::resolveFilter);
                index++;
            }
        }

        private com.lanritec.platform.datastore.query.model.Filter createModelFilter(final String prefix,
                final String policyClassName, final int index,
                final Filter filter) {
            // The label is the trimmed prefix, then "POLICY", the group index and the original
            // label, so the same policy filter in different groups never collides.
            final String newFilterLogic = normalizePrefix(prefix) + "POLICY" + index + filter.getLogic();
            final Filter f = new Filter(filter);
            f.setPolicyCondition(true);
            f.setPolicyClassName(policyClassName);
            // The left operand is prefixed unless the prefix is the base prefix or the name starts
            // with "@@"; the right operand is kept as is.
            return new com.lanritec.platform.datastore.query.model.Filter(
                    new SelectionField(getLeftOperandName(filter.getLeftOperand().getName(), prefix,
                            getContent())),
                    new SelectionField(filter.getRightOperand().getName()),
                    newFilterLogic, filter.getOperationType(), filter.useNullIfEmpty(), filter.isCaseInsensitive(), true
            );
        }

        private String normalizePrefix(final String prefix) {
            // A null prefix is treated as empty, and surrounding spaces are trimmed.
            return prefix == null ? "" : prefix.trim();
        }

        /**
         * Resolve filter from pega filter definition to ES filter representation, and as the result extend resolved
         * query with converted filters.
         *
         * @param filter Filter definition.
         */
        private void resolveFilter(final com.lanritec.platform.datastore.query.model.Filter filter) {
            filtersHelper.resolveFilter(filter).forEach((key, value) -> getResolvedQuery().addFilter(key, value));
        }

        private com.lanritec.platform.datastore.query.model.Filter adaptFilter(final Filter filter) {
            return new com.lanritec.platform.datastore.query.model.Filter(
                    new SelectionField(filter.getLeftOperand().getName()),
                    new SelectionField(filter.getRightOperand().getName()),
                    filter.getLogic(), filter.getOperationType(), filter.useNullIfEmpty(),
                    filter.isCaseInsensitive(), true);
        }

        /**
         * Evaluate left operand name base on referenced class.
         *
         * @param fieldName Field name.
         * @param prefix    Prefix.
         * @param content   Report content.
         * @return Left operand name.
         */
        private String getLeftOperandName(final String fieldName, final String prefix,
                                          final ReportContent content) {
            // Example: a non-base prefix " J1 " and field ".pyName" give "J1.pyName", while "@@x"
            // stays "@@x".
            return services.getValidationsService().isBasePrefix(content, prefix)
                    || fieldName.startsWith("@@") ? fieldName : normalizePrefix(prefix) + fieldName;
        }

        private void copyPolicyParamsAndPages(final ReportContent policyContent) {
            // Parameters and pages are appended for each ancestor group, so the same entries can
            // be added more than once.
            getResolvedQuery().getParameters().addAll(policyContent.getParameters());
            getResolvedQuery().getPagesAndClasses().addAll(policyContent.getPagesAndClasses());
        }

        private List<com.lanritec.platform.datastore.query.model.Filter> getPolicyClassFilters(final String prefix,
                final List<String> classList, final String logicPrefix,
                final String baseTablePrefix) {
            // Only an exact match with the base table prefix uses the bare name; a null prefix
            // that does not match gives ".pxObjClass" after normalizing.
            final String leftOperand = Objects.equals(prefix, baseTablePrefix) ? PX_OBJ_CLASS :
                    normalizePrefix(prefix) + PX_OBJ_CLASS;
            final List<com.lanritec.platform.datastore.query.model.Filter> filters =
                    Lists.newArrayListWithExpectedSize(classList.size());
            final String newLogic = logicPrefix + "_";
            int counter = 0;
            for (final String className : classList) {
                // Each class is recorded as a descendant, which getUnionClassOverride later reads
                // when building its list.
                getResolvedQuery().getDescendants().add(className);
                // Each filter is object class EQ the class name, labelled logicPrefix plus "_" and
                // a running counter starting at 0.
                filters.add(new com.lanritec.platform.datastore.query.model.Filter(
                        new SelectionField(leftOperand),
                        new SelectionField(className),
                        newLogic + (counter++),
                        OperationType.EQ, false, false, true));
            }
            return filters;
        }
    }

}
