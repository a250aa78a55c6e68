package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Set;

/**
 * Stream-backed storage that works with simple Pages and Page Lists
 */
public interface StorageStream
{
  String COPYRIGHT = "Copyright (c) 2004 Example Corp.";
  String VERSION = "$Id: StorageStream.java,v 1.14 2006/06/06 20:49:34 duser Exp $";

/* ****** All Stream Elements ****** */

  StorageStream copy() ;
  boolean isUpdateable();
  boolean isValid();

  // Fill out a page using this stream
  void applyToPage(ClipboardPage page) throws InvalidStreamError;

  // Fill out a string map using this stream
  void applyToStringMap(StringMap map) throws InvalidStreamError;
  // Fill out a page using this stream, and control when embedded streams will be expanded
  void applyToPage(ClipboardPage page, boolean expandStreams) throws InvalidStreamError ;

  /**
   * Moves properties out of the stream and into a regular, non-pageList ClipboardPropertyImpl
   * This significantly changes the calling instance of StorageStream, too.
   */
  void adoptList(ClipboardPropertyImpl stagingProperty, boolean isIndistinct) throws InvalidStreamError;

/* ****** Overall stream management  ****** */

  void expandAllToProperties(ClipboardPage intoPage) throws InvalidStreamError;

/* ****** Property Stream Elements  ****** */

  String getStringValue(String propertyName);
  boolean remove(String propertyName);
  /**
   * Expands one named element into intoPage; the boolean result reports the outcome.
   */
  boolean expandToProperty(ClipboardPage intoPage, String propertyName) throws InvalidStreamError;
  void addPropertyStreamElement(String elementName, String className, char mode, Object value, List substreams);
  void notePropertyNamed();
  boolean contains(String elementName);
  int size();

/* ****** Page Stream Elements ****** */

  int size(String elementName);

/* ****** The following methods apply to Property Stream Elements that represent single Pages  ****** */

  boolean isPage();
  boolean hasMessages() throws InvalidStreamError;
  boolean clearMessages(boolean recurse) throws InvalidStreamError;
  /**
   * The flag selects an estimate of in-use size rather than stored size.
   */
  int estimateDataSize(boolean operationTimeUsage);

/* ****** Probably confined to Page Stream Elements inside pageLists   ****** */

  char getVersion();
  /**
   * Allows callers to tell whether the stream must be rewritten, as when a sorted page list is
   * written back.
   */
  boolean hasStreamChanged();

/* ****** Conversions ****** */

  // Create brand new page from this StorageStream contents
  ClipboardPage toPage(boolean userMode) throws InvalidStreamError ;
  /** Create brand new page from this StorageStream contents */
  ClipboardPage toPage() throws InvalidStreamError;
  /**
   * Paired with getLength, which can report the used length rather than the array size.
   */
  byte[] getByteArray();
  int getLength();

/* ****** Inspectors  ****** */

  String getClassName(String elementName, String defaultValue);

  /**
   * Callers should check this before passing references that go beyond simple names.
   */
  boolean canHandleComplexReferences();
  Set keySet();
  char getMode(String elementName);
  String getAttribute(String elementName);
  String getAttribute(String attributeName, String elementName);
  String getMessages(String elementName);

}
