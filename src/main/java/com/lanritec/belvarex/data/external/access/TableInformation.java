package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.Collection;

/**
 * TableInformation describes the columns of a database table.
 */
public interface TableInformation
{
    /** Revision info. */
    public static final String VERSION = ModuleVersion.register("$Id: TableInformation.java 121116 2015-01-20 11:30:29Z PatSample $");

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public DatabaseTableKey getName();

    /**
     * Checks for stream.
     * 
     * @return true, if successful
     */
    public boolean hasStream();
    
    /**
     * Checks for deleted column.
     * 
     * @return true, if successful
     */
    public boolean hasDeletedColumn();

    /**
     * Gets the column list.
     * 
     * @return the column list
     */
    public Collection<Column> getColumnList();

    /**
     * Gets the column.
     * 
     * @param columnName
     *            the column name
     * @return the column
     */
    public Column getColumn(String columnName);

    /**
     * Tells whether the table is external.
     */
    public boolean isExternal();
    
    /**
     * Stream type returned as an int code.
     */
    public int getStreamType();
    
    /**
     * View and table are separate queries.
     */
    public boolean isView();
    
    public boolean isTable();

    /**
     * Return the identifier case.
     * 
     * @return the identifier case
     */
    public IDatabaseInformation.IdentifierCase getIdentifierCase();
    
    /**
     * Returns the pub-package DatabaseInformation, written fully qualified to distinguish it from
     * IDatabaseInformation.
     */
    public com.lanritec.belvarex.pub.database.DatabaseInformation getDBInfo();

}
