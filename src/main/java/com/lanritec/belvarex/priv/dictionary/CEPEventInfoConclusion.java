package com.lanritec.belvarex.priv.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends {@link Conclusion} to get useful information regarding events and events associated with
 * {@link Insight} & {@link DetectedEvent}.
 */
public interface CEPEventInfoConclusion extends Conclusion {
  public final static String VERSION = ModuleVersion.register("$Id: CEPEventInfoConclusion.java 0 2019-10-10 14:59:45Z - $");

  /**
   * Type key that identifies this family of conclusions.
   */
  public static final String sType = "CEPEvents";

  /** Based on the eventType it gets all the actions for the event.
   * @param eventType eventType
   * @param workType workType
   * @return Returns all the action for an event.
   */
   public List<ClipboardPage> getEventTypeActions(String eventType, String workType);
    
  /**
   * Return the active eventTypes.
   *
   * @param timestamp {@link Date}
   *
   * @return Returns all the eventTypes with the same working type as the event.
   */
  public List<String> getActiveEventTypes(Date timestamp);

  /**
   * Return the names of the pyPrimaryPage properties for the event specified.
   *
   * @param eventType eventType string
   * @param timestamp {@link Date}
   *
   * @return Returns active old value properties for an event.
   */
  public Set<String> getActiveEventTypeOldValueProperties(String eventType, Date timestamp);

  /**
   * Gets all the persistence flags for each of the eventType actions.
   * @param eventType eventType
   * @param workType workType
   * @return If action is persisted or not persisted
   */
  public boolean isActionPersisted(String eventType, String workType);

  /**
   * get the pyWorkLabel corresponding to the eventType from the associated EventRule
   * @param eventtype eventType string
   * @param workType workType string
   * @return Returns work label/
   */
  public String getWorkTypeLabel(String eventtype, String workType);

  /**
   * Get the name of the event rule corresponding to the eventType.
   * @param eventType eventType string
   * @param workType workType string
   * @return Returns event rule name.
   */
  public String getEventRuleName(String eventType, String workType);

  /**
   * Gets the debug flag for particular event
   * @param eventType eventType string
   * @param workTye workType string
   * @return Returns If debug is on or off.
   */
  public boolean isDebugOn(String eventType, String workTye);

  /**
   * Get the eventRuleDescription corresponding to the eventType.
   * @param eventType eventType.
   * @param workTye workType
   * @return Returns event rule description.
   */
  public String getEventRuleDescription(String eventType, String workTye);

  /**
   * Retrieve EventRuleConclusion for a specific event. Used when Debug is ON for an event.
   *
   * @param eventType eventType
   * @param workType workType
   * @return Returns ClipboardPage of EventRule object.
   */
  public ClipboardPage getEventTypeReportCondition(String eventType, String workType);
  
  /**
   * Adds an eventRule object to the CEPEventRuleConclusionCache.
   * @param eventRule Copy of the event rule to be added.
   */
  public void addEventRuleToCEPEventRuleConclusionCache(ClipboardPage eventRule);
  
  /**
   * 
   * @return the work type name
   */
  public String getWorkTypeName();

  /**
   * Deprecated accessors below key on the event type alone; the replacements also take a timestamp
   * so only the event types active at that moment are considered.
   */
  @Deprecated
  /**
   * Use {@link #getActiveEventTypeActivities(String eventtype, Date timestamp)} 
   * and {@link #getActiveEventTypes(Date)}} instead
   * The following are provided as convenience to the old API based.
   * A new API can be found which keys on both the role and insight.
   * @param eventType eventType property
   * @return Returns set of events.
   */
  public Set<String> getEventTypeActivities(String eventType);

  /**
   * Names (including the array index) of properties on the EventRule object
   *
   * @param eventType eventType
   *
   * @return pyCustomProperties property
   */
  @Deprecated
  /**
   * Use {@link #getActiveEventTypeNewValueProperties(String eventType, Date timestamp)} and
   * {@link #getActiveEventTypes(Date)} instead. The following are provided as convenience to the old
   * API based. A new API can be found which keys on both the role and insight.
   */
  public Set<String> getEventTypeNewValueProperties(String eventType);

  /**
   * Names (including the array index) of properties on the EventRule object
   *
   * @param eventType eventType
   *
   * @return pyCustomProperties property
   */
  @Deprecated
  public Set<String> getEventTypeOldValueProperties(String eventType);

  /**
   * Names (including the array index) of properties on the EventRule object
   *
   * @return Set of pyCustomProperties property of the event rule
   */
  @Deprecated
  public Set<String> getEventTypes();
    
  /**
   * Return the fully qualified activity names for the eventTypes mentioned.
   * 
   * @param eventType eventType
   * @param timestamp {@link Date}
   * 
   * @return Returns active activities of events.
   */
  public List<String> getActiveEventTypeActivities(String eventType, Date timestamp);
  

  /**
   * Return the names of the properties that are to be copied on the pySecondary page of the
   * DetectedEvent.
   *
   * @param eventType eventType
   * @param timestamp {@link Date}
   *
   * @return Returns set of properties that are mapped to a secondary class on the detected event
   */
  public Set<String> getActiveEventTypeNewValueProperties(String eventType, Date timestamp);

  /**
   * Return the names of the pages that are to be copied on the detectedEvent.
   *
   * @param eventType eventType
   * @param timestamp {@link Date}
   *
   * @return Returns pages names that are mapped on detected event
   */
  public Set<String> getActiveEventTypeSecondaryWorkTypes(String eventType, Date timestamp);

  /**
   * Return the names of the properties that are to be copied on the relative page of the
   * DetectedEvent. Return the names of the pages that are to be copied on the detectedEvent. Returns
   * a Mapping of Page name to its new properties
   *
   * @param eventType eventType
   * @param timestamp {@link Date}
   *
   * @return Returns properties mapped to a secondary class on the detected event with respect to
   * primary class.
   */
  public Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(String eventType,
          Date timestamp);

  /**
   * Returns the if the property has a property reference it would be prefixed by "ref:". Reference
   * format is : ref:otherProperty.value:selectedProperty Return the names of the properties that
   * are to be copied on the pySecondary page of the DetectedEvent. Returns a Mapping of Page name
   * to its class.
   *
   * @param eventType eventType
   * @param timestamp {@link Date}
   *
   * @return page defintion name for the activity
   */
  public Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(String eventType,
          Date timestamp);

  /**
   * Return the names of the pages that are to be copied on the detectedEvent. Returns existing page
   * reference if mapped to page else return page name.
   *
   * @param eventType eventType
   * @param timestamp {@link Date}
   *
   * @return Returns existing page reference
   */
  public Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(String eventType,
          Date timestamp);
}
