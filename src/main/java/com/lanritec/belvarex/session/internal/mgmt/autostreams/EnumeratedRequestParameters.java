/*
 * Holds, for each parameter name, the set of values a control offered, and checks incoming query
 * data against them. registerParameter adds values from several shapes of input. validate checks
 * only the parameters a request actually carries and marks each one that passes as covered on the
 * access context. removeIfMatches lets a caller confirm a value and optionally drop the whole
 * parameter, so later validation no longer checks it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IRequestEnumeratedParameters;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parameters whose value the user picks from a list given when the control is rendered (a
 * dropdown's options, a checkbox's true/false); a request passes when each one it carries holds
 * one of the registered values.
 */
public class EnumeratedRequestParameters implements IRequestEnumeratedParameters
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /**
   * Name to allowed values. The linked map keeps registration order, so validate checks, and
   * reports the first mismatch, in that order.
   */
  private final Map<String, Set<String>> mParams = new LinkedHashMap<String, Set<String>>();

  /**
   * The values come as one String, a String array, a collection or a map (whose keys are the
   * values); registering the same name again adds to its values.
   */
  public String registerParameter(String parameterName, Object parameterValue)
  {
    Set<String> values = mParams.get(parameterName);
    if (values == null)
    {
      values = new LinkedHashSet<String>();
      mParams.put(parameterName, values);
    }
    // Every element is turned into a string with String.valueOf, so a null element is stored as
    // the text "null".
    if (parameterValue instanceof Object[])
    {
      for (Object value : (Object[]) parameterValue)
      {
        values.add(String.valueOf(value));
      }
    }
    else if (parameterValue instanceof Map)
    {
      // Only the map's keys are allowed values; its values are ignored.
      for (Object value : ((Map) parameterValue).keySet())
      {
        values.add(String.valueOf(value));
      }
    }
    else if (parameterValue instanceof Collection)
    {
      for (Object value : (Collection) parameterValue)
      {
        values.add(String.valueOf(value));
      }
    }
    else if (parameterValue != null)
    {
      values.add(parameterValue.toString());
    }
    // The name is returned as given; nothing is changed or generated.
    return parameterName;
  }

  public boolean removeParameter(String parameterName)
  {
    return mParams.remove(parameterName) != null;
  }

  public boolean removeIfMatches(String parameterName, String parameterValue, boolean isEnumerated)
  {
    // A value that is not one of the parameter's allowed values leaves the parameter untouched and
    // returns false.
    if (!isRegistered(parameterName, parameterValue))
    {
      return false;
    }
    // When isEnumerated is true, the whole parameter is dropped, all of its values with it, so
    // validate no longer checks it; when false, the value is only confirmed.
    if (isEnumerated)
    {
      mParams.remove(parameterName);
    }
    return true;
  }

  public boolean validate(IURLAccessContext context)
  {
    Map queryData = context.getQueryData();
    for (Map.Entry<String, Set<String>> entry : mParams.entrySet())
    {
      // A parameter the request does not carry is skipped, so enumerated parameters are optional,
      // unlike the fixed ones.
      if (!queryData.containsKey(entry.getKey()))
      {
        continue;
      }
      // Compares the single value RequestClientParameters.firstValue picks from the query data,
      // which may hold several values for one name.
      String requested = RequestClientParameters.firstValue(queryData.get(entry.getKey()));
      if (!entry.getValue().contains(requested))
      {
        context.setReason("Enumerated parameter " + entry.getKey() + " has a value outside its list");
        return false;
      }
      // Covered is marked only after the value passed; a failing parameter stops the loop before
      // this point.
      context.parameterCovered(entry.getKey());
    }
    return true;
  }

  public boolean isRegistered(String parameterName, Object value)
  {
    Set<String> values = mParams.get(parameterName);
    // An unregistered name gives false without looking at the value.
    return values != null && values.contains(RequestClientParameters.firstValue(value));
  }

  public String toString()
  {
    return "Enumerated" + mParams;
  }
}
