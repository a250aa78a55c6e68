/*
 * Packages a report definition whose data the caller has already produced. packageComponent
 * appends an "add" item carrying that data and the class name to the OfflinePackage page, with an
 * embedded SIIP page built from the instance key. When the data sync cache already holds an entry
 * for that instance key, a "remove" item with the same key is appended before it. canProcess
 * requires the instance key, the class name and the report definition name all to be non-blank.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This implementation of the BaseComponentPackager is used for packaging
 * reportDefinition for OfflineDevice.
 */
public class ReportDefinitionPackager extends BaseComponentPackager {

    /**
     * version info for the release
     */
    @SuppressWarnings("unused")
	private final static String VERSION = ModuleVersion.register("$Id: ReportDefinitionPackager.java 142599 2015-07-02 09:24:42Z devuser2 $");
    
    /**
     * This public category labels both items and is also the category used for the data sync cache
     * lookup.
     */
    public static final String CATEGORY_REPORTDEFINITION = "reportdefinition";
    private String reportDefinitionName;
    private String className;
    private String data;
    private String pzInsKey;


    public ReportDefinitionPackager(String reportDefinitionName, String className, String pzInsKey, String data) {
        this.reportDefinitionName = reportDefinitionName;
        this.className = className;
        this.pzInsKey = pzInsKey;
        // The data string is stored as given and written unchanged into pyData.
        this.data = data;
        
    }

    @Override
    public void packageComponent() {
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // The cache is checked by pzInsKey, but the remove item it triggers is keyed by getKey,
        // the same as the add item.
        if(getPackageRuntime().getDataSyncCache().getItem(CATEGORY_REPORTDEFINITION, pzInsKey) != null)
        {
            ClipboardPage removeOperationPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOperationPage.putString("pyCategory",CATEGORY_REPORTDEFINITION);
            removeOperationPage.putString("pyKey",getKey());
            removeOperationPage.putString("pyOperation","remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOperationPage);    
        }
            
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", CATEGORY_REPORTDEFINITION);
        offlineItemPage.putString("pyData", data);
        offlineItemPage.putString("pyKey", getKey());
        offlineItemPage.putString("pyOperation", "add");
        offlineItemPage.putString("pyClassName", className);
        
        //Populate SIIP page
        ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();
        // The actual class and the update time both come from inherited helpers that read them out
        // of pzInsKey.
        siipPage.putString("pyActualClass", getClassNameFromInsKey(pzInsKey));
        siipPage.putString("pyCategory",CATEGORY_REPORTDEFINITION);
        siipPage.putString("pzInsKey",pzInsKey);
        siipPage.putString("pxObjClass","Embed-SIIP");
        siipPage.putString("pxUpdateDateTime ",getUpdateDateTimeFromInsKey(pzInsKey));
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);    
    }
    
    
	@Override
	public String getKey() {
		// For example, class "Data-Orders" and report "OpenItems" give "DATA-ORDERS!OPENITEMS".
		return (this.className + "!" + this.reportDefinitionName).toUpperCase();
	}

	@Override
	public String getKeyWithCategory() {
		return (CATEGORY_REPORTDEFINITION+"!"+getKey());
	}

	@Override
	public boolean canProcess() {
		// If any one of the three values is blank, the packager is skipped.
		if(!StringUtils.isBlank(pzInsKey) && !StringUtils.isBlank(className) && !StringUtils.isBlank(reportDefinitionName))
			return true;
		else
			return false;
	}

}
