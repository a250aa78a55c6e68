package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build RuleSet lists from Rule-Application and access group pages, hash those
 * lists, and merge access group name lists.
 */
public class ContextUtils 
{

  /** The S C M info */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register(
          "$Id: ContextUtils.java,v 1.9 2007/03/15 17:28:56 devuser Exp $");


  /**
   * The Class object is resolved on first use and cached in contextUtilsClass, so later lookups
   * reuse it.
   */
  private static final LogHelper oLog = new LogHelper(ContextUtils.contextUtilsClass == null ? (ContextUtils.contextUtilsClass = loadClass("com.lanritec.belvarex.authorization.context.ContextUtils")) : ContextUtils.contextUtilsClass);


  /**
   * For a given application, obtain the list of RuleSets defined under it.  This may
   * recurse through multiple inheritances to obtain the list.
   * @param aThread the thread performing the lookup
   * @param aAppName the application name
   * @param aAppVersion the application version
   * @param aKeys a pointer to a structure to hold the instance keys for the
   * application and access group info
   * @return the ordered list of RuleSets
   * @throws InvalidConfigurationException if there is no such application
   */
  public static List getRuleSetListForApplication(
      PRThread aThread,
      String aAppName,
      String aAppVersion,
      BasicApplicationContext.PulseKeyInfo aKeys)
    throws InvalidConfigurationException
  {
    if (aAppName == null || aAppName.trim().equals(""))
    {
      // No access group, no application.
      return null;
    }
    
    String sLookupName = aAppName;
    String sLookupVersion = aAppVersion;
    
    // Assemble the production RuleSet list for this access group.
    ArrayList alResults = new ArrayList();

    String sDependentKey = null;
    
    while (sLookupName != null)
    {
      // Lookup this application, and gather the rulesets together.
      ClipboardPage cpAppPage = null;
      // Uses the same "name version" form as the keys passed to GlobalContextCache below.
      String sCurrentKey = sLookupName + " " + sLookupVersion;
      
      try
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Application");
        hsmKeys.putString("pyProductName", sLookupName);
        hsmKeys.putString("pyProductVersion", sLookupVersion);
        
        // Don't lock the definitions
        cpAppPage = aThread.getDatabase().open(hsmKeys, false);
      }
      catch (DatabaseException dbEx)
      {
        // An error getting the application definition.
        oLog.error("Error getting application definition", dbEx);
        // A database error returns null, while an application that cannot be found throws. Callers
        // therefore see two different outcomes for a lookup that fails.
        return null;
      }

      if (cpAppPage == null)
      {
        throw new InvalidConfigurationException("No such Rule-Application instance: " 
            + sLookupName + " " + sLookupVersion);
      }
      
      // When the chain has several applications, mApplicationKey is overwritten on each pass and
      // ends up holding the last application read.
      if (aKeys != null)
      {
        // This is the application key itself.
        aKeys.mApplicationKey = cpAppPage.getString("pzInsKey");
        
        // Track, though, the list of application definitions loaded into the system.
        GlobalContextCache.listKeyToAppString(aKeys.mApplicationKey, sCurrentKey);
      }
      
      // This application depends on the last, so link it appropriately.
      if (sDependentKey != null)
      {
        // Records that this application is the dependency of the one read in the previous pass.
        GlobalContextCache.listAppDerivation(sCurrentKey, sDependentKey);
      }
      
      // We have the application definition.  Get the RuleSet information.
      ClipboardProperty propAppRuleSets = cpAppPage.getProperty("pyRuleSetList");
      
      for (int i = 0; i < propAppRuleSets.size(); i++)
      {
        try
        {
          // Clipboard list properties are 1-based, hence i + 1. A malformed entry is logged and
          // skipped; the rest of the list is still used.
          RuleSetSpecificationImpl rssiEntry = RuleSetSpecificationImpl.getInstance(
              propAppRuleSets.getStringValue(i + 1));
          
          // Whether or not this entry is to be included in our list depends on the list
          // already having an entry with this name.  Note that versions don't factor into this
          // test.
          boolean bIsDuplicate = false;
          
          // The first entry seen for a name wins, and versions are ignored. The starting
          // application is read first and its dependencies after it, so an application's RuleSet
          // shadows a same-named one in any application it depends on.
          for (int j = 0; j < alResults.size(); j++)
          {
            RuleSetSpecificationImpl rssiCheck = (RuleSetSpecificationImpl)alResults.get(j);
            
            if (rssiEntry.getName().equals(rssiCheck.getName()))
            {
              bIsDuplicate = true;
              break;
            }
          }
          
          if (!bIsDuplicate)
          {
            // Add this entry.
            alResults.add(rssiEntry);
          }
        }
        catch (BadRulesetException brsEx)
        {
          // Skip the bad ruleset.
          oLog.error("The RuleSet Specification \"" + propAppRuleSets.getStringValue(i+1) 
              + "\" was not added", brsEx);
          continue;
        }
      }
      
      // Check if we need to grab some more information.
      // Remember the application information, in case a later application
      // wants to point to it.
      sDependentKey = sCurrentKey;
      // The chain ends when pyDependsOnName is the empty string. If the applications depend on
      // each other in a circle, this loop does not stop.
      sLookupName = cpAppPage.getString("pyDependsOnName");
      sLookupVersion = cpAppPage.getString("pyDependsOnVersion");
      
      if (sLookupName.equals(""))
      {
        // No more dependencies.
        sLookupName = null;
        sLookupVersion = null;
      }
    } // end while
    
    return alResults;
  }

  /**
   * Determine the ruleset list for the access group
   * @param aThread the thread that will be doing the work
   * @param aDefinition the clipboard page with the access group instance
   * @return the ordered list of RuleSet specifications
   * @exception BadRulesetException
   * @exception InvalidConfigurationException
   */
  public static List getRuleSetListForAccessGroup(PRThread aThread, ClipboardPage aDefinition)
    throws BadRulesetException, InvalidConfigurationException
  {
    // Passing nulls means no hashes are set, no production list is tracked and no instance keys
    // are recorded.
    return getRuleSetListForAccessGroup(aThread, aDefinition, null, null, null, null);
  }
  
  /**
   * Determine the ruleset list for the access group
   * @param aThread the thread that will be doing the work
   * @param aDefinition the clipboard page with the access group instance
   * @param aAppContext a pointer to a context hash to track the eventual application list,
   * may be null.
   * @param aAccessGroupContext a pointer to a context hash that will track the user
   * context.
   * @param aProductionList the list of RuleSet Specifications that should be used
   * as the production list for the access group
   * @param aKeys a pointer to a structure to hold the instance keys for the
   * application and access group info
   * @return the ordered list of RuleSet specifications
   * @exception BadRulesetException
   * @exception InvalidConfigurationException
   */
  protected static List getRuleSetListForAccessGroup(
      PRThread aThread, 
      ClipboardPage aDefinition,
      ContextHash aAppContext,
      ContextHash aAccessGroupContext,
      List aProductionList,
      BasicApplicationContext.PulseKeyInfo aKeys)
    throws BadRulesetException, InvalidConfigurationException
  {
    // A blank default application name makes this return null; an empty list is then used below
    // once the page has a non-blank user RuleSet.
    List lstRuleSets = getRuleSetListForApplication(
        aThread,
        aDefinition.getString("pyDefaultAppName"),
        aDefinition.getString("pyDefaultAppVersion"),
        aKeys);
    
    if (aKeys != null)
    {
      aKeys.mAccessGroupKey = aDefinition.getString("pzInsKey");
    }
    
    // This hash covers only the application RuleSets. The user productions are inserted after it
    // is taken; aAccessGroupContext gets the hash of the combined list further down.
    if (aAppContext != null)
    {
      // Set the hash for this list.
      aAppContext.setHash(generateHashForList(lstRuleSets));
    }
    
    // Insert the user's productions.  In the next loop, order is preserved.
    ClipboardProperty propProductionRuleSets = aDefinition.getProperty("pyUserRuleSets");
    
    // Clear the tracking list, if any.
    if (aProductionList != null)
    {
      aProductionList.clear();
    }
    
    // Clipboard list properties are 1-based, so this runs from size() down to 1. Walking backwards
    // while inserting each entry at index 0 leaves the user RuleSets in their original order at
    // the head of the list, ahead of every application RuleSet. For example, entries A, B, C are
    // inserted as C, then B, then A, giving A, B, C followed by the application list.
    for (int i = propProductionRuleSets.size(); i >= 1; i--)
    {
      String sEntry = propProductionRuleSets.getStringValue(i);
      if (sEntry == null || sEntry.trim().equals(""))
      {
        // Disregard.
        continue;
      }
      
      // Create the specification.  An exception might be thrown, which we
      // allow to leave this routine.
      RuleSetSpecificationImpl rssiEntry = RuleSetSpecificationImpl.getInstance(sEntry);
      
      if (lstRuleSets == null)
      {
        lstRuleSets = new ArrayList();
      }
      
      // If this Ruleset name appears in the app context, get rid of it here.
      // Note that since we go backwards through this list, a later entry 
      // will add all future instances automatically.
      for (int j = 0; j < lstRuleSets.size(); j++)
      {
        RuleSetSpecificationImpl rssiCheck = (RuleSetSpecificationImpl)lstRuleSets.get(j);
        
        if (rssiEntry.getName().equals(rssiCheck.getName()))
        {
          // Hose this one.
          lstRuleSets.remove(j);
        }
      }
      
      // Do the insert.
      lstRuleSets.add(0, rssiEntry);
      
      if (aProductionList != null)
      {
        aProductionList.add(rssiEntry);
      }
    } // end for
    
    if (aAccessGroupContext != null)
    {
      // Set the hash for this list again.
      aAccessGroupContext.setHash(generateHashForList(lstRuleSets));
    }
    
    return lstRuleSets;
  }
  
  /**
   * Generates a hash for a particular RuleSet list.
   * @param aRuleSets the list
   * @return the hash
   */
  protected static String generateHashForList(List aRuleSets)
  {
    // Generate a hash in the same way as the RulesetList hash, to
    // minimize differences.
    StringBuffer sbHash = StringBufferFactory.acquire();
    RulesetList.toStringRep(sbHash, aRuleSets, false);
    // Produces the string form the same way RulesetList does, so the same list of RuleSets yields
    // the same digest.
    return PRCryptoUtils.digestString(StringBufferFactory.exchangeForString(sbHash));
  }
  
  /**
   * Given a context, ensure that we have something that allows for customization.
   * @param aContext the context to test
   * @return if no updating is necessary, then aContext.  Otherwise, a custom context
   * is created, or null for an invalid context.
   */
  public static IAuthorizationContext ensureCustomizable(IAuthorizationContext aContext)
  {
    // Checked first so that an already custom context is returned as it is, rather than wrapped
    // again.
    if (aContext instanceof CustomApplicationContext)
    {
      // Already customizable.
      return aContext;
    }
    
    // Yes, this needs to be upgraded to a custom context.  If possible, return a
    // custom context.
    if (aContext instanceof LocalizedApplicationContext)
    {
      try
      {
        return new CustomApplicationContext(
            (LocalizedApplicationContext)aContext, 
            null);
      }
      catch (InvalidLocaleException ilEx)
      {
        oLog.error("Invalid locale exception while creating custom context for "
            + aContext);
      }
      catch (BadRulesetException brsEx)
      {
        oLog.error("Bad RuleSet exception while creating custom context for "
            + aContext);
      }
      
      // A failed upgrade is logged and reported as null rather than thrown.
      return null;
    }
    
    if (aContext instanceof BasicApplicationContext)
    {
      // Cannot be upgraded, so thrown an exception.
      throw new PRRuntimeError("Unable to modify context; it is unlocalized: "
          + aContext);
    }
    
    // Reached only for contexts that are not a BasicApplicationContext.
    if (aContext instanceof LegacyContext)
    {
      // LegacyContext objects are always customizable.
      return aContext;
    }
    
    // Can't ever get here.
    throw new PRRuntimeError("Unhandled ApplicatonContext class " 
        + aContext.getClass().getName());
  }
  
  /**
   * Given two lists of access groups, merge the new access groups into the main list.
   * @param aThread the thread that would be performing this cleanup
   * @param aMainList the list to be cleaned up; modified
   * @param aNewEntries a list of entries to be merged in; modified
   * @return always true
   */
  public static boolean mergeAccessGroups(PRThread aThread, List aMainList, List aNewEntries)
  {
    // Stays null until the first surviving entry; nothing else uses it.
    ArrayList alNewEntryApps = null;
    
    // Create a list of application contexts for the new access group(s).  It is 
    // possible that some of the new entries will be redundant; remove those from
    // the list as we find them.
    for (int i = 0; i < aNewEntries.size(); i++)
    {
      // Create an application context for this entry.
      String sNewEntry = ((String)aNewEntries.get(i)).trim();
      
      // Removing from the list shifts later entries down, so i is stepped back to look at the
      // shifted entry next. The same applies at each remove below.
      if (sNewEntry.equals("") || aMainList.contains(sNewEntry))
      {
        // Disregard this entry.
        aNewEntries.remove(i);
        i--;
        
        continue;
      }
      
      // We have a new entry.  Create an application context.
      if (alNewEntryApps == null)
      {
        alNewEntryApps = new ArrayList();
      }
      
      // We don't require current locale and basic rulesets; this will
      // be a basic application context.
      BasicApplicationContext bacCheck = null;
      
      try
      {
        bacCheck = GlobalContextCache.getBasicApplicationContext(aThread, sNewEntry);
      }
      catch (LegacyConfigurationException lcEx)
      {
        // Do not normalize any legacy configurations
        if (oLog.isWarnEnabled())
        {
          oLog.warn("Disregarding Access Group \"" 
              + sNewEntry + "\", as it is a legacy definition");
        }
        
        // Discard the entry.
        aNewEntries.remove(i);
        i--;
        continue;
      }
      catch (InvalidConfigurationException icEx)
      {
        // This access group is invalid; disregard.
        if (oLog.isWarnEnabled())
        {
          oLog.warn("Disregarding Access Group \"" 
              + sNewEntry + "\", as it is invalid");
        }
        
        // Discard the entry.
        aNewEntries.remove(i);
        i--;
        continue;
      }
      if (bacCheck == null)
      {
        // A phantom access group.  Remove the entry.
        aNewEntries.remove(i);
        i--;
        
        continue;
      }
      
      // Stow this context.
      aNewEntries.set(i, bacCheck);
    } // end for
    
    // In the case of a null list, that's also considered a merge.
    if (aNewEntries.size() == 0)
    {
      // They were all junk.
      return true;
    }
    
    // Clean up the main list.  Phantom or invalid access groups are dropped;
    // a legacy one is an error.
    for (int i = 0; i < aMainList.size(); i++)
    {
      BasicApplicationContext bacCheck = null;
      
      try
      {
        // A legacy definition is allowed in aNewEntries, where it is dropped, but in aMainList it
        // is an error.
        bacCheck = GlobalContextCache.getBasicApplicationContext(aThread, (String)aMainList.get(i));
      }
      catch (LegacyConfigurationException lcEx)
      {
        // This must be a bug.
        throw new IllegalStateException("There should be no legacy definitions in the primary merge list");
      }
      catch (InvalidConfigurationException icEx)
      {
        // Invalid group
        bacCheck = null;
        oLog.debug("Invalid Access Group", icEx);
      }
      
      if (bacCheck == null)
      {
        // A phantom or invalid access group; drop it.
        aMainList.remove(i);
        i--;
        continue;
      }
      
      // See if this context replaces any in the new entry list.
      for (int j = 0; j < aNewEntries.size(); j++)
      {
        BasicApplicationContext bacCandidate = (BasicApplicationContext)aNewEntries.get(j);
        
        // A new access group replaces a main-list entry only when both application name and
        // version match. The replacement keeps the main entry's position.
        if (bacCheck.getApplicationName().equals(bacCandidate.getApplicationName())
            && bacCheck.getApplicationVersion().equals(bacCandidate.getApplicationVersion()))
        {
          // This new entry is a replacement.  Get the name, stick it into the main list,
          // and clear the candidate from consideration in subsequent iterations.
          aMainList.set(i, bacCandidate.getAccessGroupName());
          aNewEntries.remove(j);
        }
      } // end for
    } // end for
    
    // Add whatever else is left into the main list.
    for (int i = 0; i < aNewEntries.size(); i++)
    {
      BasicApplicationContext bacCandidate = (BasicApplicationContext)aNewEntries.get(i);
      
      aMainList.add(bacCandidate.getAccessGroupName());
    }
    
    return true;
  }
  
  /** 
   * Resolves a class by name.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error, so the class initializer fails if the name cannot be resolved.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

    static Class contextUtilsClass;
}
