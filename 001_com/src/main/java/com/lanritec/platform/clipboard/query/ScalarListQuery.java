/*
 * Contract for a scalar-list query: resolve takes a clipboard page and runtime parameters and
 * returns the resulting ClipboardProperty.
 */
package com.lanritec.platform.clipboard.query;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public interface ScalarListQuery {

  public static final String VERSION = "$Id:$";

  public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

  public ClipboardProperty resolve(ClipboardPage aPage, Object... params);
}
