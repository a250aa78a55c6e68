/*
 * Wraps one clipboard page holding a rule record and answers the rule-candidate queries by reading
 * that page's properties each time they are asked. Dates are parsed through the engine date
 * utilities, the ruleset comes from the ruleset specification cache, and classes come from the
 * class map. The page is the only state, so later changes to it show up in later calls. Both page
 * accessors return the wrapped page itself, and equality and hashing rest only on the pzInsKey
 * handle.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.PageRuleCandidate;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.RuleCandidateImpl;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadCircumstanceDateFormat;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.RuleSet;

import java.util.Date;

/**
 * Subclass of {@link RuleCandidateImpl}, to carry an entire Rule Candidate Page.
 *
 */
public final class PageRuleCandidateImpl extends RuleCandidateImpl implements PageRuleCandidate
{
  private static final String VERSION = ModuleVersion.register("$Id: PageRuleCandidateImpl.java 182112 2016-03-16 14:15:05Z AlexMorgan $");

  /** The log used by the class */
  private final static LogHelper oLog = new LogHelper(PageRuleCandidateImpl.class);

  /**
   * The page storing the record data
   */
  private final ClipboardPage mPage;

  /**
   * Constructor
   * @param aPage the record data
   */
  public PageRuleCandidateImpl(ClipboardPage aPage)
  {
    mPage = aPage;
  }

  @Override
  public String getHandle()
  {
    return mPage.getString("pzInsKey");
  }

  @Override
  public Date getStartDate()
  {
    final String startDate = mPage.getStringIfPresent("pyRuleStarts");
    // An absent start date gives null without calling the date parser.
    return (startDate == null) ? null : PREngineProvider.getExec().getDateTimeUtils().getDate(startDate);
  }

  @Override
  public Date getEndDate()
  {
    return PREngineProvider.getExec().getDateTimeUtils().getDate(mPage.getStringIfPresent("pyRuleEnds"));
  }

  @Override
  public RuleSet getRuleset()
  {
    try
    {
      // The ruleset is looked up by both name and version. If the cache rejects the pair, the
      // error is logged with the handle and null is returned, so callers must allow for a null
      // ruleset.
      return (RuleSet) PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mPage.getString("pyRuleSet"), mPage.getString("pyRuleSetVersion"));
    }
    catch(BadRulesetException e)
    {
      oLog.error("Instance - constructor: found bad ruleset/version in cached page!");
      oLog.error("\tHANDLE: " + getHandle() + ", pyRuleSet: '" + mPage.getString(".pyRuleSet") + "',pyRuleSetVersion: '" + mPage.getString(".pyRuleSetVersion") + "'");
      return null;
    }
  }

  @Override
  public ClassDefinition getInstanceClass()
  {
    // Returns null when the class map has no definition for the stored class name.
    return DataProviderBridge.get().getClassMap().getDefOrNull(mPage.getStringIfPresent("pxObjClass"));
  }

  @Override
  public ClassDefinition getObjectClass()
  {
    // An object class is reported only when the instance class uses inheritance. Otherwise this
    // returns null even if pyClassName is set.
    if (!getInstanceClass().usesInheritance())
    {
      return null;
    } else
    {
      final String objectClass = mPage.getStringIfPresent("pyClassName");
      if (objectClass == null)
      {
        return null;
      }
      return DataProviderBridge.get().getClassMap().getDefOrNull(objectClass);
    }
  }

  @Override
  public String getCircumstanceProperty() throws BadCircumstanceDateFormat
  {
    final String property = mPage.getStringIfPresent("pyCircumstanceProp");
    // An empty string is treated the same as an absent property: both give null.
    if ((property != null) && (property.length() != 0))
    {
      return property;
    }
    return null;
  }
  
  @Override
  public RuleResolutionStatistics.CircumstanceType getCircumstanceType()
  {
    final String strCircumstanceType = mPage.getStringIfPresent("pyCircumstanceType");
    // Absent or empty gives NONE. Any other text must match a constant name exactly, because
    // Enum.valueOf throws IllegalArgumentException otherwise.
    if ((strCircumstanceType != null) && (strCircumstanceType.length() > 0))
    {
        return RuleResolutionStatistics.CircumstanceType.valueOf(strCircumstanceType);
    }
    return RuleResolutionStatistics.CircumstanceType.NONE;
  }

  @Override
  public String getCircumstanceVal()
  {
    final String val = mPage.getStringIfPresent("pyCircumstanceVal");
    if ((val == null) || (val.length() == 0))
    {
      return null;
    } else
    {
      return val;
    }
  }

  @Override
  public String getCircumstanceDateProperty()
  {
    final String property = mPage.getStringIfPresent("pyCircumstanceDateProp");
    if ((property == null) || (property.length() == 0))
    {
      return null;
    } else
    {
      return property;
    }
  }

  @Override
  public Date getCircumstanceDate()
  {
    final String circumstanceDate = mPage.getStringIfPresent("pyCircumstanceDate");
    // A non-empty value that the parser cannot read (it returns null) is raised as
    // BadCircumstanceDateFormat, carrying the handle and the raw text. An absent or empty value
    // gives null.
    if ((circumstanceDate != null) && (circumstanceDate.length() != 0))
    {
      final Date date = PREngineProvider.getExec().getDateTimeUtils().getDate(circumstanceDate);
      if (date == null)
      {
        throw BadCircumstanceDateFormat.createBadCircumstanceDateException(getHandle(), circumstanceDate, "Rule has a bad Circumstance Date");
      }
      return date;
    }
    return null;
  }

  @Override
  public boolean sortDateCircumstanceWithinMajorVersion()
  {
    final String value = mPage.getStringIfPresent("pySortDateCircumWithinRSMajor");
    // Only the exact text "true" counts. An absent value, "TRUE" or "yes" all give false.
    return (value == null) ? false : value.equals("true");
  }

  @Override
  public String getAvailability()
  {
    return mPage.getString("pyRuleAvailable");
  }

  @Override
  public boolean isDeletingRule()
  {
    //Returning true if the current rule is Withdrawn.  Else, returning false.
    return mPage.getString("pyRuleAvailable").equalsIgnoreCase("Withdrawn");
  }

  @Override
  public ClipboardPage getPage(EngineDatabase aDB)
  {
    return mPage;
  }

  @Override
  public ClipboardPage getPage(EngineDatabase aDB, boolean aUseCache)
  {
    // Ignore parameter because we're adamant we're going to return back a full page.
    return getPage(aDB);
  }

  public void readAll()
  {
    // Intentional no op
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (!(aOther instanceof RuleCandidate))
    {
      return false;
    }
    final RuleCandidate otherCandidate = (RuleCandidate) aOther;
    // Any RuleCandidate, of whatever implementation, is equal when its handle matches. This agrees
    // with hashCode, which also uses only the handle.
    return getHandle().equals(otherCandidate.getHandle());
  }

  @Override
  public int hashCode()
  {
    return getHandle().hashCode();
  }

  @Override
  public boolean isHidingRule()
  {
    final String value = mPage.getStringIfPresent("pyBaseRule");
    // Only the exact value "false" gives false. An absent property, "true" or an empty string all
    // give true.
    return (value == null) ? true : (!value.equals("false"));
  }
}
