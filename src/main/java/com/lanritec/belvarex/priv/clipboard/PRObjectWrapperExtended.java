package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

/* *
 * 
 * <p>This interface extends the traditional Pega clipboard object wrapper capability
 * to include wrapping additional data structures, such as Clipboard Pages.
 * 
 * 
 */

public interface PRObjectWrapperExtended extends PRObjectWrapper {

    /**
     * Implementations receive the PublicAPI and the clipboard property on every call, so a wrapper
     * can work on any property passed to it.
     */
    public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperExtended.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    
    /**
     *
     *
     * <p>Gets the value of the named item of the Pega Property object passed in.
     *
     * <p><blockquote><pre>
     * Pega Syntax Examples:
     *  Single Value Property Object syntax:
     *      .Name
     *      
     *  Page Object syntax:
     *     .Address.City
     *     
     *  Page List Object syntax:
     *     .FavoritesList(1).City
     *     
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property object to get the value from
     * @param aMethodName the method to get the property
     * @param aName is the name to retrieve from the clipboard
     * @return The value of the property (or the child property in the case of pages)
     */
    public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aName);
    
    /**
     *
     *
     * <p>Gets the value of the Pega Property object passed in.
     *
     * <p><blockquote><pre>
     * Pega Syntax Examples:
     *  Single Value Property Object syntax:
     *      .Name
     *      
     *  Page Object syntax:
     *     .Address.City
     *     
     *  Page List Object syntax:
     *     .FavoritesList(1).City
     *     
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property object to get the value from
     * @param aMethodName the method to get the property
     * @return The value of the property (or the child property in the case of pages)
     */
    public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName);

    
    /**
     *
     * <p>Gets the value of the Pega Property object passed in at the index specified.
     *
     * <p><blockquote><pre>
     * Pega Syntax Examples:
     *  Single Value Property Object syntax:
     *      .Name
     *      
     *  Page Object syntax:
     *     .Address.City
     *     
     *  Page List Object syntax:
     *     .FavoritesList(1).City
     *     
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property object to get the value from
     * @param aMethodName the method to get the property
     * @param aIndex is the index to retrieve from the clipboard
     * @return The value of the property (or the child property in the case of pages)
     */
    public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex);
    
    /**
     *
     * Get the first level property names in a page.
     * <p>Note: 
     * <br>Only the first level properties are returned. For a nested page structure like
     * this: Top.X.Y, only X will be returned, not Y. 
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aPage is the clipboard page to get the property names.
     * @return the set of first level property names.
     */
    public Set<String> prGetPropertyNames(PublicAPI aTools, ClipboardPage aPage);
    
    /**
     *
     * <p>Gets the string value of the named item of the page passed in.
     *
     * <p><blockquote><pre>
     * Pega Syntax Examples:
     *  Single Value Property Object syntax:
     *      .Name
     *  Page Object syntax:
     *     .Address.City
     *  Page List Object syntax:
     *     .FavoritesList(1).City
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aPage is the clipboard page to get the value from
     * @param aName is the name to retrieve from the clipboard
     * @return The value of the property (or the child property in the case of pages)
     */
    public String prGetString(PublicAPI aTools, ClipboardPage aPage, String aName);

    /**
     * 
     * @param aTools
     * @param aPage
     * @param aName
     * @param aOverrideWriteProtection
     * @param aNotifyIfMissing
     * @param aUseBaseClass
     */
    public void prRemove(PublicAPI aTools, ClipboardPage aPage, String aName, boolean aOverrideWriteProtection, boolean aNotifyIfMissing, boolean aUseBaseClass);
    
    /**
     *
     * <p>Deletes the value of the Pega Property page object passed in at the group subscript passed in.
     *
     * <p><blockquote><pre>
     * Syntax: Pages and Groups Object:
     *     .Address(\"work\").city
     *     .Address(\"home\").city
     *     .Address()
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aPage is the clipboard page to get the value from
     * @param aName is the name to retrieve from the clipboard
     * @param aGroupSubscript is the group subscript for where the value should be deleted
     */
    public void prRemove(PublicAPI aTools, ClipboardPage aPage, String aName, String aGroupSubscript);

    /**
     * 
     * <p>Deletes the value of the Pega Property page object passed in at the group subscript passed in.
     * By default the flags are ignored and the four argument form is called.
     *
     * <p><blockquote><pre>
     * Syntax: Pages and Groups Object:
     *     .Address(\"work\").city
     *     .Address(\"home\").city
     *     .Address()
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aPage is the clipboard page to get the value from
     * @param aMethodName is the name to retrieve from the clipboard
     * @param aGroupSubscript is the group subscript for where the value should be deleted
     * @param aOverrideProtection
     * @param aTrackChange
     * @param aBypassReadOnly
     */
    public default void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, String aGroupSubscript, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
        // By default the three flags are discarded and the four-argument form runs;
        // implementations that honour them must override this.
        prRemove(aTools, aPage, aMethodName, aGroupSubscript);
    }
    
    /**
     *
     * <p>Gets the group subscript notation of the Pega Property page passed in.
     *
     * <p><blockquote><pre>
     * Syntax: Pages and Groups Object:
     *     (\"home\")
     *     (\"work\")
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the clipboard page to get the value from
     * @param aName is the property object to get the value from
     * @return The group subscript values for the property without outside quotes and parenthesis
     */
    public Set<String> prGetGroupSubscriptValues(PublicAPI aTools, ClipboardProperty aProperty, String aName);
    
        
    /** 
     *
     * <p> Gets the value of the named item of the Pega Property object passed in.
     *
     * <p><blockquote><pre>
     * Syntax: Local Java Object:
     *     @(GetWrapperProperty).testString
     *         ==> .testString = "whatever"
     *     @(GetWrapperProperty).testDouble
     *         ==> .testDouble = 4.0d
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property object to get the value from
     * @param aMethodName the method to get the property
     * @param aName is the name to retrieve from the clipboard
     * @return The value of the property
     */
    public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aName);
    
    /** 
     * Checks to see if a key is in the clipboard 
     *
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aPage is the clipboard page to get the value from 
     * @param aName is the name to retrieve from the clipboard
     * @return True if the key/value is associated with the embedded object.  False if not present
     */
    public boolean prContainsKey(PublicAPI aTools, ClipboardPage aPage, String aName);

    
    /**
     *
     * <p>Creates a Pega value for the embedded class column content and 
     * sets it to the page column value.
     *
     * <p><blockquote><pre>
     *  Pega Syntax Examples: 
     *  Rule
     *  Variable
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property object where the java value is added
     */
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, Object aValue);
    
    /**
     *
     * <p>Creates a Pega value for the embedded class column content and 
     * sets it to the page column value.
     *
     * <p><blockquote><pre>
     *  Pega Syntax Examples: 
     *  Rule
     *  Variable
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property object where the java value is added
     * @param aIndex is the aIndex where the java value is added in the list, 0 based
     */
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue);
    
    /**
     *
     * <p>Creates a Pega value for the embedded class column content and 
     * sets it to the page column value.
     *
     * <p><blockquote><pre>
     *  Pega Syntax Examples: 
     *  Rule
     *  Variable
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property object where the java value is added
     * @param aName is the name of the property in the object where the java 
     * 
     * value is put
     */
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aName, Object aValue);
    
    /**
     *
     * <p>Creates a Pega value for the embedded class column content and 
     * adds it to a page list at the index specified.  This 
     * is the same as Remove and Add combined together
     *
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property object where the java value is added
     * @param aIndex is the index to set in the list
     * @param aValue is the the java value to add to the list in Pega
     */
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue);
    
    
    /**
     *
     * <p>Creates a String value for the embedded class column content and 
     * sets it to the page or page cross-reference column value.
     *
     * <p><blockquote><pre>
     * Syntax Examples: 
     * Rule
     * Variable 
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property where the value is put
     * @param aMethodName the method to get the property
     * @param aName is the name of the property in the object where the java 
     * value is put
     * @param aValue is the the java value to add to the property in Pega
     */
    public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aName, String aValue);
    
    /**
     *
     * <p>Adds the wrapped value to a page group at the group subscript specified
     *
     * <p><blockquote><pre>
     * Syntax Examples: 
     *  Rule
     *  Variable 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property where the value is added
     * @param aMethodName the method to get the property
     * @param aGroupSubscript is the group subscript to set
     * @param aValue is the the value to add to the group
     */
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aGroupSubscript, PRObjectWrapperExtended aValue);


    /**
     * Remove the value at the index specified.
     *
     * <p><blockquote><pre>
     * Syntax Examples: 
     * Rule
     * Variable
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property from which the object should be removed
     * @param aMethodName the method to get the property
     * @param aIndex the index to remove
     * @param aOverrideWriteProtection
     * @param aNotifyIfMissing
     */
    public void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aOverrideWriteProtection, boolean aNotifyIfMissing);
    
    /**
     * Copies the value from source map to Plist
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aSource is the map to copy from
     * @param aTarget is the target Plist 
     * @return true if successful - false otherwise
     */
    public boolean prPutAll(PublicAPI aTools, StringMap aSource, StringMap aTarget);

    /**
     * Copies the values from the source map
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aSource is the map to copy from
     * @return true if successful - false otherwise
     */
    public boolean prPutAll(PublicAPI aTools, StringMap aSource);

    /**
     * Copies the value from the source page to the clipboard page passed in
     *
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aRefName the name referencing this source object or type for the purposes of checksums
     * @param aProperty is the property to set with the embedded clipboard value
     * @param aTrackChanges indicates whether to set change flags or not
     * @param aProcessReadonly indicates whether to set read-only values or not
     */
    public void prPut(PublicAPI aTools, String aRefName, ClipboardProperty aProperty, boolean aTrackChanges, boolean aProcessReadonly);

    
    /**
     * Sets the clipboard value for the name/value pair set passed in, in a page or
     * page list, to the PRClipboardProperty object.
     *
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property where the object should be added
     * @param aMethodName the method to get the property
     * @param aGroupSubscript is the name of the group value to the group field
     * @param aValue is the value to add to the property in Pega
     */
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aGroupSubscript, ClipboardPage aValue);

    /**
     * Adds the page value to a list at the index specified.
     *
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the property where the page should be added
     * @param aMethodName the method to get the property
     * @param aIndex is the index in the list
     * @param aValue is the page to add
     */
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, ClipboardPage aValue);
        
    
    /**
     *
     * <p>Creates an embedded class column content value for the clipboard page property
     * column value passed in
     *
     * <p><blockquote><pre>
     * Syntax Examples: 
     *  Rule
     *  Variable
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty 
     * @param aProperty is the Pega object to which to apply the return value
     * @param aValue is the Pega object value to apply to the method
     */
    public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, ClipboardPage aValue);

    /**
     * Moves an entry of a list from one index to another.
     *
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardProperty
     * @param aProperty is the list property
     * @param aMethodName the method to get the property
     * @param aFromIndex the index of the entry to move
     * @param aToIndex the index to move the entry to
     */
    public void prReorder(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aFromIndex, int aToIndex);
    
    /**
     *
     * <p>Gets the value of specified property at the index specified.
     * If a locator page is set, then the index is a relative
     * index to that locator page.
     *
     * <p><blockquote><pre>
     * Syntax Examples: 
     * Rule
     * Variable 
     * 
     * @param aTools is the PublicAPI interface that allows access to the PRClipboardPage
     * @param aProperty is the property to get the object from
     * @param aName is the name of the property in the object
     */
    public PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aName);
    
    
    /**
     * <p>Gets the mode of the wrapped property.
     * 
     * @param aTools is the PublicAPI interface
     * @param aProperty property on which the user is operating
     * @param aMethodName method to invoke
     * @return char return mode (see ClipboardProperty for valid values)
     */
    public char prGetMode(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName);
    
    
    /**
     * @return whether the wrapped object is serializable
    */
    public boolean isSerializable();

    /**
     * @param aTools is the PublicAPI interface
     * @param aProperty the property to check
     * @return whether the property is encrypted
     */
    public boolean prIsPropertyEncrypted(PublicAPI aTools, ClipboardProperty aProperty);

    /**
     * In the base class the avoidAutoChain form delegates to the form without it.
     */
    public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, boolean aAvoidAutoChain);

    public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aAvoidAutoChain);

}
