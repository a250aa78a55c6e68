/*
 * Declares a page replica that initialize fills from clipboard data, a refresh timestamp and a
 * list of keys. update refreshes it and clear empties it. Its content is read back as
 * IReplicatedPageData, either whole or narrowed by a negotiated id and, optionally, by property
 * names.
 */
package com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

public abstract interface IReplicatedPage {
	public static final String VERSION = ModuleVersion.register("$Id: IReplicatedPage.java 204329 2016-07-20 12:09:00Z AlexMorgan $");
	
	public abstract boolean isInitialized();
	
	public abstract DeclarativePageConstantsAPI.Scope getScope();
	
	public abstract long getRefreshTimestamp();
	
	/**
	 * Kept next to getRefreshTimestamp so that callers can compare the current refresh with the
	 * one before it.
	 */
	public abstract long getPreviousRefreshTimestamp();
	
	public abstract void initialize(ClipboardPage pageWithData, long refreshTimestamp, List<String> keys);
	
	public abstract void clear();
	
	public abstract void update(ClipboardPage pageWithData, long refreshTimestamp);
	
	public abstract IReplicatedPageData getData();

	public abstract IReplicatedPageData getData(Long negotiatedId);
	
	public abstract IReplicatedPageData getData(Long negotiatedId, String[] propertyNames);
}
