package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.io.IOException;
import java.util.Collection;

/**
 *
 * Standard xml formatting routines such as writing the header,
 * page elements, property elements, etc.
 *
 */
public interface IXMLStreamWriter
{
   /**
    * Interface fields are implicitly public static final. Unlike the other classes, this VERSION
    * is not registered with ModuleVersion.
    */
   public String COPYRIGHT = "Copyright (c) 2007  Example Systems Inc.";
   public String VERSION = "$Id: IXMLStreamWriter.java,v 1.2 2007/02/19 21:42:25 jdoe Exp $";
   
   /*
    * ---------------------------------------------------------------------------------
    *                         shared writer behavior
    * ---------------------------------------------------------------------------------
    */

   /**
    * This method writes an XML header
    * @throws IOException if there is an error
    */
   public void writeXMLHeader() throws IOException;
   
   /**
    * This method writes an XML page begin element.
    * @param aIsInline   - whether the page is inline
    * @param aName       - the page name
    * @param aClassName  - the page class name
    * @throws IOException if there is an error
    */
   public void writeXMLBeginPage(boolean aIsInline, String aName, String aClassName) throws IOException;

   /**
    * This method writes an XML page end element
    * @param aIsInline   - whether the page is inline
    * @param aName       - the page name
    * @throws IOException if there is an error
    */
   public void writeXMLEndPage(boolean aIsInline, String aName) throws IOException;

   /**
    * Write a begin element for a property
    * @param aProperty   - the property to write
    * @param aIsNamelessRepeatingInlineElement - true if the property being written is a
    * nameless inline repeating element
    * @param aUniqueLabel - label for the property
    */
   public void writeXMLBeginProperty(ClipboardProperty aProperty, 
                                     boolean aIsNamelessRepeatingInlineElement,
                                     String aUniqueLabel
                                    ) throws IOException;

   /**
    * Write a begin element for a property. This method
    * is a lower-level version of the overloaded writeXMLBeginProperty
    * @param aPropertyName  - prefix name to be used
    * @param aInfo          - property info for this property to be written
    * @param aOutChar       - buffer used to write the reference if required
    * @param aOffset        - offset to use in the array aOutChar
    * @param aPropertyLength - length to be written
    * @param aIsRepeatingInlineProperty - T if the property being written is an inline repeating property
    * @param aPropertyNameNeeded        - T if the property name is needed as a "pyPropertyName" attribute
    * @param aUniqueLabel               - label for the property
    * @param aExtraAttribute            - if non-null, an extra attribute to write
    * @return boolean, true if writePropertyID() should be called, false if not
    */
   public boolean writeXMLBeginProperty(String aPropertyName, ImmutablePropertyInfo aInfo, 
           char[] aOutChar, int aOffset, int aPropertyLength, boolean aIsRepeatingInlineProperty,
           boolean aPropertyNameNeeded, String aUniqueLabel, String aExtraAttribute) throws IOException;

   /**
    * Write a closing element for a property.
    * @param aProperty - the property to write out
    * @param aIsNamelessRepeatingInlineElement - T if nameless repeating child property
    */
   public void writeXMLEndProperty(ClipboardProperty aProperty, 
                                   boolean aIsNamelessRepeatingInlineElement
                                  ) throws IOException;

   /**
    * Write a closing element for a property.
    * Note: this method is a lower-level version of writeXMLEndProperty()
    * @param aPropertyName - the name of the property to write out
    * @param aInfo          - property info for this property to be written
    * @param aIsRepeatingInlineProperty - T if the property being written is an inline repeating property
    * @param aPropertyNameNeeded  - T if the property name is needed as a "pyPropertyName" attribute
    */
   public void writeXMLEndProperty(String aPropertyName, ImmutablePropertyInfo aInfo,
                                   boolean aIsRepeatingInlineProperty,
                                   boolean aPropertyNameNeeded
                                  ) throws IOException;

   /**
    * Write CDATA output
    */
   public void writeXMLCDATA() throws IOException;

   /**
    * Write a simple value string 
   * @param aValue - is the value to be written out
    */
   public void writeXMLStringValue(String aValue) throws IOException;

   /**
    * Write out the messages of a page.
    * @param aPage - the page
    * @param aMessages - the messages
    */
   public void writeXMLMessages(ClipboardPage aPage, Collection aMessages)
      throws IOException;

   /**
    * Given any property, determine if it is a valid candidate
    * to be written.
    * @param aProperty - the property
    * @return true if the property should be written
    */
   public boolean shouldWritePropertyToStream(ClipboardProperty aProperty);
   
}
