package com.lanritec.belvarex.internal.bootstrap.phase2;

import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspath;
import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.PRClasspathCache;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedActionException;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * <h1>PRBaseLoader class</h1> The base classloader implementation which is used by PRLauncher and other base level
 * classloaders.
 * <p>
 * <b>NOTE WELL</b> The only method that can be overridden are findClass and findResource, not the remaining protected
 * methods, as they (getBaseResource) are used by the subclasses.
 * </p>
 */

public class PRBaseLoader extends PRSecureLoader
{
	/** ID: Version string */
	private static final String VERSION = "$Id: PRBaseLoader.java 203561 2016-07-14 17:03:15Z CameronHayes $";

	/**
	 * If true, delegated classes and resources are loaded from the top of the "system" classloader chain instead of
	 * the application classloader.
	 */
	public static final boolean USE_EXTENSION_CLASS_LOADER = Boolean.valueOf(System.getProperty("com.lanritec.belvarex.bootstrap.PRAppLoader.USE_EXT_LOADER", "true")).booleanValue();
	/**
	 * Public, mutable and not final, so any code may change it at run time.
	 */
	public static boolean POPULATE_LIBRARY_IN_DB = true;

	/**
	 * Classes and resources with these prefixes go to the "system" loader first; the two arrays
	 * must list the same packages in dotted and slashed form.
	 */
	static final String[] delegatedClassPrefixes =
	{ "java.", "javax.servlet.", "javax.activation.", "javax.sql.rowset.", "sun.", "com.sun." };
	static final String[] delegatedResourcePrefixes =
	{ "java/", "javax/servlet/", "javax/activation/", "javax/sql/rowset/", "sun/", "com/sun/" };

	/** The class and resource repositories. */
	protected PRClasspath mCP;

	/**
	 * The list of repository url's. This is needed for URLClassLoader.getURLs. It should remain in a URL format so that
	 * we remain backward-compatible with URLClassLoader.
	 */
	protected URL[] repositoryURLs = null;

	/** The reference to the "system" classloader, for Class and Resource delegation */
	protected static ClassLoader system = null;
	/**
	 * With USE_EXTENSION_CLASS_LOADER (default true) the walk climbs to the topmost ancestor, so
	 * only platform classes are delegated, not the application classpath.
	 */
	static	
	{
		system = getSystemClassLoader();
		if (USE_EXTENSION_CLASS_LOADER)
		{
			        while (null != system.getParent())
				 {
				        system = system.getParent();
				 }
		}
	}

	/* Keeping the syntax same as ClassLoader.getSystemClassLoader() */
	public static ClassLoader getBaseSystemClassLoader()
	{
	    return system;
	}

	/**
	 * Creates a named classloader with the url paths to search in, using the given parent classloader and protection
	 * domain.
	 */
	public PRBaseLoader()
	{
		// No URLs are given to URLClassLoader; all lookups go through mCP instead.
		super(new URL[0]);

		mCP = new PRClasspath();
		// Only the exact string "true" enables it; any other value leaves database reads on for
		// resources.
		mAvoidDBForGetResource = "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));
	}

	/**
	 * Creates a named classloader with the url paths to search in, using the given parent classloader and protection
	 * domain.
	 * 
	 * @param aUrls
	 *            initialization URL's, must not be provided
	 * @param aParent
	 *            parent class loader
	 */
	public PRBaseLoader(URL[] aUrls, ClassLoader aParent)
	{
		super(new URL[0], aParent);
		// Supplied URLs are rejected rather than ignored, since they would never be searched.
		if (aUrls != null && aUrls.length > 0)
		{
			throw new IllegalArgumentException("must not specify URLs in constructor");
		}

		mCP = new PRClasspath();
		mAvoidDBForGetResource = "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));
	}

	/**
	 * Adds a new path to look for code in.
	 * 
	 * @param aFile
	 *            directory (or file) to search for classes & resources in
	 */
	public void addRepository(File aFile) throws IOException
	{
		// add to the CP
		mCP.addPath(aFile.getAbsolutePath());
		// make sure list is regenerated if requested
		repositoryURLs = null;
	}

	/**
	 * Adds a new path to look for code in.
	 * 
	 * @param aBaseURL
	 *            directory (or file) to search for classes & resources in
	 */
	public void addJDBCRepository(URL aBaseURL) throws IOException
	{
		if (aBaseURL != null)
		{
			// add to the CP
			mCP.addPath(aBaseURL);
			// make sure list is regenerated if requested
			repositoryURLs = null;

		}
	}

	/**
	 * Returns a list of all URLs in this classloader. This is needed by URLClassLoaders to implement getURLs. Make it
	 * available for compatibility.
	 * 
	 * @return the list of URLs
	 */
	public URL[] getURLs()
	{
		// look to see if we have a cached version of the repositoryURLs
		if (repositoryURLs == null)
		{
			// convert the classpath entries to URLs
			try
			{
				// first get a list of all the entries
				URL[] urls = null;
				List cpURLs = mCP.getURLs();
				int cpLength = cpURLs.size();

				if (cpLength > 0)
				{
					urls = new URL[cpLength];
					for (int i = 0; i < cpLength; i++)
					{
						urls[i] = (URL) cpURLs.get(i);
					}
				}
				else
				{
					urls = new URL[0];
				}

				// cache a reference to the entries
				repositoryURLs = urls;
			}
			catch (MalformedURLException e)
			{
				// A malformed entry drops the whole list to empty rather than returning part of
				// it.
				repositoryURLs = new URL[0];
			}
		}

		// always return a copy of the list so it can't be changed externally
		URL[] copy = new URL[repositoryURLs.length];
		System.arraycopy(repositoryURLs, 0, copy, 0, repositoryURLs.length);
		return copy;
	}

	/**
	 * Loads the named class. If aResolve is true then the class must be linked and initialized as well. Caller of this
	 * method must not have the write lock.
	 * 
	 * @param aClassName
	 *            the name of the class to load
	 * @param aResolve
	 *            <i>true</i> if the class needs to be resolved, <i>false</i> otherwise.
	 */
	protected synchronized Class loadClass(String aClassName, boolean aResolve) throws ClassNotFoundException
	{
		// Synchronized on the loader, so findClass and definePackage run under this lock for the
		// whole load.
		Class c = findLoadedClass(aClassName);
		if (c == null)
		{
			// Array classes are not loaded here, throw a ClassNotFound exception for those
			if (aClassName.startsWith("["))
			{
				throw new ClassNotFoundException(aClassName);
			}

			// see if this class needs to get loaded via the system classloader
			boolean delegateFirst = false;
			for (int i = 0; i < delegatedClassPrefixes.length; i++)
			{
				if (aClassName.startsWith(delegatedClassPrefixes[i]))
				{
					delegateFirst = true;
					break;
				}
			}

			// Delegation errors are swallowed so a delegated-prefix class can still come from our
			// repositories.
			if (delegateFirst == true)
			{
				// failures of the system classloader fall through to our own repositories
				try
				{
					c = system.loadClass(aClassName);
				}
				catch (NoClassDefFoundError ncdfe)
				{
				}
				catch (ClassNotFoundException cfe5)
				{
				}
				catch (UnsupportedClassVersionError ucve)
				{
				}
				catch (LinkageError le)
				{
				}
			}

			if (c == null)
			{
				// attempt to find it in our repositories
				try
				{
					c = findClass(aClassName);
				}
				catch (ClassNotFoundException cfe)
				{
					// not in our repositories, fall back on the default action below
				}
			}

			if (c == null)
			{
				// fall back on the default action
				c = super.loadClass(aClassName, aResolve);
			}
		}
		if (aResolve)
		{
			resolveClass(c);
		}
		return c;
	}

	public URL getResource(String name)
	{
		// first see if we can get the system classloader to handle it
		// this prevents things like DTD's from having to come out of the
		// package somehow being duplicated.
		// see if this resource needs to get loaded via the system classloader

		boolean delegateFirst = false;

		// Order is system (delegated prefixes only), then our repositories, then the parent chain.
		for (int i = 0; i < delegatedResourcePrefixes.length; i++)
		{
			if (name.startsWith(delegatedResourcePrefixes[i]))
			{
				delegateFirst = true;
				break;
			}
		}

		URL result = null;

		if (delegateFirst == true)
		{
			result = system.getResource(name);
		}
		if (result == null)
		{
			result = findResource(name);
			if (result == null)
			{
				result = super.getResource(name);
			}
		}

		return result;
	}

	/* Mirroring the syntax of ClassLoader.getResourceAsStream() */
	public InputStream getResourceAsStream(String name)
	{
		URL url = getResource(name);
		try
		{
			// An unreadable resource is reported as null, the same as a missing one.
			return url != null ? url.openStream() : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Find a class by name
	 */
	public Class findClass(String name) throws ClassNotFoundException
	{
		// find where its located (using the classpath)
		String tempPath = name.replace('.', '/');
		String classPath = tempPath + ".class";
		ResourceEntry entry = null;

		try
		{
			entry = getBaseResource(classPath);
		}
		catch (PRBootstrapIOException e)
		{
			// I/O problems surface as ClassNotFoundException with the original cause kept.
			throw new ClassNotFoundException("Encountered problem while loading class", e);
		}

		if (entry == null || entry.binaryContent == null)
		{
			throw new ClassNotFoundException(name);
		}
		else
		{
			// define new package first, if necessary

			Class clazz = null;
			String packageName = null;
			int pos = name.lastIndexOf('.');

			if (pos != -1)
			{
				packageName = name.substring(0, pos);
			}

			Package pkg = null;

			if (packageName != null)
			{
				// Check and define happen under one lock; the catch below still covers a package
				// defined elsewhere between them.
				synchronized (this)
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
							// ignore: normal error due to dup race condition
						}
						pkg = getPackage(packageName);
					}
				}
			}

			// with a security manager installed, enforce the sealed package checks
			if (mSecurityManager != null && pkg != null)
			{
				boolean sealCheck = true;
				if (pkg.isSealed())
				{
					sealCheck = pkg.isSealed(entry.codeBase);
				}
				else
				{
					sealCheck = (entry.manifest == null) || (!isPackageSealed(packageName, entry.manifest));
				}
				if (!sealCheck)
				{
					throw new SecurityException("Sealing violation loading " + name + " : Package " + packageName + " is sealed.");
				}
			}
			// After the first define the entry keeps only the Class; the fields cleared below are
			// not available again, so later lookups of the same entry get no source URL.
			if (entry.loadedClass == null)
			{
				// Create the code source object
				CodeSource cs = new CodeSource(entry.codeBase, entry.certificates);

				// get the protection domain for the source
				ProtectionDomain pd = getProtectionDomain(cs);

				// now define the class in that protection domain
				clazz = defineClass(name, entry.binaryContent, 0, entry.binaryContent.length, pd);

				// cache the class and clean up the entry's cached info to save memory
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

			return clazz;
		}
	}

	/* Tells whether or not "getBaseResource" should avoid DB access. */
	private boolean mAvoidDBForGetResource = false;

	public URL findResource(String name)
	{
		URL url = null;

		ResourceEntry entry = null;
		try
		{
			// The database is skipped only for ".class" names and only when the avoid flag was set
			// at construction.
			entry = getBaseResource(name, mAvoidDBForGetResource && name.endsWith(".class"));
		}
		catch (PRBootstrapIOException e)
		{
			// Failures are printed and reported as a missing resource (null).
			e.printStackTrace();
		}
		if (entry != null)
		{
			url = entry.source;
		}

		return url;
	}

	public Enumeration findResources(String aName)
	{
		Vector result = new Vector();

		// The 2 matches the depth passed to findResource in _privact_getBaseResource.
		mCP.augmentResourceList(result, aName, 2);

		return result.elements();
	}

	protected ResourceEntry getBaseResource(String aName) throws PRBootstrapIOException
	{
		return getBaseResource(aName, false);
	}

	protected ResourceEntry getBaseResource(final String aName, final boolean aAvoidDbRead) throws PRBootstrapIOException
	{
		// Under a security manager the lookup runs privileged so callers need no file or network
		// permissions of their own.
		if (mSecurityManager == null)
		{
			return _privact_getBaseResource(mCP, aName, aAvoidDbRead);
		}
		else
		{
			try
			{
				return (ResourceEntry) AccessController.doPrivileged(new PRBaseLoaderClosure(this, aName, aAvoidDbRead));
			}
			catch (PrivilegedActionException e)
			{
				// Assumes the only checked exception the action throws is PRBootstrapIOException.
				throw (PRBootstrapIOException) e.getCause();
			}
		}
	}

	protected static ResourceEntry _privact_getBaseResource(PRClasspath aClassPathEntry, String aName, boolean aAvoidDbRead) throws PRBootstrapIOException
	{
		return aClassPathEntry.findResource(aName, 2, aAvoidDbRead);
	}

	/**
	 * Free up locks and references held by the classpath and the classpath cache.
	 */
	public void shutdown()
	{
		// After shutdown mCP is null, so further lookups through this loader fail.
		if (mCP != null)
		{
			mCP.cleanup();
			mCP = null;
		}
		// Clears a static cache shared by all loaders, not just this one.
		PRClasspathCache.cleanup();
		repositoryURLs = null;
	}
}
