/*
 * Looks up an operator record through one shared instance. getOperatorRecord builds a page of
 * class Data-Admin-Operator-ID that holds only the given ID under pyUserIdentifier. It hands that
 * page to the current thread's database to open, and returns the opened page, or null when the
 * database throws.
 */
package com.lanritec.belvarex.priv.application;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>Utility methods for use in conjunction with the {@link Application} interface.</p>
 */
public class ApplicationUtilsImpl implements ApplicationUtils
{
    // Our singleton instance
    private static final ApplicationUtilsImpl gInstance = new ApplicationUtilsImpl();
    
    // The Module Version
    public static final String VERSION =
        ModuleVersion.register ("$Id: " +
            "ApplicationUtilsImpl.java 0 2019-10-10 14:59:41Z -" +
            " $");

    /**
     * Property on the operator page that holds the operator's ID, which open reads from the page
     * it is given.
     */
    private static final String PY_USER_IDENTIFIER = "pyUserIdentifier";
    private static final String DATA_ADMIN_OPERATOR_ID = "Data-Admin-Operator-ID";

    /**
     * Return our singleton instance.
     * 
     * @return instance
     */
    public static ApplicationUtilsImpl getInstance ()
    {
        return gInstance;
    }

    /*  (non-Javadoc)
     * @see com.lanritec.belvarex.priv.application.ApplicationUtils#getOperatorRecord(java.lang.String, com.lanritec.belvarex.pub.runtime.PublicAPI)
     */
    public ClipboardPage getOperatorRecord (String operatorID, PublicAPI tools)
    {
        ClipboardPage operatorPage = tools.createPage(DATA_ADMIN_OPERATOR_ID, null);
        operatorPage.putString(PY_USER_IDENTIFIER, operatorID);
        try {
            // Keeps whatever page open returns, which need not be the page built above.
            operatorPage = tools.getThread().getDatabase().open(operatorPage, false);
        } catch (DatabaseException e) {
            // Callers see a DatabaseException only as a null result, with no cause attached.
            return null;
        }
        return  operatorPage;  
    }

}
