/*
 * Builds Table models from one of two sources: an XML document, or the live JDBC metadata of a
 * database. fromXML parses the text, fromDOM checks the <database> root and its attributes, and
 * the single <table> or <view> element is turned into an SQLTable or View. The right API factory
 * then wraps that object. fromDatabase resolves the schema through getSchemaToSearch, looks up the
 * table type with DatabaseMetaData.getTables, and passes the open connection to the table or view
 * reader. Blank XML and missing tables both yield the injected shared emptyTableAPI instance.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.ExceptionHelper;
import com.lanritec.platform.schemageneration.internal.table.api.CorruptTableAPI;
import com.lanritec.platform.schemageneration.internal.table.api.EmptyTableAPI;
import com.lanritec.platform.schemageneration.internal.table.api.TableAPIFactory;
import com.lanritec.platform.schemageneration.internal.table.api.ViewAPIFactory;
import com.lanritec.platform.schemageneration.internal.table.reader.TableReader;
import com.lanritec.platform.schemageneration.internal.table.reader.ViewReader;
import com.lanritec.platform.schemageneration.table.CorruptTableXmlException;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation for {@link TableFactory}
 *
 * This implementation works in two ways - it can either read an XML representation of a table, or read the table schema
 * stored in a JDBC database to create the underlying Table model object's.
 */
@Singleton
public class TableFactoryImpl implements TableFactory {

  private static final String VERSION = ModuleVersion.register( "$Id:$" );
  private static final Logger slf4jLog = LoggerFactory.getLogger(TableFactoryImpl.class);

  /**
   * One injected instance, returned as is for null or blank XML and for tables not found in the
   * database.
   */
  private final EmptyTableAPI emptyTableAPI;
  private final TableAPIFactory tableAPIFactory;
  private final ViewAPIFactory viewAPIFactory;
  private final TableReader tableReader;
  private final ViewReader viewReader;

  @Inject
  public TableFactoryImpl(final EmptyTableAPI emptyTableAPI, final TableAPIFactory tableAPIFactory,
                          final ViewAPIFactory viewAPIFactory, final TableReader tableReader, final ViewReader viewReader) {
    this.emptyTableAPI = emptyTableAPI;
    this.tableAPIFactory = tableAPIFactory;
    this.viewAPIFactory = viewAPIFactory;
    this.tableReader = tableReader;
    this.viewReader = viewReader;
  }

  /**
   * see {@link TableFactory#fromXML(String)}
   */
  @Override
  public Table fromXML( final String xml ) throws SchemaGenerationException {
    return ExceptionHelper.wrapRuntimeExceptions( () -> {
      // The exact sentinel text is checked before the null test; calling equals on the literal
      // also accepts a null xml.
      if ( "Corrupt XML".equals( xml ) ) {
        return new CorruptTableAPI();
      }

      // Input that is null or only whitespace, such as "  \n", gives the empty table instead of a
      // parse error.
      if ( xml == null || "".equals( xml.trim() ) ) {
        //empty Table will be return in case if xml table definition is empty
        return emptyTableAPI;
      }

      try {
        Document doc = DOMHelper.parseXML( xml );

        // fromDOM does all the validation of the root element and picks between table and view.
        AbstractSQLObject<?> sqlObject = fromDOM( doc );

        // The casts rely on isView agreeing with the concrete class that fromDOM built.
        if ( sqlObject.isView() ) {
          return viewAPIFactory.create( (View) sqlObject );
        } else {
          return tableAPIFactory.create( (SQLTable) sqlObject );
        }

      } catch ( DuplicateColumnException | XmlParseErrorException e ) {
        // Only duplicate columns and XML parse failures become CorruptTableXmlException; the
        // IllegalArgumentException thrown by fromDOM is not caught by this catch.
        throw new CorruptTableXmlException( "Failed to parse XML", e );
      }
    } );
  }

  /**
   * The root must be <database> and carry a non-empty databaseName and an integer type. An empty
   * schemaName counts as absent.
   */
  public AbstractSQLObject<?> fromDOM( Document doc ) {
    Element root = doc.getDocumentElement();

    if ( !"database".equals( root.getTagName() ) ) {
      throw new IllegalArgumentException( "Invalid XML format, root element should be <database>" );
    }

    // An attribute written as databaseName="" is filtered out and treated the same as a missing
    // one.
    String dbName = DOMHelper.getStringAttribute( root, "databaseName" )
                             .filter( TableFactoryImpl::isNotEmpty )
                             .orElseThrow( () -> new IllegalArgumentException( "database name is required" ) );

    // A null value here means no schema override for the built object.
    String overrideSchemaName = DOMHelper.getStringAttribute( root, "schemaName" )
                                         .filter( TableFactoryImpl::isNotEmpty )
                                         .orElse( null );

    // The integer is read as a legacy platform code. A missing attribute throws here, before any
    // <table> or <view> lookup.
    DBPlatform sourceDBPlatform = DBPlatform.fromLegacyInt( DOMHelper.parseIntegerAttribute( root, "type" )
                                                                     .orElseThrow( () -> new IllegalArgumentException( "Could not find database type" ) ) );

    Element primarySchemaObject = findPrimarySchemaElement( root );

    if ( "table".equals( primarySchemaObject.getTagName() ) ) {

      // Only the table variant also receives the root element; the view variant gets the primary
      // element alone.
      return SQLTable.fromDom( primarySchemaObject, root, dbName, overrideSchemaName, sourceDBPlatform );
    } else {
      return View.fromDom( primarySchemaObject, dbName, overrideSchemaName, sourceDBPlatform );
    }
  }

  /**
   * A <table> is looked for first; a <view> is used only if there is none. DOM
   * getElementsByTagName matches descendants at any depth, not just direct children.
   */
  private Element findPrimarySchemaElement( Element root ) {
    return getPrimarySchemaElementByTag( root, "table" )
      .orElseGet( () -> getPrimarySchemaElementByTag( root, "view" )
        .orElseThrow( () -> new SchemaGenerationRuntimeException( "Could not find a primary schema element in the XML" ) ) );
  }

  private static boolean isNotEmpty( String s ) {
    return !s.isEmpty();
  }

  /**
   * No match gives an empty Optional; two or more matches throw, even when the other tag would
   * have been valid.
   */
  private Optional<Element> getPrimarySchemaElementByTag( Element root, String tagName ) {
    NodeList nodes = root.getElementsByTagName( tagName );

    if ( nodes.getLength() > 0 ) {
      if ( nodes.getLength() > 1 ) {
        throw new IllegalArgumentException( "Too many <" + tagName + "> elements" );
      }

      return Optional.of( (Element) nodes.item( 0 ) );
    }

    return Optional.empty();
  }

  /**
   * see {@link TableFactory#fromDatabase(String, String, Set, boolean, DBInfo)}
   */
  @Override
  public Table fromDatabase( final String tableName,
                             final String schemaName,
                             final Set<String> classSet,
                             final boolean stripTenantQualifiers,
                             final DBInfo dbInfo ) throws SchemaGenerationException {
    return ExceptionHelper.wrapRuntimeExceptions( () -> {
      // A null or empty name is rejected before any connection is opened.
      if ( Strings.isNullOrEmpty( tableName ) ) {
        throw new SchemaGenerationException( "The table name must be provided." );
      }

      String schemaToSearch = getSchemaToSearch(schemaName, dbInfo);
      // The normalized name is the metadata search pattern; matching rows are then compared with
      // the original name, ignoring case.
      String normalizedTableName = dbInfo.normalizeIdentifierCasing( tableName );

      return dbInfo.getWithRawJDBCConnection(conn -> {
        String tableType = null;

        // The table name is a JDBC pattern, so '_' and '%' can match other tables; the
        // equalsIgnoreCase filter below removes those. try-with-resources closes the ResultSet.
        try ( ResultSet rs = conn.getMetaData().getTables( null, schemaToSearch, normalizedTableName, null ) ) {
          while ( rs.next() ) {
            if ( tableName.equalsIgnoreCase( rs.getString( "TABLE_NAME" ) ) ) {
              tableType = rs.getString( "TABLE_TYPE" );
              // The first matching row decides the type.
              break;
            }
          }
        } catch ( SQLException e ) {
          throw new SchemaGenerationException( "Error reading table metadata", e );
        }

        // A table that is not found is not an error. The warning is logged and the empty table is
        // returned.
        if ( tableType == null ) {
          slf4jLog.warn( "Requesting schema for a table which does not exist: {}", tableName );
          return emptyTableAPI;
        }

        // Only the JDBC types "TABLE" and "VIEW" are supported; types such as "SYSTEM TABLE"
        // throw. The readers get both the caller's raw schemaName and the resolved schemaToSearch.
        switch ( tableType ) {
          case "TABLE":
            return tableAPIFactory.create( tableReader.read( conn, tableName, schemaName, schemaToSearch, classSet, dbInfo, stripTenantQualifiers ) );
          case "VIEW":
            return viewAPIFactory.create( viewReader.read( conn, tableName, schemaName, schemaToSearch, dbInfo ) );
          default:
            throw new SchemaGenerationException(tableType + " is not a supported JDBC type for reading schema.");
        }
      });
    });
  }

  /**
   * An explicit schema wins over dbInfo's default. For example, a null schemaName with default
   * "app" gives "app" after normalizeIdentifierCasing.
   */
  String getSchemaToSearch(String schemaName, DBInfo dbInfo) {
    String schemaToSearch;
    if (Strings.isNullOrEmpty(schemaName)) {
      schemaToSearch = dbInfo.getDefaultSchema();
    } else {
      schemaToSearch = schemaName;
    }

    // When no schema is known, null is returned. JDBC getTables then does not narrow by schema,
    // which is why the forced warning is logged.
    if (Strings.isNullOrEmpty(schemaToSearch)) {
      slf4jLog.warn( SLF4JLog.FORCE_LOGGING_MARKER, "Unable to determine schema name. JDBC Metadata may be inaccurate due to absence of schema qualified inquiries." );
      schemaToSearch = null;
    } else {
      schemaToSearch = dbInfo.normalizeIdentifierCasing( schemaToSearch );
    }
    return schemaToSearch;
  }


}
