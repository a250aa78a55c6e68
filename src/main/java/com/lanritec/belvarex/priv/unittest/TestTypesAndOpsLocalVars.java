/*
 * Holds three parallel sets of public static variables, one field per type from decimal to date,
 * suffixed with nothing, 1 and 2; the class has no methods, so callers read and write these fields
 * directly and every user shares one copy.
 */
package com.lanritec.belvarex.priv.unittest;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

public class TestTypesAndOpsLocalVars
{
  public static final String COPYRIGHT = "Copyright (c) 2004 Pegasystems Inc.";

  /**
   * Runs during class initialization, so the version registration happens before any field here is
   * first read.
   */
  public static final String VERSION = ModuleVersion.register("$Id: TestTypesAndOpsLocalVars.java 0 2019-10-10 14:59:51Z - $");

  public static BigDecimal VLDECIMAL;
  public static double VLDOUBLE;
  public static int VLINT;
  public static String VLSTRING;
  public static StringBuffer VLSTRINGBUFFER;
  public static boolean VLBOOLEAN;
  public static char VLCHAR;
  public static Object VLOBJECT;
  public static Date VLDATE;

  /**
   * Repeats the first set's types in the same order.
   */
  public static BigDecimal VLDECIMAL1;
  public static double VLDOUBLE1;
  public static int VLINT1;
  public static String VLSTRING1;
  public static StringBuffer VLSTRINGBUFFER1;
  public static boolean VLBOOLEAN1;
  public static char VLCHAR1;
  public static Object VLOBJECT1;
  public static Date VLDATE1;

  public static BigDecimal VLDECIMAL2;
  public static double VLDOUBLE2;
  public static int VLINT2;
  public static String VLSTRING2;
  public static StringBuffer VLSTRINGBUFFER2;
  public static boolean VLBOOLEAN2;
  public static char VLCHAR2;
  public static Object VLOBJECT2;
  public static Date VLDATE2;

 }
