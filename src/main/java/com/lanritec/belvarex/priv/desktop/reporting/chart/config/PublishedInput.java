package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * PublishedInput object used for getting published input names, values and types from chart config json 
 * and dynamic input names and value references from chart publish data json.
 */
public class PublishedInput
{

    public static final String VERSION = ModuleVersion.register(
            "$Id: PublishedInput.java 0 2019-10-10 14:59:44Z - $");

    /** Indicates the type of published input.*/
    public enum PublishedInputType
    {
        TEXT("text"),
        NUMBER("number"),
        BOOLEAN("boolean"),
        COLOR("color"),
        IMAGE("image"),
        DATASET("dataset");

        final String key;

        /**
         * This lookup map is filled once in the static block from each constant's key, and it is
         * read-only afterwards.
         */
        private static final Map<String,PublishedInputType>
                                                typeByString = new HashMap<String,PublishedInputType>();

        static
        {
            for (PublishedInputType t : PublishedInputType.values())
            {
                typeByString.put(t.key , t);
            }
        }

        PublishedInputType(String t)
        {
            key = t;
        }

        /**
         * Get the appropriate types from the string.
         * Eg: "text" returns PublishedInputType.TEXT
         * 
         * @param stringType type as a string
         * @return matching type, or null if unknown
         */
        public static PublishedInputType fromString(String stringType)
        {
            // The match is exact and case-sensitive. Unknown strings, including "Text", return
            // null.
            return typeByString.get(stringType);
        }
    }

    /** Name of the input element. */
    private String name;

    /** Published input value. */
    private Object value;

    /** Property reference for dynamic data within large text. */
    private String valueReference;

    /** Type: text, number, boolean, color, image or dataset. */
    private PublishedInputType type;

    /** Boolean to check if the input is dynamic or not. */
    private boolean isDynamic;

    /** Method to set publishedinput name.
     * @param name as String
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /** Method to get publishedinput name.
     * @return name as String
     */
    public String getName()
    {
        return this.name;
    }

    /** Method to set publishedinput value.
     * @param value as Object
     */
    public void setValue(Object value)
    {
            this.value = value;
    }

    /** Method to set publishedinput cliboard property value.
     * @param valueProp as ClipboardProperty
     */
    public void setValue(ClipboardProperty valueProp)
    {
        Object value;
        // Switching on a null enum throws NullPointerException, so the type must be set to a known
        // value before this overload is used.
        switch (getType())
        {
        case NUMBER:
            value = valueProp.toDouble();
            break;
        case COLOR:
            long color = 0;
            try
            {
                // The string is read as hexadecimal, so "FF0000" gives 16711680. Anything that
                // does not parse leaves the value at 0.
                color = Long.parseLong(valueProp.getStringValue(), 16);
            }
            catch (NumberFormatException e)
            {
                // Not a color
            }
            value = color;
            break;
        case BOOLEAN:
            value = valueProp.toBoolean();
            break;
        default:
            // Text, image, dataset and any other type keep the raw string value.
            value = valueProp.getStringValue();
            break;

        }
        // This delegates to the Object overload, so the stored value's runtime type depends on the
        // input type.
        setValue(value);
    }

    /** Method to get publishedinput value.
     * @return value as Object.
     */
    public Object getValue()
    {
        return this.value;
    }

    /** Method to set dynamic indicator.
     * @param isDynamic as boolean
     */
    public void setIsDynamic(boolean isDynamic)
    {
        this.isDynamic = isDynamic;
    }

    /** Method to get dynamic indicator.
     * @return boolean true if dynamic PI, false otherwise 
     */
    public boolean isDynamic()
    {
        return this.isDynamic;
    }

    /** Method to set dynamic value reference.
     * @param valueReference as String
     */
    public void setValueReference(String valueReference)
    {
        this.valueReference = valueReference;
    }

    /** Method to get dynamic value reference.
     * @return valueReference as String.
     */
    public String getValueReference()
    {
        return this.valueReference;
    }

    /** Method to set the published input type.
     * @param type as String
     */
    public void setType(String type)
    {
        // An unrecognised type string leaves the type null rather than failing.
        this.type = PublishedInputType.fromString(type);
    }

    /** Method to get the published input type.
     * @return type as PublishedInputType.
     */
    public PublishedInputType getType()
    {
        return this.type;
    }
}
