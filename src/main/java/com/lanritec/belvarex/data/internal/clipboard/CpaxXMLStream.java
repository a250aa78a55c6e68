/*
 * Reads and writes clipboard pages in the CPAX XML form, where a page holds property elements,
 * each with a name and an optional value, and a value holds text, a nested page or a list of
 * values. On input, the SAX callbacks startElement, characters and endElement build a tree of
 * PropertyStream objects (pages and lists) and PropertyStream.PropertyStreamElement objects
 * (properties). They track nesting with mPropertyStack, and use mCharType, mWithinElement and
 * mCurChars to collect the text of the element that was opened last. On output, the page
 * constructors call clipboardToXML, and the writeXML* overrides emit the header, page, property,
 * value and list tags. Each begin call raises the indentation that its matching end call lowers,
 * so begin and end calls must come in pairs.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * CpaxXMLStream is an implementation of XMLStream
 * which uses only the CPAX language - no DPAX is used.
 *
 */
class CpaxXMLStream extends XMLStream
{

    /**
     * Constructor to create XMLStream from a property stream.
     */
    CpaxXMLStream( PropertyStream aTopPropertyStream, boolean aAssumeValid )
    {
        // Used for parsing: the SAX callbacks below fill in the page tree, starting from the top
        // property stream given here.
        super( aTopPropertyStream, aAssumeValid );
    }  // end CpaxXMLStream

    /**
     * Constructor for creating XML pages from clipboard pages.
     *
     * @param aPage The page to generate the XML string from.
     */
    CpaxXMLStream( ClipboardPage aPage, boolean aSortProperties, boolean aSerializeJavaProperties, Writer aTarget )
            throws IOException
    {
        // Serializes aPage to aTarget while the object is being built, always expanding reference
        // properties; the next constructor lets the caller choose that flag instead.
        clipboardToXML( aPage, null, aSortProperties, aSerializeJavaProperties, true, true, aTarget );
    }  // end CpaxXMLStream

    /**
     * Constructor for creating XML pages from clipboard pages.
     *
     * @param aPage The page to generate the XML string from.
     */
    CpaxXMLStream( ClipboardPage aPage, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties, Writer aTarget )
            throws IOException
    {
        // Same as the constructor above, except that reference expansion follows
        // aExpandReferenceProperties.
        clipboardToXML( aPage, null, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, true, aTarget );
    }  // end CpaxXMLStream


    //  Abstract methods from XMLStream.
    //------------------------------------

    //  XML char input
    @Override
    final void startElement( String uri, String localName, String qName, Attributes attributes )
            throws SAXException
    {
        // SAX supplies an empty localName when namespace processing is off, so the qualified name
        // is used in that case.
        String name = localName;
        if ( (name == null) || (name.equals( "" )) )
        {
            name = qName;
        }

        // Each start tag takes a pooled buffer of capacity 2048, which endElement later turns into
        // a string or releases. mWithinElement starts true so that characters() collects text. The
        // structural helpers set it back to false, so whitespace between tags is dropped and only
        // name and value text is kept.
        mCurChars = StringBuilderFactory.acquire( 2048 );
        mCharType = '?';
        mWithinElement = true;

        if ( name.equals( "property" ) )
        {
            pushProperty();
        }
        else if ( name.equals( "name" ) )
        {
            mCharType = 'n';
        }
        else if ( name.equals( "value" ) )
        {
            beginValue( attributes );
        }
        else if ( name.equals( "page" ) )
        {
            pushPage();
        }
        else if ( name.equals( "list" ) )
        {
            pushList();
        }
        else
        {
            // Any element outside the five CPAX names aborts the parse.
            throw new SAXException( "Unrecognized CPAX element: '" + name +
                    "'  Expected one of 'property', 'name', 'value', 'page', 'list'." );
        }
    }  // end startElement

    /**
     * Handles a list start tag. The stack top must be a property element, since a list sits inside
     * that property's value. A new non-page PropertyStream becomes the property's data and is
     * pushed, so the list's values are added to it.
     */
    private void pushList()
            throws SAXException
    {
        if ( mPropertyStack.empty() )
        {
            throw new SAXException( "list must be contained within value element" );
        }
        Object stream = mPropertyStack.peek();
        if ( !(stream instanceof PropertyStream.PropertyStreamElement) )
        {
            throw new SAXException( "list must be contained within value element" );
        }
        PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)( stream );
        PropertyStream listStream = new PropertyStream();
        listStream.mVersion = '5';
        listStream.mIsPage = false;
        propStream.mObjData = listStream;
        mPropertyStack.push( listStream );
        mWithinElement = false;
    }  // end pushList

    /**
     *  Used when we see a "page" element in a CPAX stream.
     *
     * @throws SAXException If the tag isn't allowed here.
     */
    private void pushPage()
            throws SAXException
    {
        PropertyStream pageStream;
        // The first page opened on an empty stack is the root and reuses mTopPropertyStream. Any
        // later page must sit inside a value and becomes the data of that value's property.
        if ( mPropertyStack.empty() )
        {
            pageStream = mTopPropertyStream;
        }
        else
        {
            Object parent = mPropertyStack.peek();
            if ( !(parent instanceof PropertyStream.PropertyStreamElement) )
            {
                throw new SAXException( "page must be contained within value element" );
            }
            PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)( parent );
            pageStream = new PropertyStream();
            propStream.mObjData = pageStream;
        }
        pageStream.mVersion = '5';
        pageStream.mIsPage = true;
        // Every page, root or nested, gets mValidStatus 1 when mAssumeValid is set and 0
        // otherwise, and its message list is cleared.
        pageStream.mValidStatus = ( mAssumeValid ? 1 : 0 );
        pageStream.sMessageList = null;
        mPropertyStack.push( pageStream );
        mWithinElement = false;
    }  // end pushPage

    /**
     *  Used when we see a "property" element in a CPAX stream.
     *
     * @throws SAXException If the tag isn't allowed here.
     */
    private void pushProperty()
            throws SAXException
    {
        mWithinElement = false;
        // mCharType is already 'n' here, so an end tag met before any name or value start tag is
        // handled by endElement as the end of a name.
        mCharType = 'n';
        addProperty();
    }  // end pushProperty

    /**
     * Begin value.
     *
     * @param aAttributes the attributes
     */
    private void beginValue( Attributes aAttributes )
            throws SAXException
    {
        // A value is accepted in two places. Directly inside a page or list (stack top is a
        // PropertyStream), an unnamed property element is created and pushed, which is how list
        // entries arrive. Inside a property, the property element already on the stack is used.
        if ( mPropertyStack.empty() )
        {
            throw new SAXException( "value must be contained within a property" );
        }

        Object parent = mPropertyStack.peek();
        PropertyStream.PropertyStreamElement propStream;
        if ( parent instanceof PropertyStream )
        {
            //  No name was given
            //  ( other than "top page" ), create property for top page.
            addProperty();
            propStream = (PropertyStream.PropertyStreamElement)mPropertyStack.peek();
        }
        else
        {
            propStream = (PropertyStream.PropertyStreamElement)parent;
        }

        // attr is optional. When present, its character at index 3 becomes the storage mode, so an
        // attr shorter than four characters makes charAt throw StringIndexOutOfBoundsException.
        // endElement decodes mode 'J' as Base64.
        propStream.mAttribute = aAttributes.getValue( "attr" );
        if ( propStream.mAttribute != null )
        {
            propStream.mStorageMode = propStream.mAttribute.charAt( 3 );
        }

        mCharType = 'v';
    }

    /**
     * Add property.
     */
    private void addProperty()
            throws SAXException
    {
        // Adds a new element to the page or list on top of the stack and pushes it, so the name
        // and value text that follow land on it. Anything else on top is rejected.
        if ( mPropertyStack.empty() )
        {
            throw new SAXException( "property must be contained within page or list element" );
        }

        Object stream = mPropertyStack.peek();
        if ( !(stream instanceof PropertyStream) )
        {
            throw new SAXException( "property must be contained within page or list element" );
        }
        PropertyStream pageOrListStream = (PropertyStream)stream;
        PropertyStream.PropertyStreamElement propStream = pageOrListStream.addPropertyStreamElement();
        mPropertyStack.push( propStream );
    }

    /**
     * Characters from XML parser.
     *
     * @param ch     chars
     * @param start  starting index
     * @param length characters to copy
     */
    @Override
    final void characters( char[] ch, int start, int length )
            throws SAXException
    {
        // Only name and value text is kept. SAX may split one run of text across several calls, so
        // the chunks are appended.
        if ( mWithinElement )
        {
            mCurChars.append( ch, start, length );
        }
    }

    /**
     * End of element.
     */
    @Override
    final void endElement( String uri, String localName, String qName )
            throws SAXException
    {
        // An end tag is classified first by mCharType, set by the latest start tag, and only then
        // by its name. So </name> and a text-only </value> take the 'n' and 'v' branches, while a
        // </value> closing a nested page or list takes the name branch, because those start tags
        // reset mCharType to '?'.
        try
        {
            String name = localName;
            if ( (name == null) || (name.equals( "" )) )
            {
                name = qName;
            }
            if ( mCharType == 'n' )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "name must be contained within a property" );
                }
                // The property element is popped to check its type and given its name, then pushed
                // back so the value and the property end tag still find it.
                Object parent = mPropertyStack.pop();
                if ( !( parent instanceof PropertyStream.PropertyStreamElement ) )
                {
                    throw new SAXException( "name must be contained within a property" );
                }
                PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

                propStream.mName = StringBuilderFactory.exchangeForString( mCurChars );
                mCurChars = null;

                if ( !mPropertyStack.empty() )
                {
                    Object grandParent = mPropertyStack.peek();
                    if ( grandParent instanceof PropertyStream )
                    {
                        PropertyStream pageOrListStream = (PropertyStream)grandParent;
                        // Only pages are told that a property was named; list entries carry no
                        // name.
                        if ( pageOrListStream.isPage() )
                        {
                            pageOrListStream.notePropertyNamed();
                        }
                    }
                }
                mPropertyStack.push(propStream);
            }
            else if ( mCharType == 'v' )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "value string must be contained within a property" );
                }
                Object parent = mPropertyStack.pop();
                if (! (parent instanceof PropertyStream.PropertyStreamElement ) )
                {
                    throw new SAXException( "value must be contained within a property" );
                }
                PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

                Object grandParent = mPropertyStack.peek();
                if ( ! (grandParent instanceof PropertyStream ) )
                {
                    throw new SAXException( "property must be contained within a page or list" );
                }
                PropertyStream pageOrListStream = (PropertyStream)grandParent;

                // A property on a page is pushed back so that the coming </property> pops it. A
                // list entry has no property tag, so it stays popped and the list is on top again
                // for its next value.
                if ( pageOrListStream.isPage() )
                {
                    mPropertyStack.push( propStream );
                }

                // ( exchangeForString() will release the buffer. )
                String propValue = StringBuilderFactory.exchangeForString( mCurChars );
                mCurChars = null;

                // Empty text leaves the data null. Mode 'J' text is Base64-decoded and wrapped in
                // a ByteArrayInputStream. Any other text is kept as the String itself.
                if ( propValue.length() == 0 )
                {
                    propStream.mObjData = null;
                }
                else if ( propStream.mStorageMode == 'J' )
                {
                    // Base 64 format
                    byte[] byteArray = Base64Util.decodeToByteArray( propValue );
                    propStream.mObjData = new ByteArrayInputStream( byteArray );
                }
                else
                {
                    propStream.mObjData = propValue;
                }
            }
            else if ( name.equals( "property" ) )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "unmatched end of property" );
                }
                // Removes the property element that the name and value branches left on the stack.
                Object parent = mPropertyStack.pop();
                if (! (parent instanceof PropertyStream.PropertyStreamElement ) )
                {
                    throw new SAXException( "unmatched end of property" );
                }
                PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

            }
            else if ( name.equals( "value" ) )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "value must be contained within a property" );
                }
                // Reached when the value held a page or list. The nested stream is already the
                // property's data, so only the stack is restored, using the same push-back rule
                // for pages as the 'v' branch.
                Object parent = mPropertyStack.pop();
                if (! (parent instanceof PropertyStream.PropertyStreamElement ) )
                {
                    throw new SAXException( "value must be contained within a property" );
                }
                PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;

                Object grandParent = mPropertyStack.peek();
                if ( ! (grandParent instanceof PropertyStream ) )
                {
                    throw new SAXException( "property must be contained within a page or list" );
                }
                PropertyStream pageOrListStream = (PropertyStream)grandParent;

                if ( pageOrListStream.isPage() )
                {
                    mPropertyStack.push( propStream );
                }
            }
            else if ( name.equals( "page" ) )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "unmatched page element" );
                }
                // The page stream itself is on top here. Popping it exposes the property element
                // that holds it, or empties the stack for the root page.
                Object parent = mPropertyStack.pop();
                if (! (parent instanceof PropertyStream ) )
                {
                    throw new SAXException( "unmatched page element" );
                }
            }
            else if ( name.equals( "list" ) )
            {
                if ( mPropertyStack.empty() )
                {
                    throw new SAXException( "unmatched list element" );
                }
                // Popping the list stream exposes the property element whose value contained the
                // list.
                Object parent = mPropertyStack.pop();
                if (! (parent instanceof PropertyStream ) )
                {
                    throw new SAXException( "unmatched list element" );
                }
            }
            // Resets the state so that text between this end tag and the next start tag is
            // ignored.
            mCharType = '?';
            mWithinElement = false;
        }
        finally
        {
            // Releases the buffer to StringBuilderFactory unless exchangeForString already
            // consumed it and mCurChars was set to null; this also runs when a SAXException was
            // thrown.
            if ( mCurChars != null )
            {
                StringBuilderFactory.release( mCurChars );
                mCurChars = null;
            }
        }
    }

    /**
     * XML output methods
     *
     * @param aTopPage
     * @param aPageName
     * @throws IOException
     */
    @Override
    final void writeXMLBeginPage( boolean aTopPage, String aPageName, String aReferenceInfo )
            throws IOException
    {
        // Each page starts on a new line at the current indentation. The name and referenceTo
        // attributes are escaped and written only when they are non-empty.
        mXMLStream.write( "\n" );
        writeIndentation();
        mXMLStream.write( "<page" );

        if ((aPageName) != (null) && (aPageName.length())> (0))
        {
            mXMLStream.write( "  name=\"" );
            writeXMLString( aPageName );
            mXMLStream.write( "\"" );
        }
        if ( aReferenceInfo != null && aReferenceInfo.length() > 0 )
        {
            mXMLStream.write( "  referenceTo=\"" );
            writeXMLString( aReferenceInfo );
            mXMLStream.write( "\"" );
        }
        mXMLStream.write( ">\n" );
    }  // end writeXMLBeginPage

    /**
     * No CDATA section is written in this format; text goes through writeXMLString instead.
     */
    @Override
    final void writeXMLCDATA()
    {
        // Deliberately empty
    }

    @Override
    final void writeXMLHeader()
            throws IOException
    {
        // Writes the XML declaration and an inline DTD. In it, a page holds properties, a property
        // holds a name and an optional value, a value holds text, lists or pages, and a list holds
        // values. The parser above checks the same nesting through its stack.
        mXMLStream.write( "<?xml version=\"1.0\"?>\n" );
        mXMLStream.write( "<!DOCTYPE page [\n" );
        mXMLStream.write( "  <!-- PegaCPAX.dtd 04-Aug-99 -->\n" );
        mXMLStream.write( "  <!ELEMENT page (property)*>\n" );
        mXMLStream.write( "  <!ATTLIST page\n" );
        mXMLStream.write( "    name CDATA #IMPLIED\n" );
        mXMLStream.write( "    handle CDATA #IMPLIED\n" );
        mXMLStream.write( "    referenceTo CDATA #IMPLIED>\n" );
        mXMLStream.write( "  <!ELEMENT property (name,value?)>\n" );
        mXMLStream.write( "  <!ELEMENT name (#PCDATA)>\n" );
        mXMLStream.write( "  <!ELEMENT value (#PCDATA|list|page)*>\n" );
        mXMLStream.write( "  <!ATTLIST value\n" );
        mXMLStream.write( "    attr CDATA #IMPLIED\n" );
        mXMLStream.write( "    referenceTo CDATA #IMPLIED>\n" );
        mXMLStream.write( "  <!ELEMENT list (value)*>\n" );
        mXMLStream.write( "]>\n" );
    }  // end writeXMLHeader

    /**
     * Page messages are not written in CPAX output.
     */
    @Override
    final void writeXMLMessages( ClipboardPage aPage, Collection aPropertyCollection )
    {
        // Intentionally empty
    }

    @Override
    final boolean writeXMLBeginProperty( ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex )
            throws IOException
    {
        // Casts the property to ClipboardPropertyAPI to read its property info and attribute, and
        // passes a literal false plus the caller's aggregate flag and index. A reference string is
        // supplied only when the property is defined as a reference; otherwise null is passed.
        return writeXMLBeginProperty( aProperty.getName(),
                ( (ClipboardPropertyAPI)aProperty ).getPropertyInfo(),
                ( (ClipboardPropertyAPI)aProperty).getAttribute(),
                false, aInAggregate, aRepeatingIndex,
                aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString() : null );
    }  // end writeXMLBeginProperty

    @Override
    final boolean writeXMLBeginProperty( String aName, ImmutablePropertyInfo aInfo,
            char[] aAttributes, int aStartAt, int aLength,
            boolean aIsEmpty, boolean aInAggregate, String aRepeatingIndex, String aReferenceString )
            throws IOException
    {
        // An empty name writes only the value element, which is the form list entries take in the
        // DTD.
        if ( (aName).length() > 0 )
        {
            mXMLStream.write( "<property>\n" );
            increaseIndentation();
            writeIndentation();
            mXMLStream.write( "<name>" );
            writeXMLString( aName );
            mXMLStream.write( "</name>\n" );

            writeIndentation();
        }

        // attr is always written, even when empty, and the parser reads its character at index 3
        // as the storage mode. The two writes together produce two spaces before attr.
        mXMLStream.write( "<value " );
        mXMLStream.write( " attr=\"" );
        writeXMLString( aAttributes, aStartAt, aLength );
        mXMLStream.write( "\"" );
        if ( aReferenceString != null && aReferenceString.length() >0 )
        {
           mXMLStream.write( "  referenceTo=\"" );
           writeXMLString( aReferenceString );
           mXMLStream.write( "\"" );
        }
        mXMLStream.write( ">" );
        // Example: a named list property raises indentation once for the name and twice for the
        // list, three levels in all, and writeXMLEndProperty lowers them again in reverse order.
        if ( aInfo.isModeList() )
        {
            mXMLStream.write( "\n" );
            writeIndentation();
            mXMLStream.write( "  <list>\n" );

            increaseIndentation();
            increaseIndentation();
        }
        else if ( aInfo.isModePage() )
        {
            increaseIndentation();
        }

        // Always returns false, whatever the property.
        return false;
    }  // end writeXMLBeginProperty

    @Override
    final void writeXMLEndPage( boolean aTopPage, String aPageName )
            throws IOException
    {
        writeIndentation();
        // When a page name is given, it is repeated inside an XML comment after the closing tag,
        // which SAX content callbacks do not report, so parsing is unaffected.
        mXMLStream.write( "</page>" );

        if ( (aPageName != null) && (aPageName.length()) > (0) )
        {
            mXMLStream.write( " <!--  name=\"" );
            writeXMLString( aPageName );
            mXMLStream.write( "\" -->" );
        }
        mXMLStream.write( "\n" );
    }  // end writeXMLEndPage

    @Override
    final void writeXMLEndProperty( ClipboardProperty aProperty, boolean aInAggregate )
            throws IOException
    {
        // Reads the property info through the ClipboardPropertyAPI cast and passes false for
        // aIsEmpty.
        writeXMLEndProperty( aProperty.getName(), ((ClipboardPropertyAPI) aProperty).getPropertyInfo(), false, aInAggregate );
    }  // end writeXMLEndProperty

    @Override
    final void writeXMLEndProperty( String aName, ImmutablePropertyInfo aInfo,
            boolean aIsEmpty, boolean aInAggregate )
            throws IOException
    {
        // Undoes writeXMLBeginProperty's indentation in reverse: two levels for a list and one for
        // a page, then one more for the name. A plain text value closes on the same line as its
        // opening tag.
        if ( aInfo.isModeList() )
        {
            decreaseIndentation();
            decreaseIndentation();

            writeIndentation();
            mXMLStream.write( "  </list>\n" );
        }
        else if ( aInfo.isModePage() )
        {
            decreaseIndentation();
        }
        // Only page and list values put </value> on its own indented line.
        if ( aInfo.isModePage() || aInfo.isModeList() )
        {
            writeIndentation();
        }
        mXMLStream.write( "</value>\n" );

        if ( (aName).length() > (0) )
        {
            decreaseIndentation();
            writeIndentation();
            mXMLStream.write( "</property>\n" );
        }
    }  // end writeXMLEndProperty

    @Override
    final void writeXMLStringValue( String aString, boolean isNumeric )
            throws IOException
    {
        // Numeric and other values are written the same way, through the single-argument overload.
        writeXMLStringValue( aString );
    }  // end writeXMLStringValue

    @Override
    final void writeXMLStringValue( String aString )
            throws IOException
    {
        // The value is written as escaped text, so stored characters cannot break the surrounding
        // markup.
        writeXMLString( aString );
    }
    /**
     * Registers the id string with ModuleVersion when the class is initialized and keeps the
     * returned value in this field.
     */
    private static final String VERSION = ModuleVersion.register( "$Id: CpaxXMLStream.java 99841 2014-07-31 16:59:29Z SampleAuthorOne $" );

}  // end class CpaxXMLStream
