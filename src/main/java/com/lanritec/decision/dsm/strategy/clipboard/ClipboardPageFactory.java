package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface which defines methods to create {@link ClipboardPage} objects.
 */
public interface ClipboardPageFactory {
  /**
   * Registers this file's revision string with the module version registry when the interface is
   * initialised.
   */
  public static final String VERSION = ModuleVersion.register(
      "$Id: ClipboardPageFactory.java 196397 2016-06-07 19:38:32Z JohnSmith $");

  /**
   * Creates a new instance of a {@link ClipboardPage} object.
   *
   * @param pageClass 
          the page class
   * @param pageName 
          the page name
   * @param propertyInfoProvider 
          the property info provider
   * @return a new instance of a {@link ClipboardPage} object.
   */
  ClipboardPage createClipboardPage(String pageClass, String pageName,
      DSMPropertyInfoProvider propertyInfoProvider);

}
