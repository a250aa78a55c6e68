/*
 * Loads rows from a DatabaseResultSet into an in-memory string table, with one column for each
 * page of a mapping property. populate first matches each mapping page to one of three sources: a
 * plain result-set column, a stream column the value is pulled from, or a metadata column that is
 * left empty. It builds rowset metadata while doing so. It then positions the cursor and reads
 * rows until the requested last row, the end of the result set, or a failed criteria check. Each
 * value is turned into a string, and a row-count alert is raised past a configured threshold.
 * Clipboard pages created to evaluate masked values are removed once reading ends.
 */
package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.access.InMemoryStringTable;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamAccessor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Emulates a rowset.
 */
public class DatabaseRowSet extends RowSet
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseRowSet.java 198274 2016-06-16 10:26:15Z JaneDoe $");

  private static final long serialVersionUID = 7526472395622876147L;
  private static final LogHelper oLog = new LogHelper(DatabaseRowSet.class);
  /**
   * This is an instance field, so once set by an alternate-access read it stays true for any later
   * populate call on the same object.
   */
  private boolean mResultSetExhausted = false;
  /**
   * Read once when the class loads. It falls back to 25000 when the setting is absent and is only
   * compared against the rows read by populate.
   */
  private static final int gAlertRowReadCount = PREngineProvider.getExec().getSettings().getAsInt("alerts/database/rowReadThreshold", 25000);
  /**
   * The requested limit is ignored; getMaxRows always reports Integer.MAX_VALUE.
   */
  public void setMaxRows(int reader)
  {}

  public int getMaxRows()
  {
    return Integer.MAX_VALUE;
  }

  public void setPageSize(int i)
  {}

  public void setCommand(String sql)
  {}

  public String getCommand()
  {
    return "";
  }

  /**
   * Returns true only when every criteria column is present in aColumnNames and the row value at
   * its position equals the criteria value, compared case-sensitively. A missing column gives
   * false. An empty criteria array gives true.
   */
  private boolean evaluateResult(List<String> aColumnNames, List<Object> aRow, String[] aCriteriaColumns, String[] aCriteriaValues) throws SQLException
  {
    boolean rv = true;
    for (int idx = 0; idx < aCriteriaColumns.length; idx++)
    {
      int listIdx = aColumnNames.indexOf(aCriteriaColumns[idx]);
      if (listIdx == -1)
      {
        rv = false;
        break;
      }
      if (!aRow.get(listIdx).equals(aCriteriaValues[idx]))
      {
        rv = false;
        break;
      }
    }
    return rv;
  }

  public void populate(DatabaseResultSet aResultSet, int startRow, int aLastRowToReturn, ClipboardProperty aMapping, EngineDatabase aDB,
      DatabaseInformation aDBInfo) throws SQLException, DatabaseException
  {
    // Standard access with no criteria. The null arrays are never read, because evaluateResult is
    // only reached when aIsAlternateAccess is true.
    populate(aResultSet, startRow, aLastRowToReturn, aMapping, aDB, aDBInfo, false, null, null);
  }

  public void populate(DatabaseResultSet aResultSet, int startRow, int aLastRowToReturn, ClipboardProperty aMapping, EngineDatabase aDB,
      DatabaseInformation aDBInfo, boolean aIsAlternateAccess, String[] aCriteriaColumns, String[] aCriteriaValues) throws SQLException, DatabaseException
  {
    Set<ClipboardPage> maskingOptionsSet = new HashSet<ClipboardPage>();
    ResultSetMetaData resultMetaData = aResultSet.getMetaData();
    RowSetMetaDataImpl rowsetMD = new RowSetMetaDataImpl();
    // Indexed from 1 like the mapping. Entry 0 means unmatched, -1 means a metadata column with
    // nothing to read, and a positive value is the result-set column index.
    int[] exposedColIdx = new int[aMapping.size() + 1];
    // Identifies a stream column by name and position. Entries with the same column name collapse
    // into one in the set, so a stream is read once per row even when several mapping pages draw
    // from it.
    class BlobProperty implements Comparable<BlobProperty>
    {
      String name;
      int index;

      BlobProperty(String aName, int aIndex)
      {
        name = aName;
        index = aIndex;
      }

      public String getName()
      {
        return name;
      }

      public int getIndex()
      {
        return index;
      }

      public int compareTo(BlobProperty aProp)
      {
        return name.compareTo(aProp.getName());
      }

      public boolean equals(Object o)
      {
        if (!(o instanceof BlobProperty))
        {
          return false;
        }
        if (((BlobProperty) o).getName().equalsIgnoreCase(name))
        {
          return true;
        }
        return false;
      }

      public int hashCode()
      {
        return name.hashCode();
      }
    }
    LinkedHashSet<BlobProperty> propertyBlobName = new LinkedHashSet<BlobProperty>(aMapping.size());
    String[] blobList = new String[aMapping.size() + 1];
    boolean isBlob = false;

    rowsetMD.setColumnCount(aMapping.size());
    int size = aMapping.size();
    int colCount = resultMetaData.getColumnCount();
    // Records which pyGroupName claimed each result column. A second mapping page can reuse a
    // column only if it carries the same non-empty group.
    String[] matchedExposedColGroups = new String[colCount + 1];
    for (int mapColIdx = 1; mapColIdx <= size; mapColIdx++)
    {
      ClipboardPageAPI idxPage = (ClipboardPageAPI) aMapping.getPageValue(mapColIdx);
      String tempColumnName = idxPage.getRawString("pyPropertyName", false);

      if (tempColumnName.startsWith("."))
      {
        tempColumnName = tempColumnName.substring(1);
      }
      if(tempColumnName.equalsIgnoreCase("pzPVStream")){
    	  throw new InvalidParameterException("Column named pzPVStream was found in pyMapping");
      }
      if (!idxPage.getBoolean("pyIsMetaData"))
      {
        // When a hashed value is used, matching is done on pyHashedValue. The rowset column name
        // is switched back to the pyPropertyName value once a match is found.
        if (idxPage.getRawString("pyUseHashedValue", false).equalsIgnoreCase("true"))
        {
          tempColumnName = idxPage.getRawString("pyHashedValue", false);
        }
        for (int rsColIdx = 1; rsColIdx <= colCount; rsColIdx++)
        {
          String colName = resultMetaData.getColumnName(rsColIdx);
          String groupName = idxPage.getRawString("pyGroupName", false);
          // A column matches if its name equals the property name ignoring case, subject to the
          // group rule above. It also matches if it equals "name(group)"; for example, property
          // Amount with group A matches column AMOUNT(A).
          if ((colName.regionMatches(true, 0, tempColumnName, 0, tempColumnName.length()) && (tempColumnName.length() == colName.length()) && ((matchedExposedColGroups[rsColIdx] == null) || (matchedExposedColGroups[rsColIdx].equals(groupName) && !groupName.isEmpty())))
            || (StringUtils.concat(0, tempColumnName, "(", groupName, ")").equalsIgnoreCase(colName)))
          {
            if (idxPage.getRawString("pyUseHashedValue", false).equalsIgnoreCase("true"))
            {
              tempColumnName = idxPage.getRawString("pyPropertyName", false);
            }
            exposedColIdx[mapColIdx] = rsColIdx;
            rowsetMD.setColumnName(mapColIdx, tempColumnName);
            rowsetMD.setColumnType(mapColIdx, Types.VARCHAR);
            matchedExposedColGroups[rsColIdx] = groupName;
            break;
          }
          // The remaining tests bind the mapping page to a stream column instead. The first result
          // column that passes any test ends the scan, so column order decides between a direct
          // match and a stream match.
          if (idxPage.getRawString("pyDataSource", false).equalsIgnoreCase(colName))
          {
            isBlob = true;
            BlobProperty blobProp = new BlobProperty(colName, rsColIdx);
            propertyBlobName.add(blobProp);
            blobList[mapColIdx] = colName;
            rowsetMD.setColumnName(mapColIdx, tempColumnName);
            rowsetMD.setColumnType(mapColIdx, Types.VARCHAR);
            break;
          }
          if (idxPage.getRawString("pyClassName", false).equalsIgnoreCase(colName))
          {
            isBlob = true;
            BlobProperty blobProp = new BlobProperty(colName, rsColIdx);
            propertyBlobName.add(blobProp);
            blobList[mapColIdx] = colName;
            rowsetMD.setColumnName(mapColIdx, tempColumnName);
            rowsetMD.setColumnType(mapColIdx, Types.VARCHAR);
            break;
          }
          if (colName.equalsIgnoreCase("pzPVStream"))
          {
            isBlob = true;
            BlobProperty blobProp = new BlobProperty(colName, rsColIdx);
            propertyBlobName.add(blobProp);
            blobList[mapColIdx] = colName;
            rowsetMD.setColumnName(mapColIdx, tempColumnName);
            rowsetMD.setColumnType(mapColIdx, Types.VARCHAR);
            break;
          }
        }
      }
      else
      {
        rowsetMD.setColumnName(mapColIdx, tempColumnName);
        rowsetMD.setColumnType(mapColIdx, Types.VARCHAR);
        // Metadata columns read nothing from the result set. Their cell keeps whatever the working
        // row already holds.
        exposedColIdx[mapColIdx] = -1;
      }

      // Fails when no result column and no stream column could supply this mapping page.
      if (exposedColIdx[mapColIdx] == 0 && blobList[mapColIdx] == null)
      {
        throw new InvalidParameterException("Column named " + tempColumnName + " was not found in SQL columns or embedded object");
      }
    }

    List<String> columnNames = new ArrayList<String>(rowsetMD.getColumnCount());
    for (int columnIdx = 1; columnIdx <= rowsetMD.getColumnCount(); ++columnIdx)
    {
      columnNames.add(rowsetMD.getColumnName(columnIdx));
    }

    mMemoryTable = new InMemoryStringTable(columnNames);

    // Any work to jog ahead to the starting row.
    if (!aIsAlternateAccess)
    {
      // A false result from jumpToRow ends the load before any row is read. Alternate access skips
      // positioning and starts from the result set's current row.
      if (startRow > 1 && !jumpToRow(aResultSet, startRow, isBlob))
      {
        return;
      }
    }

    int mRowReadCount = 0;
    last();
    Object val;
    // This one list is refilled and inserted for every row. Cells not overwritten keep their
    // earlier contents.
    List<Object> newRow = mMemoryTable.getRepresentativeRowWithEmptyStrings();
    // With aLastRowToReturn 0 there is no upper bound. Otherwise startRow 5 and aLastRowToReturn
    // 10 allow six rows, for counts 0 to 5. In alternate access next() is not called here; the
    // cursor is advanced after each inserted row instead.
    while (((aLastRowToReturn == 0) || (startRow + mRowReadCount <= aLastRowToReturn)) && (!aIsAlternateAccess ||
        !mResultSetExhausted) && (aIsAlternateAccess || (aResultSet.next())))
    {
      for (int colIdx = 1; colIdx < exposedColIdx.length; colIdx++)
      {
        if (exposedColIdx[colIdx] <= 0)
        {
          continue;
        }
        val = null;

        // Oracle TIMESTAMP columns are read with getTimestamp so they take the Timestamp branch
        // below rather than arriving as a driver-specific object.
        if (aDBInfo.isOracle() && resultMetaData.getColumnTypeName(exposedColIdx[colIdx]).equalsIgnoreCase("TIMESTAMP"))
        {
          val = aResultSet.getTimestamp(exposedColIdx[colIdx]);
        }
        else
        {
          val = aResultSet.getObject(exposedColIdx[colIdx]);
          // A value with this prefix is replaced by the result of the ABAC masking evaluation. If
          // evaluation throws, the error is logged and the unmasked text is kept.
          if (null != val && val.toString().startsWith("@@getMaskedValueOf"))
          {
            try
            {
              val = getExpressionValue(aDB.getThread().getPublicAPI(), colIdx, maskingOptionsSet, val.toString());
            }
            catch (Exception ex)
            {
              oLog.error("error in evaluating expression to fetch the masked value.", ex);
            }
          }
        }
        if (val == null)
        {
          newRow.set(colIdx - 1, "");
        }
        else if (val instanceof String)
        {
          newRow.set(colIdx - 1, (String) val);
        }
        else if (val instanceof Boolean)
        {
          newRow.set(colIdx - 1, ((Boolean) val ? "true" : "false"));
        }
        else if (val instanceof Timestamp)
        {
          try
          {
            newRow.set(colIdx - 1, PRDateFormat.formatIDT(((Timestamp) val).getTime()));
          }
          catch (ArrayIndexOutOfBoundsException boundsEx)
          {
            oLog.error(boundsEx, "Error formatting date for timestamp %s", val);
            throw boundsEx;
          }
        }
        else if (val instanceof java.sql.Date)
        {
          // Only the first eight characters of the value formatted in the database's local time
          // zone are kept.
          newRow.set(colIdx - 1, aDB.getLocalTimeZoneDateFormat().format(val).substring(0, 8));
        }
        else if (val instanceof BigDecimal)
        {
          // toPlainString avoids exponent notation; for example, a value with unscaled 1 and scale
          // -3 becomes "1000" rather than "1E+3".
          newRow.set(colIdx - 1, ((BigDecimal) val).toPlainString());
        }
        else if ((val instanceof Byte) || val instanceof Short || (val instanceof Integer) || (val instanceof Long) || (val instanceof Float) || (val instanceof Double))
        {
          newRow.set(colIdx - 1, val.toString());
        }
        else if (val instanceof Clob)
        {
          String stringVal = PageDatabaseMapperImpl.readValueFromCLOB((Clob) val);

          newRow.set(colIdx - 1, stringVal);
        }
        else
        {
          // Any other type stops the whole load rather than storing a partial row.
          throw new PRRuntimeError("Encountered a result set that has a column of an unrecognized type", new Throwable());
        }
      }

      if (isBlob)
      {
        Iterator blobIter = propertyBlobName.iterator();
        while (blobIter.hasNext())
        {
          BlobProperty blobCol = (BlobProperty) blobIter.next();

          try
          {
            try
            {
              byte[] streamBytes;
              // A BLOB column is fetched by name and copied whole. Offset 1 is the first byte,
              // since Blob positions start at 1.
              if (resultMetaData.getColumnType(blobCol.getIndex()) == Types.BLOB)
              {
                Blob streamBlob = null;
                try
                {
                  streamBlob = aResultSet.getBlob(blobCol.getName());
                  long streamLength = streamBlob.length();
                  // The length must fit in an int for the byte array. Anything longer is rejected
                  // as bad instance data.
                  if (streamLength > Integer.MAX_VALUE)
                  {
                    throw new BadInstanceDataException("this instance has a stream larger than the maximum allowed length ("
                        + Integer.MAX_VALUE + " bytes)");
                  }
                  streamBytes = streamBlob.getBytes(1, (int) streamLength);
                }
                finally
                {
                  if (streamBlob != null)
                  {
                    // Released in the finally block so the Blob is freed even when the length
                    // check or the copy throws.
                    streamBlob.free();
                  }
                }
              }
              else
              {
                streamBytes = aResultSet.getBytes(blobCol.getIndex());
              }

              StorageStreamAccessor accessor = new StorageStreamAccessor(streamBytes);
              // Fills every mapping page bound to this stream column. The property reference gets
              // a leading dot when it lacks one, so "Name" is looked up as ".Name".
              for (int i = 1; i < blobList.length; ++i)
              {
                if (blobCol.getName().equalsIgnoreCase(blobList[i]))
                {
                  String reference = ((ClipboardPageAPI) aMapping.getPageValue(i)).getRawString("pyPropertyName", false);
                  if (reference.length() > 0 && reference.indexOf('.') != 0)
                  {
                    reference = StringUtils.concat(0, ".", reference);
                  }
                  String val1 = accessor.getStringValue(reference);
                  if (val1 == null)
                  {
                    val1 = "";
                  }
                  newRow.set(i - 1, val1);
                }
              }
              accessor = null;
            }
            catch (InvalidStreamError ex)
            {
              // A stream that cannot be parsed is reported as bad instance data for the whole
              // load.
              throw new BadInstanceDataException("This instance had an invalid data stream");
            }
          }
          finally
          {}
        }
      }

      // Standard access always inserts the row. Alternate access inserts only while the set is not
      // exhausted and the row meets every criterion. For example, a row whose Status cell differs
      // from the criteria value "Open" stops the read.
      if (!aIsAlternateAccess || !mResultSetExhausted && evaluateResult(columnNames, newRow, aCriteriaColumns, aCriteriaValues))
      {
        mMemoryTable.insertRow(newRow);
        ++mRowReadCount;

        // Advances the cursor for the next pass. When no row remains, the exhausted flag ends the
        // loop at its next test.
        if (aIsAlternateAccess && !aResultSet.next())
        {
          mResultSetExhausted = true;
        }
      }
      else
      {
        // a row that does not meet the criteria ends the read
        break;
      }

    }
    
    // Removes the masking pages this load created, which getExpressionValue collected, so they do
    // not stay on the clipboard after the read.
    for(ClipboardPage page : maskingOptionsSet){
    	page.removeFromClipboard();
    }
    
    maskingOptionsSet.clear();
    
    // The alert is skipped when no thread is bound, when the requestor is stale, or when either
    // the thread or the requestor ignores the database byte governor.
    if (mRowReadCount > gAlertRowReadCount)
    {
      PegaRequestor aRequestor = null;
      PRThread thread = ThreadContainer.get();
      if (thread != null)
      {
        try
        {
          aRequestor = (PegaRequestor) thread.getRequestor();
        }
        catch (StaleRequestorError e)
        {
          // Do nothing
        }
      }
      // no alerts for ignoredatabasebytegovernor
      if (aRequestor != null && !((IPRThread) thread).isIgnoreDBByteGovernor() && !aRequestor.isIgnoreDBByteGovernor())
      {
        // Formats both counts as whole numbers with grouping separators, so 25000 shows as 25,000
        // in the default locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setGroupingUsed(true);

        StringBuilder alertMsg = StringBuilderFactory.acquire();
        alertMsg.append("Database RowSet list returned more than ").append(nf.format(gAlertRowReadCount)).append(" rows: ").append(nf.format(mRowReadCount)).append(
          ". SQL: ").append(getCommand());
        oLog.alert("PEGA0027", StringBuilderFactory.exchangeForString(alertMsg), mRowReadCount, gAlertRowReadCount, null, null);
      }
    }
    beforeFirst();

  }

  public boolean jumpToRow(DatabaseResultSet aResultSet, int aStartRow, boolean aHasBlob) throws SQLException
  {
    // Positions the cursor just before the starting row.
    aResultSet.absolute(aStartRow - 1);
    return true;
  }

  /**
   * Reuses the page "maskingOptions" plus the column index if it already exists. Otherwise it
   * creates that page, records it for removal, and tells the policy engine that the page is new
   * and empty.
   */
  private String getExpressionValue(PublicAPI tools, int colIdx, Set<ClipboardPage> maskingOptionsSet, String value) 
  {
    boolean isPageEmpty = false;
    String pageName = "maskingOptions" + colIdx;
    ClipboardPage maskingOptions = tools.findPage(pageName);
    if (null == maskingOptions)
    {
      maskingOptions = tools.createPage("Embed-SecuredProperties", pageName);
      maskingOptionsSet.add(maskingOptions);
      isPageEmpty = true;
    }
    return tools.getAuthorizationHandle().getABACSecurityPolicyEngine().evaluateMaskedValue(value.toString(), maskingOptions, isPageEmpty);
  }

}
