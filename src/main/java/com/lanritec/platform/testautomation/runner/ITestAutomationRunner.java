package com.lanritec.platform.testautomation.runner;

/**
 * Top level interface for test automation runner.
 */
public interface ITestAutomationRunner {

  /**
   * Kept as a constant string in the interface.
   */
  static final String VERSION = "$Id$";

  /**
   * Runs all test suites.
   */
  public void runAll();

}
