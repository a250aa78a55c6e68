/*
 * Generates the code or markup that includes one section body inside a harness or flow action,
 * reading its settings from the clipboard page passed in. In JSP mode it opens a new method on the
 * assembler's support stream, emits Java into that method, and appends a scriptlet that calls the
 * method to aDocument. Otherwise it appends directive text such as {WHEN} and {JAVA} blocks
 * straight to aDocument. invoke unpacks a positional argument array for the static entry point.
 * Helper generators in other libraries are reached through private wrappers that link each call
 * once through the platform's function linker and cache the call site, or the linkage error, in a
 * shared atomic array of ten cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzIncludeSectionBody_080201_2804298919966644185 extends pega_uiengine_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
	/**
	 * Adapter for the Function interface: it casts the five positional arguments in the order
	 * document, section body page, read-only mode, JSP flag, generation page. It returns null
	 * because all output goes into the document and the assembler. A null or non-Boolean fourth
	 * element fails at the unboxing cast before any generation starts.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		pzIncludeSectionBody08_02_01(
			(StringBuffer)aArgs[0], // StringBuffer aDocument 
			(ClipboardPage)aArgs[1], // ClipboardPage pg_thisSectionBody 
			(String)aArgs[2], // String isReadOnly 
			((Boolean)aArgs[3]).booleanValue(), // boolean aUseJSPSyntax 
			(ClipboardPage)aArgs[4]); // ClipboardPage pyGenJava 
			return null;
	}
	/**
	 * Emits the include in nested layers, with closers emitted in reverse order. The layers are:
	 * an optional display condition or client-when div, an optional view-privilege check, an
	 * optional update-privilege check with a fallback branch, and then the section rendering
	 * itself. Each closer is chosen with the same test as its opener, so the emitted braces and
	 * {WHEN} tags stay balanced only while those flags and strings are left unchanged between the
	 * two halves.
	 */
	public static final void pzIncludeSectionBody08_02_01(
		StringBuffer aDocument,
		final ClipboardPage pg_thisSectionBody,
		final String isReadOnly,
		final boolean aUseJSPSyntax,
		final ClipboardPage pyGenJava
	)
	{
		final PRThread thrHandle = ThreadContainer.get();
		final PublicAPI tools = thrHandle.getPublicAPI();
		// The assembler is also used outside JSP mode, for the JSP fragment, offline packaging and
		// third-party bracket steps, so the generation page needs pyFUAInstance in both modes.
		IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
		String strBuf = "";
		ClipboardProperty cp_pySectionBody;
		ClipboardPage pg_thisSection;
		ClipboardProperty cp_sections;
		boolean bFromFlowAction = false;
		boolean bDisableAutoRefresh = false;
		// Flow actions keep the section reference in pySectionReference* properties, while
		// sections keep it on the body page itself; this flag selects which set is read below.
		if(pg_thisSectionBody.getString("pxObjClass").equals("Rule-Obj-FlowAction"))
		{	
			bFromFlowAction = true;
		}
		String strReadOnlyWhen, strVisibilityOption;
		int bodyIndex = 0;
		boolean bIsClientWhen = false, bPassCurrentParamPage;
		strReadOnlyWhen = "";
		strVisibilityOption = "";
		String sectionSourceType = "", sectonBodyInclude = "", strSectionPage = "", strDisplayWhen = "", strRefreshWhen = "";
		String strBodyType = "", privilegeToView = "", privilegeToUpdate = "";
		ClipboardProperty cp_thisSectionBody, cp_htmlParams, cp_declareParams;
		StringBuffer advParamBuf = new StringBuffer(""), secPropParamBuf = new StringBuffer("");
		ClipboardProperty cp_AdvParams;
		boolean bDecPassCurrentParamPg = false;
		boolean bDeclareExternalMethod = false; 
		// Only the exact string "true" enables the external entry; any other value, including a
		// missing one, skips declareExternalEntry.
		if("true".equals(tools.getParamValue("bDeclareExternalMethod")))
		{
			bDeclareExternalMethod = true;
		}
		boolean isPropRef = false;
		boolean isPropRefSecInc = false;
		String methodName = "";
		IGeneratedMethod includeSectionBody = null;

		// From focusOnSupport until restoreFocus, every assembler emit goes into the new support
		// method. Its name slot is inserted through insertMethodName on an empty put, and close()
		// at the end returns the final name used in the calling scriptlet.
		if(aUseJSPSyntax)
		{
			assembler.focusOnSupport();
			includeSectionBody = assembler.createMethod("includeSectionBody", true);
			if(bDeclareExternalMethod)
				includeSectionBody.declareExternalEntry();
			assembler.emit("\n\npublic void ");
			includeSectionBody.insertMethodName(includeSectionBody.put(""));
			assembler.emitln("() { ").increaseIndent();
		}
		// A failure inside this try is printed and swallowed, so any text already emitted stays in
		// the output. The support method is still closed after the catch, which keeps the
		// assembler's focus and indentation balanced.
		try{ 
			boolean bIsVisibilityAlways = true;  
			ClipboardPage pg_thisFASectionBody = null;
			// In the section path, the owning section page is reached by walking parent properties
			// upward three levels from the body page. This page must therefore sit in that exact
			// embedded structure, or the lookups below fail into the catch.
			if(bFromFlowAction == false)
			{
				strSectionPage = pg_thisSectionBody.getString("pyUsingPage");
				cp_pySectionBody = pg_thisSectionBody.getParentProperty().getParentProperty();
				pg_thisSection = cp_pySectionBody.getParentProperty().getPageValue();  
				strReadOnlyWhen = pg_thisSection.getString("pyReadOnlyWhen");
				strVisibilityOption = pg_thisSection.getString("pyIsVisibilityOption");
				// In this path bIsVisibilityAlways stays true, so a non-client display condition
				// is always wrapped in a server-side when test below.
				bIsVisibilityAlways = true;
				sectonBodyInclude = pg_thisSectionBody.getString("pyInclude");
				sectionSourceType = pg_thisSectionBody.getString("pySectionSource"); 
				if("property".equalsIgnoreCase(sectionSourceType))
				{
					isPropRefSecInc=true;
				}
				strDisplayWhen=pg_thisSectionBody.getString("pyDisplayWhen");
				strRefreshWhen=pg_thisSectionBody.getString("pyRefreshWhen");
				bIsClientWhen = pg_thisSectionBody.getBoolean("pyIsClientWhen");
				bPassCurrentParamPage = pg_thisSectionBody.getBoolean("pyPassCurrentParameterPage");

				strBodyType = pg_thisSectionBody.getString("pyBodyType");

				cp_thisSectionBody = pg_thisSectionBody.getParentProperty();
				bodyIndex = cp_thisSectionBody.indexOf();

				cp_htmlParams = pg_thisSectionBody.getProperty("pySectionParams");
				cp_declareParams = pg_thisSectionBody.getProperty("pyDeclareParams");
				privilegeToView = pg_thisSectionBody.getString("pyPrivilegeView").trim();
				privilegeToUpdate = pg_thisSectionBody.getString("pyPrivilegeUpdate").trim();
				cp_AdvParams=pg_thisSectionBody.getProperty("pzSectionParamPage");
				bDecPassCurrentParamPg = pg_thisSectionBody.getBoolean("pyDecPassCurrentParamPage");
				// pyDisableAutoRefresh is read only when present, so an absent value keeps the
				// default false and auto refresh stays allowed.
				if(pg_thisSectionBody.getStringIfPresent("pyDisableAutoRefresh")!=null)
				{
					bDisableAutoRefresh = pg_thisSectionBody.getBoolean("pyDisableAutoRefresh");
				}
				
			}
			else
			{
				// In the flow-action path, the section settings come from the flow action's
				// section-reference properties. Entry 1 of pySections, and entry 1 of that
				// section's pySectionBody, supply the visibility option and the advanced
				// parameters.
				sectonBodyInclude = pg_thisSectionBody.getString("pySectionReference");
				strSectionPage = pg_thisSectionBody.getString("pySectionReferencePage");
				strDisplayWhen = pg_thisSectionBody.getString("pySectionReferenceDisplayWhen");
				strRefreshWhen = pg_thisSectionBody.getString("pySectionReferenceRefreshWhen");
				bPassCurrentParamPage = pg_thisSectionBody.getBoolean("pySectionReferencePassParamPage");
				cp_htmlParams = pg_thisSectionBody.getProperty("pySectionReferenceParams");
				cp_declareParams = pg_thisSectionBody.getProperty("pyDeclareParams");
				privilegeToView = pg_thisSectionBody.getString("pySectionReferencePrivilegeView").trim();
				privilegeToUpdate  = (pg_thisSectionBody.getProperty("pySectionReferencePrivilegeUpdate").getStringValue()).trim();
				cp_sections = pg_thisSectionBody.getProperty("pySections");  
				pg_thisSection = cp_sections.getPageValue(1);
				strVisibilityOption = pg_thisSection.getString("pyIsVisibilityOption");
				// Here the flag is true when the visibility option is anything other than "always"
				// (case ignored). For example, "Always" gives false, so a server-side display
				// condition opens no when test in the wrapping step below.
				bIsVisibilityAlways = !(strVisibilityOption.equalsIgnoreCase("always"));
				ClipboardProperty cp_thisFASectionBody = pg_thisSection.getProperty("pySectionBody");
				pg_thisFASectionBody = cp_thisFASectionBody.getPageValue(1);
				cp_AdvParams=pg_thisFASectionBody.getProperty("pzSectionParamPage");
				bDecPassCurrentParamPg = pg_thisSectionBody.getBoolean("pyDecPassCurrentParamPage");
				if(pg_thisSectionBody.getStringIfPresent("pyDisableAutoRefresh")!=null)
				{
					bDisableAutoRefresh = pg_thisSectionBody.getBoolean("pyDisableAutoRefresh");
				}
			}
			// The using page counts as a property reference only when all three hold: it is
			// non-empty, it is not a declarative page name, and its name is absent from the
			// top-level pyPagesAndClasses list. Subscripts are normalised before comparing, so
			// "Orders(2)" and "A(1).B(x)" are compared as "Orders()" and "A().B()". The first
			// match clears the flag and ends the scan.
			if(!("".equals(strSectionPage)) && !(((PegaThread)tools.getThread()).isDeclarativePageName(strSectionPage)))
			{
				isPropRef = true;
				
				String updatedSectionPage = strSectionPage.replaceAll("\\(.+?\\)", "()");
				String pcName;
				ClipboardPage topLevelPage=pg_thisSectionBody.getTopLevelPage();
				
				Iterator pcIter = topLevelPage.getProperty(".pyPagesAndClasses").iterator();
				pcLoop: while (pcIter.hasNext()) {
					ClipboardPage pc = (((ClipboardProperty) pcIter.next()).getPageValue());
					pcName = pc.getString("pyPagesAndClassesPage");
					if (pcName.equals(updatedSectionPage)) {
						isPropRef = false;
						break pcLoop;
					}
				}
			}
			// pg_thisSection is assigned on both branches above. A harness with a tabbed header
			// skips the templating shortcut and is later routed to pzIncludeHarnessBody.
			boolean pyIsHarness=pg_thisSection.getBoolean("pyIsHarness");
			boolean pyTabbedHeader=pg_thisSection.getBoolean("pyTabbedHeader");
			if(aUseJSPSyntax)
			{				
				// Emits a runtime branch that, when templating UI is enabled, calls a layout
				// method assembled for this body and returns early. Everything emitted after it
				// therefore runs only for non-templated rendering. The branch is omitted for
				// tabbed-header harnesses, dynamic layouts, null params and params carrying
				// pyThirdPartyParams.
				if((!pyIsHarness||!pyTabbedHeader) && 
						!"true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsDynamicLayout")) && 
						cp_htmlParams!=null && !cp_htmlParams.getPageValue().keySet().contains("pyThirdPartyParams")){
					
				assembler.emitln("if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");		
				String layoutMethod = assembler.getUIAssembly().assembleSectionInclude(pg_thisSectionBody, "layout", pyGenJava);
				assembler.emitln(layoutMethod+"();");
				assembler.emitln("return;");
				assembler.emitln("}");
				}	
			}
		
			// Params with pyThirdPartyParams bracket the whole include as a non-template
			// component, tagged with the stream's unique ID. The matching end call is emitted near
			// the end of the try, using the same test.
			if(cp_htmlParams!=null && cp_htmlParams.getPageValue().keySet().contains("pyThirdPartyParams")){
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent("+assembler.getUIAssembly().getStreamUniqueID()+");");
			}			

			// Published on the parameter page for the helper generators; it is reset to "" after
			// the include body when an include name is present.
			String bPreserveParamState = pg_thisSectionBody.getString("pyPreserveParamState");	
			tools.putParamValue("preserveParamState",bPreserveParamState );
		
			// Strips dots and parentheses from the section page reference, so
			// "pyWorkPage.Sections(1)" becomes "pyWorkPageSections1". It serves as
			// layoutMetaPropKey only while the client-when div is generated.
			String entryHandle = pg_thisSection.getReference().replaceAll("\\.","").replaceAll("\\(","").replaceAll("\\)","");
			
			boolean addWhen = false;
			boolean addClientWhen = false;
			// A non-empty display condition becomes either a client-side condition or a
			// server-side when test, never both.
			if (!strDisplayWhen.equals("")){
				if (bIsClientWhen) {
					addClientWhen = true;
				}
				else {
					addWhen = true;
				}
			}
			String refreshCondition = "";
			// A declarative-page refresh condition is built only when auto refresh is enabled, the
			// using page is a declarative page name and declare params exist. Each declare param
			// that isLiteral rejects, that has a dot, and whose text before the first dot is not
			// "param" (any case) adds "<value> Changes", joined with " || ". For example,
			// non-literal "D_Cust.ID", "param.Region" and "Cust.Name" give "D_Cust.ID Changes ||
			// Cust.Name Changes".
			if(!bDisableAutoRefresh && (strSectionPage != null) && !("".equals(strSectionPage)) && (cp_declareParams != null))
			{
				if (((PegaThread)(tools.getThread())).isDeclarativePageName(strSectionPage))
				{
					Iterator decParamsIter = cp_declareParams.iterator();
					while(decParamsIter.hasNext()){
						ClipboardProperty cp_thisDecParams = (ClipboardProperty)decParamsIter.next();
						String decParamValue = cp_thisDecParams.getStringValue();
						if(!isLiteral(decParamValue))
						{
							int dotIndex = decParamValue.indexOf(".");
							if(dotIndex != -1)
							{
								if(!decParamValue.substring(0, dotIndex).trim().equalsIgnoreCase("param"))
								{
									if(!"".equals(refreshCondition))
									{
										refreshCondition += " || ";
									}
									refreshCondition += decParamValue + " Changes";
								}

							}
						}
					}
				}
			}
			// dpRefreshWhen is set only for a non-empty condition and is not removed by this
			// method.
			if(!"".equals(refreshCondition))
				tools.putParamValue("dpRefreshWhen",refreshCondition);

			// With an empty include name, nothing but the templating shortcut and the third-party
			// bracket is emitted.
			if(! sectonBodyInclude.equals("")  )
			{
			
				advParamBuf.setLength(0); // Clear the old value always
				// generateAdvParam fills the cleared buffer with the advanced-parameter fragment,
				// which is handed to the assembler in both modes.
				generateAdvParam(advParamBuf,cp_AdvParams,sectonBodyInclude);
				String stradvParam = advParamBuf.toString();
				
				assembler.generateJSPFragment(stradvParam);
				if(aUseJSPSyntax) 
				{	
					// Declares strSectionPageProp in the generated method. For a property
					// reference it is filled at runtime with the property's value when that
					// property is a scalar, and otherwise, including on any exception, with the
					// literal page name.
					assembler.emitln("String strSectionPageProp = \"\";");
					if(isPropRef){
						assembler.emitln("try { ClipboardProperty cbSecPage = tools.getIfPresent(\""+strSectionPage+"\");if(cbSecPage != null && cbSecPage.isScalar()){ strSectionPageProp = cbSecPage.getStringValue(); } else { strSectionPageProp = \""+strSectionPage+"\"; } }catch(Exception e){ strSectionPageProp = \""+strSectionPage+"\"; }");
					}	
				}
				
				// The server-side display condition opens here; the matching closer further down
				// uses the identical test.
				if(addWhen && bIsVisibilityAlways){
					if(aUseJSPSyntax)
						assembler.emitln("if(pzAuto.handleEvaluateWhen("+assembler.getStreamWhenExpressionCode(null,strDisplayWhen)+",\""+StringUtils.escapeIntoJavaString(strDisplayWhen)+"\", \"layout\", \"visible\" )) {");
					else		
						aDocument.append("\n\t\t\t\t\t\t{WHEN " +strDisplayWhen+"}");
				}
				else if ((addClientWhen && aUseJSPSyntax) || (!strRefreshWhen.equals("")) || (!("".equals(refreshCondition)))){
					// With a refresh condition, package the included section for offline templates.
					if((!strRefreshWhen.equals("")) || (!("".equals(refreshCondition)))){
						// The emitted offline-template call receives three arguments. The first is
						// the section name, read from a property at runtime when the section
						// source is "property". The second is the using page: the runtime property
						// value falling back to the step page name, the literal page, or else the
						// step page reference. The third is the included section's class.
						assembler.emitln("if(pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){");
						assembler.emitln("try{");
						assembler.emitln("pzPackageRuntime.packageSection(");
						if(isPropRefSecInc){
							assembler.emit("tools.getProperty(\"" + sectonBodyInclude + "\").getStringValue()");
						}
						else{
							assembler.emit("\""+sectonBodyInclude+"\"");
						}
						assembler.emit(", ");
						if(isPropRef){
							assembler.emit("\"\".equals(strSectionPageProp)?tools.getStepPage().getName():strSectionPageProp");
						}
						else if(!"".equals(strSectionPage)){
							assembler.emit("\""+strSectionPage+"\"");
						}
						else{
							assembler.emit("tools.getStepPage().getReference()");
						}
						assembler.emit(",\"");
						String includedSectionClass = "";
						ClipboardPage pc;
						ClipboardPage topLevelPage = pg_thisSectionBody.getTopLevelPage();
						// Scans pxRuleReferences for a rule named like the include. A later match
						// overwrites an earlier one, and no match leaves the class argument empty.
						Iterator ruleRefIter = topLevelPage.getProperty(".pxRuleReferences").iterator();
						while(ruleRefIter.hasNext()){
							pc = (((ClipboardProperty)ruleRefIter.next()).getPageValue());
							if(sectonBodyInclude.equals(pc.getString("pyRuleName"))){
								includedSectionClass = pc.getString("pxRuleClassName");
							}
						}
						assembler.emit(includedSectionClass);
						assembler.emit("\");");
						assembler.emitln("}catch(Exception e1){oLog.error(\"Error generating package - \" + e1.getMessage());}");						
						assembler.emitln("}");
					}									
					// In JSP mode the client-when div goes into a separate buffer, because it is
					// emitted into a Java method body with its <% and %> markers stripped. In
					// document mode it is written straight to aDocument. layoutMetaPropKey is set
					// only for the duration of this generation.
					StringBuffer clientWhenDivBuf = new StringBuffer();
					tools.putParamValue("layoutMetaPropKey",entryHandle);
					if(bFromFlowAction)
					{
						if(aUseJSPSyntax)
							generateClientWhenDivFromFlowAction(clientWhenDivBuf, strDisplayWhen, "", false, false, strRefreshWhen, pg_thisFASectionBody,pyGenJava);
						else
							generateClientWhenDivFromFlowActionDoc(aDocument, strDisplayWhen, "", false, false, strRefreshWhen, pg_thisFASectionBody);
					}
					else
					{
						if(aUseJSPSyntax)
							generateClientWhenDivFromSection(clientWhenDivBuf, strDisplayWhen, "", false, false, strRefreshWhen, pg_thisSectionBody,pyGenJava);
						else
							generateClientWhenDivFromSectionDoc(aDocument, strDisplayWhen, "", false, false, strRefreshWhen, pg_thisSectionBody);			
					}
					tools.getParameterPage().remove("layoutMetaPropKey");
					if(aUseJSPSyntax)
					{			
						assembler.emitln(clientWhenDivBuf.toString().replaceAll("<%","").replaceAll("%>",""));
					}

				}	


				// View privilege opens an if or {WHEN} block around everything up to its closer
				// after the update-privilege fallback.
				if(!(privilegeToView.equals("")))
				{
					if(aUseJSPSyntax)
					{
						assembler.emitln("\n\t\t\t\t\t\tif(pega_rules_default.ValidatePrivileges(tools, \""+StringUtils.escapeIntoJavaString(privilegeToView)+"\",\"\", tools.getPrimaryPage())){");
					}
					else{
						String privilegeToViewCondition = "{% pega_rules_default.HavePrivilege(this,\""+privilegeToView+"\", \"\", getPrimaryPage()) %}";
						aDocument.append("\n\t\t\t\t\t\t{WHEN " +privilegeToViewCondition+" }");
					}
				}
				// Update privilege opens a block whose else or {ELSE} branch below renders the
				// same section with input disabled.
				if((!(privilegeToUpdate.equals(""))))
				{
					if(aUseJSPSyntax)
					{
						assembler.emitln("\n\t\t\t\t\t\tif(pega_rules_default.ValidatePrivileges(tools, \""+StringUtils.escapeIntoJavaString(privilegeToUpdate)+"\",\"\", tools.getPrimaryPage())){");
					}
					else
					{
						String privilegeToUpdateCondition = "{% pega_rules_default.HavePrivilege(this,\""+privilegeToUpdate+"\", \"\", getPrimaryPage()) %}";
						aDocument.append("\n\t\t\t\t\t\t\t{WHEN " +privilegeToUpdateCondition+" }");
					}
				}	
				
				if(aUseJSPSyntax) //aUseJSP=true means, emit to support
				{
					// Bundles the derived settings under keys named after the local variables, so
					// the content generators get the same values the wrapping used.
					HashMap sectionProps = new HashMap();					
		    		sectionProps.put("sectonBodyInclude", sectonBodyInclude);
		    		sectionProps.put("strSectionPage", strSectionPage);
		    		sectionProps.put("isPropRef", isPropRef);
		    		sectionProps.put("cp_htmlParams", cp_htmlParams);
		    		sectionProps.put("bPassCurrentParamPage", bPassCurrentParamPage);
		    		sectionProps.put("bDisableAutoRefresh", bDisableAutoRefresh);
		    		sectionProps.put("cp_declareParams", cp_declareParams);
		    		sectionProps.put("bDecPassCurrentParamPg", bDecPassCurrentParamPg);
		    		sectionProps.put("isPropRefSecInc", isPropRefSecInc);
		    		sectionProps.put("strReadOnlyWhen", strReadOnlyWhen);
					
					// Dispatch order matters: dynamic layout wins over the tabbed harness test,
					// and anything else falls through to plain section content.
					if("true".equalsIgnoreCase(pg_thisSection.getStringIfPresent("pyIsDynamicLayout")))
						pzGenerateDynamicContainer(pg_thisSectionBody,isReadOnly,sectionProps,pyGenJava);
					else if(pyIsHarness&&pyTabbedHeader)
						pzIncludeHarnessBody(pg_thisSectionBody,pyGenJava);
					else{
						pzIncludeSectionBodyContent(pg_thisSectionBody,isReadOnly,sectionProps,pyGenJava);
					}
					
				}
				else
				{
					// Sets containerReadOnly from the read-only mode. For "true" or "read-only"
					// with a read-only condition X, the output writes "false" and then "-1" inside
					// {WHEN X}, so the section is read-only only when X holds. For "editable" it
					// writes "false". Other modes write nothing.
					if((isReadOnly.equalsIgnoreCase("true")) || (isReadOnly.equalsIgnoreCase("read-only")))
					{
						if(!strReadOnlyWhen.equals(""))	
						{								
							aDocument.append("\n\t\t\t\t\t\t{JAVA} tools.putParamValue(\"containerReadOnly\",\"false\"); {/JAVA}{WHEN "+strReadOnlyWhen+"}");
							aDocument.append("{JAVA} tools.putParamValue(\"containerReadOnly\",\"-1\"); {/JAVA}");
							aDocument.append("{/WHEN}");
						}

						else
							aDocument.append("{JAVA} tools.putParamValue(\"containerReadOnly\",\"-1\"); {/JAVA}");

					}	
					else if (isReadOnly.equalsIgnoreCase("editable"))
					{
						aDocument.append("{JAVA} tools.putParamValue(\"containerReadOnly\",\"false\"); {/JAVA}");
					}

					aDocument.append("\n\t\t\t\t\t\t\t{java}");
					// showHarnessReadOnly follows containerReadOnly for read-only modes and is
					// "false" for editable. In any other mode it follows ReadOnly, and the emitted
					// if replaces it with SectionReadOnly only when that is "-1".
					if((isReadOnly.equalsIgnoreCase("true")) || (isReadOnly.equalsIgnoreCase("read-only")))
					{
						aDocument.append("\n\t\t\t\t\t\t\t String showHarnessReadOnly=StringUtils.crossScriptingFilter(tools.getParamValue(\"containerReadOnly\"));");
					}
					else if (isReadOnly.equalsIgnoreCase("editable"))
					{
						aDocument.append("\n\t\t\t\t\t\t\t String showHarnessReadOnly=\"false\";");	
						aDocument.append("\n\t\t\t\t\t\t\t String sectionReadOnly=\"false\";");
					}
					else
					{
						aDocument.append("\n\t\t\t\t\t\t\t String showHarnessReadOnly=StringUtils.crossScriptingFilter(tools.getParamValue(\"ReadOnly\"));");
						aDocument.append("\n\t\t\t\t\t\t\t String sectionReadOnly=StringUtils.crossScriptingFilter(tools.getParamValue(\"SectionReadOnly\"));");
						aDocument.append("\n\t\t\t\t\t\t\t if(sectionReadOnly.equalsIgnoreCase(\"-1\"))");

						aDocument.append("\n\t\t\t\t\t\t\t showHarnessReadOnly=sectionReadOnly;");
					}

					aDocument.append("\n\t\t\t\t\t\t\t tools.putParamValue(\"SectionReadOnly\",showHarnessReadOnly);");
					// Without a using page the step page class is used. Dotted page names are
					// resolved as properties through getIfPresent, which opens an extra null-check
					// brace closed after the stream call; plain names go through findPage.
					if(strSectionPage.equals(""))
					{   
						aDocument.append("\n\t\t\t\t\t\t\t String sectionClass=tools.getStepPage().getString(\"pxObjClass\").trim();");
					}
					else
					{   
						if(strSectionPage.indexOf('.') >-1)
						{
							aDocument.append("\n\t\t\t\t\t\t\t ClipboardProperty cp_usingPage= tools.getIfPresent(\""+strSectionPage+"\");");
							aDocument.append("\n\t\t\t\t\t\t\t if(cp_usingPage!=null)");
							aDocument.append("\n\t\t\t\t\t\t\t {");
							aDocument.append("\n\t\t\t\t\t\t\t ClipboardPage pg_usingPage= cp_usingPage.getPageValue();");
						}
						else
						{
							aDocument.append("\n\t\t\t\t\t\t\t ClipboardPage pg_usingPage=tools.findPage(\""+strSectionPage+"\");");	
						}
						aDocument.append("\n\t\t\t\t\t\t\t String sectionClass=tools.getStepPage().getString(\"pxObjClass\").trim();");
						// Key building and the getStream call sit inside this check, so with a
						// using page the section renders only when that page exists and has a
						// non-empty class.
						aDocument.append("\n\t\t\t\t\t\t\t if(pg_usingPage!=null && !pg_usingPage.getString(\"pxObjClass\").trim().equals(\"\"))");
						aDocument.append("\n\t\t\t\t\t\t\t {");
						aDocument.append("\n\t\t\t\t\t\t\t\t sectionClass=pg_usingPage.getString(\"pxObjClass\").trim();");

					}
					aDocument.append("\n\t\t\t\t\t\t\t\t StringMap keys = new HashStringMap();");
					aDocument.append("\n\t\t\t\t\t\t\t\t keys.putString(\"pxObjClass\", \"Rule-HTML-Section\");");
					aDocument.append("\n\t\t\t\t\t\t\t\t keys.putString(\"pyStreamName\",\""+sectonBodyInclude+"\" );");	
					generateSectionPropertyParamsDocA(aDocument,cp_htmlParams,bPassCurrentParamPage);         


					// Any mode except editable turns input off whenever showHarnessReadOnly is
					// "-1"; editable always enables input.
					if(!isReadOnly.equalsIgnoreCase("editable")) 
					{
						aDocument.append("\n\t\t\t\t\t\t\t\t if(showHarnessReadOnly.equalsIgnoreCase(\"-1\"))");
						aDocument.append("\n\t\t\t\t\t\t\t\t {");
						aDocument.append("\n\t\t\t\t\t\t\t\t\t keys.putString(\"pzInput\", StreamBuilder.sNoInput);");
						aDocument.append("\n\t\t\t\t\t\t\t\t }");
					}
					else
					{
						aDocument.append("\n\t\t\t\t\t\t\t\t\t keys.putString(\"pzInput\", StreamBuilder.sInputEnabled);");

					}
					strBuf="<div id='RULE_KEY' NAME='BASE_REF' BASE_REF='<%= tools.getStepPage().getName() %>' node_type='SECTION_BODY' body_type='"+strBodyType+"' node_name='"+sectonBodyInclude+"' classname='\"+sectionClass+\"' body_index='"+bodyIndex+"'>";
					
					// RenderSingle is saved, cleared for the nested stream, and restored
					// afterwards. section_base_ref gives the nested stream its BASE_REF
					// attributes.
					aDocument.append("String tempRenderSingle = StringUtils.crossScriptingFilter(tools.getParamValue(\"RenderSingle\"));");
					aDocument.append("tools.putParamValue(\"RenderSingle\",\"\");");
					aDocument.append("tools.putParamValue(\"section_base_ref\",\" NAME='BASE_REF' BASE_REF='\"+tools.getStepPage().getName()+\"' \");");
					if(strSectionPage.equals(""))
					{
						aDocument.append("\n\t\t\t\t\t\t\t\t String sectionBodyStream = tools.getStream(keys, null);");
						aDocument.append("\n\t\t\t\t\t\t\t\t tools.appendString(sectionBodyStream);");
						aDocument.append("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
					}   
					else
					{   
						aDocument.append("\n\t\t\t\t\t\t\t\t String sectionBodyStream = tools.getStream(keys, pg_usingPage);");
						aDocument.append("\n\t\t\t\t\t\t\t\t tools.appendString(sectionBodyStream);");
						aDocument.append("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
						aDocument.append("\n\t\t\t\t\t\t\t }");
						if(strSectionPage.indexOf('.') >-1)
						{
							aDocument.append("\n\t\t\t\t\t\t\t }");
						}  

					}

					// Only the exact "true" mode (case ignored) removes SectionReadOnly;
					// "read-only" leaves it on the parameter page.
					if(isReadOnly.equalsIgnoreCase("true"))
					{
						aDocument.append("\n\t\t\t\t\t\t tools.getParameterPage().remove(\"SectionReadOnly\");");

					}
					aDocument.append("\n\t\t\t\t\t\t\t {/java}");


				}
				// Closes the privileged branch and opens the fallback taken when the update
				// privilege is missing.
				if((!(privilegeToUpdate.equals(""))))
				{
					if(aUseJSPSyntax)
					{
						assembler.emitln("\n\t\t\t\t\t\t\t}");
						assembler.emitln("\n\t\t\t\t\t\t\telse{");
					}
					else
					{
						aDocument.append("\n\t\t\t\t\t\t\t{ELSE}");
						aDocument.append("\n\t\t\t\t\t\t\t{java}");
					}	
					if(aUseJSPSyntax)
					{
						secPropParamBuf.setLength(0); // Clear the old value always
						generateSectionPropertyParamsJsp(secPropParamBuf,cp_htmlParams,bPassCurrentParamPage);
						assembler.emitln(secPropParamBuf.toString().replaceAll("<%","").replaceAll("%>",""));
						// In the JSP fallback, the section name is read from a property at runtime
						// for property-sourced sections and passed as a literal otherwise. The
						// page is strSectionPageProp for property references and a literal
						// otherwise. The call ends with the arguments true and "".
						if(isPropRefSecInc){
							assembler.emit("tools.appendString(pzAuto.getSection().getSectionStream(tools.getProperty(\"");
							assembler.emit(sectonBodyInclude).emit("\").getStringValue(),");
						}
						else{
							assembler.emit("tools.appendString(pzAuto.getSection().getSectionStream(\"").emit(sectonBodyInclude).emit("\",");
						}
						if(isPropRef){
							assembler.emit("strSectionPageProp");
						}
						else{
							assembler.emit("\"").emit(strSectionPage).emit("\"");
						}
						assembler.emitln(",true,\"\"").emit("));");
						assembler.emitln("}");

					}	


					else
					{
						// Forces showHarnessReadOnly to "-1", so the emitted check below always
						// sets pzInput to sNoInput for this fallback rendering.
						aDocument.append("\n\t\t\t\t\t\t\t String showHarnessReadOnly=\"-1\";");
						aDocument.append("\n\t\t\t\t\t\t\t tools.putParamValue(\"SectionReadOnly\",showHarnessReadOnly);");
						if(strSectionPage.equals(""))
						{   
							aDocument.append("\n\t\t\t\t\t\t\t String sectionClass=tools.getStepPage().getProperty(\"pxObjClass\").getStringValue();");
						}
						else
						{   
							aDocument.append("\n\t\t\t\t\t\t\t ClipboardPage pg_usingPage=tools.findPage(\""+strSectionPage+"\");");
							aDocument.append("\n\t\t\t\t\t\t\t String sectionClass=tools.getStepPage().getProperty(\"pxObjClass\").getStringValue();");
							aDocument.append("\n\t\t\t\t\t\t\t if(pg_usingPage!=null && !pg_usingPage.getProperty(\"pxObjClass\").getStringValue().trim().equals(\"\"))");
							aDocument.append("\n\t\t\t\t\t\t\t {");
							aDocument.append("\n\t\t\t\t\t\t\t\t sectionClass=pg_usingPage.getProperty(\"pxObjClass\").getStringValue().trim();");
						}
						aDocument.append("\n\t\t\t\t\t\t\t StringMap  keys = new HashStringMap();");
						aDocument.append("\n\t\t\t\t\t\t\t keys.putString(\"pxObjClass\", \"Rule-HTML-Section\");");
						aDocument.append("\n\t\t\t\t\t\t\t keys.putString(\"pyStreamName\",\""+sectonBodyInclude+"\" );");            
						generateSectionPropertyParamsDocB(aDocument,cp_htmlParams,bPassCurrentParamPage);         

						aDocument.append("\n\t\t\t\t\t\t\t if(showHarnessReadOnly.equalsIgnoreCase(\"-1\"))");
						aDocument.append("\n\t\t\t\t\t\t\t{");
						aDocument.append("\n\t\t\t\t\t\t\t\tkeys.putString(\"pzInput\", StreamBuilder.sNoInput);");
						aDocument.append("\n\t\t\t\t\t\t\t}");
						aDocument.append("String tempRenderSingle = StringUtils.crossScriptingFilter(tools.getParamValue(\"RenderSingle\"));");
						aDocument.append("tools.putParamValue(\"RenderSingle\",\"\");");
						if(strSectionPage.equals(""))
						{
							aDocument.append("\n\t\t\t\t\t\t\t String sectionBodyStream = tools.getStream(keys, null);");
							aDocument.append("\n\t\t\t\t\t\t\t tools.appendString(sectionBodyStream);");
							aDocument.append("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
						}   
						else
						{   
							aDocument.append("\n\t\t\t\t\t\t\t String sectionBodyStream = tools.getStream(keys, pg_usingPage);");
							aDocument.append("\n\t\t\t\t\t\t\t tools.appendString(sectionBodyStream);");
							aDocument.append("tools.putParamValue(\"RenderSingle\",tempRenderSingle);");
							aDocument.append("\n\t\t\t\t\t\t\t }");
						} 
						aDocument.append("\n\t\t\t\t\t\t tools.getParameterPage().remove(\"SectionReadOnly\");");
						aDocument.append("\n\t\t\t\t\t\t\t {/java}");
						aDocument.append("\n\t\t\t\t\t\t\t{/WHEN}");
					}
				}
				// Clears preserveParamState once the body and both privilege branches have been
				// generated.
				tools.putParamValue("preserveParamState", "");
				if(!(privilegeToView.equals("")))
				{
					if(aUseJSPSyntax)
					{
						assembler.emitln("}");
					}
					else
						aDocument.append("\n\t\t\t\t\t\t{/WHEN}");
				}

				// Closers mirror the openers above: the server when test first, otherwise the
				// client-when or refresh wrapper.
				if(addWhen && bIsVisibilityAlways) {
					if(aUseJSPSyntax)
						assembler.emitln("}");
					else
						aDocument.append("\n\t\t\t\t\t\t{/WHEN}");
				} 
				else if((addClientWhen && aUseJSPSyntax) || !(strRefreshWhen.equals("")) || !(("".equals(refreshCondition)))){	   
					if(addClientWhen || strRefreshWhen != "" || !("".equals(refreshCondition)))
					{
						if(aUseJSPSyntax)
						{
							// In JSP mode the wrapper div is closed only when templating UI is off
							// at runtime, matching the branch where the early templated return did
							// not happen.
							assembler.emitln("if (!pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {");
							assembler.emitASconst("\n\t\t\t\t\t\t</div>");
							assembler.emitln("}");
						}
						else
							aDocument.append("</div>");
					}
				}
			}

			// Emits the end of the non-template bracket, using the same test as its beginning.
			if(cp_htmlParams!=null && cp_htmlParams.getPageValue().keySet().contains("pyThirdPartyParams")){
				assembler.emitln("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Runs even after a swallowed exception. It closes the support method, restores the
		// assembler's focus, and appends a scriptlet that calls the method by the name close()
		// returned.
		if(aUseJSPSyntax)
		{
			assembler.decreaseIndent();
			assembler.emitln("}");
			methodName = includeSectionBody.close();
			assembler.restoreFocus();
			aDocument.append("<%"+methodName+"();%>");
		}		
	}
	/**
	 * getRuleSetForUnqualifiedVersion reads indexes 4 and 2 of this array, so the entry order must
	 * stay fixed.
	 */
	private static final String [] pzMetadataString = 
	{
		"pzIncludeSectionBody", //RuleName
		"RULE-UTILITY-FUNCTION HARNESS PZINCLUDESECTIONBODY #20181206T113311.689 GMT", //ID 
		"08-02-01", //VersionName
		"20181206T113311.689 GMT", //TimeStamp 
		"Pega-UIEngine", //RuleSet 
		"Final", //Availability 
	};
	/**
	 * Returns the shared static array itself rather than a copy.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Builds a new two-element array: ruleset first, then version name.
	 */
	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[]{pzMetadataString[ 4 ], pzMetadataString[ 2 ]};
	}

	// Library calls below are linked lazily through the platform's function linker.
	private static boolean isLiteral(String value) {
		// Cell 0 caches the linked isLiteral call site. The first caller links it through the
		// platform linker. A LinkageError raised while linking, including one from linkerHandle,
		// is stored so that later calls rethrow it without retrying.
		Linkage linked = Linkage.cells.get(0);
		if(linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "isLiteral", isLiteralType(),
								"pega_rules_string", "isLiteral--(String)"), null);
			} catch(LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call's static type to match exactly. The boolean cast and
			// String argument form (String)boolean, which site() already checked against
			// isLiteralType. Exceptions from the target are rethrown unchanged through pass().
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Every wrapper's first call passes through here. The cached bootstrap handle for the static
	 * linkFunction lives in cell 1.
	 */
	private static MethodHandle linkerHandle() {
		Linkage linked = Linkage.cells.get(1);
		if(linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()),
						null);
			} catch(ReflectiveOperationException error) {
				// Reflective lookup failures are turned into matching LinkageErrors before
				// caching, so get() can rethrow them unchecked.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch(LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Bootstrap signature: lookup, name, requested type and an Object array of extra arguments,
	 * returning a CallSite. findStatic fails unless linkFunction has exactly this type.
	 */
	private static MethodType linkerType() {
		return MethodType.methodType(CallSite.class, 
				MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
	}

	private static MethodType isLiteralType() {
		return MethodType.methodType(boolean.class, String.class);
	}

	/**
	 * Fills the buffer by calling the linked pzGenerateAdvParam; cell 2 holds its call site.
	 */
	private static void generateAdvParam(StringBuffer buffer, ClipboardProperty advParams,
			String include) {
		Linkage linked = Linkage.cells.get(2);
		if(linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "pzGenerateAdvParam", generateAdvParamType(),
								"pega_uiengine_harness", "pzGenerateAdvParam--(StringBuffer,ClipboardProperty,String)"), null);
			} catch(LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, advParams, include);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType generateAdvParamType() {
		return MethodType.methodType(void.class, StringBuffer.class, ClipboardProperty.class, String.class);
	}

	/**
	 * Eight-argument client-when generator that receives the generation page. It shares its target
	 * and descriptor with generateClientWhenDivFromSection but is linked separately in cell 3.
	 */
	private static void generateClientWhenDivFromFlowAction(StringBuffer sb, String when,
			String extra, boolean ro, boolean bHide, String refreshWhen,
			ClipboardPage flowActionBody, ClipboardPage pyGenJava) {
		Linkage linked = Linkage.cells.get(3);
		if(linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivWithPageType(),
								"pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(sb, when, extra, ro, bHide, refreshWhen, flowActionBody, pyGenJava);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Type for the client-when generator that also receives the generation page; site() rejects a
	 * call site whose target type differs.
	 */
	private static MethodType clientWhenDivWithPageType() {
		return MethodType.methodType(void.class, StringBuffer.class, String.class, 
				String.class, boolean.class, boolean.class, String.class, 
				ClipboardPage.class, ClipboardPage.class);
	}

	/**
	 * Seven-argument document-mode form without the generation page, linked in cell 4;
	 * generateClientWhenDivFromSectionDoc links the same target separately in cell 6.
	 */
	private static void generateClientWhenDivFromFlowActionDoc(StringBuffer sb, String when,
			String extra, boolean ro, boolean bHide, String refreshWhen,
			ClipboardPage flowActionBody) {
		Linkage linked = Linkage.cells.get(4);
		if(linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivType(),
								"pega_uiengine_harness", "GenerateClientWhenDiv--(StringBu9a637a4b35b853fb413f71dd7cfc2384"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(sb, when, extra, ro, bHide, refreshWhen, flowActionBody);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Type for the document-mode client-when generator, the same as the JSP form minus the
	 * trailing generation page.
	 */
	private static MethodType clientWhenDivType() {
		return MethodType.methodType(void.class, StringBuffer.class, String.class, 
				String.class, boolean.class, boolean.class, String.class, 
				ClipboardPage.class);
	}

	/**
	 * Same target and type as the flow-action JSP form, but cached in cell 5, so each wrapper
	 * links its own call site.
	 */
	private static void generateClientWhenDivFromSection(StringBuffer sb, String when, 
			String extra, boolean ro, boolean bHide, String refreshWhen,
			ClipboardPage sectionBody, ClipboardPage pyGenJava) {
		Linkage linked = Linkage.cells.get(5);
		if(linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivWithPageType(),
								"pega_uiengine_harness", "GenerateClientWhenDiv--(StringBuf7f1c95ffa01df0aaf6b0fbdbe15a9d2"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(sb, when, extra, ro, bHide, refreshWhen, sectionBody, pyGenJava);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Document-mode section variant, cached in cell 6.
	 */
	private static void generateClientWhenDivFromSectionDoc(StringBuffer sb, String when,
			String extra, boolean ro, boolean bHide, String refreshWhen,
			ClipboardPage sectionBody) {
		Linkage linked = Linkage.cells.get(6);
		if(linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateClientWhenDiv", clientWhenDivType(),
								"pega_uiengine_harness", "GenerateClientWhenDiv--(StringBu9a637a4b35b853fb413f71dd7cfc2384"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(sb, when, extra, ro, bHide, refreshWhen, sectionBody);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The three section-property-params wrappers call one target with one type, each through its
	 * own cell: 7 here, 8 for the JSP fragment, 9 for the update fallback.
	 */
	private static void generateSectionPropertyParamsDocA(StringBuffer buffer,
			ClipboardProperty sectionParams, boolean bPassCurrentParameterPage) {
		Linkage linked = Linkage.cells.get(7);
		if(linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateSectionPropertyParams", sectionPropertyParamsType(),
								"pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, sectionParams, bPassCurrentParameterPage);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Type shared by the three section-property-params call sites: buffer, params property,
	 * pass-current-parameter-page flag, void return.
	 */
	private static MethodType sectionPropertyParamsType() {
		return MethodType.methodType(void.class, StringBuffer.class, ClipboardProperty.class, boolean.class);
	}

	/**
	 * JSP-fragment variant, cached in cell 8; its output has the scriptlet markers stripped by the
	 * caller.
	 */
	private static void generateSectionPropertyParamsJsp(StringBuffer buffer,
			ClipboardProperty sectionParams, boolean bPassCurrentParameterPage) {
		Linkage linked = Linkage.cells.get(8);
		if(linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateSectionPropertyParams", sectionPropertyParamsType(),
								"pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, sectionParams, bPassCurrentParameterPage);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Update-fallback document variant, cached in cell 9.
	 */
	private static void generateSectionPropertyParamsDocB(StringBuffer buffer,
			ClipboardProperty sectionParams, boolean bPassCurrentParameterPage) {
		Linkage linked = Linkage.cells.get(9);
		if(linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.site(linkerHandle(), MethodHandles.lookup(), "GenerateSectionPropertyParams", sectionPropertyParamsType(),
								"pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"),
						null);
			} catch(LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(buffer, sectionParams, bPassCurrentParameterPage);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value (a CallSite or the bootstrap handle) or the LinkageError raised
	 * while linking it.
	 */
	private static final class Linkage {
		/**
		 * One cell per wrapper index 0 to 9; a null cell means that call has not been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells
		= new AtomicReferenceArray<>(10);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet fills only an empty cell. When two threads link at once, the first stored
		 * result wins and both return it, so each cell keeps one call site.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * A stored error is rethrown on every call, so a failed link stays failed for the life of
		 * the class.
		 */
		Object get() {
			if(error != null) throw error;
			return value;
		}
		/**
		 * arguments[0] is the lookup, [1] the name and [2] the requested MethodType. Errors pass
		 * through unchanged. Other throwables, including the ClassCastException for a non-CallSite
		 * result and the WrongMethodTypeException for a type mismatch, are wrapped in
		 * BootstrapMethodError, a LinkageError that callers cache.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite)made).getTarget().type().equals(arguments[2]))
				throw new WrongMethodTypeException();
				return made;
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first. The bootstrap's
		 * result is then passed through an identity handle typed by the Class in arguments[2], so
		 * the result is converted to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2])
				.invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the type is mapped
		 * as follows: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
		 * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
		 * else becomes IncompatibleClassChangeError. The new error's cause is the original cause,
		 * or the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
			LinkageError error =
					new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if(thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if(thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(
					thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		/**
		 * The cast to T is erased, so any Throwable is rethrown without a checked-exception
		 * declaration. The RuntimeException return type lets callers write "throw
		 * Linkage.pass(...)" so the compiler treats the branch as ending.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException
		pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
