package com.lanritec.belvarex.pub.clipboard;

/**
 *  This interface lists the methods of a transformation from
 *  Java object property values to strings and from string
 *  representations back to Java objects.
 *
 */
public interface JavaPropertyTransform
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = "$Id: JavaPropertyTransform.java,v 1.4 2006/04/28 19:39:05 user1 Exp $";

  /**
    * Converts the Java object value of a property to its string form.
    *
    * @param pNodeObject    the ClipboardProperty holding the value.
    * @param pValueObject   the object to convert
    * @return a string form for the object
    */
  public String instanceToString(ClipboardProperty pNodeObject, Object pValueObject); 
      
  /**
    * Converts a string form back to a Java object value.
    *
    * @param pNodeObject    the ClipboardProperty holding the value.
    * @param pValueString   the string value to convert
    * @return a Java Object associated with the string form
    */
  public Object stringToInstance(ClipboardProperty pNodeObject, String pValueString);

}
