/*
 * Defines classes for the engine from its own classpath, which can hold local directories and
 * jars, virtual file storage paths and URL-based elements. Each outer class and its `$` inner
 * classes form one ClassDefinition. The definition is cached under the outer name in a map of soft
 * or weak references, guarded by a read-write lock, and it gets its own child Loader so the group
 * can be dropped and defined again. Classes from the same local jar share one loader. loadClass
 * checks that cache, then the parent for excluded prefixes, then findClass, which locates the
 * bytes and defines them through Loader.loadClass(ClassElement). invalidate and reload unload
 * definitions and cascade to dependent definitions, which are recorded when one Loader resolves a
 * class owned by another. All mutable state is built in initState, so the cache, the exclusion
 * lists and the jar-loader map exist only once the constructor has finished.
 */
package com.lanritec.belvarex.exec.internal.util.classloader;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;
import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.exec.internal.util.ClassInfoEntryImpl;
import com.lanritec.belvarex.exec.internal.util.ClassLoaderStatisticsImpl;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapUtil;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathDirectory;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathElement;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathJDBC;
import com.lanritec.belvarex.internal.bootstrap.phase2.security.PRSecurityPolicy;
import com.lanritec.belvarex.internal.util.PRProtectionDomainCache;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRBootstrapIOException;
import com.lanritec.belvarex.pub.PRBootstrapRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.ticker.Ticker;
import com.lanritec.platform.ticker.TickerType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedActionException;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PRClassLoaderDB extends PRClassLoader
        implements EventSubscriber
{
    /**
     * Registers this file's revision string with ModuleVersion when the class is initialized.
     */
    private static final String VERSION = ModuleVersion.register(
                    "$Id: PRClassLoaderDB.java 207693 2016-08-11 23:17:59Z devuser $");
    protected static final LogHelper oLog = new LogHelper(PRClassLoaderDB.class);

    /**
     * Coarse ticker handed to the telemetry object below for its timing data.
     */
    private final Ticker TICKER = PREngineProvider.getExec().getTickerStrategy().getTicker(TickerType.COARSE_TICKER);
    /**
     * When true, a single-class unload drops the whole definition from mLoaderCache instead of
     * unloading it in place. The next request then builds a fresh definition and Loader.
     */
    private boolean
            mRemoveVersion = true;
    /**
     * Set from a system property in the constructor. When true, `.class` lookups through
     * getResource and Loader.findResource pass aAvoidDBRead to the classpath.
     */
    private boolean
            mAvoidDBForGetResource = false;
    /**
     * Ordered classpath searched for classes and resources. Paths are added under the mTopLoader
     * monitor, and closeRepositories nulls the field at shutdown.
     */
    protected PRClasspath
            mCP = new PRClasspath();

    /**
     * Captured once at construction. Every path that branches on it uses direct calls when it is
     * null and AccessController.doPrivileged otherwise.
     */
    private SecurityManager      mSecurityManager;
    private PRSecurityPolicy     mPolicyUtils = PRSecurityPolicy.getInstance();
    /**
     * Chosen from a system property in the constructor; decides the reference type that
     * createReference wraps cache values in.
     */
    private boolean              useSoftReference = true;
    
    
    /**
     * Keys are outer class names (the text before the first `$`) or `pegajarloader:`-prefixed jar
     * codebases. A referent may be collected at any time, so every reader treats a cleared
     * reference like a missing entry.
     */
    private HashMap<String, Reference<ClassDefinition>> mLoaderCache = null;
    /**
     * Read lock for lookups and snapshots, write lock for every insert or removal in mLoaderCache.
     */
    private ReentrantReadWriteLock mLoaderCacheLock = null;
    /**
     * Maps a `pegajarloader:` codebase to the one Loader shared by every class from that jar. It
     * is read and written only inside synchronized (mJarLoaders).
     */
    private Map                  mJarLoaders = null;
    /**
     * Kept in pairs by addExcluded: class prefixes are dotted and end in `.`, while resource
     * prefixes are slashed and end in `/`.
     */
    protected List               mExcludedClassPrefixes = null;
    protected List               mExcludedResourcePrefixes = null;
    /**
     * When true, Loader.loadClass logs a warning each time a generated class references an engine
     * class outside the permitted packages. The load itself still goes ahead.
     */
    private boolean              mPublicInterfaceOnly = true;
    /**
     * Extra permitted prefixes read from settings, each ending in `.`. The field stays null when
     * the setting is absent or holds only blanks.
     */
    private String[]             mPublicInterfacePackages = null;
    private boolean              mOptimizeDirectoryForGenClasses = true;
    /**
     * The loader of this object's runtime class. It receives excluded names and acts as the
     * fallback in loadClass and getResource.
     */
    private ClassLoader          mParent     = null;
    private boolean              mOSGiActive = false;
    /**
     * Set to this in the constructor. It serves as the monitor for classpath and
     * interesting-package changes and as the parent of each Loader.
     */
    private PRClassLoaderDB mTopLoader  = null;
    /**
     * Permissions for classes defined by Loader, computed only when a security manager is present;
     * otherwise the field stays null.
     */
    private PermissionCollection
            mPermissions = null;
    /**
     * Narrower permission set used by RestrictedLoader, also computed only under a security
     * manager.
     */
    private PermissionCollection
            mRestrictedPermissions = null;

    /**
     * Total counts every define, and Current rises on each define and falls on each unload.
     * Invalidated and Reload count unloads by mode. The Size fields hold the matching class-file
     * byte totals. They are updated under per-definition monitors, not one common lock.
     */
    private long mClassCountTotal = 0, mClassCountCurrent = 0, mClassCountInvalidated = 0, mClassCountReload = 0;
    private long mClassSizeTotal = 0,  mClassSizeCurrent  = 0, mClassSizeInvalidated = 0,  mClassSizeReload  = 0;


    /**
     * Receives per-class load, unload and last-access updates and is exposed through
     * getPegaClassLoaderTelemetryProvider.
     */
    private PegaClassLoaderTelemetryImpl pegaClassLoaderTelemetry = new PegaClassLoaderTelemetryImpl(TICKER);

    public static volatile boolean
            reported = false;

    /**
     * Packages named in unload requests that found no loaded class, in slash-separated form. They
     * are merged into the interest set of each scanned directory element.
     */
    private HashSet mInterestingPackages =  new HashSet();

    /**
     * Normalizes the prefix into both lists. For example, "java" becomes class prefix "java." and
     * resource prefix "java/", and "com/x" becomes "com.x." and "com/x/". A duplicate is skipped.
     * The lists must already exist, so this only works once initState has created them.
     */
    public void addExcluded(String aPrefix) {
        String __tweaked = aPrefix.replace('/', '.');
        if (!__tweaked.endsWith(".")) {
            __tweaked += ".";
        }
        if (!mExcludedClassPrefixes.contains(__tweaked)) {
            mExcludedClassPrefixes.add(__tweaked);
        }
        __tweaked = __tweaked.replace('.', '/');
        if (!mExcludedResourcePrefixes.contains(__tweaked)) {
            mExcludedResourcePrefixes.add(__tweaked);
        }
    }

    /**
     * Linear prefix scan over the excluded list. A name containing "prpcwrapper" is never
     * excluded, even under an excluded prefix, so it is still defined by this loader.
     */
    private boolean isExcludedClass(String aTargetName) {
        for (int __i = 0; __i < mExcludedClassPrefixes.size(); __i++) {
            if (aTargetName.startsWith((String)mExcludedClassPrefixes.get(__i)) &&
                    aTargetName.indexOf("prpcwrapper") < 0
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isExcludedClass, applied to slash-separated resource names.
     */
    private boolean isExcludedResource(String aTargetName) {
        for (int __i = 0; __i < mExcludedResourcePrefixes.size(); __i++) {
            if (aTargetName.startsWith((String)mExcludedResourcePrefixes.get(__i)) && 
                aTargetName.indexOf("prpcwrapper") < 0
                    ) {
                return true;
            }
        }
        return false;
    }

    public boolean addRepository(String aName) throws IOException {
        return addRepository(aName, false);
    }

    /**
     * A null name returns false. A virtual-storage path is added only if it exists and is a
     * directory or a `.jar`/`.zip` file (the extension check ignores case); anything else returns
     * false and adds nothing. Any other name goes straight to mCP.addPath and always returns true.
     */
    public boolean addRepository(String aName, boolean aIsDynamic) throws IOException {
        PRClasspathElement __result = null;
        if (aName == null) {
            return false;
        } else if (FileStorageManager.isVFSPath(aName)) {
            PRFile __file = new PRFileInternal(aName);

            // isDirectory is tested first, so a missing path falls into the file branch and then
            // fails the exists check.
            if (__file.isDirectory()) {
                if (__file.exists()) {
                    __result = new PRClasspathDirectoryVFS(aName, __file);
                }
            } else {
                if (__file.exists()) {
                    String __lowercaseClasspathName = aName.toLowerCase();
                    if (__lowercaseClasspathName.endsWith(".jar") || __lowercaseClasspathName.endsWith(".zip")) {
                        __result = new PRClasspathJarVFS(aName, __file);
                    }
                }
            }

            if (__result != null) {
                synchronized (mTopLoader) {
                    mCP.addPath(__result);
                }
                return true;
            } else {
                return false;
            }
        } else {
            synchronized (mTopLoader) {
                __result = mCP.addPath(aName);
                // The dynamic-content flag is applied only when mCP.addPath produced a plain
                // directory element.
                if (aIsDynamic && (__result instanceof PRClasspathDirectory)) {
                    ((PRClasspathDirectory)__result).setIsContentDynamic(aIsDynamic);
                }
            }
            return true;
        }
    }

    /**
     * Every non-null URL becomes a PRClasspathJDBC element appended under the top-loader monitor.
     */
    public boolean addRepository(URL aName) throws IOException {
        if (aName != null) {
            PRClasspathElement __result = null;
            __result = new PRClasspathJDBC(aName);

            synchronized (mTopLoader) {
                mCP.addPath(__result);
            }
            return true;
        } else {
            return false;
        }
    }


    public PegaClassLoaderTelemetryProvider getPegaClassLoaderTelemetryProvider(){
        return pegaClassLoaderTelemetry;
    }

    /**
     * Public form: always lists subdirectories afresh rather than reusing the element's current
     * set.
     */
    public boolean scanForInterestPackages(String aName) {
        return scanForInterestPackages(aName, false);
    }

    /**
     * Looks up an existing element by name. For a VFS directory or a plain directory, it either
     * copies the element's current interest set (refresh) or lists its subdirectories anew. In
     * both cases it adds mInterestingPackages and stores the result back. An IOException while
     * listing leaves whatever was collected. Unknown names and other element types return false.
     */
    private boolean scanForInterestPackages(String aName, boolean aRefreshOnly) {
        synchronized (mTopLoader) {
            PRClasspathElement __element = mCP.getExistingElement(aName);

            Set __interestingPackages = null;

            if (__element != null) {
                if (__element instanceof PRClasspathDirectoryVFS) {
                    PRClasspathDirectoryVFS __elem = (PRClasspathDirectoryVFS)__element;
                    if (aRefreshOnly) {
                        __interestingPackages = new HashSet(__elem.getInterestingPackages());
                    } else {
                        __interestingPackages = new HashSet();
                        try {
                            PREngineProvider.getExec().getPRClassLoaderUtils().listSubDirectories(__elem.getPRFile(), "", __interestingPackages);
                        } catch (IOException __ioe) {
                            // Ignore!
                        }
                    }
                    __interestingPackages.addAll(mInterestingPackages);

                    __elem.setInterestingPackages(__interestingPackages);
                    return true;
                } else if (__element instanceof PRClasspathDirectory) {
                    PRClasspathDirectory __elem = (PRClasspathDirectory)__element;
                    if (aRefreshOnly) {
                        __interestingPackages = new HashSet(__elem.getInterestingPackages());
                    } else {
                        __interestingPackages = new HashSet();
                        try {
                            PREngineProvider.getExec().getPRClassLoaderUtils().listSubDirectories(__elem.getFile(), "", __interestingPackages);
                        } catch (IOException __ioe) {
                            // Ignore!
                        }
                    }
                    __interestingPackages.addAll(mInterestingPackages);

                    __elem.setInterestingPackages(__interestingPackages);
                    return true;
                }
            }
            return false;
        }
    }

    public void rebuildInterestPackages() {
        rebuildInterestPackages(false);
    }

    private void rebuildInterestPackages(boolean aRefreshOnly) {
        rebuildInterestPackages(aRefreshOnly, false);
    }

    /**
     * Walks every classpath element and rescans each directory kind in turn, all under the
     * top-loader monitor.
     */
    public void rebuildInterestPackages(boolean aRefreshOnly, boolean aForceRescan) {
        synchronized (mTopLoader) {
            // Runs only when forced, or for a refresh once at least one interesting package
            // exists. For example, (true, false) with an empty set does nothing.
            if ((aRefreshOnly && mInterestingPackages.size() > 0) || aForceRescan) {
                List __elements = mCP.getElementList();
                PRClasspathElement __element = null;

                Iterator __itr = __elements.iterator();
                while (__itr.hasNext()) {
                    __element = (PRClasspathElement)__itr.next();

                    if (__element != null) {
                        if (__element instanceof PRClasspathDirectory) {
                            scanForInterestPackages(__element.getName(), aRefreshOnly);
                        } else if (__element instanceof PRClasspathDirectoryVFS) {
                            scanForInterestPackages(__element.getName(), aRefreshOnly);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on the "prepare_to_stop" shutdown event. It releases the classpath elements and nulls
     * mCP under the top-loader monitor, so a second call does nothing.
     */
    private void closeRepositories() {
        synchronized (mTopLoader) {
            if (mCP != null) {
                mCP.cleanup();
                mCP = null;
            }
        }
    }

    public void setNoReloadInterface(String aInterfaceName) {

    }

    public void setReloadable(boolean aReloadable) {

    }

    public void setDelegate(boolean aDelegate) {

    }

    /**
     * Always reports false; loadClass consults this loader's own cache and classpath before
     * falling back to the parent.
     */
    public boolean getDelegate() {
        return false;
    }

    public void setOptimizeLookups(boolean aFlag) {
        mOptimizeDirectoryForGenClasses = aFlag;
    }

    /**
     * A soft referent survives until memory runs low. A weak referent can be cleared at the next
     * collection once nothing else holds the definition.
     */
    private Reference<ClassDefinition> createReference(ClassDefinition def) {
      if (useSoftReference) {
          return new SoftReference<ClassDefinition>(def);
      } else {
          return new WeakReference<ClassDefinition>(def);
      }
    }

    /**
     * Maps for example "p.A$B" to key "p.A" and returns the live definition, creating one if the
     * entry is missing or cleared. The ClassDefinition constructor also takes this write lock and
     * stores itself. Because the lock is reentrant the nested acquisition does not block, and the
     * put below stores a second reference to the same object.
     */
    private ClassDefinition getOrCreateDefinitionForName(String aClassName, ResourceEntry aClassFile) {
        String outerName = createOuterNameFromClassName(aClassName);
        mLoaderCacheLock.writeLock().lock();
        try {
            ClassDefinition def = null;
            Reference<ClassDefinition> wr = mLoaderCache.get(outerName);
            if (wr != null) {
                def = wr.get();
            }
            if (def == null) {
                def = new ClassDefinition(outerName, aClassFile);
                mLoaderCache.put(outerName, createReference(def));
            }
            return def;
        } finally {
            mLoaderCacheLock.writeLock().unlock();
        }
    }

    /**
     * Read-locked lookup that returns null when the key is absent or its referent has been
     * collected.
     */
    private ClassDefinition getDefinitionForName(String aClassName) {
        ClassDefinition cd = null;
        String outerName   = createOuterNameFromClassName(aClassName);
        mLoaderCacheLock.readLock().lock();
        try {
            Reference<ClassDefinition> wr = mLoaderCache.get(outerName);
            if (wr != null) {
                cd = wr.get();
            }
        } finally {
            mLoaderCacheLock.readLock().unlock();
        }
        return cd;
    }

    /**
     * Cuts at the first `$` only when it is not the first character. For example, "p.A$B$C" gives
     * "p.A", and "$X" stays "$X".
     */
    private String createOuterNameFromClassName(String aClassName) {
        String outerName = aClassName;
        int dollarPos    = aClassName.indexOf('$');
        if (dollarPos > 0) {
            outerName    = aClassName.substring(0, dollarPos);
        }
        return outerName;
    }

    /**
     * Two-level lookup: first the definition under the outer name, then the element with the exact
     * name inside it. Either level may be missing.
     */
    private ClassElement getEntryForName(String aClassName) {
        ClassDefinition cd = getDefinitionForName(aClassName);
        ClassElement ce = null;
        if (cd != null) {
            ce = cd.getElement(aClassName);
        }
        return ce;
    }

    /**
     * Returns a Class only if that element has already been defined. It never locates or defines
     * anything.
     */
    private Class getLoadedClass(String aClassName) {
        Class classObj = null;
        ClassElement theEntry = getEntryForName(aClassName);
        if (theEntry != null) {
            classObj = theEntry.getClassInstance();
        }
        return classObj;
    }

    /**
     * Invalidating also discards the element's class file and size and counts the unload as an
     * invalidation.
     */
    public boolean invalidate(String aClassName) {
        return handleUnloadClass(aClassName, true);
    }

    /**
     * Reloading keeps the element's class file reference and counts the unload as a reload.
     */
    public boolean reload(String aClassName) {
        return handleUnloadClass(aClassName, false);
    }

    /**
     * "*" unloads everything. A name longer than two characters ending in ".*" unloads one
     * package, so ".*" alone is treated as a class name. Any other name unloads a single class:
     * either by dropping its definition from the cache when mRemoveVersion is set, or by unloading
     * in place. A name with no element is recorded as an interesting package and returns false.
     */
    private boolean handleUnloadClass(String aClassName, boolean aInvalidate) {
        boolean success = false;

        int classNameLen = aClassName.length();
        if (aClassName.equals("*") || (classNameLen > 2 && aClassName.endsWith(".*"))) {
            String packageName = null;
            PRClassLoaderUtils clu = PREngineProvider.getExec().getPRClassLoaderUtils();

            // For "*" the length is 1, so packageName stays null and every definition matches.
            if (classNameLen > 1) {
                packageName = clu.packageFromQualifiedClassName(aClassName);
            }

            mLoaderCacheLock.writeLock().lock();
            try {
                Iterator<Reference<ClassDefinition>> itr = mLoaderCache.values().iterator();
                while (itr.hasNext()) {
                    ClassDefinition ce = itr.next().get();
                    if (ce != null) {
                        // Shared jar-loader entries are kept; cleared references are removed as
                        // the iterator meets them.
                        if (!ce.mClassName.startsWith("pegajarloader:")) {
                            if (packageName == null ||
                                packageName.equals(clu.packageFromQualifiedClassName(ce.mClassName))) {
                                ce.unloadClass(aInvalidate);
                                itr.remove();
                            }
                    }
                    } else {
                        itr.remove();
                    }
                }
            } finally {
                mLoaderCacheLock.writeLock().unlock();
            }
            success = true;
        } else {

            ClassElement ce = getEntryForName(aClassName);

            if (mRemoveVersion) {
                if (ce != null) {
                    // Drop the definition from mLoaderCache so that the next request
                    // creates a fresh definition; the old one is left to be garbage collected.
                    mLoaderCacheLock.writeLock().lock();
                    try {
                        ClassDefinition def = ce.mOuterClass;
                        if (def != null) {
                            Reference<ClassDefinition> wr = mLoaderCache.remove(def.mClassName);
                            // The protection domain cache entry is keyed by the definition's
                            // Loader and removed only when that cache class can be resolved. The
                            // counters are not touched, because no element is unloaded here.
                            if(PRProtectionDomainClassExist()) PRProtectionDomainCache.remove(def.mLoader);
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Removed " + (wr == null ? " ClassDefinition that was Garbage Collected" : wr.get()));
                            }
                        }
                    } finally {
                        mLoaderCacheLock.writeLock().unlock();
                    }
                    success = true;
                } else {
                    synchronized (mTopLoader) {
                        String packageName = PREngineProvider.getExec().getPRClassLoaderUtils().packageFromQualifiedClassName(aClassName);
                        // Generated packages are skipped. A new package triggers a refresh, so
                        // directory elements pick it up in their interest sets.
                        if (!packageName.startsWith("com/belvarex/generated") && !mInterestingPackages.contains(packageName)) {
                            mInterestingPackages.add(packageName);
                            rebuildInterestPackages(true);
                        }
                        if (oLog.isDebugEnabled()) {
                            oLog.info("Adding '" + packageName + "' to set of interested packages.");
                        }
                    }
                }
            }

            // Alternative path: unload the whole outer definition in place, which also cascades to
            // its dependents.
            if (!mRemoveVersion) {
                synchronized (mTopLoader) {
                    if (ce != null) {
                        ce.mOuterClass.unloadClass(aInvalidate);

                        success = true;
                    } else {
                        String packageName = PREngineProvider.getExec().getPRClassLoaderUtils().packageFromQualifiedClassName(aClassName);
                        if (!packageName.startsWith("com/belvarex/generated") && !mInterestingPackages.contains(packageName)) {
                            mInterestingPackages.add(packageName);
                            rebuildInterestPackages(true);
                        }
                        if (oLog.isDebugEnabled()) {
                            oLog.info("Adding '" + packageName + "' to set of interested packages.");
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * Resolves the class by name on every call; false only when Class.forName cannot find it.
     */
    private boolean PRProtectionDomainClassExist() {
        try {
            Class<?> clazz = Class.forName("com.lanritec.belvarex.internal.util.PRProtectionDomainCache");
            return clazz!=null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public PRClassLoaderDB() {
        this(false);
    }

    /**
     * The parent is the loader of this class. The second system property defaults to "soft", and
     * any other value selects weak references. initState runs directly, or inside a privileged
     * action when a security manager is installed.
     */
    public PRClassLoaderDB(boolean aIsDevExternalLoader) {
        super(PRClassLoaderDB.class.getClassLoader());

        mOSGiActive = PRBootstrapUtil.isOSGiActive();

        mTopLoader = this;
        mSecurityManager = System.getSecurityManager();

        final PRClassLoaderDB self = this;

        // Subscribes for ShutdownEvent so onEvent can close the repositories.
        EventBus.subscribe(ShutdownEvent.class, this);

        mAvoidDBForGetResource = "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));
        useSoftReference = "soft".equalsIgnoreCase(System.getProperty("com.lanritec.prclassloaderdb.referencetype", "soft"));
        PRClassLoaderDB.oLog.info("PRClassLoaderDB is using a " + (useSoftReference ? "Soft" : "Weak" ) + "Reference for mLoaderCache values.");

        if (mSecurityManager == null) {
            initState(self, aIsDevExternalLoader);
        } else {
            AccessController.doPrivileged(new PRClassLoaderDBClosure(this, self, aIsDevExternalLoader));
        }

    }

    /**
     * Builds the cache with room for 1024 entries, the lock, the jar-loader map and the exclusion
     * lists. It always excludes java., javax., sun. and com.sun.; the engine's own package is
     * excluded, and settings are read, only for a normal loader. A dev external loader under a
     * security manager is rejected, and permissions are loaded only under a security manager.
     */
    private static void initState(PRClassLoaderDB aTarget, boolean aIsDevExternalLoader) {

        aTarget.mLoaderCache = new HashMap<String, Reference<ClassDefinition>>(1024);
        aTarget.mLoaderCacheLock    = new ReentrantReadWriteLock();
        aTarget.mJarLoaders         = new HashMap();
        aTarget.mExcludedClassPrefixes    = new ArrayList(10);
        aTarget.mExcludedResourcePrefixes = new ArrayList(10);
        aTarget.addExcluded("java.");
        aTarget.addExcluded("javax.");
        if (!aIsDevExternalLoader) {
            aTarget.addExcluded("com.lanritec.belvarex.");

            aTarget.mPublicInterfaceOnly = PREngineProvider.getExec().getSettings().getAsBoolean("classloader/allowpublicinterfaceonly", true);
            String __publicPackages = PREngineProvider.getExec().getSettings().getSetting("classloader/publicinterfacepackages");

            if (__publicPackages != null) {
                int    __numExtraPackages = 0;
                String[] __morePackages;
                String[] __extraPackages;

                // For example, " com.x ; ;com.y." splits into three parts. Trimming blanks the
                // middle one, so __numExtraPackages is 2 and the result is ["com.x.", "com.y."].
                __morePackages = __publicPackages.split(";");

                for (int __idx = 0; __idx < __morePackages.length; __idx++) {
                    __morePackages[__idx] = __morePackages[__idx].trim();
                    if (__morePackages[__idx].length() > 0) {
                        __numExtraPackages++;

                        if (!__morePackages[__idx].endsWith(".")) {
                            __morePackages[__idx] = __morePackages[__idx] + ".";
                        }
                    } else {
                        __morePackages[__idx] = null;
                    }
                }

                if (__numExtraPackages > 0) {
                    int __extraPos = 0;
                    __extraPackages = new String[__numExtraPackages];

                    for (int __idx = 0; __idx < __morePackages.length; __idx++) {
                        if (__morePackages[__idx] != null) {
                            __extraPackages[__extraPos++] = __morePackages[__idx];
                        }
                    }

                    aTarget.mPublicInterfacePackages = __extraPackages;
                }
            }

        }

        aTarget.addExcluded("sun.");
        aTarget.addExcluded("com.sun.");

        // Uses getClass(), so a subclass gets its own class's loader as the fallback parent.
        aTarget.mParent = aTarget.getClass().getClassLoader();

        if (aIsDevExternalLoader && aTarget.mSecurityManager != null) {
            throw new PRRuntimeException("(prdevruleassemblers) Security Manager not supported with external rule assembler development");
        }

        if (aTarget.mSecurityManager != null) {
            loadAssembledRulePermissions(aTarget);
            loadAssembledRulePermissionsForRestrictedClassLoader(aTarget);
        }
    }

    /**
     * Searches for the restricted policy file and passes a null URL when none is found. The
     * permissions are computed from the runtime archive locations, the local file-storage access
     * points and the temp path.
     */
    private static void loadAssembledRulePermissionsForRestrictedClassLoader(PRClassLoaderDB aTarget){
        ConfigFinder.ReturnValues theResult = null;
        URL policyFile = null;

        theResult = ConfigFinder.searchStreamAndInfo(
                       "belvarex.rulesecurity.restricted.policy",
                       "prrulesecurityrestricted",
                       "policy",
                       "BelvaRex assembled rules security restricted policy");
        policyFile = (theResult == null) ? null : theResult.getURL();

        aTarget.mRestrictedPermissions =
             aTarget.mPolicyUtils.computeAssembledRuleRestrictedPermissions(
                 InitialConfiguration.getRuntimeArchiveLocations(),
                 FileStorageManager.getLocalFSAccessPoints(),
                 PREngineProvider.getExec().getSettings().getTempPath(),
                 policyFile);
    }


    /**
     * Same computation as the restricted variant, but for the normal assembled-rule policy stored
     * in mPermissions.
     */
    private static void loadAssembledRulePermissions(PRClassLoaderDB aTarget) {
        ConfigFinder.ReturnValues theResult = null;
        URL policyFile = null;

        theResult = ConfigFinder.searchStreamAndInfo(
                        "belvarex.rulesecurity.policy",
                        "prrulesecurity",
                        "policy",
                        "BelvaRex assembled rules security policy");

        policyFile = (theResult == null) ? null : theResult.getURL();

        aTarget.mPermissions = aTarget.mPolicyUtils.computeAssembledRulePermissions(
                                InitialConfiguration.getRuntimeArchiveLocations(),
                                FileStorageManager.getLocalFSAccessPoints(),
                                PREngineProvider.getExec().getSettings().getTempPath(),
                                policyFile);
    }


    /**
     * Only a ShutdownEvent with reason "prepare_to_stop" has an effect; every other event is
     * ignored.
     */
    public void onEvent(Object event) {
        if (event instanceof ShutdownEvent) {
            String reason = ((ShutdownEvent)event).getReason();
            if ("prepare_to_stop".equals(reason)) {
                closeRepositories();
            }
        }
    }

    /**
     * Unlike getLoadedClass, this may define the class if its element exists and still has a class
     * file. Names with no element return null without searching the classpath.
     */
    public Class peekClass(String aClassName) {
        ClassElement ce = getEntryForName(aClassName);
        if (ce != null) {
            return ce.peekClass();
        } else {
            return null;
        }
    }

    public void doTouch(String className) {
        pegaClassLoaderTelemetry.updateLastAccessData(className);
    }

    /**
     * Reports whether the element's definition has been given a Loader, which happens when a class
     * from that definition is first defined. It says nothing about the element's own Class.
     */
    public boolean isLoaded(String aClassName) {
        synchronized (mTopLoader) {
            ClassElement ce = getEntryForName(aClassName);
            if (ce != null) {
                return ce.mOuterClass.mLoader != null;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns -1 for an unknown name. Before the first define, and after an invalidation, the
     * recorded size is 0.
     */
    public long getClassSize(String aClassName) {
        ClassElement ce = getEntryForName(aClassName);
        if (ce != null) {
            return ce.mFileSize;
        } else {
            return -1;
        }
    }

    /**
     * Creates the definition and element if needed. The element constructor locates "p/A.class"
     * and throws ClassNotFoundException when it is absent. A define failure inside
     * getClassForEntry yields null, which is turned into ClassNotFoundException here. A bootstrap
     * I/O failure is wrapped.
     */
    protected Class findClass(String aClassName)
            throws ClassNotFoundException
    {
        Class classObj = null;

        ClassDefinition def = getOrCreateDefinitionForName(aClassName, null);
        try {
            ClassElement theEntry = def.getOrCreateElement(aClassName, null, false);
            classObj = theEntry.getClassForEntry(null); //Standard loader
        } catch (PRBootstrapIOException e) {
            throw new ClassNotFoundException("Class could not be loaded due to bootstrap exception", e);
        }

        if (classObj == null) {
            throw new ClassNotFoundException(aClassName);
        }
        return classObj;
    }

    protected URL findResource(String aName)
    {
        return findResource(aName, false);
    }

    /**
     * A null name returns null. A bootstrap I/O failure becomes a PRBootstrapRuntimeException,
     * which both getResource and Loader.findResource catch.
     */
    private URL findResource(String aName, boolean aAvoidDBRead)
    {
        URL url = null;
        if (aName != null) {
            try {
                ResourceEntry fw = locateResource(aName, aAvoidDBRead);
                if (fw != null) {
                    url = fw.source;
                }
            } catch (PRBootstrapIOException e1) {
                throw new PRBootstrapRuntimeException(e1);
            }
        }
        return url;
    }

    /**
     * Collects every match on the classpath through augmentResourceList, with no exclusion check
     * applied.
     */
    public Enumeration findResources(String name)
            throws IOException
    {
        Vector result = new Vector();
        mCP.augmentResourceList(result, name);
        return result.elements();
    }

    /**
     * Excluded names go only to the parent. Otherwise this loader's classpath is searched first
     * with the parent as fallback. A bootstrap failure is logged and returns null without asking
     * the parent.
     */
    public URL getResource(String name)
    {
        if (isExcludedResource(name)) {
            return mParent.getResource(name);
        }

        URL result = null;
        try {
            result = findResource(name, (mAvoidDBForGetResource && name.endsWith(".class")));
        } catch (PRBootstrapRuntimeException e) {
            oLog.error("Could not load resource due to bootstrap error", e);
            return null;
        }
        if (result == null) {
            result = mParent.getResource(name);
        }
        return result;
    }

    /**
     * Returns null both when no URL is found and when opening the stream throws.
     */
    public InputStream getResourceAsStream(String name)
    {
        URL url = getResource(name);
        try {
            return ((url != null) ? url.openStream() : null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lookup order: an already defined class, then the parent for excluded names, then findClass,
     * then the parent. Last, under OSGi only, the bootstrap helper is tried for names outside
     * com.belvarex.generated. The aResolve flag is not used by this override.
     */
    protected Class loadClass(String aClassName, boolean aResolve)
    throws ClassNotFoundException
    {
              Class classObj = getLoadedClass(aClassName);

              if (classObj == null && isExcludedClass(aClassName)) {
                  classObj = mParent.loadClass(aClassName);
              }

              if (classObj == null) {
                  try {
                      classObj = findClass(aClassName);
                  } catch (ClassNotFoundException __cnfe) {
                      try {
                        classObj = mParent.loadClass(aClassName);
                      } catch (ClassNotFoundException __cnfe2) {
                        if (mOSGiActive && !aClassName.startsWith("com.belvarex.generated.")) {
                            classObj = PRBootstrapUtil.getClassForName(aClassName);
                        } else
                        {
                            throw __cnfe2;
                        }
                      }
                  }
              }

              if (classObj == null) {
                  throw new ClassNotFoundException(aClassName);
              }
              return classObj;
    }

    private ResourceEntry locateResource(String aResourceName)
    throws PRBootstrapIOException
    {
        return locateResource(aResourceName, false);
    }

    /**
     * Excluded names return null at once. Under a security manager the lookup runs as a privileged
     * action, and the cause of a PrivilegedActionException is rethrown as PRBootstrapIOException.
     */
    private ResourceEntry locateResource(String aResourceName, boolean aAvoidDBRead)
    throws PRBootstrapIOException
    {
        if (isExcludedResource(aResourceName)) {
            return null;
        }

        ResourceEntry entry = null;

        if (mSecurityManager == null) {
            entry = locateResourceUnchecked(aResourceName, aAvoidDBRead);
        } else /* security manager */ {
            try {
                entry = (ResourceEntry)AccessController.doPrivileged(new PRClassLoaderDBClosure2(this, aResourceName,
                                                        aAvoidDBRead));
            } catch (PrivilegedActionException e) {
                throw (PRBootstrapIOException)e.getCause();
            }
        }
        return entry;
    }


    /**
     * Timing runs only when debug logging is on at entry. Debug is checked again in the finally
     * block; if it is still on, one line is logged with the requestor id ("na" with no current
     * thread), wall time, CPU time, Y or N for found, and the name. The start timer is released
     * either way.
     */
    private ResourceEntry locateResourceUnchecked(String aName, boolean aAvoidDBRead)
            throws PRBootstrapIOException {

        CpuTimer ioTimer = oLog.isDebugEnabled() ? CpuTimerFactory.acquire() : null;
        ResourceEntry result = null;
        try {
            result = mCP.findResource(aName, 3, aAvoidDBRead);
            return result;
        } finally {
            if (ioTimer != null) {
                if (oLog.isDebugEnabled()) {
                    CpuTimer now = CpuTimerFactory.acquire();
                    ioTimer.delta(now, ioTimer);

                    String reqID = "na";
                    PRThread theThread = ThreadContainer.get();
                    if (theThread != null) {
                        reqID = theThread.getRequestor().getId();
                    }

                    oLog.debug(StringUtils.concat(0, "CLS__IN|",
                            reqID, "|",
                            ioTimer.formatWall(false), "|",
                            ioTimer.formatProcessCPU(false), "|",
                            result != null ? "Y|" : "N|",
                            aName));
                    CpuTimerFactory.release(now);
                }
                CpuTimerFactory.release(ioTimer);
            }
        }
    }


    /**
     * @param cs the code source for which we are requesting a protection domain
     */
    protected ProtectionDomain getProtectionDomain (CodeSource cs) {

        // Uses mPermissions, which is null when no security manager was present at construction.
        return mPolicyUtils.getProtectionDomain(cs, mPermissions, this);
    }

    /**
     * Copies the cache values under the read lock and dereferences them after the lock is
     * released, so the lock is held only briefly. Shared jar-loader definitions are skipped. Each
     * primary element is listed with its dependents, and each inner element without them. The list
     * is sorted by class name, and the statistics object is then inserted at index 0 so it always
     * comes first.
     */
    public List getCacheSnapshot() {
        List snapshot = null;
        ClassLoaderStatistics cs = null;
        mLoaderCacheLock.readLock().lock();

        cs = new ClassLoaderStatisticsImpl(
                 mClassCountTotal, mClassCountCurrent, mClassCountInvalidated, mClassCountReload,
                 mClassSizeTotal,  mClassSizeCurrent,  mClassSizeInvalidated,  mClassSizeReload);

        Collection<Reference<ClassDefinition>> cache;
        int estimatedSize;

        try {
            cache = new ArrayList<Reference<ClassDefinition>>(mLoaderCache.values());
            // Presizes the list from the counters and the cache size, capped at the total number
            // of classes ever defined.
            estimatedSize = (int)Math.min(mClassCountTotal, mLoaderCache.size() + mClassCountCurrent);
        } finally {
            mLoaderCacheLock.readLock().unlock();
        }

        snapshot = new ArrayList(estimatedSize+1);

        Iterator<Reference<ClassDefinition>> itr = cache.iterator();
        while (itr.hasNext()) {
            ClassDefinition cd = itr.next().get();
            if (cd != null && !cd.mClassName.startsWith("pegajarloader:")) {
                if (cd.mPrimaryClass != null) {
                    ClassInfoEntry ici = fillOneEntry(cd, cd.mPrimaryClass, true);
                    snapshot.add(ici);
                }
                // An array-backed iterator can yield empty slots, so null elements are skipped.
                Iterator iitr = cd.getElementIterator();
                while (iitr.hasNext()) {
                    ClassElement ice = (ClassElement)iitr.next();
                    if (ice != null) {
                        ClassInfoEntry ici = fillOneEntry(cd, ice, false);
                        snapshot.add(ici);
                    }
                }
            }
        }
        CompareInfoEntry comp = new CompareInfoEntry();
        Collections.sort(snapshot, comp);
        snapshot.add(0, cs);
        return snapshot;
    }

    /**
     * The loader text keeps only what follows the first '@'; for example, "Loader@1a2b" becomes
     * "1a2b". The source is "" once the class file has been discarded by invalidation.
     */
    private ClassInfoEntry fillOneEntry(ClassDefinition cd, ClassElement ce, boolean showDependent) {

        List dependentClasses = null;

        if (showDependent && cd.mDependentClasses != null) {
            dependentClasses = new ArrayList(cd.mDependentClasses.size());

            Iterator<String>  ditr = cd.mDependentClasses.iterator();
            while (ditr.hasNext()) {
                String className = ditr.next();
                dependentClasses.add(className);
            }
        }

        String loader = null;
        if (cd.mLoader != null) {
            loader = cd.mLoader.toString();
            int idx = loader.indexOf('@');
            if (idx > -1) {
                loader = loader.substring(idx + 1);
            }
        }

        return new ClassInfoEntryImpl(
            ce.mClassName, 
            null, 
            null,
            ce.mClassFile == null ? "" : ce.mClassFile.source.toString(), 
            loader, 
            false, 
            cd.mNoReload, 
            ce.mNumLoads, 
            ce.mNumPeeks, 
            ce.mNumInvalidate, 
            ce.mNumReload, 
            ce.mFileSize,
            dependentClasses
            );
    }

    /**
     * Pre-registers class files for an outer class and its inner classes without defining them.
     * The call returns false during static assembly, when the definition already has a Loader, or
     * when any of the named elements already exists. Every inner name must start with the outer
     * name plus "$": with outer "p.A", "p.A$1" passes but "p.AB" throws IllegalArgumentException.
     */
    public boolean injectKnownClass(
        String aOuterClassName,
        ResourceEntry aOuterClass,
        Map<String, ResourceEntry> aInnerClasses) throws ClassNotFoundException {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        if (thread != null && thread.getStaticAssembly()) {
            return false;
        }

        for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet()) {
            String innerClassName = entry.getKey();
            if (!innerClassName.startsWith(aOuterClassName + "$")) {
                throw new IllegalArgumentException(innerClassName + " is not an inner class of " + aOuterClassName);
            }
        }

        try {
            ClassDefinition outerDef = getOrCreateDefinitionForName(aOuterClassName, aOuterClass);
            // Locks the definition first and the top loader second, so the existence checks and
            // the element creation happen as one step.
            synchronized (outerDef) {
                synchronized (mTopLoader) {
                    if (outerDef.mLoader != null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Skipping injection of " + aOuterClassName + " because some or all of its members are already loaded");
                        }
                        return false;
                    }

                    if (outerDef.getElement(aOuterClassName) != null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Skipping injection of " + aOuterClassName + " because it is already defined");
                        }
                        return false;
                    }
    
                    for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet()) {
                        if (outerDef.getElement(entry.getKey()) != null) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Skipping injetion of " + aOuterClassName + " because the inner class " + entry.getKey() + " is already defined");
                            }
                            return false;
                        }
                    }

                    // Each element receives its ResourceEntry, so the classpath is searched only
                    // if a map value is null. A PRBootstrapIOException from such a search is
                    // rethrown as IllegalStateException.
                    outerDef.getOrCreateElement(aOuterClassName, aOuterClass, false);
                    for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet()) {
                        outerDef.getOrCreateElement(entry.getKey(), entry.getValue(), false);
                    }
                }
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("Injected " + aOuterClassName);
            }
            
            return true;
        } catch (PRBootstrapIOException e) {
            throw new IllegalStateException("An unexpected attempt to connect to external resources during injection has failed", e);
        }

    }

    /**
     * Package-visible static bridge that runs initState for the given instance.
     */
    static void access$300(PRClassLoaderDB aTarget, boolean aIsDevExternalLoader) {
        initState(aTarget, aIsDevExternalLoader);
    }

    /**
     * Package-visible static bridge to the unchecked resource lookup, bypassing the exclusion
     * check in locateResource.
     */
    static ResourceEntry access$500(PRClassLoaderDB aTarget, String aName, boolean aAvoidDBRead) throws PRBootstrapIOException {
        return aTarget.locateResourceUnchecked(aName, aAvoidDBRead);
    }


    /**
     * Defines classes under the restricted permission set. Its parent is the system class loader,
     * because it runs Loader's no-argument constructor.
     */
    private final class RestrictedLoader extends Loader {
        private Loader mUnrestrictedLoader = null;

        RestrictedLoader(Loader unrestrictedLoader) {
            mUnrestrictedLoader = unrestrictedLoader;
        }

        protected void setParent(PRClassLoaderDB aParent) {
            mParent = aParent;
        }

        protected void setClassDefinition(ClassDefinition aDefinition) {
            mEntry = aDefinition;
        }

        protected ProtectionDomain getProtectionDomain (CodeSource cs) {
            return mPolicyUtils.getProtectionDomain(cs, mRestrictedPermissions, this, false);
        }

        @Override
        protected Class loadClass(String aClassName, boolean aResolve)
        throws ClassNotFoundException
        {
                  // A name outside the multi-tenant allow list is refused unless it is the outer
                  // class of the paired unrestricted loader's definition. A refusal logs a warning
                  // and throws SecurityException.
                  if ((!PRMultiTenantJavaRestrictions.canLoadClass(aClassName)) &&
                      !(aClassName.equals(mUnrestrictedLoader.mEntry.mClassName))) {
                      oLog.warn("Blocked Tenant Java Access to " + aClassName);
                      throw new SecurityException(aClassName + " is not a permitted class within custom authored Java");
                  }

                  if (oLog.isDebugEnabled()) {
                      oLog.debug(">>>> Delegated '%s' to Parent's ClassLoader.", aClassName);
                   }
                  // Permitted names are resolved by the unrestricted loader's parent, which is the
                  // top PRClassLoaderDB.
                  return mUnrestrictedLoader.getParent().loadClass(aClassName);
        }
    }



    /**
     * Child loader created for one ClassDefinition, or shared by all classes of one local jar,
     * with the top PRClassLoaderDB as its parent. It defines the byte code of its definition's
     * elements, resolves that definition's inner classes itself, sends other names to the top
     * loader, and records which definitions depend on which.
     */
    class Loader extends ClassLoader {
        private PRClassLoaderDB mParent;
        private RestrictedLoader mRestrictedLoader = null;

        /**
         * The definition this loader serves; it is set to null when a shared jar loader is
         * detached during unload.
         */
        ClassDefinition mEntry;
        protected ProtectionDomain getProtectionDomain (CodeSource cs) {
            return mPolicyUtils.getProtectionDomain(cs, mPermissions, this);
        }

        /**
         * Uses the system class loader as parent; RestrictedLoader's constructor reaches it
         * implicitly.
         */
        private Loader() { super(); }

        Loader(PRClassLoaderDB aParent) {
            super(aParent);
        }

        Loader(PRClassLoaderDB aParent, ClassDefinition aDefinition) {
            super(aParent);
            mParent = aParent;
            mEntry = aDefinition;
        }

        /**
         * Creates the restricted companion once, on first request, with a second null check inside
         * the monitor so concurrent callers share one instance.
         */
        private RestrictedLoader getRestrictedLoader() {
            if (mRestrictedLoader == null) {
                synchronized (this) {
                    if (mRestrictedLoader == null) {
                        mRestrictedLoader = new RestrictedLoader(this);
                    }
                }
            }
            return mRestrictedLoader;
        }

        ClassDefinition getClassEntry() {
            return mEntry;
        }

        /**
         * Delegates to the top loader's private lookup. A bootstrap failure is logged and treated
         * as not found.
         */
        protected URL findResource(String aName)
        {
            try {
                return mParent.findResource(aName, (mAvoidDBForGetResource && aName.endsWith(".class")));
            } catch (PRBootstrapRuntimeException e) {
                oLog.error("Could not locate resource due to bootstrap error", e.getCause());
                return null;
            }
        }

        /**
         * Always fails after logging. Names are resolved by the loadClass override below, which
         * never calls this.
         */
        protected Class findClass(String aClassName)
        throws ClassNotFoundException
        {
            oLog.error("PRClassLoader.Loader.findClass (not implemented) for" + aClassName);
            throw new ClassNotFoundException(aClassName);
        }

        /**
         * Array descriptors are refused outright. A class already defined by this loader is
         * returned directly. Excluded names go to OSGi or to the top loader's parent. Everything
         * else is resolved under the top-loader monitor, either as an inner class of this
         * definition or through the top loader.
         */
        protected Class loadClass(String aClassName, boolean aResolve)
                throws ClassNotFoundException
        {
                  if (aClassName.startsWith("[")) {
                      throw new ClassNotFoundException(aClassName);
                  }

                  Class classObj = super.findLoadedClass(aClassName);

                  // Only a warning is produced here. The permit checks run only for references
                  // from com.belvarex.generated classes to engine classes.
                  if (classObj == null && mPublicInterfaceOnly) {
                      String loadingClassName = (mEntry == null ? "(unknown)" : mEntry.mClassName);
                      /*
                       * References from generated classes to BelvaRex classes
                       * outside the permitted packages are still allowed, but
                       * logged with a warning.
                       */
                      if (loadingClassName.startsWith("com.belvarex.generated.") && aClassName.startsWith("com.lanritec.belvarex.")) {
                          boolean permitThis = false;
                          if (aClassName.startsWith("com.lanritec.belvarex.pub.")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.jsptags.")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.etier.interfaces.")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.priv.")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.integration.engine.internal.mapping.")) {
                              permitThis = true;
                          } else if (aClassName.endsWith("Assembler") &&
                                  (aClassName.startsWith("com.lanritec.belvarex.engine.generator") ||
                                   aClassName.startsWith("com.lanritec.belvarex.exec.internal.rules"))
                                  ) {
                              permitThis = true;
                          } else if (aClassName.equals("com.lanritec.belvarex.api.util.FilterUtils")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.pegacti.")) {
                              permitThis = true;
                          } else if (aClassName.startsWith("com.lanritec.belvarex.invokedyn")) {
                              permitThis = true;
                          } else if (mPublicInterfacePackages != null) {
                              for (int idx = 0; idx < mPublicInterfacePackages.length; idx++) {
                                  if (aClassName.startsWith(mPublicInterfacePackages[idx])) {
                                      permitThis = true;
                                      break;
                                  }
                              }
                          }

                          if (!permitThis) {
                              oLog.warnForced("Invalid reference to non-public interface from class \"" + loadingClassName + "\" to \"" +
                                                  aClassName + "\"");
                          }
                      }
                  }

                  if (classObj == null) {
                      if (isExcludedClass(aClassName)) {
                          try {
                              if (mOSGiActive) {
                                  classObj = PRBootstrapUtil.getClassForName(aClassName);
                              } else {
                                  // The top loader's own parent, which bypasses the top loader's
                                  // cache and classpath for excluded names.
                                  classObj = mParent.mParent.loadClass(aClassName);
                              }
                          } catch (ClassNotFoundException __cnfe) {
                              oLog.debug("FIXME OSGi");
                              throw __cnfe;
                          }
                      }
                  }

                  if (classObj == null) {
                      synchronized (mTopLoader) {
                          try {
                              if (mEntry != null) {
                                  String oldName = mEntry.mClassName;
                                  int oldLen = oldName.length();
                                  // Matches true inner classes only. With definition "p.A",
                                  // "p.A$B" qualifies, but "p.AB" fails the '$' check, and so does
                                  // "p.A" itself because of the length check.
                                  if (aClassName.length() > oldLen &&
                                          aClassName.startsWith(oldName) &&
                                          aClassName.charAt(oldLen) == '$') {
                                      // A ClassNotFoundException from the inner-class path is
                                      // ignored so that the top loader gets a chance at the same
                                      // name.
                                      classObj = mEntry.getInnerClass(aClassName, this);
                                  }
                              }
                          } catch (ClassNotFoundException e) {
                              //Ignore, let parent CL try to load AND pass up CFNE error
                          }
                        if (classObj == null) {
                              classObj = mParent.loadClass(aClassName);
                          }
                          /* Record the dependency so that the dependent class is
                           * unloaded together with the class it depends on. */
                          if (classObj != null) {
                              final Class fco = classObj;
                              ClassLoader cl = null;
                              if (mSecurityManager == null) {
                                  cl = getLoaderForClass(fco);
                              } else {
                                  cl = (ClassLoader)AccessController.doPrivileged(new PRClassLoaderDBLoaderClosure(this, fco));
                              }
                              // If another definition's Loader supplied the class, this
                              // definition's name is added to that definition's dependents. For
                              // example, when p.X's loader resolves p.Y, "p.X" is recorded on p.Y,
                              // and unloading p.Y then reloads p.X.
                              if (cl instanceof Loader) {
                                  Loader prcl = (Loader)cl;
                                  if (mEntry != null && prcl.mEntry != null) {
                                      if (prcl.mEntry.mDependentClasses == null) {
                                          prcl.mEntry.mDependentClasses = new HashSet();
                                      }
                                      prcl.mEntry.mDependentClasses.add(mEntry.mClassName);
                                  }
                              }
                          }
                      }
                  }

                  if (classObj == null) {
                      throw new ClassNotFoundException(aClassName);
                  }
                  return classObj;
        }

        /**
         * Separate method so the same call can run inside a privileged action under a security
         * manager.
         */
        ClassLoader getLoaderForClass(Class aClass) {
            return aClass.getClassLoader();
        }

        /**
         * Defines the element's byte code. The bytes must still be present, because noteClassLoad
         * releases them after each define. Under a security manager the package is checked first,
         * for example "p.q" for "p.q.C", and no check is made for the default package. When
         * invoke-dynamic is on, the bytes are instrumented before defineClass.
         */
        protected Class loadClass(ClassElement aEntry)
        throws ClassNotFoundException
        {
            byte[] binaryContent = aEntry.mClassFile.binaryContent;

            if (binaryContent == null) {
                throw new ClassNotFoundException("missing binaryContent for: " + aEntry.mClassName);
            }

            String name = aEntry.mClassName;
            Class classObj;

            classObj = null;

            if (mSecurityManager != null) {

                int i = aEntry.mClassName.lastIndexOf('.');
                if (i >= 0) {
                    mSecurityManager.checkPackageAccess(aEntry.mClassName.substring(0, i));
                }
            }
                
            try {
                CodeSource cs = new CodeSource(aEntry.mClassFile.codeBase, (Certificate[])null);
                ProtectionDomain pd = this.getProtectionDomain(cs);

                // for invoke dynamic
                if (PREngineProvider.getGen().useInvokeDynamic()) {
					binaryContent = PREngineProvider.getGen().getInvokeDynamiceManager().instrument(binaryContent, name); 
				}
                
                classObj = defineClass(aEntry.mClassName, binaryContent, 0, binaryContent.length, pd);
            } catch (ClassFormatError cfEx) {
                throw new DumpContextError(cfEx);
            } catch (Exception ex) {
                oLog.error("(" + this + ") Exception in defineClass: " + name, ex);
               throw new ClassNotFoundException(name);
            } catch (Error cfe) {
                oLog.error("(" + this + ") Error in defineClass: " + name, cfe);
                PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(cfe);
                throw new ClassNotFoundException(name);
            }

            // The class is resolved before noteClassLoad records it, so a linkage failure leaves
            // the element without a Class.
            resolveClass(classObj);
            aEntry.noteClassLoad(classObj);
            
            return classObj;
        }
    }

    /**
     * One class name inside a definition, with its class file, its defined Class and its per-class
     * counters. Normally it locks on its owning definition, so all elements of that definition
     * share the monitor used by ClassDefinition's synchronized methods. An element created stale
     * is not registered anywhere and locks on itself.
     */
    class ClassElement {
        final String                    mClassName;
        ClassDefinition                 mOuterClass;
        ResourceEntry                   mClassFile;
        private Class                   mClass;
        volatile long                   mFileSize, mNumLoads, mNumPeeks, mNumInvalidate, mNumReload;

        final Object                    mSyncObject;

        private Class getClassInstance() {
            synchronized (mSyncObject) {
                return mClass;
            }
        }

        /**
         * When no file is given, the name is mapped to a resource path; for example, "p.A$B"
         * becomes "p/A$B.class". If that resource is missing, ClassNotFoundException is thrown
         * before anything is registered.
         */
        ClassElement(String       aClassName,
                ClassDefinition aDefinition,
                ResourceEntry    aClassFile,
                boolean          aIsStale)
        throws PRBootstrapIOException, ClassNotFoundException
        {
            if (aClassFile == null) {
                aClassFile = locateResource(aClassName.replace('.', '/') + ".class");
                if (aClassFile == null) {
                    throw new ClassNotFoundException(aClassName);
                }
            }

            mClassName = (aClassName == null ? "" : aClassName);
            mClassFile = aClassFile;

            if (!aIsStale) {
                mOuterClass = aDefinition;
                mOuterClass.putElement(this);
                mSyncObject = mOuterClass;
            } else {
                mSyncObject = this;
            }
        }

        /**
         * Defines the class on first use. The class file is looked up again if its bytes were
         * released by an earlier define. The loader comes from the definition's getLoader, which
         * may create one; for an element with no definition, aForceLoader is used directly. A
         * define failure leaves the result null.
         */
        final Class getClassForEntry(Loader aForceLoader)
                throws PRBootstrapIOException
        {
            synchronized (mSyncObject) {
                if (mClass == null) {
                    if (mClassFile == null || mClassFile.binaryContent == null) {
                        mClassFile = locateResource(mClassName.replace('.', '/') + ".class");
                    }
                    if (mClassFile != null) {
                        Loader useLoader = aForceLoader;
                        if (mOuterClass != null) {
                            useLoader = mOuterClass.getLoader(aForceLoader);
                        }
                        try {
                            mClass = useLoader.loadClass(this);
                        } catch (ClassNotFoundException ex) {
                            // Somethign went wrong with the class, but don't show RuntimeException upstream
                            mClass = null;
                        }
                    }
                }
                return mClass;
            }
        }

        /**
         * Same as getClassForEntry, except that the class is defined through the chosen loader's
         * RestrictedLoader and the failure is logged.
         */
        final Class getRestrictedClassForEntry(Loader aForceLoader)
                throws PRBootstrapIOException
        {
            synchronized (mSyncObject) {
                if (mClass == null) {
                    if (mClassFile == null || mClassFile.binaryContent == null) {
                        mClassFile = locateResource(mClassName.replace('.', '/') + ".class");
                    }
                    if (mClassFile != null) {
                        Loader useLoader = aForceLoader;
                        if (mOuterClass != null) {
                            useLoader = mOuterClass.getLoader(aForceLoader);
                        }
                        try {
                            mClass = useLoader.getRestrictedLoader().loadClass(this);
                        } catch (ClassNotFoundException ex) {
                            // Somethign went wrong with the class, but don't show RuntimeException upstream
                           oLog.error(ex);
                            mClass = null;
                        }
                    }
                }
                return mClass;
            }
        }

        /**
         * Records the byte count, releases the bytes and updates the element, top-loader and
         * telemetry counters. For example, a 1200-byte class adds 1 and 1200 to both the Total and
         * Current pairs.
         */
        final void noteClassLoad(Class aClass) {
            synchronized (mSyncObject) {
                mClass = aClass;
                if (mClassFile != null) {
                    mFileSize = (mClassFile.binaryContent == null ? 0 : mClassFile.binaryContent.length);
                    mClassFile.binaryContent = null;
                }
                else {
                    mFileSize = 0;
                }

                mNumLoads++;
                mClassCountTotal++;
                mClassCountCurrent++;
                mClassSizeTotal   += mFileSize;
                mClassSizeCurrent += mFileSize;
                pegaClassLoaderTelemetry.incrementStats(mClassName, mFileSize);
            }
        }

        /**
         * Counts the peek and defines the class when a class file is known. After an invalidation
         * the file is null, so the method just returns the current, usually null, Class.
         */
        final Class peekClass() {
            synchronized (mSyncObject) {
                mNumPeeks++;
                if (mClassFile != null) {
                    try {
                        getClassForEntry(null); // Default loader
                    } catch (PRBootstrapIOException e) {
                        oLog.error("Could not peek class due to bootstrap exception", e);
                    }
                }
                return mClass;
            }
        }

        /**
         * Does nothing unless a Class is held. For example, unloading a 1200-byte class lowers
         * Current by 1 and 1200. Invalidation then adds to the Invalidated counters and drops the
         * file and size. Reload adds to the Reload counters and keeps the file, but its bytes were
         * already released, so the next define still looks the resource up again.
         */
        final void unloadElement(boolean aInvalidate) {
            synchronized (mSyncObject) {
                if (mClass != null) {
                    mClass = null;
                    mClassCountCurrent--;
                    mClassSizeCurrent -= mFileSize;
                    pegaClassLoaderTelemetry.decrementStats(mClassName, mFileSize);
                    if (aInvalidate) {
                        mNumInvalidate++;
                        mClassCountInvalidated++;
                        mClassSizeInvalidated += mFileSize;
                        mClassFile = null;
                        mFileSize = 0;
                    } else {
                        mNumReload++;
                        mClassCountReload++;
                        mClassSizeReload += mFileSize;
                    }
                }
            }
        }

        public String toString() {
            return mClassName;
        }

    }

    /**
     * An outer class, its inner classes and the single Loader used to define them all, plus the
     * names of definitions that depend on it. Inner elements start in a five-slot array and move
     * to a HashMap when a sixth distinct name arrives.
     */
    class ClassDefinition {

        final String  mClassName;
        String        mCodeBase;
        Loader        mLoader;
        ClassElement  mPrimaryClass;
        private Object mInnerClasses;
        HashSet<String> mDependentClasses;
        boolean        mNoReload;

        /**
         * For a file URL whose path contains ".jar", the codebase becomes "pegajarloader:" plus
         * the path up to and including that first ".jar", interned, and the definition is marked
         * no-reload. Any other URL keeps its path, and no file gives "". The constructor then
         * stores itself in the cache, warning if the key was already present.
         */
        private ClassDefinition(String aClassName, ResourceEntry aClassFile)
        {
            mClassName = aClassName;

            String base = "";
            
            if (aClassFile != null) {
                String protocol = aClassFile.codeBase.getProtocol();
                base        = aClassFile.codeBase.getPath();

                if ("file".equals(protocol)) {
                    int pos = base.indexOf(".jar");
                    if (pos != -1) {
                        base = base.substring(0, (pos + 4));
                        base = "pegajarloader:" + base;
                        base = base.intern();
                        mLoader   = null;
                        mNoReload = true;
                    }
                }
            }
            
            mCodeBase = base;
            mInnerClasses = null;

            mLoaderCacheLock.writeLock().lock();
            try {
                if (mLoaderCache.containsKey(aClassName)) {
                    oLog.warnForced("Replacing definition: " + aClassName);
                }
                mLoaderCache.put(mClassName, createReference(this));
            } finally {
                mLoaderCacheLock.writeLock().unlock();
            }
        }

        /**
         * Synchronized on the definition so that two threads cannot both create the same element.
         * A non-stale element registers itself through putElement during construction.
         */
        synchronized private ClassElement getOrCreateElement(String aClassName, ResourceEntry aClassFile, boolean aIsStale)
                throws PRBootstrapIOException, ClassNotFoundException {
            ClassElement element = getElement(aClassName);
            if (element == null) {
                element = new ClassElement(aClassName, this, aClassFile, aIsStale);
            }
            return element;
        }

        /**
         * Slots in the array are filled in order, so the scan stops at the first empty one.
         */
        protected final synchronized ClassElement getElement(String aClassName) {
            ClassElement ce = null;
            if (mClassName.equals(aClassName)) {
                ce = mPrimaryClass;
            } else if (mInnerClasses != null) {
                if (mInnerClasses instanceof ClassElement[]) {
                    ClassElement[] elements = (ClassElement[])mInnerClasses;
                    for (int idx = 0; idx < elements.length && elements[idx] != null; idx++) {
                        if (aClassName.equals(elements[idx].mClassName)) {
                            ce = elements[idx];
                            break;
                        }
                    }
                } else if (mInnerClasses instanceof Map) {
                    ce = (ClassElement)((Map)mInnerClasses).get(aClassName);
                }
            }
            return ce;
        }

        /**
         * A name equal to the outer name replaces the primary element and logs the replacement
         * with a stack trace. Inner names fill the first free slot or replace an entry with the
         * same name. A sixth distinct name copies all entries into a HashMap, which is used from
         * then on.
         */
        synchronized private void putElement(ClassElement aElement) {
            if (mClassName.equals(aElement.mClassName)) {
               if (mPrimaryClass != null) {
                   oLog.error("Replacing element " + aElement.mClassName, new Throwable());
               }
               mPrimaryClass = aElement;
            } else {
                ClassElement[] elements;
                
                if (mInnerClasses == null) {
                    mInnerClasses = new ClassElement[5];
                }
                if (mInnerClasses instanceof ClassElement[]) {
                    HashMap map;
                    String className = aElement.mClassName;
                    boolean inserted = false;

                    elements = (ClassElement[])mInnerClasses;
                    for (int idx = 0; idx < elements.length; idx++) {
                        if (elements[idx] == null) {
                            /* Simple case, no more elements */
                            elements[idx] = aElement;
                            inserted = true;
                            break;
                        } else if (className.equals(elements[idx].mClassName)) {
                            /* Another simple case, replacement */
                            elements[idx] = aElement;
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        /*
                         * If there's no room for one more we need to convert to map
                         */
                        map = new HashMap();
                        for (int idx = 0; idx < elements.length; idx++) {
                            if (elements[idx] != null) {
                                ClassElement ce = elements[idx];
                                map.put(ce.mClassName, ce);
                            } else {
                                break;
                            }
                        }
                        map.put(aElement.mClassName, aElement);
                        mInnerClasses = map;
                    }
                    return;
                }
                if (mInnerClasses instanceof Map) {
                    ((Map)mInnerClasses).put(aElement.mClassName, aElement);
                    return;
                }
            }
        }

        /**
         * Iterates the live structure. Array slots can be null, so callers skip nulls, and a
         * definition with no inner classes yields an empty iterator.
         */
        synchronized private Iterator getElementIterator() {
            Iterator itr = null;
            if (mInnerClasses instanceof ClassElement[]) {
               itr = Arrays.asList((ClassElement[])mInnerClasses).iterator();
            } else if (mInnerClasses instanceof Map) {
               itr = ((Map)mInnerClasses).values().iterator();
            } else {
               itr = Collections.EMPTY_LIST.iterator();
            }
            return itr;
        }

        /**
         * The request is stale when the asking loader is not this definition's current Loader, for
         * example an old loader after an unload. Then a fresh unregistered element is defined with
         * that loader. A non-stale request reuses or creates a registered element. In a
         * multi-tenant environment, names containing "$$_" go through the restricted path.
         */
        synchronized private Class getInnerClass(String aClassName, Loader aUseLoader)
        throws ClassNotFoundException
        {
            Class classObj = null;
            boolean isStale = (mLoader != aUseLoader);
            ClassElement innerEntry = null;

            if (!isStale) {
                innerEntry = getElement(aClassName);
            }

            try {
                if (innerEntry != null) {
                    if (PREngineProvider.getData().isMultiTenantEnvironment() && aClassName.contains("$$_")) {
                        classObj = innerEntry.getRestrictedClassForEntry(mLoader.getRestrictedLoader());
                    } else {
                        classObj = innerEntry.getClassForEntry(mLoader);
                    }
                } else {
                    innerEntry = getOrCreateElement(aClassName, null, isStale);
                    if (PREngineProvider.getData().isMultiTenantEnvironment() && aClassName.contains("$$_")) {
                        classObj = innerEntry.getRestrictedClassForEntry(aUseLoader);
                    } else {
                        classObj = innerEntry.getClassForEntry(aUseLoader);
                    }
                }
            } catch (PRBootstrapIOException e) {
                throw new ClassNotFoundException("Class could not be loaded due to bootstrap exception", e);
            }

            if (classObj == null) {
                throw new ClassNotFoundException(aClassName);
            }
            return classObj;
        }

        /**
         * Reuses mLoader when it is set. Otherwise, for a jar codebase, it takes the shared loader
         * from mJarLoaders or builds one whose definition is the cache entry keyed by the
         * codebase. Without a jar codebase it takes aForceLoader, and it creates a new Loader when
         * that is null too. The result is assigned to mLoader. Locks are taken in the order
         * definition, then mJarLoaders.
         */
        synchronized private Loader getLoader(Loader aForceLoader)
        {
            ClassDefinition useDefinition = this;
            boolean         newJarLoader = false;
            Loader          useLoader = mLoader;
    
            if (useLoader == null) {
                synchronized (mJarLoaders) {
                    if (mCodeBase.startsWith("pegajarloader:")) {
                        useLoader = (Loader)mJarLoaders.get(mCodeBase);
                        if (useLoader == null) {
                            newJarLoader = true;
                            useDefinition = getOrCreateDefinitionForName(mCodeBase, null);
                        }
                    }
                    if (useLoader == null) {
                        // A freshly needed jar loader ignores aForceLoader, so every class from
                        // that jar ends up in the new shared loader.
                        useLoader = (newJarLoader ? null : aForceLoader);
                    }
                    if (useLoader == null) {
                        if (mSecurityManager == null) {
                            useLoader = createLoader(mTopLoader, useDefinition);
                        } else {
                            /* capture the final variable for the privileged action */
                            final ClassDefinition thisDefinition = useDefinition;
                            useLoader = (Loader)AccessController.doPrivileged(new PRClassLoaderDBClassDefinitionClosure(this,
                                    thisDefinition));
                        }
                        if (newJarLoader) {
                            useDefinition.mCodeBase  = mCodeBase;
                            useDefinition.mLoader    = useLoader;
                            useDefinition.mNoReload  = true;
                            mJarLoaders.put(mCodeBase, useLoader);
                        }
                    }
                }
            }
            mLoader = useLoader;
            return useLoader;
        }

        private Loader createLoader(PRClassLoaderDB aParent, ClassDefinition aDefinition) {
            return new Loader(aParent, aDefinition);
        }

        /** For PRClassLoaderDBClassDefinitionClosure: the Loader under the top loader. */
        Loader createLoader(ClassDefinition aDefinition) {
            return createLoader(mTopLoader, aDefinition);
        }

        /**
         * No-reload definitions and definitions with no Loader are left alone. When the Loader is
         * a shared jar loader, it is detached and removed from mJarLoaders. Otherwise every
         * element is unloaded, inner elements and the Loader are cleared so the next request gets
         * a new Loader, and each dependent definition is reloaded. For example, invalidating p.Y
         * invalidates p.Y's elements and reloads p.X.
         */
        synchronized private void unloadClass(boolean aInvalidate) {
            if (!mNoReload && mLoader != null) {
                ClassDefinition jce = mLoader.getClassEntry();
                if (jce.mClassName.startsWith("pegajarloader:")) {
                    synchronized (mJarLoaders) {
                        mLoader.mEntry = null;
                        mJarLoaders.remove(jce.mClassName);
                        jce.unloadClass(aInvalidate);
                        jce.mInnerClasses = null;
                    }
                } else {
                    if (mPrimaryClass != null) {
                        mPrimaryClass.unloadElement(aInvalidate);
                    }

                    Iterator itr = getElementIterator();
                    while (itr.hasNext()) {
                        ClassElement ce = (ClassElement)itr.next();
                        if (ce != null) {
                            ce.unloadElement(aInvalidate);
                        }
                    }

                    // The primary element is kept and will define again through a new Loader; only
                    // the inner elements are discarded.
                    mInnerClasses = null;
                    mLoader = null;

                    if (mDependentClasses != null) {
                        Iterator<String> itrs = mDependentClasses.iterator();
                        while (itrs.hasNext()) {
                            String className = itrs.next();
                            ClassDefinition ce = getDefinitionForName(className);
                            if (ce != null) {
                                ce.unloadClass(false);
                            }
                        }
                        mDependentClasses = null;
                    }
                }
            }
        }

        public String toString() {
            return mClassName;
        }
    }

    /**
     * Orders ClassInfoEntry objects by class name and anything else by its toString text.
     */
    class CompareInfoEntry implements Comparator {
        public int  compare(Object a1, Object a2) {
            if (a1 instanceof com.lanritec.belvarex.exec.external.util.ClassInfoEntry && a2 instanceof com.lanritec.belvarex.exec.external.util.ClassInfoEntry) {
                return ((ClassInfoEntry)a1).getClassName().compareTo(((ClassInfoEntry)a2).getClassName());
            }

            return a1.toString().compareTo(a2.toString());
        }
    }

}
