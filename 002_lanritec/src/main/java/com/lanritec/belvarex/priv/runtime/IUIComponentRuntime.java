/*
 * Declares the runtime that drives UI component rendering. It covers template status, change
 * tracking of properties, when evaluation, key tokens, script capture and metadata export. Many
 * methods come in pairs that bracket work: beginProcess with finishProcess or abortProcess,
 * beginPage/endPage, beginWhen/endWhen, beginNonTemplateComponent/endNonTemplateComponent,
 * beginGadgetInclude/endGadgetInclude, and pauseStream/resumeStream. Status setters such as
 * setTemplatingUIStatus return a value of the type their reset counterparts accept, so a caller
 * can keep the old value and hand it back.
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

public interface IUIComponentRuntime 
{
  public static final String     VERSION =  ModuleVersion.register(
    "$Id: IUIComponentRuntime.java 0 2019-10-10 14:59:49Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  /**
   * Four char codes used by setTemplatingUIStatus, resetTemplatingUIStatus, getTemplatingUIStatus
   * and forceTemplateStatus; TEMPLATE_STATUS_NONE is the digit '0', not the NUL character.
   */
  public static final char TEMPLATE_STATUS_NO = 'N';
  public static final char TEMPLATE_STATUS_YES = 'Y';
  public static final char TEMPLATE_STATUS_AUTO = 'A';
  public static final char TEMPLATE_STATUS_NONE = '0';
  public static final String UI_TEMPLATING_STATUS = "UITemplatingStatus";
  public static final String UI_TEMPLATING_SCRIPT_LOAD = "UITemplatingScriptLoad";
  public static final String PY_INSTANCEID = "pyInstanceID";
  public static final String IS_USING_PAGE_PROP_REF = "isUsingPagePRef";

  StreamBuilderToolKit getStreamTools();

  IAutoStreamRuntime getAutoRuntime();
  
  /**
   * Takes the same IUIComponent that is later passed to finishProcess on success or to
   * abortProcess on failure.
   */
  public String beginProcess(IUIComponent component);
  
  public void finishProcess(IUIComponent component);
  
  public void abortProcess(IUIComponent component);

  public void insertComponentPlaceholderPage();

  public void insertComponentPlaceholderPage(String path);

  public String getComponentRelativePath();
  
  public String getComponentRelativePath(boolean isMultiRecord);

  public boolean isTemplatingUIEnabled();
  
  /**
   * Returns a char of the same kind that resetTemplatingUIStatus takes, so the returned value can
   * be kept and passed back later.
   */
  public char setTemplatingUIStatus(char status);

  public void resetTemplatingUIStatus(char status);

  public char getTemplatingUIStatus();
	
  public boolean isPlaceHolderPresentForSection(String referenceName);

  public int getCurrentChildIndex();

  public void initRootPathWrapper();

  public boolean updateChildRefPath(String uniqueID, int index);

  public boolean isComponentRendered();

  public PublicAPI getTools();

  public void beginNonTemplateComponent();
  public void endNonTemplateComponent();
  
  public boolean isTemplateRendering();

  public IUIComponent getUIComponentInstance(IUIComponent.ComponentType type);
  
  public IUIComponent getUIComponentInstance();

  public boolean isParentNonTemplate();

  /**
   * Takes any Object, while getStreamTools returns a StreamBuilderToolKit, so the compiler does
   * not check that the two types match.
   */
  public void setStreamTools(Object streamTools);

  public String getMetadataTreeAsJson();

  public String getTruthTableAsJson();

  public IUIComponentMetadata createMetadata();

  public void insertTemplateScripts();

  public void forceTemplateStatus(char templateStatus);

  public void enableImmediateScriptLoad();

  public void pauseStream();

  public void resumeStream();

  public IScriptLoader getScriptLoader();
  
  public LogHelper getLogger();
  
  public void enableScriptCapturing();
  
  public void disableScriptCapturing();

  public boolean isScriptCapturingEnabled();

  public void addWhenTruthTable(String whenName, JsonObject truthtable);

  public JsonObject getTruthTableAsJsonObject();

  /**
   * Takes a raw Map, so key and value types are not checked at compile time; close with endPage.
   */
  public String beginPage(Map pageParams);
  
  public void endPage();

  public void addProperty(String propertyName);

  /**
     * @param propertyPath - Property path
     * @param propertyReference - Property reference
     * @param parentExpressionPresent - Expression present in a parent component
     * @return String expression value
  */
  public String changeTrackProperty(String propertyPath, String propertyReference, Boolean parentExpressionPresent);

  /**
   * @param propertyPath - Property path
   * @param propertyReference - Property reference
   * @return String expression value
   */
 public String changeTrackProperty(String propertyPath, String propertyReference);

   /**
    * @param propertyPath - Property path
    * @param propertyReference - Property reference
    * @param parentExpression - Whether parent has an expression
    * @return String Reference property
    */
  public String getRepeatingReference(String propertyPath, String propertyReference, Boolean parentExpression);

  /**
   * The overloads differ only in how indexes are chosen: a start/stop range, an int array, one int
   * index, string hints, or none. A List argument picks the List overload over the Collection
   * overload because Java chooses the more specific type.
   */
  public void changeTrackProperties(String propertyPath, int start, int stop, List<String> propertyList);

  public void changeTrackProperties(String propertyPath, int[] indexArray, List<String> propertyList);

  public void changeTrackProperties(String propertyPath, List<String> propertyList);

  public void changeTrackProperties(String propertyPath, Collection<String> propertyList);

  public void changeTrackProperties(String propertyPath, int index, List<String> propertyList);

  public void changeTrackProperties(String propertyPath, String[] propertyHints, List<String> propertyList);

  /**
   * Unlike the two- and three-argument changeTrackProperty overloads, which return a String, this
   * one returns nothing.
   */
  public void changeTrackProperty(String propertyPath);

  public void beginWhen(Map whenParams, IUIComponent component);

  public void endWhen();

  public boolean handleEvaluateWhen(String property, String expression, String whenRefName, String compareValue);

  public IExpressionEvaluator getExpressionEvaluator();

  public IRuntimeContextTree getRuntimeContextTree();

  /**
   * This is the only method here that takes the PegaStreamAPI stream explicitly.
   */
  public boolean evaluateWhen(PegaStreamAPI stream, String whenName, String value, boolean negated);

  public boolean isHarnessTemplatized();
  
  public void emitHtmlFragment(String fragment);

  public boolean isServerWhenEnabled();

  /**
   * resetServerWhenEnabled takes a status value and is the counterpart of this setter.
   */
  public void setServerWhenEnabled(boolean enabled);

  public void resetServerWhenEnabled(boolean status);

  public String generateActionToken(String primaryKey);

  public String generateActionTokenForPage();

  public String generateActionTokenForStepPage();

  /**
   * This method and the nine after it match, one for one, the ten key methods of
   * IUIComponentUtils, including the getResolvedRefernce spelling.
   */
  public String generateParentsKeyReference(String key);
  
  public String generateTopKeyReference(String key);
 
  public String generatePrimaryKeyReference(String key);

  public String generateParentsKeyToken(String key);
  
  public String generateTopKeyToken(String key);

  public String generatePrimaryKeyToken(String key);

  public String replaceParentsKeyToken(String key);

  public String resolveTokensInString(String key);

  public String getResolvedRefernce(String key);

  public String generateTokensForString(String key);

  public boolean rollback(String javaScript);
    
  public void addSectionReference(String sectionName, String pageName, boolean uses);

  public void addNonTemplateReference(String reference);

  public void emitAll();

  public boolean isMetaDataEmpty();

  public String generateUniqueId();

  public void beginGadgetInclude();

  public void endGadgetInclude();
}
