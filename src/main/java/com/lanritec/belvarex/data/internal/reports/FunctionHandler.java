package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * 
 * It resolves the sql functions and returns the updated function.
 * 
 */
public interface FunctionHandler
{
  static final String VERSION = ModuleVersion.register("$Id: FunctionHandler.java 163643 2015-11-17 08:20:01Z jdoe $");

  /**
   * Resolves the given function template with the input parameters and returns the final SQL function.
   * 
   * @param functionPage -
   *            Function template to resolve
   * @param paramPage -
   *            Input parameters
   * @param ignoreEmptyParams -
   *            boolean value
   * @return String which contains final parsed SQL function.
   */
  String resolve(ClipboardPage functionPage, ParameterPage paramPage, boolean ignoreEmptyParams);

  /**
   * Processes the given field page (group by, partition by or aggregate field) with the input parameters.
   * 
   * @param stepPage -
   *            A page containing data of a function template
   * @param paramPage -
   *            Input parameters
   */
  void process(ClipboardPage stepPage, ParameterPage paramPage);
}
