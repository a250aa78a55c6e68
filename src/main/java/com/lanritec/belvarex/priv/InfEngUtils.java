package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeMetadataUtil;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclareTriggerStateManager;
import com.lanritec.belvarex.priv.infengine.IDeclarativeReporter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * This is a collection of utility methods that may only be called once the
 * class PegaInfEngUtils has been fully installed.
 * </p>
 * <p>
 * This interface should not be used by code outside the core product.
 * </p>
 * <p>
 * Most methods in this interface are dangerous, as they are intended to be
 * called in a highly narrow range of situations. See PegaInfEngUtils for more
 * information.
 * </p>
 */
public interface InfEngUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: InfEngUtils.java 160502 2015-10-28 09:05:44Z RileyParker $");

  /**
   * Per the type comment, these methods are only valid after PegaInfEngUtils is installed and are
   * meant for narrow internal use.
   */
  void clearDeclarativeCache();
  void disableAutomaticBackwardChaining();
  void evaluateFirstMatchInParents(String aRootClass, String aTargetProperty);
  boolean findAndRecordCircumstanceSimilarityConflicts(PegaAPI aTools, ClipboardPage ruleForLock);
  String getExpressionKey(String className, String aTargetProperty, String aPageContextPath);
  boolean ignoreArithmeticException();

  /**
   * Add each registered declare expression's target property to the target
   * page, with no information about the expression or circumstance added.
   * 
   * @param pg        The page to add property details to
   * @param className The class whose declarative network is to be studied
   */
  void getTargetPropertiesForExpressions(ClipboardPage pg, String className);

  /**
   * Adds the properties that are "trackable" by declare expressions
   * for the given class to the given page.
   * 
   * @param pg        The page details will be added to
   * @param className The class whose declarative network is to be studied
   */  
  void getTrackablePropertiesForExpressions(ClipboardPage pg, String className);
  ClipboardPage getTrackingInfoForTargetProperty(String className, String targetProperty, String aPropertyName);
  
  void getTerminalExpressionProperties(ClipboardPage pg, String className, boolean aIsForward, boolean aNoAncestors);
  void describeDeclarativeNetworks(ClipboardPage contextPage, String className, String earlyPropertyName, boolean aForward);
  void describeDeclarativeNetwork(ClipboardPage contextPage, String className, String aStartReference, boolean aForward);
  boolean validateRuleDeclareExpression(ClipboardPage jpRule, PublicAPI api);
  
  
  /**
   * Raw Collection of dirty items; the element type is not stated here.
   */
  @SuppressWarnings("rawtypes")
  void forwardChain(Collection dirty, PublicAPI api);
  /**
   * Overload with no explicit dirty set; the implementation decides what to process.
   */
  void forwardChain(PublicAPI api);
  String getPrintableRuleType(int type);
  /**
   * The NoTrack suffix means the value is set without being recorded as a change.
   */
  boolean setBooleanNoTrack(ClipboardPage aTargetPage, String aPropertyName, boolean aBoolValue);
  Map getExpressionMetadata(ClipboardPage aPage);

  /**
   * Add a validation message to the supplied property. 
   * @param aSourceId
   * @param aMessage  The class of the page the property belongs to
   * @param aFieldName A circumstance, if relevant
   * @param aProperty
   */
  void addConstraintMessage(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName);
  

  /**
   * Add a validation message to the supplied page. 
   * @param aSourceId
   * @param aMessage  The class of the page the property belongs to
   * @param aFieldName A circumstance, if relevant
   * @param aPage
   */
  void addConstraintMessage(ClipboardPage aPage, String aSourceId, String aMessage, String aFieldName);

  
  /**
   * Keyed add validation message
   */
  void addConstraintMessageWithKey(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName, String aKey);
    
  /**
   * Keyed add validation message
   */
  void addConstraintMessageWithKey(ClipboardPage aPage, String aSourceId, String aMessage, String aFieldName, String aKey);
  
  /**
   * Removes the validation message from the supplied property
   * @param aSourceId
   * @param aMessage  The class of the page the property belongs to
   * @param aFieldName A circumstance, if relevant
   * @param aProperty
   */
  void removeConstraintMessage(ClipboardProperty aProperty, String aSourceId, String aMessage, String aFieldName);
  
  /**
   * Removes the validation message from the supplied Page
   * @param aSourceId
   * @param aMsgDescr  The class of the page the property belongs to
   * @param aFieldName A circumstance, if relevant
   * @param aPage
   */
  void removeConstraintMessage(ClipboardPage aPage, String aSourceId, String aMsgDescr, String aFieldName);
  
  /**
   * Removes the matching constraint messages from all circumstances not
   * present in the supplied array.
   * 
   * @param aProperty ClipboardProperty
   * @param aSourceIdMustStart String constraint message (exactly what is displayed)
   * @param aSourceIdDoesntStart Array of circumstance strings
   * @param aMessage String class name where the constraint was defined
   * @param aFieldName String
   */
  void removeConstraintMessageForOtherCircumstances(ClipboardProperty aProperty, String aSourceIdMustStart, String[] aSourceIdDoesntStart, String aMessage, String aFieldName);
  
  /**
   * Removes the matching constraint messages from all circumstances not
   * present in the supplied array.
   * 
   * @param aPage ClipboardPage
   * @param aSourceIdMustStart String constraint message (exactly what is displayed)
   * @param aSourceIdDoesntStart Array of circumstance strings
   * @param aMsgDescr String class name where the constraint was defined
   * @param aFieldName String
   */
  void removeConstraintMessageForOtherCircumstances(ClipboardPage aPage, String aSourceIdMustStart, String[] aSourceIdDoesntStart, String aMsgDescr, String aFieldName);

  
  String path2EntryHandle(ClipboardPage aPage, String aPath);
  
  /**
   * Return the value of the target property, formatted as a String.
   * 
   * @param aProperty Clipboard Property to target.
   * @return The property's value as a String.
   */
  String getTargetPropertyValue(ClipboardProperty aProperty);
  
  /**
   * <p>
   * Records the current target property
   * for use by methods which may receive just
   * a Page and need to update a specific property.
   * </p>
   * 
   * @param aProperty
   *            The ClipboardProperty to record as the current target.
   */  
  void setCurrentTargetProperty(ClipboardProperty aProperty);
  
  IDeclarativeReporter getReporter();
  boolean runCollectionExpression(ClipboardProperty aProperty);
  String getCollectionExpressionKey(ClipboardProperty aItem);
  
  void noteClassChange(String aParameterName);
  /**
   * Overloads let callers name the changed property and force a change; the shortest form sets
   * neither.
   */
  void noteClassChange(String aParameterName, String tenantId, boolean fromPulse);
  void noteClassChange(String aParameterName, boolean fromPulse);
  DeclarativeMetadataUtil getDeclarativeMetadataUtil();
  
  DeclareTriggerStateManager getDeclareTriggerStateManager();
}
