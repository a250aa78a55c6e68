package com.lanritec.belvarex.data.internal.file;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class helps to handle system-independent file names.
 */
class FileName
{
  /**
   * Version String for VCS
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private FileName()
  {
  }

  static boolean isRootDirectory(String absoluteName)
  {
    return absoluteName.equals("/");
  }

  /**
   * Removes one trailing slash only: "/a/" becomes "/a" and the root "/" becomes an empty string.
   */
  static String removeTrailingSlash(String absoluteName)
  {
    return absoluteName.endsWith("/") ? absoluteName.substring(0, absoluteName.length() - 1) : absoluteName;
  }

  static String normalizeSlashes(String absoluteName)
  {
    return absoluteName.replace('\\', '/');
  }

  /**
   * Keeps everything through the last slash: "/a/b.txt" gives "/a/"; a name with no slash is
   * treated as lying in the root.
   */
  static String path(String absoluteName)
  {
    final int pathIndex = absoluteName.lastIndexOf('/');
    if (pathIndex == -1)
    {
      return "/";
    }

    return absoluteName.substring(0, pathIndex + 1);
  }

  /**
   * Keeps what follows the last slash, so "/a/b.txt" gives "b.txt" and a directory path ending in
   * '/' gives an empty string.
   */
  static String name(String absoluteName)
  {
    final int pathIndex = absoluteName.lastIndexOf('/');
    if (pathIndex == -1)
    {
      return absoluteName;
    }

    return absoluteName.substring(pathIndex + 1);
  }

  static String normalizeDirectoryPath(String path)
  {
    return path.endsWith("/") ? path : path + "/";
  }

}
