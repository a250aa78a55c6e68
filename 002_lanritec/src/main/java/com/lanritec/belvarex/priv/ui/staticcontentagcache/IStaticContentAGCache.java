package com.lanritec.belvarex.priv.ui.staticcontentagcache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;

/**
 * Cache keyed by string. Pages are stored with putClipboardPage, but get returns a list of
 * strings, so what is read back is not the page object that was put in.
 */
public interface IStaticContentAGCache {
	
  static final String VERSION = ModuleVersion.register("$Id: IStaticContentAGCache.java 0 2019-10-10 14:59:51Z - $");
	
	/**
	 * Saves a clipboard page into cache storage
	 * @param pgKey the cache storage key
	 * @param pgVal the clipboard page to be stored
	 */
	void putClipboardPage(String pgKey, ClipboardPage pgVal);
	
	/**
	 * Retrieves the cached content for a key
	 * @param pgKey the cache storage key
	 * @return list of strings held for the key
	 */
	ArrayList<String> get(String pgKey);
	
	/**
	 * Removes the clipboard page from the cache storage
	 * @param pgKey the cache storage key
	 * @return true if the clipboard page was removed
	 */
	boolean remove(String pgKey);
}
