/*
 * Turns the text that a push client posts into a map and picks out its advice. parse reads the
 * JSON, reduces a non-empty array to its first element and converts the object to a map; getAdvice
 * then takes the first entry of that map's advice object. It matches the entry's key against the
 * Advice.AdviceName constants. Both methods refuse bad input with a PushValidationException of
 * INVALID_REQUEST.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.serverpush.model.Advice;

/**
 * Reads the JSON messages that push clients post back: a message object, or an array whose first
 * element is one (the form the server sends, [{"advice":{...}}]). An advice is the single entry of
 * the message's "advice" object, its name and value.
 */
public class JSONRequestParser
{
  private static final String VERSION = ModuleVersion.register("$Id: JSONRequestParser.java $");

  private static final String ADVICE = "advice";

  /**
   * One mapper serves every call; a Jackson ObjectMapper can be shared across threads once
   * configured.
   */
  private static final ObjectMapper oMapper = new ObjectMapper();

  /**
   * The message as a map of its fields; a message that is not a JSON object (or an array starting
   * with one) is refused as an invalid request.
   */
  public Map parse(String aMessage) throws PushValidationException
  {
    try
    {
      // Null input is read as empty text, which yields no object and so is refused; an empty
      // array, or one whose first element is not an object, such as [1], is refused too.
      JsonNode root = oMapper.readTree(aMessage == null ? "" : aMessage);
      if (root != null && root.isArray() && root.size() > 0)
      {
        root = root.get(0);
      }
      if (root == null || !root.isObject())
      {
        throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST, "Push request is not a JSON object: " + aMessage);
      }
      // Only the array's first element is used; later elements are ignored.
      return oMapper.convertValue(root, Map.class);
    }
    catch (IOException ex)
    {
      throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST, "Push request is not valid JSON: " + aMessage, ex);
    }
  }

  /**
   * The advice of a parsed message, or null when it carries none; an advice of an unknown name
   * is refused as an invalid request.
   */
  public Advice getAdvice(Map aMessage) throws PushValidationException
  {
    // A missing, non-object or empty advice yields null rather than an error.
    Object advice = aMessage.get(ADVICE);
    if (!(advice instanceof Map) || ((Map) advice).isEmpty())
    {
      return null;
    }
    // Only the first entry is read, e.g. {"advice":{"x":1}} gives the name x and the value 1;
    // further entries are ignored.
    Map.Entry entry = (Map.Entry) ((Map) advice).entrySet().iterator().next();
    String name = String.valueOf(entry.getKey());
    for (Advice.AdviceName adviceName : Advice.AdviceName.values())
    {
      // Names match the enum constant names exactly, case included.
      if (adviceName.name().equals(name))
      {
        return new Advice(adviceName, entry.getValue());
      }
    }
    throw new PushValidationException(PushEngineErrorCode.INVALID_REQUEST, "Unknown advice: " + name);
  }
}
