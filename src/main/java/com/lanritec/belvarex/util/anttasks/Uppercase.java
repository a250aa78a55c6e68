package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An Ant task to provide uppercase functionality. The purpose of the task is to
 * turn a property value to its uppercase version.
 * 
 */
public class Uppercase extends Task {

    public static final String VERSION = "$Id: Uppercase.java 69730 2013-09-24 20:45:58Z JohnBrown $";

    private String string;
    private String property;

    /**
     * Sets the property to the uppercase version of the string, or prints a
     * message if either attribute is missing.
     */
    public void execute() throws BuildException {
        // Missing attributes only print a message and do not fail the build.
        if (string == null || property == null) {
            System.out.println("string and property attributes must be set");
        } else {
            // Ant properties are immutable, so this has no effect if the property is already set.
            getProject().setProperty(property, string.toUpperCase());
        }
    }

    /**
     * Indicates the string to convert.
     *
     * @param aString
     *            a string must be provided.
     */
    public void setString(String aString) {
        string = aString;
    }

    /**
     * Indicates the property name.
     * 
     * @param aProperty
     *            the property name.
     */
    public void setProperty(String aProperty) {
        property = aProperty;
    }

}
