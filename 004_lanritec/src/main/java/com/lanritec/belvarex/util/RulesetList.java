package com.lanritec.belvarex.util;

import com.lanritec.oswego.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.HashtableOfIntValues;
import com.lanritec.belvarex.util.collections.StringPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RulesetList implements Comparator
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: RulesetList.java,v 1.70.2.1 2007/05/22 23:14:55 builder Exp $");
    private static final LogHelper oLog = new LogHelper(RulesetList.class);

    // Registers the shutdown handler that flushes the static caches
    public static final void initSelf()
    {
        Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(RulesetList.class, "shutdown");
        ShutdownHandlerRegistry.register(shutdownMethod, null, "initSelf");
    } // ends initSelf

    public static final void shutdown()
    {
        gCache.clear();
        synchronized (gMRUPersonalCache)
        {
            gMRUPersonalCache.clear();
        } // ends sync
    } // ends shutdown

    protected void setReadOnly()
    {
        mReadOnly = true;
    }

    private RulesetList()
    {
        mUnlocalizedList = null;
        mLocalizedList = null;
        mLocale = null;
    }

    // Default construction.
    public RulesetList(String aLocale)
        throws InvalidLocaleException
    {
        mUnlocalizedList = new ArrayList(32);
        mLocalizedList = new ArrayList(32);
        mLocale = BasicLocale.createLocale(aLocale);
    }

    public RulesetList(BasicLocale aLocale)
    {
        mLocale = aLocale;
        mUnlocalizedList = new ArrayList(32);
        mLocalizedList = new ArrayList(32);
    } // ends constructor

    // Construct with a ruleset list
    public RulesetList(List aRulesetList, String aLocale)
        throws InvalidLocaleException
    {
        this(aRulesetList, aLocale, true);
    } // ends constructor 

    public RulesetList(List aRulesetList, String aLocale, boolean aLocalize)
        throws InvalidLocaleException
    {
        mPerformLocalization = aLocalize;
        mLocale = BasicLocale.createLocale(aLocale);
        mUnlocalizedList = new ArrayList(aRulesetList); // make a copy
        mLocalizedList = new ArrayList(aRulesetList.size() * 3);
        updateLocalizedList();
    } // ends constructor 

    // Construct by taking the ruleset list from another ruleset list. The optional locale allows it to generate a different localized set
    public RulesetList(RulesetList aRulesetList, String aLocale)
        throws InvalidLocaleException
    {
        // A null locale keeps the source list's locale.
        if (aLocale == null)
            mLocale = aRulesetList.mLocale;
        else mLocale = BasicLocale.createLocale(aLocale);
        mUnlocalizedList = new ArrayList(aRulesetList.mUnlocalizedList); // copy
        mLocalizedList = new ArrayList(mUnlocalizedList.size() * 3);
        updateLocalizedList();

        // We can transfer already-cached representations if locales are the same
        if (mLocale.equals(aRulesetList.mLocale))
        {
            mRepLocalizedPersonal = aRulesetList.mRepLocalizedPersonal;
            mRepLocalizedNoPersonal = aRulesetList.mRepLocalizedNoPersonal;
            mRepUnLocalizedPersonal = aRulesetList.mRepUnLocalizedPersonal;
            mRepUnLocalizedNoPersonal = aRulesetList.mRepUnLocalizedNoPersonal;
        } // ends if locales the same
    } // ends constructor

    /**
     * Creates a RulesetList instance from a Map generated with the
     * passivateData() method.
     *
     * @param aContext Map from passivateData()
     */ 
    public RulesetList(Map aContext)
    {
        String language = (String) aContext.get("mLocal_Language");
        String country = (String) aContext.get("mLocal_Country");
        String variant = (String) aContext.get("mLocal_Variant");
        
        try
        {
            // If the locale cannot be rebuilt, mLocale stays null and later calls that use the
            // locale will fail.
            mLocale = BasicLocale.createLocale(language, country, variant);
        }
        catch (InvalidLocaleException e)
        {
            oLog.error("Problem recreating BasicLocale for " + language + '_' + country + '_' + variant, e);
        } // ends try-catch
        
        // Throws NullPointerException if the map lacks either Boolean entry; entries that no
        // longer parse are dropped with an error logged and not rethrown.
        mPerformLocalization = ((Boolean)aContext.get("mPerformLocalization")).booleanValue();
        mReadOnly = ((Boolean)aContext.get("mReadOnly")).booleanValue(); 
        mRepLocalizedPersonal = (String) aContext.get("mRepLocalizedPersonal");
        mRepLocalizedNoPersonal = (String) aContext.get("mRepLocalizedNoPersonal");
        mRepUnLocalizedPersonal = (String) aContext.get("mRepUnLocalizedPersonal");
        mRepUnLocalizedNoPersonal = (String) aContext.get("mRepUnLocalizedNoPersonal");

        List aList = (List) aContext.get("mUnlocalizedList");
        List theList = new ArrayList(aList.size());
        for (int i=0; i<aList.size(); i++)
        {
            String theRS = (String)aList.get(i);
            try
            {
                RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance(theRS);
                theList.add(rs); 
            }
            catch (BadRulesetException e)
            {
                oLog.error("Problem restoring ruleset specification: " + theRS, e); 
            } // ends try-catch
        } // ends for
        mUnlocalizedList = theList;

        aList = (List) aContext.get("mLocalizedList");
        theList = new ArrayList(aList.size());
        for (int i=0; i<aList.size(); i++)
        {
            String  theRS = (String)aList.get(i);
            try
            {
                RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance(theRS);
                theList.add(rs);
            }
            catch (BadRulesetException e)
            {
                oLog.error("Problem restoring ruleset specification: " + theRS, e);
            } // ends try-catch
        } // ends for
        mLocalizedList = theList;
    } // ends constructor 

    // Internal function to clear all caches when the list is modified
    private void clearCaches()
    {
        // Clear both caches - may not be so smart to actually clear all the
        // boolean results we've computed and cached - but it's easy to do, and
        // we won't gain anything by interrogating the ruleset list
        mRulesetInListCache.clear();
        mRulesetCompareCache.clear();
    } // ends clearCaches


    //--------------------------------------------------------------------------
    // Read-only RulesetList instances are handed out via the getReadOnlyList
    // facility.  The immutable objects are cached and given out when clients
    // request them.  Lists without a personal ruleset are kept in gCache;
    // lists with a personal ruleset are kept in an MRU cache.
    //
    // All of the objects in these caches are marked read-only, their
    // unlocalized string representation has been pre-computed, and the
    // localized lists are precomputed.
    private static final Hashtable gCache = new Hashtable();
    private static final MostRecentlyUsedMap gMRUPersonalCache = new MostRecentlyUsedMap("rulesetlist/personalcache",100,30,oLog);
    public static RulesetList getReadOnlyList(List aRulesetList, String aLocale)
        throws InvalidLocaleException
    {
        return getReadOnlyList(aRulesetList,aLocale,true);
    }

    public static RulesetList getReadOnlyList(List aRulesetList, String aLocale, boolean aLocalize)
        throws InvalidLocaleException
    {
        BasicLocale theLocale = BasicLocale.createLocale(aLocale);

        StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
        boolean hasPersonal = toStringRep(theRepBuf,aRulesetList,true);
        String theRep;
        if ( hasPersonal )
            theRep = theRepBuf.substring(0,theRepBuf.length()); // don't pool,will be GC'ed
        else theRep = StringPool.add(theRepBuf);                // always pool if no personal
        StringBufferFactory.release(theRepBuf);

        String theKey;
        StringBuffer sb = StringBufferFactory.acquire(theRep.length() + 32);
        // The key is locale, "=", an optional "UL=" marker when localization is off, and then the
        // representation, for example "en_US=[Sales:01-01-01|Pega-RULES|]"; the marker keeps
        // unlocalized lists from colliding with localized ones.
        sb.append(theLocale.toString())
          .append("=")
          .append( aLocalize ? "" : "UL=")
          .append(theRep);
        theKey = sb.substring(0,sb.length());                  // don't Pool, will be GC'ed
        StringBufferFactory.release(sb);
        RulesetList theList = null;
        if ( hasPersonal )
        {
            synchronized ( gMRUPersonalCache )
            {
                theList = (RulesetList) gMRUPersonalCache.get(theKey);
            } // ends sync
        } // ends if personal
        else theList = (RulesetList) gCache.get(theKey);
           
        // The lookup and the put are separate steps, so two threads can both build a list for the
        // same key and the later put wins; both results are equivalent read-only lists.
        if ( theList == null )
        {
            theList = new RulesetList(aRulesetList,aLocale,aLocalize);
            theList.mReadOnly = true;
            if ( hasPersonal )
            {
                // Only the with-personal form is known here; the no-personal form is built lazily
                // if asked for.
                theList.mRepUnLocalizedPersonal = theRep;
                synchronized ( gMRUPersonalCache )
                {
                    gMRUPersonalCache.put(theKey,theList);
                } // ends sync
            } // ends if hasPersonal
            else 
            {
                // With no personal entry, the representations with and without personal are the
                // same string, so both are preset.
                theList.mRepUnLocalizedPersonal = theRep;
                theList.mRepUnLocalizedNoPersonal = theRep;
                gCache.put(theKey,theList);
            } // ends else
        } // ends if

        return theList;
    } // ends getReadOnlyList


    public static RulesetList getReadOnlyList(RulesetList aRulesetList, String aLocale)
        throws InvalidLocaleException
    {
        BasicLocale theLocale = BasicLocale.createLocale(aLocale);

        StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
        boolean hasPersonal = toStringRep(theRepBuf,aRulesetList.mUnlocalizedList,true);

        String theRep;
        if ( hasPersonal )
            theRep = theRepBuf.substring(0,theRepBuf.length()); // don't pool,will be GC'ed
        else theRep = StringPool.add(theRepBuf);                // always pool if no personal
        StringBufferFactory.release(theRepBuf);

        StringBuffer sb = StringBufferFactory.acquire(theRep.length() + 32);
        sb.append(theLocale.toString())
          .append("=")
          .append(theRep);
        // This overload omits the "UL=" marker because it always localizes, so its keys match the
        // localizing form of the List overload.
        String theKey = StringPool.add(sb);                   
        StringBufferFactory.release(sb);
        RulesetList theList = null;
        if ( hasPersonal )
        {
            synchronized ( gMRUPersonalCache )
            {
                theList = (RulesetList) gMRUPersonalCache.get(theKey);
            } // ends sync
        } // ends if personal
        else theList = (RulesetList) gCache.get(theKey);
           
        if ( theList == null )
        {
            // We can be efficient here, since we know the input to the list
            // construction is an unlocalized, "clean" list of rulesets. We
            // do not have to go through all the safety steps.
            theList = new RulesetList(aRulesetList.mUnlocalizedList,aLocale,true);
            theList.mReadOnly = true;
            if ( hasPersonal )
            {
                theList.mRepUnLocalizedPersonal = theRep;
                synchronized ( gMRUPersonalCache )
                {
                    gMRUPersonalCache.put(theKey,theList);
                } // ends sync
            } // ends if hasPersonal
            else 
            {
                theList.mRepUnLocalizedPersonal = theRep;
                theList.mRepUnLocalizedNoPersonal = theRep;
                gCache.put(theKey,theList);
            } // ends else
        } // ends if

        return theList;
    } // ends getReadOnlyList 

    /**
     * Build a ruleset list based on the aRulesetList, which should be Readonly
     * with a new, base ruleset, and consult the cache for readonly instances.
     * Note that the aPersonalRuleset may be null, and that the base ruleset
     * is added to the resulting list only when addBaseRuleset is true.
     *
     * @param aRulesetList a RulesetList to copy, shouldn't be personal-ruleset!
     * @param aPersonalRuleset a personal-ruleset specification
     * @param addBaseRuleset specify whether the base ruleset should be added or not
     * @return a RulesetList combining the two elements, cached if possible
     * @throws InvalidLocaleException if the locale within aRulesetList is invalid
     */
    public static RulesetList getReadOnlyList(
      RulesetList aRulesetList, 
      RuleSetSpecificationImpl aPersonalRuleset, 
      boolean addBaseRuleset
    ) throws InvalidLocaleException
    {
        // Cloned before inserting so the source list, which may be a shared read-only
        // instance, is never changed.
        List baseList = (List) ((ArrayList)aRulesetList.mUnlocalizedList).clone();
        if ( aPersonalRuleset != null )
        {
            // The personal ruleset is always placed first.
            baseList.add(0,aPersonalRuleset);
        } // ends if a personal ruleset is present
        if ( addBaseRuleset )
        {
            boolean haveBaseRuleset = false;
            for ( int i=0; i<baseList.size(); i++ )
            {
                RuleSetSpecificationImpl spec = 
                    (RuleSetSpecificationImpl) baseList.get(i);
                if ( spec.getName().equals("Pega-RULES") )
                {
                    haveBaseRuleset = true;
                    break;
                } // ends if this is pega rules
            } // ends loop looking for pega-rules
            // The base ruleset is appended at the end only when no version of it is already
            // present.
            if ( !haveBaseRuleset )
                try
                {
                    baseList.add(
                        RuleSetSpecificationImpl.getInstance("Pega-RULES"));
                }
                catch ( BadRulesetException ex )
                {
                    // Should never get bad ruleset exception with the 
                    // shipping classes
                    throw new Error(
                      "Logic error--cannot create ruleset from base ruleset " +
                      "name!");
                }
        } // ends if we want the base ruleset
        RulesetList theList = getReadOnlyList
            (baseList,aRulesetList.mLocale.toString(),true);
        return theList;
    } // ends CopyConstructor -- even though it doesn't look like it
        
    public boolean isReadOnly()
    {
        return mReadOnly;
    } // ends isReadOnly

    // Mutators - Set the locale for the list
    public void setLocale(String aLocale)
        throws InvalidLocaleException
    {
        checkReadOnlyAccess(true);
        mLocale = BasicLocale.createLocale(aLocale);
        updateLocalizedList();
        clearCaches();
    } // ends setLocale

    // Accessor - find the current locale
    public String getLocale()
    {
        return mLocale.toString();
    } // ends getLocale

    // Mutator - Force or release localized / internationalized lists from the ruleset list
    public void performLocalization(boolean aEnable)
    {
        checkReadOnlyAccess(false);
        // Only the flag changes; the localized list is not rebuilt, so the new setting affects
        // only later updates and additions.
        mPerformLocalization = aEnable;
    } // ends performLocal

    public boolean isLocalizationEnabled()
    {
        return mPerformLocalization;
    }

    public RulesetList copy()
    {
        return copy(false);
    } // ends copy

    public RulesetList copy(boolean aDoFull)
    {
        RulesetList rslCopy = null;
        rslCopy = new RulesetList(mLocale);

        // The full copy adds entries one by one while the other branch clones the lists; both
        // share the same specification objects, and neither copies the read-only flag, cached
        // strings or localization setting.
        if (aDoFull)
        {
            for (int i = 0; i < mUnlocalizedList.size(); i++)
            {
                RuleSetSpecification rsCurrent = (RuleSetSpecification)mUnlocalizedList.get(i);
                rslCopy.mUnlocalizedList.add(rsCurrent);
            } // ends for
            for (int i = 0; i < mLocalizedList.size(); i++)
            {
                RuleSetSpecification rsCurrent = (RuleSetSpecification)mLocalizedList.get(i);
                rslCopy.mLocalizedList.add(rsCurrent);
            } // ends for
        } // ends if
        else
        {
            // Shallow copy -- the collections can be new instances, but we'll
            // reference the same RuleSet specifications. Always okay here, since
            // the RuleSets are immutable (and doesn't matter since they are
            // basic objects without any application overhead anyway)
            rslCopy.mUnlocalizedList = (List) ((ArrayList) mUnlocalizedList).clone();
            rslCopy.mLocalizedList = (List) ((ArrayList) mLocalizedList).clone();
        } // ends else we want a light copy
        return rslCopy;
    } // ends copy

    /**
     * This method allows the RulesetList to be created with a preset set of
     * RuleSets, and then the caller can make sure that the base RuleSet is in
     * the set.
     */ 
    public void makeSureBaseRulesetIsIncluded()
    {
        for ( int i=0; i<mUnlocalizedList.size(); i++ )
        {
            RuleSetSpecificationImpl spec = 
                (RuleSetSpecificationImpl) mUnlocalizedList.get(i);
            if ( spec.getName().equals("Pega-RULES") )
                return;
        } // ends loop looking for pega-rules
        
        // This MUST be done for a non-read-only list!
        checkReadOnlyAccess(true);

        // If the base ruleset was not found in the list, add it
        try
        {
            mUnlocalizedList.add(RuleSetSpecificationImpl
                                 .getInstance("Pega-RULES")); 
            
            // Update the localized list
            updateLocalizedList();
            clearCaches();
        } // ends try
        catch ( BadRulesetException ex )
        {
            // Should never get bad ruleset exception with the 
            // shipping classes
            throw new Error(
              "Logic error--cannot create ruleset from base ruleset " +
              "name!");
        } // ends catch
    } // ends makeSureBaseRulesetIsIncluded

    /**
     * Static version to wrap semantics of the member function for a list
     * that aren't yet promoted to a RulesetList.
     *
     * @param aList a list of RuleSets that should include the base ruleset
     * @return true if added, false if already there
     */
    public static boolean addBaseRulesetToList ( List aList )
    {
        for ( int i=0; i<aList.size(); i++ )
        {
            RuleSetSpecificationImpl spec = 
                (RuleSetSpecificationImpl) aList.get(i);
            if ( spec.getName().equals("Pega-RULES") )
                return false;
        } // ends loop looking for pega-rules
        
        // If the base ruleset was not found in the list, add it
        try
        {
            aList.add(RuleSetSpecificationImpl
                                 .getInstance("Pega-RULES")); 
            return true;
        } // ends try
        catch ( BadRulesetException ex )
        {
            // Should never get bad ruleset exception with the 
            // shipping classes
            throw new Error(
              "Logic error--cannot create ruleset from base ruleset " +
              "name!");
        } // ends catch
    } // ends addBaseRulesetToList

    // Accessors
    // Since it's costly to build the internationalized list, we cache the
    // results of in-ruleset lookups in a map
    private ConcurrentHashMap mRulesetInListCache = new ConcurrentHashMap();
    // Since it's also costly to compare rulesets in the list, we also cache the
    // results of comparisons in a map, indexed by the first ruleset being
    // compared. That's an HashtableOfIntValues for each ruleset in that map.
    private ConcurrentHashMap mRulesetCompareCache = new ConcurrentHashMap();

    // Determines whether or not the given ruleset is an element of a ruleset list
    public boolean isRulesetInList(RuleSetSpecification aRuleset)
    {
        return isRulesetInLocalizedList(aRuleset);
    } // ends isRulesetInList

    public boolean isRulesetInUnlocalizedList(RuleSetSpecification aRuleset)
    {
        for(int i=0; i<mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mUnlocalizedList.get(i); 
            if (rulesetToTry.isRulesetIncluded(aRuleset))
            {
                return true;
            } // ends if the ruleset is OK
        } // ends for all rulesets
        return false;
    } // ends isRulesetInUnlocalizedList

    public boolean isRulesetInLocalizedList(RuleSetSpecification aRuleset)
    {
        Boolean inList = (Boolean)mRulesetInListCache.get(aRuleset);
        if(inList != null) 
        { 
            return inList.booleanValue(); // we already know the answer
        } // ends if we're cached
        for(int idx = 0; idx < mLocalizedList.size(); idx++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mLocalizedList.get(idx);
            if (rulesetToTry.isRulesetIncluded(aRuleset))
            {
                inList = Boolean.TRUE;
                break;
            } // ends if the ruleset is OK
        } // ends for all rulesets

        // If we've come this far without a match, set the value
        // to FALSE and store it.
        if (inList == null)
        {
            inList = Boolean.FALSE;
        } // ends if we haven't found it
        mRulesetInListCache.put(aRuleset, inList);
        return inList.booleanValue();
    } // ends isRulesetInLocalizedList()

    // Determine whether the named ruleset is in the list at all - useful
    // for testing things like patches, etc.
    public boolean isAnyRulesetVersionInList(String aRulesetName)
    {
        return isAnyRulesetVersionInLocalizedList(aRulesetName);
    } // ends isAnyRulesetVersionInList

    public boolean isAnyRulesetVersionInLocalizedList(String aRulesetName)
    {
        for(int idx = 0; idx < mLocalizedList.size(); idx++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mLocalizedList.get(idx);
            if (rulesetToTry.getName().equals(aRulesetName))
            {
                return true;
            } 
        } 

        // If we've come this far, we obviously don't have it
        return false;
    } // ends isAnyRulesetVersionInLocalizedList


    public boolean isAnyRulesetVersionInUnlocalizedList(String aRulesetName)
    {
        for(int i=0; i<mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mUnlocalizedList.get(i); 
            if (rulesetToTry.getName().equals(aRulesetName))
            {
                return true;
            } // ends if the names are the same
        } // ends for all rulesets

        // If we've come this far, we obviously don't have it
        return false;
    } // ends isAnyRulesetVersionInUnlocalizedList


    //Comparator methods.

    //Comparator for compare two objects.  NOTE: NOT a Reflexive Comparator,
    //race issues and lack of global information allows the internal compare method
    //to return different results.  This is significant ONLY when the exact 
    //same rulesets (all segments and versions) are compared, in which case you get
    //a fairly arbitrary ordering.

    public int compare(Object aRuleset1,Object aRuleset2)
    {
        return compareLocalized(aRuleset1,aRuleset2);
    } // ends compare

    public int compareUnlocalized(Object aRuleset1,Object aRuleset2)
    {
        RuleSetSpecificationImpl ruleset1 = (RuleSetSpecificationImpl)aRuleset1;
        RuleSetSpecificationImpl ruleset2 = (RuleSetSpecificationImpl)aRuleset2;
       
        for(int i = 0; i < mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rulesetSpecification = (RuleSetSpecificationImpl) mUnlocalizedList.get(i);
            // Same ordering rule as compareLocalized but over the unlocalized list and without
            // caching.
            if (rulesetSpecification.isRulesetIncluded(ruleset1))
                if (rulesetSpecification.isRulesetIncluded(ruleset2))
                    return ruleset1.compareTo(ruleset2);
                else return 1;
            else if (rulesetSpecification.isRulesetIncluded(ruleset2))
                    return -1;
            // else keep going
        } // ends for all rulesets

        // This is still possible. If the rulesets don't exist, we have the
        // right to consider them equal.
        return 0; 
    } // ends compareUnlocalized
            
    public int compareLocalized(Object aRuleset1,Object aRuleset2)
    {   
        // If we have previously compared ruleset1 and ruleset2, we should have
        // the comparison cached, and we can short-circuit the process
        HashtableOfIntValues htmap = (HashtableOfIntValues)mRulesetCompareCache.get(aRuleset1);
        if (htmap != null)
        {
            int cachedValue = htmap.get(aRuleset2);
            if (cachedValue != Integer.MIN_VALUE)
            {
                return cachedValue;
            } // ends if the ruleset was found
            // Else we continue on
        } // ends if the first ruleset was found
        else
        {
            // If the first ruleset wasn't in the comparison cache, we need
            // to add it, and store the results when we compute them.
            htmap = new HashtableOfIntValues();
            // The per-ruleset table is published before being filled; another thread can see it
            // empty and will just compute the result itself.
            mRulesetCompareCache.put(aRuleset1, htmap);
        } // ends else we have to add it

        RuleSetSpecificationImpl ruleset1 = (RuleSetSpecificationImpl)aRuleset1;
        RuleSetSpecificationImpl ruleset2 = (RuleSetSpecificationImpl)aRuleset2;
       
        int result = 0;
        // The first list entry that includes either ruleset decides the order: the one found
        // earlier compares as greater (1 for ruleset1, -1 for ruleset2), and when one entry
        // includes both, their own compareTo decides.
        for(int idx = 0; idx < mLocalizedList.size(); idx++)
        {
            RuleSetSpecificationImpl rulesetSpecification = (RuleSetSpecificationImpl) mLocalizedList.get(idx);
            if (rulesetSpecification.isRulesetIncluded(ruleset1))
            {
                if (rulesetSpecification.isRulesetIncluded(ruleset2))
                {
                    result = ruleset1.compareTo(ruleset2);
                } // ends if
                else
                {
                    result = 1;
                } // ends else
                break;
            } // ends if
            else if (rulesetSpecification.isRulesetIncluded(ruleset2))
            {
                result = -1;
                break;
            } // ends if the second is earlier
        } // ends for all rulesets

        // If neither ruleset is found, they are considered equal (0).
        // Store the result for later comparisons.
        htmap.put(aRuleset2, result);
        return result;
    } // ends compare



    public String getCacheKey()
    {
        String theKey = StringUtils.concat(0,mLocale.toString(),"=",toStringUnlocalized(true));
        return theKey;
    }

    public String toString()
    {
        return toStringLocalized(true);
    } // ends toString 

    public String toString(boolean aIncludePersonal)
    {
        return toStringLocalized(aIncludePersonal);
    } // ends toString(boolean)

    public String toStringUnlocalized()
    {
        return toStringUnlocalized(true);
    }

    public String toStringLocalized()
    {
        return toStringLocalized(true);
    }

    public String toStringUnlocalized(boolean aIncludePersonal)
    {
        if ( aIncludePersonal )
        {
            if ( mRepUnLocalizedPersonal != null )
                return mRepUnLocalizedPersonal;
        } // ends if
        else
        {
            if ( mRepUnLocalizedNoPersonal != null )
                return mRepUnLocalizedNoPersonal;
        } // ends else

        StringBuffer theRepBuf = StringBufferFactory.acquire(256);
        boolean hasPersonal = toStringRep(theRepBuf,mUnlocalizedList,aIncludePersonal);
        String theRep;
        if ( hasPersonal )
            theRep = theRepBuf.substring(0,theRepBuf.length()); // don't pool,will be GC'ed
        else theRep = StringPool.add(theRepBuf);                // always pool if no personal
        StringBufferFactory.release(theRepBuf);

        if ( aIncludePersonal )
            mRepUnLocalizedPersonal = theRep;
        else mRepUnLocalizedNoPersonal = theRep;

        return theRep;
    } // ends toStringUnlocalized
    public String toStringLocalized(boolean aIncludePersonal)
    {
        if ( aIncludePersonal )
        {
            if ( mRepLocalizedPersonal != null )
                return mRepLocalizedPersonal;
        } // ends if
        else
        {
            if ( mRepLocalizedNoPersonal != null )
                return mRepLocalizedNoPersonal;
        } // ends else

        StringBuffer theRepBuf = StringBufferFactory.acquire(1024);
        boolean hasPersonal = toStringRep(theRepBuf,mLocalizedList,aIncludePersonal);
        String theRep;
        if ( hasPersonal )
            theRep = theRepBuf.substring(0,theRepBuf.length()); // don't pool,will be GC'ed
        else theRep = StringPool.add(theRepBuf);                // always pool if no personal
        StringBufferFactory.release(theRepBuf);

        if ( aIncludePersonal )
            mRepLocalizedPersonal = theRep;
        else mRepLocalizedNoPersonal = theRep;

        return theRep;
    } // ends toStringLocalized 

     public static boolean toStringRep(StringBuffer aResult, List aList, boolean aIncludePersonal)
    {
        boolean hasPersonal = false;

        // Capacity guess of 32 characters per entry plus 32, for example 5 entries give 192.
        int len = (aList.size()*32) + 32;

        // Setting the length to 1 then 0 clears whatever the reused pooled buffer held before this
        // call.
        aResult.setLength(1);
        aResult.setLength(0);
        aResult.ensureCapacity(len); 
        
        aResult.append("[");
        for (int idx = 0; idx < aList.size(); idx++)
        {
            RuleSetSpecificationImpl temp = (RuleSetSpecificationImpl)aList.get(idx);
            // Personal entries are skipped unless asked for; the return value reports whether any
            // personal entry was written, not merely whether one exists.
            boolean includeThis = !temp.isPersonal();
            if ( aIncludePersonal && !includeThis )
            {
                includeThis = true;
                hasPersonal = true;
            } // ends if
            if ( includeThis )
            {
                aResult.append(temp.toString());
                aResult.append("|");
            } // ends if  
        } // ends for every element
        aResult.append("]");
        return hasPersonal;
    } // ends toStringRep

    // Adds a ruleset (and its localized variants) to the top of the list
    public void addToTop(RuleSetSpecification aRuleSetSpec)
    {
        checkReadOnlyAccess(true);
        // Variants are inserted at index 0 after the entry itself, so they end up ahead of it,
        // matching the order updateLocalizedList produces.
        mUnlocalizedList.add(0,aRuleSetSpec);
        mLocalizedList.add(0,aRuleSetSpec);
        if (mPerformLocalization)
        {
            mLocalizedList.addAll(0,internationalize(aRuleSetSpec));
        } // ends
        clearCaches();
    } // ends addToTop

    // Support for removing duplicates -- this is useful elsewhere as well
    public static void removeRuleSetDuplicates(List aRuleList) 
    {
        if (aRuleList.size() > 1)
        {
            int listSize = aRuleList.size();
            // Scans from the end toward the start, so each later entry with a name already seen
            // earlier is removed and the first occurrence survives; index 0 is never examined as a
            // duplicate.
            for (int idx = listSize - 1; idx > 0; idx--)         
            {
                String rule = ((String)aRuleList.get(idx)).trim();
                // Entries containing '@' are personal rulesets and are never removed as
                // duplicates; empty entries are skipped too.
                if (rule == null || rule.equals("") || rule.indexOf('@') != -1) // You can't dedup the personal ruleset
                {
                    continue;
                } // ends if the incoming name is invalid

                try
                {
                    RuleSetSpecificationImpl rs = RuleSetSpecificationImpl.getInstance(rule);
                    String rsName = rs.getName();
                    String currentRule = "";

                    for (int j = idx - 1; j >= 0; j--)
                    {
                        try
                        {
                            currentRule = ((String)aRuleList.get(j)).trim();
                            if (currentRule.trim().equals(""))
                            {
                                continue;
                            } // ends if there's nothing here
                            RuleSetSpecificationImpl currentRS = RuleSetSpecificationImpl.getInstance(currentRule);
                            if (rsName.equals(currentRS.getName()))
                            {
                                // Removing at idx is safe while walking downward, because indexes
                                // below idx do not shift.
                                aRuleList.remove(idx);
                                break;
                            } // ends if we've found one we like
                        } // ends try
                        catch (BadRulesetException ignore)
                        {
                            oLog.error("Ignoring RuleSet: " + currentRule + ", format error");
                        } // ends catch
                    } // ends for
                } // ends try
                catch (BadRulesetException ignore)
                {
                    oLog.error("Ignoring RuleSet: " + rule + ", format error");
                } // ends catch
            } // ends for
        } // ends if         
    } // ends removeRuleSetDuplicates


    // Another deduping version, working on the list itself
    private void removeRuleSetDuplicates(RuleSetSpecification aRuleSet, boolean aAnyVersion)
    {
        checkReadOnlyAccess(true);
        String rs;
        if(aAnyVersion)
        {
            rs = aRuleSet.getName();
        } // ends if only the name shall do
        else
        {
            rs = aRuleSet.toString();
        } // ends else the name and the version

        String oneRS;
        boolean modifiedList = false;
        for(int i = 0; i < mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl item = (RuleSetSpecificationImpl) mUnlocalizedList.get(i); 
            if(aAnyVersion)
            {
                oneRS = item.getName();
            } // ends if
            else
            {
                oneRS = item.toString();
            } // ends

            // Matching ignores case; with aAnyVersion only the name is compared, otherwise the
            // full string with version.
            if(oneRS.equalsIgnoreCase(rs))
            {
                mUnlocalizedList.remove(i);
                // Steps back so the entry that slid into slot i is checked too.
                i--;
                modifiedList = true;
            } // ends if 
        } // ends for 
        
        if(modifiedList)
        {
            clearCaches();
            // Rebuild the localized list from the remaining entries
            updateLocalizedList();
        } // ends if 
    } // ends remove 
    
    public RuleSetSpecification remove(int aIdx)
    {
        return removeFromLocalized(aIdx);
    } // ends remove

    public RuleSetSpecification removeFromUnlocalized(int aIdx)
    {
        checkReadOnlyAccess(true);
        RuleSetSpecification rss = (RuleSetSpecification) mUnlocalizedList.remove(aIdx);
        updateLocalizedList(); // Going to need this unless we can get real smart on how we update
        clearCaches();
        return rss;
    } // ends removeFromUnlocalized

    public RuleSetSpecification removeFromLocalized(int aIdx)
    {
        checkReadOnlyAccess(true);
        RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl) mLocalizedList.get(aIdx);
        // A localized variant is not in the unlocalized list, so only that variant is removed and
        // the list is not rebuilt; a later rebuild will bring the variant back.
        int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);
        if (nUnlocIndex != -1)
        {
            mUnlocalizedList.remove(nUnlocIndex);
            updateLocalizedList(); // Rebuild, so the localized variants of the removed entry go too
        } // ends if we need to remove this way
        else
        {
            mLocalizedList.remove(aIdx);
        } // ends else we own both
        clearCaches();

        return rssiTarget;
    } // ends removeFromLocalized 

    public void replaceEntry(int aIndex, RuleSetSpecification aRuleSetEntry)
    {
        replaceEntryLocalized(aIndex,aRuleSetEntry);
    } // ends replaceEntry
    public void replaceEntryUnlocalized(int aIndex, RuleSetSpecification aRuleSetEntry)
    {
        checkReadOnlyAccess(true);
        mUnlocalizedList.remove(aIndex);
        mUnlocalizedList.add(aIndex,aRuleSetEntry);
        clearCaches();
        updateLocalizedList();
    } // ends replaceEntryUnlocalized 
    public void replaceEntryLocalized(int aIndex, RuleSetSpecification aRuleSetEntry)
    {
        checkReadOnlyAccess(true);
        RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl) mLocalizedList.get(aIndex);
        // Same split as removeFromLocalized: replacing a variant changes only the localized list
        // and does not survive a rebuild.
        int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);
        if (nUnlocIndex != -1)
        {
            mUnlocalizedList.remove(nUnlocIndex);
            mUnlocalizedList.add(nUnlocIndex,aRuleSetEntry);
            updateLocalizedList();
        } // ends if we're going to remove from both 
        else
        {
            mLocalizedList.remove(aIndex);
            mLocalizedList.add(aIndex,aRuleSetEntry);
        } // ends else we're not
        clearCaches();
    } // ends replaceEntryLocalized 

    public boolean replace(List aRuleList, boolean aKeepPersonal)
    {
        checkReadOnlyAccess(true);
        RuleSetSpecificationImpl rssiPersonal = null;
        // Only a personal ruleset in slot 0, with '@' in its name, is carried over.
        if ( aKeepPersonal && mUnlocalizedList.size() > 0 )
        {
            RuleSetSpecificationImpl rssiCheck = (RuleSetSpecificationImpl)mUnlocalizedList.get(0);
            if (rssiCheck.getName().indexOf('@') != -1)
                rssiPersonal = rssiCheck;
        }
        mUnlocalizedList.clear();
        mLocalizedList.clear();

        removeRuleSetDuplicates(aRuleList);
        for (int idx = 0; idx < aRuleList.size(); idx++)
        {
            String rule = ((String)aRuleList.get(idx)).trim();
            if (rule == null || rule.equals(""))
            {
                // If we run into an empty entry in the ruleset list, we just continue
                continue;
            } // ends if there's no valid rule

            try
            {
                RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
                if ( ruleSpec.isPersonal() )
                {
                    // The first personal entry wins: the kept one, otherwise the first in the new
                    // list; later personal entries are dropped.
                    if ( rssiPersonal == null )
                        rssiPersonal = ruleSpec;
                }
                else mUnlocalizedList.add(ruleSpec);
            } // ends try
            catch (BadRulesetException ignore)
            {
                oLog.error("Ignoring RuleSet: " + rule + ", format error");
            } // ends catch
        } // ends for
        // The personal ruleset, if any, always ends up first.
        if ( rssiPersonal != null )
            mUnlocalizedList.add(0,rssiPersonal);
        clearCaches();
        updateLocalizedList();

        return true;
    } // ends replace


    /*
     * append() is to be called with a List of ruleset specification strings.
     */
    public boolean append(List aRuleList)
    {
        checkReadOnlyAccess(true);
        removeRuleSetDuplicates(aRuleList);

        for (int idx = 0; idx < aRuleList.size(); idx++)
        {
            String rule = ((String)aRuleList.get(idx)).trim();
            if (rule == null || rule.equals(""))
            {
                // If we run into an empty entry in the ruleset list, we just continue
                continue;
            } // ends if there's no valid rule

            try
            {
                RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
                // Drop any existing version of this ruleset before appending
                removeRuleSetDuplicates(ruleSpec, true);
                // Personal rulesets are never appended here, though the removal above may still
                // have dropped an existing one.
                if(!ruleSpec.isPersonal())
                    mUnlocalizedList.add(ruleSpec);
            } // ends try
            catch (BadRulesetException ignore)
            {
                oLog.error("Ignoring RuleSet: " + rule + ", format error");
            } // ends catch
        } // ends for
        updateLocalizedList();
        clearCaches();
        return true;
    } // ends append

    /**
     * delete() is to be called with a List of ruleset specification strings.
     */
    public boolean delete(List aRuleList)
    {
        checkReadOnlyAccess(true);

        removeRuleSetDuplicates(aRuleList);
        for (int idx = 0; idx < aRuleList.size(); idx++)
        {
            String rule = ((String)aRuleList.get(idx)).trim();
            if (rule == null || rule.equals(""))
            {
                // If we run into an empty entry in the ruleset list, we just continue
                continue;
            } // ends if there's no valid rule

            try
            {
                RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
                // Removes only exact name-and-version matches.
                removeRuleSetDuplicates(ruleSpec, false);
            } // ends try
            catch (BadRulesetException ignore)
            {
                oLog.error("Ignoring RuleSet: " + rule + ", format error");
            } // ends catch
        } // ends for
        updateLocalizedList();
        clearCaches();
        return true;
    } // ends delete

    public boolean deleteUpTo(List aRuleList)
    {
        checkReadOnlyAccess(true);
        removeRuleSetDuplicates(aRuleList);

        for (int idx = 0; idx < aRuleList.size(); idx++)
        {
            String rule = ((String)aRuleList.get(idx)).trim();
            if (rule == null || rule.equals(""))
            {
                // If we run into an empty entry in the ruleset list, we just continue
                continue;
            } // ends if there's no valid rule

            try
            {
                RuleSetSpecificationImpl ruleSpec = RuleSetSpecificationImpl.getInstance(rule);
                // Removes every entry above the first exact match, keeping the match itself;
                // nothing is removed when there is no match (-1) or the match is already first.
                for(int deleteIdx = mUnlocalizedList.indexOf(ruleSpec); deleteIdx > 0; deleteIdx--)
                {
                    mUnlocalizedList.remove(0);
                } // ends for 
            } // ends try
            catch (BadRulesetException ignore)
            {
                oLog.error("Ignoring RuleSet: " + rule + ", format error");
            } // ends catch
        } // ends for
        updateLocalizedList();
        clearCaches();
        return true;
    } // ends deleteUpTo

    /*
     * prepend() is to be called with a List of ruleset specification strings.
     */
    public boolean prepend(List aRuleList)
    {
        checkReadOnlyAccess(true);
        int nStartingOffset = 0;
        int nInsertAtIndex = 0;
        removeRuleSetDuplicates(aRuleList);

        // This is tricky -- but not when you think about it.  What it says is that new elements are inserted from
        // the top down to the bottom, not the bottom up, i.e.
        // If you start with A B C D, and insert X followed by Y, you get 
        //     X Y A B C D
        // Not 
        //     Y X A B C D
        if ( mUnlocalizedList.size() > 0 )
        {
            RuleSetSpecificationImpl rssiPersonal = (RuleSetSpecificationImpl) mUnlocalizedList.get(0);
            // A personal ruleset in slot 0 stays on top, so insertion starts below it.
            if ( rssiPersonal.getName().indexOf('@') != -1 )
                nStartingOffset = 1;
        }
        nInsertAtIndex = nStartingOffset;

        for (int i = 0; i < aRuleList.size(); i++) 
        {
            String rule = ((String)aRuleList.get(i)).trim();
            if (rule == null || rule.equals(""))
            {
                // If we run into an empty entry in the ruleset list, we just continue
                continue;
            } // ends if there's no valid rule

            try
            {
                RuleSetSpecificationImpl ruleSpec = 
                    RuleSetSpecificationImpl.getInstance(rule);
                
                removeRuleSetDuplicates(ruleSpec, true);
                if(!ruleSpec.isPersonal())
                {
                    // Using add without an index when the insert point equals the size appends;
                    // the indexed add would do the same.
                    if((nInsertAtIndex) == mUnlocalizedList.size())
                    {
                        mUnlocalizedList.add(ruleSpec);
                    } // ends if 
                    else
                    {
                        mUnlocalizedList.add(nInsertAtIndex, ruleSpec);
                    } // ends else 
                    // Each inserted entry goes after the previous one, keeping the caller's order.
                    nInsertAtIndex++;
                }
            } // ends try
            catch (BadRulesetException ignore)
            {
                oLog.error("Ignoring RuleSet: " + rule + ", format error");
            } // ends catch
        } // ends for
        updateLocalizedList();
        clearCaches();
        return true;
    } // ends prepend

    public void clear()
    {
        checkReadOnlyAccess(true);
        mUnlocalizedList.clear();
        mLocalizedList.clear();
        // Leaves the cached strings in place because clear passes through no
        // checkReadOnlyAccess(true) call.
        clearCaches();
    } // ends clear 

    // ACCESSORS

    /**
     * Returns the index of any version of the named ruleset in the localized
     * list, or -1 if it isn't there.  Use indexOfAnyVersionInUnlocalized to
     * search the list without the localized entries.
     */
    public int indexOfAnyVersion(String aRulesetName)
    {
        return indexOfAnyVersionInLocalized(aRulesetName);
    } // ends indexOfAnyVersion 
    public int indexOfAnyVersionInUnlocalized(String aRulesetName)
    {
        for(int i=0; i<mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mUnlocalizedList.get(i); 
            if (rulesetToTry.getName().equals(aRulesetName))
            {
                return i;
            } // ends if the names are the same
        } // ends for rulesets

        // If we've come this far, we obviously don't have it
        return -1;
    } // ends indexOfAnyVersionInUnlocalized
    public int indexOfAnyVersionInLocalized(String aRulesetName)
    {
        for(int i=0; i<mLocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rulesetToTry = (RuleSetSpecificationImpl) mLocalizedList.get(i); 
            if (rulesetToTry.getName().equals(aRulesetName))
            {
                return i;
            } // ends if the names are the same
        } // ends for rulesets

        // If we've come this far, we obviously don't have it
        return -1;
    } // ends indexOfAnyVersionInLocalized 

    public int indexOf(RuleSetSpecification aCandidate)
    {
        return indexOfLocalized(aCandidate);
    } // ends indexOf 
    public int indexOfUnlocalized(RuleSetSpecification aCandidate)
    {
        for (int i = 0; i < mUnlocalizedList.size(); i++)
        {
            RuleSetSpecification rssEntry = (RuleSetSpecification) mUnlocalizedList.get(i);
            if (rssEntry.getName().equals(aCandidate.getName())
                && rssEntry.getMajorVersion() == aCandidate.getMajorVersion()
                && rssEntry.getMinorVersion() == aCandidate.getMinorVersion()
                && rssEntry.getRevision() == aCandidate.getRevision())
            {
                return i;
            } // ends if the name and version match
        } // ends for 

        return -1; // Didn't find it
    } // ends indexOfUnlocalized
    public int indexOfLocalized(RuleSetSpecification aCandidate)
    {
        for (int i = 0; i < mLocalizedList.size(); i++)
        {
            RuleSetSpecification rssEntry = (RuleSetSpecification) mLocalizedList.get(i);
            if (rssEntry.getName().equals(aCandidate.getName())
                && rssEntry.getMajorVersion() == aCandidate.getMajorVersion()
                && rssEntry.getMinorVersion() == aCandidate.getMinorVersion()
                && rssEntry.getRevision() == aCandidate.getRevision())
            {
                return i;
            } // ends if the name and version match
        } // ends for

        return -1; // Didn't find it
    } // ends indexOfLocalized 

    public Iterator iteratorLocalized()
    {
        return mLocalizedList.iterator();
    } // ends iteratorLocalized 

    public Iterator iterator()
    {
        return iteratorLocalized();
    } // ends iterator 

    public Iterator iteratorUnlocalized()
    {
        return mUnlocalizedList.iterator();
    } // ends iteratorUnlocalized 

    public boolean contains(RuleSetSpecification aRuleSetSpec)
    {
        return containedInLocalized(aRuleSetSpec);
    } // ends containedIn


    // Notice -- we don't internationalize the listing again, this might surprise someone
    public boolean containedInUnlocalized(RuleSetSpecification aRuleSetSpec)
    {
        return mUnlocalizedList.contains(aRuleSetSpec);
    } // ends containedInUnlocalized

    public boolean containedInLocalized(RuleSetSpecification aRuleSetSpec)
    {
        return mLocalizedList.contains(aRuleSetSpec);
    } // ends containedInLocalized

    // Adds a ruleset (and its localized variants) to the bottom of the list
    public void add(RuleSetSpecification aRuleSetSpec)
    {
        checkReadOnlyAccess(true);
        mUnlocalizedList.add(aRuleSetSpec);
        // Variants go before the base entry, which is appended last, keeping the same
        // most-specific-first order as updateLocalizedList.
        if (mPerformLocalization)
        {
            mLocalizedList.addAll(internationalize(aRuleSetSpec));
        } // ends if
        // We always store the original in the internationalized list
        mLocalizedList.add(aRuleSetSpec);
        clearCaches();
    } // ends add

    public boolean containsAll(RulesetList aRuleSetList)
    {
        return containsAllLocalized(aRuleSetList);
    } // ends containsAll 

    public boolean containsAllUnlocalized(RulesetList aRuleSetList)
    {
        return mUnlocalizedList.containsAll(aRuleSetList.mUnlocalizedList);
    } // ends containsAllUnlocalized 

    public boolean containsAllLocalized(RulesetList aRuleSetList)
    {
        return mLocalizedList.containsAll(aRuleSetList.mLocalizedList);
    } // ends containsAllLocalized 


    public boolean containsPersonalRuleset()
    { 
        // Iterate through and find if there is a personal ruleset
        RuleSetSpecificationImpl temp = null;
        for ( int i=0; i < mUnlocalizedList.size(); i++ )
        {
            temp = (RuleSetSpecificationImpl) mUnlocalizedList.get(i);
            if ( temp.isPersonal() ) return true;
        } // ends for every element
        return false;
    } // ends containsPersonalRuleset

    public int size() {
        return sizeLocalized();
    } // ends size


    public int sizeUnlocalized()
    {
        return mUnlocalizedList.size();
    }

    public int sizeLocalized()
    {
        return mLocalizedList.size();
    }

    private void updateLocalizedList()
    {
        // The localized list is always rebuilt from scratch: each unlocalized entry is preceded by
        // its existing localized variants, so "Sales" under fr_CA can become Sales_fr_CA,
        // Sales_fr, Sales.
        mLocalizedList.clear();
        for (int i = 0; i < mUnlocalizedList.size(); i++)
        {
            RuleSetSpecification rssEntry = (RuleSetSpecification) mUnlocalizedList.get(i);
            if (mPerformLocalization)
            {
                mLocalizedList.addAll(internationalize(rssEntry));
            } // ends if we're performing localization
            // The base entry is added even when localization is off, so the localized list always
            // contains every unlocalized entry.
            mLocalizedList.add(rssEntry);
        } // ends for 
    } // ends updateLocalizedList()

    // Shared empty result for entries that get no localized variants
    private ArrayList oEmptyList = new ArrayList(0);
    private List internationalize(RuleSetSpecification aEntry)
    {
        if (!mPerformLocalization)
        {
            return oEmptyList; // Haven't been asked to do this
        } // ends if 

        if (aEntry == null)
        {
            // We can't know what the "localization" of a null ruleset is. Note
            // we don't add it at all.
            return oEmptyList;
        } // ends if

        if ((aEntry.getName()).indexOf('@') != -1)
        {
            // If we own this ruleset (personal ruleset) then we don't internationalize
            // it, because there is only one personal ruleset name.
            return oEmptyList;
        } // ends if

        try
        {
            int nEntryCount = mLocale.getValidPartCount();
            ArrayList llValues = new ArrayList(3);
            String sRSNameCandidate = null;

            // Only variants whose RuleSet name exists in the database are added,
            // most specific first
            switch (nEntryCount)
            {
                // A one-part locale skips the switch entirely and only the language-suffixed name
                // after it is tried.
                case 1: 
                    // If we have a single-part locale, only the language
                    // variant below is checked.
                    break;
                // Falls through into case 2 on purpose, so a three-part locale checks
                // name_lang_country_variant, then name_lang_country, then (below) name_lang;
                // variants are added most specific first.
                case 3:
                    // We start with the most specific if we're three-part,
                    // and add both the two and one-part RuleSets.
                    sRSNameCandidate = StringUtils.concat(0,aEntry.getName(),"_",mLocale.toString());
                    if (doesRuleSetNameExist(sRSNameCandidate))
                    {
                        llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
                    } // ends if
                    // Note no break here!
                case 2:
                    sRSNameCandidate = StringUtils.concat(0,aEntry.getName(),"_",mLocale.getLanguage(),"_",mLocale.getCountry());
                    if (doesRuleSetNameExist(sRSNameCandidate))
                    {
                        llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
                    } // ends if
                    break;
                // Any part count outside 1..3 yields no variants at all, not even the language
                // one.
                default:
                    // SERIOUS - we got a non-one part, non-three part, non two part
                    // this should have been caught in the locale construction
                    oLog.fatal("BasicLocale returned an unexpected number of parts: " + nEntryCount);
                    return llValues; // Empty list
            } // ends branch on number of local parts


            // We always end up with the one-part language in all cases
            sRSNameCandidate = StringUtils.concat(0,aEntry.getName(),"_",mLocale.getLanguage());
            if (doesRuleSetNameExist(sRSNameCandidate))
            {
                llValues.add(RuleSetSpecificationImpl.getInstance(sRSNameCandidate, aEntry.getMajorVersion(), aEntry.getMinorVersion(), aEntry.getRevision()));
            } // ends if

            return llValues;
        } // ends try
        catch (BadRulesetException brEx)
        {
            // It's a programmatic bug if we get this, it means we can't
            // construct internationalized variants of our default internationalization
            // scheme.
            oLog.fatal("Unable to construct internationalized RuleSet name from " + ((RuleSetSpecificationImpl)aEntry).toString() + "; reason: " + brEx.getMessage());

            // Continue on after logging the error
            return oEmptyList;
        } // ends catch
    } // ends internationalize

    public RuleSetSpecification get(int aIndex)
    {
        return getLocalized(aIndex);
    } // ends get

    public RuleSetSpecification getUnlocalized(int aIndex)
    {
        return (RuleSetSpecification) mUnlocalizedList.get(aIndex);
    } // ends getUnlocalized

    public RuleSetSpecification getLocalized(int aIndex)
    {
        return (RuleSetSpecification) mLocalizedList.get(aIndex);
    } // ends getLocalized

    // Maps an index in the localized list to the index of its base entry in
    // the unlocalized list, or -1 if there is none
    public int getUnlocalizedIndex(int aIndex)
    {
        RuleSetSpecificationImpl rssiTarget = (RuleSetSpecificationImpl) mLocalizedList.get(aIndex);
        int nUnlocIndex = mUnlocalizedList.indexOf(rssiTarget);
        if (nUnlocIndex != -1)
        {
            return nUnlocIndex;
        } // ends if the entry itself is unlocalized

        // Strip the "_<locale>" suffix to get the base RuleSet name
        String sLocale = mLocale.toString();
        // The name may end in "_" plus the full locale, the language_country part or the
        // language part; a name ending in none of these has no base entry.
        if (!rssiTarget.getName().endsWith("_" + sLocale))
            sLocale = mLocale.getLanguage() + "_" + mLocale.getCountry();
        if (!rssiTarget.getName().endsWith("_" + sLocale))
            sLocale = mLocale.getLanguage();
        if (!rssiTarget.getName().endsWith("_" + sLocale))
            return -1;
        String sBaseRSName = rssiTarget.getName().substring(0, rssiTarget.getName().length() - sLocale.length() - 1);
        try
        {
            RuleSetSpecificationImpl rssiCandidate = RuleSetSpecificationImpl.getInstance(sBaseRSName,
                rssiTarget.getMajorVersion(), rssiTarget.getMinorVersion(), rssiTarget.getRevision());
            return mUnlocalizedList.indexOf(rssiCandidate);
        } // ends try
        catch (BadRulesetException brsEx)
        {
            return -1;
        } // ends catch
    } // ends getUnlocalizedIndex

    public boolean equals(Object aCandidate)
    {
        if (aCandidate instanceof RulesetList)
        {
            RulesetList rslCandidate = (RulesetList) aCandidate;
            // Only the localized lists are compared; two lists with equal contents are not
            // required to share a hash code, since hashCode is inherited from Object.
            if (rslCandidate.size() != size())
            {
                return false;
            } // ends if sizes differ
            if (!rslCandidate.getLocale().equalsIgnoreCase(mLocale.toString()))
            {
                return false;
            } // ends if locales differ
            for (int i = 0; i < rslCandidate.size(); i++)
            {
                RuleSetSpecificationImpl rssiCandidate = (RuleSetSpecificationImpl) rslCandidate.get(i);
                RuleSetSpecificationImpl rssiMine = (RuleSetSpecificationImpl) get(i);
                if (!rssiCandidate.equals(rssiMine))
                {
                    return false;
                } // ends if entries differ
            } // ends for
            return true;
        } // ends if a RulesetList
        return false;
    } // ends equals

    public int hashCode()
    {
        // Identity hash, so equal lists can still hash differently.
        return super.hashCode();
    } // ends hashCode


    // This method asks the database if a RuleSet exists in Persistent Storage.
    private boolean doesRuleSetNameExist (String aRuleSetName)
    {
	// With no current thread or on a database error this answers true, so the candidate variant is
	// treated as existing and gets added to the localized list.
	String insKey = StringUtils.concat(1, "RULE-RULESET-NAME ", aRuleSetName);

	PRThread thrCurrent = ThreadContainer.get();
	if (thrCurrent == null)
	{
	    // The Throwable is logged only to capture the calling stack.
	    oLog.error("Problem when checking the existence of RuleSet name " + aRuleSetName + ": there is no current Thread", new Throwable());
	    // If we're creating a RulesetList, we are a client domain and should have
	    // a Thread. Returning true to fail "nice", but this is actually a bug.
	    // We should never be building a RulesetList without a Thread
	    return true;
	} // ends if
	try
	{
	    return thrCurrent.getDatabase().doesInstanceExist(insKey);
	} // ends try
	catch(DatabaseException dbEx)
	{
	    oLog.error("Encountered an error when checking the existence of RuleSet name " + aRuleSetName, dbEx);
	} // ends catch
	return true;
    } // ends doesRuleSetNameExist 


    /**
     * Certain methods should be flagged to only operate on a *working* copy
     * of an RulesetList object.  Once an object is to be identified as a
     * Cache, then it must be set Read Only
     * 
     * @param aClearCache whether the cached string representations should be dropped
     */
    private void checkReadOnlyAccess(boolean aClearCache)
    {
        // All mutators go through here; read-only lists are shared through the static caches, so
        // any change would be visible to every holder of the key.
        if ( mReadOnly )
            throw new ReadOnlyException("Unmodifiable RulesetList instance");
        // The string representations are no longer valid
        if ( aClearCache )
        {
            mRepLocalizedPersonal = null;
            mRepLocalizedNoPersonal = null;
            mRepUnLocalizedPersonal = null;
            mRepUnLocalizedNoPersonal = null;
        }
    } // ends checkReadOnlyAccess


    /*************************************************************************/
    /*                        POOLED CACHED OBJECT SUPPORT                   */
    /*************************************************************************/

    /**
     * Aggregates the state of this list into a map, from which the
     * RulesetList(Map) constructor can recreate it.
     * 
     * @return a map holding the state of this list
     */

    public Map passivateData()
    {
        Map theContext = new HashMap();

        theContext.put("mLocal_Language",mLocale.getLanguage()); 
        theContext.put("mLocal_Country",mLocale.getCountry());
        theContext.put("mLocal_Variant",mLocale.getVariant());

        theContext.put("mPerformLocalization", mPerformLocalization ? Boolean.TRUE : Boolean.FALSE);
        theContext.put("mReadOnly", mReadOnly ? Boolean.TRUE : Boolean.FALSE); 

        theContext.put("mRepLocalizedPersonal",mRepLocalizedPersonal);
        theContext.put("mRepLocalizedNoPersonal",mRepLocalizedNoPersonal);
        theContext.put("mRepUnLocalizedPersonal",mRepUnLocalizedPersonal);
        theContext.put("mRepUnLocalizedNoPersonal",mRepUnLocalizedNoPersonal);

        List theList = new ArrayList(mUnlocalizedList.size());
        for (int i=0; i<mUnlocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rs = (RuleSetSpecificationImpl)mUnlocalizedList.get(i);
            String theRS = rs.toString();
            theList.add(theRS); 
        } // ends for
        theContext.put("mUnlocalizedList",theList);

        theList = new ArrayList(mLocalizedList.size());
        for (int i=0; i<mLocalizedList.size(); i++)
        {
            RuleSetSpecificationImpl rs = (RuleSetSpecificationImpl)mLocalizedList.get(i);
            String theRS = rs.toString();
            theList.add(theRS);
        } // ends for
        theContext.put("mLocalizedList",theList);


        return theContext;
    } // ends passivateData

    /**
     * Enables simple marshalling/demarshalling of rulesets
     *
     */
    public List toListOfStrings()
    {
        List result = new ArrayList(size());
        for (int i=0; i< size(); i++)
            result.add(get(i).toString());
        return result;
    } // ends 

    /*************************************************************************/
    /*			   ASSEMBLER CACHE FUNCTIONALITY			 */
    /*                                                                       */
    /*    Changes to RuleSet names and versions must flush the cached        */
    /*    read-only lists that could contain them.                           */
    /*                                                                       */
    /*************************************************************************/
    public static void noteChange(Database aDB, String aObjClass, String aInsKey)
    {
        try
        {
            // We want to note ALL changes to Rule-RuleSet-Name and 
            // Rule-RuleSet-Version.  There is a possibility that we will make
            // a "dirty" ruleset list and it'll get cached and hang around.
            if ( ! (aObjClass.equals("Rule-RuleSet-Name") ||
                    aObjClass.equals("Rule-RuleSet-Version")) )
                 return;

            ClipboardPage instance = aDB.open(aInsKey, false);
            if (instance != null)
            {
                String rsName = instance.getString("pyRuleSetName");
                // Build a list of this ruleset and each of its "_"-stripped prefixes
                List interList = new LinkedList();
                String workingName = rsName;
                while ( true )
                {
                    interList.add(RuleSetSpecificationImpl.getInstance(workingName));
                    int idx = workingName.lastIndexOf("_");
                    if ( idx < 0 )
                        break;
                    else workingName = workingName.substring(0,idx);
                } // ends while true
                noteChangeToCache(interList,gCache);
                synchronized (gMRUPersonalCache)
                {
                    noteChangeToCache(interList,gMRUPersonalCache); 
                } // ends sync
            } // ends if we could get the change object
        } // ends try
        catch (DatabaseException de)
        {
            oLog.error("Error processing rule change "+aInsKey,de);
        } // ends catch        
    } // ends noteChange

    private static void noteChangeToCache(List interList, Map aCache)
    {
        // Put in to cover threads who might be reading
        Object[] keyArray = ObjectArrayFactory.acquire(aCache.keySet().size());
        try
        {
            aCache.keySet().toArray(keyArray);
            
            for (int kidx=0; kidx<keyArray.length; kidx++)
            {
                String key = (String) keyArray[kidx];
                if ( key == null ) continue;  // skip unused slots
                
                RulesetList rsList = (RulesetList) aCache.get(key);
                if ( rsList == null )  // already removed
                    continue;
                
                // We only flush lists with localization enabled!
                if ( ! rsList.isLocalizationEnabled() ) 
                    continue;
                for ( int lIdx=0; lIdx<interList.size(); lIdx++ )
                {
                    RuleSetSpecification rssFromList = 
                        (RuleSetSpecification) interList.get(lIdx);
                    // Searches the localized list, so a hit on the base name also flushes lists
                    // that have not yet gained the new variant.
                    if ( rsList.indexOfAnyVersion(rssFromList.getName()) >= 0 )
                    {
                        aCache.remove(key);
                        break;             // out of inner search loop
                    }
                } // ends inner loop searching for a variant of the changed ruleset
            } // ends for every cache check  
        } // ends try
        finally
        {
            ObjectArrayFactory.release(keyArray);
        } // ends finally
    }

    /*************************************************************************/
    /*	                  INFRASTRUCTURE LINK ESTABLISHED                    */
    /*************************************************************************/

    static
    {
        // Runs when the class loads, so the caches are always cleared at shutdown.
        initSelf();
    } // ends static initializer

    /*************************************************************************/
    /*			       MEMBER VARIABLES                           */
    /*************************************************************************/
    private List mUnlocalizedList; // List of RuleSetSpecifications
    private List mLocalizedList; // List of RuleSetSpecifications
    private BasicLocale mLocale = null; // Our notion of Locale for this ruleset
    private boolean mPerformLocalization = true;
    private boolean mReadOnly = false;

    // Our member variables for toString()
    // Two representations each - 1 with and one without personal first
    private String mRepLocalizedPersonal = null;
    private String mRepLocalizedNoPersonal = null;
    private String mRepUnLocalizedPersonal = null;
    private String mRepUnLocalizedNoPersonal = null;

} // ends class RulesetList
