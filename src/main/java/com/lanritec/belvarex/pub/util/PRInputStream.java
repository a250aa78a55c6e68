package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform abstraction for Java's InputStream concept.
 * 
 */
public class PRInputStream extends InputStream
{
  private static final String VERSION = ModuleVersion.register( "$Id: PRInputStream.java 125306 2015-02-24 05:40:29Z DeveloperC $" );  // @SUPPRESS CheckStyleBlanksCheck

  private final InputStream mInputStream;
  private final String mURLSpecification;

  private static Method gGetInputStreamMethod = null;
    
  private static final LogHelper oLog = new LogHelper(PRInputStream.class);

  /**
   * The storage implementation is looked up by reflection when the class loads. If it is missing,
   * only an error is logged, and every later constructor call fails with a NullPointerException
   * inside getInputStream.
   */
  static
  {
    try
    {
      if ( gGetInputStreamMethod == null )
      {
        Class factory = Class.forName( "com.lanritec.belvarex.storage.FileStorageUtilsImpl" );
        gGetInputStreamMethod = factory.getDeclaredMethod( "getInputStream", 
                                                           new Class[]{ PRFile.class } );
      }
    }
    catch (ClassNotFoundException cnfEx)
    {
      oLog.error( "ClassNotFoundException", cnfEx);
    }
    catch (NoSuchMethodException nsmEx)
    {
      oLog.error("NoSuchMethodException", nsmEx);
    }
  }

  // ===========================================================================
  /*
   * Constructor
   *
   * @param aFileSpec Name of the file to be read
   * @throws FileNotFoundException If the file does not exist
   */
  public PRInputStream ( String aFileSpec)
    throws  FileNotFoundException
  {
    this( new PRFile( aFileSpec ) );
  }
  


  // ===========================================================================
 /*
  * Constructor
  *
  * @param aFile File object to be read
  * @throws FileNotFoundException If the file does not exist
  */
  public PRInputStream( PRFile aFile)
    throws FileNotFoundException
  {
    // The existence check is made before the storage layer is asked for a stream, so a missing
    // file is reported as FileNotFoundException with its absolute path.
    if ( ! aFile.exists() )
    {
      throw new FileNotFoundException( aFile.getAbsolutePath() );
    }
    mInputStream = getInputStream(aFile);
    mURLSpecification = aFile.getAbsolutePath();
  }// PRInputStream


  /**
   * Obtains the input stream for the file from the storage layer.
   */
  private InputStream getInputStream( PRFile aFile)
  {
    // The pooled argument array is returned to the factory in the finally block whether or not
    // invoke succeeds.
    Object[] objMethodArgs = ObjectArrayFactory.acquire( 1 );
    objMethodArgs[0] = aFile;
    try
    {
      return (InputStream) gGetInputStreamMethod.invoke( null, objMethodArgs );
    }
    catch (IllegalAccessException iaEx)
    {
      Throwable thrCause = iaEx.getCause();
      if ( thrCause != null )
      {
        throw new PRRuntimeException( thrCause.getMessage(), thrCause );
      }
      oLog.error( "Failed to get an InputStream", iaEx);
      throw new PRRuntimeException( "Failed to get an InputStream", iaEx );
    }
    catch (InvocationTargetException itEx)
    {
      // When the storage method throws, its own exception is unwrapped and rethrown as the cause
      // of a PRRuntimeException, so callers see the original message.
      Throwable thrCause = itEx.getCause();
      if ( thrCause != null )
      {
        throw new PRRuntimeException( thrCause.getMessage(), thrCause );
      }
      oLog.error( "Failed to get an InputStream", itEx);
      throw new PRRuntimeException( "Failed to get an InputStream", itEx );
    }
    finally
    {
      ObjectArrayFactory.release( objMethodArgs );
    }
  }


  /**
   * 
   * @return The URL Specification
   */
  public String getURLSpecification()
  {
    return mURLSpecification;
  }

  /**
   * Reads data from the input stream.
   */
  public int read() 
    throws IOException
  {
    return mInputStream.read();
  }

  /*
   * Reads data from the input stream.
   *
   * @param b Byte[] to read into
   */
  public int read(byte b[])
    throws IOException
  {
    return mInputStream.read( b );
  }

  /**
   * Reads data from the input stream.
   *
   * @param b Byte[] to read into
   * @param off Offset to read into
   * @param len Maximum number of bytes to read
   */
  public int read(byte b[], int off, int len)
    throws IOException
  {
    return mInputStream.read( b, off, len );
  }

  /**
   * Skip n bytes of input
   *
   * @param n Number of bytes to skip
   */
  public long skip(long n)
    throws IOException
  {
    return mInputStream.skip( n );
  }

  /**
   * Close the stream.
   */
  public void close()
    throws IOException
  {
    mInputStream.close();
  }

  /**
   * Returns the number of bytes that can be read from this input in one method call.
   */
  public int available()
    throws IOException
  {
    return mInputStream.available();
  }

  /**
   * Marks the current position in this input stream.
   *
   * @param readlimit Integer
   */
  public synchronized void mark(int readlimit)
  {
    mInputStream.mark( readlimit );
  }

  /**
   * Tests to see if this stream supports <code>mark</code> and <code>reset</code>.
   *
   * @return True if mark and reset are supported, false otherwise.
   */
  public boolean markSupported()
  {
    return mInputStream.markSupported();
  }

  /**
   * Resets this stream.
   */
  public synchronized void reset()
    throws IOException
  {
    mInputStream.reset();
  }
  
}
