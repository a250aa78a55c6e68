/*
 * Links one watched property of a class to the rule that watches it, and answers chaining queries
 * for that link by checking the change type ("When" or "Will") and then the rule's tracking
 * references. The constructor reads the identity strings from the definition map and gets or
 * creates the rule through the manager's global cache. Every query goes through
 * lookupReferenceDefinitions, which resolves the reference list once and keeps it in an
 * AtomicReference shared by all callers. Each query then either delegates to the single reference
 * or walks several and merges the results.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class AtomicChangeReferenceImpl extends EagerDeclarativeCacheManagerMember implements AtomicChangeReference {

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor", VERSION = ModuleVersion.register("$Id: AtomicChangeReferenceImpl.java 0 2019-10-10 14:59:00Z - $");
  private static final LogHelper oLog = new LogHelper(AtomicChangeReferenceImpl.class);
  private static final LogHelper oDLog = new LogHelper("FUA_FullRuleNotYetAvailable");
  /**
   * Identity and display strings copied from the definition; mChangeProperty is stored with its
   * collection qualifiers stripped, so "pxList(3).pyValue" and "pxList(7).pyValue" become the same
   * key.
   */
  private final String mChangeClass, mChangeProperty, mChangeType, mRuleInsKey, mRuleSet, mRuleSetVersion;
  private final BaseRuleImpl mRule;
  /**
   * Holds null until the references are first resolved, then the one list every caller shares; it
   * is set only through compareAndSet(null, ...), so once filled it is never replaced.
   */
  private final AtomicReference<List<ITrackableReferenceAPI>> mReferenceDefinitions = new AtomicReference<List<ITrackableReferenceAPI>>();
  private final int mHashcode;

  public AtomicChangeReferenceImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException {
    super(aManager);
    mChangeClass = aDefinition.getString("pxChangeClass");
    mChangeProperty = stripCollectionQualifiers(aDefinition.getString("pxChangeProperty"));
    mRuleInsKey = aDefinition.getString("pxRuleKey");
    mRuleSet = aDefinition.getString("pxRuleSet");
    mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");
    mRule = aManager.getGlobalCache().getOrCreateRule(aThread, aDefinition);
    mChangeType = aDefinition.getString("pxChangeType");
    // Resolution is done up front only for rules that don't need their full definition, because
    // lookupReferenceDefinitions throws IllegalStateException for those; they are resolved on
    // first query instead.
    if (!mRule.requiresFullDefinition()) {
      lookupReferenceDefinitions();
    }
    // Built from the four identity strings only; any of them being null throws here. A summed hash
    // can collide for different definitions, so equals also compares the strings themselves.
    mHashcode = mChangeClass.hashCode() + mChangeProperty.hashCode() + mRuleInsKey.hashCode() + mChangeType.hashCode();
  } // constructor

  @Override
  public final boolean equals(Object aInput) {
    if (aInput == null) {
      return false;
    }

    // equality is decided by the four identity strings, with the hash code as a quick reject
    if (!(aInput instanceof AtomicChangeReferenceImpl)) {
      return false;
    }
    final AtomicChangeReferenceImpl other = (AtomicChangeReferenceImpl) aInput;
    return mHashcode == other.mHashcode && mChangeClass.equals(other.mChangeClass) && mChangeProperty.equals(other.mChangeProperty) && mRuleInsKey.equals(other.mRuleInsKey) && mChangeType.equals(other.mChangeType);
  }

  @Override
  public final int hashCode() {
    return mHashcode;
  }

  @Override
  public final String toString() {
    StringBuilder buff = StringBuilderFactory.acquire(256);
    // Produces text such as "Changes to MyClass.pxList().pyValue are watched by
    // KEY[Set:01-01-01]".
    buff.append("Changes to ").append(mChangeClass).append(".").append(mChangeProperty).append(" are watched by ").append(mRuleInsKey).append("[").append(mRuleSet).append(":").append(mRuleSetVersion).append("]");
    return StringBuilderFactory.exchangeForString(buff);
  }

  public final String getChangeClass() {
    return mChangeClass;
  }

  public final String getChangeProperty() {
    return mChangeProperty;
  }

  public final String getRuleInsKey() {
    return mRuleInsKey;
  }

  @Override
  public final BaseRuleImpl getRule() {
    return mRule;
  }

  // removes everything inside the outermost parentheses, keeping the parentheses themselves
  private String stripCollectionQualifiers(String aInput) {
    final StringBuilder sbManip = new StringBuilder(aInput);
    int nParensCount = 0;
    for (int i = 0; i < sbManip.length(); ++i) {
      // The ++ and -- run only when the character really is '(' or ')', because of
      // short-circuiting. A character is deleted when the depth is above zero, except for the
      // opening '(' that lifts the depth to 1 and the ')' that drops it back to 0. Trace
      // "a(b(c)d)e": '(' gives depth 1 and is kept, "b(c)d" is deleted at depth 1 or 2, and the
      // last ')' gives depth 0 and is kept, so the result is "a()e".
      if (((sbManip.charAt(i) != '(') || (++nParensCount != 1)) && ((sbManip.charAt(i) != ')') || (--nParensCount != 0)) && (nParensCount > 0)) {
        sbManip.deleteCharAt(i);
        // Deleting shifts the next character into position i, so i is stepped back to examine it.
        --i;
      }
    }
    return sbManip.toString();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public final List getMatchingForwardChainingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference) {
    // Forward-chaining matches apply only to "When" links; any other change type answers null, not
    // an empty list.
    if (!mChangeType.equals("When")) {
      return null;
    }

    List lstReferences = lookupReferenceDefinitions();
    if (lstReferences == null) {
      return null;
    }

    if (lstReferences.size() == 1) {
      // With one reference, that reference's list is returned as is, with no duplicate filtering.
      return ((ITrackableReferenceAPI) lstReferences.get(0)).getMatchingForwardChaininingRules(aThread, aTopLevelPage, aChangeReference);
    } else {
      // Collect all of the results to return;
      List lstResults = null;

      for (int i = 0; i < lstReferences.size(); ++i) {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstReferences.get(i);
        List lstMatches = itrEntry.getMatchingForwardChaininingRules(aThread, aTopLevelPage, aChangeReference);
        if (lstMatches != null) {
          // The merged list is created on the first non-null answer, so null comes back when every
          // reference answered null.
          if (lstResults == null) {
            lstResults = new ArrayList<Object>();
          }

          // Remove duplicates
          for (int j = 0; j < lstMatches.size(); ++j) {
            // contains uses equals and is linear, so merging costs grows with the square of the
            // combined result size.
            if (!lstResults.contains(lstMatches.get(j))) {
              lstResults.add(lstMatches.get(j));
            }
          } // for j
        } // matches
      } // for i

      return lstResults;
    } // else lstReferences.size()
  } // getMatchingForwardChainingRules

  public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference) {
    if (!mChangeType.equals("When")) {
      return null;
    } else {
      List lstReferences = lookupReferenceDefinitions();

      if (lstReferences == null) {
        return null;
      }

      // A base context is given only when exactly one reference exists; with several there is no
      // single context and the answer is null.
      if (lstReferences.size() == 1) {
        return ((ITrackableReferenceAPI) lstReferences.get(0)).getBaseContext(aChangeReference);
      } else {
        return null;
      }
    } // else mChangeType.equals(...)
  } // getBaseContext

  private List<ITrackableReferenceAPI> lookupReferenceDefinitions() {
    List<ITrackableReferenceAPI> lstTrackable = mReferenceDefinitions.get();
    if (lstTrackable == null) {
      // The rule must already be fully loaded here. If it is not, the manager's state is written
      // to the debug log before the exception, which gives context for the failure.
      if (mRule.requiresFullDefinition()) {
        final String msg = "SR-57947 rule '" + mRule.getHandle() + "' should be loaded at this point!";
        oDLog.debug(msg);
        mManager.dumpToLog(oDLog);
        throw new IllegalStateException(msg);
      }
      lstTrackable = mRule.getTrackingReferences(this);
      if (lstTrackable == null) {
        // specialized code for expression rules (as a direct target association)
        if (mRule instanceof ExpressionRule) {
          // When the rule reports no tracking references, an expression rule can still supply its
          // target reference, which becomes a one-element list.
          final ITrackableReference itrHandle = ((ExpressionRule) mRule).getTargetReference(this);
          if (itrHandle != null) {
            lstTrackable = new ArrayList<ITrackableReferenceAPI>();
            lstTrackable.add((ITrackableReferenceAPI) itrHandle);
          }
        } // mRule instanceof ExpressionRule
      } // lstTrackable == null
      if (lstTrackable == null) {
        // the rule has no references or targets, fall back to a reference that never matches
        if (oLog.isWarnEnabled()) {
          oLog.warn("Unable to find association for: " + toString());
        }
        // The fallback list holds only the NeverMatchReference singleton, so callers always get a
        // non-empty list back.
        lstTrackable = new ArrayList<ITrackableReferenceAPI>();
        lstTrackable.add(NeverMatchReference.getInstance());
      }
      // Two threads can both resolve at once; only the first list stored is kept, and re-reading
      // makes the losing thread return that same list.
      mReferenceDefinitions.compareAndSet(null, lstTrackable);
      lstTrackable = mReferenceDefinitions.get();
    } // lstTrackable == null
    return lstTrackable;
  } // lookupReferenceDefinitions

  @SuppressWarnings("rawtypes")
  public final boolean validateAsAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference) {
    // first, verify this is a Will rule
    if (!mChangeType.equals("Will")) {
      return false;
    }

    List<ITrackableReferenceAPI> lstReferences = lookupReferenceDefinitions();
    // "Will" links only. One reference decides alone; with several, the loop stops at the first
    // match, and an empty list yields false.
    if (lstReferences.size() == 1) {
      return lstReferences.get(0).isAutoChainMatch(aThread, aTopLevelPage, aChangeReference);
    } else {
      boolean bVerified = false;
      for (int i = 0; (i < lstReferences.size()) && !bVerified; ++i) {
        ITrackableReferenceAPI itrEntry = lstReferences.get(i);
        bVerified = itrEntry.isAutoChainMatch(aThread, aTopLevelPage, aChangeReference);
      } // for i
      return bVerified;
    } // else lstReferences.size()
  } // validateAsAutoChainMatch

  @Override
  public final boolean validateAsExpressionTarget(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference) {
    // Only expression rules linked as "Will" can be targets; anything else answers false before
    // the references are resolved.
    if (!(mRule instanceof ExpressionRule)) {
      return false;
    }

    // first, verify this is a Will rule
    if (!mChangeType.equals("Will")) {
      return false;
    }

    final List lstReferences = lookupReferenceDefinitions();
    if (lstReferences.size() == 1) {
      // get the stored reference that represents the target of our expression rule
      final ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(0);
      // and have it verify that we match the incoming change reference
      if (itrHandle instanceof BoundReference) {
        return ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        return ((FlexibleReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
      } else {
        // The target must be a BoundReference or a FlexibleReference. Any other kind is logged as
        // fatal and counts as no match.
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        return false;
      }
    } else {
      boolean bVerified = false;
      // Stops at the first reference that matches; a reference of an unknown kind is logged and
      // skipped, and the loop goes on.
      for (int i = 0; (i < lstReferences.size()) && !bVerified; ++i) {
        final ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(i);
        if (itrHandle instanceof BoundReference) {
          bVerified = ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
        } else if (itrHandle instanceof FlexibleReference) {
          bVerified = ((FlexibleReference) itrHandle).isTargetMatch(aThread, aTopLevelPage, aChangeReference);
        } else {
          oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        }
      } // for i
      return bVerified;
    } // else lstReferences.size()
  } // validateAsExpressionTarget

  public final boolean appliesOnlyToListOrPageElementAddsAndDels() {
    final List lstReferences = lookupReferenceDefinitions();
    // Never-match references are left out of the check. An empty list, or one made only of
    // never-match references, therefore yields true.
    for (Object aLstReference : lstReferences) {
      final ITrackableReferenceAPI ref = (ITrackableReferenceAPI) aLstReference;
      if (ref instanceof NeverMatchReference) {
        // never-match references are skipped
        if (oLog.isInfoEnabled()) {
          oLog.info("encountered NeverMatchReference when looking up refs for " + toString());
        }
      } else {
        final String refAsString = ref.getOriginalReference();
        // Requires text longer than "()" itself: ".pxList()" passes, while "()" and ".pxList(1)"
        // fail.
        final boolean endsInParens = (refAsString.length() > 2) && refAsString.endsWith("()");
        if (!endsInParens) {
          return false;
        }
      }
    } // for aLstReference
    return true;
  } // appliesOnlyToListOrPageElementAddsAndDels

  /**
   * Same decision as validateAsExpressionTarget, but only the class name of the top-level page is
   * known here.
   */
  public final boolean lookForExpressionTargetAtReference(IPRThread aThread, final String aTopLevelPageClass, PropertyReference.I aChangeReference) {
    if (!(mRule instanceof ExpressionRule)) {
      return false;
    }

    // first, verify this is a Will rule
    if (!mChangeType.equals("Will")) {
      return false;
    }

    final List lstReferences = lookupReferenceDefinitions();
    if (lstReferences.size() == 1) {
      // get the stored reference that represents the target of our expression rule
      final ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(0);
      // and have it verify that we match the incoming change reference
      if (itrHandle instanceof BoundReference) {
        return ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPageClass, aChangeReference);
      } else if (itrHandle instanceof FlexibleReference) {
        // A FlexibleReference needs a page, so a new page of the given class is created for each
        // flexible reference checked.
        return ((FlexibleReference) itrHandle).isTargetMatch(aThread, aThread.createPage(aTopLevelPageClass, null), aChangeReference);
      } else {
        oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        return false;
      }
    } else {
      boolean bVerified = false;
      for (int i = 0; (i < lstReferences.size()) && !bVerified; ++i) {
        final ITrackableReference itrHandle = (ITrackableReference) lstReferences.get(i);
        if (itrHandle instanceof BoundReference) {
          bVerified = ((BoundReference) itrHandle).isTargetMatch(aThread, aTopLevelPageClass, aChangeReference);
        } else if (itrHandle instanceof FlexibleReference) {
          bVerified = ((FlexibleReference) itrHandle).isTargetMatch(aThread, aThread.createPage(aTopLevelPageClass, null), aChangeReference);
        } else {
          oLog.fatal("Implementation error: Expression target is not a bound or flexible reference");
        }
      } // for i
      return bVerified;
    } // else lstReferences.size()
  } // lookForExpressionTargetAtReference

  @Override
  public final char getBackwardChainingInvocationMode() {
    // Expression rules give 'm' when they use the first match in the parent, and otherwise their
    // own legacy mode; every other rule gives 'i'.
    if (mRule instanceof ExpressionRule) {
      ExpressionRuleImpl erRef = (ExpressionRuleImpl) mRule;
      if (erRef.usesFirstMatchInParent()) {
        return 'm';
      } else {
        return erRef.getLegacyInvocationMode();
      }
    } else {
      return 'i';
    }
  } // getBackwardChainingInvocationMode

  @Override
  public final String getChangeType() {
    return mChangeType;
  }

  @SuppressWarnings("rawtypes")
  public final List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference) {
    // Unlike getMatchingForwardChainingRules, there is no change-type filter; single-reference and
    // merge handling are the same.
    final List lstReferences = lookupReferenceDefinitions();

    if (lstReferences == null) {
      return null;
    }

    if (lstReferences.size() == 1) {
      return ((ITrackableReferenceAPI) lstReferences.get(0)).getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
    } else {
      // Collect all of the results to return;
      List lstResults = null;

      for (int i = 0; i < lstReferences.size(); ++i) {
        ITrackableReferenceAPI itrEntry = (ITrackableReferenceAPI) lstReferences.get(i);
        List lstMatches = itrEntry.getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
        if (lstMatches != null) {
          if (lstResults == null) {
            lstResults = new ArrayList<Object>();
          }

          // Remove duplicates
          for (int j = 0; j < lstMatches.size(); ++j) {
            if (!lstResults.contains(lstMatches.get(j))) {
              lstResults.add(lstMatches.get(j));
            }
          } // for j
        } // matches
      } // for i

      return lstResults;
    } // else lstReferences.size()
  } // getAllApplicableRules

  public final List<ChainingRuleDesignation> collectMatchingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference) {
    final List<ITrackableReferenceAPI> lstReferences = lookupReferenceDefinitions();

    if (lstReferences == null) {
      return null;
    }

    if (lstReferences.size() == 1) {
      return lstReferences.get(0).produceChainingRuleDesignations(aThread, aTopLevelPage, aChangeReference);
    } else {
      // Collect all of the results to return;
      List<ChainingRuleDesignation> lstResults = null;
      for (int i = 0; i < lstReferences.size(); ++i) {
        final ITrackableReferenceAPI itrEntry = lstReferences.get(i);
        final List<ChainingRuleDesignation> lstMatches = itrEntry.produceChainingRuleDesignations(aThread, aTopLevelPage, aChangeReference);
        if (lstMatches != null) {
          if (lstResults == null) {
            lstResults = new ArrayList<ChainingRuleDesignation>();
          }

          // Remove duplicates
          for (int j = 0; j < lstMatches.size(); ++j) {
            // Duplicates are detected through ChainingRuleDesignation.equals.
            if (!lstResults.contains(lstMatches.get(j))) {
              lstResults.add(lstMatches.get(j));
            }
          } // for j
        } // matches
      } // for i

      return lstResults;
    } // else lstReferences.size()
  } // collectMatchingRuleDesignations

  /**
   * Rough memory estimate. It counts only the rule key string and, once the references are
   * resolved, list overhead plus one entry overhead per reference. The factor of nine matches the
   * nine instance fields declared in this class.
   */
  public final int estimateSize() {
    int size = 0;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mRuleInsKey, false, false);
    if (mReferenceDefinitions.get() != null) {
      size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
      size += (PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() * mReferenceDefinitions.get().size());
    }
    size += (PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 9);

    return size;
  }
} // class AtomicChangeReferenceImpl
