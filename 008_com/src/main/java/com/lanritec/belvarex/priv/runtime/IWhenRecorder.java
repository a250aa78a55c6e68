/*
 * Takes property, when-context and input-context strings through recordWhen, returns a Gson
 * JsonObject from getRecordedWhens, and declares clear.
 */
package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IWhenRecorder {

  public static final String VERSION = ModuleVersion.register("$Id$");

  	void recordWhen(String property, String whenContext, String inputContext);

  	JsonObject  getRecordedWhens();

  	void clear();

}
