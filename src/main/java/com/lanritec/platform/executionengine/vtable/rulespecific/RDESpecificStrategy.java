/*
 * Strategy for Rule-Declare-Expressions rules. Rows are loaded with VirtualTableRDEQueryTemplate,
 * turned into ExpressionVirtualTableCandidate objects that also carry page-context, mode and
 * target fields, and grouped by ExpressionsVirtualTableCandidatesGroupImpl. It supplies a table
 * key maker that strips a page-context suffix and a leading prefix from an instance id. It is also
 * the only registered strategy with a note-change handler: when a Rule-Obj-Class rule changes, the
 * handler queries expression rules for that class's ancestors and marks each returned key as
 * changed.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.internal.query.VirtualTableRDECustomQueryTemplate;
import com.lanritec.platform.executionengine.vtable.dao.internal.query.VirtualTableRDEQueryTemplate;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.value.CandidateBuilder;
import com.lanritec.platform.executionengine.vtable.value.internal.ExpressionVirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.value.internal.ExpressionsVirtualTableCandidatesGroupImpl;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RDESpecificStrategy extends GenericStrategy {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public RuleSpecificQueryTemplate query(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        return new VirtualTableRDEQueryTemplate(aCrossTenant, aConfig, aTableLocator);
    }

    @Override
    public CandidateBuilder candidateBuilder(VirtualTableConfig aConfig) throws Exception {

        // Unlike the HTML builder, this one ignores aConfig. Page context, its class and behavior,
        // mode and target follow the checksum, while classNameGeneratorFactory and
        // instanceNameProvider go unused.
        return (DAObject, config, thread, containerFactory, forceAssembly, classNameGeneratorFactory, genProvider, classMap, instanceNameProvider) -> {


            return new ExpressionVirtualTableCandidate(
                    thread,
                    config,
                    containerFactory,
                    forceAssembly,
                    DAObject.getInsId(),
                    DAObject.getRuleSetName(),
                    DAObject.getRuleSetVersion(),
                    DAObject.getInstanceClass(),
                    DAObject.getObjectClass(),
                    DAObject.getHandle(),
                    DAObject.getAvailability(),
                    DAObject.getStartDate(),
                    DAObject.getEndDate(),
                    DAObject.getCircumstanceType(),
                    DAObject.getCircumstanceProperty(),
                    DAObject.getCircumstanceValue(),
                    DAObject.getCircumstanceDateProperty(),
                    DAObject.getCircumstanceDateValue(),
                    DAObject.getHidesCircumstancedRules(),
                    DAObject.getBaseDateCircumstanceSort(),
                    DAObject.getTenantId(),
                    DAObject.getChecksum(),
                    DAObject.getPageContext(),
                    DAObject.getPageContextClass(),
                    DAObject.getPageContextBehavior(),
                    DAObject.getMode(),
                    DAObject.getTarget(),
                    genProvider,
                    classMap);
        };
    }

    @Override
    public Function<String, String> getTableKeyMaker() {
        // Example: "AB.Foo!Bar" has its first '!' at index 6, which leaves "AB.Foo", and the dot
        // at index 2 then gives "Foo"; with no dot, "XYFoo" also gives "Foo". Both searches start
        // at index 1, so a '!' or '.' in the first position is not treated as a separator. An id
        // with no dot must be at least two characters long, or substring(2) throws.
        return pxInsId -> {
            // Cut off pagecontext, if present
            int pageContextStart = pxInsId.indexOf('!', 1);
            if (pageContextStart != -1) {
                pxInsId = pxInsId.substring(0, pageContextStart);
            }
            // Cut off the prefix up to the first dot, or the first two characters if there is none
            int lastDot = pxInsId.indexOf('.', 1);
            // The search finds the first dot from index 1 on and keeps everything after it, later
            // dots included, so "AB.C.D" becomes "C.D".
            return lastDot == -1 ? pxInsId.substring(2) : pxInsId.substring(lastDot + 1);
        };
    }

    @Override
    public VirtualTableCandidatesGroup getCandidatesGroupWrapper(VirtualRuleKey aTableKey,
                                                                 Collection<VirtualTableCandidate> candidates,
                                                                 VirtualTableCandidateRuleResolver resolver,
                                                                 VirtualTableImpl virtualTable,
                                                                 VirtualTableConfig config,
                                                                 VirtualTableDependencyTracker dependencyTracker) {
        return new ExpressionsVirtualTableCandidatesGroupImpl(aTableKey,
                candidates,
                resolver,
                virtualTable,
                config,
                dependencyTracker,
                this);
    }

    @Override
    public RuleSpecificNoteChangeHandler noteChangeHandler() {
        // The handler acts only when the key's object class definition is named exactly
        // "Rule-Obj-Class", compared case-sensitively; for any other class it does nothing.
        return (virtualTable, aHandle, aTableKey, mDAO) -> {
            if ("Rule-Obj-Class".equals(aTableKey.getObjClassDefinition().getName())) {
                Set<String> insKeys = null;
                try {
                    // The current thread context must be an IPRThread. A ClassCastException here
                    // is not caught, because only DatabaseException is handled below.
                    IPRThread thread = (IPRThread) ThreadContainer.get();
                    // The rule name from the key is preferred. Otherwise the name is taken from
                    // the handle by removing the first "RULE-OBJ-CLASS" and trimming, so
                    // "RULE-OBJ-CLASS Foo" gives "Foo".
                    String className = aTableKey.getRuleName() == null
                            ? aHandle.replaceFirst("RULE-OBJ-CLASS", "").trim()
                            : aTableKey.getRuleName();
                    ClassDefinition classDef = thread.getDatabase().getClassDef(className);
                    // An unknown class, or one with no ancestors, ends the handler with no query
                    // run and no change noted.
                    if (classDef == null) {
                        return;
                    }
                    Set<String> allAncestorClasses = classDef.getAllAncestorClasses();
                    if (allAncestorClasses.isEmpty()) {
                        return;
                    }
                    // Ancestors are joined in the set's iteration order with "@baseclass" left
                    // out, so {A, B, @baseclass} gives "A,B". If "@baseclass" is the only
                    // ancestor, the string is empty and the query still runs.
                    String classes = allAncestorClasses.stream()
                            .filter(s -> !"@baseclass".equals(s))
                            .collect(Collectors.joining(","));
                    ParameterPage params = new ParameterPage();
                    params.put("classes", classes);

                    // Queries Rule-Declare-Expressions with the classes list as parameter and
                    // collects the resulting keys through getaCollector. The template is always
                    // built as not cross-tenant, from the config and locator the DAO supplies.
                    insKeys = mDAO.runCustomQuery(thread,
                            "Rule-Declare-Expressions",
                            false,
                            params,
                            getaCollector(),
                            (aConfig, aTableLocator) -> new VirtualTableRDECustomQueryTemplate(false, aConfig, aTableLocator));
                } catch (DatabaseException e) {
                    // The failure is logged and swallowed. insKeys stays null, so no change is
                    // noted and the caller sees no exception.
                    oLog.error("Unable to note change for " + aHandle, e);
                }
                if (insKeys != null) {
                    // Each returned key goes to noteChange on the virtual table passed into the
                    // handler.
                    insKeys.forEach(virtualTable::noteChange);
                }
            }
        };
    }

    public CacheDataToInsKeys getaCollector() {
        // Returns a new collector on every call, bound to this strategy with null as its second
        // argument.
        return new CacheDataToInsKeys(this, null);
    }

}
