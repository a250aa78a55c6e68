package com.lanritec.belvarex.priv.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Abstraction over a file so deploy code can read, write and delete it without depending on where
 * it is stored.
 */
public interface FileHolder extends Serializable {
  
  /** The Constant COPYRIGHT. */
  String COPYRIGHT = "Copyright (c) 2018" + "  Example Corp.";
  
  /** The Constant VERSION. */
  String VERSION = "$Id: FileHolder.java 0 2019-10-10 14:59:43Z - $";

  /**
   * Checks if file is a directory
   * 
   * @return
   */
  boolean isDirectory();

  /**
   * Returns whether the file is currently present.
   */
  boolean exists();

  /**
   * Returns the size of the file.
   */
  long length();

  /**
   * Returns the file name without its directory.
   */
  String getName();

  /**
   * Returns the full path of the file.
   */
  String getAbsolutePath();

  /**
   * Returns fileInputStream for a given file
   * 
   * @return
   * @throws IOException
   */
  InputStream getFileAsStream() throws IOException;

  /**
   * Returns fileOutputStream for a given file
   * 
   * @return
   * @throws IOException
   */
  OutputStream getOutputStreamToFile() throws IOException;

  /**
   * Deletes the file
   * 
   * @throws IOException
   */
  void delete() throws IOException;

  /**
   * Returns time when file was last modified.
   * 
   * @return time
   * @throws IOException
   */
  long lastModified() throws IOException;

  /**
   * Checks if this is a file
   * 
   * @return true if this is a file, false otherwise.
   */
  boolean isFile();

  /**
   * Returns the parent fileholder
   * 
   * @return
   */
  FileHolder getParentFile();
}
