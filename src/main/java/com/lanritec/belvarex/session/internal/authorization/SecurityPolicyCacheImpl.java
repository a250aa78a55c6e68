/*
 * Answers attribute-based access policy lookups per tenant, class and action. preLoad runs one
 * query per tenant that fills mClassesWithPoliciesSet with upper-cased tenant:class:action keys,
 * then records the tenant in mPreloadedTenants; the lookups call it first when the tenant is not
 * yet recorded. getClassActionPolicies resolves the class to itself or a qualifying ancestor. It
 * then answers from classActionPolicyCache or mClassesWithNoPoliciesSet when the key is present.
 * Otherwise it runs a Rule-Access-Policy report query and records the outcome. The encryption
 * helpers reuse this path with the PropEncrpt action, and a database error during a query clears
 * the cache.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyBaseInfo;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SecurityPolicyCacheImpl extends SecurityPolicyCacheBase implements ISecurityPolicyCache {

    private static final String VERSION = ModuleVersion.register("$Id: SecurityPolicyCacheImpl.java 205280 2016-07-26 11:27:23Z jdoe $");

    @Override
    public List<SecurityAccessPolicyBaseInfo> getClassActionPolicies(
            String aClassName, String aAction, boolean bCheckAncestorClasses, PublicAPI aTools) {
        // The tenant id decides whether preLoad must run; preLoad records the tenant only after
        // its query succeeds, so a failed preload is attempted again on the next call.
        String tenantId = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());
        // Fetch policies sets from the database if tenant is not preloaded.
        if (!mPreloadedTenants.contains(tenantId)) {
            preLoad (aTools.getThread());
        }

        // From here aClassName is the resolved class, so every key below names the class that owns
        // the policies rather than the class asked about; null means ABAC is off for the class
        // (except for PropEncrpt) or no class in scope has policies for the action.
        aClassName = getAncestorClassNameWithPolicies(aClassName, aAction, bCheckAncestorClasses, aTools);
        if (aClassName == null) {// Return null if there are no ancestor class that has policies
            return null;
        }

        List<SecurityAccessPolicyBaseInfo> policiesBasedOnClassAndAction = null;
        // One key, built from the resolved class, the action and the thread, is shared by the
        // cache lookup, the no-policy set and the put below, so all three must stay in step.
        PRThread prThread = aTools.getThread();
        // Check if class with action already exists in class-action Policy Cache
        if (classActionPolicyCache.containsKey(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(aClassName,aAction,prThread))) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Policies found for the class "+aClassName+" "+aAction);
            }
            return (List<SecurityAccessPolicyBaseInfo>) classActionPolicyCache.get(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(aClassName,aAction,prThread));
        }
        // A key already in mClassesWithNoPoliciesSet skips the database and leaves the result
        // null, and that path adds the key again below.
        if (!mClassesWithNoPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(aClassName,aAction,prThread))) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Policies not found for the class "+aClassName+" "+aAction+". So retreiving from Database");
            }
            // Exceptions from the report query propagate out of this method before anything is
            // cached.
            policiesBasedOnClassAndAction = getClassActionPoliciesFromDB(aClassName, aAction, bCheckAncestorClasses, aTools);
        }

        // Place the policies only when found
        if (policiesBasedOnClassAndAction != null) {
            // An empty list is non-null, so it is cached as a positive entry; only null puts the
            // pair in the no-policy set.
            classActionPolicyCache.put(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(aClassName,aAction,prThread),policiesBasedOnClassAndAction);
            return policiesBasedOnClassAndAction;
        } else {
            synchronized (mClassesWithNoPoliciesSet) {
                mClassesWithNoPoliciesSet.add(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(aClassName,aAction,prThread));
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty list, both when doesClassHavePolicies rejects the pair and when
     * the report yields no results page; the caller turns either case into a no-policy entry.
     */
    private List<SecurityAccessPolicyBaseInfo> getClassActionPoliciesFromDB (
            String aClassName, String aAction, boolean bCheckAncestorClasses, PublicAPI atools) {
        List<SecurityAccessPolicyBaseInfo> policiesBasedOnClassAndAction;
        // Only go to the database when the class and action pair is known to have policies.
        if (doesClassHavePolicies(aClassName, aAction, atools)) {
            policiesBasedOnClassAndAction = getRuleAccessPoliciesByClassAndAction(atools, aClassName, aAction);
            if (policiesBasedOnClassAndAction != null) {
                return policiesBasedOnClassAndAction;
            }
        }
        return null;
    }

    /**
     * Get the nearest class in the hierarchy of the given class that has policies for the action.
     * @param aClassName The actual class name
     * @param aAction Name of the action
     * @return Nearest ancestor class name that has policies.
     */
    @Override
    public String getNearestAncestorClassWithPolicy(
            String aClassName, String aAction, PublicAPI aTools) {
        // Same preload guard as getClassActionPolicies, then the search always includes ancestors.
        String tenantId = SecurityCacheUtils.getTenantIdFromThread((IPRThread)aTools.getThread());
        // Fetch policies sets from the database if tenant is not preloaded.
        if (!mPreloadedTenants.contains(tenantId)) {
            preLoad (aTools.getThread());
        }
        // Check if any of the ancestors has policies and position of the ancestors
        return getAncestorClassNameWithPolicies(aClassName, aAction, true, aTools);
    }

    /**
     * Method that returns the ancestor class name that has policies, if no class with
     * class -action combination returns null.
     * @param className name of the class
     * @param action name of the action
     * @param checkAncestorClassses whether ancestor classes are searched too
     * @param aTools tools of the current thread
     * @return null / ancestor class name that has policies.
     */
    private String getAncestorClassNameWithPolicies (
            String className, String action, boolean checkAncestorClassses, PublicAPI aTools) {
        // check if prefetch of policies is complete.
        if (!isPreloadedforTenant(aTools.getThread())) {
            preLoad (aTools.getThread());
        }
        // Don't allow further processing if ABAC is not enabled for the class,
        // unless it is the PropEncrpt action
        if (!"PropEncrpt".equals(action) && !aTools.getAuthorizationHandle().getABACSecurityPolicyEngine().isABACEnabledForClass(aTools, className)) {
            // PropEncrpt skips the ABAC switch, so encryption policies still resolve on classes
            // without ABAC enabled.
            return null;
        }
        // DiscoverOrRead
        boolean doesActionContainsDiscover = "DiscoverOrRead".equals(action) || "NotReadAndDiscover".equals(action)? true: false;
        // Check the given class itself first
        if (doesActionContainsDiscover) {
            // DiscoverOrRead and NotReadAndDiscover are both satisfied by Read or Discover
            // policies, e.g. a class with only Read policies is returned for DiscoverOrRead.
            if (doesClassHavePolicies(className, "Read",aTools) || doesClassHavePolicies(className, "Discover",aTools)) {
                return className;
            }
        } else if (doesClassHavePolicies(className, action,aTools)) {
            return className;
        }

        if (checkAncestorClassses) {
            // A missing class definition throws here, whereas the public
            // getClassActionPoliciesFromDB returns an empty list for the same case.
            ClassDefinition classDef = aTools.getDatabase().getClassDef(className);
            if (classDef == null) {
                throw new PRRuntimeException("Class definition not found for class name :"+className);
            }
            PRThread prThread = aTools.getThread();
            Set<String> classSet = new HashSet<String>();
            Iterator classIterator = classDef.getAncestorIter();
            // iterate thro available classes to find
            // we are interested in policies that are created on Just our class or an ancestor immediate position
            while (classIterator.hasNext()) {
                String ancestorClassName = classIterator.next().toString();
                // The @baseclass entry is skipped, ignoring case, and ancestors are checked only
                // against the preloaded key set, never through doesClassHavePolicies as the given
                // class was.
                if (!ancestorClassName.equalsIgnoreCase("@baseclass")) {
                    boolean doesMClassesWithPoliciesSethavePolicies = false;
                    // for Discover or Read case
                    if (doesActionContainsDiscover) {
                        doesMClassesWithPoliciesSethavePolicies = mClassesWithPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKey(ancestorClassName, "Read", aTools))
                                || mClassesWithPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKey(ancestorClassName, "Discover", aTools));
                    } else {
                        doesMClassesWithPoliciesSethavePolicies = mClassesWithPoliciesSet.contains(SecurityCacheUtils.getClassActionPolicyKey(ancestorClassName, action, aTools));
                    }
                    // The first ancestor with a matching key decides the result: it is returned
                    // only if its own first ancestor is the next entry in the given class's
                    // ancestor chain. E.g. for class C with ancestors B then A, where B has
                    // policies and B's parent is A, the next entry after B is A, so B is returned;
                    // if B's parent were X, C itself is returned.
                    if (doesMClassesWithPoliciesSethavePolicies) {
                        // Check for the collaborative position of the class with policies with the given class.
                        String ancestorClassParent = ((ClassDefinition) aTools.getDatabase().getClassDef(ancestorClassName).getAncestorIter().next()).getName();
                        String ClassIteratorNext = ((ClassDefinition) classIterator.next()).getName();
                        // If matches, then return class name having policies otherwise return the given class
                        if (ancestorClassParent.equals(ClassIteratorNext)) {
                            return ancestorClassName;
                        }
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Hierarchy of the class with policies (" +ancestorClassName+ ") is conflicting with hierarchy of the given class (" +className+ ").");
                        }
                        return className;
                    }
                    // Add to list of processed classes
                    classSet.add(SecurityCacheUtils.getClassActionPolicyKeyWithRulesSetListHashAsSuffix(ancestorClassName,action, prThread));
                }

            }

        }
        // Reached when ancestors are not searched, or none of them has a matching key.
        return null;
    }

    /**
     * Method will return list of policies given Class and Action
     */
    private List<SecurityAccessPolicyBaseInfo> getRuleAccessPoliciesByClassAndAction(PublicAPI tools, String className, String action){
        ClipboardPage pgContentPage = null;
        try{
            // The page name PoliciesList must match the {PoliciesList...} references in the SQL
            // and the findPage calls below; the finally block removes the page after each call.
            pgContentPage = tools.createPage("Code-Pega-List", "PoliciesList");
            pgContentPage.putString(".pyUseProductionRuleSets", "True");
            pgContentPage.putString(".pyRuleResolveResults", "True");
            // The SQL below has no class filter; the class reaches the query only through
            // .pyResolveOnClass, alongside rule resolution and production rule sets.
            pgContentPage.putString(".pyResolveOnClass", className);
            pgContentPage.putString(".pyMaxRecords", "0");
            pgContentPage.putString(".pyObjClass", "Rule-Access-Policy");

            StringBuffer sqlBuf = new StringBuffer();
            // PropEncrpt selects every column, because its rows are read for
            // .pyEncryptedProperties rather than the 18 named fields.
            if (!action.equalsIgnoreCase("PropEncrpt")) {
                sqlBuf.append("select ");
                StringBuffer selectFields=new StringBuffer();
                String[] selectFieldsArr = {"pyPurpose","pyPolicyCondition","pyEffect","pzInsKey","pyRuleStarts","pyRuleEnds"
                        ,"pyRuleAvailable","pyCircumstanceProp","pyCircumstanceVal","pyCircumstanceDateProp","pyCircumstanceDate"
                        ,"pyBaseRule","pyCircumstanceType","pySortDateCircumWithinRSMajor","pyRuleSet","pyRuleSetVersion","pyClassName","pyParentOverRide"};
                // Append all the select fields
                for (int i = 0; i < selectFieldsArr.length; i++) {
                    // Each of the 18 properties gets a report mapping page and a select item, so
                    // results land on properties of the same names.
                    ClipboardPage mappingPage = tools.createPage("Embed-ReportMapping", "");
                    mappingPage.putString(".pyClassName", "Rule-Access-Policy");
                    String columnName = tools.getDatabase().getColumnForProperty("Rule-Access-Policy", selectFieldsArr[i]);
                    mappingPage.putString(".pyPropertyName", selectFieldsArr[i]);
                    pgContentPage.getProperty(".pyMapping").add(mappingPage);
                    // E.g. pyPurpose adds its mapped column followed by as "pyPurpose" and a
                    // comma; the substring call then drops the last comma before from.
                    selectFields.append(columnName + " as \"" + selectFieldsArr[i] + "\",");
                }

                // stripping last comma
                sqlBuf.append(selectFields.substring(0, selectFields.length() -1));
                sqlBuf.append(" from ");
            } else {
                sqlBuf.append("select * from ");
            }

            sqlBuf.append("{CLASS:Rule-Access-Policy}");
            sqlBuf.append(" where pyActionName = ");
            sqlBuf.append("{PoliciesList.pyPreparedValues(1)}");
            sqlBuf.append(" AND ");
            // Rows from rule sets whose name contains @ are excluded; the %@% pattern and the
            // action are both bound as prepared values on the page.
            sqlBuf.append("pyRuleSet NOT LIKE ");
            sqlBuf.append("{PoliciesList.pyPreparedValues(2)}");
            pgContentPage.putString(".pyPreparedValues(1)", action);
            pgContentPage.putString(".pyPreparedValues(2)", "%@%");

            String sql = sqlBuf.toString();
            // executeRDB writes the rows to pxResults on the page that the SQL names, which is
            // read back below through findPage.
            tools.getDatabase().executeRDB(sql, pgContentPage);

            // Null means there was no results page; an empty list means the query ran and returned
            // no rows.
            if (tools.findPage("PoliciesList") != null && tools.findPage("PoliciesList").getProperty("pxResults") != null){
                return populatePoliciesFromClipboard(tools.findPage("PoliciesList").getProperty("pxResults").iterator(), action);
            } else {
                return null;
            }

        } catch (DatabaseException e) {
            pgContentPage.addMessage(e.getMessage());
            oLog.error("Exception occured while looking for policies , So clearing cache");
            // A database failure clears the whole cache and throws, so the caller does not record
            // the pair as having no policies.
            clearCache((IPRThread) tools.getThread());
            throw new PRRuntimeException("Exception occured while looking for policies: " + e.getMessage());
        } finally {
            // Runs after the return value is produced or the exception is thrown, removing the
            // list page in both cases.
            tools.findPage("PoliciesList").removeFromClipboard();
        }
    }

    /**
     * Builds one SecurityAccessPolicyInfo per result row, in row order, copying the class, the
     * purpose as policy name and the parent override. Outside PropEncrpt it also copies the
     * condition; for PropEncrpt it instead collects each .pyPropertyName from
     * .pyEncryptedProperties.
     */
    private List<SecurityAccessPolicyBaseInfo> populatePoliciesFromClipboard(
            Iterator<ClipboardProperty> policyIterator, String action) {
        List<SecurityAccessPolicyBaseInfo> policiesList = new ArrayList<SecurityAccessPolicyBaseInfo>();
        while (policyIterator.hasNext()) {
            SecurityAccessPolicyBaseInfo accessPolicyInfo = new SecurityAccessPolicyInfo();
            ClipboardPage policyInfo = policyIterator.next().getPageValue();
            if (!action.equalsIgnoreCase("PropEncrpt")) {
                accessPolicyInfo.setPolicyConditionName(policyInfo.getString(".pyPolicyCondition"));
            }
            accessPolicyInfo.setClassName(policyInfo.getString(".pyClassName"));
            accessPolicyInfo.setPolicyName(policyInfo.getString(".pyPurpose"));
            accessPolicyInfo.setParentOverride(policyInfo.getBoolean(".pyParentOverRide"));
            if (action.equalsIgnoreCase("PropEncrpt")) {
                ClipboardProperty encryptedPropList = policyInfo.getProperty(".pyEncryptedProperties");
                if (null != encryptedPropList) {
                    Iterator<ClipboardProperty> propiter = encryptedPropList.iterator();
                    while (propiter.hasNext()) {
                        ClipboardPage propPage = propiter.next().getPageValue();
                        accessPolicyInfo.addEncryptedProperties(propPage.getString(".pyPropertyName"));
                    }
                }
            }
            policiesList.add(accessPolicyInfo); // Populate access policy info
        }
        return policiesList;
    }


    /**
     * Counts Rule-Access-Policy rows for the exact class and action; e.g. a count of "3" gives
     * true, while "0", null or an empty count give false. A database error clears the cache and
     * also yields false rather than throwing.
     */
    private boolean doesClassHaveAtleastOnePolicyByAction(String aClassName, String aAction, PRThread prThread) {
        ClipboardPage pgContentPage = prThread.createPage("Code-Pega-List", "PoliciesCountByClassAndAction");
        PublicAPI tools = prThread.getPublicAPI();
        StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("select count(pyClassName) as policycount from ");
        sqlBuf.append("{CLASS:Rule-Access-Policy} where pxobjclass ='Rule-Access-Policy' and");
        sqlBuf.append(" pyClassName = ");
        sqlBuf.append("{PoliciesCountByClassAndAction.pyPreparedValues(1)}");
        sqlBuf.append(" and pyActionName = ");
        sqlBuf.append("{PoliciesCountByClassAndAction.pyPreparedValues(2)}");
        pgContentPage.putString(".pyPreparedValues(1)", aClassName);
        pgContentPage.putString(".pyPreparedValues(2)", aAction);
        String sql = sqlBuf.toString();
        try {
            tools.getDatabase().executeRDB(sql, pgContentPage);
            // The single result row carries the count under the policycount alias given in the
            // select.
            String policyCountStr = tools.findPage("PoliciesCountByClassAndAction").getString(".pxResults(1).policycount");
            boolean hasPolicies = false;
            if (policyCountStr != null && !policyCountStr.isEmpty()) {
                hasPolicies = Integer.parseInt(policyCountStr) > 0;
            }
            return hasPolicies;
        } catch (DatabaseException e) {
            oLog.error("Exception occured while looking for policies , So clearing cache");
            clearCache((IPRThread) tools.getThread());
        } finally {
            tools.findPage("PoliciesCountByClassAndAction").removeFromClipboard();
        }
        return false;
    }

    /**
     * This method loads the policy class and action combinations into a set for each tenant
     * during its first policy check operation.
     */
    @Override
    public void preLoad(PRThread prThread){
        try {
            ClipboardPage tempPage = prThread.createPage("Code-Pega-List", "TempPage");
            tempPage.putString("pyMaxRecords", "0");
            StringBuilder sqlBuf = new StringBuilder();
            // One query returns every distinct class and action pair except PropRead, so PropRead
            // never becomes a key in the preloaded set.
            sqlBuf.append("select distinct ");
            sqlBuf.append("pyClassName as \"pyClassName\",");
            sqlBuf.append("pyActionName as \"pyActionName\"");
            sqlBuf.append(" from ");
            sqlBuf.append("{CLASS:Rule-Access-Policy}");
            sqlBuf.append(" where pxobjclass =");
            sqlBuf.append("{TempPage.pyPreparedValues(1)}");
            sqlBuf.append(" AND ");
            sqlBuf.append(" pyActionName <> ");
            sqlBuf.append("{TempPage.pyPreparedValues(2)}");
            tempPage.putString(".pyPreparedValues(1)", "Rule-Access-Policy");
            tempPage.putString(".pyPreparedValues(2)", "PropRead");
            String sql = sqlBuf.toString();
            ClipboardPage mappingPage = prThread.createPage("Embed-ReportMapping", "");
            mappingPage.putString(".pyClassName", "Rule-Access-Policy");
            mappingPage.putString(".pyPropertyName", "pyClassName");
            tempPage.getProperty(".pyMapping").add(mappingPage);
            mappingPage.putString(".pyPropertyName", "pyActionName");
            tempPage.getProperty(".pyMapping").add(mappingPage);
            prThread.getDatabase().executeRDB(sql, tempPage);
            Iterator iter = tempPage.getProperty("pxResults").iterator();
            ClipboardPage policyPage = null;
            String tenantId=SecurityCacheUtils.getTenantIdFromThread((IPRThread)prThread);
            String action = "Read";
            while (iter.hasNext()) {
                String key = "";
                policyPage = ((ClipboardProperty) iter.next()).getPageValue();
                String className = policyPage.getString(".pyClassName");
                // The action carries over: a row with a blank action reuses the previous row's
                // action, or Read for the first row. E.g. tenant T1, class Work-X and a blank
                // first action give the key T1:WORK-X:READ.
                action = (policyPage.getString(".pyActionName") != null && !policyPage.getString(".pyActionName").isEmpty()) ? policyPage.getString(".pyActionName") : action;
                key = tenantId  + ":" + className + ":" + action;

                synchronized (mClassesWithPoliciesSet) {
                    mClassesWithPoliciesSet.add(key.toUpperCase());
                }
            }
            //place the tenant in the set so that preload wont be called everytime for the same tenant.
            synchronized (mPreloadedTenants) {
                mPreloadedTenants.add(tenantId);
            }
        } catch (DatabaseException dbException) {
            oLog.error("Caught db exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + dbException.getMessage());
            oLog.error("Exception occured while looking for policies , So clearing cache");
            clearCache ((IPRThread)prThread);
        } catch (Exception ex) {
            oLog.error("Caught exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + ex.getMessage());
        }

    }

    @Override
    public List<String> getListOfEncryptedProperties(PublicAPI tools, String className) {
        // Callers always get a list, empty rather than null, when nothing applies.
        List<String> lstEncryptedProps = new LinkedList<String>();
        // If policy based property security is not enabled then return empty list
        if (StringUtils.isBlank(className) || !SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(tools, className)) {
            return lstEncryptedProps;
        }

        // if sets are available and the classname is populated with policies matching class and action.
        List<SecurityAccessPolicyBaseInfo> lstPolicyInfo = getClassActionPolicies(className,"PropEncrpt", true, tools);
        if (null != lstPolicyInfo) {
            for (SecurityAccessPolicyBaseInfo policy : lstPolicyInfo) {
                lstEncryptedProps.addAll(policy.getEncryptedProperties());
            }
        }

        return lstEncryptedProps;
    }

    @Override
    public boolean isPropertyEncrypted(PublicAPI tools, String className, String propertyName) {
        boolean isencrypted = false;
        // If policy based property security is not enabled then return false
        if (StringUtils.isBlank(className) || StringUtils.isBlank(propertyName) || !SecurityPolicyEngineUtils.isPropertySecurityEnabledForClass(tools, className)) {
            return isencrypted;
        }

        // E.g. Name becomes .Name while .Name is kept, so the comparison below always uses the
        // dotted form.
        String propName = propertyName.startsWith(".") ? propertyName : "." + propertyName;

        // Only names containing a parenthesis go through index removal.
        if(propName.indexOf("(") != -1) {
            //remove all indexes
            propName = SecurityPolicyEngineUtils.removeIndexesFromPropertyName(propName);
        }

        // if sets are available and the classname is populated with policies matching class and action.
        List<SecurityAccessPolicyBaseInfo> lstPolicyInfo = getClassActionPolicies(className,"PropEncrpt", true, tools);
        if (null != lstPolicyInfo) {
            for (SecurityAccessPolicyBaseInfo policy : lstPolicyInfo) {
                if (policy.getEncryptedProperties().contains(propName)) {
                    isencrypted = true;
                    break;
                }
            }
        }

        return isencrypted;
    }

    @Override
    public List<SecurityAccessPolicyBaseInfo> getClassActionPoliciesFromDB(
            String className, String action, PublicAPI tools) {

        List<SecurityAccessPolicyBaseInfo> policyList = new LinkedList<SecurityAccessPolicyBaseInfo>();
        if (StringUtils.isBlank(className) || StringUtils.isBlank(action)) {
            return policyList;
        }

        ClassDefinition classDef = tools.getDatabase().getClassDef(className);
        if (classDef == null) {
            return policyList;
        }

        Iterator classIterator = classDef.getAncestorIter();

        List<SecurityAccessPolicyBaseInfo> classPolicies = getRuleAccessPoliciesByClassAndAction(tools, className, action);
        if (classPolicies != null) {
            policyList.addAll(classPolicies);
        }

        while (classIterator.hasNext()) {
            String ancestorClassName = classIterator.next().toString();

            if (doesClassHavePolicies(ancestorClassName, action, tools)) {
                List<SecurityAccessPolicyBaseInfo> ancestorPolicies = getRuleAccessPoliciesByClassAndAction(tools, ancestorClassName, action);
                if (ancestorPolicies != null) {
                    policyList.addAll(ancestorPolicies);
                }
            }
        }

        return policyList;
    }
}
