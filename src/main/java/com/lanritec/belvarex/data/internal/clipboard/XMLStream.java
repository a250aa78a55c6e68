/*
 * Converts between clipboard pages and their XML or JSON text, with the shared parts here and the
 * format details in subclass hooks. Writing starts at clipboardToXML, which resets the character
 * count and indentation, wraps the target Writer so that every write is counted, and recurses
 * through writeXMLPage and writeXMLProperty, calling the format hooks in begin, content, end
 * order. Reading starts at a static newStream, which chooses CpaxXMLStream or WorkbenchXMLStream
 * from the root element name and forwards the SAX element and character callbacks to it. The
 * format then fills the top PropertyStream through the fields it shares with this class.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * What the clipboard's XML and JSON forms share. Writing: clipboardToXML walks a page (or the
 * property a reference names), its properties, their pages and the elements of their lists and
 * groups, and hands each step to the hooks a format implements (header, begin and end of pages
 * and properties, values, messages). Reading: newStream parses XML with SAX into a property stream,
 * handing the elements and characters to the format that the document's root element names (the
 * Workbench "pagedata" form, or the CPAX "page" form); the formats build the stream on the
 * property stack.
 */
public abstract class XMLStream
{
  /**
   * One logger shared by all instances; decode uses it to report an encoding it cannot resolve.
   */
  static final LogHelper oLog = new LogHelper(XMLStream.class);

  /**
   * One level of indentation is two spaces; writeIndentation writes it mIndentation times.
   */
  private static final String INDENT = "  ";

  /** Where the text is written. */
  protected Writer mXMLStream;

  /** The property streams being read, innermost on top. */
  protected final Stack mPropertyStack = new Stack();

  /** The characters of the element being read. */
  protected StringBuilder mCurChars;

  /** Whether an element has started and not yet ended. */
  protected boolean mWithinElement;

  /** What the characters being read are: 'n' a name, 'v' a value, '?' not yet known. */
  protected char mCharType = '?';

  /** The stream that reading fills. */
  protected PropertyStream mTopPropertyStream;

  /** Whether the text read is taken as valid without checking it against the dictionary. */
  protected boolean mAssumeValid;

  /**
   * These flags are set by clipboardToXML on each call, so they hold the options of the latest
   * walk.
   */
  protected boolean mSortProperties;
  protected boolean mSerializeJavaProperties;
  protected boolean mExpandReferenceProperties = true;
  protected boolean mExpandVirtualList = true;
  protected boolean mRequireSchemaCompliance;
  protected boolean mAllowEmptyProperties;

  /** Whether encrypted values are written decrypted (with the tools of the thread). */
  protected boolean toDecrypt;
  /**
   * Decrypted values are written only when toDecrypt is set and this object is of the API type
   * that the cast in writeXMLProperty requires; otherwise getStringValue() is used.
   */
  protected PublicAPI aTools;

  /**
   * Nesting depth of the walk; writeXMLPage and writeXMLProperty raise and lower it in matched
   * pairs.
   */
  private int mIndentation;

  /** The characters written since clipboardToXML began. */
  private long mCharsWritten;

  /** For writing: the format's constructor calls clipboardToXML. */
  protected XMLStream()
  {
  }

  /** For reading into the given stream. */
  protected XMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    mTopPropertyStream = aTopPropertyStream;
    mAssumeValid = aAssumeValid;
  }

  //==================================================================================================
  //  Reading

  abstract void startElement(String aNameSpaceURI, String aLocalName, String aQName, Attributes aAttributes) throws SAXException;

  /**
   * SAX may deliver the text of one element in several calls, so a format has to collect it, for
   * example in mCurChars, until endElement.
   */
  abstract void characters(char[] aChars, int aStartAt, int aLength) throws SAXException;

  abstract void endElement(String aNameSpaceURI, String aLocalName, String aQName) throws SAXException;

  /**
   * Parses the XML of a page into a property stream: the Workbench form when the root element is
   * "pagedata", the CPAX form when it is "page".
   */
  static PropertyStream newStream(String aXML, boolean aAssumeValid)
  {
    // The stream to fill is created before the parse and returned once the parse has finished; the
    // format object only adds to it.
    PropertyStream top = new PropertyStream(true);
    String root = rootElementName(aXML);
    // A root element other than "page", including none found (null), selects the Workbench format.
    final XMLStream format = "page".equals(root) ? new CpaxXMLStream(top, aAssumeValid) : new WorkbenchXMLStream(top, aAssumeValid);
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // These three settings stop the parser from loading external entities or an external DTD. A
      // parser that does not know one of them throws ParserConfigurationException, which is
      // reported below like any other parse failure.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // The text is already decoded, so the parser reads a character stream and ignores the
      // document's encoding declaration.
      factory.newSAXParser().parse(new InputSource(new StringReader(aXML)), new DefaultHandler()
        {
          @Override
          public void startElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) throws SAXException
          {
            format.startElement(aUri, aLocalName, aQName, aAttributes);
          }

          @Override
          public void characters(char[] aChars, int aStart, int aLength) throws SAXException
          {
            format.characters(aChars, aStart, aLength);
          }

          @Override
          public void endElement(String aUri, String aLocalName, String aQName) throws SAXException
          {
            format.endElement(aUri, aLocalName, aQName);
          }
        });
    }
    catch (SAXException | IOException | ParserConfigurationException e)
    {
      // Every parse or setup failure becomes an unchecked IllegalArgumentException, with the
      // original exception kept as the cause.
      throw new IllegalArgumentException("Unable to read the XML of a clipboard page: " + e.getMessage(), e);
    }
    return top;
  }

  /** Parses XML given as bytes, in the encoding its declaration names (UTF-8 when it names none). */
  static PropertyStream newStream(byte[] aXML, boolean aAssumeValid)
  {
    return newStream(decode(aXML), aAssumeValid);
  }

  /** Parses XML read from a stream, in the encoding its declaration names (UTF-8 when it names none). */
  static PropertyStream newStream(InputStream aXML, boolean aAssumeValid)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // The input is read to its end and is not closed here; closing it stays with the caller.
      for (int n; (n = aXML.read(buffer)) > 0;)
        bytes.write(buffer, 0, n);
      return newStream(decode(bytes.toByteArray()), aAssumeValid);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Unable to read the XML of a clipboard page: " + e.getMessage(), e);
    }
  }

  /** Parses XML read from a reader. */
  static PropertyStream newStream(Reader aXML, boolean aAssumeValid)
  {
    try
    {
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[8192];
      // As with the byte stream, the reader is drained fully and left open.
      for (int n; (n = aXML.read(buffer)) > 0;)
        text.append(buffer, 0, n);
      return newStream(text.toString(), aAssumeValid);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Unable to read the XML of a clipboard page: " + e.getMessage(), e);
    }
  }

  /** Decodes XML bytes in the encoding of their declaration, UTF-8 when there is none. */
  private static String decode(byte[] aXML)
  {
    // Only the first 200 bytes are searched for the declaration. ISO-8859-1 maps each byte to
    // exactly one char, so the declaration's ASCII text can be matched whatever the actual
    // encoding is.
    String head = new String(aXML, 0, Math.min(aXML.length, 200), StandardCharsets.ISO_8859_1);
    Charset charset = StandardCharsets.UTF_8;
    Matcher m = ENCODING.matcher(head);
    // The encoding is honoured only when the text begins with "<?xml". For encoding="ISO-8859-1"
    // the group is "ISO-8859-1"; with no declaration the bytes are decoded as UTF-8.
    if (head.startsWith("<?xml") && m.find())
    {
      try
      {
        charset = Charset.forName(m.group(1));
      }
      catch (IllegalArgumentException e)
      {
        oLog.warn("Unknown encoding " + m.group(1) + " in the XML of a clipboard page; reading it as UTF-8");
      }
    }
    return new String(aXML, charset);
  }

  /**
   * Captures a quoted encoding name made of letters, digits, dots, underscores and hyphens;
   * whitespace is allowed around '='.
   */
  private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

  /** The name of the first element of the text (after the declaration, comments and DOCTYPE). */
  private static String rootElementName(String aXML)
  {
    int i = 0;
    while ((i = aXML.indexOf('<', i)) >= 0)
    {
      // Declarations, comments and DOCTYPE begin with '<?' or '<!', so requiring a letter after
      // '<' skips them. For "<?xml ...?><ns:page>" the first match is "ns:page".
      if (i + 1 < aXML.length() && Character.isLetter(aXML.charAt(i + 1)))
      {
        int end = i + 1;
        while (end < aXML.length() && !Character.isWhitespace(aXML.charAt(end)) && aXML.charAt(end) != '>' && aXML.charAt(end) != '/')
          end++;
        String name = aXML.substring(i + 1, end);
        int colon = name.indexOf(':');
        // A namespace prefix is dropped, so "ns:page" and "page" both select the CPAX format.
        return colon >= 0 ? name.substring(colon + 1) : name;
      }
      i++;
    }
    // null means no element start was found; newStream then chooses the Workbench format.
    return null;
  }

  //==================================================================================================
  //  Writing: the format's hooks

  abstract void writeXMLHeader() throws IOException;

  abstract void writeXMLBeginPage(boolean aTopPage, String aPageName, String aReferenceInfo) throws IOException;

  abstract void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException;

  /** Begins a property; true when it is an aggregate (a list or group). */
  abstract boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException;

  /** Begins a property written from its stored form (name, info and attribute characters). */
  abstract boolean writeXMLBeginProperty(String aName, ImmutablePropertyInfo aInfo, char[] aAttributes, int aAttribStartAt, int aAttribLength,
                                         boolean aIsEmpty, boolean aInAggregate, String aRepeatingIndex, String aReferenceString) throws IOException;

  /** Begins a property whose attributes are given as text (or none). */
  final boolean writeXMLBeginProperty(String aName, ImmutablePropertyInfo aInfo, String aAttributes, boolean aIsEmpty, boolean aInAggregate,
                                      String aRepeatingIndex, String aReferenceString) throws IOException
  {
    // A null attribute text becomes a null array of length 0, so the format receives a zero length
    // rather than a missing array.
    char[] attributes = aAttributes == null ? null : aAttributes.toCharArray();
    return writeXMLBeginProperty(aName, aInfo, attributes, 0, attributes == null ? 0 : attributes.length, aIsEmpty, aInAggregate,
                                 aRepeatingIndex, aReferenceString);
  }

  abstract void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException;

  abstract void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException;

  abstract void writeXMLCDATA() throws IOException;

  abstract void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection) throws IOException;

  abstract void writeXMLStringValue(String aString, boolean aIsNumeric) throws IOException;

  abstract void writeXMLStringValue(String aString) throws IOException;

  /** Writes the value of a property; a format that writes more about the property (metadata) overrides it. */
  void writeXMLStringValue(ClipboardProperty aProperty, String aString, boolean aIsNumeric, StringMap aOptions) throws IOException
  {
    // By default the property and options are ignored and only the text and its numeric flag reach
    // the format.
    writeXMLStringValue(aString, aIsNumeric);
  }

  /** Whether the property is written at all; a format leaves out the properties it does not carry. */
  boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
  {
    return true;
  }

  //==================================================================================================
  //  Writing: the walk

  final void clipboardToXML(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                            boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget) throws IOException
  {
    // These three overloads fill in no options (null) and/or Java object serialization switched
    // on, then all use the full form below.
    clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, null, true);
  }

  final void clipboardToXML(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                            boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, StringMap aOptions) throws IOException
  {
    clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, aOptions, true);
  }

  final void clipboardToXML(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                            boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, boolean aSerializeJavaObjects) throws IOException
  {
    clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, null, aSerializeJavaObjects);
  }

  /**
   * Writes the page, or the property of the page that the reference names: a page property as
   * the top page, any other property inside the page it belongs to.
   */
  final void clipboardToXML(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                            boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, StringMap aOptions,
                            boolean aSerializeJavaObjects) throws IOException
  {
    // Count and indentation are reset on each call, so an instance can be reused and estimateSize
    // reports only the latest output.
    mCharsWritten = 0;
    // Writer's single-argument write(String) and write(char[]) pass through the overridden ranged
    // forms, so every character written, entities and indentation included, is counted.
    mXMLStream = new FilterWriter(aTarget)
      {
        @Override
        public void write(int aChar) throws IOException
        {
          out.write(aChar);
          mCharsWritten++;
        }

        @Override
        public void write(char[] aChars, int aOffset, int aLength) throws IOException
        {
          out.write(aChars, aOffset, aLength);
          mCharsWritten += aLength;
        }

        @Override
        public void write(String aText, int aOffset, int aLength) throws IOException
        {
          out.write(aText, aOffset, aLength);
          mCharsWritten += aLength;
        }
      };
    mSortProperties = aSortProperties;
    mSerializeJavaProperties = aSerializeJavaProperties;
    mExpandReferenceProperties = aExpandReferenceProperties;
    mExpandVirtualList = aExpandVirtualList;
    mIndentation = 0;

    writeXMLHeader();
    // A null, empty or blank reference selects the whole page. A reference that getProperty cannot
    // resolve (null) also falls back to the whole page.
    ClipboardProperty referenced = (aReference == null || aReference.trim().length() == 0) ? null : aPage.getProperty(aReference);
    if (referenced == null)
    {
      writeXMLPage(aPage, aPage.getName(), true, false, null, aOptions, aSerializeJavaObjects);
    }
    else if (referenced.isPage())
    {
      // A page property becomes the top page under the reference text as its name, with the
      // reference passed as reference info.
      writeXMLPage(referenced.getPageValue(), aReference, true, false, aReference, aOptions, aSerializeJavaObjects);
    }
    else
    {
      // Any other property is wrapped in a top page with the owning page's name, so the output
      // always has a single top page.
      writeXMLBeginPage(true, aPage.getName(), aReference);
      increaseIndentation();
      writeXMLProperty(referenced, false, null, aOptions, aSerializeJavaObjects);
      decreaseIndentation();
      writeXMLEndPage(true, aPage.getName());
    }
    // The text is flushed but the target is not closed; the caller owns it.
    mXMLStream.flush();
  }

  /**
   * The size of the text this stream wrote (the page's XML), in characters: the estimate of the
   * page's serialized size.
   */
  public int estimateSize()
  {
    // The long count is capped, so output beyond Integer.MAX_VALUE characters reports
    // Integer.MAX_VALUE. Before any write it is 0.
    return (int) Math.min(Integer.MAX_VALUE, mCharsWritten);
  }

  /** Writes a page: its begin, each of its properties (by name when sorting), its messages, its end. */
  void writeXMLPage(ClipboardPage aPage, String aPageName, boolean aTopPage, boolean aInAggregate, String aReferenceInfo,
                    StringMap aOptions, boolean aSerializeJavaObjects) throws IOException
  {
    writeXMLBeginPage(aTopPage, aPageName, aReferenceInfo);
    increaseIndentation();
    List<ClipboardProperty> properties = new ArrayList<ClipboardProperty>();
    // Only values that are ClipboardProperty instances are kept; anything else in the page's
    // values is skipped.
    for (Iterator it = aPage.values().iterator(); it.hasNext();)
    {
      Object value = it.next();
      if (value instanceof ClipboardProperty)
        properties.add((ClipboardProperty) value);
    }
    if (mSortProperties)
    {
      Collections.sort(properties, new Comparator<ClipboardProperty>()
        {
          public int compare(ClipboardProperty a, ClipboardProperty b)
          {
            // String.compareTo orders case-sensitively by UTF-16 value, so "Zeta" sorts before
            // "alpha".
            return a.getName().compareTo(b.getName());
          }
        });
    }
    for (ClipboardProperty property : properties)
      if (shouldWritePropertyToStream(property))
        writeXMLProperty(property, false, null, aOptions, aSerializeJavaObjects);
    // Messages get the full collected list, including the properties that
    // shouldWritePropertyToStream left out.
    writeXMLMessages(aPage, properties);
    decreaseIndentation();
    writeXMLEndPage(aTopPage, aPageName);
  }

  /**
   * Writes a property: a page property as its page, a list or group as each of its elements (with
   * the element's subscript: the place in a list, counted from 1, or the name in a group), a Java
   * object through handleNonSerializableJavaObjects when Java properties are serialized, any other
   * value as text.
   */
  protected void writeXMLProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex, StringMap aOptions,
                                  boolean aSerializeJavaObjects) throws IOException
  {
    writeXMLProperty(aProperty, aInAggregate, aRepeatingIndex, aOptions, aSerializeJavaObjects, false);
  }

  /** As above; with aUseISOFormatsForTimeOfDay a time of day (stored as HHmmss) is written as HH:mm:ss. */
  protected void writeXMLProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex, StringMap aOptions,
                                  boolean aSerializeJavaObjects, boolean aUseISOFormatsForTimeOfDay) throws IOException
  {
    writeXMLBeginProperty(aProperty, aInAggregate, aRepeatingIndex);
    increaseIndentation();
    if (aProperty.isList() || aProperty.isGroup())
    {
      // The counter starts at 0 and is raised before use, so list subscripts run "1", "2", "3";
      // group elements use their own names instead.
      int index = 0;
      for (Iterator<ClipboardProperty> it = aProperty.iterator(); it.hasNext();)
      {
        ClipboardProperty element = it.next();
        index++;
        writeXMLProperty(element, true, aProperty.isGroup() ? element.getName() : String.valueOf(index), aOptions, aSerializeJavaObjects,
                         aUseISOFormatsForTimeOfDay);
      }
    }
    else if (aProperty.isPage())
    {
      ClipboardPage page = aProperty.getPageValue();
      if (page != null)
        writeXMLPage(page, aInAggregate ? aRepeatingIndex : aProperty.getName(), false, aInAggregate, null, aOptions, aSerializeJavaObjects);
    }
    else if (aProperty.isJavaObject())
    {
      // A Java object is written only when both the walk's flag and the call's flag are set;
      // otherwise the property is written with no content.
      if (mSerializeJavaProperties && aSerializeJavaObjects)
        handleNonSerializableJavaObjects(aProperty, aProperty.getObjectValue());
    }
    else
    {
      String value = toDecrypt && aTools instanceof com.lanritec.belvarex.priv.PegaAPI
        ? aProperty.getStringValue((com.lanritec.belvarex.priv.PegaAPI) aTools) : aProperty.getStringValue();
      // Only a type 'C' value of exactly six characters is reformatted, for example "093015"
      // becomes "09:30:15"; other lengths are written unchanged.
      if (aUseISOFormatsForTimeOfDay && aProperty.getType() == 'C' && value != null && value.length() == 6)
        value = value.substring(0, 2) + ":" + value.substring(2, 4) + ":" + value.substring(4, 6);
      // The numeric flag comes from isNumeric, so the format learns from the property type whether
      // the text is a number.
      writeXMLStringValue(aProperty, value, isNumeric(aProperty), aOptions);
    }
    decreaseIndentation();
    writeXMLEndProperty(aProperty, aInAggregate);
  }

  /** Writes a Java object value that is not written as a page: as its text. */
  public void handleNonSerializableJavaObjects(ClipboardProperty aProperty, Object aObjectValue) throws IOException
  {
    // String.valueOf writes "null" for a null object.
    writeXMLStringValue(String.valueOf(aObjectValue));
  }

  private static boolean isNumeric(ClipboardProperty aProperty)
  {
    char type = aProperty.getType();
    // Integer, double, decimal and (legacy) number and amount types.
    return type == 'N' || type == 'E' || type == 'R' || type == 'A';
  }

  //==================================================================================================
  //  Writing: text and indentation

  /** Writes the text with the characters XML reserves written as entities. */
  final void writeXMLString(String aText) throws IOException
  {
    // A null text writes nothing.
    if (aText != null)
      writeXMLString(aText.toCharArray(), 0, aText.length());
  }

  final void writeXMLString(char[] aChars, int aStartAt, int aLength) throws IOException
  {
    // Plain runs between reserved characters are written in whole chunks. For "a<b" the output is
    // "a", then "&lt;", then "b".
    int end = aStartAt + aLength;
    int from = aStartAt;
    for (int i = aStartAt; i < end; i++)
    {
      String entity;
      switch (aChars[i])
      {
        case '<': entity = "&lt;"; break;
        case '>': entity = "&gt;"; break;
        case '&': entity = "&amp;"; break;
        case '"': entity = "&quot;"; break;
        case '\'': entity = "&apos;"; break;
        default: entity = null;
      }
      if (entity != null)
      {
        mXMLStream.write(aChars, from, i - from);
        mXMLStream.write(entity);
        from = i + 1;
      }
    }
    // The last run is always written, even when empty, for example when the text ends with a
    // reserved character.
    mXMLStream.write(aChars, from, end - from);
  }

  final void writeIndentation() throws IOException
  {
    for (int i = 0; i < mIndentation; i++)
      mXMLStream.write(INDENT);
  }

  final void increaseIndentation()
  {
    mIndentation++;
  }

  final void decreaseIndentation()
  {
    // Depth never drops below 0, so an extra decrease has no effect.
    if (mIndentation > 0)
      mIndentation--;
  }
}
