package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Adds the autocomplete attributes to the dataSource tag; getTagNames is overridden, so this
 * handler answers only to acDataSource.
 */
public class AcDataSourceTagHandler extends DataSourceTagHandler
{

  private static final String VERSION =
      ModuleVersion.register("$Id: AcDataSourceTagHandler.java 69724 2013-09-24 19:19:02Z DevTwo $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

  public AcDataSourceTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our "special" tag
  private final String[] oTagNames =
  { "acDataSource" };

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
   * Handle the acDataSource tag. AcDataSource tag has same properties as DataSource plus extra ones
   * specific to AcDataSource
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
    String searchPropertyname = aTag.getAttributeVal("searchPropertyName");
    String maxResults = aTag.getAttributeVal("maxResults");
    String ignoreCase = aTag.getAttributeVal("ignoreCase");
    String partialSearch = aTag.getAttributeVal("partialSearch");
    String displayField = aTag.getAttributeVal("displayField");

    // At run time only the inherited handling runs; the attributes read above are used for
    // validation alone.
    if (getAssembler().isRuntime())
    {
      super.handleTag(aTag, aVisitor);
      return;
    }

    // At design time none of the dataSource attributes are validated and super.handleTag is not
    // called, so nested tags are not visited here.
    validateGeneralString(searchPropertyname);
    validateGeneralString(displayField);
    validateInteger(maxResults);
    validateBoolean(ignoreCase);
    validateBoolean(partialSearch);
  }
}
