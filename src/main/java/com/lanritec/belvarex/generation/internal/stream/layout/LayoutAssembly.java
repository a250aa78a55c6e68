/*
 * Emits the generated Java for one layout, driven by a map of layout settings passed in at
 * construction. Small helpers read that map and emit metadata onto the generated "metadataPage"
 * through the stream's UI assembly. emitClientWhenProps builds on them to write one block per
 * cell: it records the thread name, writes index and when metadata, and evaluates the condition
 * into a server visibility flag. Where the condition names properties, it adds change-tracking
 * calls for them.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LayoutAssembly {

	private static final String VERSION = ModuleVersion
			.register("$Id: LayoutAssembly.java 204840 2016-07-22 17:51:21Z SamTaylor $");
	private static final LogHelper oLog = new LogHelper(LayoutAssembly.class);
	ClipboardPage pyGenJava;
	IAssemblyStreamSupport assembler;
	ClipboardPage pg_thisSection;
	ClipboardPage sectionPage;
	PublicAPI tools;
	HashStringMap layoutMetaProps;
	AssemblyHelper assemblyHelper;

	public LayoutAssembly(ClipboardPage sectionPage ,ClipboardPage layoutPage, ClipboardPage pyGenJava, HashStringMap args) {

		this.pg_thisSection = layoutPage;
		this.sectionPage =sectionPage;
		this.pyGenJava = pyGenJava;
		this.layoutMetaProps = args;
		if (pyGenJava != null) {
			assembler = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
		}

		PRThread thrHandle = ThreadContainer.get();
		tools = thrHandle.getPublicAPI();
		
		assemblyHelper = new AssemblyHelper(pyGenJava);
	}
	
	/**
	 * Only the exact string "true" counts as set.
	 */
	boolean evaluateIfTrue(String propName){
		return  "true".equals(layoutMetaProps.get(propName));
	}
	
	/**
	 * The property name is upper-cased to find the matching UIComponentConstants constant, so
	 * "pyLabel" looks up PYLABEL. Enum valueOf throws IllegalArgumentException when no constant
	 * has that name.
	 */
	void emitIfNotEmpty(String propName,String componentName){
		if(layoutMetaProps.get(propName)!=null && !"".equals(layoutMetaProps.get(propName))){
			assembler.getUIAssembly().emitMetadata(UIComponentConstants.valueOf(propName.toUpperCase()).getNormalizedName(), (String) layoutMetaProps.get(propName), "metadataPage" ,componentName);
		}
	}
	
	/**
	 * The emptiness check is left to the UI assembly; this only fixes the target page as
	 * "metadataPage".
	 */
	void emitIfValueIsNotEmpty(String name, String value, String componentName){
		assembler.getUIAssembly().emitMetadataIfNotEmpty(name, value, "metadataPage" ,componentName);
	}
	
	/**
	 * The value is emitted as a raw expression, for example the name of a generated boolean
	 * variable.
	 */
	void emitAsIfValueIsNotEmpty(String name, String value){
		if(value!=null && !"".equals(value)){
			assembler.getUIAssembly().emitMetadataAsRaw(name, value, "metadataPage");
		}
	}
	
	void addPropsToTrack(String propName){
		assembler.emitln("propsToTrack.add(\""+propName+"\");");
	}
	
	void insertComponentPalceHolder() {
		assembler.emitln("pzAuto.getUIComponentRuntime().insertComponentPlaceholderPage();");
	}
	
	void emitClientWhenProps(String whenCondition, String componentName, String cellIndex){
		emitClientWhenProps(whenCondition, componentName, cellIndex, "");
	}
	
	/**
	 * A null or empty suffix is kept as it is; any other suffix gets a leading underscore. So cell
	 * "2" with suffix "hdr" reads the flag key "pyClientWhen2_hdr".
	 */
	void emitClientWhenProps(String whenCondition, String componentName, String cellIndex, String whenSuffix){
		whenSuffix = (whenSuffix ==null || whenSuffix.isEmpty())?whenSuffix:("_"+whenSuffix);
		// Both a non-empty condition and a "true" flag for this cell and suffix are needed;
		// otherwise nothing is emitted.
		if(whenCondition != null && !"".equals(whenCondition) && evaluateIfTrue("pyClientWhen"+cellIndex+whenSuffix)){
			// The emitted block opens with "{" that is closed after the tracking code, whether
			// or not any tracking code is emitted.
			assembler.emitln("{if(tools.getThread().getName().indexOf(\"/$WorkProcessing\") != -1 || tools.getThread().getName().indexOf(\"/$FlowModalProcess\") != -1 ) {");
			assembler.emitln("metadataPage.put(\"pyThreadName"+whenSuffix+"\", tools.getThread().getName());");
			assembler.decreaseIndent().emitln("}");
			// Index and subscript are keyed by cell index alone, without the suffix, and are
			// emitted as raw expressions.
			emitAsIfValueIsNotEmpty("pyIndex", layoutMetaProps.getString("pyIndex"+cellIndex));
			emitAsIfValueIsNotEmpty("pySubscript", layoutMetaProps.getString("pySubscript"+cellIndex));
			
			emitIfValueIsNotEmpty("pyShowWhenProps"+whenSuffix, layoutMetaProps.getString("pyShowWhenProps"+cellIndex+whenSuffix),
									componentName);
			emitIfValueIsNotEmpty("pyClientWhen"+whenSuffix, layoutMetaProps.getString("pyClientWhen"+cellIndex+whenSuffix),
									componentName);
				
			// The escaped condition is reused both as metadata and inside the evaluateWhen string
			// literal, so it is escaped once here.
			String strDisplayWhen = StringUtils.escapeIntoJavaString(whenCondition);
			emitIfValueIsNotEmpty("pyWhenCondition"+whenSuffix, strDisplayWhen, componentName);
			
			// When visibility is already applied, the result is combined with the page's existing
			// "pyVisibility" value. The variable is declared only for header cells, so other cells
			// rely on an earlier declaration in the generated code.
			if(evaluateIfTrue("bVisibilityApplied")){
				
				if(evaluateIfTrue("bHeaderCellClientWhen")){
					assembler.emitln("boolean pyVisibility = false;");
				}
				assembler.emitln("pyVisibility = pzAuto.evaluateWhen(\""+strDisplayWhen+"\",null,true) && \"true\".equals(metadataPage.getString(\"pyVisibility\"));");
				emitAsIfValueIsNotEmpty("pyServerVisibility"+whenSuffix, "pyVisibility");
			}
			else{
				// The variable name carries the suffix, and the dynamic property below reads the
				// same suffixed name.
				assembler.emitln("boolean pyVisibility"+whenSuffix +" = pzAuto.evaluateWhen(\""+strDisplayWhen+"\",null,true);");
				emitAsIfValueIsNotEmpty("pyServerVisibility"+whenSuffix, "pyVisibility"+whenSuffix);
			}
			// Appending "" turns the generated boolean into a string for the dynamic property.
			assembler.emitln(componentName+".addDynamicProperty(\"pyServerVisibility"+whenSuffix+"\", "+(evaluateIfTrue("bVisibilityApplied")?"pyVisibility":"pyVisibility"+whenSuffix)+" + \"\");");
			Set propSet = new HashSet();
			if (!strDisplayWhen.equals("")) {
				Object[] args = { false, strDisplayWhen };
				// The tracked property names come from a rule function called with false and the
				// escaped condition.
				propSet.addAll((Set) TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGetPropsForTracking", args));
				if (!propSet.isEmpty()) {
					assembler.emitln("try{").increaseIndent();
					// At runtime, tracking happens only when the AJAXTrackID parameter is
					// non-empty.
					assembler.emitln("if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){").increaseIndent();
					assembler.emitln("com.lanritec.belvarex.priv.runtime.IStreamChangeTracker changeTracker = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
					Iterator iterator = propSet.iterator();
					while (iterator.hasNext()) {
						String strProp = (String) iterator.next();	
						// Relative names are made absolute with the step page reference, so
						// ".Name" becomes the step page reference followed by ".Name". Other names
						// are tracked as they are.
						if (strProp.startsWith(".")) {
							assembler.emitln("changeTracker.trackValueChanges(tools.getStepPage().getReference()+\""+ strProp + "\", -1);");
						}else{
							assembler.emitln("changeTracker.trackValueChanges(\""+ strProp + "\", -1);");
						}
					}
					assembler.decreaseIndent().emitln("}");		
					// Runtime tracking failures are swallowed, so they never stop the rendering.
					// The block opened at the start is closed after this.
					assembler.decreaseIndent().emitln("}catch(Exception e){}");
				}
			}
			assembler.emitln("}");
		}
	}
}
