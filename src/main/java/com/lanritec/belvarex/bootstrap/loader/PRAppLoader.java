package com.lanritec.belvarex.bootstrap.loader;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.IPRAppLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBaseLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRSecureLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.VersionedJdbcJarReader;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathCache;
import com.lanritec.belvarex.internal.bootstrap.util.PRAppLoaderDelegator;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PRAppLoader extends PRSecureLoader implements IPRAppLoader  {

    private static final String VERSION = "$Id: PRAppLoader.java 207693 2016-08-11 23:17:59Z ExampleUser $";

    private static final AppServerBaseLogger oLog = new AppServerBaseLogger(PRAppLoader.class);

    public static final boolean ENABLE_CLEAR_REFERENCES = Boolean.valueOf(System.getProperty("com.lanritec.belvarex.bootstrap.PRAppLoader.ENABLE_CLEAR_REFERENCES", "true"));

     protected static final int TRACE_CLEARREFS = 32768;
     /**
      * Twice TRACE_CLEARREFS, 65536, so the two trace categories use separate bits.
      */
     protected static final int TRACE_NOTCLEARREFS = TRACE_CLEARREFS * 2;

    /**
     * Read from system property "com.lanritec.belvarex.bootstrap.ENABLE_IBM_SOAP_OVERRIDES"
     */
    public static final boolean ENABLE_IBM_SOAP_OVERRIDES = Boolean.valueOf(System.getProperty("com.lanritec.belvarex.bootstrap.ENABLE_IBM_SOAP_OVERRIDES", "true"));

    static {
      // Runs once at class initialization, before any loader instance exists.
      new SoapDelegationController(System.getProperties(), ENABLE_IBM_SOAP_OVERRIDES).processSoapClassOverrides();
    }

    protected ConcurrentHashMap resourceEntries = new ConcurrentHashMap();
    protected ConcurrentHashMap notFoundResources = new ConcurrentHashMap();
    protected PRClasspath mCP;

    protected URL[] repositoryURLs = null;

    protected ClassLoader parent = null;
    protected String mParentClassName;
    protected ClassLoader system = null;
    protected boolean started = false;
    private final Set<String> mKnownClassLoadablePackages;
    private boolean mAvoidDBForGetResource = false;

    public PRAppLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
        this.parent = parent;
        // The parent's class name is stored for the eligibility check, so the constructor requires
        // a non-null parent.
        mParentClassName = this.parent.getClass().getName();
        this.system = PRBaseLoader.getBaseSystemClassLoader();
        mCP = new PRClasspath();

        mKnownClassLoadablePackages = VersionedJdbcJarReader.getKnownClassLoadablePackages();
        mAvoidDBForGetResource = "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));
    }

    private PRAppLoader(){
        throw new UnsupportedOperationException("use PRAppLoader(URL[], ClassLoader)");
    }

    /**
     * This life cycle method marks the loader as started.
     */
    public void start()
    {
        started = true;
    }

    /**
     * An application loader may be created to read jars from the classpath, or from the database.
     * This method ensures all classes are loaded for a given jar (if able).
     *
     * @param aJarName The jar to load all classes for.
     * @return The number of classes loaded.
     * @throws IllegalArgumentException
     */
    public int loadAllClassesFromJar(String aJarName) throws IllegalArgumentException
    {
        int classesLoaded = 0;
        if (aJarName != null)
        {
            if (mCP != null)
            {
                Set<String> myClasses = mCP.listClassesInJar(aJarName);
                if (myClasses != null && !myClasses.isEmpty())
                {
                    if (oLog.isDebugEnabled()) oLog.debug("Loading " + myClasses.size() + " classes for jar " + aJarName);
                    Iterator classIterator = myClasses.iterator();
                    while (classIterator.hasNext())
                    {
                        try
                        {
                            // Each class counts once it loads, whether this loader or a parent
                            // defined it; names that are not found are only logged.
                            loadClass((String)classIterator.next());
                            classesLoaded++;
                        }
                        catch(ClassNotFoundException cnf)
                        {
                            if (oLog.isDebugEnabled()) oLog.debug("ClassNotFoundException occured loading class for " + aJarName + " " + cnf.getMessage());
                        } // catch
                    } // while
                    oLog.infoForced("Loaded " + classesLoaded + " classes for jar " + aJarName);
                } // if
                else
                {
                    if (oLog.isDebugEnabled()) oLog.debug("Unable to find any classes for jar " +aJarName);
                }
            } // if
            else
            {
                if (oLog.isDebugEnabled()) oLog.debug("PRClassPath is null. Failed to load classes for jar " + aJarName);
            }
        } // if
        else
        {
            if (oLog.isDebugEnabled()) oLog.debug("Unable to load null jarname " );
        }

       return classesLoaded;
    }

    /**
     * This life cycle method stops the loader and releases its references.
     */
    public void shutdown()
    {
        if (System.getSecurityManager() == null)
        {
            _shutdown_privact();
        }
        else
        {
            // Under a security manager the reflective clearing needs this loader's own
            // permissions, not those of the caller.
            AccessController.doPrivileged(new PRAppLoaderClosure(this));
        }
    }

    protected void _shutdown_privact()
    {
        // References are cleared while started and the caches are still filled, because
        // clearReferences walks resourceEntries and would find nothing after the clear below.
        clearReferences();
        // Once false, findClass, loadClass and findResourceInternal all refuse further lookups.
        started = false;
        if (mCP != null)
        {
            mCP.cleanup();
            mCP = null;
        }
        PRClasspathCache.cleanup();
        if (notFoundResources != null)
        {
            notFoundResources.clear();
        }
        if (resourceEntries != null)
        {
            resourceEntries.clear();
        }
        repositoryURLs = null;
        parent = null;
    }

    /**
     * Add a new repository to the list of repositories.
     */
    public synchronized void addRepository(File file)
    {
        if (file == null)
        {
            return;
        }
        String path = file.getAbsolutePath();
        if (file.isDirectory()) {
            // Only directories and files ending in .jar, case-insensitively, are added; other
            // files are silently ignored.
            mCP.addPath(path);
        } else {
            String lcPath = path.toLowerCase();
            if (lcPath.endsWith(".jar")) {
                mCP.addPath(path);
            }
        }
    }

    public void addJDBCRepository(URL aBaseURL)
    {
        if (aBaseURL != null)
        {
            mCP.addPath(aBaseURL);
        }
        else
        {
            // A null URL throws here, while a null File in addRepository is silently ignored.
            throw new IllegalArgumentException("null URL for JDBC reader supplied to PRAppLoader");
        }
    }

    /**
     * Not supported by this loader.
     * @param url URL
     */
    protected void addURL(URL url)
    {
        throw new UnsupportedOperationException("addURL not supported for PRAppLoader");
    }

    public Class findClass(String name) throws ClassNotFoundException
    {
        // lifecycle check
        if (!started)
        {
            throw new ClassNotFoundException(name);
        }

        // check that the security manager allows defining classes in this package
        if (mSecurityManager != null)
        {
            // Classes in the default package have no '.', so no package check is made for them.
            int i = name.lastIndexOf('.');
            if (i >= 0)
            {
                try
                {
                    mSecurityManager.checkPackageDefinition(name.substring(0, i));
                }
                catch (Exception se)
                {
                    throw new ClassNotFoundException(name, se);
                }
            }
        }

        Class clazz = null;
        try
        {
            clazz = findClassInternal(name);
        }
        catch (AccessControlException | NoClassDefFoundError ace)
        {
            throw new ClassNotFoundException(name, ace);
        }

        if (clazz == null)
        {
            throw new ClassNotFoundException(name);
        }
        return clazz;
    }

    /**
     * Find the resource with the given name. A resource is
     * some data (images, audio, text, etc) that can be accessed by class
     * code in a way that is independent of the location of the code. The
     * name of a resource is a "/"-separated path name that identifies
     * the resource. If the resource is not found or cannot be opened a null
     * value will be returned.
     *
     * @param name Name of the resource to return info about
     *
     * @return the requested resource
     */
    public URL findResource(String name)
    {
        URL url = null;
        ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
        if (entry == null)
        {
            try
            {
                // Avoiding the database read applies only to .class names and only when the system
                // property was set to "true".
                entry = findResourceInternal(name, name, mAvoidDBForGetResource && name.endsWith(".class"));
            }
            catch (ClassNotFoundException e)
            {
                // The failure is printed and findResource returns null; a later call tries again
                // because nothing is cached for the name.
                e.printStackTrace();
            }
        }
        if (entry != null)
        {
            url = entry.source;
        }
        return url;
    }

    /**
     * Returns an enumeration of <code>URL</code> objects
     * representing all the resources with the given name. If no
     * resources are found, the <code>Enumeration</code> will be
     * empty. Resources are searched for using the class path variable.
     *
     * @param name resource name
     * @exception IOException if an I/O exception occurs
     *
     * @see Iterator
     */
    public Enumeration findResources(String name) throws IOException
    {
       Vector result = new Vector();
       mCP.augmentResourceList(result, name);
       return result.elements();
    }

    /**
     * Find the resource with the given name. Resources that do not require delegation
     * are looked up locally with <code>findResource()</code> first, then via the parent
     * (or system) class loader; resources that require delegation are looked up in the
     * parent first and locally only if not found there.
     *
     * @param name Name of the resource to return a URL for
     */
     public URL getResource(String name)
     {
         URL url = null;

         // Names needing delegation go to the parent first; others look locally first, and each
         // side is the fallback for the other.
         boolean delegateFirst = PRAppLoaderDelegator.getInstance().isDelegationRequiredForResource(name);
         /*
          * first, check locally if the delegation is not required for resource.
          */
         if (!delegateFirst)
         {
             url = findResource(name);
         }
         if (url == null)
         {
             // After shutdown parent is null, so lookups fall back to the base system loader.
             ClassLoader loader = ((parent == null) ? system : parent);
             if (mSecurityManager == null)
             {
                url = _getResource_privact(loader, name);
             }
             else
             {
                 url = (URL)AccessController.doPrivileged(
                         new PrivilegedAction() {
                             public Object run() {
                                 return _getResource_privact(loader, name);
                             }
                         });
             }
         }

         if( url == null && delegateFirst) {
             url = findResource(name);
         }
         return url;
    }

     protected URL _getResource_privact(ClassLoader loader, String name)
     {
         return loader.getResource(name);
     }

    public InputStream getResourceAsStream(String name)
    {
        InputStream stream = findLoadedResource(name);

        if (stream == null)
        {
            // try to find it the hard way
            URL url = findResource(name);
            if (url != null)
            {
               // findResource fills the cache, so a second check can now return the stored bytes
               // as a stream; class entries that are already defined have no bytes and fall
               // through to the parent.
               stream = findLoadedResource(name);
            }

            if (stream == null)
            {
                ClassLoader loader = ((parent == null) ? system : parent);
                if (mSecurityManager == null)
                {
                   stream = _getResourceAsStream_privact(loader, name);
                }
                else
                {
                    stream = (InputStream)  AccessController.doPrivileged(
                            new PrivilegedAction() {
                                public Object run() {
                                    return _getResourceAsStream_privact(loader, name);
                                }
                            });
                }
            }
        }
        return stream;
    }

    protected InputStream _getResourceAsStream_privact(ClassLoader loader, String name)
    {
        return loader.getResourceAsStream(name);
    }

    protected InputStream findLoadedResource(String name) {

        InputStream stream = null;

        ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
        if ((entry != null) && (entry.binaryContent != null))
        {
            stream = new ByteArrayInputStream(entry.binaryContent);
        }
        return stream;

    }


    /**
     * Load the class with the specified name. This method searches for
     * classes in the same manner as <code>loadClass(String, boolean)</code>
     * with <code>resolve</code> set to false.
     *
     * @param name Name of the class to be loaded
     *
     */
    public Class loadClass(String name) throws ClassNotFoundException
    {
        return loadClass(name, false);
    }

    /**
     * Load the class with the specified name, searching the cache, the local
     * repository, the system class loader and the parent class loader until it
     * finds and returns the class.  If the class cannot be found, throws
     * <code>ClassNotFoundException</code>.
     *
     * @param name Name of the class to be loaded
     * @param resolve If <code>true</code> then resolve the class
     *
     * @exception ClassNotFoundException if the class was not found
     */
    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {
        boolean delegateLoad = isDelegationRequired(name);

        // Array class names are rejected here, even when the component type could be loaded.
        if (name.startsWith("[")) {
            throw new ClassNotFoundException(name);
        }

        Class clazz = null;

        // Checked after the delegation lookup but before any cache access; a stopped loader fails
        // every load.
        if (!started)
        {
            oLog.info("PRAppLoader.stopped, cannot load: " + name);
            throw new ClassNotFoundException(name);
        }

        // First, look in the cache
        ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
        if (entry != null)
        {
            clazz = entry.loadedClass;
        }

        boolean canLoadViaLocalRepo = false;
        try {
            // A name with no '.' makes lastIndexOf return -1, and substring(0, -1) throws; the
            // catch leaves canLoadViaLocalRepo false.
            canLoadViaLocalRepo = mKnownClassLoadablePackages.contains(name.substring(0, name.lastIndexOf('.')));
        } catch(StringIndexOutOfBoundsException e) {
            // caused by calling name.lastIndexOf when name doesn't contain a '.', etc...
            if( oLog.isDebugEnabled()){
                oLog.debug( "\"" + name + "\" is not a fully-qualified Java class name");
            }
        }

        // If the class is known loadable, attempt to load from the local repository.
        if (clazz == null  &&  canLoadViaLocalRepo && ! delegateLoad)
        {
            try
            {
                loadClassCheckForAccessibility(name);
                clazz = loadClassInternal(name);
            } catch (NoClassDefFoundError e){
                if( oLog.isDebugEnabled()) {
                    oLog.debug("While loading '" + name +
                            "', the package name was known to be referenced in the local repository and the class file" +
                            " was present at compile time but it could not be found at runtime." +
                            " Is there a difference in your classpaths?");
                }
            } catch (ClassNotFoundException e){
                if( oLog.isDebugEnabled()){
                    oLog.debug("While loading '" + name +
                        "', the package name was known to be referenced in the local repository but the class could not" +
                        " be found.");
                }
            }
        }

        // If we haven't loaded it, and it's been defined by someone else, use that
        if (clazz == null) {

            clazz = findLoadedClass(name);

            // If we still haven't loaded it, try the system class loader.
            if (clazz == null) {
            	try {
            		// The system loader is always consulted before the parent, whatever the
            		// delegation setting, so JDK classes cannot be overridden locally.
            		clazz = system.loadClass(name);
            	}
            	catch (ClassNotFoundException | LinkageError cnfe) {
                    // ignore - delegate to parent
                }
            }

            // Now we delegate to parent for parent-first, or check the local
            // repo for parent-last.
            if (clazz == null) {

                // Unlike the earlier fast path, a security failure here propagates as
                // ClassNotFoundException and ends the load.
                loadClassCheckForAccessibility(name);

                ClassLoader loader = ((parent == null) ? system : parent);

                // Delegation required, use parent loaders first
                if ( delegateLoad) {
                    try {
                        clazz = loader.loadClass(name);
                    }
                    catch (ClassNotFoundException | LinkageError cnfe) {
                        // ignore - delegate to local loader
                    }
                }

                // If not found by parent, check the local loader
                if (clazz == null) {
                    try {
                        clazz = loadClassInternal(name);
                    }
                    catch (NoClassDefFoundError | ClassNotFoundException cnfe) {
                        // ignore
                    }
                }

                // Check one more time into parent and system class loaders
                if (clazz == null && ! delegateLoad) {
                    // Last attempt for parent-last names; it throws ClassNotFoundException
                    // directly instead of reaching the final throw below.
                    clazz = loader.loadClass(name);
                }
            }
        }

        if (clazz != null) {
            if (resolve) {
                resolveClass(clazz);
            }
            return (clazz);
        }

        throw new ClassNotFoundException(name);
    }

    private Class loadClassInternal(final String name) throws ClassNotFoundException,NoClassDefFoundError {

        Class clazz = null;
        try {
            // Any failure from findClass turns into null, so callers test the result instead of
            // catching.
            clazz = findClass(name);
        } catch (NoClassDefFoundError | ClassNotFoundException e) {
            // ignore - return null
        }
        return clazz;
    }

    private void loadClassCheckForAccessibility(String name) throws ClassNotFoundException {
        if (mSecurityManager != null) {
            int i = name.lastIndexOf('.');
            if (i >= 0) {
                try {
                    mSecurityManager.checkPackageAccess(name.substring(0, i));
                } catch (SecurityException se) {
                    String error = "Security Violation, attempt to use Restricted Class: " + name;
                    oLog.info(error, se);
                    throw new ClassNotFoundException(error, se);
                }
            }
        }
    }

    protected boolean isDelegationRequired(String name) {

        return (PRAppLoaderDelegator.getInstance()).isDelegationRequiredForClass(name);
    }

    /**
     * Returns the URLs of the classpath repositories, cached after the first call.
     */
    public URL[] getURLs()
    {
        // Cached after the first call; repositories added later are not reflected until shutdown
        // resets the cache.
        if (repositoryURLs != null)
        {
            return repositoryURLs;
        }

        try
        {
            List cpURLs = mCP.getURLs();
            int cpLength = cpURLs.size();
            URL[] urls;
            if (cpLength > 0) {
                urls = new URL[cpLength];
                for (int i=0; i< cpLength; i++) {
                    urls[i] = (URL)cpURLs.get(i);
                }
            } else {
                urls = new URL[0];
            }
            repositoryURLs = urls;
        }
        catch (MalformedURLException e)
        {
            // A malformed classpath URL is cached as an empty array, not retried.
            repositoryURLs = new URL[0];
        }
        return repositoryURLs;
    }

    protected Class findClassInternal(String name)
            throws ClassNotFoundException
    {
        // Names under java. are never defined locally; the JVM rejects them anyway.
        if (name == null || name.startsWith("java."))
        {
            throw new ClassNotFoundException(name);
        }

        String tempPath = name.replace('.', '/') + ".class";
        ResourceEntry entry = findResourceInternal(name, tempPath);


        if (entry == null)
        {
            throw new ClassNotFoundException(name);
        }

        // Read before locking so an already defined class returns without contention; the check is
        // repeated inside the lock.
        Class clazz = entry.loadedClass;
        if (clazz != null)
        {
            return clazz;
        }

        synchronized (this)
        {
            // binaryContent is nulled once a class is defined, so an entry with neither bytes nor
            // a class cannot be defined.
            if (entry.binaryContent == null && entry.loadedClass == null)
            {
                throw new ClassNotFoundException(name);
            }

            // Extract the package from the class name
            String packageName = null;
            int pos = name.lastIndexOf('.');
            if (pos != -1)
            {
                packageName = name.substring(0, pos);
            }

            Package pkg = null;

            if (packageName != null)
            {
                pkg = getPackage(packageName);

                // Define the package (if null)
                if (pkg == null)
                {
                    try
                    {
                        if (entry.manifest == null)
                        {
                            definePackage(packageName, null, null, null, null, null, null, null);
                        }
                        else
                        {
                            definePackage(packageName, entry.manifest, entry.codeBase);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        // ignore: normal error due to dual defined package
                    }
                    pkg = getPackage(packageName);
                }
            }

            // Check for sealing violations
            if (mSecurityManager != null && pkg != null)
            {
                // A sealed package accepts only classes from its own code base; an unsealed one is
                // refused when this jar's manifest seals it.
                boolean sealCheck = true;
                if (pkg.isSealed())
                {
                    sealCheck = pkg.isSealed(entry.codeBase);
                }
                else
                {
                    sealCheck = ((entry.manifest == null) || !isPackageSealed(packageName, entry.manifest));
                }
                if (!sealCheck)
                {
                    // Sealing violation of some sort
                    throw new SecurityException("Sealing violation loading " +
                            name + " : Package " +
                            packageName + " is sealed.");
                }
            }

            // Load the class from the binary content

            if (entry.loadedClass == null)
            {
                CodeSource cs = new CodeSource(entry.codeBase, entry.certificates);
                java.security.ProtectionDomain pd = getProtectionDomain(cs);
                clazz = defineClass(name, entry.binaryContent, 0, entry.binaryContent.length, pd);

                // After defining, the entry keeps only the Class; bytes and metadata are dropped
                // to free memory, so findLoadedResource no longer serves a stream for this name.
                entry.loadedClass = clazz;
                entry.binaryContent = null;
                entry.source = null;
                entry.codeBase = null;
                entry.manifest = null;
                entry.certificates = null;
           }
            else
            {
                clazz = entry.loadedClass;
            }
        } // synched block

        return clazz;
    }

    protected ResourceEntry findResourceInternal( final String name, String path) throws ClassNotFoundException
    {
        return findResourceInternal(name, path, false);
    }

    protected ResourceEntry findResourceInternal( final String name, String path, boolean aAvoidDBRead) throws ClassNotFoundException
    {
        if (!started)
        {
            oLog.info("PRAppLoader.stopped, cannot load: " + name);
            return null;
        }

        if (name == null || path == null){
            return null;
        }

        ResourceEntry entry = (ResourceEntry) resourceEntries.get(name);
        if (entry != null)
        {
            return entry;
        }
        if (notFoundResources.containsKey(name)) {
            return null;
        }

        try
        {
            // The depth argument 3 is passed to the classpath lookup as is.
            entry = mCP.findResource(path, 3, aAvoidDBRead);
        }
        catch (PRBootstrapIOException prio)
        {
            // Bootstrap IO failures surface as ClassNotFoundException, so callers treat them as a
            // miss for this attempt; the message says a retry is expected.
            throw new ClassNotFoundException("Unable to obtain class from bootstrap layer, will retry.", prio.getCause());
        }

        if (entry == null)
        {
            // cache miss; remember miss so we don't keep trying to load it
            synchronized(notFoundResources) {
                // Misses are cached permanently for the loader's life, so a resource added to the
                // classpath later is not found under the same name.
                notFoundResources.put(name, name);
            }
            return null;
        }

        ResourceEntry existing;
        // If another thread cached the name first, its entry wins, so every caller sees one
        // ResourceEntry per name.
        synchronized (resourceEntries)
        {
            existing = (ResourceEntry) resourceEntries.get(name);
            if (existing == null)
            {
                // cache loaded entry
                resourceEntries.put(name, entry);
            }
            else
            {
                entry = existing;
            }
        }
        return entry;
    }

    long instancesNulled = 0;
    long classesCleared = 0;
    long niInvoked = 0;

    protected void clearReferences()
    {
        // Unregister any JDBC drivers loaded by this classloader
        Enumeration drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = (Driver) drivers.nextElement();
            // Only drivers whose class this loader defined are deregistered; drivers from the
            // parent stay registered.
            if (driver.getClass().getClassLoader() == this) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                    oLog.warn("SQL driver deregistration failed for " + driver.getClass().getName(), e);
                }
            }
        }

        // Clear static fields in all loaded classes
        boolean isJava4OrEarlier = PRBootstrap.getJavaVersion() < 5;
        // Field clearing is skipped entirely when the property is set to false or on Java versions
        // before 5; driver deregistration and the introspector flush still run.
        if (ENABLE_CLEAR_REFERENCES && ! isJava4OrEarlier) {
            long startTime = System.currentTimeMillis();
            instancesNulled = 0;
            classesCleared = 0;
            niInvoked = 0;

            oLog.debug("Clearing resource references");
            // Iterates over a snapshot copy so the clearing pass is unaffected by concurrent puts
            // into resourceEntries.
            Iterator loadedClasses = (new HashMap(resourceEntries)).values().iterator();
            while (loadedClasses.hasNext()) {
                ResourceEntry entry = (ResourceEntry) loadedClasses.next();
                if (entry.loadedClass != null) {
                    Class clazz = entry.loadedClass;
                    String cname = clazz.getName();
                    try {
                        Field[] fields = clazz.getDeclaredFields();
                        if (fields.length > 0) classesCleared ++;
                        for (int i = 0; i < fields.length; i++) {
                            Field field = fields[i];
                            int mods = field.getModifiers();
                            Class type = field.getType();
                            String fname = field.getName();
                            // ignore primitive types and synthetic fields
                            if (! type.isPrimitive() && ! fname.contains("$")) {
                                boolean bArray = type.isArray();
                                // look for static fields
                                if (Modifier.isStatic(mods)) {
                                    try {
                                        field.setAccessible(true);
                                        String tName = type.getName();
                                        // Skip Hazelcast logging types
                                        if (!tName.contains("com.hazelcast.logging")) {
                                            Object value = field.get(null);
                                            // Final statics cannot be reassigned, so the
                                            // referenced object or collection is emptied instead.
                                            if (Modifier.isFinal(mods)) {
                                                if (value != null) {
                                                    // Non-JDK types are walked recursively; JDK types
                                                    // are only emptied when they are a Map, List or Set.
                                                    if (! tName.startsWith("java.") && ! tName.startsWith("javax.")) {
                                                        nullInstance(value, bArray, fname, cname);
                                                    } else { // JDK classes
                                                        if (Map.class.isAssignableFrom(type)) {
                                                            Map theMap = (Map) value;
                                                            theMap.clear();
                                                            if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                                                oLog.trace(TRACE_CLEARREFS, "Map field " + fname + " cleared in class " + cname);
                                                            }
                                                        }
                                                        else if (List.class.isAssignableFrom(type)) {
                                                            List theList = (List) value;
                                                            theList.clear();
                                                            if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                                                oLog.trace(TRACE_CLEARREFS, "List field " + fname + " cleared in class " + cname);
                                                            }
                                                        }
                                                        else if (Set.class.isAssignableFrom(type)) {
                                                            Set theSet = (Set) value;
                                                            theSet.clear();
                                                            if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                                                oLog.trace(TRACE_CLEARREFS, "Set field " + fname + " cleared in class " + cname);
                                                            }
                                                        }
                                                        // skip String type as this is ubiquitous and immune to leaks
                                                        else if (! tName.equals("java.lang.String")) {
                                                            if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                                                                oLog.trace(TRACE_NOTCLEARREFS, ">> Skipping field " + fname + " to null in class " + cname + " due to type " + tName);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // The field is nulled before recursing so that the
                                                // walk into the old value cannot reach this field
                                                // again through the static.
                                                field.set(null, null);
                                                if (! tName.startsWith("java.") && ! tName.startsWith("javax.")) {
                                                    nullInstance(value, bArray, fname, cname);
                                                }
                                                if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                                    oLog.trace(TRACE_CLEARREFS, "Set field " + fname + " to null in class " + cname);
                                                }
                                            }
                                        }                                       
                                    } catch (Throwable t) {
                                        if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                                            oLog.trace(TRACE_NOTCLEARREFS, "Could not set field " + fname + " to null in class " + cname, t);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                            oLog.trace(TRACE_NOTCLEARREFS, "Could not clean fields for class " + cname, t);
                        }
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            double elapsedCleanupTime = (endTime - startTime) / (double) (1000);
            oLog.debug("References cleared in " + elapsedCleanupTime + " seconds" + (mSecurityManager == null ? " with no security manager" : " with security manager enabled"));
            oLog.debug("classes cleared = " + classesCleared);
            oLog.debug("instances nulled = " + instancesNulled);
            oLog.debug("nullInstance invoked = " + niInvoked);
        }

        Introspector.flushCaches();

        // These SoftCache field names exist only in pre-5 JDK internals; clearSoftCache swallows
        // any failure if they are absent.
        if (PRBootstrap.getJavaVersion() < 5) {
            // Clear the SoftCache in ObjectInputStream
            clearSoftCache(ObjectInputStream.class, "subclassAudits");
            // Clear the SoftCache in ObjectOutputStream
            clearSoftCache(ObjectOutputStream.class, "subclassAudits");
            // Clear the SoftCache in ObjectStreamClass
            clearSoftCache(ObjectStreamClass.class, "localDescs");
            clearSoftCache(ObjectStreamClass.class, "reflectors");
            // Clear cache in ResourceBundle
            clearSoftCache(ResourceBundle.class, "cacheList");
        }
    }
    
    private static void clearSoftCache(Class clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            Map cache = (Map) f.get(null);
            // Locks on the cache object itself to match other users of that shared JDK map while
            // clearing it.
            synchronized (cache) {
                cache.clear();
            }
        } catch (Throwable t) {
            if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                oLog.trace(TRACE_NOTCLEARREFS, "Could not clear SoftCache fields for class " + clazz.getName(), t);
            }
        }
    }
    
    /**
     * Clear the references held by an instance: object arrays are filled with null,
     * other instances have the fields of their eligible classes cleared.
     * @param instance
     * @param aIsArray
     * @param aFieldName
     * @param aClassName
     */
    protected void nullInstance(Object instance, boolean aIsArray, String aFieldName, String aClassName) {
        ++niInvoked;
        if (instance == null) {
            return;
        }
        String cname = instance.getClass().getName();
        if (aIsArray) {
            // Array class names look like "[Ljava.lang.Object;" or "[[I"; a primitive array such
            // as "[I" has length 2, so only longer names can hold references.
            if (cname.length() > 2) {
                // check for array of objects
                if (cname.charAt(1) == 'L' || cname.charAt(1) == '[') {
                    Object[] oinstance = (Object[]) instance;
                    Arrays.fill(oinstance, null);
                    ++instancesNulled;
                    if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                        oLog.trace(TRACE_CLEARREFS, "Clearing array instance of class " + cname + " from field " + aFieldName + " in class " + aClassName);
                    }
                } else if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                    oLog.trace(TRACE_NOTCLEARREFS, ">> Skipping array instance of class " + cname + " from field " + aFieldName + " in class " + aClassName);
                }
            } else if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                oLog.trace(TRACE_NOTCLEARREFS, ">> Skipping primitive array instance of class " + cname + " from field " + aFieldName + " in class " + aClassName);
            }
            return;
        }
        
        Class clazz = instance.getClass();
        // Computed once for the instance's own class; below it decides only whether a skipped
        // static final field gets a trace line.
        boolean bEligibleToClear = eligibleToClearReferences(clazz);
        Field[] fields = null;
        ArrayList flist = new ArrayList();
        // Collects declared fields up the superclass chain only while each class still belongs to
        // this loader, so inherited fields from JDK or parent-loaded superclasses are left alone.
        while (clazz != null && eligibleToClearReferences(clazz)) {
            fields = clazz.getDeclaredFields();
            Collections.addAll(flist, fields);
            clazz = clazz.getSuperclass();
        }
        fields = (Field[]) flist.toArray(new Field[0]);
        if (fields.length > 0) {
            ++instancesNulled;
        }
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int mods = field.getModifiers();
            String fname = field.getName();
            if (! field.getType().isPrimitive() && ! fname.contains("$")) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(instance);
                    if (null != value) {
                        Class valueClass = value.getClass();
                        String tName = valueClass.getName();
                        boolean bArray = valueClass.isArray();
                        // Do not touch references to a PRAppLoader; checked by class name
                        if ("com.lanritec.belvarex.bootstrap.loader.PRAppLoader".equals(tName)) {
                            continue;
                        }
                        // Static final fields cannot be nulled out
                        if (Modifier.isStatic(mods) && Modifier.isFinal(mods)) {
                            // values of static final Strings cannot be set to null
                            if (! tName.equals("java.lang.String") && ! bEligibleToClear && oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                                oLog.trace(TRACE_NOTCLEARREFS, ">> Skipping static final field " + fname + " in instance of class " + cname + " of type " + tName);
                            }
                            continue;
                        }
                        // do not null out values loaded by another loader; only clear their contents
                        if (! eligibleToClearReferences(valueClass)) {
                            if (Map.class.isAssignableFrom(valueClass)) {
                                Map theMap = (Map) value;
                                theMap.clear();
                                if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                    oLog.trace(TRACE_CLEARREFS, "Map field " + fname + " cleared in class " + cname);
                                }
                            }
                            else if (List.class.isAssignableFrom(valueClass)) {
                                List theList = (List) value;
                                theList.clear();
                                if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                    oLog.trace(TRACE_CLEARREFS, "List field " + fname + " cleared in class " + cname);
                                }
                            }
                            else if (Set.class.isAssignableFrom(valueClass)) {
                                Set theSet = (Set) value;
                                theSet.clear();
                                if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                    oLog.trace(TRACE_CLEARREFS, "Set field " + fname + " cleared in class " + cname);
                                }
                            }
                            else if (bArray && tName.length() > 2 && (tName.charAt(1) == 'L' || tName.charAt(1) == '[')) {
                                Object[] vinstance = (Object[]) value;
                                Arrays.fill(vinstance, null);
                                if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                    oLog.trace(TRACE_CLEARREFS, "Clearing array instance of class " + tName + " from field " + fname + " in class " + cname);
                                }
                            }
                            // skip String types as they are immune to leaks
                            else if (valueClass != String.class && oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                                oLog.trace(TRACE_NOTCLEARREFS, "Not setting field " + fname + " to null in object of class " + cname + " because the referenced object was of type " + valueClass.getName() + " which was not loaded by this PRAppLoader.");
                            }
                        } else {
                            field.set(instance, null);
                            // Guards only against a field pointing directly at its own holder;
                            // longer reference cycles are not detected, so recursion depth follows
                            // the object graph.
                            if (value != instance) { // avoid infinite one-levels
                                // Passes the outer field and class names, so trace output for
                                // nested instances names the static field where the walk started,
                                // not the nested field.
                                nullInstance(value, bArray, aFieldName, aClassName);
                            }
                            if (oLog.isTraceEnabled(TRACE_CLEARREFS)) {
                                oLog.trace(TRACE_CLEARREFS, "Set field " + fname + " to null in class " + cname);
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (oLog.isTraceEnabled(TRACE_NOTCLEARREFS)) {
                        oLog.trace(TRACE_NOTCLEARREFS, "Could not set field " + fname + " to null in object instance of class " + cname, t);
                    }
                }
            }
        }
    }

    /**
     * Determine whether the loader chain of the specified class contains this loader, or the parent
     * loader when the parent is a PRBaseLoader (checked by class name).
     *
     * @param clazz The class to determine eligibility to be cleared via.
     * @return True if the class's loader chain contains the PRAppLoader or the eligible parent loader.
     */
    protected boolean eligibleToClearReferences(Class clazz) {
      boolean result = false;
      ClassLoader classLoader = clazz.getClassLoader();
      // Walks up the loader chain, so classes from child loaders of this loader are also eligible.
      while (null != classLoader) {
        // this loader
        if (classLoader.equals(this)) {
          result = true;
          break;
        }
        // parent loader
        if (classLoader.equals(parent) && "com.lanritec.belvarex.internal.bootstrap.PRBaseLoader".equals(mParentClassName)) {
          result = true;
          break;
        }
        classLoader = classLoader.getParent();
      }
      return result;
    }

}
