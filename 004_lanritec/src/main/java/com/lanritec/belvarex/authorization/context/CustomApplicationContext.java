package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.authorization.access.AccessCacheEntry;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom application context.
 *
 */
public class CustomApplicationContext implements IContextInternal
{

  /** Copyright string */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  /** Version string for this Java code-module */
  public static final String VERSION = ModuleVersion.register("$Id: CustomApplicationContext.java,v 1.17 2007/04/10 14:07:56 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(CustomApplicationContext.class);

  private IContextInternal mParent;

  private RulesetList mRuleSetList;

  private RulesetList mOriginalRuleSetList = null;

  private List mCustomRoleList = null;

  private Map mCustomAccessCache = null;

  private int mChangeCount = 0;

  private String mPersonalRuleSetName = null;

  private ContextHash mCustomContext = new ContextHash();

  private int mInUseCount = 0;

  /**
   * Constructor used when activating from a passivated state.  You must call restorePassivatedData before
   * anything can be done with this class.
   */

  CustomApplicationContext() { }

  /**
   * Constructor specifying a Localized Authorization Context to base this one off.
   * <p>This constructor is intended for use internally by the Authorization classes only.</p>
   * @param aBase A localized context to use a the base for this
   * @param aPersonalRuleSetName A personal RuleSet representation
   * @throws InvalidLocaleException Locale information was invalid at authorization time
   * @throws BadRulesetException Should never happen (would indicate invalid RuleSets in Production)
   */
  
  public CustomApplicationContext(LocalizedApplicationContext aBase, String aPersonalRuleSetName)
    throws InvalidLocaleException, BadRulesetException
  {
    this.mParent = aBase;
    this.mPersonalRuleSetName = aPersonalRuleSetName;
    this.mRuleSetList = RulesetList.getReadOnlyList(this.mParent.getRuleSetList(),
            (aPersonalRuleSetName == null ? null : RuleSetSpecificationImpl.getInstance(aPersonalRuleSetName)),
            false);
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    this.mChangeCount = this.mParent.getChangeCount();
  }

  /**
   * Restore a passivated Custom Application Context.
   * {@inheritDoc}
   * @see IContextInternal#restorePassivatedData
   */
  
  public void restorePassivatedData(PRThread aThread, Map aPassivatedState)
    throws InvalidLocaleException, LegacyConfigurationException, InvalidConfigurationException
  {
    String sParentAccessGroup = (String)aPassivatedState.get("mParentName");
    this.mRuleSetList = new RulesetList( (Map)aPassivatedState.get("mRuleSetList") );
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    if (aPassivatedState.containsKey("mOriginalRuleSetList"))
    {
      this.mOriginalRuleSetList = new RulesetList( (Map)aPassivatedState.get("mOriginalRuleSetList"));
    }
    if (aPassivatedState.containsKey("mCustomRoleList"))
    {
      this.mCustomRoleList = (List)aPassivatedState.get("mCustomRoleList");
      this.mCustomAccessCache = new HashMap();
    }
    // The personal RuleSet is not part of the passivated map. It is taken from the requestor's
    // authorization handle.
    this.mPersonalRuleSetName = aThread.getRequestor().getAuthorizationHandle().getPersonalRuleSetName();
    // The bootstrap context is used directly when the saved parent was the bootstrap access group.
    // Any other group is looked up as a localized context for the requestor's current locale.
    if (sParentAccessGroup.equals(BasicApplicationContext.getBootstrapContext().getAccessGroupName()))
    {
      this.mParent = (IContextInternal)BasicApplicationContext.getBootstrapContext();
    }
    else
    {
      // This bootstrap assignment is replaced on the next line. The localized lookup determines
      // the parent.
      this.mParent = (IContextInternal)BasicApplicationContext.getBootstrapContext();
      this.mParent = GlobalContextCache.getLocalizedApplicationContext(aThread, sParentAccessGroup,
        ((PRRequestorImpl)aThread.getRequestor()).getLocale());
    }
    // getChangeCount compares mChangeCount, still 0 at this point, with the parent's count. Unless
    // the two already match and while no original list was restored, it therefore rebuilds the
    // list from the parent and refreshes the requestor's authorization. It then returns the
    // parent's count.
    this.mChangeCount = this.getChangeCount();
  }

  /**
   * Return snapshot of this context to be stored.
   * {@inheritDoc}
   * @see IContextInternal#passivateData
   */
  
  public Map passivateData()
  {
    // Only the parent's access-group name is saved, not the parent itself. restorePassivatedData
    // resolves it again by name, using the requestor's locale at that time.
    HashMap hmContext = new HashMap();
    hmContext.put("mContextType", "Custom");
    hmContext.put("mParentName", this.mParent.getAccessGroupName());
    hmContext.put("mRuleSetList", this.mRuleSetList.passivateData());
    if (this.mOriginalRuleSetList != null)
    {
      hmContext.put("mOriginalRuleSetList", this.mOriginalRuleSetList.passivateData());
    }
    if (this.mCustomRoleList != null)
    {
      // The role list object itself is placed in the map, not a copy.
      hmContext.put("mCustomRoleList", this.mCustomRoleList);
    }
    return hmContext;
  }

  /**
   * Return list of RuleSets.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getRuleSetList
   */

  public RulesetList getRuleSetList()
  {
    // This refreshes from the parent only while the list is unaltered. getChangeCount itself also
    // skips the rebuild once an original list exists.
    if (this.mOriginalRuleSetList == null)
    {
      this.getChangeCount();
    }
    // A list left writable, for example one restored from passivation, is converted to a read-only
    // list before being handed out.
    if (!this.mRuleSetList.isReadOnly())
    {
      try
      {
        this.mRuleSetList = RulesetList.getReadOnlyList(this.mRuleSetList, this.mRuleSetList.getLocale());
      }
      catch (InvalidLocaleException ilEx)
      {
        // If, on re-use, we can't re-create a list with the specified locale, we have a
        // pre-existing locale, which is no longer installed
        throw new PRRuntimeException("Invalid locale \"" + this.mRuleSetList.getLocale() + "\" from pre-existing list with the specified locale");
      }
    }
	return this.mRuleSetList;
  }

  /**
   * Get name of underlying Access Group.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getAccessGroupName
   */

  public String getAccessGroupName()
  {
    return this.mParent.getAccessGroupName();
  }

  /**
   * Update original context to be for a new locale.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#updateLocale
   */

  public void updateLocale(String aLocale)
    throws InvalidLocaleException
  {
    // If the locale already matches, nothing is rebuilt and the registered parent is left
    // unchanged.
    if (this.mRuleSetList.getLocale().equals(aLocale))
    {
      return;
    }
    PRThread prtHandle = ThreadContainer.get();
    RulesetList rslNewBaseList;
    try
    {
      // The new parent is fetched before the old one is released. A failed lookup therefore leaves
      // the current parent and its registration intact.
      IContextInternal iciNewLocale = GlobalContextCache.getLocalizedApplicationContext(prtHandle, this.getAccessGroupName(), aLocale);
      // Use registration moves from the old parent to the new one, so each stays balanced.
      this.mParent.deregisterUse();
      this.mParent = iciNewLocale;
      this.mParent.registerUse();
      rslNewBaseList = null;
    }
    catch (LegacyConfigurationException lcEx)
    {
      throw new PRRuntimeException("Encountered legacy configuration for AccessGroup \"" + this.getAccessGroupName() + "\" when relocalizing");
    }
    catch (InvalidConfigurationException icEx)
    {
      throw new PRRuntimeException("Encountered invalid configuration for AccessGroup \"" + this.getAccessGroupName() + "\" when relocalizing", icEx);
    }
    try
    {
      rslNewBaseList = RulesetList.getReadOnlyList(this.mParent.getRuleSetList(), (this.mPersonalRuleSetName == null ? null : RuleSetSpecificationImpl.getInstance(this.mPersonalRuleSetName)), false);
    }
    catch (BadRulesetException brsEx)
    {
      throw new PRRuntimeException("Encountered invalid RuleSet in AccessGroup \"" + this.getAccessGroupName() + "\" when relocalizing", brsEx);
    }
    // With no alterations, the rebuilt base list simply becomes the current list. Otherwise it
    // becomes the new original, restored by reset, while the custom list keeps its entries and
    // only takes the new locale.
    if (this.mOriginalRuleSetList == null)
    {
      this.mRuleSetList = rslNewBaseList;
    }
    else
    {
      this.mOriginalRuleSetList = rslNewBaseList;
      if (this.mRuleSetList.isReadOnly())
      {
        try
        {
          this.mRuleSetList = RulesetList.getReadOnlyList(this.mRuleSetList, aLocale);
        }
        catch (InvalidLocaleException ilEx)
        {
          // This should never happen, as we're creating a list with a locale using a list that already has it.
          oLog.error("Error creating RuleSet list with locale " + this.mRuleSetList.getLocale() + ", despite it being created correctly earlier");
        }
      }
      else
      {
        this.mRuleSetList.setLocale(aLocale);
      }
    }
    // This follows the same rule as everywhere else: recompute the hash whenever the list changes.
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    this.getChangeCount();
  }

  /**
   * Get access information for a class.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getAccess
   */

  public AccessCacheEntry getAccess(String aClassName)
  {
    // Depending on whether we've modified roles, either find it in our local cache or
    // (if our role list hasn't changed) defer to the parent Context
    if (this.mCustomAccessCache != null)
    {
      // Role-customised contexts keep their own per-class cache. An entry is built once from
      // mCustomRoleList and reused until alterRoleList clears the cache.
      AccessCacheEntry aceClass = (AccessCacheEntry)this.mCustomAccessCache.get(aClassName);
      if (aceClass != null)
      {
        return aceClass;
      }
      aceClass = AccessCacheEntry.build(aClassName, this.mCustomRoleList);
      this.mCustomAccessCache.put(aClassName, aceClass);
      return aceClass;
    }
    else
    {
      // The parent path checks first for a parent change, which may refresh this context's RuleSet
      // list.
      this.getChangeCount();
      return this.mParent.getAccess(aClassName);
    }
  }

  /**
   * Gets the Application Name
   * @return the Application Name
   */

  public String getApplicationName()
  {
    this.getChangeCount();
    return this.mParent.getApplicationName();
  }

  /**
   * Get application Key
   * @return application Key
   */
  public String getApplicationKey()
  {    
    this.getChangeCount();
    return this.mParent.getApplicationKey();
  }

  /**
   * Gets the Application Version.
   * @return the Application Version
   */

  public String getApplicationVersion()
  {
    this.getChangeCount();
    return this.mParent.getApplicationVersion();
  }

  /**
   * Reset a Custom Application context.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#reset
   */

  public boolean reset()
  {
    // This returns false when nothing was customised, meaning there was nothing to undo.
    if ((this.mOriginalRuleSetList == null) && (this.mCustomRoleList == null))
    {
      return false;
    }
    if (this.mOriginalRuleSetList != null)
    {
      // The list is restored and the original marker is cleared, so getChangeCount resumes
      // following the parent.
      this.mRuleSetList = this.mOriginalRuleSetList;
      this.mOriginalRuleSetList = null;
    }
    if (this.mCustomRoleList != null)
    {
      this.mCustomRoleList = null;
      this.mCustomAccessCache = null;
    }
    // The change count is checked for a parent change before the hash is recomputed, so the hash
    // reflects any rebuilt list.
    this.getChangeCount();
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    return true;
  }

  /**
   * Get a snapshot of this Authorization Context's Access Cache.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getAccessCacheSnapshot
   */

  public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
  {
    if (this.mCustomAccessCache != null)
    {
      ClipboardPage cpCache = aThread.getPage("");
      Iterator iter = this.mCustomAccessCache.keySet().iterator();
      int idx = 0;
      while (iter.hasNext())
      {
        String className = (String)iter.next();
        // Null keys are skipped. Pages are numbered from Class_1 in the order the HashMap
        // iterates, which is not a stable order.
        if (className != null)
        {
          String cn = "Class_" + (++idx);
          ClipboardPage classPage = aThread.getPage("");
          classPage.putString("className",className);
          AccessCacheEntry act = (AccessCacheEntry)this.mCustomAccessCache.get(className);
          act.dump(aThread.getRequestor(), classPage);
          cpCache.putPage(cn, classPage);
        }
      }
      return cpCache;
    }
    else
    {
      this.getChangeCount();
      return this.mParent.getAccessCacheSnapshot(aThread);
    }
  }

  /**
   * Check for presence of a Role.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#hasRole
   */
  
  public boolean hasRole(String aRoleName)
  {
    // With custom roles, membership is decided only by the custom list.
    if (this.mCustomRoleList == null)
    {
      return this.mParent.hasRole(aRoleName);
    }
    else
    {
      this.getChangeCount();
      return this.mCustomRoleList.contains(aRoleName);
    }
  }

  /**
   * Alter set of RuleSets.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#alterRuleSetList
   */

  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
  {
    boolean bResult = false;
    // Make sure we've made a copy to change, if we haven't previously
    if (this.mOriginalRuleSetList == null)
    {
      // A read-only list is not modified afterwards, because a writable copy is edited instead,
      // so it is kept as the original without copying. A writable list is copied first.
      this.mOriginalRuleSetList = this.mRuleSetList.isReadOnly() ? this.mRuleSetList : this.mRuleSetList.copy();
    }
    try
    {
      if (this.mRuleSetList.isReadOnly())
      {
        this.mRuleSetList = new RulesetList(this.mRuleSetList, this.mRuleSetList.getLocale());
      }
    }
    catch (InvalidLocaleException ilEx)
    {
      // This should never happen, as we're copying an already correct list
      oLog.error("Error creating RuleSet list with locale " + this.mRuleSetList.getLocale() + ", despite it being created correctly earlier");
    }
    // Mode 0 prepends, 1 appends, 2 deletes, 3 deletes up to the given entries and 4 replaces. Any
    // other value throws before the current list is changed. However, the original has already
    // been recorded and the writable copy already made by then.
    switch (aAlterMode)
    {
      case 0:
        bResult = this.mRuleSetList.prepend(aInput);
        break;
      case 1:
        bResult = this.mRuleSetList.append(aInput);
        break;
      case 2:
        bResult = this.mRuleSetList.delete(aInput);
        break;
      case 3:
        bResult = this.mRuleSetList.deleteUpTo(aInput);
        break;
      case 4:
        bResult = this.mRuleSetList.replace(aInput, aKeepPersonal);
        break;
      default:
        oLog.error("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
        throw new PRSecurityException("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
    }
    // Force base RuleSet to exist
    int idx = this.mRuleSetList.indexOfAnyVersion("Pega-RULES");
    // Pega-RULES must always be present and must always be the last entry. Missing, it is added.
    // Elsewhere in the list, it is moved to the end. For example, [A, Pega-RULES, B] becomes [A,
    // B, Pega-RULES].
    if (idx == -1)
    {
      this.mRuleSetList.makeSureBaseRulesetIsIncluded();
    }
    else if (idx != (this.mRuleSetList.size()-1))
    {
      // Pega-RULES RuleSet must be last in any list
      this.mRuleSetList.add(this.mRuleSetList.remove(idx));
    }
    try
    {
      // The list is made read-only again so that callers of getRuleSetList cannot change it.
      this.mRuleSetList = RulesetList.getReadOnlyList(this.mRuleSetList, this.mRuleSetList.getLocale());
    }
    catch (InvalidLocaleException ilEx)
    {
      // This should never happen, as we're creating a list with a locale using a list that already has it.
      oLog.error("Error creating RuleSet list with locale " + this.mRuleSetList.getLocale() + ", despite it being created correctly earlier");
    }
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    return bResult;
  }

  /**
   * Alter set of roles.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#alterRoleList
   */

  public boolean alterRoleList(int aAlterMode, List aInput)
  {
    // Make sure we have a copy to modify, if we haven't previously
    if (this.mCustomRoleList == null)
    {
      // The parent's roles are copied once. After that this context owns its role list and no
      // longer defers role checks to the parent.
      this.mCustomRoleList = new ArrayList(this.mParent.getRoles());
      this.mCustomAccessCache = new HashMap();
    }
    switch (aAlterMode)
    {
      case 0:
        // Entries are inserted at the front in reverse order so that the input order is kept. Each
        // entry is removed first to avoid a duplicate. For example, [X, Y] into [Y, Z] gives [X,
        // Y, Z].
        for (int i = aInput.size() - 1; i >= 0; --i)
        {
          this.mCustomRoleList.remove(aInput.get(i));
          this.mCustomRoleList.add(0, aInput.get(i));
        }
        break;
      case 1:
        for (int i = 0; i < aInput.size(); ++i)
        {
          // Appending skips roles already present, so no role appears twice.
          if (!this.mCustomRoleList.contains(aInput.get(i)))
          {
            this.mCustomRoleList.add(aInput.get(i));
          }
        }
        break;
      case 2:
        for (int i = 0; i < aInput.size(); ++i)
        {
          this.mCustomRoleList.remove(aInput.get(i));
        }
        break;
      // Mode 3, delete up to, is not supported for roles and falls to the error case.
      case 4:
        this.mCustomRoleList.clear();
        this.mCustomRoleList.addAll(aInput);
        break;
      default:
        oLog.error("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
        throw new PRSecurityException("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
    }
    // Cached access entries were built from the old roles and must be discarded.
    this.mCustomAccessCache.clear();
    return true;
  }

  /**
   * Return a List of Role names
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getRoles
   */

  public List getRoles()
  {
    if (this.mCustomRoleList != null)
    {
      // Return a copy; caller can't change the list
      return Collections.unmodifiableList(new ArrayList(this.mCustomRoleList));
    }
    else
    {
      return this.mParent.getRoles();
    }
  }

  /**
   * Edit a RuleSet list entry.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#alterRuleSetEntry
   */

  public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
  {
    if (this.mOriginalRuleSetList == null)
    {
      // Unlike alterRuleSetList, the original is saved as a copy.
      this.mOriginalRuleSetList = this.mRuleSetList.copy();
    }
    try
    {
        if (this.mRuleSetList.isReadOnly())
        {
          this.mRuleSetList = new RulesetList(this.mRuleSetList, this.mRuleSetList.getLocale());
        }
    }
    catch (InvalidLocaleException ilEx)
    {
      // This should never happen, as we're copying an already correct list
      oLog.error("Error creating RuleSet list with locale " + this.mRuleSetList.getLocale() + ", despite it being created correctly earlier");
    }
    // The finally block makes the list read-only again on every exit, including the early false
    // returns and the exception. The early returns, though, leave the original recorded, and the
    // list then stops following parent changes.
    try
    {
      // Do some basic verification
      if ( (aOriginal == null) || (aOriginal.trim().equals("")) )
      {
        oLog.debug("Attempted to alter RuleSet list, but no original specified.");
        return false;
      }
      if ( (aReplacement == null) || (aReplacement.trim().equals("")) )
      {
        oLog.debug("Attempted to alter RuleSet list, but no replacement specified.");
        return false;
      }
      RuleSetSpecificationImpl rssiOriginal = null;
      try
      {
        rssiOriginal = RuleSetSpecificationImpl.getInstance(aOriginal);
        int nOrigIndex = this.mRuleSetList.indexOf(rssiOriginal);
        if (nOrigIndex == -1)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("RuleSet " + aOriginal + " not found in RuleSet list");
          }
          return false;
        }
        this.mRuleSetList.replaceEntry(nOrigIndex, RuleSetSpecificationImpl.getInstance(aReplacement));
      }
      catch (BadRulesetException brEx)
      {
        // Either name failing to parse is reported as a security exception.
        throw new PRSecurityException("Bad RuleSet Exception during replace: " + brEx.getMessage());
      }
    }
    finally
    {
      try
      {
        this.mRuleSetList = RulesetList.getReadOnlyList(this.mRuleSetList, this.mRuleSetList.getLocale());
      }
      catch (InvalidLocaleException ilEx)
      {
        // This should never happen, as we're creating a list with a locale using a list that already has it.
        oLog.error("Error creating RuleSet list with locale " + this.mRuleSetList.getLocale() + ", despite it being created correctly earlier");
      }
    }
    this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
    return true;
  }

  /**
   * Apply the properties in this context to the thread.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#applyApplicationProperties
   */

  public void applyApplicationProperties(PRThread aThread)
  {
    this.mParent.applyApplicationProperties(aThread);
  }

  /**
   * Get change count, refreshing the RuleSet list if the parent context has changed.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getChangeCount
   */

  public int getChangeCount()
  {
    // The RuleSet list is rebuilt from the parent only while it has never been altered. Once
    // mOriginalRuleSetList is set, parent changes are not applied until reset, so the custom edits
    // are not silently lost.
    if ((this.mParent.getChangeCount() != this.mChangeCount) && (this.mOriginalRuleSetList == null))
    {
      this.mChangeCount = this.mParent.getChangeCount();
      try
      {
        // Derive the list exactly as the constructor does: the parent list plus the personal
        // RuleSet, if any, returned read-only.
        this.mRuleSetList = RulesetList.getReadOnlyList(this.mParent.getRuleSetList(),
                (this.mPersonalRuleSetName != null ? RuleSetSpecificationImpl.getInstance(this.mPersonalRuleSetName) : null),
                false);
      }
      catch (BadRulesetException brsEx)
      {
        // This should never happen on Rule Change
        throw new PRRuntimeException("Encountered Bad RuleSet definition when updating a pre-existing list", brsEx);
      }
      catch (InvalidLocaleException ilEx)
      {
        // This should never happen on Rule Change
        throw new PRRuntimeException("Encountered Invalid Locale when updating a pre-existing RuleSet list", ilEx);
      }
      // The hash follows the list text, so it must be recomputed after every reassignment of
      // mRuleSetList. Otherwise getContextHash reports the old state.
      this.mCustomContext.setHash(PRCryptoUtils.digestString(this.mRuleSetList.toString()));
      // The requestor's authorization is refreshed only after the list and hash are consistent,
      // since the refresh may read them back through this context.
      PRThread prtHandle = ThreadContainer.get();
      ((Authorization)prtHandle.getRequestor().getAuthorizationHandle()).refreshAuthorizationContext(prtHandle);
    }
    return this.mChangeCount;
  }

  /**
   * Get contextual information about this Authorization Context's RuleSet state.
   * {@inheritDoc}
   * @see IContextInternal#getContextHash
   */

  public ContextHash getContextHash(int aLevel)
  {
    // Level 0 always uses this context's own hash. Other levels use it only once the RuleSet list
    // has been altered, and otherwise defer to the parent.
    if (aLevel == 0)
    {
      return this.mCustomContext;
    }
    if (this.mOriginalRuleSetList != null)
    {
      return this.mCustomContext;
    }
    return this.mParent.getContextHash(aLevel);
  }

  /**
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#registerUse
   */

  public boolean registerUse()
  {
    // The parent is registered only on the first use of this context (count 0 to 1). Later
    // balanced deregisterUse calls release it at count 0.
    boolean bSuccessful = true;
    if (this.mInUseCount == 0)
    {
      bSuccessful = this.mParent.registerUse();
    }
    if (bSuccessful)
    {
      ++this.mInUseCount;
    }
    // The count is checked after the increment, so a second registration still raises it to 2
    // before the exception. The state is left incremented.
    if (this.mInUseCount > 1)
    {
      // A custom Authorization Context should not be used by multiple Auth. Handles; if we permit this,
      // the "delete this Authorization Context if not truly in-use" logic will not work properly
      // (only Base Access Group contexts should ever be shared across multiple Auth. Handles).
      throw new IllegalStateException("Assertion failure: a custom Authorization Context may not be registered multiple times");
    }
    return bSuccessful;
  }

  /**
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#deregisterUse
   */

  public void deregisterUse()
  {
    // This must pair with a successful registerUse. When the count returns to 0, the single parent
    // registration is released.
    --this.mInUseCount;
    if (this.mInUseCount == 0)
    {
      this.mParent.deregisterUse();
    }
  }

  /**
   * Get the production RuleSetList
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getProductionRuleSetList
   */

  public List getProductionRuleSetList()
  {
    return this.mParent.getProductionRuleSetList();
  }

   /**
   * Get the Application Path
   */

  public String getApplicationPath()
  {
    return this.mParent.getApplicationPath();
  }

  /**
   * Get Parent IContext.
   * {@inheritDoc}
   * @see com.lanritec.belvarex.priv.authorization.ApplicationContext#getParentContext
   */

  public IAuthorizationContext getParentContext()
  {
    return this.mParent;
  }
}
