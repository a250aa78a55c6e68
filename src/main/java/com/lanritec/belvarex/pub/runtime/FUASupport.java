package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

/**
 * FUA support interface for runtime rules.
 * @version  $Id: FUASupport.java,v 1.11 2007/03/01 20:32:57 Exp $
 */

public interface FUASupport
{
    String COPYRIGHT  = "Copyright (c) 2004  Example Corp.";
    String VERSION = "$Id: FUASupport.java,v 1.11 2007/03/01 20:32:57 bob Exp $";

    /**
     * The names of the rules this rule used, as an array.
     */
    public String[] getUsedRules();
    public boolean hasPersonal();
    public String getPersonal();
    /**
     * fuaInit and fuaDestroy are declared as a setup and teardown pair.
     */
    public void fuaInit();
    public void fuaDestroy();
    /**
     * Returns the class that this rule applies to.
     * @return the class that this rule applies to
     */
    public String getDefinitionAppliesToClass();

    /**
     * Returns the aspect of this rule.
     */
     public String getAspect();

    /**
     * Returns the trace information of the rule as resolved without a version qualifier.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion();

    /**
     * Marks this rule instance as transient (built for one use, not kept in the cache).
     */
    public void setTransient();
    public boolean isTransient();

    /**
     * The rules this rule depends on, for the assembly cache's invalidation checks.
     */
    public DependentRuleInfo[] getDependentRuleInfos();

}
