/*
 * Packages the JSON of one static system page into the offline package. It builds an
 * Embed-OfflinePackedItem page in category SYSTEMPAGE that carries the JSON, the key and the class
 * name, then appends it to the pyOfflineItems list of the OfflinePackage page. canProcess reports
 * whether both inputs are set, and packageComponent uses insID without a null check.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.InsID;

public class StaticSystemPagePropertyPackager extends BaseComponentPackager {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String CATEGORY = "SYSTEMPAGE";
    private final String jsonString;
    private final InsID insID;


    public StaticSystemPagePropertyPackager(InsID insID, String jsonString) {
        super();
        this.jsonString = jsonString;
        this.insID = insID;
    }

    public StaticSystemPagePropertyPackager(IPRThread thread, InsID insID, String jsonString) {
        super(thread);
        this.jsonString = jsonString;
        this.insID = insID;
    }

    @Override
    public String getKey() {
        return insID.toString();
    }

    @Override
    public String getKeyWithCategory() {
        // For example, an id whose toString gives "X" yields "SYSTEMPAGE!X".
        return CATEGORY + "!" + getKey();
    }

    @Override
    public boolean canProcess() {
        return jsonString != null && insID != null;
    }

    @Override
    public void packageComponent() {
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");

        offlineItemPage.putString("pyCategory", CATEGORY);
        offlineItemPage.putString("pyData", this.jsonString);
        offlineItemPage.putString("pyKey", getKey());
        offlineItemPage.putString("pyClassName", this.insID.getClassName());
        offlineItemPage.putString("pySIIP", "");
        // Every item is written as an add, with an empty pySIIP.
        offlineItemPage.putString("pyOperation", "add");

        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // <APPEND> adds a new element at the end of the list. The OfflinePackage page must already
        // be on the clipboard, because the result of findPage is used directly.
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
    }
}
