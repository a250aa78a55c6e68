/*
 * Validates a listToList tag's attributes during generation and leaves runtime processing to the
 * inherited widget handling. handleTag reads seventeen attributes and sends them to four kinds of
 * checks: six show-action settings go through the local enumerated check, three flags through
 * validateBoolean, one count through validateInteger and seven text attributes through
 * validateGeneralString. The show-action check accepts one of four literal words, matched ignoring
 * case, or a reserved reference of kind 14 or 15. Each failing value is reported with addMessage.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ListToListHandler extends WidgetTagHandler
{
  private static final String VERSION =
      ModuleVersion.register("$Id: ListToListHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  /**
   * The four literal words accepted by validateShowAction; comparison ignores case, so "Button"
   * passes.
   */
  static final String SHOWACTION_NONE = "none";
  static final String SHOWACTION_BUTTON = "button";
  static final String SHOWACTION_CAPTION = "caption";
  static final String SHOWACTION_BOTH = "both";

  static final String BOOLEAN_TRUE = "true";
  static final String BOOLEAN_FALSE = "false";
  private static final long serialVersionUID = -3821703643118853118L;

  public ListToListHandler(StreamBuilderAssembler assembler)
  {
    super(assembler);
  }

  // Stuff to handle our special tags
  private final String[] oTagNames =
  { "listToList" };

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
   * Handle the List to List tag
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

    // At runtime no attribute is checked and the inherited handler processes the tag.
    if (getAssembler().isRuntime())
    {
      super.handleTag(aTag, aVisitor);
      return;
    }

    //Parameters:  ShowSortAction, ShowMoveAllAction, ShowRemoveAllAction, FirstTitle,
    //SecondTitle

    //parms to get
    String firstTitle = aTag.getAttributeVal("firstTitle");
    String secondTitle = aTag.getAttributeVal("secondTitle");
    String showMoveallAction = aTag.getAttributeVal("showMoveallAction");
    String showMoveAction = aTag.getAttributeVal("showMoveAction");
    String showRemoveAction = aTag.getAttributeVal("showRemoveAction");
    String showRemoveallAction = aTag.getAttributeVal("showRemoveallAction");
    String showMoveupdownAction = aTag.getAttributeVal("showMoveupdownAction");
    String showSortingAction = aTag.getAttributeVal("showSortingAction");
    String style = aTag.getAttributeVal("style");
    String visible = aTag.getAttributeVal("visible");
    String readOnly = aTag.getAttributeVal("readOnly");
    String sourceProperty = aTag.getAttributeVal("sourceProperty");
    String targetProperty = aTag.getAttributeVal("targetProperty");
    String maximumItemsInTarget = aTag.getAttributeVal("maximumItemsInTarget");
    String copyAllItems = aTag.getAttributeVal("copyAllItems");
    String displayProperty = aTag.getAttributeVal("displayProperty");
    String displayImageProperty = aTag.getAttributeVal("displayImageProperty");

    // All six show-action attributes share one rule, so a change to the accepted words applies to
    // each of them.
    validateShowAction(showMoveallAction);
    validateShowAction(showMoveAction);
    validateShowAction(showRemoveAction);
    validateShowAction(showRemoveallAction);
    validateShowAction(showMoveupdownAction);
    validateShowAction(showSortingAction);
    validateBoolean(visible);
    validateBoolean(readOnly);
    validateBoolean(copyAllItems);
    // maximumItemsInTarget is the only attribute validated as an integer.
    validateInteger(maximumItemsInTarget);
    validateGeneralString(firstTitle);
    validateGeneralString(secondTitle);
    validateGeneralString(style);
    validateGeneralString(sourceProperty);
    validateGeneralString(targetProperty);
    validateGeneralString(displayProperty);
    validateGeneralString(displayImageProperty);
  }

  /**
   * Unlike the enumerated checks in DataSourceTagHandler, there is no empty-string guard, so ""
   * reaches isReservedStringRef and, if that returns -1, fails all four literals and is reported.
   */
  private void validateShowAction(String aVal)
  {
    if (aVal != null && aVal != null && !isJSPExpression(aVal))
    {
      byte attType = getStreamTools().isReservedStringRef(aVal);

      // validation
      if (attType == -1)
      {

        // For example showSortingAction="Both" returns -1 and matches SHOWACTION_BOTH ignoring
        // case, so no message; "always" at -1 matches none and is reported.
        if (!aVal.equalsIgnoreCase(SHOWACTION_NONE)
            && !aVal.equalsIgnoreCase(SHOWACTION_BUTTON)
            && !aVal.equalsIgnoreCase(SHOWACTION_CAPTION)
            && !aVal.equalsIgnoreCase(SHOWACTION_BOTH))
        {
          addMessage("invalid value. Use \"none\", \"button\", \"caption\", \"both\", a parameter reference or a Save reference");
        }
      }
      else if (attType != 14
          && attType != 15)
      {
        // A reserved reference of any kind other than 14 or 15 is rejected with the same message
        // as a bad literal.
        addMessage("invalid value. Use \"none\", \"button\", \"caption\", \"both\", a parameter reference or a Save reference");
      }
    }
  }
}
