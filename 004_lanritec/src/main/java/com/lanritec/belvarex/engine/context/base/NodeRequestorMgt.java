package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorBase;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALCountAverage;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.util.PerfTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

public abstract class NodeRequestorMgt extends NodePageDir
{

    protected void initialSingletonStatics()
    {
        super.initializeSingletonStatics();       
        gRequestorDataMap = new HashMap();
        gInShutdown = false;
    }
    
    protected void shutdown()
    {
        gInShutdown = true;
        gRequestorDataMap.clear();
    }

    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";

    public static final String VERSION = ModuleVersion.register( "$Id: NodeRequestorMgt.java,v 1.32 2007/05/02 14:18:12 devuser Exp $" );

    private static final LogHelper oLog = new LogHelper( NodeRequestorMgt.cachedNodeRequestorMgtClass == null ? (NodeRequestorMgt.cachedNodeRequestorMgtClass = classForName( "com.lanritec.belvarex.engine.context.base.NodeRequestorMgt" )  ) : NodeRequestorMgt.cachedNodeRequestorMgtClass );

    private static Map gRequestorDataMap;
    
    private static boolean gInShutdown = false;

     final ClipboardPage getDataForRequestor( PRRequestorBase aReq )
    {
        String aType = aReq.getTypeName();
        ClipboardPage thePage = null;
        
        // ensure we get a "consistent" view of the hashmap
        synchronized( gRequestorDataMap )
        {
          // if the data has already been retrieved, then it is returned directly
          // from the map, otherwise the db is checked
          thePage = (ClipboardPage) gRequestorDataMap.get( aType );
        }
        
        // A miss is looked up in the database outside the lock. Two callers may both open the
        // instance, and the later put simply replaces the earlier one.
        if( thePage == null )
        {
            StringMap keys = new HashStringMap();
            String systemName = mNodePage.getString( "pxSystemName" );
            keys.putString( "pxObjClass", "Data-Admin-Requestor" );

            keys.putString( "pySystemName", systemName );

            keys.putString( "pyRequestorType", aType );

            // get the threads database to retrieve the requestor page
            Database db = aReq.getOrCreateThread( "STANDARD" ).getDatabase();
            // stays null if the instance cannot be opened
            ClipboardPage rqstPage = null;
            try
            {
                // check to see if it exists and open it if it does
                rqstPage = db.open( keys, false );
            }
            catch( DatabaseException dbEx )
            {
                // A database error is only logged. The caller then gets null, the same as when no
                // instance exists.
                oLog.error( "Caught exception while retrieving Data-Admin-Requestor instance \"" + systemName + "!" + aType + "\"", dbEx);
            }
            if( rqstPage != null ) 
            {
              synchronized( gRequestorDataMap )
              {
                // During shutdown the page is still returned but not cached, so the map emptied by
                // shutdown stays empty.
                if( !gInShutdown )
                {
                  gRequestorDataMap.put( aType, rqstPage );
                }
                thePage = rqstPage;
              }
            }
        }
        
        return thePage;
    }


    // routine to clear a specific entry by key of the form "<prefix> <system-name>!<requestor-type>"
    protected final void clearRequestorData( String aKey )
    {
        String systemName = mNodePage.getString( "pxSystemName" );
        String keySysName = null;
        String keyTypeName = null;
        
        // The key is expected as "<prefix> <system>!<type>", for example "X sys1!BROWSER", which
        // gives system "sys1" and type "BROWSER". Without a space, keySysName stays null and
        // nothing is removed; with a space but no "!", the type is null.
        int idx = aKey.indexOf( 32 ); // space
        if( idx >= 0 )
        {
            keySysName = aKey.substring( idx+1 );
            idx = keySysName.indexOf( 33 ); // !
            if( idx >= 0 )
            {
                keyTypeName = keySysName.substring( idx+1 );
                keySysName = keySysName.substring( 0, idx );
            }
        }
        
        // Entries are removed only for this node's own system name, compared without regard to
        // case.
        if( systemName.equalsIgnoreCase( keySysName ) )
        {
          synchronized( gRequestorDataMap )
          {
            gRequestorDataMap.remove( keyTypeName );
          }
        }
    }


    /**
     * Save the specified Thread to the database. Performs an implied passivation
     * of the thread.
     * 
     * @param aThread specifies the Thread to save
     * 
     * @return Returns raw information (as opposed to localized formatting) about
     * any error encountered while saving the Thread's state
     */
    public static final String saveThreadToDB( PRThreadImpl aThread )
    {
        // A null thread is reported through the returned message, not by throwing.
        if( aThread == null )
        {
            return "No thread specified for save";
        }

        Object theContext = null;
        String theThread = aThread.getName();
        PRRequestorImpl requestor = (PRRequestorImpl)aThread.getRequestor();
        String requestorID = requestor.getId();
        ClipboardPage requestorPage = aThread.getRequestorPage();
        String message = null;

        // activation thread should "always" be there
        if( gActivationThread == null )
        {
            oLog.error( "gActivationThread is null, cannot save/restore requestor/thread data" );
            return "gActivationThread is null, cannot save/restore requestor/thread data";
        }

        // the activation thread is shared, so access to it is serialized
        synchronized( gActivationThread )
        {
            PRThread oldThread = ThreadContainer.get();
            try
            {
                ThreadContainer.put( gActivationThread );

                // using the activation thread, get a new System-SavedPages instance
                ClipboardPage persistedInstance = gActivationThread.createPage( "System-SavedPages", "" );

                persistedInstance.putString( "pyRequestorID", requestorID );
                persistedInstance.putString( "pyThreadName", theThread );
                // Saved-thread rows are keyed by requestor ID, thread name and the fixed name
                // "<context>". The read and delete methods build the same three keys.
                persistedInstance.putString( "pyName", "<context>" );

                long now = System.currentTimeMillis();
                Date nowAsDate = new Date( now );

                persistedInstance.putString( "pxCreateDateTime", PRStringFormat.dateToPega( 'M', nowAsDate ) );
                persistedInstance.putString( "pxCreateOperator", requestorPage.getString( "pxUserIdentifier" ) );
                persistedInstance.putString( "pxCreateOpName", requestorPage.getString( "pxUserName" ) );
                persistedInstance.putString( "pxCreateSystemID", aThread.getNodePage().getString( "pxSystemName" ) );

                // passivate the thread itself
                theContext = aThread.passivateThread( true, false );

                // serialize (or compress) the Map, if desired...
                int useStreamType = gPassivateDataType;
                // A gPassivateDataType of 0 saves the passivated object as it is. 2 saves it
                // gzip-compressed, and other values save it as plain serialized bytes.
                if( useStreamType != 0 )
                {
                    ObjectOutputStream objectStream = null;
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    try
                    {
                        if( useStreamType == 2 )
                            objectStream = new ObjectOutputStream( new GZIPOutputStream( byteStream ) );
                        else
                            objectStream = new ObjectOutputStream( byteStream );
                        objectStream.writeObject( theContext );
                        objectStream.flush();
                    }
                    catch( IOException e )
                    {
                        oLog.error( "Error serializing passivation data", e );
                    }
                    finally
                    {
                        try
                        {
                            if( objectStream != null )
                                objectStream.close();
                        }
                        catch( IOException ioe )
                        {
                            oLog.error( "Error closing serialized object stream", ioe );
                        }
                    }

                    byte[] passivatedBytes = byteStream.toByteArray();
                    int theSize = passivatedBytes.length;
                    // see if we display the values
                    if( gReportPassivationStatistics )
                    {
                        // build the size message
                        StringBuffer sb = StringBufferFactory.acquire( 256 );
                        sb.append( requestorID ).append( '/' ).append( theThread ).append( ": passivated data size " );
                        // only append the zipped text if we are really zipped
                        if( useStreamType == 2 )
                            sb.append( "(zipped) = " );
                        else
                            sb.append( "(serialized) = " );
                        // append the passivation size
                        sb.append( theSize );
                        oLog.info( sb.substring( 0, sb.length() ) );
                        StringBufferFactory.release( sb );
                    }
                    // The byte array replaces the object. On a serialization error it may be
                    // partial, and it is still saved.
                    theContext = passivatedBytes;
                }

                persistedInstance.putObject( "pxContextData", theContext );

                ((ClipboardPageAPI)persistedInstance).setDBOpenTime( nowAsDate );

                gActivationThread.getDatabase().save( persistedInstance, false, false );

                // note in the requestor that a thread was passivated
                requestor.noteThreadPassivated();
            }
            catch( DatabaseException de )
            {
                message = "Error while saving thread data: " + de.getMessage();
            }
            finally
            {
                try
                {
                    RAClientContainer.cleanup();
                }
                catch( Exception ex )
                {
                    oLog.error( "Error cleaning up RAClient while passivating Thread", ex );
                }
                
                if( oldThread == null )
                    ThreadContainer.clear();
                else
                    ThreadContainer.put( oldThread );
            }
        }

        return message;
    }

    /**
     * Read the Map containing passivated Thread information from the database
     * 
     * @param aRequestorName specifies the name of the Requestor
     * 
     * @param aThreadName specifies the name of the Thread
     * 
     * @return Map containing passivated Thread information, or null if none is available.
     */
    protected static final Map readThreadFromDB( String aRequestorName, String aThreadName )
    {
        Object rawContext = null;
        Map theContext = null;

        // activation thread should "always" be there
        if( gActivationThread == null )
            return null;

        synchronized( gActivationThread )
        {
            PRThread oldThread = ThreadContainer.get();
            try
            {
                ThreadContainer.put( gActivationThread );

                ClipboardPage persistedInstance = gActivationThread.createPage( "System-SavedPages", "" );

                persistedInstance.putString( "pyRequestorID", aRequestorName );
                persistedInstance.putString( "pyThreadName", aThreadName );
                persistedInstance.putString( "pyName", "<context>" );

                ClipboardPage instance = gActivationThread.getDatabase().open( persistedInstance, false/*aShared*/ );

                // A missing row returns before the decode below. The finally block still restores
                // the caller's thread.
                if( instance == null ) { return null; }

                rawContext = instance.getObject( "pxContextData" );
            }
            catch( DatabaseException de )
            {
                oLog.error( "Error while restoring (" + aRequestorName + "/" + aThreadName + ")", de );
            }
            finally
            {
                try
                {
                    RAClientContainer.cleanup();
                }
                catch( Exception ex )
                {
                    oLog.error( "Error cleaning up RAClient while reading passivated Thread", ex );
                }

                if( oldThread == null )
                    ThreadContainer.clear();
                else
                    ThreadContainer.put( oldThread );
            }

            // if wrapped then simply use cast; if not wrapped then unpack, de-serialize and/or decompress
            if( rawContext instanceof Map )
                theContext = (Map)rawContext;
            else if( rawContext instanceof byte[] )
            {
                byte[] theBytes = (byte[])rawContext;
                try
                {
                    InputStream is;
                    // data starting with the two-byte "gzip magic" value is zipped;
                    // otherwise it is plain serialized content
                    if( ((theBytes[0] & 0xff) == 0x1f) && (((theBytes[1] & 0xff) == 0x8b)) )
                        is = new GZIPInputStream( new ByteArrayInputStream( theBytes ) );
                    else
                        is = new ByteArrayInputStream( theBytes );
                    ObjectInputStream objectStream = new ObjectInputStream( is );
                    theContext = (Map)objectStream.readObject();
                }
                catch( Exception ex )
                {
                    oLog.error( "Error reading serialized passivation data", ex );
                }
            }
            else if( rawContext != null )
                oLog.error( "Unrecognized object type for passivated data: " + rawContext.getClass().getName() );
        }

        // A decode failure, an unknown type, or a null value all end here as null.
        if( theContext == null )
        {
            oLog.error( "No valid data available to restore requestor/thread" );
            return null;
        }

        return (Map)theContext;
    }

    /**
     * Delete the passivated Thread information from the database
     * 
     * @param aRequestor specifies the Requestor which owns the Thread
     * 
     * @param aThreadName specifie the name of the Thread
     */
    protected static final void deleteThreadFromDB( PRRequestorImpl aRequestor, String aThreadName )
    {
        // activation thread should "always" be there
        if( gActivationThread == null )
        {
            oLog.error( "gActivationThread is null, cannot save/restore requestor/thread data" );
            return;
        }
        
        // the activation thread is shared, so access to it is serialized
        synchronized( gActivationThread )
        {
            // The delete is skipped when the requestor has never passivated a thread, which saves
            // a database trip.
            if( aRequestor.haveThreadsBeenPassivated() )
            {
                PRThread oldThread = ThreadContainer.get();
                try
                {
                    ThreadContainer.put( gActivationThread );

                    gActivationThread.getDatabase(); // initialize the database

                    ClipboardPage persistedInstance = gActivationThread.createPage( "System-SavedPages", "" );

                    persistedInstance.putString( "pyRequestorID", aRequestor.getId() );
                    persistedInstance.putString( "pyThreadName", aThreadName );
                    persistedInstance.putString( "pyName", "<context>" );

                    gActivationThread.getDatabase().delete( persistedInstance, false );
                }
                catch( DatabaseException de )
                {
                    oLog.error( "Error while deletinging saved context (" + aRequestor.getId() + "/" + aThreadName + ")", de );
                }
                finally
                {
                    try
                    {
                        RAClientContainer.cleanup();
                    }
                    catch( Exception ex )
                    {
                        oLog.error( "Error cleaning up RAClient while deleting passivated Thread", ex );
                    }

                    if( oldThread == null )
                        ThreadContainer.clear();
                    else
                        ThreadContainer.put( oldThread );
                }
            }
        }
    }

    /**
     * Delete information about saved Thread instances belonging to a particular
     * Requestor instance
     * 
     * @param aName specifies the name of the Requestor instance
     * 
     * @param aMightHaveSavedThreads true if the caller thinks that there might be
     * saved Threads associated with the specified Requestor.
     */
    public static final void deleteRequestorFromDB( String aName, boolean aMightHaveSavedThreads )
    {
        // activation thread should "always" be there
        if( gActivationThread == null )
        {
            oLog.error( "gActivationThread is null, cannot save/restore requestor/thread data" );
            return;
        }

        synchronized( gActivationThread )
        {
            PRThread oldThread = ThreadContainer.get();
            try
            {
                ThreadContainer.put( gActivationThread );

                String theHandle = "SYSTEM-REQUESTOR-CONTEXT " + aName;

                Database db = gActivationThread.getDatabase();
                // The requestor context row is looked up by the handle "SYSTEM-REQUESTOR-CONTEXT
                // <name>", the same handle that getRequestorStateFromDB uses.
                ClipboardPage instance = db.open( theHandle, false/*aShared*/ );
                if( instance != null )
                {
                    db.delete( instance, false );
                }

                // Saved threads are found through a list query on requestor ID and the name
                // "<context>". They are deleted with deferred deletes, and a single commit applies
                // them together.
                if( aMightHaveSavedThreads )
                {
                    ClipboardPage listPage = gActivationThread.createPage( "Code-Pega-List", "" );
                    listPage.putString( "pyObjClass", "System-SavedPages" );
                    // max records with "0" --> no max is in force
                    listPage.putString( "pyMaxRecords", "0" );
                    ClipboardProperty conditions = listPage.getProperty( "pyCondition" );
                    ClipboardPage conditionPage = conditions.getPageValue( -1 );
                    conditionPage.putString( "pyConditionFieldName", "pyRequestorID" );
                    conditionPage.putString( "pyConditionOperation", "=" );
                    conditionPage.putString( "pyConditionValue1", aName );
                    conditionPage = conditions.getPageValue( -1 );
                    conditionPage.putString( "pyConditionFieldName", "pyName" );
                    conditionPage.putString( "pyConditionOperation", "=" );
                    conditionPage.putString( "pyConditionValue1", "<context>" );
                    int numInstances = db.list( listPage, false/*aShared*/ );
                    if( numInstances > 0 )
                    {
                        ClipboardProperty instancesList = listPage.getProperty( "pxResults" );
                        if( instancesList.size() != 0 )
                        {
                            Iterator instancesIter = instancesList.iterator();
                            while( instancesIter.hasNext() )
                            {
                                instance = ((ClipboardProperty)instancesIter.next()).getPageValue();
                                // deletions are committed together below
                                db.deleteDeferred( instance, false );
                            }
                        }
                    }
                    db.commit();
                }
                else if( oLog.isDebugEnabled() )
                    oLog.debug( "There are no saved Threads for Requestor " + aName );
            }
            catch( DatabaseException de )
            {
                oLog.error( "Error while deleting saved context (" + aName + ")", de );
            }
            finally
            {
                try
                {
                    RAClientContainer.cleanup();
                }
                catch( Exception ex )
                {
                    oLog.error( "Error cleaning up RAClient while deleted passivated state", ex );
                }

                if( oldThread == null )
                    ThreadContainer.clear();
                else
                    ThreadContainer.put( oldThread );
            }
        }
    }

    /**
     * Save the state of the specified Requestor to the database.
     * 
     * @param aRequestor specifies the Requestor instance whose state is to be
     * saved.
     * 
     * @param aLabel specifies a text label
     * 
     * @param aData already passivated data to save; if null the Requestor is passivated
     * 
     * @return an "standard" message (not well formatted at all) if an error occurs
     * saving the data, or null on success.
     */
    public static final String passivateRequestorToDB( PRRequestorImpl aRequestor, String aLabel, Object aData )
    {
        PRRequestorImpl theRequestor = aRequestor;
        Object theContext = aData;
        String theName = "";
        String userId = "";

        if( theRequestor != null )
        {
            theName = theRequestor.getId();
            userId = theRequestor.getAuthentication().getUserName();
        }
        else if( theContext != null )
        {
            // If there is no requestor, aData must be the wrapper Map made by passivateRequestor,
            // so the name and operator can be read from it. If both are null, the name and
            // operator are saved as empty strings.
            Map context = (Map)theContext;
            theName = (String)context.get( "pxRequestorId" );
            userId = (String)context.get( "pxOperatorId" );
        }

        String message = null;

        // activation thread should "always" be there
        if( gActivationThread == null )
        {
            oLog.error( "gActivationThread is null, cannot save/restore requestor/thread data" );
            return "gActivationThread is null, cannot save/restore requestor/thread data";
        }

        synchronized( gActivationThread )
        {
            PRThread oldThread = ThreadContainer.get();
            try
            {
                ThreadContainer.put( gActivationThread );

                ClipboardPage persistedInstance = gActivationThread.createPage( "System-Requestor-Context", "" );

                persistedInstance.putString( "pxRequestorId", theName );

                long now = System.currentTimeMillis();
                Date nowAsDate = new Date( now );
                // expires now plus 24 hours
                long expires = now + (24L * 60L * 60L * 1000L);

                persistedInstance.putString( "pxContextExpires", PRStringFormat.dateToPega( 'M', new Date( expires ) ) );

                persistedInstance.putString( "pxCreateDateTime", PRStringFormat.dateToPega( 'M', nowAsDate ) );
                persistedInstance.putString( "pxLabel", aLabel == null ? "" : aLabel );
                persistedInstance.putString( "pxOperator", userId );
                persistedInstance.putString( "pxUpdateDateTime", "" ); // no update time recorded for now

                // this needs to be "passivated" context; 'false' indicates the requestor
                // should remain
                if( theContext == null )
                    theContext = passivateRequestor( theRequestor, false, -1 );

                persistedInstance.putObject( "pxContextData", theContext );

                ((ClipboardPageAPI)persistedInstance).setDBOpenTime( nowAsDate );

                gActivationThread.getDatabase().save( persistedInstance, false, false/*aShared*/ );
            }
            catch( DatabaseException de )
            {
                message = "Error while saving requestor data: " + de.getMessage();
            }
            finally
            {
                try
                {
                    RAClientContainer.cleanup();
                }
                catch( Exception ex )
                {
                    oLog.error( "Error cleaning up RAClient while passivating Requestor", ex );
                }

                if( oldThread == null )
                    ThreadContainer.clear();
                else
                    ThreadContainer.put( oldThread );
            }
        }

        return message;
    }

    /**
     * Read the state for the specified Requestor instance from the database
     * 
     * @param aName specifies the name of the Requestor
     * 
     * @return A ClipboardPage containing the passivation data for the Requestor
     * instance (or null if not found)
     */
    protected static final ClipboardPage getRequestorStateFromDB( String aName )
    {
        // activation thread should "always" be there
        if( gActivationThread == null )
        {
            oLog.error( "gActivationThread is null, cannot save/restore requestor/thread data" );
            return null;
        }

        synchronized( gActivationThread )
        {
            PRThread oldThread = ThreadContainer.get();
            try
            {
                ThreadContainer.put( gActivationThread );

                String theHandle = "SYSTEM-REQUESTOR-CONTEXT " + aName;

                ClipboardPage instance = gActivationThread.getDatabase().open( theHandle, false/*aShared*/ );

                return instance;
            }
            catch( DatabaseException de )
            {
                oLog.error( "Error while restoring (" + aName + ")", de );
                return null;
            }
            finally
            {
                // Cleanup and restoring the thread happen only if the activation thread is still
                // current. This guards the restore for the early-return paths.
                PRThread newThread = ThreadContainer.get();
                if( newThread == gActivationThread )
                {
                    try
                    {
                        RAClientContainer.cleanup();
                    }
                    catch( Exception ex )
                    {
                        oLog.error( "Error cleaning up RAClient whlie getting requestor state from the database", ex );
                    }

                    if( oldThread == null )
                        ThreadContainer.clear();
                    else
                        ThreadContainer.put( oldThread );
                }
            }
        }
    }

    // destroy the named requestor
    protected final boolean destroyRequestorImpl( String aReqName )
    {
        return cleanupRequestor( aReqName, 0 );
    }

    /**
     * Cleanup a particular Requestor, marking it for timeout
     * 
     * @param aReqName specifies the name of the Requestor instance to mark for
     * timeout.
     * 
     * @return true if the cleanup succeeded
     */
    public final boolean timeoutRequestor( String aReqName )
    {
        // Timed-out requestors are kept for passivation (mode 3) unless the passivation setting is
        // "Never", in which case they are destroyed outright.
        if( !RequestorPassivation.getPassivationSetting().equalsIgnoreCase( "Never" ) )
            return cleanupRequestor( aReqName, 3 );
        else
            return cleanupRequestor( aReqName, 0 );
    }

    /**
     * aDestroy gives the cleanup mode passed to req.cleanup. destroyRequestorImpl uses 0,
     * passivateRequestor uses 1, and timeoutRequestor uses 3 unless passivation is "Never".
     */
    private static final boolean cleanupRequestor( String aReqName, int aDestroy )
    {
        boolean result = false;

        try
        {
            PRRequestorImpl req = (PRRequestorImpl)retrieveRequestor( aReqName, false );

            // await lock for up to 30 seconds
            if( req == null || !req.lockAttempt( 30000 ) )
                return result;

            // hold the node instance until the requestor is fully removed
            synchronized( gInstance )
            {
                // always destroy short-timeout or "BATCH" requestors
                if( req.getShortTimeout() || req.getTypeName().equals( "BATCH" ) )
                    aDestroy = 0;
                
                // cleanup the requestor
                try{
                  result = req.cleanup( aDestroy );
                }
                catch( Throwable thr )
                {
                  oLog.error( "An error occurred cleaning up requestor \"" + aReqName + "\" (cleanup mode is " 
                                + aDestroy + "); it will still be removed from this node's list", thr );
                }

                // release the handle to facilitate GC
                req = null;
                removeRequestorName( aReqName );
    
                // if destroying the requestor then end the trace session as well
                if( aDestroy == 0 ||
                    aDestroy == 1 )
                {
                    TracerSession traceSession = TracerSessionRack.getSession( aReqName );
                    if( traceSession != null )
                    {
                        traceSession.disableEngineEvents();
                        // if no client is connected then we can delete at this point
                        if( !traceSession.isClientConnected() )
                        {
                            TracerSessionRack.deleteSession( aReqName, aReqName, true );
                        }
                    }
                    else
                    {
                        TracerSessionRack.deleteSession( aReqName, aReqName, true );
                    }
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            oLog.error( e.toString() );
            result = false;
        }
        
        return result;
    }

    public final boolean interruptRequestor( String aReqName )
    {
        boolean result = false;
        
        try
        {

            PRRequestorImpl req = (PRRequestorImpl)retrieveRequestor( aReqName, false );
            
            if( req != null )
            {
                // we have a requestor, now attempt to interrupt  this requestor at 
                // the next checkpoint (possibly in a long-running report)
                result = req.interrupt();
            }
        }
        catch( Exception e )
        {
          e.printStackTrace();
          oLog.error( e.toString() );
          result = false;
        }
      
        return result;
    }

    public final String[] getRequestorNames()
    {
      // The Class object is looked up lazily and cached. Two threads racing here both end up with
      // the same Class, so they still share one lock.
      if( cachedPRNodeImplClass == null )
        cachedPRNodeImplClass = classForName( "com.lanritec.belvarex.engine.context.PRNodeImpl" );

        synchronized( cachedPRNodeImplClass )
        {
            Set keySet = mRequestors.keySet();
            return (String[])keySet.toArray( new String[0] );
        }
    }

    /**
     * Reserve the specified Requestor name if possible. Done to minimize time in
     * synchronized block of last part of Requestor creation
     * 
     * @param aProposedName specifies the Requestor name
     * 
     * @return true if the specified name can be reserved
     */
    protected final boolean reserveRequestorName( String aProposedName )
    {
    	if( cachedPRNodeImplClass == null )
        cachedPRNodeImplClass = classForName( "com.lanritec.belvarex.engine.context.PRNodeImpl" );

        // All changes to mRequestors and mRequestorsReserved synchronize on the PRNodeImpl Class
        // object. Any new access to these collections must use the same lock.
        synchronized( cachedPRNodeImplClass )
        {
            // A name is refused if it is already registered or already reserved. Reserving it
            // first lets creation do its slow work outside this lock.
            if( mRequestors.containsKey( aProposedName ) )
                return false;
            if( mRequestorsReserved.contains( aProposedName ) )
                return false;
            mRequestorsReserved.add( aProposedName );
        }
        return true;
    }

    /**
     * Remove the specified Requestor name from both the mRequestors Map and the
     * mRequestorsReserved List.
     * 
     * @param aName specifies the Requestor name to remove
     */
    protected static final void removeRequestorName( String aName )
    {
      if( cachedPRNodeImplClass == null )
        cachedPRNodeImplClass = classForName( "com.lanritec.belvarex.engine.context.PRNodeImpl" );

        synchronized( cachedPRNodeImplClass )
        {
            gInstance.mRequestors.remove( aName );
            gInstance.mRequestorsReserved.remove( aName );
        }
    }

    /**
     * Associate the specified Requestor instance with its name
     * 
     * @param aRequestor specifies the Requestor instance
     */
    private static final void setRequestorName( PRRequestor aRequestor )
    {
        String aName = aRequestor.getId();
        if( cachedPRNodeImplClass == null )
          cachedPRNodeImplClass = classForName( "com.lanritec.belvarex.engine.context.PRNodeImpl" );

        // Registration needs the name to have been reserved earlier by reserveRequestorName. The
        // name is moved from the reserved list into mRequestors, so it is never in both at once.
        synchronized( cachedPRNodeImplClass )
        {
            if( gInstance.mRequestors.containsKey( aName ) )
                throw new PRRuntimeException( "Duplicate requestor name: " + aName );
            else if( !gInstance.mRequestorsReserved.contains( aName ) )
                throw new PRRuntimeException( "Requestor name not reserved: " + aName );

            gInstance.mRequestors.put( aName, aRequestor );
            gInstance.mRequestorsReserved.remove( aName );
        }
    }


    /**
     * Find and retrieve the Requestor instance with the specified name.
     * 
     * @param aName specifies the name for the Requestor.
     * 
     * @param aUpdateAccess true if the "last access" time for the Requestor
     * instance should be updated.
     * 
     * @return a PRRequestor instance, or null if the specified Requestor instance
     * is not found.
     */
    public static final PRRequestor retrieveRequestor( String aName, boolean aUpdateAccess )
    {
        PRRequestor theRequestor = null;

        if( cachedPRNodeImplClass == null )
          cachedPRNodeImplClass = classForName( "com.lanritec.belvarex.engine.context.PRNodeImpl" );

        synchronized( cachedPRNodeImplClass )
        {
            try
            {
                theRequestor = (PRRequestor)gInstance.mRequestors.get( aName );

                // Updating access also clears the ignore-DB-byte-governor flag. Plain lookups,
                // with aUpdateAccess false, leave both of these untouched.
                if( (theRequestor != null) && aUpdateAccess )
                {
                    ((PRRequestorImpl)theRequestor).updateLastAccess();
                    ((PRRequestorImpl)theRequestor).setIgnoreDBByteGovernor( false );
                }
            }
            catch( Exception e )
            {
                oLog.error( "Error retrieving requestor: " + aName + ": " + e );
            }
        }
        return theRequestor;
    }


    protected static final int getRequestorTypeIndex( String aTypeName )
    {
      // check the most frequent ones first
      if( aTypeName.equals( "BROWSER" ) )
        return 2;
      else if( aTypeName.equals( "BATCH" ) )
        return 1;
      else if( aTypeName.equals( "APP" ) )
        return 0;
      else if( aTypeName.equals( "PORTAL" ) )
        return 3;
        
      oLog.error( "*** UNKNOWN REQUESTOR TYPE NAME: " + aTypeName );
  
        return -1;
    }

    public static final String getRequestorTypeName( int aTypeIndex )
    {
        switch( aTypeIndex )
        {
            case 0:
                return "APP";
            case 1:
                return "BATCH";
            case 2:
                return "BROWSER";
            case 3:
                return "PORTAL";
            default:
                oLog.error( "*** UNKNOWN REQUESTOR TYPE INDEX: " + aTypeIndex );
                return null;
        }
    }

    /**
     * Access a count of created Requestor instances
     * 
     * @return an array of count values, one for each of the known types of
     * Requestor instance, indexed as by {@link #getRequestorTypeIndex(String)}.
     */
    public final int[] getRequestorCreationStats()
    {
        // Returns a copy of the counts taken under the same monitor that createRequestorImpl uses
        // when it increments them.
        int nRetVal[] = new int[4];
        synchronized( this )
        {
            for( int i = 0; i < 4; i++ )
                nRetVal[i] = mReqCreateStats[i];
        }
        return nRetVal;
    }

    /**
     * Create a new Requestor of the specified type.
     * 
     * @param aTypeName specifies the type of Requestor to create
     * 
     * @return the new Requestor, otherwise null if DB access error.
     */
    protected final PRRequestor createRequestorImpl( String aTypeName )
    {
      
      PRRequestorImpl theRequestor=null;

      // An unknown type gives -1 and logs an error, but creation still goes ahead.
      int nTypeIndex = getRequestorTypeIndex( aTypeName );
      
      try{
        theRequestor = PRRequestorImpl.acquire( aTypeName, null, null );
      }
      catch( DatabaseException dbEx )
      {
        return null;
      }
        theRequestor.setIgnoreDBByteGovernor( false );
        // create a new requestor - mark the last access, so as to not have the 
        // monitor immediately move the requestor to an open window (or worse
        // yet, into a passivated state)
        theRequestor.updateLastAccess();

        // The statistics update and name registration happen under this monitor, so that
        // getRequestorCreationStats sees a consistent count. setRequestorName throws if the name
        // was never reserved or is already in use.
        synchronized( this )
        {
            if( nTypeIndex >= 0 && nTypeIndex < 4 )
                mReqCreateStats[nTypeIndex]++;

            // register the requestor name
            setRequestorName( theRequestor );
        }
        return theRequestor;
    }

    /**
     * Creates a new Requestor instance with the specified type name and the
     * specified name. This method is intended for use during Request processing
     * \u2014 it specifically accesses the "database" to verify if this is a passivated
     * Requestor whose state is to be restored.
     * 
     * @param aTypeName specifies the type of Requestor to create
     * 
     * @param aName specifies the new name for the Requestor (must not be is use)
     * 
     * @return the existing, restored or new Requestor; null if no Requestor may be
     * created and there is no passivated state, or on a DB access error.
     */
    public final synchronized PRRequestor recreateRequestor( String aTypeName, String aName, HttpServletRequest aHttpRequest, boolean aMayCreate )
    {

        ClipboardPage cpPassivatedState = null;
        PRRequestorImpl theRequestor = null;
        boolean createdNew = false;

        // lookup requestor, otherwise null is returned and we must
        // try and create the requestor
        theRequestor = (PRRequestorImpl)retrieveRequestor( aName, false );

        // wrap the potential delay retrieving the data from the DB with a performance
        // monitor so as to be able to see this time broken out as separated from business logic
        // running with the context
        PerfTimer ptActivated = null;

        // boolean to determine if this is a batch requestor
        boolean notBatchRequestor = true;

        // check/watch for batch requestor
        if( (aName != null) && (aName.length() > 0) )
            notBatchRequestor = aName.charAt( 0 ) != 'B';

        // if the requestor is not in memory, check to see if we have a passivated 
        // version
        if( (theRequestor == null) && notBatchRequestor )
        {
            // the requestor is not in memory, however, we may have a passivated instance, 
            // being restored to this node
            ptActivated = new PerfTimer();
            ptActivated.start();

            // check the data store for a passivated requestor before chance to create a new one
            cpPassivatedState = getRequestorStateFromDB( aName );
        }

        // if the requestor was not found (requestor not in memory node map), then create a 
        // new requestor or be restoring it from a passivated state we got from the data store
        if( theRequestor == null )
        {
            // not found, create a new one; we now know that we have a new requestor object and
            // at this point must allow it to be initialized with new/updated values
            if( aMayCreate || ((cpPassivatedState != null) ? true : false) )
            {

                try{
                  theRequestor = PRRequestorImpl.acquire( aTypeName, aName, null );
                }
                catch( DatabaseException dbEx )
                {
                  return null;
                }
                if( cpPassivatedState != null )
                {
                    // mark that it still needs to be "activated"
                    theRequestor.setPassivatedContext( cpPassivatedState, ptActivated );
                    theRequestor.setWasRestoredFromPassivatedData();
                }
                createdNew = true;
            }
            else // we are not allow to "create" a new requestor and there is no passivated state
            {
                return null;
            }
        }

        // update the requestor last access time (and any related activity)
        theRequestor.updateLastAccess();

        String realName = theRequestor.getId(); // -- this is the returned requestor's name
        // acquire may give back a different id from the one requested. The substitution is logged,
        // and the requestor is registered under its real id.
        if( (aName != null) && !realName.equals( aName ) )
            oLog.error( "Unable to create Requestor with name \"" + aName + "\", substituted \"" + realName + "\"" );

        // if it was just created, then initialize
        if( createdNew )
        {
            // update the counters and assign the new requestor name, using the parameter
            int nTypeIndex = getRequestorTypeIndex( aTypeName );
            if( nTypeIndex >= 0 && nTypeIndex < 4 ) // range check
                mReqCreateStats[nTypeIndex]++;

            setRequestorName( theRequestor );
        }

        return theRequestor;
    }

    /**
     * Create Map based passivation data for the specified Requestor and optionally
     * the associated Threads, and (possibly) write this data to the database.
     * 
     * @param aRequestor specifies the Requestor instance to passivate
     * 
     * @param aDelete true if the Requestor and Threads should be destroyed
     * following passivation.
     * 
     * @param aStreamType specifies a particular type of stream output to use for
     * the data, overriding any default passivation setting: 0 keeps the raw Map,
     * 2 produces zipped serialized data and other values produce serialized data.
     * The value -1 can be used to indicate the default behavior.
     * 
     * @return passivation data as an Object
     */
    public static final Object passivateRequestor( PRRequestorImpl aRequestor, boolean aDelete, int aStreamType )
    {
        if( aRequestor == null )
            return null;

        int theSize = 0;

        PerfTimer theTimer = new PerfTimer();
        PerfTimer dataTimer = new PerfTimer();

        theTimer.start();
        dataTimer.start();

        // get the operator/requestorID before passivating
        String userId = aRequestor.getAuthentication().getUserName();
        String requestorId = aRequestor.getId();
        
        Map theContext = aRequestor.passivateRequestor( true, aDelete );

        // serialize (or compress) the Map, if desired... either 'default' or overridden
        int useStreamType = aStreamType == -1 ? gPassivateDataType : aStreamType;
        Object passivatedContext;
        if( useStreamType == 0 )
            passivatedContext = theContext;
        else
        {
            ObjectOutputStream objectStream = null;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try
            {
                if( useStreamType == 2 )
                    objectStream = new ObjectOutputStream( new GZIPOutputStream( byteStream ) );
                else
                    objectStream = new ObjectOutputStream( byteStream );
                objectStream.writeObject( theContext );
                objectStream.flush(); // force all the output to be written to the byte stream
            }
            catch( IOException e )
            {
                oLog.error( "Error serializing passivation data", e );
            }
            finally
            {
                // If writing fails, the error is only logged. byteStream may then hold partial or
                // empty data, and that data is still returned as the passivated stream.
                try
                {
                    if( objectStream != null )
                        objectStream.close();
                }
                catch( IOException ioe )
                {
                    oLog.error( "Error closing serialized object stream", ioe );
                }
            }

            byte[] passivatedBytes = byteStream.toByteArray();
            theSize = passivatedBytes.length;
            // see if we display the values
            if( gReportPassivationStatistics && oLog.isInfoEnabled() )
            {
                // build the size message
                StringBuffer sb = StringBufferFactory.acquire( 256 );
                sb.append( requestorId ).append( " passivated data size " );
                // only append the zipped text if we are really zipped
                if( useStreamType == 2 )
                    sb.append( "(zipped) = " );
                else
                    sb.append( "(serialized) = " );
                // append the passivation size
                sb.append( theSize );
                oLog.info( sb.substring( 0, sb.length() ) );
                StringBufferFactory.release( sb );
            }
            passivatedContext = passivatedBytes;
        }
        dataTimer.stop();

        // this removes the Requestor from the node and releases all locks associated with the object
        if( aDelete )
        {
          // done while holding the node instance so no one sees the requestor while
          // deletion is in progress
          synchronized( gInstance )
          {
              // release all locks that have been taken
              aRequestor.lockReleaseAll();
              // cleanup and remove the requestor from the node
              cleanupRequestor( requestorId, 1 );
          }
        }
        
        long passivateAt = System.currentTimeMillis();

        Map nodeData = new HashMap();
        nodeData.put( "pxPassivatedStream", passivatedContext );
        // these are for use when persisting the Requestor
        nodeData.put( "pxPassivationAt", new Long( passivateAt ) );
        nodeData.put( "pxPassivationIdleTimer", CpuTimerFactory.acquire() );
        nodeData.put( "pxRequestorId", requestorId );
        nodeData.put( "pxOperatorId", userId );

        // when deleting, also persist the data unless the passivation setting is "Never"
        if( aDelete && !RequestorPassivation.getPassivationSetting().equalsIgnoreCase( "Never" ) )
        {
            theTimer.stop();
            nodeData.put( "pxPassivationDataTime", theTimer.getDeltaTime() );
            // start over to track storing of data separately
            theTimer.start();
            // passivateRequestorToDB is given a null requestor, so it takes the row name and
            // operator from "pxRequestorId" and "pxOperatorId" in nodeData. Those two keys must be
            // put before this call.
            PRNodeImpl.passivateRequestorToDB( null, "saved at Passivation", nodeData );
        }

        theTimer.stop();
        nodeData.put( "pxPassivationDataTime", theTimer.getDeltaTime() );

        // record PAL statistics only when the requestor was kept
        if( !aDelete )
        {
            nodeData.put( "pxRequestorDeleted", "false" );

            // update pal data on requestor
            aRequestor.getRequestorPage().getProperty( "pxPassivationAt" ).setValue( new Date( passivateAt ) );
            PALImpl palData = (PALImpl)aRequestor.getPAL();
            PALDuration saveTimer = null;
            ((PALCount)palData.getStatVal( PALStatistic.oPassivationCount )).increment();
            saveTimer = (PALDuration)palData.getStatVal( PALStatistic.oPassivationDataTime );
            saveTimer.add( theTimer.getDeltaTime() );
            ((PALCountAverage)palData.getStatVal( PALStatistic.oPassivationSizeAverage )).addCountToAverage( theSize );
            PALCount counter = (PALCount)palData.getStatVal( PALStatistic.oPassivationSizeLast );
            counter.clear();
            counter.add( theSize );
            counter = (PALCount)palData.getStatVal( PALStatistic.oPassivationSizePeak );
            if( counter.getCount() < theSize )
            {
                counter.clear();
                counter.add( theSize );
            }
        }

        // see if we display the values
        if( gReportPassivationStatistics )
        {
            oLog.info( "Passivate requestor (not EJB) in: " + theTimer.formatThreadCPU( true ) + " (cpu) " + theTimer.formatWall( true ) + " (elapsed)" );
            oLog.info( "Assemble passivation data: " + dataTimer.formatThreadCPU( true ) + " (cpu) " + dataTimer.formatWall( true ) + " (elapsed)" );
        }

        // return the Map expected as input for activation
        return nodeData;
    }

    /**
     * Activates (restores) a Requestor instance from co-located passivation data,
     * optionally activating a specific Thread.
     * 
     * @param aRequestor PRRequestorImpl instance to be restored
     * 
     * @param aThreadToActivate specifies the name of the specific Thread to
     * activate. The value null can be used to indicate that no Thread should be
     * immediately activated.
     * 
     * @return The specified PRThreadImpl instance, if specified, otherwise null.
     */
    public static final PRThreadImpl activateRequestorFromPassivatePage( PRRequestorImpl aRequestor, String aThreadToActivate )
    {
        // This requires a requestor that has a passivated state ID. Otherwise the call throws
        // IllegalArgumentException.
        if( aRequestor == null || aRequestor.getPassivatedStateID() == null )
            throw new IllegalArgumentException( "No passivated state associated with requestor" );

        Object theContext = aRequestor.getPassivatedStatePage().getObject( "pxContextData" );
        Object theTimer = aRequestor.getActivationTimer();
        // clear the passivated state before activating
        aRequestor.setPassivatedContext( null, null );

        PRRequestorImpl riHandle = NodeRequestorMgt.activateRequestor( theContext, aRequestor, (PerfTimer)theTimer );
        PRThreadImpl tiActivated = null;
        // If aThreadToActivate is null, no thread is created and the method returns null.
        if( aThreadToActivate != null )
        {
            tiActivated = (PRThreadImpl)riHandle.getOrCreateThread( aThreadToActivate );
            riHandle.setProcessingThread( tiActivated );
        }
        return tiActivated;
    }

    /**
     * Activates (restores) e Requestor instance (and any attached Threads) from
     * the specified passivation data.
     * 
     * @param aContext
     *          The passivation data. This is a Map instance or the Map instance encoded
     *          as a serialized byte array with optional compression.
     * @param aReplaceContext
     *          A PRRequestorImpl instance that will be "replaced with" the activated
     *          Requestor instance (on-demand activation).
     * @param aActivateTimer
     *          A PerfTimer instance being used to accumulate total activation timing
     *          statistics for the activated Requestor.
     * 
     * @return The newly activated Requestor instance. Will be aReplaceContext if non-null.
     */
    public static final PRRequestorImpl activateRequestor( Object aContext, PRRequestorImpl aReplaceContext, PerfTimer aActivateTimer )
    {
        Object rawContext = null;
        Map theContext = null;
        Map nodeData = null;
        int theSize = 0;

        PerfTimer activateTimer = aActivateTimer;
        if( activateTimer == null )
        {
            activateTimer = new PerfTimer();
            activateTimer.start();
        }

        // aContext must be the wrapper Map built by passivateRequestor. A null aContext fails this
        // instanceof test and then throws at getClass() in the log line.
        if( !(aContext instanceof Map) )
        {
            oLog.error( "Unexpected object type for passivated data wrapper: " + aContext.getClass().getName() );
            return null;
        }
        nodeData = (Map)aContext;
        rawContext = nodeData.get( "pxPassivatedStream" );

        // if wrapped then simply use cast; if not wrapped then unpack, de-serialize and/or
        // decompress
        if( rawContext instanceof Map )
            theContext = (Map)rawContext;
        else if( rawContext instanceof byte[] )
        {
            byte[] theBytes = (byte[])rawContext;
            theSize = theBytes.length;
            try
            {
                InputStream is;
                // data starting with the two-byte "gzip magic" value is zipped;
                // otherwise it is plain serialized content
                if( ((theBytes[0] & 0xff) == 0x1f) && (((theBytes[1] & 0xff) == 0x8b)) )
                    is = new GZIPInputStream( new ByteArrayInputStream( theBytes ) );
                else
                    is = new ByteArrayInputStream( theBytes );
                ObjectInputStream objectStream = new ObjectInputStream( is );
                theContext = (Map)objectStream.readObject();
            }
            catch( Exception ex )
            {
                oLog.error( "Error reading serialized passivation data", ex );
            }
        }
        else if( rawContext != null )
            oLog.error( "Unrecognized object type for passivated data: " + rawContext.getClass().getName() );

        if( theContext == null )
        {
            oLog.error( "No valid data available to restore requestor" );
            return null;
        }

        PRRequestorImpl theRequestor = aReplaceContext;
        // if we have an 'on-demand' activation version, then just use the default method
        if( theRequestor != null )
        {
            theContext.put( "pzOnDemand", "true" );
            theRequestor.activateRequestor( theContext );
        }
        else
        {
            String aTypeName = (String)theContext.get( "mTypeName" );
            String aName = (String)theContext.get( "mId" );
            int nTypeIndex = getRequestorTypeIndex( aTypeName );

            try{
              theRequestor = PRRequestorImpl.acquire( aTypeName, aName, theContext );
            }
            catch( DatabaseException dbEx )
            {
              return null;
            }
            theRequestor.updateLastAccess();
            synchronized( gInstance )
            {
                if( nTypeIndex >= 0 && nTypeIndex < 4 ) // make sure we are in range
                    gInstance.mReqCreateStats[nTypeIndex]++;

                setRequestorName( theRequestor );
            }
        }

        // stop the activation timer
        activateTimer.stop();

        // check the map to see whether the requestor was deleted at passivation
        boolean wasDeleted = !"false".equals( nodeData.get( "pxRequestorDeleted" ) );

        ClipboardPage requestorPage = theRequestor.getRequestorPage();

        // The wrapper must carry "pxPassivationAt" as a Long. A missing value throws a
        // NullPointerException here.
        long passivateAt = ((Long)nodeData.get( "pxPassivationAt" )).longValue();
        long activateAt = System.currentTimeMillis();
        CpuTimer passivateTime = (CpuTimer)nodeData.get( "pxPassivationDataTime" );
        CpuTimer passivateIdleTimeStart = (CpuTimer)nodeData.get( "pxPassivationIdleTimer" );
        CpuTimer passivateIdleTimeEnd = CpuTimerFactory.acquire();

        // accumulate the idle time between passivation and activation into a new timer
        CpuTimer passivateIdleTime = CpuTimerFactory.acquire( false );
        passivateIdleTime.accumulate( passivateIdleTimeEnd, passivateIdleTimeStart );

        // record passivation and activation times on the requestor page
        requestorPage.getProperty( "pxPassivationAt" ).setValue( new Date( passivateAt ) );
        requestorPage.getProperty( "pxActivationAt" ).setValue( new Date( activateAt ) );

        // record information in pal 
        PALImpl palData = (PALImpl)theRequestor.getPAL();
        PALDuration saveTimer = null;

        // record the activation time
        saveTimer = (PALDuration)palData.getStatVal( PALStatistic.oActivationDataTime );
        saveTimer.add( activateTimer.getDeltaTime() );
        // record the idle time between passivation and activation
        saveTimer = (PALDuration)palData.getStatVal( PALStatistic.oPassivationIdleTime );
        saveTimer.add( passivateIdleTime );

        // no longer need the timers
        CpuTimerFactory.release( passivateIdleTimeEnd );
        CpuTimerFactory.release( passivateIdleTime );

        // record passivation statistics only if the requestor was not deleted
        if( !wasDeleted )
        {
            ((PALCount)palData.getStatVal( PALStatistic.oPassivationCount )).increment();

            saveTimer = (PALDuration)palData.getStatVal( PALStatistic.oPassivationDataTime );
            saveTimer.add( passivateTime );

            ((PALCountAverage)palData.getStatVal( PALStatistic.oPassivationSizeAverage )).addCountToAverage( theSize );

            PALCount counter = (PALCount)palData.getStatVal( PALStatistic.oPassivationSizeLast );
            counter.clear();
            counter.add( theSize );

            counter = (PALCount)palData.getStatVal( PALStatistic.oPassivationSizePeak );
            if( counter.getCount() < theSize )
            {
                counter.clear();
                counter.add( theSize );
            }
        }

        // return the Requestor that was activated
        return theRequestor;
    }

    /**
     * If value is true, the caller wants to start profiling the specified
     * Requestor and if false then profiling for the specified Requestor is halted.
     * 
     * @param aReqName the name of the Requestor
     * 
     * @param aValue specifies whether or not to start profiling the Requestor
     */
    public final void profileRequestor( final String aReqName, final boolean aValue )
    {
        try
        {

        	final PRRequestorImpl req = (PRRequestorImpl)retrieveRequestor( aReqName, false );

        	// remember the current thread to restore it afterwards
        	PRThread tmp = ThreadContainer.get();

        	try
        	{
        		ThreadContainer.clear();

        		// do it while holding the requestor lock
        		PREnvironment.doWithRequestorLocked( req, 1, 10, null, null, null, null, new EngineRunnable()
        		{
        			public Object run( Object aBase, Object aBase1, Object[] aInputs, Map aInfo )
        			{
        				if( !req.isDestroyed() )
        					req.setProfileThisRequestor( aValue );
        				return null;
        			}
        		} );
        	}
        	finally
        	{
        		ThreadContainer.put( tmp );
        	}
        }
        catch( Throwable t )
        {
            t.printStackTrace();
            oLog.error( t.toString() );
        }
    }
    
    static Class cachedNodeRequestorMgtClass;
    static Class cachedPRNodeImplClass;

    /**
     * A missing class is turned into a NoClassDefFoundError, so the static lookups fail as an
     * Error rather than as a checked exception.
     */
    static Class classForName( String className )
    {
      try
      {
        return Class.forName( className );
      }
      catch( ClassNotFoundException e )
      {
        throw new NoClassDefFoundError(e.getMessage() );
      }
    }
}
