/*
 * Packages a prebuilt stream string as one offline item. canProcess rejects an empty key or
 * category and a null stream. packageComponent appends an add entry, preceded by a remove entry
 * under delta sync, to the pyOfflineItems list on the OfflinePackage page. getKeyWithCategory
 * joins the category and key with an exclamation mark.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Packages a simple stream under a given key and category.
 */ 
public class SimpleStreamPackager extends BaseComponentPackager {

   private final static String VERSION = ModuleVersion.register("$Id: SimpleStreamPackager.java 177839 2016-02-24 05:27:51Z devuser2 $");

   private String stream;
   private String key;
   private String category;
   private String className;

   /**
    * Values are stored without checks, and validation is deferred to canProcess.
    */
   public SimpleStreamPackager(String key, String category, String className, String stream) {
       this.key = key;
       this.category = category;
       this.stream = stream;
       this.className = className;
   }

    @Override
    public void packageComponent() {
        // The OfflinePackage page is looked up here, not created, so both entries go onto a page
        // that is already on the clipboard.
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");

        // Under delta sync a remove precedes every add so the client replaces any stored copy with
        // this key.
        if (getPackageRuntime().isDeltaSync()) {
            ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOfflineItemPage.putString("pyCategory", category);
            removeOfflineItemPage.putString("pyKey", getKey());
            removeOfflineItemPage.putString("pyOperation", "remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
        }
        
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", category);
        offlineItemPage.putString("pyData", stream);
        offlineItemPage.putString("pyKey", getKey());
        offlineItemPage.putString("pyOperation", "add");
        offlineItemPage.putString("pyClassName", className);
        // Because <APPEND> adds after existing entries, the remove entry queued above stays ahead
        // of this add.
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
    }


	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public String getKeyWithCategory() {
        // For example, category "section" and key "ABC" give "section!ABC".
        return category + "!" + getKey();
	}

	@Override
	public boolean canProcess() {
        // An empty stream is accepted; only a null stream is rejected.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(category) || stream == null) {
            // The message shows only key and category, so a rejection caused by a null stream logs
            // values that look valid.
            oLog.error("ENGINE API:Stream packaging failed key:category "+ key + ":"+category);
            return false;
        }
		return true;
	}
    
    
    
}
