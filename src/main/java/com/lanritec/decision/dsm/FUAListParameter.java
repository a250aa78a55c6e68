package com.lanritec.decision.dsm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.ArrayList;
import java.util.List;

/**
 * This lets you construct a list parameter in DSM FUA Generated Java.
 */
public class FUAListParameter implements FUAParameterBuilder 
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAListParameter.java 0 2019-10-10 14:59:39Z - $");

  private final FirstUseAssembler fua;
  /**
   * Each add() appends a new FUAParameters here; the list keeps insertion order, so build()
   * returns elements in the order they were added.
   */
  private final List<FUAParameters> values = new ArrayList<>();

  FUAListParameter(FirstUseAssembler fua)
  {
    this.fua = fua;
  }
  
  /**
   * Add another element to list parameter
   * @return The {@link FUAParameters} to put parameters into. 
   */
  public FUAParameters add()
  {
    FUAParameters params = new FUAParameters(this.fua);
    this.values.add(params);
    return params;
  }
  
  /**
   * The number of elements in the list
   * @return The number of elements
   */
  public int size()
  {
    return this.values.size();
  }
  
  @Override
  public Object build()
  {
    List<Object> value = new ArrayList<>();
    for (FUAParameters params : this.values)
      value.add(params.build());
    // A list with no elements builds to null rather than an empty list, so callers must treat null
    // as "no elements".
    return value.size() == 0 ? null : value;      
  }
}
