/*
 * Gives PRObjectWrapperExtended implementations default bodies, so a subclass overrides only the
 * methods it needs. The add, clear and remove methods do nothing, prCopy, prGetNew and
 * prGetWrappedObject return null, and the prSet forms defined here return false. The flag-taking
 * prRemove and prGet overloads delegate to their shorter forms. prPut is the one method with real
 * logic: it reads the property's mode character and replays the property's content into this
 * wrapper through prAdd and prSet, which a subclass overrides to store the data.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/* *
 * 
 * <p>Default implementations so that subclasses need not implement every method of PRObjectWrapperExtended
 * 
 * 
 */
public abstract class AbstractPRObjectWrapperExtended implements PRObjectWrapperExtended {

    public static final String VERSION = ModuleVersion.register("$Id: AbstractPRObjectWrapperExtended.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prAdd(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int, com.lanritec.belvarex.pub.clipboard.PRObjectWrapper)
     */
    @Override
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue) {}

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prAdd(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int, java.lang.String)
     */
    @Override
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {}

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prClear(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String)
     */
    @Override
    public void prClear(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {}

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prCopy()
     */
    @Override
    public PRObjectWrapper prCopy() {
        // Returns null by default, so callers must handle a wrapper that cannot copy itself.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prGetNew(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String)
     */
    @Override
    public PRObjectWrapper prGetNew(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
        // Returns null unless a subclass creates new wrapped values.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prGetWrappedObject()
     */
    @Override
    public Object prGetWrappedObject() {
        // Returns null until a subclass exposes the object it wraps.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prRemove(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int)
     */
    @Override
    public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {}

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prRemove(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int, boolean, boolean)
     */
    @Override
    public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aTrackChange, boolean aOverrideReadOnly)
    {
         // The tracking and read-only flags are dropped, so a subclass that overrides only the
         // four-argument form also handles this call.
         prRemove(aTools, aProperty, aMethodName, aIndex);
    }
 
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prSet(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, java.lang.String)
     */
    @Override
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aValue) {
        // Returns false by default; a subclass that stores the value overrides this.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prSet(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int, java.lang.String)
     */
    @Override
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, String aValue) {
        // Indexed form; returns false by default like the other prSet overloads.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prSet(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, com.lanritec.belvarex.pub.clipboard.PRObjectWrapper)
     */
    @Override
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, PRObjectWrapper aValue) {
        // Wrapper-valued form; returns false by default.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prSet(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.lang.String, int, com.lanritec.belvarex.pub.clipboard.PRObjectWrapper)
     */
    @Override
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue){
        // Indexed wrapper-valued form; returns false by default.
        return false;
    }

    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prPut(com.lanritec.belvarex.pub.runtime.PublicAPI, java.lang.String, com.lanritec.belvarex.pub.clipboard.ClipboardProperty, boolean, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void prPut(PublicAPI aTools, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aBypassReadonly)
    {
        // Any exception except PRRuntimeException is wrapped in one that names the property's
        // reference. In every prAdd and prSet call below, the property's own name is passed as the
        // method name.
        try
        {
            ClipboardProperty prop = null;
            // Each mode picks which hook receives the data. Single values go through one prSet
            // call, pages and lists go through one prAdd or prSet call per child property, and
            // unknown modes do nothing.
            switch(aProperty.getMode())
            {
                case 'G':
                    // Children are cast to PegaClipboardProperty, so any other type fails with a
                    // ClassCastException that is wrapped below. Around each hand-off the child's
                    // special Java flag is set to false and then set to true, whatever it was
                    // before.
                    for (Iterator it = aProperty.iterator(); it.hasNext(); ) {
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        // Group entries are keyed by the child page's subscript rather than by
                        // position.
                        prAdd(aTools, aProperty, aProperty.getName(), prop.getPageValue().getSubscript(), prop.getPageValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 'J':
                    // A single object value is passed to prSet unchanged.
                    prSet(aTools, aProperty, aProperty.getName(), aProperty.getObjectValue());
                    break;

                case 'L':
                    // The zero-based index counts children in iteration order, so the third child
                    // is added at index 2.
                    int listIndex = 0;
                    for (Iterator it = aProperty.iterator(); it.hasNext(); listIndex++) {
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), listIndex, prop.getPageValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 'O':
                    for (Iterator it = aProperty.iterator(); it.hasNext(); ) {
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        // Each child is set by its own name with its object value.
                        prSet(aTools, aProperty, aProperty.getName(), prop.getName(), prop.getObjectValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 'S':
                    ClipboardPage clipboardPage = aProperty.getPageValue();
                    // An empty page is skipped, so prAdd never receives it.
                    if(!clipboardPage.isEmpty()){
                        prAdd(aTools, aProperty, aProperty.getName(), clipboardPage);
                    }
                    break;

                case 'g':
                    for (Iterator it = aProperty.iterator(); it.hasNext(); ) {
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        // Same as the 'O' case, but with each child's string value.
                        prSet(aTools, aProperty, aProperty.getName(), prop.getName(), prop.getStringValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 'l':
                    // listIndex, declared in case 'L', is in scope for the whole switch block and
                    // is reset here so this list also starts at 0.
                    listIndex = 0;
                    for (Iterator it = aProperty.iterator(); it.hasNext(); listIndex++){
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        // Resolves to the no-op indexed String prAdd above unless a subclass
                        // overrides it.
                        prAdd(aTools, aProperty, aProperty.getName(), listIndex, prop.getStringValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 'o':
                    // Reset again so this list also counts from 0.
                    listIndex = 0;
                    for (Iterator it = aProperty.iterator(); it.hasNext(); listIndex++){
                        prop = (ClipboardProperty) it.next();
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(false);
                        prAdd(aTools, aProperty, aProperty.getName(), listIndex, prop.getObjectValue());
                        ((PegaClipboardProperty) prop).setAsSpecialJavaProperty(true);
                    }
                    break;

                case 's':
                    // A single string value goes to prSet, whose default here returns false.
                    prSet(aTools, aProperty, aProperty.getName(), aProperty.getStringValue());
                    break;

                default:
                    break;
            }
        }
        catch (PRRuntimeException ex){
            // Rethrown unchanged, so an exception of this type is never wrapped a second time.
            throw ex;
        }
        catch (Exception ex) {
            // The cause is kept and its message is appended to the property reference.
            throw new PRRuntimeException(
                    "exception caught while sending content to wrapper for Special Java Page " + aProperty.getReference() + ".  Message: " + ex.getMessage(), ex);
        }
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended#prIsPropertyEncrypted(com.lanritec.belvarex.pub.runtime.PublicAPI, com.lanritec.belvarex.pub.clipboard.ClipboardProperty)
     */
    @Override
    public boolean prIsPropertyEncrypted(PublicAPI aTools, ClipboardProperty aProperty)
    {
        // Reports no property as encrypted unless overridden.
        return false;
    }

    /**
     * The avoidAutoChain flag is dropped, and the call delegates to the three-argument prGet.
     */
    @Override
    public String prGet(PublicAPI tools, ClipboardProperty property, String methodName, boolean avoidAutoChain)
    {
        return prGet(tools, property, methodName);
    }

    /**
     * The indexed form likewise drops the flag and delegates to the prGet that takes an index.
     */
    @Override
    public String prGet(PublicAPI tools, ClipboardProperty property, String methodName, int index, boolean avoidAutoChain)
    {
        return prGet(tools, property, methodName, index);
    }

}
