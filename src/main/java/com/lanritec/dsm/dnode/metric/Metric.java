/*
 * Groups attributes under a metric name in a LinkedHashMap keyed by attribute name, so lookups go
 * by name and iteration follows insertion order; MetricUtils walks getAttributes in that order to
 * lay out one row per attribute.
 */
package com.lanritec.dsm.dnode.metric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A named metric made of attributes, kept in the order they were added and looked up by name.
 */
public class Metric
{
   private final String name;
   /**
    * Re-adding a name replaces the attribute but keeps its first position, since LinkedHashMap
    * keeps insertion order when an existing key is put again.
    */
   private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

   public Metric(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Adds the attribute, replacing one of the same name.
    */
   public void addAttribute(Attribute attribute)
   {
      attributes.put(attribute.getName(), attribute);
   }

   public Attribute getAttribute(String attributeName)
   {
      return attributes.get(attributeName);
   }

   public Map<String, Attribute> getAttributes()
   {
      // The live map, not a copy: putting or removing through it changes this metric.
      return attributes;
   }

   public String[] getAttributeNames()
   {
      // A fresh array in insertion order; changing it leaves the metric alone.
      return attributes.keySet().toArray(new String[0]);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof Metric)
      {
         Metric other = (Metric) obj;
         // Map equality ignores order, so two metrics with the same attributes added in different
         // orders are equal.
         return Objects.equals(name, other.name) && Objects.equals(attributes, other.attributes);
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(name, attributes);
   }
}
