package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a wrapper for FileOutputStream. It utilizes functionality
 * of the FileIO CCI to write content to the blob.
 */
public class OutputStreamWrapper extends OutputStream
{
  /** Copyright notice */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp";

  /** Version number */
  public final static String VERSION =
          ModuleVersion.register("$Id: OutputStreamWrapper.java,v 1.9 2006/05/09 19:09:20 devuser Exp $");

  private static LogHelper oLog = new LogHelper(OutputStreamWrapper.class);

  // Internal output buffer size
  private static final int BUFFER_SIZE = 4096;

  //
  // Instance fields
  //

  private byte mBuffer[] = new byte[BUFFER_SIZE];
  private int mPos = 0;
  private RAFile mPRFile = null;
  private PRFileDescriptor mFileDescr = null;
  private FileOutputStream mFOS = null;
  private RAClient mRAClient = null;
  private HashMap mInputParams = new HashMap();
  private String mOSHandle = null;
  private boolean mUseRA = false;
  private boolean mAppend = false;

  /**
   * Constructor.
   * @param aPRFile - object that points to a file in persistent storage
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  public OutputStreamWrapper( RAFile aPRFile ) throws FileNotFoundException
  {
    // The one-argument constructor writes through the resource adaptor only outside the web tier.
    this(aPRFile, ThreadInEtier.get());
  }

  /**
   * Constructor.
   * @param aPRFile - object that points to a file in persistent storage
   * @aUseResourceAdaptor - if true the instance of an object will use resource
   *   adaptor to write a file to persistent storage, if false it uses
   *   FileOutputStream class from Java
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  public OutputStreamWrapper( RAFile aPRFile, boolean aUseResourceAdaptor )
    throws FileNotFoundException
  {
    this(aPRFile, aUseResourceAdaptor, false);
  }

  /**
   * Constructor.
   * @param aAppend - true to write at the end of an existing file rather than replace it
   */
  public OutputStreamWrapper( RAFile aPRFile, boolean aUseResourceAdaptor, boolean aAppend )
    throws FileNotFoundException
  {
    mUseRA = aUseResourceAdaptor;
    mAppend = aAppend;

    mPRFile = aPRFile;
    if( mUseRA == false )
    {
      mFOS = new FileOutputStream( aPRFile.getFile(), aAppend );
    }
    else
    {
      // Any failure to open the remote stream is reported as a FileNotFoundException.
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
  public OutputStreamWrapper( String aFileName )
    throws FileNotFoundException, Exception
  {
    this(aFileName, ThreadInEtier.get());
  }

  /**
   * Constructor.
   * @param aFileName - a full file path name
   * @aUseResourceAdaptor - if true the instance of an object will use resource
   *   adaptor to write a file to persistent storage, if false it uses
   *   FileOutputStream class from Java
   * @exception FileNotFoundException Thrown if specified file does not exist
   * @exception Exception - exception can be thrown if the resource adaptor
   *   file cannot be created.
   */
  public OutputStreamWrapper( String aFileName, boolean aUseResourceAdaptor )
    throws FileNotFoundException, Exception
  {
    mUseRA = aUseResourceAdaptor;

    if( mUseRA == false )
    {
      mFOS = new FileOutputStream( aFileName );
    }
    else
    {
      mPRFile = new RAFile( aFileName );

      createStream();
    }
  }

  /**
   * Closes this file output stream and releases any system resources associated
   * with this stream.
   */
  public void close() throws IOException
  {
    if( mUseRA == false )
    {
      mFOS.close();
    }
    else
    {
      try
      {
        mInputParams.clear();
        mInputParams.put( "OSHandle", mOSHandle );
        // Bytes still held locally are sent along with the close request so no separate write is
        // needed before it.
        if( mPos > 0 )
        {
          mInputParams.put( "Buffer", mBuffer );
          mInputParams.put( "BufferSize", IntegerPool.get( mPos ) );
        }
        mRAClient.execute( "FILEIO", "OSClose", mInputParams );
        // The buffer is emptied only after the server call returns; on failure the bytes stay
        // buffered.
        mPos = 0;
      }
      catch( Exception ex )
      {
        String msg = "Failed to close output stream: " + ex.toString();
        oLog.error( msg );
        throw new IOException( msg );
      }
    }
  }

  /**
   * Flushes this output stream and forces any buffered output bytes to be
   * written out. The general contract of <code>flush</code> is that calling it
   * is an indication that, if any bytes previously written have been buffered
   * by the implementation of the output stream, such bytes should immediately
   * be written to their intended destination.
   */
  public void flush() throws IOException
  {
    if( mUseRA == false )
    {
      mFOS.flush();
    }
    else
    {
      try
      {
        mInputParams.clear();
        mInputParams.put( "OSHandle", mOSHandle );
        // Pending local bytes travel with the flush request; an empty buffer sends only the
        // handle.
        if( mPos > 0 )
        {
          mInputParams.put( "Buffer", mBuffer );
          mInputParams.put( "BufferSize", IntegerPool.get( mPos ) );
        }
        mRAClient.execute( "FILEIO", "Flush", mInputParams );
        mPos = 0;
      }
      catch( Exception ex )
      {
        String msg = "Failed to flush output stream: " + ex.toString();
        oLog.error( msg );
        throw new IOException( msg );
      }
    }
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array to this file output stream.
   * @param aBytes - a buffer to store data
   */
  public void write( byte[] aBytes ) throws IOException
  {
    if( mUseRA == false )
    {
      mFOS.write( aBytes );
    }
    else
    {
      write( aBytes, 0, aBytes.length );
    }
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at
   * offset <code>off</code> to this file output stream.
   * @param aBytes - a buffer with data
   * @param aOff - an offset from which bytes will be written
   * @param aLen - number of bytes to write
   */
  public void write( byte[] aBytes, int aOff, int aLen ) throws IOException
  {
    if( mUseRA == false )
    {
      mFOS.write( aBytes, aOff, aLen );
    }
    else
    {
      // Data that fits the free space is only buffered; a server write happens once the buffer is
      // exactly full.
      if( aLen <= BUFFER_SIZE - mPos )
      {
        // Copy data from the provided array to the internal buffer
        System.arraycopy( aBytes, aOff, mBuffer, mPos, aLen );
        mPos += aLen;
        if( mPos == BUFFER_SIZE )
        {
          // If internal buffer is full then flush it
          flushLocalBuffer( mBuffer );
          mPos = 0;
        }
      }
      else
      {
        // Example: with 1000 bytes buffered, up to 7192 bytes are split across two buffer loads;
        // 7193 or more are joined with the buffered bytes and sent in one write of mPos + aLen
        // bytes.
        if( aLen > 2 * BUFFER_SIZE - mPos )
        {
          // If the data would not fit even after one flush of the internal
          // buffer then combine the buffered bytes and the provided data in a
          // temporary buffer and flush it at once.
          byte[] tempBuff = new byte[mPos+aLen];
          System.arraycopy( mBuffer, 0, tempBuff, 0, mPos );
          System.arraycopy( aBytes, aOff, tempBuff, mPos, aLen );

          flushLocalBuffer( tempBuff );
          mPos = 0;
        }
        else
        {
          // Fill the remaining space in internal buffer from input array
          int tempLen = BUFFER_SIZE - mPos;  // free space in internal buffer
          // Fills the buffer to exactly BUFFER_SIZE so the whole array can be written.
          System.arraycopy( aBytes, aOff, mBuffer, mPos, tempLen );

          // Flush internal buffer because there is no more space
          flushLocalBuffer( mBuffer );
          // Copy only remaining bytes from the input array to internal buffer
          System.arraycopy( aBytes, aOff + tempLen, mBuffer, 0, aLen - tempLen );
          // The rest is at most BUFFER_SIZE bytes because larger inputs took the branch above.
          mPos = aLen - tempLen;
        }
      }
    }
  }

  /**
   * Writes to the resource adaptor the content of internal buffer or provided by caller.
   * @param aBuffer - buffer with content of the data to write
   */
  private void flushLocalBuffer( byte[] aBuffer ) throws IOException
  {
    try
    {
      mInputParams.clear();
      // No size is sent, so the whole array is written; callers therefore pass only arrays that
      // are completely filled.
      mInputParams.put( "OSHandle", mOSHandle );
      mInputParams.put( "Buffer", aBuffer );
      mRAClient.execute( "FILEIO", "Write", mInputParams );
    }
    catch( Exception ex )
    {
      String msg = "Failed to write to output stream: " + ex.toString();
      oLog.error( msg );
      throw new IOException( msg );
    }
  }

  /**
   * Writes the specified byte to this file output stream.
   * @param aByte - a byte to write
   */
  public void write( int aByte ) throws IOException
  {
    if( mUseRA == false )
    {
      mFOS.write( aByte );
    }
    else
    {
      byte[] temp = new byte[1];
      // Only the low eight bits of aByte are kept, as OutputStream.write(int) requires.
      temp[ 0 ] = (byte)aByte;
      write( temp, 0, 1 );
    }
  }

  /**
   * Creates a new instance of output stream in persistent storage.
   * @exception FileNotFoundException Thrown if specified file does not exist
   */
  private void createStream() throws FileNotFoundException
  {
    try
    {
      // Refresh the client handle held by the file before using it
      if( mUseRA == true )
      {
        mPRFile.refreshClientHandle();
      }

      mRAClient = RAClientContainer.get();
      mFileDescr = mPRFile.getFileDescriptor();
      mInputParams.clear();
      mInputParams.put( "FileHandle", mFileDescr.getFileHandle() );
      mInputParams.put( "Append", Boolean.valueOf( mAppend ) );
      Map returnParams = mRAClient.execute( "FILEIO", "NewOStream", mInputParams );

      // The returned handle identifies this stream in every later write, flush and close request.
      mOSHandle = (String)(returnParams.get( "OSHandle" ));
    }
    catch( Exception ex )
    {
      String msg = "Failed to create output stream: " + ex.toString();
      oLog.error( msg );
      throw new FileNotFoundException( msg );
    }
  }
}
