package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to represent the elements of the {@link
 * EditedDeclarativeRuleCache}.  It encapsulates a stream form of an edited 
 * declarative rule plus the information needed to properly 
 * invalidate it from the cache.
 *
 */
public class EditedDeclarativeRule implements MostRecentlyUsedEntry { 
  public static final String COPYRIGHT = 
    "Copyright (c) 2007  Example Corp.";
  public static final String VERSION = ModuleVersion.register(
           "$Id: EditedDeclarativeRule.java,v 1.1 2007/04/18 19:48:46 devone Exp $");

  private static final LogHelper oLog = new LogHelper(EditedDeclarativeRule.class);

  private long mLastUse;
 
  private final byte[]      mStream;
  private final Set    mDependentRules;

  private final String mInsKey;

  /**
   * Creates a cache entry from the provided edited declarative rule page.
   */

  public EditedDeclarativeRule(ClipboardPage aEditedDeclarativeRule) {
    super();
    mInsKey = aEditedDeclarativeRule.getString("pzInsKey");
    try {
      // The entry keeps only the stream form, so later changes to the source page do not reach the
      // cached copy.
      mStream = ((ClipboardPageAPI)aEditedDeclarativeRule).getStreamForm();
    }
    catch (InvalidStreamError ex) {
      throw new PRRuntimeException("unexpected error in edited declarative rule cache during put: " + ex.getMessage(), ex);
    }
    mDependentRules = new HashSet();
    ClassDefinition thisClass = ClassDefinitionImpl.getClass(aEditedDeclarativeRule.getString("pxObjClass"));
    String familyName = InstanceName.getFamilyName(thisClass, aEditedDeclarativeRule);
    // The rule's own class:family key is always a dependency, so a change to the rule itself
    // invalidates the entry.
    mDependentRules.add(StringUtils.concat(0, aEditedDeclarativeRule.getString("pxObjClass"), ":", familyName));
    
    final ClipboardProperty ruleRefList = aEditedDeclarativeRule.getProperty("pxRuleReferences");
    // Page lists are indexed from 1, hence i + 1; an empty reference list adds no further
    // dependencies.
    for (int i = 0; i < ruleRefList.size(); i++) {
      final ClipboardPage ruleRefPage = ruleRefList.getPageValue(i + 1);
      // Keys take the form class + ":" + family, matching the keys built by noteChange, otherwise
      // invalidation would never find them.
      mDependentRules.add(StringUtils.concat(0, ruleRefPage.getString("pxRuleObjClass"), ":", ruleRefPage.getString("pxRuleFamilyName")));
    }
    if (oLog.isDebugEnabled())
      oLog.debug("creating new edit decl. rule with key " + mInsKey + " and dependencies " +
          mDependentRules);
  }

  /**
   * Acquires and returns a new instance copy from the stream form.
   */
  ClipboardPage getInstance() {
    try {
      // Each call builds a fresh page from the stream, so callers may modify the result without
      // touching the cached form.
      ClipboardPage result = ClipboardPageFactory.acquireAndAdopt(mStream);
      return result;
    }
    catch (InvalidStreamError ex) {
      throw new PRRuntimeException("unexpected error in edited declarative rule cache during get: " + ex.getMessage(), ex);
    }
  }

  /**
   * Returns the edited instance key for this cache entry.
   */
  String getInsKey() {
    return mInsKey;
  }
  /**
   * Returns the instance key.
   */
  public String toString() {
    return getInsKey();
  }

  /**
   * Returns the size of the stream that contains the instance.
   */
  int getStreamSize() {
    return mStream.length;
  }

  /**
   * Returns the declarative rule dependencies for this entry.
   */
  Set getDependantRules() {
    // Returns the live set, not a copy; the cache relies on it being unchanged after construction.
    return mDependentRules;
  }
  /**
   * Drops this entry from the cache.
   *
   * @return true if the entry was found and dropped
   */
  public boolean dropEntry() {
    // Goes through the cache's remove so the dependency map is cleaned along with the pool entry.
    return EditedDeclarativeRuleCache.remove(mInsKey);
  }
  /**
   * Returns the last access time of this entry.
   */
  public long getAccessedTime() {
    return mLastUse;
  }
  /**
   * Updates the last access time of this entry.
   */
  public synchronized void touch() {
    // Synchronized on the entry while getAccessedTime is not, so readers may see a slightly stale
    // time.
    mLastUse = System.currentTimeMillis();
  }
}
