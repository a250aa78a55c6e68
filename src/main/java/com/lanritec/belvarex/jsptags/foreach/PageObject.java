package com.lanritec.belvarex.jsptags.foreach;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspTagException;

/**
 * Iterates over the properties of one clipboard page; a null page produces an empty iteration
 * rather than an error.
 */
public class PageObject extends IteratedObject
{
  private static final String VERSION = ModuleVersion.register("$Id: PageObject.java 31 2009-06-24 13:38:04Z userB $");
  Iterator mIterator;
  private ClipboardPage mThisClipboardPage;

  /**
   * Construct an Iterated Page Object.
   * 
   * @param aName           The page name, or the page property name within aNestedPage.
   * @param aPegaAPI        PegaAPI
   * @param aNestedPage     Page holding the page property, or null to look the page up by name
   * @throws JspTagException
   */
  PageObject(String aName, PegaAPI aPegaAPI, ClipboardPage aNestedPage) throws JspTagException
  {
    // With a nested page, a missing property leaves the page null, so the iteration is empty.
    if (aNestedPage != null)
    {
      ClipboardProperty prop = aNestedPage.getIfPresent(aName);
      if (prop != null)
      {
        mThisClipboardPage = prop.getPageValue();
      }
    }
    else
    {
      ClipboardPage page = aPegaAPI.getThread().getPage(aName);

      mThisClipboardPage = page;
    }
    
    setIterator();
  }

  /**
   * Construct an Iterated Page Object.
   * 
   * @param aProperty   The page property to iterate over.
   * @throws JspTagException
   */
  PageObject(ClipboardProperty aProperty) throws JspTagException
  {
    // aProperty must not be null; its page value is taken at construction time.
    mThisClipboardPage = aProperty.getPageValue();
    setIterator();
  }

  /**
   * Construct a Iterated Page Object.
   * 
   * @param aPage Page to iterator over.
   * @throws JspTagException
   */
  PageObject(ClipboardPage aPage) throws JspTagException
  {
    mThisClipboardPage = aPage;
    setIterator();
  }

  /**
   * Sets up the iterator over the page's entries.
   *
   * @throws JspTagException
   */
  public void setIterator() throws JspTagException
  {
    // A null page leaves mIterator null, and hasNext and next then report an empty iteration.
    if (mThisClipboardPage != null)
    {
      mIterator = mThisClipboardPage.entrySet().iterator();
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
    if (mIterator != null && mIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)mIterator.next();
      // Each entry key is looked up on the page, so the caller receives a ClipboardProperty rather
      // than the raw map value.
      return mThisClipboardPage.getProperty((String)entry.getKey());
    }
    else
    {
      return null;
    }
  }
}
