/*
 * Extends RestorableComponentFactory with two builders of ClipboardPage records for products, one
 * for hotfixes and one for ML products, each stamped with a status and an operator ID and name.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.RestorableComponentFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public abstract interface IRestorableComponentFactory extends RestorableComponentFactory
{
  public static final String VERSION = ModuleVersion.register("$Id: IRestorableComponentFactory.java 157150 2015-10-06 14:58:43Z ExampleUser $");

  /**
   * Unlike getMLProductPage, this also takes a description and a parent ID.
   */
  public abstract ClipboardPage getHotFixProductPage(String uniqueID, String productID, String productName, String productVersion, String description, String parentID, String status, String operatorID, String operatorName);

  public abstract ClipboardPage getMLProductPage(String uniqueID, String productID, String productName, String productVersion, String status, String operatorID, String operatorName);
}
