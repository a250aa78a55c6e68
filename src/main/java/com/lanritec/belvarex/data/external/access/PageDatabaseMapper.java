package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.List;

/**
 * The interface for the mapping of page/list/instance lists data to/from the
 * Pega RDBMS database.
 *
 *
 * @deprecated Methods are available on the DatabaseTable classes in open db.
 *             For saving use {@link com.lanritec.belvarex.priv.opendb.OpenDBClassSaver#saveDatabaseObject()}
 *             to fill out a statement created by {@link com.lanritec.belvarex.priv.opendb.ObjectStatementMgr}
 *             For getting a {@link com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI} for
 *             classes that are saved entirely in one row in the database,
 *             use {@link com.lanritec.belvarex.priv.opendb.LazyLoader#getStreamResultSet(ClassDefinition, EnumSet)}
 *             or {@link com.lanritec.belvarex.priv.opendb.LazyLoader#getStreamResultSet(ClassDefinition, EnumSet, AbstractDatabaseRow)}
 */
@Deprecated
public interface PageDatabaseMapper {
  /**
   * The registered string only identifies the source revision.
   */
  static final String VERSION = ModuleVersion.register("$Id: PageDatabaseMapper.java 98660 2014-07-22 13:34:02Z TaylorReed $");

  /**
   * Given a {@link List} of <tt>values</tt>, and a {@link List} of database
   * <tt>columns</tt>, loads all of the values into a {@link PreparedStatement}.
   *
   * @param values
   *          The list of {@link OutputProperty}'s to be loaded into the database.
   * @param columns
   *          The list of {@link Column}'s associated with the database for this
   *          list. This list is used to load the {@link java.sql.Types} of the
   *          properties into the statement.
   * @param tableInfo
   *          The {@link TableInformation} object containing information about
   *          the table.
   * @param statement
   *          The {@link PreparedStatement} for loading the <tt>values</tt> and
   *          database <tt>columns</tt>.
   * @param thread
   *          The {@link IPRThread} associated with this operation.
   *
   */
  void fillInStatementFromValListWithBlob(List values, List columns, TableInformation tableInfo, DatabasePreparedStatement statement,
      IPRThread thread) throws SQLException, BadTableMappingException;

  /**
   * Given a {@link List} of <tt>values</tt>, and a {@link List} of database
   * <tt>columns</tt>, loads all of the values into a {@link PreparedStatement}.
   *
   * @param values
   *          The list of {@link OutputProperty}'s to be loaded into the database.
   * @param columns
   *          The list of {@link Column}'s associated with the database for this
   *          list. This list is used to load the {@link java.sql.Types} of the
   *          properties into the statement.
   * @param statement
   *          The {@link PreparedStatement} for loading the <tt>values</tt> and
   *          database <tt>columns</tt>.
   * @param thread
   *          The {@link IPRThread} associated with this operation.
   *
   * @return The new column index of the {@link PreparedStatement}; this is used
   *         in case any more values or columns are to be added to the statement.
   */
  @Deprecated List<Integer> fillInStatementFromValList(List values, List columns, DatabasePreparedStatement statement, IPRThread thread) throws SQLException,
      BadTableMappingException;

  /**
   * Given a <tt>page</tt> and <tt>value</tt>, loads the <tt>page</tt> into
   * the specified <tt>columnIndex</tt> of the {@link PreparedStatement}.
   *
   * @param page
   *          The {@link ClipboardPage} that is to be loaded into the database.
   * @param streamData
   *          the streamData
   * @param providedClassDef
   *          the providedClassDef
   * @param columns
   *          The list of {@link Column}'s associated with the database for this
   *          list. This list is used to load the {@link java.sql.Types} of the
   *          properties into the statement.
   * @param tableInfo
   *          The {@link TableInformation} object containing information about
   *          the table.
   * @param statement
   *          The {@link PreparedStatement} for loading the {@link
   *          ClipboardPage} and the <tt>value</tt>.
   * @param thread
   *          The {@link IPRThread} associated with this operation.
   */
  void fillInStatementFromPageWithStream(ClipboardPage page, byte[] streamData, ClassDefinition providedClassDef, List<Column> columns,
                                          TableInformation tableInfo, DatabasePreparedStatement statement, IPRThread thread) throws InvalidStreamError,
                                          SQLException, BadTableMappingException;

  /**
   * Fills in a {@link PreparedStatement} with some metadata (the keys) and a
   * list of database <tt>values</tt>.
   *
   * @param keys
   *          the metadata for this object; will fill in the ins_id column.
   * @param values
   *          the list of object {@link OutputProperty}'s to be loaded into the
   *          database.
   * @param statement
   *          The {@link PreparedStatement} for loading the metadata and the
   *          <tt>values</tt>. When a pure insert or update is done, it
   *          uses this
   *          single statement. If it is more complicated and might result in
   *          deletes it uses the
   *          statement in the StartedTransactionStateAPI object.
   * @param isInsert
   *          A <tt>boolean</tt> indicating if this row is to be inserted or
   *          updated in the database. If true, an insert will take place.
   * @param thread
   *          The {@link IPRThread} associated with this operation.
   */
  void fillInSaveStatementWithoutStream(StringMap keys, List values, DatabasePreparedStatement statement, boolean isInsert,
      DatabaseTableKey tableKey, ClassSQL classSql, IPRThread thread) throws SQLException, DatabaseException;

  /**
   * Given a {@link DatabaseResultSet}, gets the column corresponding to the
   * <tt>columnIndex</tt> and sets that data into the page. This is used to get
   * a stream, decode the stream if decoding is enabled and creates a
   * {@link StringMap}. This {@link StringMap} can be used as a
   * {@link ClipboardPage} or fed into an XMLParser or whatever is needed.
   *
   * @param resultSet
   *          the {@link DatabaseResultSet} containing the column to be retrieved
   * @param columnIndex
   *          the index of the column in the {@link DatabaseResultSet} that needs
   *          to be placed into the {@link ClipboardPage}.
   * @param streamFormat
   *          The format used to store this stream. For example none(xml),
   *          bignum, or blob.
   * @param compressed
   *          if the compressed is true
   * @param encoded
   *          if the data is encoded.
   * @param ignoreMissing
   *          if the missing values to be ignored.
   * @param streamName
   *          if the streamName is already available.
   * @return StringMap
   *
   * @throws BadInstanceDataException
   */
  StringMap populatePageOrStringMapFromStreamColumn(DatabaseResultSetAPI resultSet, int columnIndex, int streamFormat, boolean compressed,
      boolean encoded, boolean ignoreMissing, String streamName) throws BadInstanceDataException, SQLException;

  /**
   * Given a {@link DatabaseResultSet}, gets the column corresponding and sets
   * that data into the {@link com.lanritec.belvarex.pub.clipboard.ReduxContainerImpl}. This is used to get a stream,
   * decode the stream if decoding is enabled and creates a
   * {@link com.lanritec.belvarex.pub.clipboard.ReduxContainerImpl}.
   *
   * @param resultSet
   *          the {@link com.lanritec.belvarex.data.external.access.DatabaseResultSet} containing the column to be
   *          retrieved
   * @param index
   *          the index of the column in the {@link com.lanritec.belvarex.data.external.access.DatabaseResultSet}
   * @param streamFormat
   *          The format used to store this stream. For example XML or blob.
   * @param compressed
   *          if the compressed is true
   *
   * @return com.lanritec.belvarex.pub.clipboard.ReduxContainerImpl
   */
  StringMap populateReduxPageFromStreamColumn(DatabaseResultSetAPI resultSet, int index, int streamFormat, boolean compressed, String streamName)
      throws BadInstanceDataException, SQLException;

  /**
   * Given a {@link com.lanritec.belvarex.data.external.access.DatabaseResultSet}, creates a 
   * {@link com.lanritec.belvarex.pub.clipboard.ClipboardPage}.
   *
   * @param resultSet
   *          the {@link com.lanritec.belvarex.data.external.access.DatabaseResultSet} to be deconstructed into a
   *          {@link ClipboardPage}
   * @param classDef
   *          The {@link ClassDefinition} associated with this stream,
   * @param secure
   *          boolean flag to indicate if the page needs to be secured.
   * @param isStreamResultSet
   *                          true if the shape of the resultset is a stream, false if it is a DTF
   *
   * @return A {@link ClipboardPage} containing the data in the <tt>resultSet</tt>.
   * @throws DatabaseException
   */
  ClipboardPage createPageFromDatabaseResultSet(DatabaseResultSetAPI resultSet, ClassDefinition classDef, boolean secure,
      boolean isStreamResultSet, DateFormat formatter, EngineDatabase db)
                    throws  DatabaseException;

}
