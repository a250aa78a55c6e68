/*
 * Checks two helpers of PRClassLoaderUtils: listSubDirectories, which collects the slash-separated
 * packages of a class directory into a set the caller passes in, and
 * packageFromQualifiedClassName, which turns a dotted class name into its package in slash form.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.lanritec.belvarex.exec.external.util.PRClassLoaderUtils;

public class PRClassLoaderUtilsImplTest
{
  private final PRClassLoaderUtils utils = PRClassLoaderUtilsImpl.getInstance();

  /**
   * A class directory lists each package holding a class file once; a directory without class
   * files is no package, and com/belvarex/generated is recorded as its parent, not walked.
   */
  @Test
  public void listsPackagesOfClassDirectory() throws Exception
  {
    Path root = Files.createTempDirectory("classes");
    touch(root, "a/b/X.class");
    touch(root, "a/b/Y.class");
    touch(root, "a/c/readme.txt");
    touch(root, "com/belvarex/generated/deep/Z.class");

    Set<String> packages = new TreeSet<String>();
    // With the empty prefix the recorded names come out relative to root, as in a/b; the TreeSet
    // keeps them sorted and without duplicates for the comparison.
    utils.listSubDirectories(root.toFile(), "", packages);

    assertEquals(new TreeSet<String>(Arrays.asList("a/b", "com/belvarex")), packages);
  }

  @Test
  public void packageOfQualifiedClassNameInSlashForm()
  {
    assertEquals("com/x", utils.packageFromQualifiedClassName("com.x.Y"));
    // A class in the default package yields the empty string, not null.
    assertEquals("", utils.packageFromQualifiedClassName("Y"));
  }

  private static void touch(Path root, String name) throws Exception
  {
    File f = root.resolve(name).toFile();
    f.getParentFile().mkdirs();
    f.createNewFile();
  }
}
