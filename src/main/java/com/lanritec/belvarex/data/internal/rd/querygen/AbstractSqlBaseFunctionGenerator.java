/*
 * Turns a rule alias function into SQL text by fetching its body and putting each parameter's
 * value into numbered placeholders. The body is either the function label after a leading "$" or a
 * stream rendered against a clipboard page that describes the function and its parameters. After
 * rendering, that page is read back, so late-resolved parameter values changed on it are copied
 * onto the parameters and added to the report's prepared values. Parameter values come from nested
 * functions (by recursion), from the stream access generator, or from the parameter's runtime
 * value after date conversion, DB2 casts, decoration or a sub query from the subclass hook.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.dictionary.ColumnCategorizer;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

public abstract class AbstractSqlBaseFunctionGenerator<T extends ReportContent> implements FunctionGenerator<T> {

  private static final String VERSION = ModuleVersion.register("$Id: AbstractSqlBaseFunctionGenerator.java 199008 2016-06-20 10:35:12Z asmith $");
  private static final LogHelper oLog = new LogHelper(AbstractSqlBaseFunctionGenerator.class);
  /**
   * Builds the SQL for parameters read from a stream; it defaults to the SQL implementation and
   * can be replaced through the setter.
   */
  private StreamAccessGenerator streamAccessGenerator = new SqlStreamAccessGenerator();

  public void setStreamAccessGenerator(StreamAccessGenerator streamAccessGenerator) {
    this.streamAccessGenerator = streamAccessGenerator;
  }

  @Override
  public String getSQL(Function function, String schema, PRThread thread, T content, Map<String, ColumnCategorizer.ColumnDecorator> prefixToDecoratorMap) {
    String functionLabel = function.getLabel();
    // For this one function name the label itself is returned as the SQL, with no placeholder
    // substitution.
    if (function.getName().equals("BIXDummyFunctionForHighThroughputDownload")) {
      return functionLabel;
    }
    String source;
    // A label such as "$UPPER({1})" is used directly as the body "UPPER({1})", and no stream is
    // generated.
    if (functionLabel != null && functionLabel.startsWith("$")) {
      source = functionLabel.substring(1);
    } else {
      source = getStream(function, content, thread);
    }

    DatabaseType databaseType = content.getBasicInfo().getDatabaseType();

    // When the rendered body carries this marker, the error is reported as localized text that
    // names the function.
    if (source.contains("INCOMPATIBLE TYPES ENTERED")) {
      String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
          "\t[@baseclass.pyMessageLabel]pzInputParametersToRAFIncompatible\t" + function.getName());
      throw new GenerateQueryException(message);
    }

    int paramCount = 0;
    Map<String, String> map = new HashMap<String, String>();
    for (FunctionParameter fp : function.getParameters()) {

      // Starts from the raw runtime value, which the branches below replace or transform; it is
      // null when the parameter has no runtime value.
      String runtimeValue = fp.getRuntimeValue() != null ? fp.getRuntimeValue().get() : null;
      if (fp.isFunction()) {
        runtimeValue = getSQL(fp.getFunction(), schema, thread, content, prefixToDecoratorMap);
      } else if (fp.isReadFromStream()) {
        runtimeValue = streamAccessGenerator.getSQL(fp.getPrefix(), runtimeValue, fp.getActualType(), schema, fp.isEncryptedField());
      } else {
        if (fp.isTransformDateTime()) {
          runtimeValue = transformDateTimeToDBColumn(runtimeValue, fp.getActualType(), databaseType, thread);
        }

        // On both DB2 platforms, late-resolved and CLOB parameters are wrapped in an explicit CAST
        // before the sub query and decoration steps.
        if (databaseType == DatabaseType.DB2UDB || databaseType == DatabaseType.DB2ZOS) {
          if (fp.isLateResolve() || fp.getColumnType() == ColumnType.CLOB) {
            runtimeValue = getRuntimeValueWithCast(runtimeValue, fp);
          }
        }
        // The generated sub query is stored back on the parameter, so a later call with the same
        // Function finds a non-null value and does not regenerate it.
        if (runtimeValue == null && content != null && fp.isSubQuery()) {
          String subQuery = getFunctionParamSubQuery(fp.getPrefix(), content, thread);
          fp.setRuntimeValue(new Value(" ( " + subQuery + " ) "));
          runtimeValue = fp.getRuntimeValue().get();
        } else if (!fp.isLateResolve()) {
          runtimeValue = QueryUtils.getDecoratedRunTimeValue(runtimeValue, prefixToDecoratorMap, fp.getName());
        }
      }
      ++paramCount;
      // Parameter N, counting from 1, matches placeholder {N} with optional inner spaces, so "{2}"
      // and "{ 2 }" in the body both receive the second value.
      map.put("\\{\\s*" + paramCount + "\\s*\\}", runtimeValue);
    }
    if (thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()) {
      // The leading space lets a body that begins with SELECT still match " SELECT ", and
      // upper-casing makes the match case-insensitive. The body is rejected only if the validation
      // service also accepts it as valid SQL.
      String tempSource = " " + source;
      if (tempSource.toUpperCase().contains(" SELECT ") && Services.getDefaultValidationsService().isValidSQL(tempSource)) {
        String infoMessage = "A Rule Alias Function cannot reference a SQL function that performs a sub query. " + "Function " + function.getName()
            + " contains valid syntax of SQL Select format.";
        oLog.alertSecurity(SecurityAlertCode.SECU0010, infoMessage);
        if (oLog.isDebugEnabled()) {
          oLog.debug(infoMessage);
          oLog.debug(function.getName() + " Body \n" + tempSource);
        }
        throw new GenerateQueryException(infoMessage);
      }
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // A parameter whose value is still null at this point stops generation with an error naming
      // the function.
      if (entry.getValue() == null) {
        throw new GenerateQueryException("Function " + function.getName() + " has a parameter with no usable value.");
      }
      // parameter values are literal text, not regex replacement patterns
      source = source.replaceAll(entry.getKey(), Matcher.quoteReplacement(entry.getValue()));
    }

    return source;
  }

  protected abstract String getFunctionParamSubQuery(String prefix, T content, PRThread thread);

  /**
   * Looks up the stream with three fixed keys, the last being the function name.
   * postProcessFunctionPage runs only after rendering, so values changed on the page during
   * rendering are read back. The result is trimmed before the checks in getSQL.
   */
  private String getStream(Function function, T content, PRThread thread) {
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "Rule-Alias-Function");
    keys.put("pyClassName", "Embed-UserFunction");
    keys.put("pyPurpose", function.getName());

    ClipboardPage functionPage = getFunctionPage(function, thread);
    String source = thread.getPublicAPI().getStream(keys, functionPage);
    postProcessFunctionPage(function, functionPage, content, thread);

    return source.trim();
  }

  /**
   * Parses a date/time string, after removing surrounding double quotes, using the thread's locale
   * and time zone, and renders it as a database-specific literal. It returns null when parsing
   * fails, and an empty string for database types or DB2 property types the switch does not
   * handle.
   */
  private String transformDateTimeToDBColumn(String input, PropertyType propertyType, DatabaseType databaseType, PRThread thread) {
    Date startDate = null;
    StringBuilder sb = new StringBuilder();
    String inputValue = input;

    Calendar startCal = Calendar.getInstance();

    if (inputValue.startsWith("\"") && inputValue.endsWith("\"")) {
      inputValue = inputValue.substring(1, inputValue.length() - 1);
    }

    try {
      String localeToUse = thread.getLocaleName(0);
      String strTimeZone = thread.getTimeZoneName();
      startDate = PRDateFormat.parseAsDateTime(localeToUse, strTimeZone, null, inputValue);
      @SuppressWarnings("unused")
      String newDate = PRDateFormat.formatInternalDateTime(startDate);

    } catch (InvalidValueException ex) {
      return null;
    }

    startCal.setTime(startDate);

    // Months are zero based so need to add 1 to get the calendar month
    int Year = startCal.get(Calendar.YEAR);
    int Month = startCal.get(Calendar.MONTH);
    int Day = startCal.get(Calendar.DATE);
    int hour = startCal.get(Calendar.HOUR_OF_DAY);
    int Min = startCal.get(Calendar.MINUTE);
    int Sec = startCal.get(Calendar.SECOND);
    int millis = startCal.get(Calendar.MILLISECOND);
    // Each part is zero-padded to two digits and milliseconds to three: Calendar month index 2
    // becomes "03", day 5 becomes "05", hour 9 becomes "09", and 45 ms becomes "045".
    String mm, dd, hh, mins, ss = "";
    if ((Month + 1) <= 9) {
      mm = "0" + (Month + 1);
    } else {
      mm = (Month + 1) + "";
    }
    if (Day <= 9) {
      dd = "0" + Day;
    } else {
      dd = Day + "";
    }
    if (hour <= 9) {
      hh = "0" + hour;
    } else {
      hh = hour + "";
    }

    if (Min <= 9) {
      mins = "0" + Min;
    } else {
      mins = Min + "";
    }
    if (Sec <= 9) {
      ss = "0" + Sec;
    } else {
      ss = Sec + "";
    }
    String msec;
    if (millis <= 9) {
      msec = "00" + millis;
    } else if (millis <= 99) {
      msec = "0" + millis;
    } else {
      msec = millis + "";
    }

    switch (databaseType) {
    case DB2UDB:
    case DB2ZOS:
      if (propertyType == PropertyType.DATETIME) {
        sb.append("TIMESTAMP ('").append(Year).append("-").append(mm).append("-").append(dd).append(" ").append(hh).append(":").append(mins).append(":").append(ss)
            .append(".").append(msec).append("')");
      } else if (propertyType == PropertyType.DATE) {
        sb.append("DATE ('").append(Year).append("-").append(mm).append("-").append(dd).append("')");
      }
      break;
    // The Oracle format has no fractional part, so milliseconds are left out of this literal.
    case ORACLE:
      sb.append("TO_DATE('").append(Year).append("-").append(mm).append("-").append(dd).append(" ").append(hh).append(":").append(mins).append(":").append(ss)
          .append("','YYYY-MM-DD HH24:MI:SS')");
      break;
    case SQLSERVER:
      sb.append("CAST('").append(Year).append("-").append(mm).append("-").append(dd).append(" ").append(hh).append(":").append(mins).append(":").append(ss)
          .append(".").append(msec).append("' as DATETIME)");
      break;
    // The MS pattern matches the three-digit millisecond part appended after the seconds.
    case POSTGRESQL:
      sb.append("TO_TIMESTAMP('").append(Year).append("-").append(mm).append("-").append(dd).append(" ").append(hh).append(":").append(mins).append(":").append(ss)
          .append(".").append(msec).append("','YYYY-MM-DD HH24:MI:SS.MS')");
      break;
    default:
      break;
    }
    return sb.toString();
  }

  /**
   * Get the cast for function for given parameter
   * @param runtimeValue
   * @param fp
   * @return SQL with cast runtime value
   */
  private String getRuntimeValueWithCast(String runtimeValue, FunctionParameter fp) {

    String updatedRuntimeValue = runtimeValue;
    String castType = fp.getColumnType().asString();
    // Decimals get a fixed precision and scale, DECIMAL(31,10), instead of the bare type name.
    if (fp.getColumnType() == ColumnType.DECIMAL) {
      castType = "DECIMAL(31,10)";
    }
    if (fp.getColumnType() == ColumnType.VARCHAR || fp.getColumnType() == ColumnType.VARCHAR2 || fp.getColumnType() == ColumnType.CLOB) {

      // The length comes from the parameter's resolved value, not from the runtimeValue argument.
      // For example, "abc" gives 3, which is doubled to 6, giving CAST(x AS VARCHAR(6)). An empty
      // value gives 16 for date, date-time and time-of-day types, and 1 otherwise.
      int castLength = fp.getRuntimeValue().getResolvedValue().length();
      if (castLength == 0) {
        if (fp.getActualType() == PropertyType.DATE || fp.getActualType() == PropertyType.DATETIME || fp.getActualType() == PropertyType.TIMEOFDAY) {
          castLength = 16;
        } else {
          castLength = 1;
        }
      } else {
        castLength = castLength * 2;
      }
      // CLOB values are cast to VARCHAR with the computed length, not to CLOB.
      if (fp.getColumnType() == ColumnType.CLOB) {
        castType = ColumnType.VARCHAR.asString();
      }
      updatedRuntimeValue = "CAST(" + runtimeValue + " AS " + castType + "(" + castLength + "))";
    } else {
      updatedRuntimeValue = "CAST(" + runtimeValue + " AS " + castType + ")";

    }
    return updatedRuntimeValue;
  }

  /**
   * Builds the page the stream is rendered against: function name, return type, product type and
   * schema, plus one parameter page per function parameter, in parameter order.
   * postProcessFunctionPage relies on that order to match pages back to parameters by index.
   */
  private ClipboardPage getFunctionPage(Function function, PRThread thread) {

    ClipboardPage functionPage = thread.createPage("Embed-UserFunction", "");
    functionPage.putString(".pyName", function.getName());
    functionPage.putString(".pyReturnType", function.getReturnPropertyType().asString());
    functionPage.putString(".pyProductType", function.getProductType());
    functionPage.putString(".pxSchemaName", function.getBaseClassSchemaName());

    ClipboardProperty parametersProperty = functionPage.getProperty(".pyParameters");
    for (FunctionParameter fp : function.getParameters()) {
      ClipboardPage paramPage = thread.createPage("Embed-MethodParams", "");
      paramPage.putString("pyParametersParamValue", getResolvedParameterValue(fp));
      paramPage.putString("pyDBDataType", getColumnType(fp.getColumnType(), function.getProductType()));
      paramPage.putString("pyUserEnteredDataType", fp.getActualType().asString().toUpperCase());
      parametersProperty.add(paramPage);
    }
    return functionPage;
  }

  @SuppressWarnings("rawtypes")
  private void postProcessFunctionPage(Function function, ClipboardPage functionPage, T content, PRThread thread) {
    // Nothing is copied back unless the page is flagged as having updated parameter values.
    if (!functionPage.getBoolean(".pyParameterValueUpdated")) {
      return;
    }
    ClipboardProperty parametersProperty = functionPage.getProperty(".pyParameters");
    int index = 0;
    for (Iterator iterator = parametersProperty.iterator(); iterator.hasNext();) {
      ClipboardPage parameterPage = ((ClipboardProperty) iterator.next()).getPageValue();
      // Only late-resolved parameters take values back from the page; the index moves in step with
      // the page iterator on both paths.
      if (!function.getParameters().get(index).isLateResolve()) {
        ++index;
        continue;
      }
      String updatedResolvedValue = parameterPage.getString(".pyParametersParamValue");
      // Surrounding double quotes are removed before the value is stored, so a quoted abc is kept
      // as abc.
      if (updatedResolvedValue.startsWith("\"") && updatedResolvedValue.endsWith("\"")) {
        updatedResolvedValue = updatedResolvedValue.substring(1, updatedResolvedValue.length() - 1);
      }
      if (function.getParameters().get(index).getRuntimeValue() != null) {
        Value value = function.getParameters().get(index).getRuntimeValue();
        // Keeps the original value, property type and column type and replaces only the resolved
        // value; the new Value is also registered as a prepared value on the content.
        Value updatedValue = new Value(value.get(), updatedResolvedValue, value.getPropType(), value.getColType());
        function.getParameters().get(index).setRuntimeValue(updatedValue);
        PrepValUtils.addPreparedValue(updatedValue, content);
      }
      ++index;
    }
  }

  /**
   * Falls back to the parameter name when there is no runtime value; text-typed values are passed
   * through StringUtils.quote before going on the page.
   */
  private String getResolvedParameterValue(FunctionParameter fp) {
    String value = fp.getName();
    if (fp.getRuntimeValue() != null) {
      value = fp.getRuntimeValue().getResolvedValue();
    }
    if (ValidationUtils.isTextProperty(fp.getActualType()) && value != null) {
      value = StringUtils.quote(value);
    }
    return value;
  }

  /**
   * A null column type gives an empty string, and a TIMESTAMP column with product type SQLSERVER
   * is reported as DATETIME. Every other type uses its own string form.
   */
  private String getColumnType(ColumnType columnType, String productType) {
    if (columnType == null) {
      return "";
    }
    if (productType.equals("SQLSERVER") && (columnType == ColumnType.TIMESTAMP)) {
      return ColumnType.DATETIME.asString();
    }

    return columnType.asString();
  }
}
