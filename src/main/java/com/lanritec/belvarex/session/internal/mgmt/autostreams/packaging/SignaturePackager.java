/*
 * Packages a signature's caller-supplied data as an offline item keyed by the given key, with an
 * embedded SIIP page that holds the instance key and the creation time. When the data sync cache
 * already contains the key under the signature category, the item page is appended once with
 * operation "remove". pyData and "add" are then set and the same page is appended again.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class SignaturePackager extends BaseComponentPackager {

    private final static String VERSION = ModuleVersion.register("$Id: SignaturePackager.java 185336 2016-04-04 09:05:12Z devuser2 $");
    public static final String CATEGORY = "signature";
    
    private String key;
    private String data;
    private String insKey;
    private String createdDateTime;

    /**
     * The key is used exactly as passed, with no upper-casing, unlike the class!name keys of the
     * other packagers.
     */
    public SignaturePackager(String key, String data, String insKey, String createdDateTime) {
        this.key = key;
        this.data = data;
        this.insKey = insKey;
        this.createdDateTime = createdDateTime;
    }

    @Override
    public void packageComponent() {
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");

        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", CATEGORY);
        offlineItemPage.putString("pyKey", getKey());

        //Populate SIIP page
        ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();
        // The actual class is left empty, and the creation time passed to the constructor serves
        // as the update time.
        siipPage.putString("pyActualClass", "");
        siipPage.putString("pyCategory",CATEGORY);
        siipPage.putString("pyKey",getKey());
        siipPage.putString("pzInsKey",insKey);
        siipPage.putString("pxObjClass","Embed-SIIP");
        siipPage.putString("pxUpdateDateTime ",createdDateTime);
        
        // The cache is queried by getKey, the same value that the item and the SIIP page carry.
        if(getPackageRuntime().getCacheManager().getDataSyncCache().contains(CATEGORY, getKey())) {
            offlineItemPage.putString("pyOperation", "remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
        }
        
        offlineItemPage.putString("pyData", data);
        offlineItemPage.putString("pyOperation", "add");
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);

    }
    
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getKeyWithCategory() {
		return (CATEGORY+"!"+getKey());
	}

	@Override
	public boolean canProcess() {
        // All three values are required; if any is blank, this logs them and the packager is
        // skipped.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(insKey) ||StringUtils.isBlank(createdDateTime)) {
            oLog.error("ENGINE API:Invalid data for packaging signature["+key +", " + insKey + ", "+ createdDateTime+"]");
            return false;
        }
		return true;
	}

}
