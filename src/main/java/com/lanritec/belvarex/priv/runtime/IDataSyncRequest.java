package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

/**
 * Handle to the request for data synchronization
 * 
 */
public interface IDataSyncRequest {

	/**
	 * Objects of this class are significently simplfied JSON parameter pages,
	 * passed from external clients.
	 * 
	 * @return see desctiption of toClipboardPage() in PegaStreamAPI.
	 */
	ClipboardPage toClipboardPage();

	/**
	 * Checks if the request has clientStore blob attached.
	 * 
	 * @return true when clientstore blob attachment exist and false otherwise.
	 */
	boolean hasClientStoreContent();

	/**
	 * Total number of items that client has processed/sent
	 * 
	 * @return number of items that client has processed/sent
	 */
	Long getNumberOfItemsCompleted();

	/**
	 * Total number of JSON object characters that the client has processed/sent;
	 * Client needs to stringify the JSON object in order to correctly report this
	 * metric.
	 *
	 * @return number of JSON object characters that the client has processed/sent
	 */
	Long getNumberOfCharactersSaved();
	
	/**
	 * If tables are not defined with (@baseclass.tables.localKeys) the sync engine
	 * needs to know, for each table that was being processed, what was the last
	 * record fetched. It doesn't require the whole record; only the value of the
	 * “key properties” of this particular table
	 * 
	 * @return array of keys of last records fetched.
	 * 
	 */
	List<String> getKeysOfTheLastRecordSaved();

	/**
	 * Future use of the field, possibly to include table name and its published
	 * version
	 * 
	 * @return custom table metadata map
	 */
	Map getCustomTableMetadataMap();

	/**
	 * Contains "Version" property from JSON parameter page.
	 *
	 * @return "Version" property from JSON parameter page.
	 */
	Long getAccessGroupVersionTimestamp();

	/**
	 * Installation ID generated in (or passed to) DC011.GetInstallationID.
	 * retrieved via DC011.GetInstallationID
	 * 
	 * @return Installation ID;
	 */
	@Deprecated
	String getDeviceId();

}
