/*
 * Ant task that checks whether an update may be applied by comparing its target version with the
 * installed version, each given as three dash-separated parts. The setters parse as soon as Ant
 * sets each attribute, so a malformed string fails during configuration, and execute needs both
 * set. The build fails when the first two parts differ or when the target's third part is
 * numerically lower. An equal third part only logs that the update is being run again.
 */
package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VerifyMLReadiness extends Task {

  private static final String VERSION = "$Id: VerifyMLReadiness.java 188565 2016-04-20 13:35:42Z JohnRoe $";
  private String preUpgradeVersion;
  private String preUpgradeMajorMinor;
  private String[] preUpgradeVersionArray;
  private String postUpgradeVersion;
  private String postUpgradeMajorMinor;
  private String[] postUpgradeVersionArray;
  protected static final int UPGRADING_TO_NEWER_PATCH = 1;
  protected static final int UPGRADING_TO_OLDER_PATCH = -1;
  protected static final int UPGRADING_TO_SAME_PATCH = 0;

  public void execute() throws BuildException {

    if(!isSameMajorMinorVersion())
      logAndThrowException("This Pega distribution requires an existing installation of " + postUpgradeMajorMinor +
              ", but the existing installation is " + preUpgradeMajorMinor + ".");

    // Example: current "7-1-8" and mlVersion "7-1-9" compare 9 with 8, giving
    // UPGRADING_TO_NEWER_PATCH, which falls to default.
    switch(comparePatchVersions()) {
      case UPGRADING_TO_OLDER_PATCH:
        logAndThrowException("A later distribution has already been applied to this system: " + preUpgradeVersion);
        break;
      case UPGRADING_TO_SAME_PATCH:
        getProject().log("This Pega version has already been applied. Re-running update to " + postUpgradeVersion);
        break;
      default:
        getProject().log("System meets basic requirements for update to " + postUpgradeVersion);
        break;
    }
  }

  private void logAndThrowException(String errorMessage) {
    getProject().log(errorMessage);
    throw new BuildException(errorMessage);
  }

  /**
   * Third parts are compared as integers, so "10" is newer than "9"; a non-numeric part throws
   * NumberFormatException.
   */
  protected int comparePatchVersions() {
    final int fromML = Integer.parseInt(preUpgradeVersionArray[2]);
    final int toML = Integer.parseInt(postUpgradeVersionArray[2]);
    if (toML > fromML)
      return UPGRADING_TO_NEWER_PATCH;
    else if (toML < fromML)
      return UPGRADING_TO_OLDER_PATCH;
    else
      return UPGRADING_TO_SAME_PATCH;
  }

  /**
   * First and second parts are compared as strings, so "07" and "7" count as different.
   */
  protected boolean isSameMajorMinorVersion() {
    return preUpgradeVersionArray[0].equals(postUpgradeVersionArray[0]) &&
            preUpgradeVersionArray[1].equals(postUpgradeVersionArray[1]);
  }

  public void setCurrentVersion(String currentVersion) {
    this.preUpgradeVersion = currentVersion;
    populateCurrentInfo(currentVersion);
  }

  public void setMlVersion(String mlVersion) {
    this.postUpgradeVersion = mlVersion;
    populateMLInfo(mlVersion);
  }

  private void populateMLInfo(String version) {
    postUpgradeVersionArray = parseVersionString(version);
    postUpgradeMajorMinor = postUpgradeVersionArray[0] + "-" + postUpgradeVersionArray[1];
  }

  private void populateCurrentInfo(String version) {
    preUpgradeVersionArray = parseVersionString(version);
    preUpgradeMajorMinor = preUpgradeVersionArray[0] + "-" + preUpgradeVersionArray[1];
  }

  /**
   * "7-1-9" splits into ["7","1","9"]. "7.1.9" gives one part and "7-1-" gives two, since split
   * drops trailing empty strings; both throw.
   */
  private String[] parseVersionString(String aVersionString) {

    aVersionString = aVersionString.trim();
    final String[] versionArray = aVersionString.split("-");

    if (versionArray.length != 3)
      throw new BuildException("Invalid version string: " + aVersionString);

    return versionArray;
  }
}
