/*
 * Issues and checks per-frame transaction IDs for a UI thread, so a request posted from a frame
 * can be matched against the ID last sent for that frame. generateTransactionId digests the
 * current time into a new ID, writes it to pxClientExchange on both the requestor and thread
 * pages, and records it in mFrameTransactionMap under the frame name. When no frame name is given,
 * it falls back to the name set by prepareTransactionProcessing. checkTransactionId and
 * validateTransactionId compare a posted ID with that record, and saveFrameData copies the thread
 * page's current ID into an existing record. Map entries serialize through a custom two-field
 * format.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/*
 *  Keeps a transaction ID per HTML frame so that a posted request can be checked against the
 *  ID last issued for the frame it came from.
 */

public abstract class ThreadUITransaction extends ThreadRunner {

  private static final String VERSION = ModuleVersion.register( "$Id: ThreadUITransaction.java 172954 2016-01-28 08:47:44Z AlexMorgan $" );
  private static final LogHelper oLog = new LogHelper(ThreadUITransaction.class);
  /**
   * A separate logger, named from the class's toString plus a suffix, so the full call stack of
   * each new ID can be switched on without the main debug log.
   */
  private static final LogHelper      oLogCommitStackTrace = new LogHelper(ThreadUITransaction.class + "$CommitStackTraceLogger");
  
  /**
   * Per-frame record of the last issued ID and the time in milliseconds it was last set or
   * checked; the outer class writes both fields directly.
   */
  public static class FrameTransactionMapping implements Serializable {

    static final long serialVersionUID        = 1605070119251920000L;
    /**
     * Writes the ID and then the timestamp boxed as a Long; readObject must read them in exactly
     * this order and type, so a new field has to be added to both methods.
     */
    private void writeObject( ObjectOutputStream out )
      throws IOException
    {
      out.writeObject( mTransactionId );
      out.writeObject( new Long( mLastUpdated ));
    }

    private void readObject( ObjectInputStream in )
      throws IOException, ClassNotFoundException
    {
      mTransactionId = ( String )in.readObject();
      mLastUpdated = (( Long )in.readObject()).longValue();
    }
    
    String                            mTransactionId;
    long                              mLastUpdated;
    
    public long getLastUpdate() {
    	return mLastUpdated;
    }
    
    public String getTransactionId(){
    	return mTransactionId;
    }
  }
  
  public final Map getFrameTransactionMap() {
    return mFrameTransactionMap;
  }
  /**
   * Attempt to manage by frame
   * @param aFrameName Current frame's name
   * @param aFrameData Tainted data - user provided data
   */
  public final void saveFrameData( String aFrameName, String aFrameData, boolean aIsResponseStreamedViaDirectStream ) {
    // An empty ID means no ID is on the thread page yet, so there is nothing to tie the frame to
    // and all tracking is skipped.
    String          transId         = mThreadPage.getString( "pxClientExchange" );
    if ( transId.length() == 0 )
    {
      if ( oLog.isDebugEnabled() ) oLog.debug( "saveFrameData(): Transaction ID not set; skipping transaction id check." );
      return;
    }

    if ( oLog.isDebugEnabled() ) oLog.debug( "saveFrameData(): transaction ID " + transId );
    // Only an existing record is updated here; a frame without one is logged and left unrecorded,
    // and in this class records are created by generateTransactionId.
    final FrameTransactionMapping ft = mFrameTransactionMap.get( aFrameName );
    if ( null == ft )
    {
      if ( oLog.isDebugEnabled() ) oLog.debug( "saveFrameData(): Creating new frame name mapping for: " + aFrameName );
    }
    else if ( StringUtils.isBlank(aFrameData) && !aIsResponseStreamedViaDirectStream)
    {
      // With blank frame data the stored ID is kept as it was, unless the response went out
      // through the direct stream, in which case the record is still refreshed.
      if ( oLog.isDebugEnabled() ) oLog.debug( "saveFrameData(): No data specified for frame: " + aFrameName + "; ignoring save/transaction id check." );
      return;
    }
    else {
      ft.mTransactionId = transId;
      ft.mLastUpdated = System.currentTimeMillis();
      if ( oLog.isDebugEnabled() ) oLog.debug( "saveFrameData(): Keeping track of frame name for transaction Id check during next request: " + aFrameName + ", with transaction ID: " + ft.mTransactionId );
      // Clearing and then adding makes the counter hold the current mFrameTransactionMapSize value
      // rather than a running total.
      final PALCount pcFTMSize = ( PALCount )(( IPAL )mRequestor.getPAL()).getStatVal( PREngineProvider.getMon().getPALStatFinder().getFrameTransactionMapSize() );
      pcFTMSize.clear();
      pcFTMSize.add( mFrameTransactionMapSize );
    }
  }
  
  /**
   * Compares posted transaction ID with stored values in mFrameTransactionMap and logs whether they
   * do or do not match.
   * @param   aFrameName  The name of the frame the transaction ID was sent from.
   * @param   aPostedId   The transaction ID sent by the client.
   * @return              Whether the posted ID matches the one stored in mFrameTransactionMap.
   */
  public final boolean checkTransactionId( String aFrameName, String aPostedId )
  {
    return checkTransactionId( aFrameName, aPostedId, true );
  }

  /**
   * Compares posted transaction ID with stored values in mFrameTransactionMap and logs whether they
   * do or do not match. Unlike checkTransactionId, a mismatch does not set pyHTMLFrame.
   * @param   aFrameName  The name of the frame the transaction ID was sent from.
   * @param   aPostedId   The transaction ID sent by the client.
   * @return              Whether the posted ID matches the one stored in mFrameTransactionMap.
   */
  public final boolean validateTransactionId( String aFrameName, String aPostedId )
  {
    return checkTransactionId( aFrameName, aPostedId, false );
  }
  
  /**
   * Returns true when there is nothing to compare: a null posted ID, or a frame with no record.
   * The timestamp is refreshed before comparing, so a mismatching request also counts as activity.
   * Example: with record "A1", posting "A1" gives true; posting "B2" logs an error and gives
   * false, and aRestoreFrame decides whether pyHTMLFrame is set to the frame.
   */
  public final boolean checkTransactionId( String aFrameName, String aPostedId, boolean aRestoreFrame )
  {
    if ( oLog.isDebugEnabled() ) oLog.debug( "checkTransactionId(): Checking data for HTML frame: " + aFrameName + "; with posted transaction ID: " + aPostedId );
    if ( null == aPostedId ) 
    {
      if ( oLog.isDebugEnabled() ) oLog.debug( "checkTransactionId(): No incoming transaction ID found, exiting." );
      return true;
    }

    final FrameTransactionMapping ft = mFrameTransactionMap.get( aFrameName );
    if ( null == ft )
    {
      if ( oLog.isDebugEnabled() ) oLog.debug( "checkTransactionId(): No information available for frame '" + aFrameName + "'" );
      return true;
    }

    ft.mLastUpdated = System.currentTimeMillis();
    if (  ft.mTransactionId.equals( aPostedId ))
    {
      if ( oLog.isDebugEnabled() ) oLog.debug( "posted transaction id '" + aPostedId + "' for frame '" + aFrameName + "' matches record." );
      return true;
    }

    // On mismatch, remember which frame the stale request came from
    if (aRestoreFrame){
      mThreadPage.putString( "pyHTMLFrame", aFrameName );
    }
    oLog.error( "ERROR: posted transaction id '" + aPostedId + "' for frame '" + aFrameName +
            "' DOES NOT match record '" + ft.mTransactionId + "'" );
    return false;
  }


  /**
   * Set the frame name.
   * @param aFrameName
   */
  public final void prepareTransactionProcessing( String aFrameName )
  {
    if ( oLog.isDebugEnabled() ) oLog.debug( "prepareTransactionProcessing(): " + aFrameName );
    
    // Kept as the default frame for later generateTransactionId calls made with a null frame name,
    // so it must be called before them.
    mFrameName = aFrameName;
  }

  /**
   * Generate a new transaction ID to send out to the client clipboard to tag each request to ensure it is in the
   * correct order and is associated with the correct frame.
   * @param aFrameName
   * @param aGenerateIDOnly
   */
  public final void generateTransactionId( String aFrameName, boolean aGenerateIDOnly )
  {
    if ( oLog.isDebugEnabled() ) oLog.debug( "generateTransactionId(): " + aFrameName );
    if (oLogCommitStackTrace.isDebugEnabled()) {
      // The Throwable is never thrown; it only carries the caller's stack into the log entry.
      oLogCommitStackTrace.debug("Creating a new transaction ID for frame: " + aFrameName + " in PRThread " + mName + " belonging to Requestor " + mRequestor.getId(), new Throwable());
    }
    final String ctString         = Long.toString( System.currentTimeMillis() );
    final String clientExchange   = PREngineProvider.getExec().getPRCryptoUtils().digestString( ctString );
    // Both pages get the same ID; saveFrameData later reads the thread page's copy.
    mRequestorPage.putString( "pxClientExchange", clientExchange );
    mThreadPage.putString( "pxClientExchange", clientExchange );
    // The frame is resolved as the given name, else mFrameName, else an empty string; e.g. a null
    // argument after prepareTransactionProcessing("main") yields "main".
    mThreadPage.putString( "pxClientFrame", null == aFrameName ? ( null == mFrameName ? "" : mFrameName ) : aFrameName );

    if ( oLog.isDebugEnabled() ) oLog.debug( "pxClientFrame = " + mThreadPage.getString( "pxClientFrame" ));
    if ( oLog.isDebugEnabled() ) oLog.debug( "clientExchange = " + clientExchange + " while " + "pxClientFrame" + " = " + mThreadPage.getString( "pxClientFrame" ));
    
    FrameTransactionMapping ft;

    // With aGenerateIDOnly the pages get the new ID but no record changes, so a later check for
    // the frame still compares against the previous ID.
    if ( aGenerateIDOnly ) return;

    if ( null == aFrameName ) 
    {
      aFrameName = mFrameName;
      if ( null == aFrameName ) return;
    }
    else if ( aFrameName.equals( "*" ))
    {
      // "*" stamps the new ID on every frame already in the map and creates no new record; null
      // keys are skipped.
      for ( Iterator i = mFrameTransactionMap.keySet().iterator(); i.hasNext(); )
      {
        aFrameName = ( String )i.next();
        if ( aFrameName == null )
          continue;
        ft = mFrameTransactionMap.get( aFrameName );
        if ( null != ft )
        {
          if ( oLog.isDebugEnabled()) oLog.debug( "generateTransactionId(): frame name = " + aFrameName + "; xid = " + clientExchange );
          ft.mTransactionId = clientExchange;
          ft.mLastUpdated = System.currentTimeMillis();
        }
      }
      return;
    }
    if ( oLog.isDebugEnabled() ) oLog.debug( "generateTransactionId(): frame name = " + aFrameName + "; xid = " + clientExchange );
    ft = mFrameTransactionMap.get( aFrameName );
    // A first ID for this frame creates its record and increments the requestor's frame-mapping
    // count once, so that counter grows only when a frame is added.
    if ( null == ft )
    {
      ft = new FrameTransactionMapping();
      final IPAL p = ( IPAL )mRequestor.getPAL();
      (( PALCount )p.getStatVal( PREngineProvider.getMon().getPALStatFinder().getFrameTransactionMapCount() )).increment();
      mFrameTransactionMap.put( aFrameName, ft );
    }
    ft.mTransactionId = clientExchange;
    ft.mLastUpdated = System.currentTimeMillis();
  }

  public void noteInputProperty(String aInputProperty)
  {
    mGenThreadState.noteInputProperty(aInputProperty);
  }

  public boolean checkPropertyFromRequest(String aProperty)
  {
    return mGenThreadState.checkPropertyFromRequest(aProperty); 
  }

  public void clearAuthorizedInputRefsForPage(String aPage)
  {
    mGenThreadState.clearAuthorizedInputRefsForPage(aPage); 
  }
 
  public void reportFrameData( String aFrameData ) {
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "Expected properties for thread:" + mGenThreadState.getInputProperties());
      oLog.debug( "FRAME DATA ==========================" );
      oLog.debug( "Thread:\t" + getName() );
      oLog.debug( "Transaction ID (pxThread.pxClientExchange):\t" + mThreadPage.getString( "pxClientExchange" ) );
      for ( final Iterator i = mFrameTransactionMap.entrySet().iterator(); i.hasNext(); )
      {
        final Map.Entry e = ( Map.Entry )i.next();
        oLog.debug( "Frame:\t" + e.getKey() );
        oLog.debug( "\tTransaction ID:\t" + (( FrameTransactionMapping )e.getValue()).mTransactionId );
        // The same frame data is printed under each frame, cut to its first 100 characters with
        // newlines turned into spaces.
        if ( null != aFrameData ) oLog.debug( "\tData:\t" + aFrameData.substring( 0, aFrameData.length() > 100 ? 100 : aFrameData.length() ).replace( '\n', ' ' ));
      }
      oLog.debug( "=====================================" );
    }
  }

  /**
   * Creates the tracker map lazily: with aRequired false this may return null; with true it always
   * returns a map, which later calls reuse.
   */
  public StreamChangeTracker.StreamChangeTrackerMap getStreamChangeTrackerMap(boolean aRequired) {
    if (aRequired && mStreamChangeTrackerMap == null)
    {
      mStreamChangeTrackerMap = new StreamChangeTracker.StreamChangeTrackerMap();
    }
    return mStreamChangeTrackerMap;
  }
}
