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
import com.lanritec.belvarex.util.DatabaseContainer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache for RuleSet Specifications.
 */
public class RuleSetSpecificationCacheImpl implements RuleSetSpecificationCache
{
    private static final String VERSION =
    ModuleVersion.register("$Id: RuleSetSpecificationCacheImpl.java 134660 2015-04-30 15:36:59Z jdoe $");
    private static final String COPYRIGHT = "Copyright (c) 2009  Example Software Inc.";

    private static final LogHelper oLog = new LogHelper(RuleSetSpecificationCacheImpl.class);

    private static boolean isMultiTenantEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();

    // One cache instance per tenant
    private final static ConcurrentMap<String, RuleSetSpecificationCacheImpl> oTenantInstances = new ConcurrentHashMap<String, RuleSetSpecificationCacheImpl>();

    private String mTenantId;

    private String getTenantId()
    {
        return mTenantId;
    }

    /**
     * A Hidden Constructor
     */
    RuleSetSpecificationCacheImpl(String forTenant)
    {
        mTenantId = forTenant;
    }

    public final static RuleSetSpecificationCacheImpl getCache()
    {
        final PRThread prthread = ThreadContainer.get();
        String tenantId = null;
        if (prthread != null) {
            tenantId = ((IPRRequestor) prthread.getRequestor()).getTenantName();
        }

        // Requests with no thread or a requestor with no tenant name fall back to the default
        // shared tenant's cache.
        if (tenantId == null || tenantId.equals("")) {
            tenantId = TenantIdentifier.oDefaultShared.getTenantName();
        }

        // The containsKey check only avoids building a throwaway instance; putIfAbsent keeps the
        // first instance when two threads race, and the get below returns that winner, so every
        // caller of one tenant shares a single cache.
        if (!oTenantInstances.containsKey(tenantId)) {
            RuleSetSpecificationCacheImpl rssC = new RuleSetSpecificationCacheImpl(tenantId);
            oTenantInstances.putIfAbsent(tenantId, rssC);
        }

        return oTenantInstances.get(tenantId);
    }
    
    static class RuleSetMeta
    {
        private volatile String mTypeString;
        private volatile boolean mIsRulesetAppBasedValidation;
        private volatile boolean mIsSystemSpecificRuleset;

        RuleSetMeta() {}

        RuleSetMeta(
            String aTypeString,
            boolean aIsRulesetAppBasedValidation,
            boolean aIsSystemSpecificRuleset)
        {
            alterMeta(aTypeString, aIsRulesetAppBasedValidation, aIsSystemSpecificRuleset);
        }

        void alterMeta(final RuleSetMeta meta)
        {
            mTypeString = meta.mTypeString;
            mIsRulesetAppBasedValidation = meta.mIsRulesetAppBasedValidation;
            mIsSystemSpecificRuleset = meta.mIsSystemSpecificRuleset;
        }

        void alterMeta(String aTypeString,
                        boolean isAppBasedValidationRuleset,
                        boolean isSystemSpecificRuleset)
        {
            mTypeString = aTypeString;
            mIsRulesetAppBasedValidation = isAppBasedValidationRuleset;
            mIsSystemSpecificRuleset = isSystemSpecificRuleset;
        }

        String getType()
        {
            return mTypeString;
        }

        boolean isRulesetAppBasedValidation()
        {
            return mIsRulesetAppBasedValidation;
        }

        boolean isSystemSpecificRuleset()
        {
            return mIsSystemSpecificRuleset;
        }
    }

    private final Map<String, RuleSetSpecification> gRulesetCache = new ConcurrentHashMap<String, RuleSetSpecification>();

    private final Map<String, RuleSetMeta> gRulesetMetaCache =
        new ConcurrentHashMap<String, RuleSetMeta>();

    /**
     * Factory method that provides an instance of RuleSetSpecification. Note that this code avoids
     * constructing the instance or storing it when the instance is already in the cache.
     */
    public final RuleSetSpecification getInstance(
        String aName,
        int aMajorVersion,
        int aMinorVersion,
        int aRevision)
        throws BadRulesetException
    {
        return getInstance(null, aName, aMajorVersion, aMinorVersion, aRevision, null);
    }

    private final RuleSetSpecification getInstance(Database aDatabase,
        String aName,
        int aMajorVersion,
        int aMinorVersion,
        int aRevision,
        String aInstallForceFeedType)
        throws BadRulesetException
    {
        String theName = aName;
        if (theName != null)
        {
            theName = theName.trim();
            if (theName.length() == 0)
            {
                theName = null;
            }
        }
        if (theName == null)
        {
            throw new BadRulesetException("null or empty name");
        }
        // Each part must be -1 (absent) or 0 to 99, which is what the two-digit version string can
        // hold; for example 5, 3, 12 becomes "05-03-12".
        if ((aMajorVersion < -1)
            || (aMajorVersion > 99))
        {
            throw new BadRulesetException("invalid major version \""
                + aMajorVersion
                + "\"");
        }
        if ((aMinorVersion < -1)
            || (aMinorVersion > 99))
        {
            throw new BadRulesetException("invalid minor version \""
                + aMinorVersion
                + "\"");
        }
        if ((aRevision < -1)
            || (aRevision > 99))
        {
            throw new BadRulesetException("invalid revision \""
                + aRevision
                + "\"");
        }
        final String versionString = RuleSetSpecificationCacheImpl.getVersionString(aMajorVersion, aMinorVersion, aRevision);
        // The key is built from the untrimmed aName, while the empty check above used the trimmed
        // copy; " X" and "X" give different keys and different entries.
        final String theKey = toString(aName, versionString);
        RuleSetSpecification ruleset = gRulesetCache.get(theKey);
        if (ruleset == null)
        {
            // The meta cache is keyed by name alone, so all versions of one RuleSet share the same
            // RuleSetMeta object and see in-place updates from alterMeta.
            RuleSetMeta rstValue = gRulesetMetaCache.get(aName);
            if ( null == rstValue )
            {
                rstValue = getMetaForDefinition(aDatabase, aName, null, aInstallForceFeedType);
                // A type forced by the installer is not cached
                if (aInstallForceFeedType == null)
                {
                    gRulesetMetaCache.put(aName, rstValue);
                }
            }
            ruleset = new RuleSetSpecificationImpl(aName, aMajorVersion, aMinorVersion, aRevision, versionString, rstValue, theKey);
            // Specifications built with a forced type are likewise kept out of the cache.
            if (aInstallForceFeedType == null)
            {
                gRulesetCache.put(theKey, ruleset);
            }
        }
        return ruleset;
    }

    /**
     * Parses like getInstanceInternal but only reads the cache and never builds or stores an
     * instance; the result is null on a cache miss.
     */
    private RuleSetSpecification peekForInstance(String aName, String aVersion) throws BadRulesetException
    {
        int aMajorVersion = -1;
        int aMinorVersion = -1;
        int aRevision = -1;

        boolean bStatus = true;
        try
        {
            if (aVersion == null )
            {
                throw new BadRulesetException("version must not be null");
            }
            aVersion = aVersion.trim();
            // "*" leaves all three parts at -1, so the key holds an empty version, as in "name:".
            if ( !aVersion.equals("*") )
            {
                int versionLength = aVersion.length();

                if (versionLength == 2)
                {
                    // Fixed positions: major is characters 0-1, minor 3-4, revision 6-7, so
                    // "05-03-12" gives 5, 3 and 12. The separator characters are not checked.
                    aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                    if (((aMajorVersion < 0)))
                    {
                        bStatus = false;
                    }
                }
                else
                {
                    if (versionLength == 5)
                    {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                        if (((aMajorVersion < 0)) || ((aMinorVersion < 0)))
                        {
                            bStatus = false;
                        }
                    }
                    else
                    {
                        if (versionLength == 8)
                        {
                            aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                            aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                            aRevision = StringUtils.parseInt(10, aVersion, 6, 8);
                            if ((aMajorVersion < 0) || (aMinorVersion < 0)
                                || (aRevision < 0))
                            {
                                bStatus = false;
                            }

                        }
                        else
                        {
                            bStatus = false;
                        }
                    }
                }
            }
        }
        catch (NumberFormatException numberFormatException)
        {
            bStatus = false;
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            bStatus = false;
        }
        if (!bStatus)
        {
            // Both empty gives the source check message; an empty version alone gives the target
            // check message; anything else reports "name:version".
            if ( aName != null && aName.isEmpty() && aVersion.isEmpty() )
            {
                throw new BadRulesetException("EmptySourceRuleSetCheck", "", "");
            }
            else
            {
                if (aVersion.isEmpty())
                {
                    throw new BadRulesetException("EmptyTargetRuleSetVersionCheck", "", "");
                }
            }
            throw new BadRulesetException( aName + ":" + aVersion );
        }
        String versionString = RuleSetSpecificationCacheImpl.getVersionString(aMajorVersion, aMinorVersion, aRevision);
        String theKey = toString(aName, versionString);
        RuleSetSpecification rslt = gRulesetCache.get(theKey);
        return rslt;
    }

    /**
     * Factory method that provides an instance of RuleSetSpecification for a name and a version
     * string ("05", "05-03" or "05-03-12"). When aAllPartsNeeded is true the version must have
     * all three parts; otherwise it may also be null or "*".
     */
    @Override
    public final RuleSetSpecification getInstance(Database aDatabase,
        String aName,
        String aVersion,
        boolean aAllPartsNeeded)
        throws BadRulesetException
    {
        return getInstanceInternal(aDatabase, aName, aVersion, aAllPartsNeeded, null);
    }

    private final RuleSetSpecification getInstanceInternal(Database aDatabase,
        String aName,
        String aVersion,
        boolean aAllPartsNeeded,
        String aInstallForceFeedType)
        throws BadRulesetException
    {
        int aMajorVersion = -1;
        int aMinorVersion = -1;
        int aRevision = -1;

        // Parse the version string; an unparsable version is reported below.
        boolean bStatus = true;
        try
        {
            // A null version when parts are optional leaves all parts at -1, giving a
            // specification with an empty version string.
            if (aVersion == null)
            {
                if (aAllPartsNeeded)
                {
                    throw new BadRulesetException("version must not be null");
                }
            }
            else
            {
                aVersion = aVersion.trim();
            
                // If aVersion is an asterisk then we do not want to check or parse version.
                // Only not aAllPartsNeeded scenarios can have a "*" version.
                if (aAllPartsNeeded || ! aVersion.equals("*"))
                {
                    int versionLength = aVersion.length();

                    // When all parts are needed only the "NN-NN-NN" form is accepted.
                    if (aAllPartsNeeded && (versionLength != 8))
                    {
                        bStatus = false;
                    }
                    else if (versionLength == 2)
                    {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        if ((aMajorVersion < 0))
                        {
                            bStatus = false;
                        }
                    }
                    else if (versionLength == 5)
                    {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                        if ((aMajorVersion < 0) || (aMinorVersion < 0))
                        {
                            bStatus = false;
                        }
                    }
                    else if (versionLength == 8)
                    {
                        aMajorVersion = StringUtils.parseInt(10, aVersion, 0, 2);
                        aMinorVersion = StringUtils.parseInt(10, aVersion, 3, 5);
                        aRevision = StringUtils.parseInt(10, aVersion, 6, 8);
                        if ((aMajorVersion < 0) || (aMinorVersion < 0)
                            || (aRevision < 0))
                        {
                            bStatus = false;
                        }

                    }
                    else
                    {
                        bStatus = false;
                    }
                }
            }
        }
        catch (NumberFormatException numberFormatException)
        {
            bStatus = false;
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            bStatus = false;
        }
        if (!bStatus)
        {
            // aVersion can only be null here when aAllPartsNeeded is true, and then the exception
            // above has already left the method before this check.
            if ( aName != null && aName.isEmpty() && aVersion.isEmpty() )
            {
                throw new BadRulesetException("EmptySourceRuleSetCheck", "", "");
            }
            else
            {
                if (aVersion.isEmpty())
                {
                    throw new BadRulesetException("EmptyTargetRuleSetVersionCheck", "", "");
                }
            }
            throw new BadRulesetException( aName + ":" + aVersion );
        }
        return getInstance(aDatabase, aName, aMajorVersion, aMinorVersion, aRevision, aInstallForceFeedType);
    }

    /**
     * Factory method that provides an instance of RuleSetSpecification. It is
     * the caller's responsibility to make sure that aName is non-null
     * and aVersion has all three version parts.
     */
    @Override
    public final RuleSetSpecification getInstance(String aName, String aVersion) throws BadRulesetException
    {
        return getInstance((Database)null, aName, aVersion, true);
    }

    /**
     * Factory method used during install. When no database is available the given type is
     * used, and the result is not cached.
     */
    @Override
    public final RuleSetSpecification getInstanceDuringInstall(String aName, String aVersion, String aRuleSetType) throws BadRulesetException
    {
        return getInstanceInternal((Database)null, aName, aVersion, false, aRuleSetType);
    }


    /**
     * Factory method that provides an instance of RuleSetSpecification. It is
     * the caller's responsibility to make sure that aName is non-null
     * and aVersion has all three version parts.
     */
    @Override
    public final RuleSetSpecification getInstance(Database aDatabase, String aName, String aVersion)
        throws BadRulesetException
    {
        return getInstance(aDatabase, aName, aVersion, true);
    }

    /**
     * Factory method that provides an instance of RuleSetSpecification when called with a string
     * that may be either a name or a name-version tuple (all the following will work: "name",
     * "name:", "name:*", "name:05", "name:05-03", "name:05-04-12").
     */
    @Override
    public final RuleSetSpecification getInstance(String aRulesetDefinition)
        throws BadRulesetException
    {
        return getInstance((Database)null, aRulesetDefinition);
    }

    /**
     * Same as getInstance(String), but uses the given database connection when the type
     * of the RuleSet has to be looked up.
     */
    @Override
    public final RuleSetSpecification getInstance(Database aDB,String aRulesetDefinition)
        throws BadRulesetException 
    {
    	String aName = null;
        String version = null;

        // Only the first colon splits; "name:" and "name" both give a null version, while
        // "name:05" gives version "05".
        final int colonIdx = aRulesetDefinition.indexOf(':');
        if (colonIdx < 0)
        {
            aName = aRulesetDefinition;
        }
        else
        {
            // From the beginning to position we use for comparing name
            if (colonIdx == aRulesetDefinition.length() - 1)
            {
                aName = aRulesetDefinition.substring(0, colonIdx);
                //version remains null
            }
            else
            {
                aName = aRulesetDefinition.substring(0, colonIdx);
                // From one after colon to end
                version = aRulesetDefinition.substring(colonIdx + 1);
            }
        }
        return getInstance(aDB, aName, version, false);
    }


    /**
     * Version of getInstance that takes the whole value as the name, without a version, when
     * aIsThisAPersonalRuleset is true.
     */
    @Override
    public RuleSetSpecification getInstance(String aPersonalRuleSetName, boolean aIsThisAPersonalRuleset)
            throws BadRulesetException
    {
        // A personal name may contain a colon, so it is passed whole as the name, with no version.
        if (aIsThisAPersonalRuleset)
        {
            return getInstance((Database)null, aPersonalRuleSetName, null, false);            
        }
        return getInstance(aPersonalRuleSetName);
    }
    
    /**
     * Static method that creates strings that go in the major-minor-rev ruleset version component.
     * Note that if major version is not non-negative, you get back an empty string.
     */
    static String getVersionString(int aMajorVersion, int aMinorVersion, int aRevision)
    {
        StringBuilder rep = StringBuilderFactory.acquire();
        
        // A negative major yields an empty string even if minor or revision are set, and a
        // negative minor drops the revision, so -1 means this part and all later ones are absent.
        if (aMajorVersion >= 0)
        {
            if (aMajorVersion < 10)
            {
                rep.append("0");
            }

            rep.append(aMajorVersion);

            if (aMinorVersion >= 0)
            {
                if (aMinorVersion < 10)
                {
                    rep.append("-0");
                }
                else
                {
                    rep.append("-");
                }

                rep.append(aMinorVersion);

                if (aRevision >= 0)
                {
                    if (aRevision < 10)
                    {
                        rep.append("-0");
                    }
                    else
                    {
                        rep.append("-");
                    }

                    rep.append(aRevision);
                }
            }
        }

        return StringBuilderFactory.exchangeForString(rep);
    }

    /**
     * Builds the "name:version" cache key.
     */
    private String toString(final String aName, final String aVersion)
    {
        String theString = "";
        // When both name and version are empty the key is the empty string rather than ":".
        if ( aName.length() > 0 || aVersion.length() > 0 )
        {
            final StringBuilder sb = StringBuilderFactory.acquire(aName.length() + aVersion.length() + 1);
            sb.append(aName).append(':').append(aVersion);
            theString = StringBuilderFactory.exchangeForString(sb);
        }        
        return theString;
    }

    /**
     * Updates or evicts the cached type information for the RuleSet defined by aDefPage.
     * The cache of the default shared tenant passes the change on to all other tenants' caches.
     */
    @Override
    public String noteRuleSetNameChange(PRThread aThread,
        ClipboardPage aDefPage,
        boolean aIsDelete)
    {
    	// On delete every cached version of the name is dropped; otherwise the shared meta object
    	// is refreshed in place, so already-cached specifications that hold it see the new type.
    	String sRuleSetName = aDefPage.getString("pyRuleSetName");

        if (aIsDelete)
        {
            deleteFromCachesForName(sRuleSetName);
        }
        else
        { 
            try
            {
                RuleSetMeta rsMeta = getMetaForDefinition(aThread.getDatabase(), sRuleSetName, aDefPage, null);

                RuleSetMeta rstRef = gRulesetMetaCache.get(sRuleSetName);
                // A name never looked up has no meta to update, and nothing is added here.
                if ( rstRef != null )
                {
                    rstRef.alterMeta(rsMeta);
                }
            }
            catch ( BadRulesetException brsEx )
            {
                // A failed lookup is logged and the old meta is kept.
                oLog.error("Error obtaining type information for a validated RuleSet Name: " + sRuleSetName, brsEx);
            }

            // No eviction on a non-delete save; the cached meta object is updated in place.
        }

        // Only the default shared tenant's cache fans out, so a change noted there reaches every
        // tenant, while a change noted in another tenant's cache stays in that cache. The
        // recursive calls run in caches whose tenant differs, so they never fan out again.
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId))
        {
            Collection<RuleSetSpecificationCacheImpl> allCaches = oTenantInstances.values();
            
            for (RuleSetSpecificationCacheImpl rssC : allCaches)
            {
                // Tenant ids are compared ignoring case, so the shared cache skips itself even
                // when its stored id differs in case from the default name.
                if (!mTenantId.equalsIgnoreCase(rssC.getTenantId()))
                {
                    rssC.noteRuleSetNameChange(aThread, aDefPage, aIsDelete);
                }
            }
        }

        return sRuleSetName;
    }


    /** Attempt to find the instance in the caches so it can be removed, and return the
     * RuleSet name that was used.
     *
     * @param aThread - Thread whose database is used to open the instance.
     * @param aInsKey - The instance key of the Rule-RuleSet-Name.
     */
    @Override
    public String noteRuleSetNameChange(PRThread aThread, String aInsKey)
    {
        ClipboardPage cpDefinition = null;

        // Attempt to get the definition, otherwise we'll have to clear the caches "the hard way".
        try
        {
            // If the instance opens, the normal update path runs as a non-delete change.
            cpDefinition = aThread.getDatabase().open(aInsKey, false);
        }
        catch ( DatabaseException dbEx )
        {
            // Eat this exception, we handle this case specially.
            oLog.warn("Error validating existance of RuleSet Name from key: " + aInsKey, dbEx);
        }

        if (cpDefinition != null)
        {
            return noteRuleSetNameChange(aThread, cpDefinition, false);
        }

        // If it gets to here we have to scan the map to guess if there was something
        //  valid.

        // The RuleSet name is taken as the last space-separated part of the key.
        int nLastSpace = aInsKey.lastIndexOf(' ');
        if (nLastSpace == -1)
        {
            return null;
        }

        String sNameFromKey = aInsKey.substring(nLastSpace + 1);
        // We can correctly pass this case back for logging purposes
        String sPrettyName = null;

        Object [] objKeys = gRulesetMetaCache.keySet().toArray();

        int i;
        // The cache keys are compared ignoring case, so the stored spelling is used for removal;
        // if several match, the last one wins.
        for ( i = 0; i < objKeys.length; i++ )
        {
            if (sNameFromKey.equalsIgnoreCase( (String) objKeys[i] ))
            {
                // There may be two, in our case, we don't care, use the last one
                // Pointing pretty name to the key from the map
                sPrettyName = (String) objKeys[i];
            }
        }

        String sUseValue = (sPrettyName != null ? sPrettyName : sNameFromKey);

        deleteFromCachesForName(sUseValue);
        if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId))
        {
            Collection<RuleSetSpecificationCacheImpl> allCaches = oTenantInstances.values();

            for (RuleSetSpecificationCacheImpl rssC : allCaches)
            {
                if (!mTenantId.equalsIgnoreCase(rssC.getTenantId()))
                {
                    // The fan-out passes the raw key, so each tenant reopens the instance and
                    // resolves the name on its own.
                    rssC.noteRuleSetNameChange(aThread, aInsKey);
                }
            }
        }

        return sUseValue;
    }

    private void deleteFromCachesForName(String aRuleSetName)
    {
        // Get rid of all cached copies
        gRulesetMetaCache.remove(aRuleSetName);

        // Keys are copied to an array first; removing entries while walking the copy is fine with
        // the concurrent map.
        Object [] objKeys = gRulesetCache.keySet().toArray();
        int i;
        // The trailing colon stops "Foo" from also removing entries of "FooBar".
        String sKeyFormatName = aRuleSetName + ":";

        for ( i = 0; i < objKeys.length; i++ )
        {
            if (((String) objKeys[i]).startsWith(sKeyFormatName))
            {
                gRulesetCache.remove(objKeys[i]);
            }
        }
    }


    private RuleSetMeta getMetaForDefinition(Database aDatabase,
            String aRuleSetName,
            ClipboardPage aDefinition,
            String aForceTypeFromInstall)
        throws BadRulesetException
    {
        String sType = null;
        boolean isAppBasedValidationRuleset = false;
        boolean baseRuleset = false;
        boolean isSystemSpecificRuleset = false;

        RuleSetMeta rsMeta = new RuleSetMeta();

        // Personal RuleSet names contain '@'
        if ( aRuleSetName.indexOf('@') != -1 )
        {
            sType = "PERSONAL";
            rsMeta.alterMeta(sType, isAppBasedValidationRuleset, isSystemSpecificRuleset);

            return rsMeta;
        }

        // "_Branch_" is checked before the Pega prefix, so a branch of a Pega RuleSet is BRANCH.
        if ( aRuleSetName.indexOf("_Branch_") != -1 )
        {
            sType = "BRANCH";
        }

        else if ( aRuleSetName.toUpperCase().startsWith("PEGA-") )
        {
            sType = "PEGA";

            if (aRuleSetName.equalsIgnoreCase("Pega-RULES"))
            {
                baseRuleset = true;
            }
        }

        // We will require access to the database handle specified by the caller for the ensuing
        //  database look-up, or create the database from scratch if we have to.
        ClipboardPage cpRSNamePage = aDefinition;

        // Pega-RULES itself is never looked up; with no page it keeps a null type.
        if ( cpRSNamePage == null && !baseRuleset)
        {
            Database dbRef = aDatabase;

            if ( dbRef == null )
            {

                PRThread prtRef = ThreadContainer.get();

                if (prtRef != null)
                {
                    dbRef = prtRef.getDatabase();
                }
                else
                {
                    // Don't log any warnings if we came from the installer, these type look-ups
                    //  are expected!
                    if (aForceTypeFromInstall == null)
                    {
                        dbRef = getThreadlessDatabase();
                    }
                }
            }

            if (dbRef != null)
            {
                try
                {
                    HashStringMap  hsmKeys = new HashStringMap();
                    hsmKeys.putString("pxObjClass", "Rule-RuleSet-Name");
                    hsmKeys.putString("pyRuleSetName", aRuleSetName);

                    cpRSNamePage = dbRef.open(hsmKeys, false);
                }
                catch ( DatabaseException e )
                {
                    throw new BadRulesetException(aRuleSetName,
                            "Could not open Rule-RuleSet-Name instance.", e);
                }
            }
            else
            {
                if (aForceTypeFromInstall == null)
                {
                    throw new BadRulesetException(aRuleSetName,
                            "Acquiring a RuleSetSpecification requires a database object");
                }
                else
                {
                    if (oLog.isInfoEnabled())
                    {
                        oLog.info("Install processing triggered; force-feeding type: " + aForceTypeFromInstall);
                    }
                    // The forced type only applies when no database was found; with a database the
                    // stored type is read instead.
                    sType = aForceTypeFromInstall;
                }
            }
        }

        if ( cpRSNamePage != null )
        {
            // Take the type from the instance unless the name already determined it

            if (sType == null)
            {
                String tempRulesetType = cpRSNamePage.getString("pyRuleSetType").toUpperCase();

                // An empty stored type counts as STANDARD, and unknown types are logged and
                // replaced with STANDARD, so the result is always one of the known names.
                if (tempRulesetType.equals("STANDARD") || tempRulesetType.equals(""))
                {
                    sType = "STANDARD";
                }
                else
                {
                    if (tempRulesetType.equals("OVERRIDE"))
                    {
                        sType = "OVERRIDE";
                    }
                    else
                    {
                        if (tempRulesetType.equals("COMPONENT"))
                        {
                            sType = "COMPONENT";
                        }
                        else
                        {
                            if (tempRulesetType.equals("SHARED"))
                            {
                                sType = "SHARED";
                            }
                            else
                            {
                                if (tempRulesetType.equals("PEGA"))
                                {
                                    sType = "PEGA";
                                }
                                else
                                {
                                    if (tempRulesetType.equals("PEGAFW"))
                                    {
                                        sType = "PEGAFW";
                                    }
                                    else
                                    {
                                        oLog.warn(
                                                StringUtils.concat(0, "Replacing unknown type '",
                                                        tempRulesetType, "' of Rule-RuleSet-Name '", aRuleSetName,
                                                        "' with STANDARD"));
                                        sType = "STANDARD";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Any value other than "true" (ignoring case) reads as false.
            isAppBasedValidationRuleset =
                Boolean.valueOf(cpRSNamePage.getString("pyAppBasedValidation")).booleanValue();
            isSystemSpecificRuleset =
                Boolean.valueOf(cpRSNamePage.getString("pyIsSystemSpecific")).booleanValue();
        }
        else
        {
            // Without an instance, a RuleSet whose name gave no type is STANDARD;
            //  the base RuleSet keeps a null type.
            if (sType == null && !baseRuleset)
            {
                sType = "STANDARD";
            }
        }

        rsMeta.alterMeta(sType, isAppBasedValidationRuleset, isSystemSpecificRuleset);

        return rsMeta;
    }


    private Database getThreadlessDatabase()
    {
        Database dbRef = null;

        try
        {
            // The thread's database container is tried first; a new connection is built only when
            // it has none, with a stack trace logged to find the caller.
            dbRef = DatabaseContainer.get();

            if ( dbRef == null )
            {
                oLog.warnForced("Unexpected state: Ruleset type requested without thread context, " +
                    "creating database connection from scratch.", new Throwable());

                dbRef = PREngineProvider.getData().ctorDatabaseImpl(null);
            }
        }
        catch ( ConfigurationException e )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("Failed to create a database connection using a NULL thread. "
                    + "This type look-up will fail", e);
            }
        }

        return dbRef;
    }
}
