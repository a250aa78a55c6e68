package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * An implementation of PassivationStorage can be used to replace the passivation mechanism.
 * Client code would make use of the Storage Factory to get an instance of this.
 * 
 *
 */
public interface PassivationStorage
{

  /**
   * Source version identifier, registered with ModuleVersion.
   */
  public static final String VERSION = ModuleVersion.register( "$Id: PassivationStorage.java 156873 2015-10-05 20:24:58Z UserFoxtrot $" );


  /**
   * Open and return a ClipboardPage for a specified passivated clipboard.
   * The clipboard page must be the clipboard page headed by .pxSavedWorkList.
   * The passivated page does not need to exist for the operation to be successful.
   * @return a ClipboardPage for a specified passivated clipboard.
   *
   * @param sRequestorID the requestor ID
   * @param sThreadName the thread name
   * @param thread a an IPRThread
   */
  public ClipboardPage openSavedWorkPage( String sRequestorID,
                                                 String sThreadName,
                                                 IPRThread thread );

  /**
   * Open and return a ClipboardPage for a specified passivated clipboard.
   * The clipboard page must be the clipboard page headed by .pxSavedWorkList.
   * The passivated page does not need to exist for the operation to be successful.
   * @return a ClipboardPage for a specified passivated clipboard.
   *
   * @param sRequestorID the requestor ID
   * @param sThreadName the thread name
   * @param thread a an IPRThread
   * @param bCommitPage if true, commit the new page or page that was loaded
   */
  public ClipboardPage openSavedWorkPage( String sRequestorID,
                                          String sThreadName,
                                          IPRThread thread,
                                          boolean bCommitPage );

  /**
   * Write the payload page contents for a specified passivated clipboard
   *
   * @param oRequestor an IPRRequestor
   * @param oPayloadPage the Clipboard Page that contains the payload
   * @param sPayloadPageName the name of the page within the Clipboard Page that contains this payload content
   * @param abPayloadPageContents the final aggregated payload page contents
   * @throws PassivationException if anything went wrong in the process
   */
  public void writePageToSavedWorkDir( IPRRequestor oRequestor,   ClipboardPage oPayloadPage,
                                       String sPayloadPageName,   byte[]        abPayloadPageContents )
                                                                         throws PassivationException;

  /**
   * Passivate a Requestor Thread to the Passivation Storage mechanism and optionally inhibit the exit
   * The IPRRequestor method getId() must return a non-null ID
   *
   * @param oRequestor an IPRRequestor object
   * @param contextData PegaDebugPage or null
   * @param thread the current IPRThread
   *
   * @throws PassivationException passivation failed programmatically
   *
   */
  public void passivateRequestor( IPRRequestor oRequestor,
                                  Object contextData,
                                  IPRThread thread )
                 throws PassivationException;

  /**
   * Activate a passivated Requestor from the Passivation Storage mechanism.
   *
   * @param sSavedWorkID the saved work ID of the requestor
   * @param thread the current IPRThread
   *
   * @throws CodesetMismatchException if the saved codeset does not match
   * @return the clipboard page decoded from the saved data
   */
  public ClipboardPage activateRequestor( String sSavedWorkID, IPRThread thread )
                 throws CodesetMismatchException;

  /**
   * Saves the specified ClipboardPage as a Thread passivated to the HSR.
   * The IPRThread must have a name and the IPRRequestor must have a saved work
   * list. If a Thread element exists with the sPrimaryKey (the thread name), then
   * the Thread element is over-written with the new data.
   *
   * @param thread an IPRThread object
   * @param contextData ClipboardPage or null
   * @param requestorThread the requestor IPRThread
   *
   * @throws PassivationException if a problem was encountered
   */
  public void passivateThread( IPRThread thread, Object contextData, IPRThread requestorThread )
                            throws PassivationException;

  /**
   * Read a passivated Thread from the PropertyPage's HSR and optionally inhibit operation of the previous
   * activation's LifecycleAdapters Activate and ExceptionOnActivate.
   * and return a Thread Clipboard page
   *
   * @param sRequestorID  the Requestor handle
   * @param sThreadName   the thread ID
   * @param thread the current IPRThread
   *
   * @return a ClipboardPage created from the dehydrated content
   */
  public ClipboardPage activateThread( String sRequestorID, String sThreadName, IPRThread thread );
  
  
  /**
   * Saves the specified ClipboardPage as a content of a complex property to the HSR.
   * The IPRThread must have a name and the IPRRequestor must have a saved work
   * list. If a Page element exists with the sPrimaryKey (the pageName), then
   * the Page element is over-written with the new data.
   *
   * @param thread the current IPRThread
   * @param sPageName The name of the page to be activated on this thread
   * @param requestorThread a IPRThread
   * @param bytes of the page to be passivated
   * @param sRequestorID  the Requestor handle
   *
   * @throws PassivationException if a problem was encountered
   */
  public void passivatePage(IPRThread thread,  String sPageName,  IPRThread requestorThread, byte[] bytes,  String  sRequestorID) throws PassivationException;

  /**
   * Read a passivated Page and activate this page on the current thread.
   * and return a Page Clipboard page
   *
   * @param sRequestorID  the Requestor handle
   * @param sThreadName   the thread ID
   * @param sPageName  the page name to be activated on this threas
   * @param thread a an IPRThread
   *
   * @return a ClipboardPage created from the dehydrated content
   */
  public ClipboardPage activatePage(String sRequestorID, String sThreadName, String sPageName, IPRThread thread);
    
  /**
   * Deletes a passivated Requestor from the
   * HSR and optionally its entire hierarchy.
   *
   * @param requestorID the Requestor ID
   * @param thread a an IPRThread
   * @param recursive set to true to delete threads and pages
   *
   */
  public void deleteRequestor( String requestorID, IPRThread thread, boolean recursive );

  /**
   * Deletes a passivated Thread from the HSR
   *
   * @param requestorID the Requestor ID
   * @param threadName the thread name
   * @param thread a an IPRThread
   *
   */
  public void deleteThread( String requestorID, String threadName, IPRThread thread );
  
  /**
   * Deletes a all passivated Requestors, Threads and their pages 
   * from the HSR after the expiry time reached for the requestor.
   *
   * @param thread a an IPRThread
   * 
   * @return list of requestorIds
   *
   */
  public List<String> deleteExpiredRequestors( IPRThread thread );
  
  /**
   * Deletes all passivated Threads associated with the expired requetsor from the HSR .
   *
   *
   * @param thread a an IPRThread
   * 
   *
   */
  public void deleteExpiredThreads( IPRThread thread );

  /**
   * Retrieves a list of the Requestors that have been passivated from the
   * HSR.
   *
   * @param sWhereClause an optional where clause for the passivated list or null
   * @param sOrderByClause an optional order by clause (order by MUST be included) or null for default
   * @param sFieldList an optional list of new-line delimited field names to include in the page of results or null for all fields, NB: Requestor, NewTime must be available and BuiltFor used
   * @param maxRecords max number of records to put in the page, 0 means "no limit"
   * @param sAdditionalArg an additional optional argument, or null
   * @param thread a an IPRThread
   *
   * @return a ClipboardPage containing all the Requestors passivated if any.
   */
  public ClipboardPage getListOfPassivatedRequestors( String sWhereClause,
                                                      String sOrderByClause,
                                                      String sFieldList,
                                                      String maxRecords,
                                                      String sAdditionalArg,
                                                      IPRThread thread );

  /**
   * Retrieves a list of the Threads that have been
   * passivated from the RDB HSR.
   *
   * @param sWhereClause an optional where clause for the passivated list or null
   * @param sOrderByClause an optional order by clause (order by MUST be included) or null for default
   * @param sFieldList an optional list of new-line delimited field names to include in the page of results or null for all fields
   * @param sMaxRecords max number of records to put in the page, 0 means "no limit"
   * @param sAdditionalArg an additional optional argument, or null
   * @param thread a an IPRThread
   *
   * @return a ClipboardPage containing all the Threads passivated if any.
   */
  public ClipboardPage getListOfPassivatedThreads( String sWhereClause,
                                                   String sOrderByClause,
                                                   String sFieldList,
                                                   String sMaxRecords,
                                                   String sAdditionalArg,
                                                   IPRThread thread );
  
  
  /**
   * Retrieves a list of the Pages associated with the passivated threads from the
   * HSR.
   *
   * @param sWhereClause an optional where clause for the passivated list or null
   * @param sOrderByClause an optional order by clause (order by MUST be included) or null for default
   * @param sFieldList an optional list of new-line delimited field names to include in the page of results or null for all fields, NB: Requestor and Thread must be available and BuiltFor used
   * @param maxRecords max number of records to put in the page, 0 means "no limit"
   * @param sAdditionalArg an additional optional argument, or null
   * @param thread a an IPRThread
   *
   * @return a ClipboardPage containing all the pages passivated if any.
   */
  public ClipboardPage getListOfPassivatedPages( String sWhereClause,
                                                 String sOrderByClause,
                                                 String sFieldList,
                                                 String maxRecords,
                                                 String sAdditionalArg,
                                                 IPRThread thread );
 
 

  /**
   * Does a Passivation Context Data exist
   *
   * @return true if the ID exists.
   *
   * @param sID the PCD save ID to test
   */
  public boolean isPassivationContextDataForRequestorExists( String sID );

} //end of PassivationStorage.
