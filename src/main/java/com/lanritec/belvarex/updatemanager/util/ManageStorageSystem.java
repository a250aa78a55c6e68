/*
 * Static helpers over the engine's file storage. One creates the fixed working directories that
 * other classes write into, one unpacks a zip into a directory while refusing entries that lead
 * out of it, and one lists a directory tree. child keeps the kind of file object of the directory,
 * so unpacked files land in the same storage as their target.
 */
package com.lanritec.belvarex.updatemanager.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The update manager's files in the engine's file storage: the directories it works in, zip
 * files (distribution and catalog files) inflated into a directory, and the files of a directory.
 */
public final class ManageStorageSystem
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(ManageStorageSystem.class);

  /**
   * The directories the update manager reads and writes.
   */
  static final String[] DIRECTORIES = {
    "/UPDATEMANAGER/INSTALLER/INPUT/",
    "/UPDATEMANAGER/INSTALLER/PACKAGER/",
    "/UPDATEMANAGER/Common/",
    "/UPDATEMANAGER/catalog/",
    "/UPDATEMANAGER/Cataloger/Source/",
    "/UPDATEMANAGER/Upload/Inventory/",
    "/UPDATEMANAGER/build/",
    "/UPDATEMANAGER/temp/"
  };

  private ManageStorageSystem()
  {
  }

  /**
   * Creates the directories of the update manager that do not exist yet.
   */
  public static void initializeDirectoryStructure() throws IOException
  {
    for (String dir : DIRECTORIES)
    {
      PRFile file = new PRFileInternal(dir);
      // Stops at the first directory it cannot create; the directories made before it stay.
      if (!file.exists() && !file.mkdirs())
        throw new IOException("Unable to create directory " + dir);
    }
  }

  /**
   * Writes each entry of a zip file into a directory, under the entry's path, creating the
   * directories on the way. An entry whose path leads out of the directory is refused.
   */
  public static void inflate(PRFile aZipFile, PRFile aTargetDir) throws IOException
  {
    if (!aTargetDir.exists() && !aTargetDir.mkdirs())
      throw new IOException("Unable to create directory " + aTargetDir);

    byte[] buffer = new byte[8192];
    try (PRInputStream in = new PRInputStream(aZipFile);
         ZipInputStream zip = new ZipInputStream(in))
    {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null)
      {
        // Backslashes become slashes first, so the check below also catches Windows-style paths.
        String name = entry.getName().replace('\\', '/');
        // Wrapping the name in slashes lets one test find a .. segment anywhere. For example,
        // a/../../x becomes /a/../../x/ and is refused, as is .. alone, while a name like ..data
        // has no such segment and passes.
        if (name.startsWith("/") || ("/" + name + "/").contains("/../"))
          throw new IOException("Entry " + entry.getName() + " of " + aZipFile.getName() + " lies outside the target directory");

        PRFile target = child(aTargetDir, name);
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        PRFile parent = target.getParentFile();
        // Parent directories are made even when the zip has no directory entry for them.
        if (parent != null && !parent.exists())
          parent.mkdirs();

        try (OutputStream out = new PROutputStream(target))
        {
          int read;
          // zip.read returns -1 at the end of the current entry, so each loop copies exactly one
          // entry.
          while ((read = zip.read(buffer)) != -1)
            out.write(buffer, 0, read);
        }
        if (oLog.isDebugEnabled())
          oLog.debug("Inflated " + name + " of " + aZipFile.getName());
      }
    }
  }

  /**
   * The files and directories below a directory, each directory before what it holds.
   */
  public static List<PRFile> listFilesInDirectory(PRFile aDirectory)
  {
    List<PRFile> result = new ArrayList<PRFile>();
    addFiles(aDirectory, result);
    return result;
  }

  private static void addFiles(PRFile aDirectory, List<PRFile> aResult)
  {
    PRFile[] files = aDirectory.listFiles();
    // A null listing, as for a path that is not a readable directory, adds nothing.
    if (files == null)
      return;
    for (PRFile file : files)
    {
      // Each entry is added before recursing into it, so a directory comes before its contents.
      // The order within one directory is whatever listFiles gives.
      aResult.add(file);
      if (file.isDirectory())
        addFiles(file, aResult);
    }
  }

  private static PRFile child(PRFile aDir, String aPath)
  {
    // An internal directory yields an internal child; any other gives a plain PRFile.
    if (aDir instanceof PRFileInternal)
      return new PRFileInternal(aDir, aPath);
    return new PRFile(aDir, aPath);
  }
}
