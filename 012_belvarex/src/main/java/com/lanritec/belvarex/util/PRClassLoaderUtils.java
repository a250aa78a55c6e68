package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.context.InitialConfiguration;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;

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
import java.util.Iterator;
import java.util.List;

public class PRClassLoaderUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PRClassLoaderUtils.java,v 1.11 2006/04/26 21:10:17 devuser Exp $");
  
  static final LogHelper   oLog   = new LogHelper( PRClassLoaderUtils.class );

  /**
   * Helper method to rescan all the external jar files and add them to the
   * classloader and to the default paths of both compilers of the node.
   * @param aNode PRNode for NodeContainer on which classpath needs to be reset
   * @throws IOException 
   */
  public static void rescanExternalJars(PRNode aNode) throws IOException
  {
    // The casts assume aNode is a PRNodeImpl whose loader is a PRClassLoader; any other
    // implementation fails here with ClassCastException.
    PRClassLoader lLoader = (PRClassLoader)(((PRNodeImpl)aNode).getClassLoader());
    PRCompiler lCompiler = ((PRNodeImpl)aNode).getCompiler();
    PRCompiler lSyntaxChecker = ((PRNodeImpl)aNode).getCompilerForSyntaxChecks();
            
    /* add external jars */
    List lJars = new ArrayList();
    // An empty private-jar name keeps every jar, because endsWith("") is true for any name and so
    // the exclusion test in _getJarList_privact never drops one.
    getJarList( lJars, InitialConfiguration.getExternalJarsPath(), "");
    Iterator lIter = lJars.iterator();
    String lJarFile;
    while (lIter.hasNext())
    {
      lJarFile = (String) lIter.next();
      // Each jar goes to the loader and to both compilers so that classes the loader can resolve
      // also compile and pass syntax checks against the same path.
      lLoader.addRepository(lJarFile);
      lCompiler.addDefaultPaths(lJarFile);
      lSyntaxChecker.addDefaultPaths(lJarFile);
    }

  }
  
  /**
   * PRFile version of listSubDirectories: adds to the collection every package
   * below the given directory that directly contains class files.
   */
  public static void listSubDirectories( PRFile aCurrentDirectory, String aCurrentPackage, Collection aTargetCollection ) throws IOException
  {
    // A missing path or a plain file adds nothing and is not an error; only a directory that
    // exists but cannot be listed throws.
    if( !aCurrentDirectory.exists() || !aCurrentDirectory.isDirectory() )
    {
      return;
    }
    boolean currentPackageAdded = false;
    String fileName = null;

    String[] files = aCurrentDirectory.list();
    if (files==null)
    {
      throw new FileNotFoundException("Unable to list directory contents of " + aCurrentDirectory.getAbsolutePath() + "; this path may be invalid or inaccessible");
    }
    for( int indx = 0; indx < files.length; indx++ )
    {
      fileName = files[indx];
      PRFile file = new PRFile( aCurrentDirectory, fileName );
      if( file.isDirectory() )
      {
        String newPackageName = null;
        if( aCurrentPackage.length() == 0 )
        {
          newPackageName = fileName;
        }
        else
        {
          newPackageName = aCurrentPackage + "/" + fileName;
        }
        // components, GeneratedDiags are in package com.belvarex.generated.cccc
        // use the parent package to allow cccc dir to be specified in system packages
        if( newPackageName.equals("com/belvarex/generated" ) )
        {
          aTargetCollection.add(aCurrentPackage);
        }
        else
        {
          PRClassLoaderUtils.listSubDirectories( file, newPackageName, aTargetCollection );
        }
      }
      else if( !currentPackageAdded && fileName.endsWith( ".class" ) )
      {
        currentPackageAdded = true;
        aTargetCollection.add( aCurrentPackage );
      }
    } //for
  } // listSubDirectories
  

  public static void listSubDirectories( final File currentDirectory,
                                         final String currentPackageName,
                                         final Collection collection
                                       ) throws IOException
  {
    try
    {
      // With no security manager the scan runs directly; otherwise it runs privileged so the file
      // checks use this class's permissions rather than the caller's.
      if ( System.getSecurityManager() == null )
        _listSubDirectories_privact( currentDirectory, currentPackageName, collection );
      else
        AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object run() throws IOException
            {
              _listSubDirectories_privact( currentDirectory, currentPackageName, collection );
              return null;
            }
          }
        );
    }
    catch (SecurityException se)
    {   // catch possible security exception
      oLog.warnForced( "Security exception listing directories, " + se.getMessage() );
    }
    catch (PrivilegedActionException pae)
    {
      // An IOException from inside the privileged block is unwrapped and rethrown, so callers see
      // the same exception type on both paths.
      Throwable cause = pae.getCause();
      if (cause instanceof IOException)
        throw (IOException)cause;
      else
        oLog.error("Problem listing directories for classloader", pae);
  }
  } // listSubDirectories

  protected static void _listSubDirectories_privact( File aCurrentDir, String aCurrentPackage, Collection aTargetCollection ) throws IOException
{
    if ( !aCurrentDir.exists() || !aCurrentDir.isDirectory() )
      return;
    boolean currentPackageAdded = false;
    String fileName = null;
    String[] files = aCurrentDir.list();
    if (files==null)
    {
      throw new FileNotFoundException("Unable to list directory contents of " + aCurrentDir.getPath() + "; this path may be invalid or inaccessible");
    }
    
    for ( int indx = 0;  indx < files.length;  indx++ )
    {
      fileName = files[indx];
      File file = new File( aCurrentDir, fileName );
      if ( file.isDirectory() )
      {
        String newPackageName = null;
        if ( aCurrentPackage.length() == 0 )
          newPackageName = fileName;
        else
          newPackageName = aCurrentPackage + "/" + fileName;
        // components, GeneratedDiags are in package com.belvarex.generated.cccc
        // use the parent package to allow cccc dir to be specified in system packages
        if ( newPackageName.equals( "com/belvarex/generated" ) )
          aTargetCollection.add( aCurrentPackage );
        else
          PRClassLoaderUtils.listSubDirectories( file, newPackageName, aTargetCollection );
      }
      else
        if ( !currentPackageAdded && fileName.endsWith( ".class" ) )
        {
          currentPackageAdded = true;
          aTargetCollection.add( aCurrentPackage );
        }
    } //for
  } // _listSubDirectories_privact

  
  /**
   * a helper function to get the directory for a class
   * @param className
   * e.g. Pega.Industry.Abc
   * @return
   * e.g. Pega/Industry
   */
  public static String packageFromQualifiedClassName(String className)
  {
    int pos = className.lastIndexOf('.');
    if (pos == -1)
      return "";

    StringBuffer sb = StringBufferFactory.acquire(className.length());
    sb.append(className);
    // Replacing one character with another keeps the length, so pos, found in the dotted name,
    // still marks the end of the package.
    StringUtils.replace(sb,'.','/');
    
    String packageName = sb.substring(0, pos);
    // The substring is taken before the buffer is released, since a released buffer may be reused
    // elsewhere.
    StringBufferFactory.release(sb);
    return packageName;
  }
  
  /**
   * append a list of jar files to a list of pathElements, using the specified
   * directory. If jar file has same name as one in aLocPrivate file, it will
   * not be added.
   * @param aPathElements items are added to this collection
   * @param aDirJars directory path of jar files, e.g. c:\pega
   * @param aLocPrivate full path or file name of a particular jar file, for which
   * the full path will NOT be returned in this jar file list.
   */
  public static void getJarList( final List aPathElements,
                                 final String aDirJars,
                                 final String aLocPrivate
                               )
  {
    // A null directory adds nothing and does not log an error.
    if (aDirJars != null)
    {
      if ( System.getSecurityManager() == null )
        _getJarList_privact( aPathElements, aDirJars, aLocPrivate );
      else
        AccessController.doPrivileged(
          new PrivilegedAction()
          {
            public Object run()
            {
              _getJarList_privact( aPathElements, aDirJars, aLocPrivate );
              return null;
            }
          }
        );
    }
  } // getJarList
  
  
  protected static void _getJarList_privact( List aPathElements, String aDirJars, String aLocPrivate )
{
    if ( aDirJars == null )
      return;

    try
  {
        File dirFile = new File(aDirJars);
        // A path that is not a directory is logged and leaves the list unchanged rather than
        // failing the caller.
        if (!dirFile.isDirectory())
        {
            oLog.error("Invalid jar directory path: " + aDirJars);
        return;
    }

    FilenameFilter filter = new jarFilter();
        String[] fileList = dirFile.list(filter);
        if (fileList != null)
        {
            for (int idx = 0; idx < fileList.length; idx++)
{
                // The test is a suffix match on the whole of aLocPrivate, so a full path or a bare
                // file name both work; aLocPrivate must not be null, or the NullPointerException
                // is caught below and logged, and the jars not yet added are skipped.
                if (!aLocPrivate.endsWith(fileList[idx]))
                {
                    aPathElements.add( ConfigFinder.normalizeFileSpec(aDirJars + PREnvironment.sFileSeparator + fileList[idx]));
        }
      }
    }
  }
    catch (SecurityException se)
  {   // catch possible security exception
      oLog.warnForced( "Security exception obtaining JAR list, " + se.getMessage() );
  }
    catch (Exception ex)
  {
      oLog.error("Exception generated obtaining JAR list", ex);
    }
  } // _getJarList_privact

  //
  // ----------------------------------------------------------------- Implementation of FilenameFilter
  // Filter to obtain only .jar and .zip files.
  //
  
  static class jarFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name)
    {
      // The match is case-sensitive, so names ending in ".JAR" or ".ZIP" are left out.
      return (name.endsWith(".jar") || name.endsWith(".zip"));
    }
  }

  
  /**
   * Load the class, using the same classloader used by the generated java code, not the classloader
   * that loaded this class.
   * 
   * Call this method from java to ensure both classes are loaded
   * by the same classloader.
   * e.g. for setting a value of class, then calling the real class in generated code
   */
  public static Class loadClass(String aClassName) throws ClassNotFoundException
  {
    // The loader is always the node container's, whatever loaded the calling class, so the result
    // matches the classes that generated code sees.
    PRClassLoader classLoader = (PRClassLoader)(((PRNodeImpl)PREnvironment.getNodeContainer()).getClassLoader());
    
    // In delegating mode the parent is tried first; otherwise the node's own loader is tried first
    // and the parent is the fallback.
    if (classLoader.getDelegate())
    {
      try
      {
        return Class.forName(aClassName); //throws CNF if it is our class
      }
      catch (ClassNotFoundException cnfe)
      {
        // peekClass is tried before loadClass so a class this loader already holds is returned as
        // is.
        Class theClass = classLoader.peekClass(aClassName);
        if (theClass==null)
        {
            theClass = classLoader.loadClass(aClassName);
        }
        return theClass;
      }
    }
    else
    try
    {
        Class theClass = classLoader.peekClass(aClassName);
        if (theClass==null)
        {
            theClass = classLoader.loadClass(aClassName);
        }
        return theClass;
    }
    catch (ClassNotFoundException cnfe)
    {
        // If both loaders fail, the ClassNotFoundException from Class.forName reaches the caller.
        return Class.forName(aClassName);
      } 
  }


  
} //  PRClassLoaderUtils
