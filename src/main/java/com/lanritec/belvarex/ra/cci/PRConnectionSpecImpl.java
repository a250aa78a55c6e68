/*
 * Holds a user name and password as plain mutable fields behind the PRRAConnectionSpec interface.
 */
package com.lanritec.belvarex.ra.cci;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAConnectionSpec;

/**
 * Connection spec carrying the user name and password that PRConnectionFactoryImpl passes on in
 * the connection request info.
 */
public class PRConnectionSpecImpl implements PRRAConnectionSpec {

    /**
     * Both fields start null and change only through the setters, which store the value as given
     * with no checks.
     */
    private String fieldUserName = null;

    private String fieldPassword = null;

    public PRConnectionSpecImpl() {
    }

    public void setUserName(String aUserName) {
        fieldUserName = aUserName;
    }

    public String getUserName() {
        return fieldUserName;
    }

    public void setPassword(String aPassword) {
        fieldPassword = aPassword;
    }

    public String getPassword() {
        return fieldPassword;
    }

}
