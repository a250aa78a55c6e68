/*
 * Extends the object-wrapper contract with operations that let a clipboard page be backed by a
 * Java object. These cover reading a property's mode, names, strings and raw objects by index,
 * subscript or key, and adding, setting, removing, reordering and bulk-putting values.
 * AbstractPRObjectWrapperExtended gives empty, null or false defaults for several members. It also
 * implements prPut, which routes a property's contents into the prSet and prAdd overloads
 * according to the property's mode.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

public interface PRObjectWrapperExtended extends PRObjectWrapper
{
public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperExtended.java 98485 2014-07-21 09:18:09Z DeveloperFour $");
   char prGetMode(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName);

   Set<String> prGetPropertyNames(PublicAPI aTools, ClipboardPage aPage);

   PRObjectWrapper prGetObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript);

   void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, PRObjectWrapperExtended aValue);

   void prRemove(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aTrackChange, boolean aOverrideReadOnly);

   void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadonly);

   void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, String aGroupSubscript);
   
   /**
    * Ignores the protection, change-tracking and read-only flags and forwards to the four-argument
    * group removal, so implementers need only that overload unless the flags matter.
    */
   default void prRemove(PublicAPI aTools, ClipboardPage aPage, String aMethodName, String aGroupSubscript, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly)
   {
      prRemove(aTools, aPage, aMethodName, aGroupSubscript);
   }

   String prGetString(PublicAPI aTools, ClipboardPage aPage, String aMethodName);

   boolean isSerializable();

   boolean prPutAll(PublicAPI aTools, StringMap aSourceMap, StringMap aTargetMap);

   /**
    * AbstractPRObjectWrapperExtended implements this by reading the property's mode and calling
    * the prSet and prAdd overloads declared here and in the parent interface.
    */
   void prPut(PublicAPI aTools, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aBypassReadonly);

   Set<String> prGetGroupSubscriptValues(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName);

   String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript);

   boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, Object aValue);

   boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue);

   /**
    * prPut uses the key overloads for group modes, passing each element's name as aKey.
    */
   boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aKey, Object aValue);

   Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName);

   Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript);

   Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex);

   /**
    * prPut calls this for page lists with a zero-based running index, the subscript overload below
    * for page groups, and the page-only overload for a single non-empty embedded page.
    */
   void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, ClipboardPage aPage);

   void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, ClipboardPage aPage);

   void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, ClipboardPage aPage);

   boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aKey, String aValue);

   boolean prContainsKey(PublicAPI aTools, ClipboardPage aPage, String aMethodName);

   boolean prPutAll(PublicAPI aTools, StringMap aValues);

   void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue);

   void prReorder(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aFromIndex, int aToIndex);
   
   boolean prIsPropertyEncrypted(PublicAPI aTools, ClipboardProperty aProperty);	   

   /**
    * The abstract base drops aAvoidAutoChain in both overloads and forwards to prGet without it.
    */
   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, boolean aAvoidAutoChain);
   
   public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, boolean aAvoidAutoChain);
}
