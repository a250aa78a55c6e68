/*
 * Describes one function call used in a statement: a reference and a name fixed at construction,
 * an optional label, the return property and column types, a product type string, flags, and an
 * ordered parameter list. A Field holding one of these reports true from isFunction. The parameter
 * list starts empty, and getParameters returns it directly so callers can add to it. setParameters
 * can replace it with any list, including null.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.util.ArrayList;
import java.util.List;

public class Function
{
  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$" + "Id: Function.java 0 2019-10-10 14:59:42Z - $");

  private String reference;
  private String name;
  private String label;
  private PropertyType returnPropertyType;
  private ColumnType returnColumnType;
  /**
   * A plain String, unlike the enum-typed return property and column types.
   */
  private String productType;
  private boolean sourceStream;
  private boolean lateResolve;
  private boolean propertyReference;
  private String baseClassSchemaName;
  private boolean linkPropertyReference;
  private boolean secureProperty;

  // The set of parameters associated with this function
  private List<FunctionParameter> parameters = null;

  /**
   * reference and name have no setters, so they cannot change after construction.
   */
  public Function(String reference, String name)
  {
    this.reference = reference;
    this.name = name;
    parameters = new ArrayList<>();
    // Repeats the default for a boolean field; a new Function is never marked secure.
    secureProperty = false;
  }

  public String getName()
  {
    return name;
  }

  public String getReference()
  {
    return reference;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public PropertyType getReturnPropertyType()
  {
    return returnPropertyType;
  }

  public void setReturnPropertyType(PropertyType returnPropertyType)
  {
    this.returnPropertyType = returnPropertyType;
  }

  public ColumnType getReturnColumnType()
  {
    return returnColumnType;
  }

  public void setReturnColumnType(ColumnType returnColumnType)
  {
    this.returnColumnType = returnColumnType;
  }

  public String getProductType()
  {
    return productType;
  }

  public void setProductType(String productType)
  {
    this.productType = productType;
  }

  public boolean isSourceStream()
  {
    return sourceStream;
  }

  public void setSourceStream(boolean sourceStream)
  {
    this.sourceStream = sourceStream;
  }

  public boolean isLinkPropertyReference()
  {
    return linkPropertyReference;
  }

  public void setLinkPropertyReference(boolean linkPropertyReference)
  {
    this.linkPropertyReference = linkPropertyReference;
  }

  public boolean isLateResolve()
  {
    return lateResolve;
  }

  public void setLateResolve(boolean lateResolve)
  {
    this.lateResolve = lateResolve;
  }

  /**
   * Returns the stored list itself, so callers add parameters through it; after
   * setParameters(null) this returns null.
   */
  public List<FunctionParameter> getParameters()
  {
    return parameters;
  }

  public void setParameters(List<FunctionParameter> parameters)
  {
    // Stores the caller's list by reference, so later changes the caller makes to that list show
    // up here.
    this.parameters = parameters;
  }

  public boolean isPropertyReference()
  {
    return propertyReference;
  }

  public void setPropertyReference(boolean propertyReference)
  {
    this.propertyReference = propertyReference;
  }

  public String getBaseClassSchemaName()
  {
    return baseClassSchemaName;
  }

  public void setBaseClassSchemaName(String baseClassSchemaName)
  {
    this.baseClassSchemaName = baseClassSchemaName;
  }

  public boolean isSecureProperty() { return secureProperty; }

  public void setSecureProperty(boolean secureProperty) {
    this.secureProperty = secureProperty;
  }
}
