/*
 * Holds one required value per parameter name and checks incoming query data against it. validate
 * fails on the first parameter that is missing or has a different value, and marks each one that
 * matches as covered on the access context. removeIfMatches confirms a registered value and
 * optionally drops the parameter, so later validation no longer requires it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;
import com.lanritec.belvarex.priv.runtime.IValidateRequestParameter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters whose value is fixed when the action is rendered; a request passes only when it
 * carries each of them with exactly the registered value.
 */
public class FixedRequestParameters implements IValidateRequestParameter
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /**
   * One value per name: registering a name again replaces its earlier value, and the linked map
   * keeps the check order.
   */
  private final Map<String, String> mParams = new LinkedHashMap<String, String>();

  public void registerParameter(String aParamName, String aParamValue)
  {
    mParams.put(aParamName, aParamValue);
  }

  public boolean validate(IURLAccessContext context)
  {
    Map queryData = context.getQueryData();
    for (Map.Entry<String, String> entry : mParams.entrySet())
    {
      // A parameter missing from the request gives null and fails, so every fixed parameter is
      // required, unlike the enumerated ones.
      String requested = RequestClientParameters.firstValue(queryData.get(entry.getKey()));
      if (requested == null || !requested.equals(entry.getValue()))
      {
        context.setReason("Fixed parameter " + entry.getKey() + " does not have its registered value");
        return false;
      }
      context.parameterCovered(entry.getKey());
    }
    return true;
  }

  public boolean isRegistered(String parameterName, Object value)
  {
    if (!mParams.containsKey(parameterName))
    {
      return false;
    }
    String registered = mParams.get(parameterName);
    // A name registered with null matches only a null value; otherwise the first value of the
    // given value must equal the registered string exactly.
    return registered == null ? value == null : registered.equals(RequestClientParameters.firstValue(value));
  }

  /**
   * True when the parameter is registered with this value; with alter set the parameter is taken
   * out, so that it is not checked again by validate.
   */
  public boolean removeIfMatches(String aName, String aValue, boolean alter)
  {
    if (!isRegistered(aName, aValue))
    {
      return false;
    }
    // With alter set, the match also drops the parameter, so validate no longer asks the request
    // for it.
    if (alter)
    {
      mParams.remove(aName);
    }
    return true;
  }

  public String toString()
  {
    return "Fixed" + mParams;
  }
}
