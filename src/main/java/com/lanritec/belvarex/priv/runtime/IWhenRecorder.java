/*
 * Declares a recorder that takes when entries as three strings, returns them all together as one
 * Gson JsonObject, and can be cleared.
 */
package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IWhenRecorder
{
  public static final String VERSION = ModuleVersion.register("$Id: IWhenRecorder.java 0 2019-10-10 14:59:49Z - $");
  
  public void recordWhen(String clientChange, String referenceName, String expression);

  public JsonObject getRecordedWhens();

  public void clear();

}
