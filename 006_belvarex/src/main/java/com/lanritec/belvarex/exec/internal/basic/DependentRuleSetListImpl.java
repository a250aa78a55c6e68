package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.apache.commons.lang.LocaleUtils;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * DependentRuleSetListImpl is the code that generates a cache of Rulesets that apply for a particular application / Ruleset
 */
public class DependentRuleSetListImpl extends StandardRulesetListImpl implements SequencedEntry, DependentRuleSetList
{

  public static final String VERSION = ModuleVersion.register("$Id: DependentRuleSetListImpl.java 0 2019-10-10 14:58:58Z - $");

  private static final LogHelper oLog = new LogHelper(DependentRuleSetListImpl.class);

  private RuleSetSpecification mOriginalRuleset;
  private String   mAppHash;
  private String   mBranchAppHash;

  // Sequenced Entry data
  private long   mLastUse;

  /**
   * The list is built unspecialized from the base constructor, then filled, and then made
   * read-only. The specialized flag is decided before append so that append sees it.
   */
  DependentRuleSetListImpl(RuleSetSpecification originalRuleset, String appHash, String branchAppHash, List aRulesetList, UserSpecializations aSpecializations)
  {
    super(null, aSpecializations, true);

    // verify the validity of the mSpecialized flag. For mobile or localized rulesets we treat this as valid only if the callers
    // locale would include the provided ruleset locale.
    if (originalRuleset.isMobilized() || originalRuleset.isLocalized())
    {
      // Validation based on the application means the list cannot give specific rules, so
      // specialization is turned off.
      if (originalRuleset.isRulesetApplicationBasedValidation())
      {
        // The list cannot deliver specific rules, so mark it not specialized.
        mSpecialized = false;
      }
      else
      {
        if (originalRuleset.isMobilized() )
        {
          mMobileOnlySpecialized = true;
        }
        else
        {
          // localized only, check to see if caller's locale would contain this.
          try
          {
            Locale locale = LocaleUtils.toLocale(originalRuleset.getLocalePattern());
            // The list stays specialized only if the ruleset's locale is in the lookup chain of
            // the caller's locale. For example, a caller in fr_CA looks up fr_CA, then fr, so an
            // fr ruleset matches.
            List lookuplist = LocaleUtils.localeLookupList(aSpecializations.getLocale().toLocale());
            if (! lookuplist.contains(locale))
            {
              mSpecialized = false;
            }
          }
          catch (IllegalArgumentException e)
          {
            // unable to create locale from pegalocale
            mSpecialized = false;
          }
        }
      }
    }
    else
    {
      mSpecialized = false;
    }

    append(aRulesetList);

    // Set to read-only here!
    this.setReadOnly();

    mOriginalRuleset = originalRuleset;
    mAppHash = appHash;
    mBranchAppHash = branchAppHash;

  }

  /**
   * This method converts the ruleset list to a classic ArrayList structure.
   *
   * @return A copy of the contents of this ruleset list as an ArrayList.
   */
  public List<RuleSetSpecification> toList()
  {
    // Indexes go through getSpecialized, so the order follows that method. The result is a
    // separate list that callers may change.
    ArrayList<RuleSetSpecification> arrayList = new ArrayList<>(sizeUnlocalized());
    for (int i =0; i < this.sizeUnlocalized(); i++)
    {
      arrayList.add(getSpecialized(i));
    }

    return arrayList;
  }

  RuleSetSpecification getTopLevelRuleSet()
  {
    // Throws IndexOutOfBoundsException when the list is empty.
    return getSpecialized(0);
  }

  public boolean dropEntry()
  {
    return DependentRuleSetListPoolImpl.getPool().remove(this);
  }

  public long getAccessedTime()
  {
    return mLastUse;
  }

   /**
    * Synchronized, while getAccessedTime is not, so a reader may see an older value.
    */
   public synchronized void touch()
   {

     mLastUse = System.currentTimeMillis();

   }

  /**
   * @see com.lanritec.belvarex.exec.internal.basic.StandardRulesetListImpl#passivateData()
   */
  @Override
  public Map passivateData()
  {
    // DependentRulesetLists should not get passivated, so log a fatal error with a stack trace to indicate the problem.
    oLog.fatal("ASSERTION ERROR: DependentRulesetLists should not get passivated.", new Throwable());
   return super.passivateData();
  }

  /**
   * This method returns the original non-specialized Ruleset.
   *
   * @returns A RuleSetSpecification that represents the external ruleset (non-specialized version) from which
   *          this ruleset list was derived from.
   */
  public RuleSetSpecification getOriginalRuleset()
  {
    return mOriginalRuleset;
  }

  /**
   * This method returns the application hash used to create this dependent ruleset list.
   *
   * @returns A string representing the application hash that was used to create this dependent ruleset.
   */
  public String getAppHash()
  {
    return mAppHash;
  }

  /**
   * This method returns the branch application hash used to create this dependent ruleset list.
   *
   * @returns A string representing the application hash that was used to create this branch dependent ruleset.
   */
  public String getBranchAppHash()
  {
    return mBranchAppHash;
  }
}
