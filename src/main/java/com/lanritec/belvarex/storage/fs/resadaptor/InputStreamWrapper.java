package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a wrapper for FileInputStream. It utilizes functionality
 * of the FileIO CCI to read content of the blob.
 */
public class InputStreamWrapper extends InputStream
{
  /** Copyright notice */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp";

  /** Version number */
  public final static String VERSION =
          ModuleVersion.register("$Id: InputStreamWrapper.java,v 1.7 2006/05/09 19:09:20 devuser Exp $");

  private static LogHelper oLog = new LogHelper(InputStreamWrapper.class);

  // Internal input buffer size
  private static final int BUFFER_SIZE = 4096;

  //
  // Instance fields
  //

  private RAFile mPRFile = null;

  private boolean mMarkSupported = false;

  private FileInputStream mFIS = null;

  private RAClient mRAClient = null;
  // Identifier of an input stream in persistent storage
  private String mISHandle = null;
  /**
   * Set only on the resource adaptor path; stays null when a FileInputStream is used.
   */
  private PRFileDescriptor mFileDescr = null;
  // Internal input buffer
  private byte mBuffer[] = new byte[BUFFER_SIZE];
  // Internal buffer to store data saved at the last mark
  private byte mSaveBuffer[] = new byte[BUFFER_SIZE];
  // Number of bytes in mBuffer
  private int mCount = 0;
  // Position of the next byte to be read from mBuffer
  private int mPos = 0;
  // Value that was supplied to the mark method
  private int mSaveReadlimit = 0;
  // Number of bytes in mSaveBuffer
  private int mSaveCount = 0;
  // Position of the next byte to be read from mSaveBuffer
  private int mSavePos = 0;
  // Indicates that mark has been called previously
  private boolean mMarked = false;
  // Total number of bytes that have been read so far since the last mark method call
  private int mCurrentReadCount = 0;
  // Map used to keep input parameters for executing RA methods
  private HashMap mInputParams = new HashMap();
  // Indicates whether the resource adaptor is used instead of FileInputStream
  private boolean mUseRA = false;

  /**
   * Constructor.
   * @param aPRFile - object that points to a file in persistent storage
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  public InputStreamWrapper( RAFile aPRFile )
    throws FileNotFoundException
  {
    // The one-argument constructor picks the resource adaptor path only when the calling thread
    // runs in the Etier.
    this(aPRFile, ThreadInEtier.get());
  }

  /**
   * Constructor.
   * @param aPRFile - object that points to a file in persistent storage
   * @aUseResourceAdaptor - if true the instance of an object will use resource
   *   adaptor to read a file from persistent storage, if false it uses
   *   FileInputStream class from Java
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  public InputStreamWrapper( RAFile aPRFile, boolean aUseResourceAdaptor )
    throws FileNotFoundException
  {
    mUseRA = aUseResourceAdaptor;

    mPRFile = aPRFile;
    if( mUseRA == false )
    {
      mFIS = new FileInputStream( mPRFile.getFile() );
    }
    else
    {
      // Any failure to open the remote stream is turned into a FileNotFoundException by
      // createStream, so callers see the same exception type on both paths.
      createStream();
    }
  }

/**
   * Constructor.
   * @param aFileName - a full file path name
   * @exception FileNotFoundException Thrown if specified file does not exist
   * @exception Exception - exception can be thrown if the resource adaptor
   *   file cannot be created.
   */
  public InputStreamWrapper( String aFileName )
    throws FileNotFoundException, Exception
  {
    this(aFileName, ThreadInEtier.get());
  }

  /**
   * Constructor.
   * @param aFileName - a full file path name
   * @aUseResourceAdaptor - if true the instance of an object will use resource
   *   adaptor to read a file from persistent storage, if false it uses
   *   FileInputStream class from Java
   * @exception FileNotFoundException Thrown if specified file does not exist
   * @exception Exception - exception can be thrown if the resource adaptor
   *   file cannot be created.
   */
  public InputStreamWrapper( String aFileName, boolean aUseResourceAdaptor )
    throws FileNotFoundException, Exception
  {
    mUseRA = aUseResourceAdaptor;

    if( mUseRA == false )
    {
      mFIS = new FileInputStream( aFileName );
    }
    else
    {
      // A file name given with the adaptor enabled is wrapped in a new RAFile, so mPRFile stays
      // null only on the FileInputStream path.
      mPRFile = new RAFile( aFileName );

      createStream();
    }
  }

  /**
   * Creates a new instance of input stream in persistent storage.
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  private void createStream() throws FileNotFoundException
  {
    try
    {
      // Refresh the client handle held by the file before using it
      if( mUseRA == true )
      {
        // The file's client handle is refreshed before a stream is created from its descriptor.
        mPRFile.refreshClientHandle();
      }

      mRAClient = RAClientContainer.get();
      mFileDescr = mPRFile.getFileDescriptor();
      mInputParams.clear();
      mInputParams.put( "FileHandle", mFileDescr.getFileHandle() );
      Map returnParams = mRAClient.execute( "FILEIO", "NewIStream", mInputParams );

      mISHandle = (String)(returnParams.get( "ISHandle" ));
      // MarkSupported must be present in the reply; a missing value makes the unboxing throw,
      // which is reported as a failure to create the stream.
      mMarkSupported = ((Boolean)(returnParams.get( "MarkSupported" ))).booleanValue();
    }
    catch( Exception ex )
    {
      String msg = "Failed to create input stream: " + ex.toString();
      oLog.error( msg );
      throw new FileNotFoundException( msg );
    }
  }

  /**
   * Returns the number of bytes that can be read from the input stream without
   * blocking.
   * @return the number of bytes that can be read from this file input stream
   *   without blocking.
   */
  public int available() throws IOException
  {
    int available = 0;

    if( mUseRA == false )
    {
      available = mFIS.available();
    }
    else
    {
      try
      {
        mInputParams.clear();
        mInputParams.put( "ISHandle", mISHandle );
        Map returnParams = mRAClient.execute( "FILEIO", "Available", mInputParams );

        available = ((Integer)(returnParams.get( "Available" ))).intValue();
        // The server count excludes bytes already fetched into mBuffer, so those still unread are
        // added to it.
        available += mCount - mPos; // available bytes in buffer
      }
      catch( Exception ex )
      {
        String msg = "Failed to get the number of available bytes: " + ex.toString();
        oLog.error( msg );
        throw new IOException( msg );
      }
    }

    return available;
  }

  /**
   * Closes this file input stream and releases any system resources associated
   * with the stream.
   */
  public void close() throws IOException
  {
    if( mUseRA == false )
    {
      mFIS.close();
    }
    else
    {
      try
      {
        mInputParams.clear();
        mInputParams.put( "ISHandle", mISHandle );
        mRAClient.execute( "FILEIO", "ISClose", mInputParams );
      }
      catch( Exception ex )
      {
        String msg = "Failed to close input stream: " + ex.toString();
        oLog.error( msg );
        throw new IOException( msg );
      }
    }
  }

  /**
   * Marks the current position in this input stream.
   * @param aReadlimit is the maximum limit of bytes that can be read before the mark position becomes invalid
   */
  public void mark( int aReadlimit )
  {
    if( mUseRA == false )
    {
      mFIS.mark( aReadlimit );
    }
    else
    {
      // Copy any data from internal buffer to SAVE internal buffer
      int inBuffer = mCount - mPos; // number of bytes read but not used from internal buffer
      // Unread bytes are kept at the same indices in mSaveBuffer, so reset can restore mPos and
      // mCount as they were without extra bookkeeping.
      if( inBuffer > 0 )
      {
        // Put the data in a save buffer starting at the same position as in
        // main buffer to avoid keeping additional pointer and count
        System.arraycopy( mBuffer, mPos, mSaveBuffer, mPos, inBuffer );
        mSavePos = mPos;
        mSaveCount = mCount;
      }

      // Ask server side to mark the main Input Stream
      if( aReadlimit > inBuffer )
      {
        // The server only needs to remember what lies beyond the locally saved bytes, so the local
        // part is taken off the limit.
        int limit = aReadlimit - inBuffer;

        // Round the limit up to a multiple of the buffer size
        int quot = limit / BUFFER_SIZE;
        // Example: a limit of 5000 becomes 8192 and 100 becomes 4096; an exact multiple such as
        // 8192 is kept unchanged.
        if( quot > 0 )
        {
          int rem = limit % BUFFER_SIZE;
          if( rem > 0 )
          {
            limit = (quot + 1) * BUFFER_SIZE;
          }
        }
        else
        {
          limit = BUFFER_SIZE;
        }

        try
        {
          mInputParams.clear();
          mInputParams.put( "ISHandle", mISHandle );
          mInputParams.put( "ReadLimit", IntegerPool.get( limit ) );
          mRAClient.execute( "FILEIO", "Mark", mInputParams );
        }
        catch( Exception ex )
        {
          String msg = "Failed to mark input stream: " + ex.toString();
          oLog.error( msg );
          // mark cannot throw a checked exception, so a server failure is raised as an unchecked
          // PRRuntimeException.
          throw new PRRuntimeException( msg );
        }
      }

      // Marking again replaces any earlier mark and restarts the count of bytes read since the
      // mark.
      mSaveReadlimit = aReadlimit;
      mMarked = true;
      mCurrentReadCount = 0;
    }
  }

  /**
   * Tests if this input stream supports the mark and reset methods.
   * @return true if this stream type supports the mark and reset method; false
   *   otherwise.
   */
  public boolean markSupported()
  {
    if( mUseRA == false )
    {
      // On the FileInputStream path the answer is taken from the wrapped stream each time;
      // otherwise it is the value the server gave when the stream was created.
      mMarkSupported = mFIS.markSupported();
    }

    return mMarkSupported;
  }

  /**
   * Reads a byte of data from this input stream.
   * @return  the next byte of data from this input stream. The value byte is returned
   *   as an <code>int</code> in the range <code>0</code> to <code>255</code>.
   *   If no byte is available because the end of the stream has been reached,
   *   the value <code>-1</code> is returned.
   */
  public int read() throws IOException
  {
    int nextByte = -1;

    if( mUseRA == false )
    {
      nextByte = mFIS.read();
    }
    else
    {
      // Buffered bytes are served locally; an empty buffer is refilled through the array read so
      // that mark bookkeeping runs in one place.
      if( (mPos < mCount) )
      {
        nextByte = mBuffer[ mPos ] & 0xFF;
        mPos ++;
      }
      else
      {
        byte[] smallArray = new byte[1];
        int readBytes = read( smallArray, 0, 1 );
        // Both 0 and -1 from the array read leave -1, so an empty read is reported as end of
        // stream.
        if( readBytes > 0 )
        {
          nextByte = smallArray[ 0 ] & 0xFF;
        }
      }
    }

    return nextByte;
  }

  /**
   * Reads up to <code>b.length</code> bytes of data from this input stream
   * into an array of bytes.
   * @param aBytes - a buffer to store data
   * @return  the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *          the stream has been reached.
   */
  public int read( byte[] aBytes ) throws IOException
  {
    int byteCount = 0;

    if( mUseRA == false )
    {
      byteCount = mFIS.read( aBytes );
    }
    else
    {
      byteCount = read( aBytes, 0, aBytes.length );
    }

    return byteCount;
  }

  /**
   * Reads up to <code>len</code> bytes of data from this input stream into an
   * array of bytes. This method blocks until some input is available.
   * @param aBytes - a buffer to store data
   * @param aOff - an offset into the buffer to store data read
   * @param aLen - maximum number of bytes to read
   * @return  the total number of bytes read, or <code>-1</code> if there is
   *          no more data because the end of the stream has been reached.
   */
  public int read( byte[] aBytes, int aOff, int aLen ) throws IOException
  {
    int byteCount = 0;
    if( mUseRA == false )
    {
      byteCount = mFIS.read( aBytes, aOff, aLen );
    }
    else
    {
      //
      // Find out how many bytes possibly can be copied from internal buffer
      //
      int inBuffer = mCount - mPos; // number of bytes read but not used from internal buffer
      // Enough unread bytes are in mBuffer, so no server call is made.
      if( inBuffer >= aLen )
      {
        System.arraycopy( mBuffer, mPos, aBytes, aOff, aLen );
        // Adjust position of internal buffer
        mPos += aLen;
        // Number of bytes written to a provided array is a length of requested data
        byteCount = aLen;
      }
      else
      {
        // Copy from internal buffer everything that was there
        System.arraycopy( mBuffer, mPos, aBytes, aOff, inBuffer );

        // Example: with 10 bytes buffered and aLen 100, 10 bytes are copied at aOff and 90 are
        // asked of the server, stored from aOff + 10.
        int targetOff = aOff + inBuffer; // position in provided array to store additional data
        int readBytes = aLen - inBuffer; // number of additional bytes that needs to be read

        // Reset current position of internal buffer
        mPos = 0;

        //
        // Read additional bytes from the input stream on the server side
        //
        try
        {
          mInputParams.clear();
          mInputParams.put( "ISHandle", mISHandle );
          mInputParams.put( "BufferSize", IntegerPool.get( readBytes ) );
          Map returnParams = mRAClient.execute( "FILEIO", "Read", mInputParams );

          byte[] returnBuffer = null;
          // A returned size of 0 or less means no data; the Buffer entry is read only when the
          // size is positive.
          int returnLen = ((Integer)(returnParams.get( "BufferSize" ))).intValue();
          if( returnLen > 0 )
          {
            returnBuffer = (byte[])(returnParams.get( "Buffer" ));
          }

          if( returnLen > 0 && returnBuffer != null )
          {
            System.arraycopy( returnBuffer, 0, aBytes, targetOff, returnLen );
            byteCount = inBuffer + returnLen;
          }
          else
          {
            byteCount = inBuffer;
            // End of stream (-1) is reported only when no buffered bytes were copied; otherwise
            // the buffered count is returned so no data is lost.
            if( inBuffer == 0 & returnLen < 0 )
            {
              byteCount = -1;
            }
          }

          // Reset number of bytes in internal buffer
          mCount = 0;
        }
        catch( Exception ex )
        {
          String msg = "Failed to read " + aLen + " bytes at offset " + aOff +
                       ": " + ex.toString();
          oLog.error( msg );
          throw new IOException( msg );
        }
      }

      // Bytes read after a mark count toward its read limit and may drop the mark.
      if( mMarked == true )
      {
        if( byteCount > 0 )
        {
          adjustMarker( byteCount );
        }
      }
    }

    return byteCount;
  }

  /**
   * Repositions this stream to the position at the time the mark method was
   * last called on this input stream.
   */
  public void reset() throws IOException
  {
    if( mUseRA == false )
    {
      mFIS.reset();
    }
    else
    {
      //
      // Check if mark method was called previously
      //

      if( mMarked == false )
      {
        String msg = "Failed to reset input stream, it is not marked";
        oLog.error( msg );
        throw new IOException( msg );
      }

      // A mark serves only one reset; another reset without a new mark fails.
      mMarked = false;

      //
      // Reset marked position on the server side if required
      //

      // The server side was marked only if the read limit exceeded the bytes
      // kept in the save buffer
      if( mSaveReadlimit > (mSaveCount - mSavePos) )
      {
        try
        {
          mInputParams.clear();
          mInputParams.put( "ISHandle", mISHandle );
          mRAClient.execute( "FILEIO", "Reset", mInputParams );
        }
        catch( Exception ex )
        {
          String msg = "Failed to reset input stream: " + ex.toString();
          oLog.error( msg );
          throw new IOException( msg );
        }
      }

      //
      // Fill actual internal buffer with content of Save internal buffer
      //

      // If at mark time amount of bytes were read but not used then these
      // bytes need to be copied to actual buffer
      int inBuffer = mSaveCount - mSavePos;
      if( inBuffer > 0 )
      {
        // The save buffer refills mBuffer at the same indices it was copied from during mark.
        System.arraycopy( mSaveBuffer, mSavePos, mBuffer, mSavePos,
                          inBuffer );
        mCount = mSaveCount;
        mPos = mSavePos;
      }

      //
      // Reset some fields
      //
      mSaveReadlimit = 0;
      // These saved values are cleared so the next mark starts from a clean state.
      mSaveCount = 0;
      mSavePos = 0;
      mCurrentReadCount = 0;
    }
  }

  /**
   * Skips over and discards <code>n</code> bytes of data from this input
   * stream. The <code>skip</code> method may, for a variety of reasons, end
   * up skipping over some smaller number of bytes, possibly <code>0</code>.
   * This may result from any of a number of conditions; reaching end of file
   * before <code>n</code> bytes have been skipped is only one possibility.
   * The actual number of bytes skipped is returned.
   * @param aNumberOfBytes - the number of bytes to be skipped.
   * @return  the actual number of bytes skipped.
   */
  public long skip( long aNumberOfBytes ) throws IOException
  {
    long skipped = 0;

    if( mUseRA == false )
    {
      skipped = mFIS.skip( aNumberOfBytes );
    }
    else
    {
      int inBuffer = mCount - mPos; // number of bytes read but not used from internal buffer
      // Only the part beyond the unread buffered bytes is sent to the server.
      long realSkip = aNumberOfBytes - inBuffer; // number of bytes that needs to be skipped actually
      if( inBuffer >= aNumberOfBytes )
      {
        // If there are enough bytes read but not consumed yet then just change
        // position to skip some of them
        mPos += aNumberOfBytes;
        skipped = aNumberOfBytes;
      }
      else
      {
        // Ask the server side to skip the bytes not available in internal buffer
        // and consume all bytes of internal buffer
        try
        {
          mInputParams.clear();
          mInputParams.put( "ISHandle", mISHandle );
          mInputParams.put( "SkipBytes", new Long( realSkip ) );
          Map returnParams = mRAClient.execute( "FILEIO", "Skip", mInputParams );
          skipped = ((Long)(returnParams.get( "SkipBytes" ))).longValue();
          skipped += inBuffer;
          // All buffered bytes count as consumed once the server has skipped the rest.
          mPos = mCount;
        }
        catch( Exception ex )
        {
          String msg = "Failed to skip " + aNumberOfBytes +
                       " bytes in input stream: " + ex.toString();
          oLog.error( msg );
          throw new IOException( msg );
        }
      }

      if( mMarked == true )
      {
        // Skipped bytes count toward the mark's read limit just as read bytes do.
        adjustMarker( skipped );
      }
    }

    return skipped;
  }

  /**
   * Checks if marker set by mark method has to be invalidated based on a number
   * of read bytes.
   * @param aByteCount - the number of read bytes
   */
  private void adjustMarker( long aByteCount )
  {
    mCurrentReadCount += aByteCount;
    // Once more bytes than the mark's read limit are consumed, the mark is dropped and a later
    // reset fails.
    if( mCurrentReadCount > mSaveReadlimit )
    {
      mMarked = false;
      mSaveReadlimit = 0;
      mSavePos = 0;
      mSaveCount = 0;
      mCurrentReadCount = 0;
    }
  }
}
