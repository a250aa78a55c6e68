/*
 * Converts between CPAX XML and clipboard data in both directions. For reading, the SAX callbacks
 * startElement, characters and endElement build a tree of PropertyStream pages and lists and their
 * PropertyStreamElement entries. mPropertyStack tracks the open container, and mCurChars collects
 * text. mCharType says whether that text is a name ('n') or a value ('v'), and mWithinElement
 * drops whitespace between tags. For writing, clipboardToXML drives the writeXML methods, which
 * emit page, property, name, value and list tags; begin and end calls must pair up because they
 * raise and lower a shared indentation level.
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

// Internal class used to parse and write CPAX XML element content
class CpaxXMLStream  extends XMLStream
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: CpaxXMLStream.java,v 1.26 2006/10/02 20:11:27 buser Exp $");

  CpaxXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    super(aTopPropertyStream, aAssumeValid);
  }

  /**
   * Writes aPage as CPAX XML to aTarget during construction, with reference properties always
   * expanded; the next constructor leaves that choice to the caller.
   */
  CpaxXMLStream(ClipboardPage aPage, boolean aSortProperties, boolean aSerializeJavaProperties, Writer aTarget) throws IOException
  {
    clipboardToXML(aPage, null, aSortProperties, aSerializeJavaProperties, true, aTarget);
  }
  
  CpaxXMLStream(ClipboardPage aPage, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties, Writer aTarget)
  throws IOException
  {
    clipboardToXML(aPage, null, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aTarget);
  }

  /* These are the methods invoked by the SAX framework
   */

  final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    String name= localName;
    // Without namespace processing the local name can be empty, so the qualified name is used
    // instead.
    if (name == null || (name.equals("")))  name = qName;

    // Each start tag takes a fresh pooled buffer; endElement either turns it into the name or
    // value string or returns it to the pool.
    mCurChars= StringBufferFactory.acquire(2048);
    // Resetting to '?' means text is kept as neither name nor value unless a name or value tag
    // sets the type below, so a nested list or page inside a value cancels the value's own text
    // handling.
    mCharType= '?';
    mWithinElement= true;

    if (name.equals("property"))
    {
      pushProperty();
    }
    else if (name.equals("name"))
    {
      mCharType= 'n';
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
      throw new SAXException(
        "Unrecognized CPAX element: '" +name+ "'" +
        "  Expected one of 'property', 'name', 'value', 'page', 'list'.");
  }

  private void pushList() throws SAXException
  {
    // A list may only appear directly inside a value, whose property element is then on top of the
    // stack.
    if (mPropertyStack.empty())
      throw new SAXException("list must be contained within value element");

    Object stream = mPropertyStack.peek();
    if (!(stream instanceof PropertyStream.PropertyStreamElement))
      throw new SAXException("list must be contained within value element");

    PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement) stream;

    PropertyStream listStream = new PropertyStream();
    listStream.mVersion= '5';
    listStream.mIsPage= false;

    // The list becomes the data of the enclosing property element and stays on the stack until its
    // end tag.
    propStream.mObjData= listStream;
    mPropertyStack.push(listStream);

    mWithinElement= false; // get rid of any following whitespace
  }


  private void pushPage() throws SAXException
  {
    PropertyStream pageStream;
    // An empty stack means this is the outermost page, which fills mTopPropertyStream instead of a
    // new stream; a nested page must sit inside a value and is attached to that property element.
    if (mPropertyStack.empty())
      pageStream= mTopPropertyStream;
    else
    {
      Object parent= mPropertyStack.peek();
      if (!(parent instanceof PropertyStream.PropertyStreamElement))
        throw new SAXException("page must be contained within value element");

      PropertyStream.PropertyStreamElement propStream= (PropertyStream.PropertyStreamElement) parent;

      pageStream= new PropertyStream();
      propStream.mObjData= pageStream;
    }
    pageStream.mVersion= '5';
    pageStream.mIsPage= true;
    // The status is 1 when the parser was told to assume valid input and 0 otherwise; any earlier
    // message list is dropped.
    pageStream.mValidStatus= mAssumeValid ? 1 : 0;
    pageStream.sMessageList= null;

    mPropertyStack.push(pageStream);

    mWithinElement= false; // get rid of any following whitespace
  }

  private void pushProperty() throws SAXException
  {
    mWithinElement= false; // get rid of any following whitespace
    mCharType= 'n';
    addProperty();
  }

  private void beginValue(Attributes aAttributes) throws SAXException
  {
    // A value may appear inside a property or, for list entries, directly inside a list.
    if (mPropertyStack.empty())
      throw new SAXException("value must be contained within a property");

    Object parent= mPropertyStack.peek();
    PropertyStream.PropertyStreamElement propStream;
    if (parent instanceof PropertyStream)
    {
      // When the top of the stack is a page or list stream, the value has no property wrapper, so
      // an unnamed element is created and pushed for it.
      addProperty();
      propStream= (PropertyStream.PropertyStreamElement) mPropertyStack.peek();
    }
    else
      propStream= (PropertyStream.PropertyStreamElement) parent;

    propStream.mAttribute= aAttributes.getValue("attr");
    // Attribute strings are interned through StringPool.
    propStream.mAttribute= propStream.mAttribute == null ? null : StringPool.add(propStream.mAttribute);
    if (propStream.mAttribute != null)
      propStream.mStorageMode= propStream.mAttribute.charAt(3);
    mCharType= 'v';
  }

  private void addProperty() throws SAXException
  {
    if (mPropertyStack.empty())
      throw new SAXException("property must be contained within page or list element");

    Object stream = mPropertyStack.peek();
    // New elements can only be added to a page or list stream.
    if (!(stream instanceof PropertyStream))
      throw new SAXException("property must be contained within page or list element");

    PropertyStream pageOrListStream= (PropertyStream) stream;

    PropertyStream.PropertyStreamElement propStream= pageOrListStream.addPropertyStreamElement();
    mPropertyStack.push(propStream);
  }

  final void characters(char[] ch, int start, int length) throws SAXException
  {
    // Text is collected only between a name or value start tag and the next tag, because the
    // container tags clear mWithinElement.
    if (mWithinElement)
      mCurChars.append(ch, start, length);
  }

  final void endElement(String uri, String localName, String qName) throws SAXException
  {
    String name= localName;
    if (name == null || (name.equals("")))  name = qName;

    // The name and value branches are chosen by the text type set at the start tag, not by the end
    // tag's name.
    if (mCharType == 'n')
    {
      if (mPropertyStack.empty())
        throw new SAXException("name must be contained within a property");

      // The property element is popped only to check its type and reach its parent; it is pushed
      // back below and stays open until the property end tag.
      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream.PropertyStreamElement))
        throw new SAXException("name must be contained within a property");

      PropertyStream.PropertyStreamElement propStream= (PropertyStream.PropertyStreamElement) parent;
      propStream.mName= StringBufferFactory.exchangeForString(mCurChars);
      mCurChars= null;

      if (!mPropertyStack.empty())
      {
        Object grandParent= mPropertyStack.peek();
        if (grandParent instanceof PropertyStream)
        {
          PropertyStream pageOrListStream= (PropertyStream) grandParent;
          // A page is told each time one of its properties receives its name.
          if (pageOrListStream.isPage())
            pageOrListStream.notePropertyNamed();
        }
      }

      mPropertyStack.push(propStream);
    }
    else if (mCharType == 'v')
    {
      if (mPropertyStack.empty())
        throw new SAXException("value string must be contained within a property");

      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream.PropertyStreamElement))
        throw new SAXException("value must be contained within a property");

      PropertyStream.PropertyStreamElement propStream= (PropertyStream.PropertyStreamElement) parent;

      Object grandParent= mPropertyStack.peek();
      if (!(grandParent instanceof PropertyStream))
        throw new SAXException("property must be contained within a page or list");

      PropertyStream pageOrListStream = (PropertyStream) grandParent;
      // Inside a page the element goes back on the stack to wait for its property end tag. Inside
      // a list it stays popped, since list entries are bare values with no property end tag.
      if (pageOrListStream.isPage())
        mPropertyStack.push(propStream);

      String propValue= StringBufferFactory.exchangeForString(mCurChars);
      mCurChars= null;
      // An empty value always yields null whatever the mode. A value whose attr has 'J' as its
      // fourth character becomes a ByteArrayInputStream over the decoded bytes, and any other
      // value is kept as the string.
      if (propValue.length() == 0)
        propStream.mObjData= null;
      else if (propStream.mStorageMode == 'J')
      {
        byte[] byteArray= Base64Util.decodeToByteArray(propValue);
        propStream.mObjData= new ByteArrayInputStream(byteArray);
      }
      else
        propStream.mObjData= propValue;
    }
    else if (name.equals("property"))
    {
      if (mPropertyStack.empty())
        throw new SAXException("unmatched end of property");

      // Pops the property element that was pushed at its start tag.
      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream.PropertyStreamElement))
        throw new SAXException("unmatched end of property");

      PropertyStream.PropertyStreamElement propStream= (PropertyStream.PropertyStreamElement) parent;
    }
    else if (name.equals("value"))
    {
      // Reached only when a nested list or page reset the text type, so the value's data is
      // already that nested stream; only the stack handling of the 'v' branch is repeated.
      if (mPropertyStack.empty())
        throw new SAXException("value must be contained within a property");

      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream.PropertyStreamElement))
        throw new SAXException("value must be contained within a property");

      PropertyStream.PropertyStreamElement propStream= (PropertyStream.PropertyStreamElement) parent;

      Object grandParent= mPropertyStack.peek();
      if (!(grandParent instanceof PropertyStream))
        throw new SAXException("property must be contained within a page or list");

      PropertyStream pageOrListStream = (PropertyStream) grandParent;
      if (pageOrListStream.isPage())
        mPropertyStack.push(propStream);
    }
    else if (name.equals("page"))
    {
      if (mPropertyStack.empty())
        throw new SAXException("unmatched page element");

      // Pops the page stream; for the outermost page this empties the stack.
      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream))
        throw new SAXException("unmatched page element");
    }
    else if (name.equals("list"))
    {
      if (mPropertyStack.empty())
        throw new SAXException("unmatched list element");

      Object parent= mPropertyStack.pop();
      if (!(parent instanceof PropertyStream))
        throw new SAXException("unmatched list element");
    }

    // Buffers not turned into strings above, such as those of property, page and list tags, go
    // back to the pool here.
    if (mCurChars != null)
    {
      StringBufferFactory.release(mCurChars);
      mCurChars= null;
    }
    // The text type is reset, so the next end tag is matched by its name unless a new name or
    // value starts.
    mCharType= '?';
    mWithinElement= false; // get rid of any following whitespace
  }

  /* These are the methods that get invoked by the XMLStream clipboardToXML
   */

  final void writeXMLBeginPage(boolean aTopPage, String aPageName, String aReferenceInfo) throws IOException
  { 
    // Each page starts on a new line at the current indentation; the name attribute is written
    // only when non-empty, and referenceTo only when present.
    mXMLStream.write("\n");
    writeIndentation();
    mXMLStream.write("<page");

    if (aPageName != null && aPageName.length() > 0)
    {
      mXMLStream.write("  name=\"");
      writeXMLString(aPageName);
      mXMLStream.write("\"");
    }

    if (aReferenceInfo != null)
    {
      mXMLStream.write("  referenceTo=\"");
      writeXMLString(aReferenceInfo);
      mXMLStream.write("\"");
    }

    mXMLStream.write(">\n");
  }

  final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException
  {
    // CPAX output never marks a property as empty; the unpacked values go to the seven-argument
    // overload from XMLStream.
    return writeXMLBeginProperty(
        aProperty.getName(),
    
        ((ClipboardPropertyAPI)aProperty).getPropertyInfo(),
    
        ((ClipboardPropertyAPI)aProperty).getAttribute(),
    
        false,
        aInAggregate,
        aRepeatingIndex,
        aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString() : null
    );
  }

  final boolean writeXMLBeginProperty(
      String                      aName,
      ImmutablePropertyInfo       aInfo,
      char[]                      aAttributes,
      int                         aStartAt,
      int                         aLength,
      boolean                     aIsEmpty,
      boolean                     aInAggregate,
      String                      aRepeatingIndex,
      String                      aReferenceString
  )
  throws IOException
  {
    // Skip property tag for value-and-mode only strings.
    if (aName.length() > 0)
    {
      // A named property opens a property element and raises indentation one level;
      // writeXMLEndProperty lowers it again only for a non-empty name, which keeps the pair
      // balanced.
      mXMLStream.write("<property>\n");
      increaseIndentation();
      writeIndentation();
      mXMLStream.write("<name>");
      writeXMLString(aName);
      mXMLStream.write("</name>\n");
      writeIndentation();
    }

    // Writeout the value of the property
    mXMLStream.write("<value  attr=\"");
    // Only the given slice of the attribute characters is written, aLength characters starting at
    // aStartAt.
    writeXMLString(aAttributes, aStartAt, aLength);
    mXMLStream.write("\">");
    // A list value raises indentation by two levels and a page value by one. writeXMLEndProperty
    // undoes the same amounts for the same mode, so the mode must match between the two calls.
    if (aInfo.isModeList())
    {
      mXMLStream.write("\n");
      writeIndentation();
      mXMLStream.write("  <list>\n");
      increaseIndentation();
      increaseIndentation();
    }
    else if (aInfo.isModePage())
    {
      increaseIndentation();
    }
    // Always false; the empty flag, aggregate flag, repeating index and reference string have no
    // effect on CPAX output.
    return false;
  }


  final void writeXMLCDATA()
  {
    // No CDATA when using CPAX
  }


  final void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException
  {
    writeIndentation();
    mXMLStream.write("</page>");
    if (aPageName != null && aPageName.length() > 0)
    {
      // The page name is repeated in an XML comment after the closing tag.
      mXMLStream.write(" <!--  name=\"");
      writeXMLString(aPageName);
      mXMLStream.write("\" -->");
    }
    mXMLStream.write("\n");
  }



  final void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException
  {
    // The empty flag passed on is always false.
    writeXMLEndProperty(
        aProperty.getName(),
    
        ((ClipboardPropertyAPI)aProperty).getPropertyInfo(),
        
        false,
        aInAggregate
    );
  }


  final void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException
  {
    if (aInfo.isModeList())
    {
      decreaseIndentation();
      decreaseIndentation();
      writeIndentation();
      mXMLStream.write("  </list>\n");
    }
    else if (aInfo.isModePage())
    {
      decreaseIndentation();
    }
    // Only list or page values get their closing tag indented; plain string values do not.
    if (aInfo.isModePage() || aInfo.isModeList())
      writeIndentation();
    mXMLStream.write("</value>\n");
    // Don't write out the property tag if name is empty
    if (aName.length() > 0)
    {
      decreaseIndentation();
      writeIndentation();
      mXMLStream.write("</property>\n");
    }
  }


  final void writeXMLHeader() throws IOException
  {
    // The header carries an inline DTD for page, property, name, value and list, the same elements
    // startElement accepts.
    mXMLStream.write("<?xml version=\"1.0\"?>\n");
    mXMLStream.write("<!DOCTYPE page [\n");
    mXMLStream.write("  <!-- PegaCPAX.dtd 04-Aug-99 -->\n");
    mXMLStream.write("  <!ELEMENT page (property)*>\n");
    mXMLStream.write("  <!ATTLIST page\n");
    mXMLStream.write("    name CDATA #IMPLIED\n");
    mXMLStream.write("    handle CDATA #IMPLIED\n");
    mXMLStream.write("    referenceTo CDATA #IMPLIED>\n");
    mXMLStream.write("  <!ELEMENT property (name,value?)>\n");
    mXMLStream.write("  <!ELEMENT name (#PCDATA)>\n");
    mXMLStream.write("  <!ELEMENT value (#PCDATA|list|page)*>\n");
    mXMLStream.write("  <!ATTLIST value attr CDATA #IMPLIED>\n");
    mXMLStream.write("  <!ELEMENT list (value)*>\n");
    mXMLStream.write("]>\n");
  }


  final void writeXMLMessages   (
                                  ClipboardPage   aPage,
                                  Collection      aPropertyCollection
                                )
  {
    // Do not write Messages for CPAX kind of streams
  }



  final void writeXMLStringValue(String aString) throws IOException
  {
    // String values go through writeXMLString, the same routine used for names and attribute text.
    writeXMLString(aString);
  }
}
