/*
 * Static helpers with no state. One maps a rule class to the aspects it is assembled for and
 * returns null in every case that makes the type ineligible. The other writes a message to a class
 * log and, when one is given, to a priming log.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.List;

/**
 * Helpers shared by static assembly: which aspects a rule type is assembled for, and logging to
 * both a class log and the priming log.
 */
public final class SAHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: SAHelper.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(SAHelper.class);

    private SAHelper()
    {
    }

    /**
     * The aspects a rule type is assembled for, as the generator defines them for its class.
     *
     * @param aRuleType the rule class, such as Rule-Obj-Activity
     * @return the aspects, or null when the type is not a rule class or has no aspect, so it is not
     *         eligible for assembly
     */
    public static List<String> getAspectForRuleType(String aRuleType)
    {
        // A null or empty name is ineligible without touching the class data.
        if (aRuleType == null || aRuleType.length() == 0)
        {
            return null;
        }
        try
        {
            ClassDefinition def = PREngineProvider.getData().getClass(aRuleType);
            // A class that is missing, or that is not a rule class, is ineligible, so a data class
            // name gives null.
            if (def == null || !def.isRule())
            {
                return null;
            }
            List<String> aspects = PREngineProvider.getGen().getAspectsForClass(ThreadContainer.get(), def);
            // An empty list is turned into null so callers have only one ineligible case to test.
            return aspects == null || aspects.isEmpty() ? null : aspects;
        }
        catch (Exception e)
        {
            // Any lookup failure is logged and treated as ineligible instead of ending the run.
            oLog.warn("Unable to find the aspects of rule type " + aRuleType, e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Log a message to the given log and, when there is one, to the priming log.
     */
    public static void logMessage(LogHelper aLog, LogHelper aPrimingLog, boolean aIsError, String aMessage, Exception aException)
    {
        if (aIsError)
        {
            aLog.error(aMessage, aException);
            if (aPrimingLog != null)
            {
                aPrimingLog.error(aMessage, aException);
            }
        }
        else
        {
            // Non-error messages are logged with infoForced, and the exception argument is not
            // written.
            aLog.infoForced(aMessage);
            if (aPrimingLog != null)
            {
                aPrimingLog.infoForced(aMessage);
            }
        }
    }
}
