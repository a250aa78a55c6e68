/*
 * Holds one measurement of a metric: name, label and unit are fixed when built, while value and
 * healthCheckName can change afterwards. The shorter constructors fill in an empty unit and a null
 * value. MetricUtils writes these fields into a page row and runs the check named by
 * healthCheckName on the value.
 */
package com.lanritec.dsm.dnode.metric;

import java.util.Objects;

/**
 * One named value of a {@link Metric}, with a label and unit for display and, optionally, the
 * name of the health check that judges the value.
 */
public class Attribute
{
   private final String name;
   private final String label;
   private final String unit;
   /**
    * Mutable and part of equals and hashCode, so an attribute must not be changed while it sits in
    * a hash-based set or serves as a map key, or it can no longer be found there.
    */
   private Object value;
   /**
    * Null until set; MetricUtils runs no check for an attribute whose name here is null.
    */
   private String healthCheckName;

   public Attribute(String name, String label)
   {
      // With this constructor getUnit returns "" rather than null, and getValue returns null until
      // setValue is called.
      this(name, label, "");
   }

   public Attribute(String name, String label, String unit)
   {
      this(name, label, unit, null);
   }

   public Attribute(String name, String label, String unit, Object value)
   {
      this.name = name;
      this.label = label;
      this.unit = unit;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public String getLabel()
   {
      return label;
   }

   public String getUnit()
   {
      return unit;
   }

   public Object getValue()
   {
      return value;
   }

   public void setValue(Object value)
   {
      this.value = value;
   }

   public String getHealthCheckName()
   {
      return healthCheckName;
   }

   public void setHealthCheckName(String healthCheckName)
   {
      this.healthCheckName = healthCheckName;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof Attribute)
      {
         Attribute other = (Attribute) obj;
         return Objects.equals(name, other.name) && Objects.equals(label, other.label)
                  && Objects.equals(unit, other.unit) && Objects.equals(value, other.value)
                  && Objects.equals(healthCheckName, other.healthCheckName);
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(name, label, unit, value, healthCheckName);
   }

   @Override
   public String toString()
   {
      // Only name and value: an attribute named used with value 42 prints as used=42, leaving out
      // label, unit and check.
      return name + "=" + value;
   }
}
