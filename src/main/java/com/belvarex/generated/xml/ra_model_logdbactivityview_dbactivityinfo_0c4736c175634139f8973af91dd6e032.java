/*
 * Turns a parsed XML reply into a wrapper carrying a fixed node-to-property map and hangs it on
 * the current step page. The map has two levels built at class load: an Entry index over five
 * attributes of each Entries\Entry node, and a root index for Status, ClusterName and the Entry
 * list, which embeds the first. perform draws every input from the parameter page and reports any
 * failure as one runtime exception type. The other methods hand back constant identity, dependency
 * or trace data.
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

public class ra_model_logdbactivityview_dbactivityinfo_0c4736c175634139f8973af91dd6e032 extends AbstractFUASupport
	implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper("Rule_Parse_XML.LogDBActivityView.DBActivityInfo.PegaAES_Interface_LogDBActivity.Model");

	/**
	 * tools and pega end up holding the one context object; perform uses only tools.
	 */
	public ra_model_logdbactivityview_dbactivityinfo_0c4736c175634139f8973af91dd6e032(PegaAPI aContext)
	{
		tools = aContext;
		pega = aContext;
	}

	/**
	 * perform reparses xmlString with these two values only when
	 * nodeConfiguredForElementSubstitution is non-null; otherwise it reads the map from the source
	 * parameter.
	 */
	private static Set elementSubstitutableSet = null;
	private static String nodeConfiguredForElementSubstitution = null;
	/**
	 * Has to be initialized before rootIndex, because static fields initialize top to bottom and
	 * addEntryListMapping reads entryIndex; placed after rootIndex, it would be handed over as
	 * null.
	 */
	private static final XmlIndexCollection entryIndex = createEntryIndex();

	private static XmlIndexCollection createEntryIndex()
	{
		XmlIndex.Builder builder = new XmlIndex.Builder();
		populateEntryIndex(builder);
		return builder.build();
	}

	private static void populateEntryIndex(XmlIndex.Builder builder)
	{
		addQueryMapping(builder);
	}

	/**
	 * The Entry adders chain Query, State, QueryStart, Pid and Duration in that order; their node
	 * names start with @ and each path ends in the matching @ segment under Entries{}\Entry{}.
	 */
	private static void addQueryMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("Query", "", "@query", "Entries{}\\Entry{}\\@query{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
		addStateMapping(builder);
	}

	private static void addStateMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("State", "", "@state", "Entries{}\\Entry{}\\@state{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
		addQueryStartMapping(builder);
	}

	private static void addQueryStartMapping(XmlIndex.Builder builder)
	{
		// Same shape as the other Entry mappings except for type code 'M'; Pid below uses 'N' and
		// the rest use 'T'.
		builder.addTextValueMapping("QueryStart", "", "@QueryStart", "Entries{}\\Entry{}\\@QueryStart{}", "Entry{}", false, "", false, false, 'M', 's', false, false, false, false);
		addPidMapping(builder);
	}

	private static void addPidMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("Pid", "", "@pid", "Entries{}\\Entry{}\\@pid{}", "Entry{}", false, "", false, false, 'N', 's', false, false, false, false);
		addDurationMapping(builder);
	}

	private static void addDurationMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("Duration", "", "@duration", "Entries{}\\Entry{}\\@duration{}", "Entry{}", false, "", false, false, 'T', 's', false, false, false, false);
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
		addStatusMapping(builder);
	}

	/**
	 * Root mappings pass an empty context and single-segment paths; here the Status node feeds
	 * pyStatusMessage, so property and node names differ.
	 */
	private static void addStatusMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("pyStatusMessage", "", "Status", "Status{}", "", false, "", false, false, 'T', 's', false, false, false, false);
		addClusterNameMapping(builder);
	}

	private static void addClusterNameMapping(XmlIndex.Builder builder)
	{
		builder.addTextValueMapping("ClusterName", "", "ClusterName", "ClusterName{}", "", false, "", false, false, 'T', 's', false, false, false, false);
		addEntryListMapping(builder);
	}

	private static void addEntryListMapping(XmlIndex.Builder builder)
	{
		// Each repeated Entries\Entry node becomes one element of the LogDBActivityList list, with
		// entryIndex's five mappings applied within each element.
		builder.addElementMapping("LogDBActivityList", "Entry", entryIndex, "", "Entries{}\\Entry{}", "Entry{}", 'L', "PegaAES-Data-DBActivity", null, false, true);
	}

	/**
	 * Gets the map, builds the wrapper around rootIndex, sets its raw input string and the step
	 * page's class name, then attaches it; attaching before those setters would hand the page a
	 * wrapper still missing them.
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
			// If source holds anything other than a HashMap, the cast throws and the catch below
			// rewraps it.
			if (nodeConfiguredForElementSubstitution == null) 
				saxOutputMap = (HashMap)paramPage.getObject("source");
			else saxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString("xmlString"),elementSubstitutableSet,nodeConfiguredForElementSubstitution, paramPage);
			
			// Example: parentRuleContext "X" with isElementSubstitutable and
			// elementSubstitutableRoot both present takes the five-argument form; drop either one
			// and the context-only form is used; null or "" for parentRuleContext leads to the
			// basic form. rootElement is null in all three.
			if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("") && paramPage.getString("isElementSubstitutable") != null && paramPage.getString("elementSubstitutableRoot") != null)
				wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,tools.getParameterPage().getString("parentRuleContext"),tools.getParameterPage().getString("isElementSubstitutable"),tools.getParameterPage().getString("elementSubstitutableRoot"),rootElement);
			else if (paramPage.getString("parentRuleContext") != null && !paramPage.getString("parentRuleContext").equals("")) wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,tools.getParameterPage().getString("parentRuleContext"),rootElement);
			else wrapper = new ParseXMLSAXRuleWrapper(saxOutputMap,rootIndex,rootElement);

			((ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString("xmlString"));
			((ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());
			// The wrapper on the step page is the method's only result; nothing is returned.
			myStepPage.attachJavaObject(wrapper);
			return;
		}
		catch(Exception ex)
		{
			// The caller receives only the fixed text followed by the original message, not the
			// original exception object.
			throw new PRRuntimeException("Parse XML runtime failed."+ex.getMessage());
		}
	}
	
	/**
	 * The static indexes are built at class load, so these hooks have nothing to do per instance.
	 */
	@Override
	public void fuaInit()
	{
	}

	@Override
	public void fuaDestroy()
	{
	}

	private static final String[] oDependencies = new String[] {"Rule-Parse-XML:LOGDBACTIVITYVIEW!DBACTIVITYINFO"};

	/**
	 * Hands out the static array itself, shared by every instance.
	 */
	@Override
	public String[] getUsedRules()
	{
		return oDependencies;
	}

	private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("LOGDBACTIVITYVIEW!DBACTIVITYINFO","Rule-Parse-XML","PEGAAES-INTERFACE-LOGDBACTIVITY",false,"","PegaAES","09-01-01","RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBACTIVITY LOGDBACTIVITYVIEW!DBACTIVITYINFO #20210617T022744.946 GMT","!LOGDBACTIVITYVIEW!DBACTIVITYINFO",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1931804940)};

	@Override
	public DependentRuleInfo[] getDependentRuleInfos()
	{
		return oDependentRuleInfos;
	}

	/**
	 * Static, so the fixed hash string can be read without an instance or a context.
	 */
	public static String getFUAContentHash()
	{
		return "63afc7c62877e55b8c79931a650aa566";
	}

	@Override
	public String getDefinitionAppliesToClass()
	{
		return "PegaAES-Interface-LogDBActivity";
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
	 * Returns a fresh array each call, ruleset name first and version second, read from
	 * oTraceInfo.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
	}

	private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-PARSE-XML PEGAAES-INTERFACE-LOGDBACTIVITY LOGDBACTIVITYVIEW!DBACTIVITYINFO #20210617T022744.946 GMT","PegaAES-Interface-LogDBActivity LogDBActivityView DBActivityInfo","PegaAES","09-01-01","20210617T022744.946 GMT");
}
