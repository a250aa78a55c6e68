/*
 * Handles declarative rules whose class is read from the definition's `pxObjClass` instead of
 * being fixed. `constructImmutable` creates a `CustomDeclarativeImmutable` on first use and
 * re-initializes it later. The immutable never reports a stub, applies no extra definition data,
 * and takes its watch references from the single `.pyDefaultExpression.pyWhenChange` path. It
 * yields no target references and rejects requests for activity or when-rule keys with
 * `UnsupportedOperationException`.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collections;
import java.util.List;

public class CustomDeclarativeRuleImpl extends DeclarativeRuleImpl {

    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: CustomDeclarativeRuleImpl.java 0 2019-10-10 14:59:00Z - $"); //NON-NLS-1$

    /**
     * Message carried by the `UnsupportedOperationException` thrown for key lookups.
     */
    public static final String NOT_SUPPORTED_MESSAGE = "Not supported";

    public CustomDeclarativeRuleImpl(IPRThread aThread, StringMap aDefinition,
            DeclarativeCacheManagerImpl aManager) throws DatabaseException {
        super(aThread, aDefinition, aManager);
    }

    @Override
    protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread,
            StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
            throws DatabaseException {
        BaseRuleImmut immut = getImmutable();
        if (immut == null) {
            // The new immutable is bound to the `aOwningRule` passed in, while re-initialization
            // passes `this`.
            immut = new CustomDeclarativeImmutable(aOwningRule, aThread, aDefinition, aManager);
            setImmutable(immut);
        } else
            immut.initialize(this, aThread, aDefinition,
                    aTempDecisionRule);
    }

    public static class CustomDeclarativeImmutable extends DeclarativeRuleImmut {

        private String mObjClass;

        public CustomDeclarativeImmutable(BaseRuleImpl aOwningRule, IPRThread aThread,
                StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException {
            super(aOwningRule, aThread, aDefinition, aManager);
            // Set only in this constructor from `pxObjClass`; this is the class `getObjClass`
            // reports.
            mObjClass = aDefinition.getString("pxObjClass");
        }

        @Override
        public final String getObjClass() {
            return mObjClass;
        }

        @Override
        protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition,
                String aPurpose) {
            // No extra fields are parsed, so the purpose passes through unchanged.
            return aPurpose;
        }

        @Override
        protected boolean isStubDefinition(ClipboardPage aDefinition) {
            // Never a stub, so every definition is treated as complete.
            return false;
        }

        @Override
        public int getScope() {
            return 8;
        }

        @Override
        protected List<ITrackableReference> extractWatchReferencesForDeclarativeRule(
                BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aInstance)
                throws DatabaseException {
            // All watch references come from one nested property path under the "When" kind,
            // resolved against the applies-to class.
            return ReferenceEmitter.getReferences(aOwningRule,
                    aInstance, ".pyDefaultExpression.pyWhenChange",
                            "When", getAppliesTo(), mManager, true);
        }

        @Override
        protected boolean isForwardChaining() {
            return true;
        }

        @SuppressWarnings("rawtypes")
        @Override
        protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition)
                throws DatabaseException {
            // Always empty, so this rule declares no targets.
            return Collections.emptyList();
        }

        @Override
        protected boolean canHaveLegacyNonUpgradedInstances() {
            return false;
        }

        @Override
        public StringMap getActivityKeys(int aIndex) {
            // Callers must not ask for activity keys; this always throws.
            throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
        }

        @Override
        public StringMap getWhenRuleKeys() {
            // Same as `getActivityKeys`: when-rule keys always throw.
            throw new UnsupportedOperationException(NOT_SUPPORTED_MESSAGE);
        }

        @Override
        public int getLegacyFlavorConst() {
            return 8;
        }

        @Override
        public char getLegacyInvocationMode() {
            return 'i';
        }

    }

}
