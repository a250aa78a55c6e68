package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface is implemented by ExternalDatabase implementations that avoid producing
 * 'parallel' Java object models for data coming in from external databases.
 */
public interface VirtualPageList
{
	/** Revision info. */
	public static final String VERSION = ModuleVersion.register("$Id: VirtualPageList.java 91389 2014-05-30 07:53:51Z SamPlaceholder $");

	/**
	 * Used to estimate the memory size of the list
	 * 
	 * @return the estimated size
	 */
	public int estimateDataSize();

	/**
	 * Used to get the row data as a list.
	 * 
	 * @param rowIndex
	 * 			index to get the data as a list from
	 * 
	 * @return the list of records as a row
	 */
	public List<Object> getRowAsList(int rowIndex);

	/**
	 * Used to get the row data as an array
	 * 
	 * @param rowIndex
	 * 			index to get the data as an array
	 * 
	 * @return the array of records as a row
	 */
	public Object[] getRow(int rowIndex);

	/**
	 * Used to get the size of the list
	 * 
	 * @return the size
	 */
	public int size();

	/**
	 * Used to get the column count in the list
	 * 
	 * @return the column count
	 */
	public int getColumnCount();

	/**
	 * Used to get the names of the columns as a list
	 * 
	 * @return the column names
	 */
	public List<String> getColumnNames();

	/**
	 * Invalidates the object, no more use allowed after this
	 */
	public void close();

	/**
	 * 
	 * 
	 * @param columnNames
	 * 			array of column names
	 * @param ascending
	 * 			array of flags stating the sort order
	 * @param aoGetters
	 * 			array of getter methods
	 * @return true or false
	 */
	public boolean sort(String columnNames[], boolean ascending[], Method aoGetters[]);

	/**
	 * 
	 * @param rowIndex
	 * 			index of the row to be removed
	 * 
	 * @return true or false
	 */
	public boolean remove(int rowIndex);

	/**
	 * 
	 * @param rowIndex
	 * 	index of row to update
	 * @param columnIndex
	 * 	index of column to update
	 * @param aValue
	 * 			value to set to
	 * @return true or false
	 */
	public boolean updateProperty(int rowIndex, int columnIndex, Object aValue);

	/**
	 * 
	 * @param rowData
	 * 	row data represented by a list
	 * @param columnIndex
	 * 	index of column to update
	 * @param aValue
	 * 	value to set to
	 * @return true or false
	 */
	public boolean updateProperty(List<Object> rowData, int columnIndex, Object aValue);

	/**
	 * Add columnName to the list of columns
	 * 
	 * @param columnName
	 * 			the column name to add
	 * 
	 * @return true or false
	 */
	public boolean addColumn(String columnName);

	/**
	 * 
	 * @param rowIndex
	 * 	index of row to add
	 * @param row
	 * Object containing the row
	 */
	public void addRow(int rowIndex, StringMap row);

	/**
	 * 
	 * @param rowIndex
	 * 	index of row to add
	 * @param row
	 * Object containing the row
	 * @param pageHandle
	 * 	the handle to the underlying page
	 */
	public void addRow(int rowIndex, StringMap row, String pageHandle);

	/**
	 * Adds the columns of the given row that are not yet known. Returns the list of unknown columns
	 */
	public Set<String> addUnknownColumnsFromPotentialRow(StringMap row);

	/**
	 * Returns the index of column
	 * 
	 * @param columnName
	 * 	name of the column
	 * 
	 * @return the index of the column
	 */
	public int getColumnIndex(String columnName);

	/**
	 * @param columnIndex
	 * 			the index of the column to return the name of 
	 * 
	 * @return the column name
	 */
	public String getColumnName(int columnIndex);

	/**
	 * Determines the index of a row in this page list.
	 * 
	 * @param row
	 * 			A list
	 * @return The row index, or -1 if not found.
	 */
	public int indexOf(List<Object> row);

	/**
	 * Clear all the messages added to `row'.
	 * 
	 * @param row
	 * 	row ref to clear all the messages from
	 */
	public void clearMessages(List<Object> row);

	/**
	 * 
	 * @param row
	 * 	row to set the message for
	 * @param message
	 * @param messageType
	 * 	the message type
	 */
	public void setMessages(List<Object> row, List message, int messageType);

	/**
	 * Return all the objects of message type `messageType' for `row'.
	 * 
	 * @param row
	 * 	return the messages for this row
	 * @param messageType
	 * 	type of message to return
	 * 
	 * @return the list of messages of a row
	 */
	public List getMessages(List<Object> row, int messageType);

	/**
	 * Reorders the rows.
	 */
	public void reorder(int fromIndex, int toIndex);

	/**
	 * Returns the Data For the Page List as Array of Objects. Used for display purposes.
	 * 
	 * @return list of each rows as list
	 */
	public List<List<Object>> getDataAsTable();

	/**
	 * Determines whether the pagelist has any messages.
	 */
	public boolean hasMessage();

	/**
	 * Used to get a map of the column names and index
	 * 
	 * @return the name and index list
	 */
	public Map<String, Integer> getColumnNamesAndIndex();

}
