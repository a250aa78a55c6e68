/*
 * Declares the operations of a streaming writer that emits pages and their properties as nested
 * tagged output. Pages and properties each have a begin and an end method, alongside calls for the
 * header, CDATA, messages and plain string values. Every write method can throw IOException, so
 * callers must handle stream failures.
 */
package com.lanritec.belvarex.data.internal.clipboard.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.io.IOException;
import java.util.Collection;

/**
 * A common interface for streaming writers to stream out tree-structured object data using a basic common API.
 */
public interface IXMLStreamWriter
{
  /**
   * Interface fields are implicitly public, static and final, so this registration runs once, when
   * the interface is initialized.
   */
  static final String VERSION= ModuleVersion.register("$Id: IXMLStreamWriter.java 69724 2013-09-24 19:19:02Z devuser2 $");

  /* 
   * -------------------------------------
   * ---- Building pages and properties --
   * -------------------------------------
   */

  public void writeXMLBeginPage(boolean indent, String instanceName, String className) throws IOException;

  public void writeXMLBeginProperty(ClipboardProperty prop, boolean appendValue, String propNameOverride) throws IOException;

  /**
   * This overload takes the property name as the slice of propName starting at offset and spanning
   * len chars, rather than as a String.
   */
  public boolean writeXMLBeginProperty(String nodeName, ImmutablePropertyInfo pattern, char[] propName, int offset, int len,
          boolean newLine, boolean indent, String propNS, String xmlPrefix) throws IOException;

  public void writeXMLCDATA() throws IOException;

  public void writeXMLEndPage(boolean includeMessages, String defaultNS) throws IOException;

  public void writeXMLEndProperty(ClipboardProperty prop, boolean newLine) throws IOException;

  public void writeXMLEndProperty(String tag, ImmutablePropertyInfo pattern, boolean nodeHasValue, boolean newLine) throws IOException;

  public void writeXMLHeader() throws IOException;

  public void writeXMLMessages(ClipboardPage clipboardPage, Collection attrs) throws IOException;

  public void writeXMLStringValue(String value) throws IOException;
  
  /**
   * Unlike the write methods, this one declares no IOException.
   */
  public boolean shouldWritePropertyToStream(ClipboardProperty prop);
}
