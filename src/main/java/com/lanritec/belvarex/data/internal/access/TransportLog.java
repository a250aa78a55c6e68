/*
 * Builds a transport log record as a clipboard page of class Data-Admin-DBTransport and keeps
 * three lists of keys: added, deleted and overwritten. The constructor fills the page's header
 * once, with one timestamp, the operator, the system name and the build details. Callers then add
 * or remove keys singly or in bulk, where each bulk method loops over the single-key method.
 * save() and close() only refresh the update time, and dump() prints the page XML and all three
 * lists to standard output.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The TransportLog is a logging class that records the details of a
 * database transport: the keys added, deleted and overwritten.
 * 
 */
public class TransportLog
{
  /** Class copyright */
  public static final String COPYRIGHT = 
    "Copyright (c) 2005 Example Corp.";

  /** Version info for class file */
  public static final String VERSION =
    ModuleVersion.register( "$Id: TransportLog.java,v 1.4 2006/04/26 21:10:27 jdoe Exp $" );

  private static final LogHelper oLog = new LogHelper( TransportLog.class );

  /**
   * Header page created in the constructor; every later method assumes it is non-null.
   */
  private ClipboardPage mLogPage = null;

  /**
   * Static, so the build properties are read once when the class loads and are shared by all
   * instances.
   */
  private static String mBuildInfo = BuildInfo.getBuildProperties();
  /**
   * Printed by dump(); stays empty unless something sets it.
   */
  private String mCurrentRuleSets = "";

  /**
   * These lists allow duplicate keys, and removal takes out only one matching entry per call.
   */
  private ArrayList mAddedKeys = null; // ArrayList of String keys
  private ArrayList mDeletedKeys = null; // ArrayList of String keys
  private ArrayList mOverwrittenKeys = null; // ArrayList of String keys

  /**
   * TransportLog constructor.  Takes the following input:
   *  TransportAction - the transport action being logged
   *  Operator - operator that called the action
   *  Comment - the comment stored as the log's label
   */
  public TransportLog( String aAction,
                       String aOperator,
                       String aComment )
  {
    this.mAddedKeys = new ArrayList();
    this.mDeletedKeys = new ArrayList();
    this.mOverwrittenKeys = new ArrayList();

    // One timestamp is reused so that the create and update times, pxInsName and pzInsKey all
    // agree.
    String currentTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
    String objClass = "Data-Admin-DBTransport"; 
    
    // The page comes from the factory rather than from a constructor; its header fields are set
    // one by one below.
    mLogPage = ClipboardPageFactory.acquire();
    mLogPage.putString("pxCreateDateTime" , currentTime );
    mLogPage.putString("pxCreateOperator" , aOperator );
    // Falls back to an empty string when the Identification/SystemName setting is absent.
    mLogPage.putString("pxCreateSystemID" , PREngineProvider.getExec().getSettings().getSetting( "Identification/SystemName", "" )  );
    mLogPage.putString("pxUpdateDateTime" , currentTime );
    mLogPage.putString("pxUpdateOperator" , aOperator );
    mLogPage.putString("pxUpdateSystemID" , PREngineProvider.getExec().getSettings().getSetting( "Identification/SystemName", "" )  );
    // A null aAction throws NullPointerException here, before the page is complete; for action
    // "export" the name becomes "EXPORT!" followed by the timestamp.
    mLogPage.putString("pxInsName", aAction.toUpperCase() + "!" + currentTime  );
    mLogPage.putString("pxObjClass", "Data-Admin-DBTransport" );  
    mLogPage.putString("pyAction", aAction );
    mLogPage.putString("pyLabel", aComment );
    // The instance key is the upper-cased class, a space, then the same text as pxInsName, e.g.
    // "DATA-ADMIN-DBTRANSPORT EXPORT!" plus the timestamp.
    mLogPage.putString("pzInsKey", objClass.toUpperCase() + " " + aAction.toUpperCase() + "!" + currentTime);

    // Record the build information on the log page for reference.
    mLogPage.putString("pyBuildName",BuildInfo.getBuildName());
    mLogPage.putString("pyBuildDate",BuildInfo.getBuildDate());
    mLogPage.putString("pyBuildLabel",BuildInfo.getLabel());
    mLogPage.putString("pyMajorVersion",BuildInfo.getMajorVersion());
    mLogPage.putString("pyMinorVersion",BuildInfo.getMinorVersion());
    
  }

  /**
   * Updates the page's last update time.
   */
  void save()
  {
    // Only the in-memory page's pxUpdateDateTime changes; pxCreateDateTime keeps the constructor's
    // value.
    mLogPage.putString( "pxUpdateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp() );
  }

  /**
   * Finishes the log by calling save().
   */
  void close()
  {
    // Closing has no further effect beyond refreshing the update time.
    save();
  }

  void dump() {
    System.out.println( "\n\n" + mLogPage.getXML() );
    System.out.println( "\n\nRuleSetInfo:\n\t" + mCurrentRuleSets );
    System.out.println( "AddedKeys:\n\t" + mAddedKeys.toString() );
    System.out.println( "DeletedKeys:\n\t" + mDeletedKeys.toString() );
    System.out.println( "OverwrittenKeys:\n\t" + mOverwrittenKeys.toString() );
  }

  private void getRuleSetList()
  {
    ConnectionManager aConnMgr = null;
    DatabaseConnection aConn = null;
    String aBaseDbName = null;

    try
    {
      // Borrows a connection on the base database; on DatabaseException the message and stack
      // trace go to standard error and the method returns.
      aConnMgr = PREngineProvider.getData().getConnectionManager();
      aBaseDbName = aConnMgr.getBaseDBName();
      if( aConnMgr != null )
      {
        aConn = aConnMgr.getConnection( aBaseDbName , null, false );
      }
    }
    catch (DatabaseException dbe)
    {
      System.err.println( dbe.getMessage() );
      dbe.printStackTrace();
      return;
    }
    finally
    {
      // Runs on both the success and the failure path, so a borrowed connection goes back to the
      // manager either way.
      if( aConnMgr != null )
      {
        if( aConn != null )
        {
          aConnMgr.returnConnection( aConn );
        }
        aConn = null;
        aConnMgr = null;
      }
    }
  }

  public void addKeyToAdded( String aKey )
  {
    mAddedKeys.add( aKey );
    // Additions and overwrites log at debug level, while deletions log at info level.
    oLog.debug( "Added: " + aKey);
  }

  public void addKeysToAdded( ArrayList aKeyList )
  {
    // Each element is cast to String; a non-String element throws ClassCastException after the
    // earlier keys have already been added.
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      addKeyToAdded( aKey );
    }
  }

  public void addKeyToDeleted( String aKey )
  {
    mDeletedKeys.add( aKey );
    oLog.info( "Deleted: " + aKey);
  }

  public void addKeysToDeleted( ArrayList aKeyList )
  {
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      addKeyToDeleted( aKey );
    }
  }

  public void addKeyToOverwritten( String aKey )
  {
    mOverwrittenKeys.add( aKey );
    oLog.debug( "Overwrote: " + aKey);
  }

  public void addKeysToOverwritten( ArrayList aKeyList )
  {
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      addKeyToOverwritten( aKey );
    }
  }

  public void removeKeyFromAdded( String aKey )
  {
    // ArrayList.remove(Object) drops only the first equal entry, and a missing key leaves the list
    // unchanged but is still logged.
    mAddedKeys.remove( aKey );
    oLog.debug( "Rollback Added: " + aKey);
  }

  public void removeKeysFromAdded( ArrayList aKeyList )
  {
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      removeKeyFromAdded( aKey );
    }
  }

  public void removeKeyFromDeleted( String aKey )
  {
    mDeletedKeys.remove( aKey );
    oLog.debug( "Rollback Deleted: " + aKey);
  }

  public void removeKeysFromDeleted( ArrayList aKeyList )
  {
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      removeKeyFromDeleted( aKey );
    }
  }

  public void removeKeyFromOverwritten( String aKey )
  {
    mOverwrittenKeys.remove( aKey );
    oLog.debug( "Rollback Overwritten: " + aKey);
  }

  public void removeKeysFromOverwritten( ArrayList aKeyList )
  {
    Iterator iter = aKeyList.iterator();
    while(iter.hasNext())
    {
      String aKey = (String) iter.next();
      removeKeyFromOverwritten( aKey );
    }
  }

  /**
   * Quick Test Utility
   * @param args
   */
  public static void main( String[] args)
  {
    // Traced through the calls below, dump() shows AddedKeys [Key1, Key3] and DeletedKeys [Key3],
    // since Key2 is removed from Added and Key1 and Key2 are removed from Deleted.
    TransportLog aTL = new TransportLog( "TestingAction", "Some Operator", "Test Run" );
    aTL.addKeyToAdded( "Key1" );
    aTL.addKeyToAdded( "Key2" );
    aTL.addKeyToAdded( "Key3" );

    aTL.removeKeyFromAdded( "Key2" );

    aTL.addKeyToDeleted( "Key1" );
    aTL.addKeyToDeleted( "Key2" );
    aTL.addKeyToDeleted( "Key3" );

    ArrayList aList = new ArrayList();
    aList.add( "Key1" );
    aList.add( "Key2" );
    aTL.removeKeysFromDeleted( aList );
    
    aTL.dump();

    System.out.println("DONE");
  }
}
