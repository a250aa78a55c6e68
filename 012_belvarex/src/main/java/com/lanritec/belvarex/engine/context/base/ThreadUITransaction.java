/*
 * Records, for each HTML frame name, the last transaction id issued to it and the stream data
 * saved for it in mFrameTransactionMap, so a posted request can be checked against the id its
 * frame was rendered with. generateTransactionId makes a new id, stores it on the requestor page
 * as "pxClientExchange" and assigns it to one frame, to the frame set by
 * prepareTransactionProcessing, or to every mapped frame. saveFrameData stores data under the
 * current "pxClientExchange", but only for frames already mapped, so an id must be generated for a
 * frame first. checkTransactionId compares a posted id and, on a mismatch, puts the saved frame
 * data back on the thread page. A running size estimate of the saved data is kept in
 * mFrameTransactionMapSize and reported as a PAL count.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

public abstract class ThreadUITransaction extends ThreadRunner
{

  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp." ;
  public final static String VERSION = ModuleVersion.register( "$Id: ThreadUITransaction.java,v 1.3 2006/05/03 18:21:20 mjones Exp $" ) ;
  private static final LogHelper oLog = new LogHelper( ThreadUITransaction.class );

  /**
   * One generator is shared by all instances.
   */
  private static final SecureRandom oTransactionRandom = new SecureRandom();

  public final Map getFrameTransactionMap()
  {
    return mFrameTransactionMap ;
  }

  /**
   *
   * manage transactions for HTML streams.
   * 
   * 
   */
  public final void saveFrameData ( String aFrameName , String aFrameData )
  {
    // This id is the one last written by generateTransactionId. When it is empty, nothing is
    // saved.
    String transId = mRequestorPage.getString( "pxClientExchange" );

    if ( transId.length() == 0 )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "saveFrameData(): Transaction ID not set; skipping frame data save." );
      }
      return ;
    }
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "saveFrameData(): " + transId );
    }

    FrameTransactionMapping ft =
      (FrameTransactionMapping) mFrameTransactionMap.get( aFrameName );

    // Frames that generateTransactionId never mapped are ignored.
    if ( ft == null )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "saveFrameData(): Ignoring mapping of frame name: "
                    + aFrameName );
      }
      return ;
    }

    if ( aFrameData != null )
    {
      /**
       * remove the size of the previous data, if the frame has any
       */
      if ( ft.mFrameData != null )
      {
        // The size is estimated at two bytes per character. Subtracting the old data first keeps
        // the total equal to the data now held; for example, replacing 100 characters with 150
        // changes the total by -200 + 300 = +100.
        mFrameTransactionMapSize -= ( ft.mFrameData.length() * 2 );
      }

      ft.mFrameData = aFrameData;
      ft.mTransactionId = transId;
      ft.mLastUpdated = System.currentTimeMillis();

      mFrameTransactionMapSize += ( ft.mFrameData.length() * 2 );

      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "saveFrameData(): Saving data for HTML frame: " +
                    aFrameName + ", with transaction ID: " +
                    ft.mTransactionId );
      }

      // record the total size of the saved frame data as a PAL statistic

      PALImpl pal = (PALImpl) mRequestor.getPAL();
      PALCount pcFTMSize =
        (PALCount) pal.getStatVal( PALStatistic.oFrameTransactionMapSize );
      // Clearing first makes the count equal the current total instead of adding to it.
      pcFTMSize.clear();
      pcFTMSize.add( mFrameTransactionMapSize );
    }
    else
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "saveFrameData(): No data specified for frame: "
                    + aFrameName + "; ignoring save." );
      }

    }

  }

  public final boolean checkTransactionId ( String aFrameName , String aPostedId )
  {

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "checkTransactionId(): Checking data for HTML frame: "
                  + aFrameName + "; with posted transaction ID: " + aPostedId );
    }

    if ( aPostedId == null )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "checkTransactionId(): No incoming transaction ID found, exiting." );
      }
      // A missing posted id, or a frame with no record, is treated as a match.
      return true;
    }

    FrameTransactionMapping ft =
      (FrameTransactionMapping) mFrameTransactionMap.get( aFrameName );

    if ( ft == null )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "checkTransactionId(): No information available for frame '"
                    + aFrameName + "'" );
      }
      return true;
    }

    // update the last-updated stamp
    ft.mLastUpdated = System.currentTimeMillis();

    // The timestamp is refreshed before the comparison, so it changes on both match and mismatch.
    if ( ft.mTransactionId.equals( aPostedId ) )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "posted transaction id '" + aPostedId + "' for frame '" +
                    aFrameName + "' matches record." );
      }
      return true;
    }
    else
    { // In case of error put stored info on the page
      if ( oLog.isInfoEnabled() )
      {
        oLog.info( "ERROR: posted transaction id '" + aPostedId +
                   "' for frame '" + aFrameName + "' DOES NOT match record '" +
                   ft.mTransactionId + "'" );
      }

      // On a mismatch the stored frame name and data are written to the same thread page keys that
      // a stream run fills in ThreadRunner.
      mThreadPage.putString( "pyHTMLFrame", aFrameName );
      mThreadPage.putString( "pxHTMLStream", (String) ft.mFrameData );

      if ( oLog.isInfoEnabled() && ft.mFrameData != null )
      {
        // At most the first 80 characters are logged.
        oLog.info( "Start of HTML:\n" + ft.mFrameData.substring( 0, Math.min( 80, ft.mFrameData.length() ) ) );
      }
      return false;
    }
  }

  public final void prepareTransactionProcessing ( String aFrameName )
  {

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "prepareTransactionProcessing(): " + aFrameName );
    }

    mFrameName = aFrameName;
  }

  public final void generateTransactionId ( String aFrameName ,
                                            boolean aJustDoGeneration )
  {

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "generateTransactionId(): " + aFrameName );
    }    

    // The id is built from the current time and a random long, then digested. It is stored on the
    // requestor page even when no frame gets it.
    String ctString = Long.toString( System.currentTimeMillis() ) + "-" +
                      Long.toString( oTransactionRandom.nextLong() );
    String clientExchange = PRCryptoUtils.digestString( ctString );
    mRequestorPage.putString( "pxClientExchange", clientExchange );

    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "clientExchange = " + clientExchange );
    }

    if ( aJustDoGeneration )
    {
      // just generate the unique transactionId and store it on the requestor page
      return;
    }
    
    // A null frame name falls back to the name from prepareTransactionProcessing. If that is null
    // too, only the requestor page id changes.
    if ( aFrameName == null )
    {
      aFrameName = mFrameName;
      if ( aFrameName == null )
      {
        return ;
      }
    }
    else if ( aFrameName.equals( "*" ) )
    {
      // "*" reassigns the id to frames already mapped and never creates a mapping.
      Iterator i = mFrameTransactionMap.keySet().iterator();
      while ( i.hasNext() )
      {
        String frameName = (String)i.next();
        if ( frameName == null )
          continue;
        FrameTransactionMapping ft =
          (FrameTransactionMapping) mFrameTransactionMap.get( frameName );
        if ( ft != null )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug( "generateTransactionId(): frame name = " + frameName
                        + "; xid = " + clientExchange );
          }
          ft.mTransactionId = clientExchange;
          ft.mLastUpdated = System.currentTimeMillis();
        }
      }
      return ;
    }
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "generateTransactionId(): frame name = " + aFrameName
                  + "; xid = " + clientExchange );
    }

    FrameTransactionMapping ft =
      (FrameTransactionMapping) mFrameTransactionMap.get( aFrameName );

    if ( ft == null )
    {
      // A new mapping starts with null frame data until saveFrameData fills it, and the PAL frame
      // count is raised by one.
      ft = new FrameTransactionMapping();
      PALImpl p = (PALImpl) mRequestor.getPAL();
      ( (PALCount) p.getStatVal( PALStatistic.oFrameTransactionMapCount ) ).increment();
      mFrameTransactionMap.put( aFrameName, ft );
    }

    ft.mTransactionId = clientExchange;
    ft.mLastUpdated = System.currentTimeMillis();
  }

  /**
   * FrameTransactionMapping instances are used to map a transactionId 
   * to the frame's stream data at the time of frame processing.
   */
  public class FrameTransactionMapping implements Serializable
  {
    static final long serialVersionUID = 1605070119251920000L ;
    
    public String mTransactionId ;

    public String mFrameData ;
    
    public long   mLastUpdated ;
    
    /**
     * The long is written boxed, as the third object. readObject must read the three objects in
     * this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
      out.writeObject( mTransactionId );
      out.writeObject( mFrameData );
      out.writeObject( new Long( mLastUpdated ));
    }  

    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
    {
      mTransactionId = (String) in.readObject();
      mFrameData = (String) in.readObject();
      mLastUpdated = ( (Long) in.readObject() ).longValue();
    }

    /**
     * Updated by saveFrameData, checkTransactionId and generateTransactionId.
     */
    public long getLastUpdate()
    {
      return mLastUpdated;
    }
  }
}
