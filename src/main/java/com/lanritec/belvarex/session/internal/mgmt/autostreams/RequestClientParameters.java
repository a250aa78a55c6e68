/*
 * Keeps a set of parameter names in registration order and checks a request's query data against
 * it. validate marks each present name as covered on the access context. Unless missing names are
 * allowed, it stops at the first absent one and records a reason. Values are never inspected, so
 * any value of a registered name passes.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IRequestClientParameters;
import com.lanritec.belvarex.priv.runtime.IURLAccessContext;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parameters whose value the client supplies freely; only their names are registered. Unless
 * missing ones are allowed, a request must carry each of them.
 */
public class RequestClientParameters implements IRequestClientParameters
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  /**
   * Insertion order fixes the order in which validate checks names, and so which missing name gets
   * reported. Registering a name twice has no effect.
   */
  private final Set<String> mNames = new LinkedHashSet<String>();
  private final boolean mAllowMissing;

  public RequestClientParameters(boolean allowMissingClientParameters)
  {
    mAllowMissing = allowMissingClientParameters;
  }

  public String registerParameter(String parameter)
  {
    mNames.add(parameter);
    return parameter;
  }

  public boolean removeParameter(String parameterName)
  {
    return mNames.remove(parameterName);
  }

  public boolean validate(IURLAccessContext context)
  {
    Map queryData = context.getQueryData();
    for (String name : mNames)
    {
      if (queryData.containsKey(name))
      {
        context.parameterCovered(name);
      }
      else if (!mAllowMissing)
      {
        // Returning here leaves the later names unchecked and not marked covered.
        context.setReason("Client parameter " + name + " is missing");
        return false;
      }
    }
    return true;
  }

  /**
   * The value is ignored, so a registered name accepts any value.
   */
  public boolean isRegistered(String parameterName, Object value)
  {
    return mNames.contains(parameterName);
  }

  public String toString()
  {
    return "Client" + mNames;
  }

  /**
   * A query value is a String or, for a repeated parameter, a String array whose first entry
   * counts.
   */
  static String firstValue(Object aValue)
  {
    // {"a", "b"} gives "a". An empty array or a null first entry gives null.
    if (aValue instanceof Object[])
    {
      Object[] values = (Object[]) aValue;
      return values.length == 0 || values[0] == null ? null : values[0].toString();
    }
    return aValue == null ? null : aValue.toString();
  }
}
