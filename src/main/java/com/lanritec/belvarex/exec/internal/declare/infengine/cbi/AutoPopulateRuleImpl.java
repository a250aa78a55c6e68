/*
 * An auto-populate rule whose behaviour lives in a nested immutable-state object. The outer rule
 * creates that object on first construction and re-initializes it on later calls. The nested class
 * fixes the rule's constants, sets the autopopulate action class when the full definition is
 * applied, and builds references: "When" references from the parameter and key lists or from
 * pre-populated metadata, and "Will" targets from ".pyWillChange". Activity keys and when-rule
 * keys are never expected to be requested, so both throw.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AutoPopulateRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public class AutoPopulateRuleImpl extends DeclarativeRuleImpl implements AutoPopulateRule {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor", VERSION = ModuleVersion.register("$Id: AutoPopulateRuleImpl.java 0 2019-10-10 14:59:00Z - $");

  public AutoPopulateRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException {
    super(aThread, aDefinition, aManager);
  } // constructor

  @Override
  protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager) throws DatabaseException {
    // reuse the existing immutable state when there is one
    BaseRuleImmut immutable = getImmutable();
    // The first call creates the immutable object; later calls initialize the same instance again
    // instead of replacing it.
    if (immutable == null) {
      setImmutable(new AutoPopulateRuleImmut(this, aThread, aDefinition, aManager));
    } else {
      immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);
    }
  } // constructImmutable

  // immutable state of the rule
  private static class AutoPopulateRuleImmut extends DeclarativeRuleImpl.DeclarativeRuleImmut implements AutoPopulateRule {
    private static final String SHOULD_NEVER_BE_CALLED = "Should never be called";
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor", VERSION = ModuleVersion.register("$Id: AutoPopulateRuleImpl.java 0 2019-10-10 14:59:00Z - $");
    /**
     * Fully qualified name of the action class, stored into mDeclarativeActionClass whenever the
     * full definition is applied.
     */
    public static final String AUTOPOPULATE_ACTION_CLASS = "com.lanritec.belvarex.data.internal.clipboard.TriggerAutopopulateOnParameterChange";

    @SuppressWarnings("rawtypes")
    protected AutoPopulateRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException {
      super(aOwningRule, aThread, aDefinition, aManager);
    } // constructor

    @Override
    public int getScope() {
      return 8;
    }

    @Override
    protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose) {
      mDeclarativeActionClass = AUTOPOPULATE_ACTION_CLASS;
      // Besides setting the action class, this hands back the definition's pyPropertyName value,
      // read only if present.
      return aDefinition.getStringIfPresent("pyPropertyName");
    } // applyFullImplDefinition

    @Override
    public int getLegacyFlavorConst() {
      return 7;
    }

    @Override
    public char getLegacyInvocationMode() {
      return 'i';
    } // getLegacyInvocationMode

    @SuppressWarnings("rawtypes")
    @Override
    public StringMap getActivityKeys(int aIndex) {
      // Auto-populate rules have no activity keys or when-rule keys, so reaching either method is
      // an error.
      throw new IllegalStateException(SHOULD_NEVER_BE_CALLED);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public StringMap getWhenRuleKeys() {
      throw new IllegalStateException(SHOULD_NEVER_BE_CALLED);
    }

    @SuppressWarnings("serial")
    @Override
    protected List extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule, IPRThread aThread, ClipboardPage aDefinition) throws DatabaseException {
      // Without pre-populated metadata, the pyValue entries of the parameter list and of the key
      // list are both turned into "When" references. Parameters come first, then keys, in one
      // list.
      if (metaDataNotPrePopulated(aDefinition)) {
        List<ITrackableReference> res = DeclarativeCommonImpl.populateWhenChanges(aOwningRule, aThread, aDefinition, "pyDOParamList", "pyValue", false, mManager, this, false);
        res.addAll(DeclarativeCommonImpl.populateWhenChanges(aOwningRule, aThread, aDefinition, "pyDOKeyList", "pyValue", false, mManager, this, false));
        return res;
      } else {
        // With pre-populated metadata, the references are read directly as "When" entries from
        // ".pyDefaultExpression.pyWhenChange".
        return ReferenceEmitter.getReferences(aOwningRule, aDefinition, ".pyDefaultExpression.pyWhenChange", "When", getAppliesTo(), mManager, false);
      }
    } // extractWatchReferencesForDeclarativeRule

    @SuppressWarnings("serial")
    @Override
    protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) {
      return ReferenceEmitter.getReferences(aOwningRule, aDefinition, ".pyWillChange", "Will", getAppliesTo(), mManager, false);
    } // extractTargetReferences

    @Override
    protected boolean isStubDefinition(ClipboardPage aDefinition) {
      // A definition lacking ".pyWillChange" is treated as a stub, since that key is where the
      // "Will" targets above come from.
      return !aDefinition.containsKey(".pyWillChange");
    } // isStubDefinition

    @Override
    protected boolean isForwardChaining() {
      return true;
    }

    @Override
    public String getObjClass() {
      return "Rule-Obj-Property";
    }

    @Override
    protected boolean canHaveLegacyNonUpgradedInstances() {
      return true;
    }

  } // AutoPopulateRuleImmut

} // class AutoPopulateRuleImpl
