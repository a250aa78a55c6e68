package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;
import com.lanritec.belvarex.session.internal.authorization.context.ContextUtils;
import com.lanritec.belvarex.session.internal.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The customized application context implementation.
 */
public class CustomApplicationContextImmutableImpl extends ManagedApplicationContextImmutableImpl implements CustomApplicationContext
{
  private static final String VERSION = ModuleVersion.register("$Id: CustomApplicationContextImmutableImpl.java 192380 2016-05-11 21:17:38Z devuser2 $");

  private static final LogHelper oLog = new LogHelper(CustomApplicationContextImmutableImpl.class);
  private static final LogHelper oLogAlterRulesetCallStack = new LogHelper("alterRulesetCallStack");

  /**
   * Default empty constructor.
   */
  protected CustomApplicationContextImmutableImpl()
  {
    // Do nothing for now.
  }

  /**
   * Creates an operational instance based on the given context.
   */
  protected CustomApplicationContextImmutableImpl(IContextInternal aBase, String aPersonalRuleSetName) throws BadRulesetException
  {
    super(aBase, aPersonalRuleSetName);
  }

  /**
   * @see com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext#updateSpecializations(UserSpecializations)
   */
  public void updateSpecializations(UserSpecializations specializations)
  {
    // Equal specializations mean the current parent already fits, so no registration is taken or
    // released.
    if(mRuleSetList.getSpecializations().equals(specializations))
      return;
 
    // Obtain the handle up front for several method calls.
    PRThread prtHandle = ThreadContainer.get();

    try
    { 
   	    IContextInternal iciNewParentWithLocale = null;

   	    boolean bSuccess = false;
        // Kept only to log whether the loop changed the parent.
        IContextInternal old = mParent;
        // Retries until the fetched parent accepts a registration; the cache is asked again each
        // time.
        while(!bSuccess)
        {
          // Try to relocalize the parent context.
          if(mParent instanceof PersonalApplicationContext)
            iciNewParentWithLocale = GlobalContextCache.getInstance().getPersonalApplicationContext(prtHandle, getAccessGroupName(), specializations, mPersonalRuleSetName);
          else
            iciNewParentWithLocale = GlobalContextCache.getInstance().getLocalizedApplicationContext(prtHandle, getAccessGroupName(), specializations);
        
          // Shortcut In case we would relocalize to match the same context as we're currently derived from.
          if(iciNewParentWithLocale == mParent)
            break;

          // Adopt only when we both have taken a registration on an appropriate parent context.
          bSuccess = iciNewParentWithLocale.registerUse();
          // The old parent is released only after the new one is registered, so this context
          // always holds exactly one registration on its current parent.
          if(bSuccess)
          {
            // Release the old parent context.
            mParent.deregisterUse(false);
            // Adopt the new parent context.
            mParent = iciNewParentWithLocale;
          }
        }
        if(oLog.isDebugEnabled() && mParent!=old)
          oLog.debug("CustomApplicationContextImmutableImpl.updateSpecializations(), old parent= " + old + " new parent= " + mParent + AuthorizationUtils.createDebugInfo(prtHandle));
        // Create the new immutable ruleset list based on updated localized context.

        if(mRuleSetList instanceof AppCentricRulesetList){
        
          // App-centric lists are rebuilt from app info and the parent rather than normalized from
          // the parent's list.
          createInitialAppInfo(specializations);
          updateToParent();
                  
        }else{
  	    // Rebuilds the list from the relocalized parent's list and, when set, the personal
  	    // ruleset's specification.
  	    RulesetList rslNewBaseList = null;
          rslNewBaseList = PREngineProvider.getExec().getStaticRulesetList().getNormalizedReadOnlyList(mParent.getRuleSetList(), mPersonalRuleSetName == null ? null : PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(mPersonalRuleSetName), false);
  		// Determine whether mOriginalRuleSetList equals null -> if not, replace it with the
  		// new list instead of the existing one.
          if(mOriginalRuleSetList == null)
          {
              // Use the new list as base list and mRuleSetList.
              mRuleSetList = rslNewBaseList;
          }
          else
          {
              // An altered list is present: the new parent's list becomes the baseline a later
              // reset restores, while the altered list keeps its contents and only takes the new
              // specializations.
              mOriginalRuleSetList = rslNewBaseList;
              // A read-only list cannot take new specializations in place, so a new read-only copy
              // is made instead.
              if(mRuleSetList.isReadOnly())
                mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mRuleSetList, specializations);
              else
                mRuleSetList.setSpecializations(specializations);      
          }
        }
        // Update the DBRSL and app stack for the new ruleset list.
        updateDBRSLAndAppStack();

        // Recomputed after the list and parent change, since it depends on them.
        mValidContextForSharedEntry = getValidContextForSharedEntry();

        // Increase the change count so others will alter their caches.
        getChangeCount();
    }
    catch(LegacyConfigurationException lcEx)
    {
      // The cause is not attached here, unlike the other two conversions.
      throw new PRRuntimeException("Encountered legacy configuration for AccessGroup \"" + getAccessGroupName() + "\" when relocalizing");
    }
    catch(InvalidConfigurationException icEx)
    {
      throw new PRRuntimeException("Encountered invalid configuration for AccessGroup \"" + getAccessGroupName() + "\" when relocalizing", icEx);
    }
    catch(BadRulesetException brsEx)
    {
      throw new PRRuntimeException("Encountered invalid RuleSet in AccessGroup \"" + getAccessGroupName() + "\" when relocalizing", brsEx);
    }
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#reset()
   */
  public boolean reset()
  {
    // Check whether we've used the alterRuleSetList() method.
    // If not, return.
    if(mOriginalRuleSetList == null && mCustomRoleList == null)
      return false;

    // Otherwise, set the ruleset list to the "original" value
    if(mOriginalRuleSetList != null)
    {
      // Restores the list saved by the first alteration; the saved slot is cleared so the next
      // alteration saves afresh.
      mRuleSetList = mOriginalRuleSetList;

      mOriginalRuleSetList = null;

      // Recomputed from the restored list.
      mValidContextForSharedEntry = getValidContextForSharedEntry();

      // Forget about the custom personal and common contexts.
      mCustomPersonalContext = null;
      // These belong to the altered list and would be stale after the restore.
      mCustomCommonContext = null;
    }

    // Also remove the custom roles, if applicable:
    if(mCustomRoleList != null)
    {
      mCustomRoleList = null;
      
      // Cleared together with the custom roles so role hashing falls back to the parent's roles.
      mEncodedRoleList = null;

      // Also forget about any custom access cache entry:
      mCustomAccessCache = null;
    }

    // Update the change count, so the changes propagate to the appropriate caches.
    getChangeCount();

    // Restore the appropriate DBRSL for this.
    updateDBRSLAndAppStack();

    // True means something was undone; false only when nothing had been altered.
    return true;
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRuleSetList(int,List,boolean)
   */
  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
  {
    // The boolean overload maps onto the treatment enum: true keeps personal rulesets, false
    // strips them.
    if(aKeepPersonal)
    {
      return alterRuleSetList(aAlterMode, aInput, AlterRulesetListPersonalRulesetTreatment.KEEP_PERSONAL);
    }
    else 
    {
      return alterRuleSetList(aAlterMode, aInput, AlterRulesetListPersonalRulesetTreatment.STRIP_PERSONAL);
    }
  }

  /**
   * Alters the ruleset list, treating personal rulesets as requested.
   */
  public boolean alterRuleSetList(final int aAlterMode, final List<String> aInput, final AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment)
  {
    // Save the original list if this is the first time this operation is called.
	RulesetList originalRuleSetListTmp = mOriginalRuleSetList;
    // Only the first alteration saves the baseline; later ones stack on the altered list so reset
    // goes back past all of them.
    if(mOriginalRuleSetList == null)
      mOriginalRuleSetList = mRuleSetList;

    boolean bResult = false;
    
    if(mRuleSetList instanceof AppCentricRulesetList){
    
      try{
        
        bResult = reconstructAppStack(aAlterMode, aInput, aPersonalRsTreatment);
      
      }catch(BadRulesetException brsEx)
      {
        // Puts back the saved slot as it was before this call, so a failed first alteration leaves
        // no baseline behind.
        mOriginalRuleSetList = originalRuleSetListTmp;
        throw new PRRuntimeException("Bad RuleSet Exception during alterRuleSetList: " + brsEx.getMessage());
      }
      
    }else{
                
      // Input is turned into specifications with personal rulesets handled per the requested
      // treatment.
      List<RuleSetSpecification> cleanedInputList = getRulesetSpecsFromStringList(aInput, aPersonalRsTreatment);
        
      RulesetList altRuleset = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(mRuleSetList, aInput);
      adjustPersonalRulesetsPerTreatment(aPersonalRsTreatment, cleanedInputList, aAlterMode, altRuleset);
      // Modes: 0 prepend, 1 append, 2 delete, 3 delete up to, 4 replace; any other value is logged
      // and rejected with a security exception.
      switch(aAlterMode)
      {
      case 0: 
        bResult = altRuleset.prepend(cleanedInputList);
        break;
      case 1:
        bResult = altRuleset.append(cleanedInputList);
        break;
      case 2:
        bResult = altRuleset.delete(cleanedInputList);
        break;
      case 3:
        bResult = altRuleset.deleteUpTo(cleanedInputList);
        break;
      case 4:
        // Replace keeps the personal ruleset only under KEEP_PERSONAL.
        bResult = altRuleset.replace(cleanedInputList, aPersonalRsTreatment == AlterRulesetListPersonalRulesetTreatment.KEEP_PERSONAL);
        break;
      default:
        oLog.error("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
        throw new PRSecurityException("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: " + aAlterMode);
      }
 
      // The personal name follows whatever the altered list now holds, and is cleared when it has
      // none.
      if ( altRuleset.hasPersonal() && altRuleset.getPersonalRuleset() != null ){
        mPersonalRuleSetName = altRuleset.getPersonalRuleset().getName();
      } else {
        mPersonalRuleSetName = null;
      }
      
      // The base ruleset is always forced back in before the list is frozen read-only.
      altRuleset.makeSureBaseRulesetIsIncluded();
      mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(altRuleset);
         
    }
                
    // Update the DBRSL and app stack for the altered list.
    updateDBRSLAndAppStack();

    // Only change the lists if no exception and no return false!
    if(bResult)
    {	
      // On false the list has still been swapped, but the baseline slot is restored to its
      // pre-call value.
      mValidContextForSharedEntry = getValidContextForSharedEntry();
    }
    else
    {
      // restore 
      mOriginalRuleSetList = originalRuleSetListTmp;
    }

    // Logs the full call stack through a separate logger so alterations can be traced
    // independently.
    if(oLogAlterRulesetCallStack.isDebugEnabled())
      oLogAlterRulesetCallStack.debug("CustomApplicationContextImmutableImpl.alterRuleSetList(), mode=" + aAlterMode + " " + AuthorizationUtils.createDebugInfo((IPRThread)ThreadContainer.get()), new Exception("alterRulesetCallStack"));

    return bResult;
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRoleList(int,List)
   */
  @SuppressWarnings({"unchecked"})
  public boolean alterRoleList(int aAlterMode, List aInput)
  {
	// First copy the roles from our parent context and start a new access cache.
	if( mCustomRoleList == null )
	{
      // The first role change copies the parent's roles; later changes edit this copy.
      mCustomRoleList = new ArrayList<>(mParent.getRoles());
      mCustomAccessCache = new HashMap<>();
	}
		
	// Mode values: 0 => PREPEND, 1 => APPEND, 2 => DELETE and 4 => REPLACE
	switch(aAlterMode)
	{
	// Walking the input backwards and inserting each at index 0 keeps input order at the front and
	// removes any earlier copy. Example: [a,b] onto [x,b] gives [a,b,x].
	case 0: // PREPEND
      // Start with the last element of the input and move each one to the beginning.
      for(int i=aInput.size()-1; i>=0; i--)
      {
        mCustomRoleList.remove(aInput.get(i));
	    mCustomRoleList.add(0, aInput.get(i));
	  }
      break;
	// Adds only roles not already present, keeping existing positions.
	case 1: // APPEND
	  for(int i=0; i<aInput.size(); i++)
	  {
	    if(!mCustomRoleList.contains(aInput.get(i)))
	      mCustomRoleList.add(aInput.get(i));
	  }
	  break;
	// Removes one occurrence of each given role; absent roles are ignored.
	case 2: // DELETE
	  for(int i=0; i<aInput.size(); i++)
   	    mCustomRoleList.remove(aInput.get(i));
	  break;
	// Mode 3 is not accepted for roles and falls to the error branch.
	case 4: // REPLACE
      { 
        mCustomRoleList.clear();
        mCustomRoleList.addAll(aInput);
        break;
      }
	default:
	  oLog.error("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
	  throw new PRSecurityException("Could not execute alterRoleList, the aAlterMode parameter has invalid value: " + aAlterMode);
	}

	// Cached access results were computed for the previous roles and must be dropped.
	mCustomAccessCache.clear();
    // Recalculate the role hash for the custom role list.
	mEncodedRoleList = ContextUtils.calculateRoleHash(ThreadContainer.get(), mCustomRoleList, getRuleSetList().getSpecializations().getTenantIdentifier().getTenantHash());

	// Always true once the mode is valid.
	return true;
  }

  /**
   * @see com.lanritec.belvarex.session.external.authorization.IAuthorizationContext#alterRuleSetEntry(String,String)
   */
  public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
  {
    // Do nothing if nothing was passed.
    if(aOriginal == null || aOriginal.trim().equals(""))
    {
      // Blank or null input changes nothing and reports false.
      oLog.debug("Attempted to alter RuleSet list, but no original specified.");
      return false;
    }
    if(aReplacement == null || aReplacement.trim().equals(""))
    {
      oLog.debug("Attempted to alter RuleSet list, but no replacement specified.");
      return false;
    }

    RuleSetSpecification rssiOriginal = null;
    RulesetList altRulesetList = null;

    boolean result = false;
    RulesetList originalRuleSetListTmp = mOriginalRuleSetList;
    if(mOriginalRuleSetList == null)
    	mOriginalRuleSetList = mRuleSetList.copy();
    try
    {
      try
      {
    	// Check whether the original version is part of the list. If not, abort.
        rssiOriginal = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aOriginal);
        // Only an entry already in the list can be replaced.
        if(!mRuleSetList.contains(rssiOriginal))
        {
          if(oLog.isDebugEnabled()) oLog.debug("RuleSet " + aOriginal + " not found in RuleSet list");
          
          // Undo the baseline just saved by this call before returning.
          mOriginalRuleSetList = originalRuleSetListTmp;
          
          return false;
        }
      	
        if(mRuleSetList instanceof AppCentricRulesetList){
        	
          List<RuleSetSpecification> listRSS = new ArrayList<RuleSetSpecification>(); 
          RuleSetSpecification rssiReplacement = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aReplacement);
          AppInfo appInfo = mAppInfo; 
      	  // Collects rulesets of every Basic application down the built-on chain, top application
      	  // first.
      	  do
          {
            if(appInfo.getAppType() == AppInfo.AppType.Basic)
              listRSS.addAll(appInfo.getRuleSets());
          
            appInfo = appInfo.getBuiltOn();
          
          }while(appInfo != null);
          
          // The replacement takes the original's position; if the original is only in non-Basic
          // apps, result stays false yet app info is still rebuilt.
          int index = listRSS.indexOf(rssiOriginal);
          if( index != -1){
            listRSS.remove(rssiOriginal);
            listRSS.add(index, rssiReplacement);
            result = true;
          }
        
          Specializer specializer = PREngineProvider.getExec().getSpecializer(); 
          createAppInfo(listRSS, specializer, null);
        
        }else{
        	
          altRulesetList = PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(mRuleSetList, aReplacement);
          // Execute the replacement operation.
          result = altRulesetList.replace(rssiOriginal, PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aReplacement));
        
        }
        
      }
      catch(BadRulesetException brEx)
      {
        throw new PRRuntimeException("Bad RuleSet Exception during replace: " + brEx.getMessage());
      }
    }
    finally
    {
      // Runs even on failure, freezing either the altered list or the current list as read-only.
      mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(altRulesetList != null ? altRulesetList : mRuleSetList);
     
	}

    updateDBRSLAndAppStack();

    // Only change the lists if no exception and no return false!
    if ( result )
    {	
    	mValidContextForSharedEntry = getValidContextForSharedEntry();
    	// The list matches the original again, so no original needs to be kept.
    	if(mRuleSetList.equals(mOriginalRuleSetList))
    		mOriginalRuleSetList = null;
    }
    else{
    	mOriginalRuleSetList = originalRuleSetListTmp;
    }
    
    if(oLogAlterRulesetCallStack.isDebugEnabled())
        oLogAlterRulesetCallStack.debug("CustomApplicationContextImmutableImpl.alterRuleSetEntry(), aOriginal=" + aOriginal + " aReplacement=" + aReplacement + " " + AuthorizationUtils.createDebugInfo((IPRThread)ThreadContainer.get()), new Exception("alterRulesetCallStack"));
 
    return result;
  }

  /**
   * @see IContextInternal#getRuleSetListUpdateBehavior()
   */
  public SessionAuthorization.RuleSetListUpdateBehavior getRuleSetListUpdateBehavior()
  {
    // Altering the list pins the ruleset list.
    if(mOriginalRuleSetList != null) return SessionAuthorization.RuleSetListUpdateBehavior.FixedRequestor;
    return SessionAuthorization.RuleSetListUpdateBehavior.Eager;
  }

  /**
   * @see ManagedApplicationContextImmutableImpl#getTypeForPassivation()
   */
  protected String getTypeForPassivation()
  {
    // Type tag written on passivation to pick this class back up on restore.
    return "Custom";
  }

  /**
   * @see IContextInternal#isCustomizable()
   */
  public boolean isCustomizable()
  {
    return true;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    return "CustomApplicationContextImmutableImpl(" + System.identityHashCode(this) + ") with mParent = [" + mParent.toString() + "], mOriginalRuleSetList = " + mOriginalRuleSetList + ", mRuleSetList = " + mRuleSetList.toString();
  }
}
