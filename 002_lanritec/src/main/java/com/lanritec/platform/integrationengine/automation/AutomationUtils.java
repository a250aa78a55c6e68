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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     Support methods to validate and build page structures for an Automation run.
 * </p>
 *
 */
public final class AutomationUtils {

    public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";

    public static final String VERSION = "$Id: AutomationUtils.java 0 2019-10-10 14:59:57Z - $";

    public static final String PY_INVALID_INPUTS = "pyInvalidInputs";

    public static final String PY_PARAMETER_TYPE_VALUE_MISMATCH = "pyParameterTypeValueMismatch";

    public static final String PY_EXECUTION_ERROR = "pyExecutionError";

    public static final String PY_AUTOMATION_ERRORS = "pyAutomationErrors";

    public static final String PY_STACK_TRACE = "pyStackTrace";

    public static final String CODE_AUTOMATION_ERRORS = "Code-Automation-Errors";

    public static final String PY_ERROR_DETAILS = "pyErrorDetails";

    public static final String PY_MESSAGE = "pyMessage";

    public static final String PY_INVALID_ERROR_CODE = "pyInvalidErrorCode";

    public static final String CLASSIFICATION_LOCALIZED_VALUE = "pyLocalizedValue";

    public static final String PY_ERROR_CLASSIFICATION = "pyErrorClassification";

    private static final LogHelper oLog = new LogHelper(AutomationUtils.class);

    private AutomationUtils() {
        // Private constructor to make this an utility class.
    }

    /**
     * This method is used to validate more than one boolean inside a single call
     * @param args Varargs of boolean values to be validated.
     * @return should never return false. Throws an exception instead.
     */
    public static boolean validateInputWrapper(boolean... args) {
        // The first false argument throws, so the method only ever returns true. With no arguments
        // it returns true.
        for (boolean arg: args) {
            if (!arg) {
                throw new ValidationException();
            }
        }
        return true;
    }

    /**
     * Validates an input parameter field.
     * @param name the name of the field to be validated.
     * @param type the provided type of the parameter.
     * @param required whether this parameter is required.
     * @param tools PublicAPI's runtime.
     * @return returns true if validation passes, false if validation fails.
     */
    public static boolean validateInputParameter(String name, String type, boolean required, PublicAPI tools) {

        ParameterPage params = tools.getParameterPage();
        // Required constraint validation
        if (required) {
            // A required parameter fails both when the key is missing and when its value is null
            // or empty. Both cases report the same pyValueIsRequired error.
            if (!params.containsKey(name)) {
                addAutomationError(PY_INVALID_INPUTS, "pyValueIsRequired\t" + name, tools);
                return false;
            }
            String val = params.getString(name);
            if ((val == null) || "".equals(val)) {
                addAutomationError(PY_INVALID_INPUTS, "pyValueIsRequired\t" + name, tools);
                return false;
            }
        }

        // Optional parameters with no value pass without any type check.
        String strRep = params.getString(name);
        if (strRep == null || "".equals(strRep)) {
            return true;
        }

        // Type constraint validation
        if (type == null) {
            // A value without a declared type cannot be validated.
            addAutomationError(PY_INVALID_INPUTS, PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + name + "\t" + type, tools);
            return false;
        }

        try {
            // The type is matched case-insensitively. Any RuntimeException thrown while checking,
            // including for an unknown type, is reported as a type and value mismatch.
            switch (type.toUpperCase()) {
                case "DATE":
                    // The character argument selects the date parsing mode: D for date, M for date
                    // time and C for time of day. Only whether parsing succeeds matters here; the
                    // parsed value is not kept.
                    tools.getParamAsDate('D', name);
                    break;
                case "DATETIME":
                    tools.getParamAsDate('M', name);
                    break;
                case "TIMEOFDAY":
                    tools.getParamAsDate('C', name);
                    break;
                case "DOUBLE":
                case "DECIMAL":
                    // Only the parse is checked and the result is discarded. A value such as
                    // "1.5e3" is accepted.
                    Double.valueOf(params.getString(name));
                    break;
                case "BOOLEAN":
                    // Only the literals true and false are accepted, in any case; values such as
                    // "1" or "yes" fail.
                    if (!"true".equalsIgnoreCase(params.getString(name)) && !"false".equalsIgnoreCase(params.getString(name))) {
                        throw new PRRuntimeException("Not a boolean value");
                    }
                    break;
                case "INTEGER":
                    // Values outside the int range fail. For example, "2147483648" throws a
                    // NumberFormatException.
                    Integer.valueOf(params.getString(name));
                    break;
                case "STRING":
                    tools.getParamValue(name);
                    break;
                default:
                    throw new PRRuntimeException("Unknown type: " + type);
            }

            return true;
        } catch (RuntimeException e) {
            addAutomationError(PY_INVALID_INPUTS, PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + name + "\t" + type, tools);
            return false;
        }
    }

    /**
     * This method is used to validate a ClipboardPage input.
     *
     * @param paramName the name of the provided page. This page can already exist in the repository or in the params page.
     * @param paramClass the class that the page is expected to have.
     * @param required whether this page can be found. If not, it will be created for later use.
     * @param primary the primary clipboard page of the current activity.
     * @param tools PublicAPI's runtime.
     * @return returns true if validation passes, false if validation fails.
     */
    public static boolean validateInputPage(String paramName, String paramClass, boolean required, ClipboardPage primary, PublicAPI tools) {
        ParameterPage params = tools.getParameterPage();
        Object value = params.getParameterValue(paramName);
        ClipboardPage livePage;
        String valueStr;
        String livePageClass;
        if (value == null) {
            if (required) {
                addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageNotFound\t" + null + "\t" + paramName, tools);
                return false;
            }

            if(oLog.isDebugEnabled()){
                oLog.debug("Skipping input page validation because no value is available for the parameter name provided");
            }
            return true;
        } else if (value instanceof String) {
            valueStr = (String) value;
            // Names starting with D_ or Declare_ are accepted without any page lookup or class
            // check.
            if (valueStr.startsWith("D_") || valueStr.startsWith("Declare_")) {
                return true;
            }
            // If no page with this name is found and the input is optional, an empty page of the
            // expected class is created under that name, so later steps can refer to it.
            livePage = tools.findPage(valueStr, true);
            if (livePage == null) {
                // Means we don't have it.
                if (required) {
                    addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageNotFound\t" + valueStr + "\t" + paramName, tools);
                    return false;
                }

                if (oLog.isDebugEnabled()) {
                    oLog.debug(
                            "Creating page \"" + valueStr + "\" of class " + paramClass + " for parameter \"" + paramName
                                    + "\"");
                }

                tools.createPage(paramClass, valueStr);
            } else {
                livePageClass = livePage.getClassName();
                // An exact class match is compared case-insensitively. Otherwise the page's class
                // must be a descendant of the declared class.
                if (!paramClass.equalsIgnoreCase(livePageClass)) {
                    if (!isAncestorOf(paramClass, livePageClass, tools)) {
                        addAutomationError(PY_INVALID_INPUTS,
                                "pzAutomationInputPageWrongClass\t" + paramName + "\t" + paramClass
                                        + "\t" + livePageClass, tools);
                        return false;

                    }
                }
                // Page exists and class is good, now we need no messages.
                if (livePage.hasMessages()) {
                    addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageHasMessages"
                            + "\t" + valueStr + "\t" + paramName + "\t" + livePage.getMessagesAll(), tools);
                    return false;
                }
                return true;
            }
        } else if (value instanceof ClipboardPage) {
            livePage = (ClipboardPage) value;
            livePageClass = livePage.getClassName();
            if (!paramClass.equalsIgnoreCase(livePageClass)) {
                if (!isAncestorOf(paramClass, livePageClass, tools)) {
                    addAutomationError(PY_INVALID_INPUTS,
                            "pzAutomationClipboardPageInputWrongClass\t" + paramName + "\t"
                                    + paramClass + "\t" + livePageClass, tools);
                    return false;
                }
            }
            if (livePage.hasMessages()) {
                String pageName = livePage.getName();
                // An embedded page can have an empty name, so a placeholder keeps the error text
                // readable.
                if (pageName.length() == 0) {
                    pageName = "(unknown page)";
                }
                addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageHasMessages\t"
                        + pageName + "\t" + paramName + "\t" + livePage.getMessagesAll(), tools);
                return false;
            }
            return true;
        } else {
            addAutomationError(PY_INVALID_INPUTS, "pzAutomationInputPageWrongType\t" + paramName,
                    tools);
            return false;
        }

        return true;
    }

    /**
     * Validates whether the referenced step page is provided as a valid input.
     * @param paramName the name of the provided step page.
     * @param declaredClass the class that the provided page is expected to have.
     * @param tools PublicAPI's runtime.
     * @return returns true if validation passes, false if validation fails.
     */
    public static boolean validateInputStepPage(String paramName, String declaredClass, PublicAPI tools) {
        ParameterPage params = tools.getParameterPage();
        String value = params.getString(paramName);
        // A step page is always required, so a missing name and a name that matches no page are
        // reported with the same error.
        if (value == null) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationStepPageInputNotProvided\t" + paramName, tools);
            return false;
        }

        ClipboardPage stepPage = tools.findPage(value, true);

        if (stepPage == null) {
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationStepPageInputNotProvided\t" + paramName, tools);
            return false;
        }

        String actualClass = stepPage.getClassName();
        // The page's class must equal the declared class, ignoring case, or be a descendant of it.
        if (!declaredClass.equalsIgnoreCase(actualClass)) {
            if (!isAncestorOf(declaredClass, actualClass, tools)) {
                addAutomationError(PY_INVALID_INPUTS,
                        "pyAutomationStepPageInputWrongClass\t" + paramName + "\t" + actualClass + "\t"
                                + declaredClass, tools);
                return false;
            }
        }
        return true;
    }

    /**
     * Validates whether the provided input is valid according to the automation:
     * <ul>
     *     <li>Referenced step page is provided as a valid input.</li>
     *     <li>Data page for the given page name exists.</li>
     *     <li>Parameter type and value are matching.</li>
     * </ul>
     *
     * @param name the name of the input to be validated.
     * @param type the type of the provided parameter.
     * @param className the name of the class to which the input is expected to belong to.
     * @param required whether this parameter is required.
     * @param tools PublicAPI's runtime.
     * @return returns true if validation passes, false if validation fails.
     */
    public static boolean validateInput(String name, String type, String className, boolean required, PublicAPI tools) {
        boolean isValid;
        // The type is matched case-insensitively. The page types go to their own validators and
        // the scalar types go to validateInputParameter with the original type string.
        switch (type.toUpperCase()) {
            case "STEPPAGE":
                isValid = validateInputStepPage(name, className, tools);
                break;
            case "PAGE":
                isValid = validateInputPage(name, className, required, tools.getPrimaryPage(), tools);
                break;
            case "PAGE LIST":
                isValid = validateInputPageList(name, className, required, tools.getPrimaryPage(), tools);
                break;
            case "DATE":
            case "DATETIME":
            case "TIMEOFDAY":
            case "DOUBLE":
            case "DECIMAL":
            case "BOOLEAN":
            case "INTEGER":
            case "STRING":
                isValid = validateInputParameter(name, type, required, tools);
                break;
            // An unrecognised type is recorded as an input error and validation fails, instead of
            // an exception being thrown.
            default:
                addAutomationError(PY_INVALID_INPUTS, "Invalid type " + type + " for input " + name, tools);
                return false;

        }

        return isValid;
    }


    /**
     * Validates whether the provided page list input parameter is valid.
     *
     * @param paramName name of the parameters as declared in the parameter page.
     * @param paramClass the name of the class to which the page list is expected to belong to.
     * @param required whether this page is required.
     * @param primaryPage the primary clipboard page of the current activity.
     * @param tools PublicAPI's runtime.
     * @return returns true if validation passes, false if validation fails.
     */
    public static boolean validateInputPageList(String paramName, String paramClass, boolean required, ClipboardPage primaryPage, PublicAPI tools) {
        ParameterPage params = tools.getParameterPage();
        ClipboardProperty pageList = params.getPageList(paramName);

        // A required page list must be present and have at least one element. An optional list
        // that is absent or empty passes without any checks.
        if(required && (pageList==null || pageList.isEmpty())){
            addAutomationError(PY_INVALID_INPUTS, "pyAutomationInputPageListNullOrEmpty\t" + null + "\t" + paramName, tools);
            return false;
        }

        if(pageList==null || pageList.isEmpty()) {
            if(oLog.isDebugEnabled()){
                    oLog.debug("Skipping input page validation because no value is available for the parameter name provided");
            }
            return true;
        }

        // getPageValue(1) reads the first element, because clipboard page lists are 1-based. Only
        // that element's class is checked against the expected class.
        String pageListClass = pageList.getPageValue(1).getClassName();
        if (!paramClass.equalsIgnoreCase(pageListClass)) {
            if (!isAncestorOf(paramClass, pageListClass, tools)) {
                addAutomationError(PY_INVALID_INPUTS,
                        "pyAutomationInputPageWrongClass\t" + paramName + "\t" + paramClass
                                + "\t" + pageListClass, tools);
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     *     Validates whether the output is a String, if not it puts it in the pxAutomationResults
     *     page of the primary page. It also validates if the type is correct
     *     when the parameter page contains a property.
     * </p>
     *
     * @param paramName the name of the parameter to be validated. Should be an output.
     * @param paramType the type of the provided parameter.
     * @param tools PublicAPI's runtime.
     */
    public static void validateOutputProperty(String paramName, String paramType, PublicAPI tools) {
        if (tools == null) {
            throw new IllegalArgumentException("PublicAPI is required");
        }
        ParameterPage pp = tools.getParameterPage();
        if (pp == null) {
            throw new IllegalStateException("Parameter Page is not defined");
        }

        // Usual case, output is not passed in to us, being created for the results page.
        // For now, we assume this is String and move on.
        Object outputProp = pp.getDefinition(paramName);
        if (!(outputProp instanceof ClipboardProperty)) {
            ClipboardPage primary = tools.getPrimaryPage();
            if (primary == null) {
                oLog.debug("Automation not running from run dialog, so 'pxAutomationResults' cannot be provided");
                return;
            }
            // In case we are in a list execution, this returns the latest element.
            ClipboardProperty autoResults = primary.getProperty("pxAutomationResults");
            // Index -1 returns the last element of the page list. In a list execution that is the
            // result entry for the current run.
            ClipboardPage automationResult = autoResults.getPageValue(-1);
            ClipboardProperty outputValue = automationResult.getProperty("pyOutputValue");
            // Page List outputs are not bound back into the parameter page. Only the output name
            // is recorded on the result entry.
            if (!"Page List".equals(paramType)) {
                tools.getParameterPage().put(paramName, outputValue);
            }
            // The output name is written in both branches of the check above, so the result entry
            // always records which parameter it belongs to.
            automationResult.putString("pyOutputName", paramName);
        } else {
            String actualParamType = ((ClipboardProperty) outputProp).getTypeName();

            // A declared Text property accepts any output type, so no type comparison is made.
            if ("Text".equals(actualParamType)) {
                // always OK;
                return;
            }

            // Normalize types to pega-land
            if (paramType.equals("DateTime")) {
                paramType = "Date Time";
            } else if (paramType.equals("String")) {
                paramType = "Text";
            }

            // A mismatch is only recorded as an automation error. The method does not throw and
            // does not stop the run.
            if (!paramType.equalsIgnoreCase(actualParamType)) {
                addAutomationError(PY_INVALID_INPUTS,
                        PY_PARAMETER_TYPE_VALUE_MISMATCH + "\t" + paramName + "\t" + paramType, tools);
            }
        }
    }

    /**
     * Checks in the dictionary if the give class is ancestor of the class to be expected.
     * @param possibleAncestor Possible ancestor class.
     * @param className Class to be possibly descendant of.
     * @param tools PublicAPI's runtime.
     * @return whether the possibleAncestor is an ancestor or not of the className given.
     */
    public static boolean isAncestorOf(String possibleAncestor, String className, PublicAPI tools) {
        // If the candidate ancestor class is not in the dictionary, the result is false rather
        // than an exception.
        ClassInfo currClass = tools.getDictionary().getClassInfo(possibleAncestor);
        if (currClass != null) {
            return currClass.isAncestorOf(className);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("%s was not found in the dictionary. %s cannot be a descendant.", possibleAncestor, className);
        }
        return false;
    }

    /**
     * This method is used to add errors with appropriate detail classification to the pyAutomationErrors container in the primary Parameter page.
     *
     * @param errorClassification the pyErrorClassification entry we want to add.
     * @param errorMessage        the message you want to show related to that pyErrorClassification.
     * @param tools               PublicAPI's runtime.
     * @return true or false depending on the tasks performed within the method.
     */
    public static boolean addAutomationError(String errorClassification, String errorMessage, PublicAPI tools) {
        return addAutomationError(errorClassification, errorMessage, PY_AUTOMATION_ERRORS, tools);
    }

    /**
     * <p>
     * This method is used to add errors with appropriate detail classification to the pyAutomationErrors container, in a given page.
     * Useful to use in iterative tasks.
     * </p>
     *
     * @param errorClassification the pyErrorClassification entry we want to add.
     * @param errorMessage        the message you want to show related to that pyErrorClassification.
     * @param errorPageParamName  the parameter used for the name of the page where to save the errors.
     * @param tools               PublicAPI's runtime.
     * @return true or false depending on the tasks performed within the method.
     */
    public static boolean addAutomationError(String errorClassification, String errorMessage, String errorPageParamName, PublicAPI tools) {
        // The empty string is used when there is no primary page. It becomes the message class for
        // the lookup and for pyMessageClass.
        String errorClass = "";
        ClipboardPage page = tools.getPrimaryPage();
        if (page != null) {
            errorClass = page.getClassName();
        }
        return addAutomationError(errorClassification, errorMessage, errorPageParamName, errorClass, tools);

    }

    /**
     * This method is used to add errors with appropriate detail classification to the pyAutomationErrors container in a given page.
     * Useful to use in iterative tasks.
     *
     * @param errorCode          the pyErrorClassification entry we want to add.
     * @param errorMessage       the message you want to show related to that pyErrorClassification.
     * @param errorPageParamName the parameter used for the name of the page where to save the errors.
     * @param errorClass         the Automation's class.
     * @param tools              PublicAPI's runtime.
     * @return true or false depending on the tasks performed within the method.
     */
    public static boolean addAutomationError(String errorCode, String errorMessage, String errorPageParamName, String errorClass, PublicAPI tools) {
        ClipboardPage automationErrors = null;
        String errPageName = null;

        if (tools == null) {
            throw new IllegalArgumentException("PublicAPI is required");
        }

        // A blank code is rejected up front because it is later used as the message rule name for
        // the classification lookup.
        if (StringUtils.isBlank(errorCode)) {
            throw new IllegalArgumentException("Error Code is required");
        }

        if (errorPageParamName != null && !errorPageParamName.isEmpty()) {
            if (tools.getParameterPage() != null) {
                errPageName = tools.getParameterPage().getString(errorPageParamName);
            }
        }

        // If no page name can be found in that parameter, report the problem on the primary page
        if (errPageName == null || errPageName.isEmpty()) {
            String problem = "Could not determine page on which to add error : " + errorCode + ":" + errorMessage;
            ClipboardPage page = tools.getPrimaryPage();
            if (page != null) {
                page.addMessage(problem);
            }
            oLog.error(problem);
            return false;
        }
        // Check if the page exists with the given errPageName
        automationErrors = tools.findPage(errPageName);

        // The errors page is created on first use. Later errors reuse it and each one adds a
        // details entry.
        if (automationErrors == null) {
            // The page do not exists, so we need to create
            automationErrors = tools.createPage(CODE_AUTOMATION_ERRORS, errPageName);
        }
        // Adding the error classification and also save the error in the pyErrorDetails page.
        AutomationUtils.addErrorClassification(tools, automationErrors, errorCode, errorClass);
        // addErrorClassification runs before this line, so the classification on the errors page
        // is always set before the details entry is written.
        ClipboardPage details = automationErrors.getProperty(PY_ERROR_DETAILS).getPageValue(-1);
        details.putString(PY_MESSAGE, errorMessage);
        details.putString("pyMessageClass", errorClass);
        return true;
    }


    /**
     * This method is used to add an Java exception stack trace to the pyStackTrace property of the provided page.
     *
     * @param errorPage the page within which the stack trace must be added.
     * @param ex        the Java exception representing the error.
     */
    public static void addExceptionStackTraceToPyStackTrace(ClipboardPage errorPage, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace, including any causes, is written as one string into pyStackTrace
        // and replaces any previous value.
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();
        errorPage.putString(PY_STACK_TRACE, stackTrace);
    }

    /**
     * This method is used when an error page of class Code-Automation-Errors is expected to be modified after a call execution.
     * It checks if specific pyErrorClassification exists.
     *
     * @param tools         PublicAPI's runtime.
     * @param errorPage     clipboard page containing the automation errors.
     * @param pyErrorCode   the pyErrorClassification entry we expect to be present.
     * @param pyMessage     the message you want to show related to that pyErrorClassification.
     * @return true or false depending on the tasks performed within the method.
     */
    public static boolean ensureAutomationErrorIsPresent(PublicAPI tools, ClipboardPage errorPage, String pyErrorCode, String pyMessage) {
        if (errorPage == null) {
            throw new IllegalArgumentException("errorPage must be provided");
        }

        if (pyErrorCode == null || pyErrorCode.isEmpty()) {
            throw new IllegalArgumentException("pyErrorCode must be provided");
        }

        String current = errorPage.getString(PY_ERROR_CLASSIFICATION);

        // If the classification is already present, nothing is added and true is returned. A false
        // result means the classification had to be added here.
        if (pyErrorCode.equals(current)) {
            return true;
        }

        // The classification is looked up against @baseclass rather than the automation's own
        // class.
        AutomationUtils.addErrorClassification(tools, errorPage, pyErrorCode, "@baseclass");

        if (pyMessage != null && !pyMessage.isEmpty()) {
            // The <append> index adds a new pyErrorDetails entry instead of overwriting an
            // existing one.
            errorPage.putString(".pyErrorDetails(<append>).pyMessage", pyMessage);
        }
        return false;
    }
    /**
     * Tell the runtime to run a rule in the sandbox
     * @param runtime The current runtime.
     */
    public static void execute(com.lanritec.platform.executionengine.runtime.Runtime runtime, RuleHandle ruleHandle, ClipboardPage stepPage, ParameterPage params, Aspect aspect, List<String> pagesToBeMadeAvailable) {
        // Each listed name is resolved through the parameter page, so the dispatcher receives page
        // names rather than parameter names.
        runtime.get(RuleDispatcher.class).executeRuleInSandbox(ruleHandle, stepPage, params, aspect,
                pagesToBeMadeAvailable.stream().map(params::getString).collect(Collectors.toList()));
    }

    public static String getCleanedErrorCode(String errorCode) {
        // A null code is turned into an empty string so callers can always work with a non-null
        // result.
        if(errorCode == null) {
            return "";
        }
        String current = errorCode.trim();
        // Only the first whitespace character matters; the input is trimmed first, so a match is
        // never at index 0 unless the trimmed string is empty. For example, "  E01 some text "
        // becomes "E01".
        Matcher m = Pattern.compile("\\s").matcher(current);
        if (m.find()) {
            int ws = m.start();
            // A match at index 0 is only possible for an all-whitespace input. Trimming has
            // already made that empty, so this guard keeps the trimmed value as it is.
            if (ws > 0) {
                current = current.substring(0, ws);
            }
        }
        
        return current;
    }
    
    /**
     * Copies any passed in page list to enterprise super-class pxResults
     * returns pagename for the pagelist
     * 
     * @param tools PublicAPI
     * @return pageName
     */

    public static String copyPageListParam(PublicAPI tools, String pageListToCopy) {

        // The generated page is of Code-Pega-List and is looked up again by the name returned
        // here.
        String pageName = Utils.generateOutputPages(tools, pageListToCopy, "Code-Pega-List");

        ClipboardPage dynamicEnterpriseClass = tools.findPage(pageName);

        ClipboardProperty pxResults = dynamicEnterpriseClass.getProperty("pxResults");

        ParameterPage parameterPage = tools.getParameterPage();
        ClipboardProperty source = parameterPage.getPageList(pageListToCopy);
        // When there is no source page list, pxResults is left as generated and the page name is
        // still returned.
        if (source != null) {
            pxResults.setValue(source);
        }

        return pageName;

    }

    /**
     * Get the Error Classification for a given Message classification
     * @param tools PublicApi's runtime.
     * @param ruleMessageName Message name
     * @param className Class name
     * @return Message error classification
     */
    public static String getErrorClassification(PublicAPI tools, String ruleMessageName, String className) {
        String errorClassification;
        try {
            ClipboardPage messageRule = getMessageRulePage(tools, ruleMessageName, className);
            errorClassification = messageRule.getString(PY_ERROR_CLASSIFICATION);
        } catch (DatabaseException dbe) {
            // Database failures while reading the message rule are rethrown as an unchecked
            // execution error.
            throw new PegaEmailException(PegaEmailError.EXECUTION_ERROR, dbe.getMessage());
        }
        return errorClassification;
    }

    /**
     * Add the Error Classification and its temporary translation into the pyAutomationErrors
     * property.
     * @param tools PublicAPI's runtime
     * @param pyAutomationErrors Page where the Error Classification property lies
     * @param ruleMessageName Message name
     * @param className Class Name
     */
    public static void addErrorClassification(PublicAPI tools, ClipboardPage pyAutomationErrors, String ruleMessageName,
            String className) {
        String errorClassification = getErrorClassification(tools, ruleMessageName, className);
        pyAutomationErrors.putString(PY_ERROR_CLASSIFICATION, errorClassification);
        // The localized text is taken from the classification value, so it follows whatever the
        // message rule defines.
        pyAutomationErrors.putString(CLASSIFICATION_LOCALIZED_VALUE,
                tools.getLocalizedTextForString(PY_ERROR_CLASSIFICATION, errorClassification));
    }

    private static ClipboardPage getMessageRulePage(PublicAPI tools, String messageName, String className)
            throws DatabaseException {
        // The keys identify the Rule-Message instance by message name and class for the database
        // open.
        ParameterPage paramPage = new ParameterPage();
        paramPage.putString("pxObjClass", "Rule-Message");
        paramPage.putString("pyMessageName", messageName);
        paramPage.putString("pyClassName", className);
        // The false argument is passed to open as given; the returned page is used as a read of
        // the rule.
        return tools.getDatabase().open(paramPage, false);
    }
}
