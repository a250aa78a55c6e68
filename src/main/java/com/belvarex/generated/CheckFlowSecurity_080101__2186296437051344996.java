/*
 * Writes into a first-use assembler the source of a private boolean method,
 * CheckFlowSecurity_circumN, which the generated flow class calls to decide whether the current
 * user may run the flow. The generator reads the flow definition page from the assembler. It emits
 * explicit privilege checks from .pyPrivilegeList, then a fallback that uses the rule security
 * mode or an implicit privilege, then when-rule checks from .pyWhensList, and finally return true.
 * Because addCode appends text in sequence, the calls must stay in this order. Names the emitted
 * code uses but never declares, such as tools and interestPage, must exist in the surrounding
 * generated class.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;

import java.util.Iterator;

public class CheckFlowSecurity_080101__2186296437051344996 extends pega_processengine_flowfua
        implements com.lanritec.belvarex.pub.runtime.Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    @Override
    public Object invoke(Object[] oInstances) throws Exception {
        // Element 0 must be a PublicAPI and element 1 the assembler context page; a shorter array
        // or other types fail with a runtime exception, and the result is always null.
        CheckFlowSecurity08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) oInstances[0],
                (com.lanritec.belvarex.pub.clipboard.ClipboardPage) oInstances[1]);
        return null;
    }

    public static final void CheckFlowSecurity08_01_01(
            com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage assemblerContext) {
        com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (FirstUseAssembler) assemblerContext
                .getObject(".pyFUAInstance");

        com.lanritec.belvarex.pub.generator.JavaGeneratorExtended object = (JavaGeneratorExtended) assemblerContext
                .getObject(".pyAssembler");

        com.lanritec.belvarex.pub.clipboard.ClipboardPage pyAssemblerContext = assemblerContext
                .getPage("pyAssemblerContext");

        // The circumstance count becomes part of the emitted method name, so each circumstance
        // variant gets a distinct method; for example, a count of 2 yields
        // CheckFlowSecurity_circum2().
        int circumstanceCount = assemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

        boolean useCommentsForSpacial = fua.isEditing();
        com.lanritec.belvarex.pub.clipboard.ClipboardPage flowDefinitionPage = fua.getDefinition();

        fua.addCode(
                "\tprivate boolean CheckFlowSecurity_" +
                        "circum" + circumstanceCount + "()\n");

        fua.addCode("\t{\n");

        fua.addCode("\t\tboolean hasSecurity = false;\n");

        boolean isExplicitPrivsEmpty = true;
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty pyPrivilegeList = flowDefinitionPage
                .getProperty(".pyPrivilegeList");
        PegaAPI privateTools = (PegaAPI) tools;
        // Asks the access manager for a privilege specific to this flow, keyed by the definition's
        // class and instance name; the explicit and implicit branches below both check this name.
        String privilegeName = privateTools.getAccessManagerProvider().getAccessManagerSpecificPrivilege(
                flowDefinitionPage.getString(".pxObjClass"), flowDefinitionPage.getString(".pxInsName"));
        // At run time the emitted code takes the class from the primary page's pxObjClass, and
        // when that is missing it falls back to the definition's class name, which is fixed when
        // the code is generated.
        fua.addCode("\t\t String primaryPageClassName = null;\n");
        fua.addCode("\t\t if(tools.getPrimaryPage() != null)\n");
        fua.addCode("\t\t\t primaryPageClassName = tools.getPrimaryPage().getString(\"pxObjClass\");\n");

        fua.addCode("\t\t if(primaryPageClassName == null) {\n");
        fua.addCode("\t\t primaryPageClassName = " + "\"" + flowDefinitionPage.getProperty(".pyClassName") + "\"" + ";\n");
        fua.addCode("\t\t }\n");
        if (pyPrivilegeList.size() >= 1) {
            Iterator privIt = pyPrivilegeList.iterator();
            boolean first = true;
            while (privIt.hasNext()) {
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty privProp = (ClipboardProperty) privIt.next();
                com.lanritec.belvarex.pub.clipboard.ClipboardPage privPage = privProp.getPageValue();

                String strPrivilegeName = privPage.getString(".pyPrivilegeName");
                // Names are trimmed so that whitespace-only entries count as empty and are
                // skipped.
                strPrivilegeName = strPrivilegeName != null ? strPrivilegeName.trim() : strPrivilegeName;
                if (strPrivilegeName != null && !strPrivilegeName.equals("")) {
                    isExplicitPrivsEmpty = false;
                    // The explanatory comment is emitted once, just before the first real check.
                    if (first) {
                        fua.addCode("\t\t\n");
                        fua.addCode("\t\t// The user only has to have one of the listed privileges\n");
                        fua.addCode("\t\t// for this flow to be executed\n");
                        first = false;
                    }
                    String strPrivilegeClass = privPage.getString(".pyPrivilegeClass");
                    // Every emitted check is guarded by !hasSecurity, so at run time later checks
                    // are skipped once one privilege matches, and holding any single listed
                    // privilege is enough.
                    fua.addCode("\t\tif (!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools, \""
                            + strPrivilegeName + "\", \"" + strPrivilegeClass + "\", interestPage))\n");
                    fua.addCode("\t\t\thasSecurity = true;\n");

                }
            }

            // first is false here only if at least one non-blank name was emitted; for a list of
            // "A" and "  ", one check for A is written, followed by this check on the
            // flow-specific privilege.
            if (!first) {
                fua.addCode(
                        "\t\tif (!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools, \"" + privilegeName
                                + "\",primaryPageClassName, interestPage))\n");
                fua.addCode("\t\t\t hasSecurity = true;\n");
            }
        }

        String insKey = flowDefinitionPage.getString("pzInsKey");
        String insName = flowDefinitionPage.getString("pyRuleName");
        String ruleSetName = flowDefinitionPage.getString("pyRuleSet");
        String ruleSetVersion = flowDefinitionPage.getString("pyRuleSetVesion");
        String updateDateTime = flowDefinitionPage.getString("pxUpdateDateTime");
        String ruleSecurityMode = tools.getRuleSecurityMode();
        fua.addCode("\t\t\n");
        fua.addCode(
                "\t\t// All privilege checks complete, at least one needed to be true else implicit privilege check is done\n");
        if (!isExplicitPrivsEmpty) {
            fua.addCode(
                    "\t\t\tif (!hasSecurity && !(tools.getRuleSecurityMode().equalsIgnoreCase(\"DENY\")))\t\t\t\t\t\t{\n");
            fua.addCode("\t\t\treturn false;\n");
            fua.addCode("\t\t} else if(!hasSecurity){\n");
        } else {
            // With no usable explicit names, the emitted code first checks the flow-specific
            // privilege, then repeats the check with an extra true argument; if that also fails it
            // returns false, otherwise it sets isAllowedAccess. Only access granted by that second
            // form reaches the implicit check, inside the block opened at 119 and closed at 128.
            fua.addCode("\t\t\t boolean isAllowedAccess = false;\n");
            fua.addCode(
                    "\t\tif (!hasSecurity && tools.getAuthorizationHandle().havePrivilege(tools, \"" + privilegeName
                            + "\",primaryPageClassName, interestPage)) \n");
            fua.addCode("\t\t\t hasSecurity = true;\n");
            fua.addCode("\t\t\t if(!hasSecurity) {\n");
            fua.addCode("\t\t\t if(tools.getAuthorizationHandle().havePrivilege(tools,  \"" + privilegeName
                    + "\",primaryPageClassName, interestPage,true))\n");
            fua.addCode("\t\t\t isAllowedAccess = true;\n");
            fua.addCode("\t\t\t else return false;\n");
            fua.addCode("\t\t}\n");
            fua.addCode("\t\t\t if(isAllowedAccess && !hasSecurity) {");
        }
        // The definition's key, name, ruleset, version and update time are written into the
        // emitted code as string literals, so they reflect the definition at generation time.
        fua.addCode("\t\tcom.pega.belvarex.priv.tracer.RuleTraceInfo ruleTraceInfo = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo                                                                   (\"" + insKey
                + "\",\"" + insName + "\",\"" + ruleSetName + "\",\"" + ruleSetVersion + "\",\"" + updateDateTime
                + "\");\n");

        fua.addCode("\t\tif(!tools.hasImplicitPrivilege(ruleTraceInfo)) {\n");
        fua.addCode("\t\t\treturn false;\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\t\t}\n");

        fua.addCode("\t\t\n");

        com.lanritec.belvarex.pub.clipboard.ClipboardProperty pyWhensList = flowDefinitionPage
                .getProperty(".pyWhensList");
        // When checks run only after security passes, and in list order; blank names are skipped.
        if (pyWhensList.size() >= 1) {
            Iterator whenIt = pyWhensList.iterator();
            boolean first = true;
            while (whenIt.hasNext()) {
                com.lanritec.belvarex.pub.clipboard.ClipboardProperty whenProp = (ClipboardProperty) whenIt.next();
                com.lanritec.belvarex.pub.clipboard.ClipboardPage whenPage = whenProp.getPageValue();

                String strWhen = whenPage.getString(".pyWhenName");
                if (strWhen != null && !strWhen.equals("")) {
                    // The params map is declared once, before the first when check; each later
                    // check reuses it and changes only pyBlockName.
                    if (first) {
                        fua.addCode("\t\t\n");
                        fua.addCode("\t\t// Now perform when checks\n");
                        fua.addCode("\t\tStringMap params = new HashStringMap();\n");
                        fua.addCode("\t\tparams.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
                        fua.addCode("\t\tparams.putString(\"pyClassName\", interestPage.getClassName());\n");
                        first = false;
                    }
                    fua.addCode("\t\tparams.putString(\"pyBlockName\", \"" + strWhen + "\");\n");
                    fua.addCode("\t\ttry {\n");
                    // The first when rule that evaluates false makes the emitted method return
                    // false, and the remaining whens are not evaluated.
                    fua.addCode("\t\t\tif (!tools.evaluateWhen(params))\n");
                    fua.addCode("\t\t\t\treturn false;\n");
                    // An indeterminate condition also denies the flow, and its message is attached
                    // to interestPage.
                    fua.addCode("\t\t} catch (IndeterminateConditionalException ide) {\n");
                    fua.addCode("\t\t\tinterestPage.addMessage(ide.getMessage());\n");
                    fua.addCode("\t\t\treturn false;\n");
                    fua.addCode("\t\t}\n");
                    fua.addCode("\t\t\n");
                }
            }
        }

        // Reached only when no privilege, implicit or when check has returned false.
        fua.addCode("\t\treturn true;\n");
        fua.addCode("\t}\n");
        fua.addCode("\t\n");

    }

    private static final String[] pzMetadataString = {
            "CheckFlowSecurity",
            "RULE-UTILITY-FUNCTION FLOWFUA CHECKFLOWSECURITY #20180713T133137.619 GMT",
            "08-01-01",
            "20180713T133137.619 GMT",
            "Pega-ProcessEngine",
            "Final",
    };

    @Override
    public final String[] pzGetMetaData() {
        // Returns the shared array itself, so a caller that writes into it changes it for every
        // later caller.
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Builds a fresh two-element array with the fifth entry followed by the third.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
