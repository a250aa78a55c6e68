/*
 * Holds a report parameter whose type and default value are fixed at construction, while the name
 * stays settable.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

/**
 * A parameter of a report definition: its name, its type (null when none is given) and the
 * value used when the caller supplies none. The name can be changed later, for example to
 * prefix it with the page it belongs to.
 */
public final class Parameter
{
  private static final String VERSION = ModuleVersion.register("$Id: Parameter.java $");
  private String name;
  private final PropertyType type;
  private final String defaultValue;

  /**
   * No argument is checked; a null name, type or default is stored as given.
   */
  public Parameter(String name, PropertyType type, String defaultValue)
  {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Name is the only mutable field, so a renamed parameter keeps its type and default value.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  public PropertyType getType()
  {
    return this.type;
  }

  public String getDefaultValue()
  {
    return this.defaultValue;
  }
}
