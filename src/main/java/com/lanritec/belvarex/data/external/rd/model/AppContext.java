/*
 * Mutable holder for an application context, pairing four plain settings (name, version, mode,
 * include-apps text) with runtime Value fields for a hash, a personal rule set and a list of
 * included apps. Every field is reached through plain getters and setters with no validation, so
 * any may be null except runtimeIncludeApps, which starts as an empty list.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.data.external.rd.constants.AppContextType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Application context which contains name, version and include application
 * details
 * 
 */
public class AppContext
{
  private static final String VERSION = ModuleVersion
      .register("$Id: AppContext.java 161649 2015-11-04 14:37:55Z DeveloperOne $");
  
    
  private String           name;
  private String           version;
  private AppContextType   mode;
  private String           includeApps;
  private Value            runtimeHash;
  private Value            runtimePersonalRuleSet;
  private List<Value>      runtimeIncludeApps = new ArrayList<Value>();
  
  public AppContext()
  {}
  
  /**
   * Constructor to copy App Context Instance.
   */
  public AppContext(AppContext appCtxt)
  {
    // Only the four plain settings are copied: the runtime hash and personal rule set stay null,
    // and runtimeIncludeApps is a new empty list rather than the source's list, so runtime values
    // must be set again on the copy.
    this();
    this.name = appCtxt.name;
    this.version = appCtxt.version;
    this.mode = appCtxt.mode;
    this.includeApps = appCtxt.includeApps;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public AppContextType getMode()
  {
    return mode;
  }
  
  public void setMode(AppContextType mode)
  {
    this.mode = mode;
  }
  
  public String getIncludeApps()
  {
    return includeApps;
  }
  
  public void setIncludeApps(String includeApps)
  {
    this.includeApps = includeApps;
  }
  
  public Value getRuntimeHash()
  {
    return runtimeHash;
  }

  public void setRuntimeHash(Value runtimeHash)
  {
    this.runtimeHash = runtimeHash;
  }

  public Value getRuntimePersonalRuleSet()
  {
    return runtimePersonalRuleSet;
  }

  public void setRuntimePersonalRuleSet(Value runtimePersonalRS)
  {
    this.runtimePersonalRuleSet = runtimePersonalRS;
  }

  /**
   * Returns the stored list itself, so adding to it changes this context.
   */
  public List<Value> getRuntimeIncludeApps()
  {
    return runtimeIncludeApps;
  }

  /**
   * Replaces the list outright; passing null makes the getter return null instead of an empty
   * list.
   */
  public void setRuntimeIncludeApps(List<Value> runtimeIncludeApps)
  {
    this.runtimeIncludeApps = runtimeIncludeApps;
  }
  
}
