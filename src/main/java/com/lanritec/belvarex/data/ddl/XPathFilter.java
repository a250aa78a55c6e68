/*
 * Holds one XPath string and builds filters from others, returning it unchanged from both
 * getFilterExpression and toString. The "except" and "tokenize" constructs used here are XPath
 * 2.0, so evaluation needs an XPath 2.0 processor.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.Collections;
import java.util.List;

/**
 * An XPath expression (with the "pega" prefix) that selects the schema objects a transformation
 * is to render. Several filters are joined with "intersect" by the SchemaManager.
 */
public class XPathFilter
{
  /** The user-defined functions: the routines of routine groups that carry a filter. */
  public static final XPathFilter RENDER_USER_DEFINED_FUNCTIONS = new XPathFilter("//pega:routineGroup[@filter]/*");

  private final String mExpression;

  public XPathFilter(String aExpression)
  {
    mExpression = aExpression;
  }

  public String getFilterExpression()
  {
    return mExpression;
  }

  /**
   * Selects every element the given filter does not select.
   */
  public static XPathFilter InverseFilter(XPathFilter aFilter)
  {
    return new XPathFilter("//* except (" + aFilter.getFilterExpression() + ")");
  }

  /**
   * Selects the objects whose comma separated schematype attribute names the given type.
   */
  public static XPathFilter GetSchemaTypeFilter(String aSchemaType)
  {
    return GetSchemaTypeFilter(Collections.singletonList(aSchemaType));
  }

  /**
   * Selects the objects whose comma separated schematype attribute names one of the given types.
   */
  public static XPathFilter GetSchemaTypeFilter(List<String> aSchemaTypes)
  {
    StringBuilder types = new StringBuilder();
    for (String type : aSchemaTypes)
    {
      if (types.length() > 0)
      {
        types.append(',');
      }
      types.append('\'').append(type).append('\'');
    }
    // The general "=" comparison matches when any token equals any listed type. An empty list
    // gives "()", which matches nothing. Tokens are not trimmed, so a schematype of "a, b" yields
    // " b".
    return new XPathFilter("//*[tokenize(@schematype, ',') = (" + types + ")]");
  }

  @Override
  public String toString()
  {
    return mExpression;
  }
}
