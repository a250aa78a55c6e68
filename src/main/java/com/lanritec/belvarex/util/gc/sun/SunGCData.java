/*
 * Assigns a fixed integer code to each value a Sun GC event can carry: event time, per-generation
 * and total heap sizes and durations, collector names, CMS phase times and a major-collection
 * flag. SunGCDetail.setField switches on these codes. getFieldType turns a name back into its code
 * by searching FIELD_DESCRS, so the codes double as indexes into that array.
 */
package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface SunGCData {

   String COPYRIGHT = "Copyright (c) 2007  Example Software Co.";
   String VERSION = ModuleVersion.register("$Id: SunGCData.java,v 1.1 2007/02/05 16:40:59 devuser Exp $");

   // Mainly for building Detail classes
   int EVENT_TIME = 0;
   int YOUNG_GEN_COLLECTOR = 1;
   int YOUNG_GEN_INITIAL_HEAP = 2;
   int YOUNG_GEN_FINAL_HEAP = 3;
   int YOUNG_GEN_AVAILABLE_HEAP = 4;
   int YOUNG_GEN_DURATION = 5;
   int TENURED_GEN_COLLECTOR = 6;
   int TENURED_GEN_INITIAL_HEAP = 7;
   int TENURED_GEN_FINAL_HEAP = 8;
   int TENURED_GEN_AVAILABLE_HEAP = 9;
   int TENURED_GEN_DURATION = 10;
   int PERM_GEN_INITIAL_HEAP = 11;
   int PERM_GEN_FINAL_HEAP = 12;
   int PERM_GEN_AVAILABLE_HEAP = 13;
   int PERM_GEN_DURATION = 14;
   int TOTAL_INITIAL_HEAP = 15;
   int TOTAL_FINAL_HEAP = 16;
   int TOTAL_AVAILABLE_HEAP = 17;
   int TOTAL_DURATION = 18;
   int CMS_MARK_TIME = 19;
   int CMS_PRECLEAN_TIME = 20;
   int CMS_REMARK_TIME = 21;
   int CMS_SWEEP_TIME = 22;
   int CMS_RESET_TIME = 23;
   int CMS_OTHER_TIME = 24;
   int CMS_INITIAL_MARK_TIME = 25;
   /**
    * setField never reads the text passed with this code; receiving the code at all marks the
    * event as major.
    */
   int TENURED_COLLECTION = 26;

   /**
    * Each name sits at the index equal to its constant, 0 to 26, which getFieldType relies on, so
    * a new field needs its name at the matching position.
    */
   String[] FIELD_DESCRS = {
      "EVENT_TIME",
      "YOUNG_GEN_COLLECTOR",
      "YOUNG_GEN_INITIAL_HEAP",
      "YOUNG_GEN_FINAL_HEAP",
      "YOUNG_GEN_AVAILABLE_HEAP",
      "YOUNG_GEN_DURATION",
      "TENURED_GEN_COLLECTOR",
      "TENURED_GEN_INITIAL_HEAP",
      "TENURED_GEN_FINAL_HEAP",
      "TENURED_GEN_AVAILABLE_HEAP",
      "TENURED_GEN_DURATION",
      "PERM_GEN_INITIAL_HEAP",
      "PERM_GEN_FINAL_HEAP",
      "PERM_GEN_AVAILABLE_HEAP",
      "PERM_GEN_DURATION",
      "TOTAL_INITIAL_HEAP",
      "TOTAL_FINAL_HEAP",
      "TOTAL_AVAILABLE_HEAP",
      "TOTAL_DURATION",
      "CMS_MARK_TIME",
      "CMS_PRECLEAN_TIME",
      "CMS_REMARK_TIME",
      "CMS_SWEEP_TIME",
      "CMS_RESET_TIME",
      "CMS_OTHER_TIME",
      "CMS_INITIAL_MARK_TIME",
      "TENURED_COLLECTION"
   };

}
