/*
 * Carries one field being created or removed through the data modeling steps. It holds the wrapped
 * field and property pages, the current and previous translator, the context class and two one-way
 * flags. Translators and PegaFieldContainerHelper receive the container itself, read its state and
 * may replace its property page. create translates, validates and saves in that order,
 * handleRemovalOfProperty deletes or inactivates, and two static helpers time steps in the debug
 * log.
 */
package com.lanritec.platform.datamodeling.manage.fields;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;
import java.time.Instant;

/**
 * The PegaFieldContainer holds a field page and its property (Rule-Obj-Property) page together with the
 * translator that moves data between them. The container is built either from a property page (the field
 * page is then created for the translator's field class) or from a field page (the property page is set
 * when the translator translates the field to a property).
 */
public class PegaFieldContainer implements IPegaFieldContainer {

  /**
   * Registered module version identifier.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Shared by both static timing helpers below.
   */
  private static final LogHelper oLog = new LogHelper(PegaFieldContainer.class);

  private final PublicAPI tools;
  private final String contextClass;
  private final IPegaFieldTranslator translator;
  private final IPegaFieldTranslator prevTranslator;
  private final PegaFieldContainerHelper helper;

  /**
   * The field page is fixed after construction, while the property page may be set later through
   * replacePropertyPage.
   */
  private ClipboardPage fieldPage;
  private ClipboardPage propertyPage;

  /**
   * Both flags only go from false to true; nothing here resets them.
   */
  private boolean customConfig = false;
  private boolean fieldForOverrideClass = false;

  /**
   * Wraps a property page; the field page is created for the class the translator reports.
   *
   * @param aTools system API methods
   * @param contextClass the applies to/source context
   * @param propertyPage the property page to wrap on
   * @param translator the field type
   * @param prevTranslator the field type of the previous field, may be null
   * @param helper the data management operations on the container
   */
  public PegaFieldContainer(PublicAPI aTools, String contextClass, ClipboardPage propertyPage,
                            IPegaFieldTranslator translator, IPegaFieldTranslator prevTranslator,
                            PegaFieldContainerHelper helper) {
    this.tools = aTools;
    this.contextClass = contextClass;
    this.propertyPage = propertyPage;
    this.translator = translator;
    this.prevTranslator = prevTranslator;
    this.helper = helper;
    // Runs last because the translator receives the partly built container and may read the fields
    // set above.
    this.fieldPage = aTools.createPage(translator.objectClassExtension(this), "");
  }

  /**
   * Wraps a field page; the context class is the field's relevant class.
   *
   * @param aTools system API methods
   * @param fieldPage the field page to wrap on
   * @param translator the field type, may be null for an unknown field class
   * @param prevTranslator the field type of the previous field, may be null
   * @param helper the data management operations on the container
   */
  public PegaFieldContainer(PublicAPI aTools, ClipboardPage fieldPage, IPegaFieldTranslator translator,
                            IPegaFieldTranslator prevTranslator, PegaFieldContainerHelper helper) {
    this.tools = aTools;
    this.contextClass = fieldPage.getString("pyRelevantClass");
    // create calls the translator first thing, so it fails on a container built with a null
    // translator.
    this.fieldPage = fieldPage;
    this.translator = translator;
    this.prevTranslator = prevTranslator;
    this.helper = helper;
  }

  @Override
  public ClipboardPage getFieldPage() {
    return fieldPage;
  }

  @Override
  public ClipboardPage getPropertyPage() {
    return propertyPage;
  }

  @Override
  public void replacePropertyPage(ClipboardPage propertyPage) {
    this.propertyPage = propertyPage;
  }

  @Override
  public IPegaFieldTranslator getTranslator() {
    return translator;
  }

  @Override
  public IPegaFieldTranslator getPrevTranslator() {
    return prevTranslator;
  }

  @Override
  public String getContextClass() {
    return contextClass;
  }

  @Override
  public PublicAPI getTools() {
    return tools;
  }

  @Override
  public boolean isCustomConfig() {
    return customConfig;
  }

  @Override
  public void flagFieldAsCustom() {
    customConfig = true;
  }

  @Override
  public boolean isFieldForOverrideClass() {
    return fieldForOverrideClass;
  }

  @Override
  public void flagFieldAsOverrideClass() {
    fieldForOverrideClass = true;
  }

  /**
   * Translates the field page to its property, validates the property and saves it; the post processing
   * runs only once the property is saved.
   */
  @Override
  public void create() {
    translator.translateToProperty(this);
    // Messages that the translation put on the field page stop the creation before any validation
    // or save.
    if (fieldPage.hasMessages()) {
      return;
    }
    // Short-circuit order: availability is checked only once the prefix is valid, and nothing is
    // saved when either check fails.
    if (!helper.validatePrefix(this) || !helper.validateAvailability(this)) {
      return;
    }
    if (helper.createOrUpdateProperty(this)) {
      // Post processing runs only when the helper reports the property as created or updated.
      helper.additionalFieldPostProcessing(this);
    }
  }

  /**
   * Deletes or withdraws the property when the field is defined in the context class; a field inherited
   * from another class has its relevant record inactivated instead. The field is removed from local
   * storage in both cases.
   */
  @Override
  public void handleRemovalOfProperty() {
    if (!helper.attemptDeleteOrWithdrawProperty(this)) {
      helper.inactivateRelevantRecord(this);
    }
    // Removal from local storage runs whichever of the two outcomes above happened.
    helper.deleteFromLocalStorage(this);
  }

  /**
   * Logs the start of a timed step.
   *
   * @param message the step
   * @return the start time, to be passed to {@link #calculateExecutionTime(Instant, String)}
   */
  public static Instant logStartTime(String message) {
    oLog.debug("Start: " + message);
    // The start is taken after the debug line, so the logging time is not counted.
    return Instant.now();
  }

  /**
   * Logs the time a step took since its start.
   *
   * @param start the start time returned by {@link #logStartTime(String)}
   * @param message the step
   */
  public static void calculateExecutionTime(Instant start, String message) {
    // The guard skips building the message when debug is off. For a step named save that started
    // 250 ms ago, the line reads save: 250 ms.
    if (oLog.isDebugEnabled()) {
      oLog.debug(message + ": " + Duration.between(start, Instant.now()).toMillis() + " ms");
    }
  }
}
