package com.lanritec.platform.pegamanagement.loggermanagement;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when the current user lacks the privilege required for a logging operation.
 */
public class InsufficientPrivilegeException extends RuntimeException {
    /**
     * Registered at class load so this module's revision string is recorded with ModuleVersion.
     */
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: InsufficientPrivilegeException.java 62112 2018-04-04 09:07:58Z jdoe $");
    private static final long serialVersionUID = -8289605721059755640L;

    /**
     * Unchecked, so callers of the privilege-checked logging methods need not declare it.
     */
    public InsufficientPrivilegeException(String aMessage) {
        super(aMessage);
    }
}
