/*
 * Static helpers for creating and describing dedicated and custom search indexes. One group maps
 * property types and modes to field and conflict types. Another walks class hierarchies through
 * the PRThread database and reads each class's cached custom-properties page from
 * FTSDataModelCacheImpl, to validate a class for a dedicated index and to find which classes and
 * index names belong to it. The last group writes two marker documents into an index: a meta-info
 * document recording the index category, which getIndexCategory and IndexCategoryChecker later
 * read back, and a key-property document. Both writers delete the old copy first and refresh the
 * index only on success.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.belvarex.priv.search.nextgen.FTSCreateIndexRequestException;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.indexer.internal.CachedEntry;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

public class IndexAdminUtils {
    private static final LogHelper oLog = new LogHelper("PegaSearch.IndexAdmin.IndexAdminUtils");
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * These three prefixes are the only values getParentTopLevelClassName returns, and
     * validateIndexClass compares against them ignoring case.
     */
    private static final String WORK_CLASS = "Work-";
    private static final String DATA_CLASS = "Data-";
    private static final String RULE_CLASS = "Rule-";

    /**
     * Property modes that getConflictingPropertyType treats as embedded, matched ignoring case;
     * every other mode is scalar.
     */
    private static final String EMBEDDEDPAGE = "PAGE";
    private static final String EMBEDDEDPAGELIST = "PAGELIST";
    private static final String EMBEDDEDPAGEGROUP = "PAGEGROUP";

    /**
     * After uppercasing, these two types map to DATETIME and the four number types below map to
     * DOUBLE.
     */
    private static final String DATETIME = "DATETIME";
    private static final String DATE = "DATE";

    private static final String INTEGER = "INTEGER";
    private static final String DOUBLE = "DOUBLE";
    private static final String DECIMAL = "DECIMAL";
    private static final String NUMBER = "NUMBER";

    public static final String DEFAULT_TYPE = "TEXT";


    private IndexAdminUtils(){

    }
    /**
     * Based on PropertyType of search property, Elastic field type is determined.
     */
    public static Field.Type getMatchingESFieldType(String propertyType) {
        // The blank check comes first because the switch calls toUpperCase on the value. For
        // example, "decimal" becomes "DECIMAL" and maps to DOUBLE, while "Text" and null both map
        // to STRING.
        if(StringUtils.isBlank(propertyType)) return Field.Type.STRING;
        switch (propertyType.toUpperCase()) {
            case DATETIME:
            case DATE:
                return Field.Type.DATETIME;
            case INTEGER:
            case DOUBLE:
            case DECIMAL:
            case NUMBER:
                return Field.Type.DOUBLE;

            default :
                return Field.Type.STRING;
        }
    }

    /**
     * get the top most class (Rule-/Work-/Data-) for the given class
     */
    public static String getParentTopLevelClassName(IndexHelper indexHelper, String className) {
        // Only the IndexType that indexHelper reports decides the prefix; the class name text is
        // never inspected. Any other type, including null, ends in FTSCreateIndexRequestException.
        IndexType indexType = indexHelper.getIndexType(className);
        if(indexType == IndexType.RULE)
            return RULE_CLASS;
        else if (indexType == IndexType.DATA)
            return DATA_CLASS;
        else if (indexType == IndexType.WORK)
            return WORK_CLASS;
        throw new FTSCreateIndexRequestException(String.format("Class %s does not belong to %s or %s or %s", className, RULE_CLASS,
                DATA_CLASS, WORK_CLASS));
    }

    /**
     * Validates if the passed class is a valid class for 'Dedicated index' creation.
     */
    public static void validateIndexClass(PRThread prThread, IndexHelper indexHelper,
            String className, FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings) {
        //class is present and concrete
        if (!StringUtils.isBlank(className) && null != prThread.getDatabase().getClassDef(className)) {
            // The checks run in order: concrete class, then Work- or Data- lineage, then the
            // pyDedicatedIndex flag. A Rule- class gets past getParentTopLevelClassName but is
            // rejected by the next check; a class with no recognised type has already thrown
            // inside that call.
            ClassDefinition thisClassDef = prThread.getDatabase().getClassDef(className);
            if(!thisClassDef.isConcrete())
                throw new FTSCreateIndexRequestException(String.format("Dedicated index is not supported abstract class %s", className));

            //dedicated index is supported only for Work & Data
            String topLevelClassName = getParentTopLevelClassName(indexHelper, className);
            if(!WORK_CLASS.equalsIgnoreCase(topLevelClassName) && !DATA_CLASS.equalsIgnoreCase(topLevelClassName))
                throw new FTSCreateIndexRequestException(String.format("Dedicated index is supported only for Work- and Data- descendant classes. Unsupported class: %s",className));


            //pyDedicatedIndex should be set
            ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(className, prThread, dataCache, null, false, ftsSettings);
            // The page is looked up with a null tenant and isDeriveParent false, so only a page
            // whose pyClassName is this class counts. pyDedicatedIndex must be true by
            // StringUtils.interpretBoolean.
            if(null == modelPage || !StringUtils.interpretBoolean(modelPage.getString("pyDedicatedIndex")))
                throw new FTSCreateIndexRequestException(String.format("Data-CustomProperties instance does not exist for class %s or pyDedicatedIndex is not set.", className));

        } else {
            // A blank name and a name with no class definition both end here.
            throw new FTSCreateIndexRequestException(String.format("Unable to identify the class provided: %s", className));
        }
    }
    /**
     * Returns all the descendant classes for the parent class
     */
    public static Set<String> getAllDescendantsForParentClass(PRThread prThread, String parentClass, boolean includeParentClass) {
        // A HashSet, so order is not kept and classes reached more than once appear only once. The
        // parent is added only when includeParentClass is true.
        Set<String> allDescendantClassSet = new HashSet<>();
        if(includeParentClass)
            allDescendantClassSet.add(parentClass);
        ClassDefinition thisClassDef = prThread.getDatabase().getClassDef(parentClass);
        Iterator itrClassChildren = thisClassDef.getDescendantIter();
        while(itrClassChildren.hasNext()){
            thisClassDef = (ClassDefinition) itrClassChildren.next();
            allDescendantClassSet.add(thisClassDef.getName());
        }
        return allDescendantClassSet;
    }
    /**
     * Returns the given class and its descendants, excluding the classes mapped to a different dedicated index
     */
    public static Set<String> getClassesMappedToDedicatedIndex(String className,
            String indexName, PRThread prThread, String tenantId, FTSDataModelCacheImpl dataCache,
            FTSSettings ftsSettings) {

        //class with its subclasses
        Set<String> allInputClassSet = getAllDescendantsForParentClass(prThread, className, true);
        //classesWithDedicatedIndexes - contains all classes with dedicated indexes
        Set<String> classesWithDedicatedIndexes = filterClassesWithDedicatedIndexes(prThread,
                className, indexName, tenantId, allInputClassSet, dataCache, ftsSettings);
        // Example: A has subclasses B and C, and B's own page names a different index. The filter
        // returns B and B's descendants, so the result is {A, C}.
        allInputClassSet.removeAll(classesWithDedicatedIndexes);
        return allInputClassSet;
    }

    /**
     * get ConflictingPropertyType for a given property
     */
    public static ConflictingPropertyType getConflictingPropertyType(String propertyMode){
        // A null mode makes every equalsIgnoreCase call false, so it is reported as SCALAR.
        if (EMBEDDEDPAGE.equalsIgnoreCase(propertyMode) || EMBEDDEDPAGELIST.equalsIgnoreCase(propertyMode) || EMBEDDEDPAGEGROUP.equalsIgnoreCase(propertyMode))
            return ConflictingPropertyType.EMBEDDED;
        else
            return ConflictingPropertyType.SCALAR;
    }
    /**
     * Get ancestor list (optional inclusion of self) of the given class
     * @param includeCurrentClass specifies if current class should be added to the list.
     */
    public static Collection<String> getAncestorsOfClass(PRThread prThread, String className, boolean includeCurrentClass){
        // Ancestors are added in the order getAncestorIter gives them, after the class itself when
        // includeCurrentClass is true; getIndexClassName walks this list.
        Iterator ite = prThread.getDatabase().getClassDef(className).getAncestorIter();
        List<String> ancestorClasses = new ArrayList<String>();
        if(includeCurrentClass)
            ancestorClasses.add(className);
        while(ite.hasNext()){
            ClassDefinition def = (ClassDefinition)ite.next();
            ancestorClasses.add(def.getName());
        }
        return ancestorClasses;
    }

    /**
     * Returns the cached Data-CustomProperties instance for a class.
     */
    public static ClipboardPage getCustomSearchPropertiesInstanceForClass (String className, PRThread prThread, FTSDataModelCacheImpl dataCache, String tenantName, boolean isDeriveParent, FTSSettings ftsSettings){
        // The cache is queried with the settings' useDataInstances flag. With isDeriveParent
        // false, a page whose pyClassName names another class is rejected. With true, whatever
        // page the cache holds for className is returned. A null entry or a null page gives null.
        CachedEntry cacheEntry = dataCache.get(className, tenantName, prThread, ftsSettings.useDataInstances());
        if(null != cacheEntry && null != cacheEntry.getModelPage()) {
            if(isDeriveParent || className.equalsIgnoreCase(cacheEntry.getModelPage().getString("pyClassName")))
                return cacheEntry.getModelPage();
        }
        return null;
    }

    /**
     * Reads back the category written by indexMetaInfoDocument. It searches one index for the
     * meta-info document by _instancename, takes at most one hit and requests only the
     * _indexCategory field; with no hit it returns an empty string.
     */
    public static String getIndexCategory(Searcher indSearcher, String indexName){
        SearchContent searchContent = new SearchContent();
        searchContent.setIndexName(indexName);
        searchContent.setQuery("metainfoindexnmlkjhgfdsazx");
        searchContent.setMaxHits(1);
        searchContent.setSearchInProperty("_instancename");
        searchContent.getFields().add("_indexCategory");
        List<SearchResult> searchResult = indSearcher.search(searchContent);
        if(searchResult.isEmpty()) //index doesn't exists.
            return "";
        return searchResult.get(0).getResults().getString("_indexCategory");
    }

    /**
     * Returns the list of all classes which are mapped with dedicated index
     * (excluding the classes used to create the dedicated index)
     */
    public static Set<String> filterClassesWithDedicatedIndexes(PRThread prThread,
            String className, String indexNameCreated, String tenantId, Set<String> allInputClassSet,
            FTSDataModelCacheImpl dataCache, FTSSettings ftsSettings) {
        // Each class is judged by its own page only (isDeriveParent false). A class is counted
        // when its page belongs to a class other than className and names a non-blank index
        // different from indexNameCreated. Pages naming the index being created are not excluded.
        Set<String> descendantsWithDedicatedIndexes = new HashSet<>();
        //get list of all classes  which have dedicated index set
        for( String classNameStr: allInputClassSet){
            ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(classNameStr, prThread, dataCache, tenantId, false, ftsSettings);
            if(null != modelPage) {
                // we should not consider the current class
                if (!className.equalsIgnoreCase(modelPage.getString("pyClassName")) &&
                        !StringUtils.isBlank(modelPage.getString("pyIndexName")) &&
                        !indexNameCreated.equalsIgnoreCase(modelPage.getString("pyIndexName"))) {
                    // The class's whole subtree is added, so subclasses without a page of their
                    // own are also taken out of the index being built.
                    descendantsWithDedicatedIndexes.addAll(getAllDescendantsForParentClass(prThread, classNameStr, true));
                    if(oLog.isDebugEnabled())
                        oLog.debug(String.format("Class %s has a dedicated index.", classNameStr));
                }
            }
        }
        return descendantsWithDedicatedIndexes;
    }
    public static String getDedicatedIndexName(String className, PRThread prThread,
            FTSDataModelCacheImpl dataCache, String tenantId, boolean deriveParent, FTSSettings ftsSettings) {
        // With deriveParent true, a page the cache holds for an ancestor can supply the name. A
        // missing page, a missing pyIndexName property or a blank value all give null.
        ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(className, prThread, dataCache, tenantId, deriveParent, ftsSettings);
        if(null != modelPage) {
            ClipboardProperty indexNameProp = modelPage.getProperty("pyIndexName");
            if(null != indexNameProp && !StringUtils.isBlank(indexNameProp.getStringValue()))
                return indexNameProp.getStringValue();
        }
        return null;
    }

    /**
     * Index a meta info JSON Document (metainfoindexnmlkjhgfdsazx)
     * which holds the category of the index
     */
    public static boolean indexMetaInfoDocument(IndexExecutor indexExecutor, IndexAdmin indexAdmin,
            String indexTypeName, String className, String tenantId, String indexCategory) {
        // This overload passes isOOTBIndex false, so a failed write also deletes the index.
        return indexMetaInfoDocument(indexExecutor, indexAdmin, indexTypeName, className, tenantId,  false, indexCategory);
    }

    public static boolean indexMetaInfoDocument(IndexExecutor indexExecutor, IndexAdmin indexAdmin,
            String indexTypeName, String className, String tenantId, boolean isOOTBIndex, String indexCategory) {
        // The id is built from the tenant, so each tenant's meta-info document has its own id. The
        // old document is deleted first so that indexing under the same id leaves exactly one
        // copy.
        String docId = IndexUtils.getDocId("metainfoindexnmlkjhgfdsazx",tenantId,false);
        try {
            indexExecutor.deleteDocumentById(new IndexContent(null, indexTypeName, docId, true, false));
            Multimap<String, Object> jsonMap = ArrayListMultimap.create();
            jsonMap.put("_instancename","metainfoindexnmlkjhgfdsazx");
            // Documents in the "custom" category carry no pzInsKey; all others get one with the
            // same fixed value as _instancename. pxInsName is added only for a non-blank class
            // name.
            if(!"custom".equalsIgnoreCase(indexCategory)){
                jsonMap.put("pzInsKey","metainfoindexnmlkjhgfdsazx");
            }
            if(!StringUtils.isBlank(className))
                jsonMap.put("pxInsName",className);
            jsonMap.put("_indexCategory",indexCategory);
            // asMap gives each key the collection of values put under it; every key here receives
            // exactly one value.
            JSONObject jsonObject = new JSONObject(jsonMap.asMap());
            IndexContent content = new IndexContent(jsonObject, indexTypeName, docId);
            //index new document
            indexExecutor.index(content);
        } catch (Exception e) {
            // Any failure, including in the delete step, drops the index unless it is OOTB, logs
            // the error and returns false without refreshing.
            if(!isOOTBIndex)
                indexAdmin.deleteIndex(indexTypeName);
            oLog.error(String.format("Failed to index dummy document for Index Type [%s]", indexTypeName), e);
            return false;
        }
        // The refresh runs only after a successful write.
        indexAdmin.refreshIndex(indexTypeName);
        return true;
    }

    public static boolean indexKeyPropertyInfo(IndexExecutor indexExecutor, String indexTypeName,
            List<String> keyProperties, IndexAdmin indexAdmin){
        // The id is built without a tenant, so one key-property document serves the whole index.
        String docId = IndexUtils.getDocId("keypropertyinfodocument", null, false);

        try {
            indexExecutor.deleteDocumentById(new IndexContent(null, indexTypeName, docId, true, false));
            Multimap<String, Object> jsonMap = ArrayListMultimap.create();
            jsonMap.put("_instancename", "keypropertyinfodocument");
            String keyPropertiesValue = "";
            // Example: ["pyID", "pxObjClass"] builds "pyID&pxObjClass&", and the substring drops
            // the trailing "&". An empty list makes substring(0, -1) throw. The catch then returns
            // false, after the old document has already been deleted.
            for(String keyProperty : keyProperties){
                keyPropertiesValue = keyPropertiesValue + keyProperty + "&";
            }
            jsonMap.put("_keyProperties", keyPropertiesValue.substring(0, keyPropertiesValue.length() - 1));
            JSONObject jsonObject = new JSONObject(jsonMap.asMap());
            IndexContent content = new IndexContent(jsonObject, indexTypeName, docId);

            //index new document
            indexExecutor.index(content);
        } catch (Exception e) {
            oLog.error(String.format("Failed to index key property info document for Index Type [%s]", indexTypeName), e);
            return false;
        }
        indexAdmin.refreshIndex(indexTypeName);
        return true;
    }

    /**
     * Returns the top most class (including the given class and its ancestors) mapped to the given index,
     * or an empty string if there is none.
     */
    public static String getIndexClassName(String className, String indexName, PRThread prThread,
            FTSDataModelCacheImpl dataCache, String tenantId, FTSSettings ftsSettings) {
        // The walk covers the class and then its ancestors, keeping a page whose pyIndexName
        // matches indexName ignoring case. A later match replaces the kept one only when its class
        // is an ancestor of the kept page's class, so the topmost match wins. Because pages are
        // read with deriveParent true, the same inherited page can be met more than once.
        ClipboardPage topMostClassWithIndex = null;
        try {
            //iterate over ancestors class
            for (String parentClassName : IndexAdminUtils.getAncestorsOfClass(prThread, className, true)) {
                ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(parentClassName, prThread, dataCache, tenantId, true, ftsSettings);
                if (null != modelPage) {
                    String indexNameValue = modelPage.getString("pyIndexName");
                    String pyClassName = modelPage.getString("pyClassName");
                    ClassDefinition classDef = prThread.getDatabase().getClassDef(pyClassName);
                    if (!StringUtils.isBlank(indexNameValue) && indexNameValue.equalsIgnoreCase(indexName)) {
                        if (null == topMostClassWithIndex || classDef.isAncestorOf(topMostClassWithIndex.getString("pyClassName"))) {
                            topMostClassWithIndex = modelPage;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the walk is wrapped as PRRuntimeException, so callers see a
            // single unchecked type.
            throw new PRRuntimeException("Error while trying to get index class name",e);
        }
        if (null == topMostClassWithIndex) {
            // Returns an empty string when nothing matches, whereas getDedicatedIndexName returns
            // null.
            return "";
        }
        return topMostClassWithIndex.getString("pyClassName");
    }
}
