package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * This interface accesses Data Services related session (thread) level state.
 * <p>
 *
 */
public interface PRDataThreadState
	extends PRThreadState
{
	public static final String VERSION = ModuleVersion.register("$Id: PRDataThreadState.java 92756 2014-06-10 09:49:58Z ChrisTaylor $");

	/**
	 * The value comes back as a string. Use getCircumstanceProperty for the property itself.
	 */
	public String getCircumstanceValue( String circumstanceName );
	public ClipboardProperty getCircumstanceProperty( String circumstanceName );

	public ChangedPropertyLists getChangeLists();

	/**
	 * Read view of the step change list.
	 */
	public Map getStepChangeList();
	/**
	 * Variant used when the caller intends to modify the list.
	 */
	public Map getStepChangeListForUpdate();

	/**
	 * Per-thread cache switch, paired with getCacheEnabled.
	 */
	public void setCacheEnabled(boolean trueOrFalse);
	public boolean getCacheEnabled();
	/**
	 * Overrides the date used for rule lookup on this thread. The getter returns what was set
	 * here.
	 */
	public void setRuleDateOverride(Date date);
	public Date getRuleDateOverride();

	public void setChangedPropertyLists( ChangedPropertyLists changedPropertyLists );
	public ChangedPropertyLists getChangedPropertyLists();

	/**
	 * Indicates if the current transaction is currently processing a set of deferred operations.
	 * Generally this will be done at the end of a transaction.  Examples of this would be index
	 * updates, DSM updates.  This will be set by a transact method after the set of thread requests, 
	 * if any, has been run.
	 */
	public boolean isProcessingDeferredOperations();
	/**
	 * Set by the transaction code around its deferred phase and cleared once that phase ends.
	 */
	public void setIsProcessingDeferredOperations(boolean v);
	
    /**
     * Per-thread switch for property info lookups.
     */
    public boolean getPropertyInfoLookupEnabled();
    public void setPropertyInfoLookupEnabled(boolean v);
    
    /**
     * Kept only for compatibility. The setter returns a boolean whose meaning the implementation
     * defines.
     */
    @Deprecated
    public boolean getJavaPageObjectGenerationEnabled();
    
    @Deprecated
    public boolean setJavaPageObjectGenerationEnabled(boolean b);

    /**
     * Sets a flag on the thread controlling whether DB table byte governers
     * are checked.  This flag is sure to get propagated from the interaction 
     * when passivating into the session and from the session while activating 
     * into the interaction object.
     * SystemSetting:  (belvarex/engine/data/size_limits/parse_db_tables, built-in default is true)
     * (byte governer check is made unless this flag was provided via great effort (Agents only))
     * @param v       true: byte governors checked
     *                false: byte governors NOT checked (unless this flag was provided via great effort (Agents only))
     */
    public void setIgnoreDBByteGovernor( boolean v );

    /**
     * Gets a flag on the thread controlling whether DB table byte governers
     * are checked.  This flag is sure to get propagated from the interaction 
     * when passivating into the session and from the session while activating 
     * into the interaction object.
     * SystemSetting:  (belvarex/engine/data/size_limits/parse_db_tables, built-in default is true)
     * (byte governer check is made unless this flag was provided via great effort (Agents only))
     * @return true: byte governors checked
     *                false: byte governors NOT checked (unless this flag was provided via great effort (Agents only))
     */
    public boolean isIgnoreDBByteGovernor();
	
    /**
     * Sets a flag on the thread to disable table creation during the current
     * transaction.  This flag is NOT propagated from the interaction to the
     * session when passivating and defaults to false in each newly activated
     * interaction.
     * 
     * @param v       true: table creation is disabled
     *                false: table creation allowed
     */
    public void setTableCreationDisabled( boolean v );
	
    /**
     * Gets a flag on the thread controlling whether DB table creation is disabled for
     * the current transaction.  This flag is NOT propagated from the interaction 
     * to the session when passivating and defaults to false in each newly activated
     * interaction.
     * 
     * @return true: table creation is disabled
     *                false: table creation allowed
     */
    public boolean isTableCreationDisabled();
    
    /**
     * Also declared on the requestor state. This is the thread-level view.
     */
    public DateFormat getDBDateFormat();
}
