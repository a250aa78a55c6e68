package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.RuntimeCache;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableChangeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-authorization runtime cache of declarative class definitions,
 * fragment collections and expression metadata.
 *
 */
public class RuntimeCacheImpl extends EagerDeclarativeCacheManagerMember implements RuntimeCache
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: RuntimeCacheImpl.java 0 2019-10-10 14:59:00Z - $");
    private static final LogHelper oLog = new LogHelper(RuntimeCacheImpl.class);
    /**
     * When this setting is positive and smaller than the ruleset count, the diagnostic ruleset
     * string is cut after that many entries.
     */
    private static final int gRulesetCount = PREngineProvider.getExec().getSettings().getAsInt("declaratives/diagnosticRulesetLength", 6);
    private final String mCacheKey;
    private final String mSourceRuleSetList;
    private volatile boolean mValid = true;
    /**
     * This sentinel marks a class that was looked up but lies outside the user's rulesets, so
     * repeated lookups do not reload it. Callers never receive it: every read path maps it to null
     * or skips it.
     */
    static final RuntimeDeclarativeClass oNotAccessible = new RuntimeDeclarativeClass();
    private Map<String, RuntimeDeclarativeClass> mRuntimeClasses;
    private String mPersonalRuleSet;
    private ConcurrentMostRecentlyUsedMap<FragmentKey, FragmentCollection> mFragmentMap;
    private ConcurrentMostRecentlyUsedMap<String, Map<String, List<String>>> mExpressionMetadataForClasses;

    public ConcurrentMostRecentlyUsedMap<String, Map<String, List<String>>> getExpressionMetadataForClasses()
    {
        return mExpressionMetadataForClasses;
    }

    private void initializeMapFields()
    {
        mRuntimeClasses = new ConcurrentHashMap<String, RuntimeDeclarativeClass>();
        // The fragment map holds up to 1000 entries and the metadata map up to 100.
        mFragmentMap = new ConcurrentMostRecentlyUsedMap<FragmentKey, FragmentCollection>("declaratives/fragments", oLog, 1000, 10, true);
        mExpressionMetadataForClasses = new ConcurrentMostRecentlyUsedMap<String, Map<String, List<String>>>("declaratives/expMetadata", oLog, 100, 10, true);
    }

    /**
     * Creates a new RuntimeCacheImpl object.
     *
     * @param aThread the establishing user's thread
     * @param aManager the parent manager
     */
    public RuntimeCacheImpl(IPRThread aThread, DeclarativeCacheManagerImpl aManager)
    {
        super(aManager);
        initializeMapFields();
        mCacheKey = aManager.getAuthorizationKey(aThread);
        RulesetList rsl = ((IAuthorization) aThread.getAuthorization()).getRuleSets();

        // The truncation keeps everything up to and including the Nth '|'. For example, with N=6
        // and 10 rulesets, the text through the sixth pipe is kept, followed by "...]=locale". The
        // pooled buffer must be released once the substring has been taken.
        if (gRulesetCount > 0 && gRulesetCount < rsl.size()) {
            StringBuffer buffer = StringBufferFactory.acquire(1024);
            PREngineProvider.getExec().getStaticRulesetList().toStringRep(buffer, rsl, true, true);
            int bufferLength = buffer.length();
            int lastIndexOfPipe = 0;
            int rsCount = 0;
            for (int i = 0; i < bufferLength; i++) {
                if (rsCount >= gRulesetCount) {
                    break;
                }

                if (buffer.charAt(i) == '|') {
                    lastIndexOfPipe = i;
                    rsCount++;
                }
            }

            StringBuilder truncatedRSL = new StringBuilder(buffer.substring(0, lastIndexOfPipe + 1));
            StringBufferFactory.release(buffer);
            buffer = null;
            truncatedRSL.append("...]=").append(rsl.getLocale());
            mSourceRuleSetList = truncatedRSL.toString();
        } else {
            mSourceRuleSetList = rsl.toString() + "=" + rsl.getLocale();
        }


        mPersonalRuleSet = ((IAuthorization) aThread.getAuthorization()).getPersonalRuleSetName();

    }

    /**
     * {@inheritDoc}
     */
    public boolean isValid()
    {
        return mValid;
    }

    /**
     * This method marks the runtime as being invalid and purges its internals.
     */
    protected void invalidate()
    {
        // The flag is cleared before the maps are swapped, so a reader who still sees true may be
        // working with the old maps. Fresh maps replace the old ones instead of clearing them in
        // place.
        mValid = false;
        initializeMapFields();
    }

    /**
     * This method gets the authorization cache key for this runtime object.
     *
     * @return the internal cache key for the authorization on which this object is based.
     */
    protected String getCacheKey()
    {
        return mCacheKey;
    }

    /**
     * This method gets the name of the personal ruleset on which this runtime object is based.
     *
     * @return the name of the personal ruleset for which this runtime object is established
     */
    protected String getPersonalRuleSet()
    {
        return mPersonalRuleSet;
    }

    /**
     * This method gets the string form of the ruleset list on which this runtime object is based.
     *
     * @return the string form of the ruleset list on which this runtime object is based
     */
    protected String getSourceRuleSetList()
    {
        return mSourceRuleSetList;
    }

    /**
     * This method returns the number of entries presently in the cache. 
     * It should be used only for informational purposes, as its value is highly volatile.
     * 
     * @return the number of classes currently cached within this runtime instance
     */
    protected int getClassCount()
    {
        int nCount = 0;

        synchronized (mRuntimeClasses) {
            Iterator iterValues = mRuntimeClasses.values().iterator();

            while (iterValues.hasNext()) {
                if (iterValues.next() != oNotAccessible)
                    nCount++;
            }
        }

        return nCount;
    }

    /**
     * This method retrieves the runtime info for the specified class if present.
     *
     * @param aThread a thread
     * @param aClassName the class in question
     * @return the RuntimeDeclarativeClass object for the named class
     */
    protected RuntimeDeclarativeClass getRuntimeClassIfPresent(IPRThread aThread, String aClassName)
    {
        mManager.recordRuntimeClassRequest();

        if (aClassName == null)
            return null;

        RuntimeDeclarativeClass rdcResult = mRuntimeClasses.get(aClassName);

        // The name given by the caller may not be the canonical one. On a miss, the lookup is
        // retried under the class definition's normalized name.
        if (rdcResult == null) {
            ClassDefinition classDef = aThread.getDatabaseNoUsageValidation().getClassDef(aClassName);

            if (classDef != null) {
                String normalizedClassName = classDef.getName();

                if (!normalizedClassName.equals(aClassName))
                    rdcResult = mRuntimeClasses.get(normalizedClassName);
            }
        }

        if (rdcResult == RuntimeCacheImpl.oNotAccessible)
            rdcResult = null;

        return rdcResult;
    }

    /**
     * This method retrieves a RuntimeDeclarativeClass object representing the 
     * definitions of a class.
     *
     * @param aThread a thread
     * @param aClassName the class in question
     * @return the RuntimeDeclarativeClass object for the named class
     */
    protected RuntimeDeclarativeClass getRuntimeClass(IPRThread aThread, String aClassName)
    {
        if (StringUtils.isBlank(aClassName))
            return null;

        RuntimeDeclarativeClass rdcResult = getRuntimeClassIfPresent(aThread, aClassName);
        if (rdcResult != null)
            return rdcResult;


        // Bootstrap authorizations never build or cache class definitions.
        if (((IAuthorization) aThread.getAuthorization()).isBootstrap())
            return null;

        // The global cache lock is taken before the local map lock. Any other code that takes both
        // must use the same order to avoid deadlock.
        synchronized (mManager.getGlobalCache()) {
            synchronized (mRuntimeClasses) {
                // The class definition is read again under the lock. Another thread may have
                // filled the entry in the meantime, and in that case it is simply replaced.
                ClassDefinition classDef = aThread.getDatabaseNoUsageValidation().getClassDef(aClassName);

                if (classDef != null) {
                    String normalizedClassName = classDef.getName();
                    // A class whose ruleset is not in the user's list, ignoring version, is
                    // recorded as not accessible and a null result is returned.
                    if (!aThread.getAuthorizationNoUsageValidation().getRuleSets().containsIgnoreVersion(classDef.getRuleSetName())) {
                        mRuntimeClasses.put(normalizedClassName, oNotAccessible);
                        if (oLog.isWarnEnabled())
                            oLog.warn("Attempted to load declaratives for class " + classDef.getName() + ", which this user does not have in their ruleset");

                        return null;
                    }

                    rdcResult = new RuntimeDeclarativeClass(aThread, mCacheKey, normalizedClassName, mManager);
                    mRuntimeClasses.put(normalizedClassName, rdcResult);
                } else {
                    if (oLog.isWarnEnabled())

                        if (aClassName.length() == 0)
                            oLog.warn("Attempted to load declaratives but classname is empty.");
                        else
                            oLog.warn("Attempted to load declaratives for class " + aClassName + ", which does not appear to exist");
                }
            }
        }

        if (rdcResult == oNotAccessible)
            rdcResult = null;

        return rdcResult;
    }

    /**
     * Returns a network bound to a specific page context.
     *
     * @param aThread the evaluating thread
     * @param aFlavorConst the integer constant representing the flavor of network evaluation to be requested
     * @param aSourcePage the page context in which this instance will be used
     * @return the requested network
     */
    protected LegacyNetwork getLegacyNetwork(IPRThread aThread, int aFlavorConst, ClipboardPage aSourcePage)
    {
        return new LegacyNetwork(aThread, aFlavorConst, aSourcePage, mManager);
    }

    /**
      * Allows fast elimination of the highly volatile components
      * of this RuntimeCache. This method should be used very circumspectly.
      */
    void unsafeClear() {
        // The old maps become unreachable through invalidate, so the clears below act on the newly
        // created maps.
        invalidate();
        synchronized (mRuntimeClasses) {
            mRuntimeClasses.clear();
        }
        mFragmentMap.clear();
        mExpressionMetadataForClasses.clear();
    }

    /**
     * Cleans up personal cache entries for all classes which call out to 
     * classes which were removed from the global cache.
     *
     * @param aThread a thread
     * @param aRemovedGlobalClasses a set of class names representing data from the global cache
            which has been invalidated
     * @param personalEntryOnly whether to only cleanup a personal rule set entry
     */
    protected void cleanup(IPRThread aThread, Set<String> aRemovedGlobalClasses, boolean personalEntryOnly)
    {

        List lstRemoveWork = new ArrayList(aRemovedGlobalClasses);
        HashSet classesAlreadyCleared = new HashSet();

        synchronized (mRuntimeClasses) {
            // This is a worklist that spreads the removal to dependents until nothing changes. The
            // already-cleared set stops cycles between classes that depend on each other from
            // looping forever.
            while (lstRemoveWork.size() != 0) {

                String sEntry = (String) lstRemoveWork.remove(0);

                if (classesAlreadyCleared.contains(sEntry))
                    continue;

                classesAlreadyCleared.add(sEntry);

                // The entry is removed under the given name first, then under the normalized name.
                // Dependents are checked against whichever name was tried last.
                RuntimeDeclarativeClass rdcEntry = mRuntimeClasses.remove(sEntry);
                if (rdcEntry == null) {
                    ClassDefinition classDef = aThread.getDatabase().getClassDef(sEntry);
                    if (classDef != null) {
                        sEntry = classDef.getName();
                        rdcEntry = mRuntimeClasses.remove(sEntry);
                    }
                }

                if (rdcEntry != null && rdcEntry != RuntimeCacheImpl.oNotAccessible) {
                    if (oLog.isInfoEnabled())
                        oLog.info("Removing runtime def'n: " + rdcEntry.getClassName());

                    // Only real entries are dropped from the manager's shared cache. Sentinel
                    // entries are just removed from the local map.
                    mManager.removeCachedRuntimeDeclarativeClass(rdcEntry.getDigestedKey(), personalEntryOnly);
                }

                // and now scan for entries which depend on the class, and add them to the
                // removal processing queue

                for (RuntimeDeclarativeClass rdc : mRuntimeClasses.values()) {
                    if (rdc != RuntimeCacheImpl.oNotAccessible && rdc.dependsUpon(sEntry)) {
                        lstRemoveWork.add(rdc.getClassName());
                    }
                }
            }

        }

        // Fragments and metadata cannot be traced back to individual classes, so they are cleared
        // completely after any cleanup.
        mFragmentMap.clear();
        mExpressionMetadataForClasses.clear();
    }

    @Override
    public final String toString()
    {

        StringBuilder sbOutput = new StringBuilder();

        sbOutput.append("Runtime Cache ID: ").append(mCacheKey).append('\n');
        sbOutput.append('\t').append("RuleSet Config: ").append(mSourceRuleSetList).append('\n');
        sbOutput.append('\t').append("Personal RuleSet: ").append(mPersonalRuleSet).append('\n');

        synchronized (mRuntimeClasses) {
            Iterator iterClasses = mRuntimeClasses.values().iterator();
            while (iterClasses.hasNext()) {
                RuntimeDeclarativeClass rdcEntry = (RuntimeDeclarativeClass) iterClasses.next();
                if (rdcEntry != RuntimeCacheImpl.oNotAccessible) {
                    sbOutput.append(rdcEntry.toString()).append('\n');
                }
            }
        }

        return sbOutput.toString();
    }

    /**
     * Returns a CacheDetail object representing the runtime attached to this thread.
     *
     * @return the diagnostic snapshot object representing this runtime
     */
    protected CacheDetail getCacheDetail()
    {
        synchronized (mRuntimeClasses) {
            return new CacheDetailImpl(mSourceRuleSetList, mRuntimeClasses.values().iterator());
        }
    }

    /**
     * Returns a CacheClassDetail object representing the supplied class.
     *
     * @param aClassName the name of the class to query
     * @return the CacheClassDetail which provides detailed access to the contents of the 
     * cached class, or null if the class is not found
     */
    protected CacheClassDetail getCacheClassDetail(String aClassName)
    {
        RuntimeDeclarativeClass rdcEntry = null;

        synchronized (mRuntimeClasses) {
            rdcEntry = (RuntimeDeclarativeClass) mRuntimeClasses.get(aClassName);
        }

        if (rdcEntry != null && rdcEntry != RuntimeCacheImpl.oNotAccessible)
            return new CacheClassDetailImpl(mSourceRuleSetList, rdcEntry);
        

        return null;
    }

    /**
     * Returns a FragmentCollection object, ensuring that it is calculated.
     *
     * @param aThread the thread to be used
     * @param aEvalContext the evaluation context to detect changes
     * @param aPropertyPath the property containing the page
     * @param aWorking a working object which will be populated and used if needed
     * @param aVarChange the variable change record caching the fragment key, or null
     * @return the collection
     */
    protected FragmentCollection getFragmentCollection(IPRThread aThread, ClipboardPage aEvalContext, String aPropertyPath, FragmentKey aWorking, VariableChangeImpl aVarChange)
    {
        FragmentKey keyFromVC = null;

        // When a variable change is supplied, it stores its own copy of the key. This is needed
        // because aWorking is reset before the method returns.
        if (aVarChange != null) {
            keyFromVC = aVarChange.getFragmentKey();

            if (keyFromVC == null) {
                FragmentCollection.calculateKey(aEvalContext, aPropertyPath, aWorking);
                keyFromVC = aWorking.duplicate();
                aVarChange.setFragmentKey(keyFromVC);
            }
        } else {
            FragmentCollection.calculateKey(aEvalContext, aPropertyPath, aWorking);
        }

        FragmentCollection fcEntry = null;

        if (keyFromVC != null)
            fcEntry = mFragmentMap.get(keyFromVC);
        else
            fcEntry = mFragmentMap.get(aWorking);

        if (fcEntry == null) {
            // The map key has to be a copy, since aWorking is reused and reset by the caller.
            FragmentKey fkID = (keyFromVC != null) ? keyFromVC.duplicate() : aWorking.duplicate();
            FragmentCollection newFcEntry = new FragmentCollection(aThread, aEvalContext, aPropertyPath, fkID);
            // If two threads race on the same key, putIfAbsent keeps the first collection, and the
            // losing thread's new collection is thrown away.
            fcEntry = mFragmentMap.putIfAbsent(fkID, newFcEntry);

            if (fcEntry == null)
                fcEntry = newFcEntry;
        }

        // aWorking is always reset, so callers can reuse it for the next call.
        aWorking.reset();

        return fcEntry;
    }

    /**
     * @return size estimate for this runtime cache
     */
    final int estimateSize()
    {
        int size = 0;

        // Five field slots are counted as a fixed overhead, not one per declared field.
        size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 5;
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mCacheKey, false, false);
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mSourceRuleSetList, false, false);
        synchronized (mRuntimeClasses) {
            if (mRuntimeClasses != null) {
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();

                for (Map.Entry<String, RuntimeDeclarativeClass> entry : mRuntimeClasses.entrySet()) {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString((String) entry.getKey(), true, false);
                    size += ((RuntimeDeclarativeClass) entry.getValue()).estimateSize();
                }
            }
        }

        if (mFragmentMap != null) {
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            Iterator iter = mFragmentMap.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                size += ((FragmentCollection) entry.getValue()).estimateSize();
            }
        }

        if (mExpressionMetadataForClasses != null) {
            // whole map
            size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            Iterator iter = mExpressionMetadataForClasses.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // 1 map entry
                size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                // classname string
                size += PREngineProvider.getExec().getMemoryEstimator().estimateString((String) entry.getKey(), true, false);
                for (Map.Entry<String, List<String>> tree : ((Map<String, List<String>>) entry.getValue()).entrySet()) {
                    size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(tree.getKey(), true, false);
                    size += PREngineProvider.getExec().getMemoryEstimator().estimateListOfStrings(tree.getValue());
                }
            }
        }

        return size;
    }

    public void drainAll()
    {
        mFragmentMap.drain();
        mExpressionMetadataForClasses.drain();
    }

    /**
     * @param aTlc the class name whose metadata is requested
     * @param aTools the public API used to reach the evaluating thread
     * @return expressionParseTree Metadata
     */
    public Map<String, List<String>> getExpressionMetadataForClass(String aTlc, PublicAPI aTools)
    {
        // If two threads miss at the same time, both build a tree and the later putIfAbsent does
        // not take effect. The caller still receives its own freshly built tree.
        Map<String, List<String>> tree = (Map<String, List<String>>) mExpressionMetadataForClasses.get(aTlc);
        if (tree == null) {
            ClipboardPage cpRef = ClipboardPageFactory.acquire();
            cpRef.putString("pxObjClass", aTlc);
            // The value 1 is the flavor constant passed to the network. The temporary page serves
            // only to supply pxObjClass.
            LegacyNetwork dn = getLegacyNetwork((IPRThread) aTools.getThread(), 1, cpRef);
            tree = dn.getExpressionMetaTree();
            mExpressionMetadataForClasses.putIfAbsent(aTlc, tree);
        }
        return tree;
    }
}
