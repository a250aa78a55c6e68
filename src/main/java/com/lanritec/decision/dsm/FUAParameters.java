package com.lanritec.decision.dsm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.HashMap;
import java.util.Map;

/**
 * This lets you construct a parameter block in DSM FUA Generated Java. 
 */
public class FUAParameters implements FUAParameterBuilder  
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: FUAParameters.java 0 2019-10-10 14:59:39Z - $");
  
  private final FirstUseAssembler fua;
  /**
   * Each name maps to exactly one builder. Reusing a name returns the existing entry, which must
   * be of the same kind.
   */
  private final Map<String, FUAParameterBuilder> parameters = new HashMap<>();
  
  /**
   * Create the param 
   * @param fua The first use assembler
   */
  public FUAParameters(FirstUseAssembler fua)
  {
    this.fua = fua;
  }
  
  /**
   * Get the parameter by name
   * @param name The name of the parm
   * @return The FUAParameter
   */
  public FUAParameter param(String name)
  {
    // Creates the entry on first request. Later requests return the same instance, so settings
    // made through it accumulate.
    FUAParameterBuilder value = this.parameters.get(name);
    if (value == null) 
    {
      value = new FUAParameter(this.fua);
      this.parameters.put(name, value);
    }
    if (value instanceof FUAParameter)
      return (FUAParameter) value;
    // This throws if the name already belongs to a list parameter.
    throw new PRRuntimeException("Parameter " + name + " was of type " + value.getClass().getSimpleName() + ", but you reuested it as a single param");
  }
  
  /**
   * Get the parameter list by name
   * @param name The name of the parm
   * @return The {@link FUAListParameter}
   */
  public FUAListParameter listParam(String name)
  {
    // Same rules as param(): created on first request, and it throws if the name already holds a
    // single parameter.
    FUAParameterBuilder value = this.parameters.get(name);
    if (value == null) 
    {
      value = new FUAListParameter(this.fua);
      this.parameters.put(name, value);
    }
    if (value instanceof FUAListParameter)
      return (FUAListParameter) value;
    throw new PRRuntimeException("Parameter " + name + " was of type " + value.getClass().getSimpleName() + ", but you reuested it as a list param");
  }
  
  @Override
  public Object build()
  {
    // Builds a new map on each call; the HashMap gives no ordering of the entries.
    Map<String, Object> value = new HashMap<>();
    for (Map.Entry<String, FUAParameterBuilder> entry : this.parameters.entrySet())
    {
      value.put(entry.getKey(), entry.getValue().build());
    }
    return value;
  }
  
  /**
   * @return the fua
   */
  public FirstUseAssembler getFUA()
  {
    return this.fua;
  }
}
