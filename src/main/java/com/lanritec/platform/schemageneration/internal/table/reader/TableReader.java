/*
 * Builds an SQLTable from a live connection. Columns come from JDBC getColumns, the primary key
 * from getPrimaryKeys with a z/OS catalog fallback for its name, and indexes from the platform's
 * MetadataUtils. Columns must be on the builder first, because primary key columns are looked up
 * there by name. When stripTenantQualifiers is set on a multi-tenant database with a non-empty
 * tenant ID, the "_<tenantId>" suffix is removed from the table, primary key and index names. An
 * index matching the primary key name is promoted to the primary key and removed from the index
 * list.
 */
package com.lanritec.platform.schemageneration.internal.table.reader;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.PrimaryKey;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetaDataUtilsFactory;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetadataUtils;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;
import com.lanritec.platform.schemageneration.table.ColumnCaseMap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TableReader {

    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    private static final Logger slf4jLog = LoggerFactory.getLogger( TableReader.class );

    /**
     * Used only as the fallback source of the primary key constraint name on z/OS.
     */
    private final ZosCatalogUtils zosCatalogUtils;
    private final MetaDataUtilsFactory metaDataUtilsFactory;

    @Inject
    public TableReader( final ZosCatalogUtils zosCatalogUtils, final MetaDataUtilsFactory metaDataUtilsFactory ) {
        this.zosCatalogUtils = zosCatalogUtils;
        this.metaDataUtilsFactory = metaDataUtilsFactory;
    }

    /**
     * name is the physical table name and is used for every metadata lookup; schema is stored on
     * the table as its override; schemaToSearch filters the lookups.
     */
    public SQLTable read( Connection connection, String name, String schema, String schemaToSearch, Set<String> classSet, DBInfo dbInfo, boolean stripTenantQualifiers ) throws SchemaGenerationException {

        try {

            final boolean isMT = dbInfo.isMT();
            final String tenantUniqueId = dbInfo.getTenantUniqueID();
            final SQLTable.Builder builder = new SQLTable.Builder()
                    .withDatabaseName( dbInfo.getName() )
                    .withSourceDBType( dbInfo.getPlatform() )
                    .withOverrideSchemaName( schema );

            // Example: tenant "abc", name "orders_abc" becomes "orders". The suffix match is
            // case-sensitive, and all metadata queries below still use the unstripped name.
            if ( stripTenantQualifiers && isMT && !Strings.isNullOrEmpty( tenantUniqueId ) && name.endsWith( "_" + tenantUniqueId ) ) {
                builder.withName( name.substring( 0, name.lastIndexOf( '_' ) ) );
            } else {
                builder.withName( name );
            }

            DatabaseMetaData dbMetaData = connection.getMetaData();
            this.readColumns( name, schemaToSearch, classSet, dbInfo, builder, dbMetaData );

            Optional<PrimaryKey> pkCandidate = Optional.empty();

            // Starts empty rather than null, so when getPrimaryKeys returns no rows the z/OS
            // fallback below is skipped and no primary key is built.
            String pkName = "";
            final String newPkName;
            try (ResultSet rs = dbMetaData.getPrimaryKeys( null, schemaToSearch, dbInfo.normalizeIdentifierCasing( name ) )) {
                PrimaryKey.JDBCBuilder pkBuilder = new PrimaryKey.JDBCBuilder();
                // JDBC columns 4, 5 and 6 are COLUMN_NAME, KEY_SEQ and PK_NAME. PK_NAME is
                // overwritten on each row, so the last row's value is kept. A key column missing
                // from the columns read (such as the skipped LOB row-ID column) throws.
                while ( rs.next() ) {
                    String pkColumnName = rs.getString( 4 );
                    pkBuilder.withColumn( builder.getColumnByName( pkColumnName ).orElseThrow( () -> new SchemaGenerationException( pkColumnName + " appears in the Primary Key for " + name + " but was not found in the column list" ) ),
                            rs.getShort( 5 ) );
                    pkName = rs.getString( 6 );
                }

                if ( pkName == null && dbInfo.getPlatform().isZos() ) {
                    // Runs only when a returned row had a null PK_NAME; a null schemaToSearch
                    // makes the catalog lookup match any creator.
                    pkName = zosCatalogUtils.getPrimaryKeyConstraint( connection, dbInfo.normalizeIdentifierCasing( name ), schemaToSearch );
                }

                // Example: tenant "abc", pkName "ORDERS_ABC_PK" lower-cases to "orders_abc_pk";
                // cutting at the last "_abc" leaves "ORDERS", which is then normalized, so the
                // "_PK" part is dropped as well.
                if ( pkName != null && stripTenantQualifiers && isMT && !Strings.isNullOrEmpty( tenantUniqueId ) && pkName.toLowerCase().endsWith( "_" + tenantUniqueId + "_pk" ) ) {
                    newPkName = dbInfo.normalizeIdentifierCasing( pkName.substring( 0, pkName.toLowerCase().lastIndexOf( "_" + tenantUniqueId ) ) );
                } else {
                    newPkName = pkName;
                }

                // Key columns gathered without a known name are discarded; the table then gets a
                // primary key only if an index is promoted below.
                if ( !Strings.isNullOrEmpty( newPkName ) ) {
                    pkBuilder.withName( newPkName );
                    pkCandidate = Optional.of( pkBuilder.build() );
                }
            }

            MetadataUtils metadataUtils = metaDataUtilsFactory.getMetaDataUtilsForPlatform( dbInfo.getPlatform() );
            // Called with the raw name, whereas getIndexes gets the casing-normalized name.
            String potentialRenamedPkIndexName = metadataUtils.getRenamedPrimaryKeyIndexName( connection, schemaToSearch, name );

            List<IndexImpl> indexes = metadataUtils.getIndexes( connection, schemaToSearch, dbInfo.normalizeIdentifierCasing( name ), builder );

            if ( stripTenantQualifiers && isMT && !Strings.isNullOrEmpty( tenantUniqueId ) ) {
                final String tenantSuffix = "_" + tenantUniqueId;
                // Case-sensitive, cut at the last occurrence; for example, "orders_idx_abc"
                // becomes "orders_idx".
                indexes = indexes.stream().map( index -> {
                    if ( index.getName().endsWith( tenantSuffix ) ) {
                        return index.rename( index.getName().substring( 0, index.getName().lastIndexOf( tenantSuffix ) ) );
                    }
                    return index;
                } ).collect( Collectors.toList() );
            }

            // Filter out the PK index which will be added back as a PrimaryKey -- if it has the same name.
            Iterator<IndexImpl> it = indexes.iterator();
            while ( it.hasNext() ) {
                IndexImpl idx = it.next();
                // Compares without regard to case, using pkName as read before any tenant
                // stripping. A match replaces the primary key built from JDBC; if several indexes
                // match, the last one promoted wins.
                if ( idx.getName().equalsIgnoreCase( pkName ) || idx.getName().equalsIgnoreCase( potentialRenamedPkIndexName ) ) {
                    // The index is renamed to the stripped key name before promotion; an index
                    // that cannot be promoted stays in the list.
                    Optional<PrimaryKey> pkFromIndex = idx.rename( newPkName ).promoteToPkIfPossible();
                    if ( pkFromIndex.isPresent() ) {
                        pkCandidate = pkFromIndex;
                        it.remove();
                    }
                }
            }

            indexes.forEach( builder::withIndex );

            pkCandidate.ifPresent( builder::withPrimaryKey );

            return builder.build();
        } catch ( SQLException e ) {
            throw new SchemaGenerationException( "Failure while reading table metadata", e );
        }
    }

    /**
     * Collects columns in JDBC order, skipping duplicates and vendor-generated columns, then fixes
     * each name's casing through the ColumnCaseMap before adding it to the builder.
     */
    private void readColumns( String name, String schemaToSearch, Set<String> classSet, DBInfo dbInfo, SQLTable.Builder builder, DatabaseMetaData dbMetaData ) throws SQLException, SchemaGenerationException {
        Set<String> encounteredColumns = new HashSet<>();
        boolean synonyms = false;
        List<Column> columns = new ArrayList<>();
        try (ResultSet rs = dbMetaData.getColumns( null, schemaToSearch, dbInfo.normalizeIdentifierCasing( name ), "%" )) {

            while ( rs.next() ) {

                if ( !name.equalsIgnoreCase( rs.getString( 3 ) ) ) {continue;}

                String columnName = rs.getString( 4 );

                // The first row for a column name wins; later rows with the same name are skipped
                // and only flagged for the log message at the end.
                if ( encounteredColumns.contains( columnName ) ) {
                    // We've seen this column already based on its name, so we're dealing with a synonyms situation.
                    // We can usually safely skip ahead in this case.
                    synonyms = true;
                    continue;
                }

                // Recorded before the ignorable check, so repeats of an ignored column also count
                // as duplicates.
                encounteredColumns.add( columnName );

                if ( this.ignorableVendorGeneratedColumn( columnName ) ) {
                    continue;
                }

                int sqlType = rs.getInt( 5 );
                String vendorType = rs.getString( 6 );
                int size = rs.getInt( 7 );
                Integer scale = null;
                // DECIMAL_DIGITS is read only for NUMERIC and DECIMAL; every other type keeps a
                // null scale.
                if ( sqlType == Types.NUMERIC || sqlType == Types.DECIMAL ) {
                    scale = rs.getInt( 9 );
                }

                // Only columnNoNulls (0) marks a column required; nullable-unknown (2) counts as
                // optional.
                boolean isRequired = ( rs.getInt( 11 ) == 0 );

                columns.add( new Column( columnName, isRequired, size, scale, sqlType, dbInfo.getPlatform(), vendorType ) );
            }
        }

        // Takes all kept column names at once, so the case lookup sees the full column set for the
        // table.
        ColumnCaseMap columnCaseMap = dbInfo.getCaseSensitiveColumnNamesForTable( columns.stream().map( Column::getName ).collect( Collectors.toList() ), classSet, name );

        columns.stream()
               .map( col -> this.correctColumnCasing( col, columnCaseMap, name) )
               .forEachOrdered( builder::withColumn );

        if ( synonyms ) {
            slf4jLog.info( SLF4JLog.FORCE_LOGGING_MARKER, "Ignoring duplicate column data for table {} (possibly due to the presence of multiple synonyms).", name );
        }

    }

    private Column correctColumnCasing( Column column, ColumnCaseMap columnCaseMap, String tableName ) {
        String columnName = column.getName();
        // A mapped name replaces the database casing; unmapped columns keep their catalog name,
        // and a warning is logged for each.
        if( columnCaseMap.containsCasing( columnName ) ) {
            return column.rename( columnCaseMap.getCasing( columnName ) );
        } else {
            slf4jLog.warn( "Unable to locate case-sensitive column name {} on table {}. If this table will be accessed by Obj-* methods, create the corresponding Rule-Obj-Property definitions, otherwise if this is an external table to be accessed by RDB-* methods, disregard this message.", columnName, tableName );
        }
        return column;
    }

    /**
     * Matches only DB2's generated LOB row-ID column, without regard to case; protected so that a
     * subclass can widen it.
     */
    protected boolean ignorableVendorGeneratedColumn( final String columnName ) {
        return "DB2_GENERATED_ROWID_FOR_LOBS".equalsIgnoreCase( columnName );
    }

}
