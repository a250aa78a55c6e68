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
  void evaluateFirstMatchInParents(String aRootClass, String aRootPage);
  boolean findAndRecordCircumstanceSimilarityConflicts(PegaAPI pegasus, ClipboardPage ruleForLock);
  String getExpressionKey(String className, String ruleSet, String circumstance);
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
  ClipboardPage getTrackingInfoForTargetProperty(String className, String targetProperty, String targetCircumstance);
  
  void getTerminalExpressionProperties(ClipboardPage pg, String className, boolean getReadOnly, boolean getReadWrite);
  void describeDeclarativeNetworks(ClipboardPage contextPage, String className, String earlyPropertyName, boolean executionDetails);
  void describeDeclarativeNetwork(ClipboardPage contextPage, String className, String propertyName, boolean recurse);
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
   * @param message
   * @param aClass  The class of the page the property belongs to
   * @param aCircumstance A circumstance, if relevant
   * @param p
   */
  void addConstraintMessage(ClipboardProperty p, String message, String aClass, String aCircumstance);
  

  /**
   * Add a validation message to the supplied page. 
   * @param message
   * @param aClass  The class of the page the property belongs to
   * @param aCircumstance A circumstance, if relevant
   * @param p
   */
  void addConstraintMessage(ClipboardPage p, String message, String aClass, String aCircumstance);

  
  /**
   * Keyed add validation message
   */
  void addConstraintMessageWithKey(ClipboardProperty p, String message, String aClass, String aCircumstance, String aKey);
    
  /**
   * Keyed add validation message
   */
  void addConstraintMessageWithKey(ClipboardPage p, String message, String aClass, String aCircumstance, String aKey);
  
  /**
   * Removes the validation message from the supplied property
   * @param message
   * @param aClass  The class of the page the property belongs to
   * @param aCircumstance A circumstance, if relevant
   * @param p
   */
  void removeConstraintMessage(ClipboardProperty p, String message, String aClass, String aCircumstance);
  
  /**
   * Removes the validation message from the supplied Page
   * @param message
   * @param aClass  The class of the page the property belongs to
   * @param aCircumstance A circumstance, if relevant
   * @param p
   */
  void removeConstraintMessage(ClipboardPage p, String message, String aClass, String aCircumstance);
  
  /**
   * Removes the matching constraint messages from all circumstances not
   * present in the supplied array.
   * 
   * @param p ClipboardProperty
   * @param msg String constraint message (exactly what is displayed)
   * @param props Array of circumstance strings
   * @param aClass String class name where the constraint was defined
   * @param aKey String
   */
  void removeConstraintMessageForOtherCircumstances(ClipboardProperty p, String msg, String[] props, String aClass, String aKey);
  
  /**
   * Removes the matching constraint messages from all circumstances not
   * present in the supplied array.
   * 
   * @param p ClipboardPage
   * @param msg String constraint message (exactly what is displayed)
   * @param props Array of circumstance strings
   * @param aClass String class name where the constraint was defined
   * @param aKey String
   */
  void removeConstraintMessageForOtherCircumstances(ClipboardPage p, String msg, String[] props, String aClass, String aKey);

  
  String path2EntryHandle(ClipboardPage aPage, String aPath);
  
  /**
   * Return the value of the target property, formatted as a String.
   * 
   * @param csrc Clipboard Property to target.
   * @return The property's value as a String.
   */
  String getTargetPropertyValue(ClipboardProperty csrc);
  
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
  
  void noteClassChange(String aClass);
  /**
   * Overloads let callers name the changed property and force a change; the shortest form sets
   * neither.
   */
  void noteClassChange(String aClass, String propertyName, boolean isForced);
  void noteClassChange(String aClass, boolean isForced);
  DeclarativeMetadataUtil getDeclarativeMetadataUtil();
  
  DeclareTriggerStateManager getDeclareTriggerStateManager();
}
