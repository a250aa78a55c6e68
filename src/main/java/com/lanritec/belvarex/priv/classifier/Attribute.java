package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * An attribute and the possible values associated with it. This class exists in order to efficiently manage the
 * attribute values associated with each instance. Each time a new value is associated with the attribute, it is added
 * to the value map. This allows for instances who share values to use the same instance in memory, reducing memory
 * overhead. It also provides a uniform way to produce readable strings for values.
 */
class Attribute {
    /** The version string */
    @SuppressWarnings("unused")
    public static final String VERSION = ModuleVersion.register("$Id: Attribute.java 0 2019-10-10 14:59:41Z - $");

    /** The copyright string */
    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** The log object */
    private static final LogHelper oLog = new LogHelper(Attribute.class);

    /**
     * Creates the attribute
     * 
     * @param aTools the public API, used to look up the property
     * @param aSourceClass the source class, where the attributes will come from
     * @param aAttr the page that defines the attribute
     * @param aIndex the index/offset that will be associated with the attribute when instances store it
     * @return the attribute
     * @throws Exception if unable to find the attribute in the source class
     */
    static Attribute create(
        PublicAPI aTools,
        String aSourceClass,
        ClipboardProperty aAttr,
        int aIndex)
    throws Exception
    {
        // The attribute page names the property; the dictionary lookup below is made against the
        // source class, not the class of this page.
        String name = aAttr.getProperty("pyPropertyName").toString();
        ImmutablePropertyInfo propInfo = aTools.getDictionary().getImmutablePropertyInfo(aSourceClass, name);
    
        if (propInfo != null) {
            boolean discrete;
    
            // Types C, D, E, M, N and R are treated as continuous and compared as BigDecimal
            // values; every other type is discrete and compared as its string form.
            switch (propInfo.getType()) {
            case 'C':
            case 'D':
            case 'E':
            case 'M':
            case 'N':
            case 'R':
                discrete = false;
                break;
            default:
                discrete = true;
                break;
            }
        
            return new Attribute(name, propInfo.getType(), discrete, aIndex);
        }
        else {
            // A missing property fails the whole classifier construction rather than skipping the
            // attribute.
            throw new Exception("Property ." + name + " does not exist.");
        }
    }

    /** The discrete/continuous data flag */
    private final boolean discrete;
    
    /** The map of values contained by the attribute and its internal references */
    private final Map values = new HashMap();
    
    /** The offset associated with the attribute */
    private final int offset;

    /** The attribute's name */
    private final String name;

    /** The property type of the attribute */
    private final char type;
    
    /**
     * Constructor
     * 
     * @param aName the attribute's name
     * @param aType the property type of the attribute
     * @param aDiscrete the discrete/continuous data flag
     * @param aOffset the offset associated with the attribute
     */
    Attribute(String aName, char aType, boolean aDiscrete, int aOffset) {
        this.discrete = aDiscrete;
        this.offset = aOffset;
        this.name = aName;
        this.type = aType;
    }
    
    /**
     * Converts and associates the value with the attribute
     * 
     * @param oValue the value to associate
     * @return the converted and associated value
     */
    Object convert(ClipboardProperty oValue) {
        if (oValue != null) {
            try {
                // Discrete values are kept as strings and continuous ones as BigDecimal, so the
                // split code can cast continuous values straight to BigDecimal.
                return convert(discrete ? oValue.toString() : oValue.toBigDecimal());
            } catch (InvalidValueException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Unable to convert " + name + " with value " + oValue, e);
                }
                // A value that cannot be converted is treated the same as an absent one, which the
                // splits handle as a missing value.
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Converts and associates the value with the attribute
     * 
     * @param oValue the value to associate
     * @return the converted and associated value
     */
    Object convert(Object oValue) {
    
        // The map is keyed and valued by the same object, so equal values from different instances
        // resolve to the first instance seen and share it in memory.
        Object oExisting = values.get(oValue);
        
        if (oExisting == null) {
            // Values are never removed, so the map grows with every distinct value seen for the
            // life of the attribute.
            values.put(oValue, oValue);
            oExisting = oValue;
        }
        return oExisting;
    
    }

    /**
     * Formats the value into a readable string
     * 
     * @param aValue the value to format
     * @return the formatted value
     */
    String format(Object aValue) {
        switch(type) {
        case 'C':
            // Date and time values are parsed back from their stored string form before
            // formatting; a null value throws here, as it does in the default branch.
            return PRDateFormat.formatInternalTime(PRStringFormat.pegaToDate('R', aValue.toString(), name));
        case 'D':
            return PRDateFormat.format(null, null, "\tdate_long", PRStringFormat.pegaToDate('R', aValue.toString(), name));
        case 'M':
            return PRDateFormat.format(null, null, "\tdatetime_long", PRStringFormat.pegaToDate('R', aValue.toString(), name));
        default:
            return aValue.toString();
        }
    }

    /**
     * Obtains the attribute's name
     * 
     * @return the attribute's name
     */
    String getName() {
        return name;
    }
    
    /**
     * Obtains the offset associated with the attribute
     * 
     * @return the offset
     */
    int getOffset() {
        return offset;
    }
    
    /**
     * Obtains the discrete/continuous flag
     * 
     * @return true if the attribute is discrete, otherwise false
     */
    boolean isDiscrete() {
        return discrete;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Short form such as "age:c" for a continuous attribute or "state:d" for a discrete one.
        return name + ":" + (discrete ? "d" : "c");
    }
}
