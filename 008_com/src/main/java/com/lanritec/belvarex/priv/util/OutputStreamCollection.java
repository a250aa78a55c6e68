package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class OutputStreamCollection.
 * Writes everything to each of a set of output streams.
 */
public class OutputStreamCollection
  extends OutputStream
{
  /**  Version  */
  private static final String VERSION = ModuleVersion.register("$Id: OutputStreamCollection.java 31 2009-06-24 13:38:04Z DevAuthorB $");

  private final OutputStream[] mStreams;
  private int mLastModified;
  private byte[] mTemp = new byte[1];

  /**
   * Construct.
   * @param aStreams OutputStream[]
   */
  public OutputStreamCollection(OutputStream[] aStreams)
  {
    mStreams = aStreams;
  }

  /**
   * Function write.
   * @param bContent int
   * @throws IOException
   */
  public void write(int bContent)
    throws IOException
  {
    // A one-byte array is reused, so writes to the same instance from several threads must not
    // overlap.
    mTemp[0] = (byte)(bContent & 0xff);
    for (int ii = 0; ii < mStreams.length; ii++)
    {
      mStreams[ii].write(mTemp, 0, 1);
      // mLastModified is updated only after a stream accepts the data, so after an IOException it
      // is the index of the last stream that succeeded; if the first stream fails, it keeps its
      // earlier value.
      mLastModified = ii;
    }
  }

  /**
   * Function write.
   * @param bContent byte[]
   * @throws IOException
   */
  public void write(byte[] bContent)
    throws IOException
  {
    for (int ii = 0; ii < mStreams.length; ii++)
    {
      mStreams[ii].write(bContent);
      mLastModified = ii;
    }
  }

  /**
   * Function write.
   * @param bContent byte[]
   * @param aStart int
   * @param aLength int
   * @throws IOException
   */
  public void write(byte[] bContent, int aStart, int aLength)
    throws IOException
  {
    for (int ii = 0; ii < mStreams.length; ii++)
    {
      mStreams[ii].write(bContent, aStart, aLength);
      mLastModified = ii;
    }
  }

  /**
   * Function flush.
   * @throws IOException
   */
  public void flush()
    throws IOException
  {
    for (int ii = 0; ii < mStreams.length; ii++)
    {
      mStreams[ii].flush();
      mLastModified = ii;
    }
  }

  /**
   * Function close.
   * @throws IOException
   */
  public void close()
    throws IOException
  {
    close(false);
  }
  
  
  /**
   * Function close.
   * @param aIgnoreExceptions true if we should ignore exceptions thrown, useful if we want to make sure all
   * streams are closed, to avoid situations where a stream refuses to be closed then throws an exception.
   * @throws IOException
   */
  public void close(boolean aIgnoreExceptions)
    throws IOException
  {
    for (int ii = 0; ii < mStreams.length; ii++)
    {
        try 
        {
            mStreams[ii].close();
        }
        catch(IOException ioEx)
        {
            // With aIgnoreExceptions true every stream gets a close attempt, and mLastModified
            // ends at the last index even when some closes failed.
            if(!aIgnoreExceptions)
            {
                throw ioEx;
            }
        }
        mLastModified = ii;
    }
  }

  /**
   * Function getLastSuccessfullyModified.
   * @return the index into the array of the last stream that was processed
   */
  public int getLastSuccessfullyModified()
  {
    return mLastModified;
  }
  
  /**
   * This returns the internal array, not a copy.
   */
  protected OutputStream[] getStreams()
  {
      return mStreams;
  }
}
