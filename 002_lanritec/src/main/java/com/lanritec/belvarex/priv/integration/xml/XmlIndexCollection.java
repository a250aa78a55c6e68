/*
 * Holds the finished index as two public maps keyed by property name, one for element contexts and
 * one for text values. An empty input map is swapped for a new one, and a non-empty one is kept by
 * reference.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class XmlIndexCollection
   implements Serializable
{
   private static final long  serialVersionUID = 1L;
   public static final String VERSION = ModuleVersion.register("$Id: XmlIndexCollection.java 0 2019-10-10 14:59:45Z - $");
   public Map<String, XmlIndex.ElementIndex>   oContexts;
   public Map<String, XmlIndex.TextValueIndex> oValues;
   
   /**
    * Both arguments must be non-null, since size() is called on each.
    */
   public XmlIndexCollection(Map<String, XmlIndex.TextValueIndex> aValues, Map<String, XmlIndex.ElementIndex> aContexts)
   {
      oContexts = aContexts.size() != 0 ? aContexts : new HashMap<String, XmlIndex.ElementIndex>();
      oValues = aValues.size() != 0 ? aValues : new HashMap<String, XmlIndex.TextValueIndex>();
   }
}
