/*
 * Reuses the parent's mask parsing and matching flow but swaps in case-insensitive comparisons:
 * the parent's fullNameMatch calls these partMatch overrides for the name and the extension, and
 * accept with a File calls the File overload of directoryMatch.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.storage.IFile;

import java.io.File;
import java.io.IOException;

/**
 * util package implementation that is case insensitive.
 */
public class CaseInsensitiveFileNameFilter extends FilenameFilter implements java.io.FilenameFilter
{
  public static final String  COPYRIGHT =
          "Copyright (c) 2014  Pegasystems Inc.";
  public static final String  VERSION   =
         ModuleVersion.register ("$Id: CaseInsensitiveFileNameFilter.java 0 2019-10-10 14:59:52Z - $");

  private static final LogHelper oLog = new LogHelper(CaseInsensitiveFileNameFilter.class);

  public CaseInsensitiveFileNameFilter (File dir, String mask) throws IOException
  {
    super(dir, mask);
  }

  public CaseInsensitiveFileNameFilter (IFile dir, String mask) throws IOException
  {
    super(dir, mask);
  }

  @Override
  protected boolean partMatch(String name, String prefix, String suffix)
  {
    if (name == null){
      // A null part matches only when the mask set neither a prefix nor a suffix for it.
      return (prefix == null && suffix == null);
    }

    if (suffix == null){
      // No asterisk in this part of the mask, so the whole part must equal the prefix; for
      // example, name "TXT" with prefix "txt" matches.
      return (prefix != null) && name.equalsIgnoreCase(prefix);
    }

    boolean preMatch = (prefix != null) && name.toLowerCase().startsWith(prefix.toLowerCase());

    if(!preMatch){
      return false;
    }

    boolean sufMatch = name.toLowerCase().endsWith(suffix.toLowerCase());
    return sufMatch;
  }

  @Override
  protected boolean partMatch (String name, String prefix, String infix, String suffix)
  {
    boolean basicMatch = partMatch(name, prefix, suffix);
    if (!basicMatch){
      return false;
    }
    
    if(name == null){
      return infix == null;
    }
    // Example: mask "ab*cd*ef" on name "ABxCDyEF" gives beginIndex 2 and endIndex 6, so midName
    // "xCDy" contains "cd" ignoring case and matches.
    int beginIndex = prefix.length();
    int endIndex = name.length() - suffix.length();
    // prefix and suffix overlap, so there is no room for the infix
    if (endIndex < beginIndex){
      return false;
    }
    String midName = name.substring(beginIndex, endIndex);
    return midName.toLowerCase().contains(infix.toLowerCase());
  }

  /**
   * Only the File overload is overridden; the IFile overload keeps the parent's case-sensitive
   * compare. An IOException while resolving dir is logged and the directory is rejected.
   */
  @Override
  protected boolean directoryMatch(File dir)
  {
    try
    {
      String myPath = getCanonicalPath();
      return (myPath == null && dir == null) || getCanonicalPath().equalsIgnoreCase(dir.getCanonicalPath());
    }
    catch (IOException ioe)
    {
      oLog.error("Could not match directory due to IOException", ioe);
      return false;
    }
  }
}
