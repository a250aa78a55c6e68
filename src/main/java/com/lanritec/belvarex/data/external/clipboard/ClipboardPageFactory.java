/*
 * Static facade for creating clipboard pages: each public method forwards to exactly one member of
 * a single StaticI instance, fetched from PREngineProvider.getData() when the class is
 * initialized. The engine's data provider must therefore be available before this class is first
 * used. The acquireAndAdopt overloads chain from fewer arguments to more, filling defaults until
 * the four-argument StaticI call is reached.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PageDirectory;

public class ClipboardPageFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageFactory.java 16561 2011-11-02 14:00:45Z ChrisTaylor $");
 
  /**
   * Resolved once in the static initializer; if resolving it throws, class initialization fails
   * and later uses of the class get NoClassDefFoundError.
   */
  private static StaticI si = PREngineProvider.getData().getClipboardFactoryStaticCaller();
 
  public static ClipboardPage acquire()
  {
    return si.acquire();
  }

  public static ClipboardPage acquireAndAdopt(byte[] aStream)
  throws InvalidStreamError
  {
    // Chain example: acquireAndAdopt(bytes) becomes (bytes, false), then (bytes, false, false),
    // then si.acquireAndAdopt(bytes, false, false, null), so the dictionary stays enabled and the
    // stream is not shared.
    return acquireAndAdopt(aStream, false);
  }

  public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt)
  throws InvalidStreamError
  {
    return acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, false);
  }

  public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream)
  throws InvalidStreamError
  {
    // Passes a null PageDirectory; use the four-argument overload to supply one.
    return si.acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, aShareStream, null);
  }

  public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream, final PageDirectory aPageDirectory)
  throws InvalidStreamError
  {
    return si.acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, aShareStream, aPageDirectory);
  }
  
  public static ClipboardPage acquire(char vsn)
  {
    return si.acquire(vsn);
  }
  
  public static ClipboardPage acquire(char vsn, int approxnumberofproperties)
  {
    return si.acquire(vsn, approxnumberofproperties);
  }

  /**
   * @return the acquired synchronized page
   **/
  public static ClipboardPage acquireSynchronized() 
  {
    return si.acquireSynchronized();
  }

  /**
   * @return the acquired synchronized page
   **/
  public static ClipboardPage acquireSynchronized(ClipboardObject prospectiveParent) 
  {
    return si.acquireSynchronized(prospectiveParent);
  }
  
  /**
   * @return the acquired page
   **/
  public static ClipboardPage acquire(ClipboardObject prospectiveParent) 
  {
    return si.acquire(prospectiveParent);
  }
  
  public static ClipboardPage acquire(final PageDirectory pageDirectory, final boolean forceCreateLegacyPage)
  {
    return si.acquire(pageDirectory, forceCreateLegacyPage);
  }
  
  public static ClipboardPage acquireClipboardPageWithSynchronizedBackreferences() 
  {
    return si.acquireClipboardPageWithSynchronizedBackreferences();
  }

  /**
   * Contract the engine supplies through getClipboardFactoryStaticCaller; the several
   * acquireAndAdopt overloads above all end in its one four-argument method.
   */
  public static interface StaticI
  {
    public ClipboardPage acquire();
    public ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream, final PageDirectory aPageDirectory) throws InvalidStreamError;
    public ClipboardPage acquire(char vsn);
    public ClipboardPage acquire(char vsn, int approxnumberofproperties);
    public ClipboardPage acquireSynchronized();
    public ClipboardPage acquireSynchronized(ClipboardObject prospectiveParent);
    public ClipboardPage acquire(ClipboardObject prospectiveParent);
    public ClipboardPage acquire(final PageDirectory pageDirectory, final boolean forceCreateLegacyPage);
    public ClipboardPage acquireClipboardPageWithSynchronizedBackreferences();
 
  }
  
}
