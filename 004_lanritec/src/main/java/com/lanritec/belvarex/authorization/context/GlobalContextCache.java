/*
 * Keeps process-wide static caches of access group contexts and of the applications they belong
 * to, keyed by strings made of an application name, a space and a version. Contexts register into
 * a per-application list and a map indexed by group name, while listAppDerivation records which
 * applications are built on which, in both directions. The update methods react to changed or
 * deleted definition pages: they either refresh contexts in place, or purge an application
 * together with every application derived from it, walking the derivation lists breadth-first.
 * Each map is a synchronized map, and some multi-step changes also lock the class or a
 * per-application list.
 */
package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serves as a cache of Access Group definitions, to capture the
 * global context of security management.
 *
 * @see com.lanritec.belvarex.authorization.context.BasicApplicationContext
 * @see com.lanritec.belvarex.authorization.context.LocalizedApplicationContext
 */

public class
GlobalContextCache
{
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: GlobalContextCache.java,v 1.11 2007/01/11 16:49:16 devuser Exp $");
    /**
     * classCache has no initializer of its own and is still null when this runs, so the first
     * branch loads the class by name and stores it in classCache.
     */
    private static final LogHelper oLog =
      new LogHelper(GlobalContextCache.classCache == null?
        (GlobalContextCache.classCache = classForName( "com.lanritec.belvarex.authorization.context.GlobalContextCache" )):
          GlobalContextCache.classCache);
    /**
     * Maps a base application key to the list of application keys derived from it, as filled by
     * listAppDerivation.
     */
    private static final Map oAppDerivations =
      Collections.synchronizedMap( new HashMap() );
    /**
     * Maps an application key such as "name version" to the list of BasicApplicationContext
     * instances registered under it.
     */
    private static final Map oApplications =
      Collections.synchronizedMap( new HashMap() );
    /**
     * Maps an access group name to its single cached context, which is the lookup used by
     * getBasicApplicationContext.
     */
    private static final Map oBasicApplicationContexts =
      Collections.synchronizedMap( new HashMap() );
    /**
     * Maps a definition instance key to the access group name, filled only for contexts whose key
     * is non-null.
     */
    private static final Map oAccessGroupKeys =
      Collections.synchronizedMap( new HashMap() );
    /**
     * Maps an application definition instance key to its application string, filled by
     * listKeyToAppString.
     */
    private static final Map oApplicationKeys =
      Collections.synchronizedMap( new HashMap() );
    /**
     * Reverse of oAppDerivations: maps each derived application key to its one base, so a later
     * listing overwrites an earlier parent.
     */
    private static final Map oChildrenToParents =
      Collections.synchronizedMap( new HashMap() );

    /**
     * Clears all caches at shutdown.
     */
    public static void
    shutdown ()
    {
      oAppDerivations.clear();
      oApplications.clear();
      oBasicApplicationContexts.clear();
      oAccessGroupKeys.clear();
      oApplicationKeys.clear();
      oChildrenToParents.clear();
    }
    /**
     * Adds an AccessGroup definition to this cache
     * @param aContext the AccessGroup definition
     * @return whether this item was added (false if already in cache)
     */
    protected static boolean
    registerBasicAppContext( BasicApplicationContext aContext )
    {
      // The per-application list is keyed by name and version joined by one space, for example
      // "Sales 01.02", matching the keys used by the derivation maps.
      String sAppNameVers = aContext.getApplicationName()+" "+
        aContext.getApplicationVersion();

      List lstInstances = getContextList( sAppNameVers );

      boolean bResult;

      // Locking the shared list makes the contains check and the add one step, so two threads
      // cannot both register the same context and both get true.
      synchronized (lstInstances) {
        if (!lstInstances.contains( aContext ))
        {
          lstInstances.add( aContext );
          oBasicApplicationContexts.put( aContext.getAccessGroupName(), aContext );
          // A context without an instance key is still cached by name, but isAccessGroupInUse will
          // not see it.
          if (aContext.getAccessGroupKey() != null)
            oAccessGroupKeys.put( aContext.getAccessGroupKey(),
              aContext.getAccessGroupName() );
          bResult = true;
        }
        else
        {
          bResult = false;
        }
      }

      return bResult;
    }

    /**
     * Removes an AccessGroup definition from this cache
     */
    protected static void
    deregisterBasicAppContext( BasicApplicationContext aContext )
    {
      String sAppNameVers = aContext.getApplicationName()+" "+
            aContext.getApplicationVersion();

      List lstInstances = getContextList( sAppNameVers );

      // Same list lock as registration, so a removal cannot interleave with a concurrent add of
      // the same context.
      synchronized (lstInstances) {
        if (lstInstances.contains( aContext ))
        {
          lstInstances.remove( aContext );
          oBasicApplicationContexts.remove( aContext.getAccessGroupName() );
          if (aContext.getAccessGroupKey() != null)
            oAccessGroupKeys.remove( aContext.getAccessGroupKey() );
        }
      }
    }

    /**
     * Looks up whether an AccessGroup exists/is in use.
     * @param aInsKey the AccessGroup in question
     * @return whether this AG in in use
     */
    protected static boolean
    isAccessGroupInUse( String aInsKey )
    {
      return oAccessGroupKeys.containsKey( aInsKey );
    }

    /**
     * Retrieves an AccessGroup definition from the global cache, or creates
     * one if one is not available.
     * @param aThread PRThread instance
     * @param aAccessGroupName the access group to be looked up
     */
    protected static BasicApplicationContext
    getBasicApplicationContext ( PRThread aThread, String aAccessGroupName )
    throws LegacyConfigurationException, InvalidConfigurationException
    {
      BasicApplicationContext bacResult = null;

      // A constructor never yields null, so after one database read and construction the loop ends
      // and the new instance is returned.
      while (bacResult == null) {
        bacResult = (BasicApplicationContext)
          oBasicApplicationContexts.get( aAccessGroupName );

        if (bacResult != null) {
          return bacResult;
        }
        // Builds the database key from the access group class and the requested group name.
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
        hsmKeys.putString("pyAccessGroup", aAccessGroupName);

        ClipboardPage cpDefinition =
          null;
        try {
          // Database failures surface as PRSecurityException, which must be unchecked since this
          // method does not declare it.
          cpDefinition = aThread.getDatabase().open( hsmKeys, false );
        }
        catch ( DatabaseException dbEx ) {
          throw new PRSecurityException( "Error opening AccessGroup definition",
            dbEx );
        }

        // A null page means no stored definition exists for this name.
        if (cpDefinition == null) {
          throw new InvalidConfigurationException(
            "No such Access Group: " + aAccessGroupName );
        }

        try {
          // A bad RuleSet in the definition is rethrown with the group name added to the message.
          bacResult = new BasicApplicationContext( aThread, cpDefinition );
        }
        catch ( BadRulesetException brsEx ) {
          throw new PRSecurityException(
            "Encountered invalid RuleSet specification while processing " +
              "Access Group \"" + aAccessGroupName + "\"", brsEx);
        }
      }

      return bacResult;
    }

    // Returns the localized edition of an access group's context, creating one if needed
    protected static LocalizedApplicationContext
    getLocalizedApplicationContext ( PRThread aThread,
      String aAccessGroupName, String aLocale )
    throws InvalidLocaleException, LegacyConfigurationException,
           InvalidConfigurationException
    {
      BasicApplicationContext bacRoot =
        getBasicApplicationContext( aThread, aAccessGroupName );
      if (bacRoot == null)
        return null;

      // The base context is asked first for an existing edition in this locale, and a fresh one is
      // built from it only when none exists.
      LocalizedApplicationContext lacResult =
        bacRoot.getLocalizedEdition( aLocale );
      if (lacResult == null)
        lacResult = new LocalizedApplicationContext( bacRoot, aLocale );

      return lacResult;
    }

    private static synchronized List
    getContextList( String aAppNameVers )
    {
      // The class lock makes the lookup and the insert one step, so concurrent callers for the
      // same key share a single list.
      List lstContexts = (List) oApplications.get( aAppNameVers );

      if (lstContexts == null) {
        lstContexts = new ArrayList();

        oApplications.put( aAppNameVers, lstContexts );
      }

      return lstContexts;
    }

    protected static synchronized void
    listAppDerivation ( String aBase, String aChild )
    {
      // Creates the child list for a base on its first derivation.
      List lstEntries = (List) oAppDerivations.get( aBase );

      if (lstEntries == null) {
        lstEntries = new ArrayList();
        oAppDerivations.put( aBase, lstEntries );
      }

      // The contains check keeps each child listed once per base, so calling twice with the same
      // pair changes nothing.
      synchronized (lstEntries) {
        if (!lstEntries.contains( aChild )) {
          lstEntries.add( aChild );
        }
      }

      // The parent map is written even when the child was already listed, so the latest call's
      // base wins.
      oChildrenToParents.put( aChild, aBase );
    }

    /**
     * returns the application this app dependent on as name space Version string
     */
    public static synchronized String
    getAppDependedOn ( String aApplicationNameAndVersion ) {
      return (String) oChildrenToParents.get( aApplicationNameAndVersion );
    }

    protected static synchronized void
    delistAppDerivation ( String aBase, String aChild )
    {
      // Runs under the class lock, like listAppDerivation, so its read, change and removal of a
      // base's list are not interleaved with it.
      List lstEntries = (List) oAppDerivations.get( aBase );

      if (lstEntries == null) {
        lstEntries = new ArrayList();
        oAppDerivations.put( aBase, lstEntries );
      }

      synchronized (lstEntries) {
        if (lstEntries.contains( aChild ))
          lstEntries.remove( aChild );

        // A base left with no children is dropped from the map, so getAppDerivations then returns
        // null for it.
        if (lstEntries.size() == 0) {
          oAppDerivations.remove( aBase );
        }
      }
    }

    protected static void
    updateAccessGroup( PRThread aThread, String aInsKey )
    {
      // Keys never registered through a context are ignored, so only access groups in the cache
      // cause a database read.
      if (oAccessGroupKeys.containsKey( aInsKey )) {
        ClipboardPage cpDefinition;
        try {
          cpDefinition = aThread.getDatabase().open( aInsKey, false );
        }
        catch ( DatabaseException dbEx ) {
          // A database failure is logged and treated like a missing page.
          oLog.error( "Error in lookup of access group", dbEx );
          cpDefinition = null;
        }


        if (cpDefinition == null) {
          // Drops the context stored under the group name mapped to this key, so the next
          // getBasicApplicationContext reads it again from the database.
          oBasicApplicationContexts.remove( oAccessGroupKeys.get( aInsKey ) );
        }
        else {
          updateAccessGroup( aThread, cpDefinition, false );
        }
      }
    }

    protected static void
    updateAccessGroup ( PRThread aThread, ClipboardPage aDefinition,
      boolean aIsDelete )
    {
      // On delete only the name-indexed context is dropped; the application lists are left as they
      // are.
      if (aIsDelete) {
        oBasicApplicationContexts.remove( aDefinition.getString( "pyAccessGroup" ) );
      }
      else {
        BasicApplicationContext bacEntry = (BasicApplicationContext)
          oBasicApplicationContexts.get( aDefinition.getString( "pyAccessGroup" ) );

        // A group not yet cached needs no refresh, because it is read from the database on its
        // next lookup.
        if (bacEntry != null) {
          try {
            bacEntry.updateDefinition( aThread, aDefinition );
          }
          catch ( LegacyConfigurationException lcEx ) {
            // Checked exceptions from the refresh are rethrown as PRSecurityException, which this
            // method does not declare.
            throw new PRSecurityException("Legacy RuleSet list definitions may not be saved");
          }
          catch ( BadRulesetException brsEx ) {
            throw new PRSecurityException(
              "Encounter Bad RuleSet Specification while processing " +
                "Access Group: " + bacEntry.getAccessGroupName(), brsEx);
          } catch (InvalidConfigurationException icEx) {
            throw new PRSecurityException(icEx.getMessage(), icEx);
          }
        }
      }
    }

    /**
     * Refreshes or purges the cached application for the given key.
     *
     * @param aThread PRThread instance
     * @param aInsKey The key of the application definition page.
     */
    protected static void
    updateApplication( PRThread aThread, String aInsKey )
    {
      if (oApplicationKeys.containsKey( aInsKey )) {
        ClipboardPage cpDefinition;
        try {
          cpDefinition = aThread.getDatabase().open( aInsKey, false );
        }
        catch ( DatabaseException dbEx ) {
          oLog.error( "Error in lookup of application", dbEx );
          cpDefinition = null;
        }
        if (cpDefinition == null) {
          // Purge works breadth-first over a queue: for "A 1" with derived "B 1", the pass for A
          // removes its contexts and then queues "B 1", which the next pass removes.
          String sAppKey = (String) oApplicationKeys.get( aInsKey );
          ArrayList alPurgeThese = new ArrayList();
          alPurgeThese.add(sAppKey);
          while ( alPurgeThese.size()!=0 ){
            sAppKey = (String) alPurgeThese.remove(0);
            // Removing the list from oApplications first means later registrations under this key
            // start a new list.
            List lstEntries = (List) oApplications.remove(sAppKey);
            if ( lstEntries!=null ) {
              while ( lstEntries.size()!=0 ){
                BasicApplicationContext bacDeleted = (BasicApplicationContext)
                    lstEntries.remove(0);
                // The application's derivations stay listed: its dependents are read below.
                oBasicApplicationContexts.remove( bacDeleted.getAccessGroupName() );
              }
            } // endif lstEntries!=null
            // The purged application is taken off its parent's derivation list, which drops the
            // parent entry when it was the last child.
            String sParentApp = (String) oChildrenToParents.get( sAppKey );
            if ( sParentApp!=null ) delistAppDerivation( sParentApp, sAppKey );
            // addAll copies the derived keys out of the unmodifiable view at this moment.
            List lstDependents = getAppDerivations(sAppKey);
            if ( lstDependents!=null ) alPurgeThese.addAll(lstDependents);
          } // end while
        }
        else {
          updateApplication( aThread, cpDefinition, false );
        }

      }
    }

    protected static void
    updateApplication ( PRThread aThread, ClipboardPage aDefinition,
      boolean aIsDelete )
    {
      // The application key is rebuilt from the page's product name and version in the same "name
      // version" form.
      String sApplicationKey = aDefinition.getString( "pyProductName")+" "+
        aDefinition.getString( "pyProductVersion");

      if (aIsDelete) {
        ArrayList alPurgeThese = new ArrayList();
        alPurgeThese.add(sApplicationKey);
        while ( alPurgeThese.size()!=0 ){
          sApplicationKey = (String) alPurgeThese.remove (0);
          List lstEntries = (List) oApplications.remove( sApplicationKey );
          if ( lstEntries != null ) {
            while ( lstEntries.size()!=0 ){
              BasicApplicationContext bacDeleted = (BasicApplicationContext)
                lstEntries.remove(0);
              // The application's derivations stay listed: its dependents are read below.
              oBasicApplicationContexts.remove( bacDeleted.getAccessGroupName() );
            }
          }
          String sBaseName = aDefinition.getString( "pyDependsOnName" );
          String sBaseVersion = aDefinition.getString( "pyDependsOnVersion" );

          // Only a non-empty pyDependsOnName leads to delisting from a base, and the name and
          // version are read from the page passed in.
          if ( !sBaseName.equals("") )

            delistAppDerivation( sBaseName + " " + sBaseVersion,
                                sApplicationKey );
          // Unlike the key-based purge, this path also clears the child-to-parent entry.
          oChildrenToParents.remove( sApplicationKey );

          List lstDependents = getAppDerivations(sApplicationKey);
          if ( lstDependents!=null ) alPurgeThese.addAll(lstDependents);
        }
      }
      else {
        // Refresh walks the application and everything derived from it breadth-first, calling
        // updateApplication on each registered context.
        List lstCheckApplications = new ArrayList();
        lstCheckApplications.add( sApplicationKey );

        while( !lstCheckApplications.isEmpty()) {
          String sCheck = (String) lstCheckApplications.remove(0);

          // Derivations are read before the contexts are refreshed, and are queued only after all
          // of this application's contexts succeed.
          List lstDerivs = getAppDerivations(sCheck);

          List lstAccessGroups =
            (List) oApplications.get( sCheck );

          if (lstAccessGroups != null) {
            // The list lock keeps registrations and removals from changing the list while it is
            // indexed.
            synchronized (lstAccessGroups) {
                BasicApplicationContext bacEntry = null;
                for ( int i = 0; i < lstAccessGroups.size(); i++ ){
                    bacEntry = (BasicApplicationContext) lstAccessGroups.get(i);

                    try {
                        bacEntry.updateApplication( aThread );
                    }
                    catch ( BadRulesetException brsEx ) {
                        throw new PRSecurityException(
                        "Encounter Bad RuleSet Specification while processing " +
                                "Access Group: " + bacEntry.getAccessGroupName(), brsEx);
                    } catch (InvalidConfigurationException icEx) {
                        throw new PRSecurityException(icEx.getMessage(), icEx);
                    }
                }
            }
          }

          if ( lstDerivs!=null ) {
            for ( int i = 0; i < lstDerivs.size(); i++ ) {
              String sDeriv = (String) lstDerivs.get(i);
              // Keys already waiting are not queued twice: with A deriving B and C, and B deriving
              // C, C is queued once while it is pending.
              if ( !lstCheckApplications.contains(sDeriv) ) {
                lstCheckApplications.add(sDeriv);
              }
            }
          }
        }
      }
    }

    private static synchronized void
    delistApplication ( String aBase )
    {
      // Removes only the derivation entry for the base; contexts and the parent map are not
      // touched.
      oAppDerivations.remove( aBase );
    }

    /**
     * Answers the applications derived from the given version of an application.
     *
     * @param aBase
     *          application name + " " + application version
     * @return unmodifiable list of the derived applications, or null if none.
     */
    public static List getAppDerivations( String aBase ) {
      List lstEntries = (List) oAppDerivations.get( aBase );

      if (lstEntries == null) {
        return null;
      }
      else {
        // The unmodifiable wrapper is a view of the live list, so callers see later changes but
        // cannot make them.
        return Collections.unmodifiableList( lstEntries );
      }
    }

    public static Map
    getContextDump()
    {
      HashMap hmInfo = new HashMap();

      // Copying the keys to an array avoids iterating the synchronized map's live key set.
      Object[] oAccessGroups = oBasicApplicationContexts.keySet().toArray();
      for (int i = 0; i < oAccessGroups.length; i++) {
        Object oKey = oAccessGroups[i];
        BasicApplicationContext bacEntry =
          (BasicApplicationContext)
            oBasicApplicationContexts.get( oKey );

        // The result groups access groups by "name version": each application maps to a map from
        // group name to its registered locales.
        String sAppVers = bacEntry.getApplicationName() + " " +
          bacEntry.getApplicationVersion();
        if (oLog.isDebugEnabled())
          oLog.debug("access group: " + (String) oKey + " (under app " +
            sAppVers + ")");

        // Creates the inner map the first time an application is met.
        HashMap hmAccessGroups = (HashMap) hmInfo.get( sAppVers );
        if (hmAccessGroups == null) {
          hmAccessGroups = new HashMap();
          hmInfo.put( sAppVers, hmAccessGroups );
        }
        List lstEntries = bacEntry.getRegisteredLocales();

        hmAccessGroups.put( oKey, lstEntries );
        if (oLog.isDebugEnabled())
          oLog.debug("locales for " + (String) oKey + ": " + lstEntries);
      }

      return hmInfo;
    }

    public static void
    listKeyToAppString( String aInsKey, String aAppString )
    {
      // A later call for the same instance key replaces the earlier application string.
      oApplicationKeys.put( aInsKey, aAppString );
    }

    public static String
    getAppStringForKey( String aInsKey )
    {
      return (String) oApplicationKeys.get( aInsKey );
    }

    /** Clears the internal access caches of all BasicApplicationContext's */
  public static void clearAccessCaches ()
  {
    Collection    colBasicContexts = oBasicApplicationContexts.values();
    int           nCollectionSize = colBasicContexts.size();
    // The array comes from a pool and may be longer than the collection, so the loop below is
    // bounded by the recorded size.
    Object[]      oBasicContexts = ObjectArrayFactory.acquire( nCollectionSize );

    try
    {
      // toArray fills the pooled array from the start and, when the array is larger, puts a null
      // just after the last element.
      colBasicContexts.toArray( oBasicContexts );

      for ( int i = 0; i < nCollectionSize; i++ )
      {
        // Clear each Basic Application Context's access cache
        BasicApplicationContext bacEntry = (BasicApplicationContext)
          oBasicContexts[ i ];

        // Null slots are logged and skipped instead of stopping the pass over the other contexts.
        if ( bacEntry == null )
        {
          // invariant failure: should never see this
          oLog.error( "Assertion failure: encountered null BasicApplicationContext" );
          continue;
        }

        bacEntry.clearAccessCache();
      }
    }
    finally
    {
      // The finally block returns the pooled array even when a clearAccessCache call throws.
      ObjectArrayFactory.release( oBasicContexts );
    }
  }

    // Resolves a class by name, used for the logger's class
    static Class classForName ( String className )
    {
        try
        {
          // Used inside the static initializer of oLog, where a checked exception cannot be
          // thrown.
          return Class.forName( className );
        }
        catch ( ClassNotFoundException e )
        {
          // The checked exception becomes an Error, which needs no declaration and keeps the
          // message.
          throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    /**
     * Holds the Class used to build the logger, set once during static initialization.
     */
    static Class classCache;
}
