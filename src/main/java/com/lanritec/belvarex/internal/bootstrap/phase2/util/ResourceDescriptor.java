package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import java.sql.Timestamp;

/**
 * A ResourceDescriptor describes a class in a jar.
 */
public interface ResourceDescriptor 
{
  public static final String VERSION = "$Id: ResourceDescriptor.java 28668 2012-06-04 10:41:17Z devuser3 $";

	/**
	 * Get the jar name
	 * @return	The jar name
	 */
	public String getJar();
	
	/**
	 * Get the java package *with* slashes, i.e. <br><code>"java/util"</code>,
	 * not <code>"java.util"</code>
	 * @return	The java package
	 */
	public String getPackage();
	
	/**
	 * Get the java class name *without* extension, i.e. <br><code>"String"</code>,
	 * not <code>"String.class"</code>
	 * @return The class name
	 */
	public String getClassName();
	
	/**
	 * Get the custom version information
	 * @return	The version info
	 */
	public String getVersionInfo();
	
	/**
	 * Get the SHA1 hash over the file contents
	 * @return	The hash
	 */
	public String getSHA1Hash();

	/**
	 * The last modified time, as recorded in the database.
	 * @return	The last modified time
	 */
	public Timestamp getLastModified();

	/**
	 * Get the codeset
	 * @return	The codeset
	 */
	public String getCodeset();

	/**
	 * Get the codeset version
	 * @return	The codeset version
	 */
	public String getCodesetVersion();

	/**
	 * Get the patch date
	 * @return	The patch date
	 */
	public Timestamp getPatchdate();
	
	/**
	 * Get the state
	 * @return	The state
	 */
	public int getState();
	
	/**
	 * True when jar, package and class name match; code set, version and patch date are not
	 * compared.
	 */
	boolean isSameFile(ResourceDescriptor theOtherDescriptor);

}
