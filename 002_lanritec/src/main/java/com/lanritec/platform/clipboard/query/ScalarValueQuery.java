package com.lanritec.platform.clipboard.query;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

/**
 * A query that takes a page, property type, and optional index as a parameter and returns a
 * converted version of the property's variant.
 * To prevent a report message in the case of a missing or unable to convert to the right type call
 * allowMissingPropertyException() on the query builder.
 */
public interface ScalarValueQuery {
	
  /**
   * The version string is registered with ModuleVersion when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ScalarValueQuery.java 0 2019-10-10 14:59:57Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

  /**
   * Run the query, returning an int
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  int resolveToInt(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The PublicAPI parameter itself is marked deprecated, so callers should not rely on it. The
   * type char states the property type, and index fills the open list positions.
   */
  int resolveToInt(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
  
  /**
   * Run the query, returning a double
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  double resolveToDouble(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The conversion follows the same rules as resolveToInt. A failure to convert adds a report
   * message unless allowMissingPropertyException was set on the builder.
   */
  double resolveToDouble(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
  
  /**
   * Run the query, returning a boolean
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  boolean resolveToBoolean(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The same PublicAPI and type rules apply here as in the int form.
   */
  boolean resolveToBoolean(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
  
  /**
   * Run the query, returning a bigdecimal
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  BigDecimal resolveToBigDecimal(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The return type is the ICU BigDecimal, not java.math.BigDecimal, so callers must convert the
   * result if they need the JDK type.
   */
  BigDecimal resolveToBigDecimal(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
  
  /**
   * Run the query, returning a string
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  String resolveToString(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The same PublicAPI and type rules apply here as in the int form.
   */
  String resolveToString(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
  
  /**
   * Run the query, returning a date
   * @param incomingPage the page object to use as the base for the search
   * @param type the property type
   * @param index index for searching page list arrays
   * @return the property converted to the requested type
   */
  @Deprecated
  Date resolveToDate(ClipboardPage incomingPage, char type, Object... index);

  /**
   * The result is a java.util.Date. The same PublicAPI and index rules apply here.
   */
  Date resolveToDate(@Deprecated PublicAPI PublicAPI, ClipboardPage incomingPage, char type, Object...  index);
    
  
}
