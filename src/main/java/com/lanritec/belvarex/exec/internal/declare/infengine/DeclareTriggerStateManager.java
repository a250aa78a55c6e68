package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequest;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerRequestBuilder;
import com.lanritec.belvarex.priv.declare.IDeclareTriggerResponse;

import java.util.List;

/**
 * Controls at runtime whether declarative triggers are enabled, and reports which ones are
 * disabled.
 */
public interface DeclareTriggerStateManager {

  public static final String COPYRIGHT = "Copyright (c) 2019  Example Vendor Ltd.";

  public static final String VERSION = "$Id: DeclareTriggerStateManager.java 0 2019-10-10 14:59:40Z - $";

  /**
   * Returns a builder object, with which request objects can be created, to obtain the list of
   * currently disabled triggers for an applied to class, or to disable triggers for stated rule
   * elements.
   * 
   * @return the request builder
   */
  IDeclareTriggerRequestBuilder getDeclareTriggerRequestBuilder();

  /**
   * Ensure that all triggers for the declarative rule elements presented in the request are
   * enabled, clearing any existing runtime state information on that rule element that may have
   * been keeping it disabled.
   * 
   * @param enableTriggerRequest
   * @return the response
   */
  IDeclareTriggerResponse enableDeclareTriggers(
      IDeclareTriggerRequest enableTriggerRequest);

  /**
   * Disable hooking and execution of all the triggers defined by the declarative rule elements
   * passed in the request, and store that disabled information in runtime state for each rule
   * element passed.
   * 
   * @param disableTriggerRequest
   * @return the response
   */
  IDeclareTriggerResponse disableDeclareTriggers(
      IDeclareTriggerRequest disableTriggerRequest);

  /**
   * Get the list of names of declarative rules of each type that are disabled at runtime for the
   * given applied to class (including ancestor applies to classes)
   * 
   * @param appliedTo
   * @return the names of the disabled rules
   */
  List<String> getDisabledTriggersForClass(String appliedTo);

}
