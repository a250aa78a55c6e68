/*
 * Keeps static per-class caches of declarative rule networks for five flavors (1 expression, 2
 * constraint, 3 index, 4 on-change, 5 trigger), and builds, looks up and invalidates them. Each
 * flavor map is keyed by class name: initializeMaps seeds a null value for every class that has
 * rules of that flavor. readDeclarativeRules later builds a network, and addDependencyNetwork
 * stores it in the shared NetworkCache while appending a CacheEntry (network key plus ruleset
 * list) to that class's list. Lookups such as hasCacheEntry, getClassToUse and
 * getIndexReferencesForClass resolve a class to itself or to a keyed ancestor, then take the first
 * CacheEntry whose ruleset list equals the requestor's. noteChange reacts to saved or deleted
 * instances by resetting the affected class keys to null through clearDependencyNetwork, so
 * networks are rebuilt lazily on the next lookup.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.oswego.concurrent.ConcurrentReaderHashMap;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.CircumstanceResult;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.collections.HashsetOfString;
import com.lanritec.belvarex.util.collections.ListOfObject;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Base class for the Inference Engine.   Defines declarative rule processing data structures and cache management functions.
 */
public class InferenceEngineCacheManager extends InferenceEngineBase
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";

    /**
     * Class that stores the entry key for a DependencyNetwork in the cache with the list of rulesets whose declarative
     * rules went into defining that network.  The list of rulesets is used when searching for a network that is
     * appropriate for a given user.
     */
    public static class CacheEntry
    {
        /**
         * Key under which the network is held in NetworkCache; entries of several classes can
         * share one key, and addDependencyNetwork records each such class as a reference on the
         * shared entry.
         */
        public final String mEntryKey;
        /**
         * Ruleset list the network was built for; getElementByRuleSetList returns the network only
         * when rsListEquals finds this list equal to the requested one.
         */
        public final RulesetList mRulesetList;

        /**
         * Package-private, so entries are created only within this package; addDependencyNetwork
         * makes one for each network it stores, using the read-only ruleset list built in
         * readDeclarativeRules.
         */
        CacheEntry( String aEntryKey,
                    RulesetList aRulesetList )
        {
            this.mEntryKey = aEntryKey;
            this.mRulesetList = aRulesetList;
        }

    }

    /**
     * Holds whatever ModuleVersion.register returns for the revision string, registered once when
     * the class loads.
     */
    public static final String VERSION = ModuleVersion.register( "$Id: InferenceEngineCacheManager.java,v 1.9 2006/05/23 17:29:29 devuser Exp $" );

    // dependency networks including action networks
    protected static Map gExpressionNetworks = Collections.synchronizedMap( new HashMap() );
    /**
     * Classes named by Declare Index processing: the indexed class, page context classes and
     * embedded page classes along mapped paths. containsClass checks a class and its ancestors
     * against this set.
     */
    protected static Set gVariableDesignationClasses = Collections.synchronizedSet( new HashSet() );
    /**
     * Maps a key built by DeclarativeRuleReferenceSet.createKey from a referenced instance to the
     * set of flavor and class associations whose networks use it; needToClearNetwork reads it when
     * a non-declarative instance changes.
     */
    protected static Map gRuleReferenceSets = Collections.synchronizedMap( new HashMap() );
    /**
     * Index flavor cache, shaped like the network maps: a class key with a null value until
     * readDeclarativeRules stores a non-empty IndexEntry, then a list of CacheEntry objects.
     */
    protected static Map gIndexReferenceCache = Collections.synchronizedMap( new HashMap() );
    /**
     * Constraint networks. Each flavor map holds, per class, either null (rules exist but nothing
     * is built) or a synchronized List of CacheEntry objects appended in build order.
     */
    protected static Map gConstraintNetworks = Collections.synchronizedMap( new HashMap() );
    /**
     * On-change networks, with the same shape as the constraint map.
     */
    protected static Map gOnChangeNetworks = Collections.synchronizedMap( new HashMap() );
    /**
     * Trigger dependency networks, selected by flavor 5 with any scope other than 4.
     */
    protected static Map gTriggerDependencyNetworks = Collections.synchronizedMap( new HashMap() );
    /**
     * Trigger action networks, selected by flavor 5 with scope 4; seeded with the same class keys
     * as the trigger dependency map and cleared alongside it.
     */
    protected static Map gTriggerActionNetworks = Collections.synchronizedMap( new HashMap() );
    /**
     * Returned live by getPropertyToExpressionMap, not copied; noteChange drops every key that
     * contains the partial key of a changed Declare Expressions rule.
     */
    protected static Map gPropertyToExpressionMap = new ConcurrentReaderHashMap();

    /**
     * Synchronized on the class object, as is getRuleReference; the map is also a synchronized map
     * in its own right.
     */
    static synchronized void putRuleReference( String aKey,
                                               ChainingRuleProcessor.DeclarativeRuleReferenceSet aDdr )
    {
        gRuleReferenceSets.put( aKey, aDdr );
    }

    /**
     * Alerts the Inference Engine of a change to an instance reported by the system pulse.
     * @param aDb Database used to open the changed instance.
     * @param aClassDef The definition of the object class in which the change occurred.
     * @param aInsKey The primary key of the changed instance.
     */
    public static void noteChange( DatabaseImpl aDb, ClassDefinition aClassDef,
                                   String aInsKey )
    {
        // Used only for the debug message; the StringMap overload dispatches on the opened page's
        // own pxObjClass.
        String instanceClass =  aClassDef.getName();

        if ( oLog.isDebugEnabled() )
            oLog.debug( "noteChange()  (via System Pulse): " + instanceClass + ", key='" + aInsKey + "'" );

        // Both failure types are logged and swallowed, so the pulse caller never sees an exception
        // from here.
        try
        {
            // A null page (no such instance) ends the call silently, and a found page is always
            // passed on as a save, never as a delete.
            ClipboardPage instancePage = aDb.open( aInsKey, false );

            if ( instancePage != null )
                InferenceEngineCacheManager.noteChange( instancePage, false, aDb.getThread() );
        }
        catch( BadClassDefinitionException bcdEx )
        {
            oLog.warn( "Bad class definition encountered in Inference Engine: " + bcdEx.getMessage(), bcdEx );
        }
        catch ( DatabaseException de )
        {
            oLog.error( "Unable to open specified instance", de );
        }
    }

    /**
     * Called when a record has changed.  If the change
     * affected a rule, we may throw away a part of the saved derivation graph.
     */
    public static void noteChange( StringMap aInstancePage, boolean aIsDelete, PRThread aThread )
    {
        // Null pages are ignored, so callers may pass the result of a lookup that found nothing.
        if (aInstancePage == null)
            return;

        String instanceClass = aInstancePage.getString( "pxObjClass" );


        // Changes to classes for which isRestrictedSystemClass is true never touch the declarative
        // caches, so they stop here before any lookup.
        if (isRestrictedSystemClass( instanceClass ))
            return;

        String className = aInstancePage.getString("pyClassName");

        // This check runs for every instance, declarative or not: a page with an empty pyClassName
        // is ignored, including a non-declarative instance that networks might reference.
        if (className.length() == 0)
            return;

        // Flavor codes match selectMap: 1 expression, 2 constraint, 3 index, 4 on-change, 5
        // trigger. The branches below pick the flavor from the rule's class.
        int flavor = 0;

        if ( instanceClass.equals( "Rule-Declare-Expressions" ) )
        {
            // Remove the property to expression cache entries matching the target property
            flavor = 1;
            String targetProperty = aInstancePage.getString( ".pyTargetProperty" );
            String pageContextPath = aInstancePage.getString( ".pyPageContextPath" );
            String pyClassName = aInstancePage.getString( "pyClassName" );

            // Combines the applies-to class, target property and page context into one fragment;
            // every cached key containing that fragment anywhere is treated as belonging to this
            // rule.
            String partialKey = InfEngUtilsImpl.generatePartialPropertyKey( pyClassName, targetProperty, pageContextPath );


            // Passing a one-element array means an empty key set gives back that array with its
            // only slot null, hence the null check in the loop; working on this snapshot lets
            // entries be removed inside the loop.
            String[] keyArray = (String[]) gPropertyToExpressionMap.keySet().toArray( new String[1] );

            for ( int k = 0; k < keyArray.length; k++ )
            {
                String mapKey = keyArray[k];
                if ( mapKey == null )
                    continue;
                // Substring test, not equality: a map key that embeds the fragment after other
                // text also matches and is removed.
                if ( mapKey.indexOf( partialKey ) >= 0 )
                {
                    gPropertyToExpressionMap.remove( mapKey );

                }
            }
        }
        else if ( instanceClass.equals( "Rule-Declare-Constraints" ) )
        {
            flavor = 2;
        }
        else if ( instanceClass.equals( "Rule-Declare-Index" ) )
        {
            flavor = 3;
        }
        else if ( instanceClass.equals( "Rule-Declare-OnChange" ) )
        {
            flavor = 4;
        }
        else if ( instanceClass.equals( "Rule-Declare-Trigger" ) )
        {
            flavor = 5;
        }
        else
        {
            // Not a declarative rule: the instance may be referenced from cached networks, so clear
            // the networks that refer to it.

            HashsetOfString classesToClear = null;

            // Flavors are tried in the order constraint, expression, on-change, trigger, and only
            // the first flavor with references gets cleared; index (3) is never checked for
            // non-declarative instances.
            if ((classesToClear = needToClearNetwork( 2,
                                                      aInstancePage,
                                                      aThread)) != null)
            {
                flavor = 2;
            }
            else if ((classesToClear = needToClearNetwork( 1,
                                                           aInstancePage,
                                                           aThread)) != null)
            {
                flavor = 1;
            }
            else if ((classesToClear = needToClearNetwork( 4,
                                                           aInstancePage,
                                                           aThread)) != null)
            {
                flavor = 4;
            }
            else if ((classesToClear = needToClearNetwork( 5,
                                                           aInstancePage,
                                                           aThread)) != null)
            {
                flavor = 5;
            }
            else
            {
                return;
            }

            // HashsetOfString exposes its raw key table, which has empty slots; each non-null slot
            // is one class whose network of the chosen flavor referenced this instance.
            for (int i = 0; i < classesToClear.keyTable.length; i++)
            {
                String theClass = classesToClear.keyTable[i];
                if (theClass != null)
                {
                    if (oLog.isInfoEnabled())
                        oLog.info( "Noting " + getFlavorName( flavor ) +
                                   " dependency network change (via rule reference) to: " + theClass );

                    clearDependencyNetwork( flavor,
                                            theClass,
                                            aThread );
                }
            }
            // Non-declarative changes end here, so the key checks below run only for declarative
            // rules.
            return;
        }

        // hasCacheEntryKey also succeeds when only an ancestor of className has a key, but the
        // clearing is always done for className itself and its descendants.
        if (hasCacheEntryKey( flavor, className, aThread ))
        {
            if (oLog.isInfoEnabled())
                oLog.info( "Noting " + getFlavorName( flavor ) + " dependency network change to: " + className );

            clearDependencyNetwork( flavor,
                                    className,
                                    aThread );
        }



        // If this is not a delete, clear the dependency net for that class.

        if (!aIsDelete)
        {
            if (oLog.isInfoEnabled())
                oLog.info( getFlavorName( flavor ) + ": New declarative rule found for: " + className );

            // For a save the class is cleared even when it had no key, because
            // clearDependencyNetwork puts className into the map with a null value; that is how a
            // class gaining its first rule of this flavor becomes known to getClassToUse. For a
            // delete, only an existing key leads to clearing.
            clearDependencyNetwork( flavor,
                                    className,
                                    aThread );

        }
    }

    /**
     * Clear all caches associated with the Inference Engine.
     */
    public static void clear()
    {
        // A null class resets every key of a flavor's map to null and also calls
        // NetworkCache.clear and empties gRuleReferenceSets, both shared by all flavors; class
        // keys survive, so networks are rebuilt on demand.
        InferenceEngineCacheManager.clearDependencyNetwork( 1,
                                                            null,
                                                            null );
        InferenceEngineCacheManager.clearDependencyNetwork( 2,
                                                            null,
                                                            null );
        InferenceEngineCacheManager.clearDependencyNetwork( 3,
                                                            null,
                                                            null );
        InferenceEngineCacheManager.clearDependencyNetwork( 4,
                                                            null,
                                                            null );
        InferenceEngineCacheManager.clearDependencyNetwork( 5,
                                                            null,
                                                            null );
    }

    /**
     * Initialize all caches associated with the Inference Engine.
     * @param aThread Thread for the current user.
     */
    public static void initializeMaps( PRThread aThread )
    {
        if (oLog.isDebugEnabled())
            oLog.debug( "Initializing declarative rule maps." );

        if (InferenceEngineBase.gDisableUpdateChangeProperties)
            oLog.infoForced( "Declarative processing: Disabling rule assembly during network creation." );

        // Each call clears and re-seeds one flavor map with null values for classes that have
        // rules, and flavor 5 also seeds the trigger action map. Index keys come from
        // initializeIndexReferenceCache. Maps lose their CacheEntry lists here, so every network
        // is rebuilt on first use.
        initializeNetMap( 1, aThread );
        initializeNetMap( 2, aThread );
        initializeNetMap( 4, aThread );
        initializeNetMap( 5, aThread );
        initializeIndexReferenceCache( aThread );
    }

    /**
     * Gets all cached expression networks applicable to a specified class for the current user.
     *
     * @param aTopLevelClass Class to return the dependency networks for.
     * @param aThread Thread for the current user.
     *
     * @return A map of non-empty dependency networks whose keys are the top-level classes, or <code>null</code>
     *         if no class was given.
     */
    public static Map getNetworksByClass ( String aTopLevelClass,
                                           PRThread aThread )
    {
        // Without a class there is nothing to match, so null is returned rather than an empty map.
        if ( aTopLevelClass == null )
            return null;

        Map networkMap = new HashMap();
        // Only expression networks (flavor 1, scope 1) are searched.
        Map mapToUse = InferenceEngineCacheManager.selectMap(1, 1);

        if ( oLog.isDebugEnabled() )
            oLog.debug( "getNetworksByClass(): Searching dependency network cache for class: " + aTopLevelClass );

        // With an empty map this array holds one null slot, but the size check below skips the
        // loop in that case.
        String[] keys = (String[]) mapToUse.keySet().toArray( new String[1] );

        boolean doEmptyProcessing = false;

        // When the class has no key of its own, getClassToUse returns a keyed ancestor or null,
        // and doEmptyProcessing widens matching to ancestors of the class. For example, class A-B
        // with only A keyed gives A, so A's network is included.
        String actualClassToUse = InferenceEngineCacheManager.getClassToUse(1, aTopLevelClass, aThread );

        if ( ( actualClassToUse == null ) ||
             ( !actualClassToUse.equals( aTopLevelClass ) ) )
        {
            doEmptyProcessing = true;
        }

        // A class unknown to the dictionary gives a null ClassInfo; the loop then adds nothing and
        // the result is an empty map.
        ClassInfo ci =
            aThread.getDictionary().getClassInfo( aTopLevelClass );

        if (mapToUse.size() > 0)
        {
            for( int keyIdx = 0; keyIdx < keys.length; keyIdx++ )
            {
                String className = keys[keyIdx];

                if (ci != null)
                {
                    // Keys without a class definition are skipped.
                    ClassDefinition cd = aThread.getDatabase().getClassDef(className);

                    if (cd != null)
                    {
                        String ruleSetName = cd.getRuleSetName();
                        RulesetList rulesetList =
                            ((PRRequestorImpl)aThread.getRequestor()).getRulesetList();

                        // Uses the requestor's ruleset list, not the authorization's, and accepts
                        // any version of the class's ruleset; classes whose ruleset is absent are
                        // left out.
                        int userRSIndex = rulesetList.indexOfAnyVersion( ruleSetName );
                        if ( userRSIndex < 0 )
                        {
                            if ( oLog.isDebugEnabled() )
                            {
                                oLog.debug( "getNetworksByClass(): User cannot access ruleset " + ruleSetName + "; skipping inclusion in network display." );
                            }
                            continue;
                        }

                        boolean matches = false;

                        if ( doEmptyProcessing )
                        {
                            ClassInfo thisCi =
                                aThread.getDictionary().getClassInfo( className );

                            // Matches the class itself or any descendant (ci.isAncestorOf); only
                            // in the widened case does it also match any ancestor of the requested
                            // class.
                            matches = ( ( aTopLevelClass.equals( className ) ) || ( ci.isAncestorOf( className ) ) || ( thisCi.isAncestorOf( aTopLevelClass ) ) );
                        }
                        else
                        {
                            matches = ( ( aTopLevelClass.equals( className ) ) || ( ci.isAncestorOf( className ) ) );
                        }

                        if ( matches )
                        {
                            // If the dependency network hasn't been built yet, build it now.

                            if ( ! InferenceEngineCacheManager.hasCacheEntryValue(1, className, aThread ) )
                                InferenceEngineCacheManager.readDeclarativeRules(className, aThread, 1);

                            // The network is built on demand when no matching one exists, then
                            // fetched for the requestor's ruleset list; networks without defined
                            // designations are left out.
                            DependencyNetwork dn = (DependencyNetwork) InferenceEngineCacheManager.getDependencyNetwork(1,
                                                                                                                        1,
                                                                                                                        className,
                                                                                                                        aThread );

                            if ((dn != null) && (dn.hasDefinedDesignations()))
                                networkMap.put( className, dn );
                        }
                    }
                }
            }

        }
        return networkMap;
    }

    /**
     * Retrieve the dependency network for a specified class, flavor and scope, matching the ruleset list of the
     * current requestor.
     * @param aFlavor  Indicates which type of flavor of dependency network to return.
     * @param aScope  Within flavor, selects the main dependency network or the action network.
     * @param aTopLevelClass Class to return the dependency network for.
     * @param aThread Thread for the current user.
     *
     * @return The dependency network, or <code>null</code> if none with designations was found.
     */
    public static BasicDependencyNetwork getDependencyNetwork ( int aFlavor,
                                                                int aScope,
                                                                String aTopLevelClass,
                                                                PRThread aThread )
    {
        // Supplies the requestor's ruleset list; given null, the five-argument form would instead
        // fall back to the authorization's rule sets.
        return getDependencyNetwork(aFlavor, aScope, aTopLevelClass, aThread,
                                    ((PRRequestorImpl)aThread.getRequestor()).getRulesetList() );
    }


    /**
     * Retrieve the dependency network for a specified class, flavor and scope.
     * @param aFlavor  Indicates which type of flavor of dependency network to return.
     * @param aScope  Within flavor, selects the main dependency network or the action network.
     * @param aTopLevelClass Class to return the dependency network for.
     * @param aThread Thread for the current user.
     * @param ruleset Ruleset list to match; if <code>null</code>, the requestor's authorized rulesets are used.
     *
     * @return The dependency network, or <code>null</code> if none with designations was found.
     */
    public static BasicDependencyNetwork getDependencyNetwork ( int aFlavor,
                                                                int aScope,
                                                                String aTopLevelClass,
                                                                PRThread aThread, RulesetList ruleset )
    {
        if ( aTopLevelClass == null )
            return null;

        // Get network for this flavor and scope

        Map mapToUse = InferenceEngineCacheManager.selectMap(aFlavor, aScope);

        if ( oLog.isDebugEnabled() )
            oLog.debug( "getDependencyNetwork(): Searching dependency network cache for class: " + aTopLevelClass );

        // An explicit list wins; null falls back to the ruleset list of the requestor's
        // authorization.
        RulesetList rsList = ruleset;
        if (rsList == null) {
            rsList = ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getRuleSets();
        }


        List depNets = null;

        // Only the exact class key is read and no ancestor is tried here, so callers that want
        // parent networks must resolve the class first. A key seeded with null (rules exist but
        // are not built) also gives null.
        depNets = (List) mapToUse.get( aTopLevelClass );

        if ( depNets == null )
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "getDependencyNetwork(): Dependency network value not found for: " + aTopLevelClass + " or its parents." );

            return null;
        }

        // Takes the network of the first CacheEntry whose ruleset list equals rsList; the result
        // is null when none matches or when the matching network is no longer in NetworkCache.
        BasicDependencyNetwork dn = (BasicDependencyNetwork) InferenceEngineCacheManager.getElementByRuleSetList( depNets, rsList );

        if ( ( dn != null ) &&
            ( dn.hasDefinedDesignations() ) )
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( getFlavorName(aFlavor) + ": Dependency network found for class " + aTopLevelClass +
                          " matching user ruleset list '" + rsList.toString() );
        }
        else
        {
            if ( dn == null )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "No dependency network found for class " + aTopLevelClass );
            }
            else if ( oLog.isDebugEnabled() )
                oLog.debug( "Empty dependency network found for class " + aTopLevelClass );

            // Empty networks are reported as absent, so callers see null rather than a network
            // without designations.
            dn = null;
        }

        return dn;
    }

    /**
     * Check whether there is an entry for a dependency network for a specified class (or one of its parents) and flavor.
     * @param aFlavor  Indicates which type of flavor of dependency network to check for.
     * @param aClassName Class to check cache entry key for.
     * @param aThread Thread for the current user. Needed to look up parent classes.
     *
     * @return Whether an entry, possibly with an empty list, was found for this class and flavor.
     */
    public static final boolean hasCacheEntryKey ( int aFlavor,
                                                   String aClassName,
                                                   PRThread aThread )
    {
        // Key-only check: true as soon as the class or an ancestor appears in the flavor map, even
        // while its value is still null.
        boolean result = InferenceEngineCacheManager.hasCacheEntry(aFlavor, aClassName, aThread, false);

        if ( oLog.isDebugEnabled() )
            oLog.debug( "hasCacheEntryKey() for " + getFlavorName(aFlavor) + " returning " + result + " for " + aClassName );

        return result;
    }

    /**
     * Check whether a built dependency network matching the user's ruleset list exists for a specified class
     * (or one of its parents) and flavor.
     * @param aFlavor  Indicates which type of flavor of dependency network to check for.
     * @param aClassName Class to check cache entry for.
     * @param aThread Thread for the current user. Needed to look up parent classes.
     *
     * @return Whether a matching network was found for this class and flavor.
     */
    public static final boolean hasCacheEntryValue ( int aFlavor,
                                                     String aClassName,
                                                     PRThread aThread )
    {
        // Value check: the resolved class needs a stored list with an entry that matches the
        // authorization's rule sets and is still present in NetworkCache.
        boolean result = InferenceEngineCacheManager.hasCacheEntry( aFlavor, aClassName, aThread, true );

        if ( oLog.isDebugEnabled() )
            oLog.debug( "hasCacheEntryValue() for " + getFlavorName(aFlavor) + " returning " + result + " for " + aClassName );

        return result;
    }

    /**
     * Get the class within the class hierarchy of the supplied class that has an entry in the cache of the given flavor.
     * @param aFlavor Corresponds to a Rule-Declare- subclass for an inference network flavor
     * @param aClassName Class to start looking from.
     * @param aThread Thread for the current user, needed to look up class hierarchy.  May be passed as null but
     *                 parent-type lookups will then not work.
     * @return The matching class, or <code>null</code> if none was found.
     */

    public static final String getClassToUse (int aFlavor, String aClassName, PRThread aThread )
    {
        String classToUse = null;

        // Uses scope 1, so for triggers only the dependency map is consulted.
        Map mapToUse = InferenceEngineCacheManager.selectMap(aFlavor);

        // The class's own key wins over any ancestor, even when its value is null.
        if (mapToUse.containsKey( aClassName ))
            return aClassName;

        // Without a thread there is no class hierarchy, so only the exact key can match.
        if (aThread != null)
        {
            String parentClassName = null;

            ClassDefinition classDef = aThread.getDatabase().getClassDef( aClassName );

            if (classDef != null)
            {
                Iterator ancestorIter = classDef.getAncestorIter();

                // Ancestors are tried in the order getAncestorIter yields them, and the first
                // keyed one is returned. For A-B-C with keys for A and A-B, A-B is returned if the
                // iterator yields it before A.
                while (ancestorIter.hasNext())
                {
                    ClassDefinition ancestor = (ClassDefinition)ancestorIter.next();
                    parentClassName = ancestor.getName();
                    if ( oLog.isDebugEnabled() )
                        oLog.debug( "Checking " + parentClassName );

                    if (mapToUse.containsKey( parentClassName ))
                    {
                        classToUse = parentClassName;
                        break;
                    }
                }
            }
        }

        // Null means neither the class nor any ancestor has a key in this flavor's map.
        return ( classToUse );
    }

    /**
     * Finds the classes whose dependency networks of the given flavor reference the changed instance.
     * @return The classes to clear, or <code>null</code> if there are none.
     */
    protected static HashsetOfString needToClearNetwork( int aFlavor, StringMap aInstancePage, PRThread aThread )
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug( "needToClearNetwork() " + getFlavorName(aFlavor) + ": For changed instance " + aInstancePage.getString("pzInsKey") );
        }

        // Without a public API object on the thread nothing is looked up, and null is returned
        // just as for no references.
        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        if (pega == null)
            return null;

        HashsetOfString classesToClear = null;

        // The key is derived from the changed instance page; a hit in gRuleReferenceSets lists the
        // flavor and class of each network that referenced it.
        String key = ChainingRuleProcessor.DeclarativeRuleReferenceSet.createKey( aInstancePage, aThread, false );
        ChainingRuleProcessor.DeclarativeRuleReferenceSet classSet = (ChainingRuleProcessor.DeclarativeRuleReferenceSet) gRuleReferenceSets.get( key );

        if (classSet != null)
        {
            Iterator i = classSet.getReferences().iterator();

            while (i.hasNext())
            {
                ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association assoc = (ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association) i.next();

                // Associations of other flavors are ignored, and the set is created lazily so that
                // null keeps meaning no match.
                if (assoc.getFlavor() == aFlavor)
                {
                    if (classesToClear == null)
                        classesToClear = new HashsetOfString();

                    classesToClear.add( assoc.getClassName() );
                }
            }
        }
        else
        {
            if (oLog.isDebugEnabled())
                oLog.debug( "needToClearNetwork(): No match found in gRuleReferences" );
        }

        if (oLog.isDebugEnabled())
            oLog.debug( "needToClearNetwork(): " + ((classesToClear != null) ? classesToClear.toString() : "(none)" ) + " for instance " + aInstancePage.getString("pzInsKey") );

        return classesToClear;
    }

    /**
     * Get the expression networks that contain a reference to a specified property.
     * @param aClassName Class name to look at.
     * @param aPropertyName Property name to look up in each expression network.
     * @param aThread Thread for the current user (used to verify ruleset access).
     */
    public static Map findPropertyInExpressionNetworks  (String aClassName,
                                                         String aPropertyName,
                                                         PRThread aThread)
    {
        // Ruleset access is checked against the authorization's rule sets, while
        // getDependencyNetwork below matches against the requestor's own ruleset list.
        RulesetList rsList =
                        ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getRuleSets();

        Map networkMap = new HashMap();

        Set keySet = gExpressionNetworks.keySet();
        // toArray() without an argument returns a zero-length array for an empty map, so there are
        // no null slots to skip.
        Object[] keys = keySet.toArray();

        for( int idx = 0; idx < keys.length; idx++ )
        {
            String classKey = (String)keys[idx];

            ClassDefinition cd = aThread.getDatabase().getClassDef(classKey);

            if (cd != null)
            {
                String ruleSetName = cd.getRuleSetName();

                int userRSIndex = rsList.indexOfAnyVersion( ruleSetName );
                if ( userRSIndex < 0 )
                {
                    if ( oLog.isDebugEnabled() )
                    {
                        oLog.debug( "findPropertyInExpressionNetworks(): User cannot access ruleset " + ruleSetName + "; skipping inclusion in network display." );
                    }
                    continue;
                }

                // If the dependency network hasn't been built yet, build it now.

                if ( ! InferenceEngineCacheManager.hasCacheEntryValue(1, classKey, aThread ) )
                    InferenceEngineCacheManager.readDeclarativeRules(classKey, aThread, 1);

                // Classes are built on demand just above, so calling this method can populate the
                // expression cache as a side effect.
                DependencyNetwork dn = (DependencyNetwork)getDependencyNetwork( 1,
                                                                                1,
                                                                                classKey,
                                                                                aThread );
                if ( ( dn != null ) &&
                     ( dn.hasDefinedDesignations() ) )
                {
                    // A network is included only when it holds a designation for the given class
                    // and property, looked up by those keys.
                    VariableDesignation vd = dn.getVariableDesignationByKeys( aThread, aClassName, aPropertyName );
                    if ( vd != null )
                        networkMap.put( classKey, dn );
                }
            }
        }
        return networkMap;
    }

    /**
     * Returns the live map, so callers' changes go straight into the cache.
     */
    public static Map getPropertyToExpressionMap()
    {
        return gPropertyToExpressionMap;
    }

    /**
     * Each of these getters returns a shallow copy made under the class lock: adding or removing
     * keys on the copy leaves the cache alone, but the CacheEntry lists inside are the cache's own
     * objects.
     */
    public static synchronized Map getExpressionNetworkMap()
    {
        return new HashMap( gExpressionNetworks );
    }

    public static synchronized Map getConstraintNetworkMap()
    {
        return new HashMap( gConstraintNetworks );
    }

    public static synchronized Set getVariableDesignationClassMap()
    {
        return new HashSet( gVariableDesignationClasses );
    }

    public static synchronized Map getOnChangeNetworkMap()
    {
        return new HashMap( gOnChangeNetworks );
    }

    public static synchronized Map getTriggerDependencyNetworkMap()
    {
        return new HashMap( gTriggerDependencyNetworks );
    }

    public static synchronized Map getTriggerActionNetworkMap()
    {
        return new HashMap( gTriggerActionNetworks );
    }

    /**
     * Synchronized on the class like putRuleReference; returns null when no reference set exists
     * for the key.
     */
    static synchronized ChainingRuleProcessor.DeclarativeRuleReferenceSet getRuleReference( String aKey )
    {
        return (ChainingRuleProcessor.DeclarativeRuleReferenceSet) gRuleReferenceSets.get( aKey );
    }

    /**
     * Get a copy of the index cache entry for a class (or its closest cached parent) matching the user's ruleset list.
     * @return A copy of the matching entry, an empty entry if none matches, or <code>null</code> if the class has no cache list.
     */
    public static IndexEntry getIndexReferencesForClass( String aTopLevelClass, PRThread aThread )
    {
        RulesetList rsList =
                        ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getRuleSets();

        // Resolves the class or its first keyed ancestor in the index map.
        String classToUse = getClassToUse( 3, aTopLevelClass, aThread );

        if ( classToUse == null )
            return null;

        // A key seeded with null means index rules exist but nothing is built, and the caller gets
        // null just as for an unknown class.
        List l = (List) gIndexReferenceCache.get( classToUse );

        if ( l == null )
            return null;

        IndexEntry indexEntry = (IndexEntry) getElementByRuleSetList( l, rsList );

        // Callers get a new IndexEntry built from the cached one; when no entry matches the user's
        // rule sets, an empty IndexEntry is returned instead of null.
        if ( indexEntry != null )
            return new IndexEntry( indexEntry );

        return new IndexEntry();
    }


    protected static final Map selectMap ( int aFlavor )
    {
        // Defaults to scope 1, which for flavor 5 is the trigger dependency map.
        return InferenceEngineCacheManager.selectMap(aFlavor, 1);
    }

    /**
     * Pick cache based on flavor and scope.
     * @param aFlavor The rule declaration flavor: 1 expression, 2 constraint, 3 index, 4 onchange, 5 trigger.
     * @param aScope For triggers, 4 selects the action networks; otherwise the dependency networks are used.
     * @return A map corresponding to a network cache for a Rule-Declare- subclass.
     */
    protected static final Map selectMap ( int aFlavor, int aScope )
    {
        Map result;

        // Flavor 3 ignores the scope, so addDependencyNetwork(3, 2, ...) lands in the index cache;
        // any flavor number outside 1 to 5 throws InvalidParameterException.
        if ( aFlavor == 1 )
            result = gExpressionNetworks;
        else if ( aFlavor == 2 )
            result = gConstraintNetworks;
        else if ( aFlavor == 4 )
            result = gOnChangeNetworks;
        else if ( aFlavor == 5 )
        {
            if ( aScope == 4 )
                result = gTriggerActionNetworks;
            else
                result = gTriggerDependencyNetworks;
        }
        else if ( aFlavor == 3 )
            result = gIndexReferenceCache;
        else
            throw new InvalidParameterException( "Invalid flavor: " + aFlavor );

        return result;
    }


  /**
     * Selects the cache of a specified flavor and checks for data or key presence for a requested class.
     * If the class itself has no entry, the closest parent class with an entry is used.
     *
     * @param aFlavor   Indicates which type of flavor of dependency network to check for.
     * @param aClassName  Class name to look for.  If it isn't found in the map, parent classes are checked up the chain.
     * @param aThread  Thread for the current user, needed to look up class hierarchy.  May be passed as null but
     *                 parent-type lookups will then not work.  If set, and value is to be verified, it is also used to verify against the requestor's rulesetlist.
     * @param aValueRequired  Whether a built network is required, rather than only a key.
     * @return Returns whether or not a value or a value key is present.
     */
    private static final boolean hasCacheEntry( int aFlavor,
                                                String aClassName,
                                                PRThread aThread,
                                                boolean aValueRequired )
    {
        String className = aClassName;

        // Uses scope 1, so trigger lookups check the dependency map, not the action map.
        Map mapToUse = InferenceEngineCacheManager.selectMap(aFlavor);

        if ( className == null )
            return false;

        // Rule-Declare-Index itself does not show up in the index map
        if ( ( aFlavor == 3 ) &&
            ( "Rule-Declare-Index".equals( aClassName ) ) )
        {
            // The index rule class itself never counts as having an index cache, whatever the map
            // holds.
            return false;
        }

        // These classes report false in both key mode and value mode.
        if (isRestrictedSystemClass(className))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug( "hasCacheEntry(): returning false for all system classes, " +
                            "including:  " + className );
            }
            return false;
        }


        List rsEntries = null;

        // containsKey tells a key with a null value (rules exist, not built) apart from no key at
        // all.
        boolean contains = mapToUse.containsKey( className );

        if ( contains )
        {
            rsEntries = (List) mapToUse.get( className );
        }
        else
        {
            // Without a thread the hierarchy cannot be walked, so a class that is not itself keyed
            // counts as absent.
            if ( aThread == null )
            {
                if ( oLog.isDebugEnabled() )
                {
                    oLog.debug( "hasCacheEntry(): No thread specified" );
                }

                return false;
            }

            ClassDefinition classDef = aThread.getDatabase().getClassDef( className );

            String parentClassName = null;

            if ( classDef != null )
            {
                Iterator ancestorIter = classDef.getAncestorIter();

                while ( ancestorIter.hasNext() )
                {
                    ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();

                    parentClassName = ancestor.getName();

                    contains = mapToUse.containsKey( parentClassName );
                    if ( contains )
                    {
                        if ( oLog.isDebugEnabled() )
                            oLog.debug( "hasCacheEntry(): Using map for " + parentClassName );

                        rsEntries = (List) mapToUse.get( parentClassName );
                        // From here on className names the ancestor whose entry is used, and the
                        // logging below reports that ancestor.
                        className = parentClassName;
                        break;
                    }
                }
            }

            if ( !contains )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "hasCacheEntry(): Map not found for: " + className + " or its parents." );
                return false;
            }
        }


        // Key mode stops here and returns true even when rsEntries is null.
        if ( aValueRequired == false ) // Just testing for the key
        {
            return true;
        }

        // With no thread there is no requestor to compare rule sets with, so any stored list
        // counts as built.
        if ( aThread == null )
        {
            if ( rsEntries != null )

            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "hasCacheEntry(): returning true for built entry:  " + className );
                return true;
            }
            else
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "hasCacheEntry(): returning false for unbuilt entry:  " + className );
                return false;
            }
        }

        if ( rsEntries == null )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "hasCacheEntry(): returning false for unbuilt entry:  " + className );
            }
            return false;
        }

        RulesetList rsList = null;

        if ( aThread != null )
        {
            // Only reached with a thread; matching uses the authorization's rule sets.
            rsList = ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getRuleSets();
        }

        if ( oLog.isDebugEnabled() )
            oLog.debug( "hasCacheEntry(): Searching " + className + " for match of user's ruleset list: " + rsList.toString( true ) );

        // Null covers two cases: no entry with an equal ruleset list, or a matching entry whose
        // network clearFromNetworkCache already removed from NetworkCache. Either way the caller
        // rebuilds.
        NetworkCacheEntry nce = InferenceEngineCacheManager.getElementByRuleSetList( rsEntries, rsList );

        if ( nce != null )
        {
            return true;
        }
        else
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "hasCacheEntry(): Dependency network entry not found for: " + className + " matching user's ruleset list: " + rsList.toString( true ) );

            return false;
        }
    }
    /**
     * Construct a list of all properties that are relevant in the context of a given class, by traversing class hierarchy
     * up to base level.  The properties are indexed in the map by their unqualified name, in order to facilitate matching
     * properties when assigning values to local variables.
     * @param topLevelClass  Class-specific context in which to look for properties.
     * @param aThread Thread for the current user needed to look up classes and ruleset information.  The requestor will be used to
     *                determine availability to this user.
     * @return A map of VariableDescription objects where each entry is a collection of properties having the same simple (unqualified) name.
     */
    static Map getVariableDescriptions( String topLevelClass, PRThread aThread )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "getVariableDescriptions: " + topLevelClass );
        }

        // Results of all five flavors go into one map keyed by the name from removeSubscript; each
        // value is a Set of VariableDescription objects, so the same name from different classes
        // or flavors shares one bucket.
        Map resultList = new HashMap();

        // Flavors run in the order 1, 2, 3, 4, 5; skipping of already-added paths or purposes
        // happens only within one flavor's call, not across flavors.
        findVariableDescriptions( 1, resultList, topLevelClass, aThread );
        findVariableDescriptions( 2, resultList, topLevelClass, aThread );
        findVariableDescriptions( 3, resultList, topLevelClass, aThread );
        findVariableDescriptions( 4, resultList, topLevelClass, aThread );
        findVariableDescriptions( 5, resultList, topLevelClass, aThread );

        return resultList;
    }

    /** Returns true when class name or one of its ancestors is found in variable description classes */
    static boolean containsClass ( String aClassName,
                                   PRThread aThread )
    {
        boolean res = false;
        // These classes are never reported, even if they are listed in the set.
        if ( isRestrictedSystemClass( aClassName ) )
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "containsClass returning " + res + " for all system classes, including:  " + aClassName );
            return false;
        }

        // Direct hit first, then each ancestor in getAncestorIter order; the first ancestor found
        // ends the search.
        if (InferenceEngineCacheManager.gVariableDesignationClasses.contains( aClassName ) )
        {
            res = true;
        }
        else if ( aThread != null )
        {
            String parentClassName = aClassName;

            if ( oLog.isDebugEnabled() )
                oLog.debug( "containsClass: Checking " + parentClassName );

            ClassDefinition classDef = aThread.getDatabase().getClassDef( aClassName );

            if ( classDef != null )
            {
                Iterator ancestorIter = classDef.getAncestorIter();

                while ( ancestorIter.hasNext() )
                {
                    ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();

                    parentClassName = ancestor.getName();

                    if ( oLog.isDebugEnabled() )
                        oLog.debug( "containsClass: Checking " + parentClassName );

                    if (InferenceEngineCacheManager.gVariableDesignationClasses.contains( parentClassName ))
                    {
                        res = true;
                        break;
                    }
                }
            }
            else
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "containsClass: Class def not found." );

            }
        }
        else
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "containsClass has no Thread to use" );
        }

        if ( oLog.isDebugEnabled() )
            oLog.debug( "containsClass: returning " + res + " for:  " + aClassName );
        return res;
    }

    private static final NetworkCacheEntry getElementByRuleSetList( List aSourceList,
                                                                    RulesetList aRsList )
    {
        // An empty list gives null without touching NetworkCache.
        if ( aSourceList.size() > 0 )
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "getElementByRuleSetList(): Looking for [" + aRsList.getLocale() + "] " + aRsList.toString( true ) );

            // Works on an array copy, so changes to the list during the scan do not affect it;
            // null slots are skipped.
            CacheEntry[] ceList = (CacheEntry[]) aSourceList.toArray( new CacheEntry[1] );

            if ( ceList.length > 0 )
            {
                for ( int idx = 0; idx < ceList.length; idx++ )
                {
                    CacheEntry ce = ceList[idx];

                    if ( ce != null )
                    {
                        RulesetList depRulesetList = ce.mRulesetList;

                        if ( oLog.isDebugEnabled() )
                        {
                            oLog.debug( "getElementByRuleSetList(): Comparing to [" + depRulesetList.getLocale() + "] " + depRulesetList.toString( true ) );
                        }

                        // The first equal list in insertion order wins; addDependencyNetwork
                        // appends, so the earliest stored network for a ruleset list is the one
                        // returned.
                        if ( InferenceEngineCacheManager.rsListEquals( aRsList, depRulesetList ) )
                        {
                            // If this network was removed from NetworkCache, null is returned here
                            // without trying later entries.
                            NetworkCacheEntry nce = NetworkCache.getEntry( ce.mEntryKey );

                            if ( oLog.isDebugEnabled() )
                                oLog.debug( "getElementByRuleSetList(): Found dependency network with matching ruleset list" );

                            return nce;
                        }
                        else if ( oLog.isDebugEnabled() )
                            oLog.debug( "getElementByRuleSetList(): Current entry doesn't match request." );
                    }
                }
            }
            else if ( oLog.isDebugEnabled() )
                oLog.debug( "getElementByRuleSetList(): No entries found in list." );
        }
        else if ( oLog.isDebugEnabled() )
            oLog.debug( "getElementByRuleSetList(): No entries found in list." );

        return null;
    }

    /**
     * Dump the network data, using a translated format to be viewed on Explorer.
     * @return A list of maps, where each map is one row in the network explorer display.
     */

    static List dumpNetwork( int aFlavor )
    {
        // Every row is a TreeMap with the same keys (accessCount, topLevelClassName, declType,
        // rsList, className, instanceKey, inputs, outputs), all holding strings, so the display
        // can treat rows alike.
        List l = new LinkedList();

        if ( aFlavor == 3 )
        {
            // An empty index cache gives an empty list, which also avoids the one-null-slot array
            // that toArray returns for an empty key set.
            if ( InferenceEngineCacheManager.gIndexReferenceCache.size() == 0 )
            {
                return l;
            }

            String[] tlcArray = (String[]) InferenceEngineCacheManager.gIndexReferenceCache.keySet().toArray( new String[1] );

            if ( InferenceEngineCacheManager.gIndexReferenceCache.size() > 0 )
            {
                for ( int tlcIdx = 0; tlcIdx < tlcArray.length; tlcIdx++ )
                {
                    String tlc = tlcArray[tlcIdx];

                    List dnList = (List) InferenceEngineCacheManager.gIndexReferenceCache.get( tlc );

                    // Keys seeded with null have no network yet and produce no rows.
                    if ( ( dnList != null ) &&
                         ( dnList.size() > 0 ) )
                    {
                        CacheEntry[] ceList = (CacheEntry[]) dnList.toArray( new CacheEntry[1] );

                        if ( ceList.length != 0 )
                        {
                            for ( int ceIdx = 0; ceIdx < ceList.length; ceIdx++ )
                            {
                                CacheEntry ce = ceList[ceIdx];

                                if ( ce != null )
                                {
                                    // Index networks live in NetworkCache as IndexEntry objects; a
                                    // missing one is skipped.
                                    IndexEntry ice = (IndexEntry) NetworkCache.getEntry( ce.mEntryKey );

                                    if ( ice != null )
                                    {

                                        Iterator icIter = ice.keySet().iterator();

                                        while ( icIter.hasNext() )
                                        {
                                            String icKey = (String) icIter.next();
                                            IndexVariableDescription ivd =
                                                (IndexVariableDescription) ice.get( icKey );

                                            // One row per indexed property path: inputs is the
                                            // number of purposes recorded for it, and outputs is
                                            // always zero.
                                            Map idxInfo = new TreeMap();
                                            idxInfo.put( "accessCount", Long.toString( ivd.getAccessCount() ) );
                                            idxInfo.put( "topLevelClassName", tlc );
                                            idxInfo.put( "declType", getFlavorName( aFlavor ) );
                                            idxInfo.put( "rsList", ce.mRulesetList.toString() );
                                            idxInfo.put( "className", ivd.getClassName() );
                                            idxInfo.put( "instanceKey", ivd.getPropertyPath() );
                                            idxInfo.put( "inputs", Integer.toString( ivd.purposeMapSize() ) );
                                            idxInfo.put( "outputs", "0" );
                                            l.add( idxInfo );
                                            // The borrowed array goes back to ObjectArrayFactory
                                            // in the finally block even if a lookup below throws;
                                            // slots left null are skipped.
                                            Object[] purposes =
                                                (Object[]) ObjectArrayFactory.acquire( ivd.purposeMapSize() );

                                            try
                                            {
                                                ivd.purposeMapToKeyArray( purposes );

                                                for ( int idx = 0; idx < purposes.length; idx++ )
                                                {
                                                    String purpose = (String) purposes[idx];

                                                    if ( purpose != null )
                                                    {
                                                        IndexDefinition def = ivd.getFromPurpose( purpose );
                                                        // One extra row per purpose, showing the index
                                                        // definition's class and rule key, with the count of
                                                        // its property mappings as inputs and zero as access
                                                        // count.
                                                        Map defInfo = new TreeMap();
                                                        defInfo.put( "accessCount", "0" );
                                                        defInfo.put( "topLevelClassName", tlc );
                                                        defInfo.put( "declType", getFlavorName( aFlavor ) );
                                                        defInfo.put( "rsList", ce.mRulesetList.toString() );
                                                        defInfo.put( "className", def.getObjectClass() );
                                                        defInfo.put( "instanceKey", def.getRuleKey() );
                                                        defInfo.put( "inputs", Integer.toString( def.getPropertyMappings().size() ) );
                                                        defInfo.put( "outputs", "0" );
                                                        l.add( defInfo );
                                                    }
                                                }
                                            }
                                            finally
                                            {
                                                ObjectArrayFactory.release( purposes );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Uses scope 1, so trigger flavors dump only dependency networks, not action networks.
            Map networkMap = InferenceEngineCacheManager.selectMap( aFlavor );

            String[] tlcArray = (String[]) networkMap.keySet().toArray( new String[1] );

            if ( networkMap.size() > 0 )
            {
                for ( int tlcIdx = 0; tlcIdx < tlcArray.length; tlcIdx++ )
                {
                    String tlc = tlcArray[tlcIdx];

                    List dnList = (List) networkMap.get( tlc );

                    if ( ( dnList != null ) &&
                         ( dnList.size() > 0 ) )
                    {
                        CacheEntry[] ceList = (CacheEntry[]) dnList.toArray( new CacheEntry[1] );

                        if ( ceList.length != 0 )
                        {
                            for ( int ceIdx = 0; ceIdx < ceList.length; ceIdx++ )
                            {
                                CacheEntry ce = ceList[ceIdx];

                                if ( ce != null )
                                {
                                    DependencyNetwork dn = (DependencyNetwork) NetworkCache.getEntry( ce.mEntryKey );
                                    // An entry no longer in the NetworkCache is skipped.
                                    if ( dn == null )
                                        continue;
                                    // First, one row per rule designation; inputs and outputs are
                                    // counted only for ChainingRuleDesignation instances, and
                                    // otherwise both stay zero.
                                    Map crdMap = dn.getChainingRuleDesignations();

                                    // for each chaining rule

                                    Iterator crdIter = crdMap.keySet().iterator();

                                    while ( crdIter.hasNext() )
                                    {
                                        Map crdInfo = new TreeMap();
                                        String crdKey = (String) crdIter.next();

                                        RuleDesignation rd = (RuleDesignation)crdMap.get( crdKey );

                                        crdInfo.put( "accessCount", Long.toString( rd.getAccessCount() ) );
                                        crdInfo.put( "topLevelClassName", tlc );
                                        crdInfo.put( "declType", getFlavorName( aFlavor ) );
                                        crdInfo.put( "rsList", ce.mRulesetList.toString() );
                                        crdInfo.put( "className", rd.getRuleClassName() );
                                        crdInfo.put( "instanceKey", rd.getRuleKey() );

                                        int numInputs = 0;
                                        int numOutputs = 0;

                                        if ( rd instanceof ChainingRuleDesignation )
                                        {
                                            ChainingRuleDesignation crd = (ChainingRuleDesignation) rd;
                                            numInputs = crd.getInputVariables().size();
                                            numOutputs = crd.getOutputVariables().size();
                                        }

                                        crdInfo.put( "inputs", Integer.toString( numInputs ) );
                                        crdInfo.put( "outputs", Integer.toString( numOutputs ) );
                                        l.add( crdInfo );
                                    }

                                    // for each variable

                                    Map varMap = dn.getVariableDesignations();

                                    // Then one row per variable designation of the same network;
                                    // topLevelClassName is the cache key, which can differ from
                                    // the network's own top-level class after readDeclarativeRules
                                    // relabels it.
                                    Iterator varIter = varMap.keySet().iterator();

                                    while ( varIter.hasNext() )
                                    {
                                        Map varInfo = new TreeMap();
                                        String varKey = (String) varIter.next();

                                        VariableDesignation vd = (VariableDesignation)varMap.get( varKey );

                                        varInfo.put( "accessCount", Long.toString( vd.getAccessCount() ) );
                                        varInfo.put( "declType", getFlavorName( aFlavor ) );
                                        varInfo.put( "rsList", ce.mRulesetList.toString() );
                                        varInfo.put( "topLevelClassName", tlc );
                                        varInfo.put( "className", vd.getClassName() );
                                        varInfo.put( "instanceKey", vd.getPropertyPath() );

                                        // inputs are the rules that compute the property, outputs the rules that use it

                                        int numInputs = vd.getRulesThatCompute().size();
                                        varInfo.put( "inputs", Integer.toString( numInputs ) );

                                        int numOutputs = vd.getRulesThatUse().size();
                                        varInfo.put( "outputs", Integer.toString( numOutputs ) );
                                        l.add( varInfo );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return l;
    }

    /**
     * Adds one flavor's variable descriptions for a class and each of its ancestors to
     * aResultList; entries found on a more specific class are kept in preference to the same path
     * or purpose on an ancestor.
     */
    private static final void findVariableDescriptions( int aFlavor,
                                                        Map aResultList,
                                                        String topLevelClass,
                                                        PRThread aThread )
    {
        DependencyNetwork depNet = null;

        String className = topLevelClass;

        className = topLevelClass;

        // Index flavor: walks the class and then every ancestor, merging descriptions from
        // IndexEntry copies.
        if (aFlavor == 3)
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "findVariableDescriptions(): [Index cache] Looking for class and its ancestors: " + className );

            // An empty class name adds nothing.
            if ( className.length() > 0 )
            {
                ClassDefinition classDef = aThread.getDatabase().getClassDef( className );

                Iterator ancestorIter = null;

                if ( classDef != null )
                {
                    ancestorIter = classDef.getAncestorIter();
                }

                // Purposes already taken from a more specific class; such a purpose is not added
                // again from an ancestor.
                HashsetOfString processedPurposes = new HashsetOfString();

                do
                {
                    if ( oLog.isDebugEnabled() )
                        oLog.debug( "findVariableDescriptions(): Processing " + className );


                    IndexEntry indexCache = (IndexEntry) InferenceEngineCacheManager.getIndexReferencesForClass( className, aThread );

                    if (indexCache != null)
                    {
                        if ( oLog.isDebugEnabled() )
                            oLog.debug( "findVariableDescriptions(): Index cache found for: " + className + "; adding variable changes." );

                        Collection indexList = indexCache.values();

                        // With an empty entry this array has one null slot, which the null check
                        // below skips.
                        VariableDescription[] indexArray = (VariableDescription[]) indexList.toArray( new VariableDescription[1] );

                        HashsetOfString purposesForClass = new HashsetOfString();

                        for ( int indexIdx = 0; indexIdx < indexArray.length; indexIdx++ )
                        {
                            VariableDescription varDescription = indexArray[indexIdx];

                            if ( varDescription != null )
                            {
                                IndexVariableDescription indexVarDesc = (IndexVariableDescription)varDescription;

                                if ( oLog.isDebugEnabled() )
                                    oLog.debug("findVariableDescriptions(): Processing " + indexVarDesc.getPropertyPath() );

                                Object[] purposes =
                                    (Object[]) ObjectArrayFactory.acquire( indexVarDesc.purposeMapSize() );

                                // Becomes true as soon as any purpose not yet processed is found,
                                // whatever its availability, and decides whether the description
                                // is added.
                                boolean add = false;

                                try
                                {
                                    indexVarDesc.purposeMapToKeyArray( purposes );

                                    if ( indexVarDesc.purposeMapSize() > 0 )
                                    {
                                        purposeloop:
                                        for ( int idx = 0; idx < purposes.length; idx++ )
                                        {
                                            String purpose = (String) purposes[idx];

                                            if ( purpose != null )
                                            {
                                                // skip this purpose if already processed
                                                if ( processedPurposes.contains( purpose ) )
                                                {
                                                    if ( oLog.isDebugEnabled() )
                                                        oLog.debug( "findVariableDescriptions(): " + purpose + " already processed.");
                                                }
                                                else
                                                {
                                                    add = true;

                                                    IndexDefinition def = indexVarDesc.getFromPurpose( purpose );

                                                    if ( def != null )
                                                    {
                                                        String availability = def.getAvailability();

                                                        // A BLOCKED purpose is dropped from this description
                                                        // but still counted as processed, so ancestors
                                                        // cannot supply it. A NO purpose is dropped and
                                                        // skipped, which leaves ancestors free to provide
                                                        // that purpose.
                                                        if ( availability.equalsIgnoreCase( "BLOCKED" ) )
                                                        {
                                                            indexVarDesc.removeFromPurpose( purpose );
                                                        }
                                                        else if ( availability.equalsIgnoreCase( "NO" ) )
                                                        {
                                                            indexVarDesc.removeFromPurpose( purpose );
                                                            continue purposeloop;
                                                        }

                                                        // otherwise we're good to go
                                                        add = true;

                                                        // Recorded per class and merged into
                                                        // processedPurposes only after the class is
                                                        // finished, so two descriptions of the same class
                                                        // that share a purpose are both kept.
                                                        purposesForClass.add( purpose );
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                                finally
                                {
                                    ObjectArrayFactory.release(purposes);
                                }

                                if (!add)
                                {
                                    if (oLog.isDebugEnabled())
                                        oLog.debug("findVariableDescriptions(): Not adding variable description, no unique purposes found");
                                }
                                else
                                {
                                    if ( oLog.isDebugEnabled() )
                                    {
                                        oLog.debug( "findVariableDescriptions(): [Index] Adding: " + varDescription.getPropertyPath() );
                                    }

                                    // Descriptions are grouped under the name returned by
                                    // PropertyReference.removeSubscript, and the set is created on
                                    // first use.
                                    String bucketName = PropertyReference.removeSubscript( varDescription.getPropertyName() );

                                    Set variableCollection = (Set) aResultList.get( bucketName );
                                    if ( variableCollection == null )
                                    {
                                        variableCollection = new HashSet();
                                        aResultList.put( bucketName, variableCollection );
                                    }
                                    variableCollection.add( varDescription );
                                }

                            }
                        }

                        // Now add all the purposes processed for this class

                        processedPurposes.addAll( purposesForClass );
                    }
                    else
                    {
                        if ( oLog.isDebugEnabled() )
                            oLog.debug( "findVariableDescriptions(): Index cache not found for: " + className + "; checking for parent." );
                    }

                    // Advancing here makes the next pass of the loop process the parent class.
                    // Each pass covers one class of the hierarchy, starting with the requested
                    // class and moving toward the base, the last ancestor included.
                    if ( ancestorIter.hasNext() )
                    {
                        ClassDefinition ancestorDef = (ClassDefinition) ancestorIter.next();
                        className = ancestorDef.getName();
                    }
                    else
                    {
                        className = null;
                    }

                }
                while ( className != null );
            }
        }
        else if ( ( aFlavor == 1 ) ||
                  ( aFlavor == 2 ) ||
                  ( aFlavor == 4 ) ||
                  ( aFlavor == 5 ) )
        {
            if ( oLog.isDebugEnabled() )
            {
                String type = "[Unknown cache]";

                switch( aFlavor )
                {
                    case 1 :
                        type = "[Expression cache]";
                        break;
                    case 2 :
                        type = "[Constraint cache]";
                        break;
                    case 4 :
                        type = "[OnChange cache]";
                        break;
                    case 5 :
                        type = "[Trigger cache]";
                        break;
                }
                oLog.debug( "findVariableDescriptions(): " + type + " Looking for class and its ancestors: " + className );
            }

            // Declarative rule classes get no networks of these flavors, matching the early return
            // in readDeclarativeRules.
            if ( topLevelClass.startsWith( "Rule-Declare" ) )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "findVariableDescriptions(): top-level class " + topLevelClass + " is declarative rule class, skipping processing." );

                return;
            }

            // Property paths already added by a more specific class in this walk; an ancestor's
            // designation for the same path is skipped.
            Set addedExprVariables = new HashSet();

            if ( className.length() > 0 )
            {
                ClassDefinition classDef = aThread.getDatabase().getClassDef( className );

                Iterator ancestorIter = null;

                if ( classDef != null )
                    ancestorIter = classDef.getAncestorIter();

                do
                {
                    // If the dependency network is already flagged as built for this class, make sure it is in fact built.

                    if ( InferenceEngineCacheManager.hasCacheEntry( aFlavor, className, aThread, false ) )
                    {
                        // Key mode also accepts a keyed ancestor, so a class without its own key
                        // can trigger a build, which readDeclarativeRules does for the resolved
                        // ancestor; getDependencyNetwork below still reads only this class's own
                        // key.
                        if ( ! InferenceEngineCacheManager.hasCacheEntry( aFlavor, className, aThread, true ) )
                        {
                            oLog.debug( "findVariableDescriptions(): Reading declarative rules for class: " + className );
                            InferenceEngineCacheManager.readDeclarativeRules( className, aThread, aFlavor);
                        }

                        depNet = (DependencyNetwork) InferenceEngineCacheManager.getDependencyNetwork( aFlavor,
                                                                                                       1,
                                                                                                       className,
                                                                                                       aThread );
                    }
                    else
                        depNet = null;

                    if ( depNet != null )
                    {
                        if ( oLog.isDebugEnabled() )
                            oLog.debug( "findVariableDescriptions(): Dependency network found for: " + className + "; adding variable changes." );

                        Collection varDesList = depNet.getVariableDesignations().values();

                        Iterator varIterator = varDesList.iterator();
                        while ( varIterator.hasNext() )
                        {
                            VariableDesignation varDes = (VariableDesignation) varIterator.next();

                            // Wraps the designation together with the class whose network supplied
                            // it.
                            VariableDescription varDescription = new VariableDescription( varDes, className );

                            // Paths pass through StringPool.add both when tested and when stored,
                            // so the comparison always uses the same pooled form.
                            if ( addedExprVariables.contains( StringPool.add( varDescription.getPropertyPath() ) ) )
                            {
                                if ( oLog.isDebugEnabled() )
                                {
                                    oLog.debug( "findVariableDescriptions(): Skipping: " + varDescription.getPropertyPath() + " in class " + varDescription.getClassName() + "; already defined in child class." );
                                }
                                continue;
                            }

                            if ( oLog.isDebugEnabled() )
                            {
                                oLog.debug( "findVariableDescriptions(): [" + getFlavorName( aFlavor ) + "] Adding: " + varDescription.getClassName() + varDescription.getPropertyPath() + " [in network " + className + "]" );
                            }

                            String bucketName = PropertyReference.removeSubscript( varDescription.getPropertyName() );

                            Set variableCollection = (Set) aResultList.get( bucketName );
                            if ( variableCollection == null )
                            {
                                variableCollection = new HashSet();
                                aResultList.put( bucketName, variableCollection );
                            }
                            variableCollection.add( varDescription );

                            addedExprVariables.add( StringPool.add( varDescription.getPropertyPath() ) );
                        }
                    }
                    else
                    {
                        if ( oLog.isDebugEnabled() )
                            oLog.debug( "findVariableDescriptions(): Dependency network not found for: " + className + "; checking for parent." );
                    }

                    if ( ancestorIter.hasNext() )
                    {
                        ClassDefinition ancestorDef = (ClassDefinition) ancestorIter.next();
                        className = ancestorDef.getName();
                    }
                    else
                    {
                        className = null;
                    }

                }
                while ( className != null );
            }
        }
        else
        {
            throw new InvalidParameterException( "Invalid flavor: " + aFlavor );
        }
    }

    /**
     * Reads the declarative rules of a flavor for a top-level class and caches the resulting network.
     */
    public static final BasicDependencyNetwork readDeclarativeRules( String aTopLevelClass,
                                                                     PRThread aThread,
                                                                     int aFlavor )
    {
        return InferenceEngine.readDeclarativeRules( aTopLevelClass, aThread, aFlavor, null );
    }

    public static final BasicDependencyNetwork readDeclarativeRules( String aTopLevelClass,
                                                                     PRThread aThread,
                                                                     int aFlavor,
                                                                     RulesetList ruleSetList )
    {
        // With aRequireClass false, a network whose most specific rule class differs is still
        // stored, under the resolved class.
        return readDeclarativeRules( aTopLevelClass, aThread, aFlavor, ruleSetList, false );
    }

    /**
     * Reads the declarative rules of a flavor for a top-level class (or its closest cached parent) and stores the
     * resulting network in the cache.
     * @param aTopLevelClass Class to build the network for.
     * @param aThread Thread for the current user.
     * @param aFlavor Flavor of the network to build.
     * @param ruleSetList Ruleset list to use; if <code>null</code>, the requestor's authorized rulesets are used.
     * @param aRequireClass If true, nothing is stored when the most specific rule class differs from the class used.
     * @return The dependency network that was built, or <code>null</code>.
     */
    public static final BasicDependencyNetwork readDeclarativeRules( String aTopLevelClass,
                                                                     PRThread aThread,
                                                                     int aFlavor,
                                                                     RulesetList ruleSetList,
                                                                     boolean aRequireClass )
    {
        // A disabled engine builds nothing, and the thread's auto-chaining setting is left
        // untouched.
        if ( !InferenceEngine.isEnabled( aThread ) )
            return null;

        // Checked before auto-chaining is turned off, so this early return needs no cleanup.
        if ( aTopLevelClass == null )
        {
            oLog.error( "readDeclarativeRules(): top-level class argument is null" );
            return null;
        }

        ((PRThreadImpl) aThread).setDisableAutoChaining( true );

        boolean isIndex = false;

        // The outer finally turns auto-chaining back on for every exit from this block: a normal
        // return, the early null returns, and the Error thrown below.
        try
        {
            String currentRule = null;

            // Index rules may be built even for Rule-Declare classes; the other flavors skip those
            // classes and return null.
            if ( aFlavor == 3 )
            {
                isIndex = true;
            }
            else if ( aTopLevelClass.startsWith( "Rule-Declare" ) )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "readDeclarativeRules(): top-level class " + aTopLevelClass + " is declarative rule class, skipping read." );

                return null;
            }

            String classToUse = aTopLevelClass;

            DatabaseImpl db = (DatabaseImpl) aThread.getDatabase();

            RulesetList rsList = ruleSetList;
            if ( rsList == null )
                rsList = ((PRRequestorImpl)aThread.getRequestor()).getAuthorization().getRuleSets();

            if ( oLog.isInfoEnabled() )
                oLog.info( "readDeclarativeRules(): " + aTopLevelClass + " in " + getFlavorName( aFlavor ) +
                           " network with user ruleset list " + rsList.toString() );

            try
            {
                // Builds for the class's own key or its first keyed ancestor; null means neither
                // has rules of this flavor.
                classToUse = getClassToUse( aFlavor, classToUse, aThread );

                if ( classToUse == null )
                {
                    if ( oLog.isDebugEnabled() )
                        oLog.debug( "readDeclarativeRules(): classToUse() returned false" );

                    return null;
                }

                // Returns null, not the existing network, when one already matches the user's rule
                // sets; callers that need it fetch it with getDependencyNetwork.
                if ( hasCacheEntryValue( aFlavor, classToUse, aThread ) )
                {
                    if ( oLog.isInfoEnabled() )
                        oLog.info( "readDeclarativeRules(): Network already built for class " + classToUse );

                    return null;
                }

                DependencyNetwork depNet = null;
                InstanceActionNetwork iaNet = null;
                IndexEntry indexCache = null;

                // Triggers build an instance action network alongside the dependency network;
                // index builds an IndexEntry instead, and depNet stays null.
                if ( !isIndex )
                {
                    if ( aFlavor == 5 )
                        iaNet = new InstanceActionNetwork( classToUse, aFlavor );

                    depNet = new DependencyNetwork( classToUse, aFlavor );
                }
                else
                {
                    indexCache = new IndexEntry();
                }

                ClassDefinition cd = aThread.getDatabase().getClassDef( classToUse );

                if ( cd == null )
                    return null;

                String ruleSetName = cd.getRuleSetName();

                // The resolved class's own ruleset must be in the user's list in some version;
                // otherwise nothing is built or stored.
                if ( rsList.indexOfAnyVersion( ruleSetName ) < 0 )
                {
                    if ( oLog.isInfoEnabled() )
                        oLog.info( "readDeclarativeRules(): User cannot access ruleset " + ruleSetName + "; skipping dependency network creation." );

                    return null;
                }

                if ( oLog.isInfoEnabled() )
                    oLog.info( "readDeclarativeRules(): User has access ruleset " + ruleSetName );

                if ( oLog.isInfoEnabled() )
                    oLog.info( "readDeclarativeRules(): Creating " + getFlavorName( aFlavor ) + " net entry for: " + classToUse );

                List compiledRsList = new ArrayList();

                // Counts every lookup and times it; the timer is stopped in the finally below even
                // when the database call fails.
                PALImpl pal = (PALImpl) aThread.getPAL();
                ((PALCount) pal.getStatVal( PALStatistic.oDeclarativeRulesLookupCount )).increment();
                PALDuration lookupTimer = (PALDuration) pal.getStatVal( PALStatistic.oDeclarativeRulesLookupTime );
                lookupTimer.startRecursiveTiming();

                String mostSpecificClass = null;
                ListOfObject listedRules = new ListOfObject();

                try
                {
                    String objClass = flavorToClass( aFlavor );

                    PALCount counter = (PALCount) ((PALImpl) aThread.getPAL()).getStatVal( PALStatistic.oDeclarativeRuleReadCount );

                    // Lists rules of the flavor's declare rule class for classToUse; the same read
                    // counter is passed in all three slots.
                    BasicListSpecification listSpec = new BasicListSpecification( objClass, classToUse, true, false,
                                                                                  new PALCount[3],
                                                                                  new PALCount[] { counter, counter, counter },
                                                                                  db );

                    Map resultMap = new HashMap();
                    db.listRuleResolutionForAllCircumstances( listSpec, null, resultMap );

                    Collection results = resultMap.values();
                    Iterator resultIterator = results.iterator();

                    Set definedTargets = new HashSet();

                    // Collect the available rules and find the most specific class among them
                    while ( resultIterator.hasNext() )
                    {
                        Map result = (Map) resultIterator.next();

                        // Only the result stored under the null key of each circumstance map is
                        // used; maps without one are skipped.
                        CircumstanceResult circumstanceResult = (CircumstanceResult) result.get( null );

                        if ( circumstanceResult == null )
                            continue;

                        ClipboardPage rulePage = circumstanceResult.getVersion();

                        // Non-index rules marked no or blocked are dropped before processing;
                        // index rules keep them, and purpose availability is checked later in
                        // findVariableDescriptions.
                        if ( !isIndex )
                        {
                            String availability = rulePage.getString( "pyRuleAvailable" );

                            if ( availability.equalsIgnoreCase( "no" ) || availability.equalsIgnoreCase( "blocked" ) )
                                continue;
                        }

                        String thisClass = rulePage.getString( "pyClassName" );

                        // Tracks the deepest rule class, replacing it whenever the current one is
                        // an ancestor of the new class. Rules on A then A-B give A-B, while a rule
                        // on an unrelated class leaves it unchanged.
                        if ( mostSpecificClass == null )
                        {
                            mostSpecificClass = thisClass;
                        }
                        else
                        {
                            ClassInfo ci = aThread.getDictionary().getClassInfo( mostSpecificClass );

                            if ( ci.isAncestorOf( thisClass ) )
                                mostSpecificClass = thisClass;
                        }

                        listedRules.add( rulePage );
                    }

                    // Process the rules ruleset by ruleset, from the end of the user's ruleset list to the start
                    int startIdx = rsList.size() > 0 ? rsList.size() - 1 : 0;
                    int curRsIndex = 0;

                    // Walks the user's ruleset list from its last element to its first, so rules
                    // of later-listed rulesets reach the processors first.
                    for ( int rsListIdx = startIdx; rsListIdx >= 0; rsListIdx-- )
                    {
                        RuleSetSpecification userRuleSetSpec = rsList.get( rsListIdx );
                        String userRuleSetString = userRuleSetSpec.toString();

                        if ( oLog.isInfoEnabled() )
                            oLog.info( "readDeclarativeRules(): Processing ruleset " + userRuleSetString );

                        compiledRsList.add( userRuleSetSpec );

                        for ( int listIdx = 0; listIdx < listedRules.elementSize; listIdx++ )
                        {
                            ClipboardPage rulePage = (ClipboardPage) listedRules.valueTable[listIdx];

                            String ruleKey = rulePage.getString( "pzInsKey" );
                            currentRule = ruleKey;

                            String ruleSet = rulePage.getString( "pyRuleSet" );

                            // A rule is processed under a ruleset spec when the spec's string form
                            // starts with the rule's pyRuleSet; this is a prefix test, not an
                            // equality test.
                            if ( userRuleSetString.startsWith( ruleSet ) )
                            {
                                if ( oLog.isInfoEnabled() )
                                    oLog.info( "readDeclarativeRules(): Read declarative rule with key:  " + ruleKey + "; ruleset = " + ruleSet );

                                boolean updateChangeProps = true;

                                // Index rules with a blank pyIndexWhen are not run through
                                // updateChangeProperties.
                                if ( isIndex && rulePage.getString( "pyIndexWhen" ).trim().length() == 0 )
                                    updateChangeProps = false;

                                // When updateChangeProperties reports failure, the rule's messages
                                // are logged and the rule is not added to any network.
                                if ( updateChangeProps && !updateChangeProperties( aThread, rulePage ) )
                                {
                                    oLog.error( "Problem building " + getFlavorName( aFlavor ) +
                                                " network - encountered errors in rule " + ruleKey + "; Details:" );

                                    // Rule-Message pages log their raw messages through
                                    // ClipboardPageAPI; other pages log getMessagesAll.
                                    if ( aTopLevelClass.equals( "Rule-Message" ) )
                                        oLog.error( ((ClipboardPageAPI) rulePage).getRawMessages() );
                                    else
                                        oLog.error( rulePage.getMessagesAll() );
                                }
                                else if ( aFlavor == 4 )
                                {
                                    ChainingRuleProcessor.processOnChangeRulePage( rulePage, depNet, aThread );
                                }
                                else if ( aFlavor == 5 )
                                {
                                    ChainingRuleProcessor.processTriggerRulePage( rulePage, depNet, iaNet, aThread );
                                }
                                else if ( aFlavor == 1 )
                                {
                                    ChainingRuleProcessor.processExpressionsRulePage( rulePage, depNet, definedTargets, aThread );
                                }
                                else if ( aFlavor == 2 )
                                {
                                    ChainingRuleProcessor.processConstraintRulePage( rulePage, depNet, aThread );
                                }
                                else if ( aFlavor == 3 )
                                {
                                    IndexDefinition indexDef = new IndexDefinition( rulePage );

                                    // Records the index rule's key as an instance key of the index
                                    // entry.
                                    indexCache.addInstanceKey( indexDef.getRuleKey() );

                                    String pageContextClass = indexDef.getPageContextClass();

                                    if ( pageContextClass.length() > 0 )
                                        addClassToVariableDesignationList( pageContextClass );

                                    ClassInfoImpl topLevelClassInfo = (ClassInfoImpl) aThread.getDictionary().getClassInfo( classToUse );

                                    Iterator propertyMapsIterator = indexDef.getPropertyMappings().iterator();

                                    while ( propertyMapsIterator.hasNext() )
                                    {
                                        IndexDefinition.PropertyMapping mapping = (IndexDefinition.PropertyMapping) propertyMapsIterator.next();

                                        String fullPropertyReference = combineReferences( mapping.getIndexDefinition().getPageContextPath(),
                                                                                          mapping.getFromProperty() );

                                        // Only references starting with a dot are indexed; a null
                                        // result from combineReferences is skipped.
                                        if ( fullPropertyReference != null && fullPropertyReference.charAt( 0 ) == '.' )
                                        {
                                            addVariableDescriptionsForIndexFromRef( fullPropertyReference, indexCache,
                                                                                    mapping, topLevelClassInfo, aThread );
                                        }
                                    }

                                    // Reset after an index rule is handled, so a later error is
                                    // reported against the class rather than this rule.
                                    currentRule = null;
                                }
                            }
                        }
                        curRsIndex++;
                    }
                }
                catch ( DatabaseException err )
                {
                    oLog.error( "readDeclarativeRules(): Unable to construct dependency net for \"" + aTopLevelClass + "\"", err );

                    // After a database failure an empty network is still stored for non-index
                    // flavors, so the class counts as built for this ruleset list; the index cache
                    // is dropped and nothing is stored for it.
                    depNet = new DependencyNetwork( classToUse, aFlavor );
                    indexCache = null;
                }
                finally
                {
                    lookupTimer.stopTiming();
                }

                // The stored ruleset list is a read-only list made from rsList and kept in the
                // CacheEntry for later matching.
                RulesetList theRSList = RulesetList.getReadOnlyList( rsList, null, false );

                if ( !isIndex )
                {
                    // If the deepest rule class differs, the network is relabelled with it but
                    // still stored under classToUse, unless aRequireClass asks for nothing to be
                    // stored.
                    if ( mostSpecificClass != null && !classToUse.equals( mostSpecificClass ) )
                    {
                        if ( aRequireClass )
                        {
                            if ( oLog.isInfoEnabled() )
                                oLog.info( "readDeclarativeRules(): Most specific class '" + mostSpecificClass + "' does not match requested class; skipping storage." );

                            return null;
                        }

                        depNet.setTopLevelClass( mostSpecificClass );

                        if ( iaNet != null )
                            iaNet.setTopLevelClass( mostSpecificClass );

                        if ( oLog.isInfoEnabled() )
                            oLog.info( "readDeclarativeRules(): Reassigning top-level class of dependency network to: " + mostSpecificClass );
                    }

                    if ( oLog.isDebugEnabled() )
                    {
                        oLog.debug( "readDeclarativeRules(): Read " + depNet.getNumberOfChainingRuleDesignations() +
                                    " declarative rule(s) for " + classToUse );

                        if ( iaNet != null )
                            oLog.debug( "readDeclarativeRules(): Read " + iaNet.getNumberOfDefinedActions() +
                                        " trigger action(s) for " + classToUse );
                    }

                    if ( depNet.getNumberOfChainingRuleDesignations() > 0 )
                    {
                        if ( oLog.isInfoEnabled() )
                            oLog.info( "readDeclarativeRules(): Storing " + getFlavorName( aFlavor ) + " dependency network for: " +
                                       classToUse + " with ruleset list: (" + theRSList.getLocale() + ") " + theRSList.toString() +
                                       " from requestor " + aThread.getRequestor().getId() );
                    }
                    else if ( oLog.isDebugEnabled() )
                    {
                        oLog.debug( "readDeclarativeRules(): Dependency network is empty for: " + classToUse );
                    }

                    // Stored even with no rule designations, so an empty network also satisfies
                    // hasCacheEntryValue and is not rebuilt on every lookup.
                    depNet.setReqId( aThread.getRequestor().getDiagID() );
                    addDependencyNetwork( aFlavor, 1, classToUse, depNet, theRSList );

                    if ( iaNet != null )
                    {
                        if ( iaNet.hasDefinedDesignations() )
                        {
                            if ( oLog.isInfoEnabled() )
                                oLog.info( "readDeclarativeRules(): Storing " + getFlavorName( aFlavor ) + " action network for: " +
                                           classToUse + " with ruleset list: " + theRSList.toString() );
                        }
                        else if ( aFlavor == 5 && oLog.isInfoEnabled() )
                        {
                            oLog.info( "readDeclarativeRules(): Instance action network is empty for: " + classToUse );
                        }

                        iaNet.setReqId( aThread.getRequestor().getDiagID() );
                        // The action network goes to scope 4, the trigger action map, whether or
                        // not it has designations.
                        addDependencyNetwork( aFlavor, 4, classToUse, iaNet, theRSList );
                    }
                }
                else if ( indexCache != null && indexCache.size() > 0 )
                {
                    if ( oLog.isInfoEnabled() )
                        oLog.info( "readDeclarativeRules(): Storing " + getFlavorName( aFlavor ) + " network for: " + classToUse +
                                   " with ruleset list: " + theRSList.toString() + " from requestor " + aThread.getRequestor().getId() );

                    // Index entries are stored only when non-empty, and the class is recorded for
                    // containsClass.
                    addClassToVariableDesignationList( classToUse );
                    addDependencyNetwork( 3, 2, classToUse, indexCache, theRSList );
                }

                // Null for index builds, since depNet is never created there.
                return depNet;
            }
            catch ( Throwable t )
            {
                String errMessage = "";

                if ( currentRule != null )
                    errMessage = "readDeclarativeRules(): Error while reading " + getFlavorName( aFlavor ) + " rule '" + currentRule + "'";
                else
                    errMessage = "readDeclarativeRules(): Error while reading " + getFlavorName( aFlavor ) + " rules for: " + classToUse;

                oLog.error( errMessage, t );

                String extraMessage = t.getMessage();

                // Every Throwable, Errors included, is logged and rethrown as a new Error whose
                // message carries the rule or class plus the original text; the original is not
                // attached as the cause.
                throw new Error( errMessage + ": " + t.toString() + ( extraMessage != null ? "; " + extraMessage : "" ) );
            }
        }
        finally
        {
            ((PRThreadImpl) aThread).setDisableAutoChaining( false );
        }
    }

    static void addClassToVariableDesignationList( String aClassName )
    {
        if ( oLog.isDebugEnabled() )
            oLog.debug( "Adding " + aClassName + " to VariableDesignationClasses" );

        // The set is synchronized, and adding a class that is already present has no effect.
        gVariableDesignationClasses.add( aClassName );
    }

    private static final void initializeNetMap( int aFlavor, PRThread aThread )
    {
        // flavorToClass gives the declare rule class whose instances are listed for this flavor.
        String declareRule = flavorToClass( aFlavor );

        Map mapToUse = selectMap( aFlavor );

        initializeNetMap( mapToUse, declareRule, aThread );

        // The trigger action map gets the same class keys as the trigger dependency map.
        if ( aFlavor == 5 )
            initializeNetMap( gTriggerActionNetworks, declareRule, aThread );
    }

    /**
     * Fills the map with a key entry (and no network) for each class that has rules of the given declare class.
     */
    private static final void initializeNetMap( Map aMapToUse, String aDeclareRule, PRThread aThread )
    {
        // Clearing first discards any built lists, leaving only the keys seeded below.
        aMapToUse.clear();

        ClipboardPage listPage = aThread.createPage( "Code-Pega-List", "" );
        listPage.putString( "pyObjClass", aDeclareRule );
        listPage.putString( "pyMaxRecords", "0" );

        // Repeats the list call for as long as pxMore reports true; a DatabaseException is logged
        // and the method returns, leaving the map empty.
        do
        {
            try
            {
                aThread.getDatabase().list( listPage, false );
            }
            catch ( DatabaseException de )
            {
                oLog.error( "Error initializing dependency network map for: " + aDeclareRule, de );
                return;
            }
        }
        while ( "true".equalsIgnoreCase( listPage.getString( "pxMore" ) ) );

        // Results are read from the same list page after the loop.
        ClipboardProperty results = listPage.getProperty( "pxResults" );
        Iterator i = results.iterator();
        while ( i.hasNext() )
        {
            ClipboardPage instancePage = ((ClipboardProperty) i.next()).getPageValue();
            String className = instancePage.getString( "pyClassName" );

            boolean haveDictionary = aThread.getDictionary() != null;
            ClassInfo ci = null;

            if ( haveDictionary )
                ci = aThread.getDictionary().getClassInfo( className );

            // With a dictionary, classes that are unknown or undefined there are skipped; without
            // one, every listed class is added.
            if ( haveDictionary && ( ci == null || ci.isUndefined() ) )
            {
                if ( oLog.isInfoEnabled() )
                    oLog.info( "skipping dependency network item for " + className + "; not defined in dictionary." );

                continue;
            }

            if ( !aMapToUse.containsKey( className ) )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "adding dependency network item to " + aDeclareRule + " for: " + className );

                // A null value marks that rules exist but no network is built; hasCacheEntryKey
                // then becomes true for the class and its descendants.
                aMapToUse.put( className, null );
            }
        }
    }

    /**
     * Flushes the cache of a indicated flavor for specified class name and all of its descendants.
     * @param aFlavor  Indicates which type of flavor of dependency network to clear.
     * @param aClassName Class whose dependency network should be removed.  <code>null</code> clears all classes
     *                   of the flavor.
     * @param aThread Thread for the current user, needed to look up sub classes.
     *                When null is passed as aClassName, caches are cleared without regard to aThread.
     */
    static void clearDependencyNetwork ( int aFlavor,
                                         String aClassName,
                                         PRThread aThread )
    {
        // selectMap(aFlavor) gives the dependency map for triggers; the action map is cleared in a
        // second call below.
        Map networkMap = InferenceEngineCacheManager.selectMap(aFlavor);

        String flavorText = getFlavorName(aFlavor);

        if ((aFlavor == 5))
            flavorText = flavorText + " (Dependency)";

        InferenceEngineCacheManager.clearDependencyNetwork( aFlavor, flavorText, aClassName, networkMap, aThread );

        if ((aFlavor == 5))
        {
            flavorText = getFlavorName(aFlavor) + " (Action)";
            InferenceEngineCacheManager.clearDependencyNetwork( aFlavor, flavorText, aClassName, gTriggerActionNetworks, aThread );
        }
    }

    /**
     * Flushes the networks of a class and its descendant classes from the given map.  Once a network has been removed,
     * the map entry only contains a key.
     * If <code>null</code> is supplied as the class name, all entries of the map are reset to keys only.
     *
     * @param aFlavor Indicates the flavor of cache to clear.
     * @param aFlavorText The flavor text to be used for logging activity in this method, that may already have had scope information appended.
     * @param aClassName Class whose dependency network should be removed, if it exists. Can be null to indicate the cache should be wiped out.
     * @param aNetworkMap Map storing networks for the passed-in flavor.
     * @param aThread Thread for the current user, needed to look up sub classes.
     */
    private static void clearDependencyNetwork ( int aFlavor,
                                                 String aFlavorText,
                                                 String aClassName,
                                                 Map aNetworkMap, PRThread aThread )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug("clearDependencyNetwork(): " + aFlavorText + " - " + aClassName );
        }

        // With a null class every key keeps its place with a null value, and NetworkCache.clear
        // and gRuleReferenceSets.clear run. Both caches are shared by all flavors, so CacheEntries
        // of other flavors then find no network and get rebuilt.
        if ( aClassName == null )
        {
            Set keySet = aNetworkMap.keySet();
            Object[] keys = keySet.toArray();

            for (int idx = 0; idx < keys.length; idx++)
            {
                aNetworkMap.put( keys[idx], null );
            }

            NetworkCache.clear();
            gRuleReferenceSets.clear();
        }
        else
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("clearDependencyNetwork(): Clearing " + aClassName );
            }

            // Removes the class's networks from NetworkCache before its list is replaced by null.
            InferenceEngineCacheManager.clearFromNetworkCache( aNetworkMap, aClassName );

            // This also adds the key when it is absent, so the class becomes known to later
            // lookups.
            aNetworkMap.put( aClassName, null );
            InferenceEngineCacheManager.clearRuleReferenceCache( aFlavor, aClassName );

            // for each key, check to see if it is subclass of the class and clear it if it is

            String[] keys = (String[])aNetworkMap.keySet().toArray( new String[1] );

            // With a dictionary, each other key that descends from the class is cleared the same
            // way; for example, clearing A also clears A-B and A-B-C.
            if (aThread.getDictionary() != null)
            {
                ClassInfo deletedClass =
                    aThread.getDictionary().getClassInfo(aClassName);

                for (int keyNum = 0; keyNum < keys.length; keyNum++)
                {
                    String key = keys[keyNum];

                    if (!aClassName.equals( key ))
                    {
                        if (deletedClass.isAncestorOf( key ))
                        {
                            if ( oLog.isDebugEnabled() )
                                oLog.debug("clearDependencyNetwork(): Clearing descendant class " + key);

                            InferenceEngineCacheManager.clearFromNetworkCache( aNetworkMap, key );

                            aNetworkMap.put( key, null );
                        }
                    }
                }
            }
            else
            {
                // Without a dictionary descendants cannot be found, so every key of the map is
                // reset and the shared caches are emptied entirely.
                for (int keyNum = 0; keyNum < keys.length; keyNum++)
                {
                    String key = keys[keyNum];

                    if ( oLog.isInfoEnabled())
                        oLog.info("clearDependencyNetwork(): Clearing class " + key );

                    aNetworkMap.put( key, null );
                }

                NetworkCache.clear();
                gRuleReferenceSets.clear();
            }
        }
    }

    /**
     * Removes all references to instances of a specified top-level class from the dependency network cache. Handles finding
     * references from both the top-level and dependent classes.
     */

    private static void clearFromNetworkCache( Map aMap, String aClassName )
    {
        if (oLog.isDebugEnabled())
            oLog.debug( "clearFromNetworkCache: " + aClassName );

        // Collects the other top-level classes still referencing the removed networks, so their
        // lists can be pruned afterwards.
        Set referencingClasses = new HashSet();

        List ceList = (List) aMap.get( aClassName );
        if ( ( ceList != null ) &&
             ( ceList.size() > 0 ) )
        {
            CacheEntry[] ceArray = (CacheEntry[]) ceList.toArray( new CacheEntry[1] );

            for (int i = 0; i < ceArray.length; i++)
            {
                CacheEntry ce = ceArray[i];
                if (ce != null)
                {
                    NetworkCacheEntry nce = NetworkCache.getEntry( ce.mEntryKey );

                    if ( nce != null )
                    {
                        // This class's reference is dropped, and the entry is then removed from
                        // NetworkCache even if other classes still reference it.
                        nce.removeReference( aClassName );

                        if (nce.getReferences().size() > 0)
                            referencingClasses.addAll(nce.getReferences());

                        NetworkCache.clearEntry( ce.mEntryKey );
                    }
                }
            }
        }

        String[] refClassesArray = (String[]) referencingClasses.toArray( new String[1] );

        if (referencingClasses.size() > 0)
        {
            for ( int ref = 0; ref < refClassesArray.length; ref++ )
            {
                String refClass = refClassesArray[ref];

                if ( refClass != null )
                {
                    if ( refClass != null )
                    {
                        // Only classes with a built list are pruned.
                        if ( ( aMap.containsKey( refClass ) ) &&
                             ( aMap.get( refClass ) != null ) )
                        {
                            ceList = (List) aMap.get( refClass );
                            if ( ( ceList != null ) &&
                                 ( ceList.size() > 0 ) )
                            {
                                CacheEntry[] ceArray = (CacheEntry[]) ceList.toArray( new CacheEntry[1] );

                                if (ceArray.length > 0)
                                {
                                    for (int i = 0; i < ceArray.length; i++)
                                    {
                                        CacheEntry ce = ceArray[i];
                                        if (ce != null)
                                        {
                                            NetworkCacheEntry nce = NetworkCache.getEntry( ce.mEntryKey );

                                            // Entries whose network is gone are removed from that
                                            // class's list; the loop walks an array copy, so
                                            // removal does not disturb it. If A and B share a
                                            // network, clearing A removes it, and B's CacheEntry
                                            // for it is dropped here so B rebuilds.
                                            if (nce == null)
                                                ceList.remove( ce );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the rule reference entries that refer to a specified class in a specified flavor.
     */

    private static void clearRuleReferenceCache( int aFlavor, String aClassName )
    {
        // A reference set is removed entirely when any association of the given flavor names the
        // class, even if it also lists other classes or flavors.
        if (gRuleReferenceSets.size() > 0)
        {
            // The snapshot lets entries be removed from the map during the walk; it has a null
            // slot only when the map is empty, which the size checks exclude.
            Map.Entry[] entryArray = (Map.Entry[]) gRuleReferenceSets.entrySet().toArray( new Map.Entry[1] );

            if (gRuleReferenceSets.entrySet().size() > 0)
            {
                for (int idx = 0; idx < entryArray.length; idx++)
                {
                    Map.Entry entry = entryArray[idx];

                    if (entry != null)
                    {
                        String key = (String)entry.getKey();
                        ChainingRuleProcessor.DeclarativeRuleReferenceSet drrSet = (ChainingRuleProcessor.DeclarativeRuleReferenceSet)entry.getValue();

                        if (drrSet != null)
                        {
                            Iterator i = drrSet.getReferences().iterator();

                            while (i.hasNext())
                            {
                                ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association assoc = (ChainingRuleProcessor.DeclarativeRuleReferenceSet.Association) i.next();

                                if (assoc.getFlavor() == aFlavor)
                                {
                                    String className = assoc.getClassName();

                                    if (className.equals( aClassName ))
                                    {
                                        if (oLog.isDebugEnabled())
                                            oLog.debug( "Remove rule reference cache for: " + key + " in " + getFlavorName( aFlavor ) );

                                        gRuleReferenceSets.remove( key );
                                        // The set is gone, so the rest of its associations need no
                                        // checking.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Adds a variable description for the property, and one for each parent page property along its path.
     * @param aFullRef Property path of the mapped-from reference.
     * @param aIndexCache Cache that maps property references to their declared purpose usages.
     * @param aMapping Property mapping whose purpose is recorded for the property.
     * @param aTopLevelClass ClassInfo in which the first property of the path is defined.
     * @param aThread Thread for the current user, needed to look up classes and ruleset info.
     */
    private static void addVariableDescriptionsForIndexFromRef(
        String aFullRef,
        IndexEntry aIndexCache,
        IndexDefinition.PropertyMapping aMapping,
        ClassInfoImpl aTopLevelClass,
        PRThread aThread )
    {
        // Walks the dotted reference one segment at a time after the leading dot. For
        // '.Customer.Address.City', the parent entries are '.Customer' (name Customer) and
        // '.Customer.Address' (name Address), and the whole reference becomes the final entry
        // named City.
        int startIdx = 1;
        int endIdx;
        String substring;

        ClassInfoImpl definingClass = aTopLevelClass;

        if (oLog.isDebugEnabled())
            oLog.debug( "Adding variable descriptions for property: " + aFullRef );

        for ( ; ; )
        {
            // The loop ends when no further dot follows; the last segment is handled after the
            // loop.
            endIdx = aFullRef.indexOf( '.', startIdx);
            if ( endIdx < 0 )
                break;

            substring = aFullRef.substring( startIdx, endIdx  );
            String fullSubstring = aFullRef.substring( 0, endIdx );

            if (oLog.isDebugEnabled())
                oLog.debug( "Adding variable description for parent property: " + fullSubstring );

            IndexVariableDescription varParentDesc =
                (IndexVariableDescription)aIndexCache.get( fullSubstring );

            // A new parent entry registers its own path as an instance key. An existing entry that
            // lacks this mapping's purpose gains it, and the index rule's key is added instead.
            if ( varParentDesc == null )
            {
                varParentDesc = new IndexVariableDescription(aThread,
                                                             substring,
                                                             aMapping,
                                                             fullSubstring);
                aIndexCache.put( fullSubstring,
                                 varParentDesc );

                aIndexCache.addInstanceKey( fullSubstring );
            }
            else if ( ! varParentDesc.containsPurpose( aMapping ) )
            {
                if (oLog.isDebugEnabled())
                    oLog.debug( " adding purpose: " + aMapping.getIndexDefinition().getPurpose() );

                varParentDesc.addPurpose( aMapping );

                aIndexCache.addInstanceKey( aMapping.getIndexDefinition().getRuleKey() );
            }
            else
            {
                if (oLog.isDebugEnabled())
                    oLog.debug( "This purpose " + aMapping.getIndexDefinition().getPurpose() + " already defined by child class for property:  " + aFullRef );
            }

            // Follows the embedded page class of each segment, so the next segment is looked up in
            // the right class; each such class is recorded for containsClass.
            if (definingClass != null)
            {
                ImmutablePropertyInfo propInfo =
                    definingClass.getImmutablePropertyInfo(substring, true);

                // If the property is not found, the error is logged and definingClass stays
                // unchanged for the next segment; a null ClassInfo for the embedded class stops
                // further lookups.
                if (propInfo != null)
                {
                    String fullSubstringClass = propInfo.getEmbeddedPageClass();

                    InferenceEngineCacheManager.addClassToVariableDesignationList( fullSubstringClass );

                    definingClass =
                        (ClassInfoImpl) aThread.getDictionary().getClassInfo( fullSubstringClass );
                }
                else
                    oLog.error( "property definition not found: " + definingClass.getClassName() + fullSubstring );
            }
            // Moves past the dot just found to read the next segment.
            startIdx = endIdx + 1;
        }

        // Add cache with complete reference  and append purpose to purpose array

        IndexVariableDescription varDesc =
            (IndexVariableDescription)aIndexCache.get( aFullRef );

        // The full reference uses the text after its last dot as its name. A new final entry adds
        // no instance key, but adding a purpose to an existing one adds the rule key.
        if ( varDesc == null )
        {
            varDesc = new IndexVariableDescription(aThread,
                                                   aFullRef.substring(aFullRef.lastIndexOf(".")+1, aFullRef.length()),
                                                   aMapping,
                                                   aFullRef );
            aIndexCache.put( aFullRef,
                             varDesc );
        }
        else if ( ! varDesc.containsPurpose(aMapping) )
        {
            if (oLog.isDebugEnabled())
                oLog.debug( " adding purpose: " + aMapping.getIndexDefinition().getPurpose() );

            varDesc.addPurpose( aMapping);

            aIndexCache.addInstanceKey( aMapping.getIndexDefinition().getRuleKey() );
        }
        else
        {
            if (oLog.isDebugEnabled())
                oLog.debug( "This purpose already defined by child class for property:  " + aFullRef );
        }
    }

    private static void initializeIndexReferenceCache( PRThread aThread )
    {
        // Like initializeNetMap, but for index rules: one list call, no pxMore loop and no
        // dictionary check; a failure leaves the cache empty.
        gIndexReferenceCache.clear();

        final ClipboardPage listPage = aThread.createPage ("Code-Pega-List", "");
        listPage.putString ("pyObjClass", "Rule-Declare-Index");
        listPage.putString ("pyMaxRecords", "0");

        try
        {
            aThread.getDatabase().list( listPage, false);
        }
        catch ( DatabaseException de )
        {
            oLog.error( "Error initializing Declare Index map", de );
            return;
        }

        ClipboardProperty results = listPage.getProperty( "pxResults" );
        Iterator i = results.iterator();
        while ( i.hasNext() )
        {
            ClipboardPage instancePage = ((ClipboardProperty) i.next()).getPageValue();
            String className = instancePage.getString( "pyClassName" );

            if ( !gIndexReferenceCache.containsKey( className ) )
            {
                if ( oLog.isDebugEnabled() )
                    oLog.debug( "adding Declare Index map item for: " + className );

                // A null value marks that index rules exist but no index entry is built.
                gIndexReferenceCache.put( className, null );
            }
        }
    }

    private static final void addDependencyNetwork( int aFlavor,
                                                    int aScope,
                                                    String aTopLevelClass,
                                                    NetworkCacheEntry aEntry,
                                                    RulesetList aRsList )
    {
        // The key decides sharing: a network with the same key already in NetworkCache is reused
        // and gains this class as a reference, and aEntry itself is then not stored.
        String entryKey = aEntry.getKey();

        if ( oLog.isDebugEnabled() )
            oLog.debug( "addDependencyNetwork(): " + aEntry.toString() );

        // Add to central network cache and add reference

        if ( NetworkCache.containsKey( entryKey ) )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "addDependencyNetwork(): Already exists: " + NetworkCache.getEntry( entryKey ).toString() );
            }

            NetworkCache.getEntry( entryKey ).addReference( aTopLevelClass );
        }
        else
        {
            if ( oLog.isDebugEnabled() )
                oLog.debug( "addDependencyNetwork(): Adding new" );

            NetworkCache.addEntry( aEntry );
            aEntry.addReference( aTopLevelClass );
        }

        // Now make the association, by adding an entry that points to network cache

        CacheEntry ce = new CacheEntry( entryKey, aRsList );

        // Flavor 3 always maps to the index cache, and flavor 5 with scope 4 to the action map.
        Map networkMap = InferenceEngineCacheManager.selectMap(aFlavor, aScope);

        List curList = (List) networkMap.get( aTopLevelClass );

        // Keys seeded with null, or absent, get a new synchronized list; otherwise the existing
        // list is extended in place.
        if ( curList == null )
            curList = Collections.synchronizedList( new ArrayList() );

        if ( oLog.isDebugEnabled() )
            oLog.debug( "addDependencyNetwork(): Appending to end of list." );

        // Appended at the end, so getElementByRuleSetList prefers earlier entries when ruleset
        // lists are equal.
        curList.add( ce );

        // Putting the list back also creates the key for a class that was never seeded.
        networkMap.put( aTopLevelClass, curList );
    }


}
