package com.lanritec.belvarex.engine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.HashsetOfString;

public class RuleAssemblyAliasCache
{
  /* *-----------------------------------------------------------------------
   * Constants
   * ------------------------------------------------------------------------ */
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion
          .register("$Id: RuleAssemblyAliasCache.java,v 1.5 2006/04/27 11:36:47 userB Exp $");

  /* *-----------------------------------------------------------------------
   * String Pool
   * ------------------------------------------------------------------------ */
  private static final int STRINGPOOL_SIZE = 1024;
  private static final int CACHE_SIZE = 2048;

  /**
   * Shared across all caches and guarded by its own monitor, so equal key strings resolve to one
   * instance.
   */
  private static HashsetOfString mStringPool = new HashsetOfString(STRINGPOOL_SIZE);

  /* *-----------------------------------------------------------------------
	 * Members
	 * ------------------------------------------------------------------------ */
  private final java.util.HashMap mAlias = new java.util.HashMap(CACHE_SIZE);
  private final java.util.HashMap mPurposes;


  /**
   * Constructor
   */
  public RuleAssemblyAliasCache() {
    // Purposes are expected to be fewer than aliases, so a smaller map is sized.
    mPurposes = new java.util.HashMap(CACHE_SIZE / 3);
  }


  /* *-----------------------------------------------------------------------
   * String Pool
   * ------------------------------------------------------------------------ */
  protected static String getPooledString(String aString) {
    // We must pool for performance reasons, keeping the key Strings with their
    //  long lifespan, minimizes string comparison penalties.
    String sCommon;
    // Get and add happen under one lock so two threads cannot pool different instances of equal
    // strings.
    synchronized (mStringPool) {
      sCommon = (String) mStringPool.get(aString);
      if (sCommon == null) {
        mStringPool.add(aString);
        sCommon = aString;
      }
    }
    return sCommon;
  }


  /* *----------------------------------------------------------------------*
   * FUNCTION: getAlias
   *
   * RETURNS:  String
   *
   * FUNCTION DESCRIPTION:
   * Returns the implementation name registered for the class name and purpose.
   *
   * -----------------------------------------------------------------------*/
  public String getAlias(String aClassName, String aPurpose) {
    // The key is "class.purpose"; a class name or purpose holding a dot could give the same key as
    // another pair.
    String sName = StringUtils.concat(0, aClassName, ".", aPurpose);
    synchronized (mAlias) {
      return (String) mAlias.get(sName);
    }
  }


  /* *----------------------------------------------------------------------*
   * FUNCTION: setAlias
   *
   * RETURNS:  void
   *
   * FUNCTION DESCRIPTION:
   * Registers the implementation name for the class name and purpose.
   *
   * -----------------------------------------------------------------------*/
  public void setAlias(String aClassName, String aPurpose, String aImplName)
  {
    String sCommon = getPooledString(StringUtils.concat(0, aClassName, ".", aPurpose));
    String sImplName = getPooledString(aImplName);
    String sPurpose = getPooledString(aPurpose);

    // Maintain associated purposes
    java.util.ArrayList sList;
    // The list is made under the map lock so that concurrent setAlias calls for one purpose share
    // a single list.
    synchronized (mPurposes) {
      sList = (java.util.ArrayList) mPurposes.get(sPurpose);
      if (sList == null) {
        sList = new java.util.ArrayList();
        mPurposes.put(sPurpose, sList);
      }
    synchronized (sList) {
      // Re-registering the same pair adds a duplicate entry to the list; clearAlias handles
      // repeated names.
      sList.add(sCommon);
    }

    // Maintain the key-value mapping table
    synchronized (mAlias) {
      mAlias.put(sCommon, sImplName);
    }
    }
  }


  /* *----------------------------------------------------------------------*
   * FUNCTION: clearAlias
   *
   * RETURNS:  void
   *
   * FUNCTION DESCRIPTION:
   * Removes all aliases registered for the purpose.
   *
   * -----------------------------------------------------------------------*/
  public void clearAlias(String aPurpose) {
    // Remove all class names associated with the purpose
    java.util.ArrayList sList;
    synchronized (mPurposes) {
      // Taken out of the map first so new setAlias calls for this purpose start a fresh list.
      sList = (java.util.ArrayList) mPurposes.remove(aPurpose);
    if (sList != null) {
      java.util.ArrayList sSources = new java.util.ArrayList();
      for (int i = 0; i < sList.size(); i++) {
        Object sName = sList.get(i);
        synchronized (mStringPool) {
          mStringPool.remove((String) sName);
        }
        Object sImplName = clearAlias(sName);
        // Implementation names are gathered once each, then dropped from the pool after all
        // aliases are gone.
        if ( sImplName != null && !sSources.contains(sImplName)) {
          sSources.add(sImplName);
        }
      }
      sList.clear();
      synchronized (mStringPool) {
        for (int i = 0; i < sSources.size(); i++) {
          mStringPool.remove((String) sSources.get(i));
        }
      }
    }
    }
  }


  /* *----------------------------------------------------------------------*
   * FUNCTION: clearAlias
   *
   * RETURNS:  String
   *
   * FUNCTION DESCRIPTION:
   * Removes a single alias and returns its implementation name.
   *
   * -----------------------------------------------------------------------*/
  private String clearAlias(Object aName) {
    synchronized (mAlias) {
      return (String)mAlias.remove(aName);
    }
  }

  /**
   * Get the total number of elements in the cache
   */
  protected int count() {
    synchronized (mAlias) {
      return mAlias.size();
    }
  }

  /* *----------------------------------------------------------------------*
   * FUNCTION: clear
   *
   * RETURNS:  void
   *
   * FUNCTION DESCRIPTION:
   * Removes all aliases and purposes and resets the string pool.
   *
   * -----------------------------------------------------------------------*/
  protected void clear() {
    synchronized (mPurposes) {
    synchronized (mAlias) {
      mAlias.clear();
      mPurposes.clear();
      // Swapped under the alias lock, yet getPooledString locks the pool object itself, so it does
      // not wait on this lock.
      mStringPool = new HashsetOfString(STRINGPOOL_SIZE);
    }
    }
  }

  /**
   * Clear all elements in the string pool
   */
  protected static void clearStringPool() {
    mStringPool = new HashsetOfString(STRINGPOOL_SIZE);
  }

  /**
   * Get the total number of string in the pool
   */
  protected static int stringPoolSize() {
    return mStringPool.size();
  }

}
