package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;
import com.lanritec.belvarex.pub.util.IStringBuilderFactory;

/**
 * A StringBuilderFactory references the official IStringBuilderFactory 
 * implementation.  
 * 
 * The factory itself checks to see if pooling is desired and uses that to set a 
 * built-in factory or an instance of a 
 * com.lanritec.belvarex.exec.internal.basic.ThreadLocalStringBuilderFactory.
 * 
 * Provides convenience acquire, release, and report methods.
 */


public class StringBuilderFactory
  {
    private static final String VERSION = ModuleVersion.register("$Id: StringBuilderFactory.java 65430 2013-08-09 21:37:08Z JordanQuill $");

    // ---------- Static Constants ----------

    private static final String PRODUCT_NAME = "StringBuilder";
    
    // ---------- Static Attributes ----------

    private static final LogHelper oLog = new LogHelper(StringBuilderFactory.class);

    //  This instance of ConfigSettings is used to know if we should pool.
    private static ConfigSettings config = null;
    
    //  This instance of StringBuilderFactory delegates calls here
    private static IStringBuilderFactory gFactoryInstance = new NonPooledStringBuilderFactory();
    
    // Indictor of whether attempt to initialize gFactoryInstance has occurred
    private static boolean wasInitialized = false;

    // ---------- Static Methods ----------
    
    // Attempt to load the real factory if that has not succeeded yet
    private static void checkInitialized()
    {
      // Read and written without synchronization, so two threads racing here may both run
      // initialize(); each run replaces gFactoryInstance, and callers may briefly hold builders
      // from different factories.
      if (!wasInitialized)
        {
          // Retried on every call until it succeeds, so during startup each acquire or release
          // pays for a failed reflective lookup.
          initialize();
        }
    }
    
    public static ConfigSettings getConfig()
      { return config; }
    
    //  This is what we use to know if we are pooling.
    //  When we are we'll initialize gFactoryInstance to the appropriate 
    //  implementation of IStringBuilderFactory otherwise we will default it to
    //  a non-pooling instance.
    private static void initialize()
    {
      try
      {
        // Loaded by name through reflection, so this class links even when the implementation is
        // not yet on the class path; a failure falls to the catch below.
        config = (ConfigSettings) Class.forName("com.lanritec.belvarex.exec.internal.basic.ConfigSettingsImpl")
                                       .newInstance();
        
        if (config.usePooling())
          {
            // A StringBuilder from the previous factory that is released after this swap goes to
            // the new factory, which did not hand it out.
            gFactoryInstance = (IStringBuilderFactory) Class.forName("com.lanritec.belvarex.exec.internal.basic.ThreadLocalStringBuilderFactory")
                                                            .newInstance();
            if (oLog.isDebugEnabled())
              { oLog.debug("Using StringBuilderFactory -- pass through to ThreadLocalStringBuilderFactory"); }
          }
        else
          {
            // Be sure that we've got a non-pooling instance
            if (!(gFactoryInstance instanceof NonPooledStringBuilderFactory))
              {
                gFactoryInstance = new NonPooledStringBuilderFactory();
              }
            
            // Set the default array size.
            gFactoryInstance.setDefaultArraySize(config.getNonpoolDefaultArraySize());
            
            if (oLog.isDebugEnabled())
              { oLog.debug("Using StringBuilderFactory -- No pooling"); }
          }
        
        // Set only after every step above succeeded; any listed exception leaves it false so the
        // next call tries again.
        wasInitialized = true;
      }
      catch (NoClassDefFoundError | ClassNotFoundException | IllegalAccessException |
          InstantiationException | ExceptionInInitializerError | NullPointerException e)
      {
        if (oLog.isDebugEnabled())
          { oLog.debug("Exception in StringBuilderFactory setFactoryInstance (this is normal during node startup): " +
                         e.getClass().getName() + " : " + e.getMessage()); }
        
        // Resets config so getConfig() never returns a settings object whose initialization failed
        // part way.
        config = null;
        wasInitialized = false;
      }
    }
    
    //
    //  StringBuilder Instance management
    //
    
    public static StringBuilder acquire()
      { checkInitialized(); return gFactoryInstance.acquire(); }
    
    public static StringBuilder acquire(int requested)
      { checkInitialized(); return gFactoryInstance.acquire(requested); }
    
    /**
     * Always returns true, whatever the delegate did with the builder.
     */
    public static boolean release(StringBuilder stringBuilder)
      { checkInitialized(); gFactoryInstance.release(stringBuilder); return true;}
    
    public static boolean release(StringBuilder stringBuilder, boolean report)
      { checkInitialized(); gFactoryInstance.release(stringBuilder, report); return true;}
    
    public static String exchangeForString(StringBuilder stringBuilder)
      { checkInitialized(); return gFactoryInstance.exchangeForString(stringBuilder);}
    
    public static String exchangeForString(StringBuilder stringBuilder, boolean report)
      { checkInitialized(); return gFactoryInstance.exchangeForString(stringBuilder, report);}
    
    //  Management report
    public static String getReport()
      { return gFactoryInstance.getReport(); }
    
    public static StringBuilderFactoryReport getReportDTO()
      { return gFactoryInstance.getReportDTO(); }
    
  }
