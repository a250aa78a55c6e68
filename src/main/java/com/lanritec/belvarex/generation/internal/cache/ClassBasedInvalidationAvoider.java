/*
 * Decides whether a rule change can leave a cached assembly entry valid by comparing the changed
 * rule's class with the class hierarchy around the entry's dependencies. The change description is
 * a colon-separated string whose fields 1 to 4 hold the main rule name, the changed rule name, the
 * rule type and the applies-to class. The rule-cache entry path first applies a tenant gate, then
 * matches the change against each dependent rule and checks whether the changed class lies between
 * a lower and an upper bound class. A second path filters assembled-class entries, and a third
 * reads an ignore flag from a clipboard page.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * This filter examines the rule that's being changed using its name, rule type and applies-to class
 * (taken from the change description) and decides, based on the class hierarchy, whether a cache
 * entry has to be invalidated.
 */
public class ClassBasedInvalidationAvoider implements AssemblyInvalidationFilter {
    private static final String VERSION = ModuleVersion.register("$Id: ClassBasedInvalidationAvoider.java 144663 2015-07-16 18:26:38Z devuser1 $");

    private static final LogHelper oLog = new LogHelper(ClassBasedInvalidationAvoider.class);
    /**
     * The only result in this class whose ignore() is true; it is returned whenever the change is
     * judged unable to affect the entry.
     */
    private static final Result RESULT_IGNORE = new Result() {
        public String getReason(String aObjectClass) {
            return "this changed rule lived in a class not affect this entry";
        }

        public boolean ignore() {
            return true;
        }
    };
    public static final Result RESULT_CONTINUE = new Result() {

        public String getReason(String aObjectClass) {
            return "changed rule lives in a class matters to this entry so invalidate it";
        }

        public boolean ignore() {
            return false;
        }
    };
    /**
     * Because ignore() is false here, a malformed description or a failed class lookup ends the
     * same way as RESULT_CONTINUE: the entry is not kept.
     */
    public static final Result RESULT_ERROR = new Result() {
        public String getReason(String aObjectClass) {
            return "an error occured performing class-based filtering; enable debug for more information";
        }

        public boolean ignore() {
            return false;
        }
    };

    ClassBasedInvalidationAvoider(StringMap whichRuleDataChanged) {
    }

    /**
     * Rule-cache entry path: anything other than an AppCentricEntry is ignored outright. Otherwise
     * the description is split, a tenant check may decide early, and then each of the entry's
     * dependent rules is compared with the changed rule. The first dependent that decides returns;
     * if none does, the change is ignored.
     */
    public Result ignore(String aDescription, RAEntryBase fuaEntryBase) {

        if (!(fuaEntryBase instanceof AppCentricEntry)) {
            return RESULT_IGNORE;
        }
        // For example "a:b:My Rule:T:C" gives rule name "My Rule", type "T" and class "C"; fewer
        // than five fields returns RESULT_ERROR.
        String[] tokens = aDescription.split(":");

        if (tokens.length < 5) {
            return RESULT_ERROR;
        }

        String ruleName = tokens[2];
        String ruleType = tokens[3];
        String appliesToClass = tokens[4];
        AppCentricEntry entry = (AppCentricEntry) fuaEntryBase;

        // The tenant gate runs only in multi-tenant mode. A shared-tenant change to another
        // tenant's entry invalidates it at once, a tenant change to a different tenant's entry is
        // ignored, and same-tenant changes go on to the class checks.
        if (PREngineProvider.getData().isMultiTenantEnvironment()) {


            String entryTenantId = entry.getTenantHash();

            // Only invalidate entry, if current tenant is OOB or if current tenant is same as that of facade.
            PRThread prthread = ThreadContainer.get();

            String currentTenantId = null;

            // Without a current thread the change is attributed to the default shared tenant, so
            // it falls into the shared-tenant branch below.
            if (prthread != null) {
                currentTenantId = ((IPRRequestor) prthread.getRequestor()).getTenantIDHash();
            } else {
                currentTenantId = TenantIdentifier.oDefaultShared.getTenantHash();
            }

            if (TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(currentTenantId)) {
                if (!(currentTenantId.equalsIgnoreCase(entryTenantId))) {
                    /* Facade not OOB and current tenant is OOB*/
                    return RESULT_CONTINUE;
                }
            } else {
                if (!(currentTenantId.equalsIgnoreCase(entryTenantId))) {
                    return RESULT_IGNORE;
                }
            }
        }

        // Format rule name before comparing
        ruleName = ruleName.replaceAll(" ", "!");

        // Spaces in both names become "!", so a dependent stored either way matches the changed
        // rule name.
        try {

            ClassMap cMap = PREngineProvider.getData().getClassMap();

            // Only dependents with the same rule type and formatted name are examined; a matching
            // dependent that reaches no return lets the loop go on to the next one.
            for (DependentRuleInfo d : entry.getDependentRuleInfos()) {
                if (ruleType.equals(d.getRuleType())) {

                    // Format the dependent rule name the same way before comparing
                    String ruleNameDep = d.getRuleName();
                    ruleNameDep = ruleNameDep.replaceAll(" ", "!");

                    if (ruleName.equals(ruleNameDep)) {

                        String lbClassNameMatchATC = null;
                        String lbClassName = null;
                        String ubClassName = null;
                        String depATC = d.getAppliesToClass();
                        // Whichever branch runs, a non-null dependent class ends up as the lower
                        // bound. A null dependent class leaves the lower bound null, which returns
                        // RESULT_ERROR further down.
                        if (depATC != null) {
                            // if the depend rule are same level to the changed rule
                            if (depATC.equalsIgnoreCase(appliesToClass)) {
                                lbClassNameMatchATC = d.getAppliesToClass();
                            }
                            // otherwise the dependent rule's class is the lower bound
                            else {
                                lbClassName = d.getAppliesToClass();
                            }

                            /*
                             * if not inlined, the dependent rule's class is used as the lower bound
                             */
                            if (!d.isExplicitInlineClassFlag()) {
                                if (lbClassName == null) {
                                    lbClassName = d.getAppliesToClass();
                                }
                            }

                        }

                        // an exact class match takes precedence as the lower bound
                        if (lbClassNameMatchATC != null) {
                            lbClassName = lbClassNameMatchATC;
                        }

                        // validates the changed rule's class
                        cMap.getDef(appliesToClass);

                        // For inlined dependents, types named by the cache base as needing
                        // invalidation when added on a new class invalidate the entry if the
                        // dependent's class equals the changed class or is its ancestor. An
                        // explicit assembly-time class then serves as the upper bound.
                        if (d.isExplicitInlineClassFlag()) {
                            // check if need be invalidated
                            if (AssemblyCacheBase.isInlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass(ruleType)
                                    && depATC != null) {
                                if (depATC.equalsIgnoreCase(appliesToClass)) {
                                    return RESULT_CONTINUE;
                                } else if (cMap.getDef(depATC).isAncestorOf(appliesToClass)) {
                                    return RESULT_CONTINUE;
                                }
                            }
                            if (d.getExplicitInlineAssemblyTimeClass() != null) {
                                ubClassName = d.getExplicitInlineAssemblyTimeClass();
                            }
                        }
                        // Without an inline assembly-time class, the upper bound is the entry's
                        // primary page class.
                        if (ubClassName == null) {
                            ubClassName = entry.getPrimaryPageClassName();
                        }

                        // A lower bound of "+NA" is treated like a missing one.
                        if (lbClassName == null || lbClassName.equals("+NA")) {
                            return RESULT_ERROR;
                        }

                        EngineClassDefinition.I aUbClass = cMap.getDef(ubClassName);
                        EngineClassDefinition.I aLbClass = cMap.getDef(lbClassName);
                        EngineClassDefinition.I aChangedClass = cMap.getDef(appliesToClass);

                        // With lower bound L, changed class X and upper bound U, the entry is
                        // invalidated when X equals L or U, or when L is an ancestor of X and X is
                        // an ancestor of U; for example L above X above U.
                        boolean tempAboveLBClass = aLbClass.isAncestorOf(appliesToClass);
                        boolean tempBelowUBClass = aChangedClass.isAncestorOf(ubClassName);

                        if (appliesToClass.equalsIgnoreCase(lbClassName) || appliesToClass.equalsIgnoreCase(ubClassName)
                                || (tempAboveLBClass && tempBelowUBClass)) {
                            return RESULT_CONTINUE;
                        } else {
                            // A changed class above the lower bound invalidates the entry only for
                            // the Rule-Obj-Model type; other types fall through to the next
                            // dependent.
                            EngineClassDefinition.I aChangedRuleATC = cMap.getDef(appliesToClass);
                            if (aChangedRuleATC.isAncestorOf(lbClassName)) {
                                if ("Rule-Obj-Model".equalsIgnoreCase(ruleType)) {
                                    return RESULT_CONTINUE;
                                }
                            }
                        }

                    }
                }
            }
        } catch (BadClassDefinitionException e) {
            // Any unknown or bad class in the lookups above ends in RESULT_ERROR rather than a
            // decision.
            return RESULT_ERROR;
        }
        // No dependent with the same type and name forced invalidation.
        return RESULT_IGNORE;
    }

    /**
     * Assembled-class path: only when the changed rule is the main rule, and its type uses
     * inheritance, is the change compared with the entry's stored applies-to class. Every other
     * path invalidates.
     */
    public Result ignore(String aDescription, AssembledClassEntry aAssembledClassEntry) {

        String[] tokens = aDescription.split(":");
        if (tokens.length < 5) {
            return RESULT_ERROR;
        }

        String mainRuleName = tokens[1];
        String ruleName = tokens[2];
        String ruleType = tokens[3];
        String appliesToClass = tokens[4];

        try {
            // only a change of the main rule itself is filtered by class
            if (mainRuleName.equalsIgnoreCase(ruleName)) {
                ClassMap cMap = PREngineProvider.getData().getClassMap();
                // The rule type is looked up as a class; an unknown type gives no definition and
                // invalidates.
                EngineClassDefinition.I typeDef = cMap.getDef(ruleType);
                if (typeDef==null) {
                    return RESULT_CONTINUE;
                } else {
                    if (typeDef.usesInheritance()) {

                        String actualAppliesToClassName = aAssembledClassEntry.getActualAppliesToClassName();

                        if (actualAppliesToClassName != null){
                            if ( cMap.getDef(actualAppliesToClassName) != null  && cMap.getDef(appliesToClass) != null){
                                // A changed class that is not an ancestor of the entry's actual
                                // applies-to class cannot be inherited by it, so the entry is
                                // kept.
                                if ( !cMap.getDef(appliesToClass).isAncestorOf(actualAppliesToClassName)){
                                    return RESULT_IGNORE;
                                } else {
                                    return RESULT_CONTINUE;
                                }
                            } else {
                                // If either class has no definition the hierarchy cannot be
                                // checked, so the entry is invalidated.
                                return RESULT_CONTINUE;
                            }
                        } else
                        /*for all the entries that do not have an actualAppliesToClassName stored
                         * we continue the invalidation
                         */
                        {
                            return RESULT_CONTINUE;
                        }
                    } else {
                        return RESULT_CONTINUE;
                    }
                }
            } else {
                return RESULT_CONTINUE;
            }
        } catch (BadClassDefinitionException e) {
            return RESULT_ERROR;
        }

    }

    // use ignore flag from clipboard to decide the action
    public Result ignore(ClipboardPage aSysCacheEntry) {

        // The decision rests entirely on the page's "ignore" boolean; no class data is consulted.
        if (aSysCacheEntry.getBoolean("ignore")) {
            return RESULT_IGNORE;
        } else {
            return RESULT_CONTINUE;
        }
    }

    /**
     * This filter asks only for rule details, so the composite's requires() reports them when this
     * filter is present.
     */
    public boolean requires(FilterRequirements aRequirements) {
        return aRequirements == FilterRequirements.RULE_DETAILS;
    }

    /**
     * Each create call builds a new filter; the changed-data map is passed to the constructor,
     * which does not store it.
     */
    public static AssemblyInvalidationFilterFactory getFactory() {
        return new AssemblyInvalidationFilterFactory() {
            public AssemblyInvalidationFilter create(StringMap whichRuleDataChanged) {
                return new ClassBasedInvalidationAvoider(whichRuleDataChanged);
            }
        };
    }
}
