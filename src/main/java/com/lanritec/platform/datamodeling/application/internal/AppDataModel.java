/*
 * Builds a clipboard page that describes an application's data model, with one class page per
 * application class listing its active property fields, plus index maps and associations between
 * classes. The getApplicationDataModel overloads only fill in defaults (a new list page, the
 * supported relation types, flags off) and funnel into the seven-argument version. That version
 * resolves and validates the application, loads record data pages for each relation type and calls
 * populateResultsForAppClasses. This method builds each class page through
 * getRelevantFieldsForClass, records class positions, and then passes the page to
 * AppDataModelAssociations, which reads the index maps written here.
 */
package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.datamodeling.IAppDataModel;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datamodeling.application.internal.utils.AppDataModelStaticUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

public class AppDataModel implements IAppDataModel {

    private final AppDataModelHelper helper;
    private final AppDataModelAssociations associations;

    @Inject
    AppDataModel(AppDataModelHelper helper, AppDataModelAssociations associations) {
        this.helper = helper;
        this.associations = associations;
    }

    // Returns datamodel for applicationName and applicationVersion. If this params are empty strings then datamodel for current application will be retrieved
    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, String applicationName, String applicationVersion) {
        String[] supportedRelations = AppDataModelStaticUtils.getSupportedRelations();
        ClipboardPage returnPage = aTools.createPage("Code-Pega-List", "");
        // Delegates to the page-taking varargs overload, so associations and graph mode are both
        // off.
        return getApplicationDataModel(aTools, returnPage, applicationName, applicationVersion, supportedRelations);
    }

    // Returns datamodel for applicationName and applicationVersion. If this params are empty strings then datamodel for current application will be retrieved
    // Optional param to include associations
    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, String applicationName, String applicationVersion, boolean includeAssociations) {
        String[] supportedRelations = AppDataModelStaticUtils.getSupportedRelations();
        ClipboardPage returnPage = aTools.createPage("Code-Pega-List", "");
        return getApplicationDataModel(aTools, returnPage, applicationName, applicationVersion, includeAssociations, false, supportedRelations);
    }

    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, String applicationName, String applicationVersion, String... relationType) {
        ClipboardPage returnPage = aTools.createPage("Code-Pega-List", "");
        // The caller's relation types are used unchanged; if the seven-argument overload rejects
        // them, it adds a message instead of producing results.
        return getApplicationDataModel (aTools, returnPage, applicationName, applicationVersion, relationType);
    }

    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, ClipboardPage appDataModelPage, String applicationName, String applicationVersion) {
        String[] supportedRelations = AppDataModelStaticUtils.getSupportedRelations();
        return getApplicationDataModel(aTools, appDataModelPage, applicationName, applicationVersion, false, false, supportedRelations);
    }

    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, ClipboardPage appDataModelPage, String applicationName, String applicationVersion, boolean includeAssociations) {
        String[] supportedRelations = AppDataModelStaticUtils.getSupportedRelations();
        return getApplicationDataModel(aTools, appDataModelPage, applicationName, applicationVersion, includeAssociations, false, supportedRelations);
    }

    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, ClipboardPage appDataModelPage, String applicationName, String applicationVersion, boolean includeAssociations, boolean forGraph) {
        String[] supportedRelations = AppDataModelStaticUtils.getSupportedRelations();
        return getApplicationDataModel(aTools, appDataModelPage, applicationName, applicationVersion, includeAssociations, forGraph, supportedRelations);
    }

    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, ClipboardPage appDataModelPage, String applicationName, String applicationVersion, String... relationType) {
        return getApplicationDataModel (aTools, appDataModelPage, applicationName, applicationVersion, false, false, relationType);
    }

    /**
     * Fills appDataModelPage in place and returns that same page; invalid input is reported as
     * page messages, not as exceptions thrown by this method.
     */
    @Override
    public ClipboardPage getApplicationDataModel(PegaAPI aTools, ClipboardPage appDataModelPage, String applicationName, String applicationVersion, boolean includeAssociations, boolean forGraph, String... relationType) {
        String appName = applicationName;
        String appVersion = applicationVersion;

        // An empty string in either argument switches to the current application's name and
        // version from the Application page and skips validation, so ("", "X") ignores X as well.
        // A null is not empty and goes through validation.
        if ("".equals(appName) || "".equals(appVersion)) {
            ClipboardPage appPage = aTools.findPage("Application");
            appName = appPage.getString("pyProductName");
            appVersion = appPage.getString("pyProductVersion");
        }
        else {
            // Validate input with App and version list
            if (!helper.isValidApplication(aTools, appName, appVersion)) {
                // The message carries the name and version, tab-separated, after its key, and the
                // page returns without product fields or results.
                appDataModelPage.addMessage("pyInvalidApplicationParameters"+"\t"+appName+"\t"+appVersion);
                return appDataModelPage;
            }
        }

        appDataModelPage.putString("pyProductName", appName);
        appDataModelPage.putString("pyProductVersion", appVersion);

        // If the relation types fail validation, no data pages are loaded and no class results are
        // produced, but the product fields written above stay on the page.
        boolean areRelationsValid = AppDataModelStaticUtils.validateRelationTypes(relationType);
        if (areRelationsValid) {
            ParameterPage params = AppDataModelStaticUtils.prepareParameterPage(appName, appVersion);
            // Every relation is loaded before any class is populated, all with one parameter page
            // built from the resolved name and version.
            for(String relation: relationType) {
                helper.loadRelevantRecordDataPages(aTools, relation, params);
            }
            populateResultsForAppClasses(aTools, appDataModelPage, params, includeAssociations, forGraph, relationType);
        } else {
            appDataModelPage.addMessage("pyInvalidRelationTypes");
        }

        return appDataModelPage;
    }

    @Override
    public ClipboardPage getPropertyDefinitionFromDictionary(PegaAPI aTools, String className, String propName) {
        // Either name being empty yields null. Otherwise the tools' dictionary must be an
        // EngineDictionary.I, or the cast throws ClassCastException.
        if ("".equals(className) || "".equals(propName)) {
            return null;
        } else {
            return ((EngineDictionary.I) aTools.getDictionary()).getPropertyDefinition(className, propName);
        }
    }

    /**
     * Writes pyClassIndexMap and pxResultCount before the association step, because
     * populateAssociations reads that map and each class page's property index map from
     * returnPage.
     */
    void populateResultsForAppClasses(PegaAPI aTools, ClipboardPage returnPage, ParameterPage params, boolean includeAssociations, boolean forGraph, String... relationType) {
        ClipboardProperty returnPageResults = returnPage.getProperty("pxResults");
        StringMap classIndexMap = new HashStringMap();

        // The product name and version used for association lookup come from this class list page,
        // not from the caller's arguments.
        ClipboardPage allClasses = aTools.findPage("D_pxGetClassesFromApplication", params);
        String productName = allClasses.getString("pyProductName");
        String productVersion = allClasses.getString("pyProductVersion");
        ClipboardProperty results = allClasses.getProperty("pxResults");
        int size = 0;

        // Map to track already processed properties
        Map<String, ClipboardPage> propertyMap = new HashMap<>();
        for (Iterator iter = results.iterator(); iter.hasNext();) {
            ClipboardPage currentPage = ((ClipboardProperty)iter.next()).getPageValue();
            String className = currentPage.getString("pyMetadataKey");
            // propertyMap is shared by every class in this call, so a property with the same name
            // and class that appears under two classes is built only once and then reused.
            ClipboardPage classPage = getRelevantFieldsForClass(aTools, className, propertyMap, forGraph, relationType);

            // Set class type
            classPage.putString("pyMetadataType", currentPage.getString("pyMetadataType"));
            helper.populateLabelAndKeys(aTools, classPage, forGraph);

            // add the class page to the results and record its 1-based index
            returnPageResults.add(classPage);
            size++;
            // For example, the third class processed maps to "3". This matches its position in
            // pxResults only if the page's list was empty on entry.
            classIndexMap.putString(className, Integer.toString(size));
        }
        returnPage.putObject("pyClassIndexMap", classIndexMap);
        returnPage.putString("pxResultCount", String.valueOf(size));

        // covered class associations are always populated; other associations only when includeAssociations is true
        associations.populateCoveredClassAssociations(aTools, returnPage);
        if (includeAssociations) {
            associations.populateAssociations(aTools, returnPage, productName, productVersion);
        }
    }

    @Override
    public ClipboardPage getRelevantFieldsForClass(PegaAPI aTools, String className) {
        // Uses a fresh map, so nothing is reused across calls; forGraph is null and only property
        // records are considered.
        Map<String, ClipboardPage> propertyMap = new HashMap<>();
        return getRelevantFieldsForClass(aTools, className, propertyMap, null, "Rule-Obj-Property");
    }

    /**
     * Records of any other type are fetched but add nothing, because only the property branch sets
     * a field page.
     */
    ClipboardPage getRelevantFieldsForClass(PegaAPI aTools, String className, Map<String, ClipboardPage> propertyMap, Boolean forGraph, String... relationType) {
        ClipboardPage relevantRecordPage;
        ClipboardPage relevantFieldPage;

        ClipboardPage classPage = aTools.createPage("Data-Rule-AppMetadata", "");
        classPage.putString("pyClassName", className);

        Map<String, ClipboardPage>relevantRecordsMap = helper.getRelevantRecordsMap(aTools, className, relationType);
        ClipboardProperty results = classPage.getProperty("pxResults");
        Dictionary dictionary = aTools.getDictionary();
        for (Map.Entry<String, ClipboardPage> entry: relevantRecordsMap.entrySet()) {
            relevantRecordPage = relevantRecordsMap.get(entry.getKey());
            boolean isActive = relevantRecordPage.getBoolean("pxIsActive");
            if (!isActive) continue;

            String recordType = relevantRecordPage.getString("pxRecordType");
            relevantFieldPage = null;
            if("Rule-Obj-Property".equals(recordType)) {
                String insId = relevantRecordPage.getString("pxRecordInsId");
                // The property part of the record instance id is the text after the first '!', so
                // "A!B" passes "B" to the dictionary; an id without '!' is skipped.
                int indexOfQuote = insId.indexOf('!');
                if (indexOfQuote < 0) continue;
                String propertyName = dictionary.fromDefinition(className, insId.substring(indexOfQuote+1), "pyPropertyName");
                if ("".equals(propertyName)) continue;
                String propClassName = dictionary.fromDefinition(className, propertyName, "pyClassName");
                // The cache key joins the name and the class with a space: property "Total" of
                // class "C" gives "Total C", and the same name with another class is a separate
                // entry.
                String propKey = propertyName + " " + propClassName;
                if (propertyMap.containsKey(propKey)) {
                    relevantFieldPage = propertyMap.get(propKey);
                    // A cached page is reused, not rebuilt, and its pyClassName is set to the
                    // class now being processed.
                    relevantFieldPage.putString("pyClassName", className);
                } else {
                    relevantFieldPage = helper.setPropertyDetails(aTools, className, propertyName, forGraph);
                    propertyMap.put(propKey, relevantFieldPage);
                }

            }
            if (relevantFieldPage != null) {
                results.add(relevantFieldPage);
            }
        }
        // Sorting comes before indexing, so the recorded indexes match the sorted positions in
        // pxResults.
        aTools.sortPageList(results, new String[]{"pyLabel"}, new boolean[]{true}, new String[]{""});
        addPropertiesToIndexMaps(classPage);
        classPage.putString("pyResultCount", String.valueOf(results.size()));

        return classPage;
    }

    /**
     * Maps property names to 1-based pxResults positions, counting only property-class entries.
     * The first map holds every property. The second holds Page-mode, AUTOMATIC-retrieval
     * properties whose page class is not Embed-Attach-File. The third holds any mode containing
     * "Page". For example, a "PageList" property at position 4 lands in the first and third maps
     * only. A repeated name keeps its last position.
     */
    void addPropertiesToIndexMaps(ClipboardPage classPage) {
        ClipboardProperty results = classPage.getProperty("pxResults");
        StringMap propertyIndexMap = new HashStringMap();
        StringMap propertyAssociationIndexMap = new HashStringMap();
        StringMap propertyIndexMapForEdges = new HashStringMap();

        for (int i = 1; i <= results.size(); i++) {
            ClipboardPage resultPage = results.getPageValue(i);
            if ("Rule-Obj-Property".equals(resultPage.getString("pxObjClass"))) {
                String propName = resultPage.getString("pyPropertyName");
                String idxOfProp = Integer.toString(i);
                propertyIndexMap.putString(propName, idxOfProp);
                String retrievalType = resultPage.getString("pyDataRetrievalType");
                String propertyMode = resultPage.getString("pyPropertyMode");
                boolean isPageProperty = "Page".equals(propertyMode);
                if (isPageProperty && "AUTOMATIC".equals(retrievalType) && !"Embed-Attach-File".equals(resultPage.getString("pyPageClass"))) {
                    propertyAssociationIndexMap.putString(propName, idxOfProp);
                }
                if (propertyMode.contains("Page")) {
                    propertyIndexMapForEdges.putString(propName, idxOfProp);
                }
            }
        }

        classPage.putObject("pyPropertyIndexMap", propertyIndexMap);
        classPage.putObject("pyPropertyAssociationIndexMap", propertyAssociationIndexMap);
        classPage.putObject("pyPropertyIndexMapForEdges", propertyIndexMapForEdges);

    }

}
