/*
 * Declares a record of one method execution that gathers nested records, an error or a return
 * value, and writes itself as text to an Appendable.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface MethodExecutionRecord
{
  static final String VERSION = ModuleVersion.register("$Id: MethodExecutionRecord.java 36953 2012-10-18 13:09:21Z Sam.Rivers@vendor.example $");
  
  void addLogic(MethodExecutionRecord aRecord);
  void setError(Throwable aError);
  void setReturn(Object aReturn);
  
  void serialize(Appendable aTarget) throws Exception;
}
