package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;

import java.util.function.Supplier;

/**
 * Fan-out point for declarative events: listeners are registered here and each note method mirrors
 * the DeclarativeReporter method of the same name.
 */
public interface DeclarativeReporterListener
{
  /**
   * Adds a reporter that will receive the events noted through this listener.
   */
  public void addDeclarativeEventListener(DeclarativeReporter deeplDeclarativeEventListener);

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
   * Same event as DeclarativeReporter.noteAutoChainCheck; here the first argument is named
   * propertyName rather than key.
   */
  public void noteAutoChainCheck(String propertyName,
                                 String when,
                                 Supplier<String> description,
                                 String... extraTrackingDetails);

  /**
   * 
   * @param propertyName
   * @param rule
   * @param description
   * @param extraTrackingDetails
   */
  public void noteAutoChainPerformed(String propertyName,
                                     AtomicChangeReference rule,
                                     Supplier<String> description,
                                     String... extraTrackingDetails);

  /**
   * 
   * @param pass
   * @param pageId
   * @param description
   * @param extraTrackingDetails
   */
  public void noteForwardChainRuleExecutionBegin(int pass,
                                                 String pageId,
                                                 Supplier<String> description,
                                                 String... extraTrackingDetails);

  /**
   * 
   * @param pass
   * @param pageId
   * @param whenInput
   * @param extraTrackingDetails
   */
  public void noteForwardChainRuleExecutionDone(int pass,
                                                String pageId,
                                                VariableChange whenInput,
                                                String... extraTrackingDetails);

  /**
   * Based on Pass, RefString, description extra tracking details record backward provide
   * notification for whether backward rule has been executed or not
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
   * @param indexClass index key class.
   * @param indexKey created index key.
   * @param description
   * @param extraTrackingDetails
   */
  public void noteIndexWrite(IndexDefinition indexDefinition,
                             String indexClass,
                             String indexKey,
                             Supplier<String> description,
                             String... extraTrackingDetails);

  /**
   * Note when Declarative Index rule has performed DELETE operation.
   * 
   * @param indexDefinition index definition,
   * @param deleteClass index key class.
   * @param indexKey index key.
   * @param description
   * @param extraTrackingDetails
   */
  public void noteIndexDelete(IndexDefinition indexDefinition,
                              String deleteClass,
                              String indexKey,
                              Supplier<String> description,
                              String... extraTrackingDetails);

  /**
   * 
   * @param triggerRef
   * @param triggerAction
   * @param triggerPage
   * @param triggerClass
   * @param description
   * @param extraTrackingDetails
   */
  public void noteTriggerExecuted(String triggerRef,
                                  String triggerAction,
                                  String triggerPage,
                                  String triggerClass,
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
                             String... extraTrackingDetails);

}
