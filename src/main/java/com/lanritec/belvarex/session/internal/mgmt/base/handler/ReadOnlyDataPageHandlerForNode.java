package com.lanritec.belvarex.session.internal.mgmt.base.handler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.SyncDeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReadOnlyDataPageHandlerForNode extends ReadOnlyDataPageHandler {
    private static final String VERSION   = ModuleVersion.register("$Id: ReadOnlyDataPageHandlerForNode.java 164606 2015-11-20 13:09:05Z jsmith $");
    private static final LogHelper oLog = new LogHelper(ReadOnlyDataPageHandlerForNode.class);

    public ReadOnlyDataPageHandlerForNode(PageDirectory aThisImpl) {
        super(aThisImpl);
    }

    public StringMap getCacheSummary() {
        return  ((SyncDeclarativePageInstanceContainer) mDataPages).getCacheSummary();
    }


    public Set getAllTenantizedDPInstanceNames() {
        return  ((SyncDeclarativePageInstanceContainer)mDataPages).getAllTenantizedDPInstanceNames();
    }

    public final Map getDeclarativePageCacheDescription() {
        Map attributes = new HashMap();
        // The array is sized from size(), while the set copied into it may hold a different count;
        // toArray on a set fills a large enough array and nulls the slot after the last element,
        // and a smaller array is left unfilled while a new one is returned, so the returned array
        // is used and null slots are skipped below.
        Object[] pooledArray =  ObjectArrayFactory.acquire(size());
        Object[] keyAppArray = getAllTenantizedDPInstanceNames().toArray(pooledArray);

        for (int i = 0; i < keyAppArray.length; i++) {
            String key = (String) keyAppArray[i];
            if (key != null) {
                DeclarativePageInstance dpi = getDPI(key);
                if (dpi != null) {
                    StringMap values = new HashStringMap();
                    values.putString("pageName", dpi.getName());
                    values.putString("pageKey", dpi.getRDPKey());
                    attributes.put(key, values);
                }
            }
        }
        // The array came from ObjectArrayFactory.acquire, so it goes back to the factory once the
        // loop is done with it.
        ObjectArrayFactory.release(pooledArray);
        return attributes;
    }

    /**
     * This method returns a set of the names of the pages of the declarative page instances whose definitions are
     * visible in the given thread. If the declarative engine is disabled, then it will return an empty set.
     *
     * @param aThread The thread in which context the def would have to be looked up. Can be null.
     * @return Set
     */
    public final Set getDeclarativePageNames(PRThread aThread) {
        Set newSet = new HashSet();
        if (!DeclarativePageConstantsAPI.gEnabled) {
            return newSet;
        }

        Set<String> fullSet = getDPInstanceNames();

        // The names are copied to an array so the loop works on a fixed snapshot.
        String[] keyAppArray = fullSet.toArray(new String[0]);

        for (int i = 0; i < keyAppArray.length; i++) {
            String key = keyAppArray[i];
            if (key != null) {
                // look up the def with node scope first, then fall back to the def key derived from the instance name
                DeclarativePageDefinition def = null;
                // A definition is first sought under node scope for the thread; if none is found,
                // the definition key derived from the instance name is tried.
                def = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinition(aThread, DeclarativePageConstantsAPI.Scope.node, key);

                if (def == null) {
                    def = PREngineProvider.getExec().getDeclarativePageDefinitionCache().lookupDef(PREngineProvider.getExec().getDeclarativePageConstants().getDefKey(key));
                }

                String pageName = null;
                if (def != null) {  // check if the given user is authorized to see this page.
                    // A definition found by key alone is checked again against the thread, using
                    // its own scope and page name; only names visible this way are returned.
                    DeclarativePageDefinition defIfVisible = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinition(aThread, def.getScope(), def.getPageName());
                    if (defIfVisible != null) {
                        DeclarativePageInstance dpi = getDPI(key);
                        if (dpi != null) {
                            pageName = dpi.getPage().getName();
                            newSet.add(pageName);
                        }
                    }
                }
            }
        }
        return newSet;
    }

    /**
     * Removes the shared declarative page instances that have been idle longer than they are allowed to be.
     *
     * @param aLog the log to write diagnostics to
     */
    public void expireDeclarativePages(LogHelper aLog) {
        if (mDataPages == null) {
            return;
        }

        // The thread may be null; then the parameterized name is never resolved and dpNameInDef
        // stays null for the cache key and the removal.
        IPRThread currThread = (IPRThread) ((ClipboardObject) mThisImpl).getThread();

        Set allDPINames = getDPInstanceNames();
        Iterator allDPINamesItr = allDPINames.iterator();
        while (allDPINamesItr.hasNext()) {
            String dpiName = (String) allDPINamesItr.next();//the tenantized name.
            if (dpiName != null) {
                DeclarativePageInstance dpi = mDataPages.getDPI(dpiName);
                if (dpi != null && dpi.getAllowIdle()) {
                    long allowedTime = dpi.getAllowedIdleTime();
                    // Idle time is elapsed milliseconds since last access. Example: last access at
                    // 1000, now 6000, gives 5000; with an allowed time of 3000 the page expires,
                    // while a value equal to the allowed time does not.
                    long actualTime = System.currentTimeMillis() - dpi.getLastAccess();
                    if (actualTime > allowedTime) {
                        if (aLog.isInfoEnabled()) {
                            aLog.info(StringUtils.concat(0, "Shared declarative page ", dpiName, " has timed out and will be deleted"));
                        }
                        // remove the async service cache entry before removing the declarative page
                        String dpNameInDef = null;
                        if (currThread != null) {
                            dpNameInDef = currThread.getDeclarativePageUtils().getDPNameFromParameterizedDPName(dpiName);
                        }
                        IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
                        if (asm != null) {
                            DeclarativePageDefinition dpDef = PREngineProvider.getExec().getDeclarativePageDefinitionCache().getDefinitionIfPresent(dpi.getRDPKey());
                            if (dpDef != null) {
                                String cacheKey = ADPInputData.buildUsing(dpNameInDef, mDataPages.getDPIParameterPage(dpiName), dpDef.getKey(), true, currThread).getCacheKey();
                                if (aLog.isDebugEnabled()) {
                                    aLog.debug("Removing asynchronous service cache entry for cacheKey: " + cacheKey);
                                }

                                asm.removeCacheEntry(cacheKey);
                            }
                        }

                        removeDPI(dpiName, dpNameInDef, false);
                    } else {
                        if (aLog.isDebugEnabled()) {
                            // actualTime plus last access gives back the current time in
                            // milliseconds.
                            aLog.debug(StringUtils.concat(0, "Shared declarative page ", dpiName, " has NOT timed out and will NOT be deleted. Actual time: " + (actualTime + dpi.getLastAccess()) + " Last access time: " + dpi.getLastAccess()));
                        }
                    }
                }
            }
        }
    }

    public StringMap getDPIDiagnosticMap(String aKey) {
        DeclarativePageInstance dpi = mDataPages.getDPI(aKey);
        return dpi != null ? dpi.toStringMap() : null;
    }

    /**
     * Same as the corresponding method in the super class except that if the declarative page does not have parameters then the page
     * name is set to be the key that we use.
     *
     * @return ClipboardPage
     */
    @Override
    public ClipboardPage findDataPageWithoutLoading(String aName, String aDecoratedName, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, PRThread aThread) {
        // A page without parameters is always looked up under its definition key, not the name
        // passed in.
        if (!aDPDef.hasParameters()) {
            aName = aDPDef.getKey();
        }
        return super.findDataPageWithoutLoading(aName, aDecoratedName, aParameterPage, aDPDef, aThread);
    }

    @Override
    protected DeclarativePageInstance getDPI(DeclarativePageDefinition aDPDef, String aName, ParameterPage aParameterPage) {
        DeclarativePageInstance dpi = null;
        // The parameter page is patched before the lookup so the instance is found with the
        // adjusted parameters.
        patchPageIfUnNamedParameter( aParameterPage, aDPDef );
        try {
            onBeforeAccess( aName );
            dpi = mDataPages.getDPI( aDPDef, aName, aParameterPage);
        }
        finally {
             // onAccess runs in finally, but only when an instance was found; if the lookup
             // throws, dpi stays null and it is skipped.
             if (dpi != null) {
                onAccess( dpi.getPage().getName() , dpi.getPage(), false );
            }
        }
        return dpi;
    }
}
