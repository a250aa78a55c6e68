/*
 * Wraps every inherited operation of ClipboardPropertyImpl in a synchronized block so that one
 * property can be used from several threads. Each override calls getTopLevelPage() and uses the
 * page it returns as the monitor, or the property itself when there is none. It then calls the
 * same method on the superclass while holding that monitor. All synchronized properties under one
 * top-level page therefore lock the same object, so a call on any of them excludes locked calls on
 * the others in that tree. Results, return values and exceptions are exactly those of the
 * superclass; only the choice of lock is added.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The override methods differ only in the superclass method they forward to. A new inherited
 * method that needs the same guarantee must be overridden here with the same three steps, or it
 * runs without any lock.
 */
public class SynchClipboardPropertyImpl extends ClipboardPropertyImpl implements ClipboardPropertyAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  /**
   * Passes the revision identifier string to ModuleVersion.register when the class is initialized
   * and keeps whatever string that call returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: SynchClipboardPropertyImpl.java,v 1.20 2006/04/26 21:10:48 devuser Exp $");

  /**
   * The constructor is package-private, so only code in this package can create instances.
   * setSynchronized is inherited and not overridden here, so this call itself takes no monitor.
   */
  SynchClipboardPropertyImpl()
  {
    setSynchronized(true);
  }

  public void setPropertyInfo(PropertyInfoImpl aPropInfo)
  {
    // The monitor is the root page of the tree this property belongs to. For example, a thread
    // calling setValue on property A and another calling getStringValue on property B of the same
    // page wait for each other. A null result passes the cast unchanged. A non-null top-level page
    // that is not a ClipboardPageBase raises ClassCastException before any lock is taken.
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    // When getTopLevelPage() returns null, the property locks on itself. Calls on that property
    // still exclude one another, but they share no monitor with any page.
    if (myExclusive == null) myExclusive = this;
    // Java monitors are reentrant. If the superclass method calls another of these overridden
    // methods on this property, dynamic dispatch routes that call through the override, and it
    // takes the same monitor again without blocking.
    synchronized (myExclusive) {super.setPropertyInfo(aPropInfo);}
  }

  public PropertyInfoImpl getPropertyInfo()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The lock covers only reading the reference. The returned PropertyInfoImpl is used by the
    // caller after the monitor has been released.
    synchronized (myExclusive) {return super.getPropertyInfo();}
  }

  public char checkMode()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Like every getter here, this holds the monitor only for the superclass call. A mode read
    // followed by a setMode from the same caller are two separate critical sections, and a caller
    // that needs both to be atomic must hold the same monitor around them.
    synchronized (myExclusive) {return super.checkMode();}
  }

  public String getModeName()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getModeName();}
  }

  public String getTypeName()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getTypeName();}
  }

  public String getName()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getName();}
  }
  
  public String getReference()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getReference();}
  }


  boolean setName(String aName)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // This is a package-level setter. The boolean it returns is the superclass result, produced
    // while the tree is locked.
    synchronized (myExclusive) {return super.setName(aName);}
  }

  boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The three-argument form takes its own lock. If the one-argument superclass version forwards
    // to it, the second acquisition is on the same monitor and re-enters without waiting.
    synchronized (myExclusive) {return super.setName(aName, aAllowNullName, aFromStorageForm);}
  }

  public boolean isReadOnly()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isReadOnly();}
  }

  public char getType()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getType();}
  }

  public void setAsIncompatible()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.setAsIncompatible();}
  }


  public boolean hasPropertyStream()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasPropertyStream();}
  }


  public boolean hasAttrError()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Each attribute test locks separately. Reading hasAttrError and then hasAttrProtected gives
    // two readings, and another thread can change the property between them.
    synchronized (myExclusive) {return super.hasAttrError();}
  }
  public boolean hasAttrIncompatible()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasAttrIncompatible();}
  }
  public boolean hasAttrProtected()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasAttrProtected();}
  }

  public boolean hasAttrUndefined()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasAttrUndefined();}
  }

  public boolean hasGoodValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasGoodValue();}
  }
  public boolean hasInvalidValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasInvalidValue();}
  }

  public boolean hasValidValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.hasValidValue();}
  }

  public ClipboardPage getPageValue(int aIndex)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The index is not checked here. Range handling, and any exception for a bad index, come from
    // the superclass; such an exception leaves the synchronized block and releases the monitor as
    // it propagates.
    synchronized (myExclusive) {return super.getPageValue(aIndex);}
  }

  public ClipboardProperty getPropertyValue(int aIndex)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getPropertyValue(aIndex);}
  }

  public ClipboardProperty getProperty(String aReference)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The property found for aReference is returned after the monitor is released. Later calls on
    // it choose their own monitor from its own top-level page.
    synchronized (myExclusive) {return super.getProperty(aReference);}
  }

  public String getStringValue(int aIndex)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getStringValue(aIndex);}
  }

  public int indexOf()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.indexOf();}
  }

  public boolean isEmpty()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // isEmpty, size and the indexed getters are separate acquisitions. A count or emptiness result
    // can be stale by the time the caller acts on it, unless the caller holds the same monitor
    // around the whole sequence.
    synchronized (myExclusive) {return super.isEmpty();}
  }

  public boolean isList()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isList();}
  }

  public boolean isGroup()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isGroup();}
  }

  public boolean isBad()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isBad();}
  }

  public boolean isModifiable()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isModifiable();}
  }

  public boolean isScalar()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isScalar();}
  }

  public boolean isSpecial()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isSpecial();}
  }

  public void addMessage(String aMsgDescr)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Each addMessage call finishes before any other locked call on the same tree begins, so
    // messages added from several threads do not interleave within one call.
    synchronized (myExclusive) {super.addMessage(aMsgDescr);}
  }

  public void clearMessages()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.clearMessages();}
  }

  public void clearAttrProtected()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.clearAttrProtected();}
  }

  public void clearValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.clearValue();}
  }

  public final ClipboardProperty copy()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The method is declared final, so subclasses cannot replace this locked copy. The source
    // cannot change while the superclass builds the copy, but how the returned copy locks depends
    // on the type the superclass creates.
    synchronized (myExclusive) {return super.copy();}
  }

  public Iterator iterator()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The lock covers obtaining the iterator. Stepping through it happens after the monitor is
    // released, so a walk that must not see concurrent add or remove calls needs the caller to
    // hold the top-level page, or this property when it has no page.
    synchronized (myExclusive) {return super.iterator();}
  }

  public boolean toBoolean()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Conversion reads the stored value under the lock, so a concurrent setValue on the same tree
    // cannot change the value halfway through the conversion.
    synchronized (myExclusive) {return super.toBoolean();}
  }

  public boolean toBoolean(boolean aDefault)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.toBoolean(aDefault);}
  }

  public Date toDate()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.toDate();}
  }

  public double toDouble()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.toDouble();}
  }

  public int toInteger()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.toInteger();}
  }

  public ClipboardPage getPageValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getPageValue();}
  }

  public String getStringValue()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getStringValue();}
  }

  public String getEntryHandle()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getEntryHandle();}
  }

  public String getMessages()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getMessages();}
  }

  // intent: set the attribute 'Undefined'
  public void setAttrUndefined()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.setAttrUndefined();}
  }

  public void setAttrProtected()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.setAttrProtected();}
  }

  public void setMode(char aMode)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // setMode and checkMode share the monitor, so a mode change becomes visible to later locked
    // reads from other threads.
    synchronized (myExclusive) {super.setMode(aMode);}
  }

  public boolean setValue(boolean aValue)
  {
    // The compiler picks a setValue overload from the argument's static type. Every overload locks
    // the same monitor, so writes of different kinds to properties of one tree are serialized, and
    // each returns the superclass boolean unchanged.
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.setValue(aValue);}
  }

  public boolean setValue(Date aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.setValue(aValue);}
  }

  public boolean setValue(double aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.setValue(aValue);}
  }

  public boolean setValue(int aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.setValue(aValue);}
  }

  public boolean setValue(Object aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.setValue(aValue);}
  }

  public boolean setValue(ClipboardProperty aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Only this property's tree is locked here; no monitor is taken for aValue's tree. A source
    // from another top-level page is guarded only by whatever its own methods lock when they are
    // called.
    synchronized (myExclusive) {return super.setValue(aValue);}
  }


  public void add(Object aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.add(aValue);}
  }

  void addFromStorageForm(Object aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.addFromStorageForm(aValue);}
  }

  public void add(int aAtPosition, Object aValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The insert position is passed unchanged to the superclass. Positions computed from an
    // earlier size() call made outside this monitor may no longer match the list when the insert
    // runs.
    synchronized (myExclusive) {super.add(aAtPosition, aValue);}
  }

  public int getMaxLength()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getMaxLength();}
  }

  public Object remove(int aIndex)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The removed element is returned after the lock is released. Indexes of later elements shift
    // under the same lock, so indexes obtained earlier without holding the monitor can refer to
    // different entries.
    synchronized (myExclusive) {return super.remove(aIndex);}
  }

  public int size()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.size();}
  }
  
  /**
   * transform this property to a copy of a source property
   */
  void mimic(ClipboardProperty aSource)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The whole transformation into a copy of aSource runs in one critical section. Other locked
    // calls on this tree never see a half-copied property.
    synchronized (myExclusive) {super.mimic(aSource);
    }
    
  }

  void mimic(ClipboardProperty aSource, boolean aCopyChangeLists, ClipboardPageImpl aParentPage, ClipboardPageImpl aTopLevelPage, boolean aMimicName, boolean aAvoidChangeTracking)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The monitor is chosen from the top-level page as it stands before the call, even though
    // aParentPage and aTopLevelPage are passed in. Each call made afterwards asks
    // getTopLevelPage() again and locks whatever page it returns then.
    synchronized (myExclusive) {super.mimic(aSource, aCopyChangeLists, aParentPage, aTopLevelPage, aMimicName, aAvoidChangeTracking);}

  }


  void adopt(boolean aHasNoValue, String aName, String aAttr, String aValue, List aMessageList)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // The three adopt overloads take a name and attribute text plus a string value, an
    // InputStream, or a PropertyStream. Each runs wholly under the lock, so the monitor stays held
    // for as long as the superclass works with the given data.
    synchronized (myExclusive) {super.adopt(aHasNoValue, aName, aAttr, aValue, aMessageList);}
  }

  void adopt(boolean aHasNoValue, String aName, String aAttr, InputStream aInputStream, List aMsgList)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.adopt(aHasNoValue, aName, aAttr, aInputStream, aMsgList);}
  }

  void adopt(String aName, String aAttr, char aModeFromStream, PropertyStream aEmbedData, List aMsgList)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.adopt(aName, aAttr, aModeFromStream, aEmbedData, aMsgList);}
  }


  public void parseAttribute(String aAttr)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Parsing and storing the attribute happen within one acquisition. A getAttribute call from
    // another thread on the same tree sees the attribute either before or after the parse, never
    // in between.
    synchronized (myExclusive) {super.parseAttribute(aAttr);}
  }

  public String getAttribute()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getAttribute();}
  }

  public void setEntryCode(String aEntryCode)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {super.setEntryCode(aEntryCode);}
  }
  
  public List getColumnNames()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.getColumnNames();}     
  }
  
  /**
   * get the column info entries
   */
  public List getColumnInfos()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // As with getColumnNames, the list is produced under the lock but used by the caller after the
    // monitor is released.
    synchronized (myExclusive) {return super.getColumnInfos();}
  }

  public boolean isLightweight()
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    synchronized (myExclusive) {return super.isLightweight();}
  }

  public boolean moveValue(Object aSourceValue)
  {
    ClipboardObject myExclusive = (ClipboardPageBase)getTopLevelPage();
    if (myExclusive == null) myExclusive = this;
    // Only the tree of the receiving property is locked. aSourceValue gets no lock here, so
    // guarding it is left to the objects it belongs to.
    synchronized (myExclusive) {return super.moveValue(aSourceValue);}    
  }

}
