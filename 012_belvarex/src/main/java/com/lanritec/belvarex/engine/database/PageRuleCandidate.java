/*
 * Adapts a rule held as a clipboard page to the RuleCandidate contract. Each getter reads one
 * named string property from the wrapped page and, where needed, turns it into a Date through
 * PRDateTimeUtils, a RuleSet through RuleSetSpecificationImpl or a ClassDefinition through
 * ClassMap. A ruleset or class that fails to resolve comes back as null. An unparseable
 * circumstance date is thrown instead. Equality and the text form are built from these same
 * getters, so the page is read again on every call and nothing is held beyond the page reference.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadCircumstanceDateFormat;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.util.Date;

/**
 * A RuleCandidate implementation for a page Rule.
 */
public final class PageRuleCandidate extends RuleCandidate
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PageRuleCandidate.java,v 1.16 2006/05/16 19:41:35 user1 Exp $");

  /**
   * The Class given to LogHelper is resolved once and kept in pageRuleCandidateClass; classForName
   * turns a missing class into NoClassDefFoundError.
   */
  private static final LogHelper oLog = new LogHelper(PageRuleCandidate.pageRuleCandidateClass == null ? (PageRuleCandidate.pageRuleCandidateClass = classForName("com.lanritec.belvarex.engine.database.PageRuleCandidate")) : PageRuleCandidate.pageRuleCandidateClass);

  /**
   * The single page every getter reads; getPage hands out this same instance, so changes made
   * through it are seen by later calls here.
   */
  private final ClipboardPage mPage;

  public PageRuleCandidate(ClipboardPage aPage)
  {
    mPage = aPage;
  }

  // interface method
  public String getHandle()
  {
    // Uses getString rather than getStringIfPresent for the handle, which equals and toString both
    // depend on.
    return mPage.getString("pzInsKey");
  }

  // interface method
  public Date getStartDate()
  {
    String startDate = mPage.getStringIfPresent("pyRuleStarts");
    // A missing pyRuleStarts gives null without calling the date parser.
    return startDate == null ? null : PRDateTimeUtils.getInstance().getDate(startDate);
  }

  // interface method
  public Date getEndDate()
  {
    // Unlike getStartDate, the possibly null property value is passed straight to getDate.
    return PRDateTimeUtils.getInstance().getDate(mPage.getStringIfPresent("pyRuleEnds"));
  }
  
  // interface method
  public RuleSet getRuleset()
  {
    try
    {
      return RuleSetSpecificationImpl.getInstance(mPage.getString("pyRuleSet"), mPage.getString("pyRuleSetVersion"));
    }
    catch (BadRulesetException e)
    {
      // The failure is logged with the handle and the raw property values, and null is returned,
      // so callers must allow a null RuleSet.
      oLog.error("Instance - constructor: found bad ruleset/version in cached page!");
      oLog.error("\tHANDLE: " + getHandle() + ", pyRuleSet: '" + mPage.getString(".pyRuleSet") + "'," + "pyRuleSetVersion: '" + mPage.getString(".pyRuleSetVersion") + "'");
      return null;
    }
  }

  // interface method
  public ClassDefinition getInstanceClass()
  {
    try
    {
      // Any BadClassDefinitionException for the page's pxObjClass yields null rather than
      // propagating.
      return ClassMap.getClassMap().getDef(mPage.getStringIfPresent("pxObjClass"));
    }
    catch (BadClassDefinitionException ex)
    {
      return null;
    }
  }
  
  public ClassDefinition getObjectClass()
  {
    try
    {
      String objectClass = mPage.getStringIfPresent("pyClassName");
      // A missing pyClassName returns null before ClassMap is asked, unlike getInstanceClass.
      return objectClass == null ? null : ClassMap.getClassMap().getDef(objectClass);
    }
    catch (BadClassDefinitionException ex)
    {
      return null;
    }
  }
  
  // interface method
  public String getCircumstanceProperty() throws BadCircumstanceDateFormat
  {
    String property = mPage.getStringIfPresent("pyCircumstanceProp");
    // A missing and an empty property are both reported as null, so callers test one case; the
    // other circumstance getters keep the same rule.
    if (property == null || property.length() == 0) return null;
    return property;
  }
  
  // interface method
  public String getCircumstanceVal()
  {
    String val = mPage.getStringIfPresent("pyCircumstanceVal");
    if (val == null || val.length() == 0) return null;
    return val;
  }
  
  // interface method
  public String getCircumstanceDateProperty()
  {
    String property = mPage.getStringIfPresent("pyCircumstanceDateProp");
    if (property == null || property.length() == 0) return null;
    return property;
  }
    
  // interface method
  public Date getCircumstanceDate()
  {
    String circumstanceDate = mPage.getStringIfPresent("pyCircumstanceDate");
    if (circumstanceDate == null || circumstanceDate.length() == 0) return null;
    Date date = PRDateTimeUtils.getInstance().getDate(circumstanceDate);
    // An empty value means there is no circumstance date. A non-empty value for which the parser
    // returns null is treated as a bad format and raised with the handle and the raw text.
    if (date == null)
    {
      throw BadCircumstanceDateFormat.createBadCircumstanceDateException(getHandle(), circumstanceDate, "Rule has a bad Circumstance Date");
    }
    return date;
  }

  // interface method
  public String getAvailability()
  {
    return mPage.getString("pyRuleAvailable");
  }

  // interface method
  public ClipboardPage getPage(PRThread aThread)
  {
    // The thread argument is not used; the wrapped page itself is returned.
    return mPage;
  }
  
  // interface method
  public void readAll()
  {
  }
  
  public boolean equals(Object aOther)
  {
    // Null or any type other than RuleCandidate is never equal; equality
    // rests on the pzInsKey handle alone.
    if (!(aOther instanceof RuleCandidate)) return false;
    RuleCandidate otherCandidate = (RuleCandidate)aOther;
    // Compares handles only, so candidates over different page objects with the same pzInsKey are
    // equal; this candidate's handle must not be null.
    return getHandle().equals(otherCandidate.getHandle());
  }
  
  /**
   * Return a String representation of the rule.  The format is
   *
   * handle<tab>ruleset<tab>circumstance_property=circumstance_value<tab>circumstance_date_property=circumstance_date<tab>date_range<tab>availability.
   *
   * For example:
   *
   * "Rule-MyCo-App-Class!PAGE!PAGEA\tMyCoApp:04-01-01\tuserEmplType=DXX\t<no Circumstance Date>\t05Apr2002 13:59:45 -> 06Apr2002 13:33\tavailable"
   */
  public String toString()
  {
    final String TAB = "\t";
    // The buffer comes from StringBufferFactory and goes back through release once the text has
    // been copied out.
    StringBuffer result = StringBufferFactory.acquire(1024);
    result.append(getHandle());
    result.append(TAB).append(getRuleset());
    
    String circumstanceString = "<no Circumstance>";
    try
    {
      // If either part is set, both are printed, so a property with no value shows as
      // "userEmplType=null".
      if (getCircumstanceProperty() != null || getCircumstanceVal() != null)
        circumstanceString = getCircumstanceProperty() + "=" + getCircumstanceVal();
    }
    catch (BadCircumstanceDateFormat ex)
    {
      circumstanceString = "<unrecognized date>";
    }
    result.append(TAB).append(circumstanceString);

    String circumstanceDateString = "<no Circumstance Date>";
    // Same rule for the date pair; this getCircumstanceDate call is not inside the try above, so
    // an unparseable date is thrown from toString itself.
    if (getCircumstanceDateProperty() != null || getCircumstanceDate() != null)
      circumstanceDateString = getCircumstanceDateProperty() + "=" + PRDateTimeUtils.getInstance().formatDateTimeStamp(getCircumstanceDate());
    result.append(TAB).append(circumstanceDateString);

    String dateRangeString = "<no date range>";
    // A missing side is left empty, so a rule with only a start date gives "start -> ".
    if (getStartDate() != null || getEndDate() != null)
    {
      String startDate = getStartDate() == null ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getStartDate());
      String endDate = getEndDate() == null ? "" : PRDateTimeUtils.getInstance().formatDateTimeStamp(getEndDate());
      dateRangeString = startDate + " -> " + endDate;
    }
    result.append(TAB).append(dateRangeString);

    result.append(TAB).append(getAvailability());

    // Copies the text out before release, since the buffer must not be touched once it is returned
    // to the factory.
    String value = result.substring(0, result.length());
    StringBufferFactory.release(result);
    return value;
  }
  

  /**
   * Caches the Class used to build oLog; it starts null and is set on first use.
   */
  static Class pageRuleCandidateClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
