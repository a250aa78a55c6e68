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
  
  
}
