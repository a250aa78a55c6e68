package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * A component of PackageRuntime to package a page on the clipboard.
 */
public class ClipboardPagePackager extends BaseComponentPackager {

    private static final String VERSION = ModuleVersion.register("$Id: ClipboardPagePackager.java 142599 2015-07-02 09:24:42Z DevUserA $");

    private StringMapFactory stringMapFactory;

    /**
     * Page on the clipboard
     */
    private String contextPageRef;

    /**
     * Key of the cache entry
     */
    private String itemKey;

    /**
     * Category of the page to be packaged
     */
    private String itemCategory;

    /**
     * Clipboard page's InsKey
     */
    private String insKey;

    /**
     * Clipboard page's Update DateTime
     */
    private String updateDateTime;
    /**
     * Additional properties and embedded pages whose values we want to explicitly access
     * e.g. like "pxObjClass"
     */
    private List<String> propertiesToAccess;

    /**
     * Packager for a page on the clipboard
     * @param contextPageRef Page to be packaged
     * @param itemKey Key of the cache entry
     * @param itemCategory Category of the page
     * @param insKey Additional attribute in the SIIP meant for multiple pages with the same key
     * @param updateDateTime Additional attribute in the SIIP; read from the page when null
     * @param propertiesToAccess Additional properties and embedded pages whose values we want to explicitly access
     *                          e.g. like "pxObjClass"
     */
    public ClipboardPagePackager(String contextPageRef, String itemKey, String itemCategory, String insKey, String updateDateTime,
            List<String> propertiesToAccess, int minimumItemDataSizeThatRequiresCompression, int itemDataCompressionLevel) {
        // Binds the packager to the thread currently held by ThreadContainer, so this constructor
        // must run on the requestor thread that owns the clipboard.
        this((IPRThread) ThreadContainer.get(), ThreadLocalStringMapFactoryImpl.getFactory(), contextPageRef, itemKey, itemCategory, insKey,
                updateDateTime, propertiesToAccess, minimumItemDataSizeThatRequiresCompression, itemDataCompressionLevel);
    }

    /**
     * Package Creator
     * @param thread Current PR thread
     * @param stringMapFactory String Map factory
     * @param contextPageRef Page to be packaged
     * @param itemKey Key of the cache entry
     * @param itemCategory Category of the page
     * @param insKey Additional attribute in the SIIP meant for multiple pages with the same key
     * @param updateDateTime Additional attribute in the SIIP; read from the page when null
     * @param propertiesToAccess Additional properties and embedded pages whose values we want to explicitly access
     *                          e.g. like "pxObjClass"
     */
    public ClipboardPagePackager(IPRThread thread, StringMapFactory stringMapFactory, String contextPageRef, String itemKey,
            String itemCategory, String insKey, String updateDateTime, List<String> propertiesToAccess,
            int minimumItemDataSizeThatRequiresCompression, int itemDataCompressionLevel) {
        super(thread);
        this.stringMapFactory = stringMapFactory;
        this.contextPageRef = contextPageRef;
        this.itemKey = itemKey;
        this.itemCategory = itemCategory;
        this.insKey = insKey;
        // A null updateDateTime is read from the page when it is packaged, after canProcess has
        // checked that the page exists. The property name
        // keeps its trailing space, matching the key written to the SIIP page later.
        this.updateDateTime = updateDateTime;
        this.propertiesToAccess = propertiesToAccess;
        this.minimumItemDataSizeThatRequiresCompression = minimumItemDataSizeThatRequiresCompression;
        this.itemDataCompressionLevel = itemDataCompressionLevel;
    }

    @Override
    public void packageComponent() {

        ClipboardPage pageToPackage = getTools().findPage(this.contextPageRef);

        // Get current package page
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");

        // Create embed page to hold the package page
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");

        offlineItemPage.putString("pyCategory", itemCategory);

        // The JSON is built before pyKey and the SIIP fields are set, so those item fields are not
        // part of the packaged data.
        this.packageData(offlineItemPage, this.getPageJSON(pageToPackage));

        offlineItemPage.putString("pyKey", this.itemKey);

        // The key falls back in order: the key given, then the page's pzInsKey, then itemKey.
        // Because itemKey is non-blank after canProcess, insKey is never blank after this line.
        this.insKey = StringUtils.isBlank(this.insKey) ? pageToPackage.getString("pzInsKey") : this.insKey;
        this.insKey = StringUtils.isBlank(this.insKey) ? this.itemKey : this.insKey;

        // Get handle to SIIP page
        ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();
        siipPage.putString("pyCategory", this.itemCategory);
        siipPage.putString("pyActualClass", pageToPackage.getClassName());
        siipPage.putString("pzInsKey", this.insKey);

        siipPage.putString("pxObjClass", "Embed-SIIP");
        siipPage.putString("pxUpdateDateTime ", (updateDateTime != null) ? updateDateTime : pageToPackage.getString("pxUpdateDateTime "));

        // Remove the existing item on the client
        if (StringUtils.isNotBlank(this.insKey) && getPackageRuntime().getCacheManager().getDataSyncCache().contains(this.itemCategory, this.insKey)) {
            offlineItemPage.putString("pyOperation", "remove");
            // The same offlineItemPage is appended twice, with pyOperation changed in between. The
            // remove entry keeps "remove" only if putPage stores a copy of the page.
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
        }

        // Add new page to package
        offlineItemPage.putString("pyOperation", "add");
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
    }

    /**
     * @param page ClipboardPage object
     * @return JSON representing page
     */
    private String getPageJSON(ClipboardPage page) {
        /**
         * Access interesting properties/embedded pages that we want to include in the JSON as well
         */
        if (this.propertiesToAccess != null) {
            for (String propertyName : this.propertiesToAccess) {
                // Reading each listed property is done only for its side effect, so those
                // properties or embedded pages appear in the JSON built below. A null list skips
                // this step.
                page.getProperty(propertyName);
            }
        }

        StringMap options = stringMapFactory.acquire();
        // The options request unencoded output that keeps empty properties, so properties with
        // empty values still appear in the JSON.
        options.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(), Boolean.toString(false));
        options.putString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString(), Boolean.toString(true));
        return ((PegaClipboardPage) (page)).getJSON(true, options);
    }

    @Override
    public String getKey() {
        return this.itemKey;
    }

    @Override
    public String getKeyWithCategory() {
        // Cache identity is category and key joined by "!". For example, category "work" and key
        // "W-1" give "work!W-1".
        return this.itemCategory + "!" + this.itemKey;
    }

    @Override
    public boolean canProcess() {
        // Returns false, without throwing, when any required argument is blank or the page is
        // missing, so the caller can skip this component.
        if (StringUtils.isBlank(contextPageRef) || StringUtils.isBlank(itemKey) || StringUtils.isBlank(itemCategory)) {
            oLog.error("ENGINE API:Parameters missing from packaging clipboard page[" + contextPageRef + ", " + itemKey + ", " + itemCategory + "]");
            return false;
        }
        ClipboardPage clipboardPage = getTools().findPage(contextPageRef);
        if (clipboardPage == null) {
            oLog.error("ENGINE API:Cannot find page on the clipboard to package - " + contextPageRef);
            return false;
        }
        return true;
    }

}
