/*
 * Declares clipboard-page operations beyond the public ClipboardPage contract. These cover typed
 * reads through a PegaAPI and a reference string, data-size estimates, page flags (gateway,
 * async-loaded declare, special Java), page change indicators, bulk puts, and JSON export and
 * import with or without metadata. Two default methods let implementations ignore a SourceResolver
 * by forwarding to the overloads without one. The nested enums hold JSON formatting option names
 * and two date-time format choices.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public abstract interface PegaClipboardPage
extends ClipboardPage
{
  public static final String VERSION = ModuleVersion.register("$Id: PegaClipboardPage.java 0 2019-10-10 14:59:41Z - $");

  public abstract String getString(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract int getInteger(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract double getDouble(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract Date getDate(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract boolean getBoolean(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract BigDecimal getBigDecimal(PegaAPI aAPI, String aReference, boolean aFlag);

  public abstract int estimateDataSize();

  public abstract int estimateDataSize(Map aMap);

  public abstract boolean isGatewayPage();

  public abstract boolean isThisAnAsyncLoadedDeclarePage();

  public abstract void setIsThisAnAsyncLoadedDeclarePage(boolean aIsAsyncLoaded);

  public abstract ClipboardProperty getProperty(String aReference, boolean aFlag);

  public abstract void setAsSpecialJavaPage(boolean aIsSpecial, boolean aFlag);

  public abstract boolean isSpecialJavaPage();

  public abstract String getTenantId();

  public abstract Collection values(boolean aFlag);

  public abstract Collection values(boolean aFlag1, boolean aFlag2);

  public abstract IClipboardPageChangeIndicator getPageChangeIndicator(String aName);

  public abstract IClipboardPageChangeIndicator getPageChangeIndicator();

  public abstract IClipboardPageChangeIndicator attachPageChangeIndicator();

  public abstract void putAll(Map aValues, byte aMode, boolean aFlag, PegaClipboardPage aPage);

  public abstract String getJSON(StringMap aOptions);

  public abstract String getJSON(boolean aFlag, StringMap aOptions);
  
  public abstract String getJSONWithMetaData();
  
  /**
   * The default ignores srcResolver and returns exactly what getJSONWithMetaData() returns; an
   * implementation that needs the resolver must override this method.
   */
  default String getJSONWithMetaData(SourceResolver srcResolver)
  {
    return getJSONWithMetaData();
  }


  /**
   * The default discards srcResolver and delegates to the one-argument adopt, so any
   * InvalidStreamError comes from there.
   */
  default void adoptJSONObjectWithMetaData(String json, SourceResolver srcResolver) throws InvalidStreamError
  {
    adoptJSONObjectWithMetaData(json);
  }

  public abstract void adoptJSONObjectWithMetaData(String aJSON) throws InvalidStreamError;

  public abstract void adoptJSONArrayWithMetaData(String aJSON, String aName) throws InvalidStreamError;

  public abstract void convertISODateTimeToPegaInternalFormat();

  public abstract ClipboardProperty getIfPresent(String aReference, boolean aFlag1, boolean aFlag2);

  public abstract String getRawMessages();

  public abstract String getJSON(String aReference, boolean aFlag1, boolean aFlag2, boolean aFlag3);
  
  /**
   * The constants carry no data; code that stores or compares them by ordinal would change meaning
   * if they were reordered.
   */
  public static enum JsonFormatOptions
  {
      Encode, PropertyReference, DateTimeFormat, ALLOW_EMPTY_PROPERTIES, RenderNumericValues,ENCODE_WITH_METADATA,ValueListAsIndexBasedKeys, ExpandReferenceProperties;

    private JsonFormatOptions() {} }

  public static enum JsonDateTimeFormatOptions { PegaInternal,  ISO_8601;

    private JsonDateTimeFormatOptions() {}
  }
}
