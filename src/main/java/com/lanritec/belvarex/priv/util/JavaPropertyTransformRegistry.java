package com.lanritec.belvarex.priv.util;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains the contents of the JavaPropertyTransform registry
 *
 * <p>The <code>Data-Registry-JavaPropertyTransform</code> class
 * is queried to generate an in-memory representation of the entries.
 *
 */
public class JavaPropertyTransformRegistry {
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: JavaPropertyTransformRegistry.java,v 1.5 2006/04/26 21:06:18 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(JavaPropertyTransformRegistry.class);

  private static final String REGISTRY_CLASS = "Data-Registry-JavaPropertyTransform";

  private static Map theRegistry = null;
  private static Map theInstances = null;

  /**
   * The RegistryEntry class caches the information contained in a registry instance.
   */
  public static class RegistryEntry {
    /**
     * The Java class name to transform
     */
    protected String javaClassName;

    /**
     * A value indicating the mode of the property.
     */
    protected String propertyMode;

    /**
     * A value indicating the type of the property.
     */
    protected String propertyType;

    /**
     * The name of the JavaPropertyTransform class used to map java values.
     */
    protected String transformClassName;

    /**
     * A single instance of the JavaPropertyTransform class.
     */
    protected JavaPropertyTransform transformInstance;

    /**
     * Retrieve this entry's javaClassName.
     */
    public String getJavaClassName() {
      return javaClassName;
    }

    /**
     * Retrieve this entry's propertyMode.
     */
    public String getPropertyMode() {
      return propertyMode;
    }

    /**
     * Retrieve this entry's propertyType.
     */
    public String getPropertyType() {
      return propertyType;
    }

    /**
     * Retrieve this entry's transformClassName.
     */
    public String getTransformClassName() {
      return transformClassName;
    }
  }

  /**
   * Get a registry's entry by the java class name.
   *
   * @param javaClassName The fully qualified Java class name to search for.
   *
   * @return The RegistryEntry for the given javaClassName, otherwise null.
   */
  public static RegistryEntry getRegistryEntry(String javaClassName) {
    // Throws NullPointerException if called before the static initializer has completed a refresh,
    // since theRegistry starts null.
    return (RegistryEntry) theRegistry.get(javaClassName);
  }

  /**
   * Get a registry's entry by the name of the truly wrapped java class.
   *
   * @param javaClass The <code>Class</code> object for which to search (via it's name).
   *
   * @return The RegistryEntry for the given javaClassName, otherwise null.
   */
  public static RegistryEntry getRegistryEntry(Class javaClass) {
    // The lookup key is Class.getName(), so an inner class must be registered under its binary
    // name, e.g. "a.B$C".
    return (RegistryEntry) theRegistry.get(javaClass.getName());
  }

  /**
   * Is the class wrapped by a registry entry.
   *
   * @param javaClassName The fully qualified Java class name to search for.
   *
   * @return Boolean true if an entry exists for the given javaClassName, otherwise false.
   */
  public static boolean isRegistered(String javaClassName) {
    return null != theRegistry.get(javaClassName);
  }

  /**
   * Is the class wrapped by a registry entry.
   *
   * @return Boolean indicating whether the truly wrapped java class is registered.
   *
   * @param javaClass The <code>Class</code> object for which to search (via it's name).
   */
  public static boolean isRegistered(Class javaClass) {
    return null != theRegistry.get(javaClass.getName());
  }

  /**
   * Get the registered transform instance for the given transform class name.
   *
   * @param transformClassName the name of the transform class.
   *
   * @return The nominated JavaPropertyTransform instance.
   *
   * @throws PRRuntimeException If the transform class is not registered.
   */
  public static JavaPropertyTransform getTransformInstance(String transformClassName) {
    RegistryEntry theEntry = null;

    // Keyed by transform class name, not Java class name; if two entries share a transform class,
    // the later one loaded replaces the earlier here.
    theEntry = (RegistryEntry) theInstances.get(transformClassName);
    if (theEntry == null) {
      throw new PRRuntimeException(transformClassName + " is not a registered transform.");
    }
    return theEntry.transformInstance;
  }

  /**
   * Populate the in-memory table of Java Class Mappings.
   *
   * <p>Entries whose transform cannot be instantiated are logged and ignored.
   */
  public static void refreshRegistry() {
    // Both maps are built aside and swapped in only at the end, so readers never see a half-built
    // registry.
    Map freshRegistry = new ConcurrentReaderHashMap();
    Map freshInstances = new ConcurrentReaderHashMap();
    final ClipboardProperty results = getRegistryInstances(getThread());
    RegistryEntry entry;
    for (Iterator it = results.iterator(); it.hasNext();) {
      ClipboardPage nextEntry = ((ClipboardProperty) it.next()).getPageValue();
      entry = new RegistryEntry();
      entry.javaClassName = nextEntry.getString("pyJavaClassName");
      entry.propertyMode = nextEntry.getString("pyPropertyMode");
      entry.propertyType = nextEntry.getString("pyPropertyType");
      entry.transformClassName = nextEntry.getString("pyTransformClassName");
      // Instantiate the assigned JavaPropertyTransform object right away.
      try {
        entry.transformInstance = constructTransformInstance(entry.transformClassName);
        // A duplicate pyJavaClassName silently replaces the earlier entry; the last row returned
        // by the browse wins.
        freshRegistry.put(entry.javaClassName, entry);
        freshInstances.put(entry.transformClassName, entry);
      } catch (Throwable th) {
        oLog.warnForced("Unexpected exception registering " + entry.javaClassName + " registry entry will be ignored.", th);
      }
    }
    // Plain assignments to non-volatile statics; two separate writes mean a concurrent reader may
    // briefly pair the new registry with the old instances map.
    theRegistry = freshRegistry;
    theInstances = freshInstances;
  }

  /**
   * newInstance the nominated transform class.
   *
   * This uses reflection, so the transform class must have a public no-argument constructor.
   */
  private static JavaPropertyTransform constructTransformInstance(String transformClassName) throws Exception {
    final Class transformClass = Class.forName(transformClassName);
    final Constructor ctor = transformClass.getConstructor();
    // Each refresh builds a new transform object per entry; instances are never shared between
    // refreshes.
    return(JavaPropertyTransform) ctor.newInstance();
  }

  /**
   * Get all existing registry instances by Browsing the rule database.
   *
   * @param thread The PRThread via which to perform the request.
   *
   * @return ClipboardProperty representing the pxResults property of the Browse request.
   */
  private static ClipboardProperty getRegistryInstances(PRThread thread) {
    // Declare live page
    final ClipboardPage browsePage = thread.createPage("Code-Pega-List", null);

    // Set page up to Browse database
    browsePage.putString("pyObjClass", REGISTRY_CLASS);

    // Do the browse operation
    try {
      // list() fills pxResults on browsePage; the returned count is only used for logging.
      final int entryCount = thread.getDatabase().list(browsePage, false);
      if (oLog.isDebugEnabled()) {
        oLog.debug("Found " + entryCount + " registry entries.");
      }
    } catch (DatabaseException ex) {
      throw new PRRuntimeException("Unable to browse registry entries.", ex);
    }

    // Return pxResults
    return browsePage.getProperty("pxResults");
  }

  /**
   * Obtain the current PRThread.
   *
   * @return PRThread held by the ThreadContainer.
   *
   * @throws PRRuntimeException In the event ThreadContainer.get() returns null.
   */
  private static PRThread getThread() {
    PRThread ourThread = ThreadContainer.get();
    if (ourThread == null)
      throw new PRRuntimeException("Unable to obtain database connection, the ThreadContainer object does not contain a PRThread.");

    return ourThread;
  }

  static {
    // Runs at class load, so loading this class needs a PRThread in ThreadContainer and a
    // reachable database, or class initialization fails.
    refreshRegistry();
  }
}
