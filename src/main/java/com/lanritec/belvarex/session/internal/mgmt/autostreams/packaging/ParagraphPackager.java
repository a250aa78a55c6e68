/*
 * Appends an already rendered paragraph HTML stream to the offline package under the fixed
 * category "paragraph". On a delta sync, packageComponent first appends a remove item for the same
 * key and category and then the add item, so the remove comes before the add in pyOfflineItems.
 * canProcess rejects a blank key; getKey would fail on a null key.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class ParagraphPackager extends BaseComponentPackager
{
	static private final String VERSION = ModuleVersion.register("$Id: ParagraphPackager.java 181160 2016-03-11 06:45:02Z JaneDoe $");
	private static final LogHelper oLog = new LogHelper(ParagraphPackager.class);
	private String htmlStream;
	private String itemKey;
	private String itemCategory;
	private String insKey;
	
	public static final String CATEGORY = "paragraph";
	
	public ParagraphPackager(String paragraphKey, String htmlStream)
	{
		this.htmlStream = htmlStream;
		this.itemCategory = CATEGORY;
		this.itemKey = paragraphKey;
		// The two-argument constructor leaves insKey as an empty string, not null.
		this.insKey = "";
    }

	public ParagraphPackager(String paragraphKey, String htmlStream, String insKey)
	{
		this.htmlStream = htmlStream;
		this.itemCategory = CATEGORY;
		this.itemKey = paragraphKey;		
		this.insKey = insKey;
    }

	public void packageComponent()
	{
    	ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
    	// if it is DELTASYNC, add a remove operation also
    	if(getPackageRuntime().isDeltaSync())
    	{
			ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
			removeOfflineItemPage.putString("pyCategory", itemCategory);
			removeOfflineItemPage.putString("pyKey", getKey());
			removeOfflineItemPage.putString("pyOperation", "remove");
			offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
    	}
		ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", itemCategory);
		offlineItemPage.putString("pyData", htmlStream);
		offlineItemPage.putString("pyKey", getKey());
		offlineItemPage.putString("pyOperation", "add");
		
		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
	}
	
	public String getKey()
	{
		// Keys are uppercased in the package, so "myPara" becomes "MYPARA".
		return itemKey.toUpperCase();
	}
	
	public String getKeyWithCategory() 
	{
		// Uses the key as given, not uppercased, followed by the category, as in
		// "myPara!paragraph".
		return itemKey + "!" + itemCategory;
	}
	
	public boolean canProcess() 
	{
		if((StringUtils.isBlank(itemKey))){
			oLog.error("ENGINE API:"+"Parameters missing for paragraph packaging [" + itemKey + "]");
			return false;
		}
		return true;
	}
	
	/**
	 * Nothing to release, since the packager holds only strings.
	 */
	@Override	
	public void cleanup(){}

}
