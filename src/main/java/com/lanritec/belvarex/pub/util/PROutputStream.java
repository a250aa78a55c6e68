package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is a wrapper class that delegates the actual work to the storage
 * layer implementation, which it reaches through reflection.
 */
public class PROutputStream extends java.io.OutputStream
{
  private static final String VERSION = ModuleVersion.register("$Id: PROutputStream.java 125306 2015-02-24 05:40:29Z DevUserB $");
  private OutputStream mOutputStream;
  private static Method gGetOutputStreamMethod = null;
  private static final LogHelper oLog = new LogHelper(PROutputStream.class);

  static
  {
    try
    {
      if(gGetOutputStreamMethod == null)
      {
        // look up the storage implementation by name rather than referencing it directly
        Class factory = Class.forName("com.lanritec.belvarex.storage.FileStorageUtilsImpl");  
        // The storage class is looked up by name at class load; if the lookup fails, the error is
        // only logged and the method stays null, so every later construction fails.
        gGetOutputStreamMethod = factory.getDeclaredMethod("getOutputStream", new Class[] {PRFile.class, boolean.class});
      }
    }
    catch (ClassNotFoundException cnfEx)
    {
      oLog.error("ClassNotFoundException", cnfEx);
    }
    catch(NoSuchMethodException nsmEx)
    {
      oLog.error("NoSuchMethodException", nsmEx);
    }
  }

  /**
   * Constructor
   * @param aFileSpec the absolute file path specification
   * @throws IOException if the file cannot be found or another IO error occurs
   */
  public PROutputStream(String aFileSpec) throws IOException
  {
    this(new PRFile(aFileSpec), false);
  }

  /**
   * Constructor
   * @param aFileSpec the absolute file path specification
   * @param aAppend true if data is to be appended to the end of the file, false if the file is to be overwritten
   * @throws IOException if the file cannot be found or another IO error occurs
   */
  public PROutputStream(String aFileSpec, boolean aAppend) throws IOException
  {
    this(new PRFile(aFileSpec), aAppend);
  }

  /**
   * Constructor
   * @param aFile an individual file to manipulate
   * @throws IOException if the file cannot be found or another IO error occurs
   */
  public PROutputStream(PRFile aFile) throws IOException
  {
    this(aFile, false);
  }

  /**
   * Constructor
   * @param aFile an individual file to manipulate
   * @param aAppend true if data is to be appended to the end of the file, false if the file is to be overwritten
   * @throws IOException if the file cannot be found or another IO error occurs
   */
  public PROutputStream(PRFile aFile, boolean aAppend) throws IOException
  {
    // Parent directories are created before the stream is opened so that writing to a new path
    // works; a file with no parent path would throw NullPointerException here.
    aFile.getParentFile().mkdirs();
    mOutputStream = getOutputStream(aFile, aAppend);

    if(mOutputStream == null)
    {
      // A null stream from the storage layer is turned into an IOException so that every instance
      // holds a usable delegate.
      throw(new IOException("Unable to create output stream"));
    }
  }

  /**
   * Get the output stream for the implementing class via reflection
   * @param aFile the file that should receive the data
   * @param aAppend true if data is to be appended
   * @return an output stream for the implementing class
   * @throws PRRuntimeException if something goes wrong
   */
  private OutputStream getOutputStream(PRFile aFile, boolean aAppend)
  {
    Object[] objMethodArgs = ObjectArrayFactory.acquire(2);
    objMethodArgs[0] = aFile;
    objMethodArgs[1] = Boolean.valueOf(aAppend);

    try
    {
      // The method is static, so the target object is null; a null method reference at this point
      // throws NullPointerException.
      return((OutputStream)gGetOutputStreamMethod.invoke(null, objMethodArgs));
    }
    catch (IllegalAccessException iaEx)
    {
      Throwable thrCause = iaEx.getCause();

      if(thrCause != null)
      {
        // The storage layer's own cause is rethrown with its message, wrapped in an unchecked
        // PRRuntimeException.
        throw(new PRRuntimeException(thrCause.getMessage(), thrCause));
      }
      else
      {
        oLog.error("Failed to get an OutputStream", iaEx);
        throw(new PRRuntimeException("Failed to get an OutputStream", iaEx));
      }
    }
    catch (InvocationTargetException itEx)
    {
      Throwable thrCause = itEx.getCause();

      if(thrCause != null)
      {
        throw(new PRRuntimeException(thrCause.getMessage(), thrCause));
      }
      else
      {
        oLog.error("Failed to get an OutputStream", itEx);
        throw(new PRRuntimeException("Failed to get an OutputStream", itEx));
      }
    }
    finally
    {
      // The argument array is returned to the pool on every path, including failures; nothing may
      // keep a reference to it afterwards.
      ObjectArrayFactory.release(objMethodArgs);
    }
  }

  /**
   * @param b byte to write
   * @throws IOException if an IO error occurs 
   */
  @Override
  public void write(int b) throws IOException
  {
    mOutputStream.write(b);
  }

  /**
   * @param b byte buffer to write
   * @throws IOException if an IO error occurs 
   */
  @Override
  public void write(byte[] b) throws IOException
  {
    mOutputStream.write(b);
  }

  /**
   * Write bytes from the specified byte buffer starting at the offset to the underlying output stream
   * @param b byte buffer to write
   * @param off start offset
   * @param len number of bytes to write
   * @throws IOException if an IO error occurs 
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    mOutputStream.write(b, off, len);
  }

  /**
   * Flush the underlying output stream
   * @throws IOException if an IO error occurs 
   */
  @Override
  public void flush() throws IOException
  {
    mOutputStream.flush();
  }

  /**
   * Close the stream 
   * @throws IOException if an IO error occurs 
   */
  @Override
  public void close() throws IOException
  {
    // Only the delegate is closed; this wrapper keeps no state of its own.
    mOutputStream.close();
  }
}
