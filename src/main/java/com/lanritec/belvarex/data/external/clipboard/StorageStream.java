/*
 * Declares the contract for a serializable stream of stored clipboard property data and the ways
 * it is turned into live objects. Implementations answer value, mode, attribute and message
 * lookups by property name. They expand one property or the whole stream onto a ClipboardPage,
 * convert it to a page or string map, and take the note callbacks when properties are added,
 * changed or deleted or their messages change. Conversion and expansion calls may throw
 * InvalidStreamError.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Extends Serializable, so any implementation stored through Java serialization must keep
 * serializable fields.
 */
public abstract interface StorageStream extends Serializable
{
	public static final String VERSION = ModuleVersion.register("$Id: StorageStream.java 155215 2015-09-24 09:33:03Z DevUserB $");

	/**
	 * Named boolean values for dictionary flags such as the argument of toPage(boolean).
	 */
	public static final boolean USEDICTIONARY = true;

	public static final boolean DONTUSEDICTIONARY = false;

	public abstract StorageStream copy();

	public abstract StorageStream copyOfOriginalStream();

	boolean isUpdateable();

	boolean isValid();

	void applyToPage(ClipboardPage aPage) throws InvalidStreamError;

	void applyToStringMap(StringMap aMap) throws InvalidStreamError;

	/**
	 * Same as the one-argument applyToPage but takes an explicit aForce flag.
	 */
	void applyToPage(ClipboardPage aPage, boolean aForce) throws InvalidStreamError;

	void adoptList(ClipboardPropertyAPI aBase, boolean aUseDotNotation) throws InvalidStreamError;

	void expandAllToProperties(ClipboardPage storageStreamPage) throws InvalidStreamError;

	/**
	 * The byte[][] parameter carries a list of hash keys, each in its own byte array.
	 */
	boolean containsAnyPropertyNameByHash(byte[][] hashKeys);

	String getStringValue(String aName);
	
	String getStringValueFromStream(String aName);

	String getStringValue(String aName, PropertyReference.I aRef);

	public boolean remove(String aPropName);

	ClipboardProperty expandToProperty(ClipboardPage aPage, String aPropName) throws InvalidStreamError;

	void addPropertyStreamElement(String aPropName, String aXmlBase64Value, char aMode, Object aJavaObject, List aMessages);

	void notePropertyNamed();

	boolean contains(String aValStr);
	
	int size();

	int size(String aPropName);

	boolean isPage();

	boolean hasMessages() throws InvalidStreamError;

	boolean clearMessages(boolean aIsVirtual) throws InvalidStreamError;

	void clearMessages(boolean aConfirmedApptoProp, ClipboardPage aPage) throws InvalidStreamError;

	/**
	 * Unlike estimateDataSize, it also receives a second StorageStream, aLaunchStream.
	 */
	int estimateDataSize2(boolean aIsVirtual, StorageStream aLaunchStream);

	public int estimateDataSize(boolean aIsVirtual);

	public char getVersion();

	public ClipboardPage toPage(boolean aUseDicitionary) throws InvalidStreamError;

	public ClipboardPage toPage() throws InvalidStreamError;

	public ClipboardPage toLegacyPage() throws InvalidStreamError;

	public byte[] getByteArray();

	public int getLength();

	String getClassName(String aName, String aOldClass);

	boolean canHandleComplexReferences();

	Set keySet();

	char getMode(String aName);

	String getAttribute(String aName);

	String getAttribute(String aName, String aPageName);

	String getAttribute(String aName, String aFunction, boolean aUseDictionaryEntry);

	String getPropertyMessages(String aName, boolean includeSeverityNonErrorMessage);

	void recordOwner(String ownerName);

	void expandAllIfUnexpandedReferenceProperties(ClipboardPage aPage);

	/**
	 * Builds a VirtualPageList for the given list property, with aSortKeys as the sort key names;
	 * failures surface as InvalidStreamError.
	 */
	VirtualPageList getVL(ClipboardProperty aList, List<String> aSortKeys) throws InvalidStreamError;

	void notePropertyAdded(String aPropName, ClipboardPropertyAPI aProp);

	void notePropertyChanged(ClipboardProperty aProp);

	void notePropertyMessagesChanged(ClipboardProperty aProp);

	void notePropertyDeleted(ClipboardProperty aProp);

	boolean isDeletedProperty(String aPropName);

	void notePageMessageChanged();

	boolean hasStreamChanged(ClipboardPageAPI aPage);

	void noteFullyExpanded();

	boolean isFullyExpanded();

	/**
	 * Returns Object, so callers must check the runtime type before using the result; the caller
	 * supplies the reference, target page, mode, and the expansion and lock flags.
	 */
	public abstract Object getStringAndChainBasedOnType(String aPropName, PropertyReference.I aRef, ClipboardPage aPage,
                                                               boolean expanded, boolean isExpandedProperty, char aMode,
                                                               boolean isLocked);

	public abstract boolean isExpandedProperty(String name);
}
