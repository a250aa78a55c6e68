/*
 * Lends out PRCompiler copies for compiling generated classes and drains the results those
 * compilers queued for saving. A compile goes compileClass, borrowCompiler, Kind.borrow, which
 * reuses an idle copy or copies the lazily built template, and the copy goes back to the idle
 * queue in compileClass's finally block. saveCompilationResults, one at a time under mSaveLock,
 * empties both kinds' template queues through the saver recorded in each item. The Builder with
 * its three interfaces is how a PRCompilerEclipse gets its settings, its class loader and its
 * bridge calls.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PRCompilerPool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.platform.codegeneration.generator.JavaAssemblyTime;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The node's pool of rule compilers. It keeps two kinds, regular compilers and those for syntax
 * checks; each kind is built once (InitialConfiguration.createAndInitCompiler) and lent out as
 * copies, which share its default paths and its queue of compilation results waiting to be
 * saved in the background.
 */
public class PRCompilerPoolImpl implements PRCompilerPool
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(PRCompilerPoolImpl.class);

  /** Reads the settings a compiler works with. */
  public interface ConfigReader
  {
    /** save compilation results directly, rather than through the compilation listeners */
    boolean getUseLegacySaverCode();
    /** encoding of the generated Java sources */
    String getUseEncoding();
    /** Java source level the generated sources are compiled at */
    String getJavaSourceLevel();
    /** put compiled classes into the engine's class loader as they are saved */
    boolean getCacheGeneratedClassInClassLoader();
    /** persist compilation results in the background rather than in the compiling request */
    boolean getSaveGeneratedClassInBackground();
    /** counted down by the background save once it has finished, or null */
    CountDownLatch getBackgroundFinishSignal();
  }

  /** Finds what a compile's results depend on. */
  public interface DependencyFinder
  {
    /** the class loader compiled classes are put into, or null for none */
    PRClassLoader classLoaderToInject();
  }

  /** Calls the static methods of the compiler bridge class (com.lanritec.jsr199.Jsr199Bridge). */
  public interface BridgeClassInvoker
  {
    String getBridgeClassName();
    void invokeEstablishJDBCPaths(URL aEngineClassURL, URL aAssembledClassURL) throws Exception;
    void invokeEstablishJVMPaths(String aJavaHome) throws Exception;
    List invokeGetCompileSystemClasspath() throws Exception;
    Map invokeGetClassPathCacheSummary() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
    int invokeCompiler(Object[] aArgs) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;
    ClassLoader invokeGetFilteringTypeResolver(ClassLoader aDelegate, List aClasspath) throws Exception;
  }

  /** Builds a PRCompilerEclipse from its settings reader, dependency finder, bridge and class URLs. */
  public static class Builder
  {
    private ConfigReader mConfigReader;
    private DependencyFinder mDependencyFinder;
    private BridgeClassInvoker mBridgeClassInvoker;
    private URL mEngineClassURL;
    private URL mAssembledClassURL;

    /**
     * The default reader takes the engine's Settings object when it is built, so the engine must
     * be running when this is called.
     */
    public Builder useDefaultConfigReader()
    {
      mConfigReader = new SettingsConfigReader();
      return this;
    }

    public Builder useDefaultDependencyFinder()
    {
      mDependencyFinder = new EngineDependencyFinder();
      return this;
    }

    /**
     * Only the class name is fixed here, from compiler/bridgeclass or DEFAULT_BRIDGE_CLASS. The
     * class itself is looked up by name on each bridge call.
     */
    public Builder useDefaultBridgeClassInfo()
    {
      mBridgeClassInvoker = new ReflectiveBridgeClassInvoker(
        PREngineProvider.getExec().getSettings().getSetting("compiler/bridgeclass", DEFAULT_BRIDGE_CLASS));
      return this;
    }

    /**
     * Whichever of this and useDefaultDependencyFinder runs last decides the finder.
     */
    public Builder setDependencyFinder(DependencyFinder aDependencyFinder)
    {
      mDependencyFinder = aDependencyFinder;
      return this;
    }

    public Builder setEngineClassURL(URL aEngineClassURL)
    {
      mEngineClassURL = aEngineClassURL;
      return this;
    }

    public Builder setAssembledClassURL(URL aAssembledClassURL)
    {
      mAssembledClassURL = aAssembledClassURL;
      return this;
    }

    public PRCompilerEclipse build()
    {
      // Only the config reader, dependency finder and bridge invoker are required. The two URLs
      // may stay null and are passed on as they are.
      if (mConfigReader == null || mDependencyFinder == null || mBridgeClassInvoker == null)
      {
        throw new IllegalStateException("a compiler needs its config reader, dependency finder and bridge class");
      }
      return new PRCompilerEclipse(mConfigReader, mDependencyFinder, mBridgeClassInvoker, mEngineClassURL, mAssembledClassURL);
    }
  }

  static final String DEFAULT_BRIDGE_CLASS = "com.lanritec.jsr199.Jsr199Bridge";

  /**
   * Created by the first getInstance call and kept from then on. It is guarded by the class
   * monitor through the synchronized getInstance.
   */
  private static PRCompilerPoolImpl gInstance = null;

  /**
   * Each Kind builds its template only on first use, so creating the pool creates no compiler.
   */
  private final Kind mRegular = new Kind(false);
  private final Kind mForSyntax = new Kind(true);
  /** one save of the queued compilation results at a time */
  private final ReentrantLock mSaveLock = new ReentrantLock();

  public static synchronized PRCompilerPoolImpl getInstance()
  {
    if (gInstance == null)
    {
      gInstance = new PRCompilerPoolImpl();
    }
    return gInstance;
  }

  /**
   * Compiles one generated class with a compiler of the pool. A transient rule's class is
   * compiled by a compiler of its own that writes no class file.
   */
  public static JavaCompilationResults compileClass(String aClassName, String aCodeString, PRThread aThread, boolean aIsTransient)
  {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long startWall = System.nanoTime();
    // CPU time is read only where the JVM supports it for the current thread. Otherwise both
    // readings are 0 and the reported CPU time is 0.
    long startCpu = threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0L;
    StringBuffer log = new StringBuffer(1024);
    PRCompilerPoolImpl pool = getInstance();
    Throwable failure = null;
    int status;
    PRCompiler compiler = null;
    try
    {
      if (aIsTransient)
      {
        // A transient copy is neither taken from nor given back to the idle queue. A compiler with
        // class-file writing turned off therefore never reaches other callers.
        compiler = pool.mRegular.template().copy();
        compiler.setWriteClassFile(false);
      }
      else
      {
        compiler = pool.borrowCompiler();
      }
      status = compiler.compile(aClassName, aCodeString, log);
    }
    catch (Exception e)
    {
      // A missing thread or requestor is shown as na, so the error line is still written.
      String requestor = (aThread == null || aThread.getRequestor() == null) ? "na" : aThread.getRequestor().getId();
      oLog.error(aClassName + " compileClass threw Exception (requestor " + requestor + ")", e);
      failure = e;
      // An exception is reported like a compile that failed. The exception itself is kept and goes
      // into the results.
      status = PRCompiler.COMPILE_FAIL;
    }
    finally
    {
      // A borrowed compiler goes back even after an exception. When borrowCompiler itself threw,
      // compiler is still null and nothing is given back.
      if (!aIsTransient && compiler != null)
      {
        pool.returnCompiler(compiler);
      }
    }
    // Nanoseconds are turned into milliseconds, for example 2,500,000 ns into 2.5.
    double wallMillis = (System.nanoTime() - startWall) / 1000000.0;
    double cpuMillis = threads.isCurrentThreadCpuTimeSupported() ? (threads.getCurrentThreadCpuTime() - startCpu) / 1000000.0 : 0.0;

    String messages = log.toString();
    // Messages are logged for every status other than COMPILE_SUCCESS.
    if (status != PRCompiler.COMPILE_SUCCESS)
    {
      oLog.info(messages); // warnings as well as errors
    }
    // Only COMPILE_FAIL maps to FAIL; every other status is reported as SUCCESS.
    JavaCompilationResults.JavaCompilationStatus result = (status == PRCompiler.COMPILE_FAIL)
      ? JavaCompilationResults.JavaCompilationStatus.FAIL : JavaCompilationResults.JavaCompilationStatus.SUCCESS;
    return new JavaCompilationResults(result, aClassName, aCodeString, messages, failure, new JavaAssemblyTime(wallMillis, cpuMillis));
  }

  public PRCompiler borrowCompiler()
  {
    return mRegular.borrow();
  }

  /**
   * Each borrowed compiler must be given back exactly once. The idle queue does no check, so a
   * second return would let two callers be lent the same compiler.
   */
  public void returnCompiler(PRCompiler aCompiler)
  {
    mRegular.giveBack(aCompiler);
  }

  /**
   * Syntax-check compilers come from their own Kind and never mix with regular ones. Give them
   * back through returnCompilerForSyntaxChecks.
   */
  public PRCompiler borrowCompilerForSyntaxChecks()
  {
    return mForSyntax.borrow();
  }

  public void returnCompilerForSyntaxChecks(PRCompiler aCompiler)
  {
    mForSyntax.giveBack(aCompiler);
  }

  /**
   * Builds the chosen kind's template if it does not exist yet. The result is whatever the
   * template's addDefaultPaths returns.
   */
  public boolean addDefaultPaths(Object aDefaultClasspaths, boolean aForSyntax)
  {
    return (aForSyntax ? mForSyntax : mRegular).template().addDefaultPaths(aDefaultClasspaths);
  }

  /**
   * Counts the items waiting in the chosen kind's shared queue, and also builds the template when
   * needed.
   */
  public int getDBCompilationQueueSize(boolean aForSyntax)
  {
    return (aForSyntax ? mForSyntax : mRegular).template().getDBCompilationQueue().size();
  }

  public boolean saveCompilationResults(boolean aWait)
  {
    // A timeout of 0 means the wait has no bound when aWait is true.
    return saveCompilationResults(aWait, 0);
  }

  /**
   * Saves the compilation results queued by both kinds of compilers with the savers that queued
   * them. A call that does not wait gives up when another save is running; one that waits does
   * so for at most aTimeOutInSeconds (without bound when 0 or less).
   *
   * @return true when every queued result was saved
   */
  public boolean saveCompilationResults(boolean aWait, int aTimeOutInSeconds)
  {
    boolean locked;
    try
    {
      if (!aWait)
      {
        // Returns at once, with false when another thread is saving.
        locked = mSaveLock.tryLock();
      }
      else if (aTimeOutInSeconds > 0)
      {
        locked = mSaveLock.tryLock(aTimeOutInSeconds, TimeUnit.SECONDS);
      }
      else
      {
        // An interrupt ends this unbounded wait instead of blocking forever.
        mSaveLock.lockInterruptibly();
        locked = true;
      }
    }
    catch (InterruptedException e)
    {
      // The interrupt flag is set again so callers further up still see it. Nothing has been saved
      // at this point.
      Thread.currentThread().interrupt();
      return false;
    }
    if (!locked)
    {
      // Results stay in the queues for the save that holds the lock or for a later one.
      return false;
    }
    try
    {
      boolean savedAll = saveQueue(mRegular.template().getDBCompilationQueue());
      // The syntax queue is saved before savedAll is combined, so && never skips it after a failed
      // regular save. Both queues are always drained.
      return saveQueue(mForSyntax.template().getDBCompilationQueue()) && savedAll;
    }
    finally
    {
      mSaveLock.unlock();
    }
  }

  /**
   * Items are polled until the queue is empty, so items added during the loop are saved as well.
   * An item whose save fails has already left the queue and is only logged, not queued again.
   */
  private static boolean saveQueue(Queue<CompilationResultQueueItem> aQueue)
  {
    boolean savedAll = true;
    CompilationResultQueueItem item;
    while ((item = aQueue.poll()) != null)
    {
      CompilationSaver saver = item.getBaseCompilationSaver();
      CompilationResultSet results = item.getCompilationResultSet();
      boolean saved;
      // CLASSES and SOURCES pick their own saver method; every other save type goes to saveLog.
      switch (item.getSaveType())
      {
        case CLASSES: saved = saver.saveClasses(results); break;
        case SOURCES: saved = saver.saveSources(results); break;
        default:      saved = saver.saveLog(results); break;
      }
      if (!saved)
      {
        oLog.warn("Compilation results of " + results.getOuterClassNames() + " (" + item.getSaveType() + ") were not saved");
        savedAll = false;
      }
    }
    return savedAll;
  }

  /** One kind of compiler: its configured compiler and the idle copies of it. */
  private static final class Kind
  {
    private final boolean mForSyntaxChecks;
    private PRCompilerEclipse mTemplate;
    /**
     * The queue has no bound. Every copy ever created and given back stays here, so it grows to
     * the largest number of compilers lent at the same time.
     */
    private final Queue<PRCompiler> mIdle = new ConcurrentLinkedQueue<PRCompiler>();

    Kind(boolean aForSyntaxChecks)
    {
      mForSyntaxChecks = aForSyntaxChecks;
    }

    /**
     * Synchronized so that threads racing on first use create only one template. Copies are made
     * outside this lock, in borrow.
     */
    synchronized PRCompilerEclipse template()
    {
      if (mTemplate == null)
      {
        // The result is cast, so anything other than a PRCompilerEclipse ends the call with
        // ClassCastException.
        PRCompilerEclipse compiler = (PRCompilerEclipse)InitialConfiguration.createAndInitCompiler(mForSyntaxChecks);
        // made before any copy, so that every copy queues its results on the same queue
        compiler.getDBCompilationQueue();
        mTemplate = compiler;
      }
      return mTemplate;
    }

    PRCompiler borrow()
    {
      PRCompiler compiler = mIdle.poll();
      // A new copy of the template is made only when no idle one is waiting.
      return (compiler != null) ? compiler : template().copy();
    }

    void giveBack(PRCompiler aCompiler)
    {
      // Null is ignored, so a failed borrow can be handed back without a check.
      if (aCompiler != null)
      {
        mIdle.offer(aCompiler);
      }
    }
  }

  /** Settings of the engine's configuration (prconfig). */
  private static final class SettingsConfigReader implements ConfigReader
  {
    private final Settings mSettings = PREngineProvider.getExec().getSettings();

    /**
     * Each getter asks mSettings on every call. When a setting is absent the defaults are: legacy
     * saver off, UTF-8, source level 1.8, class-loader caching on, background save off.
     */
    public boolean getUseLegacySaverCode()
    {
      return mSettings.getAsBoolean("compiler/uselegacysaver", false);
    }

    public String getUseEncoding()
    {
      return mSettings.getSetting("initialization/pxjavafileencoding", "UTF-8");
    }

    public String getJavaSourceLevel()
    {
      return mSettings.getSetting("compiler/javasourcelevel", "1.8");
    }

    public boolean getCacheGeneratedClassInClassLoader()
    {
      return mSettings.getAsBoolean("compiler/cachegeneratedclassinclassloader", true);
    }

    public boolean getSaveGeneratedClassInBackground()
    {
      return mSettings.getAsBoolean("compiler/savegeneratedclassinbackground", false);
    }

    public CountDownLatch getBackgroundFinishSignal()
    {
      // nobody waits for the background save of a running engine
      return null;
    }
  }

  /** Compiled classes go into the engine's class loader. */
  private static final class EngineDependencyFinder implements DependencyFinder
  {
    public PRClassLoader classLoaderToInject()
    {
      // The loader is looked up from the engine on every call, not kept by the finder.
      return PREngineProvider.getGen().getPRClassLoader();
    }
  }

  /** Calls the bridge class's static methods through reflection, so it may be swapped by setting. */
  static final class ReflectiveBridgeClassInvoker implements BridgeClassInvoker
  {
    private final String mBridgeClassName;

    ReflectiveBridgeClassInvoker(String aBridgeClassName)
    {
      mBridgeClassName = aBridgeClassName;
    }

    public String getBridgeClassName()
    {
      return mBridgeClassName;
    }

    /**
     * Class and method are resolved by name on every call. A missing class is reported as
     * NoSuchMethodException naming the class, method and cause, so callers meet one exception type
     * for both cases. getMethod finds public methods only, and the null target needs them to be
     * static. Anything the bridge method throws arrives wrapped in InvocationTargetException.
     */
    private Object invoke(String aMethod, Class[] aTypes, Object[] aArgs)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
      Class bridge;
      try
      {
        // The one-argument forName uses the class loader of this class, so the bridge class must
        // be visible from it.
        bridge = Class.forName(mBridgeClassName);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoSuchMethodException(mBridgeClassName + "." + aMethod + ": " + e);
      }
      Method method = bridge.getMethod(aMethod, aTypes);
      return method.invoke(null, aArgs);
    }

    public void invokeEstablishJDBCPaths(URL aEngineClassURL, URL aAssembledClassURL) throws Exception
    {
      invoke("establishJdbcPaths", new Class[] { URL.class, URL.class }, new Object[] { aEngineClassURL, aAssembledClassURL });
    }

    public void invokeEstablishJVMPaths(String aJavaHome) throws Exception
    {
      invoke("establishJVMPaths", new Class[] { String.class }, new Object[] { aJavaHome });
    }

    public List invokeGetCompileSystemClasspath() throws Exception
    {
      return (List)invoke("getCompileSystemClasspath", new Class[0], new Object[0]);
    }

    public Map invokeGetClassPathCacheSummary() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
      return (Map)invoke("getClassPathCacheSummary", new Class[0], new Object[0]);
    }

    public int invokeCompiler(Object[] aArgs) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
      // aArgs must hold six values matching Writer, List, List, List, List, boolean, in that
      // order. The boxed Integer result is unboxed into the status.
      return ((Integer)invoke("compile",
        new Class[] { Writer.class, List.class, List.class, List.class, List.class, boolean.class }, aArgs)).intValue();
    }

    public ClassLoader invokeGetFilteringTypeResolver(ClassLoader aDelegate, List aClasspath) throws Exception
    {
      return (ClassLoader)invoke("getFilteringTypeResolver", new Class[] { ClassLoader.class, List.class }, new Object[] { aDelegate, aClasspath });
    }
  }
}
