package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This interface represents a page of clipboard.
 *
 */

public interface ClipboardPageAPI
  extends ClipboardPage, ClipboardObject
{
  public static final String COPYRIGHT = "Copyright (c) 2003  " +
                                         "Example Corp.";
  public static final String VERSION =
  "$Id: ClipboardPageAPI.java,v 1.23 2007/04/16 21:37:20 devuser3 Exp $";

  /**
   * Three page states: -1 invalid, 0 not yet determined, 1 valid.
   */
  public static final int PAGE_STATUS_INVALID = -1;
  public static final int PAGE_STATUS_UNKNOWN = 0;
  public static final int PAGE_STATUS_VALID = 1;

  /**
   * Renames this page.
   * @param aNewName The new name for the page.
   */
  public void setName(String aNewName);

  /**
   * Returns the current value of this clipboard page as an XML string.
   * @param aVersion Which version of xml to use.
   * @param includeErrorMessages Add a messages attribute for messages with type ERROR.
   * @return String representation of the value of this clipboard page.
   */
  public String getXML(byte aVersion, boolean pretty, boolean includeErrorMessages);

  /**
   * Returns the current value of this clipboard page as a stream.
   * @param aFormType Which stream form to use.
   * @throws InvalidStreamError
   * @return byte[]
   */
  public byte[] getStreamForm(char aFormType, boolean includeMsgs)
    throws InvalidStreamError;
  /**
  * Returns all the change lists.
  */
  public ChangedPropertyLists getChangeLists();

  public boolean isJavaPage();

  /**
   * Retrieve a handle to the current dictionary
   */
  public Dictionary getDictionary();

  /**
   * Indicates whether this page is in fact a page group; if not, it will be a normal page.
   * @return boolean
   */
  public abstract boolean isGroup();

  /**
   * Copy
   */
  ClipboardPage copy(boolean aInheritThreadChainLinks);

  /**
   * Sets the useDictionaryLookup flag of this page so code can avoid accesses to the Dictionary
   * when these are not necessary.
   * @return boolean - the value of the useDictionaryLookup AFTER the method call
   */
  boolean setUseDictionaryLookup(boolean aInverseMeaning);

  /**
   * Tells whether lookups of this page's properties go through the Dictionary.
   */
  public boolean useDictionaryLookup();

  /**
   * Loads the value of this page from the result of a call to getStreamForm().
   * @param aStream Stream form of the value to load.
   * @throws InvalidStreamError
   */

  public void adoptStreamForm(byte[] aStream) throws InvalidStreamError;
  /**
   * Loads the value of this page from the result of a call to getStreamForm() in
   * a StorageStream format that is read from the persistent storage
   *
   * @param aStorageStream Stream form of the value to load.
   * @throws InvalidStreamError
   */
  public void adoptStreamForm(StorageStream aStorageStream) throws InvalidStreamError;

  /**
   * Loads the value of this page from the XML form of a clipboard page.
   * @param aXML XML form of the value to load.
   * @throws InvalidStreamError
   */
  public void adoptXMLForm(String aXML, boolean includeErrorMessages)
    throws InvalidStreamError;

  /**
   * Returns a clipboard page subobject property.
   * <p>
   *   @param aName The name of the property to get
   *   @param aSubName Any further sub-properties of this property.
   *                   For example, pass "FirstName" as aName and "front" as
   *                   aSubName to access the "FirstName.front" property.
   * </p><p>
   *   @return ClipboardProperty object
   * </p>
   */
  public ClipboardProperty getProperty(String aName, String aSubName);

  /**
   * Expands the object to include any required sub-objects. For a clipboard
   * page, for example, any missing sub-properties are added to the metadata.
   */
  public void expandAll();

  /**
   * Expands the object to include any required sub-objects. For a clipboard
   * page, for example, any missing sub-properties are added to the metadata.
   * @param aFilterTransient if true, this causes transient sub-properties NOT to be expanded.
   */
  public void expandAll(boolean aFilterTransient);

  /**
   * Answer a property of this page.
   * <p>
   *   @param aPropertyName Name of property to find.
   * </p><p>
   *   @param aIncludeParents boolean indicating whether or not the this page's parents should be
   *      considered part of the page's domain.
   * </p><p>
   *   @param aCreateAndAddToMetaDataIfMissing boolean indicating whether in case the property doesn't exist,
   *      it would be created and added to the meta data structure or not.
   * </p><p>
   *   @return ClipboardProperty The property corresponding to the name in question.
   * </p>
   */
  public ClipboardProperty getIfPresent(String aPropertyName,
    boolean aIncludeParents, boolean aCreateAndAddToMetaDataIfMissing);

  /**
   * Answer the value of the specified attribute.
   * @param aName Name of popular attribute. aName must be non-null.
   * @return String Value, or null, or if unrecognized "" (empty string length).
   */
  public String getAttribute(String aName);

  /**
   * Removes this page from the clipboard.
   */
  boolean removeFromClipboard(boolean aWantNotToLock);

  /** 
   * Retains only the properties or pages named in the collection.
   * @param aCollection - the collection of name of properties or pages to keep
   * @param aWhetherRetainListPages - whether list pages within this page are retained
   */
  boolean retainAll(Collection aCollection, boolean aWhetherRetainListPages);

  public byte[] getStreamForm()
    throws InvalidStreamError;

  /** Clear messages so far contained on page.
   * @param aKeepValidation If true, keep clipboard.validate in the list of messages.
   * @see getMessageList
   */
  public abstract void clearPageMessages(boolean aKeepValidation);

  /**
   * Returns the list of messages contained on this page.
   * @return List
   * @see getRawMessages()
   */
  public List getMessageList();

  /**
   * Get the list of messages with sourceIDs
   * @return the list of messages with sourceIDs
   */
  public List getMessageListWithSourceIDs();

  /**
   * Returns the raw form of the messages contained within this object.
   * @return String.
   * @see getMessageList()
   */
  public String getRawMessages();

  public byte[] getOriginalStream();

  public StorageStream getOriginalPropertyStream();

  /**
   * Write ourselves as XML out.
   *
   * @param aWriter target stream
   * @param aVersion version of xml to use
   * @param aEncoding encoding to use
   * @see #getXML(byte aVersion, boolean pretty, boolean includeErrorMessages)
   */
  void writeXML(OutputStream aWriter, byte aVersion, String aEncoding)
    throws  IOException;

  /** Sets or unsets this page as read only.
      */
  public boolean setIsReadOnly(boolean aWhether);

  /**
   * Sets this page as valid or not.
   * @param aWhether boolean whether forcing it to be valid or not.
   */
  public abstract void setValid(boolean aWhether);

  /**
   * Rename
   * @param aName String New name.
   */
  public boolean rename(String aName, boolean aCheckLocked);

  /**
   * Answer whether this page is a shortcut reference
   */
  public boolean isShortcut();

  /**
   * Set whether this page is a shortcut reference
   * @param aValue
   */
  public void setIsShortcut(boolean aValue);

  /**
   * Answer the class info of this page
   */
  public ClassInfo getClassInfo();

  /**
   * Answer the time at which we opened an existing instance from the
   *   database.
   */
  public Date getDBOpenTime();

  public void setDBOpenTime(Date dbOpenTime);

/**
 * gets the ruleset context for this clipboard page.
 * @return The ruleset context indiciating the current ruleset/version
 */
public RulesetContext getRulesetContext() throws DatabaseException;


/**
 * Gets a RulesetContext for this page
 * @param aVersion Version name of subterminal ruleset
 * @param aName    Name of subterminal ruleset
 */
public RulesetContext getRulesetContext(String aVersion, String aName) throws DatabaseException;

/**
 * Prune down the properties on this page to an essential safe subset.
 */
public void prune();

/**
 * Indicates whether the page has been modified since its stream was adopted.
 */
public boolean modifiedSinceStreamAdoption();

  /**
   * Returns the size in bytes needed to persist this object
   * (as completely as possible)
   *
   * @returns int - recommended size to make the buffer
   */
  public int estimateDataSize();

  /** Answer whether this clipboard page is an object group */
  boolean isObjectGroup();

  /** Answer whether this clipboard page is a page group (list) */
  boolean isPageGroup();

  /** Answer whether this clipboard page is a string group */
  boolean isStringGroup();

  /** Adds a message of the given text and type. **/
  boolean addMessage(String aMessage, String aErrorID, String aField, String aError);

  boolean clearMessage(String aMessage);

  /** Tells whether this page has an XML form or a stream to create it from
   */
  boolean isInXML();

  /** This is used to inform the page whether it is being declaratively loaded
   */
  void setInDeclarativeLoad(boolean aInDeclarativeLoad);
  
  /** 
   * Called to fetch the StringIndirect value represented by the argument reference.
   * @param aDName the reference to a String indirect property
   *  
   * @return String
   */
  String getStringIndirect(String aDName);
}
