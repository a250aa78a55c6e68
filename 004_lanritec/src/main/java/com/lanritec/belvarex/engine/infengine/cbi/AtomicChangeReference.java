package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A single declared change watch: changes to a property of a class that
 * are watched by a declarative rule.
 * 
 * <p>Collection qualifiers are stripped from the watched property name,
 * and the trackable references of the watching rule that apply to this
 * change are resolved lazily and used to match actual clipboard changes.</p>
 */
public final class AtomicChangeReference {
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: AtomicChangeReference.java,v 1.5 2007/05/01 22:45:24 devuser Exp $");

  /**
   * Logger for this class.
   */
  private static final LogHelper oLog = new LogHelper(AtomicChangeReference.class);

  /**
   * Class of the page whose changes are watched.
   */
  private final String mChangeClass;
  /**
   * Property within that class whose changes are watched, without
   * collection qualifiers.
   */
  private final String mChangeProperty;
  /**
   * Instance key of the rule that watches the change.
   */
  private final String mRuleInsKey;
  /**
   * The rule that watches the change.
   */
  private final BaseRule mRule;
  /**
   * Ruleset of the watching rule.
   */
  private final String mRuleSet;
  /**
   * Ruleset version of the watching rule.
   */
  private final String mRuleSetVersion;
  /**
   * Trackable references of the watching rule that apply to this change,
   * created on first use.
   */
  private List mReferenceDefinitions;
  /**
   * Precomputed string form, also used for equals and hashCode.
   */
  private final String mStringRep;
  /**
   * Change type of the declaration, such as "When" or "Will".
   */
  private final String mChangeType;

  /**
   * Reads identity fields before resolving the rule; references are resolved now only when the
   * rule is already complete, otherwise on first use, since a stub rule cannot supply them.
   */
  public AtomicChangeReference(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException {
    mChangeClass = aDefinition.getString("pxChangeClass");
    mChangeProperty = stripCollectionQualifiers(aDefinition.getString("pxChangeProperty"));
    mRuleInsKey = aDefinition.getString("pxRuleKey");
    mRuleSet = aDefinition.getString("pxRuleSet");
    mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");

    mRule = DeclarativeCacheManager.getOrCreateRule(aThread, aDefinition);
    if (!mRule.requiresFullDefinition()) {
      lookupReferenceDefinitions();
    }

    mChangeType = aDefinition.getString("pxChangeType");

    // The string form drives equals and hashCode, so it must contain every field that
    // distinguishes one watch from another, including the change type.
    mStringRep = new StringBuffer()
        .append("Changes to ")
        .append(mChangeClass)
        .append(".")
        .append(mChangeProperty)
        .append(" are watched by ")
        .append(mRuleInsKey)
        .append("[")
        .append(mRuleSet)
        .append(":")
        .append(mRuleSetVersion)
        .append("]")
        .append(" (")
        .append(mChangeType)
        .append(")")
        .toString();
  }

  /**
   * Two references are equal when their string forms are equal.
   */
  public final boolean equals(Object aInput) {
    if (aInput == null) {
      return false;
    }
    // Compares against the other object's toString, so any object whose string form matches counts
    // as equal; hashCode uses the same string to stay consistent.
    return mStringRep.equals(aInput.toString());
  }

  /**
   * Hash code of the string form.
   */
  public final int hashCode() {
    return mStringRep.hashCode();
  }

  /**
   * Describes the watched class and property and the watching rule.
   */
  public final String toString() {
    return mStringRep;
  }

  /**
   * Accessor to the class for which we want to watch changes!
   */
  public final String getChangeClass() {
    return mChangeClass;
  }

  /**
   * Accessor to the property for which we are watching changes!
   */
  public final String getChangeProperty() {
    return mChangeProperty;
  }

  /**
   * Accessor to the instance key of the watching rule.
   */
  public final String getRuleInsKey() {
    return mRuleInsKey;
  }

  /**
   * Accessor to the watching rule.
   */
  public final BaseRule getRule() {
    return mRule;
  }

  /**
   * Removes the contents of parenthesized subscripts within a property
   * name, so that <i>propname(1)</i> becomes <i>propname()</i>.
   */
  private String stripCollectionQualifiers(String aInput) {
    StringBuffer sbManip = new StringBuffer(aInput);
    int nParensCount = 0;
    for (int i = 0; i < sbManip.length(); i++) {
      // A paren opens a qualifier only at depth one; nested parens are kept track of but deleted
      // with the contents, so "a(b(c))" becomes "a()".
      if (sbManip.charAt(i) == '(' && ++nParensCount == 1) {
        continue;
      }
      // Keeps the closing paren only when it returns depth to zero; an unmatched ')' drives the
      // count negative and later characters are then kept as they are.
      if (sbManip.charAt(i) == ')' && --nParensCount == 0) {
        continue;
      }
      if (nParensCount > 0) {
        sbManip.deleteCharAt(i);
        // the next character has moved to this position
        i--;
      }
    }
    return sbManip.toString();
  }

  /**
   * Collects the forward chaining rules that match the change, across
   * all trackable references, without duplicates.
   * 
   * @param aThread is current execution environment
   * @param aTopLevelPage is root of clipboard of interest
   * @param aChangeReference is source of change against which
   *   the clipboard is to be tested
   * @return list of matching rules, or null if this is not a "When"
   *  change or nothing matches - the caller is responsible for
   *  firing them
   */
  public final List getMatchingForwardChaininingRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
    // Forward chaining applies only to "When" changes; mChangeType comes from the definition and a
    // null value would throw here.
    if (!mChangeType.equals("When")) {
      return null;
    }
    List lstReferences = lookupReferenceDefinitions();
    if (lstReferences == null) {
      return null;
    }
    // With one reference its result is returned directly, skipping the copy and de-duplication
    // done below.
    if (lstReferences.size() == 1) {
      return ((ITrackableReference) lstReferences.get(0)).getMatchingForwardChaininingRules(aThread, aTopLevelPage, aChangeReference);
    }
    List lstResults = null;
    for (int i = 0; i < lstReferences.size(); i++) {
      ITrackableReference itrEntry = (ITrackableReference) lstReferences.get(i);
      List lstMatches = itrEntry.getMatchingForwardChaininingRules(aThread, aTopLevelPage, aChangeReference);
      if (lstMatches != null) {
        if (lstResults == null) {
          lstResults = new ArrayList();
        }
        for (int j = 0; j < lstMatches.size(); j++) {
          // Uses List.contains, so duplicates are removed by equals in linear time per entry; the
          // order of first appearance is kept.
          if (!lstResults.contains(lstMatches.get(j))) {
            lstResults.add(lstMatches.get(j));
          }
        }
      }
    }
    return lstResults;
  }

  /**
   * Accessor that provides return to either the saved version of
   * the rule reference handles, or arranges to create them!
   */
  private List lookupReferenceDefinitions() {
    List lstTrackable = null;
    // Resolution and publication happen under the instance lock so that concurrent callers see one
    // shared list and resolve it only once.
    synchronized (this) {
      lstTrackable = mReferenceDefinitions;
      if (lstTrackable == null) {
        // Resolving against a stub rule is treated as an internal error; the cache is dumped to
        // the log to help trace how the rule stayed unloaded.
        if (mRule.requiresFullDefinition()) {
          DeclarativeCacheManager.dumpToLog();
          throw new IllegalStateException("rule " + mRule.getInsKey() + " should be loaded at this point!");
        }
        lstTrackable = mRule.getTrackingReferences(this);
        // Expression rules that have no matching watch reference fall back to their target
        // reference as the sole trackable reference.
        if (lstTrackable == null && mRule instanceof ExpressionRule) {
          ITrackableReference itrHandle = ((ExpressionRule) mRule).getTargetReference(this);
          if (itrHandle != null) {
            lstTrackable = new ArrayList();
            lstTrackable.add(itrHandle);
          }
        }
        if (lstTrackable == null) {
          if (oLog.isWarnEnabled()) {
            oLog.warn("Unable to find association for: " + this.toString());
          }
          // When nothing matches, a never-matching placeholder is cached so the warning is logged
          // once and later lookups never return null or empty.
          lstTrackable = new ArrayList();
          lstTrackable.add(NeverMatchReference.getInstance());
        }
        mReferenceDefinitions = lstTrackable;
      }
    }
    return lstTrackable;
  }

  /**
   * Checks whether any trackable reference is an auto chain match for
   * the change; only "Will" changes can match.
   * 
   * @param aThread is current execution environment
   * @param aTopLevelPage is root of clipboard of interest
   * @param aChangeReference is source of change against which
   *   the clipboard is to be tested
   */
  public final boolean validateAsAutoChainMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
    if (!mChangeType.equals("Will")) {
      return false;
    }
    List lstReferences = lookupReferenceDefinitions();
    // The list is never empty here because lookupReferenceDefinitions always supplies at least one
    // entry.
    if (lstReferences.size() == 1) {
      return ((ITrackableReference) lstReferences.get(0)).isAutoChainMatch(aThread, aTopLevelPage, aChangeReference);
    }
    boolean bVerified = false;
    // stop at the first reference that matches
    for (int i = 0; i < lstReferences.size() && !bVerified; i++) {
      ITrackableReference itrEntry = (ITrackableReference) lstReferences.get(i);
      bVerified = itrEntry.isAutoChainMatch(aThread, aTopLevelPage, aChangeReference);
    }
    return bVerified;
  }
  
  /**
   * Checks whether the change is a target of the watching expression
   * rule; only "Will" changes of expression rules can match.
   * 
   * @param aThread is current execution environment
   * @param aTopLevelPage is root of clipboard of interest
   * @param aChangeReference is source of change against which
   *   the clipboard is to be tested
   */
  public final boolean validateAsExpressionTarget(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
    if (!(mRule instanceof ExpressionRule)) {
      return false;
    }
    if (!mChangeType.equals("Will")) {
      return false;
    }
    List lstReferences = lookupReferenceDefinitions();
    if (lstReferences.size() == 1) {
      ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(0);
      // Only bound and flexible references can be expression targets; any other type is logged as
      // fatal and treated as no match.
      if (itrHandle instanceof BoundReference) {
        return ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        return ((FlexibleReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else {
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        return false;
      }
    }
    boolean bVerified = false;
    // stop at the first reference that matches
    for (int i = 0; i < lstReferences.size() && !bVerified; i++) {
      ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(i);
      if (itrHandle instanceof BoundReference) {
        bVerified = ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        bVerified = ((FlexibleReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else {
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
      }
    }
    return bVerified;
  }
  
  /**
   * Checks whether the change is a target of the watching expression
   * rule, starting from a top level page class instead of a page; only
   * "Will" changes of expression rules can match.
   * 
   * @param aThread is current execution environment
   * @param aTopLevelPageClass is root class to build into clipboard
   * @param aChangeReference is source of change against which
   *   the clipboard is to be tested
   */
  public final boolean lookForExpressionTargetAtReference(PRThreadImpl aThread, String aTopLevelPageClass, PropertyReference aChangeReference) {
    if (!(mRule instanceof ExpressionRule)) {
      return false;
    }
    if (!mChangeType.equals("Will")) {
      return false;
    }
    List lstReferences = lookupReferenceDefinitions();
    if (lstReferences.size() == 1) {
      ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(0);
      if (itrHandle instanceof BoundReference) {
        // Bound references match against the class name directly, while flexible references need a
        // page, so a new page of that class is created for each check.
        return ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPageClass, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        return ((FlexibleReference) itrHandle).isTargetMatch(aThread, aThread.createPage(aTopLevelPageClass, null), aChangeReference);
      } else {
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        return false;
      }
    }
    boolean bVerified = false;
    // stop at the first reference that matches
    for (int i = 0; i < lstReferences.size() && !bVerified; i++) {
      ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(i);
      if (itrHandle instanceof BoundReference) {
        bVerified = ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPageClass, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        bVerified = ((FlexibleReference) itrHandle).isTargetMatch(aThread, aThread.createPage(aTopLevelPageClass, null), aChangeReference);
      } else {
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
      }
    }
    return bVerified;
  }

  /**
   * Access to the backward chaining mode requested in the expression rule.
   */
  public final char getBackwardChainingInvocationMode() {
    // Valid only for watches held by expression rules; any other rule type throws an Error instead
    // of returning a default mode.
    if (mRule instanceof ExpressionRule) {
      ExpressionRule erRef = (ExpressionRule) mRule;
      return erRef.getLegacyInvocationMode();
    }
    throw new Error("Implementation Error: Expected ExpressionRule, got instead: " + mRule.getClass().getName());
  }

  public final String getChangeType() {
    return mChangeType;
  }

  /**
   * Collects all rules applicable to the change, across all trackable
   * references, without duplicates, whatever the change type.
   * 
   * @param aThread is current execution environment
   * @param aTopLevelPage is root of clipboard of interest
   * @param aChangeReference is source of change against which
   *   the clipboard is to be tested
   * @return list of applicable rules, or null if none are found
   */
  public final List getAllApplicableRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference) {
    // Applies whatever the change type, unlike the forward and backward chaining checks above.
    List lstReferences = lookupReferenceDefinitions();
    if (lstReferences == null) {
      return null;
    }
    if (lstReferences.size() == 1) {
      return ((ITrackableReference) lstReferences.get(0)).getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
    }
    List lstResults = null;
    for (int i = 0; i < lstReferences.size(); i++) {
      ITrackableReference itrEntry = (ITrackableReference) lstReferences.get(i);
      List lstMatches = itrEntry.getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
      if (lstMatches != null) {
        if (lstResults == null) {
          lstResults = new ArrayList();
        }
        for (int j = 0; j < lstMatches.size(); j++) {
          if (!lstResults.contains(lstMatches.get(j))) {
            lstResults.add(lstMatches.get(j));
          }
        }
      }
    }
    return lstResults;
  }
}
