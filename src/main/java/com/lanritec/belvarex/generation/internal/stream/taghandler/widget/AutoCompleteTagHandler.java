/*
 * Validates an autoComplete tag's attributes at generation time and adds a message for each value
 * that fails, while at runtime it only delegates to the inherited widget handling. handleTag reads
 * nine attributes and passes each to a validator. The name and value attributes get their own
 * checks here, which accept a plain literal or only certain reserved reference kinds returned by
 * isReservedStringRef. Null values and JSP expressions skip both of those checks.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

public class AutoCompleteTagHandler extends WidgetTagHandler
{

  private static final String VERSION =
      ModuleVersion.register("$Id: AutoCompleteTagHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

  public AutoCompleteTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our special tags
  private final String[] oTagNames =
  { "autoComplete" };

  /**
   * Method getTagNames.
   * 
   * @return String []
   */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  /**
   * Handle the AutoComplete tag
   * 
   * @param aTag
   *            the JSP tag currently being visited
   * @param aVisitor
   *            the generate visitor itself, which can invoke subhandlers
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor)
      throws JSPException
  {
    // At runtime nothing is validated; at generation time the parent handler is never called for
    // this tag.
    if (getAssembler().isRuntime())
    {
      super.handleTag(aTag, aVisitor);
      return;
    }

    String name = aTag.getAttributeVal("name");
    String value = aTag.getAttributeVal("value");
    String size = aTag.getAttributeVal("size");
    String highlight = aTag.getAttributeVal("highlight");
    String sendingTimeout = aTag.getAttributeVal("sendingTimeout");
    String typingTimeout = aTag.getAttributeVal("typingTimeout");
    String listingWidth = aTag.getAttributeVal("listingWidth");
    String minChars = aTag.getAttributeVal("minChars");
    String delimiter = aTag.getAttributeVal("delimiter");

    validateName(name);
    validateType(value);
    validateInteger(size);
    validateInteger(sendingTimeout);
    validateInteger(typingTimeout);
    // minChars is the only integer checked with the extra argument 0.
    validateInteger(minChars, 0);
    // listingWidth gets its own message in place of the default integer message.
    validateInteger(listingWidth,
        "Invalid value for listingWidth. Use a literal (ex: 200px), a parameter reference or a Save reference");
    validateGeneralString(delimiter);
    validateBoolean(highlight);
  }

  public void validateName(String aVal)
  {
    if (aVal != null && aVal != null && !isJSPExpression(aVal))
    {
      // A result of -1 is accepted as a plain literal; of the reserved kinds only 2 and 15 pass
      // here, so for example kind 14 is reported.
      byte attType = getStreamTools().isReservedStringRef(aVal);
      if (attType != -1
          && attType != 2
          && attType != 15)
      {
        addMessage("invalid value. Use a literal, a this name reference or a Save reference");
      }
    }

  }

  public void validateType(String aVal)
  {
    if (aVal != null && aVal != null && !isJSPExpression(aVal))
    {
      // Here -1, 3, 14 and 15 pass, so kind 2, which validateName accepts, is reported for the
      // value attribute.
      byte attType = getStreamTools().isReservedStringRef(aVal);
      if (attType != -1
          && attType != 3
          && attType != 15
          && attType != 14)
      {
        addMessage("invalid value. Use a literal, a this name reference, a parameter refernce or a Save reference");
      }
    }
  }

}
