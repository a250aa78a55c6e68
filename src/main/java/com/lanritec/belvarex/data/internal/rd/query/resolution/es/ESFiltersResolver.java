/*
 * Filter-resolution stage for Elasticsearch report queries. resolve wraps each context in a
 * processing scope. The scope rejects definition filters on unsupported properties and then runs
 * the base validation. It then resolves every definition filter through an ESFiltersHelper and
 * finally adds class filters for the report class and its descendants. Any ESResolutionAlert or
 * other exception is recorded as an alert, and resolve then returns false instead of throwing.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractFiltersResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.SelectionField;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class ESFiltersResolver extends AbstractFiltersResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String PROPERTY_NOT_SUPPORTED_BY_ELASTICSEARCH_MSG = "Property {0} filtering is not supported by elasticsearch.";

    /**
     * Logic token of the auto-added base-class filter; descendant tokens append a counter to it.
     */
    private static final String AUTO_ADDED_OBJ_CLASS = "AutoAddedObjClass";
    /**
     * When this token appears in the policy filter's runtime logic, a class filter is taken to be
     * present there already.
     */
    private static final String AUTO_ADDED_POLICY_OBJ_CLASS = "AutoAddedPolicyObjClass";

    /**
     * Normalized property names that definition filters may not reference. The auto-added class
     * filters avoid this check because they go straight to the helper.
     */
    private static final Collection<String> NOT_SUPPORTED_PROPERTIES = ImmutableSet.of("pxObjClass");

    private final ResolutionServices services;
    private final ESFiltersHelper.Factory filtersHelperFactory;

    /**
     * Injected constructor, which supplies a fresh helper factory.
     */
    @Inject
    ESFiltersResolver(ResolutionServices services) {
        this(services, new ESFiltersHelper.Factory());
    }

    /**
     * Both dependencies are required, and null for either is rejected.
     */
    private ESFiltersResolver(ResolutionServices services, ESFiltersHelper.Factory filtersHelperFactory) {
        this.services = Preconditions.checkNotNull(services);
        this.filtersHelperFactory = Preconditions.checkNotNull(filtersHelperFactory);
    }

    /**
     * Returns true only when the scope produced a resolved query; on failure the alerts are left
     * on the context.
     */
    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        return new ESFiltersProcessingScope(context).resolve()
                                                    .isPresent();
    }

    /**
     * Per-call scope holding one ESFiltersHelper created for this context, so helpers are not
     * shared between reports.
     */
    private class ESFiltersProcessingScope extends AbstractFiltersResolver.AbstractFiltersProcessingScope<ESLegacyResolvedQuery> {

        private final ESFiltersHelper filtersHelper;

        private ESFiltersProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(services, context);
            this.filtersHelper = filtersHelperFactory.create(services, context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            // Validation must precede resolution, and any failure skips the remaining steps so no
            // query is returned.
            try {
                validateFilters();
                resolveFilters();
                return Optional.of(getResolvedQuery());
            } catch (final ESResolutionAlert alert) {
                addAlert(alert);
            } catch (final Exception e) {
                // Non-alert exceptions are wrapped with the definition and resolved query so they
                // also surface as an alert.
                addAlert(new ESUnexpectedResolutionFailureAlert("Unexpected resolution failure.", getDefinition(), getResolvedQuery(), e));
            }

            return Optional.empty();
        }

        @Override
        protected void validateFilters() {
            // The unsupported-property check runs before the base validation.
            checkNotSupportedFilters();
            super.validateFilters();
        }

        private void checkNotSupportedFilters() {
            // Each definition filter's left operand name is normalized and checked. A match in
            // NOT_SUPPORTED_PROPERTIES gives a not-supported alert with that name formatted into
            // the message.
            getDefinition().getFilters()
                           .stream()
                           .map(f -> f.getLeftOperand()
                                      .getName())
                           .forEach(name -> ESNotSupportedFeatureAlert.checkState(isFilterSupported(name),
                                                                                  MessageFormat.format(PROPERTY_NOT_SUPPORTED_BY_ELASTICSEARCH_MSG,
                                                                                                       name),
                                                                                  getResolvedQuery().getApplyingClass(),
                                                                                  getDefinition()));
        }

        private boolean isFilterSupported(final String filterName) {
            return !NOT_SUPPORTED_PROPERTIES.contains(ESResolutionHelper.normalizePropertyName(filterName));
        }

        @SuppressWarnings("java:S2971")
        private void resolveFilters() {
            // Definition filters are resolved first, and the class filters are appended
            // afterwards.
            getDefinition().getFilters()
                           .forEach(filtersHelper::resolveFilter);
            autoAddObjClassFilter();
        }

        /*
         * Adds pxObjClass filters for the report class and its descendants, OR-ed together,
         * unless such a filter was already added by the definition or the policy filter.
         */
        private void autoAddObjClassFilter() {
            // Skipped when a definition filter already uses the AutoAddedObjClass token or when
            // the policy filter's logic mentions AutoAddedPolicyObjClass.
            if (isFilterAdded() || isPolicyFilterObjClassAdded()) {
                return;
            }

            StringBuilder logic = new StringBuilder();

            createObjFilter(getDefinition().getClassName(), AUTO_ADDED_OBJ_CLASS);

            logic.append(AUTO_ADDED_OBJ_CLASS);

            int i = 0;

            // For a class with descendants D1 and D2 this creates filters AutoAddedObjClass,
            // AutoAddedObjClass0 and AutoAddedObjClass1, giving the logic "AutoAddedObjClass OR
            // AutoAddedObjClass0 OR AutoAddedObjClass1". With no descendants the logic is just the
            // base token.
            for (final String descendant : getResolvedQuery().getDescendants()) {

                String token = AUTO_ADDED_OBJ_CLASS + i++;

                createObjFilter(descendant, token);

                logic.append(" OR ").append(token);
            }

            // The OR-ed clause is combined with the existing runtime logic by
            // ESResolutionHelper.composeLogic.
            updateRuntimeLogic(logic.toString());
        }

        private void createObjFilter(final String className, final String token) {
            // Builds an equality filter of .pxObjClass against the class name, carrying the token
            // as its logic so the runtime logic can refer to it.
            Filter filter = new Filter(new SelectionField(".pxObjClass"), new SelectionField(className), token, OperationType.EQ, false, false, false);

            filtersHelper.resolveFilter(filter);
        }

        private boolean isFilterAdded() {
            // Looks for an exact token match against each definition filter's logic.
            return getDefinition().getFilters()
                                  .stream()
                                  .anyMatch(f -> AUTO_ADDED_OBJ_CLASS.equals(f.getLogic()));
        }

        private boolean isPolicyFilterObjClassAdded() {
            // Substring test, so the token appearing anywhere in a non-blank policy logic counts.
            return StringUtils.isNotBlank(getResolvedQuery().getPolicyFilterRuntimeLogic())
                    && getResolvedQuery().getPolicyFilterRuntimeLogic()
                                         .contains(AUTO_ADDED_POLICY_OBJ_CLASS);
        }

        private void updateRuntimeLogic(final String objClassLogic) {
            getResolvedQuery().setFilterRuntimeLogic(ESResolutionHelper.composeLogic(getResolvedQuery().getFilterRuntimeLogic(), objClassLogic));
        }

    }
}
