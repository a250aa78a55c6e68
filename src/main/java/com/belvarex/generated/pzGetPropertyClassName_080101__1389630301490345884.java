/*
 * Resolves the class that defines the last property in a dotted property reference. The starting
 * class is the primary page class when the reference begins with "." or no pages-and-classes list
 * is given. Otherwise it is the class of the longest page name in that list that prefixes the
 * reference, and that page name is cut off the reference. Each later segment except the last is
 * looked up in the dictionary and replaced by its embedded page class, so the result is the class
 * of the page that holds the final property.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;

public class pzGetPropertyClassName_080101__1389630301490345884 extends pega_uiengine_grid implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_grid.class);
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Argument 0 must be the parameter map; any other type fails with ClassCastException.
    final String pzReturnValue = pzGetPropertyClassName08_01_01((HashMap) aArgs[0]);

    return pzReturnValue;
  }
  
  public static final String pzGetPropertyClassName08_01_01(final HashMap paramsMap)
  {
    final PRThread thrHandle = ThreadContainer.get();
    final PublicAPI tools = thrHandle.getPublicAPI();
    
    String primaryPageClass = (String)paramsMap.get("primaryPageClass");
    String propertyName = (String)paramsMap.get("propertyName");
    ClipboardProperty pagesAndClasses = (ClipboardProperty)paramsMap.get("pagesAndClasses");
    
    String className = null;
    // An empty primary class or an empty property name yields null at once.
    if (("".equals(primaryPageClass)) || ("".equals(propertyName))) {
      return null;
    }
    
    String paramValue = propertyName;
    
    if ((propertyName.startsWith(".")) || (pagesAndClasses == null))
    {
      className = primaryPageClass;
    }
    else
    {
      Iterator pcIter = pagesAndClasses.iterator();
      
      String pgNameFromPnC = "";
      while (pcIter.hasNext()) {
        ClipboardPage pc = ((ClipboardProperty)pcIter.next()).getPageValue();
        String pyPagesAndClassesPage = pc.getStringIfPresent("pyPagesAndClassesPage");
        // Matching is a plain prefix test, so an entry "Order" also matches "OrderLine.Qty". The
        // length check below keeps the longest match: with entries "Order" and "OrderLine",
        // "OrderLine.Qty" takes the class of "OrderLine" and paramValue becomes ".Qty".
        if (propertyName.startsWith(pyPagesAndClassesPage))
        {
          String pyPagesAndClassesClass = pc.getStringIfPresent("pyPagesAndClassesClass");
          if (("".equals(pgNameFromPnC)) || (pyPagesAndClassesPage.length() > pgNameFromPnC.length()))
          {
            className = pyPagesAndClassesClass;
            pgNameFromPnC = pyPagesAndClassesPage;
          }
        }
      }
      // With no match, pgNameFromPnC stays "" and className stays null, and the reference has no
      // leading ".", so null is returned below.
      paramValue = paramValue.substring(pgNameFromPnC.length());
    }
    
    // A reference that names a page itself, such as "OrderLine", leaves paramValue empty and
    // returns that page's class directly.
    if (("".equals(className)) || (!paramValue.startsWith("."))) {
      return className;
    }
    
    String propValue = paramValue.substring(paramValue.indexOf(".") + 1);
    ClassInfo classInfo = tools.getDictionary().getClassInfo(className);
    // The last segment is never looked up. For ".Address.City" only "Address" is resolved, which
    // gives the embedded class of Address, the page that holds City. A segment the dictionary does
    // not know yields null.
    while (propValue.contains("."))
    {
      String propName = propValue.substring(0, propValue.indexOf("."));
      propValue = propValue.substring(propValue.indexOf(".") + 1);
      classInfo = tools.getDictionary().getClassInfo(className);
      ImmutablePropertyInfo propInfo = classInfo.getImmutablePropertyInfo(propName);
      if (propInfo == null) {
        return null;
      }
      className = propInfo.getEmbeddedPageClass();
    }
    
    return className;
  }
  
  private static final String[] pzMetadataString =
    { "pzGetPropertyClassName", 
    "RULE-UTILITY-FUNCTION GRID PZGETPROPERTYCLASSNAME #20180713T133337.766 GMT", "08-01-01", "20180713T133337.766 GMT", "Pega-UIEngine", 
    "Final" };
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }
}
