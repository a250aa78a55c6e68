package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.ISessionAuthorization;
import com.lanritec.belvarex.session.external.authorization.PersonalRuleSetData;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.context.ApplicationContextFactory;
import com.lanritec.belvarex.session.internal.authorization.context.AuthorizationContextManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.context.BasicApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.LegacyContext;
import com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.SnapshotApplicationContext;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the authorization state (access groups, application contexts and
 * their hash information) for the requestor that owns it.
 * 
 * <p>
 * Changes to this state are first enqueued (enqueueDefaultContext/enqueueChange)
 * and then applied together by makeStateTransition, which rebuilds the context
 * cache, the hash information and the requestor's security snapshot page.
 * </p>
 */
public class SessionAuthorization implements ISessionAuthorization {
    private static final String VERSION = ModuleVersion.register("$Id: SessionAuthorization.java 192380 2016-05-11 21:17:38Z builder $");
	
	private	static final LogHelper	oLog	= new LogHelper(SessionAuthorization.class);
	
	/**
	 * How ruleset list updates are applied to the contexts of a requestor.
	 */
	public static enum RuleSetListUpdateBehavior {
		/**
		 * Default behavior.
		 */
		Eager,

		/**
		 * Freezes the context of each access group into a snapshot context
		 * when the session authorization state is rebuilt.
		 */
		FixedRequestor,
		
		/**
		 * Selected by the "threadset" setting.
		 */
		ThreadSet
		;
	}
	
	/**
	 * The constructor runs reset at once; any ruleset or configuration error is turned into a
	 * PRSecurityException, so the object is never handed back half built.
	 */
	public SessionAuthorization(IPRRequestor aRequestor, IPRThread aInitializingThread) {
		mIsBootstrap = false;
		mRequestor = aRequestor;
		
		try {
			reset(aInitializingThread,false);
		}
		catch (BadRulesetException brsEx) {
			throw new PRSecurityException("Unable to construct authorization core due to authorization failure",brsEx);
		} catch (InvalidConfigurationException icEx) {
			throw new PRSecurityException("Unable to construct authorization core due to authorization failure",icEx);
		}
	}
	
	/**
	 * The passivated map is kept as is and nothing is built until activate is called; until then
	 * the accessors see empty state.
	 */
	public SessionAuthorization(IPRRequestor aRequestor, Map aPassivatedState) {
		mIsBootstrap = false;
		mRequestor = aRequestor;
		mPassivatedState = aPassivatedState;
	}
	
	/**
	 * Builds the shared bootstrap state from the bootstrap context, with no requestor.
	 */
	private SessionAuthorization() {
		mIsBootstrap = true;
		mRequestor = null;
		
		IAuthorizationContext	iacBootstrap = ApplicationContextFactory.getBootstrapContext();
		enqueueDefaultContext(iacBootstrap);
		makeStateTransition();
	}

	/**
	 * {@inheritDoc}
	 * @see com.lanritec.belvarex.session.external.authorization.ISessionAuthorization#getAccessgroupForAlias(java.lang.String)
	 */
	@Override
	public String getAccessgroupForAlias(String aAlias) {
		return mAGInfoForSession.getAccessgroupForAlias(aAlias);
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.lanritec.belvarex.session.external.authorization.ISessionAuthorization#getDefaultAlias()
	 */
	@Override
	public String getDefaultAlias() {
		return mAGInfoForSession.getDefaultAlias();
	}
	
	/**
	 * Identifies this object's bootstrap status. A bootstrap state cannot
	 * be passivated.
	 * 
	 * @return True if it as bootstrap, false if it belongs to a requestor
	 */
	public boolean isBootstrap() {
		return mIsBootstrap;
	}

	/**
	 * Retrieves the primordial configuration object from which the 
	 * illustrations of more interesting authorization configuration 
	 * objects are originally derived.
	 * 
	 * @return The primordial configuration state
	 */
	public static final SessionAuthorization getBootstrapConfiguration() {
		return gInstance;
	}
	
	/**
	 * Passivates the top-level description of the available systems to work
	 * with and the minimal information that allows us to build up this 
	 * object when activated again to restore the state to something 
	 * mostly as it was prior to passivation.
	 * 
	 * @return The passivated map of knowledge about the access group/context(s) 
	 * composition of this object.
	 */
	public synchronized Map passivateData() {
		// The bootstrap state has no requestor and is shared, so only requestor-owned state is
		// written out.
		if (mIsBootstrap) {
			throw new IllegalStateException("Cannot passivate primordial authorization state");
		}
		Map hmPassivated = new HashMap();
		
		List alRebuildList = new ArrayList();
		Iterator iterContexts = mContextCache.values().iterator();
		while (iterContexts.hasNext()) {
			IAuthorizationContext	iacEntry = (IAuthorizationContext)iterContexts.next();
			// Each cached context type maps to one key of the passivated map: application-based
			// ones by name under "ApplicationList", snapshots as their own data under
			// "SnapshotContexts", and a legacy context only when it is the single access group.
			if (iacEntry instanceof BasicApplicationContext) {
				throw new IllegalStateException("Internal class exposed to user configuration");
			}
			else if ((iacEntry instanceof LocalizedApplicationContext)
					|| (iacEntry instanceof PersonalApplicationContext)) {
				alRebuildList.add(iacEntry.getAccessGroupName());				
			}
            else if (iacEntry instanceof CustomApplicationContext) {
                throw new IllegalStateException("Customized context should not be passivated at the requestor level");                   
            }
            else if (iacEntry instanceof SnapshotApplicationContext) {
                if(!hmPassivated.containsKey("SnapshotContexts"))
                    hmPassivated.put("SnapshotContexts", new ArrayList());
                ((ArrayList)hmPassivated.get("SnapshotContexts")).add(iacEntry.passivateData());
            }
			else if (iacEntry instanceof LegacyContext) {
				if (getAvailableAccessGroups().size() != 1) {
					throw new IllegalStateException("LegacyContext intermixed with other definitions? " + mContextCache.toString());
				}
				hmPassivated.put("LegacyContext",iacEntry.passivateData());
			}
			else {
				throw new IllegalStateException("unhandled IAuthorizationContext implementation encountered");
			}
		}
		hmPassivated.put("ApplicationList",alRebuildList);
		// The default access group name lets activate decide which restored entry becomes the
		// default again.
		hmPassivated.put("mDefaultAccessGroup", mAGInfoForSession.getDefaultAccessgroup());
		
		return hmPassivated;
	}
	
	/**
	 * Builds up this authorization map's state on the basis of the 
	 * passivated map of data. Does not fill things in any further
	 * (i.e. does not regenerate role/rule-lookups to the level attained 
	 * at the time of data passivation.)
	 * 
	 * @param aThread Processing thread
	 */
	public synchronized void activate(IPRThread aThread) {
		// A null state means this object was built with the requestor constructor and reset
		// already ran, or activate already ran once.
		if (mPassivatedState == null) {
			return;
		}
		
		String sDefaultAG = (String)mPassivatedState.get("mDefaultAccessGroup");
		
		List lstEntries = (List)mPassivatedState.get("ApplicationList");
		// Restoration picks one source in order: application names, then snapshot data, then
		// legacy data. A map holding only snapshots has an empty "ApplicationList", which is why
		// the list is checked for emptiness first.
		if (!lstEntries.isEmpty()) {
			for (int i = 0; i < lstEntries.size(); i++) {
				String sEntryName = (String)lstEntries.get(i);
				
				// sDefaultAG is assumed non-null here; a map from passivateData always holds this
				// key.
				boolean	bIsDefault = sDefaultAG.equals(sEntryName);
				try {
					IAuthorizationContext iacEntry = getContext(aThread,sEntryName);
					
					if (bIsDefault) {
						enqueueDefaultContext(iacEntry);
					}
					else {
						enqueueChange(iacEntry);
					}
				}
				catch (BadRulesetException brsEx) {
					throw new PRRuntimeException("Unable to restore passivated requestor; error in authorization activation",brsEx);
				} catch (InvalidConfigurationException icEx) {
					throw new PRRuntimeException("Unable to restore passivated requestor; error in authorization activation",icEx);
				} catch (LegacyConfigurationException lcEx) {
					throw new PRRuntimeException("Unable to restore passivated requestor; error in authorization activation",lcEx);
				}
			}
		}
        else if((ArrayList)mPassivatedState.get("SnapshotContexts")!= null) {
            List passivatedContexts =(ArrayList)mPassivatedState.get("SnapshotContexts");
            Iterator contextItr = passivatedContexts.iterator();
            while(contextItr.hasNext()) {
                SnapshotApplicationContext activatedCtx=null;
                try {
                    activatedCtx = ApplicationContextFactory.createSnapshotApplicationContext();
                    if(oLog.isDebugEnabled())
                        oLog.debug("created a new context " + activatedCtx);
                    Map passivatedData = (Map)contextItr.next();
                    activatedCtx.restorePassivatedData(aThread,passivatedData);
                }
                catch(Exception ice){
                    throw new IllegalStateException("Invalid authorization map configuration",ice);
                }
                // Snapshot access group names are compared ignoring case, unlike the application
                // branch above, which uses equals.
                if(activatedCtx.getAccessGroupName().equalsIgnoreCase(sDefaultAG))
                    enqueueDefaultContext(activatedCtx);
                else
                    enqueueChange(activatedCtx);
            }
        }
        else {
            Map	mapLegacyDef = (Map)mPassivatedState.get("LegacyContext");
            if (mapLegacyDef == null)
            {
                oLog.debug(mPassivatedState.toString());
                throw new PRRuntimeException("Unable to restore passivated requestor; error in authorization activation (no legacy context found)");
            }
            
            LegacyContext	lcPassivated = new LegacyContext(mapLegacyDef);
            // A mismatch is only logged; the legacy context still becomes the default.
            if (!lcPassivated.getAccessGroupName().equals(sDefaultAG)) 
            {
                oLog.warnForced("Mismatch in legacy context state and passivated map");
            }
            
            enqueueDefaultContext(lcPassivated);
        }

		// Cleared before the transition so a second activate call returns at once.
		mPassivatedState = null;
		makeStateTransition();
	}
	
	/**
	 * Builds up the authorization configuration from the operator
	 * configuration of an authenticated operator, or from the requestor
	 * definition for an unauthenticated runtime
	 *
	 * @param aThread Processing thread, for context resolution on multi-version
	 * stacks
	 * @param aForceUseConfig If true, the operator configuration is used even if
	 * the requestor is not authenticated
	 * 
	 * @throws BadRulesetException If an access group definition could not be applied 
	 * due to a ruleset/rule resolution configuration error
	 * 
	 * @throws InvalidConfigurationException If the requestor definition cannot be found
	 * or the declared access groups cannot be understood as part of the access group model
	 */
	public synchronized void reset(IPRThread aThread, boolean aForceUseConfig)
			throws BadRulesetException, InvalidConfigurationException {
		IAuthentication	authHandle = mRequestor.getAuthentication(false);
		// The operator record drives the configuration once the requestor is authenticated, or
		// whenever the caller forces it; otherwise the node's requestor definition is used.
		if ((authHandle != null && authHandle.isAuthenticated()) || aForceUseConfig) {
			ClipboardPage		cpOrganizationDef = mRequestor.getPage("Org");
			ClipboardPage		cpDivisionDef = mRequestor.getPage("OrgDivision");
			ClipboardPage		cpOperatorDef = mRequestor.getPage("OperatorID");
			String				sOperatorDefaultAG = cpOperatorDef.getString("pyAccessGroup");
			
			// An operator with no default access group still gets its additional groups and the
			// division and organization fallbacks in applyApplicationOperatorAuthorization.
			if (! "".equals(sOperatorDefaultAG)) {
				try {
					IAuthorizationContext	iacDefaultAG = getContext(aThread,sOperatorDefaultAG);
					enqueueDefaultContext(iacDefaultAG);
				}
				catch (LegacyConfigurationException lcEx) {
					oLog.error("Requestor definition \"" + ((IPRNode)mRequestor.getNode()).getSystemName() + "!" + mRequestor.getTypeName() + "\" specified an access group \"" + sOperatorDefaultAG,lcEx);
					
					// If this is going to be a best-effort pull, make a best-effort pull
					ProcessingStatus	ps = aThread.getStepStatus();
					if (ps != null) {
						ps.backoutWorst();
					}
					
					LegacyContext	lcBackCompat = ((Authorization)aThread.getAuthorization()).produceLegacyFromCurrent();
					
					// Processing the operator record only for a legacy-compatible ruleset/AccessGroup configuration
		        	((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).applyLegacyOperatorAuthorization(aThread, lcBackCompat, cpOrganizationDef, cpDivisionDef, cpOperatorDef);
		        	
					enqueueDefaultContext(lcBackCompat);
					
					// The legacy path finishes its own transition and returns, so the operator's
					// application access groups are not applied on top of it.
					makeStateTransition();
					return;
				}
	        	
	        	applyApplicationOperatorAuthorization(aThread,cpOrganizationDef,cpDivisionDef,cpOperatorDef);
			}
			else {
		        applyApplicationOperatorAuthorization(aThread,cpOrganizationDef,cpDivisionDef,cpOperatorDef);
			}
		}
		else {
			// A missing Data-Admin-Requestor instance fails the whole reset, whereas bad
			// individual access groups below are only logged.
			ClipboardPage	cpRequestorDef = ((PRNodeImpl)mRequestor.getNode()).getDataForRequestor(aThread);			
			if (cpRequestorDef == null) {
				throw new InvalidConfigurationException("Data-Admin-Requestor instance \"" + ((IPRNode)mRequestor.getNode()).getSystemName() + "!" + mRequestor.getTypeName() + "\" not found");
			}
			
			boolean				bUseApplications = cpRequestorDef.getBoolean("pyUseApplications");
			boolean				bTreatAsLegacy = false;
			
	        if (bUseApplications) {
				ClipboardProperty		propAccessGroups = cpRequestorDef.getProperty("pyAccessGroups");
				String					sDefaultApplication = cpRequestorDef.getString("pyDefaultAccessGroup");
	                       
		        try {
			        // The configured default access group becomes the default context
			        IAuthorizationContext iacDefaultAG = getContext(aThread,sDefaultApplication);
					enqueueDefaultContext(iacDefaultAG);
		        }
		        catch (LegacyConfigurationException lcEx) { // legacy for configured requestors
		        	oLog.error("Requestor definition \"" + ((IPRNode)mRequestor.getNode()).getSystemName() + "!" + mRequestor.getTypeName() + "\" specified a default application \"" + sDefaultApplication,lcEx);
					// If the default application cannot be resolved the requestor falls back to a
					// legacy context and its secondary access groups are skipped.
					bTreatAsLegacy = true;
				}
		        
		        if (!bTreatAsLegacy) {
					for (int i = 0; i < propAccessGroups.size(); i++) {
				        //	All other the access groups are secondary
						String	sEntry = propAccessGroups.getStringValue(i+1);
						sEntry = (sEntry == null) ? "" : sEntry.trim();
						
						if (!StringUtils.isBlank(sEntry))
						{
							try {
						        IAuthorizationContext iacSecondary = getContext(aThread,sEntry);
				    			enqueueChange(iacSecondary);
							}
							catch (LegacyConfigurationException lcEx) { // legacy for configured requestors
								oLog.error("Requestor definition \"" + ((IPRNode)mRequestor.getNode()).getSystemName() + "!" + mRequestor.getTypeName() + "\" specified an invalid access group \"" + sEntry,lcEx);
							}
						}
			        }
		        }
	        }
	        
	        if (!bUseApplications || bTreatAsLegacy) { // legacy for configured requestors
				LegacyContext	lcBaseRequestor = new LegacyContext(mRequestor);
				// The starting rulesets and guest roles are applied at level 4 of the legacy
				// context.
				lcBaseRequestor.alterRuleSetList(4, ((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).getRuleSetsFromPageList(cpRequestorDef.getProperty("pyStartingRuleSets")),false);
				lcBaseRequestor.alterRoleList(4,((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).getRolesFromPageList(cpRequestorDef.getProperty("pyGuestRoleList")));
				
				enqueueDefaultContext(lcBaseRequestor);
			}
	        
	        mEnqueuedStartingActivityChange = cpRequestorDef.getString("pyStartingActivityRequestor");
		}
		
		makeStateTransition();
	}
	
	public synchronized void dispose() {
		if (mIsBootstrap) {
			return;
		}
		
		mAGInfoForSession = new SessionAccessgroupInfo();
		Iterator<Map.Entry<String, IAuthorizationContext>> iter = mContextCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, IAuthorizationContext>	lMe = iter.next();
			IAuthorizationContext						iacEntry = lMe.getValue();
			// With a null mEnqueuedChanges no context would be released, but the field is final
			// and always set, so every cached context not still enqueued is released.
			if (mEnqueuedChanges != null && !mEnqueuedChanges.contains(iacEntry)) { // contexts that are still enqueued are not released here
				AuthorizationContextManagerImpl.getInstance().releaseContext(iacEntry, mRequestor.isAgent());
			}
		}
		
		mContextCache.clear();
		mHashInfo.clear();
	}
	
	/**
	 * Retrieves the context of an access group, matching the cache key case-sensitively.
	 * 
	 * @param aThread Processing thread
	 * @param aAccessGroup The access group name
	 * @return The authorization context of the access group
	 * @throws BadRulesetException
	 * @throws InvalidConfigurationException
	 * @throws LegacyConfigurationException
	 */
	public synchronized IAuthorizationContext getContext(IPRThread aThread, String aAccessGroup)
		throws BadRulesetException, InvalidConfigurationException,
		LegacyConfigurationException {
		return getContext(aThread, aAccessGroup, false);
	}
	
	/**
	 * Retrieves the context of an access group from the cache, the enqueued
	 * changes or the context manager, reloading dirty contexts.
	 * 
	 * @param aThread Processing thread
	 * @param aAccessGroup The access group name
	 * @param aIgnoreCase If true, cache keys are also matched ignoring case
	 * @return The authorization context of the access group
	 * @throws BadRulesetException
	 * @throws InvalidConfigurationException
	 * @throws LegacyConfigurationException
	 */
	public synchronized IAuthorizationContext getContext(IPRThread aThread, String aAccessGroup, boolean aIgnoreCase)
		throws BadRulesetException, InvalidConfigurationException,
		LegacyConfigurationException {
		
		// The cache is keyed by the exact access group name; a dirty entry that is not deleted is
		// reloaded from the context manager, and if the reload yields null the entry stays out of
		// the cache and the search goes on.
		IAuthorizationContext	iacEntry = mContextCache.get(aAccessGroup);
		if (iacEntry != null) {
			if (iacEntry instanceof IContextInternal) {
				IContextInternal	iciEntry = (IContextInternal)iacEntry;
				if (iciEntry.isDirty() && !iciEntry.isDeleted()) {
					mContextCache.remove(aAccessGroup);
					iacEntry = AuthorizationContextManagerImpl.getInstance().getContext(aThread,aAccessGroup);
					if (iacEntry != null) {
						mContextCache.put(aAccessGroup,iacEntry);
					}
				}
			}
			
			if (iacEntry != null) {
				return iacEntry;
			}
		}
		
		// Find the in-cache object even if the case of the name differs
		if (aIgnoreCase) {
			Iterator<Map.Entry<String, IAuthorizationContext>> iter = mContextCache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, IAuthorizationContext>	mEntry = iter.next();
				if (mEntry.getKey().equalsIgnoreCase(aAccessGroup)) {
					iacEntry = mEntry.getValue();
					if (iacEntry instanceof IContextInternal) {
						IContextInternal	iciEntry = (IContextInternal)iacEntry;
						if (iciEntry.isDirty() && !iciEntry.isDeleted()) {
							mContextCache.remove(mEntry.getKey());
							iacEntry = AuthorizationContextManagerImpl.getInstance().getContext(aThread,mEntry.getKey());
							if (iacEntry != null) {
								mContextCache.put(mEntry.getKey(),iacEntry);
							}
						}
					}
					
					if (iacEntry != null) {
						return iacEntry;
					}
				}
			}
		}
		
		// The access group could already be enqueued and not yet in the cache
		for (int i = 0; i < mEnqueuedChanges.size(); i++) {
			iacEntry = mEnqueuedChanges.get(i);
			// Enqueued entries are matched ignoring case
			if (iacEntry.getAccessGroupName().equalsIgnoreCase(aAccessGroup)) {
				if (iacEntry instanceof IContextInternal) {
					IContextInternal	iciEntryUpdate = (IContextInternal)iacEntry;
					if (iciEntryUpdate.isDirty() && !iciEntryUpdate.isDeleted()) {
						IAuthorizationContext	iacEntryNew = AuthorizationContextManagerImpl.getInstance().getContext(aThread,aAccessGroup);							
						if (iacEntryNew != null) {
							mEnqueuedChanges.set(i,iacEntryNew);
							iacEntry = iacEntryNew;
						}								
					}
				}
				
				if (iacEntry != null) {
					return iacEntry;
				}
			}
		}
			
		// Last resort: a context not held by this session is fetched from the shared manager,
		// which may return null.
		return AuthorizationContextManagerImpl.getInstance().getContext(aThread,aAccessGroup);
	}
	
	@Override
	public PersonalRuleSetData getPersonalRuleSetData(){
		return mPersonalRuleSetData;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.lanritec.belvarex.session.external.authorization.ISessionAuthorization#getAvailableAccessGroups()
	 */
	@Override
	public List<String> getAvailableAccessGroups() {
		return mAGInfoForSession.getAvailableAccessGroups();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.lanritec.belvarex.session.external.authorization.ISessionAuthorization#getDefaultAccessGroup()
	 */
	@Override
	public String getDefaultAccessGroup() {
		return mAGInfoForSession.getDefaultAccessgroup();
	}

	/**
	 * Replaces the access groups of the authorization model.
	 * 
	 * @param aAccessGroups The access groups to add to the list
	 * @param aNewDefault The new default access group
	 * 
	 * @throws InvalidConfigurationException If one of the access groups cannot be added
	 * @throws BadRulesetException If a ruleset error prevented the application of a 
	 * at least one of the invidual access groups to the configuration model
	 * @throws LegacyConfigurationException If an access group requires legacy handling
	 * and it is not the only access group in the list
	 */
	public synchronized void setAvailableAccessGroups(IPRThread aThread, List aAccessGroups, String aNewDefault)
    	throws InvalidConfigurationException, BadRulesetException, LegacyConfigurationException {
        
		// The default must be in the list; it is found with List.indexOf, so the match is exact
		// and case-sensitive.
		int		nDefaultIndex = aAccessGroups.indexOf(aNewDefault);		
    	if (nDefaultIndex == -1) {
    		throw new IllegalArgumentException("New default Access Group must be part of Access Group List");
    	}
    	
    	for (int i = 0; i < aAccessGroups.size(); i++) {
    		try {
		    	IAuthorizationContext	iacNewDefault = getContext(aThread,(String)aAccessGroups.get(i));
		    	if (i == nDefaultIndex) {
		    		enqueueDefaultContext(iacNewDefault);
		    	}
		    	else {
		    		enqueueChange(iacNewDefault);
		    	}
    		}
    		catch (LegacyConfigurationException lcEx) {
    			// A legacy access group is accepted only when it is the single entry; otherwise
    			// the error reaches the caller, and contexts already enqueued stay in the queue.
    			if (i != 0 || aAccessGroups.size() != 1) {
	    			throw lcEx;
    			}

    			// A single legacy access group is applied to a legacy context
    			LegacyContext lcApplied = ((Authorization)aThread.getAuthorization()).produceLegacyFromCurrent();
    	    	((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).applyLegacyAccessGroup(aThread, lcApplied, (String)aAccessGroups.get(i), true);
    			
				enqueueDefaultContext(lcApplied);    					
    		}
    	}
    	    	
    	makeStateTransition();
	}
	
	/**
	 * Determines whether an Access Group's context is one of the possible
	 * set that can be accessed at this point.
	 * 
	 * @param aEntry The Access Group to look for, a valid Access Group name
	 * @return True if it is an available Access Group, false if not
	 */
	public boolean isAnAvailableAccessGroup(String aEntry) {
		return getAvailableAccessGroups().contains(aEntry);
	}
	
	/**
	 * Determines whether an Access Group's context is one of the possible
	 * set that can be accessed at this point, ignoring the case of the Access
	 * Group name.
	 * 
	 * @param aEntry The Access Group to look for, a valid Access Group name
	 * @return True if it is an available Access Group, false if not
	 */
    boolean isAnAvailableAccessGroupIgnoreCase(String aEntry) {
	    boolean result = isAnAvailableAccessGroup(aEntry);
		if (!result) {
			List<String> availableAccessGroups = getAvailableAccessGroups();
			for (String availAG : availableAccessGroups) {
				if (availAG.equalsIgnoreCase(aEntry)) {
					return true;
				}
			}
		}
		return result;
    }
	
	/**
	 * Provides the information bag about the state of the authorization model
	 * for the owning requestor.
	 * 
	 * @return The hash information relative to this requestor's authorization
	 * footprint
	 */
	@Override
	public synchronized RequestorHashInformation getHashInfo() {
		// See the CloneReqHashInfo setting in the static initializer.
		if (gCloneRequestorHashInformation)
		{
			return mHashInfo.cloneForWebTier();
		}
		else
		{
			return mHashInfo;
		}
	}
	
	/**
	 * Puts the new context in line as the default AccessGroup.
	 * @param aContext The new default.
	 */
	private void enqueueDefaultContext(IAuthorizationContext aContext) {
		if (mEnqueuedChanges.contains(aContext)) {
			mEnqueuedChanges.remove(aContext);
		}
		
		mEnqueuedChanges.add(0,aContext);
		mEnqueuedDefault = aContext;
	}

	/**
	 * Enqueues an Access Group as viable without disturbing the default
	 * context, which if none was declared remains as a null.
	 * 
	 * @param aContext The new context being added to the enqueued state
	 */
	private void enqueueChange(IAuthorizationContext aContext) {
		if (!mEnqueuedChanges.contains(aContext)) {
			mEnqueuedChanges.add(aContext);
		}
	}

	/**
	 * Applies the configuration per the staged enqueued changes.
	 */
	private void makeStateTransition() {
		// Nothing is applied unless both a default and at least one change are enqueued;
		// enqueueDefaultContext always adds to the list, so a null default is the only way a
		// non-empty queue is skipped, and the queue is then left as it was.
		if (mEnqueuedChanges.isEmpty() || mEnqueuedDefault == null) {
			oLog.warn("Attempted to alter session authorization despite having no changes.");
			return;
		}
		
		// Shrink-JavaScript flags must be read before dispose clears mHashInfo, otherwise every
		// access group would lose its flag on each transition. Names collected here are matched
		// again below by the exact access group name.
		Set<String> shrinkJSEnabledPerAccesssGroup = new HashSet<String>(mEnqueuedChanges.size());
		for (int i = 0; i < mEnqueuedChanges.size(); i++) {
			IAuthorizationContext iacEntry = mEnqueuedChanges.get(i);
			String sAccessGroupName = iacEntry.getAccessGroupName();
			
			TenantIdentifier sTenantId = mRequestor != null ? mRequestor.getTenantIdentifier() : TenantIdentifier.oDefaultShared;
			String accessGrp = PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupName, sTenantId);
			// Both checks are needed because an access group not yet in mHashInfo has no flag to
			// read.
			boolean isShrinkJavaScriptEnabled = mHashInfo.isAccessGroupAvailable(accessGrp) && mHashInfo.getShrinkJavaScriptEnabled(accessGrp);
			
			if (isShrinkJavaScriptEnabled) {
				shrinkJSEnabledPerAccesssGroup.add(sAccessGroupName);
			}
		}
		
		// Wipe out the configuration and perform a data-parametric reset
		dispose();
		
		if (mRequestor != null) { // mRequestor will be null if this is invoked against the bootstrap configuration object 
			IAuthentication authHandle = mRequestor.getAuthentication(false);
			if (authHandle != null && authHandle.isAuthenticated() && authHandle.isRuleCheckoutAllowed()) {
				String personalRuleSetName = ((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).generatePersonalRuleSetName(authHandle.getUserName());
				String personalRuleSetHash = PREngineProvider.getExec().getPRCryptoUtils().digestString(personalRuleSetName);
				mPersonalRuleSetData = new PersonalRuleSetData(personalRuleSetName, personalRuleSetHash);
			}
			else {
				mPersonalRuleSetData = null;
			}
		} else {
			mPersonalRuleSetData = null;
		}
		
		SessionAccessgroupInfoBuilder agInfoBuilder = new SessionAccessgroupInfoBuilder();
		
		String personalRuleSetHash =  mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetHash();
		String personalRuleSetName =  mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetName();
		
		for (int i = 0; i < mEnqueuedChanges.size(); i++) {
			IAuthorizationContext iacEntry = mEnqueuedChanges.get(i);
			String sAccessGroupName = iacEntry.getAccessGroupName();
			String sAccessGroupNameUC = StringUtils.toUpperCase(null, sAccessGroupName);
			// Note this cache is cleared on every state transition.
			mContextCache.put(sAccessGroupName, iacEntry);
			boolean isShrinkJavaScriptEnabled = shrinkJSEnabledPerAccesssGroup.contains(sAccessGroupName);
			
			// Adds in the basic hash identifiers for work later.
			String requestorId = null;
			String tenantIDHash = null;
			if(mRequestor != null) {
				requestorId = mRequestor.getId();
				tenantIDHash = mRequestor.getTenantIdentifier().getTenantHash();
			}
			// Hash values are stored per access group under both the exact and upper-case context
			// map keys, so lookups match regardless of case.
			mHashInfo.setHashValues(requestorId, sAccessGroupName, PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupName, mRequestor != null ? mRequestor.getTenantIdentifier() : TenantIdentifier.oDefaultShared), PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupNameUC, mRequestor != null ? mRequestor.getTenantIdentifier() : TenantIdentifier.oDefaultShared), iacEntry.getContextHash(0), iacEntry.getContextHash(1), iacEntry.getContextHash(2), iacEntry.getContextHash(3), personalRuleSetHash, iacEntry.getApplicationPath(), isShrinkJavaScriptEnabled, tenantIDHash);
			
			agInfoBuilder.addEntry(sAccessGroupName, iacEntry.getAlias(), iacEntry.getApplicationName());
			
			String accessGroupLabel = iacEntry.getFromAccessGroupDefinition("pyLabel");
			String applicationName = iacEntry.getApplicationName();
			String applicationVersion = iacEntry.getApplicationVersion();

			GlobalContextCache.getInstance().addAccessGroupCacheInfo(sAccessGroupName, accessGroupLabel, applicationName, applicationVersion);
			
			if (iacEntry instanceof IContextInternal) {
				IContextInternal iciEntry = (IContextInternal)iacEntry;
				// A snapshot is used when either the context itself or the system-wide setting
				// asks for FixedRequestor; with the system set to FixedRequestor every internal
				// context is frozen.
				if ((iciEntry.getRuleSetListUpdateBehavior() == RuleSetListUpdateBehavior.FixedRequestor)|| (oSystemBehavior == RuleSetListUpdateBehavior.FixedRequestor)) {
					mContextCache.put(sAccessGroupName, getCorrectSnapshotContext(iciEntry, personalRuleSetName));						
				}
			}
		}
		// The default is set after all entries are added so the builder already knows it; the
		// default context was placed first in mEnqueuedChanges by enqueueDefaultContext.
		agInfoBuilder.setDefaultEntry(mEnqueuedDefault.getAccessGroupName());
		mAGInfoForSession = agInfoBuilder.build();
		// The starting activity staged by reset for an unauthenticated requestor is applied only
		// here, then cleared so a later transition does not apply it again.
		if (mEnqueuedStartingActivityChange != null) {
			mRequestor.setStartingActivity(mEnqueuedStartingActivityChange);
			mRequestor.getRequestorPage().putString("pyOperatorStartingActivity", mEnqueuedStartingActivityChange);
			mEnqueuedStartingActivityChange = null;
		}
		// Clearing the queue ends the transition; the next enqueue starts a fresh set of changes
		// rather than adding to this one.
		mEnqueuedChanges.clear();
		mEnqueuedDefault = null;
		
		// Rebuild the current data model content to reflect the appropriate data for this processing state
		if (mRequestor != null) {
			ClipboardPage		cpRequestor = mRequestor.getRequestorPage();		
			ClipboardProperty	propReqSecuritySnapshot = cpRequestor.getIfPresent(".pxSecuritySnapshot");
			
			ClipboardPage		cpSecuritySnapshot = null;
			
			// The snapshot page is created once and reused afterwards; its two lists are cleared
			// below so entries from earlier transitions do not remain.
			if (propReqSecuritySnapshot == null) {
				mRequestor.getRequestorPage().putPage(".pxSecuritySnapshot",mRequestor.createPage("Embed-SecuritySnapshot",""));
			}

			cpSecuritySnapshot = mRequestor.getRequestorPage().getPage(".pxSecuritySnapshot");

			ClipboardProperty		propAccessGroups = cpSecuritySnapshot.getProperty("pxAccessGroups");
			ClipboardProperty		propAvailableApps = cpSecuritySnapshot.getProperty("pxAvailableApps");
			
			propAccessGroups.clearValue();
			propAvailableApps.clearValue();
			
			for (int i = 0; i < getAvailableAccessGroups().size(); i++)
			{
				String					sAppEntry = getAvailableAccessGroups().get(i);
				// Every available access group was put into mContextCache in the loop above, so
				// this lookup finds an entry for each one.
				IAuthorizationContext	iacEntry = mContextCache.get(sAppEntry);

				propAccessGroups.add(sAppEntry);

				ClipboardPage			cpAppSnapEntry = ClipboardPageFactory.acquire();
				cpAppSnapEntry.putString("pxObjClass","Embed-AppSnapshot",true);

				String					sAccessGroupLabel = iacEntry.getFromAccessGroupDefinition(".pyLabel");
				if (sAccessGroupLabel == null)
				{
					sAccessGroupLabel = "";
				}

				String					sApplicationLabel = iacEntry.getFromApplicationDefinition(".pyLabel");
				if (sApplicationLabel == null)
				{
					sApplicationLabel = "";
				}

				cpAppSnapEntry.putString("pxAccessGroup",sAppEntry);
				cpAppSnapEntry.putString("pxAccessGroupLabel",sAccessGroupLabel);
				cpAppSnapEntry.putString("pxApplicationName",iacEntry.getApplicationName());
				cpAppSnapEntry.putString("pxApplicationVersion",iacEntry.getApplicationVersion());
				cpAppSnapEntry.putString("pxApplicationLabel",sApplicationLabel);
				cpAppSnapEntry.putString("pxApplicationAlias",iacEntry.getAlias());

				propAvailableApps.add(cpAppSnapEntry);
			}

			IAuthentication authenHandle = mRequestor.getAuthentication(false);
			if (authenHandle != null && authenHandle.isAuthenticated()) {
				cpSecuritySnapshot.putString("pxUserName",mRequestor.getPage("OperatorID").getString("pyUserName"));
				cpSecuritySnapshot.putString("pxUserIdentifier",mRequestor.getPage("OperatorID").getString("pyUserIdentifier"));
			}
			
	        // Set the personal ruleset name and hash
	        String sPersonalRuleSetName = mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetName();
	        String sPersonalRuleSetHash = mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetHash();
			if (sPersonalRuleSetName != null) {
				cpSecuritySnapshot.putString("pxPersonalRuleSetName", sPersonalRuleSetName);
				cpSecuritySnapshot.putString("pxEncodedPersonalRuleSet", sPersonalRuleSetHash != null ? sPersonalRuleSetHash : "");
			}
			
			Authorization auth = (Authorization)mRequestor.getAuthorization();
			if (auth != null) {
				cpSecuritySnapshot.putString("pxNonPersonalTopAppHash", auth.getTopNonPersonalAppHash(auth.getContext(), false));
				cpSecuritySnapshot.putString("pxTopConcreteAppHash", auth.getTopNonPersonalAppHash(auth.getContext(), true));
			}

			// Locale & AgentString settings
			cpSecuritySnapshot.putString("pxUseLocale", cpRequestor.getString("pyUseLocale"));
			cpSecuritySnapshot.putString("pzUseAgentString", cpRequestor.getString("pzUseAgentString"));			
		}
		
		// Now tell the state transition to the thread object
		if (mRequestor != null && mRequestor.getThread() != null) {
			mRequestor.getThread().updateSecuritySnapshotPage();
		}
	}
	
	/**
	 * Sends notification of an AccessGroup that has had its status version-controlled.
	 * 
	 * @param aThread 	the processing thread
	 * @param aAccessGroup	the Access Group name
	 * NOTE: DO NOT CALL FOR THE CASE OF ACCESS GROUP REMOVAL; THIS WILL NOT UNREGISTER AND MAY INTRODUCE AN INVALID APPLICATION CONFIG STATE
	 */
	public synchronized void registerVerAccessGroupChange(IPRThread aThread, String aAccessGroup) {
		try {
			IAuthorizationContext iacEntry = getContext(aThread, aAccessGroup);
			String sAccessGroupName = iacEntry.getAccessGroupName();
			
			String personalRuleSetHash =  mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetHash();
			
			String requestorId = null;
			String tenantIDHash = null;
			if(mRequestor != null) {
				requestorId = mRequestor.getId();
				tenantIDHash = mRequestor.getTenantIdentifier().getTenantHash();
			}
			
			mHashInfo.setHashValues(
					requestorId,
					sAccessGroupName,
					PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupName, mRequestor.getTenantIdentifier()),
					PREngineProvider.getSession().static_ContextMap().getString(StringUtils.toUpperCase(null, sAccessGroupName), mRequestor.getTenantIdentifier()),
					iacEntry.getContextHash(0),
					iacEntry.getContextHash(1),
					iacEntry.getContextHash(2),
					iacEntry.getContextHash(3),
					personalRuleSetHash,
					iacEntry.getApplicationPath(),
					aThread.isShrinkJavaScriptEnabled(),
					tenantIDHash);
		} catch (BadRulesetException brsEx) {				
			oLog.error("Not adding Access Group \"" + aAccessGroup + "\" to runtime profile ",brsEx);
		} catch (InvalidConfigurationException icEx) {				
			oLog.error("Not adding Access Group \"" + aAccessGroup + "\" to runtime profile ",icEx);
		} catch (LegacyConfigurationException lcEx) {				
			oLog.error("Not adding Access Group \"" + aAccessGroup + "\" to runtime profile ",lcEx);
		}
	}
	
		
	/**
	 * Determines whether the current operator can update 
	 * the ruleset version that is identified by the given ruleset name and version number and password
	 * 
	 * @param aThread 	the processing thread
	 * @param aRuleSetName ruleset name 
	 * @param aRuleSetVersion ruleset version
	 * @param aPassword password input 
     * 
	 * @exception PRSecurityException if the ruleset or version is not specified or does not exist 
	 * @return false if the ruleset is secured and the password does not match.
	 */
	protected synchronized boolean enableUpdateForRuleSet(IPRThread aThread, String aRuleSetName, String aRuleSetVersion,  String aPassword){
		if(aRuleSetName == null || "".equals(aRuleSetName.trim())){
			oLog.error("RuleSetName is not specified");
			throw new PRSecurityException("RuleSetName is not specified");
		}
		if(aRuleSetVersion == null || "".equals(aRuleSetVersion.trim())){
			oLog.error("RuleSetVersion is not specified");
			throw new PRSecurityException("RuleSetVersion is not specified");
		}
		
		// An authenticated operator may update their own checked-out ruleset, or another user's
		// ("@" in the name) if they hold UpdatePrivateRulesets; everything else falls through to
		// the version record checks.
		if (mRequestor.getAuthentication().isAuthenticated()) {
			//if the operator has checked out the ruleset, he should be able to update it.
			String sUserID =  mPersonalRuleSetData ==null ? null : mPersonalRuleSetData.getPersonalRuleSetName() ;
			if (sUserID != null) {
				if (sUserID.equalsIgnoreCase(aRuleSetName)) {
					return true;
				} else if ((aRuleSetName.indexOf("@")) > -1) {// looking for delimiter for opid 
					// if a user has the "UpdatePrivateRulesets" privilege, he updates the private ruleset that belongs to another user              					
					if (aThread.getAuthorization().havePrivilege(aThread, "UpdatePrivateRulesets","Rule-", null)) {
						return true;
					}
				}
			}
		}

		Database db = aThread.getDatabase();		
		ClipboardPage insPage = null;
		HashStringMap insParam = new HashStringMap();
		insParam.putString("pxObjClass","Rule-Ruleset-Version");
		insParam.putString("pyRuleSetName", aRuleSetName);
		insParam.putString("pyRuleSetVersionID", aRuleSetVersion);
		
        try {
        	insPage = db.open(insParam,false);
        } catch (Exception e) {
        	oLog.error("Cannot find Ruleset-Version instance: " + aRuleSetName + "/" + aRuleSetVersion);
        	throw new PRSecurityException("Cannot find Ruleset-Version instance: " + aRuleSetName + "/" + aRuleSetVersion);
        }
        
        if (insPage == null) {
        	oLog.error("The Rule-RuleSet-Version definition " + aRuleSetName + ":" + aRuleSetVersion + " cannot be found");
        	throw new PRSecurityException("The Rule-RuleSet-Version definition " + aRuleSetName + ":" + aRuleSetVersion + " cannot be found");
        }
        
        // Only secured versions need a password; with no password given, a secured version is
        // refused.
        if ("true".equals(insPage.getString("pyVersionSecure"))) {
        	if (aPassword == null) {
        		return false;
        	}
        	else {
        		IPRCrypto crypto = PREngineProvider.getExec().getCrypto();            
        		if(!crypto.samePassword(insPage.getString("pyVersionPassword"), aPassword))
        			return false;
        	}
        }
        
        return true;
	}
	
	/**
	 * Determines whether the current operator can update 
	 * the any version of the ruleset that is identified by the given ruleset name in a multi-tenant environment
	 * 
	 * @param aThread 	the processing thread
	 * @param aRuleSetName ruleset name
	 * @param aInstanceClass the instance class (not used)
     * 
	 * @exception PRSecurityException if the ruleset name is not specified or its record cannot be opened 
	 * @return false if the ruleset is a shared ruleset and the operator is not the shared package user
	 */
	protected synchronized boolean enableUpdateForRuleSet(IPRThread aThread, String aRuleSetName, ClassDefinition aInstanceClass){
          
		// Outside a multi-tenant environment every ruleset may be updated.
		if (!isMTEnabled) {
			return true;			
		}
		
		// The shared tenant can update any ruleset.
		if ("shared".equals(aThread.getRequestor().getTenantIDHash())) {
			//if tenant package user is shared package user, should be able to update ruleset definition			
			return true;			
		}
		
		if(aRuleSetName == null || "".equals(aRuleSetName.trim())){
			oLog.error("RuleSetName is not specified");
			throw new PRSecurityException("RuleSetName is not specified");
		}
		
		//If the operator ID is found in the ruleset name, e.g. checkout, then update is allowed.
		int indx = aRuleSetName.indexOf("@");
		// A name containing "@" is treated as a checked-out ruleset and allowed without looking up
		// a record.
		if (indx > -1)
			return true;
		Database db = aThread.getDatabase();		
		ClipboardPageAPI insPage = null;
		HashStringMap insParam = new HashStringMap();
		insParam.putString("pxObjClass","Rule-Ruleset-Name");
		insParam.putString("pyRuleSetName", aRuleSetName);
		
        try {
        	insPage = (ClipboardPageAPI)db.open(insParam,false);
        } catch (Exception e) {
        	oLog.error("Cannot find Rule-Ruleset-Name instance: " + aRuleSetName);
        	throw new PRSecurityException("Cannot find Rule-Ruleset-Name instance: " + aRuleSetName);
        }
        
        if (insPage == null) {
        	//No ruleset name record; update is allowed
        	return true;
        }
        
        // A shared ruleset name record blocks updates from any non-shared tenant.
        if ("shared".equals(insPage.getTenantId())) {
        	//shared ruleset, it has to be the shared package user to update
        	return false;
        }
        
        return true;
	}	
	
    /**
     * Builds up the configuration that this object represents based on the 
     * declared operator and possibly organization/division record
     */
    private void applyApplicationOperatorAuthorization(IPRThread aThread, ClipboardPage aOrganizationDef, ClipboardPage aDivisionDef, ClipboardPage aOperatorDef) {
		// Let's apply all the additional access groups of the operator to the requestor context
		ClipboardProperty		propAccessGroups = aOperatorDef.getProperty("pyAccessGroupsAdditional");
		for (int i = 0; i < propAccessGroups.size(); i++) {
			String	sCandidateEntry = propAccessGroups.getStringValue(i+1);
			
			// Assumes the list holds no null values; only blank entries are skipped.
			if (!"".equals(sCandidateEntry.trim())) {
		        try {
	    			// Need to add this context here
	    			IAuthorizationContext	iacEntry = getContext(aThread,sCandidateEntry);
	    			enqueueChange(iacEntry);
		        }
		        catch (BadRulesetException brsEx) {
		        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),brsEx);
		        }
		        catch (InvalidConfigurationException icEx) {
		        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),icEx);
		        }
		        catch (LegacyConfigurationException lcEx) {
		        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),lcEx);
		        }
			}
		}
	        // Determine the default context if none was previously selected
	        // Let's apply all the access groups of the division if supported to the requestor context
	        if (mEnqueuedDefault == null && aDivisionDef.getBoolean("pyUseApplications")) {
	    			propAccessGroups = aDivisionDef.getProperty("pyAccessGroupList");
	    			// pyAccessGroupList is preferred; pyAccessGroups is used only when the former
	    			// is empty.
	    			if (propAccessGroups.isEmpty()) {
	    				propAccessGroups = aDivisionDef.getProperty("pyAccessGroups");
	    			}
	    	        if (!propAccessGroups.isEmpty()) {
	    				List<IAuthorizationContext>		alEntries = new ArrayList<IAuthorizationContext>();
	    				for (int i = 0; i < propAccessGroups.size(); i++) {
	    					String	sCandidateEntry;
	    					// In mode 'l' the property holds plain names; otherwise each entry is
	    					// a page whose pyLabel gives the name.
	    					if ('l' == propAccessGroups.getMode()) {
	    						sCandidateEntry = propAccessGroups.getStringValue(i+1);
	    					}
	    					else {
	    						sCandidateEntry = propAccessGroups.getPageValue(i+1).getString("pyLabel");
	    					}

	    					if (!"".equals(sCandidateEntry.trim())) {
	    				        try {
    				        		// Multiple access groups for the same application version are not added:
    				        		// -- 1. check whether this AG's application is already defined on the list
    				        		// -- 2. If so, release the context and do not add it
	    				            IAuthorizationContext	iacEntry = getContext(aThread,sCandidateEntry);
	    				            
	    				        	boolean					bPreventAddition = false;
	    				        	// When an enqueued context has the same application name and
	    				        	// version, this one is released and dropped, so each
	    				        	// application version appears once; the first enqueued access
	    				        	// group wins.
	    				        	for (int j = 0; j < mEnqueuedChanges.size(); j++) {
	    				        		IAuthorizationContext	iacFromSelected = mEnqueuedChanges.get(j);
	    				        		if (iacFromSelected != iacEntry && 
	    				        				iacFromSelected.getApplicationName().equals(iacEntry.getApplicationName()) &&
	    				        				iacFromSelected.getApplicationVersion().equals(iacEntry.getApplicationVersion())) {
	    				        			oLog.debug("Assuming " + iacFromSelected.getAccessGroupName() + " overrides " + iacEntry.getAccessGroupName());
	    				        			AuthorizationContextManagerImpl.getInstance().releaseContext(iacEntry, false);
	    				        			bPreventAddition = true;
	    				        		}
	    				        	}
	    				        	
	    				        	if (!bPreventAddition) {
	    				        		alEntries.add(iacEntry);
	    				        	}
		    				    }
			    				catch (BadRulesetException brsEx) {
		    				    	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),brsEx);
			    				}
	    				        catch (InvalidConfigurationException icEx) {
	    				        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),icEx);
	    				        }
	    				        catch (LegacyConfigurationException lcEx) {
	    				        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),lcEx);
	    				        }
	    					}
	    				}

	    				if (!alEntries.isEmpty()) {
	                    	String				sPromoteToDefault = null;
	    	                if (mEnqueuedDefault == null) {
	    	                	sPromoteToDefault = aDivisionDef.getString("pyDefaultAccessGroup");
	    	                }
	    	                
	    					for (int i = 0; i < alEntries.size(); i++) {
	    						IAuthorizationContext	iacEntry = alEntries.get(i);
	    						// A division access group becomes the default only if it matches
	    						// pyDefaultAccessGroup exactly; if none matches, all are added as
	    						// plain changes and mEnqueuedDefault stays null.
	    						if (sPromoteToDefault != null && sPromoteToDefault.equals(iacEntry.getAccessGroupName())) {
	    		                	enqueueDefaultContext(iacEntry);
	    		                }
	    		                else {
	    		                	enqueueChange(iacEntry);
	    		                }
	    					}
	    				}
	    	        }
	    	        else if (mEnqueuedDefault == null) {
	    	        	String sCandidateEntry = aDivisionDef.getString("pyDefaultAccessGroup");
	    	        	if (! "".equals(sCandidateEntry)) {
	    	        		try {
	    	        			IAuthorizationContext	iacEntry = getContext(aThread,sCandidateEntry);
			    				                            
			        			boolean					bPreventAddition = false;
			        			for (int i = 0; i < mEnqueuedChanges.size(); i++) {
			        	    		IAuthorizationContext	iacFromSelected = mEnqueuedChanges.get(i);
			        	        	if (iacFromSelected != iacEntry &&
			        	        			iacFromSelected.getApplicationName().equals(iacEntry.getApplicationName()) &&
			        	        			iacFromSelected.getApplicationVersion().equals(iacEntry.getApplicationVersion())) {
			        	        		oLog.debug("Assuming " + iacFromSelected.getAccessGroupName() + " overrides " + iacEntry.getAccessGroupName());
			        	        		AuthorizationContextManagerImpl.getInstance().releaseContext(iacEntry, false);
			        	        		bPreventAddition = true;
			        	        	}
			        			}
		
			        			if (!bPreventAddition) {
			        				enqueueDefaultContext(iacEntry);
			        			}
	    	        		}
	    	        		catch (BadRulesetException brsEx) {
	    	        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),brsEx);
	    	        		}
	    	        		catch (InvalidConfigurationException icEx) {
	    	        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),icEx);
	    	        		}
	    	        		catch (LegacyConfigurationException lcEx) {
	    	        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),lcEx);
	    	        		}
	    	        	}
	    	        }
	        }

	        // Same fallback as the division, applied to the organization record.
	        if (mEnqueuedDefault == null && aOrganizationDef.getBoolean("pyUseApplications")) {
					propAccessGroups = aOrganizationDef.getProperty("pyAccessGroupList");
					if (propAccessGroups.isEmpty()) {
						propAccessGroups = aOrganizationDef.getProperty("pyAccessGroups");
					}
			        if (!propAccessGroups.isEmpty()) {
						List<IAuthorizationContext>		alEntries = new ArrayList<IAuthorizationContext>();
						for (int i = 0; i < propAccessGroups.size(); i++) {
							String	sCandidateEntry;
							if ('l' == propAccessGroups.getMode()) {
								sCandidateEntry = propAccessGroups.getStringValue(i+1);
							}
							else {
								sCandidateEntry = propAccessGroups.getPageValue(i+1).getString("pyLabel");
							}

							if (!"".equals(sCandidateEntry.trim())) {
						        try {
				            		// Multiple access groups for the same application version are not added:
				            		// -- 1. check whether this AG's application is already defined on the list
				            		// -- 2. If so, release the context and do not add it
	    				            IAuthorizationContext	iacEntry = getContext(aThread,sCandidateEntry);
	    				            
	    				        	boolean					bPreventAddition = false;
	    				        	for (int j = 0; j < mEnqueuedChanges.size(); j++) {
	    				        		IAuthorizationContext	iacFromSelected = mEnqueuedChanges.get(j);
	    				        		if (iacFromSelected != iacEntry &&
	    				        				iacFromSelected.getApplicationName().equals(iacEntry.getApplicationName()) &&
	    				        				iacFromSelected.getApplicationVersion().equals(iacEntry.getApplicationVersion())) {
	    				        			oLog.debug("Assuming " + iacFromSelected.getAccessGroupName() + " overrides " + iacEntry.getAccessGroupName());
	    				        			AuthorizationContextManagerImpl.getInstance().releaseContext(iacEntry, false);
	    				        			bPreventAddition = true;
	    				        		}
	    				        	}
	    				        	
	    				        	if (!bPreventAddition) {
	    				        		alEntries.add(iacEntry);
	    				        	}
							    }
							    catch (BadRulesetException brsEx) {
							    	oLog.error("Not adding Access Group \"" + sCandidateEntry  + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),brsEx);
							    }
							    catch (InvalidConfigurationException icEx){
						        			oLog.error("Not adding Access Group \"" + sCandidateEntry  + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),icEx);
							    } 
						        catch (LegacyConfigurationException lcEx) {
						        	oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),lcEx);
						        }
							}
						}

						if (!alEntries.isEmpty()) {
			            	String				sPromoteToDefault = null;
			                if (mEnqueuedDefault == null) {
			                	sPromoteToDefault = aOrganizationDef.getString("pyDefaultAccessGroup");
			                }
			                
							for (int i = 0; i < alEntries.size(); i++) {
								IAuthorizationContext	iacEntry = alEntries.get(i);
								if (sPromoteToDefault != null && sPromoteToDefault.equals(iacEntry.getAccessGroupName())) {
				                	enqueueDefaultContext(iacEntry);
				                }
				                else {
				                	enqueueChange(iacEntry);
				                }
							}
						}
			        }
			        else if (mEnqueuedDefault == null) {
			        	String sCandidateEntry = aOrganizationDef.getString("pyDefaultAccessGroup");
			        	if (! "".equals(sCandidateEntry)) {
			        		try {
			        			IAuthorizationContext	iacEntry = getContext(aThread,sCandidateEntry);
				                            
			        			boolean					bPreventAddition = false;
			        			for (int i = 0; i < mEnqueuedChanges.size(); i++) {
			        				IAuthorizationContext	iacFromSelected = mEnqueuedChanges.get(i);
			        				if (iacFromSelected != iacEntry && 
			        						iacFromSelected.getApplicationName().equals(iacEntry.getApplicationName()) &&
			        						iacFromSelected.getApplicationVersion().equals(iacEntry.getApplicationVersion())) {
			        					oLog.debug("Assuming " + iacFromSelected.getAccessGroupName() + " overrides " + iacEntry.getAccessGroupName());
			        					AuthorizationContextManagerImpl.getInstance().releaseContext(iacEntry, false);
			        					bPreventAddition = true;
			        				}
			        			}
	
			        			if (!bPreventAddition) {
				        			enqueueDefaultContext(iacEntry);
			        			}
			        		}
			        		catch (BadRulesetException brsEx) {
			        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),brsEx);
			        		}
			        		catch (InvalidConfigurationException icEx) {
			        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),icEx);
			        		}
			        		catch (LegacyConfigurationException lcEx) {
			        			oLog.error("Not adding Access Group \"" + sCandidateEntry + "\" to runtime profile for " + aOperatorDef.getString("pyUserIdentifier"),lcEx);
			        		}
			        	}
			        }
	        }
    }
    
    /**
     * Forces legacy mode based on an authorizaton state reprsented as a LegacyContext.
     * 
     * @param aLegacyContext The legacy authorization state
     */
    protected synchronized void forceLegacyContext(LegacyContext aLegacyContext) {
    	enqueueDefaultContext(aLegacyContext);
    	makeStateTransition();
    }

	/**
	 *  Setting the shrink javascript flag for a given input access group
	 */
	public synchronized void setShrinkJavaScriptEnabled(String aAccessGroup, boolean aShrinkJavaScriptEnabled) {
		try {
			// This works only if there has been previous hash parameters set of the runtime configuration
			mHashInfo.setShrinkJavaScriptEnabled(PREngineProvider.getSession().static_ContextMap().getString(aAccessGroup, mRequestor.getTenantIdentifier()), aShrinkJavaScriptEnabled);
		} catch (IllegalStateException e) {
			// This can occur if no hash values have been set yet for the access group.
			// Force an explicit call to setHashValues to ensure it existed.
			IAuthorizationContext iac = mContextCache.get(aAccessGroup);
			
			// Need to re-resolve the access group to a string due to case sensitivity issues
			String sAccessGroupName = iac.getAccessGroupName();
			String sAccessGroupNameUC = StringUtils.toUpperCase(null, aAccessGroup);

			String requestorId = null;
			String tenantIDHash = null;
			if(mRequestor != null) {
				requestorId = mRequestor.getId();
				tenantIDHash = mRequestor.getTenantIdentifier().getTenantHash();
			}
			mHashInfo.setHashValues(requestorId, sAccessGroupName, PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupName, mRequestor != null ? mRequestor.getTenantIdentifier() : TenantIdentifier.oDefaultShared), PREngineProvider.getSession().static_ContextMap().getString(sAccessGroupNameUC, mRequestor != null ? mRequestor.getTenantIdentifier() : TenantIdentifier.oDefaultShared), iac.getContextHash(0), iac.getContextHash(1), iac.getContextHash(2), iac.getContextHash(3),
					mPersonalRuleSetData == null ? null : mPersonalRuleSetData.getPersonalRuleSetHash(),
							iac.getApplicationPath(), aShrinkJavaScriptEnabled, tenantIDHash);
			oLog.infoForced(
					"Attempting to set javascript shrink settings for AccessGroup=%s, resulted in an IllegalStateException.  Now forcing an explicit call to setHashValues() instead.",
					aAccessGroup);
		}
    }
    
    /**
     * Finds the Access Group associated with the application passed in, if there
     * is one and if it belongs to the available Access Groups.
     * 
     * @param aApplicationName An application name
     * 
     * @return The first Access Group encountered with the application or null if 
     * none is found
     */
    public synchronized String findAccessGroupForApplication(String aApplicationName) {
    	// The default access group is preferred; after that, the first match in the HashMap wins,
    	// and that order is not defined.
    	IAuthorizationContext	iacDefault = mContextCache.get(getDefaultAccessGroup());
    	if (iacDefault != null && iacDefault.getApplicationName().equals(aApplicationName)) {
    		return iacDefault.getAccessGroupName();
    	}
    	else {
        	Iterator				iterAccessGroups = mContextCache.values().iterator();
        	while (iterAccessGroups.hasNext()) {
        		IAuthorizationContext	iacEntry = (IAuthorizationContext)iterAccessGroups.next();
        		if (iacEntry.getApplicationName().equals(aApplicationName)) {
        			return iacEntry.getAccessGroupName();
        		}
        	}
    	}

    	return null;
    }

    /**
     * Determines whether the a requestor invalidation event is required by 
     * comparing the current access group list with an updated list
     * 
     * @param aThread Processing thread
     * @param aAllEntries The set of access groups that should be represented as a
     * post-state result.
     * 
     * @return True if an available access group was deleted, is missing from
     * aAllEntries or could not be resolved
     */
	@Override
	public synchronized boolean requiresQueueEvent(IPRThread aThread, List<String> aAllEntries) {
	    try {    
	        for (int i = 0; i < getAvailableAccessGroups().size(); i++) {
	        	String		ag = getAvailableAccessGroups().get(i);
	    	    // Any available access group that was deleted, is absent from aAllEntries or
	    	    // cannot be resolved requires the event.
	    	    if (((IContextInternal)getContext(aThread,ag)).isDeleted()) {
	    	    	return true;
	    	    }
	    	    else if (! aAllEntries.contains(ag)) {
	    	    	return true;
	    	    }
	        }
	        return false;
	    } catch (BadRulesetException brsEx) {
	    	return true;
	    } catch (InvalidConfigurationException icEx) {
	    	return true;
	    } catch (LegacyConfigurationException lcEx) {
	    	return true;
	    }
	}

    /**
     * Adds one or more new Access Groups while ensuring all of the existing
     * caches are reset and the deleted contexts are dropped
     * 
     * @param aThread Processing thread
     * @param aNewEntries The new entries to be applied to the system
     * @param aAllEntries The set of access groups that should be represented as a
     * post-state result.
     */
	@Override
	public synchronized void addNewAccessGroups(IPRThread aThread, List<String> aNewEntries, List<String> aAllEntries) {
    	try {
	    	// Reset the configuration, then re-enqueue the existing contexts that
	    	// have not been deleted
	    	reset(aThread,false);
	    	
	    	if (getContext(aThread,getDefaultAccessGroup()) instanceof LegacyContext) {
	    		throw new IllegalStateException("This method should not be called in a RSL-based configuration");
	    	}
	    	
			enqueueDefaultContext(getContext(aThread,getDefaultAccessGroup()));

			for (int i = 0; i < getAvailableAccessGroups().size(); i++) {
	    		String					ag = getAvailableAccessGroups().get(i);
	    		IContextInternal			ctx = (IContextInternal)getContext(aThread,ag);
	    		// Deleted contexts are not enqueued again, so this transition drops them.
	    		if (ctx != null && ! ctx.isDeleted()) {
	    			enqueueChange(ctx);
	    		}
	    	}
    	} catch (BadRulesetException brsEx) {
    		throw new PRRuntimeException("Bad RuleSet in existing configuration",brsEx);
    	} catch (InvalidConfigurationException icEx) {
    		throw new PRRuntimeException("Invalid existing configuration",icEx);
    	} catch (LegacyConfigurationException lcEx) {
    		throw new PRRuntimeException("Processing legacy configuration",lcEx);
    	}

		if (aNewEntries != null) {
			for (int i = 0; i < aNewEntries.size(); i++) {				
				IAuthorizationContext iacNewEntry = null;
				boolean				  caughtException = false;
				try {
					iacNewEntry = getContext(aThread, aNewEntries.get(i));
				} catch (BadRulesetException brsEx) {
					oLog.error("Unable to include Access Group " + aNewEntries.get(i) + " in runtime", brsEx);
					caughtException = true;
				} catch (InvalidConfigurationException icEx) {
					oLog.error("Unable to include Access Group " + aNewEntries.get(i) + " in runtime", icEx);
					caughtException = true;
				} catch (LegacyConfigurationException lcEx) {
					oLog.error("Unable to include Access Group " + aNewEntries.get(i) + " in runtime", lcEx);
					caughtException = true;
				} finally {
					// A failed new entry is backed out of the step status and skipped; the other
					// entries are still added.
					if (caughtException && aThread != null && aThread.getStepStatus() != null) {
						aThread.getStepStatus().backoutWorst();
					}
				}
				
				if (iacNewEntry != null) {
					enqueueChange(iacNewEntry);
				}
			}
		}

    	makeStateTransition();
	}
    
    /**
     * Returns the active RSL Updating behavior 
     */
    public static RuleSetListUpdateBehavior getRSLUpdateBehavior()
    {
        return oSystemBehavior;
    }

    /**
     * Sets the maintained behavior for the ruleset list update processing.
     * 
     * @param aBehavior
     */
    public static void setRSLUpdateBehavior(RuleSetListUpdateBehavior aBehavior)
    {
        oSystemBehavior = aBehavior;
    }
    
    /**
     * Do not use this method outside of a JUnit!
     */
    public void JUnit_Only_ClearContextCache() {
        mContextCache.clear();
    }
	
	private volatile PersonalRuleSetData mPersonalRuleSetData;                 // set by makeStateTransition()
	private volatile SessionAccessgroupInfo mAGInfoForSession = new SessionAccessgroupInfo();
	private Map<String, IAuthorizationContext> 	mContextCache = new HashMap<String, IAuthorizationContext>();		// key is the access group name, value is AuthorizationContext object
	private final boolean 									mIsBootstrap;
	private final IPRRequestor 				mRequestor;
	private final RequestorHashInformation mHashInfo = new RequestorHashInformation(ContextMapDiagCallback.getInstance());
	
	private IAuthorizationContext			mEnqueuedDefault;
	private final List<IAuthorizationContext> 	mEnqueuedChanges = new ArrayList<IAuthorizationContext>();
    
	private String							mEnqueuedStartingActivityChange;
	private Map								mPassivatedState;
	
	private static boolean isMTEnabled = false;
    
    /*
     * Static Variables
     */
    private static final SessionAuthorization	gInstance = new SessionAuthorization();
    private static RuleSetListUpdateBehavior 	oSystemBehavior = RuleSetListUpdateBehavior.Eager;
    private static final boolean 				gCloneRequestorHashInformation;
    
	static {
        String						sRSLBehavior = PREngineProvider.getExec().getSettings().getSetting("Authorization/RSLUpdateBehavior", "default");

        if ("fixedreq".equalsIgnoreCase(sRSLBehavior)) {
            oSystemBehavior = RuleSetListUpdateBehavior.FixedRequestor;
        }
        else if ("threadset".equalsIgnoreCase(sRSLBehavior)) {
            oSystemBehavior = RuleSetListUpdateBehavior.ThreadSet;
        }

        oLog.infoForced("RSL Update Behavior: " + oSystemBehavior);

        // When true, getHashInfo hands callers a copy made by cloneForWebTier instead of the live
        // object that makeStateTransition clears and refills.
        gCloneRequestorHashInformation = PREngineProvider.getExec().getSettings().getAsBoolean("Authorization/CloneReqHashInfo", false);
        
        isMTEnabled = PREngineProvider.getData().isMultiTenantEnvironment();
    }

    /**
     * Constructs the appropriate snapshot version for both freezing updates, and maintaining 
     * requestor specific rulesets (ie. checked out rules).
     *  
     * @param currentContext either a BasicApplicationContext or a SnapshotApplicationContext
     * @return a snapshot context to be used for working with the given rulesets and or 
     * personal ruleset
     */
    private SnapshotApplicationContext getCorrectSnapshotContext(IContextInternal currentContext, final String personalRuleSetName) {
        try {
			if (currentContext instanceof SnapshotApplicationContext) {
				// reuse the snapshot if its personal ruleset matches, otherwise build a new one
				final SnapshotApplicationContext sac = (SnapshotApplicationContext) currentContext;
				// An existing snapshot is reused only if its personal ruleset name equals the
				// current one, with both null counting as equal; otherwise a new snapshot is built
				// on the snapshot's underlying context.
				if ((personalRuleSetName == null && sac.getPersonalRuleSetName() == null) ||
					(personalRuleSetName != null && personalRuleSetName.equals(sac.getPersonalRuleSetName()))) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("reused existing SnapshotApplicationContext %s", currentContext);
					}
					return (SnapshotApplicationContext) currentContext;
				} 

				oLog.warn("makeStateTransition - Current application context is Snapshot Context but personal Rulesets do not match. Current Snapshot = %s, auth personalRuleSetName = %s", sac, personalRuleSetName);
				return ApplicationContextFactory.createSnapshotApplicationContext((IContextInternal)sac.getBuiltOnApplicationContext(), personalRuleSetName);
			} else { // build the snapshot with the current state we have
				final SnapshotApplicationContext sc = ApplicationContextFactory.createSnapshotApplicationContext(currentContext, personalRuleSetName);
				if (oLog.isDebugEnabled()) {
					oLog.debug("created a new context %s", sc);
				}
				return sc;
			}
        } catch (BadRulesetException brsEx) {
            throw new PRRuntimeException(brsEx);
        }
    }
}
