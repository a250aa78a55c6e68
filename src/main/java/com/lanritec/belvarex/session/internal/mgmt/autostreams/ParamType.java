/*
 * Tells the three registered parameter kinds of an action request apart.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

/**
 * The three kinds of parameters an ActionRequest registers: fixed values, enumerated choices and
 * client-supplied names.
 */
public enum ParamType
{
  FIXED,
  ENUMERATION,
  CLIENT
}
