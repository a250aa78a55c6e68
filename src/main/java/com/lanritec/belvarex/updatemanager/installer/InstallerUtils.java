/*
 * Creates an empty marker JAR and imports it through JarLoaderTool, or removes a JAR through it.
 * saveEmptyJar writes the JAR into the stage directory, then imports it as a patch stamped with
 * the install time in PATCH_DATE_FORMAT. getFormattedPatchDate returns a Date at that same
 * precision.
 */
package com.lanritec.belvarex.updatemanager.installer;

import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class InstallerUtils implements Constants
{
  private static final LogHelper oLog = new LogHelper(InstallerUtils.class);

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id: InstallerUtils.java 164046 2015-11-18 11:49:19Z jdoe $");

  public static String inHFix = "";

  public static final SimpleDateFormat PATCH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH.mm zz");

  public static Date getFormattedPatchDate(Date aDate) throws ParseException
  {
	  // Formatting and then parsing drops whatever the pattern does not hold: it has no seconds
	  // field, so 10:15:42.123 comes back as 10:15:00.000.
	  return PATCH_DATE_FORMAT.parse(PATCH_DATE_FORMAT.format(aDate));
  }

  public static void saveEmptyJar(String jarToRemove, String aPage, String aPageVersion, Date aPatchInstallTime) throws IOException {
    // Delegates with an empty map, so the manifest gets only the two fixed attributes.
    saveEmptyJar(jarToRemove, aPage, aPageVersion, new HashMap<String, String>(), aPatchInstallTime);
  }

  public static void saveEmptyJar(String jarToRemove, String aPage, String aPageVersion, Map<String, String> pAdditionalAttributes, Date aPatchInstallTime) throws IOException {
    File jarToUse = generateEmptyForceExtractJar(jarToRemove, pAdditionalAttributes);

    JarLoaderTool jlt = null;
    try {
      jlt = new JarLoaderTool(aPage, aPageVersion, PATCH_DATE_FORMAT.format(aPatchInstallTime));
      jlt.setPatch(true);
      // setPatch(true) is called before importPath, which receives the canonical path of the
      // generated file.
      jlt.importPath(jarToUse.getCanonicalPath());
    } finally {
      // Runs even when importPath throws; if the constructor throws, jlt is still null and
      // shutdown is skipped.
      if(jlt != null) jlt.shutdown();
    }
  }

  /**
   * This creates a zip/Jar file in the default stage location with the given name containing only an empty file with a
   * given name.
   * 
   * The Jar fill will also have the following attributes set in it manifest
   * 
   * Manifest-Version = 1.0 Pega-Jar-Override = true
   * 
   * @param jarName
   * @param pAdditionalAttributes
   * @returns A file object pointing at the newly created JAR
   * @throws IOException
   */
  private static File generateEmptyForceExtractJar(String jarName, Map<String, String> pAdditionalAttributes) throws IOException
  {
    File destFile = new File(ParUtilsImpl.getInstance().getStageDirectory(), jarName);

    // Initialise a manifest
    Manifest mf = new Manifest();
    Attributes attr = mf.getMainAttributes();

    // Manifest.write expects the version attribute to be present in the main attributes.
    attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attr.put(new Attributes.Name("Pega-Jar-Override"), "true");

    // These are added after the fixed attributes, so a key with the same name replaces one of
    // them; an invalid attribute name makes Attributes.Name throw IllegalArgumentException.
    for (String key : pAdditionalAttributes.keySet())
    {
      attr.put(new Attributes.Name(key), pAdditionalAttributes.get(key));
    }

    // Any file of that name is truncated; the streams close in reverse order, the JarOutputStream
    // first, so the archive is finished before the file is closed.
    try (FileOutputStream fos = new FileOutputStream(destFile); JarOutputStream jos = new JarOutputStream(fos, mf)) {
      jos.putNextEntry(new ZipEntry("META-INF/pega.force.extract"));
    }

    return destFile;

  }

  public static void removeJarFile(String jarToRemove, String aPage, String aPageVersion) throws Exception
  {
    JarLoaderTool jlt = new JarLoaderTool(aPage, aPageVersion);
    jlt.removeJarFile(jarToRemove);
  }
}
