/*
 * Reads generated class and Java source entries from a single database table. Rows are selected by
 * jar, package, class, the assembler hash stored in pzCacheConfigId, and a generation date. The
 * constructor builds all the SQL text and picks a vendor-specific package-existence query from the
 * database product name. It then runs a probe query that both decides usability and records the
 * JDBC type of the binary content column. After construction, setAssemblerHash must be called and
 * the shared LibraryVersion must be nonzero before the statement-preparing overrides run, or
 * checkState throws. The constructor and listEntries each obtain their own connection and close
 * it, with its statement and result set, in finally blocks.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.phase2.LibraryVersion;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBaseLoader;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

class NonVersionedJdbcJarReader extends AbstractJdbcJarReader implements NonVersionedJdbcJarReaderMBean
{
    private static final String VERSION = "$Id: NonVersionedJdbcJarReader.java 184393 2016-03-29 19:37:08Z AuthorD $";

    /**
     * JDBC type code of the pzbinarycontent column as reported by the probe query; stays 0 when
     * the probe fails.
     */
    private final int mStreamType;
    private final boolean mIsUsable;

    private final String mStmtVerifyConnection;
    private final String mStmtReadClassNonLibrary;
    private final String mStmtReadClassLibrary;
    /**
     * Assigned in the constructor's finally block, so it is set even when the probe fails. The
     * portable count(*) form is kept whenever the product name is not matched or could not be
     * read.
     */
    private String mStmtIsPackage;
    private final String mStmtListEntriesPrefix;

    /**
     * Bound against pzCacheConfigId in every query. It is null until setAssemblerHash is called,
     * and checkState rejects a null value.
     */
    private String mAsmHash;

    private final LibraryVersion mLibraryVersion;

    /*package*/ NonVersionedJdbcJarReader(
            DataSource dataSource,
            PegaJdbcURLHandler urlHandler,
            String schemaName,
            String tableName,
            LibraryVersion libraryVersion
    )
    {
        super(dataSource, schemaName, tableName, urlHandler, true);

        mLibraryVersion = libraryVersion;

        int streamType = 0;
        boolean usable = false;
        // Names every column the reader relies on, so a missing column makes the probe throw.
        // Column 6 is pzbinarycontent.
        mStmtVerifyConnection =
                String.format("select pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzbinarycontent, pzCacheConfigId, pzGenerationDate" +
                              " from %s where pzpackage = ? and pzclass = ? and pzjar = ?",
                              mQualifiedTableName);

        // Both read statements match pzpackage against two values, so that for an empty package
        // both a single space and an empty string match; see the bindings in
        // prepareReadEntryStatement.
        mStmtReadClassNonLibrary =
                String.format("select pzlastmodified, pzbinarycontent" +
                              " from %s" +
                              " where ( pzpackage = ? or pzpackage = ?) and pzclass = ? and pzjar = ? and pzCacheConfigId = ? and pzGenerationDate = ?",
                              mQualifiedTableName);

        // Same columns and filters as the non-library statement; the two differ only in the
        // generation date bound at parameter 6.
        mStmtReadClassLibrary =
                String.format("select pzlastmodified, pzbinarycontent" +
                              " from %s" +
                              " where (pzpackage = ? or pzpackage = ?)" +
                              " and pzclass = ? and pzjar = ? and pzCacheConfigId = ? and pzGenerationDate = ?",
                              mQualifiedTableName);

        // Base of the listEntries query; jar and package clauses are appended per call.
        mStmtListEntriesPrefix =
                String.format("select pzjar, pzpackage, pzclass from %s where pzCacheConfigId = ?",
                              mQualifiedTableName);

        // Portable count(*) form, kept for any product name not matched below.
        String isPackageStatement =
                String.format("select count(*) from %s where ( pzpackage = ? or pzpackage = ?) and pzCacheConfigId = ?",
                              mQualifiedTableName);

        Connection theConnection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            theConnection = getConnection();

            DatabaseMetaData metaData = theConnection.getMetaData();

            String dbProductName = metaData.getDatabaseProductName();

            // The vendor forms stop at the first matching row instead of counting them all: DB2
            // with fetch first, Oracle with ROWNUM, SQL Server with if exists returning 1 or 0,
            // and Derby with ROW_NUMBER. Matching uses indexOf, so any product name containing the
            // text qualifies.
            if (dbProductName.indexOf("DB2") > -1)
            {
                isPackageStatement =
                        String.format("SELECT COUNT(*) FROM %s WHERE ( pzpackage = ? or pzpackage = ?) and pzCacheConfigId = ? fetch first 1 row only",
                                      mQualifiedTableName);
            }
            else if (dbProductName.indexOf("Oracle") > -1)
            {
                isPackageStatement =
                        String.format("SELECT COUNT(*) FROM %s WHERE ( pzpackage = ? or pzpackage = ?)  and pzCacheConfigId = ? AND ROWNUM = 1",
                                      mQualifiedTableName);
            }
            else if (dbProductName.indexOf("SQL Server") > -1)
            {
                isPackageStatement =
                        String.format("if exists(select pzpackage from %s where ( pzpackage = ? or pzpackage = ?) and pzCacheConfigId = ?) select 1 else select 0",
                                      mQualifiedTableName);
            }
            else if (dbProductName.indexOf("Derby") > -1)
            {
                isPackageStatement =
                        String.format("SELECT COUNT(*) FROM ( SELECT ROW_NUMBER() OVER() AS rownum, %s.* FROM %s WHERE ( pzpackage = ? or pzpackage = ?) and pzCacheConfigId = ?) AS tmp WHERE rownum = 1",
                                      mQualifiedTableName,
                                      mQualifiedTableName);
            }

            // The probe binds *nosuch* to package, class and jar, so it normally returns no rows;
            // only the result set metadata is read.
            ps = theConnection.prepareStatement(mStmtVerifyConnection);
            ps.setString(1, "*nosuch*");
            ps.setString(2, "*nosuch*");
            ps.setString(3, "*nosuch*");

            rs = ps.executeQuery();
            // Reaching this line means the table and every selected column exist, which is what
            // marks the reader usable.
            streamType = rs.getMetaData().getColumnType(6);
            usable = true;
        }
        catch (SQLException sqlException)
        {
            // Any SQL problem leaves this reader unusable so that loading can fall back
            // to other sources (e.g. jar files); only a warning is printed.
            System.out.println("Warn - NonVersionedJdbcJarReader - unable to load classes from the database: " +
                               sqlException.getLocalizedMessage());
        }
        finally
        {
            mStmtIsPackage = isPackageStatement;

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    // ignore it
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    // ignore it
                }
            }
            if (theConnection != null)
            {
                try
                {
                    theConnection.close();
                }
                catch (SQLException e)
                {
                    // ignore it
                }
            }
        }

        // Copied from locals after the try, so any failure leaves the reader with stream type 0
        // and unusable.
        mStreamType = streamType;
        mIsUsable = usable;
    }

    // ================================================================
    // AbstractJdbcJarReader -- abstract method overrides
    // ================================================================

    @Override
    protected String findJarForClassName(String className)
    {
        // Index of the last '/'. It is used both to split off the simple name and to detect
        // classes that sit directly in the generated package.
        int last = className.lastIndexOf('/');

        String pref = "com/belvarex/generated/";
        // Only names under com/belvarex/generated/ map to a jar; anything else returns null.
        if (className.startsWith(pref))
        {

            if (!PRBaseLoader.POPULATE_LIBRARY_IN_DB)
            {

                // With the library not stored in the database, the library classes directly in
                // com/belvarex/generated/ get null; classes in a subpackage are resolved to a jar.
                // For example, "com/belvarex/generated/x/Foo.class" maps to prgenclasses.jar.
                if (!(
                        last != pref.length() - 1
                     )) return null;

            }

            String elementName;
            if (last > -1)
            {
                elementName = className.substring(last + 1);
            }
            else
            {
                elementName = className;
            }


            // Only the suffix decides the jar. com/belvarex/generated/x/Foo.java goes to
            // prgenjava.jar; any other name, .class or not, goes to prgenclasses.jar.
            return elementName.endsWith(".java") ? "prgenjava.jar" : "prgenclasses.jar";
        }
        else
        {
            return null;
        }
    }

    @Override
    protected int getStreamType()
    {
        return mStreamType;
    }

    @Override
    protected boolean isPackageCached(String packageName)
    {
        // Callers must not reach this for this reader; it always throws.
        throw new IllegalStateException("Non versioned tables do not support JAR name resolution");
    }

    // ================================================================
    // NonVersionedJdbcJarReader
    // ================================================================

    @Override
    public boolean isUsable( )
    {
        return mIsUsable;
    }

    // ================================================================
    // AbstractJdbcJarReader -- customize SQL statements
    // ================================================================

    @Override
    protected PreparedStatement prepareIsPackagePresentStatement(Connection connection, String packageName)
            throws SQLException
    {

        // Fails with IllegalStateException before any statement is prepared if the hash or the
        // library version is missing.
        checkState();

        PreparedStatement ps = connection.prepareStatement(mStmtIsPackage);

        String p1;
        String p2;
        // Null, empty and a single space all normalise to the pair " " and "", so both stored
        // forms of the root package match. Any other name is bound twice unchanged.
        if (packageName != null && packageName.length() != 0 && !packageName.equals(" "))
        {
            p1 = packageName;
            p2 = packageName;
        }
        else
        {
            p1 = " ";
            p2 = "";
        }

        ps.setString(1, p1);
        ps.setString(2, p2);
        ps.setString(3, mAsmHash);
        return ps;
    }

    @Override
    protected PreparedStatement prepareReadEntryStatement(Connection connection,
                                                          String jarName,
                                                          String packageName,
                                                          String className)
            throws SQLException
    {
        checkState();

        PreparedStatement ps;
        String p1;
        String p2;

        if (packageName != null && packageName.length() != 0 && !packageName.equals(" "))
        {
            p1 = packageName;
            p2 = packageName;
        }
        else
        {
            p1 = " ";
            p2 = "";
        }

        // Only the exact library package, without a trailing slash, is read with the current
        // library version as its generation date. A nested package such as
        // com/belvarex/generated/x takes the other branch.
        if ("com/belvarex/generated".equals(packageName))
        {
            ps = connection.prepareStatement(mStmtReadClassLibrary);
            ps.setString(1, p1);
            ps.setString(2, p2);
            ps.setString(3, className);
            ps.setString(4, jarName);
            ps.setString(5, mAsmHash);
            ps.setLong(6, mLibraryVersion.get());
        }
        else
        {
            ps = connection.prepareStatement(mStmtReadClassNonLibrary);
            ps.setString(1, p1);
            ps.setString(2, p2);
            ps.setString(3, className);
            ps.setString(4, jarName);
            ps.setString(5, mAsmHash);
            // non-library entries are stored under a fixed generation date
            ps.setLong(6, 1983);
        }
        return ps;
    }

    // ================================================================
    // JdbcJarReader
    // ================================================================
    @Override
    public List<URL> listEntries(String jar, String pkg)
            throws PRBootstrapIOException
    {
        // Returns null rather than an empty list when unusable. It also returns null when the
        // query finds no rows, because the list is created on the first row.
        if (!isUsable())
        {
            return null;
        }

        // assemble the prepared statement
        Connection connection = null;
        PreparedStatement ps = null;
        List<URL> entries = null;
        ResultSet rs = null;
        try
        {
            connection = getConnection();

            // For jar prgenclasses.jar and pkg a/b this appends " and pzjar = ? and ( pzpackage =
            // ? or pzpackage = ?)". The hash is bound at 1, the jar at 2, and the package at 3 and
            // 4. With pkg null, a single space is appended instead.
            ps = connection.prepareStatement(
                    mStmtListEntriesPrefix
                    // throw in any clauses we need
                    + (jar != null ? " and pzjar = ?" : "")
                    + (pkg != null ? " and ( pzpackage = ?" : "")
                    + (pkg == null ? " " : " or pzpackage = ?)"));

            ps.setString(1, mAsmHash);

            // Parameter indexes shift with the optional clauses, so binding follows the same
            // jar-then-package order used to build the SQL.
            int index = 2;
            if (jar != null)
            {
                ps.setString(index++, jar);
            }

            if (pkg != null)
            {
                String p1;
                String p2;
                if (pkg != null && pkg.length() != 0 && !pkg.equals(" "))
                {
                    p1 = pkg;
                    p2 = pkg;
                }
                else
                {
                    p1 = " ";
                    p2 = "";
                }
                // see prepareReadEntryStatement for why two....
                ps.setString(index++, p1);
                ps.setString(index++, p2);
            }

            rs = ps.executeQuery();
            while (rs.next())
            {
                String j = rs.getString(1);
                String p = rs.getString(2);
                String c = rs.getString(3);

                if (entries == null)
                {
                    entries = new ArrayList<URL>();
                }

                // Entry URLs take the form /jar!/ followed by the qualified name built from
                // package and class, for example /prgenclasses.jar!/ plus createQualifiedName(p,
                // c).
                String url = "/" + j + "!/" + createQualifiedName(p, c);
                try
                {
                    entries.add(mURLHandler.createURL(this, url));
                }
                catch (MalformedURLException e)
                {
                    // This indicates a programming error, since this is an invalid URL constructed by us
                    throw new PRBootstrapIOException("Unexpected state: invalid URL '" + url + "' constructed by miniboot", e);
                }
            }
        }
        catch (SQLException e)
        {
            // SQL failures reach callers as PRBootstrapIOException. Close failures in the finally
            // block are swallowed and do not replace the result or the thrown exception.
            throw new PRBootstrapIOException("Problem reading entries from database", e);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    // ignore
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                    // ignore
                }
            }
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    // ignore
                }
            }
        }
        return entries;
    }

    @Override
    public void setAssemblerHash(String hash)
    {
        // May be called again; later queries bind the new value. It must precede any read, since
        // checkState rejects a null hash.
        mAsmHash = hash;
    }

    private void checkState()
    {
        if (mAsmHash == null)
        {
            throw new IllegalStateException("Assembled classes readers cannot be used before an assembler version hash is provided.");
        }

        // A library version of 0 is treated as not yet set.
        if (mLibraryVersion.get() == 0)
        {
            throw new IllegalStateException("Non versioned readers cannot be used before the library version is set");
        }
    }

    @Override
    protected boolean isUsageSupported(int usage)
    {
        // Only usage codes 0 and 3 are reported as supported by this reader.
        return usage == 3 || usage == 0;
    }

    /**
     * This method is not supported by NonVersionedJdbcJarReader
     */
    @Override
    public List<URL> getAllEntries(int usage, String className)
            throws PRBootstrapIOException
    {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException("This operation is not support by NonVersionedJDBCJarReader");
    }

};
