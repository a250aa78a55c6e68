/*
 * Makes every inherited clipboard-property operation run one thread at a time by wrapping it in a
 * monitor. Each override first picks a lock object: the property's top-level page, cast to
 * ClipboardPageBase, or the property itself when that page is null. It then calls the matching
 * ClipboardPropertyImpl method unchanged inside a synchronized block on that object. All
 * properties that resolve to the same top-level page share one monitor, so their calls through
 * this class exclude one another. The lock is chosen again on every call and released on return,
 * so any object handed back is used by the caller outside it.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The subclass of ClipboardPropertyImpl that serializes all access to the
 * property by locking on its top level page, or on the property itself
 * when it has no top level page.
 */
public class SynchClipboardPropertyImpl
    extends ClipboardPropertyImpl
    implements ClipboardPropertyAPI
{
    /**
     * Computed once, during class initialization, by passing the identifier string to
     * ModuleVersion.register; the field keeps whatever that call returns.
     */
    private static final String VERSION = ModuleVersion.register ("$Id: SynchClipboardPropertyImpl.java 207693 2016-08-11 23:17:59Z builder $");

    /**
     * Pins the serialized form's version so instances written by one build still deserialize in
     * another; changing the number makes previously serialized properties fail to read with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7537472295622876257L;

    /**
     * Package-private, so only code in this package can create instances. setSynchronized(true)
     * dispatches to the override further down unless a subclass replaces it, so the flag is set
     * while holding the monitor chosen from whatever getTopLevelPage returns during construction,
     * or this instance when that is null.
     */
    SynchClipboardPropertyImpl()
    {
        super();
        setSynchronized(true);
    }

    /**
     * First of the many overrides that share one shape: choose a monitor, then delegate to the
     * superclass method with the same arguments; the comments on its steps describe that shape
     * once for all of them.
     */
    public void setPropertyInfo(PropertyInfoImpl aPropInfo)
    {
        // getTopLevelPage is called before any lock is held, so choosing the monitor is itself not
        // guarded. A null result passes the cast untouched, while a page of another type makes the
        // cast throw ClassCastException. Declaring the variable as Object lets the next line store
        // this in it.
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        // With no top-level page, the property locks only on itself, so its calls are serialized
        // with each other but not with properties that do have a page.
        if (aDocBase == null) aDocBase = this;
        // Java monitors are reentrant. If the inherited method calls another method overridden
        // here, that call resolves the same page and re-enters the monitor this thread already
        // holds instead of blocking. A different monitor is taken only if the top-level page
        // changed in between.
        synchronized (aDocBase) {
            super.setPropertyInfo(aPropInfo);
        }

    }

    /**
     * The info object is fetched under the lock, but the caller uses it after the monitor is
     * released, so its own thread safety depends on its type and not on this class.
     */
    public PropertyInfoAPI.I getPropertyInfo()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPropertyInfo();
        }
    }

    /**
     * checkMode and getModeName each take the lock separately. A caller that reads one and then
     * the other can see a change made by another thread in between; to read both as one step, the
     * caller must synchronize on the same lock object itself.
     */
    public char checkMode()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.checkMode();
        }
    }

    public String getModeName()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getModeName();
        }
    }

    /**
     * The read runs while the page's monitor is held, so it cannot interleave with a setter of
     * this class on any property that resolves to the same page.
     */
    public String getTypeName()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getTypeName();
        }
    }

    /**
     * getName and both setName overloads share the lock, so a reader on another thread that uses
     * these methods never runs in the middle of a rename.
     */
    public String getName()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getName();
        }
    }

    /**
     * The returned String is immutable and captured while the monitor is held; a later move or
     * rename of the property does not change it.
     */
    public String getReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReference();
        }
    }

    /**
     * Package-private like the three-argument overload below. The boolean result is passed back
     * from the inherited method unchanged.
     */
    boolean setName(String aName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setName(aName);
        }
    }

    /**
     * Forwards the three arguments in their original order; the lock covers the whole inherited
     * rename, whatever the two flags select.
     */
    boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setName(aName, aAllowNullName, aFromStorageForm);
        }
    }

    /**
     * A read-only check followed by a separate setter call takes the lock twice. Another thread
     * can change the flag in between, so check-then-act sequences need an outer synchronized block
     * on the same lock object.
     */
    public boolean isReadOnly()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isReadOnly();
        }
    }

    public char getType()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getType();
        }
    }

    /**
     * Monitor release and the next acquire of the same monitor create a happens-before edge, so a
     * thread that later calls hasAttrIncompatible through this class sees the flag this call set.
     */
    public void setAsIncompatible()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsIncompatible();
        }
    }

    /**
     * The answer reflects the state at the moment of the locked call; once the lock is released it
     * may no longer hold when the caller acts on it.
     */
    public boolean hasPropertyStream()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasPropertyStream();
        }
    }

    /**
     * The four hasAttr queries lock independently, so reading several of them in a row does not
     * give one consistent snapshot of the attributes.
     */
    public boolean hasAttrError()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasAttrError();
        }
    }

    public boolean hasAttrIncompatible()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasAttrIncompatible();
        }
    }

    public boolean hasAttrProtected()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasAttrProtected();
        }
    }

    public boolean hasAttrUndefined()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasAttrUndefined();
        }
    }

    /**
     * Each validity query locks on its own. Calling hasValidValue and then hasInvalidValue may mix
     * states from before and after a concurrent setAsValid or setAsInvalid on another thread.
     */
    public boolean hasGoodValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasGoodValue();
        }
    }

    public boolean hasInvalidValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasInvalidValue();
        }
    }

    public boolean hasValidValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasValidValue();
        }
    }

    /**
     * size() and an indexed read are two separate lock acquisitions, so a list can shrink between
     * them. For example, with size 3, another thread's remove(2) leaves index 2 past the end for
     * the following call.
     */
    public ClipboardPage getPageValue(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPageValue(aIndex);
        }
    }

    /**
     * Any locking on the returned property happens only through its own methods, after this
     * property's lock has been released.
     */
    public ClipboardProperty getPropertyValue(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPropertyValue(aIndex);
        }
    }

    /**
     * Resolves aReference while holding this property's lock only. If the lookup reaches
     * properties under a different top-level page, their monitor is not taken here.
     */
    public ClipboardProperty getProperty(String aReference)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getProperty(aReference);
        }
    }

    public String getStringValue(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue(aIndex);
        }
    }

    /**
     * The position comes from a single locked call; a concurrent add or remove on the same list
     * can make it stale as soon as it is returned.
     */
    public int indexOf()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.indexOf();
        }
    }

    public boolean isEmpty()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isEmpty();
        }
    }

    /**
     * Shape queries such as isList, isGroup and isScalar lock like every other call, so they
     * return the same answer a setter on another thread would see before or after its change,
     * never during it.
     */
    public boolean isList()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isList();
        }
    }

    public boolean isGroup()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isGroup();
        }
    }

    public boolean isBad()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isBad();
        }
    }

    public boolean isModifiable()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isModifiable();
        }
    }

    public boolean isScalar()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isScalar();
        }
    }

    public boolean isSpecial()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isSpecial();
        }
    }

    /**
     * Message methods (the addMessage overloads, the addMessageWithKey overloads, clearMessages,
     * getMessageCount) each lock separately. Adding a message and then reading the count is two
     * steps that another thread can interleave.
     */
    public void addMessage(String aMsgDescr)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessage(aMsgDescr);
        }
    }

    public void clearMessages()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.clearMessages();
        }
    }

    public void clearAttrProtected()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.clearAttrProtected();
        }
    }

    public void clearValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.clearValue();
        }
    }

    /**
     * Declared final, so no subclass can override it and skip the lock. The copy is made while
     * this property's monitor is held and is returned after that monitor is released.
     */
    final public ClipboardProperty copy()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.copy();
        }
    }

    /**
     * The iterator is created under the lock, but each later next() call runs after the monitor is
     * released. Iterating while another thread adds or removes elements is not covered here;
     * wrapping the whole loop in a synchronized block on the same lock object keeps it consistent.
     */
    public Iterator iterator()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.iterator();
        }
    }

    public boolean toBoolean()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toBoolean();
        }
    }

    /**
     * The default is passed through unchanged; which inputs cause the inherited method to fall
     * back to it is decided there, inside the lock.
     */
    public boolean toBoolean(boolean aDefault)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toBoolean(aDefault);
        }
    }

    public Date toDate()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toDate();
        }
    }

    public double toDouble()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toDouble();
        }
    }

    public int toInteger()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toInteger();
        }
    }

    public ClipboardPage getPageValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPageValue();
        }
    }

    public String getStringValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue();
        }
    }

    public String getEntryHandle()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getEntryHandle();
        }
    }

    public String getMessages()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getMessages();
        }
    }

    public void setAttrUndefined()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAttrUndefined();
        }
    }

    public void setAttrProtected()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAttrProtected();
        }
    }

    /**
     * setMode writes under the same monitor that getMode and checkMode read under, so a mode
     * change is seen in full by those readers on other threads.
     */
    public void setMode(char aMode)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setMode(aMode);
        }
    }

    /**
     * Each primitive setValue overload is overridden separately. Java picks an overload from the
     * argument's static type at compile time, so any overload not overridden here would run the
     * inherited version with no lock at all.
     */
    public boolean setValue(boolean aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    public boolean setValue(Date aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    public boolean setValue(double aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    public boolean setValue(int aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    /**
     * Overload resolution uses the static type. A ClipboardProperty held in an Object variable
     * goes to this overload, not to setValue(ClipboardProperty), although both lock the same way.
     */
    public boolean setValue(Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    /**
     * Only this property's monitor is taken. aValue's own top-level page is not locked, so reading
     * aValue is guarded only when both properties resolve to the same page object.
     */
    public boolean setValue(ClipboardProperty aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    public void add(Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.add(aValue);
        }
    }

    /**
     * The changeTracking flag is forwarded unchanged; the one-argument add above leaves that
     * choice to the inherited method.
     */
    public void add(Object aValue, boolean changeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.add(aValue,changeTracking);
        }
    }

    /**
     * Package-private, like the adopt and mimic overloads, and locked the same way as the public
     * add methods.
     */
    void addFromStorageForm(Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addFromStorageForm(aValue);
        }
    }

    /**
     * aAtPosition is checked, if at all, against the size at the moment the lock is held. A size
     * read by an earlier, separate call may already be out of date.
     */
    public void add(int aAtPosition, Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.add(aAtPosition, aValue);
        }
    }

    public int getMaxLength()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getMaxLength();
        }
    }

    /**
     * The removed element is returned after the lock is released; the shift of later elements
     * happens inside the lock, so no other locked call sees a gap.
     */
    public Object remove(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.remove(aIndex);
        }
    }

    public int size()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.size();
        }
    }

    /**
     * Only this property's monitor is held; the state of aSource is read without taking aSource's
     * page lock, unless both share a page.
     */
    void mimic(ClipboardProperty aSource)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.mimic(aSource);
        }
    }

    /**
     * Takes seven arguments but calls the eight-argument inherited mimic with null as the last
     * one. The monitor held throughout is the one chosen at entry. If the mimic attaches this
     * property to aTopLevelPage, later calls will lock that page instead.
     */
    void mimic(ClipboardProperty aSource, boolean aCopyChangeLists, ClipboardPageImpl aParentPage, ClipboardPageImpl aTopLevelPage, boolean aMimicName, boolean aAvoidChangeTracking, ReferencePropertyDuplicator referencePropertyDuplicator)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.mimic(aSource, aCopyChangeLists, aParentPage, aTopLevelPage, aMimicName, aAvoidChangeTracking, referencePropertyDuplicator, null);
        }
    }

    void adopt(boolean aHasNoValue, String aName, String aAttr, String aValue, List aMessageList)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.adopt(aHasNoValue, aName, aAttr, aValue, aMessageList);
        }
    }

    /**
     * Any reading of aInputStream by the inherited adopt happens while the lock is held, so a slow
     * stream keeps every other thread that uses a property of the same page waiting.
     */
    void adopt(boolean aHasNoValue, String aName, String aAttr, InputStream aInputStream, List aMsgList)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.adopt(aHasNoValue, aName, aAttr, aInputStream, aMsgList);
        }
    }

    /**
     * The PropertyStream argument is passed as given; only this property's monitor covers its use
     * during the call.
     */
    void adopt(String aName, String aAttr, char aModeFromStream, PropertyStream aEmbedData, List aMsgList)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.adopt(aName, aAttr, aModeFromStream, aEmbedData, aMsgList);
        }

    }

    /**
     * parseAttribute and getAttribute share the lock, so getAttribute never runs partway through a
     * parse made through this class.
     */
    public void parseAttribute(String aAttr)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.parseAttribute(aAttr);
        }

    }

    public String getAttribute()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getAttribute();
        }
    }

    public void setEntryCode(String aEntryCode)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setEntryCode(aEntryCode);
        }

    }

    /**
     * The List is read after the monitor is released. Its later consistency depends on the
     * inherited method and on the list type, not on this wrapper; the same holds for
     * getColumnInfos.
     */
    public List getColumnNames()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getColumnNames();
        }
    }

    public List getColumnInfos()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getColumnInfos();
        }
    }

    public boolean isLightweight()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isLightweight();
        }
    }

    /**
     * aSourceValue is not locked by this call; if it belongs to a property under another page,
     * that page's monitor stays free while the move runs.
     */
    public boolean moveValue(Object aSourceValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.moveValue(aSourceValue);
        }
    }

    /**
     * The two-argument overloads repeat the one-argument ones with a change-tracking flag. Each
     * type still needs its own override, for the compile-time overload reason given above.
     */
    public boolean setValue(Object aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    public boolean setValue(boolean aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    public boolean setValue(Date aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    public boolean setValue(double aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    public boolean setValue(int aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    /**
     * This BigDecimal is the one imported from com.lanritec.ibm.icu.math, not java.math. A
     * java.math.BigDecimal argument binds to setValue(Object, boolean) instead of this overload.
     */
    public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue, aAvoidChangeTracking);
        }
    }

    /**
     * The returned Set is iterated by the caller after the lock is released, so another thread
     * changing references meanwhile is not excluded by this class.
     */
    public Set getPropertiesThatReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPropertiesThatReference();
        }
    }

    public boolean isSpecialJavaProperty()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isSpecialJavaProperty();
        }
    }

    public void setAsSpecialJavaProperty(boolean aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsSpecialJavaProperty(aValue);
        }
    }

    /**
     * The key set is handed over as given; it is not copied here, so changing it from another
     * thread during the call is not prevented by this lock.
     */
    public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setListKeys(aKeys, aAllowDuplicates);
        }
    }

    /**
     * The filtered result is built under the lock, but later calls on it lock only through its own
     * methods.
     */
    public FilteredClipboardProperty getFromListByKeys(StringMap aKeys)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getFromListByKeys(aKeys);
        }
    }

    /**
     * Group adds and removes by subscript lock the same way as indexed ones. A get after a
     * separate add can miss the element if another thread's remove ran in between.
     */
    public void add(String aGroupSubscript, Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.add(aGroupSubscript, aValue);
        }
    }

    public Object remove(String aGroupSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.remove(aGroupSubscript);
        }
    }

    /**
     * The monitor is the one chosen before removal. If the removal leaves the property with no
     * top-level page, later calls find null and lock on this property instead of the page.
     */
    public void removeFromClipboard()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.removeFromClipboard();
        }
    }

    public char getMode()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getMode();
        }
    }

    /**
     * Same subscript-based access as getPropertyValue(String) and getStringValue(String); each is
     * one locked call, and a sequence of them is not atomic.
     */
    public ClipboardPage getPageValue(String aGroupSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPageValue(aGroupSubscript);
        }
    }

    public ClipboardProperty getPropertyValue(String aGroupSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPropertyValue(aGroupSubscript);
        }
    }

    public String getStringValue(String aGroupSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue(aGroupSubscript);
        }
    }

    public Object getObjectValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getObjectValue();
        }
    }

    public Object getObjectValue(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getObjectValue(aIndex);
        }
    }

    public Object getObjectValue(String aGroupSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getObjectValue(aGroupSubscript);
        }
    }

    public boolean isJavaObject()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isJavaObject();
        }
    }
    
    public boolean isPage()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isPage();
        }
    }

    public void addMessage(String aMsgDescr, String aFieldName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessage(aMsgDescr, aFieldName);
        }
    }

    public void addMessageWithKey(String aMsgDescr, String aPzInsKey)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessageWithKey(aMsgDescr, aPzInsKey);
        }
    }

    public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessageWithKey(aMsgDescr, aFieldName, aPzInsKey);
        }
    }

    /**
     * The PegaAPI argument is passed through untouched; the lock guards this property's state, not
     * the state of aPega, across all of these PegaAPI overloads.
     */
    public boolean toBoolean(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toBoolean(aPega);
        }
    }

    public Date toDate(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toDate(aPega);
        }
    }

    public double toDouble(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toDouble(aPega);
        }
    }

    public BigDecimal toBigDecimal()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toBigDecimal();
        }
    }

    public BigDecimal toBigDecimal(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toBigDecimal(aPega);
        }
    }

    public int toInteger(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toInteger(aPega);
        }
    }

    /**
     * Overloads toString with a PegaAPI parameter. Object's no-argument toString is not overridden
     * here, so it runs the inherited version without this class's lock.
     */
    public String toString(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toString(aPega);
        }
    }

    public String getStringValue(PegaAPI aPega)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue(aPega);
        }
    }

    public int getDecimalPrecision()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getDecimalPrecision();
        }
    }

    public String getEntryHandle(String aPropertyReference)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getEntryHandle(aPropertyReference);
        }
    }

    /**
     * The flag is forwarded unchanged; each of the three getEntryHandle overloads locks
     * separately.
     */
    public String getEntryHandle(boolean aIncludeSubscripts)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getEntryHandle(aIncludeSubscripts);
        }
    }

    public int getMessageCount()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getMessageCount();
        }
    }

    public boolean setValue(BigDecimal aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValue(aValue);
        }
    }

    /**
     * Both the locale and the value are passed in order. Any parsing the inherited method does
     * runs inside the lock.
     */
    public boolean setValueFromLocalizedString(String aLocale, String aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValueFromLocalizedString(aLocale, aValue);
        }
    }

    /**
     * Whatever the inherited seekValue does through aTools runs inside the synchronized block, so
     * other threads that use properties of the same page wait until it returns.
     */
    public boolean seekValue(PublicAPI aTools)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.seekValue(aTools);
        }
    }

    /**
     * Same as the one-argument seekValue, with aAlwaysRecompute forwarded as given.
     */
    public boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.seekValue(aTools, aAlwaysRecompute);
        }
    }

    public String getLocalizedText()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getLocalizedText();
        }
    }

    public String getLocalizedText(String aString)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getLocalizedText(aString);
        }
    }

    public String getStandardText(String aKey)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStandardText(aKey);
        }
    }

    public String getStringValue(int aIndex, String aPropertyName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue(aIndex, aPropertyName);
        }
    }

    public boolean isListElement()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isListElement();
        }
    }

    public boolean isGroupElement()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isGroupElement();
        }
    }

    /**
     * setQualifier and getQualifier share the lock; a reader sees a qualifier either before or
     * after a concurrent set, never half written.
     */
    public void setQualifier(String aName, String aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setQualifier(aName, aValue);
        }
    }

    public String getQualifier(String aName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getQualifier(aName);
        }
    }

    /**
     * Only this property's monitor is held. aSourceProperty is not locked here, and neither is
     * anything reached through aThread.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsReference(aThread, aSourceProperty);
        }
    }

    /**
     * Adds a StringMap of parameters to the overload above; params is passed through without being
     * copied.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params) 
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsReference(aThread, aSourceProperty, params);
        }
    }

    public boolean resetReferenceInformation()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.resetReferenceInformation();
        }
    }

    public String getReferenceInformation()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReferenceInformation();
        }
    }

    public boolean hasReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasReference();
        }
    }

    public String getReferenceString()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReferenceString();
        }
    }

    public boolean isDefinedAsReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isDefinedAsReference();
        }
    }

    /**
     * aPage is not locked; only the monitor of this property's own page (or of this property) is
     * held.
     */
    public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getGatewayPageName(aPage, aGatewayClass);
        }
    }

    /**
     * The page-name variants of setAsReference lock the same way as the property-source variants
     * above.
     */
    public void setAsReference(PRThread aThread, String aPageName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsReference(aThread, aPageName);
        }
    }

    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsReference(aThread, aPageName, aParams);
        }
    }

    public void adoptLightweightList(String aDataTransFormName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.adoptLightweightList(aDataTransFormName);
        }
    }

    public PageDirectory getDirectory()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getDirectory();
        }
    }

    public boolean isSynchronized()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isSynchronized();
        }
    }

    /**
     * Changes only the inherited flag. Every override here locks unconditionally without reading
     * the flag, so passing false does not stop the locking.
     */
    public void setSynchronized(boolean aIsSynchronized)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setSynchronized(aIsSynchronized);
        }
    }

    public boolean isInThreadFamily()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isInThreadFamily();
        }
    }

    /**
     * Takes only this property's monitor. aProperty is read without its own page lock unless both
     * properties resolve to the same page.
     */
    public int compareTo(Object aProperty)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.compareTo(aProperty);
        }
    }

    public void lookupDictionaryDefinition()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.lookupDictionaryDefinition();
        }
    }

    /**
     * aDocBase is declared as ClipboardObject here. This compiles because both ClipboardPageBase
     * and this class are assignable to that type, and synchronizing on it behaves the same as on
     * Object.
     */
    public void addDuringDatabaseList(Object aValue)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addDuringDatabaseList(aValue);
        }
    }

    /**
     * aAvoidAutoChain is forwarded; the no-argument getStringValue leaves the choice to the
     * inherited code.
     */
    public String getStringValue(boolean aAvoidAutoChain)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getStringValue(aAvoidAutoChain);
        }
    }

    public String getRawMessages()
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getRawMessages();
        }
    }

    /**
     * setTracked, clearTracked and alreadyTracked each lock separately. An alreadyTracked check
     * followed by setTracked is not atomic, so two threads can both see false.
     */
    public void setTracked(int aScope)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
             super.setTracked(aScope);
        }
    }

    /**
     * Both expandStream overloads hold the lock for the whole inherited call, so other locked
     * calls on the same page wait until it finishes.
     */
    public void expandStream()
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
             super.expandStream();
        }
    }

    /**
     * The returned List is used after release; holding the same lock object externally is needed
     * to read it consistently with later calls.
     */
    public List<ReferenceAndContext> getAllReferences()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getAllReferences();
        }
    }

    public ReferencePropertyLink.I getForwardReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getForwardReference();
        }
    }

    public void expandStream(boolean aExpandAllLevels)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
             super.expandStream(aExpandAllLevels);
        }
    }

    /**
     * A second setPropertyInfo overload, taking the interface type. Java chooses between it and
     * the PropertyInfoImpl overload by the argument's static type, and both lock the same way.
     */
    public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setPropertyInfo(aPropertyInfo);
        }
    }

    public char checkType()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.checkType();
        }
    }

    public boolean clearMessage(String aSourceId)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.clearMessage(aSourceId);
        }
    }

    /**
     * Both arguments are forwarded unchanged; the array is not copied, so changing it from another
     * thread during the call is not prevented.
     */
    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
        }
    }

    public String getReference(ClipboardPage aRelativeTo)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReference(aRelativeTo);
        }
    }

    /**
     * The reference object is built under the lock, and aRelativeTo is not locked.
     */
    public PropertyReferenceImpl getReferenceObject(ClipboardPage aRelativeTo)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReferenceObject(aRelativeTo);
        }
    }

    /**
     * setIsReadOnly and isReadOnly share the monitor, so a thread that checks isReadOnly after
     * this call returns sees the new value.
     */
    public void setIsReadOnly(boolean aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setIsReadOnly(aValue);
        }
    }
    

    /**
     * The setAs state changes each take the lock once; setting two states in a row is two separate
     * critical sections.
     */
    public void setAsCompatible()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsCompatible();
        }
    }

    public void setAsInitialized()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsInitialized();
        }
    }

    public void setAsInvalid()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsInvalid();
        }
    }

    public void setAsValid()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setAsValid();
        }
    }

    public boolean hasValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasValue();
        }
    }

    public boolean hasBackReference()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasBackReference();
        }
    }

    /**
     * The flag is forwarded as given. Whatever Set comes back is read by the caller after the
     * monitor is released.
     */
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getValidBackReferences(aReturnCopyOfBackRefs);
        }
    }

    public boolean isEmpty(boolean aAvoidAutoChain)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isEmpty(aAvoidAutoChain);
        }
    }

    public boolean isString()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isString();
        }
    }

    public boolean isUnknown()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isUnknown();
        }
    }

    public boolean isIndistinctList()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isIndistinctList();
        }
    }

    public boolean isIndistinctGroup()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isIndistinctGroup();
        }
    }

    /**
     * Like the no-argument iterator, only creating it is locked; stepping through it later is not.
     */
    public Iterator iterator(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.iterator(aIndex);
        }
    }

    /**
     * setMaxLength and getMaxLength share the lock, but a length read and a later value set are
     * still two steps.
     */
    public void setMaxLength(int aNewMaxLength)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setMaxLength(aNewMaxLength);
        }
    }

    /**
     * Uses ClipboardObject as the variable type, as in the ClipboardObject-typed overrides above;
     * the lock object is the same either way.
     */
    public void setType(char aType)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.setType(aType);
        }
    }

    /**
     * The five flags are forwarded in their original order; swapping two of them here would
     * silently change the inherited behavior.
     */
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValueOverride(aValue,aOverrideReadOnly,aTrackChange,aClearMessages,aSetJavaWrapper);
        }
    }

    /**
     * Sets the value without clearing existing messages.
     */
    public boolean setValueWithoutClearingMessages(Object aValue)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.setValueWithoutClearingMessages(aValue);
        }
    }

    /**
     * Pairs with setTracked and alreadyTracked; the same scope value must be passed to each for
     * them to refer to the same tracking state.
     */
    public void clearTracked(int aScope)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.clearTracked(aScope);
        }
    }

    public boolean alreadyTracked(int aScope)
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.alreadyTracked(aScope);
        }
    }

    public ImmutablePropertyInfo getPropertyInfoFromDictionary()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getPropertyInfoFromDictionary();
        }
    }

    /**
     * The inherited prune runs entirely inside the lock, so no other call through this class on
     * the same page sees it partly done.
     */
    public void prune()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.prune();
        }
    }

    /**
     * Takes the lock even for debug output. Calling it while another thread holds the page's
     * monitor blocks until that thread leaves its synchronized block.
     */
    public String toStringDebug()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.toStringDebug();
        }
    }

    public boolean hasValueBeenSet()
    {
        ClipboardObject aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.hasValueBeenSet();
        }
    }

    public String getRawStringValue()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getRawStringValue();
        }
    }

    /**
     * The three-argument addMessage forwards the source id, text and property name in that order.
     */
    public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessage(aSourceId,aMsgDescr,aPropName);
        }
    }

    public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.addMessageWithKey(aSourceId,aMsgDescr,aFieldName,aPzInsKey);
        }
    }

    /**
     * The virtual-page-list adopt overloads hold this property's monitor only; aContainer and
     * aThread are not locked here.
     */
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.adoptVirtualPageList(aThread, aContainer);
        }
    }

    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.adoptVirtualPageList(aThread, aContainer, aCleanupVirtualList);
        }
    }

    /**
     * aMappings is a property in its own right and is read without taking its own page lock unless
     * it resolves to the same page.
     */
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.adoptVirtualPageList(aThread, aContainer, aMappings, aCleanupVirtualList);
        }
    }

    public String getReferencePageNameString()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReferencePageNameString();
        }
    }

    public ClipboardPage createInternalPage()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.createInternalPage();
        }
    }

    public void resolveReferenceProperty()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.resolveReferenceProperty();
        }
    }

    public void resolveReferenceProperty(int aIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.resolveReferenceProperty(aIndex);
        }
    }

    public void resolveReferenceProperty(String aSubscript)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.resolveReferenceProperty(aSubscript);
        }
    }

    public int getReferenceParentLevel()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getReferenceParentLevel();
        }
    }

    public boolean isVirtualProperty()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isVirtualProperty();
        }
    }

    public String getVirtualStreamName()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getVirtualStreamName();
        }
    }

    /**
     * The estimate is computed under the lock, but it can change once the lock is released, so it
     * should not be used as an exact index bound.
     */
    public int getEstimatedVirtualSize()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getEstimatedVirtualSize();
        }
    }

    public String getExpectedSize()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getExpectedSize();
        }
    }

    /**
     * The three arrays are passed as given and not copied, so changing them from another thread
     * during the sort is not prevented.
     */
    public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.sortVirtualPageList(aSortKey, aSortOrder, aComparators);
        }
    }

    /**
     * Removes a row and returns it in one locked call, so there is no gap between finding and
     * removing a row that a size check plus remove would leave.
     */
    public ClipboardProperty removeResultRow(int aRow)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.removeResultRow(aRow);
        }
    }

    /**
     * aTarget is passed to the inherited method under this property's lock only; the target list's
     * own concurrency is not covered.
     */
    public void appendValuesToList(ListOfObject aTarget)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.appendValuesToList(aTarget);
        }
    }

    public boolean isDefinedAsAssociation()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isDefinedAsAssociation();
        }
    }

    public String getClassName()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.getClassName();
        }
    }

    /**
     * Both indices refer to the list as it stands while the lock is held; indices computed by
     * earlier, separate calls may already be stale.
     */
    public void reorder(int sourceIndex, int targetIndex)
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            super.reorder(sourceIndex, targetIndex);
        }
    }

    /**
     * Same delegation as the other flag queries: one locked call whose answer may change once the
     * monitor is released.
     */
    public boolean isEncrypted()
    {
        Object aDocBase = (ClipboardPageBase)getTopLevelPage();
        if (aDocBase == null) aDocBase = this;
        synchronized (aDocBase) {
            return super.isEncrypted();
        }
    }

}
