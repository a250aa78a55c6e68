/*
 * Declares one method that returns a ClipboardPage, given a PublicAPI handle, a property name, a
 * class name, a field title and an existing page.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IPropertyToFieldModelUtils
{
  public final static String VERSION = ModuleVersion.register("$Id: IPropertyToFieldModelUtils.java 0 2019-10-10 14:59:49Z - $");

  public ClipboardPage createFieldPage(PublicAPI pubApi, String propertyName, String className, String fieldTitle, ClipboardPage page);

}
