/*
 * Enforces access rules before an Elasticsearch report runs, and turns any violation or failure
 * into an alert that makes resolve return false. Each call creates a scope that first validates
 * privileges, then, for top-level reports with property security enabled, checks every referenced
 * property. The traverser gathers fields from the list, group and aggregate fields and from both
 * operands of every filter, keeping only six reference types. Each field is checked against the
 * current access group. The first denied property throws ESPropertySecurityAlert, which resolve
 * records as an alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractSecurityResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.IPropertySecurity;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Apply security restrictions
 */
class ESSecurityResolver extends AbstractSecurityResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Exception log message.
     */
    static final String EXCEPTION_LOG_MSG = "Elasticsearch report failed on security resolving";

    private final ResolutionServices services;

    @Inject
    ESSecurityResolver(final ResolutionServices services) {
        this.services = services;
    }

    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // A new scope per call; true only when both checks pass without an alert.
        return new ESSecurityProcessingScope(context).resolve().isPresent();
    }

    private class ESSecurityProcessingScope extends AbstractSecurityProcessingScope<ESLegacyResolvedQuery> {

        private ESSecurityProcessingScope(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
            // The parent scope gets the security policy service, presumably for
            // validatePrivileges.
            super(services.getSecurityPolicyService(), context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            try {
                // Privileges are checked first, so a privilege alert stops resolution before any
                // property is checked.
                validatePrivileges();
                checkPropertySecurity();
                return Optional.of(getResolvedQuery());
            } catch (final ESResolutionAlert e) {
                addAlert(e);
            } catch (final Exception e) {
                addAlert(new ESUnexpectedResolutionFailureAlert(
                        ESSecurityResolver.EXCEPTION_LOG_MSG, getDefinition(), getResolvedQuery(), e));
            }
            return Optional.empty();
        }

        private void checkPropertySecurity() throws DatabaseException {
            // Subreports and reports with property security disabled skip the property checks
            // entirely.
            if (getBasicInfo().isSubReport() || !getBasicInfo().isPropertySecurityEnabled()) {
                return;
            }
            // The access group used for every check is read once from the thread page.
            final String accessGroup = getThread().getThreadPage().getString(".pxCurrentAccessGroup");
            final IPropertySecurity propertySecurity = ((PegaAPI) getThread().getPublicAPI()).getPropertySecurity();
            final ESFieldTraverser esFieldTraverser = new ESFieldTraverser();
            // Checking stops at the first denied property, because checkState throws and ends the
            // loop.
            for (final ESField field : esFieldTraverser.getFields(getResolvedQuery())) {
                ESPropertySecurityAlert.checkState(
                        propertySecurity.haveAccess(field.getPropertyReference().getClassName(),
                                field.getPropertyReference().getPropertyName(),
                                accessGroup), field, getResolvedQuery().getReportName(), getBasicInfo().isQueryOnlyMode());
            }
        }

    }

    private static class ESFieldTraverser {
        public List<ESField> getFields(final ESLegacyResolvedQuery resolvedQuery) {
            final List<ESField> fields = new ArrayList<>();
            // Fields are collected in this order: list, group, aggregate, then filter operands;
            // duplicates are not removed.
            addFieldReferences(resolvedQuery.getESListFields(), fields);
            addFieldReferences(resolvedQuery.getESGroupFields(), fields);
            addFieldReferences(resolvedQuery.getESAggregateFields(), fields);
            addFilterReferences(resolvedQuery.getFilters(), fields);
            return fields;
        }

        private void addFieldReferences(final Collection<? extends ESField> src, final List<? super ESField> dst) {
            for (final ESField f : src) {
                // Only these six reference types are checked, and fields of any other type are
                // skipped silently.
                switch (f.getReferenceType()) {
                case KLASS:
                case ASSOCIATION:
                case INDEX:
                case STANDARD:
                case STREAM:
                case LINK:
                    dst.add(f);
                    break;
                default:
                    break;
                }
            }
        }

        private void addFilterReferences(final Collection<ESFilter> filters, final List<? super ESField> dst) {
            for (final ESFilter filter : filters) {
                // Each operand is wrapped in a one-element list so it passes through the same
                // reference-type filter as ordinary fields.
                addFieldReferences(Collections.singletonList(filter.getLeftOperand()), dst);
                addFieldReferences(Collections.singletonList(filter.getRightOperand()), dst);
            }
        }
    }

    private static class ESPropertySecurityAlert extends ESResolutionAlert {
        private static final long serialVersionUID = 1L;

        /**
         * Marked transient, so the field is left out when the alert is serialized; toString and
         * toGuardrail depend on it being present.
         */
        private final transient ESField field;
        private final String reportName;

        static void checkState(final boolean condition, final ESField field, final String reportName,
                               final boolean validationOnlyMode) {
            if (!condition) {
                // A denied property throws here, carrying the field, the report name and the
                // validation-only flag.
                throw new ESPropertySecurityAlert(field, reportName, validationOnlyMode);
            }
        }

        private ESPropertySecurityAlert(final ESField field, final String reportName,
                                        final boolean validationOnlyMode) {
            // The alert is raised against the class that owns the property, not the report's
            // class.
            super("You do not have access to the property", field.getPropertyReference().getClassName(),
                    validationOnlyMode);
            this.field = Objects.requireNonNull(field);
            this.reportName = reportName;
        }

        @Override
        public String toString() {
            return createStringHelper()
                    .add("property", field.getPropertyReference().getPropertyName())
                    .toString();
        }

        @AlertAnnotations.Guardrail(code = "pxESNotSupportedPropertySecurity")
        public StringMap toGuardrail() {
            // Guardrail parameters are the owning class name and the property name.
            final StringMap params = new HashStringMap(2);
            params.putString("className", className);
            params.putString("propertyName", field.getPropertyReference().getPropertyName());
            return params;
        }

        @AlertAnnotations.Tracer(highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
                detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
        public List<String> toTracer() {
            // The order matches the tracer formats: {0} is the class name, {1} the report name,
            // and {2} this alert's toString, which includes the property.
            return ImmutableList.of(className, reportName, toString());
        }
    }
}
