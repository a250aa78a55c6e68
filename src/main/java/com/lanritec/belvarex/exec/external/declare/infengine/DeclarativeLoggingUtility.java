/*
 * Turns a page and a declarative action into log fields. buildContext copies the page's name,
 * class and pzInsKey into a DeclarativeLoggingContext. createMessageWithContextInfo lays the
 * message and those fields out in a fixed order, skipping any that are empty.
 * buildJSONMessageWithContextInfo chains the two into a JSON object. All methods are static and
 * the constructor is private.
 */
package com.lanritec.belvarex.exec.external.declare.infengine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Builds the structured log messages of declarative processing: the message together with the
 * page it concerns (name, class, instance key) and the declarative action under way, as a map or
 * as a JSON object for the loggers.
 */
public final class DeclarativeLoggingUtility
{
  private static final String VERSION = ModuleVersion.register("$Id: DeclarativeLoggingUtility.java $");

  /**
   * These keys name the fields in every map and JSON message built here.
   */
  public static final String KEY_MESSAGE = "message";
  public static final String KEY_PAGE_NAME = "pageName";
  public static final String KEY_PAGE_CLASS = "pageClass";
  public static final String KEY_INSKEY = "pzInsKey";
  public static final String KEY_ACTION = "action";

  private DeclarativeLoggingUtility()
  {
  }

  /**
   * The context of a page: its name, class and instance key (when it has one), with the action;
   * a null page gives a context holding the action alone.
   */
  public static DeclarativeLoggingContext buildContext(ClipboardPage aPage, String aAction)
  {
    DeclarativeLoggingContext.Builder builder = new DeclarativeLoggingContext.Builder().withAction(aAction);
    if (aPage != null)
    {
      builder.withPageName(aPage.getName())
             .withPageClass(aPage.getClassName())
             .withInsKey(aPage.getStringIfPresent("pzInsKey"));
    }
    return builder.build();
  }

  /**
   * The message followed by the values the context holds, in a map that keeps that order.
   */
  public static Map<String, String> createMessageWithContextInfo(DeclarativeLoggingContext aContext, String aMessage)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    // The message is always put first, even when null; the context values follow only when set.
    result.put(KEY_MESSAGE, aMessage);
    if (aContext != null)
    {
      putIfSet(result, KEY_PAGE_NAME, aContext.getPageName());
      putIfSet(result, KEY_PAGE_CLASS, aContext.getPageClass());
      putIfSet(result, KEY_INSKEY, aContext.getInsKey());
      // For example, a context with page name "pyWorkPage", no class and action "Recompute" gives
      // message, pageName and action, in that order.
      putIfSet(result, KEY_ACTION, aContext.getAction());
    }
    return result;
  }

  /**
   * The message with the context of the page and action, as a JSON object.
   */
  @SuppressWarnings("unchecked")
  public static JSONObject buildJSONMessageWithContextInfo(ClipboardPage aPage, String aMessage, String aAction)
  {
    JSONObject json = new JSONObject();
    // The map's entries are copied into the JSON object one by one.
    json.putAll(createMessageWithContextInfo(buildContext(aPage, aAction), aMessage));
    return json;
  }

  private static void putIfSet(Map<String, String> aMap, String aKey, String aValue)
  {
    // Null and empty strings are both left out, so a missing key means no value.
    if (aValue != null && aValue.length() > 0)
    {
      aMap.put(aKey, aValue);
    }
  }
}
