/*
 * Passes every write through to a wrapped stream while keeping a running total of the bytes
 * written, which bytesCount reports; flush and close are forwarded unchanged.
 */
package com.lanritec.belvarex.web.impl;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a simple size counter on top of an OutputStream
 * to calculate the size of the data that goes through it.
 *
 */
public class OutputSizeCounter
  extends OutputStream
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final OutputStream os;
  private long count;

  public OutputSizeCounter(OutputStream os)
  {
    count = 0;
    this.os = os;
  }

  public void write(int data) throws IOException {
    os.write(data);
    // The count rises only after the wrapped write returns, so a write that throws is not counted.
    count++;
  }

  public void write(byte bytes[]) throws IOException {
    os.write(bytes);
    count += bytes.length;
  }

  public void write(byte bytes[], int offset, int length) throws IOException {
    os.write(bytes, offset, length);
    count += length;
  }

  public long bytesCount() {
    return count;
  }

  public void flush() throws IOException {
    os.flush();
  }

  public void close() throws IOException {
    os.close();
  }
}
