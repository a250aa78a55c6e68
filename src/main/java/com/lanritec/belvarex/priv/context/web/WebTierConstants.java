/*
 * Holds one logger per HTTP status, each under its own name of the form HTTP.<status>. Code that
 * answers with a status logs through the matching logger, so the logging of each status can be set
 * on its own.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Loggers of the web tier, one for each HTTP status that the engine answers with other than
 * 200, so that redirects, unchanged resources, bad requests, missing resources and server
 * errors can each be switched on by its own logger name.
 */
public final class WebTierConstants
{
  public static final String VERSION = ModuleVersion.register("$Id: WebTierConstants.java $");

  /** See-other redirects the engine sends (303). */
  public static final LogHelper oLogHTTP303 = new LogHelper("HTTP.303");

  /** Answers that a resource has not changed (304). */
  public static final LogHelper oLogHTTP304 = new LogHelper("HTTP.304");

  /** Requests refused as malformed (400). */
  public static final LogHelper oLogHTTP400 = new LogHelper("HTTP.400");

  /** Requests for resources that do not exist (404). */
  public static final LogHelper oLogHTTP404 = new LogHelper("HTTP.404");

  /** Requests that failed in the server (500). */
  public static final LogHelper oLogHTTP500 = new LogHelper("HTTP.500");

  /**
   * Private so that the class, which holds only static loggers, is never instantiated.
   */
  private WebTierConstants()
  {
  }
}
