/*
 * Declares the internal operations on a clipboard page that go beyond PegaClipboardPage and
 * ClipboardObject: naming, XML and byte-stream output, adopting a byte stream, StorageStream or
 * XML back into a page, property lookup and expansion, page messages, read-only and validity
 * state, reference links, and caching of the tenant and top-level page. Almost every member is
 * abstract. The few default methods either hand off to another member, throw, or return an empty
 * or null value. The nested GetStreamFormParameter carries the options for
 * getStreamForm(PageEncodeParameters): passivation and checksum flags, the reference-property
 * serialization version, the requestor id, a reindex switch and a list of messages about Java
 * values that could not be serialized.
 */
package com.lanritec.belvarex.data.external.clipboard;

import org.apache.commons.lang.NotImplementedException;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ClipboardPageAPI extends PegaClipboardPage, ClipboardObject
{
  /**
   * Evaluated when the interface is initialized, so the register call runs once; the constant only
   * keeps what register returns.
   */
  static final String VERSION = ModuleVersion.register("$Id: ClipboardPageAPI.java 207693 2016-08-11 23:17:59Z AlexMorgan $");

  public final static byte XML_BIX = 2;  

  /**
   * Three page status codes ordered invalid < unknown < valid, with unknown as the zero value
   * between the other two.
   */
  public final static int PAGE_STATUS_INVALID = -1;
  public final static int PAGE_STATUS_UNKNOWN = 0;
  public final static int PAGE_STATUS_VALID = 1;
  
  public void setName(String pageName);

  public void setName(String pageClass, boolean legacySetName);
  
  public boolean isStreamInRuleCache() ;
  public byte[] getActiveStream();
  
  public String getXML(byte saveOptions, boolean sortProperties, boolean serializeJavaProperties);

   public String getXML(byte saveOptions, boolean sortProperties, boolean serializeJavaProperties, boolean internal);
  
  public String _getXMLNoHeader(byte saveOptions);

  public void writeXMLNoHeader(byte saveOptions, Collection<String> propertyNames, Writer out);

  public byte[] getStreamForm(char vsn, boolean forPassivation)
  throws InvalidStreamError;
  
  public ChangedPropertyLists getChangeLists();
  
  public boolean isJavaPage() ;
  public boolean isSpecialJavaPage();
  public boolean extendsEmbedJavaClass();

  public ClipboardPage copy(boolean forPassivate);
  
  public ClipboardPage copy(boolean forHelpers,  boolean copyandadopt, ClipboardObject prospectiveParent);
  
  public Dictionary getDictionary();

  public boolean isGroup();

  public boolean setUseDictionaryLookup(boolean enable);
  
  public boolean useDictionaryLookup();
  
  public void adoptStreamForm(byte[] aStream)
  throws InvalidStreamError;

  /**
   * With codependent true this always throws InvalidStreamError carrying the page's class name and
   * this method's signature, and the one-argument adoptStreamForm is not reached. With false it
   * simply delegates, so a page type that can accept codependent streams has to override this
   * default.
   */
  public default void adoptStreamForm(byte[] aStream, boolean codependent) throws InvalidStreamError
  {
    if (codependent) throw new InvalidStreamError(getClassName(), "adoptStreamForm(byte[], boolean)","This stream represents a new-gen page and can only be adopted on to a new generation page.");
    adoptStreamForm(aStream);
  }
  
  public void adoptStreamForm(byte[] aStream, String aPageClass)
  throws InvalidStreamError;

  public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError;

  public void adoptXMLForm(String xml, boolean ignoreMissingRootElement)
  throws InvalidStreamError;

  public ClipboardProperty getProperty(String refProp, String initialstr);

  public ClipboardProperty getProperty(boolean create_properties, String propName);

  public ClipboardProperty getProperty(boolean create_properties, String propName, boolean isreadonly);

  public void expandAll();

  public void expandAll(boolean forSaving);

  public void expandAll(boolean forSaving, boolean isdirty);

  public ClipboardProperty getIfPresent(String propname, boolean isPage, boolean rulePropMce);
  
  public ClipboardProperty getIfPresent(boolean dothrow, String propName);

  public ClipboardProperty getIfPresent(boolean create_properties, String propName, boolean gohdbs, boolean isreadonly);

  public String getAttribute(String key);

  public void putAll(Map other, MergeStrategy mode);

  public boolean removeFromClipboard(boolean clipboard);

  public boolean retainAll(Collection c, boolean usenonatomics);

  /**
   * Takes the encoding options as one object; GetStreamFormParameter below is an implementation of
   * PageEncodeParameters that can be passed here.
   */
  public byte[] getStreamForm(PageEncodeParameters params) throws InvalidStreamError;

  public byte[] getStreamForm()
  throws InvalidStreamError;

  public byte[] getStreamForm(boolean forPassivation)
  throws InvalidStreamError;

  public boolean isSerializableByDirectStream();

    public void clearPageMessages(boolean recursive);
  
  public List getMessageList();
  
  public List getMessageListWithSourceIDs();

  public byte[] getOriginalStream();

  public StorageStream getOriginalPropertyStream();

  public StorageStream getPropertyStream();

  public void writeXML(OutputStream outs, byte saveOpts, String encoding)
    throws IOException;

  public boolean setIsReadOnly(boolean makeReadOnly);

  public boolean setIsReadOnly(boolean makeReadOnly, Set<String> exemptPropertys);
  
  public void setValid(boolean valid);

  public boolean rename(String newName, boolean allowOverwrite);
  
  public boolean isShortcut();
  
  public void setIsShortcut(boolean ish);
  
  public ClassInfo getClassInfo();
 
  public java.util.Date getDBOpenTime();

  public void setDBOpenTime(java.util.Date dbOpenTime);

  public com.lanritec.belvarex.pub.database.RulesetContext getRulesetContext()
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  public com.lanritec.belvarex.pub.database.RulesetContext getRulesetContext(String keeplookupcounter, String keepobjissuecounter)
    throws com.lanritec.belvarex.pub.database.DatabaseException;

  public void prune();

  public boolean modifiedSinceStreamAdoption();

  public boolean isObjectGroup();

  public boolean isPageGroup();

  public boolean isStringGroup();

  public boolean addMessage(String text, String component, String statid, String key);

  public boolean addLocalizedMessageWithKey(String systemmsgkey, String component, String statid, String keyProp);

  public boolean clearMessage(String component);

  public boolean clearMessage(String mseg, String statid[]);


   
  public boolean isInXML();
   

  public String getStringIndirect(String propname);
   
  public String getStringIfPresent(String reference, boolean thinkjava);
   

  public String getStringIfPresent(String name, boolean thinkJava, PropertyReference.I indirectionSpec);
   

  public String getStringIfPresent(String name, boolean thinkJava, boolean isRuleProperty);
   
  public String getRawString(String propname, boolean thinkJava);
   
  public void setInDeclarativeLoad(boolean declarativeload);
  public boolean isInDeclarativeLoadFlag();
  
  public void appendValuesToList(ListOfObject list);
  
  public void putStringNoIdentifierCheck(String name, String strVal);
  
  public void putStringNoIdentifierCheck(String name, String strVal, boolean bCorrectType);
  
  public int estimateDataSizeWithExpansion();
  
  public void checkNamedPageForwardLinks();

  public void clear(boolean first, boolean second);

  public void setPendingPassivation(boolean pendingPassivation);

  public boolean getPendingPassivation();

  public boolean hasPageMessagesInChildPages();

  public void setFlagForPageMessagesInChildPages(boolean hasMessages);

  public void setGatewayPage(boolean gatewayPage);

  public void setLoadOnly(boolean loadOnly);

  public void setDeclarePageLoadTime(long loadTime);

  public long getDeclarePageLoadTime();
  
  /**
   * The default setter always throws commons-lang NotImplementedException, while
   * getNamedPageReferenceForwardLinks defaults to an empty set; a page that keeps forward links
   * must override both.
   */
  public default void setNamedPageReferenceForwardLinks(Set aNamedPageReferenceForwardLinks) {throw new NotImplementedException();}
   
  /**
   * Mutable option holder with public fields; callers set fields or use the two constructors, and
   * the stream encoder reads them back through the accessors and fields.
   */
  public class GetStreamFormParameter implements PageEncodeParameters
   
  {
    public boolean mCalculateChecksum;
    public boolean mIsPassivation;
    public StorageStreamCommon.RefPropSerializationVersions mUseReferencePropertySerializationVersion;

    /**
     * Defaults: not passivation, no checksum, and the default reference-property serialization
     * version; mRequestorId starts null and reindexing starts off from the field initializers.
     */
    public GetStreamFormParameter()
    {
      mIsPassivation = false;
      mUseReferencePropertySerializationVersion = StorageStreamCommon.DEFAULT_REF_PROP_SERIALIZATION_VERSION;
      mCalculateChecksum = false;
    }

    /**
     * Calls this() first so the checksum and serialization-version defaults are set, then replaces
     * only the passivation flag and requestor id, for example (true, "R1") gives passivation on,
     * checksum off, requestor "R1".
     */
    public GetStreamFormParameter(boolean aIsPassivation, String aRequestorId)
    {
      this();
      mIsPassivation = aIsPassivation;
      mRequestorId = aRequestorId;
    }

    public String mRequestorId;
    /**
     * Stays null until the first message is added; being public it can also be assigned directly.
     */
    public List<String> mUnserializableJavaObjectMessages = null;

    /**
     * One-way switch: nothing in this class turns reindexing off again once set.
     */
    public void reindexStream() { mReindexPage = true; }

    private boolean mReindexPage = false;

    public boolean isReindexEnabled() { return mReindexPage; }

    /**
     * When no message has been added this returns the shared immutable Collections.EMPTY_LIST, so
     * adding to the result throws UnsupportedOperationException; use
     * addUnserializableJavaObjectMessage, which creates the real list.
     */
    public List<String> getUnserializableJavaObjectMessages() { return mUnserializableJavaObjectMessages != null ? mUnserializableJavaObjectMessages : Collections.EMPTY_LIST; }

    /**
     * Creates the ArrayList on the first call, so an empty parameter costs no list; later calls
     * append in call order.
     */
    public void addUnserializableJavaObjectMessage(String aMsg)
    {
      if (mUnserializableJavaObjectMessages == null) mUnserializableJavaObjectMessages = new ArrayList<String>();
      mUnserializableJavaObjectMessages.add(aMsg);
    }

    public boolean isPassivation() { return mIsPassivation; }
  }
  
  public void setTenantId(String tenantId);
  
  public ClipboardPage getCachedTopLevelPage();
  
  public void setCachedTopLevelPage(ClipboardPage cachedTopLevelPage);
  
  public ClipboardPage getTopLevelPage(String pageName);
  
  public boolean hasMessages(boolean b);
  public void putStringOverride(String name, String strVal, boolean bCorrectType, boolean encrypt, boolean isScalar, boolean isexpanded, boolean isRuleProperty);
  
  public void considerVLCopyAlert(ClipboardProperty src, ClipboardObject prospectiveParent); 
  
  public boolean isVirtualPage();
  
  public int expandedSize();
  
  public String getString(boolean dothrow, String name, boolean thinkJava);
 
  public String getString(String name, boolean thinkJava, PropertyReference.I iReference);
 
  public Object getValueInTypeIfPresent(String name, boolean thinkJava, PropertyReference.I iReference, char type, boolean indirect);
 
  public Object getValueInType(String name, boolean thinkJava, PropertyReference.I iReference, char type, boolean indirect);

  public String getString(boolean dothrow, String name, boolean thinkJava, PropertyReference.I iReference);
  
  /**
   * Immutable empty set by default, so callers may iterate it but not add to it.
   */
  public default Set getNamedPageReferenceForwardLinks() {return  Collections.emptySet();}

  public String getTenantId();
  
  public void clearChangeLists();
  
  public Set<ReferencePropertyLink.I> getValidBackReferences(boolean concurrenttraversal);
  
  public boolean hasBackReferences();

  public Object removeOverride(String name, boolean removeall, boolean bspecial, boolean bJava);

  public boolean extendsEmbedJavaClassUnknown();
  public String getXML(byte saveOptions, boolean sortProperties, boolean internal,
      boolean expandPages, boolean includeRootElement);
  
  public boolean isExpandedProperty(String propName);
  
  public String getMessagesAll(ClipboardPage page);
  /**
   * Default leaves aMessageBuffer unchanged; only implementations that override it append text
   * after the given prefix.
   */
  public default void getMessagesAll(String prefix ,StringBuilder aMessageBuffer){}
  
  /**
   * The caller's assignment picks T, and because this default always returns null no cast can fail
   * here.
   */
  public @Deprecated default <T> T getReduxPage() {
    return null;
  }

}
