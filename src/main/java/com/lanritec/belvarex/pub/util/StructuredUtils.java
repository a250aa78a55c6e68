/*
 * Two overloads read content from a stream or a string into a target page, and two write a source
 * page out as bytes or a string, each naming its connector class.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * StructuredUtils maps structured content to or from a Clipboard Page, using the given connector class.
 */
public interface StructuredUtils
{
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: StructuredUtils.java 28678 2012-06-04 11:27:29Z ChrisLee $");

  public void mapToClipboard(ClipboardPage target, InputStream inputStream, String connectorClass);

  public void mapToClipboard(ClipboardPage target, String contents, String connectorClass);

  /**
   * Returns the output buffered in memory rather than writing it to a stream the caller supplies.
   */
  public ByteArrayOutputStream mapFromClipboardToStream(ClipboardPage source, String connectorClass);

  public String mapFromClipboardToString(ClipboardPage source, String connectorClass);
}
