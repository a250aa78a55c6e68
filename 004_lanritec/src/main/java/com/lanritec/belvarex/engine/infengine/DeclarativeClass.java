/*
 * Holds the inference-engine state for one class name and works out three yes/no answers on
 * demand, caching each as a char flag. isTopLevelClass loads the class's declarative rules, asks
 * the current thread's inference utilities whether the class has networks, and keeps the
 * change-tracking map that the variable-description and auto-chaining methods then read. Every
 * answer needs a current PRThread with inference utilities. Without one, the methods return false
 * without caching, so a later call retries. The CacheBridge points back at this instance until
 * destroy is called.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.CacheBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class DeclarativeClass
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Acme Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: DeclarativeClass.java,v 1.14 2006/12/28 01:42:09 devuser Exp $");

    /**
     * The class literal is resolved through loadClassLiteral on first use and kept in
     * declarativeClassLiteral.
     */
    private static final LogHelper oLog =
        new LogHelper(DeclarativeClass.declarativeClassLiteral == null
            ? (DeclarativeClass.declarativeClassLiteral = loadClassLiteral("com.lanritec.belvarex.engine.infengine.DeclarativeClass"))
            : DeclarativeClass.declarativeClassLiteral);
    
    private final CacheBridge mCacheBridge;
    /**
     * Keyed by first property name. Each value is a Collection of VariableDescription objects.
     */
    private Map mVariableDescriptions; //only used if mIsTopLevelClass == 'y';
    // cached flags: 'u' = not yet determined, 'y' = yes, 'n' = no
    private char mContainsVariableDescriptions = 'u';
    private char mContainsAutoChainingVariables = 'u';
    private char mIsTopLevelClass = 'u';
    private boolean mLoadedDeclarativeRules;
    private String mName;

    public DeclarativeClass(String aName)
    {
        mName = aName;
        mCacheBridge = new CacheBridge();
        // This back-link lasts until destroy clears it.
        mCacheBridge.setDeclarativeClass(this);
    }

    /**
     * The lookup key comes from PropertyReference.getFirstProperty. Returns null when the class is
     * not top level or when no entry matches that key.
     */
    public final Collection getVariableDescriptionsForProperty(String aPropertyName)
    {
        Collection vds = null;
        if (isTopLevelClass()) {
            vds = (Collection)mVariableDescriptions.get(PropertyReference.getFirstProperty(aPropertyName));
        }
        return vds;
    }

    public final CacheBridge getCacheBridge()
    {
        return mCacheBridge;
    }

    void destroy()
    {
        mCacheBridge.setDeclarativeClass(null);
    }

    /**
     * Builds a new set of map entries on every call, so adding to or removing from it leaves the
     * map unchanged. Returns null when the class is not top level.
     */
    public final Collection getVariableDescriptions()
    {
        if (isTopLevelClass())
            return new HashSet(mVariableDescriptions.entrySet());
        return null;
    }

    public final boolean containsVariableDescriptions()
    {
        if (mContainsVariableDescriptions != 'u')
            return (mContainsVariableDescriptions == 'y');
        if (mContainsVariableDescriptions == 'u') {
            PRThread lThread = ThreadContainer.get();
            // Returns without caching, so a later call made on a thread can still decide.
            if (lThread == null)
                return false;
            InfEngUtilsImpl lInfEngUtils = (InfEngUtilsImpl)((PRThreadImpl)lThread).getInfEngUtils();
            if (lInfEngUtils == null)
                return false;
            boolean lRequiresChangeTracking = lInfEngUtils.requiresChangeTracking(mName);
            // The answer comes from requiresChangeTracking alone. isTopLevelClass presets 'n' for
            // names starting with "Code-".
            mContainsVariableDescriptions = (lRequiresChangeTracking ? 'y' : 'n');
        }
        return (mContainsVariableDescriptions == 'y');
    }

    /**
     * Returns true when any variable description has evaluation mode 'a', 'c', 'e' or 'm'. The
     * first match ends both loops.
     */
    public final boolean containsAutoChainingVariables()
    {
        if (mContainsAutoChainingVariables != 'u')
            return (mContainsAutoChainingVariables == 'y');
        if (mContainsAutoChainingVariables == 'u') {
            if (!isTopLevelClass()) {
                mContainsAutoChainingVariables = 'n';
            }
            else {
                for (Iterator mvds = mVariableDescriptions.values().iterator(); mvds.hasNext();) {
                    Collection eachVds = (Collection)mvds.next();
                    for (Iterator iterator = eachVds.iterator(); iterator.hasNext();) {
                        VariableDescription eachVd = (VariableDescription)iterator.next();
                        char lEvaluationMode = eachVd.getEvaluationMode();
                        switch(lEvaluationMode) {
                            case 97: // 'a'
                            case 99: // 'c'
                            case 101: // 'e'
                            case 109: // 'm'
                                 mContainsAutoChainingVariables = 'y';
                                break;
                        }
                        if (mContainsAutoChainingVariables == 'y')
                            break;
                    }

                    if (mContainsAutoChainingVariables == 'y')
                        break;
                }
                // No matching mode was found, which includes an empty map, so the answer is cached
                // as no.
                if (mContainsAutoChainingVariables == 'u')
                    mContainsAutoChainingVariables = 'n';
            }
        }
        return (mContainsAutoChainingVariables == 'y');
    }

    public final boolean isTopLevelClass()
    {
        if (mIsTopLevelClass != 'u')
            return (mIsTopLevelClass == 'y');
        if (mIsTopLevelClass == 'u') {
            // "Code-" names are never top level. Presetting the other flag also lets
            // containsVariableDescriptions skip its thread lookup.
            if (mName.startsWith("Code-")) {
                mContainsVariableDescriptions = 'n';
                mIsTopLevelClass = 'n';
            }
            else {
                PRThread lThread = ThreadContainer.get();
                if (lThread == null)
                    return false;
                InfEngUtilsImpl lInfEngUtils = (InfEngUtilsImpl)((PRThreadImpl)lThread).getInfEngUtils();
                if (lInfEngUtils == null)
                    return false;

                // Rules are loaded before the network and change-tracking queries below are made.
                loadDeclarativeRules();
                if (lInfEngUtils.topClassHasNetworks(mName)) {
                    mVariableDescriptions = lInfEngUtils.getChangeTrackingInfo(mName);
                    // The engine reports networks but has no tracking map. Marking the class not
                    // top level keeps the null map from ever being read.
                    if (mVariableDescriptions == null) {
                        oLog.error(
                            (new StringBuffer()).append("inference engine reported '").append(mName).append(
                                "' as top level class, but it contains no tracked properties.").toString());
                        mIsTopLevelClass = 'n';
                    }
                    else {
                        mIsTopLevelClass = 'y';
                    }
                }
                else {
                    mIsTopLevelClass = 'n';
                }
            }
        }
        return (mIsTopLevelClass == 'y');
    }

    public final void loadDeclarativeRules()
    {
        if (oLog.isDebugEnabled()) {
            oLog.debug((new StringBuffer()).append("loadDeclarativeRules(): Check for ").append(mName).toString());
        }
        // Runs at most once per instance, and restricted system classes are skipped. Returning
        // early when there is no thread leaves the flag unset, so a later call tries again.
        if (!mLoadedDeclarativeRules && !InferenceEngine.isRestrictedSystemClass(mName)) {
            PRThread lPRThread = ThreadContainer.get();
            if (lPRThread == null)
                return;
            // Flavors are checked in the order 2, 1, 3, 4, 5.
            checkAndLoad(2, lPRThread);
            checkAndLoad(1, lPRThread);
            checkAndLoad(3, lPRThread);
            checkAndLoad(4, lPRThread);
            checkAndLoad(5, lPRThread);
            mLoadedDeclarativeRules = true;
        }
    }

    private void checkAndLoad(int aFlavor, PRThread aThread)
    {
        // Rules are read only when a cache key exists for this flavor and name but no value is
        // cached for it yet.
        if (InferenceEngine.hasCacheEntryKey(aFlavor, mName, aThread)
                && !InferenceEngine.hasCacheEntryValue(aFlavor, mName, aThread)) {
            InferenceEngine.readDeclarativeRules(mName, aThread, aFlavor);
        }
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, keeping the original message.
     */
    static Class loadClassLiteral(String s)
    {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException wrappedException) {
            throw new NoClassDefFoundError(wrappedException.getMessage());
        }
    }

    static Class declarativeClassLiteral; /* synthetic field */
}
