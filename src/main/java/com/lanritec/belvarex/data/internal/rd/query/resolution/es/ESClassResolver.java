/*
 * Resolves the report's target class for the search-backed query path. A fresh scope per call
 * determines the class name through the inherited logic and records it on the resolved query. It
 * then adds descendant classes when required and finally rejects summary reports. Descendants are
 * added when the requested class is its own class group, or when both include-all-descendants and
 * use-implementation-class are set. Any failure becomes an alert and resolve returns false;
 * success returns true.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractClassResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.datastore.alert.AlertAnnotations;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

class ESClassResolver extends AbstractClassResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    @VisibleForTesting
    static final String RULE_FORM = "RuleForm";
    @VisibleForTesting
    static final String EXCEPTION_LOG_MSG = "Elasticsearch report query failed on class resolving.";
    @VisibleForTesting
    static final String SUMMARY_NOT_SUPPORTED_MSG = "Summary on descendant classes not supported for elasticsearch.";
    @VisibleForTesting
    static final String MSG_CLASS_NOT_HAVE_RULE_FORM = "Class doesn't have RuleForm defined";

    private final ResolutionServices services;

    @Inject
    ESClassResolver(ResolutionServices services) {
        this.services = services;
    }

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // The result is true only when the scope returned the resolved query, meaning no alert was
        // added.
        return new ESClassProcessingScope(context).resolve().isPresent();
    }

    @SuppressWarnings("squid:MaximumInheritanceDepth")
    private class ESClassProcessingScope extends AbstractClassProcessingScope<ESLegacyResolvedQuery> {

        private ESClassProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(ESClassResolver.this.services.getCommonsService(), context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            // The class name is set before descendants, and validation runs last. A summary report
            // therefore fails only after the class name and descendants have been written to the
            // resolved query, and those stay there.
            try {
                String className = resolveClassName();
                setupClassName(className);
                resolveDescendants();
                validateReportQueryDefinition();

                return Optional.of(getResolvedQuery());
            } catch (ESResolutionAlert e) {
                addAlert(e);
            } catch (Exception e) {
                addAlert(new ESUnexpectedResolutionFailureAlert(EXCEPTION_LOG_MSG, getDefinition(), getResolvedQuery(), e));
            }

            return Optional.empty();
        }

        /**
         * Keeps the base behaviour and also stores the name on the resolved query, where
         * ESClassIndexStructureResolver reads it.
         */
        @Override
        protected void setupClassName(String className) {
            super.setupClassName(className);
            getResolvedQuery().setClassName(className);
        }

        /**
         * Summary reports are rejected with a ClassIssue carrying SUMMARY_NOT_SUPPORTED_MSG.
         */
        private void validateReportQueryDefinition() {
            if (isSummaryOnReport()) {
                throw toClassIssue(SUMMARY_NOT_SUPPORTED_MSG);
            }
        }

        private void resolveDescendants() {
            if (!shouldResolveDescendants()) {
                return;
            }

            // Descendants come from the definition's class name, not from the resolved class name
            // set earlier.
            Collection<String> descendants = getDescendants(getDefinition().getClassName());
            getResolvedQuery().addDescendants(descendants);
        }

        /**
         * && binds tighter than ||, so this is groupMatch || (includeAll && useImplementation). A
         * class that is its own class group always qualifies. Otherwise both definition flags must
         * be true.
         */
        private boolean shouldResolveDescendants() {
            ClassDefinition requestedClass = getThread().getDatabase().getClassDef(getDefinition().getClassName());
            ClassDefinition classGroup = requestedClass.getClassGroup();

            return Objects.equals(requestedClass, classGroup)
                    || getDefinition().isIncludeAllDescendantClasses() && getDefinition().isUseImplementationClass();
        }

        private RuntimeException toClassIssue(String message) {
            return new ClassIssue(message, getResolvedQuery().getApplyingClass(), getResolvedQuery().getReportName(), getDefinition());
        }
    }

    /**
     * Alert for class resolution failures with issue code 300. toIssue yields [reportName,
     * message], giving "[ClassResolution:<report>]\t<message>"; the display format shows only the
     * message.
     */
    @VisibleForTesting
    @SuppressWarnings("squid:MaximumInheritanceDepth")
    static class ClassIssue extends ESNotSupportedFeatureAlert {

        private static final long serialVersionUID = 1L;

        private final String reportName;

        private ClassIssue(String message, String className, String reportName, ReportQueryDefinition reportQueryDefinition) {
            super(message, className, reportQueryDefinition);
            this.reportName = reportName;
        }

        @Override
        @AlertAnnotations.Issue(
                code = 300,
                displayMessageFormat = "{1}",
                messageFormat = "[ClassResolution:{0}]\t{1}"
        )
        public List<Object> toIssue() {
            return Lists.newArrayList(reportName, getMessage());
        }
    }

}
