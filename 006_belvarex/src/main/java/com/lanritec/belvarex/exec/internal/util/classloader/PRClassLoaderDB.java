package com.lanritec.belvarex.exec.internal.util.classloader;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.exec.external.util.ClassLoaderStatistics;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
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

/**
 * Common base class for all Custom BelvaRex Class Loaders.
 *
 * Classes are located on the classpath repositories of this loader; each outer
 * class (together with its inner classes) is defined by its own child loader.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PRClassLoaderDB extends PRClassLoader implements EventSubscriber
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";

	/** The Id and revision of module */
	public static final String VERSION = ModuleVersion.register("$Id: PRClassLoaderDB.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

	protected static final LogHelper oLog = new LogHelper(PRClassLoaderDB.class);

	/** Remove the class definition from the cache when unloading a class */
	public boolean mRemoveVersion = true;

	private boolean mAvoidDBForGetResource = false; 

	/** Classpath repositories searched by this loader */
	protected PRClasspath mCP = new PRClasspath();

	protected SecurityManager mSecurityManager;
	protected PRSecurityPolicy mPolicyUtils = PRSecurityPolicy.getInstance();

	/** Hold Class Entries. First keyed by OuterClass name, next by actual class name */
	protected HashMap mLoaderCache = null;
	protected ReentrantReadWriteLock mLoaderCacheLock = null;

	protected Map mJarLoaders = null;

	protected List mExcludedClassPrefixes = null;
	protected List mExcludedResourcePrefixes = null;

	protected boolean mPublicInterfaceOnly = true;
	protected String[] mPublicInterfacePackages = null;

	protected boolean mOptimizeDirectoryForGenClasses = true;

	ClassLoader mParent = null;
	boolean mOSGiActive = false;
	protected PRClassLoaderDB mTopLoader = null;

	protected PermissionCollection mPermissions = null;
	protected PermissionCollection mRestrictedPermissions = null;

	/** Statistics: total classes loaded */
	protected long mClassCountTotal = 0;
	/** Statistics: classes currently loaded */
	protected long mClassCountCurrent = 0;
	/** Statistics: classes removed from definition */
	protected long mClassCountInvalidated = 0;
	/** Statistics: classes removed to reload */
	protected long mClassCountReload = 0;

	protected long mClassSizeTotal = 0;
	protected long mClassSizeCurrent = 0;
	protected long mClassSizeInvalidated = 0;
	protected long mClassSizeReload = 0;

	public static volatile boolean reported = false;

	protected HashSet mInterestingPackages = new HashSet();

	/**
	 * Adds the given (fully qualified) classname prefixes to a list of class and
	 * resource prefixes which this class loader will not load, but rather will
	 * delegate to its parent.
	 *
	 * @param aPrefix
	 *            if an entry does not end with a period (.), one will be
	 *            implicitly added.
	 */
	public void addExcluded(String aPrefix)
	{
		// Prefixes are stored in two forms. For example, "com/x" is stored as "com.x." for classes
		// and "com/x/" for resources.
		String tweaked = aPrefix.replace('/', '.');
		if (!tweaked.endsWith(".")) //$NON-NLS-1$
			tweaked = tweaked + "."; //$NON-NLS-1$
		if (!mExcludedClassPrefixes.contains(tweaked))
			mExcludedClassPrefixes.add(tweaked);
		tweaked = tweaked.replace('.', '/');
		if (!mExcludedResourcePrefixes.contains(tweaked))
			mExcludedResourcePrefixes.add(tweaked);
	}

	/** True if the specified class name should be delegated to the parent */
	protected boolean isExcludedClass(String aTargetName)
	{
		for (int i = 0; i < this.mExcludedClassPrefixes.size(); ++i)
		{
			// Names containing "prpcwrapper" are never delegated, even under an excluded prefix.
			if (aTargetName.startsWith((String) this.mExcludedClassPrefixes.get(i)) && aTargetName.indexOf("prpcwrapper") < 0) {//$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/** True if the specified resource should be delegated to the parent */
	protected boolean isExcludedResource(String aTargetName)
	{
		for (int i = 0; i < this.mExcludedResourcePrefixes.size(); ++i)
		{
			if (aTargetName.startsWith((String) this.mExcludedResourcePrefixes.get(i)) && aTargetName.indexOf("prpcwrapper") < 0) {//$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/** Add a resource to this class loader.
	 *
	 * This class handles directories and JARs.
	 *
	 * @param aName
	 *            Name of the directory or jar
	 */
	@Override
	public boolean addRepository(String aName) throws IOException
	{
		return addRepository(aName, false);
	}

	/**
	 * Adds the repository.
	 *
	 * @param aName
	 *            the repository name
	 * @param aIsDynamic
	 *            true if the repository is dynamic, false otherwise
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public boolean addRepository(String aName, boolean aIsDynamic) throws IOException
	{
		// if the name is null, return false immediately
		if (aName == null)
			return (false);

		if (FileStorageManager.isVFSPath(aName)) {
			PRFile file = new PRFileInternal(aName);
			PRClasspathElement repositoryElement = null;
			if (file.isDirectory()) {
				if (file.exists())
					repositoryElement = new PRClasspathDirectoryVFS(aName, file);
			}
			else {
				if (file.exists()) {
					String lowercaseClasspathName = aName.toLowerCase();
					if (lowercaseClasspathName.endsWith(".jar") //$NON-NLS-1$
							|| lowercaseClasspathName.endsWith(".zip")) //$NON-NLS-1$
						repositoryElement = new PRClasspathJarVFS(aName, file);
				}
			}

			if(repositoryElement != null){
				// Every classpath change locks the top loader, the same monitor the lookup and
				// unload paths use.
				synchronized (mTopLoader) {
					mCP.addPath(repositoryElement);
				}
				return (true);
			}
			else {
				return (false);
			}
		}

		PRClasspathElement result;
		synchronized (mTopLoader)
		{
			result = this.mCP.addPath(aName);
			// Only directory elements can be marked dynamic. Jars and other elements ignore the
			// flag.
			if (aIsDynamic && result instanceof PRClasspathDirectory)
				((PRClasspathDirectory) result).setIsContentDynamic(aIsDynamic);
		}
		return (true);
	}
	/** Add a JDBC resource to this class loader.
	 *
	 * @param aName
	 *            URL of the resource
	 */
	public boolean addRepository(URL aName) throws IOException
	{
		if (aName != null)
		{
			PRClasspathElement result = null;
			result = new PRClasspathJDBC(aName);
			synchronized (mTopLoader)
			{
				this.mCP.addPath(result);
			}
			return (true);
		}
		return (false);
	}

	public boolean scanForInterestPackages(String aName)
	{
		return scanForInterestPackages(aName, false);
	}

	public boolean scanForInterestPackages(String aName, boolean aRefreshOnly)
	{
		synchronized (mTopLoader)
		{
			PRClasspathElement element = mCP.getExistingElement(aName);
			if (element != null)
			{
				Set interestingPackages = null;

				if (element instanceof PRClasspathDirectoryVFS)
				{
					PRClasspathDirectoryVFS elem = (PRClasspathDirectoryVFS)element;
					if (aRefreshOnly)
						interestingPackages = new HashSet(elem.getInterestingPackages());
					else
					{
						interestingPackages = new HashSet();
						try {
							PREngineProvider.getExec().getPRClassLoaderUtils().listSubDirectories(elem.getPRFile(), "" , interestingPackages); //$NON-NLS-1$
						}
						catch (IOException ioe){}
					}

					// The package set becomes a fresh copy that always includes the packages this
					// loader marked interesting. A listing failure leaves only those packages.
					interestingPackages.addAll(mInterestingPackages);
					elem.setInterestingPackages(interestingPackages);
					return (true);
				}
				else if (element instanceof PRClasspathDirectory)
				{
					PRClasspathDirectory elem = (PRClasspathDirectory)element;
					if (aRefreshOnly)
						interestingPackages = new HashSet(elem.getInterestingPackages());
					else
					{
						interestingPackages = new HashSet();
						try	{
							PREngineProvider.getExec().getPRClassLoaderUtils().listSubDirectories(elem.getFile(), "" , interestingPackages);  //$NON-NLS-1$
						} catch (IOException ioe){}
					}

					interestingPackages.addAll(mInterestingPackages);
					elem.setInterestingPackages(interestingPackages);
					return (true);
				}
			}

			return (false);
		}
	}

	/** No-op: neither a refresh nor a rescan is requested. */
	public void rebuildInterestPackages()
	{
		rebuildInterestPackages(false);
	}

	public void rebuildInterestPackages(boolean aRefreshOnly)
	{
		rebuildInterestPackages(aRefreshOnly, false);
	}

	public void rebuildInterestPackages(boolean aRefreshOnly, boolean aForceRescan)
	{
		synchronized(mTopLoader)
		{
			// A refresh only runs once some package has been marked interesting. A forced rescan
			// runs regardless.
			if ((aRefreshOnly && mInterestingPackages.size() > 0) || aForceRescan)
			{
				List elements = mCP.getElementList();
				Iterator itr = elements.iterator();
				PRClasspathElement element;

				while (itr.hasNext())
				{
					element = (PRClasspathElement)(itr.next());
					if (element!=null)
					{
						if (element instanceof PRClasspathDirectory)
							scanForInterestPackages(element.getName(), aRefreshOnly);
						else if (element instanceof PRClasspathDirectoryVFS)
							scanForInterestPackages(element.getName(), aRefreshOnly);

					}
				}
			}
		}
	}

	public void closeRepositories()
	{
		synchronized (mTopLoader)
		{
			if (mCP != null)
			{
				mCP.cleanup();
				// After the shutdown preparation mCP is null, so later resource lookups on this
				// loader fail.
				this.mCP = null;
			}
		}
	}



	/**
	 * No-op.
	 * @param aInterfaceName
	 */
	public void setNoReloadInterface(String aInterfaceName)
	{
	}

	/**
	 * No-op.
	 * @param aReloadable
	 */
	public void setReloadable(boolean aReloadable)
	{
	}

	/**
	 * No-op; the class loader delegation model cannot be changed.
	 * @param aDelegate
	 */
	public void setDelegate(boolean aDelegate)
	{
	}

	/**
	 * Find out the class loader delegation model
	 *
	 * @return always false.
	 */
	@Override
	public boolean getDelegate()
	{
		return (false);
	}

	/**
	 * Control the optimization of lookups for generated classes.
	 *
	 * @param aFlag
	 *            - true - normal operation default - false - don't optimize
	 */
	public void setOptimizeLookups(boolean aFlag)
	{
		mOptimizeDirectoryForGenClasses = aFlag;
	}

	protected ClassDefinition getOrCreateDefinitionForName(String aClassName, ResourceEntry aClassFile)
	{
		String outerName = createOuterNameFromClassName(aClassName);

		mLoaderCacheLock.writeLock().lock();
		try {
			ClassDefinition def = (ClassDefinition) mLoaderCache.get(outerName);
			if (def == null) {
				def = new ClassDefinition(outerName, aClassFile);
				mLoaderCache.put(outerName, def);
			}

			return def;
		}
		finally {
			mLoaderCacheLock.writeLock().unlock();
		}
	}

	protected ClassDefinition getDefinitionForName(String aClassName)
	{
		ClassDefinition cd = null;
		String outerName = createOuterNameFromClassName(aClassName);

		mLoaderCacheLock.readLock().lock();
		try {
			cd = (ClassDefinition)mLoaderCache.get(outerName);
		}
		finally {
			mLoaderCacheLock.readLock().unlock();
		}

		return cd;
	}

	private String createOuterNameFromClassName(String aClassName)
	{
		String outerName = aClassName;
		// Only a '$' past position 0 splits the name. For example, "a.B$C$D" maps to "a.B", while
		// "$X" stays as it is.
		int dollarPos = aClassName.indexOf('$');
		if (dollarPos > 0)
			outerName = aClassName.substring(0, dollarPos);
		return outerName;
	}

	private ClassElement getEntryForName(String aClassName)
	{
		ClassDefinition cd = getDefinitionForName(aClassName);
		ClassElement ce = null;
		if (cd != null)
			ce = cd.getElement(aClassName);

		return ce;
	}

	/**
	 * Attempt the directly find the class in the local cache.
	 *
	 * @param aClassName
	 *            the name of the class to find
	 * @return the class instance, otherwise null if the class cannot be found in
	 *         the local cache
	 */
	private Class getLoadedClass(String aClassName)
	{
		Class classObj = null;
		ClassElement theEntry = getEntryForName(aClassName);
		if (theEntry != null)
			classObj = theEntry.getClassInstance();

		return classObj;
	}

	/**
	 * Wipes the given class and all inner classes from memory - further uses
	 * of it will require it to be reloaded.
	 */
	public boolean invalidate(String aClassName)
	{
		return handleUnloadClass(aClassName, true);
	}

	/** Unloads the class so that it is loaded again on next use.
	 *  @param aClassName
	 */
	public boolean reload(String aClassName)
	{
		return handleUnloadClass(aClassName, false);
	}

	private boolean handleUnloadClass(String aClassName, boolean aInvalidate)
	{
		boolean success = false;
		int classNameLen = aClassName.length();
		// "*" matches every definition. "pkg.*" matches only that package, and its length must
		// exceed 2 so a bare ".*" is rejected.
		if (aClassName.equals("*") || (classNameLen > 2 && aClassName.endsWith(".*"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String packageName = null;
			PRClassLoaderUtils clu = PREngineProvider.getExec().getPRClassLoaderUtils();
			if (classNameLen > 1)
				packageName = clu.packageFromQualifiedClassName(aClassName);
			mLoaderCacheLock.writeLock().lock();
			try{
				for (Iterator itr = mLoaderCache.values().iterator(); itr.hasNext();) {
					ClassDefinition ce = (ClassDefinition) itr.next();
					// Shared jar definitions are skipped by wildcard unloads.
					if (ce.mClassName.startsWith("pegajarloader:")) //$NON-NLS-1$
						// leave jars alone
						continue;
					if (packageName != null && ! packageName.equals(clu.packageFromQualifiedClassName(ce.mClassName)))
						// package identified and doesn't match
						continue;
					ce.unloadClass(aInvalidate);
				}
			}
			finally{
				mLoaderCacheLock.writeLock().unlock();
			}
			success = true;
		}
		else {
			ClassElement ce = getEntryForName(aClassName);
			if (mRemoveVersion) {
				if (ce != null) {
					mLoaderCacheLock.writeLock().lock();
					try {
						ClassDefinition def = ce.mOuterClass;
						if (def != null) {
							// With mRemoveVersion set, the whole outer definition leaves the
							// cache, and the next lookup builds a fresh definition and Loader.
							Object removed = mLoaderCache.remove(def.mClassName);

							if(PRProtectionDomainClassExist()){
								PRProtectionDomainCache.remove(def.mLoader);
							}
							if (oLog.isDebugEnabled())
								oLog.debug("Removed " + removed);
						}
					}
					finally {
						mLoaderCacheLock.writeLock().unlock();
					}
					success = true;
				} else {
					// class isn't currently loaded
					synchronized(mTopLoader) {
						String packageName = PREngineProvider.getExec().getPRClassLoaderUtils().packageFromQualifiedClassName(aClassName);
						// If the package isn't already declared interesting then go rescan...
						if (!packageName.startsWith("com/belvarex/generated") && ! mInterestingPackages.contains(packageName))
						{
							// add the package to the set of interesting packages (then rescan for the classes that are currently loaded but not yet cleaned)
							mInterestingPackages.add(packageName);
							rebuildInterestPackages(true); // while we are at it start out with a fully up to date list
						}
						//ClassLoader was not aware of this class, so ignore it.
						if (oLog.isDebugEnabled())
							oLog.info("Adding '" + packageName + "' to set of interested packages.");
					}
				}
			}

			if (! mRemoveVersion) {
				synchronized(mTopLoader) {
					if (ce != null) {
						ce.mOuterClass.unloadClass(aInvalidate);
						success = true;
					} else {
						String packageName = PREngineProvider.getExec().getPRClassLoaderUtils().packageFromQualifiedClassName(aClassName);
						// If the package isn't already declared interesting then go rescan...
						if (!packageName.startsWith("com/belvarex/generated") && ! mInterestingPackages.contains(packageName))
						{
							// add the package to the set of interesting packages (then rescan for the classes that are currently loaded but not yet cleaned)
							mInterestingPackages.add(packageName);
							rebuildInterestPackages(true); // while we are at it start out with a fully up to date list
						}
						if (oLog.isDebugEnabled())
							oLog.info("Adding '" + packageName + "' to set of interested packages.");
					}
				}
			}
		}

		return success;
	}

	private boolean PRProtectionDomainClassExist() {
		try {
			Class<?> clazz=Class.forName("com.lanritec.belvarex.internal.util.PRProtectionDomainCache");
			return clazz!=null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public PRClassLoaderDB()
	{
		this(false);
	}

	/**
	 * Construct an instance of the class loader with the class loader of this
	 * class as its parent.
	 *
	 * @param aIsDevExternalLoader
	 */
	public PRClassLoaderDB(boolean aIsDevExternalLoader)
	{
		super(PRClassLoaderDB.class.getClassLoader());

		mOSGiActive = PRBootstrapUtil.isOSGiActive();

		mTopLoader = this;

		mSecurityManager = System.getSecurityManager();

		final PRClassLoaderDB self = this; // final so that anonymous class can access
		EventBus.subscribe(ShutdownEvent.class, this);

		// When the property is "true", class-file resource lookups avoid reading from the
		// database.
		mAvoidDBForGetResource = "true".equals(System.getProperty("com.lanritec.prminiloader.avoiddbforgetresource", "false"));

	    // Initialization runs privileged when a security manager is present, because it reads
	    // settings and policy files.
	    if (mSecurityManager == null) {
	      _init_privact(self, aIsDevExternalLoader);
	    }
	    else {
	      AccessController.doPrivileged(new PrivilegedAction() {
	        @Override
	        public Object run() {
	          _init_privact(self, aIsDevExternalLoader);
	          return null;
	        }
	      });
	    }
	}

	  /**
	   * Handles private initialization
	   * @param aTarget The instance of PRClassLoaderDB to operate on
	   * @param aIsDevExternalLoader
	   */
	  protected static void _init_privact(PRClassLoaderDB aTarget, boolean aIsDevExternalLoader) {

		// The cache and its lock are created here, so they are in place before the constructor
		// returns.
		aTarget.mLoaderCache = new HashMap(1024);
		aTarget.mLoaderCacheLock = new ReentrantReadWriteLock();

		aTarget.mJarLoaders = new HashMap();

		aTarget.mExcludedClassPrefixes = new ArrayList(10);
		aTarget.mExcludedResourcePrefixes = new ArrayList(10);

		// java., javax., sun. and com.sun. are always delegated to the parent. Engine classes are
		// delegated only for non-development loaders.
		aTarget.addExcluded("java."); // $NON-NLS-1$
		aTarget.addExcluded("javax."); // $NON-NLS-1$

		if (!aIsDevExternalLoader)
		{
			aTarget.addExcluded("com.lanritec.belvarex."); // $NON-NLS-1$

			aTarget.mPublicInterfaceOnly = PREngineProvider.getExec().getSettings().getAsBoolean("classloader/allowpublicinterfaceonly", true);
			String publicPackages = PREngineProvider.getExec().getSettings().getSetting("classloader/publicinterfacepackages");
			if (publicPackages != null)
			{
				int numExtraPackages = 0;
				// Entries are split on ';' and blanks are dropped. For example, "a.b; ;c" yields
				// {"a.b.", "c."}.
				String[] morePackages = publicPackages.split(";");
				for (int idx = 0; idx < morePackages.length; idx++)
				{
					morePackages[idx] = morePackages[idx].trim();
					if (morePackages[idx].length() > 0)
					{
						numExtraPackages++;
						if (!morePackages[idx].endsWith("."))
							morePackages[idx] += ".";
					}
					else
						morePackages[idx] = null;
				}
				if (numExtraPackages > 0)
				{
					int extraPos = 0;
					String[] extraPackages = new String[numExtraPackages];
					for (int idx = 0; idx < morePackages.length; idx++)
					{
						if (morePackages[idx] != null)
							extraPackages[extraPos++] = morePackages[idx];
					}

					aTarget.mPublicInterfacePackages = extraPackages;
				}
			}
		}

		aTarget.addExcluded("sun."); //$NON-NLS-1$
		aTarget.addExcluded("com.sun."); //$NON-NLS-1$

		// cache the parent class loader
		aTarget.mParent = aTarget.getClass().getClassLoader();

		// An external development loader cannot run under a security manager.
		if (aIsDevExternalLoader && aTarget.mSecurityManager != null)
			throw new PRRuntimeException("(prdevruleassemblers) Security Manager not supported with external rule assembler development");

		if (aTarget.mSecurityManager != null) {
			// load the policy the assembler uses
			loadAssembledRulePermissions(aTarget);

			loadAssembledRulePermissionsForRestrictedClassLoader(aTarget);
		}
	}

	  private static void loadAssembledRulePermissionsForRestrictedClassLoader(PRClassLoaderDB aTarget)
	  {
		      ConfigFinder.ReturnValues theResult = null;
		      URL policyFile = null;
		      theResult = ConfigFinder.searchStreamAndInfo(
		              "belvarex.rulesecurity.restricted.policy", //$NON-NLS-1$
		              "prrulesecurityrestricted", //$NON-NLS-1$
		              "policy", //$NON-NLS-1$
		              "BelvaRex assembled rules security restricted policy");  //$NON-NLS-1$

		      policyFile = (theResult==null) ? null : theResult.getURL();
		  aTarget.mRestrictedPermissions = aTarget.mPolicyUtils.computeAssembledRuleRestrictedPermissions(InitialConfiguration.getRuntimeArchiveLocations(), FileStorageManager.getLocalFSAccessPoints(), PREngineProvider.getExec().getSettings().getTempPath(), policyFile);
	  }

	  private static void loadAssembledRulePermissions(PRClassLoaderDB aTarget)
	   {
			ConfigFinder.ReturnValues theResult = null;
			URL policyFile = null;

			theResult = ConfigFinder.searchStreamAndInfo(
					"belvarex.rulesecurity.policy", //$NON-NLS-1$
					"prrulesecurity", //$NON-NLS-1$
					"policy", //$NON-NLS-1$
					"BelvaRex assembled rules security policy");  //$NON-NLS-1$

			policyFile = (theResult==null) ? null : theResult.getURL();
			aTarget.mPermissions = aTarget.mPolicyUtils.computeAssembledRulePermissions(InitialConfiguration.getRuntimeArchiveLocations(), FileStorageManager.getLocalFSAccessPoints(), PREngineProvider.getExec().getSettings().getTempPath(), policyFile);
	  }


	/**
	 * Handle shutdown event.
	 * @param aEvent the event to handle
	 */
	public void onEvent(Object aEvent)
	{
		if (aEvent instanceof ShutdownEvent)
		{
			String reason = ((ShutdownEvent)aEvent).getReason();
			if ("prepare_to_stop".equals(reason))
				closeRepositories();
		}
	}

	/**
	 * Return this class so that we can tell if it is loaded or not.
	 *
	 * @param aClassName
	 * @return The class.
	 */
	@Override
	public Class peekClass(String aClassName)
	{
		ClassElement ce = getEntryForName(aClassName);
		if (ce != null)
			return (ce.peekClass());
		else
			return (null);
	}

	/** Check if this class is loaded.
	 *
	 * @param aClassName dot qualified class name
	 * @return true if the class is understood
	 */
	public boolean isLoaded(String aClassName)
	{
		synchronized(mTopLoader)
		{
			ClassElement ce = getEntryForName(aClassName);
			if (ce != null)
				return ce.mOuterClass.mLoader != null;
			return false;
		}
	}

	/** Find the size in bytes of the class' definition.
	 *
	 * @return the class length or -1 if none
	 * @param aClassName
	 *            the name of the class within the class loader
	 */
	public long getClassSize(String aClassName)
	{
		ClassElement ce = getEntryForName(aClassName);
		if (ce != null)
			return ce.mFileSize;
		else
			return -1;
	}

	/* Attempt to define the class in this class loader. */
	@Override
	protected Class findClass(String aClassName) throws ClassNotFoundException
	{
		Class classObj = null;

		ClassDefinition def = getOrCreateDefinitionForName(aClassName, null /* no class file hint */);

		try {
			ClassElement theEntry = def.getOrCreateElement(aClassName, null, false);
			classObj = theEntry.getClassForEntry(null);
		} catch (PRBootstrapIOException e) {
			throw new ClassNotFoundException("Class could not be loaded due to bootstrap exception", e);
		}

		if (classObj == null)
			throw new ClassNotFoundException(aClassName);
		else
			return classObj;
	}

	/**
	 * Overrides method in ClassLoader such that it will find a resource.
	 *
	 * @name resource's name
	 * @return resource's URL
	 */
	@Override
	protected URL findResource(String aName)
	{
		return findResource(aName, false /* allow DB read */);
	}

	protected URL findResource(String aName, boolean aAvoidDBRead)
	{
		URL url = null;
		if (aName != null)
		{
			try
			{
				ResourceEntry resourceEntry = locateResource(aName, aAvoidDBRead);
				if (resourceEntry != null) {
					url = resourceEntry.source;
				}
			}
			catch (PRBootstrapIOException e)
			{
				throw new PRBootstrapRuntimeException(e);
			}

		}
		return (url);
	}

    /**
	 * Overrides method in ClassLoader such that it will find all the occurrences of the specified resource in all
	 * resource directories.
	 *
	 * @param name  Resource name
	 * @return      An enumerated list of URLs which can be used to find the named resource
	 *
	 * @throws   IOException
	 */
	@Override
	public Enumeration findResources(String name) throws IOException
	{
		Vector result = new Vector();
		mCP.augmentResourceList(result, name);
		return result.elements();
	}

    /**
	 * Overrides method in ClassLoader such that it will identify and return the requested resource
	 *
	 * @name    Resource name
	 * @return  URL of the resource, or null if the resource could not be found or a bootstrap error occurred.
	 */
	@Override
	public URL getResource(String aName)
	{
		if (isExcludedResource(aName))
		{
			return (this.mParent.getResource(aName));
		}

		URL result = null;

		try {
			// When the skip setting is on, class files are searched without reading from the
			// database. Anything not found here falls back to the parent.
			result = findResource(aName, mAvoidDBForGetResource && aName.endsWith(".class")); //$NON-NLS-1$
		} catch(PRBootstrapRuntimeException e) {
			oLog.error("Could not load resource due to bootstrap error", e);
			return null;
		}

		if (result == null)
		{
			result = this.mParent.getResource(aName);
		}

		return (result);
	}

	/**
	 * Returns the resource with the given name as an InputStream.
	 *
	 * @return the resource with the given name as an InputStream, or null if
	 *         there is no such resource or the resource cannot be retrieved.
	 * @param aName
	 *            the name of the resource
	 */
	@Override
	public InputStream getResourceAsStream(String aName)
	{
		try
		{
			URL url = getResource(aName);
			return (url != null) ? url.openStream() : null;
		}
		catch (IOException exception)
		{
			return (null);
		}
	}

	/**
	 * Overrides method in ClassLoader such that it will find a class.
	 *
	 * @param aClassName
	 *            the name of the class to load
	 * @param aResolve
	 *            not used
	 */
	@Override
	protected Class loadClass(String aClassName, boolean aResolve) throws ClassNotFoundException
	{
		// First check to see if this class has already been loaded
		Class classObj = getLoadedClass(aClassName);

		// if this class should be excluded directly find that class in the
		// parent we don't do it above because getLoadedClass might find it
		if (classObj == null && isExcludedClass(aClassName))
		{
			classObj = this.mParent.loadClass(aClassName);
		}

		if (classObj == null)
		{
				try
				{
                    classObj = findClass(aClassName);
				}
				catch (ClassNotFoundException cfe)
				{
					// next check the parent's ClassLoader
					try
					{
						classObj = this.mParent.loadClass(aClassName);
					}
					catch (ClassNotFoundException cfe2)
					{
						// Under OSGi, a class that neither loader can find gets one more lookup
						// through the bootstrap utility, except for generated classes.
						if (this.mOSGiActive && !aClassName.startsWith("com.belvarex.generated."))
							classObj = PRBootstrapUtil.getClassForName(aClassName);
						else
							throw cfe2;
					}
				}
		}

		if (classObj == null)
			throw new ClassNotFoundException(aClassName);
		return (classObj);
	}

	protected final ResourceEntry locateResource(final String aResourceName) throws PRBootstrapIOException
	{
		return locateResource(aResourceName, false /* allow DB read */);
	}

	protected final ResourceEntry locateResource(final String aResourceName, final boolean aAvoidDBRead) throws PRBootstrapIOException
	{
		if (isExcludedResource(aResourceName))
			return null;

		ResourceEntry entry;
		if (mSecurityManager == null)
			entry = _locateResource_privact(aResourceName, aAvoidDBRead);
		else {
			try {
				entry = (ResourceEntry) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					@Override
					public ResourceEntry run() throws PRBootstrapIOException {
						return _locateResource_privact(aResourceName, aAvoidDBRead);
					}
				});
			} catch (PrivilegedActionException e) {
				// The privileged action only throws PRBootstrapIOException, so the cause is
				// rethrown as that type.
				throw (PRBootstrapIOException) e.getCause();
			}
		}

		return entry;
	}

	protected ResourceEntry _locateResource_privact(String aName, boolean aAvoidDBRead) throws PRBootstrapIOException
	{
		CpuTimer ioTimer = oLog.isDebugEnabled() ? CpuTimerFactory.acquire() : null;

		ResourceEntry result = null;
		try {
			// The 3 passed to findResource is handed to the classpath as it stands.
			result = mCP.findResource(aName, 3, aAvoidDBRead);
			return result;
		}
		finally
		{
			if (ioTimer != null)
			{
				if (oLog.isDebugEnabled())
				{
					CpuTimer now = CpuTimerFactory.acquire();
					ioTimer.delta(now, ioTimer);
					String reqID = "na";
					PRThread theThread = ThreadContainer.get();
					if (theThread != null)
						reqID = theThread.getRequestor().getId();
					oLog.debug(StringUtils.concat(0, "CLS__IN|", reqID, "|", ioTimer.formatWall(false), "|", ioTimer.formatProcessCPU(false), "|", (result != null) ? "Y|" : "N|", aName));
					CpuTimerFactory.release(now);
				}

				CpuTimerFactory.release(ioTimer);
			}
		}
	}

	/** Return a protection domain using the assembled rule permissions */
	protected ProtectionDomain getProtectionDomain(CodeSource cs)
	{
		ProtectionDomain pd = mPolicyUtils.getProtectionDomain(cs, mPermissions, this);
		return pd;
	}

	public List getCacheSnapshot()
	{
		List snapshot = null;
		ClassInfoEntry ci;
		ClassLoaderStatistics cs = null;

		mLoaderCacheLock.readLock().lock();
		cs = new ClassLoaderStatisticsImpl(mClassCountTotal, mClassCountCurrent, mClassCountInvalidated, mClassCountReload,
				mClassSizeTotal, mClassSizeCurrent, mClassSizeInvalidated, mClassSizeReload);

		// copy the classes to release the read-lock ASAP
		Collection cache;
		int estimatedSize;
		try {
			cache = new ArrayList(mLoaderCache.values());
			// This sizes the snapshot list up front. For example, with a total of 50 and 10 cache
			// entries plus 30 current classes, the capacity is min(50, 40) = 40.
			estimatedSize = (int) Math.min(mClassCountTotal, mLoaderCache.size() + mClassCountCurrent);
		}
		finally {
			mLoaderCacheLock.readLock().unlock();
		}

		snapshot = new ArrayList(estimatedSize + 1) /* include extra for statistics object */;
		Iterator itr = cache.iterator();
		while (itr.hasNext())
		{
			ClassDefinition cd = (ClassDefinition) itr.next();
			if (!cd.mClassName.startsWith("pegajarloader:")) //$NON-NLS-1$
			{
				if (cd.mPrimaryClass != null)
				{
					ClassInfoEntry primaryInfo = fillOneEntry(cd, cd.mPrimaryClass, true);
					snapshot.add(primaryInfo);
				}

				Iterator elementItr = cd.getElementIterator();
				while (elementItr.hasNext()) {
					ClassElement element = (ClassElement) (elementItr.next());
					if (element != null) {
						ci = fillOneEntry(cd, element, false);
						snapshot.add(ci);
					}
				}
			}
		}

		CompareInfoEntry comp = new CompareInfoEntry();
		Collections.sort(snapshot, comp);
		// The statistics object is inserted after sorting, so it is always the first element.
		snapshot.add(0, cs); // add the pseudo entry for the statistics
		return (snapshot);
	}

	private ClassInfoEntry fillOneEntry(ClassDefinition cd, ClassElement ce, boolean showDependent) {
		// fill in the dependent classes, if applicable
		List dependentClasses = null;
		if (showDependent && cd.mDependentClasses != null)
		{
			dependentClasses = new ArrayList(cd.mDependentClasses.size());
			Iterator<String> dependentIterator = cd.mDependentClasses.iterator();
			while (dependentIterator.hasNext())
			{
				String className = dependentIterator.next();
				dependentClasses.add(className);
			}
		}

		// make the loader name look like we want it to
		String loader = null;
		if (cd.mLoader != null)
		{
			loader = cd.mLoader.toString();
			// Only the text after '@' in the loader's toString is shown, typically its hash.
			int idx = loader.indexOf('@');
			if (idx > -1)
				loader = loader.substring(idx + 1);
		}

		ClassInfoEntry ci = new ClassInfoEntryImpl(ce.mClassName, null, null, (ce.mClassFile == null) ? "" : ce.mClassFile.source.toString(), //$NON-NLS-1$
				loader,
				false,
				cd.mNoReload, ce.mNumLoads, ce.mNumPeeks, ce.mNumInvalidate, ce.mNumReload, ce.mFileSize, dependentClasses);

		return ci;
	}

	@Override
	public boolean injectKnownClass(String aOuterClassName, ResourceEntry aOuterClass, Map<String, ResourceEntry> aInnerClasses)
			throws ClassNotFoundException
	{
		// During static assembly the thread refuses injection and returns false without touching
		// the cache.
		if (ThreadContainer.get() != null && ((IPRThread)ThreadContainer.get()).getStaticAssembly())
			return false;

		// Every injected name must start with "<outer>$". Any other name would be stored under the
		// wrong definition, because definitions are keyed by the text before the first '$'.
		for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet())
		{
			String innerClassName = entry.getKey();
			if (! innerClassName.startsWith(aOuterClassName + "$"))
				throw new IllegalArgumentException(innerClassName + " is not an inner class of " + aOuterClassName);
		}

		try
		{
			ClassDefinition outerDef = getOrCreateDefinitionForName(aOuterClassName, aOuterClass);

			// The top loader lock is taken before the definition's own monitor. Taking them in the
			// reverse order anywhere else could deadlock against loadClass, which holds the top
			// loader and then enters getInnerClass on a definition.
			synchronized (mTopLoader)
			{
				// global synchronization here is expensive but we can't afford to deadlock while
				// taking a lock in a ClassDefinition and then taking a global lock

				synchronized (outerDef)
				{
					// A non-null loader means some member of this outer class was already defined,
					// and mixing injected bytes with an existing loader would split one outer
					// class across definitions, so injection is refused.
					if (outerDef.mLoader != null)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Skipping injection of " + aOuterClassName + " because some or all of its members are already loaded");
						return false;
					}

					// see if the class is already defined
					// we might still save some in memory by injecting anyway, but we'd need to
					// replace and discard the existing definitions -- for now, we punt
					if (outerDef.getElement(aOuterClassName) != null)
					{
						if (oLog.isDebugEnabled())
							oLog.debug("Skipping injection of " + aOuterClassName + " because it is already defined");
						return false;
					}

					// Injection is all or nothing. If even one inner class already exists, nothing
					// is added, so a definition never holds a mix of injected and located entries.
					for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet())
					{
						if (outerDef.getElement(entry.getKey()) != null)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("Skipping injetion of " + aOuterClassName + " because the inner class " + entry.getKey() + " is already defined");
							return false;
						}
					}

					outerDef.getOrCreateElement(aOuterClassName, aOuterClass, false);
					for (Map.Entry<String, ResourceEntry> entry : aInnerClasses.entrySet())
						outerDef.getOrCreateElement(entry.getKey(), entry.getValue(), false);
				}
			}

			if (oLog.isDebugEnabled())
				oLog.debug("Injected " + aOuterClassName);
			return true;
		}
		catch (PRBootstrapIOException e)
		{
			throw new IllegalStateException("An unexpected attempt to connect to external resources during injection has failed", e);
		}
	}

	/**
	 * To compare the ClassInfoEntry objects.
	 */
	class CompareInfoEntry implements Comparator
	{
		@Override
		public int compare(Object first, Object second)
		{
			int retValue = 0;

			if (first instanceof ClassInfoEntry && second instanceof ClassInfoEntry)
			{
				String str_1 = ((ClassInfoEntry) first).getClassName();
				String str_2 = ((ClassInfoEntry) second).getClassName();
				// Entries are ordered by class name. Mixed types fall back to comparing their
				// toString values.
				retValue = str_1.compareTo(str_2);
			}
			else
				retValue = first.toString().compareTo(second.toString());
			return (retValue);
		}
	}

	/** A definition of a class within an assembly */
	class ClassDefinition
	{
		final String mClassName;
		String mCodeBase;
		Loader mLoader;
		ClassElement mPrimaryClass;
		// inner class elements: a small ClassElement[] that is upgraded to a Map when full
		private Object mInnerClasses;
		HashSet<String> mDependentClasses;

		boolean mNoReload;

		protected ClassDefinition(String aClassName, ResourceEntry aClassFile)
		{
			this.mClassName = aClassName;
			String base = ""; //$NON-NLS-1$
			if (aClassFile != null)
			{

				String protocol = aClassFile.codeBase.getProtocol();
				base = aClassFile.codeBase.getPath();

				if ("file".equals(protocol)) //$NON-NLS-1$
				{
					// For a file URL the code base is cut right after the first ".jar". For
					// example, "/lib/a.jar!/x/Y.class" becomes "pegajarloader:/lib/a.jar". The
					// string is interned, so equal code bases share one instance.
					int pos = base.indexOf(".jar"); //$NON-NLS-1$
					if (pos != -1)
					{
						base = base.substring(0, pos + 4);
						base = "pegajarloader:" + base; //$NON-NLS-1$
						base = base.intern();
						this.mLoader = null;
						this.mNoReload = true;
					}
				}
			}

			this.mCodeBase = base;
			mInnerClasses = null;


				// insert self into the hash table
				mLoaderCacheLock.writeLock().lock();
				try {
                    // This constructor registers itself in the cache. Any caller that also puts
                    // the definition in the cache, as getOrCreateDefinitionForName does,
                    // overwrites it with the same object.
                    if(mLoaderCache.containsKey(aClassName))
                        oLog.error("Replacing definition: " + aClassName);

					mLoaderCache.put(mClassName, this);
				}
				finally {
					mLoaderCacheLock.writeLock().unlock();
				}
		}

		/**
		 * Construct the object for the class requested
		 *
		 * @param aClassName
		 *            a fully qualified class name
		 * @return the existing object or a new object pre-loaded
		 */
		protected final synchronized ClassElement getOrCreateElement(String aClassName, ResourceEntry aClassFile, boolean aIsStale) throws PRBootstrapIOException, ClassNotFoundException
		{
			ClassElement element = getElement(aClassName);
			if (element == null)
				element = new ClassElement(aClassName, this, aClassFile, aIsStale);

			return element;
		}

		protected final synchronized ClassElement getElement(String aClassName)
		{
			ClassElement ce = null;

			if (mClassName.equals(aClassName))
				ce = mPrimaryClass;
			else if (mInnerClasses != null)
			{
				if (mInnerClasses instanceof ClassElement[])
				{
					ClassElement elements[] = (ClassElement[])mInnerClasses;
					// Array slots are filled from the front with no gaps, so the first null slot
					// ends the search.
					for (int idx = 0; idx < elements.length && elements[idx] != null; idx++)
					{
						if (aClassName.equals(elements[idx].mClassName))
						{
							ce = elements[idx];
							break;
						}
					}
				}
				else if (mInnerClasses instanceof Map)
					ce = (ClassElement)(((Map)mInnerClasses).get(aClassName));
			}

			return ce;
		}

		protected final synchronized void putElement(ClassElement aElement)
		{
			if (this.mClassName.equals(aElement.mClassName))
			{
				if (mPrimaryClass != null)
					oLog.error("Replacing element " + aElement.mClassName, new Throwable());
				mPrimaryClass = aElement;
			}
			else
			{
				if (mInnerClasses == null)
					mInnerClasses = new ClassElement[5];

				if (mInnerClasses instanceof ClassElement[])
				{
					String className = aElement.mClassName;
					boolean inserted = false;

					ClassElement elements[] = (ClassElement[]) mInnerClasses;
					for (int idx = 0; idx < elements.length; idx++)
					{
						if (elements[idx] == null)
						{
							elements[idx] = aElement;
							inserted = true;
							break;
						}
						else if (className.equals(elements[idx].mClassName))
						{
							elements[idx] = aElement;
							inserted = true;
							break;
						}
					}

					// Every slot held a different name, so the array is full. For example, the
					// sixth distinct inner class moves all six elements into a map.
					if (!inserted)
					{
						// upgrade from array to map
						HashMap map = new HashMap();
						for (int idx = 0; idx < elements.length && elements[idx] != null; idx++)
						{
							ClassElement ce = elements[idx];
							map.put(ce.mClassName, ce);
						}

						map.put(aElement.mClassName, aElement);
						mInnerClasses = map;
					}
				}
				else if (mInnerClasses instanceof Map)
					((Map)mInnerClasses).put(aElement.mClassName, aElement);
			}
		}

		protected final synchronized Iterator getElementIterator()
		{
			Iterator itr = null;

			if (mInnerClasses instanceof ClassElement[])
				itr = (Arrays.asList((ClassElement[])mInnerClasses)).iterator();
			else if (mInnerClasses instanceof Map)
				itr = ((Map)mInnerClasses).values().iterator();
			else
				itr = Collections.EMPTY_LIST.iterator();

			return itr;
		}

		final synchronized Class getInnerClass(String aClassName, Loader aUseLoader) throws ClassNotFoundException
		{
			Class classObj = null;

			// A request arriving through a loader other than this definition's current one is
			// stale, which happens after an unload. Stale elements are created without registering
			// in the definition, so old loaders cannot repopulate a fresh definition.
			boolean isStale = this.mLoader != aUseLoader;
			ClassElement innerEntry = null;

			if (! isStale)
				innerEntry = getElement(aClassName);

			try
			{
				if (innerEntry != null)
				{
					// In a multi-tenant environment, inner names containing "$$_" are defined
					// through the restricted loader and its reduced permissions. All other names
					// use the ordinary loader.
					if(PREngineProvider.getData().isMultiTenantEnvironment() && aClassName.contains("$$_")){ //$NON-NLS-1$
						// If restrict loader return the class loaded with restricted loader
						classObj = innerEntry.getRestrictedClassForEntry(this.mLoader.getRestrictedLoader());
					}
					else{
						classObj = innerEntry.getClassForEntry(this.mLoader);
					}
				}
				else
				{
					innerEntry = getOrCreateElement(aClassName, null /* no class file hint */, isStale);
					if(PREngineProvider.getData().isMultiTenantEnvironment() && aClassName.contains("$$_")){ //$NON-NLS-1$
						classObj = innerEntry.getRestrictedClassForEntry(aUseLoader);
					}
					else{
						classObj = innerEntry.getClassForEntry(aUseLoader);
					}
				}
			}
			catch (PRBootstrapIOException e)
			{
				throw new ClassNotFoundException("Class could not be loaded due to bootstrap exception", e);
			}

			if (classObj == null)
				throw new ClassNotFoundException(aClassName);
			else
				return classObj;
		}

		protected final synchronized Loader getLoader(Loader aForceLoader)
		{
			ClassDefinition useDefinition = this;
			boolean newJarLoader = false;
			Loader useLoader = this.mLoader;
			if (useLoader == null) {
				synchronized (mJarLoaders) {

					// All classes from one jar share a single Loader, keyed by the
					// "pegajarloader:"-prefixed code base in mJarLoaders. The first class from a
					// jar creates a separate definition under that key to own the loader.
					if (this.mCodeBase.startsWith("pegajarloader:")) { //$NON-NLS-1$
						useLoader = (Loader) mJarLoaders.get(this.mCodeBase);
						if (useLoader == null) {
							newJarLoader = true;

							// force creation of a separate class entry to hold the loader for this jar
                            useDefinition = getOrCreateDefinitionForName(this.mCodeBase, null /* no class file hint */);
						}
					}

					if (useLoader == null) {
						// A new jar loader ignores aForceLoader, so the shared jar loader is
						// always owned by the jar's own definition and never by whichever loader
						// happened to trigger it.
						useLoader = newJarLoader ? null : aForceLoader;
					}

					if (useLoader == null) {
						if (mSecurityManager == null)
							useLoader = _getNewLoader_privact(mTopLoader, useDefinition);
						else {
							final ClassDefinition thisDefinition = useDefinition;
							useLoader = (Loader) AccessController.doPrivileged(new PrivilegedAction() {
								@Override
								public Object run() {
									return _getNewLoader_privact(mTopLoader, thisDefinition);
								}
							});
						}

						// Jar loaders are marked no-reload and recorded in mJarLoaders only after
						// creation succeeds, so a failed creation leaves no partial entry.
						if (newJarLoader) {
							useDefinition.mCodeBase = this.mCodeBase;
							useDefinition.mLoader = useLoader;
							useDefinition.mNoReload = true;
							mJarLoaders.put(this.mCodeBase, useLoader);
						}
					}
				}
			}

			// The chosen loader is cached on this definition. Later members of the same outer
			// class reuse it until unloadClass clears it.
			this.mLoader = useLoader;
			return useLoader;
		}

		protected Loader _getNewLoader_privact(PRClassLoaderDB aParent, ClassDefinition aDefinition)
		{
			return new Loader(aParent, aDefinition);
		}

		protected final synchronized void unloadClass(boolean aInvalidate)
		{
			// Definitions marked no-reload, such as jar classes, and definitions that were never
			// loaded are left alone.
			if (!this.mNoReload && this.mLoader != null) {
				ClassDefinition jce = this.mLoader.getClassEntry();
				// When the loader belongs to a shared jar definition, the whole jar is dropped:
				// its map entry, its loader's back reference, and its elements. This definition
				// itself keeps its loader field.
				if (jce.mClassName.startsWith("pegajarloader:")) { //$NON-NLS-1$
					synchronized(mJarLoaders) {
						this.mLoader.mEntry = null;
						mJarLoaders.remove(jce.mClassName);
						jce.unloadClass(aInvalidate);
						jce.mInnerClasses = null;
					}
				} else {
					if (mPrimaryClass != null)
						mPrimaryClass.unloadElement(aInvalidate);

					Iterator itr = getElementIterator();
					while (itr.hasNext()) {
						ClassElement ce = (ClassElement) itr.next();
						if (ce != null)
							ce.unloadElement(aInvalidate);
					}

					// The inner elements and the loader are cleared together, so the next lookup
					// creates a fresh Loader. A class name cannot be defined twice in one Loader.
					mInnerClasses = null;
					this.mLoader = null;
					// Dependents were loaded by loaders that link to this class, so they are
					// unloaded too, always as a reload and not an invalidation. Recursion ends
					// because each definition clears its loader before it recurses.
					if (mDependentClasses != null)
					{
						Iterator<String> dependentIterator = mDependentClasses.iterator();
						while (dependentIterator.hasNext())
						{
							String className = dependentIterator.next();
							ClassDefinition ce = getDefinitionForName(className);
							if (ce != null)
								ce.unloadClass(false);
						}
						mDependentClasses = null;
					}
				}
			}
		}

		@Override
		public String toString()
		{
			return (this.mClassName);
		}

	}

	class ClassElement
	{

		final String mClassName;
		ClassDefinition mOuterClass;
		ResourceEntry mClassFile;
		private Class mClass;

		// stats
		volatile long mFileSize;
		volatile long mNumLoads;
		volatile long mNumPeeks;
		volatile long mNumInvalidate;
		volatile long mNumReload;
		final Object mSyncObject;

		public Class getClassInstance()
		{
			synchronized(mSyncObject)
			{
				return(mClass);
			}
		}

		ClassElement(String aClassName, ClassDefinition aDefinition, ResourceEntry aClassFile, boolean aIsStale) throws PRBootstrapIOException, ClassNotFoundException
		{
			if (aClassFile == null)
			{
				// Without a supplied class file the bytes are located as "a/b/C.class". If the
				// bytes are absent, a ClassNotFoundException is thrown before the element is
				// registered.
				aClassFile = locateResource(aClassName.replace('.', '/') + ".class"); //$NON-NLS-1$
				if (aClassFile == null)
					throw new ClassNotFoundException(aClassName);
			}

			mClassName = (aClassName == null) ? "" : aClassName; //$NON-NLS-1$
			mClassFile = aClassFile;

			// A stale element is not placed in the definition and locks on itself. A normal
			// element shares the definition's monitor, so the definition and its elements are
			// guarded by one lock.
			if (! aIsStale)
			{
				ClassDefinition cd = aDefinition; // local to interpret the assignment
				this.mOuterClass = cd;
				this.mOuterClass.putElement(this);
				mSyncObject = (Object)this.mOuterClass;
			}
			else
				mSyncObject = this;
		}

		/** Retrieve the underlying class for the Entry.
		 *  If the class was already loaded this just returns the class object.
		 *  Otherwise locate the class file if needed and load it with the loader
		 *  of the outer class. If this succeeds, cache it and return it.
		 */

		final Class getClassForEntry(Loader aForceLoader) throws PRBootstrapIOException
		{
			synchronized(mSyncObject)
			{
				if (mClass == null) {
					// Once a class is defined, its bytes are dropped by noteClassLoad, so a reload
					// after an unload must locate the class file again.
					if (this.mClassFile == null || mClassFile.binaryContent == null)
						mClassFile = locateResource(this.mClassName.replace('.', '/') + ".class"); //$NON-NLS-1$

					if (mClassFile != null) {
						Loader useLoader = aForceLoader;
						if (mOuterClass != null) {
							useLoader = mOuterClass.getLoader(aForceLoader);
						}

						try {
							// A definition failure is swallowed here and mClass stays null, so the
							// caller reports ClassNotFoundException by name.
							mClass = useLoader.loadClass(this);
						} catch (ClassNotFoundException ex) {
							mClass = null;
						}
					}
				}

				return (mClass);
			}
		}

		final Class getRestrictedClassForEntry(Loader aForceLoader) throws PRBootstrapIOException
		{
			synchronized(mSyncObject)
			{
				if (mClass == null) {
					if (this.mClassFile == null || mClassFile.binaryContent == null)
						mClassFile = locateResource(this.mClassName.replace('.', '/') + ".class"); //$NON-NLS-1$

					if (mClassFile != null) {
						Loader useLoader = aForceLoader;
						if (mOuterClass != null) {
							useLoader = mOuterClass.getLoader(aForceLoader);
						}

						try {
							// use the restrictedloader
							mClass = useLoader.getRestrictedLoader().loadClass(this);
						} catch (ClassNotFoundException ex) {
							oLog.error(ex);
							mClass = null;
						}
					}
				}

				return (mClass);
			}
		}

		final void noteClassLoad(Class aClass)
		{
			synchronized(mSyncObject)
			{
				this.mClass = aClass;
				if (this.mClassFile != null)
				{
					// The byte count is taken before the bytes are dropped. For example, 4096
					// bytes adds 4096 to the total and current size statistics, and later loads
					// see a null array.
					this.mFileSize = (mClassFile.binaryContent == null) ? 0 : mClassFile.binaryContent.length;
					this.mClassFile.binaryContent = null;
				}
				else
					this.mFileSize = 0;

				++this.mNumLoads;
				// These loader-wide counters are updated under the element or definition lock, not
				// a global one. Concurrent loads of different outer classes can race on them.
				++mClassCountTotal;
				++mClassCountCurrent;

				mClassSizeTotal += mFileSize;
				mClassSizeCurrent += mFileSize;
			}
		}

		final Class peekClass()
		{
			synchronized(mSyncObject)
			{
				++mNumPeeks;
				// Peeking also loads the class when its file is known. Because of that, it returns
				// null only when the load fails.
				if (this.mClassFile != null) {
					try {
						getClassForEntry(null);
					} catch (PRBootstrapIOException e) {
						oLog.error("Could not peek class due to bootstrap exception", e);
					}
				}

				return (mClass);
			}
		}

		final void unloadElement(boolean aInvalidate)
		{
			synchronized(mSyncObject)
			{
				if (this.mClass != null)
				{
					// Both invalidate and reload clear the class. Only invalidate also drops the
					// class file and zeroes the size, so the next load locates the bytes again.
					this.mClass = null;
					--mClassCountCurrent;
					mClassSizeCurrent -= mFileSize;
					if (aInvalidate) {
						++mNumInvalidate;
						mClassCountInvalidated++;
						mClassSizeInvalidated += mFileSize;
						this.mClassFile = null;
						mFileSize = 0;
					} else {
						++mNumReload;
						mClassCountReload++;
						mClassSizeReload += mFileSize;
					}
				}
			}
		}

		@Override
		public String toString()
		{
			return (this.mClassName);
		}

	}

	class Loader extends ClassLoader
	{
		private PRClassLoaderDB mParent;
		private RestrictedLoader mRestrictedLoader = null;

		protected ClassDefinition mEntry;

		/** Return a protection domain using the assembled rule permissions */
		protected ProtectionDomain getProtectionDomain(CodeSource cs)
		{
			ProtectionDomain pd = mPolicyUtils.getProtectionDomain(cs, PRClassLoaderDB.this.mPermissions, this);
			return pd;
		}

		private Loader()
		{
		}

		Loader(PRClassLoaderDB aParent)
		{
			super(aParent);
		}

		Loader(PRClassLoaderDB aParent, ClassDefinition aDefinition)
		{
			super(aParent);
			this.mParent = aParent;
			this.mEntry = aDefinition;
		}

		protected RestrictedLoader getRestrictedLoader(){
			// The check is done twice, so the lock is taken only while the restricted loader is
			// still missing and at most one is created.
			if(mRestrictedLoader==null) {
				// Just creates inner loader class, will define when needed
				synchronized (this) {
					if (mRestrictedLoader == null) {
						mRestrictedLoader = new RestrictedLoader(this);
					}
				}
			}
			return mRestrictedLoader;
		}

		ClassDefinition getClassEntry()
		{
			return (this.mEntry);
		}

		@Override
		protected URL findResource(String aName)
		{
			// Bootstrap failures are logged and reported as a missing resource.
			try {
				return this.mParent.findResource(aName, mAvoidDBForGetResource && aName.endsWith(".class"));
			} catch (PRBootstrapRuntimeException e) {
				oLog.error("Could not locate resource due to bootstrap error", e.getCause());
				return null;
			}
		}

		@Override
		protected Class findClass(String aClassName) throws ClassNotFoundException
		{
			// Per-class loaders never search for classes by name, so this always throws.
			oLog.error("PRClassLoader.Loader.findClass (not implemented) for" + aClassName); //$NON-NLS-1$

			throw new ClassNotFoundException(aClassName);
		}

		/**
		 * This is the delegate for inner classes
		 *
		 * @param aClassName
		 * @param aResolve
		 * @return
		 * @throws ClassNotFoundException
		 */
		@Override
		protected Class loadClass(String aClassName, boolean aResolve) throws ClassNotFoundException
		{
			// First check to see if this class has already been loaded
			Class classObj = null;

			// Array names are never loaded through this loader.
			if (aClassName.startsWith("[")) //$NON-NLS-1$
				throw new ClassNotFoundException(aClassName);

			//
			// classes already defined by this loader via defineClass
			//
			classObj = super.findLoadedClass(aClassName);

			//
			// generated classes should only reference the public interface;
			// other references are reported but still allowed
			//
			if (classObj == null && PRClassLoaderDB.this.mPublicInterfaceOnly)
			{
				// References from generated classes to engine classes outside the permitted
				// prefixes are only logged as warnings. The load still proceeds.
				String loadingClassName = (mEntry == null) ? "(unknown)" : mEntry.mClassName;
				if (loadingClassName.startsWith("com.belvarex.generated.") && aClassName.startsWith("com.lanritec.belvarex."))
				{
					// see if we can permit the request
					boolean permitThis = false;

					// to use a CF public interface, the class is in one of these package prefixes
					if (aClassName.startsWith("com.lanritec.belvarex.pub."))
						permitThis = true;
					else if (aClassName.startsWith("com.lanritec.belvarex.jsptags."))
						permitThis = true;
					else if (aClassName.startsWith("com.lanritec.belvarex.etier.interfaces."))
						permitThis = true;
					else if (aClassName.startsWith("com.lanritec.belvarex.priv."))
						permitThis = true;
                    else if (aClassName.startsWith("com.lanritec.belvarex.integration.engine.internal.mapping."))
                        permitThis = true;
					else if (aClassName.endsWith("Assembler") && (aClassName.startsWith("com.lanritec.belvarex.engine.generator") || aClassName.startsWith("com.lanritec.belvarex.exec.internal.rules")))
						permitThis = true;
					else if (aClassName.equals("com.lanritec.belvarex.api.util.FilterUtils"))
						permitThis = true;
					else if (aClassName.startsWith("com.lanritec.belvarex.pegacti."))
						permitThis = true;

					else if (aClassName.startsWith("com.lanritec.belvarex.invokedyn"))
						permitThis = true;

					else if (mPublicInterfacePackages != null)
					{
						for (int idx = 0; idx < mPublicInterfacePackages.length; idx++)
						{
							if (aClassName.startsWith(mPublicInterfacePackages[idx]))
							{
								permitThis = true;
								break;
							}
						}
					}

					if (!permitThis)
						oLog.warnForced("Invalid reference to non-public interface from class \"" + loadingClassName + "\" to \"" + aClassName + "\"");
				}
			}

			// if this class should be excluded directly find that class in the
			// parent we don't do it above because getLoadedClass might find
			// this
			if ((classObj == null) && PRClassLoaderDB.this.isExcludedClass(aClassName))
			{
				try {
					if (PRClassLoaderDB.this.mOSGiActive)
						classObj = PRBootstrapUtil.getClassForName(aClassName);
					else
						classObj = this.mParent.mParent.loadClass(aClassName);

				} catch (ClassNotFoundException cfe) {
					oLog.debug("FIXME OSGi");
					throw cfe;
				}
			}

			// next check the parent's ClassLoader
			if (classObj == null)
			{
				// perform locked search holding mTopLoader
				synchronized(mTopLoader)
				{
					// Assume inner class is the same class loader as outer class
					try {
						if (mEntry != null)
						{
							String oldName = mEntry.mClassName;
							int oldLen = oldName.length();
							// Only names of the form "<outer>$..." are treated as members of this
							// loader's outer class, so "com.x.Foo$Bar" goes to the definition for
							// "com.x.Foo" while "com.x.FooBar" falls through to the top loader.
							if (aClassName.length() > oldLen && aClassName.startsWith(oldName) && aClassName.charAt(oldLen) == '$')
								classObj = mEntry.getInnerClass(aClassName, this);
						}
					} catch (ClassNotFoundException cfe2) { }

					// last chance
					if (classObj == null)
						classObj = this.mParent.loadClass(aClassName);

					if (classObj != null) {
						final Class foundClass = classObj;

						// use privileged action here to get the defining loader of the found class

						ClassLoader definingLoader = null;
						if (mSecurityManager == null)
							definingLoader = _getLoaderForClass_privact(foundClass);
						else
							definingLoader = (ClassLoader)AccessController.doPrivileged(new PrivilegedAction(){
								@Override
								public Object run()
								{
									return _getLoaderForClass_privact(foundClass);
								}
							});

						// When the class came from another per-class Loader, this class's outer
						// name is recorded as a dependent of that definition, so unloading the
						// referenced class also unloads this one and no stale link to the old
						// Class survives.
						if (definingLoader instanceof Loader)
						{
							Loader otherLoader = (Loader)definingLoader;
							if (mEntry != null && otherLoader.mEntry != null)
							{
								if (otherLoader.mEntry.mDependentClasses == null)
									otherLoader.mEntry.mDependentClasses = new HashSet<String>();

								otherLoader.mEntry.mDependentClasses.add(mEntry.mClassName);
							}
						}
					}
				}
			}

			if (classObj == null)
				throw new ClassNotFoundException(aClassName);
			else
				return (classObj);
		}

		protected ClassLoader _getLoaderForClass_privact(Class aClass)
		{
			return aClass.getClassLoader();
		}

		protected Class loadClass(ClassElement aEntry) throws ClassNotFoundException
		{
			// Class that we are trying to create
			byte[] binaryContent = aEntry.mClassFile.binaryContent;

			if (binaryContent == null)
				throw new ClassNotFoundException("missing binaryContent for: " + aEntry.mClassName);
			String name = aEntry.mClassName;
			Class classObj = null;

			// need to check package access here based on what is in the aEntry
			if (mSecurityManager != null) {
				// The package check happens before defineClass and uses the text before the last
				// '.'. A class in the default package skips the check.
				int dotIndex = aEntry.mClassName.lastIndexOf('.');
				if (dotIndex >= 0)
					mSecurityManager.checkPackageAccess(aEntry.mClassName.substring(0, dotIndex));
			}

			try
			{
				CodeSource cs = new CodeSource(aEntry.mClassFile.codeBase, (Certificate[]) null);

				ProtectionDomain pd = getProtectionDomain(cs);

				// The invoke-dynamic instrumentation replaces the bytes before they are defined,
				// so the defined length is the instrumented array's length.
				if(PREngineProvider.getGen().useInvokeDynamic()){
					binaryContent=PREngineProvider.getGen().getInvokeDynamiceManager().instrument(binaryContent,name);
				}

				classObj = defineClass(aEntry.mClassName, binaryContent, 0, binaryContent.length, pd);
			}
			catch (ClassFormatError formatError)
			{
				throw new DumpContextError(formatError);			}
			catch (Exception exception)
			{
				oLog.error("(" + this + ") Exception in defineClass: " + name, exception);
				throw new ClassNotFoundException(name);
			}
			catch (Error error)
			{
				oLog.error("(" + this + ") Error in defineClass: " + name, error);
				throw new ClassNotFoundException(name);
			}

			// noteClassLoad runs only after a successful define and resolve, so the statistics
			// count only classes that were really defined.
			resolveClass(classObj);

			aEntry.noteClassLoad(classObj);
			return (classObj);
		}
	}

	private final class RestrictedLoader extends Loader {
		private Loader mUnrestrictedLoader = null;
		RestrictedLoader(Loader unrestrictedLoader){
			// The no-argument constructor leaves the parent and definition unset. setParent and
			// setClassDefinition fill them in later if needed.
			super();
			mUnrestrictedLoader = unrestrictedLoader;
		}

		protected void setParent(PRClassLoaderDB aParent){
			mParent = aParent;
		}

		protected void setClassDefinition(ClassDefinition aDefinition){
			mEntry = aDefinition;
		}

	    @Override
	    protected ProtectionDomain getProtectionDomain(CodeSource cs)
	    {
	      ProtectionDomain pd = mPolicyUtils.getProtectionDomain(cs, PRClassLoaderDB.this.mRestrictedPermissions, this,false);
	      return pd;
	    }

		@Override
		protected Class loadClass(String aClassName, boolean aResolve) throws ClassNotFoundException
		{
			// Permitted names, and this loader's own outer class, go to the unrestricted loader's
			// parent. Every other name is blocked with a SecurityException.
			if(PRMultiTenantJavaRestrictions.canLoadClass(aClassName)||aClassName.equals(mUnrestrictedLoader.mEntry.mClassName)){
				if (oLog.isDebugEnabled())oLog.debug(">>>> Delegated '%s' to Parent's ClassLoader.",aClassName); //$NON-NLS-1$
				return mUnrestrictedLoader.getParent().loadClass(aClassName);
			}
			oLog.warn("Blocked Tenant Java Access to "+aClassName); //$NON-NLS-1$
			SecurityException se= new SecurityException(aClassName+" is not a permitted class within custom authored Java");
			throw se;
		}
	}

}
