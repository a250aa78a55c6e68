/*
 * Maps the one prefix to its namespace for XPath evaluation, so that expressions such as
 * //pega:table match the namespaced schema elements. It also answers for the reserved xml prefix.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Lets XPath expressions on the schema DOM name its elements with the "pega" prefix.
 */
public class PegaNamespaceContext implements NamespaceContext
{
  static final String PREFIX = "pega";
  static final String NAMESPACE_URI = "http://www.lanritec.com/prpc";

  public String getNamespaceURI(String aPrefix)
  {
    if (PREFIX.equals(aPrefix))
    {
      return NAMESPACE_URI;
    }
    if (XMLConstants.XML_NS_PREFIX.equals(aPrefix))
    {
      return XMLConstants.XML_NS_URI;
    }
    // Any other prefix resolves to no namespace, which is what the NamespaceContext contract asks
    // for an unbound prefix.
    return XMLConstants.NULL_NS_URI;
  }

  public String getPrefix(String aNamespaceURI)
  {
    return NAMESPACE_URI.equals(aNamespaceURI) ? PREFIX : null;
  }

  public Iterator<String> getPrefixes(String aNamespaceURI)
  {
    String prefix = getPrefix(aNamespaceURI);
    return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
  }
}
