/*
 * Declares the operations implementations provide over declarative and data pages: expiring
 * definitions, flushing or deleting instances, reading a definition's properties by name,
 * resolving parameterized and decorated names, and building parameter pages. Most methods take a
 * definition or class name and return a flag, string, list or page. No method declares a checked
 * exception, so success or failure is reported through boolean results or unchecked exceptions.
 */
package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * Public interface to declarative pages.
 **/
public interface DeclarativePageUtils
{
    /**
     * Declared without modifiers, yet as an interface field it is public, static and final, set
     * once by passing a fixed Id string to ModuleVersion.register.
     */
    String VERSION = ModuleVersion.register("$Id: DeclarativePageUtils.java 175545 2016-02-11 08:58:56Z RobinHale $");
    
    public boolean expireDeclarativePageDefinition(String clipboardPageName);
    
    public String getDeclarativePageDiagnostics();
    
    public String dump();
    
    /**
     * Two flushPage overloads exist: this one identifies the page by name plus an untyped
     * reference, the next by the ClipboardPage itself.
     */
    public boolean flushPage(String clipboardPageName, Object pageReference);
    
    public boolean flushPage(ClipboardPage clipPage);
    
    public boolean deleteDeclarativePageInstance(String className, ParameterPage parameterPage);
    
    public boolean deleteAllInstancesOfDeclarativePage(String className);
    
    public StringMap getDeclarativePageInformation();
    
    /**
     * Can be called first to decide whether getDPNameFromParameterizedDPName applies to a given
     * name.
     */
    public boolean isParameterizedDPName(String className);
    
    public String getDPNameFromParameterizedDPName(String className);
    
    public List<ClipboardPage> getDeclarePageParameters(String className);
    
    public List<ClipboardPage> getDataPageParametersUsingInsKey(String variableInsKey);
    
    public String getEmbeddedClassOfDeclarePage(String className);    
    
    public String getPageListPropertyNameOfDP(String className);    
    
    public boolean validateParameters(String className, ParameterPage parameters);
    
    public boolean hasDeclarePageDefinition(String parameterizedClassName);
    
    /**
     * The three decorated-name methods all take one name; callers pick between the test, the
     * direct conversion and the conditional conversion.
     */
    public boolean isDecoratedPageName(String parameterizedClassName);
    
    public String getDefNameFromDecoratedName(String parameterizedClassName);
    
    public String getDefNameIfNameIsDecorated(String parameterizedClassName);
    
    public int getDeclarePageScope(String parameterizedClassName);
    
    public boolean removeNodeLevelDP(String clipboardpagename, String nodeid );
    
    /**
     * Unlike the node-id overload, this form selects the entry by parameter page name and a flag
     * saying whether an object was added as a parameter.
     */
    public boolean removeNodeLevelDP(String clipboardpagename, String parampageName, boolean ObjectAddedAsParam );
    
    public boolean isDataPageReadOnly(String definitionName);
    
    /**
     * Builds its result from a thread, a query-parameter map, an existing parameter page and a
     * transform page; whether pparams is updated in place or a new page is returned is up to the
     * implementation.
     */
    public ParameterPage populateParameterPage( PRThread thread, StringMap queryParams, ParameterPage pparams, ClipboardPage transform, boolean invalidateChildren);

	public String getDataPageLabel(String definitionName);
	
	public String getDataPageRuleset(String definitionName);
	
	public String getDataPageMethodStatus(String definitionName);
	
	public boolean isDataSet(String definitionName);

	public boolean isDataPageQueryable(String definitionName);

	public boolean isDataPageSavable(String definitionName);

 	public ClipboardProperty getDataSetQueryInfo(String definitionName);
 	
 	public boolean isRefreshOncePerInteraction(String definitionName);

 	public boolean isDataPageInstanceQueryable(ClipboardPage page);

 	public ClipboardPage findDataPageUsingDecoratedNamedPageParams(String wrapperPagefullName, ParameterPage params);

 	/**
 	 * Reports the structure as one char code, whose values are defined by the implementation.
 	 */
 	public char getDataPageStructure(String name);
}
