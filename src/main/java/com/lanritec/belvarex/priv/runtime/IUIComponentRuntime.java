/*
 * Declares the runtime that UI component code calls for component processing, templating status,
 * child reference paths, property change tracking, When evaluation, key references and tokens, and
 * script capture. It also hands out collaborators such as StreamBuilderToolKit,
 * IAutoStreamRuntime, PublicAPI, IScriptLoader, IExpressionEvaluator, IRuntimeContextTree and
 * LogHelper. Templating status travels as one char, drawn from the TEMPLATE_STATUS constants,
 * through setTemplatingUIStatus, resetTemplatingUIStatus, getTemplatingUIStatus and
 * forceTemplateStatus. Begin and end calls come in name pairs: beginProcess with finishProcess or
 * abortProcess, beginPage with endPage, beginWhen with endWhen, beginGadgetInclude with
 * endGadgetInclude, and beginNonTemplateComponent with endNonTemplateComponent.
 */
package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.IExpressionEvaluator;
import com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree;
import com.lanritec.belvarex.priv.runtime.ui.IScriptLoader;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Applies to every member, including the raw Map parameters of beginPage and beginWhen, which
 * would otherwise raise rawtypes warnings.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public interface IUIComponentRuntime {

    // VERSION comes from a method call, unlike the literal constants below, so it is not a
    // compile-time constant; it is computed once, when the interface is initialized.
    public static final String VERSION = ModuleVersion.register("$Id: IUIComponentRuntime.java 203715 2016-07-15 09:35:05Z AlexMorgan $");

    // Interface fields are implicitly public, static and final, so these chars are public even
    // without the modifier. As compile-time constants they can serve as switch labels and are
    // copied into callers when those are compiled, so changing a value means rebuilding the
    // callers.
    static final char TEMPLATE_STATUS_NO = 'N';
    static final char TEMPLATE_STATUS_YES = 'Y';
    static final char TEMPLATE_STATUS_AUTO = 'A';
    static final char TEMPLATE_STATUS_NONE = '0';

    // Literal String constants are likewise inlined into each caller at compile time.
    public static final String UI_TEMPLATING_STATUS = "UITemplatingStatus";
    public static final String UI_TEMPLATING_SCRIPT_LOAD = "UITemplatingScriptLoad";
    public static final String PY_INSTANCEID = "pyInstanceID";
    public static final String IS_USING_PAGE_PROP_REF = "isUsingPagePRef";

    /**
     * @return StreamBuilderToolKit
     */
    StreamBuilderToolKit getStreamTools();

    /**
     * @return IAutoStreamRuntime
     */
    IAutoStreamRuntime getAutoRuntime();

    /**
     * @param component
     * @return String description
     */
    String beginProcess(IUIComponent component);

    /**
     * @param component
     */
    void finishProcess(IUIComponent component);

    /**
     * @param component
     */
    void abortProcess(IUIComponent component);

    void insertComponentPlaceholderPage();

    /**
     * @param componentPageName
     */
    void insertComponentPlaceholderPage(String componentPageName);

    /**
     * @return String componentRelativePath
     */
    String getComponentRelativePath();
    
    /**
     * @return String componentRelativePath
     */
    String getComponentRelativePath(boolean walkAllParentSteps);

    /**
     * @return boolean
     */
    boolean isTemplatingUIEnabled();

    /**
     * @param newStatus
     * @return char
     */
    char setTemplatingUIStatus(char newStatus);

    /**
     * @param oldStatus
     */
    void resetTemplatingUIStatus(char oldStatus);

    /**
     * @return char
     */
    char getTemplatingUIStatus();
    
    /**
     * @param pageName
     * @return boolean
     */
    public boolean isPlaceHolderPresentForSection(String pageName);

    /**
     * @return int
     */
    int getCurrentChildIndex();

    void initRootPathWrapper();

    /**
     * @param childRefPageName
     * @param pageIndex
     * @return boolean
     */
    boolean updateChildRefPath(String childRefPageName, int pageIndex);

    /**
     * @return boolean
     */
    boolean isComponentRendered();

    /**
     * @return PublicAPI
     */
    PublicAPI getTools();

    void beginNonTemplateComponent();

    void endNonTemplateComponent();

    /**
     * @return boolean
     */
    boolean isTemplateRendering();

    /**
     * @param compType
     * @return IUIComponent
     */
    IUIComponent getUIComponentInstance(IUIComponent.ComponentType compType);

    /**
     * @return IUIComponent
     */
    IUIComponent getUIComponentInstance();

    /**
     * @return boolean
     */
    boolean isParentNonTemplate();

    /**
     * @param tools
     */
    void setStreamTools(Object tools);

    /**
     * @return String metaDataJSONString
     */
    public String getMetadataTreeAsJson();
    
    /**
     * @return String metaDataJSONString
     */
    public String getTruthTableAsJson();
    
    /**
     * @return IUIComponentMetadata
     */
    public IUIComponentMetadata createMetadata();
    
    /**
     * This method inserts scripts of UI templating into current stream pointer page
     */
    public void insertTemplateScripts();
    
    /**
     * Forcefully sets the value provided as current context's templating status
     * @param status
     */
    public void forceTemplateStatus(char status);
    
    /**
     * Directly loads the JS, in testing mode
     */
    public void enableImmediateScriptLoad();
    
    /**
     * Pauses streaming to the CLIPBOARD
     */
    public void pauseStream();
    
    /**
     * Allows the streaming to go forward & adds the paused existing data as well
     */
    public void resumeStream();
    
    /**
     * @return IScriptLoader
     */
    public IScriptLoader getScriptLoader();
    
    public LogHelper getLogger();
    
    /**
     * change the capturing method to <insert></insert> style 
     */
    public void enableScriptCapturing();
    
    /**
     * change the capturing method to <script></script> style
     */
    public void disableScriptCapturing();
    
    /**
     * <script></script> or <insert> </insert>
     * @return true if script capturing is enabled
     */
    public boolean isScriptCapturingEnabled();
    
    public void emitHtmlFragment(String htmlFragment);
    
    public boolean isServerWhenEnabled();
    
    public void setServerWhenEnabled(boolean enable);
    
    public void addWhenTruthTable(String componentName, JsonObject truthTable);
    
    public JsonObject getTruthTableAsJsonObject();
    
    public String beginPage(Map pageProps);
    
    public void endPage();

    public void addProperty(String expr);

    // isFieldValue is a boxed Boolean, so null is an allowed argument, and a call with only two
    // Strings selects the overload below instead.
    public String changeTrackProperty(String property, String expr, Boolean isFieldValue);

    public String changeTrackProperty(String property, String expr);

    public String getRepeatingReference(String expr, String condition, Boolean isName);
    
    // These overloads share a String first argument and a trailing list, and the middle arguments
    // choose among them: two ints pick this one, an int[] or String[] picks an array form, and a
    // single int picks the rowIndex form. A bare null in the middle is ambiguous between the int[]
    // and String[] forms and will not compile without a cast.
    public void changeTrackProperties(String expr, int gridIndex, int rowIndex, List<String> properties);
    
    public void changeTrackProperties(String context, int[] indices, List<String> properties);
    
    // For a List argument, or a bare null, the compiler picks this overload over the Collection
    // one below because List is more specific; a Set or other Collection goes to the next
    // overload.
    public void changeTrackProperties(String context, List<String> properties);
    
    public void changeTrackProperties(String context, Collection<String> properties);
    
    public void changeTrackProperties(String context, int rowIndex, List<String> properties);
    
    public void changeTrackProperties(String context, String[] index, List<String> properties);
    
    // Unlike the two changeTrackProperty forms above, which return a String, this single-argument
    // form returns nothing.
    public void changeTrackProperty(String expr);
    
    public void beginWhen(Map props,IUIComponent component);
        	
	public void endWhen();
    
    // Takes a When rule name plus left, operator and right strings, while evaluateWhen below takes
    // a PegaStreamAPI, a component name and an inherited boolean result.
    public boolean handleEvaluateWhen(String whenRuleName, String left, String operator,
            String right);
    
    /**
     * @return IExpressionEvaluator
     */
    IExpressionEvaluator getExpressionEvaluator();

    public IRuntimeContextTree getRuntimeContextTree();

    @SuppressWarnings("unchecked")
	public boolean evaluateWhen(PegaStreamAPI streamAPI, String componentName, String whenName, boolean inheritedConditionResult);
    
    public void resetServerWhenEnabled(boolean serverWhenEnabled);
    
    public String generateActionToken(String instanceID);

    public String generateActionTokenForPage();

    public String generateActionTokenForStepPage();
    
    // These ten String-to-String methods match IUIComponentUtils by name and parameter types, but
    // this interface does not extend it, so the two are separate contracts that one method can
    // satisfy together.
    public String generateParentsKeyReference(String expr);
    
    public String generateTopKeyReference(String expr);

    public String generatePrimaryKeyReference(String expr);
    
    public String generateParentsKeyToken(String text);

    public String generateTopKeyToken(String text);

    public String generatePrimaryKeyToken(String text);

    public String replaceParentsKeyToken(String text);
    
    public String resolveTokensInString(String text);
    
    public String getResolvedRefernce(String token);
    
    public String generateTokensForString(String text);
    
    public boolean rollback(String metaDatagroup);
    
    public boolean isHarnessTemplatized();
    
    public void addSectionReference(String sectionName, String reference, boolean isProxySection);
    
    public void addNonTemplateReference(String reference);
    
    public void emitAll();
    
    public boolean isMetaDataEmpty();
    
    public String generateUniqueId();

    public void beginGadgetInclude();

    public void endGadgetInclude();

}
