/*
 * Holds a database name and an int state value that are set once by the constructor and only read
 * afterwards, since no method in the class reassigns either field.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DatabaseStateToken {
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: DatabaseStateToken.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(DatabaseStateToken.class);

    // /////////////
    // Internals //
    // /////////////


    private String mPrimaryDatabaseName = null;
    /**
     * The null and -1 initializers are always replaced by the only constructor, so a token carries
     * exactly what the caller passed, including null or a negative value, with no validation.
     */
    private int mDatabaseStateValue = -1;

    // //////////////////////////////////////////////
    // Construction / initialization / reflection //
    // //////////////////////////////////////////////

    public DatabaseStateToken( String aName, int aValue ) {
        mPrimaryDatabaseName = aName;
        mDatabaseStateValue = aValue;
    }

    // ///////////////
    // Public API //
    // ///////////////

    public String getDatabaseName() {
        return mPrimaryDatabaseName;
    }

    public int getStateValue() {
        return mDatabaseStateValue;
    }
}
