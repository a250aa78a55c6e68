/*
 * Serves the platform classes from the runtime's "jrt:/" file system as one shared element. The
 * constructor builds a package-to-modules index once from the image's /packages tree. findPath
 * uses that index to choose which modules to probe under /modules, so a lookup touches only the
 * modules that hold the class's package. getFile, isResourcePotentiallyOnPath and getByteContent
 * all go through findPath. getByteContent also keeps the bytes it reads in the shared "jrt" path
 * cache when that cache has a binary content map.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.JavaFileObject;

/**
 * The platform classes of a Java 9 or later runtime, read from its module image through the
 * "jrt:/" file system. Stands on the platform class path in place of the boot jars that older
 * runtimes had. One instance serves every file manager.
 */
public class Jsr199ClasspathJRT extends Jsr199ClasspathElement
{
  private static final LogHelper oLog = new LogHelper(Jsr199ClasspathJRT.class);

  private static final String NAME = "jrt";

  /**
   * Created lazily by getInstance. That method is synchronized, so the index scan runs only once
   * even when several file managers ask at the same time.
   */
  private static Jsr199ClasspathJRT gInstance = null;

  private final FileSystem mJrt;

  /** package name ("java/lang") to the modules that hold it */
  private final Map<String, List<String>> mPackageModules = new Hashtable<>();

  private final Jsr199ClasspathCache mCache;

  public static synchronized Jsr199ClasspathJRT getInstance()
  {
    if (gInstance == null)
    {
      gInstance = new Jsr199ClasspathJRT();
    }
    return gInstance;
  }

  private Jsr199ClasspathJRT()
  {
    mJrt = FileSystems.getFileSystem(URI.create("jrt:/"));
    // "/packages/<dotted package>/<module>" lists for each package the modules that hold it
    try (DirectoryStream<Path> packages = Files.newDirectoryStream(mJrt.getPath("/packages")))
    {
      for (Path pkg : packages)
      {
        String packageName = pkg.getFileName().toString().replace('.', '/');
        List<String> modules = new ArrayList<>(1);
        try (DirectoryStream<Path> owners = Files.newDirectoryStream(pkg))
        {
          for (Path module : owners)
          {
            modules.add(module.getFileName().toString());
          }
        }
        mPackageModules.put(packageName, modules);
      }
    }
    catch (IOException e)
    {
      // When reading the index fails part way, the packages read so far stay in the index. Lookups
      // in the packages that were not read return null rather than failing.
      oLog.error("Unable to read the packages of the Java runtime image", e);
    }
    // the package index stands for the package cache; class names are found in the image
    Jsr199ClasspathCache cache = Jsr199ClasspathCache.getCache(NAME);
    if (cache == null)
    {
      // Registered with nulls for its two further arguments when no "jrt" cache exists yet. Its
      // binary content map may then be null, and getByteContent tests for that before each use.
      cache = Jsr199ClasspathCache.registerCache(NAME, null, null);
    }
    mCache = cache;
  }

  private Path findPath(String aFullyQualifiedName)
  {
    // Example: "java/lang/String.class" gives package "java/lang". Each module the index lists for
    // that package is probed at /modules/<module>/java/lang/String.class until a regular file is
    // found. A name whose package is not in the index returns null at once.
    int last = aFullyQualifiedName.lastIndexOf('/');
    String packageName = (last < 0) ? "" : aFullyQualifiedName.substring(0, last);
    List<String> modules = mPackageModules.get(packageName);
    if (modules != null)
    {
      for (String module : modules)
      {
        Path path = mJrt.getPath("/modules", module, aFullyQualifiedName);
        if (Files.isRegularFile(path))
        {
          return path;
        }
      }
    }
    return null;
  }

  @Override
  public JavaFileObject getFile(String aFullyQualifiedName, JavaFileObject.Kind aKind) throws IOException
  {
    if (findPath(aFullyQualifiedName) == null)
    {
      return null;
    }
    // The URI is built from the lookup name, not from the image path. The file object carries the
    // lookup name, so its bytes come back through getByteContent.
    return new Jsr199JavaFileClass(URI.create("file:///" + aFullyQualifiedName), aKind, this, aFullyQualifiedName);
  }

  @Override
  protected byte[] getByteContent(String aFullyQualifiedName)
  {
    // A cached entry is returned without touching the image and counted as a hit. Only names that
    // were found get cached, because a null result is never put.
    if (mCache.mBinaryContentCache != null && mCache.mBinaryContentCache.containsKey(aFullyQualifiedName))
    {
      mCache.mCacheHits.incrementAndGet();
      return mCache.mBinaryContentCache.get(aFullyQualifiedName);
    }
    Path path = findPath(aFullyQualifiedName);
    if (path == null)
    {
      return null;
    }
    byte[] content = null;
    try
    {
      content = Files.readAllBytes(path);
      if (mCache.mBinaryContentCache != null)
      {
        mCache.mBinaryContentCache.put(aFullyQualifiedName, content);
      }
    }
    catch (IOException e)
    {
      // unreadable: treated as not on the path
    }
    return content;
  }

  @Override
  public boolean isResourcePotentiallyOnPath(String aFullyQualifiedName)
  {
    return findPath(aFullyQualifiedName) != null;
  }

  @Override
  public boolean isPackage(String aQualifiedPackageName)
  {
    return mPackageModules.containsKey(aQualifiedPackageName);
  }

  @Override
  protected void collectAllMatchingFiles(String aPackageName, Set<JavaFileObject.Kind> aKinds, boolean aRecurse,
    ArrayList<JavaFileObject> aFoundFiles) throws IOException
  {
    Set<String> packages = new HashSet<>();
    if (aRecurse)
    {
      // The trailing '/' keeps sibling packages out. For "java" the prefix "java/" takes
      // "java/util/concurrent" but not "javax/swing", and the equals test adds "java" itself.
      String prefix = aPackageName + '/';
      for (String packageName : mPackageModules.keySet())
      {
        if (packageName.equals(aPackageName) || packageName.startsWith(prefix))
        {
          packages.add(packageName);
        }
      }
    }
    else if (mPackageModules.containsKey(aPackageName))
    {
      packages.add(aPackageName);
    }
    for (String packageName : packages)
    {
      for (String module : mPackageModules.get(packageName))
      {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(mJrt.getPath("/modules", module, packageName)))
        {
          for (Path file : files)
          {
            if (Files.isRegularFile(file))
            {
              String name = packageName + '/' + file.getFileName().toString();
              // The kind is derived from the file name, so files of kinds that were not asked for
              // are skipped.
              JavaFileObject.Kind kind = Jsr199FileManager.getKind(name);
              if (aKinds.contains(kind))
              {
                aFoundFiles.add(new Jsr199JavaFileClass(URI.create("file:///" + name), kind, this, name));
              }
            }
          }
        }
      }
    }
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public void close()
  {
    // the runtime image's file system stays open for the life of the JVM
  }

  @Override
  public String toString()
  {
    return "Classpath for the Java runtime image";
  }
}
