package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XMLStream that reads and writes the clipboard XML format with a
 * <code>pagedata</code> root element. Message and CDATA elements
 * (<code>PZ__</code>, <code>PZ__ERROR</code>, <code>PZ__CDATA</code>) are
 * written out but ignored when parsing.
 */
public class WorkbenchXMLStream extends XMLStream
{
  /** Module version registration. */
  private static final String VERSION = ModuleVersion.register("$Id: WorkbenchXMLStream.java 71043 2013-10-10 15:50:07Z SampleAuthor $");

  /** The start tag of the root element. */
  public static final String sPageDataStart = "<pagedata>";

  /** Keep track of aggregate levels for index. */
  private AggregateList mAggregateList;
  /** Path of the elements currently being written. */
  private StringBuilder mXPath;
  /** Temporary storage for the data to build up the CDATA element at end. */
  private StringBuilder mCDataElements;
  /** Suppress the current element because it carries messages or CDATA. */
  private boolean mSuppressCurrentProp = false;
  /** Process rule messages. */
  private boolean mProcessRuleMessages = true;

  /**
   * Create a clipboard xml stream that is associated with the property stream
   * passed.
   * 
   * @param aTopPropertyStream Stream with clipboard data.
   * @param aAssumeValid True to assume the stream is from a valid page.
   */
  WorkbenchXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    // This constructor is used for parsing, so the writing buffers are left null.
    super(aTopPropertyStream, aAssumeValid);
  }

  /**
   * Serialize a clipboard page to XML.
   * 
   * @param aPage Clipboard page.
   * @param aReference Workspace prefix.
   * @param aSortProperties True to sort properties by name.
   * @param aSerializeJavaProperties True to serialize java properties.
   * @param aTarget Write to.
   */
  public WorkbenchXMLStream(ClipboardPage aPage, String aReference,
    boolean aSortProperties, boolean aSerializeJavaProperties, Writer aTarget)
    throws IOException
  {
    this(aPage, aReference, aSortProperties, aSerializeJavaProperties, true,
      true, aTarget);
  }

  /**
   * Serialize a clipboard page to XML.
   * 
   * @param aPage Clipboard page.
   * @param aReference Workspace prefix.
   * @param aSortProperties True to sort properties by name.
   * @param aSerializeJavaProperties True to serialize java properties.
   * @param aExpandReferenceProperties True if reference properties should be
   *          expanded and included in the stream.
   * @param aExpandVirtualList True to expand virtual lists.
   * @param aTarget Write to.
   */
  public WorkbenchXMLStream(ClipboardPage aPage, String aReference,
    boolean aSortProperties, boolean aSerializeJavaProperties,
    boolean aExpandReferenceProperties, boolean aExpandVirtualList,
    Writer aTarget) throws IOException
  {
    this(aPage, aReference, aSortProperties, aSerializeJavaProperties,
      aExpandReferenceProperties, aExpandVirtualList, aTarget, true);
  }

  /**
   * Serialize a clipboard page to XML.
   * 
   * @param aPage Clipboard page.
   * @param aReference Workspace prefix.
   * @param aSortProperties True to sort properties by name.
   * @param aSerializeJavaProperties True to serialize java properties.
   * @param aExpandReferenceProperties True if reference properties should be
   *          expanded and included in the stream.
   * @param aExpandVirtualList True to expand virtual lists.
   * @param aTarget Write to.
   * @param aProcessRuleMessages True to write the messages object; false to
   *          build the messages from the message list.
   */
  public WorkbenchXMLStream(ClipboardPage aPage, String aReference,
    boolean aSortProperties, boolean aSerializeJavaProperties,
    boolean aExpandReferenceProperties, boolean aExpandVirtualList,
    Writer aTarget, boolean aProcessRuleMessages) throws IOException
  {
    this(aPage, aReference, aSortProperties, aSerializeJavaProperties,
      aExpandReferenceProperties, aExpandVirtualList, aTarget,
      aProcessRuleMessages, true);
  }

  /**
   * Serialize a clipboard page to XML.
   * 
   * @param aPage Clipboard page.
   * @param aReference Workspace prefix.
   * @param aSortProperties True to sort properties by name.
   * @param aSerializeJavaProperties True to serialize java properties.
   * @param aExpandReferenceProperties True if reference properties should be
   *          expanded and included in the stream.
   * @param aExpandVirtualList True to expand virtual lists.
   * @param aTarget Write to.
   * @param aProcessRuleMessages True to write the messages object; false to
   *          build the messages from the message list.
   * @param serializeJavaObjects If false, then for Java properties only the
   *          property metadata is serialized.
   */
  public WorkbenchXMLStream(ClipboardPage aPage, String aReference,
    boolean aSortProperties, boolean aSerializeJavaProperties,
    boolean aExpandReferenceProperties, boolean aExpandVirtualList,
    Writer aTarget, boolean aProcessRuleMessages, boolean serializeJavaObjects) throws IOException
  {
    // These buffers must exist before clipboardToXML runs, as writing fills them through the write
    // callbacks.
    mAggregateList = new AggregateList();
    mXPath = new StringBuilder(512);
    mCDataElements = new StringBuilder(10240);
    mProcessRuleMessages = aProcessRuleMessages;
    clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties,
      aExpandReferenceProperties, aExpandVirtualList, aTarget, serializeJavaObjects);
  }

  /**
   * SAX parser calls when starting element.
   * 
   * @param aNameSpaceURI
   * @param aLocalName
   * @param aQName
   * @param aAttributes
   * @exception org.xml.sax.SAXException
   * @see org.xml.sax.ContentHandler#startElement(String, String, String,
   *      Attributes)
   */
  @Override
  final void startElement(String aNameSpaceURI, String aLocalName,
    String aQName, Attributes aAttributes) throws SAXException
  {
    String name = aLocalName;
    if (name == null || name.equals(""))
    {
      name = aQName;
    }
    if (mCurChars != null)
    {
      StringBuilderFactory.release(mCurChars);
      mCurChars = null;
    }
    // A fresh buffer is taken for each element, and any buffer left from an unfinished element is
    // released first so the pool is not leaked.
    mCurChars = StringBuilderFactory.acquire(2048);
    mCharType = '?';
    mWithinElement = true;

    if (mPropertyStack.isEmpty())
    {
      // expecting as first element
      if (!name.equals("pagedata"))
      {
        throw new SAXException(
          "Expecting root element as PRPC \"pagedata\", instead found: " +
            name);
      }
      pushPage();
    }
    else
    {
      pushProperty(name, aAttributes);
    }
  }

  /**
   * SAX parser is beginning a top-level page.
   * 
   * @exception org.xml.sax.SAXException
   * @see org.xml.sax.ContentHandler#startElement(String, String, String,
   *      Attributes)
   */
  private void pushPage() throws SAXException
  {
    if (!mPropertyStack.empty())
    {
      throw new SAXException(
        "pushPage can only be called for top-level page");
    }
    mTopPropertyStream.mVersion = '5';
    mTopPropertyStream.mIsPage = true;
    mTopPropertyStream.mValidStatus = mAssumeValid ? 1 : 0;
    mWithinElement = false;
    mPropertyStack.push(mTopPropertyStream);
  }

  /**
   * SAX parser is beginning a property.
   * 
   * @param aName Name of the property being started.
   * @param aAttributes Attributes associated with the element.
   * @exception org.xml.sax.SAXException
   */
  private void pushProperty(String aName, Attributes aAttributes)
    throws SAXException
  {
    if (mPropertyStack.empty())
    {
      throw new SAXException(
        "property must be contained within a top-level page");
    }
    String propertyName = aName;
    String attrValue = aAttributes.getValue("REPEATINGINDEX");
    if (attrValue != null)
    {
      // A REPEATINGINDEX that starts with a letter is a group key and becomes the element name; a
      // numeric or empty index leaves the element unnamed so it is appended by position.
      if (attrValue.length() > 0 && Character.isLetter(attrValue.charAt(0)))
      {
        propertyName = attrValue;
      }
      else
      {
        propertyName = null;
      }
    }
    else if (aName.equals("rowdata"))
    {
      propertyName = null;
    }

    // Message and CDATA elements are written by the serializer but skipped here; nothing is
    // pushed, so endElement must rely on mSuppressCurrentProp instead of popping.
    if (aName.equals("PZ__") || aName.equals("PZ__ERROR") ||
      aName.equals("PZ__CDATA") || aName.equals("PZ__CDATA_PROPERTY"))
    {
      // suppress this tag, it carries no property data
      mSuppressCurrentProp = true;
      // Clearing mWithinElement stops characters() from collecting the message text.
      mWithinElement = false;
    }
    else
    {
      PropertyStream.PropertyStreamElement grandParentStream = null;
      // The top of the stack is either a page or list stream, or a property element that has no
      // container yet and needs one created for it.
      Object parent = mPropertyStack.pop();
      PropertyStream pageOrListStream;
      if (parent instanceof PropertyStream)
      {
        pageOrListStream = (PropertyStream)parent;
        if (!mPropertyStack.empty())
        {
          Object grandParent = mPropertyStack.peek();
          if (!(grandParent instanceof PropertyStream.PropertyStreamElement))
          {
            throw new SAXException(
              "page or list must be contained in property");
          }
          grandParentStream = (PropertyStream.PropertyStreamElement)grandParent;
        }
        // The pop above only inspects the grandparent, so the same stream is pushed back.
        mPropertyStack.push(pageOrListStream);
      }
      else
      {
        pageOrListStream = new PropertyStream();
        pageOrListStream.mVersion = '5';
        // The cast relies on the stack alternating between streams and property elements, which
        // pushProperty and pushPage maintain.
        grandParentStream = (PropertyStream.PropertyStreamElement)parent;
        grandParentStream.mObjData = pageOrListStream;
        if (aName.equals("rowdata"))
        {
          // A numeric rowdata index marks an unnamed list ('u'); a non-numeric one marks an
          // unnamed group ('U') whose container is a page.
          if (PropertyReferenceUtilities.isIndex(attrValue))
          {
            grandParentStream.mStorageMode = 'u';
            pageOrListStream.mIsPage = false;
          }
          else
          {
            grandParentStream.mStorageMode = 'U';
            pageOrListStream.mIsPage = true;
          }
        }
        else
        {
          grandParentStream.mStorageMode = 'S';
          pageOrListStream.mIsPage = true;
        }
        // Both the element and its new container are pushed, so endElement pops two entries when
        // it closes a container.
        mPropertyStack.push(grandParentStream);
        mPropertyStack.push(pageOrListStream);
      }

      // An unnamed first element of an empty page is named "none".
      if (propertyName == null && pageOrListStream.mIsPage &&
        pageOrListStream.size() == 0)
      {
        propertyName = "none";
      }
      PropertyStream.PropertyStreamElement propStream = pageOrListStream.addPropertyStreamElement(propertyName);
      String propMode = aAttributes.getValue("mode");
      if (propMode != null && propMode.length() > 0)
      {
        // Explicit storage mode given by the mode attribute.
        propStream.mStorageMode = propMode.charAt(0);
      }
      mPropertyStack.push(propStream);

      // REPEATINGTYPE takes precedence over the mode attribute read above, because it is applied
      // after it.
      attrValue = aAttributes.getValue("REPEATINGTYPE");
      if (attrValue != null)
      {
        if (attrValue.equals("PageList"))
        {
          propStream.mStorageMode = 'L';
        }
        else if (attrValue.equals("PropertyList"))
        {
          propStream.mStorageMode = 'l';
        }
        else if (attrValue.equals("PageGroup"))
        {
          propStream.mStorageMode = 'G';
        }
        else if (attrValue.equals("PropertyGroup"))
        {
          propStream.mStorageMode = 'g';
        }
      }
      else
      {
        // Items of a page list or page group are pages, even when they are not marked as such.
        if (grandParentStream != null &&
          (PropertyInfoImpl.isModePageList(grandParentStream.mStorageMode) ||
            PropertyInfoImpl.isModePageGroup(grandParentStream.mStorageMode)))
        {
          // The grandparent (list or group) has a page in it.
          propStream.mStorageMode = 'S';
        }
        else if (grandParentStream != null &&
          propStream.mStorageMode == 'J')
        {
          if (grandParentStream.mStorageMode == 'l')
          {
            grandParentStream.mStorageMode = 'o';
          }
          else if (grandParentStream.mStorageMode == 'g')
          {
            grandParentStream.mStorageMode = 'O';
          }
        }
      }
      // Pages, lists and groups get a child stream at once, so their nested elements are added to
      // it; a list container is not a page.
      if (PropertyInfoImpl.isModePage(propStream.mStorageMode) ||
        PropertyInfoImpl.isModeList(propStream.mStorageMode) ||
        PropertyInfoImpl.isModeGroup(propStream.mStorageMode))
      {
        pageOrListStream = new PropertyStream();
        pageOrListStream.mVersion = '5';
        pageOrListStream.mIsPage = !PropertyInfoImpl.isModeList(propStream.mStorageMode);
        pageOrListStream.mValidStatus = mAssumeValid ? 1 : 0;
        propStream.mObjData = pageOrListStream;
        mPropertyStack.push(pageOrListStream);
      }
    }
    // This runs for suppressed tags too, so character type tracking is the same for both paths.
    mCharType = 'v';
  }

  /**
   * SAX parser calls when further string data for the current element is
   * parsed.
   * 
   * @param aChar
   * @param aStartAt
   * @param aLength
   * @exception org.xml.sax.SAXException
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  @Override
  final void characters(char[] aChar, int aStartAt, int aLength)
    throws SAXException
  {
    // Text outside property elements, such as whitespace between tags, is dropped.
    if (mWithinElement)
    {
      mCurChars.append(aChar, aStartAt, aLength);
    }
  }

  /**
   * SAX parser calls when the current element is finished.
   * 
   * @param aNameSpaceURI
   * @param aLocalName
   * @param aQName
   * @exception org.xml.sax.SAXException
   * @see org.xml.sax.ContentHandler#endElement(String, String, String)
   */
  @Override
  final void endElement(String aNameSpaceURI, String aLocalName, String aQName)
    throws SAXException
  {
    try
    {
      String name = aLocalName;
      if (name == null || name.equals(""))
      {
        name = aQName;
      }
      // pop the stack and decide what to do
      if (mPropertyStack.empty())
      {
        throw new SAXException(
          "no properties on the stack during endElement for element named '" +
            name + "'");
      }
      // Suppressed message elements pushed nothing, so nothing is popped. The PZ__CDATA_PROPERTY
      // elements nested in PZ__CDATA keep the flag, which the end of PZ__CDATA clears.
      if (mSuppressCurrentProp)
      {
        if (!name.equals("PZ__CDATA_PROPERTY"))
        {
          mSuppressCurrentProp = false;
        }
      }
      else
      {
        Object parent = mPropertyStack.pop();
        if (parent instanceof PropertyStream)
        {
          // Closing a container also pops the property element that owns it; at the top-level page
          // the stack is simply emptied.
          if (!mPropertyStack.empty())
          {
            mPropertyStack.pop();
          }
        }
        else
        {
          PropertyStream.PropertyStreamElement propStream = (PropertyStream.PropertyStreamElement)parent;
          // An element with no collected text keeps its mode and data, which leaves empty pages
          // and lists intact.
          if (mCurChars.length() > 0)
          {
            // must be a primitive type
            String propValue = StringBuilderFactory.exchangeForString(
              mCurChars);
            // The buffer was handed over by exchangeForString, so it is set to null so the finally
            // block does not release it a second time.
            mCurChars = null;

            if (propStream.mStorageMode == 'J')
            {
              // The stream must fit in memory. Convert to InputStream.
              byte[] byteArray = Base64Util.decodeToByteArray(propValue);
              // An empty decoded Java value leaves mObjData unset instead of storing an empty
              // stream.
              if (byteArray.length > 0)
              {
                propStream.mObjData = new ByteArrayInputStream(byteArray);
              }
            }
            else
            {
              String noWhitespace = propValue.trim();
              // Whitespace-only text becomes an empty value of unknown mode '?'. Other text is
              // kept untrimmed as a string.
              if (noWhitespace.length() == 0)
              {
                propStream.mStorageMode = '?';
                propStream.mObjData = "";
              }
              else
              {
                propStream.mStorageMode = 's';
                propStream.mObjData = propValue;
              }
            }
          }
        }
      }
      mCharType = '?';
      mWithinElement = false;
    }
    finally
    {
      // Runs even when a SAXException is thrown, so the pooled buffer is always returned.
      if (mCurChars != null)
      {
        StringBuilderFactory.release(mCurChars);
        mCurChars = null;
      }
    }
  }

  /**
   * Marks the beginning of an XML stream for a page (not like a page group).
   * 
   * @param aTopPage True if this is a top level page.
   * @param aPageName Name of top level page.
   * @param aReferenceInfo Reference value for top level page.
   */
  @Override
  final void writeXMLBeginPage(boolean aTopPage, String aPageName,
    String aReferenceInfo) throws IOException
  {
    // The newline comes before the root tag, so the separator is also written for nested pages.
    mXMLStream.write("\n"); // separate pages for easier reading
    if (aTopPage)
    {
      mXMLStream.write(sPageDataStart);
      mXMLStream.write("\n");
    }
  }

  /**
   * Marks the beginning of an XML stream for a single ClipboardProperty object.
   * Write the storage mode to the XML stream for object detail.
   * 
   * @param aProperty The Clipboard property to start a bean for.
   * @param aInAggregate True if the property being processed is in a list or
   *          page list.
   * @param aRepeatingIndex Repeating index or null if no index is required.
   * @see #writeXMLEndProperty
   * @return True if this property is a aggregate (list, pagelist, etc).
   */
  @Override
  final boolean writeXMLBeginProperty(ClipboardProperty aProperty,
    boolean aInAggregate, String aRepeatingIndex) throws IOException
  {
    // A property that has a reference is never treated as empty, so its tag is always opened with
    // '>' and closed in full.
    return writeXMLBeginProperty(aProperty.getName(), ((ClipboardPropertyAPI)aProperty).getPropertyInfo(), null,
      aProperty.hasReference() ? false : aProperty.isEmpty(), aInAggregate, aRepeatingIndex,
      aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI)aProperty).getReferenceString() : null);
  }

  /**
   * Marks the beginning of an XML stream for a single ClipboardProperty object.
   * Write the storage mode to the XML stream for object detail.
   * 
   * @param aName Name of the property.
   * @param aInfo Property type information.
   * @param aAttributes Attributes for the value character array.
   * @param aAttribStartAt Starting position for attributes.
   * @param aAttribLength Length of the attributes string, if any.
   * @param aIsEmpty True if the property is empty.
   * @param aInAggregate True if the property being processed is in a list or
   *          page list.
   * @param aRepeatingIndex Repeating index or null if no index is required.
   * @param aReferenceString Reference string or null; written as the
   *          referenceTo attribute.
   * @see #writeXMLEndProperty
   * @return True if this property is a aggregate (list, pagelist, etc).
   */
  @Override
  final boolean writeXMLBeginProperty(String aName,
    ImmutablePropertyInfo aInfo, char[] aAttributes, int aAttribStartAt,
    int aAttribLength, boolean aIsEmpty, boolean aInAggregate,
    String aRepeatingIndex, String aReferenceString) throws IOException
  {
    String propName = aName;
    // A null or empty name is written as rowdata. Because of this, charAt(0) below never sees an
    // empty string.
    if (propName == null || propName.length() == 0)
    {
      propName = "rowdata";
    }

    // names starting with '@' are not valid XML element names
    if (propName.charAt(0) == '@')
    {
      // encode as CDATA
      mXMLStream.write("<![CDATA[");
    }
    int useSubscript = -1;
    mXMLStream.write('<');
    // Both conditions are needed to use rowdata with an index; an aggregate item without an index
    // keeps its own name.
    if (aInAggregate && aRepeatingIndex != null)
    {
      useSubscript = mAggregateList.newElement();
      mXMLStream.write("rowdata");
      mXMLStream.write(" ");
      mXMLStream.write("REPEATINGINDEX");
      mXMLStream.write("=\"");
      mXMLStream.write(aRepeatingIndex);
      mXMLStream.write("\"");
      propName = "rowdata";
    }
    else
    {
      mXMLStream.write(propName);
    }
    // The Java-object mode wins: such a property never gets a referenceTo attribute.
    if (aInfo.isModeJavaObject())
    {
      // Mark this XML property tag as a java property.
      mXMLStream.write(" mode=\"J\"");
    }
    else if (aReferenceString != null && aReferenceString.length() > 0)
    {
      // Mark this XML property tag as a reference.
      mXMLStream.write(" referenceTo=\"" + aReferenceString + "\"");
    }

    boolean thisPropIsAggregate = false;
    switch (aInfo.getMode())
    {
    case 'G':
      mXMLStream.write(" REPEATINGTYPE=\"PageGroup\"");
      thisPropIsAggregate = true;
      break;
    case 'L':
      mXMLStream.write(" REPEATINGTYPE=\"PageList\"");
      thisPropIsAggregate = true;
      break;
    // Java-object groups ('O') and lists ('o', 'y') are written with the same repeating type as
    // plain property groups and lists.
    case 'O':
    case 'g':
      mXMLStream.write(" REPEATINGTYPE=\"PropertyGroup\"");
      thisPropIsAggregate = true;
      break;
    case 'l':
    case 'o':
    case 'y':
      mXMLStream.write(" REPEATINGTYPE=\"PropertyList\"");
      thisPropIsAggregate = true;
      break;
    default:
      thisPropIsAggregate = false;
      break;
    }

    // The tag is left open only when it will be closed with "/>" by writeXMLEndProperty; the two
    // conditions must stay in step.
    if (!aIsEmpty || aInfo.isModePage() ||
      aInfo.isModePageGroup() ||
      aInfo.isModeStringGroup())
    // We do not want the > when its empty because if its a page, page group
    // or a string group, then there is something inside it even if the
    // value is empty. Otherwise it's all on one line.
    {
      mXMLStream.write('>');
    }

    if(thisPropIsAggregate)
    {
        // Start indexing the children of this aggregate.
        mAggregateList.enteringAggregate();
    }
    // The original name is added to the path, not rowdata, and the subscript is set only for
    // indexed aggregate items.
    addToXPath(aName, useSubscript);
    // make the XML easier to read
    if (aInfo.isModeList())
    {
      increaseIndentation();
      if (!aIsEmpty)
      {
        mXMLStream.write("\n");
      }
    }
    return thisPropIsAggregate;
  }

  /**
   * Writes the collected CDATA elements, if any, wrapped in a single
   * PZ__CDATA element.
   */
  @Override
  final void writeXMLCDATA() throws IOException
  {
    // Nothing is written when no CDATA was collected, so an empty PZ__CDATA element never appears.
    if (mCDataElements.length() != 0)
    {
      writeIndentation();
      mXMLStream.write("<");
      mXMLStream.write("PZ__CDATA");
      mXMLStream.write(">\n");
      mXMLStream.write(mCDataElements.toString());
      writeIndentation();
      mXMLStream.write("</");
      mXMLStream.write("PZ__CDATA");
      mXMLStream.write(">\n");
    }
  }

  /**
   * Marks the end of an XML stream for a single page (not a page group).
   * 
   * @param aTopPage True if this is the top level page to be written.
   * @param aPageName Name of top level page.
   */
  @Override
  final void writeXMLEndPage(boolean aTopPage, String aPageName)
    throws IOException
  {
    if (aTopPage)
    {
      mXMLStream.write("</");
      // substring(1) drops the '<' of the start tag, producing "</pagedata>".
      mXMLStream.write(sPageDataStart.substring(1));
      mXMLStream.write("\n");
    }
  }

  /**
   * Marks the end of an XML stream for a single ClipboardProperty object.
   * 
   * @param aProperty Page or primitive to end the bean for.
   * @param aInAggregate True if the property being processed is in a list or
   *          page list.
   * @see #writeXMLBeginProperty
   */
  @Override
  final void writeXMLEndProperty(ClipboardProperty aProperty,
    boolean aInAggregate) throws IOException
  {
    writeXMLEndProperty(aProperty.getName(), ((ClipboardPropertyAPI)aProperty).getPropertyInfo(),
      aProperty.hasReference() ? false : aProperty.isEmpty(), aInAggregate);
  }

  /**
   * Marks the end of an XML stream for a single ClipboardProperty object.
   * 
   * @param aName Name of the property; rowdata is used for indexed items within aggregates.
   * @param aInfo Property type information.
   * @param aIsEmpty True if the property is empty.
   * @param aInAggregate True if the property being processed is in a list or
   *          page list.
   * @see #writeXMLBeginProperty
   */
  @Override
  final void writeXMLEndProperty(String aName,
    ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate)
    throws IOException
  {
    String propName = aName;
    // Indexed items inside an aggregate close as rowdata, which matches the rowdata tag that was
    // opened for them; only indexed items end their path entry with a subscript.
    if (propName == null || (propName.length() == 0) ||
      (aInAggregate && mXPath.length() > 0 && mXPath.charAt(mXPath.length() - 1) == ']'))
    {
      propName = "rowdata";
    }
    if (aInfo.isModeList())
    {
      decreaseIndentation();
    }
    // Is it a primitive that fits on the same line?
    if (aInfo.getMode() != 's' &&
      aInfo.getMode() != 'r' && !aIsEmpty)
    {
      // Okay, the end tag really should be on its own line so drop down.
      writeIndentation();
    }
    if (aIsEmpty && !aInfo.isModePage() &&
      !aInfo.isModePageGroup() &&
      !aInfo.isModeStringGroup())
    // We do not want to shorten the tag <property/> if
    // property is empty, because if its a page, a page group,
    // or a string group, then there is something inside it even though the
    // value is empty
    {
      mXMLStream.write("/>\n");
    }
    else
    {
      mXMLStream.write("</");
      mXMLStream.write(propName);
      mXMLStream.write(">\n");
    }
    // names starting with '@' are not valid XML element names
    if (propName.charAt(0) == '@')
    {
      // close the CDATA
      mXMLStream.write("]]>");
    }
    removeFromXPath();
    // The aggregate level is left per item in an aggregate and not per aggregate that was entered,
    // so the levels line up only as far as the calling walk pairs them.
    if (aInAggregate)
    {
        mAggregateList.exitingAggregate();
    }
  }

  /**
   * Writes the XML header at the top of the XML stream.
   */
  @Override
  final void writeXMLHeader() throws IOException
  {
    mXMLStream.write("<?xml version=\"1.0\"?>");
    mXMLStream.write("\n");
  }

  /**
   * This is called just before the end of writing the page to append the
   * messages. Messages attached to the page are written in a
   * &lt;PZ__&gt;...&lt;/PZ__&gt; element; messages attached to a property
   * are written in a &lt;PZ__ERROR&gt;...&lt;/PZ__ERROR&gt; element whose
   * DATAFLD attribute names the property, for example:<br>
   * &lt;PZ__ERROR DATAFLD="zc(1)"&gt; <br>
   * Property Does Not Exist<br>
   * &lt;/PZ__ERROR&gt; <br>
   * <p>
   * For property lists and groups the elements are checked as well.
   * </p>
   * 
   * @param aPage The parent page we are walking.
   * @param aPropertyCollection A <code>Collection</code> of page properties to
   *          walk for messages.
   */
  @Override
  final void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection)
    throws IOException
  {
    // Page groups get no PZ__ element; their entries are reached through the group property
    // instead.
    if (((ClipboardPageAPI)aPage).isGroup())
    {
      // Do not attach page messages to page groups.
      return;
    }
    String pageMessages = null;
    if (!mProcessRuleMessages)
    {
      pageMessages = ClipboardUtilitiesImpl.messageListToString(
        ((ClipboardPageAPI)aPage).getMessageList(), false);
    }
    else
    {
      pageMessages = aPage.getMessagesObject();
    }
    // Both sources must return non-null, as length() is called directly on the result.
    if (pageMessages.length() > 0)
    {
      writeIndentation();
      mXMLStream.write("<");
      mXMLStream.write("PZ__");
      mXMLStream.write(">");
      writeXMLString(pageMessages);
      mXMLStream.write("</");
      mXMLStream.write("PZ__");
      mXMLStream.write(">\n");
    }

    ClipboardPropertyAPI prop;
    for (Iterator pageIterator = aPropertyCollection.iterator(); pageIterator.hasNext();)
    {
      prop = (ClipboardPropertyAPI)pageIterator.next();
      pageMessages = null;
      if (!mProcessRuleMessages)
      {
        pageMessages = ClipboardUtilitiesImpl.messageListToString(
          prop.getMessageList(), false);
      }
      else
      {
        pageMessages = prop.getMessages();
      }
      if (pageMessages.length() > 0)
      {
        writeIndentation();
        mXMLStream.write("<");
        mXMLStream.write("PZ__ERROR");
        mXMLStream.write(" ");
        mXMLStream.write("DATAFLD");
        mXMLStream.write("=\"");
        mXMLStream.write(prop.getName());
        mXMLStream.write("\">");
        writeXMLString(pageMessages);
        mXMLStream.write("</");
        mXMLStream.write("PZ__ERROR");
        mXMLStream.write(">\n");
      }

      // Walk the list elements to look for messages.
      if (prop.isList() && !prop.isLightweight())
      {
        Iterator listIterator = prop.iterator();
        int index = 0;
        while (listIterator.hasNext())
        {
          // The index is 1-based, so the first list element is written as name(1).
          index++;
          ClipboardPropertyAPI elementProp = (ClipboardPropertyAPI)listIterator.next();
          pageMessages = null;
          if (!mProcessRuleMessages)
          {
            pageMessages = ClipboardUtilitiesImpl.messageListToString(
              elementProp.getMessageList(), false);
          }
          else
          {
            pageMessages = elementProp.getMessages();
          }
          if (pageMessages.length() > 0)
          {
            writeIndentation();
            mXMLStream.write("<");
            mXMLStream.write("PZ__ERROR");
            mXMLStream.write(" ");
            mXMLStream.write("DATAFLD");
            mXMLStream.write("=\"");
            mXMLStream.write(prop.getName());
            mXMLStream.write("(");
            mXMLStream.write(Integer.toString(index));
            mXMLStream.write(")\">");
            writeXMLString(pageMessages);
            mXMLStream.write("</");
            mXMLStream.write("PZ__ERROR");
            mXMLStream.write(">\n");
          }
        }
      }
      else if (prop.isGroup())
      {
        Iterator groupIterator = null;
        // With sorting on, group entries are reported in collator order of their keys, to match
        // the order in which properties are written.
        if (mSortProperties)
        {
          // Sort the group elements by name
          TreeMap tm = new TreeMap(Collator.getInstance());
          ClipboardPage thePage = prop.getPageValue();
          tm.putAll(thePage);
          groupIterator = tm.values().iterator();
        }
        else
        {
          groupIterator = prop.iterator();
        }
        while (groupIterator.hasNext())
        {
          ClipboardPropertyAPI elementProp = (ClipboardPropertyAPI)groupIterator.next();
          pageMessages = null;
          if (!mProcessRuleMessages)
          {
            pageMessages = ClipboardUtilitiesImpl.messageListToString(
              elementProp.getMessageList(), false);
          }
          else
          {
            pageMessages = elementProp.getMessages();
          }
          if (pageMessages.length() > 0)
          {
            writeIndentation();
            mXMLStream.write("<");
            mXMLStream.write("PZ__ERROR");
            mXMLStream.write(" ");
            mXMLStream.write("DATAFLD");
            mXMLStream.write("=\"");
            mXMLStream.write(prop.getName());
            mXMLStream.write("(");
            mXMLStream.write(elementProp.getName());
            mXMLStream.write(")\">");
            writeXMLString(pageMessages);
            mXMLStream.write("</");
            mXMLStream.write("PZ__ERROR");
            mXMLStream.write(">\n");
          }
        }
      }
    }
  }

  /**
   * Write out a string property with its value.
   * 
   * @param aString Value to write out.
   * @param isNumeric Ignored by this stream.
   */
  @Override
  final void writeXMLStringValue(String aString, boolean isNumeric)
    throws IOException
  {
    writeXMLStringValue(aString);
  }

  /**
   * Write out a string value.
   * 
   * @param aString String to write.
   */
  @Override
  final void writeXMLStringValue(String aString) throws IOException
  {
    writeXMLString(aString);
  }

  /**
   * Add the current element to the XPath that describes where the element
   * being written is nested.
   * 
   * @param aElementName
   *            The element name
   * @param aSubscript
   *            if the current is part of an aggregate, use this subscript.
   */
  private void addToXPath(String aElementName, int aSubscript)
  {
    // The separator is added only when a path already exists, so a top-level name never starts
    // with '/'.
    if (mXPath.length() != 0)
    {
      // not a top level property
      mXPath.append('/');
    }
    mXPath.append(aElementName);
    if (aSubscript >= 0)
    {
      // Zero is handled apart because the digit loop below never runs for a value of 0 and would
      // leave "[]".
      if (aSubscript == 0)
      {
        mXPath.append("[0]");
      }
      else
      {
        mXPath.append('[');
        // Digits come out least significant first, so a multi-digit subscript is appended in
        // reverse order; for example, 12 is appended as "2" then "1".
        for (int value = aSubscript; value != 0;)
        {
          int digit = value % 10;
          value /= 10;
          // 48 + digit is an int, so StringBuilder.append(int) writes its decimal text, not a
          // character; for example, digit 3 appends "51".
          mXPath.append(48 + digit);
        }
        mXPath.append(']');
      }
    }
  }

  /**
   * Remove the lowest element from the XPath, this is done at the end of each
   * element.
   */
  private void removeFromXPath()
  {
    int idx = mXPath.length() - 1;
    // Scans back to the last '/' so only the innermost element name and its subscript are removed.
    while (idx > 0 && mXPath.charAt(idx) != '/')
    {
      idx--;
    }
    // A top-level entry has no '/', so the scan stops at 0 and the path is emptied.
    mXPath.setLength(idx > 0 ? idx : 0);
  }

  /**
   * Stores the element index for each nested aggregate level, in an array
   * that grows as deeper levels are entered.
   */
  protected class AggregateList
  {
    /** Keep track of aggregate levels for index. */
    private int[] mAggregateList = new int[50];
    /** Current aggregate level. */
    private int mAggregateLevel = 0;
    /** Signal starting a new level. */
    private static final int NEW_LEVEL = -1;

    /**
     * Mark the next element in this aggregate. Return its index.
     * 
     * @return the index of the new element.
     */
    final int newElement()
    {
      // Pre-increments the counter for the current level, so the first element after
      // enteringAggregate seeds -1 and gets index 0, the next 1, and so on.
      return ++mAggregateList[mAggregateLevel];
    }

    /**
     * Move a level down and get ready for elements in the deeper level.
     */
    final void enteringAggregate()
    {
      int listLen = mAggregateList.length;
      // Grows before the pre-increment below so that index mAggregateLevel + 1 is always within
      // the array; for example, at level 49 of 50 slots the array doubles to 100.
      if (mAggregateLevel + 1 >= listLen)
      {
        // grow the array
        int[] mNewList = new int[listLen * 2];
        for (int idx = 0; idx < listLen; idx++)
        {
          mNewList[idx] = mAggregateList[idx];
        }
        mAggregateList = mNewList;
      }
      // Seeding the new level with NEW_LEVEL (-1) makes the first newElement call at this level
      // return 0.
      mAggregateList[++mAggregateLevel] = NEW_LEVEL;
    }

    /**
     * Move up one level and return to the prior aggregate level.
     */
    final void exitingAggregate()
    {
      // never go below the top level
      mAggregateLevel = Math.max(0, mAggregateLevel - 1);
    }
  }
}
