/*
 * Holds the result of XmlIndex.Builder: text value mappings and element mappings, each keyed by
 * property name in a public map.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class XmlIndexCollection implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: XmlIndexCollection.java 62524 2013-07-19 07:15:15Z adoe $");

  public Map<String, XmlIndex.ElementIndex> oContexts;

  public Map<String, XmlIndex.TextValueIndex> oValues;


  public XmlIndexCollection(Map<String, XmlIndex.TextValueIndex> aValues,
                            Map<String, XmlIndex.ElementIndex> aContexts)
  {
    // Both arguments must be non-null, since size() is called on them. A non-empty map is stored
    // as given, not copied, and an empty map is replaced by a new HashMap.
    oContexts = aContexts.size() != 0 ? aContexts : new HashMap<String, XmlIndex.ElementIndex>();
    oValues = aValues.size() != 0 ? aValues : new HashMap<String, XmlIndex.TextValueIndex>();
  }
}
