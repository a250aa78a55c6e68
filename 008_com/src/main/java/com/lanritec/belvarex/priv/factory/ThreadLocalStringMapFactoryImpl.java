/*
 * Hands out reusable StringMap objects through one shared instance built in the static initializer
 * on top of AbstractThreadLocalObjectFactory. acquire and release cast and forward to the base
 * class's acquireObject and releaseObject, and the report and count methods forward as well. The
 * protected overrides newProduct and clearObject supply a fresh HashStringMap and empty a map
 * being returned. Callers reach the instance through getFactory, since the constructor is private.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StackFrameReport;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.ThreadLocalStringMapFactory;

public class ThreadLocalStringMapFactoryImpl extends AbstractThreadLocalObjectFactory
implements ThreadLocalStringMapFactory
{
   private static final String VERSION = ModuleVersion.register("$Id: ThreadLocalStringMapFactoryImpl.java 55345 2013-05-14 13:00:29Z MorganReed $");
   // ---------- static attributes ----------
   private static final LogHelper  oLog = new LogHelper(ThreadLocalStringMapFactoryImpl.class);

   private static final int RETAIN_MAX = 16;

   private static final ThreadLocalStringMapFactoryImpl  gStringMapFactory;
   
   static
   {
      gStringMapFactory = new ThreadLocalStringMapFactoryImpl();
   }

   // ---------- private instance constructor ----------
   
   private ThreadLocalStringMapFactoryImpl()
   {
      // The name "StringMap", the limit of 16 and the false flag are handed to the base class,
      // which decides how they are used.
      super("StringMap", RETAIN_MAX, false, oLog);
   }

   // ---------- public static methods ----------
   
   public static final ThreadLocalStringMapFactory getFactory()
   {
      return gStringMapFactory;
   }
   
   // ---------- implement ThreadLocalStringMapFactory methods ----------
   
   public StringMap acquire()
   {
      // Goes through the static instance instead of this; with a private constructor and only one
      // instance ever made, both are the same object.
      StringMap ecRef = (StringMap)gStringMapFactory.acquireObject();
      return ecRef;
   }

   public String getReport()
   {
      return gStringMapFactory.report();
   }
   
   public StackFrameReport getReportDTO()
   {
      return gStringMapFactory.reportDTO();
   }
   
   public void updateGlobalCountsForThread()
   {
      gStringMapFactory.updateGlobalCounts();
   }

   public void release(StringMap aChainRef)
   {
      gStringMapFactory.releaseObject(aChainRef);
   }
   
   /**
    * The unchecked cast means anything other than a StringMap handed back here fails with a
    * ClassCastException.
    */
   protected void clearObject(Object aBeingReturned)
   {
      ((StringMap)aBeingReturned).clear();
   }
   
   protected Object newProduct()
   {
      return new HashStringMap();
   }
}
