package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Create, update, delete and edit operations on Web Channels, plus dynamic navigation changes.
 * Most operations can throw DatabaseException.
 */
public interface IWebChannel
{
	/**
	 * Deletes a Web Channel with the passed parameters.
	 * @param api - current PublicAPI
	 * @param channelId - channel Id
	 */
	void deleteWebChannel(PublicAPI api, String channelId, String keepPz) throws DatabaseException;
	
	/**
	 * Creates a new Web Channel with the passed params
	 * @param api - current PublicAPI
	 * @param portal - portal page
	 * @param menu - Menu page
	 * @param others = other data need to create a channel
	 * @param sourcePage - optional source or Template page 
	 */
	void createWebChannel(PublicAPI api, ClipboardPage portal, ClipboardPage menu, ClipboardPage others, String sourcePage) throws Exception;
	
	/**
	 * Updates an existing  Web Channel with the passed params
	 * @param api - current PublicAPI
	 * @param portal - portal page
	 * @param menu - Menu page
	 * @param others = other data need to create a channel
	 * @param sourcePage - optional source or Template page 
	 */
	void updateWebChannel(PublicAPI api, ClipboardPage portal, ClipboardPage menu, ClipboardPage others, String sourcePage) throws Exception;
	
	/**
	 * Opens a Web Channel for editing in Designer
	 * @param api - current PublicAPI
	 * @param channelId - channel Id
	 */
	void openWebChannelForEdit(PublicAPI api, String channelId) throws DatabaseException;
	
	/**
     * Remove a Page from Dynamic Nav.
     * @param api
     * @param channelId
     * @param navigationParent
     * @param pageId
     */
	void removePageFromDynamicNavigation(PublicAPI api, String channelId, String navigationParent, String pageId) throws DatabaseException;
	
}
