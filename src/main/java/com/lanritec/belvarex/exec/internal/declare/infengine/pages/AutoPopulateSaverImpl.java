/*
 * Two entry points. saveAutoPopulate maps a property on a step page to its source data page,
 * optionally gates the save on a when rule, builds a parameter page by resolving each configured
 * parameter against the property's parent page, and then calls the data page saver.
 * validateSavableAutoPopulateProperty walks a dotted property reference through embedded page
 * classes and returns an error message, or an empty string when the property's data page exists
 * and is savable. A single stateless instance serves every caller.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.AutoPopulateSaver;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;
import java.util.Map;

/**
 * Saves an auto-populated property like the data page it is sourced from. The property's
 * definition names the data page (pyDataObject) and how each of its parameters is taken
 * (pyDOParamList); the dictionary hands both out. The save itself is the data page's save
 * (DataPageSaver), with the parameters resolved against the page that holds the property.
 */
public class AutoPopulateSaverImpl implements AutoPopulateSaver
{
  public static final String VERSION = ModuleVersion.register("$Id: AutoPopulateSaverImpl.java $");

  private static final LogHelper oLog = new LogHelper(AutoPopulateSaverImpl.class);

  /**
   * Created eagerly when the class loads; because the constructor is private, getInstance is the
   * only way to reach it, and it keeps no per-call state.
   */
  private static final AutoPopulateSaverImpl gInstance = new AutoPopulateSaverImpl();

  private AutoPopulateSaverImpl()
  {
  }

  public static AutoPopulateSaver getInstance()
  {
    return gInstance;
  }

  public void saveAutoPopulate(PegaAPI aPegaAPI, ClipboardPage aStepPage, String aAutoPopulatePropertyName, boolean aWriteNow, String aWhenRule) throws Exception
  {
    ClipboardProperty property = aStepPage.getProperty(aAutoPopulatePropertyName);
    // The data page is looked up by the class of the property's parent page and the property's
    // bare name, not by the step page's class and the reference passed in.
    ClipboardPage owner = property.getParentPage();
    String propertyName = property.getName();
    Dictionary dictionary = aPegaAPI.getDictionary();
    String dataPage = dictionary.getDataObjectUsedIfAny(owner.getClassName(), propertyName);
    // This check runs before the when rule, so a property with no data page always throws, even
    // when the when rule would be false.
    if (dataPage == null)
    {
      throw new PRDeclarePageException("Property " + aAutoPopulatePropertyName + " is not auto-populated from a data page");
    }

    // A when rule, named in the step page's class, decides whether the save runs at all.
    if (!StringUtils.isBlank(aWhenRule))
    {
      StringMap whenKeys = new HashStringMap();
      whenKeys.putString("pxObjClass", "Rule-Obj-When");
      whenKeys.putString("pyClassName", aStepPage.getClassName());
      whenKeys.putString("pyBlockName", aWhenRule);
      if (!aPegaAPI.evaluateWhen(whenKeys))
      {
        if (oLog.isInfoEnabled())
        {
          oLog.info("Auto-populated property " + aAutoPopulatePropertyName + " not saved: when rule " + aWhenRule + " is false");
        }
        return;
      }
    }

    // A new parameter page is built on every call and holds only the parameters that resolve to a
    // non-null value.
    ParameterPage params = new ParameterPage();
    Map paramMap = dictionary.getDataObjectParamsIfAny(owner.getClassName(), propertyName);
    if (paramMap != null)
    {
      for (Iterator entries = paramMap.entrySet().iterator(); entries.hasNext();)
      {
        Map.Entry entry = (Map.Entry) entries.next();
        String value = resolveParameter(aPegaAPI, owner, (String) entry.getValue());
        // A null result leaves the parameter out rather than setting it empty. For example, a page
        // reference whose page is not found gives null and is dropped, while a "param." value with
        // no current parameter page gives "" and is kept.
        if (value != null)
        {
          params.putString((String) entry.getKey(), value);
        }
      }
    }
    PREngineProvider.getExec().getDataPageSaver().saveDataPage(aPegaAPI, dataPage, params, aWriteNow);
  }

  /**
   * A parameter of the source data page as the property's definition gives it: a relative
   * reference (".X") is read from the page holding the property, "param.X" from the current
   * parameter page, a quoted value is taken unquoted, "Page.X" is read from the named page, and
   * anything else literally.
   */
  private String resolveParameter(PegaAPI aPegaAPI, ClipboardPage aOwner, String aValue)
  {
    if (aValue == null)
    {
      return null;
    }
    // The checks run in order and the first match wins: ".City" is read from the owner page with
    // its leading dot kept.
    if (aValue.startsWith("."))
    {
      return aOwner.getStringIfPresent(aValue);
    }
    if (aValue.toLowerCase().startsWith("param."))
    {
      ParameterPage current = aPegaAPI.getParameterPage();
      // The prefix test ignores case, and substring(6) drops the six characters of "param.", so
      // "Param.CustomerID" reads CustomerID.
      return current == null ? "" : current.getString(aValue.substring(6));
    }
    // At least two characters are required so that a lone quote is not taken as quoted. Because
    // this test comes before the dot rule, a quoted "a.b" stays a literal rather than becoming a
    // page reference.
    if (aValue.length() > 1 && aValue.charAt(0) == '"' && aValue.charAt(aValue.length() - 1) == '"')
    {
      return StringUtils.unquote(aValue);
    }
    int dot = aValue.indexOf('.');
    // dot > 0 excludes a leading dot, which is handled above. For example, "Customer.Name" finds
    // page Customer and reads ".Name" with the dot kept; a missing page gives null.
    if (dot > 0)
    {
      ClipboardPage page = aPegaAPI.findPage(aValue.substring(0, dot));
      return page == null ? null : page.getStringIfPresent(aValue.substring(dot));
    }
    return aValue;
  }

  public String validateSavableAutoPopulateProperty(PegaAPI aPegaAPI, String aProperty, String aSrcContext, ClipboardProperty aPagesAndClasses) throws Exception
  {
    Dictionary dictionary = aPegaAPI.getDictionary();
    // Returns a message naming the first problem found, or an empty string when the property is
    // savable.
    String className = classOfContext(aSrcContext, aPagesAndClasses);

    // The property's own class is the class of the page that holds its last part: each page
    // property before it leads into its embedded class.
    String reference = aProperty.startsWith(".") ? aProperty : "." + aProperty;
    // A leading dot is added if absent, so "A.B" and ".A.B" split alike. For example,
    // ".Customer.Address(1).City" gives Customer, Address(1) and City, and the loop walks only the
    // first two.
    String[] parts = reference.substring(1).split("\\.");
    for (int i = 0; i < parts.length - 1; i++)
    {
      ClassInfo classInfo = dictionary.getClassInfo(className);
      // Subscripts are stripped before the lookup. A missing class or property stops the walk with
      // a message naming the class reached so far.
      ImmutablePropertyInfo info = classInfo == null ? null : classInfo.getImmutablePropertyInfo(stripSubscript(parts[i]));
      if (info == null)
      {
        return "Property " + aProperty + " is not defined in class " + className;
      }
      // Each step moves into the embedded page class, so City in the example above is checked in
      // the class of Address.
      className = info.getEmbeddedPageClass();
    }
    String propertyName = stripSubscript(parts[parts.length - 1]);
    String dataPage = dictionary.getDataObjectUsedIfAny(className, propertyName);
    if (dataPage == null)
    {
      return "Property " + aProperty + " is not auto-populated from a data page";
    }
    DeclarativePageDefinition def = ((IPRThread) aPegaAPI.getThread()).getDataPageDefinitionIfExists(dataPage);
    if (def == null)
    {
      return "Data page " + dataPage + " of property " + aProperty + " does not exist";
    }
    if (!def.isDataPageSavable())
    {
      return "Data page " + dataPage + " of property " + aProperty + " is not savable";
    }
    return "";
  }

  /**
   * The class of the source context: the class that the rule's pages and classes give for a page
   * of that name, else the context itself taken as a class name.
   */
  private String classOfContext(String aSrcContext, ClipboardProperty aPagesAndClasses)
  {
    // When the pages-and-classes list is null, the context itself is used as the class name.
    if (aPagesAndClasses != null)
    {
      for (Iterator entries = aPagesAndClasses.iterator(); entries.hasNext();)
      {
        ClipboardPage entry = ((ClipboardProperty) entries.next()).getPageValue();
        // Page names match ignoring case, and the first matching entry wins.
        if (aSrcContext.equalsIgnoreCase(entry.getString("pyPageName")))
        {
          return entry.getString("pyClassName");
        }
      }
    }
    return aSrcContext;
  }

  private static String stripSubscript(String aPart)
  {
    int paren = aPart.indexOf('(');
    // For example, "Address(1)" becomes "Address"; a part with no parenthesis is returned
    // unchanged.
    return paren < 0 ? aPart : aPart.substring(0, paren);
  }
}
