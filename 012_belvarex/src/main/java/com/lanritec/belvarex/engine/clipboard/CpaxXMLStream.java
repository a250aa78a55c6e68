/*
 * Reads and writes clipboard pages in an XML form built from page, property, name, value and list
 * elements. Parsing runs as SAX callbacks. startElement and endElement maintain mPropertyStack,
 * where pages and lists appear as PropertyStream objects and properties as PropertyStreamElement
 * objects. characters collects text into mCurChars only while mWithinElement is set. A property is
 * pushed at <property> or, inside a list, at <value>; it stays on the stack while its name and
 * value arrive and is popped at the tag that closes it. Formatting goes the other way through the
 * writeXML methods, which emit tags into mXMLStream with paired indentation changes.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 <p>Page serialization in CPAX format</p>
   
 <p>This class can do both directions: parsing CPAX into property streams
    and formatting pages as CPAX.</p>
  
 <p>The PegaCPAX.dtd looks like this:
    <PRE>
    <!-- PegaCPAX.dtd 04-Aug-99 -->
    <!ELEMENT page (property)*>
    <!ATTLIST page
      name CDATA #IMPLIED
      handle CDATA #IMPLIED>
    <!ELEMENT property (name,value?)>
    <!ELEMENT name (#PCDATA)>
    <!ELEMENT value (#PCDATA|list|page)*>
    <!ATTLIST value attr CDATA #IMPLIED>
    <!ELEMENT list (value)*>
    </PRE>
        
 */


class CpaxXMLStream extends XMLStream {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  static public final String VERSION = ModuleVersion.register("$Id: CpaxXMLStream.java,v 1.23 2006/04/26 21:10:48 mjones Exp $");

  // Parse 
  CpaxXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid) {
    // The caller's top stream becomes the target of the outermost page element (see pushPage), and
    // aAssumeValid decides each page's valid status.
    super(aTopPropertyStream, aAssumeValid);
  }

  // Format 
  /**
   * CpaxXMLStream is used to write out a clipboard page to a Writer.
   *
   * @param aPage The page whose properties are to be written.
   * @param aSortProperties whether the properties are sorted
   * @param aSerializeJavaProperties whether Java properties are serialized
   * @param aTarget The Writer to send the page information to.
   *
   * @exception IOException 
   */
  CpaxXMLStream(ClipboardPage aPage, boolean aSortProperties, boolean aSerializeJavaProperties,
                Writer aTarget) 
    throws IOException
  {
    // Writing happens entirely inside the constructor: creating the object sends the whole page to
    // aTarget.
    clipboardToXML(aPage, null, aSortProperties, aSerializeJavaProperties, aTarget);
  }


  final void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    // Without namespace processing localName can be empty, so the qualified name is used instead.
    String name = localName ; 
    if(name == null || name.equals(""))
    {
      name = qName ;
    }

    // Each element start gets a fresh buffer and resets the text type; the structural push helpers
    // clear mWithinElement again so whitespace between tags is not collected.
    mCurChars = StringBufferFactory.acquire(2048) ;
    mCharType = '?' ;
    mWithinElement = true ;

    if(name.equals("property"))
    {
      pushProperty();
    } 
    else if(name.equals("name"))
    {
      mCharType = 'n';
    } 
    else if (name.equals("value"))
    {
      beginValue(attributes);
    } 
    else if (name.equals("page"))
    {
      pushPage();
    } 
    else if (name.equals("list"))
    {
      pushList();
    } 
    else
    {
      // Any other element aborts the parse instead of being skipped.
      throw new SAXException("Unrecognized CPAX element: '"
                             + name + "'  "
                             + "Expected one of 'property', 'name', 'value', 'page', 'list'.");
    }
  }


  private void pushList() throws SAXException
  {
    PropertyStream.PropertyStreamElement propStream ;
    // A list is only valid directly under a property element; its stream becomes that property's
    // object data.
    if(mPropertyStack.empty())
    {
      throw new SAXException("list must be contained within value element");
    }
    else
    {
      Object stream = mPropertyStack.peek(); 
      if(!(stream instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("list must be contained within value element");
      }
      else
      {
        propStream = (PropertyStream.PropertyStreamElement)stream ;
      }
    }
    PropertyStream listStream = new PropertyStream();
    // Streams built here are marked version '5'; a list has isPage false, which endElement uses to
    // decide whether a finished value stays on the stack.
    listStream.mVersion = '5' ;
    listStream.mIsPage = false;
    propStream.mObjData = listStream;
    mPropertyStack.push(listStream);
    mWithinElement = false ;
  }
    

  private void pushPage() throws SAXException
  {
    PropertyStream pageStream;
    // The outermost page fills the stream handed to the parse constructor; a nested page must sit
    // under a property element and becomes its object data.
    if(mPropertyStack.empty())
    {
      pageStream = mTopPropertyStream;
    }
    else
    {
      Object parent = mPropertyStack.peek(); 
      if(!(parent instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("page must be contained within value element");
      }
      else
      {
        PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;
        pageStream = new PropertyStream();
        propStream.mObjData = pageStream;
      }
    }
    pageStream.mVersion = '5' ;
    pageStream.mIsPage = true;
    // mAssumeValid true gives valid status 1 and false gives 0; the message list is cleared for
    // the new page.
    pageStream.mValidStatus = mAssumeValid ? 1 : 0;
    pageStream.sMessageList = null;
    mPropertyStack.push(pageStream);
    mWithinElement = false ;
  }

    
  private void pushProperty() throws SAXException
  {
    mWithinElement = false ;
    // Creates the property element at once; its name text is attached when </name> arrives.
    mCharType = 'n';
    addProperty();
  }


  private void beginValue(Attributes aAttributes)
    throws SAXException
  {
    PropertyStream.PropertyStreamElement propStream ;
    if(mPropertyStack.empty()) 
    {
      throw new SAXException("value must be contained within a property");
    }
    else 
    {
      Object parent = mPropertyStack.peek(); 
      // Inside a list a value has no enclosing property, so one is created on the spot; under a
      // property, the element already on top receives the value.
      if(parent instanceof PropertyStream) 
      {
        addProperty();
        propStream = (PropertyStream.PropertyStreamElement)(mPropertyStack.peek());
      }
      else
      {
        propStream = (PropertyStream.PropertyStreamElement)parent;
      }
      propStream.mAttribute = aAttributes.getValue("attr") ;
      if(propStream.mAttribute != null)
      {
        // Share the attribute string through the string pool
        propStream.mAttribute = StringPool.add(propStream.mAttribute);
      }
      else
      {
        propStream.mAttribute = null;
      }
      if(propStream.mAttribute != null)
      {
        // The fourth character of attr is read as the storage mode, so any attr present must be at
        // least four characters long; 'J' makes endElement Base64-decode the text.
        propStream.mStorageMode = propStream.mAttribute.charAt(3) ;
      }
      mCharType = 'v';
    }
  }


  private void addProperty() throws SAXException
  {
    // A property must go directly under a page or list stream; the new element is added to that
    // stream and pushed so that name and value find it on top.
    if(mPropertyStack.empty()) 
    {
      throw new SAXException("property must be contained within page or list element");
    }
    else 
    {
      Object stream = mPropertyStack.peek(); 
      if(!(stream instanceof PropertyStream)) 
      {
        throw new SAXException("property must be contained within page or list element");
      }
      else
      {
        PropertyStream pageOrListStream = (PropertyStream)stream;
        PropertyStream.PropertyStreamElement propStream = pageOrListStream.addPropertyStreamElement();
        mPropertyStack.push(propStream);
      }
    }
  }


  final void characters(char[] ch,
                        int start,
                        int length)
    throws SAXException
  {
    // Text is kept only inside name and value elements; whitespace between structural tags is
    // dropped.
    if (mWithinElement)
    {
      mCurChars.append(ch, start, length);
    }
  }


  final void endElement(String uri, String localName, String qName) 
    throws SAXException
  {
    String name = localName ; 
    if(name == null || name.equals(""))
    {
      name = qName ;
    }

    // The text type, not the tag name, chooses this branch, so a name or a text-only value is
    // handled here whatever its closing tag.
    if(mCharType == 'n') 
    {    
      Object parent ;
      PropertyStream.PropertyStreamElement propStream ;
      if(mPropertyStack.empty())
      {
        throw new SAXException("name must be contained within a property");
      } 
      else
      {
        // The property is popped so its parent page or list can be inspected, then pushed back to
        // receive its value.
        parent = mPropertyStack.pop();
      }
      if(!(parent instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("name must be contained within a property");
      } 
      else
      {
        propStream = (PropertyStream.PropertyStreamElement)parent ;

        propStream.mName = StringBufferFactory.exchangeForString(mCurChars) ;
        mCurChars = null ;
      }

      // Let PageStream know that it is resolving properties.
      if(!mPropertyStack.empty())
      {
        Object grandParent = mPropertyStack.peek();
        if(grandParent instanceof PropertyStream)
        {
          PropertyStream pageOrListStream = (PropertyStream)grandParent;
          // Only pages are told that a property got its name; lists are not.
          if(pageOrListStream.isPage())
          {  
            pageOrListStream.notePropertyNamed();
          }
        }
      }
      mPropertyStack.push(propStream) ;
    }
    else if(mCharType == 'v') 
    {
      if(mPropertyStack.empty())
      {
        throw new SAXException("value string must be contained within a property");
      }
      Object parent = mPropertyStack.pop();
      if(!(parent instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("value must be contained within a property");
      }
      PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

      // A value in a page stays on the stack until </property> pops it; a value in a list has no
      // closing property, so it leaves the stack here.
      Object grandParent = mPropertyStack.peek();
      if(!(grandParent instanceof PropertyStream))
      {
        throw new SAXException("property must be contained within a page or list");
      }
      PropertyStream pageOrListStream = (PropertyStream)grandParent;
      if(pageOrListStream.isPage())
      {
        mPropertyStack.push(propStream) ;
      }

      String propValue = StringBufferFactory.exchangeForString(mCurChars) ;
      mCurChars = null ;
      // An empty text value leaves the property with no object data.
      if(propValue.length() == 0)
      {
        propStream.mObjData = null ;
      } 
      else 
      {
        // Example: an attr with 'J' as its fourth character and the text "AAEC" decodes to the
        // bytes 0, 1, 2 wrapped in a ByteArrayInputStream; any other mode stores the text as is.
        if (propStream.mStorageMode == 'J') 
        {
          // Java storage is Base-64-encoded binary
          byte [] byteArray = Base64Util.decodeToByteArray(propValue);
          propStream.mObjData = new ByteArrayInputStream(byteArray);
        }
        else
        {   
          propStream.mObjData = propValue;
        }
      }
    }
    else if(name.equals("property")){
      // Reached for </property> after its value is done; popping the element ends the property.
      if(mPropertyStack.empty())
      {
        throw new SAXException("unmatched end of property");
      }
      Object parent = mPropertyStack.pop();
      if(!(parent instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("unmatched end of property");
      }
      PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;
    }
    else if (name.equals("value"))
    {
      // Reached for a value that held a page or list instead of text, because the nested element
      // reset the text type; the same rule applies as for text values: keep it in a page, drop it
      // in a list.
      if(mPropertyStack.empty())
      {
        throw new SAXException("value must be contained within a property");
      }
      Object parent = mPropertyStack.pop();
      if(!(parent instanceof PropertyStream.PropertyStreamElement))
      {
        throw new SAXException("value must be contained within a property");
      }
      PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

      Object grandParent = mPropertyStack.peek();
      if(!(grandParent instanceof PropertyStream))
      {
        throw new SAXException("property must be contained within a page or list");
      }
      PropertyStream pageOrListStream = (PropertyStream)grandParent;
      if(pageOrListStream.isPage())
      {
        mPropertyStack.push(propStream);
      }
    } 
    else if(name.equals("page"))
    {
      // Closing a page or list pops its stream, returning the stack to the enclosing property.
      if(mPropertyStack.empty())
      {
        throw new SAXException("unmatched page element");
      }
      Object parent = mPropertyStack.pop() ;
      if(!(parent instanceof PropertyStream)) 
      {
        throw new SAXException("unmatched page element");
      }
    } 
    else if (name.equals("list")) 
    {
      if (mPropertyStack.empty())
      {
        throw new SAXException("unmatched list element");
      }
      Object parent = mPropertyStack.pop() ;
      if(!(parent instanceof PropertyStream)) 
      {
        throw new SAXException("unmatched list element");
      }
    }
    // Any buffer the branches above did not turn into a string is returned to StringBufferFactory.
    if(mCurChars != null) 
    {
      StringBufferFactory.release(mCurChars) ;
      mCurChars = null ;
    }
    mCharType = '?' ;
    mWithinElement = false ;
  }


  // Formatting methods

  final void writeXMLBeginPage(boolean aTopPage, String aPageName) throws IOException
  {
    // Each page starts on a new line at the current indentation; the name attribute is left out
    // when the name is null or empty.
    mXMLStream.write("\n");
    writeIndentation();
    mXMLStream.write("<page");
    if (aPageName != null && aPageName.length() > 0)
    {
      mXMLStream.write("  name=\"");
      writeXMLString(aPageName);
      mXMLStream.write("\"");
    }
    mXMLStream.write(">\n");
  }

  final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex)
    throws IOException
  {
    // Delegates with aIsEmpty false, taking the name, property info and attribute characters from
    // the property.
    return writeXMLBeginProperty(aProperty.getName(), 
                                 ((ClipboardPropertyAPI)aProperty).getPropertyInfo(), 
                                 ((ClipboardPropertyAPI)aProperty).getAttribute(),
                                 false,
                                 aInAggregate,
                                 aRepeatingIndex);
  }
  
  final boolean writeXMLBeginProperty(String aName, 
                                      ImmutablePropertyInfo aInfo, 
                                      char[] aAttributes,
                                      int aStartAt,
                                      int aLength,
                                      boolean aIsEmpty,
                                      boolean aInAggregate, 
                                      String aRepeatingIndex)
    throws IOException
  {
     // An unnamed property, such as a list entry, is written as a bare value without property and
     // name wrappers, matching how the parser accepts a value directly inside a list.
     if(aName.length() > 0)
      {
        mXMLStream.write("<property>\n");

        increaseIndentation();

        writeIndentation();
        mXMLStream.write("<name>");
        writeXMLString(aName);
        mXMLStream.write("</name>\n");
        writeIndentation();
      }

    mXMLStream.write("<value  attr=\"");
    writeXMLString(aAttributes, aStartAt, aLength);
    mXMLStream.write("\">");
  
    // Indentation raised here is undone by writeXMLEndProperty, so the two must be called in pairs
    // with the same name and info; for a named list property the level rises by 3 (1 for the
    // property, 2 for the list and its values) and later falls by 3.
    if (aInfo.isModeList())
    {
      mXMLStream.write("\n");
      writeIndentation();
      mXMLStream.write("  <list>\n");
      increaseIndentation();
      increaseIndentation();
    }
    else if(aInfo.isModePage())
    {
      increaseIndentation();
    }
    
    return false;
  }

  /**
   * Write the postamble for a page.
   * @param aTopPage
   * @param aPageName
   */
  final void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException
  {
      // The page name is repeated as an XML comment after the closing tag to show which page it
      // ends.
      writeIndentation();
      mXMLStream.write("</page>");
      if (aPageName != null && aPageName.length() > 0)
      {
        mXMLStream.write(" <!--  name=\"");
        writeXMLString(aPageName);
        mXMLStream.write("\" -->");
      }
      mXMLStream.write("\n");
  }

  
  /**
   * Write the postamble for a property.
   * @param aProperty the property
   * @param aInAggregate
   */
  final void writeXMLEndProperty (ClipboardProperty aProperty, boolean aInAggregate) throws IOException 
  {
    writeXMLEndProperty(aProperty.getName(), ((ClipboardPropertyAPI)aProperty).getPropertyInfo(), false, aInAggregate) ;
  }
  
  
  /**
   * Write the postamble for a property.
   * @param aName the name
   * @param aInfo the property information
   * @param aIsEmpty
   * @param aInAggregate
   */
  final void writeXMLEndProperty (String aName, 
				  ImmutablePropertyInfo aInfo, 
				  boolean aIsEmpty, 
				  boolean aInAggregate) throws IOException 
  {
    if (aInfo.isModeList())
    {
      decreaseIndentation();
      decreaseIndentation();
      writeIndentation();
      mXMLStream.write("  </list>\n");
    }
    else if(aInfo.isModePage())
    {
      decreaseIndentation();
    }
    
    // Only page and list values put their closing tag on its own indented line; a text value
    // closes right after its content.
    if (aInfo.isModePage() || aInfo.isModeList())
    {
      writeIndentation();
    }
    
    mXMLStream.write("</value>\n");
    
    // This mirrors the begin method, which opened the property element only for a non-empty name.
    if(aName.length() > 0)
    {
	decreaseIndentation();
	writeIndentation(); 
	mXMLStream.write("</property>\n"); 
    }
  }



  final void writeXMLCDATA()
  {
  }

  final void writeXMLHeader() throws IOException
  {
    mXMLStream.write("<?xml version=\"1.0\"?>\n");
    // The document carries its own internal grammar, matching the element structure the parser
    // accepts.
    mXMLStream.write("<!DOCTYPE page [\n"
                     + "  <!-- PegaCPAX.dtd 04-Aug-99 -->\n"
                     + "  <!ELEMENT page (property)*>\n"
                     + "  <!ATTLIST page\n"
                     + "    name CDATA #IMPLIED\n"
                     + "    handle CDATA #IMPLIED>\n"
                     + "  <!ELEMENT property (name,value?)>\n"
                     + "  <!ELEMENT name (#PCDATA)>\n"
                     + "  <!ELEMENT value (#PCDATA|list|page)*>\n"
                     + "  <!ATTLIST value attr CDATA #IMPLIED>\n"
                     + "  <!ELEMENT list (value)*>\n"
                     + "]>\n");         
  }


  final void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection)
  {
  }

  final void writeXMLStringValue(String aString) throws IOException
  {
    writeXMLString(aString);
  }
}
