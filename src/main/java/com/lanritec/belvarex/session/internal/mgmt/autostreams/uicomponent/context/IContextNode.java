/*
 * Contract for a node in a tree of render contexts. Each node gathers properties, subscriptions,
 * when conditions, data sources, page and report references and child nodes through paired add and
 * get methods, and it carries flags that callers read back later. canProcess lets an
 * implementation gate processing, as VisibleWhenContextNode does by evaluating its compiled when.
 * isListNode lets ListContextNode identify itself.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IContextNode
{
	public static final String VERSION = ModuleVersion.register("$Id$");

    boolean canProcess();
	
	void addProperty(String propertyName );
	
	List<String> getProperties();
	
	/**
	 * The byte type lines up with the byte mode stored by LocalizedNode.
	 */
	void addLocalizedProperty(String propName, String fieldName, byte type);
	
	List<LocalizedNode> getLocalizedList();
	
	void addErrors(String property, String errorMessage);
	
	List<ErrorNode> getErrorList();
	
    void addSubscriptionId(String propertyName, String subscriptionId );
    
    void addSubscriptionId(String propertyName, String subscriptionId, String event,
			String field);
    
    void addSubscriptionId(String propertyName, String subscriptionId, List<String> triggerList, String onChangeWhen);
    
    List<SubscriptionNode> getSubscriptionList();
    
    void addWhen(String evaluateWhen, String whenId);

    /**
     * Arguments follow the order of WhenNode's four-argument constructor; the two-argument form
     * matches a WhenNode with no section id.
     */
    void addWhen(String evaluateWhen, String whenId, String sectionId, boolean expandOnLoad);
    
    List<WhenNode> getWhens();
    
    void addDatapageNode(String dataPageName, Set<String>fields, Map<String,Object> parameters,
            String datapageHash, Map<String,String> config);
    
    List<DatapageNode> getDatapageNodes();

	/**
	 * getContextNodes is the matching read side, which is how nodes nest into a tree.
	 */
	void addContextNode(IContextNode contextNode);
	
	List<IContextNode> getContextNodes();
	
	/**
	 * markAsDynamic and markAsHeterogenousContext are one-way: the interface offers no method that
	 * clears either flag.
	 */
	void markAsDynamic();

	void markAsHeterogenousContext();
	
	boolean isHeterogenousContext();
	
	boolean isDynamic();
    
    /**
     * Parameters match SectionIncludeNode's three-argument constructor.
     */
    void addSectionIncludeNode(String uniqueId,String sectionName, Map<String, Object>secIncInfo);
    
    List<SectionIncludeNode> getSectionIncludes();
    
    void addPropertyDefaultValue(String propName, String fieldName);
    
    List<PropertyDefaultNode> getPropertyDefaultValues();
    
    void addChangeTrackProperty(String propName);
    
    void addToAddDeleteTrackProperty(String propName);
    
    List<String> getChangeTrackProperties();
    
    List<String> getAddDeleteTrackProperties();
    
    boolean isListNode();
    
    void addPrivilege(String propName, String fieldName);
    
    List<PrivilegeNode> getPrivileges();
    
    /**
     * Also one-way; isCircumstanced reads it back.
     */
    void markHasCircumstanced();
    
    boolean isCircumstanced();
    
    public void addReportDefinitionNode(String reportName, String className, Set<String> fields, 
    		Map<String, Object> parameters, String uniqueId, Map<String, Object> reportInfo);
    
    public List<ReportDefinitionNode> getRDNodes();
    
    void addClipboardPageNode(String pageName, Set<String>fields, Map<String,Object> parameters,
            String pageHash, Map<String,Object> config);
    
    public List<ClipboardPageNode> getClipboardPageNodes();
    
    
    void addActionString(String propName, String field);
    
    List<ActionNode> getActionNodes();
    
    void addParameterPage(String pageName);
    
    List<String> getParamPage();
    
    List<String> getDataSources();
    
    void addDataSource(String datasourceName);
    
    void addDynamicValue(String propName, String fieldName, boolean isObj);
    
    List<DynamicValueNode> getDynamicValues();
    
    void addNavigationNode(String propName, String navEntryHandle, String uniqueId, Map<String,Boolean> navigationInfo);
    
    List<NavigationPageNode> getNavigationNode();
}
