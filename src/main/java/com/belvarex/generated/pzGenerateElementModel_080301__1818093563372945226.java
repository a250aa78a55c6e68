/*
 * Writes one of three helper methods into an assembly stream taken from the pyGenJava page, then
 * appends either the value that closing the method returns or a scriptlet call to that method into
 * the output buffer. A non-null section page gives a nine-argument method that adds one element
 * record to the temporary "pyDisplayTemp" page. Failing that, a non-null section-body page gives a
 * method that folds a nested section's records into its outer section. With neither page, the
 * method moves every collected record onto the per-portal display page and deletes
 * "pyDisplayTemp". That temporary page is the only state the emitted methods share, so records
 * reach the display only if their calls run before the final collecting call.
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

/**
 * Exposes the generator through the Function interface and carries fixed metadata strings read by
 * two accessors.
 */
public class pzGenerateElementModel_080301__1818093563372945226 extends pega_uiengine_harness implements Function
    {
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
    /**
     * Casts the four arguments by position to match the static method's parameter order: output
     * buffer, section body, section, generator page. Fewer than four arguments or a wrong type
     * fails here with the usual runtime exception before anything is emitted; the result is always
     * null.
     */
    public Object invoke( Object[] aArgs ) throws Exception
        {
        pzGenerateElementModel08_03_01((StringBuffer)aArgs[0],(ClipboardPage)aArgs[1],(ClipboardPage)aArgs[2],(ClipboardPage)aArgs[3]);
        return null;
        }
    /**
     * pg_thisSection wins when both pages are given; pg_thisSectionBody is read only when the
     * section is null. pyGenJava must hold an IAssemblyStreamSupport under "pyFUAInstance", or the
     * cast or the first emit fails.
     */
    public static final void pzGenerateElementModel08_03_01(StringBuffer aDocument, ClipboardPage pg_thisSectionBody, ClipboardPage pg_thisSection, ClipboardPage pyGenJava)
        {
        PRThread thrHandle = ThreadContainer.get();
        thrHandle.getPublicAPI();
        IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        StringBuffer strTemp = new StringBuffer();
        String strSectionName = "";
        String strElementName = "";
        String methodName = "";
        IGeneratedMethod elementModel = null;
        // Opens a new method in the assembler; every emit and emitln that follows writes into it
        // until close() is called in the chosen branch.
        elementModel = assembler.createMethod("elementModel", true);
        // Each branch emits its parameter list immediately after this header and the name slot, so
        // nothing else may be emitted between here and the branch.
        assembler.emit("\n\npublic void ");
        elementModel.insertMethodName(elementModel.put(""));
        // The branch decides both the emitted signature and what is written into aDocument: in
        // this branch the value returned by close() is appended as it is, while the other two
        // append a scriptlet call.
        if (pg_thisSection != null)
            {
            assembler.emitln("(String tgName,String tname,String title,String active,String index,String type,String defered,String dcMode,String isDC) { ");
            // The stream name of the top-level page is spliced into the emitted code below as a
            // string literal, so it is fixed when the method is written, not when it runs.
            strSectionName = pg_thisSection.getTopLevelPage().getProperty("pyStreamName").getStringValue().trim();
            strElementName = pg_thisSection.getProperty("pyElementName").getStringValue().trim();
            // An element name that is empty after trimming falls back to the automatically
            // assigned name.
            if ("".equals(strElementName))
                {
                strElementName = pg_thisSection.getProperty("pyAutoElementName").getStringValue().trim();
                }
            assembler.emitln("\ntry {");
            // The emitted body finds or creates the temporary display page, so the first element
            // call of a render also creates the shared state.
            assembler.emitln("\nClipboardPage pg_displayTemp = tools.findPage(\"pyDisplayTemp\",true);");
            assembler.emitln("\nif(pg_displayTemp == null) {");
            assembler.emitln("\n\tpg_displayTemp = tools.createPage(\"Pega-UI-RunTime-Display\", \"pyDisplayTemp\");");
            assembler.emitln("\n}");
            assembler.emitln("\nClipboardPage pg_SectionTab = null;\nClipboardPage pg_element = null;\nClipboardPage pg_activeElement = null;");
            // Only for a dynamic-container call, case-insensitive "true", is the first entry of
            // pyContainerList (lists are 1-based) set to the tab group name.
            assembler.emitln("if(\"true\".equalsIgnoreCase(isDC)){");
            assembler.emitln("\nClipboardProperty cp_DCList = pg_displayTemp.getProperty(\"pyContainerList\");");
            assembler.emitln("\n cp_DCList.getPropertyValue(1).setValue(tgName);");
            assembler.emitln("}");
            // pyElements is looked up by the section's stream name; if no such entry exists, the
            // chained calls throw and the catch at the end swallows it.
            assembler.emitln("\n\tpg_SectionTab = tools.findPage(\"pyDisplayTemp\").getProperty(\"pyElements\").getPageValue(\""+strSectionName+"\");");
            assembler.emitln("\n\tpg_element = pg_SectionTab.getProperty(\"pyUIElements\").getPageValue(ClipboardProperty.LIST_APPEND);");
            // The incoming index argument is overwritten with the list size after the append, so a
            // section that already had two records gives the new one "3".
            assembler.emitln("\n\t index = (pg_SectionTab.getProperty(\"pyUIElements\").size())+\"\";");
            // pyMode is written only for a non-null, non-blank dcMode, leaving any earlier value
            // untouched otherwise.
            assembler.emitln("\n\t if( dcMode != null && (!\"\".equalsIgnoreCase(dcMode.trim()))){");
            assembler.emitln("\n\t pg_element.putString(\"pyMode\", dcMode);");
            assembler.emitln("\n\t } ");
            assembler.emitln("\n\tpg_element.putString(\"pyIsDCSPA\", tools.getParamValue(\"pyIsDCSPA\"));");
            assembler.emitln("\n\tpg_element.putString(\"pyTabGroupName\", tgName);");
            assembler.emitln("\n\tpg_element.putString(\"pyElementName\", tname);");
            assembler.emitln("\n\tpg_element.putString(\"pyLabel\", title);");
            assembler.emitln("\n\tpg_element.putString(\"pyIsActive\",active);");
            // Records added here are always marked static and clean; the collecting method later
            // treats static and non-static records differently when merging the previous display.
            assembler.emitln("\n\tpg_element.putString(\"pyIsDirty\", \"false\");");
            assembler.emitln("\n\tpg_element.putString(\"pyIndex\", index);");
            assembler.emitln("\n\tpg_element.putString(\"pyIsStatic\", \"true\");");
            assembler.emitln("\n\tpg_element.putString(\"pyType\",type );");
            assembler.emitln("\n\t pg_element.putString(\"pyStatus\",defered);");
            // This check is case-sensitive, while the check for pyUIActive below ignores case, so
            // "TRUE" adds an active entry without setting pyLastActiveTimeinMS.
            assembler.emitln("\n\t if(\"true\".equals(active)){");
            assembler.emitln("\n\t\t pg_element.putString(\"pyLastActiveTimeinMS\",\"1\");");
            assembler.emitln("\n\t }");
            // A copy goes into pyUIActive only when a tab group name is present and the element is
            // active; PUTALL_KEEPNEW copies the fields into the freshly appended page.
            assembler.emitln("\n\t if(!\"\".equals(tgName) && \"true\".equalsIgnoreCase(active)){");
            assembler.emitln("\n\tpg_activeElement = pg_SectionTab.getProperty(\"pyUIActive\").getPageValue(ClipboardProperty.LIST_APPEND);");
            assembler.emitln("\n\tpg_activeElement.putAll(pg_element,ClipboardPage.PUTALL_KEEPNEW);");
            assembler.emitln("\n\t}");
            // Any failure in the emitted body is caught and ignored, so a half-filled record can
            // remain in pyUIElements.
            assembler.emitln("\n\t}catch(Exception e){}");
            assembler.emitln("}");
            methodName = elementModel.close();
            aDocument.append(methodName);
            }
        else if (pg_thisSectionBody != null)
            {
            // Arguments are the nested section name, the outer stream name, the header type and
            // the element name that should receive the nested records.
            assembler.emitln("(String pyInclude,String pyStreamName,String pyHeaderType,String pyElementName) { ");
            assembler.emitln("\n\ttry {");
            assembler.emitln("\nClipboardPage pg_displayTemp = tools.findPage(\"pyDisplayTemp\",true);");
            // Nothing happens when no element call has created the temporary page first.
            assembler.emitln("\nif(pg_displayTemp != null) {");
            assembler.emitln("\n\t\tClipboardPage pg_SectionTabNested = tools.findPage(\"pyDisplayTemp\").getProperty(\"pyElements\").getPageValue(pyInclude);");
            // A nested section that produced no records is simply removed from pyElements, so
            // there is nothing to merge.
            assembler.emitln("\n\t\tif(pg_SectionTabNested.getProperty(\"pyUIElements\").size() == 0) {");
            assembler.emitln("\n\t\t\tpg_SectionTabNested.getParentProperty().removeFromClipboard();\n\t\t}else {");
            assembler.emitln("\n\t\t\tClipboardPage pg_outerSection = tools.findPage(\"pyDisplayTemp\").getProperty(\"pyElements\").getPageValue(pyStreamName);");
            // A non-blank pyMode on the temporary page is copied to the outer section.
            assembler.emitln("\n\t\t\t if(!\"\".equalsIgnoreCase(pg_displayTemp.getStringIfPresent(\"pyMode\"))){ pg_outerSection.putString(\"pyMode\",pg_displayTemp.getString(\"pyMode\"));}");
            // With an element name, the first outer record with exactly that name receives the
            // nested records and active entries, and the loop breaks after it.
            assembler.emitln("\n\t\t\t  boolean bNested = false;\n if(!\"\".equals(pyElementName)){");
            assembler.emitln("\n\t\t\tIterator iter_elements = pg_outerSection.getProperty(\"pyUIElements\").iterator();");
            assembler.emitln("\n\t\t\twhile(iter_elements.hasNext()){");
            assembler.emitln("\n\t\t\t\tClipboardPage pg_elem = ((ClipboardProperty)iter_elements.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\tString elemName = pg_elem.getProperty(\"pyElementName\").getStringValue();");
            assembler.emitln("\n\t\t\t\tif(elemName.equals(pyElementName)) {");
            assembler.emitln("\n\t\t\t\t\tIterator iter_elements2 = null;");
            assembler.emitln("\n\t\t\t\t\titer_elements2 = pg_SectionTabNested.getProperty(\"pyUIElements\").iterator();");
            assembler.emitln("\n\t\t\t\t\twhile(iter_elements2.hasNext()){");
            assembler.emitln("\n\t\t\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\t\t\t pg_elem.movePage(\"pyUIElements(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t\t\t}");
            assembler.emitln("\n\t\t\t\t\titer_elements2 = pg_SectionTabNested.getProperty(\"pyUIActive\").iterator();");
            assembler.emitln("\n\t\t\t\t\twhile(iter_elements2.hasNext()){ ");
            assembler.emitln("\n\t\t\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\t\t\tpg_elem.movePage(\"pyUIActive(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t\t\t}");
            assembler.emitln("\n\t\t\t\t\tbreak;");
            assembler.emitln("\n\t\t\t\t}");
            assembler.emitln("\n\t\t\t}");
            // bNested becomes true whenever pyElementName is non-empty, whether or not a matching
            // record was found, so the fallback below runs only for an empty name.
            assembler.emitln("\n\t\t\t bNested = true;\n}//if(pyElementName)");
            // Without a target element, nested records and active entries are appended straight to
            // the outer section's own lists.
            assembler.emitln("\n\t\t\t if(!bNested){");
            assembler.emitln("\n\t\t\tIterator iter_elements2 = pg_SectionTabNested.getProperty(\"pyUIElements\").iterator();");
            assembler.emitln("\n\t\t\twhile(iter_elements2.hasNext()){");
            assembler.emitln("\n\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\tpg_outerSection.movePage(\"pyUIElements(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t}");
            assembler.emitln("\n\t\t\titer_elements2 = pg_SectionTabNested.getProperty(\"pyUIActive\").iterator();");
            assembler.emitln("\n\t\t\twhile(iter_elements2.hasNext()){");
            assembler.emitln("\n\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\tpg_outerSection.movePage(\"pyUIActive(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t}");
            assembler.emitln("\n\t\t\t}//if(bNested)");
            // Removing the nested entry keeps the collecting method, which walks every pyElements
            // entry, from moving these records a second time.
            assembler.emitln("\n\t\t\tpg_SectionTabNested.getParentProperty().removeFromClipboard();");
            assembler.emitln("\n\t\t}");
            assembler.emitln("\n\t}");
            assembler.emitln("\n\t} catch(Exception e){");
            assembler.emitln("\n\t\t");
            assembler.emitln("\n\t}");
            assembler.emitln("}");
            // An include with a blank pyInclude takes its name from pyValue and reads header type
            // and element name from the page four levels above the body: one getParentPage above,
            // then three more.
            String strIncludeName = pg_thisSectionBody.getProperty("pyInclude").getStringValue().trim();
            ClipboardPage pg_parent = pg_thisSectionBody.getParentPage();
            if (strIncludeName.equals(""))
                {
                strIncludeName = pg_thisSectionBody.getProperty("pyValue").getStringValue().trim();
                pg_parent = pg_parent.getParentPage().getParentPage().getParentPage();
                }
            ClipboardProperty cp_pySectionSource = pg_thisSectionBody.getProperty("pySectionSource");
            boolean isPropRefSecInc = false;
            // A source of "property", in any case, means the include name is a property name whose
            // value picks the section at run time.
            if (cp_pySectionSource != null && "property".equalsIgnoreCase(cp_pySectionSource.getStringValue()))
                {
                isPropRefSecInc = true;
                }
            strSectionName = pg_thisSectionBody.getTopLevelPage().getProperty("pyStreamName").getStringValue().trim();
            String headerType = pg_parent.getProperty("pyHeaderType").getStringValue().trim();
            strElementName = pg_parent.getProperty("pyElementName").getStringValue().trim();
            if ("".equals(strElementName))
                {
                // This fallback name is not trimmed, unlike the other names read here.
                strElementName = pg_parent.getProperty("pyAutoElementName").getStringValue();
                }
            // The method is closed before the call text is built, because the call needs the name
            // returned by close().
            methodName = elementModel.close();
            if (isPropRefSecInc)
                {
                // The first argument reads the named property from the step page when the page
                // runs, instead of passing a fixed section name.
                aDocument.append("<%"+methodName+"(tools.getStepPage().getProperty(\""+strIncludeName+"\").getStringValue(),\""+strSectionName+"\",\""+headerType+"\",\""+strElementName+"\");%>");
                }
            else
                {
                // With include "Header", stream "Main", header type "Tabs" and element "E1", this
                // appends <%name("Header","Main","Tabs","E1");%> with name being the value close()
                // returned.
                aDocument.append("<%"+methodName+"(\""+strIncludeName+"\",\""+strSectionName+"\",\""+headerType+"\",\""+strElementName+"\");%>");
                }
            }
        else
            {
            // The collecting method takes no arguments; everything it needs comes from the
            // clipboard and request parameters.
            assembler.emitln("() { ");
            assembler.emitln("\n\ttry {");
            assembler.emitln("\n ClipboardPage pg_dec_PyDisplay = tools.findPage(\"Declare_pyDisplay\");");
            assembler.emitln("\n ClipboardProperty cp_tempPage = pg_dec_PyDisplay.getIfPresent(\"pyDisplay\");");
            assembler.emitln("\n\t\t\t\t ClipboardPage pg_DisplayState = pg_dec_PyDisplay.getProperty(\"pyDCDisplayState\").getPageValue();");
            assembler.emitln("\n  pg_DisplayState.getEntryHandle(\"pyActiveDocumentType\");");
            assembler.emitln("\n ClipboardPage pg_prevDisplay= null;");
            // pxPortal on the thread page keys the per-portal entry of pyDisplay; the previous
            // display stays null when pyDisplay is absent.
            assembler.emitln("\n String portalName = tools.findPage(\"pxThread\").getString(\"pxPortal\");");
            assembler.emitln("\n if(cp_tempPage != null ){");
            assembler.emitln("\n pg_prevDisplay = cp_tempPage.getPageValue(portalName);");
            assembler.emitln("\n}");
            assembler.emitln("\n ClipboardPage pg_displayTemp = tools.findPage(\"pyDisplayTemp\", true);");
            // Without a temporary page there is nothing to collect, and only the change tracking
            // after this block runs.
            assembler.emitln("\nif(pg_displayTemp != null) {");
            assembler.emitln("\n\t\t\t\t pg_DisplayState.putString(\"pyActiveDocumentType\",\"HOME\");");
            assembler.emitln("\n\tClipboardPage pg_display = tools.createPage(\"Pega-UI-RunTime-Display\", \"pyDisplay\");");
            assembler.emitln("\n\t pg_display.getProperty(\"pyPortalName\").setValue(portalName);");
            // Every section tab is flattened into one display page, with records moved in tab
            // order and then record order.
            assembler.emitln("\n\t\tif(pg_displayTemp.getProperty(\"pyElements\").size() > 0) {");
            assembler.emitln("\n\t\t\tClipboardProperty cp_SectionTabs = pg_displayTemp.getProperty(\"pyElements\");");
            assembler.emitln("\n\t\t\tIterator iter_elements = cp_SectionTabs.iterator();");
            assembler.emitln("\n\t\t\twhile(iter_elements.hasNext()){");
            assembler.emitln("\n\t\t\t\tClipboardPage pg_elem = ((ClipboardProperty)iter_elements.next()).getPageValue();");
            assembler.emitln("\n\t\t\t\tIterator iter_elements2 = null;");
            assembler.emitln("\n\t\t\t\titer_elements2 = pg_elem.getProperty(\"pyUIElements\").iterator();");
            assembler.emitln("\n\t\t\t\twhile(iter_elements2.hasNext()){");
            assembler.emitln("\n\t\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            // A non-blank pyMode on a record is lifted onto the display, so with several such
            // records the last one wins, and it is removed from the record.
            assembler.emitln("\n\t\t\t\t\t if(!\"\".equalsIgnoreCase(pg_innerElem.getStringIfPresent(\"pyMode\"))){pg_display.putString(\"pyMode\",pg_innerElem.getString(\"pyMode\"));");
            assembler.emitln("\n\t\t\t\t\t pg_innerElem.getProperty(\"pyMode\").removeFromClipboard(); ");
            // Change tracking is attempted only when a non-empty AJAXTrackID parameter is present,
            // and any failure is ignored.
            assembler.emitln("\n\t\t\t\t\t try{ if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
            assembler.emitln("\n\t\t\t\t\t com.lanritec.belvarex.priv.runtime.IStreamChangeTracker dataModelChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
            assembler.emitln("\n\t\t\t\t\t dataModelChangeTracker.trackValueChanges(tools.findPage(\"Declare_pyDisplay\").getProperty(\"pyDisplay\").getPageValue(portalName).getProperty(\"pyCandidateIndices\"),-1);");
            assembler.emitln("\n\t\t\t\t\t}}catch(Exception e){} }");
            assembler.emitln("\n\t\t\t\t\t else{");
            assembler.emitln("\n\t\t\t\t\t try{ if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
            assembler.emitln("\n\t\t\t\t\t com.lanritec.belvarex.priv.runtime.IStreamChangeTracker dataModelChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
            assembler.emitln("\n\t\t\t\t\t }}catch(Exception e){} ");
            assembler.emitln("\n\t\t\t\t\t }");
            assembler.emitln("\n\t\t\t\t\tpg_display.movePage(\"pyUIElements(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t\t}");
            assembler.emitln("\n\t\t\t\titer_elements2 = pg_elem.getProperty(\"pyUIActive\").iterator(); ");
            assembler.emitln("\n\t\t\t\twhile(iter_elements2.hasNext()){ ");
            assembler.emitln("\n\t\t\t\t\tClipboardPage pg_innerElem = ((ClipboardProperty)iter_elements2.next()).getPageValue();");
            // Active entries also lose a non-blank pyMode before moving, so only the display page
            // carries the mode.
            assembler.emitln("\n\t\t\t\t\t\tif(!(\"\").equalsIgnoreCase(pg_innerElem.getString(\"pyMode\"))){pg_innerElem.getProperty(\"pyMode\").removeFromClipboard();} ");
            assembler.emitln("\n\t\t\t\t\tpg_display.movePage(\"pyUIActive(<APPEND>)\", pg_innerElem);");
            assembler.emitln("\n\t\t\t\t}");
            assembler.emitln("\n\t\t\t}");
            assembler.emitln("\n\t\t}");
            // An empty display is discarded; otherwise it takes over the container list gathered
            // by element calls.
            assembler.emitln("\n\t\tif(pg_display.getProperty(\"pyUIElements\").size() == 0){");
            assembler.emitln("\n\t\t\tpg_display.removeFromClipboard();");
            assembler.emitln("\n\t\t} else {");
            assembler.emitln("\n\t\t\tpg_display.put(pg_displayTemp.getProperty(\"pyContainerList\"));");
            assembler.emitln("\n\t\t}");
            // The temporary page is deleted here, so later element calls start a fresh one.
            assembler.emitln("\n\t\ttools.findPage(\"pyDisplayTemp\").removeFromClipboard();");
            assembler.emitln("\n\t if(pg_prevDisplay !=null){");
            assembler.emitln("\n boolean bIsDCSPA =  pg_prevDisplay.getBoolean(\"pyIsDCSPA\");");
            // These two root parameters mark cases where the earlier display must not be restored
            // even in a single-page dynamic container.
            assembler.emitln("\n boolean isActivateDocCase =  \"activate\".equals(tools.getRootParamValue(\"api\"));");
            assembler.emitln("\n boolean isHistoryStateNull = \"true\".equals(tools.getRootParamValue(\"isHistoryStateNull\"));");
            // In "NoHeader" mode the candidate indices are carried over from the previous display
            // and reported to the change tracker.
            assembler.emitln("if(\"NoHeader\".equalsIgnoreCase(pg_display.getString(\"pyMode\"))){");
            assembler.emitln("\n\t pg_display.putString(\"pyCandidateIndices\",pg_prevDisplay.getString(\"pyCandidateIndices\"));");
            assembler.emitln("\n\t\t\t\t\t try{ if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
            assembler.emitln("\n\t\t\t\t\t com.lanritec.belvarex.priv.runtime.IStreamChangeTracker dataModelChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
            assembler.emitln("\n\t\t\t\t\t dataModelChangeTracker.trackValueChanges(tools.findPage(\"Declare_pyDisplay\").getProperty(\"pyDisplay\").getPageValue(portalName).getProperty(\"pyCandidateIndices\"),-1);");
            assembler.emitln("\n\t\t\t\t\t}}catch(Exception e){} }");
            assembler.emitln("\n\t pg_display.getProperty(\"pyHANotify\").setValue(\"false\");");
            assembler.emitln("\n\t ClipboardProperty cp_DisplayLayouts = pg_prevDisplay.getIfPresent(\"pyLayout\");");
            assembler.emitln("\n\t int prevElementsCnt = pg_prevDisplay.getProperty(\"pyUIElements\").size();");
            assembler.emitln("\n\t int elementsCnt =pg_displayTemp.getIfPresent(\"pyElements\").size();");
            assembler.emitln("\n String activeCtdID=\"\";");
            assembler.emitln("\n boolean  isStaticEleActive=false;");
            assembler.emitln("\n ClipboardProperty pg_prevUIActive = pg_prevDisplay.getProperty(\"pyUIActive\");");
            assembler.emitln("\n if(pg_prevUIActive!=null && pg_prevUIActive.size()>0){");
            // The first previous active entry decides which element name was active and whether it
            // was static.
            assembler.emitln("\n activeCtdID = pg_prevUIActive.getPageValue(1).getString(\"pyElementName\");");
            assembler.emitln("\n isStaticEleActive = pg_prevUIActive.getPageValue(1).getBoolean(\"pyIsStatic\");");
            // The previous active list is restored only for a single-page dynamic container
            // outside the activate and null-history cases.
            assembler.emitln("\n if(bIsDCSPA && (!isActivateDocCase && !isHistoryStateNull)){");
            assembler.emitln("\n\t pg_display.getProperty(\"pyUIActive\").setValue(pg_prevUIActive);");
            assembler.emitln("\n }");
            assembler.emitln("\n\t } ");
            // Previous records are merged only when the previous display has no pyLayout.
            assembler.emitln("\n if(cp_DisplayLayouts == null){");
            assembler.emitln("\n Iterator iter_prevDisplay = pg_prevDisplay.getProperty(\"pyUIElements\").iterator();");
            assembler.emitln("\n elementsCnt =0;");
            assembler.emitln("\n while(iter_prevDisplay.hasNext()){");
            assembler.emitln("\n elementsCnt++; \n ClipboardPage pg_prevUIElement = ((ClipboardProperty)iter_prevDisplay.next()).getPageValue();");
            // In a single-page dynamic container each previous record replaces the first current
            // record, so with three previous records the third one ends up there.
            assembler.emitln("\n if(bIsDCSPA){");
            assembler.emitln("\n ClipboardPage pg_currentElement = pg_display.getProperty(\"pyUIElements\").getPageValue(1);");
            assembler.emitln("\n\t if(!isActivateDocCase && !isHistoryStateNull){");
            assembler.emitln("\n\t pg_currentElement.replace(pg_prevUIElement);");
            assembler.emitln("\n\t }");
            assembler.emitln("\n\t continue;");
            assembler.emitln("\n}");
            // A non-static previous record is marked Deferred, numbered after the current records
            // (four current gives "5"), made first active entry if active, then appended.
            assembler.emitln("\n if(pg_prevUIElement.getString(\"pyIsStatic\").equals(\"false\")){");
            assembler.emitln("\n\t\t\t\t\t\t pg_prevUIElement.putString(\"pyStatus\",\"Deferred\");");
            assembler.emitln("int isize = 0; ClipboardProperty cp_currElems = pg_display.getIfPresent(\"pyUIElements\");");
            assembler.emitln("if(cp_currElems != null){");
            assembler.emitln(" isize = cp_currElems.size();");
            assembler.emitln("}");
            assembler.emitln(" isize++; pg_prevUIElement.putString(\"pyIndex\", isize+\"\");");
            assembler.emitln("\n if( pg_prevUIElement != null && pg_prevUIElement.getBoolean(\"pyIsActive\")){ ");
            assembler.emitln("\n  pg_display.getProperty(\"pyUIActive\").getPropertyValue(1).setValue(pg_prevUIElement);");
            assembler.emitln("\n }");
            assembler.emitln("\n pg_display.movePage(\"pyUIElements(<APPEND>)\", pg_prevUIElement); ");
            // A static previous record replaces the current static record with the same name
            // (case-insensitive) and takes its index; the scan stops at the first non-static
            // record, so static records must lead the list.
            assembler.emitln("\n\t}else {");
            assembler.emitln("ClipboardProperty staticUIElements = pg_display.getIfPresent(\"pyUIElements\");");
            assembler.emitln("if(staticUIElements != null && staticUIElements.size() > 0){");
            assembler.emitln("String strCtdId = pg_prevUIElement.getString(\"pyElementName\");");
            assembler.emitln("\n Iterator iter_staticEles = staticUIElements.iterator();");
            assembler.emitln(" while(iter_staticEles.hasNext()){");
            assembler.emitln(" ClipboardPage pg_staticEle = ((ClipboardProperty)iter_staticEles.next()).getPageValue();");
            assembler.emitln(" String stroldEleCntdID = pg_staticEle.getString(\"pyElementName\");");
            assembler.emitln(" String strIsStatic = pg_staticEle.getString(\"pyIsStatic\");");
            assembler.emitln(" if(\"true\".equalsIgnoreCase(strIsStatic)){");
            assembler.emitln(" if(!\"\".equals(stroldEleCntdID) && stroldEleCntdID !=null && stroldEleCntdID.equalsIgnoreCase(strCtdId)){");
            assembler.emitln(" pg_prevUIElement.putString(\"pyIndex\",pg_staticEle.getString(\"pyIndex\"));");
            assembler.emitln(" pg_staticEle.replace(pg_prevUIElement);break;");
            assembler.emitln("}");
            assembler.emitln("}else{break;}");
            assembler.emitln("}");
            assembler.emitln("}");
            // Run after each static previous record, this marks only the static record named by
            // the previous active entry as active and sets all others inactive.
            assembler.emitln("\n\tif(isStaticEleActive){");
            assembler.emitln("ClipboardProperty UIElements = pg_display.getIfPresent(\"pyUIElements\");");
            assembler.emitln("if(UIElements != null && UIElements.size() > 0){");
            assembler.emitln("\n Iterator iter_Eles = UIElements.iterator();");
            assembler.emitln(" while(iter_Eles.hasNext()){");
            assembler.emitln(" ClipboardPage pg_staticEle = ((ClipboardProperty)iter_Eles.next()).getPageValue();");
            assembler.emitln(" String strEleCntdID = pg_staticEle.getString(\"pyElementName\");");
            assembler.emitln(" String strIsStatic = pg_staticEle.getString(\"pyIsStatic\");");
            assembler.emitln(" if(\"true\".equalsIgnoreCase(strIsStatic) && strEleCntdID.equalsIgnoreCase(activeCtdID)){");
            assembler.emitln(" \tpg_staticEle.putString(\"pyIsActive\",\"true\"); ");
            assembler.emitln("\n  pg_display.getProperty(\"pyUIActive\").getPropertyValue(1).setValue(pg_staticEle);");
            assembler.emitln("}else{");
            assembler.emitln(" \tpg_staticEle.putString(\"pyIsActive\",\"false\");");
            assembler.emitln("\n\t }}}");
            assembler.emitln("\n\t }");
            assembler.emitln("\n\t}}}");
            assembler.emitln("\n\t   }");
            // The per-portal display page receives the result, so it must already exist under
            // pyDisplay for the current portal.
            assembler.emitln("\n\t ClipboardProperty dcp_Display = pg_dec_PyDisplay.getProperty(\"pyDisplay\");");
            assembler.emitln("\n\t ClipboardPage tpyDip=dcp_Display.getPageValue(portalName);");
            assembler.emitln("\n\t String strMode = tpyDip.getString(\"pyMode\");");
            // Frame modes are normalized to "NoIFrame" and the page keeps its content; any other
            // mode clears the page except the micro display data carried over.
            assembler.emitln("\n\t if(\"NoFrame\".equals(strMode) || \"NoIFrame\".equals(strMode)){");
            assembler.emitln("\n\t tpyDip.putString(\"pyMode\",\"NoIFrame\");");
            assembler.emitln("\n\t }else{");
            assembler.emitln("\n\t ClipboardProperty pyMicroDCDisplay = tpyDip.getIfPresent(\"pyMicroDCDisplay\");");
            assembler.emitln("\n\t if(pyMicroDCDisplay != null){ ");
            assembler.emitln("\n\t pg_display.getProperty(\"pyMicroDCDisplay\").setValue(pyMicroDCDisplay);");
            assembler.emitln("\n\t }");
            assembler.emitln("\n\t tpyDip.clear(); ClipboardProperty cp_pyLayouts = tpyDip.getProperty(\"pyLayout\");");
            assembler.emitln("\n\t cp_pyLayouts.removeFromClipboard();");
            assembler.emitln("\n\t }");
            assembler.emitln("\n\t String pyIsDCSPA = tools.getParamValue(\"pyIsDCSPA\");");
            assembler.emitln("\n\t if(pyIsDCSPA != null && !(\"\").equalsIgnoreCase(pyIsDCSPA)){");
            assembler.emitln("\n\t\t tpyDip.putString(\"pyIsDCSPA\",pyIsDCSPA);");
            assembler.emitln("\n\t }");
            // PUTALL_KEEPNEW copies the assembled fields onto the portal page before the working
            // page is removed.
            assembler.emitln("\n\t  tpyDip.putAll(pg_display,ClipboardPage.PUTALL_KEEPNEW);");
            assembler.emitln("\n pg_display.removeFromClipboard();}");
            assembler.emitln("\n\t\t\t\t\t try{ if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){");
            assembler.emitln("\n\t\t\t\t\t com.lanritec.belvarex.priv.runtime.IStreamChangeTracker dataModelChangeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
            // The active document type set to "HOME" above is reported to the change tracker.
            assembler.emitln("\n\t\t\t\t\t dataModelChangeTracker.trackValueChanges(tools.findPage(\"Declare_pyDisplay\").getProperty(\"pyDCDisplayState\").getPageValue().getProperty(\"pyActiveDocumentType\"),-1);");
            assembler.emitln("\n\t\t\t\t\t}}catch(Exception e){} ");
            // Failures anywhere in the collecting body are caught and ignored, so the page renders
            // even if merging stops halfway.
            assembler.emitln("\n\t} catch(Exception e){");
            assembler.emitln("\n\t\t");
            assembler.emitln("}");
            assembler.emitln("\n\t}");
            methodName = elementModel.close();
            // The collecting method is called with no arguments from the page text, after any
            // element and include calls written earlier.
            aDocument.append("<%"+methodName+"();%>");
            }
        }
    /**
     * Positions 2 and 4 are read by getRuleSetForUnqualifiedVersion; pzGetMetaData returns this
     * same array instance.
     */
    private static final String[] pzMetadataString = { "pzGenerateElementModel", "RULE-UTILITY-FUNCTION HARNESS PZGENERATEELEMENTMODEL--(STRINGB2D03618C4D6FCE3A07CB882EBEA3D958 #20190426T123816.006 GMT", "08-03-01", "20190430T113026.964 GMT", "Pega-UIEngine", "Final" };
    public final String[] pzGetMetaData()
        {
        return pzMetadataString;
        }
    public static String[] getRuleSetForUnqualifiedVersion()
        {
        // Builds a new two-element array each call, holding position 4 first and position 2
        // second.
        return new String[] { pzMetadataString[4] , pzMetadataString[2] };
        }
    }
