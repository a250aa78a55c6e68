package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves row-level security (RLS) policies for {@link ResolvedQuery} implementations. Subclasses contribute
 * implementation-specific behavior (see {@link AbstractSecurityPolicyProcessingScope}).
 *
 * <p>For each class referenced by the query (base class of the report and all join, index and association join
 * classes) the Authorization engine ({@code getABACSecurityPolicyEngine().getRowLevelSecurityFilters()}) is asked for
 * any row-level security filter that must be enforced.</p>
 *
 * @param <T> The type of {@link ResolvedQuery} handled by the implementor.
 */
public abstract class AbstractSecurityPolicyResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected static final String BASE_PREFIX = "BASE_PREFIX";

    protected static final String JOIN_PREFIX = "JOIN_PREFIX";

    protected AbstractSecurityPolicyResolver() {
    }

    /**
     * Processing scope that looks up the security policies of the report's classes and applies them to the report
     * content.
     */
    public abstract static class AbstractSecurityPolicyProcessingScope<T extends ResolvedQuery> extends AbstractResolver.AbstractProcessingScope<T> {

        private final ResolutionServices services;

        // Table to maintain map of nearest policy class to content of report.
        protected final Map<String, ReportContent> nearestAncestorClassToContentMap;

        // Table to hold nearest policy class and list of classes that have same policy. First level is for base report/table and joins (keyed with a prefix), the next level maps each policy class to its classes.
        protected final Map<String, Map<String, List<String>>> classToNACAndListMap;

        private boolean isObjClassORed;

        protected AbstractSecurityPolicyProcessingScope(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
            this.services = services;
            this.nearestAncestorClassToContentMap = Maps.newHashMap();
            this.classToNACAndListMap = Maps.newHashMap();
        }

        /**
         * Policies resolve only for a plain (non-set) query outside query-only mode, with ABAC
         * switched on and a content source other than SOURCE_BIX.
         */
        protected boolean shouldResolve() {
            return !getBasicInfo().isSetQuery() &&
                    !getBasicInfo().isQueryOnlyMode() &&
                    getThread().getAuthorization().getABACSecurityPolicyEngine().isABACEnabled() &&
                        !"SOURCE_BIX".equals(getBasicInfo().getContentSource());
        }

        /**
         * Returns true if no security policies were applied.
         */
        protected boolean skipPolicyProcessing() {

            // Base classes are grouped before joins so both tables are filled before the content
            // map is checked; every grouping call adds to nearestAncestorClassToContentMap.
            final Map<String, List<String>> classToListMap = processAppliesToClass();
            final Map<String, List<String>> joinClassToListMap = processJoinClasses();
            groupClassesBasedOnNearestAncestorClass(classToListMap, false);
            groupClassesBasedOnNearestAncestorClass(joinClassToListMap, true);

            String msg = "pxObjClass cannot be associated with OR in the filter logic.";
            //content be updated in below method call if need be.
            if (!nearestAncestorClassToContentMap.isEmpty()) {
                // isObjClassORed is set as a side effect of getFilteredClassList during
                // processAppliesToClass, so this check must follow that call.
                if (isObjClassORed) {
                    ValidationUtils.throwException(msg, getContent());
                }
                // The parent content and every set-query content are post-processed, because a
                // union report keeps a class list for each member.
                postProcessOnContent(getContent());
                getContent().getSetQueries().forEach( sr -> postProcessOnContent(sr.getContent()));
                // Returning false tells the caller policies were found and applied.
                return false;
            }

            // With no policy found, an ORed pxObjClass is still rejected once the report has
            // joins.
            if (isObjClassORed && !getContent().getJoins().isEmpty()) {
                ValidationUtils.throwException(msg, getContent());
            }

            // For content sources other than BIX, skip when no policy is found.
            if ((getBasicInfo().getContentSource() != null && !("SOURCE_BIX".contentEquals(getBasicInfo().getContentSource())))) {
                // This flag is set only when a content source is present and is not SOURCE_BIX; a
                // null source leaves it unchanged.
                getBasicInfo().setSkipWhenPolicyNotFound(true);
            }
            return true;
        }

        /*
        Function to return Map of classes that needs to be processed. Key - base class name and value - List of classes.
         */
        private Map<String, List<String>> processAppliesToClass() {
            // The result maps the report's class to the concrete classes whose policies must be
            // looked up; it is empty when ABAC is off for that class.
            String baseClassName = getBasicInfo().getClassName();
            //If Security policy is not enabled for class, skip processing on appliesTo class list.
            if (skipSecurityPolicyProcessingForClass(baseClassName)) {
                return Collections.emptyMap();
            }
            Map<String, List<String>> classToListMap = new HashMap<>();
            if (isUnionReport()) {
                classToListMap.put(baseClassName, getUnionClassOverride(getContent())); // Parent's class name and classList of parent.
                getContent().getSetQueries().forEach(sr -> {
                    // Each set query adds its own class; two members with the same class name
                    // overwrite each other's list.
                    List list = classToListMap.put(sr.getContent().getBasicInfo().getClassName(), getUnionClassOverride(sr.getContent()));
                });
            } else {
                List<String> baseClassList = Lists.newArrayList();
                // For native SQL, all classes stored in the base class's table are checked; a
                // class group expands to its members; otherwise only the class itself is used.
                if("SOURCE_NATIVESQL".equals(getBasicInfo().getContentSource())) {
                    baseClassList.addAll(services.getCommonsService().getAllClassesInTable(baseClassName, getThread()));
                } else if(services.getCommonsService().isClassGroup(baseClassName, getThread())) {
                    baseClassList.addAll(services.getCommonsService().getClassesInClassGroup(baseClassName, getThread()));
                } else {
                    baseClassList.add(baseClassName);
                }
                classToListMap.put(baseClassName, getFilteredClassList(baseClassList));
            }

            return classToListMap;
        }

        private List<String> getFilteredClassList(List<String> classList) {
            final FilterInfo filterInfo = getContent().getFilterInfo();
            // With blank filter logic no pxObjClass narrowing can apply, so the list is returned
            // whole.
            if (StringUtils.isBlank(filterInfo.getLogic())) {
                return classList;
            } else {
                String propertyName = ".pxObjClass";
                for (Filter f : filterInfo.getFilters()) {
                    if (propertyName.equals(f.getLeftOperand().getName()) && !StringUtils.isBlank(getContent().getFilterInfo().getLogic())) {
                        List<String> tokens = services.getLogicService().getTokenListFromLogic(filterInfo.getLogic(), filterInfo.getFilters(), false, "", getThread());
                        // The flag keeps the value from the last pxObjClass filter examined; an
                        // ORed filter does not narrow the list, and the loop moves on.
                        isObjClassORed = services.getObjClassFilterService().isObjClassORed(tokens, f.getLogic());
                        if (!isObjClassORed) {
                            return getFilteredClassList(classList, filterInfo, f);
                        }
                    }
                }
            }
            return classList;
        }

        protected abstract List<String> getUnionClassOverride(ReportContent reportContent);

        private boolean isUnionReport() {
            final BasicInfo basicInfo = getBasicInfo();
            // && binds tighter than ||, so a metadata union counts on its own, while the other
            // case needs both implementation class and all descendants.
            return basicInfo.isUseImplementationClass() && basicInfo.isIncludeAllDescendantClasses() || basicInfo.isMetadataUnion();
        }

        /*
            Function return Map of classes to check security for each class in join/index/join within association. Key
            is Join/Index/Join within association class and the value is list of classes associated with key.
         */
        private Map<String, List<String>> processJoinClasses() {
            // A set removes duplicates, so a class used by several joins or indexes is looked up
            // only once.
            Collection<String> classNames = Sets.newHashSet();

            getContent().getIndexes().stream().map(Index::getIndexClass).forEach(classNames::add);
            getContent().getAssociations().stream().flatMap(a -> a.getJoins().stream())
                    .map(Join::getClassName).forEach(classNames::add);
            getContent().getJoins().stream().map(Join::getClassName).forEach(classNames::add);

            // Collectors.toMap would throw on duplicate keys; the set above rules them out.
            return classNames.stream().collect(Collectors.toMap(className -> className, this::getClassNamesToCheck));
        }

        private List<String> getClassNamesToCheck(String className) {
            if (skipSecurityPolicyProcessingForClass(className)) {
                // An empty list means no policy lookup is made for this join class.
                return ImmutableList.of();
            } else {
                return ImmutableList.copyOf(services.getCommonsService().getClassesInClassGroup(className, getThread()));
            }
        }

        protected abstract void postProcessOnContent(ReportContent reportContent);

        protected boolean shouldPostProcessContent(final Map<String, List<String>> nearestAncestorClasstoClassListMap) {
            // Content is post-processed when a class has two or more policy groups, or has exactly
            // one that is not NO_POLICY.
            return nearestAncestorClasstoClassListMap != null
                    && (nearestAncestorClasstoClassListMap.size() > 1 // check if the base class is present with more than 1 policy class.
                        || (nearestAncestorClasstoClassListMap.size() == 1 && !nearestAncestorClasstoClassListMap.containsKey("NO_POLICY"))); // check if the base class is present with 1 policy class and is not without policy.
        }
        /*
            Function receives a Map whose Key is base class name and value is list of classes.  function groups class that have the same nearest ancestor policy.
         */
        private void groupClassesBasedOnNearestAncestorClass(Map<String, List<String>> classToListMap, boolean isJoin) {
            // A blank mode falls back to "Read".
            final String securityFilterMode = StringUtils.isBlank(getBasicInfo().getSecurityFilterMode()) ? "Read" : getBasicInfo().getSecurityFilterMode();

            classToListMap.forEach((className, classList) -> {
                String prefix = isJoin ? JOIN_PREFIX : BASE_PREFIX;
                // The prefix keeps a base class and a join class of the same name apart in
                // classToNACAndListMap.
                classToNACAndListMap.put(prefix + className, mapAncestorToClassList(isJoin, securityFilterMode, classList));
            });
        }
        /*
                Choose classes that have the same policy and map them to their nearest ancestor with a policy.
         */
        private Map<String, List<String>> mapAncestorToClassList(boolean isJoin,  String securityFilterMode, List<String> classList) {
            final Map<String, List<String>> nearestAncestorClassToClassListMap = Maps.newHashMap();
            // index follows the position in classList, so this relies on
            // getRowLevelSecurityFilters returning one entry per class, in input order.
            int index = 0;
            for (final ClipboardPage policyContentPage : getPolicyList(securityFilterMode, classList)) {
                if (policyContentPage != null) {
                    if (policyContentPage.getBoolean(".pyDiscoveryPoliciesNotApplied") && !isJoin) {
                        // index must still advance on skipped entries, or later pages would line
                        // up with the wrong class.
                        index++;
                        continue; //skip policy application to a base class whose discovery policies are not applied.
                    }

                    final String uniquePolicyClassName = policyContentPage.getString(".pyNearestAncestorWithPolicy");
                    //Check if the policy is already mapped to the class.
                    if (!nearestAncestorClassToContentMap.containsKey(uniquePolicyClassName)) {
                        final ReportContent policyContent = services.getModelConversionService().from(policyContentPage, getThread());
                        policyContent.getBasicInfo().setPolicyClassName(uniquePolicyClassName);
                        nearestAncestorClassToContentMap.put(uniquePolicyClassName, policyContent);
                        if (policyContentPage.getBoolean(".pyFiltersAreAlwaysFalse")) {
                            // A policy whose filters are always false gets its filters replaced by
                            // a single dummy filter, so no rows match.
                            addDummyFilter(policyContent);
                        }
                    }
                    // updating the ancestor map that holds nearest policy class and corresponding list of classes that have same policy.
                    updateAncestorMap(nearestAncestorClassToClassListMap, uniquePolicyClassName, classList.get(index));
                } else {
                    // if no policy is found for the class, put it under 'NO_POLICY'
                    updateAncestorMap(nearestAncestorClassToClassListMap, "NO_POLICY", classList.get(index));
                }
                index++;
            }
            return nearestAncestorClassToClassListMap;
        }

        private void updateAncestorMap(final Map<String, List<String>> ancestorMap, final String uniquePolicyClassName, final String className) {
            ancestorMap.computeIfAbsent(uniquePolicyClassName, key -> Lists.newArrayList()).add(className);
        }

        protected void addDummyFilter(final ReportContent policyContent) {
            final FilterInfo filterInfo = policyContent.getFilterInfo();
            filterInfo.getFilters().clear();
            filterInfo.getFilters().add(createDummyFilter());
            // The logic "Dummy" refers to the lone dummy filter added above.
            filterInfo.setLogic("Dummy");
        }

        protected abstract Filter createDummyFilter();

        private List<ClipboardPage> getPolicyList(String securityFilterMode, List<String> classList) {
            try {
                return getThread().getPublicAPI().getAuthorizationHandle().getABACSecurityPolicyEngine().getRowLevelSecurityFilters(
                        getThread().getPublicAPI(), classList, securityFilterMode);
            } catch (PRSecurityException ex) {
                // The failing class list is added to the message to show which classes were being
                // checked.
                String msg = ex.getMessage() + " -- " + classList.toString();
                ValidationUtils.throwSecurityException(msg, getContent(), ex);
            }
            // This line runs only if throwSecurityException returns without throwing.
            return ImmutableList.of();
        }

        protected abstract List<String> getFilteredClassList(List<String> classList, FilterInfo filterInfo, Filter f) ;

        private boolean skipSecurityPolicyProcessingForClass(String className) {
            return !getThread().getAuthorization().getABACSecurityPolicyEngine().isABACEnabledForClass(getThread().getPublicAPI(), className);
        }
    }
}
