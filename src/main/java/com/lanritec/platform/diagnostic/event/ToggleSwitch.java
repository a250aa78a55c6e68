package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 *  This class represents a toggle switch interface. E.g. @see ToggleLoggerInfoSwitch which is an
 *  implementation of ToggleSwitch
 *  and may be serializable if the LogHelper can be provided to a counterpart at the destination.
 */
public interface ToggleSwitch extends Serializable
{
    public static final String VERSION = ModuleVersion.register("$Id$");
    
    /**
     * The return type is a boxed Boolean, so implementations could return null. Callers unboxing
     * it should allow for that.
     */
    public Boolean isOn();
}
