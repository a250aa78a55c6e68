package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.clipboard.sourcehandler.PageSourceHandler;
import com.lanritec.belvarex.data.internal.dictionary.CacheBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.LightWeightClipboardPageChangeIndicator;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.io.IOException;
import java.io.Writer;
import java.text.Collator;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class ClipboardPageImpl extends ClipboardPageBase implements ClipboardPageAPI, ClipboardPage
{
  private static final String                      VERSION                            = ModuleVersion.register("$Id: ClipboardPageImpl.java 207693 2016-08-11 23:17:59Z builduser $");
  /**
   * Settings read once when the class loads. Later changes to them do not reach this class until
   * it is loaded again.
   */
  private static final boolean gUseB22400 = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UseB22400", true);
  public static final boolean gUseBug12531 = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UseBug12531", true);  

  /**
   * Flag bits 16 to 21 of the long flag word: 1 << 16 = 65536 and 1 << 21 = 2097152. The shift is
   * done in int and then widened, which holds for shifts below 31.
   */
  private static final long                        IS_LOAD_ONLY                       = 0x0001 << 16;
  private static final long                        IS_CHILD_PAGES_HAS_PAGE_MESSAGES   = 0x0001 << 17;
  private static final long                        IS_GATEWAY                         = 0x0001 << 18;
  private static final long                        IS_ASYNC_LOADED_DECLARE_PAGE       = 0x0001 << 19; //set when a declare page is loaded asynchronously.
  private static final long                        IS_PAGE_STATUS_UNKNOWN             = 0x0001 << 20; //IS_PAGE_STATUS_UNKNOWN and IS_PAGE_STATUS_VALID together represents page status information
  private static final long                        IS_PAGE_STATUS_VALID               = 0x0001 << 21;

  private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);

  HashMap                                          mContent;
  protected String                                 mObjectClass;
  transient ClipboardPage                          mTopLevelNonCodePage               = null;
  protected static final boolean gDisableReferencePropertyChangeTracking = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferencePropertyChangeTracking", false);

  /**
   * Whether alerts for overwritten streams are enabled.
   */
  protected static boolean                         oPega0031Enabled                             = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/streamOverwritten/enabled", false);

  /**
   * Active property stream on this page.
   * It holds the data on this page that has not been expanded yet (still in stream form).
   */
  StorageStream                                    mActivePropertyStream;

  /**
   * Cache associated with this page so that property lookups are not continually repeated.
   */
  protected CacheBridge                            mCacheBridge;

  ClipboardPageImpl()
  {
    setSynchronized(false);
    initializeAttributes(true);
    // mContent is allocated after initializeAttributes, which does not allocate it.
    mContent = new HashMap();
    mName = null;
    setReadOnlyFlag(false);
  }

  /**
   * This does NOT allocate the mContent member.
   */
  void initializeAttributes(boolean aIsNewPage)
  {
    setIsShortcutFlag(false);
    mDBOpenTime = null;
    clearChangeLists();

    if (!aIsNewPage)
      setRuleSetContextInfo(null);

    setBooleanFlag(2048L, true);
    setBooleanFlag(16384L, true);
    setPageStatus(1);
    setObjectClass("");

    mCacheBridge = null;
    mActivePropertyStream = null;

    /*
     * When the parent property is a special Java property, keep the attached Java object,
     * so that content created in form mode is not lost.
     */
    ClipboardProperty parentProperty = getParentProperty();
    boolean isParentSpecialJava = (parentProperty != null) ? ((PegaClipboardProperty)parentProperty).isSpecialJavaProperty() : false;
    if(!aIsNewPage)  
    {
      if (!isParentSpecialJava) setJavaPageObject(null);
      
     setMessages(null);

      if(getNamedPageReferenceForwardLinks() != null)
      {
        // Forward links are checked before the set is dropped. Dropping it first would leave
        // referenced pages still pointing back here.
        checkNamedPageForwardLinks();
        setNamedPageReferenceForwardLinks(null);  //make sure referenced pages know that this page is no longer a back-link (break the link)
      }
    }
     
    /* If the parent property is a special Java property, the page keeps its special Java state,
     * so that property and page stay consistent.
     */
    if (!isParentSpecialJava)
    {
      setAsSpecialJavaPage(false, false);
    }
  }

  protected ClipboardPageImpl copyWithoutProperties(boolean aReadOnlyCopy)
  {
    ClipboardPageImpl theCopy = (ClipboardPageImpl)ClipboardPageFactoryImpl.acquire(this);
    theCopy.mName = mName;
    theCopy.setObjectClass(mObjectClass);
    theCopy.setPageStatus(getValidity());
    theCopy.setIsShortcut(isShortcutFlag());
    List messages = getMessages();
    if (messages != null)
      theCopy.setMessages(new LinkedList(messages));
    theCopy.mDBOpenTime = mDBOpenTime;
    theCopy.setIsReadOnly(aReadOnlyCopy);
    /*
     * Add reference link to each of the NamedPage properties that this embedded page references.
     */
    Set pageRefFwdLinks = getNamedPageReferenceForwardLinks();
    // The copy gets its own forward-link set rather than sharing this page's set. It is attached
    // to the copy first and filled afterwards, so later changes on either page do not show up in
    // the other.
    if (pageRefFwdLinks != null)
    {
      pageRefFwdLinks = new HashSet();
      theCopy.setNamedPageReferenceForwardLinks(pageRefFwdLinks);
      pageRefFwdLinks.addAll(getNamedPageReferenceForwardLinks());
    }
    
    return theCopy;
  }

  @Override
  public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking)
  {
    return copy(aReadOnlyCopy, aAvoidChangeTracking, null);
  }

  @Override
  public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking, ClipboardObject aProspectiveParent)
  {
    // putAll must finish before execute(). Only then do all duplicated reference properties exist
    // in the copy, so they can be repointed to their counterparts there.
    ClipboardPageImpl theCopy = copyWithoutProperties(aReadOnlyCopy);
    ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
    theCopy.putAll(this, MergeStrategy.KEEPNEW, aAvoidChangeTracking, theCopy, true, referencePropertyDuplicator, aProspectiveParent);
    referencePropertyDuplicator.execute(); // update the duplicated reference properties to point to counter parts in the duplicated page. 
    return theCopy;
  }

  @Override
  public void clear(boolean aAvoidChangeTracking, boolean aBypassReadOnly)
  {
    if (!aBypassReadOnly && isReadOnly())
    {
      throw new ReadOnlyException(getReference(), this.getClass().getName(), "clear(boolean, boolean)");
    }

    //save autopopulate status before calls to expandAll()
    PRThread lThread = getThread();
    // The caller's auto-populate setting is saved here and restored in the finally block, so a
    // clear nested inside other work leaves that setting as it found it.
    boolean autoPopulateStatus = (lThread!= null) ? lThread.getDisableAutoPopulate() : false;

    //mark to prevent autopopulate
    try
{
      // Auto-populate is off for the whole clear, so expandAll() and the deletion tracking below
      // cannot repopulate the properties being removed.
      if(lThread != null) lThread.setDisableAutoPopulate(true);
      if (!aAvoidChangeTracking)
      {
        // Even when the caller asks for change tracking, it is dropped if avoiding auto-chaining
        // is judged safe for this page.
        aAvoidChangeTracking = checkSafetyOfAutoChainAvoidance();
      }
  
      // Properties still held only in the stream must be expanded here, or their deletions would
      // never reach trackDeletion().
      if (!aAvoidChangeTracking)
        this.expandAll();
  
      checkNamedPageForwardLinks();
  
      if ((mContent != null) && (mContent.size() > 0))
      {
        Iterator iterator = mContent.values().iterator();
  
        while (iterator.hasNext())
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
          List<ReferenceAndContext> refs = null;
          // References are collected only when changes are tracked or the session tracks AJAX
          // drift for this page. Otherwise refs stays null and is passed on as null.
          if(!aAvoidChangeTracking || PREngineProvider.getSession().maybeTrackChangeForAjaxDrift(this))
          {
            refs = prop.getAllReferences();
          }
  
          /* Detach the old property from this page. */
  
          prop.setParent(null);
          prop.setTopLevelPageCache(null);

          trackDeletionForAJAXStreams(refs, prop);
  
          if (!aAvoidChangeTracking)
          {
            this.trackDeletion(refs, prop);
  
            //
            // Set pzReindex on parent code page if pzIndexes member is cleared.
            //
            if (prop.getName().equals("pzIndexes") && prop.size() > 0)
            {
              ClipboardPage topLevelPage = this.getTopLevelPage("Code-");
              if (topLevelPage != null)
                ((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true", false, true, false, true);
            }
          }
        }
  
        // The map is emptied in one step after the loop, because removing entries while iterating
        // over values() would break the iterator.
        mContent.clear();
      }
  
      /*
       * Remove the memory used if this page is a Java Page.
       */
      ClipboardPropertyBase parentProp = (ClipboardPropertyBase)getParentProperty();
      // The attached Java object is cleared only on writable special Java pages, and only if its
      // wrapper is a PRObjectWrapperExtended.
      if (!isReadOnly()
          && this.isSpecialJavaPage())
      {
        PRObjectWrapper wrapper = this.getAttachedJavaObject(false);
        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended)
        {

          PRThread thread = getThread();
          PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
            {
              // Without a thread, prClear receives null tools. If the thread has no PublicAPI, an
              // executable is created and popped again in the finally block.
              if (thread != null)
              {
                tools = thread.getPublicAPI();
                if (tools == null)
                  {
                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                    isExecutableCreated = true;
                  }
              }

              wrapper.prClear(tools, parentProp, this.getName());
            }
            catch (PRRuntimeException ex)
            {
              throw ex;
            }
          catch (Exception ex)
            {
              throw new PRRuntimeException("Exception caught during invocation of PRObjectWrapper.prClear() for Java Page " + this.getReference() + ".  Message: " + ex.getMessage(), ex);
            }
          finally
          {
            if (isExecutableCreated && tools != null)
              ((IExecutable)tools).pop();
          }
        }

      }

      if (parentProp != null)
      {
        // At this point in execution, this.mContent has already been emptied;
        // track the change on the parent's storage stream.
        parentProp.trackChangesForStorageStream(null, false);
      }

      Set<ReferencePropertyLink.I> backReferenceInformation = getBackReferenceInformation(false);
      if (backReferenceInformation != null)
      {
        this.setBackReferenceInformation(null);
      }
  
      // initializeAttributes(false) also drops the messages, the Java object and the named-page
      // forward links, which a new page never has.
      this.initializeAttributes(false);
  
      // An empty class name also discards the cache bridge and the top-level page cache.
      this.setClassName("");
    }
    finally
    {
        if(lThread != null) lThread.setDisableAutoPopulate(autoPopulateStatus);
    }
  }

  /**
   * Replaces the content of this clipboard page instance with the content stored in the byte array.
   */
  @Override
  public void adoptStreamForm(byte[] aStream) throws InvalidStreamError
  {
    adoptStreamForm(aStream, null);
  }

  /*
   * Specify unique identifier for purposes of integrity checking.
   */
  @Override
  public void adoptStreamForm(byte[] aStream, String aOwnerId) throws InvalidStreamError
  {
    StorageStream psInterim = null;
    //set dictionary lookup
    psInterim = StorageStreamCommonImpl.create(aStream, false, null);
    // Dictionary lookup is set only on the two direct container types. Other stream types are used
    // as created.
    if (psInterim instanceof DirectStreamContainer)
      ((DirectStreamContainer)psInterim).setUseDictionaryLookup(isUseDictionaryLookupFlag());
    else if (psInterim instanceof DirectStreamContainerV7)
      ((DirectStreamContainerV7)psInterim).setUseDictionaryLookup(isUseDictionaryLookupFlag());

    //set stream owner
    psInterim.recordOwner(aOwnerId);

    adoptStreamForm(psInterim);
  }

  @Override
  public void move(String aReference, ClipboardProperty aSourceProperty)
  {
    // The source property is taken off its current clipboard location before being put here.
    aSourceProperty.removeFromClipboard();
    this.put(aReference, aSourceProperty);
  }

  /**
   * Warning: This method may result in some loss of change tracking information since it throws away the content of the current page instance in one fell swoop and
   * then adopts the content of the source page.
   */
  @Override
  public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError
  {
    // The page is cleared with change tracking off and read-only bypassed, so even a read-only
    // page adopts the stream. The stream is applied without expanding it.
    this.clear(true, true);
    aStream.applyToPage(this, false);
    // Counts every adoption through this method, including those coming from the byte-array
    // overloads.
    PropertyStream.mTopLevelPagesWithDatabaseStreams ++;
    
  }

  @Override
  public void move(ClipboardProperty aSourceProperty)
  {
    aSourceProperty.removeFromClipboard();
    this.put(aSourceProperty);
  }

  @Override
  public void movePage(String aReference, ClipboardPage aSourcePage)
  {
    // A page held by a parent property is detached by clearing that property's value. Only a page
    // without one is removed from the clipboard directly.
    ClipboardProperty parentProp = aSourcePage.getParentProperty();
    if(parentProp == null)
      aSourcePage.removeFromClipboard();
    else
      parentProp.clearValue();
    
    this.putPage(aReference, aSourcePage);
  }

  void adoptStreamFormAndExpand(byte[] aStream) throws InvalidStreamError
  {
    // Unlike adoptStreamForm, the stream is applied with expansion, and the stream counter is not
    // incremented.
    this.clear(true, true);
    StorageStream psInterim = StorageStreamCommonImpl.create(aStream, false, null);
    psInterim.applyToPage(this, true);
  }

  /**
   * Convenience method, allowing user to set parent.
   */
  @Override
  public void setParent(ClipboardObject aParent)
  {
    super.setParent(aParent);
  }

  void adoptXMLFormAndExpand(String aXML) throws InvalidStreamError
  {
    PropertyStream psInterim = XMLStream.newStream(aXML, false);
    psInterim.applyToPage(this, true);
  }

  /**
   * Warning: This method may result in some loss of change tracking information since it throws away the content of the current page instance in one fell swoop and
   * then adopts the content of the source page.
   */
  @Override
  public void adoptXMLForm(String aXML) throws InvalidStreamError
  {
    adoptXMLForm(aXML, false);
  }

  @Override
  public void adoptXMLForm(String aXML, boolean aAssumeValid) throws InvalidStreamError
  {
    PropertyStream psInterim = XMLStream.newStream(aXML, aAssumeValid);
    // The page is not cleared before the XML stream is applied here.
    psInterim.applyToPage(this, false);

  }

  @Override
  public void adoptXMLForm(byte[] aXML) throws InvalidStreamError
  {
    PropertyStream psInterim = XMLStream.newStream(aXML, false);
    psInterim.applyToPage(this, false);
  }

  @Override
  public void adoptXMLForm(InputStream aXML) throws InvalidStreamError
  {
    PropertyStream psInterim = XMLStream.newStream(aXML, false);
    psInterim.applyToPage(this, false);
  }

  @Override
  public void adoptXMLForm(Reader aXML) throws InvalidStreamError
  {
    PropertyStream psInterim = XMLStream.newStream(aXML, false);
    psInterim.applyToPage(this, false);
  }

  @Override
  public void adoptJSONArrayWithMetaData(String aJSON, String aReference) throws InvalidStreamError
  {
    adoptJSONArrayWithMetaData(aJSON, aReference, null);
  }

  public void adoptJSONArrayWithMetaData(String aJSON, String aReference, SourceResolver resolver) throws InvalidStreamError
  {
    adoptJSONArray(aJSON, aReference, true, resolver);
  }

  @Override
  public void adoptJSONObjectWithMetaData(String aJSON) throws InvalidStreamError
  {
    adoptJSONArrayWithMetaData(aJSON, "");
  }

  @Override
  public void adoptJSONObjectWithMetaData(String aJSON, SourceResolver resolver) throws InvalidStreamError
  {
    adoptJSONArrayWithMetaData(aJSON, "", resolver);
  }

  @Override
  public void adoptJSONObject(String aJSON) throws InvalidStreamError
  {
    adoptJSONArray(aJSON, null);
  }

  @Override
  public void adoptJSONArray(String aJSON, String aReference) throws InvalidStreamError
  {
    adoptJSONArray(aJSON, aReference, false, null);
  }

  private void adoptJSONArray(String json, String reference, boolean writeMetaData, SourceResolver resolver) throws InvalidStreamError
  {
    //make sure page can only take atomic reference
    if (reference != null && !BasicReference.isAtomicName(reference))
    {
      throw new InvalidReferenceException(reference, "adoptJSONArray requires atomic reference");
    }

    PropertyStream psInterim = JSONStreamFactory.newJSONStream(json, reference, writeMetaData);
    psInterim.applyToPage(this, false);

    // Source files are loaded only after the stream has been applied, and only for the metadata
    // variants. IllegalArgumentException from loading is rethrown as PRRuntimeException.
    if (writeMetaData)
    {
      try
      {
        PageSourceHandler.loadSourceFilesToPage(resolver, this);
      }
      catch (IllegalArgumentException e)
      {
        throw new PRRuntimeException(e);
      }
    }
  }

  void setClassName(String aClassName)
  {
    mObjectClass = aClassName;
    // Null is stored as an empty class name. The caches are dropped because their lookups depend
    // on the class.
    if (mObjectClass == null)
      mObjectClass = "";
    mCacheBridge = null;
    setTopLevelPageCache(null);
    // These are the same two flags initializeAttributes sets. They are set again whenever the
    // class name changes.
    setBooleanFlag(2048L, true);
    setBooleanFlag(16384L, true);
  }

  @Override
  public int size()
  {
    int size = 0;
   // A special Java page is counted by its key set. Otherwise the count is the stream entries,
   // minus one for a pzStatus entry, plus the expanded properties. For example, a stream of 5
   // entries including pzStatus plus 2 expanded properties gives 4 + 2 = 6.
   if (isSpecialJavaPage())
    {
      Set keySet = keySet();
      size = keySet.size();
    }
    else
    {
   
      if (mActivePropertyStream != null)
      {
        size = mActivePropertyStream.size();
        Object pzStatus = mActivePropertyStream.getStringValue("pzStatus", null);
        if(pzStatus != null)
            size--;
      }
      if(this.mContent!= null)
        size = size + mContent.size();
    }
    return size;
}

  @Override
  public boolean isEmpty()
  {
    if ((mContent != null) && (mContent.size() > 0))
    {
      return false;
    }

    if (mActivePropertyStream != null)
    {
      // For streams other than version '4', the stream size alone decides, even if mContent is
      // empty.
      if (mActivePropertyStream.getVersion() != '4')
          return mActivePropertyStream.size() == 0;
      
      if (mActivePropertyStream.size() > 3)
      {
        // A version 4 stream with more than 3 entries is taken as not empty.
        return false;
      }
    }

    // Fall back to counting the properties.
    return size() == 0;
  }

  @Override
  public boolean isEmpty(String aReference)
  {
    // getIfPresent is used so that testing a missing property does not create it.
    ClipboardProperty prop = this.getIfPresent(aReference);
    return (prop == null || prop.isEmpty());
  }

  @Override
  public boolean containsKey(Object aReference)
  {
    return containsKey(aReference,false);
  }
  
  public boolean containsKey(Object aReference, boolean aIsAtomic)
  {
    // Any non-String argument, null included, throws rather than returning false.
    if (!(aReference instanceof String))
    {
      String clz = (aReference != null) ? aReference.getClass().getName() : "null";
      throw new InvalidParameterException("aReference", this.getClass().getName(), "containsKey(Object)", "must be a String (actual java class = " + clz + ").  page: "
          + this.getReference());
    }

    String propName = aIsAtomic ? (String)aReference : PropertyReferenceImpl.getNameIfAtomic((String)aReference);
    // A reference that is not atomic is never reported as contained.
    if (propName == null)
      return false;

    boolean containsUnexpandedProperty = false;
    if (mActivePropertyStream != null)
    {
      // isDeletedProperty() here is required to prevent false-positives for properties deleted from the stream.
      containsUnexpandedProperty = mActivePropertyStream.contains(propName) && !mActivePropertyStream.isDeletedProperty(propName);
    }
    boolean containsExpandedProperty = mContent.containsKey(propName);

    // The wrapper is asked only when neither the stream nor the expanded content has the name and
    // the name is a special Java property.
    if (!containsUnexpandedProperty && !containsExpandedProperty && isSpecialJavaProperty(propName))
    {
      return containsKeyInWrapper(propName);
    }
    return (containsUnexpandedProperty || containsExpandedProperty);
  }

  private boolean containsKeyInWrapper(String propName)
  {
    PRObjectWrapper wrapper = this.getAttachedJavaObject();
    // Without a PRObjectWrapperExtended the key is reported absent. Unlike clear(), every
    // exception here is wrapped, PRRuntimeException included.
    if (wrapper != null && wrapper instanceof PRObjectWrapperExtended)
    {
      PRThread thread = getThread();
      PublicAPI tools = null;
      boolean isExecutableCreated = false;

      if (thread != null)
      {
        tools = thread.getPublicAPI();
        /* Without a PublicAPI on the thread, create an executable;
         * it is popped again in the finally block.
         */
        if (tools == null)
        {
          tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
          isExecutableCreated = true;
        }
      }

      try
      {
        return ((PRObjectWrapperExtended)wrapper).prContainsKey(tools, this, propName);
      }
      catch (Exception ex)
      {
        throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prContainsKey() for Property " + this.getName() + ".  Message: " + ex.getMessage(), ex);
      }
      finally
      {
        if ((isExecutableCreated) && (tools != null))
          ((IExecutable)tools).pop();
      }
    }
    return false;
  }

  @Override
  public boolean containsValue(Object aProperty)
  {
    if (!(aProperty instanceof ClipboardProperty))
    {
      throw new InvalidParameterException("aProperty", this.getClass().getName(), "containsValue(Object)", "must be a ClipboardProperty.  page: " + this.getReference());
    }
    // Only expanded properties are compared. Values still held in the stream are not found.
    return mContent.containsValue(aProperty);
  }

  @Override
  public ClipboardProperty getProperty(String aReference)
  {
    //no mPega object was passed in so assume we are not backward chaining
    return getProperty(false, null, aReference, '?', false);
  }

  @Override
  public ClipboardProperty getProperty(boolean aIsAtomicReference, String aReference)
  {
    return getProperty(aIsAtomicReference, null, aReference, '?', false);
  }

  @Override
  public ClipboardProperty getProperty(PegaAPI aPega, String aReference)
  {
    return getProperty(aPega, aReference, '?', false);
  }

  @Override
  public ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives)
  {
    //no mPega object was passed in so assume we are not backward chaining
    return getProperty(null, aReference, '?', aIgnoreDeclaratives);
  }

  protected ClipboardProperty getProperty(String aReference, char aDesiredMode)
  {
    return getProperty(null, aReference, aDesiredMode, false);
  }

  ClipboardProperty getProperty(boolean aIsSimpleReference, String aReference, char aDesiredMode)
  {
    return getProperty(aIsSimpleReference, null, aReference, aDesiredMode, false);
  }

  /**
   * Gets the property and has it adopt a lightweight list built by the given data transform.
   */
  @Override
  public ClipboardProperty getLightweightListProperty(String aReference, String aDataTransformName)
  {
    // The property is fetched with mode '?' and declaratives enabled, then adopts the list built
    // by the data transform.
    ClipboardProperty prop = getProperty(null, aReference, '?', false);
    prop.adoptLightweightList(aDataTransformName);
    return prop;
  }

  private ClipboardProperty getProperty(PegaAPI aPega, String aReference, char aDesiredMode, boolean aIgnoreDeclaratives)
  {
    // If already assign a pega object then it will be calling from pega implementation.
    // If it a backward chaining then flag will be set in Executable implementation.
    // If it is externally called then it will be called with null value.
    return getProperty(false, aPega, aReference, aDesiredMode, aIgnoreDeclaratives);
  }

  @Override
  public ClipboardProperty getProperty(boolean aIsAtomicReference, String aReference, boolean aIgnoreDeclaratives)
  {
    // If already assign a pega object then it will be calling from pega implementation.
    // If it a backward chaining then flag will be set in Executable implementation.
    // If it is externally called then it will be called with null value.
    return getProperty(aIsAtomicReference, null, aReference, '?', aIgnoreDeclaratives);
  }

  private ClipboardProperty getProperty(boolean aIsAtomicReference, PegaAPI aPega, String aReference, char aDesiredMode, boolean aIgnoreDeclaratives)
  {
    // Returns the property for the reference.
    // If an atomic property does not exist, a ClipboardProperty is created, put on the page and returned.
    // NOTE : Currently it is also being used in case of page property. ClipboardPage is a special type of property.

    if ((aReference == null) || (aReference.length() == 0))
    {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "getProperty(String, char)", "cannot be null or blank.  page: " + this.getReference());
    }

    ClipboardProperty prop = null;

    String propName = null;
    if (aIsAtomicReference)
    {
      propName = aReference;
    }
    else
    {
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    }
    boolean nameIsAtomic = false;

    // Atomic names are expanded from this page's stream or content. Other references are resolved
    // through the shared reference pool.
    if (propName != null)
    {
      nameIsAtomic = true;
      prop = expand(propName);
    }
    else
    {
      propName = aReference;

      PropertyReference.I theReference = PropertyReferencePoolImpl.get(propName);
      prop = theReference.get(this);
    }

    if (prop == null)
    {
        //the property is missing so determine if we need to throw a MissingPropertyException 
        if(aPega != null && aPega.isBackwardChaining())
        {
          if (!aPega.isPreventMissingPropertyException() && !isJavaProperty(propName))
          {
              if(oLog.isDebugEnabled()) oLog.debug("Throwing MissingPropertyException because property \"" + aReference + "\" is missing and aPega.isBackwardChaining()=true && aPega.isPreventMissingPropertyException()=false");
            throw new MissingPropertyException(this, aReference);
          }
        }

      // Only a missing atomic name is created and added to the page. A missing non-atomic
      // reference returns null.
      if ((nameIsAtomic))
      {
        char newPropMode = aDesiredMode;
        // On a group page without a desired mode, the new property takes the group's mode.
        if (newPropMode == '?' && isGroup())
        {
          if (isPageGroup())
            newPropMode = 'S';
          else if (isStringGroup())
            newPropMode = 's';
          else if (isObjectGroup())
            newPropMode = 'J';
        }

        // the consumer could be dynamic property. So upgrade it as per need
        prop = ClipboardPropertyFactory.getMostSuitableClipboardObject(propName, newPropMode, this);

        // A property whose type is not determined yet is added through putNewProp.
        if (prop instanceof ClipboardPropertyStrMinFeatureImpl)
        {
          boolean isReadOnly = isReadOnlyFlag();
          // Declaratives run for the new property only when they are not ignored and the page is
          // writable. The read-only flag is passed on to the put.
          putNewProp(propName, prop, (!aIgnoreDeclaratives) && !isReadOnly, false, isReadOnly, false, false, true);
        }
        else
        {
          boolean isReadOnly = isReadOnlyFlag();
          put(true, propName, prop, (!aIgnoreDeclaratives) && !isReadOnly, false, isReadOnly, false, false);
        }
      }
    }
    return prop;
  }
  
  


	/**
	 * Returns the property from mContent, otherwise expands it from the stream; null when neither
	 * has it.
	 */
	ClipboardProperty expand(String aPropertyName) {
		ClipboardProperty prop = (ClipboardProperty) mContent.get(aPropertyName);

		// If no property object by that name in hashtable, ask
		// the property stream to expand it.
		if (prop == null && mActivePropertyStream != null) {
			try {
				prop = mActivePropertyStream.expandToProperty(this, aPropertyName);
				if (prop != null) {
					// A successful expansion shrinks the stream, so it may now be empty.
					checkActiveStreamFullyExpanded();
				}
			} catch (InvalidStreamError e) {
				// Stream errors become runtime exceptions that carry the page reference.
				throw new PRRuntimeException(
						"error during lazy expansion of page property: " + e.getMessage() + "  page: " + getReference());
			}
		}
		return prop;
	}


	/**
	 * Checks whether the active property stream has been fully expanded. If so,
	 * a version '7' stream is marked as fully expanded; any other stream is
	 * dropped.
	 */
	void checkActiveStreamFullyExpanded() {
		// An empty stream has nothing left to expand. A version '7' stream is kept but marked
		// fully expanded; any other stream is dropped, so later lookups go straight to mContent.
		if (mActivePropertyStream != null && mActivePropertyStream.size() == 0) {
			if (mActivePropertyStream.getVersion() == '7') {
				mActivePropertyStream.noteFullyExpanded();
			} else {
				mActivePropertyStream = null;
			}
		}
	}


	/**
	 * Calls property stream to remove the property of the given name
	 * 
	 * @param aPropertyName
	 */
	private void removeFromStream(String aPropertyName) {
		if (mActivePropertyStream != null) {
			mActivePropertyStream.remove(aPropertyName);
			checkActiveStreamFullyExpanded();
		}
	}


	/***
	 * Expands the top-level properties of this page into property objects.
	 */
	@Override
	public void expandAll() {
		expandAll(false);
	}


	/***
	 * Expands the properties of this page; with aExpandAllLevels, embedded pages
	 * are expanded as well.
	 */
	@Override
	public void expandAll(boolean aExpandAllLevels) {
		expandAll(aExpandAllLevels, false);
	}


	/**
	 * @param aExpandAllLevels
	 * @param aExpandPropertyStreams
	 */
	@Override
	public void expandAll(boolean aExpandAllLevels, boolean aExpandPropertyStreams) {
		// Expand to first/top level properties
		if (mActivePropertyStream != null) {
			try {
				mActivePropertyStream.expandAllToProperties(this);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("error during expansion of page properties: " + e.getMessage() + ".  page: "
						+ getReference());
			}
			// After a full expansion the stream is empty, so it is marked or dropped.
			checkActiveStreamFullyExpanded();
		}

		if (aExpandAllLevels) {
			final Object[] objectArray = ObjectArrayFactory.acquire(mContent.size());
			try {
				mContent.values().toArray(objectArray);

				// The loop runs over a copy of the values rather than the live map view. Slots
				// that toArray leaves null in a longer array are skipped by the null check.
				for (Object objValue : objectArray) {
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) objValue;

					if (prop != null) {
						if (prop.isPage() || prop.isGroup()) {
							((ClipboardPageAPI) prop.getPageValue()).expandAll(true, aExpandPropertyStreams);
						} else {
							if (prop.getMode() == 'L') {
								int propSize = prop.size();
								// List elements are indexed from 1 to size inclusive. Virtual
								// wrapper pages are not expanded.
								for (int listIdx = 1; listIdx <= propSize; listIdx++) {
									ClipboardPage pg = prop.getPageValue(listIdx);
									if (!(pg instanceof VirtualClipboardPageImplWrapper)) {
										((ClipboardPageAPI) pg).expandAll(true, aExpandPropertyStreams);
									}
								}
							} else if (aExpandPropertyStreams) {
								// Stream expansion applies only to properties that are neither
								// pages, groups nor lists.
								prop.expandStream(true);
							}
						}
					}
				}
			} finally {
				// The pooled array is always released, even when a nested expansion throws.
				ObjectArrayFactory.release(objectArray);
			}
		}
	}


	// --------
	// Get
	// --------

	@Override
	public ClipboardProperty getIfPresent(String aReference) {
		return getIfPresent(false, aReference, false, false);
	}


	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomicReference, String aReference) {
		return getIfPresent(aIsAtomicReference, aReference, false, false);
	}


	/**
	 * Public interface to get ClipboardProperty object if present, otherwise
	 * null. Complex references are resolved through the property reference.
	 */
	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain) {
		return getIfPresent(false, aReference, aAvoidAutoChain, false);
	}


	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		return getIfPresent(false, aReference, aAvoidAutoChain, aAvoidJavaPropLookup);
	}


	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain,
			boolean aAvoidJavaPropLookup) {
		ClipboardProperty prop;
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getIfPresent(String)",
					"cannot be null.  page: " + getReference());
		}
		// An empty reference yields null, while a null reference throws.
		if ("".equals(aReference)) {
			return null;
		}

		// A false flag is rechecked against the name; a true flag is taken as given.
		if (!aIsAtomicReference) {
			aIsAtomicReference = PropertyReferenceImpl.isAtomicName(aReference);
		}
		if (aIsAtomicReference) {
			// Trailing spaces are trimmed only on the atomic path, so "abc " finds "abc".
			aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
			prop = expand(aReference);
			if (prop == null && !aAvoidAutoChain) {
				// Try auto-chaining to a page of this name.
				if (ClipboardPropertyImpl.autoChain(null, aReference, this, null, null) != null) {
					// Chaining may have added the property; look it up again.
					prop = (ClipboardProperty) mContent.get(aReference);
				}

				// Auto-population of associated properties
				if (ClipboardSettings.gEnableAutoPopulate && null == prop) {
					// Assumes getProperty returns a ClipboardPropertyImpl.
					if (isAssocProperty(aReference)) {
						ClipboardPropertyImpl prop2 = (ClipboardPropertyImpl) getProperty(aReference);
						prop = prop2.getThis(false, false);
					}
				}
			}

			// Fall back to Java property lookup.
			if (prop == null && !aAvoidJavaPropLookup) {
				if (isJavaPropertyOrPage(aReference)
						|| (isSpecialJavaProperty(aReference) && containsKeyInWrapper(aReference))) {
					prop = getProperty(aReference);
				}
			}
		} else {
			PropertyReference.I theReference = PropertyReferencePoolImpl.get(aReference);
			prop = theReference.getIfPresent(this, aAvoidAutoChain, aAvoidJavaPropLookup);
		}
		return prop;
	}


	@Override
	public Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference,
			char aTargetType, boolean aCreateLeafProperty) {

		Object cProp;
		// A whitespace-only reference is rejected here. getValueInTypeIfPresent rejects only null
		// or "".
		if (aReference == null || aReference.trim().length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getString(String)",
					"cannot be null/empty.  page: " + getReference());
		}

		// Simple reference - not prop.prop.B, not .page.pagestream, not
		// .BLOCK()[2]
		String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		if (propName != null) {
			cProp = mContent.get(propName);
			if (cProp == null) {

				Object value = getValueInTypeAndChain(propName, true, theReference, aAvoidAutoChain, false, aTargetType,
						aCreateLeafProperty);
				if (value != null)
					return (value);

				// Java properties are created with mode 'r' and virtual-page properties with 's'.
				// Any other missing property is created only when aCreateLeafProperty is set;
				// otherwise the result is null.
				boolean isJava = isJavaProperty(propName);
				if (isJava) {
					cProp = getProperty(true, propName, 'r');
				} else if (this instanceof VirtualClipboardPageImpl) {
					cProp = getProperty(true, propName, 's');
				} else {
					if (aCreateLeafProperty) {
						// getString not applicable because the value may be retrieved in the target type
						cProp = getProperty(true, propName, 's');
					} else {
						return null;
					}
				}
			}
		} else {
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}

			// Complex reference?
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					return getValueInTypeAndChain(aReference, false, theReference, aAvoidAutoChain, false, aTargetType,
							aCreateLeafProperty);
				}
			}

			// Resolve the full reference in one method call.
			if (!aCreateLeafProperty) {
				// Native-cache target types force a property object to be resolved instead of a
				// string.
				aCreateLeafProperty = ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType);
			}
			if (!aCreateLeafProperty) {
				cProp = theReference.getString(this, aAvoidAutoChain);
			} else {
				cProp = theReference.get(this, aAvoidAutoChain);
			}
		}

		return cProp;
	}


	/**
	 * Returns the ClipboardProperty object OR value, if the property is
	 * present, otherwise null.
	 * 
	 * @param aReference
	 * 			name of property
	 * @param aAvoidAutoChain
	 * 			whether to avoid chaining to the page of property possibly found
	 * @param theReference
	 * 			reference object
	 * @param aTargetType
	 * 			type to return the value in
	 * @param aCreateLeafProperty
	 * 			whether a property object is wanted rather than a string value
	 * @return
	 * 			found ClipboardPropertyAPI object or value
	 */
	@Override
	public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference,
			char aTargetType, boolean aCreateLeafProperty) {
		if (aReference == null || aReference.length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)",
					"cannot be null or blank.  page: " + getReference());
		}

		String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		if (propName != null) {
			Object value = getValueInTypeAndChain(propName, true, theReference, aAvoidAutoChain, true, aTargetType,
					aCreateLeafProperty);
			if (value != null)
				return (value);
			else if (isJavaProperty(propName)) {
				// Even on this if-present path, a Java property is created when it is missing.
				return getProperty(propName, aAvoidAutoChain);
			} else if (mContent.get(propName) == null) {
				return null;
			}
			
			return (getIfPresent(propName, aAvoidAutoChain, false));
		} else {
			// Complex reference?
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					return (getValueInTypeAndChain(aReference, false, theReference, aAvoidAutoChain, true, aTargetType,
							aCreateLeafProperty));
				}
			}
			return (theReference.getIfPresent(this, aAvoidAutoChain, false));
		}
	}


	/**
	 * Reads a value from the stream, or through the reference, on the deepest expanded page. A
	 * complex reference is first walked down to that page, and propRef becomes relative to it.
	 */
	private Object getValueInTypeAndChain(String aReference, boolean aSimpleReference,
			PropertyReference.I refIfComplex, boolean aAvoidAutoChain, boolean aIfPresent, char aTargetType,
			boolean aCreateLeafProperty) {

		String propRef;
		ClipboardPageImpl chainingPage = this;
		PropertyReferenceImpl ref = (PropertyReferenceImpl) refIfComplex;

		if (!aSimpleReference) {
			StringBuilder remainingReference = null;
			try {
				// Walk to the deepest page we know about in this reference.
				remainingReference = StringBuilderFactory.acquire(256);
				// A null deepest page means the reference cannot be walked from this page, so
				// there is no value.
				chainingPage = getDeepestExpandedPage(ref, true, remainingReference);
				if (chainingPage == null) {
					return null;
				} else if (chainingPage == this) {
					propRef = aReference;
				} else {
					// remaining reference relative to the deeper page
					propRef = StringBuilderFactory.exchangeForString(remainingReference);
					remainingReference = null; // the builder has been exchanged, so it is not released below
				}
			} finally {
				if (null != remainingReference) {
					StringBuilderFactory.release(remainingReference);
				}
			}
		} else {
			propRef = aReference;
		}
				
		Object iValue = null;
		// Special Java pages bypass the stream and look the property up directly.
		if (chainingPage.isSpecialJavaPage()) {
			return chainingPage.getIfPresent(propRef);
		}

		// For native-cache types, an existing property object is returned instead of a value read
		// from the stream.
		if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType)) {
			ClipboardProperty prop = chainingPage.getIfPresent(propRef);
			// If the property object exists, we can then return it.
			if (null != prop) {
				return prop;
			}
		} 
		
		// Re-parse the remaining reference relative to the deeper page.
		if (chainingPage != this)
			ref = PropertyReferencePoolImpl.get(propRef);

		// Try property stream, if there is one
		if ((chainingPage.mActivePropertyStream != null) && 
				(!chainingPage.mActivePropertyStream.isFullyExpanded())) {
			iValue = chainingPage.mActivePropertyStream.getStringAndChainBasedOnType(propRef, ref, chainingPage,
					aAvoidAutoChain, aSimpleReference, aTargetType, aIfPresent);

			if(iValue != null) {
				// Convert a string value from the property stream to the target type.
				if(aTargetType != 'T' && iValue instanceof String) {
					Dictionary dict = this.getDictionary();
					String aClassName = this.getClassName();
					ImmutablePropertyInfo propInfo = null;
					char type = '?';
					if(dict!= null) {
						if (aSimpleReference)
							propInfo = ((DictionaryImpl)dict).getPropertyInfo(aClassName,propRef);
						else
							propInfo = ((DictionaryImpl)dict).getPropertyInfo(aClassName,ref);
						if(propInfo != null)
							type = propInfo.getType();
					}
					iValue = (PRStringFormat.pegaToAny(type, (String)iValue,null,aTargetType));
				}
				return iValue;
			}
		}
		
		// A non-null stream value has already returned above, so iValue is always null here; the
		// else branch is reached only for a simple reference with no property object on the
		// chaining page.
		if ((iValue==null) && (!aSimpleReference || chainingPage.mContent.get(propRef) != null)){
			if (!aSimpleReference) {
				boolean aResolveEmbededPages = true;
				// For a two-level reference with no subscript on the second element, embedded
				// pages are not resolved.
				if (ref.size() == 2 && !(ref.getElement(1).hasSubscript())) {
					// Two-level reference without a subscript on the second element
					aResolveEmbededPages = false;
				}
				if (aIfPresent) {
					if (!aCreateLeafProperty) {
						return ref.getStringIfPresent(chainingPage, aAvoidAutoChain, aResolveEmbededPages, null);
					} else {
						return ref.getIfPresent(chainingPage, aAvoidAutoChain, false, aResolveEmbededPages);
					}
				} else {
					if (!aCreateLeafProperty) {
						return ref.getString(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
					} else {
						return ref.get(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
					}
				}
			}
		} else {
			if (!aAvoidAutoChain) {
				// see if we chain to a page with the name
				String chainedValue;
				if (aSimpleReference){
					chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, this, null, (String)iValue);
				} else {
					chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, null, chainingPage, (String)iValue, ref);
				}

				if (chainedValue != null) {
					return chainedValue;
				}
			}
		}

		return iValue;
	}


	/**
	 * Simple interface to get string value from this page.
	 * 
	 * @param aReference
	 *            Path to the property value (e.g. pxObjClass or .abc.def.2.3)
	 * @return String value
	 */
	@Override
	public String getString(String aReference) {
		return getString(aReference, false);
	}


	@Override
	public String getString(String aReference, boolean aAvoidAutoChain) {
		return getString(false, aReference, aAvoidAutoChain, null);
	}


	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain) {
		return getString(aIsSimpleReference, aReference, aAvoidAutoChain, null);
	}


	@Override
	public String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference) {
		return getString(false, aReference, aAvoidAutoChain, theReference);
	}


	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain,
			PropertyReference.I theReference) {
		String value;

		if (aReference == null || aReference.trim().length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getString(String)",
					"cannot be null/empty.  page: " + getReference());
		}

		// Simple reference - not prop.prop.B, not .page.pagestream, not
		// .BLOCK()[2]
		String propName = null;
		if (aIsSimpleReference) {
			propName = aReference;
		} else {
			propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		}

		if (propName != null) {
			ClipboardPropertyAPI cProp = (ClipboardPropertyAPI) mContent.get(propName);
			if (cProp == null) {

				value = getStringAndChain(propName, true, theReference, aAvoidAutoChain, false);
				if (value != null) {
					return value;
				} else if (propName.equals("pxObjClass")) {
					return getClassName();
				}

				boolean isJava = isJavaProperty(propName);
				if (isJava) {
					cProp = (ClipboardPropertyAPI) getProperty(true, propName, 'r');
				} else if (this instanceof VirtualClipboardPageImpl) {
					cProp = (ClipboardPropertyAPI) getProperty(true, propName, 's'); 
				} else {
					// A missing non-Java property on a non-virtual page reads as "", not null.
					return "";
				}
			}
			// cProp is non-null here: either it was found in mContent or getProperty has just
			// created it.
			return cProp.getStringValue(aAvoidAutoChain);
		} else {
			// Complex reference?
			if (theReference == null) {
				theReference = PropertyReferencePoolImpl.get(aReference);
			}
			if (theReference.getTopLevelPageName().length() == 0) {

				// Starts with period - .prop.prop2.2, for example.
				if (((mActivePropertyStream != null) && mActivePropertyStream.canHandleComplexReferences())
						|| isSpecialJavaPage()) {

					aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
					value = getStringAndChain(aReference, false, theReference, aAvoidAutoChain, false);

					return value;
				}
			}
			return theReference.getString(this, aAvoidAutoChain);
		}
	}


	/**
	 * Gets the value of a special Java property from the attached Java object.
	 * 
	 * @param aReference
	 * @return the value, or null if no extended wrapper is attached
	 */
	String getSpecialJavaPropertyValue(String aReference) {
		String value = null;
		PRObjectWrapper wrapper = getAttachedJavaObject(false);
		if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
			PublicAPI tools = null;
			boolean isExecutableCreated = false;
			try {
				PRThread thread = getThread();
				if (thread != null) {
					tools = thread.getPublicAPI();
					// An executable created here is popped in the finally block. The thread's own
					// public API is never popped.
					if (tools == null) {
						// create an executable when the thread has none
						tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
						isExecutableCreated = true;
					}
				}
				// we only want to have the string conversion if the logging level is DEBUG.
				if (oLog.isDebugEnabled()) {
					oLog.debug("getting Java property value for " + getReference());
				}
				value = ((PRObjectWrapperExtended) wrapper).prGetString(tools, this, aReference);
			} catch (final PRRuntimeException ex) {
				throw ex;
			} catch (final Exception ex) {
				throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prGetString() for Java Property " + getName() + ".  Message: " + ex.getMessage(), ex);
			} finally {
				if (isExecutableCreated && tools != null) {
					((IExecutable)tools).pop();
				}
			}
		}
		return value;
	}


	// Get string from raw memory, without auto-chaining
	@Override
	public String getRawString(String aPropertyName, boolean aIfPresent) {
		String value;

		if (aPropertyName == null || aPropertyName.length() == 0) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)",
					"cannot be null or blank.  page: " + getReference());
		}

		ClipboardProperty cProp = (ClipboardProperty) mContent.get(aPropertyName);
		if (cProp == null) {

			// Auto-chaining is always avoided for raw reads.
			value = getStringAndChain(aPropertyName, true, null, true, false);
			if (value != null) {
				return value;
			} else {
				// aIfPresent separates an absent property (null) from an empty one ("").
				return aIfPresent ? (null) : ("");
			}

		} else {
			// An existing property is read without auto-chaining.
			return ((ClipboardPropertyAPI) cProp).getStringValue(true);
		}
	}


	@Override
	public String getAttribute(String aReference) {
		String attr = null;

		String leafClassName = null;

		String propName;
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(), "getAttribute(String)",
					"cannot be null.  page: " + getReference());
		} else {
			propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
		}

		// Is it atomic?
		if (propName != null) {
			ClipboardPropertyImpl prop;
			// An attribute held by the stream takes precedence over one held by the property
			// object.
			if (mActivePropertyStream != null)
				attr = mActivePropertyStream.getAttribute(propName);

			if (attr == null) {
				prop = (ClipboardPropertyImpl) (mContent.get(propName));
				if (prop != null) {
					attr = prop.getAttribute();
				}
			}

			// Mode '?' means the attribute does not settle the mode, so the dictionary for this
			// page's class is consulted below.
			if ((attr == null) || ((PropertyInfoBase.getModeFromAttribute(attr)) == '?')) {
				leafClassName = getClassName(); // look the property up in the dictionary for this page's class
			}
		} else {
			aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);

			ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);

			// Walk to the deepest page
			PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
			// The top-level page name is stripped so that aReference is relative to
			// topPageForReference. That form is used when no deeper page is found.
			int len = aRef.getTopLevelPageName().length();
			if (len > 0) {
				aReference = aReference.substring(len, aReference.length());
			}

			StringBuilder remainingReference = StringBuilderFactory.acquire(256);
			String remainingRef = "";
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, false, remainingReference);

			// The builder is either released or exchanged for its string, never both.
			if (deepestExpandedPage == topPageForReference) {
				remainingRef = aReference;
				StringBuilderFactory.release(remainingReference);
			} else {
				// remaining reference relative to the deeper page
				remainingRef = StringBuilderFactory.exchangeForString(remainingReference);
			}
			propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);

			// Easy case - no dots in reference
			if (propName != null) {
				// The remaining name is atomic, so this call takes the atomic branch on the deeper
				// page.
				attr = deepestExpandedPage.getAttribute(propName);
			} else {
				boolean checkProp = true;
				if ((deepestExpandedPage.mActivePropertyStream != null)
						&& (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())) {
					attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage.getClassName(),
							remainingRef);
					checkProp = false;
				}
				if (checkProp) {
					// If property object already present, get its attribute
					ClipboardPropertyAPI prop = (ClipboardPropertyAPI) deepestExpandedPage
							.getIfPresent(remainingRef, true, true);
					attr = ((prop == null) ? null : (prop.getAttribute()));
				}
				// Here the type is tested for '?', while the final fallback below tests the mode.
				if ((attr == null) || ((PropertyInfoBase.getTypeFromAttribute(attr)) == '?')) {
					// If that didnt do it, get the class of last level page.
					String refMinusLastProp = PropertyReferenceUtilities.removeLastProperty(remainingRef, StorageStreamCommonImpl.getEnvAdapter());
					// The class of the last-level page comes from the dictionary using the path
					// minus its last property. Without a dictionary, the class name is "".
					if (refMinusLastProp.length() > 0) {
						Dictionary dict = getDictionary();
						if(dict != null)
							leafClassName = dict.getClassName(deepestExpandedPage.getClassName(), refMinusLastProp);
						else
							leafClassName = "";
					} else {
						leafClassName = deepestExpandedPage.getClassName();
					}
					try {
						propName = PropertyReferenceUtilities.getLastProperty(remainingRef, false, false, StorageStreamCommonImpl.getEnvAdapter());
					}
					catch (BadReferenceException ex) {
						// The reference and reason are kept in the rethrown exception.
						throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
					}
				}
			}
		}

		// leafClassName is set only when a dictionary fallback is needed. For a complex reference,
		// propName then holds the last property name.
		if (((attr == null) || ((PropertyInfoBase.getModeFromAttribute(attr)) == '?')) && leafClassName != null) {

			// Fall back to the dictionary's property info.
			ImmutablePropertyInfo propInfo = null;
			Dictionary dict = getDictionary();
			if (dict != null)
				propInfo = dict.getImmutablePropertyInfo(leafClassName, propName);
			if (propInfo != null) {
				attr = getAttributeFromPropertyInfo(propName, propInfo);
			}
		}

		// Never returns null; "" means no attribute was found.
		return (attr == null) ? ("") : (attr);
	}


  private String getAttributeFromPropertyInfo(String propName, ImmutablePropertyInfo propInfo)
  {
  	if (propName.endsWith(")"))
  	{
	  	/* subscripted element: use the scalar mode of the aggregate property */
   		propInfo = PropertyInfoBase.convertAggregateModeToScalar(propInfo);
    }

    String entryCode = propInfo.getEntryCode();
    StringBuilder buff = StringBuilderFactory.acquire(8);
    buff.append("@Z:").append(entryCode).append(":");
    String attr = StringBuilderFactory.exchangeForString(buff);
    return attr;
  }

	 	
  /**
   * The first page name "top" gives the top-level page, "parent" gives the parent page, empty
   * gives this page, and any other name is looked up on the thread. "top" and "parent" match
   * regardless of case. No thread, or no such page, throws NoSuchReferenceException.
   */
  private ClipboardPageImpl getTopPageForReference(String aReference)
  {
  	String topPageName = PropertyReferenceImpl.getFirstPage(aReference);
		ClipboardPageImpl topPage = null;
		if (topPageName.equalsIgnoreCase("top"))
		{
      topPage = (ClipboardPageImpl)getTopLevelPage("Code-");
		}
		else if (topPageName.equalsIgnoreCase("parent"))
		{
			topPage = (ClipboardPageImpl)getParentPage();
      if (topPage == null)
        throw new NoSuchParentForReferenceException("Top level page of reference " + aReference + " cannot be resolved.");
		}
		else if (topPageName.length() == 0)
		{
			topPage = this;
    }
    else
    {
      PRThread thread = getThread();
      if (thread != null)
        topPage = (ClipboardPageImpl)thread.getPage(topPageName);
		}
	      
		if (topPage == null) throw new NoSuchReferenceException("Top level page of reference " + aReference + " cannot be resolved.");
		return topPage;
  }


  @Override
  public int size(String aReference)
  {
    if (aReference == null) throw new InvalidParameterException("aReference", getClass().getName(), "size(String)", "cannot be null.  page: " + getReference());
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    int size = -1;
	    
    if (propName != null)
    {
      // A stream that resolves complex references answers the size itself. Otherwise the property
      // is expanded into mContent for the lookup below. A negative stream answer also falls
      // through to mContent.
      if (mActivePropertyStream != null)
      {
        if (mActivePropertyStream.canHandleComplexReferences())
        {
          size = mActivePropertyStream.size(propName);
            }
        else
          expand(propName);
      }
      
      if (size < 0)
      {
        ClipboardPropertyImpl prop = (ClipboardPropertyImpl)mContent.get(propName);
        if (prop != null)
          size = prop.size();
      }
  	}
    else
    {
      // We have a complex reference
      aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
      PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
      
      // If the reference starts with a page name, remove it.
      int len = aRef.getTopLevelPageName().length();
	    // aRef was built from the full reference, so it still holds the page name being stripped
	    // here.
	    if (len > 0) aReference = aReference.substring(len, aReference.length());
	    
      ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);
      
      // if there is an unexpanded property in the reference, we must resolve it, checking the streaming data if present
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);
			// getDeepestExpandedPage writes the still unresolved tail into remainingReference. If
			// it returns the top page itself nothing was resolved, so the buffer goes back to the
			// factory unused. Either way the buffer is handed back exactly once.
			ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, true, remainingReference);
			String remainingRef = "";
			if (deepestExpandedPage == topPageForReference)
			{
				remainingRef = aReference;
        StringBuilderFactory.release(remainingReference);
			}
			else
			{
        remainingRef = StringBuilderFactory.exchangeForString(remainingReference);				
			}

      propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);

      if (propName != null)
        size = deepestExpandedPage.size(propName);
      else if (deepestExpandedPage.mActivePropertyStream != null)
      {
        if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
        {
          size = deepestExpandedPage.mActivePropertyStream.size(remainingRef);
        }
        else
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)deepestExpandedPage.getProperty(remainingRef);
          size = prop.size();
        }
      }
    }

    // -1 means "not found", so a missing property reports 0.
    return size < 0 ? 0 : size;
	}

	 
  /*
   * See ClipboardPage.getStringIfPresent(String).
   */
  @Override
  public String getStringIfPresent(String aReference)
  {
    return getStringIfPresent(aReference, false);
  }

  
  /*
   * See ClipboardPage.getStringIfPresent(String, boolean).
   */
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, false, null);
  }

  
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, aIsSimpleReference, null);
  }

  
  /*
   * See ClipboardPage.getStringIfPresent(String, boolean, PropertyReference.I).
   */
  @Override
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I theReference)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain, false, theReference);
  }

  
  /*
   * Same as getStringIfPresent(String, boolean, PropertyReference.I); aIsSimpleReference skips the atomic-name check.
   */
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference, PropertyReference.I theReference)
  {
 
    if (aReference == null || aReference.length() == 0) throw new InvalidParameterException("aReference", getClass().getName(), "getProperty(String, char)", "cannot be null or blank.  page: " + getReference());
    if ("".equals(aReference)) return null;
    
    String propName = null;
		
    // The caller asserts aReference is a plain property name, so parsing is skipped.
    if (aIsSimpleReference)
    {
      propName = aReference;
    }
		else
    {
		  propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    }
    
		if (propName != null)
    {
      ClipboardPropertyAPI cProp = (ClipboardPropertyAPI) mContent.get(propName);
			
      if (cProp == null)
      {
        // Not in mContent: try the Java page getter, the stream and auto-chaining, without failing
        // when absent.
        String value = getStringAndChain(propName, true, theReference, aAvoidAutoChain, true);

        if (value != null)
        {
          return value;
        }
        else if (propName.equals("pxObjClass"))
        {
          /* no pxObjClass property - answer the page's class name */
          return getClassName();
  	    }
        else if (isJavaProperty(propName))
        {
          /* read the Java property through getProperty */
          return ((ClipboardPropertyAPI)getProperty(true, propName, 'r')).getStringValue(aAvoidAutoChain);
        }
        /* Not present - look it up with getIfPresent */
        else
        {
          cProp = (ClipboardPropertyAPI)getIfPresent(propName, aAvoidAutoChain, false);
          if (cProp == null)
            return null;
        }
      }
      return cProp.getStringValue(aAvoidAutoChain);
    }
    else
    {
      if (theReference == null) theReference = PropertyReferencePoolImpl.get(aReference);
      
      // && binds tighter than ||, so a special Java page alone is enough. Otherwise both
      // conditions must hold: the reference has no leading page name and this page's stream can
      // resolve complex references. All other references walk the pages through the reference
      // object.
      if (theReference.getTopLevelPageName().length() == 0 &&
          (mActivePropertyStream != null &&
          mActivePropertyStream.canHandleComplexReferences() || isSpecialJavaPage()))
      {
        aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
        String value = getStringAndChain(aReference, false, theReference, aAvoidAutoChain, true);
        return value;
      }
      else
      {
        return theReference.getStringIfPresent(this, aAvoidAutoChain, null);
      }
    }
  	
  }


  /**
   * Lookup order is the special Java page getter, then the stream (only while it is not fully
   * expanded), then the reference object for complex references, then auto-chaining. aIfPresent
   * selects getStringIfPresent over getString.
   */
  private String getStringAndChain(String aReference, boolean aSimpleReference, PropertyReference.I refIfComplex, boolean aAvoidAutoChain, boolean aIfPresent)
  {
    ClipboardPageImpl chainingPage = this;
    PropertyReferenceImpl ref = (PropertyReferenceImpl) refIfComplex;
    String propRef;
    if (aSimpleReference)
    {
      propRef = aReference;
    } 
    else
    {
      // if there is an unexpanded property in the reference, we must resolve it, checking the streaming data if present
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);
      chainingPage = getDeepestExpandedPage(ref, true, remainingReference);
      if (chainingPage == this)
      {
        propRef = aReference;
        StringBuilderFactory.release(remainingReference);
      }
      else
      {
        propRef = StringBuilderFactory.exchangeForString(remainingReference);
      }
    }

    // if we have a Java Page make sure we call the prop get methods for the reference
    String value = null;
    if (chainingPage.isSpecialJavaPage())
      value = chainingPage.getSpecialJavaPropertyValue(propRef);

    // use a new reference if we changed chaining pages
    if (chainingPage != this)
      ref = PropertyReferencePoolImpl.get(propRef);

    if (value == null && chainingPage.mActivePropertyStream != null && !chainingPage.mActivePropertyStream.isFullyExpanded())
    {
      value = chainingPage.mActivePropertyStream.getStringValue(propRef, ref);
    }

    // A simple name that is held in mContent returns null here without auto-chaining. A complex
    // reference is resolved by the reference object against chainingPage.
    if (value == null && (!aSimpleReference || chainingPage.mContent.get(propRef) != null))
    {
      // Recurse on non-atomic references
      if (!aSimpleReference)
      {
        // a two-element reference without a subscript needs no embedded page resolution
        boolean aResolveEmbededPages = true;
        // A two-element reference whose second element has no subscript needs no embedded page
        // resolution.
        if (ref.size() == 2)
        {
          if (!ref.getElement(1).hasSubscript())
            aResolveEmbededPages = false;
        }
        
        if (aIfPresent)
          return ref.getStringIfPresent(chainingPage, aAvoidAutoChain, aResolveEmbededPages, null);
        else
          return ref.getString(chainingPage, aAvoidAutoChain, aResolveEmbededPages);
      }
    }
    else if (!aAvoidAutoChain)
    {
      String chainedValue;
      if (aSimpleReference)
      {
        chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, this, null, value);
      }
      else
      {
        chainedValue = ClipboardPropertyImpl.autoChain(null, propRef, null, chainingPage, value, ref);
      }
      if (chainedValue != null)
        return chainedValue;
    }
    return value;
  }


  @Override
  public Object getObject(String aReference)
  {
    return getProperty(aReference, 'J').getObjectValue();
  }


  @Override
  public ClipboardPage getPage(String aReference)
  {
    return getProperty(aReference, 'S').getPageValue();
  }


	
  @Override
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper)
  {
    put(aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, false, aAddToWrapper);
  }

    
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck, boolean aAddToWrapper)
	{
    put(false, aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, aSkipValidIdentifierCheck, aAddToWrapper);
  }

	  
  @Override
  void put(boolean aIsAtomicReference, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck, boolean aAddToWrapper)
	{
    if (aProperty == null) throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null.  page: " + getReference());
    ClipboardPropertyAPI putProperty = (ClipboardPropertyAPI)aProperty;
	      
    String propName;
    // A name from storage form, or one the caller marks as atomic, is used as given without
    // parsing.
    if (aFromStorageForm || aIsAtomicReference)
      propName = aReference;
    else
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    boolean aForbidReadOnly = true;
    if (!aBypassReadOnly && isReadOnly() && aForbidReadOnly)
		{
      throw new ReadOnlyException(getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)");
    }

    // A non-atomic reference is handed to the reference object, which puts the property on the
    // page it resolves to.
    if (propName == null)
		{
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.put(this, putProperty);
    }
		else
		{
			ClipboardPropertyImpl existingProperty = null;
      PRObjectWrapper wrapper = null; /* for restoring Java object reference */
      if (!aFromStorageForm)
      {
      	// mode 'r' properties may only be put on pages that extend the embedded Java class
        if (!propName.equals("pxObjClass"))
		    {
          char propMode = putProperty.getMode();
          if(propMode == 'r' && 
            !extendsEmbedJavaClass())
          {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClassName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "any non-" + PropertyInfoImpl.getModeName('r'));
          }
        }
		  	  
			  // a Page Group only takes pages (or strings), a String Group only strings
			  if (isGroup() && !putProperty.isUnknown())
			  {
          if (isPageGroup())
			    {
            if (putProperty.isGroup())
	          {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
			      }
            else if (!putProperty.isPage() && !putProperty.isString())
            {
              throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
			      }
          }
          else if (isStringGroup() && !((ClipboardPropertyImpl)putProperty).isString())
          {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", getReference() + " is a String Group");
		      }
			  }
	   			
        // expand brings the current value out of the stream into mContent, so the equality,
        // reserved and protected checks see it.
        existingProperty = (ClipboardPropertyImpl)expand(propName);
				
        if (existingProperty != null)
	      {
				  // if new put does not modify the value then return
				  if (putProperty.equals(existingProperty)) return;
				  
          // On a synchronized page the existing property takes the new value and becomes the one
          // put. The reserved and protected checks below apply only to unsynchronized pages.
          if (isSynchronized())
          {
            existingProperty.mimic(aProperty);
            putProperty = existingProperty;
          }
          else
	        {
				    // a reserved property that already has a value may not be replaced
            if (existingProperty.hasAccessReserved() && !existingProperty.isEmpty() && !aBypassReadOnly)
		        {
              // We have a Reserved access property - are we setting to the SAME string value?
              if (existingProperty.isString() && putProperty.isString())
              {
                if (existingProperty.getStringValue().equals(putProperty.getStringValue()))
                  return; // Yes - do nothing.
              }
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
		        }
			  	  
				    // a protected property may not be replaced
            if (existingProperty.hasAttrProtected())
  		      {
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");
            }
          }
			  }
			  // keep the Java object of an embedded Java page value
        if (putProperty.checkMode() == 'S')
        {
          ClipboardPageAPI pageValue = (ClipboardPageAPI)putProperty.getPageValue();
          if (pageValue.extendsEmbedJavaClass() || pageValue.isSpecialJavaPage())
            wrapper = pageValue.getAttachedJavaObject(false);
        }
        else if(isPageGroup() && putProperty.checkMode() == 's') {
          // in a page group, replace a scalar by a page whose pxObjClass is that scalar's value
          String className = putProperty.getStringValue();
          putProperty = (ClipboardPropertyBase) ClipboardPropertyFactory.acquire(this);
          putProperty.getPageValue().putString("pxObjClass", className);
        }
      }
  
      
      if (putProperty.getParent() == null)
		    {
          if (!aFromStorageForm)
          {
            // if not from storage then make sure that you don't add your ancestor to your own page
      		    char propMode = putProperty.checkMode();
            // Only non-empty 'S', 'L' and 'G' mode properties can contain this page's ancestors.
            if ((propMode == 'S' || propMode == 'L' || propMode == 'G') && !putProperty.isEmpty(false, true))
          	{
              ClipboardObject pageParent = getParent();
          	    if (pageParent != null)
          	    {
                  // Walks up to the root ancestor of this page. If the page being put is that
                  // root, a copy is put instead, so the page never ends up inside its own tree.
                  for(ClipboardObject grandParent = pageParent.getParent(); grandParent != null; grandParent = pageParent.getParent())
	      	      pageParent = grandParent;
                  
                if (pageParent.equals(putProperty))
		            {
				          // in this case the client is trying to add the page parent as a property - thus create a copy to add instead
                  ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                  copyProp.mimic(putProperty);
                  putProperty = copyProp;
                }
			        }
  				    }
		      }
	    			    
				  // synchronization of property and page must match
				  if (putProperty.isSynchronized() != isSynchronized())
			    {
            throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot put property \"" + propName + "\": synchronization does not match this page: " + getReference());
	      	}
				  
			    if (!aFromStorageForm)
			    {
            putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);
			    }

            putProperty.setParent(this);
            mContent.put(propName, putProperty);
          }
          else
          {
          // if property belongs to another page make a copy instead
          if (existingProperty!= null && aTrackChange && existingProperty.isPage())
		      {
              ClipboardPage existingPageValue = existingProperty.getPageValueIfPresent();
                if(existingPageValue!=null){
		              ClipboardProperty pzIndexesProp = existingPageValue.getIfPresent("pzIndexes", true);
                    if(pzIndexesProp!=null)
                        if(pzIndexesProp.size()>0){
                            ClipboardPage topLevelPage = getTopLevelPage("Code-");
	                          if(topLevelPage!=null)
	                          {
                                ((ClipboardPageBase)topLevelPage).putStringOverride("pzReindex", "true",false, true, false, true);
	                               
                            }
                        }
                }
		      }
				  
          // A property that already has a parent is copied rather than moved, so it stays on its
          // own page. The duplicator's execute() runs only after the copy is named, parented and
          // in mContent.
          ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, putProperty, '?');
          ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
          copyProp.mimic(putProperty, referencePropertyDuplicator, this);
          putProperty = copyProp;

          putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);

          putProperty.setParent(this);
          mContent.put(propName, putProperty);
			    
          referencePropertyDuplicator.execute();
		    }
				
      // remove this property from the list of changed properties
      if (existingProperty != null)
		  {
        // The replaced property leaves the change list and loses its parent.
        ChangedPropertyListsImpl.removeFromChangeList(existingProperty);
        existingProperty.setParent(null); // detach the replaced property
		  }

      ((ClipboardPropertyBase)putProperty).setTopLevelPageCache(getCachedTopLevelPage(), true);

      //populate the wrapper (Java object portion of embed java page) after putProperty has a parent
		  if (wrapper != null)
			{
        ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();
        // always use the attached Java object
        PRObjectWrapper thisWrapper = getAttachedJavaObject();
        if (thisWrapper != null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("setting Java object value for " + parentProp.getReference());
          boolean isExecutableCreated = false;
          PublicAPI tools = null;
          try
          {
            PRThread thread = getThread();
            if (thread != null)
            {
              tools = thread.getPublicAPI();
              if (tools == null)
              {
              	/* no PublicAPI on the thread - get an executable instance for it, popped again below */
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                isExecutableCreated = true;
              }
            }
            // With no thread, tools stays null and is passed to prSet as null. An executable
            // obtained here is popped in the finally block even when prSet throws.
            thisWrapper.prSet(tools, putProperty, putProperty.getName(), wrapper);
          }
          catch(PRRuntimeException ex)
          {
            // Engine exceptions pass through unchanged; anything else is wrapped with the page
            // reference.
            throw ex;
          }
          catch(Exception ex)
          {
            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
          }
          finally
          {
          	if(isExecutableCreated && tools != null)
          	{
          		((IExecutable)tools).pop();
          	}
          }
        }
			}
			
      // On a special Java page a '?' mode is resolved by getMode(), and the wrapper is updated
      // only when aAddToWrapper is set.
      if (isSpecialJavaPage())
	    {
        // resolve the mode if it is still unknown
        if (putProperty.checkMode() == '?')
        {
          putProperty.getMode();
        }
        if (aAddToWrapper)
		    {
          addToWrapper(aReference, putProperty, aTrackChange, aBypassReadOnly);
		    }
			}
			
			// keep page in sync if dealing with an instance class name
      boolean isInstanceClassName = "pxObjClass".equals(propName);
      // A pxObjClass string keeps the page's class name in step.
      if (isInstanceClassName && putProperty.checkMode() == 's')
			{
        setClassName(putProperty.getStringValue());
			}

      // PAGELIST and PAGEGROUP subpages - add our subscript property
		    boolean isPageList = isPageList();
		    boolean isPageGroup = isPageGroup();
		    // pxObjClass itself gets no subscript. A page group subpage gets pxSubscript set to
		    // the property name. A page list subpage gets pxListSubscript only when
		    // gAutoListSubscript is set. The nested put is atomic and bypasses read-only.
		    if (!isInstanceClassName && (isPageGroup || isPageList))
		    {
          ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory.acquire(this, 's', 0);
          subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);
		    	
          if (isPageGroup)
			    {
            // page group - change the property name and add the property to the page!
            ((ClipboardPropertyImpl)subscriptProp).setName("pxSubscript", false, true);
            ((ClipboardPageImpl)putProperty.getPageValue()).put(true, "pxSubscript", subscriptProp, aTrackChange, false, true, false, aAddToWrapper);
        }
        else if (gAutoListSubscript && isPageList)
			    {
            ((ClipboardPropertyImpl)subscriptProp).setName("pxListSubscript", false, true);
            ((ClipboardPageImpl)putProperty.getPageValue()).put(true, "pxListSubscript", subscriptProp, aTrackChange, false, true, false, aAddToWrapper);
		    	}
	      }
				
	      if (!aFromStorageForm)
		    {
          // update streams if appropriate
          trackChangeForAJAXStreams(putProperty);
			    
          // A replacement re-tracks itself for the storage stream; a new property is only noted as
          // added.
          if (existingProperty != null && putProperty instanceof ClipboardPropertyBase)
            ((ClipboardPropertyBase)putProperty).trackChangesForStorageStream(this, false);
          else if (mActivePropertyStream != null)
            mActivePropertyStream.notePropertyAdded(propName, putProperty);
      }
			
	      if (aTrackChange)
	      {
          // A non-blank pxObjClass string tracks every first-level property instead of this one.
          if (isInstanceClassName && putProperty.checkMode() == 's' && !putProperty.getStringValue(true).equals(""))
          {
            trackAllFirstLevelProperties();
          }
          else
          {
            trackChange(putProperty, existingProperty);
          }
        }
      
      // The stored property takes this page's read-only flag and special Java marker.
      putProperty.setIsReadOnly(isReadOnlyFlag());
		                  
      // record whether it is a special Java property
      putProperty.setAsSpecialJavaProperty(isSpecialJavaPage());

      }
      }


  private void trackChange(ClipboardPropertyAPI putProperty, ClipboardPropertyImpl existingProperty)
  {
    // With the setting on, a new 's' mode property is not tracked. A replacement, or any other
    // mode, still is.
    if (ClipboardSettings.gAvoidChangeTrackingForNewScalarProperty)
    {
      trackChangeOnlyForNonScalarProperties(putProperty, existingProperty);
    }
    else
    {
      trackChange(putProperty);
    }
  }


  private void trackChangeOnlyForNonScalarProperties(ClipboardPropertyAPI putProperty, ClipboardPropertyImpl existingProperty)
  {
    if (isAnExistingProperty(existingProperty) || isNotAScalarProperty(putProperty))
    {
      trackChange(putProperty);
    }
  }


  private boolean isNotAScalarProperty(ClipboardPropertyAPI putProperty)
  {
    return putProperty.checkMode() != 's';
  }


  private boolean isAnExistingProperty(ClipboardPropertyImpl existingProperty){
    return (existingProperty != null);
  }


  /**
   * 
   * @param aReference
   * @param aProperty
   * @param aTrackChange
   * @param aFromStorageForm
   * @param aBypassNewReadOnly
   * @param aSkipValidIdentifierCheck
   * @param aPutInWrapperIfNeeded - whether the property is also sent to the PRObjectWrapper of a special Java page
   * @param isAtomic - if true, means aReference is atomic
   */
  void putNewProp(
                  String aReference,
                  ClipboardProperty aProperty,
                  boolean aTrackChange,
                  boolean aFromStorageForm,
                  boolean aBypassNewReadOnly,
                  boolean aSkipValidIdentifierCheck,
                  boolean aPutInWrapperIfNeeded,
                  boolean isAtomic)
  {
    // A null property is rejected before any state change.
    if (aProperty == null) {
      throw new InvalidParameterException("aProperty", getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null." + "  page: " + getReference());
    }

    ClipboardPropertyBase putProperty = ((ClipboardPropertyBase) aProperty);

    String propName;

    // Storage-form and atomic references are taken verbatim. Otherwise a null name marks a path
    // reference.
    if (aFromStorageForm || isAtomic) {
      propName = aReference;
    }
    else {
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference); // null means non-atomic and we get path name
    }

    char groupType = getGroup();

    boolean aForbidReadOnly = true;

    // The read-only check runs before any state changes. aBypassNewReadOnly lets internal callers
    // write into a read-only page.
    if (!aBypassNewReadOnly && isReadOnly() && aForbidReadOnly) {
      throw new ReadOnlyException(getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)");
    }

    if (propName == null) { // non-atomic reference
      // Path references are resolved by PropertyReference, which walks or creates intermediate
      // pages. None of the checks below run for them in this method.
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.put(this, putProperty);
    }
    else {

      // Check to make sure property mode is compatible with page definition
      if (!aFromStorageForm) {
        // Mode 'r' is rejected unless the property is pxObjClass or the page extends the embed
        // Java class.
        if (!propName.equals("pxObjClass") && !extendsEmbedJavaClass()) {
          char propMode = putProperty.getMode();
          if (propMode == 'r') {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClassName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "any non-" + PropertyInfoImpl.getModeName('r'));
          }
        }

        // Group-type checks are skipped when the group type is '?' or the property mode is still
        // unknown. A page group ('G') accepts pages or strings but never a group; a string group
        // ('g') accepts only strings.
        if (groupType != '?' && !putProperty.isUnknown()) {

          if (groupType == 'G') {
            if (putProperty.isGroup()) {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
            }
            if (!putProperty.isPage() && !putProperty.isString()) {
              throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", getReference() + " is a Page Group");
            }
          }
          else if (groupType == 'g') {
            if (!putProperty.isString()) {
              throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", getReference() + " is a String Group");
            }
          }
        }
      }

      ClipboardPropertyImpl existingProperty = null;

      if (!aFromStorageForm) {
        existingProperty = (ClipboardPropertyImpl) expand(propName);

        // is it the same property reference in the hashmap?
        if(isAnExistingProperty(existingProperty)) {
          // The identical object is already stored under this name, so the method returns before
          // any tracking or stream updates.
          if(putProperty.equals(existingProperty)) {
            return;
          }
          else if (isSynchronized()) {
            existingProperty.mimic(aProperty);
            putProperty = existingProperty;
          }
          else {
            // A reserved, non-empty property can only be "re-put" with an equal string value,
            // which is a silent no-op; anything else throws unless aBypassNewReadOnly is set. A
            // protected property throws even with the bypass.
            if (existingProperty.hasAccessReserved() && !existingProperty.isEmpty() && !aBypassNewReadOnly) {
              if (existingProperty.isString() && putProperty.isString() && existingProperty.getStringValue().equals(putProperty.getStringValue())){
                return;
              }else{
                throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
              }
            }
            else if ((existingProperty.hasAttrProtected())) {
              throw new UnmodifiablePropertyException(existingProperty.getReference(), getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");
            }
          }
        }
      }

      // set the property in the hashmap
      if (putProperty.getParent() == null) {
        // A property read from storage form already carries its name, so it is renamed only for
        // ordinary puts. Only a parentless property is stored in mContent here.
        if(!aFromStorageForm){
          putProperty.setName(propName, false, false, aSkipValidIdentifierCheck);
        }
        putProperty.setParent(this);
        mContent.put(propName, putProperty);
      }

      if(existingProperty != null){
        existingProperty.setParent(null);
      }

      // The top-level page cache is pushed into the inserted property so its subtree points at
      // this page's top level.
      putProperty.setTopLevelPageCache(getCachedTopLevelPage(), true);

      // The mode is resolved before the property reaches the wrapper, so the wrapper never sees
      // '?'.
      if (isSpecialJavaPage()) {
        // Resolve the mode only if it is still unknown '?'
        if (putProperty.checkMode() == '?') {
          putProperty.getMode();
        }

        if (aPutInWrapperIfNeeded) {
          // The wrapper receives the caller's original reference, not the parsed name.
          addToWrapper(aReference, putProperty, aTrackChange, aBypassNewReadOnly);
        }

      }

      // Do all the fancy extra things associated with insertion
      // like fixing up parent links, subscripts, and storage streams.

      boolean isInstanceClassName = "pxObjClass".equals(propName);
      if (isInstanceClassName) {
        // Store the class as a shortcut for getClassName.
        if (putProperty.checkMode() == 's') {
          // The class name is cached only when pxObjClass is a single string value ('s').
          setClassName(putProperty.getStringValue());
        }
      }

      boolean isPageList = (groupType == 'L');
      boolean isPageGroup = (groupType == 'G');
      // Each embedded page of a page group or page list gets a string property holding its key.
      // Example: putting entry "Home" into a group adds pxSubscript = "Home" to that page.
      // pxListSubscript is added only when gAutoListSubscript is on.
      if (!isInstanceClassName && (isPageGroup || isPageList)) {
        ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory.acquire(this, 's', 0);
        subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);
        if (isPageGroup) {
          ((ClipboardPropertyImpl) subscriptProp).setName("pxSubscript", false, true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put(true, "pxSubscript", subscriptProp, aTrackChange, false, true, false, aPutInWrapperIfNeeded); // add pxSubscript
        }
        else if (gAutoListSubscript && isPageList) {
          ((ClipboardPropertyImpl) subscriptProp).setName("pxListSubscript", false, true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put(true, "pxListSubscript", subscriptProp, aTrackChange, false, true, false, aPutInWrapperIfNeeded); // add pxListSubscript
        }
      }

      // Record a property has been added if needed for creating protocol entry.
      // If we are getting the property from storage we don't need to record it.
      if (!aFromStorageForm) {
        trackChangeForAJAXStreams(putProperty);

        // A replacement updates the stream's reference to the property; a brand-new property is
        // announced to the active stream instead.
        if(existingProperty != null) {
          // when we're updating from existing to aProperty, update the property stream reference if there is one.
          putProperty.trackChangesForStorageStream(this, false);
        }
        else {
          if (mActivePropertyStream != null) {
            mActivePropertyStream.notePropertyAdded(propName, putProperty);
          }
        }
      }

      // this has to be last
      putProperty.setIsReadOnly(isReadOnlyFlag());
      putProperty.setAsSpecialJavaProperty(isSpecialJavaPage());
    }

  }


  /**
   * Add the pair [aReference, putProperty] to its Wrapper
   * 
   * @param aReference
   * @param putProperty
   * @param aTrackChange whether the change is tracked
   * @param aBypassReadOnly read only properties in the wrapper
   */
  private void addToWrapper(String aReference, ClipboardPropertyAPI putProperty, boolean aTrackChange, boolean aBypassReadOnly) {
    // Properties not flagged special-Java are never sent to the wrapper.
    if (!putProperty.isSpecialJavaProperty()) {
      return;
    }

    // If necessary, we also update the wrapper's info
    PRObjectWrapper thisWrapper = getAttachedJavaObject();
    // Only a PRObjectWrapperExtended can accept puts. Any other wrapper, or no wrapper, leaves
    // this a no-op.
    if (thisWrapper != null && thisWrapper instanceof PRObjectWrapperExtended) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Sending content into Wrapper " + getReference());
      }
      PRThread thread = getThread();
      PublicAPI tools = null;
      boolean isExecutableCreated = false;
      try {
        if (thread != null) {
          tools = thread.getPublicAPI();
          if (tools == null) {
            // Without a PublicAPI on the thread, an executable is obtained from the session. Only
            // one obtained this way is popped in finally.
            tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
            isExecutableCreated = true;
          }
        }
        // The special-Java flag is cleared only for the duration of prPut, and the finally block
        // always restores it, even when prPut throws.
        putProperty.setAsSpecialJavaProperty(false);
        ((PRObjectWrapperExtended) thisWrapper).prPut(tools, aReference, putProperty, aTrackChange, aBypassReadOnly);
      } catch (PRRuntimeException ex) {
        // PRRuntimeException passes through unchanged. Any other exception is wrapped with this
        // page's reference.
        throw ex;
      } catch (Exception ex) {
        throw new PRRuntimeException("exception caught while sending content to wrapper for Special Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
      } finally {
        if (isExecutableCreated && tools != null) {
          ((IExecutable) tools).pop();
        }
        putProperty.setAsSpecialJavaProperty(true);
      }
    }
  }


  /**
   * Cascade the top level page down in the page hierarchy as necessary
   */
  void setTopLevelPageCache(ClipboardPage aTopLevelPage) {
    setCachedTopLevelPage(aTopLevelPage);

    // With null or empty content, only this page's own cache is set. Non-ClipboardPropertyImpl
    // entries are skipped.
    if (mContent != null && mContent.size() > 0) {
      Iterator it = mContent.keySet().iterator();
      Object key;
      ClipboardPropertyAPI prop;
      while (it.hasNext()) {
        key = it.next();
        prop = (ClipboardPropertyAPI) mContent.get(key);
        if (prop != null && prop instanceof ClipboardPropertyImpl) {
          ((ClipboardPropertyImpl) prop).setTopLevelPageCache(aTopLevelPage, true);
        }
      }
    }
  }


  /**
   * "Tell all direct subproperties that they're about to be tracked". Just
   * the immediate properties of this page are tracked here.
   */
  @Override
  void trackAllFirstLevelProperties() {
    ClipboardPage topLevelPage = getTopLevelPage("Code-");
    
    // Nothing is tracked for groups or when getTopLevelPage returns null.
    if (topLevelPage != null && !isGroup()) {
      // If it's a page, tell every property that it's about to be tracked.

      Collection<ClipboardPropertyBase> keys = mContent.values();
      // copy of the values is needed since modifying mContent is allowed while tracking
      ClipboardPropertyBase[] keyvalues = keys.toArray(new ClipboardPropertyBase[keys.size()]);
      for (ClipboardPropertyBase prop : keyvalues) {
        if (prop != null) {
          prop.trackChange(null,this, null, null);
        }
      }
    }    
  }



  @Override
  public void putPage(String aReference, ClipboardPage aValue) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putPage(String, ClipboardPage)", "cannot be null." + "  page: " + getReference());
    }

    String pageName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    if (pageName != null) {
      // Trailing spaces are trimmed, so "Cust " and "Cust" name the same page.
      pageName = PropertyReferenceImpl.trimTrailingSpaces(pageName);
      ClipboardPropertyImpl page = (ClipboardPropertyImpl) expand(pageName);
      // A missing page property is created in mode 'S' and attached before its value is set.
      if (page == null) {
        page = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
        page.setName(pageName);
        put(page, false);
      }
      page.setValue(aValue);
    }
    else {
      PropertyReference.I pageRef = PropertyReferencePoolImpl.get(aReference);
      pageRef.put(this, aValue);
    }
  }


  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * 
   */
  @Override
  public void putString(String aReference, String aValue) {
    putString(aReference, aValue, false);
  }


  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * @param aAtomicName if true, means aReference is an atomic name even if it could be considered a more complex path name
   * 
   */
  @Override
  public void putString(String aReference, String aValue, boolean aAtomicName) {
    // Defaults: no read-only override, messages cleared, changes tracked, identifier validated.
    putStringOverride(aReference, aValue, false, true, true, false, aAtomicName);
  }


  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * Skips the property name validity check.
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   */
  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue) {
    // Same defaults as putString, but the identifier check is skipped.
    putStringOverride(aReference, aValue, false, true, true, true);
  }


  /**
   * Add a property to the Clipboard page. Will create intermediate pages if needed.
   * Skips the property name validity check.
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   * @param aReference a reference to a property to be added to the clipboard (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set as text in the property
   * @param aForceBlank  to force the creation of a blank property that might not be needed
   */
  @Override
  public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
    putStringOverride(aReference, aValue, false, true, true, true, false, aForceBlank);
  }


  /**
   * 
   * @see putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck)
   */
  @Override
  void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck) {
    putStringOverride(aReference, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges, aSkipValidIdentifierCheck, false);
  }


  @Override
  public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName) {
    putStringOverride(aReference, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges, aSkipValidIdentifierCheck, aAtomicName, false);
  }


  public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName, boolean aForceBlank) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putString(String, String)", "cannot be null." + "  page: " + getReference());
    }

    String propName = null;
    if (aAtomicName) {
      propName = aReference;
    }
    else {
      propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    }
    if (propName != null) { // are we complex? no.
      propName = PropertyReferenceImpl.trimTrailingSpaces(propName);
      // Direct map lookup; properties held only in the stream are not found here.
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl) mContent.get(propName);

      // A name missing from mContent may still live in the Java object or its wrapper, so it is
      // fetched through getProperty before a new property is created.
      if (prop == null && (isJavaProperty(propName) || (isSpecialJavaProperty(propName) && containsKeyInWrapper(propName)))) {
        // the property may live in the Java object or its wrapper
        prop = (ClipboardPropertyImpl) getProperty(aReference);
      }

      // pzStatus is handled before every read-only and stream check and always writes with
      // read-only overridden.
      if (setIfpzStatus(aValue, aClearMessages, propName, prop)) {
        return;
      }

      if (prop == null) {
        // The old stream value feeds change tracking and the overwrite alert.
        String oldValue = returnOldValueFromStream(propName);

        if (ClipboardPageImpl.oPega0031Enabled) {
          if (propName.equals("pxHTMLStream")) generateOverwriteAlertIfNecessary(this, oldValue, aValue, oLog);
        }

        // Null when change tracking is off or no declarative rules involve the property.
        Collection varDescCollection = getVarDescCollection(propName, oldValue, aValue, aTrackChanges);

        // A real property is created here only when declaratives are involved; otherwise the value
        // goes straight into the stream.
        prop = expandIfInvolvedInDeclaratives(propName, aValue, varDescCollection, aOverrideReadOnly, aSkipValidIdentifierCheck);

        if (prop == null) {
          boolean updatedInStream = updatePropertyInStream(aReference, propName, aValue, oldValue, aForceBlank, aOverrideReadOnly, aSkipValidIdentifierCheck);
          // if the value was NOT updated in a stream, we need to create the
          // property
          if (!updatedInStream) {

            // The property is created only when the stream did not take the value.
            prop = expandPropertyInStream(aReference, aValue, aOverrideReadOnly, aSkipValidIdentifierCheck, aForceBlank, propName, oldValue);
          }

          // keep the cached class name in step
          if (propName.equals("pxObjClass")) {
            setClassName(aValue);
          }

          if (isSpecialJavaPage()) {
            // On a special Java page, the property is re-read so the value is set on what
            // getProperty returns.
            prop = (ClipboardPropertyImpl) getProperty(propName);
          }
        }

        if (prop != null) {
          prop.setValueOverride(aValue, aOverrideReadOnly, false, aClearMessages, true);
          // Change tracking is finished only after the new value is set.
          if (varDescCollection != null) {
            prop.finishChangeTracking(varDescCollection, this, null);
          }
        }
      }
      else {

        if (ClipboardPageImpl.oPega0031Enabled) {
          if (propName.equals("pxHTMLStream")) generateOverwriteAlertIfNecessary(this, prop.getRawStringValue(), aValue, oLog);
        }

        prop.setValue(aValue, aClearMessages, aOverrideReadOnly);
      }
    }
    else {
      PropertyReference.I propRef = PropertyReferencePoolImpl.get(aReference);
      propRef.put(this, aValue);
    }

  }


  /**
   * Get value from property stream
   */
  private String returnOldValueFromStream(String aPropName) {

    String oldValue = null;
    if (mActivePropertyStream != null) {
      oldValue = mActivePropertyStream.getStringValue(aPropName, null);
    }
    return oldValue;
  }


  /**
   * Sets pzStatus directly, bypassing the read-only check.
   *
   * @return true if propName is pzStatus and was set, false otherwise.
   */
  private boolean setIfpzStatus(String aValue, boolean aClearMessages, String propName, ClipboardPropertyImpl aProp) {
    if (propName.equals("pzStatus")) {
      if (aProp == null) {
        // create the pzStatus property
        aProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
        aProp.setName(propName, false, true);
        put(true, propName, (ClipboardProperty) aProp, false, false, true, false, true);
      }
      // set the pzStatus code
      aProp.setValueOverride(aValue, true, false, aClearMessages, false);

      return true;
    }
    return false;
  }


  /**
   * Expand a property and returns it.
   */
  private ClipboardPropertyImpl expandPropertyInStream(String aReference, String aValue, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck, boolean aForceBlank, String propName, String oldValue) {
    ClipboardPropertyImpl prop = null;
    if (aForceBlank || ClipboardUtilitiesImpl.shouldWritePropertyToStream(this, aValue)) {

      if (aOverrideReadOnly != true && isReadOnly()) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "putString(String, String)");
      }

      if (aValue == null || !aValue.equals(oldValue) || (mActivePropertyStream != null && mActivePropertyStream.getPropertyMessages(propName, true) != null)) {
        // expand() may already place the property in mContent
        expand(propName);
        prop = (ClipboardPropertyImpl) mContent.get(propName);
        if (prop == null) {
          prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's');
          put(propName, prop, false, false, aOverrideReadOnly, false, true);
        }
      }
    }
    return prop;
  }


  /**
   * Try to update a property in the stream.
   *
   * @param propName the property that has been modified.
   * @param aValue the new value to be set
   * @return true if an update has been done, false otherwise.
   */
  private boolean updatePropertyInStream(String aReference, String propName, String aValue, String oldValue, boolean aForceBlank, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck) {
    if (aForceBlank || ClipboardUtilitiesImpl.shouldWritePropertyToStream(this, aValue)) {
      if (aOverrideReadOnly != true && isReadOnly()) {
        throw new ReadOnlyException(getReference(), getClass().getName(), "putString(String, String)");
      }

      // When the new value equals the value already in the stream and the stream holds no messages
      // for it, nothing is written and false is returned; expandPropertyInStream applies the same
      // test, so putting "A" over a stored "A" changes nothing.
      if (aValue == null || !aValue.equals(oldValue) || (mActivePropertyStream != null && mActivePropertyStream.getPropertyMessages(propName, true) != null)) {
        // no need to create the property, try to update the stream
        String attr = null;
        char streamMode;
        if (!propName.equals("pxObjClass")) {
          // pxObjClass skips both the identifier check and dictionary adjustment. For other names
          // the check is skipped only when gUseBug12531 is true and the caller asked to skip it.
          if ((!gUseBug12531 || !aSkipValidIdentifierCheck) && !PropertyReferenceImpl.isValidIdentifier(propName)) {
            throw new InvalidReferenceException(aReference, "invalid property name: '" + propName + "'");
          }

          if (mActivePropertyStream != null) {
            attr = mActivePropertyStream.getAttribute(propName);
          }
          PropertyInfoImpl propInfo = null;
          // The attribute recorded in the stream takes precedence. The class dictionary is
          // consulted only when the stream gives no usable entry.
          if (attr != null) {
            String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
            propInfo = DictionaryCacheImpl.getPropertyInfo(entryCode);
          }
          if (propInfo == null) {
            Dictionary dict = getDictionary();
            if (dict != null) {
              propInfo = (PropertyInfoImpl) dict.getImmutablePropertyInfo(getClassName(), propName);
            }
          }

          if (propInfo != null) {
            if (attr == null) {
              attr = PropertyInfoImpl.getSimpleAttributeForEntryCode(propInfo.getEntryCode());
            }
            // The dictionary info may adjust the value before it is stored, so the stream can hold
            // a different string than the caller passed.
            aValue = (String) propInfo.adjustValue(aValue, this, propName, null);
          }
        }

        if (attr == null) {
          // Fallback attribute when neither the stream nor the dictionary supplies one.
          attr = "@Z:s?N"; // UNKNOWN
        }

        // The stream is created on first write, so a page with no stream still accepts
        // stream-backed values.
        if (mActivePropertyStream == null){
          mActivePropertyStream = new PropertyStream(true);
        }
        // Stream versions '5', '6' and '7' store the element in mode 's'; every other version uses
        // 'S'.
        switch (mActivePropertyStream.getVersion()) {
          case '5' :
            streamMode = 's';
            break;
          case '6' :
          case '7' :
            streamMode = 's';
            break;
          default :
            streamMode = 'S';
            break;
        }
        // A stream that is not updateable is left alone and false is returned, so the caller falls
        // back to creating a real property.
        if (mActivePropertyStream.isUpdateable()) {
          mActivePropertyStream.addPropertyStreamElement(propName, attr, streamMode, aValue, null);
          PREngineProvider.getSession().trackChangeForAjaxDrift(null, propName, oldValue, aValue, this, null, null, true);
          return true;
        }
      }
    }
    else if (aValue == null || aValue.length() == 0) {
      // an empty value is not written: drop it from the stream
      if (mActivePropertyStream != null) {
        mActivePropertyStream.remove(propName);
        PREngineProvider.getSession().trackChangeForAjaxDrift(null, propName, oldValue, aValue, this, null, null, true);
      }
      return true;
    }

    return false;
  }


  /**
   * Find and return a property which is involved in declarative rules.
   * Create a new property if needed and return it.
   */
  private ClipboardPropertyImpl expandIfInvolvedInDeclaratives(String propName, String aValue, Collection aVarDescCollection, boolean aOverrideReadOnly, boolean aSkipValidIdentifierCheck) {
    ClipboardPropertyImpl prop = null;
    if (aVarDescCollection != null) {
      // we get here if the property was involved in declarative rules...
      prop = (ClipboardPropertyImpl) expand(propName); // property might be in
      // content even if it
      // is not in
      // mActivePropertyStream
      if (prop == null) {
        prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's');
        // The identifier check is skipped only when gUseBug12531 and aSkipValidIdentifierCheck are
        // both true.
        put(true, propName, (ClipboardProperty) prop, false, false, aOverrideReadOnly, gUseBug12531 && aSkipValidIdentifierCheck, false);
      }
    }
    return prop;
  }


  /**
   * @return Collection or null if no declarative rules
   */
  private Collection getVarDescCollection(String propName, String oldValue, String aValue, boolean aTrackChanges) {
    // Tracking needs both the caller's flag and the thread setting.
    boolean trackChanges = aTrackChanges && threadTrackChanges();
    Collection varDescCollection = (trackChanges ? ClipboardPropertyImpl.mayNeedToTrackChange(null, propName, oldValue, aValue, this, null, null) : null);
    return varDescCollection;
  }


  /**
   * Add an Object property to the Clipboard page. Will create intermediate
   * pages if needed.
   * 
   * @param aReference a reference to a property to be added to the clipboard
   * (pxRefObjectKey or D_pxRefObjectKey.pyName)
   * @param aValue the value to be set in the property
   *  
   */
  @Override
  public void putObject(String aReference, Object aValue) {

    if (aReference == null) {
      throw new InvalidParameterException("aReference", getClass().getName(), "putObject(String, Object)", "cannot be null." + "  page: " + getReference());
    }

    String objName = PropertyReferenceImpl.getNameIfAtomic(aReference);

    if (objName != null) {
      objName = PropertyReferenceImpl.trimTrailingSpaces(objName);
      // A missing property is created as a Java object property ('J') before its value is set.
      ClipboardProperty obj = expand(objName);
      if (obj == null) {
        obj = ClipboardPropertyFactory.acquire(this, 'J');
        put(objName, obj, false);
      }
      obj.setValue(aValue);
    }
    else {
      PropertyReference.I objRef = PropertyReferencePoolImpl.get(aReference);
      objRef.put(this, aValue);
    }
  }


  /**
   * Method to put all the entries of a map into the page.
   *
   * @param aSource is the source map. This may be a ClipboardPage.
   * @param aPutAllOption is the put-all option, converted to a merge strategy.
   * @throws ReadOnlyException if the page is read only.
   * @throws InvalidParameterException if aSource is null.
   */
  @Override
  void putAllAndReconcileRefProps(Map aSource,
      byte aPutAllOption,
      boolean  aAvoidChangeTracking,
      ClipboardPageBase aTopLevelDestinationPage,
      boolean aBypassReadOnly) {

    ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
    this.putAll(aSource, MergeStrategy.convertToStrategy(aPutAllOption), aAvoidChangeTracking, aTopLevelDestinationPage, aBypassReadOnly, referencePropertyDuplicator);
    if (aSource instanceof ClipboardPage) {
      // Reference properties are duplicated only after every entry is in place, and only when the
      // source is a page.
      referencePropertyDuplicator.execute();
    }
  }


  void expandAllIfUnexpandedReferenceProperties(ClipboardPage aSource) {
    if (mActivePropertyStream != null && ! mActivePropertyStream.isFullyExpanded())
      mActivePropertyStream.expandAllIfUnexpandedReferenceProperties(aSource);
  }



  /**
   * Method to put all the entries of a map into the page.
   *
   * @param aSource is the source map. This may be a ClipboardPage.
   * @param strategy is the merge strategy.
   * @throws ReadOnlyException if the page is read only.
   * @throws InvalidParameterException if aSource is null.
   */

  @Override
  public void putAll(Map aSource, MergeStrategy strategy) {
    ReferencePropertyDuplicator referencePropertyDuplicator = getConfiguredReferencePropertyDuplicator();
    this.putAll(aSource, strategy, false, null, false, referencePropertyDuplicator);
  }



  @Override
  void putAll(Map aSource,
              MergeStrategy strategy,
              boolean  aAvoidChangeTracking,
              ClipboardPageBase aTopLevelDestinationPage,
              boolean aBypassReadOnly,
              ReferencePropertyDuplicator referencePropertyDuplicator) {
    // The current parent of this page becomes the prospective parent passed on to every property
    // copy.
    this.putAll(aSource,strategy,aAvoidChangeTracking,aTopLevelDestinationPage,
      aBypassReadOnly, referencePropertyDuplicator, this.getParent());
  }


  void putAll(Map aSource,
              MergeStrategy strategy,
              boolean  aAvoidChangeTracking,
              ClipboardPageBase aTopLevelDestinationPage,
              boolean aBypassReadOnly,
              ReferencePropertyDuplicator referencePropertyDuplicator,
              ClipboardObject aProspectiveParent) {
    if (isReadOnly() && !aBypassReadOnly) {
      throw new ReadOnlyException(getReference(),
                                   getClass().getName(),
                                   "putAll(Map, byte, boolean, ReadOnlyBasicPage, boolean)");
    }
    if (aSource == null) {
      throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "cannot be null.  page: "+getReference());
    }
    // Merging a page into itself changes nothing, so this returns early instead of reading and
    // writing the same map.
    if (equals(aSource)) {
      return;
    }

    // Change tracking can be skipped only for a plain OVERRIDE copy from a non-virtual page into a
    // target with at most one property. With one property, it is skipped only if that property is
    // pxObjClass and matches the source class.
    if (!aAvoidChangeTracking
        && strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE
        && aSource instanceof ClipboardPageAPI
        && !((ClipboardPageAPI)aSource).isVirtualPage()
        && size()<=1
        && checkSafetyOfAutoChainAvoidance()
        && (
           !(aSource instanceof ClipboardPageBase)
             || ((ClipboardPageBase)aSource).checkSafetyOfAutoChainAvoidance()
           )
        ) {
      boolean canAvoidChangeTracking = false;
      int numPropsInTarget = size();
      if (numPropsInTarget==0) {
        // target is empty, so we can definitely avoid change tracking
        canAvoidChangeTracking = true;
      } else if (numPropsInTarget==1) {
        // target only has pxObjClass. So go for the overhead of getting that and compare the values,
        // and overriding the pageClass only if it is the same.
        String targetClass = getStringIfPresent("pxObjClass");
        if (targetClass != null) {
          String sourceClass = ((ClipboardPage)aSource).getStringIfPresent("pxObjClass");
          if (sourceClass != null && sourceClass.equals(targetClass)) {
            canAvoidChangeTracking = true;
          }
        }
      }
      if (canAvoidChangeTracking) {
        aAvoidChangeTracking = true;
        // This page becomes the top-level destination for the untracked copy.
        aTopLevelDestinationPage = this;
      }
    }

    // Deleted-property changes are carried over only when the source is its own top-level page.
    if (aAvoidChangeTracking &&
        strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE &&
        aSource instanceof ClipboardPageBase &&
        ((ClipboardPageBase)aSource).getTopLevelPage("Code-") == aSource) { // merging entries from a top level page
      ChangedPropertyListsImpl.copyDeletedChanges((ClipboardPageBase)aSource, this, aTopLevelDestinationPage);
    }


    // The quick way copies every source value as it stands. It needs untracked changes and a
    // non-virtual source page.
    boolean canUseTheQuickWay = aAvoidChangeTracking &&
                                aSource instanceof ClipboardPageAPI &&
                                !(aSource instanceof VirtualClipboardPageImpl) &&
                                !(aSource instanceof VirtualClipboardPageImplWrapper);

    if ( canUseTheQuickWay ){
      int numPropsInTarget = size();
      // A target with exactly one property keeps the quick way only if that property is pxObjClass
      // with the same value as the source. More than one property always forces the entry-by-entry
      // copy.
      if (numPropsInTarget==1) {
        // target page only has pxObjClass, so use the quick way only if the source has the same class.
        String targetClass = getStringIfPresent("pxObjClass", false, true);
        if (targetClass != null) {
          String sourceClass = ((ClipboardPage)aSource).getStringIfPresent("pxObjClass");
          if (sourceClass==null || !sourceClass.equals(targetClass)) {
            canUseTheQuickWay = false;
          }
        } else {
          canUseTheQuickWay = false; // there was some page level property, but not pxObjClass; we can't trust the quick way
        }
      } else if (numPropsInTarget>1) {
        canUseTheQuickWay = false;
      }
    }

    boolean sourceIsSpecialJavaPage = false;
    if (aSource instanceof ClipboardPageAPI) {
      if (((ClipboardPageAPI) aSource).isSpecialJavaPage())
        sourceIsSpecialJavaPage = true;
    }

    ClipboardProperty parentProperty = getParentProperty();
    // A page under a special Java property is marked special before anything is copied into it.
    if (parentProperty != null && (((PegaClipboardProperty)parentProperty).isSpecialJavaProperty() && ! isSpecialJavaPage())) {
      setAsSpecialJavaPage(true, false);
    }

    if (gUseB22400 && ! sourceIsSpecialJavaPage)
      copyJavaObjectWrapper(aSource);

    if (sourceIsSpecialJavaPage) {
      // When the wrapper copy handles a special Java source, nothing else is copied. Subscripts
      // are not refreshed either.
      if (copiedWithWrapper(aSource, referencePropertyDuplicator))
        return;
    }
    if (aSource instanceof ClipboardPageImpl)
      ((ClipboardPageImpl)aSource).expandAllIfUnexpandedReferenceProperties((ClipboardPage)aSource);

    // Any setting other than exactly "false", null included, enables deferred copying of
    // association properties.
    AutoPopulateDuplicator autoPopulateDuplicator =  !("false").equals(reconcileAutoPopulatePropOnCopy) ?
        new AutoPopulateDuplicatorImpl() : DoNothing_AutoPopulateDuplicator.getInstance();

    if (canUseTheQuickWay) {
      ClipboardPageAPI sourcePage = (ClipboardPageAPI)aSource;
      Collection values = ((sourcePage instanceof ClipboardPageImpl) ? ((ClipboardPageImpl)sourcePage).copyValues() : sourcePage.values());
      int expandedCountBefore = 0;
      for (Iterator valItr = values.iterator(); valItr.hasNext();) {

        ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)valItr.next();
        if(sourceProp != null) {
          copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
              referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);
        }
        // Counts every value, nulls included, so the total can be compared with the source map
        // size after the loop.
        expandedCountBefore++;
      }
      autoPopulateDuplicator.execute();
      if (sourcePage instanceof ClipboardPageImpl) {
        ClipboardPageImpl sPageImpl = (ClipboardPageImpl)aSource;
        // If copying expanded the source, its map grew. For example, 3 counted values against 5
        // entries now. Then the copied stream no longer matches, so the target is emptied and
        // refilled entry by entry.
        if (expandedCountBefore == sPageImpl.mContent.size()) {
          // the source was not expanded during the copy, so its stream can be copied as well
          if (sPageImpl.mActivePropertyStream != null) {
            mActivePropertyStream = sPageImpl.mActivePropertyStream.copy();
          }
        } else {
          // the source was expanded during the copy; clear and fall back to the entry by entry copy below
          clear(true,true);
          // Reference properties queued by the abandoned quick copy are dropped so the fallback
          // does not queue them twice.
          referencePropertyDuplicator.clear();
          canUseTheQuickWay = false;
        }
      }
    }

    if (!canUseTheQuickWay) {

      // copy pxObjClass first
      if (strategy.getMergeOperation('S') == MergeStrategy.PUTALL_OPERATION.OVERRIDE ||
          mObjectClass == null || mObjectClass.length() == 0)
      {
        ClipboardPropertyImpl copyProp = null;
        if (aSource instanceof ClipboardPage) {
          ClipboardProperty sourceClassProp = ((ClipboardPage)aSource).getIfPresent("pxObjClass");
          if (sourceClassProp != null) {
            copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
            copyProp.mimic(sourceClassProp, referencePropertyDuplicator, null);
          }
        } else {
          Object className = aSource.get("pxObjClass");
          if (className instanceof String) {
            copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 's');
            copyProp.setName("pxObjClass");
            copyProp.setValue(className);
          }
        }

        if (copyProp != null) {
          // The old class property is removed before the new one is put in its place.
          removeOverride("pxObjClass", true, false, true);
          put(true, "pxObjClass",  copyProp, !aAvoidChangeTracking, false, true, true, true);
        }
      }

      Map.Entry sourceEntry = null;
      if (aSource.size() > 0) {
        Iterator sourceIterator = aSource.entrySet().iterator();
        while (sourceIterator.hasNext()) {
          boolean putEntry = false;

          sourceEntry = (Map.Entry)sourceIterator.next();

          // Every key must be a String. Any other key stops the copy with an exception, possibly
          // after earlier entries were already copied.
          if (!(sourceEntry.getKey() instanceof String)){
            throw new InvalidParameterException("aSource", getClass().getName(), "putAll(Map, byte)", "entry key must be a String.  page: "+getReference());
          }
          if ( sourceEntry.getKey().equals("pxObjClass") ) continue;  // pxObjClass was handled above
          // skip pxListSubscript when the source page is an element of a list property
          if ( sourceEntry.getKey().equals("pxListSubscript") ) {
            ClipboardProperty parent = ((ClipboardPageAPI)aSource).getParentProperty();
            if (parent != null && parent instanceof ClipboardPropertyBase) {
              ClipboardPropertyBase grandParent = (ClipboardPropertyBase) parent.getParentProperty();
              if (grandParent != null && grandParent.checkMode() == 'L') continue;
            }
          } 

          String sourceReference;
          Object key = sourceEntry.getKey();
          sourceReference = (String)key;
          if (sourceReference != null) {
            // An empty key becomes "none" only on a group page; otherwise it stays empty. A key
            // without a leading dot gets one, so "pyLabel" becomes ".pyLabel".
            if (sourceReference.length() == 0) {
              if (isGroup()) {
                sourceReference = "none";
              }
            } else if (sourceReference.charAt(0) != '.') {
              StringBuilder buff = StringBuilderFactory.acquire(256);              buff.append('.').append(sourceReference);
              sourceReference = StringBuilderFactory.exchangeForString(buff);
            }
          }

          // OVERRIDE always replaces. The other strategies look at whether the target already has
          // the property and what its mode is.
          if ( strategy.getMergeOperation(' ') == MergeStrategy.PUTALL_OPERATION.OVERRIDE ){
            putEntry = true;
          } else {

            PropertyReference.I ref;

            try {
              ref = PropertyReferencePoolImpl.get(sourceReference);
            } catch ( PRRuntimeException e ) {
              // A key that cannot be parsed as a property reference is reported against this page.
              throw new InvalidReferenceException(getReference(), "source property '"+sourceReference+"' invalid");
            }

            // A property missing from the target is always copied whole.
            if (!ref.exists(this)) {
              putEntry = true;

            } else if ( sourceEntry.getValue() instanceof ClipboardProperty ){

              // When the target property exists but the source value is not a ClipboardProperty,
              // the entry is not put.
              ClipboardPropertyImpl targetProp = ((ClipboardPropertyImpl)ref.get(this));
              ClipboardPropertyAPI sourceProp = null;
              if (sourceEntry.getValue() instanceof VirtualClipboardPropertyImpl) {
                sourceProp = ((VirtualClipboardPropertyImpl)sourceEntry.getValue()).getClipboardPropertyImpl(this);
              } else {
                sourceProp = (ClipboardPropertyAPI)sourceEntry.getValue();
              }

              // process according to each strategy
              boolean mergeCompatible = arePropertiesCompatibleForMerge(sourceProp, targetProp);
              // The merge operation is chosen by the target's mode.
              char mode = targetProp.checkMode();

              if (mergeCompatible) {
                MergeStrategy.PUTALL_OPERATION mergeOption = strategy.getMergeOperation(mode);
                // A custom merge function writes into the target itself, so the entry is not put
                // afterwards.
                if( mergeOption == MergeStrategy.PUTALL_OPERATION.CUSTOM) {
                  // invoke the custom merge functions
                  strategy.getMergeFunction().apply(sourceProp, targetProp);
                  putEntry = false;

                } else if (mergeOption == MergeStrategy.PUTALL_OPERATION.OVERRIDE) {
                  putEntry = true;

                } else if (mode == 'S') {

                  ClipboardPageBase embedTargetPage = (ClipboardPageBase)targetProp.getPageValue();
                  // Embedded pages, groups and lists merge recursively. Read-only is bypassed for
                  // the nested pages.
                  embedTargetPage.putAll(sourceProp.getPageValue(), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);

                } else if (mode == 'G') {

                  for (Iterator sourceIter = sourceProp.iterator(); sourceIter.hasNext();) {
                    ClipboardProperty embedSourceProp = (ClipboardProperty)sourceIter.next();
                    String embedSourcePageName = embedSourceProp.getName();
                    ClipboardPageBase targetSourcePage = (ClipboardPageBase)targetProp.getPageValue(embedSourcePageName);
                    targetSourcePage.putAll(embedSourceProp.getPageValue(), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                  }
                } else if (mode == 'L') {

                  if (mergeOption == MergeStrategy.PUTALL_OPERATION.MODEL) {
                    int numSourcePages = sourceProp.size();
                    if (numSourcePages >= 1) {

                      // An empty target list counts as one page, so the first source page merges
                      // into target element 1. With 2 source pages and 5 target pages, elements
                      // 1-2 merge from matching source pages. Elements 3-5 take source page 1 as
                      // the model.
                      int numTargetPages = Math.max(1,targetProp.size());
                      // first copy the pages present in both source and target lists
                      int i;
                      for (i=1; i<=numSourcePages && i<=numTargetPages; i++) {
                        ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)targetProp.getPageValue(i);
                        embedTargetPage.putAll(sourceProp.getPageValue(i), strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                      }
                      // remaining target pages take the first source page as model
                      ClipboardPage embedSourcePage = sourceProp.getPageValue(1);
                      for ( ; i<=numTargetPages; i++) {
                        ClipboardPageImpl embedTargetPage = (ClipboardPageImpl)targetProp.getPageValue(i);
                        embedTargetPage.putAll(embedSourcePage, strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                      }
                    }
                  } else { // copy page by page.
                    // Each source element merges into the target element at the same 1-based
                    // index.
                    for (int i=1; i<=sourceProp.size(); i++) {
                      ClipboardPage embedSourcePage = sourceProp.getPageValue(i);
                      ClipboardPageBase embedTargetPage = (ClipboardPageBase)targetProp.getPageValue(i);
                      embedTargetPage.putAll(embedSourcePage, strategy, aAvoidChangeTracking, aTopLevelDestinationPage, true, referencePropertyDuplicator);
                    }
                  }
                }
                // treating lists of primitive and value property same way
                else if ( mode == 'l' || mode == 'g') {
                  if(mergeOption == MergeStrategy.PUTALL_OPERATION.MODEL) {
                    int numSourcePages = sourceProp.size();
                    // For value lists and value groups, MODEL copies the whole source only when
                    // the target is empty; otherwise the target is left unchanged.
                    if (numSourcePages >= 1 && targetProp.size() == 0) { // merge by model is possible only if target list is empty
                      putEntry = true;
                    }
                  } else if (mergeOption == MergeStrategy.PUTALL_OPERATION.MERGE) {
                    if(mode == 'l') {
                      copyIndividualEntriesFromListProperty(sourceProp, targetProp);
                    } else if(mode == 'g') {
                      copyIndividualEntriesFromGroupProperty(sourceProp, targetProp);
                      }
                  }
                }
                else if (mergeOption == MergeStrategy.PUTALL_OPERATION.MERGE) {
                  // MERGE writes value-list and value-group entries one by one. Other modes are
                  // replaced whole.
                  if (mode == 'o') {
                    copyIndividualEntriesFromListProperty(sourceProp, targetProp);
                  } else if (mode == 'O') {
                    copyIndividualEntriesFromGroupProperty(sourceProp, targetProp);
                  } else {
                    putEntry = true;
                  }
                } // end putEntry checks on target MODE
              }
            }
          }

          if (putEntry) {
            Object value = sourceEntry.getValue();

            // Virtual properties are resolved into real properties before copying. Plain values
            // from a non-page map are stored by type, and pages are stored as copies.
            if (value instanceof VirtualClipboardPropertyImpl) {
              ClipboardPropertyBase sourceProp = ((VirtualClipboardPropertyImpl)value).getClipboardPropertyImpl(this, aAvoidChangeTracking);
              copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
                  referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);

            } else if (value instanceof ClipboardProperty) {
              ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI)value;
              copyNonAutoPopulateProperties(sourceProp, aAvoidChangeTracking, aTopLevelDestinationPage,
                  referencePropertyDuplicator, aProspectiveParent, autoPopulateDuplicator);

            } else if (value instanceof String) {

              putString(sourceReference, (String) sourceEntry.getValue());

            } else if (value instanceof ClipboardPage) {

              putPage(sourceReference, ((ClipboardPage)value).copy());

            } else {
              putObject(sourceReference, sourceEntry.getValue());
            }
            putEntry = false;
          }
        }
        // Deferred association copies run only after all other entries are in place.
        autoPopulateDuplicator.execute();
      }
    }

    if (aSource instanceof ClipboardPage) {
      ((ClipboardPageAPI)aSource).considerVLCopyAlert(null,aProspectiveParent);
    }
    if (!gUseB22400 && ! sourceIsSpecialJavaPage)
      copyJavaObjectWrapper(aSource);

    // After the copy, the subscripts are reset to this page's own position instead of the
    // source's. Without a grandparent, they are overwritten only if already present. Under a
    // group, pxSubscript is always set.
    ClipboardProperty parentProp = getParentProperty();
    if (parentProp != null) {
      ClipboardPropertyAPI grandparentProp = (ClipboardPropertyAPI)parentProp.getParentProperty();
      if (grandparentProp == null) {
        if (containsKey("pxSubscript", true))
          putString("pxSubscript", parentProp.getName());
        if (gAutoListSubscript && containsKey("pxListSubscript", true) && parentProp.isListElement() && ! parentProp.hasReference())
          putString("pxListSubscript", Integer.toString(parentProp.indexOf()));

      } else {
        if (grandparentProp.checkMode() == 'G' )
          putString("pxSubscript", parentProp.getName());
        else if (gAutoListSubscript  && grandparentProp.checkMode() == 'L' && parentProp.isListElement() && ! parentProp.hasReference())
          putString("pxListSubscript", Integer.toString(parentProp.indexOf()));
      }
    }

  }


  /**
   * Association properties are queued for the deferred copier when it is active. All others are
   * copied immediately.
   */
  private void copyNonAutoPopulateProperties(ClipboardPropertyAPI sourceProp, boolean avoidChangeTracking,
      ClipboardPageBase topLevelDestinationPage, ReferencePropertyDuplicator referencePropertyDuplicator,
      ClipboardObject prospectiveParent, AutoPopulateDuplicator autoPopulateDuplicator) {
    if(autoPopulateDuplicator instanceof AutoPopulateDuplicatorImpl
        && sourceProp.isDefinedAsAssociation()) {
      autoPopulateDuplicator.addCopyOperation(this, sourceProp, avoidChangeTracking,
          topLevelDestinationPage,referencePropertyDuplicator, prospectiveParent);
    } else {
      putCopy(sourceProp, avoidChangeTracking, topLevelDestinationPage, referencePropertyDuplicator, prospectiveParent);
    }
  }


  private void expandIfPropertyIsUnknown(ClipboardPropertyAPI prop) {
    // expand properties whose mode is not yet known, so that their mode can be compared
    char mode = prop.checkMode();
    // Unknown modes are resolved by expanding the property stream, so the mode comparison below
    // uses the real mode.
    if (mode == '?' || mode == 'u' || mode == 'U')  {
      prop.expandStream(true);
      if (oLog.isDebugEnabled())
        oLog.debug("Property "+prop.getName()+" on page "+getName()+" had mode "+PropertyInfoBase.getModeName(mode)+".  Mode is now: "+PropertyInfoBase.getModeName(prop.checkMode()));
    }
  }


  private boolean arePropertiesCompatibleForMerge(ClipboardPropertyAPI sourceProp, ClipboardPropertyImpl targetProp) {
    expandIfPropertyIsUnknown(sourceProp);
    boolean isCompatible = false;
    if (sourceProp.checkMode() == targetProp.checkMode()) {
      isCompatible = true;
    } else if (sourceProp.checkMode() == 'S'
        && (targetProp.checkMode() == 'G' || targetProp.checkMode() == 'g')) {
      isCompatible = true;
      oLog.warn("Found properties with different modes in source and target pages. "
          + "Trying our luck in merging them");
    } else {
      if (oLog.isDebugEnabled()) {
        oLog.debug(
            "Source property " + sourceProp.getName() + " of mode " + sourceProp.checkMode()
                + " is NOT mergeCompatible with target property "+
                targetProp.getName() + " of mode " + targetProp.checkMode());
      }
    }
    return isCompatible;
  }


  private void copyIndividualEntriesFromListProperty(ClipboardProperty aSourceProp, ClipboardProperty aTargetProp) {
    // List indexes are 1-based. Each source entry overwrites the target entry at the same index.
    for (int index = 1; index <= aSourceProp.size(); index++) {
      ClipboardProperty srcProp = aSourceProp.getPropertyValue(index);
      ClipboardProperty targetProp = aTargetProp.getPropertyValue(index);
      targetProp.setValue(srcProp);
    }
  }


  private void copyIndividualEntriesFromGroupProperty(ClipboardProperty aSourceProp, ClipboardProperty aTargetProp) {
    Iterator sourcePropIter = aSourceProp.iterator();
    while(sourcePropIter.hasNext()) {
      ClipboardProperty srcProp = (ClipboardProperty) sourcePropIter.next();
      // Each source group entry overwrites the target entry of the same name.
      ClipboardProperty targetProp = aTargetProp.getPropertyValue(srcProp.getName());
      targetProp.setValue(srcProp);
    }
  }


    /**
     * Copies the content of aSource into this page through its attached Java object wrapper, if any.
     *
     * @return true if the wrapper performed the copy
     */
    private boolean copiedWithWrapper(Map aSource, ReferencePropertyDuplicator referencePropertyDuplicator) {
        // aSource must be a ClipboardPage; any other Map fails the cast.
        PRObjectWrapper wrapper = ((ClipboardPage) aSource).getAttachedJavaObject(false);
        boolean copiedInJava = false;
        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
            PRThread thread = getThread();
            PublicAPI tools = null;
            boolean isExecutableCreated = false;
            try {
                if (thread != null) {
                    tools = thread.getPublicAPI();
                    if (tools == null) {
                        // When the thread has no PublicAPI, one is created here and must be popped
                        // in the finally block. Only an instance created here is popped.
                        tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                        isExecutableCreated = true;
                    }
                }
                // A PropertyDataPageWrapper also receives the duplicator. Any other extended
                // wrapper uses the three-argument prPutAll.
                copiedInJava = wrapper instanceof PropertyDataPageWrapper ?
                        ((PropertyDataPageWrapper) wrapper).prPutAll(tools, (ClipboardPage) aSource, this, referencePropertyDuplicator) :
                        ((PRObjectWrapperExtended) wrapper).prPutAll(tools, (ClipboardPage) aSource, this);
            }
            finally {
                // Pops only the executable this method created, never one the thread already
                // owned.
                if (isExecutableCreated && tools != null) {
                    ((IExecutable)tools).pop();
                }
            }
        }
        // Returns false when there is no PRObjectWrapperExtended attached, so the caller must copy
        // the content itself.
        return copiedInJava;
    }


    /**
     * Copy the Java Object wrapper attached to aSource and attach the copy to this page.
     * If the parent page embeds a Java class or is a special Java page, the copy is also
     * set on the parent page's wrapper.
     */
    private void copyJavaObjectWrapper(Map aSource) {
        if (aSource instanceof ClipboardPageBase) {
            PRObjectWrapper wrapper = ((ClipboardPageBase) aSource).getAttachedJavaObject(false);
            if (wrapper != null) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("copying attached Java object from " + ((ClipboardPageAPI) aSource).getReference() + " to " + getReference());
                }
                PRObjectWrapper wrapperCopy = null;
                try {
                    // this could return null
                    wrapperCopy = wrapper.prCopy();
                } catch (PRRuntimeException ex) {
                    // Runtime exceptions from the engine are rethrown unchanged so they are not
                    // wrapped twice.
                    throw ex;
                } catch (Exception ex) {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prCopy() for Java object attached to " + ((ClipboardPageBase) aSource).getReference() + ".  Message: " + ex.getMessage(), ex);
                }
                // A null copy attaches nothing and leaves the parent's wrapper untouched.
                if (wrapperCopy != null) {
                    ClipboardPageBase parentPage = (ClipboardPageBase) getParentPage();
                    if (    parentPage != null &&
                            (parentPage.extendsEmbedJavaClass() || parentPage.isSpecialJavaPage()) ) {

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("setting object in Java Page " + getReference());
                        }

                        boolean isExecutableCreated = false;
                        PublicAPI tools = null;

                        try {
                            PRThread thread = getThread();
                            if (thread != null) {
                                tools = thread.getPublicAPI();
                                if (tools == null) {
                                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                                    isExecutableCreated = true;
                                }
                            }
                            PRObjectWrapper parentWrapper = parentPage.getAttachedJavaObject();

                            // Within this branch the parent property is assumed non-null whenever
                            // a parent page exists.
                            if(getParentProperty().isListElement()) {
                            	int index = getParentProperty().indexOf();
                            	String listName = getParentProperty().getParentProperty().getName();
                            	// The wrapper gets a position one lower than indexOf(), so the
                            	// third list element (indexOf() 3) is set at 2. The list name
                            	// comes from the property that owns the element.
                            	parentWrapper.prSet(tools, getParentProperty(), listName, index-1, wrapperCopy);
                            }
                            else
                            	parentWrapper.prSet(tools, getParentProperty(), getParentProperty().getName(), wrapperCopy);
                        } catch (PRRuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
                        } finally {
                            if (isExecutableCreated && tools != null) {
                                ((IExecutable) tools).pop();
                            }
                        }

                    }
                    // The copy is attached only after the parent wrapper accepted it; if prSet
                    // fails, nothing is attached.
                    attachJavaObject(wrapperCopy);
                }
            }
        }
    }

    
    /**
     * Copies aSourceProp onto this page under the source property's name, with auto-population and
     * owning-thread resolution suppressed for the duration of the copy.
     */
    void putCopy(ClipboardPropertyAPI aSourceProp, boolean aAvoidChangeTracking,
            ClipboardPageBase aTopLevelDestinationPage,ReferencePropertyDuplicator referencePropertyDuplicator,
            ClipboardObject aProspectiveParent) {
        ClipboardPropertyImpl copyProp = null;
        String propName = aSourceProp.getName();
        
    	copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, aSourceProp, '?');
    	// A property with an empty name on a Group page is stored under the name "none".
    	if (propName.length() == 0 && isGroup()) {
        	propName = "none";
    	}
        /*
         * Disable auto population of the destination page and skip owning thread
         * resolution while the property is copied.
         */
        boolean originalAutoPopulateState = false;
        boolean skipOwningThreadResolution = false;
        IPRThread thread = (IPRThread)ThreadContainer.get();
        try {
        if (thread != null) {
        	originalAutoPopulateState = thread.getDisableAutoPopulate();
        	skipOwningThreadResolution = thread.shouldSkipOwningThreadResolution();
        	// Auto-population is switched off only if it was not already off, and the finally
        	// block restores it only in that case. Skip-owning-thread resolution is always forced
        	// on and always restored to the saved value.
        	if(!originalAutoPopulateState) {
        		thread.setDisableAutoPopulate(true);
        	}
        	thread.setSkipOwningThreadResolution(true);
        }
    	if (aAvoidChangeTracking) {
    		copyProp.mimic(aSourceProp, true, this, aTopLevelDestinationPage,true,true,referencePropertyDuplicator, aProspectiveParent);
    		// set the reference info of the property to null while it is being put on this page
    		ReferencePropertyLink.I restoreRef = null;
    		// Reference information is cleared while the copy is put on this page and restored in
    		// the finally block, even if put() throws, so the copy keeps its reference definition
    		// afterwards.
    		if (copyProp.isReferenceFlag()) {
    			restoreRef = copyProp.getmReferenceInformation();
    			copyProp.setmReferenceInformation(null);
    			copyProp.setmIsDefinedAsReference('n');
    		}
    		try {
    			put(true, propName,copyProp, false, false, true, true, true);
    		}
    		finally {
    			if (restoreRef != null) {
    				copyProp.setmReferenceInformation(restoreRef);
    				copyProp.setmIsDefinedAsReference('y');
    			}
    		}
    	} else {
	        // put prop in thru uncommitted way and then really set its content
        	put(true, propName, copyProp, true, false, true, false, false);
    		copyProp.mimic(aSourceProp, false, null, null,true,false,referencePropertyDuplicator, aProspectiveParent);
    	}
        } finally {
        	if(thread != null) {
            	thread.setSkipOwningThreadResolution(skipOwningThreadResolution);
        		if(!originalAutoPopulateState) {
                	thread.setDisableAutoPopulate(originalAutoPopulateState);
        		}
        	}
        }
    }


    /**
     * Remove the property referenced by aReference, tracking the change.
     *
     * @param aReference property reference; must be a String
     */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object remove(Object aReference) {
		// Only String references are accepted. The removal is tracked and respects both protection
		// and read-only status.
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference",
					getClass().getName(), "remove(Object)",
					"must be a String.  page: " + getReference());
		}
		return removeOverride((String)aReference,false,true,false);
	}


    /**
     * Remove property with the indicated name (aReference).
     *
     * @param aReference    the name of the property to be removed
     * @param aOverrideProtection if true, this will succeed even if property is protected,
     *                            if false, this will fail if property is marked protected.
     * @param aTrackChange        true if a change is tracked
     * @param aBypassReadOnly     true to remove even from a read-only page
     */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object removeOverride(String aReference, boolean aOverrideProtection,
			boolean aTrackChange, boolean aBypassReadOnly) {
        ClipboardPropertyImpl prop = null;

        // A null or empty reference is rejected before any lookup.
        if (aReference == null || aReference.length() == 0) {
            throw new InvalidParameterException("aReference", getClass().getName(),
                    "remove(String, boolean, boolean, boolean)", "cannot be empty or null.  page: " + getReference());
        }
        // References that are not atomic names are resolved and removed through the property reference
        else if (!PropertyReferenceImpl.isAtomicName(aReference)) {
        	// A non-atomic reference, such as a path, is resolved and removed through the property
        	// reference instead of this page's content map.
        	PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
        	ref.remove(this);
        }
        else {
	        aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
	        // The tracked path runs when a change must be recorded, protection must be checked, or
	        // the page is synchronized. Otherwise the faster untracked branch removes the entry
	        // directly.
	        if (aTrackChange || !aOverrideProtection || isSynchronized()) {
	        	List<ReferenceAndContext> ref = null;
	        	// The property is expanded and its references captured before removal, because
	        	// resetReferenceInformation() below clears them and the deletion tracking needs
	        	// them.
	        	prop = (ClipboardPropertyImpl)expand(aReference);
	        	if (prop != null) {
					// These checks throw only when the property exists; removing an absent name
					// from a synchronized or protected context falls through without error.
					if (isSynchronized()) {
		                throw new UnmodifiablePropertyException(this.getReference(),getClass().getName(),
						"remove(String, boolean, boolean, boolean)","property on sychronized page cannot be removed");
	                }
                    if (!aOverrideProtection && prop.hasAccessReserved()) { // Cannot remove reserved properties
                        throw new UnmodifiablePropertyException(this.getReference(),getClass().getName(),
                                                "remove(String, boolean, boolean, boolean)","property is reserved");
                    }
					if (!aOverrideProtection && prop.hasAttrProtected()) { // Cannot remove protected properties
		                throw new UnmodifiablePropertyException(this.getReference(), getClass().getName(), "removeFromReadOnly(String, boolean)",
		                        "property is protected");
	                }
					if (aTrackChange) {
						ref = prop.getAllReferences();
					}
					else if ((isGroup()||isPageList()) && PREngineProvider.getSession().maybeTrackChangeForAjaxDrift(this)) {
						// Keep the full references of a property removed from a Group page
						// or Page List so the deletion can be relayed to the client.
						ref = prop.getAllReferences();
					}
	        	}

	            prop = (ClipboardPropertyImpl)mContent.remove(aReference);
	            if (prop != null) {
	            	// The property is taken out first so its existence can be checked; on a
	            	// read-only page it is put back under the same name before ReadOnlyException
	            	// is thrown, leaving the content unchanged.
	            	if (!aBypassReadOnly && isReadOnly()) {
	            		mContent.put(aReference, prop);
		    			throw new ReadOnlyException(getReference(), getClass().getName(), "remove(String, boolean, boolean, boolean)");
		    		}
	            	// On a Group page, change tracking is attributed to the parent page rather
	            	// than to the group itself.
	            	ClipboardPage parentPage = this;
	            	if (isGroup()) {
	            		parentPage = getParentPage();
	            	}
		    		prop.resetReferenceInformation();
		    		mContent.remove(aReference);
	            	if (aTrackChange) {
	            		prop.trackDeletion(ref, parentPage, getParentProperty());
	            	}
		    		prop.trackChangesForStorageStream(parentPage, true);
	            	prop.trackAddOrDeleteForAJAXStreams(ref, getParentPage(), getParentProperty());
		    		prop.setParent(null);
	            }
	            // Wrapper removal runs whether or not the property was found in mContent.
	            removeFromWrapper(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
	        } else {
	        	// Untracked removal with protection overridden on a page that is not synchronized
            	prop = (ClipboardPropertyImpl)mContent.remove(aReference);
            	if (prop != null) {
            		ClipboardPage parentPage = this;
            		if (isGroup()) {
            			parentPage = getParentPage();
            		}
            		prop.resetReferenceInformation();
            		prop.trackChangesForStorageStream(parentPage, true);
            		prop.setParent(null);
            		prop.setTopLevelPageCache(null);
            	}
            	else {
            		// A name not found in mContent may still exist only in the page's stream form,
            		// so it is removed there instead.
            		removeFromStream(aReference);
            	}
            	removeFromWrapper(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
	        }
        }
        // Always returns null, not the removed property.
        return null;
    }


    /**
     * This is a common private method used by removeOverride to remove a property from the wrapper associated
     * to this page after removal from the content list.
     * @param aReference - The property to be removed
     * @param aOverrideProtection - Override protection flag
     * @param aTrackChange - Change tracking flag
     * @param aBypassReadOnly - Read only flag
     */
	private void removeFromWrapper(String aReference,
			boolean aOverrideProtection, boolean aTrackChange,
			boolean aBypassReadOnly) {
		/**
         * Handling for Embed Java Objects
         */
        if (isSpecialJavaPage()) {
        	// Only embedded-Java pages with an extended wrapper are updated. On a Group page, the
        	// group's name is passed as well.
        	PRObjectWrapper wrapper = getAttachedJavaObject();
            if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
        		if (oLog.isDebugEnabled()) {
                    oLog.debug("Removing property from wrapper " + getReference());
                }
        		PRThread thread = getThread();
    			PublicAPI tools = null;
    			boolean isExecutableCreated = false;
    			try {
					if (thread != null) {
						tools = thread.getPublicAPI();
						if (tools == null) {
							tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
							isExecutableCreated = true;
						}
					}
					ClipboardProperty parent = getParentProperty();
					if (parent != null) {
    					parent.getMode();
    				}
                    if (isGroup())
                        ((PRObjectWrapperExtended) wrapper).prRemove(tools, this, getName(), aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
                    else
                    	((PRObjectWrapperExtended) wrapper).prRemove(tools, this, aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
    			} catch (Exception ex) {
	                // Every exception from the wrapper, including runtime ones, is wrapped here.
	                throw new PRRuntimeException("exception caught during invocation of PRObjectWrapperExtended.prRemove() for Property " + getName() + ".  Message: " + ex.getMessage(), ex);
	            }
                finally {
                    if (isExecutableCreated && tools != null) 
                        ((IExecutable)tools).pop();
                }
        	}
        }
	}


    /**
     * Detach this page from its parent.
     */
    @Override
    void removeExpandedPage() {
    	setParent(null);
	}

    

    // start page messages

    /**
     * @see ClipboardPage
     *
     * @param aMsgDescr String message description
     * @return boolean indication
     */
    @Override
    public boolean addMessage(String aMsgDescr)
    {
        return addMessage(aMsgDescr, false);
    }

    
    /**
     * Add a page message and bypass the read-only check (if aBypassReadOnly is true).
     * 
     * @param aMsgDescr
     * @param aBypassReadOnly
     * @return true
     */
    boolean addMessage(String aMsgDescr, boolean aBypassReadOnly)
    {
        return addMessage(aMsgDescr,null,aBypassReadOnly);
    }


    /**
     * @see ClipboardPage
     *
     * @param aMsgDescr String message description
     * @param aFieldName String property field name
     * @param aClassName String class of page
     * @return boolean indication
     */
    @Override
    public boolean addMessage (String aMsgDescr, String aFieldName, String aClassName)
    {
        return addMessage(aMsgDescr, aFieldName,false);
    }


    /**
     * @see ClipboardPage
     *
     * @param aSourceID String message source id
     * @param aMsgDescr String message description
     * @param aPropName String property name
     * @param aClassName String class name
     * @return boolean indication
     */
    @Override
    public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName)
    {
        return addMessage(aSourceID, aMsgDescr, aPropName,false,null);
    }


    /**
     * Add message got the field name regardless of the read-only check or not. 
     * 
     * @param aMsgDescr
     * @param aPropName
     * @param aBypassReadOnly
     * @return  true
     */
    boolean addMessage(String aMsgDescr, String aPropName, boolean aBypassReadOnly)
    {
        return addMessage(null,aMsgDescr,aPropName,aBypassReadOnly,null);
    }


    /**
     * Add a page message with a key.
     *
     * @param aMsgDescr String message description
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    @Override
    public boolean addMessageWithKey(String aMsgDescr,
                                     String aPzInsKey)
    {
        return addMessage(null, aMsgDescr, null,false,aPzInsKey);
    }


    /**
     * Add a page message with a key.
     *
     * @param aMsgDescr String message description
     * @param aFieldName String property field name
     * @param aClassName String class name
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aFieldName,
            String aClassName, String aPzInsKey) {
    	return addMessage(null, aMsgDescr, aFieldName, false, aPzInsKey);
    }

    
    /**
     * Add a page message with a source id and a key.
     * 
     * @param aSourceID - the source id of the message
     * @param aMsgDescr - the message description
     * @param aFieldName - The property to which the message should be associated
     * @param aPzInsKey - the key appended to the message
     * @return Added Status
     */
    @Override
    public boolean addLocalizedMessageWithKey(
            String aSourceID, String aMsgDescr, String aFieldName, String aPzInsKey) {
        return addMessage(aSourceID, aMsgDescr, aFieldName, false, aPzInsKey);
    }

    
    /**
     * @see ClipboardPage
     *
     * @param aSourceID String message source id
     * @param aMsgDescr String message description
     * @param aPropName String property name
     * @param aBypassReadOnly boolean indication to bypass the read-only check
     * @param aPzInsKey String pzInskey of corresponding instance of data transform rule in messages per spec
     * @return boolean indication
     */
    boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, boolean aBypassReadOnly, String aPzInsKey)
    {
        if (aMsgDescr == null)
        {
            throw new InvalidParameterException("aMsgDescr",getClass().getName(), "addMessage(String)", "cannot be null.  page: " + getReference());
        }

        if (getMessages() == null)
        {
            setMessages(new LinkedList());
        }
        StringBuilder msg = StringBuilderFactory.acquire();

        if (aPropName == null || aPropName.length() == 0)
        {
            // A leading "(...)" prefix is replaced with this page's class. For example,
            // "(Old-X)Value missing" on class Data-Y becomes "(Data-Y)Value missing". With no ")"
            // present, indexOf returns -1, the offset becomes 0 and nothing is stripped.
            if(aMsgDescr.startsWith("(") && getClassName() != null)
            {
                int msgStringIdx = aMsgDescr.indexOf(")");
                msgStringIdx = msgStringIdx + 1;
                aMsgDescr = aMsgDescr.substring(msgStringIdx);
                msg.append("(" + getClassName() + ")");
            }
            else
            {
                // If the class name is null, string concatenation produces the prefix "(null)".
                msg.append("(" + getClassName() + ")");
            }


            msg.append(aMsgDescr);
        }
        else
        {
            String className = getClassName();
            // Property messages take the form "\t[Class.prop]descr", for example
            // "\t[Data-Y.Amount]must be positive".
            msg.append("\t[").append(className).append('.').append(aPropName).
            append(']').append(aMsgDescr);
        }

        if( aPzInsKey != null && aPzInsKey.length() > 0 )
        {
        	// A non-empty key is appended after '|', for example "...descr|KEY".
        	msg.append( '|' ).append( aPzInsKey );
        }

        addToMessageList(aSourceID, StringBuilderFactory.exchangeForString(msg));

        StorageStream stream = getPropertyStream();
        // notify source-based stream that page message changed
        if (stream != null) {
            stream.notePageMessageChanged();
        }

        // Any added message marks the page invalid. The method always returns true, even when the
        // text was dropped as a duplicate.
        setValid(false);
        return true;
    }


    /**
     * This method adds message to list of messages by making sure that there is no duplication
     * @param aSourceId
     * @param aMsgDescr
     */
    @Override
    public void addToMessageList(String aSourceId, String aMsgDescr)
    {
        List messages = getMessages();
        if(messages == null)
        {
        	messages = new LinkedList();
            setMessages(messages);
        }

        int size = messages.size();

        for (int i = 0; i < size; i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // Duplicates are detected by description alone, so the same text from a different
            // source id is not added again.
            if (currentDescr[1].equals(aMsgDescr))
            {
                return;
            }
        }

        // add new page message only if not a duplicate
        String[] descr = new String[2];
        descr[0] = aSourceId; descr[1] = aMsgDescr;
        messages.add(descr);
        ClipboardPageAPI topPage = (ClipboardPageAPI)getTopLevelPage();
        // flag the top-level page that a child page holds page messages
        if(topPage != null)
        {
            // The top-level page is flagged only when a message is actually added.
            topPage.setFlagForPageMessagesInChildPages(true);
        }
    }


    /**
     * @param aSourceId    String messageID
     * @return boolean indication
     */
    @Override
    public boolean clearMessage(String aSourceId)
    {
        List messages = getMessages();
        if (messages == null)
        {
            return false;
        }

        int size = messages.size();

        for (int i = 0; i < size; i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // Only the first message with this source id is removed. A null aSourceId never
            // matches.
            if (currentDescr[0] != null && currentDescr[0].equals(aSourceId))
            {
                messages.remove(i);

                StorageStream stream = getPropertyStream();
                // notify source-based stream that page message changed
                if (stream != null) {
                    stream.notePageMessageChanged();
                }

                if (messages.size() == 0)
                {
                    // An emptied message list is replaced with null so getMessages() reports no
                    // messages.
                    setMessages(null);
                }

                return true;
            }
        }

        return false;
    }


    /**
     * @see ClipboardPage#clearMessage
     *
     * @param aSourceIdMustStart starts of ID that should be compared
     * @param aSourceIdDoesntStart array of starts of ID that should not be compared
     * @return boolean indication
     */
    @Override
    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
    {
        List messages = getMessages();
        if (messages == null) {
            return false;
        }

        boolean deletedAtLeastOneMessage = false;
        for (int i = 0; i < messages.size(); i++)
        {
            String[] currentDescr = (String[])messages.get(i);
            // aSourceIdMustStart must be non-null whenever any message has a source id, because
            // startsWith(null) throws NullPointerException.
            if (currentDescr[0] != null && currentDescr[0].startsWith(aSourceIdMustStart))
            {
                boolean matchesAtLeastOne = false;
                // A null exclusion array excludes nothing.
                if (aSourceIdDoesntStart != null)
                {
                    for (int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++)
                    {
                        matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                    }
                }

                if (!matchesAtLeastOne)
                {
                    messages.remove(i);
                    deletedAtLeastOneMessage = true;
                    // Stepping back after removal keeps the next message, which shifted into slot
                    // i, from being skipped.
                    i--;
                }
            }

        }
        if (deletedAtLeastOneMessage)
        {
            StorageStream stream = getPropertyStream();
            // notify source-based stream that page message changed
            if (stream != null) {
                stream.notePageMessageChanged();
            }

            if (messages.size() == 0)
            {
                setMessages(null);
            }
        }

        return deletedAtLeastOneMessage;
    }


    // end PAGE MESSAGE INTERFACE

    /**
     * @see ClipboardPage
     *
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm() throws InvalidStreamError
    {
        boolean force = false;
        ClipboardPage tlp = getTopLevelPage();
        // Encoding is forced when the top-level page's class starts with "Code-".
        if(tlp != null && tlp.getClassName().startsWith("Code-")){
            force = true;
        }

        return StorageStreamCommonImpl.encode(this, 'D',false,force);
    }


    /**
     * @see ClipboardPage
     *
     * @param aIsPassivation not used; the stream is always encoded for passivation
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm(boolean aIsPassivation) throws InvalidStreamError
    {
        ClipboardPageAPI.GetStreamFormParameter parameterObject = new ClipboardPageAPI.GetStreamFormParameter();
        // Passivation is set to true regardless of aIsPassivation.
        parameterObject.mIsPassivation = true;
        return getStreamForm(parameterObject);
    }


    /**
     * Encode this page using the given encode parameters.
     */
    @Override
    public byte[] getStreamForm(PageEncodeParameters aParameterObject) throws InvalidStreamError
    {
        boolean force = false;
        ClipboardPage tlp = getTopLevelPage();
        if(tlp != null && tlp.getClassName().startsWith("Code-")){
            force = true;
        }

        return StorageStreamCommonImpl.encode(this, 'D',false,force, (ClipboardPageAPI.GetStreamFormParameter) aParameterObject);
    }

    /**
     * @see ClipboardPage
     *
     * @param aVersion char code for encoder to use
     * @param aSortProperties boolean TRUE indicates this stream is not to be used
     *      with the assumption that the properties are in original sequence.
     *      FALSE allows for encoding with a property sequence other than the original.
     *
     * @return byte[] stream of data
     * @throws InvalidStreamError on invalid stream
     */
    @Override
    public byte[] getStreamForm(char aVersion, boolean aSortProperties) throws InvalidStreamError
    {
        return StorageStreamCommonImpl.encode(this, aVersion, aSortProperties);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSerializableByDirectStream()
    {
        return true;
    }


    /**
     * Add message to property
     *
     * @param aMsgDescr String message description
     * @param aReference String property reference
     * @return true if aReference was found and message added
     */
    @Override
    public boolean addMessage(String aMsgDescr, String aReference)
    {
        ClipboardProperty prop = null;

        boolean originalState = false;
        PRThread thread = null;
        try {
	        thread = getThread();
	        if (thread != null) {
	        	// Auto-population is disabled so that looking up aReference does not populate the
	        	// page. The finally block always restores the saved state.
	        	originalState = thread.getDisableAutoPopulate();
	        	if(!originalState) {
	        		thread.setDisableAutoPopulate(true);
	        	}
	        }
	        prop = getProperty(aReference);
	        if (prop != null) {
	            prop.addMessage(aMsgDescr);
	            setValid(false);
	        }

	        // Returns false when aReference does not resolve to a property; no message is added
	        // then.
	        return prop != null;
        } finally {
        	if(thread != null) {
        		thread.setDisableAutoPopulate(originalState);
        	}
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearMessages()
    {
    	// A read-only page is left completely unchanged, including its messages, validity and
    	// child-message flag.
    	if (isReadOnlyFlag()) {
    		// messages are not cleared on read-only pages
    		return;
    	}
        setMessages(null);
        if (mActivePropertyStream != null) {
        	try {
				// Messages held in the unexpanded stream are cleared as well as those already on
				// the page.
				mActivePropertyStream.clearMessages(false, this);
			} catch (InvalidStreamError e) {
				throw new PRRuntimeException("invalid stream error while trying to expand page \"" + getReference() + "\": " + e.getMessage());
			}
        }
        if (mContent != null && mContent.size() > 0) {
            PRThread lThread = getThread();
            boolean autoPopulateStatus = lThread != null ? lThread.getDisableAutoPopulate() : false;
            try {
                if (lThread != null) {
                    lThread.setDisableAutoPopulate(true);
                }

                Collection propCollection = mContent.values();
                // The loop iterates over a snapshot array, so clearing property messages cannot
                // disturb the iteration of mContent's values.
                Object[] array = ObjectArrayFactory.acquire(propCollection.size());
                propCollection.toArray(array);
                for (Object element : array) {
                    ClipboardProperty prop = (ClipboardProperty) element;
                    prop.clearMessages();
                }
            } finally {
                if (lThread != null) {
                    lThread.setDisableAutoPopulate(autoPopulateStatus);
                }
            }
        }
        // After clearing, the page is marked valid and the child-page message flag is reset.
        setValid(true); // clearing the messages sets the page valid

        setPageMessagesInChildPagesFlag(false);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearPageMessages(boolean aClearEmbeddedPageMessages)
    {
        boolean originalState = false;
        PRThread thread = null;
        try {
	        thread = getThread();
	        if (thread != null) {
	        	originalState = thread.getDisableAutoPopulate();
	        	if(!originalState) {
	        		thread.setDisableAutoPopulate(true);
	        	}
	        }
	        clearPageMessagesInner(aClearEmbeddedPageMessages);
        } finally {
        	if(thread != null) {
        		// Auto-population is restored to the saved state even if clearing throws.
        		thread.setDisableAutoPopulate(originalState);
        	}
        }
    }


  // Clears page messages from this page and, if requested, from all embedded pages.
  private void clearPageMessagesInner(boolean aClearEmbeddedPageMessages)
  {
    // A read-only page returns at once: nothing is cleared, embedded pages are not visited, and
    // the flag is left as it was.
    if (isReadOnlyFlag()) return;
    List messages = getMessages();
    if (messages != null)
    {
      // Messages are copied to an array first because entries are removed from the list inside the
      // loop.
      Object[] array = ObjectArrayFactory.acquire(messages.size());
      try
      {
        // this block traverses the message list and removes any items where
        // item[0] == null, which indicates a page level message
        messages.toArray(array);
        for (Object element : array)
        {
          String[] currentDescr = (String[]) element;
          // Null slots in the array are skipped. A null first element marks a page-level message;
          // property messages are kept.
          if (currentDescr != null && currentDescr[0] == null)
          {
            // String[] compares by identity, so exactly this entry is removed. The stream is
            // notified once per removed message.
            messages.remove(currentDescr);

            // tell the stream that the page messages changed
            StorageStream stream = getPropertyStream();
            if (stream != null)
            {
              stream.notePageMessageChanged();
            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(array);
      }

      // An emptied list is replaced by null, so other code can treat null as no messages.
      if (messages.size() == 0)
      {
        setMessages(null);
      }
    }

    if (aClearEmbeddedPageMessages)
    { 
      // Expand the page in the event some properties are lazy loaded
      if (mActivePropertyStream != null)
      {
        try
        {
          // Messages held only in the stream are cleared before the expanded properties are
          // visited. A stream failure becomes a runtime exception naming this page.
          mActivePropertyStream.clearMessages(true, this);
        }
        catch (InvalidStreamError e)
        {
          throw new PRRuntimeException("invalid stream error while trying to expand page \"" +
                                          getReference() + "\": " + e.getMessage());
        }
      }
      if (mContent != null && mContent.size() > 0)
      {
        Iterator it = mContent.values().iterator();
        while (it.hasNext())
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl) it.next();
          prop.clearPageMessages(true);
        }
      }
    }
    setPageMessagesInChildPagesFlag(false);
  }


  /**
   * Given a property reference, returns a page for the last element of
   * the reference that has been fully expanded.
   * @param aRemainingReference If a dotted-name, this parameter is set as a side-effect to the portion of the reference
   * that lies after the expanded page.
   */
  private ClipboardPageImpl getDeepestExpandedPage(String aReference, boolean aCountGroupAsPage,
                                                   StringBuilder aRemainingReference)
  {
    // First, check if the property reference refers to an "atomic" property (neither indexed nor dotted).
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (propName != null)
    {
      // aRemainingReference is not touched on this path. Callers detect the result equal to this
      // and use the whole reference instead.
      return this;
    }

    // the reference is complex, get the deepest expanded page within it
    PropertyReferenceImpl ref = PropertyReferencePoolImpl.get(aReference);
    return getDeepestExpandedPage(ref, aCountGroupAsPage, aRemainingReference);
  }

  
  // real work for getDeepestExpandedPage(String,boolean,StringBuilder)
  private ClipboardPageImpl getDeepestExpandedPage(PropertyReferenceImpl ref, boolean aCountGroupAsPage,
                                                   StringBuilder aRemainingReference)
  {
    ClipboardPageImpl curPage = this;
    ReferenceElement curElement = null;
    ClipboardProperty curProperty = null;

    int elementIndex;
    // Element 0 is skipped, and the loop stops before the last element, so the leaf is never
    // resolved here. The result is the deepest page reached that holds the leaf.
    for (elementIndex = 1; !ref.isLastElement(elementIndex); elementIndex++) // loop until last element or non-expanded element
    {
      curElement = ref.getElement(elementIndex);
      curProperty = (ClipboardProperty)curPage.mContent.get(curElement.getName());
      //check if this is a lightweight property
      if(curProperty == null || curProperty.isLightweight())
          break;
      if (curElement.getSubscript().length() == 0)
      {
        if (curProperty.isList())
        {
          throw new InvalidReferenceException(ref.toString(),
              "list property '" + curElement.getName() + "' must have an index");
        }
       
        //Get Page 
        if( ((ClipboardPropertyAPI) curProperty).checkMode() == 's')
        {
          String className = null; 
            PegaThread thread = (IPRThread)ThreadContainer.get();
            String gatewayClass = null;
            Map gatewayMap = null;
            Dictionary dir = null;
            
            if(  thread != null)
              dir = thread.getDictionary();
            if ((curPage != null) )
            {
                className = curPage.getClassName();
            }
            
            if( (dir != null)       && (className != null) && (!"".equals(className)) )
            {
              gatewayClass = dir.getGatewayClass( className, curElement.getName());
              if( (gatewayClass != null) && (!"".equals(gatewayClass)) )
              {
                gatewayMap   = dir.getGatewayPropertyMap( className, curElement.getName());
                gatewayMap = PropertyReferenceImpl.cookGatewayMap( curPage, gatewayMap);
              }

              // Without a gateway class the map stays null, and the property's own page value is
              // used.
              if( gatewayMap != null )
                curPage = (ClipboardPageImpl)thread.getGatewayPage( gatewayClass, gatewayMap);
              else
                curPage = (ClipboardPageImpl)curProperty.getPageValue();

            }
        }
        else
        {
          curPage = (ClipboardPageImpl) curProperty.getPageValue();
        }
      }
      else
      {
        // A subscript on a property that is neither list nor group is only tolerated for modes 'S'
        // and '?'.
        if (!curProperty.isList() && !curProperty.isGroup() && ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'&&((ClipboardPropertyAPI) curProperty).checkMode() != '?')
          // a non-list property has a subscript specified
          throw new InvalidReferenceException(toString(), "non-list property '" + curElement.getName()
              + "' has a subscript");

        // check the index/subscript
        if (!PropertyReferenceUtilities.isIndex(curElement.getSubscript()) && 
        		!PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
        {
            if (!curProperty.isGroup() && ((ClipboardPropertyAPI) curProperty).checkMode() != 'S'&&((ClipboardPropertyAPI) curProperty).checkMode() != '?')
              // the index/subscript is not symbolic or numeric
              throw new InvalidReferenceException(toString(), "invalid index for list property "
                + curElement.getName());

            // subscripting a group: if this group property value is virtual, resolve it to a normal property
            if (curProperty instanceof VirtualClipboardPropertyImpl)
              {
                // A virtual group is swapped for a real property of its parent page before its
                // members are looked up.
                curProperty = ((VirtualClipboardPropertyImpl) curProperty).getClipboardPropertyImpl((ClipboardPageBase)curProperty.getParentPage());
              }
            //Mask Group as Page
            if(((ClipboardPropertyAPI) curProperty).checkMode() == '?')
              ((ClipboardPropertyAPI) curProperty).setMode( 'G' );

            // A group member that is not present stops the walk, rather than creating the member.
            ClipboardProperty groupProp = curProperty.getPageValue().getIfPresent(curElement.getSubscript());
            if (groupProp == null)
              // if the group pointed to by this reference is not expanded at all
              break;
            curPage = (ClipboardPageImpl) groupProp.getPageValue();
        }
        else
        {
            if (!curProperty.isList() && ((ClipboardPropertyAPI)curProperty).checkMode() != '?')
              {
                throw new InvalidReferenceException(toString(), "invalid subscript for non-list property "
                    + curElement.getName());
              }
        	// Modes 'l', 'o' and 'y' hold values, not pages, so nothing can follow their
        	// subscript.
        	if(((ClipboardPropertyAPI)curProperty).checkMode() == 'l' || ((ClipboardPropertyAPI)curProperty).checkMode() == 'o' || ((ClipboardPropertyAPI)curProperty).checkMode() =='y')
        	{
        		 throw new InvalidReferenceException(ref.toString(), "Non-Page List property '"
                             + curElement.getName() + "'cannot be further dereferenced");
        	}
                ClipboardPage page = null;
        
                if (PropertyReferenceUtilities.isSymbolic(curElement.getSubscript()))
                {
                  // This walk only reads, so <last> is the only symbolic subscript accepted; any
                  // other symbolic subscript throws.
                  if (!curElement.getSubscript().equalsIgnoreCase("<last>"))
                  {
                    throw new InvalidReferenceException(ref.toString(), "invalid symbolic "
                        + curElement.getSubscript() + " subscript for property " + curElement.getName()
                        + " during read only operation");
                  }
                  if (curProperty.size() > 0)
                  {
                    // <last> resolves to index size(), so list indexes are 1-based: with 3
                    // entries, <last> reads entry 3. An empty list stops the walk at the page
                    // holding it.
                    page = curProperty.getPageValue(curProperty.size());
                  }
                  else
                  {
                    break;
                  }
                }
                else if (PropertyReferenceImpl.stringToIndex(curElement.getSubscript()) > curProperty.size())
                {
                  // if any of the property values are not expanded, return the page contining the list
                  break;
                }
                else
                {
                  page = curProperty.getPageValue(PropertyReferenceImpl.stringToIndex(curElement.getSubscript()));
                }
                // The wrapper is unwrapped so the cast to ClipboardPageImpl holds.
                if (page instanceof VirtualClipboardPageImplWrapper)
                  page = ((VirtualClipboardPageImplWrapper) page).getPageValue();
                curPage = (ClipboardPageImpl) page;
        }
      }
    }
    
    aRemainingReference.setLength(0);
    // Only when the walk reached the last element without breaking, and that element has a
    // non-numeric subscript on a 'G' mode property, does the group page become the result. The
    // remaining part is then ".key", e.g. ".g(x)" leaves ".x".
    if (aCountGroupAsPage && ref.isLastElement(elementIndex))
    {
      // countGroupAsPage was requested and the last element in the reference is a group (not an indexed list)
      curElement = ref.getElement(ref.size() - 1);
      String subscript = curElement.getSubscript();
      if (subscript.length() > 0 && !PropertyReferenceUtilities.isIndex(subscript))
      {
        // get the mode of the last element's property on the current page
        char mode = curPage.getMode(curElement.getName());
        if (mode == 'G')
        {
          // the last element is a group, use this as the parent for the property leaf name
          curProperty = (ClipboardProperty) curPage.mContent.get(curElement.getName());
          if (curProperty != null)
          {
            curPage = (ClipboardPageImpl) curProperty.getPageValue();
            aRemainingReference.append('.').append(curElement.getSubscript());
          }
        }
      }
    }

    // When nothing beyond this page was resolved, aRemainingReference is left empty. Callers test
    // for this and fall back to the full reference.
    if (curPage == this)
    {
      return curPage;
    }
    else
    {
      // return the rest of the reference after the expanded page
      if (aRemainingReference.length() == 0)
        ref.toString(aRemainingReference, elementIndex);
      return curPage;
    }
  }



  /**
   * (Internal) Returns the class of a non-atomic property reference.
   * Don't provide values and subscripts in your property reference.
   */
  @Override
  String getClassName(String aReference)
  {
    // An empty reference asks for this page's own class.
    if (aReference.length() == 0)
    {
      // aReference could be zero length when "this page" is a property page, and clients are fetching
      // schema information about its enclosing Page
      return getClassName();
    }
    // The pooled builder must go back on every path: it is released or exchanged for its string,
    // never both.
    StringBuilder remainingReference = StringBuilderFactory.acquire(256);
    ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
    String remainingRef = "";
    if (deepestExpandedPage == this)
    {
      // nothing beyond this page was expanded
      remainingRef = aReference;
      StringBuilderFactory.release(remainingReference);
    }
    else
      remainingRef = StringBuilderFactory.exchangeForString(remainingReference);

    if (remainingRef.length() == 0)
    {
      // the full reference was expanded to make the result page
      return deepestExpandedPage.getClassName();
    }
    else
    {
      // the reference is still a dotted reference
      if (deepestExpandedPage.mActivePropertyStream == null)
      {
        // the deepest expanded page is not a stream, so get the class from the dictionary
          Dictionary dict = getDictionary();
          if(dict != null )
            return dict.getClassName(deepestExpandedPage.getClassName(), remainingRef);
          else
          {
            // no dictionary available
            return "";
          }
      }
      else if (deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
      {
        // the active property stream can resolve the dotted reference itself
        return deepestExpandedPage.mActivePropertyStream.getClassName(deepestExpandedPage.getClassName(), remainingRef);
      }
      else
      {
        // Otherwise the remaining reference is expanded into a page, just to read its class.
        return ((ClipboardPageImpl) deepestExpandedPage.getPage(remainingRef)).getClassName();
      }
    }
  }



  /**
   * (Internal) Returns the PropertyInfo object for the given property reference.  This method is
   * a short-cut to be used internally or by a few clients that really know what they are doing.
   * <BR>NOTE:  The returned PropertyInfo MUST NOT be changed as it is possible that the
   * object could be shared by other clients.
   */
  ImmutablePropertyInfo getPropertyInfo(String aReference)
  {
    // Null or blank references are rejected here, unlike getClassName(String), which accepts "".
    if (aReference == null || aReference.length() == 0)
    {
      throw new InvalidParameterException("aReference", getClass().getName(), "getPropertyInfo(String)",
                                             "cannot be null or blank");
    }

    StringBuilder remainingReference = StringBuilderFactory.acquire(256);
    ClipboardPageImpl deepestExpandedPage = getDeepestExpandedPage(aReference, false, remainingReference);
    String remainingRef = "";
    if (deepestExpandedPage == this)
    {
        // nothing beyond this page was expanded
      remainingRef = aReference;
      StringBuilderFactory.release(remainingReference);
    }
    else
      remainingRef = StringBuilderFactory.exchangeForString(remainingReference);

    // The search starts at 1 so a leading dot is ignored: ".a" counts as one level, ".a.b" as
    // dotted.
    if (remainingRef.indexOf('.', 1) < 0) // leading . is ok
    {
      // one level of remaining reference left
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl) deepestExpandedPage.getIfPresent(remainingRef);
      // A property already on the page supplies its own info before the dictionary is asked.
      if (prop != null)
      {
        return prop.getPropertyInfo();
      }
      else
      {
        return getDictionary().getImmutablePropertyInfo(deepestExpandedPage.getClassName(), remainingRef);
      }
    }
    else
    {
      // the reference is still a dotted reference
      if (deepestExpandedPage.mActivePropertyStream == null)
      { // has no stream
        return getDictionary().getPropertyInfo(deepestExpandedPage.getClassName(), remainingRef);
      }
      else
      {
        String attr = deepestExpandedPage.mActivePropertyStream.getAttribute(deepestExpandedPage
          .getClassName(), remainingRef);
        if (attr != null)
        {
          // The stream attribute is mapped to cached, shared info; null when the stream has no
          // attribute.
          String entryCode = PropertyInfoBase.getEntryCodeFromAttribute(attr);
          return DictionaryCacheImpl.getPropertyInfo(entryCode);
        }
        return null;
      }
    }
  }

  @Override
  public String getClassName() { 
	    // A blank cached class or a special Java page always recomputes the class.
	    if (StringUtils.isBlank(mObjectClass) || isSpecialJavaPage()) {
	      return getClassName(false);
	    }
	    return mObjectClass;
	  }


  public String getClassName(boolean aIfPresent) {
    String aClassName = mObjectClass;// aClassName is a temp versionof mObjectClass used to cache for locals
    boolean valuePresent = false;
    String pxObjClass = getRawString("pxObjClass", aIfPresent);
    // A non-blank pxObjClass that differs from the cached class wins, and counts as a present
    // value for aIfPresent.
    if (!StringUtils.isBlank(pxObjClass) && !aClassName.equals(pxObjClass)) {
      aClassName = pxObjClass;
      valuePresent = true;
    }
    if (aClassName.length() == 0 && useDictionaryLookup())
    {
      // This page has no class at this time.  Check to see if this page is in an embedded page property and get the
      // embedded page class from the owning property.  Even if this page does have a stream, the dictionary can
      // provide this value.
      ClipboardPropertyImpl parent = (ClipboardPropertyImpl) getParentProperty();
      // Group parents are skipped: a group member's class is not taken from the parent's embedded
      // page class.
      if (parent != null && !parent.isGroup())
      {
        aClassName = parent.getPropertyInfo().getEmbeddedPageClass();
        if (aClassName.length() == 0)
        {
          parent.lookupDictionaryDefinition(); // no embedded page class specified in property, use store lookup
          aClassName = parent.getPropertyInfo().getEmbeddedPageClass();
        }

        // A one-character embedded class marks a non-page property, so the page is treated as
        // having no class.
        if (aClassName.length() == 1) // non-page property, use empty class
        {
          aClassName = "";
        }

        if (aClassName.length() > 0)
        {
          mObjectClass = aClassName;
          aClassName = mObjectClass;
          if (!parent.isGroup()) {
            boolean isReadOnly = isReadOnlyFlag();
            // The class is written back as pxObjClass so later calls find it directly. The
            // read-only flag is passed through.
            putStringOverride("pxObjClass", mObjectClass, isReadOnly, true, !isReadOnly, false, false);
          }
        }
      }
    }

    if (!StringUtils.isBlank(aClassName)) {
      setObjectClass(aClassName);
    } else {
      // With aIfPresent, null means no class could be found at all. mObjectClass is then left
      // unchanged.
      if (aIfPresent && !valuePresent) {
        return null;
      }
      setObjectClass("");
    }
    return mObjectClass;
  }


  @Override
  public String getMessages(String aReference)
  {
    boolean originalAutoPopulateState = false;
    boolean skipOwningThreadResolution = false;
    IPRThread thread = null;
    try
    {
      // Auto-populate and owning-thread resolution are switched off so reading messages does not
      // populate data. Both are restored to their earlier values in finally, even if an exception
      // is thrown.
      thread = (IPRThread) getThread();
      if (thread != null)
      {
        originalAutoPopulateState = thread.getDisableAutoPopulate();
        skipOwningThreadResolution = thread.shouldSkipOwningThreadResolution();
        if (!originalAutoPopulateState)
          thread.setDisableAutoPopulate(true);
        thread.setSkipOwningThreadResolution(true);
      }
      return getMessagesInner(aReference);
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalAutoPopulateState);
        thread.setSkipOwningThreadResolution(skipOwningThreadResolution);
      }
    }
  }


  private String getMessagesInner(String aReference)
  {
    if (aReference == null)
    {
      throw new InvalidParameterException("aReference", getClass().getName(), "getMessages(String)",
                                             "cannot be null."+"  page: " + getReference());
    }

    String msgs = null;
    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (propName != null)
    {
      // atomic reference i.e. just a property name
      ClipboardPropertyImpl prop = (ClipboardPropertyImpl)mContent.get(propName);
      if (prop != null)
      {
        msgs = prop.getMessages();
      }
      else if (mActivePropertyStream != null)
      {
        msgs = mActivePropertyStream.getPropertyMessages(propName, true);
      }
    }
    else
    {
      // Trailing spaces are trimmed so they are not parsed as part of the last name.
      aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
      // Complex reference i.e. dotted form, something like a.b.c or .a.b.c (note leading dot) or with indexes
      // Section below takes a complex reference and resolves it to a page.

      PropertyReferenceImpl aRef = PropertyReferencePoolImpl.get(aReference);
      // The top-level page name is cut from the reference, and resolution starts from that page.
      // aRef still holds the full parsed reference.
      int len = aRef.getTopLevelPageName().length();
      if(len > 0)
          aReference = aReference.substring(len, aReference.length());
      ClipboardPageImpl topPageForReference = getTopPageForReference(aReference);
      StringBuilder remainingReference = StringBuilderFactory.acquire(256);

      // true lets a group member act as a page, so messages on ".g(x)" entries are found.
      ClipboardPageImpl deepestExpandedPage = topPageForReference.getDeepestExpandedPage(aRef, true, remainingReference);
      String remainingRef = "";
      if (deepestExpandedPage == topPageForReference)
      {
        // nothing beyond the top page was expanded
        remainingRef = aReference;
        StringBuilderFactory.release(remainingReference);
      }
      else
        remainingRef = StringBuilderFactory.exchangeForString(remainingReference);
      // Now check if the remaining reference is atomic. If it is, go to its page to get the message in its
      // messages member. Or,If not atomic, get the reference from the stream and get the messages.
      propName = PropertyReferenceImpl.getNameIfAtomic(remainingRef);
      if (propName != null)
      {
        // Got a page and the remaining reference is atomic
        msgs = deepestExpandedPage.getMessages(propName);
      }
      else
      {
        // The stream is asked first, and the expanded property is used only when it returns blank.
        if (deepestExpandedPage.mActivePropertyStream != null
            && deepestExpandedPage.mActivePropertyStream.canHandleComplexReferences())
        {
          msgs = deepestExpandedPage.mActivePropertyStream.getPropertyMessages(remainingRef, false);
        }
        if (StringUtils.isBlank(msgs))
        {
          ClipboardPropertyImpl prop = (ClipboardPropertyImpl)deepestExpandedPage.getIfPresent(remainingRef);
          if (prop != null)
          {
            msgs = prop.getMessages();
          }

        }

      }
    }

    // Never null: an empty string means no messages.
    return msgs == null ? "" : msgs;
  }



  @Override
  public String getMessagesObject()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
  }


  @Override
  public int getMessageCountAll()
  {
    boolean originalState = false;
    PRThread thread = null;
    try
    {
      // Auto-populate is off during counting so that counting does not load data; the setting is
      // restored afterwards.
      thread = getThread();
      if (thread != null)
      {
        originalState = thread.getDisableAutoPopulate();
        if (!originalState)
          thread.setDisableAutoPopulate(true);
      }
      return getMessageCountAllInner();
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalState);
      }
    }
  }


  private int getMessageCountAllInner()
  {
    int count = 0;

    List messages = getMessages();
    if (messages != null)
    {
      count = messages.size();
    }

    // Stream-held properties with messages are expanded first so the loop over mContent below sees
    // and counts them.
    if (mActivePropertyStream != null)
    {
      if (mActivePropertyStream instanceof PropertyStream)
      {
        // Loop through all properties and expand those with messages.
        if (((PropertyStream) mActivePropertyStream).mPageProperties.size() > 0)
        {
          Iterator iterator = ((PropertyStream) mActivePropertyStream).mPageProperties.values().iterator();
          while (iterator.hasNext())
          {
            PropertyStream.PropertyStreamElement element = (PropertyStream.PropertyStreamElement) iterator.next();
            try
            {
              if (element.hasMessages())
              {
                expand(element.mName);
              }
            }
            catch (InvalidStreamError e)
            {
              throw new PRRuntimeException("invalid stream error while trying to expand page \"" +
                                              getReference() + "\": " + e.getMessage());
            }
          }
        }
      }
      else if (mActivePropertyStream instanceof DirectStreamContainerV7)
      {
        // Instruct the stream container that we want to expand all properties which have messages.
        try
        {
          ((DirectStreamContainerV7)mActivePropertyStream).expandPropertiesWithMessages(false, this);
        }
        catch (BadStreamDataException e)
        {
          throw new PRRuntimeException("Bad stream encountered while expanding pages with messages", e);
        }
      }
      else if (((DirectStreamContainer) mActivePropertyStream).containsMessages())
      {
        expandAll();
      }
    }

    if (mContent != null && mContent.size() > 0)
    {
      // A snapshot is iterated because nested counting can expand pages while the loop runs.
      Object[] array = null;
      try
      {
        Collection propCollection = mContent.values();
        array = ObjectArrayFactory.acquire(propCollection.size());
        propCollection.toArray(array);

        for (Object element : array)
        {
          ClipboardPropertyAPI prop = (ClipboardPropertyAPI)element;
          count += prop.getMessageCount();
          if (prop.isPage())
          {
            ClipboardPageAPI page = (ClipboardPageAPI) prop.getPageValue();
            count += page.getMessageCountAll();
          }
          else if (prop.isList() && !prop.isLightweight())
          {
            Iterator listIterator = prop.iterator();
            while (listIterator.hasNext())
            {
              ClipboardPropertyAPI listProp = (ClipboardPropertyAPI) listIterator.next();
              count += listProp.getMessageCount();
              if (listProp.isPage())
              {
                ClipboardPageAPI page = (ClipboardPageAPI) listProp.getPageValue();
                count += page.getMessageCountAll();
              }
            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(array);
      }
    }
    return count;
  }



  /**
   * @return the raw message list, source Ids too
   */
  @Override
  public List getMessageListWithSourceIDs()
  {
    return getMessages();
  }


  /**
   * Returns the messages attached to this page as a List of plain text messages (as String objects).
   */
  @Override
  public List getMessageList()
  {
    List messages = getMessages();
    if (messages == null)
    {
      // Null, not an empty list, when the page has no messages.
      return null;
    }
    List newList = new LinkedList();
    int size = messages.size();
    for (int idx = 0; idx < size; idx++)
    {
      // Element 1 of each descriptor is the text; source ids are dropped. A new list is built on
      // every call.
      newList.add(((String[]) messages.get(idx))[1]);
    }
    return newList;
  }


  @Override
  public String getRawMessages()
  {
    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
  }


  /** Returns true if the page has messages. */
  @Override
  public boolean hasMessages(boolean aConsiderPropMessages)
  {
    boolean originalState = false;
    PRThread thread = null;
    try
    {
      thread = getThread();
      if (thread != null)
      {
        originalState = thread.getDisableAutoPopulate();
        if (!originalState)
          thread.setDisableAutoPopulate(true);
      }
      return hasMessagesInner(aConsiderPropMessages);
    }
    finally
    {
      if (thread != null)
      {
        thread.setDisableAutoPopulate(originalState);
      }
    }
  }



    /**
     * Checks cheapest first: the page's own messages, then the stream's, and only then expanded
     * properties. With aConsiderPropMessages false, no property is expanded or visited. A corrupt
     * stream surfaces as PRRuntimeException, not InvalidStreamError.
     */
    private boolean hasMessagesInner(boolean aConsiderPropMessages) {
        // Check the stream directly for messages instead of expanding the whole page.

        // Check page messages
        List messages = getMessages();
        if (messages != null && !messages.isEmpty()) {
            return true;
        }

        if (mActivePropertyStream != null) { // If stream exists, check stream messages only
            try {
                if (mActivePropertyStream.hasMessages()) {
                    return true;
                }
            } catch (InvalidStreamError e) {
                throw new PRRuntimeException("Caught error while checking if stream has messages \"" + getReference() + "\": " + e.getMessage());
            }
        }

        // Check property messages if aConsiderPropMessages is true
        if (aConsiderPropMessages) {
            // expand only the properties of the stream that carry messages
            if (mActivePropertyStream != null) {
                // DirectStreamContainerV7 is tested before DirectStreamContainer. Only the V7 call
                // can report a bad stream.
                if (mActivePropertyStream instanceof DirectStreamContainerV7) {
                        try {
                            ((DirectStreamContainerV7) mActivePropertyStream).expandPropertiesWithMessages(false, this);
                        } catch (BadStreamDataException e) {
                            throw new PRRuntimeException("Bad stream encountered while expanding page with messages", e);
                        }
                }
                else if (mActivePropertyStream instanceof DirectStreamContainer) {
                    ((DirectStreamContainer) mActivePropertyStream).expandPropertiesWithMessages(this);
                }
            }

            if (mContent != null && mContent.size() > 0) {
                // Iterate over a copy of the values, since checking messages may modify the content.
                Collection propCollection = mContent.values();
                // The values are copied into a pooled array so that reading a property can change
                // mContent without disturbing the loop. The array goes back to the pool in
                // finally, even when a check throws or returns early.
                Object[] array = ObjectArrayFactory.acquire(propCollection.size());
                try{
                    propCollection.toArray(array);
                    for(Object element : array){
                        ClipboardPropertyAPI prop = (ClipboardPropertyAPI)element;
                        if(prop.hasMessages()){ return true;}
                        if(prop.isPage()){
                            ClipboardPage page = prop.getPageValue();
                            if(page.hasMessages()){ return true;}
                        }else if(prop.isList()){
                            // Must not expand a lightweight list here
                            if(!prop.isLightweight()){
                                // List elements are checked one level deep here. Pages inside them
                                // recurse through their own hasMessages().
                                Iterator listIterator = prop.iterator();
                                while(listIterator.hasNext()){
                                    ClipboardPropertyAPI listProp = (ClipboardPropertyAPI)listIterator.next();
                                    if(listProp.hasMessages()){ return true;}
                                    if(listProp.isPage()){
                                        ClipboardPage page = listProp.getPageValue();
                                        if(page.hasMessages()){ return true;}
                                    }
                                }
                            }
                        }
                    }
                }finally{
                    ObjectArrayFactory.release(array);
                }
            }
        }

        return false;
    }


    /**
     * {@inheritDoc}
     *
     * Expands page values to check the messages, see hasMessages(false) for a lower cost method.
     *
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#hasMessages()
     */
    @Override
	public boolean hasMessages() {
        return hasMessages(true);
    }



	/**
	 * The page's own flag is set first. A non-recursive call stops there.
	 */
	@Override
	public void setAsSpecialJavaPage(boolean aValue, boolean aRecursively) {
		setBooleanFlag(8192L, aValue);

		if (!aRecursively) {
			return;
		}

		// Auto-populate is disabled during the walk so that reading properties does not populate
		// them. The prior setting is restored in finally, even if expansion throws.
		PRThread aThread = getThread();
		boolean isAutoPopulateDisabled = aThread != null ? aThread.getDisableAutoPopulate() : false;
        try {
			if (aThread != null) {
                aThread.setDisableAutoPopulate(true);
			}
			// create the properties explicitly before walking them
			this.expandAll(true);

			if (mContent != null && mContent.size() > 0) {
                Collection propCollection = mContent.values();
				Object[] array = ObjectArrayFactory.acquire(propCollection.size());
				try{
					propCollection.toArray(array);
					for(Object element : array){
						ClipboardPropertyImpl prop = (ClipboardPropertyImpl)element;

						// Virtual properties are never flagged themselves, and their lists are not
						// walked.
						if (!prop.isVirtualProperty()) {
							prop.setAsSpecialJavaProperty(aValue);
						}

						if(prop.isPage()){
							ClipboardPageAPI page = (ClipboardPageAPI)prop.getPageValue();
							// A child that is already a special Java page is replaced by a plain
							// clipboard copy before recursing.
							if (page.isSpecialJavaPage()) {
								// replace the wrapped page by a plain clipboard copy
								dissolveWrapperToClipboard(page);
							}
							page.setAsSpecialJavaPage(aValue, aRecursively);

						}else if(prop.isList() && !prop.isLightweight() && !prop.isVirtualProperty()){
							Iterator listIterator = prop.iterator();
							while(listIterator.hasNext()){
								ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)listIterator.next();
								if(listProp.isPage()){
									ClipboardPageAPI page = (ClipboardPageAPI)listProp.getPageValue();
									if (page.isSpecialJavaPage()) {
										// replace the wrapped page by a plain clipboard copy
										dissolveWrapperToClipboard(page);
									}
									page.setAsSpecialJavaPage(aValue, aRecursively);
								}else{
									listProp.setAsSpecialJavaProperty(aValue);
								}
							}
						}

					}
				}finally{
					ObjectArrayFactory.release(array);
				}
			}
        }
        finally {
            if (aThread != null) {
                aThread.setDisableAutoPopulate(isAutoPopulateDisabled);
            }
        }
	}


	/**
	 * This does nothing without a thread or a PRObjectWrapperExtended. Otherwise the page's
	 * properties are copied into a new page, which replaces the value of the parent property.
	 */
	private void dissolveWrapperToClipboard(ClipboardPage page) {
		PRObjectWrapper wrapper = page.getAttachedJavaObject();
		PRThread thread = getThread();
		if (thread != null && wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
			ClipboardPropertyAPI parentProperty = (ClipboardPropertyAPI) page.getParentProperty();
			ClipboardPage tempPage = ClipboardPageFactoryImpl.acquire(parentProperty);
			tempPage.putAll(page);
			parentProperty.setValueOverride(tempPage, false, true, true, false);
		}
	}


	/**
     * Checks the mentioned property for messages.
     * Note: Will access the property and cause lazy expansion.
     */
    @Override
	public boolean hasMessages(String aReference){
        // Auto-populate is suppressed only while the property is looked up. The original state is
        // restored in finally. An absent property reports no messages.
        boolean hasMessages = false;
        boolean originalState = false;

        // Auto-population is disabled while the property is looked up.
        PRThread thread = null;

        try{
            thread = getThread();   // may be null

            if ( thread != null ){
                originalState = thread.getDisableAutoPopulate();
                if(! originalState )
                    thread.setDisableAutoPopulate(true);
            }

            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getIfPresent( aReference );
            if (prop != null ) {
                hasMessages = prop.hasMessages();
            }

            return hasMessages;
        }finally{
            if ( thread != null )
                thread.setDisableAutoPopulate(originalState);
        }

    }


    /**
     * Clears messages from property corresponding to reference.
     * @param aReference  The reference we want to look for messages.
     */
    @Override
	public void clearMessages(String aReference){
        // This mirrors hasMessages(String). A missing property is a no-op, and auto-populate is
        // restored even if clearing throws.
        boolean originalState = false;

        PRThread thread = null;
        try{
            thread = getThread();   // may be null

            if( thread != null )
            {
                originalState = thread.getDisableAutoPopulate();
                if(! originalState)//If already true don't have to set again.
                    thread.setDisableAutoPopulate(true);
            }

            ClipboardPropertyAPI p = (ClipboardPropertyAPI) getIfPresent(aReference);
            if( p != null )
                p.clearMessages();
        }finally{
            if ( thread != null )
                thread.setDisableAutoPopulate(originalState);

        }
    }


    /**
     * Clears value from property corresponding to reference.
     * @param aReference  The reference we want to delete value.
     */
    @Override
	public void clearValue(String aReference){
            // A missing property is a no-op.
            ClipboardPropertyAPI p = (ClipboardPropertyAPI) getIfPresent(aReference);
            if( p != null )
                p.clearValue();
        }



    /**
     * Gets the byte array containing the current property stream
     */
    @Override
	public byte[] getActiveStream()
    {
    	// Returns null when the page was not loaded from a stream.
    	if ( mActivePropertyStream != null ){
		return mActivePropertyStream.getByteArray();
		}
    	return null;
    }


    /**
     * Returns a copy of the original stream of mActivePropertyStream.
     * @return StorageStream - copy of the original stream, or null if there is no stream
     */
    @Override
	public StorageStream getOriginalPropertyStream()
    {
        // Returns null when the page was not loaded from a stream.
        if ( mActivePropertyStream == null ){
            return null;
        }
        return mActivePropertyStream.copyOfOriginalStream();
    }


    /**
     * Gets the byte array containing the current property stream
     * @see com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI#getOriginalStream()
     */
    @Override
	public byte[] getOriginalStream()
    {
    	if ( mActivePropertyStream != null ){
    		return mActivePropertyStream.getByteArray();
		}
    	return null;
    }


    /**
     * Gets the current active PropertyStream
     */
    @Override
	public StorageStream getPropertyStream()
    {
        return mActivePropertyStream;
    }


    /**
     * Gets the property reference of this page in context of the larger Clipboard.
     */
    @Override
	public String getReference()
    {
        // An embedded page takes its reference from the parent property. A top-level page uses its
        // own name.
        ClipboardProperty p = getParentProperty();
        if(p!=null) return p.getReference();
        return getName();
    }


    /*
     * Checks if <ClipboardPage> is embedded within property
     */
    @Override
	public boolean isEmbedded(){
        ClipboardObject o = getParent();
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Checks if <ClipboardPage> is group
     */
    @Override
	public boolean isGroup(){
        ClipboardObject o = getParent();
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return propParent.isGroup();
        } else {
            return false;
         }
    }


    /**
     * Checks if <ClipboardPage> is embeded object
     */
    @Override
	public boolean isObjectGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            // Mode codes are case sensitive. 'O' is an object group, 'G' a page group, 'g' a
            // string group, and 'L' a page list.
            return (propParent.checkMode() == 'O');
        }
        return false;
    }


    /**
     * Checks if <ClipboardPage> is embeded page group
     */
    @Override
	public boolean isPageGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'G');
        }
        else {
            return false;
        }
    }


    /**
     * What group mode is the immediate parent property of this page.  '?' is returned if the parent is not a property.
     */
    public char getGroup(){
        // A page whose parent is not a ClipboardPropertyImpl, such as a top-level page, reports
        // '?'.
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode());
        }
        else {
            return '?';
        }
    }


    /**
     * Checks if <ClipboardPage> is embeded page list
     */
    public boolean isPageList(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'L');
        }
        else {
            return false;
        }
    }


    /**
     * Checks if <ClipboardPage> is string group
     */
    @Override
	public boolean isStringGroup(){
        ClipboardObject o = getParent();
        //This will eliminate if property isn't fully embedded
        if ((o != null) && (o instanceof ClipboardPropertyImpl)) {
            ClipboardPropertyImpl propParent = (ClipboardPropertyImpl)o;
            return (propParent.checkMode() == 'g');
        }
        else {
            return false;
        }
    }


    /**
     * Returns the previous read-only state. When nothing changes, that is the current flag.
     * Otherwise it is !aValue. The page change indicator is reset whenever aValue is true, even if
     * the page was already read only. Only properties already in mContent are visited.
     */
    @Override
	public boolean setIsReadOnly( boolean aValue ){

        // Setting the page read only resets the page change indicator.
        if(aValue == true){
            resetPageChangeIndicator();
        }

        if(aValue == isReadOnlyFlag() ){
            return isReadOnlyFlag() ;
        }else{
            setReadOnlyFlag(aValue);
            Iterator iterator = mContent.values().iterator();
            while (iterator.hasNext()) {
                ((ClipboardPropertyImpl)iterator.next()).setIsReadOnly(aValue);
            }
            return !(aValue);
        }
    }


    /**
     * Properties named in exceptedProperties are made writable, whatever aValue is. A null set
     * means no exceptions. The return value is always !aValue.
     */
    @Override
	public boolean setIsReadOnly( boolean aValue, Set<String> exceptedProperties ){

        // Setting the page read only resets the page change indicator.
        if(aValue == true){
            resetPageChangeIndicator();
        }

        Iterator iterator = mContent.values().iterator();
        while (iterator.hasNext()) {
            ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
            if(exceptedProperties != null && exceptedProperties.contains(prop.getName())){
                prop.setIsReadOnly(false);
            }
            else{
            prop.setIsReadOnly(aValue);
            }
        }

         return !(aValue);
    }


    /**
     * Checks to see if the page is read only.
     */
    @Override
	public boolean isReadOnly() {
        return isReadOnlyFlag();
    }


    @Override
	public boolean isValid(){
        return getBooleanFlag(2097152L);
    }


    @Override
	public boolean needsValidation(){
        return getBooleanFlag(1048576L);
    }


    /**
     * -1 clears both flags (invalid), 0 means validation is needed, and 1 means valid. Any other
     * value leaves both flags as they are.
     */
    public void setPageStatus(int pageStatus) {

        switch(pageStatus) {
        case -1: 
            setBooleanFlag(1048576L, false);
            setBooleanFlag(2097152L, false);
            break;
        case 0: 
            setBooleanFlag(1048576L, true);
            setBooleanFlag(2097152L, false);
            break;
        case 1: 
            setBooleanFlag(1048576L, false);
            setBooleanFlag(2097152L, true);
            break;
        }
    }


    /**
     * This reverses setPageStatus. The needs-validation flag is checked first, so it wins if both
     * flags happen to be set.
     */
    @Override
    int getValidity() {
        if (needsValidation()) {
            return 0;
        }

        if (isValid()) {
            return 1;
        }

        return -1;
    }


    /**
     * The stream is notified only when the valid flag actually changes. Invalidating a page that
     * was valid or awaiting validation also invalidates its parent page, unless the parent
     * property has a type-distinct page. The recursion stops at the first ancestor that is already
     * invalid, because that page is neither valid nor pending.
     */
    @Override
	public void setValid(boolean aValid){
        // The stream is told about the change only when the validity flag changes

        if (isValid() ^ aValid) {
            StorageStream stream = getPropertyStream();

            if (stream != null) {
                stream.notePageMessageChanged();
            }
        }

        if (aValid) {
            setPageStatus(1);
        } else if (isValid() || needsValidation()) {
            ClipboardProperty parentProp = getParentProperty();
            if ((parentProp != null) && (parentProp instanceof ClipboardPropertyBase) && (!((ClipboardPropertyBase)parentProp).getPropertyInfo().hasTypeDistinctPage())) {
                // An invalid embedded page also invalidates its parent page.
                ClipboardPageImpl parentPage = (ClipboardPageImpl) parentProp.getParentPage();
                if (parentPage != null) {
                    parentPage.setValid(false);
                }
            }
            // The parent is invalidated before this page's own status drops to -1. Until then,
            // this page still reads as valid or pending.
            setPageStatus(-1);
        }

    }



    /**
     * Get a set which contains the names of properties in this page.
     * This does not cause all properties to be internalized, but does provide a set of
     * properties in the property stream, plus any additional ones if this page is external.
     * This allows code to copy properties "only as needed".
     */
    @Override
	public Set keySet()
    {
        // This is the union of expanded properties, wrapper-provided names, and names still in the
        // stream. Building it does not expand anything. Duplicates collapse in the HashSet.
        Set keySet = new HashSet();
        keySet.addAll(mContent.keySet());

        // special java pages will take keys from
        // java objects which contain the data
        if (isSpecialJavaPage()) {
            getKeySetFromWrapper(keySet);
        }
        
        Set streamKeySet = null;
        if(mActivePropertyStream != null)
            streamKeySet = mActivePropertyStream.keySet();

        if (streamKeySet != null)
        {
            keySet.addAll(streamKeySet);
        }

        return new PropertySet(this,keySet,false);
    }


    /**
     * Adds the attached Java object's property names to keySet. This happens only for a
     * PRObjectWrapperExtended. If the thread has no PublicAPI, a temporary executable is created
     * and popped in finally. With no thread, null tools are passed.
     */
    @SuppressWarnings("unchecked")
    void getKeySetFromWrapper(Set keySet) {
        Set<String> propNamesFromWrapper = null;

        PRObjectWrapper wrapper = getAttachedJavaObject();
        if (wrapper != null && wrapper instanceof PRObjectWrapperExtended) {
            PRThread thread = getThread();
            PublicAPI tools = null;
            boolean isExecutableCreated = false;

            if (thread != null) {
                tools = thread.getPublicAPI();
                if (tools == null) {
                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread) thread);
                    isExecutableCreated = true;
                }
            }

            try {
                propNamesFromWrapper = ((PRObjectWrapperExtended)wrapper).prGetPropertyNames(tools, this);
            } finally {
                if (isExecutableCreated && tools != null) {
                    ((IExecutable)tools).pop();
                }
            }
            if (propNamesFromWrapper!=null)
                keySet.addAll(propNamesFromWrapper);
        }
    }


    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage)
    {

        // A PropertyStream is always expanded, even when aAvoidExpand is true. Only other stream
        // kinds honour the flag.
        if(!aAvoidExpand || (mActivePropertyStream instanceof PropertyStream) ){
            // Expand unless asked to avoid it; a PropertyStream is always expanded.
            expandAll();
        }

        // Create the property for every name that the attached Java object provides.
        if (isSpecialJavaPage() && !aSkipPropCreationForJavaPage) {
            // getProperty creates each wrapper-backed property in mContent, so it appears in the
            // returned collection.
            Set<String> keySet = new HashSet<>();
            getKeySetFromWrapper(keySet);

            for (String key : keySet) {
                getProperty(key);
            }
        }

        return new PropertySet(this,mContent.values(),true);
    }


    /**
     * Returns the Copy of values (not empty properties) from the property set
     * Does not call expand as this is used internally
     */
    protected Collection copyValues(){
        // Cannot call values(), since that forces expansion.  This is internal code to assist
        // with a copy like operation, so it is not supposed to cause expansion.

        Set values = new HashSet(mContent.values());
        return new PropertySet(this,values,true);
    }


    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values(boolean aAvoidExpand)
    {
        return values(aAvoidExpand,false);
    }


    /**
     * Gets the values and makes a List out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Collection values()
    {
        return values(false, false);
    }


    /**
     * Add the values of this page to the input list.
     * This expands the whole page.
     */
    @Override
	public void appendValuesToList(ListOfObject aTarget){
        //Make sure all the properties exist so we can get them all to add to the list being passed in.
        expandAll();
        aTarget.addAll(mContent.values());
    }


    /**
     * Gets the entrySet and makes a set out of them
     * Calls the expandAll which makes sure all attributes are there
     */
    @SuppressWarnings("unchecked")
    @Override
	public Set entrySet()
    {
        // The entries are copied, so later changes to mContent do not show through the returned
        // set.
        expandAll();
        Set entrySet = new HashSet(mContent.entrySet());
        return new PropertySet(this,entrySet,true);
    }


    /**
     * Gets the classInfo of the clipboard page
     */
    @Override
	public ClassInfo getClassInfo() {
        return getClassInfo(true);
    }


    /**
     * A bridge, once found, is kept and the dictionary is not consulted again. The class info it
     * returns can still be null if the class is no longer cached. Page groups, empty class names,
     * and undefined classes yield null.
     */
    ClassInfo getClassInfo(boolean aLoadIfNotInCache){
        if (!useDictionaryLookup()) {
            return null;
        }

        if (mCacheBridge==null || mCacheBridge.getClassInfo() == null){
            if(isPageGroup()){
                /* For groups there is no clip page in the chain with a class name
                 * so we should not try a class name lookup.
                 */
                return null;
            }

            // CacheBridge has not been initialized; fetch it from the
            // dictionary.

            String className = getClassName();
            if (className.length()>0){
                Dictionary dictImpl = getDictionary();
                if (dictImpl != null){
                    PRThread t = getThread();
                    // The dictionary is consulted only with no thread, or with a thread that has a
                    // database.
                    if (t == null || t.getDatabase() != null){
                       EngineClassInfo classInfo =  (EngineClassInfo)dictImpl.getClassInfo(className);

                       if (classInfo!=null && classInfo.isUndefined()){
                            // an undefined class info is treated as not found
                            classInfo = null;
                       }

                       if (classInfo != null){
                           mCacheBridge = (CacheBridge) classInfo.getCacheBridge();
                       }
                    }
                }
            }

            // no cache bridge was found for this clipboard page
            if (mCacheBridge==null){
                return null;
            }
            }
        // CacheBridge.getClassInfo returns Null if class is not in the cache.
        return mCacheBridge.getClassInfo();
    }


    /**
     * Help function to dump Clipboard Object
     */
    @Override
	@SuppressWarnings("unchecked")
    public String toString(){
        // The builder comes from a pool and is released only after its text is copied out. For
        // example, 3 expanded properties plus a stream of size 5 print "3/8 props expanded".
        StringBuilder result = StringBuilderFactory.acquire(4096);

        result.append("page \"");
        if ((mName == null) || (mName.length()==0)){
            result.append("<unnamed>");
        } else {
            result.append(mName);
        }

        result.append("\" of class ").append("\"").append(mObjectClass).append("\"");
        int unexpandedProps = 0;
        if (mActivePropertyStream != null){
        unexpandedProps = mActivePropertyStream.size();
        }
        int expandedProps = mContent.size();
        int totalProps = expandedProps + unexpandedProps;
        result.append(", ").append(expandedProps).append("/").append(totalProps).append(" props expanded");
        result.append("\nexpanded properties:");

        // order expanded properties before appending them to the string buffer
        // so that the output is always in the same order.
        TreeMap tm = new TreeMap(Collator.getInstance());

        tm.putAll(mContent);

        if (tm.size() > 0) {
            // Note this explicitly doesn't call values(), since we don't want this debug call to cause a complete
            // expansion of all the properties

            Collection propertyCollection = tm.values();
            Iterator iterator = propertyCollection.iterator();

            while(iterator.hasNext()){
                ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
                result.append("\n   -").append(prop.toStringDebug());
            }
        }

        String value = result.substring(0, result.length());
        StringBuilderFactory.release(result);
        return value;
    }


    /**
     * Returns true if page has been modified since it was adopted from a byte buffer
     */
    @Override
	public boolean modifiedSinceStreamAdoption()
    {
        // A page with no stream always counts as modified.
        return ((mActivePropertyStream == null) || mActivePropertyStream.hasStreamChanged(this));
    }


    /**
     * Estimates the data size of this page without meta data.
     */
    @Override
	public int estimateDataSize(){
        return estimateDataSize( null );
    }


    /**
     * Estimates the data size of this page, starting at level 0.
     */
    @Override
	public int estimateDataSize( Map aMetaData ){
        // Size estimation starts at nesting level 0.
        return estimateDataSize( aMetaData, 0 );
    }


/**
* {@inheritDoc}
* Checks if the stream associated with page object is in the rule cache.
*
* @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#isStreamInRuleCache()
*/
@Override
public boolean isStreamInRuleCache() {
   // This requires a thread context with a database, because neither is null-checked. A class with
   // no definition yields false.
   PRThread t = ThreadContainer.get();
   ClassDefinition cd = t.getDatabase().getClassDef(mObjectClass);
   if (cd!=null){
    String key = getStringIfPresent("pzInsKey");
    // the active stream is passed as is, since it is only read
    return PREngineProvider.getData().getCacheContainer().
        checkIfCachedObject(cd, key, (EngineDatabase) t.getDatabase(), mActivePropertyStream);
   }
    return false;
}


    public int estimateDataSize(Map aMetaData, int aCurLevel) {
        // The critical area is entered before any property lookup and always left in the finally
        // block, so the former state is restored even if an estimate throws.
        int formerState = PREngineProvider.getExec().getDeclarativeCommon().beginCriticalArea(null);
        try {

            // Keys named TopLevel... are written only while measuring the top-level page. The
            // counters below are incremented at every level, because child pages receive the same
            // map through the recursion.
            boolean collectMetaData = ((aMetaData!=null) && (getTopLevelPage()==this));
            //  Fixed overhead of the page object itself
            int totalSize = 72;

            //  If we have a name, then add in the string
            if (mName!=null) {
                totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mName, true);
            }

            ClipboardPropertyAPI pxResults = (ClipboardPropertyAPI)getIfPresent("pxResults");
            if (mObjectClass!=null) {
                totalSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mObjectClass, true);
                if (collectMetaData) {
                    if (mObjectClass.equals("Code-Pega-List")) {
                        aMetaData.put("TopLevelPageType","List");
                        // if .pxResults is virtual, it is a RowSet, otherwise it is a ResultSet
                        if (pxResults!=null) {
                            if (pxResults.isVirtualProperty()) {
                                aMetaData.put("ListType","RowSet");
                            } else {
                                aMetaData.put("ListType","ResultSet");
                            }
                        }
                    } else {
                        aMetaData.put("TopLevelPageType","Page");
                    }
                }
            }

            //  Add in the storage stream size if we have a stream
            if (mActivePropertyStream!=null) {
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalPageStreamProperties", mActivePropertyStream.size());

                // The stream type is matched by its simple class name. A subclass or a renamed
                // class falls into neither counter, yet it is still reported as
                // TopLevelStreamType.
                String type = mActivePropertyStream.getClass().getSimpleName();
                if (collectMetaData) aMetaData.put("TopLevelStreamType",type);

                if (type.equals("DirectStreamContainer")) {
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "DirectStreamCount",1);
                } else if (type.equals("PropertyStream")) {
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "PropertyStreamCount",1);
                }

                // We try and optimize the size of the contents in some cases
                boolean includeStream = true;
                PRThread t = ThreadContainer.get();
                String key = getStringIfPresent("pzInsKey");

                // Only pages that carry a pzInsKey, have a thread and have an object class are
                // counted as database instances. Only those pages can have their stream excluded.
                if (key!=null && t!=null && mObjectClass!=null) {
                    //  Count the instances opened out of the database
                    if (aMetaData!=null)
                        PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "DatabaseInstanceCount",1);

                    ClassDefinition cd = t.getDatabase().getClassDef(mObjectClass);
                    if (cd!=null) {
                        //  Exclude the stream of pages that are cached elsewhere
                        boolean inCache = isStreamInRuleCache();
                        // The stream of a page held in the rule cache, or of a page named
                        // AccessGroup or Application, is measured with includeStream false. Its
                        // contents are not charged to this page.
                        if (inCache) {
                            if (collectMetaData) aMetaData.put("TopLevelCacheType","RuleCache");
                            if (aMetaData!=null)
                                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "CachedPages",1);
                            includeStream = false;
                        } else if (mName!=null && (mName.equals("AccessGroup") || mName.equals("Application"))) {
                            if (collectMetaData) aMetaData.put("TopLevelCacheType","Authorization");
                            if (aMetaData!=null)
                                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "CachedPages",1);
                            includeStream = false;
                        }
                    }
                }

                int ps = mActivePropertyStream.estimateDataSize2(includeStream, null);
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalPageStreamSize",ps);

                totalSize += ps;

            } else {
                if (collectMetaData) aMetaData.put("TopLevelStreamType","FullyExpanded");
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "FullExpandedPages",1);

            }

            //  Keep count of the DB opened
            if (aMetaData!=null && mDBOpenTime!=null)
                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalOpenedFromDatabase",1);


            //  Keep count of the total number of expanded properties which we will track vs the total
            if (aMetaData!=null)
                PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalExpandedProperties",mContent.size());

            //  Figure out the size of the messages
            List messages = getMessages();
            if (messages!=null) {
                // Java chars are two bytes each, so a message list whose text form is 40
                // characters long adds 80.
                totalSize += (messages.toString().length())*2;
            }

            //  Add in the size of any associated Java object
            PRObjectWrapper wrapper = getAttachedJavaObject(false);
            if (wrapper!=null) {
                Object o = wrapper.prGetWrappedObject();
                int joSize = PREngineProvider.getExec().getMemoryEstimator().estimateJavaObjectSize(o);
                totalSize += joSize;
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "JavaObjectCount",1);
                if (aMetaData!=null)
                    PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TotalJavaObjectSize",joSize);
            }

            // The map size is the map overhead plus, for each property, entry overhead plus its
            // name plus its own estimate at the next level. For example, an overhead of 40, one
            // entry overhead of 32, a name of 24 and a property of 100 give 196.
            int mapSize = PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            Iterator i = mContent.values().iterator();
            while (i.hasNext()) {
                ClipboardPropertyImpl cp = (ClipboardPropertyImpl)i.next();

                //  Overhead of an individual HashMap Entry
                int elementSize =
                        PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead()+
                        PREngineProvider.getExec().getMemoryEstimator().estimateString(cp.getName(), true)+
                        cp.estimateDataSize(aMetaData, aCurLevel+1);

                mapSize += elementSize;

            }

            //  Max Recursion depth
            if (aMetaData!=null) {
                // The map keeps the deepest level reached by any page in the tree. The first page
                // measured sets the starting value.
                Integer level = (Integer)aMetaData.get("MaximumPageDepth");
                if (level==null) {
                    aMetaData.put("MaximumPageDepth",aCurLevel);
                } else {
                    if (aCurLevel>level.intValue())
                        aMetaData.put("MaximumPageDepth",aCurLevel);
                }
            }

            totalSize += mapSize;

            //  Add in the size of the change lists
            int cplSize = 4;
            ChangedPropertyLists cpl = getChangeLists();
            if (cpl!=null) {
                // Change lists are read at indexes 0 to 2. A null map at an index is skipped and
                // adds nothing.
                for (int cplIdx = 0; cplIdx<3; cplIdx++) {
                    Map m = cpl.get(cplIdx);
                    if (m!=null) {
                        if (aMetaData!=null)
                            PREngineProvider.getExec().getMemoryEstimator().incrementMapValue(aMetaData, "TrackedProperties",m.size());

                        cplSize += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
                        Iterator<VariableChange> cplValIter = m.values().iterator();
                        while (cplValIter.hasNext()) {
                            cplSize += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
                            VariableChange vc = cplValIter.next();

                            //  Using this as a proxy for the actual change lists
                            cplSize += (vc.toString().length())*2;

                        }
                    }
                }
            }
            totalSize += cplSize;

            // When the map contains a Debug key, each page prints a comma-separated line with its
            // reference and size to standard output.
            if (aMetaData!=null && (aMetaData.get("Debug")!=null)) {
                System.out.println("Page,"+getReference()+","+totalSize);
            }

            return totalSize;
        } finally {
            PREngineProvider.getExec().getDeclarativeCommon().endCriticalArea(null, formerState);
        }
    }


    /** Estimate the data size of this page and all child properties, taking into account
     * the virtual size of a list's results
     *<br><br>
     *@return an estimation of the serialized size of this page
     **/
    @Override
    public int estimateDataSizeWithExpansion() {
        // The buffer is returned to the factory in the finally block on every path, including when
        // an exception is thrown. 98304 is only the initial capacity requested.
        StringBuilder sbTarget = StringBuilderFactory.acquire(98304);

        int estimatedSize = 0;

        try {
            try {
                Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
                WorkbenchXMLStream xmlStream = new WorkbenchXMLStream(this, null, false, false, false, true, wTarget);
                estimatedSize = xmlStream.estimateSize();

                // For lists, add the size of a virtual .pxResults that is not part of the stream
                if ((mObjectClass!=null) && (mObjectClass.equals("Code-Pega-List"))) {
                    ClipboardPropertyAPI resultProp = (ClipboardPropertyAPI) this.getIfPresent(".pxResults");
                    if (resultProp!=null && (resultProp.isVirtualProperty())) {
                        estimatedSize += resultProp.getEstimatedVirtualSize();
                    }
                }

                return estimatedSize;
            } catch (IOException ioEx) {
                // StringBuilderWriter is not expected to raise an I/O error. If it does, the error
                // is logged as fatal and rethrown unchecked, so callers never see a checked
                // exception.
                oLog.fatal("ASSERTION FAILED: StringBuilderWriter threw I/O Exception", ioEx);
                throw new RuntimeException("ASSERTION FAILED: StringBuilderWriter threw I/O Exception");
            }
        } finally {
            StringBuilderFactory.release(sbTarget);
        }
    }


    @Override
    public void checkNamedPageForwardLinks() {
        // Nothing is done when auto-populate is disabled, and back references are left in place.
        if (!ClipboardSettings.gEnableAutoPopulate) {
            return;
        }

        Set pageRefFwdLinks = getNamedPageReferenceForwardLinks();

        if (pageRefFwdLinks == null || pageRefFwdLinks.isEmpty()) return;

        //  Get a copy of the forward links as the processing modifies the sets and thus avoid concurrent modification exceptions
        Object[] linksCopy = pageRefFwdLinks.toArray();

        if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Found references to auto-populate named pages.");

        IPRThread thread = (IPRThread) getThread();

        if (thread != null) {
            PegaAPI pega = (PegaAPI) thread.getPublicAPI();
            //To enable auto populate Properties in trace.
            if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                pega.logTraceEvent("AutoPopulate Properties","AutoPopulate Properties", "Good", (String) null, "Removing any references to auto-population source properties", "Handling page removal", true, this, null, null);
            }

            // Auto-populate is turned off while the links are resolved, so that looking up a
            // source property does not create or reload a page. The caller's setting is put back
            // in the finally block.
            boolean autoPopulateStatus = thread.getDisableAutoPopulate();

            try {
                thread.setDisableAutoPopulate(true);

                // Iterate over the links and drop this page's back references from existing auto-populate source pages
                for (Object element : linksCopy) {
                    ReferencePropertyLink.I rpl = (ReferencePropertyLink.I)element;
                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Analyzing link from " + rpl.getReferencePropertyReference() + " to " + rpl.getSourcePropertyReference());

                    ClipboardProperty refProp = getIfPresent(rpl.getReferencePropertyReference());
                    // Links whose reference property is no longer on this page are skipped and
                    // left as they are.
                    if (refProp == null) continue;

                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Reference property found.");

                    String pageName = rpl.getSourcePageName();
                    // Only consider named pages inside the auto-populate prefixed page names pzRef_
                    if (pageName == null || !pageName.startsWith("pzRef_") || thread.isDeclarativePageName(pageName)) continue;
                    if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Link is to auto-populate source page: " + pageName);

                    if (thread.directPageExists(pageName, rpl.isReferringATopLevelPage())) {
                        if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source page exists");

                        ClipboardPropertyBase sourceProp =
                                    (ClipboardPropertyBase) rpl.getSourceProperty(
                                            refProp,
                                            true,
                                            true);
                        Set<ReferencePropertyLink.I> backRefs = (sourceProp == null || sourceProp == refProp) ? null : sourceProp.getmBackReferenceInformation(false);
                        Iterator<ReferencePropertyLink.I> backRefItr = (backRefs != null) ? backRefs.iterator() : null;
                        while (backRefItr != null && backRefItr.hasNext()) {
                            if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source property has back references");

                            ReferencePropertyLink.I sourceRpl = backRefItr.next();
                            // Only the first back reference equal to this link is removed. Any
                            // other links on the source property stay untouched.
                            if (sourceRpl.equals(rpl)) {
                                if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Source back reference equals this reference, removing");

                                backRefItr.remove();

                                //To enable auto populate Properties in trace.
                                if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                                    pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", "Good", (String) null, "Removing reference to " + sourceProp.getReference() , "Handling page removal", true, this, null, null);
                                }
                                break;
                            } else {
                                if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): Mismatch");
                            }
                        }

                        // Check there are no valid backlinks remaining to the property on the source page
                        Set<ReferencePropertyLink.I> validBackLinks = (sourceProp == null) ? null : sourceProp.getValidBackReferences(false);

                        // A null set means there is nothing to judge, so the page is kept. Only an
                        // empty set leads to removal of the source's whole top-level page.
                        if(validBackLinks!=null && validBackLinks.isEmpty()) {
                            if (ClipboardPageImpl.oLogReferenceInformation.isDebugEnabled()) ClipboardPageImpl.oLogReferenceInformation.debug("checkNamedPageForwardLinks(): No references left to source, removing from clipboard");

                            //To enable auto populate Properties in trace.
                            if (pega != null && pega.isTraceEnabled("AutoPopulate Properties",(String) null)) {
                                pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", "Good", (String) null, "Removing unused source page " + ((ClipboardPageImpl)sourceProp.getTopLevelPage()).getName(), "Handling page removal", true, this, null, null);
                            }
                            // No more references and no reason to keep the page
                            ((ClipboardPageImpl)sourceProp.getTopLevelPage()).removeFromClipboard(true, true);
                        }
                    } // end if source page exists
                } // end for
            } // end try
            finally {
                thread.setDisableAutoPopulate(autoPopulateStatus);
            }
        } // end if (thread != null)
    } // end method


    @Override
    public boolean setUseDictionaryLookup(boolean aValue) {
        // Both stream container types are handled. The result of the superclass is returned
        // whatever the stream type.
        if (mActivePropertyStream instanceof DirectStreamContainer) {
            ((DirectStreamContainer)mActivePropertyStream).setUseDictionaryLookup(aValue);
        }

        if (mActivePropertyStream instanceof DirectStreamContainerV7) {
            ((DirectStreamContainerV7)mActivePropertyStream).setUseDictionaryLookup(aValue);
        }

        return super.setUseDictionaryLookup(aValue);

    }


    @Override
    public boolean hasPageMessagesInChildPages() {
        return isPageMessagesInChildPagesFlag();
    }


    @Override
    public void setFlagForPageMessagesInChildPages(boolean aFlag) {
        setPageMessagesInChildPagesFlag(aFlag);
    }


    /**
     * Checks whether this load only page
     * @return load only
     */
    @Override
    public boolean isLoadOnly() {
        return isLoadOnlyFlag();
    }


    /**
     * Sets whether this page should be load only page
     * @param loadOnly
     */
    @Override
    public void setLoadOnly(boolean loadOnly) {
        setLoadOnlyFlag(loadOnly);
    }


    /**
     * Checks whether this is a gateway page
     * @return gateway page
     */
    @Override
    public boolean isGatewayPage() {
        return isGatewayPageFlag();
    }


    /**
     * Set this page as a gateway page
     * @param aIsGatewayPage
     */
    @Override
    public void setGatewayPage(boolean aIsGatewayPage) {
        setGatewayPageFlag(aIsGatewayPage);
    }


    @Override
    public boolean isThisAnAsyncLoadedDeclarePage() {
        // Each flag's getter and setter use the same value, so changing one without the other
        // would split the flag.
        return getBooleanFlag(524288L);
    }


    @Override
    public void setIsThisAnAsyncLoadedDeclarePage(boolean aFlag) {
        setBooleanFlag(524288L, aFlag);
    }    


    public void handleBackReferences(PropertyReference.I aRefSoFar, List<ReferenceAndContext> aRunningList, ClipboardPage aParentPage, boolean aIsTargetProperty, String aElementSubscript) {

        // When the compatibility setting is on, back references are neither followed nor pruned.
        if (ClipboardPageImpl.gDisableReferencePropertyChangeTracking) return;

        // Only process backlinks if there are some
        if (hasBackReferences()) {

            // Iterate over the copy of the back references and call getAllReferences on each
            Set<ReferencePropertyLink.I> backRefsCopy = getValidBackReferences(true);

            Iterator<ReferencePropertyLink.I> backRefsCopyItr = backRefsCopy.iterator();

            while (backRefsCopyItr.hasNext()) {
                ReferencePropertyLink.I reflink = backRefsCopyItr.next();
                ClipboardPropertyBase referringProp = (ClipboardPropertyBase)reflink.getReferenceProperty(this);
                if (referringProp != null && referringProp.getForwardReference() != null) {

                    // Log if page refs don't match
                    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                        if (!reflink.equals(referringProp.getForwardReference())) {
                            ReferencePropertyLink.oLog.debug("handleBackReferences: didn't remove backlink from src " + getReference() + " even though ref prop's forward ref doesn't match - " + referringProp.getForwardReference());
                        }
                    }

                    // Perform a getAllReferences on the individual referring property
                    referringProp.getAllReferences((PropertyReferenceImpl) aRefSoFar.createWritableCopy(), aRunningList, aParentPage, aIsTargetProperty, aElementSubscript);

                } else {

                    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                        String msg = "handleBackReferences: removing backlink for src " + getReference() + " - ref prop ";
                        if (referringProp == null) msg += "null";
                        else msg += "has forward ref " + referringProp.getForwardReference();
                        ReferencePropertyLink.oLog.debug(msg + ", removing backref " + reflink);
                    }
                    // Links whose referring property is gone, or no longer holds a forward
                    // reference, are dropped from the copy and so from the stored set.
                    backRefsCopyItr.remove();
                }
            }
            setBackReferenceInformation(backRefsCopy);
        }
    }


    /** Returns whether there are stored back references
     *
     * @return true if there are back references, false otherwise
     */
    @Override
    public boolean hasBackReferences() {
        Set<ReferencePropertyLink.I> backRefInfo = getBackReferenceInformation(false);
        // Both a null set and an empty set mean there are no back references.
        return backRefInfo != null && !backRefInfo.isEmpty();
    }


    /**
     * Returns the back references, after removing any invalid ones
     *
     * @param aReturnCopyOfBackRefs should the set be cloned in case the caller plans to modify it?
     * @return the back references of this page
     *
     */
    @Override
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
        // Stale links are pruned first, so callers never receive a link that no longer resolves.
        removeInvalidBackLinks();
        return getBackReferenceInformation(aReturnCopyOfBackRefs);
    }


    /**
     *  Removes stale back links and replaces the ones that resolve to a different link
     */

    private void removeInvalidBackLinks() {
        // If there are no back references, nothing is written

        Set<ReferencePropertyLink.I> backRefsCopy = getBackReferenceInformation(true);

        // With no back references nothing is written back, and the stored information stays as it
        // is.
        if (backRefsCopy.isEmpty()) return;

        List<ReferencePropertyLink.I> newLinks = null;

        // Remove any stale backlinks
        Iterator<ReferencePropertyLink.I> backRefsCopyIter = backRefsCopy.iterator();
        while (backRefsCopyIter.hasNext()) {
            ReferencePropertyLink.I link = backRefsCopyIter.next();
            // verifyFixedLink returns null for a stale link, or a different object when the link
            // now resolves elsewhere. The same object means the link is still valid.
            ReferencePropertyLinkBase verifiedLink = ((ReferencePropertyLinkBase)link).verifyFixedLink(this);
            if (verifiedLink == null) {
                // no link - remove from set
                if (ReferencePropertyLink.oLog.isDebugEnabled()) ReferencePropertyLink.oLog.debug("getValidBackReferences for " + getReference() + ": removing stale backlink - " + link.getReferencePropertyReference());
                backRefsCopyIter.remove();
            } else if (verifiedLink != link) {
                // a different link was returned - replace the old one
                if (newLinks == null) newLinks = new LinkedList<>();
                backRefsCopyIter.remove();
                newLinks.add(verifiedLink);
            }
        }

        if (newLinks != null) backRefsCopy.addAll(newLinks);

        // Write the back references back into attributes
        setBackReferenceInformation(backRefsCopy);
    }


    public boolean isLoadOnlyFlag() {
        return getBooleanFlag(65536L);
    }


    public void setLoadOnlyFlag(boolean aFlag) {
        setBooleanFlag(65536L, aFlag);
    }


    public boolean isPageMessagesInChildPagesFlag() {
        return getBooleanFlag(131072L);
    }


    public void setPageMessagesInChildPagesFlag(boolean aFlag) {
        setBooleanFlag(131072L, aFlag);
    }


    public boolean isGatewayPageFlag() {
        return getBooleanFlag(262144L);
    }


    public void setGatewayPageFlag(boolean aFlag) {
        setBooleanFlag(262144L, aFlag);
    }


   /**
    * Returns the topmost page in this page's ancestry, skipping pages whose class
    * starts with aExcludingClass. When &quot;Code-&quot; pages are excluded, the
    * result is cached on the pages visited.
    *
    * @return    the object as described above
    */
   @Override
   public ClipboardPage getTopLevelPage(String aExcludingClass) {
     boolean excludeCodePages= false;
     if ( aExcludingClass != null ) {
       excludeCodePages= aExcludingClass.equals("Code-");
     }
     if ( excludeCodePages ) {
       // Compare with the sentinel first, because the sentinel is non-null and would otherwise be
       // returned as if it were a page.
       if (mTopLevelNonCodePage == oNoTopLevelPage ) {
         // Already known to have no non-code top level page.
         return null;
       }
       else if ( mTopLevelNonCodePage != null ) {
         return mTopLevelNonCodePage;
       }
    }
    // Holds this page and then each ancestor, so popping walks from the root downward.
    Stack topLevelNonCodeMightBeThisPageStack= null;
    try {
      ClipboardPageImpl currentObject= this;

      ClipboardPage parentPage= getParentPage();

      // With no parent, no stack is acquired; the branch at 120 handles this page alone as the
      // top.
      if ( aExcludingClass != null &&  parentPage != null ) {
        topLevelNonCodeMightBeThisPageStack= StackFactory.acquire();
        topLevelNonCodeMightBeThisPageStack.push((currentObject))   ;
      }

      while ( parentPage != null ) {
        currentObject= (ClipboardPageImpl)parentPage;
        // An ancestor that already holds a real cached result settles the answer, and every page
        // collected below it gets that same result. The sentinel is not trusted here because it is
        // only ever set on the page that asked.
        if ( excludeCodePages && (currentObject.mTopLevelNonCodePage != null && currentObject.mTopLevelNonCodePage != oNoTopLevelPage )) {
          // Safe to pop without a null check: excludeCodePages implies aExcludingClass is
          // non-null, and being in this loop means a parent exists, so the stack was acquired at
          // 74.
          while ( ! topLevelNonCodeMightBeThisPageStack.empty() ) {
            ((ClipboardPageImpl)topLevelNonCodeMightBeThisPageStack.pop()).mTopLevelNonCodePage= currentObject.mTopLevelNonCodePage;
          }
          mTopLevelNonCodePage= currentObject.mTopLevelNonCodePage;
          return mTopLevelNonCodePage;
        }
        
        if (aExcludingClass != null) {
          topLevelNonCodeMightBeThisPageStack.push(currentObject);
        }      
        parentPage= parentPage.getParentPage();
      }
      if (aExcludingClass != null) {
        //
        // If client is interested in a page not of a particular class, iterate backwards
        // (starting with top) and return first page whose class does not begin
        // with given string.
        //
        boolean foundAcceptableClass= false;


        ClipboardPageImpl currentPage= null;
        
        if (topLevelNonCodeMightBeThisPageStack != null) {
          while ( ! topLevelNonCodeMightBeThisPageStack.empty() ) {
            currentPage = (ClipboardPageImpl) topLevelNonCodeMightBeThisPageStack.pop();
            String pageClass = currentPage.getClassName();
            if (!pageClass.startsWith(aExcludingClass)) {
              foundAcceptableClass = true;
              if (excludeCodePages) {
                // Pages popped before this one are higher ancestors whose class matched the
                // prefix, and they get no cache. The pages still on the stack are its descendants
                // and all share this answer.
                currentPage.mTopLevelNonCodePage = currentPage;
                while (!topLevelNonCodeMightBeThisPageStack.empty()) {
                  ((ClipboardPageImpl) topLevelNonCodeMightBeThisPageStack.pop()).mTopLevelNonCodePage = currentPage;
                }
                mTopLevelNonCodePage = currentPage;
              }
              break;
            }
          }
        } else { // stack is null => this page is the top level page...
          currentPage = this;
          String pageClass = currentPage.getClassName();
          if (!pageClass.startsWith(aExcludingClass)) {
            foundAcceptableClass = true;
            if (excludeCodePages) {
              mTopLevelNonCodePage = currentPage;
            }
          }
        }

        if ( foundAcceptableClass ) {
          return currentPage;
        }
        if (excludeCodePages) {
          // Only this page records the "no such page" sentinel; its ancestors stay uncached.
          mTopLevelNonCodePage= oNoTopLevelPage;
        }
        return null;
      }

     // With a null aExcludingClass this is the root of the chain, or this page when it has no
     // parent.
     return currentObject;
    } finally {
      // The stack is returned to the factory on every exit, including the early return inside the
      // loop.
      if (topLevelNonCodeMightBeThisPageStack != null) {
        StackFactory.release(topLevelNonCodeMightBeThisPageStack);
      }
    }

  }    


  /**
   * Returns the cached top level non-code page.
   *
   * @return the cached page, or null if none is cached or there is no such page
   */
  @Override
  public ClipboardPage getCachedTopLevelPage() {
    if ( mTopLevelNonCodePage == oNoTopLevelPage ) {
      return null;
    }
    return mTopLevelNonCodePage;
  }


  /**
   * Sets the cached top level non-code page.
   * 
   * @param aTopLevelPage
   *          the page to cache
   */
  @Override
  public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
    mTopLevelNonCodePage= aTopLevelPage;
  }


  /**
   * Helper to generate PEGA0031 alert
   * @param aLastValue Previous value
   * @param aValue New value
   */

  private static void generateOverwriteAlertIfNecessary(ClipboardPage aThreadPage, String aLastValue, String aValue, LogHelper aLogger)
  {

    // Nothing to report when both the old and new streams are blank.
    if ( StringUtils.isBlank(aValue) && StringUtils.isBlank(aLastValue)) {
      return;
    }

    // This is called even when no alert follows, because it also refreshes the stored trace for
    // the next overwrite.
    ParameterPage logParameters= generateStackTrace(aThreadPage);

    // The alert fires only when a non-blank stream is being replaced.
    if ( oPega0031Enabled && (! StringUtils.isBlank(aLastValue) )) {
      aLogger.alert("PEGA0031",
                    "Overwritten HTML stream",
                    0L,
                    0L,
                    logParameters,
                    null
                  );
    }

  }


  public static ParameterPage generateStackTrace(ClipboardPage aThreadPage) {
    ParameterPage logParameters= null;
    if ( oPega0031Enabled ) {
      // Recall/maintain previous throwable in hidden property.
      ClipboardProperty throwableProp = aThreadPage.getIfPresent("pxPega31AgressiveTrackingTrace");
      // The dynamic setting is read on every call, so aggressive tracking can be switched on or
      // off at runtime.
      String aggressiveTrackingFlag= PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "TrackStreamOverwritesAggressively");
      if ( "true".equalsIgnoreCase(aggressiveTrackingFlag) ) {
        // On the first call the property is only created. Later calls report the trace stored by
        // the previous call and then replace it at 230.
        if ( throwableProp == null ) {
          throwableProp = aThreadPage.getProperty("pxPega31AgressiveTrackingTrace");
        } else {
          // get previous stack trace.
          Throwable previousStackTrace= (Throwable) throwableProp.getObjectValue();
          if ( previousStackTrace != null ) {
            PRThread prThread= ThreadContainer.get();
            if (prThread != null) {
              PublicAPI tools = prThread.getPublicAPI();
              if (tools != null) {
                ParameterPage currentParams= tools.getParameterPage();
                if ( currentParams != null ) {
                  // Logs a copy of the current thread's parameters, falling back to an empty page
                  // at 224.
                  logParameters= currentParams.copyValues(true);
                }
              }
            }
            if ( logParameters == null ) {
              logParameters = new ParameterPage();
            }
            logParameters.putString("pzPrevStackTrace", StackTrace.getStackTrace(previousStackTrace));
          }
        }
        if ( throwableProp != null ) {
          throwableProp.setValue(new Throwable());
        }
      } else {
        // With tracking off, any stored trace is discarded so a stale one is not reported later.
        aThreadPage.remove("pxPega31AgressiveTrackingTrace");
        throwableProp= null;
      }
    }
    return logParameters;
  }



  void setObjectClass(String aObjectClass){
    String orig = mObjectClass;
    mObjectClass = aObjectClass;
    // Cleared so a bridge obtained for the previous class is not reused.
    mCacheBridge = null;
    // A page that cached itself as its own non-code top stops qualifying when its class changes to
    // a "Code-" class, so that cache is dropped.
    if (mTopLevelNonCodePage == this && aObjectClass != null && aObjectClass.startsWith("Code-") && (orig == null || !orig.startsWith("Code-"))) {
      setTopLevelPageCache(null);
    }
  }

  String getObjectClass() {
    return mObjectClass;
  }


  /**
   * Does nothing for this page type.
   */
  @Override
  public void considerVLCopyAlert(ClipboardProperty aTargetProp,
      ClipboardObject aProspectiveParentifTargetPropParentLess) {
        return;
    }



  /**
   * Returns false for normal pages.
   */
  @Override
  public boolean isVirtualPage() {
    return false;
  }


  @Override
  public int expandedSize() {
    // An unexpanded page reports 0.
    return mContent != null ? mContent.size() : 0;
  }


 /**
  * Either field may be null. The legacy map and the lightweight indicator are created lazily and
  * independently.
  */
 class ChangeIndicatorPojo{
    ClipboardPageChangeIndicatorMap legacy;

    IClipboardPageChangeIndicator optimized;
  }


  /**
   * Retrieves or lazily creates and retrieves a change tracker for this clipboard page.
   * @param aID tracker ID; if empty, any existing tracker is returned
   * @return the change tracker
   */
  @Override
  public IClipboardPageChangeIndicator getPageChangeIndicator(String aID)
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator == null) {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }
    else if (changeIndicator.legacy == null) {
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }

    // An empty aID returns any existing tracker.
    ClipboardPageChangeIndicator tracker = changeIndicator.legacy.get(aID);

    // When a non-empty aID is not found, the new tracker is keyed by the next sequence number, not
    // by aID.
    if (null == tracker) {
      tracker = new ClipboardPageChangeIndicator(changeIndicator.legacy.getNextTrackerSequence(), this.mName, this);
      changeIndicator.legacy.put(tracker.getID(), tracker);
    }

    return tracker;
  }


  public static class ClipboardPageChangeIndicatorMap
  {
    private Map<String, ClipboardPageChangeIndicator> mMap;

    private int mTrackerSequence;
    public ClipboardPageChangeIndicatorMap()
    {
      mMap = new HashMap();
      mTrackerSequence = 0;
    }

    public String getNextTrackerSequence()
    {
      // Pre-increment, so the first ID issued is "1".
      return Integer.toString(++mTrackerSequence);
    }
    public ClipboardPageChangeIndicator get(String aID)
    {
      if ((aID == null) || (aID.length() <= 0))
      {
        // HashMap iteration order decides which tracker is returned when several exist.
        if (this.mMap.size() > 0) return this.mMap.values().iterator().next();

        return null;
      }
      return mMap.get(aID);
    }

    public void put(String aID, ClipboardPageChangeIndicator tracker)
    {
      mMap.put(aID, tracker);
    }

    public boolean remove(String aID)
    {
      boolean isRemoved = false;

      if ((aID == null) || (aID.length() <= 0))
      {
        // An empty ID removes a tracker only when exactly one exists; with several, nothing is
        // removed and false is returned.
        if (this.mMap.size() == 1)
        {
          this.mMap.clear();
          isRemoved = true;
        }
      }
      else
      {
        Object obj = this.mMap.remove(aID);
        isRemoved = obj != null;
      }
      return isRemoved;
    }
    public void clear() {
      if (this.mMap.size() > 0)
        this.mMap.clear();
    }

    public int size()
    {
      return this.mMap.size();
    }
  }


  @Override
  public IClipboardPageChangeIndicator getPageChangeIndicator()
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator == null )  {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.optimized =  new LightWeightClipboardPageChangeIndicator(this);
    } else if ( changeIndicator.optimized == null) {
      changeIndicator.optimized =  new LightWeightClipboardPageChangeIndicator(this);
    }
    return changeIndicator.optimized;
  }


  public void resetPageChangeIndicator()
  {
    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if ( changeIndicator != null )  {
      // Only the lightweight indicator is reset; legacy trackers are kept.
      changeIndicator.optimized= null;
    }
  }



  /**
   * Creates a new clipboard page change indicator for this clipboard page and registers it.
   */
  @Override
  public IClipboardPageChangeIndicator attachPageChangeIndicator()
  {

    ChangeIndicatorPojo changeIndicator = (ChangeIndicatorPojo) getClipboardChangeIndicator();
    if (changeIndicator == null) {
      changeIndicator = new ChangeIndicatorPojo();
      addClipboardChangeIndicatorMap(changeIndicator);
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }
    else if (changeIndicator.legacy == null) {
      changeIndicator.legacy = new ClipboardPageChangeIndicatorMap();
    }

    // Unlike getPageChangeIndicator(String), this always adds a new tracker, even when others
    // already exist.
    ClipboardPageChangeIndicator tracker = new ClipboardPageChangeIndicator(changeIndicator.legacy.getNextTrackerSequence(), this.mName, this);
    changeIndicator.legacy.put(tracker.getID(), tracker);
    return tracker;
  }


  @Override
  public boolean addLocalizedMessage(String aMsgDescr, String aFieldName)
  {
    return addMessage(aMsgDescr, aFieldName, false);
  }

  
  @Override
  public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey)
  {
    return addMessage(null, aMsgDescr, aFieldName, false, aPzInsKey );
  }


  /**
   * @param aPropName property name to check
   * @return true if the property is present in the expanded content
   */
  @Override
  public boolean isExpandedProperty(String aPropName)
  {
    return mContent != null && mContent.containsKey(aPropName);
  }


  /**
   * Expands all levels, including property streams, when the active property
   * stream is a DirectStreamContainer.
   */
  @Override
  public void expandPropertiesWithMessages()
  {
    if ((mActivePropertyStream != null) && ((mActivePropertyStream instanceof DirectStreamContainer))) {
      expandAll(true, true);
    }
  }


  @Override
  public String getJSONWithMetaData(SourceResolver resolver) {
    try {

      // Source files are extracted into the page before the JSON is built. An IOException is
      // rethrown unchecked.
      PageSourceHandler.extractSourceFilesFromPage(resolver, this);

    } catch (IOException e) {
      throw new PRRuntimeException(e);
    }
    return getJSONWithMetaData();
  }
}
