/*
 * Holds one class's load record for the ClassInfoEntry interface. The constructor copies name,
 * timestamps, file path and size, loader id, reload flags, counters and dependent-class list into
 * fields, and each getter returns its field unchanged. toString folds the counters into a one-line
 * summary.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.List;

public class ClassInfoEntryImpl implements ClassInfoEntry
{
   private static final String VERSION = ModuleVersion.register("$Id: ClassInfoEntryImpl.java 8634 2011-02-09 16:25:36Z LeeMorgan $");

   /** default constructor */
   public ClassInfoEntryImpl(){}

   /**
    * The Date and List arguments are stored as the same objects, not copies, so later changes made
    * by the caller show through the getters.
    */
   public ClassInfoEntryImpl(String aClassName, Date aUpdateDateTime, Date aFileModifyDateTime, String aFilePath, String aLoader,
                                   boolean aAutoReloadable, boolean aNoReload,
                                   long aNumLoads, long aNumPeeks, long aNumInvalidate, long aNumReload,
                                   long aFileSize, List aDependentClasses)
   {
      mClassName = aClassName;
      mUpdateDateTime = aUpdateDateTime;
      mFileModifyDateTime = aFileModifyDateTime;
      mFilePath = aFilePath;
      mLoader=aLoader;
      mAutoReloadable=aAutoReloadable;
      mNoReload=aNoReload;

      mNumLoads=aNumLoads;
      mNumPeeks=aNumPeeks;
      mNumInvalidate=aNumInvalidate;
      mNumReload=aNumReload;
      mFileSize=aFileSize;
      mDependentClasses=aDependentClasses;
   }
   
   /**
    * The fields are package-private and not final, so code in this package can fill an instance
    * made by the no-argument constructor. Until then, object fields stay null, flags false and
    * counters 0.
    */
   String mClassName = null;
   Date mUpdateDateTime = null;
   Date mFileModifyDateTime = null;
   String mFilePath = null;
   String mLoader = null;
   boolean mAutoReloadable = false;
   boolean mNoReload = false;
   long mNumLoads=0;
   long mNumPeeks=0;
   long mNumInvalidate=0;
   long mNumReload=0;
   long mFileSize=0;  
   List mDependentClasses = null;

   @Override
   public String getClassName()
   {
      return mClassName;
   }

   @Override
   public Date getUpdateDateTime()
   {
      return mUpdateDateTime;
   }

   /**
    * Returns the file modification time, not the value held in mUpdateDateTime.
    */
   @Override
   public Date getFileDateTime()
   {
      return mFileModifyDateTime;
   }

   @Override
   public String getFilePath()
   {
      return mFilePath;
   }
   
   @Override
   public long getFileSize()
   {
      return mFileSize;
   }

   @Override
   public String getLoaderID()
   {
      return mLoader;
   }


   @Override
   public boolean isAutoReloadable()
   {
      return mAutoReloadable;
   }


   @Override
   public boolean isNeverReloadable()
   {
      return mNoReload;
   }

   
   @Override
   public long getNumLoads()
   {
      return mNumLoads;
   }

   @Override
   public long getNumPeeks()
   {
      return mNumPeeks;
   }

   @Override
   public long getNumInvalidate()
   {
      return mNumInvalidate;
   }  
   

   @Override
   public long getNumReload()
   {
      return mNumReload;
   }

   @Override
   public List getDependentClasses()
   {
      return mDependentClasses;
   }
   
   @Override
   public String toString()
   {
      // Peeks are added to loads and reloads to invalidations. For example, 3 loads, 2 peeks, 1
      // invalidate, 0 reloads, a loader and 4 dependents give "Foo loads: 5 / invalidate: 1 /
      // loader? true / numdep: 4". A null list gives numdep: 0.
      return mClassName+" loads: "+(mNumLoads+mNumPeeks)+" / invalidate: "+(mNumInvalidate+mNumReload)+" / loader? "+(mLoader!=null)+" / numdep: "+(mDependentClasses==null?0:mDependentClasses.size());
   }

}
