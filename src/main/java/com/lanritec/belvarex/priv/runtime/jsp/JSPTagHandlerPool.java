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
 * Recycling store for TagHandler type objects.
 * Keeps a bounded number of handlers for each class.
 * @see javax.servlet.jsp.tagext.Tag
 * @see javax.servlet.jsp.tagext.TagSupport
 *
 */

public class JSPTagHandlerPool 
{
  private static final String VERSION = ModuleVersion.register("$Id: JSPTagHandlerPool.java 16561 2011-11-02 14:00:45Z PatMorgan $");

  private static final String BOOLEAN_TRUE = "true";
  private static final String BOOLEAN_FALSE = "false";

  private static final int MAX_POOL_SIZE = 100;
  

  
  private static final JSPTagHandlerPool oGlobal = new JSPTagHandlerPool();

  /**
   * This method returns the global factory
   * which is kept in this class
   */
  public final static JSPTagHandlerPool getInstance() 
  {
    return oGlobal;
  }

  /**
   * Table of TagCache instances, but keyed by taghandler classes
   */
  private Map mTagCache = new ConcurrentHashMap(40);


  /**
   * Creates a pool of JSPTagHandlers
   */
  private JSPTagHandlerPool()
  {
  }

  /**
   * Initializes the JSPTagPool.
   */
  protected void initialize()
  {
    mTagCache = new ConcurrentHashMap(40);
  }

  /**
   * Get the next available TagHandler for use
   */
  public Tag get(Class handlerClass) throws JspException
  {
    return getCache(handlerClass).getTag();
  }

  /**
   * Gets the TagHandler cache object associated with the specified Class.
   */
  private TagCache getCache(Class aClass)
  {
    TagCache tcHandle = null;
    tcHandle = (TagCache)mTagCache.get(aClass);
    if (tcHandle == null)
    {
      TagCache newTcHandle = new TagCache(aClass);
      // putIfAbsent decides the race when two threads miss at once: whichever cache lands first is
      // kept and returned to both, and the losing new instance is dropped, so each class maps to
      // exactly one cache.
      tcHandle = (TagCache)((ConcurrentHashMap)mTagCache).putIfAbsent(aClass, newTcHandle);
      if (tcHandle == null)
      {
        tcHandle = newTcHandle;
      }
    }
    
    return tcHandle;
  }

  /**
   * Return a single entry to the pool
   */
  public void reuse(Tag aUsedTag)
  {
        // Only handlers that implement MostRecentlyUsedEntry go back to a pool; any other tag is
        // left alone and is never recycled.
        if (aUsedTag instanceof MostRecentlyUsedEntry)
        {
          getCache(aUsedTag.getClass()).reuse(aUsedTag);
        }
  }

  
  /**
   * Class for managing a single TagHandler type
   */
  private class TagCache
  {
    private AtomicInteger mHandlerIndex = new AtomicInteger(0); // number of pooled handlers
    private ConcurrentLinkedQueue<Tag> mHandlers;
    private Class mClassRef;
    private int mMaxSize;

    /**
     * Create a cached object associated with the specified Tag Handler type.
     */
    TagCache (Class aClassRef)
    {
      // The cap is taken from the "runtime/jsp/TagPool" list's size limit, with MAX_POOL_SIZE
      // passed as the default; it is read once per handler class when its cache is built.
      mMaxSize = new MostRecentlyUsedList("runtime/jsp/TagPool", null, MAX_POOL_SIZE).getSizeLimit();
  	  mHandlers = new ConcurrentLinkedQueue<Tag>();
      mClassRef = aClassRef;
    }

    /**
     * Fetch a TagHandler of the type specified at creation.
     */
    public Tag getTag() throws JspException
    {
      Tag tEntry = null;
      // isEmpty and poll are separate steps, so another thread can drain the queue in between;
      // poll then gives null and a new instance is made below.
      if (!mHandlers.isEmpty()) {
        tEntry = mHandlers.poll();
        // an entry can 'miss' but getting the entry
        // by having two threads use get method at the same time, and one get's all the contents
        // and second cannot get any - subsequently when second reuses the entry the index becomes
        // wrong
        if (tEntry != null)
         mHandlerIndex.decrementAndGet();
      }

      if (tEntry == null)
      {
        try
        {
          // The handler class needs an accessible no-argument constructor; any failure here comes
          // back as a JspException that wraps the cause.
          tEntry = (Tag)mClassRef.newInstance();
        }
        catch(Exception e)
        {
          throw new JspException(e.getMessage(), e);
        }
      }

      return tEntry;
    }

    /**
     * Release a TagHandler back for reuse.
     */
    public void reuse(Tag aEntry)
    {
      if (aEntry == null)
        return;
      // release() runs even when the pool is full and the handler is then dropped.
      aEntry.release();

      // Equality check against the cap: with 100 as the limit, the 101st returned handler is
      // discarded while the count stays at 100.
      if (mHandlerIndex.get() == mMaxSize)
        return;

      mHandlerIndex.incrementAndGet();
      mHandlers.add(aEntry);
    }
  }

  
}
