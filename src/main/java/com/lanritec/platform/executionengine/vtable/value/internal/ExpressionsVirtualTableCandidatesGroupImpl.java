/*
 * Resolves which expression candidate wins for a virtual rule key and turns it into a rule
 * container. Each tenant key gets one ExpressionsRuleResolver, built on first use from the
 * candidate list filtered for that tenant and kept in a concurrent map. resolveExpression asks
 * that resolver for a candidate, rejects unsupported modes, then fetches the container through the
 * inherited mResolver. If resolution fails with an UnresolvedAssemblyError caused by a
 * MultipleRuleVersionException, the candidates are reloaded from the virtual table and resolution
 * is retried once with a fresh resolver. Expression configurations that are tolerated but ignored
 * are logged at debug level; unsupported ones are logged as warnings and then rejected.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateList;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategy;
import com.lanritec.platform.executionengine.vtable.rulespecificapi.RDEVirtualTableAPI;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Filters a list of candidates for the candidate with the highest precedence and resolves the virtual rule key
 */
public final class ExpressionsVirtualTableCandidatesGroupImpl extends GenericVirtualTableCandidatesGroupImpl implements RDEVirtualTableAPI {
    /*--------------------------------------------------- STATIC --------------------------------------------------*/

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Logs vtable trace events
     */
    public static final LogHelper oVTableTrace = new LogHelper("VTableTrace");

    /**
     * Logs traces for unsupported feature warnings.
     */
    public static final String UNSUPPORTED_EXPRESSIONS_LOGGER = "IncompatibleExpressionsInLightWeightPages";
    /**
     * Receives the warning for rejected expression configurations and the debug messages for
     * settings that are ignored.
     */
    public static final LogHelper oLogUnsupportedConfig = new LogHelper(UNSUPPORTED_EXPRESSIONS_LOGGER);

    /*------------------------------------------------- MEMBERS ---------------------------------------------------*/

    private final Map<String, ExpressionsRuleResolver> expressionsRuleResolvers = new ConcurrentHashMap<>();

    /*-------------------------------------------------- CTORS ----------------------------------------------------*/

    public ExpressionsVirtualTableCandidatesGroupImpl(final VirtualRuleKey aTableKey,
                                                      final Collection<VirtualTableCandidate> candidateList,
                                                      final VirtualTableCandidateRuleResolver resolver,
                                                      final VirtualTableImpl virtualTable,
                                                      final VirtualTableConfig virtualTableConfig,
                                                      final VirtualTableDependencyTracker dependencyTracker,
                                                      final RuleSpecificStrategy aCurrentStrategy) {
        super(aTableKey, candidateList, resolver, virtualTable, virtualTableConfig, dependencyTracker, aCurrentStrategy);
    }

    /**
     * Returns the cached resolver for the tenant of the calling thread, building and storing it on
     * the first call for that tenant.
     */
    private ExpressionsRuleResolver getResolver() {
        String tenantId = getCurrentTenantId();

        return expressionsRuleResolvers.computeIfAbsent(tenantId, key -> createTenantSpecificResolver(tenantId));
    }

    private String getCurrentTenantId() {
        // Stays "shared" when multi-tenancy is disabled or no PRThread is bound to the current
        // thread, so all such calls share one resolver.
        String currentTenantId = "shared";
        if (mConfig.isMultiTenantEnabled()) {
            PRThread thread = ThreadContainer.get();
            if (thread != null) {
                // Assumes the thread's requestor is an IPRRequestor; its tenant hash becomes the
                // map key.
                IPRRequestor requstor = (IPRRequestor) thread.getRequestor();
                currentTenantId = requstor.getTenantIDHash();
            }
        }
        return currentTenantId;
    }

    private ExpressionsRuleResolver createTenantSpecificResolver(final String tenantId) {
        // The resolver only ever sees candidates that candidateList lets through for this tenant.
        return new ExpressionsRuleResolver(candidateList.filterCandidatesForTenant(tenantId));
    }

    /**
     * Fetch the winning container
     *
     * @param aExecutable    the thread interrogating the candidates
     * @param aVirtualRuleKey the virtual rule key of interest
     * @param leafPropClass - this is the class of the leaf in the property chain that leaf scalar resides on
     * @return matching container
     * @throws FirstUseAssemblerException
     */
    @Override
    public VirtualRuleContainer resolveExpression(final IExecutable aExecutable,
                                                  final VirtualRuleKey aVirtualRuleKey,
                                                  final String leafPropClass,
                                                  final Scalar aScalar) throws FirstUseAssemblerException {
        // A group without a candidate list resolves to no container.
        if (candidateList == null) {
            return null;
        }

        VirtualTableCandidate resolvedCandidate = null;
        VirtualRuleContainer resolvedContainer = null;
        // Expressions are always resolved and fetched under the Action aspect.
        final Aspect aspect = Aspect.Action;
        // Obtained before the try block so the catch block can ask this same resolver which
        // instance ID the failure happened at.
        final ExpressionsRuleResolver expressionsRuleResolver = getResolver();

        try {
            //find the candidate
            resolvedCandidate = expressionsRuleResolver.resolveCandidate(leafPropClass, aExecutable, aScalar, aVirtualRuleKey, aspect, this.mResolver);
            // A null candidate means nothing matched, and null is returned as the container.
            if (resolvedCandidate != null) {
                resolvedContainer = returnContainerIfSupported(aExecutable, aVirtualRuleKey, aScalar, resolvedCandidate, aspect);
            }
        } catch (final UnresolvedAssemblyError e) {
            //if the cause of the exception is an MultipleRuleVersionException, try resolving one more time, after bypassing the vtable cache and pulling the latest redord for each candidate
            Throwable t = e;
            // Only the causes are inspected, not the error itself; the loop stops at the first
            // MultipleRuleVersionException in the chain.
            boolean isMultipleRuleVersionException = false;
            while (t.getCause() != null) {
                if (t.getCause() instanceof MultipleRuleVersionException) {
                    isMultipleRuleVersionException = true;
                    //reload the candidates
                    final VirtualTableCandidateList candidates = virtualTable.reloadVisibleRulesWithInsId((IPRThread) aExecutable.getThread(), aVirtualRuleKey, expressionsRuleResolver.getFailedAtInsId());
                    //try to resolve again, but simplify the steps
                    try {
                        // This retry resolver works on the reloaded candidates and is not stored
                        // in the map, so later calls still use the tenant's cached resolver.
                        resolvedCandidate = new ExpressionsRuleResolver(candidates)
                                .resolveCandidate(leafPropClass, aExecutable, aScalar, aVirtualRuleKey, aspect, this.mResolver);
                        if (resolvedCandidate != null) {
                            resolvedContainer = returnContainerIfSupported(aExecutable, aVirtualRuleKey, aScalar, resolvedCandidate, aspect);
                        }
                    } catch (final UnresolvedAssemblyError ae) {
                        //user should fix the database
                        oVTableTrace.error("Unable to resolve MultipleRuleVersionException by reloading candidates for " + aVirtualRuleKey
                                + ". The database contains multiple versions of the rule.", e);
                        // Rethrows the original error rather than the one from the retry.
                        throw e;
                    }
                    // Reached only when the retry finished without an UnresolvedAssemblyError,
                    // including when it found no candidate.
                    oVTableTrace.warnForced("Able to resolve MultipleRuleVersionException by reloading candidates for " + aVirtualRuleKey
                            + ". VTable was not made aware of changes to the rule.", e);
                    break;
                }
                t = t.getCause();
            }
            // Any UnresolvedAssemblyError whose cause chain holds no MultipleRuleVersionException
            // propagates unchanged.
            if (!isMultipleRuleVersionException) {
                // else re-throw the exception.
                throw e;
            }
        }
        return resolvedContainer;

    }

    /**
     * Is there an expression for this aVirtualRuleKey?
     *
     * @param aExecutable    - The thread
     * @param aVirtualRuleKey - The vtable key
     * @return - true if there is a defined expression
     */
    @Override
    public boolean doesExpressionExist(final IExecutable aExecutable, final VirtualRuleKey aVirtualRuleKey, final String aLeafClass,
                                       final String aLeafProp) {
        if (candidateList == null) {
            return false;
        }

        // Answers from the tenant's resolver using only the leaf class and the executable.
        return getResolver().doesExpressionExist(aLeafClass, aExecutable);
    }

    private VirtualRuleContainer returnContainerIfSupported(final IExecutable aExecutable, final VirtualRuleKey virtualRuleKey,
                                                            final Scalar scalar,
                                                            final VirtualTableCandidate resolvedCandidate, final Aspect aspect)
            throws FirstUseAssemblerException {
        // Assumes every candidate in this group is an ExpressionVirtualTableCandidate; the mode
        // check runs first, so an unsupported candidate throws before any container is fetched.
        throwForUnsupportedModes((ExpressionVirtualTableCandidate) resolvedCandidate, scalar);

        // The thread cast assumes an IPRThread; the aspect is passed by its name, "Action".
        return mResolver.getContainerFromCandidate((IPRThread) aExecutable.getThread(), virtualRuleKey, null, aspect
                .name(), null, resolvedCandidate);
    }

    /**
     * Throws an exception for expression configurations that are not supported; otherwise logs the ignored configuration.
     */
    private void throwForUnsupportedModes(final ExpressionVirtualTableCandidate candidate, final Scalar leafScalar) {
        // Only the first character of mode and page context behavior is compared, so both strings
        // must be non-empty.
        char mode = candidate.getMode().charAt(0);
        char contextBehavior = candidate.getPageContextBehavior().charAt(0);

        // Logs and continues only when the target is not complex, the mode is not 'R' or 'P', and
        // the scalar lacks THROW_ERRORS or the mode is neither 'I' nor 'M' with behavior 'F'.
        // Example: mode 'I', behavior 'F', no THROW_ERRORS is logged; the same with THROW_ERRORS
        // throws; mode 'R' always throws.
        if ((mode != 'R' && mode != 'P'
                && !(leafScalar.hasFeature(Feature.THROW_ERRORS)
                && (mode == 'I' || mode == 'M'
                || contextBehavior != 'F')))
                && !candidate.isComplexTarget()) {
            logIncompatibleExpressions(candidate, leafScalar);
        } else {
            // The warning text is built only when warnings are enabled, but the exception below is
            // thrown either way.
            if (oLogUnsupportedConfig.isWarnEnabled()) {
                oLogUnsupportedConfig.warn("The unsupported expression is : " + getCandidateDetails(candidate,
                        mode) + getReferenceDetails(leafScalar));
            }
            throw new UnsupportedOperationException("UnSupported for rule");
        }
    }

    private String getReferenceDetails(final Scalar leafScalar) {
        // Assumes the scalar carries an ANCESTORLINK feature, which is cast to AncestorLinkFeature
        // to read its reference.
        return String.format(" Reference From Top : %s",
                (
                        (AncestorLinkFeature) leafScalar.getFeature(Feature.ANCESTORLINK)).getReference());
    }

    private String getCandidateDetails(final ExpressionVirtualTableCandidate candidate, final char mode) {
        // Mode is printed as its first character only, matching the value used in the checks.
        return String.format("Applies To : '%s', Target Prop : '%s', Page context : '%s', Mode : '%s'",
                candidate.getAppliesToClass(),
                candidate.getTarget(),
                candidate.getPageContext(),
                mode);
    }

    /**
     * If specific flags are checks are specified, some configuration is ignored.
     * Log the ignored values;
     *
     * @param candidate - The expression candidate
     * @param leafScalar
     */
    private void logIncompatibleExpressions(final ExpressionVirtualTableCandidate candidate, final Scalar leafScalar) {
        // Nothing is built or logged unless debug is enabled for this logger.
        if (oLogUnsupportedConfig.isDebugEnabled()) {
            final StringBuilder logBuilder = StringBuilderFactory.acquire();

            final char mode = candidate.getMode().charAt(0);
            // Each ignored setting adds its own sentence; mode 'I' and mode 'M' are mutually
            // exclusive, and the behavior check below can append a second sentence.
            if (mode == 'I') {
                logBuilder.append("Forward Chain Expression Run as Backward chain.");
            } else if (mode == 'M') {
                logBuilder.append("Missing Property or Empty Property configuration ignored.");
            }

            final String contextBehavior = candidate.getPageContextBehavior();
            if (contextBehavior.charAt(0) != 'F') {
                logBuilder.append("Context Behavior defaulted to Context Free.");
            }

            // Converts the builder to a string and hands it back to the factory, so logBuilder
            // must not be used after this.
            final String logMessage = StringBuilderFactory.exchangeForString(logBuilder);
            // With a mode other than 'I' or 'M' and behavior 'F' the message is empty, and nothing
            // is logged.
            if (StringUtils.isNotBlank(logMessage)) {
                oLogUnsupportedConfig.debug(logMessage + getCandidateDetails(candidate,
                        mode) + getReferenceDetails(leafScalar));
            }
        }
    }

    @Override
    protected boolean isCachingRequired() {
        // Reports to the base class that this group needs no caching; the per-tenant resolvers are
        // still kept in expressionsRuleResolvers.
        return false;
    }
}
