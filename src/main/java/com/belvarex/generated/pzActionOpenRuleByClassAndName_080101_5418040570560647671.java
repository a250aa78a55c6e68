/*
 * Builds the client-side action string that opens a rule by its class and instance name. It is
 * written to the output stream at runtime, or as code through the assembler when a generation page
 * is given. invoke unpacks the seven-slot argument array into the static builder. The builder
 * writes instance name, class, element and target as quoted entries of an inner array, adds an
 * optional conflict flag, and closes the arrays.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.List;

public class pzActionOpenRuleByClassAndName_080101_5418040570560647671 extends pega_uiengine_pzcontrol implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    public pzActionOpenRuleByClassAndName_080101_5418040570560647671() {
    }

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // The slot order matches the landing-page action. A null in the row, grid or navigation
        // slot throws NullPointerException on unboxing, and the return value is always null.
        pzActionOpenRuleByClassAndName08_01_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3], (Boolean)aArgs[4], (List)aArgs[5], (ClipboardPage)aArgs[6]);
        return null;
    }

    public static final void pzActionOpenRuleByClassAndName08_01_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        StreamBuilderToolKit sbTools = null;
        FirstUseAssembler assembler = null;
        boolean isRunTime = true;
        // With a generation page, output is emitted as code through the assembler instead of the stream
        if (pyGenJava != null) {
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
            isRunTime = false;
        } else {
            sbTools = (StreamBuilderToolKit)tools;
        }

        String insName = "";
        String className = "";
        insName = pgActionAPI.getString("pyInsName");
        className = pgActionAPI.getString("pyObjClass");
        String elementName = pgActionAPI.getString("pyElementName");
        String targetElement = pgActionAPI.getString("pyTargetElement");
        // With instance A, class B, element E, target T and no conflict flag, the output is
        // ["openRuleByClassAndName",["A","B","E","T"], with one more ] for navigation actions.
        pzActionAppendConstant("[\"openRuleByClassAndName\",[\"", assembler);
        // For navigation actions the instance name is written as fixed text. Otherwise it goes
        // through the value appender with the cell and grid context, like the other three entries.
        if (bIsNavigationAction) {
            pzActionAppendConstant(insName, assembler);
        } else {
            pzActionAppendValue(insName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        }

        pzActionAppendConstant("\",\"", assembler);
        pzActionAppendValue(className, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\",\"", assembler);
        pzActionAppendValue(elementName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\",\"", assembler);
        pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        String conflictCheck = pgActionAPI.getStringIfPresent("pySkipConflictCheck");
        // The flag becomes a fifth quoted entry. Its opening quote comes from this separator and
        // its closing quote from the final append below.
        if (conflictCheck != null && !"".equals(conflictCheck)) {
            pzActionAppendConstant("\",\"", assembler);
            if (isRunTime) {
                sbTools.appendFormatted(conflictCheck, (byte)1);
            } else {
                assembler.addCode("\n\t\ttools.appendFormatted(\"" + conflictCheck + "\",StreamBuilder.FMT_NORMAL);");
            }
        }

        // This closes the last quoted entry and the inner array. The outer array is closed only
        // for navigation actions.
        pzActionAppendConstant("\"]", assembler);
        if (bIsNavigationAction) {
            pzActionAppendConstant("]", assembler);
        }

    }

    private static final String[] pzMetadataString = new String[]{"pzActionOpenRuleByClassAndName", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENRULEBYCLASSANDNAME--F2A953BFE43257C5F46CC332B5C32DA9 #20180713T133344.476 GMT", "08-01-01", "20180713T133344.476 GMT", "Pega-UIEngine", "Final"};

    @Override
    public final String[] pzGetMetaData() {
        // Returns the shared static array itself, not a copy, so changes made by a caller persist.
        return pzMetadataString;
    }
        
    public static String[] getRuleSetForUnqualifiedVersion() {
		// Each call builds a new two-entry array holding metadata entry 4 and then entry 2.
		String[] versionedRuleSet = new String[2];
		versionedRuleSet[0] = pzMetadataString[4];
		versionedRuleSet[1] = pzMetadataString[2];
		return versionedRuleSet;
	}

}
