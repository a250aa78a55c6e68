/*
 * Models one argument of a Function as a Field, adding a description, a formal type, two handling
 * flags, a runtime Value and a secure flag. The actual type has no field of its own: getActualType
 * and setActualType read and write the propertyType inherited from Field, so they act on the same
 * value as getPropertyType and setPropertyType.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

public class FunctionParameter extends Field
{
    

    private static final String     VERSION      = ModuleVersion.register("$Id: FunctionParameter.java 180149 2016-03-07 05:31:55Z DevUserOne $");
    private String                  description;
    /**
     * Actual Type is derived from propertyType
     */
    private PropertyType            formalType;
    /**
     * This might be used to transform LocalTime
     */
    private boolean                 transformDateTime;
    /**
     * This might be used to ignore getting parameter
     */
    private boolean                 useLiteralValue;
    /**
     * Just to pass the values from application of SqlReader
     */
    private Value                   runtimeValue;
    /**
     * Set for the Secured property
     */
    private boolean secureProperty;
    
    public FunctionParameter(String name)
    {
        super(name);
    }
    
    /**
     * Links the parameter to its Function through the inherited function field. The one-argument
     * constructor leaves that field null, and Field.isFunction is then true only when the name
     * starts with "@@".
     */
    public FunctionParameter(String name, Function function)
    {
        super(name);
        this.function = function;
    }

    public Value getRuntimeValue()
    {
        return runtimeValue;
    }

    /**
     * runtimeValue is separate from the Value held in Field.value, which getVal and setVal manage.
     */
    public void setRuntimeValue(Value runtimeValue)
    {
        this.runtimeValue = runtimeValue;
    }

    public PropertyType getFormalType()
    {
        return formalType;
    }

    public void setFormalType(PropertyType propertyType)
    {
        this.formalType = propertyType;
    }
    
    /**
     * Alias for Field.getPropertyType; the formal type lives separately in formalType, so the two
     * can differ.
     */
    public PropertyType getActualType()
    {
        return this.propertyType;
    }

    public void setActualType(PropertyType propertyType)
    {
        this.propertyType = propertyType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isTransformDateTime()
    {
        return transformDateTime;
    }

    public void setTransformDateTime(boolean transformDateTime)
    {
        this.transformDateTime = transformDateTime;
    }

    public boolean isUseLiteralValue()
    {
        return useLiteralValue;
    }

    public void setUseLiteralValue(boolean useLiteralValue)
    {
        this.useLiteralValue = useLiteralValue;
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
