/*
 * Packages one system setting as an offline item. canProcess requires both key and value to be
 * non-null. packageComponent then appends a single add entry to the pyOfflineItems list of the
 * OfflinePackage page, with category SYSTEM-SETTING, the value as data and the uppercased key.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class SystemSettingPackager extends BaseComponentPackager {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String CATEGORY = "SYSTEM-SETTING";
	
	private final String key;
	private final String value;
	
	public SystemSettingPackager(final String key, final String value) {
		this.key = key;
		this.value = value;
	}
	
	public SystemSettingPackager(final IPRThread thread, final String key, final String value) {
		super(thread);
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String getKey() {
		// Uppercased, so keys that differ only in case give the same packed key; for example,
		// myKey becomes MYKEY.
		return this.key.toUpperCase();
	}
	
	@Override
	public String getKeyWithCategory() {
		return this.CATEGORY + "!" + this.getKey();
	}
	
	@Override
	public boolean canProcess() {
		// Checking the key here also keeps getKey from calling toUpperCase on null.
		return this.key != null && this.value != null;
	}

	@Override
	public void packageComponent() {
		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", this.CATEGORY);
		offlineItemPage.putString("pyData", this.value);
		offlineItemPage.putString("pyKey", this.getKey());
		offlineItemPage.putString("pyOperation", "add");
		
	    ClipboardPage offlinePackagePage =  getTools()
		          .findPage("OfflinePackage");
	    offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
	}
}
