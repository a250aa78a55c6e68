/*
 * Carries eight class-loader figures and returns each unchanged through the ClassLoaderStatistics
 * getters. There are four class counts and four class sizes, each split into total, current,
 * invalidated and reload.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ClassLoaderStatisticsImpl implements ClassLoaderStatistics
{
   private static final String VERSION = ModuleVersion.register("$Id: ClassLoaderStatisticsImpl.java 16561 2011-11-02 14:00:45Z RobinHale $");

   /**
    * Every figure stays at 0 here, since the field initializers run and nothing overwrites them.
    */
   public ClassLoaderStatisticsImpl()
   {
      
   }
   
   /**
    * Values are stored as given. Nothing checks that they are non-negative or that current,
    * invalidated and reload stay within the total. The class extends nothing, so super() reaches
    * only the Object constructor.
    */
   public ClassLoaderStatisticsImpl(long aClassCountTotal,
         long aClassCountCurrent, long aClassCountInvalidated,
         long aClassCountReload, long aClassSizeTotal,
         long aClassSizeCurrent, long aClassSizeInvalidated,
         long aClassSizeReload)
   {
      super();
      mClassCountTotal = aClassCountTotal;
      mClassCountCurrent = aClassCountCurrent;
      mClassCountInvalidated = aClassCountInvalidated;
      mClassCountReload = aClassCountReload;
      mClassSizeTotal = aClassSizeTotal;
      mClassSizeCurrent = aClassSizeCurrent;
      mClassSizeInvalidated = aClassSizeInvalidated;
      mClassSizeReload = aClassSizeReload;
   
   }


   /**
    * The fields are package-private and not final, so code in this package can change them after
    * construction.
    */
   long mClassCountTotal = 0;


   long mClassCountCurrent = 0;


   long mClassCountInvalidated = 0;


   long mClassCountReload = 0;


   long mClassSizeTotal = 0;


   long mClassSizeCurrent = 0;


   long mClassSizeInvalidated = 0;


   long mClassSizeReload = 0;


   @Override
   public long getClassCountTotal() {
      return mClassCountTotal;
   }


   @Override
   public long getClassCountCurrent() {
      return mClassCountCurrent;
   }


   @Override
   public long getClassCountInvalidated() {
      return mClassCountInvalidated;
   }


   @Override
   public long getClassCountReload() {
      return mClassCountReload;
   }


   @Override
   public long getClassSizeTotal() {
      return mClassSizeTotal;
   }


   @Override
   public long getClassSizeCurrent() {
      return mClassSizeCurrent;
   }


   @Override
   public long getClassSizeInvalidated() {
      return mClassSizeInvalidated;
   }


   @Override
   public long getClassSizeReload() {
      return mClassSizeReload;
   }

}
