/*
 * Exports the rows selected by a report definition to a CSV file in the node's service export
 * directory. The first exportData opens the report definition rule by class and name, then passes
 * the opened page to the second. The second rewrites the report's case-insensitive text filters to
 * compare upper-cased values and builds the file name and path. It then runs the report's SQL
 * through a native SQL builder and hands the result set to writeDataToFile. writeDataToFile writes
 * a heading row from the report's UI fields, then one formatted row per record. The result set and
 * the writer are closed in a finally block whatever the outcome.
 */
package com.lanritec.belvarex.exec.internal.util.importexport;

import static com.lanritec.belvarex.exec.internal.util.importexport.DataImportExportConstants.*;

import com.opencsv.CSVWriter;
import org.apache.commons.lang.StringUtils;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataExportHelper
{
  
  /**
   * Supplies the database, clipboard pages, node page, date utilities, dictionary and requestor
   * locale for every step; it is set once in the constructor and never replaced.
   */
  private IPRThread mThread;
  
  private static final LogHelper oLog =
    new LogHelper(DataExportHelper.class);
  
  public DataExportHelper(IPRThread aThread)
  {
    mThread = aThread;
  }
  
  /**
   * Exports the records as per the report requested to a CSV file in the service export path.
   */
  public String exportData(String reportName, String reportClass,String fileName, char listSeparator, boolean appendTimeStamp)
  {
    ClipboardPage reportPage = null;
    String nameOfFile = fileName;
    // These three keys identify the report definition rule to open: its applies-to class, its name
    // and the rule class.
    StringMap inputMap = new HashStringMap();
    inputMap.putString(PY_CLASS_NAME, reportClass);
    inputMap.putString(PY_STREAM_NAME, reportName);
    inputMap.putString(PX_OBJ_CLASS, RULE_OBJ_REPORT_DEFINITION);
    
    try
    {
      Database db = mThread.getDatabase();
      reportPage = db.open(inputMap,false, true, true, null);      
      // The file name returned here is the bare name with its suffix, not the full path.
      nameOfFile = exportData(reportPage,nameOfFile,listSeparator, appendTimeStamp);
    }
    catch (DatabaseException databaseException)
    {
      // The database exception is appended to the message as text, not attached as the cause.
      throw new PRRuntimeException("An error occurred while exporting the data."+databaseException);
    }
    
    return nameOfFile;
  }
  
  /**
   * This method exports the records as per the report definition to a CSV file in the service export path.
   */
  public String exportData(ClipboardPage reportPage, String fileName, char listSeparator, boolean appendTimeStamp)
  {
    CSVWriter writer = null;
    ResultSetPackager result = null;
    String nameOfFile = fileName;
        
    ParameterPage pyReportParamPage = new ParameterPage();
    pyReportParamPage.putParamValue("pyMaxRecords", "0");
    ClipboardPage contentPage = null;
    // The report's content page is changed in place below; the SQL builder reads the stream name,
    // class name, content page name, filters and row-key flag from it.
    contentPage = reportPage.getProperty(".pyContent").getPageValue();
    contentPage.putString(PY_STREAM_NAME, reportPage.getString(".pyStreamName"));
    contentPage.putString(PY_CLASS_NAME, reportPage.getString(".pyClassName"));
    contentPage.putString("pyReportContentPageName", "PreparedValues");    
        
    ClipboardProperty filters = contentPage.getProperty(".pyFilters").getProperty(".pyFilter");
    Iterator it = filters.iterator();
    while(it.hasNext()) 
    {    	    	  
      ClipboardPage filterPage = ((ClipboardProperty) it.next()).getPageValue();
      String filterValue = filterPage.getString(".pyFilterValue");
      // Filters with an empty value are left as they are and not rewritten.
      if(filterValue.isEmpty())
      {
      	continue;
      }
      boolean isCaseInsensitive = filterPage.getBoolean("pyCaseInsensitive");
      String dataType = filterPage.getString("pyDataType"); 
      String logicLabel = filterPage.getString("pyLogicLabel");
      /* 
      *  to handle case insensitive case we need to set property .pyIsLeftOperandAFunction as true
      *  following code structure will set value to .pyIsLeftOperandAFunction w.r.t dataType
      */ 
      if (isCaseInsensitive && ("Text".equals(dataType) || (logicLabel != null && logicLabel.contains("TempGridFilter")))) 
      {
        String filterName = filterPage.getString(".pyFilterName");
        // A name or value that already starts with "@@" is a function call, so skipping it keeps a
        // filter from being wrapped twice if the same page is exported again.
        if(filterName.startsWith("@@") || filterValue.startsWith("@@")) //skip filters that already use a function
        {
          continue;
        }
        // Quotes are stripped and the value upper-cased to match the upper-cased column; for
        // example a filter on ".Name" with value "\"abc\"" becomes "@@pxUpperCase(.Name)" compared
        // with ABC.
        filterValue = filterValue.replaceAll("\"", "").toUpperCase();
        filterPage.putString(".pyFilterValue",filterValue);
        filterPage.putString(".pyFilterName","@@pxUpperCase("+filterName+")");
        // wrap the left operand in pxUpperCase
        filterPage.putString(".pyIsLeftOperandAFunction","true");
        filterPage.putString(".pyIsRightOperandAFunction","false");
        filterPage.putString(".pyLeftOperandFunction.pyName","pxUpperCase");
        filterPage.putString(".pyLeftOperandFunction.pyUsage", "@@pxUpperCase(.textProperty)");
        filterPage.putString(".pyLeftOperandFunction.pyParameters(1).pyParametersDataType", "Text");
        filterPage.putString(".pyLeftOperandFunction.pyParameters(1).pxObjClass", "Embed-MethodParams");
        filterPage.putString(".pyLeftOperandFunction.pyParameters(1).pyParametersParamValue", filterName);
      }
    }
    // Creates the page named by pyReportContentPageName above; it has to exist before the SQL
    // builder runs.
    mThread.createPage("Code-Pega-List", "PreparedValues");
    // stop getting @ROWKEY in query
    contentPage.getProperty(".pySource.pyRowKeyInfo.pyGetRowKey").setValue(false);
             
    // build file name
    char sep = '/';
    String exportPath = mThread.getNodePage().getString("pxServiceExportPath");
    DateTimeUtils dtu = mThread.getDateTimeUtils();
    StringBuilder sb = new StringBuilder();
    // A blank name falls back to "RecordsToCSV"; a name containing '/' or '\' is rejected, so the
    // file always sits directly in the export directory.
    if (StringUtils.isBlank(nameOfFile))
    {
      nameOfFile = "RecordsToCSV";
    }
    else if (nameOfFile.indexOf('/') >= 0 || nameOfFile.indexOf('\\') >= 0)
    {
      throw new PRRuntimeException("An error occurred while exporting the data. Invalid file name: " + nameOfFile);
    }
    
    // With the time stamp on, "Orders" becomes "Orders_" plus the current time stamp plus ".csv",
    // and the full path is the export path, '/', and that name.
    if (appendTimeStamp)
    {
      nameOfFile += "_";
      nameOfFile += dtu.getCurrentTimeStamp();
    }
    nameOfFile += ".csv";
    sb.append(exportPath).append(sep).append(nameOfFile);
    String filePath = sb.toString();
    PRFile f = new PRFile(filePath);
    try
    {
      // The writer is opened before the query runs, so the file is created even if the query then
      // fails.
      writer = new CSVWriter(new PRWriter(new PROutputStream(f), null, false), listSeparator, CSVWriter.DEFAULT_QUOTE_CHARACTER, CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
      INativeSQLBuilder nativeSQLBuilder =
        PREngineProvider.getData()
        .getNativeSQLBuilder(pyReportParamPage, contentPage, mThread)
        .useLabelAsColumnAliasForAggregateFileds();
      // Rows are pulled from the database FETCH_SIZE (1000) at a time; the result set is streamed
      // row by row rather than collected up front.
      nativeSQLBuilder.setFetchSize(FETCH_SIZE).setMaxRecords(0L);
      Database db = mThread.getDatabase();
      // The cast assumes the thread's database is a PegaDatabase; any other implementation throws
      // ClassCastException, which is wrapped below.
      result = ((PegaDatabase) db).executeNativeSQLReturnResultSet(nativeSQLBuilder, mThread);
      writeDataToFile(result,writer,reportPage);
    }
    catch(Exception e)
    {
      // Every failure inside the try, including those from writeDataToFile, becomes a
      // PRRuntimeException with the cause appended as text.
      throw new PRRuntimeException("An error occurred while exporting the data."+e);
    }
    finally
    {
      // The result set is closed before the writer, and failures in either are logged rather than
      // thrown, so they cannot replace an exception already in flight.
      closeResult(result);
      try
      {
        if (writer != null)
        {
          writer.close();
        }
      }
      catch (Exception e)
      {
        oLog.error("Error while exporting the data to file ", e);
      }
    }
    return nameOfFile;
  }
  
  /**
   * This method writes the record on to the file
   * 
   * @param result the query results to write
   * @param writer the CSV writer of the target file
   * @param reportPage the report definition page
   * @throws DatabaseException 
   */
  private void writeDataToFile(ResultSetPackager result,CSVWriter writer,ClipboardPage reportPage) throws DatabaseException
  {
    boolean firstRow = true;
    String[] columns = null;
    int columnsSize = 0;
    StringMap fieldFormatMap = new HashStringMap();
    StringMap columnHashMap = new HashStringMap();
    Map<String, Integer> decimalPrecisionMap = new HashMap<String, Integer>();
    // The locale and time zone are read once and used for every date and number cell in the file.
    String locale = mThread.getRequestor().getLocale();
    String timeZone = mThread.getTimeZoneName();
    DateTimeHelper dateTimeHelper = new DateTimeHelper(mThread);
    // Date and date-time patterns come from the locale's Excel defaults, fall back to the
    // constants when blank, and have any double quotes removed before use.
    ClipboardPage dateFormatPage = dateTimeHelper.getDefaultDateFormatsForExcel(locale);    
    String dateFormat = dateFormatPage.getString("pyExcelDefaultDateFormat");
    if (StringUtils.isBlank(dateFormat))
    {
      dateFormat = EXCEL_DATE_DEFAULT_FORMAT;
    }
    dateFormat = dateFormat.replaceAll("\"", "");
    String dateTimeFormat = dateFormatPage.getString("pyExcelDefaultDateTimeFormat");
    if (StringUtils.isBlank(dateTimeFormat))
    {
      dateTimeFormat = EXCEL_DATE_TIME_DEFAULT_FORMAT;
    }
    dateTimeFormat = dateTimeFormat.replaceAll("\"", "");
    // With no result set nothing is written, not even the heading, so the file stays empty.
    if(result == null)
    {
      return;
    }
    ResultSetIterator resultSetItr = result.getResults();
    String className = reportPage.getString(".pyClassName");
    // get fields info (incl its type)
    ClipboardProperty fieldInfo = reportPage.getProperty(".pyUI.pyBody.pyUIFields");
    List<String> rdProps = new ArrayList<String>();
    Iterator it = fieldInfo.iterator();
    while(it.hasNext()) 
    {      
      String fieldType = null;
      int decimalPrecision = -1;
      ClipboardPage fieldInfoPage = ((ClipboardProperty) it.next()).getPageValue(); 
      String fieldName = fieldInfoPage.getString(".pyFieldName");
      if(fieldInfoPage.getString(".pyUseHashedValue").equals("true"))
      {
        // The key is the raw field name without its first character, and the value is the alias
        // under which the result row holds that column.
        columnHashMap.put(fieldName.substring(1), fieldInfoPage.getString(".pyHashedValue"));
      }
      // ".Customer" becomes "Customer"; "Page.Sub.Prop" keeps only the last part, "Prop".
      if(fieldName != null && fieldName.startsWith(".")) 
      {
        fieldName = fieldName.substring(1);
      }
      else
        if(fieldName != null)
        {
          String fieldNameArray[] = fieldName.split("\\.");
          fieldName = fieldNameArray[fieldNameArray.length - 1];
        }
      rdProps.add(fieldName);                 
      fieldType = fieldInfoPage.getString(".pyDataType");
      fieldFormatMap.put(fieldName, fieldType);
      if(DECIMAL.equalsIgnoreCase(fieldType))
      {
        // Decimal precision comes from the dictionary qualifier of the report's class; -1 is
        // stored when none is set.
        String decimalPrecisionStr = mThread.getDictionary().getQualifier(className, fieldName, "pyDecimalPrecision");
        if(StringUtils.isNotBlank(decimalPrecisionStr))
        {
          decimalPrecision = Integer.valueOf(decimalPrecisionStr);
          decimalPrecisionMap.put(fieldName, decimalPrecision);
        }
        else
        {
          decimalPrecisionMap.put(fieldName, -1);
        }
      }
    }
       
    // An empty result set still gets its heading row.
    if (!resultSetItr.hasNext())
    {
      // write column heading
      columns = rdProps.toArray(new String[rdProps.size()]);
      writer.writeNext(columns, false);
    }
    while (resultSetItr.hasNext())
    {
      StringMap rowContent = resultSetItr.next();
      // The heading is written once, on the first row, and columnsSize is fixed there, so every
      // record has the heading's width.
      if (firstRow)
      {
        firstRow = false;
        // write column heading
        columns = rdProps.toArray(new String[rdProps.size()]); 
        columnsSize = columns.length;
        writer.writeNext(columns, false);
      }
      // write value
      String[] record = new String[columnsSize];
      for (int i = 0; i < columnsSize; i++)
      {
        String columnName = columns[i];
        // For a hashed column both the data type and the value are looked up under the hashed
        // alias.
        if(columnHashMap.containsKey(columnName))
        {
         columnName = columnHashMap.get(columnName).toString();
        }
        String format = fieldFormatMap.getString(columnName);
        try
        {
          // A blank value leaves the cell null in the record array.
          if(!(StringUtils.isBlank(rowContent.getString(columnName))))
          {
            // Decimal and Double are matched without regard to case, while Date and the two
            // date-time spellings must match exactly.
            if(DECIMAL.equalsIgnoreCase(format))
            {
              record[i] = PRNumberFormat.format(locale, "\tdecimal_default", false, null, decimalPrecisionMap.get(columnName).intValue(), new BigDecimal(rowContent.getString(columnName)));
            }
            else if (DOUBLE.equalsIgnoreCase(format))
            {
              record[i] = PRNumberFormat.format(locale, "\tdecimal_default", false, null, Double.parseDouble(rowContent.getString(columnName)));
            }
            else if (DATE.equals(format))
            {
              record[i] = dateTimeHelper.formatPegaDateToGivenPattern(rowContent.getString(columnName), dateFormat, locale, timeZone);
            }
            else if (DATETIME.equals(format) || DATE_TIME.equals(format))
            {           
              record[i] = dateTimeHelper.formatPegaDateTimeToGivenPattern(rowContent.getString(columnName), dateTimeFormat, locale, timeZone);
            }
            else
            {
              record[i] = rowContent.getString(columnName);
            }
          }
        }
        catch(Exception e)
        {
          // A value that cannot be formatted becomes an empty cell and is logged at debug level;
          // the rest of the row is still written.
          record[i] = "";
          oLog.debug("Error while write data to file for the value " + rowContent.getString(columnName) , e);
        }
        
      }
      // Passing false asks opencsv to quote only fields that need it rather than every field.
      writer.writeNext(record, false);
    }  
  }
  /**
   * A null result is ignored, and a failure to close is logged rather than thrown, so a close
   * problem never aborts the export.
   */
  private void closeResult(ResultSetPackager result)
  {
    //Close the result
    if (result != null)
    {
      try
      {
        result.close();
      }
      catch (DatabaseException e)
      {
        oLog.error("Problem in closing ResultSetPackager instance", e);
      }
    }
  }
}
