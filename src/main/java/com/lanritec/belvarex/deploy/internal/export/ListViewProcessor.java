/*
 * A RuleListProcessor for Rule-Obj-ListView rules, whose process accepts a consumer of plain
 * objects.
 */
package com.lanritec.belvarex.deploy.internal.export;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.function.Predicate;

/** Lists the instances a list view of a class selects, for an export. */
public class ListViewProcessor extends RuleListProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The list view name is passed to RuleListProcessor as its rule name.
     */
    public ListViewProcessor(PRThread aThread, String aClassName, String aListView)
    {
        super(aThread, aClassName, aListView);
    }

    @Override
    protected String getRuleClass()
    {
        return "Rule-Obj-ListView";
    }

    /** Hands the results page (Code-Pega-List) to the consumer; false when the list view could not run or the consumer failed. */
    public boolean process(Predicate<Object> aConsumer)
    {
        // The method reference adapts the Object predicate to the ClipboardPage predicate that run
        // expects; the consumer's answer becomes the result.
        return run(aConsumer::test);
    }
}
