/*
 * Holds one cached app-centric entry: the assembled class it points to, the owning application's
 * hash, name and version, use counts and times, and an expiration time, plus nested keys that
 * identify an entry by rule name, rule type, owning class, aspect and app hash. equals and
 * hashCode use the key, owning app hash, entry type, entry source and assembled class name; each
 * setter for one of those fields resets the cached hash to 0 so the next hashCode call recomputes
 * it. setAssembledClassName also rebuilds the prefix-trimmed implementation key and the decomposed
 * class name. Static helpers shift times by the node-to-database clock delta, and
 * handleDatabaseExceptionOnSave sorts save failures into tolerated and not tolerated.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.assembly.ImplKeyDecomposer;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.util.UpperCasedCache;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Date;
import java.util.StringTokenizer;

public abstract class AppEntryBaseImpl implements AppCentricEntry
{
    private static final String VERSION = ModuleVersion.register("$Id: AppEntryBaseImpl.java 142730 2015-07-02 15:39:59Z DevUser $");

    public static final String PACKAGEPREFIX = "com.belvarex.generated.";

    protected static final LogHelper oLog = new LogHelper(AppEntryBaseImpl.class);
    /**
     * Set once by the static block below and returned by getAssemblerCacheConfigID.
     */
    protected static final String oAsmIDValue;

    //static member
    static
    {
        // Runs when the class is first loaded, so the generation engine must already be reachable
        // through PREngineProvider; if this call throws, class initialization fails and every
        // later use of the class fails too.
        oAsmIDValue = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
    }

    /**
     * The values 2 and 4 are distinct powers of two, so both can be held in one int with bitwise
     * OR and tested separately.
     */
    protected static final int CRIT_AUTOCHAINING_DISABLED = 2;
    protected static final int CRIT_INFENGINE_ENABLED = 4;

    /**
     * The constructor here never assigns it, so it stays null until set elsewhere;
     * getPrimaryPageClassName, getEntryKey, setOwningAppHash, getToString and the save error
     * handler all dereference it and throw NullPointerException while it is null.
     */
    protected AppCentricEntry.Key mEntryKey;
    protected AppCentricEntry.EntryType mEntryType;

    protected String mInsKey;

    protected double mLoadElapsedTime;
    /**
     * volatile so that a touch() on one thread is seen by getLastUse or getAccessedTime on another
     * without locking.
     */
    protected volatile long mLastUse;
    /**
     * 0 means "not computed yet". If the real hash happens to be 0, hashCode just recomputes it on
     * every call and still returns the right value.
     */
    private volatile int mLazyHashCode;

    //flag indicating this entry has reloaded from db during node startup
    protected boolean mLoadedFromDatabase;
    protected int mUseCount;
    /**
     * Epoch milliseconds. The constructor always replaces this 0 with the tentative or infinite
     * time.
     */
    protected long mExpirationTime=0;
    protected String mTenantHash;

    protected DependentRuleInfo[] mDependentRuleInfos;
    protected String[] mRulesUsed;
    protected double mCreationElapseTime;
    protected String mEntrySource;

    // tracing variables
    protected long mCreationTime = -1;
    protected double mSaveElapsedTime;
    protected String mOwningAppHash;
    protected String mOwningAppName;
    protected String mOwningAppVersion;
    protected String mAssembledClassName;
    /**
     * Derived from mAssembledClassName inside setAssembledClassName; getImplementationKey returns
     * it, so it is null until that setter has run.
     */
    protected String mAssembledClassNameWithoutPackageNamePrefix;

    /**
     * Of the arguments, only tenantHash is stored. A null tenant hash falls back to the default
     * shared tenant, every entry starts as GLOBAL, and the expiration is chosen from the assembly
     * cache's pulse setting.
     */
    public AppEntryBaseImpl(
            String ruleName, String ruleType, String owningClass, String aspect, String appHash, String tenantHash)
    {
         mTenantHash=tenantHash;
         if(mTenantHash==null) {
             mTenantHash=TenantIdentifier.oDefaultShared.getTenantHash();
         }

        mEntryType = AppCentricEntry.EntryType.GLOBAL;
        mCreationTime = System.currentTimeMillis();

        // The cast requires the engine's assembly cache to implement AssemblyCacheInternal; any
        // other cache type makes construction fail with ClassCastException.
        AssemblyCacheInternal assemblyCacheInternal=(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
        // tentative expiration when pulse features are enabled, otherwise infinite
        Date  expirationTime = assemblyCacheInternal.isEnablePulseFeatures()?
                AssemblyCacheBase.getTentativeTime():
                AssemblyCacheBase.getInfiniteTime();
        // Stored as epoch milliseconds, which is the unit getExpirationTime and setExpirationTime
        // use.
        mExpirationTime=expirationTime.getTime();
    }

    public Key getKey()
    {
        return mEntryKey;
    }

    public String getPrimaryPageClassName()
    {
        return mEntryKey.getOwningClass();
    }

    public String[] getRulesUsed()
    {
        return mRulesUsed;
    }

    public void setEntryCreationElapseTime(double aMcreationElapseTime)
    {
        mCreationElapseTime = aMcreationElapseTime;
    }

    public double getEntryCreationElapsedTime()
    {
        return mCreationElapseTime;
    }

    public String getEntrySource(){
        return mEntrySource;
    }

    /**
     * @param aEntrySource the entrySource to set
     */
    public void setEntrySource(String aEntrySource){
        mEntrySource=aEntrySource;
        // The entry source is part of equals and hashCode, so the cached hash is cleared here.
        mLazyHashCode=0;
    }

    public double getEntrySaveElapsedTime()
    {
        return mSaveElapsedTime;
    }

    public String getOwningAppHash()
    {
        return mOwningAppHash;
    }

    public void setOwningAppHash(String owningAppHash)
    {
        mOwningAppHash=owningAppHash;
        // The key's own app hash must be non-null; otherwise equals throws NullPointerException.
        String appHashFromEntryKey=mEntryKey.getAppHash();
        // An error is logged only when the new hash differs from the key's, the key is an
        // AppCentricEntryKey, and that key's upper-cased string has already been built by
        // toString. In every case the new value is kept; the log is a warning only.
        if(!appHashFromEntryKey.equals(owningAppHash)&&mEntryKey instanceof AppCentricEntryKey&&((AppCentricEntryKey)mEntryKey).entryKeyUpper!=null){
            oLog.error("AppShortcut/Entry Owning App Hash is being modified to a different value than it's key contains. current Key is %s  App Hash being changed to %s, while app hash in key = %s ",  mEntryKey.toString(),owningAppHash,appHashFromEntryKey);
        }
        mLazyHashCode=0;
    }

    public String getOwningAppName()
    {
        return mOwningAppName;
    }

    public void setOwningAppName(String owningAppName)
    {
        mOwningAppName = owningAppName;
    }

    public String getOwningAppVersion()
    {
        return mOwningAppVersion;
    }

    public void setOwningAppVersion(String owningAppVersion)
    {
        mOwningAppVersion = owningAppVersion;
    }

    public String getAssembledClassName()
    {
        return mAssembledClassName;
    }


    public String getIdentifier()
    {
        return mAssembledClassName;
    }

    /**
     * A null name is logged but still accepted, which makes isEnabled false. Order matters: the
     * trimmed implementation key and the decomposed key are both derived from the field after it
     * is assigned, so they always match the new name.
     */
    public final void setAssembledClassName(String aAssembledClassName)
    {
        if(aAssembledClassName==null){
            oLog.infoForced("class name is null in AppEntryImpl");
        }

        // synchronized so that isEnabled() sees the new class name reliably
        synchronized(this)
        {
            mAssembledClassName= aAssembledClassName;
        }
        mAssembledClassNameWithoutPackageNamePrefix = FUAUtil.trimGeneratedJavaPackageNamePrefix(mAssembledClassName);


        // The class name is part of equals and hashCode, so the cached hash must be cleared.
        mLazyHashCode=0;

          //initialize DecomposedImplKey
        setDecomposedImplKey();
    }



    public String getImplementationKey()
    {
        return mAssembledClassNameWithoutPackageNamePrefix;
    }

    /**
    * Splits the entry key on '|' and ';': the first two tokens and the last token are returned.
    * Returns null if aEntryKey is null.
    */
    public static final String[] extractRuleTypeRuleNameRulesetListHash (AppEntryBaseImpl aEntry,
    String aEntryKey)
    {
         // Splits on both '|' and ';', so a key built by initEntryKeyUpper as "T|C!N;A|H" gives
         // the tokens T, C!N, A and H, and the result is [T, C!N, H]. Because '!' is not a
         // delimiter, the second value holds the owning class and rule name together.
         String entryKey=aEntryKey;
       if (entryKey == null)
                return null;

        // With exactly two tokens values[2] stays null; with fewer than two, nextToken throws
        // NoSuchElementException.
        String[] values = new String[3];
        StringTokenizer st = new StringTokenizer(entryKey, "|;");
        values[0]=st.nextToken();
        values[1]=st.nextToken();
        // Only the last remaining token survives, because each pass overwrites values[2].
        while(st.hasMoreTokens())
        {
            values[2]=st.nextToken();
        }
        return values;
    }

    protected static String concatenate(String... terms){
        // Uses a pooled builder with an initial capacity of 256. A null term is appended as the
        // text "null" by StringBuilder.append.
        StringBuilder result = StringBuilderFactory.acquire(256);
        for(String term : terms) {
            result.append(term);
        }
        return StringBuilderFactory.exchangeForString(result);
    }

    /**
     * Flag indicating that this cacheEntry has been established at STARTUP
     */
    public boolean reloadedAtStartup(){return mLoadedFromDatabase;}

    /**
     * Elapsed time on loading. Return 0 if not reloaded at startup.
     */
    public double getEntryLoadElapsedTime(){return mLoadElapsedTime;}

    public String getActualAppliesToClassName()
    {
        AssembledClassEntry ace=getAssembledClassEntry();
        // Returns null when the assembly cache has no entry for the current assembled class name.
        return ace==null?null:ace.getActualAppliesToClassName();
    }


    private AssembledClassEntry getAssembledClassEntry()
    {
        AssemblyCacheInternal assemblyCacheInternal=(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
        // Looks up by the full assembled class name, including its package prefix, not by the
        // trimmed implementation key.
        return assemblyCacheInternal.getAssembledClassEntry(mAssembledClassName);
    }

    public void setDependenciesFromAssembledClass(FUASupport other)
    {
        // Stores the array references the getters return; no copy is made here, so later changes
        // to those arrays are seen by this entry.
        mDependentRuleInfos = other.getDependentRuleInfos();
        mRulesUsed = other.getUsedRules();
    }


    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return mDependentRuleInfos;
    }

    public int getRuleCount()
    {
        String[] rulesUsed = getRulesUsed();
        // An entry with no recorded rules counts as 0 rules rather than throwing.
        if (rulesUsed==null)
            return 0;
        else
            return rulesUsed.length;
    }

    /**
     * SetUseCount. This method is used to reset the use count.
     */
    public final void setUseCount(int aUseCount) {mUseCount=aUseCount;}

    public int getUseCount()
    {
        return mUseCount;
    }

    public long getLastUse()
    {
        return mLastUse;
    }

    public String getEntryKey()
    {
        return mEntryKey.toString();
    }

    public String getEntryType()
    {
        return mEntryType.getDisplayName();
    }

    public void setEntryType(EntryType entryType)
    {
        mEntryType = entryType;
        mLazyHashCode=0;
    }


    public void touch()
    {
        mLastUse = System.currentTimeMillis();
    }

    public long getAccessedTime()
    {
        return mLastUse;
    }

    public static String getAssemblerCacheConfigID()
    {
        return oAsmIDValue;
    }

    public long getCreationTime()
    {
        return mCreationTime;
    }

    public String getTenantHash()
    {
        return mTenantHash;
    }

    public synchronized boolean isEnabled()
    {
        // An empty name counts as disabled, the same as null. synchronized pairs with the block in
        // setAssembledClassName so a thread calling here sees the latest name.
        return mAssembledClassName!=null && !"".equals(mAssembledClassName);
    }

    /**
     * Compares the same five fields that hashCode uses, treating two nulls as equal. Tenant hash,
     * times, counts and expiration are ignored, and subclass instances pass the instanceof test.
     */
    public boolean equals(Object obj)
    {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof AppEntryBaseImpl)) {
            return false;
        }
        AppEntryBaseImpl other = (AppEntryBaseImpl)obj;
        if(mEntryKey == null){
            if (other.mEntryKey != null){
                return false;
            }
        } else if(!mEntryKey.equals(other.mEntryKey)){
            return false;
        }
        if (mOwningAppHash == null)
        {
            if (other.mOwningAppHash != null)
                return false;
        }
        else if(!mOwningAppHash.equals(other.mOwningAppHash))
            return false;

        if (mEntryType == null)
        {
            if (other.mEntryType != null)
                return false;
        }
        else if(!mEntryType.equals(other.mEntryType))
            return false;

        if (mEntrySource == null)
        {
            if (other.mEntrySource != null)
                return false;
        }
        else {
            if(!mEntrySource.equals(other.mEntrySource))
                return false;
        }
        if (mAssembledClassName == null)
        {
            if (other.mAssembledClassName != null)
                return false;
       } else if(!mAssembledClassName.equals(other.mAssembledClassName)) {
           return false;
       }

        return true;
    }


    public int hashCode()
    {
        if(mLazyHashCode!=0) {
            return mLazyHashCode;
        }
        // Seed 61, multiplier 33, over the five fields equals compares, so equal entries get equal
        // hashes. With all five null the result is 61*33^5 = 2,387,258,973, which overflows int
        // and wraps to -1,907,708,323.
        int rslt = 61;
        rslt = 33 * rslt + (mEntryKey != null ? mEntryKey.hashCode() : 0);
        rslt = 33 * rslt + (mOwningAppHash != null ? mOwningAppHash.hashCode() : 0);
        rslt = 33 * rslt + (mEntryType != null ? mEntryType.hashCode() : 0);
        rslt = 33 * rslt + (mEntrySource != null ? mEntrySource.hashCode() : 0);
        rslt = 33 * rslt + (mAssembledClassName != null ? mAssembledClassName.hashCode() : 0);
        mLazyHashCode=rslt;
        return rslt;
    }


    /**
     * Matches keys on upper-cased rule type, owning class and aspect, on the rule name exactly as
     * given, and on the app hash case-sensitively. The original-case values are kept only for the
     * getters.
     */
    public static class AppCentricShortcutKey implements AppCentricEntry.Key
    {


        protected final String ruleNameUpper;
        protected final String ruleTypeUpper;
        protected final String owningClassUpper;
        protected final String appHash;

        protected final String ruleType;
        protected final String owningClass;

        final String aspect;
        final String aspectUpper;

        /**
         * Every field that feeds the hash is final, so the value can be computed once and reused.
         * volatile makes a hash computed on one thread visible to the others.
         */
        private volatile int lazyHashCode;
          /** Lazily built upper-cased string form of this key.
           * * */
          protected volatile String entryKeyUpper;


          /**
           * aRuleNameUpper is expected to be upper-cased already; rule type, owning class
           * and aspect are upper-cased here.
           */
         public AppCentricShortcutKey(
                String aRuleNameUpper,
                String aRuleType,
                String aOwningClass,
                String aAspect,
                String aAppHash) {

            // Stored without upper-casing, so a caller that passes mixed case gets a key that will
            // not equal one built from the upper-cased name.
            ruleNameUpper = aRuleNameUpper;

             ruleType = aRuleType;
            ruleTypeUpper = UpperCasedCache.get(ruleType);
            owningClass = aOwningClass;
            owningClassUpper = UpperCasedCache.get(aOwningClass);
            aspect = aAspect;
            aspectUpper = UpperCasedCache.get(aspect);
            appHash = aAppHash;
        }

        // Copies keyToCopy with a different app hash.
        public AppCentricShortcutKey(AppCentricShortcutKey keyToCopy,
                String aAppHash)
        {
            // Reuses the already upper-cased values instead of calling UpperCasedCache again. The
            // cached hash and string form start empty because the app hash differs from the source
            // key.
            ruleNameUpper = keyToCopy.ruleNameUpper;
           ruleType = keyToCopy.ruleType;
            ruleTypeUpper = keyToCopy.ruleTypeUpper;
            owningClass = keyToCopy.owningClass;
            owningClassUpper = keyToCopy.owningClassUpper;
            aspect = keyToCopy.aspect;
            aspectUpper = keyToCopy.aspectUpper;
            appHash = aAppHash;
        }


        public String getRuleType()
        {
            return ruleType;
        }

        public String getRuleNameUpper()
        {
            return ruleNameUpper;
        }
        
        public String getOwningClass()
        {
            return owningClass;
        }
        
        public String getAspect(){
            return aspect;
        }

        public String getAppHash()
        {
            return appHash;
        }
        public String toString()
        {
            // Built on first use; see initEntryKeyUpper for the format.
            if(entryKeyUpper==null){
                initEntryKeyUpper();
            }
            return entryKeyUpper;
        }

        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            // An AppCentricEntryKey passes this check, and the context path hash is not compared
            // here.
            if(!(obj instanceof AppCentricShortcutKey)){
                return false;
            }
            AppCentricShortcutKey other = (AppCentricShortcutKey)obj;
             if(ruleNameUpper == null) {
                if(other.ruleNameUpper != null)
                    return false;
            } else if(!ruleNameUpper.equals(other.ruleNameUpper))
            {
                return false;
            }

            if (owningClassUpper == null)
            {
                if (other.owningClassUpper != null)
                    return false;
            }
            else if(!owningClassUpper.equals(other.owningClassUpper))
                return false;

            if (ruleTypeUpper == null)
            {
                if (other.ruleTypeUpper != null)
                    return false;
            }
            else if(!ruleTypeUpper.equals(other.ruleTypeUpper))
                return false;

            if (aspectUpper == null)
            {
                if (other.aspectUpper != null)
                    return false;
            }
            else if(!aspectUpper.equals(other.aspectUpper))
                return false;

            if (appHash == null)
            {
                if (other.appHash != null)
                    return false;
            }
            else if(!appHash.equals(other.appHash))
                return false;

            return true;
        }


        /**
         * Same seed and multiplier as the entry hash, over the five compared fields, so keys that
         * are equal get equal hashes.
         */
        public int hashCode() {
            if(lazyHashCode!=0) {
                return lazyHashCode;
            }
            int rslt = 61;
            rslt = 33 * rslt + (ruleNameUpper == null ? 0 : ruleNameUpper.hashCode());
            rslt = 33 * rslt + (ruleTypeUpper == null ? 0 : ruleTypeUpper.hashCode());
            rslt = 33 * rslt + (owningClassUpper== null ? 0 : owningClassUpper.hashCode());
            rslt = 33 * rslt + (aspectUpper== null ? 0 : aspectUpper.hashCode());
            rslt = 33 * rslt + ( appHash== null ? 0 : appHash.hashCode());

            lazyHashCode=rslt;
            return lazyHashCode;
         }


         /**
          * Format is RULETYPE|OWNINGCLASS!RULENAME;ASPECT|appHash. For example T, C, N, A and H
          * give "T|C!N;A|H". A null part is written as "null".
          */
         public void initEntryKeyUpper(){
             if(entryKeyUpper==null){
                 StringBuilder sb = StringBuilderFactory.acquire(256);
                 sb.append(ruleTypeUpper)
                         .append("|").append(owningClassUpper)
                         .append("!").append(ruleNameUpper).append(";")
                         .append(aspectUpper).append("|")
                         .append(appHash);
                 entryKeyUpper = StringBuilderFactory.exchangeForString(sb);
             }
         }

    }

    /**
     * Adds a context path hash to the shortcut key. equals and hashCode include it, but toString
     * is inherited, so two keys that differ only in context path hash have the same string form.
     */
    public static class AppCentricEntryKey extends AppCentricShortcutKey
    {

        private final String contextPathHash;
        /**
         * A separate cache for the six-field hash; it hides the parent's field, so the parent's
         * five-field value is never mixed in.
         */
        private int lazyHashCode;

         public AppCentricEntryKey(
                String aRuleNameUpper,
                String aRuleType,
                String aOwningClass,
                String aAspect,
                String aAppHash,
                String contextPathHash) {

             super(aRuleNameUpper,
                     aRuleType,
                     aOwningClass,
                     aAspect,
                     aAppHash);
          this.contextPathHash = contextPathHash;
        }


        public String getContextPathHash(){return contextPathHash;}

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj) {
                return true;
            }
            // Requires the other object to be an AppCentricEntryKey, so a plain
            // AppCentricShortcutKey never equals this key from this side.
            if(!(obj instanceof AppCentricEntryKey)){
                return false;
            }
            AppCentricEntryKey other = (AppCentricEntryKey)obj;
             if(ruleNameUpper == null)
            {
                if(other.ruleNameUpper != null)
                    return false;
            } else if(!ruleNameUpper.equals(other.ruleNameUpper)){
                return false;
            }

            if (owningClassUpper == null)
            {
                if (other.owningClassUpper != null)
                    return false;
            }
            else if(!owningClassUpper.equals(other.owningClassUpper))
                return false;

            if (ruleTypeUpper == null)
            {
                if (other.ruleTypeUpper != null)
                    return false;
            }
            else if(!ruleTypeUpper.equals(other.ruleTypeUpper))
                return false;

            if (aspectUpper == null)
            {
                if (other.aspectUpper != null)
                    return false;
            }
            else if(!aspectUpper.equals(other.aspectUpper))
                return false;

            if (appHash == null)
            {
                if (other.appHash != null)
                    return false;
            }
            else if(!appHash.equals(other.appHash))
                return false;


            if (contextPathHash == null)
            {
                if (other.contextPathHash != null)
                    return false;
            }
            else if(!contextPathHash.equals(other.contextPathHash))
                return false;


            return true;
        }

        @Override
        public int hashCode(){
            if(lazyHashCode!=0) {
                return lazyHashCode;
            }
            int rslt = 61;
            rslt = 33 * rslt + (ruleNameUpper == null ? 0 : ruleNameUpper.hashCode());
            rslt = 33 * rslt + (ruleTypeUpper == null ? 0 : ruleTypeUpper.hashCode());
            rslt = 33 * rslt + (owningClassUpper== null ? 0 : owningClassUpper.hashCode());
            rslt = 33 * rslt + (aspectUpper== null ? 0 : aspectUpper.hashCode());
            rslt = 33 * rslt + ( appHash== null ? 0 : appHash.hashCode());
            // The context path hash is mixed in last, after the same five fields and the same 33
            // multiplier the parent uses.
            rslt = 33 * rslt + ( contextPathHash== null ? 0 : contextPathHash.hashCode());

            lazyHashCode=rslt;
            return lazyHashCode;
        }
    }

    public String getToString(IPRThread thread)
    {
        // The assembly cache is queried only when the entry is enabled, so no lookup is made with
        // a null or empty class name.
        String actualAppliesToClassName="No actualAppliesToClassName";
        if(isEnabled()){
            actualAppliesToClassName=getActualAppliesToClassName();
        }
        // Calls getKey().getOwningClass() and getEntryKey(), so mEntryKey must be set before this
        // is called.
        return "Entry class =" +  this.getClass().getCanonicalName()
                + " actualAppliesToClassName= "+ actualAppliesToClassName
                + " identifier = " + getIdentifier()
                + " entryKey = " + getEntryKey()
                + " implementationKey = " + getImplementationKey()
                + " accessedTime = " + getAccessedTime()
                + " entryType = " + getEntryType()
                + " insKey = " + getInsKey(thread)
                + " owningClassName = " + getKey().getOwningClass()
                + " owningAppName = " + getOwningAppName()
                + " owningAppVersion = " + getOwningAppVersion()
                + " owningAppHash = " + getOwningAppHash()
                + " assembledClassName = " + getAssembledClassName()
                + " assemblerCacheConfigID = " + getAssemblerCacheConfigID()
                + " ruleCount = " + getRuleCount()
                + " useCount = " + getUseCount()
                + " creationTime = " + getCreationTime()
                + " lastUse = " + getLastUse()
                + " accessedTime = " + getAccessedTime()
                + " entrySaveElapsedTime = " + getEntrySaveElapsedTime()
                + " entryLoadElapsedTime = " + getEntryLoadElapsedTime()
                + " entryCreationElapsedTime = " + getEntryCreationElapsedTime()
                ;
    }



    public static Date convertToDBTime(PRThread thread , Date aExpirationTime){
        // Subtracts the local-minus-database delta. With a delta of 500 ms, a local time of 10,000
        // becomes 9,500 in database time, and convertFromDBTime adds the 500 back to give 10,000.
        Date result=new Date(aExpirationTime.getTime()-getLocalMinusDBDeltaTime(thread));
        return result;
      }

    public static long convertFromDBTime(PRThread thread , Date aDate){
        // Returns epoch milliseconds, not a Date. The round trip matches only if the delta has not
        // changed between the two calls.
        long result=aDate.getTime()+getLocalMinusDBDeltaTime(thread);
        return result;
      }

    protected boolean handleDatabaseExceptionOnSave(PRThread thread, DatabaseException ex, boolean aNeedRollback, String aTransactionDescription){

        // Rolls back first when asked. If the rollback itself fails, the error is logged and
        // thrown as PRRuntimeException wrapping the original save exception, not the rollback
        // exception.
        if(aNeedRollback) {
            try
            {
                thread.getDatabase().rollback();
            }
            catch(DatabaseException ex2)
            {
                String msg = "Unable to rollback during operation: " + aTransactionDescription + " for " + mEntryKey.toString();
                oLog.error(msg, ex);
                throw new PRRuntimeException(msg, ex);
            }
         }

        ProcessingStatus ps = thread.getStepStatus();
        if(ps!=null)
        {
            // Backs out the thread's step status whenever one exists, whether or not a rollback
            // was done.
            ps.backoutWorst();
        }

        String msg=ex.getMessage();

        // Duplicate keys and insert failures are tolerated and reported as handled;
        // any other database error is logged and reported as not handled.
        if ((ex instanceof DuplicateKeyException) ||
                (msg!=null &&  (msg.indexOf("Database-Saver-Insertfail") >=0 || msg.indexOf("Batch") >=0)  ) ) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("InsertFail during operation %s for %s, exception = %s", aTransactionDescription, mEntryKey.toString(),msg);
            }

            if (ex instanceof DuplicateKeyException) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Detected DuplicateKeyException for duplicate insert attempt, msg "+msg );
                }
            }
            else{

                String errorMessage = "Database-Saver-Insertfail during operation: " + aTransactionDescription + " for " + mEntryKey.toString();
                oLog.infoForced(errorMessage + ", " + ex);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Did not detect DuplicateKeyException "+ex.getClass().getName()+", msg "+msg );
                }
            }
            // true tells the caller the failure was absorbed; the false path below logs it as an
            // error instead.
            return true;
        }

        String msg2 = "Error during operation: " + aTransactionDescription + " for " + mEntryKey.toString();
        oLog.error(msg2, ex);
        return false;
    }


    private static long getLocalMinusDBDeltaTime(PRThread thread){
        // The thread's database must be an EngineDatabase, or both time conversions throw
        // ClassCastException.
        return((EngineDatabase)thread.getDatabase()).getApproximateNodeToDBTimeDelta();
    }

    /**
     * Set only through setDecomposedImplKey, which setAssembledClassName calls after each name
     * change.
     */
    ImplKeyDecomposer.DecomposedAssembledClassName mDecomposedAssembledClassName=null;

    void setDecomposedImplKey(){
        mDecomposedAssembledClassName=ImplKeyDecomposer.decomposeAssembledClassName(mAssembledClassName);
    }

    public long getExpirationTime()
    {
        return mExpirationTime;
    }

    public void setExpirationTime(long aExpirationTime)
    {
        // The expiration time is not part of equals or hashCode, so the cached hash is left alone
        // here.
        mExpirationTime = aExpirationTime;
    }

    public boolean getLoadedFromDb(){
        return mLoadedFromDatabase;
    }

	/**
     * This updates the appEntry's useCount and the lastUse timestamp.
     *
     */
	public void updateUseCountAndLastUsed()
	{
		// The read and the write are separate steps, and the increment comes before the access
		// time is updated.
		setUseCount(getUseCount() + 1);
		touch(); // update last used access time
	}

}
