/*
 * Holds one garbage-collection event parsed from a Sun log: start offset, total and per-generation
 * heap sizes and durations, collector names, a major/minor flag and CMS phase times. The parser
 * fills it through setField, one call per mapped token, using the SunGCData codes, and the
 * GCDetail getters read the values back. SunGCParser pools instances: recycleGCEvent calls
 * cleanForReuse to zero the Sun-specific state before the object goes back into the pool, so a
 * reused event carries none of those values from its last use.
 */
package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.util.gc.GCDetail;

import java.util.Date;

public class SunGCDetail extends GCDetail implements SunGCData {
   public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: SunGCDetail.java,v 1.1 2007/02/05 16:40:59 devuser Exp $");

   /**
    * Generation indexes into the three gen_ arrays and GEN_DESC; the getGeneration getters accept
    * only these, and any other value throws ArrayIndexOutOfBoundsException.
    */
   public static final int GEN_YOUNG = 0;
   public static final int GEN_TENURED = 1;
   public static final int GEN_PERM = 2;
   public static final String[] GEN_DESC = {"Young", "Tenured", "Perm"};

   private double startTime = 0;   // Normally seconds since JVM start, but any format you prefer
   private double totalDuration = 0;
   private long totalInitHeap = 0;
   private long totalFinalHeap = 0;
   private long totalAvailableHeap = 0;
   /**
    * Each array is indexed by GEN_YOUNG, GEN_TENURED or GEN_PERM; cleanForReuse and toString loop
    * over exactly these three entries.
    */
   private double[] gen_duration = new double[3];
   private long[] gen_initHeap = new long[3];
   private long[] gen_finalHeap = new long[3];
   private long[] gen_avaliableHeap = new long[3];

   // Specific to Sun JVM Detail
   private String collectionType;
   private String youngCollector;
   private String tenuredCollector;
   /**
    * Only setField with TENURED_COLLECTION sets this; getCollectionType reports it as "major",
    * otherwise "minor".
    */
   private boolean tenuredCollection = false;

   /**
    * These phase times are filled only by setField and shown only by toString; no GCDetail getter
    * returns them.
    */
   private double cmsInitialMarkTime;
   private double cmsMarkTime;
   private double cmsPrecleanTime;
   private double cmsRemarkTime;
   private double cmsSweepTime;
   private double cmsResetTime;
   private double cmsOtherTime;

   /**
    * Access the internal Sun field type as defined in SunGCData
    */
   public static int getFieldType(String aFieldName) {
      // Linear search; because FIELD_DESCRS lists names in code order, the index found is the code
      // itself, e.g. "TOTAL_DURATION" gives 18. An unlisted name gives -1, which setField ignores,
      // and a null name throws NullPointerException.
      for (int i=0; i<FIELD_DESCRS.length; ++i) {
         if (aFieldName.equals(FIELD_DESCRS[i])) {
            return i;
         }
      }
      return -1;
   }

   private static String getFieldDesc(int aFieldType) {
      // Returns null for codes at or past the 27 table entries.
      if (aFieldType<FIELD_DESCRS.length) {
         return FIELD_DESCRS[aFieldType];
      } else {
         return null;
      }
   }

   /**
    * Resets everything setField can change; pattern and jvmVendor are left as they are because
    * populateEvent overwrites them each time a pooled detail is handed out.
    */
   protected void cleanForReuse() {
      this.startTime = 0;   // Normally seconds since JVM start, but any format you prefer
      this.totalDuration = 0;
      this.totalInitHeap = 0;
      this.totalFinalHeap = 0;
      this.totalAvailableHeap = 0;

      for (int i=0; i<3; ++i) {
         this.gen_duration[i] = 0;
         this.gen_initHeap[i] = 0;
         this.gen_finalHeap[i] = 0;
         this.gen_avaliableHeap[i] = 0;
      }

      // Specific to Sun JVM Detail
      collectionType = null;
      youngCollector = null;
      tenuredCollector = null;
      tenuredCollection = false;

      cmsInitialMarkTime = 0;
      cmsMarkTime = 0;
      cmsPrecleanTime = 0;
      cmsRemarkTime = 0;
      cmsSweepTime = 0;
      cmsResetTime = 0;
      cmsOtherTime = 0;

   }
   
   /**
    * Heap sizes are parsed with Integer.parseInt, so they must fit in an int even though the
    * fields are long; times use Double.parseDouble, and collector names are stored as given. A
    * malformed number throws NumberFormatException, and fields set by earlier calls stay set.
    */
   public void setField(int aFieldType, String aValue) throws NumberFormatException {
      switch (aFieldType) {
         case EVENT_TIME:
            startTime = Double.parseDouble(aValue);
            break;
         case YOUNG_GEN_COLLECTOR:
            youngCollector = aValue;
            break;
         case YOUNG_GEN_INITIAL_HEAP:
            gen_initHeap[GEN_YOUNG] = Integer.parseInt(aValue);
            break;
         case YOUNG_GEN_FINAL_HEAP:
            gen_finalHeap[GEN_YOUNG] = Integer.parseInt(aValue);
            break;
         case YOUNG_GEN_AVAILABLE_HEAP:
            gen_avaliableHeap[GEN_YOUNG] = Integer.parseInt(aValue);
            break;
         case YOUNG_GEN_DURATION:
            gen_duration[GEN_YOUNG] = Double.parseDouble(aValue);
            break;
         case TENURED_GEN_COLLECTOR:
            tenuredCollector = aValue;
            break;
         case TENURED_GEN_INITIAL_HEAP:
            gen_initHeap[GEN_TENURED] = Integer.parseInt(aValue);
            break;
         case TENURED_GEN_FINAL_HEAP:
            gen_finalHeap[GEN_TENURED] = Integer.parseInt(aValue);
            break;
         case TENURED_GEN_AVAILABLE_HEAP:
            gen_avaliableHeap[GEN_TENURED] = Integer.parseInt(aValue);
            break;
         case TENURED_GEN_DURATION:
            gen_duration[GEN_TENURED] = Double.parseDouble(aValue);
            break;
         case PERM_GEN_INITIAL_HEAP:
            gen_initHeap[GEN_PERM] = Integer.parseInt(aValue);
            break;
         case PERM_GEN_FINAL_HEAP:
            gen_finalHeap[GEN_PERM] = Integer.parseInt(aValue);
            break;
         case PERM_GEN_AVAILABLE_HEAP:
            gen_avaliableHeap[GEN_PERM] = Integer.parseInt(aValue);
            break;
         case PERM_GEN_DURATION:
            gen_duration[GEN_PERM] = Double.parseDouble(aValue);
            break;
         case TOTAL_INITIAL_HEAP:
            totalInitHeap = (Integer.parseInt(aValue));
            break;
         case TOTAL_FINAL_HEAP:
            totalFinalHeap = (Integer.parseInt(aValue));
            break;
         case TOTAL_AVAILABLE_HEAP:
            totalAvailableHeap = (Integer.parseInt(aValue));
            break;
         case TOTAL_DURATION:
            totalDuration = Double.parseDouble(aValue);
            break;
         case CMS_MARK_TIME:
            cmsMarkTime = Double.parseDouble(aValue);
            break;
         case CMS_PRECLEAN_TIME:
            cmsPrecleanTime = Double.parseDouble(aValue);
            break;
         case CMS_REMARK_TIME:
            cmsRemarkTime = Double.parseDouble(aValue);
            break;
         case CMS_SWEEP_TIME:
            cmsSweepTime = Double.parseDouble(aValue);
            break;
         case CMS_RESET_TIME:
            cmsResetTime = Double.parseDouble(aValue);
            break;
         case CMS_OTHER_TIME:
            cmsOtherTime = Double.parseDouble(aValue);
            break;
         case CMS_INITIAL_MARK_TIME:
            cmsInitialMarkTime = Double.parseDouble(aValue);
            break;
         // The value text is ignored; this code alone marks the event as a major collection.
         case TENURED_COLLECTION:
            tenuredCollection = true;
            break;
         // Unknown codes, including -1 from getFieldType, change nothing.
         default:
      }
   }

   /**
    * Builds a multi-line summary in a buffer from StringBufferFactory: totals, one tab-indented
    * line per generation, collector names, then CMS times. exchangeForString turns the buffer into
    * the result.
    */
   public String toString() {
      StringBuffer rBuf = StringBufferFactory.acquire(256);

      rBuf.append("Collection Type: ");
      rBuf.append(getCollectionType());
      rBuf.append(", startTime: " + startTime);
      rBuf.append(" initial heap: " + totalInitHeap);
      rBuf.append(" final heap: " + totalFinalHeap);
      rBuf.append(" available heap: " + totalAvailableHeap);
      rBuf.append(" duration: " + totalDuration);

      rBuf.append("\n");
      rBuf.append("Generational Info:");
      rBuf.append("\n");

      for (int i=0; i<3; ++i) {
         rBuf.append("\t" + GEN_DESC[i] + ": initial size: " + gen_initHeap[i] + " final size: " + gen_finalHeap[i]);
         rBuf.append(" avaliable: " + gen_avaliableHeap[i] + " duration: " + gen_duration[i] + "\n");
      }

      // Specific to Sun JVM GC Detail
      rBuf.append("young collector: ");
      rBuf.append(youngCollector);
      rBuf.append("\ntenured collector: ");
      rBuf.append(tenuredCollector);
      rBuf.append("\n");

      rBuf.append("[CMS:");
      rBuf.append(" initialMark:" + cmsInitialMarkTime);
      rBuf.append(" mark:" + cmsMarkTime);
      rBuf.append(" preclean:" + cmsPrecleanTime);
      rBuf.append(" remark:" + cmsRemarkTime);
      rBuf.append(" sweep:" + cmsSweepTime);
      rBuf.append(" reset:" + cmsResetTime);
      rBuf.append(" other:" + cmsOtherTime);
      rBuf.append("]");
      rBuf.append("\n");

      return StringBufferFactory.exchangeForString(rBuf);
   }

   //
   // GCDetail interface
   //
   public String getCollectionType() {
      if (tenuredCollection) {
         return "major";
      } else {
         return "minor";
      }
   }

   /**
    * Returns 0 whatever was parsed, as getMarkTime and getSweepTime also do.
    */
   public double getCompactTime() {
      return 0;
   }

   public double getDuration() {
      return totalDuration;
   }

   /**
    * Heap freed by the event, initial minus final total, e.g. 8192 - 3072 = 5120; the result is
    * negative if the heap grew.
    */
   public long getGarbageAmount() {
      return totalInitHeap - totalFinalHeap;
   }

   public double getMarkTime() {
      return 0;
   }

   public double getSweepTime() {
      return 0;
   }

   public String getVendor() {
      return jvmVendor;
   }

   public Date getEventTime(Date aJVMStart) {
      Calendar c = Calendar.getInstance();
      c.setTime(aJVMStart);
      // The cast drops fractional seconds, so a startTime of 12.9 adds 12 seconds to aJVMStart.
      c.add(Calendar.SECOND, (int)startTime);
      return c.getTime();
   }

   public double getStartTimeOffset() {
      return startTime;
   }

   public long getTotalInitialHeap() {
      return totalInitHeap;
   }

   public long getTotalFinalHeap() {
      return totalFinalHeap;
   }

   public long getTotalAvailableHeap() {
      return totalAvailableHeap;
   }

   public long getGenerationInitialHeap(int aGeneration) {
      return gen_initHeap[aGeneration];
   }

   public long getGenerationFinalHeap(int aGeneration) {
      return gen_finalHeap[aGeneration];
   }

   public long getGenerationAvailableHeap(int aGeneration) {
      return gen_avaliableHeap[aGeneration];
   }

   public double getGenerationDuration(int aGeneration) {
      return gen_duration[aGeneration];
   }

}
