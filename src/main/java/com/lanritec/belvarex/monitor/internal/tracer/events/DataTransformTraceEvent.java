/*
 * Builds the trace event of a data transform step through the general TraceEvent constructor, then
 * replaces the activity name with the key name of the rule in use.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.monitor.internal.tracer.TraceEvent;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Trace event of a data transform (its begin and end and those of its actions). The parameter
 * page of the frame names the activity that runs the transform, so the event names the data
 * transform itself, taken from the rule in use.
 */
public class DataTransformTraceEvent extends TraceEvent
{
    public DataTransformTraceEvent(IExecutable aExecutable, int aActivityNumber, String aEventType, StringMap aLocalVars,
        RuleTraceInfo aRuleInUse, TracerSettings aSettings)
    {
        super(aExecutable, aActivityNumber, aEventType, aLocalVars, aRuleInUse, aSettings);
        // Without a rule in use, the activity name stays as the TraceEvent constructor set it.
        if (aRuleInUse != null)
        {
            // This overwrites the activity name the base constructor took from the frame.
            setActivityName(aRuleInUse.getKeyName());
        }
    }
}
