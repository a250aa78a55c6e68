package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *  An object containing Application Based Versioned ruleset information.
 *  The object contains the name of the ABV ruleset, the name and version
 *  of the application that owns the ABV ruleset, and a list containing
 *  the rulesets and versions of that application.
 */
public class ABVRulesetContext implements Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2007 Pegasystems Inc.";
  public static final String VERSION   = 
    ModuleVersion.register("$Id: ABVRulesetContext.java 0 2019-10-10 14:59:48Z - $");
  
  private static final long serialVersionUID = 1L;
  
  private String abvRuleSetName;
  private String owningAppName;
  private String owningAppVersion;
  /**
   * Entries are built as name + ":" + version string, e.g. a ruleset "Foo" at "01-02-03" is stored
   * as "Foo:01-02-03".
   */
  private Set<String> applicationRuleSets;  // format: "rulesetname:versionstring"
  
  public ABVRulesetContext(String aRuleSet, String aOwningAppName, String aOwningAppVersion, Set<RuleSetSpecification> ruleSetList){
    abvRuleSetName = aRuleSet;
    owningAppName = aOwningAppName;
    owningAppVersion = aOwningAppVersion;
    
    // A LinkedHashSet keeps the iteration order of ruleSetList and drops specs that render to the
    // same "name:version" string.
    applicationRuleSets =  new LinkedHashSet<String>();
    // A null ruleSetList leaves an empty set, so getApplicationRuleSets never returns null.
    if (ruleSetList != null){
      for (RuleSetSpecification rs : ruleSetList){
        applicationRuleSets.add(rs.getName() + ":" + rs.getVersionString());
      }
    }
  }

  /**
   * @return the abvRuleSetName
   */
  public String getAbvRuleSetName()
  {
    return abvRuleSetName;
  }

  /**
   * @return the applicationRuleSets
   */
  public Set<String> getApplicationRuleSets()
  {
    // Returns the internal set itself, so callers that change it change this context.
    return applicationRuleSets;
  }

  /**
   * @return the owningAppName
   */
  public String getOwningAppName()
  {
    return owningAppName;
  }

  /**
   * @return the owningAppVersion
   */
  public String getOwningAppVersion()
  {
    return owningAppVersion;
  }

}
