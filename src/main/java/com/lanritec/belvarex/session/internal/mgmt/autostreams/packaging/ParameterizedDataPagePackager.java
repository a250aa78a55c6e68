/*
 * Packages the definition of a parameterized data page, read from its Rule-Declare-Pages record,
 * as a JSON offline item keyed by the record's pzInsKey. packageComponent copies selected
 * properties and the parameter list onto a temporary page named offline_ plus the page name. When
 * one of the page's data sources is a report definition, it also packages the loaded data page
 * instance from the clipboard as a hashed default data page, emitting remove items for matching
 * cached variants. It then either packages that page's report definition or records it with the
 * report definition recorder. When the getNewHash and getOldHash values match, packaging stops
 * early. dpName and the JSON, hash and offline item helpers come from DataPagePackager.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterizedDataPagePackager extends DataPagePackager
{
    private static final String VERSION = ModuleVersion.register("$Id: ParameterizedDataPagePackager.java 186639 2016-04-11 09:17:55Z JohnSmith $");
    private static final String RULE_DECLARE_PAGES = "Rule-Declare-Pages";
    private static final String PY_PAGENAME = "pyPageName";
    private static final String PY_PARAMETERS = "pyParameters";
    private static final String PY_SCOPE = "pyScope";
    private static final String PY_TYPE = "pyType";
    private static final String PY_CLASS_NAME = "pyClassName";
    private static final String PY_STRUCTURE = "pyStructure";
    private static final String PY_DATA_SOURCELIST = "pyDataSourceList";
    private static final String REPORT_DEFINITION = "ReportDefinition";
    private static final String PY_DECLAREPAGES_DATASOURCE = "pyDeclarePagesDataSource";
    private static final String PY_DEFAULT_DP_NAME = "pyDefaultDPName";
    private static final String PY_IS_HASHED_DP = "pyIsHashedDP";
    private static final String PZ_HASH = "pzHash";

    /**
     * This package-private constructor passes no thread to the superclass.
     */
    ParameterizedDataPagePackager(String dpName)
    {
        super(dpName);
    }

    /**
     * Constructor for packaging the parameterized (paraDp) data page with the given name.
     */
    public ParameterizedDataPagePackager(IPRThread thread, String dpName)
    {
        super(thread, dpName);
    }

    /**
     * Get the definition of the parameterized data page and add it to the offline package. For a paraDp with RD as
     * datasource, also package its default data page and report definition.
     */
    @Override
    public void packageComponent()
    {
        StringMap keyMap = new HashStringMap();
        keyMap.putString("pxObjClass", RULE_DECLARE_PAGES);
        keyMap.putString(PY_PAGENAME, dpName);
        ClipboardPage dataPage = null;
        try
        {
            dataPage = getTools().getDatabase().open(keyMap, false);
        }
        catch(DatabaseException e)
        {
            // A lookup failure is only logged; dataPage stays null and the null check below ends
            // packaging.
            oLog.error("ENGINE API:"+"Error opening DP from DB for inputsDP Name : " + dpName + e);
        }

        if(dataPage == null)
        {
            oLog.error("ENGINE API:"+"Did not find DP from DB for inputsDP Name : " + dpName);
            return;
        }
        // The copy uses the rule's own class, and only the listed properties are copied, not the
        // whole record.
        ClipboardPage parameterizeDPPackage = getTools().createPage(dataPage.getString("pxObjClass"), "offline_" + dpName);
        parameterizeDPPackage.put(dataPage.getProperty(PY_STRUCTURE));
        parameterizeDPPackage.put(dataPage.getProperty(PY_CLASS_NAME));
        parameterizeDPPackage.put(dataPage.getProperty(PY_TYPE));
        parameterizeDPPackage.put(dataPage.getProperty(PY_SCOPE));
        parameterizeDPPackage.put(dataPage.getProperty(PY_DATA_SOURCELIST));
        ClipboardProperty parametersProp = parameterizeDPPackage.getProperty(PY_PARAMETERS);

        ClipboardProperty parametersPropItems = dataPage.getProperty(PY_PARAMETERS);
        // Each entry of the rule's pyParameters list is a page property, and its page is added to
        // the new page's list in the same order.
        for(Object parametersPropItem : parametersPropItems)
        {
            ClipboardProperty parmItem = (ClipboardProperty) parametersPropItem;
            ClipboardPage offPage = parmItem.getPageValue();
            parametersProp.add(offPage);
        }

        if(isRDBoundDataPage(dataPage))
        {
            // The loaded instance is looked up on the clipboard by the data page name, and its
            // JSON, not the rule's, becomes the default page data.
            ClipboardPage rdBoundDataPage = getTools().findPage(dpName);
            String paramDpName = rdBoundDataPage.getName();
            String newHash = getNewHash(rdBoundDataPage);
            String oldHash = getOldHash(paramDpName);

            // Matching hashes end the method here, before the definition is packaged, so neither
            // the default data page nor the definition item is appended.
            if(oldHash.equals(newHash))
            {
                return;
            }

            // The definition points at the default data page by the clipboard page's own name.
            parameterizeDPPackage.getProperty(PY_DEFAULT_DP_NAME).setValue(paramDpName);
            removeCachedDataPages();
            ClipboardPage rdBoundDataPage_temp = getTools().createPage("", "rdBoundDataPage_temp");
            rdBoundDataPage_temp.putAll(rdBoundDataPage);

            // Remove this property, since it's dynamic dateTime of DataPage creation
            rdBoundDataPage_temp.getProperty(".pxQueryTimeStamp").removeFromClipboard();
            // Swaps the upper-case page name inside the rule key for the upper-case default page
            // name. String.replace is case-sensitive and replaces every occurrence: with dpName
            // "D_Orders" and paramDpName "D_Orders_pa1", each "D_ORDERS" becomes "D_ORDERS_PA1".
            String insKeyWithHash = dataPage.getString("pzInsKey").replace(dpName.toUpperCase(), paramDpName.toUpperCase());

            populateDefaultDP(getJSON(rdBoundDataPage_temp), insKeyWithHash, paramDpName, newHash);
            rdBoundDataPage_temp.removeFromClipboard();

            // An embedded report definition page is packaged directly; otherwise the report
            // definition named by the data source is recorded.
            ClipboardProperty rdPage = rdBoundDataPage.getIfPresent("pyReportDefinition");
            if(rdPage != null)
            {
                packageReportDefinition(rdPage.getPageValue());
            }
            else
            {
                recordReportDefinition(dataPage);
            }
        }
        // Removed so that the packaged JSON does not include it.
        parameterizeDPPackage.getProperty(".pyIsSimulated").removeFromClipboard();
        String data = getJSON(parameterizeDPPackage);
        String insKey = dataPage.getString("pzInsKey");
        populateOfflineItems(data, insKey, true);

        // Removed after serializing, since the JSON string already holds its content.
        parameterizeDPPackage.removeFromClipboard();
    }

    private void removeCachedDataPages()
    {
        // Cached data page items whose key starts with the page name plus "_pa" are removed:
        // dpName "D_Orders" matches "D_Orders_pa17" but not "D_OrdersX".
        String dataPagePrefix = StringBuilderFactory.acquire(32).append(dpName).append("_pa").toString();
        List<ClipboardPage> datapages = getPackageRuntime().getDataSyncCache().getItems("datapage");
        // A missing cache list means there is nothing to remove.
        if(datapages == null)
        {
            return;
        }

        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // Each match becomes a remove item appended to pyOfflineItems, ahead of the add item that
        // populateDefaultDP appends later in packageComponent.
        datapages.stream().filter(page -> {
            String key = page.getString("pyKey");
            return (key != null && key.startsWith(dataPagePrefix));
        }).forEach(page -> {
            String key = page.getString("pyKey");

            ClipboardPage removeOperationPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOperationPage.putString("pyCategory", "datapage");
            removeOperationPage.putString("pyKey", key);
            removeOperationPage.putString("pyOperation", "remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOperationPage);
        });
    }

    /*
     * For a datapage with RD as datasource call the below method to add the default data page as an item of the
     * offline package.
     */
    private void populateDefaultDP(String data, String pzInsKey, String hashDpName, String hash)
    {
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");

        // If the component is already in the data sync cache, generate a remove operation for it before adding it again
        if(getPackageRuntime().getDataSyncCache().getItem("datapage", hashDpName) != null)
        {
            ClipboardPage removeOperationPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOperationPage.putString("pyCategory", "datapage");
            removeOperationPage.putString("pyKey", hashDpName);
            removeOperationPage.putString("pyOperation", "remove");
            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOperationPage);
        }

        // The add item carries the JSON in pyData and a pySIIP page describing the stored
        // instance. Its class and update time are derived from the key by superclass helpers, and
        // pyIsHashedDP plus pzHash mark it as a hashed default page.
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", "datapage");
        offlineItemPage.putString("pyData", data);
        offlineItemPage.putString("pyKey", hashDpName);
        offlineItemPage.putString("pyOperation", "add");

        ClipboardPage siipPage = offlineItemPage.getProperty("pySIIP").getPageValue();

        siipPage.putString("pyCategory", "datapage");
        siipPage.putString("pyActualClass", getClassNameFromInsKey(pzInsKey));
        siipPage.putString("pzInsKey", pzInsKey);
        siipPage.putString("pxObjClass", "Embed-SIIP");
        siipPage.putString("pxUpdateDateTime", getUpdateDateTimeFromInsKey(pzInsKey));
        siipPage.putString("pyKey", hashDpName);
        siipPage.putString(PY_IS_HASHED_DP, "true");
        siipPage.putString(PZ_HASH, hash);
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);

    }

    @Override
    public boolean canProcess()
    {
        // Rejects only null and "" (commons-lang isEmpty), so a name made only of spaces still
        // passes.
        return !StringUtils.isEmpty(dpName);
    }

    private boolean isRDBoundDataPage(ClipboardPage dataPage)
    {
        ClipboardProperty dataSourceListProps = dataPage.getProperty(PY_DATA_SOURCELIST);
        // Returns true at the first data source whose pyDeclarePagesDataSource is
        // ReportDefinition. Calling equals on the constant also handles a missing value, which
        // counts as no match.
        for(Object dataSourceListProp : dataSourceListProps)
        {
            ClipboardProperty sourceProp = (ClipboardProperty) dataSourceListProp;
            ClipboardPage sourcePage = sourceProp.getPageValue();
            if(REPORT_DEFINITION.equals(sourcePage.getStringIfPresent(PY_DECLAREPAGES_DATASOURCE)))
            {
                return true;
            }
        }
        return false;
    }

    private void packageReportDefinition(ClipboardPage rdPage)
    {
        // Name, class and instance key come from the embedded page, and only its
        // .pyContent.pyFilters page is serialized as the report's data.
        String rdName = rdPage.getStringIfPresent("pyStreamName");
        String rdClass = rdPage.getStringIfPresent(PY_CLASS_NAME);
        String rdInsKey = rdPage.getStringIfPresent("pzInsKey");
        String jsonDATA = getJSON(rdPage.getIfPresent(".pyContent.pyFilters").getPageValue());

        getPackageRuntime().packageReportDefinition(rdName, rdClass, rdInsKey, jsonDATA);
    }

    private void recordReportDefinition(ClipboardPage dataPage)
    {
        ClipboardProperty dataSourceListProps = dataPage.getProperty(PY_DATA_SOURCELIST);
        // Because of the break, only the first report definition source is recorded; other source
        // types are skipped.
        for(Object dataSourceListProp : dataSourceListProps)
        {
            ClipboardProperty sourceProp = (ClipboardProperty) dataSourceListProp;
            ClipboardPage sourcePage = sourceProp.getPageValue();
            if(!REPORT_DEFINITION.equals(sourcePage.getStringIfPresent(PY_DECLAREPAGES_DATASOURCE)))
            {
                continue;
            }

            String rdName = sourcePage.getStringIfPresent("pyLoadReportDefinition");
            String rdClass = sourcePage.getStringIfPresent("pyReportDefinitionClass");
            Map<String, String> record = new HashMap<>();
            record.put("pyName", rdName);
            record.put(PY_CLASS_NAME, rdClass);
            getPackageRuntime().getRecordManager().getReportDefinitionRecorder().record(record);
            break;
        }
    }
}
