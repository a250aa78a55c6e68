package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.generator.FUAListEntry;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.OSFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * A cache entry for one generated Java class. It holds the constructor, the keys and the rules the
 * class was built from, plus a pool of reusable instances. Setting mIdentifier to null marks the
 * entry disabled.
 */
public class FUAEntry
  implements MostRecentlyUsedEntry, FUAListEntry
{
  
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  
  /**
   *  Version of this file.
   */
  public static final String VERSION = ModuleVersion.register("$Id: FUAEntry.java,v 1.30 2007/03/23 21:16:00 builder Exp $");
  
  /**
   * the logger for this class.
   */
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.generator.FUAEntry.class);
  
  /**
   * flag for writing to VFS.
   */
  private static final boolean mUseVFS = PREnvironment.compilesUseVFS();
  
  // ---------------------------------------------------
  // Protected instance members.
  // Subclasses may access directly without synch, ie with care.
  //---------------------------------------------------

  /**
   * Fully qualified Java name (fqn).
   */
  protected String mIdentifier;

  /**
   * handle to constructor for this entry.
   */
  protected Constructor mCtor;

  /**
   * personal stream keyset for MRU entry/
   */
  protected String mPersonalKey;
  
  /**
   * Global stream keyset for MRU entry/
   */
  protected String mGlobalKey;
  
  /**
   * actual applies-to class name.
   */
  protected String mActualAppliesToClassName;
  
  /**
   * the rules used by this FUA entry.
   */
  protected String[] mRulesUsed;

  /**
   * how many times this entry was used.
   */
  protected int mUseCount;

  /**
   * the time this entry was accessed.
   */
  private long mLastUse;

  /**
   * Are we using a reloaded entry (loaded in startup).
   */
  private boolean mReloadedAtStartup;
  
  private ArrayList mInstances;
  
  
  /**
   * are we running using a reloaded entry?
   * @return boolean
   */
  boolean reloadedAtStartup()
  {
    return mReloadedAtStartup;
  }
  
  /**
   * take an instance from the pool, or create a new one.
   * @param aCaller Executable
   * @param aCtorArgs Object[]
   * @return (just the instance) or null
   * @throws IllegalAccessException - JVM
   * @throws InstantiationException - JVM
   * @throws InvocationTargetException - user's ctor
   */
  public Object getInstance(Executable aCaller, Object[] aCtorArgs)
        throws IllegalAccessException, InstantiationException, InvocationTargetException
  {
    // The pool is used under the entry lock, and the inner lock on mInstances is taken inside it.
    // The size is rechecked under that inner lock.
    Object anInstance = null;
    synchronized(this)
    {
      if(mInstances != null && !mInstances.isEmpty())
      {
        synchronized(mInstances)
        {
          int size = mInstances.size();
          if (size > 0) {
            // Taking from the end of the list avoids shifting elements, so the pool behaves as a
            // stack.
            anInstance = mInstances.remove(--size);
            if (anInstance instanceof FUAReusable) {
              ((FUAReusable)anInstance).cleanForReuse(aCaller);
            }
          }
        }
      }
    
    
      // With a disabled entry, where mCtor is null, and an empty pool, null is returned.
      if (anInstance == null)
      {
        if(mCtor != null)
        {
          ((PALCount)((PALImpl)aCaller.getThread().getPAL()).getStatVal(PALStatistic.oNewFUAInstances)).increment();
          anInstance = mCtor.newInstance(aCtorArgs);
        }
      }
    }
    return anInstance;
  }

  /**
   * return an instance to the pool.
   * @param aInstance GeneratedJava
   */
  public void addInstance(GeneratedJava aInstance)
  {
    synchronized(this)
    {
      if(mInstances == null)
      {
        mInstances = new ArrayList();
      }
      if(aInstance != null)
      {
        // Instances are cleaned with a null caller when returned, and cleaned again with the real
        // caller when taken out.
        if ( aInstance instanceof FUAReusable) {
          ( ( FUAReusable ) aInstance ).cleanForReuse( null );
        }

        mInstances.add(aInstance);
      }
    }
  }
    
  /**
   * set keys.
   * @param aGKey String
   * @param aPKey String
   */
  public void setKeys(String aGKey, String aPKey)
  {
    mGlobalKey = aGKey;
    mPersonalKey = aPKey;
  }

  /**
   * accessor for mPersonalKey.
   * @return mPersonalKey String
   */
  public String getPersonalKey()
  {
    return mPersonalKey;
  }

  /**
   * accessor for mGlobalKey.
   * @return mGlobalKey String
   */
  public String getGlobalKey()
  {
    return mGlobalKey;
  }

  /**
   * accessor for mActualAppliesToClassName.
   * @return String
   */
  public String getActualAppliesToClassName() {
    return mActualAppliesToClassName;
  }
  
  /**
   * accessor for mActualAppliesToClassName.
   * @param aActualAppliesToClassName String
   */
  public void setActualAppliesToClassName(String aActualAppliesToClassName) {
    mActualAppliesToClassName = aActualAppliesToClassName;
  }

  /**
   * The public constructor counts toward the cache entry total; the package constructor does not,
   * so callers using it account for the entry separately.
   */
  public FUAEntry()
  {
    FUACache.incEntryCount();
  }

  FUAEntry(String aJavaIdentifier, String aGlobalKey, String aActualAppliesToClassName, String[] aRulesUsed, Constructor aConstructor, boolean aReloadedAtStartup)
  {
    mIdentifier = aJavaIdentifier;
    mGlobalKey = aGlobalKey;
    mActualAppliesToClassName = aActualAppliesToClassName;
    mRulesUsed = aRulesUsed;
    mCtor = aConstructor;
    mReloadedAtStartup = aReloadedAtStartup;
  }
  
  public final String getIdentifier()
  {
    return mIdentifier;
  }

  public final String[] getRulesUsed()
  {
    return mRulesUsed;
  }

  public final int getRuleCount()
  {
    if (mRulesUsed == null)
    {
      return 0;
    }
    return mRulesUsed.length;
  }
  
  public final int getUseCount()
  {
    return mUseCount;
  }
  
  public final long getLastUse()
  {
    return mLastUse;
  }

  public synchronized void touch()
  {
    mLastUse = System.currentTimeMillis();
  }
  public long getAccessedTime()
  {
    return mLastUse;
  }

  public String toString()
  {
    StringBuffer string = StringBufferFactory.acquire();
    string.append(mIdentifier).append(":").append(getRuleCount()).append("(").append(mUseCount).append(")");
    return StringBufferFactory.exchangeForString(string);
  }

  /**
   * Disable this entry in the cache and delete its generated .class files,
   * and its .java file unless the cache is hackable.
   * @return true if entry was disabled.
   */
  public boolean disable()
  {
    String identifier = mIdentifier;
    if (identifier == null) // Already disabled
    {
      return false;
    }
    // Turns the dotted name into a relative path, e.g. "a.b.C" becomes "a/b/C" on Unix, for
    // locating the generated files.
    StringBuffer javaClassName = new StringBuffer(identifier);
    int pos = identifier.indexOf('.');
    if (pos > -1)
    {
      pos = javaClassName.length()-1;
      while (pos > -1) // Start scanning at the right
      {
        if (javaClassName.charAt(pos) == '.')
        {
          javaClassName.setCharAt(pos,File.separatorChar);  
        }
        pos--;
      }
    }
    boolean result = false;
    // Sync on self to disable and delete the class/java files
    synchronized(this)
    {
      // Files are deleted only if this call performed the disable, so a second disable() returns
      // false without touching the disk.
      result = disableKey();
      if (result)
      {
        if (mUseVFS)
        {
          PRFile javaClassFile = new PRFile (FUACache.getTempPathClasses() + javaClassName + ".class");
          if (!javaClassFile.delete())
          {
            oLog.warn("Could not delete '" + javaClassName + "' when its contributing rules were changed.");
          }
          // also delete contributing inner classes, if any.
          javaClassFile = new PRFile(FUACache.getTempPathClasses());
          try 
          {
            // Inner classes compile to names like "C$1.class" and are removed by pattern.
            OSFileUtils.deleteDirectory(javaClassFile, javaClassName + "$*.class", false);
          }
          catch (IOException ioEx)
          {
            oLog.warnForced("Unable to delete directory " + javaClassFile, ioEx);
          }

          // A hackable cache keeps the .java source so it can be edited and recompiled.
          if (!FUACache.isHackable())
          {
            PRFile javaSourceFile = new PRFile (FUACache.getTempPathSources() + javaClassName + ".java");
            if (!javaSourceFile.delete())
            {
              oLog.warn("Could not delete '" + javaClassName + "' when its contributing rules were changed.");
            }
          }
        }
        else
        {
          File javaClassFile = new File(FUACache.getTempPathClasses() + javaClassName + ".class");
          if (!javaClassFile.delete())
          {
            oLog.warn("Could not delete '" + javaClassName + "' when its contributing rules were changed.");
          }
          // also delete contributing inner classes, if any.
          javaClassFile = new File(FUACache.getTempPathClasses());
          try 
          {
            OSFileUtils.deleteDirectory(javaClassFile, javaClassName + "$*.class", false);
          }
          catch (IOException ioEx)
          {
            oLog.warnForced("Unable to delete directory " + javaClassFile, ioEx);
          }

          if (!FUACache.isHackable())
          {
            File javaSourceFile = new File(FUACache.getTempPathSources() + javaClassName + ".java");
            if (!javaSourceFile.delete())
            {
              oLog.warn("Could not delete '" + javaClassName + "' when its contributing rules were changed.");
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Disable this entry in the cache and invalidate its Java class.
   * @return true if entry was disabled.
   */
  public boolean disableKey()
  {
    String javaClassName = null;
    // Fields are cleared under the lock so concurrent callers see a single transition. The
    // decrement happens exactly once per entry.
    synchronized (this)
    {
      if (mIdentifier == null) // Already disabled
      {
        return false;
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("disabling "+mIdentifier);
      }
      if (mCtor != null)
      {
        javaClassName = mIdentifier;
      }
      mIdentifier = null;
      mCtor = null;
      mRulesUsed = null;
      FUACache.decEntryCount();
    }
    // Invalidate outside the sync block
    if (javaClassName != null) // Was disabled
    {
      FUACache.invalidate(javaClassName);
    }
    return true;
  }

  /**
   * Drop this entry from the cache.
   * @return boolean true if entry is dropped.
   */
  public boolean dropEntry()
  {
    return FUACache.dropEntryFromCache(this);
  }

  /**
   * Generate a clone that points to the same identifier, but still allows disabling independently.
   * @param aNewGlobalKey String new global key.
   * @return FUAEntry the cloned entry.
   */
  FUAEntry clone(String aNewGlobalKey)
  {
    FUAEntry theClone = new FUAEntry();
    theClone.mActualAppliesToClassName = mActualAppliesToClassName;
    theClone.mCtor = mCtor;

    theClone.mGlobalKey = aNewGlobalKey;
    theClone.mIdentifier = mIdentifier;
    theClone.mRulesUsed = mRulesUsed;
    
    return theClone;
  }
}
