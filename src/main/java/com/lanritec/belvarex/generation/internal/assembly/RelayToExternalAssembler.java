/*
 * Lets developers swap built-in rule assemblers for versions compiled into external directories,
 * and reload those versions when their class files change on disk. A static initializer runs once
 * and reads a properties file. That file maps built-in assembler class names to external class
 * names and lists classpath directories and "interesting" packages. From it the initializer builds
 * a dedicated PRClassLoader and loads each mapped class up front. Callers first register an aspect
 * through the two-argument getConstructorFor. Later lookups go through the one-argument form,
 * which checks the class file's timestamp and reloads the class when it is newer. Whenever no
 * external constructor is available, the aspect's built-in constructor is returned.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Handler for external assemblers which are to be relayed to while developing.
 * 
 */
public class RelayToExternalAssembler
{
  private static final String VERSION = ModuleVersion.register("$Id: RelayToExternalAssembler.java 30217 2012-06-27 15:00:34Z devuser $");
  private static final LogHelper oLog = new LogHelper(RelayToExternalAssembler.class);

  /**
   * Read once at class initialization and defaults to false; when false, the loader and both maps
   * stay null and every lookup falls back to the built-in constructor.
   */
  private static final boolean gEnableExternalAssemblers = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableexternalassemblers", false);

  /**
   * Non-null only when the feature is enabled, the properties file is found, at least one
   * assembler entry and one valid classpath directory exist, and the configured loader class could
   * be instantiated.
   */
  private static final PRClassLoader gExternalLoader;

  /**
   * Keyed by the lowercased built-in assembler class name taken from the properties key; the
   * two-argument getConstructorFor looks entries up with a lowercased class name to match.
   */
  private static final Map<String, AssemblerEntry> gDeclaredAssemblerToAssemblers;
  /**
   * A Hashtable filled lazily by the two-argument getConstructorFor; the one-argument form only
   * reads it, so an aspect must be registered before it can get an external constructor.
   */
  private static final Map<RulesAspect, AssemblerEntry> gAspectToAssemblers;

  /**
   * The signature an external assembler must expose as a public constructor: a single
   * FirstUseAssembler parameter.
   */
  private static final Class[] oCtorArgs = new Class[] {
    FirstUseAssembler.class
  };

  public RelayToExternalAssembler(FirstUseAssembler aFUA)
  {
  }

  /**
   * Returns the constructor for the external class, if there is one for this requested class, as
   * declared in a "prdevruleassemblers" property file. If there is no matching external class, then
   * it uses the built in class' constructor from the aspect.
   */
  public static Constructor getConstructorFor(RulesAspect aAspect) throws FirstUseAssemblerException
  {
    // Stays null unless a registered entry currently yields an external constructor; null then
    // selects the built-in one below.
    Constructor assemblerConstructor = null;

    // Check for modified class in developer setup

    if (gAspectToAssemblers != null)
    {
      AssemblerEntry entry = gAspectToAssemblers.get(aAspect);

      if (entry != null)
      {
        // Refreshes the entry on every lookup, so a class file recompiled since the last call is
        // reloaded before its constructor is handed out.
        updateEntryWithConstructorInfo(entry);
        assemblerConstructor = entry.mConstructor;
      }
    }

    if (assemblerConstructor == null)
    {
      assemblerConstructor = aAspect.getConstructor();
    }

    return assemblerConstructor;
  }

  /**
   * Gets the constructor requested, corrected for any external modified version which should
   * override the built-in version.
   */
  public static Constructor getConstructorFor(RulesAspect aAspect, String aAssemblerClassName) throws FirstUseAssemblerException
  {
    Constructor assemblerConstructor = null;

    // Check for modified class in developer setup

    if (gAspectToAssemblers != null && gDeclaredAssemblerToAssemblers != null)
    {
      // An aspect is expected to be registered only once; a second registration logs an error and
      // returns the built-in constructor, even if an entry exists.
      AssemblerEntry entry = gAspectToAssemblers.get(aAspect);

      if (entry == null)
      {
        // Lowercasing matches the keys built by the static initializer, so "a.B" and "a.b" resolve
        // to the same entry.
        entry = gDeclaredAssemblerToAssemblers.get(aAssemblerClassName.toLowerCase());

        if (entry != null)
        {
          assemblerConstructor = updateEntryWithConstructorInfo(entry);
          // The mapping is stored even when no constructor could be loaded, so later one-argument
          // lookups keep retrying the reload on each call.
          gAspectToAssemblers.put(aAspect, entry);
        }
      }
      else
      {
        oLog.error("Unexpected duplicate RulesAspect construction for appliesTo " + aAspect.getAppliesTo() + " and assembler " + aAssemblerClassName);
      }
    }

    if (assemblerConstructor == null)
    {
      assemblerConstructor = aAspect.getConstructor();
    }

    return assemblerConstructor;
  }

  /**
   * Update an entry with current constructor info, if possible. Checks for updated time, and
   * releaods if neceessary. If one was present, and one is not available, logs warning.
   */
  private static Constructor updateEntryWithConstructorInfo(AssemblerEntry aEntry)
  {
    // Holds the entry's lock while its class is resolved and possibly reloaded, so concurrent
    // callers do not load the same class twice. Returns null when no external loader exists.
    boolean doDebug = oLog.isDebugEnabled();
    Constructor assemblyConstructor = null;
    // Set only on a reload, and acted on after the entry's lock is released.
    StringMap invalidationKeys = null;

    if (gExternalLoader != null)
    {
      synchronized (aEntry)
      {
        // Reload, if necessary, the class for the given entry

        boolean hadConstructor = aEntry.mConstructor != null;
        boolean mustLoad = false;
        boolean isReload = false;

        // First call for an entry: resolves the class file through the loader. Only file: URLs can
        // be timestamp-checked, so a class found inside an archive is never loaded here.
        if (aEntry.mFile == null)
        {
          String resourceName = aEntry.mAssemblerClass.replace('.', '/') + ".class";
          URL fURL = gExternalLoader.getResource(resourceName);

          if (fURL != null && fURL.getProtocol().equals("file"))
          {
            try
            {
              aEntry.mFile = new File(fURL.toURI());
            }
            catch (URISyntaxException e)
            {
              if (doDebug)
              {
                oLog.debug("Error looking up class file (1) \"" + fURL.toExternalForm() + "\"", e);
              }
            }
            catch (IllegalArgumentException e)
            {
              if (doDebug)
              {
                oLog.debug("Error looking up class file (2) \"" + fURL.toExternalForm() + "\"", e);
              }
            }
          }
          else if (doDebug)
          {
            if (fURL == null)
            {
              oLog.debug("Error looking up class as resource (not found) \"" + resourceName + "\"");
            }
            else
            {
              oLog.debug("Error looking up class as resource (protocol not 'file') \"" + fURL.toExternalForm() + "\"");
            }
          }

          if (aEntry.mFile != null && aEntry.mFile.isFile())
          {
            // Records the file time as the baseline for later comparisons. This branch leaves
            // isReload false, so the first load never triggers dependency invalidation.
            aEntry.mLastModified = aEntry.mFile.lastModified();
            mustLoad = true;
          }
          else if (doDebug)
          {
            oLog.debug("Failed to find file (1) \"" + (aEntry.mFile == null ? resourceName : aEntry.mFile.getName()) + "\"");
          }
        }
        else if (aEntry.mFile != null && aEntry.mFile.isFile())
        {
          long lastModified = aEntry.mFile.lastModified();

          if (lastModified > aEntry.mLastModified)
          {
            mustLoad = true;
            // Counts as a reload only if an earlier timestamp was recorded. For example, if the
            // file was missing on the first call, mLastModified stays -1; when the file later
            // appears with time T, the class is loaded but isReload is false.
            isReload = aEntry.mLastModified > 0;
            aEntry.mLastModified = lastModified;
          }
        }
        else if (doDebug)
        {
          oLog.debug("Failed to find file (2) \"" + (aEntry.mFile == null ? aEntry.mAssemblerClass : aEntry.mFile.getName()) + "\"");
        }

        if (mustLoad)
        {
          if (hadConstructor && oLog.isInfoEnabled())
          {
            oLog.info("(prdevruleassemblers) Reloading assembler class: " + aEntry.mAssemblerClass);
          }
          // Cleared before loading so that any failure below leaves the entry without a
          // constructor, which the check after the catch blocks reports.
          aEntry.mConstructor = null;
          // Drops the loader's cached definition so loadClass reads the changed class file instead
          // of returning the old class.
          gExternalLoader.invalidate(aEntry.mAssemblerClass);
          try
          {
            Class clazz = gExternalLoader.loadClass(aEntry.mAssemblerClass);
            aEntry.mConstructor = clazz.getConstructor(oCtorArgs);
            if (isReload)
            {
              // Invoked with a null target, so the external class must declare
              // getAssemblerDependency as a public static no-argument method returning a
              // StringMap; otherwise one of the catches below applies.
              Method minfo = clazz.getMethod("getAssemblerDependency", (Class[])null);
              invalidationKeys = (StringMap) minfo.invoke(null, (Object[])null);
            }
          }
          catch (ClassNotFoundException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (SecurityException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (NoSuchMethodException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (IllegalArgumentException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (IllegalAccessException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (ClassCastException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
          catch (InvocationTargetException e)
          {
            if (doDebug)
            {
              oLog.debug("Error looking up class/constructor/getAssemblerDependency \"" + aEntry.mAssemblerClass + "\"", e);
            }
          }
        }

        // A constructor that existed before this call but failed to reload is reported even when
        // debug logging is off.
        if (hadConstructor && aEntry.mConstructor == null)
        {
          oLog.warnForced("(prdevruleassemblers) Unable to reload assembler class: " + aEntry.mAssemblerClass);
        }

        assemblyConstructor = aEntry.mConstructor;
      }

      // Runs outside the synchronized block. It needs a ThreadContainer with a database on the
      // calling thread, so the rules that depend on the reloaded assembler are reassociated there.
      if (invalidationKeys != null)
      {
        // Note the change so the rules depending on the reloaded assembler are reassociated
        FUAManagerImpl.noteChange(ThreadContainer.get().getDatabase(), invalidationKeys, false);
      }

    }

    return assemblyConstructor;
  }

  /**
   * Delegates locating a class to the custom classloader for the external assemblers, if set up.
   * Otherwise throws ClassNotFoundException.
   */
  public static Class classForName(String aName) throws ClassNotFoundException
  {
    Class clazz = null;

    // Without the external loader, every name is reported as not found rather than falling back to
    // another class loader.
    if (gExternalLoader == null)
    {
      throw new ClassNotFoundException(aName);
    }

    clazz = gExternalLoader.loadClass(aName);

    return clazz;
  }

  /**
   * Sets up the classloader used to relay to external assemblers which have changed on disk, and
   * should be used instead of the built-in ones, when rebuilding.
   */
  static
  {
    PRClassLoader externalLoader = null;
    Map<String, AssemblerEntry> assemblers = null;

    if (gEnableExternalAssemblers)
    {
      // A missing file or stream leaves every static field in its disabled state, apart from the
      // empty aspect map created below.
      ConfigFinder.ReturnValues theResult = ConfigFinder.searchStreamAndInfo("belvarex.devruleassemblers", "prdevruleassemblers", "properties", "BelvaRex development (reloadable) rule assemblers");
      InputStream inStream = theResult == null ? null : theResult.getStream();

      if (inStream != null)
      {
        try
        {
          List<String> classpaths = new ArrayList<String>();
          List<String> interesting = new ArrayList<String>();

          // Load the properties for the external assemblers

          assemblers = new HashMap<String, AssemblerEntry>();

          Properties assemblerProps = new Properties();

          assemblerProps.load(inStream);

          // Sort the keys case-insensitively

          Map<String, String> sortedProps = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

          sortedProps.putAll((Map)assemblerProps);

          for (String fullKey : sortedProps.keySet())
          {
            String value = sortedProps.get(fullKey);
            String key = fullKey.toLowerCase();

            // Any key starting with "classpath" (for example "classpath1" and "classpath2")
            // contributes directories. Each value is a semicolon-separated list; blank items are
            // skipped and non-directories are logged and dropped.
            if (key.startsWith("classpath"))
            {
              if (value != null)
              {
                StringTokenizer parser = new StringTokenizer(value, ";");

                try
                {
                  while (parser.hasMoreTokens())
                  {
                    String onePath = parser.nextToken();

                    value = onePath.trim();

                    if (value.length() > 0)
                    {
                      File path = new File(value);

                      if (path.isDirectory())
                      {
                        classpaths.add(value);
                      }
                      else
                      {
                        oLog.error("(prdevruleassemblers) Classpath " + fullKey + " must be a directory: " + value);
                      }
                    }
                  }
                }
                catch (NoSuchElementException e)
                {
                  oLog.error("Error processing classloader directory list", e);
                }
              }
              else
              {
                oLog.error("(prdevruleassemblers) Classpath " + fullKey + " must have a value");
              }
            }
            else if (key.startsWith("interesting"))
            {
              if (value != null)
              {
                StringTokenizer parser = new StringTokenizer(value, ";");

                try
                {
                  while (parser.hasMoreTokens())
                  {
                    String onePath = parser.nextToken();

                    value = onePath.trim();

                    // Keeps only names with a dot after the first character; these are invalidated
                    // in the new loader below.
                    if (value.length() > 0 && value.indexOf('.') > 0)
                    {
                      interesting.add(value);
                    }
                  }
                }
                catch (NoSuchElementException e)
                {
                  oLog.error("Error processing interesting class list", e);
                }
              }
              else
              {
                oLog.error("(prdevruleassemblers) Interesting " + fullKey + " must have a value");
              }
            }
            // Else assembler, or not
            else if (key.indexOf('-') > -1)
            {
              oLog.error("(prdevruleassemblers) Invalid entry, should be assembler class name, not rule name: " + fullKey);
            }
            else
            {
              // Remaining keys are built-in assembler class names, and the value is the external
              // class to load in their place.
              AssemblerEntry entry = assemblers.get(key);

              if (value.trim().length() == 0)
              {
                oLog.error("(prdevruleassemblers) Missing value for assembler " + fullKey);
              }
              else if (entry == null)
              {
                entry = new AssemblerEntry();
                entry.mOriginalAssemblerClass = fullKey;
                entry.mAssemblerClass = value;
                // -1 marks the entry as never loaded, so any real file timestamp compares as
                // newer.
                entry.mLastModified = -1;
                assemblers.put(key, entry);
              }
              else
              {
                oLog.error("(prdevruleassemblers) Duplicate entry for assembler " + fullKey + " entry for " + value + " ignored");
              }
            }
          }

          if (!assemblers.isEmpty())
          {
            // Entries without a classpath cannot be loaded, so they are discarded, leaving the
            // declared map empty.
            if (classpaths.isEmpty())
            {
              oLog.error("(prdevruleassemblers) No classpaths supplied for assemblers, no dynamic loading will be performed.");
              assemblers.clear();
            }
            else
            {
              // The loader implementation is configurable and must have a public constructor
              // taking one boolean. Any failure is logged and leaves externalLoader null, which
              // disables reloading.
              String loaderClassName = PREngineProvider.getExec().getSettings().getSetting("classloader/loaderclass", "com.lanritec.belvarex.exec.internal.util.classloader.PRClassLoaderDB");

              try
              {
                Class bridgeClass = Class.forName(loaderClassName);
                Constructor bridgeConstructor = bridgeClass.getConstructor(boolean.class);

                externalLoader = (PRClassLoader)bridgeConstructor.newInstance(Boolean.TRUE);
              }
              catch (Exception ex)
              {
                oLog.error("Unable to load PRClassLoader implementation class " + loaderClassName, ex);
              }

              if (externalLoader != null)
              {
                StringBuilder showPath = new StringBuilder(4096);
                String nl = PREngineProvider.getSession().getSLineSeparator();

                for (String path : classpaths)
                {
                  // Only directories the loader accepts appear in the logged classpath. Each is
                  // preceded by the path separator and a line break.
                  if (externalLoader.addRepository(path, true))
                  {
                    showPath.append(PREngineProvider.getSession().getSPathSeparator()).append(nl);
                    showPath.append('\t').append(path);
                  }
                }
                oLog.infoForced("(prdevruleassemblers) classpath:\n" + showPath.toString());

                showPath = new StringBuilder(4096);

                for (String path : interesting)
                {
                  externalLoader.invalidate(path);
                  showPath.append('\t').append(path).append(nl);
                }
                oLog.infoForced("(prdevruleassemblers) interesting packages of classes:\n" + showPath.toString());

                externalLoader.setOptimizeLookups(false);
              }
            }

          }

        }
        catch (IOException e)
        {
          oLog.error("Unexpected error", e);
        }
      }
    }

    // Each final field is assigned exactly once here. The aspect map exists whenever the feature
    // is enabled, even if no loader could be built; in that case lookups still resolve to the
    // built-in constructors.
    gExternalLoader = externalLoader;
    gDeclaredAssemblerToAssemblers = assemblers;
    gAspectToAssemblers = gEnableExternalAssemblers ? new Hashtable<RulesAspect, AssemblerEntry>() : null;

    // If there are any entries, load up the constructors now

    if (gEnableExternalAssemblers && gExternalLoader != null && assemblers != null && !assemblers.isEmpty())
    {
      for (AssemblerEntry entry : assemblers.values())
      {
        // Initially pre-unload the class
        gExternalLoader.invalidate(entry.mAssemblerClass);
        updateEntryWithConstructorInfo(entry);
        if (entry.mConstructor == null)
        {
          oLog.error("(prdevruleassemblers) Unable to locate constructor for class: " + entry.mAssemblerClass + " used for " + entry.mOriginalAssemblerClass);
        }
      }

    }
  }
}
