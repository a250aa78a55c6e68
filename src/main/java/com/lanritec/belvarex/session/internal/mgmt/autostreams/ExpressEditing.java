/*
 * Helpers for editing a work object in place. getClassFromCurrentWorkObject reads the thread's
 * primary page and, given a property reference, the class of the embedded page that property
 * holds. setClassName changes a child page's class by writing its pxObjClass value and reports
 * whether anything changed.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IExpressEditing;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Express (runtime) editing helpers: the class of the work object being edited, or of a page
 * referenced from it, and setting the class of a page edited in place.
 */
public class ExpressEditing implements IExpressEditing
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The class of the page the reference names on the current work object (the primary page); a
   * blank reference gives the work object's own class, an absent page "".
   */
  @Override
  public String getClassFromCurrentWorkObject(PublicAPI aPublicApi, String aReference)
  {
    // There is no work object without a primary page, so every reference gives "".
    ClipboardPage workPage = aPublicApi.getPrimaryPage();
    if (workPage == null)
    {
      return "";
    }
    if (StringUtils.isBlank(aReference))
    {
      return workPage.getClassName();
    }
    // A leading dot is added when it is missing, so "Customer" and ".Customer" look up the same
    // property. A property that is missing, or that holds something other than a page, gives "".
    ClipboardProperty property = workPage.getIfPresent(aReference.startsWith(".") ? aReference : "." + aReference);
    if (property == null || !property.isPage())
    {
      return "";
    }
    return property.getPageValue().getClassName();
  }

  @Override
  public String getClassFromCurrentWorkObject(PublicAPI aPublicApi)
  {
    return getClassFromCurrentWorkObject(aPublicApi, null);
  }

  /**
   * Sets the class of the child page; false when the page or class is missing or the page already
   * has that class.
   */
  @Override
  public boolean setClassName(PublicAPI aPublicApi, ClipboardPage aChild, String aClassName)
  {
    // A missing page, a blank class or the same class writes nothing and returns false, so true
    // means the class actually changed.
    if (aChild == null || StringUtils.isBlank(aClassName) || aClassName.equals(aChild.getClassName()))
    {
      return false;
    }
    // The class is changed by overwriting pxObjClass directly; the other values on the page are
    // left as they are.
    aChild.putString("pxObjClass", aClassName);
    return true;
  }
}
