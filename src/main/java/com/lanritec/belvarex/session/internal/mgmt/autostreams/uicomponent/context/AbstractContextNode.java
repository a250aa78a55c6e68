/*
 * Gathers what a context node collects while components are processed. This covers property
 * references, when conditions, data pages, section includes, subscriptions, privileges, report
 * definitions, clipboard and navigation pages, actions, data sources, dynamic values and nested
 * nodes. Each kind goes into its own list, created on the first add. Until then every getter
 * returns null; afterwards it returns the live list itself. Entries keep insertion order, and
 * duplicates are kept. The three flags can only be set, never cleared.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractContextNode implements IContextNode {
	
	private static final String VERSION = ModuleVersion.register("$Id$");
	
	/**
	 * Each list below stays null until its add method runs once, so callers must check getter
	 * results for null.
	 */
	private List<String> properties;
	private List<WhenNode> whens;
	private List<String> paramPage;
	private List<IContextNode> contextNodes;
	private List<DatapageNode> datapages;
	private List<LocalizedNode> localizedList;
	private List<ErrorNode> errorList;
	private List<SubscriptionNode> subscriptionList;
	private List<SectionIncludeNode> secIncList;
	private List<PropertyDefaultNode> defaultValues;
	private List<String> changeTrackProperties;
	private List<String> addDeleteTrackProperties;
	private List<PrivilegeNode> privileges;
	private List<ReportDefinitionNode> rdNodes;
	private List<ClipboardPageNode> cpNodes;
	private List<NavigationPageNode> navNodes;
	private List<ActionNode> actionNodes;
	private List<String> dataSourceNodes;
	private List<DynamicValueNode> dynamicValues;

	/**
	 * Set only by markAsDynamic; nothing here resets it.
	 */
	private boolean isDynamic = false;
	private boolean isHeterogenousContext=false;
	private boolean isCircumstanced = false;
	@Override
	public void addProperty(String propertyRef) {
		if (properties == null) {
			properties = new ArrayList<>();
		}
		properties.add(propertyRef);
	}

	@Override
	public List<String> getProperties() {
		return this.properties;
	}
	
	/**
	 * Wraps the three values in a LocalizedNode; mode is stored as passed.
	 */
	@Override
	public void addLocalizedProperty(String propertyRef, String fieldName, byte mode)
	{
		if (this.localizedList == null) {
			this.localizedList = new ArrayList<>();
		}
		this.localizedList.add(new LocalizedNode(propertyRef, fieldName, mode));
	}
	
	
	@Override
	public List<LocalizedNode> getLocalizedList() {
		return this.localizedList;
	}
	
	@Override
	public List<ErrorNode> getErrorList() {
		return this.errorList;
	}
	
	@Override
	public void addErrors(String strPropName, String errorId) {
		if (this.errorList == null) {
			this.errorList = new ArrayList<>();
		}
		this.errorList.add(new ErrorNode(strPropName, errorId));
	}
	
	/**
	 * All three addSubscriptionId overloads append to the same list. They differ only in the
	 * SubscriptionNode constructor they use: no condition, one condition value, or a list of
	 * values.
	 */
	@Override
	public void addSubscriptionId(String channel, String refSubscriptionId) {
		if (this.subscriptionList == null) {
			this.subscriptionList = new ArrayList<>();
		}
		
		this.subscriptionList.add(new SubscriptionNode(channel, refSubscriptionId));
	}
	
	@Override
	public void addSubscriptionId(String channel, String conditionProp, String conditionVal, String refSubscriptionId){
		if (this.subscriptionList == null) {
			this.subscriptionList = new ArrayList<>();
		}
		
		this.subscriptionList.add(new SubscriptionNode(channel, conditionProp, conditionVal, refSubscriptionId));
		
	}
	
	@Override
	public void addSubscriptionId(String channel, String conditionProp, List<String> conditionValList, String refSubscriptionId){
		
		if (this.subscriptionList == null) {
			this.subscriptionList = new ArrayList<>();
		}
		
		this.subscriptionList.add(new SubscriptionNode(channel, conditionProp, conditionValList, refSubscriptionId));
		
	}
	
	@Override
	public List<SubscriptionNode> getSubscriptionList() {
		return this.subscriptionList;
	}

	
	@Override
	public void addWhen(String when, String whenId) {
		if (whens == null) {
			whens = new ArrayList<>();
		}
		whens.add(new WhenNode(when, whenId));
	}
	
	@Override
	public void addParameterPage(String uniqueId) {
		if (paramPage == null) {
			paramPage = new ArrayList<>();
		}
		paramPage.add(uniqueId);
	}
	
	@Override
	public List<String> getParamPage() {
		return this.paramPage;
	}
	
	@Override
	public void addWhen(String when, String whenId, String sectionId, boolean expandOnLoad) {
		if (whens == null) {
			whens = new ArrayList<>();
		}
		whens.add(new WhenNode(when, whenId, sectionId, expandOnLoad));
	}

	@Override
	public List<WhenNode> getWhens() {
		return this.whens;
	}

	@Override
	public void markAsDynamic() {
		this.isDynamic = true;
	}

	@Override
	public boolean isDynamic() {
		return this.isDynamic;
	}

	@Override
	public boolean canProcess() {
		return true;
	}

	@Override
	public void addDatapageNode(String dpName, Set<String> keys, Map<String, Object> propertiesMap, String uniqueId, Map<String, String> datapageParams) {
		if (datapages == null) {
			datapages= new ArrayList<>();
		}
		datapages.add(new DatapageNode(dpName, keys, propertiesMap, datapageParams, uniqueId));
	}

	@Override
	public List<DatapageNode> getDatapageNodes() {
		return this.datapages;
	}

	@Override
	public void addContextNode(IContextNode contextNode) {
		if (this.contextNodes == null) {
			this.contextNodes = new ArrayList<>();
		}
		this.contextNodes.add(contextNode);
	}

	@Override
	public List<IContextNode> getContextNodes() {
		return this.contextNodes;
	}

	@Override
	public void markAsHeterogenousContext() {
		this.isHeterogenousContext = true;
	}

	@Override
	public boolean isHeterogenousContext() {
		return this.isHeterogenousContext;
	}

	@Override
	public void addSectionIncludeNode(String aUniqueId, String sectionName, Map<String, Object> secIncInfo) {
		if(this.secIncList==null)
		{
			this.secIncList = new ArrayList<>();
		}
		this.secIncList.add(new SectionIncludeNode(aUniqueId,sectionName,secIncInfo));
	}

	@Override
	public List<SectionIncludeNode> getSectionIncludes() {
		return this.secIncList;
	}

	@Override
	public void addPropertyDefaultValue(String propertyRef, String defaultValue) {
		if(this.defaultValues==null)
		{
			this.defaultValues = new ArrayList<>();
		}
		defaultValues.add(new PropertyDefaultNode(propertyRef,defaultValue));
	}

	@Override
	public List<PropertyDefaultNode> getPropertyDefaultValues() {
		return defaultValues;
	}

	@Override
	public void addChangeTrackProperty(String propertyRef) {
		if(this.changeTrackProperties==null)
		{
			this.changeTrackProperties = new ArrayList<>();
		}
		changeTrackProperties.add(propertyRef);
	}

	@Override
	public List<String> getChangeTrackProperties() {
		return this.changeTrackProperties;
	}

	@Override
	public void addToAddDeleteTrackProperty(String propertyRef) {
		if(this.addDeleteTrackProperties==null)
		{
			this.addDeleteTrackProperties = new ArrayList<>();
		}
		addDeleteTrackProperties.add(propertyRef);
	}

	@Override
	public List<String> getAddDeleteTrackProperties() {
		return this.addDeleteTrackProperties;
	}

	@Override
	public boolean isListNode() {
		return false;
	}
	@Override
	public void addPrivilege(String privilegeName, String uniqueId)
	{
		if(privileges == null)
		{
			privileges = new ArrayList<>();
		}
		privileges.add(new PrivilegeNode(privilegeName, uniqueId));
	}
	@Override
	public List<PrivilegeNode> getPrivileges()
	{
		return this.privileges;
	}

	@Override
	public void markHasCircumstanced() 
	{
		this.isCircumstanced = true;		
	}

	@Override
	public boolean isCircumstanced() 
	{
		return this.isCircumstanced;
	}

	@Override
	public void addReportDefinitionNode(String rdName, String rdClass, Set<String> properties, Map<String, Object> propertiesMap, String uniqueId, Map<String, Object> rdInfo) 
	{
		if(rdNodes == null)
		{
			rdNodes = new ArrayList<>();
		}
		rdNodes.add(new ReportDefinitionNode(rdName, rdClass, properties, propertiesMap, uniqueId, rdInfo));
	}

	@Override
	public List<ReportDefinitionNode> getRDNodes() 
	{
		return rdNodes;
	}

	@Override
	public void addClipboardPageNode(String pageName, Set<String> properties, Map<String, Object> propertiesMap, String uniqueId, Map<String, Object> pageInfo) 
	{
		if(cpNodes == null)
		{
			cpNodes = new ArrayList<>();
		}
		cpNodes.add(new ClipboardPageNode(pageName, properties, propertiesMap, uniqueId, pageInfo));
	}
	
	@Override
	public void addNavigationNode(String navName, String navEntryHandle, String uniqueID, Map<String, Boolean> options) 
	{	
		if(this.navNodes==null)
		{
			this.navNodes = new ArrayList<>();
		}
		this.navNodes.add(new NavigationPageNode(navName, navEntryHandle, uniqueID, options));
		
	}
	
	@Override
	public List<ClipboardPageNode> getClipboardPageNodes() 
	{
		return cpNodes;
	}

	@Override
	public void addActionString(String actionString, String uniqueId) {
		if(this.actionNodes == null)
		{
			this.actionNodes = new ArrayList<>();
		}
		this.actionNodes.add(new ActionNode(actionString, uniqueId));
		
	}

	@Override
	public List<ActionNode> getActionNodes() {
		return this.actionNodes;
	}

	@Override
	public List<NavigationPageNode> getNavigationNode() 
	{
		return this.navNodes;
	}

	@Override
	public void addDataSource(String dataSource) {
		if(this.dataSourceNodes == null)
		{
			this.dataSourceNodes = new ArrayList<>();
		}
		this.dataSourceNodes.add(dataSource);
	}

	@Override
	public List<String> getDataSources() {
		return this.dataSourceNodes;
	}

	@Override
	public void addDynamicValue(String key, String value, boolean isConstant) {
		if(this.dynamicValues == null)
		{
			this.dynamicValues = new ArrayList<>();
		}
		this.dynamicValues.add(new DynamicValueNode(key, value, isConstant));
	}

	@Override
	public List<DynamicValueNode> getDynamicValues() {
		return this.dynamicValues;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(" ");
		if (secIncList != null)
		{
			for(SectionIncludeNode sectionNode : secIncList)
			{
				builder.append(" Section : "+ sectionNode.getSectionName());
				builder.append(" Inlude info : "+ sectionNode.getSectionIncludeInfo());
			}
		}
		return builder.toString();		
	}
}
