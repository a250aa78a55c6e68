/*
 * Checks in Ant that a build's version is compatible with the installed version before a reversal
 * runs. Both versions must be set as "a-b-c" strings before execute, and each is split into three
 * trimmed parts. The first two parts must match exactly, and the third parts must map to the same
 * value under integer halving. Any mismatch is logged and then fails the build with a
 * BuildException.
 */
package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VerifyMLReversalReadiness extends Task 
{
	private static final String VERSION = "$Id: VerifyMLReversalReadiness.java 102358 2014-08-26 07:00:03Z JaneDoe $"; 


	private String currentVersion, buildVersion;
	public boolean debug = false;
	
	public void execute()  throws BuildException
	{
		verifyVersionOfDistributionImage();
		getProject().log("System meets basic requirements for reverse operation ");
	}
	
	private void verifyVersionOfDistributionImage() throws BuildException
	{
		String[] currentVersionArray = parseVersionString(currentVersion);
		String[] buildVersionArray = parseVersionString(buildVersion);
		
		// The third part n maps to (n-1)/2 using int division, so the pairs 1-2, 3-4 and 5-6 each
		// share one value. For example, 3 and 4 both give 1 and pass, while 4 and 5 give 1 and 2
		// and fail. A third part that is not numeric makes parseInt throw NumberFormatException.
		int currentML = (int) Math.floor((Integer.parseInt(currentVersionArray[2])-1) / 2);
		int distributionImage = (int) Math.floor((Integer.parseInt(buildVersionArray[2])-1) / 2);
		
		if(!currentVersionArray[0].equals(buildVersionArray[0]) || !currentVersionArray[1].equals(buildVersionArray[1]) ||
				(currentML != distributionImage))
		{
			getProject().log("This Reversal requires distribution image of " + currentVersion + ", but found " + buildVersion);
			throw new BuildException("This Reversal requires distribution image of " + currentVersion + ", but found " + buildVersion);
		}
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
	public boolean getDebug() { return debug; }
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case. Every other value,
	 * including null, turns debug output off.
	 */
	public void setDebug(String debug) { this.debug = Boolean.parseBoolean(debug); }

	private String[] parseVersionString(String aVersionString)
	{
		if (debug) 
      getProject().log("Parsing version " + aVersionString);
    aVersionString = aVersionString.trim();
    // String.split drops trailing empty parts, so "1-2-" gives two parts and is rejected.
    // "1-2-3-4" gives four parts and is rejected too.
    String[] versionArray = aVersionString.split("-");
    if(versionArray.length != 3)
    	throw new BuildException("Invalid version string: " + aVersionString);
    for(int i = 0; i < versionArray.length; i++)
    	versionArray[i] = versionArray[i].trim();
    if (debug) 
      getProject().log("Major: " + versionArray[0] + " Minor:" + versionArray[1] + " Patch:" + versionArray[2]);
    return versionArray;
	}
}
