package com.lanritec.belvarex.priv.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceDistributedRecordProcessor;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import java.util.List;

/**
 * Interface PresenceDataGrid is the API through which PresenceRecords are mediated.
 * This api provides access to data grid cache for the purposes of reading documents,
 * querying documents and updating documents.
 */
public interface PresenceDataGrid {

  static final String COPYRIGHT = "Copyright (c) 2016  Example Software Corp.";
  /**
   * Interface fields are implicitly public, static and final, so these constants are visible to
   * every implementer.
   */
  static final String VERSION = ModuleVersion.register("$Id: PresenceDataGrid.java 0 2019-10-10 14:59:48Z - $");

  /**
   * This method can be used to query the presence grid.
   * 
   * @param className Indicates the attribute that contains type information.
   * @param fields Indicates the attributes to get in a query.
   * @param selector Indicates the search criteria.
   * @return List of query results.
   */
  List<? extends PresenceRecord> query(String className, String[] fields, String selector);
  
  /**
   * This method can be used to read a presence record from the grid.
   * 
   * @param typeClassName The class name of the type that's to be fetched
   * @param classAttribute The name of the attribute that holds class name information
   * @param keyValue The key of the item that's to be fetched
   * @return The fetched record
   */
   <T extends PresenceRecord> T getPresenceRecord(String typeClassName, String classAttribute, String keyValue);
  
   
   /**
    * DeletePresenceRecord is a core function used for deleting a record from the data store.
    * @param className the name of the record class.
    * @param keyValue the key assigned for this record.
    * @return the deleted presence record.
    */
    <T extends PresenceRecord> T deletePresenceRecord(String className, String keyValue);

	/**
	 * ReplaceDocument is a core function used for replacing the contents of a document in the data store.
	 * 
	 * @param typeClassName
	 *            The class name of the type that's to be replaced
	 * @param classAttribute
	 *            The name of the attribute that holds class name information
	 * @param keyValue
	 *            The key of the item that's to be replaced
	 * @param replaceProcessor
	 *            The processor used to do the replacement.
	 * @return <code>true</code> if the replacement was successful
	 */
  boolean replace(String typeClassName, String classAttribute, String keyValue, PresenceDistributedRecordProcessor replaceProcessor);

  /**
   * Set the attributes of the supplied presence record for this data grid.
   * 
   * @param record the record to update
   */
  void setAttributes(PresenceRecord record);

  /**
   * Get the name of the cache implementing the contents of this grid.
   * 
   * @return String, the name of the cache for this grid.
   */
  String getCacheName();


}
