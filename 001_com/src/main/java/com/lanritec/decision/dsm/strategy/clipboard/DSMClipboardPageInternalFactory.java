/*
 * Supplies strategy-clipboard pages to code that depends on the ClipboardPageFactory contract:
 * each createClipboardPage call returns a new DSMClipboardPageInternal built from the given class,
 * name and property info provider.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class DSMClipboardPageInternalFactory implements ClipboardPageFactory {

  private static final String VERSION =
      ModuleVersion.register("$Id: DSMClipboardPageInternalFactory.java 196397 2016-06-07 19:38:32Z JohnSmith $");

  @Override
  public ClipboardPage createClipboardPage(String pageClass, String pageName,
      DSMPropertyInfoProvider propertyInfoProvider) {
    return new DSMClipboardPageInternal(pageClass, pageName, propertyInfoProvider);
  }
}
