/*
 * Contract for an alert helper configured through an enable flag with an int threshold, a rule key
 * and an initial wall time taken from a thread; alert may throw IllegalStateException.
 */
package com.lanritec.belvarex.integration.engine.external;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public interface AlertsHelper
{
    static final String VERSION = ModuleVersion.register("$Id: AlertsHelper.java 134452 2015-04-29 05:08:52Z DevUserD $");

    public void alert(PRThread thread, LogHelper logger)
            throws IllegalStateException;

    public void setEnabled(boolean enabled, int threshold);

    public void setRuleKey(String insKey);

    public void setInitialWallTime(PRThread thread);
}
