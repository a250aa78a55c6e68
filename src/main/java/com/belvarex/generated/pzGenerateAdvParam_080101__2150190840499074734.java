/*
 * Emits the same gadget storage logic as a separate generated method instead of inline scriptlet
 * text, and appends only a call to that method into cDocument. As before, it acts only when the
 * parameter page has more than one property and a PublicAPI is bound to the thread. It switches
 * the assembler to its support area, opens a void method, and emits the same steps as the inline
 * variant: document lookup, gadget cleanup, page creation, filling, tagging and publishing
 * newSectionID. It then closes the method and restores focus. Compared with the inline variant,
 * pyPageMode is taken from the runtime parameter, and XML parsing failures are caught and logged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class pzGenerateAdvParam_080101__2150190840499074734
extends pega_uiengine_harness
implements Function {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

    /**
     * Unpacks the buffer, the parameter property, the stream name and the pyGenJava page in that
     * order and returns null.
     */
    public Object invoke(Object[] aArgs) throws Exception {
        pzGenerateAdvParam08_01_01((StringBuffer)aArgs[0], (ClipboardProperty)aArgs[1], (String)aArgs[2], (ClipboardPage)aArgs[3]);
        return null;
    }

    public static final void pzGenerateAdvParam08_01_01(StringBuffer cDocument, ClipboardProperty cpAdvParams, String streamName, ClipboardPage pyGenJava) {
         ClipboardPage pg_AdvParams = cpAdvParams.getPageValue();
         boolean isGadget = false;
         // As in the inline variant, a single-property page produces no method and no call.
         if (pg_AdvParams.size() > 1) {
             isGadget = true;
         }
         if (isGadget) {
             PublicAPI tools = null;
             PRThread thisThread = ThreadContainer.get();
             if (thisThread != null) { tools = thisThread.getPublicAPI(); }
             if (tools != null) {
                 IAssemblyStreamSupport assembler = null;
                 if (pyGenJava != null) {
                     // focusOnSupport sends the following emitted lines to the assembler's support
                     // area instead of the current body. The restoreFocus call at the end switches
                     // back, so the two must stay paired.
                     assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
                     assembler.focusOnSupport();
                 }
                 String methodName = "pzGenerateAdvParam";
                 // The method header is built in pieces: the return type text, then the method's
                 // own name inserted through the IGeneratedMethod, then the parameter list and
                 // opening brace.
                 IGeneratedMethod method = assembler.createMethod(methodName, true);
                 assembler.emitln("\n\npublic void "); method.insertMethodName(method.put("")); assembler.addCode("() {");
                 
                 String gadgetClass = pg_AdvParams.getString("pxObjClass");
                 String paramxml = pg_AdvParams.getXML();
                 // Each double quote in the XML becomes \" and newlines are removed, so the XML
                 // fits in one emitted string literal.
                 String escapequote = "\\\\\"";
                 String parembuffer = paramxml.replaceAll("\"", escapequote);
                 paramxml = parembuffer.replaceAll("\n", "");
             
                 // The emitted code opens two blocks here; they are closed just before the final
                 // method brace, after newSectionID is published.
                 assembler.emitln("{ String newSectionID = \"GID_\" + (((com.lanritec.belvarex.priv.context.PegaRequestor) tools.getRequestor()).currentTimeUnique());");
                 assembler.emitln("{");
                 assembler.emitln("ClipboardPage pyDocuments = tools.findPage(\"pyDocuments\",false);");
                 assembler.emitln("ClipboardProperty pyDocument = pyDocuments.getProperty(\"pyDocument\");");
                 assembler.emitln("String harnessID = tools.getParamValue(\"pzHarnessID\");");
                 // Only a non-empty harness ID leads to the document lookup and gadget storage;
                 // the parameter publish further down runs either way.
                 assembler.emitln(" if(!harnessID.equals(\"\")){");
                 assembler.emitln(" ClipboardProperty myDocProp = pyDocument.getPropertyValue(harnessID);");
                 assembler.emitln(" ClipboardProperty pyGadgets = myDocProp.getProperty(\"pyGadgets\");");
                 // Attaches the gadget list to the current document when it has none yet
                 assembler.emitln(" if(myDocProp.isEmpty())\t pyDocument.add(harnessID,pyGadgets);");
                 assembler.emitln(" ClipboardPage pg_Gadgets = pyGadgets.getPageValue();");
                 assembler.emitln(" java.util.Set subscriptsKey = pg_Gadgets.keySet();");
                 // A gadget whose key contains any colon-separated token of SectionIDList as a
                 // substring is removed before the new one is added.
                 assembler.emitln(" String oldcontainerIDList = tools.getParamValue(\"SectionIDList\");");
                 assembler.emitln(" if(!oldcontainerIDList.equals(\"\")) { ");
                 assembler.emitln(" StringTokenizer st = new StringTokenizer(oldcontainerIDList, \":\"); ");
                 assembler.emitln(" while (st.hasMoreTokens()) {");
                 assembler.emitln(" String eachtoken = st.nextToken();");
                 assembler.emitln(" java.util.Iterator iter_subscripts = subscriptsKey.iterator();");
                 assembler.emitln(" while(iter_subscripts.hasNext()){ ");
                 assembler.emitln(" String Key = (String)iter_subscripts.next();");
                 assembler.emitln(" if(Key.indexOf(eachtoken) > -1) { ");
                 assembler.emitln(" ClipboardProperty paramPageProperty = (ClipboardProperty)pg_Gadgets.get(Key) ;");
                 assembler.emitln(" ClipboardPage paramPage = paramPageProperty.getPageValue();");
                 // keySet() returns a copy of the names, so entries can be removed through the
                 // page while iterating.
                 assembler.emitln(" pg_Gadgets.remove(Key);");
                 // increaseIndent only changes layout; this line and the next close the four
                 // nested blocks of the cleanup loop.
                 assembler.emitln(" } ").increaseIndent().emitln(" }");
                 assembler.emitln(" } ").increaseIndent().emitln(" }");
                 assembler.emit("ClipboardPage pyAdvParams = tools.createPage(\"");
                 assembler.emit(gadgetClass);
                 assembler.emitln("\",\"\");");
                 int pgAdvParamSize = pg_AdvParams.size();
                 boolean bIsNotScalarAdvParam = false;
                 if (pgAdvParamSize <= 12) {
                	 StringBuffer advParamBuffer = new StringBuffer();
                     Iterator cpAdvParamsIter = cpAdvParams.iterator();
                     while (cpAdvParamsIter.hasNext()) {
                         ClipboardProperty cpAdvParam = (ClipboardProperty)cpAdvParamsIter.next();
                         if (cpAdvParam == null || cpAdvParam.getModeName() == null || cpAdvParam.getModeName().equalsIgnoreCase("String")) {
                             // pyPageMode is not copied from the page; the emitted call reads the
                             // pyPageMode parameter at render time. Every other string property is
                             // copied as an escaped literal.
                             if(cpAdvParam.getName().equalsIgnoreCase("pyPageMode"))
                            	 advParamBuffer.append("\n\t\t\t\t\t\t\t\tpyAdvParams.putString(\"" + cpAdvParam.getName() + "\",tools.getParamValue(\"pyPageMode\"));");
                             else
                            	 advParamBuffer.append("\n\t\t\t\t\t\t\t\tpyAdvParams.putString(\"" + cpAdvParam.getName() + "\",\"" + StringUtils.escapeIntoJavaString(cpAdvParam.getStringValue()) + "\");");
                             continue;
                         }
                         bIsNotScalarAdvParam = true;
                         break;
                     }
                     // The collected putString lines are emitted only if every property was a
                     // String and there were at most 12. Otherwise the XML form below replaces
                     // them.
                     if (!bIsNotScalarAdvParam) {
                    	 assembler.emitln(advParamBuffer.toString());
                     }
                 }
                 if (pgAdvParamSize > 12 || bIsNotScalarAdvParam) {
                	 // A parse failure in adoptXMLForm is logged at render time and does not stop
                	 // the method, so SectionName is still set and the page still added.
                	 assembler.emit("try{");
                	 assembler.emit("pyAdvParams.adoptXMLForm(");
                	 assembler.emit("\"");
                	 assembler.emit(paramxml);
                	 assembler.emitln("\");"); 
                	 assembler.emitln("}catch(Exception e){oLog.error(\"Error parsing XML in pzGenerateAdvParam\");}");
                 }
                 // streamName is written between quotes as it is.
                 assembler.emit("pyAdvParams.putString(\"SectionName\",");
                 assembler.emit("\"");
                 assembler.emit(streamName);
                 assembler.emitln("\");"); 
                 assembler.emitln("pyGadgets.add(newSectionID, pyAdvParams);");
                 // These braces close the harness ID check and the inner block; the next line
                 // publishes newSectionID and closes the outer block.
                 assembler.increaseIndent().emitln(" } ");
                 assembler.increaseIndent().emitln(" } ");
                 assembler.emitln("tools.putParamValue(\"newSectionID\",newSectionID); } ");
                 
                 // close() returns the name the method was finally given. That name is what the
                 // call site must use, so methodName is reassigned from it before focus is
                 // restored.
                 assembler.emitln("}"); methodName = method.close(); assembler.restoreFocus();
                 // The document itself receives only a scriptlet calling the new method.
                 cDocument.append("<%").append(methodName).append("();%>");
             }
         }
    }
    
    private static final String[] pzMetadataString = new String[] {
        "pzGenerateAdvParam",
        "RULE-UTILITY-FUNCTION HARNESS PZGENERATEADVPARAM #20180713T133339.603 GMT",
        "08-01-01",
        "20180713T133339.603 GMT",
        "Pega-UIEngine",
        "Final",
    };

    public final String[] pzGetMetaData() { return pzMetadataString; }
    
    /**
     * Returns the ruleset name and version from metadata positions 4 and 2.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
       return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }
}
