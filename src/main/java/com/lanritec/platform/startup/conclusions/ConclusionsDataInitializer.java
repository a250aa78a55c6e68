/*
 * Startup Task type shared by the conclusion initializers, holding eight string keys for
 * conclusion categories. Each key's value is exactly its own constant name, so renaming a constant
 * without changing its text breaks that match.
 */
package com.lanritec.platform.startup.conclusions;

import com.lanritec.platform.startup.taskexecutor.Task;

public interface ConclusionsDataInitializer extends Task
{
  String ACCESS_INFO_CONCLUSIONS = "ACCESS_INFO_CONCLUSIONS";
  String CLASS_INFO_CONCLUSIONS = "CLASS_INFO_CONCLUSIONS"; 
  String FIELD_VALUE_CONCLUSIONS = "FIELD_VALUE_CONCLUSIONS";
  String OVERRIDE_CONCLUSIONS = "OVERRIDE_CONCLUSIONS";
  String PX_PROPERTY_INFO_CONCLUSIONS = "PX_PROPERTY_INFO_CONCLUSIONS";
  String PY_PROPERTY_INFO_CONCLUSIONS = "PY_PROPERTY_INFO_CONCLUSIONS";
  String PZ_PROPERTY_INFO_CONCLUSIONS = "PZ_PROPERTY_INFO_CONCLUSIONS";
  String RULE_FILE_BINARY_CONCLUSIONS = "RULE_FILE_BINARY_CONCLUSIONS";  
}
