/*
 * Checks a report's function reference against the function's rule data and fills the parsed
 * Function tree with the types, column types, runtime values and flags that SQL generation reads.
 * resolve parses the reference when no Function is supplied; validateAndResolve then loads the
 * function's label, return type and formal parameter rows, recurses into nested functions, and
 * passes each actual parameter to validateAndResolveFunctionParameter. That method classifies the
 * parameter as a property, subreport, function, report parameter or literal, and compares its type
 * with the formal one. Any TypeCheck result other than SUCCESS becomes a localized
 * invalid-reference error, and stream, link, late-resolve and secure flags rise from parameters
 * and inner functions to the enclosing function.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.RuntimeUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.FunctionParameter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionReferenceResolver {
  private static final String VERSION = ModuleVersion.register("$Id: FunctionReferenceResolver.java 191861 2016-05-10 08:51:47Z devuser $");

  static final LogHelper oLog = new LogHelper(FunctionReferenceResolver.class);

  /**
   * Single shared instance; the class has no instance fields, so each call works only on its
   * arguments and the Function it annotates.
   */
  private static final FunctionReferenceResolver INSTANCE = new FunctionReferenceResolver();

  private FunctionReferenceResolver() {
  }

  public static FunctionReferenceResolver getInstance() {
    return INSTANCE;
  }

  /**
   * Passes no pre-parsed Function, so the reference text is always parsed here.
   */
  public Function resolve(String reference, String className, ReportContent content, PRThread thread) {
    return resolve(reference, className, null, content, thread);
  }

  /**
   * Returns null when the text is not a function reference. Otherwise the Function is validated,
   * annotated in place and returned; it is either the one given or one freshly parsed from the
   * reference.
   */
  public Function resolve(String reference, String className, Function function, ReportContent content, PRThread thread) {
    if(!ValidationUtils.isFunctionReference(reference)) {
      return null;
    }
    //FUNCTION(NOW())
    Function localFunction = function;
    if(function == null) {
      localFunction = FunctionReferenceParser.getInstance().parse(reference, thread, content);
    }
    return (validateAndResolve(localFunction, className, content, thread));
  }

  /**
   * Matches only these two exact, case-sensitive names, which are the functions whose base-class
   * schema is taken from the current schema instead of the report's.
   */
  private boolean isAllOfOrOneOfFunction(String functionName) {
    return "pyCheckALLCodeWordMarkings".equals(functionName) || "pyCheckAnyOfCodeWordMarkings".equals(functionName);
  }

  /**
   * Validates one function node and its actual parameters against the rule data, then mutates and
   * returns that same Function. Nested functions are resolved first by recursion, so their return
   * types and flags are ready when the outer parameter is type-checked.
   */
  private Function validateAndResolve(Function function, String className, ReportContent content, PRThread thread) {

    StringMap keys = getKeysForFunction(function);
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
    DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
    // Empty when the database type is null or unlisted; the stream pass below compares it with
    // ORACLE to pick the text column type.
    String productType = getCircumstancedProductType(databaseType);

    // The keys select the alias-function rule whose purpose is the function name; the results are
    // read back from paramPage, the function data under "D_" plus the name and the formal
    // parameter rows under "P_" plus the name.
    thread.getPublicAPI().doAction(keys, null, paramPage);

    StringMap funcData = (StringMap) (paramPage.get("D_" + function.getName()));
    List<StringMap> funcParams = (ArrayList<StringMap>) (paramPage.get("P_" + function.getName()));
    // A lone row with a blank name and type counts as zero formal parameters. The actual count is
    // taken before optional blank parameters are removed below, and the missing-parameter check
    // starts from it.
    int formalParamSz = getFunctionParamSize(funcParams);
    int actualParamSz = function.getParameters().size();

    // Example: a function defined with two formal parameters and called with three gives 3 > 2,
    // which reports TooManyParametersForFunction.
    if(actualParamSz > formalParamSz) {
      String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]TooManyParametersForFunction\t" + function.getName());
      ValidationUtils.throwInvalidReferenceException(function.getReference(), message, null, content);
    }

    // The declared return type sets the function's property type and, through DatabaseUtils, its
    // column type for the report's database.
    PropertyType returnPropertyType = PropertyType.enumOf(funcData.getString("pyReturnType"));
    ColumnType returnColumnType = DatabaseUtils.getColumnTypeForPegaType(databaseType, returnPropertyType);

    function.setLabel(funcData.getString("pyLabel"));
    function.setReturnPropertyType(returnPropertyType);
    function.setReturnColumnType(returnColumnType);
    function.setProductType(productType);

    // The two code-word functions take the current schema for the System-Status-Nodes class; all
    // others use the report's schema. A DatabaseException here is rethrown unchecked as
    // UnexpectedResolveReportException.
    try {
      if(isAllOfOrOneOfFunction(function.getName())) {
        //Need to set the current schema name
        function.setBaseClassSchemaName(DatabaseUtils.getCurrentSchema("System-Status-Nodes", thread));
      } else {
        function.setBaseClassSchemaName(content.getBasicInfo().getSchemaName());
      }
    } catch (DatabaseException ex) {
      throw new UnexpectedResolveReportException(ex);
    }

    // z steps through the formal rows alongside the actual parameters, so the nth actual is
    // checked against the nth formal row. It also advances for parameters that are removed, which
    // keeps the positions aligned.
    int z = 0;
    for (Iterator<FunctionParameter> it = function.getParameters().iterator(); it.hasNext();) {
      FunctionParameter actualParam = it.next();
      StringMap formalParam = funcParams.get(z++);
      // A nested function is resolved recursively, and its return type gives this parameter's
      // column type. Its stream and late-resolve flags are copied to the parameter, and its
      // property, link and secure flags are raised on the outer function.
      if (actualParam.isFunction()) {
        Function innerFunction = validateAndResolve(actualParam.getFunction(), className, content, thread);
        ColumnType columnType = DatabaseUtils.getColumnTypeForPegaType(databaseType, innerFunction.getReturnPropertyType());
        actualParam.setFunction(innerFunction);
        actualParam.setColumnType(columnType);

        actualParam.setReadFromStream(actualParam.getFunction().isSourceStream());
        actualParam.setLateResolve(actualParam.getFunction().isLateResolve());

        if (innerFunction.isPropertyReference()) {
          function.setPropertyReference(true);
        }
        if (innerFunction.isLinkPropertyReference()) {
          function.setLinkPropertyReference(true);
        }
        if(innerFunction.isSecureProperty()) {
          function.setSecureProperty(true);
        }
      }
      // Only the text "true", in any case, makes a parameter optional. A blank actual parameter in
      // an optional slot is dropped through the iterator, which removes it from the function's own
      // list while the loop continues.
      boolean isOptional = formalParam.getString("pyIsOptional").equalsIgnoreCase("true");
      //If its a empty parameter and optional, then skip
      if(StringUtils.isBlank(actualParam.getName()) && isOptional) {
        it.remove();
        continue;
      }
      // A result other than SUCCESS is turned into an invalid-reference error before the formal
      // type and description are recorded on the parameter.
      TypeCheck typeCheck = validateAndResolveFunctionParameter(actualParam, formalParam, className, content, thread);
      throwExceptionForTypeIncompatibility(typeCheck, function.getReference(), function.getName(), actualParam, formalParam, thread, content);
      actualParam.setFormalType(PropertyType.enumOf(formalParam.getString("pyParametersDataType")));
      actualParam.setDescription(formalParam.getString("pyParametersParamDesc"));
      // A single parameter that reads from the stream marks the whole function as a source stream,
      // which triggers the second pass below.
      if(actualParam.isReadFromStream()) {
        function.setSourceStream(true);
      }
      if(actualParam.getReferenceType() == ReferenceType.LINK){
        function.setLinkPropertyReference(true);
      }

      // A late-resolved parameter (a literal, page property or report parameter) marks the whole
      // function late-resolved. Any other parameter that is not a function marks it as a property
      // reference.
      if(actualParam.isLateResolve()) {
        function.setLateResolve(true);
      } else if(!actualParam.isFunction()) {
        function.setPropertyReference(true);
      }

      if(actualParam.isSecureProperty()) {
        function.setSecureProperty(true);
      }
    }

    // Once any parameter reads from the stream, each column-backed parameter (the six property
    // kinds) switches to reading the stream by property name with a text column type. Literals,
    // report parameters, subreports and functions keep their earlier settings.
    if(function.isSourceStream()) {
      //We have to set readFromStream for all parameters that are other than literals and functions
      for (Iterator<FunctionParameter> it = function.getParameters().iterator(); it.hasNext();) {
        FunctionParameter actualParam = it.next();
        ReferenceType referenceType = actualParam.getReferenceType();
        switch(referenceType) {
          case STANDARD:
          case KLASS:
          case ASSOCIATION:
          case INDEX:
          case LINK:
          case STREAM:
            actualParam.setReadFromStream(true);
            actualParam.setRuntimeValue(new Value(actualParam.getPropertyName()));

            // The product type string from getCircumstancedProductType decides between VARCHAR2
            // for Oracle and VARCHAR for all other databases.
            if (function.getProductType().equals("ORACLE")) {
              actualParam.setColumnType(ColumnType.VARCHAR2);
            } else {
              actualParam.setColumnType(ColumnType.VARCHAR);
            }
            break;
        }
      }
    }

    //Match missing parameters and throw exception if they are mandatory
    if (formalParamSz > actualParamSz) {
      // Example: with 3 formal and 1 actual parameter, rows 1 and 2 are checked, and the first
      // non-optional one reports TooFewParametersForFunction.
      for (int i = actualParamSz; i < formalParamSz; i++) {
        StringMap formalParam = funcParams.get(i);
        boolean isOptional = formalParam.getString("pyIsOptional").equalsIgnoreCase("true");
        if(!isOptional) {
          String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]TooFewParametersForFunction\t" + function.getName());
          ValidationUtils.throwInvalidReferenceException(function.getReference(), message, null, content);
        }
      }
    }

    return function;
  }

  /**
   * Classifies one actual parameter, records its prefix, class, property, types, column type and
   * runtime value, and returns a TypeCheck from comparing its type with the formal type.
   */
  private TypeCheck validateAndResolveFunctionParameter(FunctionParameter actualParam, StringMap formalParam, String className, ReportContent content, PRThread thread) {
    TypeCheck typeCheck;
    String actualParamValue = actualParam.getName();
    PropertyType actualParamType = null;
    PropertyType formalParamType = PropertyType.enumOf(formalParam.getString("pyParametersDataType"));
    // Surrounding double quotes are stripped only for the property lookup and classification; the
    // literal branch receives the original text so it can tell whether quotes were present.
    String actualParamValueWithoutQuotes = actualParamValue;
    if (actualParamValue.startsWith("\"") && actualParamValue.endsWith("\"")) {
      actualParamValueWithoutQuotes = actualParamValue.substring(1, actualParamValue.length()-1);
    }
    ReferenceType referenceType;
    // STREAM and LINK come directly from the resolved reference's type; for every other case
    // CommonUtils classifies the unquoted text.
    PropertyReference ref = GenericPropertyReferenceResolver.getInstance().resolve(actualParamValueWithoutQuotes, className, content, thread);
    if (ref != null) {
      if (ref.getType() == BasePropertyReference.Type.STREAM) {
        referenceType = ReferenceType.STREAM;
      } else if (ref.getType() == BasePropertyReference.Type.LINK) {
        referenceType = ReferenceType.LINK;
      } else {
        referenceType = CommonUtils.getReferenceType(actualParamValueWithoutQuotes, content);
      }
      if (SecurityPolicyUtils.isPropertyEncrypted(ref.getClassName(), ref.getPropertyName(), thread)) {
        actualParam.setEncryptedField(true);
      }
      if(actualParam.isEncryptedField() && !SecurityPolicyUtils.isPropertyObFuscated(ref.getClassName(),  ref.getPropertyName(), thread)) {
        ValidationUtils.throwPropertyEncryptionSecurityException(ref.getPropertyName(), content);
      }
    } else {
      referenceType = CommonUtils.getReferenceType(actualParamValueWithoutQuotes, content);
    }
    actualParam.setReferenceType(referenceType);
    // The property-like cases copy their details from the resolved reference, while function,
    // page-property, parameter and literal values take their types from elsewhere.
    switch (referenceType) {
      case STANDARD:
      case KLASS:
      case ASSOCIATION:
      case INDEX:
      case LINK:
      case STREAM:
        actualParamType = ref.getPropertyType();
        actualParam.setPrefix(ref.getPrefix());
        actualParam.setClassName(ref.getClassName());
        actualParam.setPropertyName(ref.getPropertyName());
        actualParam.setActualType(actualParamType);
        actualParam.setColumnType(ref.getColumnType());
        //i.e., test.Pyid --> "test"."PYID", takes care of eliminating quotes too
        actualParam.setRuntimeValue(new Value(StringUtils.quote(ref.getPrefix()) + "." + ref.getColumnName()));

        // Stream properties replace the column expression with the bare property name and are
        // flagged to read from the stream, which later marks the whole function as a source
        // stream.
        if(referenceType == ReferenceType.STREAM) {
          actualParam.setRuntimeValue(new Value(ref.getPropertyName()));
          actualParam.setReadFromStream(true);
        }

        // Secure properties are flagged here, and the flag is later raised onto the enclosing
        // function.
        if(SecurityPolicyUtils.isSecureProperty(ref.getPrefix(), ref.getPropertyName(), ref.getReference(), ref.getMappedPrefix(), content, thread)) {
          actualParam.setSecureProperty(true);
        }
        break;
      case SUBREPORT:
        actualParamType = ref.getPropertyType();
        actualParam.setPrefix(ref.getPrefix());
        actualParam.setClassName(ref.getClassName());
        actualParam.setPropertyName(ref.getPropertyName());
        actualParam.setActualType(actualParamType);
        actualParam.setColumnType(ref.getColumnType());
        // A do-not-join subreport becomes a subquery with no runtime value set here; any other
        // subreport gets a quoted prefix-and-column expression, as standard properties do.
        if (ValidationUtils.isDoNotJoinSubReport(ref.getPrefix(), content.getSubreports())) {
          actualParam.setSubQuery(true);
        } else {
          actualParam.setRuntimeValue(new Value(StringUtils.quote(ref.getPrefix()) + "." + ref.getColumnName()));
        }
        if(SecurityPolicyUtils.isSecureProperty(ref.getPrefix(), ref.getPropertyName(), ref.getReference(), ref.getMappedPrefix(), content, thread)) {
          actualParam.setSecureProperty(true);
        }
        break;
      case FUNCTION:
        //cannot throw any exception here, these have been validated in the resolve function above
        actualParamType = actualParam.getFunction().getReturnPropertyType();
        actualParam.setActualType(actualParamType);
        ColumnType colType = DatabaseUtils.getColumnTypeForPegaType(content.getBasicInfo().getDatabaseType(), actualParamType);
        actualParam.setColumnType(colType);
        break;
      // Page properties take their type from the report's pages and classes and are resolved late.
      case PROPERTY:
        actualParamType = CommonUtils.getTypeForPropertyReference(actualParamValueWithoutQuotes, content.getPagesAndClasses(), thread, content);
        actualParam.setActualType(actualParamType);
        colType = DatabaseUtils.getColumnTypeForPegaType(content.getBasicInfo().getDatabaseType(), actualParamType);
        actualParam.setColumnType(colType);
        actualParam.setLateResolve(true);
        break;
      case PARAMETER:
        // Example: "param.StartDate" gives "StartDate", which is matched case-insensitively
        // against the report parameters, and the first match supplies the type.
        String paramName = actualParamValue.substring(actualParamValue.indexOf(".") + 1);
        for (Parameter parameter : content.getParameters()) {
          if (parameter.getName().equalsIgnoreCase(paramName)) {
            actualParamType = parameter.getType();
            break;
          }
        }
        actualParam.setActualType(actualParamType);
        colType = getColumnType(content.getBasicInfo().getDatabaseType(),  actualParamType);
        actualParam.setColumnType(colType);
        actualParam.setLateResolve(true);
        // When no report parameter matches, the type stays null and the check returns SUCCESS, so
        // no type comparison is made.
        if (actualParamType == null) {
          return TypeCheck.SUCCESS;
        }
        break;
      // Literals are checked against the formal type with the original, possibly quoted text.
      case LITERAL:
        actualParam.setLateResolve(true);
        return validateLiteralFunctionParameterAndSetActualType(actualParam, actualParamValue, formalParamType, content.getBasicInfo().getDatabaseType(), thread);
      default:
        throw new UnexpectedResolveReportException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidFnParam\t" + actualParamValue));
    }

    // A null type from the property branches means the property is unknown, which becomes the
    // PropertyNotDefined error.
    if (actualParamType == null) {
      return TypeCheck.PROPERTY_NOTDEFINED;
    }

    // The mapping collapses equivalent types before comparing. Example: an IDENTIFIER actual and a
    // TEXT formal both map to TEXT and pass.
    PropertyType mappedActualParamType = getMappedPRPCType(actualParamType);
    PropertyType mappedFormalParamType = getMappedPRPCType(formalParamType);

    // These widenings work one way only: a DATETIME actual fits a DATE or TIMEOFDAY formal, and an
    // INTEGER actual fits a DECIMAL formal, but not the reverse.
    if (mappedActualParamType == PropertyType.DATETIME && (mappedFormalParamType == PropertyType.DATE || mappedFormalParamType == PropertyType.TIMEOFDAY)) {
      return TypeCheck.SUCCESS;
    }
    if (mappedActualParamType == PropertyType.INTEGER && mappedFormalParamType == PropertyType.DECIMAL) {
      return TypeCheck.SUCCESS;
    }
    if (mappedActualParamType != mappedFormalParamType) {
      typeCheck = TypeCheck.TYPE_MISMATCH;
    } else {
      typeCheck = TypeCheck.SUCCESS;
    }

    return typeCheck;
  }

  /**
   * Checks a literal by parsing it as the formal type in the current locale. Numbers need no
   * quotes, while every other type must be quoted. The column type starts from the formal type and
   * changes when a fallback type is accepted.
   */
  private TypeCheck validateLiteralFunctionParameterAndSetActualType(FunctionParameter actualParam, String actualParamValue, PropertyType formalParamType, DatabaseType databaseType, PRThread thread) {
    boolean isDoubleQuotesStripped = false;
    String actualParamValueUpdated = actualParamValue;
    if (actualParamValue.startsWith("\"") && actualParamValue.endsWith("\"")) {
      actualParamValueUpdated = actualParamValue.substring(1, actualParamValue.length()-1);
      isDoubleQuotesStripped = true;
    }
    String localeToUse = RuntimeUtils.getCurrentLocale(thread);
    ColumnType colType = getColumnType(databaseType, formalParamType);
    actualParam.setColumnType(colType);
    switch(formalParamType) {
      case INTEGER:
        try {
          // Only whether parsing succeeds matters, because the parsed number is discarded. A
          // quoted number is parsed without its quotes, so "5" and 5 are both accepted.
          PRNumberFormat.parseLocalizedAsInteger(localeToUse, actualParamValueUpdated);
          actualParam.setActualType(formalParamType);
          return TypeCheck.SUCCESS;
        } catch (NumberFormatException ex) {
          return TypeCheck.TYPE_MISMATCH;
        }
      case DOUBLE:
      case DECIMAL:
        try {
          PRNumberFormat.parseLocalizedAsDouble(localeToUse, actualParamValueUpdated);
          actualParam.setActualType(formalParamType);
          return TypeCheck.SUCCESS;
        } catch (NumberFormatException ex) {
          return TypeCheck.TYPE_MISMATCH;
        }
      default:
        // Example: a TEXT formal given hello without quotes returns LITERAL_ENCLOSE_QUOTES, while
        // "hello" in quotes passes.
        if(!isDoubleQuotesStripped) {
          return TypeCheck.LITERAL_ENCLOSE_QUOTES;
        }
        switch (formalParamType) {
          case DATETIME:
            try {
              // Symbolic references skip parsing but are still accepted as this type.
              if(!ValidationUtils.isSymbolicReference(actualParamValueUpdated)) {
                PRDateFormat.parseAsDateTime(localeToUse, null, null, actualParamValueUpdated);
              }
              actualParam.setActualType(formalParamType);
              return TypeCheck.SUCCESS;
            } catch (InvalidValueException ex) {
              return TypeCheck.TYPE_MISMATCH;
            }
          case DATE:
            try {
              if(!ValidationUtils.isSymbolicReference(actualParamValueUpdated)) {
                PRDateFormat.parseAsDate(localeToUse, null, null, actualParamValueUpdated);
              }
              actualParam.setActualType(formalParamType);
            } catch (InvalidValueException ex) {  //date as datetime is acceptable
              // A date literal that parses as a full date-time is still accepted, and its actual
              // type and column type become DATETIME.
              try {
                if(!ValidationUtils.isSymbolicReference(actualParamValueUpdated)) {
                  PRDateFormat.parseAsDateTime(localeToUse, null, null, actualParamValueUpdated);
                }
                actualParam.setActualType(PropertyType.DATETIME);
                actualParam.setColumnType(getColumnType(databaseType, PropertyType.DATETIME));
              } catch (InvalidValueException e) {
                return TypeCheck.TYPE_MISMATCH;
              }
            }
            return TypeCheck.SUCCESS;
          // A time-of-day literal is tried as a time, then as a date, then as a date-time, and
          // each fallback records the type that matched. Only the date-time attempt lets symbolic
          // references through without parsing.
          case TIMEOFDAY:
            try {
              PRDateFormat.parseAsTime(localeToUse, null, null, actualParamValueUpdated);
              actualParam.setActualType(formalParamType);
            } catch (InvalidValueException ex) { // time as date is acceptable
              try {
                PRDateFormat.parseAsDate(localeToUse, null, null, actualParamValueUpdated, true);
                actualParam.setActualType(PropertyType.DATE);
                actualParam.setColumnType(DatabaseUtils.getColumnTypeForPegaType(databaseType, PropertyType.DATE));
              } catch (InvalidValueException ex2) {// time as date time is acceptable
                try {
                  if(!ValidationUtils.isSymbolicReference(actualParamValueUpdated)) {
                    PRDateFormat.parseAsDateTime(localeToUse, null, null, actualParamValueUpdated);
                  }
                  actualParam.setActualType(PropertyType.DATETIME);
                  actualParam.setColumnType(getColumnType(databaseType, PropertyType.DATETIME));
                } catch (InvalidValueException ex3) {
                  return TypeCheck.TYPE_MISMATCH;
                }
              }
            }
            return TypeCheck.SUCCESS;
          // Text-like and true/false literals are accepted once quoted, with no check of their
          // content.
          case TEXT:
          case IDENTIFIER:
          case PASSWORD:
          case TRUEFALSE:
            actualParam.setActualType(formalParamType);
            return TypeCheck.SUCCESS;
          default:
            throw new UnexpectedResolveReportException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[@baseclass.pyMessageLabel]pzInvalidAliasFnParam\t" + formalParamType));
        }
    }
  }

  /**
   * Maps a TypeCheck to its error. SUCCESS matches no case and so produces no error.
   */
  private void throwExceptionForTypeIncompatibility(TypeCheck typeCheck, String reference, String functionName, FunctionParameter actualParam, StringMap formalParam, PRThread thread, ReportContent content) {
    switch (typeCheck) {
      case TYPE_MISMATCH:
        throwExceptionForTypeMismatch(reference, functionName, formalParam, thread, content);
        break;
      case LITERAL_ENCLOSE_QUOTES:
        throwExceptionForLiteralEnclose(reference, functionName, formalParam, thread, content);
        break;
      case PROPERTY_NOTDEFINED:
        throwExceptionForPropertyNotDefined(reference, actualParam.getName(), thread, content);
        break;
    }
  }

  /**
   * For date and time formal types, a fixed sample value is converted to the user's localized
   * format so the message can show the expected format. Other types omit the format.
   */
  private void throwExceptionForTypeMismatch(String reference, String functionName, StringMap formalParam, PRThread thread, ReportContent content) {
    boolean showFormat = true;

    String standardValue = null;
    String format;
    PropertyType formalParamType = PropertyType.enumOf(formalParam.getString("pyParametersDataType"));
    switch(formalParamType) {
      case DATETIME:
        standardValue="20130101T120000.000 GMT";
        break;
      case DATE:
        standardValue = "20130101";
        break;
      case TIMEOFDAY:
        standardValue = "120000";
        break;
      default:showFormat=false;
        break;
    }

    // A conversion failure also drops the format from the message instead of failing the report.
    try {
      format    = CommonUtils.convertStandardToLocalizedFormat(standardValue, formalParamType);
    } catch (InvalidValueException ex) {
      showFormat = false;
      format = "";
    }

    // The message key and its arguments (description, function name, formal type) are separated by
    // tabs for localization.
    String message = thread.getPublicAPI().getLocalizedTextForString
                 ("pxRequestor.pyMessageLabel",
                  "\t[@baseclass.pyMessageLabel]ParameterDataTypeMismatchWithFormat\t"
                 + formalParam.getString("pyParametersParamDesc") + "\t"
                 + functionName + "\t" + formalParamType.asString());
    // Both branches report the same error; the only difference is the format appended as an extra
    // tab-separated argument.
    if (showFormat) {
      message += "\t" + format;
      ValidationUtils.throwInvalidReferenceException(reference, message, null, content);
    } else {
      ValidationUtils.throwInvalidReferenceException(reference, message, null, content);
    }
  }

  /**
   * Raised when a non-numeric literal lacks double quotes; the message names the parameter
   * description and the function.
   */
  private void throwExceptionForLiteralEnclose(String reference, String functionName, StringMap formalParam, PRThread thread, ReportContent content) {
    String message = thread.getPublicAPI().getLocalizedTextForString
                ("pxRequestor.pyMessageLabel","\t[@baseclass.pyMessageLabel]EncloseLiteralValueInDoubleQuotes\t"
                 + formalParam.getString("pyParametersParamDesc")
                 + "\t" + functionName);
    ValidationUtils.throwInvalidReferenceException(reference, message, null, content);
  }

  /**
   * The property name reported is the actual parameter's text as written.
   */
  private void throwExceptionForPropertyNotDefined(String reference, String propertyName, PRThread thread, ReportContent content) {
    String message = thread.getPublicAPI().getLocalizedTextForString
                ("pxRequestor.pyMessageLabel","\t[@baseclass.pyMessageLabel]PropertyNotDefined\t"
                    + propertyName);
    ValidationUtils.throwInvalidReferenceException(reference, message, null, content);
  }

  /**
   * DOUBLE and DECIMAL compare as DECIMAL, the four text-like types compare as TEXT, and every
   * other type compares as itself.
   */
  private PropertyType getMappedPRPCType(PropertyType propertyType) {
    switch(propertyType) {
      case DOUBLE:
      case DECIMAL:
        return PropertyType.DECIMAL;
      case TEXT:
      case IDENTIFIER:
      case PASSWORD:
      case TEXTENCRYPTED:
        return PropertyType.TEXT;
      default:
        return propertyType;
    }
  }

  /**
   * Builds the lookup keys for the alias-function rule whose purpose matches the function name.
   */
  private StringMap getKeysForFunction(Function function) {
    StringMap keys = new HashStringMap();
    keys.put("pyClassName", "Embed-UserFunction");
    keys.put("pxObjClass", "Rule-Alias-Function");
    keys.put("pyPurpose", function.getName());
    return keys;
  }

  /**
   * Example: a function with no parameters still yields one row with a blank name and data type,
   * so its count becomes 0 instead of 1.
   */
  private int getFunctionParamSize(List<StringMap> funcParams) {
    int funcParamSz = funcParams.size();
    if (funcParamSz == 1) {
      StringMap firstParam = funcParams.get(0);
      if (firstParam.getString("pyParametersParamName").equals("") && firstParam.getString("pyParametersDataType").equals("")) {
        funcParamSz = 0;
      }
    }
    return funcParamSz;
  }

  /**
   * The outcomes of a parameter check; each value other than SUCCESS selects one error message.
   */
  private static enum TypeCheck {
    SUCCESS,
    TYPE_MISMATCH,
    LITERAL_ENCLOSE_QUOTES,
    PROPERTY_NOTDEFINED;
  }

  /**
   * Gives the database name string that Function carries as its product type; the validation code
   * compares it only with ORACLE.
   */
  private String getCircumstancedProductType(DatabaseType databaseType) {
    if(databaseType == null) {
      return "";
    }

    switch(databaseType) {
      case ORACLE:
        return "ORACLE";
      case POSTGRESQL:
        return "POSTGRESQL";
      case SQLSERVER:
        return "SQLSERVER";
      case DB2UDB:
        return "DB2UDB";
      case DB2ZOS:
        return "DB2ZOS";
      case TERADATA:
        return "TERADATA";
      default:
        return "";
    }
  }

  /**
   * Thin wrapper that keeps the column-type lookups in the literal and parameter checks short.
   */
  private ColumnType getColumnType(DatabaseType databaseType,  PropertyType propertyType) {
    return DatabaseUtils.getColumnTypeForPegaType(databaseType, propertyType);
  }
}
