package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * HTML Parser Utility interface.
 * <!-- REGISTER_VERSION --><br>
 * $Id$
 */
public interface IHtmlParserUtility
{
  /**
   * Holds the value ModuleVersion.register returns for this file's revision string. Here it is the
   * bare keyword with no expanded revision.
   */
  static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Replaces the content of the matching elements with the given text and returns the modified
   * HTML string.
   * 
   * @param html
   *            Input HTML string to be modified
   * @param regEx
   *            Input expression like "span" or "div" selecting the elements whose contents are
   *            replaced with the text.
   * @param text
   *            Input String, text to replace with
   * @return Modified HTML response String
   */
  public String replaceContent(String html, String regEx, String text);

  /**
   * Returns the HTML of the given element from the source text.
   * 
   * @param html
   *            Input HTML string
   * @param elementName
   *            Name of the element to look for
   * @return Element HTML String
   */
  public String getElementHtml(String html, String elementName);

  /**
   * Decodes the given text.
   * 
   * @param scriptValue
   *            Input String which is to be decoded
   * @return Decoded value
   */
  public String decodeText(String scriptValue);

  /**
   * Cleans the HTML, keeping only allowed HTML elements.
   * 
   * @param html
   *            Input HTML string which needs to be cleaned.
   * @param dbParamsAllowedID
   *            ID of the configuration of allowed HTML
   * @return Cleaned HTML string
   */
  public String clean(String html, int dbParamsAllowedID);

  /**
   * Cleans an HTML content string of any unwanted tags or scripting stuff.
   * 
   * @param value
   *            string to be cleaned
   * @return Cleaned String
   */
  public String cleanRTEContent(String value);
}
