/*
 * Checked engine exception that prefixes the caller's message with a fixed note that a work
 * manager resource could not be referenced, and keeps the given cause.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.asynchbeans;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class PRWorkManagerNotSupportedException extends PRException {
    private static final String VERSION = ModuleVersion.register("$Id: PRWorkManagerNotSupportedException.java 16561 2011-11-02 14:00:45Z SamExample $");
    static final long serialVersionUID = 1605070119251920001L;

    public PRWorkManagerNotSupportedException(String aMessage, Throwable aCause) {
        super("Unable to reference Websphere AsyncBeans Work Manager resource: " + aMessage, aCause);
    }
}
