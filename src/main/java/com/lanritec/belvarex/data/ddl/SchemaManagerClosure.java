/*
 * Called back by the marshaller for each namespace it writes, and returns a fixed prefix for the
 * two known namespaces. Any other namespace keeps the marshaller's own suggestion, and a debug
 * line is logged through the owning manager's adapter.
 */
package com.lanritec.belvarex.data.ddl;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * The namespace prefix mapping a SchemaManager gives the JAXB marshaller
 * ("com.sun.xml.bind.namespacePrefixMapper") when it turns an introspected database into its
 * DOM: the schema namespace is written with the "pega" prefix, which the XPath expressions and
 * stylesheets use. The JAXB reference implementation takes the mapping only from a subclass of its
 * NamespacePrefixMapper.
 */
class SchemaManagerClosure extends NamespacePrefixMapper
{
  private final SchemaManager mManager;

  SchemaManagerClosure(SchemaManager aManager)
  {
    mManager = aManager;
  }

  public String getPreferredPrefix(String aNamespaceUri, String aSuggestion, boolean aRequirePrefix)
  {
    // The comparison is made from the constant side, so a null namespace URI falls through to the
    // suggestion instead of throwing.
    if (PegaNamespaceContext.NAMESPACE_URI.equals(aNamespaceUri))
    {
      return PegaNamespaceContext.PREFIX;
    }
    // The schema-instance namespace gets the conventional xsi prefix, which keeps type attributes
    // readable.
    if ("http://www.w3.org/2001/XMLSchema-instance".equals(aNamespaceUri))
    {
      return "xsi";
    }
    // Reaches the package-private mAdapter field of the manager, so this class must stay in the
    // same package as SchemaManager.
    mManager.mAdapter.logDebug("No prefix for namespace " + aNamespaceUri + ", using " + aSuggestion, null);
    return aSuggestion;
  }
}
