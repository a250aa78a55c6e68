package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 *
 * This is a versioned lookup table wrapper used to look at multiple assembler version rows
 * and decide at runtime which version to use.
 *
 */
public class VersionedJdbcJarReader
extends  AbstractJdbcJarReader
implements  VersionedJdbcJarReaderMBean {
    private static final String VERSION
        = "$Id: VersionedJdbcJarReader.java 188551 2016-04-20 12:55:54Z builduser $"; //$NON-NLS-1$

    /*---------------------------------------------------------------------------------------------
      Class Data
      -------------------------------------------------------------------------------------------*/

    /**
     * The order of these prefixes is important. This is the order they are searched so that high
     * ranking prefixes in this array are searched before lower ranked prefixes.
     */
    static final String[] gSortedPrefixes = {
        "boot/", //$NON-NLS-1$
        "base/java8/", "base/java7/", "base/java6/", "base/java5/", "base/", //$NON-NLS-1$
        "java8/", "java7/", "java6/", "java5/" //$NON-NLS-1$
    };

    /**
     * This array is used for the case where the patch dates are identical and the jar is located
     * in the java* or base/java* directory. The entries are ordered from the highest to the lowest
     * supported version of Java.
     */
    static final String[] gJavaVersionsForClasses;
    static final String[] gJavaVersionsForClassesDelimited;

    static {
        String[] versions;
        String[] delimitedVersions;
        int highestDetectedVersion = 0;

        // Detect the highest Java version by probing for classes introduced in each release
        try {
            Class.forName("java.lang.Void"); //$NON-NLS-1$
            highestDetectedVersion = 1;
            Class.forName("java.lang.ThreadLocal"); //$NON-NLS-1$
            highestDetectedVersion = 2;
            Class.forName("java.lang.StrictMath"); //$NON-NLS-1$
            highestDetectedVersion = 3;
            Class.forName("java.lang.CharSequence"); //$NON-NLS-1$
            highestDetectedVersion = 4;
            Class.forName("java.lang.management.ThreadInfo"); //$NON-NLS-1$
            highestDetectedVersion = 5;
            Class.forName("java.lang.management.LockInfo"); //$NON-NLS-1$
            highestDetectedVersion = 6;
            Class.forName("java.util.Objects");  //$NON-NLS-1$
            highestDetectedVersion = 7;
            Class.forName("java.util.PrimitiveIterator"); //$NON-NLS-1$
            highestDetectedVersion = 8;
        } catch (Throwable t) {
            // The last detected version is kept
        }

        // Only Java 6 and later have version directories. Higher versions list every lower
        // supported directory too, from the highest down, so that a lower index means a newer
        // Java.
        switch (highestDetectedVersion) {
            case 6:
                versions = new String[]{"java6"}; //$NON-NLS-1$
                delimitedVersions = new String[]{"/java6/"}; //$NON-NLS-1$
                break;
            case 7:
                versions = new String[]{"java7", "java6"}; //$NON-NLS-1$ //$NON-NLS-2$
                delimitedVersions = new String[]{"/java7/", "/java6/"}; //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case 8:
                versions = new String[]{"java8", "java7", "java6"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                delimitedVersions = new String[]{"/java8/", "/java7/", "/java6/"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                break;
            case 0:
                //Fall through
            case 1:
                //Fall through
            case 2:
                //Fall through
            case 3:
                //Fall through
            case 4:
                //Fall through
            case 5:
            default:
                // No version-specific directories are supported below Java 6
                versions = new String[]{};
                delimitedVersions = new String[]{};
                break;
        }
        gJavaVersionsForClasses = versions;
        gJavaVersionsForClassesDelimited = delimitedVersions;
    }

    /**
     * This is a private class for usage by our name resolution cache. It simply stores the name
     * of a file and the name of a codeset / codeset version for use in case the class is requested
     * again after the identification step.
     *
     */
    private static class CacheEntry
    implements  Comparable {

        protected final String mCodesetVersion;
        protected final Timestamp mPatchDate;
        protected final String mJarName;
        protected final String mCodeset;

        CacheEntry(String aJarName, String aCodeset, String aVersion, Timestamp aPatch) {
            mCodesetVersion = aVersion;
            mPatchDate = aPatch;
            mJarName = aJarName;
            mCodeset = aCodeset;
        }

        /**
         * Comparable.compareTo implementation. CacheEntries are sorted by:
         * <ul>
         * <li> patch date
         * <ul>
         * <li> highest patch date sorts first
         * </ul><li> directory
         * <ul>
         * <li> jars in a directory sort before top-level jars
         * <li> next is the prefix ranking in gSortedPrefixes
         * <li> java* and base/java* jars sort by the highest supported Java version
         * <li> ties fall back on the jar name
         * </ul></li> </ul>
         *
         * @param o the object to compare
         */
        public int compareTo(Object o) {

            // Entries with the same jar name and patch date are equal, so they rank as ties,
            // whatever their codeset or version.
            if (this.equals(o)) {
              return 0;
            }

            CacheEntry compEntry = ( CacheEntry )o;

            Timestamp compPatchTime = compEntry.mPatchDate;
            // A negative result means this entry takes precedence. The patch ranking is negated so
            // that the later patch date sorts first.
            int patchRanking = mPatchDate.compareTo(compPatchTime);
            if (patchRanking != 0) {
              return -1 * patchRanking;
            }

            // Next, we base order on the directory of the jar, collating on the highest
            // detectable version of java.

            String compJarName = compEntry.mJarName;
            // A jar name without a slash is a top-level jar. Any jar inside a directory outranks
            // it.
            int thisSlashIndex = this.mJarName.lastIndexOf('/');
            int compSlashIndex = compJarName.lastIndexOf('/');

            if (thisSlashIndex == -1) {
                if (compSlashIndex == -1) {
                    // Both are at top level, fall back on name
                    return this.mJarName.compareTo(compJarName);
                } else {
                    // We are at top level and comp is not, we sort after it
                    return 1;
                }
            } else {
                if (compSlashIndex == -1) {
                    // Comp is at top level and we are not, we sort first
                    return -1;
                }
            }

            // A jar that matches no prefix keeps Integer.MAX_VALUE, so it ranks below every listed
            // prefix. The ranks are only 0 to 9, so the subtraction below cannot overflow.
            int thisRank = Integer.MAX_VALUE;
            int compRank = Integer.MAX_VALUE;
            int i = 0;
            // The first matching prefix wins, so the more specific "base/javaN/" entries must stay
            // ahead of "base/" in gSortedPrefixes.
            for (i = 0; i < gSortedPrefixes.length; i++) {
              if (this.mJarName.startsWith(gSortedPrefixes[ i ])) {
                thisRank = i;
                break;
              }
            }
            for (i = 0; i < gSortedPrefixes.length; i++) {
              if (compJarName.startsWith(gSortedPrefixes[ i ])) {
                compRank = i;
                break;
              }
            }

            if (thisRank == compRank) {
                // Both share the same prefix rank, fall back on name
                return this.mJarName.compareTo(compJarName);
            } else {
                // Here the names start with the bare version directory, as in "java8/x.jar", so a
                // startsWith test against "java8" is enough.
                if (this.mJarName.startsWith("java") && compJarName.startsWith("java")) { //$NON-NLS-1$ //$NON-NLS-2$
                    int thisVersion = -1;
                    int compVersion = -1;
                    // An index into gJavaVersionsForClasses, where 0 is the highest Java version
                    // this runtime supports. A value of -1 means the directory is not usable on
                    // this runtime, for example "java8/" under Java 7.
                    for (i = 0; i < gJavaVersionsForClasses.length; i++) {
                        if (this.mJarName.startsWith(gJavaVersionsForClasses[i])) {
                            thisVersion = i;
                            break;
                        }
                    }
                    for (i = 0; i < gJavaVersionsForClasses.length; i++) {
                        if (compJarName.startsWith(gJavaVersionsForClasses[ i ])) {
                            compVersion = i;
                            break;
                        }
                    }

                    if (thisVersion == -1) {
                        if (compVersion == -1) {
                            // Neither matches a supported Java version, fall back on name
                            return this.mJarName.compareTo(compJarName);
                        } else {
                            // The compare value wins cause we don't match a supported java version
                            return 1;
                        }
                    } else {
                        if (compVersion == -1) {
                            // This is the only one defined, we win
                            return -1;
                        } else {
                            // A lower index means a higher supported Java version
                            return thisVersion - compVersion;
                        }
                    }
                } else if (this.mJarName.startsWith("base/java") && compJarName.startsWith("base/java")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // The version sits after the "base/" segment, so the delimited form is
                    // searched anywhere in the name. For example, "base/java7/a.jar" contains
                    // "/java7/".
                    int thisVersion = -1;
                    int compVersion = -1;
                    for (i = 0; i < gJavaVersionsForClassesDelimited.length; i++) {
                        if (this.mJarName.indexOf(gJavaVersionsForClassesDelimited[ i ]) > -1) {
                            thisVersion = i;
                            break;
                        }
                    }
                    for (i = 0; i < gJavaVersionsForClassesDelimited.length; i++) {
                        if (compJarName.indexOf(gJavaVersionsForClassesDelimited[ i ]) > -1) {
                            compVersion = i;
                            break;
                        }
                    }

                    if (thisVersion == -1) {
                        if (compVersion == -1) {
                            return this.mJarName.compareTo(compJarName);
                        } else {
                            // The compare value wins cause it has a matching version and this one does not
                            return 1;
                        }
                    } else {
                        if (compVersion == -1) {
                            // This is the only one defined, we win
                            return -1;
                        } else {
                            // A lower index means a higher supported Java version
                            return thisVersion - compVersion;
                        }
                    }

                } else {
                    // Otherwise order by the relative prefix rank
                    return thisRank - compRank;
                }
            }
      }

      /**
       * Overridden to enforce CacheEntry value semantics.
       *
       * @see Object#equals(Object)
       */
      public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CacheEntry) {
            CacheEntry comparator = ( CacheEntry )obj;
            return mJarName.equals(comparator.mJarName)
                   && mPatchDate.equals(comparator.mPatchDate);
        }
        return false;
    }

    /**
     * Overridden to enforce value semantics.
     *
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal entries always hash alike.
        return (mJarName + mPatchDate.getTime()).hashCode();
      }
    }

    // MBean field
    private static Set<String> gKnownClassLoadablePackages = new HashSet<>();

    /*---------------------------------------------------------------------------------------------
      Class Constants
      -------------------------------------------------------------------------------------------*/

    private static final String JAR_DELIM = "!/"; //$NON-NLS-1$

    /*---------------------------------------------------------------------------------------------
      Instance Data
      -------------------------------------------------------------------------------------------*/

    /* STMT_VERIFY_CONNECTION is used to detect a valid database connection */
    private final String STMT_VERIFY_CONNECTION;
    /* STMT_LIST_ALL_CLASSES is used to get a complete listing of all classes */
    private final String STMT_LIST_ALL_CLASSES;
    /* STMT_READCLASS is used to read a class's binary */
    private final String STMT_READCLASS;

    /* This member is used to decide if this reader was able to connect to the database.
     * It is set to false if the table does not exist.
     */
    private final boolean mIsUsable;
    /* This member is a java.sql.Types value denoting the InputStream type we should create to read
     * the class data. It is determined from the column metadata of a test query against the database.
     */
    private final int mStreamType;
    private final Set mPackageCache;
    private final Map<String, CacheEntry> mClassCache;
    private final Map<String, List<CacheEntry>> mResourceCache;

    /**
     * Map of codeset name to VersionSpecification used when performing lookups.
     */
    private final Map<String, VersionSpecification> mCodesetVersions;

    /* STMT_READ_EXTRACT_RESOURCES is used to build a list of all the jars which have been detected
     * to host a requested name.
     */
    private final String STMT_READ_EXTRACT_RESOURCES;

    /**
     * The codeset version and the latest patch date to accept for one codeset. Rows with a later
     * patch date are ignored by the listing query.
     */
    private static class VersionSpecification {
        protected final String mCodesetVersion;
        protected final Timestamp mPatchTime;

        public VersionSpecification(String aCodesetVersion, Timestamp aPatchTime) {
            mCodesetVersion = aCodesetVersion;
            mPatchTime = aPatchTime;
        }

        public String toString() {
            return mCodesetVersion + '@' + mPatchTime.toString();
        }
    }

    public VersionedJdbcJarReader(DataSource aDataSource,
                                  PegaJdbcURLHandler aHandler,
                                  String aSchemaName,
                                  String aTableName,
                                  Map aCodesetVersions,
                                  Map aPatchDates) {
        super(aDataSource, aSchemaName, aTableName, aHandler, false);

        int streamType = 0;
        boolean usable = false;

        // The binds below use values that can never match, so the query returns no rows. It still
        // proves that the table and all its columns exist, and it yields result-set metadata.
        STMT_VERIFY_CONNECTION =
                String.format("select pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzmoduleversion, " //$NON-NLS-1$
                              + "pzstate, pzbinarycontent from %s where pzpackage = ? and pzclass = ? and pzjar = ? and " //$NON-NLS-1$
                              + "pzcodeset = ? and pzcodesetversion = ? and pzpatchdate = ?", //$NON-NLS-1$
                              mQualifiedTableName);

        // Make a test query to see what kind of binary data is supported
        Connection theConnection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            theConnection = getConnection();
            ps = theConnection.prepareStatement(STMT_VERIFY_CONNECTION);
            // Note the class doesn't matter
            ps.setString(1, "*nosuch*"); //$NON-NLS-1$
            ps.setString(2, "*nosuch*"); //$NON-NLS-1$
            ps.setString(3, "*nosuch*"); //$NON-NLS-1$
            ps.setString(4, "*nosuch*"); //$NON-NLS-1$
            ps.setString(5, "*nosuch*"); //$NON-NLS-1$
            ps.setTimestamp(6, new Timestamp(0));
            rs = ps.executeQuery();
            // OK, we made the full query, so check the stream column type
            ResultSetMetaData rsmd = rs.getMetaData();
            // The column type taken from the metadata selects the stream type used later to read
            // content. A SQLException before this point leaves the reader unusable.
            streamType = rsmd.getColumnType(8);
            usable = true;
        }
        catch (SQLException se) {
            // Couldn't execute the statement, reflect this with just USABLE false
            System.out.println("Warn - VersionedJdbcJarReader - unable to load classes from the database: " //$NON-NLS-1$
                               + se.getLocalizedMessage());
        }

        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException se) {
                    // Ignored
                }
            }

            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException se) {
                    // Ignored
                }
            }

            if (theConnection != null) {
                try {
                    theConnection.close();
                }
                catch (SQLException se) {
                    // Ignored
                }
            }
        }

        this.mStreamType = streamType;

        // usable + mCodesetVersions means the map was built fine
        if (usable) {
            List<String> codeSetsToUpdate = Arrays.asList(
                    new String[]{"pegamkt","pegafw-channelservices","pegamkt3rdparty"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // This runs before the conversion, so that any change it makes to aCodesetVersions is
            // included in the specifications.
            updateCodeSetVersionsToLatestFromDB(aCodesetVersions, codeSetsToUpdate);

            // Convert them to specs
            Map specs = resolveVersionSpecifications(aCodesetVersions, aPatchDates);
            mCodesetVersions = (specs == null) ? null : Collections.unmodifiableMap(specs);
        } else {
            // Leave the CodesetVersions null as a marker
            mCodesetVersions = null;
        }

        if (mCodesetVersions != null) {
            // One parenthesized group is built per codeset, joined by "or". With two codesets the
            // clause is "((...) or (...))" and takes six parameters. createAllCaches binds them in
            // the iteration order of mCodesetVersions, so the map must not change between building
            // and binding.
            StringBuffer clauseBuffer = new StringBuffer(mCodesetVersions.size() * 48);
            clauseBuffer.append('(');
            for (int i = 0; i < mCodesetVersions.size(); i++) {
                // The "<=" accepts every row up to the chosen patch date. This lets older rows of
                // the same version take part in the ranking and the withdrawal pass.
                clauseBuffer.append("(pzcodeset = ? and pzcodesetversion = ? and pzpatchdate <= ?)"); //$NON-NLS-1$

                if (i + 1 < mCodesetVersions.size()) clauseBuffer.append(" or "); //$NON-NLS-1$

            }
            clauseBuffer.append(')');

            STMT_LIST_ALL_CLASSES =
                    String.format("select pzjar, pzpackage, pzclass, pzcodeset, pzcodesetversion, pzpatchdate, pzstate from %s where %s", //$NON-NLS-1$
                                  mQualifiedTableName, clauseBuffer.toString());
            STMT_READCLASS =
                    String.format("select pzlastmodified, pzbinarycontent" //$NON-NLS-1$
                                  + " from %s" //$NON-NLS-1$
                                  + " where (pzpackage = ?  or pzpackage = ?) and pzclass = ? and pzjar = ? and pzcodeset = ? and pzcodesetversion = ? and pzpatchdate = ?", //$NON-NLS-1$
                                  mQualifiedTableName);

            STMT_READ_EXTRACT_RESOURCES =
                    String.format("select pzjar, pzpackage, pzclass, pzlastmodified, pzstate from %s " //$NON-NLS-1$
                                  + "where pzpackage = ? and %s " //$NON-NLS-1$
                                  + "ORDER BY pzpatchdate", //$NON-NLS-1$
                                  mQualifiedTableName, clauseBuffer.toString());

            Object[] caches = null;
            if (usable) {
                // createAllCaches returns null only if a SQLException escapes before its result is
                // built. In that case the reader is marked unusable.
                caches = createAllCaches();
                if (caches == null) {
                    usable = false;
                }
            }

            if (caches != null) {
                mClassCache = Collections.unmodifiableMap((Map)caches[ 0 ]);
                mPackageCache = Collections.unmodifiableSet((Set)caches[ 1 ]);
                mResourceCache = Collections.unmodifiableMap((Map)caches[ 2 ]);
            } else {
                mClassCache = null;
                mPackageCache = null;
                mResourceCache = null;
            }
        } else {
            STMT_READ_EXTRACT_RESOURCES = null;
            STMT_LIST_ALL_CLASSES = null;
            STMT_READCLASS = null;
            mPackageCache = null;
            mClassCache = null;
            mResourceCache = null;
            usable = false;
        }

        this.mIsUsable = usable;
    }

    /**
     * Iterates over the map and determines the patch date for all codesets whose patch date is
     * not given, using the latest patch date in the database or the epoch if none is found.
     * Returns null if the database could not be queried.
     *
     * @param aCodesetVersions map of codeset name to codeset version
     * @param aPatchDates map of codeset name to patch date, may be null
     *
     * @return map of codeset name to VersionSpecification, or null on a database error
     */

    protected Map resolveVersionSpecifications(Map aCodesetVersions, Map aPatchDates) {
        final Map specifications = new HashMap(aCodesetVersions.size());

        Iterator it = aCodesetVersions.entrySet().iterator();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            while (it.hasNext()) {
                Map.Entry versionMapEntry = (Map.Entry)it.next();
                String codeset = (String)versionMapEntry.getKey();
                String version = (String)versionMapEntry.getValue();

                // An explicit patch date for a codeset wins. Otherwise the latest pzpatchdate for
                // that codeset and version is looked up.
                Timestamp patchDate = (aPatchDates == null) ? null : (Timestamp)aPatchDates.get(codeset);

                if (patchDate == null) {
                    // The connection and statement are opened only once, on the first codeset that
                    // needs a lookup, and are then reused for the rest.
                    if (connection == null) {
                        connection = getConnection();
                        ps =
                                connection.prepareStatement(String.format("select max(pzpatchdate) from %s where pzcodeset = ? and pzcodesetversion = ?", //$NON-NLS-1$
                                                                          mQualifiedTableName));
                    }

                    ps.setString(1, codeset);
                    ps.setString(2, version);
                    ps.execute();
                    rs = ps.getResultSet();
                    if (rs.next()) {
                        patchDate = rs.getTimestamp(1);
                    }

                    // max() returns a null row when no rows exist. The epoch is used instead so
                    // that later timestamp comparisons never see null.
                    if (patchDate == null) {
                        // We must at least have the default value, not just null
                        patchDate = new Timestamp(0);
                    }
                }
                specifications.put(codeset, new VersionSpecification(version, patchDate));
            }
        }
        catch (SQLException se) {
            System.out.println("Could not calculate the patch date for all codesets; " + se.getMessage()); //$NON-NLS-1$
            return null;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException se) {}
            }

            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException se) {}
            }

            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException se) {}
            }
        }

        return specifications;
    }

    /**
     * Both maps are changed in place. A state of 1 marks a withdrawal row.
     */
    private void putEntry(String key, CacheEntry entry, int state, Map<String, CacheEntry> classCacheMap, Map<String, CacheEntry> withdrawnClasses) {
        classCacheMap.put(key, entry);
        // If the state for this entry is withdrawn, remember this for later removal, since the
        // last action for a particular file cannot be detected from the list directly.

        if (state == 1) {
            withdrawnClasses.put(key, entry);
        }
    }

    private Object[] createAllCaches() {

        final Map<String, CacheEntry> withdrawnClasses = new HashMap<>(1024); // Size is for informational purposes
        final Map<String, List<CacheEntry>> withdrawnResources = new HashMap<>(1024); // Also informational
        final Map<String, CacheEntry> classCacheMap = new HashMap<>(32768); // Informational, this is a big table.
        final Map<String, List<CacheEntry>> resourceCacheMap = new HashMap<>(32768); // Informational for this table as well
        // Pool of shared instances for the strings and timestamps read from the database
        final Map opool = new HashMap(65536); // Informational, since this table has one too.

        Connection theConnection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            theConnection = getConnection();

            // Bind codeset, version and patch date for each clause of the statement
            ps = theConnection.prepareStatement(STMT_LIST_ALL_CLASSES);
            // This must iterate in the same order as the clause was built in the constructor.
            // There are three parameters per codeset: name, version and patch date.
            Iterator it = mCodesetVersions.entrySet().iterator();
            int psIdx = 1;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                VersionSpecification spec = (VersionSpecification)entry.getValue();
                ps.setString(psIdx++, (String)entry.getKey());
                ps.setString(psIdx++, spec.mCodesetVersion);
                ps.setTimestamp(psIdx++, spec.mPatchTime);
        }
            rs = ps.executeQuery();

            String jarName;
            String pkgName;
            String className;
            String codeset;
            String version;
            Timestamp patch;
            int state;
            while (rs.next()) {
                // Names and timestamps repeat across many rows. Pooling them shares a single
                // instance per value and keeps memory down for large tables.
                jarName = (String)pool(opool, rs.getString(1));
                pkgName = (String)pool(opool, rs.getString(2));
                className = (String)pool(opool, rs.getString(3));
                codeset = (String)pool(opool, rs.getString(4));
                version = (String)pool(opool, rs.getString(5));
                patch = (Timestamp)pool(opool, rs.getTimestamp(6));
                state = rs.getInt(7);

                // A null or blank package and an empty package are all treated as the default
                // package, so they produce the same qualified name.
                if (pkgName == null || pkgName.equals(" ")) { //$NON-NLS-1$
                    pkgName = (String)pool(opool, ""); // treat like the empty pzpackage if it's blank or null //$NON-NLS-1$
                }

                String qualifiedName = createQualifiedName(pkgName, className); //$NON-NLS-1$
                CacheEntry newEntry = new CacheEntry(jarName, codeset, version, patch);
                CacheEntry unknown = classCacheMap.get(qualifiedName);

                if (unknown == null) {
                    // Common Case
                    putEntry(qualifiedName, newEntry, state, classCacheMap, withdrawnClasses);
                } else {
                    // Less Common Case

                    int comparison = newEntry.compareTo(unknown);
                    if (comparison < 0) {
                        // The new entry takes precedence over the known one
                        putEntry(qualifiedName, newEntry, state, classCacheMap, withdrawnClasses);
                        // But we track it in case we need it
                        putEntry(unknown.mJarName + JAR_DELIM + qualifiedName, unknown, state, classCacheMap, withdrawnClasses);
                    } else if (comparison > 0) {
                        // The known entry keeps precedence
                        // But we track it in case we need it
                        putEntry(newEntry.mJarName + JAR_DELIM + qualifiedName, newEntry, state, classCacheMap, withdrawnClasses);
                    }
                }

                // File could exist by the same name in multiple jars
                if (!className.endsWith(".class")) { //$NON-NLS-1$

                    List<CacheEntry> entryList = resourceCacheMap.get(qualifiedName);
                    boolean canBeAdded = false;

                    if (entryList == null) {
                        entryList = new ArrayList();
                        resourceCacheMap.put(qualifiedName, entryList);
                        canBeAdded = true;
                    }

                    // Since there could be multiple resources with the same name from different jars,
                    // we must have a list. If we have multiple entries with the same name in one jar,
                    // we need only take the latest within that jar and chuck the rest.
                    Iterator<CacheEntry> oldIter = entryList.iterator();
                    while (oldIter.hasNext()) {
                        CacheEntry oldEntry = oldIter.next();
                        if (oldEntry.mJarName.equals(newEntry.mJarName)) {
                            // A row with a later patch date from the same jar replaces the older
                            // one. A row that is not later is not added.
                            if (newEntry.mPatchDate.compareTo(oldEntry.mPatchDate) > 0) {
                                oldIter.remove();
                                canBeAdded = true;
                            } else {
                                canBeAdded = false;
                            }
                        } else {
                            canBeAdded = true;
                        }
                    }

                    if (canBeAdded) {
                        entryList.add(newEntry);
                        if (state == 1) {

                            List<CacheEntry> withdrawnList = withdrawnResources.get(qualifiedName);
                            if (withdrawnList == null) {
                                withdrawnList = new ArrayList();
                                withdrawnResources.put(qualifiedName, withdrawnList);
                            }
                            withdrawnList.add(newEntry);
                        }
                    }
                }
            }
        }
        catch (SQLException sqle) {
            // An error here is printed and no caches are returned, so the reader is marked
            // unusable.
            sqle.printStackTrace();
            return null;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException se) {}
            }

            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException se) {}
            }

            if (theConnection != null) {
                try {
                    theConnection.close();
                }
                catch (SQLException se) {}
            }
        }

        // At this point, all classes have been processed, and we should now remove all CacheEntries
        // which exactly match the withdrawn set.

        // First the classes

        Iterator wit = withdrawnClasses.entrySet().iterator();
        while (wit.hasNext()) {
            Map.Entry entry = (Map.Entry)wit.next();
            String key = (String)entry.getKey();
            CacheEntry currentEntry = classCacheMap.get(key);
            // The withdrawn entry is dropped only if it is still the winner for its key. If a
            // later row replaced it, that row stays.
            if (currentEntry.equals(entry.getValue())) {
                // The current entry IS the withdrawn, remove it from the cache
                classCacheMap.remove(key);
            }
        }

        // Next, from the resources

        Iterator<String> rit = withdrawnResources.keySet().iterator();
        while (rit.hasNext()) {
            String qualifiedName = rit.next();
            List<CacheEntry> withdrawnList = withdrawnResources.get(qualifiedName);
            Iterator<CacheEntry> rentryIt = resourceCacheMap.get(qualifiedName).iterator();
            while (rentryIt.hasNext()) {
                CacheEntry rentry = rentryIt.next();
                // contains() uses CacheEntry.equals, which compares jar name and patch date.
                if (withdrawnList.contains(rentry)) {
                    rentryIt.remove();
                }
            }
        }

        // Build the package set from the known class names

        Iterator pit = classCacheMap.keySet().iterator();
        int last = -1;
        Set<String> explodedPackageSet = new HashSet<>(4096);
        while (pit.hasNext()) {
            String packageName = (String)pit.next();
            if (packageName.indexOf(JAR_DELIM) > -1) {
                // don't traverse the jar-qualified alternate entries
                continue;
            }
            // A class at the top level has no slash and adds no package. For "com/foo/Bar.class"
            // the dotted package "com.foo" is recorded, except under the java, org/w3c/dom and
            // org/xml/sax trees.
            if ((last = packageName.lastIndexOf('/')) > 0) {
                if (!(packageName.startsWith("java") || //$NON-NLS-1$
                          packageName.startsWith("org/w3c/dom") || //$NON-NLS-1$
                          packageName.startsWith("org/xml/sax"))) //$NON-NLS-1$
                {
                    gKnownClassLoadablePackages.add(packageName.substring(0, last).replace('/', '.')); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            // We could be a class in the normal package hierarchy, add the packages which are not
            // the default package
            while ((last = packageName.lastIndexOf('/')) > 0) {

                packageName = packageName.substring(0, last); // cutoff last
                if (explodedPackageSet.contains(packageName)) {
                    break;
                }
                explodedPackageSet.add((String)pool(opool, packageName));
            }
        }
        return new Object[]{ classCacheMap, explodedPackageSet, resourceCacheMap
        };

    }

    public static Set<String> getKnownClassLoadablePackages() {
        return Collections.unmodifiableSet(gKnownClassLoadablePackages);
    }

    /**
     * Returns the first instance seen that is equal to aObj, so equal values share one object.
     * Null passes through and is not stored.
     */
    private static Object pool(Map filterMap, Object aObj) {
        if (aObj != null) {
            if (!filterMap.containsKey(aObj)) {
                filterMap.put(aObj, aObj);
                return aObj;
            }
            return filterMap.get(aObj);
        }
        return null;
    }

    public String findJarForClassName(String aName) {
        if (mClassCache != null) {
            CacheEntry entry = mClassCache.get(aName);
            if (entry != null) {
                return entry.mJarName;
            }
        }
        return null;
    }

    public List<URL> getAllEntries(int aUsage, String aName)
        throws PRBootstrapIOException {

        if (!isUsable()) {
            return null;
        } else if (!isUsageSupported(aUsage)) {
            throw new IllegalArgumentException("This reader does not support the usage: " + aUsage); //$NON-NLS-1$
        }

        List<URL> resourceEntries = new ArrayList();

        List<CacheEntry> cacheEntries = mResourceCache.get(aName);

        if (cacheEntries == null) {
            return resourceEntries;
        }

        for (CacheEntry entry : cacheEntries) {
            String jarName = entry.mJarName;

            // Usage 0 accepts every jar. Usage 1 keeps only "boot/" jars. Usage 2 drops "base/"
            // jars. Usage 3 drops both "boot/" and "base/" jars. Any other usage returns no
            // entries.
            if (aUsage != 0) {
                boolean hasPrefixBoot = jarName.startsWith("boot/"); //$NON-NLS-1$
                boolean hasPrefixBase = jarName.startsWith("base/"); //$NON-NLS-1$

                if (aUsage == 3) {
                    if (hasPrefixBase || hasPrefixBoot) {
                        continue;
                    }
                } else if (aUsage == 2) {
                    if (hasPrefixBase) {
                        continue;
                    }
                } else if (aUsage == 1) {
                    if (!hasPrefixBoot) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            try {
                // Resource URLs have the form "/jar!/name".
                resourceEntries.add(mURLHandler.createURL(this, '/' + jarName + JAR_DELIM + aName));
            } catch (MalformedURLException mue) {
                System.err.println("Caught MalformedURLException while reading " + jarName + '!' + aName); //$NON-NLS-1$
                throw new PRBootstrapIOException("Caught MalformedURLException while reading " + jarName + '!' + aName, mue);
            }
        }
        return resourceEntries;
    }

    protected int getStreamType()
        {
        return(mStreamType);
        }

    protected boolean isPackageCached(String aPackageName) {
        if (mPackageCache != null) {
            return mPackageCache.contains(aPackageName);
        }
        return false;
    }

    public boolean isUsable()
        {
        return(mIsUsable);
        }

    protected PreparedStatement prepareIsPackagePresentStatement(Connection aConnection,
                                                                 String aPackageName)
        throws SQLException {

        // This is not supported by versioned readers
        throw new IllegalStateException(
                "Versioned table readers cannot be writable and do not support realtime package lookup"); //$NON-NLS-1$
    }

    protected PreparedStatement prepareReadEntryStatement(Connection aConnection,
                                                          String aJarName,
                                                          String aPackageName,
                                                          String aClassName)
        throws SQLException {

        if (mClassCache != null) {
            // Entries in the default package may be stored with a blank or an empty pzpackage
            String pkgOrBlank = null;
            String pkgOrEmpty = null;

            // A null, empty or blank package means the default package. Both stored forms are
            // bound into STMT_READCLASS.
            if (aPackageName == null || aPackageName.length() == 0 || aPackageName.equals(" ")) { //$NON-NLS-1$
                pkgOrBlank = " "; //$NON-NLS-1$
                pkgOrEmpty =  ""; //$NON-NLS-1$
            } else {
                pkgOrBlank = aPackageName;
                pkgOrEmpty = aPackageName;
            }

            CacheEntry entry = findCacheEntry(aJarName, pkgOrBlank, aClassName);

            // Without a cache entry, no statement is prepared and null is returned.
            if (entry != null) {
                PreparedStatement ps = aConnection.prepareStatement(STMT_READCLASS);
                ps.setString(1, pkgOrBlank);
                ps.setString(2, pkgOrEmpty);
                ps.setString(3, aClassName);
                ps.setString(4, aJarName);
                ps.setString(5, entry.mCodeset);
                ps.setString(6, entry.mCodesetVersion);
                ps.setTimestamp(7, entry.mPatchDate);
                return ps;
            } else {
                System.out.println(
                        "Resource " + createQualifiedName(aPackageName, aClassName) + " requested from a JAR " + aJarName + " " + // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
              "that is not on the classpath."); //$NON-NLS-1$
            }
        }

        return null;
    }

    /**
     * True only when both jar names are equal, or when both are null. A null on only one side does
     * not match.
     */
    private boolean isCacheEntryMatchingJar(CacheEntry entry, String aJarName) {
        return ((entry.mJarName == null || entry.mJarName.equals(aJarName)) &&
                    (aJarName == null || aJarName.equals(entry.mJarName)));
    }

    private CacheEntry findCacheEntry(String aJarName, String aPackageName, String aClassName) {
        String qualifiedName = createQualifiedName(aPackageName, aClassName);
        CacheEntry entry = mClassCache.get(qualifiedName);
        if (entry == null) {
            return null;
        }

        if (isCacheEntryMatchingJar(entry, aJarName)) {
            return entry;
        }

        // The preferred entry is from another jar, so look for an alternate entry from the
        // requested jar among the resources with this name

        List<CacheEntry> entries = mResourceCache.get(qualifiedName);
        // An alternate can exist only when more than one jar holds a resource with this name.
        if (entries != null && entries.size() > 1) {
            CacheEntry altEntry;
            for (CacheEntry altEntry0 : entries) {
                // Skip it if it matches our initial entry, normally stored under the shorter name
                altEntry = altEntry0;
                if (altEntry.equals(entry) || !isCacheEntryMatchingJar(altEntry, aJarName)) {
                    continue;
                }
                return altEntry;
            }
        }

        return null;
    }

    public List listEntries(String aJarName, String aPackageName)
        throws PRBootstrapIOException {
        if (!isUsable()) {
            return null;
        }

        List<URL> entries = null;
        for (Map.Entry<String, CacheEntry> mapEntry : mClassCache.entrySet()) {
            CacheEntry cacheEntry = mapEntry.getValue();
            String cacheKey = mapEntry.getKey();
            int jarDelimIndex = cacheKey.indexOf(JAR_DELIM);
            // Alternate entries are listed under their plain name, and their URL uses the jar of
            // the entry itself.
            if (jarDelimIndex > -1) {
                // Strip the jar prefix from jar-qualified alternate entries
                cacheKey = cacheKey.substring(jarDelimIndex + JAR_DELIM.length());
            }
            int lastSlash = cacheKey.lastIndexOf('/'); //$NON-NLS-1$

            boolean matches = true;

            if (aJarName != null) {
                matches &= aJarName.equals(cacheEntry.mJarName);
            }

            if (aPackageName != null) {
                if (lastSlash >= 0) {
                    String pkg = cacheKey.substring(0, lastSlash);
                    matches &= aPackageName.equals(pkg);
                } else {
                    // Name doesn't include a slash, so only matches if the package name is
                    // empty
                    matches = aPackageName.length() == 0;
                }
            }

            if (matches) {
                if (entries == null) {
                    // The list is created only on the first match, so a call with no matches
                    // returns null rather than an empty list.
                    entries = new ArrayList(mClassCache.size() / 2);
                }

                String url = '/' + cacheEntry.mJarName + JAR_DELIM + cacheKey;

                try {
                    entries.add(mURLHandler.createURL(this, url));
                } catch (MalformedURLException e) {
                    // This should never happen
                    // handle it like it could so the calling method can decide
                    throw new PRBootstrapIOException("Unexpected state: invalid URL '" + url //$NON-NLS-1$
                                              + "' constructed by miniboot", e); //$NON-NLS-1$
                }
            }
        }
        // This implemented method will avoid allocation of unused lists but might not return an unmodifiableList
        return entries;
    }

    public void setAssemblerHash(String aHash) {
        // nothing
    }

    protected boolean isUsageSupported(int aUsage) {
        return true;
    }

    public Map<String, String> getCodeSetVersionsMap () {
        final HashMap<String, String> toReturn = new HashMap<String, String>();
        final Object[] keySet = this.mCodesetVersions.keySet().toArray();
        for ( int i = 0;i < keySet.length;i++) {
            if ( keySet[ i ] instanceof String) {
                Object value = mCodesetVersions.get(keySet[ i ] );
                // Each value is the VersionSpecification string, in the form "version@patchTime".
                String strValue = value == null ? null : value.toString();
                toReturn.put((String)keySet[ i ], strValue);
            }
        }
        return ( Collections.unmodifiableMap( toReturn ) );
    }
}
