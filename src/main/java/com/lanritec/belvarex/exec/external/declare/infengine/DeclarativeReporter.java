package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;

import java.util.function.Supplier;

/**
 * Reporter for collecting events from Declarative Processing.
 */
public interface DeclarativeReporter
{
  /**
   * Records that a property change was requested.
   * 
   * Should only be used when tracking is enabled (e.g. to avoid the overhead of generating the
   * message).
   */
  public void notePropertyChange(String propertyName,
                                 String when,
                                 Supplier<String> description,
                                 String... extraTrackingDetails);

  /**
   * Notes that some property change is covered by the rules with the specified property reference.
   * 
   * @param propertyReference
   * @param description
   * @param extraTrackingDetails
   */
  void notePropertyChangeMayTrack(String propertyReference,
                                  String when,
                                  Supplier<String> description,
                                  String... extraTrackingDetails);

  /**
   * Note if a specific property has been tracked in the Declarative Framework/Atomic change.
   * 
   * @param propertyName
   * @param rule
   * @param description
   * @param extraTrackingDetails
   */
  public void notePropertyChangeTracked(String propertyName,
                                        AtomicChangeReference rule,
                                        Supplier<String> description,
                                        String... extraTrackingDetails);

  /**
   * @param description
   * @param extraTrackingDetails
   */
  public void notePropertyChangeTracked(Supplier<String> description,
                                        AtomicChangeReference rule,
                                        Supplier<String> description1,
                                        String... extraTrackingDetails);
  /**
   * Note auto populate call chain check.
   * 
   * @param aPropertyName
   * @param className
   * @param description
   * @param extraTrackingDetails
   */
  public void noteAutoChainCheck(String aPropertyName,
                                 String className,
                                 Supplier<String> description,
                                 String... extraTrackingDetails);

  /**
   * Note auto populate call chain performed.
   * 
   * @param aPropertyName
   * @param aChangeRef
   * @param description
   * @param extraTrackingDetails
   */
  public void noteAutoChainPerformed(String aPropertyName,
                                     AtomicChangeReference aChangeRef,
                                     Supplier<String> description,
                                     String... extraTrackingDetails);

  /**
   * Note that a round of forward chaining was started.
   * 
   * @param pass pass through the forward chaining.
   * @param triggerContextReference context reference of the targeted page.
   * @param ruleName rule name that triggers forward chaining.
   * @param extraTrackingDetails
   */
  public void noteForwardChainRuleExecutionBegin(int pass,
                                                 String triggerContextReference,
                                                 Supplier<String> ruleName,
                                                 String... extraTrackingDetails);

  /**
   * Note that a round of forward chaining has been finished.
   * 
   * @param pass pass through the forward chaining.
   * @param contextReference context reference of the targeted page.
   * @param variableReference variable reference to the accessor rule that triggered forward
   *          chaining.
   * @param extraTrackingDetails
   */
  public void noteForwardChainRuleExecutionDone(int pass,
                                                String contextReference,
                                                VariableChange variableReference,
                                                String[] extraTrackingDetails);

  /**
   * Note if backward chaining rule has been executed.
   * 
   * @param pass
   * @param refString
   * @param description
   * @param extraTrackingDetails
   */
  public void noteBackwardChainRuleExecuted(int pass,
                                            String refString,
                                            Supplier<String> description,
                                            String... extraTrackingDetails);

  /**
   * Note when Declarative Index rule has performed INDEX operation.
   * 
   * @param indexDefinition index definition
   * @param theClass class definition
   * @param indexKey created index key.
   * @param description
   * @param extraTrackingDetails
   */
  public void noteIndexWrite(IndexDefinition indexDefinition,
                             String theClass,
                             String indexKey,
                             Supplier<String> description,
                             String... extraTrackingDetails);

  /**
   * Note when Declarative Index rule has performed DELETE operation.
   * 
   * @param indexDefinition index definition,
   * @param theClass index key class.
   * @param indexKey created index key.
   * @param description
   * @param extraTrackingDetails
   */
  public void noteIndexDelete(IndexDefinition indexDefinition,
                              String theClass,
                              String indexKey,
                              Supplier<String> description,
                              String... extraTrackingDetails);

  /**
   * To note the trigger rule that has been executed.
   * 
   * @param triggerRuleName trigger rule that is being executed.
   * @param triggerContextReference trigger context reference
   * @param triggerContextClass trigger context class
   * @param triggerActionType type of action
   * @param description
   * @param extraTrackingDetails
   */
  public void noteTriggerExecuted(String triggerRuleName,
                                  String triggerContextReference,
                                  String triggerContextClass,
                                  String triggerActionType,
                                  Supplier<String> description,
                                  String... extraTrackingDetails);

  /**
   * Generic event - saving a page.
   * 
   * @param contextClass
   * @param reference
   * @param saveReason
   * @param description
   * @param extraTrackingDetails
   */
  public void notePageSave(String contextClass,
                           String reference,
                           String saveReason,
                           Supplier<String> description,
                           String... extraTrackingDetails);

  /**
   * Generic event - deleting a page.
   * 
   * @param contextClass
   * @param reference
   * @param deleteReason
   * @param description
   * @param extraTrackingDetails
   */
  public void notePageDelete(String contextClass,
                             String reference,
                             String deleteReason,
                             Supplier<String> description,
                             String[] extraTrackingDetails);

}
