/*
 * Makes each page operation overridden here run while holding one monitor shared by a whole page
 * tree. Every override first asks for the page's top-level page and locks on it, or on this page
 * when there is none. It then hands the call unchanged to the ClipboardPageImpl implementation
 * with the same arguments, result and exceptions. Embedded pages resolve to the same top-level
 * object, so reads and writes anywhere in one tree are serialized against each other, while
 * separate trees lock independently. The class adds no state of its own; only the locking differs
 * from the superclass.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Page variant whose overrides all use the same lock-then-delegate pattern. A change to the
 * locking rule has to be made in every override, or that method will run outside the shared tree
 * monitor.
 */
public class SynchClipboardPageImpl extends ClipboardPageImpl implements ClipboardPageAPI
{
  /**
   * Constant string kept with the class; no code here reads it.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

  /**
   * Computed once at class initialization by passing this class's revision string to
   * ModuleVersion.register; the field holds whatever register returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: SynchClipboardPageImpl.java,v 1.29 2006/04/26 21:10:46 jdoe Exp $");

  /**
   * Package-private, so instances are created only from within this package. It flags the page as
   * synchronized through the inherited setter before any caller can use it.
   */
  SynchClipboardPageImpl()
  {
    setSynchronized(true);
  }

  /**
   * First instance of the pattern repeated by every method below. It picks the lock object, enters
   * its monitor, and returns the superclass answer while still inside the block, so the read sees
   * all writes made under the same monitor.
   */
  public boolean hasMessages(String aReference)
  {
    ClipboardObject syncObject;
    // The top-level page is looked up again on every call rather than cached. The lock therefore
    // follows whatever tree the page belongs to when the call starts.
    syncObject = (ClipboardPageBase)getTopLevelPage();
    // A page with no top-level page locks on itself. For a page that is its own root, this makes
    // it the tree's lock object.
    if (syncObject==null)
      syncObject = this;
    // Java monitors are reentrant. When the superclass implementation calls other overridden
    // methods on this page or on pages of the same tree, it re-enters the monitor it already holds
    // instead of deadlocking. The monitor is also released if the delegated call throws.
    synchronized(syncObject)
    {
      return super.hasMessages(aReference);
    }
  }
  /**
   * Clearing messages for one reference is a write. It uses the same tree lock, so it cannot
   * interleave with hasMessages or getMessages on any page of the tree.
   */
  public void clearMessages(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.clearMessages(aReference);
    }
  }
  public void clearValue(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.clearValue(aReference);
    }
  }


  /**
   * Clears the page under the tree lock, so a concurrent reader in the same tree sees the page
   * either before or after the clear, never partway through.
   */
  public void clear()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.clear();
    }
  }
  public boolean hasMessages()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.hasMessages();
    }
  }
  public boolean needsValidation()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.needsValidation();
    }
  }
  /**
   * Property writes hold the tree lock for the whole superclass put. Any nested work that put does
   * on embedded pages of the same tree stays inside that one critical section.
   */
  public void put(ClipboardProperty aProperty)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.put(aProperty);
    }
  }
  public void put(ClipboardProperty aProperty, String aEntryCode)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.put(aProperty, aEntryCode);
    }
  }

  /**
   * Map-style put. It returns the superclass result, and it is computed before the lock is
   * released.
   */
  public Object put(Object aReference, Object aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.put(aReference, aValue);
    }
  }

  /**
   * Stores aValue under this page's tree lock only. This method itself takes no lock on aValue's
   * own tree, if it has one.
   */
  public void putPage(String aReference, ClipboardPage aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putPage(aReference, aValue);
    }
  }

  public void putObject(String aReference, Object aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putObject(aReference, aValue);
    }
  }

  public void putString(String aReference, String aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putString(aReference, aValue);
    }
  }

  /**
   * The one-argument form calls the superclass two-argument putAll directly with the fixed option
   * value 1. It does not route through this class's putAll(Map, byte), and its behaviour depends
   * only on how the superclass treats that value.
   */
  public void putAll(Map aSource)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putAll(aSource, (byte) 1);
    }
  }

  /**
   * Explicit-option form. The option byte is passed through untouched, so its meaning is decided
   * entirely by the superclass.
   */
  public void putAll(Map aSource, byte aPutAllOption)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putAll(aSource, aPutAllOption);
    }
  }

  /**
   * Removal returns the superclass result under the tree lock. A caller that checks containsKey
   * first and then calls remove holds the lock twice, separately, so another thread can change the
   * page between the two calls.
   */
  public Object remove(Object aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.remove(aReference);
    }
  }

  /**
   * Package-private removal with protection, change-tracking and read-only switches. All three
   * flags go to the superclass as given, and the lock rule is the same as for the public remove.
   */
  Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.removeOverride(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
    }
  }


  /**
   * Removing the page from the clipboard runs under the lock of the tree the page is in at call
   * time. Because the lock object is chosen on entry, it is not re-evaluated if the removal
   * changes that tree.
   */
  public boolean removeFromClipboard()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.removeFromClipboard();
    }
  }
  public boolean removeFromClipboard(boolean aOverrideReserved)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.removeFromClipboard(aOverrideReserved);
    }
  }

  /**
   * Rename holds the tree lock so readers of getName or getReference in the same tree see either
   * the old or the new name.
   */
  public boolean rename(String aNewPageName)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.rename(aNewPageName);
    }
  }

  public boolean rename(String aNewPageName, boolean aOverrideReserved)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.rename(aNewPageName, aOverrideReserved);
    }
  }

  /**
   * Replacing from aSource locks only this page's tree. Any concurrent change to aSource from
   * another tree is not excluded by this method.
   */
  public boolean replace(ClipboardPage aSource)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.replace(aSource);
    }
  }
  /**
   * Same as the one-argument replace, with the change-tracking flag passed straight through.
   */
  public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.replace(aSource, aAvoidChangeTracking);
    }
  }

  /**
   * Keeps only the entries named in aRetainCollection while the tree is locked. The collection
   * argument itself is not locked.
   */
  public boolean retainAll(Collection aRetainCollection)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.retainAll(aRetainCollection);
    }
  }
  public boolean retainAll(Collection aRetainCollection, boolean aTracked)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.retainAll(aRetainCollection, aTracked);
    }
  }


  /**
   * Adding a message is a write to the page and is serialized with every other operation on the
   * same tree.
   */
  public boolean addMessage(String aMsgDescr)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.addMessage(aMsgDescr);
    }
  }

  /**
   * Package-private overload that forwards the read-only bypass flag to the superclass. It keeps
   * the same locking as the public form.
   */
  boolean addMessage(String aMsgDescr, boolean aBypassReadOnly)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.addMessage(aMsgDescr, aBypassReadOnly);
    }
  }

  public boolean addMessage(String aMsgDescr, String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.addMessage(aMsgDescr, aReference);
    }
  }
  public void clearMessages()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.clearMessages();
    }
  }
  /**
   * The flag passes straight through. When embedded-page messages are cleared, that work stays
   * inside the single tree monitor taken here.
   */
  public void clearPageMessages(boolean aClearEmbeddedPageMessages)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.clearPageMessages(aClearEmbeddedPageMessages);
    }
  }
  /**
   * Only fetching the Date reference happens under the lock. Whatever the caller does with the
   * returned object afterwards happens after the monitor is released.
   */
  public Date getDBOpenTime()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getDBOpenTime();
    }
  }
  public ClipboardProperty getIfPresent(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getIfPresent(aReference);
    }
  }
  public String getMessages(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getMessages(aReference);
    }
  }
  public String getAttribute(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getAttribute(aReference);
    }
  }
  public char getMode(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getMode(aReference);
    }
  }
  public String getMessagesAll()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getMessagesAll();
    }
  }
  public String getMessagesObject()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getMessagesObject();
    }
  }
  /**
   * Copies the page while its tree is locked, so the copy reflects one consistent state of the
   * source. Nothing outside the call keeps the copy in step with later changes.
   */
  public ClipboardPage copy()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.copy();
    }
  }
  /**
   * Copy variant that passes the read-only choice through. Locking is identical to copy().
   */
  public ClipboardPage copy(boolean aReadOnlyCopy)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.copy(aReadOnlyCopy);
    }
  }
  public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.copy(aReadOnlyCopy, aAvoidChangeTracking);
    }
  }
  /**
   * Loads the page from a byte stream as a single locked write. If the stream is rejected with
   * InvalidStreamError, the exception propagates and the synchronized block still releases the
   * monitor.
   */
  public void adoptStreamForm(byte[] aStream) throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.adoptStreamForm(aStream);
    }
  }
  /**
   * Like adoptStreamForm, with the expanding variant of the superclass load run inside the same
   * single critical section.
   */
  public void adoptStreamFormAndExpand(byte[] aStream) throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.adoptStreamFormAndExpand(aStream);
    }
  }
  /**
   * The XML counterpart of the stream loads. It uses the same lock and the same pass-through of
   * InvalidStreamError.
   */
  public void adoptXMLFormAndExpand(String aXML) throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.adoptXMLFormAndExpand(aXML);
    }
  }
  public void adoptXMLForm(String aXML) throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.adoptXMLForm(aXML);
    }
  }
  public ClassInfo getClassInfo()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getClassInfo();
    }
  }
  public String getClassName()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getClassName();
    }
  }
  public String getName()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getName();
    }
  }
  public String getReference()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getReference();
    }
  }
  /**
   * Serializes the page under the tree lock, so the bytes cannot mix states from before and after
   * a concurrent write in the same tree.
   */
  public byte[] getStreamForm() throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getStreamForm();
    }
  }

  /**
   * Format character and sort flag pass through unchanged. Serialization holds the lock for its
   * whole duration.
   */
  public byte[] getStreamForm(char aVersion, boolean aSortProperties) throws InvalidStreamError
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getStreamForm(aVersion, aSortProperties);
    }
  }

  public String getSubscript()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getSubscript();
    }
  }
  public char getType(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getType(aReference);
    }
  }
  /**
   * XML rendering is done while holding the tree lock, for the same consistency reason as
   * getStreamForm.
   */
  public String getXML()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getXML();
    }
  }

  public String getXML(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getXML(aReference);
    }
  }

  public String getXML(byte aXMLOption)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getXML(aXMLOption);
    }
  }

  public String getXML(byte aXMLOption, boolean aForDisplay)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getXML(aXMLOption, aForDisplay);
    }
  }

  /**
   * Widest XML overload. All three options are forwarded as given.
   */
  public String getXML(byte aXMLOption, boolean aSortProperties, boolean aForDisplay)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getXML(aXMLOption, aSortProperties, aForDisplay);
    }
  }

  /**
   * Returns the property object under the lock. Any use of the returned property after this call
   * returns is no longer covered by this monitor.
   */
  public ClipboardProperty getProperty(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getProperty(aReference);
    }
  }
  public ClipboardProperty getProperty(String aReference, String aEntryCodes)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getProperty(aReference, aEntryCodes);
    }
  }
  public boolean isEmbedded()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isEmbedded();
    }
  }
  public boolean isGroup()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isGroup();
    }
  }
  public boolean isObjectGroup()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isObjectGroup();
    }
  }

  public boolean isPageGroup()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isPageGroup();
    }
  }

  /**
   * Even simple flag reads take the lock. Entering the monitor gives visibility of values that
   * other threads set under the same tree lock, for example through setValid or setIsShortcut.
   */
  public boolean isReadOnly()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isReadOnly();
    }
  }

  public boolean isShortcut()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isShortcut();
    }
  }

  public boolean isStringGroup()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isStringGroup();
    }
  }

  public boolean isValid()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isValid();
    }
  }

  /**
   * Package-private setter for the class name. It is serialized with getClassName and getClassInfo
   * on the same tree.
   */
  void setClassName(String aClassName)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.setClassName(aClassName);
    }
  }
  public void setDBOpenTime(Date aDBOpenTime)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.setDBOpenTime(aDBOpenTime);
    }
  }
  public void setIsShortcut(boolean aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.setIsShortcut(aValue);
    }
  }
  /**
   * Writes the validity flag under the lock that isValid reads under, so the two stay consistent
   * across threads.
   */
  public void setValid(boolean aValid)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.setValid(aValid);
    }
  }


  /**
   * Returns the superclass count. The number can be stale as soon as the lock is released.
   */
  public int size()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.size();
    }
  }

  public int size(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.size(aReference);
    }
  }

  public boolean isEmpty()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.isEmpty();
    }
  }


  /**
   * A key check and a later get or put are separate critical sections. Code that needs
   * check-then-act has to hold the top-level page's monitor around both calls.
   */
  public boolean containsKey(Object aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.containsKey(aReference);
    }
  }

  public boolean containsValue(Object aValue)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.containsValue(aValue);
    }
  }

  public Object get(Object aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.get(aReference);
    }
  }

  /**
   * Returns the superclass stream object. Only obtaining it is done under the lock.
   */
  public StorageStream getOriginalPropertyStream()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getOriginalPropertyStream();
    }
  }

  public byte[] getOriginalStream()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getOriginalStream();
    }
  }

  public ClipboardPage getPage(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getPage(aReference);
    }
  }

  public Object getObject(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getObject(aReference);
    }
  }

  public String getString(String aReference)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.getString(aReference);
    }
  }

  /**
   * Only creating or fetching the set happens under the lock. Iteration by the caller runs after
   * the monitor is released, unless the caller synchronizes on the same top-level page itself.
   */
  public Set keySet()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.keySet();
    }
  }
  /**
   * Package-private bulk put that also carries a destination top-level page. The lock is still
   * chosen from this page's own getTopLevelPage, not from aDestinationTopLevelPage.
   */
  void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, ClipboardPageImpl aDestinationTopLevelPage, boolean aBypassReadOnly)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.putAll(aSource, aPutAllOption, aAvoidChangeTracking, aDestinationTopLevelPage, aBypassReadOnly);
    }
  }
  /**
   * Package-private property put with tracking, storage-form and read-only switches, all forwarded
   * as given under the tree lock.
   */
  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.put(aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly);
    }
  }
  /**
   * Same rule as keySet: the returned collection is used outside the monitor taken here.
   */
  public Collection values()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.values();
    }
  }
  /**
   * Same rule as keySet: callers iterating entries need to synchronize on the top-level page
   * themselves to keep the lock.
   */
  public Set entrySet()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      return super.entrySet();
    }
  }
  /**
   * Expands the page under one lock acquisition. Any expansion of embedded pages that the
   * superclass does stays in the same critical section.
   */
  public void expandAll()
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.expandAll();
    }
  }
  /**
   * Moves aSourceProperty into this page under this page's tree lock only. This method takes no
   * lock on the tree that aSourceProperty comes from.
   */
  public void move(String aReference, ClipboardProperty aSourceProperty)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.move(aReference, aSourceProperty);
    }
  }
  public void move(ClipboardProperty aSourceProperty)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.move(aSourceProperty);
    }
  }
  /**
   * Same as move, for a whole page: only the destination tree is locked here, and aSourcePage's
   * tree is not locked by this method.
   */
  public void movePage(String aReference, ClipboardPage aSourcePage)
  {
    ClipboardObject syncObject;
    syncObject = (ClipboardPageBase)getTopLevelPage();
    if (syncObject==null)
      syncObject = this;
    synchronized(syncObject)
    {
      super.movePage(aReference, aSourcePage);
    }

  }

}
