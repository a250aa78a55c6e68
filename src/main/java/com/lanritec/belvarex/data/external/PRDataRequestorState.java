package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;

import java.text.DateFormat;

/**
 * This interface accesses Data Services related session (requestor) level state.
 * <p>
 *
 */
public interface PRDataRequestorState extends PRRequestorState
{
	/**
	 * Registers this interface's version tag with ModuleVersion when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: PRDataRequestorState.java 120785 2015-01-16 16:02:31Z AlexMorgan $");

	/**
	 * Sets a flag on the requestor controlling whether DB table byte governers
     * are checked.
     * SystemSetting:  (belvarex/engine/data/size_limits/parse_db_tables, built-in default is true)
     * (byte governer check is made unless this flag was provided via great effort (Agents only))
     * @param v       true: byte governors checked
	 *                false: byte governors NOT checked (unless this flag was provided via great effort (Agents only))
	 */
	public void setIgnoreDBByteGovernor( boolean v );

    /**
     * Gets a flag on the requestor controlling whether DB table byte governers
     * are checked.
     * SystemSetting:  (belvarex/engine/data/size_limits/parse_db_tables, built-in default is true)
     * (byte governer check is made unless this flag was provided via great effort (Agents only))
     * @return true: byte governors checked
     *                false: byte governors NOT checked (unless this flag was provided via great effort (Agents only))
     */
    public boolean isIgnoreDBByteGovernor();

    /**
     * Get a DateFormat instance for converting stored dates to/from the
     * appropriate date format based on the database type configured in the
     * application
     * @return a DateFormat instance in the timezone local to the database
     */
    public DateFormat getDBDateFormat();

    /**
     * Companion to getDBDateFormat for the database local date format.
     */
    public DateFormat getDBLocalDateFormat();

    /**
     * Implements a global mutual exclusion lock
     */
    public int getGlobalLockCount();

    /**
     * Implements a global mutual exclusion lock
     */
    public int incrementGlobalLockCount();

    /**
     * Implements a global mutual exclusion lock
     */
    public int decrementGlobalLockCount(int i);

    /**
     * Implements a global mutual exclusion lock
     */
    public void clearGlobalLockCount();

}
