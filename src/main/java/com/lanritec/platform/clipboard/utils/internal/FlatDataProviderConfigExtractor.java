/*
 * Builds per-column metadata for a flat data provider from the mapping configuration on a list
 * property's parent page. extractor first records which classes apply, from pyClassGroups or else
 * the page's own class, then walks each pyMapping entry in step with the container's column names.
 * Each column reference is resolved through the reference pool and yields one String row per
 * reference node, filled from the dictionary. Group names in mappings can switch the class used
 * below pxPages nodes and can rewrite the container's column names. Both maps are instance fields
 * that extractor fills but never resets, so each call builds on what earlier calls left.
 */
package com.lanritec.platform.clipboard.utils.internal;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.adapters.internal.ComplexQueryResolver;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class FlatDataProviderConfigExtractor {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private static final LogHelper  oLog = new LogHelper(FlatDataProviderConfigExtractor.class);

    private final FeatureFactory mFactory;
    private final PropertyReferencePool.StaticI mReferencePool;
    /**
     * Maps each class to the dotted property names configured for it; in single-class mode the
     * value is null, which is only safe because the set is read only when the map has more than
     * one entry.
     */
    private Map<String, Set<String>> classGroupToReferenceMap = new HashMap<String, Set<String>>(1); 
    /**
     * Group name to class, created lazily by populateGroupNameToClassMap; extractor's local
     * variable of the same name shadows this field and receives the same map.
     */
    private Map<String, String> groupNameToClassMap = null;
    //metadata index of class group name and class names
    private static final int METADATASTRATINDEX = 2;
    
    public FlatDataProviderConfigExtractor(FeatureFactory aFactory, PropertyReferencePool.StaticI aReferencePool) {
        mFactory = aFactory;
        mReferencePool = aReferencePool;
    }
    
    /**
     * Each column list holds one row per reference node: [0] node name, [1] subscript, then pairs
     * of top class and class.
     */
    public FlatDataProviderConfig extractor(ClipboardProperty prop, VirtualPageList virtualListContainer){
        List<List<String []>> columns = new ArrayList<List<String[]>>();
        
        ClipboardProperty pyMappingProperty = prop.getParentPage().getProperty("pyMapping");

        ClipboardProperty groupProperty = prop.getParentPage().getProperty("pyClassGroups");
        // With class groups configured, each iteration of this loop consumes one group page,
        // because extractClassGroupInfo itself calls next on the iterator.
        if(groupProperty.size() > 0){
        	Iterator<ClipboardProperty> propIter = groupProperty.iterator();
        	while (propIter.hasNext()) {
        		//extract reference name per implementation class
        		extractClassGroupInfo(classGroupToReferenceMap, propIter);
        	}
        }else{
        	String originalClass = prop.getParentPage().getString("pyObjClassOriginal");
        	// A non-blank pyObjClassOriginal wins over pyObjClass for the class recorded in this
        	// row.
        	String listClassName = StringUtils.isBlank(originalClass) ? prop.getParentPage().getString("pyObjClass") : originalClass;
        	// Only index 3 is set, the same slot a one-class row uses for its class; this row
        	// shifts the mapping columns to start at index 1 in single-class mode, while with
        	// groups they start at index 0.
        	String [] topLevelmetaData = {"","","", listClassName};
        	List <String []> topLevelPageColumn = new ArrayList<String []>(1);
        	topLevelPageColumn.add(topLevelmetaData);
        	columns.add(topLevelPageColumn);
        	classGroupToReferenceMap.put(prop.getParentPage().getString("pyObjClass"), null);
        }
        
        Iterator<ClipboardProperty> propIter = pyMappingProperty.iterator();

        Map<String, String> groupNameToClassMap = null;
        int idx = 0;
        while (propIter.hasNext()) {
            ClipboardPage currMappingPage = propIter.next().getPageValue();
            // Must run before the column name is read, because determineClassName may rewrite the
            // container's column name at idx to a pxPages reference.
            groupNameToClassMap = populateGroupNameToClassMap(currMappingPage, idx, virtualListContainer);
            String propertyName = virtualListContainer.getColumnNames().get(idx++);

            // Also supplies the leading dot that a rewritten pxPages column name lacks.
            propertyName = prependDOT (propertyName);

            PropertyReference.I reference = mReferencePool.get(propertyName);
            List<String []> li = new ArrayList<String[]>(reference.size());
            columns.add(li);
            processReferenceOfEachClass(prop, groupNameToClassMap, currMappingPage, propertyName, reference, li);
        }
        
        return new FlatDataProviderConfig(columns, null);
    }

    private void processReferenceOfEachClass(ClipboardProperty prop, Map<String, String> groupNameToClassMap, ClipboardPage currMappingPage,
            String propertyName,PropertyReference.I reference, List<String[]> li) {
        // One configured group gives a map of size 1 and is handled like the single-class case: no
        // property filtering and no top class.
        boolean hasClassGroup = classGroupToReferenceMap.size() > 1;
        // property is configured at class group level or at class level.
        for (Map.Entry<String, Set<String>> entry : classGroupToReferenceMap.entrySet()) {
            if(hasClassGroup && !entry.getValue().contains(propertyName)){
                continue;
            }
            String topClassName = hasClassGroup ? entry.getKey() : null;
            String currClassName1 = hasClassGroup ? entry.getKey() : prop.getParentPage().getString("pyObjClass");
            String lev = "";
            // Node 0 is skipped, so row i-1 in the column list describes node i.
            for (int i = 1; i < reference.size(); i++) {
                String propName = reference.getNodeName(i);
                /*
                 * update group class
                 */
                if(groupNameToClassMap != null && !groupNameToClassMap.isEmpty() && propName.equals("pxPages")){
                    String subscript = reference.getSubscriptString(i);
                    if(subscript != null && !"".equals(subscript)){
                        lev = "".equals(lev) ? subscript : lev + "." + subscript;
                        String groupClass = groupNameToClassMap.get(lev);
                        if(groupClass != null){
                            currClassName1 = groupClass;
                        }
                    }
                }
                String[] arr = null;
                if(i > li.size() || li.get(i - 1) == null){
                    // One slot each for name and subscript plus a pair per class, e.g. three
                    // classes give 8 slots; rows are shared across classes, so a later class fills
                    // the next empty pair of the same row.
                    arr = new String[2 + (2 * classGroupToReferenceMap.size())];
                }else{
                    arr = li.get(i - 1);
                }
                if(i > li.size()){
                    li.add(arr);
                }
                // The returned class drives the dictionary lookup of the next node; it is empty
                // when this node has no property definition.
                currClassName1 = collectReferenceNodeInfo(topClassName, currClassName1, arr, propName, reference.getSubscriptString(i));
            }
        }
    }


    private String prependDOT(String propertyName) {
        String propName = propertyName;
        // Null is returned as is.
        if(propName != null && !propName.startsWith(".")){
            propName = "." + propName;
        }
        return propName;
    }

    private Map<String, String> populateGroupNameToClassMap(ClipboardPage currMappingPage,
            int idx, VirtualPageList virtualListContainer) {
        String groupName = ((ClipboardPageAPI)currMappingPage).getRawString("pyGroupName", false);
        if(!StringUtils.isBlank(groupName)){
            // Returns the field, so it stays null until some mapping has a non-blank group name; a
            // repeated group name is overwritten by the later mapping.
            if(groupNameToClassMap == null){
                groupNameToClassMap = new HashMap<String, String>(2);
            }
            //get all possible class - primary class and possible running class
            String primaryClass = determineClassName(currMappingPage, idx, virtualListContainer);
            groupNameToClassMap.put(groupName, primaryClass);
        }
        return groupNameToClassMap;
    }

    private String determineClassName(ClipboardPage page, int idx, VirtualPageList virtualListContainer) {
        // The mapping page's parent is the page holding pyMapping, so this is the list's own
        // class.
        String currClassName = page.getParentPage().getString("pyObjClass");
        String mappingClass = ((ClipboardPageAPI)page).getRawString("pyClassName", false);
        if(StringUtils.isBlank(mappingClass) || mappingClass.equals(currClassName)){
            return currClassName;
        }
        
        //if the class of the property being used is class which derives from original/primary page,
        //then it needs to maintain the current class instead of class set at runtime. Otherwise,
        //it will not resolve during the page transformation. This behavior can be turned off using
        //the pyDoNotIgnoreRelatedClassInGroup field in pyMapping.
        boolean useGroupClass = true;
        // When this flag is true the mapping class is always used, skipping the ancestry check.
        boolean alwaysUseGroupClass = StringUtils.interpretBoolean(((ClipboardPageAPI)page).getRawString("pyDoNotIgnoreRelatedClassInGroup", false));
        if(!alwaysUseGroupClass){
            ClassInfo ciMapping = mFactory.getDictionary().getClassInfo(mappingClass);
            ClassInfo ciPrimary = mFactory.getDictionary().getClassInfo(currClassName);
            // The mapping class is used only if neither class is an ancestor of the other; e.g. if
            // X is an ancestor of the mapping class Y, X is kept and the column name is not
            // rewritten.
            useGroupClass = !ciPrimary.isAncestorOf(mappingClass) && !ciMapping.isAncestorOf(currClassName); 
        }

        if (useGroupClass) {
            // Side effect: the column name at idx is replaced with a pxPages-qualified reference.
            updateReferencesInVirtualListContainer((ClipboardPageAPI)page, idx, virtualListContainer);
        }

        return (useGroupClass) ? mappingClass : currClassName;
    }
    
    void updateReferencesInVirtualListContainer(ClipboardPageAPI page, int idx, VirtualPageList virtualListContainer){
        
        String groupName = page.getRawString("pyGroupName", false);
        if(groupName != null && groupName.length() > 0){
            String propertyName = page.getRawString("pyPropertyName", false);
            propertyName = StringUtils.concat(0, constructPxPages(groupName), prependDOT(propertyName));
            // set returns the old name, which is dropped from the name-to-index map before the new
            // name is mapped to the same index.
            String setValue = virtualListContainer.getColumnNames().set(idx, propertyName);
            virtualListContainer.getColumnNamesAndIndex().remove(setValue);
            virtualListContainer.getColumnNamesAndIndex().put(propertyName, idx);
        }
    }

    String constructPxPages(String subscript) {
        StringBuilder pageName = new StringBuilder(".pxPages(");
        // Blank or null input returns .pxPages() with its leading dot, unlike the normal path
        // below.
        if(subscript == null || subscript.trim().equals("")){
            return pageName.append(")").toString();
        }
        StringBuilder propertyName = new StringBuilder("");
        // StringTokenizer skips empty tokens, so A..B yields the same result as A.B.
        StringTokenizer st = new StringTokenizer(subscript, ".");
        while(st.hasMoreTokens()){
            String sub = st.nextToken();
            propertyName = propertyName.append(pageName).append(sub).append(")");
        }

        // Each token adds a .pxPages(token) segment; for A.B the builder holds
        // .pxPages(A).pxPages(B) and the leading dot is stripped, giving pxPages(A).pxPages(B).
        return propertyName.toString().substring(1);
    }

    /**
     * Column metadata extracted from the flat data provider mapping.
     */
    public static class FlatDataProviderConfig {
        private final List<List<String []>> mColumns;
        private final Map<String, Integer> mClassIndex;
        
        /**
         * extractor always passes null for the index map, so getIndexmap returns null for configs
         * it builds.
         */
        FlatDataProviderConfig(List <List<String[]>>aColumns, Map<String, Integer> aClassIndex){
            mColumns = aColumns;
            mClassIndex = aClassIndex;
        }
        
        public List<List<String[]>> getColumns(){
            return mColumns;
        }
        public Map<String, Integer> getIndexmap(){
            return mClassIndex;
        }
    }

    private void extractClassGroupInfo(Map<String, Set<String>> classGroupToReferenceMap, Iterator<ClipboardProperty> propIter) {
        // Consumes one element of the caller's iterator; the caller only checks hasNext.
        ClipboardPage groupPage = propIter.next().getPageValue();
        String klassName = groupPage.getString("pyClassName");
        Set<String> groupPropNames = new HashSet<String>();
        // A repeated class name replaces the set recorded earlier for it.
        classGroupToReferenceMap.put(klassName, groupPropNames);
        ClipboardProperty groupProps = groupPage.getProperty("pyProperties");
        Iterator<ClipboardProperty> groupPropsIter = groupProps.iterator();
        while(groupPropsIter.hasNext()){
            String refName = groupPropsIter.next().getStringValue();
            // Names are stored with a leading dot to match the dotted column references compared
            // against them.
            refName = !refName.startsWith(".") ? "." + refName : refName;
            groupPropNames.add(refName);
        }
    }
    
    private String collectReferenceNodeInfo(String topClassName, String currentClassName, String[] arr, String nodeName, String subscript){
    	addNodeStructureInfo(arr, nodeName, subscript);
        ImmutablePropertyInfo info = mFactory.getDictionary().getImmutablePropertyInfo(currentClassName, nodeName);

        // Returning empty leaves the row with only name and subscript, and the next node is looked
        // up under an empty class name.
        if (info == null){
            //no property definition for this node in the current class, so exit
            return("");
        }

        return processReferenceNodeMetadata(topClassName, currentClassName, arr, nodeName, info);
    }

    private String processReferenceNodeMetadata(String topClassName, String currentClassName, String[] arr, String propName,
            ImmutablePropertyInfo info) {
        String className = currentClassName;
        char mode = info.getMode();
        // Only these modes change the class for the following nodes and record a class pair; any
        // other mode keeps the current class and writes no pair.
        switch (mode) {
        case 'G':
        case 'L':
        case 'S':
            className = info.getEmbeddedPageClass();

            // pxPages keeps the current class, which the group mapping may already have switched,
            // instead of the embedded page class.
            if(propName.equals("pxPages")){
                className = currentClassName;
            }
            int length = arr.length;
            setAdditionalMetadata(topClassName, arr, className, length);
            break;

        default:
            break;
        }

        return className;
    }

    private void setAdditionalMetadata(String topClassName, String[] arr, String className, int length) {
        // Class slots are the odd indexes from 3 upward; the first empty one gets the class and
        // the slot before it the top class, and nothing is written once all pairs are filled.
        for(int i = 3; i < length; i+=2){
            if(!StringUtils.isBlank(arr[i])){
                continue;
            }
            //this is convention, for new class name to be set at "class node" so that its value 
            //can be easily grabbed when later transforming query to referencing to original table.
            arr[i - 1] = topClassName; //setting topclass name giving a chance to new node to partition on first class name.
            arr[i] = className;
            break;
        }
    }
    
    private void addNodeStructureInfo(String[] arr, String propName, String subscript) {
        arr[0] = propName;
        String sub = subscript;
        //numeric subscripts are converted from clipboard indexes (starting at 1)
        //to java list indexes (starting at 0)
        if(ComplexQueryResolver.isIndex(sub)){	
            // Clipboard subscripts count from 1, Java lists from 0, so a subscript of 3 is stored
            // as 2.
            sub = Integer.valueOf(Integer.parseInt(sub) - 1).toString();
        }
        arr[1] = sub;	
    }
    
    private PropertyReference.I processGroupInfo(String aPropertyName, String groupName) {
        String propertyName = aPropertyName;
        // With a blank group name the property name is looked up as given, without the dot being
        // added.
        if(!StringUtils.isBlank(groupName)){
            propertyName = prependDOT(propertyName);
            propertyName = ".pxPages(" + groupName + ")" + propertyName;
        }
        return mReferencePool.get(propertyName);
    }
}
