/*
 * Reads the alert state from the LogHelper on every isOn call, so the switch follows later changes
 * to it.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.LogHelper;

import java.io.Serializable;

/**
 * The switch is on exactly when alerts are enabled on the given LogHelper.
 */
public class ToggleLoggerAlertSwitch implements ToggleSwitch, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the LogHelper is not written when the switch is serialized.
     */
    private final transient LogHelper logHelper;

    public ToggleLoggerAlertSwitch(LogHelper aLogHelper)
    {
        logHelper = aLogHelper;
    }

    @Override
    public Boolean isOn()
    {
        return logHelper.isAlertEnabled();
    }
}
