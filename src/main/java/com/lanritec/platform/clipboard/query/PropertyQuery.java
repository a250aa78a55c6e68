package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * A PropertyQuery acts as a resolver, resolving a clipboard page to the value of a property nested deep
 * within or referenced by the page. Rule-obj-method call will only be made as needed during the query's initial
 * exec.
 *
 */
@SuppressWarnings("squid:S1610")
public interface PropertyQuery {

  /**
   * A plain literal; nothing is registered with ModuleVersion for this interface.
   */
  public static final String VERSION = "$Id:$";

  /**
   * The first argument is the translatable context; the deprecated overload below resolves without
   * it by using the current thread requestor.
   */
  public ClipboardProperty resolve(PublicAPI aTranslatibleObject, ClipboardPage aPage, Object... params);

  /**
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param aPage the focal page.
   * @param params runtime parameters.
   * @return the ClipboardProperty.
   */
  @Deprecated
  public ClipboardProperty resolve(ClipboardPage aPage, Object... params);
}
