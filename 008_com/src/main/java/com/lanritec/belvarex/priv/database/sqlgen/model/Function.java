/*
 * Describes a function used in generated SQL. Its reference and name are fixed at construction,
 * while its return types, flags and ordered list of FunctionParameter objects stay mutable. A
 * FunctionParameter built with its two-argument constructor points back to its Function through
 * the inherited Field.function field, and that makes Field.isFunction return true for it. Callers
 * create the Function, then fill the parameter list and flags through the setters; nothing here
 * checks that the values fit together.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.util.ArrayList;
import java.util.List;

public class Function
{

    private static final String VERSION = ModuleVersion.register("$Id: Function.java 187833 2016-04-15 09:48:53Z DevUserTwo $");

    /**
     * reference and name have no setters, so they keep the constructor's values for the object's
     * whole life.
     */
    private String                  reference;
    private String                  name;
    private String                  label;
    private PropertyType            returnPropertyType;  /* common for function parameter and aggregates */
    private ColumnType              returnColumnType;   /* common for function parameter and aggregates */
    private String                  productType;
    private boolean                 sourceStream;
    private boolean                 lateResolve;
    private boolean                 propertyReference;
    private String                  baseClassSchemaName;
    private boolean                 linkPropertyReference;
    /**
     * Independent of FunctionParameter.secureProperty, so setting one leaves the other unchanged.
     */
    private boolean                 secureProperty;
    
    /* These are used only for function parameters */
    private List<FunctionParameter> parameters;

    /**
     * Starts with an empty mutable parameter list, so getParameters returns an empty list rather
     * than null until setParameters replaces it.
     */
    public Function(String reference,
                    String name)
    {
        this.reference = reference;
        this.name = name;
        this.parameters = new ArrayList<>();
        // Matches the default for a boolean field; only setSecureProperty changes it.
        this.secureProperty = false;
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
    
    public void setReturnColumnType(ColumnType columnType)
    {
        this.returnColumnType = columnType;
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
     * Returns the stored list itself, so adding to the result changes this Function's parameters.
     */
    public List<FunctionParameter> getParameters()
    {
        return parameters;
    }

    /**
     * Replaces the list by reference; passing null makes later getParameters calls return null.
     */
    public void setParameters(List<FunctionParameter> parameters)
    {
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

    public boolean isSecureProperty()
    {
        return secureProperty;
    }

    public void setSecureProperty(boolean secureProperty)
    {
        this.secureProperty = secureProperty;
    }
    
}
