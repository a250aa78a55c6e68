/*
 * Ant task that reads a build name from the manifest of a given jar through ManifestUtils. It
 * passes that name and the task's connection settings to DatabaseContentsChecker to learn whether
 * the database is still pre-upgrade. The answer is stored as "true" or "false" in the project
 * property named by propertyName.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.ManifestUtils;
import com.lanritec.belvarex.util.deploy.DatabaseContentsChecker;

import org.apache.tools.ant.BuildException;

public class AutoDetectPreUpgradeState extends DatabaseTask
{
  private static final String VERSION = "$Id: $";
  private String propertyName;
  private String prdeployJarPath;

  public void executeDBTask()
  {
    // The jar path is required, and an empty string is rejected the same way as null.
    if ((prdeployJarPath == null) || ("".equals(prdeployJarPath)))
    {
      throw new BuildException("prdeploy jar path has not been set");
    }
    // Any failure in the block, including a null build name reaching trim, is rethrown as a
    // BuildException with the cause attached.
    try {
      String buildName = ManifestUtils.getBuildNameFromJar(prdeployJarPath);
      boolean isPreUpgrade = DatabaseContentsChecker.isSystemPreUpgrade(getDriverClass(), getUrl(), getDrivers(), getDbTypeAsEnum(), getUser(), getPassword(), getRulesSchema(), getDataSchema(), getProperties(), buildName.trim());
      getProject().setProperty(propertyName, Boolean.toString(isPreUpgrade));
    }
    catch (Exception ex) {
      throw new BuildException("Failed to determine if current build is the latest installed build.", ex);
    }
  }

  public void setPropertyName(String aString)
  {
    propertyName = aString;
  }

  /**
   * Ant matches attribute names to setters without regard to case, so this lowercase setter still
   * receives the jar path attribute.
   */
  public void setprdeployJarPath(String aString)
  {
    prdeployJarPath = aString;
  }
}
