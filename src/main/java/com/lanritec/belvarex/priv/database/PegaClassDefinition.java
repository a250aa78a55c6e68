package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Specialization of a ClassDefinition to include those operations in
 * particular that contain Pega specific code meant for Pega internal use only
 * <p> 
 * Operations included here must not have use for non-Pega purposes.
 *
 */
public interface PegaClassDefinition extends ClassDefinition
{
	/**
	 * Registered once when the interface is first loaded.
	 */
	final static String VERSION         = ModuleVersion.register("$Id: PegaClassDefinition.java 183787 2016-03-25 16:48:26Z DanaPrice $");
 
    /*
    * Returns an Iterator over included class names
    */
	public Iterator getAllChildrenIter();

    public
    boolean
    allowsLocking();
	
	public Collection<Column> getColumnsInTable() throws DatabaseException;

	public List<Column> getPrimaryKeys() throws DatabaseException;
	    
	/**
	 * @return Multitenant instance visibility setting for this table
	 */
	public MultitenantInstanceVisibility getMultitenantInstanceVisibility();

	/**
	 * Returns an int code for the database type; the meaning of each value is defined outside this
	 * interface.
	 */
	public int getDatabaseType() throws DatabaseException;
	
	/**
	 * Needs an explicit Database so the check can run against a connection other than the default.
	 */
	public boolean hasInstances(Database db) throws DatabaseException;

	public int getInstanceCount(Database db) throws DatabaseException;
	
	public boolean isStreamingEnabled() throws DatabaseException;
	
	/**
	 * Returns true if "Table Skip History Switch" for this class
	 * is set to blank.
	 * 
	 * @return Flag.
	 */
	public abstract boolean isSkipHistorySnapshotSettingBlank();

    /**
     * The enum constant names, not the display strings, are the stored form; toEnum parses the
     * names.
     */
    public enum MultitenantInstanceVisibility
    {
        TENANT_ONLY("Tenant Visible Only"),
        TENANT_CAN_OVERRIDE_SHARED("Tenant Overrideable"),
        TENANT_CANNOT_OVERRIDE_SHARED("Tenant Non-overrideable");

        private String displayValue;

        MultitenantInstanceVisibility(String text)
        {
            displayValue = text;
        }

        /**
         * Returns null for blank input and for any string that is not exactly a constant name,
         * since valueOf is case sensitive. For example, "TENANT_ONLY" maps to TENANT_ONLY, while
         * "Tenant Visible Only" maps to null.
         */
        public static MultitenantInstanceVisibility toEnum(String stringValue)
        {
            if (StringUtils.isBlank(stringValue))
                return null;

            // Any failure from valueOf is turned into a null result, so callers must handle null
            // and get no exception.
            try
            {
                return MultitenantInstanceVisibility.valueOf(stringValue);
            } catch (Throwable ex)
            {
                //swallow
            }

            return null;

        }

        /**
         * Text meant for display only; it is not accepted by toEnum.
         */
        public String getDisplayValue()
        {
            return displayValue;
        }
    }
}
