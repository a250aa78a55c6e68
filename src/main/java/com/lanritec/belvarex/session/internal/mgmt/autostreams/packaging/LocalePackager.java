/*
 * Packages a locale JSON string that is already built as one offline item, keyed by the locale
 * name under the category locale. canProcess rejects a blank name or blank data. packageComponent
 * then appends an Embed-OfflinePackedItem carrying the data unchanged to the OfflinePackage page.
 * Nothing else is left on the clipboard, so cleanup has nothing to undo.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class LocalePackager extends BaseComponentPackager {
	private static final String VERSION = ModuleVersion.register("$Id: LocalePackager.java 178479 2016-02-26 05:17:56Z TaylorBrooks $");

	public static final String CATEGORY = "locale";
	private String localeName;				//used as the item key
	private String dataJSON;
	//Key and category of the packaged item
	private String itemKey;
	private String itemCategory;
	
	public LocalePackager(String localeName, String dataJSON) {
		this.dataJSON = dataJSON;
		this.localeName = localeName;
		itemCategory = CATEGORY;
		itemKey = localeName;
	}
	
	@Override
	public void packageComponent() {
		String data = this.dataJSON;
		ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", itemCategory);
		offlineItemPage.putString("pyData", data);
		offlineItemPage.putString("pyKey", getKey());
		offlineItemPage.putString("pyOperation", "add");
		// The OfflinePackage page must already exist. Because the item is appended, calling
		// packageComponent twice adds two entries.
		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
	}
	
	@Override
	public String getKey() {
		return itemKey;
	}

	@Override
	public String getKeyWithCategory(){
		// Example: locale en_US gives locale!en_US. The name is used exactly as given, without
		// changing its case.
		return itemCategory + "!" + itemKey;
	}

	@Override
	public boolean canProcess() {
		if (StringUtils.isBlank(dataJSON) || StringUtils.isBlank(localeName)) {
			oLog.error("ENGINE API:Parameters missing from packaging clipboard page[" + localeName + ", " + dataJSON + "]");
			return false;
		}
		return true;
	}

	@Override
	public void cleanup() {
		// do nothing
	}

}
