/*
 * Declares the internal operations on a clipboard property beyond PegaClipboardProperty and
 * ClipboardObject: value access in a requested type, mode, type and validity markers, messages,
 * change tracking, reference-property resolution, virtual page lists, list editing, and transient
 * and encryption flags. It also fixes the character codes for a value's state and two format
 * strings for list index errors. Only isEncryptionSupported has a body.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface ClipboardPropertyAPI extends PegaClipboardProperty, ClipboardObject,Comparable
{
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyAPI.java 207693 2016-08-11 23:17:59Z AlexMorgan $");
  
  /**
   * Value-state codes as single characters: blank for none, 'I' initialized, 'V' valid, 'X'
   * external.
   */
  public static final char VALUEIS_NONE = ' ';
  public static final char VALUEIS_INITIALIZED = 'I';
  public static final char VALUEIS_VALID = 'V';
  public static final char VALUEIS_EXTERNAL = 'X';

  /**
   * One shared Date built from 0 milliseconds, the Java epoch, named as a fallback value.
   */
  public static final java.util.Date oFallbackDate = new java.util.Date(0);

  /**
   * For String.format with the list reference as the one %s, e.g. "MyList" gives "Invalid
   * reference to the zeroth(0) element in list, MyList. Lists start from 1."; list positions are
   * 1-based.
   */
  public static final String LIST_ITEM_ZERO_ERROR_MSG_FORMAT="Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.";
  /**
   * Arguments go in the order index, list name, size: (5, "Items", 3) gives "Invalid reference to
   * element 5 on list Items which has 3 element(s)"; a non-integer for either %d makes
   * String.format throw IllegalFormatConversionException.
   */
  public static final String LIST_INVALID_INDEX_ERROR_MSG_FORMAT="Invalid reference to element %d on list %s which has %d element(s)";

  public void lookupDictionaryDefinition();


  public void addDuringDatabaseList(Object db);  



  public String getStringValue(boolean thinkJava);  

  public Object getNativeValue(boolean thinkJava, ClipboardObject.DefaultValueForType cls);  

  /**
   * setTracked, clearTracked and alreadyTracked all take the same int index, so a value set here
   * is the one the other two test and clear.
   */
  public void setTracked(int index);
  
  public ClipboardProperty copy() ;
  
  public void expandStream();
  
  public List<ReferenceAndContext> getAllReferences();
  
  public ReferencePropertyLink.I getForwardReference();
  
  public void expandStream(boolean enforceDateTimeCheck);
  
  public void setPropertyInfo(PropertyInfoAPI.I propInfo);
  
  public com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I getPropertyInfo();
  
  public char checkMode();  

  public char checkType();  


  public boolean clearMessage(String statid);

  public boolean clearMessage(String statid, String[] index);

  public String getReference(ClipboardPage pg);
   

  public PropertyReference.I getReferenceObject(ClipboardPage pg);
   

  public void setIsReadOnly(boolean ischanging);  

  public void setAsIncompatible();  

  public void setAsCompatible();

  public void setAsInitialized();  

  public void setAsInvalid();  

  public void setAsValid();
  
  public boolean hasPropertyStream();

  public boolean hasValue();

  public boolean hasBackReference();
  
  public Set<ReferencePropertyLink.I> getValidBackReferences(boolean concurrenttraversal);
  
  public boolean isEmpty(boolean isExternal);  

  public boolean isEmpty(boolean justImplode, boolean checkemptyvalue);

  public boolean isString();
  
  public boolean isUnknown();
  
  public boolean isIndistinctList() ;

  public boolean isIndistinctGroup();
  
  public Iterator iterator(int mode);

  public Iterator iterator(boolean php_properties);

  public boolean hasMessages();

  public List getMessageList();
 
  public void setAttrUndefined();

  public void setMaxLength(int len);

  public void setType(char x_type);  

  public void setMode(char newmode);
 
  /**
   * The two setValueOverride overloads differ only in the explicit parent argument; the other
   * flags are passed through in the same order.
   */
  public boolean setValueOverride(Object obj, Object parent, boolean dothrow, boolean alwaysthrow, boolean updateParent, boolean encrypt);
  public boolean setValueOverride(Object obj, boolean dothrow, boolean alwaysthrow, boolean updateParent, boolean encrypt);

  /**
   * Unlike setValueWithoutClearingMessages, this form takes a parent and an updateParent flag.
   */
  public boolean setValue(Object obj, Object parent, boolean updateParent);   
  public boolean setValueWithoutClearingMessages(Object val);
  
  public boolean hasAccessReserved();

  public void parseAttribute(String attr);

  public String getAttribute();
  
  //Tracked-related methods.
  public void clearTracked(int index);
  
  public boolean alreadyTracked(int index);
  
  public ImmutablePropertyInfo getPropertyInfoFromDictionary();  
  
  public void prune();

  public String toStringDebug();
 
  public boolean hasValueBeenSet();

  public String getRawStringValue();
  
  public void addMessage(String message, String component, String statID);
  public void addMessageWithKey(String message, String component, String statID, String key);

  /**
   * The three adoptVirtualPageList overloads add, in turn, a database checkout flag and a list
   * container with a read-from-database flag.
   */
  public boolean adoptVirtualPageList(PRThread thread, VirtualPageList vpl);

  public boolean adoptVirtualPageList(PRThread thread, VirtualPageList vpl, boolean checkoutDB);
  public boolean  adoptVirtualPageList(PRThread  thread, VirtualPageList  vpl, ClipboardProperty listcontainer, boolean readfromdb);

  public String getReferencePageNameString();
  
  public ClipboardPage createInternalPage();
  
  /**
   * Overloads resolve a reference property with no argument, a stack depth, a thread or a page
   * name.
   */
  public void resolveReferenceProperty();
  
  public void resolveReferenceProperty(int stackdepth);
  
  public void resolveReferenceProperty(IPRThread thread);
  
  public void resolveReferenceProperty(String pagename);
  
  public int getReferenceParentLevel();
  
  boolean isVirtualProperty();
  
  boolean isLightWeightList();
  
  public String getVirtualStreamName();

  int getEstimatedVirtualSize();
  
  String getExpectedSize();

  boolean sortVirtualPageList(String[]     propertiesToSortBy, boolean[]    sortDirections, Method[]     getterMethodArray);

  public ClipboardProperty removeResultRow(int row);

  public void appendValuesToList(ListOfObject list);
  
  public boolean isDefinedAsAssociation();

  public String getClassName();
   

  public int expandedSize();
  
  public boolean isDefinedAsTransient();
  
  public void setIsDefinedAsTransient(char bValue);
  
  public char getIsTransientProperty();
  
  public boolean isVirtualListPropertyElementWrapper();
  
  public int getFeaturesApplicable();
  
  boolean supportsDictionartValidations();
  
  public Object getValue(char type);
  
  public HashStringMap getmRuntimeQualifierMap(); 

  public void trackChangeForAJAXStreams(String name);
 
  public void trackChange(String name);

  public boolean isReferenceIsValidFlag();

  public boolean isDefAsAllowDuplicates();

  public List getListValues();

  public boolean setName(String name, boolean setnewname, boolean dothrow, boolean isTopLevelProperty);
  
  public void addToList(boolean topLevelProperty, int i, Object obj, boolean dothrow, boolean isTopLevelProperty, boolean updateParent);
 
  public Object remove(int position, boolean updateParent, boolean isTopLevelProperty);
 
  public Object getEntryHandle(ClipboardPage parent, boolean isTopLevelProperty);  
 
  public List<String[]> getMessageListInternal();

  @Deprecated
  public boolean isNewGenProperty();

  @Deprecated
  public ClipboardPropertyAPI getFailSafeProperty();  
  
  public ClipboardPage getPageValueIfPresent(); 
   
  public VirtualPageList getVirtualListContainer();

  public void encrypt(ClipboardPropertyEncryptor cipher);

  public boolean isEncrypted();  
  
  public Object getValue(char datatype, boolean makeCopy);
  
  /**
   * Defaults to false; a property type that supports encrypt(ClipboardPropertyEncryptor) has to
   * override it to report true.
   */
  public default boolean isEncryptionSupported() { return false; }
}
