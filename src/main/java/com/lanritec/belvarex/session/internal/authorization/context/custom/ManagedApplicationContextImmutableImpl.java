/*
 * Provides a per-session authorization context layered over a parent context: it may carry its own
 * ruleset list, role list and application stack, and hands anything it does not override to the
 * parent. The constructor and restorePassivatedData bind mParent and take or rebuild the ruleset
 * list. updateDBRSLAndAppStack then recomputes the personal and common context hashes and writes
 * index data. reconstructAppStack merges a list of ruleset names into the current stack according
 * to an alter mode, and createAppInfo turns the result into a layered AppInfo chain and a
 * read-only ruleset list. passivateData and restorePassivatedData share a map keyed by field
 * names, while registerUse and deregisterUse count in-session use and pass the first registration
 * and the last release to the parent.
 */
package com.lanritec.belvarex.session.internal.authorization.context.custom;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.AppInfo.AppType;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.authorization.context.AppCentricRulesetIndexWriter;
import com.lanritec.belvarex.session.internal.authorization.context.AppInfoImpl;
import com.lanritec.belvarex.session.internal.authorization.context.ApplicationContextFactory;
import com.lanritec.belvarex.session.internal.authorization.context.ApplicationContextImmutableCommonBase;
import com.lanritec.belvarex.session.internal.authorization.context.AuthorizationContextManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.context.ContextUtils;
import com.lanritec.belvarex.session.internal.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal.AlterRulesetListPersonalRulesetTreatment;
import com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.RulesetIndexWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply getTypeForPassivation. Most queries fall back to mParent unless the matching
 * custom field (list, roles, access cache) is set.
 */
public abstract class ManagedApplicationContextImmutableImpl extends ApplicationContextImmutableCommonBase implements ManagedApplicationContext{
	private static final String VERSION = ModuleVersion.register("$Id: ManagedApplicationContextImmutableImpl.java 192380 2016-05-11 21:17:38Z devuser $");
	
	/**
	 * Leaves mParent and mRuleSetList null, so restorePassivatedData or other setup must assign
	 * them before any method that dereferences them runs.
	 */
	protected ManagedApplicationContextImmutableImpl(){
	}
	/**
	 * Starts from the parent's ruleset list. For an app-centric list it also shares the parent's
	 * AppInfo, and clears allBranchRuleset so it is derived again. The hashes are written before
	 * the shared-entry verdict is computed; both read mRuleSetList.
	 */
	protected ManagedApplicationContextImmutableImpl(IContextInternal aBase,String aPersonalRuleSetName) throws BadRulesetException{
		mParent = aBase;
		mPersonalRuleSetName = aPersonalRuleSetName;
		mRuleSetList = mParent.getRuleSetList();
		if(mRuleSetList instanceof AppCentricRulesetList){
			mRuleSetList = mParent.getRuleSetList();
			mAppInfo = mParent.getAppInfo();
			allBranchRuleset = null;
		}
		mDefineTimeWrapper = aBase.getDefineTimeWrapper();
		updateDBRSLAndAppStack();
		mValidContextForSharedEntry = getValidContextForSharedEntry();
		// The guard keeps the string concatenation off the path when info logging is disabled.
		if(oLog.isInfoEnabled()){
			String msg = StringUtils.concat(0,"Created CustomApplicationContext for ",aBase.getAccessGroupName());
			if(null != aPersonalRuleSetName){
				msg = StringUtils.concat(0, msg, " with personal rs ", aPersonalRuleSetName);
			}
			oLog.info(msg);
		}
	}
	@Override
	protected IContextInternal getParentContext(){
		return mParent;
	}
	/**
	 * Rebuilds state from a map produced by passivateData. The keys mParentName and mRuleSetList
	 * are read unconditionally, so both must be present. The personal ruleset name comes from the
	 * thread's authorization, not from the map.
	 */
	public void restorePassivatedData(PRThread aThread,Map aPassivatedState) throws InvalidLocaleException, LegacyConfigurationException, InvalidConfigurationException{
		String sParentAccessGroup = (String)aPassivatedState.get("mParentName");
		mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().activate((Map)aPassivatedState.get("mRuleSetList"));
		if(aPassivatedState.containsKey("mOriginalRuleSetList")){
			mOriginalRuleSetList  = PREngineProvider.getExec().getStaticRulesetList().activate((Map)aPassivatedState.get("mOriginalRuleSetList"));
		}
		// A restored role list needs a fresh, empty access cache and a role hash recomputed
		// against the requestor's tenant ID hash; these three fields are set together.
		if(aPassivatedState.containsKey("mCustomRoleList")){
			mCustomRoleList = (List)aPassivatedState.get("mCustomRoleList");
			mCustomAccessCache = new HashMap();
			mEncodedRoleList = ContextUtils.calculateRoleHash(aThread,mCustomRoleList,((IPRRequestor)aThread.getRequestor()).getTenantIDHash());
			}
		mPersonalRuleSetName = aThread.getAuthorization().getPersonalRuleSetName();
		// A parent other than the bootstrap group is looked up in the global cache and must accept
		// registerUse. If it refuses, the loop fetches again. If the cache returns the bootstrap
		// context itself, the loop exits and the bootstrap context stays the parent without being
		// registered.
		if(!sParentAccessGroup.equals(ApplicationContextFactory.getBootstrapContext().getAccessGroupName())){
			mParent = (IContextInternal)ApplicationContextFactory.getBootstrapContext();
			boolean bSuccess = false;
			LocalizedApplicationContext lac = null;
			while(!bSuccess){
				lac = GlobalContextCache.getInstance().getLocalizedApplicationContext(aThread,sParentAccessGroup,((IPRRequestor)aThread.getRequestor()).getSpecializations());
				if(lac ==mParent){
					break;
				}
				bSuccess = lac.registerUse();
				if(bSuccess){
					mParent = lac;
				}
			}
			// With a non-empty personal ruleset name, the localized parent is wrapped in a
			// personal context. If that fails, the error is logged and the parent stays as the
			// loop left it.
			if(null != mPersonalRuleSetName && mPersonalRuleSetName.length()>0){
				try {
					mParent = ApplicationContextFactory.createPersonalApplicationContext(lac, mPersonalRuleSetName);
				} catch (BadRulesetException badRSEx) {
					oLog.error(badRSEx, "restorePassivatedData failed to create PersonalApplicationContext for personal Ruleset named %s",mPersonalRuleSetName);
				} 
			}
		}else{
			mParent = (IContextInternal)ApplicationContextFactory.getBootstrapContext();
		}
		// The app-centric list is copied into a plain list of specs because createAppInfo reorders
		// and removes entries in place.
		if(mRuleSetList instanceof AppCentricRulesetList){
			List<RuleSetSpecification> listRSS = new ArrayList<RuleSetSpecification>();
			for(int i = 0;i<mRuleSetList.size();i++){
				listRSS.add(mRuleSetList.get(i));
			}
			
			Specializer specializer = PREngineProvider.getExec().getSpecializer();
			try{
				// A CustomApplicationContext whose ruleset names equal the parent's reuses the
				// parent's AppInfo stack instead of building its own.
				if(this instanceof CustomApplicationContext){
					if(mRuleSetList.toListOfStrings().equals(mParent.getRuleSetList().toListOfStrings())){
						if(oLog.isDebugEnabled()){
							oLog.debug("restorePassivatedData detected CustomApplicationContext where ruleset list matches PAC ruleset list; therefore using PAC appInfo stack. "+AuthorizationUtils.createDebugInfo(aThread));
						}
						mAppInfo = mParent.getAppInfo();
						allBranchRuleset = null;
					}else{
						createAppInfo(listRSS, specializer, null);
					}
				}else{
					createAppInfo(listRSS, specializer, null);
				}
			}catch(BadRulesetException brEx){
				throw new PRRuntimeException("Bad RuleSet Exception during restorePassivatedData: " + brEx.getMessage());
			}
		}
		// Both calls read the final mParent and mRuleSetList, so they must follow the parent and
		// list rebuild above.
		mValidContextForSharedEntry = getValidContextForSharedEntry();
		updateDBRSLAndAppStack();
	}
	
	/**
	 * The value is stored under mContextType in the passivated map.
	 */
	protected abstract String getTypeForPassivation();
	/**
	 * Returns null when neither an original ruleset list nor a custom role list is set; otherwise
	 * it writes the keys that restorePassivatedData reads, with the two optional keys present only
	 * when their field is non-null.
	 */
	public Map passivateData(){
		if(mOriginalRuleSetList == null&&mCustomRoleList == null){
			return null;
		}
		if(oLog.isInfoEnabled()){
			oLog.info("Passivating ManagedApplicationContext for "+mParent.getAccessGroupName());
		}
		HashMap hmContext = new HashMap();
		hmContext.put("mContextType",getTypeForPassivation());
		hmContext.put("mParentName",mParent.getAccessGroupName());
		hmContext.put("mRuleSetList",mRuleSetList.passivateData());
		if(mOriginalRuleSetList != null){
			hmContext.put("mOriginalRuleSetList",mOriginalRuleSetList.passivateData());
		}
		if(mCustomRoleList !=null){
			hmContext.put("mCustomRoleList",mCustomRoleList);
		}
		return hmContext;
	}
	/**
	 * A writable list is swapped for a read-only one the first time it is seen. The shared-entry
	 * verdict and the tenant index map are then refreshed for the new list, and later calls return
	 * the same object.
	 */
	public RulesetList getRuleSetList(){
		if(mOriginalRuleSetList == null){
			getChangeCount();
		}
		if(!mRuleSetList.isReadOnly()){
			mRuleSetList = PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mRuleSetList);
			mValidContextForSharedEntry = getValidContextForSharedEntry();
			RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList,true);
		}
		return mRuleSetList;
	}
	/**
	 * With custom roles, the lookup key is the class name, a space and the encoded role hash; for
	 * example, class "X" and hash "h1" give "X h1". The local cache is checked first, then the
	 * conclusion cache with the same key. Without custom roles, the parent is asked with the bare
	 * class name.
	 */
	public IAccessInfo getAccess(TenantIdentifier aForTenant,String aClassName,int aDepLevel,PRThread aThread){
		if(mCustomAccessCache !=null){
			String roleSettingHash = getEncodedRoleList();
			StringBuilder sb = StringBuilderFactory.acquire(256);
			String combinedKey = sb.append(aClassName).append(" ").append(roleSettingHash).toString();
			combinedKey = StringBuilderFactory.exchangeForString(sb);
			IAccessInfo aicClass = (IAccessInfo)mCustomAccessCache.get(combinedKey);
			if(aicClass != null){
				return aicClass;
			}else{
				aicClass = PREngineProvider.getExec().getConclusionCache().getAccessInfo(aForTenant,combinedKey,aDepLevel,aThread);
				return aicClass;
			}
		}
		else{
			getChangeCount();
			return mParent.getAccess(aForTenant,aClassName,aDepLevel,aThread);
		}
	}
	
	/**
	 * Each non-null cache key becomes a child page named Class_1, Class_2 and so on. The
	 * pre-increment makes numbering start at 1, and skipped null keys use no number. The order
	 * follows HashMap iteration and is unspecified.
	 */
	public ClipboardPage getAccessCacheSnapshot(PRThread aThread){
		if(mCustomAccessCache != null){
			ClipboardPage cpCache = aThread.getPage("");
			Iterator iter = mCustomAccessCache.keySet().iterator();
			ClipboardPage classPage;
			String className;
			IAccessInfo act;
			String cn;
			int idx = 0;
			while(iter.hasNext()){
				className = (String)iter.next();
				if(className != null){
					cn = "Class_"+ ++idx;
					classPage = aThread.getPage("");
					classPage.putString("className", className);
					act = (IAccessInfo)mCustomAccessCache.get(className);
					act.dump(aThread, classPage);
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
	 * A custom role list replaces the parent's roles entirely; roles are not merged.
	 */
	public boolean hasRole(String aRoleName){
		if(mCustomRoleList == null){
			return mParent.hasRole(aRoleName);
		}else{
			getChangeCount();
			return mCustomRoleList.contains(aRoleName);
		}
	}
	/**
	 * Returns a copy wrapped as unmodifiable, so callers cannot change mCustomRoleList through it.
	 * The parent's list is returned as the parent gives it.
	 */
	@SuppressWarnings("unchecked")
	public List getRoles(){
		if(mCustomRoleList != null){
			return (Collections.unmodifiableList(new ArrayList(mCustomRoleList)));
		}else{
			return mParent.getRoles();
		}
	}
	/**
	 * The flag is recomputed in the constructor, restorePassivatedData, getRuleSetList and
	 * updateToParent, not on each call.
	 */
	public boolean isValidContextForSharedEntry() {
		getChangeCount();
		return mValidContextForSharedEntry;
	}
	
	public Set<String> getAllSpecializedRuleSetListForFirstAncestorApplication(){
		synchronized(this){
			return mParent.getAllSpecializedRuleSetListForFirstAncestorApplication();
		}
	}
	
	public void applyApplicationProperties(IPRThread aThread,boolean aSkipReplaceApplicationPage){
		mParent.applyApplicationProperties(aThread, aSkipReplaceApplicationPage);
	}
	
	/**
	 * Re-resolves the parent by its access group name and bumps the change counter. The state is
	 * then re-derived from the parent when no original list is set or when the list kind no longer
	 * matches the app-centric setting. If resolution throws one of the three caught exceptions,
	 * the method returns normally and mParent keeps its old value.
	 */
	public void updateParentReference(PRThread aThread){
		
		try{
			IContextInternal old = mParent;
			mParent = (IContextInternal)AuthorizationContextManagerImpl.getInstance().getContext(aThread,mParent.getAccessGroupName());
			if(oLog.isDebugEnabled() && (mParent !=old)){
				oLog.debug("ManagedApplicationContextImmutableImpl.updateParentReference(), old parent= "+old+" new parent= "+mParent+AuthorizationUtils.createDebugInfo(aThread));
			}
			mChangeCount++;
		
			// The two checks cover a non-app-centric original list under app-centric support, and
			// the reverse.
			if( (mOriginalRuleSetList== null) ||	switchRaToAc()||switchAcToRa()){
				updateToParent();
			}
		}catch(BadRulesetException brsExp){
		}catch(LegacyConfigurationException lcExp){
		}catch(InvalidConfigurationException icExp){
		}
	}
	public int getChangeCount(){
		return mChangeCount;
	}
	
	/**
	 * Under app-centric support, the list, AppInfo and define-time wrapper are shared with the
	 * parent. Otherwise a normalized read-only list is built from the parent's list plus the
	 * personal ruleset spec, or null if no name is set. The return value is 0 on every path that
	 * returns.
	 */
	protected int updateToParent(){
		try{
			if(supportsAppCentric()){
				if(oLog.isDebugEnabled()){
					oLog.debug("ManagedApplicationContextImmutableImpl.updateToParent() "+AuthorizationUtils.createDebugInfo((IPRThread)(ThreadContainer.get())));
				}
				mRuleSetList = mParent.getRuleSetList();
				mAppInfo = mParent.getAppInfo();
				allBranchRuleset = null;
				mDefineTimeWrapper = mParent.getDefineTimeWrapper();
			}else{
				mRuleSetList = 
						PREngineProvider
								.getExec()
								.getStaticRulesetList()
								.getNormalizedReadOnlyList(
										mParent.getRuleSetList(),
										(mPersonalRuleSetName == null) ? null
												: PREngineProvider
														.getExec()
														.getRuleSetSpecificationCache()
														.getInstance(
																mPersonalRuleSetName),
										false); 
			}
		}catch(BadRulesetException brsEx){
			// Unlike restorePassivatedData, this wraps the original exception as the cause.
			throw new PRRuntimeException("Encountered Bad RuleSet definition when updating a pre-existing list", brsEx);
		}
		mValidContextForSharedEntry = getValidContextForSharedEntry();
		updateDBRSLAndAppStack();
		// ThreadContainer may hold no thread outside request processing; clipboard state is
		// rebuilt only when one is present.
		IPRThread thread = (IPRThread)ThreadContainer.get();
		if(thread != null){
			((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).rebuildClipboardState(thread);
			
		}
		return 0;
	}
	private boolean switchRaToAc(){
		return supportsAppCentric() && !(mOriginalRuleSetList instanceof AppCentricRulesetList);
	}
	private boolean switchAcToRa(){
		return mOriginalRuleSetList instanceof AppCentricRulesetList && !supportsAppCentric();
	}
	/**
	 * Level 0 always answers with the personal hash. Other levels use this context's common hash
	 * only when an original ruleset list marks the list as customized, and otherwise ask the
	 * parent.
	 */
	public ContextHash getContextHash(int aLevel)
	{
		if(aLevel ==0){
			return mCustomPersonalContext;
		}else
		{
			if(mOriginalRuleSetList != null){
				return mCustomCommonContext;
			}else{
				return mParent.getContextHash(aLevel);
			}
		}
	}
	/**
	 * Only the first registration is passed to the parent. If the parent refuses, the count stays
	 * unchanged and false is returned. A second call skips the parent, increments the count to 2
	 * and then raises IllegalStateException.
	 */
	public boolean registerUse(){
		boolean bSuccessful = true;
		if(mInSessionUseCount == 0){
			bSuccessful = mParent.registerUse();
		}
		if(bSuccessful){
			mInSessionUseCount++;
		}
		if(mInSessionUseCount >1){
			throw new IllegalStateException("Assertion failure: a custom Authorization Context may not be registered multiple times");
		}
		return bSuccessful;
	}
	/**
	 * Agent releases decrement only when the count is above 1, and non-agent releases always
	 * decrement. For example, count 1 with an agent call stays at 1, while count 1 with a
	 * non-agent call drops to 0 and releases the parent as a non-agent.
	 */
	public void deregisterUse(boolean aIsAgent){
		if(!aIsAgent || mInSessionUseCount >1){
			--mInSessionUseCount;
		}
		if(mInSessionUseCount ==0){
			mParent.deregisterUse(false);
		}
	}
	/**
	 * The own role hash is valid only together with mCustomRoleList; both are set in
	 * restorePassivatedData.
	 */
	public String getEncodedRoleList()
	{
		if(mCustomRoleList == null){
			return mParent.getEncodedRoleList();
		}else{
			return mEncodedRoleList;
		}
	}
	
	/**
	 * Asks ContextUtils whether the current ruleset names include the first ancestor application's
	 * rulesets and versions. Because it reads mParent and mRuleSetList, both must be assigned
	 * before it runs. A false verdict is logged with the full list when info logging is on.
	 */
	protected boolean getValidContextForSharedEntry()
	{
		boolean verdict = PREngineProvider.getSession().static_ContextUtils().doesRuleSetListHasFirstAncestorApplicationRuleSets(getFirstAncestorApplicationRuleSetsAndVersion(),mRuleSetList.toListOfStrings());
		//Log if failed and info if enabled
		if(!verdict && oLog.isInfoEnabled()){
			oLog.info(StringUtils.concat(0, "Invalid configuration: application context defined by access Group(",mParent.getAccessGroupName(),") and Application:Version(",
					                            mParent.getApplicationName(),":",mParent.getApplicationVersion(),") defines one or more ruleset that override ruleset(s) in ancestor BelvaRex:",
					                            getFirstAncestorApplicationRuleSetsAndVersion(),"\"; RuleSetList=",mRuleSetList.toListOfStrings().toString()));
		}
		return verdict;
	}
	
	public IAuthorizationContext getBuiltOnApplicationContext()
	{
		return (IAuthorizationContext)(mParent);
	}
	
	/**
	 * Replaced by restorePassivatedData and updateParentReference; most getters fall back to it.
	 */
	protected IContextInternal mParent;
	protected RulesetList mRuleSetList;
	/**
	 * A non-null value marks the list as customized; passivateData, getContextHash,
	 * updateParentReference and getRuleSetList test it.
	 */
	protected RulesetList mOriginalRuleSetList = null;
	/**
	 * When non-null, it replaces the parent's roles and selects the local access cache and role
	 * hash.
	 */
	protected List mCustomRoleList = null;
	protected String mEncodedRoleList = null;
	protected Map mCustomAccessCache = null;
	protected String mPersonalRuleSetName = null;
	/**
	 * Answers level 0 of getContextHash; both hashes are set in updateDBRSLAndAppStack.
	 */
	protected ContextHash mCustomPersonalContext = new ContextHash();
	protected ContextHash mCustomCommonContext = new ContextHash();
	/**
	 * Counts in-session registrations; a transition from 0 registers with the parent, and a return
	 * to 0 releases it.
	 */
	private int mInSessionUseCount = 0;
	protected boolean mValidContextForSharedEntry = false;
	/**
	 * Bumped in updateParentReference and read through getChangeCount.
	 */
	protected volatile int mChangeCount = 0;
	private static final LogHelper oLog  = new LogHelper(ManagedApplicationContextImmutableImpl.class);
	
	/**
	 * Alter modes: 0 prepends, 1 appends, 2 removes, 3 trims the stack down to a given ruleset,
	 * and 4 replaces the whole list. In mode 4, a name list equal to the parent's list drops the
	 * customization and takes the parent's list, AppInfo and personal ruleset name, if the parent
	 * has one.
	 */
	protected boolean reconstructAppStack(int aAlterMode, List rssUnknownList, AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment) throws BadRulesetException{
		if(aAlterMode ==4){
			List listStrings = mParent.getRuleSetList().toListOfStrings();
			if(oLog.isDebugEnabled()){
				oLog.debug("ManagedApplicationContextImmutableImpl.reconstructAppStack() "+AuthorizationUtils.createDebugInfo((IPRThread)(ThreadContainer.get()))+" parent rulesetlist="+listStrings+", rssUnknownList= "+rssUnknownList);
			}
			if(rssUnknownList.equals(listStrings) ){
				mRuleSetList = mParent.getRuleSetList();
				mOriginalRuleSetList = null;
				if(mParent instanceof PersonalApplicationContext){
					mPersonalRuleSetName = 	((PersonalApplicationContext) mParent).getPersonalRuleSetName();
				}else if(mParent instanceof SnapshotApplicationContext){
					mPersonalRuleSetName = ((SnapshotApplicationContext)mParent).getPersonalRuleSetName();
				}else {
					mPersonalRuleSetName = null;
				}
				mAppInfo = mParent.getAppInfo();
				allBranchRuleset = null;
				return true;
			}
		}
		
		// Unconvertible names are dropped, and personal specs are dropped unless the treatment
		// allows a different personal ruleset, in which case only the first one is kept. Input
		// that is empty after deduplication leaves the stack unchanged.
		List<RuleSetSpecification> listRSSInput = getRulesetSpecsFromStringList(rssUnknownList, aPersonalRsTreatment);
		PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(listRSSInput);
		if(listRSSInput.isEmpty()){
			return true; //No changes
		}
		List<RuleSetSpecification> listRSS = new ArrayList<RuleSetSpecification>();
		
		Specializer specializer = PREngineProvider.getExec().getSpecializer();
		
		adjustPersonalRulesetsPerTreatment(aPersonalRsTreatment, listRSSInput,aAlterMode,null);
		AppInfo appInfo = mAppInfo;
		// Walks the stack from the top down, collecting Basic and Production layers. The Personal
		// layer is included only for modes 2 and 3, and only when not stripping. Mobile and
		// localized layers are skipped because createAppInfo derives them again.
		do{
			if(appInfo.getAppType()== AppType.Basic || appInfo.getAppType() == AppType.Production || 
					(appInfo.getAppType() == AppType.Personal && aPersonalRsTreatment != AlterRulesetListPersonalRulesetTreatment.STRIP_PERSONAL && 
							((aAlterMode == 2 || aAlterMode ==3)))){
				listRSS.addAll(appInfo.getRuleSets());
			}
			appInfo = appInfo.getBuiltOn();
		}while(appInfo !=null);
		int i = 0;
		int j = 0;
		RuleSetSpecification rssInput = null;
		RuleSetSpecification rss = null;
		int index;
		switch(aAlterMode){
		// Entries with the same name are removed whatever their version, then the inputs go to the
		// front in order. For example, stack [A:01, B:01] with input [B:02] gives [B:02, A:01].
		// Scanning backwards keeps the index valid while entries are removed.
		case 0:
			for(i = 0;i<listRSSInput.size();i++){
				rssInput = listRSSInput.get(i);
				for(j = listRSS.size();j>0;j--){
					rss = listRSS.get(j-1);
					if(rss.getName().equals(rssInput.getName())){
						listRSS.remove(rss);
					}
				}
			}
			listRSS.addAll(0,listRSSInput);
			break;
		// Same name-based removal as mode 0, but the inputs go at the end: [A:01, B:01] with input
		// [B:02] gives [A:01, B:02].
		case 1:
			for(i = 0;i<listRSSInput.size();i++){
				rssInput = listRSSInput.get(i);
				for(j = listRSS.size();j>0;j--){
					rss = listRSS.get(j-1);
					if(rss.getName().equals(rssInput.getName())){
						listRSS.remove(rss);
					}
				}
			}
			listRSS.addAll(listRSSInput);
			break;
		// Removes only exact spec matches, one occurrence per input; a different version of the
		// same name stays.
		case 2:
			for(i = 0;i<listRSSInput.size();i++){
				listRSS.remove((RuleSetSpecification)listRSSInput.get(i));
			}
			break;
		// Each input found in the list loses everything above it and becomes the top. For example,
		// [A, B, C] with input [B] finds index 1, removes one entry and gives [B, C]. Later inputs
		// are searched in the shortened list.
		case 3:
			for(i = 0;i<listRSSInput.size();i++){
				index = listRSS.indexOf((RuleSetSpecification)listRSSInput.get(i));
				if(index >=0){
					for(;index >0;index--){
						listRSS.remove(0);
					}
				}
			}
			break;
		case 4:
			listRSS.clear();
			listRSS.addAll(listRSSInput);
			break;
		// Any other mode is logged and raised as PRSecurityException before the stack is touched.
		default:
			oLog.error("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: "+aAlterMode);
			throw new PRSecurityException("Could not execute alterRuleSetList, the aAlterMode parameter has invalid value: "+aAlterMode);
		}
		// The personal name becomes the first personal spec in the result, or null when there is
		// none.
		setPersonalRSBasedUponRSL(listRSS);
		
		createAppInfo(listRSS,specializer,null);
		return true;
	}
	
	/**
	 * Seeds the stack from the parent's Basic and Production layers, using the given
	 * specializations instead of those derived in createAppInfo.
	 */
	protected void createInitialAppInfo(UserSpecializations specializations) throws BadRulesetException{
		List<RuleSetSpecification> listRSS = new ArrayList<RuleSetSpecification>();
		Specializer specializer = PREngineProvider.getExec().getSpecializer();
		AppInfo appInfo = mParent.getAppInfo();
		do{
			if(appInfo.getAppType()== AppType.Basic || appInfo.getAppType() == AppType.Production){
				listRSS.addAll(appInfo.getRuleSets());					
			}
			appInfo = appInfo.getBuiltOn();
		}while(appInfo !=null);
		createAppInfo(listRSS,specializer,specializations);
	}
	
	/**
	 * Deduplicates, then places the base ruleset named in the code (matched case-insensitively)
	 * last, appending it if absent. The personal spec is removed here so that it can appear only
	 * as its own top layer.
	 */
	protected void createAppInfo(List<RuleSetSpecification> listRSS,Specializer specializer,UserSpecializations specializations) throws BadRulesetException{
		PREngineProvider.getExec().getStaticRulesetList().removeRuleSetDuplicates(listRSS);
		boolean baseRSIncluded = false;
		RuleSetSpecification rss;
		int i;
		for(i = listRSS.size()-1;i >=0;i--){
			rss = listRSS.get(i);
			if(rss.getName().compareToIgnoreCase("Pega-RULES")==0){
				baseRSIncluded = true;
				if(i != listRSS.size()-1){
					listRSS.remove(i);
					listRSS.add(rss);
				}
				break;
			}
		}
		if(!baseRSIncluded){
			RuleSetSpecification baseRS = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES");
			listRSS.add(baseRS);
		}
		RuleSetSpecification personalRuleset = null;
		if(mPersonalRuleSetName !=null){
			personalRuleset = PREngineProvider.getExec().getStaticRulesetList().convert(mPersonalRuleSetName);
			if(null != personalRuleset){
				listRSS.remove(personalRuleset);
			}
		}
		// Descends to the bottom layer of the parent's AppInfo chain, whose rulesets serve as the
		// reference base stack.
		AppInfo parentAppInfoBase = mParent.getAppInfo();
		while(parentAppInfoBase.getBuiltOn() !=null){
			parentAppInfoBase = parentAppInfoBase.getBuiltOn();
			if(null == parentAppInfoBase){
				break;
			}
		}
		List<RuleSetSpecification> listRSSParentBase;
		boolean baseStackChanged = false;
		listRSSParentBase = parentAppInfoBase.getRuleSets();
		RuleSetSpecification rssParent;
		// Compares the tail of listRSS with the parent's base rulesets from the bottom up. For
		// example, a parent base [X:01, Base:08] and a list ending [X:01, Base:08] is unchanged;
		// the base layer takes the parent's rulesets, and the rest become the non-base layer. A
		// mismatch or a shorter list puts everything in the base layer.
		if(listRSS.size()>=listRSSParentBase.size()){
			int ndxBase = listRSS.size()-1;
			for(i = listRSSParentBase.size()-1;i>=0;i--){
				rssParent = listRSSParentBase.get(i);
				rss = listRSS.get(ndxBase--);
				if(!rssParent.compareNameAndMajorVersion(rss)){
					baseStackChanged = true;
					break;
				}else if(rssParent.compareTo(rss)!=0){
					baseStackChanged = true;
					break;
				}
			}
		}else{
			baseStackChanged = true;
		}
		List<RuleSetSpecification> listRSSBase = new ArrayList<RuleSetSpecification>();
		List<RuleSetSpecification> listRSSNonBase = new ArrayList<RuleSetSpecification>();
		if(!baseStackChanged){
			listRSSBase.addAll(listRSSParentBase);
			listRSSNonBase.addAll(listRSS);
			listRSSNonBase.removeAll(listRSSParentBase);
		}else{
			listRSSBase.addAll(listRSS);
		}
		// Without explicit specializations, the current list's specializations are used. They are
		// overridden by a localized parent's, whether reached directly, through a personal
		// context, or through a snapshot over a personal context.
		UserSpecializations userSpecializations = specializations;
		if(userSpecializations == null){
			userSpecializations = mRuleSetList.getSpecializations();
			if(mParent instanceof PersonalApplicationContext){
				LocalizedApplicationContext lac = (LocalizedApplicationContext) ((PersonalApplicationContext) mParent).getBuiltOnApplicationContext();
				userSpecializations = lac.getSpecializations();
			}else if(mParent instanceof LocalizedApplicationContext){
				userSpecializations = ((LocalizedApplicationContext) mParent).getSpecializations();
			}else if(mParent instanceof SnapshotApplicationContext && ((SnapshotApplicationContext)mParent).getBuiltOnApplicationContext() instanceof PersonalApplicationContext){
				LocalizedApplicationContext lac = (LocalizedApplicationContext) ((PersonalApplicationContext)((SnapshotApplicationContext)mParent).getBuiltOnApplicationContext()).getBuiltOnApplicationContext();
				userSpecializations = lac.getSpecializations();
			}
		}
		// Chain from the bottom up: CAC_BASE, CAC, CAC_MOB, CAC_LOC, then CAC_PER when there is a
		// personal ruleset. The mobile and localized layers are specialized from the full listRSS,
		// and the final read-only list is built from the top layer.
		AppInfo appInfo= new AppInfoImpl("CAC_BASE", mParent.getAppInfo().getVersion(),mParent.getAppInfo().getTenantIDHash(),listRSSBase,null,null,AppInfo.AppType.Basic);
		appInfo= new AppInfoImpl("CAC", mParent.getAppInfo().getVersion(),mParent.getAppInfo().getTenantIDHash(),listRSSNonBase,null,appInfo,AppInfo.AppType.Basic);		
		List<RuleSetSpecification> mobilizedRSSList = specializer.getSpecializedMobileList(listRSS,userSpecializations,false);
		List<RuleSetSpecification> localizedRSSList = specializer.getSpecializedLocalizeList(listRSS,userSpecializations);
		appInfo = new  AppInfoImpl("CAC_MOB",mParent.getAppInfo().getVersion(),mParent.getAppInfo().getTenantIDHash(),mobilizedRSSList,null,appInfo,AppInfo.AppType.Mobile);
		mAppInfo = new AppInfoImpl("CAC_LOC",mParent.getAppInfo().getVersion(),mParent.getAppInfo().getTenantIDHash(),localizedRSSList,null,appInfo,AppInfo.AppType.Localized);
		if(personalRuleset !=null){
			mAppInfo = new AppInfoImpl("CAC_PER",mParent.getAppInfo().getVersion(),mParent.getAppInfo().getTenantIDHash(),personalRuleset,mAppInfo,AppInfo.AppType.Personal);
		}
		allBranchRuleset = null;
		mRuleSetList =PREngineProvider.getExec().getStaticRulesetList().getReadOnlyList(mAppInfo,userSpecializations);
		
	}
	/**
	 * With a personal ruleset, the personal hash covers the full list and the common hash covers a
	 * copy without the personal entry. Only that copy's hash goes to the database, and the copy
	 * keeps mRuleSetList itself unchanged. Without a personal ruleset, both hashes are equal.
	 */
	protected void updateDBRSLAndAppStack()
	{
		if(mRuleSetList.hasPersonal()){
			mCustomPersonalContext.setHash(mRuleSetList.getLocalizedHash());
			RulesetList rslRef = mRuleSetList.copy();
			if(rslRef instanceof AppCentricRulesetList){
				rslRef = ((AppCentricRulesetList) rslRef).getNonPersonalRSL();
			}else{
				rslRef.delete(rslRef.getPersonalRuleset());
			}
			mCustomCommonContext.setHash(rslRef.getLocalizedHash());
			RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(rslRef, true);
			RulesetIndexWriter.writeRuleSetListHashToDB(rslRef);
		}else{
			mCustomPersonalContext.setHash(mRuleSetList.getLocalizedHash());
			mCustomCommonContext.setHash(mRuleSetList.getLocalizedHash());
			RulesetIndexWriter.writeRuleSetListHashToDB(mRuleSetList);
		}
		
		RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(mRuleSetList,true);
		AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(this);
	}
	/**
	 * Null or empty input is returned as given, so callers must handle null. Other names are
	 * converted to specs in order.
	 */
	protected List<RuleSetSpecification> getRulesetSpecsFromStringList(List inputList,AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment)
	{
		if(inputList == null || inputList.size()==0){
			return inputList;
		}
		List<RuleSetSpecification> rslt = new ArrayList<RuleSetSpecification>(inputList.size()); 
		RuleSetSpecification firstPersonalRS = null;
		for(int i = 0;i < inputList.size();i++){
			RuleSetSpecification rss = PREngineProvider.getExec().getStaticRulesetList().convert(((String)inputList.get(i)));
			if(rss !=null && aPersonalRsTreatment == AlterRulesetListPersonalRulesetTreatment.ALLOW_DIFFERENT_PERSONAL ){
				if(!rss.isPersonal()){
					rslt.add(rss);
				}else if(firstPersonalRS == null){
					rslt.add(rss);
					firstPersonalRS = rss;
				}
			} else if(rss !=null && !rss.isPersonal()){
				rslt.add(rss);
			}			
		}
		return rslt;
	}
	
	/**
	 * Removes the current personal spec from the given list. When the list is null, input lists
	 * need no removal because getRulesetSpecsFromStringList already filtered personal specs.
	 */
	private void clearPersonalRuleset(AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment, RulesetList rulesetListToAlter){
		if(rulesetListToAlter !=null && mPersonalRuleSetName != null){
			RuleSetSpecification persRss = PREngineProvider.getExec().getStaticRulesetList().convert(mPersonalRuleSetName);
			rulesetListToAlter.delete(persRss);
		}
	}
	/*
	 * Prepends the personal RS per the given treatment, either to rulesetListToAlter or, when that is null, to listRSSInput
	 */
	private void resetPersonalRulesetAsNeeded(AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment,List<RuleSetSpecification> listRSSInput,RulesetList rulesetListToAlter,String personalRulesetToAdd)
	{
		// KEEP_PERSONAL takes the personal ruleset of a personal parent, directly or under a
		// snapshot. If there is none, nothing is added. The duplicate check applies only to the
		// input-list path.
		if(aPersonalRsTreatment == AlterRulesetListPersonalRulesetTreatment.KEEP_PERSONAL){
			PersonalApplicationContext pac = null; 
			if(mParent instanceof PersonalApplicationContext){
				pac = ((PersonalApplicationContext) mParent);
			}else if(mParent instanceof SnapshotApplicationContext && ((SnapshotApplicationContext)mParent).getBuiltOnApplicationContext() instanceof PersonalApplicationContext){
				pac = (PersonalApplicationContext)((SnapshotApplicationContext)mParent).getBuiltOnApplicationContext();
			}
			if(null != pac && null != pac.getPersonalRuleSetName()){
				RuleSetSpecification persRss = PREngineProvider.getExec().getStaticRulesetList().convert(pac.getPersonalRuleSetName());
				if(rulesetListToAlter != null){
					rulesetListToAlter.prepend(persRss);
				}else if(null != listRSSInput && !listRSSInput.contains(persRss)){
					listRSSInput.add(0, persRss);
				}
			}
		}
		// ALLOW_DIFFERENT_PERSONAL adds the personal name found in the input, which may differ
		// from the parent's.
		if(aPersonalRsTreatment == AlterRulesetListPersonalRulesetTreatment.ALLOW_DIFFERENT_PERSONAL && null != personalRulesetToAdd){
			RuleSetSpecification persRss = PREngineProvider.getExec().getStaticRulesetList().convert(personalRulesetToAdd);
			if(rulesetListToAlter != null){
				rulesetListToAlter.prepend(persRss);
			}else if(null != listRSSInput && !listRSSInput.contains(persRss)){
				listRSSInput.add(0, persRss);
			}
		}
	}
	
	/**
	 * STRIP_PERSONAL removes the personal ruleset and stops. ALLOW_DIFFERENT_PERSONAL without a
	 * personal entry in the input clears it and stops, except in modes 2 and 3. Modes 2 and 3
	 * never add one, since they only remove from the existing stack.
	 */
	protected void adjustPersonalRulesetsPerTreatment(AlterRulesetListPersonalRulesetTreatment aPersonalRsTreatment, List<RuleSetSpecification> listRSSInput,int aAlterMode, RulesetList rulesetListToAlter)
	{
		String persRsFromInputList = null;
		switch(aPersonalRsTreatment){
		case STRIP_PERSONAL:
			clearPersonalRuleset(aPersonalRsTreatment,rulesetListToAlter);
			return;
		case ALLOW_DIFFERENT_PERSONAL:
			for(RuleSetSpecification one : listRSSInput){
				if(one.isPersonal()){
					persRsFromInputList = one.getName();
					break;
				}
			}
			if(null == persRsFromInputList){
				if(aAlterMode !=2 && aAlterMode !=3){
					clearPersonalRuleset(aPersonalRsTreatment,rulesetListToAlter);
					return;
				}
			}
			break;
		}
		//Add/re-add as needed
		if(aAlterMode !=2 && aAlterMode !=3){
			resetPersonalRulesetAsNeeded(aPersonalRsTreatment,listRSSInput, rulesetListToAlter, persRsFromInputList);
		}
	}
	/**
	 * Takes the first personal spec in list order, so later personal entries are ignored.
	 */
	private void setPersonalRSBasedUponRSL(List<RuleSetSpecification> aRSL){
		String persRsFromInputList = null;
		for(RuleSetSpecification one : aRSL){
			if(one.isPersonal()){
				persRsFromInputList = one.getName();
				break;
			}
		}
		mPersonalRuleSetName = persRsFromInputList;
	}
	public String getPersonalRuleSetName()
	{
		return mPersonalRuleSetName;
	}
}
