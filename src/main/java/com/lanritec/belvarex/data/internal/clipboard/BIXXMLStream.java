package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *
 * BIXXMLStream is an internal class used to produce XML.  It has methods for
 * rendering a clipboard into an XML Simple document. Public only for use by
 * extract engine.
 *
 */
public class BIXXMLStream extends XMLStream {
	private static final String VERSION = ModuleVersion.register("$Id: BIXXMLStream.java 180403 2016-03-08 05:20:56Z ChrisSample $");
	
	private AggregateList mAggregateList;
	private boolean mIncludeHeader = true;
	private Stack<String> mParentPageNames = new Stack<>();

	private static final int PZINSKEY_STATE_INIT    = 0;
    private static final int PZINSKEY_STATE_BEGIN   = 1;
    private static final int PZINSKEY_STATE_VALUE   = 2;
    private static final int PZINSKEY_STATE_END     = 3;

    // keep track of the top-level pzInsKey node, written out deferred at the end of the page
    private int mPzInsKeyState = PZINSKEY_STATE_INIT;
    private String mSavedPzInsKey = null;
	
    public static final String XMLSCHEMA_TOPLEVELTAG_NAME    = "item";
    public static final String sXMLNsAttribute = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
	
	public static final String ignoreDateParseErrors = "ignoreDateParseErrors";

	// used when working on a subset of clipboard properties
	public String pzInsKey = null;
	// Whether pzInsKey is a top level or embedded element
	// Non-top level meaning this field occurs within an embedded page
	// in this case we need to process it like any other property when writing to stream
	// Top-level is pzInsKey defined at top-level Page (not part of embedded page)
	// this case we need to write out the pzInsKey deferred,
	// see methods: writeXMLStringValue and writeXMLEndPage
    public boolean isEmbeddedInsKey = true;

    // for ObjClass writing to XML stream
    private boolean writeObjClass = false;
    private List<String> objClsList = new ArrayList<>();

    private ExtractCmdLineArgs args = null;

    // type flags of the property currently being written, used to pre-process its value
    private boolean isDateTimeProp = false;
    private boolean isBooleanProp = false;
    private boolean isEncryptedProp = false;
    /**
     * Read once per stream; when true, encrypted ('H' type) properties are passed to value
     * pre-processing as encrypted.
     */
    private boolean isClearTextWhileExtraction = PREngineProvider.getExec().getSettings().getAsBoolean("bix/getClearTextWhileExtraction", false);
    
    // corresponding to our ISO platform setting
	private boolean useISOFormatsInXMLForTimeOFDay;
    
	protected class AggregateList
	{   
		/**
		 * One counter per nesting level, indexed by mAggregateLevel; grows by doubling in
		 * enteringAggregate.
		 */
		private int mAggregateList[] = new int[50]; //an array, initial capacity set to 50 
		private int mAggregateLevel = 0;
		private static final int NEW_LEVEL = -1;

		final int newElement()     
		{ 
		    // Increment the current aggregate entry 
			return ++mAggregateList[mAggregateLevel]; 
		}
		
		final void enteringAggregate()
		{      
		    // Make sure that we have room for the next level 
			int listLen = mAggregateList.length;
			// Doubles before the next index would fall off the end, e.g. at level 49 with length
			// 50 the array becomes 100.
			if ( mAggregateLevel+1 >= listLen ) {      
				int mNewList[] = new int[listLen * 2];      
				for( int idx = 0; idx < listLen; idx++ ) {       
					mNewList[idx] = mAggregateList[idx];
				}       
				mAggregateList = mNewList;      
			}
			// Initialize the next level to a new Aggregate 
			mAggregateList[++mAggregateLevel] = NEW_LEVEL;    
		}
		
		final void exitingAggregate()
		{  
		    // Just drop the current level.  We'll increment the next lower level on the next call to newElement.
			mAggregateLevel = Math.max( 0, mAggregateLevel - 1 );
		}
	};
	
	BIXXMLStream(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aIncludeHeader, Writer aTarget) throws IOException
	{
		StringMap options = initialize(aPage, aIncludeHeader, false, false);
		
		clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, true, true, aTarget, options);
	}
	
	/**
	 * Constructor accepting the requisite input arguments
	 * @param aPage	Clipboard Page instance to be converted to XML
	 * @param aReference	Reference passed on to the conversion
	 * @param aSortProperties true to sort the clipboard props before conversion 
	 * @param aSerializeJavaProperties true to include the Java objects as part of XML
	 * @param aExpandReferenceProperties	true to expand reference properties
	 * @param aExpandVirtualList	true to include the Virtual List properties as part of XML
	 * @param aIncludeHeader	true to include the XML header as part of XML
	 * @param aTarget	Writer object that will hold the generated XML
	 * @throws IOException
	 */
	BIXXMLStream(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties, boolean aExpandVirtualList, boolean aIncludeHeader, Writer aTarget) throws IOException
	{
		StringMap options = initialize(aPage, aIncludeHeader, false, true);
		
		clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, options);
	}
	
	public BIXXMLStream(ClipboardPage aPage, Writer aTarget, boolean aWriteObjclassForAllNodes, List<String> aObjClassList, ExtractCmdLineArgs cmdLineArgs) throws IOException
	{
		this.args = cmdLineArgs;
		StringMap options = initialize(aPage, false, aWriteObjclassForAllNodes, true);
		// When not writing pxObjClass for every node, only pages whose class is in this list keep
		// their pxObjClass.
		if ( !aWriteObjclassForAllNodes )
			objClsList = aObjClassList;

		// Extract path always sorts properties, never serializes Java properties, and expands
		// references and virtual lists.
		clipboardToXML(aPage, null, true, false, true, true, aTarget, options);
	}
	
	private StringMap initialize(ClipboardPage aPage, boolean aIncludeHeader, boolean aWriteObjclass, boolean getInsKey)
	{
		String timeOfDayDynamicSetting = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "BIX/useISOFormatsInXMLForTimeOfDay");
		// A missing or blank setting means ISO formats are used; any other text goes through
		// Boolean.valueOf, so only "true" in any case enables them.
		useISOFormatsInXMLForTimeOFDay = StringUtils.isBlank(timeOfDayDynamicSetting) ? true :  Boolean.valueOf(timeOfDayDynamicSetting);
		StringMap options = new HashStringMap( 1 );
		// Date values that fail to parse are not treated as errors during extraction.
		options.putString(ignoreDateParseErrors, "true");
		// Set on every construction path, so the inherited writer always works in schema-compliant
		// mode.
		mRequireSchemaCompliance = true;
		mAggregateList = new AggregateList();

		mIncludeHeader = aIncludeHeader;
		
		// this key may be part of the subset or may be missing
		if ( getInsKey )
			pzInsKey = aPage.getString("pzInsKey");
		
		writeObjClass = aWriteObjclass;
		
		return options;
	}

	/**
	 * Writes a ClipboardProperty instance to the XML Stream
	 *    in the context of a Page List.
	 *
	 * @param aProperty The Property Content instance of the property to be written.
	 * @param aInAggregate Whether the property is within an aggregate (a Page List or Page Group)
	 * @param aRepeatingIndex A String value to use to set the the subscripts of the property.
	 * @param aOptions Provide processing Options Used to communicate context information and the default locale for the clipboard.
	 * @param serializeJavaObjects to export java property
	 * @exception IOException  All failures in writing XML are via an IOException.
	 */
	@Override
    protected void writeXMLProperty( ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex, StringMap aOptions, boolean serializeJavaObjects ) throws IOException 
	{
		writeXMLProperty(aProperty, aInAggregate, aRepeatingIndex, aOptions, serializeJavaObjects, useISOFormatsInXMLForTimeOFDay);
	};
	
	@Override
    final void startElement(String uri, String localName, String qName, Attributes fast) throws SAXException {
		// This class does not use the startElement call-back
		// Properties are explicitly written, as appropriate.  
		throw new UnsupportedOperationException();
	};

	@Override
    final void characters(char[] ch, int start, int length) throws SAXException {
		// Text is only collected while inside an element; characters outside one are dropped.
		if (mWithinElement)
			mCurChars.append(ch, start, length);
	};

	@Override
    final void endElement(String uri, String localName, String qName) throws SAXException {
		// This class does not use the endElement call-back
		// Properties are explicitly written, as appropriate.  
		throw new UnsupportedOperationException();
	};

	@Override
    final void writeXMLBeginPage( boolean aTopPage, String aPageName, String aReferenceInfo ) throws IOException 
	{
		mXMLStream.write( "\n" );
		if ( aTopPage ) {
			// This an explicit top-level page.  Create a top-level element of the type specified. 
		    if ( aPageName == null || aPageName.length() == 0 ) {
				// Gives the top-level item element a non-empty id attribute.
				aPageName = "unknown";
			}
			// The namespace attribute is appended after a space, following the closing quote of id.
			mXMLStream.write("<" + XMLSCHEMA_TOPLEVELTAG_NAME + " id=\"" + aPageName + "\"" + ( mIncludeHeader ? " " + sXMLNsAttribute : "" ) + ">\n");
		}
	};

	@Override
    final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException 
	{
		isEncryptedProp = ExtractCommonUtils.isPropertyEncrypted(aProperty);
		String key = aProperty.isListElement() ? aProperty.getParentProperty().getName() : aProperty.getName();
		
		// a top-level pzInsKey is written deferred at the end of the page
		if ( "pzInsKey".equals(key) && aProperty.getParentProperty() == null)
			isEmbeddedInsKey = false;
		
		return writeXMLBeginProperty(key, ((ClipboardPropertyAPI)aProperty).getPropertyInfo(), null, aProperty.isEmpty(), aInAggregate, aRepeatingIndex, aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI) aProperty).getReferenceString() : null);
	}
	
	/**
	 * Begin writing the property
	 * @param aName Property name
	 * @param aInfo Property info
	 * @param aAttributes Property attribute name and value couplets for Java objects and references
	 * @param aAttribStartAt Starting offset in aAttributes of the attribute name for Java objects and references
	 * @param aAttribLength Length of the constructed attribute string for Java objects and references
	 * @param aIsEmpty Property is empty
	 * @param aInAggregate Property is written in an aggregate (page list or page group) context
	 * @param aRepeatingIndex A String value to use to set the the subscripts of the property
	 * @param aReferenceString The string of reference if property is of type reference, otherwise null
	 * @return True if property is in an aggregate context
	 * @throws IOException
	 */
	@Override
    final boolean writeXMLBeginProperty(String aName, ImmutablePropertyInfo aInfo, char[] aAttributes, int aAttribStartAt, int aAttribLength, boolean aIsEmpty, boolean aInAggregate, String aRepeatingIndex, String aReferenceString) throws IOException 
	{
		String propName = aName;

		// Writes nothing now; the state machine holds the key until the top-level page ends.
		if ( "pzInsKey".equals(aName) && !isEmbeddedInsKey) {
            // pzInsKey
		    // once we encounter the pzInsKey we always 
		    // set invariant fields for deferred output
		    mPzInsKeyState = PZINSKEY_STATE_BEGIN;
		    return true;
		}
		
		// Lists and groups get no wrapper element; their name is pushed so each element is tagged
		// with it instead.
		if ( aInfo != null && ( aInfo.isModeList() || aInfo.isModeGroup() ) ) {
			mParentPageNames.push( propName );
			return true;
		}
		// Names starting with '@' are wrapped in a CDATA section, closed in writeXMLEndProperty.
		if ( propName.charAt(0) == '@' ) {
			mXMLStream.write("<![CDATA[");
		}
		mXMLStream.write( '<' );
		if ( !aInAggregate ) {
			mXMLStream.write( propName );
		} else {
			// Aggregate elements take the enclosing list or group name, e.g. each entry of a list
			// "Items" is written as an Items element with a subscript.
			mXMLStream.write( mParentPageNames.peek() );
		}
		if ( aInAggregate && aRepeatingIndex != null ) {
			mXMLStream.write( " subscript=\"" + aRepeatingIndex + "\"" );
		}

		boolean thisPropIsAggregate = false;
		boolean thisPropIsString = false;
		switch ( aInfo.getMode() )
		{
			case 'G':
				thisPropIsAggregate = true;
				break;
			case 'L':
				thisPropIsAggregate = true;
				break;

			case 'O':	// fall thru
			case 'g':
				thisPropIsAggregate = true;
				break;

			case 'l':	// fall thru
			case 'o':	// fall thru
			case 'y':
				thisPropIsAggregate = true;
				break;

			// Falls through to default on purpose, so a string-mode property is marked as a string
			// and not an aggregate.
			case 's':
				thisPropIsString = true;
			default:
				thisPropIsAggregate = false;
				break;
		}

		// Only empty string-mode properties of the listed types get xsi:nil, which relies on the
		// xsi namespace declared on the top-level element.
		if ( aIsEmpty && thisPropIsString && requiresNullElementDesignation(aInfo.getType())) {
			mXMLStream.write(" xsi:nil=\"true\"");
		}
		// These flags choose how writeXMLStringValue formats the next value, and are reset after
		// that call.
		if ( !thisPropIsAggregate ) {
			if ( aInfo.getType() == 'M' ) {
				isDateTimeProp = true;
			} else if ( aInfo.getType() == 'S' ) {
				isBooleanProp = true;
			} else if ( aInfo.getType() == 'H' && isClearTextWhileExtraction ) {
				isEncryptedProp = true;
			}
		}

		// Write the end of the start tag to finish it.
		if ( !aIsEmpty || aInfo.isModePage() ) {
			mXMLStream.write( '>' );
		}

		if ( thisPropIsAggregate ) {
			// Increment the current aggregate element and the sub level--
			mAggregateList.enteringAggregate();
		}
		if ( aInfo.isModeList() ) {
			increaseIndentation();
			if ( !aIsEmpty ) {
				mXMLStream.write( '\n' );
			}
		}

		return thisPropIsAggregate;
	}

	@Override
    final void writeXMLCDATA() throws IOException 
	{
		// no-op.   Start the CDATA when starting the property
	};

	@Override
    final void writeXMLEndPage( boolean aTopPage, String aPageName ) throws IOException 
	{
		// Only at the top-level page end is the deferred pzInsKey emitted, and only once a full
		// begin, value, end cycle has happened.
		if ( aTopPage ) {
		    // once a value has been set we then need to
            // output the pzInsKey with the deferred value
		    if ( mPzInsKeyState == PZINSKEY_STATE_END ) {
                mPzInsKeyState = PZINSKEY_STATE_INIT;
                mXMLStream.write("<pzInsKey>");
                // Writes the value captured from the page at construction, not the string passed
                // to writeXMLStringValue.
                writeXMLString( mSavedPzInsKey );
                mXMLStream.write("</pzInsKey>" + "\n");
            }

		    mXMLStream.write( "</" + XMLSCHEMA_TOPLEVELTAG_NAME + ">\n" );
		}
	}

	@Override
    final void writeXMLEndProperty( ClipboardProperty aProperty, boolean aInAggregate ) throws IOException 
	{
		String key = aProperty.isListElement() ? aProperty.getParentProperty().getName() : aProperty.getName();
		
		writeXMLEndProperty(key, ((ClipboardPropertyAPI)aProperty).getPropertyInfo(), aProperty.isEmpty(), aInAggregate);
	}
	
	@Override
	final void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException 
	{
		// Restores the embedded default so later pzInsKey properties on other pages are written
		// normally unless detected again.
		if ( "pzInsKey".equals(aName) && !isEmbeddedInsKey){
			isEmbeddedInsKey = true;
			mPzInsKeyState = PZINSKEY_STATE_END;
			return;
		}
		
		String propName = aName;
		// Pops the name pushed when the list or group began, keeping the name stack balanced.
		if ( aInfo != null && ( aInfo.isModeList() || aInfo.isModeGroup() ) ) {
			mParentPageNames.pop();
			return;
		}

		if ( aIsEmpty && !aInfo.isModePage() ) {
			mXMLStream.write( "/>\n" );
		} else {
			mXMLStream.write( "</" );
			if ( !aInAggregate ) {
				mXMLStream.write( propName );
			} else {
				mXMLStream.write( mParentPageNames.peek() );
			}
			mXMLStream.write( ">\n" );
		}
		
		// Closes the CDATA section opened for '@' names after the element's end tag.
		if ( propName.charAt(0) == '@' ) {
            mXMLStream.write("]]>");
        }
		
		// Aggregate elements drop one level on exit.
		if ( aInAggregate ) {
			mAggregateList.exitingAggregate();
		}
	}

	@Override
    final void writeXMLHeader() throws IOException 
	{
		if ( mIncludeHeader )
		{
			mXMLStream.write("<?xml version=\"1.0\"?>\n");
		}
	}

	@Override
    final void writeXMLMessages( ClipboardPage aData, Collection aMessages ) throws IOException 
	{
		// messages are not written by this stream
	}

	@Override
    final void writeXMLStringValue( String aString, boolean isNumeric ) throws IOException 
	{
		writeXMLStringValue(aString);
	}

	@Override
    final void writeXMLStringValue( String aString ) throws IOException 
	{
		// At the first value after a deferred pzInsKey begins, the field value is saved and
		// nothing is written.
		if ( mPzInsKeyState == PZINSKEY_STATE_BEGIN ) {
            // We do not start writing output to stream here. 
            // The saved pzInsKey is written when the top-level page ends
            mPzInsKeyState = PZINSKEY_STATE_VALUE;
            mSavedPzInsKey = pzInsKey;
        } else {
            aString = ExtractFormattingUtils.preProcessValue(aString, isBooleanProp, isDateTimeProp, isEncryptedProp, args);
            writeXMLString(aString);
        }
		
		// Re-initialise the flag for next aString processing
		isDateTimeProp = false;
		isBooleanProp = false;
		isEncryptedProp = false;
	};

	@Override
	boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
	{
		String name = aProperty.getName();
		if(name.equals("pxSubscript") || name.equals("pzStatus")) {
			// pxSubscript and pzStatus are never written to the XML
			return false;
		}
		else if(name.equals("pxObjClass") && !writeObjClass) {
			// Without the write-all option, pxObjClass is kept only when its value is in the
			// configured class list.
			if(!(objClsList.contains(aProperty.getStringValue()))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True for the property types that are marked xsi:nil when empty.
	 */
	static boolean requiresNullElementDesignation( char aType )
	{
		switch( aType )
		{
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'M':
			case 'N':
			case 'R':
			case 'S':
				return true;
			default:
				return false;
		}
	}
	
	private static final String whitespace(int aDepth)
	{
		StringBuilder sb = StringBuilderFactory.acquire(aDepth);
		for( int i = 0; i < aDepth; i++ ) {
			sb.append(' ');
		}
		return StringBuilderFactory.exchangeForString(sb);
	}
	
	public static final String getExportTopLevelElementStart(String aName)
	{
		StringBuilder sb = StringBuilderFactory.acquire(1024);
		// Carries the same xsi namespace declaration as the top-level item element.
		sb.append("<").append(aName).append(" ").append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(">\n");
		return StringBuilderFactory.exchangeForString(sb);
	}
	
	public static final String getExportTopLevelElementEnd(String aName)
	{
		StringBuilder sb = StringBuilderFactory.acquire(1024);
		sb.append("</").append(aName).append(">\n");
		return StringBuilderFactory.exchangeForString(sb);
	}
}
