package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.taskdefs.Property;

/** 
 * This task extends the classic ant Property task, with ability
 * to specify extra transformations on the property value.
 * 
 * Currently supported is whitespace removal
 */
public class EnhancedProperty extends Property
{
    private static final String VERSION = "$Id:$";

    boolean removeWhitespace = false;
    
    /**
     * @param value
     */
    public void setRemoveWhitespace(String value)
    {
        removeWhitespace = Boolean.parseBoolean(value);
    }

    /* (non-Javadoc)
     * @see org.apache.tools.ant.taskdefs.Property#execute()
     */
    @Override
    public void execute()
    {
        // Only the literal value attribute is used here. A null value with whitespace removal
        // enabled throws NullPointerException.
        String formattedValue = value;
        if (removeWhitespace) {
          formattedValue = formattedValue.replaceAll("\\s+", "");
        }
        // setNewProperty leaves an existing property unchanged, keeping Ant's properties
        // immutable.
        getProject().setNewProperty(name, formattedValue);
    }

}
