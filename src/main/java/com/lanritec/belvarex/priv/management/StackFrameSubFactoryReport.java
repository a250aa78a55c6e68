/*
 * Holds eight string values behind plain getters and setters with no validation, for Jackson JSON
 * output and Java serialization: a thread id, requested, created, reused, pool size, high-water
 * mark, pruned and target size.
 */
package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * NON_EMPTY has Jackson omit any property whose value is null or an empty string, so a report with
 * only threadId set serializes as a single field.
 */
@JsonInclude(value=JsonInclude.Include.NON_EMPTY)
public class StackFrameSubFactoryReport implements Serializable
{
   /**
    * With a fixed serialVersionUID, Java serialization matches fields by name across class
    * changes, so a field added later reads as null from older streams instead of failing.
    */
   private static final long    serialVersionUID = 6408939015198201531L;
   public final static String   COPYRIGHT        = "Copyright (c) 2017  Pegasystems Inc.";
   public final static String   VERSION          = ModuleVersion.register("$Id: StackFrameSubFactoryReport.java 0 2019-10-10 14:59:46Z - $");
   private final static LogHelper oLog =  new LogHelper(StackFrameSubFactoryReport.class);

   /**
    * Every value, counts included, is stored as a String, so no parsing, range or sign check
    * happens here.
    */
   private String         threadId;
   private String         requested;
   private String         created;
   private String         reused;
   private String         poolSize;
   private String         highWaterMark;
   private String         pruned;
   private String         targetSize;

   public String getThreadId()
   {
      return threadId;
   }

   public void setThreadId(String threadId)
   {
      this.threadId = threadId;
   }

   public String getRequested()
   {
      return requested;
   }

   public void setRequested(String requested)
   {
      this.requested = requested;
   }

   public String getCreated()
   {
      return created;
   }

   public void setCreated(String created)
   {
      this.created = created;
   }

   public String getReused()
   {
      return reused;
   }

   public void setReused(String reused)
   {
      this.reused = reused;
   }

   public String getPoolSize()
   {
      return poolSize;
   }

   public void setPoolSize(String poolSize)
   {
      this.poolSize = poolSize;
   }

   public String getHighWaterMark()
   {
      return highWaterMark;
   }

   public void setHighWaterMark(String highWaterMark)
   {
      this.highWaterMark = highWaterMark;
   }

   public String getPruned()
   {
      return pruned;
   }

   public void setPruned(String pruned)
   {
      this.pruned = pruned;
   }

   public String getTargetSize()
   {
      return this.targetSize;
   }

   public void setTargetSize(String targetSize)
   {
      this.targetSize = targetSize;
   }
}
