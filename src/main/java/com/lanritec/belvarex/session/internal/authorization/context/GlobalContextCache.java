package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Singleton cache of application contexts, obtained through <tt>GlobalContextCache.getInstance()</tt>.  It keeps the
 * basic application contexts per tenant and access group, and reacts to change notifications (pulses) for access
 * groups, applications and rulesets by updating or flushing the affected contexts.<p/>
 *
 * The <tt>com.lanritec.belvarex.session.internal.authorization.context.change</tt> trace can be enabled to watch what
 * the pulse processor is doing.<p/>
 *
 * <tt>oBasicApplicationContexts</tt> has a key on tenant name too.
 */

public class GlobalContextCache {
	protected final static LogHelper oLog = new LogHelper(GlobalContextCache.class);
	public final static LogHelper oContextChange = new LogHelper("com.lanritec.belvarex.session.internal.authorization.context.change");

	/**
     * Cache key made of the tenant name and the normalized access group key.
     */
    static class CacheKey {
        private String tenantName;
		private String accessGroupKey;

        public CacheKey(String tenantName, String accessGroupKey) {
			this.tenantName = tenantName;
            this.accessGroupKey = accessGroupKey;
		}

        public String getTenantName() {
            return tenantName;
        }

        public String getAccessGroupKey() {
			return accessGroupKey;
		}

        /**
         * Hash and equality use both fields and allow null in either, so a key with a null tenant
         * is still usable.
         */
        public int hashCode() {
			final int prime = 31;
			int result = 1;
            result = prime * result + ((accessGroupKey == null) ? 0 : accessGroupKey.hashCode());
            result = prime * result + ((tenantName == null) ? 0 : tenantName.hashCode());
			return result;
		}

        public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
            CacheKey other = (CacheKey) obj;
			if (accessGroupKey == null) {
				if (other.accessGroupKey != null)
					return false;
            } else if (!accessGroupKey.equals(other.accessGroupKey))
				return false;
            if (tenantName == null) {
                if (other.tenantName != null)
                    return false;
            } else if(!tenantName.equals(other.tenantName))
                return false;
			return true;
		}

        public String toString() {
            return "CacheKey [tenantName="
                    + tenantName + ", accessGroupKey=" + accessGroupKey + "]";
		}
	}

    static private final GlobalContextCache oInstance = new GlobalContextCache();

	private static final String VERSION = ModuleVersion.register("$Id: GlobalContextCache.java 192380 2016-05-11 21:17:38Z devuser $");

	/**
     * Per-tenant cache of basic application contexts keyed by <tt>CacheKey</tt>.
	 */
    class ContextCache {
        /**
         * Outer map is keyed by tenant name and inner map by CacheKey; both are concurrent so
         * lookups need no lock.
         */
        private ConcurrentMap<String, ConcurrentMap<CacheKey, BasicApplicationContext>> data = new ConcurrentHashMap<String, ConcurrentMap<CacheKey, BasicApplicationContext>>();

        /**
         * Gets tenant names set from the cache
         */
        Set<String> keySet() {
            return data.keySet();
        }

        /**
         * Gets the entire tenant cache
         */
        ConcurrentMap<CacheKey, BasicApplicationContext> getTenantCache(String tenantName){
            return data.get(tenantName);
        }

        /**
         * Puts data if absent in the cache
         */
        BasicApplicationContext putIfAbsent(String tenantName, String accessGroupKey, BasicApplicationContext value) {
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(tenantName);
            if (tmp == null) {
                tmp = new ConcurrentHashMap<GlobalContextCache.CacheKey, BasicApplicationContext>();
                // Another thread may create the tenant map first; putIfAbsent returns its map,
                // which is then used so no entries are lost to a discarded map.
                ConcurrentMap<CacheKey, BasicApplicationContext> ret = data.putIfAbsent(tenantName, tmp);
                if (ret != null) {
                    //someone creates tenant cache instance, we should use theirs
                    tmp = ret;
                }
            }
            return tmp.putIfAbsent(new CacheKey(tenantName, accessGroupKey), value);
        }

        /**
         * Puts data if absent in the cache
         */
        BasicApplicationContext putIfAbsent(CacheKey key, BasicApplicationContext value) {
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(key.getTenantName());
            if (tmp == null) {
                tmp = new ConcurrentHashMap<GlobalContextCache.CacheKey, BasicApplicationContext>();
                ConcurrentMap<CacheKey, BasicApplicationContext> ret = data.putIfAbsent(key.getTenantName(), tmp);
                if (ret != null) {
                    //someone creates tenant cache instance, we should use theirs
                    tmp = ret;
                }
            }
            return tmp.putIfAbsent(key, value);
        }

        /**
         * Gets data from the cache
         */
        BasicApplicationContext get(String tenantName, String accessGroupKey) {
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(tenantName);
            if (tmp == null) {
                return null;
            }
            return tmp.get(new CacheKey(tenantName, accessGroupKey));
        }

        /**
         * Gets data from the cache
         */
        BasicApplicationContext get(CacheKey key) {
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(key.getTenantName());
            if (tmp == null) {
                return null;
            }
            return tmp.get(key);
        }

        /**
         * Removes data from the cache
         */
        BasicApplicationContext remove(String tenantName, String accessGroupKey) {
            oLog.debug("Removing accessGroupKey" + accessGroupKey);
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(tenantName);
            if (tmp == null) {
                return null;
            }
            return tmp.remove(new CacheKey(tenantName, accessGroupKey));

        }

        /**
         * Removes data from the cache
         */
        BasicApplicationContext remove(CacheKey key) {
            ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(key.getTenantName());
            if (tmp == null) {
                return null;
            }
            return tmp.remove(key);
        }

        /**
         * Removes all the data from the cache
         *
         */
        void clear() {
            // Only the per-tenant maps are emptied; tenant names stay as keys with empty maps.
            for (String s : data.keySet()) {
                ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(s);
                if (tmp == null) {
                    continue;
                }
                tmp.clear();
            }
        }

        /**
         * Returns a concise dump of one or more BAC POJO storage in the caches below.
         * The key includes tenant ID now.
         * @return a concise dump of one or more BAC POJO storage in the caches
         */
        String dump() {
            StringBuilder sb = new StringBuilder("oBasicApplicationContexts (cache of Access Group names to BAC POJO).\n");
            for (String s : data.keySet()) {
                ConcurrentMap<CacheKey, BasicApplicationContext> tmp = data.get(s);
                if (tmp == null) {
                    continue;
                }
                for (CacheKey key : tmp.keySet()) {
                    BasicApplicationContext bac = tmp.get(key);
                    if (bac != null) {
                        sb.append("\t").append(key).append(" access group built on application ").append(bac.getApplicationName()).append(':').append(bac.getApplicationVersion()).append(" and BAC Registered tenant " + bac.getRegisteredTenant()).append(" with rulesets: ");
                        RulesetList rsl = bac.getRuleSetList();
                        for (int rslidx = 0; rslidx < rsl.size(); rslidx++)
                            sb.append(((rslidx==0) ? "" : ",") + rsl.get(rslidx));
                        sb.append('\n');
                    }
                }
			}
			return sb.toString();
		}

	}

	/**
	 * a dictionary for access group keys
	 */
	class AccessGroupDictionary {
        Map<String, String> data = new ConcurrentHashMap<String, String>();
		String normolizedKey(String key) {
			String value = data.get(key);
			if (value == null) {
                // Example: key "Sales" normalizes to "DATA-ADMIN-OPERATOR-ACCESSGROUP SALES", the
                // form used in CacheKey, and the result is remembered for later calls.
                value = "DATA-ADMIN-OPERATOR-ACCESSGROUP" + ' ' + key.toUpperCase();
				data.put(key, value);
			}
			return value;
		}
		String dump() {
			StringBuilder sb = new StringBuilder("oAccessGroupKeys (map of access group inskey to access group name) (for purge api)\n");
			for (String key : data.keySet()) {
				sb.append("\t").append(key).append("->").append(data.get(key)).append('\n');
			}
			return sb.toString();
		}
		void clear() {
			data.clear();
		}
	}

	private final ContextCache mContextCache = new ContextCache();

	private AccessGroupDictionary mAccessGroupKeys = new AccessGroupDictionary();

	/**
     * Maps application insert keys to the application name and version strings used in the caches.
	 */
	private final Map mApplicationKeys = Collections.synchronizedMap(new HashMap());

    /**
     * Maps Upper Case access group names to [0]=Access Group Label [1]=Application Name [2]=Application Version
     */
	private final Map<String, String[]> mAccessGroupInfoCache = Collections.synchronizedMap(new HashMap<String, String[]>());

    static public GlobalContextCache getInstance() {
		return oInstance;
	}

	/**
     * Constructor for GlobalContextCache instance
	 */
	private GlobalContextCache() {
		// The synchronization policy is fixed when the singleton is created and logged once at
		// that point.
		oLog.infoForced("LocalizedApplicationContext synchronization policy: %s", (LocalizedApplicationContextImmutableImpl.traditionalLACRegisterSynch) ? "traditional." : "atomic.");
	}

    /**
     * Dumps the caches to the log under the com.lanritec.belvarex.session.internal.authorization.context.change trace category.
     * @param aProlog Text that appears before the caches are dumped.
     * @param aEpilog Text that appears after the caches are dumped.
     */
    public synchronized void dumpCaches(String aProlog, String aEpilog) {
        StringBuilder message = new StringBuilder(4096);
        message.append('\n').append(aProlog).append('\n');
        message.append(mContextCache.dump());
        message.append(mAccessGroupKeys.dump());
        message.append("oApplicationKeys (map of application inskey to app name strings used in GCC caches) (for purge api)").append('\n');
        Set<String> applicationKeys = mApplicationKeys.keySet();
        for (String applicationKey:applicationKeys) {
            message.append("\t").append(applicationKey).append("->").append(mApplicationKeys.get(applicationKey)).append('\n');
        }
        message.append("oAccessGroupInfoCache (map of UC access group name to access group label, appname, appversion) (seems like a duplicate to oBasicApplicationContexts)").append('\n');
        Set<String> accessGroupNames = mAccessGroupInfoCache.keySet();
        for (String accessGroupName:accessGroupNames) {
            String[] info = mAccessGroupInfoCache.get(accessGroupName);
            // Each info entry holds exactly three values: label, application name and application
            // version.
            message.append("\t").append(accessGroupName).append("->").append(info[0]).append(",").append(info[1]).append(",").append(info[2]).append('\n');
        }
        message.append(aEpilog);
        oContextChange.debug(message.toString());
    }

    /**
     * Clears every cache and dictionary so that a restart starts empty.
     */
    public void shutdown() { //Note: If you conditionalize this please make sure that everything is properly shutdown during a restart.
		mContextCache.clear();
		mAccessGroupKeys.clear();
		mApplicationKeys.clear();
		mAccessGroupInfoCache.clear();
	}

	/**
     * Register the <tt>BasicApplicationContext</tt> with the context cache, if possible.  If there is already a
     * different <tt>BasicApplicationContext</tt> for the same access group, then <tt>aContext</tt> is marked dirty.
	 *
	 * @param aContext
     *            The <tt>BasicApplicationContext</tt>
	 *
	 * @return boolean This value is used by the pulse processor in the logic that determines if readiness to accept
	 *         pulses on the application should be deemed complete.
     *
     */
    protected boolean registerBasicAppContext(BasicApplicationContext aContext) {
		// Registration is synchronized on the context itself, so two threads registering the same
		// instance do not interleave; different instances for one key are arbitrated by
		// putIfAbsent.
		synchronized (aContext) {
            // The key pairs the context's registered tenant with the normalized access group key,
            // so the same access group name can hold one context per tenant.
            CacheKey key = new CacheKey(aContext.getRegisteredTenant(), mAccessGroupKeys.normolizedKey(aContext.getAccessGroupName()));
            // putIfAbsent makes registration atomic: only the first context for a key is stored,
            // and a later caller gets the stored one back instead of replacing it.
            BasicApplicationContext oldBac = mContextCache.putIfAbsent(key, aContext);
			if (oldBac == null) {
                // The ruleset index is populated only when this context became the cached entry,
                // not when another context already holds the key.
                RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(aContext.getRuleSetList(), true);
				return true;
			} else if (aContext != oldBac) {
				aContext.setDirty(true);
				return false;
			} else {
				return true;
			}
		}
	}

    protected void deregisterBasicAppContext(BasicApplicationContext aContext) {
        CacheKey key = new CacheKey(aContext.getRegisteredTenant(), mAccessGroupKeys.normolizedKey(aContext.getAccessGroupName()));
        // The entry is removed only when the cached entry is this exact instance, so deregistering
        // a stale context never evicts the newer one that replaced it.
        if (aContext == mContextCache.get(key)) {
            BasicApplicationContext bac = mContextCache.remove(key);
			if (bac != null) {
				bac.setDirty(true);
			}
			// The access group info entry is keyed by the upper-cased name, matching how
			// addAccessGroupCacheInfo stores it.
			mAccessGroupInfoCache.remove(aContext.getAccessGroupName().toUpperCase());
		}
	}

	/**
	 *
	 * @param aThread
	 *            - The thread upon which this operation is being performed
	 * @param aAccessGroupName
	 *            - The name of the applicaton access group to be returned
	 *
     * @exception LegacyConfigurationException
     *                Indicates that an old-style app has been encountered, which may not be configured properly
     *                (depending on the way it was configured)
     *
     * @return com.lanritec.belvarex.session.internal.authorization.context.BasicApplicationContext
     */
	protected BasicApplicationContext getBasicApplicationContext(PRThread aThread, String aAccessGroupName) throws LegacyConfigurationException, InvalidConfigurationException {
        String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        BasicApplicationContext bacResult = mContextCache.get(tenantName, mAccessGroupKeys.normolizedKey(aAccessGroupName));
        // On a miss for a tenant other than the shared tenant, the shared tenant's entry for the
        // same access group is used, so access groups registered under the shared tenant serve
        // every tenant.
        if (bacResult == null && !(TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName))) {
            bacResult = mContextCache.get(TenantIdentifier.oDefaultShared.getTenantName(), mAccessGroupKeys.normolizedKey(aAccessGroupName));
        }

		if (bacResult != null) {
            if ( oLog.isDebugEnabled() ) oLog.debug("got this context from cache: " + bacResult);
			return bacResult;
		}

		// The map comes from a thread-local factory and must be released in the finally block,
		// even when the open fails.
		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap hsmKeys = smFactory.acquire();
        hsmKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
        hsmKeys.putString("pyAccessGroup", aAccessGroupName);

		ClipboardPage cpDefinition = null;
		try {
            cpDefinition = aThread.getDatabase().open(hsmKeys, false);
        } catch (DatabaseException dbEx) {
            throw new PRSecurityException("Error opening AccessGroup definition", dbEx);
		} finally {
			smFactory.release(hsmKeys);
		}
		// The context is built here but not put into the cache; registration is done through
		// registerBasicAppContext.
		if (cpDefinition != null) {
			try {
                ((ClipboardPageAPI)cpDefinition).setParent(null);
				bacResult = ApplicationContextFactory.createBasicApplicationContext(aThread, cpDefinition);
                if ( oLog.isDebugEnabled() ) oLog.debug("created a new context " + bacResult);
                return bacResult;
            } catch (BadRulesetException brsEx) {
                throw new PRSecurityException("Encountered invalid RuleSet specification while processing Access Group " + '"' + aAccessGroupName + '"', brsEx);
            } catch (DatabaseException de) {
                throw new PRSecurityException("Error opening AccessGroup definition " + '"' + aAccessGroupName + '"', de);
            }
        } else {
            // A missing definition is a configuration error, not a security error, so callers can
            // tell it apart from a failed open.
            throw new InvalidConfigurationException("No such Access Group: " + aAccessGroupName + " for thread " + aThread.getName());
        }
    }

    /**
     * Returns a localized edition of the application context for the indicated access group, by getting the basic edition
     * of the access group context and the requested specialization.
     *
     * @param aThread
     *            The requestor's thread, needed to render database queries
     * @param aAccessGroupName
     *            The name of the access group
     * @param aSpecializations
     *            optionally indicates the specializations to which operations under the context are to be conformed,
     *            including the content country and language that will be used.
     *
     * @exception LegacyConfigurationException
     *                Indicates that an old-style app has been encountered, which may not be configured properly
     *                (depending on the way it was configured)
     *
     * @return com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext
     */
	public LocalizedApplicationContext getLocalizedApplicationContext(PRThread aThread, String aAccessGroupName, UserSpecializations aSpecializations)
            throws LegacyConfigurationException, InvalidConfigurationException {

		BasicApplicationContext bacRoot = this.getBasicApplicationContext(aThread, aAccessGroupName);
        // A null basic context yields null here, and the same null passes up through
        // getPersonalApplicationContext.
        if (bacRoot == null)
            return null;

		LocalizedApplicationContext lacResult = bacRoot.getLocalizedEdition(aSpecializations);
        // A localized edition is reused when the basic context already holds one for these
        // specializations; otherwise a new one is created from the factory.
        if (lacResult == null) {
            lacResult = ApplicationContextFactory.createLocalizedApplicationContext(bacRoot, aSpecializations);
            if ( oLog.isDebugEnabled() ) oLog.debug("created a new context " + lacResult);
        }
        return lacResult;

	}

    /**
     * Returns a personal edition of the application context for the indicated access group, by getting the localized
     * edition of the access group context and the requested personal ruleset.
     *
     * @param aThread
     *            The requestor's thread, needed to render database queries
     * @param aAccessGroupName
     *            The name of the access group
     * @param aSpecializations
     *            optionally indicates the specializations to which operations under the context are to be conformed,
     *            including the content country and language that will be used.
     * @param aPersonalRuleSetName
     *            the name of the personal ruleset to be used for the context.
     *
     * @exception LegacyConfigurationException
     *                Indicates that an old-style app has been encountered, which may not be configured properly
     *                (depending on the way it was configured)
     *
     * @return com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext
     */
	public PersonalApplicationContext getPersonalApplicationContext(PRThread aThread, String aAccessGroupName, UserSpecializations aSpecializations, String aPersonalRuleSetName) throws LegacyConfigurationException,
			InvalidConfigurationException, BadRulesetException {

		LocalizedApplicationContext lacRoot = this.getLocalizedApplicationContext(aThread, aAccessGroupName, aSpecializations);
        if (lacRoot == null)
            return null;

		PersonalApplicationContext pacResult = lacRoot.getPersonalEdition(aPersonalRuleSetName);
        // Same reuse rule one level down: the localized context is asked for an existing personal
        // edition before one is created.
        if (pacResult == null) {
            pacResult = ApplicationContextFactory.createPersonalApplicationContext(lacRoot, aPersonalRuleSetName);
            if ( oLog.isDebugEnabled() ) oLog.debug("created a new context " + pacResult);
        }
        return pacResult;

	}

	/**
	 * Handles a pulse noting a change to the access group with the given key. The definition is reloaded from the
	 * database; if it no longer exists, the access group is removed from the cache. With immutable contexts the cached
	 * context is flushed, otherwise it is updated with the reloaded definition.
	 *
     * @param aThread
     *            The executing thread.
     * @param aInsKey
     *            The key to the clipboard page containing the access group definition
     *
     */
	protected void noteAccessGroupChange(PRThread aThread, String aInsKey) {
		// Only keys longer than the class name plus one separator character are handled; a null
		// key or a bare class name does nothing.
		if (aInsKey != null && aInsKey.length() > "Data-Admin-Operator-AccessGroup".length() + 1) {
			ClipboardPage cpDefinition = null;
			try {
                if ( oContextChange.isDebugEnabled() ) dumpCaches("/*****\nupdateAccessGroup (pulse) for "+aInsKey,"");
                cpDefinition = aThread.getDatabase().open(aInsKey, false);
                // The definition is gone from the database, so the access group is treated as
                // deleted.
                if(cpDefinition == null){
                    deleteAccessGroup(((IPRRequestor)aThread.getRequestor()).getTenantName(), aInsKey);
                } else if (ApplicationContextFactory.useImmutableApplicationContext()) {
                    String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
                    // This key is built from the insert key as given, not through normolizedKey,
                    // so it matches an entry only when the insert key equals the stored normalized
                    // form.
                    CacheKey key = new CacheKey(tenantName, aInsKey);
                    // With immutable contexts the entry is flushed instead of updated; the next
                    // lookup rebuilds it from the database.
                    BasicApplicationContext bac = mContextCache.remove(key);
                    if (bac != null) {
                        bac.setDirty(true);
                        mAccessGroupInfoCache.remove(bac.getAccessGroupName().toUpperCase());
                        ((Authorization) aThread.getAuthorization()).forceChangesToContext();
                    }
				} else {
                    ((ClipboardPageAPI)cpDefinition).setParent(null);
                    updateAccessGroup(aThread,cpDefinition);
                }
                if ( oContextChange.isDebugEnabled() ) dumpCaches("","****/");
            } catch (DatabaseException dbEx) {
                oLog.error("Error in lookup of access group", dbEx);
			}
		}
	}

    /**
     * Locally sourced AccessGroup creations simply need to be flushed at the time of an update/delete.
     *
     * @param aDefinition
     *            The access group definition
     * @param aIsDelete
     *            Whether the access group has been deleted.
     */
    protected void noteAccessGroupChange(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete) {
        String sAccessGroupName = aDefinition.getString("pyAccessGroup");
        if ( oContextChange.isDebugEnabled() ) dumpCaches("/*****\nupdateAccessGroup (local) for "+sAccessGroupName,"");
        if (aIsDelete) {
            // Deletion uses the definition's insert key as the cache key, like the pulse path.
            deleteAccessGroup(((IPRRequestor)aThread.getRequestor()).getTenantName(), aDefinition.getString("pzInsKey"));
        } else if (ApplicationContextFactory.useImmutableApplicationContext()) {
            String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
            // Here the key is normalized from the access group name, unlike the pulse path, which
            // uses the insert key directly.
            CacheKey key = new CacheKey(tenantName, mAccessGroupKeys.normolizedKey(aDefinition.getString("pyAccessGroup")));
            BasicApplicationContext bac = mContextCache.remove(key);
            if (bac != null) {
                bac.setDirty(true);
                mAccessGroupInfoCache.remove(bac.getAccessGroupName().toUpperCase());
                // This test sits inside the branch taken only when aIsDelete is false.
                if (aIsDelete) {
                    bac.markDeleted();
                }
                ((Authorization) aThread.getAuthorization()).forceChangesToContext();
            }
		} else {
            updateAccessGroup(aThread, aDefinition);
        }
        if ( oContextChange.isDebugEnabled() ) dumpCaches("","*****/");
    }

    private void updateAccessGroup(PRThread aThread, ClipboardPage aDefinition) throws PRSecurityException {
        String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        CacheKey key = new CacheKey(tenantName, mAccessGroupKeys.normolizedKey(aDefinition.getString("pyAccessGroup")));
        // Only an access group that is already cached is updated; an uncached one is left to be
        // built on the next lookup.
        BasicApplicationContext bacEntry = mContextCache.get(key);
		if (bacEntry != null) {
            try {
                ((BasicApplicationContextImpl) bacEntry).updateDefinition(aThread, aDefinition);
                this.updateAccessGroupCacheInfo(aDefinition);
                RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(bacEntry.getRuleSetList(), true);
                RulesetIndexWriter.writeRuleSetListHashToDB(bacEntry.getRuleSetList());
                AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(bacEntry);
            } catch (LegacyConfigurationException lcEx) {
                    throw new PRSecurityException("Legacy RuleSet list definitions may not be saved");
            } catch (BadRulesetException brsEx) {
                throw new PRSecurityException("Encounter Bad RuleSet Specification while processing Access Group: " + bacEntry.getAccessGroupName(), brsEx);
            } catch ( InvalidConfigurationException icEx ) {
                throw new PRSecurityException(icEx.getMessage(), icEx);
            } catch (DatabaseException de) {
                throw new PRSecurityException("Encountered DatabaseException when trying to update AccessGroup:  " + bacEntry.getAccessGroupName());
            }
        }
    }

    /**
     * Removes the entry and marks the context deleted so holders of the old instance can see that
     * it no longer exists.
     */
    private void deleteAccessGroup(String tenantName, String aInsKey){
        BasicApplicationContext bac = mContextCache.remove(new CacheKey(tenantName, aInsKey));
        if (bac != null) {
            bac.markDeleted();
            mAccessGroupInfoCache.remove(bac.getAccessGroupName().toUpperCase());
        }
    }

	/**
	 * Updates the Access Group Cache info if necessary. We only want to do the update if
	 * someone had asked for an entry matching the updated Access Group to be put in the cache.
     * @param aDefinition access group defintion
	 */
	private void updateAccessGroupCacheInfo(ClipboardPage aDefinition) {
        String sAccessGroupNameUC = StringUtils.toUpperCase(null,aDefinition.getString("pyAccessGroup"));
        if (mAccessGroupInfoCache.containsKey(sAccessGroupNameUC)) {
            String sAccessGroupLabel = aDefinition.getString("pyLabel");
            String sAppName = aDefinition.getString("pyDefaultAppName");
            String sAppVersion = aDefinition.getString("pyDefaultAppVersion");
			mAccessGroupInfoCache.put(sAccessGroupNameUC, new String[] {sAccessGroupLabel, sAppName, sAppVersion});
        }
    }

	/**
	 * The name is upper-cased so that lookups through getAccessGroupInfo are case-insensitive.
	 */
	public void addAccessGroupCacheInfo(String aAccessGroupName, String aAccessGroupLabel, String aAppName, String aAppVersion) {
        String sAccessGroupNameUC = StringUtils.toUpperCase(null,aAccessGroupName);
        mAccessGroupInfoCache.put(sAccessGroupNameUC, new String[] {aAccessGroupLabel, aAppName, aAppVersion});
    }

	/**
     * Pulse handler hook up. This method takes action when a pulse is noted that indicates the an application that
     * had been loaded has been changed.<p/>
	 *
	 * @param aThread
	 *            The executing thread.
	 * @param aInsKey
	 *            The key to the clipboard page containing the application
	 *
	 */
	protected void noteApplicationChange(PRThread aThread, String aInsKey) {
		// Pulses for applications that were never recorded through addApplicationKey are ignored.
		if (mApplicationKeys.containsKey(aInsKey)) {
			ClipboardPage cpDefinition = null;
            try {
				if ( oContextChange.isDebugEnabled() ) this.dumpCaches("/*****\nupdateApplication (pulse) for "+aInsKey,"");
				// The stored value is the application name and version string that cached contexts
				// are matched against in isRefreshNeeded.
				String sAppKey = (String)mApplicationKeys.get(aInsKey);
                if (ApplicationContextFactory.useImmutableApplicationContext()) {
                    String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
                    deleteApplication(tenantName, aThread, aInsKey, sAppKey, false);
                    // A change made under the shared tenant can affect contexts built for any
                    // tenant, so every other tenant's cache is swept as well.
                    if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
                        // Iterating a ConcurrentHashMap key set does not throw when other threads
                        // add tenants during the sweep.
                        Set<String> keys = mContextCache.keySet();
                        for (String t : keys) {
                            if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                                deleteApplication(t, aThread, aInsKey, sAppKey, false);
                            }
                        }
                    }
                    ((Authorization) aThread.getAuthorization()).forceChangesToContext();
                } else {
					cpDefinition = aThread.getDatabase().open(aInsKey,false);
					if(cpDefinition == null) {
						this.deleteApplication(aThread, aInsKey, sAppKey, false);
					} else {
                        ((ClipboardPageAPI) cpDefinition).setParent(null);
						this.updateApplication(aThread,cpDefinition);
					}
				}
				if ( oContextChange.isDebugEnabled() ) this.dumpCaches("","*****/");
            } catch (DatabaseException dbEx) {
                oLog.error("Error in lookup of application, aInsKey=" + aInsKey, dbEx);
				// The failure is logged and the pulse is dropped; the caches stay as they were.
				cpDefinition = null;
			}
		}
	}

    /**
     * Each element is prefixed with a space, so a list of "A" and "B" yields " A B" and an empty
     * list yields "".
     */
    static String listToString(ClipboardProperty listprop) {
        ClipboardProperty listelem;
        String answer = "";
        Iterator listitr = listprop.iterator();
        while (listitr.hasNext()) {
            listelem = (ClipboardProperty)listitr.next();
            answer += " " + listelem.toString();
        }
        return answer;
    }


    /**
     * Pulse handler hook up. This method takes action when a pulse is noted that indicates the an application that
     * had been loaded has been changed.<p/>
     *
     * This method handles pulses generated in-process, which don't need to be flipped through the persistence layer.<p/>
     *
     * @param aDefinition
     *            The clipboard page form of the application definition
     * @param aIsDelete
     *            Whether the object has been deleted.
     *
     */
    protected void noteApplicationChange(PRThread aThread, ClipboardPage aDefinition, boolean aIsDelete) {
        // The application key is built the same way as the values stored in mApplicationKeys, so
        // deleteApplication matches contexts by it.
        String sApplicationKey = ContextUtils.constructAppString(aDefinition.getString("pyProductName"), aDefinition.getString("pyProductVersion"));
		if ( oContextChange.isDebugEnabled() ) {
            this.dumpCaches("/*****  update Application for application " + sApplicationKey + " with rulesets " + listToString(aDefinition.getProperty("pyRuleSetList")), "");
		}
        if (ApplicationContextFactory.useImmutableApplicationContext()) {

            String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
			String insKey = aDefinition.getString("pzInsKey");

            // With immutable contexts, both change and delete flush the affected contexts;
            // aIsDelete only decides whether they are also marked deleted.
            deleteApplication(tenantName, aThread, insKey, sApplicationKey, aIsDelete);
            if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
                for (String t : mContextCache.keySet()) {
                    if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                        deleteApplication(t, aThread, insKey, sApplicationKey, aIsDelete);
                    }
                }
            }
            ((Authorization) aThread.getAuthorization()).forceChangesToContext();

		} else if (aIsDelete) {
			this.deleteApplication(aThread, aDefinition.getString("pzInsKey"), sApplicationKey, true);
		} else {
			this.updateApplication(aThread,aDefinition);
		}
		if ( oContextChange.isDebugEnabled() ) {
			this.dumpCaches("","*****/");
        }
	}

    private void updateApplication(PRThread aThread, ClipboardPage aDefinition) throws PRSecurityException {
        String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        updateApplication(tenantName, aThread, aDefinition);
        // Shared-tenant changes fan out to every other tenant's cache, as in the pulse handlers.
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
            for (String t : mContextCache.keySet()) {
                if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                    updateApplication(t, aThread, aDefinition);
                }
            }
        }
    }

    private void updateApplication(String tenantName, PRThread aThread, ClipboardPage aDefinition) throws PRSecurityException {
        // A tenant with no cache has nothing to refresh.
        if ( mContextCache.getTenantCache(tenantName) == null) {
            return;
        }
        for (CacheKey key : mContextCache.getTenantCache(tenantName).keySet()) {
            BasicApplicationContextImpl bacEntry = (BasicApplicationContextImpl)mContextCache.get(key);
            if ( bacEntry != null && bacEntry.isRefreshNeeded(aDefinition)) {
				try {
                    String currentTenant = ((IPRRequestor)aThread.getRequestor()).getTenantName();
                    if(oContextChange.isDebugEnabled()){
                        oContextChange.debug("The current requestor tenant is " + currentTenant);
                        oContextChange.debug("the application which needs refresh is " + bacEntry.getApplicationKey() + " and its registered tenant " + bacEntry.getRegisteredTenant());
                    }
                    // While running as the shared tenant, contexts registered under another tenant
                    // are flushed rather than updated in place, so they are rebuilt under their
                    // own tenant.
                    if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(currentTenant)) {
                        if (!(currentTenant.equalsIgnoreCase(bacEntry.getRegisteredTenant()))) {
                            mContextCache.remove(key);
                            bacEntry.setDirty(true);
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("updateApplication: BAC="+bacEntry+", "+AuthorizationUtils.createDebugInfo(aThread));
                            }
                            continue;
                        }
                    }
					// Only contexts whose isRefreshNeeded accepts this definition reach this
					// update.
					bacEntry.updateApplication(aThread, true);
                    AppCentricRulesetIndexWriter.writeApplicationInfoToDatabase(bacEntry);
				} catch (BadRulesetException brsEx) {
                    // On any failure the context is deregistered and marked dirty, and the step
                    // status is backed out, so a half-updated context is never left in the cache.
                    this.deregisterBasicAppContext(bacEntry);
					aThread.getPublicAPI().getStepStatus().backoutWorst();
					oLog.error("Encounter Bad RuleSet Specification while processing Access Group: " + bacEntry.getAccessGroupName() + " " + brsEx.getMessage());
                } catch(InvalidConfigurationException icEx) {
                    this.deregisterBasicAppContext(bacEntry);
					aThread.getPublicAPI().getStepStatus().backoutWorst();
					oLog.error("Encountered Invalid Configuration Exception when trying to update Application " + icEx.getMessage());
				} catch (DatabaseException de) {
                    this.deregisterBasicAppContext(bacEntry);
					aThread.getPublicAPI().getStepStatus().backoutWorst();
					oLog.error("Encountered Database Exception when trying to update Application " + de.getMessage());
				}
			}
		}
	}

	/**
     * Removes the cached contexts that reference the given application, for the current tenant and, when the current
     * tenant is the shared tenant, for all other tenants as well.
	 *
	 */
	private void deleteApplication(PRThread aThread, String insKey, String sApplicationKey, boolean isForDeleted) {
        String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        deleteApplication(tenantName, aThread, insKey, sApplicationKey, isForDeleted);
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
            for (String t : mContextCache.keySet()) {
                if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                    deleteApplication(t, aThread, insKey, sApplicationKey, isForDeleted);
                }
            }
        }
    }
	
	private void deleteApplication(String tenantName, PRThread aThread, String insKey, String sApplicationKey, boolean isForDeleted) {
        // The loop removes from the tenant map it iterates; ConcurrentHashMap key set iteration
        // tolerates that.
        ConcurrentMap<CacheKey, BasicApplicationContext> tcc = mContextCache.getTenantCache(tenantName);
        if (tcc == null) {
            return;
        }
        for (CacheKey key : tcc.keySet()) {
            BasicApplicationContext bac = mContextCache.get(key);
            if (bac != null && bac.isRefreshNeeded(sApplicationKey)) {
                tcc.remove(key);
                // Dirty and deleted marks are set only for immutable contexts; otherwise the entry
                // is only removed from the cache.
                if (ApplicationContextFactory.useImmutableApplicationContext()) {

                    bac.setDirty(true);
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("deleteApplication: BAC="+bac.toString()+", "+AuthorizationUtils.createDebugInfo(aThread));
                    }
                    if (isForDeleted) {
                        bac.markDeleted();
                    }
                }
                // The application key is dropped once a matching context is removed, so later
                // pulses for this insert key are ignored until it is added again.
                mApplicationKeys.remove(insKey);
            }
        }
    }

    protected void noteRuleSetChange(PRThread aThread, String aRuleSetName) {
        if ( oContextChange.isDebugEnabled() ) this.dumpCaches("/****\nupdateObjectsUsingRuleSet for ruleset " + aRuleSetName ,"");
        String tenantName = ((IPRRequestor)aThread.getRequestor()).getTenantName();
        // Immutable contexts are flushed when they use the ruleset; mutable contexts are updated
        // in place.
        if (ApplicationContextFactory.useImmutableApplicationContext()) {
            noteRuleSetChangeForImmutableContext(tenantName, aThread, aRuleSetName);
            if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
                for (String t : mContextCache.keySet()) {
                    if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                        noteRuleSetChangeForImmutableContext(t, aThread, aRuleSetName);
                    }
                }
            }
            ((Authorization) aThread.getAuthorization()).forceChangesToContext();
        } else {
            noteRuleSetChange(tenantName, aThread, aRuleSetName);
            if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName)) {
                for (String t : mContextCache.keySet()) {
                    if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(t)) {
                        noteRuleSetChange(t, aThread, aRuleSetName);
                    }
                }
            }
        }
        if ( oContextChange.isDebugEnabled() ) this.dumpCaches("","*****/");
    }

    private void noteRuleSetChange(String tenantName, PRThread aThread, String aRuleSetName) {
        ConcurrentMap<CacheKey, BasicApplicationContext> tenantCache = mContextCache.getTenantCache(tenantName);
        if (tenantCache == null) {
            return;
        }
        for (CacheKey key : tenantCache.keySet()) {
            BasicApplicationContextImpl bacEntry = (BasicApplicationContextImpl)mContextCache.get(key);
            if (bacEntry != null) {
                try {
                    String currentTenant = ((IPRRequestor)aThread.getRequestor()).getTenantName();
                    if(oContextChange.isDebugEnabled()){
                        oContextChange.debug("The current requestor tenant is " + currentTenant);
                        oContextChange.debug("the application which needs refresh is " + bacEntry.getApplicationKey() + " and its registered tenant " + bacEntry.getRegisteredTenant());
                    }
                    // When running as the shared tenant, contexts registered under other tenants
                    // are flushed, as in updateApplication.
                    if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(currentTenant)) {
                        if (!(currentTenant.equalsIgnoreCase(bacEntry.getRegisteredTenant()))) {
                            mContextCache.remove(key);
                            bacEntry.setDirty(true);
                            continue;
                        }
                    }
                    // The index is repopulated and persisted for every visited context, whether or
                    // not it used the ruleset.
                    bacEntry.updateIfUsingRuleSet(aThread, aRuleSetName);
                    RulesetIndexWriter.populateRuleSetNameVersionAndListHashMapForTenant(bacEntry.getRuleSetList(), true);
                    RulesetIndexWriter.writeRuleSetListHashToDB(bacEntry.getRuleSetList());
                } catch (InvalidConfigurationException icEx) {
                    oLog.error("Bad Configuration in Access Group " + bacEntry.getAccessGroupName() + " [" + ContextUtils.constructAppString(bacEntry.getApplicationName(), bacEntry.getApplicationVersion()) + "]", icEx);
                } catch (DatabaseException e) {
                    oLog.error("Encoundered Database Exception while processing note change for AccessGroup " + bacEntry.getAccessGroupName()
                            + bacEntry.getAccessGroupName() + " [" + ContextUtils.constructAppString(bacEntry.getApplicationName(), bacEntry.getApplicationVersion()) + "]");
                }
            }
        }
    }

	private void noteRuleSetChangeForImmutableContext(String tenantName, PRThread aThread, String aRuleSetName) {
        ConcurrentMap<CacheKey, BasicApplicationContext> tenantCache = mContextCache.getTenantCache(tenantName);
        if (tenantCache == null) {
            return;
        }
        for (CacheKey key : tenantCache.keySet()) {
            BasicApplicationContext bacEntry = mContextCache.get(key);
            if (bacEntry != null) {
				RulesetList rslRef = bacEntry.getRuleSetList();
                // The match ignores ruleset versions, so a change to any version of the named
                // ruleset flushes the context.
                if (rslRef.containsIgnoreVersion(aRuleSetName)) {
                    mContextCache.remove(key);
                    bacEntry.setDirty(true);
				}
			}
		}
	}

	public Map getContextDump() {
		Map hmInfo = new HashMap();

        // Contexts from all tenants are merged into one map, keyed by application name and
        // version.
        for (String key : mContextCache.keySet()) {
            getContextDump(mContextCache.getTenantCache(key), hmInfo);
        }
		return hmInfo;
	}

    public Map getContextDump(String tenantName) {
        return getContextDump(mContextCache.getTenantCache(tenantName), new HashMap());
    }

    public Map getContextDump(ConcurrentMap<CacheKey, BasicApplicationContext> tenantCache, Map hmInfo) {
        if (tenantCache != null) {
            for (CacheKey key : tenantCache.keySet()) {
                BasicApplicationContext bacEntry = tenantCache.get(key);
                if (bacEntry != null) {
                    String sAppNameVers = ContextUtils.constructAppString(bacEntry.getApplicationName(), bacEntry.getApplicationVersion());
                    if ( oLog.isDebugEnabled() ) oLog.debug("access group: " + bacEntry.getAccessGroupName() + " (under app " + sAppNameVers + ") and the registered tenants " + bacEntry.getRegisteredTenant());
                    // Each value is a map from access group name to that context's registered
                    // locales; a later tenant's entry for the same group and application
                    // overwrites an earlier one.
                    HashMap hmAccessGroups = (HashMap) hmInfo.get(sAppNameVers);
                    if (hmAccessGroups == null) {
                        hmAccessGroups = new HashMap();
                        hmInfo.put(sAppNameVers, hmAccessGroups);
                    }
                    List lstEntries = bacEntry.getRegisteredLocales();
                    hmAccessGroups.put(bacEntry.getAccessGroupName(), lstEntries);
                    if ( oLog.isDebugEnabled() ) oLog.debug("locales for " + bacEntry.getAccessGroupName() + ": " + lstEntries);
                }
			}
		}
		return hmInfo;
	}

    public void addApplicationKey(String aInsKey, String aAppString) {
		mApplicationKeys.put(aInsKey, aAppString);
	}

    public String[] getAccessGroupInfo(String aAccessGroupName) {
        String sAccessGroupNameUC = StringUtils.toUpperCase(null,aAccessGroupName);
        return mAccessGroupInfoCache.get(sAccessGroupNameUC);
    }
}
