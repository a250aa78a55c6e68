/*
 * Base for the platform's class loaders: it passes the parent to the JDK ClassLoader and adds
 * repository registration, per-class size, invalidation and reload, interest-package scanning,
 * cache snapshots and telemetry. Several overloads forward to one abstract form, so a subclass
 * that implements only that form still serves them.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.IPRClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class PRClassLoader
  extends ClassLoader
  implements IPRClassLoader
{
  private static final String VERSION = ModuleVersion.register("$Id: PRClassLoader.java 184393 2016-03-29 19:37:08Z DevUserFour $");
  
  public PRClassLoader(ClassLoader parent)
  {
    super(parent);
  }
  
  public abstract long getClassSize(String aClassName);
  
  public abstract void addExcluded(String aName);
  
  public abstract boolean addRepository(String aRepository)
    throws IOException;
  
  /**
   * The dynamic flag is dropped and the call goes to the one-argument form unless a subclass
   * overrides this.
   */
  public boolean addRepository(String aRepository, boolean aIsDynamic)
    throws IOException
  {
    return addRepository(aRepository);
  }
  
  /**
   * URL repositories throw UnsupportedOperationException unless a subclass overrides this.
   */
  public boolean addRepository(URL aName)
    throws IOException
  {
    throw new UnsupportedOperationException("Repository URLs not supported by this version of PRClassLoader");
  }
  
  public abstract List getCacheSnapshot();

  public abstract PegaClassLoaderTelemetryProvider getPegaClassLoaderTelemetryProvider();
  
  /**
   * Returns false; setDelegate below stores nothing, so this stays false unless overridden.
   */
  public boolean getDelegate() { return false; }
  
  public abstract boolean invalidate(String aClassName);
  
  public abstract void rebuildInterestPackages()
    throws IOException;
  
  /**
   * Both flags are dropped here and the no-argument rebuild runs instead.
   */
  public void rebuildInterestPackages(boolean aRefreshOnly, boolean aForceRescan)
    throws IOException
  {
    rebuildInterestPackages();
  }
  
  public abstract boolean reload(String aClassName);
  
  public abstract boolean scanForInterestPackages(String aPath)
    throws IOException;
  
  /**
   * These setters do nothing by default, so on a subclass that does not override them a call has
   * no effect.
   */
  public void setDebugFlags(int aFlags) {}
  
  public void setDelegate(boolean aDelegate) {}
  
  public void setNoReloadInterface(String aInterfaceName) {}
  
  public void setOptimizeLookups(boolean aFlag) {}
  
  public void setReloadable(boolean aReloadable) {}
  
  public abstract boolean isLoaded(String className);
  
  public abstract boolean injectKnownClass(String className, ResourceEntry resourceEntry, Map<String, ResourceEntry> resourceResolution)
    throws ClassNotFoundException;
}
