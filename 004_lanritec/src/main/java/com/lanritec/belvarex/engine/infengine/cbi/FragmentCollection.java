/*
 * Builds and holds, for one property path, the contextual execution fragments of the rules linked
 * to it, with one store per chaining flavor. The constructor computes a string key from the page
 * hierarchy and then runs analyze once for each of the four flavors. analyze builds a
 * LegacyNetwork for that flavor, looks up the property's variable designation and wraps each
 * computing or using rule in a ContextualExecutionFragment. The flavor numbers 1, 2, 4 and 5 map
 * one to one onto store indexes 0 to 3, both through the static converters and through
 * getCollectionForFlavor.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the contextual execution fragments of one property, kept in a separate store
 * for each chaining flavor.
 */
public class FragmentCollection {

  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: FragmentCollection.java,v 1.2 2007/04/04 19:42:02 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(FragmentCollection.class);

  public static final int STORE_EXPRESSION    = 0;
  public static final int STORE_CONSTRAINT    = 1;
  public static final int STORE_ONCHANGE      = 2;
  public static final int STORE_TRIGGER       = 3;

  public static final int TOTAL_STORE      = 4;

  private final String mKey;
  /**
   * Indexed by the STORE_ constants, and each slot is either null or an unmodifiable list of
   * ContextualExecutionFragment.
   */
  private final List[] mFlavorCollections;

  public FragmentCollection(PRThreadImpl aThread, ClipboardPage aExampleContext, String aPropertyPath) {
    mKey = calculateKey(aExampleContext, aPropertyPath);
    mFlavorCollections = new List[TOTAL_STORE];
    /**
     * Each flavor is analyzed and kept in its own store.
     */
    mFlavorCollections[STORE_EXPRESSION]       = analyze(aThread, 1, aExampleContext, aPropertyPath);
    // Each call builds its own LegacyNetwork, so the four flavors are analyzed independently and a
    // failure in one does not remove rules from another.
    mFlavorCollections[STORE_CONSTRAINT]       = analyze(aThread, 2, aExampleContext, aPropertyPath);
    mFlavorCollections[STORE_ONCHANGE]         = analyze(aThread, 4, aExampleContext, aPropertyPath);
    mFlavorCollections[STORE_TRIGGER]          = analyze(aThread, 5, aExampleContext, aPropertyPath);
  }

  protected String getKey() {
    return mKey;
  }

  public static int getStoreConstForFlavorConst(int aFlavorConst) {
    // The default branch throws, so -1 is never returned. For example, flavor 4 gives
    // STORE_ONCHANGE (2), and any unlisted flavor raises IllegalStateException.
    int nResult = -1;
    switch (aFlavorConst) {
      case 1              : nResult = STORE_EXPRESSION; break;
      case 2              : nResult = STORE_CONSTRAINT; break;
      case 4              : nResult = STORE_ONCHANGE; break;
      case 5              : nResult = STORE_TRIGGER; break;

      default : throw new IllegalStateException("Invalid flavor const: " + aFlavorConst); 
    }
    return nResult;
  }

  protected static int getFlavorConstForStoreConst(int aStoreConst) {
    // This is the inverse of getStoreConstForFlavorConst, so a round trip such as store 3 to
    // flavor 5 and back to store 3 returns the starting value.
    int nResult = -1;
    switch (aStoreConst) {
      case STORE_EXPRESSION     : nResult = 1; break;
      case STORE_CONSTRAINT     : nResult = 2; break;
      case STORE_ONCHANGE       : nResult = 4; break;
      case STORE_TRIGGER        : nResult = 5; break;

      default : throw new IllegalStateException("Invalid store const: " + aStoreConst); 
    }
    return nResult;
  }

  protected List getCollectionForFlavor(int aFlavorConst) {
    // The result can be null when analyze found no designation or no usable rules for that flavor,
    // so callers must handle null as well as a list.
    List lstResults = null;
    switch (aFlavorConst) {
      case 1              : lstResults = mFlavorCollections[STORE_EXPRESSION]; break;
      case 2              : lstResults = mFlavorCollections[STORE_CONSTRAINT]; break;
      case 4              : lstResults = mFlavorCollections[STORE_ONCHANGE]; break;
      case 5              : lstResults = mFlavorCollections[STORE_TRIGGER]; break;

      default : throw new IllegalStateException("Invalid flavor: " + aFlavorConst); 
    }
    return lstResults;
  }

  private List analyze(PRThreadImpl aThread, int aFlavorConst, ClipboardPage aTopLevelPage, String aPropertyPath) {
    // The network is scoped to this one flavor and page, and it is used here only to find the
    // variable designation for the path.
    LegacyNetwork lnGetVar = new LegacyNetwork(aThread, aFlavorConst, aTopLevelPage);
    SyncVariableDesignationImpl svdEntry = (SyncVariableDesignationImpl) lnGetVar.getVariableDesignation(aPropertyPath);
    if (svdEntry == null) {
      return null;
    }
    ArrayList alResults = null;
    // Records the rule keys whose fragment constructor threw. A rule that fails while listed as a
    // computer is then skipped when it shows up again in the users list.
    ArrayList alDisabledRules = null;
    ContextualExecutionFragment cefEntry;
    ChainingRuleDesignation crdSource;
    ListOfObject looComputers = svdEntry.getRulesThatCompute();
    if (looComputers != null) {
      for (int i = 0; i < looComputers.size(); i++) {
        crdSource = (ChainingRuleDesignation) looComputers.get(i);
        cefEntry = null;
        // Only keys already known to fail are filtered out, so a rule that appears in both lists
        // and succeeds produces two fragments.
        if ((alDisabledRules == null) || (alDisabledRules != null && !alDisabledRules.contains(crdSource.getRuleKey()))) {
          try {
            cefEntry = new ContextualExecutionFragment(crdSource);
            if (alResults == null) { alResults = new ArrayList(); }
            alResults.add(cefEntry);
          }
          catch (IllegalStateException isEx) {
            oLog.error("Unable to process the rule " + crdSource.getRuleKey() + " for path " + aPropertyPath + ": " + isEx.getMessage());
            oLog.debug(isEx.getMessage(), isEx);
            if (alDisabledRules == null)
              alDisabledRules = new ArrayList();
            alDisabledRules.add(crdSource.getRuleKey());
          }
        }
      }
    }
    // Users are added after computers, so every computing fragment comes before every using
    // fragment in the resulting list.
    ListOfObject looUsers = svdEntry.getRulesThatUse();
    if (looUsers != null) {
      for (int i = 0; i < looUsers.size(); i++) {
        crdSource = (ChainingRuleDesignation) looUsers.get(i);
        cefEntry = null;
        if ((alDisabledRules == null) || (alDisabledRules != null && !alDisabledRules.contains(crdSource.getRuleKey()))) {
          try {
            cefEntry = new ContextualExecutionFragment(crdSource);
            if (alResults == null) { alResults = new ArrayList(); }
            alResults.add(cefEntry);
          }
          catch (IllegalStateException isEx) {
            oLog.error("Unable to process the rule " + crdSource.getRuleKey() + " for path " + aPropertyPath + ": " + isEx.getMessage());
            oLog.debug(isEx.getMessage(), isEx);
            if (alDisabledRules == null)
              alDisabledRules = new ArrayList();
            alDisabledRules.add(crdSource.getRuleKey());
          }
        }
      }
    }
    if (alResults != null) {
      // Each fragment's legacy form is notified that the network is finished only after both lists
      // have been walked, and before the list is frozen.
      for (int i = 0; i < alResults.size(); i++) {
        ((ContextualExecutionFragment) alResults.get(i)).getLegacyForm().finishedWithLegacyNetwork();
      }
      // Returns an unmodifiable list. If no fragment was built, the method returns null rather
      // than an empty list.
      return Collections.unmodifiableList(alResults);
    } 
    return null;
  }

  public static String calculateKey(ClipboardPage aEvalContext, String aPropertyPath) {
    String sContextPath;
    String sPropertyPath = aPropertyPath;
    // A dot at index 0 is not stripped, so ".A.B" and "Page.A.B" both continue as ".A.B".
    int nFirstPropIndex = sPropertyPath.indexOf('.');
    // Drop the leading page name, if any
    if (nFirstPropIndex > 0) { sPropertyPath = sPropertyPath.substring(nFirstPropIndex); }
    int nLastPropIndex = sPropertyPath.lastIndexOf('.');
    // "X" has no dot and is keyed directly against aEvalContext. "Page.X" becomes ".X", and its
    // dot at index 0 leaves "X".
    if (nLastPropIndex == -1) { return _calculateKey(aEvalContext, sPropertyPath); }
    else if (nLastPropIndex == 0) { return _calculateKey(aEvalContext, sPropertyPath.substring(1)); }
    else {
      // For ".A.B" the last dot is at 2, so the context page ".A" is resolved from aEvalContext
      // and "B" becomes the property name.
      sContextPath = sPropertyPath.substring(0, nLastPropIndex);
      return _calculateKey(aEvalContext.getPage(sContextPath), sPropertyPath.substring(nLastPropIndex + 1));
    }
  }
  public static String calculateKey(ClipboardProperty aTargetProperty, ClipboardPage aParentPage) {
    // A page-valued list or group element has no name of its own in the key. It is keyed by its
    // page's class alone, which produces "[Class]" followed by its ancestors.
    if (aTargetProperty.isPage() && (aTargetProperty.isListElement() || aTargetProperty.isGroupElement())) {
      return _calculateKey(aTargetProperty.getPageValue(), null);
    }
    else {
      return _calculateKey(aParentPage, aTargetProperty.getName());
    }
  }

  private static String _calculateKey(ClipboardPage aTargetPropertyContext, String aTargetPropertyName) {
    StringBuffer sbFragment = StringBufferFactory.acquire();
    ClipboardProperty propPageParent;
    ClipboardPage cpParentPage;
    cpParentPage = aTargetPropertyContext;
    propPageParent = null;
    // The key starts with name[Class], or just [Class] when no name is given, and each ancestor
    // appends its own segment after that. For example, "B[ClassB]A[ClassTop]".
    if (aTargetPropertyName == null) {
      sbFragment.append('[');
      sbFragment.append(cpParentPage.getClassName());
      sbFragment.append(']');
    }
    else {
      sbFragment.append(aTargetPropertyName);
      sbFragment.append('[');
      sbFragment.append(aTargetPropertyContext.getClassName());
      sbFragment.append(']');
    }
    // The cursor moves one level up before the loop, so the first ancestor segment uses the
    // embedding property and the class of the page that holds it.
    propPageParent = cpParentPage.getParentProperty();
    cpParentPage = cpParentPage.getParentPage();
    // Walk up the page hierarchy, appending each embedding property and its class
    while (propPageParent != null) {
      // For a list or group element, the walk steps to that element's own parent property, so the
      // element entry itself never adds a segment.
      if (propPageParent != null && (propPageParent.isListElement() || propPageParent.isGroupElement())) {
        propPageParent = propPageParent.getParentProperty();
      }
      if (propPageParent == null) {
        // When no parent property remains, the page cursor is cleared as well, and the loop ends
        // on its null test.
        cpParentPage = null;
      }
      else {
        sbFragment.append(propPageParent.getName());
        sbFragment.append('[');
        sbFragment.append(cpParentPage.getClassName());
        sbFragment.append(']');
        propPageParent = cpParentPage.getParentProperty();
        cpParentPage = cpParentPage.getParentPage();
      }
    }
    return StringBufferFactory.exchangeForString(sbFragment);
  }

  public final String toString() {
    StringBuffer sbStringForm = StringBufferFactory.acquire();
    sbStringForm.append(mKey).append(" contains:\n");
    // Stores are printed in index order from expression to trigger, and null stores add nothing
    // after the "contains:" header.
    for (int i = 0; i < mFlavorCollections.length; i++) {
      List lstEntries = mFlavorCollections[i];
      if (lstEntries != null) {
        for (int j = 0; j < lstEntries.size(); j++) {
          sbStringForm.append(lstEntries.get(j)).append('\n');
        }
      }
    }
    return StringBufferFactory.exchangeForString(sbStringForm);
  }
}
