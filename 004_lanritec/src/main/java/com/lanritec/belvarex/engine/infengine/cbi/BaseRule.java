package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for declarative rules tracked by the change tracking engine.
 * 
 * <p>An instance starts as a stub holding only the rule's identity, and
 * becomes complete once a full rule definition has been applied, which
 * provides its watched references and its referenced rules.</p>
 */
public abstract class BaseRule {
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: BaseRule.java,v 1.4 2007/05/01 22:45:24 devuser Exp $");

  /**
   * Class the rule applies to.
   */
  private final String mAppliesTo;
  /**
   * Instance key of the rule.
   */
  private final String mInsKey;
  /**
   * Ruleset of the rule.
   */
  private final String mRuleSet;
  /**
   * Ruleset version of the rule.
   */
  private final String mRuleSetVersion;
  /**
   * True until the full rule definition has been applied.
   */
  private volatile boolean mIsStub;
  /**
   * Trackable references watched by the rule, available once the full
   * definition has been applied.
   */
  private List mWatchReferences;
  /**
   * Declarative rules referenced by this rule, or null if there are none.
   */
  private List mRuleReferences;

  /**
   * Reads the rule identity either from a System-Declare-Changes
   * definition or from the rule page itself, applying the full definition
   * when the rule page holds one. The inference engine is disabled
   * meanwhile.
   */
  protected BaseRule(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException {
    // The flag is saved first so the finally block can restore the caller's setting even if
    // reading the definition throws.
    boolean bOrigValue = aThread.getInferenceEngineEnabled();
    try {
      aThread.setInferenceEngineEnabled(false);
      mIsStub = true;

      // A System-Declare-Changes entry carries only the rule identity under px names, so the rule
      // stays a stub; a rule page uses py names and may hold the full definition.
      if (aDefinition.getString("pxObjClass").equals("System-Declare-Changes")) {
        mAppliesTo = aDefinition.getString("pxRuleAppliesTo");
        mInsKey = aDefinition.getString("pxRuleKey");
        mRuleSet = aDefinition.getString("pxRuleSet");
        mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");
      } else {
        mAppliesTo = aDefinition.getString("pyClassName");
        mInsKey = aDefinition.getString("pzInsKey");
        mRuleSet = aDefinition.getString("pyRuleSet");
        mRuleSetVersion = aDefinition.getString("pyRuleSetVersion");

        // The cast assumes a definition that is not System-Declare-Changes is a ClipboardPage.
        if (!isStubDefinition((ClipboardPage) aDefinition)) {
          prepareFullDefinition(aThread, (ClipboardPage) aDefinition);
        }
      }
    } finally {
      aThread.setInferenceEngineEnabled(bOrigValue);
    }
  }

  /**
   * Tells whether the given page holds only a stub of the rule definition.
   */
  protected abstract boolean isStubDefinition(ClipboardPage aDefinition);
  /**
   * Applies the rule type's full definition.
   */
  protected abstract void applyFullDefinition(ClipboardPage aDefinition);
  /**
   * Extracts the trackable references watched by this rule type.
   */
  protected abstract ArrayList extractWatchReferencesForRuleType(PRThreadImpl aThread, ClipboardPage aDefinition) throws DatabaseException;

  /**
   * Tells whether the full definition has not been applied yet.
   */
  public final boolean requiresFullDefinition() {
    return mIsStub;
  }

  /**
   * Throws if the full definition has not been applied yet.
   */
  protected void validateUse() {
    if (mIsStub) {
      throw new IllegalStateException("Full rule definition not yet available");
    }
  }

  /**
   * Applies the given definition if the rule is still a stub and the page
   * holds more than a stub. The inference engine is disabled meanwhile.
   */
  public final void prepareFullDefinition(PRThreadImpl aThread, ClipboardPage aDefinition) throws DatabaseException {
    boolean bOrigValue = aThread.getInferenceEngineEnabled();
    try {
      aThread.setInferenceEngineEnabled(false);
      // The stub flag is checked before locking, so two threads can both enter; each then applies
      // the definition again in turn under the lock.
      if (mIsStub && !isStubDefinition(aDefinition)) {
        synchronized (this) {
          applyFullDefinition(aDefinition);
          ArrayList alWatchRefs = extractWatchReferencesForRuleType(aThread, aDefinition);
          // The watch list is stored unmodifiable so callers of getWatchReferences cannot alter
          // the shared list.
          mWatchReferences = Collections.unmodifiableList(alWatchRefs);
          mRuleReferences = extractReferencedRuleChanges(aDefinition);
          // cleared last, once the definition is complete
          mIsStub = false;
        }
      }
    } finally {
      aThread.setInferenceEngineEnabled(bOrigValue);
    }
  }

  /**
   * Returns the instance key.
   */
  public final String toString() {
    return mInsKey;
  }

  public final String getInsKey() {
    return mInsKey;
  }

  public final String getRuleSet() {
    return mRuleSet;
  }

  public final String getRuleSetVersion() {
    return mRuleSetVersion;
  }

  public final String getAppliesTo() {
    return mAppliesTo;
  }

  /**
   * Returns the watched references; requires the full definition.
   */
  public final List getWatchReferences() {
    validateUse();
    synchronized (this) {
      return mWatchReferences;
    }
  }

  /**
   * Finds the watched references that match the given change reference.
   * 
   * @return the matching references, or null if none match
   */
  public final List getTrackingReferences(AtomicChangeReference aReference) {
    ArrayList alRetVal = null;
    synchronized (this) {
      // Assumes the full definition is present; on a stub mWatchReferences is null and this
      // throws.
      for (int i = 0; i < mWatchReferences.size(); i++) {
        ITrackableReference itrEntry = (ITrackableReference) mWatchReferences.get(i);
        if (itrEntry.matches(aReference)) {
          if (alRetVal == null) {
            alRetVal = new ArrayList();
          }
          alRetVal.add(itrEntry);
        }
      }
    }
    return alRetVal;
  }

  /**
   * Returns the object class of the rule type.
   */
  public abstract String getObjClass();

  /**
   * Collects the declarative rules listed in the definition's
   * pxRuleReferences, skipping property references.
   * 
   * @return unmodifiable list of referenced rules, or null if there are none
   */
  private final List extractReferencedRuleChanges(ClipboardPage aDefinition) {
    ArrayList alResults = null;
    ClipboardProperty propRuleRefs = aDefinition.getIfPresent("pxRuleReferences");
    if (propRuleRefs == null) {
      return null;
    }
    for (int i = 0; i < propRuleRefs.size(); i++) {
      // Clipboard page lists are indexed from 1, so entry i is read at i + 1.
      ClipboardPage cpRuleRefEntry = propRuleRefs.getPageValue(i + 1);
      String sRefObjClass = cpRuleRefEntry.getString("pxRuleObjClass");
      String sAppliedTo = cpRuleRefEntry.getString("pxRuleClassName");
      String sRefFamilyKey = cpRuleRefEntry.getString("pxRuleFamilyName");
      // Property references are not rules and are skipped.
      if (sRefObjClass.equals("Rule-Obj-Property")) {
        continue;
      }
      // only rule types with declarative key names are kept
      String sRefObjKey = (String) DictionaryName.oDeclarativeKeyNames.get(sRefObjClass);
      if (sRefObjKey != null) {
        if (alResults == null) {
          alResults = new ArrayList();
        }
        alResults.add(new ReferencedRule(sRefObjClass, sAppliedTo, sRefFamilyKey));
      }
    }
    if (alResults != null) {
      return Collections.unmodifiableList(alResults);
    }
    return null;
  }
  
  /**
   * Returns the referenced declarative rules; requires the full definition.
   * 
   * @return the referenced rules, or null if there are none
   */
  public final List getRuleReferences() {
    validateUse();
    synchronized (this) {
      return mRuleReferences;
    }
  }
}
