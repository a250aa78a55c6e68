/*
 * Holds topic data deserialized by Jackson: a version number and a map from string keys to integer
 * lists. Equality and hashing cover both fields, so two instances are equal when their versions
 * and map contents match.
 */
package com.lanritec.dsm.kafka.impl.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TopicData {
   private final int version;
   private final Map<String, List<Integer>> partitions;

   @JsonCreator
   public TopicData(@JsonProperty("version") int version,
                    @JsonProperty("partitions") Map<String, List<Integer>> partitions) {
      this.version = version;
      this.partitions = partitions;
   }

   public int getVersion() {
      return version;
   }

   /**
    * Returns the stored map itself, so changes made through it show in this object.
    */
   public Map<String, List<Integer>> getPartitions() {
      return partitions;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof TopicData) {
         TopicData other = (TopicData) obj;
         return Objects.equals(this.version, other.version) && Objects.equals(this.partitions, other.partitions);
      }

      return false;
   }

   @Override
   public int hashCode() {
      return Objects.hash(version, partitions);
   }
}
