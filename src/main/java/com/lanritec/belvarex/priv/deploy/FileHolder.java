/*
 * Abstracts a file that callers can inspect, read and write as streams, delete, or climb to its
 * parent, much like common java.io.File queries. Because it extends Serializable, a holder can be
 * serialized together with objects that keep one.
 */
package com.lanritec.belvarex.priv.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public interface FileHolder extends Serializable {
  
   static final String VERSION = "$Id:$";

  public boolean exists();

  public long length();

  public String getName();

  public String getAbsolutePath();

  public boolean isDirectory();

  public InputStream getFileAsStream() throws IOException;
  
  public OutputStream getOutputStreamToFile() throws IOException;

  public void delete() throws IOException;

  public long lastModified() throws IOException;

  public boolean isFile();

  public FileHolder getParentFile();
}
