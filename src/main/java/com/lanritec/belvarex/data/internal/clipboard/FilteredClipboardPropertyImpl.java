/*
 * Presents chosen elements of a list property as one clipboard property without copying them. It
 * keeps the source list and the 1-based positions given through addIndex, and looks each position
 * up in the source every time it is read. The mode comes from the dictionary entry held in mInfo.
 * While that mode is 'S', almost every call is forwarded to the one element; once a second
 * position is added the mode becomes 'L', and calls answer as a read-only list with fixed
 * defaults. In list mode the view also keeps its own set of back-links from referring properties,
 * checking them on each read and walking the live ones in getAllReferences.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A read-only view over chosen elements of a list property, held as 1-based positions into the
 * source. With exactly one position it answers as that element (mode 'S') and forwards nearly
 * every call to it; with two or more it answers as its own list (mode 'L') whose members are
 * resolved from the source on each access.
 */
public class FilteredClipboardPropertyImpl extends ClipboardPropertyBase implements FilteredClipboardProperty, ClipboardPropertyAPI {
   private static final long serialVersionUID = 7242668944516593358L;
   private static final String VERSION = ModuleVersion.register("$Id: FilteredClipboardPropertyImpl.java 207693 2016-08-11 23:17:59Z builduser $");
   private static final LogHelper oLog = new LogHelper(FilteredClipboardPropertyImpl.class);
   /**
    * Read once when the class loads, so changing the setting takes effect only after a restart.
    * When true, getAllReferences in list mode skips walking back-references and returns an empty
    * list.
    */
   protected static final boolean gDisableReferencePropertyChangeTracking = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferencePropertyChangeTracking", false);
   /**
    * Decides which face the view shows: effectiveMode reads its mMode, and addIndex replaces it
    * when the second position arrives.
    */
   private PropertyInfoImpl mInfo;
   /**
    * Back-links from properties that refer to this view in list mode. Null until one is set;
    * removeInvalidBackLinks and getAllReferences replace the whole set rather than editing it in
    * place.
    */
   private Set<ReferencePropertyLink.I> backReferences = null;
   /**
    * The list being filtered. Only the constructor assigns it, and positions are looked up in it
    * at the moment of access. If the source changes, a held position shows whatever the source
    * holds there at that time: with positions [2], reordering the source changes which element
    * position 2 gives.
    */
   private ClipboardProperty sourceProperty = null;
   /**
    * Positions into sourceProperty, kept in insertion order, and passed straight to its
    * getPropertyValue(int). Null until the first addIndex; duplicates are not rejected, so the
    * same element can appear twice.
    */
   private List<Integer> filteredPropIndexes = null;

   /**
    * Only list properties are accepted; a null or non-list source fails at once, before any state
    * is set.
    */
   public FilteredClipboardPropertyImpl(ClipboardProperty aSource) {
      // isList() is the only check made on the source. The kind of element is not examined here,
      // although later lookups cast each element to ClipboardPropertyAPI and list-mode page reads
      // call getPageValue on it.
      if(aSource == null || !aSource.isList()) {
         throw new IllegalArgumentException("Filtered Clipboard Property can be used to filter only list type properties.");
      }
      this.sourceProperty = aSource;
      // Starts in single-page mode although no position exists yet. Until addIndex is called,
      // every forwarding method reaches getIndexedProperty while filteredPropIndexes is still
      // null.
      this.mInfo = DictionaryCacheImpl.getPropertyInfo("S?N");
   }

   // Behaves as a single page while one index is held; switches to list mode on the second one.
   void addIndex(int index) {
      // Created on first use, so a view that was never given a position keeps a null list; size(),
      // isEmpty() and iterator() test for that null.
      if(filteredPropIndexes == null)
         filteredPropIndexes = new ArrayList<>();
      // The size is tested before the add, so the switch happens on the second call. Going from 0
      // to 1 positions keeps the 'S' entry, going from 1 to 2 loads the 'L' entry, and the third
      // and later calls see 2 or more and leave mInfo alone.
      if(filteredPropIndexes.size() == 1) {
         this.mInfo = DictionaryCacheImpl.getPropertyInfo("L?N");
      }
      // The position is not checked against the source size here; it only reaches the source's
      // getPropertyValue(int) when it is read.
      filteredPropIndexes.add(index);
   }
   /**
    * Resolves the single held element in single-page mode. Returns null when the list exists but
    * is empty; callers that chain a call on the result then fail with a null dereference.
    */
   private ClipboardPropertyAPI getIndexedProperty() {
      // In list mode there is no single element to return, so the call is refused rather than
      // picking one of the positions.
      if(effectiveMode() != 'S') {
         throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getIndexedProperty(int)", "a Page");
      }
      if(filteredPropIndexes.size() == 0)
         return null;
      // Only the first position is read. In 'S' mode there is at most one, because the second
      // addIndex switches to 'L', and copy() carries mInfo and the positions over together.
      ClipboardPropertyAPI indexedProperty = (ClipboardPropertyAPI)this.sourceProperty.getPropertyValue(filteredPropIndexes.iterator().next());
      return indexedProperty;
   }
   /**
    * Resolves the element at a 1-based filtered position. For example, with positions [4, 9],
    * index 2 reads source element 9. Indexes outside 1..size throw.
    */
   private ClipboardProperty getIndexedProperty(int index) {
      // The mode check runs before the range check, so a single-page view gets WrongModeException
      // for any index, even a valid-looking one.
      if(effectiveMode() != 'L') {
         throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getIndexedProperty(int)", "a Page List");
      }
      if(index < 1 || index > filteredPropIndexes.size())
         throw new ArrayIndexOutOfBoundsException(index);
      // index-1 turns the 1-based filtered position into the ArrayList's 0-based slot. The stored
      // value is then a source position: with positions [4, 9], index 1 reads slot 0 and asks the
      // source for element 4.
      ClipboardPropertyAPI indexedProperty = (ClipboardPropertyAPI)this.sourceProperty.getPropertyValue(filteredPropIndexes.get(index-1));
      return indexedProperty;
   }

   @Override
   public void setIsReadOnly(boolean aValue) {
      // In list mode the call is ignored, so a list view stays read-only whatever value is passed.
      if(effectiveMode() == 'S') {
         getIndexedProperty().setIsReadOnly(aValue);
      }
   }

   @Override
   public void add(Object aValue, boolean changeTracking) {
      // Ignores the tracking flag and goes through add(int, Object), which always throws
      // ReadOnlyException.
      add(0, aValue);
   }

   @Override
   public boolean setValue(Object aValue, boolean aAvoidChangeTracking) {
      // Writes go to the element that the source returns for the held position, so a value set
      // through a single-page view is the element's own value. A list view has no value of its own
      // and refuses every setValue overload.
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(boolean aValue, boolean aAvoidChangeTracking) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(Date aValue, boolean aAvoidChangeTracking) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(double aValue, boolean aAvoidChangeTracking) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(int aValue, boolean aAvoidChangeTracking) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue, aAvoidChangeTracking);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public Set getPropertiesThatReference() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getPropertiesThatReference();
      // In list mode the result is built from this view's own back-links. It is null, not empty,
      // when no live referring property is found.
      Set<String> results = null;
      // hasBackReference already prunes stale links through getValidBackReferences, so the call
      // below runs removeInvalidBackLinks a second time before taking its copy.
      if (this.hasBackReference()) {
         // Iterates a copy, so the loop is not affected if the back-link set is replaced while it
         // runs.
         Iterator<ReferencePropertyLink.I> backLinksCopyIter = this.getValidBackReferences(true).iterator();
         while(backLinksCopyIter.hasNext()) {
            ReferencePropertyLink.I reflink = backLinksCopyIter.next();
            // The cast assumes every referring property is a ClipboardPropertyImpl. A null answer
            // means the link did not resolve; such a link is skipped here but not removed.
            ClipboardPropertyImpl referringProp = (ClipboardPropertyImpl)reflink.getReferenceProperty(this);
            if (referringProp != null) {
               if (results == null) {
                  results = new HashSet<String>();
               }
               // Entries are reference strings in a HashSet, so two links from the same referring
               // property give only one entry.
               results.add(referringProp.getReference());
            }
         }
      }
      // The guard avoids building the message text when debug logging is off.
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
         ReferencePropertyLink.oLog.debug("getPropertiesThatReference for " + this.getReference() + " end: " + (results == null ? "<null>" : results.toString()));
      }
      return results;
   }
   @Override
   public boolean isSpecialJavaProperty() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isSpecialJavaProperty();
      return false;
   }

   @Override
   public void setAsSpecialJavaProperty(boolean aValue) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setAsSpecialJavaProperty(aValue);
   }

   @Override
   public void add(String aGroupSubscript, Object aValue) {
      // Group subscripts apply only to the element; a list view has no groups, so it refuses.
      if(effectiveMode() == 'S') {
         getIndexedProperty().add(aGroupSubscript, aValue);
      } else {
         throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "add(String, Object)", "a Page");
      }
   }

   @Override
   public Object remove(String aGroupSubscript) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().remove(aGroupSubscript);
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "remove(String)", "a Page");
   }

   @Override
   public Object remove(int aIndex) {
      // Delegates with change tracking on.
      return remove(aIndex, true);
   }

   @Override
   public Object remove(int aIndex, boolean aTrackChange) {
      // Delegates without overriding read-only; the three-argument form decides.
      return remove(aIndex, aTrackChange, false);
   }

   @Override
   public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
      // In single-page mode aIndex is applied inside the element itself, not to the filtered
      // positions. List mode refuses removal to stay read-only.
      if(effectiveMode() == 'S')
         return getIndexedProperty().remove(aIndex, aTrackChange, aOverrideReadOnly);
      else
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "remove(int)", "a Page");
   }

   @Override
   public void removeFromClipboard() {
      // In list mode nothing happens, so the view is never removed from the clipboard through this
      // call.
      if(effectiveMode() == 'S')
         getIndexedProperty().removeFromClipboard();
   }

   /**
    * In list mode, the mode and type reported come from the placeholder dictionary entry picked in
    * addIndex, not from the source property.
    */
   @Override
   public char getMode() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getMode();
      return mInfo.mMode;
   }

   @Override
   public String getModeName() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getModeName();
      return mInfo.getModeName();
   }

   @Override
   public String getName() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getName();
      // Every list view reports this fixed name, whatever the source is called; indexOf's message,
      // compareTo's message and toStringDebug use it too.
      return "pxFilteredResults";
   }

   @Override
   public String getReference() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getReference();
      // In list mode the reference is the source list's reference, so the view cannot be told
      // apart from its source by reference.
      return getReferenceObject(null).toString();
   }

   @Override
   public String getAbsoluteReference() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getAbsoluteReference();
      // As with getReference, list mode reports the source list's absolute reference.
      return ((ClipboardPropertyAPI)sourceProperty).getAbsoluteReference();
   }

   @Override
   public boolean isReadOnly() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isReadOnly();
      // In list mode the view is read-only: adds, clears and moves all throw, and the iterator's
      // remove throws.
      return true;
   }

   @Override
   public char getType() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getType();
      return mInfo.mType;
   }

   @Override
   public String getTypeName() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getTypeName();
      return mInfo.getTypeName();
   }

   @Override
   public int getMaxLength() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getMaxLength();
      return 0;
   }

   @Override
   public boolean hasAttrError() {
      // In list mode protected, undefined and valid all answer true, while error, incompatible,
      // good and invalid answer false, whatever the members hold. These flags describe the view,
      // not its elements.
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasAttrError();
      return false;
   }

   @Override
   public boolean hasAttrIncompatible() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasAttrIncompatible();
      return false;
   }

   @Override
   public boolean hasAttrProtected() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasAttrProtected();
      return true;
   }

   @Override
   public boolean hasAttrUndefined() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasAttrUndefined();
      return true;
   }

   @Override
   public boolean hasGoodValue() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasGoodValue();
      return false;
   }

   @Override
   public boolean hasInvalidValue() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasInvalidValue();
      return false;
   }

   @Override
   public boolean hasValidValue() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasValidValue();
      return true;
   }

   @Override
   public ClipboardPage getPageValue(int aIndex) {
      // Indexed page access is defined only for the list form, so a single-page view refuses
      // before the index is looked at.
      if(effectiveMode() == 'S')
         throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getPageValue(int)", "a Page List");
      // Non-positive indexes return null here, while the getIndexedProperty(int) call below throws
      // for an index above the size.
      if(aIndex <= 0)
         return null;
      ClipboardProperty prop = getIndexedProperty(aIndex);
      // Covers the source giving no element at that position.
      if(prop == null) {
         return null;
      }
      // Returns the member's page. With positions [2, 5], getPageValue(2) returns the page of
      // source element 5.
      return prop.getPageValue();
   }

   @Override
   public ClipboardPage getPageValue(String aGroupSubscript) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getPageValue(aGroupSubscript);
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getPageValue(String)", "a Page or Group");
   }

   @Override
   public ClipboardProperty getPropertyValue(int aIndex) {
      // All list-mode reads by position end in getIndexedProperty(int): getProperty(String) and
      // resolveReferenceProperty(int) come through here, and iterator(int) goes through
      // getPageValue(int).
      if(effectiveMode() == 'L')
         return getIndexedProperty(aIndex);
      // The mode name is built from effectiveMode directly, not from getModeName(), which in
      // single-page mode would ask the element.
      throw new WrongModeException(getReference(), PropertyInfoImpl.getModeName(effectiveMode()), this.getClass().getName(), "getPropertyValue(int)", "Page List");
   }

   @Override
   public ClipboardProperty getPropertyValue(String aGroupSubscript) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getPropertyValue(aGroupSubscript);
      throw new WrongModeException(this.getReference(), PropertyInfoImpl.getModeName(effectiveMode()), this.getClass().getName(), "getPropertyValue(String)", "Page");
   }

   @Override
   public String getStringValue(int aIndex) {
      // aIndex is passed to the element, so this reads inside a single element's own list, not the
      // filtered positions.
      if(effectiveMode() == 'S')
         return getIndexedProperty().getStringValue(aIndex);
      throw new WrongModeException(this.getReference(), PropertyInfoImpl.getModeName(effectiveMode()), this.getClass().getName(), "getStringValue(int)", "Page");
   }

   @Override
   public String getStringValue(String aGroupSubscript) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getStringValue(aGroupSubscript);
      throw new WrongModeException(this.getReference(), PropertyInfoImpl.getModeName(effectiveMode()), this.getClass().getName(), "getStringValue(String)", "Page");
   }

   @Override
   public Object getObjectValue() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getObjectValue();
      // List mode has no Java object value, so all three getObjectValue overloads refuse.
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getObjectValue()", "Java Object");
   }

   @Override
   public Object getObjectValue(int aIndex) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getObjectValue(aIndex);
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getObjectValue(int)", "Java Object");
   }

   @Override
   public Object getObjectValue(String aGroupSubscript) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getObjectValue(aGroupSubscript);
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getObjectValue(String)", "Java Object");
   }

   @Override
   public int indexOf() {
      // The answer is the element's own indexOf, not its position within this view.
      if(effectiveMode() == 'S')
         return getIndexedProperty().indexOf();
      // A list view is not an element of any list; the message uses the fixed list name.
      throw new WrongModeException("Property " + getName() + " is not an element in a List.");
   }

   @Override
   public boolean isEmpty() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isEmpty();
      // An unset index list counts as empty, so a freshly built view reports empty only after it
      // has switched to list mode.
      return (filteredPropIndexes != null) ? filteredPropIndexes.isEmpty() : true;
   }

   @Override
   public boolean isList() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isList();
      }
      // List mode always claims to be a list, so callers handle the view like a page list.
      return true;
   }

   @Override
   public boolean isGroup() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isGroup();
      }
      return false;
   }

   @Override
   public boolean isJavaObject() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isJavaObject();
      }
      return false;
   }

   @Override
   public boolean isPage() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isPage();
      }
      return false;
   }

   @Override
   public boolean isBad() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isBad();
      }
      return false;
   }

   @Override
   public boolean isModifiable() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isModifiable();
      }
      // A list view is never modifiable, in line with isReadOnly answering true.
      return false;
   }

   @Override
   public boolean isScalar() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isScalar();
      }
      return false;
   }

   @Override
   public boolean isSpecial() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isSpecial();
      }
      return false;
   }

   @Override
   public void addMessage(String aMsgDescr) {
      if(effectiveMode() == 'S') {
         // Messages go to the element, which the source returned. In list mode they are dropped
         // without error, as are the other addMessage and addMessageWithKey overloads below.
         getIndexedProperty().addMessage(aMsgDescr);
      }
   }

   @Override
   public void addMessage(String aMsgDescr, String aFieldName) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addMessage(aMsgDescr, aFieldName);
      }
   }

   @Override
   public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addMessageWithKey(aMsgDescr, aPzInsKey);
      }
   }

   @Override
   public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addMessageWithKey(aMsgDescr, aFieldName, aPzInsKey);
      }
   }

   @Override
   public void clearMessages() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().clearMessages();
      }
   }

   @Override
   public void clearAttrProtected() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().clearAttrProtected();
      }
   }

   @Override
   public void clearValue() {
      // In list mode clearing counts as a read-only change and throws, unlike most other writers,
      // which ignore the call.
      if(effectiveMode() == 'S')
         getIndexedProperty().clearValue();
      else
         throw new ReadOnlyException(getReference(), this.getClass().getName(), "clearValue()");
   }

   @Override
   public Iterator iterator() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().iterator();
      // Returns null instead of an empty iterator when no positions exist, so callers must check
      // for null.
      if(filteredPropIndexes != null) {
         // Each call builds a new iterator over the current positions.
         return new FilteredPropListIterator();
      }
      return null;
   }

   @Override
   public boolean toBoolean() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toBoolean();
      // In list mode the conversions return neutral defaults rather than throwing: false, the
      // fallback date, zero, BigDecimal.ZERO or empty text.
      return false;
   }

   @Override
   public boolean toBoolean(PegaAPI aPega) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toBoolean(aPega);
      return false;
   }

   @Override
   public boolean toBoolean(boolean aDefault) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toBoolean(aDefault);
      return false;
   }

   @Override
   public Date toDate() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toDate();
      // oFallbackDate is not declared in this class; it is inherited.
      return oFallbackDate;
   }

   @Override
   public Date toDate(PegaAPI aPega) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toDate(aPega);
      return oFallbackDate;
   }

   @Override
   public double toDouble() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toDouble();
      return 0.0;
   }

   @Override
   public double toDouble(PegaAPI aPega) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toDouble(aPega);
      return 0.0D;
   }

   @Override
   public BigDecimal toBigDecimal() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toBigDecimal();
      return BigDecimal.ZERO;
   }

   @Override
   public BigDecimal toBigDecimal(PegaAPI aPega) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toBigDecimal(aPega);
      return BigDecimal.ZERO;
   }

   @Override
   public int toInteger() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toInteger();
      return 0;
   }

   @Override
   public int toInteger(PegaAPI aPega) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toInteger(aPega);
      return 0;
   }

   @Override
   public String toString(PegaAPI aPega) {
      // Ignores aPega and calls the element's plain toString().
      if(effectiveMode() == 'S')
         return getIndexedProperty().toString();
      return "";
   }

   @Override
   public ClipboardPage getPageValue() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getPageValue();
      throw new WrongModeException(getReference(), PropertyInfoImpl.getModeName(effectiveMode()), this.getClass().getName(), "getPageValue()", "Page");
   }

   /**
    * The auto-populate flag is dropped; both overloads behave the same.
    */
   @Override
   public ClipboardPage getPageValue(boolean aAutoPopulateSource) { return getPageValue(); }

   @Override
   public String getStringValue() {
      // Neither mode has a string value, so both overloads throw even in single-page mode.
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getStringValue()", "String");
   }

   @Override
   public String getStringValue(PegaAPI aPega) {
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getStringValue()", "String");
   }

   @Override
   public int getDecimalPrecision() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getDecimalPrecision();
      // List mode answers -1, since the view has no numeric value.
      return -1;
   }

   @Override
   public String getEntryHandle() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getEntryHandle();
      return "";
   }

   @Override
   public String getEntryHandle(String aPropertyReference) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getEntryHandle(aPropertyReference);
      // The class named in the message is the base class name given as text, not this class.
      throw new WrongModeException(getReference(), getModeName(), "ClipboardPropertyBase", "getEntryHandle(String)", "non-List, non-Group");
   }

   @Override
   public String getEntryHandle(boolean aIncludeSubscripts) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getEntryHandle(aIncludeSubscripts);
      return "";
   }

   @Override
   public String getMessages() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getMessages();
      return "";
   }

   @Override
   public int getMessageCount() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getMessageCount();
      return 0;
   }

   @Override
   public void setAttrProtected() {
      if(effectiveMode() == 'S')
         getIndexedProperty().setAttrProtected();
   }

   /**
    * The overloads without a tracking flag follow the same rule: forward in single-page mode,
    * refuse in list mode. How tracking is handled is left to the element.
    */
   @Override
   public boolean setValue(boolean aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(Date aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(double aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(int aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(BigDecimal aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(Object aValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValueFromLocalizedString(String aLocale, String aValue) {
      // The locale is ignored; the value is stored through the plain setValue(Object).
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public boolean setValue(ClipboardProperty aValue) {
      // Setting from another property also goes to the element only.
      if(effectiveMode() == 'S')
         return getIndexedProperty().setValue(aValue);
      throw new WrongModeException(this.getReference(), this.getModeName(), this.getClass().getName(), "setValue", "a Page");
   }

   @Override
   public void add(Object aValue) {
      // Takes the same read-only path as add(Object, boolean).
      add(0, aValue);
   }

   @Override
   public void add(int aAtPosition, Object aValue) {
      // Throws in both modes, so even a single-page view cannot add to its element through add.
      throw new ReadOnlyException(getReference(), this.getClass().getName(), "add");
   }

   @Override
   public int size() {
      // In single-page mode this is the element's own size, not 1.
      if(effectiveMode() == 'S')
         return getIndexedProperty().size();
      // Zero before the first addIndex, since the list is still null then.
      return (filteredPropIndexes != null) ? filteredPropIndexes.size() : 0;
   }
   @Override
   public ClipboardProperty getProperty(String aReference) {
      // The reference must be a decimal position. Non-numeric text throws NumberFormatException,
      // and a single-page view throws WrongModeException from getPropertyValue(int).
      return getPropertyValue(Integer.parseInt(aReference));
   }

   @Override
   public void setEntryCode(String aEntryCode) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setEntryCode(aEntryCode);
   }

   @Override
   public String getLocalizedText() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getLocalizedText();
      return "";
   }

   @Override
   public String getLocalizedText(String aString) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getLocalizedText(aString);
      return "";
   }

   @Override
   public String getStandardText(String aKey) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getStandardText(aKey);
      return "";
   }

   @Override
   public String getStringValue(int aIndex, String aPropertyName) {
      // Throws in both modes, as the plain getStringValue() overloads do.
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getStringValue(int)", "String List");
   }

   @Override
   public boolean isLightweight() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isLightweight();
      return false;
   }

   @Override
   public List getColumnNames() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getColumnNames();
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getColumnNames()", "a Lightweight Page List");
   }

   @Override
   public List getColumnInfos() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getColumnInfos();
      // Uses the same message text as getColumnNames, including the method name it reports.
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getColumnNames()", "a Lightweight Page List");
   }

   @Override
   public boolean moveValue(Object aSourceValue) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().moveValue(aSourceValue);
      // In list mode, moving a value in counts as a write to a read-only list.
      throw new ReadOnlyException(getReference(), this.getClass().getName(), "moveValue(Object)");
   }

   @Override
   public boolean isListElement() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isListElement();
      // List mode reports that it is not a list element, even though each member is one in the
      // source.
      return false;
   }

   @Override
   public boolean isGroupElement() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isGroupElement();
      return false;
   }

   @Override
   public void setQualifier(String aName, String aValue) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setQualifier(aName, aValue);
      } else {
         // The class named in the message comes from DictionaryImpl.getParentClassName applied to
         // this view, not to the element.
         throw new PRRuntimeException("Could not set qualifier " + aName + ": property " + getReference() + " in class " + DictionaryImpl.getParentClassName(this) + " does not have this Qualifier defined or it is defined as design-time.");
      }
   }

   @Override
   public String getQualifier(String aName) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getQualifier(aName);
      } else {
         throw new PRRuntimeException("Could not get qualifier " + aName + ": property " + getReference() + " in class " + DictionaryImpl.getParentClassName(this) + " does not have this Qualifier defined or it is defined as design-time.");
      }
   }

   @Override
   public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
      // The list-mode message is tab-separated fields built from this view's reference and type
      // name; the other setAsReference overloads use the same text.
      if(effectiveMode() == 'S')
         getIndexedProperty().setAsReference(aThread, aSourceProperty);
      else
         throw new WrongModeException("WrongType\t" + this.getReference() + "\t" + this.getTypeName() + "\tsetAsReference\tReference Page");
   }

   @Override
   public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setAsReference(aThread, aSourceProperty, params);
      else
         throw new WrongModeException("WrongType\t" + this.getReference() + "\t" + this.getTypeName() + "\tsetAsReference\tReference Page");
   }

   @Override
   public boolean resetReferenceInformation() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().resetReferenceInformation();
      return false;
   }

   @Override
   public String getReferenceInformation() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getReferenceInformation();
      // List mode gives null, not empty text.
      return null;
   }

   @Override
   public boolean hasReference() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().hasReference();
      return false;
   }

   @Override
   public String getReferenceString() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getReferenceString();
      return "";
   }

   @Override
   public boolean isDefinedAsReference() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().isDefinedAsReference();
      return false;
   }

   @Override
   public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass) {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getGatewayPageName(aPage, aGatewayClass);
      return "";
   }

   @Override
   public void setAsReference(PRThread aThread, String aPageName) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setAsReference(aThread, aPageName);
      else
         throw new WrongModeException("WrongType\t" + this.getReference() + "\t" + this.getTypeName() + "\tsetAsReference\tReference Page");
   }

   @Override
   public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setAsReference(aThread, aPageName, aParams);
      else
         throw new WrongModeException("WrongType\t" + this.getReference() + "\t" + this.getTypeName() + "\tsetAsReference\tReference Page");
   }

   @Override
   public ClipboardObject getParent() {
      // List mode has no parent. setParent below does nothing in list mode; expandStream reparents
      // only the members.
      if(effectiveMode() == 'S')
         return getIndexedProperty().getParent();
      return null;
   }

   @Override
   public void setParent(ClipboardObject aParent) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setParent(aParent);
   }

   @Override
   public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setParent(aParent, aIsInThreadFamily);
   }

   @Override
   public int compareTo(Object o) {
      // Comparison is defined only for the single element.
      if(effectiveMode() == 'S')
         return getIndexedProperty().compareTo(o);
      // The message uses getName() and getTypeName(), so it reports the fixed list name and the
      // placeholder type.
      throw new WrongModeException(this.getName(), this.getTypeName(), "ClipboardPropertyImpl", "compareTo()", "integer, decimal, or double");
   }

   @Override
   public void lookupDictionaryDefinition() {
      if(effectiveMode() == 'S')
         getIndexedProperty().lookupDictionaryDefinition();
   }

   @Override
   public void addDuringDatabaseList(Object aValue) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addDuringDatabaseList(aValue);
      } else {
         // The operation named in the message is addToList's signature, not this method's.
         throw new ReadOnlyException(getReference(), this.getClass().getName(), "addToList(boolean, int, Object, boolean)");
      }
   }

   @Override
   public String getStringValue(boolean aAvoidAutoChain) {
      // Unlike the plain getStringValue(), this overload forwards in single-page mode and gives
      // empty text in list mode.
      if(effectiveMode() == 'S')
         return getIndexedProperty().getStringValue(aAvoidAutoChain);
      return "";
   }

   @Override
   public String getRawMessages() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().getRawMessages();
      return "";
   }

   @Override
   public void setTracked(int aScope) {
      if(effectiveMode() == 'S')
         getIndexedProperty().setTracked(aScope);
   }

   @Override
   public ClipboardProperty copy() {
      // The copy starts in single-page mode and takes this view's mode along with the cloned
      // positions, so a copy of a list-mode view is also in list mode.
      FilteredClipboardPropertyImpl newProp = new FilteredClipboardPropertyImpl(sourceProperty);
      if(filteredPropIndexes != null) {
         // A shallow clone, so later addIndex calls on either view do not affect the other. The
         // cast assumes the ArrayList created in addIndex.
         newProp.filteredPropIndexes = (List)((ArrayList)filteredPropIndexes).clone();
         // mInfo is shared, not copied, so both views hold the same dictionary entry object.
         newProp.mInfo = this.mInfo;
      }
      // Back-links are not carried over; the copy starts with none, since the constructor leaves
      // backReferences null.
      return newProp;
   }

   /**
    * Rebuilds mListValues from the filtered elements and reparents each of them onto this view.
    * The elements stay in the source list, so they now report this view as their parent.
    */
   @Override
   public void expandStream() {
      // In single-page mode the element expands its own stream first, then becomes the only member
      // of mListValues.
      if(effectiveMode() == 'S') {
         getIndexedProperty().expandStream();
         // mListValues is inherited. A new list replaces any earlier contents, so repeated calls
         // do not pile up members.
         mListValues = new ArrayList<>();
         ClipboardProperty indexedProperty = ((ClipboardProperty)getIndexedProperty());
         ((ClipboardObject)indexedProperty).setParent(this);
         mListValues.add(indexedProperty);
      } else {
         mListValues = new ArrayList<>();
         // Positions are 1-based, hence i+1. This loop assumes the index list exists, which holds
         // in list mode because only addIndex can set that mode.
         for(int i=0;i<filteredPropIndexes.size();i++) {
            ClipboardProperty indexedProperty = getIndexedProperty(i+1);
            ((ClipboardObject)indexedProperty).setParent(this);
            // A position held twice is looked up and added twice.
            mListValues.add(indexedProperty);
         }
      }
   }

   @Override
   public List<ReferenceAndContext> getAllReferences() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getAllReferences();
      }
      // The initial capacity of 2 is only a starting size; the list grows as referring properties
      // add to it.
      List<ReferenceAndContext> aRunningList = new ArrayList<>(2);
      // A single acquired starting reference; each referring property receives its own writable
      // copy of it, so walks do not share state.
      PropertyReferenceImpl startingRef = PropertyReferenceFactory.acquire();
      // The setting is tested first, so when it is on, hasBackReference is never called and no
      // pruning runs.
      if (!gDisableReferencePropertyChangeTracking && this.hasBackReference()) {
         // This call prunes and copies; the loop then removes more entries from the copy by a
         // second rule.
         Set<ReferencePropertyLink.I> backReferencesCopy = this.getValidBackReferences(true);
         Iterator<ReferencePropertyLink.I> backRefCopyIter = backReferencesCopy.iterator();
         while(backRefCopyIter.hasNext()) {
            ReferencePropertyLink.I reflink = backRefCopyIter.next();
            // The cast assumes referring properties extend ClipboardPropertyBase.
            ClipboardPropertyBase referringProp = (ClipboardPropertyBase)reflink.getReferenceProperty(this);
            // A back-link counts as dead when the referring property is gone or no longer holds a
            // forward reference. Only the copy is pruned; the pruned copy is stored afterwards.
            if (referringProp == null || referringProp.getForwardReference() == null) {
               if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                  String msg = "handleBackReferences: removing backlink for src " + getReference() + " - ref prop ";
                  if (referringProp == null) {
                     msg += "null";
                  } else {
                     msg += "has forward ref " + referringProp.getForwardReference();
                  }
                  ReferencePropertyLink.oLog.debug(msg + ", removing backref " + reflink);
               }
               // Removing through the iterator works because the copy is a separate HashSet; the
               // stored set is untouched until it is replaced after the loop.
               backRefCopyIter.remove();
            } else {
               // A mismatched forward reference is only logged; the link is kept and still walked.
               if (ReferencePropertyLink.oLog.isDebugEnabled() && !reflink.equals(referringProp.getForwardReference())) {
                  ReferencePropertyLink.oLog.debug("handleBackReferences: didn't remove backlink from src " + this.getReference() + " even though ref prop's forward ref doesn't match - " + referringProp.getForwardReference());
               }

               // The referring property adds its references to aRunningList, which is why the list
               // is passed in and then returned after the loop.
               referringProp.getAllReferences(startingRef.createWritableCopy(), aRunningList, null, true, null);
            }
         }
         // Replaces the stored set with the pruned copy, which drops the dead links found above.
         setmBackReferenceInformation(backReferencesCopy);
      }
      // Empty when tracking is disabled or no back-link exists.
      return aRunningList;
   }

   @Override
   public ReferencePropertyLink.I getForwardReference() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getForwardReference();
      }
      // A list view holds no forward reference of its own.
      return null;
   }
   @Override
   public void  expandStream(boolean aExpandAllLevels) {
      // This overload only forwards. In list mode it does nothing, unlike expandStream(), which
      // fills mListValues.
      if(effectiveMode() == 'S') {
         getIndexedProperty().expandStream(aExpandAllLevels);
      }
   }
   @Override
   public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo) {
      if(effectiveMode() == 'S') {
         // In list mode the entry cannot be replaced this way; only the constructor, addIndex and
         // copy() assign mInfo.
         getIndexedProperty().setPropertyInfo(aPropertyInfo);
      }
   }

   @Override
   public PropertyInfoAPI.I getPropertyInfo() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getPropertyInfo();
      }
      return mInfo;
   }
   /**
    * '?' when no dictionary entry is loaded, which falls into the list-mode branches of callers
    * that test only for 'S'.
    */
   public char effectiveMode() {
      return mInfo == null ? '?' : mInfo.mMode;
   }
   @Override
   public char checkMode() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().checkMode();
      }
      return mInfo.mMode;
   }

   @Override
   public char checkType() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().checkType();
      }
      return mInfo.mType;
   }

   @Override
   public boolean clearMessage(String aSourceId) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().clearMessage(aSourceId);
      }
      return false;

   }

   @Override
   public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
      }
      return false;
   }

   @Override
   public String getReference(ClipboardPage aRelativeTo) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getReference(aRelativeTo);
      }
      // aRelativeTo is ignored in list mode; getReference builds its answer from
      // getReferenceObject(null).
      return getReference();
   }

   @Override
   public PropertyReference.I getReferenceObject(ClipboardPage aRelativeTo) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getReferenceObject(aRelativeTo);
      }
      // Delegates to the source list, so in list mode the view and its source give the same
      // answer.
      return ((ClipboardPropertyAPI)sourceProperty).getReferenceObject(aRelativeTo);
   }

   @Override
   public void setAsIncompatible() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAsIncompatible();
      }
   }

   @Override
   public void setAsCompatible() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAsCompatible();
      }
   }

   @Override
   public void setAsInitialized() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAsInitialized();
      }
   }

   @Override
   public void setAsInvalid() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAsInvalid();
      }
   }

   @Override
   public void setAsValid() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAsValid();
      }
   }

   @Override
   public boolean hasPropertyStream() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().hasPropertyStream();
      }
      return false;
   }

   @Override
   public boolean hasValue() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().hasValue();
      }
      return false;
   }

   @Override
   public boolean hasBackReference() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().hasBackReference();
      }
      // Goes through getValidBackReferences, so merely asking whether back-links exist also prunes
      // stale ones and stores the pruned set.
      Set<ReferencePropertyLink.I> backReferences = getValidBackReferences(false);
      // A set that was never assigned (null) counts as having none.
      return backReferences != null ? !backReferences.isEmpty() : false;
   }

   @Override
   Set<ReferencePropertyLink.I> getmBackReferenceInformation(boolean aReturnCopyOfBackRefs) {
      if (!aReturnCopyOfBackRefs) {
         // Without a copy the field itself is returned, so a caller that changes it changes this
         // view's stored links.
         return backReferences;
      } else {
         // The copy is a new HashSet, so callers may change it freely. When nothing is stored it
         // is the immutable empty set, which removeInvalidBackLinks leaves untouched by returning
         // early.
         return backReferences == null ? Collections.emptySet() : new HashSet(backReferences);
      }
   }

   @Override
   void setmBackReferenceInformation(Set<ReferencePropertyLink.I> aBackReferenceInformation) {
      // The reference is replaced outright, and the caller's set becomes the stored one.
      backReferences = aBackReferenceInformation;
   }

   @Override
   public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getValidBackReferences(aReturnCopyOfBackRefs);
      }
      // Pruning runs on every call, so each read checks every stored link first.
      removeInvalidBackLinks();
      return this.getmBackReferenceInformation(aReturnCopyOfBackRefs);
   }

   /**
    * Checks each back-link against this property. A stale link is dropped, and a link replaced by
    * a verified one is swapped for the new one. Works on a copy and stores it at the end.
    */
   private void removeInvalidBackLinks() {
      // make a copy because we use a modifiable iterator
      Set<ReferencePropertyLink.I> backReferencesCopy = this.getmBackReferenceInformation(true);
      // Returning here also skips the store at the end, so a null field stays null rather than
      // becoming an empty set.
      if (backReferencesCopy.isEmpty()) {
         return;
      }
      boolean autoPopulateStatus = this.getAutoPopulateStatus();

      // Auto-populate is turned off on the thread while links are checked, and the earlier setting
      // is put back in finally even if checking throws.
      try {
         setDisableAutoPopulate(true);

         Iterator<ReferencePropertyLink.I> backRefsCopyiter = backReferencesCopy.iterator();
         List<ReferencePropertyLink.I> newLinks = null;

         while(backRefsCopyiter.hasNext()) {
            ReferencePropertyLink.I link = backRefsCopyiter.next();
            // verifyFixedLink gives null for a stale link, the same link when it still holds, or a
            // different link to use in its place. The identity test (!=) tells the last two cases
            // apart.
            ReferencePropertyLinkBase verifiedLink = ((ReferencePropertyLinkBase)link).verifyFixedLink(this);
            if (verifiedLink == null) {
               // this link is stale - remove it from this property
               removeStaleBackReference(backRefsCopyiter, link);
            } else if (verifiedLink != link) {
               // the link was replaced by a verified one - keep the new link instead of the old
               if (newLinks == null) {
                  newLinks = new LinkedList();
               }
               newLinks.add(verifiedLink);
               removeStaleBackReference(backRefsCopyiter, link);
            }
         }

         // now add in the new links
         if (newLinks != null) {
            // New links are added after the loop because adding to the set while iterating it
            // would invalidate the iterator.
            backReferencesCopy.addAll(newLinks);
         }
      } finally {
         this.setDisableAutoPopulate(autoPopulateStatus);
      }

      // set the new back ref set
      this.setmBackReferenceInformation(backReferencesCopy);
   }

   private void removeStaleBackReference(Iterator<ReferencePropertyLink.I> iter, ReferencePropertyLink.I link) {
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
         ReferencePropertyLink.oLog.debug("getValidBackReferences for " + this.getReference() + ": removing stale backlink - "
            + link.getReferencePropertyReference());
      }
      // Removes from the copy being iterated; the stored set changes only when
      // removeInvalidBackLinks stores that copy.
      iter.remove();
   }

   private void setDisableAutoPopulate(boolean autoPopulateStatus) {
      // Without a thread these helpers do nothing, and the status reads as false.
      if(this.getThread() != null)
         this.getThread().setDisableAutoPopulate(autoPopulateStatus);
   }

   private boolean getAutoPopulateStatus() {
      boolean autoPopulateStatus = this.getThread() != null ? this.getThread().getDisableAutoPopulate() : false;
      return autoPopulateStatus;
   }

   @Override
   public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isEmpty(aAvoidAutoChain, aAvoidAssociationCheck);
      }
      // Both flags are ignored in list mode.
      return isEmpty();
   }

   @Override
   public boolean isEmpty(boolean aAvoidAutoChain) {
      // Passes false for aAvoidAssociationCheck, so the association check is not skipped.
      return isEmpty(aAvoidAutoChain, false);
   }

   @Override
   public boolean isString() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isString();
      }
      return false;
   }

   @Override
   public Iterator iterator(int aIndex) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().iterator(aIndex);
      }
      // In list mode this iterates the fields of the page at the 1-based position; a non-positive
      // position gives a null page and so a NullPointerException.
      return getPageValue(aIndex).values().iterator();
   }

   @Override
   public boolean hasMessages() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().hasMessages();
      }
      return false;
   }

   @Override
   public List getMessageList() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getMessageList();
      }
      // List mode gives null, not an empty list.
      return null;
   }

   @Override
   public void setAttrUndefined() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setAttrUndefined();
      }
   }

   @Override
   public void setMaxLength(int aNewMaxLength) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setMaxLength(aNewMaxLength);
      }
   }

   @Override
   public void setType(char aType) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setType(aType);
      }
   }

   @Override
   public void setMode(char aMode) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().setMode(aMode);
      } else {
         // List mode cannot change its mode; the message names both the current mode and the
         // requested one.
         throw new WrongModeException("Property " + this.getReference() + " already had mode " + this.getModeName() + " when method " + this.getClass().getName() + ".setMode(char) tried to set mode to " + PropertyInfoImpl.getModeName(aMode));
      }
   }

   @Override
   public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
      // Passes no native value; the six-argument overload decides.
      return setValueOverride(aValue, (Object)null, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
   }

   @Override
   public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().setValueOverride(aValue, aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
      }
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "setValueOverride", "a String or Page");
   }

   @Override
   public boolean setValueWithoutClearingMessages(Object aValue) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().setValueWithoutClearingMessages(aValue);
      }
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "setValueWithoutClearingMessages", "a String or Page");
   }

   @Override
   public void parseAttribute(String aAttr) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().parseAttribute(aAttr);
      }
   }

   @Override
   public String getAttribute() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getAttribute();
      }
      return null;
   }

   @Override
   public void clearTracked(int aScope) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().clearTracked(aScope);
      }
   }

   @Override
   public boolean alreadyTracked(int aScope) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().alreadyTracked(aScope);
      }
      // Answers true in list mode for any scope.
      return true;
   }

   @Override
   public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getPropertyInfoFromDictionary();
      }
      // In list mode the entry loaded in addIndex stands in for a dictionary definition.
      return this.mInfo;
   }

   @Override
   public void prune() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().prune();
      }
   }

   @Override
   public String toStringDebug() {
      if(effectiveMode() == 'S')
         return getIndexedProperty().toStringDebug();
      // In list mode the debug text is just the fixed name.
      return getName();
   }

   @Override
   public boolean hasValueBeenSet() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().hasValueBeenSet();
      }
      return false;
   }

   @Override
   public String getRawStringValue() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getRawStringValue();
      }
      return "";
   }

   @Override
   public void addMessage(String aSourceId, String aMsgDescr, String aPropName) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addMessage(aSourceId, aMsgDescr, aPropName);
      }
   }

   @Override
   public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().addMessageWithKey(aSourceId, aMsgDescr, aFieldName, aPzInsKey);
      }
   }

   @Override
   public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer) {
      // All three adopt overloads throw in both modes; a view never takes over a virtual list.
      throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "adoptVirtualPageList", "Page List (Code-Pega-List)");
   }

   @Override
   public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList) {
      throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "adoptVirtualPageList", "Page List (Code-Pega-List)");
   }

   @Override
   public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList) {
      throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "adoptVirtualPageList", "Page List (Code-Pega-List)");
   }

   @Override
   public String getReferencePageNameString() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getReferencePageNameString();
      }
      return null;
   }

   @Override
   public ClipboardPage createInternalPage() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().createInternalPage();
      }
      return null;
   }

   @Override
   public void resolveReferenceProperty() {
      if(effectiveMode() == 'S') {
         getIndexedProperty().resolveReferenceProperty();
      }
   }

   @Override
   public void resolveReferenceProperty(int aIndex) {
      // Goes through getPropertyValue(int), so a single-page view throws here instead of
      // forwarding.
      ClipboardProperty curPropValue = getPropertyValue(aIndex);
      // Elements of any other implementation are skipped without error.
      if (curPropValue instanceof ClipboardPropertyImpl) {
         ((ClipboardPropertyImpl)curPropValue).resolveReferenceProperty();
      }
   }

   @Override
   public void resolveReferenceProperty(IPRThread aThread) {
      // The thread argument is ignored.
      resolveReferenceProperty();
   }

   @Override
   public void resolveReferenceProperty(String aSubscript) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().resolveReferenceProperty(aSubscript);
      }
   }

   @Override
   public int getReferenceParentLevel() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getReferenceParentLevel();
      }
      return 0;
   }

   @Override
   public boolean isVirtualProperty() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isVirtualProperty();
      }
      return false;
   }

   @Override
   public String getVirtualStreamName() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getVirtualStreamName();
      }
      throw new UnsupportedOperationException();
   }

   @Override
   public int getEstimatedVirtualSize() {
       // Zero in both modes, without asking the element.
       return 0;
   }

   @Override
   public String getExpectedSize() { throw new UnsupportedOperationException(); }

   @Override
   public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().sortVirtualPageList(aSortKey, aSortOrder, aComparators);
      }
      return false;
   }

   @Override
   public ClipboardProperty removeResultRow(int aRow) {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().removeResultRow(aRow);
      }
      // Unsupported in list mode, in keeping with the read-only rule.
      throw new UnsupportedOperationException("invalid method for filtered page lists");
   }

   @Override
   public void appendValuesToList(ListOfObject aTarget) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().appendValuesToList(aTarget);
         return;
      }
      throw new UnsupportedOperationException("invalid method for filtered page lists");
   }

   @Override
   public boolean isDefinedAsAssociation() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isDefinedAsAssociation();
      }
      return false;
   }

   @Override
   public String getClassName() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().getClassName();
      }
      // The page class comes from the entry loaded in addIndex, not from the source list.
      return mInfo.getEmbeddedPageClass();
   }

   @Override
   public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates) {
      // Keys cannot be set on a view in either mode.
      throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "setListKeys", "Page List and not " + this.getClass().getName());
   }

   @Override
   public FilteredClipboardProperty getFromListByKeys(StringMap aKeys) {
      // Lookup by keys is refused too, so a filtered view cannot be filtered again this way.
      throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "getFromListByKeys", "Page List and not " + this.getClass().getName());
   }

   @Override
   public void adoptLightweightList(String aDataTransFormName) {
      if(effectiveMode() == 'S') {
         getIndexedProperty().adoptLightweightList(aDataTransFormName);
         return;
      }
      throw new UnsupportedOperationException("Filtered Clipboard Property do not support this method");
   }

   @Override
   void updateAutoChainCache(IPRThread aThread, ClipboardPage aTopLevelNonCodePage, char aCacheAnswer) {
      // In single-page mode the element keeps its own cache, and this view's flags are left alone.
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).updateAutoChainCache(aThread, aTopLevelNonCodePage, aCacheAnswer);
         return;
      }
      // Records which top-level page this answer applies to; checkAutoChainCache reports 'u' when
      // it is asked about another page.
      this.setmLastTopLevelNonCodePage(aTopLevelNonCodePage);

      // Exactly one of the three flag bits is set for each known answer: 'n' sets the third, 'u'
      // the first, 'y' the second. Any other answer leaves the flags unchanged.
      switch(aCacheAnswer) {
      case 'n':
         this.setAutoChainThisProperty(67108864L, false);
         this.setAutoChainThisProperty(134217728L, false);
         this.setAutoChainThisProperty(268435456L, true);
         break;
      case 'u':
         this.setAutoChainThisProperty(67108864L, true);
         this.setAutoChainThisProperty(134217728L, false);
         this.setAutoChainThisProperty(268435456L, false);
         break;
      case 'y':
         this.setAutoChainThisProperty(67108864L, false);
         this.setAutoChainThisProperty(134217728L, true);
         this.setAutoChainThisProperty(268435456L, false);
         break;
      // An unknown answer still updates the recorded page above, because that step runs before the
      // switch.
      default:
         break;
      }

   }

   /**
    * Resolves each filtered position against the source when next() is called, so it reflects the
    * source as it is then. The view cannot be changed through it.
    */
   private class FilteredPropListIterator implements Iterator<ClipboardProperty> {
      /**
       * Iterates the position list itself, not a copy, so an addIndex during iteration makes the
       * next call fail with ArrayList's ConcurrentModificationException.
       */
      private Iterator<Integer> indexIterator = null;
      public FilteredPropListIterator() {
         indexIterator = filteredPropIndexes.iterator();
      }
      @Override
      public boolean hasNext() {
         return indexIterator.hasNext();
      }
      @Override
      public ClipboardProperty next() {
         Integer index = indexIterator.next();
         // Calls the source directly, skipping the mode and range checks in
         // getIndexedProperty(int), so every held position is passed through as stored.
         ClipboardProperty indexedProperty = sourceProperty.getPropertyValue(index.intValue());
         return indexedProperty;
      }
      @Override
      public void remove() {
         // getReference() here is the outer view's, since the iterator has none of its own; the
         // class name reported is the iterator's.
         throw new ReadOnlyException(getReference(), this.getClass().getName(), "remove()");
      }
   }

   /**
    * Empty: the view owns no container to set up.
    */
   @Override
   void initContainer() {
   }

   /**
    * Base-class logic runs against the single element in single-page mode and against this view
    * otherwise.
    */
   @Override
   protected ClipboardPropertyBase getThis(boolean aRequireInitialization, boolean aAvoidAssociationCheck) {
      return (ClipboardPropertyBase)(effectiveMode() == 'S' ? getIndexedProperty() : this);
   }

   @Override
   protected ClipboardPropertyAPI getThis(boolean aRequireInitialization, boolean aAvoidAssociationCheck, boolean aCheckIfRefPropIsDefinedAsReference) {
      // Makes the same choice in the three-flag overload; all three flags are ignored.
      return effectiveMode() == 'S' ? getIndexedProperty() : this;
   }

   @Override
   void setLightweightValues(ClipboardProperty aValue) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).setLightweightValues(aValue);
      }
   }

   @Override
   boolean hasAttrProtected(boolean aAvoidAssociationCheck) {
      if(effectiveMode() == 'S') {
         return ((ClipboardPropertyBase)getIndexedProperty()).hasAttrProtected(aAvoidAssociationCheck);
      }
      // List mode answers false here, unlike the public hasAttrProtected(), which answers true.
      return false;
   }

   @Override
   void lookupDictionaryDefinition(boolean aMessageUponMismatch) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).lookupDictionaryDefinition(aMessageUponMismatch);
      }
   }

   /**
    * Does nothing in either mode; addToList leaves both the source and the view unchanged.
    */
   @Override
   public void addToList(boolean usePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream) {
   }

   @Override
   public ClipboardPage getPageValueIfPresent() {
      if(effectiveMode() == 'S') {
         return ((ClipboardPropertyBase)getIndexedProperty()).getPageValueIfPresent();
      }
      return null;
   }

   @Override
   void clearInternalValue() {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).clearInternalValue();
      }
   }

   @Override
   void clearMessages(boolean aOverrideReadOnly, boolean aExternalMessages) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).clearMessages(aOverrideReadOnly, aExternalMessages);
      }
   }

   @Override
   void setTopLevelPageCache(ClipboardPage aTopLevelPage) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).setTopLevelPageCache(aTopLevelPage);
      }
   }

   @Override
   void setTopLevelPageCache(ClipboardPage aTopLevelPage, boolean aSkipForProperty) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).setTopLevelPageCache(aTopLevelPage, aSkipForProperty);
      }
   }

   @Override
   boolean addLightweightRow(boolean aUsePosition, int aAtPosition, StringMap aSource) {
      // Lightweight rows are never added; false in both modes.
      return false;
   }

   @Override
   void setValueWasSet(boolean aAvoidAssociationCheck) {
      if(effectiveMode() == 'S') {
         ((ClipboardPropertyBase)getIndexedProperty()).setValueWasSet(aAvoidAssociationCheck);
      }
   }

   @Override
   public Object getValue(char aMode, boolean aAvoidAutoChain) {
      if(effectiveMode() == 'S') {
         return ((ClipboardPropertyBase)getIndexedProperty()).getValue(aMode, aAvoidAutoChain);
      }
      // Refused in list mode whatever aMode is; the message includes the requested mode.
      throw new InvalidParameterException("aMode", this.getClass().getName(), "getValue(char)", "invalid mode '" + aMode + "'.  " + "Only Page is allowed");
   }

   @Override
   Object getValue(char aMode, boolean aAvoidAutoChain, ClipboardPropertyAPI aThis) {
      if(effectiveMode() == 'S') {
         return ((ClipboardPropertyBase)getIndexedProperty()).getValue(aMode, aAvoidAutoChain, aThis);
      }
      throw new InvalidParameterException("aMode", this.getClass().getName(), "getValue(char)", "invalid mode '" + aMode + "'.  " + "Only Page is allowed");
   }

   @Override
   char checkAutoChainCache(ClipboardPage aTopLevelNonCodePage) {
      if(effectiveMode() == 'S') {
         return ((ClipboardPropertyBase)getIndexedProperty()).checkAutoChainCache(aTopLevelNonCodePage);
      }
      // The first flag bit means the answer is unknown. After that, a referring implementation or
      // a different top-level page also gives 'u'; only a matching page gives 'y' or 'n' from the
      // second bit.
      if(isAutoChainThisProperty(67108864L)) {
         return 'u';
      }
      else {
         ClipboardPropertyAPI prop = getThis();
         if(this.isReferringAnotherPropertyImplementation(prop)) {
            return 'u';
         } else {
            ClipboardPropertyBase lThis = (ClipboardPropertyBase)prop;
            // Pages are compared by identity, so an equal but distinct page object still gives
            // 'u'.
            if(lThis.getmLastTopLevelNonCodePage() != aTopLevelNonCodePage) {
               return 'u';
            } else {
               if(this.isAutoChainThisProperty(134217728L)) {
                  return 'y';
               }
               // Example: after updateAutoChainCache(page, 'y'), asking with the same page gives
               // 'y' and asking with another page gives 'u', as long as the referring check above
               // does not apply.
               return 'n';
            }
         }
      }
   }

   /**
    * Positions are 1-based on the filtered list and translated to source positions. For example,
    * with positions [3, 7], reorder(1, 2) calls the source with (3, 7). Other source elements are
    * not considered.
    */
   @Override
   public void reorder(int aSourceIndex, int aTargetIndex) {
      if(effectiveMode() != 'L') {
         throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "reorder(int, int)", "List");
      }
      int listLength = filteredPropIndexes.size();
      // Both indexes are checked against the filtered size; equal indexes do nothing.
      if (aSourceIndex < 1 || aSourceIndex > listLength) {
         // With 3 positions, reorder(4, 1) fails on the source index and reorder(1, 0) fails on
         // the target index.
         throw new IndexOutOfBoundsException(String.format("Accessing invalid index %d on list %s which has %d elements", new Object[]{Integer.valueOf(aSourceIndex), this.getReference(), Integer.valueOf(listLength)}));
      } else if (aTargetIndex >= 1 && aTargetIndex <= listLength) {
         // Checked before calling the source, so moving a position onto itself never reaches the
         // source.
         if (aSourceIndex != aTargetIndex) {
            ((ClipboardPropertyAPI)sourceProperty).reorder(filteredPropIndexes.get(aSourceIndex - 1), filteredPropIndexes.get(aTargetIndex - 1));
         }
      } else {
         throw new IndexOutOfBoundsException(String.format("Accessing invalid index %d on list %s which has %d elements", new Object[]{Integer.valueOf(aTargetIndex), this.getReference(), Integer.valueOf(listLength)}));
      }
   }

   @Override
   public Iterator iterator(boolean aAvoidExpand) {
      // The expansion flag is ignored.
      return iterator();

   }

   @Override
   public int expandedSize() {
      // There is no separate expanded count; the answer is the same as size().
      return size();
   }

   @Override
   public boolean isDefinedAsTransient() {
      if(effectiveMode() == 'S') {
         return getIndexedProperty().isDefinedAsTransient();
      }
      return false;
   }

   /**
    * Both moveToList overloads do nothing, in either mode.
    */
   @Override
   public void moveToList(Object source) {
   }

   @Override
   public void moveToList(int aAtPosition, Object source) {
   }

   @Override
   public int getFeaturesApplicable() {
      return -1;
   }

   @Override
   public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
      // Throws in both modes.
      throw new WrongModeException(getReference(), getModeName(), this.getClass().getName(), "getNativeValue", "String");
   }

   @Override
   public boolean supportsDictionartValidations() {
      return true;
   }

   @Override
   public boolean isReferenceIsValidFlag() {
      return true;
   }

   @Override
   public List<String[]> getMessageListInternal() {
      if(effectiveMode() == 'S') {
         ClipboardPropertyAPI property = this.getIndexedProperty();
         // Unlike the other forwards, this one checks for a missing element and answers null
         // instead of calling on it.
         return property == null ? null : property.getMessageListInternal();
      }
      return null;
   }

   @Override
   public boolean isNewGenProperty() {
      return false;
   }

   @Override
   public ClipboardPropertyAPI getFailSafeProperty() {
      // Returns the view itself in both modes, not its element.
      return this;
   }

   @Override
   public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
      // Encryption is refused in both modes, as is the isEncrypted check below.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isEncrypted() {
      throw new UnsupportedOperationException();
   }
}
