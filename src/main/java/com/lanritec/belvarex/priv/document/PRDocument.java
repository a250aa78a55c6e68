package com.lanritec.belvarex.priv.document;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Document
 * 
 * The Interface for the main document representation, Workbook for excel sheet and Workspace for
 * word doc
 */
public interface PRDocument {
  /**
   * Common base for workbook-style documents such as PRWorkbook.
   */
  public final static String VERSION = ModuleVersion.register("$Id: PRDocument.java 0 2019-10-10 14:59:45Z - $");

  /**
   * write the document
   *
   * @param data document
   */
  void write(OutputStream data);
  
  /**
   * close the document
   *
   * 
   * @throws IOException if an exception occurs
   */
  void close() throws IOException;
}
