package com.lanritec.belvarex.storage.fs.resadaptor;

import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.ra.cci.PRFileDescriptor;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a wrapper for an input stream in a FileRA object
 */
public class InputStreamWrapper extends InputStream
{
  private static final String VERSION =
    ModuleVersion.register("$Id: InputStreamWrapper.java 105130 2014-09-16 12:04:38Z DevUserTwo $");

  /**
   * Trace logger
   */
  private static LogHelper oLog = new LogHelper(InputStreamWrapper.class);

  /**
   * Property which indicates whether resouceadaptors are used to access
   * files.
   */
  private static boolean canUseRA = ThreadInEtier.get() && FileStorageManager
                                                             .isDefaultStorageTypeRA();

  /**
   * Matches the 4096-byte unit that mark rounds read limits up to.
   */
  private static final int BUFFER_SIZE = 4096;

  // Instance variables follow...

  /**
   * Pointer to a PRFile object
   */
  private RAFile mPRFile = null;

  /**
   * Flag set to true if stream supports mark/reset semantics
   */
  private boolean mMarkSupported = false;

  /**
   * Native Input Stream
   */
  private FileInputStream mFIS = null;

  /**
   * Resource client
   */
  private RAClient mRAClient = null;

  /**
   * Handle to a remote input stream
   */
  private String mISHandle = null;

  /**
   * File descriptor
   */
  private PRFileDescriptor mFileDescr = null;

  /**
   * Read buffer
   */
  private byte[] mBuffer = new byte[BUFFER_SIZE];

  /**
   * Buffer which is used for storing data while the stream is marked
   */
  private byte[] mSaveBuffer = new byte[BUFFER_SIZE];

  /**
   * Current number of data in buffer
   */
  private int mCount = 0;

  /**
   * Current position in read buffer
   */
  private int mPos = 0;

  /**
   * Save read limit
   */
  private int mSaveReadlimit = 0;

  /**
   * Number of data in save buffer
   */
  private int mSaveCount = 0;

  /**
   * Position in save buffer
   */
  private int mSavePos = 0;

  /**
   * Flag to set when mark invoked
   */
  private boolean mMarked = false;

  /**
   * Number of bytes read since mark was invoked
   */
  private int mCurrentReadCount = 0;

  /**
   * Contains a map of input parameters
   */
  private HashMap mInputParams = new HashMap();

  /**
   * Indicates whether the new Resource Adaptor should be used
   */
  private boolean mUseRA = false;

  /**
   * Constructor of the wrapper for reading file data from
   * the specified PRFile object
   */
  public InputStreamWrapper(RAFile aPRFile) throws FileNotFoundException
  {
    this(aPRFile, ThreadInEtier.get() && FileStorageManager.isDefaultStorageTypeRA());
  }

  /**
   * Constructor of the wrapper for reading file data from
   * the specified PRFile object
   */
  public InputStreamWrapper(RAFile aPRFile, boolean aUseResourceAdaptor) throws FileNotFoundException
  {
    // Chooses, once per stream, between a local FileInputStream and the resource adaptor; every
    // method branches on this flag.
    mUseRA = aUseResourceAdaptor;

    mPRFile = aPRFile;

    if (!mUseRA) {
      // Use the native input stream rather than the new resource adaptor
      mFIS = new FileInputStream(mPRFile.getFile());
    } else {
      createStream();
    }
  }

  /**
   * Constructor of the wrapper for reading file data
   * from a file with the specified name by FileRA
   */
  public InputStreamWrapper(String aFileName) throws FileNotFoundException, Exception
  {
    this(aFileName, ThreadInEtier.get() && FileStorageManager.isDefaultStorageTypeRA());
  }

  /**
   * Constructor of the wrapper for reading file data
   * from a file with the specified name by FileRA
   */
  public InputStreamWrapper(String aFileName, boolean aUseResourceAdaptor) throws FileNotFoundException, Exception
  {
    mUseRA = aUseResourceAdaptor;

    if (!mUseRA) {
      // Use the native input stream rather than the new resource adaptor
      mFIS = new FileInputStream(aFileName);
    } else {
      // The resource adaptor path needs an RAFile so it can obtain a file descriptor; the local
      // path needs only the name.
      mPRFile = new RAFile(aFileName);
      createStream();
    }
  }

  /**
   * Creates a stream to an external file
   */
  private void createStream() throws FileNotFoundException
  {
    try {
      if (mUseRA) {
        // Refreshes the client handle before the descriptor is read, so the NewIStream call uses a
        // current handle.
        mPRFile.refreshClientHandle();
      }
      mRAClient = RAClientContainer.get();

      mFileDescr = mPRFile.getFileDescriptor();

      mInputParams.clear();
      mInputParams.put("FileHandle", mFileDescr.getFileHandle());

      // Call the resource adaptor 'NewIStream' function
      Map returnParams = mRAClient.execute(AsyncResource.FILEIO, "NewIStream", mInputParams);

      // Get the information returned by the resource adaptor function
      mISHandle = (String) returnParams.get("ISHandle");
      // Throws if the adaptor omits MarkSupported; the catch below then reports it as
      // FileNotFoundException.
      mMarkSupported = ((Boolean) returnParams.get("MarkSupported")).booleanValue();
    } catch (Exception ex) {
      String msg = "Failed to create input stream: " + ex.toString();
      oLog.error(msg);
      // Every failure, including adaptor errors, is reported as FileNotFoundException to match the
      // constructor signatures.
      throw new FileNotFoundException(msg);
    }
  } // createStream

  /**
   * Returns an estimate of the number of bytes can be read from the input
   * stream without blocking.
   */
  public int available() throws IOException
  {
    int available = 0;

    if (!mUseRA) {
      available = mFIS.available();
    } else {
      try {
        mInputParams.clear();
        mInputParams.put("ISHandle", mISHandle);

        // Call the resource adaptor 'available' function
        Map returnParams = mRAClient.execute(AsyncResource.FILEIO, "Available", mInputParams);

        // Get the information returned by the resource adaptor function
        available = ((Integer) returnParams.get("Available")).intValue();

        // Adjust the result returned form the external file system
        // to take into consideration data in input buffer
        available += mCount - mPos;
      } catch (Exception ex) {
        String msg = "Failed to get the number of available bytes: " + ex.toString();
        oLog.error(msg);
        throw new IOException(msg);
      }
    }

    return available;
  } // available

  /**
   * Closes the input stream
   */
  public void close() throws IOException
  {
    if (!mUseRA) {
      mFIS.close();
    } else {
      try {
        mInputParams.clear();
        mInputParams.put("ISHandle", mISHandle);

        // Call the resource adaptor 'ISClose' function
        mRAClient.execute(AsyncResource.FILEIO, "ISClose", mInputParams);
      } catch (Exception ex) {
        String msg = "Failed to close input stream: " + ex.toString();
        oLog.error(msg);
        throw new IOException(msg);
      }
    }
  } // close

  /**
   * Marks the current position in this input stream. A subsequent call to the
   * reset method repositions this stream at the last marked position so that
   * subsequent reads re-read the same bytes.
   */
  public void mark(int aReadlimit)
  {
    if (!mUseRA) {
      mFIS.mark(aReadlimit);
    } else {
      // Unread bytes in the local buffer are copied into the save buffer at the same offsets, so
      // reset can restore mPos and mCount unchanged.
      int inBuffer = mCount - mPos;

      if (inBuffer > 0) {
        System.arraycopy(mBuffer, mPos, mSaveBuffer, mPos, inBuffer);

        mSavePos = mPos;
        mSaveCount = mCount;
      }

      // The remote mark only has to cover what lies beyond the local buffer. For example, a limit
      // of 5000 with 1000 bytes buffered leaves 4000, which is rounded up to 4096; 8193 rounds up
      // to 12288; anything under 4096 becomes 4096.
      if (aReadlimit > inBuffer) {
        // Invoke the Mark function of the resource adaptor only
        // if the readlimit will apply to the data read from the
        // resource adaptor
        int limit = aReadlimit - inBuffer;

        // Round up buffer size to be multiples of java buffer size of 4096
        int quot = limit / 4096;
        if (quot > 0) {
          int rem = limit % 4096;

          if (rem > 0) {
            limit = (quot + 1) * 4096;
          }
        } else {
          limit = 4096;
        }

        try {
          mInputParams.clear();
          mInputParams.put("ISHandle", mISHandle);
          mInputParams.put("ReadLimit", IntegerPool.get(limit));

          // Call the resource adaptor 'mark' function
          mRAClient.execute(AsyncResource.FILEIO, "Mark", mInputParams);
        } catch (Exception ex) {
          String msg = "Failed to mark input stream: " + ex.toString();
          oLog.error(msg);
          throw new PRRuntimeException(msg);
        }
      }

      // The original limit, not the rounded one, is what adjustMarker compares consumed bytes
      // against.
      mSaveReadlimit = aReadlimit;
      mMarked = true;
      mCurrentReadCount = 0;
    }
  } // mark

  /**
   * Tests if this input stream supports the mark and reset methods.
   */
  public boolean markSupported()
  {
    if (!mUseRA) {
      // On the local path the answer is re-read from the FileInputStream on each call; on the
      // adaptor path it is the value NewIStream returned.
      mMarkSupported = mFIS.markSupported();
    }

    return mMarkSupported;
  }

  /**
   * This version of read returns one byte from the input stream.
   */
  public int read() throws IOException
  {
    int nextByte = -1;

    if (!mUseRA) {
      nextByte = mFIS.read();
    } else {
      if (mPos < mCount) {
        nextByte = mBuffer[mPos] & 0xFF;
        mPos++;
      } else {
        // Once the buffer is empty, the single byte goes through the array read, so end of stream
        // and marker tracking are handled in one place.
        byte[] smallArray = new byte[1];

        int readBytes = read(smallArray, 0, 1);

        if (readBytes > 0) {
          nextByte = smallArray[0] & 0xFF;
        }
      }
    }

    return nextByte;
  } // read

  /**
   * This version of read reads up to b.length bytes of data from this input
   * stream into an array of bytes.
   */
  public int read(byte[] aBytes) throws IOException
  {
    if (!mUseRA) {
      return mFIS.read(aBytes);
    } else {
      return read(aBytes, 0, aBytes.length);
    }
  }

  /**
   * This version of read reads up to aLen bytes of data from this input
   * stream into an array of bytes.
   */
  public int read(byte[] aBytes, int aOff, int aLen) throws IOException
  {
    int byteCount = 0;

    if (!mUseRA) {
      byteCount = mFIS.read(aBytes, aOff, aLen);
    } else {
      int inBuffer = mCount - mPos;

      // Serves the request from the local buffer when it holds enough bytes; otherwise it drains
      // the buffer and asks the adaptor only for the shortfall.
      if (inBuffer >= aLen) {
        System.arraycopy(mBuffer, mPos, aBytes, aOff, aLen);
        mPos += aLen;

        byteCount = aLen;
      } else {
        System.arraycopy(mBuffer, mPos, aBytes, aOff, inBuffer);
        int targetOff = aOff + inBuffer;

        int readBytes = aLen - inBuffer;
        // After this branch the local buffer is empty; adaptor data goes straight into the
        // caller's array and is never buffered.
        mPos = 0;

        try {
          mInputParams.clear();
          mInputParams.put("ISHandle", mISHandle);
          mInputParams.put("BufferSize", IntegerPool.get(readBytes));

          // Call the resource adaptor function
          Map returnParams = mRAClient.execute(AsyncResource.FILEIO, "Read", mInputParams);

          byte[] returnBuffer = null;
          int returnLen = ((Integer) returnParams.get("BufferSize")).intValue();

          if (returnLen > 0) {
            returnBuffer = (byte[]) returnParams.get("Buffer");
          }

          if ((returnLen > 0) && (returnBuffer != null)) {
            System.arraycopy(returnBuffer, 0, aBytes, targetOff, returnLen);

            byteCount = inBuffer + returnLen;
          } else {
            byteCount = inBuffer;

            // Returns -1 only when nothing was copied from the buffer and the adaptor signals a
            // negative length; buffered bytes are returned first.
            if ((inBuffer == 0) && (returnLen < 0)) {
              // This should be the end of stream
              byteCount = -1;
            }
          }

          mCount = 0;
        } catch (Exception ex) {
          String msg = "Failed to read " + aLen + " bytes at offset " + aOff + ": " + ex.toString();
          oLog.error(msg);
          throw new IOException(msg);
        }
      }

      // Counts consumed bytes against the mark so it is dropped once the read limit is passed.
      if (mMarked && (byteCount > 0)) {
        adjustMarker(byteCount);
      }
    }

    return byteCount;
  } // read

  /**
   * Repositions this stream to the position at the time the mark method was
   * last called on this input stream.
   */
  public void reset() throws IOException
  {
    if (!mUseRA) {
      mFIS.reset();
    } else {
      // Unlike the local path, reset without an active mark is rejected here; a mark is also lost
      // once its read limit is exceeded.
      if (!mMarked) {
        String msg = "Failed to reset input stream, it is not marked";
        oLog.error(msg);
        throw new IOException(msg);
      }

      mMarked = false;

      // The adaptor is reset only if the mark covered data beyond the saved local buffer,
      // mirroring the condition in mark.
      if (mSaveReadlimit > (mSaveCount - mSavePos)) {
        // Invoke the Reset function of the resource adaptor only
        // if it needs to be applied to the data read from the
        // resource adaptor

        try {
          mInputParams.clear();
          mInputParams.put("ISHandle", mISHandle);

          // Call the resource adaptor 'reset' function
          mRAClient.execute(AsyncResource.FILEIO, "Reset", mInputParams);
        } catch (Exception ex) {
          String msg = "Failed to reset input stream: " + ex.toString();
          oLog.error(msg);
          throw new IOException(msg);
        }
      }

      int inBuffer = mSaveCount - mSavePos;

      if (inBuffer > 0) {
        System.arraycopy(mSaveBuffer, mSavePos, mBuffer, mSavePos, inBuffer);

        mCount = mSaveCount;
        mPos = mSavePos;
      }

      // Clears the mark state, so each mark allows only one reset.
      mSaveReadlimit = 0;
      mSaveCount = 0;
      mSavePos = 0;
      mCurrentReadCount = 0;
    }
  } // reset

  /**
   * Skips over and discards n bytes of data from this input stream.
   */
  public long skip(long aNumberOfBytes) throws IOException
  {
    long skipped = 0;

    if (!mUseRA) {
      skipped = mFIS.skip(aNumberOfBytes);
    } else {
      int inBuffer = mCount - mPos;
      // Only the part beyond the local buffer is skipped remotely; the buffered bytes count toward
      // the total returned.
      long realSkip = aNumberOfBytes - inBuffer;

      if (inBuffer >= aNumberOfBytes) {
        mPos += aNumberOfBytes;

        skipped = aNumberOfBytes;
      } else {
        try {
          mInputParams.clear();
          mInputParams.put("ISHandle", mISHandle);
          mInputParams.put("SkipBytes", new Long(realSkip));

          // Call the resource adaptor 'skip' function
          Map returnParams = mRAClient.execute(AsyncResource.FILEIO, "Skip", mInputParams);

          skipped = ((Long) returnParams.get("SkipBytes")).longValue();
          skipped += inBuffer;

          // Marks the local buffer as fully consumed, since the remote skip started after its last
          // byte.
          mPos = mCount;
        } catch (Exception ex) {
          String msg = "Failed to skip " + aNumberOfBytes + " bytes in input stream: " + ex.toString();
          oLog.error(msg);
          throw new IOException(msg);
        }
      }

      if ( mMarked ) {
         adjustMarker( skipped );
      }
    }

    return skipped;
  } // skip

  /**
   * Drops the mark once more bytes have been consumed than the read limit allows; a later reset
   * then fails.
   */
  private void adjustMarker( long aByteCount )
  {
    mCurrentReadCount += aByteCount;

    if (mCurrentReadCount > mSaveReadlimit) {
      mMarked = false;
      mSaveReadlimit = 0;
      mSavePos = 0;
      mSaveCount = 0;
      mCurrentReadCount = 0;
    }
  }
}
