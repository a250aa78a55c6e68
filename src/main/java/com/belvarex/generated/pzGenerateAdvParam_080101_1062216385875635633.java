/*
 * Appends a scriptlet block to cDocument that stores the given parameter page as a gadget entry
 * under a fresh section ID. This happens only when the page holds more than one property and the
 * current thread has a PublicAPI. At render time the block finds the harness document by the
 * pzHarnessID parameter and removes gadget entries matched by the SectionIDList tokens. It then
 * creates a page of the parameter page's class, fills it, tags it with streamName and adds it to
 * pyGadgets. Afterwards the new ID is published as the newSectionID parameter. The parameters are
 * written either as separate putString calls or as one XML string.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class pzGenerateAdvParam_080101_1062216385875635633
extends pega_uiengine_harness
implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Unpacks the output buffer, the parameter property and the stream name in that order and
     * returns null.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        pzGenerateAdvParam08_01_01((StringBuffer)aArgs[0], (ClipboardProperty)aArgs[1], (String)aArgs[2]);
        return null;
    }

    public static final void pzGenerateAdvParam08_01_01(StringBuffer cDocument, ClipboardProperty cpAdvParams, String streamName) {
        ClipboardPage pg_AdvParams = cpAdvParams.getPageValue();
        boolean isGadget = false;
        // A page with at most one property, for example only pxObjClass, is not treated as a
        // gadget, and nothing is appended.
        if (pg_AdvParams.size() > 1) {
            isGadget = true;
        }
        if (isGadget) {
            PublicAPI tools = null;
            // tools stays null when no thread context is bound, and the whole block is then
            // skipped.
            PRThread thisThread = ThreadContainer.get();
            if (thisThread != null) {
                tools = thisThread.getPublicAPI();
            }
            if (tools != null) {
                String gadgetClass = pg_AdvParams.getString("pxObjClass");
                String paramxml = pg_AdvParams.getXML();
                // The replacement text is a backslash and a quote, so each double quote in the XML
                // becomes \" in the output. Together with the newline removal below, this lets the
                // XML sit inside one emitted Java string literal.
                String escapequote = "\\\\\"";
                String parembuffer = paramxml.replaceAll("\"", escapequote);
                paramxml = parembuffer.replaceAll("\n", "");
                cDocument.append("\n\n\t\t\t\t\t\t\t\t<%-- GenerateAdvParam: Begin --%>");
                // The section ID is "GID_" plus the requestor's currentTimeUnique value, computed
                // when the page renders rather than now.
                cDocument.append("\n\t\t\t\t\t\t\t\t<%{ String newSectionID = \"GID_\" + ").append("(((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique())").append(";\n %>");
                cDocument.append("\n\t\t\t\t\t\t\t\t<%{\n\t\t\t\t\t\t\t\t\tClipboardPage pyDocuments = tools.findPage(\"pyDocuments\",false);");
                cDocument.append("\n\t\t\t\t\t\t\t\t\tClipboardProperty pyDocument = pyDocuments.getProperty(\"pyDocument\");");
                cDocument.append("\n\t\t\t\t\t\t\t\t\tString harnessID = tools.getParamValue(\"pzHarnessID\");");
                // Everything from here to the closing braces below runs only when a harness ID is
                // set. When the document entry for it is empty, the gadget list is attached to it.
                cDocument.append("\n\t\t\t\t\t\t\t\t\t if(!harnessID.equals(\"\")){");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t ClipboardProperty myDocProp = pyDocument.getPropertyValue(harnessID);");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t ClipboardProperty pyGadgets = myDocProp.getProperty(\"pyGadgets\");");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t if(myDocProp.isEmpty())\t pyDocument.add(harnessID,pyGadgets);");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t ClipboardPage pg_Gadgets = pyGadgets.getPageValue();");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t java.util.Set subscriptsKey = pg_Gadgets.keySet();");
                // Each colon-separated token in SectionIDList removes every gadget whose key
                // contains that token as a substring. For example, the token "GID_1" would also
                // remove a key "GID_12".
                cDocument.append("\n\t\t\t\t\t\t\t\t\t String oldcontainerIDList = tools.getParamValue(\"SectionIDList\");");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t if(!oldcontainerIDList.equals(\"\")) { ");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t StringTokenizer st = new StringTokenizer(oldcontainerIDList, \":\"); ");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t while (st.hasMoreTokens()) {");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t String eachtoken = st.nextToken();");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t java.util.Iterator iter_subscripts = subscriptsKey.iterator();");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t while(iter_subscripts.hasNext()){ ");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t String Key = (String)iter_subscripts.next();");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t if(Key.indexOf(eachtoken) > -1) { ");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t ClipboardProperty paramPageProperty = (ClipboardProperty)pg_Gadgets.get(Key) ;");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t ClipboardPage paramPage = paramPageProperty.getPageValue();");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t\t pg_Gadgets.remove(Key);");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t\t\t } \n\t\t\t\t\t\t\t\t\t\t\t }");
                cDocument.append("\n\t\t\t\t\t\t\t\t\t\t } \n\t\t\t\t\t\t\t\t\t }");
                // The new parameter page takes its class from the pxObjClass read at generation
                // time.
                cDocument.append("\n\t\t\t\t\t\t\t\tClipboardPage pyAdvParams = tools.createPage(\"").append(gadgetClass).append("\",\"\");");
                int pgAdvParamSize = pg_AdvParams.size();
                boolean bIsNotScalarAdvParam = false;
                // Small pages of plain string parameters are written as putString calls, others as XML
                if (pgAdvParamSize <= 12) {
                    // The putString lines are collected in a separate buffer and used only if
                    // every property proves to be a String. A non-string property found part way
                    // through discards what was collected and switches to the XML form. With 5
                    // string properties, 5 putString calls are written; with 13, the XML form is
                    // used.
                    StringBuffer advParamBuffer = new StringBuffer();
                    Iterator cpAdvParamsIter = cpAdvParams.iterator();
                    while (cpAdvParamsIter.hasNext()) {
                        ClipboardProperty cpAdvParam = (ClipboardProperty)cpAdvParamsIter.next();
                        if (cpAdvParam == null || cpAdvParam.getModeName() == null || cpAdvParam.getModeName().equalsIgnoreCase("String")) {
                            // Values are escaped so they stay inside the emitted Java string
                            // literal.
                            advParamBuffer.append("\n\t\t\t\t\t\t\t\tpyAdvParams.putString(\"" + cpAdvParam.getName() + "\",\"" + StringUtils.escapeIntoJavaString(cpAdvParam.getStringValue()) + "\");");
                            continue;
                        }
                        bIsNotScalarAdvParam = true;
                        break;
                    }
                    if (!bIsNotScalarAdvParam) {
                    	cDocument.append(advParamBuffer.toString());
                    }
                }
                // Covers both the large page and the mixed-mode case, so exactly one of the two
                // forms is emitted.
                if (pgAdvParamSize > 12 || bIsNotScalarAdvParam) {
                    cDocument.append("\n\t\t\t\t\t\t\t\tpyAdvParams.adoptXMLForm(").append("\"").append(paramxml).append("\"").append(");");
                }
                // The stream name is stored as SectionName on every new gadget page, whichever
                // form filled it.
                cDocument.append("\n\t\t\t\t\t\t\t\tpyAdvParams.putString(\"SectionName\",").append("\"").append(streamName).append("\"").append(");");
                cDocument.append("\n\t\t\t\t\t\t\t\tpyGadgets.add(newSectionID, pyAdvParams);");
                // These two braces close the harness ID check and the inner scriptlet block. The
                // newSectionID parameter is set after them, so it is published even when no
                // harness ID was present.
                cDocument.append("\n\t\t\t\t\t\t\t\t } ");
                cDocument.append("\n\t\t\t\t\t\t\t\t } ");
                cDocument.append("\n\t\t\t\t\t\t\t\ttools.putParamValue(\"newSectionID\",newSectionID); \n} %>\n");
                cDocument.append("\n\n\t\t\t\t\t\t\t\t<%-- GenerateAdvParam: End --%>");
            }
        }
    }
    
    private static final String[] pzMetadataString = new String[] {
            "pzGenerateAdvParam",
            "RULE-UTILITY-FUNCTION HARNESS PZGENERATEADVPARAM--(STRINGBUFFER,CLIPBOARDPROPERTY,STRING) #20180713T133339.606 GMT",
            "08-01-01",
            "20180713T133339.606 GMT",
            "Pega-UIEngine",
            "Final",
        };

    /**
     * Returns the shared metadata array itself, not a copy.
     */
    public final String[] pzGetMetaData() { return pzMetadataString; }
    
    /**
     * Returns the ruleset name and version from metadata positions 4 and 2.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
       return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
