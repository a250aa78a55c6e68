package com.lanritec.belvarex.data.internal.dictionary;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClassMapImpl implements ClassMap {

    private final boolean isClassMapInDatabaseEnabled;

    protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

    private final static boolean CONFIG_USE_MERGE = PREngineProvider.getExec().getSettings().getAsBoolean("classmap/usemergestatement", true);

    protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private Map<String, PRClass> mMap = new HashMap<>();

    private Map<String, StringMap> mClassGroupMap = new HashMap<>();

    private static boolean mIsMultiTenantEnv;

    private static String mTenantIdSharedQualifier;

    private Map<String, StringMap> mClassDefMap = new HashMap<>();

    volatile Set mClassDefNormalCaseNames = null;

    /**
     * Pending ancestor writes are taken in mRandom order, not insertion order; 2500 is only the
     * initial capacity, since the queue is unbounded.
     */
    private final Queue<ClassAncestors> mPendingAncestors = new PriorityBlockingQueue<>(2500, new Comparator<ClassAncestors>()
    {
        public int compare(ClassAncestors aO1, ClassAncestors aO2)
        {
            return (aO1).mRandom - (aO2).mRandom;
        }
    });

    /**
     * Caches descendant distances; cleared whenever a class definition is added or deleted,
     * because any such change can shift them.
     */
    private final Map mDescendantDistanceMap = new ConcurrentHashMap();

    private ConfigInstanceChangeProxy proxy;

    private static final Method gProcessPendingAncestorWritesInnerMethod;

    /**
     * Applies added and deleted configuration instances to the class map. All deletions are
     * handled before any additions, under the write lock. Ancestor writes run only after the lock
     * is released. The flag bits in changes mean: 0x1000 recalculate the whole map, 0x1 drop
     * cached SQL, 0x10 drop table maps, 0x100 drop column-to-property maps.
     */
    public void noteConfigInstanceChanges(Collection aInstancesToAdd, Collection aInstancesToDelete, final IPRThread aThread) throws DatabaseException {
        // A proxy that returns true has handled the change itself, so nothing here runs.
        if(proxy != null && proxy.noteConfigInstanceChanges(aInstancesToAdd, aInstancesToDelete, aThread))
            return;
        Map<String, StringMap> classMap, classGroupMap;
        // Condensed pages are built only when something is added; otherwise the immutable empty
        // maps are only read.
        if(!aInstancesToAdd.isEmpty()) {
            classMap = new HashMap<>();
            classGroupMap = new HashMap<>();
            makeCondensedPages(aInstancesToAdd, classMap, classGroupMap);
        } else {
            classMap = Collections.EMPTY_MAP;
            classGroupMap = Collections.EMPTY_MAP;
        }
        final PRDescendantAggregator changesAndDescendants = new PRDescendantAggregator();
        int changes = logChanges(aInstancesToAdd.size() + "/" + aInstancesToDelete.size(), "begin note change", 0, 0);
        mLock.writeLock().lock();
        try {
            boolean clearDistanceMap = false;
            // The count returned here must be handed back to endCriticalArea, which the finally
            // block always does.
            int nResults = ClassMapImpl.beginCriticalArea(aThread);
            try
            {
                // Names of every changed instance; later whittled down to decide which ancestor
                // rows are rewritten.
                changesAndDescendants.addAll(aInstancesToDelete);
                changesAndDescendants.addAll(aInstancesToAdd);
                if(oLog.isDebugEnabled())
                    oLog.debug("Calculated " + changesAndDescendants.size() + " descendants will change:\n\t" + changesAndDescendants);
                // A linked set drops duplicate deletions but keeps their order; its size feeds the
                // single-change shortcut.
                Set deleteChanges = Sets.newLinkedHashSet();
                aInstancesToDelete.stream().forEach (
                        (instance) -> {deleteChanges.add(instance);}
                );
                ClipboardPageAPI change;
                String type;
                Iterator changeIter;
                for(changeIter = deleteChanges.iterator(); changeIter.hasNext(); ) {
                    change = (ClipboardPageAPI) changeIter.next();
                    // Dictionary lookup is off while the page is read and restored in the finally
                    // block, including on every continue.
                    boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
                    try {
                        type = change.getString("pxObjClass");
                        String className;
                        if(type.equals("Rule-Obj-Class")) {
                            clearDistanceMap = true;
                            ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                            className = null;
                            if(classNameProperty != null && classNameProperty.getStringValue().length() != 0) {
                                className = classNameProperty.getStringValue();
                            } else {
                                ClipboardProperty pzInsKey = change.getIfPresent("pzInsKey");
                                if(pzInsKey == null || pzInsKey.getStringValue().length() == 0){
                                    oLog.warn("Deleted a class definition with no class name!");
                                    continue;
                                }
                                String pzInsKeyValue = pzInsKey.getStringValue();
                                // The key must be longer than the 15-character "RULE-OBJ-CLASS "
                                // prefix so the extracted name is not empty; "RULE-OBJ-CLASS
                                // Work-" yields "Work-".
                                if(pzInsKeyValue.length() <= "RULE-OBJ-CLASS ".length()) {
                                    oLog.warn("Cannot extract pyClassName from Rule-Obj-Class pzInsKey");
                                    continue;
                                }
                                className = pzInsKey.getStringValue().substring("RULE-OBJ-CLASS ".length());
                            }
                            String ucClassName = StringUtils.toUpperCase(null, className);
                            if(oLog.isDebugEnabled())
                                oLog.debug("Handling delete of class " + className);
                            String tenantId = "";
                            // Tenant id comes from the page if present, else the current tenant;
                            // outside multi-tenancy it stays empty.
                            if(mIsMultiTenantEnv) {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                                if(tenantIdProperty != null)
                                    tenantId = tenantIdProperty.getStringValue();
                                else
                                    tenantId = getTenantId();
                            }
                            removeFromMapUC(mClassDefMap, ucClassName, tenantId);
                            mClassDefNormalCaseNames = null;
                            // 0x1000 means the whole class map is recalculated anyway
                            if((changes & 0x1000) == 0) {
                                PRClass changeClass = getPRClass(ucClassName);
                                // Taken before the null check; a null class simply gives false.
                                boolean isNotAConfigForOtherClasses = isNotAConfigForOtherClasses(changeClass);
                                if(changeClass != null) {
                                    // Removing a class-group head or a class with children would
                                    // leave dangling links, so the whole map is recalculated
                                    // instead.
                                    if(changeClass.mClassGroupMembers != null && changeClass.mClassGroupMembers.size() > 0) {
                                        changes |= logChanges(changeClass, "remove head of class group", changes, 4096);
                                    } else if((changeClass.mDirectedChildren != null && changeClass.mDirectedChildren.size() > 0) || (changeClass.mPatternChildren != null && changeClass.mPatternChildren.size() > 0)) {
                                        changes |= logChanges(changeClass, "remove class with children", changes, 4096);
                                    } else {
                                        // A leaf class is unlinked from its pattern parent,
                                        // directed parent and class group before leaving the map.
                                        if(changeClass.mPatternParent != null && changeClass.mPatternParent.mPatternChildren != null)
                                            changeClass.mPatternParent.mPatternChildren.remove(changeClass);

                                        if(changeClass.mDirectedParent != null && changeClass.mDirectedParent.mDirectedChildren != null)
                                            changeClass.mDirectedParent.mDirectedChildren.remove(changeClass);

                                        // A class that heads its own group is not removed from its
                                        // own member list.
                                        if(!changeClass.mClassGroupClass.mName.equals(className) && changeClass.mClassGroupClass.mClassGroupMembers != null)
                                            changeClass.mClassGroupClass.mClassGroupMembers.remove(changeClass);

                                        removeFromMapUC(mMap, ucClassName, changeClass.mTenantId);
                                    }

                                    // Adds nothing only for a lone deletion of a standalone
                                    // concrete class; otherwise adds 257 (0x101), dropping SQL and
                                    // column-property caches.
                                    changes |= logChanges(changeClass, "common remove logic", changes, calculateNewOrDeletedClassChangesImpact(aInstancesToAdd
                                            .isEmpty() && deleteChanges.size() == 1, isNotAConfigForOtherClasses));
                                }
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Table")) {
                            changes = logChanges(change.getStringIfPresent("pyDatabaseName"), "remove class table mapping", changes, handleUpdatedOrDeletedClassToTableMapping(change, changes, (deleteChanges
                                    .size() == 1 && aInstancesToAdd.isEmpty())));
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-ClassGroup")) {
                            ClipboardProperty nameProperty = change.getIfPresent("pyClassGroup");
                            if(nameProperty != null && nameProperty.getStringValue().length() != 0) {
                                className = nameProperty.getStringValue();
                            } else {
                                ClipboardProperty pzInsKey = change.getIfPresent("pzInsKey");
                                if(pzInsKey == null || pzInsKey.getStringValue().length() == 0){
                                    oLog.error("Deleted a Class Group definition with no name!");
                                    continue;
                                }
                                String pzInsKeyValue = pzInsKey.getStringValue();
                                if(pzInsKeyValue.length() < "DATA-ADMIN-DB-CLASSGROUP ".length()) {
                                    oLog.warn("Cannot extract pyClassGroup from Data-Admin-DB-ClassGroup pzInsKey");
                                    continue;
                                }
                                // Strips the "DATA-ADMIN-DB-CLASSGROUP " prefix from the key to
                                // get the group name.
                                className = pzInsKey.getStringValue().substring("DATA-ADMIN-DB-CLASSGROUP ".length());
                            }
                            if(oLog.isDebugEnabled())
                                oLog.debug("Handling delete of class group " + className);
                            String tenantId = "";
                            if(mIsMultiTenantEnv) {
                                ClipboardProperty tenantIdProperty = change.getIfPresent("pzTenantId");
                                if(tenantIdProperty != null)
                                    tenantId = tenantIdProperty.getStringValue();
                                else
                                    tenantId = getTenantId();
                            }
                            removeFromMap(mClassGroupMap, className, tenantId);
                            if((changes & 0x1000) == 0) {
                                PRClass classGroupClass = getPRClass(StringUtils.toUpperCase(null, className));
                                if(classGroupClass != null && classGroupClass.mClassGroupMembers != null && classGroupClass.mClassGroupMembers.size() > 0)
                                    changes |= logChanges(classGroupClass, "remove class group", changes, 4096);
                            }
                            continue;
                        }
                        if(type.equals("Rule-Obj-Property")) {
                            // Once SQL or column-property caches are already being dropped,
                            // per-property handling adds nothing.
                            if((changes & 0x101) <= 0) {
                                changes |= logChanges(change.getString("pyClassName"), "delete property", changes, handlePropertyChange(change, true));
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Class map is handling delete of property " + change.getString("pzInsKey"));
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Name")) {
                            changes = logChanges(change.getStringIfPresent("pyRWDatabase"), "delete database name", changes, handleDeletedDBName(change, changes));
                        }
                    } finally {
                        change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
                    }
                }

                for(changeIter = aInstancesToAdd.iterator(); changeIter.hasNext();) {
                    change = (ClipboardPageAPI) changeIter.next();
                    boolean wasDictionaryLookupEnabled = change.setUseDictionaryLookup(false);
                    try {
                        type = change.getString("pxObjClass");
                        StringMap defMap;
                        String qualifiedClassName;
                        String className;
                        if(type.equals("Rule-Obj-Class")) {
                            clearDistanceMap = true;
                            ClipboardProperty classNameProperty = change.getIfPresent("pyClassName");
                            if(classNameProperty != null && classNameProperty.getStringValue().length() != 0) {
                                className = classNameProperty.getStringValue();
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Handling update of class " + className);
                                // Multi-tenant lookup tries the tenant-qualified name first, then
                                // the shared-qualifier name.
                                if(mIsMultiTenantEnv) {
                                    qualifiedClassName = StringUtils.concat(0, className, getTenantIdQualifier());
                                    defMap = classMap.get(qualifiedClassName);
                                    if(defMap == null) {
                                        qualifiedClassName = StringUtils.concat(0, className, mTenantIdSharedQualifier);
                                        defMap = classMap.get(qualifiedClassName);
                                    }
                                } else {
                                    qualifiedClassName = className;
                                    defMap = classMap.get(qualifiedClassName);
                                }
                                // A class with no condensed definition forces a full
                                // recalculation.
                                if(defMap == null) {
                                    if(oLog.isDebugEnabled())
                                        oLog.debug("Handling update of class group " + className);
                                    changes |= logChanges(null, "update class group without def", changes, 4096);
                                } else {
                                    mClassDefMap.put(StringUtils.toUpperCase(null, qualifiedClassName), defMap);
                                }
                                mClassDefNormalCaseNames = null;
                                // The definition map is still updated above, but per-class work is
                                // pointless once a full recalculation is pending.
                                if((changes & 0x1000) != 0)
                                    continue;
                                // A change to @baseclass affects every class, so it forces a full
                                // recalculation.
                                if(!className.equals("@baseclass")) {
                                    String name = StringUtils.toUpperCase(null, qualifiedClassName);
                                    PRClass changeClass = mMap.get(name);
                                    if(changeClass == null) {
                                        changes = logChanges(qualifiedClassName, "new class", changes, handleNewClass(defMap, changes));
                                        // Evaluated after handleNewClass, on whatever entry mMap
                                        // holds for the name at that point.
                                        changes |= logChanges(qualifiedClassName, "common save logic", changes, calculateNewOrDeletedClassChangesImpact((aInstancesToAdd
                                                .size() == 1 && deleteChanges.isEmpty()), isNotAConfigForOtherClasses(mMap
                                                .get(name))));
                                    } else {
                                        changes = logChanges(qualifiedClassName, "update class", changes, handleUpdatedClass(defMap, changes));
                                        changes |= logChanges(qualifiedClassName, "common save logic", changes, 257);
                                    }
                                } else {
                                    changes |= logChanges(className, "update baseclass", changes, 4096);
                                }
                                continue;
                            }

                            oLog.warn("Added a class definition with no class name!");
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Table")) {
                            changes = logChanges(change.getStringIfPresent("pyDatabaseName"), "update class table mapping", changes, handleUpdatedOrDeletedClassToTableMapping(change, changes, (aInstancesToAdd
                                    .size() == 1 && deleteChanges.isEmpty())));
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-ClassGroup")) {
                            changes = logChanges(change.getIfPresent("pyClassGroup"), "update class group", changes, handleUpdatedClassGroup(change, classGroupMap, changes));
                            continue;
                        }
                        if(type.equals("Rule-Obj-Property")) {
                            if((changes & 0x101) <= 0) {
                                changes |= logChanges(change.getString("pyClassName"), "update property", changes, handlePropertyChange(change, false));
                                if(oLog.isDebugEnabled())
                                    oLog.debug("Class map is handling update of property " + change.getString("pzInsKey"));
                            }
                            continue;
                        }
                        if(type.equals("Data-Admin-DB-Name"))
                            changes = logChanges(change.getStringIfPresent("pyRWDatabase"), "update database name", changes, handleUpdatedDBName(change, changes, aThread));
                    } finally {
                        change.setUseDictionaryLookup(wasDictionaryLookupEnabled);
                    }
                }
                logChanges(null, "end note change", changes, 0);
                boolean rebuildEngineClassDefinitions = true;
                // After a full recalculation, names still present in the map are dropped from the
                // change set, leaving only deleted classes for the ancestor queue below. Engine
                // class definitions are not rebuilt afterwards in this branch.
                if((changes & 0x1000) > 0) {
                    oLog.info("Re-calculating class information (due to significant configuration changes).");
                    calculateClassMap();
                    rebuildEngineClassDefinitions = false;
                    for(Iterator<String> cadIterator = changesAndDescendants.iterator(); cadIterator.hasNext();) {
                        if(mMap.containsKey(StringUtils.toUpperCase(null, cadIterator.next())))
                            cadIterator.remove();
                    }
                } else if((changes & 0x111) > 0 || changesAndDescendants.size() > 0) {
                    for(Iterator<PRClass> classIter = mMap.values().iterator(); classIter.hasNext();) {
                        PRClass prClass = classIter.next();
                        if((changes & 1) > 0)
                            prClass.mSQL = null;
                        if((changes & 0x10) > 0)
                            prClass.mTableMap = null;
                        if((changes & 0x100) > 0)
                            prClass.mColumnPropertyMap = null;
                        // The key must match how the change set stores names: "name:tenantId"
                        // under multi-tenancy, the upper-case name otherwise.
                        String cadKey =  mIsMultiTenantEnv ? StringUtils.concat(1, prClass.mDef.getName(), ":", prClass.mTenantId) : prClass.mDef
                                                                                                                                .getUCName();
                        // Removing matched names leaves only classes no longer in the map, which
                        // the next loop queues by name.
                        if((isClassMapInDatabaseEnabled() && changesAndDescendants.remove(cadKey))) {
                            mPendingAncestors.add(new ClassAncestors(prClass));
                        }
                    }
                }
                if (isClassMapInDatabaseEnabled()) {
                    for(String deletedClassName: changesAndDescendants) {
                        mPendingAncestors.add(new ClassAncestors(deletedClassName));
                    }
                }

                if(clearDistanceMap) {
                    synchronized(mDescendantDistanceMap) {
                        mDescendantDistanceMap.clear();
                    }
                }
                if(rebuildEngineClassDefinitions) {
                    mClassDefNormalCaseNames = null;
                    calculateEngineClassDefinitionMap();
                }
            } finally {
                ClassMapImpl.endCriticalArea(aThread, nResults);
            }
        } finally {
            mLock.writeLock().unlock();
        }
        // Single-tenant writes use this thread's database even with nothing queued. Multi-tenant
        // writes need a borrowed requestor and run only when something is pending.
        if(!mIsMultiTenantEnv)
            processPendingAncestorWrites((EngineDatabase)aThread.getDatabase(), (changes & 0x1000) > 0);
        else if(mPendingAncestors.size() > 0 ) {
            performPendingAncestorWritesWithBorrowedRequestor(aThread, (changes & 0x1000) > 0);
        }
    }

    /**
     * Returns 0 (no cache impact) or 257 (0x101: drop SQL and column-property caches).
     */
    private int calculateNewOrDeletedClassChangesImpact(boolean considerOptimization, boolean isNotAConfigForOtherClasses) {
        if(considerOptimization && isNotAConfigForOtherClasses)
            return 0;
        return 257;
    }

    private boolean isNotAConfigForOtherClasses(PRClass changeClass) {
        // True only for a concrete class that is not rule-resolved, not a rule class, has no
        // children and no class-group membership, so no other class depends on it.
        return changeClass!=null && changeClass.mDef!=null && changeClass.mDef.isConcrete() && !changeClass.mDef.usesRuleResolution() && !changeClass.mDef.isRule() && (changeClass.mDef.getChildren() == null || changeClass.mDef.getChildren().isEmpty()) && changeClass.mDef.getClassGroupMembership() == 0;
    }

    public boolean useMerge() {
        return CONFIG_USE_MERGE;
    }

    /**
     * Runs the inner ancestor-write method on this map under a locked BATCH requestor for the
     * current tenant, passing the database and the consistency flag.
     */
    private void performPendingAncestorWritesWithBorrowedRequestor(IPRThread aThread, boolean checkConsistency)
    {
        try
        {
            TenantIdentifier tid = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(getTenantId()).getTenantIdentifier();
            PREngineProvider.getSession().doWithRequestorLocked("BATCH", 1, Long.MAX_VALUE, this, null,new Object[]{(EngineDatabase)aThread.getDatabase(), Boolean.valueOf(checkConsistency)} , null, gProcessPendingAncestorWritesInnerMethod, tid);
        }
        catch(RequestorLockException t)
        {
            // Lock and stale-requestor failures are logged and rethrown with only the message; a
            // PRRuntimeException is rethrown with its cause attached.
            String msg = "Caught RequestorLockException while borrowing requestor from the Node while performing ancestor writes";
            oLog.error(msg, t);
            throw new RuntimeException(msg);
        }
        catch(PRRuntimeException e)
        {
            throw new RuntimeException(e);
        }
        catch(StaleRequestorError e)
        {
            String msg = "Caught StaleRequestorError while borrowing requestor from the Node while performing ancestor writes";
            oLog.error(msg, e);
            throw new RuntimeException(msg);
        }
    }
}
