package com.lanritec.belvarex.pub.runtime;

/**
 * Wrapper interface for a generated activity in the runtime.
 */
public interface Activity extends GeneratedJava
{
   /**
    * Interface fields are implicitly public, static and final.
    */
   static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Activity.java 69724 2013-09-24 19:19:02Z SamPoe $");

   /**
     * Executes the activity.
     */
   public void perform();
}
