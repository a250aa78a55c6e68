package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A JdbcJarReader provides read-only access to a database table containing
 * the Java archive (JAR) binary content of a rule application.
 * </p>
 *
 * <p>Only jars containing generated software appear in the DB table, stored
 * under an unversioned name, e.g., "prgenclasses.jar".
 * </p>
 *
 * <p>To obtain the URL for an entry, only the class name is supplied;
 * the jar name is determined internally. To determine if a
 * package exists within the DB-stored JARs, <code>isPackagePresent</code>
 * is called with the package name.
 * </p>
 *
 * <p>
 * If the specification of the database table you provide is unacceptable, this
 * instance will behave as if there were no tables available.
 * </p>
 */
public interface JdbcJarReader
{
    static final String VERSION = "$Id: JdbcJarReader.java 148554 2015-08-12 16:03:40Z AuthorA $";

    /**
     * Unversioned jar names under which generated classes and generated Java source are stored in
     * the table.
     */
    static final String gGenClassesJarName = "prgenclasses.jar";
    static final String gGenJavaJarName = "prgenjava.jar";

    /**
     * Check whether a given package exists in one of the jars in the database.
     * @param packageName the directory-delimited name of the package, a la
     <code>com/acme/package</code>
     * @return true if a jar containing the given package is present
     * @throws PRBootstrapIOException returns a wrapped SQLException
     */
    public boolean isPackagePresent(String packageName) throws PRBootstrapIOException;

    /**
     * Determines whether the table is usable. When usable, this reader can
     * (theoretically) retrieve elements from the table for correct assembler version hash.
     *
     * @return true if the table is usable.
     */
    public boolean isUsable( );

    /**
     * Find all entries with the provided jar and package names. Also takes and uses
     * the assembler version hash as set in setAssemblerHash()
     * 
     * @param jar the jar name to search, or null for all available jars
     * @param pkg the directory-delimited package name, or null for all available packages
     * @return a list of URLs of the matching entries
     * @throws PRBootstrapIOException if the data underlying the list could not be retrieved
     * from the table
     */
    public List<URL> listEntries(String jar, String pkg) throws PRBootstrapIOException;


    /**
     * Reads the best entry for the given class name and usage.
     */
    ResourceEntry readBestEntry(int usage, String className) throws PRBootstrapIOException;

    /**
     * @param usage either <code>PRBootstrapClassLoader.USAGE_RUNTIME</code>,
     * <code>PRBootstrapClassLoader.USAGE_ASSEMBLY</code>
     * <code>PRBootstrapClassLoader.USAGE_DEBUG</code>,
     * <code>JdbcJarReader.CLASSES_ONLY</code> or <code>JdbcJarReader.JAVA_ONLY</code>
     */
    ResourceEntry readBestEntry(int usage, String className, boolean obfuscated)
        throws PRBootstrapIOException;


    /**
     * Returns the URLs of every entry matching the class name for the given usage; implementations
     * may refuse this operation outright.
     */
    List<URL> getAllEntries(int usage, String className) throws PRBootstrapIOException;

    public void shutdown();

    /**
     * Reads one entry addressed directly by jar, directory-delimited package and class name.
     */
    public ResourceEntry readEntry(String jar, String pckg, String name)
        throws PRBootstrapIOException;

    /**
     * Entries are looked up under this hash, so it has to be set before any read or list call.
     */
    public void setAssemblerHash(String hash);

    /**
     * Maps each code set name to the version this reader uses for it.
     */
    public abstract Map<String,String> getCodeSetVersionsMap();
    
    public String getTableName();

    public String getSchemaName();

    /**
     * Wraps raw entry bytes and their last-modified time as a resource entry; a URL is derived
     * from the jar and package names, so a malformed one is reported here.
     */
    public ResourceEntry createResourceEntry(long lastmod, byte[] bytes, String jarName,  String pkgName)
        throws MalformedURLException;
    
    /**
     * A cheap pre-check; a true result does not guarantee that the resource exists.
     */
    public boolean isResourcePotentiallyOnPath(final String resourcePath);

    public void setRetryJunit(boolean retry);

    public int getRetriedConnectionFailureCount();
}
