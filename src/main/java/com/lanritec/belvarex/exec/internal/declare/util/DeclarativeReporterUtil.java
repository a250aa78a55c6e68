/*
 * Gives the declarative reporters one fixed header line for their report files through a static
 * getter. The class holds no state.
 */
package com.lanritec.belvarex.exec.internal.declare.util;

/**
 * Helpers shared by the declarative reporters; the class is never instantiated.
 */
public final class DeclarativeReporterUtil
{
  /**
   * The header line of a declarative report file: one column per field that
   * DeclarativeReporterCSVMessageFormat writes for an event, in the same order.
   */
  private static final String HEADER = "Timestamp, Category, Event, Property, Context, Details, Thread, Requestor, Activity Step, Java Thread, Key, Additional Info\n";

  private DeclarativeReporterUtil()
  {
  }

  public static String getHeader()
  {
    // The returned string already ends with a newline, so it forms a complete line on its own.
    return HEADER;
  }
}
