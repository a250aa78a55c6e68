/*
 * Hands out shared, read-only PropertyReferenceImpl objects for reference strings. It caches them
 * in three pools chosen by the first page name of the reference: automation pages, parameterized
 * data pages, or everything else, including relative references. A lookup classifies the reference
 * and tries the matching pool. On a miss it builds a new object from PropertyReferenceFactory,
 * marks it read-only and stores it in that same pool. The pools are static fields created once
 * through PropertyReferencePoolFactory when the class loads, and the ENABLE_POOL setting, also
 * read once, turns caching on or off. The other static methods report per-pool statistics and
 * prune, query, export, drain or report on the pools, and StaticHelper exposes them through the
 * PropertyReferencePool.StaticI interface.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropertyReferencePoolImpl {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyReferencePoolImpl.java 194456 2016-05-25 10:16:02Z asmith $");
    /**
     * Copied at class load, so changing the setting later has no effect here. When false, get
     * builds a fresh object on every call, and remove and containsReference return false.
     */
    private static final boolean ENABLE_POOL = PropertyReferencePoolSettings.ENABLE_POOL;
    /**
     * Must stay above the three pool fields: static initializers run in order, and the pools are
     * built by calling this factory.
     */
    private static final PropertyReferencePoolFactory propertyReferencePoolFactory = PropertyReferencePoolFactory.getFactoryInstance();
    /**
     * The pools are created even when ENABLE_POOL is false, and statistics, export, report and
     * drain still read them then.
     */
    private static final IPropertyReferencePool<String, PropertyReferenceImpl> gPropertyReferencePool = propertyReferencePoolFactory.getPropertyReferencePoolForRegularReferences();
    private static final IPropertyReferencePool<String, PropertyReferenceImpl> gPropertyReferencePoolForParameterizedDataPages = propertyReferencePoolFactory.getPropertyReferencePoolForParameterizedDataPages();
    private static final IPropertyReferencePool<String, PropertyReferenceImpl> gPropertyReferencePoolForAutomationPages = propertyReferencePoolFactory.getPropertyReferencePoolForAutomationPages();

    private PropertyReferencePoolImpl() {
    }

    /**
     * The un-suffixed statistics methods cover only the regular-reference pool; the two page pools
     * have their own ForAutomationPageReferences and ForParameterizedDataPageReferences variants
     * below.
     */
    public static int getCurrentReferenceCount() {
        return gPropertyReferencePool.getSize();
    }

    public static int getCumulativeReferenceCount() {
        return gPropertyReferencePool.fetchCumulativeReferenceCount();
    }

    public static long hitCount() {
        return gPropertyReferencePool.getHitCount();
    }

    public static long missCount() {
        return gPropertyReferencePool.getMissCount();
    }

    public static long getCumulativeMemorySize() {
        return gPropertyReferencePool.fetchCumulativeMemorySize();
    }

    public static int getCurrentReferenceCountForAutomationPageReferences() {
        return gPropertyReferencePoolForAutomationPages.getSize();
    }

    public static int getCumulativeReferenceCountForAutomationPageReferences() {
        return gPropertyReferencePoolForAutomationPages.fetchCumulativeReferenceCount();
    }

    public static long hitCountForAutomationPageReferences() {
        return gPropertyReferencePoolForAutomationPages.getHitCount();
    }

    public static long missCountForAutomationPageReferences() {
        return gPropertyReferencePoolForAutomationPages.getMissCount();
    }

    public static long getCumulativeMemorySizeForAutomationPageReferences() {
        return gPropertyReferencePoolForAutomationPages.fetchCumulativeMemorySize();
    }

    public static int getCurrentReferenceCountForParameterizedDataPageReferences() {
        return gPropertyReferencePoolForParameterizedDataPages.getSize();
    }

    public static int getCumulativeReferenceCountForParameterizedDataPageReferences() {
        return gPropertyReferencePoolForParameterizedDataPages.fetchCumulativeReferenceCount();
    }

    public static long hitCountForParameterizedDataPageReferences() {
        return gPropertyReferencePoolForParameterizedDataPages.getHitCount();
    }

    public static long missCountForParameterizedDataPageReferences() {
        return gPropertyReferencePoolForParameterizedDataPages.getMissCount();
    }

    public static long getCumulativeMemorySizeForParameterizedDataPageReferences() {
        return gPropertyReferencePoolForParameterizedDataPages.fetchCumulativeMemorySize();
    }

    /**
     * Defaults to rejecting empty subscripts, so a wildcard reference found in the pool throws
     * here.
     */
    public static PropertyReferenceImpl get(String aReference) {
        return get(aReference, false);
    }

    /**
     * Routes with hasParsedReference false, so a newly built object is initialized by parsing
     * aReference itself.
     */
    public static PropertyReferenceImpl get(String aReference, boolean aAllowEmptySubscripts) {
        return get(aReference, null, aAllowEmptySubscripts, false);
    }

    /**
     * Passes hasParsedReference true, so initialization uses the caller's pre-split parts. The
     * cache key is still aReference, so a later lookup of the same string returns the pooled
     * object whatever parts were given.
     */
    public static PropertyReferenceImpl get(String aReference, String[] parsedReference, boolean aAllowEmptySubscripts) {
        return get(aReference, parsedReference, aAllowEmptySubscripts, true);
    }

    /**
     * Classification comes first so that lookup and store use the same pool. Relative references
     * skip it and always use the regular pool. Example with the pool enabled: the first call for a
     * string misses, creates the object and stores it; a second call with the same string can
     * return that same instance while the pool still holds it.
     */
    private static PropertyReferenceImpl get(String aReference, String[] parsedReference, boolean aAllowEmptySubscripts, boolean hasParsedReference) {
        PropertyReferenceImpl ref;
        boolean isParameterizedDataPage = false;
        boolean isAutomationPages = false;
        if (!isRelativeReference(aReference)) {
            // Only the first page name decides the pool; the rest of the reference plays no part
            // in routing.
            String pageName = PropertyReferenceImpl.getFirstPage(aReference);
            isParameterizedDataPage = isParameterizedDataPageName(pageName);
            isAutomationPages = isAutomationPageName(pageName);
        }
        // A hit is returned as is; a miss (null) falls through to building a new object.
        if (ENABLE_POOL && (ref = getPropertyReference(aReference, aAllowEmptySubscripts, isParameterizedDataPage, isAutomationPages)) != null) {
            return ref;
        }
        PropertyReferenceImpl ref2 = initializePropertyReference(aReference, parsedReference, aAllowEmptySubscripts, hasParsedReference);
        if (ENABLE_POOL) {
            putPropertyReference(aReference, ref2, isParameterizedDataPage, isAutomationPages);
        }
        return ref2;
    }

    private static PropertyReferenceImpl initializePropertyReference(String aReference, String[] parsedReference, boolean aAllowEmptySubscripts, boolean hasParsedReference) {
        // Marked read-only once initialized, because the same instance can be returned from the
        // pool to later callers.
        PropertyReferenceImpl ref = PropertyReferenceFactory.acquire();
        if (hasParsedReference) {
            ref.initialize(aReference, parsedReference, aAllowEmptySubscripts);
        } else {
            ref.initialize(aReference, aAllowEmptySubscripts);
        }
        ref.mReadOnly = true;
        return ref;
    }

    private static void putPropertyReference(String aReference, PropertyReferenceImpl ref, boolean isParameterizedDataPage, boolean isAutomationPages) {
        // Automation is tested before parameterized data page, and getPropertyReference uses the
        // same order. A name that matches both goes to the automation pool, and changing one order
        // but not the other would make every such lookup miss.
        if (isAutomationPages) {
            putPropertyReferenceInPool(gPropertyReferencePoolForAutomationPages, aReference, ref);
        } else if (isParameterizedDataPage) {
            putPropertyReferenceInPool(gPropertyReferencePoolForParameterizedDataPages, aReference, ref);
        } else {
            putPropertyReferenceInPool(gPropertyReferencePool, aReference, ref);
        }
    }

    private static PropertyReferenceImpl getPropertyReference(String aReference, boolean aAllowEmptySubscripts, boolean isParameterizedDataPage, boolean isAutomationPages) {
        PropertyReferenceImpl ref;
        if (isAutomationPages) {
            ref = getPropertyReferenceFromPool(gPropertyReferencePoolForAutomationPages, aReference, aAllowEmptySubscripts);
        } else if (isParameterizedDataPage) {
            ref = getPropertyReferenceFromPool(gPropertyReferencePoolForParameterizedDataPages, aReference, aAllowEmptySubscripts);
        } else {
            ref = getPropertyReferenceFromPool(gPropertyReferencePool, aReference, aAllowEmptySubscripts);
        }
        return ref;
    }

    private static boolean isRelativeReference(String aReference) {
        boolean isRelative = false;
        // A blank or null reference counts as not relative, so its first page name is still
        // extracted and classified. Otherwise a leading dot marks it relative, as does
        // PropertyReferenceImpl.isRelative.
        if (StringUtils.isNotBlank(aReference)) {
            isRelative = aReference.charAt(0) == '.' || PropertyReferenceImpl.isRelative(aReference);
        }
        return isRelative;
    }

    private static void putPropertyReferenceInPool(IPropertyReferencePool<String, PropertyReferenceImpl> propertyReferencePool, String aReference, PropertyReferenceImpl ref) {
        // The subscript flag is handed to the pool along with the entry. Load time is stamped only
        // if the key is present right after the put, so an entry the pool did not keep gets no
        // load time.
        propertyReferencePool.putObject(aReference, ref, ref.hasSubscripts());
        if (propertyReferencePool.containsKey(aReference)) {
            ref.setLoadTimeToMemory();
        }
    }

    private static PropertyReferenceImpl getPropertyReferenceFromPool(IPropertyReferencePool<String, PropertyReferenceImpl> propertyReferencePool, String aReference, boolean aAllowEmptySubscripts) {
        PropertyReferenceImpl ref = propertyReferencePool.getObject(aReference);
        if (ref != null) {
            // The empty-subscript check runs on every hit, not only when the object was built. An
            // object cached for a caller that allowed wildcards throws InvalidReferenceException
            // for a later caller that does not. A miss returns null instead of throwing.
            if (!aAllowEmptySubscripts && ref.containsWildcards()) {
                throw new InvalidReferenceException(ref.toString(), "contains empty subscript(s)");
            }
            return ref;
        }
        return null;
    }

    private static boolean isParameterizedDataPageName(String aName) {
        // True only when the name ends with pz and contains _pa anywhere; for example, D_pa_Xpz
        // matches and D_pa_X does not. Null returns false.
        if (aName == null || !aName.endsWith("pz") || !aName.contains("_pa")) {
            return false;
        }
        return true;
    }

    // An automation page name has exactly 10 characters after its last underscore.
    private static boolean isAutomationPageName(String pageName) {
        boolean isAutomationPageName = false;
        if (null != pageName) {
            int index = pageName.lastIndexOf(95);
            // index > 0 excludes a name with no underscore (-1) and one whose last underscore is
            // its first character. Example: a 14-character name whose last underscore is at index
            // 3 gives 14 - 3 - 1 = 10, so it matches; at index 4 it would give 9.
            if (index > 0) {
                isAutomationPageName = pageName.length() - index - 1 == 10;
            }
        }
        return isAutomationPageName;
    }

    static boolean remove(String aReference) {
        if (ENABLE_POOL) {
            // Pools are tried in the order regular, parameterized, automation, and later pools are
            // not tried once a pruneObject call returns true.
            return gPropertyReferencePool.pruneObject(aReference) || gPropertyReferencePoolForParameterizedDataPages.pruneObject(aReference) || gPropertyReferencePoolForAutomationPages.pruneObject(aReference);
        }
        return false;
    }

    public static boolean containsReference(PropertyReference.I aPropRef) {
        if (ENABLE_POOL) {
            // Uses the reference's string form as the key and checks the pools in the same order
            // until one contains it.
            String sPropRef = aPropRef != null ? aPropRef.toString() : null;
            return gPropertyReferencePool.containsKey(sPropRef) || gPropertyReferencePoolForParameterizedDataPages.containsKey(sPropRef) || gPropertyReferencePoolForAutomationPages.containsKey(sPropRef);
        }
        return false;
    }

    public static Set exportKeys() {
        // Keys are merged into one HashSet, so a string present in more than one pool appears
        // once.
        Set exportKeys = new HashSet();
        exportKeys.addAll(gPropertyReferencePool.dump());
        exportKeys.addAll(gPropertyReferencePoolForParameterizedDataPages.dump());
        exportKeys.addAll(gPropertyReferencePoolForAutomationPages.dump());
        return exportKeys;
    }

    public static void writePropertyReferencePoolUsageReport(PrintWriter pw) {
        List propertyReferencePoolValues = new ArrayList();
        propertyReferencePoolValues.addAll(gPropertyReferencePool.getValues());
        propertyReferencePoolValues.addAll(gPropertyReferencePoolForParameterizedDataPages.getValues());
        propertyReferencePoolValues.addAll(gPropertyReferencePoolForAutomationPages.getValues());
        // Entries Count is the array length, so it includes soft references already cleared, while
        // the per-entry lines below skip those.
        Object[] aValues = propertyReferencePoolValues.toArray();
        pw.append("Entries Count: ").append(String.valueOf(aValues.length)).append("\n");
        // The memory estimate is computed by the regular pool's estimateSize over the values of
        // all three pools.
        pw.append("Estimated memory use (bytes): ").append(String.valueOf(gPropertyReferencePool.estimateSize(aValues))).append("\n");
        pw.append("Name,Last Accessed Time (in millis),Loaded into memory time (in millis)\n");
        for (Object obj : aValues) {
            // A value may be the reference itself or a SoftReference to it; a cleared
            // SoftReference yields null and is skipped.
            PropertyReferenceImpl propRef = obj instanceof SoftReference ? (PropertyReferenceImpl) ((SoftReference) obj).get() : (PropertyReferenceImpl) obj;
            if (propRef != null) {
                // One comma-separated line per live entry: the name, the last accessed time and
                // the load-into-memory time in milliseconds, matching the header above.
                pw.append(propRef.toString()).append(",").append(String.valueOf(propRef.getAccessedTime())).append(",").append(String.valueOf(propRef.getLoadTimeToMemory())).append("\n");
            }
        }
    }

    /**
     * Lets code that holds only the PropertyReferencePool.StaticI interface reach these static
     * methods; each override forwards to one static method.
     */
    public static class StaticHelper implements PropertyReferencePool.StaticI {
        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public PropertyReference.I get(String aReference) {
            return PropertyReferencePoolImpl.get(aReference);
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public PropertyReference.I get(String aReference, boolean aAllowEmptySubscripts) {
            return PropertyReferencePoolImpl.get(aReference, aAllowEmptySubscripts);
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public PropertyReference.I get(String aReference, String[] parsedReference, boolean aAllowEmptySubscripts) {
            return PropertyReferencePoolImpl.get(aReference, parsedReference, aAllowEmptySubscripts);
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public boolean containsReference(PropertyReference.I aPropRef) {
            return PropertyReferencePoolImpl.containsReference(aPropRef);
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public void drainAll() {
            PropertyReferencePoolImpl.drainAll();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public Set exportReferences() {
            return PropertyReferencePoolImpl.exportKeys();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public void writePropertyReferencePoolUsageReport(PrintWriter pw) {
            PropertyReferencePoolImpl.writePropertyReferencePoolUsageReport(pw);
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCurrentReferenceCount() {
            return PropertyReferencePoolImpl.getCurrentReferenceCount();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCumulativeReferenceCount() {
            return PropertyReferencePoolImpl.getCumulativeReferenceCount();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long hitCount() {
            return PropertyReferencePoolImpl.hitCount();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long missCount() {
            return PropertyReferencePoolImpl.missCount();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long getCumulativeMemorySize() {
            return PropertyReferencePoolImpl.getCumulativeMemorySize();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCurrentReferenceCountForAutomationPageReferences() {
            return PropertyReferencePoolImpl.getCurrentReferenceCountForAutomationPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCumulativeReferenceCountForAutomationPageReferences() {
            return PropertyReferencePoolImpl.getCumulativeReferenceCountForAutomationPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long hitCountForAutomationPageReferences() {
            return PropertyReferencePoolImpl.hitCountForAutomationPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long missCountForAutomationPageReferences() {
            return PropertyReferencePoolImpl.missCountForAutomationPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long getCumulativeMemorySizeForAutomationPageReferences() {
            return PropertyReferencePoolImpl.getCumulativeMemorySizeForAutomationPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCurrentReferenceCountForParameterizedDataPageReferences() {
            return PropertyReferencePoolImpl.getCurrentReferenceCountForParameterizedDataPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public int getCumulativeReferenceCountForParameterizedDataPageReferences() {
            return PropertyReferencePoolImpl.getCumulativeReferenceCountForParameterizedDataPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long hitCountForParameterizedDataPageReferences() {
            return PropertyReferencePoolImpl.hitCountForParameterizedDataPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long missCountForParameterizedDataPageReferences() {
            return PropertyReferencePoolImpl.missCountForParameterizedDataPageReferences();
        }

        @Override // com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool.StaticI
        public long getCumulativeMemorySizeForParameterizedDataPageReferences() {
            return PropertyReferencePoolImpl.getCumulativeMemorySizeForParameterizedDataPageReferences();
        }
    }

    /**
     * Drains the three pools in turn, whatever ENABLE_POOL is.
     */
    private static void drainAll() {
        gPropertyReferencePool.drainAll();
        gPropertyReferencePoolForParameterizedDataPages.drainAll();
        gPropertyReferencePoolForAutomationPages.drainAll();
    }
}
