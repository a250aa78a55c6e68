package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class containing Release information of the hotfix to be built.
 * 
 */
public class HotfixReleaseInformation
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: HotfixReleaseInformation.java 0 2019-10-10 14:59:52Z - $");
  private final String buildDate;
  private final String release;
  private final String rulesetVersion;
  private final String buildName;
  private final String hotfixRulesetVersion;
  private final String branch;

  /**
   * Constructor. The build date must be non-null; it is stored formatted as dd/MM/yyyy.
   * 
   * @param buildDate Date of the respective build
   * @param release Release name
   * @param rulesetVersion Ruleset version, e.g.: 07.10.00
   * @param buildName name of the build. can be null.
   * @param hotfixRulesetVersion Ruleset version which contains hotfix rules
   * @param branch branch where the build was from. can be null.
   */
  public HotfixReleaseInformation(Date buildDate, final String release, final String rulesetVersion, final String buildName,
      final String hotfixRulesetVersion, final String branch)
  {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
    // the default time zone and locale, so the stored day depends on the JVM.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    // A null buildDate throws here. For example, 5 March 2019 is stored as "05/03/2019", and the
    // time of day is dropped.
    this.buildDate = sdf.format(buildDate);
    this.release = release;
    this.rulesetVersion = rulesetVersion;
    this.buildName = buildName;
    this.hotfixRulesetVersion = hotfixRulesetVersion;
    this.branch = branch;
  }
  
  /**
   * Returns the formatted dd/MM/yyyy string, not a Date.
   */
  public String getBuildDate()
  {
    return buildDate;
  }
  
  public String getRelease()
  {
    return release;
  }
  
  public String getRulesetVersion()
  {
    return rulesetVersion;
  }
  
  /**
   * @return Name of the build. can be null.
   */
  public String getBuildName()
  {
    return this.buildName;
  }
  
  public String getHotfixRulesetVersion()
  {
    return hotfixRulesetVersion;
  }
  
  /**
   * @return branch where the build was from. can be null.
   */
  public String getBranch()
  {
    return this.branch;
  }
}
