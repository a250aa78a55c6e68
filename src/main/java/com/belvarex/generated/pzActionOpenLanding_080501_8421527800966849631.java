/*
 * Builds the client-side action string that opens a landing page. The string is written piece by
 * piece, either straight to the output stream at runtime or, when a generation page is supplied,
 * as code through that page's assembler. invoke unpacks a seven-slot argument array into the
 * static builder. The builder reads settings from the action page, writes a Display or
 * CreateNewWork payload, then adds an optional target, custom parameters, level names and a
 * conflict flag before closing the array. The fragments must be appended in the order shown,
 * because each one supplies the quotes and commas that the next one expects.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class pzActionOpenLanding_080501_8421527800966849631 extends pega_uiengine_pzcontrol implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

    public pzActionOpenLanding_080501_8421527800966849631() {
    }

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // The slots hold, in order, the action page, cell page, row-action flag, grid flag,
        // navigation flag, property reference list and generation page. A null in slots 2 to 4
        // throws NullPointerException when unboxed. The result is always null, since all output
        // goes to the stream or the assembler.
        pzActionOpenLanding08_05_01((ClipboardPage)aArgs[0], (ClipboardPage)aArgs[1], (Boolean)aArgs[2], (Boolean)aArgs[3], (Boolean)aArgs[4], (List)aArgs[5], (ClipboardPage)aArgs[6]);
        return null;
    }

    public static final void pzActionOpenLanding08_05_01(ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, boolean bIsGrid, boolean bIsNavigationAction, List propRefList, ClipboardPage pyGenJava) {
        PRThread thrHandle = ThreadContainer.get();
        PublicAPI tools = thrHandle.getPublicAPI();
        StreamBuilderToolKit sbTools = null;
        FirstUseAssembler assembler = null;
        // isRunTime later decides how the conflict flag is written. When it is false, sbTools
        // stays null and must not be used. At runtime the assembler passed to every append call is
        // null.
        boolean isRunTime = true;
        // With a generation page, output is emitted as code through the assembler instead of the stream
        if (pyGenJava != null) {
            assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
            isRunTime = false;
        } else {
            sbTools = (StreamBuilderToolKit)tools;
        }

        String lpAction = "";
        String className = "";
        String levelA = "";
        String levelB = "";
        String levelC = "";
        String harnessName = "";
        String model = "";
        String page = "";
        String bReadOnly = "false";
        String flowName = "";
        String name = "";
        String targetElement = "";
        name = pgActionAPI.getString("pyName");
        // The raw name is passed with the pyCaption field to get the localized label that opens
        // the argument array.
        name = tools.getLocalizedTextForString("pyCaption", name);
        lpAction = pgActionAPI.getString("pyAction");
        className = pgActionAPI.getString("pyClassName");
        levelA = pgActionAPI.getString("pyLevelA");
        levelB = pgActionAPI.getString("pyLevelB");
        levelC = pgActionAPI.getString("pyLevelC");
        // Display settings are optional. Without pyDisplay, page, harness name and model stay
        // empty and readOnly stays "false".
        ClipboardProperty cpDisplay = pgActionAPI.getIfPresent("pyDisplay");
        if (cpDisplay != null) {
            ClipboardPage pgDisplay = cpDisplay.getPageValue();
            page = pgDisplay.getString("pyPage");
            String strReadOnly = pgDisplay.getString("pyReadOnly");
            // Only a value that trims to true in any case, such as " TRUE ", sets readOnly.
            // Anything else, including an empty value, keeps "false".
            if ("true".equalsIgnoreCase(strReadOnly.trim())) {
                bReadOnly = "true";
            }

            harnessName = StringUtils.crossScriptingFilter(pgDisplay.getString("pyHarnessName"));
            model = pgDisplay.getString("pyModel");
        }

        ClipboardProperty cpCreateNewWork = pgActionAPI.getIfPresent("pyCreateNewWork");
        if (cpCreateNewWork != null) {
            ClipboardPage pgCreateNewWork = cpCreateNewWork.getPageValue();
            flowName = pgCreateNewWork.getString("pyFlowName");
        }

        String elementName = pgActionAPI.getString("pyElementName");
        targetElement = pgActionAPI.getString("pyTargetElement");
        // A fresh identifier is made on every call but is used only when no element name is set,
        // so the content ID written for Display is never empty.
        String pegaRULESktContentID = UUID.randomUUID().toString();
        if ("".equals(elementName)) {
            elementName = pegaRULESktContentID;
        }

        // This opens an outer array and an inner argument array. For a Display action named Home
        // the output starts ["openLandingPage",["Home","Display",{ and then the settings follow.
        pzActionAppendConstant("[\"openLandingPage\",[\"", assembler);
        pzActionAppendValue(name, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\",\"" + lpAction + "\",", assembler);
        if ("Display".equalsIgnoreCase(lpAction)) {
            pzActionAppendConstant("{\"harnessName\":\"", assembler);
            // A harness or class name containing a dot goes through the value appender with the
            // cell and grid context. A name without a dot is written as fixed text.
            if (harnessName.contains(".")) {
                pzActionAppendValue(harnessName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            } else {
                pzActionAppendConstant(harnessName, assembler);
            }

            pzActionAppendConstant("\",\"className\":\"", assembler);
            if (className.contains(".")) {
                pzActionAppendValue(className, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            } else {
                pzActionAppendConstant(className, assembler);
            }

            pzActionAppendConstant("\",\"model\":\"" + model + "\",\"page\":\"" + XMLUtils.encodeString(page) + "\",\"readOnly\":\"" + bReadOnly + "\",\"contentID\":\"", assembler);
            pzActionAppendValue(elementName, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            pzActionAppendConstant("\",\"dynamicContainerID\":\"", assembler);
            pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            pzActionAppendConstant("\"", assembler);
        } else if ("CreateNewWork".equalsIgnoreCase(lpAction)) {
            pzActionAppendConstant("{\"className\":\"" + className + "\",\"flowName\":\"" + flowName + "\",\"page\":\"" + XMLUtils.encodeString(page) + "\",\"readOnly\":\"" + XMLUtils.encodeString(bReadOnly) + "\",\"dynamicContainerID\":\"", assembler);
            pzActionAppendValue(targetElement, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
            pzActionAppendConstant("\"", assembler);
        }

        String pyIsTargetMicroDC = pgActionAPI.getString("pyIsTargetMicroDC");
        String pyTargetName = pgActionAPI.getString("pyTargetName");
        String pyACName = pgActionAPI.getString("pyACName");
        // For a micro dynamic container the container instance maps the name to its updated form.
        // The dynamicContainer check below still overrides that result.
        if (pyIsTargetMicroDC != null && "true".equals(pyIsTargetMicroDC)) {
            pyACName = ((PegaAPI)tools).getUIEngine().getDCInstance().getUpdatedACName(pyACName);
        }

        if ("dynamicContainer".equals(pyTargetName)) {
            pyACName = pyTargetName;
        }

        // An empty container name adds no target key.
        if (!"".equals(pyACName)) {
            pzActionAppendConstant(",\"target\":\"" + pyACName + "\"", assembler);
        }

        ClipboardProperty cpParameters = pgActionAPI.getIfPresent("pyParameters");
        if (cpParameters != null) {
            Iterator cpIter = null;
            StringBuffer sbCustParams = null;
            sbCustParams = new StringBuffer();
            String strParamName = "";
            String strParamValue = "";
            int paramCount = 1;
            int iparamsize = cpParameters.size();
            pzActionAppendConstant(",\"customParam\":{",assembler);
            // paramCount starts at 1, so the first entry gets no leading comma and each later one
            // does. For pairs a=1 and b=x the result is "customParam":{"a":"1","b":"x"}. Double
            // quotes are stripped from values before they are appended inside the quotes.
            for(cpIter = cpParameters.iterator(); cpIter.hasNext(); ++paramCount) {
                ClipboardPage currParamPage = ((ClipboardProperty)cpIter.next()).getPageValue();
                strParamValue = currParamPage.getString("pyValue");
                strParamValue = strParamValue.replaceAll("\"", "");
                strParamName = XMLUtils.encodeString(currParamPage.getString("pyName"));
                if (paramCount > 1 && paramCount <= iparamsize) {
                    pzActionAppendConstant(",",assembler);
                }

                pzActionAppendConstant("\"" + XMLUtils.encodeString(strParamName) + "\":\"", assembler);
                pzActionAppendValue(strParamValue, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
                pzActionAppendConstant("\"",assembler);
            }

            pzActionAppendConstant("}", assembler);
        }

        // This closes the settings object and adds a second object holding the three level names,
        // for example },{"levelA":"X","levelB":"","levelC":""}.
        pzActionAppendConstant("},{\"levelA\":\"", assembler);
        pzActionAppendValue(levelA, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\",\"levelB\":\"", assembler);
        pzActionAppendValue(levelB, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\",\"levelC\":\"", assembler);
        pzActionAppendValue(levelC, cellPage, bIsGrid, bIsRowAction, propRefList, assembler);
        pzActionAppendConstant("\"}", assembler);
        String conflictCheck = pgActionAPI.getStringIfPresent("pySkipConflictCheck");
        if (conflictCheck != null && !"".equals(conflictCheck)) {
            pzActionAppendConstant(",\"", assembler);
            // At runtime the flag goes straight to the stream. In generation mode a statement that
            // appends it is added to the generated code instead.
            if (isRunTime) {
                sbTools.appendFormatted(conflictCheck, (byte)1);
            } else {
                assembler.addCode("\n\t\ttools.appendFormatted(\"" + conflictCheck + "\",StreamBuilder.FMT_NORMAL);");
            }

            pzActionAppendConstant("\"", assembler);
        }

        // This closes the inner argument array. The outer array opened at the start is closed here
        // only for navigation actions; otherwise this method leaves it open.
        pzActionAppendConstant("]", assembler);
        if (bIsNavigationAction) {
            pzActionAppendConstant("]", assembler);
        }

    }

    /**
     * getRuleSetForUnqualifiedVersion reads entries 4 and 2 by position, so the order of this
     * array must not change.
     */
    private static final String[] pzMetadataString = new String[]{"pzActionOpenLanding", "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONOPENLANDING--(CLIPBOARDPED8F2B3904C0AB8704554DCDB143B79B #20200709T064954.288 GMT", "08-05-01", "20200709T064954.288 GMT", "Pega-UIEngine", "Final"};

    @Override
    public final String[] pzGetMetaData() {
        // Returns the shared static array itself, so a caller that changes an entry changes it for
        // every later call.
        return pzMetadataString;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
		// A new two-entry array is built on each call, holding metadata entry 4 followed by entry
		// 2.
		String[] versionedRuleSet = new String[2];
		versionedRuleSet[0] = pzMetadataString[4];
		versionedRuleSet[1] = pzMetadataString[2];
		return versionedRuleSet;
	}

}
