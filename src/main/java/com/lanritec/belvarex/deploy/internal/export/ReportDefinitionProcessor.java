/*
 * A RuleListProcessor for Rule-Obj-Report-Definition rules, whose process takes a consumer of
 * ClipboardPage results.
 */
package com.lanritec.belvarex.deploy.internal.export;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Predicate;

/** Lists the instances a report definition of a class selects, for an export. */
public class ReportDefinitionProcessor extends RuleListProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Takes the report name first and passes it on as the rule name, in the parent's order:
     * thread, class, rule name.
     */
    public ReportDefinitionProcessor(String aReportName, String aClassName, PRThread aThread)
    {
        super(aThread, aClassName, aReportName);
    }

    @Override
    protected String getRuleClass()
    {
        return "Rule-Obj-Report-Definition";
    }

    /** Hands the results page (Code-Pega-List) to the consumer; false when the report could not run or the consumer failed. */
    public boolean process(Predicate<ClipboardPage> aConsumer)
    {
        // The consumer already takes ClipboardPage, so it is handed to run unchanged.
        return run(aConsumer);
    }
}
