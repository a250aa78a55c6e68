/*
 * Abstract base for tree-structured clipboard pages. It holds the per-page state (name, shortcut
 * and open-time values, change lists, a cached Java-page flag and an attached wrapper object) and
 * builds the shared page behaviour on abstract storage hooks that subclasses supply, such as put,
 * putAll, clear and removeOverride. The typed getters read the stored string and the dictionary
 * type and convert them through PRStringFormat. Their PegaAPI overloads hand the property to an
 * Executable when it is backward chaining. Message gathering and retainAll recurse through
 * embedded pages and non-lightweight lists. The attached Java object is resolved lazily, either
 * from the parent page's object or through the thread's wrapper factory, and XML output is written
 * into pooled StringBuffers.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.StringBufferWriter;
import com.lanritec.belvarex.util.UTF8OutputStreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the root class of all classes managing the state of Pega tree
 * structured objects.  It implements ClipboardPageAPI, which defines all
 * common page functionality.
 */

abstract class ClipboardPageBase extends ClipboardObjectImpl
                                 implements ClipboardPageAPI
{

  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Corp.";

  /**
   * Registers the revision id string with ModuleVersion once, when the class is loaded.
   */
  public static final String VERSION =
    ModuleVersion.register(
                "$Id: ClipboardPageBase.java,v 1.39 2007/05/02 15:58:21 devuser Exp $");

  /**
   * The class object is looked up through classForName on first use and kept in the static
   * clipboardPageBaseClass field, so later reads of that field reuse it.
   */
  private static final LogHelper oLog =
                                new LogHelper((ClipboardPageBase.clipboardPageBaseClass == null ? (ClipboardPageBase.clipboardPageBaseClass = classForName("com.lanritec.belvarex.engine.clipboard.ClipboardPageBase")) : ClipboardPageBase.clipboardPageBaseClass));

  /**
   * Read once at class load and defaults to true. When true, getAttachedJavaObject returns null
   * for pages that isJavaPage reports as non-Java, before it touches the parent chain.
   */
  private static final boolean gUseBug4534 =
    Settings.getAsBoolean("Compatibility/CheckDictionaryBeforeGettingAttachedJavaObject",
                          true);

  boolean mReadOnly;

  /**
   * Copied from the source page by replace and cleared by initializeAttributes; this class only
   * stores and returns it.
   */
  Date mDBOpenTime = null;
  boolean mIsShortcut;
  /**
   * Set on the top-level page while getXML runs, but only when reference logging at info level is
   * enabled.
   */
  boolean mIsInXML;
  /**
   * Null means the page has no name; getName reports that as an empty string. setName and rename
   * assign it with different validation rules.
   */
  String mName;
  /**
   * When false, getDictionary returns null. isJavaPage then leaves its result uncached, and
   * isJavaProperty and isJavaPropertyOrPage return false.
   */
  boolean mUseDictionaryLookup = true;
  /**
   * Built lazily and cached only on a top-level page by getRulesetContext, so all pages beneath it
   * share one context.
   */
  RulesetContext mRuleSetContext = null;
  /**
   * Three-state cache for isJavaPage: 'u' means not yet computed, 'y' means a Java page and 'n'
   * means not.
   */
  char mIsJavaPage = 'u';
  /**
   * While true, removeFromClipboard refuses to remove or flush the page and returns false.
   */
  boolean mInDeclarativeLoad;
  private ChangedPropertyLists mChangedPropertyLists;
  /**
   * Once set, attachJavaObject rejects any further object until initializeAttributes resets the
   * field to null.
   */
  private PRObjectWrapper mJavaPageObject;

  public ClipboardPageBase()
  {
  }

  abstract int getValidity();

  public void setInDeclarativeLoad(boolean aNewValue)
  {
    mInDeclarativeLoad = aNewValue;
  }

  //---------------------------------------------------------------------------
  // Method:  getDictionary
  //---------------------------------------------------------------------------

  public Dictionary getDictionary()
  {
    // Only consult the dictionary when dictionary lookup is enabled for this page
    if(mUseDictionaryLookup)
      return super.getDictionary();

    // A null result is read by isJavaPage and isJavaProperty as having no dictionary to consult.
    return null;
  }

  abstract String getClassName(String aReference);

  abstract DeclarativeClass getDeclarativeCache();

  void initializeAttributes()
  {
    // Returns the page to the state of a fresh one: new empty change lists, no attached object, no
    // ruleset context, and the Java-page flag back to unknown so isJavaPage computes it again.
    // mName, mReadOnly, mUseDictionaryLookup and mInDeclarativeLoad are left as they are.
    mIsShortcut              = false;
    mDBOpenTime              = null;
    mChangedPropertyLists    = new ChangedPropertyLists( );
    mJavaPageObject          = null;
    mRuleSetContext          = null;
    mIsJavaPage              = 'u';
  }

  public void clear()
  {
    // Clears with change tracking on and without keeping the read-only state.
    clear(false, false);
  }

  abstract void clear(boolean aAvoidChangeTracking, boolean aKeepReadOnly);

  public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking)
  {
    // Replacing a page with itself does nothing; clearing first would otherwise empty the very
    // source being copied.
    if (this != aSource)
    {
      // The page is emptied first, then filled with the source's properties using option 1 and
      // overwrite, with this page as the target.
      clear(aAvoidChangeTracking, false);
      putAll(aSource, (byte) 1, aAvoidChangeTracking, this, true);
      // aSource must be a ClipboardPageBase here, or the cast throws ClassCastException.
      setDBOpenTime(((ClipboardPageBase)aSource).getDBOpenTime());
      setValid(aSource.isValid());

      // Messages are copied last, so the invalid mark set by addMessages overrides the validity
      // copied just before.
      addMessages(aSource);
    }

    return true;
  }
  
  public boolean addMessages(ClipboardPage aSourcePage)
  {
    
    if (aSourcePage == null)
      throw new InvalidParameterException("aSourcePage",
                                          getClass().getName(),
                                          "addMessages(ClipboardPage)",
                                          "cannot be null.  page: " + getReference());
    
    // Each element is a two-element String array holding a source id and a message. The source
    // page must implement ClipboardPageAPI.
    List sourceMsgList = ((ClipboardPageAPI)aSourcePage).getMessageListWithSourceIDs();
    
    boolean addedAMessage = false;
    if (sourceMsgList != null)
    {
      for (int i=0; i<sourceMsgList.size(); i++)
      {
        //Array of source id, message
        String[] entry = (String[])sourceMsgList.get(i); 
        addToMessageList(entry[0], entry[1]);
        addedAMessage = true;
      }
    }
    // If even one message was copied the page is marked invalid. With none, validity is untouched;
    // the method returns true either way.
    if (addedAMessage)
    {
      setValid(false);
    }
    return true;
  }

  public abstract void addToMessageList(String aSourceID, String aMessage);

  public String getString(PegaAPI aPega, String aReference)
  {
    // A null PegaAPI falls back to a plain read.
    if(aPega == null)
      return getString(aReference);

    // aPega must be an Executable. When it is backward chaining, the property itself is handed
    // over so the executable can supply the value instead of reading the stored string.
    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getStringValueForChaining(getProperty(aReference));
    else
      return getString(aReference);
  }

  /**
   * A value starting with '=' is treated as a reference to another property. For example
   * "=Work.Name" first checks that page "Work" exists on the thread and then returns
   * getString("Work.Name"). Other values longer than one character have their quotes stripped, and
   * values of length 0 or 1 are returned unchanged.
   */
  public String getStringIndirect(String aReference)
  {
    String value = getString(aReference);

    if(value.length() > 1)
    {
      if('=' == value.charAt(0))
      {
        value = value.substring(1);
        int pos = value.indexOf('.');
        if(pos != -1)
        {
          String pageName = value.substring(0, pos);
          if(pageName.length() > 0)
          {
            PRThread prThread = getThread();
            // Without a thread the page-existence check is skipped and getString resolves the
            // reference directly.
            if(prThread != null && !prThread.pageExists(pageName))
              throw new InvalidReferenceException("=" + value, "Page name ("
                                                  + pageName + ") from indirect reference was not found.");
          }
        }
        value = getString(value);
      }
      else
        value = StringUtils.stripQuotes(value);
    }
    return value;
  }

  /**
   * This method renames a top level page.
   *
   * @param aNewPageName the new name for the page.
   *
   * @return  true if successful, false otherwise
   */
  public boolean rename(String aNewPageName)
  {
    // Reserved names are not overridden, so renaming a page whose current name is reserved throws
    // ReadOnlyException.
    return rename(aNewPageName, false);
  }

  public boolean attachJavaObject(PRObjectWrapper aJavaObject)
  {
    // The checks run in this order: read-only, then null argument, then an object already
    // attached, then whether the page is a Java page. The first failing check decides which
    // exception is thrown.
    if (isReadOnly())
    {
      throw new ReadOnlyException(getReference(),
                                  getClass().getName(),
                                  "attachJavaObject(PRObjectWrapper)");
    }
    
    if (aJavaObject == null)
    {
      throw new InvalidParameterException("aJavaObject",
                                          getClass().getName(),
                                          "attachJavaObject(PRObjectWRapper)",
                                          "cannot attach null object to page: " + getReference());
    }
    
    if (mJavaPageObject != null)
    {
      throw new PRRuntimeException(
          "Java object already attached to " +
          getReference() + ".  Use clear() before attaching another object.");
    }

    if(!isJavaPage())
      throw new WrongModeException( "Page " + getReference() + " is not a Java page.");

    mJavaPageObject = aJavaObject;
    // The parent property records a change so change tracking notices the new object. A page with
    // no parent property skips this step.
    ClipboardPropertyBase parentProp = (ClipboardPropertyBase)getParentProperty();
    if (parentProp != null)
    {
      parentProp.trackChange(null);
    }
    return true;
  }

  public PRObjectWrapper getAttachedJavaObject()
  {
    return getAttachedJavaObject(true);
  }

  public PRObjectWrapper getAttachedJavaObjectIfPresent()
  {
    // Never triggers a parent lookup or creation, so it can return null even on a Java page.
    return mJavaPageObject;
  }

  /**
   * Returns the Java object attached to this page, taking it from the
   * parent page's Java object if possible and optionally creating it
   * when it is still missing.
   */
  public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing)
  {
    // A cached object is returned without consulting the parent or the thread again.
    if(mJavaPageObject != null)
      return mJavaPageObject;

    if (gUseBug4534 && isJavaPage() == false)
      return null;

    ClipboardPageBase parentPage = (ClipboardPageBase)getParentPage();
    PRObjectWrapper parentObject = null;

    if (parentPage != null)
    {
      // Recurses upward with creation enabled, so ancestors' objects are resolved from the top
      // down before this page asks its parent's wrapper for its own object.
      parentObject = parentPage.getAttachedJavaObject(true);
      if(parentObject != null)
      {
        ClipboardProperty parentProp = getParentProperty();

        PRObjectWrapper objectFromParent = null;
        try
        {
          PRThread thread = getThread();
          PublicAPI tools = null;

          if (thread != null)
            tools = thread.getPublicAPI();

          if (oLog.isDebugEnabled())
          {
            oLog.debug("getting embedded Java object for " + getReference());
          }

          // if the property is a list, then the Java getter method call is different.
          if(((ClipboardPropertyBase)parentProp).isListElement())
          {
            objectFromParent = parentObject.prGetObject(tools, parentProp, parentProp.getParentProperty().getName(), parentProp.indexOf()-1);
          }
          else
          {
            objectFromParent = parentObject.prGetObject(tools, parentProp, parentProp.getName());
          }
        }
        catch (PRRuntimeException ex)
        {
          throw ex;
        }
        catch (Exception ex)
        {
          // Wrap the exception in a PRRuntimeException and throw
          throw new PRRuntimeException(
              "exception caught during invocation of " +
              "PRObjectWrapper.prGetObject() for Java Property " +
              getReference() + ".  Message: " +
              ex.getMessage(), ex);
        }

        // Even a null result from the parent is stored, which leaves the field null so the
        // creation step below can still run.
        mJavaPageObject = objectFromParent;
      }
    }

    // Creation happens only when the parent chain supplied nothing and the caller asked for it.
    if (mJavaPageObject == null && aCreateIfMissing)
    {
      PRThreadImpl thread = (PRThreadImpl)getThread();

      // Java page object generation can be disabled on the thread;
      // in that case no object is created.
      if ((thread == null) || thread.getJavaPageObjectGenerationEnabled())
      {
        createJavaPageObject(thread);
      }
    }

    return mJavaPageObject;
  }

  public void createJavaPageObject(PRThread aThread)
  {
    // Nothing is created without a thread, because both the wrapper factory and the PublicAPI come
    // from it.
    if (aThread == null)
       return;

    ClipboardPageBase parentPage = (ClipboardPageBase)getParentPage();
    PRObjectWrapper parentObject = null;

    if (parentPage != null)
    {
      // The parent's object is resolved, or created, first so the new wrapper can be set on it
      // below.
      parentObject = parentPage.getAttachedJavaObject(true);
    }

    // A missing class info, or a null or empty wrapper class name, creates nothing and leaves
    // mJavaPageObject as it was.
    ClassInfo ci = getClassInfo();
    if (ci != null)
    {
      String javaWrapperClassName = ci.getJavaWrapperClass();
      if (javaWrapperClassName != null && javaWrapperClassName.length() > 0)
      {
        try
        {
          // Ask the factory to instantiate an instance of the appropriate
          // Java wrapper class
          mJavaPageObject = ((PegaAPI)aThread.getPublicAPI()).getJavaPageWrapperFactory().
                              getWrapper(javaWrapperClassName);
        }
        catch (PRObjectWrapperException ex)
        {
          // Wrap the exception in a PRRuntimeException and throw
          throw new PRRuntimeException(
              "caught PRObjectWrapperException while attempting " +
              "to create new instance of " + javaWrapperClassName +
              " to attach to Java Page " + getReference(), ex);
        }

        // Set the embedded Java object as a property value on the PRObjectWrapper of the parent, if it exists
        if(parentObject != null)
        {
          // This mirrors the getter path in getAttachedJavaObject: list elements are set with the
          // list's name and a zero-based index, and other properties with their own name.
          ClipboardProperty parentProp = getParentProperty();
          try
          {
            PublicAPI tools = null;

            if (aThread != null)
              tools = aThread.getPublicAPI();

            if (oLog.isDebugEnabled())
            {
              oLog.debug("setting embedded Java object for " + getReference());
            }

            // if the property is a list, then the Java setter method call is different.
            if(((ClipboardPropertyBase)parentProp).isListElement())
            {
              parentObject.prSet(tools, parentProp, parentProp.getParentProperty().getName(), parentProp.indexOf()-1, mJavaPageObject);
            }
            else
            {
              parentObject.prSet(tools, parentProp, parentProp.getName(), mJavaPageObject);
            }
          }
          catch (PRRuntimeException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            // Wrap the exception in a PRRuntimeException and throw
            throw new PRRuntimeException(
                "exception caught during invocation of " +
                "PRObjectWrapper.prGetObject() for Java Property " +
                getReference() + ".  Message: " +
                ex.getMessage(), ex);
          }
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  // Method:  getMessagesAll
  //---------------------------------------------------------------------------

  public String getMessagesAll()
  {
    // Borrows a pooled buffer with an initial size of 1024. The text is copied out into a String
    // before the buffer is released, so the pool can reuse it.
    StringBuffer message = StringBufferFactory.acquire(1024);
    getMessagesAll(this, message);
    String value = message.substring(0, message.length());
    StringBufferFactory.release(message);
    return value;
  }
  
  /**
   * Appends one line per property that carries messages, in the form "reference: messages", with
   * references computed relative to aTopPage. The top page's own messages go in unlabelled, and a
   * newline separates each entry from earlier text.
   */
  void getMessagesAll(ClipboardPage aTopPage, StringBuffer aMessageBuffer)
  {
    String objectMsgs = getMessagesObject();
    if (objectMsgs.length() > 0)
    {
      if (aMessageBuffer.length() > 0)
        aMessageBuffer.append("\n");
      if (!this.equals(aTopPage))
      {
        ClipboardPropertyBase parent = (ClipboardPropertyBase)getParentProperty();
        if (parent != null)
          aMessageBuffer.append(parent.getReference(aTopPage)).append(": ");
      }
      aMessageBuffer.append(objectMsgs);
    }
    
    // Page properties recurse. List properties marked lightweight are skipped, so messages on
    // their elements are not reported.
    Iterator it = this.values().iterator();
    while(it.hasNext())
    {
      ClipboardPropertyBase prop = (ClipboardPropertyBase)it.next();
      String propMsg = prop.getMessages();
      if (propMsg.length() > 0)
      {
        if (aMessageBuffer.length() > 0)
          aMessageBuffer.append("\n");
        aMessageBuffer.append(prop.getReference(aTopPage)).append(": ").append(propMsg);
      }
      if (prop.isPage())
      {
        ClipboardPageBase page = (ClipboardPageBase)prop.getPageValue();
        page.getMessagesAll(aTopPage, aMessageBuffer);
      }
      else if (prop.isList() && !prop.isLightweight())
      {
        Iterator listIterator = ((ClipboardPropertyBase)prop).iterator();
        while (listIterator.hasNext())
        {
          ClipboardPropertyBase listProp = (ClipboardPropertyBase)listIterator.next();
          propMsg = listProp.getMessages();
          if (propMsg.length() > 0)
          {
            if (aMessageBuffer.length() > 0)
              aMessageBuffer.append("\n");
            aMessageBuffer.append(listProp.getReference(aTopPage)).append(": ").append(propMsg);
          }
          if (listProp.isPage())
          {
            ClipboardPageBase page = (ClipboardPageBase)listProp.getPageValue();
            page.getMessagesAll(aTopPage, aMessageBuffer);
          }
        }
      }
    }
    return;
  }

  //---------------------------------------------------------------------------
  // Method:  getMessagesMap
  //---------------------------------------------------------------------------

  public Map getMessagesMap()
  {
    return getMessagesMap(this, false);
  }
  
  public Map getMessagesMapByEntryHandle()
  {
    return getMessagesMap(this, true);
  }
  
  /**
   * Returns null when nothing in the tree has messages, because the map is only created on the
   * first message. Keys are references or entry handles relative to aTopPage, and the top page's
   * own messages use the key "". A later message under the same key replaces the earlier one.
   */
  private Map getMessagesMap(ClipboardPage aTopPage, boolean aReturnEntryHandles)
  {

    HashMap msgsMap = null;

    // Get all the properties and do the value - property association
    // TODO: this can be heavily optimized to avoid creation in many situations !!!!
    // remember, we are talking to n level deep data models...
    String objectMsgs = getMessagesObject();
    if (objectMsgs.length() > 0)
    {
      if (msgsMap == null)
        msgsMap = new HashMap();
      // Stays "" for the top page, and also for a nested page that has no parent property.
      String thisRef = "";
      if (!this.equals(aTopPage))
      {
        ClipboardPropertyBase parent = (ClipboardPropertyBase)getParentProperty();
        if (parent != null)
          thisRef = aReturnEntryHandles ? parent.getEntryHandle(aTopPage, true) : parent.getReference(aTopPage);
      }
      msgsMap.put(thisRef, objectMsgs);
    }

    Iterator it = this.values().iterator();
    while(it.hasNext())
    {
      ClipboardPropertyBase prop = (ClipboardPropertyBase)it.next();
      String propMsg = prop.getMessages();
      if (propMsg.length() > 0)
      {
        if (msgsMap == null)
          msgsMap = new HashMap();
        msgsMap.put(aReturnEntryHandles ? prop.getEntryHandle(aTopPage, true) : prop.getReference(aTopPage), propMsg);
      }
      if (prop.isPage())
      {
        ClipboardPageBase page = (ClipboardPageBase)prop.getPageValue();
        // Nested maps are merged into this one, so the whole tree ends up in a single flat map.
        Map subMap = page.getMessagesMap(aTopPage, aReturnEntryHandles);
        if (subMap != null)
        {
          if (msgsMap == null)
            msgsMap = new HashMap();
          msgsMap.putAll(subMap);
        }
      }
      else if (prop.isList() && !prop.isLightweight())
      {
        Iterator listIterator = ((ClipboardPropertyBase)prop).iterator();
        while (listIterator.hasNext())
        {
          ClipboardPropertyBase listProp = (ClipboardPropertyBase)listIterator.next();
          propMsg = listProp.getMessages();
          if (propMsg.length() > 0)
          {
            if (msgsMap == null)
              msgsMap = new HashMap();
            msgsMap.put(aReturnEntryHandles ? listProp.getEntryHandle(aTopPage, true) : listProp.getReference(aTopPage), propMsg);
          }
          if (listProp.isPage())
          {
            ClipboardPageBase page = (ClipboardPageBase)listProp.getPageValue();
            Map subMap = page.getMessagesMap(aTopPage, aReturnEntryHandles);
            if (subMap != null)
            {
              if (msgsMap == null)
                msgsMap = new HashMap();
              msgsMap.putAll(subMap);
            }
          }
        }
      }
    }

    return msgsMap;
  }

  //---------------------------------------------------------------------------
  // Method: put
  //---------------------------------------------------------------------------

  abstract void put(String aReference, ClipboardProperty aProp, boolean aTransaction,
      boolean aAvoidChangeTracking, boolean aCheckMode);


  /**
   * Returns the instance created by initializeAttributes; callers share it rather than receiving a
   * copy.
   */
  public ChangedPropertyLists getChangeLists()
  {

    return mChangedPropertyLists;
  }

  public void putAll(Map aSource)
  {
    // Option 1 with change tracking on, no explicit target page and no overwrite.
    putAll(aSource, (byte) 1, false, null, false);
  }

  public void putAll(Map aSource, byte aPutAllOption)
  {
    putAll(aSource, aPutAllOption, false, null, false);
  }

  /**
   * Stored under the property's own name as a transaction, with change tracking on and no mode
   * check.
   */
  public void put(ClipboardProperty aProperty)
  {
    if (aProperty == null)
      throw new InvalidParameterException("aProperty",
                                          getClass().getName(),
                                          "put(ClipboardProperty)",
                                          "cannot be null.  page: " + getReference());
    
    put(aProperty.getName(), aProperty, true, false, false);
  }

  //---------------------------------------------------------------------------
  // Method: put
  //---------------------------------------------------------------------------
  public Object put(Object aReference, Object aValue)
  {
    // Map-style put. Both argument types are checked, and it always returns null rather than a
    // previous value.
    if (!(aReference instanceof String))
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "put(Object, Object)",
                                          "must be a String.  page: " + getReference());

    if (!(aValue instanceof ClipboardPropertyBase))
      throw new InvalidParameterException("aValue",
                                          getClass().getName(),
                                          "put(Object, Object)",
                                          "must be a ClipboardProperty.  page: " + getReference());

    put((String)aReference, (ClipboardProperty)aValue, true, false, false);

    return null;
  }

  //---------------------------------------------------------------------------
  // Method: removeFromClipboard
  //---------------------------------------------------------------------------

  /**
   * Removes a Page from Clipboard.
   *
   * @param aOverrideReserved if set to true, reserved Pages can be removed as well.
   *
   * @return  true if successful, false otherwise
   */
  public boolean removeFromClipboard(boolean aOverrideReserved)
  {
    /*
    * Special case: if parser or deserializer is running inside the declarative
    * engine, we cannot remove or flush the page. We simply do nothing.
    */
    if (mInDeclarativeLoad)
      return false;

    /*
     * Declarative pages are first offered to the declarative page utilities to flush.
     */
    if ((mName != null) && (mName.startsWith("Declare_")))
    {
      PRThread thread = ThreadContainer.get();

      if (thread != null)
      {
        PegaAPI api = (PegaAPI)thread.getPublicAPI();
        if (api != null)
        {
          if (api.getDeclarativePageUtils().flushPage(mName))
          {
            // Flush succeeded, nothing more to remove.
            return true;
          }
        }
      }
    }

    // Get the parent
    ClipboardObject parent = this.getParent();
    // Only pages held directly by a PageDirectory can be removed; a page embedded under a property
    // returns false.
    if (parent instanceof PageDirectory)
    {
      if (!aOverrideReserved && PropertyReference.reservedPageName(this.getName()))
        return false;
      // The expanded page is removed before the directory entry is dropped.
      removeExpandedPage();
      return ((PageDirectory)parent).removePage(mName);
    }

    // We cannot remove this page
    return false;
  }

  public final boolean hasAccessReserved(String aReference)
  {
    // Only the last segment of the reference is checked; for "A.B.C" that is "C".
    return PropertyInfoBase.hasAccessReserved(
        PropertyReference.getLastProperty(aReference));
  }

  // Has Protected Access Only
  public boolean hasAttrProtected(String aReference)
  {
    // True when the property's attribute string carries the "@P" marker.
    return PropertyInfoBase.isAttributePresent(getAttribute(aReference),
                                               "@P");
  }

  public abstract boolean isEmpty(String aReference);

  //---------------------------------------------------------------------------
  // Method: get
  //---------------------------------------------------------------------------

  public Object get(Object aReference)
  {
    if (!(aReference instanceof String))
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "get(Object)",
                                          "must be a String.  page: " + getReference());

    // Map-style get: only String keys are accepted, and they are resolved through getProperty.
    return getProperty((String)aReference);
  }

  //---------------------------------------------------------------------------
  // Method: retainAll
  //---------------------------------------------------------------------------

  /**
   * Retains only the properties that are in the specified collection.
   */
  public boolean retainAll(Collection aRetainCollection, boolean aTracked)
  {
    // Starts at level 1, where the first node of each reference names a property on this page.
    return retainAll(aRetainCollection, aTracked, 1);
  }

  /**
   * aRecursionLevel tells which node of a PropertyReference names a property on the page being
   * visited. It grows by one at each embedded page, while the retain lists built here are passed
   * down to those pages.
   */
  private boolean retainAll(Collection aRetainCollection, boolean aTracked, int aRecursionLevel)
  {
    if (aRetainCollection == null)
      throw new InvalidParameterException("aRetainCollection",
                                          getClass().getName(),
                                          "retainAll(Collection)",
                                          "cannot be null.  page: " + getReference());
    
    // An empty collection clears the page and reports true, even when the page was already empty.
    if (aRetainCollection.size() == 0)
    {
      clear();
      return true;
    }
    
    boolean changedContent = false;
    boolean retainUsingProperties = false;
    Map retainMap = new HashMap();
    Object retainEntry = null;
    Iterator iterator = aRetainCollection.iterator();
    // The type of the first entry decides the mode: ClipboardProperty objects, or Strings and
    // references. A later String in property mode, or property in string mode, throws.
    for (boolean firstTime = true; iterator.hasNext(); )
    {
      retainEntry = iterator.next();
      
      // Check whether we're retrieving strings or property references
      if (firstTime)
      {
        if (retainEntry instanceof ClipboardProperty)
          retainUsingProperties = true;
        firstTime = false;
      }
      
      // String reference
      if (retainEntry instanceof String)
      {
        if (retainUsingProperties)
          throw new InvalidParameterException("aRetainCollection",
                                              getClass().getName(),
                                              "retainAll(Collection)",
                                              "must contain either all String or all ClipboardProperty objects.  page: " + getReference());
        // An atomic name such as "Status" keeps the whole property, marked by a null value. If a
        // deeper reference to the same name appears in either order, its list replaces the null
        // and only the listed parts are kept.
        String propName = PropertyReference.getNameIfAtomic((String)retainEntry);
        if (propName != null)
        {
          // A null entry retains the whole property; an existing list of
          // sub-references for the same name is kept as it is.
          if (retainMap.get(propName) == null)
            retainMap.put(propName, null);
          continue;
        }
        // Parsed through the pool with reserved pages allowed. The first node gives the property
        // name on this page, and the whole reference is kept for the deeper levels.
        PropertyReference propRef = PropertyReferencePool.get((String)retainEntry, true/*aSupportReservedPages*/);
        propName = propRef.getNodeName(1);
        ArrayList refList = (ArrayList)retainMap.get(propName);
        if(refList == null)
        {
          refList = new ArrayList();
          retainMap.put(propName, refList);
        }
        refList.add(propRef);
      }

      // Property reference
      else if (retainEntry instanceof PropertyReference)
      {
        PropertyReference propRef = (PropertyReference)retainEntry;
        // Only references that still have a node at this level contribute; shorter ones add
        // nothing here.
        if (propRef.size() > aRecursionLevel)
        {
          String propName = propRef.getNodeName(aRecursionLevel);
          ArrayList refList = (ArrayList)retainMap.get(propName);
          if(refList == null)
          {
            refList = new ArrayList();
            retainMap.put(propName, refList);
          }
          refList.add(propRef);
        }
      }

      // Property
      else if (retainEntry instanceof ClipboardProperty)
      {
        if (!retainUsingProperties)
          throw new InvalidParameterException("aRetainCollection",
                                              getClass().getName(),
                                              "retainAll(Collection)",
                                              "must contain either all String or all ClipboardProperty objects.  page: " + getReference());
        // Property mode is keyed by name, so a later entry with the same name replaces the earlier
        // one.
        retainMap.put(((ClipboardProperty)retainEntry).getName(), retainEntry);
      }

      // Invalid parameter
      else
        throw new InvalidParameterException("aRetainCollection",
                                            getClass().getName(),
                                            "retainAll(Collection)",
                                            "must contain only String or ClipboardProperty objects.  page: " + getReference());
    }

    // Now find all properties on the page that are not in the retain map
    iterator = this.keySet().iterator();
    while (iterator.hasNext())
    {
      String propName = (String)iterator.next();
      if (!retainMap.containsKey(propName))
      {
        this.removeOverride(propName, true, aTracked, false);
        changedContent = true;
      }
      else if (!retainUsingProperties)
      {
        // A null list means the whole property was named, so it is kept untouched.
        ArrayList refList = (ArrayList)retainMap.get(propName);
        if (refList != null)
        {
          ClipboardProperty prop = this.getProperty(propName);
          char propMode = prop.getMode();
          // Multipage groups
          if (PropertyInfoImpl.isModeGroup(propMode))
          {
            HashMap subscriptMap = new HashMap();
            PropertyReference propRef;
            Iterator iter = refList.iterator();
            while (iter.hasNext())
            {
              propRef = (PropertyReference)iter.next();
              String subscript = propRef.getSubscriptString(aRecursionLevel);
              if (subscript.length() > 0)
              {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);
                if (subscriptList == null)
                {
                  subscriptList = new ArrayList();
                  subscriptMap.put(subscript, subscriptList);
                }
                subscriptList.add(propRef);
              }
            }
            // Pick up references that are applied to all elements of the group
            ArrayList wildcardRefs = (ArrayList)subscriptMap.get("*");
            ClipboardProperty elementProp;
            iter = prop.iterator();
            while (iter.hasNext())
            {
              elementProp = (ClipboardProperty)iter.next();
              // Without a wildcard, group elements whose name matches no listed subscript are
              // removed from the group page.
              if ((wildcardRefs == null) && !subscriptMap.containsKey(elementProp.getName()))
              {
                ((ClipboardPageBase)prop.getPageValue()).removeOverride(elementProp.getName(), true, aTracked, false);
                changedContent = true;
              }
              else if (PropertyInfoImpl.isModePageGroup(propMode))
              {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(elementProp.getName());
                if (wildcardRefs != null)
                {
                  if (subscriptList == null)
                    subscriptList = wildcardRefs;
                  else
                    subscriptList.addAll(wildcardRefs);
                }
                changedContent |= ((ClipboardPageBase)elementProp.getPageValue()).retainAll(subscriptList, aTracked, aRecursionLevel+1);
              }
            }
          }
          else if (prop.isPage())
            changedContent |= ((ClipboardPageBase)prop.getPageValue()).retainAll(refList, aTracked, aRecursionLevel+1);
          // Lists of values
          else if (PropertyInfoImpl.isModeList(propMode))
          {
            HashMap subscriptMap = new HashMap();
            PropertyReference propRef;
            Iterator iter = refList.iterator();
            while (iter.hasNext())
            {
              propRef = (PropertyReference)iter.next();
              String subscript = propRef.getSubscriptString(aRecursionLevel);
              if (subscript.length() > 0)
              {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);
                if (subscriptList == null)
                {
                  subscriptList = new ArrayList();
                  subscriptMap.put(subscript, subscriptList);
                }
                subscriptList.add(propRef);
              }
            }
            // Pick up references that are applied to all elements of the list
            ArrayList wildcardRefs = (ArrayList)subscriptMap.get("*");
            ClipboardProperty elementProp;
            int propsExamined = 1;
            int propsRemoved = 0;
            iter = prop.iterator();
            while (iter.hasNext())
            {
              elementProp = (ClipboardProperty)iter.next();
              // propsExamined counts original positions from 1, and propsRemoved shifts the index
              // after earlier removals. For a list of 4 keeping "(3)": position 1 is removed at
              // index 1, position 2 at index 1, position 3 is kept, and position 4 is removed at
              // index 2.
              if ((wildcardRefs == null) && !subscriptMap.containsKey(Integer.toString(propsExamined)))
              {
                prop.remove(propsExamined - propsRemoved);
                propsRemoved++;
                changedContent = true;
              }
              else if (PropertyInfoImpl.isModePageList(propMode))
              {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(Integer.toString(propsExamined));
                if (wildcardRefs != null)
                {
                  if (subscriptList == null)
                    subscriptList = wildcardRefs;
                  else
                    subscriptList.addAll(wildcardRefs);
                }
                changedContent |= ((ClipboardPageBase)elementProp.getPageValue()).retainAll(subscriptList, aTracked, aRecursionLevel+1);
              }
              propsExamined++;
            }
          }
        }
      }
      else
      {
        // In property mode, only page-valued entries recurse, and only when this page's property
        // is a page or a group. The recursion restarts at level 1 using the retained page's
        // property values, and other same-named properties stay unchanged.
        ClipboardProperty retainProp = (ClipboardProperty)retainMap.get(propName);
        char propMode = this.getMode(propName);
        if (retainProp.isPage())
        {
          if (PropertyInfoImpl.isModePage(propMode) ||
              PropertyInfoImpl.isModeGroup(propMode))
          {
            ClipboardProperty prop = this.getProperty(propName);
            changedContent |= ((ClipboardPageBase)prop.getPageValue()).retainAll(retainProp.getPageValue().values(), aTracked);
          }
        }
      }
    }    
    return changedContent;
  }


  abstract void removeExpandedPage();

  public boolean retainAll(Collection aRetainCollection)
  {
    // Removals are tracked by default.
    return retainAll(aRetainCollection, true);
  }

  //---------------------------------------------------------------------------
  // Method: replace
  //---------------------------------------------------------------------------
  /**
   * Replaces the properties of this Page with the properties of another Page.
   * Change tracking is skipped when both pages are top level pages.
   *
   */
  public boolean replace(ClipboardPage aSource)
  {
    if (aSource == null)
      throw new InvalidParameterException("aSource",
                                          getClass().getName(),
                                          "replace(ClipboardPage)",
                                          "cannot be null.  page: " + getReference());
    
    boolean avoidChangeTracking = false;
    
    ClipboardPage sourceTopLevelPage = ((ClipboardPageBase)aSource).getTopLevelPage("Code-");
    ClipboardPage targetTopLevelPage = getTopLevelPage("Code-");
    // Change tracking is skipped only when both pages are their own top-level pages, for example
    // when one top-level page replaces another.
    avoidChangeTracking = (sourceTopLevelPage == aSource && targetTopLevelPage == this);
    
    return replace(aSource, avoidChangeTracking);
  }

  //---------------------------------------------------------------------------
  // Method: prune
  //---------------------------------------------------------------------------
  public void prune()
  {
    // Read-only or empty pages are left as they are.
    if (isReadOnly() || isEmpty())
      return;

    // Prune all aProperties of the page, except for "Embed" pages
    Iterator iter = this.values().iterator();
    while (iter.hasNext())
    {
      ClipboardPropertyBase prop = (ClipboardPropertyBase)iter.next();
      // Pages whose class name starts with "Embed-" are skipped entirely.
      if (prop.isPage() && prop.getPageValue().getClassName().startsWith("Embed-"))
        continue;
      // Properties whose checkMode is 'r' are left alone. Others are pruned and then removed
      // without being tracked if they end up empty.
      if (prop.checkMode() != 'r')
      {
        prop.prune();
        if (prop.isEmpty())
          this.removeOverride(prop.getName(), true, true, false);
      }
    }
  }

  //---------------------------------------------------------------------------
  // Method: trackChange
  //---------------------------------------------------------------------------
  void trackChange(ClipboardProperty aProperty)
  {
    // Changes are recorded only when a top-level page is found; otherwise nothing is tracked.
    ClipboardPage topLevelPage = getTopLevelPage("Code-");
    if (topLevelPage == null)
      return;    
    // On a group page the change is recorded on the group's parent property as a whole. Otherwise
    // aProperty, which must be a ClipboardPropertyBase, records it relative to this page.
    if (this.isGroup())
    {
      ((ClipboardPropertyBase)this.getParentProperty()).trackChange(null);
    }
    else 
    {
      ((ClipboardPropertyBase)aProperty).trackChange(null, this, null, null);
    }
  }
  
  void trackDeletion(PropertyReference aReferenceBeforeDeletion, ClipboardProperty aProperty)
  {
    ClipboardPage topLevelPage = getTopLevelPage("Code-");
    if (topLevelPage == null)
      return;
    // A deletion inside a group is recorded on the group property against that property's own
    // parent page.
    if (this.isGroup())
    {
      ClipboardPropertyBase parentProp = (ClipboardPropertyBase)this.getParentProperty();
      parentProp.trackDeletion(aReferenceBeforeDeletion, parentProp.getParentPage(), parentProp);
    }
    else 
    {
      ((ClipboardPropertyBase)aProperty).trackDeletion(aReferenceBeforeDeletion, this, null);
    }
  }

  abstract void putStringOverride(String aReference, String aValue,
                                  boolean aTransaction,
                                  boolean aAvoidChangeTracking,
                                  boolean aCheckMode);

  abstract Object removeOverride(String aReference, boolean aCheckReserved,
      boolean aTransaction,
      boolean aAvoidChangeTracking);

  // Internal version of rename to allow aOverrideReserved
  public boolean rename(String aNewPageName, boolean aOverrideReserved)
  {
    // A page with a reserved name can only be renamed if aOverrideReserved is true.
    if (!aOverrideReserved)
    {
      if (PropertyReference.reservedPageName(getName()))
      {
        throw new ReadOnlyException(getReference(),
                                    getClass().getName(),
                                    "rename(String)",
                                    "current page name '" + getName() + "' is reserved");
      }
    }

    // If the page is an embedded page, fail the call
    if (this.isEmbedded())
    {
      throw new InvalidParameterException("aNewPageName",
                                          getClass().getName(),
                                          "rename(String)",
                                          "cannot rename embedded page: " + getReference());
    }

    if (aNewPageName != null)
    {
      // If the new page name is symbolic, don't allow it
      if (PropertyReference.symbolicPageName(aNewPageName))
      {
        throw new InvalidParameterException("aNewPageName",
                                            getClass().getName(),
                                            "rename(String)",
                                            "new page name '" + aNewPageName + "' is symbolic");
      }

      // If the new page name is a reserved page name, only allow it if aOverrideReserved is true.
      if (!aOverrideReserved)
      {
        if (PropertyReference.reservedPageName(aNewPageName))
        {
          throw new InvalidParameterException("aNewPageName",
                                              getClass().getName(),
                                              "rename(String)",
                                              "new page name '" + aNewPageName + "' is reserved");
        }
      }

      // If the specified page name is not null but is invalid,
      // fail the rename.
      if (aNewPageName != null && aNewPageName.length() > 0 &&
          !PropertyReference.validPageName(aNewPageName))
      {
        throw new InvalidParameterException("aNewPageName",
                                            getClass().getName(),
                                            "rename(String)",
                                            "invalid page name: " + aNewPageName);
      }
    }

    // Update the page in its parent PageDirectory map
    ClipboardObject parent = this.getParent();

    // A page whose parent is not a PageDirectory returns false without renaming. A page with no
    // parent is first attached to its thread, which must be a PRThreadImpl acting as a
    // PageDirectory.
    if(parent != null && !(parent instanceof PageDirectory))
      return false;

    if (parent == null)
    {
      setParent((PRThreadImpl)this.getThread());
      parent = this.getParent();
    }

    ((PageDirectory)parent).renamePage(this, aNewPageName);

    // Rename this page
    mName = aNewPageName;
    return true;
  }

  public ClipboardProperty getProperty(String aReference, String aEntryCodes)
  {
    // The entry codes are set on the property that getProperty returns, so that call must not
    // return null.
    ClipboardProperty prop = getProperty(aReference);
    prop.setEntryCode(aEntryCodes);
    return prop;
  }

  public String getSubscript()
  {
    ClipboardObject parentProp = this.getParent();
    // The parent property's name serves as the subscript when that property sits on a page. Pages
    // with any other parent throw WrongModeException.
    if (parentProp != null && parentProp instanceof ClipboardPropertyBase)
    {
      ClipboardObject groupPage = parentProp.getParent();

      if (groupPage != null && groupPage instanceof ClipboardPage)
        return ((ClipboardPropertyBase)parentProp).getName();
    }
    throw new WrongModeException("Page " + this.getReference() +
                                 " is not an element of a Page or Group.");
  }

  abstract void putAll(Map aSource, byte aPutAllOption,
      boolean aAvoidChangeTracking,
      ClipboardPageBase aTargetPage, boolean aOverwrite);

  public void setName(String aName)
  {
    // Unlike rename, this only checks identifier syntax and does not check reserved or symbolic
    // names.
    if (!PropertyReference.isValidIdentifier(aName))
    {
      throw new InvalidParameterException("aName",
                                          getClass().getName(),
                                          "setName(String)",
                                          "invalid page name: " + aName);
    }

    mName = aName;
  }

  public ClipboardPage copy()
  {
    return copy(false);
  }

  public ClipboardPage copy(boolean aReadOnlyCopy)
  {
    // Determine whether change tracking should be disabled based on the
    // page being a top-level page and whether it contains any declarative
    // descriptions.
    boolean avoidChangeTracking = false;
    // A top-level page is copied without change tracking. A nested page is too, but only when its
    // declarative cache exists and has no variable descriptions; with no cache, tracking stays on.
    avoidChangeTracking = this.getTopLevelPage("Code-") == this;
    if (!avoidChangeTracking)
    {
      DeclarativeClass declClass = getDeclarativeCache();
      if (declClass != null)
        avoidChangeTracking = !declClass.containsVariableDescriptions();
    }

    return copy(aReadOnlyCopy, avoidChangeTracking);
  }

  public boolean setUseDictionaryLookup(boolean aValue)
  {
    // Returns the previous value so a caller can restore it afterwards.
    boolean oldValue = mUseDictionaryLookup;
    mUseDictionaryLookup = aValue;
    return oldValue;
  }

  public boolean useDictionaryLookup()
  {
    return mUseDictionaryLookup;
  }

  public void copyParameterValues(ParameterPage aParmPage)
  {
    if (aParmPage == null)
      throw new InvalidParameterException("aParmPage",
                                          getClass().getName(),
                                          "copyParameterValues(ParameterPage)",
                                          "cannot be null.  page: " + getReference());
    
    Object key, value;
    ClipboardProperty prop;

    // Each parameter is written to the property of the same name through getProperty, with its
    // value passed as an object to setValue.
    if (aParmPage.size() > 0)
    {
      Iterator iterator =
                  aParmPage.keySet().iterator();
      while (iterator.hasNext())
      {
        key = iterator.next();
        value = aParmPage.getParameterValue((String)key);
        prop = getProperty((String)key);

        prop.setValue(value);
      }
    }
  }

  public char getMode(String aReference)
  {
    // Returns ' ' when the reference has no attribute string.
    char mode = ' ';
    String attr = getAttribute(aReference);

    if (attr != null)
      mode = PropertyInfoBase.getModeFromAttribute(attr);
    
    return mode;
  }

  public char getType(String aReference)
  {
    // Returns '?' when the reference has no attribute string.
    char type = '?';
    String attr = getAttribute(aReference);

    if (attr != null)
      type = PropertyInfoBase.getTypeFromAttribute(attr);

    return type;
  }

  public BigDecimal getBigDecimal(String aReference)
  {
    // The stored string and the type from the attribute together drive the conversion, and the
    // reference is passed along for error reporting.
    String internalFormat = getString(aReference);
    char type = getType(aReference);
    return PRStringFormat.pegaToBigDecimal(type, internalFormat, aReference);
  }
  
  public boolean isShortcut()
  {
    return mIsShortcut;
  }

  public void setIsShortcut(boolean aValue)
  {
    mIsShortcut = aValue;
  }

  public Date getDBOpenTime()
  {
    return mDBOpenTime;
  }

  public String getName()
  {
    // An unnamed page reports an empty string rather than null.
    return mName == null ? "" : mName;
  }

  public void setDBOpenTime(Date aDBOpenTime)
  {
    mDBOpenTime = aDBOpenTime;
  }

  public int getInteger(String aReference)
  {
    // The null check runs before getString, so a null reference fails with this page's reference
    // in the message.
    if (aReference == null)
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "getInteger(String)",
                                          "cannot be null.  page: " + getReference());
    
    String internalFormat = getString(aReference);
    char type = getType(aReference);
    return PRStringFormat.pegaToInteger(type, internalFormat, aReference);
  }

  public double getDouble(String aReference)
  {
    if (aReference == null)
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "getDouble(String)",
                                          "cannot be null.  page: " + getReference());
    
    String internalFormat = getString(aReference);
    char type = getType(aReference);
    return PRStringFormat.pegaToDouble(type, internalFormat, aReference);
  }

  public Date getDate(String aReference)
  {
    if (aReference == null)
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "getDate(String)",
                                          "cannot be null.  page: " + getReference());
    
    String internalFormat = getString(aReference);
    char type = getType(aReference);
    return PRStringFormat.pegaToDate(type, internalFormat, aReference);
  }

  public boolean getBoolean(String aReference)
  {
    if (aReference == null)
      throw new InvalidParameterException("aReference",
                                          getClass().getName(),
                                          "getBoolean(String)",
                                          "cannot be null.  page: " + getReference());
    
    String internalFormat = getString(aReference);
    char type = getType(aReference);
    // False is passed as the extra argument to the boolean conversion.
    return PRStringFormat.pegaToBoolean(type, internalFormat, false,
                                        aReference);
  }

  /**
   * Each chaining overload follows the getString(PegaAPI, String) pattern: null means a plain
   * read, and a backward-chaining Executable supplies the value from the property.
   */
  public int getInteger(PegaAPI aPega, String aReference)
  {
    if(aPega == null)
      return getInteger(aReference);

    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getIntegerValueForChaining(getProperty(aReference));
    else
      return getInteger(aReference);
  }

  public double getDouble(PegaAPI aPega, String aReference)
  {
    if(aPega == null)
      return getDouble(aReference);

    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getDoubleValueForChaining(getProperty(aReference));
    else
      return getDouble(aReference);
  }

  public Date getDate(PegaAPI aPega, String aReference)
  {
    if(aPega == null)
      return getDate(aReference);

    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getDateValueForChaining(getProperty(aReference));
    else
      return getDate(aReference);
  }

  public boolean getBoolean(PegaAPI aPega, String aReference)
  {
    if(aPega == null)
      return getBoolean(aReference);

    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getBooleanValueForChaining(getProperty(aReference));
    else
      return getBoolean(aReference);
  }

  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference)
  {
    if(aPega == null)
      return getBigDecimal(aReference);

    Executable exec = (Executable)aPega;

    if(exec.isBackwardChaining() == true)
      // remember to record subscript/indexing information if chaining !!!!!!
      return exec.getBigDecimalValueForChaining(getProperty(aReference));
    else
      return getBigDecimal(aReference);
  }

  public RulesetContext getRulesetContext() throws DatabaseException
  {
    // A context is only available inside a page of a class starting with "Rule-". It is created
    // once per such top-level page and needs a thread whose database is a DatabaseImpl.
    ClipboardPageBase topLevelPage = (ClipboardPageBase)getTopLevelPageOfClass("Rule-");
    if (topLevelPage == null)
    {
      throw new BadInputException("Trying to set up a RuleSet context from an instance of non-rule class " +
                                  getClassName() + " that is not contained in a rule page");
    }

    if (topLevelPage.mRuleSetContext == null)
    {
      topLevelPage.mRuleSetContext = new RulesetContextImpl(topLevelPage,
                                                            (DatabaseImpl) this.getThread().getDatabase());
    }

    return topLevelPage.mRuleSetContext;
  }

  public RulesetContext getRulesetContext(String aRuleSetNameProperty,
                                          String aRuleSetVersionProperty)
    throws DatabaseException
  {
    // Keyed to the top-level page; if that page already holds a context, the two property names
    // are ignored.
    ClipboardPageBase topLevelPage = (ClipboardPageBase)getTopLevelPage("Code-");

    if (topLevelPage.mRuleSetContext == null)
    {
      topLevelPage.mRuleSetContext =
      new RulesetContextImpl(topLevelPage, aRuleSetNameProperty,
                             aRuleSetVersionProperty,
                             (DatabaseImpl) this.getThread().getDatabase());
    }

    return topLevelPage.mRuleSetContext;
  }

  public String getXML(String aReference)
  {
    // A pooled buffer with a 60000 initial size is used. exchangeForString hands it back to the
    // pool, and setting sbTarget to null stops the finally block from releasing it a second time.
    StringBuffer sbTarget = StringBufferFactory.acquire(60000);
    
    try
    {
        Writer wTarget = new StringBufferWriter(sbTarget);
        new WorkbenchXMLStream(this, aReference, false /*aSort*/, 
                               false /*aSerializeJavaProperties*/, wTarget);
        String sReturnValue = StringBufferFactory.exchangeForString(sbTarget);
        sbTarget = null;
        return sReturnValue;
    }
    catch (IOException ioEx)
    {
      // StringBufferWriter writes to memory, so an IOException is treated as an impossible state
      // and turned into a RuntimeException.
      oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception", ioEx);
      throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
    }
    finally
    {
        if (null != sbTarget)
            StringBufferFactory.release(sbTarget);
    }      
  }  
  
  public String getXML(byte aXMLOption)
  {
    return getXML(aXMLOption, false /*aForDisplay*/);
  }

  public String getXML(byte aXMLOption, boolean aForDisplay)
  {
    return getXML(aXMLOption, false /*aSort*/, aForDisplay, true);
  }
  
  public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties)
  {
    return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true);
  }

  /**
   * The outer finally clears the flag even when serialization throws, so the top-level page never
   * stays marked as inside XML output.
   */
  public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties)
  {
    /*
     * We set a flag to indicate that getXML or writeXML is running. This flag is used by
     * the getReference() methods in ClipboardPropertyImpl and ClipboardPageImpl to determine
     * if the root of a separate clipboard has been reached with an embedded page or embedded
     * property. If that is the case, we don't want to keep recursing up the hierarchy.
     */
    if (ClipboardPropertyImpl.oLogReferenceInformation.isInfoEnabled())
    { 
      ((ClipboardPageBase)getTopLevelPage()).mIsInXML = true;
    }
    
    try
    {
      StringBuffer sbTarget = StringBufferFactory.acquire(60000);
      
      try
      {
          Writer wTarget = new StringBufferWriter(sbTarget);
          // Option 1 writes with CpaxXMLStream and option 42 writes the whole page with
          // WorkbenchXMLStream; any other value throws before anything is written.
          switch (aXMLOption)
          {
            case 1 :
              new CpaxXMLStream(this, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, wTarget);
              break;

            case 42 :
              new WorkbenchXMLStream(this, null, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, wTarget);
              break;

            default :
              throw new InvalidParameterException("aXMLOption",
                                                  getClass().getName(),
                                                  "getXML(byte, boolean)",
                                                  "must be XML_STANDARD or XML_CPAXDTD.  page: " + getReference());
          }
          String sReturnValue = StringBufferFactory.exchangeForString(sbTarget);
          sbTarget = null;
          return sReturnValue;
      }
      catch (IOException ioEx)
      {
        oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception", ioEx);
        throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
      }
      finally
      {
          if (null != sbTarget)
              StringBufferFactory.release(sbTarget);
      }      
    }
    finally
    {
      if (ClipboardPropertyImpl.oLogReferenceInformation.isInfoEnabled())
      { 
        ((ClipboardPageBase)getTopLevelPage()).mIsInXML = false;
      }
    }
  }
  
  public boolean isJavaPage()
  {
    // Computed once and cached in mIsJavaPage. Group pages are never Java pages. An empty class
    // name, or no dictionary, gives a result that is not cached, so a later call can compute it
    // again.
    if (mIsJavaPage == 'u')
    {
      boolean isJavaPage;
      boolean cacheResult = true;
  
      if (this.isGroup())
  	  {
        isJavaPage = false;
      }
      else
      {
        String className = getClassName();
        if (className.equals(""))
        {
          isJavaPage = false;
          cacheResult = false;
        }
    	  else 
    	  {
    		Dictionary dictionary = getDictionary();
    		// Do not cache isJavaPage when no dictionary was found
    		if (dictionary == null)
        	    cacheResult = false;
    		isJavaPage = ClipboardUtilities.extendsEmbedJava(dictionary, className);
    	  }
      } 
  
      if (cacheResult)
    	  mIsJavaPage = isJavaPage ? 'y' : 'n';
      return isJavaPage;
	}
    else
	  return mIsJavaPage == 'y';
  }

  // Check if the property is a JavaProperty.
  // It makes the assumption that the property that is passed in is 
  // a top level property of the current page
  boolean isJavaProperty(String aPropName)
  {
     // Never make getter call for pxObjClass
     // Avoid the call to getDictionary as a performance optimization
    if (aPropName.equals("pxObjClass"))
      return false;

    if (isJavaPage() == false)
      return false;

    Dictionary dict = getDictionary();
    ImmutablePropertyInfo propInfo = null;
    if (dict != null)
    {
      propInfo = dict.getImmutablePropertyInfo(getClassName(), 
                                               aPropName);
    }
    if (propInfo == null)
    {
      // No property definition available
      return false;
    }
                                            
    return (propInfo.getMode() == 'r');
                                            
  }
  
  boolean isJavaPropertyOrPage(String aPropName)
  {
    
     // Never make getter call for pxObjClass
     // Avoid the call to getDictionary as a performance optimization
    if (aPropName.equals("pxObjClass"))
      return false;

    if (isJavaPage() == false)
      return false;

    Dictionary dict = getDictionary();
    ImmutablePropertyInfo propInfo = null;
    if (dict != null)
    {
      propInfo = dict.getImmutablePropertyInfo(getClassName(), 
                                               aPropName);
    }
    if (propInfo == null)
    {
      // No property definition available
      return false;
    }
											
    // Modes 'r' and 'y' count directly. Page, page-list and page-group properties count only when
    // their embedded class extends the embedded Java class.
    char mode = propInfo.getMode();
    if (mode == 'r' || mode == 'y')
	  return true;
    if (PropertyInfoBase.isModePage(mode) || PropertyInfoBase.isModePageList(mode) || PropertyInfoBase.isModePageGroup(mode))
      return ClipboardUtilities.extendsEmbedJava(dict, ((PropertyInfoImpl)propInfo).getSpecificEmbeddedPageClass());
    // All other modes default to false
    return false;
  }
                
  public String getXML()
  {
    // The null argument selects the String overload, so the whole page is written in Workbench
    // form.
    return getXML(null);
  }
  
  public boolean removeFromClipboard()
  {
    return removeFromClipboard(false);
  }
     
      
  public void writeXML(OutputStream aTarget)
       throws IOException
  {
    // Defaults to format 42 with the default encoding.
    writeXML(aTarget, (byte) 42, null);
  }
  
  public void writeXML(OutputStream aTarget, byte aXMLFormat)
       throws IOException
  {
    writeXML(aTarget, aXMLFormat, null);
  }
  
  public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding)
       throws IOException
  {
    // The name is mapped to a Java encoding. For any name other than "UTF8", OutputStreamWriter
    // throws UnsupportedEncodingException if the encoding is not supported.
    String sEncoding = PRFileUtil.getJavaEncoding(aEncoding);
    Writer wTarget = null;
    
    if (sEncoding == "UTF8")
    { 
      wTarget = new UTF8OutputStreamWriter(aTarget);
    }
    else
    { 
      wTarget = new OutputStreamWriter(aTarget, sEncoding);
    }
    
    // Format 42 selects WorkbenchXMLStream, and any other value falls back to CpaxXMLStream.
    if (aXMLFormat == 42)
    {
      new WorkbenchXMLStream(this, null, false, false, wTarget);
    }
    else
    {
      new CpaxXMLStream(this, false, false, wTarget);
    }
    
    // The writer is flushed but not closed, so the caller keeps ownership of aTarget.
    wTarget.flush();
  }

  public boolean isInXML()
  {
    return mIsInXML;
  }
  
  /**
   * Filled on first use during oLog initialisation.
   */
  static Class clipboardPageBaseClass;

  static Class classForName(String aClassName)
    {
    try
      {
      // A missing class is rethrown as NoClassDefFoundError, which is an Error, so static
      // initialisation fails rather than continuing.
      return Class.forName(aClassName);
      }
    catch (ClassNotFoundException ex)
      {
      throw new NoClassDefFoundError(ex.getMessage());
      }
    
    }

}
