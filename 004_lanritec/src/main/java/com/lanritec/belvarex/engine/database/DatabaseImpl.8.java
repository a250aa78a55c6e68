/*
 * Keeps this node's caches in step with changes posted by other nodes, and queues bootstrap saves.
 * performSystemPulse, or its index variant, asks a stored procedure for the last run time and the
 * current database time. It then reads each updates-cache row created by other nodes in that
 * window into clipboard pages, and stamps the node's status row with the new time so the next run
 * starts where this one ended. addToUpdatesCache posts rows for other nodes to pick up, and
 * removeFromNodeCache drops one instance from the local caches and notifies each dependent cache.
 * performSystemPulse and addToUpdatesCache push a Reporter on mReporterStack and pop it in a
 * finally block, and the pulse returns its connection to mConnectionStore on every exit.
 */
package com.lanritec.belvarex.engine.database;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ConclusionCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.engine.infengine.EditedDeclarativeRuleCache;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageConstants;
import com.lanritec.belvarex.engine.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Holds per-thread database state: the owning thread, operations deferred during bootstrap, lock
 * names to release at commit, the connection store and the reporter stack.
 */
public final class DatabaseImpl implements PegaDatabase
{
  /**
   * The thread whose node page supplies the system name, node name and node ID used by the pulse
   * and by updates-cache posts, and whose requestor is checked for lock permission.
   */
  private final PRThreadImpl mThread;

  /**
   * Queue that bootstrapSave fills with insert and update operations; it is built with a reference
   * to this database.
   */
  private DeferredOperations mDeferredOps = new DeferredOperations(this);

  /**
   * Lock names to release on commit; addLock and removeLock keep it, and as a set it holds a name
   * only once however often it is added.
   */
  private final Set         mReleaseOnCommitLockSet = new HashSet();

  /**
   * Gives connections by database name; the pulse borrows one for the base database and hands it
   * back in a finally block, so it is returned even when a query fails or the pulse is skipped.
   */
  private ThreadConnectionStore mConnectionStore;

  /**
   * Each tracked operation pushes a named Reporter here and pops that same Reporter when it ends,
   * so pushes and pops must stay paired.
   */
  private final Reporter.Stack mReporterStack       = new Reporter.Stack(this);

  /**
   * Returns the updates-cache rows that other nodes posted since this node's last pulse, or since
   * its last index run when aIsIndexRun is true. The rows are keyed by Integer 0, 1, 2 and so on
   * in creation-time order, and each is a clipboard page of upper-cased column names mapped to
   * string values. An empty table is returned when the time procedure is not supported.
   */
  private final Hashtable
  /*----------------------------------------------------------------------*/performSystemPulse
                                          (   boolean                   aIsIndexRun )
                                      throws
    DatabaseException,
    NotSupportedException
  {
    // Popped in the outer finally, so the stack stays balanced even when a DatabaseException
    // escapes.
    Reporter                                                 reporter         = mReporterStack.push(aIsIndexRun ? "perform system index" : "perform system pulse");
    try {

      oLog.debug( aIsIndexRun ? "[performSystemIndex] Starting System Index" : "[performSystemPulse] Starting System Pulse" );

      String                                                 sDBName          = ConnectionManager.getBaseDBName();
      DatabaseConnection                                     conn             = mConnectionStore.getConnection( sDBName );

      try {
        Hashtable                                            hshInputs        = new Hashtable ();
        Hashtable                                            hshOutObjs       = new Hashtable ();
        Hashtable                                            hshResults       = null;

        // The node page names this node; the three values below build both the status-row key and
        // the filter that skips this node's own posts.
        ClipboardPage                                        pProcess         = mThread.getNodePage();

        String                                               sNodeName        = pProcess.getString( "pxSystemNode" );
        String                                               sSystemName      = pProcess.getString( "pxSystemName" );
        String                                               sNodeID          = pProcess.getString( "pxSystemNodeID" );

        // The key of this node's row in pr_sys_statusnodes is SYSTEM-STATUS-NODES
        // followed by a space and then the system name, the node name, and the
        // node ID all separated by an exclamation point (!).

        String                                               sNodePZInsKey    = StringUtils.concat( 1,
                                                                                                    "SYSTEM-STATUS-NODES ",
                                                                                                    sSystemName, "!",
                                                                                                    sNodeName, "!",
                                                                                                    sNodeID );

        if ( oLog.isDebugEnabled() ) oLog.debug( aIsIndexRun ? ( "[performSystemIndex] nodePZInsKey = " + sNodePZInsKey )
                                                            : ( "[performSystemPulse] nodePZInsKey = " + sNodePZInsKey ) );
        // Sole input to the procedure: the status-node key at position 0.
        hshInputs.put( IntegerPool.get( 0 ), sNodePZInsKey );

        // Timestamp placeholders at positions 0 and 1 describe the two outputs; the results are
        // read back under the same keys as the last run time and the current database time.
        hshOutObjs.put( IntegerPool.get( 0 ), new Timestamp( 0 ) );
        hshOutObjs.put( IntegerPool.get( 1 ), new Timestamp( 0 ) );

        try {
          oLog.debug( aIsIndexRun ? "[performSystemIndex] Calling gettime stored procedure."
                                  : "[performSystemPulse] Calling gettime stored procedure."
                    );
          // The open connection is passed with a null database name; index runs call
          // sppr_sys_getindextime and pulses call sppr_sys_updatescache_gettime.
          hshResults = executeStoredProc( conn, null, aIsIndexRun ? "sppr_sys_getindextime" : "sppr_sys_updatescache_gettime", hshInputs, hshOutObjs );
        }
        catch ( DatabaseException ex )
        {
          oLog.error( "[performSystemPulse] Error calling gettime stored procedure. Make sure it is installed" );
          // Logged and rethrown unchanged; the outer finally blocks still return the connection
          // and pop the reporter.
          throw ex;
        }
        catch ( NotSupportedException nsEx )
        {
          oLog.warn( "The system pulse is not being performed because a stored procedure is missing" );
          // A missing procedure is not treated as an error: no rows are read, the status row is
          // not touched, and the caller gets an empty table.
          return new Hashtable(Collections.EMPTY_MAP);
        }

        // Both bounds come from the database clock, so the window does not depend on this node's
        // clock.
        Timestamp                                            tLastPulseTime   = (Timestamp) hshResults.get( IntegerPool.get( 0 ) );
        Timestamp                                            tCurrentDBTime   = (Timestamp) hshResults.get( IntegerPool.get( 1 ) );

        if ( oLog.isDebugEnabled() ) oLog.debug( aIsIndexRun ? ( "[performSystemIndex] Last index time: " + tLastPulseTime + ", current database time: " + tCurrentDBTime )
                                                            : ( "[performSystemPulse] Last pulse time: " + tLastPulseTime + ", current database time: " + tCurrentDBTime ) );

        DatabasePreparedStatement                            stmt         = null;
        DatabaseResultSet                                    resSet      = null;
        ResultSetMetaData                                    rsmd            = null;
        // Holds a failure from the select, and later from the update, so the statement is closed
        // and the count logged before the error is thrown.
        DatabaseException                                    exitSelectError = null;

        // Now build the pulse response and return it
        Hashtable                                            hshRows      = new Hashtable();
        // Next key for hshRows; after the loop it equals the number of rows read.
        int                                                  nRows        = 0;

        String                                               updatesCacheTable;
        // The table is looked up through the class map; if System-Updates-Cache is not defined,
        // the fixed name pr_sys_updatescache is used instead.
        try
          { updatesCacheTable   = ClassMap.getClassMap().getTableName( "System-Updates-Cache", this ).getFullyQualifiedTableName(); }
        catch ( BadClassDefinitionException ex )
          { oLog.warn( "The system updates cache class (System-Updates-Cache) is not defined in this system" +
                       "--assuming system updates are stored in table pr_sys_updatescache" );
            updatesCacheTable   = "pr_sys_updatescache"; }

          // Prepare the SELECT statement
        String                                               selectSQL    = StringUtils.concat( 0,
                                                                                                 "select pzClearCacheType, pzObjClass, pzKeyString, pzParameters ",
                                                                                                 "from ", updatesCacheTable,
                                                                                                 " where ((pzNodeName <> ?) or (pzNodeName is NULL)) and ",
                                                                                                 "(pzCreateDateTime >= ?) and (pzCreateDateTime < ?) ",
                                                                                                 aIsIndexRun ? "and (pzClearCacheType = 'Index') "
                                                                                                             : "and (pzClearCacheType <> 'Index') ",
                                                                                                 "order by pzCreateDateTime asc" );

        // The window is half-open, from the last time inclusive to the current time exclusive. The
        // status row is later set to tCurrentDBTime, so a row stamped exactly at that time is read
        // by the next run and not by this one. Rows whose pzNodeName equals this node's ID are
        // skipped, while rows with a NULL node name are read by every node, this one included.
        try
        {
          stmt = conn.prepareStatement( selectSQL, "System-Updates-Cache", "select", updatesCacheTable );

          // Skip the items posted by this node
          stmt.setString( 1, sNodeID );
          // Restrict selected items to this timeframe
          stmt.setTimestamp( 2, tLastPulseTime );
          stmt.setTimestamp( 3, tCurrentDBTime );

          resSet = stmt.executeQuery();
          rsmd = resSet.getMetaData();
          // The column count is read once; all rows share the four selected columns.
          int nTotCols = rsmd.getColumnCount();

          while( resSet.next() )
          {
            // One page per row, taken from ClipboardPageFactory.acquire and handed to the caller
            // through hshRows.
            ClipboardPage cbpRow = ClipboardPageFactory.acquire();

            for ( int i = 0; i < nTotCols; i++ )
            {
              // JDBC columns are 1-based, hence i+1; names are upper-cased, so a row's class ends
              // up under PZOBJCLASS whatever case the driver reports.
              String sColName = StringUtils.toUpperCase( null, rsmd.getColumnName(i+1) );
              String sValue = resSet.getString(i+1);

              // A SQL NULL becomes an empty string, so each page holds every selected column.
              if ( sValue == null )
              {
                sValue = "";
              }

              cbpRow.putString( sColName, sValue );
            }

            // Keys follow read order; for example, the third row read goes under key 2 and nRows
            // becomes 3.
            hshRows.put( IntegerPool.get( nRows ), cbpRow );
            nRows = nRows + 1;
          }
        }
        catch ( SQLException ex )
        {
          // The failure is kept rather than thrown, so the finally block can close the result set
          // and statement first; its message carries the node name and both window times.
          exitSelectError =
            ExceptionInformation.createExceptionDueToDBFailure( ex, 30, aIsIndexRun ? "Problem performing index"
                                                                                    : "Problem performing pulse",
                                                                sDBName, selectSQL,
                                                                new String [] { sNodeName, tLastPulseTime.toString(),
                                                                                tCurrentDBTime.toString() });
        }
        finally
        {
          // Close failures are only logged, so they cannot replace a pending exitSelectError.
          if ( stmt != null )
          {
            if ( resSet != null )
            {
              try
                { resSet.close(); }
              catch ( SQLException ex )
                { oLog.warn( "Problem closing result set." ); }
            }
            try
              { stmt.close(); }
            catch ( SQLException ex )
              { oLog.warn( "Problem closing a statement after executing an RDB query: " + ex.getMessage(), ex ); }
          }
        }

        // The count is logged even when the select failed partway; it then reflects only the rows
        // read before the failure.
        if ( oLog.isInfoEnabled() ) oLog.info( aIsIndexRun ? ( "[performSystemIndex] Number of updated items since last index: " + nRows )
                                                          : ( "[performSystemPulse] Number of updated items since last pulse: " + nRows ) );

        // A failed select is thrown before the status row is updated, so the window is not
        // advanced and the same rows are read again on the next run.
        if ( exitSelectError != null )
        {
          throw exitSelectError;
        }

        // Index runs stamp pyLastIndexBuildDateTime and pulses stamp pyLastPulseDateTime, each
        // with the upper bound just used, on this node's row.
        String updateSQL = StringUtils.concat( 0,
                                               "update pr_sys_statusnodes set ",
                                               aIsIndexRun ? "pyLastIndexBuildDateTime = ? " :
                                               "pyLastPulseDateTime = ? ",
                                               "where pzInsKey = ?" );
        try
        {
          oLog.debug( "[performSystemPulse] Updating last pulse time to current time." );

          // stmt is reused for the update; the select statement was already closed in the finally
          // block above.
          stmt = conn.prepareStatement( updateSQL, null, "update", "pr_sys_statusnodes" );
  
          stmt.setTimestamp( 1, tCurrentDBTime );      // Set the time
          stmt.setString( 2, sNodePZInsKey );
  
          stmt.executeUpdate();
        }
        catch ( SQLException ex )
        {
          String msg = aIsIndexRun ? "[performSystemIndex] Error while setting the last index time."
                                   : "[performSystemPulse] Error while setting the last pulse time.";
          exitSelectError = ExceptionInformation.createExceptionDueToDBFailure( ex,
                                                                                30,
                                                                                msg,
                                                                                sDBName,
                                                                                updateSQL,
                                                                                new String[] { tCurrentDBTime.toString(), sNodePZInsKey });
          oLog.error( msg, exitSelectError );
        }
        // Closed outside a finally block, after the catch, so it is closed whether or not the
        // update failed.
        if ( stmt != null )
        {
          try
            { stmt.close(); }
          catch ( SQLException ex )
            { oLog.warn( "Problem closing statement after updating last pulse time: " + ex.getMessage(), ex ); }
        }

        // An update failure is thrown only after the statement is closed; the caller then gets no
        // rows, and the unchanged time makes the next run read this window again.
        if ( exitSelectError != null )
        {
          throw exitSelectError;
        }

        oLog.debug( aIsIndexRun ? "[performSystemIndex] System Index Complete." : "[performSystemPulse] System Pulse Complete." );

        // Reached only when both the select and the update succeeded.
        return hshRows;
      }
      finally
      {
        // Runs on every exit, including the empty-table return when the procedure is missing.
        mConnectionStore.returnConnection( conn, sDBName );
      }
    }
    finally
    {
      mReporterStack.pop( reporter );
    }

  }

  /**
   * Adds entry to the system updates cache of this database.
   * Throws DatabaseException if a problem occurs.
   * @param aClearType   The clear type of the item. Cut to 4 characters if longer than 5.
   * @param aInstancePage The instance to be added.
   * @param aParameters   Parameters of the item.
   * @param aPerformOnThisNode pass in true to have this node perform this clear cache item as well.
   * @param aPerformOnAllSystems pass in true to perform this clear cache item on all systems.
   */
  public final void
  /*---------------*/addToUpdatesCache
                  (   String                                   aClearType
                  ,   ClipboardPage                            aInstancePage
                  ,   String                                   aParameters
                  ,   boolean                                  aPerformOnThisNode
                  ,   boolean                                  aPerformOnAllSystems
                  )
                  throws DatabaseException
  { 
    // The class and key are read from the page's pxObjClass and pzInsKey, then passed to the
    // string overload, which does all the work.
    String className = aInstancePage.getString( "pxObjClass" );
    String handle    = aInstancePage.getString( "pzInsKey" );

    addToUpdatesCache( aClearType, className, handle, aParameters, aPerformOnThisNode, aPerformOnAllSystems );
  }

  /**
   * Adds entry to the system updates cache of this database.
   * Throws DatabaseException if a problem occurs.
   * @param aClearType   The clear type of the item. Cut to 4 characters if longer than 5.
   * @param aObjClass   The class of the instance to be added.
   * @param aInsKey     The key of the instance to be added
   * @param aParameters   Parameters of the item.
   * @param aPerformOnThisNode pass in true to have this node perform this clear cache item as well.
   * @param aPerformOnAllSystems pass in true to perform this clear cache item on all systems.
   */
  public final void
  /*---------------*/addToUpdatesCache
                  (   String                                   aClearType
                  ,   String                                   aObjClass
                  ,   String                                   aInsKey
                  ,   String                                   aParameters
                  ,   boolean                                  performOnThisNode
                  ,   boolean                                  performOnAllSystems
                  )
                  throws DatabaseException
  { 
    // Popped in the finally block whether the procedure succeeds, fails or is unsupported.
    Reporter                                                 reporter   = mReporterStack.push( "add entry to updates cache" );

    try
    {
      // Node ID and system name are read from the node page, then blanked below when the post must
      // reach this node or all systems.
      ClipboardPage                                          pProcess   = mThread.getNodePage();

      String                                                 nodeID     = pProcess.getString( "pxSystemNodeID" );
      String                                                 sSystemName  = pProcess.getString( "pxSystemName" );

      Hashtable                                              hshInputs  = new Hashtable ();

      // For example, a 6-character type such as "Abcdef" becomes "Abcd", while a type of 5
      // characters or fewer is passed unchanged.
      if ( aClearType.length() > 5 )
      {
        aClearType = aClearType.substring(0, 4) ;
      }

      // With an empty node ID the row does not carry this node's ID, so this node's pulse, which
      // skips only rows with its own ID, also reads it.
      if ( performOnThisNode ) nodeID = "";
      // An empty system name marks the row for all systems.
      if ( performOnAllSystems ) sSystemName = "";

      // Keys 0 to 5 set the procedure's parameter order; changing a key changes which argument
      // each value fills.
      hshInputs.put( IntegerPool.get( 0 ), aClearType );
      hshInputs.put( IntegerPool.get( 1 ), nodeID );
      hshInputs.put( IntegerPool.get( 2 ), sSystemName );
      hshInputs.put( IntegerPool.get( 3 ), aObjClass );
      hshInputs.put( IntegerPool.get( 4 ), aInsKey );
      hshInputs.put( IntegerPool.get( 5 ), aParameters );

      try
      {
        oLog.debug( "[addToUpdatesCache] Calling stored procedure." );
        // Unlike the pulse, a null connection is passed together with the base database name, and
        // null outputs mean nothing is read back.
        executeStoredProc( null, ConnectionManager.getBaseDBName(), "sppr_sys_updatescache_add", hshInputs, null );
      }
      catch ( DatabaseException ex )
        { oLog.error( "Problem adding entry to System-Updates-Cache", ex ); throw ex; }
      catch ( NotSupportedException nsEx ) {} // stored procedure not available; nothing is added
    }
    finally
    {
      mReporterStack.pop( reporter );
    }

  }


  /**
   * Removes an entry from the node's internal cache of this database.
   * Use this when an item is removed as a result of a System Pulse.
   * @param aObjClass   The class of the instance to be removed.
   * @param aInsKey     The key of the instance to be removed
   */
  public final void
  /*---------------*/removeFromNodeCache
                  (   String                                   aObjClass
                  ,   String                                   aInsKey
                  )
  {
    // The instance's own entry is removed first, then its rule resolution keys, then each
    // dependent cache below is told of the change.
    CacheContainer                        cache = CacheContainer.getInstance();

    // Without a class definition nothing can be looked up, so the method logs and returns without
    // removing or notifying anything.
    ClassDefinition                                            instClass          = ClassDefinitionImpl.getClass( aObjClass );
    if( instClass==null )
    {
      if ( oLog.isWarnEnabled() ) oLog.warn( "Unable to retrieve class information for class = " + aObjClass + ", key = " + aInsKey + "; this entry will not be removed!" );
      return;
    }

    if ( oLog.isDebugEnabled() ) oLog.debug( "[removeFromNodeCache] Removing Class \""+aObjClass+"\", instance \""+aInsKey+"\" from cache." );
    cache.remove( instClass, aInsKey, this );
    // Remove all rule resolution cache entries which are associated with this instance
    String ruleName = InstanceName.convertInstanceKeyToName( instClass, aInsKey );
    // The rule resolution entries are found by the instance name that InstanceName derives from
    // the class and key, not by the raw key.
    cache.removeRuleResolutionKeys( instClass, ruleName );

    // Parts default to empty strings, so ConclusionCache and DictionaryImpl receive "" for any
    // part the key lacks.
    String                                                 firstKey               = "";
    String                                                 secondKey              = "";
    String                                                 thirdKey               = "";

    // Split the instance key into the word after the class name and the
    // '!'-separated parts that follow it, up to an optional " #" suffix
    int                                                    word1Start              = aInsKey.indexOf( ' ');
    // The text before the first space is skipped. For example, "CLS A B!C!D #1" gives firstKey
    // "A", secondKey "B" and thirdKey "C"; text after a second '!' is dropped. A key with no space
    // leaves all three parts empty.
    if( word1Start>=0 )
    {
      // Moves past the space so word1Start points at the first character of the first key.
      word1Start++;
      int               word2Start        = aInsKey.indexOf( ' ', word1Start);
      if( word2Start>=0 )
      {
        firstKey        = aInsKey.substring(word1Start, word2Start);
        word2Start++;
        // For example, "CLS A #1" gives only firstKey "A"; secondKey and thirdKey stay empty.
        if( aInsKey.charAt(word2Start)=='#' ) {
          ; // nothing to do, no second key before the '#' suffix
        }
        else
        {
          // With a '!', the text before it is the second key, and the third runs to the next '!',
          // else to " #", else to the end; for example, "CLS A B!C #1" gives "B" and "C".
          int             word2End          = aInsKey.indexOf( '!', word2Start);
          if( word2End>=0 )
          {
            secondKey     = aInsKey.substring(word2Start, word2End);
            int           word3Start        = word2End+1;
            int           word3End          = aInsKey.indexOf( '!', word3Start);
            if( word3End<0 )
            {
              word3End    = aInsKey.indexOf( " #", word3Start);
            }
            if( word3End>=0 )
            {
              thirdKey    = aInsKey.substring(word3Start, word3End);
            }
            else
            {
              thirdKey    = aInsKey.substring(word3Start);
            }
          }
          else
          {
            // No '!': the second key runs to " #" or to the end; for example, "CLS A B #1" and
            // "CLS A B" both give secondKey "B".
            word2End      = aInsKey.indexOf( " #", word2Start);
            if( word2End>=0 )
            {
              secondKey           = aInsKey.substring(word2Start, word2End);
            }
            else
            {
              secondKey           = aInsKey.substring(word2Start);
            }
          }
        }
      }
      else
      {
        // Only one space: everything after it is the first key; for example, "CLS A" gives "A".
        firstKey      = aInsKey.substring(word1Start);
      }
    }
    oLog.debug( "pulse: "+aObjClass+" "+aInsKey+" = "+firstKey+" / "+secondKey+" / "+thirdKey );

    ((PRNodeImpl)PREnvironment.getNodeContainer()).noteChange( aObjClass, aInsKey );
    // Each dependent cache gets the form it uses: ConclusionCache the three parsed parts,
    // DictionaryImpl the class and first part, DictionaryCache the key alone, and PropertyInfoImpl
    // and DependentRuleSetListPool the class name alone.
    FUACache.noteChange(instClass, aInsKey);
    EditedDeclarativeRuleCache.noteChange(instClass, aInsKey);
    InferenceEngine.noteChange( this, instClass, aInsKey );
    DeclarativeCacheManager.notePulseChange(getThread(), aObjClass, aInsKey);
    // Authorization data tied to this instance is refreshed with the same class definition and
    // key.
    noteAuthorizationChange( instClass, aInsKey );
    ConclusionCache.noteChange(instClass, firstKey, secondKey, thirdKey  );
    DictionaryImpl.noteChange(aObjClass, firstKey );
    DictionaryCache.noteChange(aInsKey );
    PropertyInfoImpl.noteChange( aObjClass );
    RulesetList.noteChange( this, aObjClass, aInsKey );
    DependentRuleSetListPool.noteChange( aObjClass );

    //if declarative pages are enabled, clear the affected declarative pages
    if (DeclarativePageConstants.gEnabled)
      DeclarativePageDefinitionCache.noteChange(this,aObjClass,aInsKey);
  }

  /**
   * Removes an entry from the node's internal cache of this database.
   * Use this when an item is removed as a result of a System Pulse.
   * @param aInstancePage The instance to be removed.
   */
  public final void
  /*---------------*/removeFromNodeCache
                  (   ClipboardPage                            aInstancePage
                  )
  {
    // The class and key come from the page's pxObjClass and pzInsKey; the string overload does the
    // removal and notices.
    String                                                     sClassName       = aInstancePage.getString( "pxObjClass" );
    String                                                     sKeyString       = aInstancePage.getString( "pzInsKey" );

    removeFromNodeCache( sClassName, sKeyString );
  }

  public void
  noteConfigChangesInClassMap
                (   Collection                               configSaves
                ,   Collection                               configDeletes
                )
  {
    // The saved and deleted configuration instances are passed to the class map as they are, with
    // null as its third argument.
    ClassMap.getClassMap().noteConfigInstanceChanges( configSaves, configDeletes, null );
  }

  /**
   * Returns the prerequisites of the given ruleset.
   */
  public Collection
  /*---------------*/getRuleSetPrerequisites
                  (   String                                   aRuleSet
                  )
                  throws DatabaseException
  {
    // A fresh list on each call; RuleResolver.addDependentRulesets fills it, and it also gets a
    // new empty set each time, so nothing carries over between calls.
    List                                                       prerequisites    = new ArrayList();
    RuleSetSpecificationImpl                                   ruleSet          = RuleSetSpecificationImpl.getInstance( aRuleSet );

    RuleResolver.addDependentRulesets( ruleSet, prerequisites, new HashSet(), this );

    return prerequisites;
  }
  /**
   * Returns the PRThreadImpl of this database.
   */
  public PRThreadImpl
  /*------------*/getThread
                 (
                 )
  {
    return mThread;
  }


  /**
   * Returns the name of the main Pega ruleset.
   * @return  "Pega-RULES"
   */
  static String
  /*package private*/getBaseRulesetName
                  (
                  )
  {
    return "Pega-RULES";
  }
  /**
   * Determine whether the current operator may lock instances of the
   * given class before the instance is opened.
   * Returns y if the operator has access, n if not (the denial is reported
   * and noted in the lock info), and u if the class uses inheritance or
   * the access cannot be decided yet.
   */
  private char
  /*-------------------*/checkPermissionToLockBeforeInstanceIsOpened
                      (   ClassDefinitionImpl                    aClass
                      ,   StringMap                              aKeys
                      ,   String                                 aInstanceName
                      ,   StringMap                              aLockInfo
                      )
  {
    // The requestor is cast to PRRequestorImpl to reach its authorization object.
    PRRequestorImpl                                         req              = (PRRequestorImpl)mThread.getRequestor();

    // Classes that use inheritance return 'u' before any access check is made.
    if ( aClass.usesInheritance() )
    {
      return 'u';
    }

    try
    {
      // Access is asked for the class name through the thread, with the other arguments shown;
      // true yields 'y'.
      if ( req.getAuthorization().haveAccessWithFrame( mThread, aClass.getName(), null, 1 ) )
      {
        return 'y';
      }
      else
      {
        // The denial is reported, and aLockInfo noted when given, before 'n' is returned.
        reportNoPermissionToLock( aClass, aKeys, aInstanceName, aLockInfo );
        return 'n';
      }
    }
    catch ( IndeterminateConditionalException ex )
    {
      // A condition that cannot be evaluated yet yields 'u' rather than a denial.
      return 'u';
    }
  }

  private void
  /*---------------------------*/reportNoPermissionToLock
                              (   ClassDefinitionImpl        aClass
                              ,   StringMap                  aKeys
                              ,   String                     aInstanceName
                              ,   StringMap                  aLockInfo
                              )
  {
    // The instance name is built from the keys and class only when the caller passed none.
    if ( aInstanceName == null )
    {
      aInstanceName = InstanceName.getInstanceName( aKeys, aClass );
    }
    AuthorizationException.createCannotModifyException( aInstanceName );

    if ( aLockInfo != null )
    {
      // aLockInfo is optional; when it is given, it receives the message key for the denial.
      aLockInfo.putString( "ErrorMessage", "Database-Authorization-NoModifyAccess" );
    }

  }

  private boolean
  /*---------------------------*/haveEnoughInfoFromKeysToLockInstance
                              (   ClassDefinitionImpl        aClass
                              )
  {
    // Keys alone suffice only when the class neither uses rule resolution nor has custom lock
    // properties; either one makes this false.
    if (   !aClass.usesRuleResolution()
       &&  !aClass.hasCustomLockProperties()
       )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private void
  /*---------------------------------*/reportCannotLockUnlockableInstance
                                    (   ClassDefinition        aClass
                                    ,   StringMap              aLockInfo
                                    )
  {
    // aLockInfo is optional; when it is given, it receives the failure message key.
    if ( aLockInfo != null )
    {
      aLockInfo.putString( "ErrorMessage", "Database-LockFailure-NotSupported" );
    }

    // The failure goes to the thread's step status when both exist. Otherwise a forced warning is
    // logged with a new Throwable so the stack trace shows the caller: "(1)" when there is no step
    // status and "(2)" when there is no thread.
    if ( mThread != null )
    {
      ProcessingStatus                                             psHandle     = mThread.getStepStatus();
      if ( psHandle != null )
      {
        psHandle.set( 20, "Database-LockFailure-NotSupported", aClass.getName() );
      }
      else
      {
        oLog.warnForced( "(1) Class " + aClass.getName() + " does not support locking", new Throwable() );
      }
    }
    else
    {
      oLog.warnForced( "(2) Class " + aClass.getName() + " does not support locking", new Throwable() );
    }

  }

  final void
  /*---------*/addLock (String aLockName)
  {
    // Adding a name already in the set leaves it unchanged.
    mReleaseOnCommitLockSet.add( aLockName );
  }

  final void
  /*---------*/removeLock (String aLockName)
  {
    // Removing a name not in the set does nothing.
    mReleaseOnCommitLockSet.remove( aLockName );
  }
  ClipboardPage
  /*-------------------------*/getPropertyDefinitions()  throws DatabaseException
  {
    // The page carries the query option pyMaxRecords set to "0" and also receives the results from
    // executeRDB. Rows are ordered by class and then property name, and each row is labelled with
    // pxObjClass Rule-Obj-Property.
    ClipboardPage cbpList = ClipboardPageFactory.acquire();
    cbpList.putString( "pyMaxRecords", "0");
    executeRDB("select pyClassName as \"pyClassName\", pyPropertyName as \"pyPropertyName\", 'Rule-Obj-Property' as \"pxObjClass\" from {Class: Rule-Obj-Property} where pxObjClass = 'Rule-Obj-Property' order by pyClassName, pyPropertyName", cbpList );
    // The XML is built only when debug logging is on, since getXML covers the whole list.
    if ( oLog.isDebugEnabled())
      oLog.debug("List of properties:\n" + cbpList.getXML() );
    return cbpList;
  }

  /**
   * Queues an insert or update of the given instance during bootstrap.
   * @param aInstancePage
   * @param aOnlyIfNew
   * @throws DatabaseException
   */
  void
  /*-----*/bootstrapSave
         (   ClipboardPage  aInstancePage
         ,   boolean        aOnlyIfNew
         )
         throws DatabaseException
  {
    DeferredOperations.Operation                         op;
    // The class must be set before the operation is chosen, so it is checked first.
    String                                               className      = aInstancePage.getString( "pxObjClass" );
    // An empty pxObjClass gets a message added to the page and raises BadInputException, so
    // nothing is queued.
    if ( className.equals("") )
    {
      aInstancePage.addMessage("Database-BadInput" + "\tpage does not have a pxObjClass property");

      throw new BadInputException
                  ( null
                  , "Database-BadInput"
                  , new String[]{ "Page has no pxObjClass property" }
                  , 30
                  , null
                  , null
                  );

    }
    // A page never read from the database has no open time and is queued as an insert; any other
    // page is queued as an update. Both pass aOnlyIfNew and false.
    if ( ((ClipboardPageAPI)aInstancePage).getDBOpenTime() == null)
    {
      op = mDeferredOps.new InsertInstance( aInstancePage, aOnlyIfNew, false );
    }
    else
    {
      op = mDeferredOps.new UpdateInstance( aInstancePage, aOnlyIfNew, false );
    }
    // The operation is only queued here; it takes effect when mDeferredOps is processed.
    mDeferredOps.add( op );
  }
}
