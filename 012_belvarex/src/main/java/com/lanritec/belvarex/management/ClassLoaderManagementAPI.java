package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.generator.FUACache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.util.PRClassLoader;
import com.lanritec.belvarex.util.PRClassLoaderUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Exposes a set of static APIs to access
 * the PeGA* ClassLoader of the current node.
 *
 */
public class ClassLoaderManagementAPI extends ManagementAPIHelper
{
  /**
   * Exposes a set of static APIs that report on and control the PeGA* ClassLoader of the node this
   * class is loaded on.
   */
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ClassLoaderManagementAPI.java,v 1.7 2006/04/26 21:10:10 devuser1 Exp $");
  private static final LogHelper oLog = new LogHelper(ClassLoaderManagementAPI.class);
  private static final String SUMMARY = "ClassSummary";
  private static final String DETAIL = "ClassDetail";
  private static final String REFRESHKNOWNPACKAGES = "RefreshKnownPackages";
  private static final String REFRESHEXTERNALJARS = "RefreshExternalJars";
  private static final String REMOVEFROMCACHE = "RemoveFromCache";
  private static final String RELOAD = "Reload";
  private static final String RELOADALL = "ReloadAll";
  private static final String INVALIDATEALL = "InvalidateAll";
  /**
   * Name of the last reloadable class seen by ClassDetail(). It is static, so it carries over
   * between calls and starts at "*".
   */
  private static String gPrevClass = "*";
  private static final String sYes = "Y";
  private static final String sNo = "N";
  /**
   * Looked up once, when the class is initialized. Every method works on this node's loader.
   */
  private static final PRNodeImpl oNode = (PRNodeImpl) PREnvironment.getNodeContainer();

  /**
   * Returns summary informational XML document of the 
   * internal PeGA* ClassLoader cache elements found in an <ClassSummary> element
   * 
   * @return String XML document rooted at <ClassSummary>
   */
  public static String ClassSummary()
  {
    PRClassLoader mPRClassLoader = null;
    List cacheList = null;
    mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    // The snapshot's first element is the statistics object and the class entries follow it. An
    // empty list makes itr.next() throw NoSuchElementException.
    cacheList = mPRClassLoader.getCacheSnapshot();

    Iterator itr = cacheList.iterator();
    PRClassLoader.ClassLoaderStatistics mClassStatistics = (PRClassLoader.ClassLoaderStatistics) itr.next();

    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, SUMMARY);
    appendElementWithAtts(sb,"Classes");
    appendAttribute(sb,"Current", Long.toString(mClassStatistics.getClassCountCurrent()));
    appendAttribute(sb,"Total", Long.toString(mClassStatistics.getClassCountTotal()));
    appendAttribute(sb,"Invalidated", Long.toString(mClassStatistics.getClassCountInvalidated()));
    appendAttribute(sb,"MarkedToReload", Long.toString(mClassStatistics.getClassCountReload()));
    appendElementWithAttsEnd(sb);
    appendElementWithAtts(sb,"Bytes");
    appendAttribute(sb,"Current", Long.toString(mClassStatistics.getClassSizeCurrent()));
    appendAttribute(sb,"Total", Long.toString(mClassStatistics.getClassSizeTotal()));
    appendAttribute(sb,"Invalidated", Long.toString(mClassStatistics.getClassSizeInvalidated()));
    appendAttribute(sb,"MarkedToReload", Long.toString(mClassStatistics.getClassSizeReload()));
    appendElementWithAttsEnd(sb);
    finish(sb, SUMMARY);

    return StringBufferFactory.exchangeForString(sb);
  }           

  /**
   * Returns informational XML document of 
   * internal PeGA* ClassLoader cache elements found in an <ClassDetail> element
   * 
   * @return String XML document rooted at <ClassDetail>
   */
  public static String ClassDetail()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    initialize(sb, DETAIL);
    
    PRClassLoader mPRClassLoader = null;
    List cacheList = null;
    String currentClass = null;
    String loaderId = null;
    mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    cacheList = mPRClassLoader.getCacheSnapshot();

    Iterator itr = cacheList.iterator();
    // The first element is the ClassLoaderStatistics object read by ClassSummary(), not a
    // ClassInfoEntry, so casting it here would fail.
    itr.next(); // Skip over summary object
    while (itr.hasNext())
    {
      PRClassLoader.ClassInfoEntry mClassEntry = (PRClassLoader.ClassInfoEntry) (itr.next());
      // Null entries in the snapshot are skipped and produce no <Class> element.
      if (mClassEntry == null) continue;
      currentClass = mClassEntry.getClassName();

      boolean canReload = true; 
      Date dateTime = null;
      boolean isInnerClass = false;
      String updateDate = "";
      String fileDate = "";

      // A name counts as inner when it extends the previous reloadable name at a '$'. For example,
      // with gPrevClass "com.x.Foo" (9 characters), "com.x.Foo$Bar" is longer than 9, starts with
      // it, and has '$' at index 9. This relies on an outer class coming just before its inner
      // classes in the snapshot.
      int checkPos = gPrevClass.length();
      if ((currentClass.length() > checkPos) && (currentClass.startsWith(gPrevClass)) && (currentClass.charAt(checkPos) == '$'))
      {
        isInnerClass = true;
      }
      if ((isInnerClass) || (mClassEntry.isNeverReloadable()))
      {
        canReload = false;
      }
      else
      {
        // Only reloadable, non-inner classes become the prefix. Inner and never-reloadable classes
        // leave gPrevClass unchanged, so later inner classes still match their outer class.
        if (canReload) gPrevClass = currentClass;
      }

      dateTime = mClassEntry.getUpdateDateTime();
      if (dateTime != null)
      {
        // Uses the JVM's default locale and time zone, so the text differs between nodes. A null
        // date is reported as an empty attribute.
        updateDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(dateTime);
      }
      dateTime = mClassEntry.getFileDateTime();
      if (dateTime != null)
      {
        fileDate = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(dateTime);
      }

      loaderId = mClassEntry.getLoaderID();
      if (loaderId == null)
      {
        // Null is replaced with an empty string so the Loader attribute is always written.
        loaderId = "";
      }
	  
      appendElementWithAtts(sb,"Class");
      appendAttribute(sb,"Name", currentClass);
      appendAttribute(sb,"Size", Long.toString(mClassEntry.getFileSize()));
      appendAttribute(sb,"UpdateDateTime", updateDate);
      appendAttribute(sb,"FileDateTime", fileDate);
      appendAttribute(sb,"Peeks", Long.toString(mClassEntry.getNumPeeks()));
      appendAttribute(sb,"Loads", Long.toString(mClassEntry.getNumLoads()));
      appendAttribute(sb,"Invalidate", Long.toString(mClassEntry.getNumInvalidate()));
      appendAttribute(sb,"Reload", Long.toString(mClassEntry.getNumReload()));
      appendAttribute(sb,"Loader", loaderId);
      // Built from isNeverReloadable() alone.
      appendAttribute(sb,"MayReload", mClassEntry.isNeverReloadable() ? sNo : sYes);
      appendElementWithAttsEnd(sb);
    }
    finish(sb, DETAIL);

    return StringBufferFactory.exchangeForString(sb);    
  }

  /**
   * Refreshes the known set of Class Name prefixes whose classes are to be loaded by PeGA* ClassLoader instead of parent classloader
   * 
   * @return String XML document rooted at <RefreshKnownPackages>
   */
  public static String RefreshKnownPackages()
  {
    PRClassLoader mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      // The rebuild runs before initialize(). If it throws, sb is still empty and
      // processException() builds the whole reply.
      mPRClassLoader.rebuildInterestPackages();
      initialize(sb, REFRESHKNOWNPACKAGES);
      appendSimpleElement(sb,"Status", String.valueOf(true));
      finish(sb, REFRESHKNOWNPACKAGES);
    }
    catch (IOException ioEx)
    {
      String msg = "Error retrieving bindings: " + ioEx.getMessage();
      processException(sb, msg, REFRESHKNOWNPACKAGES);
    }
    return StringBufferFactory.exchangeForString(sb);
  }    

  /**
   * Refreshes the internal PeGA* ClassLoader on changes to external JAR files
   * 
   * @return String XML document rooted at <RefreshExternalJars>
   */
  public static String RefreshExternalJars()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      // The rescan runs before initialize(), so an IOException leaves sb empty for
      // processException().
      PRClassLoaderUtils.rescanExternalJars(oNode);
      initialize(sb, REFRESHEXTERNALJARS);
      appendSimpleElement(sb,"Status", String.valueOf(true));
      //Invalidate the compile time paths to force a rescan
      oNode.refreshCompileTimePaths();
      // Runs after the compile-time paths are refreshed. An unchecked exception from that refresh
      // is not caught here.
      finish(sb, REFRESHEXTERNALJARS);
    }
    catch (IOException ioEx)
    {
      String msg = "Error retrieving bindings: " + ioEx.getMessage();
      processException(sb, msg, REFRESHEXTERNALJARS);
    }
    return StringBufferFactory.exchangeForString(sb);
  }    

  /**
   * Indicates that a particular PeGA* Class is to be removed from cache within PeGA* ClassLoader
   * 
   * @param  aId Fully qualified Java package/class to remove
   * @return String XML document from ClassDetail()
   */
  public static String RemoveFromCache(String aId)
  {
    PRClassLoader mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    // FUACache is disabled by the same name before the loader entry is invalidated.
    FUACache.disableByName(aId);
    mPRClassLoader.invalidate(aId);
    // Returns the detail listing so the caller can see the cache after the change.
    return ClassDetail();
  }    

  /**
   * Purges and disables PeGA* ClassLoader class cache
   * 
   * @return String XML document from ClassDetail()
   */
  public static String InvalidateAll()
  {
    // "*" is the id this method passes to both caches to cover every class.
    String id = "*";
    PRClassLoader mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    FUACache.disableByName(id);
    mPRClassLoader.invalidate(id);
    return ClassDetail();
  }    

  /**
   * Indicates that a particular PeGA* Class is to be reloaded from source within PeGA* ClassLoader
   * 
   * @param  aId Fully qualified Java package/class to reload
   * @return String XML document from ClassDetail()
   */
  public static String Reload(String aId)
  {
    PRClassLoader mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    // Unlike RemoveFromCache, this does not touch FUACache.
    mPRClassLoader.reload(aId);
    return ClassDetail();
  }    

  /**
   * Indicates  that all PeGA* Classes are to be reloaded from source within PeGA* ClassLoader
   * 
   * @return String XML document from ClassDetail()
   */
  public static String ReloadAll()
  {
    // "*" is passed as the id for all classes, as in InvalidateAll().
    String id = "*";
    PRClassLoader mPRClassLoader = (PRClassLoader) oNode.getClassLoader();
    mPRClassLoader.reload(id);
    return ClassDetail();
  }    
}
