/*
 * Configuration for a non-versioned class table. It produces a NonVersionedJdbcJarReader and a
 * JdbcJarWriter with a VersionlessHelper, both bound to the same schema, table name and
 * LibraryVersion.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.phase2.LibraryVersion;

import javax.sql.DataSource;

public class NonVersionedClassTableConfig implements ClassTableConfig
{
    private static final String VERSION =
            "$Id: NonVersionedClassTableConfig.java 50982 2013-04-04 21:04:25Z AuthorC $";

    private final String mTableName;
    private final LibraryVersion mLibraryVersion;

    private String mSchemaName;

    public NonVersionedClassTableConfig(String schemaName, String tableName, LibraryVersion libraryVersion)
    {
        // Only the table name is validated; a null schema name is stored as given.
        if (tableName == null || tableName.length() == 0)
        {
            throw new IllegalArgumentException("Table name cannot be null or empty");
        }

        mSchemaName = schemaName;
        mTableName = tableName;
        mLibraryVersion = libraryVersion;
    }

    @Override
    public JdbcJarReader createReader(DataSource dataSource, PegaJdbcURLHandler urlHandler)
    {
        // The reader receives the LibraryVersion object itself and calls get() on it each time it
        // checks state or binds a generation date.
        return new NonVersionedJdbcJarReader(dataSource, urlHandler, mSchemaName, mTableName, mLibraryVersion);
    }

    @Override
    public JdbcJarWriter createWriter(DataSource dataSource, int compressionLevel)
    {
        return new JdbcJarWriter(dataSource,
                                 compressionLevel,
                                 new JdbcJarWriter.VersionlessHelper(mSchemaName, mTableName, mLibraryVersion));
    }

    @Override
    public boolean isWriteable()
    {
        return true;
    }

    @Override
    public String getTableName()
    {
        return mTableName;
    }
}
