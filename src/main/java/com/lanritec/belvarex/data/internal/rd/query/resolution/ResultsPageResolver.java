/*
 * Finds or creates the clipboard page that receives a report's results, then writes three
 * database-selection strings from the report's basic info onto it. The page is chosen in a fixed
 * order. Query-only mode always creates a fresh page. A found page is reused when it has the list
 * class. A plain name creates a new list page. A dotted name is created as a property of an
 * existing top-level page. Rejected cases log an error and throw ContentExecutionException with a
 * localized message.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.query.ContentExecutionException;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.SQLExecutorResultsCP;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Function;

/**
 * A resolver for resolving the Results page from a ReportContent. This may include a scenario where a structured results page name
 * is specified for a results page. This will be created and added to the clipboard.
 */
public class ResultsPageResolver implements Function<ReportContent, ClipboardPage> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The logger is keyed to SQLExecutorResultsCP, so these errors appear under that class's log
     * category.
     */
    private static final LogHelper oLog = new LogHelper(SQLExecutorResultsCP.class);

    /**
     * The thread supplies clipboard lookup, page creation, the class dictionary and localized
     * text.
     */
    private final PRThread thread;

    public ResultsPageResolver(PRThread thread){
        this.thread = thread;
    }

    /**
     * Resolves and applies database properties to the results page.
     * @param reportContent the results page specification
     * @return A fully set up results page if the specification was valid
     */
    @Override
    public ClipboardPage apply(ReportContent reportContent) {
        ClipboardPage resultsPage = resolvePage(reportContent);

        // Both booleans are stored as the strings "true" or "false".
        resultsPage.putString("pyUseReportsDatabase", String.valueOf(reportContent.getBasicInfo().isInputUseAlternateDB()));
        resultsPage.putString("pyForceUseStandardDB", String.valueOf(reportContent.getBasicInfo().isForceUseStandardDB()));
        resultsPage.putString("pyForceDBName", reportContent.getBasicInfo().getForcedDbName());

        return resultsPage;
    }

    /**
     * A null results page name fails with IllegalArgumentException before any lookup.
     */
    private ClipboardPage resolvePage(ReportContent reportContent) {
        String name = reportContent.getBasicInfo().getResultsPageName();
        Preconditions.checkArgument(name != null);

        // Query-only mode skips the lookup and class checks and always creates a page of class
        // Embed-ReportContent.
        if(reportContent.getBasicInfo().isQueryOnlyMode()){
            return thread.createPage("Embed-ReportContent", name);
        }

        ClipboardPage resultsPage = thread.getPublicAPI().findPage(name);

        // The position of the last dot; -1 marks a plain top-level name, so "A.B.C" splits into
        // "A.B" and "C".
        int index = name.lastIndexOf('.');

        // Existing page
        if((resultsPage != null && (index > -1 || !"".equals(resultsPage.getClassName())))){
            // Reached for a found page whose name is dotted or whose class is non-empty; any class
            // other than the list class is rejected. A found page with an empty class and no dot
            // skips this and gets a new list page below.
            if(!"Code-Pega-List".equals(resultsPage.getClassName())){
                logError(name, resultsPage.getClassName());
                throw new ContentExecutionException(getInvalidRCPageMessage());
            }
            return resultsPage;
        } else if(index == -1) {
            resultsPage = thread.createPage("Code-Pega-List", name);
            return resultsPage;
        }

        // Structured page case
        return resolveStructuredPage(name, index);
    }

    /**
     * Example: "Top.Results(2)" gives index 3. "Top" must exist, and the dictionary must map
     * property "Results(2)" on Top's class to the list class, or checkState throws. A page named
     * "Results" is created and stored under "Results(2)".
     */
    private ClipboardPage resolveStructuredPage(String name, int index) {
        ClipboardPage topPage = thread.getPublicAPI().findPage(name.substring(0, index));

        if(topPage == null){
            logError(name);
            throw new ContentExecutionException(getInvalidRCPageMessage());
        }

        // From here on, name holds only the property part after the last dot.
        name = name.substring(index + 1);
        String className = thread.getDictionary().getClassName(topPage.getClassName(), name);
        Preconditions.checkState("Code-Pega-List".equals(className));

        index = name.indexOf('(');
        String resultPageName = name;
        // A '(' at position 0 is not stripped, because the test is index > 0.
        if(index > 0){
            resultPageName = resultPageName.substring(0, index);
        }
        topPage.putPage(name, thread.createPage("Code-Pega-List", resultPageName));

        // Returns the page as read back from the top page under the full property name, not the
        // local created reference.
        return topPage.getPage(name);
    }

    /**
     * The one-argument overload passes null, which logs as "Class: null".
     */
    private void logError(String name, String resultsPageClass) {
        oLog.error("An invalid report content page is specified. Name: "+ name + ", Class: "+ resultsPageClass);
    }

    private void logError(String name) {
        logError(name, null);
    }

    private String getInvalidRCPageMessage() {
        // The thrown message text comes from the localized string lookup, not from the page name.
        return thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidReportContentPage");
    }
}
