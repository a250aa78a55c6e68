package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporter;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.exec.internal.declare.util.DeclarativeReporterLogger;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Supplier;

/**
 * This reporter formats declarative events with a {@link DeclarativeReporterMessageFormat} and writes them to the
 * matching debug logger of {@link DeclarativeReporterLogger}.
 *
 * Every method first checks that its logger has debug enabled, so no message is built otherwise.
 */
public class LogBasedDeclarativeReporter extends EagerDeclarativeCacheManagerMember implements DeclarativeReporter {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Context under which Declarative activity is being reported (e.g., requestor, auth ID, etc.)
     */
    private final PRThread thread;
    private final DeclarativeReporterMessageFormat loggingFormat;

    /**
     * Construct a reporter placed within the system using reference to the DeclarativeCacheManagerImpl.
     * @param aManager - The DeclarativeCacheManagerImpl instance
     * @param thread - the PRThread for the current transaction, passed into each message
     * @param format - the format of the message information inserted into the log
     */
    public LogBasedDeclarativeReporter(DeclarativeCacheManagerImpl aManager, PRThread thread, DeclarativeReporterMessageFormat format) {
        super(aManager);
        this.thread = thread;
        this.loggingFormat = format;
    }

    @Override
    public void notePropertyChange(String aPropertyName, String className, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterPropertySet.isDebugEnabled()) {
            // Property-Set events pass no class or rule key, so only the property name and the key
            // identify the event; the key supplier is called only here, once debug is on.
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Property-Set",
                    aPropertyName,
                    null,
                    null,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterPropertySet.debug(message);
        }
    }

    @Override
    public void notePropertyChangeMayTrack(String aPropertyName, String aOnClass, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.isDebugEnabled()) {
            // The class goes into the class slot and the rule-key slot stays null, because no
            // change reference is known yet when a change may be tracked.
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Property-Set-May-Track",
                    aPropertyName,
                    aOnClass,
                    null,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug(message);
        }
    }

    /**
     * The change reference is cast to AtomicChangeReferenceImpl for its class and rule key, so any
     * other implementation makes this throw ClassCastException, though only while forward-chain
     * debug is enabled.
     */
    @Override
    public void notePropertyChangeTracked(String aPropertyName, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.isDebugEnabled()) {
            // Note here the tracked change details
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Property-Set-Tracked-Change",
                    aPropertyName,
                    ((AtomicChangeReferenceImpl) aChangeRef).getChangeClass(),
                    ((AtomicChangeReferenceImpl) aChangeRef).getRuleInsKey(),
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug(message);
        }
    }

    /**
     * The property name comes from a supplier so that building it is deferred too; unlike key,
     * this supplier is never null-checked, and a null supplier fails only when debug is enabled.
     */
    @Override
    public void notePropertyChangeTracked(Supplier<String> aPropertyNameSupplier, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.isDebugEnabled()) {
            // Note here the tracked change details
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Property-Set-Tracked-Change",
                    aPropertyNameSupplier.get(),
                    ((AtomicChangeReferenceImpl) aChangeRef).getChangeClass(),
                    ((AtomicChangeReferenceImpl) aChangeRef).getRuleInsKey(),
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug(message);
        }
    }

    @Override
    public void noteAutoChainCheck(String aPropertyName, String className, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterPropertyGet.isDebugEnabled()) {
            // Property-Get checks are logged as Backward on their own property-get logger, apart
            // from the backward-chain logger used when a rule actually runs.
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Backward",
                    "Property-Get",
                    aPropertyName,
                    null,
                    null,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterPropertyGet.debug(message);
        }
    }

    /**
     * The same AtomicChangeReferenceImpl cast as for tracked forward changes applies here, on the
     * backward-chain logger.
     */
    @Override
    public void noteAutoChainPerformed(String aPropertyName, AtomicChangeReference aChangeRef, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterBackwardChain.isDebugEnabled()) {
            // Note here the performed Autochain change details
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Backward",
                    "Property-Get-AutoChain",
                    aPropertyName,
                    ((AtomicChangeReferenceImpl) aChangeRef).getChangeClass(),
                    ((AtomicChangeReferenceImpl) aChangeRef).getRuleInsKey(),
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterBackwardChain.debug(message);
        }
    }

    /**
     * For index events the page name takes the property slot, the context the class slot, and the
     * index rule key the rule slot, so aIndexDef must not be null once index debug is on.
     */
    @Override
    public void noteIndexWrite(IndexDefinition aIndexDef, String pageName, String context, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterIndex.isDebugEnabled()) {

            // Note here the indexing change message
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Index-Write",
                    pageName,
                    context,
                    aIndexDef.getRuleKey(),
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterIndex.debug(message);
        }
    }

    /**
     * Mirrors noteIndexWrite with action Index-Delete; both share one logger, so enabling it shows
     * writes and deletes together.
     */
    @Override
    public void noteIndexDelete(IndexDefinition aIndexDef, String pageName, String context, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterIndex.isDebugEnabled()) {

            // Note here the indexing change message
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    "Index-Delete",
                    pageName,
                    context,
                    aIndexDef.getRuleKey(),
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterIndex.debug(message);
        }
    }

    @Override
    public void noteForwardChainRuleExecutionBegin(int flavor, String ruleKey, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.isDebugEnabled()) {
            // The action text is the flavor name with " - Begin", e.g. a flavor named Expression
            // logs "Expression - Begin", matching the " - End" entry of
            // noteForwardChainRuleExecutionDone.
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    String.format("%s - Begin", mManager.getInferenceEngine().getFlavorName(flavor)),
                    null,
                    null,
                    ruleKey,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug(message);
        }
    }

    /**
     * Unlike the other methods, the key is not passed in but read as pzInsKey from the top-level
     * page of the change; change itself must not be null.
     */
    @Override
    public void noteForwardChainRuleExecutionDone(int flavor, String ruleKey, VariableChange change, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.isDebugEnabled()) {
            // Take the key from the top level page, logging which part is missing
            String key = "";
            if (change.getProperty() != null) {
                if (change.getProperty().getTopLevelPage() != null) {
                    key = change.getProperty().getTopLevelPage().getString("pzInsKey", true);
                } else {
                    // Each missing part is logged as its own debug line before the main message,
                    // naming the rule key so the two lines can be matched.
                    DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug("Top level page null : " + ruleKey);
                }
            } else {
                DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug("Change Property is null: " + ruleKey);
            }

            // Property path and class come from the change, so the End entry shows what the rule
            // changed while the Begin entry shows only the rule key.
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Forward",
                    String.format("%s - End", mManager.getInferenceEngine().getFlavorName(flavor)),
                    change.getPropertyPath(),
                    change.getClassName(),
                    ruleKey,
                    thread,
                    key,
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterForwardChain.debug(message);
        }
    }

    @Override
    public void noteBackwardChainRuleExecuted(int flavor, String ruleKey, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterBackwardChain.isDebugEnabled()) {
            // Note here the rule that was executed backward-chaining
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Backward",
                    mManager.getInferenceEngine().getFlavorName(flavor),
                    null,
                    null,
                    ruleKey,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterBackwardChain.debug(message);
        }
    }

    @Override
    public void noteTriggerExecuted(String mRuleKey, String originalAction, String pageName,
                                    String topLevelClass, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterTriggers.isDebugEnabled()) {

            // Note here the executed trigger message
            Object message = loggingFormat.getDeclarativeEventLog(
                    "Trigger",
                    originalAction,
                    pageName,
                    topLevelClass,
                    mRuleKey,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterTriggers.debug(message);
        }
    }

    @Override
    public void notePageSave(String topLevelClass, String action, String pageName, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterPageSave.isDebugEnabled()) {

            // Note here the page save message
            Object message = loggingFormat.getDeclarativeEventLog(
                    "PageSave",
                    action,
                    pageName,
                    topLevelClass,
                    null,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterPageSave.debug(message);
        }
    }

    @Override
    public void notePageDelete(String topLevelClass, String action, String pageName, Supplier<String> key, String... additionalText) {
        // Only build the message if debug logging is enabled
        if (DeclarativeReporterLogger.oLogDeclarativeReporterPageSave.isDebugEnabled()) {

            // Note here the page delete message
            Object message = loggingFormat.getDeclarativeEventLog(
                    "PageDelete",
                    action,
                    pageName,
                    topLevelClass,
                    null,
                    thread,
                    null == key ? null : key.get(),
                    additionalText);
            DeclarativeReporterLogger.oLogDeclarativeReporterPageSave.debug(message);
        }
    }
}
