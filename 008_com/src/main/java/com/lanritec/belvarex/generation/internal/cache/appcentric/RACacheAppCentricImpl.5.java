package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt {
    protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);

    /** Holds the entries that will be checked for expiration when the
        pulse arrives. */
    protected Map<AppShortcutImpl, AppShortcutImpl> mExpirationCheckList = new ConcurrentHashMap<>();

    // get the RA rule assembly statistics object for accounting purpose.
    private static final AppCentricCacheAssemblyStats  mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

    /** Enable/disable background DB saves of the ACCache shortcuts records. */
    protected boolean mEnableBackgroudShortcutSaves = PREngineProvider.getExec().
            getSettings().getAsBoolean("fua/enablebackgroundshortcutsaves", true);

    /** Enable/disable use of FUA distributed assembly avoidance (AA4)
     *  implementation instead of local assembly caching implementation.  */
    protected boolean mEnableDistributedAA4Branch = PREngineProvider.getExec().enableDistributedAA4Branch();

    /** Hold the in-memory app centric assembly cache. */
    private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;

    public final AppCentricAssemblyCache getRAAppCentricAssemblyCache() {
        return mAppCentricAssemblyCache;
    }

    // Control use of immediate cache saves - smartsystem setting "fua/enablebackgroundshortcutsaves
    public boolean setEnableImmediateCacheSaves(boolean aValue) {
        mEnableBackgroudShortcutSaves = !aValue;
        return mEnableBackgroudShortcutSaves;
    }

    public boolean isEnableImmediateCacheSaves() {
        return !mEnableBackgroudShortcutSaves;
    }


	private  AppInfo findOwningApp(GeneratedJava generatedJava,
			IPRThread forUserThread, boolean isTransientImpl, String insId) throws IllegalStateException {

		DependentRuleInfo[] dependentRuleInfos = ((FUASupport) generatedJava).getDependentRuleInfos();
		if (dependentRuleInfos == null || dependentRuleInfos.length == 0) {
			throw new IllegalArgumentException("The array of DependentRuleInfo should not be empty.");
		}
		// Parses a ruleset version string by fixed positions: major from chars 0-1, minor from
		// 3-4, patch from 6-7, so "01-02-03" gives 1, 2, 3. Any part the string is too short for
		// stays -1; a non-numeric part stops parsing and leaves that part and the later ones at
		// -1.
		class Version {
			int major;
			int minor;
			int patch;
			Version(String s) {
				major = minor = patch  = -1;
				try {
					if (s != null) {
						if (s.length() >= 2) {
							major = Integer.parseInt(s.substring(0, 2));
						}
						if (s.length() >= 5) {
							minor = Integer.parseInt(s.substring(3, 5));
						}
						if (s.length() >= 8) {
							patch = Integer.parseInt(s.substring(6, 8));
						}
					}
				} catch (Exception e) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("Version string format is incorrect. Version = " + s);
					}
				}
			}
			/**
			 * True when this version is at or above the other within the same major. -1 on either
			 * major, or on this minor or patch, counts as a wildcard. A higher minor wins
			 * regardless of patch: 01-03-00 covers 01-02-45, but 01-02-10 does not cover 01-02-11,
			 * and a different major never covers.
			 */
			public boolean cover(Version other) {
				if (this.major == -1) return true;
				if (other.major == -1) return true;
				if (this.major != other.major) return false;
				if (this.minor == -1) return true;
				if (this.minor > other.minor) return  true;
				if (this.minor < other.minor) return false;
				if (this.patch == -1) return true;
				if (this.patch >= other.patch) return true;
				return false;
			}
		}
		// Only inlined rules and rules belonging to instance insId contribute a ruleset; a later
		// entry for the same ruleset name replaces the earlier version.
		Map<String, Version> depRulesets = new HashMap<String, Version>();
		for (DependentRuleInfo dri : dependentRuleInfos) {
			String rulesetName= dri.getRulesetName();
			if (rulesetName == null || rulesetName.length() == 0) continue;
            if (FUAHelperImpl.getInstance().isInlinedRuleType(dri.getRuleType()) || insId.equals(dri.getInsId())) {
				depRulesets.put(rulesetName, new Version(dri.getRulesetVersion()));
			}
		}
        AppInfo appInfo;
        IAuthorizationContext ctx = ((IAuthorization) forUserThread.getAuthorization()).getContext();
        AppInfo topAppInfo = ctx.getAppInfo();
        appInfo = topAppInfo;
        //
        // If rule being executed has personal rules, then top application on stack must be personal application;
        // if this is NOT personal application we throw illegal state exception to caller
        //
        if (((FUASupport) generatedJava).hasPersonal()) {
        	if (appInfo.getAppType() == AppInfo.AppType.Personal) {
        		return appInfo;
        	} else {
        		oLog.error("Personal application is not top application in stack but rule being executed contains one or more personal rules");
        		throw new IllegalStateException("Personal application is not top application in stack but rule being executed contains one or more personal rules");
        	}
        }
        //Find the owning app for the instance.
        while (true) {
        	for (Iterator<RuleSetSpecification> iter = appInfo.getRuleSets().iterator(); iter.hasNext();) {
        		RuleSetSpecification rss = iter.next();
        		if (rss == null) continue;
        		if (depRulesets.get(rss.getName()) != null) {
        			Version ver = new Version(rss.getVersionString());
        			if (ver.cover(depRulesets.get(rss.getName())))  {
        				return appInfo;
        			}
        		}
        	}
        	appInfo = appInfo.getBuiltOn();
        	if (appInfo == null) {
        		if (!isTransientImpl) {
                    StringBuilder msg = StringBuilderFactory.acquire();
                    msg.append(0).append("findOwningApp() failed to find the owning app for application:")
                        .append(ctx.getApplicationKey()).append(", AccessGroup:")
                        .append(ctx.getAccessGroupName()).append(", Ruleset list:")
                        .append(ctx.getRuleSetList());
                    oLog.warn(StringBuilderFactory.exchangeForString(msg));
                }

        		return topAppInfo;
        	}
        }
    }

	private ClassDefinition findOwningClass(String requestClassName,
			DependentRuleInfo[] dependentRuleInfos, ClassMap classMap, String insId) throws FirstUseAssemblerException {
		if (dependentRuleInfos == null || dependentRuleInfos.length == 0) {
			throw new IllegalArgumentException("The array of DependentRuleInfo should not be empty.");
		}

		try {

			EngineClassDefinition.I cdRequested = (EngineClassDefinition.I) classMap
					.getDef(requestClassName);
			// Case-insensitive so that an applies-to class spelled differently in case still
			// matches an ancestor.
			Set<String> allAncestors = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			allAncestors.add(requestClassName);
			allAncestors.addAll(cdRequested.getAllAncestorClasses());

			List ancestors = cdRequested
					.getAllAncestorClassesListWithoutDuplicates();
			EngineClassDefinition.I tmp = null;
			// Starting at the list size means any ancestor found in the list replaces it. The
			// lowest index kept is the ancestor nearest the requested class.
			int index = ancestors.size();

			//if all non-explicit dependentRuleInfos reference classless inline rules
			//then return the baseclass
			boolean isClassless = false;
			// isClassless ends true only if every non-explicit entry is classless. It also stays
			// false when every entry is explicit.
			for (DependentRuleInfo dInfo : dependentRuleInfos) {
				//consider only non-explicit inline rules
				if (!dInfo.isExplicitInlineClassFlag()) {
					isClassless = DependentRuleInfo.isClassless(dInfo.getAppliesToClass());
					if (!isClassless)
						break;
				}

			}
			if (isClassless) {
				return classMap.getDef("@baseclass");
			}

			for (DependentRuleInfo dri : dependentRuleInfos) {
				//we don't need to care about the explicit inline classes
				if (dri.isExplicitInlineClassFlag())
					continue;
				String aClassName = dri.getAppliesToClass();
				if(DependentRuleInfo.isClassless(aClassName)) continue;
				if (FUAHelperImpl.getInstance().isInlinedRuleType(dri.getRuleType())) {
					// For the inline rules, we only care about inline rules with the right ancestor class.
					if (!allAncestors.contains(aClassName))
					continue;
				}

				else {
					// For the class associated rules, we only need to consider the one associated with the container instance.
					String depInsId = dri.getInsId();
					if(!insId.equals(depInsId)){
						continue;
					}
				}
				EngineClassDefinition.I cd = (EngineClassDefinition.I) classMap
						.getDef(aClassName);
				if(cd == null) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("findOwningClass: Could not find ClassDefinition for Dependency rule name = "
                              + dri.getRuleName() + " has AppliesToClass of " + aClassName);
   				    }
   				    continue;
				}

				if (!cd.isAncestorOf(cdRequested)) {
					continue;
				}

				// indexOf returns -1 when the name is absent from the list, and -1 is below every
				// other index, so that class then wins.
				int tmpIndex = ancestors.indexOf(cd.getName());
				if (tmpIndex < index) {
					index = tmpIndex;
					tmp = cd;
				}
			}

			// With no qualifying dependent class, the requested class itself is the owner.
			if (tmp == null) {
				return (ClassDefinition) cdRequested;
			} else {
				return (ClassDefinition) tmp;
			}

		} catch (BadClassDefinitionException e) {
			oLog.error(
				"Error in retrieving a class definition in findOwningClass.", e);

			throw new FirstUseAssemblerException(
				"Error in retrieving a class definition in findOwningClass.", e);
		}
	}

	private GeneratedJava inferGeneratedJavaFromExistingEntry(Object[] ctorArgs,
		IExecutable aCaller, Assembler aFUA, String cacheId, String personalRSName,
        String ruleNameUpper, ClassDefinition requestClassCD,
        AppInfo topLevelApp, PRThread thread, AppInfo appInfoBelvaRex,
        String reusableKey) throws FirstUseAssemblerException {
		GeneratedJava generatedJavaInstance = null;
		StringMap keyMap = aFUA.getKeys();

		// infer class time.
		CpuTimer inferStartTimer = null;
		CpuTimer inferEndTimer = null;
		CpuTimer inferAccumulateTimer = null;
		
		AppShortcutImpl[] inferredShortcuts = null;
		try {

			// This only logs; the lookup below is guarded separately by its own check.
			if (doesAcTablesExist()==false) {
				oLog.infoForced("Skipping inferring because one of the required database classes does not exist");	
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("inferGeneratedJavaFromExistingEntry(), keyMap.getString(pxObjClass)" + keyMap.getString("pxObjClass")
                    + " instanceNameAPI.getRuleName(keyMap)=" + ruleNameUpper
                    + " keyMap.getString(pyClassName)=" +  keyMap.getString("pyClassName"));
        	}
            inferStartTimer = CpuTimerFactory.acquire();

			List<String> listClasses = requestClassCD.getAllAncestorClassesListWithoutDuplicates();
			// Inserting at index 0 means the returned list is modified directly, so the requested
			// class is searched first.
			listClasses.add(0, requestClassCD.getName());	// include the requested class itself ahead of its ancestors

		    if (doesAcTablesExist()==true) {
                if (isCachingAssemblyToDatabase()) {
                    inferredShortcuts = (AppShortcutImpl[])
                    AppShortcutImpl.getInferredACCacheShortcut(ctorArgs, aCaller, aFUA,
                            thread, keyMap.getString("pxObjClass"), ruleNameUpper,
                            requestClassCD.getName(), aFUA.getAspect(),
                            topLevelApp.getHash(), listClasses, appInfoBelvaRex, mEnableDistributedAA4Branch);
                }
                else if (oLog.isDebugEnabled()) {
                    oLog.debug("SEVERE skipping assembly avoidance because " +
                            "fuacache/enabledatabasecache is configured to False. This is not a recommended configuration!");
                }
		    }


            // Slot 0 holds the app shortcut and slot 1 an optional instance shortcut; without slot
            // 0 there is nothing to reuse.
            if (inferredShortcuts == null || inferredShortcuts[0] == null) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("inferGeneratedJavaFromExistingEntry(), No app shortcut is inferred by the query. objClass="
						+ keyMap.getString("pxObjClass")
						+ " Rule Name=" + ruleNameUpper + " classname=" +
						 keyMap.getString("pyClassName"));
                }
	    		//No app shortcut could be inferred; return null
	    		return null;
	    	}

			// load the class generated by the existing shortcut
			String className = inferredShortcuts[0].getAssembledClassName();
			// A null class name skips loading, so the instance stays null and is passed on as null
			// to the dependency setters below.
			if (className !=null) {
				generatedJavaInstance = (GeneratedJava) getAssembledClassInstanceWithDatabaseLookup(className,
				        aFUA, aCaller,
						ctorArgs, reusableKey);

				if (generatedJavaInstance==null) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("inferGeneratedJavaFromExistingEntry(), Inferred entry could not be used because class not found:  EntryKey=" + inferredShortcuts[0].getKey().toString() + " ImplementationKey=" + inferredShortcuts[0].getImplementationKey() + " PrimaryPageClassName=" + inferredShortcuts[0].getPrimaryPageClassName() + " AssembledClassName=" + className + " cacheId=" + cacheId);

					}
					//Clear this entry, because the assembled class could not be found.
					inferredShortcuts[0] = null;
					return null;
				}
			}

			// Timing covers the query and class load only, not the shortcut bookkeeping that
			// follows.
			inferEndTimer = CpuTimerFactory.acquire();
	        inferAccumulateTimer = CpuTimerFactory.acquire(false /* enabled */);
	        inferAccumulateTimer.accumulate(inferEndTimer, inferStartTimer);

            // do the extra steps that need to be done for instance shortcuts
			boolean useShare = false;
			String operatorID = aCaller.getRequestor().
                getRequestorPage().getString("pxUserIdentifier");
            // The instance shortcut is shared only when the BelvaRex application is known and the
            // shortcut passes vetting. Otherwise the app shortcut in slot 0 is recorded instead.
            if (inferredShortcuts[1] != null && appInfoBelvaRex != null) {
            	//set important information for instance shortcut
            	inferredShortcuts[1]
                                      .setOwningAppHash(appInfoBelvaRex.getHash());
            	inferredShortcuts[1].setOwningAppName(appInfoBelvaRex.getName());
            	inferredShortcuts[1].setOwningAppVersion(appInfoBelvaRex
							.getVersion());

            	inferredShortcuts[1].setDependenciesFromAssembledClass((FUASupport) generatedJavaInstance);

            	inferredShortcuts[1].setUseCount(1);
            	inferredShortcuts[1].setEntryCreationElapseTime(inferAccumulateTimer
							.getWallSeconds());

            	// see if this entry needs to have a time based expiration set for it
	            inferredShortcuts[1] = (AppShortcutImpl) checkExpiration(inferredShortcuts[1]);

            	if (inferredShortcuts[1] != null) {//check the key elements are reasonable
            		useShare = vetPegaRuleShortcutForShare(inferredShortcuts[1],
									appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread,
									(FUASupport) generatedJavaInstance, reusableKey);

            		if (useShare) {
            			mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
          				addShortcutToDatabase(inferredShortcuts[1], operatorID);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("inferGeneratedJavaFromExistingEntry(), " + "Assembly avoided " // NOPMD
                                            + "as an app shortcut was inferred and class can be " + "loaded " // NOPMD
                                            + "Found entry.getEntryKey=" // NOPMD
                                            + inferredShortcuts[1].getKey().toString() // NOPMD
                                            + " entry.getImplementationKey=" // NOPMD
                                            + inferredShortcuts[1].getImplementationKey() // NOPMD
                                            + " entry.getPrimaryPageClassName=" // NOPMD
                                            + inferredShortcuts[1].getPrimaryPageClassName()); // NOPMD
                        }
          				addShortcutToMemoryCache(inferredShortcuts[1]);
            		}
                }
            }

            // set important information for the app shortcut
            if (!useShare) {
            	// The statistic below is counted even when expiration later drops the entry and
            	// nothing is written.
            	inferredShortcuts[0].setDependenciesFromAssembledClass((FUASupport) generatedJavaInstance);
            	inferredShortcuts[0].setEntryCreationElapseTime(inferAccumulateTimer.getWallSeconds());
            	inferredShortcuts[0].setUseCount(1);
            	AppInfo owner = getShortcutOwningApp(thread);
            	inferredShortcuts[0].setOwningAppHash(owner.getHash());
            	inferredShortcuts[0].setOwningAppName(owner.getName());
            	inferredShortcuts[0].setOwningAppVersion(owner.getVersion());

            	// Update statistic
            	mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();

            	// see if this entry needs to have a time based expiration set for it
            	inferredShortcuts[0] = (AppShortcutImpl) checkExpiration(
                        inferredShortcuts[0]);

            	if (inferredShortcuts[0] != null) {
            		// add this new entry to the database
            		addShortcutToDatabase(inferredShortcuts[0], operatorID);

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("inferGeneratedJavaFromExistingEntry(), " + "Assembly avoided " // NOPMD
                                        + "as an app shortcut was inferred and class can be " + "loaded " // NOPMD
                                        + "Found entry.getEntryKey=" // NOPMD
                                        + inferredShortcuts[0].getKey().toString() // NOPMD
                                        + " entry.getImplementationKey=" // NOPMD
                                        + inferredShortcuts[0].getImplementationKey() // NOPMD
                                        + " entry.getPrimaryPageClassName=" // NOPMD
                                        + inferredShortcuts[0].getPrimaryPageClassName()); // NOPMD
                    }

                    // Save the new entry to the cache
                    addShortcutToMemoryCache(inferredShortcuts[0]);
            	}
            }
        } finally {
            // Released in finally so timers return to the factory on every exit, including the
            // early null returns.
            CpuTimerFactory.release(inferStartTimer);
            CpuTimerFactory.release(inferEndTimer);
            CpuTimerFactory.release(inferAccumulateTimer);
        }

		// Reached only on success; the early returns skip finishCtor.
		aFUA.finishCtor(aCaller, (requestClassCD != null) ? requestClassCD.getName() : null);
		return generatedJavaInstance;
	}

	//Perform the actual DB write
	private void addShortcutToDatabase(AppShortcutImpl aShortcut, String aOperatorID) {

        // save immediately when background saves are off or for the static assembler operator,
        // otherwise queue the shortcut for a background save
        if (! mEnableBackgroudShortcutSaves
            || (aOperatorID != null
                && "StaticAssembler@lanritec.com".equals(aOperatorID))) {
            aShortcut.save();
        } else {
            pullObjectsForDBSaves(aShortcut);
        }
	}

	//Perform write on in-memory cache
	private void addShortcutToMemoryCache(AppShortcutImpl aShortcut) { //NOPMD

        // When database caching is off, nothing reaches the memory cache or the indices either.
        if (isCachingAssemblyToDatabase()) {

            //------------------add the entry to the memory cache
            AppShortcutImpl bShortcut = (AppShortcutImpl) mAppCentricAssemblyCache.addShortcutToCache(aShortcut);
            if (oLog.isDebugEnabled()) {
                oLog.debug("added a shortcut with key " + ((AppCentricEntry)bShortcut).getEntryKey() + " to the cache...");
            }

            // add shortcut to other indices so that the pulse can update if needed
            addObjectToRuleIndex(((AppCentricEntry)bShortcut).getRulesUsed(), bShortcut, true);

            // add shortcut to name index
            addEntryToNameIndex( bShortcut );

            if (isEnablePulseFeatures()) {
                //------------------determine if entry can be set for time based expiration
                // save this entry in a queue so that the expiration settings can be confirmed
                // when the pulse arrives
                mExpirationCheckList.put(bShortcut, bShortcut);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("added a shortcut with key " + ((AppCentricEntry)bShortcut).getEntryKey() + " to"
                    		+ " the expiration queue...");
                }
            }
        }
        else {
            if (oLog.isDebugEnabled()) {
                oLog.debug("SEVERE: not writing shortcuts to db because of " +
                		"configuration for fuacache/enabledatabasecache");
            }
            return;
        }
	}

	@Override
    protected void pruneEntries() {
		// nothing to implement here
	}

	// log a warning message
	private void logSkipInvalidationMessage(String entryType, String implClassName, String ruleName, String ruleType, String reason) {

        if (oLog.isWarnEnabled()) {
            StringBuilder logMsg = StringBuilderFactory.acquire();
            logMsg.append("Skipping invalidation of cached ")
				.append(entryType)
				.append(" ").append(implClassName)
                .append(" for Rule ").append(ruleName)
                .append(" of type ").append(ruleType)
                .append(" because ").append(reason);
            oLog.warn(StringBuilderFactory.exchangeForString(logMsg));
        }
    }

	@Override
    public void noteChange(ClassDefinition  aClass , String aInsKey,
                           boolean isDelete)
			throws BadClassDefinitionException, BadInputException {

		// Keys are parsed before the null check below, so a null or empty aInsKey reaches this
		// parse before the method returns.
		StringMap keys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);

		// expect valid inputs!!
		if((aClass == null) || (aInsKey == null) ||(aInsKey.length() == 0)) {
			return;
		}

		String objClass= aClass.getName();
		if (oLog.isDebugEnabled()) {
			oLog.debug("noteChange (pulse): " + objClass + "; " + aInsKey );
		}

		AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(keys);
		noteChangeInternal(getFamilyKeyFromInsKey(aClass, aInsKey, null), null, keys, invalidationFilter,
			isDelete, false);
	}

	@Override
    public void noteChange(String aFamilyKey, String aPersonalRuleSet, StringMap aKeys, boolean isDelete, boolean fromPulse) {

		// expect valid inputs!!
		if((aFamilyKey == null) || (aFamilyKey.length() == 0)) {
			return ;
		}

		String objClass= FUAHelperImpl.getInstance().getClassNameFromFamilyKey(aFamilyKey);
		if (oLog.isDebugEnabled()) {
			oLog.debug("noteChange (pulse): " + objClass + "; " + aFamilyKey + (aPersonalRuleSet==null ? "" : (" in " + aPersonalRuleSet) ));
		}

		// CachedConclusion and Declare-Changes families are exempt from the pxObjClass check. For
		// other families a missing class is only logged and invalidation still proceeds.
		if ((aKeys.getString("pxObjClass") == null || aKeys.getString("pxObjClass").length() == 0)
			&& !aFamilyKey.startsWith("System-CachedConclusion")
			&& !aFamilyKey.startsWith("System-Declare-Changes"))
               {
			oLog.infoForced("Found null pxObjClass in aKeys StringMap when the pulse calls noteChange() for familyKey = " + aFamilyKey);
			// Logged without a debug-level guard, so toString runs every time.
			oLog.debug("Found null pxObjClass in aKeys StringMap" + aKeys.toString() );

		}

		AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(aKeys);
		noteChangeInternal(aFamilyKey, aPersonalRuleSet, aKeys, invalidationFilter, isDelete, fromPulse);
	}


    /**
     * Looks up the family key "class:familyName" in the rule index. When several assembled class
     * entries share it, the last one iterated wins, so the result depends on set order.
     */
    public String getAssembledClassName(StringMap aKeys) {
        String objClass = aKeys.getString("pxObjClass");
        String familyKey = StringUtils.concat(0, objClass, ":", getFamilyName(aKeys));
        AssembledClassEntry entry = null;
        Set<Object> dependentObjectsSet = mRuleIndex.get(familyKey);
        if (dependentObjectsSet != null) {
            for (Object o : dependentObjectsSet) {
                if (o instanceof AssembledClassEntry) {
                    entry = (AssembledClassEntry) o;
                }
            }
        }
        return (entry == null) ? null : entry.getAssembledClassName();
    }
}
