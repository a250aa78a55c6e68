/*
 * Adapts the clipboard serialization walk of XMLStream to an IXMLStreamWriter. doConversion starts
 * clipboardToXML, and each write callback that walk makes is passed to the writer held in mCaller,
 * so the writer decides what is produced. Two flags shape what the writer sees for each property:
 * mGetAttributes controls whether attributes are fetched, and mCheckIsEmpty controls whether
 * emptiness is tested. The parsing constructor and every SAX callback throw, so instances can only
 * write. getSortedWorkbenchXML is a separate static helper that renders a page into a string
 * through WorkbenchXMLStream.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.StringBufferWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// Forwards the clipboard-to-XML serialization callbacks to an IXMLStreamWriter.
// Parsing is not supported.
public class CompareXMLStream extends XMLStream
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: CompareXMLStream.java,v 1.7 2007/02/26 20:34:24 auser Exp $");

  /**
   * The Class object is looked up by name once through classForName and cached in
   * compareXMLStreamClass before the logger is built; a missing class surfaces as
   * NoClassDefFoundError during class initialization.
   */
  private static final LogHelper oLog = new LogHelper(CompareXMLStream.compareXMLStreamClass == null ? (compareXMLStreamClass = classForName("com.lanritec.belvarex.engine.clipboard.CompareXMLStream")) : CompareXMLStream.compareXMLStreamClass);

  // Class not meant to parse Clipboard XML content, so throw
  CompareXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    // Always throws, so the only usable constructor is the one taking an IXMLStreamWriter.
    throw new UnsupportedOperationException("Unsupported operation - parsing not supported by CompareXMLStream");
  }
  
  /**
   * Receives every write callback and every shouldWritePropertyToStream call; it is not checked
   * for null, so a null writer fails at the first callback.
   */
  private IXMLStreamWriter mCaller;

  public CompareXMLStream(IXMLStreamWriter aCaller)
  {
    mCaller = aCaller;
  }

  /**
   * When false, the attribute handed on for a ClipboardProperty is null instead of the property's
   * own attribute.
   */
  private boolean mGetAttributes = true;

  public boolean isCheckIsEmpty()
  {
    return mCheckIsEmpty;
  }

  public void setCheckIsEmpty(boolean aCheckIsEmpty)
  {
    mCheckIsEmpty = aCheckIsEmpty;
  }

  /**
   * When false, every property is reported as non-empty without calling isEmpty on it.
   */
  private boolean mCheckIsEmpty = true;

  public boolean isGetAttributes()
  {
    return mGetAttributes;
  }

  public void setGetAttributes(boolean aGetAttributes)
  {
    mGetAttributes = aGetAttributes;
  }



  public void doConversion(
      ClipboardPage aPage,
      Writer  aWriter,
      boolean aSortProperties
  ) throws IOException
  {
    // The null second argument and the two true flags fill the slots that CpaxXMLStream uses for
    // serializing Java properties and expanding reference properties, so both are on here.
    clipboardToXML(   aPage,
                      null,
                      aSortProperties,
                      true,
                      true,
                      aWriter);
  }
  
  final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    throw new SAXException("Unsupported operation - parsing not supported by CompareXMLStream"); 
  }

  final void characters(char[] ch, int start, int length) throws SAXException
  {
    throw new SAXException("Unsupported operation - parsing not supported by CompareXMLStream");  
  }

  final void endElement(String uri, String localName, String qName) throws SAXException
  {
    throw new SAXException("Unsupported operation - parsing not supported by CompareXMLStream"); 
  }

  /*  These are the methods that get invoked by the XMLStream clipboardToXML
   */

  final void writeXMLBeginPage(boolean aTopPage, String aPageName, String aReferenceInfo) throws IOException
  { 
    mCaller.writeXMLBeginPage(aTopPage, aPageName, aReferenceInfo);
  }

  final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException
  {
    // The writer is first told about the property object itself. The unpacked values are then
    // passed to the seven-argument overload from XMLStream, and the result returned comes from
    // that overload, not from this first call.
    mCaller.writeXMLBeginProperty(aProperty, aInAggregate, aRepeatingIndex);
    return writeXMLBeginProperty(
        aProperty.getName(),
    
        ((ClipboardPropertyAPI)aProperty).getPropertyInfo(),
    
        mGetAttributes ? ((ClipboardPropertyAPI)aProperty).getAttribute() : null,
            
        mCheckIsEmpty ? aProperty.isEmpty() : false,
            
        aInAggregate,
    
        aRepeatingIndex,
    
        aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString() : null
    );
  }

  final boolean writeXMLBeginProperty(
      String aName,
      ImmutablePropertyInfo aInfo,
      char[] aAttributes,
      int aAttribStartAt,
      int aAttribLength,
      boolean aIsEmpty,
      boolean aInAggregate,
      String aRepeatingIndex,
      String aReferenceString
  )
  throws IOException
  {
    // The writer's answer is returned unchanged to the serialization walk.
    boolean thisPropIsAggregate = mCaller.writeXMLBeginProperty(aName, aInfo, aAttributes, aAttribStartAt, aAttribLength, aIsEmpty, aInAggregate, aRepeatingIndex, aReferenceString);
    return thisPropIsAggregate;
  }

  final void writeXMLCDATA() throws IOException
  {
    mCaller.writeXMLCDATA();
  }

  final void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException
  {
    mCaller.writeXMLEndPage(aTopPage, aPageName);
  }

  final void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException
  {
    mCaller.writeXMLEndProperty(aProperty, aInAggregate);
  }


  final void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException
  {
    mCaller.writeXMLEndProperty(aName, aInfo, aIsEmpty, aInAggregate);
  }


  final void writeXMLHeader() throws IOException
  {
    mCaller.writeXMLHeader();
  }


  final void writeXMLMessages  (
                                  ClipboardPage   aPage,
                                  Collection      aPropertyCollection
                                ) throws IOException
  {
    mCaller.writeXMLMessages(aPage, aPropertyCollection);
  }



  final void writeXMLStringValue(String aString) throws IOException
  {
    mCaller.writeXMLStringValue(aString);
  }
  
  boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
  {
    // Whether a property is written is left entirely to the writer.
    boolean result = mCaller.shouldWritePropertyToStream(aProperty);
    return result;
  }

  public static String getSortedWorkbenchXML(ClipboardPage aPage)
  {
    // The 60000 is an initial capacity request for a pooled buffer that must go back to the
    // factory.
    StringBuffer sbTarget = StringBufferFactory.acquire(60000);
    
    try
    {
      Writer wTarget = new StringBufferWriter(sbTarget);
      new WorkbenchXMLStream(aPage, null, true, true, true, wTarget);
      String sReturnValue = StringBufferFactory.exchangeForString(sbTarget);
      // Clearing the reference records that exchangeForString has taken the buffer, so the finally
      // block does not release it a second time.
      sbTarget = null;
      return sReturnValue;
    }
    catch (IOException ioEx)
    {
      oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception",ioEx);
      // An I/O failure from an in-memory writer is logged as fatal and rethrown unchecked, so
      // callers need not declare IOException.
      throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
    }
    finally
    {
      // The buffer is still set here only when writing or the exchange failed, and it is then
      // returned to the pool.
      if(sbTarget != null)
        StringBufferFactory.release(sbTarget);
    }

  }



  static Class compareXMLStreamClass;
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is reported as an Error rather than a checked exception, so the static
      // initializer can call this method directly.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
