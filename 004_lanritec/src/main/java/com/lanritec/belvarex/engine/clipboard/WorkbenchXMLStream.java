/*
 * Converts clipboard pages to and from a workbench XML form whose root element is pagedata. For
 * reading, the SAX callbacks startElement, characters and endElement build a tree of
 * PropertyStream objects on the inherited property stack, which alternates between page or list
 * streams and the property elements that own them; message nodes are skipped. For writing, the
 * constructors call clipboardToXML, which drives the writeXML callbacks. Those callbacks emit
 * elements with REPEATINGTYPE and REPEATINGINDEX attributes, track a slash-separated path of the
 * open property with per-level aggregate subscripts, and collect CDATA paths that writeXMLCDATA
 * emits later. Begin and end property calls must stay balanced so the path and the aggregate level
 * unwind correctly.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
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
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/* package */class WorkbenchXMLStream extends XMLStream {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/**
	 * Registered with ModuleVersion when the class is loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: WorkbenchXMLStream.java,v 1.33 2007/02/28 20:54:59 jsmith Exp $");

	/**
	 * Per-nesting-level subscript counters used to number elements written inside aggregates.
	 */
	private AggregateList mAggregateList;
	/**
	 * Path of the property currently being written, such as addr/line1[2]; it grows in
	 * writeXMLBeginProperty and shrinks in writeXMLEndProperty.
	 */
	private StringBuffer mXPath;
	/**
	 * Accumulates one PZ__CDATA_PROPERTY entry per value that needed CDATA, and writeXMLCDATA
	 * writes them out in a single block.
	 */
	private StringBuffer mCDataElements;
	/**
	 * True while the parser is inside a message node, so endElement leaves the property stack
	 * untouched.
	 */
	private boolean mSuppressCurrentProp = false;

	/*
	 * Constructor for reading
	 */
	WorkbenchXMLStream(PropertyStream aTopPropertyStream, boolean aAssumeValid) {
		// Leaves the writing buffers unset, so an instance built here is used only through the
		// parsing callbacks.
		super(aTopPropertyStream, aAssumeValid);
	}

	/*
	 * Constructor for writing
	 */
	/* package */WorkbenchXMLStream(ClipboardPage aPage, String aReference, boolean aSortProperties,
			boolean aSerializeJavaProperties, Writer aTarget) throws IOException {

		// These buffers must exist before clipboardToXML runs, because its callbacks write into
		// them.
		mAggregateList = new AggregateList();
		mXPath = new StringBuffer(512);
		mCDataElements = new StringBuffer(10240);

		// Passes true for aExpandReferenceProperties; the other writing constructor lets the
		// caller choose.
		clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties, true, aTarget);

	} // constructor

	/*
	 * Constructor for writing
	 */
	/* package */WorkbenchXMLStream(ClipboardPage aPage, String aReference, boolean aSortProperties,
			boolean aSerializeJavaProperties, boolean aExpandReferenceProperties, Writer aTarget)
			throws IOException {

		mAggregateList = new AggregateList();
		mXPath = new StringBuffer(512);
		mCDataElements = new StringBuffer(10240);

		clipboardToXML(aPage, aReference, aSortProperties, aSerializeJavaProperties,
				aExpandReferenceProperties, aTarget);

	} // constructor

	final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {

		String name = localName;
		if ((name == null) || (name.equals("")))
			name = qName;

		// Each element starts with a fresh text buffer, which endElement either turns into the
		// value or releases.
		mCurChars = StringBufferFactory.acquire(2048);
		mCharType = '?';
		// Set here so that text is collected; pushPage and the message branch reset it, so root
		// and message text is dropped.
		this.mWithinElement = true;

		if (mPropertyStack.isEmpty()) {
			// The top-level element must be 'pagedata'.
			if (!name.equals("pagedata")) {
				throw new SAXException("Unexpected WB XML root element name");
			}
			pushPage();
		} else {
			pushProperty(name, attributes);
		}
	}

	/*
	 * Called to tell the XMLStream that the content for a new top-level page is
	 * beginning. Fails if the stack still contains any page data.
	 */
	private void pushPage() throws SAXException {
		// Only the root element may create the page, so a second pagedata below the root fails
		// here.
		if (!mPropertyStack.empty()) {
			throw new SAXException("pushPage can only be called for top-level page");
		}

		// Initialize the root object of the stream.

		mTopPropertyStream.mVersion = '5';
		mTopPropertyStream.mIsPage = true;
		// Pages are marked valid (1) only when the stream was built with aAssumeValid.
		mTopPropertyStream.mValidStatus = mAssumeValid ? 1 : 0;

		mWithinElement = false;

		mPropertyStack.push(mTopPropertyStream);
	}

	private void pushProperty(String aName, Attributes aAttributes) throws SAXException {
		if (mPropertyStack.empty())
			throw new SAXException("property must be contained within a top-level page");

		String propertyName = aName;

		// Check whether property name can be obtained from REPEATINGINDEX attribute
		String attrValue = aAttributes.getValue("REPEATINGINDEX");
		// A REPEATINGINDEX starting with a letter is a group key and becomes the property name,
		// for example "Home"; a value such as "3" is a list position and leaves the name null.
		if (attrValue != null) {
			if (attrValue.length() > 0 && Character.isLetter(attrValue.charAt(0))) {
				propertyName = attrValue;
			} else {
				propertyName = null;
			}
		} else if (aName.equals("rowdata")) {
			// A rowdata element without REPEATINGINDEX carries no property name
			propertyName = null;
		}

		PropertyStream pageOrListStream;
		PropertyStream.PropertyStreamElement propStream;

		// Was this a messages node? If so, then handle it specially ...
		if (aName.equals("PZ__") || aName.equals("PZ__ERROR") || aName.equals("PZ__CDATA") || aName.equals("PZ__CDATA_PROPERTY")) {
			mSuppressCurrentProp = true;
			mWithinElement = false;
		} else
		// Not message info. So, it's data related to property contents.
		{
			PropertyStream.PropertyStreamElement grandParentStream = null;
			// The top of the stack is either a page or list stream that can take this child, or a
			// property element that has no stream yet.
			Object parent = mPropertyStack.pop();

			if (parent instanceof PropertyStream) {
				pageOrListStream = (PropertyStream) parent;
				if (!mPropertyStack.empty()) {
					Object grandParent = mPropertyStack.peek();
					if (!(grandParent instanceof PropertyStream.PropertyStreamElement))
						throw new SAXException("page or list must be contained in property");
					grandParentStream = (PropertyStream.PropertyStreamElement) grandParent;
				}
				// The stream goes back on so the stack still holds it underneath the new property
				// element pushed below.
				mPropertyStack.push(pageOrListStream); // It'll be popped again,
														// shortly, but we need
														// it to be on the
														// stack.
			} else {
				// The enclosing property had no mode marking it as an aggregate or page, so its
				// first child creates the stream that holds its contents.
				pageOrListStream = new PropertyStream();
				pageOrListStream.mVersion = '5';
				grandParentStream = (PropertyStream.PropertyStreamElement) parent;
				grandParentStream.mObjData = pageOrListStream;

				if (aName.equals("rowdata")) {
					// An index-style REPEATINGINDEX makes the owner a list (mode 'u') whose stream
					// is not a page; any other rowdata makes it 'U' with a page stream, and a
					// plain named child makes it a page 'S'.
					if (PropertyReference.isIndex(attrValue)) {
						grandParentStream.mStorageMode = 'u';
						pageOrListStream.mIsPage = false;
					} else {
						grandParentStream.mStorageMode = 'U';
						pageOrListStream.mIsPage = true;
					}
				} else {
					grandParentStream.mStorageMode = 'S';
					pageOrListStream.mIsPage = true;
				}
				// The owner and then its new stream go back on the stack, so endElement can pop
				// the stream and its owner together.
				mPropertyStack.push(grandParentStream);
				mPropertyStack.push(pageOrListStream);
			}

			// Try to figure out the property name of this property stream item.
			if (propertyName == null) {
				// An unnamed first element of an empty page gets the placeholder name "none"; in
				// every other case an unnamed element keeps a null name.
				if (pageOrListStream.mIsPage && (pageOrListStream.size() == 0)) {
					propertyName = "none"; // placeholder name for the first
											// element of an empty page
				}
			}
			if (propertyName != null)
				propertyName = (String) StringPool.add(propertyName);
			propStream = pageOrListStream.addPropertyStreamElement(propertyName);

			// Only the first character of the mode attribute is kept, and the attribute may be
			// overridden below.
			String propMode = aAttributes.getValue("mode");
			if ((propMode != null) && (propMode.length() > 0))
				propStream.mStorageMode = propMode.charAt(0);
			mPropertyStack.push(propStream);

			// If this property represents the first child property inside an
			// aggregate node, then 'name' can be literally anything, so the
			// attribute 'REPEATINGTYPE' is used to assign the correct mode
			// when we're dealing with a list, a group or a page-list.

			attrValue = aAttributes.getValue("REPEATINGTYPE");
			// Only the four names the writer emits are recognised; any other value leaves the mode
			// unchanged.
			if (attrValue != null) {
				if (attrValue.equals("PageList"))
					propStream.mStorageMode = 'L';
				else if (attrValue.equals("PropertyList"))
					propStream.mStorageMode = 'l';
				else if (attrValue.equals("PageGroup"))
					propStream.mStorageMode = 'G';
				else if (attrValue.equals("PropertyGroup"))
					propStream.mStorageMode = 'g';
			}
			// Properties directly inside a page list or page group are pages
			else if (grandParentStream != null
							&& (PropertyInfoImpl.isModePageList(grandParentStream.mStorageMode) || PropertyInfoImpl
									.isModePageGroup(grandParentStream.mStorageMode))) {
				propStream.mStorageMode = 'S';
			}
			// A Java property inside a property list or group switches the
			// enclosing aggregate to the mode for Java-serialized elements
			else if (grandParentStream != null && propStream.mStorageMode == 'J') {
				if (grandParentStream.mStorageMode == 'l')
					grandParentStream.mStorageMode = 'o';
				else if (grandParentStream.mStorageMode == 'g')
					grandParentStream.mStorageMode = 'O';
			}

			// Pages, lists and groups get a child stream pushed above the property, so their
			// nested elements attach to it; list streams are the only ones not marked as pages.
			if (PropertyInfoImpl.isModePage(propStream.mStorageMode) || PropertyInfoImpl.isModeList(propStream.mStorageMode)
					|| PropertyInfoImpl.isModeGroup(propStream.mStorageMode)) {
				pageOrListStream = new PropertyStream();
				pageOrListStream.mVersion = '5';
				pageOrListStream.mIsPage = !PropertyInfoImpl.isModeList(propStream.mStorageMode);
				pageOrListStream.mValidStatus = mAssumeValid ? 1 : 0;
				propStream.mObjData = pageOrListStream;

				mPropertyStack.push(pageOrListStream);
			}
		}
		mCharType = 'v';
	}

	final void characters(char[] ch, int start, int length) throws SAXException {

		if (this.mWithinElement) {
			mCurChars.append(ch, start, length);
		}
	}

	final void endElement(String uri, String localName, String qName) throws SAXException {

		PropertyStream.PropertyStreamElement propStream = null;
		Object parent = null;

		String name = localName;
		if ((name == null) || (name.equals("")))
			name = qName;

		if (mPropertyStack.empty()) {
			throw new SAXException("no properties on the stack during endElement for element named '" + name + "'");
		}

		// PZ__CDATA_PROPERTY nodes sit inside PZ__CDATA, so closing one keeps suppression on until
		// the enclosing PZ__CDATA closes.
		if (mSuppressCurrentProp) {
			if (!name.equals("PZ__CDATA_PROPERTY"))
				mSuppressCurrentProp = false;
		}

		else {
			// Message nodes pushed nothing, which is why this pop happens only outside
			// suppression.
			parent = mPropertyStack.pop();

			// If this is a property stream (page or list), pop the property
			// that contains it as well
			if (parent instanceof PropertyStream) {
				if (!mPropertyStack.empty()) {
					mPropertyStack.pop();
				}
			} else {
				propStream = (PropertyStream.PropertyStreamElement) parent;

				if (mCurChars.length() > 0) {
					// Now that we have all of the data for the PropertyStream (PS)element,
					// we can actually build the object for that element.

					String nodeText = StringBufferFactory.exchangeForString(mCurChars);

					// Java objects are Base64 encoded; anything else is a string,
					// or an empty value if it holds only whitespace.

					if (propStream.mStorageMode == 'J') {
						// An empty decode leaves mObjData as it was, with the mode still 'J'.
						byte[] byteArray = Base64Util.decodeToByteArray(nodeText);
						if (byteArray.length > 0) {
							ByteArrayInputStream anIS = new ByteArrayInputStream(byteArray);

							propStream.mObjData = anIS;
						}
					} else {
						String theTrimmedValue = nodeText.trim();
						// Whitespace-only text, for example a newline with indentation, becomes an
						// empty value with mode '?'; any other text is kept untrimmed as a string.
						if (theTrimmedValue.length() == 0) {
							propStream.mStorageMode = '?';
							propStream.mObjData = "";
						} else {
							propStream.mStorageMode = 's';
							propStream.mObjData = nodeText;
						}
					}
				} else
					StringBufferFactory.release(mCurChars);
				mCurChars = null;
			}
		}

		mCharType = '?';
		mWithinElement = false;
	}

	// every page tag is preceded by a newline; only the top page gets the pagedata tag
	final void writeXMLBeginPage(boolean aTopPage, String aPageName, String aReferenceInfo) throws IOException {
		// Every page, top-level or not, is preceded by a newline.
		mXMLStream.write("\n");

		if (aTopPage)
			mXMLStream.write("<pagedata>\n");
	}

	/*
	 * Callback - property is beginning
	 */
	final boolean writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex) throws IOException {
		// Reference strings are passed only for properties defined as references, so only those
		// can get a referenceTo attribute.
		return writeXMLBeginProperty(aProperty.getName(), ((ClipboardPropertyAPI) aProperty).getPropertyInfo(), null, 0, 0, aProperty.isEmpty(),
				aInAggregate, aRepeatingIndex, aProperty.isDefinedAsReference() ? ((ClipboardPropertyAPI) aProperty).getReferenceString() : null);
	}

	final boolean writeXMLBeginProperty(String aName, ImmutablePropertyInfo aInfo, char[] aAttributes, int aAttribStartAt,
			int aAttribLength, boolean aIsEmpty, boolean aInAggregate, String aRepeatingIndex, String aReferenceString) throws IOException {

		String propName = aName;
		// An unnamed property is written as rowdata.
		if ((propName == null) || (propName.length() == 0))
			propName = "rowdata";

		// CDATA properties begin with @ - need to pull out
		if (propName.charAt(0) == '@')
			mXMLStream.write("<![CDATA[");

		int useSubscript = -1;

		mXMLStream.write('<');
		// Aggregate elements take the next subscript of the current level for the path, while the
		// tag itself carries the index or key given by the caller.
		if (aInAggregate && aRepeatingIndex != null) {
			useSubscript = mAggregateList.newElement();
			// Aggregate elements are written as rowdata with their subscript or key
			mXMLStream.write("rowdata REPEATINGINDEX=\"");
			mXMLStream.write(aRepeatingIndex);
			mXMLStream.write("\"");
			propName = "rowdata";
		} else
			mXMLStream.write(propName);

		// The Java-object mode takes precedence, so a Java property never gets a referenceTo
		// attribute.
		if (aInfo.isModeJavaObject())
			mXMLStream.write(" mode=\"J\"");
		else if (aReferenceString != null && aReferenceString.length() > 0)
			mXMLStream.write(" referenceTo=\"" + aReferenceString + "\"");

		boolean thisPropIsAggregate;

		// Each aggregate mode letter maps to one REPEATINGTYPE; writeXMLEndProperty must treat the
		// same seven letters as aggregates, or the aggregate level drifts.
		switch (aInfo.getMode()) {
		case 'G':
			mXMLStream.write(" REPEATINGTYPE=\"PageGroup\"");
			thisPropIsAggregate = true;
			break;

		case 'L':
			mXMLStream.write(" REPEATINGTYPE=\"PageList\"");
			thisPropIsAggregate = true;
			break;

		case 'g':
		case 'O':
			// PropertyGroup similar to PageGroup
			mXMLStream.write(" REPEATINGTYPE=\"PropertyGroup\"");
			thisPropIsAggregate = true;
			break;

		case 'l':
		case 'y':
		case 'o':
			mXMLStream.write(" REPEATINGTYPE=\"PropertyList\"");
			thisPropIsAggregate = true;
			break;

		default:
			// Anything else is treated as a scalar
			thisPropIsAggregate = false;
			break;
		}

		// Empty non-page properties are closed with "/>" by writeXMLEndProperty
		if (!aIsEmpty || aInfo.isModePage()) {
			mXMLStream.write('>');
		}

		if (thisPropIsAggregate)
			mAggregateList.enteringAggregate();

		// The path uses aName, not propName, so aggregate elements appear under their property
		// name with a subscript rather than as rowdata.
		addToXPath(aName, useSubscript);

		if (aInfo.isModeList()) {
			increaseIndentation();
			if (!aIsEmpty)
				mXMLStream.write("\n");
		}

		return thisPropIsAggregate; // true if aggregate; false if it didn't
	}

	// List the properties whose values need CDATA handling
	final void writeXMLCDATA() throws IOException {
		// Nothing is written when no value needed CDATA.
		if (mCDataElements.length() != 0) {
			writeIndentation();
			mXMLStream.write("<PZ__CDATA>\n");
			mXMLStream.write(mCDataElements.toString());
			writeIndentation();
			mXMLStream.write("</PZ__CDATA>\n");
		}
	}

	// only the top page gets a closing pagedata tag
	final void writeXMLEndPage(boolean aTopPage, String aPageName) throws IOException {
		if (aTopPage)
			mXMLStream.write("</pagedata>\n");
	}

	/*
	 * Callback - property has ended.
	 */
	final void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate) throws IOException {
		writeXMLEndProperty(aProperty.getName(), ((ClipboardPropertyAPI) aProperty).getPropertyInfo(), aProperty.isEmpty(), aInAggregate);
	}

	final void writeXMLEndProperty(String aName, ImmutablePropertyInfo aInfo, boolean aIsEmpty, boolean aInAggregate) throws IOException {
		String propName = aName;
		// Elements inside an aggregate were opened as rowdata, so they must be closed under the
		// same name.
		if ((propName == null) || (propName.length() == 0) || (aInAggregate))
			propName = "rowdata";
		if (aInfo.isModeList())
			decreaseIndentation();
		// Scalar modes 's' and 'r' and empty properties close on the same line, so they get no
		// indentation.
		if (aInfo.getMode() != 's' && aInfo.getMode() != 'r' && !aIsEmpty)
			writeIndentation();

		if (aIsEmpty && (!aInfo.isModePage())) {
			mXMLStream.write("/>\n");
		} else {
			mXMLStream.write("</");
			mXMLStream.write(propName);
			mXMLStream.write(">\n");
		}

		if (propName.charAt(0) == '@')
			mXMLStream.write("]]>");

		removeFromXPath();

		// The letters match the aggregate cases of the switch in writeXMLBeginProperty, keeping
		// enteringAggregate and exitingAggregate paired.
		if ("GLgOlyo".indexOf(aInfo.getMode()) >= 0)
			mAggregateList.exitingAggregate();
	}

	final void writeXMLHeader() throws IOException {
		mXMLStream.write("<" + "?xml version=\"1.0\"?>\n");
	}

	/*
	 * Callback - write messages for the page and all of its properties
	 */
	final void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection) throws IOException {
		// Group pages write no messages at all.
		if (((ClipboardPageAPI) aPage).isGroup())
			return;

		// write page message
		String pageMessages = aPage.getMessagesObject();
		if (pageMessages.length() > 0) {
			writeIndentation();
			mXMLStream.write("<PZ__>");
			writeXMLString(pageMessages);
			mXMLStream.write("</PZ__>\n");
		}

		// write property messages
		Iterator pageIterator = aPropertyCollection.iterator();

		// Property messages go into PZ__ERROR nodes whose DATAFLD names the property, which the
		// reader skips as message nodes.
		while (pageIterator.hasNext()) {
			ClipboardProperty prop = (ClipboardProperty) pageIterator.next();

			// write message if it exists
			String propMessages = prop.getMessages();
			if (propMessages.length() > 0) {
				writeIndentation();
				mXMLStream.write("<PZ__ERROR DATAFLD=\"");
				mXMLStream.write(prop.getName());
				mXMLStream.write("\">");
				writeXMLString(propMessages);
				mXMLStream.write("</PZ__ERROR>\n");
			}

			// Element messages are written for non-lightweight lists and for groups
			if (prop.isList() && (!prop.isLightweight())) {
				Iterator listIterator = prop.iterator();

				int index = 0;
				while (listIterator.hasNext()) {
					index++;
					ClipboardProperty elementProp = (ClipboardProperty) listIterator.next();

					// write message if it exists
					propMessages = elementProp.getMessages();
					if (propMessages.length() > 0) {
						writeIndentation();
						mXMLStream.write("<PZ__ERROR DATAFLD=\"");
						mXMLStream.write(prop.getName());
						mXMLStream.write("(");
						mXMLStream.write(Integer.toString(index));
						mXMLStream.write(")\">");
						writeXMLString(propMessages);
						mXMLStream.write("</PZ__ERROR>\n");
					}
				}
			} else if (prop.isGroup()) {
				Iterator groupIterator = null;
				if (mSortProperties) {
					// When sorting is on, group elements are visited in collator order of the
					// page's keys, giving the same order as the written properties.
					TreeMap tm = new TreeMap(Collator.getInstance());
					ClipboardPage thePage = (ClipboardPage) prop.getPageValue();
					tm.putAll(thePage);
					groupIterator = tm.values().iterator();
				} else {
					groupIterator = prop.iterator();
				}
				while (groupIterator.hasNext()) {
					ClipboardProperty elementProp = (ClipboardProperty) groupIterator.next();

					// write message if it exists
					propMessages = elementProp.getMessages();
					if (propMessages.length() > 0) {
						writeIndentation();
						mXMLStream.write("<PZ__ERROR DATAFLD=\"");
						mXMLStream.write(prop.getName());
						mXMLStream.write("(");
						mXMLStream.write(elementProp.getName());
						mXMLStream.write(")\">");
						writeXMLString(propMessages);
						mXMLStream.write("</PZ__ERROR>\n");
					}
				}
			}
		}
	}

	/*
	 * Write a string value while correctly handling reserved XML characters, and
	 * record the property's path if CDATA is needed
	 */
	final void writeXMLStringValue(String aString) throws IOException {
		// writeXMLString reports whether the value needed CDATA, and the current path then records
		// which property it belongs to.
		boolean useCData = writeXMLString(aString);
		// If CDATA is needed, record which property uses CDATA
		if (useCData) {
			mCDataElements.append("<PZ__CDATA_PROPERTY>");
			mCDataElements.append(mXPath.toString());
			mCDataElements.append("</PZ__CDATA_PROPERTY>\n");
		}
	}

	/*
	 * Add a property name and if applicable the (non-negative) subscript if property is in
	 * a repeating aggregate. The path is in the form employeeaddress/line1
	 * or employeeaddress/line1[0], employeeaddress/line1[1] if property is in
	 * a repeating aggregate.
	 */
	private void addToXPath(String aElementName, int aSubscript) {
		if (mXPath.length() != 0)
			mXPath.append("/");
		mXPath.append(aElementName);

		// Subscripts below zero mean the property is not in an aggregate, so no brackets are
		// added.
		if (aSubscript >= 0) {
			if (aSubscript == 0)
				mXPath.append("[0]");
			else {
				mXPath.append("[");

				// Append the subscript digits without creating a String;
				// digits come least significant first, so each is inserted in front.
				int digitsStart = mXPath.length();
				for (int value = aSubscript; value != 0;) {
					int digit = value % 10;
					value /= 10;
					mXPath.insert(digitsStart, (char) ('0' + digit));
				}

				mXPath.append("]");
			}
		}
	}

	/*
	 * Remove the last property name when a page or property is written out.
	 * The path is cut at the "/" just before the last property, or cleared
	 * if there is no such "/".
	 */
	private void removeFromXPath() {
		int idx;

		// The loop stops above index 0, so a path with no slash, such as "emp", ends with idx 0
		// and is cleared; "emp/addr[2]" is cut back to "emp".
		for (idx = mXPath.length() - 1; idx > 0; idx--) {
			if (mXPath.charAt(idx) == '/')
				break;
		}

		mXPath.setLength(idx > 0 ? idx : 0);
	}

	/**
	 * Keeps one counter per nesting level; level 0 counts elements outside any aggregate.
	 */
	protected class AggregateList {
		private int[] mAggregateList = new int[50];
		private int mAggregateLevel = 0;
		private static final int NEW_LEVEL = -1;

		final int newElement() {
			// A new level starts at -1, so its first element is numbered 0 and the next ones 1, 2
			// and so on; at level 0 the count starts at 1.
			return (++mAggregateList[mAggregateLevel]);
		}

		final void enteringAggregate() {
			int listLen = mAggregateList.length;

			// Grow this if we need to based on the depth of nesting within
			// stepped lists
			if (mAggregateLevel + 1 >= listLen) {
				int[] mNewList = new int[listLen * 2];
				for (int idx = 0; idx < listLen; idx++)
					mNewList[idx] = mAggregateList[idx];
				mAggregateList = mNewList;
			}

			mAggregateList[++mAggregateLevel] = NEW_LEVEL; // indicate new list
		}

		final void exitingAggregate() {
			// The level never drops below 0, even if there are more exits than entries.
			mAggregateLevel = Math.max(0, mAggregateLevel - 1);
		}
	}
}
