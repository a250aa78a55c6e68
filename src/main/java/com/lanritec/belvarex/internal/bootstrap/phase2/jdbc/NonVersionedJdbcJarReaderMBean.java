/*
 * Management interface through which NonVersionedJdbcJarReader exposes package presence checks and
 * entry URL lookups, returned as strings, either by best match for a usage and class name or by
 * jar, package and class.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.pub.PRBootstrapIOException;

/**
 * Interface for exported functionality of NonVersionedJdbcJarReader.
 */
public interface NonVersionedJdbcJarReaderMBean
{
    static final String VERSION = "$Id: NonVersionedJdbcJarReaderMBean.java 2971 2010-02-12 22:25:19Z AuthorE $";

    /**
     * Mbean wrapper for JdbcJarReader.isPackagePresent.
     */
    boolean isPackagePresent(String packageName) throws PRBootstrapIOException;

    String getURLOfBestEntry(int usage,
                             String className);

    String getURLOfEntry(String jar,
                         String pkg,
                         String className);
}
