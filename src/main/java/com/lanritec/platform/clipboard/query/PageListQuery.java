package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * A PageListQuery acts as a resolver, resolving a clipboard page to the value of a property nested deep
 * within or referenced by the page. Rule-obj-method call will only be made as needed during the query's initial
 * exec.
 *
 */
public interface PageListQuery {

  /**
   * A plain literal, unlike PageQuery, so loading this interface registers nothing with
   * ModuleVersion.
   */
  public static final String VERSION = "$Id:$";

  public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

  /**
   * Attempts to retrieve the ClipboardPage associated with the context on which the query is resolved.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param aPage the focal page.
   * @param params runtime parameters.
   * @return the ClipboardProperty.
   */
  @Deprecated
  public ClipboardProperty resolve(ClipboardPage aPage, Object... params);

  /**
   * Attempts to retrieve the ClipboardPage associated with the context on which the query is resolved.
   *
   * @param aDeprecated Not used anymore. Used the thread requestor.
   * @param aPage the focal page.
   * @param params runtime parameters.
   * @return the ClipboardProperty.
   */
  public ClipboardProperty resolve(@Deprecated PublicAPI aDeprecated, ClipboardPage aPage, Object... params);
}
