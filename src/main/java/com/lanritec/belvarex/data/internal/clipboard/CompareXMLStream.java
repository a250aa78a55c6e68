package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.clipboard.compare.IXMLStreamWriter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Adapter that runs the inherited clipboard-to-XML walk but hands every write callback to an
 * IXMLStreamWriter, so the caller decides the output; it never parses XML.
 */
public class CompareXMLStream extends XMLStream
{
  private static final String VERSION =  ModuleVersion.register("$Id: CompareXMLStream.java 39186 2012-11-12 22:29:46Z ExampleUser $");

  private static final LogHelper oLog = new LogHelper(CompareXMLStream.class);
  private IXMLStreamWriter mCaller;
  /**
   * Both flags default to true, so attributes and emptiness are read unless a caller turns them
   * off.
   */
  private boolean          mGetAttributes = true;
  private boolean          mCheckIsEmpty = true;


  // Parsing constructor - not supported by this stream
  CompareXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    // cannot be called - only the constructor with IXMLStreamWriter as argument...
    throw new UnsupportedOperationException("Unsupported operation - parsing not supported by CompareXMLStream");
  }

  // In this construction the XMLStream is in the mode where it is generating XML, so no parser will be invoked.
  public CompareXMLStream(IXMLStreamWriter aCaller)
  {
    mCaller = aCaller;
  }

  public boolean isCheckIsEmpty()
  {
    return mCheckIsEmpty;
  }

  public void setCheckIsEmpty(boolean aCheckIsEmpty)
  {
    this.mCheckIsEmpty = aCheckIsEmpty;
  }

  public boolean isGetAttributes()
  {
    return mGetAttributes;
  }

  public void setGetAttributes(boolean aGetAttributes)
  {
    this.mGetAttributes = aGetAttributes;
  }
  
  /**
   * Writes the page through this stream, so all output comes from mCaller's callbacks; aWriter is
   * passed on to the inherited walk.
   */
  public void doConversion(ClipboardPage aPage, Writer aWriter, boolean aSortProperties) throws IOException
  {
    // The null and the three true flags are fixed for every comparison; only property sorting can
    // be chosen by the caller.
    clipboardToXML(
        aPage,
        null,
        aSortProperties, // sort properties ?
        true,
        true,
        true,
        aWriter);
  }
  
  /**
   * The SAX handlers below only serve parsing, which this class never does, so each one fails with
   * a SAXException.
   */
  @Override
  final void startElement(String uri,
                          String localName,
                          String qName,
                          Attributes attributes) throws SAXException
  {
    throw new SAXException( "Unsupported operation - parsing not supported by CompareXMLStream");
  }

  @Override
  final void characters(char ch[],
                        int start,
                        int length) throws SAXException
  {
    throw new SAXException( "Unsupported operation - parsing not supported by CompareXMLStream");
  }

  /**
   * Receive notification of the end of an element.
   *
   * @param uri The Namespace URI, or the empty string if the
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @exception org.xml.sax.SAXException always, as parsing is not supported
   */
  @Override
  final void endElement(String uri,
                        String localName,
                        String qName) throws SAXException
  {
    throw new SAXException( "Unsupported operation - parsing not supported by CompareXMLStream");
  }
  
  // The methods for writing an XML stream are here below

  /**
   * Writes the beginning of a page to the stream
   * 
   * aTopPage indicates whether this is a top level page or not          
   * aPageName is the name of the page
   * aReferenceInfo is the information for a page being referenced
   *     
   */
  @Override
  final void writeXMLBeginPage (boolean aTopPage, String aPageName, String aReferenceInfo) throws IOException
  {
    mCaller.writeXMLBeginPage(aTopPage, aPageName, aReferenceInfo);
  }

  /**
   * Write to the stream that the encoding of the beginning of a property
   * 
   * @param aProperty - the property
   * @param aInAggregate - flag to indicate whether this is part of an aggregate (list)
   * @param aRepeatingIndex - index of repeating property or null if non repeating property
   * 
   * @return result of the name-based overload
   * 
   */
  @Override
  final boolean writeXMLBeginProperty (ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException
  {
    // The caller sees the ClipboardProperty overload first and then the name-based one through the
    // delegation below, so an IXMLStreamWriter gets two begin calls per property.
    mCaller.writeXMLBeginProperty(aProperty, aInAggregate, aRepeatingIndex);

    // Delegate to the name-based overload
    return writeXMLBeginProperty (
            aProperty.getName(), 
            ((ClipboardPropertyAPI)aProperty).getPropertyInfo(),
            (mGetAttributes ? ((ClipboardPropertyAPI)aProperty).getAttribute() : null),
            (mCheckIsEmpty ? aProperty.isEmpty() : false),
            aInAggregate, 
            aRepeatingIndex,
            (aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString()  : null));
  }
  
  @Override
  final boolean writeXMLBeginProperty (
      String aName,                 // property name
      ImmutablePropertyInfo aInfo,  // information about the property
      char[] aAttributes,           // attributes string (char array)
      int aAttribStartAt,           // starting offset of the char array where the attributes are
      int aAttribLength,            // length of the attributes section in the char array
      boolean aIsEmpty,             // whether the property is empty
      boolean aInAggregate,         // flag to indicate whether this is part of an aggregate (list)
      String aRepIndex,             // index in case of repeating property
      String aReferenceString       // reference to this property (otherwise null)
      ) throws IOException
  {
    // The return value from the caller decides whether the property is treated as an aggregate; it
    // is passed back unchanged.
    boolean thisPropIsAggregate = mCaller.writeXMLBeginProperty(
        aName, 
        aInfo,
        aAttributes,
        aAttribStartAt,
        aAttribLength,
        aIsEmpty,
        aInAggregate, 
        aRepIndex,
        aReferenceString);
    return thisPropIsAggregate;  
  }

  /**
   * Writes the start of a CDATA section to the stream
   */
  @Override
  final void writeXMLCDATA() throws IOException
  {
    mCaller.writeXMLCDATA();
  }
  
  /**
   * Write to the stream that the encoding of the end of a page is reached
   */
  @Override
  final void writeXMLEndPage (boolean aTopPage, String aPageName) throws IOException
  {
    mCaller.writeXMLEndPage(aTopPage, aPageName);
  }

  /**
   * Write to the stream that the encoding of the end of a property is reached
   * 
   * @param aProperty     The property of the stream to write
   * @param aInAggregate  Whether this property is part of an aggregate
   */
  @Override
  final void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException
  {
    mCaller.writeXMLEndProperty(aProperty, aInAggregate);
  }
  
  @Override
  final void writeXMLEndProperty(String aPropertyName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException
  {
    mCaller.writeXMLEndProperty(aPropertyName, aInfo, aIsEmpty, aInAggregate);
  }

  /**
   * Write the header of the XML representation
   */
  @Override
  final void writeXMLHeader() throws IOException
  {
    mCaller.writeXMLHeader();
  }

  /**
   * Writes out information about any messages held by the page
   * 
   * @param aPage                 The page holding the messages
   * @param aPropertyCollection   The property collection
   */
  @Override
  final void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection) throws IOException
  {
    mCaller.writeXMLMessages(aPage, aPropertyCollection);
  }
  
  /**
   * Writes out a string value to the XML stream rep.
   * 
   * @param aString - value to write to the stream
   * @param isNumeric - indicator whether this is a numeric value (ignored here)
   * 
   */
  @Override
  final void writeXMLStringValue (String aString, boolean isNumeric) throws IOException
  {
    // isNumeric is dropped, so numeric and text values reach the caller in the same way.
    writeXMLStringValue(aString);
  }

  /**
   * Writes out a string value to the XML stream rep.
   * 
   * @param aString - value to write to the stream
   * 
   */
  @Override
  final void writeXMLStringValue (String aString) throws IOException
  {
    mCaller.writeXMLStringValue(aString);
  }
  
  @Override
  boolean shouldWritePropertyToStream (ClipboardProperty aProperty)
  {
    // Filtering is left entirely to the caller; a false result leaves the property out of the
    // stream.
    boolean result = mCaller.shouldWritePropertyToStream(aProperty);
    return result;
  }
  
  //-----
  // For Workbench and debugging/logging purposes a function that returns debug informationn in a XML formatted string.
  public static String getSortedWorkbenchXML (ClipboardPage aPage)
  {
    // The builder starts at 60000 characters to cut down regrowth for large pages.
    StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
    try
    {
      Writer wTarget;
      wTarget = (Writer)PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
      // Writes the page to the specified writer in an XML format using the WorkbenchXMLStream.
      new WorkbenchXMLStream(aPage, null, 
              true, true, true, true, wTarget);
      
      // exchangeForString hands the builder back to the factory, so the reference is cleared here
      // to keep the finally block from releasing it twice.
      String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget); // get the thing out and clear content
      sbTarget = null;
      return sReturnValue;
    }
    catch( IOException ioEx )
    {
      // A writer backed by a StringBuilder should not throw I/O errors, so this is treated as an
      // assertion failure and not as a recoverable error.
      oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception",ioEx);
      throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
    }
    finally 
    {
      // sbTarget is non-null only when the exchange did not happen, meaning an exception was
      // thrown, so the builder goes back to the pool here.
      if( sbTarget != null )
      {
        StringBuilderFactory.release( sbTarget ); 
      }
    }  
  }
}
