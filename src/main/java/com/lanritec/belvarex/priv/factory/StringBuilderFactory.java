package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

/**
 * Holder class for StringBuilderFactory for pooling and unpooling
 */
public class StringBuilderFactory {

  /*=======================================*/
  /*    Static Constants and Variables     */
  /*=======================================*/
  public static final String COPYRIGHT = "Copyright (c) 2012 Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: StringBuilderFactory.java 0 2019-10-10 14:59:45Z - $");

  /*=======================================*/
  /*           Private Constants           */
  /*=======================================*/
  private static final String PRODUCT_NAME = "StringBuilder";
  private static final LogHelper oLog = new LogHelper(StringBuilderFactory.class);

  /*=======================================*/
  /*             Private Variables         */
  /*=======================================*/
  private static ConfigSettings config = null;

  // Non-pooled default used until initialization succeeds
  private static IStringBuilderFactory gFactoryInstance = new NonPooledStringBuilderFactory();
  
  private static boolean wasInitialized = false;
  
  /**
   * Initialization is retried on every call until it succeeds; the flag is not volatile and the
   * check is unsynchronized, so several threads may run initialize at once.
   */
  private static final void checkInitialized()
  {
	if (!wasInitialized)
		initialize();
  }
  
  
  /**
   * Null until initialize has succeeded, and reset to null after a failed attempt.
   */
  public static ConfigSettings getConfig()
  {
	return config;
  }
  
  private static final void initialize()
  {
      try {
    	  // The classes are loaded by name at run time; during node startup they may not be
    	  // loadable yet.
    	  config = (ConfigSettings) Class.forName("com.lanritec.belvarex.exec.internal.basic.ConfigSettingsImpl").newInstance();
    	  if (config.usePooling()) {
    		  gFactoryInstance = (IStringBuilderFactory) Class.forName("com.lanritec.belvarex.exec.internal.basic.ThreadLocalStringBuilderFactory").newInstance();
    	      if (oLog.isDebugEnabled()) {
    	        oLog.debug("Using StringBuilderFactory -- pass through to ThreadLocalStringBuilderFactory");        
    	      }
    	  } else {
    		  // Avoids replacing an existing non-pooled factory, so one already in use keeps its
    		  // state.
    		  if (!(gFactoryInstance instanceof NonPooledStringBuilderFactory))
    			  gFactoryInstance = new NonPooledStringBuilderFactory();
    		  gFactoryInstance.setDefaultArraySize(config.getNonpoolDefaultArraySize());
    	      if (oLog.isDebugEnabled()) {
    	        oLog.debug("Using StringBuilderFactory -- No pooling");        
    	      }
    	  }
    	  // Set only after the whole setup completes, so a failure partway through leaves the next
    	  // call to retry.
    	  wasInitialized = true;
      }
      catch(NoClassDefFoundError | ClassNotFoundException  |IllegalAccessException |InstantiationException | ExceptionInInitializerError | NullPointerException  e) {
    	  
    	// Expected during node startup, so only logged at debug level; initialization is retried on next use
         if (oLog.isDebugEnabled()) {
 	        oLog.debug("Exception in StringBuilderFactory setFactoryInstance (this is normal during node startup): " + e.getClass().getName() + " : "  + e.getMessage());        
 	      }
         // A failed attempt leaves the non-pooled default in place, so callers keep working
         // without pooling.
         config = null;
         wasInitialized = false;
      }
  }

  
  
  /*=======================================*/
  /*             Public Methods            */
  /*=======================================*/
  /**
   * Gets a StringBuilder from the pool
   * @return  the StringBuilder pulled out of the pool
   */
  public static StringBuilder acquire() 
  {
	checkInitialized();
    return gFactoryInstance.acquire(); 
  }

  /**
   * Gets a StringBuilder with capacity from the pool
   * @return - the stringBuilder pulled out of the pool
   */
  public static StringBuilder acquire(int requested)
  {
	  checkInitialized();
    return gFactoryInstance.acquire(requested);
  }

  /**
   * Returns a StringBuilder to the pool 
   * @param - the stringBuilder to be cleared and returned
   */
  public static boolean release(StringBuilder stringBuilder) 
  {
	  // Always returns true, whatever the underlying factory does with the builder.
	  checkInitialized();
      gFactoryInstance.release(stringBuilder);
      return true;
  }

  /**
   * Returns a StringBuilder to the pool - some log message has already been issued
   * @param - the stringBuilder to be cleared and returned
   */
  public static boolean release(StringBuilder stringBuilder, boolean report)
  {
	  checkInitialized();
      gFactoryInstance.release(stringBuilder, report);
      return true;
  }

  /**
   * @param stringBuilder
   */
  public static String exchangeForString(StringBuilder stringBuilder) 
  {
	  checkInitialized();
	  return gFactoryInstance.exchangeForString(stringBuilder);
  }

  /**
   *
   * @param stringBuilder
   * @param report - some log message has already been issued
   */
  public static String exchangeForString(StringBuilder stringBuilder, boolean report) 
  {
	  checkInitialized();
	  return gFactoryInstance.exchangeForString(stringBuilder, report);
  }
  
  /**
   * Verbose statistics about the pool expressed as a String 
   * @return the statistics as a String 
   */
  public static String getReport()
  {
	  // No initialization check here, so before the first acquire or release this reports on the
	  // non-pooled default.
	  return gFactoryInstance.getReport();
  }
  
  /**
   * Verbose statistics about the pool expressed as a DTO 
   * @return the statistics as a DTO
   */
  public static StringBuilderFactoryReport getReportDTO()
  {
      return  gFactoryInstance.getReportDTO();
  }   

}
