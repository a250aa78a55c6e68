package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Map;

/**
 * <p>A parameter page whose content is a ClipboardPage, for parameters holding complex values that cannot be
 * simply represented by a String.
 */
public final class ComplexParameterPage extends ParameterPage
{
  /**
   * Registered when the class loads so its version can be reported at runtime.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ComplexParameterPage.java 69724 2013-09-24 19:19:02Z TerryNolan $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
  
  /**
   * Every read and write of this parameter page goes to this clipboard page, so values keep their
   * clipboard types instead of becoming strings.
   */
  private final ClipboardPage mContent;

  /**
   * Creates the content page through the given PegaStreamAPI, with no class name and no page name.
   * @param aPega The object used to create the ClipboardPage that holds the content of this parameter page.
   */
  public ComplexParameterPage( PegaStreamAPI aPega )
  {
    // Both the class name and the page name are null, so the content page is an unnamed page with
    // no class.
    mContent = aPega.createPage( null, null );
  }

  /**
   * Uses the given clipboard page as the content of this parameter page.
   * @param aPage The clipboard page to use as the content for this new 'parameter' page.
   */
  public ComplexParameterPage( ClipboardPage aPage )
  {
    // The given page is used as it stands, so changes made through this parameter page appear on
    // that page and the reverse.
    mContent = aPage;
  }
  
  /**
   * The clipboard page is handed to the inherited map logic as its backing storage.
   */
  @Override
  protected Map getContent()
  {
    return mContent;
  }

  /**
   * Returns the ClipboardProperty for the given reference if it is present on the content page.
   * @param aReference The property reference.
   * @return The property found on the content page for the reference.
   */
  public ClipboardProperty getPropertyIfPresent( String aReference )
  {
    // Looks up the reference without creating the property, so a missing name yields no new entry
    // on the page.
    return mContent.getIfPresent( aReference );
  }

  /**
   * Returns the entry stored under the given name on the content page.
   * @param aName The name to look up.
   * @return The value stored on the content page for the given name.
   */
  @Override
  public Object get( Object aName )
  {
    // Reads straight from the clipboard page, so the stored value comes back rather than a string
    // form of it.
    return getContent().get( aName );
  }
  
  /**
   * String values are stored through putString so they become clipboard string properties.
   */
  @Override
  public void define( String aName, String aValue )
  {
    ((ClipboardPage)getContent()).putString( aName, aValue );
  }

  /**
   * A property value is put under the name as it is, keeping its type on the page.
   */
  @Override
  public void define( String aName, ClipboardProperty aProperty )
  {
    put( aName, aProperty );
  }
}
