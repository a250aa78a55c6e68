/*
 * Holds when there are schema changes and the privilege to apply them is missing, by combining two
 * other when rules. The constructor resolves handles for the rules pzCannotApplySchema and
 * pzHasSchemaChanges once. evaluate dispatches both rules through the runtime's RuleDispatcher
 * with the same step page and parameters, and returns true only if both return true. The privilege
 * rule runs first, so the schema-change check only runs when that rule holds.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

//
// Declaration of Java class ra_when_"PegaAccel-Management-HotfixManager-Installer"_pzHasSchemaNoPrivileges_2022113805
//
public class ra_when_pegaaccel_management_hotfixmanager_installer_pzhasschemanoprivileges__2022113805
        extends AbstractWhen
{
        private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
                        "RULE-OBJ-WHEN "
                                        + "PEGAACCEL-MANAGEMENT-HOTFIXMANAGER-INSTALLER"
                                        + " "
                                        + "PZHASSCHEMANOPRIVILEGES"
                                        + " #"
                                        + "20180713T142352.461 GMT",
                        "PegaAccel-Management-HotfixManager-Installer"
                                        + " "
                                        + "pzHasSchemaNoPrivileges",
                        "Pega-UpdateManager",
                        "08-01-01",
                        "20180713T142352.461 GMT");

        /**
         * Final handle reused by every evaluation of this instance.
         */
        private final  RuleHandle                       cannotApplySchemaRule;

        private final  RuleHandle                       hasSchemaChangesRule;


        public ra_when_pegaaccel_management_hotfixmanager_installer_pzhasschemanoprivileges__2022113805( Loadtime loadtime )
        {
                super( ruleTracer );

                RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);

                // Names the rule of the pzCannotApplySchema class in this document, which tests
                // the SchemaImport privilege.
                cannotApplySchemaRule = ruleHandleFactory.create("Rule-Obj-When", "!PZCANNOTAPPLYSCHEMA", "pzCannotApplySchema");

                // Names the rule of the pzHasSchemaChanges class in this document, which checks
                // pxSchema.pxChanges on the primary page.
                hasSchemaChangesRule = ruleHandleFactory.create("Rule-Obj-When", "!PZHASSCHEMACHANGES", "pzHasSchemaChanges");
    }

        @Override
        protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                    ClipboardPage myStepPage,
                                    ParameterPage params )
        {


                // Only the dispatcher is kept; this rule reads no property itself, so it needs no
                // query.
                final RuleDispatcher   ruleDispatcher = runtime.get(RuleDispatcher.class);
                runtime.getPega();
                runtime.getTools();


                // With &&, the second dispatch is skipped when the first returns false. Trace:
                // privilege missing (true) and 2 changes (true) gives true; privilege held (false)
                // returns false without checking pxChanges.
                if( ruleDispatcher.invokeBoolean( runtime, cannotApplySchemaRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL ) && ruleDispatcher.invokeBoolean( runtime, hasSchemaChangesRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL ) )
                {
            return true;
        }

        // Also reached when the privilege is missing but the change list is empty.
        return false;
    }
}
