/*
 * Parses a version string of up to three numeric fields into major, minor and patch, filling
 * missing fields with zero. Versions are ordered field by field. Dots and dashes both separate
 * fields, so "1.2-3" equals "1.2.3".
 */
package com.lanritec.belvarex.util.anttasks.condition.versioncomparison;

import java.util.Arrays;

public class Version implements Comparable<Version>
{	
	private static final String VERSION = "$Id: Version.java 191504 2016-05-06 16:37:49Z builduser $";
	
	private static final int MAX_VERSION_LENGTH = 3;
	
	private Integer major;
	private Integer minor;
	private Integer patch;
	
	public Version(String version)
	{			
		if ( version == null || version.isEmpty() )
		{
			throw new IllegalArgumentException( "Version cannot be null or empty" ); 
		}

		// Trace: "4.10" becomes "4-10", splits to [4, 10] and yields 4.10.0. String.split drops
		// trailing empty strings, so "4." parses as 4.0.0, while an inner empty field, as in
		// "4..1", reaches parseInt and fails.
		String[] versionArray = version.replaceAll("\\.", "-").split("-");
		
		validateVersionArray(versionArray);
		
		major = parseMajor(versionArray);
		minor = parseMinor(versionArray);
		patch = parsePatch(versionArray);
	}
	
	private void validateVersionArray( String[] version )
	{
		if( version.length > MAX_VERSION_LENGTH )
		{
			throw new IllegalArgumentException( "Invalid version specified, too many fields: " + Arrays.toString( version ) );
		}
	}
	
	private int parseMajor(String[] version)
	{
		return Integer.parseInt(version[0]);
	}
	
	private int parseMinor(String[] version)
	{
		if(version.length >= 2)
		{
			return Integer.parseInt(version[1]);
		}
		
		return 0;
	}
	
	private int parsePatch(String[] version)
	{
		if(version.length == 3)
		{
			return Integer.parseInt(version[2]);
		}
		
		return 0;
	}
	
	public Integer getMajor()
	{
		return major;
	}
	
	public Integer getMinor()
	{
		return minor;
	}
	
	public Integer getPatch()
	{
		return patch;
	}
	
	@Override
	public int compareTo(Version rightOp)
	{
		// Fields compare as integers rather than text, so 1.10.0 sorts after 1.9.0.
		int result = this.getMajor().compareTo(rightOp.getMajor());
		if(result != 0)
		{
			return result;
		}
		
		result = this.getMinor().compareTo(rightOp.getMinor());
		if(result != 0)
		{
			return result;
		}
		
		return this.getPatch().compareTo(rightOp.getPatch());
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof Version))
		{
			return false;
		}
		
		if (object == this) 
		{
			return true;
        }
		
		Version rightOp = (Version) object;
		
        return this.getMajor().equals(rightOp.getMajor()) &&
        			 this.getMinor().equals(rightOp.getMinor()) &&
        			 this.getPatch().equals(rightOp.getPatch());
	}
	
	@Override
	public int hashCode()
	{
		int prime = 73;
		int hash = 13;
		
		// Integer hash codes equal their values, so 1.2.3 hashes to 73 * 13 + 6 = 955; because the
		// fields are summed, 3.2.1 gets the same hash, while equal versions always hash alike.
		hash = prime * hash + major.hashCode() + minor.hashCode() + patch.hashCode();
		return hash;
	}
}
