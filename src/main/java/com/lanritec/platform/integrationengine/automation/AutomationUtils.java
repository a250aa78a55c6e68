package com.lanritec.platform.integrationengine.automation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.automation.ValidationException;
import com.lanritec.platform.executionengine.Utils;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.integrationengine.client.email.PegaEmailError;
import com.lanritec.platform.integrationengine.client.email.PegaEmailException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unchecked", "Duplicates"})
public final class AutomationUtils {

    /**
     * # $Id:$.
     */
    private static final String VERSION = "$Id:$";

    public static final String PY_INVALID_INPUTS = "pyInvalidInputs";
    public static final String PY_PARAMETER_TYPE_VALUE_MISMATCH = "pyParameterTypeValueMismatch";
    public static final String PY_INVALID_VALUE = "pyInvalidValue";
    public static final String PY_EXECUTION_ERROR = "pyExecutionError";
    public static final String PY_AUTOMATION_ERRORS = "pyAutomationErrors";
    public static final String PY_STACK_TRACE = "pyStackTrace";
    public static final String CODE_AUTOMATION_ERRORS = "Code-Automation-Errors";
    public static final String PY_ERROR_DETAILS = "pyErrorDetails";
    public static final String PY_MESSAGE = "pyMessage";
    public static final String PY_MESSAGE_CLASS = "pyMessageClass";
    public static final String PY_MESSAGE_PARAMETERS = "pyMessageParameters";
    public static final String PY_VALUE = "pyValue";
    public static final String PY_INVALID_ERROR_CODE = "pyInvalidErrorCode";
    public static final String CLASSIFICATION_LOCALIZED_VALUE = "pyLocalizedValue";
    public static final String PY_ERROR_CLASSIFICATION = "pyErrorClassification";
    public static final String PY_ERRONEOUS_INPUTOUTPUT_IDENTIFIER = "pyErroneousInputOutputIdentifier";
    public static final String PY_ERRONEOUS_INPUTOUTPUT_FIELD_IN_PAGE = "pyErroneousInputOutputFieldInPage";
    public static final String ERROR_MSG_IN_MULTIPLE_SOURCE = "Cannot provide parameter values in errorMessageParams array if errorMessage also contains parameter values separated by \t, only one way of providing message parameters can be used at time";
    private static final LogHelper oLog = new LogHelper(AutomationUtils.class);

    private AutomationUtils() {
        // Utils class not to be instantiated
    }

    /**
     * Throws a ValidationException if any of the given values is false.
     * The parameters are interpreted as boolean but to allow more natural
     * use, in validating inputs, the caller can use any expression which
     * returns a boolean.
     */
    public static boolean validateInputWrapper(boolean... args) {
        // Stops at the first false value. No error page is written; the caller only gets the
        // exception.
        for (boolean arg : args) {
            if (!arg) {
                throw new ValidationException();
            }
        }

        // Returns true only when every argument is true. With no arguments the loop does nothing,
        // so it returns true.
        return true;
    }

    /**
     * Validates a scalar input parameter: presence when required, default value when empty,
     * and that the value matches the declared type.
     */
    public static boolean validateInputParameter(String parameterName,
                                                 String parameterType,
                                                 boolean isRequired,
                                                 PublicAPI tools,
                                                 List<String> validValues,
                                                 String pzAutoInputDefault) {
        final ParameterPage params = tools.getParameterPage();

        // input is required, and it has a value or not?
        if (isRequired && (!params.containsKey(parameterName) || params.getString(parameterName) == null || "".equals(params.getString(parameterName)))) {
            addAutomationError(PY_INVALID_INPUTS, "pyValueIsRequired" + "\t" + parameterName, parameterName, "", tools);
            return false;
        }

        // if the input is empty ? & input is not required ? & has default value ?
        String strRep = params.getString(parameterName);
        // An optional input that is blank takes the default and returns at once. The default is
        // written to the parameter page without being checked against the declared type.
        if (!isRequired && StringUtils.isBlank(strRep) && !StringUtils.isBlank(pzAutoInputDefault)) {
            params.putString(parameterName, pzAutoInputDefault);
            return true;
        }

        // Blank includes whitespace-only values, which count as absent here. In the required check
        // above, only null or "" count as absent, so "  " passes it.
        if (StringUtils.isBlank(strRep)) {
            // no parameter, not required
            return true;
        }

        // input value and type is already verified, now let's verify for any type mismatches

        if (parameterType == null) {
            addAutomationError(PY_INVALID_INPUTS, PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + parameterName + "\t" + parameterType, parameterName, "", tools);
            return false;
        }

        try {
            // Each case only checks that the value converts; the converted result is thrown away,
            // because only the error it raises matters.
            switch (parameterType.toUpperCase()) {
                case "DATE":
                    tools.getParamAsDate('D', parameterName);
                    break;
                case "DATETIME":
                    tools.getParamAsDate('M', parameterName);
                    break;
                case "TIMEOFDAY":
                    tools.getParamAsDate('C', parameterName);
                    break;
                case "DOUBLE":
                case "DECIMAL":
                    Double.valueOf(params.getString(parameterName));
                    break;
                case "BOOLEAN":
                    // Case is ignored, so "TRUE" and "False" are accepted; any other text,
                    // including "1" or "0", is rejected.
                    if (!"true".equalsIgnoreCase(params.getString(parameterName)) && !"false".equalsIgnoreCase(params.getString(parameterName))) {
                        throw new PRRuntimeException("Not a boolean value");
                    }
                    break;
                case "INTEGER":
                    Integer.valueOf(params.getString(parameterName));
                    break;
                case "STRING":
                    // A string is valid either when validValues is empty (no restriction) or when
                    // it is an exact, case-sensitive member of the list.
                    String value = tools.getParamValue(parameterName);
                    boolean valid = validValue(value, validValues);
                    if (valid) {
                        break;
                    }

                    addAutomationError(PY_INVALID_INPUTS, PY_INVALID_VALUE + "\t" + parameterName, parameterName, "", tools);
                    return false;
                // An unrecognised type throws inside the try, so the caller sees it as a
                // type/value mismatch rather than a separate error.
                default:
                    throw new PRRuntimeException("Unknown type: " + parameterType);
            }

            return true;
        } catch (RuntimeException e) {
            addAutomationError(PY_INVALID_INPUTS, PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + parameterName + "\t" + parameterType, parameterName, "", tools);
            return false;
        }
    }

    // An empty list means no restriction. Otherwise membership uses List.contains, so the match is
    // exact and case-sensitive.
    public static boolean validValue(String inputValue, List<String> validValues) {
        if (validValues.isEmpty()) {
            return true;
        } else {
            return validValues.contains(inputValue);
        }
    }

    /**
     * Called by the primary step to check that input page provided exists on the clipboard
     * and is of the right class.
     */
    public static boolean validateInputPage(String paramName, String paramClass, boolean required, ClipboardPage primaryPage, PublicAPI tools) {
        final ParameterPage params = tools.getParameterPage();
        final Object value = params.getParameterValue(paramName);

        if (value == null) {
            if (required) {
                // The string "null" is concatenated on purpose as the page-name parameter, because
                // no page value exists in this case.
                addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageNotFound" + "\t" + null + "\t" + paramName, paramName, "", tools);
                return false;
            } else {
                // it is not a required input and page is not provided
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Skipping input page validation because no value is available for the parameter name provided");
                }
                return true;
            }
        }

        if (value instanceof String) {
            final String valueStr = (String) value;

            // Names beginning with "D_" or "Declare_" are accepted without looking them up,
            // because such a page may not exist on the clipboard yet.
            if (valueStr.startsWith("D_") || valueStr.startsWith("Declare_")) {
                // The page may not exist yet, and that is acceptable
                return true;
            } else {
                // The page is only created for an optional input (see below). A required input
                // naming a missing page is reported as not found.
                final ClipboardPage livePage = tools.findPage(valueStr, true);
                if (livePage == null) {
                    // The page was specified but does not even exist on the clipboard
                    if (required) {
                        addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageNotFound" + "\t" + valueStr + "\t" + paramName, paramName, "", tools);
                        return false;
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Creating page \"" + valueStr + "\" of class " + paramClass + " for parameter \"" + paramName + "\"");
                        }

                        // For optional input page, create this page
                        tools.createPage(paramClass, valueStr);

                        return true;
                    }
                } else {
                    // Is it of the declared class or its descendant?
                    final String livePageClass = livePage.getClassName();
                    // The live page must be of the declared class, or paramClass must be an
                    // ancestor of the live page's class. The class-name comparison ignores case.
                    if (!paramClass.equalsIgnoreCase(livePageClass) && !AutomationUtils.isAncestorOf(paramClass, livePageClass, tools)) {
                        addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageWrongClass" + "\t" + paramName + "\t" + paramClass + "\t" + livePageClass, paramName, "", tools);
                        return false;
                    }

                    // problem if it has page messages
                    if (livePage.hasMessages()) {
                        addAutomationError(PY_INVALID_INPUTS,
                                "pzAutomationInputPageHasMessages" + "\t" + valueStr + "\t" + paramName + "\t" + livePage.getMessagesAll(),
                                paramName,
                                "",
                                tools);

                        return false;
                    }
                    return true;
                }
            }
        } else if (value instanceof ClipboardPage) {
            final ClipboardPage livePage = (ClipboardPage) value;

            // Is it of the declared class or its descendant?
            final String livePageClass = livePage.getClassName();
            if (!paramClass.equalsIgnoreCase(livePageClass) && !AutomationUtils.isAncestorOf(paramClass, livePageClass, tools)) {
                addAutomationError(PY_INVALID_INPUTS, "pzAutomationClipboardPageInputWrongClass" + "\t" + paramName + "\t" + paramClass + "\t" + livePageClass, paramName, "", tools);
                return false;
            }

            // If it has page messages it reported as an error
            if (livePage.hasMessages()) {
                String pageName = livePage.getName();
                // An unnamed page gets a placeholder in the message, so the tab-separated
                // parameter slot is not left empty.
                if (pageName.length() == 0) {
                    pageName = "(unknown page)";
                }

                addAutomationError(PY_INVALID_INPUTS,
                        "pzAutomationInputPageHasMessages" + "\t" + pageName + "\t" + paramName + "\t" + livePage.getMessagesAll(),
                        paramName,
                        "",
                        tools);
                return false;
            }
            return true;
        } else {
            // Note - it could be an object being passed in right now, but that is not supported yet
            addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageWrongType" + "\t" + paramName, paramName, "", tools);
            return false;
        }
    }


    /**
     * Validate the step page specified on the clipboard of the running step as the specified declared class.
     *
     * @param paramName     Parameter name of the function that specifies the step page
     * @param declaredClass Declared class to check the actual step page against
     * @param tools         The tools handle
     * @return True if the step page specified as a parameter is of the right class
     */
    public static boolean validateInputStepPage(String paramName, String declaredClass, PublicAPI tools) {
        final ParameterPage params = tools.getParameterPage();

        // A step page input is always treated as required: a missing name and a name with no page
        // on the clipboard produce the same error code.
        final String value = params.getString(paramName);
        if (value == null) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationStepPageInputNotProvided" + "\t" + paramName, paramName, "", tools);
            return false;
        }

        final ClipboardPage stepPage = tools.findPage(value, true);
        if (stepPage == null) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationStepPageInputNotProvided" + "\t" + paramName, paramName, "", tools);
            return false;
        }

        final String actualClass = stepPage.getClassName();
        if (!declaredClass.equalsIgnoreCase(actualClass) && !AutomationUtils.isAncestorOf(declaredClass, actualClass, tools)) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationStepPageInputWrongClass" + "\t" + paramName + "\t" + actualClass + "\t" + declaredClass, paramName, "", tools);
            return false;
        }
        return true;
    }

    /**
     * Validates an input provided to an automation according to its declared type.
     */
    public static boolean validateInput(String paramName,
                                        String paramType,
                                        String paramClass,
                                        boolean required,
                                        PublicAPI tools,
                                        List<String> validValues,
                                        String defaultValue) {

        // The type is upper-cased before the switch, so "Page", "PAGE" and "page" all take the
        // same branch; a null type throws here before any error is recorded.
        switch (paramType.toUpperCase()) {
            case "STEPPAGE":
                return AutomationUtils.validateInputStepPage(paramName, paramClass, tools);
            case "PAGE":
                return AutomationUtils.validateInputPage(paramName, paramClass, required, tools.getPrimaryPage(), tools);
            case "PAGE LIST":
                // returns true when the parameter is not required and the input page list is empty
                return AutomationUtils.validateInputPageList(paramName, paramClass, required, tools.getPrimaryPage(), tools);
            case "DATE":
            case "DATETIME":
            case "TIMEOFDAY":
            case "DOUBLE":
            case "DECIMAL":
            case "BOOLEAN":
            case "INTEGER":
            case "STRING":
                return AutomationUtils.validateInputParameter(paramName, paramType, required, tools, validValues, defaultValue);
            default:
                String message = "Invalid type " + paramType + " for input " + paramName;
                addAutomationError(AutomationUtils.PY_INVALID_INPUTS, message, paramName, "", tools);
                return false;
        }
    }

    /**
     * Called by the primary step to check that input page list provided is not empty when required
     * and that its pages are of the right class.
     */
    public static boolean validateInputPageList(String paramName,
                                                String paramClass,
                                                boolean required,
                                                ClipboardPage primaryPage,
                                                PublicAPI tools) {
        final ParameterPage params = tools.getParameterPage();
        // Returns null when the parameter is absent, and the empty case is treated the same as
        // null below.
        final ClipboardProperty pageList = params.getPageList(paramName);

        // Required and null-or-empty fails here. Optional and null-or-empty returns true in the
        // next block, so the class check only runs when the list has pages.
        if (required && (pageList == null || pageList.isEmpty())) {
            addAutomationError(AutomationUtils.PY_INVALID_INPUTS, "pyAutomationInputPageListNullOrEmpty" + "\t" + null + "\t" + paramName, paramName, "", tools);
            return false;
        }

        if (pageList == null || pageList.isEmpty()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Skipping input page validation because no value is available for the parameter name provided");
            }
            return true;
        }

        // Is it of the declared class or its descendant?
        final String pageListClass = pageList.getPageValue(1).getClassName();
        if (!paramClass.equalsIgnoreCase(pageListClass) && !AutomationUtils.isAncestorOf(paramClass, pageListClass, tools)) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationInputPageWrongClass" + "\t" + paramName + "\t" + paramClass + "\t" + pageListClass, paramName, "", tools);
            return false;
        }
        return true;
    }

    public static void validateOutputProperty(String paramName, String paramType, PublicAPI tools) {
        final ParameterPage pp;

        if (tools == null) {
            throw new IllegalArgumentException("PublicAPI is required");
        }

        pp = tools.getParameterPage();
        if (pp == null) {
            throw new IllegalStateException("Parameter Page is not defined");
        }

        // A property definition on the parameter page means the output was declared with a type,
        // so its type can be checked. Without one, the output is captured into the automation
        // results entry instead.
        final Object outputProp = pp.getDefinition(paramName);

        if (!(outputProp instanceof ClipboardProperty)) {
            final ClipboardPage primary = tools.getPrimaryPage();
            // With no primary page there is nowhere to record the results, so this returns quietly
            // without raising an error.
            if (primary == null) {
                oLog.debug("Automation not running from run dialog, so 'pxAutomationResults' cannot be provided");
                return;
            }

            final ClipboardProperty autoResults = primary.getProperty("pxAutomationResults");
            final ClipboardPage automationResult = autoResults.getPageValue(-1); //TODO: Need to check if this should be -1 or 1??

            final ClipboardProperty outputValue = automationResult.getProperty("pyOutputValue");

            // It could be a page-list type, in which case the output value (list of pages) is going to be null and
            // we are only inserting a declaration for a page-list. In such a case we should not be adding the non
            // existing value as a property to the clipboard.
            if (!"Page List".equals(paramType)) {
                // put outputValue in paramPage, at [outparmname]
                tools.getParameterPage().put(paramName, outputValue);
            }

            // add a pyOutputName reference in the pxAutomationResults entry, the "output value" and "output name" are then in same entry in the action results list
            automationResult.putString("pyOutputName", paramName);
        } else {
            // Note:
            // If the type is page list, the class of the pages is not known, so no type check is done
            // and the calling automation is trusted to map the result to the right property.
            if (!"Page List".equalsIgnoreCase(paramType)) {
                String actualParamType = ((ClipboardProperty) outputProp).getTypeName();

                // A Text property accepts any output type, so no mismatch is reported against it.
                if ("Text".equals(actualParamType)) {
                    return;
                }

                // These two mappings turn automation type names into the clipboard type names, so
                // that "DateTime" matches "Date Time" and "String" matches "Text". Any other name
                // is compared as given, ignoring case.
                if (paramType.equals("DateTime")) {
                    paramType = "Date Time";
                } else if (paramType.equals("String")) {
                    paramType = "Text";
                }

                // A mismatch is only recorded as an automation error. The method does not return a
                // result, so the caller has to look at the error page.
                if (!paramType.equalsIgnoreCase(actualParamType)) {
                    addAutomationError(AutomationUtils.PY_INVALID_INPUTS,
                            AutomationUtils.PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + paramName + "\t" + paramType,
                            paramName,
                            "",
                            tools);
                }
            }
        }
    }

    /**
     * Checks if the class specified as the first parameter is actually an ancestor
     * of the class specified as the second parameter.
     */
    public static boolean isAncestorOf(final String possibleAncestor, final String className, final PublicAPI tools) {
        final ClassInfo currClass;

        // When the candidate ancestor is not in the dictionary, the result is false rather than an
        // exception.
        currClass = tools.getDictionary().getClassInfo(possibleAncestor);
        if (currClass != null) {
            return currClass.isAncestorOf(className);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("%s was not found in the dictionary. %s cannot be a descendant.", possibleAncestor, className);
        }
        return false;
    }


    /**
     * Adds the specified classification and message to list of automation errors.
     *
     * @param errorClassification Error code to lookup
     * @param message             Error message to be added
     * @param tools               The tools handle
     */
    public static boolean addAutomationError(String errorClassification, String message, final PublicAPI tools) {
        // Shorthand overloads: each one fills in the default error page parameter
        // (PY_AUTOMATION_ERRORS) and/or nulls, then passes everything down to the full version.
        return addAutomationError(errorClassification, message, PY_AUTOMATION_ERRORS, tools);
    }

    /**
     * Adds the specified classification and message to list of automation errors.
     *
     * @param errorClassification             Error code to lookup
     * @param message                         Error message to be added
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           The tools handle
     */
    public static boolean addAutomationError(String errorClassification, String message, String erroneousInputOutputIdentifier, String erroneousInputOutputFieldInPage, final PublicAPI tools) {
        return addAutomationError(errorClassification, message, PY_AUTOMATION_ERRORS, erroneousInputOutputIdentifier, erroneousInputOutputFieldInPage, tools);
    }

    /**
     * Adds the specified error code and message to the list of automation errors in the page.
     *
     * @param errorCode          Error code to lookup
     * @param message            Error message to be added
     * @param errorPageParamName The name of the param in the Parameter page that has the name of the page
     *                           which will hold the error
     * @param tools              The tools handle
     * @return true if message added else false on errors.
     */
    public static boolean addAutomationError(String errorCode, String message, final String errorPageParamName, final PublicAPI tools) {
        return addAutomationError(errorCode, message, errorPageParamName, null, null, null, tools);
    }

    /**
     * Adds the specified error code and message to the list of automation errors in the page.
     *
     * @param errorCode                       Error code to lookup
     * @param message                         Error message to be added
     * @param errorPageParamName              The name of the param in the Parameter page that has the name of the page
     *                                        which will hold the error
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           The tools handle
     * @return true if message added else false on errors.
     */
    public static boolean addAutomationError(String errorCode, String message, final String errorPageParamName, final String erroneousInputOutputIdentifier, final String erroneousInputOutputFieldInPage, final PublicAPI tools) {
        return addAutomationError(errorCode, message, errorPageParamName, null, erroneousInputOutputIdentifier, erroneousInputOutputFieldInPage, tools);
    }

    public static boolean addAutomationError(String errorCode, String message, final String errorPageParamName, final String className, final String erroneousInputOutputIdentifier, final String erroneousInputOutputFieldInPage, final PublicAPI tools) {
        return addAutomationError(errorCode, message, errorPageParamName, className, erroneousInputOutputIdentifier, erroneousInputOutputFieldInPage, tools, null);
    }

    public static boolean addAutomationError(String errorCode, String message, final String errorPageParamName, final String className, final PublicAPI tools, ParameterPage paramPage) {
        return addAutomationError(errorCode, message, errorPageParamName, className, null, null, tools, paramPage);
    }

    /**
     * Adds the specified error code and message to the list of automation errors in the page.
     * The error code must not be blank.
     *
     * @param errorCode                       Error code to lookup
     * @param message                         Error message to be added
     * @param errorPageParamName              The name of the param in the Parameter page that has the name of the page
     *                                        which will hold the error
     * @param className                       Class name where automation is invoked.
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           The tools handle
     * @param customParameterPageIfPageList   Parameter page that holds the error page name, used instead of
     *                                        the current parameter page when provided
     * @return true if message added else false on errors.
     */
    public static boolean addAutomationError(String errorCode, String message, final String errorPageParamName, final String className, final String erroneousInputOutputIdentifier, final String erroneousInputOutputFieldInPage, final PublicAPI tools, ParameterPage customParameterPageIfPageList) {
        // A blank error code is rejected here. The version with a message parameter array, by
        // contrast, can derive the code from the message.
        if (StringUtils.isBlank(errorCode)) {
            throw new IllegalArgumentException("Error Code is required");
        }
        // includeMsgParamsArr is false, so the message is stored exactly as given, tabs included,
        // and no parameter list is built.
        return addAutomationError(errorCode, message, null, false, errorPageParamName, className, erroneousInputOutputIdentifier, erroneousInputOutputFieldInPage, tools, customParameterPageIfPageList);
    }

    /**
     * Adds the specified class, message and message parameter values to the list of automation errors in the page.
     * Note that where message parameters are included and the error code is blank, the text of the message
     * is used as the error code and it is looked up in rules of class Rule-Message
     *
     * @param errorCode                       Error code to lookup
     * @param errorMessage                    Error message to be added
     * @param errorMessageParams              Array of message parameter values
     * @param includeMsgParamsArr             Flag to denote if errorMessageParam array should be included for error page
     * @param errorPageParamName              The name of the param in the Parameter page that has the name of the page
     *                                        which will hold the error
     * @param className                       Class name where automation is invoked.
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           The tools handle
     * @param paramPage                       Parameter page that holds the error page by name
     * @return true if message added else false on errors.
     */

    public static boolean addAutomationError(String errorCode, String errorMessage, String[] errorMessageParams, boolean includeMsgParamsArr,
                                             final String errorPageParamName, String className, final String erroneousInputOutputIdentifier,
                                             final String erroneousInputOutputFieldInPage, final PublicAPI tools, ParameterPage paramPage) {
        ClipboardPage errorPage, parentPage, automationErrors;
        String onlyMessage;

        if (tools == null) {
            throw new IllegalArgumentException("PublicAPI is required");
        }

        // When message parameters are included, only the text before the first tab is stored as
        // pyMessage. For example, "pyValueIsRequired\tName" is stored as "pyValueIsRequired", and
        // "Name" becomes the first entry in pyMessageParameters.
        if (includeMsgParamsArr) {
            onlyMessage = getOnlyMessage(errorMessage);
            if (onlyMessage == null) {
                throw new IllegalArgumentException("Error message is empty or invalid");
            }

            // With no code, the bare message name doubles as the Rule-Message name whose
            // classification is looked up below.
            if (StringUtils.isBlank(errorCode)) {
                // Error code is not provided so use only message as the error code
                errorCode = onlyMessage;
            }
        } else {
            onlyMessage = errorMessage;
        }

        // Parameters may come from tab-separated values in the message or from the array, not
        // both. This check runs whether or not includeMsgParamsArr is set.
        if (isInvalidErrorMessageParams(errorMessage, errorMessageParams)) {
            throw new IllegalArgumentException(ERROR_MSG_IN_MULTIPLE_SOURCE);
        }

        // The class is needed both for the Rule-Message lookup and for pyMessageClass. If there is
        // no primary page it stays blank.
        if (StringUtils.isBlank(className)) {
            parentPage = tools.getPrimaryPage();
            if (parentPage != null) {
                // Default to the class of the primary page
                className = parentPage.getClassName();
            }
        }

        if (paramPage == null) {
            paramPage = tools.getParameterPage();
        }

        String errPageName = null;
        // The error page name is read indirectly: errorPageParamName names a parameter, and the
        // value of that parameter is the clipboard page name.
        if (errorPageParamName != null && !errorPageParamName.isEmpty() && paramPage != null) {
            errPageName = paramPage.getString(errorPageParamName);
        }

        // Without a page name the error cannot be recorded in a structured way. It goes to the
        // primary page's messages and to the log, and the method returns false.
        if (errPageName == null || errPageName.isEmpty()) {
            // No page name found so issue error back to user
            final String problem = "Could not determine page on which to add error : " + errorCode + ":" + errorMessage;

            // Add error to primary page
            parentPage = tools.getPrimaryPage();
            if (parentPage != null) {
                parentPage.addMessage(problem);
            }

            oLog.error(problem);
            return false;
        }

        automationErrors = tools.findPage(errPageName);

        // The error page is created on first use with class Code-Automation-Errors, so callers do
        // not need to create it in advance.
        if (automationErrors == null) {
            // clipboard does not have this page, so create it
            automationErrors = tools.createPage(CODE_AUTOMATION_ERRORS, errPageName);
        }

        // The classification is written before the detail entry is added. Each call overwrites the
        // page-level classification, so the last error added decides it.
        addErrorClassification(tools, automationErrors, errorCode, className);
        // Now add page to the errorDetail page-list
        final ClipboardProperty details = automationErrors.getProperty(PY_ERROR_DETAILS);
        // Each call adds one new pyErrorDetails entry, so repeated calls add up rather than
        // replace each other.
        errorPage = details.getPageValue(-1);

        errorPage.putString(PY_MESSAGE, onlyMessage);
        errorPage.putString(PY_MESSAGE_CLASS, className);
        if (includeMsgParamsArr) {
            populateErrorMessageParams(errorPage, errorMessage, errorMessageParams);
        }
        // The identifier and field are only written when they are not blank, so entries for
        // general errors leave them unset.
        if (!StringUtils.isBlank(erroneousInputOutputIdentifier)) {
            errorPage.putString(PY_ERRONEOUS_INPUTOUTPUT_IDENTIFIER, erroneousInputOutputIdentifier);
        }
        if (!StringUtils.isBlank(erroneousInputOutputFieldInPage)) {
            errorPage.putString(PY_ERRONEOUS_INPUTOUTPUT_FIELD_IN_PAGE, erroneousInputOutputFieldInPage);
        }
        return true;
    }

    private static String getOnlyMessage(String errorMessage) {
        if (StringUtils.isBlank(errorMessage)) {
            return null;
        }
        // Only the part before the first tab is kept. If the message starts with a tab, that part
        // is empty and null is returned, just as for a blank message.
        int tabIndex = errorMessage.indexOf('\t');
        // Error message should not contain the parameter values.
        if (tabIndex > -1) {
            errorMessage = errorMessage.substring(0, tabIndex);
        }
        if (errorMessage.isEmpty()) {
            return null;
        }
        return errorMessage;
    }


    // Example: "msg\tA\tB" splits into 3 tokens, so passing a non-empty array as well is invalid.
    // "msg" alone splits into 1 token, so an array is allowed with it.
    private static boolean isInvalidErrorMessageParams(String errorMessage, String[] errorMessageParams) {
        String[] errorMessageTokens = errorMessage.split("\t");
        int size = errorMessageTokens.length;
        // Cannot provide parameter values in errorMessageParams array if errorMessage also contains parameter values separated by tab character
        return size > 1 && errorMessageParams != null && errorMessageParams.length > 0;
    }

    private static void populateErrorMessageParams(ClipboardPage errorPage, String errorMessage, String[] errorMessageParams) {
        String[] errorMessageTokens = errorMessage.split("\t");
        ClipboardProperty messageParams = errorPage.getProperty(PY_MESSAGE_PARAMETERS);
        int size = errorMessageTokens.length;
        // Add message parameter values in messageParameters page group when they passed along with error message
        // as 'value_of_mp1\tvalue_of_mp2\tvalue_of_mp3'
        for (int i = 1; i < size; i++) {
            setErrorMessageParamValue(messageParams, errorMessageTokens[i]);
        }
        if (errorMessageParams != null) {
            for (String value : errorMessageParams) {
                setErrorMessageParamValue(messageParams, value);
            }
        }
    }

    private static void setErrorMessageParamValue(ClipboardProperty messageParams, String value) {
        // Each value gets its own entry in pyMessageParameters, in the order the calls are made.
        ClipboardPage messageParam = messageParams.getPageValue(-1);
        messageParam.putString(PY_VALUE, value);
    }

    /**
     * Adds the specified class and message to list of automation errors. No error code is stored for the error.
     *
     * @param message                         Error message to be added
     * @param classification                  Class name where automation is invoked.
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           The tools handle
     * @return true if message added else false on errors.
     */
    public static boolean addAutomationErrorDetail(String message, final String classification, final String erroneousInputOutputIdentifier, final String erroneousInputOutputFieldInPage, final PublicAPI tools) {
        return AutomationUtils.addAutomationErrorDetail(message, PY_AUTOMATION_ERRORS, classification, erroneousInputOutputIdentifier, erroneousInputOutputFieldInPage, tools, null);
    }

    /**
     * @param errorMessage                    Errormessage to be added
     * @param errorPageParamName              Name of the page param to keep the error page name
     * @param classification                  Class name
     * @param erroneousInputOutputIdentifier  Input/output parameter for which the error is encountered
     * @param erroneousInputOutputFieldInPage Field in the input/output page for which the error is encountered
     * @param tools                           Tool interface
     * @param customParameterPageIfPageList   Parameter page that holds the error page name, used instead of
     *                                        the current parameter page when provided
     * @return true if the error page is found by the name in the params else false
     */
    public static boolean addAutomationErrorDetail(String errorMessage, final String errorPageParamName, final String classification, final String erroneousInputOutputIdentifier, final String erroneousInputOutputFieldInPage, final PublicAPI tools, ParameterPage
            customParameterPageIfPageList) {
        ClipboardPage errorPage, parentPage, automationErrors;
        String errPageName = null;
        automationErrors = null;
        if (tools == null) {
            throw new IllegalArgumentException("PublicAPI is required");
        }

        ParameterPage paramPage = customParameterPageIfPageList;

        if (paramPage == null) {
            paramPage = tools.getParameterPage();
        }

        if (errorPageParamName != null && !errorPageParamName.isEmpty() && paramPage != null) {
            errPageName = paramPage.getString(errorPageParamName);
        }

        // Unlike addAutomationError, this version never creates the error page. A page name that
        // is not on the clipboard is handled like a missing name.
        if (errPageName != null && !errPageName.isEmpty()) {
            automationErrors = tools.findPage(errPageName);
        }

        if (automationErrors == null) {
            // At this point we don't know of a page of errors so issue error back to user
            final String problem = "Could not determine page on which to add error : :" + errorMessage;

            // Add error to primary page
            parentPage = tools.getPrimaryPage();
            if (parentPage != null) {
                parentPage.addMessage(problem);
            }

            oLog.error(problem);
            return false;
        }

        final ClipboardProperty details = automationErrors.getProperty(PY_ERROR_DETAILS);
        errorPage = details.getPageValue(-1);

        // No error classification is set here. The identifier and field are written even when null
        // or blank.
        errorPage.putString(PY_ERRONEOUS_INPUTOUTPUT_IDENTIFIER, erroneousInputOutputIdentifier);
        errorPage.putString(PY_ERRONEOUS_INPUTOUTPUT_FIELD_IN_PAGE, erroneousInputOutputFieldInPage);
        errorPage.putString(PY_MESSAGE, errorMessage);
        errorPage.putString(PY_MESSAGE_CLASS, classification);

        return true;
    }

    public static void addExceptionStackTraceToPyStackTrace(ClipboardPage errorPage, final java.lang.Throwable ex) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // The whole stack trace, including causes, is captured as text so it can be stored in a
        // single string property.
        ex.printStackTrace(pw);

        final String stackTrace = sw.toString();

        errorPage.putString(PY_STACK_TRACE, stackTrace);
    }


    /**
     * Adds an error for a specific error code to an already allocated errorPage page.
     *
     * @param tools       Handle to tools
     * @param errorPage   ClipboardPage representing the page for the error
     * @param pyErrorCode Error code and such the message to lookup
     * @param pyMessage   Message to append to the error details, if not empty
     * @return false if ensuring this error code and message is present added a new error and true if it is already present
     */
    public static boolean ensureAutomationErrorIsPresent(PublicAPI tools, final ClipboardPage errorPage, String pyErrorCode, String pyMessage) {

        if (errorPage == null) {
            throw new IllegalArgumentException("errorPage must be provided");
        }

        if (pyErrorCode == null || pyErrorCode.isEmpty()) {
            throw new IllegalArgumentException("pyErrorCode must be provided");
        }

        // Only the single stored classification is compared, so a different earlier classification
        // is replaced rather than kept alongside.
        final String current = errorPage.getString(PY_ERROR_CLASSIFICATION);

        if (pyErrorCode.equals(current)) {
            return true;
        }

        // Otherwise add it
        AutomationUtils.addErrorClassification(tools, errorPage, pyErrorCode, "@baseclass");

        if (pyMessage != null && !pyMessage.isEmpty()) {
            // <append> adds a new details entry for the message instead of overwriting an existing
            // one.
            errorPage.putString(".pyErrorDetails(<append>)." + PY_MESSAGE, pyMessage);
        }

        return false;
    }


    /**
     * Executes the rule in a sandbox, making available the pages named by the given parameters.
     *
     * @param runtime         Runtime interface
     * @param stepRuleHandle  Rule handle
     * @param stepPage        Step page that has values passed in for the outputs/inputs
     * @param paramPage       Parameter page linked to the step page
     * @param aspect          Aspect to be used while invoking the rule
     * @param pagesToBeCopied Names of the parameters holding the pages to be made available
     */
    @SuppressWarnings({"-PublicMethodNotExposedInInterface", "unchecked"})
    public static void execute(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle stepRuleHandle, final ClipboardPage stepPage, final ParameterPage paramPage, Aspect
            aspect, final List<String> pagesToBeCopied) {
        RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);

        // Each entry names a parameter. Its value on paramPage, the clipboard page name, is what
        // goes to the sandbox; a parameter that is missing gives a null entry.
        ruleDispatcher.executeRuleInSandbox(stepRuleHandle, stepPage, paramPage, aspect, pagesToBeCopied.stream().map(paramPage::getString).collect(Collectors.toList()));
    }


    /**
     * @param errorCode errorcode passed in from the application
     * @return clean error code
     */
    public static String getCleanedErrorCode(String errorCode) {
        if (errorCode == null) {
            return "";
        }

        String current = errorCode.trim();

        // Example: "  E001 extra text" is trimmed to "E001 extra text", and the first whitespace
        // is at 4, so the result is "E001". Null gives "".
        final Matcher m = Pattern.compile("\\s").matcher(current);
        if (m.find()) {
            final int ws = m.start();

            if (ws > 0) {
                current = current.substring(0, ws);
            }
        }

        return current;
    }


    /**
     * Copies the specified parameter page-list property from the step page into the
     * list of a generated real list.
     *
     * @param tools          The tools handle
     * @param pageListToCopy The name of the parameter for the page-list
     *
     * @return String - the page name
     */
    public static String copyPageListParam(PublicAPI tools, String pageListToCopy) {
        // The list page is generated first so that pxResults exists on it. It is left empty when
        // the parameter has no page list.
        final String pageName = Utils.generateOutputPages(tools, pageListToCopy, "Code-Pega-List");
        final ClipboardProperty pxResults = tools.findPage(pageName).getProperty("pxResults");
        final ClipboardProperty source = tools.getParameterPage().getPageList(pageListToCopy);

        if (source != null) {
            pxResults.setValue(source);
        }

        return pageName;
    }

    /**
     * Copies the specified parameter page property from the step page into the declared class page.
     *
     * @param tools      The tools handle
     * @param pageToCopy The name of the page property
     * @param pageClass
     *
     * @return String   the page name
     */
    public static String copyPageParam(PublicAPI tools, String pageToCopy, String pageClass) {
        ClipboardPage sourcePage = null;

        final Object value = tools.getParameterPage().getParameterValue(pageToCopy);
        // The parameter may hold the page itself or its name. Any other value leaves the new page
        // as generated, without copying.
        if (value instanceof ClipboardPage) {
            sourcePage = (ClipboardPage) value;
        } else if (value instanceof String) {
            sourcePage = tools.findPage((String) value, true);
        }

        String pageName = Utils.generateOutputPages(tools, pageToCopy, pageClass);

        final ClipboardPage newPage = tools.findPage(pageName);
        if (sourcePage != null) {
            // replace overwrites the generated page's content with the source page, while the page
            // keeps its generated name.
            newPage.replace(sourcePage);
        }

        return pageName;
    }

    /**
     * Copies the specified list type data page property from the step page.
     * Defaults to Code-Pega-List data page
     *
     * @param tools          The tools handle
     * @param pageListToCopy The name of the page property
     *
     * @return String - the page name
     */
    public static String copyListTypeDataPageParam(PublicAPI tools, String pageListToCopy) {
        final String pageName = Utils.generateOutputPages(tools, pageListToCopy, "Code-Pega-List");
        // Only makes sure that pxResults exists on the generated page; nothing is copied into it.
        tools.findPage(pageName).getProperty("pxResults");
        return pageName;
    }

    /**
     * Copies the specified non list type data page property from the step page.
     *
     * @param tools      The tools handle
     * @param pageToCopy The name of the page property
     * @param pageClass
     *
     * @return String   the page name
     */
    public static String copyDataPageParam(PublicAPI tools, String pageToCopy, String pageClass) {
        String pageName = Utils.generateOutputPages(tools, pageToCopy, pageClass);
        return pageName;
    }

    public static ClipboardPage getResourcePage(PublicAPI tools, String pageToCopy, String pageClass) {
        ClipboardPage resourcePage = null;

        final Object value = tools.getParameterPage().getParameterValue(pageToCopy);
        if (value instanceof ClipboardPage) {
            resourcePage = (ClipboardPage) value;
        } else if (value instanceof String) {
            resourcePage = tools.findPage((String) value, true);
        }

        String pageName = Utils.generateOutputPages(tools, pageToCopy, pageClass);
        final ClipboardPage newPage = tools.findPage(pageName);
        if (resourcePage != null) {
            newPage.replace(resourcePage);
        }
        // Unlike copyPageParam, this returns the page itself rather than its name.
        return newPage;

    }


    /**
     * Get the Error classification for the given rule message name
     *
     * @param tools           Handle to tools
     * @param ruleMessageName Name of Rule-Message rule
     * @param className       Class name where the Rule-Message rule is located
     * @return Error Classification
     * @throws PegaEmailException if the Rule-Message rule cannot be opened
     */
    public static String getErrorClassification(final PublicAPI tools, String ruleMessageName, String className) {
        String errorClassification = "";
        // A database failure opening the Rule-Message rule is rethrown as an unchecked email
        // execution error carrying the same message.
        try {

            ClipboardPage messageRule = getMessageRulePage(tools, ruleMessageName, className);
            errorClassification = messageRule.getString(PY_ERROR_CLASSIFICATION);
            return errorClassification;
        } catch (DatabaseException dbe) {
            throw new PegaEmailException(PegaEmailError.EXECUTION_ERROR, dbe.getMessage());
        }
    }

    /**
     * Add the error classification value to the pyAutomationErrors page
     *
     * @param tools                 Handle to Tools
     * @param pyAutomationErrors    Reference to the pyAutomationErrors page
     * @param ruleMessageName       Name of the Rule-Message rule
     * @param inputOutputParamClass Class name where the Rule-Message rule is located
     */
    public static void addErrorClassification(final PublicAPI tools, ClipboardPage pyAutomationErrors, String ruleMessageName, String inputOutputParamClass) {

        String errorClassification = getErrorClassification(tools, ruleMessageName, inputOutputParamClass);
        ClipboardProperty cpErrorClassification = pyAutomationErrors.getProperty(PY_ERROR_CLASSIFICATION);
        cpErrorClassification.setValue(errorClassification);
        // The localized text is stored next to the raw classification so both are on the errors
        // page.
        pyAutomationErrors.putString(CLASSIFICATION_LOCALIZED_VALUE, cpErrorClassification.getLocalizedText(errorClassification));
    }

    /**
     * Open the Rule-Message rule page for the given messageName and className
     *
     * @param tools       Handle to Tools
     * @param messageName Name of the Rule-Message rule
     * @param className   Class name where the Rule-Message rule is located
     * @return Page containing Rule-Message rule properties
     * @throws DatabaseException
     */
    private static ClipboardPage getMessageRulePage(PublicAPI tools, String messageName, String className) throws DatabaseException {

        // The rule is opened by key built from its object class, message name and class name.
        ParameterPage paramPage = new ParameterPage();
        paramPage.putString("pxObjClass", "Rule-Message");
        paramPage.putString("pyMessageName", messageName);
        paramPage.putString("pyClassName", className);
        return tools.getDatabase().open(paramPage, false);
    }

    /**
     * Compare existing automation with an automation being saved
     *
     * @param tools
     * @param currentAutomationPage
     * @param existingAutomationListPage
     * @return true if comparison is performed and doesn't have any errors else false
     */
    public static boolean validateAutomationContractForVersioning(final PublicAPI tools, final ClipboardPage currentAutomationPage, final ClipboardPage existingAutomationListPage) {

        final ClipboardProperty existingAutomationInsKeyList = existingAutomationListPage.getProperty("pxResults");

        int existingAutomationsCount = existingAutomationInsKeyList.size();
        // An empty list means this is the first version, so there is nothing to compare against.
        if (existingAutomationsCount == 0) {
            //No existing automation so no comparison required
            return true;
        }
        boolean hasNoErrors = true;
        //Create Maps to hold Data from existing automation
        Map<String, String> existingRequiredInputs = new HashMap<>();
        Map<String, String> existingOptionalInputs = new HashMap<>();
        Map<String, String> existingOutputs = new HashMap<>();
        List<String> existingErrors = new ArrayList<>();
        //Create Maps to hold Data from current automation
        Map<String, String> currentRequiredInputs = new HashMap<>();
        Map<String, String> currentOptionalInputs = new HashMap<>();
        Map<String, String> currentOutputs = new HashMap<>();
        List<String> currentErrors = new ArrayList<>();
        ClipboardPage existingAutomationPage;
        //get all existing Automations and their parameters
        ClipboardPage existingInsHandlePage;
        boolean automationFoundForComparison = false;
        Iterator existingAutomationInsKeyListItr = existingAutomationInsKeyList.iterator();
        while (existingAutomationInsKeyListItr.hasNext()) {
            existingInsHandlePage = ((ClipboardProperty) existingAutomationInsKeyListItr.next()).getPageValue();
            String automationHandle = existingInsHandlePage.getString("pzInsKey");
            existingAutomationPage = null;
            try {
                // A record that fails to open is logged and skipped, and the comparison goes on
                // with the rest.
                existingAutomationPage = tools.getDatabase().open(automationHandle, false);
            } catch (DatabaseException dbe) {
                oLog.error("validateAutomationContractForVersioning :Database exception occured while opening record." + dbe.getStackTrace());
            }
            if (existingAutomationPage != null) {
                //Draft Automations should not be compared to current automation()
                boolean isDraftModeOn = existingAutomationPage.getBoolean("pyDraftModeON");
                // Drafts are skipped. If every existing record is a draft, the method returns true
                // below.
                if (isDraftModeOn) {
                    continue;
                }
                automationFoundForComparison = true;
                //Get required and optional Input Parameters
                getAutomationInputParameters(existingRequiredInputs, existingOptionalInputs, existingAutomationPage);
                //Get output Parameters
                getAutomationOutputParameters(existingOutputs, existingAutomationPage);
                //get errors
                getAutomationErrors(existingErrors, existingAutomationPage);
            }
        }

        //All existing automations are draft, so no comparison required
        if (!automationFoundForComparison) {
            return true;
        }

        //get Input parameters from the current automation
        getAutomationInputParameters(currentRequiredInputs, currentOptionalInputs, currentAutomationPage);
        //get Output parameters of the current automation
        getAutomationOutputParameters(currentOutputs, currentAutomationPage);
        //get error codes of the current automation
        getAutomationErrors(currentErrors, currentAutomationPage);
        //Verify if required/Optional IN Parameters of current automation matches with existing automation
        // Remove the elements from the currentRequiredInputs/currentRequiredInputs map if an entry exists for any param
        // This optimizes code for adding parameters to current automation as any items in the map is a signal that a parameter has been added
        boolean hasNoErrorsForRequired = verifyIOParameters(existingRequiredInputs, currentRequiredInputs,
                currentAutomationPage, "IN", "pxRemoveRequiredParamInCurrentAutomation", "pxUpdateParamTypeInAnExistingAutomation");
        //Add any remaining required params in current automation to pyAutomationinputs page
        if (currentRequiredInputs.size() > 0) {
            ClipboardProperty automationInputs = currentAutomationPage.getProperty("pyAutomationInputs");
            for (final Map.Entry<String, String> currentReqInput : currentRequiredInputs.entrySet()) {
                // Each added required input is an incompatible change and gets its own message on
                // pyAutomationInputs. Added optional inputs and outputs are allowed and produce no
                // message.
                automationInputs.addMessage("pxAddingRequiredParamInCurrentAutomation" + "\t" + currentReqInput.getKey());
                hasNoErrors = false;
            }
        }

        //Verify if optional IN Parameters of current automation matches with existing automation
        boolean hasNoErrorsForOptional = verifyIOParameters(existingOptionalInputs, currentOptionalInputs, currentAutomationPage,
                "IN", "pxRemoveOptionalInputParamInAnExistingAutomation", "pxUpdateParamTypeInAnExistingAutomation");
        //Verify if OUT Parameters of current automation matches with existing automation
        boolean hasNoErrorsForOutputs = verifyIOParameters(existingOutputs, currentOutputs, currentAutomationPage, "OUT",
                "pxRemoveOutputParamInCurrentAutomation", "pxUpdateParamTypeInAnExistingAutomation");
        //Compare error codes
        ClipboardProperty automationErrors = currentAutomationPage.getProperty("pyAutomationErrors");
        for (final String autErrorParam : existingErrors) {
            // Removing an error code is incompatible; adding one is allowed. The comparison is
            // exact.
            if (!currentErrors.contains(autErrorParam)) {
                automationErrors.addMessage("pxRemoveErrorInCurrentAutomation" + "\t" + autErrorParam);
                hasNoErrors = false;
            }
        }
        // Every check runs and adds its messages before the results are combined, so all
        // incompatibilities are reported together.
        return (hasNoErrors && hasNoErrorsForRequired && hasNoErrorsForOptional && hasNoErrorsForOutputs);
    }

    /***
     * Compare Input/Output Parameters from existing automation with an automation being saved.
     * Add a message to the respective property when a difference in params is found
     * @param existingParams Map of existing parameters
     * @param currentParams Map of current params
     * @param currentAutomationPage Reference of the Current Automation Page
     * @param inOut Used for flagging messages specific to IN and OUT parameters
     * @param messageForParamName MessageTokens for Param names
     * @param messageForParamType MessageTokens for Param Types
     * @return return true when there are no discrepancies in param values between
     * existing and current automations and False when discrepancy is found
     */
    private static boolean verifyIOParameters(Map<String, String> existingParams, Map<String, String> currentParams,
                                              ClipboardPage currentAutomationPage, String inOut, String messageForParamName, String messageForParamType) {
        boolean hasNoErrors = true;
        ClipboardProperty automationProperty;
        if ("IN".equalsIgnoreCase(inOut)) {
            automationProperty = currentAutomationPage.getProperty("pyAutomationInputs");
        } else {
            automationProperty = currentAutomationPage.getProperty("pyAutomationOutputs");
        }
        // Each existing name must still exist in the current map. The type comparison ignores
        // case, and only the last message token ("inputs" or "outputs") depends on inOut.
        for (final Map.Entry<String, String> existingParam : existingParams.entrySet()) {
            if (!currentParams.containsKey(existingParam.getKey())) {
                automationProperty.addMessage(messageForParamName + "\t" + existingParam.getKey());
                hasNoErrors = false;
            } else if (!currentParams.get(existingParam.getKey()).equalsIgnoreCase(existingParam.getValue()) && "IN".equalsIgnoreCase(inOut)) {
                automationProperty.addMessage(messageForParamType + "\t" + existingParam.getKey() + "\t" + existingParam.getValue() + "\t" + "inputs");
                hasNoErrors = false;
            } else if (!currentParams.get(existingParam.getKey()).equalsIgnoreCase(existingParam.getValue()) && !"IN".equalsIgnoreCase(inOut)) {
                automationProperty.addMessage(messageForParamType + "\t" + existingParam.getKey() + "\t" + existingParam.getValue() + "\t" + "outputs");
                hasNoErrors = false;
            }
            // Removes the name from the caller's map, so afterwards the map holds only names that
            // the existing contract does not have.
            currentParams.remove(existingParam.getKey());
        }
        return hasNoErrors;
    }

    /***
     * Populate Required and Optional Input params of the automation
     * @param requiredInputParams Placeholder to keep list of required input params
     * @param optionalInputParams Placeholder to keep list of optional input params
     * @param existingAutomationPage current automation page
     */
    private static void getAutomationInputParameters(Map<String, String> requiredInputParams, Map<String, String> optionalInputParams, ClipboardPage existingAutomationPage) {
        ClipboardProperty existingAutomationInputList = existingAutomationPage.getProperty("pyAutomationInputs");
        ClipboardPage existingAutomationInputPage;

        Iterator existingAutomationInputListItr = existingAutomationInputList.iterator();
        while (existingAutomationInputListItr.hasNext()) {
            existingAutomationInputPage = ((ClipboardProperty) existingAutomationInputListItr.next()).getPageValue();
            String inputParameterName = existingAutomationInputPage.getString("pyParameterName");
            String inputParameterType = existingAutomationInputPage.getString("pyAutomationParamType");
            boolean isRequiredParameter = existingAutomationInputPage.getBoolean("pyRequired");
            // Required and optional inputs are kept in separate maps. An input that changes
            // between required and optional therefore shows up as a removal from one set.
            if (isRequiredParameter) {
                if (!requiredInputParams.containsKey(inputParameterName)) {
                    requiredInputParams.put(inputParameterName, inputParameterType);
                }
            } else {
                if (!optionalInputParams.containsKey(inputParameterName)) {
                    optionalInputParams.put(inputParameterName, inputParameterType);
                }
            }
        }
    }


    /***
     * Populate Output params of the automation
     * @param outputParams Placeholder to keep list of output params
     * @param existingAutomationPage Current automation page
     */
    private static void getAutomationOutputParameters(Map<String, String> outputParams, ClipboardPage existingAutomationPage) {
        ClipboardProperty existingAutomationOutputList = existingAutomationPage.getProperty("pyAutomationOutputs");
        ClipboardPage existingAutomationOutputPage;
        Iterator existingAutomationOutputListItr = existingAutomationOutputList.iterator();
        while (existingAutomationOutputListItr.hasNext()) {
            existingAutomationOutputPage = ((ClipboardProperty) existingAutomationOutputListItr.next()).getPageValue();
            String outputParameterName = existingAutomationOutputPage.getString("pyParameterName");
            String outputParameterType = existingAutomationOutputPage.getString("pyAutomationParamType");
            if (!outputParams.containsKey(outputParameterName)) {
                outputParams.put(outputParameterName, outputParameterType);
            }
        }

    }


    /***
     * Populate error codes of the automation
     * @param errorParams Placeholder to keep list of error codes
     * @param existingAutomationPage Current automation page
     */
    private static void getAutomationErrors(List<String> errorParams, ClipboardPage existingAutomationPage) {

        ClipboardProperty existingAutomationErrorList = existingAutomationPage.getProperty("pyAutomationErrors");
        ClipboardPage existingAutomationErrorPage;
        Iterator existingAutomationErrorListItr = existingAutomationErrorList.iterator();
        while (existingAutomationErrorListItr.hasNext()) {
            existingAutomationErrorPage = ((ClipboardProperty) existingAutomationErrorListItr.next()).getPageValue();
            String errorCode = existingAutomationErrorPage.getString("pyErrorCode");
            // Duplicates are dropped, so each error code appears only once in the list.
            if (!errorParams.contains(errorCode)) {
                errorParams.add(errorCode);
            }
        }
    }

    /***
     * Sets the simulation mapping list to have the same entries that exist on the automation but
     * keeping existing simulation mappings whose type matches with the automation
     * @param rulePage
     */
    public static void updateSimulationMappings(final PublicAPI tools, final ClipboardPage rulePage) {

        ClipboardProperty automationOutputs = rulePage.getIfPresent("pyAutomationOutputs");
        ClipboardProperty simulationMappings = rulePage.getIfPresent("pySimulationMappings");
        ClipboardPage currentAutomationOutputPage;
        ClipboardPage currentSimulationPage;
        ClipboardPage simulationMappingPage;

        // We populate the map to know what is the type and classname of simulation we want to reuse
        Map<String, ClipboardPage> currentSimulationMap = new HashMap<>();
        // Existing mappings are indexed by pyImplementationLabel, which
        // populateSimulationMappingPage sets to the output's parameter name. This lets the
        // mappings be matched to outputs below.
        Iterator simulationMappingsItr = simulationMappings.iterator();
        while (simulationMappingsItr.hasNext()) {
            currentSimulationPage = ((ClipboardProperty) simulationMappingsItr.next()).getPageValue();
            currentSimulationMap.put(currentSimulationPage.getString("pyImplementationLabel"),currentSimulationPage);
        }

        //Clear previous Mapping List
        simulationMappings.clearValue();
        // The list is 1-based and rebuilt in output order, so mappings for outputs that no longer
        // exist are dropped.
        int index = 1;
        Iterator automationOutputsItr = automationOutputs.iterator();
        while (automationOutputsItr.hasNext()) {
            currentAutomationOutputPage = ((ClipboardProperty) automationOutputsItr.next()).getPageValue();
            String pageClass = currentAutomationOutputPage.getString("pyPageClass");
            String automationType = currentAutomationOutputPage.getString("pyAutomationParamType");

            // If a simulation mapping exists for this output, reuse it when its type matches,
            // otherwise add a new mapping page
            if(currentSimulationMap.containsKey(currentAutomationOutputPage.getString("pyParameterName")))
            {
                ClipboardPage oldSimulationPage = currentSimulationMap.get(currentAutomationOutputPage.getString("pyParameterName"));

                String simulationType =  oldSimulationPage.getString("pyType");
                // A changed type replaces the mapping with a new empty one. The same type keeps
                // the existing mapping values and only refreshes pyClassName.
                if(!simulationType.equalsIgnoreCase(automationType))
                {
                    simulationMappingPage = populateSimulationMappingPage(tools, currentAutomationOutputPage, pageClass);
                    simulationMappings.add(index,simulationMappingPage);
                }
                else
                {
                    // Keep the existing mapping, updating its class name
                    oldSimulationPage.putString("pyClassName",pageClass);
                    simulationMappings.add(index,oldSimulationPage);
                }
            }
            else
            {
                // Add a new empty row with datatype and page class
                simulationMappingPage = populateSimulationMappingPage(tools, currentAutomationOutputPage, pageClass);
                simulationMappings.add(index,simulationMappingPage);
            }
            index ++;
        }
    }

    // Create a new Simulation Mapping Page
    private static ClipboardPage populateSimulationMappingPage(final PublicAPI tools, ClipboardPage currentAutomationOutputPage, String pageClass) {
        ClipboardPage simulationMappingPage;
        // The page is created without a name, as an embedded row to be added to the mapping list.
        simulationMappingPage = tools.createPage("Embed-AutomationRule-Mapping", "");
        simulationMappingPage.putString("pyInOut", "OUT");
        simulationMappingPage.putString("pyType", currentAutomationOutputPage.getString("pyAutomationParamType"));
        simulationMappingPage.putString("pyImplementationLabel",currentAutomationOutputPage.getString("pyParameterName"));
        simulationMappingPage.putString("pyAutomation",currentAutomationOutputPage.getString("pyParameterName"));
        // Rows generated from outputs are marked not editable.
        simulationMappingPage.putString("pyRowEditable", "false");
        simulationMappingPage.putString("pyClassName",pageClass);
        return simulationMappingPage;
    }
}
