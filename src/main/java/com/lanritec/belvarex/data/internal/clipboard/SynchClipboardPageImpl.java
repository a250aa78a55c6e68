package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.clipboard.SynchClipboardPage;
import com.lanritec.belvarex.data.external.clipboard.SynchClipboardProperty;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* This class represents a synchronized Clipboard Page.  Access to
* the Clipboard Page and all properties/pages recursively beneath it
* from the root Clipboard Page is synchronized.
*/
public class SynchClipboardPageImpl extends ClipboardPageImpl implements SynchClipboardPage, ClipboardPageAPI, SynchClipboardProperty
{
  private static final String VERSION = ModuleVersion.register("$Id: SynchClipboardPageImpl.java 203696 2016-07-15 09:03:40Z jsmith $");

  private static final long serialVersionUID = 7526472295622898257L;

  /**
    * Creates a synchronized clipboard page.
  */
  SynchClipboardPageImpl()
  {
    // Marks the page as synchronized as soon as it is built, so the flag holds before any caller
    // sees the object. Because this runs inside the constructor, the call goes to the overriding
    // setSynchronized, which locks the root or this page.
    setSynchronized(true);
  }

  /**
    * Returns boolean indicating whether any messages exist for the
    * given reference string.  Note that in the case of embedded pages,
    * references are relative to that embedded page.
    *
    * @param aReference - String containing list of properties to search
    *                  for messages; null or an empty string will search
    *                  for any message
    * @return boolean indicating if any message exists under this object
    *
    */
  public boolean hasMessages(String aReference) {
    // Every wrapper in this class follows this pattern. It locks the top-level page, so all pages
    // in one hierarchy share a single monitor, and a change on an embedded page cannot interleave
    // with a read on its root. When there is no top-level page, the page locks itself.
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    // With no root, the page is its own lock. Two detached pages therefore never block each other.
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    // Java monitors are reentrant. When the superclass calls back into other synchronized wrappers
    // on the same root, the thread already holds this lock and does not block.
    synchronized (aLockObject) {
      return super.hasMessages(aReference);
    }
  }



  /**
    * Clears any messages associated with the given property reference.
    *
    * @param aReference - message reference string
    */
  public void clearMessages(String aReference) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.clearMessages(aReference);
    }
  }


/**
   * <P>Clears the object's property &lt;aReference&gt; leaving behind any subproperties that may
   * be present.</P>
   *
   * <P>Remarks:</P>
   *
   * <LI>Cannot be used to remove a single element from a list.</LI>
   * <LI>Cannot be used to remove a context, page list entry or group.</LI>
   * <LI>Removes the property's value while leaving any messages it possesses behind.</LI>
   *
   * @param    aReference    the property reference string
  */
  public void clearValue(String aReference) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.clearValue(aReference);
    }
  }

  /**
    * Clear a clipboard page of all its properties. To access this method, the
    * SynchClipboardPage objects must be cast to ClipboardPage objects.
    * <p>
    * The clear() method does not remove the Clipboard Page object from the clipboard, and
    * clear does not mark the object as deleted.
    * <p>
    * For more information on marking a <code>ClipboardPage</code> object or
    * <code>ClipboardProperty</code> object as deleted from the clipboard,
    * please reference the <code>removeFromClipboard</code> method. To check
    * if the <code>ClipboardPage</code> or <code>ClipboardProperty</code> has
    * been deleted using <code>removeFromClipboard</code> check
    * <code>isValid</code> method.
    * <p>
    * The clear method overrides any read-only protection on properties and pages.
    * <p>
    * The <code>obj</code> page maintains pointers to incoming and outgoing page references
    * (<code>page</code>, <code>pagewithnew</code>, <code>pagenew</code>, etc.). If another existing
    * page uses <code></code>obj<code></code> as the <code>.pxPrimaryPage</code> or <code>.pxContainerPage</code>, then
    * unexpected results may occur. The <code>removeFromClipboard</code> method should be
    * used instead of <code>clear</code> when a page <code>obj<code></code> is dereferenced and is not going to be
    * used again.
    *
    * @see        com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isValid
    * @see        com.lanritec.belvarex.pub.clipboard.ClipboardPage#isValid
    */
  @Override
  public void clear() {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.clear();
    }
  }



  /**
    * Returns boolean indicating whether any messages exist on either
    * this page, or on any property beneath this page.
    *
    * @return boolean indicating if any messages exist on this page or
    * any sub-property/page
    *
    */
  public boolean hasMessages() {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      return super.hasMessages();
    }
  }



  /**
    * Returns boolean indicating whether this page needs validation
    * NOTE: regardless of how many levels deep this page, the state
    * of the root page is what determines the result.
    *
    * @return boolean indicating if this page needs validation
    */
  public boolean needsValidation() {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      return super.needsValidation();
    }
  }




  /**
   * Adds the property to the collection.  If the property exists, it
   * is silently replaced.  The Property must have a non-null name.
   * <p>
   * The put method overrides any read-only protection on the object
   * receiving the new property.
   *
   * @param aProperty - ClipboardProperty containing the requested information
   */
  public void put(ClipboardProperty aProperty) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.put(aProperty);
    }
  }

/**
   * Adds the property to the collection with the given entry code.
   * @param aProperty
   * @param entryCode
   */
  public void put(ClipboardProperty aProperty, String entryCode) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.put(aProperty, entryCode);
    }
  }



  /**
    * Implements the <code>Map</code> put semantics for adding or
    * replacing an object keyed by name.  The <code>put</code>
    * method will auto-chain in order to reach a property on
    * an embedded page.  The name conforms to
    * {@link ClipboardPage.ELEMENTID} or
    * {@link ClipboardPage.ELEMENTREF_INDEXED} syntax.
    * <p>
    * The put method overrides any read-only protection.
    * @param aReference - property name
    * @param aValue - either a ClipboardProperty or a Date object as
    *                ClipboardProperties are stored internally
    * @return Object - the old value
    */
  public Object put(Object aReference, Object aValue) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      return super.put(aReference, aValue);
    }
  }



  /**
    * Places aValue as a named property on this page with the
    * reference name aReference. (According to the spec, the
    * name may be any string consisting of letters, digits,
    * hyphen, and underscore.)
    * If the passed aValue is not of type ClipboardPage, then
    * a ClassCastException will be thrown.  A null value will
    * clear the named property.
    * <p>
    * You may use this call to copy a ParameterPage to a reference
    * by name such as "param", and then reference parameters by name
    * via ".param.<parametername>".  However, no editing on the parameter
    * properties is allowed, as parameter pages are currently read-only.
    * Therefore, use only .param.<parametername> notation to access
    * properties of the parameter page.
    * <p>
    * The aReference may be a simple name or an ELEMENTID.
    * To access embedded pages or property values, use PegaAPI.
    *
    * @param aReference The name of the property, either simple or a URI.
    * @param aValue The property value to attach in name to this.
    *
    */
  public void putPage(String aReference, ClipboardPage aValue) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.putPage(aReference, aValue);
    }
  }


  /**
   * Places the java Object aValue as a named property on this page
   * with the reference name aReference.  (According to the spec, the
   * name may be any string consisting of letters, digits, hyphen,
   * and underscore.)  This is made available for storing Java Objects
   * which either extend com.lanritec.belvarex.pub.clipboard.ClipboardPage or
   * not. <br>
   * If the object tree which aValue represents changes through the pointer
   * originally obtained using java reflection;  <br>
   * you may need to mark PR Page with the modification flags through calling
   * com.lanritec.belvarex.pub.clipboard.ClipboardPage.javaObjectWasUpdated() <br>
   * (only needed when the top level Object has not been marked as modified yet). <br>
   *
   * The aReference may be a simple name or an ELEMENTID.
   *
   * @param aReference The name of the property, either simple or a URI.
   * @param aValue The property value to attach in name to this.
  */
  public void putObject(String aReference, Object aValue) {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
      super.putObject(aReference, aValue);
    }
  }

    /**
     * Convenience method for putting a string property into this page
     * without a ClipboardProperty object necessarily being available.
     *
     * @param aReference the name of the property
     * @param aValue the string value
     */
    public void putString(String aReference, String aValue)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
        super.putString(aReference, aValue);
      }
    }

    /*--------------------- Map interface Methods ----------------------*/
    /**
     * Copies all the mappings from the specified Clipboard Map to this Clipboard Map.
     * These mappings will replace any mappings that this Clipboard Map had for any of
     * the keys currently in the specified Map.
     * It is assumed that aSource is a Clipboard Map.
     */
      public void putAll(Map aSource)
      {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            // The no-option form always passes page-handling code 1 to the two-argument form of
            // the superclass.
            super.putAll(aSource, (byte) 1);
          }
      }

      /**
       * Implements putAll, given a page-handling code (whether to map pages).
       * Same as putAll(aSource), but with a page-handling code (whether to map pages).
       */
      public void putAll(Map aSource, byte aPutAllOption)
      {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            super.putAll(aSource, aPutAllOption);
          }
      }

     /**
      * Removes the mapping for this key from this Map if present.
      * <p>
      * This property removal overrides any read-only protection on the property.
      *
      * @param aReference
      * @return       previous value associated with specified key, or <tt>null</tt>
      *         if there was no mapping for key.
      */

      public Object remove(Object aReference)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.remove(aReference);
        }
      }

      /**
      * Removes the property <code>aPropertyName</code> from the page.  If
      * <code>aReference</code> is a list, the index should be of the
      * format <code>prop_name[index]</code>
      *
      * @param   aPropertyName  the property to remove.
      * @param   aOverrideProtection  whether to override any read-only protection
      * @param   aTrackChange  whether to register this change
      * @param   aReset  whether to bypass read-only protection
      *
      * @return the property removed, if any, or null if none
      */
      public Object removeOverride(String aPropertyName, boolean aOverrideProtection, boolean aTrackChange, boolean aReset)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.removeOverride(aPropertyName, aOverrideProtection, aTrackChange, aReset);
        }
      }


      /**
      * Removes this Page from the <code>Clipboard</code>.  If any elements
      * of this Page exist in the cache, they are dereferenced and the
      * remaining ones will subsequently age out.
      * <p>
      * <b>Note:</b> It is very important to have synchronized access when dealing
      * with a Page and its Properties.  One thread must not be accessing a Page
      * and a second thread call <code>removeFromClipboard</code> on that page
      * at the same time.  If the access has been synchronized, a thread not in
      * the process of accessing will not be in trouble.  The bad case occurs
      * when one thread is accessing an unsynchronized page at the same time
      * another thread is removing that page.  In this case
      * <code>removeFromClipboard</code> may not throw a <code>ClipboardReservedException</code>
      * even though there is an unfinished threaded access.  This would lead
      * to problems such as <code>NullPointerExceptions</code> while the thread is running.
      * <p>
      * If this Page is reserved, then this action will fail with a
      * <code>ClipboardReservedException</code>.  See the method
      * <code>removeFromClipboard(boolean)</code> for details.
      * <p>
      * Note that once this Page has been removed from the clipboard, subsequent
      * calls to any interface methods will return <code>null</code>.
      *
      * @return  <code>boolean</code>true if and only if successful.
      * @throws ClipboardReservedException if the Page is reserved
      */
       public boolean removeFromClipboard()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            // Removing the page under the root lock means no other caller that goes through these
            // wrappers on the same hierarchy can be part way through reading it. Accesses that do
            // not go through the lock are not covered.
            return super.removeFromClipboard();
          }
       }

       /**
       * Removes this Page from the clipboard.  If any elements
       * of this page exist in the cache, they are dereferenced and the
       * remaining ones will subsequently age out.
       * <p>
       * <b>Note:</b> Before calling this method, BEWARE that this Page may be
       * being used.  If this Page is still being used, access will be compromised
       * and <code>NullPointerException</code>s might occur.
       * If access to Page's cannot be ordered knowledgeably, it is safer to NOT
       * call this method and let the Pages age out normally.  Please see the
       * documentation for the method <code>removeFromClipboard()</code> for more
       * details.
       * <p>
       * If this Page is reserved, then this action will fail with a
       * <code>ClipboardReservedException</code>.  This exception will only be thrown
       * if the <code>aOverrideReserved</code> flag is <code>false</code>.  If it is
       * false, and the Page is reserved and not committed, this method will return
       * <code>false</code> and access to this Page will result in
       * <code>NullPointerExceptions</code>.
       * <p>
       * If this Page is reserved, with the <code>aOverrideReserved</code> flag
       * set to <code>true</code>, this method will unreserve the Page, and
       * remove the Page from the clipboard.
       * <p>
       * <b>If the Page was not reserved, then <code>aOverrideReserved</code> flag
       * will have no effect.</b>
       * <p>
       * This method is recommended to be used only for Pages as doing this on
       * properties may result in unexpected consequences.  The prime example
       * is for list and group properties.
       * E.g., if there is a group called <code>.pgOrders</code> with names and
       * values, removing it would remove all the properties within the group.
       * Therefore, if new <code>.pgOrders</code> group were created, it would
       * have a different property for names, etc.
       * <p>
       * Note that once this Page has been removed from the clipboard, subsequent
       * calls to any interface methods will return <code>null</code>.
       *
       * @param aOverrideReserved - will override any reserved status
       * @return  <code>boolean</code>true if and only if entire page actually removed.
       * @throws ClipboardReservedException if the page is reserved AND
       * <code>aOverrideReserved</code> is false
       */
       public boolean removeFromClipboard(boolean aOverrideReserved)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            // As above, the removal is serialized with every other root-locked call on the
            // hierarchy.
            return super.removeFromClipboard(aOverrideReserved);
          }
       }




       /**
      * Renames this <code>ClipboardPage</code> object.  This operation will
      * fail if the protection status of the <code>ClipboardPage</code> object
      * is read-only.  Note that this will not change the protection status
      * for any of the properties beneath this <code>ClipboardPage</code> object.
      *
      * @param    aName    The new name for a <code>ClipboardPage</code> object.
      *
      * @return   <code>true</code> if and only if successful.
      * @throws ClipboardReservedException thrown if page is reserved
      */
      public boolean rename(String aName)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.rename(aName);
        }
      }


      /**
      * Renames this <code>ClipboardPage</code> object.  This operation will
      * fail if the protection status of the <code>ClipboardPage</code> object
      * is read-only.  Note that this will not change the protection status
      * for any of the properties beneath this <code>ClipboardPage</code> object.
      *
      * @param    aName    The new name for a <code>ClipboardPage</code> object.
      * @param    aOverrideReserved    Override locking of page.
      *
      * @return   <code>true</code> if and only if successful.
      * @throws ClipboardReservedException thrown if page is reserved and the
      *                        <code>aOverrideReserved</code> flag is <code>false</code>.
      */
      public boolean rename(String aName, boolean aOverrideReserved)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.rename(aName, aOverrideReserved);
        }
      }




     /**
      * <P>Replaces the copy of the object able to be accessed from the
      * Clipboard with a new instance whose data is passed into the method
      * in the parameter.</P>
      *
      * <P>After a successful call to replace(), the parameter object may be
      * removed() from the clipboard.</P>
      *
      * <P>If this page was reserved, replacement will still be done, but the
      * object will not be unreserved.</P>
      *
      * @param aClipboardPage
      *
      * @return a boolean indicating whether the replacement was successful.
      * @throws ClipboardReservedException if this page is reserved
      */
      public boolean replace (ClipboardPage aClipboardPage)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          // The replacement runs under the lock of this page's root. Any lock the argument page's
          // own root needs is taken by the superclass, if at all.
          return super.replace(aClipboardPage);
        }
      }



      /**
      * A method used by the implentatioon of <code>Clipboard.put()</code>, but
      * not recommended for direct use by end-users.
      *
      * @param   aClipboardPage - the clipboard page of properties to replace
      * @param   aReplaceTopLevel - whether to avoid change tracking
      * @return - a boolean indicating whether the replacement was successful.
      *
      */
       public boolean replace (ClipboardPage aClipboardPage, boolean aReplaceTopLevel)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.replace(aClipboardPage, aReplaceTopLevel);
          }
       }



      /**
       * Implements {@link java.util.List#retainAll} behavior.
       * @return boolean indicating whether the list of retained items changed as a
       * result of this method call.
       */
       public boolean retainAll(Collection aRetainCollection)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          return super.retainAll(aRetainCollection);
          }
       }

      /**
       * Implements retainAll behavior, on ClipboardProperty of
       * indirect clipboard list.
       * @return boolean indicating whether the list of retained items changed as a
       * result of this method call.
       */
       public boolean retainAll(Collection aRetainCollection,boolean aTracked)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.retainAll(aRetainCollection, aTracked);
         }
       }

       /**
         * Adds a message with the given description to the message list for the
         * current clipboard page.
         * <p>
         * If this message already exists then it will be stored as the first
         * message or as specified by the .pyMessageAddMode property ("first" or
         * "last").
         *
          * @param aMsgDescr [in] - description of the message
         *
         * @return boolean representing whether there is a new message registered, always returns true.
         *
         */
        public boolean addMessage(String aMsgDescr)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.addMessage(aMsgDescr);
          }
        }


       /**
         * Adds a message to this <code>ClipboardPage</code>'s message list.
         *
          * @param aMsgDescr [in] - description of the message
          * @param aBypassReadOnly - set to true to override read-only protection
          *
         */
        boolean addMessage(String aMsgDescr, boolean aBypassReadOnly)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.addMessage(aMsgDescr, aBypassReadOnly);
          }
        }

       /**
         * Adds a message with the given description to the message list for the
         * current <code>ClipboardPage</code> object.  The message will be associated with the
         * <code>ClipboardProperty</code> in this <code>ClipboardPage</code> specified
         * by the property reference parameter aName.  If the property does not
         * already exist, a property of type VALUE will be created with the value
         * set to "", and the message will be added to that property.
         *
          * @param aMsgDescr - description of the message
          * @param aName - String property reference
         *
         */
        public boolean addMessage(String aMsgDescr, String aName)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.addMessage(aMsgDescr, aName);
          }
        }

        /**
         * Clears all messages associated with a given page. Version that takes a boolean clears or leaves the messages for embedded pages.
         *
         * @param aClearEmbeddedPageMessages if true, clear page messages on all embedded pages. Otherwise, clear only the messages on this page.
         */

        public void clearPageMessages(boolean aClearEmbeddedPageMessages) {
            ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
            Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
            synchronized (aLockObject) {
              super.clearPageMessages(aClearEmbeddedPageMessages);
            }
        }

        /**
          * Clears all messages associated with the current <code>ClipboardPage</code>
          * object. Nothing is cleared if the top-level page is read-only.
          *
          *
          * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#getMode
          * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#getSubscript
          * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#getType
          */
        public void clearMessages()
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          // Returns before taking the lock when the top-level page, or this page if there is none,
          // is flagged read-only. In that case no messages are cleared. The cast assumes the lock
          // object is a ClipboardPageBase, which holds for the root and for this class.
          if(((ClipboardPageBase) aLockObject).isReadOnlyFlag()==true) return;//'Optimization' //NOPMD
          synchronized (aLockObject) {
            super.clearMessages();
          }
        }

       /**
        * Returns the date and time when the database connection for this
        * <code>ClipboardPage</code> was opened.
        *
       */
       public Date getDBOpenTime()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getDBOpenTime();
          }
       }

       /**
         * Returns the <code>ClipboardProperty</code> that matches the given property reference name.
         * In contrast to the method <code>getProperty</code>, it will not fire declares, it will
         * not fire unborn java objects, and it will not create an empty atomic property
         *
         * @param aName - String containing a property reference or name
         * @return return an ClipboardProperty, or null if not found, or correct type of property not found
         */
        public ClipboardProperty getIfPresent(String aName)
        {
           ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
           synchronized (aLockObject) {
                return super.getIfPresent(aName);
           }
        }



      /**
         * Returns all messages associated with the given property reference as a
         * string.
         *
         * @param aReference - String containing property reference (can be a simple name)
         * @return return a String containing all messages found on the given
         *     property reference, or null if none found.
         */
        public String getMessages(String aReference)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getMessages(aReference);
          }
        }



       /**
          * Method returns the value associated with the specified property
          * attribute.  The attribute string should be in the format of:
         *
          * <code>.propertyname.attribute</code>
         *
         * @param aName - string representing the property attribute reference
         * @return returns the value associated with the specified property and attribute.
         * @see #getProperty
         */
        public String getAttribute(String aName)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
                return super.getAttribute(aName);
           }
         }



       /**
         * Returns indicating the lock status of this object.  The mode
         * denotes whether the object was loaded from the master database,
         * as a committed copy, as an optimistically locked copy, or
         * as a pessimistically locked object.
         *
          * @param aName - String denoting the object ID
         */
       public char getMode(String aName)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getMode(aName);
          }
       }


        /**
         * Returns all messages associated with this page
         * including all embedded properties/pages.
         *
         * @return return a String containing all messages found, or null if none found.
         */
        public String getMessagesAll()
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getMessagesAll();
          }
        }



      /**
       * Returns this page's messages as an object that can be
       * encoded into stream format.
       */
      public String getMessagesObject()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getMessagesObject();
        }
      }

    /**
        * Generates and returns a clone of this <code>ClipboardPage</code> object.
        * The generated <code>ClipboardPage</code> object will contain all the
        * properties of this page.
        *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#setIsReadOnly
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#setIsReadOnly
        *
      */
      public ClipboardPage copy()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          // The copy is made under the root lock, so it reflects one consistent state of the
          // hierarchy.
          return super.copy();
        }
      }

    /**
        * Generates and returns a clone of this <code>ClipboardPage</code> object,
        * optionally as a read-only copy.
        *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#setIsReadOnly
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#setIsReadOnly
        *
      */
      public ClipboardPage copy(boolean aReadOnly)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.copy(aReadOnly);
        }
      }

    /**
        * Generates and returns a clone of this <code>ClipboardPage</code> object,
        * optionally as a read-only copy and optionally without change tracking.
        *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#setIsReadOnly
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#setIsReadOnly
        *
      */
      public ClipboardPage copy(boolean aReadOnly, boolean aUse)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.copy(aReadOnly, aUse);
        }
      }


/**
        * <P>Adopt the stream from aStream as the new private storage in
        * the <code>ClipboardPage</code> object.</P>
        *
        * <P>Data for the <code>ClipboardPage</code> object is only loaded from
        * the stream when requested.</P>
        *
        * @param    aStream    A byte array containing the stream.
        *                      This parameter must not be null.
        *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLForm
       */
       public void adoptStreamForm(byte[] aStream)
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          // Adopting a stream replaces stored content, so it runs under the root lock like any
          // other mutation.
          super.adoptStreamForm(aStream);
          }
       }

       /**
       * <P>Adopt the stream from byte array aStream as the new private storage in
       * the <code>ClipboardPage</code> object.</P>
       *
       * <P>Data for the <code>ClipboardPage</code> object is loaded ahead of time
       * as the stream is adopted.</P>
       *
       * @param    aStream    A byte array containing the stream.
       *                      This parameter must not be null.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLFormAndExpand
      */
      public void adoptStreamFormAndExpand(byte[] aStream)
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           super.adoptStreamFormAndExpand(aStream);
           }
       }


      /**
       * <P>Adopt the XML String aXML as the new private storage in
       * the <code>ClipboardPage</code>.</P>
       *
       * <P>Data for the <code>ClipboardPage</code> object is loaded ahead of time
       * as the XMLForm is adopted.</P>
       *
       * @param    aXML    contains the XML-formatted data.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptStreamFormAndExpand
       */
       public void adoptXMLFormAndExpand(String aXML)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           super.adoptXMLFormAndExpand(aXML);
          }
       }

      /**
       * <P>Adopt the XML String aXML as the new private storage in
       * the <code>ClipboardPage</code>.</P>
       *
       * <P>Data for the <code>ClipboardPage</code> object is only loaded
       * when requested for that data, not ahead of time as the stream
       * is adopted.</P>
       *
       * @param    aXML    contains the XML-formatted data.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptStreamForm
       */
       public void adoptXMLForm(String aXML)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.adoptXMLForm(aXML);
          }
       }

      /**
       * Returns a com.lanritec.belvarex.pub.dictionary.ClassInfo object for this
       * ClipboardPage object.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getClassName
       */
       public ClassInfo getClassInfo()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getClassInfo();
          }
       }


      /**
       * Gets the Class name of this <code>ClipboardPage</code> object, indicating the
       * type of object that the <code>ClipboardPage</code> represents.
       *
       * @return java.lang.String The class of this object
       * <code>ClipboardPage</code>.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#setClassName
      */
      public String getClassName()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getClassName();
        }
      }


    /**
       * Gets the name of an instance of a <code>ClipboardPage</code> object.
       * This may be the simple name or an ELEMENTID for an embedded page.
       *
       * @return java.lang.String The name of an instance
       *                of a <code>ClipboardPage</code>, or null if no name.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getReference
      */

      public String getName()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getName();
        }
      }

  /**
       * Gets the reference of an instance of a <code>ClipboardPage</code> object.
       *
       * @return java.lang.String The reference of an instance
       *                of a <code>ClipboardPage</code>, or null if no name.
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getName
      */

      public String getReference()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getReference();
        }
      }

      /**
       * <P>Returns a byte array which can be later reloaded into another
       * <code>ClipboardPage</code> object of the same class.</P>
       *
       * @throws InvalidStreamError
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getXML
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptStreamForm
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getStreamForm(char, boolean)
      */
       public byte [] getStreamForm()
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // The stream is encoded under the root lock, so no change to the hierarchy can appear
            // part way through it.
            return super.getStreamForm();
         }
       }

       /**
       * <P>Returns a byte array which can be later reloaded into another
       * <code>ClipboardPage</code> object of the same class, in the given
       * stream version and optionally with sorted properties.</P>
       *
       * @throws InvalidStreamError
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getXML
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptStreamForm
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getStreamForm()
      */
       public byte [] getStreamForm(char aXMLOption, boolean aForDisplay)
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getStreamForm(aXMLOption, aForDisplay);
         }
       }

       /**
        * Gets the Subscript of an instance of a<code>ClipboardPage</code> object.
        *
        * @return java.lang.String the Subscript of the object.
      */

       public String getSubscript()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
                return super.getSubscript();
           }
        }

        /**
        * Returns the object type of the referenced property.
        *
        * @param aReference - property reference string
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#getName
        */
      public char getType(String aReference)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getType(aReference);
        }
      }



       /**
        * <P>Returns an XML string representation of this Page and its embedded data.</P>
        *
        * @return String containing XML for the current clipboard Page
        */
      public String getXML()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
                return super.getXML();
           }
       }

      /**
        * <P>Returns an XML string representation of the embedded data
        * at the given reference.</P>
        *
        * If aReference is null, then the entire XML tree
        * for this object is returned.</P>
        *
        * @return String containing XML for the given clipboard Page
        */
      public String getXML(String aReference)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getXML(aReference);
        }
      }

      /**
       * <P>Returns an XML string representation of this Page and its embedded data,
       * according to the given XML option.</P>
       *
       * @return - String containing XML for the given clipboard Page
       */
      public String getXML(byte aXMLOption)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getXML(aXMLOption);
        }
      }

   /**
       * <P>Returns an XML string representation of this Page and its embedded data,
       * according to the given XML option.</P>
       *
       * <p>aForDisplay - set to true if XML will be displayed (ie. not parsed).
       *
       * @return - String containing XML for the given clipboard Page.
       */
      public String getXML(byte aXMLOption, boolean aForDisplay)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getXML(aXMLOption, aForDisplay);
        }
      }

        /**
       * <P>Returns an XML string representation of this Page and its embedded data,
       * according to the given XML option.</P>
       *
       * <p>aSortProperties - set to true if XML should sort properties.
       * <p>aForDisplay - set to true if XML will be displayed (ie. not parsed).
       *
       * @return - String containing XML for the given clipboard Page.
       */
      public String getXML(byte aXMLOption, boolean aSortProperties, boolean aForDisplay)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getXML(aXMLOption, aSortProperties, aForDisplay);
        }
      }


    /**
         * This method is used to access a reference to a specific <code>ClipboardProperty</code> object
         * within a <code>ClipboardPage</code> object.
         *
         * @param aReference
         *
         * @return A <code>ClipboardProperty</code> object, or <code>null</code> if not found.
         *
         * @see PropertyReference
         */

         public ClipboardProperty getProperty(String aReference)
         {
            ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
            Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
            synchronized (aLockObject) {
                return super.getProperty(aReference);
            }
         }

        /**
         * This method is used to access a reference to a specific <code>ClipboardProperty</code> object
         * within a <code>ClipboardPage</code> object, using the given entry codes.
         *
         * @param aReference
         * @param aEntryCodes
         *
         * @return A <code>ClipboardProperty</code> object, or <code>null</code> if not found.
         * @see PropertyReference
         */
         public ClipboardProperty getProperty(String aReference, String aEntryCodes)
         {
            ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
            Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
            synchronized (aLockObject) {
                return super.getProperty(aReference,aEntryCodes);
            }
         }

        /**
         * This method is used to access a reference to a specific <code>ClipboardProperty</code> object
         * within a <code>ClipboardPage</code> object.
         *
         * @param aReference
         * @param aIgnoreDeclaratives Whether to ignore declaratives
         * @return A <code>ClipboardProperty</code> object, or <code>null</code> if not found.
         * @see PropertyReference
         */
         public ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives)
         {
             ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
             Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
             synchronized (aLockObject) {
                return super.getProperty(aReference, aIgnoreDeclaratives);
            }
         }


        /**
          * Returns boolean indicating whether this page is an embedded page or not.
          *
          * @return boolean indicating if this <code>ClipboardPage</code>
          *         object is embedded.
        *
        */
      public boolean isEmbedded()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.isEmbedded();
       }
      }

    /**
       * Returns <code>true</code> if the <code>ClipboardPage</code> object
       * is a group.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isObjectGroup
      */
      public boolean isGroup()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.isGroup();
        }
      }

    /**
       * Returns <code>true</code> if the <code>ClipboardPage</code> object is
       * an object group.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isObjectGroup
      */
      public boolean isObjectGroup()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.isObjectGroup();
        }
      }

    /**
          * Returns <code>true</code> if the <code>ClipboardPage</code> object
          * is a <code>PageGroup</code>.
          *
          * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isPageGroup
      */
      public boolean isPageGroup()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.isPageGroup();
         }
      }


    /*
          * Used to find whether this page is read only.
          *
          * @return boolean indicating the read only status
      */
      public boolean isReadOnly()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.isReadOnly();
         }
      }

    /**
        * Returns <code>true</code> if this <code>ClipboardPage</code> represents
        * a shortcut, <code>false</code> otherwise.
    */
      public boolean isShortcut()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.isShortcut();
         }
      }


    /**
          * Returns <code>true</code> if the <code>ClipboardPage</code> object
          * is a <code>StringGroup</code>.
          *
          * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isStringGroup
      */
      public boolean isStringGroup()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.isStringGroup();
         }
      }


    /**
       * Used to find whether this page is part of the Clipboard.
       * If <code>removeFromClipboard</code> has been done on this page,
       * <code>isValid()</code> will return <code>false</code>.
       *
       * @return <code>boolean</code> indicating whether this page is valid or not
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#removeFromClipboard
      */
      public boolean isValid()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.isValid();
         }
      }

    /**
       * Synchronizes access to this method.
       */

      void setClassName(String aClassName)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // This is package-private. It still follows the root-lock rule so a class change
            // cannot interleave with reads of the class name.
            super.setClassName(aClassName);
         }
      }




     /**
       * <P>Sets when the database connection for this <code>ClipboardPage</code>
       * object was opened.</P>
       *
       * @param    aTime    The time that the database connection for this <code>ClipboardPage</code>
       *                object was opened.
       *
       */
       public void setDBOpenTime(Date aTime)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            super.setDBOpenTime(aTime);
         }
       }

    /**
       * <P>Sets whether this page is a shortcut.</P>
       *
       * @param    aValue    Whether this page is a shortcut.
       */

      public void setIsShortcut(boolean aValue)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          super.setIsShortcut (aValue);
        }
      }

 /**
  * Sets the validity state of this object.  This method is used internal to the Java
  * package and is not recommended for use at the applications level.
  *
  * @param aValue - <b>true</b> sets this object as valid.
  * <b>false</b> sets this object as invalid.
  */
 public void setValid(boolean aValue)
  {
  ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
  Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
  synchronized (aLockObject) {
    super.setValid(aValue);
  }
  }



     /**
       * <P>Returns the number of elements in this collection
       * of <code>ClipboardProperty</code> objects, which may be zero.
       * <br>Synchronized method.
       * </P>
       * @return   <code>int</code> the number of properties in this
       *      <code>ClipboardPage</code> object.
       */
      public int size()
      {
         // The size is read under the root lock. It can be stale as soon as the lock is released.
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.size();
         }
      }

    /**
          * <P>Returns the number of elements in an embedded collection
          * of <code>ClipboardProperty</code> objects identified by name.
          * <br>Synchronized method
          * </P>
          * @return   <code>int</code> the number of elements.
         */

      public int size(String aReference)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.size(aReference);
         }
      }

    /*--------------------- Map interface Methods ---------------------- */
    /**
     * @return boolean - returns true if no clipboard properties are on this page
     */
      public boolean isEmpty()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          return super.isEmpty();
          }
      }


      /**
       * Implements the Map.containsKey
       * @return boolean indicating whether the given key exists on this
       * clipboard page
       * @param aKey - property reference
       */
      public boolean containsKey(Object aKey)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          return super.containsKey(aKey);
          }
      }



    /**
       * <P>Returns a boolean indicating whether or not
       * the given value is found on this ClipboardPage.</P>
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#containsValue
      */
       public boolean containsValue(Object aValue)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.containsValue(aValue);
          }
       }


   /**
    * Implements the <code>Map</code> get semantics for retrieving
    * an object keyed by name.
    * @param aReference - property name
    * @return Object - the value for the given reference
    */
       public Object get(Object aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          return super.get(aReference);
          }
       }

        /**
        * Returns the original property stream of the object.
        * <p>
        * @return StorageStream
        * @see com.lanritec.belvarex.pub.clipboard.StorageStream
        */
       public StorageStream getOriginalPropertyStream()
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
           return super.getOriginalPropertyStream();
         }
       }


      /**
       * <P>Returns the <code>ClipboardPage</code> object named aReference which is
       * embedded and contained within this <code>ClipboardPage</code> object.  May
       * return null if there is no such <code>ClipboardPage</code> object within
       * the collection.</P>
       *
       * @param    aReference    String containing the name of the
       *                         embedded <code>ClipboardPage</code> object to be returned.
       *                         Parameter may be a URI or simple name.
       *
       * @return   <code>ClipboardPage</code> the requested embedded
       *                <code>ClipboardPage</code> object.
      */
       public ClipboardPage getPage(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getPage(aReference);
          }

       }


   /**
       * <P>Returns the Java object which may be associated with the given
       * property, if defined.  If not, null will be returned.</P>
      */
      public Object getObject(String aReference)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getObject(aReference);
        }
      }

     /**
       * <P>Returns the String value of the given property.</P>
      */
      public String getString(String aReference)
      {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getString(aReference);
       }
      }


   /**
       * <P>Returns a typed object representation of the referenced property,
       * as indicated by aTargetType.</P>
       *
       * @param  aReference the property reference
       * @param  aAvoidAutoChain whether to avoid autochain parsing of the path
       * @param  aRef
       * @param  aTargetType the requested type
       * @param aCreateIfLast if the property does not exist even though the previous reference does, it will be lazy-created
       * @return the typed value
       */
      public Object getValueInType(
              String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef,
            char aTargetType, boolean aCreateIfLast)
    {
      // Same locking rule as the other wrappers. The root is named thisRoot here but is chosen in
      // the same way.
      ClipboardPageBase thisRoot = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = (thisRoot != null) ? thisRoot : this;
      synchronized (aLockObject)
      {
        return super.getValueInType(aReference, aAvoidAutoChain, aRef, aTargetType, aCreateIfLast);
      }
    }


  /**
       * Returns a Set of references from this Map with the set implementation.
       * @return Set - a Java set of keys from this map
       */
        public Set keySet()
        {
           ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
             // The key set is obtained under the lock, but iterating it afterwards is not covered
             // by this lock.
             return super.keySet();
           }
        }


    /**
     * Implements putAll, given a page-handling code (whether to map pages),
     * change-tracking and read-only options and the destination top-level page.
     */
     void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking,
       ClipboardPageImpl aHistory, boolean aBypassReadOnly)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
          // Passes the DoNothing duplicator to the superclass, so reference properties in the
          // source are passed on without being duplicated.
          super.putAll(aSource, aPutAllOption, aAvoidChangeTracking, aHistory, aBypassReadOnly, DoNothing_ReferencePropertyDuplicator.getInstance());
      }
      }


   /**
     * Places aProperty under key aReference on this page.
     * If a current value exists, it is replaced.
     *
     * @param aReference string containing name or property reference for the
     * aProperty being placed on the page.
     * @param aProperty ClipboardProperty to put
     * @param aTrackChange boolean indicating whether the change should be
     * automatically tracked
     * @param aFromStorageForm boolean indicating whether this put is the result
     * of loading from the storage form
     * @param aBypassReadOnly whether to bypass read-only protection
     */
    void put(
      String aReference, ClipboardProperty aProperty, boolean aTrackChange,
      boolean aFromStorageForm, boolean aBypassReadOnly)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          super.put(aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly);
      }
    }

 /**
     * Gets all property values of this page.
     * <p>
     * The page is expanded first unless aAvoidExpand is set and the page has no
     * pending property stream.  For special Java pages a property is created for
     * each entry of the wrapped object.
     * <p>
     * This collection is a transient, temporary set, representing an instantaneous state.
     *
     * @return Collection   - a Java collection of values from this map
     */
      public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // Expand when the caller allows it, or when a property stream is still pending even
            // though expansion was to be avoided. Otherwise unloaded properties would be missing
            // from the returned values.
            if (!aAvoidExpand || (mActivePropertyStream instanceof PropertyStream))
            {
               // Called while the root lock is already held. The reentrant monitor lets the
               // synchronized expandAll wrapper take it again.
               expandAll(); // expand so the values are fully loaded
            }
            // A special Java page holds its data in a wrapped object. Reading each key through
            // getProperty creates the matching property, so mContent holds every entry before it
            // is copied below.
            if(this.isSpecialJavaPage())
            {
                // This is a local scratch set. It is filled by the wrapper and only used to drive
                // the loop.
                Set<String> keySet = new HashSet<String>();//NOPMD
                this.getKeySetFromWrapper(keySet);
                for (String key:keySet)
                {
                    // The return value is ignored. The call is made only for its side effect of
                    // creating the property.
                    this.getProperty(key);
                    //Create property for each entry present in this wrapper map
                }
            }

            // The values are copied into a new list while the root lock is held. The caller gets a
            // snapshot, so later changes to mContent do not alter the returned collection.
            return new PropertySet(this, new ArrayList<ClipboardPropertyBase>(mContent.values()), false);
         }
      }


      /*
       * Returns a copied set of the current values.
       */
      @Override
      protected Collection copyValues()
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          // Same snapshot as in values. The copy is taken under the root lock so mContent cannot
          // change while it is read.
          return new PropertySet(this, new ArrayList<ClipboardPropertyBase>(mContent.values()), false);
        }
      }


      /**
       * Gets all mappings from this map with the set implementation.
       * @return Set
       * <p>
       * see warning for  {@link #values(boolean, boolean)}
       */
      public Set entrySet()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // Iterating the returned entry set afterwards happens outside the root lock.
            return super.entrySet();
         }
      }


/**
      * The expandAll method fully expands the object and all its children.
      *
      */
     public void expandAll()
     {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
         // Expansion loads content and so changes the page. It runs under the root lock like other
         // mutations.
         super.expandAll();
      }
     }







    /**
         * Place the <code>aSourceProperty</code> <code>ClipboardProperty</code>
         * object in this <code>ClipboardPage</code> object under the property reference
         * name contained in <code>aName</code>.
         *
         * @param aName - string containing name for the given
         *                 <code>ClipboardProperty</code> object
         * @param aSourceProperty - the source <code>ClipboardProperty</code>
         * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#removeFromClipboard
         */
        public void move(String aName, ClipboardProperty aSourceProperty)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // Only the destination root is locked here. The source property's hierarchy is not
            // locked by this wrapper.
            super.move(aName, aSourceProperty);
         }
       }




    /**
         * Move the given <code>ClipboardProperty</code> object into
         * this <code>ClipboardPage</code> object.
         *
         * @param aSourceProperty - the <code>ClipboardProperty</code> to move.
      *
         * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#removeFromClipboard
         */
        public void move(ClipboardProperty aSourceProperty)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            super.move(aSourceProperty);
         }
       }


    /**
        * Moves the page <code>aSourcePage</code> under the reference
        * <code>aReference</code> within this page.
        *
        * @param    aReference - String containing name of <code>ClipboardProperty</code>
        *               within this <code>ClipboardPage</code> object to
        *               which the page is to be moved.
        *
        * @param    aSourcePage - the source <code>ClipboardPage</code> to move under the
        *           given name in this Page.
      *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#move
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#removeFromClipboard
        */

        public void movePage(String aReference, ClipboardPage aSourcePage)
        {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            // Only the root of the destination page is locked. The source page is not locked by
            // this wrapper.
            super.movePage(aReference, aSourcePage);
          }
        }


       /**
        * <P>Get the property named aReference as a String.</P>
        *
        * @return java String equal to the String data or, if undefined, null
        *
        * @see PropertyReference
        */
       public String getString(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getString(aPeg, aReference, aBypassAutoChain);
         }
       }


       /**
         * Get the property named aReference as an int.
         *
         * @see PropertyReference
       */
       public int getInteger(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getInteger(aPeg, aReference, aBypassAutoChain);
         }
       }


       /**
         * Get the property named aReference as a double.
         *
               * @see PropertyReference
         */
       public double getDouble(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getDouble(aPeg, aReference, aBypassAutoChain);
         }
       }


       /**
         * Get the property named aReference as a java.util.Date.
         *
         * @see PropertyReference
       */
       public Date getDate(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getDate(aPeg, aReference, aBypassAutoChain);
         }
       }


       /**
         * Get the property named aReference as a boolean.
         *
         * @see PropertyReference
       */
       public boolean getBoolean(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getBoolean(aPeg, aReference, aBypassAutoChain);
         }
       }


       /**
         * Get the property named aReference as a BigDecimal.
         *
         * @see PropertyReference
       */
       public BigDecimal getBigDecimal(PegaAPI aPeg, String aReference, boolean aBypassAutoChain)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getBigDecimal(aPeg, aReference, aBypassAutoChain);
         }
       }

        /**
          * <P>Try to estimate the size in bytes of the memory occupied by this
          * object.</P>
          *
          * @return int the estimated number of bytes
      */
      public int estimateDataSize()
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // The estimate is taken under the root lock, so the hierarchy cannot change while it
            // is being measured.
            return super.estimateDataSize();
         }
      }

  public int estimateDataSize(Map aAddedObjects)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // aAddedObjects belongs to the caller and is passed unchanged to the superclass under
            // the root lock.
            return super.estimateDataSize(aAddedObjects);
         }
      }


        /**
         * Tells whether this page is a gateway page.
         *
          */
       public boolean isGatewayPage()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.isGatewayPage();
         }
       }
/**
          * Tells if this page is an asynchronously loaded declare page.
         *
          */
       public boolean isThisAnAsyncLoadedDeclarePage()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject)
          {
            return super.isThisAnAsyncLoadedDeclarePage();
          }
       }



       /**
        * Mark the a page and potential all of its descendants as special java page
        */
       public void setAsSpecialJavaPage(boolean aValue, boolean aRecursive)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            super.setAsSpecialJavaPage(aValue, aRecursive);
         }
       }

       /**
         * Returns the tenant ID.
         *
         * @return java String with tenantID; may be null.
       *
       */
       public String getTenantId()
       {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getTenantId();
       }
      }

   /**
          * Return entry handle for the Property Reference
          * or null if none exists
          *
         */
       public String getEntryHandle(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getEntryHandle(aReference);
         }
       }

      /**
       * Return a map of the messages on this page.
       * @return MapOfList
       */

       public Map getMessagesMap()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getMessagesMap();
         }
       }


       /**
       * Return a map of the messages on this page, optionally keeping page
       * messages separate.
       * @return MapOfList
       */

       public Map getMessagesMap(boolean aFollowPages)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getMessagesMap(aFollowPages);
         }
       }


     /**
      *
       * @return MapOfList
       */
       public Map getMessagesMapByEntryHandle()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getMessagesMapByEntryHandle();
         }
       }


       /**
         * Adds all messages from aSourcePage into this page.
         *
          * @param aSourcePage [in] - page from which to copy messages
         *
         * @return boolean representing whether any new messages were registered.
         * @see #addMessages
         */
        public boolean addMessages (ClipboardPage aSourcePage)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           // Only this page's root is locked. The source page is read without its own root lock.
           return super.addMessages(aSourcePage);
         }
        }

        /**
         * Adds a message for a field with the given description to the message list for the
         * current <code>ClipboardPage</code> object.  The message will be associated with the
         * <code>ClipboardProperty</code> in this <code>ClipboardPage</code> specified
         * by the property reference given in the aFieldName parameter.
         *
          * @param aMsgDescr - description of the message
         * @param aFieldName - property reference
         * @param aCondition [in] - class name
         */
        public boolean addMessage(String aMsgDescr, String aFieldName, String aCondition)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.addMessage(aMsgDescr, aFieldName, aCondition);
         }
        }

      /**
       * Adds a message with the given description to the message list for the
       * current <code>ClipboardPage</code> object.
       * A property key is given in the aPzInsKey which can be used by the
       * presentation layer to resolve localized messages applying to a
       * property under a page list or page group.
       */
         public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey)
         {
           ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
           synchronized (aLockObject) {
            return super.addMessageWithKey(aMsgDescr, aPzInsKey);
         }
         }
      /**
       * Adds a message for a field to this page.
       * A property key is given in the aPzInsKey which can be used by the
       * presentation layer to resolve localized messages applying to a
       * property under a page list or page group.
       * The message description is also used as the source ID.
       */
         public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aCondition, String aPzInsKey)
         {
           ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
           synchronized (aLockObject) {
           // Uses the message description as the source ID as well. aCondition is not passed on.
           return super.addLocalizedMessageWithKey(aMsgDescr, aMsgDescr, aFieldName, aPzInsKey);
         }
         }


      /**
       *
       * @param aExpand - boolean whether to encode the JSON
       * @return a JSON string representing the page and its children.
       */
      public String getJSON(boolean aExpand)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getJSON(aExpand);
        }
      }

      /**
       * @param aProperty
       * @param aExpand
       * @return a JSON string representing the referenced property and its children.
       */
      public String getJSON(String aProperty, boolean aExpand)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super.getJSON(aProperty, aExpand);
        }
      }

      /**
       *
       * @param aObject the raw JSON string to be parsed into the clipboard page object.
       * @throws InvalidStreamError if the raw JSON isn't properly formatted.
       */
      public void adoptJSONObject(String aObject) throws InvalidStreamError
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
           // The JSON is parsed while the root lock is held. A large input keeps other callers on
           // this hierarchy waiting for the whole parse.
           super.adoptJSONObject(aObject);
        }
      }

      /**
       * Sets the clipboard page equal to the JSON Array structure relative to aProperty
       * @param aObject the raw JSON string to be parsed into the clipboard page object.
       * @param aProperty the target property to store the JSONArray into.
       * @throws InvalidStreamError if the raw JSON isn't properly formatted.
       */
      public void adoptJSONArray(String aObject, String aProperty) throws InvalidStreamError
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          super.adoptJSONArray(aObject, aProperty);
        }
      }

/**
       * <P>Adopt the XML in the byte array
       * as the XML definition for the interior values of this
       * clipboard page.</P>
       *
       * @param    aXML    A byte array containing the xml stream.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLForm(String)
      */
       public void adoptXMLForm(byte[] aXML)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.adoptXMLForm(aXML);
          }
       }

     /**
       * <P>Adopt the inputstream passed through to fill in this clipboard
       * with data generated from the XML definition.</P>
       *
       * @param    aXML    An inputstream containing the XML.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLForm(String)
      */
       public void adoptXMLForm(InputStream aXML)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.adoptXMLForm(aXML);
          }
       }

     /**
       * <P>Adopt the Reader passed through to fill in this clipboard
       * with data generated from the XML definition.</P>
       *
       * @param    aXML    A Reader containing the XML.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLForm(String)
      */
       public void adoptXMLForm(Reader aXML)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.adoptXMLForm(aXML);
          }
       }

  /**
          * Copies all parameter values from the given ParameterPage object
         *
          */
       public void copyParameterValues(ParameterPage aParmPage)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
         super.copyParameterValues(aParmPage);
         }
       }
  /**
    * Obtains a list property in lightweight form, using the given data transform.
    */
     public ClipboardProperty getLightweightListProperty(String aReference, String aClasspath)
     {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
         return super.getLightweightListProperty(aReference, aClasspath);
         }
       }

 /**
     * This method is used to access a reference to a specific <code>ClipboardProperty</code> object
     * within a <code>ClipboardPage</code> object.
     *
    * @param   aPeg - PegaAPI context
    * @param aReference
     * @return A <code>ClipboardProperty</code> object, or
     * <code>null</code> if not found.
     *
     * @see PropertyReference
      */
      public ClipboardProperty getProperty (PegaAPI aPeg, String aReference)
      {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getProperty (aPeg, aReference);
        }
      }


    /**
     * Get the property named aReference as a String.
     * @param aReference - property reference
     */
    public String getString(String aReference, boolean aBypassAutoChain)
    {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject) {
          return super.getString(aReference, aBypassAutoChain);
     }
    }

     /**
     * Returns the referenced property if present.
     * @param aReference - property reference
     */
    public ClipboardProperty getIfPresent(String aReference, boolean aBypassAutoChain)
    {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject) {
          return super.getIfPresent(aReference, aBypassAutoChain);
     }
    }

    /**
     * Get the property named aReference as an int.
     * @param aReference - property reference
     */
    public int getInteger(String aReference, boolean aBypassAutoChain)
    {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject) {
          return super.getInteger(aReference, aBypassAutoChain);
     }
    }

    /**
     * Get the property named aReference as a boolean.
     * @param aReference - property reference
     */
    public boolean getBoolean(String aReference, boolean aBypassAutoChain)
    {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject) {
          return super.getBoolean(aReference, aBypassAutoChain);
     }
    }

      /**
       * Get the property named aReference as a String.
       *
       * @return java String equal to the String data or, if undefined, null
       *
       * @see PropertyReference
       */
       public String getString(PegaAPI aPeg, String aReference)
       {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getString(aPeg, aReference);
       }

       }

       public String getStringIfPresent(String aName)
       {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
            return super.getStringIfPresent(aName);
        }
       }

       public int getMessageCountAll()
       {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
            return super.getMessageCountAll();
        }
       }

       /**
  *
  * @return the directory on the page.
  */
 public PageDirectory getDirectory()
 {
    // Unlike the other methods, this one locks only this page and not the root. It is therefore
    // not serialized with calls made through other pages of the same hierarchy.
    synchronized (this)
    {
        return super.getDirectory();
    }
}

     /**
      * Writes the xml directly to the designated target stream.
      * @param aTarget
      */
      public void writeXML(OutputStream aTarget)
      throws IOException
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
              // The lock is held for the whole write to aTarget. A slow stream delays every other
              // caller on the same hierarchy until the write finishes.
              super.writeXML(aTarget);
         }
      }

      /**
          * Writes the xml directly to the designated target stream.
          * @param aTarget
          * @param aXMLOption
          */
          public void writeXML(OutputStream aTarget, byte aXMLOption)
          throws IOException
          {
             ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
             Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
             synchronized (aLockObject) {
                  super.writeXML(aTarget, aXMLOption);
            }
          }

      /**
       * @return boolean signaling whether the reference is empty
       * (0 size) or non-existent
       */
       public boolean isEmpty(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject)
          {
             // Same root-lock rule. aReference is passed unchanged to the superclass.
             return super.isEmpty(aReference);
          }
       }



      /**
       * Places aValue as a named String property on this page.
       *
       * @param aName The name of the String property, either simple or a URI.
       * @param aValue The String property value to attach.
       * @param aAtomicName - if true, the name is treated as atomic
      */
      public void putString(String aName, String aValue, boolean aAtomicName)
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            super.putString(aName, aValue, aAtomicName);
         }
      }




/**
   * <p>Attaches a Java object to this page.
   *
   */
       public boolean attachJavaObject(PRObjectWrapper aJavaObject)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.attachJavaObject(aJavaObject);
         }
       }


    /**
     * Returns the Java object (when it exists) associated with this page.
     * @return will return the Java object associated with this page if it exists.
     * Null is returned otherwise.
     */
       public PRObjectWrapper getAttachedJavaObject()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getAttachedJavaObject();
         }
       }
/**
     * Returns the Java object (when it exists) associated with this page.
     * @param  aCreateMapIfMissing - whether to create it if missing
     * @return will return the Java object associated with this page if it exists.
     * Null is returned otherwise.
     */
       public PRObjectWrapper getAttachedJavaObject(boolean aCreateMapIfMissing)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getAttachedJavaObject(aCreateMapIfMissing);
         }
       }
/**
     * Returns the Java object (when it exists) associated with this page.
     * @return will return the Java object associated with this page if it exists.
     * Null is returned otherwise.
     */
    public PRObjectWrapper getAttachedJavaObjectIfPresent()
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
        return super.getAttachedJavaObjectIfPresent();
      }
    }


/**
   * Get the property named aReference as an int.
   *
   */
   public int getInteger(String aReference)
   {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
        return super.getInteger(aReference);
      }
   }

   /**
   * Get the property named aReference as an int.
   *
   * @see PropertyReference
   * @see #getInteger(String)
   */
   public int getInteger(PegaAPI aPeg, String aReference)
   {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
        return super.getInteger(aPeg, aReference);
      }
   }


   /**
     * Get the property named aReference as a double.
     *
     */
       public double getDouble(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getDouble(aReference);
          }
       }


       /**
         * Get the property named aReference as a double.
         *
         * @see PropertyReference
         * @see #getDouble(String)
         */
       public double getDouble(PegaAPI aPeg, String aReference)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getDouble(aPeg, aReference);
         }
       }

        /**
        * Get the property named aReference as a java.util.Date.
        *
        */
        public Date getDate(String aReference)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getDate(aReference);
          }
        }


       /**
         * Get the property named aReference as a java.util.Date.
         *
         * @see PropertyReference
         * @see #getDate(String)
       */
       public Date getDate(PegaAPI aPeg, String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getDate(aPeg, aReference);
          }
       }


       /**
        * Get the property named aReference as a boolean.
        */
       public boolean getBoolean(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getBoolean(aReference);
          }
       }


    /**
    * Get the property named aReference as a boolean.
    *
    * @see PropertyReference
    * @see #getBoolean(String)
    */
       public boolean getBoolean(PegaAPI aPeg, String aReference)
       {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getBoolean(aPeg, aReference);
         }
       }


     /**
       * Get the property named aReference as a BigDecimal.
       *
       * @see PropertyReference
       */
       public BigDecimal getBigDecimal(String aReference)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getBigDecimal(aReference);
          }
       }


       /**
         * Get the property named aReference as a BigDecimal.
         *
         * @see PropertyReference
         * @see #getBigDecimal(String)
       */
       public BigDecimal getBigDecimal(PegaAPI aPeg, String aReference)
       {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
           return super.getBigDecimal(aPeg, aReference);
         }
       }




    /**
      * Returns whether this page is load-only.
      */
       public boolean isLoadOnly()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.isLoadOnly();
          }
       }


       /**
         * Get the property named aReference as a double.
         *
         * @see PropertyReference
         * @see #getDouble(String)
         */
       public double getDouble(String aReference, boolean aBypassAutoChain)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.getDouble(aReference, aBypassAutoChain);
          }
       }

        /**
        * Get the property named aReference as a java.util.Date.
        *
        */
        public Date getDate(String aReference, boolean aBypassAutoChain)
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getDate(aReference, aBypassAutoChain);
          }
        }

    /**
          * Get the property named aReference as a BigDecimal.
          *
          * @see PropertyReference
          * @see #getBigDecimal(String)
        */
        public BigDecimal getBigDecimal(String aReference, boolean aBypassAutoChain)
        {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getBigDecimal(aReference, aBypassAutoChain);
          }
        }



         /**
   * Returns whether this page is synchronized.
   */
  public boolean isSynchronized()
  {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
     return super.isSynchronized();
   }
  }

        /**
        * <P>Set the page to be synchronized.<p>
        *
        * <P><b>Note:</b> This method should only be used internal to
        * the Java clipboard implementation and not by general applications.</P>
        */
       public void setSynchronized(boolean aIsSynchronized)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // This flag is changed under the same root lock that it describes.
            super.setSynchronized(aIsSynchronized);
         }
       }

  /**
   * Returns whether this page is in a thread family.
   */
  public boolean isInThreadFamily()
  {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
     return super.isInThreadFamily();
   }
  }

       /**
       * @param    aName    String which represents the name of this object.
       */
       public void setName(String aName)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // The rename runs under the root lock. Readers on the same hierarchy see either the
            // old name or the new one.
            super.setName(aName);
         }
       }




    @Override
    public void setName(String aName, boolean aAllowInvalidChars)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
    // Same as the one-argument setName, with aAllowInvalidChars passed unchanged to the
    // superclass.
    super.setName(aName, aAllowInvalidChars);
    }
    }

    /**
        * Returns whether the stream for this page is held in the rule cache.
    */
       public boolean isStreamInRuleCache()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject)
          {
            return super.isStreamInRuleCache();
          }
       }

    /**
         * Returns a byte array representing the current page with all the properties
         * that have been loaded into the clipboard.
         *
         */
       public byte[] getActiveStream()
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject)
          {
            return super.getActiveStream();
          }
       }

       /**
       * <P>Returns an XML string representation of this Page and its embedded data.</P>
       *
       * @return String containing XML for the given current clipboard Page, with given options.
       */
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aForDisplay, boolean aDoNotDeref)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          return super.getXML(aXMLOption, aSortProperties, aForDisplay, aDoNotDeref);
      }
    }

    /**
       * Returns an XML string representing this page's contents
       */
      public String _getXMLNoHeader(byte aXMLOption)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          return super._getXMLNoHeader(aXMLOption);
        }
      }

    /**
        * Writes an XML representation of this page's contents, without the header.
        * <p>
        * @param aRetainProperties - properties to retain
        */
        public void writeXMLNoHeader(byte aXMLOption, Collection<String> aRetainProperties,
          Writer aOut)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
          // The lock is held while writing to aOut, so writer speed decides how long other callers
          // on this hierarchy wait.
          super.writeXMLNoHeader(aXMLOption, aRetainProperties, aOut);
          }
      }


    public ChangedPropertyLists getChangeLists()
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
              return super.getChangeLists();
          }
    }

    /**
  * Returns true if this page is a Java page, or false otherwise.
  */
 public boolean isJavaPage()
 {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject)
    {
        return super.isJavaPage();
    }
 }
  /**
    * Returns true if this page is a special Java page.
    */
   public boolean isSpecialJavaPage()
   {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject) {
         return super.isSpecialJavaPage();
      }
   }

  /**
  * Returns true if this page extends an embed Java class.
  */
  public boolean extendsEmbedJavaClass()
  {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject)
     {
         return super.extendsEmbedJavaClass();
       }
  }

  /**
       * Returns the dictionary for this page
       */
       public EngineDictionary.I getDictionary()
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
             return super.getDictionary();
          }
       }

  /**
       * Sets whether this page should use dictionary lookup
  */
  public boolean setUseDictionaryLookup(boolean aValue)
  {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
        return super.setUseDictionaryLookup(aValue);
     }
  }

    /**
        * Returns whether this page uses dictionary lookup
        */
        public boolean useDictionaryLookup()
        {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
            return super.useDictionaryLookup();
          }
        }

        /**
        * <P>Adopt the stream from aStream as the new private storage in
        * the <code>ClipboardPage</code> object, for the given owner.</P>
        *
        * @param    aStream    A byte array containing the stream.
        *
        * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptXMLForm
       */
       public void adoptStreamForm(byte[] aStream, String aSourceLoc)
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          super.adoptStreamForm(aStream, aSourceLoc);
          }
       }

    /**
       * <P>Adopt the given storage stream as the new private storage in
       * the <code>ClipboardPage</code> object.</P>
       */
       public void adoptStreamForm(StorageStream aStream)
       throws InvalidStreamError
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
          super.adoptStreamForm(aStream);
          }
       }

    /**
         * <P>Adopt the XML String aXML as the new private storage in
         * the <code>ClipboardPage</code>.</P>
         *
         * @param    aXML    contains the XML-formatted String.
         *
         * @param   aAssumeValid
         *          <code>true</code> if and only if the passed in XML has already been validated.
         *
         * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#adoptStreamFormAndExpand
         */
       public void adoptXMLForm(String aXML, boolean aAssumeValid)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.adoptXMLForm(aXML, aAssumeValid);
          }
       }

    /**
         * <code>expandAll</code> is a convenience method which fully expands the
         * object and, optionally, all levels beneath it.
         *
         * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getProperty
      */
       public void expandAll(boolean aIncludeEmbedded)
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          super.expandAll(aIncludeEmbedded);
          }
       }

      /**
       * <code>expandAll</code> is a convenience method which fully expands the
       * object, optionally all levels beneath it and its stream properties.
       *
       * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#getProperty
    */
   public void expandAll(boolean aExpandStreamProperties, boolean aExpandLevels)
   {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
        super.expandAll(aExpandStreamProperties, aExpandLevels);
       }
   }

      /**
      * Returns the <code>ClipboardProperty</code> that matches the given property reference name.
      * In contrast to the method <code>getProperty</code>, it will not fire declares.
      *
      * @param aName - String containing a property reference or name
      * @param aBypassAutoChain - whether to avoid autochaining
      * @return return an ClipboardProperty, or null if not found, or correct type of property not found
      */
   public ClipboardProperty getIfPresent(String aName, boolean aBypassAutoChain, boolean aBypassJavaProperty)
   {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.getIfPresent(aName, aBypassAutoChain, aBypassJavaProperty);
       }
   }

       /**
        * <P>Returns the stream form of this page encoded with the given parameters.</P>
        * @param aParmObj the encoding parameters.
        *
        */
       public byte[] getStreamForm(PageEncodeParameters aParmObj)
       throws InvalidStreamError
       {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
          return super.getStreamForm(aParmObj);
          }
       }

         /**
         * <P>Returns a List containing the messages currently associated with
         * this page.</P>
         *
         * @see PropertyReference
         */
        public List getMessageList()
        {
            ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
            Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
            synchronized (aLockObject)
            {
             return super.getMessageList();
           }
           }

          public List getMessageListWithSourceIDs()
          {
              ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject)
              {
               return super.getMessageListWithSourceIDs();
             }
          }

       /**
           * Return all messages from this page as a raw string.
          */
           public String getRawMessages()
           {
              ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject)
              {
                 return super.getRawMessages();
             }

      }

     /**
      * Writes the xml directly to the designated target stream.
      *
      * @param aTarget
      * @param aXMLFormat determines xml or json
      * @param aEncoding specifies the charset for the encoding
      */
      public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding)
      throws IOException
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
               // The lock is held for the whole write, including the encoding step.
               super.writeXML(aTarget, aXMLFormat, aEncoding);
         }
      }


  /**
   * Sets whether the page is in a read-only state.
   */
   public boolean setIsReadOnly(boolean aValue)
   {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // The read-only state is changed under the root lock. A reader on any page of the same
            // hierarchy therefore sees either the old state or the new one, never a partial
            // change.
            return super.setIsReadOnly(aValue);
         }
   }
  /**
   * Sets whether the page is in a read-only state, except for the given properties.
   */
   public boolean setIsReadOnly(boolean aValue, Set<String> exceptedProperties)
   {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.setIsReadOnly(aValue,exceptedProperties);
         }
   }

    /**
     * Return the ruleset context for this Page.
     *
     * @return ruleset context
     * @throws DatabaseException
     */
    public RulesetContext getRulesetContext()
    throws DatabaseException
    {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getRulesetContext();
         }
    }

     /**
      * @param aRuleSetNameProperty
      * @param aRuleSetVersionProperty
      * @return RulesetContext
      * @throws DatabaseException
      */
      public RulesetContext getRulesetContext(String aRuleSetNameProperty,
        String aRuleSetVersionProperty)
      throws DatabaseException
      {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            return super.getRulesetContext(aRuleSetNameProperty, aRuleSetVersionProperty);
         }
      }

    /**
        * Prunes this page.
        */
        public void prune()
        {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
         Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
         synchronized (aLockObject) {
            // Pruning changes content, so it is serialized through the root lock like other
            // mutations.
            super.prune();
         }
        }

  /**
  *Has the page been modified after the stream was adopted?
  */
 public boolean modifiedSinceStreamAdoption()
 {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
           synchronized (aLockObject) {
              return super.modifiedSinceStreamAdoption();
           }
 }

 /**
         * Adds a message with the given description and source ID to the message list for the
         * current <code>ClipboardPage</code> object.  The message will be associated with the
         * <code>ClipboardProperty</code> in this <code>ClipboardPage</code> specified
         * by the property reference parameter aPropName.
         *
         * @param aSourceId - source string
          * @param aMsgDescr - description of the message
          * @param aPropName - String property reference
         * @param aCondition [in] - class name
         */
    public boolean addMessage(String aSourceId, String aMsgDescr, String aPropName, String aCondition)
        {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
            return super.addMessage(aSourceId, aMsgDescr, aPropName, aCondition);
       }
        }

    public boolean addLocalizedMessageWithKey(String aSourceid, String aMsgDescr, String aPropName, String aPzInsKey)
    {
    ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
    synchronized (aLockObject) {
        return super.addLocalizedMessageWithKey(aSourceid, aMsgDescr, aPropName, aPzInsKey);
    }
    }

       /**
       * Clear all messages with that source ID.
        *
       * @param aSourceId
       * @return boolean representing whether one was cleared.
       */
       public boolean clearMessage (String aSourceId)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject) {
               return super.clearMessage(aSourceId);
              }
       }

    /**
       * Clear messages that have aSourceIdMustStart, provided that they
       * don't also start with any of aSourceIdDoesntStart.
       *
       * @return boolean - true if anything removed.
       */
       public boolean clearMessage (String aSourceIdMustStart, String[] aSourceIdDoesntStart)
       {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject) {
               return super.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
              }
       }


  /**
   * @return whether this page is in XML
   */
   public boolean isInXML()
   {
         ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject) {
               return super.isInXML();
              }
   }

  /**
    *
    * @param aReference
    * @return the string found at the location requested, resolved indirectly.
    */
   public String getStringIndirect(String aReference)
   {
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
          Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
          synchronized (aLockObject) {
           return super.getStringIndirect(aReference);
          }
   }

   /**
    * Get the property named aReference as a String, if present.
    *
    * @see PropertyReference
    */
    public String getStringIfPresent(String aReference, boolean aBypassAutoChain)
    {
           ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
                Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
                synchronized (aLockObject) {
                    return super.getStringIfPresent(aReference, aBypassAutoChain);
                }
    }

    /**
     * Provides the raw string properties
     */
     public String getRawString (String aPropertyName, boolean aIfPresent)
     {
              // The root is locked, or this page when there is no root, in the same way as the
              // other accessors.
              ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage();
              Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
              synchronized (aLockObject) {
               return super.getRawString(aPropertyName, aIfPresent);
              }
     }
    /**
     * See {@link #isInDeclarativeLoadFlag()}.
     *
     * @param aNewValue
     */
      public void setInDeclarativeLoad(boolean aNewValue)
      {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
        Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
        synchronized (aLockObject) {
            // The flag is set under the root lock, so readers of isInDeclarativeLoadFlag on any
            // page of the hierarchy are serialized with the change.
            super.setInDeclarativeLoad(aNewValue);
        }

      }

    /**
     * Returns the flag indicating whether this page is in declarative load.
     */
   public boolean isInDeclarativeLoadFlag()
   {
            ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
                Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
                synchronized (aLockObject) {
                    return super.isInDeclarativeLoadFlag();
                }
   }

   public void appendValuesToList(ListOfObject aTarget)
   {
              ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
                   Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
                   synchronized (aLockObject) {
                       // aTarget is filled while the root lock is held.
                       super.appendValuesToList(aTarget);
                   }
   }

   public void putStringNoIdentifierCheck(String aReference, String aValue)
   {
          ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
           Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
           synchronized (aLockObject) {
               // Writes the value under the root lock, the same way putString does.
               super.putStringNoIdentifierCheck(aReference, aValue);
           }
   }

    /**
     * @return int estimate of the expanded size of the page
     */
    public int estimateDataSizeWithExpansion()
    {
               ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
                    Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
                    synchronized (aLockObject) {
                        return super.estimateDataSizeWithExpansion();
                    }
    }

   public void checkNamedPageForwardLinks()
   {
        ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
                  Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
                  synchronized (aLockObject) {
                      // The links are checked under the root lock, so they cannot change while the
                      // check runs.
                      super.checkNamedPageForwardLinks();
                  }
   }

  
   
    /**
     * Clear a clipboard page of all its properties, with options to avoid
     * change tracking and to bypass read-only protection.
     * <p>
     * This method is synchronized.
     *
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardProperty#isValid
     * @see com.lanritec.belvarex.pub.clipboard.ClipboardPage#isValid
     */
    public void clear(boolean aIgnoreEmbedded, boolean aIsReference)
    {
       // Same root-lock rule. The two flags are passed unchanged to the superclass.
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage();
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject)
       {
         super.clear(aIgnoreEmbedded, aIsReference);
       }
    }

    /**
     * Sets whether passivation of this page is pending.
     */
    public void setPendingPassivation(boolean aPending)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          // The pending flag is set and read under the same root lock.
          super.setPendingPassivation(aPending);
       }
    }

    public boolean getPendingPassivation()
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          return super.getPendingPassivation();
       }
    }

    public boolean hasPageMessagesInChildPages()
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          return super.hasPageMessagesInChildPages();
       }
    }

    public void setFlagForPageMessagesInChildPages(boolean aFlag)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          // The flag is changed under the same root lock used by hasPageMessagesInChildPages.
          super.setFlagForPageMessagesInChildPages(aFlag);
       }
    }

    /**
     * Sets whether this page is a gateway page.
     */
    public void setGatewayPage(boolean aIsGateway)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          super.setGatewayPage(aIsGateway);
       }
    }

    /**
     * Sets whether this page is load-only.
     */
    public void setLoadOnly(boolean aLoadOnly)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          super.setLoadOnly(aLoadOnly);
       }
    }

    /**
     * @param  mLoadDateTime the time at which this declare page was loaded, in millis.
     */
    public void setDeclarePageLoadTime(long mLoadDateTime)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          // The value is in milliseconds and is stored under the root lock.
          super.setDeclarePageLoadTime(mLoadDateTime);
       }
    }

    public long getDeclarePageLoadTime()
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject) {
          return super.getDeclarePageLoadTime();
       }
    }

    @Override
    public void setTenantId(String tenantId)
    {
       ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
       Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
       synchronized (aLockObject)
       {
          // The tenant is set under the root lock, the same lock getTenantId uses.
          super.setTenantId(tenantId);
       }
    }

    /**
     * @return TopLevelPage cached with setCachedTopLevelPage
     */
     public ClipboardPage getCachedTopLevelPage()
     {
        // This locks this page rather than the root. Here the cached top-level page is what is
        // being read, so the root is not looked up first.
        synchronized (this)
        {
           return super.getCachedTopLevelPage();
        }
     }

    /**
     * Records the top-level page for this page hierarchy.
     */
     public void setCachedTopLevelPage(ClipboardPage aTopLevelPage)
     {
        // This lock is on this page only, matching the getter. A set and a get on the same page
        // are serialized with each other, but not with root-locked operations.
        synchronized (this)
        {
           super.setCachedTopLevelPage(aTopLevelPage);
        }
     }

     @Override
    public boolean hasMessages(boolean aErrorCheckOnly)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject)
      {
         return super.hasMessages(aErrorCheckOnly);
      }
    }

    @Override
    public Set<ReferencePropertyLink.I> getBackReferenceInformation(boolean aCopyDesired)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject)
      {
        // The root lock is held only while the set is fetched. When aCopyDesired is false, any
        // later use of the returned set happens outside this lock.
        return super.getBackReferenceInformation(aCopyDesired);
      }
    }

    @Override
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aCopyDesired)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject)
      {
        return super.getValidBackReferences(aCopyDesired);
      }
    }

    @Override
    public void handleBackReferences(PropertyReference.I aContainingRef, List<ReferenceAndContext> aRunningList,
            ClipboardPage aContainingPage, boolean aEmbedded, String aContextLabel)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject)
      {
        // aRunningList belongs to the caller. It is changed by the superclass while this root is
        // locked.
        super.handleBackReferences(aContainingRef, aRunningList, aContainingPage, aEmbedded, aContextLabel);
      }
    }

    @Override
    void setBackReferenceInformation(Set<ReferencePropertyLink.I> aBackReferences)
    {
      ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage(); // Check for null
      Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
      synchronized (aLockObject)
      {
        // This replaces the stored back-reference set under the root lock. addBackLink relies on
        // this when it creates the set.
        super.setBackReferenceInformation(aBackReferences);
      }
    }

    /**
     * Records a back link and reports whether it was already present. The result is true only when
     * the set already held an equal link before this call. Adding an equal link again leaves the
     * set unchanged, because it is a set. The lookup, the lazy creation of the set and the add all
     * happen under one root lock, so no other thread on the same hierarchy can create a second set
     * in between.
     */
    @Override
    public boolean addBackLink(ReferencePropertyLink.I aLink)
   {
     // Stays false when the link is new to the set.
     boolean ret = false;
     ClipboardPageBase aBaseRootPage = (ClipboardPageBase) getTopLevelPage();
     Object aLockObject = aBaseRootPage != null ? aBaseRootPage : this;
     synchronized (aLockObject)
      {
       // Passing false asks for the live set rather than a copy. The later add has to change the
       // stored set itself, not a snapshot of it.
       Set<ReferencePropertyLink.I> aSet = getBackReferenceInformation(false);
       // A page that has never had a back link has no set yet. Create one and store it before
       // adding, or the new link would go into a set that nothing keeps.
       if (aSet == null)
       {
         aSet = new HashSet<ReferencePropertyLink.I>();
         setBackReferenceInformation(aSet);
       }
       // current back reference information for container
       if (aSet.contains(aLink))
       {
         // This is checked before the add. After the add, contains would always be true.
         ret = true;
       }
       aSet.add(aLink);
     }
    return ret;
   }
}
