package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * SystemStateDTO Data transfer object for System State DTO
 * It delivers system state details via REST
 */
public class SystemStateDTO implements Serializable{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = -5102899675741415570L;

    String state;

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

}
