/*
 * Caches, per rule family and requesting context, how the rules of that family are split between
 * the shipped rulesets and all other rulesets. initialize runs one database list of every rule
 * instance with the family name and counts candidates per rule type on each side. The four query
 * methods first check the rule type against the snapshot of assembled types taken at that time,
 * then answer from the counts. The conclusion depends on the key "OverriddenBelvaRex:" plus the
 * upper-cased family name, which deriveDependencyKey rebuilds from a rule's keys. It reports
 * itself as a null object when no candidate exists.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One cached conclusion per rule key (family name, application version and ruleset list hash):
 * for each rule type having a rule of that family, whether a rule outside the shipped rulesets
 * overrides it and whether the shipped rule is the only candidate of its type (unique).
 */
public class OverriddenBelvaRexConclusionImpl extends ConclusionBase implements OverriddenBelvaRexConclusion.I
{
  static final long serialVersionUID = 1L;

  public final static String sType = "OverriddenBelvaRex";
  // *** The String sVersion must be bumped when the serialized form of your conclusion changes ***
  static final String sVersion = "1";
  /**
   * Registers a prototype with the conclusion cache when the class loads; the returned id is what
   * getTypeID reports for every instance.
   */
  static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new OverriddenBelvaRexConclusionImpl());

  /**
   * Rulesets whose name starts with this text, compared case-sensitively, count as shipped; every
   * other ruleset counts as overriding.
   */
  private static final String SHIPPED_RULESET_PREFIX = "Pega-";
  private static final String DEPENDENCY_PREFIX = sType + ":";

  private String mName;
  private String mFamilyName;
  private long mCreationTime = -1;
  /**
   * Holds one dependency key, filled at the end of initialize; getDependencies returns this array
   * itself.
   */
  private String[] mDependencyKeyList = new String[1];
  private String mTenantName;
  private boolean isNullObject = false;
  // rule type (upper case) -> number of candidates in shipped rulesets / in other rulesets
  private HashMap<String, Integer> mShippedCount = new HashMap<String, Integer>();
  private HashMap<String, Integer> mOverrideCount = new HashMap<String, Integer>();
  // assembled rule types known when this conclusion was built
  private HashSet<String> mAssembledRuleTypes = new HashSet<String>();

  @Override
  public void initialize(String aRuleKey, TenantIdentifier aTenant)
  {
    initialize(aRuleKey, null, aTenant);
  }

  /**
   * aRuleKey is FAMILY#^$APPVERSION#^$RULESETHASH; a family name too long for the key comes
   * whole in aInitParams under the rule key.
   */
  @Override
  public void initialize(String aRuleKey, Map aInitParams, TenantIdentifier aTenant)
  {
    mName = aRuleKey;
    // The IPRThread view is needed for getDatabase. A missing thread fails here, before any field
    // except the name is set.
    IPRThread thread = (IPRThread) ThreadContainer.get();
    if (thread == null) {
      throw new PRRuntimeException("no active thread during OverriddenBelvaRexConclusion construction");
    }
    mCreationTime = System.currentTimeMillis();
    // A null tenant falls back to the default shared tenant.
    mTenantName = (aTenant != null ? aTenant : TenantIdentifier.oDefaultShared).getTenantName();

    // The long name is looked up under the rule key itself and is upper-cased, while a family cut
    // from the key is kept as written.
    Object longName = aInitParams != null ? aInitParams.get(aRuleKey) : null;
    if (longName != null) {
      mFamilyName = StringUtils.toUpperCase(null, (String) longName);
    } else {
      int idx = aRuleKey.indexOf(FUAHelper.OVERRIDDENPEGARULES_KEY_DELIMITER);
      // The family is everything before the first delimiter, or the whole key when there is none,
      // so FAMILY<delimiter>VERSION<delimiter>HASH yields FAMILY.
      mFamilyName = idx < 0 ? aRuleKey : aRuleKey.substring(0, idx);
    }
    // Types are upper-cased so that later checks ignore case. A null set leaves the snapshot
    // empty, and every later query then throws.
    Set<String> assembled = PREngineProvider.getGen().getFUAHelper().getAssembledRuleTypes();
    if (assembled != null) {
      for (String type : assembled) {
        mAssembledRuleTypes.add(StringUtils.toUpperCase(null, type));
      }
    }

    try {
      BasicListSpecification blsContents = DataProviderBridge.get().ctorBasicListSpecification("Rule-", null, false, false, thread.getDatabase());
      // The only condition is the instance name, so candidates of every rule type and ruleset
      // under Rule- come back.
      blsContents.addEqualsCondition("pxInsName", mFamilyName);
      ResultIteratorResultPackager rirpMatchingRules = null;
      try {
        rirpMatchingRules = blsContents.getResultIteratorPackager();
        ((EngineDatabase) thread.getDatabase()).list(blsContents, rirpMatchingRules);
        ResultPageIterator rpi = rirpMatchingRules.getResultIter();
        while (rpi.hasNext()) {
          ClipboardPage candidate = (ClipboardPage) rpi.next();
          String ruleType = StringUtils.toUpperCase(null, candidate.getString("pxObjClass"));
          String ruleSet = candidate.getString("pyRuleSet");
          // Each candidate adds 1 to its type's count on the shipped side or the overriding side;
          // two shipped rules and one overriding rule of one type give counts of 2 and 1.
          Map<String, Integer> counts = ruleSet.startsWith(SHIPPED_RULESET_PREFIX) ? mShippedCount : mOverrideCount;
          Integer n = counts.get(ruleType);
          counts.put(ruleType, n == null ? 1 : n + 1);
        }
      } finally {
        // The packager is closed even when listing or iteration fails.
        if (rirpMatchingRules != null) rirpMatchingRules.close();
      }
    } catch (DatabaseException ex) {
      // Database failures surface as an unchecked exception that names the family.
      throw new PRRuntimeException("Unable to list rule candidates of family " + mFamilyName, ex);
    }

    // With no candidate on either side, the conclusion reports itself as a null object.
    isNullObject = mShippedCount.isEmpty() && mOverrideCount.isEmpty();
    mDependencyKeyList[0] = DEPENDENCY_PREFIX + StringUtils.toUpperCase(null, mFamilyName);
  }

  private void checkAssembled(String aTopLevelRuleType) throws FirstUseAssemblerException
  {
    // Both sides are upper-cased, so the check ignores case.
    if (!mAssembledRuleTypes.contains(StringUtils.toUpperCase(null, aTopLevelRuleType))) {
      throw new FirstUseAssemblerException("Rule type " + aTopLevelRuleType + " is not among the assembled rule types of conclusion " + mName);
    }
  }

  private boolean isOverridden(String aRuleType)
  {
    // Shipped {X=1} with no overriding X gives false. Any overriding X gives true, whatever the
    // shipped count.
    String type = StringUtils.toUpperCase(null, aRuleType);
    // no shipped rule of this type: nothing to rely on, treat it as overridden
    return !mShippedCount.containsKey(type) || mOverrideCount.containsKey(type);
  }

  private boolean isUnique(String aRuleType)
  {
    Integer n = mShippedCount.get(StringUtils.toUpperCase(null, aRuleType));
    // Counts shipped candidates only: a single shipped rule is unique even if overriding rules of
    // the same type exist.
    return n != null && n.intValue() == 1;
  }

  public boolean isTopLevelRuleOverridden(String aRuleType) throws FirstUseAssemblerException
  {
    checkAssembled(aRuleType);
    return isOverridden(aRuleType);
  }

  public boolean isTopLevelRuleUnique(String aRuleType) throws FirstUseAssemblerException
  {
    checkAssembled(aRuleType);
    return isUnique(aRuleType);
  }

  public boolean isInlinedRuleOverridden(String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
  {
    // For an inlined rule, the container type must be assembled; the answer still concerns the
    // inlined rule's own type.
    checkAssembled(aInlinedIn);
    return isOverridden(aRuleType);
  }

  public boolean isInlinedRuleUnique(String aRuleType, String aInlinedIn) throws FirstUseAssemblerException
  {
    checkAssembled(aInlinedIn);
    return isUnique(aRuleType);
  }

  @Override
  public String deriveDependencyKey(StringMap aKeys)
  {
    String ruleType = aKeys.getString("pxObjClass");
    String familyName = aKeys.getString("pxInsName");
    if (ruleType == null || familyName == null || familyName.length() == 0) {
      return null;
    }
    FUAHelper fuaHelper = PREngineProvider.getGen().getFUAHelper();
    Set<String> assembled = fuaHelper.getAssembledRuleTypes();
    // Inlined types pass without the assembled check. Other types must appear in the current
    // assembled set, compared as given without upper-casing.
    if (!fuaHelper.isInlinedRuleType(ruleType) && (assembled == null || !assembled.contains(ruleType))) {
      return null;
    }
    // Built the same way as the key that initialize stores, so the two keys match for the same
    // family in any letter case.
    return DEPENDENCY_PREFIX + StringUtils.toUpperCase(null, familyName);
  }

  @Override
  public String getNameFromDependency(StringMap aPotentialDependencyKeys)
  {
    // No rule name is derived from a dependency, in line with canResolveKeyFromDependentRule
    // returning false.
    return null;
  }

  @Override
  public OverriddenBelvaRexConclusionImpl newInstance() { return new OverriddenBelvaRexConclusionImpl(); }
  @Override
  public String getName() { return mName; }
  @Override
  public String getTypeName() { return sType; }
  @Override
  public int getTypeID() { return sTypeID; }
  @Override
  public String getVersion() { return sVersion; }
  @Override
  public String[] getDependencies() { return mDependencyKeyList; }
  @Override
  public long getCreationTime() { return mCreationTime; }
  @Override
  public boolean validate(PRThread aThread, PrintWriter aWriter) { return true; }
  @Override
  public boolean canResolveKeyFromDependentRule() { return false; }
  @Override
  public String getTenantName() { return mTenantName; }
  @Override
  public boolean isNullObject() { return isNullObject; }

  @Override
  public ConclusionBase.ConclusionSearchOrder getSearchOrder()
  {
    // The rule key carries the ruleset list hash of the requesting context.
    return ConclusionBase.ConclusionSearchOrder.CURRENT_CONTEXT_ONLY;
  }

  @Override
  public void dump(PrintWriter aWriter)
  {
    aWriter.println(sType + " " + mName + ": family " + mFamilyName + ", shipped " + mShippedCount + ", overriding " + mOverrideCount);
  }

  /**
   * Hands out fresh, uninitialized instances; a caller must call initialize before querying one.
   */
  public static class StaticHelper implements OverriddenBelvaRexConclusion.StaticI
  {
    @Override
    public OverriddenBelvaRexConclusion.I get() { return new OverriddenBelvaRexConclusionImpl(); }
  }
}
