/*
 * Declares the parsing entry points that fill a target ClipboardPage from input. XML can arrive as
 * a String, a Reader or a DOM Element. Structured input and delimited record streams come through
 * a Reader. The delimited forms return a boolean and can also take a header row count or a task
 * key.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.Reader;

import org.w3c.dom.Element;

public interface ParseUtils
{

  public static final String VERSION =
      ModuleVersion.register("$Id: ParseUtils.java 69724 2013-09-24 19:19:02Z DevUserB $");

  /**
   * The page name comes before the target page here, while the overload below takes it after the
   * target. Overloads are chosen by argument position, so a call must match the intended order.
   */
  public void parseXML(String aXML, String aPageClass, String aPage, ClipboardPage aTarget);

  public void parseXML(Reader aXML, String aPageClass, String aPage, ClipboardPage aTarget);

  public void parseXML(Element aXML, String aPageClass, String aPage, ClipboardPage aTarget);

  public void parseXMLUsingNewAssembly(String aXML, String aPageClass, String aPage, ClipboardPage aTarget);

  /**
   * Same argument types as the String form above, only reordered, so swapping the last two
   * arguments picks the other method.
   */
  public void parseXML(String aXML, String aPageClass, ClipboardPage aTarget, String aPage);

  public void parseXML(String aXML, String aPageClass, ClipboardPage aTarget);

  public void parseXML(Reader aXML, String aPageClass, ClipboardPage aTarget);

  public void parseXML(Element aXML, String aPageClass, ClipboardPage aTarget);

  /**
   * Support parsing structured inputs coming from a Reader source
   */
  public void parseStructured(Reader aInput, String aPageClass, ClipboardPage aTarget, ParameterPage aOriginalParameters);

  /**
   * Support parsing streaming record inputs coming from a Reader source.
   */
  public boolean parseDelimited(Reader aReader, String aPageClass, String aRecordKind, ClipboardPage aTarget, ParameterPage aOptions);

  /**
   * Alternate flavor allowing for a specified header row count
   */
  public boolean parseDelimited(Reader aReader, String aPageClass, String aRecordKind, ClipboardPage aTarget, ParameterPage aOptions,
                                int aHeaderRowCount);

  /**
   * Alternate flavor taking an additional string argument
   */
  public boolean parseDelimited(Reader aReader, String aPageClass, String aRecordKind, ClipboardPage aTarget, ParameterPage aOptions,
                                String aTaskKey);

}
