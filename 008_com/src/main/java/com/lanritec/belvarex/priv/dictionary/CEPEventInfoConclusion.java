package com.lanritec.belvarex.priv.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conclusion type for event types and their actions and properties. Most "active" lookups take the
 * work type's creation time, so the same event type can resolve differently for work types created
 * at different times.
 */
public interface CEPEventInfoConclusion extends Conclusion {

  /**
   * Registering at class load ties this interface's revision string to the module version
   * registry.
   */
  public static final String VERSION = ModuleVersion.register("$Id: CEPEventInfoConclusion.java 102007 2014-08-22 05:43:35Z AlexMorgan $");

  /**
   * Type name under which these conclusions are grouped. Implementations and callers have to agree
   * on this exact string.
   */
  public static final String sType = "CEPEvents";

  /**
   * 
   * @param theClass
   * @return event type activities in a class
   */
  @Deprecated
  public abstract Set<String> getEventTypeActivities(String theClass);

  /**
   * 
   * @param theClass
   * @param theEventType
   * @return actions in EventType
   */
  public abstract List<ClipboardPage> getEventTypeActions(String theClass, String theEventType);

  /**
   * 
   * @return eventTypes in Pega-CAT
   */
  @Deprecated
  public abstract Set<String> getEventTypes();
  
  /**
   * 
   * @return active EventTypes in Pega-CAT
   */
  public abstract List<String> getActiveEventTypes(Date workTypeCreateTime);

  /**
   * @param eventType
   * @param workTypeCreateTime 
   * @return active activities in EventType 
   */
  public abstract List<String> getActiveEventTypeActivities(String eventType, Date workTypeCreateTime);

  /**
   * @param eventType
   * @param workTypeCreateTime
   * @return Set of Event Type NewValue Properties
   */
  public abstract Set<String> getActiveEventTypeNewValueProperties(String eventType, Date workTypeCreateTime);

  /**
   * 
   * @param eventType
   * @param workTypeCreateTime
   * @return Event Type OldValue Property
   */
  public abstract Set<String> getActiveEventTypeOldValueProperties(String eventType, Date workTypeCreateTime);

  /**
   * 
   * @param eventType
   * @param workTypeCreateTime 
   * @return Set of Event Type SecondaryWorkTypes
   */
  public abstract Set<String> getActiveEventTypeSecondaryWorkTypes(String eventType, Date workTypeCreateTime);
  
  /**
   * Keyed by secondary work type, each value being the set of new-value properties for that type
   * as of the given creation time.
   */
  public abstract Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(String eventType, Date workTypeCreateTime);
  
  /**
   * Maps each secondary work type page to its class, filtered by the given creation time.
   */
  public abstract Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(String eventType, Date workTypeCreateTime);
  
  /**
   * Maps each secondary work type association to the class it applies to, filtered by the given
   * creation time.
   */
  public abstract Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(String eventType, Date workTypeCreateTime);

  /**
   * Superseded by getActiveEventTypeOldValueProperties, which also takes the work type's creation
   * time.
   */
  @Deprecated
  public abstract Set<String> getEventTypeOldValueProperties(String theEventType);

  /**
   * Superseded by getActiveEventTypeNewValueProperties, which also takes the work type's creation
   * time.
   */
  @Deprecated
  public abstract Set<String> getEventTypeNewValueProperties(String theEventType);

  /**
   * Whether the named activity of the class is recorded as a persisted action.
   */
  public abstract boolean isActionPersisted(String className, String activityname);

  /**
   * 
   * Finds the class to which a work type belongs to and then gets the worktype label
   */
  public abstract String getWorkTypeLabel(String workTypeName, String actualClass);

  /**
   * 
   * Gets the event type name of an event rule
   */
  public abstract String getEventRuleName(String workTypeName, String actualClass);
  
  /**
   * 
   * Checks if the debugging is on for an event rule
   */
  public abstract boolean isDebugOn(String eventRuleName, String labelId);
  
  /**
   * 
   * Gets the event rule description for an event rule
   */
  public abstract String getEventRuleDescription(String eventRuleName, String labelId);
  
  /**
   * Report condition page for the event type under the given work type.
   */
  public abstract ClipboardPage getEventTypeReportCondition(String workTypeName, String eventType);
  
  /**
   * Adds the event rule held on the page to the cached conclusion state, so later lookups can see
   * it without reloading.
   */
  public abstract void addEventRuleToCEPEventRuleConclusionCache(ClipboardPage clipboardPage);
  
  /**
   * Work type this conclusion was built for.
   */
  public abstract String getWorkTypeName();
}
