/*
 * Supplies do-nothing defaults for the extended object-wrapper contract, so a wrapper class
 * overrides only the operations it supports. Mutators that return nothing are empty, lookups
 * return null, and the prSet overloads return false. The flagged prRemove and the prGet overloads
 * taking aAvoidAutoChain drop their extra flags and forward to the plainer overloads. prPut is the
 * one working routine here. It reads a clipboard property's mode character and pushes its value,
 * or each of its elements, into the wrapper through the prSet and prAdd overloads that a subclass
 * overrides.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

// Some Java Page wrappers may implement only a few of these methods 
// This class only exists so that we do not have to write stub methods that do nothing

public abstract class AbstractPRObjectWrapperExtended implements PRObjectWrapperExtended
{
/**
 * Registers this file's revision string with ModuleVersion once, when the class is initialised.
 */
private static final String VERSION = ModuleVersion.register("$Id: AbstractPRObjectWrapperExtended.java 99841 2014-07-31 16:59:29Z DeveloperTwo $");
    @Override
	public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue)
    {
    }

    @Override
	public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue)
    {
    }

    @Override
	public void prClear(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName)
    {
    }

    /**
     * Returns null rather than a copy, so a wrapper that can be duplicated must override this.
     */
    @Override
	public PRObjectWrapper prCopy()
    {
        return null;
    }

    /**
     * No new element is created here, and callers receive null unless a subclass overrides this.
     */
    @Override
	public PRObjectWrapper prGetNew(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName)
    {
        return null;
    }

    @Override
	public java.lang.Object prGetWrappedObject()
    {
        return null;
    }

    @Override
	public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex)
    {
    }

    /**
     * Discards aTrackChange and aOverrideReadOnly and forwards to the four-argument prRemove, so a
     * subclass that overrides only that overload also handles this call.
     */
    @Override
	public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aTrackChange, boolean aOverrideReadOnly)
    {
        prRemove(aTools, aProperty, aMethodName, aIndex);
    }

    /**
     * Each prSet overload here reports false, meaning no value was stored, until a subclass
     * overrides it.
     */
    @Override
	public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aValue)
    {
        return false;
    }

    @Override
	public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue)
    {
        return false;
    }

    @Override
	public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, PRObjectWrapper aValue)
    {
        return false;
    }

    @Override
	public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue)
    {
        return false;
    }

    @Override
	public void prPut(PublicAPI aTools, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aBypassReadonly)
    {
        try
        {
            switch (aProperty.getMode())
            {
                // Mode 'J' hands over the property's object value, and 's' its string value, in a
                // single prSet call under the property's own name.
                case 'J':
                {
                    prSet(aTools, aProperty, aProperty.getName(), aProperty.getObjectValue());
                    break;
                }
                case 's':
                {
                    prSet(aTools, aProperty, aProperty.getName(), aProperty.getStringValue());
                    break;
                }
                // List modes 'o', 'l' and 'L' walk the elements in order and call prAdd with a
                // running index that starts at 0, passing the object, string or page value
                // respectively; for example, a three-element list produces calls with indexes 0, 1
                // and 2.
                case 'o':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    int index = 0;
                    while (it.hasNext())
                    {
                        // The element's special-Java flag is cleared before its value is read and
                        // passed on, then set to true afterwards, not back to its earlier value.
                        // Every element is cast to PegaClipboardProperty, so any other
                        // implementation raises ClassCastException, which the outer catch wraps.
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), index, prop.getObjectValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                        index++;
                    }
                    break;
                }
                case 'l':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    int index = 0;
                    while (it.hasNext())
                    {
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), index, prop.getStringValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                        index++;
                    }
                    break;
                }
                case 'L':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    int index = 0;
                    while (it.hasNext())
                    {
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), index, prop.getPageValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                        index++;
                    }
                    break;
                }
                // Group modes 'O' and 'g' call prSet with the element's name as the key instead of
                // an index, passing its object or string value.
                case 'O':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    while (it.hasNext())
                    {
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prSet(aTools, aProperty, aProperty.getName(), prop.getName(), prop.getObjectValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                    }
                    break;
                }
                case 'g':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    while (it.hasNext())
                    {
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prSet(aTools, aProperty, aProperty.getName(), prop.getName(), prop.getStringValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                    }
                    break;
                }
                // Mode 'G' adds each element's page under that page's own subscript rather than
                // under the element name.
                case 'G':
                {
                    Iterator it = aProperty.iterator();
                    ClipboardProperty prop = null;
                    while (it.hasNext())
                    {
                        prop = (ClipboardProperty)it.next();
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), prop.getPageValue().getSubscript(), prop.getPageValue());
                        ((PegaClipboardProperty)prop).setAsSpecialJavaProperty(true);
                    }
                    break;
                }
                // Mode 'S' forwards the single embedded page only when it has content, so an empty
                // page produces no prAdd call.
                case 'S':
                {
                    ClipboardPage page = aProperty.getPageValue();
                    if (!page.isEmpty())
                        prAdd(aTools, aProperty, aProperty.getName(), page);
                    break;
                }
            }
        }
        catch (com.lanritec.belvarex.pub.PRRuntimeException ex)
        {
            // A PRRuntimeException passes through unchanged, so it is not wrapped a second time.
            throw ex;
        } 
        catch (Exception ex)
        {
            // Any other failure, including the casts above and errors from subclass overrides,
            // becomes a PRRuntimeException that names the property reference and the cause's
            // message and keeps the cause.
            throw new com.lanritec.belvarex.pub.PRRuntimeException("exception caught while sending content to wrapper for Special Java Page " + aProperty.getReference() + ".  Message: " + ex.getMessage(), ex);
        }
    }

	/**
	 * No property is reported as encrypted unless a subclass overrides this.
	 */
	@Override
	public boolean prIsPropertyEncrypted(PublicAPI aTools, ClipboardProperty aProperty) {
		return false;
		} 

    /**
     * Both aAvoidAutoChain overloads drop the flag and forward to the matching prGet without it,
     * so avoiding auto-chaining is left to subclasses that override them.
     */
    @Override
	public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, boolean aAvoidAutoChain)
	{
		return prGet(aTools, aProperty, aMethodName);
	}

    @Override
	public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aAvoidAutoChain)
	{
		return prGet(aTools, aProperty, aMethodName, aIndex);
	}
}
