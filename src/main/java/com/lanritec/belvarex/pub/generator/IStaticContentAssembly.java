package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to define manipulation of static content to add to an assembled page
 *
 */
public interface IStaticContentAssembly
{
  String VERSION = ModuleVersion.register("$Id: IStaticContentAssembly.java 0 2019-10-10 14:59:55Z - $");
  String COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";

  void setApp(String app);

  void setPath(String path);

  /**
   * When set, the content is placed at the end instead of where it would normally go.
   */
  void setMoveToEnd(boolean moveToEnd);

  void setPrefixURL(String prefixURL);

  void addBundle(String expression);

  void addFile(String fileName);

  /**
   * Writes the bundles and files gathered through addBundle and addFile, so call it after those.
   */
  void emitContent();

  /**
   * This string is to be used to register the class on
   * the same for browser caching .. it will combine the access
   * date and package location info to make for a unique key
   */
  String getStaticVar();

}
