package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads JSON text into a PropertyStream tree and writes clipboard pages as JSON, reusing the
 * XMLStream traversal with JSON-specific begin/end callbacks; the XML parsing callbacks are
 * rejected.
 */
public class JSONStream extends XMLStream
{
  private static final String VERSION = ModuleVersion.register("$Id: JSONStream.java 205517 2016-07-27 12:06:03Z JaneDoe $");
  
  /**
   * Tracks, per nesting level of the output, how many elements have been written so the writer
   * knows when to emit a separating comma.
   */
  private AggregateList mAggregateList;
  private boolean mSuppressCurrentProp = false;
  private String mCurValue;

  /**
   * Name of the property that holds the values when the parsed JSON text is a top-level array.
   */
  protected String mTopArrayName;
  /**
   * True when the constructor's reference resolves to a list property; the top page is then
   * written without braces and without a name, so the output is a bare JSON array.
   */
  private boolean mOnlyTopListProp;
  /**
   * Set when a property is skipped at begin-property time; the matching end-property call and any
   * value writes check it, and the end call clears it again.
   */
  boolean mSuppressThisProperty = false;
  /**
   Whether to write the data as numeric or string
   */
  private boolean mRenderNumericData = false;

  /**
   * Parsing constructor, used by the factory before calling parseJSONStream.
   */
  JSONStream(PropertyStream aTopPropertyStream, boolean aAssumeValid)
  {
    super(aTopPropertyStream, aAssumeValid);
  }
  /**
   * Creates a new JSONStream representation of the specified ClipboardPage.
   * See {@link ClipboardPage#getStreamWithOptions() getStreamWithOptions} for details on the various options, other than the Writer target.
   *
   * @param aPage The ClipboardPage to represent.
   * @param aSortProperties Whether to sort properties at each page level, for reproducible representations
   * @param aSerializeJavaProperties Whether java properties should be written.
   * @param aExpandReferenceProperties If true, fully expand inline properties that are defined as (or built on top of) reference properties.
   * @param aTarget Writer to which the stream should be written
   */
  public JSONStream(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                                boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, boolean aProcessRuleMessages) throws IOException
  {
    this(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, aProcessRuleMessages, null);
  }

  /**
   * Creates a new JSONStream representation of the specified ClipboardPage.
   * See {@link ClipboardPage#getStreamWithOptions() getStreamWithOptions} for details on the various options, other than the Writer target.
   *
   * @param aPage The ClipboardPage to represent.
   * @param aSortProperties Whether to sort properties at each page level, for reproducible representations
   * @param aSerializeJavaProperties Whether java properties should be written.
   * @param aExpandReferenceProperties If true, fully expand inline properties that are defined as (or built on top of) reference properties.
   * @param aTarget Writer to which the stream should be written
   */
  public JSONStream(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties,
                    boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, boolean aProcessRuleMessages, StringMap aOptions) throws IOException
    {
      super();
      mAggregateList = new AggregateList();
      // A null options map leaves empty-property handling, numeric rendering and decryption at
      // their defaults.
      if (aOptions != null)
      {
         String allowEmptyString = aOptions.getString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString());
         // Boolean.parseBoolean returns false for a missing (null) option, so any value other than
         // "true" disables the option.
         mAllowEmptyProperties = Boolean.parseBoolean(allowEmptyString);
         String numericString =  aOptions.getString(PegaClipboardPage.JsonFormatOptions.RenderNumericValues.toString());
         mRenderNumericData = Boolean.parseBoolean(numericString);
         // Decryption is only configured when a thread is bound to the current context; without
         // one, the "decrypt" option is ignored.
         IPRThread thread = (IPRThread)ThreadContainer.get();
         if (thread != null)
         {
            aTools = thread.getPublicAPI();
            if (aOptions.containsKey("decrypt")) {
              toDecrypt = Boolean.parseBoolean(aOptions.getString("decrypt"));
            }
         }
      }
      // A null or blank reference leaves mOnlyTopListProp false, so the page is written as a
      // normal JSON object.
      if (aReference != null && aReference.trim().length() > 0)
      {
        PropertyReference.I propRef = PropertyReferencePoolImpl.get(aReference);
        // If the reference points to a list, that list is written as a bare JSON array
        ClipboardProperty prop = propRef.getIfPresent(aPage);
        // A reference that does not resolve on the page also leaves the output as an object.
        if (prop != null)
        {
          mOnlyTopListProp = prop.isList();
        }
      }
      // The options are read before this call because the write callbacks depend on
      // mRenderNumericData and mOnlyTopListProp.
      clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties,
                                                      aExpandVirtualList, aTarget, aOptions);
    }


  /**
   * Fills mTopPropertyStream from JSON text that starts with an object or an array; any parse
   * error is logged and rethrown as InvalidStreamError.
   */
  final PropertyStream parseJSONStream(String aJSON) throws InvalidStreamError
  {
    mTopPropertyStream.mVersion = '5';
    mTopPropertyStream.mIsPage = true;


    // Status 1 marks the content as pre-validated; otherwise 0.
    mTopPropertyStream.mValidStatus = mAssumeValid ? 1 : 0;
    // Every callback expects a PropertyStream on top of the stack; this entry is the one that
    // stays when parsing is balanced.
    mPropertyStack.push(mTopPropertyStream); // push the top property stream onto the stack and initialize
    StringBuilder builder = StringBuilderFactory.acquire();

    try {
      JSONParser parser = new JSONParser(aJSON, this, builder);
      char ch = parser.peekValueType();
      if (ch == '{') {
        // Top-level object: load its members as property values.
        parser.parseJSONObject();
      } else if (ch == '[') {
        // Top-level array: treat it as a single list property named mTopArrayName.
        boolean emptyProp = startJSONElement(mTopArrayName, '[');
        parser.parseJSONArray();
        endJSONElement();
        // A blank top array name is stored under the placeholder "emptyProp" and is removed again,
        // so the values never appear under that placeholder.
        if(emptyProp){
          mTopPropertyStream.remove("emptyProp");
        }
      } else {
        String errorMessage="JSON text must start with '{' or '['";
        throw parser.syntaxError(errorMessage);
      }
    }
    catch (JSONParser.JSONException e)
    {
      oLog.error("Invalid JSON request. Reason : "+e.getMessage());    
      throw new InvalidStreamError();
    }
    finally
    {
      // Runs on failure too, so the pooled builder is always returned.
      StringBuilderFactory.release(builder);
      // Exactly one entry means every start element was matched by an end; popping it leaves the
      // stack empty for reuse.
      if (mPropertyStack.size() == 1)
      {
        mPropertyStack.pop();
      } else {
        oLog.error("Unexpected content in property stack after parsing, size = " + mPropertyStack.size());
        // Since parsing is complete, we don't throw an exception. The stack is just garbage
      }
    }
    return mTopPropertyStream;
  }

  // API methods of JSON Parser, called from the JSON Parser as it reads sub-elements.
  // These contain the fork for string or "complex" elements

  protected void putJSONStringValue(String aName, char aValueType, String aValue)
  {
    // Primitives do not add levels to the property stack, so if we are going to write a property (page or value)
    // we write at the property stream level on the stack. This allows multiple levels of scalar arrays.
    if (mPropertyStack.empty())
    {
      throw new PRRuntimeException("property must be contained within a top-level page");
    }
    Object parent = mPropertyStack.peek();
    // A PropertyStreamElement on top means a start element was pushed without its value stream,
    // i.e. the nesting is broken.
    if (parent instanceof PropertyStream)
    {
      PropertyStream pageOrListStream = (PropertyStream)parent;
      String propertyName = aName;
      // A null name is an array entry and is passed through without checks.
      if (propertyName != null)
      {
        propertyName = propertyName.trim();
        if (!PropertyReferenceImpl.isValidIdentifier(propertyName))
        {
          if (propertyName.length() == 0)
          {
            return; // Blank property names are skipped
          }
          else
          {
            throw new InvalidReferenceException(propertyName, "invalid property name: '" + propertyName + "'");
          }
        }
      }

      // Only an unquoted null is treated as JSON null; the quoted string "null" falls through and
      // is stored as text.
      if("null".equals(aValue) && aValueType != '"'){
        // Unquoted null: no property is added; at the top level the name is recorded in the list of null properties.
        if(mPropertyStack.peek() == mTopPropertyStream) // No outer property element storing a page or list, this is the top-level.
        {
          List topLevelNullProps;
          if(mTopPropertyStream.mTopLevelNullPropInJSON!=null)
          {
            topLevelNullProps=mTopPropertyStream.mTopLevelNullPropInJSON;
          }
          else
          {
            topLevelNullProps = new ArrayList();
            mTopPropertyStream.mTopLevelNullPropInJSON=topLevelNullProps;
          }
          List<String> unquotedNullProps = topLevelNullProps;
          // The untrimmed name is recorded, unlike the trimmed name used for stored properties.
          unquotedNullProps.add(aName);
        }
        return;
      }
      else
      {
        PropertyStream.PropertyStreamElement propStream = pageOrListStream.addPropertyStreamElement(propertyName);
        // We know in this case that it is a string value property, so directly set info about it.
        propStream.mStorageMode = 's';
        propStream.mAdoptedFromJSON = true;
        // A value that is only whitespace is stored as an empty string; any other value is stored as is
        String noWhitespace = aValue.trim();
        if (noWhitespace.length() == 0)
        {
          propStream.mObjData = "";
        }
        else
        {
          propStream.mObjData = aValue;
        }
      }

    }
    else
    {
      throw new PRRuntimeException("incorrect nesting - expected property stream at top of stack for '" + aName + "'");
    }
  }

  /**
   * Method with old signature, defaults to a quoted string value.
   */
  protected void putJSONStringValue(String aName, String aValue)
  {
    putJSONStringValue(aName, '"', aValue);
  }

  // Entering, exiting each kind of element:

  /**
   * Starts an element with a given name and type (associated with the given JSON level).
   *
   * @return boolean true if aName is an empty string or whitespace. In that case, the element is inserted under the name "emptyProp".
   */
  protected boolean startJSONElement(String aName, char aType)
  {
    if (mPropertyStack.empty())
    {
      throw new PRRuntimeException("property must be contained within a top-level page");
    }
    Object parent = mPropertyStack.peek();
    if (parent instanceof PropertyStream)
    {
      PropertyStream pageOrListStream = (PropertyStream)parent;
      // Arrays get list mode 'u', objects get page mode 'S'.
      char pendingMode = (aType == '[') ? 'u' : 'S';  // Arrays become lists, objects become pages

      String propertyName = aName;
      boolean emptyProp = false;
      // Unlike putJSONStringValue, the name is validated untrimmed, so surrounding spaces make a
      // non-blank name invalid.
      if (propertyName != null && !PropertyReferenceImpl.isValidIdentifier(propertyName)) {
        if (propertyName.trim().length() != 0) {
          throw new InvalidReferenceException(propertyName, "invalid property name: '" + propertyName + "'");
        } else {
          // If the name is empty or all whitespace, use a placeholder name
          propertyName = "emptyProp";
          emptyProp = true;
        }
      }

      PropertyStream.PropertyStreamElement propStream = pageOrListStream.addPropertyStreamElement(propertyName);
      mPropertyStack.push(propStream); // push the stream onto the stack and initialize it

      propStream.mStorageMode = pendingMode;
      PropertyStream valStream = new PropertyStream();
      valStream.mVersion = '5';
      // Derived from the storage mode, so mIsPage is false for arrays and true for objects.
      valStream.mIsPage = !PropertyInfoImpl.isModeList(propStream.mStorageMode);
      valStream.mValidStatus = mAssumeValid ? 1 : 0;
      propStream.mObjData = valStream;
      mPropertyStack.push(valStream); // now push the PropertyStream that will be directed into

      return emptyProp;

    }
    else
    {
      throw new PRRuntimeException("incorrect nesting - expected property stream at top of stack for '" + aName + "'");
    }

  }

  /**
   * Pops the value stream and then its owning element. If only the top stream was left, only it is
   * popped, so an unbalanced end cannot empty the stack twice.
   */
  protected void endJSONElement()
  {
    if (mPropertyStack.empty())
    {
      throw new PRRuntimeException("Unexpected empty property stack at end element");
    }
    Object parent = mPropertyStack.pop(); // should be a PropertyStream
    if (parent instanceof PropertyStream && !mPropertyStack.empty())
    {
      // Pop off the PropertyStreamElement that owned this PropertyStream
      mPropertyStack.pop();
    }
  }

  // XML parsing callbacks are not supported

  /**
   * {@inheritDoc}
   */
  @Override
  final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    throw new UnsupportedOperationException("JSONStream does not support this method");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void characters(char[] ch, int start, int length) throws SAXException
  {
    throw new UnsupportedOperationException("JSONStream does not support this method");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void endElement(String uri, String localName, String qName) throws SAXException
  {
    throw new UnsupportedOperationException("JSONStream does not support this method");
  }

  // JSON writing methods

  /**
   * Writes the opening brace of the given page, unless it is the top page of a bare top-level list.
   */
  @Override
  final void writeXMLBeginPage(boolean aTopPage, String aPageName, String refInfo) throws IOException
  {
    // Skipped for the top page of a bare array; writeXMLEndPage uses the same test, so the braces
    // and the aggregate levels stay balanced.
    if (!mOnlyTopListProp || !aTopPage)
    {
      mXMLStream.write("{\n");
      // Now that we just opened an object, treat it as a normal aggregate.
      mAggregateList.enteringAggregate('S');
    }
  }

    /**
   * {@inheritDoc}
   */
  @Override
  final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException {
    return writeXMLBeginProperty(
        aProperty.getName(),
        ((ClipboardPropertyAPI) aProperty).getPropertyInfo(),
        null,
        aProperty.hasReference() ? false : aProperty.isEmpty(), // reference properties are never treated as empty
        aInAggregate,
        aRepeatingIndex,
        aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI) aProperty).getReferenceString() : null // Get the reference string directly
    );
  }
  
  
  /**
   * Writes the separator, the key and the opening bracket of one property. Returns true when the
   * property opens an aggregate level that the end-property call must close.
   */
  @Override
  final boolean writeXMLBeginProperty(String aName, ImmutablePropertyInfo aInfo, char[] aAttributes, int aAttribStartAt, int aAttribLength, boolean aIsEmpty, boolean aInAggregate, String aRepeatingIndex, String aReferenceString) throws IOException
  {
    // PZSTATUS is not really a property we want to write to JSON.
    if ("pzStatus".equals(aName))
    {
      mSuppressThisProperty = true;
      return false;
    }

    char aggType = mAggregateList.aggregateType();
    int elemNum = mAggregateList.newElement();
    // The first element of each level gets no leading comma; for example the third property of a
    // page has count 3 and is preceded by ','.
    if (elemNum > 1)
     // Output a comma between all elements and properties
    {
      mXMLStream.write(',');
    }

    String propName = aName;
    // Level 0 means no page or list has been opened yet, which holds only for the bare top array.
    if (mOnlyTopListProp && elemNum == 1 && mAggregateList.getAggregateLevel() == 0)
    {
      // This is the top-level list written as a bare array.
      // We need to emit no name in this case.
    }
    else
    {
      // Page and group entries are keyed by their index; entries of value lists ('L', 'u', 'l',
      // 'o', 'y') are written as array elements with no key.
      if (aInAggregate && aRepeatingIndex != null)
      {
        // Entries of groups and pages are keyed by their index
        if (aggType == 'G' || aggType == 'O' || aggType == 'S' || aggType == 'g')
        {
          this.writeQuotedString(aRepeatingIndex);
          mXMLStream.write(":");
        }
      }
      else if (!aInAggregate)
      {
        // Properties without a name get a placeholder name.
        if (propName == null || propName.length() == 0)
        {
          propName = "missingName";
        }
        writeQuotedString(propName);
        mXMLStream.write(":");
      }
    }
    boolean thisPropIsAggregate = false;
    // Group modes open no bracket here; their entries are written as keyed members of the page
    // object that follows.
    switch (aInfo.getMode())
    {
      case 'S':

        break;
      case 'L':
      case 'u':
        // Do not end line here, leave it to the first property
        mXMLStream.write("[ ");
        thisPropIsAggregate = true;
        break;
      case 'U':
      case 'g':
        thisPropIsAggregate = true;
        break;
      case 'l':
      case 'o':
      case 'y':
        mXMLStream.write("[ "); // leave space for first thing
        thisPropIsAggregate = true;
        break;
      case 'G':
      case 'O':
        thisPropIsAggregate = true;
        break;
      default:
        break;
    }
    if (thisPropIsAggregate)
    {
      mAggregateList.enteringAggregate(aInfo.getMode());
    }
    // Indentation raised here is lowered again in writeXMLEndProperty under the same condition.
    if (aInfo.isModeList() || aInfo.isModeGroup())
    {
      increaseIndentation();
    }
    // An empty list stays on the same line, so it renders as "[ ]".
    if (!aIsEmpty && aInfo.isModeList())
    {
      mXMLStream.write("\n");
    }
    else if (aInfo.isModeGroup())
    {
      mXMLStream.write("\n");  // objects start on their own line, arrays do not.
      writeIndentation();
    }
    return thisPropIsAggregate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void writeXMLCDATA() throws IOException
  {
    // Do nothing!
  }

  @Override
  final void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException
  {
    // Must match the condition in writeXMLBeginPage, or the aggregate levels drift out of step.
    if (!mOnlyTopListProp || !aTopPage)
    {
      if (!aTopPage)
      {
        writeIndentation();
      }
      mXMLStream.write("}\n");
      mAggregateList.exitingAggregate(); // move aggregate level counter back to the previous level before we started this page or list
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException
  {
    writeXMLEndProperty(
        aProperty.getName(),
        ((ClipboardPropertyAPI) aProperty).getPropertyInfo(),
        aProperty.hasReference() ? false : aProperty.isEmpty(),
        aInAggregate
        );
  }

  @Override
  final void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty,
                                                  boolean aInAggregate) throws IOException
  {
    // Ends a suppressed property without writing anything, and resets the flag for the next
    // property.
    if (mSuppressThisProperty)
    {
      mSuppressThisProperty = false;
      return;
    }

    if (aInfo.isModeList() || aInfo.isModeGroup())
    {
      decreaseIndentation();
      if (aInfo.isModeList())
      {
        if (aIsEmpty)
        {
          mXMLStream.write("]");
        }
        else
        {
          writeIndentation();
          mXMLStream.write("] ");
        }
      }
      else if (!aIsEmpty)
      {
        writeIndentation();
      }
    }
    // Only single page properties skip the newline, since their page end already wrote "}\n".
    if (aInfo.getMode() != 'S') {
      mXMLStream.write("\n");
    }
    boolean thisPropIsAggregate = false;
    // The modes here must match the aggregate modes in writeXMLBeginProperty; a mismatch would
    // leave the counts and separators at the wrong level.
    switch (aInfo.getMode())
    {
      case 'S':
        thisPropIsAggregate = false;
        break;
      case 'L':
      case 'u':
        thisPropIsAggregate = true;
        break;
      case 'U':
      case 'g':
        thisPropIsAggregate = true;
        break;
      case 'l':
      case 'o':
        thisPropIsAggregate = true;
        break;
      case 'G':
      case 'O':
      case 'y':
        thisPropIsAggregate = true;
        break;
      default:
        break;
    }
    if (thisPropIsAggregate)
    {
      mAggregateList.exitingAggregate();
    }

  }

  // Methods that are unused when outputting JSON

  /**
   * {@inheritDoc}
   */
  @Override
  final void writeXMLHeader() throws IOException
  {
    // Skip, JSON has no header.
  }

  @Override
  final void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection) throws IOException
  {
    // Skip, messages are not written to JSON.
  }

  /**
   * {@inheritDoc}
   */
  // isNumeric tells whether the value may be written as a number
  @Override
  final void writeXMLStringValue(final String aString, boolean isNumeric) throws IOException
  {
    if (!mSuppressThisProperty)
    {
      writeQuotedString(aString, isNumeric);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final void writeXMLStringValue(String aString) throws IOException {
    if (!mSuppressThisProperty) {
      writeQuotedString(aString);
    }
  }

  /***
      A helper to write an escaped, optionally quoted string.
     @param aString - the string to be written
     @param isNumeric - if true and numeric rendering is enabled, the string is written without quotes; otherwise it is surrounded in quotes
   * @throws IOException
   */
  final void  writeQuotedString(String aString, boolean isNumeric) throws IOException
  {
    // Numbers are written without quotes only when both the caller and the RenderNumericValues
    // option allow it; otherwise the value is always quoted.
    if (!isNumeric || !mRenderNumericData){
      mXMLStream.write("\"");
    }
    mXMLStream.write(StringUtils.escapeIntoJSONString(aString));
    if (!isNumeric || !mRenderNumericData){
      mXMLStream.write("\"");
    }
  }

  final void writeQuotedString(String aString)throws IOException{
    writeQuotedString(aString, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleNonSerializableJavaObjects(ClipboardProperty aProperty, Object objectValue) throws IOException
  {
    // The JSON literal null is written in place of a Java object that cannot be serialized.
    writeXMLString("null");
    if (objectValue != null)
    {
      String className = objectValue.getClass().getName();
      oLog.warn("Java Object value of class " + className + " is not serializable; property "
                + aProperty.getReference() + " will have null value");
    }
  }
  
  /**
Just a tracker of the number of elements in an array at each level.
**/
  protected class AggregateList
  {
    /**
     * Starts with room for 50 levels and doubles as needed, so nesting depth is not capped.
     */
    private int[] mAggregateCount = new int[50];
    private char[] mAggregateType = new char[50];
    private int mAggregateLevel = 0;

    // The most recently added group has a count (and gets a new element in that count)
    final int newElement()
    {
      // Counts start at 0 on entry, so this returns 1 for the first element of a level.
      return ++mAggregateCount[mAggregateLevel];
    }

    /**
     * Get the type of the most recent aggregate added, whether list or object array.
     */
    final char aggregateType() {
      return mAggregateType[mAggregateLevel];
    }

    final int getAggregateLevel() {
      return mAggregateLevel;
    }

    final void enteringAggregate(char aType)
    {
      int listLen = mAggregateCount.length;
      // Grows when the next level would not fit; for example at level 49 with length 50, both
      // arrays become 100 long.
      if (mAggregateLevel + 1 >= listLen)
      {
        // Make the list twice as long every time.
        int[] newCount = new int[listLen * 2];
        char[] newType = new char[listLen * 2];

        for (int idx = 0; idx < listLen; idx++)
        {
          newCount[idx] = mAggregateCount[idx];
          newType[idx] = mAggregateType[idx];
        }
        mAggregateCount = newCount;
        mAggregateType = newType;
      }
      // we are starting an object or array, and the newElement() method should get called in order to set those correctly.
      ++mAggregateLevel;
      mAggregateCount[mAggregateLevel] = 0; // No elements yet.

      mAggregateType[mAggregateLevel] = aType;

    }

    final void exitingAggregate()
    {
      // Clamped at 0, so an unmatched exit leaves level 0 in place instead of making the index
      // negative.
      mAggregateLevel = Math.max(0, mAggregateLevel - 1);
      // Counts and types of the outer levels are kept as they are.
    }
  }

}
