/*
 * Keeps one cache per tenant that hands out shared RuleSetSpecification objects keyed by ruleset
 * name plus a normalized version string. It also keeps a second map of per-name metadata (type and
 * two flags) that every version of a name uses. String-version lookups are parsed in
 * getInstanceInternal and, like the numeric overload, end in the private getInstance, which
 * validates ranges and builds the key. On a miss, that method resolves metadata through
 * getMetaForDefinition, reading the database when the name alone does not fix the type. The
 * noteRuleSetNameChange methods update metadata in place or remove entries when a name definition
 * changes or disappears, and the default shared tenant's cache forwards each notice to every other
 * tenant's cache.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is a thread-safe cache that
 * reuses instances of RuleSetSpecification objects.
 */
public class RuleSetSpecificationCacheImpl implements RuleSetSpecificationCache {
    public static final String VERSION = ModuleVersion.register("$Id: RuleSetSpecificationCacheImpl.java 0 2019-10-10 14:58:58Z - $");
    private static final String COPYRIGHT = "Copyright (c)"+" 2009  Example Software Inc.";

    private static final LogHelper oLog = new LogHelper(RuleSetSpecificationCacheImpl.class);
    
    private static boolean isMultiTenantEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();
    /**
     * Single instance per tenant
     */
    private static final ConcurrentMap<String,RuleSetSpecificationCacheImpl> oTenantInstances = new ConcurrentHashMap<String,RuleSetSpecificationCacheImpl>();

    /**
     * Tenant name this instance serves; it is compared case-insensitively with the default shared
     * tenant to decide whether change notices are forwarded to the other tenants.
     */
    private String mTenantId;
    
    private String getTenantId() {
        return mTenantId;
    }
    
    /**
     * The constructor is package-private; instances are obtained per tenant through getCache().
     * @param forTenant the alias of the tenant
     */
    RuleSetSpecificationCacheImpl( String forTenant ) { mTenantId = forTenant; }

    /**
     * The cache singleton. 
     * 
     * This instance is produced specifically for the Tenant of the current requestor.
     * If no tenant is available, the default shared installation tenant is used.
     * 
     * @return A tenant-specific RuleSetSpecificationCache singleton.
     */
    public static final RuleSetSpecificationCacheImpl getCache() 
    {
    	// The tenant comes from the requestor bound to the current thread; with no thread context,
    	// or with a null or empty tenant name, the default shared tenant is used instead.
    	PRThread prthread = ThreadContainer.get();
        String tenantId = null;
        if ( prthread != null ) {
        	tenantId = ((IPRRequestor) prthread.getRequestor()).getTenantName();
        }
        if ( tenantId == null || tenantId.equals("") ) {
        	tenantId = TenantIdentifier.oDefaultShared.getTenantName();
        }
        
        // containsKey is only a fast path: when two threads race, putIfAbsent keeps the first
        // instance stored and drops the other, and the final get returns the stored one, so each
        // tenant name maps to a single instance.
        if ( ! oTenantInstances.containsKey(tenantId) ) {
            RuleSetSpecificationCacheImpl rssC = new RuleSetSpecificationCacheImpl(tenantId);
            oTenantInstances.putIfAbsent(tenantId, rssC);
        }
    	return oTenantInstances.get(tenantId);
    }

    /**
     * Metadata object handed to specifications of one ruleset name, so alterMeta can change the
     * type and flags through one shared reference; the fields are volatile so that in-place
     * updates become visible to readers on other threads.
     */
    static class RuleSetMeta {
        private volatile String mTypeString;
        private volatile boolean mIsRulesetAppBasedValidation;
        private volatile boolean mIsSystemSpecificRuleset;

        RuleSetMeta() {
        }

        RuleSetMeta(String aTypeString, boolean aIsRulesetAppBasedValidation) {
            alterMeta(aTypeString, aIsRulesetAppBasedValidation);
        }

        /**
         * Copies all three fields from a freshly computed meta, which lets a cached instance be
         * refreshed in place rather than replaced in the map.
         */
        void alterMeta(RuleSetMeta meta) {
            mTypeString = meta.mTypeString;
            mIsRulesetAppBasedValidation = meta.mIsRulesetAppBasedValidation;
            mIsSystemSpecificRuleset = meta.mIsSystemSpecificRuleset;
        }

        /**
         * Sets only the type and the validation flag; mIsSystemSpecificRuleset keeps its value,
         * which is why getMetaForDefinition assigns that field directly.
         */
        void alterMeta(String aTypeString, boolean isAppBasedValidationRuleset) {
            mTypeString = aTypeString;
            mIsRulesetAppBasedValidation = isAppBasedValidationRuleset;
        }

        String getType() {
            return mTypeString;
        }

        boolean isRulesetAppBasedValidation() {
            return mIsRulesetAppBasedValidation;
        }

        boolean isSystemSpecificRuleset() {
            return mIsSystemSpecificRuleset;
        }

    }

    /**
     * Specifications keyed by name, a colon and the normalized version string, e.g.
     * 'Sales:01-02-03', or 'Sales:' when no version part is given.
     */
    private final Map<String, RuleSetSpecification> gRulesetCache = new ConcurrentHashMap<String, RuleSetSpecification>();
    /**
     * Metadata keyed by ruleset name alone, so all versions of a name resolve their type through
     * one entry.
     */
    private final Map<String, RuleSetMeta> gRulesetMetaCache = new ConcurrentHashMap<String, RuleSetMeta>();

    /**
     * This returns an instance of RuleSetSpecification for the specified
     * name and version.  If the requested RuleSetSpecification already
     * exists in the cache, the cached instance will always be returned.
     * If the RuleSetSpecification does not exist in the cache yet, a new
     * one will be created (and added to the cache).
     */
    final public RuleSetSpecification getInstance(String aName, int aMajorVersion, int aMinorVersion,
            int aRevision) throws BadRulesetException {
        // Passes no database, so on a metadata miss getMetaForDefinition falls back to the
        // thread's database; -1 marks an absent version part.
        return getInstance((Database) null, aName, aMajorVersion, aMinorVersion, aRevision, null);
    }

    private final RuleSetSpecification getInstance(Database aDatabase, String aName, int aMajorVersion,
            int aMinorVersion, int aRevision, String aInstallForceFeedType) throws BadRulesetException {
        String theName = aName;
        if (theName != null) {
            theName = theName.trim();
            if (theName.length() == 0)
                theName = null;
        }
        if (theName == null)
            throw new BadRulesetException("null or empty name");
        // Each part must lie in -1..99: -1 means the part is absent, and 0..99 fits the two-digit
        // fields of the version string.
        if (aMajorVersion < -1 || aMajorVersion > 99)
            throw new BadRulesetException("invalid major version \"" + aMajorVersion + "\"");
        if (aMinorVersion < -1 || aMinorVersion > 99)
            throw new BadRulesetException("invalid minor version \"" + aMinorVersion + "\"");
        if (aRevision < -1 || aRevision > 99)
            throw new BadRulesetException("invalid revision \"" + aRevision + "\"");
        // E.g. 1, 2, 3 gives '01-02-03' and key 'Sales:01-02-03'; 1, -1, -1 gives '01' and key
        // 'Sales:01'.
        String versionString = getVersionString(aMajorVersion, aMinorVersion, aRevision);
        String theKey = toString(aName, versionString);

        // Lookup and insert are separate steps, so two threads missing at the same time may each
        // build a specification; the later put replaces the earlier one in the map.
        RuleSetSpecification ruleset = gRulesetCache.get(theKey);
        if (ruleset == null) {
            RuleSetMeta rstValue;
            rstValue = gRulesetMetaCache.get(aName);
            if (rstValue == null) {
                // On a metadata miss the type is resolved, possibly through a database read,
                // before any specification is built.
                rstValue = getMetaForDefinition(aDatabase, aName, null, aInstallForceFeedType);

                if (aInstallForceFeedType == null) {
                    // Never populate the cache while in an install context.
                    gRulesetMetaCache.put(aName, rstValue);
                }
            }
            ruleset = new RuleSetSpecificationImpl(aName, aMajorVersion, aMinorVersion, aRevision,
                    versionString, rstValue, theKey);

            if (aInstallForceFeedType == null) {
                // Never populate the cache while in an install context.
                gRulesetCache.put(theKey, ruleset);
            }
        }
        // In an install context nothing is stored, so every call returns a fresh specification.
        return ruleset;
    }

    /**
     *
     * @param aName
     * @param aVersion
     * @return the RuleSetSpecification already in the cache for this name and version, or null
     * @throws BadRulesetException
     */
    private RuleSetSpecification peekForInstance(String aName, String aVersion) throws BadRulesetException
    {
        // Each part the version text does not supply stays -1; '*' leaves all three at -1 and
        // yields the bare 'name:' key.
        int aMajorVersion = -1;
        int aMinorVersion = -1;
        int aRevision = -1;
        boolean bStatus = true;
        try {
            // A null version throws at once; only number and index errors from parsing are turned
            // into the bStatus failure below.
            if (aVersion == null)
                throw new BadRulesetException("version must not be null");
            aVersion = aVersion.trim();
            if (!aVersion.equals("*")) {
                int versionLength = aVersion.length();
                // Accepted lengths are 2, 5 and 8 characters, as in '01', '01-02' and '01-02-03';
                // digits are read from positions 0-2, 3-5 and 6-8, the characters between are
                // skipped as separators, and a negative parse result counts as failure.
                if (versionLength == 2) {
                    aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                    if (aMajorVersion < 0)
                        bStatus = false;
                } else if (versionLength == 5) {
                    aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                    aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                    if (aMajorVersion < 0 || aMinorVersion < 0)
                        bStatus = false;
                } else if (versionLength == 8) {
                    aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                    aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                    aRevision = StringUtils.parseInt(10, aVersion, 6, 8);
                    if (aMajorVersion < 0 || aMinorVersion < 0 || aRevision < 0)
                        bStatus = false;
                } else
                    bStatus = false;
            }
        } catch (NumberFormatException numberFormatException) {
            bStatus = false;
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            bStatus = false;
        }

        // An empty name with an empty version gives EmptySourceRuleSetCheck, an empty version
        // alone gives EmptyTargetRuleSetVersionCheck, and any other failure reports
        // 'name:version'.
        if (!bStatus) {
            // Distinct error if both are empty
            if ((aName != null && aName.isEmpty()) && (aVersion.isEmpty())) {
                throw new BadRulesetException("EmptySourceRuleSetCheck", "", "");
            } else if (aVersion.isEmpty()) {
                throw new BadRulesetException("EmptyTargetRuleSetVersionCheck", "", "");
            }

            throw new BadRulesetException(aName + ":" + aVersion);
        }

        String versionString = getVersionString(aMajorVersion, aMinorVersion, aRevision);
        String theKey = toString(aName, versionString);

        // Only reads the cache: a miss returns null and nothing is created or stored.
        RuleSetSpecification rslt = gRulesetCache.get(theKey);
        return rslt;
    }

    @Override
    final public RuleSetSpecification getInstance(Database aDatabase, String aName, String aVersion,
                                                  boolean aAllPartsNeeded)
            throws BadRulesetException {
        // A null install type means the result and its metadata are cached.
        return getInstanceInternal(aDatabase, aName, aVersion, aAllPartsNeeded, null);
    }

    private final RuleSetSpecification getInstanceInternal(Database aDatabase, String aName, String aVersion,
                                                           boolean aAllPartsNeeded, String aInstallForceFeedType)
            throws BadRulesetException {
        int aMajorVersion = -1;
        int aMinorVersion = -1;
        int aRevision = -1;
        boolean bStatus = true;
        try {
            // A null version is an error only when all parts are needed; otherwise every part
            // stays -1 and the key ends in a bare colon.
            if (aVersion == null) {
                if (aAllPartsNeeded)
                    throw new BadRulesetException("version must not be null");
            } else {
                aVersion = aVersion.trim();
                // '*' means no version unless all parts are needed; in that case it fails the
                // length check below, as does any text not exactly 8 characters long, e.g.
                // '01-02'.
                if (aAllPartsNeeded || !aVersion.equals("*")) {
                    int versionLength = aVersion.length();
                    if (aAllPartsNeeded && versionLength != 8)
                        bStatus = false;
                    else if (versionLength == 2) {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        if (aMajorVersion < 0)
                            bStatus = false;
                    } else if (versionLength == 5) {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                        if (aMajorVersion < 0 || aMinorVersion < 0)
                            bStatus = false;
                    } else if (versionLength == 8) {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                        aRevision = StringUtils.parseInt(10, aVersion, 6, 8);
                        if (aMajorVersion < 0 || aMinorVersion < 0 || aRevision < 0)
                            bStatus = false;
                    } else
                        bStatus = false;
                }
            }
        } catch (NumberFormatException numberFormatException) {
            bStatus = false;
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            bStatus = false;
        }

        // Errors are chosen the same way as in peekForInstance; aVersion is not null here because
        // a null version never clears bStatus.
        if (!bStatus) {
            // Distinct error if both are empty
            if ((aName != null && aName.isEmpty()) && (aVersion.isEmpty())) {
                throw new BadRulesetException("EmptySourceRuleSetCheck", "", "");
            } else if (aVersion.isEmpty()) {
                throw new BadRulesetException("EmptyTargetRuleSetVersionCheck", "", "");
            }

            throw new BadRulesetException(aName + ":" + aVersion);
        }
        // Hands the parsed parts, the database and any forced install type to the validating
        // lookup, which builds the key and fills the caches.
        return getInstance(aDatabase, aName, aMajorVersion, aMinorVersion, aRevision, aInstallForceFeedType);

    }

    @Override
    public final RuleSetSpecification getInstance(String aName, String aVersion)
            throws BadRulesetException {
        // Requires a full 8-character version and passes no database, so the thread's database is
        // used if metadata must be loaded.
        return getInstance((Database) null, aName, aVersion, true);
    }

    public final RuleSetSpecification getInstanceDuringInstall(String aName, String aVersion, String aRuleSetType)
            throws BadRulesetException {
        // Accepts partial versions and passes the forced type, which supplies the type when no
        // database is reachable and keeps the result out of both caches.
        return getInstanceInternal(null, aName, aVersion, false, aRuleSetType);
    }

    final public RuleSetSpecification getInstance(Database aDatabase, String aName, String aVersion)
            throws BadRulesetException {
        // Same strict parsing as above, but the caller's database is used for any metadata read.
        return getInstance(aDatabase, aName, aVersion, true);
    }

    /**
     * This creates an instance of RuleSetSpecification from a string
     * of the form name:major-minor-rev.  If the requested RuleSetSpecification
     * already exists in the cache, the cached instance will always be returned.
     * If the RuleSetSpecification does not exist in the cache yet, a new
     * one will be created (and added to the cache).
     */
    @Override
    final public RuleSetSpecification getInstance(String aRulesetDefinition) throws BadRulesetException {
        return getInstance((Database) null, aRulesetDefinition);
    }

    /**
     * This creates an instance of RuleSetSpecification from a string
     * of the form name:major-minor-rev.  If the requested RuleSetSpecification
     * already exists in the cache, the cached instance will always be returned.
     * If the RuleSetSpecification does not exist in the cache yet, a new
     * one will be created (and added to the cache).
     * This version accepts a database handle, which is used
     * to look up the RuleSet type on the initial load of a RuleSetSpecification.
     */
    final public RuleSetSpecification getInstance(Database aDB, String aRulesetDefinition) throws BadRulesetException {
        String aName = null;
        String version = null;

        // Splits at the first colon: 'Sales:01-02' gives name 'Sales' and version '01-02', while
        // 'Sales:' and 'Sales' give a null version; partial versions are accepted because all
        // parts are not required.
        int colonIdx = aRulesetDefinition.indexOf(':');
        if (colonIdx < 0) {
            aName = aRulesetDefinition;
        } else if (colonIdx == aRulesetDefinition.length() - 1) {
            // Just a name.
            aName = aRulesetDefinition.substring(0, colonIdx);
        } else {
            aName = aRulesetDefinition.substring(0, colonIdx);
            version = aRulesetDefinition.substring(colonIdx + 1);
        }
        return getInstance(aDB, aName, version, false);
    }

    public RuleSetSpecification getInstance(String aPersonalRuleSetName, boolean aIsThisAPersonalRuleset)
            throws BadRulesetException {
        // Personal names are taken whole with no version; other names are parsed as name:version
        // text.
        if (aIsThisAPersonalRuleset)
            return getInstance((Database) null, aPersonalRuleSetName, null, false);
        else
            return getInstance(aPersonalRuleSetName);
    }

    /**
     * Builds zero-padded version text: (5, 12, 3) gives '05-12-03', and (5, -1, 7) gives '05'
     * because a part is written only when every earlier part is present; a negative major gives an
     * empty string.
     */
    static String getVersionString(int aMajorVersion, int aMinorVersion, int aRevision) {
        StringBuilder rep = StringBuilderFactory.acquire();
        if (aMajorVersion >= 0) {
            if (aMajorVersion < 10)
                rep.append("0");
            rep.append(aMajorVersion);

            if (aMinorVersion >= 0) {
                if (aMinorVersion < 10)
                    rep.append("-0");
                else
                    rep.append("-");
                rep.append(aMinorVersion);

                if (aRevision >= 0) {
                    if (aRevision < 10)
                        rep.append("-0");
                    else
                        rep.append("-");
                    rep.append(aRevision);
                }
            }
        }
        return StringBuilderFactory.exchangeForString(rep);
    }

    /**
     * Returns an empty string only when both inputs are empty; otherwise returns name, colon and
     * version.
     */
    private String toString(String aName, String aVersion) {
        String theString = "";
        if (aName.length() > 0 || aVersion.length() > 0) {
            StringBuilder sb = StringBuilderFactory.acquire(aName.length() + aVersion.length() + 1);

            // A missing RuleSet version is denoted by a ':' followed by a blank RuleSet version,
            // so such cache entries can exist in parallel with normal cache entries
            sb.append(aName).append(':').append(aVersion);
            theString = StringBuilderFactory.exchangeForString(sb);
        }
        return theString;
    }

    public String noteRuleSetNameChange(PRThread aThread, ClipboardPage aDefPage, boolean aIsDelete) {
        String sRuleSetName = aDefPage.getString("pyRuleSetName");
        // A delete removes the name's meta and every cached specification of that name, so the
        // next lookup reloads from scratch.
        if (aIsDelete) {
            deleteFromCachesForName(sRuleSetName);
        } else {
            // Regenerate and replace meta
            try {

                // The supplied page serves as the definition, so no database read is needed; the
                // new meta is copied into the cached one if present, so holders of that object see
                // the change, and is otherwise discarded until the next lookup loads it.
                RuleSetMeta rsMeta = getMetaForDefinition(aThread.getDatabase(), sRuleSetName, aDefPage, null);
                RuleSetMeta rstRef = gRulesetMetaCache.get(sRuleSetName);
                if (rstRef != null)
                    rstRef.alterMeta(rsMeta);
            } catch (BadRulesetException brsEx) {
                // On failure the old meta stays in place, but the name is still returned and the
                // notice still forwarded.
                oLog.error("Error obtaining type information for a validated RuleSet Name: " + sRuleSetName, brsEx);
            }
        }

        // If the sender is the default tenant, broadcast to all tenants.
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId)) {
            // Each receiving tenant's id differs from the default, so that tenant updates itself
            // without forwarding again, which keeps the broadcast to one level.
            for (RuleSetSpecificationCacheImpl rssC : oTenantInstances.values()) {
                if (!mTenantId.equalsIgnoreCase(rssC.getTenantId()))
                    rssC.noteRuleSetNameChange(aThread, aDefPage, aIsDelete);
            }
        }

        return sRuleSetName;
    }

    public String noteRuleSetNameChange(PRThread aThread, String aInsKey) {
        ClipboardPage cpDefinition = null;
        try {
            // Opens the definition by instance key; a read error is logged and then handled as if
            // the definition no longer existed.
            cpDefinition = aThread.getDatabase().open(aInsKey, false);
        } catch (DatabaseException dbEx) {
            // Treated as deletion below
            oLog.warn("Error validating existance of RuleSet Name from key: " + aInsKey, dbEx);
        }
        if (cpDefinition != null)
            // Update info rather than delete as this still exists in the DB
            return noteRuleSetNameChange(aThread, cpDefinition, false);
        // Otherwise the name is the text after the last space, e.g. a key ending in ' Sales' gives
        // 'Sales'; with no space, null is returned and nothing is removed or forwarded.
        int nLastSpace = aInsKey.lastIndexOf(' ');
        if (nLastSpace == -1)
            return null;
        String sNameFromKey = aInsKey.substring(nLastSpace + 1);
        String sPrettyName = null;
        // Loop through the keys and see if we find 1 that matches ignoring case as we have a pretty name
        Object[] objKeys = gRulesetMetaCache.keySet().toArray();
        // A cached meta key that matches ignoring case supplies the exact casing, since map
        // removal and the prefix match are case-sensitive; with several matches the last one wins,
        // and with none the name from the key is used.
        for (int i = 0; i < objKeys.length; i++) {
            if (sNameFromKey.equalsIgnoreCase((String) objKeys[i]))
                sPrettyName = (String) objKeys[i];
        }
        String sUseValue = sPrettyName != null ? sPrettyName : sNameFromKey;
        deleteFromCachesForName(sUseValue);

        // If the sender is the default tenant, broadcast to all tenants.
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId)) {
            // Forwarded with the same key; receiving tenants do not forward it further.
            for (RuleSetSpecificationCacheImpl rssC : oTenantInstances.values()) {
                if (!mTenantId.equalsIgnoreCase(rssC.getTenantId()))
                    rssC.noteRuleSetNameChange(aThread, aInsKey);
            }
        }

        return sUseValue;
    }

    /**
     * Keys are copied to an array first so entries can be removed during the scan; the trailing
     * colon keeps 'Sales' from also matching 'SalesTeam:01'.
     */
    private void deleteFromCachesForName(String aRuleSetName) {
        gRulesetMetaCache.remove(aRuleSetName);
        Object[] objKeys = gRulesetCache.keySet().toArray();
        String sKeyFormatName = aRuleSetName + ":";
        for (int i = 0; i < objKeys.length; i++) {
            if (((String) objKeys[i]).startsWith(sKeyFormatName))
                gRulesetCache.remove(objKeys[i]);
        }
    }

    /**
     * Resolves type and flags for a name: some names fix the type from their text, the rest read
     * it from the Rule-RuleSet-Name record taken from the given page or the database, and a forced
     * install type is used only when no database can be found.
     */
    private RuleSetMeta getMetaForDefinition(Database aDatabase, String aRuleSetName, ClipboardPage aDefinition,
            String aForceTypeFromInstall)
            throws BadRulesetException {
        String sType = null;
        boolean isAppBasedValidationRuleset = false;
        boolean baseRuleset = false; // Pega-RULES is not looked up in the database
        RuleSetMeta rsMeta = new RuleSetMeta();

        // Names containing '@' are typed PERSONAL and returned at once with both flags false and
        // no database access.
        if (aRuleSetName.indexOf('@') != -1) {
            /* personal */
            sType = "PERSONAL";
            rsMeta.alterMeta(sType, isAppBasedValidationRuleset);
            return rsMeta;
        } else if (aRuleSetName.indexOf("_Branch_") != -1) {
            // Branch names and names with the reserved prefix get their type here but still read
            // the definition for the two flags; only the one exact base name skips the definition
            // entirely.
            sType = "BRANCH";
        } else if (aRuleSetName.toUpperCase().startsWith("PEGA-")) {
            sType = "PEGA";
            if (aRuleSetName.equalsIgnoreCase("Pega-RULES"))
                baseRuleset = true;
        }
        ClipboardPage cpRSNamePage = aDefinition;
        // A database is needed only when no definition page was supplied and the name is not the
        // base one.
        if (cpRSNamePage == null && !baseRuleset) {
            // Try to open definition here.
            Database dbRef = aDatabase;
            // Fallback order is the caller's database, then the current thread's, then, outside
            // install, a newly constructed one with a warning that logs a stack trace.
            if (dbRef == null) {
                PRThread prtRef = ThreadContainer.get();
                if (prtRef != null) {
                    dbRef = prtRef.getDatabase();
                }
                else
                {
                    if (aForceTypeFromInstall == null) {
                        try {
                            oLog.warnForced(
                                    "Unexpected state: Ruleset type requested without thread context, creating database connection from scratch.",
                                    new Throwable());
                            dbRef = PREngineProvider.getData().ctorDatabaseImpl(null);
                        } catch (ConfigurationException ce) {
                            // No database is available; handled below
                            if (oLog.isDebugEnabled())
                                oLog.debug(
                                        "Failed to create a database connection using a NULL thread. This type look-up will fail",
                                        ce);
                        }
                    }
                }
            }
            // Reads the name record by class and ruleset name; a read failure becomes a
            // BadRulesetException naming the ruleset.
            if (dbRef != null) {
                try {
                    HashStringMap hsmKeys = new HashStringMap();
                    hsmKeys.putString("pxObjClass", "Rule-RuleSet-Name");
                    hsmKeys.putString("pyRuleSetName", aRuleSetName);
                    cpRSNamePage = dbRef.open(hsmKeys, false);
                } catch (DatabaseException dbEx) {
                    throw new BadRulesetException(aRuleSetName, "Could not open Rule-RuleSet-Name instance.", dbEx);
                }
            } else {
                // Without a database, only an install may proceed with a forced type
                if (aForceTypeFromInstall == null)
                    throw new BadRulesetException(aRuleSetName,
                            "Acquiring a RuleSetSpecification requires a database object");
                else {
                    if (oLog.isInfoEnabled())
                        oLog.info("Install processing triggered; force-feeding type: " + aForceTypeFromInstall);
                    // With no database reachable, the forced type overrides any type taken from
                    // the name, e.g. that of a branch name during install.
                    sType = aForceTypeFromInstall;
                }
            }
        }
        if (cpRSNamePage != null) {
            // A type already fixed from the name is kept; otherwise the stored type is upper-cased
            // and mapped, with blank meaning STANDARD, e.g. 'component' becomes COMPONENT, and
            // unknown values become STANDARD with a warning.
            if (sType == null) {
                String tempRulesetType = cpRSNamePage.getString("pyRuleSetType").toUpperCase();
                if (tempRulesetType.equals("STANDARD") || tempRulesetType.equals("")) {
                    sType = "STANDARD";
                } else if (tempRulesetType.equals("OVERRIDE")) {
                    sType = "OVERRIDE";
                } else if (tempRulesetType.equals("COMPONENT")) {
                    sType = "COMPONENT";
                } else if (tempRulesetType.equals("SHARED")) {
                    sType = "SHARED";
                } else if (tempRulesetType.equals("PEGA")) {
                    sType = "PEGA";
                } else if (tempRulesetType.equals("PEGAFW")) {
                    sType = "PEGAFW";
                } else {
                    // Unknown types fall back to STANDARD
                    oLog.warn(StringUtils.concat(0, "Replacing unknown type '", tempRulesetType,
                            "' of Rule-RuleSet-Name '", aRuleSetName, "' with STANDARD"));
                    sType = "STANDARD";
                }
            }
            // Boolean.valueOf yields true only for 'true' in any letter case; blank or other text
            // gives false.
            isAppBasedValidationRuleset = Boolean.valueOf(cpRSNamePage.getString("pyAppBasedValidation")).booleanValue();
            // Stored here because the final alterMeta call below does not set this flag.
            rsMeta.mIsSystemSpecificRuleset = Boolean.valueOf(cpRSNamePage.getString("pyIsSystemSpecific")).booleanValue();
        } else {
            // No record was read: the base name keeps its preset type, and any other name still
            // without a type defaults to STANDARD, e.g. when the lookup returned no page.
            if (sType == null && !baseRuleset) {
                sType = "STANDARD";
            }
        }
        // Both flags stay false unless a record was read above.
        rsMeta.alterMeta(sType, isAppBasedValidationRuleset);
        return rsMeta;
    }


}
