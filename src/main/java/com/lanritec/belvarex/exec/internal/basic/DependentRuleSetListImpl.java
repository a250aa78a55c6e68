/*
 * Builds a read-only ruleset list for one original ruleset and app hash, tracks when it was last
 * used, and can drop itself from the DependentRuleSetListPoolImpl pool. The constructor decides
 * from the original ruleset whether the list is specialized, fills it from the given list, and
 * then marks it read-only, in that order. The pool calls touch and getAccessedTime through
 * SequencedEntry, and dropEntry removes this entry from it.
 */
package com.lanritec.belvarex.exec.internal.basic;

import org.apache.commons.lang.LocaleUtils;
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

public class  DependentRuleSetListImpl extends StandardRulesetListImpl 
    implements SequencedEntry , DependentRuleSetList
  {
  private static final String VERSION = ModuleVersion.register("$Id: DependentRuleSetListImpl.java 171653 2016-01-19 19:50:54Z DeveloperC $");

  private static final LogHelper oLog = new LogHelper(
          DependentRuleSetListImpl.class );
  private RuleSetSpecification mOriginalRuleset;
  private String mAppHash;
  private String mBranchAppHash;
  private long   mLastUse;

    /**
     * Package-private, so instances come from within this package.
     */
    DependentRuleSetListImpl(
            RuleSetSpecification originalRuleset,
            String appHash,
            String branchAppHash,
            List aRulesetList,
            UserSpecializations aSpecializations)
    {
    // Starts with no source list and specialized set to true. The checks below may then clear
    // specialization.
    super( null, aSpecializations, true );
    // decide whether this list is specialized (mobile only or by the user's locale)
    if (!originalRuleset.isMobilized() && !originalRuleset.isLocalized())
    {
      mSpecialized = false;
    }
    else if (originalRuleset.isRulesetApplicationBasedValidation())
    {
      mSpecialized = false;
    }
    else if (originalRuleset.isMobilized())
    {
      // A mobilized ruleset is specialized for mobile only.
      mMobileOnlySpecialized = true;
    }
    else
    {
      try
      {
        // A localized ruleset stays specialized only when its locale appears in the user's lookup
        // chain. For example, pattern "fr" with user locale fr_CA gives [fr_CA, fr], which
        // contains fr.
        Locale locale = LocaleUtils.toLocale(originalRuleset.getLocalePattern());
        List lookuplist = LocaleUtils.localeLookupList(aSpecializations.getLocale().toLocale());
        if (!lookuplist.contains(locale))
        {
          mSpecialized = false;
        }
      }
      catch (IllegalArgumentException ex)
      {
        // A malformed locale pattern turns specialization off instead of failing construction.
        mSpecialized = false;
      }
    }
    // The list is filled before setReadOnly is called.
    append( aRulesetList );
    setReadOnly();
    mOriginalRuleset = originalRuleset;
    mAppHash = appHash;
    mBranchAppHash = branchAppHash;
    }

    @Override
    public List<RuleSetSpecification> toList()
    {
        ArrayList<RuleSetSpecification> arrayList =
          new ArrayList<RuleSetSpecification>( sizeUnlocalized() );
        // Copies the entries in getSpecialized order, one per unlocalized position.
        for ( int i = 0; i < sizeUnlocalized(); i++ )
        {
            arrayList.add( getSpecialized( i ) );
        }
        
        return arrayList;
    }
    
    RuleSetSpecification getTopLevelRuleSet()
    {
        return getSpecialized( 0 );
    }
    
  @Override
public boolean dropEntry()
  {
    return DependentRuleSetListPoolImpl.getPool().remove( this );
  }

  @Override
public long getAccessedTime()
  {
    return mLastUse;
  }
  @Override
public synchronized void touch()
  {
    mLastUse=System.currentTimeMillis();
  }

  @Override
public Map passivateData()
  {
    // Logs at fatal level with a fresh Throwable to capture the caller's stack, but still
    // delegates instead of failing.
    oLog.fatal("ASSERTION ERROR: DependentRulesetLists should not get passivated.", new Throwable());
    return super.passivateData();
  }

  @Override
  public RuleSetSpecification getOriginalRuleset()
      {
          return mOriginalRuleset;
      }
      @Override
      public String getAppHash()
      {
          return mAppHash;
      }
      @Override
      public String getBranchAppHash()
      {
          return mBranchAppHash;
      }
}
