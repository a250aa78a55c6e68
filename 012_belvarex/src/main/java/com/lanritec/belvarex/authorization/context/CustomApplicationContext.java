/*
 * Wraps a parent authorization context and lets one requestor override its RuleSet list and role
 * list, while every other query goes to the parent. Edits are copy-on-write. The first RuleSet
 * edit keeps the parent-derived list in mOriginalRuleSetList and works on a mutable copy. The
 * first role edit copies the parent's roles and starts a private access cache. Most getters call
 * getChangeCount, which rebuilds an uncustomized RuleSet list when the parent's change count
 * moves. Each RuleSet list change recomputes mCustomContext from the list's string form,
 * passivateData and the Map constructor round-trip the state, and reset drops all overrides.
 */
package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.Authorization;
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

public class CustomApplicationContext implements IContextInternal{

  public final static String COPYRIGHT =
      "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = 
      ModuleVersion.register("$Id: CustomApplicationContext.java,v 1.11 2006/04/27 11:44:11 devuser Exp $");

  private final static LogHelper oLog = 
      new LogHelper(CustomApplicationContext.class);

  /**
   * The context this one falls back to; updateLocale swaps it and moves the use registration to
   * the new parent.
   */
  private IContextInternal mParent;
  /**
   * The list in effect: read-only while uncustomized, or a mutable copy after the first
   * alterRuleSetList or alterRuleSetEntry call.
   */
  private RulesetList mRuleSetList;
  /**
   * Non-null exactly while the RuleSet list is customized; it holds the pre-edit list that reset
   * restores, and getChangeCount skips rebuilding while it is set.
   */
  private RulesetList mOriginalRuleSetList = null;
  /**
   * Non-null exactly while roles are customized, and always set together with mCustomAccessCache.
   */
  private List mCustomRoleList = null;
  private Map mCustomAccessCache = null;
  /**
   * Last parent change count seen; getChangeCount compares against it to detect parent updates.
   */
  private int mChangeCount = 0;
  private String mPersonalRuleSetName = null;
  private ContextHash mCustomContext = new ContextHash();
  /**
   * Guarded by registerUse so it never goes above one.
   */
  private int mInUseCount = 0;

  public CustomApplicationContext(LocalizedApplicationContext aBase,
      String aPersonalRuleSetName) throws InvalidLocaleException,
      BadRulesetException{
    mParent = aBase;
    mPersonalRuleSetName = aPersonalRuleSetName;
    // The personal RuleSet, if named, is merged into the parent's list, and the result is
    // read-only until the first edit.
    mRuleSetList = RulesetList.getReadOnlyList(mParent.getRuleSetList(), 
        aPersonalRuleSetName == null ? null : 
          RuleSetSpecificationImpl.getInstance(aPersonalRuleSetName), false);
    // The hash is a digest of the list's string form, so two contexts with equal lists get equal
    // hashes.
    mCustomContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));
    mChangeCount = mParent.getChangeCount();
  }

  public CustomApplicationContext(PRThread aThread, Map aPassivatedState) throws 
  InvalidLocaleException, LegacyConfigurationException, 
  InvalidConfigurationException{

    // Rebuilds a context from a passivateData map; "mParentName" must be present or the equals
    // call fails on null.
    String sParentAccessGroup = (String)aPassivatedState.get("mParentName");

    // The bootstrap context is matched by access group name and reused directly rather than looked
    // up by locale.
    if(sParentAccessGroup.equals(
        BasicApplicationContext.getBootstrapContext().getAccessGroupName())){

      mParent = (IContextInternal)BasicApplicationContext.getBootstrapContext();
    }else{
      mParent = GlobalContextCache.getLocalizedApplicationContext(aThread, 
          sParentAccessGroup, ((PRRequestorImpl)aThread.getRequestor()).getLocale());
    }

    mRuleSetList = new RulesetList((Map)aPassivatedState.get("mRuleSetList"));
    mCustomContext.setHash(PRCryptoUtils.digestString(mRuleSetList.toString()));

    // The optional keys mirror the null checks in passivateData, so an absent key means that part
    // was not customized.
    if(aPassivatedState.containsKey("mOriginalRuleSetList")){
      mOriginalRuleSetList = new RulesetList
      ((Map)aPassivatedState.get("mOriginalRuleSetList"));
    }

    if(aPassivatedState.containsKey("mCustomRoleList")){
      mCustomRoleList = (List)aPassivatedState.get("mCustomRoleList");
      // The access cache is not passivated, so it starts empty and fills again through getAccess.
      mCustomAccessCache = new HashMap();
    }

    mPersonalRuleSetName = aThread.getRequestor().getAuthorizationHandle().
        getPersonalRuleSetName();

    // mChangeCount is still 0 here, so this call usually finds a difference and adopts the
    // parent's current count.
    mChangeCount = getChangeCount();
  }

  /**
   * Returns a Map representing the current CustomApplicationContext
   */
  public Map passivateData(){
    // The keys written here are the ones the Map constructor reads back; the role list is stored
    // as the live list, not a copy.
    HashMap hmContext = new HashMap();
    hmContext.put("mContextType", "Custom");
    hmContext.put("mParentName", mParent.getAccessGroupName());
    hmContext.put("mRuleSetList", mRuleSetList.passivateData());
    if(mOriginalRuleSetList != null){
      hmContext.put("mOriginalRuleSetList", mOriginalRuleSetList.passivateData());
    }
    if(mCustomRoleList != null){
      hmContext.put("mCustomRoleList", mCustomRoleList);
    }
    return hmContext;
  }

  public RulesetList getRuleSetList() {
    
    // Only an uncustomized list is refreshed from the parent; a customized one is kept as the
    // requestor edited it.
    if (mOriginalRuleSetList == null) {
        getChangeCount();
    }

    // A customized, mutable list is handed out as a read-only copy so callers cannot change it
    // behind the hash.
    if (!mRuleSetList.isReadOnly()) {
        try{
            return RulesetList.getReadOnlyList(mRuleSetList, mRuleSetList
                    .getLocale());
        } catch (InvalidLocaleException ilEx) {
            throw new PRRuntimeException("Invalid locale \""
                    + mRuleSetList.getLocale() + "\" from pre-existing list"
                    + " with the specified locale");
        }
    }
        
    return mRuleSetList;
  }

  public String getAccessGroupName() {
    return mParent.getAccessGroupName();
  }

  public void updateLocale(String aLocale) throws InvalidLocaleException {
    // When the locale is already current, nothing is rebuilt and the hash stays unchanged.
    if (mRuleSetList.getLocale().equals(aLocale)) {
       return;
    }

        PRThread prtHandle = ThreadContainer.get();
        
        RulesetList rslNewBaseList;
        
        try {
            IContextInternal iciNewLocale = 
                (IContextInternal) GlobalContextCache
                    .getLocalizedApplicationContext(prtHandle,
                            getAccessGroupName(), aLocale);
            // Registration moves from the old parent to the new one so the usage counts stay
            // balanced.
            mParent.deregisterUse();
            mParent = iciNewLocale;
            mParent.registerUse();
            rslNewBaseList = null;

        } catch (LegacyConfigurationException lcEx) {
            throw new PRRuntimeException(
                    "Encountered legacy configuration for "
                            + "AccessGroup \"" + getAccessGroupName()
                            + "\" when relocalizing");
        } catch (InvalidConfigurationException icEx) {
            throw new PRRuntimeException(
                    "Encountered invalid configuration for AccessGroup \""
                            + getAccessGroupName() + "\" when relocalizing",
                    icEx);
        }

        try {
            rslNewBaseList = RulesetList
                    .getReadOnlyList(
                            mParent.getRuleSetList(),
                            mPersonalRuleSetName == null ? null
                                    : RuleSetSpecificationImpl
                                            .getInstance(mPersonalRuleSetName),
                            false);
        } catch (BadRulesetException brsEx) {
            throw new PRRuntimeException(
                    "Encountered invalid RuleSet in AccessGroup \""
                            + getAccessGroupName() + "\" when relocalizing",
                    brsEx);
        }

        // Uncustomized lists are replaced outright, while a customized list keeps its edits and
        // only its locale changes; its saved original is replaced by the new base list.
        if (mOriginalRuleSetList == null) {
            mRuleSetList = rslNewBaseList;
        } else {
            mOriginalRuleSetList = rslNewBaseList;
            mRuleSetList.setLocale(aLocale);
        }

        mCustomContext.setHash(
            PRCryptoUtils.digestString(mRuleSetList.toString())
        );

        getChangeCount();
  }

  public AccessCacheEntry getAccess(String aClassName){

    // A non-null cache means custom roles are in effect, so access is computed from
    // mCustomRoleList instead of the parent's roles.
    if (mCustomAccessCache != null){

        AccessCacheEntry aceClass = 
            (AccessCacheEntry)mCustomAccessCache.get(aClassName);

        if (aceClass != null){
            return aceClass;
        }

        // Class is not in the cache. Check it.
        aceClass = AccessCacheEntry.build(aClassName, mCustomRoleList);
        mCustomAccessCache.put(aClassName, aceClass);

        return(aceClass);

    }else{
        getChangeCount();
        return mParent.getAccess(aClassName);
    }
  }

  public String getApplicationName(){
    getChangeCount();
    return mParent.getApplicationName();
  }

  public String getApplicationKey(){
    getChangeCount();
    return mParent.getApplicationKey();
  }

  public String getApplicationVersion(){
    getChangeCount();
    return mParent.getApplicationVersion();
  }

  public boolean reset(){

    // Returns false when nothing is customized, leaving the hash and list untouched.
    if(mOriginalRuleSetList == null && mCustomRoleList == null){
      return false;
    }

    if(mOriginalRuleSetList != null){ //something was changed
      mRuleSetList = mOriginalRuleSetList;
      mOriginalRuleSetList = null;
    }

    if(mCustomRoleList != null){  //something was changed
      mCustomRoleList = null;
      mCustomAccessCache = null;
    }

    // Called before rehashing so that, once the original list is back in place, a pending parent
    // change can rebuild it.
    getChangeCount();
    mCustomContext.setHash(
        PRCryptoUtils.digestString(mRuleSetList.toString())
    );

    return true;

  }

  /**
   * Returns a ClipboardPage containing the class access data from the
   * current AuthorizationContext. With a custom role list, each cached class
   * is stored as an embedded page under the keys Class_1, Class_2, ...,
   * holding the className and the dumped access entry. Otherwise the
   * parent context's snapshot is returned.
   *
   * @return ClipboardPage of cache contents.
   */
  public ClipboardPage getAccessCacheSnapshot(PRThread aThread){

    if (mCustomAccessCache != null){  // custom roles are in effect

      // Build up the container page
      ClipboardPage cpCache = aThread.getPage(""); 
      // cn is for constructing access cache keys. 
      int idx = 0;
 
      Iterator iter = mCustomAccessCache.keySet().iterator();
      while(iter.hasNext()) {

        String className = (String)iter.next();

        // idx grows only for non-null keys, so the embedded pages are numbered Class_1, Class_2 …
        // with no gaps.
        if(className != null) {
          String cn = "Class_" + ++idx; // construct the key
          ClipboardPage classPage = aThread.getPage(""); // cache for class data
          classPage.putString("className", className);

          //Stage in access hash class entry
          AccessCacheEntry act = (AccessCacheEntry)mCustomAccessCache.
                                        get(className);

          // Each entry writes its own access data onto the class page beside className.
          act.dump(aThread.getRequestor(), classPage);

          cpCache.putPage(cn, classPage);       
        }
      }

      return cpCache; 

    }else{
      getChangeCount();
      return mParent.getAccessCacheSnapshot(aThread);
    }
  }

  /**
   * Tests whether a role is included in the set of roles for the requestor.
   */
  public boolean hasRole(String aRoleName) {
    // Without custom roles the parent answers directly and getChangeCount is not called.
    if (mCustomRoleList == null) {
        return mParent.hasRole(aRoleName);
    }

    getChangeCount();
    return mCustomRoleList.contains(aRoleName);
  }

  public boolean alterRuleSetList(int aAlterMode, List aInput){
    boolean bResult = false;

    // The first edit saves the current list as the original and edits a copy; later edits reuse
    // that copy.
    if(mOriginalRuleSetList == null){
      mOriginalRuleSetList = mRuleSetList;
      try{
          mRuleSetList = new RulesetList(mRuleSetList, mRuleSetList.getLocale());
      }catch (InvalidLocaleException ilEx){
          oLog.error("Error creating RuleSet list with locale "
                  + mRuleSetList.getLocale() + ", despite it being created"
                  + " correctly earlier");
      }
    }

    // Modes 0 to 4 map to prepend, append, delete, delete-up-to and replace; any other value is
    // logged and raises PRSecurityException before the list is rehashed.
    switch(aAlterMode){
      case 0: // prepend
        bResult = mRuleSetList.prepend(aInput);
        break;
      case 1: // append
        bResult = mRuleSetList.append(aInput);
        break;
      case 2: // delete
        bResult = mRuleSetList.delete(aInput); 
        break;
      case 3: // delete up to
        bResult = mRuleSetList.deleteUpTo(aInput); 
        break;
      case 4: // replace
        bResult = mRuleSetList.replace(aInput);
        break;
      default:
        oLog.error("Could not execute alterRuleSetList, the " +
        "aAlterMode parameter has invalid value: " + aAlterMode);
        throw new PRSecurityException("Could not execute alterRuleSetList, the " +
        "aAlterMode parameter has invalid value: " + aAlterMode);
    }

    // Pega-RULES must be present and must be the last entry
    int idx = mRuleSetList.indexOfAnyVersion("Pega-RULES");

    if (idx == -1){
      mRuleSetList.makeSureBaseRulesetIsIncluded();
    } else if (idx != mRuleSetList.size()-1){
      mRuleSetList.add(mRuleSetList.remove(idx));
    }

    mCustomContext.setHash(
        PRCryptoUtils.digestString(mRuleSetList.toString()
    ));

    return bResult;
  }

  public boolean alterRoleList (int aAlterMode, List aInput){

    if (mCustomRoleList == null){
        // The first role edit copies the parent's roles, so later edits never touch the parent's
        // list.
        mCustomRoleList = new ArrayList(mParent.getRoles());
        mCustomAccessCache = new HashMap();
    }

    switch(aAlterMode) {

        //Insert roles from aInput. Pre-existing roles will be moved to the top.
        case 0: 
            // Walks backwards so the inserted roles end up in input order. For example, with
            // [A,B,C] and input [C,D]: D goes first to give [D,A,B,C], then C is moved up to give
            // [C,D,A,B].
            for (int i = aInput.size() - 1; i >= 0; i--){
                mCustomRoleList.remove(aInput.get(i));
                mCustomRoleList.add(0, aInput.get(i));
            }      

          break;  

        //Add roles at the end of the role list
        case 1:
            for (int i = 0; i < aInput.size(); i++){
                if (!mCustomRoleList.contains(aInput.get(i))){
                    mCustomRoleList.add(aInput.get(i));
                }
            }      
          break;

        //Delete an entry.
        case 2:
            for (int i = 0; i < aInput.size(); i++){
                mCustomRoleList.remove(aInput.get(i));
            }
            break;

        // Replace the list.
        case 4: 

            mCustomRoleList.clear();
            mCustomRoleList.addAll(aInput);
            
            break;

        // Mode 3 has no case here, so it fails like any other unknown value.
        default: // malformed aAlterMode.
            oLog.error("Could not execute alterRoleList, the " +
            "aAlterMode parameter has invalid value: " + aAlterMode);
            throw new PRSecurityException("Could not execute alterRoleList, the " +
            "aAlterMode parameter has invalid value: " + aAlterMode);
    }

    // Every role change clears all cached access entries, since each was built from the old role
    // list.
    mCustomAccessCache.clear();
    return true;  
  }

  /**
   * Returns the list of roles associated with this CustomApplicationContext.
   */
  public java.util.List getRoles(){ 
    if (mCustomRoleList != null){
        // Returns a snapshot, so later role edits do not show through a list already handed out.
        return Collections.unmodifiableList(new ArrayList(mCustomRoleList));
    }
    else{
        return mParent.getRoles();
    }

  }

  public boolean alterRuleSetEntry(String aOriginal, String aReplacement){

    if(mOriginalRuleSetList == null){
      mOriginalRuleSetList = mRuleSetList;
      try{
          mRuleSetList = new RulesetList(mRuleSetList, mRuleSetList.getLocale());
      }catch (InvalidLocaleException ilEx){
          oLog.error("Error creating RuleSet list with locale "
                  + mRuleSetList.getLocale() + ", despite it being created"
                  + " correctly earlier");
      }
    }

    // The copy-on-write step above has already run, so even a rejected call leaves the list marked
    // as customized.
    if(aOriginal == null || aOriginal.trim().equals("")){
      oLog.debug("Attempted to alter RuleSet list, but no original specified.");
      return false;
    }else if (aReplacement == null || aReplacement.trim().equals("")){
      oLog.debug("Attempted to alter RuleSet list, but no replacement " +
                  "specified.");
      return false;
    }

    RuleSetSpecificationImpl rssiOriginal;

    try{
      rssiOriginal = 
        RuleSetSpecificationImpl.getInstance(aOriginal);

      // Matching uses the full specification parsed from aOriginal; if it is not found, the method
      // returns false and the list is not rehashed.
      int nOrigIndex = mRuleSetList.indexOf(rssiOriginal);

      if(nOrigIndex == -1){

        if(oLog.isDebugEnabled()){
          oLog.debug("RuleSet " + aOriginal + " not found in RuleSet list");
        }

        return false; //original not found, do not alter
      }

      /* REPLACEMENT */
      mRuleSetList.replaceEntry(
        nOrigIndex, 
        RuleSetSpecificationImpl.getInstance(aReplacement)
      );

    }catch(BadRulesetException brEx){
      throw new PRSecurityException("Bad RuleSet Exception during replace: " + 
          brEx.getMessage());
    }

    mCustomContext.setHash(
        PRCryptoUtils.digestString(mRuleSetList.toString())
    );

    return true;
  }

  public void applyApplicationProperties(PRThread aThread){
    mParent.applyApplicationProperties(aThread);
  }

  public int getChangeCount() {
    // This is a fast path: when the parent has not changed since the last call, the cached count
    // is returned.
    if (mParent.getChangeCount() == mChangeCount)
        return mChangeCount;
    
    // A customized list is kept as is, and mChangeCount is not advanced, so each later call sees
    // the difference again.
    if(mOriginalRuleSetList == null){  // RuleSet list is not customized
        mChangeCount = mParent.getChangeCount();
        try{
          mRuleSetList = 
              RulesetList.getReadOnlyList(
                mParent.getRuleSetList(), mPersonalRuleSetName != null 
                    ? RuleSetSpecificationImpl.getInstance(mPersonalRuleSetName)
                    : null, false
          );
        }catch(BadRulesetException brsEx){
          throw new PRRuntimeException("Encountered Bad RuleSet definition when "+
              "updating a pre-existing list", brsEx);
        }catch(InvalidLocaleException ilEx){
          throw new PRRuntimeException("Encountered Invalid Locale when " +
              "updating a pre-existing RuleSet list", ilEx);
        }

        mCustomContext.setHash(
            PRCryptoUtils.digestString(mRuleSetList.toString())
        );

        // After a rebuild, the requestor's authorization context on the current thread is
        // refreshed.
        PRThread prtHandle = ThreadContainer.get();

        ((Authorization)prtHandle.getRequestor().getAuthorizationHandle()).
        refreshAuthorizationContext(prtHandle);

    }

    return mChangeCount;
  }

  /**
   * Returns this context's own hash for level 0 or when the RuleSet list
   * has been customized; otherwise delegates to the parent context.
   */
  public ContextHash getContextHash(int aLevel){

    // Level 0, or any level while the RuleSet list is customized, returns this context's own hash;
    // other levels use the parent's.
    if(aLevel == 0){
      return mCustomContext;
    } else if(mOriginalRuleSetList != null){
      return mCustomContext;
    } else {
      return mParent.getContextHash(aLevel);
    }
  }

  public boolean registerUse(){

    boolean bSuccessful = true;

    // Only the first registration registers with the parent, and a failed parent registration
    // leaves the count at zero.
    if(mInUseCount == 0){
      bSuccessful = mParent.registerUse();
    }

    if(bSuccessful){
      mInUseCount++;
    }

    // The count is incremented before this check, so a second registration throws with the count
    // already at 2.
    if(mInUseCount > 1){
      throw new IllegalStateException(
        "Assertion failure: a custom Authorization Context may not be registered multiple times"
      );
    }

    return bSuccessful;
  }

  public void deregisterUse(){
    // Dropping to zero releases the parent registration that registerUse took.
    mInUseCount--;

    if(mInUseCount == 0){
      mParent.deregisterUse();
    }
  }

  public List getProductionRuleSetList(){
    return mParent.getProductionRuleSetList();
  }

  public String getApplicationPath() {
    return mParent.getApplicationPath();
  }

}
