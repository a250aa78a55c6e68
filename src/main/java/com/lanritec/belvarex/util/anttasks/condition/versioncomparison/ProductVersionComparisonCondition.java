/*
 * Evaluates, as an Ant condition, how one version relates to another. The two string setters parse
 * their input into Version objects, and the compare type picks which sign of compareTo counts as
 * true. eval checks that all three settings are present before comparing. Parse errors surface
 * from the setters as BuildException, not later in eval.
 */
package com.lanritec.belvarex.util.anttasks.condition.versioncomparison;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.condition.Condition;

public class ProductVersionComparisonCondition implements Condition
{
	private static final String VERSION = "$Id: ProductVersionComparisonCondition.java 191504 2016-05-06 16:37:49Z builduser $";
	
	public static enum CompareType {LESS, EQUAL, GREATER};
	
	private com.lanritec.belvarex.util.anttasks.condition.versioncomparison.Version version;
	private com.lanritec.belvarex.util.anttasks.condition.versioncomparison.Version compareToVersion;
	private CompareType compareType;
	
     
	public boolean eval() throws BuildException
	{
		validate();
		
		int result = version.compareTo(compareToVersion);
				
		if(CompareType.LESS.equals(this.compareType))
		{
			return result < 0;
		}
		
		else if(CompareType.EQUAL.equals(this.compareType))
		{
			return result == 0;
		}
		
		// Any type other than LESS or EQUAL lands here, so GREATER is the fallback; for 2.0
		// against 1.9 the result is positive and this returns true.
		return result > 0;
	}
	
	private void validate()
	{
		if(this.version == null)
		{
			throw new BuildException("'version' is a required field");
		}
		
		if(this.compareToVersion == null)
		{
			throw new BuildException("'compareToVersion' is a required field");
		}
		
		if(this.compareType == null)
		{
			throw new BuildException("'compareType' is a required field");
		}
	}
	public void setVersion(String version)
	{
		try
		{
			this.version = new com.lanritec.belvarex.util.anttasks.condition.versioncomparison.Version(version);
		}
		catch (IllegalArgumentException ex)
        {
			// Version reports non-numeric fields through Integer.parseInt, whose
			// NumberFormatException is an IllegalArgumentException, so input such as "1.x" is
			// wrapped here too.
			throw new BuildException("Invalid version: " + version, ex);
        }
	}
	
	public void setCompareToVersion(String compareToVersion)
	{
		try
		{
			this.compareToVersion = new com.lanritec.belvarex.util.anttasks.condition.versioncomparison.Version(compareToVersion);
		}
		catch(IllegalArgumentException ex)
		{
			throw new BuildException("Invalid compareToVersion: " + compareToVersion, ex);
		}
	}
	
	public ProductVersionComparisonCondition withCompareType(CompareType compareType)
	{
		this.compareType = compareType;
		return this;
	}
	
	public void setCompareType(String compareType)
	{
		try
		{
			// Upper-casing lets build files write "less" or "Greater"; any name outside the three
			// constants fails valueOf and is rethrown as a BuildException.
			this.compareType = CompareType.valueOf(compareType.toUpperCase());
		}
		catch (IllegalArgumentException ex)
        {
			throw new BuildException("Invalid compareType: " + compareType, ex);
        }
	}
}
