/*
 * Serves lookups by slash-separated relative names from one directory classpath root, either on
 * the local file system or through PRFile. listFiles caches each package directory's sorted
 * listing, or a shared sentinel when the directory is absent or fails the case check;
 * doesFileExist binary-searches those listings, and isPackage, getFile, getByteContent and
 * isResourcePotentiallyOnPath build on it. Directories marked dynamic, by a system property or a
 * path containing PRGenClasses, refuse java and javax names and answer a few com/belvarex
 * questions without disk access. Nothing in this class clears mDirectoryCache, so a cached listing
 * is kept for the life of the instance.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

import javax.tools.JavaFileObject;

@SuppressWarnings("unused")
public class Jsr199ClasspathDirectory extends Jsr199ClasspathElement
{
  private static final String VERSION= ModuleVersion.register("$Id: Jsr199ClasspathDirectory.java 162795 2015-11-11 19:01:40Z jdoe $");
  private static final LogHelper oLog= new LogHelper(Jsr199ClasspathDirectory.class);

  /**
   * Sentinel meaning "no such directory", compared by identity so a missing package can be told
   * apart from an existing empty one, which gets new String[0].
   */
  private final static String[] missingPackageHolder= new String[1];

  /**
   * Prefers the canonical path and falls back to the absolute path if that throws; the result
   * always ends in '/', so C:\lib\classes becomes C:/lib/classes/.
   */
  Jsr199ClasspathDirectory(File directory)
  {
    String name= null;
    try
    {
      name= directory.getCanonicalPath();
    }
    catch (IOException e)
    {
      name= directory.getAbsolutePath();
    }
    if (!name.endsWith(File.separator))
    {
      name+= File.separator;
    }
    mFullName= name.replace(File.separatorChar, '/');
    mDirectoryCache= new Hashtable<>();
    mUseVFS= false;
    mIsContentDynamic= getCacheSetting(mFullName);
  }

  /**
   * Same normalization for PRFile roots, except the path is taken as already '/'-separated and
   * only a trailing '/' is added.
   */
  Jsr199ClasspathDirectory(PRFile directory)
  {
    String name= null;
    try
    {
      name= directory.getCanonicalPath();
    }
    catch (IOException e)
    {
      name= directory.getAbsolutePath();
    }
    if (!name.endsWith("/"))
    {
      name+= "/";
    }
    mFullName= name;
    mDirectoryCache= new Hashtable<>();
    mUseVFS= true;
    mIsContentDynamic= getCacheSetting(mFullName);
  }

  /* (non-Javadoc)
   * @see com.lanritec.jsr199.Jsr199ClasspathElement#close()
   */
  @Override
  public void close()
  {
    // directories don't need closing
  }

  private final static String VM_SETTING_DIR_CACHING= "com.lanritec.classpath.dir_caching";
  /**
   * Read once at class load; only the text true, in any case, turns the setting on for every
   * directory.
   */
  private final static boolean gCachingSettingValue= Boolean.valueOf(System.getProperty(VM_SETTING_DIR_CACHING));
  
  private boolean getCacheSetting(String aPath)
  {
	  // Either switch is enough: a root such as /x/PRGenClasses/ is dynamic even when the property
	  // is unset.
	  return gCachingSettingValue || aPath.indexOf("PRGenClasses") >= 0;
  }
  
  /**
   * Memoizes per package name, misses included, so later calls for the same name return the stored
   * array without touching the disk.
   */
  protected String[] listFiles(String aNormalizedPackageName)
  {
    String[] dirList= mDirectoryCache.get(aNormalizedPackageName);
    if (dirList != null)
      return dirList;
    
    // Stays the sentinel unless the path is a directory that also passes the case check.
    dirList= missingPackageHolder;
    if (mUseVFS)
    {
      PRFile dir= new PRFileInternal(StringUtils.concat(0, mFullName, aNormalizedPackageName));
      if (dir != null && dir.isDirectory() && isCaseSensitiveMatch(aNormalizedPackageName))
      {
        dirList= dir.list();
      }
    }
    else
    {
      File dir= new File(StringUtils.concat(0, mFullName, aNormalizedPackageName));
      if (dir != null && dir.isDirectory() && isCaseSensitiveMatch(aNormalizedPackageName))
      {
        // File.list returns null on an I/O error; below, that becomes an empty array, which
        // isPackage then treats as not a package.
        dirList= dir.list(); //dirList could be null
      }
    }
    
    // Real listings are sorted so that doesFileExist can use binary search on them.
    if (dirList != missingPackageHolder)
    {
      if (dirList == null)
        dirList= new String[0];
      else
        Arrays.sort(dirList);
    }

    mDirectoryCache.put(aNormalizedPackageName, dirList);
    
    return dirList;
  }

  // A last name segment containing upper case must match a listed entry exactly
  private boolean isCaseSensitiveMatch(String aNormalizedPackageName)
  {
    // Scans the last segment backwards and stops at the first upper-case character, or at last if
    // there is none. For com/Foo, last is 3 and index stops at 4 ('F'), so the exact listing is
    // checked. For com/foo, index ends at 3 and the name passes. For the empty name, index ends at
    // -1 and the name passes.
    int index= aNormalizedPackageName.length();
    int last= aNormalizedPackageName.lastIndexOf('/');
    
    while (--index > last)
    {
      if (Character.isUpperCase(aNormalizedPackageName.charAt(index)))
      {
        break;
      }
    }
    // doesFileExist lists the parent package, so this recurses upward through listFiles; for
    // com/Foo it lists com.
    if (index > last && !doesFileExist(aNormalizedPackageName)) // found upper case so require an exact-case match
    {
      return false;
    }
    return true;
  }
  
  /**
   * Accepts names relative to the root or prefixed by it, and splits them into parent package and
   * simple name: com/acme/A.class gives com/acme and A.class. A top-level name uses the package
   * "", which lists the root itself. The lookup is an exact, case-sensitive binary search in the
   * parent's cached listing.
   */
  private boolean doesFileExist(String aFullyQualifiedName)
  {
    if (aFullyQualifiedName.startsWith(mFullName))
    {
      aFullyQualifiedName= aFullyQualifiedName.substring(mFullName.length());
    }

    int pos= aFullyQualifiedName.lastIndexOf('/');
    String packageName = pos >= 0 ? aFullyQualifiedName.substring(0,pos) :""; 
    String[] dirList= listFiles(packageName);
    if (dirList == missingPackageHolder)
      return false;
    
    String simpleName= aFullyQualifiedName;
    if (pos != -1)
    {
      simpleName= aFullyQualifiedName.substring(pos + 1);
    }
    boolean inList= Arrays.binarySearch(dirList, simpleName) >= 0;

    return inList;
  }

  private final boolean mUseVFS;
  private final String mFullName;
  private final Hashtable<String, String[]> mDirectoryCache;
  private final boolean mIsContentDynamic;

  @Override
  public String toString()
  {
    return "ClasspathDirectory " + mFullName;
  }

  @Override
  protected boolean isContentDynamic()
  {
    return mIsContentDynamic;
  }

  @Override
  public boolean isResourcePotentiallyOnPath(String aFullyQualifiedName)
  {
    // Dynamic directories claim only com/belvarex names, without touching the disk.
    if (mIsContentDynamic)
    {
      return aFullyQualifiedName.startsWith("com/belvarex");
    }

    // On Windows this turns backslashes into '/', matching the cache keys; where the separator is
    // already '/', nothing changes.
    String sPath= aFullyQualifiedName.replace(File.separatorChar, '/');
    
    return doesFileExist(sPath);
  }

  @Override
  public JavaFileObject getFile(String aClassName, JavaFileObject.Kind aKind) throws IOException
  {
    if (mIsContentDynamic)
    {
      if (aClassName.startsWith("java/") || aClassName.startsWith("javax/"))
      {
        return null;
      }
      if (aClassName.equals("java") || aClassName.equals("javax"))
      {
        return null;
      }
    }
    
    boolean binaryExists= doesFileExist(aClassName);
    if (binaryExists)
    {
      String pathQualifiedName= StringUtils.concat(0, mFullName,aClassName);
      return new Jsr199JavaFileClass(URI.create("file:///" + pathQualifiedName), aKind, this, aClassName);
    }
    return null;
  }

  /**
   * Gives null for refused names, for absent names, and when opening or reading throws, because
   * every Exception is caught and discarded.
   */
  @Override
  public byte[] getByteContent(String aFullyQualifiedName)
  {
    if (mIsContentDynamic)
    {
      if (aFullyQualifiedName.startsWith("java/") || aFullyQualifiedName.startsWith("javax/"))
      {
        return null;
      }
      if (aFullyQualifiedName.equals("java") || aFullyQualifiedName.equals("javax"))
      {
        return null;
      }
    }

    boolean binaryExists= doesFileExist(aFullyQualifiedName);
    byte[] content= null;
    if (binaryExists)
    {
      String pathQualifiedName= StringUtils.concat(0, mFullName , aFullyQualifiedName);
      try
      {
        InputStream stream= null;
        try
        {
          if (mUseVFS)
          {
            stream= new PRInputStream(new PRFileInternal(pathQualifiedName));
          }
          else
          {
            stream= new FileInputStream(pathQualifiedName);
          }
            
          if (stream != null)
          {
            content= getInputStreamAsByteArray(stream, -1);
          }
        }
        finally
        {
          // The stream is closed on every path, and a failure to close is ignored, so it cannot
          // replace the bytes already read.
          try
          {
            if (stream != null)
            {
              stream.close();
            }
          }
          catch (IOException e)
          {
          }
        }
      }
      catch (Exception e)
      {
      }
    }
    
    return content;
  }

  /**
   * Before listing, the canonical path must end with the requested package name. On a
   * case-insensitive disk, a request for com/acme therefore yields nothing when the directory is
   * really com/Acme. A missing directory, or a canonical path that throws, contributes nothing.
   */
  @Override
  protected void collectAllMatchingFiles(String normalizedPackageName, Set<JavaFileObject.Kind> kinds, boolean recurse, ArrayList<JavaFileObject> collector) throws IOException
  {
    if (mUseVFS)
    {
      PRFile currentFile= new PRFileInternal(mFullName + normalizedPackageName);
      if (!currentFile.exists())
      {
        return;
      }
      String path;
      try
      {
        path= currentFile.getCanonicalPath();
      }
      catch (IOException e)
      {
        return;
      }
      if (!path.endsWith(normalizedPackageName + '/'))
      {
        return;
      }
    }
    else
    {
      File currentFile= new File(mFullName, normalizedPackageName);
      if (!currentFile.exists())
      {
        return;
      }
      String path;
      try
      {
        path= currentFile.getCanonicalPath();
      }
      catch (IOException e)
      {
        return;
      }
      // On Windows, the '/' characters in the package name become '\' before the comparison.
      if (File.separatorChar == '/')
      {
        if (!path.endsWith(normalizedPackageName))
        {
          return;
        }
      }
      else
      {
        if (!path.endsWith(normalizedPackageName.replace('/', File.separatorChar)))
        {
          return;
        }
      }
    }
    String pathName= normalizedPackageName + '/';
    String[] files= listFiles(normalizedPackageName);
    if (files != null)
    {
      for (String typeName : files)
      {
        final String fname= pathName + typeName;
        final File f= new File(StringUtils.concat(0, mFullName, fname));
        // Subdirectories are descended into only when recurse is set; otherwise each entry is
        // added only if the kind derived from its name is among the requested kinds.
        if (f.isDirectory() && recurse)
        {
          collectAllMatchingFiles(fname, kinds, recurse, collector);
        }
        else
        {
          JavaFileObject.Kind kind= Jsr199FileManager.getKind(fname);
          if (kinds.contains(kind))
          {
            collector.add(getFile(normalizedPackageName + '/' + typeName, kind));
          }
        }
      }
    }
  }

  /**
   * A dynamic directory reports com, com/belvarex and com/belvarex/generated as packages, and java
   * or java/... as not, without disk access; other names fall through to the listing. A name
   * counts as a package only if its listing is non-empty, so an existing empty directory is not
   * one.
   */
  @Override
  public boolean isPackage(String qualifiedPackageName)
  {
    if (mIsContentDynamic)
    {
      if (qualifiedPackageName.equals("com"))
      {
        return true;
      }
      if (qualifiedPackageName.equals("java"))
      {
        return false;
      }
      
      if (qualifiedPackageName.equals("com/belvarex"))
      {
        return true;
      }
      if (qualifiedPackageName.equals("com/belvarex/generated"))
      {
        return true;
      }
      if (qualifiedPackageName.startsWith("java/"))
      {
        return false;
      }
    }
    String[] files= listFiles(qualifiedPackageName);
    return files != missingPackageHolder && files.length > 0;
  }

  @Override
  public String getName()
  {
    return mFullName;
  }

  /**
   * Equality and hash use only the normalized root name, so a File-built and a PRFile-built
   * instance match whenever their names are equal.
   */
  @Override
  public boolean equals(Object aA)
  {
    if (aA instanceof Jsr199ClasspathDirectory)
    {
      if (mFullName.equals(((Jsr199ClasspathDirectory)aA).getName()))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return mFullName.hashCode();
  }
}
