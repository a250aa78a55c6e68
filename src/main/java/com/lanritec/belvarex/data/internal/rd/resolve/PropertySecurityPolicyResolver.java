/*
 * Adds attribute-based property security policies to a report definition before its SQL is
 * generated. resolve collects the classes behind the report's primary table prefix and behind
 * every index, association join and direct join prefix, then processPolicies asks the ABAC policy
 * engine which properties of those classes are secured. Each distinct policy becomes its own
 * ReportContent, with its filters marked as policy conditions and registered against every
 * prefixed property it guards. resolvePolicies then runs the class, filter, runtime and
 * masking-function resolution on those policy contents. The fields uniquePolicyContentMap,
 * autoAddedObjClassCounter and fromSearch carry state between these steps, so processPolicies must
 * run before resolvePolicies.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.StringKey;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.rd.convert.ModelConverter;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertySecurityPolicyResolver implements Resolver {
    private static final String VERSION = ModuleVersion.register("$Id$");
    static final LogHelper oLog = new LogHelper(PropertySecurityPolicyResolver.class);
    /**
     * Numbers the auto-added class filters, giving logic labels such as
     * "AutoAddedPolicyObjClass0", then "AutoAddedPolicyObjClass1". It is shared by all policy
     * contents and search class filters built by this instance, so each label stays distinct
     * within the report.
     */
    private int autoAddedObjClassCounter = 0;
    /**
     * Set by processPolicies from the content source. It decides whether class names in class
     * filters are quoted, and whether a secured property is recorded per class or given a masking
     * function.
     */
    private boolean fromSearch = false;
    /**
     * Keyed by raw prefix + policy name + nearest ancestor with policy, so one policy met for
     * several classes under the same prefix yields a single policy content. resolvePolicies later
     * reads every entry.
     */
    private Map<String, ReportContent> uniquePolicyContentMap = new HashMap<String, ReportContent>();
    
    @Override
    public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) 
    {
        // Returns without changes for set-query contents, when ABAC is disabled for the thread, or
        // for BIX-sourced content.
        if (content.getBasicInfo().isSetQuery() //Only resolve policies in the Primary query
                || !thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()//Only if A-ABAC is enabled
                || "SOURCE_BIX".equals(content.getBasicInfo().getContentSource()))//Not for BIX content
        {
            return;
        }
        // The primary and joined prefixes are kept in separate maps, so each prefix is processed
        // with the class list built for it.
        Map<String, List<String>> prefixToclassListMap = new HashMap<String, List<String>>();
        Map<String, List<String>> joinPrefixToclassListMap = new HashMap<String, List<String>>();
        
        /*
         * Collect the classes of the applies-to class of the report
         */
        processAppliestoClass(content, prefixToclassListMap, paramPage, thread);
        
        /*
         * Check Indexes, Assocs, Joins for property security policies
         */
        processJoinClasses(content, joinPrefixToclassListMap, thread);
        
        /*
         * Handle Policies
         */
        processPolicies(content, prefixToclassListMap, thread);
        // Joined prefixes are handled after the primary prefix. Their policy contents go into the
        // same uniquePolicyContentMap, and the auto-added class filters keep counting from where
        // the primary pass stopped.
        processPolicies(content, joinPrefixToclassListMap, thread);
        // Runs only after both passes, so a reused policy content has its class filter fully
        // extended with every matching class before it is resolved.
        resolvePolicies(content, paramPage, thread);
    }


    /**
     * Resolves each unique policy content in a fixed order: classes, filters, runtime filter
     * values, logic tokens and then masking functions. Each content is first linked to the report
     * as its parent.
     */
    void resolvePolicies(ReportContent content, ParameterPage paramPage, PRThread thread) {
        for (Map.Entry<String, ReportContent> entry : uniquePolicyContentMap.entrySet()) {
            ReportContent policyContent = entry.getValue();
            policyContent.getBasicInfo().setParent(content);
            (new ClassResolver()).resolve(policyContent, paramPage, thread);
            (new FiltersResolver()).resolve(policyContent, paramPage, thread);
            (new RuntimeResolver()).resolveFilters(policyContent.getFilterInfo(), policyContent, false, paramPage, thread);
            String runtimeLogic = policyContent.getFilterInfo().getRuntimeLogic();
            // The token list is rebuilt only when runtime logic exists. A policy whose
            // always-false filters were cleared, for example, keeps its earlier tokens.
            if (!StringUtils.isBlank(runtimeLogic)) {
                List<String> tokens = LogicUtils.getTokenListFromLogic(policyContent.getFilterInfo().getRuntimeLogic(), policyContent.getFilterInfo().getFilters(),
                        thread);
                policyContent.getFilterInfo().setLogicTokens(tokens);
            }
            resolveMaskedFunctions(policyContent, content, paramPage, thread);
        }
    }

    
    
    /**
     * Outside search, the engine is asked to negate each policy's filter logic. Search contents
     * get the logic as it is.
     */
    public void processPolicies(ReportContent content, Map<String, List<String>> prefixToclassListMap, PRThread thread) {
        fromSearch = "SOURCE_SEARCH".equals(content.getBasicInfo().getContentSource());
        //for Search, the filter logic is not negated
        boolean addNegationForFilterLogic = !fromSearch;
        for (Map.Entry<String, List<String>> entry : prefixToclassListMap.entrySet()) {
            String prefix = entry.getKey();
            // The hashed prefix becomes the policy content's base table prefix and is used in
            // property map keys. The raw prefix is used in the unique-content key and in the
            // search-only keys.
            String hashedPrefix = ResolverUtils.getHashedPrefix(content, prefix);
            List<String> classList = entry.getValue();
            // An empty list never reaches the engine. This happens, for instance, when a union
            // class override is blank.
            if (classList.isEmpty())
                continue;
            /*
             * Get the policies that apply to the class list
             */
            List<ISecuredPropertiesFiltersInfo> psfiList;
            try {
                // On failure the content is flagged as security-violated before the exception is
                // rethrown, so the caller sees both the flag and the error.
                psfiList = thread.getAuthorization().getABACSecurityPolicyEngine().getSecuredPropertiesForSQL(thread.getPublicAPI(), classList, addNegationForFilterLogic);
            }
            catch (Exception e) {
                //Set security violation if re-throwing the exception.
                content.getBasicInfo().setSecurityViolated(true);
                oLog.error("An error occured while processing the security policies - " + e.getMessage(), e);
                throw e;
            }
            /*
             * Create the policy filters and the properties that need to be set to NULL
             */
            Map<StringKey, List<ReportContent>> propertytoContentListMap = content.getBasicInfo().getPropToReportContentListMap();
            // Pairs the n-th policy info with classList.get(n). It advances once per policy info,
            // not once per property.
            int index = 0;
            
            if (null != psfiList) {//loop through policies
                for (ISecuredPropertiesFiltersInfo spfi : psfiList) {
                    //get the properties specific to the class
                    for (Map.Entry<String, ISecuredPropertiesRAFInfo> map1Entry : spfi.getSecuredPropertiesRAFInfo().entrySet()) {
                        String propertyName = map1Entry.getKey();
                        String policyName = map1Entry.getValue().getPolicyName();
                        String functionName = map1Entry.getValue().getRAFSignature();
                        // The policy's page supplies the nearest ancestor class with the policy.
                        // That class becomes the policy content's class name and is part of the
                        // unique key.
                        ClipboardPage policyContentPage = spfi.getSecuredPropertiesFiltersInfo().get(policyName);
                        String nac = policyContentPage.getString(".pyNearestAncestorWithPolicy");
                        // For example, prefix "PC0", policy "P1" and ancestor "Work-A" give the
                        // key "PC0P1Work-A".
                        String mapKey = prefix + policyName + nac;
                        boolean isFiltersAlwaysFalse = policyContentPage.getBoolean(".pyFiltersAreAlwaysFalse");
                        ReportContent policyContent;
                        // A policy already built for this key only gets the current class appended
                        // to its auto-added class filter and is registered for this property.
                        if (uniquePolicyContentMap.containsKey(mapKey)) {
                            policyContent = uniquePolicyContentMap.get(mapKey);
                            updateObjClassFilter(policyContent, classList.get(index));
                            updatePrefixPropertyToRCListMap(propertytoContentListMap, hashedPrefix + propertyName, policyContent);
                        }
                        else {
                            // A new policy content takes the report's hashed prefix, database name
                            // and database-selection flags, so it queries the same tables as the
                            // report.
                            policyContent = ModelConverter.from(policyContentPage, thread);
                            policyContent.getBasicInfo().setBaseTablePrefix(hashedPrefix);
                            policyContent.getBasicInfo().setClassName(nac);
                            policyContent.getBasicInfo().setUseAlternateDB(content.getBasicInfo().useAlternateDB());
                            policyContent.getBasicInfo().setForceUseStandardDB(content.getBasicInfo().isForceUseStandardDB());
                            policyContent.getBasicInfo().setDatabaseName(content.getBasicInfo().getDatabaseName());
                            //If the policy filters are always false, drop them
                            if (isFiltersAlwaysFalse) {
                                policyContent.getFilterInfo().getFilters().clear();
                                policyContent.getFilterInfo().setLogic("");
                            }
                            // Flags every remaining filter as a policy condition. A cleared list
                            // flags nothing.
                            for (Filter f : policyContent.getFilterInfo().getFilters()){
                                f.setPolicyCondition(true);
                            }
                            uniquePolicyContentMap.put(mapKey, policyContent);
                            // Pages, classes and parameters are copied once per new policy
                            // content. Reused contents skip this, so they are not duplicated for
                            // the same key.
                            copyPolicyPagesAndParamsToContent(content, policyContent);
                            // The BI flow gets no auto-added class filter.
                            if (!content.isPegaBIFlow())
                                addPolicyObjClassFilter(classList.get(index), policyContent, thread);
                            updatePrefixPropertyToRCListMap(propertytoContentListMap, hashedPrefix + propertyName, policyContent);
                        }
                        // Search outside the BI flow only records which class each secured
                        // property came from. Every other case attaches a masking function to the
                        // policy content.
                        if (fromSearch && !content.isPegaBIFlow()){//if search, record the class the property comes from
                            updatePropertyToClassMap(content, propertyName, classList.get(index));
                        }
                        else {
                            //mark properties that need to be stitched with policy function output
                            addMaskingFunction(propertyName, functionName, policyContent);
                        }//end of not fromSearch branch

                    }//end of propertyName loop
                    index++;
                }//end of policy loop
            }
            // Runs for every prefix, even when the engine returned no policies.
            populateRCForNoPoliciesForSearch(thread, content, prefix, classList, propertytoContentListMap);
        }//end of primary/joined class loop
    }

    /**
     * Resolves the masking function fields of a policy content. A secured property whose name
     * contains "()" is matched against the report's list fields, and one field is built per match.
     * For example, property ".A().B" splits into [".A", ".B"]. Field "PC1.A(x).B" splits into
     * ["PC1.A", ".B"], which strips to [".A", ".B"]. The two lists match, so ".A().B" in the
     * function signature is replaced by ".A(x).B", and the new field is keyed by ".A(x).B".
     */
    private void resolveMaskedFunctions(ReportContent policyContent, ReportContent content, ParameterPage paramPage, PRThread thread) {
        Map<StringKey, ListField> embedSecuredFields = new HashMap<StringKey, ListField>();
        for (Map.Entry<StringKey, ListField> entry1 : policyContent.getFilterInfo().getSecuredPropertiesInfo().entrySet()){
            String propName = entry1.getKey().getKeyName();
            ListField field = entry1.getValue();
            if (ValidationUtils.isFunctionReference(field.getName())){
                if (propName.contains("()")) {
                    List<String> tokens = Arrays.asList(propName.split ("\\(\\)"));
                    for (ListField f : content.getListFields()){
                        // Report field names may carry an alphanumeric argument inside the
                        // parentheses, while policy property names use empty ones.
                        List<String> fieldTokens = Arrays.asList(f.getName().split ("\\([a-zA-Z0-9]*\\)"));
                        int matchCount = 0;
                        if (tokens.size() != fieldTokens.size())
                            continue;
                        for (int i = 0; i < tokens.size(); i++) {
                            String rep = getPropertyNameWithoutPrefix(fieldTokens.get(i));
                            if (tokens.get(i).equals(rep))
                                matchCount++;
                        }
                        // Only a field whose tokens all match in count and in order is used.
                        if (matchCount != tokens.size())
                            continue;
                        String rep = getPropertyNameWithoutPrefix(f.getName());
                        String newFieldName = field.getName().replace(propName, rep);
                        ListField embedField = new ListField(newFieldName, "abacMaskingFunction");
                        (new ListResolver()).resolveField(embedField, null, policyContent, thread);
                        if (embedField != null && embedField.isLateResolve())
                            (new RuntimeResolver()).resolveField(embedField, true, policyContent, paramPage, thread);
                        embedSecuredFields.put(new StringKey(rep), embedField);
                    }//end of field loop
                }
                else {        
                    (new ListResolver()).resolveField(field, null, policyContent, thread);
                    if (field != null && field.isLateResolve())
                        (new RuntimeResolver()).resolveField(field, true, policyContent, paramPage, thread);
                }
            }
        }//end of policy fields stitching
        // New fields are added only after the loop, because putting them in while iterating over
        // the same map's entries would change it mid-iteration.
        for (Map.Entry<StringKey, ListField> entry2 : embedSecuredFields.entrySet()){
            policyContent.getFilterInfo().getSecuredPropertiesInfo().put(new StringKey(entry2.getKey().getKeyName()), entry2.getValue()); 
        }
    }

    /**
     * Drops everything before the first dot unless the dot is at position 0. "PC1.A" becomes ".A",
     * while ".A" and "A" are returned unchanged.
     */
    private String getPropertyNameWithoutPrefix(String reference) {
        String propertyName = reference;
        int dot = propertyName.indexOf(".");
        if (dot > 0) {
            propertyName = propertyName.substring(dot);
        }
        return propertyName;
    }
    
    /**
     * Builds ".pxObjClass EQ class" under the given logic label. The class name is quoted unless
     * the content comes from search.
     */
    private Filter getPolicyClassFilter(String logic, String className) {
        Filter f = new Filter();
        f.getLeftOperand().setName(".pxObjClass");
        f.getRightOperand().setName(fromSearch ? className : StringUtils.quote(className));
        f.setOperationType(OperationType.EQ);
        f.setLogic(logic);
        return f;
    }
    
    /*
     * Maps the base table prefixes to the classes of the applies-to class
     */
    private void processAppliestoClass(ReportContent content, Map<String, List<String>> prefixToclassListMap, ParameterPage paramPage, PRThread thread) {
        
        // A skipped class leaves no entry for the primary prefix, so no policies are looked up for
        // it.
        if (skipSecurityPolicyProcessingForClass(content.getBasicInfo().getClassName(), thread))
            return;
        
        List<String> baseClassList = new ArrayList<String>();
        //if using implementing class and include descendent clases then union should be used to mimic "class :: method() handling
        if ((content.getBasicInfo().isUseImplementationClass() && content.getBasicInfo().isIncludeAllDescendantClasses()) || content.getBasicInfo().isMetadataUnion()){
            //use the union class override as the class list
            if(!StringUtils.isBlank(content.getFilterInfo().getUnionClassOverride())) {
            	baseClassList.addAll(Arrays.asList(content.getFilterInfo().getUnionClassOverride().replaceAll(" ","").split(",")));
            }
            prefixToclassListMap.put(content.getBasicInfo().getBaseTablePrefix(), baseClassList);
            for (SubReport sr : content.getSetQueries()){
                List<String> setReportClassList = new ArrayList<String>();
                if (!StringUtils.isBlank(sr.getContent().getFilterInfo().getUnionClassOverride())){
                	setReportClassList.addAll(Arrays.asList(sr.getContent().getFilterInfo().getUnionClassOverride().replaceAll(" ","").split(",")));
                }
                prefixToclassListMap.put(sr.getContent().getBasicInfo().getBaseTablePrefix(), setReportClassList);
            }
        }
        else {
            //a class group contributes all of its classes
            if (CommonUtils.isClassGroup(content.getBasicInfo().getClassName(), thread))    
                baseClassList.addAll(CommonUtils.getClassesInClassGroup(content.getBasicInfo().getClassName(), thread));
            else
                baseClassList.add(content.getBasicInfo().getClassName());
            //apply the .pxObjClass filters of the report to the class list
            baseClassList = getFilteredClassList(baseClassList, content, paramPage, thread);
            prefixToclassListMap.put(content.getBasicInfo().getBaseTablePrefix(), baseClassList);
        }
    }
    
    /**
     * The first index or join seen for a prefix wins. Indexes come first, then association joins,
     * then direct joins.
     */
    private void processJoinClasses(ReportContent content, Map<String, List<String>> joinPrefixToclassListMap, PRThread thread) {
        //walk thru indexes, associations and joins
        for (Index ind : content.getIndexes()) {
            if (!joinPrefixToclassListMap.containsKey(ind.getPrefix())){
                updateClasstoListMap(joinPrefixToclassListMap, ind.getPrefix(), ind.getIndexClass(), thread);
            }
        }
        for (Association asn : content.getAssociations()) {
            for (Join join : asn.getJoins()) {
                if (!joinPrefixToclassListMap.containsKey(join.getPrefix())){
                    updateClasstoListMap(joinPrefixToclassListMap, join.getPrefix(), join.getClassName(), thread);
                }
            }
        }
        for (Join join : content.getJoins()) {
            if (!joinPrefixToclassListMap.containsKey(join.getPrefix())){
                updateClasstoListMap(joinPrefixToclassListMap, join.getPrefix(), join.getClassName(), thread);
            }
        }
    }

    /**
     * The joined class is always expanded through getClassesInClassGroup. A skipped class gets no
     * map entry.
     */
    void updateClasstoListMap(Map<String, List<String>> prefixToClassListMap, String prefix, String className, PRThread thread) {
        if (skipSecurityPolicyProcessingForClass(className, thread))
            return;
        List<String> joinClassList = new ArrayList<String>();
        joinClassList.addAll(CommonUtils.getClassesInClassGroup(className, thread));
        prefixToClassListMap.put(prefix, joinClassList);
    }

    @SuppressWarnings("deprecation")
    private boolean skipSecurityPolicyProcessingForClass(String className, PRThread thread) {
        // Skips a class when ABAC is not enabled for it. Classes whose names begin with "Index-"
        // are never skipped.
        return !thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabledForClass(thread.getPublicAPI(), className) && !className.startsWith("Index-");
    }

    /**
     * Applies at most one .pxObjClass filter, and only when the report has filter logic. If that
     * filter is ORed with the rest, the list is returned unchanged. Otherwise the report's runtime
     * logic is seeded with the parenthesised logic when it is blank, and the filter is resolved
     * and applied.
     */
    private List<String> getFilteredClassList(List<String> classList, ReportContent content, ParameterPage paramPage, PRThread thread) {
        //check if class filters are applicable
        for (Iterator it = content.getFilterInfo().getFilters().iterator(); it.hasNext();){
            Filter f = (Filter) it.next();
            if (!f.getLeftOperand().getName().equals(".pxObjClass"))
                continue;
            //Class filter found; only used when filter logic exists
            if (!StringUtils.isBlank(content.getFilterInfo().getLogic())) {
                List<String> tokens = LogicUtils.getTokenListFromLogic(content.getFilterInfo().getLogic(), content.getFilterInfo().getFilters(), false, "", thread);
                boolean isObjClassORed = ObjClassFilterUtils.isObjClassORed(tokens, f.getLogic());
                if (isObjClassORed){
                    //class filter is ORed, keep the class list as is
                    return classList;
                }
                else {
                    if (!StringUtils.isBlank(content.getFilterInfo().getLogic()) && StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()))
                        content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ")");
                    resolveObjClassFilter(classList, f, content, paramPage, thread);
                    f.getRuntimeValues().clear();//to clear the runtime values added while resolving the filter
                    break;
                }
            }
        }//end of filter loop
        return classList;
    }

    /**
     * Resolves the class filter against the report content, resolving its right operand at runtime
     * when it is late-resolved. It then hands the filter and class list to
     * ObjClassFilterUtils.applyFilter.
     */
    private void resolveObjClassFilter(List<String> classList, Filter filter, ReportContent content, ParameterPage paramPage, PRThread thread) {
        //resolve the class filter and apply it to the class list
        (new FiltersResolver()).resolveFilter(filter, content, thread);
        if (filter.getRightOperand().isLateResolve())
            (new RuntimeResolver()).resolveFilterValue(filter, content.getFilterInfo(), content, false, paramPage, thread);
        classList = ObjClassFilterUtils.applyFilter(classList, filter, thread);
    }

    /**
     * Appends every page, class and parameter of the policy to the report without checking for
     * duplicates.
     */
    private void copyPolicyPagesAndParamsToContent(ReportContent content, ReportContent policyContent) {
        for (PageClass pageClass : policyContent.getPagesAndClasses()) {
            content.getPagesAndClasses().add(pageClass);
        }
        for (Parameter param : policyContent.getParameters()) {
            content.getParameters().add(param);
        }
    }

    /**
     * Extends only the first auto-added .pxObjClass filter. Spaces are removed before the
     * comparison, and a class already present is not appended. For example, "'A'" with class B
     * becomes "'A','B'". Contents without such a filter, as in the BI flow, stay unchanged.
     */
    private void updateObjClassFilter(ReportContent policyContent, String className) {
        for(Filter f : policyContent.getFilterInfo().getFilters()){
            if (!f.getLeftOperand().getName().equals(".pxObjClass") || !f.getLogic().startsWith("AutoAddedPolicyObjClass"))
                continue;
        List<String> objClassList = Arrays.asList(StringUtils.replaceAll(f.getRightOperand().getName(), " ", "").split(","));
        String tempClassName = fromSearch ? className : StringUtils.quote(className);
        if (!objClassList.contains(tempClassName)) {
                f.getRightOperand().setName(f.getRightOperand().getName() + "," + tempClassName);
            }
            break;
        }
    }

    /**
     * Keeps one list of policy contents per prefixed property and adds a given content at most
     * once.
     */
    private void updatePrefixPropertyToRCListMap(Map<StringKey, List<ReportContent>> propertytoContentListMap, String key, ReportContent policyContent) {
        if (!propertytoContentListMap.containsKey(new StringKey(key))) {
            List<ReportContent> rcList = new ArrayList<ReportContent>();
            rcList.add(policyContent);
            propertytoContentListMap.put(new StringKey(key), rcList);
        }
        else {
            List<ReportContent> rcList = propertytoContentListMap.get(new StringKey(key));
            if (!rcList.contains(policyContent))
                rcList.add(policyContent);
        }
    }
    
    /**
     * Adds the class filter only for classes that are not mapped to an external database and whose
     * .pxObjClass is exposed. Existing logic is wrapped, so "A OR B" becomes
     * "AutoAddedPolicyObjClass3 AND (A OR B)". A DatabaseException is rethrown as
     * UnexpectedResolveReportException.
     */
    private void addPolicyObjClassFilter(String className, ReportContent policyContent, PRThread thread){
        try {
            if (!DatabaseUtils.isMappedToExternal(className, thread) && DatabaseUtils.isObjClassExposed(className, thread)) {
                String logic = "AutoAddedPolicyObjClass" + autoAddedObjClassCounter++;
                policyContent.getFilterInfo().getFilters().add(getPolicyClassFilter(logic, className));
                if (StringUtils.isBlank(policyContent.getFilterInfo().getLogic()))
                    policyContent.getFilterInfo().setLogic(logic);
                else
                    policyContent.getFilterInfo().setLogic(logic + " AND (" + policyContent.getFilterInfo().getLogic() + ")");
            }
        }
        catch (DatabaseException ex) {
            throw new UnexpectedResolveReportException(ex);
        }
    }
    
    /**
     * The first function recorded for a property in a policy content wins. Later ones are ignored.
     */
    private void addMaskingFunction(String propertyName, String functionName, ReportContent policyContent) {
        if (!policyContent.getFilterInfo().getSecuredPropertiesInfo().containsKey(new StringKey(propertyName))) {
            ListField functionField = new ListField(functionName, "abacMaskingFunction");
            policyContent.getFilterInfo().getSecuredPropertiesInfo().put(new StringKey(propertyName), functionField);
        }
    }
    
    /**
     * Appends the class and stores the list back. The same class can appear more than once.
     */
    private void updatePropertyToClassMap(ReportContent content, String propertyName, String className){
        List<String> classList = (List) content.getPropertyToClassListMap().get(propertyName);
        if (classList == null){
            classList = new ArrayList<String>();
        }
        classList.add(className);
        content.addToPropertyToClassListMap(propertyName, classList);    
    }
    
    /**
     * Both forms select rows whose class is outside propClassList, and the shorter list is
     * written. With classes [A,B,C,D], propClassList [A] gives "NEQ A", while [A,B,C] gives "EQ
     * D". On a tie EQ is used. Names are not quoted here.
     */
    private Filter getPolicyClassFilter(String logic, List<String> propClassList, List<String> classList) {
        List<String> localClassList = new ArrayList<String>(classList);
        localClassList.removeAll(propClassList);
        
        boolean useNotEqualsOp = propClassList.size() < localClassList.size() ? true : false;
        List<String> tempList = useNotEqualsOp ? propClassList : localClassList;
        DelimitedStrings delimitedClassList = new DelimitedStrings(",");
        for (String className : tempList) {
            delimitedClassList.add(className);
        }
        
        Filter f = new Filter();
        f.getLeftOperand().setName(".pxObjClass");
        f.getRightOperand().setName(delimitedClassList.toString());
        f.setOperationType(useNotEqualsOp?OperationType.NEQ:OperationType.EQ);
        f.setLogic(logic);
        
        return f;
    }
    
    /**
     * Handles each recorded property whose class list is not empty and differs in size from the
     * prefix's class list. It builds a class-filter-only content with base prefix "PC0", keyed by
     * the raw prefix plus the property name. External or unexposed classes, judged by the first
     * listed class, are skipped. A DatabaseException still lets the filter be added.
     */
    private void populateRCForNoPoliciesForSearch(PRThread thread, ReportContent content, String prefix, List<String> classList,
            Map<StringKey, List<ReportContent>> propertytoContentListMap) {
        for (String propName : content.getPropertyToClassListMap().keySet()) {
            //for each property that is not found in all classes of the class list, create a Report Content with a class filter
            List<String> propClassList = (List) content.getPropertyToClassListMap().get(propName);
            if (propClassList.isEmpty())
                continue;
            if (propClassList.size() != classList.size()) {
                String className = propClassList.get(0);
                try {
                    if (DatabaseUtils.isMappedToExternal(className, thread) || !DatabaseUtils.isObjClassExposed(className, thread))
                        continue;
                }
                catch (DatabaseException e) {
                    //proceed with the class filter
                }
                ReportContent rc = new ReportContent();
                rc.getBasicInfo().setClassName(className);
                rc.getBasicInfo().setBaseTablePrefix("PC0");
                String logic = "AutoAddedPolicyObjClass" + autoAddedObjClassCounter++;
                rc.getFilterInfo().getFilters().add(getPolicyClassFilter(logic, propClassList, classList));
                rc.getFilterInfo().setLogic(logic);
                updatePrefixPropertyToRCListMap(propertytoContentListMap, prefix+propName, rc);
            }
        }
    }

    @Override
    public String getName() {
        return "PropertySecurityPolicy";
    }
}
