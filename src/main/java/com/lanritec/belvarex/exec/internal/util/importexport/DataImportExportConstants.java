/*
 * Holds the shared literals and one date formatter used by the import and export helpers in this
 * package. Apart from VERSION every member is package-private, so only classes in this package,
 * such as DataExportHelper through its static import, can read them. Most values are plain strings
 * matched against clipboard data types, property and parameter names, rule class names and pattern
 * keys. Changing a literal changes what the matching code recognises, so the strings have to stay
 * in step with the data they are compared with. The only object held is a Joda formatter, which is
 * immutable and can be shared across threads.
 */
package com.lanritec.belvarex.exec.internal.util.importexport;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.joda.time.chrono.GJChronology;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Only static members are declared here; callers read them through a static import instead of an
 * instance.
 */
public class DataImportExportConstants
{
  /**
   * Registers the revision keyword string with ModuleVersion when the class is first initialised
   * and keeps the string that call returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DataImportExportConstants.java 0 2019-10-10 14:59:04Z - $");

  /**
   * Passed to the native SQL builder's setFetchSize in the export, so rows are requested from the
   * database 1000 at a time.
   */
  static final int FETCH_SIZE = 1000;

  // Constants used in mapping page
  static final String SOURCE_PREFIX = "src";

  static final String DESTINATION_PREFIX = "dest";

  static final String CLASS_KEY = "classkey";
  
  static final String FILTER_PREFIX = "filter";

  static final String RESULT_PAGE = "MergeResults";

  // Constants used for data type field.
  static final String STRING_TYPE = "pyStringType";

  /**
   * The export matches DECIMAL and DOUBLE without regard to case but DATE, DATETIME and DATE_TIME
   * exactly, so a type of "decimal" still formats as a decimal while "date" is written
   * unformatted.
   */
  static final String DECIMAL = "Decimal";

  static final String DOUBLE = "Double";

  static final String INTEGER = "Integer";

  static final String TRUE_FALSE = "True-False";

  /**
   * TRUE_FALSE and TRUEFALSE are separate values, hyphenated and not; a comparison with one does
   * not match the other.
   */
  static final String TRUEFALSE = "TrueFalse";

  static final String DATE = "Date";

  static final String DATETIME = "DateTime";

  /**
   * The export treats this spaced spelling and DATETIME the same, formatting either with the
   * date-time pattern.
   */
  static final String DATE_TIME = "Date Time";

  static final String TIME_OF_DAY = "TimeOfDay";

  static final String TEXT = "Text";  
  
  // Constants used for activity parameters
  static final String PY_CLASS_NAME = "pyClassName";

  /**
   * PY_CLASS_NAME, PY_STREAM_NAME and PX_OBJ_CLASS are the keys of the map that exportData uses to
   * open a report definition by class and name.
   */
  static final String PY_STREAM_NAME = "pyStreamName";

  static final String PX_OBJ_CLASS = "pxObjClass";

  static final String PY_PURPOSE = "pyPurpose";

  static final String PY_ACTIVITY_NAME = "pyActivityName";

  // Constants used for rule in layout
  static final String RULE_DECLARE_DECISION_TABLE = "Rule-Declare-DecisionTable";

  static final String RULE_DECLARE_DECISION_TREE = "Rule-Declare-DecisionTree";

  /**
   * Given as the object class in that same map, so only report definition rules are opened.
   */
  static final String RULE_OBJ_REPORT_DEFINITION = "Rule-Obj-Report-Definition";

  static final String RULE_OBJ_ACTIVITY = "Rule-Obj-Activity";
  
  static final String PEGA_ACCEL_DATA_IMPORT = "PegaAccel-DataImport";

  // Constants used in activity
  static final String ROW_NO_STRING = "rowNo";

  static final String PY_CUSTOM_DEFAULTS = "pyCustomDefaults";

  static final String DATA_IMPORT_DELETE_PAGE = "dataImportDeletePage";

  static final String IS_VALIDATION_STEP = "isValidationStep";

  static final String UPPER_CASE = "UpperCase";

  static final String PY_MESSAGE_LABEL = "pyMessageLabel";

  static final String ALWAYS_UPDATE = "AlwaysUpdate";

  static final String UPDATE_IF_BLANK = "UpdateIfBlank";

  static final String UPDATE_IF_VALUE_NOT_BLANK = "UpdateIfValueIsNotBlank";

  static final String PY_UPDATE_TYPE = "pyUpdateType";

  static final String PY_TARGET_FIELD = "pyTargetField";

  static final String PY_SOURCE_FIELD = "pySourceField";

  static final String PY_DEFAULT_VALUE = "pyDefaultValue";

  static final String PY_IS_CLASS_KEY = "pyIsClassKey";

  static final String PY_TARGET_FIELD_TYPE = "pyTargetFieldType";

  static final String EXTENSION_DATE_TIME_PATTERN = "ExtensionDateTimePattern";

  static final String EXTENSION_DATE_TIME_PEGA_PATTERN = "ExtensionDateTimePegaPattern";

  static final String EXTENSION_DATE_PATTERN = "ExtensionDatePattern";

  static final String EXTENSION_DATE_PEGA_PATTERN = "ExtensionDatePegaPattern";

  static final String EXTENSION_TIME_PATTERN = "ExtensionTimePattern";

  static final String EXTENSION_TIME_PEGA_PATTERN = "ExtensionTimePegaPattern";
  
  /**
   * Joda's basic ISO date reads and writes eight digits with no separators, in UTC, using the GJ
   * chronology, which switches from Julian to Gregorian dates at the standard cutover.
   */
  static final DateTimeFormatter ISO_8601_BASIC_DATE_FORMAT = ISODateTimeFormat.basicDate().withZoneUTC().withChronology(GJChronology.getInstance());

  static final String ISO_DATE_TIME_PATTERN = "ISO8601DateTimePattern";

  static final String ISO_DATE_PATTERN = "ISO8601DatePattern";  
  
  static final String ISO_TIME_PATTERN = "ISO8601DateTimePattern";  

  /**
   * Both patterns use java date letters: a four-digit year, two-digit month and day separated by
   * hyphens, and for the first, 24-hour time to the second.
   */
  static final String SFDC_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

  static final String SFDC_DATE_PATTERN = "yyyy-MM-dd";

  /**
   * Fallback used by the export when the locale's Excel date-time format is blank: month and day
   * without zero padding, 24-hour hour without padding, two-digit minutes, no seconds.
   */
  static final String EXCEL_DATE_TIME_DEFAULT_FORMAT = "M/d/yyyy H:mm";

  /**
   * Fallback used by the export when the locale's Excel date format is blank; month and day are
   * not zero-padded.
   */
  static final String EXCEL_DATE_DEFAULT_FORMAT = "M/d/yyyy";
  
  static final String EXCEL_LOCALE_DATE_PATTERN = "excelLocaleDatePattern";

  static final String EXCEL_LOCALE_DATE_TIME_PATTERN = "excelLocaleDatTimePattern";
  
  static final String PEGA_UNIVERSAL_DATE_PATTERN = "pegaUniversalDate";

  static final String PEGA_UNIVERSAL_DATE_TIME_PATTERN = "pegauniversalDateTime";

  static final String PEGA_UNIVERSAL_TIME_PATTERN = "pegaUniversalTime";

  /**
   * Six digits of 24-hour time with no separators, the same compact layout as the eight-digit date
   * pattern below.
   */
  static final String PEGA_INTERNAL_LOCALE_TIME_PATTERN = "HHmmss";
  
  /**
   * Eight digits with no separators, the same layout the ISO basic formatter above prints and
   * parses.
   */
  static final String BELVAREX_INTERNAL_DATE = "yyyyMMdd";
  
  static final String USER_PATTERN = "UserPattern";
  
  static final String CHANGE_FORMAT = "ChangeFormat";

  /**
   * These keys come in sets of four for date-time, date and time: a formatted value, a pattern, a
   * final format and the matching stored value.
   */
  static final String FORMATTED_DATE_TIME_VALUE = "DateTimeValue";

  static final String DATE_TIME_PATTERN = "DateTimePattern";

  static final String FINAL_DATE_TIME_FORMAT = "finalDateTimeFormat";

  static final String PEGA_DATE_TIME_VALUE = "PegaDateTimeValue";

  static final String FORMATTED_DATE_VALUE = "DateValue";

  static final String DATE_PATTERN = "DatePattern";

  static final String FINAL_DATE_FORMAT = "finalDateFormat";

  static final String PEGA_DATE_VALUE = "PegaDateValue";

  static final String FORMATTED_TIME_VALUE = "TimeValue";

  static final String TIME_PATTERN = "TimePattern";

  static final String FINAL_TIME_FORMAT = "finalTimeFormat";

  static final String PEGA_TIME_VALUE = "PegaTimeValue";

  static final String EXTENSION_TIME_LOCALE = "ExtensionTimeLocale";
  
  static final String EXTENSION_DATE_LOCALE = "ExtensionDateLocale";
  
  static final String EXTENSION_DATE_TIME_LOCALE = "ExtensionDateTimeLocale";

  static final String D_PY_CUSTOM_DATE_FORMATS = "D_pyCustomDateFormats";

  static final String PY_LOCALE = "pyLocale";
  
  static final String PY_FORMAT_TYPE = "pyFormatType";

  static final String PY_DATE_TIME_PATTERN = "pyDateTimePattern";

  static final String PY_DATE_TIME_DEFAULT_FORMATS = "pyDateTimeDefaultFormats";

  /**
   * Sample and heading keys are likewise kept in date-time, date and time triples.
   */
  static final String SAMPLE_DATE_TIME = "sampleDateTime";  
  
  static final String SAMPLE_DATE = "sampleDate";

  static final String SAMPLE_TIME = "sampleTime";
  
  static final String CSV_DATE_TIME_HEADER = "csvDateTimeHeader";
  
  static final String CSV_DATE_HEADER = "csvDateHeader";

  static final String CSV_TIME_HEADER = "csvTimeHeader";  
  
  static final String PY_DATE_TIME_FORMAT = "pyDateTimeFormat";
  
  static final String PY_EXTENSION_DATE_TIME_LOCALE = "pyExtensionDateTimeLocale";
  
  static final String PX_RESULTS = "pxResults";
  
  // Constants used for lookup mapping
  static final String FIELD_MAPPING_LOOKUP = "LOOKUP";

  /**
   * The three field-mapping kinds are upper-case words, unlike the rule class names for decision
   * tables and trees above.
   */
  static final String FIELD_MAPPING_DECISION_TABLE = "DECISIONTABLE";

  static final String FIELD_MAPPING_DECISION_TREE = "DECISIONTREE";

  static final String FIELD_MAPPING_TYPE = "FieldMappingType";

  static final String CLASS_NAME = "ClassName";

  static final String DECISION_TREE_NAME = "DecisionTreeName";

  static final String DECISION_TABLE_NAME = "DecisionTableName";

  static final String LOOK_UP_VALUE_FROM = "LookupValueFrom";

  static final String LOOK_UP_MATCH_BY = "LookupMatchBy";

  static final String RECORD_TYPE = "RecordType";

  static final String PY_FIELD_MAPPING_TYPE = "pyFieldMappingType";

  // Constants used for purpose
  static final String PURPOSE_DELETE = "Delete";

  /**
   * Purpose values are matched as written, in mixed case.
   */
  static final String PURPOSE_ADD_ONLY = "AddOnly";

  static final String PURPOSE_ADD_UPDATE = "AddUpdate";

  // Constants for update options
  static final String UPDATE_INTEGER_IF_TARGET_IS_NULL = "UpdateIntegerIfTargetIsNull";

  /**
   * The constants whose names end in IF_TARGET_IS_NULL hold values ending in "IfTargetIsNull",
   * while those ending in IF_TARGET_IS_NOT_NULL hold values ending in "IfSourceIsNotNull";
   * matching goes by the value.
   */
  static final String UPDATE_DOUBLE_IF_TARGET_IS_NULL = "UpdateDoubleIfTargetIsNull";

  static final String UPDATE_DATE_IF_TARGET_IS_NULL = "UpdateDateIfTargetIsNull";

  static final String UPDATE_DATE_TIME_IF_TARGET_IS_NULL = "UpdateDateTimeIfTargetIsNull";

  static final String UPDATE_TIME_OF_DAY_IF_TARGET_IS_NULL = "UpdateTimeOfDayIfTargetIsNull";

  static final String UPDATE_TRUE_FALSE_IF_TARGET_IS_NULL = "UpdateTrueFalseIfTargetIsNull";

  static final String UPDATE_TEXT_IF_TARGET_IS_NULL = "UpdateTextIfTargetIsNull";

  static final String UPDATE_INTEGER_IF_TARGET_IS_NOT_NULL = "UpdateIntegerIfSourceIsNotNull";

  static final String UPDATE_DOUBLE_IF_TARGET_IS_NOT_NULL = "UpdateDoubleIfSourceIsNotNull";

  static final String UPDATE_DATE_IF_TARGET_IS_NOT_NULL = "UpdateDateIfSourceIsNotNull";

  static final String UPDATE_DATE_TIME_IF_TARGET_IS_NOT_NULL = "UpdateDateTimeIfSourceIsNotNull";

  static final String UPDATE_TIME_OF_DAY_IF_TARGET_IS_NOT_NULL = "UpdateTimeOfDayIfSourceIsNotNull";

  static final String UPDATE_TRUE_FALSE_IF_TARGET_IS_NOT_NULL = "UpdateTrueFalseIfSourceIsNotNull";

  static final String UPDATE_TEXT_IF_TARGET_IS_NOT_NULL = "UpdateTextIfSourceIsNotNull";

  // Constants used in log instance
  static final String PY_ITEM_ID = "pyItemId";

  /**
   * The log instance class is paired with the item, completion, status, percentage and error keys
   * around it.
   */
  static final String LOG_DATA_IMPORT_CLASS = "Log-DataImport";

  static final String PY_COMPLETED = "pyCompleted";

  static final String PY_STATUS = "pyStatus";

  static final String PY_PERCENT_COMPLETE = "pyPercentComplete";

  static final String PY_IMPORT_ERRORS = "pyImportErrors";

  static final String DEFAULT_STORE = "file://defaultstore:/";

}
