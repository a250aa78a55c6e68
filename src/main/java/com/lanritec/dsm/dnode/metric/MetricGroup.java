/*
 * Builds a tree of named metrics: each group keeps its metrics keyed by metric name and its child
 * groups keyed by group name, both in insertion order. toString renders the tree recursively,
 * indenting each level by three spaces and placing attributes one level below their metric. equals
 * and hashCode compare the name, the metrics and the children, recursing through child groups.
 */
package com.lanritec.dsm.dnode.metric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MetricGroup<T extends Metric>
{
   /**
    * Line separator used for every line that toString produces.
    */
   private static String EOL = "\r\n";
   private String name;
   private Map<String, T> metrics;
   private Map<String, MetricGroup<T>> childrenMetricGroup;

   public MetricGroup(String name)
   {
      this.name = name;
      // LinkedHashMap keeps insertion order, which fixes the output order of toString.
      this.metrics = new LinkedHashMap<String, T>(3);
      this.childrenMetricGroup = new LinkedHashMap<String, MetricGroup<T>>(3);
   }
   public void addMetric(T metric)
   {
      // A metric with an existing name replaces the earlier one and keeps that entry's original
      // position.
      metrics.put(metric.getName(), metric);
   }

   public T getMetricObject(String name)
   {
      return metrics.get(name);
   }

   public void addChildMetricGroup(MetricGroup<T> metricGroup)
   {
      // A child with the same name as an existing child replaces it.
      childrenMetricGroup.put(metricGroup.name, metricGroup);
   }
   public MetricGroup<T> getChildGroup(String group)
   {
      return childrenMetricGroup.get(group);
   }
   public Map<String, T> getMetrics()
   {
      // Returns the live map, so changes made through it alter this group.
      return metrics;
   }

   public Map<String, MetricGroup<T>> getChildrenMetricGroup()
   {
      return childrenMetricGroup;
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof MetricGroup) {
         MetricGroup<?> other = (MetricGroup<?>)obj;
         return Objects.equals(name, other.name) && Objects.equals(metrics, other.metrics)
                  && Objects.equals(childrenMetricGroup, other.childrenMetricGroup);
      } else {
         return false;
      }
   }
   @Override
   public int hashCode() {
      return Objects.hash(name, metrics, childrenMetricGroup);
   }

   @Override
   public String toString()
   {
      // StringBuffer(String) throws NullPointerException when name is null.
      StringBuffer buffer = new StringBuffer(name).append(EOL);
      addMetricGroup(this, buffer, 1);
      return buffer.toString();
   }

   private void addMetricGroup(MetricGroup<T> metricGroup, StringBuffer stringBuffer, int parentLevel)
   {
      Map<String, T> metrics = metricGroup.getMetrics();
      int childrenLevel = parentLevel + 1;
      // With the top group at level 1, its metrics get 3 spaces and their attributes 6; a child
      // group's name also gets 3, and its metrics get 6.
      String indent = new String(new char[parentLevel * 3]).replace('\0', ' ');
      String childIndent = new String(new char[childrenLevel * 3]).replace('\0', ' ');
      if (metrics != null && metrics.size() > 0)
      {
         for (Metric metric : metrics.values())
         {
            stringBuffer.append(indent).append(metric.getName()).append(EOL);
            for (Attribute attribute : metric.getAttributes().values())
            {
               stringBuffer.append(childIndent).append(attribute.getName()).append("=").append(attribute.getValue()).append(EOL);
            }
         }
      }
      for (MetricGroup<T> childGroup : metricGroup.getChildrenMetricGroup().values())
      {
         stringBuffer.append(indent).append(childGroup.getName()).append(EOL);
         // Recurses one level deeper for each child group.
         addMetricGroup(childGroup, stringBuffer, childrenLevel);
      }
   }
}
