/*
 * Caches, per requested ruleset specification, the ordered list of ruleset specifications it
 * depends on, in a bounded pruning pool reached through a lazily created singleton. A lookup key
 * combines the requested specification with an owning-application hash (optionally joined with a
 * hash of the requestor's ruleset list), a branch-application hash and, in multi-tenant setups, a
 * tenant hash. On a miss the list is built from the owning application's build-on chain for
 * application-based-validation rulesets, or by recursively following each ruleset's stored
 * prerequisites otherwise. The list is then registered with the engine's ruleset index and stored.
 * A second static map caches highest matching specifications per upper-cased ruleset name, and
 * noteChange empties the pool and drops entries from that map when ruleset definitions change.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetList;
import com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.Specializer;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.exec.external.declare.infengine.ImportABVContext;
import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConcurrentSimplePoolWithPruning;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.DefineTimeAppInfo;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A pool (cache) of {@code DependentRuleSetList} objects for reuse. Before
 * creating a new {@link DependentRuleSetList}, the
 * {@link RuleSetSpecification} of the prospective
 * {@code DependentRuleSetList} is used as a key to look for an existing
 * {@code DependentRuleSetList} that is either the same one currently being
 * requested or that can be rebuilt from the given key.
 */
public class DependentRuleSetListPoolImpl extends ConcurrentSimplePoolWithPruning implements DependentRuleSetListPool
{
	/**
	 * Registered with ModuleVersion when the class is initialized.
	 */
	private static final String VERSION = ModuleVersion.register( "$Id: DependentRuleSetListPoolImpl.java 178710 2016-02-26 18:36:23Z devuser $");

	/** Log helper. */
	private static final LogHelper oLog = new LogHelper(DependentRuleSetListPoolImpl.class);

	/**
	 * Shared by both getDependentRulesetList overloads and by the pool key constructor when the
	 * specification is null.
	 */
	private static final String RULESETSPEC_CANNOT_BE_NULL = "RuleSetSpecification rss cannot be null";

	/**
	 * Default capacity of the pool.
     */
    private static final int DEFAULT_POOL_SIZE = 2000;

    /**
     * Configuration source.
     */
    private ConfigReader mConfRdr;
    /**
     * Access to engine facilities.
     */
    private ExternalEngineDependencies mEngineDeps;
    
    
    /**
     * Singleton Holder
     */
    private static class SingletonHolder{
    	/**
    	 * The JVM initializes this holder on the first call to getPool, so the instance, and the
    	 * engine settings its config reader queries, is created lazily and exactly once under
    	 * class-initialization locking.
    	 */
    	static final DependentRuleSetListPoolImpl gDependentRuleSetListPool = new DependentRuleSetListPoolImpl();
    }
    
    /** cache of highest matching ruleset instances partial-spec key */
    private static ConcurrentMap<String, ConcurrentHashMap<HighestMatchingRsSpeckey, RuleSetSpecification>> mRulesetHighestMatchingRssCache = new ConcurrentHashMap<String, ConcurrentHashMap<HighestMatchingRsSpeckey,RuleSetSpecification>>();
    
	/**
	 * Creates a new {@code DependentRuleSetListPool}. This is private
	 * because this class uses the singleton pattern. Clients should use
	 * getPool() to get (and create if necessary) the pool of
	 * {@code DependentRuleSetList} objects.
	 */
    private DependentRuleSetListPoolImpl(ConfigReader rdr, ExternalEngineDependencies engineDeps)
	{
		// The prune policy is read from rdr before any field is set, so rdr must be non-null; the
		// remaining arguments configure the superclass pool with DEFAULT_POOL_SIZE as its size.
		super(DEFAULT_POOL_SIZE, 10,
				"DependentRuleSetList", 
                oLog, rdr.IsPruneToSoftPolicy());
        // Consulted on every keyed operation to decide whether the tenant hash becomes part of a
        // pool key.
        this.mConfRdr = rdr;
        // All engine, database-helper and session access below goes through this object.
        this.mEngineDeps = engineDeps;
	}
    
    /**
     * Default wiring used by the singleton holder: PRConfigFileReader queries the engine provider
     * at this point, that is, on the first getPool call.
     */
    private DependentRuleSetListPoolImpl()
    {
    	// The only call site of the two-argument constructor; passing other ConfigReader and
    	// ExternalEngineDependencies implementations to it changes where settings and engine
    	// facilities come from.
    	this(new PRConfigFileReader(), new PREngineDeps());
    }

	/**
	 * Gets (and if necessary, creates) the pool of
	 * {@code DependentRuleSetList} objects.
	 */
	public final static DependentRuleSetListPoolImpl getPool()
	{
		// Both constructors are private and only the holder calls them, so inside instance methods
		// getPool() and this are the same object.
		return SingletonHolder.gDependentRuleSetListPool;
	}
	
	/**
	 * Primes the cache with dependent ruleset entries.
	 * @param aRequestor IPRRequestor
	 */
	@Override
	public void prime(IPRRequestor aRequestor)
	{
		// With no named preload flag the default of true applies; the false branch is the
		// minimal-startup case logged below.
		if (mEngineDeps.shouldCacheBePreLoaded(null, true))
		{
	        try
			{
		        // Priming does not put anything into this pool; it only performs the per-ruleset
		        // prerequisite lookups and counts the results.
		        int numTotalLoaded = 0;
		        long startTime = System.currentTimeMillis();
				// Each authorized ruleset is turned into a "name:version" string, e.g.
				// Sales:01-02-03, which is the form the database prerequisite lookup takes.
				RulesetList rsl = aRequestor.getAuthorization().getRuleSets();
				for( int rslIdx = 0; rslIdx < rsl.size(); rslIdx++ )
				{
					RuleSetSpecification rss = rsl.get(rslIdx);
					String rsNameAndVersion = rss.getName() + ":" + rss.getVersionString();
					// The count is the sum of prerequisite list sizes over all authorized
					// rulesets, so a prerequisite shared by two rulesets is counted twice.
					numTotalLoaded += ((EngineDatabase) aRequestor.getThread().getDatabase()).getRuleSetPrerequisites(rsNameAndVersion).size();                    
				}
                // Timing is reported only at info level; otherwise a forced info line reports just
                // the count.
                if (oLog.isInfoEnabled()) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    oLog.info("Loaded " + numTotalLoaded + " ruleset dependencies in " + (int) elapsedTime + " ms.");
                } else {
                    oLog.infoForced("Loaded " + numTotalLoaded + " ruleset dependencies");
                }
			}
	        catch(DatabaseException ex)
			{
	            // The first database failure ends the loop, is logged, and prime returns normally
	            // with the partial count discarded.
	            oLog.error("Error priming ruleset dependencies", ex);
			}
		}
        else
        {
            oLog.infoForced("Skipping dependent ruleset cache pre-load as minimal startup (" +
            		"initialization/minimalStartup) is enabled.");
        }
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool#get(com.lanritec.belvarex.pub.util.RuleSetSpecification, com.lanritec.belvarex.data.external.access.EngineDatabase)
	 */
	@Override
	public DependentRuleSetList get(RuleSetSpecification aRuleSet, EngineDatabase aDB)
	{						
		// createIfNotFound is true, so a pool miss builds the list, stores it and returns it.
		return getDependentRulesetList( aRuleSet, aDB, true );
	}
	

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool#get(com.lanritec.belvarex.pub.util.RuleSetSpecification, java.util.List, com.lanritec.belvarex.data.external.access.EngineDatabase)
	 */
	@Override
	public DependentRuleSetList get(RuleSetSpecification aRuleSet, List<RuleSetSpecification> listOfRSS, EngineDatabase aDB)
	{						
		// Builds directly from the caller's list without a pool lookup, then stores the result, so
		// this overload overwrites rather than reuses.
		if (listOfRSS == null)
		{
			throw new IllegalArgumentException("listOfRSS cannot be null");
		}
		if (aRuleSet == null)
		{
			throw new IllegalArgumentException("RuleSetSpecification aRuleSet cannot be null");
		}
    	
		// add the base ruleset to listOfRSS
		mEngineDeps.addBaseRulesetToList(listOfRSS);
				
		// The caller's list, already extended in place with the base ruleset, becomes the content;
		// no hash is stored on the list itself.
		DependentRuleSetListImpl result = new DependentRuleSetListImpl( aRuleSet,
				null, null,
				listOfRSS,
				aDB.getThread().getSpecializations());
		// this should create and populate the ruleset index
		mEngineDeps.populateRuleSetIndexTableAndCache(result);
		
		// find the app that contains this ruleset
		DefineTimeAppInfo DefineTimeAppInfo1 = findOwningDefineTimeApp( aRuleSet, null, aDB ).getOwningApp();
		// findOwningDefineTimeApp with a null wrapper uses the current thread's define-time
		// wrapper; a null owner gives a null app hash in the key.
		String appHash = (DefineTimeAppInfo1 == null) ? null : DefineTimeAppInfo1.getHash();
		
		String tenantId = null;
    	// Outside multi-tenant environments the tenant stays null, and key equality then ignores
    	// tenants entirely.
    	if(mConfRdr.isMultiTenantEnvironment())
    	{
    		tenantId = mEngineDeps.getCurrentTenantId();
    	}
        
		// prepare the key for the pool with RuleSetSpecification and the hash of the define time wrapper
		DependentRuleSetListPoolKey key = null;
		
		// find the App that belongs to branchRuleSet, if any
		String brhAppHash = null;
		if (aRuleSet.isTypeBranch()) {			
            // The branch hash is kept only when it differs from the owning app's: owning hash A
            // with branch-app hash A gives null, with branch-app hash B gives B.
            DefineTimeAppInfo brhAppInfo = findOwningDefineTimeApp( aRuleSet, null, aDB ).getAppContainingBranchId();
            brhAppHash = (appHash==null || brhAppInfo==null) ? null : (appHash.equals(brhAppInfo.getHash())) ? null : brhAppInfo.getHash();
		}
		
		key = new DependentRuleSetListPoolKey(appHash, brhAppHash, aRuleSet, tenantId);
		
		// Stored in the pool and also returned, so later lookups with an equal key can share this
		// same instance.
		getPool().putObject(key, result);
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool#addDependentRulesets(com.lanritec.belvarex.pub.util.RuleSetSpecification, com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper, java.util.List, com.lanritec.belvarex.data.external.access.EngineDatabase)
	 */
	@Override
	public void addDependentRulesets( RuleSetSpecification aRuleset, DefineTimeWrapper defineTimeWrapper, List<RuleSetSpecification> aRuleSetSpecs, EngineDatabase aDB )
	{
		ClipboardPage rulesetPage;
		try 
		{
			// Reads the highest stored ruleset instance that matches the spec; the page may be
			// null when nothing matches, and a database failure is rethrown unchecked.
			rulesetPage = aDB.getHighestRuleSetMatchingSpec(aRuleset);
		} 
		catch(DatabaseException ex) 
		{
			throw new PRRuntimeException(ex);
		}
		// With a page, the candidate is the page's own name and version; without one it falls back
		// to the requested spec's name and version.
		RuleSetSpecification rssiNewCandidate = mEngineDeps.getRuleSetSpecificationCandidateForRuleset( aRuleset, rulesetPage );
        if( oLog.isDebugEnabled() )
        {
            oLog.debug("The best matching instacne for " + aRuleset + " is " + rssiNewCandidate);
        }

		// Names are compared case-insensitively. If an entry with the candidate's name already
		// compares equal or higher, the method returns without adding or recursing, which also
		// ends cycles between prerequisites; a lower entry is removed so the candidate replaces
		// it.
		for (int i = 0; i < aRuleSetSpecs.size(); i++)
		{
			RuleSetSpecification rssiEntry = aRuleSetSpecs.get(i);
			if (rssiEntry.getName().equalsIgnoreCase(rssiNewCandidate.getName()))
			{
				if (rssiEntry.compareTo(rssiNewCandidate) >= 0)
					return;
				aRuleSetSpecs.remove(i);
				break;
			}
		}
		// Appended at the end, so parents precede the prerequisites that the walk below adds after
		// them.
		aRuleSetSpecs.add(rssiNewCandidate);


		// The wrapper can switch to another application while walking; a switch carries into later
		// prerequisites of this page and into the recursive calls.
		DefineTimeWrapper localDefinetimeWrapper = defineTimeWrapper;
		// find RuleSetSpec from there
		// and recurse to the next level down..

		if (rulesetPage != null)
		{
			// Each value of this page-list property is one prerequisite spec string; empty values
			// are skipped below.
			Iterator prerequisiteIter = rulesetPage.getProperty("pyRequiresRuleSetVersion").iterator();

			while (prerequisiteIter.hasNext())
			{
				ClipboardProperty prerequisite = (ClipboardProperty)prerequisiteIter.next();
				String rulesetSpec = prerequisite.getStringValue();

				if (rulesetSpec.length() > 0)
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug(rssiNewCandidate + " has prerequisite " + rulesetSpec);
					}

					try 
					{
						// A prerequisite string that cannot be parsed raises BadRulesetException,
						// which is caught below, logged as a warning, and skipped.
						RuleSetSpecification ruleset = mEngineDeps.getRulesetSpec(rulesetSpec);
						// Application-based prerequisites are not walked recursively; their
						// complete dependent list is fetched and merged in instead.
						if( ruleset.isRulesetApplicationBasedValidation() )  
						{
							DependentRuleSetList rsList = null;
							// if any of the ruleSPecifications that add rs to the collection
							//    are App-based the original "ruleset" is satisfied uin that App context.
							if( localDefinetimeWrapper == null ) 
							{
								// Without a wrapper, the pooled lookup is used, which may build
								// and cache the list under the current thread's context.
								rsList = getDependentRulesetList(ruleset, aDB, true);
							}
							else
							{
								// With a wrapper, the owner is looked up in that wrapper's
								// context; if it is a different app name or version, the walk
								// switches to that app's wrapper. On failure the error is logged
								// and the previous wrapper is kept.
								DefineTimeAppInfo owningDefineTimeAppInfo = findOwningDefineTimeApp(ruleset, localDefinetimeWrapper, aDB).getOwningApp();
								if( owningDefineTimeAppInfo != null )
								{
									if( !owningDefineTimeAppInfo.getAppName().equals(localDefinetimeWrapper.getAppName()) || 
										!owningDefineTimeAppInfo.getAppVersion().equals(localDefinetimeWrapper.getAppVersion()) )
									{
										try {
											localDefinetimeWrapper = mEngineDeps.getOrBuildDefineTimeWrapper(owningDefineTimeAppInfo.getAppName(), 
																													  owningDefineTimeAppInfo.getAppVersion(), aDB);
										}
										catch(DatabaseException de) {
											oLog.error( " Encountered database exception when building rulesetlist " + de.getMessage() );
										} catch (InvalidConfigurationException e) {
											oLog.error("Encountered a invalid configuration when building rulesetlist " + e.getMessage());
										}
									}
								}
								// This overload builds a fresh list and neither reads nor fills
								// the pool.
								rsList = getDependentRulesetList(ruleset, localDefinetimeWrapper, aDB);
							}
							List<RuleSetSpecification> rulesetList = rsList.toList();
							Iterator rulesetListIter = rulesetList.iterator();
							while (rulesetListIter.hasNext())
							{
								RuleSetSpecification rs = (RuleSetSpecification)rulesetListIter.next();
								// contains uses equals, so only exact duplicate specifications are
								// skipped; a second version of the same name can still be added
								// here.
								if( !aRuleSetSpecs.contains(rs) )
								{
									aRuleSetSpecs.add(rs);
								}
							}
						}
						else {
							// An equal spec already in the list is skipped; otherwise the
							// recursion's name check decides whether the prerequisite replaces an
							// older version.
							if( aRuleSetSpecs.contains(ruleset) )
							{
								continue;
							}
							
							addDependentRulesets(ruleset,  localDefinetimeWrapper, aRuleSetSpecs, aDB);
						}
					}
					catch (BadRulesetException ex) 
					{
						oLog.warn("Problem creating a ruleset context--there is a bad ruleset in the list of dependent rulesets for " + aRuleset + ": \"" + rulesetSpec + "\"; it will be ignored.");
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool#noteChange(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void noteChange(String aRuleSetName, String aObjClass, String aInsKey)
	{
		// Only changes to the two ruleset rule classes affect these caches; other classes are
		// ignored.
		if ("Rule-RuleSet-Version".equals(aObjClass) || "Rule-RuleSet-Name".equals(aObjClass))
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("noteChange with aRuleSetName=" + aRuleSetName + ", aObjClass=" + aObjClass + ", aInsKey=" + aInsKey);
			}

			// The whole pool is emptied whichever ruleset changed, because any dependent list may
			// contain it.
			getPool().clearAll();

            if (aRuleSetName != null && !aRuleSetName.isEmpty())
            {
    			// The highest-match map is keyed by upper-cased name, so only that name's entries
    			// are dropped.
    			mRulesetHighestMatchingRssCache.remove(StringUtils.toUpperCase(null, aRuleSetName));
            }
			else if (aInsKey != null && !aInsKey.isEmpty())
			{
				// Without a ruleset name, the name is derived from the instance key instead.
				String ruleName = mEngineDeps.getRuleNameFromInsKey(aInsKey);

				// For the version class, only the text before the first space is kept, e.g. "Sales
				// 01-01-01" becomes "Sales".
				if (ruleName != null && "Rule-RuleSet-Version".equals(aObjClass))
					ruleName = ruleName.substring(0, ruleName.indexOf(' '));

				if (oLog.isDebugEnabled())
				{
					oLog.debug("mEngineDeps.getRuleNameFromInsKey() by " + aInsKey + " returns " + ruleName);
				}
				if (ruleName != null)
				{
					mRulesetHighestMatchingRssCache.remove(StringUtils.toUpperCase(null, ruleName));
				}
				else
				{
					// When no name can be derived, every name's entries are dropped because the
					// affected one is unknown.
					mRulesetHighestMatchingRssCache.clear();
				}
			}
			else
			{
				// Neither a name nor an instance key was given, so the whole highest-match map is
				// cleared.
				mRulesetHighestMatchingRssCache.clear();
			}
		}
	}
	
	/**
	 * Removes entry associated with DependentRuleSetList.
	 * @param dependentRuleSetList
	 */
	boolean remove( DependentRuleSetList dependentRuleSetList ) {
		// The key is rebuilt from the hashes stored on the list and the current thread's tenant,
		// so it matches the stored entry only when called under the same tenant that stored it.
		String tenantId = null;
		if(mConfRdr.isMultiTenantEnvironment())
		{
			tenantId = mEngineDeps.getCurrentTenantId();
		}
		
		DependentRuleSetListPoolKey key = new DependentRuleSetListPoolKey( dependentRuleSetList.getAppHash(), dependentRuleSetList.getBranchAppHash(), 
                dependentRuleSetList.getOriginalRuleset(), tenantId );
		// The boolean result comes straight from the superclass prune.
		return getPool().pruneObject(key);
	}

	/**
	 * Get Dependent Ruleset List from the pool of reuse. The used key is the Merge of RuleSetSpecification
	 * and the hash of define time wrapper
	 * @param rss
	 * @param aDB
	 * @param createIfNotFound
	 */
	private DependentRuleSetList getDependentRulesetList( RuleSetSpecification rss, EngineDatabase aDB, boolean createIfNotFound )
	{
		// Works out the owning application and its wrapper, forms the pool key, and on a miss
		// builds, registers and stores the list.
		if( rss == null )
		{
			throw new IllegalArgumentException(RULESETSPEC_CANNOT_BE_NULL);
		}
		
		// Starts as null, so the lookup in the block below always runs.
		DefineTimeWrapper.OwningApps owningApps = null;
		
		// get the define time wrapper from the Thread
		DefineTimeWrapper owningAppWrapper = mEngineDeps.getCurrentThreadDefineTimeWrapper(aDB);
		DefineTimeWrapper branchRulesetAppWrapper = null;
		boolean isLocOrMob = false;
		boolean isABVRuleSet = rss.isRulesetApplicationBasedValidation();
		// A production-synthetic owner makes the key depend on the requestor's ruleset list, as do
		// the localized and mobilized cases below.
		boolean isProductionRuleSet = owningAppWrapper.isOwningAppProductionSynthetic(rss);
		
		if (oLog.isInfoEnabled()){
			oLog.info("In getDependentRulesetList(RuleSetSpecification, EngineDatabase, boolean), for rss: %s the owningAppWrapper is: %s", rss, owningAppWrapper);
		}
		
		if (owningApps == null) {
			// The current thread's wrapper is passed, so the owner is searched in the requestor's
			// application context, or in the import context when one is active.
			owningApps = findOwningDefineTimeApp( rss, owningAppWrapper, aDB );
			if (oLog.isDebugEnabled()){
				oLog.debug("In getDependentRulesetList(RuleSetSpecification, EngineDatabase, boolean) after call to findOwningDefineTimeApp, for rss: %s the retrieved owningApps: %s", rss, owningApps);
			}
	        // no App found, check for Loc, Mob variants
			if ((owningApps.getOwningApp() == null) && (rss.isLocalized() || rss.isMobilized())) {
				// A localized or mobilized variant without an owner makes the key also depend on
				// the requestor's ruleset list.
				isLocOrMob = true;
				// A localized application-based ruleset whose locale the user does not include
				// gets a list built just for this call: its highest matching version followed by
				// the base ruleset. That list is registered but not pooled.
				if (isABVRuleSet && rss.isLocalized()) {
					// need to compare the ruleset locale with the user locale
					boolean isLocaleMatchWithUserLocale = doesUserLocaleMatchWithRuleSetLocale(rss, aDB);
					if (!isLocaleMatchWithUserLocale) {
						// this is a localized ruleset without any valid Owning App and the locale of this ruleset does not match with the User Locale
						// hence use the highest matching version of this ruleset and the base ruleset
						DependentRuleSetListImpl depRSL = new DependentRuleSetListImpl(rss, null, null,
								calculateRSLWhenOwningAppIsNull(rss, aDB), 
								aDB.getThread().getSpecializations());
						mEngineDeps.populateRuleSetIndexTableAndCache(depRSL);
						
						if (oLog.isDebugEnabled()) oLog.debug("Retrieved DepRSL for localized ruleset " + rss + " is " + depRSL);
						
						return depRSL;
					}
				}
				// The mobilized case works the same way when the user's device is not mobile.
				if (isABVRuleSet && rss.isMobilized() && !aDB.getThread().getSpecializations().getDevice().isMobile()) {
					// this is a mobilized ruleset without any valid OwningApp and the user device is not mobile
					// hence use the highest matching version of this ruleset and the base ruleset
					DependentRuleSetListImpl depRSL = new DependentRuleSetListImpl(rss, null, null,
							calculateRSLWhenOwningAppIsNull(rss, aDB), 
							aDB.getThread().getSpecializations());
					mEngineDeps.populateRuleSetIndexTableAndCache(depRSL);

					if (oLog.isDebugEnabled()) oLog.debug("Retrieved DepRSL for mobilized ruleset " + rss + " is " + depRSL);

					return depRSL;
				}

				// The owner is then searched for the base ruleset: the name up to the first
				// underscore with the same version, e.g. Sales_fr:01-01-01 becomes Sales:01-01-01.
				String baseRuleSet = rss.getName().substring(0, rss.getName().indexOf("_"));
				baseRuleSet = baseRuleSet + ":" + rss.getVersionString();
				
				RuleSetSpecification ruleset = rss; 
				try {
					ruleset = mEngineDeps.getRulesetSpec(baseRuleSet);
				} catch (BadRulesetException brsEx) {
					throw new PRRuntimeException("Invalid RuleSet specification from saved instance: " + baseRuleSet, brsEx);
				}

				owningApps = findOwningDefineTimeApp(ruleset, owningAppWrapper, aDB);
			}
		}
		// When the owner differs from the thread's current app by name or version, its wrapper is
		// fetched or built instead.
		if( owningApps != null && owningApps.getOwningApp() != null )
		{
			if( !owningApps.getOwningApp().getAppName().equals(owningAppWrapper.getAppName()) || 
				!owningApps.getOwningApp().getAppVersion().equals(owningAppWrapper.getAppVersion()) )
			{
				try {
					owningAppWrapper = mEngineDeps.getOrBuildDefineTimeWrapper(owningApps.getOwningApp().getAppName(), 
																			  owningApps.getOwningApp().getAppVersion(), aDB);
					// The branch app is compared by reference; a separate branch wrapper is built
					// only when it is a different object from the owner. Failures are logged and
					// leave the wrappers as they were.
					if (owningApps.getAppContainingBranchId() !=null && owningApps.getAppContainingBranchId() != owningApps.getOwningApp() ) {
				 		branchRulesetAppWrapper = mEngineDeps.getOrBuildDefineTimeWrapper(owningApps.getAppContainingBranchId().getAppName(), 
						 													owningApps.getAppContainingBranchId().getAppVersion(), aDB);
					}
				}
				catch(DatabaseException de) {
					oLog.error( "Database Exception when building rulesetList for validation" + de.getMessage() );
				} catch (InvalidConfigurationException e) {
					oLog.error("Invalid Configuration exception when building rulesetList for validation" + e.getMessage());
				}
			}
		}
		
        
		// The hash is taken from the possibly switched wrapper, but only when an owner was found.
		String appHash = (owningApps.getOwningApp() == null) ? null : owningAppWrapper.getHash();
        
        String tenantId = null;
        if(mConfRdr.isMultiTenantEnvironment())
        {
            tenantId = mEngineDeps.getCurrentTenantId();
        }        

		// prepare the key for the pool with RuleSetSpecification and the hash of the define time wrapper
		DependentRuleSetListPoolKey key = null;
		DependentRuleSetListImpl result = null;

		// localized, mobilized and production rulesets also depend on the current ruleset list
		String strRSLHash = null;
		if (isLocOrMob || isProductionRuleSet) {
			// The decimal hashCode of the requestor context's ruleset list, so these variants are
			// cached separately per ruleset list.
			strRSLHash = String.valueOf(((IAuthorization) aDB.getThread().getAuthorization()).getContext().getRuleSetList().hashCode());
		}
		
		// find the App that belongs to branchRuleSet, if any
		String brhAppHash = null;
		if (rss.isTypeBranch()) {			
			DefineTimeAppInfo brhAppInfo = owningApps.getAppContainingBranchId();
			// As in the other paths, a branch-app hash equal to the owning app hash is dropped to
			// null.
			brhAppHash = (brhAppInfo==null) ? null : (appHash.equals(brhAppInfo.getHash())) ? null : brhAppInfo.getHash();
		}

		// hash ready..
		String newHash = null;
		
		// Concatenation example: app hash "abc" with list hash 12345 gives "abc12345". When both
		// are null the key relies on the spec, branch hash and tenant alone.
		if(appHash != null && strRSLHash != null ) {
			newHash = appHash + strRSLHash;
		} else if (appHash != null) {
			newHash = appHash;
		} else if (strRSLHash != null) {
			newHash = strRSLHash;
		}
		
		key = new DependentRuleSetListPoolKey(newHash, brhAppHash, rss, tenantId);

		// Same pool as getPool(), since this is the singleton.
		result = (DependentRuleSetListImpl) getObject(key);
		
		if (oLog.isDebugEnabled()) oLog.debug("Retrieved DepRSL for ruleset " + rss + " from cache with key " + key + " is " + result);
		
		if( result == null )
		{
			if( !createIfNotFound )
				return null;
			
			if (oLog.isDebugEnabled()) oLog.debug("No DepRSL of ruleset " + rss + " found in cache, built it");

			// if not present in DependentRulesetList pool, build the ruleset list and get it registered
			List<RuleSetSpecification> rulesetList = new ArrayList< RuleSetSpecification >();
			
			// build the ruleset list according to attributes of the ruleset 
			if (isABVRuleSet) {
				// The owning wrapper is passed only when an owner was found; otherwise the builder
				// falls back to highest matching version plus base ruleset.
				rulesetList = buildAppBasedRulesetList(rss, branchRulesetAppWrapper, 
							(owningApps.getOwningApp() == null) ? null : owningAppWrapper, aDB, rulesetList);
				if (oLog.isDebugEnabled()){
					oLog.debug("In getDependentRulesetList(RuleSetSpecification, EngineDatabase, boolean), from buildAppBasedRulesetList for rss %s belonging to owningApp: %s the associated rulesetList is: %s", rss, owningApps, rulesetList);
				}
				// The owner's production rulesets are appended at their highest matching versions.
				// Unparseable ones are logged and skipped, while a database failure aborts the
				// build unchecked.
				if (isProductionRuleSet) {
					// Add to the rsl the production rulesets of the owningApp
					for (RuleSetSpecification prodRss : owningAppWrapper.getProductionRuleSets()) {
						try {
							if (oLog.isDebugEnabled()){
								oLog.debug("In getDependentRulesetList(RuleSetSpecification, EngineDatabase, boolean), adding production ruleset: %s to dependent rulesetlist given owningApp %s:%s", prodRss, owningAppWrapper.getAppName(), owningAppWrapper.getAppVersion());
							}
							rulesetList.add(getHighestMatchingSpec(aDB, prodRss));
						} catch (BadRulesetException ex) {
							oLog.error( "Could not get the RulesetSpecification for ruleset" + rss.getName());
						} catch (DatabaseException ex) {
							throw new RuntimeException(ex);
						} 
					}
				}
				// Moves the requested name to the front at its highest version.
				rulesetList = filterABVDepRslForOnRequestedRulesetName(rss, rulesetList);
			} else {
				// Non-application-based rulesets use the recursive prerequisite walk under the
				// owning wrapper.
				rulesetList = buildPrerequisiteRulesetList(rss, owningAppWrapper, rulesetList, aDB);
			}
			
			// Recomputed after the build and stored on the list as its app hash, which remove()
			// later uses to rebuild the pool key.
			strRSLHash = null;
			if (isLocOrMob || isProductionRuleSet) {
				strRSLHash = String.valueOf(((IAuthorization) aDB.getThread().getAuthorization()).getContext().getRuleSetList().hashCode());
			}
			
			// Hash ready..
			newHash = null;
			if(appHash != null && strRSLHash != null ) {
				newHash = appHash + strRSLHash;
			} else if (appHash != null) {
				newHash = appHash;
			} else if (strRSLHash != null) {
				newHash = strRSLHash;
			}

			result = new DependentRuleSetListImpl(rss,
												newHash, null,
												rulesetList,
												aDB.getThread().getSpecializations());
			// Registered with the engine's ruleset index before it is shared through the pool.
			mEngineDeps.populateRuleSetIndexTableAndCache(result);
			putObject(key, result);
			
			if (oLog.isDebugEnabled()) oLog.debug("Built ans put DepRSL for ruleset " + rss + " to cache with key " + key + " is " + result);
		}
		
		return result;
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.external.basic.DependentRuleSetListPool#getDependentRulesetList(com.lanritec.belvarex.pub.util.RuleSetSpecification, com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper, com.lanritec.belvarex.data.external.access.EngineDatabase)
	 */
	@Override
	public DependentRuleSetList getDependentRulesetList( RuleSetSpecification rss, DefineTimeWrapper defineTimeWrapper, EngineDatabase aDB )
	{
		// Always builds a fresh list for the given wrapper. A null wrapper sends application-based
		// rulesets to the highest-version-plus-base fallback and leaves prerequisite walks using
		// the thread's wrapper.
		if( rss == null )
		{
			throw new IllegalArgumentException(RULESETSPEC_CANNOT_BE_NULL);
		}
		
		List<RuleSetSpecification> rulesetList = new ArrayList< RuleSetSpecification >();
		
		if( rss.isRulesetApplicationBasedValidation() ) 
		{
			rulesetList = buildAppBasedRulesetList(rss, null, defineTimeWrapper, aDB, rulesetList);
			rulesetList = filterABVDepRslForOnRequestedRulesetName( rss, rulesetList);
		} 
		else 
		{
			rulesetList = buildPrerequisiteRulesetList(rss, defineTimeWrapper, rulesetList, aDB);			
		}
		
		if (oLog.isDebugEnabled()) oLog.debug("Built DepRSL for ruleset " + rss + " is " + rulesetList);
		
        String appHash = (defineTimeWrapper == null) ? null : defineTimeWrapper.getHash();
		String branchAppHash = null;
		if (rss.isTypeBranch()) {			
            // The branch app is looked up in the given wrapper; without a wrapper there is no
            // branch hash.
            DefineTimeAppInfo brhAppInfo = (defineTimeWrapper == null) ? null : defineTimeWrapper.findOwningApp(rss).getAppContainingBranchId();
            branchAppHash = (appHash==null || brhAppInfo==null) ? null : (appHash.equals(brhAppInfo.getHash())) ? null : brhAppInfo.getHash();
		}
		
		return new DependentRuleSetListImpl(rss, appHash, branchAppHash, rulesetList, aDB.getThread().getSpecializations());
	}
	
	/**
	 * Resolves which application owns a ruleset, in the given wrapper or else the thread's, or
	 * through the import context when the thread's declarative context carries one.
	 */
	private DefineTimeWrapper.OwningApps findOwningDefineTimeApp( RuleSetSpecification ruleset, DefineTimeWrapper defineTimeWrapper, EngineDatabase aDB )
	{		
		DefineTimeWrapper localDefinetimeWrapper = defineTimeWrapper;
		
		// A null ruleset is logged and yields null rather than an exception.
		if( ruleset == null )
		{
			oLog.infoForced("Error state in DependentRuleSetListPoolImpl.. RulesetCannot be null");
			return null;
		}
		
		if( localDefinetimeWrapper == null ) 
		{
			localDefinetimeWrapper = mEngineDeps.getCurrentThreadDefineTimeWrapper(aDB);
			if (oLog.isDebugEnabled()) {
				oLog.debug("In findOwningDefineTimeApp(RuleSetSpecification, DefineTimeWrapper, EngineDatabase), for ruleset: %s found associated localDefinetimeWrapper: %s", ruleset, localDefinetimeWrapper);
			}
		}
		
		DefineTimeWrapper.OwningApps owningAppInfo = null;
		DeclarativeContext dclCtxt = aDB.getThread().getDeclarativeContext();
		// An import application context on the declarative context takes precedence over the
		// wrapper's own lookup.
		if( dclCtxt != null && dclCtxt.getAppCtxforABVRulesetforImport() != null ) {
			owningAppInfo = findOwningDefineTimeAppforImport(ruleset, localDefinetimeWrapper, aDB, dclCtxt.getAppCtxforABVRulesetforImport() );
			if (oLog.isDebugEnabled()){
				oLog.debug("In findOwningDefineTimeApp(RuleSetSpecification, DefineTimeWrapper, EngineDatabase), for ruleset: %s the owningAppInfo for declarative import context: %s", ruleset, owningAppInfo);
			}
		} else {
			owningAppInfo = localDefinetimeWrapper.findOwningApp( ruleset );
			if (oLog.isDebugEnabled()){
				oLog.debug("In findOwningDefineTimeApp(RuleSetSpecification, DefineTimeWrapper, EngineDatabase), for ruleset: %s the non-declarativecontext owningAppInfo: %s", ruleset, owningAppInfo);
			}
		}
		return owningAppInfo;
	}
	
	/**
	 * Resolves the owner during an import: a suggested app with both name and version is tried
	 * first; otherwise, or when it owns nothing, the current wrapper and then a database search
	 * are used.
	 */
	private DefineTimeWrapper.OwningApps findOwningDefineTimeAppforImport( RuleSetSpecification ruleset, DefineTimeWrapper defineTimeWrapper, EngineDatabase aDB, ImportABVContext importCtxt )
	{		
		DefineTimeWrapper.OwningApps wrapSuggestedOwningAppInfo = null;
		DefineTimeWrapper wrapSuggestedApp = null;
		
		if( importCtxt.getSuggestedAppCtxtName() != null && importCtxt.getSuggestedAppCtxtVersion() != null )
		{
			if (oLog.isInfoEnabled()){
				oLog.info("In findOwningDefineTimeAppforImport(RuleSetSpecification, DefineTimeWrapper, EngineDatabase, ImportABVContext), suggestAppCtxtName: %s , suggestAppCtxtVersion: %s , given ruleset: %s", 
						importCtxt.getSuggestedAppCtxtName(), importCtxt.getSuggestedAppCtxtVersion(), ruleset);
			}
			try {
				// A wrapper is created for the suggested app just for this lookup, through
				// createNewDefineTimeWrapperForApp rather than getOrBuildDefineTimeWrapper.
				wrapSuggestedApp = mEngineDeps.createNewDefineTimeWrapperForApp(importCtxt.getSuggestedAppCtxtName(), importCtxt.getSuggestedAppCtxtVersion(), aDB);
				wrapSuggestedOwningAppInfo = wrapSuggestedApp.findOwningApp(ruleset);
			}
			catch (DatabaseException dbex) 
			{
				// Creation failures are logged and the lookup falls through to the fallback below.
				oLog.error( dbex, 
							"Error attempting to use RAP Import Application context %s for ruleset %s. Import continuing. Declaratives may have problems.", 
							importCtxt, ruleset );
			}
			catch (InvalidConfigurationException confEx)
			{
				oLog.error( confEx, "Error attempting to use RAP Import Application context %s for ruleset %s Import continuing. Declaratives may have problems.",
						            importCtxt, ruleset);				
			}
			
			if (wrapSuggestedOwningAppInfo == null || wrapSuggestedOwningAppInfo.getOwningApp() == null)
			{
				// suggested application did not own it, fall back to the current context or a DB lookup
				wrapSuggestedOwningAppInfo = doLookupinCurrentContextOrDoDbLookup( ruleset, aDB, defineTimeWrapper, importCtxt );
			}
		}
		else {
			// no suggested application name and version, use the current context or a DB lookup
			wrapSuggestedOwningAppInfo = doLookupinCurrentContextOrDoDbLookup( ruleset, aDB, defineTimeWrapper, importCtxt );
			if (oLog.isInfoEnabled()) {
				oLog.info("In findOwningDefineTimeAppforImport(RuleSetSpecification, DefineTimeWrapper, EngineDatabase, ImportABVContext), " +
						"From doLookupinCurrentContextOrDoDbLookup gotten owningApp %s for ruleset %s", wrapSuggestedOwningAppInfo, ruleset);
			}
		}
		// Callers call getOwningApp on the result, so an empty pair with both apps null stands for
		// "no owner".
		if (wrapSuggestedOwningAppInfo == null) {
			wrapSuggestedOwningAppInfo = new DefineTimeWrapper.OwningApps(null, null);
		}
		
		if (oLog.isInfoEnabled()){
			oLog.info("In findOwningDefineTimeAppforImport(RuleSetSpecification, DefineTimeWrapper, EngineDatabase, ImportABVContext), Return Owning App %s for ruleset %s", wrapSuggestedOwningAppInfo, ruleset);
		}
		return wrapSuggestedOwningAppInfo;
	}
	
	/**
	 * Returns the wrapper's answer unless it has no owner, in which case a non-null
	 * database-search answer replaces it. On an exception, whatever the wrapper returned is kept.
	 */
	private DefineTimeWrapper.OwningApps doLookupinCurrentContextOrDoDbLookup(RuleSetSpecification ruleset, EngineDatabase aDB,
			DefineTimeWrapper defineTimeWrapper, ImportABVContext importCtxt) {
		DefineTimeWrapper.OwningApps wrapSuggestedOwningAppInfo;
		DefineTimeWrapper.OwningApps wrapLookupedOwningAppInfo = null;
		wrapSuggestedOwningAppInfo = null;
		try {
			wrapSuggestedOwningAppInfo = defineTimeWrapper.findOwningApp(ruleset);
			if (wrapSuggestedOwningAppInfo.getOwningApp() == null)
			{
				// not found in the current context, look it up in the DB
				wrapLookupedOwningAppInfo = doDBLookupForOwningAppSinceNoInputOrCacheClue(ruleset, aDB);
			}
		} 
		catch (DatabaseException dbex) 
		{
			oLog.error( dbex, 
						"Error attempting to use RAP Import Application context %s for ruleset %s. Import continuing. Declaratives may have problems.", 
						importCtxt, ruleset );
		}
		catch (InvalidConfigurationException confEx)
		{
			oLog.error( confEx, "Error attempting to use RAP Import Application context %s for ruleset %s Import continuing. Declaratives may have problems.",
					            importCtxt, ruleset);
		}
		if (wrapLookupedOwningAppInfo != null )  
		{
			wrapSuggestedOwningAppInfo = wrapLookupedOwningAppInfo;
		}
		return wrapSuggestedOwningAppInfo;
	}
	
	/**
	 * Returns the owning-app pair from the first application, newest save first, that actually
	 * owns the ruleset, or null when none does.
	 */
	private DefineTimeWrapper.OwningApps doDBLookupForOwningAppSinceNoInputOrCacheClue(RuleSetSpecification aRss, EngineDatabase aDB ) throws DatabaseException, InvalidConfigurationException
	{
		DefineTimeWrapper wraplookupedApp = null;
		DefineTimeWrapper.OwningApps lookupedAppCandidate = null;
		List<AppNameVersion> aList;
		try {
			aList = mEngineDeps.getListOfAppsFromDBForRuleset(aDB, aRss);
		} 
		catch (DatabaseException e) 
		{
			oLog.error( e, "Could not get the Lookup List of Application from db for ruleset %s", aRss);
			// A failed application query is logged and rethrown to the caller, which logs it again
			// and keeps the wrapper's result.
			throw e;
		}
		
		for (AppNameVersion aApp : aList ) 
		{
			try {
				wraplookupedApp = mEngineDeps.createNewDefineTimeWrapperForApp(aApp.getAppName(), aApp.getAppVersion(), aDB );
			}
			catch (DatabaseException e) 
			{
				oLog.error( e, "Could not create the define time wrapper of Application %s from db for ruleset %s", aApp, aRss);
				// A database failure while building any one wrapper ends the whole search.
				throw e;
			}
			catch (InvalidConfigurationException e)
			{
				oLog.error( e, "Could not create the define time wrapper of Application %s from db for ruleset %s", aApp, aRss);
				// A configuration failure only skips that application and moves on to the next.
				continue;
			}
			
			lookupedAppCandidate =  wraplookupedApp.findOwningApp(aRss);
			if (oLog.isInfoEnabled()) {
				oLog.info("Process App %s for ruleset %s, app saved time %s", aApp, aRss, aApp.getLastModDate());
			}
			// Applications that merely reference the name without owning the ruleset are passed
			// over.
			if  (lookupedAppCandidate.getOwningApp() == null) 
			{
				continue;
			}
			if (oLog.isDebugEnabled()){
				oLog.debug("In doDBLookupForOwningAppSinceNoInputOrCacheClue(RuleSetSpecification, EngineDatabase), Pick App %s as Owning App for ruleset %s", aApp, aRss );
			}
			return lookupedAppCandidate;
		}
		oLog.error( "Could not find the Owning Application by DB lookup for ruleset %s", aRss );
		return null;
	}
	
	/**
	 * Replaces entries whose version string is not a full 8-character version (e.g., 01-01-01)
	 * with their highest matching specification.
	 * @param rsl
	 * @return an updated rsl with version converted in case of non-version labels<br/>
	 * Note: if input rsl is null, then return empty rsl. 
	 */
	private List<RuleSetSpecification> setHighestVersionIntoRSL(List<RuleSetSpecification> rsl, EngineDatabase aDB) {
		// Always returns a new list, empty for null or empty input.
		final List<RuleSetSpecification> rulesetList = new ArrayList< RuleSetSpecification >();
		if ((rsl != null) && (!rsl.isEmpty())) {
			for (final RuleSetSpecification rss : rsl) {
				// A full version string such as 01-01-01 has 8 characters; any other length, e.g.
				// a partial 01-01 with 5, is resolved to the highest matching specification
				// through the cached lookup.
				if (rss.getVersionString().length() != 8) {	 // using size to handle Version Labels
					try {
						rulesetList.add(getHighestMatchingSpec(aDB, rss));
					} catch (BadRulesetException ex) {
						// A specification that cannot be resolved is logged and dropped from the
						// result.
						oLog.error( "Could not get the RulesetSpecification for ruleset" + rss.getName());
					} catch (DatabaseException ex) {
						// A database failure is rethrown unchecked.
						throw new PRRuntimeException( ex);
					} 
				} else {
					rulesetList.add(rss);
				}
			}
			
			if (oLog.isDebugEnabled()) oLog.debug("The highest version for RSL " + rsl + " is " + rulesetList);
		} 
		return rulesetList;
	}
	
	
	/**                          
	 * Builds the dependent ruleset list of a ruleset that uses Application Based Validation.
	 * @param ruleset
	 * @param rulesetList
	 */
	private List<RuleSetSpecification> buildAppBasedRulesetList(RuleSetSpecification ruleset,
															   DefineTimeWrapper branchRulesetAppWrapper,
															   DefineTimeWrapper owningAppWrapper, 
															   EngineDatabase aDB, List rulesetList )
	{
		if (owningAppWrapper == null) {
			// Without an owning app wrapper the list is just the highest matching version of the
			// requested ruleset followed by the base ruleset.
			return calculateRSLWhenOwningAppIsNull(ruleset, aDB);
		}
		
		if (oLog.isDebugEnabled()) oLog.debug("Building DepRSL for ABV ruleset " + ruleset);
		
		List<RuleSetSpecification> rsl = new ArrayList<RuleSetSpecification>();
		// rsl is not sorted; it keeps the order of the build-on applications
		for( DefineTimeAppInfo appInfo : owningAppWrapper.getFlattenedBuildOnList() ) {
			// Rulesets are added in flattened build-on order, one app after another; the same name
			// from two apps is not merged here.
			rsl.addAll(setHighestVersionIntoRSL(appInfo.getAppRuleSets(), aDB));
		}
		
		if (oLog.isDebugEnabled()) oLog.debug("DepRSL for ABV ruleset " + ruleset + " is " + rsl);
		// Add associated Localized and Mobilized rulesets at front
		if( ruleset.isLocalized() || ruleset.isMobilized() )
		{
			// first check if the specialized ruleset is included in App Rulesets
			boolean specializedRSIncludedInAppDef = false;
			// The name comparison here is case-sensitive; if the app itself lists the specialized
			// ruleset, no variants are added.
			for (RuleSetSpecification rss : rsl) {
				if (rss.getName().equals(ruleset.getName())) {
					specializedRSIncludedInAppDef = true;
					break;
				}
			}
			
			if (!specializedRSIncludedInAppDef) {
				// Specialized variants derived from the resolved list go to the front, ahead of
				// every application ruleset.
				rsl.addAll(0, getSpecializedRuleSetList(rsl, aDB, ruleset.isLocalized()));
			}
		}
		
		List<RuleSetSpecification> rslUpdated = new ArrayList<RuleSetSpecification>();
		
		// Remove branch rulesets from ABV dependent RuleSetList, when the requested ruleset is non-branch
		if( !ruleset.isTypeBranch() ) {
			// For a non-branch request, branch rulesets are filtered into a new list; a branch
			// request keeps the same list object.
			for (Iterator rsIter = rsl.listIterator();  rsIter.hasNext();) 
	        {
				RuleSetSpecification currentRuleset = (RuleSetSpecification) rsIter.next();
				if (!currentRuleset.isTypeBranch() ) {
					rslUpdated.add(currentRuleset);
				}
	        }
			if (oLog.isDebugEnabled()) oLog.debug("DepRSL for ABV ruleset " + ruleset + " after removing branch rulesets is " + rslUpdated);
		} else {
			rslUpdated = rsl; // if it is branch ruleset, use entire Resolved Ruleset List with / without Specialized rulesets.
		}
		
		// for the branch ruleset, add the branch rulesets of the buildon chain of its branch application
		if( ruleset.isTypeBranch() && branchRulesetAppWrapper != null && branchRulesetAppWrapper != owningAppWrapper ) {
			// Only when a distinct branch wrapper exists, compared by reference: branch rulesets
			// from its chain whose origin name appears in the resolved list are added.
			for( DefineTimeAppInfo addRelevantBranchesFromApp : branchRulesetAppWrapper.getFlattenedBuildOnList() ) {
				for ( RuleSetSpecification oneRs : addRelevantBranchesFromApp.getAppRuleSets() ) { // Get the base ruleset for the branchrulesets and check if it is in the DepRSL
					if (oneRs.isTypeBranch()) {
						for (RuleSetSpecification checkForBaseRs : rsl) {
							if (checkForBaseRs.getName().equals(oneRs.getBranchOriginName())) {
								// Each is inserted at index 0, so later matches end up ahead of
								// earlier ones.
								rslUpdated.add(0, oneRs);
								break;
							}
						}
					}
				}
			}
						
			if (oLog.isDebugEnabled()) oLog.debug("DepRSL for ABV ruleset " + ruleset + " after adding branch rulesets is " + rslUpdated);
		}
		
		return rslUpdated;
	}

	/**
	 * Remove any given ruleset's existence from rulesetlist and put its highest version at the beginning 
	 * @param aRss
	 * @param alterList
	 */
	private List<RuleSetSpecification> filterABVDepRslForOnRequestedRulesetName(RuleSetSpecification aRss, List<RuleSetSpecification> alterList) 
	{
		// Non-application-based lists are returned unchanged.
		if( !aRss.isRulesetApplicationBasedValidation() ) {
			return alterList;
		}
		// The requested spec is the starting candidate, so with no same-name entries it is simply
		// put first as given.
		RuleSetSpecification highestVerForThisRsName = aRss;
		for( int i = 0; i < alterList.size(); i++ ) {
			RuleSetSpecification rssFound = alterList.get(i);
			// if names match use compare to find out highest version, ignore duplicates
			if( rssFound.getName().equalsIgnoreCase( aRss.getName() ))
			{
				// Every same-name entry is removed; i-- keeps the index on the element that shifts
				// into this slot.
				alterList.remove( rssFound );
				i--;
				// Compares major, then minor, then revision: requested 01-02-03 against found
				// 01-03-00 gives 0 on major, +1 on minor, so the found entry wins. Ties keep the
				// current candidate.
				int verdict = rssFound.getMajorVersion() - highestVerForThisRsName.getMajorVersion();
				if( verdict == 0 ) {
					verdict = rssFound.getMinorVersion() - highestVerForThisRsName.getMinorVersion();
					if( verdict == 0 ) {
						verdict = rssFound.getRevision() - highestVerForThisRsName.getRevision();
					}
				}
				if( verdict > 0 ) {
					highestVerForThisRsName = rssFound;
				}
			}
		}
		// The list is changed in place and returned, with the chosen version first.
		alterList.add(0, highestVerForThisRsName);
		
		return alterList;
	}
	
	
	/**                          
	 * Builds the dependent ruleset list of a prerequisite based ruleset.
	 * @param ruleset
	 * @param rulesetList
	 */
	private List<RuleSetSpecification> buildPrerequisiteRulesetList( RuleSetSpecification ruleset, 
																	 DefineTimeWrapper defineTimeWrapper, 
																	 List<RuleSetSpecification> rulesetList, 
																	 EngineDatabase aDB )
	{
		if (oLog.isDebugEnabled()) oLog.debug("Building DepRSL for RSP ruleset " + ruleset);
		
		// RSP version would still do the recursive calling:
		addDependentRulesets(ruleset, defineTimeWrapper, rulesetList, aDB );
		
		// The base ruleset is then added through the engine; the boolean result is not used.
		mEngineDeps.addBaseRulesetToList(rulesetList);
		
		return (rulesetList);
	}

	/**
	 * For those cases where there is no owning App Context for a RuleSetSpecification entry
	 * this method finds the highest version that follows the RuleSetSpecification specified version numbering,
	 * followed by the highest version of the base ruleset.
	 * @param ruleset
	 * @param aDB
	 */
	private List<RuleSetSpecification> calculateRSLWhenOwningAppIsNull(RuleSetSpecification ruleset, EngineDatabase aDB) {
		// Returns two entries: the requested ruleset's highest matching version, then the highest
		// matching version of the fixed base ruleset name below.
		RuleSetSpecification localRuleset = ruleset;
		List<RuleSetSpecification> rulesetList = new ArrayList< RuleSetSpecification >();
		try {
			localRuleset = getHighestMatchingSpec(aDB, localRuleset);
		}
		catch (DatabaseException e)
		{
			// Database failures on either lookup are rethrown unchecked.
			throw new PRRuntimeException( e );
		}
		rulesetList.add(localRuleset) ;
		
		RuleSetSpecification baseRulesetSpec = null;
		// no owning app, so add the base ruleset
		try 
		{
			baseRulesetSpec = mEngineDeps.getRulesetSpec("Pega-RULES");
			baseRulesetSpec = getHighestMatchingSpec(aDB, baseRulesetSpec);
		} 
		catch ( BadRulesetException ex ) 
		{
			oLog.error( "Could not get the RulesetSpecification for BaseRulesetPega-RULES");
		} 
		catch ( DatabaseException ex ) 
		{
			throw new PRRuntimeException( ex );
		} 
		rulesetList.add( baseRulesetSpec );
		
		return rulesetList;
	}
	
	// need to compare the locale of the ruleset with the user locale
	// return true if the locale matches with the user locale 
	private boolean doesUserLocaleMatchWithRuleSetLocale(RuleSetSpecification rss, EngineDatabase aDB) {
		UserSpecializations specialization = aDB.getThread().getSpecializations();
		// The locale qualifier is the text after the first underscore, e.g. Sales_fr gives fr; a
		// name without an underscore yields the whole name, since indexOf returns -1 and -1 + 1 is
		// 0.
		String specialQualifier = rss.getName().substring(rss.getName().indexOf("_")+1);
		BasicLocale ruleSetLocale = null;
		try {
			// A qualifier that does not form a locale counts as no match.
			ruleSetLocale = mEngineDeps.getBasicLocale(specialQualifier);
		}
		catch (InvalidLocaleException e1) {
			// if there is a failure constructing the locale, return false 
			PRThread thread = ThreadContainer.get();
			// Before reporting no match, backoutWorst is called on the current thread's step
			// status when a thread is present.
			if (thread != null) {
				thread.getStepStatus().backoutWorst();
			}
			oLog.infoForced("Unable to create locale for " + rss.getName());
			return false;
		}
		
		// The match is decided by the user's locale and its isLocaleIncluded check.
		return specialization.getLocale().isLocaleIncluded(ruleSetLocale);
	}
	
	private List<RuleSetSpecification> getSpecializedRuleSetList(List<RuleSetSpecification> baseRuleSetList, EngineDatabase aDB, boolean isLocalize) {
		// Localized variants come first and only when requested; mobile variants are always
		// appended, with false passed as the third argument.
		Specializer specializer = mEngineDeps.getSpecializer();
		UserSpecializations userSpecializations = aDB.getThread().getSpecializations();
		
		List<RuleSetSpecification> specializedRuleSetList = new ArrayList< RuleSetSpecification >();
		if (isLocalize) {
			specializedRuleSetList.addAll( specializer.getSpecializedLocalizeList(baseRuleSetList, userSpecializations));
		}
		specializedRuleSetList.addAll( specializer.getSpecializedMobileList(baseRuleSetList, userSpecializations, false) );                                    
		return specializedRuleSetList;
	}
	
	/*
	 * Caches the highest matching specification per ruleset name and tenant.
	 */
	private RuleSetSpecification getHighestMatchingSpec(EngineDatabase aDB, RuleSetSpecification aFromSpec) throws DatabaseException
	{
		// Two-level cache: the outer map is keyed by upper-cased ruleset name so noteChange can
		// drop one name, and the inner map by the current tenant and the partial spec.
		HighestMatchingRsSpeckey key = new HighestMatchingRsSpeckey(mEngineDeps, aFromSpec);
		ConcurrentHashMap<HighestMatchingRsSpeckey, RuleSetSpecification> aHighestMatchingRssCache = mRulesetHighestMatchingRssCache.get(StringUtils.toUpperCase(null, aFromSpec.getName()));
		if (aHighestMatchingRssCache == null)
		{
	       aHighestMatchingRssCache = new ConcurrentHashMap<HighestMatchingRsSpeckey, RuleSetSpecification>();
	       // putIfAbsent settles a race between threads creating the same name's inner map; the
	       // loser switches to the map already stored.
	       ConcurrentHashMap<HighestMatchingRsSpeckey, RuleSetSpecification> temp =
	        mRulesetHighestMatchingRssCache.putIfAbsent(StringUtils.toUpperCase(null, aFromSpec.getName()), aHighestMatchingRssCache);
	       if (temp != null)
	       {
	    	   // someone else put it into the map for RuleSet name. Hence, let's use that to put next RuleSetSpecification
	    	   aHighestMatchingRssCache = temp;
	       }
		}
		RuleSetSpecification rslt = aHighestMatchingRssCache.get(key);
		if (rslt == null)
		{
			if (oLog.isDebugEnabled()) oLog.debug("No highest matching spec of " + aFromSpec + " in mRulesetHighestMatchingRssCache, get it from mEngineDeps");
			
			// On a miss the engine is queried and the result is stored with putIfAbsent. The value
			// just computed is returned, and it stays cached until noteChange removes its name.
			rslt = mEngineDeps.getHighestMatchingSpec(aDB, aFromSpec);
			aHighestMatchingRssCache.putIfAbsent(key, rslt);
			
			if (oLog.isDebugEnabled()) oLog.debug("Retrieved the highest matching spec of ruleset " + aFromSpec + " from mEngineDeps and put in mRulesetHighestMatchingRssCache with key " + key + " and value " + rslt);
		}
		else 
		{
            if (oLog.isDebugEnabled()) oLog.debug("Retrieved the highest matching spec of ruleset " + aFromSpec + " from mRulesetHighestMatchingRssCache: " + rslt);
		}
        return rslt;
	}
	
	/**
	 * A class to wrap the key objects used to do a lookup in the pool for
	 * reuse.
	 */
	private static class DependentRuleSetListPoolKey
	{
		/**
		 * Any of the three hashes may be null; equals requires the null patterns to match on both
		 * sides.
		 */
		private String appHash;
        private String branchAppHash;
		private RuleSetSpecification rss;
		private String tenantId;
		/**
		 * 0 means "not yet computed", and volatile lets other threads see the cached value; a key
		 * whose real hash is 0 is simply recomputed on every call.
		 */
		private volatile int mLazyHashCode;
		
		DependentRuleSetListPoolKey( String appHash, String branchAppHash, RuleSetSpecification rss, String tenantId )
		{
			this.appHash = appHash;
            this.branchAppHash = branchAppHash;
            this.tenantId = tenantId;
			// The other fields are assigned first, but a null spec still makes construction fail.
			if( rss == null )
			{
				throw new IllegalArgumentException(RULESETSPEC_CANNOT_BE_NULL);
			}
			this.rss = rss;
		}

		@Override
		public boolean equals( Object otherKey )
		{
			// Any object that is not a DependentRuleSetListPoolKey is unequal.
			if( ( otherKey == null ) || !( otherKey instanceof DependentRuleSetListPoolKey ) )
			{
				return false;
			}
	
			String otherAppHash = ( ( DependentRuleSetListPoolKey ) otherKey ).appHash;
            String otherBranchAppHash = ( ( DependentRuleSetListPoolKey ) otherKey ).branchAppHash;
            String otherTenantId = ( ( DependentRuleSetListPoolKey ) otherKey ).tenantId;
			
			// check to see if only one is null
			if( ( (appHash == null) && (otherAppHash != null) ) || ( (appHash != null) && (otherAppHash == null) ) )
				return false;

            // Together with the appHash check above, a key matches only another key with the same
            // null pattern across all three hashes.
            if( ( (branchAppHash == null) && (otherBranchAppHash != null) ) || ( (branchAppHash != null) && (otherBranchAppHash == null) ) )
                return false;
            
            if ((tenantId == null) && (otherTenantId != null) || (tenantId != null) && (otherTenantId == null))
                return false;
            
			// The seven branches and the final else cover all eight null patterns; each compares
			// the spec plus exactly the non-null hashes.
			if ((appHash == null) && (branchAppHash == null) && (tenantId == null) &&
			    (otherAppHash == null) && (otherBranchAppHash == null) && (otherTenantId == null)) {
				return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss);
			} else if ((appHash != null) && (branchAppHash == null) && (otherBranchAppHash == null) && (tenantId == null) && (otherTenantId == null)) {
				return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss) && appHash.equals(((DependentRuleSetListPoolKey) otherKey).appHash);
			} else if ((branchAppHash != null) && (appHash == null) && (otherAppHash == null)&& (tenantId == null) && (otherTenantId == null)) {	            
			    return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss)
			           && branchAppHash.equals(((DependentRuleSetListPoolKey) otherKey).branchAppHash);
			} else if ((tenantId != null) && (appHash == null) && (otherAppHash == null) && (branchAppHash == null) && (otherBranchAppHash == null)) {
			    return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss) 
                    && tenantId.equals(((DependentRuleSetListPoolKey) otherKey).tenantId);
			} else if ((appHash != null) && (branchAppHash != null) && (tenantId == null) && (otherTenantId == null)) {
			    return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss)
			        && appHash.equals(((DependentRuleSetListPoolKey) otherKey).appHash)
			        && branchAppHash.equals(((DependentRuleSetListPoolKey) otherKey).branchAppHash);
			} else if ((branchAppHash != null) && (tenantId != null) && (appHash == null) && (otherAppHash == null)) {
			    return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss)
			        && branchAppHash.equals(((DependentRuleSetListPoolKey) otherKey).branchAppHash)
			        && tenantId.equals(((DependentRuleSetListPoolKey) otherKey).tenantId);
			} else if ((appHash != null) && (tenantId != null) && (branchAppHash == null) && (otherBranchAppHash == null)){
	            return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss)
	                && appHash.equals(((DependentRuleSetListPoolKey) otherKey).appHash)
	                && tenantId.equals(((DependentRuleSetListPoolKey) otherKey).tenantId);
			} else {
			    return rss.equals(((DependentRuleSetListPoolKey) otherKey).rss)
			        && appHash.equals(((DependentRuleSetListPoolKey) otherKey).appHash)
			        && branchAppHash.equals(((DependentRuleSetListPoolKey) otherKey).branchAppHash) 
			        && tenantId.equals(((DependentRuleSetListPoolKey) otherKey).tenantId);
			}
		}
	
		@Override
		public int hashCode()
		{
			if (mLazyHashCode != 0)
			{
				return mLazyHashCode;
			}
			// Example with all three hashes null: 61 becomes 2013, then 66429, then 2192157, and
			// the last step gives 72341181 plus the spec's hash, wrapping on overflow.
			int rslt = 61; // any odd number
			rslt = 33*rslt + ((appHash != null) ? appHash.hashCode() : 0);
            rslt = 33*rslt + ((branchAppHash != null) ? branchAppHash.hashCode() : 0);
            rslt = 33*rslt + ((tenantId != null) ? tenantId.hashCode() : 0);
			rslt = 33*rslt + rss.hashCode();
			mLazyHashCode = rslt;
			return mLazyHashCode;
		}

        @Override
        public String toString()
        {
            // Used in the debug logging of pool hits and stores.
            return String.format("DependentRuleSetListPoolKey[appHash: %s, branchAppHash: %s, tenantId: %s, rss: %s]", appHash, branchAppHash, tenantId, rss); 
        }

	}
    
    /**
     * key used to cache the highest matching ruleset instance for rulesetname
     */
	private static class HighestMatchingRsSpeckey
	{
		private final String mTenantId;
		private final RuleSetSpecification mPartialSpec;

		HighestMatchingRsSpeckey(ExternalEngineDependencies aDeps, RuleSetSpecification aForPartialSpec)
		{
			// The tenant is captured when the key is created, from the current thread's requestor
			// or the default shared tenant, so each tenant caches separately.
			mTenantId = aDeps.getCurrentTenantId();
			mPartialSpec = aForPartialSpec;
		}

        /**
         * @return the tenantId
         */
        public String getTenantId()
        {
            return mTenantId;
        }

        /**
         * @return the partial spec
         */
        public RuleSetSpecification getPartialSpec()
        {
            return mPartialSpec;
        }


		/**
		 * Standard 31-based combination of the spec and tenant, consistent with equals below.
		 */
		@Override
		public int hashCode()
		{
            final int prime = 31;
            int result = 1;
            result = prime * result + (( mPartialSpec == null ) ? 0 : mPartialSpec.hashCode());
            result = prime * result + (( mTenantId == null ) ? 0 : mTenantId.hashCode());
			return result;
		}

		@Override
		public boolean equals( Object obj )
		{
            // Two keys are equal when both the partial spec and the tenant are equal or both null;
            // the class must match exactly.
            if( this == obj )
            {
                return true;
            }
            if( obj == null || getClass() != obj.getClass() )
            {
                return false;
            }
            final HighestMatchingRsSpeckey other = (HighestMatchingRsSpeckey)obj;
            if( mPartialSpec == null )
            {
                if( other.mPartialSpec != null )
                {
                    return false;
                }
            }
            else if( !mPartialSpec.equals( other.mPartialSpec ) )
            {
                return false;
            }
            if( mTenantId == null )
            {
                if( other.mTenantId != null )
                {
                    return false;
                }
            }
            else if( !mTenantId.equals( other.mTenantId ) )
            {
                return false;
            }
            return true;
		}
	}
	
	
	/**
	 * Abstraction over all external access to engine artifacts.
	 */
    interface ExternalEngineDependencies
    {
        /**
         * The pool calls this with a null flag and true, so only a default-on check is made.
         */
        public boolean shouldCacheBePreLoaded( String aCachePreloadFlag, boolean aDefaultBehaviour );
        /**
         * Expected to return null when the instance key cannot be turned into a rule name.
         */
        public String getRuleNameFromInsKey( String aInsKey );
        public Specializer getSpecializer();
        /**
         * Fetches or builds a wrapper through the requestor's authorization context;
         * createNewDefineTimeWrapperForApp below goes through session context utilities instead.
         */
        public DefineTimeWrapper getOrBuildDefineTimeWrapper( String aAppName, String aAppVersion, EngineDatabase aDB ) throws DatabaseException, InvalidConfigurationException;
        public DefineTimeWrapper createNewDefineTimeWrapperForApp( String aAppName, String aAppVersion, EngineDatabase aDB ) throws DatabaseException, InvalidConfigurationException;
        /**
         * Adds the engine's base ruleset to the list in place.
         */
        public boolean addBaseRulesetToList( List<RuleSetSpecification> aListOfRSS );
		public void populateRuleSetIndexTableAndCache(RulesetList listToAdd);
		public RuleSetSpecification getRulesetSpec( String aRulesetSpec ) throws BadRulesetException;
		public String getCurrentTenantId();
        public BasicLocale getBasicLocale( String aSpecialQualifier ) throws InvalidLocaleException;
        public DefineTimeWrapper getCurrentThreadDefineTimeWrapper( EngineDatabase aDB );
        /**
         * Picks the name and version from the page, or from the spec itself when the page is null.
         */
        public RuleSetSpecification getRuleSetSpecificationCandidateForRuleset( RuleSetSpecification aRuleset, ClipboardPage aRulesetPage );
		public RuleSetSpecification getHighestMatchingSpec(EngineDatabase aDB, RuleSetSpecification aFromSpec) throws DatabaseException ;
		/**
		 * Used by the owner search, which walks the returned applications in list order.
		 */
		public List<AppNameVersion> getListOfAppsFromDBForRuleset( EngineDatabase aDB, RuleSetSpecification targetRS ) throws DatabaseException;
    }
    
    /**
     * Production binding of ExternalEngineDependencies: each method forwards to the engine
     * provider, the thread's authorization context or the database.
     */
    private static class PREngineDeps implements ExternalEngineDependencies
    {
        @Override
        public boolean shouldCacheBePreLoaded( String aCachePreloadFlag, boolean aDefaultBehaviour )
        {
            return PREngineProvider.getExec().shouldCacheBePreLoaded(aCachePreloadFlag, aDefaultBehaviour);
        }

		@Override
		public void populateRuleSetIndexTableAndCache(RulesetList listToAdd)
		{
			PREngineProvider.getSession().populateRuleSetIndexTableAndCache(listToAdd);
		}

		@Override
		public String getRuleNameFromInsKey(String aInsKey)
		{
			StringMap aKeys;
			try
			{
				// Malformed keys or unknown classes give null, which noteChange treats as "clear
				// every name".
				aKeys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
			}
			catch (BadClassDefinitionException e)
			{
				return null;
			}
			catch (BadInputException e)
			{
				return null;
			}
			return PREngineProvider.getData().getInstanceName().getRuleName(aKeys);
		}

		@Override
		public RuleSetSpecification getRulesetSpec(String aRulesetSpec)
				throws BadRulesetException
		{
			// Specification strings are parsed through the engine's specification cache.
			return PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRulesetSpec);
		}

		@Override
		public boolean addBaseRulesetToList(
				List<RuleSetSpecification> aListOfRSS)
		{
			return PREngineProvider.getExec().getStaticRulesetList().addBaseRulesetToList(aListOfRSS);
		}

		@Override
		public String getCurrentTenantId()
		{
			PRThread prtRef = ThreadContainer.get();
			// Without a thread on this context, the default shared tenant's hash is used.
			return 
				( prtRef != null ) ?
						( ( IPRRequestor ) (prtRef.getRequestor() ) ).getTenantIDHash() :
							TenantIdentifier.oDefaultShared.getTenantHash(); 
		}

        @Override
        public DefineTimeWrapper getOrBuildDefineTimeWrapper( String aAppName, String aAppVersion, EngineDatabase aDB ) throws DatabaseException, InvalidConfigurationException
        {
            return ((IAuthorization) aDB.getThread().getAuthorization()).getContext().getOrBuildDefineTimeWrapper(aAppName, aAppVersion, aDB.getThread());
        }

        @Override
        public DefineTimeWrapper createNewDefineTimeWrapperForApp( String aAppName, String aAppVersion, EngineDatabase aDB ) throws DatabaseException, InvalidConfigurationException
        {
        	// The third argument is passed as null.
        	return PREngineProvider.getSession().static_ContextUtils().buildDefineTimeWrapper(aAppName, aAppVersion, null, aDB.getThread());
        }

        @Override
        public BasicLocale getBasicLocale( String aSpecialQualifier ) throws InvalidLocaleException
        {
            return PREngineProvider.getExec().ctorBasicLocale(aSpecialQualifier);
        }

		@Override
		public Specializer getSpecializer()
        {
	        return PREngineProvider.getExec().getSpecializer();
        }

        @Override
        public DefineTimeWrapper getCurrentThreadDefineTimeWrapper( EngineDatabase aDB )
        {
            return ((IAuthorization) aDB.getThread().getAuthorization()).getContext().getDefineTimeWrapper();
        }

        @Override
        public RuleSetSpecification getRuleSetSpecificationCandidateForRuleset(RuleSetSpecification aRuleset, ClipboardPage aRulesetPage)
        {
	        String bestRuleSetName = null;

	        // With no matching instance, the requested spec's own name and version are used and a
	        // warning is logged.
	        if (aRulesetPage == null)
			{
				bestRuleSetName = StringUtils.concat(0, aRuleset.getName(), ":", aRuleset.getVersionString());
				oLog.warn("There is a problem finding a RuleSet's prerequisites: there are no RuleSet definitions matching " + aRuleset + "; using value = " + bestRuleSetName);
			}
			else
			{
				bestRuleSetName = StringUtils.concat(0, aRulesetPage.getString("pyRuleSetName"), ":", aRulesetPage.getString("pyRuleSetVersionID"));
			}
			RuleSetSpecification rssiNewCandidate = null;
			try
			{
				rssiNewCandidate = getRulesetSpec(bestRuleSetName);
			}
			catch (BadRulesetException brsEx)
			{
				// A name and version that do not parse are rethrown unchecked.
				throw new PRRuntimeException("Invalid RuleSet specification from saved instance: " + bestRuleSetName, brsEx);
			}
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Found RuleSetSpecification candidate " + rssiNewCandidate + " for ruleset " + bestRuleSetName);
			}
	        return rssiNewCandidate;
        }

		@Override
		public RuleSetSpecification getHighestMatchingSpec(EngineDatabase aDB,
				RuleSetSpecification aFromSpec) throws DatabaseException
		{
			ClipboardPage rulesetPage = null;
			try 
			{
				// The page from the database is turned into a spec by the candidate logic above,
				// which also covers a null page.
				rulesetPage = aDB.getHighestRuleSetMatchingSpec(aFromSpec);
			} 
			catch(BadRulesetException ex) 
			{
				oLog.error( "Could not get the RulesetSpecification for ruleset" + aFromSpec.getName());
				// Logged here and rethrown for the caller to handle.
				throw ex;
			} 
			catch(DatabaseException ex) 
			{
				throw ex;
			}
			RuleSetSpecification hmrss = getRuleSetSpecificationCandidateForRuleset( aFromSpec, rulesetPage );
			if (oLog.isDebugEnabled())
			{
				oLog.debug("The highest matching RuleSetSpecification for ruleset " + aFromSpec + " is " + hmrss);
			}
	        return hmrss;
		}

		/**
		 * Looks up the applications that reference the ruleset name, most recently saved first.
		 */
		@Override
		public List<AppNameVersion> getListOfAppsFromDBForRuleset( EngineDatabase aDB, RuleSetSpecification targetRS ) throws DatabaseException
		{
			List<AppNameVersion>appList = null;
			// Only a spec with a non-empty name is queried; otherwise a forced info line is logged
			// and an empty list is returned.
			if ((targetRS != null && !(targetRS.getName() == null ||
				targetRS.getName().length() == 0))) {
	
				PRThread thread = ThreadContainer.get();
				// Without a thread there is no page to build the query with, so null is returned.
				if (thread == null)
					return null;
				// The ruleset name is placed on this named page so the query below can reference
				// it as a parameter.
				ClipboardPage entryQueryPage = thread.createPage("@baseclass", "pyApplicationToFind");
				entryQueryPage.putString("ruleSetName", targetRS.getName());
				StringBuilder query = StringBuilderFactory.acquire(200);
				// Joins index references to application rules, keeping references from
				// applications to the ruleset name rule with this name, newest application save
				// first; the braces are resolved by executeRDB.
				query.append("select i." + "pxReferencingInsName" + " as \"" + "pxReferencingInsName" + "\"")
				     .append(", i." + "pxSaveDateTime" + " as \"" + "pxSaveDateTime" + "\"")
				     .append(" from {class:" + "Index-Reference" + "} i, ")
				     .append("{class:" + "Rule-Application" + "} r")
				     .append(" where i." + "pxInsIndexedClass" + " = '" + "Rule-Application" + "'")
				     .append(" and i." + "pxRuleObjClass" + " = '" + "Rule-RuleSet-Name" + "'")
				     .append(" and i." + "pyRuleName" + " = {" + "pyApplicationToFind" + ".ruleSetName}")
				     .append(" and r." + "pxObjClass" + " = '" + "Rule-Application" + "'")
				     .append(" and i." + "pxReferencingInsName" + " = r." + "pxInsName")
				     .append(" order by r." + "pxSaveDateTime" + " desc");
				ClipboardPage listPage = ClipboardPageFactory.acquire();
	            listPage.putString("pyMaxRecords", "0");
	            listPage.putString("pxObjClass", "Code-Pega-List");
	            int count = aDB.executeRDB(StringBuilderFactory.exchangeForString(query), listPage, false, false);
	            // No rows is logged, and the method then returns the empty list.
	            if (count == 0)	{
					oLog.infoForced("Could not get any Application Reference for ruleset" + targetRS.getName());
				} else {
		            Iterator<ClipboardProperty> aIter = listPage.getProperty("pxResults").iterator(); 
		            appList = new ArrayList<AppNameVersion>();
		            String[] appnameversion = null;
		            while (aIter.hasNext()) {
		            	ClipboardPage cbp = aIter.next().getPageValue();
						String application = cbp.getString("pxReferencingInsName");
						Date savedatetime = cbp.getDate("pxSaveDateTime"); 
						if (application == null || application.isEmpty()) {
							continue;
						} else {
							// Referencing names are split on "!", e.g. Sales!01.01 gives app Sales
							// and version 01.01; fewer than two parts is warned and skipped, and
							// any extra parts are ignored.
							appnameversion = application.split("!");
							if (appnameversion.length >= 2) {
								appList.add(new AppNameVersion(appnameversion[0], appnameversion[1], savedatetime));
							} else {
								oLog.warn("Invalid Application name!Version pair from index table. Data is %s", application);
							}
						}
		            }
				}
			} else {
				oLog.infoForced("Could not get Application Reference from unqualified RulesetSpecification");
			}
			// An empty result is returned as the shared immutable Collections.EMPTY_LIST.
			return ((appList == null) || (appList.isEmpty())) ? Collections.EMPTY_LIST : appList;
		}
    }
    
    /**
     * Both settings are read once, when the singleton is constructed; later changes to them are
     * not seen by the pool.
     */
    private static class PRConfigFileReader implements ConfigReader
    {
        private boolean isMultiTenantEnvironment;

        private boolean isPruneToSoftPolicy;
        
        /**
         * Reads the settings from the engine.
         */
        public PRConfigFileReader()
        {
            isMultiTenantEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();
            // The prune-to-soft policy defaults to true when the setting is absent.
            isPruneToSoftPolicy = PREngineProvider.getExec().getSettings().getAsBoolean("collections/mru/PruneToSoftPolicy", true);
            
        }        
        
        @Override
        public boolean isMultiTenantEnvironment()
        {
            return isMultiTenantEnvironment;
        }
            
        
        @Override
        public boolean IsPruneToSoftPolicy()
        {
            return isPruneToSoftPolicy;
        }
    }
    
    /**
     * Configuration needed by the pool: the prune policy at construction and the multi-tenant flag
     * for every key.
     */
    interface ConfigReader
    {
        public boolean isMultiTenantEnvironment();
        
        public boolean IsPruneToSoftPolicy();
    }
    
}
