/*
 * Declares the toggle checks keyed by a caller string: an override-aware enabled check, and a load
 * call that returns a boolean.
 */
package com.lanritec.belvarex.exec.external.util.toggle;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ToggleManager
{
    public static final String VERSION = ModuleVersion.register("$Id: ToggleManager.java 207693 2016-08-11 23:17:59Z ChrisParker $");

    boolean isEnabled(String callerString, String toggleName, String operatorId, String accessGroup);

    boolean loadToggle(String callerString, String toggleName);

}
