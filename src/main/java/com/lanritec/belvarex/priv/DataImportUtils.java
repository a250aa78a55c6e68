/*
 * Declares the operations an implementation must supply to move class data in and out through
 * delimited documents referenced by handle strings, delete rows in batches by unique key, read CSV
 * headers, column types and first-row values, and convert date and time strings to an internal
 * form. Only signatures are given, so any state, caching or required order of calls is left to the
 * implementation. Many import and lookup methods declare DatabaseException, and the date helpers
 * declare plain Exception, so callers must catch or rethrow them.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DataImportUtils
{

  /**
   * Interface fields are implicitly static and final, so this is set once when the interface is
   * initialized, by passing a fixed Id string to ModuleVersion.register.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DataImportUtils.java 207693 2016-08-11 23:17:59Z SamCarter $");

  public Map<String, String> executeSQLForBatchDelete(String className, String hdl, String[] uniqueKeys);

  public List<StringMap> getFilteredUniqueKeysListFromDB(String className, HashStringMap pKeys, List<HashStringMap> uniqueConstraints) throws DatabaseException;

  /**
   * Same lookup as the three-argument form, plus an unsorted flag; what order the shorter overload
   * yields depends on the implementation.
   */
  public List<StringMap> getFilteredUniqueKeysListFromDB(String className, HashStringMap pKeys, List<HashStringMap> uniqueConstraints, boolean unsorted) throws DatabaseException;

  public void importData(ClipboardProperty pagepropertyval, String hdl, String containername, String propertyname, String schemaclass, boolean uniquekeycheckforduplicate) throws DatabaseException;

  public void importBlobData(ClipboardProperty clipboard, Map<String, String> paramsForLOBResources) throws DatabaseException;

  public void importDataForCustomPurpose(ClipboardProperty pagepropertyval, String hdl, String containername, String propertyname, String schemaclass, String uniquekeychecktoupdate) throws DatabaseException;

  /**
   * Chosen over the ClipboardPage overload when the first argument is a String; here the delimiter
   * is a single char and the result comes back as a String.
   */
  public String exportData(String notUsedByEverything, String containername, String propertyname, char delimiter, boolean exportall);

  /**
   * Unlike the String-based overload, this one takes the delimiter as a String, and its char
   * argument is named pagepropertyval.
   */
  public String exportData(ClipboardPage page, String delimiter, char pagepropertyval, boolean exportall);

  public void clean();

  /**
   * The batch size arrives as a String, whereas getBatchSizeFromDynamicSystemSetting returns an
   * int, so a caller passing that setting must convert it first.
   */
  public void importAddOnly(ClipboardProperty pagepropertyval, String hdl, String containername, String propertyname, String schemaclass, String batchsize, boolean uniquekeycheckforduplicate) throws DatabaseException;

  public int getBatchSizeFromDynamicSystemSetting();

  /**
   * Each of the three formatting methods below declares a checked Exception, so every caller must
   * handle input that cannot be converted.
   */
  public String formatToInternalDateTime(String givenDatetime) throws Exception;

  public String formatToInternalDate(String givenDate) throws Exception;

  public String formatToInternalTime(String givenTime) throws Exception;

  public HashStringMap getSampleDateTimeFromCSV(final String hdl, String delimiter, ClipboardProperty pagepropertyval) throws Exception;

  public Date parseSimpleDateTimeFormat(String dateFormat, String valueToParse, String timezone);

  public void reSetDateTimePatterns();

  public HashStringMap getDateTimePatternAndFormat(String classname);

  public HashStringMap getDatePatternAndFormat(String classname);

  public HashStringMap getTimePatternAndFormat(String classname);

  public int getInstancesCount(String containername);

  public String[] getCSVHeaderList(String hdl, String delimiter);

  public Map<String, String> getDocumentColumnTypes(String docHandle, String delimiter);

  public Map<String, String> getDocumentFirstRowValues(String docHandle, String delimiter);
}
