/*
 * Works out replacement names for tables, primary keys and indexes when a name is longer than the
 * platform's identifier byte limit, needs tenant qualification, or clashes with names already in
 * the database or already handed out. Short names keep a byte-truncated prefix of the original and
 * append the first five hex characters of a SHA-256 digest plus an optional "_" tenant id. Three
 * per-instance HashMaps remember each decision, so repeated requests for the same name return the
 * same answer. The same maps, searched by value, stop two different sources from receiving the
 * same new name. The rename* methods apply the computed names to a Table through its rename
 * operations.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.base.Strings;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.table.api.InternalTableAPI;
import com.lanritec.platform.schemageneration.internal.table.api.TableAPI;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetaDataUtilsFactory;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetadataUtils;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRenameUtilImpl implements TableRenameUtil {

  private static final String VERSION = "$Id:$";

  private static final Logger log = LoggerFactory.getLogger(TableRenameUtilImpl.class);
  private final MetaDataUtilsFactory metaDataUtilsFactory;

  /**
   * Keyed by the original table name only, without the schema. It holds only tables that actually
   * needed a new name.
   */
  private final Map<String, String> renamedTables = new HashMap<>();
  /**
   * Keyed by (index, table). It also stores names that were kept unchanged, so containsValue sees
   * every name already handed out.
   */
  private final Map<NamePair, String> renamedIndexTablePairs = new HashMap<>();
  /**
   * Keyed by (pk, table), including names kept unchanged; getModifiedPKNameIfRequired searches its
   * values to avoid reuse.
   */
  private final Map<NamePair, String> renamedPkTablePairs = new HashMap<>();

  /**
   * SHA-256 hex is 64 characters; only this many leading characters go into generated names.
   */
  public static final int HASH_SUBSTRING_LENGTH = 5; // needed to come up with a non-colliding hashed index database object
  public static final String PK_SUFFIX = "_PK"; // used to maintain constraint suffix as customary on generated PK names
  public static final String PK_NAME = "PK_NAME";
  public final static String HASHED_INDEX_PREFIX = "idx_"; // all objects of this general format should be prefixed as such

  @Inject
  public TableRenameUtilImpl( final MetaDataUtilsFactory metaDataUtilsFactory ) {
    this.metaDataUtilsFactory = metaDataUtilsFactory;
  }

  @Override
  public Optional<String> getModifiedIndexNameIfRequired(final DBInfo dbInfo, final String indexName, final Table table )
      throws SchemaGenerationException {
    return getModifiedIndexNameIfRequired(dbInfo, indexName, table, false);
  }

  @Override
  public Optional<String> getModifiedIndexNameIfRequired(final DBInfo dbInfo, final String indexName, final Table table, final boolean forceUnique )
    throws SchemaGenerationException {

    // Views, empty tables and corrupt tables are never renamed. The cast assumes every Table here
    // implements InternalTableAPI.
    if (table.isView() || table.isEmpty() || ( ( InternalTableAPI )table ).isCorrupt() ) {
      return Optional.empty();
    }

    TableAPI tableAPI = ( TableAPI )table;
    SQLTable sqlTable = tableAPI.getSchemaObjectOrThrow();

    return getModifiedIndexName( dbInfo, indexName, table.getName(), sqlTable.getSchemaName( dbInfo ), forceUnique );
  }

  @Override
  public String getModifiedIndexNameIfRequired(final DBInfo dbInfo, final String indexName, final String tableName, final String schemaName )
    throws SchemaGenerationException {
    return getModifiedIndexNameIfRequired(dbInfo, indexName, tableName, schemaName, false);
  }

  @Override
  public String getModifiedIndexNameIfRequired(final DBInfo dbInfo, final String indexName, final String tableName, final String schemaName, final boolean forceUnique )
    throws SchemaGenerationException {

    // Each path of getModifiedIndexName returns a present value, so get() yields either the kept
    // or the generated name.
    return getModifiedIndexName(dbInfo, indexName, tableName, schemaName, forceUnique).get();
  }

  private Optional<String> getModifiedIndexName(final DBInfo dbInfo, final String indexName, final String tableName, final String schemaName, final boolean forceUnique)
    throws SchemaGenerationException {

    NamePair indexAndTableName = new NamePair( indexName, tableName );
    // A cached answer is reused unless forceUnique is set. In that case the name is computed again
    // and the cache entry is overwritten.
    if ( renamedIndexTablePairs.containsKey( indexAndTableName ) && !forceUnique ) {
      return Optional.of( renamedIndexTablePairs.get( indexAndTableName ) );
    }

    // These are existing database indexes whose names start with the byte prefix that a hashed
    // rename of indexName would keep. The result is mutated by the addAll below.
    Set<String> similarIndexes = getSimilarIndexes( dbInfo, indexName, schemaName, tableName, forceUnique );

    // also include generated like '%idx_%' in case those are the one's that ought not be duplicated
    similarIndexes.addAll( getSimilarIndexes( dbInfo, HASHED_INDEX_PREFIX, schemaName, tableName, forceUnique ) );

    // The original name is kept only if all four conditions hold: no tenant rename is needed, it
    // fits the byte limit, no similar existing index has the same name (compared in upper case),
    // and it was not already given out for another pair.
    int maxBytesForIdentifier = dbInfo.getPlatform().getMaxIdentifierBytes();
    int bytesInName = getLengthInBytes( indexName );

    if ( !isTenantRenameRequired( dbInfo, tableName, schemaName )
         && bytesInName <= maxBytesForIdentifier
         && !similarIndexes.contains( indexName.toUpperCase() ) // upper case because the similar indexes happen to be returned in all upper case
         && !renamedIndexTablePairs.containsValue( indexName ) ) {
      // Storing the unchanged name lets later calls see it through containsValue and avoid giving
      // it to another pair.
      renamedIndexTablePairs.put( indexAndTableName, indexName );
      return Optional.of(indexName);
    }

    String renamedIndex = generateUniqueIndexName( dbInfo, indexName, tableName, similarIndexes );

    log.info( "Renaming " + indexName + " to " + renamedIndex );
    renamedIndexTablePairs.put( indexAndTableName, renamedIndex );

    return Optional.of(renamedIndex);
  }

  private Set<String> getSimilarIndexes(final DBInfo dbInfo, final String indexName, final String schemaName, final String tableName, final boolean forceUnique ) throws SchemaGenerationException {
    // The prefix is the name cut to the limit minus the suffix length. With a limit of 30 and no
    // tenant, that is the first 25 bytes.
    String indexPrefix = getIndexPrefix(indexName, dbInfo);

    // For a forceUnique scenario, we do not want to filter out the tableName, as we want to check for duplicate index names on the whole db, including non-PEGA-tables
    String tableNameProper = forceUnique ? null : tableName;

    Set<String> similarIndexes = metaDataUtilsFactory.getMetaDataUtilsForPlatform( dbInfo.getPlatform() )
        .getExistingIndicesLikePrefix( dbInfo, schemaName, indexPrefix, tableNameProper );

    return similarIndexes;
  }

  @Override
  public Optional<String> getModifiedPKNameIfRequired(final DBInfo dbInfo, final Table table ) {
    if ( table.isView() || table.isEmpty() || ( ( InternalTableAPI )table ).isCorrupt() ) {
      return Optional.empty();
    }

    SQLTable sqlTable = ( ( TableAPI )table ).getSchemaObjectOrThrow();

    Optional<PrimaryKey> pk = sqlTable.getPk();

    if ( !pk.isPresent() ) {
      return Optional.empty();
    }

    final String oldPkName = pk.get().getName();

    try {
      // A null schema and forceUnique=false are passed here. Any SchemaGenerationException is
      // swallowed and reported as no rename.
      final String newPKName = getModifiedPKNameIfRequired( dbInfo, oldPkName, sqlTable.getName(), null, false );

      // An unchanged name is reported as empty, so renamePKIfRequired leaves the table untouched.
      if ( newPKName.equals( oldPkName ) ) {
        return Optional.empty();
      }

      return Optional.of( newPKName );
    } catch ( SchemaGenerationException sge ) {
      return Optional.empty();
    }
  }

  @Override
  public String getModifiedPKNameIfRequired(final DBInfo dbInfo, String oldPrimaryKeyName, String tableName, String schemaName, boolean forceUnique ) throws SchemaGenerationException {
    NamePair pkAndTableName = new NamePair( oldPrimaryKeyName, tableName );
    if ( renamedPkTablePairs.containsKey( pkAndTableName ) && !forceUnique ) {
      return renamedPkTablePairs.get( pkAndTableName );
    }

    int maxBytesForIdentifier = dbInfo.getPlatform().getMaxIdentifierBytes();

    String oldSuffix = "";
    // The suffix check ignores case, and the suffix's own casing is kept: "ORDERS_pk" becomes base
    // "ORDERS" with oldSuffix "_pk".
    if ( oldPrimaryKeyName.toUpperCase().endsWith( PK_SUFFIX ) ) {
      oldSuffix = oldPrimaryKeyName.substring( oldPrimaryKeyName.length() - PK_SUFFIX.length() );
      oldPrimaryKeyName = oldPrimaryKeyName.substring( 0, oldPrimaryKeyName.length() - PK_SUFFIX.length() );
    }

    String tenantQualifier = getTenantQualifier( dbInfo );
    // The tenant qualifier goes between base and suffix, for example "ORDERS" + "_t1" + "_PK"
    // gives "ORDERS_t1_PK".
    String qualifiedPKName = oldPrimaryKeyName + tenantQualifier + oldSuffix;

    // If the name is too long or equal to the table name, a hashed name is built. With a limit of
    // 30, the suffix is 5 hash chars + "_t1" + "_PK" = 11 bytes, which leaves 19 bytes of base.
    if ( getLengthInBytes( qualifiedPKName ) > maxBytesForIdentifier || qualifiedPKName.equalsIgnoreCase( tableName ) ) {
      qualifiedPKName = appendSuffix( oldPrimaryKeyName, hash( oldPrimaryKeyName ) + tenantQualifier + PK_SUFFIX, maxBytesForIdentifier );
    }

    MetadataUtils metadataUtils = metaDataUtilsFactory.getMetaDataUtilsForPlatform( dbInfo.getPlatform() );

    Set<String> existingPrimaryKeyNames;
    // forceUnique compares against primary keys across the schema; otherwise the search is limited
    // to this table.
    if ( forceUnique ) {
      existingPrimaryKeyNames = metadataUtils.getSimilarExistingPrimaryKeyNames( dbInfo, schemaName, qualifiedPKName );
    } else {
      existingPrimaryKeyNames = metadataUtils.getSimilarExistingPrimaryKeyNames( dbInfo, schemaName, qualifiedPKName, tableName );
    }

    // Each pass hashes the current candidate, so the five-character suffix changes until the name
    // is neither cached nor existing (compared in upper case).
    while ( renamedPkTablePairs.containsValue( qualifiedPKName ) || existingPrimaryKeyNames.contains( qualifiedPKName.toUpperCase() ) ) {
      qualifiedPKName = appendSuffix( oldPrimaryKeyName, hash( qualifiedPKName ) + tenantQualifier + PK_SUFFIX, maxBytesForIdentifier );
    }

    // The result is cached even when it equals the input, so later callers see it as taken.
    renamedPkTablePairs.put( pkAndTableName, qualifiedPKName );

    return qualifiedPKName;
  }

  @Override
  public String getModifiedTableNameIfRequired(DBInfo dbInfo, String tableName, String schemaName ) throws
                                                                                                     SchemaGenerationException {
    // When no rename is needed, the original name comes back unchanged.
    return getModifiedTableName( dbInfo, tableName, schemaName ).orElse( tableName );
  }

  @Override
  public Optional<String> getModifiedTableNameIfRequired(final DBInfo dbInfo, final Table table ) throws SchemaGenerationException {
    if ( table.isEmpty() || ( ( InternalTableAPI )table ).isCorrupt() ) {
      return Optional.empty();
    } else {
      // A table's override schema takes precedence over dbInfo's default schema.
      String schemaName = table.getOverrideSchema().orElseGet( dbInfo::getDefaultSchema );

      return getModifiedTableName( dbInfo, table.getName(), schemaName );
    }
  }

  private Optional<String> getModifiedTableName(final DBInfo dbInfo, final String tableName, final String schemaName ) throws
                                                                                                    SchemaGenerationException {
    if ( renamedTables.containsKey( tableName ) ) {
      return Optional.of( renamedTables.get( tableName ) );
    } else {
      int maxBytesForIdentifier = dbInfo.getPlatform().getMaxIdentifierBytes();
      int bytesInName = getLengthInBytes( tableName );

      // A table that needs no rename is not cached, so the check runs again on later calls.
      if ( !isTenantRenameRequired( dbInfo, tableName, schemaName ) && bytesInName <= maxBytesForIdentifier ) {
        return Optional.empty();
      }

      // An existing model table that matches is preferred over a newly hashed name; the first one
      // found in the schema wins.
      List<String> possibleRenames = dbInfo.getMatchingModelTables( tableName );
      String renamedTable = null;

      // A lookup failure is only logged, and the hashed short name below is used instead.
      try {
        renamedTable = getExistingTable( dbInfo, possibleRenames, schemaName );
      } catch ( SchemaGenerationException e ) {
        log.error( "Could not get existing table for " + tableName, e );
      }

      if ( Strings.isNullOrEmpty( renamedTable ) ) {
        renamedTable = getShortTableName( dbInfo, tableName );
      }

      log.info( "Renaming " + tableName + " to " + renamedTable + " to comply with database identifier length of " +
                maxBytesForIdentifier );
      renamedTables.put( tableName, renamedTable );

      return Optional.of(renamedTable);
    }
  }

  @Override
  public Table renameTableIfRequired( final DBInfo dbInfo, final Table table ) throws SchemaGenerationException {
    Optional<String> possibleNewTableName = getModifiedTableNameIfRequired( dbInfo, table );
    if ( possibleNewTableName.isPresent() ) {
      return table.rename( possibleNewTableName.get() );
    }

    return table;
  }

  @Override
  public Table renamePKIfRequired( final DBInfo dbInfo, final Table table ) {
    Optional<String> possibleNewPKName = getModifiedPKNameIfRequired( dbInfo, table );
    if (possibleNewPKName.isPresent()) {
      return table.renamePrimaryKey( possibleNewPKName.get() );
    }

    return table;
  }

  @Override
  public Table renameIndexesIfRequired( final DBInfo dbInfo, final Table table, final boolean forceUnique ) throws SchemaGenerationException {
    // The map includes indexes whose names stay the same, mapped to themselves, because
    // getModifiedIndexName also returns kept names.
    return table.renameIndexes( getAllRenamedIndexes( dbInfo, table, forceUnique ) );
  }

  public String hash( final String input ) {
    return hash(input, true);
  }

  private String hash( final String input, final boolean stripChars ) {
    String hashDigest = DigestUtils.sha256Hex( input );
    return stripChars ? hashDigest.substring( 0, HASH_SUBSTRING_LENGTH ) : hashDigest;
  }

  private String hashWithPrefix( final String input ) {
    // This takes the last four characters (the length of "idx_") and prefixes "idx_". A full
    // 64-character digest gives an 8-character base such as idx_ plus its last four hex chars.
    String hashImproper = input.substring( input.length() - HASHED_INDEX_PREFIX.length() );
    return HASHED_INDEX_PREFIX + hashImproper;
  }

  /**
   * The first candidate hashes indexName. Each later candidate hashes the previous one. If a short
   * hash repeats, the base becomes an idx_ name derived from "table.index", which changes the
   * prefix of later candidates so the loop can leave the cycle.
   */
  private String generateUniqueIndexName( final DBInfo dbInfo, String indexName, final String tableName, final Set<String> similarIndexes ) {
    Set<String> hashHits = new HashSet<>();

    String renamedIndex = getShortIndexNameWithHash( indexName, indexName, dbInfo ).getLeft();

    while ( renamedIndexTablePairs.containsValue( renamedIndex ) || similarIndexes.contains( renamedIndex.toUpperCase() )) {
      Pair<String, String> tupleIndex = getShortIndexNameWithHash( indexName, renamedIndex, dbInfo );
      renamedIndex = tupleIndex.getLeft();

      if ( hashHits.contains( tupleIndex.getRight() ) ) {
        indexName = hashWithPrefix( hash( tableName + "."  + indexName, false ) );
      } else {
        hashHits.add( tupleIndex.getRight() );
      }
    }
    return renamedIndex;
  }

  private Map<String, String> getAllRenamedIndexes( final DBInfo dbInfo, final Table table, final boolean forceUnique )
      throws SchemaGenerationException {
    Map<String, String> renamedIndexes = new HashMap<>();

    if ( table.isView() || table.isEmpty() || ((InternalTableAPI) table).isCorrupt()) {
      return renamedIndexes;
    }

    TableAPI tableAPI = (TableAPI) table;
    SQLTable sqlTable = tableAPI.getSchemaObjectOrThrow();

    for ( IndexImpl index : sqlTable.getIndexes() ) {
      Optional<String> possibleNewIndexName = getModifiedIndexNameIfRequired(
          dbInfo, index.getName(), table, forceUnique );
      possibleNewIndexName.ifPresent(s -> renamedIndexes.put( index.getName(), s ));
    }

    return renamedIndexes;
  }

  /**
   * The original is cut to maxLength minus the suffix bytes, then the suffix is appended whole.
   * Callers keep the suffix within maxLength.
   */
  public String appendSuffix( final String originalString, final String suffix, final int maxLength ) {
    String firstNBytes = getFirstNBytesOfIdentifier( originalString, maxLength - getLengthInBytes( suffix ) );

    return new StringBuilder( maxLength )
        .append( firstNBytes )
        .append( suffix )
        .toString();
  }

  /**
   * Characters are dropped from the end one at a time until the encoded length fits. In UTF-8,
   * "ÄBC" is 4 bytes, so a maxBytes of 3 gives "ÄB".
   */
  public String getFirstNBytesOfIdentifier( final String identifier, final int maxBytes ) {
    String prefix = identifier;
    while ( getLengthInBytes( prefix ) > maxBytes ) {
      prefix = prefix.substring( 0, prefix.length() - 1 );
    }
    return prefix;
  }

  /**
   * The result is "_" + id only in multi-tenant mode with a non-empty id; otherwise it is "",
   * which adds no bytes.
   */
  private String getTenantQualifier( final DBInfo dbInfo ) {
    if ( dbInfo.isMT() ) {
      String id = dbInfo.getTenantUniqueID();
      if ( !Strings.isNullOrEmpty( id ) ) {
        return "_" + id;
      }
    }

    return "";
  }

  /**
   * String.getBytes() uses the JVM default charset, so byte counts for non-ASCII names depend on
   * that setting.
   */
  private int getLengthInBytes( final String s ) {
    return s.getBytes().length;
  }

  private boolean isTenantRenameRequired(final DBInfo dbInfo, final String tableName, final String schemaName ) throws
                                                                                                            SchemaGenerationException {
    // The checks short-circuit, so requiresTenantQualification is only asked for multi-tenant
    // tenant contexts.
    return dbInfo.isMT() && dbInfo.isTenantContext() && dbInfo.requiresTenantQualification( tableName, schemaName );
  }

  private String getShortTableName( final DBInfo dbInfo, final String tableName ) {
    // The budget is the platform limit minus the 3 bytes of PK_SUFFIX. A limit of 30 leaves 27
    // bytes for the name, hash and qualifier.
    final int maxBytes = dbInfo.getPlatform().getMaxIdentifierBytes() - getLengthInBytes( PK_SUFFIX );

    String suffix = hash( tableName ) + getTenantQualifier( dbInfo );

    return appendSuffix( tableName, suffix, maxBytes );
  }

  private String getExistingTable( final DBInfo dbInfo, final List<String> possibleRenames, final String schemaName ) throws
                                                                                                         SchemaGenerationException {
    // Candidates are tried in list order, and the first one that exists in the schema is returned.
    // Null means none exists.
    for ( String table : possibleRenames ) {
      if ( dbInfo.doesTableExist( schemaName, table ) ) {
        return table;
      }
    }
    return null;
  }

  private Pair<String, String> getShortIndexNameWithHash( final String indexName, final String nameToHash, final DBInfo dbInfo ) {
    String hash = hash( nameToHash );
    String suffix = hash + getTenantQualifier( dbInfo );

    String indexNameProper = appendSuffix(
        indexName,
        suffix,
        dbInfo.getPlatform().getMaxIdentifierBytes());

    // The bare hash is returned next to the name so that generateUniqueIndexName can detect
    // repeated hashes.
    return Pair.of(indexNameProper, hash);
  }

  public String getIndexPrefix( final String indexName, final DBInfo dbInfo ) {
    int bytes = dbInfo.getPlatform().getMaxIdentifierBytes() - getSuffixLengthInBytes( dbInfo );
    return getFirstNBytesOfIdentifier( indexName, bytes );
  }

  /**
   * The index suffix is composed of the hash substring + the tenant qualifier.  This method gets the "real" index suffix.
   * @param dbInfo The database information, used primarily to see if MT is enabled.
   * @return The true suffix length on a hashed index name, in bytes.
   */
  public int getSuffixLengthInBytes(final DBInfo dbInfo) {
    // For example, with tenant id "t1" the result is 5 + 3 = 8 bytes; without multi-tenancy it is
    // 5.
    return HASH_SUBSTRING_LENGTH + getLengthInBytes( getTenantQualifier( dbInfo )  );
  }
}
