/*
 * Checks that the current thread may run a report. validatePrivileges combines four checks:
 * privileges on the report class, privileges on the insert target, access to every class the
 * report touches, and access to the insert target. If any check fails, it marks the report as
 * security violated and passes a localized no-access message to ValidationUtils. The privilege
 * check falls back to an implicit privilege check only when a parameter asks for it and the access
 * group's rule security mode is Deny.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.service.SecurityPolicyService;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Collection;
import java.util.Set;

public abstract class AbstractSecurityResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractSecurityResolver() {
    }

    /**
     * Processing scope that checks the privileges and class access required to run the report, raising a security
     * violation when any check fails.
     */
    public abstract static class AbstractSecurityProcessingScope<T extends ResolvedQuery> extends AbstractResolver.AbstractProcessingScope<T> {

        /**
         * Answers the class-access questions asked by hasAccess and hasInsertAccess.
         */
        private final SecurityPolicyService securityPolicyService;

        protected AbstractSecurityProcessingScope(final SecurityPolicyService securityPolicyService, ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
            this.securityPolicyService = securityPolicyService;
        }

        protected void validatePrivileges() {
            // The checks short-circuit in this order, so later checks do not run once an earlier
            // one fails.
            if (!hasPrivileges() || !hasInsertPrivileges() || !hasAccess() || !hasInsertAccess()) {
                raiseSecurityViolation();
            }
        }

        private boolean hasPrivileges() {
            // An empty privilege list in the definition counts as granted; see hasPrivileges
            // below.
            boolean hasPrivilege = hasPrivileges(getBasicInfo().getClassName(), getDefinition().getPrivileges());
            if (!hasPrivilege) {
                // Class specific Check Fails so implicit check is required
                // Trying to get implicit privs
                final ClipboardPage accessGroupPage = getThread().getPage("AccessGroup");
                String ruleSecurityMode = (accessGroupPage != null ? accessGroupPage.getString("pyRuleSecurityMode") : "");
                // A missing AccessGroup page or a blank mode, such as "  ", falls back to "Allow",
                // which rules out the implicit check below.
                ruleSecurityMode = (ruleSecurityMode != null && ruleSecurityMode.trim().length() > 0 ? ruleSecurityMode : "Allow");
                final ParameterPage paramPage = getContext().getParameterPage();
                boolean implicitPrivilegeCheckRequired = paramPage.getAsBoolean("pzImplicitPrivilegeCheckRequired");
                // Both conditions are needed; otherwise the failed class-specific result stands.
                if (implicitPrivilegeCheckRequired && "Deny".equalsIgnoreCase(ruleSecurityMode)) {
                    hasPrivilege = getThread()
                        .getPublicAPI()
                        .hasImplicitPrivilege("Rule-Obj-Report-Definition", paramPage.getString("pyReportClass"),
                                                                    paramPage.getString("pyReportName"), "UnKnown",
                                                                        "UnKnown");
                }
            }
            return hasPrivilege;
        }

        private boolean hasInsertPrivileges() {
            // Reports that do not insert with select pass without any check on the insert target.
            return !isInsertWithSelect() || hasPrivileges(getContent().getInsertInfo().getTargetClass(), getContent().getInsertInfo().getPrivileges());
        }

        private boolean hasAccess() {
            // Collects the base, join, association and index classes into a set, so duplicates are
            // checked once.
            Set<String> allClasses = Sets.newHashSet();
            allClasses.add(getBasicInfo().getClassName());

            getContent().getJoins().stream().map(Join::getClassName).forEach(allClasses::add);
            getContent().getAssociations().stream().map(Association::getAssociatedClass).forEach(allClasses::add);
            getContent().getIndexes().stream().map(Index::getIndexClass).forEach(allClasses::add);

            return securityPolicyService.hasAccess(getBasicInfo().getClassName(), allClasses, 3, getThread());
        }

        private boolean hasInsertAccess() {
            String targetClass = getContent().getInsertInfo().getTargetClass();
           // For non-insert reports the service is not called.
           return !isInsertWithSelect()  || securityPolicyService.hasAccess(targetClass, ImmutableSet.of(targetClass), 1, getThread());
        }

        private boolean isInsertWithSelect() {
            return getBasicInfo().isInsertWithSelect();
        }

        protected final boolean hasPrivileges(final String privilegeClass, final Collection<String> privileges) {
            // Passes on the first granted privilege. For example, with [A, B], A denied and B
            // granted, it returns true on the second pass. A fresh page of the privilege class is
            // created for each attempt.
            for (final String privilege : privileges) {
                final ClipboardPage privilegePage = getThread().createPage(privilegeClass, "");
                if (getThread().getAuthorization().havePrivilege(getThread(), privilege, privilegeClass,
                        privilegePage)) {
                    return true;
                }
            }
            // Reached only when no privilege was granted, so the result is true only for an empty
            // collection.
            return privileges.isEmpty();
        }

        private void raiseSecurityViolation() {
            // The violation flag is set on the basic info before the message is built and handed
            // to ValidationUtils.
            getBasicInfo().setSecurityViolated(true);
            ValidationUtils.throwException(getThread().getPublicAPI().getLocalizedTextForString("pxRequestor" +
                ".pyMessageLabel", "NoAccessPermissionForReport"), getContent());
        }
    }
}
