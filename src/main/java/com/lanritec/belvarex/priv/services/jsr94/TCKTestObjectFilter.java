/*
 * JSR-94 object filter that prints a line to standard output on each call and drops every object
 * by returning null; reset does nothing because the filter keeps no state.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import javax.rules.ObjectFilter;

/**
 * Test object filter that logs each call and filters out every object.
 */
public class TCKTestObjectFilter implements ObjectFilter {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: TCKTestObjectFilter.java 0 2019-10-10 14:59:50Z - $");

  private static final long serialVersionUID = -1578057195622720707L;

  @Override
  public Object filter(Object value) {
    System.out.println("Running the filter");
    // Under JSR-94, a null return removes the object from the results.
    return null;
  }

  public void reset() {
  }
}
