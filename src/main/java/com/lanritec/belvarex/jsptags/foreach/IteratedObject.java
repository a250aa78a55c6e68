package com.lanritec.belvarex.jsptags.foreach;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ComplexParameterPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Map;

import javax.servlet.jsp.JspTagException;

/**
 * <p/>
 * This object is used by the ForEachTag to iterate over the specified property
 * reference. Iterations over object may be keyed specific enough to return only
 * a single property, keeping the code generic enough not to care if it is
 * getting an iteration or a specific keyed reference.
 */
public abstract class IteratedObject
{
  private static final String VERSION = ModuleVersion.register("$Id: IteratedObject.java 493 2009-09-14 22:23:56Z userA $");
  private PegaAPI mPegaAPI;
  private String mName;

  ClipboardPage mNestedPage;

  public abstract ClipboardProperty next();

  public abstract boolean hasNext();

  public PegaAPI getPegaAPI()
  {
    return mPegaAPI;
  }

  public void setPegaAPI(PegaAPI pPegaAPI)
  {
    mPegaAPI = pPegaAPI;
  }

  protected String getName()
  {
    return mName;
  }

  protected void setName(String pName)
  {
    mName = pName;
  }

  protected void setNestedPage(ClipboardPage pNestedPage)
  {
    mNestedPage = pNestedPage;
  }

  protected ClipboardPage getNestedPage()
  {
    return mNestedPage;
  }

  /**
   * Create an iterated object
   * @param aName     The reference of the object to iterate.
   * @param aPegaAPI  PegaAPI object
   * @param aPreviousProperty The property of the enclosing forEach or with tag, used to resolve $THIS
   *                          and references with a leading ".".
   * @param aPropertyDefinitions Property definitions keyed on property reference, used to set lazy load entry codes
   * @return Iterated object wrapper around the resolved page or property
   * @throws JspTagException if a referenced page cannot be found or $THIS is used without an enclosing tag
   */
  public static IteratedObject getInstance(String aName, PegaAPI aPegaAPI, ClipboardProperty aPreviousProperty, Map aPropertyDefinitions) throws JspTagException
  {
    ClipboardProperty prop = null;
    // Resolved once up front because the $SAVE, $THIS. and reserved-reference checks below all use
    // it.
    StreamTools streamTools = PREngineProvider.getGen().getStreamTools();

    //Account for $SAVEs in the names and resolve
    if (aName.startsWith("$") && aName.regionMatches(true, 0, "$SAVE", 0, "$SAVE".length()))
    {
      // $SAVE references are swapped for their saved value first, so every later branch sees the
      // resolved name.
      aName = streamTools.getSaved(aName, (StreamBuilderToolKit) aPegaAPI);
    }

    if (aName.startsWith("."))
    {
      //If we have a previous property, then we're appending this to it.  Otherwise, we're resolving a leading "."
      if (aPreviousProperty != null && aPreviousProperty.getName().length() > 0 && aPreviousProperty.getMode()=='S')
      {
        // Only a page-mode ('S') parent with a non-empty name can own the relative reference;
        // otherwise the leading "." resolves against the default context.
        return new PropertyObject(aName, aPegaAPI, aPreviousProperty.getPageValue(), aPropertyDefinitions);
      }
      return new PropertyObject(aPegaAPI.getIfPresent(aName));
    }

    if (aName.equalsIgnoreCase("$THIS"))
    {
      // we saw $this in an appropiate context so there must be a previous clipboard property
      // that we can iterate over.  If not, the caller failed to supply it.
      if (aPreviousProperty == null)
      {
        // Bare $THIS has no meaning without an enclosing forEach or with tag to supply the
        // property.
        throw new JspTagException(aName + " is not recognized as a valid reference when there is no parent forEach or with tag");
      }
      prop = aPreviousProperty;
    }
    else
    {
      //allow an interator to be created of Params if the clipboard is a complex param page.

      if (aName.regionMatches(true, 0, "PARAM.", 0, "PARAM.".length()))
      {
        ComplexParameterPage paramPage;

        try
        {
          // Only a ComplexParameterPage can hold nested properties, so any other parameter page
          // gives an empty iterator rather than an error.
          paramPage = (ComplexParameterPage)aPegaAPI.getParameterPage();
        }
        catch (ClassCastException ex)
        {
          return new PropertyObject(null);
        }

        // The substring keeps the leading ".", so "PARAM.Items" becomes ".Items", the relative
        // form the parameter page resolves.
        String propertyRef = aName.substring("PARAM.".length() - 1);
        return new PropertyObject(paramPage.getPropertyIfPresent(propertyRef));
      }

      if (aName.regionMatches(true, 0, "$THIS.", 0, "$THIS.".length()))
      {
        // we saw $this in an appropiate context so there must be a previous clipboard property
        // that we can iterate over.  If not, the caller failed to supply it.
        if (aPreviousProperty == null)
        {
          throw new JspTagException(aName + " is referenced via $this, however it is outside a forEach or with tag tag");
        }

        String propName = aName.substring("$THIS.".length());
        // The rest of the name after "$THIS." is looked up on the parent's page; a missing
        // property leaves prop null and ends in an empty iterator.
        prop = aPreviousProperty.getPageValue().getIfPresent(propName);

        // Is this a property definition-driven clipboard prop?
        if (prop != null && aPropertyDefinitions != null)
        {
          // Definitions for $THIS references are keyed on the parent page's class name plus the
          // property name, e.g. "Data-X.Items".
          LiteweightPropertyDefinition lwpd = (LiteweightPropertyDefinition)aPropertyDefinitions.get(aPreviousProperty.getPageValue().getClassName() + "." + propName);

          // Yep; set lazy load code on ClipboardValue for the prop
          if (lwpd != null)
          {
            prop.setEntryCode(lwpd.getEntryCode());
          }
        }
      }
      else
      {
        int dotIndex = aName.indexOf(".");

        // If it doesn't have a dot, treat it as a page reference;
        // the reserved primary page reference resolves to the primary page.
        if (dotIndex == -1)
        {
          ClipboardPage page = null;

          // Reserved-reference code 7 stands for the primary page, which is fetched directly
          // instead of being looked up by name.
          if (streamTools.isReservedStringRef(aName) == 7)
          {
            page = aPegaAPI.getPrimaryPage();

            if (page == null)
            {
              throw new JspTagException(aName + " failed to locate a primary page.");
            }
          }
          else
          {
            page = aPegaAPI.findPage(aName);

            if (page == null)
            {
              throw new JspTagException("No page named " + aName + " could be found.");
            }
          }
          return new PageObject(page);
        }

        // A dotted name that is not PARAM. or $THIS. is resolved against the clipboard as a full
        // reference.
        prop = aPegaAPI.getIfPresent(aName);

        // Is this a property definition-driven clipboard prop?
        if (prop != null && aPropertyDefinitions != null)
        {
          // Here the definitions map is keyed on the reference exactly as written, unlike the
          // $THIS. branch.
          LiteweightPropertyDefinition lwpd = (LiteweightPropertyDefinition)aPropertyDefinitions.get(aName);

          // Yep; set lazy load code on ClipboardValue for the prop
          if (lwpd != null)
          {
            prop.setEntryCode(lwpd.getEntryCode());
          }
        }
      }
    }

    // if we have a property that is not a page, return a property object
    // that contains that iterated object.
    if (prop != null && prop.getMode() != 'S')
    {
      return new PropertyObject(prop);
    }

    // a page property iterates over the page's entries; nothing found
    // yields an empty iterator.
    if (prop != null)
    {
      // A single page property is iterated over the properties of its page value.
      return new PageObject(prop);
    }
    return new PropertyObject(null);
  }
}
