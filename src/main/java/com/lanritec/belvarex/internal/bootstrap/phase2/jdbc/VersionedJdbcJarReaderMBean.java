/*
 * Declares lookups over jar contents: entry URLs by jar and package or by lookup type, a
 * package-presence check, and the jar holding a class.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.pub.PRBootstrapIOException;

public interface VersionedJdbcJarReaderMBean {
	
	public static final String VERSION = "$Id: VersionedJdbcJarReaderMBean.java 2971 2010-02-12 22:25:19Z jdoe $";

	public String getURLOfEntry(String jarName, String packageName, String name);
	public String getURLOfBestEntry(int lookupType, String name);
	public boolean isPackagePresent(String packageName) throws PRBootstrapIOException;
	public String findJarForClassName(String className);
}
