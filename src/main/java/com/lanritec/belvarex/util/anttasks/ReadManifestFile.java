/*
 * Reads the main attributes of the jar manifest at prdeploypath and copies up to three of them
 * into Ant project properties whose names the build supplies through the setters. Each value is
 * written only when its property name was given, and execute opens and closes the jar in a single
 * pass.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.tools.ant.Task;

public class ReadManifestFile extends Task {
  private static final String VERSION =
      "$Id$";

  private String prdeploypath;
  private String specificationVersion;
  private String pegaBuildDate;
  private String pegaBuildName;

  public void setPrdeploypath(String prdeploypath) {
    this.prdeploypath = prdeploypath;
  }

  public void setSpecificationVersion(String specificationVersion) {
    this.specificationVersion = specificationVersion;
  }

  public void setPegaBuildDate(String pegaBuildDate) {
    this.pegaBuildDate = pegaBuildDate;
  }

  public void setPegaBuildName(String pegaBuildName) {
    this.pegaBuildName = pegaBuildName;
  }

  public void execute() {
    try (JarFile jarFile = new JarFile(prdeploypath)){

      Manifest mf = jarFile.getManifest();

      if (specificationVersion != null)
      {
        String version = mf.getMainAttributes().getValue("Specification-Version");

        getProject().setProperty(specificationVersion, version);
      }

      if (pegaBuildDate != null)
      {
        String buildDate =  mf.getMainAttributes().getValue("Pega-Build-Date");

        getProject().setProperty(pegaBuildDate, buildDate);
      }

      if (pegaBuildName != null)
      {
        String buildName =  mf.getMainAttributes().getValue("Pega-Build-Name");
        // Keeps the text from the first d.d.d run onward and then trims it, so "Build 17.1.0-42 "
        // becomes "17.1.0-42".
        buildName = TaskUtils.parseSemanticVersion(buildName).trim();
        getProject().setProperty(pegaBuildName, buildName);
      }
    }
    catch(IOException e) {
      // A jar that cannot be opened is only logged, so the build goes on and none of the
      // properties are set.
      getProject().log("No information is present in MANIFEST.MF " + e.getMessage());
    }
  }
}
