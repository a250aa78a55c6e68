/*
 * Public, mutable static variables, three per supported type (decimal, double, int, string, string
 * buffer, boolean, char, object), that test cases set and read directly. Being static, their
 * values are shared by every test that touches them and persist between tests.
 */
package com.lanritec.belvarex.priv.unittest;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds static variables of the various supported types for use by test cases.
 */
public class TestTypesAndOpsLocalVars
{
  public static final String COPYRIGHT = "Copyright (c) 2004 Example Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: TestTypesAndOpsLocalVars.java,v 1.4 2006/06/06 20:49:41 devuser1 Exp $");

  /**
   * Object fields start as null and primitives as zero or false until a test assigns them.
   */
  public static BigDecimal VLDECIMAL, VLDECIMAL1, VLDECIMAL2;
  public static double VLDOUBLE, VLDOUBLE1, VLDOUBLE2;
  public static int VLINT, VLINT1, VLINT2;
  public static String VLSTRING, VLSTRING1, VLSTRING2;
  public static StringBuffer VLSTRINGBUFFER, VLSTRINGBUFFER1, VLSTRINGBUFFER2;
  public static boolean VLBOOLEAN, VLBOOLEAN1, VLBOOLEAN2;
  public static char VLCHAR, VLCHAR1, VLCHAR2;
  public static Object VLOBJECT, VLOBJECT1, VLOBJECT2;
}
