/*
 * Opens a listing rule by class, rule class and name, and copies its conditions onto a
 * Code-Pega-List page for the same class. The database then lists that page, and the filled page
 * goes to a consumer. Subclasses only name the rule class. While copying, it notes the rulesets
 * that equality conditions select; callers read them with getRulesetsFilteredBy once run has
 * finished.
 */
package com.lanritec.belvarex.deploy.internal.export;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Lists the instances a listing rule (list view or report definition) of a class selects: its
 * conditions (pyCondition, Embed-WhenConditions) are applied to a list of the class, and the
 * results page (Code-Pega-List) is handed on. The rulesets its conditions filter on (pyRuleSet or
 * pyRuleSetName equal to a value) are kept, so that the inventory can be limited to them.
 */
abstract class RuleListProcessor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(RuleListProcessor.class);

    private final PRThread mThread;
    private final String mClassName;
    private final String mRuleName;
    /**
     * Filled only by run. It is sorted, and it keeps growing if run is called more than once.
     */
    private final Set<String> mRuleSets = new TreeSet<String>();

    RuleListProcessor(PRThread aThread, String aClassName, String aRuleName)
    {
        mThread = aThread;
        mClassName = aClassName;
        mRuleName = aRuleName;
    }

    /** The rule class of the listing rule. */
    protected abstract String getRuleClass();

    /**
     * Returns false when the rule is missing or the database fails. Otherwise it returns whatever
     * the consumer returns.
     */
    boolean run(Predicate<ClipboardPage> aConsumer)
    {
        try
        {
            ClipboardPage template = ClipboardPageFactory.acquire();
            template.putString("pxObjClass", getRuleClass());
            template.putString("pyClassName", mClassName);
            template.putString("pyRuleName", mRuleName);
            ClipboardPage rule = mThread.getDatabase().open(template, false);
            if (rule == null)
            {
                oLog.warnForced("No " + getRuleClass() + " " + mRuleName + " of class " + mClassName);
                return false;
            }
            ClipboardPage list = ClipboardPageFactory.acquire();
            list.putString("pxObjClass", "Code-Pega-List");
            list.putString("pyObjClass", mClassName);
            list.putString("pyMaxRecords", "0");
            ClipboardProperty conditions = rule.getIfPresent("pyCondition");
            if (conditions != null)
            {
                // Clipboard lists are indexed from 1, so the loop runs from 1 to size inclusive.
                for (int i = 1; i <= conditions.size(); i++)
                {
                    ClipboardPage condition = conditions.getPageValue(i);
                    list.getProperty("pyCondition").add(condition);
                    String field = condition.getString("pyConditionFieldName");
                    // Only equality conditions count, with the field matched case-insensitively. A
                    // condition pyRuleSet = X adds X; one with another operator adds nothing.
                    if ("=".equals(condition.getString("pyConditionOperation"))
                            && ("pyRuleSet".equalsIgnoreCase(field) || "pyRuleSetName".equalsIgnoreCase(field)))
                        mRuleSets.add(condition.getString("pyConditionValue1"));
                }
            }
            mThread.getDatabase().list(list, true);
            return aConsumer.test(list);
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to list the instances of " + getRuleClass() + " " + mRuleName + " of " + mClassName, e);
            return false;
        }
    }

    /**
     * Returns the live set, not a copy. It is empty until run has copied conditions.
     */
    public Set<String> getRulesetsFilteredBy()
    {
        return mRuleSets;
    }
}
