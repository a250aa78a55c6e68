/*
 * Supplies StringMap objects, made as HashStringMap, through a per-thread object factory base
 * class, and exposes them behind the ThreadLocalStringMapFactory interface. The private
 * constructor leaves gStringMapFactory as the only instance, reached through getFactory, and every
 * public method forwards to it. The base class calls newProduct for a fresh map and clearObject to
 * empty a map that is handed back. Its report, reportDTO and updateGlobalCounts supply the
 * statistics.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StackFrameReport;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.ThreadLocalStringMapFactory;

public class ThreadLocalStringMapFactoryImpl extends AbstractThreadLocalObjectFactory implements ThreadLocalStringMapFactory {

  /*=======================================*/
  /*    Static Constants and Variables     */
  /*=======================================*/
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ThreadLocalStringMapFactoryImpl.java 0 2019-10-10 14:59:45Z - $");

  /*=======================================*/
  /*           Static Variables            */
  /*=======================================*/
  private static final LogHelper oLog = new LogHelper(ThreadLocalStringMapFactoryImpl.class);

  /*=======================================*/
  /*           Private Constants           */
  /*=======================================*/
  private static final int RETAIN_MAX = 16;
  
  
  /*=======================================*/
  /*            Public Methods             */
  /*=======================================*/
  public static final ThreadLocalStringMapFactory getFactory() {return gStringMapFactory;}

  /**
   * Each instance method calls gStringMapFactory rather than this; since only one instance can
   * exist, both name the same object.
   */
  public StringMap acquire()
  {
    // The base factory returns Object, so this cast relies on newProduct producing a StringMap.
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
  
  /**
   * Return a StringMap to the factory
   * @param aChainRef
   */
  public void release(StringMap aChainRef)
  {
    // Once handed back, the map belongs to the factory again, and clearObject is the hook that
    // empties it.
    gStringMapFactory.releaseObject(aChainRef);
  }


  /*=======================================*/
  /*             Private Variables         */
  /*=======================================*/

  private static final ThreadLocalStringMapFactoryImpl gStringMapFactory = new ThreadLocalStringMapFactoryImpl();
  
  
  
  /*=======================================*/
  /*             Private Methods           */
  /*=======================================*/ 
  
  /**
   * Disallow allocation
   */
  private ThreadLocalStringMapFactoryImpl(){super("StringMap", RETAIN_MAX, false, oLog);}
  
  /*=======================================*/
  /*             Abstract Methods          */
  /*=======================================*/
  protected void clearObject(Object aBeingReturned)
  {
    ((StringMap)aBeingReturned).clear();
    
  }

  protected Object newProduct()
  {
    // The maps this factory hands out are made here, which is why the cast in acquire holds.
    return new HashStringMap();
  }
  
  

}
