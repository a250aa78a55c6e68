package com.lanritec.platform.executionengine.runtime;

import com.lanritec.jsr166backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ExceptionDescriptor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * {@code Rule} instances contain the code compiled from PRPC rules by the PRPC rule assembler.
 *
 * @param <T> Rule output type
 */
public interface Rule<T> extends GeneratedJava {

  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Entry into generated code.
   *
   * @param runTime provides access to the Execution Engine runtime
   * @param primary primary page. Also referred to as caller page, input page, or in legacy rules as step page
   * @param in input page. Input variables are in this page
   * @return the result of the rule
   */
  public T main(Runtime runTime, ClipboardPage primary, ParameterPage in);

  /**
   * Rules may have been generated with errors or warnings which compromises the code.
   * These contain appropriate messages that can notify or warn the user or developer.
   * @return the list of errors; empty by default
   */
  public default List<ExceptionDescriptor> getErrorList() {
    // Default for rules generated without problems; callers get an empty list, never null.
    return Collections.emptyList();
  }
}
