package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * dsFields is valid anywhere below a dataSource or acDataSource tag, not only as a direct child.
 */
public class DsFieldsHandler extends WidgetTagHandler
{
  private static final String VERSION =
      ModuleVersion.register("$Id: DsFieldsHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

  private static final String DATASOURCE_TAG = "dataSource",
      ACDATASOURCE_TAG = "acDataSource";
  public DsFieldsHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our "special" tag
  private final String[] oTagNames =
  { "dsFields" };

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
   * Handle the dsFields tag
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
    if (getAssembler().isRuntime())
    {
      super.handleTag(aTag, aVisitor);
      return;
    }

    /* Make sure parent of dsFields tag is dataSource tag */
    boolean bFound = true;
    JSPNode parent = aTag.getParent();

    // The direct parent is checked first; if it is not a data source tag, the ancestor walk below
    // continues from that parent.
    if (!(parent instanceof JSPNode.CustomTag)
        || !(((JSPNode.CustomTag) parent).getShortName().equals(DATASOURCE_TAG) || ((JSPNode.CustomTag) parent)
            .getShortName().equals(ACDATASOURCE_TAG)))
    {
      bFound = false;
    }
    // trace up the ancestors looking for an enclosing dataSource or acDataSource tag
    if (!bFound)
    {
      // The walk stops at the root, whose parent is null. The first dataSource or acDataSource tag
      // found ends the search, and names are compared case-sensitively.
      while (parent.getParent() != null)
      {
        parent = parent.getParent();

        if ((parent instanceof JSPNode.CustomTag)
            && (((JSPNode.CustomTag) parent).getShortName().equals(DATASOURCE_TAG) || ((JSPNode.CustomTag) parent)
                .getShortName().equals(ACDATASOURCE_TAG)))
        {
          bFound = true;
          break;
        }
      }
    }

    if (!bFound)
    {
      addMessage("The DsFields tag is only valid when it is nested within the dataSource tag or acDataSource tag");
    }
  }
}
