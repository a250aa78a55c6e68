/*
 * Reads DB2 for z/OS system catalog tables (SYSIBM) for three facts about a table: whether its
 * tablespace was created implicitly, its tablespace page size, and the name of its primary key
 * constraint. The first two methods run inside a callback on a raw JDBC connection from DBInfo.
 * The primary key lookup uses the Connection the caller passes in. The page size feeds the
 * overflow detector chosen in getTableSpaceOverFlowDetector. Errors are handled differently: the
 * implicit check and the primary key lookup log and return false or null, while the page size
 * query throws SchemaGenerationException.
 */
package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.internal.table.NoOpTablespaceOverflowDetector;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.TableSpaceOverflowDetector;
import com.lanritec.platform.schemageneration.internal.table.ZosTableSpaceOverflowDetector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ZosCatalogUtils {

    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    private static final Logger slf4jLog = LoggerFactory.getLogger( ZosCatalogUtils.class );

    /**
     * Joins the table to its tablespace by name and binds three parameters in order: creator
     * (schema), table name and the tablespace's database name.
     */
    private static final String WAS_TABLESPACE_CREATED_EXPLICITLY_QUERY = "SELECT TSP.IMPLICIT as \"pyLabel\" FROM SYSIBM.SYSTABLES TBL "
            + "JOIN SYSIBM.SYSTABLESPACE TSP ON TBL.TSNAME=TSP.NAME "
            + "WHERE TBL.CREATOR=? AND TBL.NAME=? AND TSP.DBNAME=?";

    /**
     * Joins on both tablespace name and database name but filters only by creator and table name;
     * only PGSIZE is read from the result, by its label.
     */
    private static final String ZOS_TABLESPACE_PAGE_SIZE_QUERY = "select ts.NAME, ts.PGSIZE from sysibm.systables tbl "
            + "inner join sysibm.systablespace ts on tbl.tsname = ts.name and tbl.dbname = ts.dbname "
            + "where tbl.creator = ? and tbl.name = ?";

    private static final String GET_PK_CONSTRAINT_QUERY = "SELECT CONSTNAME FROM SYSIBM.SYSTABCONST WHERE TYPE = 'P' AND TBNAME = ?";

    /**
     * Same lookup narrowed by TBCREATOR, which is bound as the second parameter.
     */
    private static final String GET_PK_CONSTRAINT_QUERY_WITH_SCHEMA = "SELECT CONSTNAME FROM SYSIBM.SYSTABCONST WHERE TYPE = 'P' AND TBNAME = ? AND TBCREATOR = ?";

    /**
     * If 'N', indicating that the Tablespace was created explicitly by DDL.
     */
    public boolean wasTablespaceCreatedExplicitlyOnDB2Zos( final DBInfo targetDBInfo, final SQLTable table, final DB2ZosPropertyProvider propertyProvider ) {

        return targetDBInfo.getWithRawJDBCConnection( (conn) -> {
            try (PreparedStatement stmt = conn.prepareStatement( WAS_TABLESPACE_CREATED_EXPLICITLY_QUERY )) {

                // The schema is bound exactly as getSchemaName returns it, while the table name is
                // upper-cased; getZosTablespacePageSize upper-cases both.
                stmt.setString( 1, table.getSchemaName( targetDBInfo ) );
                stmt.setString( 2, table.getName().toUpperCase() );
                // A missing DATABASE_NAME property raises IllegalStateException, which is not a
                // SQLException, so the catch below does not handle it and it escapes the callback.
                stmt.setString( 3, propertyProvider.get( ZosProperty.DATABASE_NAME )
                                                   .orElseThrow(
                                                           () -> new IllegalStateException( "Could not find z/OS property " + ZosProperty.DATABASE_NAME.getTraditionalPropName() ) ) );

                try (ResultSet rs = stmt.executeQuery()) {

                    // Only the first row is checked; no row, or any value other than "N", yields
                    // false, so a table that is not found counts as implicit.
                    return rs.next() && "N".equals( rs.getString( 1 ) );
                }

            } catch ( SQLException e ) {
                slf4jLog.error( "Unable to determine whether table was created explicitly -- assuming implicit.", e );
            }
            // Reached only after a SQLException was logged.
            return false;
        } );
    }

    protected int getZosTablespacePageSize( final DBInfo targetDBInfo, final SQLTable table ) throws SchemaGenerationException {

        final String tableName = table.getName();
        final String schemaName = table.getSchemaName( targetDBInfo );

        return targetDBInfo.getWithRawJDBCConnection( (conn) -> {
            try (PreparedStatement stmt = conn.prepareStatement( ZOS_TABLESPACE_PAGE_SIZE_QUERY )) {

                stmt.setString( 1, schemaName.toUpperCase() );
                stmt.setString( 2, tableName.toUpperCase() );
                try (ResultSet rs = stmt.executeQuery()) {
                    // -1 when the table is not found in the catalog
                    return rs.next() ? rs.getInt( "PGSIZE" ) : -1;
                }

            } catch ( SQLException e ) {
                // Unlike the implicit check, a catalog failure here stops the caller instead of
                // falling back to a default.
                throw new SchemaGenerationException( "Exception occurred fetching tablespace name for table " + schemaName + "." + tableName, e );
            }
        } );

    }

    public TableSpaceOverflowDetector getTableSpaceOverFlowDetector( DBInfo targetDBInfo, final SQLTable table ) throws SchemaGenerationException {

        // The catalog is queried only for z/OS targets with explicit DDL enabled; otherwise no
        // database access happens. A table missing from the catalog passes -1 into the z/OS
        // detector.
        if ( targetDBInfo.isZosAndExplicitDDLForZosEnabled() ) {
            return new ZosTableSpaceOverflowDetector( getZosTablespacePageSize( targetDBInfo, table ) );
        }

        return new NoOpTablespaceOverflowDetector();
    }

    /**
     * Looks up the name of the primary key constraint of a table in the z/OS catalog.
     *
     * @return the constraint name, or null if none was found or the query failed.
     */
    public String getPrimaryKeyConstraint( Connection connection, String tableName, String schemaName ) {

        String queryToUse = GET_PK_CONSTRAINT_QUERY;

        // With no schema, the query has no creator filter, so a same-named table under any creator
        // can match and the first row wins.
        if ( schemaName != null ) {
            queryToUse = GET_PK_CONSTRAINT_QUERY_WITH_SCHEMA;
        }

        try (PreparedStatement stmt = connection.prepareStatement( queryToUse )) {

            // The table name is bound as given, so the caller must supply catalog casing
            // (TableReader normalizes it first).
            stmt.setString( 1, tableName );
            if ( schemaName != null ) stmt.setString( 2, schemaName );
            try (ResultSet rs = stmt.executeQuery()) {
                if ( rs.next() ) {
                    return rs.getString( 1 );
                }
                return null;
            }

        } catch ( SQLException e ) {
            // SLF4J treats the trailing exception as the throwable, not as a fourth placeholder; a
            // failure returns null, the same as finding no constraint.
            slf4jLog.error( "Query for Primary Key Constraint Failed {} ({},{})", queryToUse, tableName, schemaName, e );
        }

        return null;
    }
}
