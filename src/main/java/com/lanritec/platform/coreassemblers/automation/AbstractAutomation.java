/*
 * Runs an automation rule around a subclass's evaluate step and always hands back a parameter page
 * whose pyAutomationErrors entry names an errors page. main calls the activity and automation
 * prologs, then evaluateActivityAndEnsureParameterPageIsPopulated, then the epilogs in the reverse
 * order, and registers page cleanup in a finally block. The inner method either adds a missing
 * errors page name or, when the named page carries a pyErrorClassification, rebuilds the output
 * through generateParamPageWithOnlyValidErrors. Any exception from evaluate or from these checks
 * becomes an error entry: pyInvalidInputs for ValidationException, pyExecutionError with a stack
 * trace otherwise.
 */
package com.lanritec.platform.coreassemblers.automation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.Utils;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.runtime.Runtime;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;

public abstract class AbstractAutomation implements Rule<ParameterPage>
{
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: AbstractAutomation.java 0 2019-10-10 14:59:57Z - $");
    protected static final LogHelper oLog = new LogHelper(AbstractAutomation.class);
    /**
     * Passed to every prolog, epilog and step exception handler call; its insKey also tags the
     * debug log lines.
     */
    private final ActivityTraceInfo tracerInfo;

    protected AbstractAutomation(ActivityTraceInfo tracerInfo)
    {
        this.tracerInfo = tracerInfo;
    }

    @Override
    public ParameterPage main(Runtime runtime, ClipboardPage page, ParameterPage params)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Started running Automation rule, insKey=%s with parameter page" + params, this.tracerInfo.getInsKey());
        }

        PegaAPI pega = runtime.getPega();
        // Starts as null so that, if a prolog throws before evaluation, the automation epilog in
        // the finally block receives null.
        ParameterPage outputParamPage = null;
        try
        {
            pega.activityProlog(null, this.tracerInfo);
            pega.automationProlog(null, this.tracerInfo);
            outputParamPage = evaluateActivityAndEnsureParameterPageIsPopulated(runtime, page, params);
        }
        finally
        {
            // The epilogs run in the reverse order of the prologs, and page cleanup is registered
            // even when a prolog throws.
            pega.automationEpilog(null, this.tracerInfo, outputParamPage);
            pega.activityEpilog(null, this.tracerInfo);
            Utils.addPageCleanupToActivityList(runtime.getTools());
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Finished running Automation rule, insKe=%s  with returning parameter page " + outputParamPage, this.tracerInfo.getInsKey());
        }
        return outputParamPage;
    }

    private ParameterPage evaluateActivityAndEnsureParameterPageIsPopulated(Runtime runtime, ClipboardPage page, ParameterPage params)
    {
        ParameterPage outputParamPage;
        try
        {
            outputParamPage = evaluate(runtime, page, params);

            // If evaluate returns null, this call throws a NullPointerException, which the catch
            // below reports as pyExecutionError.
            String pyAutomationErrorsPageName = outputParamPage.getString("pyAutomationErrors");
            if ((pyAutomationErrorsPageName == null) || pyAutomationErrorsPageName.isEmpty())
            {
                //we want to ensure we always return the `pyAutomationErrors` page, put one in if rule hasn't.
                pyAutomationErrorsPageName = Utils.generateOutputPages(runtime.getTools(), "pyAutomationErrors", "Code-Automation-Errors");
                outputParamPage.putString("pyAutomationErrors", pyAutomationErrorsPageName);
            }
            else
            {
                ClipboardPage pyAutomationErrorsPage = runtime.getPega().findPageWithException(pyAutomationErrorsPageName);

                ClipboardProperty errorClassificationProperty = pyAutomationErrorsPage.getIfPresent("pyErrorClassification");
                // When no classification is set, the page returned by evaluate is kept as it is.
                if ((errorClassificationProperty != null) && !errorClassificationProperty.isEmpty())
                {
                    //exception info found in pyAutomationErrors subpage, will generate a new parameterpage from the subpage.
                    outputParamPage = generateParamPageWithOnlyValidErrors(runtime, pyAutomationErrorsPage);
                }
            }
        }
        catch (PRRuntimeError | Exception ex)
        {
            oLog.error("Exception", ex);

            // Passes the failure to the step exception handler as step "1" before building the
            // error output.
            runtime.getPega().activityStepExceptionHandler(ex, null, this.tracerInfo, "1");

            // A fresh page replaces anything evaluate produced, so the result holds only the
            // errors page name.
            outputParamPage = new ParameterPage();
            ClipboardPage errorPage = null;

            // Reuses the errors page named by the caller's pyAutomationErrors parameter when a
            // Code-Automation-Errors page by that name is found; otherwise a new one is generated.
            String errPageName = runtime.getTools().getParamValue("pyAutomationErrors");
            if (errPageName != null && !errPageName.isEmpty())
            {
                errorPage = runtime.getPega().findPage(errPageName, "Code-Automation-Errors");
            }

            if (errorPage == null)
            {
                errPageName = Utils.generateOutputPages(runtime.getTools(), "pyAutomationErrors", "Code-Automation-Errors");
                errorPage = runtime.getPega().findPage(errPageName, "Code-Automation-Errors");
            }

            String errorCodeToAdd;
            // A ValidationException is treated as bad input and gets no stack trace; any other
            // failure also gets its stack trace recorded on the errors page.
            if (ex instanceof ValidationException)
            {
                errorCodeToAdd = "pyInvalidInputs";
            }
            else
            {
                errorCodeToAdd = "pyExecutionError";
                AutomationUtils.addExceptionStackTraceToPyStackTrace(errorPage, ex);
            }
            AutomationUtils.ensureAutomationErrorIsPresent(runtime.getTools(), errorPage, errorCodeToAdd, runtime.getTools().getRuleMessage(errorCodeToAdd));
            outputParamPage.putString("pyAutomationErrors", errPageName);

        }

        return outputParamPage;
    }

    /**
     * Returns a new page holding only the errors page name, discarding the other outputs of
     * evaluate. For example, if the classification is "X" and "X" is not declared, a
     * pyInvalidErrorCode error is added whose message key is built from "pyInvalidErrorCode", a
     * tab and "X". A null page gives an empty result.
     */
    private ParameterPage generateParamPageWithOnlyValidErrors(Runtime runtime, ClipboardPage pyAutomationErrorsPage)
    {
        ParameterPage paramPageWithOnlyErrors = new ParameterPage();

        if (pyAutomationErrorsPage == null)
        {
            return paramPageWithOnlyErrors;
        }

        paramPageWithOnlyErrors.put("pyAutomationErrors", pyAutomationErrorsPage.getName());

        String originalCode = pyAutomationErrorsPage.getString("pyErrorClassification");
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Error code %s was set by implementation", originalCode);
        }

        String cleaned = originalCode;

        if (cleaned == null || cleaned.isEmpty()) {
            return paramPageWithOnlyErrors;
        }

        pyAutomationErrorsPage.putString("pyErrorClassification", cleaned);

        if (!isErrorCodeDeclared(cleaned))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Error code %s is not declared the error page, reverting to use pyInvalidErrorCode", cleaned);
            }
            AutomationUtils.ensureAutomationErrorIsPresent(runtime.getTools(), pyAutomationErrorsPage, "pyInvalidErrorCode", runtime.getTools().getRuleMessage(StringUtils.concat(0, "pyInvalidErrorCode\t", cleaned)));
        }

        return paramPageWithOnlyErrors;
    }

    /**
     * Returns true only when an entry returned by getErrorList has an error code exactly equal to
     * the given one; an empty list gives false.
     */
    protected boolean isErrorCodeDeclared(String errorCode)
    {
        return getErrorList().stream().anyMatch
                (
                        x -> x.getErrorCode().equals(errorCode)
                );
    }

    /**
     * Subclasses return the output parameter page, optionally naming a pyAutomationErrors page;
     * any exception they throw is caught and reported as described above.
     */
    protected abstract ParameterPage evaluate(Runtime runtime, ClipboardPage page, ParameterPage params);
}
