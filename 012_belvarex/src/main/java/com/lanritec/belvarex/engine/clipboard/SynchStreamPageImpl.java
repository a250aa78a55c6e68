/*
 * Wraps a stream-backed clipboard page so that every method declared here, apart from the
 * constructors, runs while holding one monitor. Before each call the page asks for its top-level
 * page and locks that object, or locks itself when there is none. Pages that report the same
 * top-level page therefore share a single lock, and their reads and writes exclude one another.
 * Inside the lock each call goes unchanged to the StreamPageImpl implementation, so results come
 * straight from the base class. Both constructors mark the page as synchronized once the base
 * constructor has finished.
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
 * Every override below follows one pattern: look up the top-level page, pick the lock object, and
 * forward to super inside a synchronized block. A new override should copy that pattern so that it
 * locks the same object as all the others.
 */
public class SynchStreamPageImpl extends StreamPageImpl implements ClipboardPageAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * Computed once, when the class is initialized, by passing the revision keyword string to
   * ModuleVersion.register and keeping whatever that call returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: SynchStreamPageImpl.java,v 1.4 2006/06/06 20:49:34 jdoe Exp $");

  /**
   * setSynchronized(true) runs only after super() has returned, so anything the base constructor
   * does happens before the flag is set.
   */
  public SynchStreamPageImpl() {
     super();
     setSynchronized(true);
  }

  /**
   * Uses the same ordering as the no-argument constructor. The createWithoutStream flag is passed
   * through untouched and does not change which object is locked.
   */
  public SynchStreamPageImpl(boolean createWithoutStream) {
     super(createWithoutStream);
     setSynchronized(true);
  }
    
  public boolean hasMessages(String reference) {
      // The cast requires the top-level page, when there is one, to be a ClipboardPageBase; any
      // other type throws ClassCastException before a lock is taken. The lookup itself runs before
      // any lock is held.
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      // Example: a page whose getTopLevelPage returns null locks itself, while two pages that both
      // return the same object P both lock P, so their calls never overlap.
      Object syncObject = tlp != null ? tlp : this;
      
      //--- Synchronize on the top-level page, or on this page when it has none
      synchronized (syncObject)
      {
         // Java monitors are re-entrant. If the base method calls other overridden methods of this
         // page, or of a page sharing the same lock, taking that lock again does not block.
         return super.hasMessages(reference);
      }
   }

   public void clearMessages(String reference) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.clearMessages(reference);
      }
      
   }
    
   public void clearValue(String reference) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.clearValue(reference);
      }
      
   }
    
   /**
    * Clearing is one locked step, so a reader that goes through these overrides sees the page
    * either before or after the clear, never partway through it.
    */
   public void clear() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.clear();
      }
      
   }
    
   public boolean hasMessages() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.hasMessages();
      }
      
   }
    
   public boolean needsValidation() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.needsValidation();
      }
   }
     
   /**
    * Each put overload takes the lock on its own. Two successive puts are two separate locked
    * steps, and another thread can run between them unless the caller holds the same lock around
    * both.
    */
   public void put(ClipboardProperty property) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.put(property);
      }
   }
    
   public void put(ClipboardProperty property, String entryCode) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.put(property, entryCode);
      }
   }
    
   /**
    * Whatever the base map-style put returns is read while the lock is still held and then handed
    * back to the caller.
    */
   public Object put(Object reference, Object value) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.put(reference, value);
      }
   }
    
   public void putPage(String reference, ClipboardPage value) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.putPage(reference, value);
      }
   }
    
   public void putObject(String reference, Object value) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.putObject(reference, value);
      }
   }
    
   public void putString(String reference, String value) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.putString(reference, value);
      }
   }
    
   /**
    * Forwards to the base two-argument form with the fixed option (byte) 1, not to a one-argument
    * base putAll. This overload and putAll(map, (byte) 1) therefore behave identically.
    */
   public void putAll(Map map) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.putAll(map, (byte) 1);
      }
   }
   public void putAll(Map map, byte putAllOption) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.putAll(map, putAllOption);
      }
   }
    
   /**
    * The value returned is the one the base remove reported inside the lock, but the caller
    * receives it after the lock has been released.
    */
   public Object remove(Object reference) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.remove(reference);
      }
   }
    
   /**
    * Package-private hook, overridden so that removals routed through it lock the same object as
    * the public remove. The three flags pass through unchanged.
    */
   Object removeOverride(String key, boolean overrideProtection, boolean trackChange, boolean bypassReadOnly) { // override
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.removeOverride(key, overrideProtection, trackChange, bypassReadOnly);
      }
   }
    
   /**
    * The lock object is chosen once, on entry. Whatever this call changes about the page, the
    * monitor that is held and later released is the one picked before the call began.
    */
   public boolean removeFromClipboard() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.removeFromClipboard();
      }
   }
    
   public boolean removeFromClipboard(boolean override) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.removeFromClipboard(override);
      }
   }
    
   /**
    * Uses the same entry-time choice of lock as removeFromClipboard; the new name plays no part in
    * deciding which object is locked.
    */
   public boolean rename(String newPageName) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.rename(newPageName);
      }
   }
   public boolean rename(String newPageName, boolean override) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.rename(newPageName, override);
      }
   }
    
   /**
    * Only this page's lock is taken. No lock is taken on the source page, although it already
    * shares this lock if it reports the same top-level page.
    */
   public boolean replace(ClipboardPage source) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.replace(source);
      }
   }
   public boolean replace(ClipboardPage source, boolean avoidChangeTracking) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.replace(source, avoidChangeTracking);
      }
   }
    
   /**
    * The base method reads the Collection argument while this page's lock is held, but the lock
    * does not guard the collection itself against other threads.
    */
   public boolean retainAll(Collection coll) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.retainAll(coll);
      }
   }
   public boolean retainAll(Collection coll, boolean trackChange) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.retainAll(coll, trackChange);
      }
   }
   
   //--------------------------------
 
   /** Adds a page message to this page. */
   public boolean addMessage(String msgDescr) {
      // Adding a message and reading or clearing messages all go through the same lock. A message
      // added here is therefore visible to any later call that takes that lock.
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.addMessage(msgDescr);
      }
   }
 
   /** Adds a property specific message to this page.
    */
   public boolean addMessage(String msgDescr, String propRef) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.addMessage(msgDescr, propRef);
      }
   }
 
   /** Clears the messages on the page.
    */
   public void clearMessages() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.clearMessages();
      }
   }
 
   /** Clears the page messages on the page and optionally on its embedded pages.
    */
   public void clearPageMessages(boolean clearEmbeddedPageMessages) {
      // Whatever pages the base method clears, including embedded ones when the flag is true, it
      // clears them while holding only this page's chosen lock.
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         super.clearPageMessages(clearEmbeddedPageMessages);
      }
   }
 
   //--------------------------------
    
   public Date getDBOpenTime() {
      // The lock covers only the call itself; anything the caller does with the returned Date
      // afterwards happens outside it.
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getDBOpenTime();
      }
   }
    
   public ClipboardProperty getIfPresent(String key) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getIfPresent(key);
      }
   }
    
   public String getMessages(String reference) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getMessages(reference);
      }
   }
    
   public String getAttribute(String key) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getAttribute(key);
      }
   }
    
   public char getMode(String key) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getMode(key);
      }
   }
    
   public String getMessagesAll() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getMessagesAll();
      }
   }
    
   public String getMessagesObject() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.getMessagesObject();
      }
   }
    
   /**
    * The whole copy is made under the lock, so it reflects a single moment for writers that go
    * through these overrides. How the new page locks depends on its own type, not on this class.
    */
   public ClipboardPage copy() {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.copy();
      }
   }
    
   public ClipboardPage copy(boolean readOnlyCopy) {
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.copy(readOnlyCopy);
      }
   }
 
   //--------------------------------
 
   public ClipboardPage copy(boolean readOnlyCopy, boolean avoidChangeTracking)
   {
      // readOnlyCopy and avoidChangeTracking are passed as given; this overload takes the lock
      // exactly as the shorter copy overloads do.
      ClipboardPageBase tlp = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = tlp != null ? tlp : this;
    
      synchronized (syncObject)
      {
         return super.copy(readOnlyCopy, avoidChangeTracking);
      }
   }
 
   //--------------------------------
   //hidden synchronized methods   
   void putAll(Map map, byte putAllOption, boolean avoidChangeTracking, ClipboardPageImpl tlp, boolean bypassReadOnly) {
      // The lock comes from this page's own getTopLevelPage, not from the tlp argument. tlp is
      // only passed on to the base method, so a caller passing a different page still gets this
      // page's lock.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         super.putAll(map, putAllOption, avoidChangeTracking, tlp, bypassReadOnly);
      }
   }
     
   void put(String key, ClipboardProperty prop, boolean trackChange,             boolean fromStorageForm, boolean bypassReadOnly) {
      // Package-private variant carrying explicit change-tracking, storage-form and read-only
      // flags. It locks the same object as the public put overloads, so calls through either route
      // exclude each other.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         super.put(key, prop, trackChange, fromStorageForm, bypassReadOnly);
      }
   }
 
   //--------------------------------
 
   @Override public void adoptStreamForm(byte[] stream) throws InvalidStreamError {
      // If the base method throws InvalidStreamError, the synchronized block releases the lock as
      // the error leaves, and the caller receives the error unchanged.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         super.adoptStreamForm(stream);
      }
   }
 
   /**
    * Handles exceptions the same way as adoptStreamForm: the lock is released before
    * InvalidStreamError propagates to the caller.
    */
   @Override public void adoptXMLForm(String xml) throws InvalidStreamError
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         super.adoptXMLForm(xml);
      }
   }
 
   @Override public ClassInfo getClassInfo() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getClassInfo();
      }
   }
        
   @Override public String getClassName() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getClassName();
      }
   }
        
   /**
    * Even simple getters take the lock, so a name read here cannot overlap a rename running on any
    * page that shares this lock.
    */
   @Override public String getName() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getName();
      }
   }
    
   @Override public String getReference()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getReference();
      }
   }
    
   /**
    * Serialization runs entirely inside the lock, so the bytes produced cannot include a
    * half-finished write made through these overrides on a page sharing the lock.
    */
   @Override public byte[] getStreamForm() throws InvalidStreamError
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getStreamForm();
      }
   }
    
   /**
    * vers and sortProps go straight to the base serializer and do not affect which object is
    * locked.
    */
   @Override public byte[] getStreamForm(char vers, boolean sortProps) throws InvalidStreamError
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getStreamForm(vers, sortProps);
      }
   }
 
   @Override public String getSubscript() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getSubscript();
      }
   }
 
   @Override public char getType(String key) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getType(key);
      }
   }
    
   @Override public String getXML() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getXML();
      }
   }
    
   /**
    * Each getXML overload takes the lock separately and forwards its arguments as given; the
    * writeOption byte is not interpreted here.
    */
   public String getXML(String reference) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getXML(reference);
      }
   }
    
   public String getXML(byte writeOption) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getXML(writeOption);
      }
   }
    
   public String getXML(byte writeOption, boolean forDisplay) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getXML(writeOption, forDisplay);
      }
   }
    
   public String getXML(byte writeOption, boolean sortProperties, boolean forDisplay) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
    
      synchronized (syncObject)
      {
         return super.getXML(writeOption, sortProperties, forDisplay);
      }
   }
 
   //--------------------------------
 
   @Override public ClipboardProperty getProperty(String reference) {
      // The property is handed out after the lock is released, so reading or changing it later is
      // not covered by this call's lock.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
 
      synchronized (syncObject)
      {
         return super.getProperty(reference);
      }
   }
    
   @Override public ClipboardProperty getProperty(String reference, String entryCodes) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
 
      synchronized (syncObject)
      {
         return super.getProperty(reference, entryCodes);
      }
   }
 
   //--------------------------------
 
   @Override public boolean isEmbedded() {
      // From here on the lock variable is named synchronizationObj, but it is chosen by the same
      // rule as syncObject above and refers to the same object.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isEmbedded();
      }
   }
   @Override public boolean isGroup() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isGroup();
      }
   }
   @Override public boolean isObjectGroup() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isObjectGroup();
      }
   }
   @Override public boolean isPageGroup()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isPageGroup();
      }
   }
   @Override public boolean isReadOnly()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isReadOnly();
      }
   }
   @Override public boolean isShortcut() {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isShortcut();
      }
   }
   @Override public boolean isStringGroup()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isStringGroup();
      }
   }
    
   @Override public boolean isValid()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.isValid();
      }
   }
    
   /**
    * The Date argument is passed on as it is; the base method decides how a null value is handled.
    */
   @Override public void setDBOpenTime(Date date) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.setDBOpenTime(date);
      }
   }
    
   @Override public void setIsShortcut(boolean value) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.setIsShortcut(value);
      }
   }
    
   /**
    * setValid and isValid share one lock. A value written here is therefore seen by any later
    * isValid call that takes the same lock.
    */
   @Override public void setValid(boolean value) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.setValid(value);
      }
   }
        
   /**
    * The count is exact only while the lock is held; an add or remove by another thread can change
    * it as soon as this method returns.
    */
   @Override public int size() {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.size();
       }
   }

   /** Returns the number of items for the given reference */
   @Override public int size(String refString) {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.size(refString);
       }
   }

   /**  Returns true if there are no elements in this page.
    */
   @Override public boolean isEmpty() {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.isEmpty();
       }
   }

   /** Returns true if this page contains a mapping for the specified key.
    */
   @Override public boolean containsKey(Object key) {
       // A true result here followed by a separate get means two locked steps. To check and read
       // as a single step, a caller has to hold the same lock around both calls.
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.containsKey(key);
       }
   }

   /** Returns true if this page contains the specified value.
    */
   @Override public boolean containsValue(Object value) {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.containsValue(value);
       }
   }

   /** Returns the value for the specified property key. */
   @Override public Object get(Object key) {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.get(key);
       }
   }

   /**
    * Returns the base StorageStream under the lock; any use of that stream afterwards happens
    * without the lock.
    */
   @Override public StorageStream getOriginalPropertyStream()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         return super.getOriginalPropertyStream();
      }
  }

   public byte[] getOriginalStream()
   {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object syncObject = topLevel != null ? topLevel : this;
            
      synchronized (syncObject)
      {
         return super.getOriginalStream();
      }
   }

    
   //------------------------------------------------------------------
    
   @Override public ClipboardPage getPage(String key) {
       // Typed getters such as getPage, getObject and getString each take the lock once per call,
       // so a sequence of them is not one atomic read.
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.getPage(key);
       }
   }
    
   @Override public Object getObject(String key) {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.getObject(key);
       }
   }
    
   @Override public String getString(String key) {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.getString(key);
       }
   }
    
   /**
    * The returned set is used after the lock has been released, so iterating over it is not
    * covered by this lock. To iterate under the same lock, a caller must synchronize on the object
    * these methods choose.
    */
   @Override public Set keySet() {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.keySet();
       }
   }

   /**
    * Works like keySet: only fetching the collection happens under the lock, not any later
    * traversal of it.
    */
   @Override public Collection values() {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.values();
       }
   }

   /**
    * Works like keySet: each entry obtained from the returned set is read after the lock has been
    * released.
    */
   @Override public Set entrySet() {
       ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
       Object synchronizationObj = topLevel != null ? topLevel : this;
       synchronized (synchronizationObj)
       {
          return super.entrySet();
       }
   }
     
   //------------------------------------------------------------------
   //advanced usage
 
   /** Ensures all the properties in the page are loaded.
    */
   @Override public void expandAll() {
      // Loading every property happens in one locked step, so calls on any page sharing the lock
      // wait until the whole expansion has finished.
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.expandAll();
      }
   }
 
   /**
    * Only this page's lock is held; this call takes no lock on prop or on any page prop is linked
    * to.
    */
   @Override public void move(String mainRef, ClipboardProperty prop) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.move(mainRef, prop);
      }
   }
   @Override public void move(ClipboardProperty prop) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.move(prop);
      }
   }
   /**
    * The lock is chosen before the move, and the page argument is not locked separately; it is
    * already covered only if it reports the same top-level page as this one.
    */
   @Override public void movePage(String mainRef, ClipboardPage page) {
      ClipboardPageBase topLevel = (ClipboardPageBase)getTopLevelPage();
      Object synchronizationObj = topLevel != null ? topLevel : this;
      synchronized (synchronizationObj)
      {
         super.movePage(mainRef, page);
      }
   }
}
