/*
 * Keeps reusable JSP tag handler instances in one cache per handler class, all behind a single
 * shared pool instance. get finds or creates the cache for a class, then hands out a queued
 * handler or builds a new one by reflection. reuse releases a handler and queues it again while
 * its cache is under the size limit. The map and queues are concurrent collections, and caches are
 * registered with putIfAbsent so that threads racing on the same class share one cache.
 */
package com.lanritec.belvarex.priv.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Pools JSP tag handler instances, one cache per handler class.
 *
 */
public class JSPTagHandlerPool {

  public static final String VERSION = ModuleVersion.register("$Id: JSPTagHandlerPool.java 0 2019-10-10 14:59:49Z - $");

  private static final String BOOLEAN_TRUE = "true";

  private static final String BOOLEAN_FALSE = "false";

  /**
   * Passed to MostRecentlyUsedList as the default for the size limit that each cache reads into
   * mMaxSize.
   */
  private static final int MAX_POOL_SIZE = 100;

  private static final JSPTagHandlerPool oGlobal = new JSPTagHandlerPool();

  // Map : Tag (Class) ---> Object of TagCache type
  private Map mTagCache = new ConcurrentHashMap(40);

  public static final JSPTagHandlerPool getInstance() {
    return oGlobal;
  }

  private JSPTagHandlerPool() {
  }

  /**
   * Replaces the map, so every cache and pooled handler is dropped and rebuilt on demand.
   */
  protected void initialize() {
    mTagCache = new ConcurrentHashMap(40);
  }

  public Tag get(Class handlerClass) throws JspException {
    return getCache(handlerClass).getTag();
  }

  private TagCache getCache(Class aClass) {
    TagCache tcHandle = null;

    tcHandle = (TagCache) mTagCache.get(aClass);

    if (tcHandle == null) {
      // Another thread may have registered a cache meanwhile; the first one stored wins.
      TagCache newTcHandle = new TagCache(aClass);
      tcHandle = (TagCache) ((ConcurrentHashMap) mTagCache).putIfAbsent(aClass, newTcHandle);
      if (tcHandle == null) {
        tcHandle = newTcHandle;
      }
    }
    return tcHandle;
  }

  public void reuse(Tag aUsedTag) {
    // Only handlers that are MostRecentlyUsedEntry instances are returned to the pool
    if (aUsedTag instanceof MostRecentlyUsedEntry) {
      // The handler's runtime class is the key, so it lands in the same cache that get uses for
      // that class.
      getCache(aUsedTag.getClass()).reuse(aUsedTag);
    }
  }

  private class TagCache {

    // number of handlers currently held in the queue
    private AtomicInteger mHandlerIndex = new AtomicInteger(0);

    private ConcurrentLinkedQueue<Tag> mHandlers;

    private Class mClassRef;

    private int mMaxSize = new MostRecentlyUsedList("runtime/jsp/TagPool", null, MAX_POOL_SIZE).getSizeLimit();

    TagCache(Class aClassRef) {
      mHandlers = new ConcurrentLinkedQueue<Tag>();
      mClassRef = aClassRef;
    }

    public Tag getTag() throws JspException {
      Tag tEntry = null;

      // Another thread can empty the queue between isEmpty and poll, so the count drops only when
      // poll really returned a handler.
      if (!mHandlers.isEmpty()) {
        tEntry = mHandlers.poll();
        if (tEntry != null) {
          mHandlerIndex.decrementAndGet();
        }
      }
      if (tEntry == null) {
        try {
          // Needs an accessible no-argument constructor; any failure is rethrown as a JspException
          // that keeps the cause and its message.
          tEntry = (Tag) mClassRef.newInstance();
        } catch (Exception e) {
          throw new JspException(e.getMessage(), e);
        }
      }
      return tEntry;
    }

    public void reuse(Tag aEntry) {
      if (aEntry == null) {
        return;
      }
      // release runs before the size check, so a handler is released even when the pool is full
      // and it is dropped.
      aEntry.release();

      // With a limit of 100, a 100th queued handler makes the count equal the limit, and later
      // handlers are not queued.
      if (mHandlerIndex.get() != mMaxSize) {
        mHandlerIndex.incrementAndGet();
        mHandlers.add(aEntry);
      }
    }
  }

}
