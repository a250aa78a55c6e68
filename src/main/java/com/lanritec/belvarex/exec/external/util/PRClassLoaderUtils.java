/*
 * Helper contract around PRClassLoader. It covers rescanning external jars for a node, listing
 * subdirectories and jar files into caller-supplied collections, getting a package from a
 * qualified class name, loading classes, and injecting a known class into a given loader from a
 * resource map.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract interface PRClassLoaderUtils
{
  static final String VERSION = ModuleVersion.register("$Id: PRClassLoaderUtils.java 121924 2015-01-27 06:43:39Z DevUserThree $");
  
  public abstract void rescanExternalJars(PRNode aNode)
    throws IOException;
  
  /**
   * PRFile and java.io.File forms of the same listing; matches are added to aResults rather than
   * returned.
   */
  public abstract void listSubDirectories(PRFile aDirectory, String aPrefix, Collection aResults)
    throws IOException;
  
  public abstract void listSubDirectories(File aDirectory, String aPrefix, Collection aResults)
    throws IOException;
  
  public abstract String packageFromQualifiedClassName(String aClassName);
  
  public abstract void getJarList(List aJars, String aDirectory, String aPattern);
  
  public abstract Class loadClass(String aClassName)
    throws ClassNotFoundException;
  
  public abstract boolean injectKnownClass(String className, Map<String, ResourceEntry> resourceResolution, PRClassLoader loader)
    throws ClassNotFoundException;
}
