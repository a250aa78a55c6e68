package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

/**
 * Class for packaging requested dataPage
 */
public class DataPagePackager extends BaseComponentPackager {

    private static final String VERSION = ModuleVersion.register("$Id: DataPagePackager.java 190078 2016-04-29 13:52:50Z DevUserB $");
    private static final String PZ_HASH = "pzHash";

    public static final String[] COPYPROPS = { "pxObjClass", "pxResults", "pxResultCount", "pzPageNameBase", "pzPageToDisplay",
            "pyObjClass" };

    private static final String PY_IS_PARAM_DP = "pyIsParamDP";
    private static final String PY_SOURCE_PAGE = "pySourcePage";
    private static final String PY_SOURCE_TYPE = "pySourceType";
    private static final String CODE_PEGA_LIST = "Code-Pega-List";
    private static final String REPORT_DEFINITION = "Report Definition";

    private boolean forcePackage = false;
    private boolean isHashedDP = false;
    /** declared dataPage name */
    protected String dpName;
    /** Category of data page to be used to identify its presence in the cache. */
    public static final String CATEGORY = "datapage";
    /** Page on clipboard containing the data page*/
    ClipboardPage dPage;
    /**
     * Page prepped for packaging. This can differ from dPage if the source page is a read only page and the read only flag must be reset by doing a
     * json round trip
     */
    ClipboardPage pageToPackage;

    /**
     * DataPage Packager Constructor
     *
     * @param dpName dataPage
     */
    DataPagePackager(String dpName) {
        this(dpName, false);
    }

    DataPagePackager(String dpName, boolean forcePackage) {
        this.dpName = dpName;
        this.forcePackage = forcePackage;
    }

    DataPagePackager(IPRThread thread, String dpName) {
        super(thread);
        this.dpName = dpName;
    }

    /**
     * Check whether it is report definition bound datapage
     *
     * @return true if it is report definition bound datapage
     */
    protected boolean isReportDefinitionBoundDataPage() {
        // Only Code-Pega-List pages whose pySourcePage has pySourceType "Report Definition" count.
        // A missing source page means the page is not bound to a report definition.
        if (CODE_PEGA_LIST.equals(dPage.getString("pxObjClass"))) {
            ClipboardProperty sourcePage = dPage.getIfPresent(PY_SOURCE_PAGE);
            return sourcePage != null && REPORT_DEFINITION.equals(sourcePage.getProperty(PY_SOURCE_TYPE).getStringValue());
        }
        return false;
    }

    /**
     * @see com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager#packageComponent()
     */
    @Override
    public void packageComponent() {
        pageToPackage = this.dPage;

        PublicAPI tools = getTools();

        boolean isAssignList = OfflineUtils.getInstance().isAssignmentList(dPage);
        // Portal data is packaged only for a full sync
        if (!getPackageRuntime().isDeltaSync() && isAssignList) {
            PortalDataPackager pdp = new PortalDataPackager();
            pdp.packagePortalData(dpName, dPage);
        }

        String newHash = getNewHash(pageToPackage);
        String oldHash = getOldHash(this.dpName);
        // On a full sync getOldHash returns "", so any checksum counts as changed and the page is
        // always packaged.
        boolean isHashChanged = !oldHash.equals(newHash);

        if (isHashChanged || forcePackage) {
            if (isReportDefinitionBoundDataPage()) {
                // Create a temporary copy that can be modified
                copyRequiredPropsToPage();
            } else {
                // Read-only pages are copied through a JSON round trip so they can be modified
                if (pageToPackage.isReadOnly()) {
                    String json = getJSON(pageToPackage);
                    // The copy is created under the name "TempDataPageCopy", which is removed
                    // again further down once its JSON has been taken. A failed adopt is
                    // logged, the copy is removed and nothing is packaged for this page.
                    pageToPackage = getTools().createPage(pageToPackage.getString("pxObjClass"), "TempDataPageCopy");
                    try {
                        pageToPackage.adoptJSONObject(json);
                    } catch (Exception ex) {
                        oLog.error("Adopting the JSON page failed for datapage:" + this.dpName);
                        pageToPackage.removeFromClipboard();
                        pageToPackage = null;
                        return;
                    }
                }
            }
            if (isAssignList) {
                tools.findPage("OfflinePackage").putString("AssignmentPageName", this.dpName);
                AssignmentsFilter assignmentFilter = new AssignmentsFilter(pageToPackage);
                assignmentFilter.doFilter();
            }

            // The create time is blanked so a changing timestamp does not reach the client data.
            // This only happens when the property is present, so no new property is added.
            if (pageToPackage.getStringIfPresent("pxCreateDateTime") != null) {
                pageToPackage.putString("pxCreateDateTime", "");
            }
            StringMap keyMap = new HashStringMap();
            keyMap.putString("pxObjClass", "Rule-Declare-Pages");
            keyMap.putString("pyPageName", this.dpName);
            String insKey;
            try {
                // The instance key of the data page's Rule-Declare-Pages rule becomes the SIIP
                // key. On a lookup failure the error is logged and a RuntimeException with no
                // message is thrown.
                insKey = tools.getDatabase().findHandle(keyMap);
            } catch (Exception e) {
                oLog.error("ENGINE API:Data page packager - DB exception on handle access of DP " + this.dpName + " : "
                        + e.getMessage());
                throw new RuntimeException();
            }
            String data = this.getJSON(pageToPackage);
            if (null != tools.findPage("TempDataPageCopy")) {
                tools.findPage("TempDataPageCopy").removeFromClipboard();
            }

            // The reference is cleared because the temporary copy has just been removed from the
            // clipboard.
            pageToPackage = null;

            // The page checksum is passed as the hash, so this path skips the SHA-256 digest used
            // by the other populateOfflineItems overloads.
            populateOfflineItems(data, insKey, false, newHash);
        }
    }

    /**
     * This method does not do any filtering. It is used when the data is already available for packaging.
     *
     * @param stream serialized data
     * @param pzInsKey datapage instance key
     */
    protected void populateOfflineItems(String stream, String pzInsKey) {
        populateOfflineItems(stream, pzInsKey, false);
    }

    protected void populateOfflineItems(String stream, String pzInsKey, boolean isParamDP) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(stream.getBytes(StandardCharsets.UTF_8));
            // The hash is the SHA-256 digest as an unsigned hex number without leading zeros. If
            // SHA-256 is unavailable, String.hashCode is used instead, and that value never equals
            // a hex digest stored earlier.
            hash = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e){
            // Fall back to the string hash code
            hash = String.valueOf(stream.hashCode());
        }

        String oldHash = getOldHash(this.dpName);
        // An unchanged hash adds nothing to the package, so identical data already on the client
        // is not sent again.
        boolean isHashChanged = !oldHash.equals(hash);

        if (isHashChanged) {
            populateOfflineItems(stream, pzInsKey, isParamDP, hash);
        }

    }

    private void populateOfflineItems(String stream, String pzInsKey, boolean isParamDP, String hash) {
        // Get a handle to the offline package page
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // When an entry is already cached, a remove is appended ahead of the add so the client
        // replaces the item rather than keeping two copies.
        if (getPackageRuntime().getDataSyncCache().getItem(CATEGORY, this.dpName) != null) {
            ClipboardPage removeOperationPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            // Add DataPage category and name
            removeOperationPage.putString("pyCategory", CATEGORY);
            removeOperationPage.putString("pyKey", this.getKey());
            removeOperationPage.putString("pyOperation", "remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOperationPage);
        }
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        // Add DataPage category and name
        offlineItemPage.putString("pyCategory", CATEGORY);
        offlineItemPage.putString("pyData", stream);
        offlineItemPage.putString("pyKey", this.getKey());
        offlineItemPage.putString("pyOperation", "add");
        // Get handle to SIIP page
        ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();
        siipPage.putString("pyCategory", CATEGORY);
        siipPage.putString("pyActualClass", getClassNameFromInsKey(pzInsKey));
        siipPage.putString("pzInsKey", pzInsKey);
        siipPage.putString("pxObjClass", "Embed-SIIP");
        siipPage.putString("pxUpdateDateTime ", getUpdateDateTimeFromInsKey(pzInsKey));
        siipPage.putString("pyKey", this.getKey());

        if (isParamDP) {
            siipPage.putString(PY_IS_PARAM_DP, "true");
        }

        // Add new page to package
        siipPage.putString(PZ_HASH, hash);
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);

    }

    String getNewHash(ClipboardPage page) {

        // These volatile timestamps are left out of the checksum so that a reload alone does not
        // count as a change.
        IClipboardPageChangeIndicator indicator = ((PegaClipboardPage) page).getPageChangeIndicator();
        HashSet<String> set = new HashSet<>();
        set.add("pxQueryTimeStamp");
        set.add("pxCreateDateTime");
        set.add("pzLoadTime");

        // Exclude volatile props from the checksum
        indicator.setExcludeList(set);
        long pageChecksum = indicator.getCurrentChecksum();

        return String.valueOf(pageChecksum);
    }

    String getOldHash(String dataPageName) {

        // A stored hash is used only during a delta sync and only when the cache has an entry for
        // this data page. Otherwise "" is returned, which makes the page always repackaged.
        if (getPackageRuntime().isDeltaSync() && (getPackageRuntime().getDataSyncCache().getItem(CATEGORY, dataPageName) != null)) {
            ClipboardPage siipPage = getPackageRuntime().getDataSyncCache().getItem(CATEGORY, dataPageName);
            return siipPage.getString(PZ_HASH);
        }

        return "";
    }

    /**
     * Formats page as JSON representation
     *
     * @param page page on the clipboard
     * @return JSON str
     */
    protected String getJSON(ClipboardPage page) {

        StringMap options = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        options.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(), Boolean.toString(false));
        options.putString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString(), Boolean.toString(true));

        return ((PegaClipboardPage) page).getJSON(true, options);
    }

    /**
     * Copy required properties to a new page
     */
    private void copyRequiredPropsToPage() {
        // Only the COPYPROPS properties that exist on dPage are carried onto the temporary page.
        // Everything else on the report-bound page is left out.
        pageToPackage = getTools().createPage(dPage.getString("pxObjClass"), "TempDataPageCopy");
        for (String propName : COPYPROPS) {
            ClipboardProperty propRef = dPage.getIfPresent(propName);
            if (null != propRef) {
                pageToPackage.put(propRef);
            }
        }
    }

    /**
     * @see com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager#getKey()
     */
    @Override
    public String getKey() {
        return this.dpName;
    }

    /**
     * @see com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager#getKeyWithCategory()
     */
    @Override
    public String getKeyWithCategory() {
        return CATEGORY + "!" + this.getKey();
    }

    /**
     * @see com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.BaseComponentPackager#canProcess()
     */
    @Override
    public boolean canProcess() {

        // Hashed data pages are refused before the page lookup, so dPage stays unset for them.
        if (isHashedDP()) {
            return false;
        }

        this.dPage = getTools().findPage(dpName);
        if (null == dPage) {
            oLog.error("ENGINE API:Error finding datapage with name - " + dpName);
            return false;
        }

        return true;
    }

    boolean isHashedDP() {

        ClipboardPage siip = getPackageRuntime().getCacheManager().getDataSyncCache().getItem(CATEGORY, this.dpName);
        if (null != siip) {
            String pyIsHashedDP = siip.getString("pyIsHashedDP");
            // The flag is only ever set here and never cleared. Once a cache entry marks the page
            // as hashed, this instance keeps returning true even if the entry later disappears.
            isHashedDP = "true".equals(pyIsHashedDP);

        }
        return isHashedDP;

    }
}
