/*
 * Builds, once per class load, a fixed mapping from XML nodes to clipboard properties, then at run
 * time wraps a parsed XML result in a rule wrapper that carries that mapping and attaches it to
 * the current step page. The index for one Setting entry (Value, Source, Name) is built first and
 * nested inside the root index, which also maps NodeName and NodeID. perform reads all its inputs
 * from the parameter page: source, xmlString, parentRuleContext, isElementSubstitutable and
 * elementSubstitutableRoot. The remaining methods return constant rule identity, dependency and
 * trace data.
 */
package com.belvarex.generated.xml;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLBase;
import com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper;
import com.lanritec.belvarex.priv.integration.xml.XmlIndex;
import com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ra_model_logconfigsettingsview_configsettingsinfo_52adec4aa6b1e5a7e625470ee1abff22 extends AbstractFUASupport
	implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogConfigSettingsView.ConfigSettingsInfo.PegaAES_Interface_LogConfigSettings.Model");

	/**
	 * Both inherited context fields receive the same object; perform reaches the step and
	 * parameter pages through tools.
	 */
	public ra_model_logconfigsettingsview_configsettingsinfo_52adec4aa6b1e5a7e625470ee1abff22(PegaAPI aContext)
	{
		tools = aContext;
		pega = aContext;
	}

	/**
	 * While nodeConfiguredForElementSubstitution is null, perform takes the map from the source
	 * parameter and never passes these two values to parse71DataModel.
	 */
	private static Set elementSubstitutableSet = null;
	private static String nodeConfiguredForElementSubstitution = null;
	/**
	 * Must stay above rootIndex: static initializers run in textual order, and
	 * addSettingListMapping passes this collection into the root index, where it would still be
	 * null if declared later.
	 */
	private static final XmlIndexCollection settingIndex = createSettingIndex();

	private static XmlIndexCollection createSettingIndex()
	{
		XmlIndex.Builder builder = new XmlIndex.Builder();
		populateSettingIndex(builder);
		return builder.build();
	}

	private static void populateSettingIndex(XmlIndex.Builder builder)
	{
		addSettingValueMapping(builder);
	}

	/**
	 * The three Setting adders are chained, each calling the next, so the builder receives Value,
	 * then Source, then Name; all share the Setting{} context and differ only in property, node
	 * name and path.
	 */
	private static void addSettingValueMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("ConfigurationValue", "", "Value", "PRConfigSettings{}\\Setting{}\\Value{}", "Setting{}", false, "", false, false, 'T', 's', false, false, false, false);
		addSettingSourceMapping(builder);
	}

	private static void addSettingSourceMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("ConfigurationSource", "", "Source", "PRConfigSettings{}\\Setting{}\\Source{}", "Setting{}", false, "", false, false, 'T', 's', false, false, false, false);
		addSettingNameMapping(builder);
	}

	private static void addSettingNameMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("ConfigurationName", "", "Name", "PRConfigSettings{}\\Setting{}\\Name{}", "Setting{}", false, "", false, false, 'T', 's', false, false, false, false);
	}

	private static final XmlIndexCollection rootIndex = createRootIndex();

	private static XmlIndexCollection createRootIndex()
	{
		XmlIndex.Builder builder = new XmlIndex.Builder();
		populateRootIndex(builder);
		return builder.build();
	}

	private static void populateRootIndex(XmlIndex.Builder builder)
	{
		addNodeNameMapping(builder);
	}

	/**
	 * Root mappings pass an empty context and single-segment paths, unlike the Setting mappings;
	 * the chain adds NodeName, NodeID, then the Setting list.
	 */
	private static void addNodeNameMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("NodeName", "", "NodeName", "NodeName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
		addNodeIdMapping(builder);
	}

	private static void addNodeIdMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("NodeID", "", "NodeID", "NodeID{}", "", false, "", false, false, 'T', 's', false, false, false, false);
		addSettingListMapping(builder);
	}

	private static void addSettingListMapping(XmlIndex.Builder builder)
	{
		// Each repeated PRConfigSettings\Setting node becomes one entry of the
		// LogConfigSettingsList list (type code 'L'), with settingIndex applied inside every
		// entry.
		builder.addElementMapping("LogConfigSettingsList", "Setting", settingIndex, "", "PRConfigSettings{}\\Setting{}", "Setting{}", 'L', "PegaAES-Data-ConfigSettings", null, false, true);
	}

	/**
	 * Order matters: the map is obtained, the wrapper built, its input source and page class set,
	 * and only then is it attached to the step page.
	 */
	@Override
	public void perform()
	{
		try 
		{
			ClipboardPage myStepPage = tools.getStepPage();
			if (oLog.isDebugEnabled()) oLog.debug("executing current parse rule with 7.1 assembler");
			ParameterPage paramPage = tools.getParameterPage();
			Map saxOutputMap = null;
			PRObjectWrapper wrapper = null;
			Element rootElement = null;
			// A source value that is not a HashMap throws ClassCastException here, which the catch
			// below turns into a PRRuntimeException.
			if (nodeConfiguredForElementSubstitution == null) 
				saxOutputMap = (HashMap)paramPage.getObject("source");
			else saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"),elementSubstitutableSet,nodeConfiguredForElementSubstitution, paramPage);
			
			// Chooses the fullest constructor the parameters allow: the five-argument form needs a
			// non-empty parentRuleContext and both substitution parameters non-null; for example,
			// parentRuleContext "A" with elementSubstitutableRoot missing falls to the
			// context-only form, and an empty parentRuleContext falls to the basic form.
			if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null)
				wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,tools.getParameterPage().getString("parentRuleContext"),tools.getParameterPage().getString("isElementSubstitutable"),tools.getParameterPage().getString("elementSubstitutableRoot"),rootElement);
			else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,tools.getParameterPage().getString("parentRuleContext"),rootElement);
			else wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,rootElement);

			((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
			((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
			// Attaching the wrapper is the method's only output.
			myStepPage.attachJavaObject(wrapper);
			return;
		}
		catch(Exception ex)
		{
			// Any exception, checked or unchecked, surfaces as PRRuntimeException with only the
			// original message appended to the fixed text.
			throw new PRRuntimeException("Parse XML runtime failed."+ex.getMessage());
		}
	}
	
	/**
	 * Nothing to set up or release per instance, since the indexes are static and built at class
	 * load.
	 */
	@Override
	public void fuaInit()
	{
	}

	@Override
	public void fuaDestroy()
	{
	}

	private static final String[] oDependencies = new String[] {"Rule-Parse-XML:LOGCONFIGSETTINGSVIEW!CONFIGSETTINGSINFO"};

	/**
	 * Returns the shared static array itself, so changing an element changes it for every caller.
	 */
	@Override
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("LOGCONFIGSETTINGSVIEW!CONFIGSETTINGSINFO","Rule-Parse-XML","PEGAAES-INTERFACE-LOGCONFIGSETTINGS",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGCONFIGSETTINGS LOGCONFIGSETTINGSVIEW!CONFIGSETTINGSINFO #20210617T022744.931 GMT","!LOGCONFIGSETTINGSVIEW!CONFIGSETTINGSINFO",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",-1316106174)};

	@Override
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	public static String getFUAContentHash()
	{
		return "0043aa9030b971469b907e4facfa6eeb";
	}

	@Override
	public String getDefinitionAppliesToClass()
	{
		return "PegaAES-Interface-LogConfigSettings";
	}

	@Override
	public String getAspect()
	{
		return "Model";
	}

	@Override
	public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
	{
		return oTraceInfo;
	}

	/**
	 * Builds a new two-element array on each call: ruleset name at index 0, version at index 1,
	 * both taken from oTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
	}

	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGCONFIGSETTINGS LOGCONFIGSETTINGSVIEW!CONFIGSETTINGSINFO #20210617T022744.931 GMT","PegaAES-Interface-LogConfigSettings LogConfigSettingsView ConfigSettingsInfo","PegaAES","09-01-01","20210617T022744.931 GMT");
}
