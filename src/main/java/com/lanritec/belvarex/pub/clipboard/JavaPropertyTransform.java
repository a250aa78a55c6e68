package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Java programs can implement Property Transforms in order to convert Non-String
 * Clipboard properties to and from a String format.
 **/
public interface JavaPropertyTransform
{
  /**
   * The registered identifier string is passed as it stands; the value kept is whatever the
   * registry returns for it.
   */
  public static final String VERSION
    = ModuleVersion.register("$Id: JavaPropertyTransform.java 0 2019-10-10 14:59:53Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
  
  /**
   * Creates a String representation of the property value. This string should be
   * able to be converted back to a Java object using the stringToInstance method.
   **/
  public String instanceToString(ClipboardProperty property,Object object);
  /**
   * Creates an instance of the associated Java object from its String representation.
   **/
  public Object stringToInstance(ClipboardProperty property,String xmlData);
}
