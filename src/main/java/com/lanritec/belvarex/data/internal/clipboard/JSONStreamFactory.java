/*
 * Picks the JSON writer class for serializing a clipboard page, and parses JSON text into a
 * PropertyStream tree. Output happens during construction, because the JSONStream constructor it
 * reaches runs clipboardToXML against aTarget.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.Writer;

public class JSONStreamFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: JSONStream.java 205517 2016-07-27 12:06:03Z JaneDoe $");
  
  /**
   * withMetaData is checked first, so when both flags are true the metadata variant is returned
   * and valueListAsIndexBasedKeys has no effect.
   */
  static XMLStream getJSONStream(ClipboardPage aPage, String aReference,
                                         boolean aSortProperties, boolean aSerializeJavaProperties,
                                     boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, boolean aProcessRuleMessages, StringMap aOptions, boolean withMetaData, boolean valueListAsIndexBasedKeys) throws IOException
  {
    if (withMetaData)
      return new JSONStreamWithMetaData(aPage, aReference, aSortProperties, aSerializeJavaProperties,
         aExpandReferenceProperties, aExpandVirtualList, aTarget, aProcessRuleMessages, aOptions);
    else
      if (valueListAsIndexBasedKeys)
    {
      return new JSONStreamWithValueListAsIndexBased(aPage, aReference, aSortProperties, aSerializeJavaProperties,
            aExpandReferenceProperties, aExpandVirtualList, aTarget, aProcessRuleMessages, aOptions);
      }
      else
      {
        return new JSONStream(aPage, aReference, aSortProperties, aSerializeJavaProperties,
           aExpandReferenceProperties, aExpandVirtualList, aTarget, aProcessRuleMessages, aOptions);
      }
  }

  /**
   * aReference matters only when the JSON starts with '['; for example "[1,2]" with a null
   * reference becomes one list property named JSONArrayList. Malformed JSON surfaces as
   * InvalidStreamError from parseJSONStream.
   */
  static PropertyStream newJSONStream(String aJSON, String aReference, boolean writeMetaData) throws InvalidStreamError
  {
    if (aJSON == null)
    {
      throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.JSONStream", "newStream(String, StorageStream)",
                                   "null JSON string");
    }
    PropertyStream topStream = new PropertyStream();
    JSONStream jStream;
    // Both variants are built with aAssumeValid false, so every parsed stream gets mValidStatus 0.
    if(writeMetaData)
      jStream = new JSONStreamWithMetaData(topStream, false);
    else
      jStream = new JSONStream(topStream, false);

        // A top-level array is stored under aReference, or under "JSONArrayList" when no reference is given.
        jStream.mTopArrayName = (aReference == null || aReference.length() == 0) ? "JSONArrayList" : aReference;
        // The returned stream is the same object as topStream, which parsing fills in place.
        jStream.parseJSONStream(aJSON);

    return topStream;
  }
}
