/*
 * Gathers class path entries for a node's class loader and resolves classes against it.
 * rescanExternalJars uses getJarList to find .jar and .zip files in the external jars directory,
 * then registers each one with the node's class loader and compiler pool. The two
 * listSubDirectories overloads walk a directory tree and record, in slash form, each directory
 * that directly holds a .class file. When a security manager is installed, file system work runs
 * inside AccessController.doPrivileged; otherwise it runs directly. In both cases the _privact
 * methods do the actual work. loadClass and injectKnownClass operate on the node's PRClassLoader.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PRClassLoaderUtilsImpl implements PRClassLoaderUtils
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
        "$Id: PRClassLoaderUtilsImpl.java 0 2019-10-10 14:59:03Z - $");

    /**
     * Records security and listing failures that these methods log instead of throwing.
     */
    static final LogHelper oLog = new LogHelper(PRClassLoaderUtilsImpl.class);

    /**
     * Private constructor to limit access
     */
    private PRClassLoaderUtilsImpl() { }

    private static final PRClassLoaderUtils gInstance = new PRClassLoaderUtilsImpl();

	/**
	 * This method is used to get the single instance of the class
	 * @return  The single instance of this class
	 */
	public static final PRClassLoaderUtils getInstance()
	{
		return gInstance;
	}

    /**
     * Adds all jars found in the external jars directory to the node's class loader
     * and compiler paths.
     * @param aNode
     * @throws IOException
     */
    public void rescanExternalJars(PRNode aNode) throws IOException
    {
        // aNode must be an IPRNode whose class loader is a PRClassLoader; anything else fails with
        // ClassCastException.
        PRClassLoader classLoader = (PRClassLoader)((IPRNode)aNode).getClassLoader();

		List jarsList = new ArrayList();
		// getJarList ignores a null path and only logs a non-directory, so the loop below may run
		// zero times.
		getJarList( jarsList, InitialConfiguration.getExternalJarsPath(), "" );

        Iterator jarsIter = jarsList.iterator();
        while ( jarsIter.hasNext())
        {
            String jarFile = (String)jarsIter.next();
            // Each jar is registered with the class loader and then with the compiler pool twice,
            // once for each boolean flag; jars added by an earlier rescan are passed again.
            classLoader.addRepository(jarFile);
            ((IPRNode)aNode).getCompilerPool().addDefaultPaths(jarFile, false);
            ((IPRNode)aNode).getCompilerPool().addDefaultPaths(jarFile, true);
        }
    }

    /*
     * Calculates the list of sub directories
     */
    /**
     * @param currentDirectory
     * @param currentPackageName
     * @param collection
     * @throws IOException
     */
    @Override
    public void listSubDirectories(final PRFile currentDirectory, final String currentPackageName, final Collection collection) throws IOException
    {
        // A missing path or a plain file yields no entries and no error; only a directory whose
        // contents cannot be listed throws below.
        if(!currentDirectory.exists() || !currentDirectory.isDirectory())
        {
            return;
        }

        // Ensures a directory is added at most once, however many .class files it holds.
        boolean currentPackageAdded = false;
        PRFile[] files = currentDirectory.listFiles();
        if (files == null)
        {
            throw new FileNotFoundException("Unable to list directory contents of " +
                    currentDirectory.getAbsolutePath() +
                    "; this path may be invalid or inaccessible");
        }
        for(int indx = 0; indx<files.length; indx++)
        {
            PRFile file = files[indx];
            String fileName = file.getName();
            if(file.isDirectory())
            {
                String newPackageName = null;
                // Package names use slashes and have no leading slash: a walk from the root with
                // "" gives "com", then "com/belvarex", and so on.
                if(currentPackageName.length() == 0)
                {
                    newPackageName = fileName;
                }
                else
                {
                    newPackageName = currentPackageName + "/" + fileName;
                }

                // the com/belvarex/generated directory is not descended into;
                // its parent package is recorded instead
                if(newPackageName.equals("com/belvarex/generated"))
                {
                    // For a directory com/belvarex that holds a generated subdirectory,
                    // "com/belvarex" is added here. If it also holds .class files it is added a
                    // second time, so a List collection can receive duplicates while a Set cannot.
                    collection.add(currentPackageName);
                }
                else
                {
                    listSubDirectories(file, newPackageName, collection);
                }
            }
            else if(!currentPackageAdded && fileName.endsWith(".class"))
            {
                currentPackageAdded = true;
                collection.add(currentPackageName);
            }
        }
    }

    @Override
    public void listSubDirectories(final File currentDirectory, final String currentPackageName, final Collection collection)
    throws IOException
    {
        try
        {
            // With no security manager the walk runs with the caller's permissions; otherwise
            // doPrivileged runs it with this code's own permissions.
            if ( System.getSecurityManager() == null )
            {
                // just delegate
                _listSubDirectories_privact(currentDirectory, currentPackageName, collection);
                return;
            }
            // have to do privileged thing
            AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        @Override
                        public Object run() throws IOException {
                            _listSubDirectories_privact(currentDirectory, currentPackageName, collection);
                            return null;
                        }
                    }
                );
        }
        catch ( SecurityException se )
        {
            // The SecurityException is logged and swallowed, so the caller sees a normal return
            // holding whatever entries were added before it.
            oLog.warnForced( "Security exception listing directories, " + se.getMessage());
        }
        catch( PrivilegedActionException pae )
        {
            // doPrivileged wraps only checked exceptions, and run declares only IOException, so
            // the cause is that IOException, rethrown unwrapped; runtime exceptions pass through
            // without this catch.
            Throwable cause = pae.getCause();
            if (cause instanceof IOException)
            {
                throw (IOException) cause;
            }
            oLog.error( "Problem listing directories for classloader", pae );
        }
    }

    /**
     * Performs the same walk as the PRFile overload, but lists names and builds a File for each
     * one.
     */
    protected void _listSubDirectories_privact(final File aCurrentDir, final String aCurrentPackage, final Collection aTargetCollection)
    throws IOException
    {
        if(!aCurrentDir.exists() || !aCurrentDir.isDirectory())
        {
            return;
        }

        boolean currentPackageAdded = false;
        String[] files = aCurrentDir.list();
        if (files == null)
        {
            throw new FileNotFoundException("Unable to list directory contents of " +
                    aCurrentDir.getPath() +
                    "; this path may be invalid or inaccessible");
        }
        for(int indx = 0; indx<files.length; indx++)
        {
            String fileName = files[indx];
            File file = new File(aCurrentDir,fileName);
            if(file.isDirectory())
            {
                String newPackageName = null;
                if(aCurrentPackage.length() == 0)
                {
                    newPackageName = fileName;
                }
                else
                {
                    newPackageName = aCurrentPackage + "/" + fileName;
                }

                // the com/belvarex/generated directory is not descended into;
                // its parent package is recorded instead
                if(newPackageName.equals("com/belvarex/generated"))
                {
                    aTargetCollection.add(aCurrentPackage);
                }
                else
                {
                    // Recursion goes back through the public File overload, so each level repeats
                    // the security manager check and, when a manager is installed, makes its own
                    // doPrivileged call.
                    listSubDirectories(file, newPackageName, aTargetCollection);
                }
            }
            else if(!currentPackageAdded && fileName.endsWith(".class"))
            {
                currentPackageAdded = true;
                aTargetCollection.add(aCurrentPackage);
            }
        }
    }

    /*
     * Extract the package name from a qualified class name, in slash form.
     * Strip off everything after the last dot
     */
    @Override
    public String packageFromQualifiedClassName( String className )
    {
        // Example: "a.b.C" gives pos 3, the slashed copy "a/b/C" and the result "a/b"; a name with
        // no dot, such as "C", gives "".
        int pos = className.lastIndexOf('.');
        if ( pos == -1 )
        {
            return "";
        }
        // Replacing dots with slashes keeps every index, so pos still marks the last separator;
        // the pooled builder is released only after the substring has been taken.
        StringBuilder sb = StringBuilderFactory.acquire(className.length());
        sb.append(className);
        StringUtils.replace(sb,'.','/');
        String packageName = sb.substring(0, pos);
        StringBuilderFactory.release( sb );
        return packageName;
    }

	/**
	 * Provide a means by which all JARs in a given directory can be listed.
	 * @param aPathElements - the list of paths to which the jar pathes will be added
	 * @param aDirJars - the directory as a string.
	 * @param aLocPrivate - the name of the private jar, which is to be excluded from the list, if it occurs in aDirJars
	 */
	public void getJarList( List aPathElements, String aDirJars, String aLocPrivate )
	{
		// A null directory returns with aPathElements untouched and nothing logged.
		if (aDirJars != null)
		{
			if (System.getSecurityManager() == null)
			{	// just delegate
				_getJarList_privact(aPathElements, aDirJars, aLocPrivate);
				return;
			}
			// privileged action
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					_getJarList_privact(aPathElements, aDirJars, aLocPrivate);
					return null;
				}
			});
		}
	}

	protected void _getJarList_privact(List aPathElements, String aDirJars, String aLocPrivate)
	{
		if (aDirJars == null)
		{
			return;	// nothing to do !
		}
		try
		{
			File dirFile = new File( aDirJars );
			// A path that is missing or is a file is logged as an error and adds nothing.
			if (!dirFile.isDirectory())
			{
				oLog.error( "Invalid jar directory path: " + aDirJars );
				return;
			}
			FilenameFilter filter = new jarFilter();
			String[] fileList = dirFile.list( filter );
			// File.list returns null on an I/O error; in that case nothing is added and nothing is
			// logged.
			if(fileList != null) // Possibly if directory inaccessible?
			{
				for (int idx = 0; idx < fileList.length; idx++)
				{
					// A jar is skipped when aLocPrivate ends with its name: for
					// "/opt/lib/core.jar" the file "core.jar" is excluded, and so would be
					// "re.jar". A null aLocPrivate excludes nothing.
					if ( aLocPrivate == null || (!aLocPrivate.endsWith( fileList[idx]) ))
					{
						// The full path joins the directory and the file name with the session's
						// file separator, then normalizes it, so this needs an active session from
						// PREngineProvider.
						aPathElements.add( ConfigFinder.normalizeFileSpec( aDirJars + PREngineProvider.getSession().getSFileSeparator() +
							fileList[idx] ));
					}
				}
			}
		}
		catch ( SecurityException se )
		{
			oLog.warnForced( "Security exception obtaining JAR list, " + se.getMessage());
		}
		catch ( Exception ex )
		{
			// Any exception, including one from the session lookup, is logged, and the entries
			// already added stay in the list.
			oLog.error( "Exception generated obtaining JAR list", ex );
		}
	}

	/*
	 * Filename filter used to identify .jar and .zip files
	 */
    class jarFilter implements FilenameFilter
    {
        /**
         * Determines whether jar files will be listed.
         * @param dir directory in which file resides
         * @param name filename to consider
         * @return whether the file should be listed.
         */
        @Override
        public boolean accept( File dir, String name )
        {
            // The match is case-sensitive, so a file named LIB.JAR is not listed.
            if (name.endsWith( ".jar" ) || name.endsWith( ".zip" ))
            {
                return true;
            }
            return false;
        }
    }

	/*
	 * Loads a class; when the node class loader delegates, the system class path
	 * is tried first, otherwise the node class loader is tried first.
	 */
    public Class loadClass(String pName) throws ClassNotFoundException
    {
		// The loader comes from the current session's node container, which must be an IPRNode
		// backed by a PRClassLoader.
		PRClassLoader prClassLoader=(PRClassLoader)((IPRNode)PREngineProvider.getSession().getNodeContainer()).getClassLoader();
		// When getDelegate is true, Class.forName tries this class's own loader first and the node
		// loader is used only after ClassNotFoundException; when it is false the order is
		// reversed, and a failure in the second attempt propagates.
		if(prClassLoader.getDelegate())
		{
			try
			{
				return Class.forName(pName);
			}
			catch(ClassNotFoundException cnfe)
			{
				// peekClass's result is used when it is not null; loadClass is called only when it
				// is null.
				Class theClass=prClassLoader.peekClass(pName);
				if(theClass==null)
					theClass=prClassLoader.loadClass(pName);
				return theClass;
			}
			
		}
		try
		{
			Class theClass=prClassLoader.peekClass(pName);
			if(theClass==null)
				theClass=prClassLoader.loadClass(pName);
			return theClass;
		}
		catch(ClassNotFoundException cnfe)
		{
			return Class.forName(pName);
		}
	}

	/**
	 * injectKnownClass
	 * @param aOuterClassName
	 * @param aClassResources
	 * @param injectTarget
	 * @return boolean
	 * @throws ClassNotFoundException
	 */
	public boolean injectKnownClass(String aOuterClassName, Map<String, ResourceEntry> aClassResources, PRClassLoader injectTarget) throws ClassNotFoundException
	{
		// A null target returns false without looking at the map.
		if(injectTarget == null)
			return false;
		PRClassLoader cLoader = injectTarget;

		// The caller's map is copied, so removing the outer entry leaves it unchanged. Example:
		// for {"a.B": e1, "a.B$1": e2} with outer "a.B", e1 becomes outerClass and {"a.B$1": e2}
		// is passed as innerClasses.
		Map<String, ResourceEntry> innerClasses = new HashMap<String, ResourceEntry>(aClassResources);
		ResourceEntry outerClass = innerClasses.remove(aOuterClassName);

		if (outerClass == null)
		{
			// Thrown when the outer name is absent from the map or maps to null.
			throw new IllegalArgumentException("The map of class resources must contain a non null value for the outer class: " + aOuterClassName);
		}

		return cLoader.injectKnownClass(aOuterClassName, outerClass, innerClasses);
	}
}
