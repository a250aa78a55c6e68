/*
 * Declares a start and stop pair for collecting field value data, each call returning a string.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IFieldValueInspectorUtils {
  static final String VERSION = ModuleVersion.register("$Id: IFieldValueInspectorUtils.java 187359 2016-04-13 13:08:05Z JamieCross $");
  
  String startCollectingFieldValueData();
  
  String stopCollectingFieldValueData();

}
