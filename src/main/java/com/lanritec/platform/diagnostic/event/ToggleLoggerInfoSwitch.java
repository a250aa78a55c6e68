/*
 * ToggleSwitch whose state follows a LogHelper's info level, read on every isOn call rather than
 * stored.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class ToggleLoggerInfoSwitch implements ToggleSwitch, Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3717336541058559659L;

    /**
     * Transient, so it is not written on serialization, and a deserialized switch holds null here.
     */
    private final transient LogHelper logHelper;

    public ToggleLoggerInfoSwitch(LogHelper aLogHelper)
    {
        logHelper = aLogHelper;
    }

    @Override
    public Boolean isOn()
    {
        return logHelper.isInfoEnabled();
    }
}
