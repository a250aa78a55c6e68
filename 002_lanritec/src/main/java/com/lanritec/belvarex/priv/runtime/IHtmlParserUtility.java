/*
 * Declares HTML and text helpers that each take a String and return a String. getElementHtml also
 * takes an id, replaceContent takes a tag name and a prop, and clean takes an int depth.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IHtmlParserUtility
{
  public final static String VERSION = ModuleVersion.register("$Id: IHtmlParserUtility.java 0 2019-10-10 14:59:49Z - $");
  public final static String COPYRIGHT="Copyright (c) 2017  Example Software Ltd.";
  
  public String replaceContent(String html, String tagname, String prop);

  public String getElementHtml(String html, String id);
  
  public String decodeText(String text);

  public String clean(String html, int depth);

  public String cleanRTEContent(String htmlString);

}
