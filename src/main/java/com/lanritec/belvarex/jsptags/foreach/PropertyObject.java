package com.lanritec.belvarex.jsptags.foreach;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspTagException;

/**
 * Iterates over the values of one clipboard property; a null property gives an empty iteration,
 * which callers use for references that cannot be resolved.
 */
public class PropertyObject extends IteratedObject
{
  private static final String VERSION = ModuleVersion.register("$Id: PropertyObject.java 493 2009-09-14 22:23:56Z userA $");

  ClipboardProperty mProperty;
  Iterator mIterator;

  /**
   * Constructor.
   *
   * @param aName                 Object name.
   * @param aPegaAPI              PegaAPI reference.
   * @param aNestedPage           Page holding the property, or null to resolve the name through aPegaAPI
   * @param aPropertyDefinitions  Property definitions keyed on property index, used to set lazy load entry codes
   * @throws JspTagException      Thrown if there is a problem constructing iterator.
   */

  PropertyObject(String aName, PegaAPI aPegaAPI, ClipboardPage aNestedPage, Map aPropertyDefinitions) throws JspTagException
  {
    String className = null;

    if (aNestedPage == null)
    {
      mProperty = aPegaAPI.getIfPresent(aName);

      if (mProperty != null)
      {
        // Without a nested page, the class name used for the definition key comes from the page
        // that owns the resolved property.
        className = mProperty.getParentPage().getClassName();
      }
    }
    else
    {
      mProperty = aNestedPage.getIfPresent(aName);
      className = aNestedPage.getClassName();
    }

    // Is this a property definition-driven clipboard prop?
    if (mProperty != null && aPropertyDefinitions != null)
    {
      // Unlike IteratedObject, the definition key here is built by buildPropDefIndex from the name
      // and the class.
      String indexName = PREngineProvider.getGen().getStreamTools().buildPropDefIndex(aName, className);
      LiteweightPropertyDefinition lwpd =
        (LiteweightPropertyDefinition)aPropertyDefinitions.get(indexName);

      // Yep; set lazy load code on ClipboardValue for the prop
      if (lwpd != null)
      {
        mProperty.setEntryCode(lwpd.getEntryCode());
      }
    }

    setIterator();
  }

  /**
   * Constructor.
   *
   * @param aProperty             ClipboardProperty.
   * @throws JspTagException      Thrown if there is a problem constructing iterator.
   */

  PropertyObject(ClipboardProperty aProperty) throws JspTagException
  {
    // Null is accepted and gives an empty iteration.
    mProperty = aProperty;
    setIterator();
  }

  /*
   * Establish iterator.
   */

  public void setIterator() throws JspTagException
  {
    if (mProperty != null)
    {
      mIterator = mProperty.iterator();
    }
  }

  @Override
  public boolean hasNext()
  {
    if (mIterator != null)
    {
      return mIterator.hasNext();
    }
    else
    {
      return false;
    }
  }

  @Override
  public ClipboardProperty next()
  {
    // Returns null rather than throwing when exhausted, so next can be called safely after hasNext
    // has become false.
    if (mIterator != null && mIterator.hasNext())
    {
      return (ClipboardProperty)mIterator.next();
    }
    else
    {
      return null;
    }
  }
}
