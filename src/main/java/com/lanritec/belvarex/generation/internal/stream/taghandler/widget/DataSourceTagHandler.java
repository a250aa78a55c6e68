/*
 * Checks a dataSource tag's attributes at generation time and reports bad values through
 * addMessage; at runtime it hands the tag to the inherited widget handling instead. handleTag
 * reads seven attributes and routes each to a validator: general strings, booleans, and the two
 * enumerated checks defined here for type and outputType. Both enumerated checks follow one
 * pattern: a value that isReservedStringRef returns as -1 must match one of the listed constants
 * ignoring case, while any other result must be kind 14 or 15.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DataSourceTagHandler extends WidgetTagHandler
{

  private static final String VERSION =
      ModuleVersion.register("$Id: DataSourceTagHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

  public DataSourceTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our "special" tag
  private final String[] oTagNames =
  { "dataSource" };

  /**
   * Literal values accepted for the type attribute; comparison ignores case, so "activity" also
   * passes.
   */
  static final String TYPE_ACTIVITY = "Activity";
  static final String TYPE_CLIPBOARDPAGE = "ClipboardPage";

  /**
   * Literal values accepted for outputType, also compared ignoring case, so "None" in the message
   * and "none" here both match.
   */
  static final String OUTPUTTYPE_JSON = "Json";
  static final String OUTPUTTYPE_XML = "XML";
  static final String OUTPUTTYPE_NONE = "none";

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
   * Handle the DataSource tag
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
    // No attribute is validated on this path.
    if (getAssembler().isRuntime())
    {
      // this is where the usual handling happens
      super.handleTag(aTag, aVisitor);
      return;
    }

    // name, type, output type, clientcache, allfields, sourcename,
    // activityClassName

    String name = aTag.getAttributeVal("name");
    String type = aTag.getAttributeVal("type");
    String outputType = aTag.getAttributeVal("outputType");
    String sourceName = aTag.getAttributeVal("sourceName");
    String activityClassName = aTag.getAttributeVal("activityClassName");
    String clientCache = aTag.getAttributeVal("clientCache");
    String allFields = aTag.getAttributeVal("allFields");

    // Each validator runs in turn, so one tag can produce several messages.
    validateGeneralString(name);
    validateType(type);
    validateOutputType(outputType);
    validateGeneralString(sourceName);
    validateGeneralString(activityClassName);
    validateBoolean(clientCache);
    validateBoolean(allFields);
  }

  public void validateType(String aVal)
  {
    // Null values, JSP expressions and, in the inner test, the empty string are skipped, so an
    // absent or blank type is never reported.
    if (aVal != null && !isJSPExpression(aVal))
    {
      // validation
      if (aVal != null && aVal.length() > 0)
      {
        byte attType = getStreamTools().isReservedStringRef(aVal);

        // For "clipboardpage" the result is -1 and equalsIgnoreCase matches TYPE_CLIPBOARDPAGE, so
        // nothing is added; for "Page" at -1 neither constant matches and a message is added.
        if (attType == -1)
        {
          if (!aVal.equalsIgnoreCase(TYPE_ACTIVITY)
              && !aVal.equalsIgnoreCase(TYPE_CLIPBOARDPAGE))
          {
            addMessage("invalid value for type. Use \"Activity\", \"ClipboardPage\", a parameter reference or a Save reference");
          }
        }
        else if (attType != 14
            && attType != 15)
        {
          // A reserved reference of any kind other than 14 or 15 gets the same message as a bad
          // literal.
          addMessage("invalid value for type. Use \"Activity\", \"ClipboardPage\", a parameter reference or a Save reference");
        }
      }

    }
  }

  public void validateOutputType(String aVal)
  {
    // Same guards as validateType: null, JSP expressions and empty strings are not checked.
    if (aVal != null && !isJSPExpression(aVal))
    {
      if (aVal != null && aVal.length() > 0)
      {
        byte attType = getStreamTools().isReservedStringRef(aVal);

        // validation
        if (attType == -1)
        {
          // For example "json" at -1 matches OUTPUTTYPE_JSON and passes, while "text" at -1
          // matches none of the three and is reported.
          if (!aVal.equalsIgnoreCase(OUTPUTTYPE_JSON)
              && !aVal.equalsIgnoreCase(OUTPUTTYPE_XML)
              && !aVal.equalsIgnoreCase(OUTPUTTYPE_NONE))
          {
            addMessage("invalid value for output type. Use \"Json\", \"XML\", \"None\",a parameter reference or a Save reference");
          }
        }
        else if (attType != 14
            && attType != 15)
        {
          addMessage("invalid value for type. Use \"Activity\", \"ClipboardPage\", a parameter reference or a Save reference");
        }
      }
    }
  }

}
