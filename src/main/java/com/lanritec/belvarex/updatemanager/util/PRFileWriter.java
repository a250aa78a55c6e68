/*
 * Buffers bytes in memory and writes them to one file of the engine's storage as a single stream
 * on commit. append calls only grow the in-memory buffer. commit opens the file in append or
 * replace mode as chosen at construction, copies the whole buffer into it and then empties the
 * buffer.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file of the update manager's storage as a whole: what is appended is kept until
 * commit writes it to the file (after what the file holds, or in its place), so a failure on the
 * way leaves the file as it was.
 */
public class PRFileWriter
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mFileSpec;
  private final boolean mAppend;
  private final ByteArrayOutputStream mContent = new ByteArrayOutputStream();

  /**
   * @param aFileSpec the file, a path in the engine's file storage
   * @param aAppend whether commit adds to the file rather than replacing it
   */
  public PRFileWriter(String aFileSpec, boolean aAppend)
  {
    mFileSpec = aFileSpec;
    mAppend = aAppend;
  }

  /**
   * Appends text in the platform's encoding, as String.getBytes() gives it.
   */
  public void append(String aText)
  {
    // Uses the JVM's default charset, so the same text can give different bytes on differently
    // configured machines; a null text throws NullPointerException.
    append(aText.getBytes());
  }

  public void append(byte[] aBytes)
  {
    mContent.write(aBytes, 0, aBytes.length);
  }

  /**
   * Writes what was appended since the last commit to the file.
   */
  public void commit() throws IOException
  {
    try (OutputStream out = new PROutputStream(new PRFileInternal(mFileSpec), mAppend))
    {
      mContent.writeTo(out);
    }
    // Reached only after the stream closed without an exception, so a failed commit keeps the
    // buffered bytes for another commit.
    mContent.reset();
  }
}
