package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Authorization context that keeps its own RuleSet list, role list and access group page rather
 * than deriving them from an application definition. Most application-centric queries return empty
 * strings, null or false.
 */
public class LegacyContext implements IAuthorizationContext
{

  /**
   * Registers the module version string.
   */
  private static final String VERSION =
    ModuleVersion.register("$Id: LegacyContext.java 140406 2015-06-16 18:47:42Z JordanSample $");

  private static final LogHelper oLog = new LogHelper(LegacyContext.class);

  /**
   * The access group definition page of this context.
   */
  private ClipboardPage mDefinition = null;

  /**
   * Access Group Name.
   */
  private String mAccessGroupName = "_deprecated";

  private String mPersonalRuleSetName = null;


  private RulesetList mRuleSetList = null;
  /**
   * This RuleSetList will hold a locally cached copy of the mRuleSetList list, which
   * is a read-only view of that list.
   */
  private RulesetList mReadOnlyCopy = null;

  private List mRoles = null;
  private String mEncodedRoleList = null;


  protected String mEncodedRolePrivInheritanceSettings = null;


  private Map mAccessCache = new HashMap();


  /**
   * Context hash of the full RuleSet list, including the personal RuleSet.
   */
  private ContextHash mPersonalContext = new ContextHash();

  /**
   * Context hash of the RuleSet list without the personal RuleSet.
   */
  private ContextHash mCommonContext = new ContextHash();

  private String mApplicationPath = "webwb";


  private List<String> mWorkPools = new ArrayList<String>();

  private Map<String, String> mThreadProps = new HashMap<String, String>();

  protected List<String> mFirstAncestorApplicationRuleSets = new ArrayList<String>();
  protected String mFirstAncestorApplicationName;
  protected String mFirstAncestorApplicationVersion;

  /**
   * Restores a context from its passivated state.
   *
   * @param aPassivatedState the map holding the data with which to restore persisted state
   */
  public LegacyContext(Map aPassivatedState)
  {

    restorePassivatedData(aPassivatedState);

  }


  public LegacyContext(IPRRequestor aRequestor)
  {
    String sPersonalRuleSetName = null;

    IAuthentication authHandle = aRequestor.getAuthentication(false);
    if (authHandle != null)
    {
      // If users are allowed to check out rules personal rulesets names are supported
      if (authHandle.isRuleCheckoutAllowed())
      {
        sPersonalRuleSetName = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).generatePersonalRuleSetName(authHandle.getUserName());
      }
    }
    mPersonalRuleSetName = sPersonalRuleSetName;

    //Create list of RuleSets.
    mRuleSetList = PREngineProvider.getExec().ctorStandardRulesetList(aRequestor.getSpecializations());

    // Make sure that the base RuleSet is in the list somewhere
    mRuleSetList.makeSureBaseRulesetIsIncluded();
    // The common hash is taken before the personal RuleSet is prepended, so it covers only the
    // shared list; line 151 then hashes the list with the personal RuleSet at the top.
    mCommonContext.setHash(mRuleSetList.getLocalizedHash());

    // Publish the hash of the RuleSet list.
    RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);

    if (mPersonalRuleSetName != null)
    {
      try
      {
        // If the personal name is malformed, the error is logged and construction goes on without
        // it, leaving the personal and common hashes equal.
        mRuleSetList.prepend(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mPersonalRuleSetName));
      } catch (BadRulesetException brsEx)
      {
        oLog.error("Error preprending personal RuleSet to the top of the user's list", brsEx);
      }
    }
    mPersonalContext.setHash(mRuleSetList.getLocalizedHash());


    mRoles = new ArrayList();
    // Roles start empty, so the encoded role list is the hash of an empty list until alterRoleList
    // is called.
    mEncodedRoleList = ContextUtils.calculateRoleHash(aRequestor.getThread(), mRoles, null);

    mReadOnlyCopy = null;

    // Called after the personal RuleSet may have been prepended, so the full list, not only the
    // common one, is indexed for the tenant.
    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);

  }  // ctor()


  /**
   * Reloads the private instance data from the supplied passivated data. Passivation is the act of storing
   * an object in a regeneratable form so that it can be restored, or activated, at a later time.
   *
   * @param aPassivatedContext Map of user context data needed to activate this context.
   */
  public void restorePassivatedData(Map aPassivatedContext)
  {
    mAccessGroupName = (String)aPassivatedContext.get("mAccessGroupName");
    // The passivated map must hold the entries written by passivateData; a missing "mRuleSetList"
    // entry is passed to activate as null.
    mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().activate((Map)aPassivatedContext.get("mRuleSetList"));

    mRoles = (List)aPassivatedContext.get("mRoles");
    // The role hash is recomputed rather than restored, using whatever thread the current
    // container holds at activation time.
    mEncodedRoleList = ContextUtils.calculateRoleHash(ThreadContainer.get(), mRoles, null);

    // The common hash must exclude the personal RuleSet, so a copy is trimmed and hashed, leaving
    // mRuleSetList itself unchanged.
    if (mRuleSetList.hasPersonal())
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());

      // Copy the list and remove the personal RuleSet to get the common hash
      RulesetList rslRef = mRuleSetList.copy();
      rslRef.delete(rslRef.getPersonalRuleset());
      mCommonContext.setHash(rslRef.getLocalizedHash());

      // This is the ruleset list with no personal ruleset. Write the hash as well.
      RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(rslRef, true);
      RulesetIndexWriter.writeRuleSetListHashToDB(rslRef);

    }
    else
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());
      mCommonContext.setHash(mRuleSetList.getLocalizedHash());
      RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);
    }

    // Restored after the hashes, which do not depend on it; the name may be null when rule
    // checkout was not allowed.
    mPersonalRuleSetName = (String)aPassivatedContext.get("mPersonalRuleSetName");
    // Dropping the cached view forces getRuleSetList to wrap the newly activated list.
    mReadOnlyCopy = null;

    byte[] pageData = (byte[])aPassivatedContext.get("mDefinition");

    if (pageData != null)
    {
      // A stream that fails to adopt is only logged, so mDefinition may be left as an empty page
      // instead of null.
      mDefinition = (ClipboardPageAPI)ClipboardPageFactory.acquire();

      try
      {
        ((ClipboardPageAPI)mDefinition).adoptStreamForm(pageData);
      }
      catch (InvalidStreamError ise)
      {
        oLog.error("Problem serializing page mDefinition", ise);
      }
    }
    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);
  }

  /**
   * Compacts the private instance data into a form that can later be used by
   * restorePassivatedData() to restore the instance data. Passivation is the act of storing
   * an object in a regeneratable form so that it can be restored, or activated,
   * at a later time.
   */
  @Override
  public Map passivateData()
  {
    // Keys here must match those read by restorePassivatedData; "mContextType" marks the map as
    // belonging to this context type.
    HashMap hmContext = new HashMap();

    hmContext.put("mContextType", "Legacy");
    hmContext.put("mAccessGroupName", mAccessGroupName);
    hmContext.put("mRuleSetList", mRuleSetList.passivateData());
    // The role list object itself is stored, so later changes to mRoles before the map is
    // persisted show up in it.
    hmContext.put("mRoles", mRoles);
    // Might be null
    hmContext.put("mPersonalRuleSetName", mPersonalRuleSetName);

    if (mDefinition != null)
    {
      try
      {
        byte[] pageData = ((ClipboardPageAPI)mDefinition).getStreamForm();
        hmContext.put("mDefinition", pageData);
      }
      catch (InvalidStreamError ise)
      {
        // A page that fails to serialize is logged and left out, so restoring that map leaves
        // mDefinition null.
        oLog.error("Problem serializing page mDefinition", ise);
      }
    }

    return hmContext;
  }

  /**
   * Retrieves a read-only view of the RuleSetList object.
   *
   * @return RuleSetList
   */
  @Override
  public RulesetList getRuleSetList()
  {
    // The read-only view is built lazily, and every method that replaces or edits mRuleSetList
    // resets it to null so it is rebuilt.
    if (mReadOnlyCopy == null)
    {
      mReadOnlyCopy = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mRuleSetList);
    }

    return mReadOnlyCopy;
  }

  /**
   * Retrieves the access group name for this authorization context.
   *
   * @return String
   */
  @Override
  public String getAccessGroupName()
  {
    return mAccessGroupName;
  }

  public void setAccessGroupPage(ClipboardPage aDefinition)
  {
    ((ClipboardPageAPI)aDefinition).setParent(null);
    mDefinition = aDefinition;

    // The access group name always follows the definition page that was last set.
    mAccessGroupName = mDefinition.getString("pyAccessGroup");
  }


  public void addWorkPool(String aWorkPool)
  {
    // Work pools keep insertion order and skip duplicates; they are copied to the clipboard in
    // applyApplicationProperties.
    if (!mWorkPools.contains(aWorkPool))
    {
      mWorkPools.add(aWorkPool);
    }
  }

  public void addThreadPropertySetting(String aKey, String aValue)
  {
    mThreadProps.put(aKey, aValue);
  }

  /**
     * Retrieves the AccessInfo class encompassing the access specifications for a class and the user's roles.
     * Note that this version of the function can return null.
     * @param aClassName Java name of class.
     * @return IAccessInfo Access information for the user with a given level of deprecated functionality control.
     */
  @Override
  public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName)
  {
    // A deprecation level of -1 and a null thread are passed through to the full overload.
    return getAccess(aForTenant, aClassName, -1, null);
  }


  /**
     * Retrieves the AccessInfo class encompassing the access specifications for a class and the user's roles.
     * Note that this version of the function can return null.
     * @param aClassName Java name of class.
     * @param aDepLevel  deprecation level
     * @return IAccessInfo Access information for the user with a given level of deprecated functionality control.
     */
  @Override
  public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, int aDepLevel)
  {
    return getAccess(aForTenant, aClassName, aDepLevel, null);
  }


  /**
     * Retrieves the AccessInfo class encompassing the access specifications for a class and the user's roles.
     * Note that this version of the function can return null.
     * @param aForTenant
     * @param aClassName Java name of class.
     * @param aThread
     * @return IAccessInfo Access information for the user with a given level of deprecated functionality control.
     */
  @Override
  public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, PRThread aThread)
  {
    return getAccess(aForTenant, aClassName, -1, aThread);
  }


  /**
       * Retrieves the AccessInfo class encompassing the access specifications for a class and the user's roles.
       * Note that this version of the function can return null.
       * @param aForTenant
       * @param aClassName          Java name of class.
       * @param aDepLevel           deprecation level
       * @param aThread
       * @return IAccessInfo        Access information for the user with a given level of deprecated functionality control.
       */
  @Override
  public IAccessInfo getAccess(TenantIdentifier aForTenant, String aClassName, int aDepLevel, PRThread aThread)
  {

    IAccessInfo aicClass = null;

    String roleHash = getEncodedRoleList();

    // The cache key joins class name and role hash with a space, for example "Work-Cover ab12", so
    // a change of roles yields new keys; alterRoleList also clears the cache.
    String combinedKey = new StringBuilder(aClassName).append(" ").append(roleHash).toString();
    aicClass = (IAccessInfo)mAccessCache.get(combinedKey);
    if (aicClass != null)
    {
      return aicClass;
    }

    // A null result is cached as well, but a later null lookup cannot be told apart from a miss,
    // so null answers are fetched again each time.
    aicClass = PREngineProvider.getExec().getConclusionCache().getAccessInfo(aForTenant, combinedKey, aDepLevel, aThread);

    mAccessCache.put(combinedKey, aicClass);

    return aicClass;
  }

  @Override
  public String getApplicationName()
  {
    return "";
  }

  @Override
  public String getAlias()
  {
    return "";
  }

  @Override
  public String getApplicationKey()
  {
    return "";
  }

  @Override
  public String getApplicationVersion()
  {
    return "";
  }

  @Override
  public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
  {
    // Need to return a copy.
    ClipboardPage cpCache = aThread.getPage("");
    // Pages are named Class_1, Class_2 and so on, in the map's iteration order.
    int idx = 0;
    Iterator iter = mAccessCache.keySet().iterator();
    while (iter.hasNext())
    {
      String className = (String)iter.next();
      if (null == className) continue;
      String cn = "Class_" + ++idx;

      ClipboardPage classPage = aThread.getPage("");
      classPage.putString("className", className);

      // A cached entry may be null, in which case nothing is dumped for it.
      IAccessInfo act = (IAccessInfo)mAccessCache.get(className);
      if (act != null)
      {
        act.dump(aThread, classPage);
      }
      cpCache.putPage(cn, classPage);

    }

    return cpCache;

  }

  /**
       * Not supported by the legacy context.
       *
       * @return boolean always <b>false</b>
       */
  @Override
  public boolean reset()
  {
    return false;
  }

  @Override
  public boolean hasRole(String aRoleName)
  {
    return mRoles.contains(aRoleName);
  }

  /**
     * Prepends, appends, deletes, deletes up to, or replaces entries of the RuleSet list, based on the mode.
     *
     * @param aAlterMode 0 prepend, 1 append, 2 delete, 3 delete up to, 4 replace
     * @param aInput A list of RuleSet specification strings.
     * @param aKeepPersonal
     * @return boolean always <b>false</b>
     */
  @Override
  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
  {
    boolean bResult = false;

    RulesetList altRuleset = null;
    // A list of the deduced type is built from the current list and the input first; the mode is
    // then applied to that list through the builder.
    altRuleset = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(mRuleSetList, aInput);
    RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
    switch (aAlterMode)
    {
      case 0 :
        altRuleset = builder.prepend(altRuleset, aInput);
        break;
      case 1 :
        altRuleset = builder.append(altRuleset, aInput);
        break;
      case 2 :
        altRuleset = builder.delete(altRuleset, aInput);
        break;
      case 3 :
        altRuleset = builder.deleteUpTo(altRuleset, aInput);
        break;
      case 4 :
        altRuleset = builder.replace(altRuleset, aInput, aKeepPersonal);
        break;
      default :
        oLog.error("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
        // An unknown mode throws before mRuleSetList is touched, so the context keeps its previous
        // list.
        throw new PRSecurityException("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
    }

    // Make sure that the base RuleSet is in the list somewhere
    altRuleset.makeSureBaseRulesetIsIncluded();
    mRuleSetList = altRuleset;

    // The hashes and index writes mirror restorePassivatedData: the common hash and the published
    // list always exclude the personal RuleSet.
    if (mRuleSetList.hasPersonal())
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());

      // Copy the list and remove the personal RuleSet to get the common hash
      RulesetList rslRef = mRuleSetList.copy();
      rslRef.delete(rslRef.getPersonalRuleset());
      mCommonContext.setHash(rslRef.getLocalizedHash());

      RulesetIndexWriter.writeRuleSetListHashToDB(rslRef);
      RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(rslRef, true);

    }
    else
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());
      mCommonContext.setHash(mRuleSetList.getLocalizedHash());
      RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);
    }

    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);
    mReadOnlyCopy = null;
    // Always returns false, even when the list was changed.
    return bResult;
  }

  /**
   * Alters the role list based on the mode: 0 prepend, 1 append, 2 delete, 4 replace.
   * Any other mode throws a PRSecurityException.
   *
   * @param aAlterMode mode that modifies the operation on the Roles list
   * @param aInput Input list of Roles
   * @return boolean <b>true</b> when the list was altered
   */
  @Override
  public boolean alterRoleList(int aAlterMode, List aInput)
  {
    switch (aAlterMode)
    {
      case 0 :
        // Input is walked backwards and each role is moved to the front, so the input order is
        // kept at the head. For example, roles [C, A] with input [A, B] become [A, B, C].
        for (int i = aInput.size() - 1; i >= 0; i--)
        {
          mRoles.remove(aInput.get(i));
          mRoles.add(0, aInput.get(i));
        }
        break;
      case 1 :
        // Append skips roles already present, so an existing role keeps its position.
        for (int i = 0; i < aInput.size(); i++)
        {
          if (!mRoles.contains(aInput.get(i)))
          {
            mRoles.add(aInput.get(i));
          }
        }
        break;
      case 2 :
        for (int i = 0; i < aInput.size(); i++)
        {
          mRoles.remove(aInput.get(i));
        }
        break;
      case 4 :
        // Replace copies the input as given, duplicates included.
        mRoles.clear();
        mRoles.addAll(aInput);
        break;
      default :
        oLog.error("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
        throw new PRSecurityException("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
    }

    // The role hash must be recomputed before cached access entries are used, since those entries
    // are keyed by the old hash.
    mEncodedRoleList = ContextUtils.calculateRoleHash(ThreadContainer.get(), mRoles, null);

    // Flush the access cache
    mAccessCache.clear();

    return true;
  }

  /**
   * Returns the list of roles in the Requestor's context.
   *
   * @return unmodifiable list of roles
   */
  @Override
  public List getRoles()
  {
    // A view, not a copy, so callers see later changes made by alterRoleList.
    return Collections.unmodifiableList(mRoles);
  }

  @Override
  public List getRuleSetListForFirstAncestorApplication()
  {
    return null;
  }


  @Override
  public List getFirstAncestorApplicationRuleSetsAndVersion()
  {
    return null;
  }

  @Override
  public Set<String> getAllSpecializedRuleSetListForFirstAncestorApplication()
  {
    return null;
  }

  @Override
  public String getRuleSetListHashForFirstAncestorApplication()
  {
    return null;
  }


  @Override
  public String getFirstAncestorApplicationName()
  {
    return null;
  }

  @Override
  public String getFirstAncestorApplicationVersion()
  {
    return null;
  }

  /**
     * Replaces an entry in the RuleSet list with another.
     * Returns false if either entry is blank or the original entry is not in the list.
     *
     * @param aOriginal String; Entry to remove from the RuleSet list.
     * @param aReplacement String; Entry to add to the RuleSet list.
     */
  @Override
  public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
  {
    RulesetList altRulesetList = null;

    boolean result = false;

    // Blank or null arguments return false without touching the list or the hashes.
    if (aOriginal == null || aOriginal.trim().equals(""))
    {
      oLog.debug("Attempted to alter RuleSet list, but no original specified.");

      // Didn't replace anything
      return false;
    }

    if (aReplacement == null || aReplacement.trim().equals(""))
    {
      oLog.debug("Attempted to alter RuleSet list, but no replacement specified.");

      // Didn't replace anything
      return false;
    }

    RuleSetSpecification rssiOriginal = null;
    try
    {
      rssiOriginal = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aOriginal);

      if (mRuleSetList.contains(rssiOriginal) == false)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("RuleSet " + aOriginal + " not found in RuleSet list");
        }

        // Didn't replace anything.
        return false;
      }

      altRulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(mRuleSetList, aReplacement);
      // The result from replace is returned, but the new list is kept and rehashed even when
      // replace reports false.
      result = altRulesetList.replace(rssiOriginal, PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aReplacement));
      mRuleSetList = altRulesetList;
    }
    catch (BadRulesetException brEx)
    {
      // A malformed RuleSet name is raised as a security exception, with mRuleSetList left
      // unchanged.
      throw new PRSecurityException("Bad RuleSet Exception during replace: " + brEx.getMessage());
    }
    if (mRuleSetList.hasPersonal())
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());

      // Copy the list and remove the personal RuleSet to get the common hash
      RulesetList rslRef = mRuleSetList.copy();

      rslRef.delete(rslRef.getPersonalRuleset());
      mCommonContext.setHash(rslRef.getLocalizedHash());

      RulesetIndexWriter.writeRuleSetListHashToDB(rslRef);
      RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(rslRef, true);

    }
    else
    {
      mPersonalContext.setHash(mRuleSetList.getLocalizedHash());
      mCommonContext.setHash(mRuleSetList.getLocalizedHash());
      RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);
    }

    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList, true);
    mReadOnlyCopy = null;
    return result;
  }




  /**
     * Removes the Application and AccessGroup pages and, for an authenticated requestor,
     * rebuilds the AccessGroup page, the work pools and the thread properties from this context.
     *
     * @param aThread                     the thread to apply the properties to
     * @param aSkipReplaceApplicationPage not used by the legacy context
     */
  @Override
  public void applyApplicationProperties(IPRThread aThread, boolean aSkipReplaceApplicationPage)
  {

    // The pages are always removed first, so an unauthenticated requestor ends up without stale
    // application or access group pages.
    aThread.removePage("Application");
    aThread.removePage("AccessGroup");

    aThread.getRequestor().removePage("AccessGroup");

    // Continue if the requestor is authenticated
    IAuthentication authRef = aThread.getRequestor().getAuthentication(false);
    if (authRef != null && authRef.isAuthenticated())
    {
      // mDefinition is used as given; for an authenticated requestor it is expected to have been
      // set by setAccessGroupPage or by restoring.
      aThread.getPage("AccessGroup").replace(mDefinition);

      ClipboardPage cpThread = aThread.getThreadPage();
      ClipboardPage cpRequestor = aThread.getRequestor().getRequestorPage();

      ClipboardProperty propThreadPageWorkPools = cpThread.getProperty("pyUserWorkPools");
      ClipboardProperty propRequestorPageWorkPools = cpRequestor.getProperty("pyUserWorkPools");

      // Clear the old values for the pages
      propThreadPageWorkPools.clearValue();
      propRequestorPageWorkPools.clearValue();

      // Add the access group's work pools to both pages
      for (int i = 0; i < mWorkPools.size(); i++)
      {
        String sEntry = mWorkPools.get(i);
        propThreadPageWorkPools.add(sEntry);
        propRequestorPageWorkPools.add(sEntry);
      }

      Iterator<Map.Entry<String, String>> iterPropsToSet = mThreadProps.entrySet().iterator();
      while (iterPropsToSet.hasNext())
      {
        Map.Entry<String, String> mePair = iterPropsToSet.next();
        // Thread properties are written only to the thread page, not the requestor page.
        cpThread.putString(mePair.getKey(), mePair.getValue());
      }

    }
    else
    {
      // All the rest of this data doesn't make sense unless we are authenticated
      // and not guest access.
      ContextUtils.cleanupGuestRequestor(aThread);
    }
  }

  /**
     * Allows you to determine if the ruleset list has changed.
     * @return int
     */
  @Override
  public int getChangeCount()
  {
    // A constant, so callers comparing change counts never see this context as changed.
    return 1;
  }


  /**
     * Retrieves the context hash for the given level.
     * @return ContextHash the personal hash for level 0, the common hash otherwise.
     */
  @Override
  public ContextHash getContextHash(int aLevel)
  {
    // Level 0 means the full list including the personal RuleSet; any other level gets the common
    // hash.
    if (aLevel == 0)
    {
      return mPersonalContext;
    }
    else
    {
      return mCommonContext;
    }
  }


  @Override
  public List getProductionRuleSetList()
  {
    return null;
  }

  public void setPersonalRuleSetName(String aPersonalRuleSetName)
  {
    mPersonalRuleSetName = aPersonalRuleSetName;

    // Personal RuleSet is now the first entry in the list
    RuleSetSpecification rssFirstEntry = mRuleSetList.getPersonalRuleset();
    if (rssFirstEntry != null)
    {
      if (mPersonalRuleSetName == null)
      {
        mRuleSetList.delete(rssFirstEntry);
      }
      else
      {
        if (!rssFirstEntry.getName().equals(mPersonalRuleSetName))
        {
          // Delete the old entry
          mRuleSetList.delete(rssFirstEntry);
          try
          {
            mRuleSetList.prepend(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mPersonalRuleSetName + ":"));
          }
          catch (BadRulesetException brsEx)
          {
            throw new PRRuntimeException("Malformed Personal RuleSet Name", brsEx);
          }
        }
      }
    }
    else
    {
      if (mPersonalRuleSetName != null)
      {
        try
        {
          mRuleSetList.prepend(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mPersonalRuleSetName + ":"));
        }
        catch (BadRulesetException brsEx)
        {
          throw new PRRuntimeException("Malformed Personal RuleSet Name", brsEx);
        }
      }
    }

    // Only the personal hash is updated: the common hash and the published list do not include the
    // personal RuleSet, so they stay valid.
    mPersonalContext.setHash(mRuleSetList.getLocalizedHash());
    mReadOnlyCopy = null;
  }

  public void setApplicationPath(String aAppDir)
  {
    mApplicationPath = aAppDir;
  }

  @Override
  public String getApplicationPath()
  {
    return mApplicationPath;
  }

  @Override
  public String getEncodedRoleList()
  {
    return mEncodedRoleList;
  }


  /**
     * Checks if clipboard compatibility is enabled.
     *
     * @return always true for the legacy context.
     */
  @Override
  public boolean isClipboardCompatibilityEnabled()
  {
    return true;
  }


  @Override
  public String getFromAccessGroupDefinition(String aReference)
  {
    if (mDefinition == null)
    {
      // No definition page yields an empty string rather than null.
      return "";
    }
    else
    {
      return mDefinition.getString(aReference);
    }
  }


  /**
       * Retrieves property level value from application definition.
       *
       * @param aReference  property reference
       * @return  property value
       */
  @Override
  public String getFromApplicationDefinition(String aReference)
  {
    // N/A to legacy authorization
    return null;
  }

  /**
   * A short cut method to validate an authorization context for shared entry
   * @return always false for the legacy context
   */
  @Override
  public boolean isValidContextForSharedEntry()
  {
    return false;
  }

  @Override
  public AppInfo getAppInfo()
  {
    return null;
  }

  @Override
  public Set<String> getAllBranchRulesetNames()
  {
    return null;
  }

  @Override
  public boolean supportsAppCentric()
  {
    return false;
  }

  @Override
  public boolean refresh()
  {
    // do nothing
    return false;
  }

  @Override
  public boolean isCustomizable()
  {
    return true;
  }

  @Override
  public void resetDesignTimeWrapper(String aAppName, String aAppVersion)
  {
    // Not supported in the legacy context
  }


  @Override
  public DefineTimeWrapper getDefineTimeWrapper()
  {
    return null;
  }


  @Override
  public DefineTimeWrapper getOrBuildDefineTimeWrapper(String aAppName, String aAppVersion, PRThread aThread) throws DatabaseException, InvalidConfigurationException
  {
    return null;
  }

  @Override
  public List<ClipboardPage> getFlatennedAppStack(PRThread aThread)
  {
    return null;
  }
}
