/*
 * Indexes the client store of a package request in memory. populateCache walks the request's
 * pyClientStore list once and files each SIIP under its upper-cased category. getItems, getItem
 * and contains then answer by category and key until clearCache empties the index. Lookups
 * normalize the category the same way, so callers may pass it in any case.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the client already holds, as listed by the package request's .pyClientStore: one SIIP page
 * per item, grouped by its category (pyCategory, matched without case) and found by its key
 * (pyKey, or pzInsKey for work items). The interface names the category "timestamp".
 */
public class DataSyncCache implements IDataSyncCache {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String PY_CLIENTSTORE = "pyClientStore";

	/**
	 * Maps each category to its keys and each key to a SIIP; one SIIP can sit under two keys of
	 * its category.
	 */
	private final Map<String, Map<String, ClipboardPage>> items = new LinkedHashMap<>();

	@Override
	public void populateCache(ClipboardPage page) {
		ClipboardProperty store = page.getProperty(PY_CLIENTSTORE);
		for (Iterator it = store.iterator(); it.hasNext();) {
			ClipboardPage siip = ((ClipboardProperty) it.next()).getPageValue();
			String category = siip.getStringIfPresent("pyCategory");
			if (category == null) {
				continue;
			}
			Map<String, ClipboardPage> byKey = items.computeIfAbsent(norm(category), c -> new LinkedHashMap<>());
			String key = siip.getStringIfPresent("pyKey");
			String insKey = siip.getStringIfPresent("pzInsKey");
			// A SIIP with both a pyKey and a pzInsKey can be found by either. One with neither
			// still creates its category bucket but is stored under no key, so no method returns
			// it.
			if (key != null && key.length() > 0) {
				byKey.put(key, siip);
			}
			if (insKey != null && insKey.length() > 0) {
				byKey.put(insKey, siip);
			}
		}
	}

	@Override
	public List<ClipboardPage> getItems(String timestamp) {
		Map<String, ClipboardPage> byKey = items.get(norm(timestamp));
		if (byKey == null) {
			return Collections.emptyList();
		}
		List<ClipboardPage> result = new ArrayList<>();
		for (ClipboardPage siip : byKey.values()) {
			// Drops the second occurrence of a SIIP filed under both keys: a SIIP with pyKey A and
			// pzInsKey B is returned once, not twice. The check scans the list, so its cost grows
			// with the square of the category size.
			if (!result.contains(siip)) {
				result.add(siip);
			}
		}
		return result;
	}

	@Override
	public ClipboardPage getItem(String timestamp, String itemID) {
		Map<String, ClipboardPage> byKey = items.get(norm(timestamp));
		return byKey == null ? null : byKey.get(itemID);
	}

	@Override
	public boolean contains(String timestamp, String itemID) {
		return getItem(timestamp, itemID) != null;
	}

	@Override
	public void clearCache() {
		items.clear();
	}

	@Override
	public boolean isEmpty() {
		// True only when no category bucket exists; a bucket created for a SIIP without keys makes
		// this false.
		return items.isEmpty();
	}

	private static String norm(String category) {
		return category == null ? "" : category.toUpperCase(Locale.ROOT);
	}
}
