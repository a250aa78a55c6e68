package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A dsField is checked only against its direct parent, unlike dsFields, which searches all of its
 * ancestors.
 */
public class DsFieldHandler extends WidgetTagHandler
{
  private static final String VERSION =
      ModuleVersion.register("$Id: DsFieldHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

  private static final String DSFIELDS_TAG = "dsFields";

  public DsFieldHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our "special" tag
  private final String[] oTagNames =
  { "dsField" };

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
   * Handle the dsField tag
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
    // The parent check and name validation happen only at design time; at run time the tag is
    // handled normally.
    if (getAssembler().isRuntime())
    {
      super.handleTag(aTag, aVisitor);
      return;
    }

    /* Make sure parent of dsField tag is dsFields tag */
    JSPNode parent = aTag.getParent();

    // Only the immediate parent counts, so a dsField wrapped in any other tag inside dsFields is
    // reported. The tag name comparison is case-sensitive.
    if (!(parent instanceof JSPNode.CustomTag)
        || !((JSPNode.CustomTag) parent).getShortName().equals(DSFIELDS_TAG))
    {
      // The problem is reported, but validation of the name still goes on below.
      addMessage("The DsField tag is only valid when it is nested within the dsFields tag");
    }

    String name = aTag.getAttributeVal("name");

    // name
    validateGeneralString(name);
  }

}
