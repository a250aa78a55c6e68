/*
 * Implements a clipboard page whose properties are lightweight virtual objects kept in the
 * mContent map. For a top-level page, those properties are also backed by the current row of an
 * in-memory table held in the results property's VL structure. Reads first try that table's column
 * directly, converting and caching native values, and otherwise find or create a
 * VirtualClipboardPropertyImpl through getPropertyAndSetValueIfAny. That method also adds new
 * columns to the table when values are set. Top-level entry points decorate the results property's
 * single frame before consulting mContent. Many base-page mutators and stream operations throw
 * instead, while copies run through putAllToVirtual and may raise per-rule copy alerts counted in
 * static state.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.NativeDataHolder;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.dictionary.CacheBridge;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every instance is created read-only and marked as a shortcut by its constructor. Whether a page
 * is top level is fixed at construction by whether a results property was supplied, and it cannot
 * change afterwards because mIsTopLevel is final.
 */
public class VirtualClipboardPageImpl extends ClipboardPageImpl implements ClipboardPageAPI, ClipboardPage, Serializable {
  /**
   * Registers this class's revision identifier with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: VirtualClipboardPageImpl.java 203696 2016-07-15 09:03:40Z jsmith $");

  /**
   * The logger is keyed on ClipboardPageImpl, so this class's alerts and debug output appear under
   * the base page class's logger name.
   */
  private static final LogHelper oLog = new LogHelper(ClipboardPageImpl.class);

  private static final long serialVersionUID = 7526472295622876257L;

  // The following field is of type ClipboardPropertyImpl (not the
  // ClipboardPropertyAPI) because setVirtualValue expects that type.
  final ClipboardPropertyImpl mResultsProperty;

  int mNumModelPages;

  // Top level only
  final boolean mIsTopLevel;

  private boolean mAvoidExpansion;
  /**
   * Message list used only by pages that are not top level. Top-level pages keep their messages in
   * the current memory-table row instead; getMessages and setMessages pick between the two.
   */
  private List mMessage;
  /**
   * Read once at class load from the alerts/virtuallists/captureFullStack setting, defaulting to
   * true. When it is set, every copy alert that is logged carries a stack trace captured at the
   * point of the copy.
   */
  private static boolean gCaptureFullStackOnVLAlert = PREngineProvider
      .getExec()
      .getSettings()
      .getAsBoolean(
          "alerts/virtuallists/captureFullStack",
          true);

  /**
   * Logging interval for copy alerts, read once from alerts/virtuallists/rulethreshold with a
   * default of 10. considerVLCopyAlert logs on counts 1, 1 + threshold, 1 + 2 × threshold and so
   * on for each rule.
   */
  private static int gVirtualCopyRuleThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/virtuallists/rulethreshold", 10);
  /**
   * Per-rule copy counters, keyed by rule name. The map stays null until the first alert that is
   * not skipped.
   */
  private static ConcurrentHashMap<String, AtomicInteger> gRuleNameMapForVLAlerts = null; 
  /**
   * Together with the next flag, this caches the result of isAlertOnVirtualPageOrListCopy after
   * its first call, so the settings and node container are consulted only once.
   */
  private static boolean gAlertOnVirtualPageOrListCopyInitialized = false;
  private static boolean gAlertOnVirtualPageOrListCopy = false;
  /**
   * Rule name used for counting and messages when the requestor reports no last activity step.
   */
  private static final String _UNKNOWN_RULE_NAME = "Unknown";

  /**
   * Starts with an empty, unsynchronized content map and a fresh open time. The class name is not
   * stored here; it is only used to resolve class info into mCacheBridge. A non-null results
   * property makes this page top level, and it must be a ClipboardPropertyImpl or the cast throws
   * ClassCastException.
   */
  public VirtualClipboardPageImpl(String aClassName, String aName, ClipboardProperty aResultsProperty) {
    setSynchronized(false);
    mContent = new HashMap();
    mName = aName;
    this.setReadOnlyFlag(true);
    setIsShortcutFlag(true);
    setDBOpenTime(new Date());
    if (aResultsProperty != null) {
      mResultsProperty = (ClipboardPropertyImpl) aResultsProperty;
      mIsTopLevel = true;
    } else {
      mResultsProperty = null;
      mIsTopLevel = false;
    }
    // An empty class name skips the dictionary lookup entirely, while a null name reaches length()
    // inside getClassInfo(String) and throws NullPointerException.
    getClassInfo(aClassName);
  }

  /**
   * Stores the property under the given name without any mode, read-only or parent checks,
   * replacing any previous entry. putAllToVirtual calls this with the copied property's own name
   * for pages that are not top level.
   */
  public void adoptVirtualProperty(String aName, VirtualClipboardPropertyImpl aProperty)
  {
    mContent.put(aName, aProperty);
  }

  /**
   * Binary stream forms cannot be adopted by this page; only the XML forms below are accepted.
   */
  public void adoptStreamForm(byte[] aStream) throws InvalidStreamError {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void move(String aReference, ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void move(ClipboardProperty aSourceProperty) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void movePage(String aReference, ClipboardPage aSourcePage) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * All XML variants parse the input into a PropertyStream and merge it through
   * applyPropertyStream. This default variant does not assume that the XML is valid.
   */
  public void adoptXMLForm(String aXML) throws InvalidStreamError
  {
      adoptXMLForm(aXML, false);
  }

  public void adoptXMLForm(String aXML, boolean aAssumeValid) throws InvalidStreamError
  {
      PropertyStream psInterim = XMLStream.newStream(aXML, aAssumeValid);
      applyPropertyStream(psInterim);
  }

  public void adoptXMLForm(byte[] aXML) throws InvalidStreamError {
      PropertyStream psInterim = XMLStream.newStream(aXML, false);
      applyPropertyStream(psInterim);
  }

  public void adoptXMLForm(InputStream aXML) throws InvalidStreamError {
      PropertyStream psInterim = XMLStream.newStream(aXML, false);
      applyPropertyStream(psInterim);
  }

  public void adoptXMLForm(Reader aXML) throws InvalidStreamError {
    PropertyStream psInterim = XMLStream.newStream(aXML, false);
    applyPropertyStream(psInterim);
  }

  /**
   * The stream is first applied to a fresh ordinary page from ClipboardPageFactory and then merged
   * into this page through putAll with option byte 1. Parsing therefore never writes virtual
   * properties directly, and all values enter through putAllToVirtual.
   */
  private void applyPropertyStream(PropertyStream psInterim) throws InvalidStreamError {
    ClipboardPageAPI aPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
    psInterim.applyToPage(aPage, false);
    putAll(aPage, (byte) 1);
  }

  /**
   * Counts only the properties currently held in mContent, and returns 0 when the map is null. For
   * a top-level page this is whatever the last frame decoration placed there, not the number of
   * columns in the memory table.
   */
  public int virtualSize() {
    int size = 0;
    if (mContent != null) {
      size += mContent.size();
    }
    return size;
  }

  public int size()
  {
  	return virtualSize();
  }

  /**
   * Always reports the page as non-empty, even when mContent has no entries.
   */
  public boolean isEmpty() {
    return false;
  }

  /**
   * A reference that resolves to no property counts as empty. The lookup uses getIfPresent, so
   * checking emptiness does not create the property.
   */
  public boolean isEmpty(String aReference) {
    ClipboardProperty prop = getIfPresent(aReference);
    if (prop != null) {
      return prop.isEmpty();
    }
    return true;
  }

  /**
   * Only atomic names are looked up, directly in mContent. A path reference returns false even
   * when it would resolve, and non-String arguments throw InvalidParameterException.
   */
  public boolean containsKey(Object aReference)
  {
    if (!(aReference instanceof String)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "containsKey(Object)", "must be a String.  page: " + getReference());
    }
    String name = PropertyReferenceImpl.getNameIfAtomic((String) aReference);
    if (name == null)
    {
      return false;
    }

    boolean containsUnexpandedProperty = false;
    boolean containsExpandedProperty = mContent.containsKey(name);

    return containsUnexpandedProperty
        || containsExpandedProperty;
  }

  public boolean containsValue(Object aProperty) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * Every getProperty overload funnels into getPropertyAndSetValueIfAny with no value to set, so a
   * missing property is created rather than reported as absent. Unless a caller supplies one, the
   * desired mode is '?'.
   */
  public ClipboardProperty getProperty(String aReference) {
    return getProperty(aReference, '?', false);
  }

  public ClipboardProperty getProperty(boolean aIsAtomicReference, String aReference) {
    return getProperty(aIsAtomicReference, aReference, '?', false);
  }

  public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
    return getProperty(aReference, '?', false);
  }

  public ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives) {
    return getProperty(aReference, '?', aIgnoreDeclaratives);
  }

  protected ClipboardProperty getProperty(String aReference, char aDesiredMode) {
    return getProperty(aReference, aDesiredMode, false);
  }

  ClipboardProperty getProperty(String aReference, char aDesiredMode, boolean aIgnoreDeclaratives) {
    return getProperty(false, aReference, aDesiredMode, aIgnoreDeclaratives);
  }

  /**
   * The auto-chain flag is not consulted here, and the desired mode is fixed at '?'.
   */
  public ClipboardProperty getProperty(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain) {
    return getPropertyAndSetValueIfAny(aIsAtomic, aReference, '?', null);
  }

  ClipboardProperty getProperty(boolean aIsAtomicReference, String aReference, char aDesiredMode, boolean aIgnoreDeclaratives) {
    return getPropertyAndSetValueIfAny(aIsAtomicReference, aReference, aDesiredMode, null);
  }


  /**
   * On a top-level page, the current memory-table row is filled with nulls in place and handed
   * back to the results property through loadRow. Embedded pages simply empty mContent. Both kinds
   * then reset their attributes and set the class name to an empty string.
   */
  public void clear() {
    if (mIsTopLevel && mResultsProperty != null)
    {
      List currentRow = mResultsProperty.getmVL().mCurrentInMemoryRow;
      Collections.fill(currentRow, null);
      mResultsProperty.loadRow(currentRow);
    }
    else if (mContent != null && mContent.size() > 0)
    {
      mContent.clear();
    }
    initializeAttributes(false);
    setClassName("");
  }

  ClipboardProperty getPropertyAndSetValueIfAny(String aReference, char aDesiredMode, Object aValueToSetIfAny) {
    return getPropertyAndSetValueIfAny(false, aReference, aDesiredMode, aValueToSetIfAny);
  }

  /**
   * Rejects null or empty references before the full lookup. The atomic name, the parsed reference
   * and the top property name are then computed inside the seven-argument overload.
   */
  ClipboardProperty getPropertyAndSetValueIfAny(boolean aIsAtomic, String aReference, char aDesiredMode, Object aValueToSetIfAny) {
    if ((aReference == null) || (aReference.length() == 0)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "getProperty(String, char)", "cannot be null or blank.  page: " + getReference());
    }
    return getPropertyAndSetValueIfAny(aIsAtomic, aReference, aDesiredMode, aValueToSetIfAny, null, null, null);
  }

  /**
   * Central lookup-or-create path. It resolves the reference to an existing virtual property, or
   * constructs one, optionally sets a value, and keeps the top-level memory table in sync.
   * addToMemoryTable starts true only for newly constructed properties. It is later raised for
   * shallow feature properties, for pxObjClass values that differ from the page class, and for
   * column writes that actually change the row.
   */
  ClipboardProperty getPropertyAndSetValueIfAny(boolean aIsAtomic, String aReference, char aDesiredMode, Object aValueToSetIfAny, String aAtomicNameIfAtomic, PropertyReferenceImpl pr, String topPropName) {
    VirtualClipboardPropertyImpl aProp = null;
    boolean addToMemoryTable = false;
    ClipboardProperty existingProp = null;

    // Callers may pass a precomputed atomic name or parsed reference. Only when both are null is
    // the reference parsed here: the atomic name is tried first, and a pooled
    // PropertyReferenceImpl is fetched only when the reference is not atomic.
    if (aAtomicNameIfAtomic == null && pr == null) {
      aAtomicNameIfAtomic = PropertyReferenceImpl.getNameIfAtomic(aReference);
      if (aAtomicNameIfAtomic == null) {
        pr = PropertyReferencePoolImpl.get(aReference);
      }
    }

    // For a path reference, the top name is the first element with a non-empty name, as computed
    // by getTopPropName. For an atomic reference it is the atomic name itself.
    if (topPropName == null)
    {
      topPropName = (aAtomicNameIfAtomic != null) ? aAtomicNameIfAtomic : getTopPropName(pr);
    }

    // Top-level pages decorate the results property's single frame before mContent is consulted,
    // so the lookup below sees the properties of the current row.
    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();

    if (aAtomicNameIfAtomic == null) {
      existingProp = getVirtualPropertyFromVirtualListPropertyElement(pr, false);
    } else {
      // The cast assumes mContent only holds VirtualClipboardPropertyImpl values, which
      // adoptVirtualProperty and the lookups here rely on.
      existingProp = (VirtualClipboardPropertyImpl) mContent.get(aAtomicNameIfAtomic);
    }
    // A missing property is constructed for this page, with the page's class name, the reference
    // and the desired mode, and is then flagged for the memory table.
    if (existingProp == null) {
      addToMemoryTable = true;
      existingProp = VirtualClipboardPropertyImpl.constructVirtualProperty(null, false, this, getClassName(), aReference, false, aDesiredMode);
    }

    // Only virtual properties are handled here, anything else is returned as it is
    if (existingProp instanceof VirtualClipboardPropertyImpl)
    {
      aProp = (VirtualClipboardPropertyImpl) existingProp;

      // A blank feature property reference is treated the same as a missing one
      if (aProp.getFeaturePropReference() != null && !"".equals(aProp.getFeaturePropReference()) && !addToMemoryTable)
      {
        // When a feature property is already attached, it takes over: the value is routed to it
        // and it is returned instead of the virtual property.
        if (aProp.getFeatureProp() != null) {
          return getFeaturePropertyAndSetValue(aProp, aReference, aAtomicNameIfAtomic, pr, aValueToSetIfAny);
        }
        else {
          // No feature property exists yet, so a writable ordinary property with the same name and
          // mode is created, parented to this page and attached. Because such a shallow property
          // is not otherwise stored, it is flagged for the memory table.
          ClipboardProperty featureProp = ClipboardPropertyFactory.acquire(this, aProp.getMode());
          ((ClipboardPropertyImpl)featureProp).setName(aProp.getName());
          ((ClipboardPropertyImpl)featureProp).setIsReadOnlyFlag(false);
          ((ClipboardPropertyImpl)featureProp).setParent(this);
          aProp.setFeatureProp(((ClipboardPropertyImpl) featureProp));
          // featurePropReference is not null but no feature prop created so it must be a shallow property, must add this property to memory table
          addToMemoryTable = true;
        }
      }

      // The value is applied in two stages. Scalars are set immediately below, while other modes
      // are set only at the end, after their column bookkeeping.
      if (aValueToSetIfAny != null)
      {
        // A pxObjClass value that differs from the page class has to go to the memory table
        if ("pxObjClass".equalsIgnoreCase(topPropName) && !(aValueToSetIfAny.equals(getClassName())))
          addToMemoryTable = true;

        // Scalars are set before the memory-table work, so the string value copied into a new or
        // existing column below is already the new one.
        if(aProp.getMode() == 's')
          aProp.setValue(aValueToSetIfAny, Boolean.valueOf(false), false, false, addToMemoryTable);

      }

      // pxObjClass properties that are not bound for the memory table return here.
      // isInstanceClassProperty also fills an empty value with the page class name.
      if (!addToMemoryTable && isInstanceClassProperty(aProp, aReference)) {
        return aProp;
      }
      // A pyObjClass reference returns the virtual property without any memory-table update.
      if (aReference.equals("pyObjClass")) return aProp;

      // Properties of the top level page and new properties are tracked in the memory table
      if ((mIsTopLevel || addToMemoryTable) && topPropName != null && mResultsProperty != null)
      {
        // The VL of the results property holds the column container, the current in-memory row and
        // the map of original top-level embedded properties used below.
        ClipboardPropertyBase.VL vl = mResultsProperty.getmVL();
        // Check if its an embedded property from top level.
        if (aProp.getMode() != 's' || vl.mOriginalTopLevelEmbededPopertyMap.containsKey(topPropName) && addToMemoryTable)
        {
          // Any non-scalar property is handled through the column of its top-level property. So is
          // a new scalar whose top name is a recorded embedded top-level property. The column then
          // holds the top-level property object itself rather than a string.
          addToMemoryTable = true;
          VirtualClipboardPropertyImpl newtopLevelProp = getVirtualPropertyIfPresent(topPropName);
          if (newtopLevelProp != null)
          {
            // A new column is appended. The list is marked as not virtual on deserialization, the
            // VL gets the column, and the property is stored in the row at position
            // getColumnCount(). Its column index is count - 1: for example, after growing to 3
            // columns it is written at position 3 and indexed 2. Column indices are zero-based,
            // while updateProperty positions are one-based.
            if (vl.mVirtualListContainer.addColumn(topPropName)) // FALSE: it already existed
            {
              vl.markListNonVLOnDeserialization();
              vl.addColumn(newtopLevelProp, vl.mVirtualListContainer.getColumnCount());
              if (vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow, vl.mVirtualListContainer.getColumnCount(), newtopLevelProp)) {
                // TRUE because we may need to serialize this on insert
                newtopLevelProp.setColumnIndex(vl.mVirtualListContainer.getColumnCount() - 1);
              }
            }
            else
            {
              // A property without an index takes the existing column's index. An index that is
              // still negative means the name has no column, and the row is left alone.
              if (newtopLevelProp.getColumnIndex() < 0) {
                newtopLevelProp.setColumnIndex(vl.mVirtualListContainer.getColumnIndex(topPropName));
              }
              if (newtopLevelProp.getColumnIndex() >= 0)
              {
                // The cell is written back only when the row holds a different object than this
                // property, which is compared by identity. That result also decides whether the
                // bookkeeping below runs.
                Object alreadyExisting = vl.mCurrentInMemoryRow.get(newtopLevelProp.getColumnIndex());
                addToMemoryTable = ((alreadyExisting != newtopLevelProp));
                if (addToMemoryTable) {
                  vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow, newtopLevelProp.getColumnIndex()+1, newtopLevelProp);
                }
              }
            }

            // Once the property is in the table, it is marked as an array column and a copy is
            // recorded in the original top-level map. The copy is taken from the existing template
            // when one is recorded, otherwise from the property itself. isOriginalTree is then
            // cleared, which removeOverride later checks.
            if (addToMemoryTable) {
              newtopLevelProp.setIsAnArrayColumnInMemoryTable(true);

              // Keep a copy of the top level property in the map of original top level properties
              VirtualClipboardPropertyImpl templateProp = vl.mOriginalTopLevelEmbededPopertyMap.get(topPropName);
              VirtualClipboardPropertyImpl copiedProp = (templateProp == null) ? newtopLevelProp.copyVirtual(null) : templateProp.copyVirtual(null);
              vl.mOriginalTopLevelEmbededPopertyMap.put(copiedProp.getName(), copiedProp);
              vl.isOriginalTree = false;
            }

          }
        }
        else // A scalar property that is kept as a column of the memory table
        {
          // Scalar columns store the string value rather than the property. The leading dot is
          // stripped first, so ".Name" and "Name" address the same column.
          if (addToMemoryTable && aProp.getMode() == 's') {
            if (aReference.startsWith(".")) aReference = aReference.substring(1);
            if (vl.mVirtualListContainer.addColumn(aReference)) {
              // When the VL has a mapping property, its page records the new column's property
              // name and this page's class name.
              if (vl.mMapping != null) {
                ClipboardProperty prop = vl.mMapping;
                ClipboardPage page = prop.getPageValue(-1);
                ((ClipboardPageImpl) page).putStringOverride("pyPropertyName", aReference, true, true, true, false, true);
                ((ClipboardPageImpl) page).putStringOverride("pyClassName", this.getClassName(), true, true, true, false, true);
              }
              vl.addColumn(aProp, vl.mVirtualListContainer.getColumnCount());
              if (vl.mVirtualListContainer.updateProperty(
                  vl.mCurrentInMemoryRow, vl.mVirtualListContainer.getColumnCount(), aProp.getStringValue(true))) {
                // TRUE because we may need to serialize this on insert
                aProp.setColumnIndex(vl.mVirtualListContainer.getColumnCount() - 1);
              }
              aProp.setIsAnArrayColumnInMemoryTable(true);
            }
            else
            {
              // For an existing column, the index is looked up by topPropName, which for an atomic
              // reference is the reference itself. The current string value then overwrites the
              // cell at index + 1.
              if (aProp.getColumnIndex() < 0) {
                aProp.setColumnIndex(vl.mVirtualListContainer.getColumnIndex(topPropName));
              }

              if (aProp.getColumnIndex() >= 0)
              {
                vl.mVirtualListContainer.updateProperty(
                    vl.mCurrentInMemoryRow, aProp.getColumnIndex() + 1, aProp.getStringValue(true));
              }
            }
          }
        }
      }
      // Feature properties receive the value and are returned in place of the virtual property.
      // Otherwise, non-scalar values are set here, after their column bookkeeping.
      if (aProp.getFeatureProp() != null) {
        return getFeaturePropertyAndSetValue(aProp, aReference, aAtomicNameIfAtomic, pr, aValueToSetIfAny);
      } else {
        if (aValueToSetIfAny != null && aProp.getMode() != 's')
        {
          aProp.setValue(aValueToSetIfAny, Boolean.valueOf(false), false, false, addToMemoryTable);
        }
      }
    }
    else
    {
      // Results that are not virtual properties are returned untouched, and aValueToSetIfAny is
      // not applied to them.
      return existingProp;
    }
    return aProp;
  }

  /*
   * Tells if it is an instance class property or not e.g. pxObjClass
   */
  private boolean isInstanceClassProperty(VirtualClipboardPropertyImpl aProp, String aReference) {
    if (aReference.equals("pxObjClass"))
    {
      // A null or empty class value is replaced with getClassName(), which may itself be empty.
      // Every pxObjClass lookup that passes through here therefore returns a filled value whenever
      // the page knows its class.
      if ("".equalsIgnoreCase(aProp.getStringValue()) || aProp.getStringValue() == null)
      {
        aProp.setVirtualValue(this.getClassName());
      }
      return true;
    }
    return false;
  }

  /**
   * For path references, the reference is resolved again with creation enabled, so missing
   * intermediate properties are built. For atomic names, the attached feature property is used. A
   * given value is applied to whichever property results, using the property overload when the
   * value is itself a property. The result may be null.
   */
  private ClipboardProperty getFeaturePropertyAndSetValue(VirtualClipboardPropertyImpl aProp, String aReference, String aAtomicNameIfAtomic, PropertyReferenceImpl pr, Object aValueToSet) {
    ClipboardProperty prop = null;
    if (aAtomicNameIfAtomic == null)
    {
      pr = PropertyReferencePoolImpl.get(aReference);
      prop = getVirtualPropertyFromVirtualListPropertyElement(pr, true);
    }
    else
    {
      prop = aProp.getFeatureProp();
    }
    
    // Set value to this as well
    if (aValueToSet != null)
    {
      if (prop != null)
      {
        if (aValueToSet instanceof ClipboardProperty) {
          prop.setValue(((ClipboardProperty) aValueToSet));
        }
        else {
          prop.setValue(aValueToSet);
        }
      }
    }
    return prop;
  }

  /**
   * Example: elements named "", "Order" and "Line" give "Order". If every element name is empty,
   * the last empty name is returned, and a reference with no elements gives null.
   */
  static String getTopPropName(PropertyReferenceImpl pr) {
    // Name of the first element that has a non-empty name
    String topPropName = null;
    for (int i = 0; i < pr.size(); i++)
    {
      topPropName = pr.getElement(i).getName();
      if (topPropName.length() > 0) break;
    }
    return topPropName;
  }

  /**
   * Prefixes a dot when one is missing, so "Name" is set as ".Name", and always writes in scalar
   * mode 's'. The full lookup-or-create path runs, so a missing property is created and its column
   * added on a top-level page.
   */
  public void putString(String aReference, String aValue) {
    boolean startsWithDot = aReference != null && aReference.startsWith(".");
    if (!startsWithDot)
    {
      aReference = StringUtils.concat(0, ".", aReference);
    }
    getPropertyAndSetValueIfAny(aReference, 's', aValue);

  }

  /**
   * Returns null instead of throwing when a path resolves to something that is not a virtual
   * property. Atomic names are read straight from mContent, without decorating the frame.
   */
  public VirtualClipboardPropertyImpl getVirtualPropertyIfPresent(String aName) {
    String name = PropertyReferenceImpl.getNameIfAtomic(aName);
    if (name == null)
    {
      PropertyReference.I pr = PropertyReferencePoolImpl.get(aName);
      ClipboardProperty result = pr.getIfPresent(this);
      if (!(result instanceof VirtualClipboardPropertyImpl)) return null;
      return (VirtualClipboardPropertyImpl) result;
    }
    return (VirtualClipboardPropertyImpl) mContent.get(name);
  }

  /**
   * With aCreateMissingProp set, the reference's get may create missing properties; otherwise
   * getIfPresent is used. A list-element wrapper result is unwrapped, so callers receive the
   * wrapped property rather than the wrapper.
   */
  private ClipboardProperty getVirtualPropertyFromVirtualListPropertyElement(PropertyReference.I pr, boolean aCreateMissingProp) {
    ClipboardProperty result;
    if (aCreateMissingProp)
    {
      result = pr.get(this);
    }
    else
    {
      result = pr.getIfPresent(this);
    }
    if (result instanceof VirtualListPropertyElementWrapper)
    {
      result = ((VirtualListPropertyElementWrapper)result).getClipboardPropertyImpl(null, null);
    }
    return result;
  }

  public void expandAll() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void expandAll(boolean aExpandAllLevels) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * Never creates a property along the normal path. The exception is an absent atomic name that is
   * an association property while auto-populate is on: it is then fetched through getProperty,
   * which can create it.
   */
  public ClipboardProperty getIfPresent(String aReference) {
    return getIfPresent(aReference, false, false);
  }

  public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
    return getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup, null, null);
  }

  /**
   * When the caller marks the reference as atomic, the reference serves as its own name and no
   * parsing takes place.
   */
  public ClipboardProperty getIfPresent(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
    return getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup, (aIsAtomicReference) ? aReference : null, null);
  }

  private ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, String aAtomicNameIfAtomic, PropertyReferenceImpl pr) {
    ClipboardProperty prop = null;
    if (aAtomicNameIfAtomic == null && pr == null)
    {
      aAtomicNameIfAtomic = PropertyReferenceImpl.getNameIfAtomic(aReference);
      if (aAtomicNameIfAtomic == null)
      {
        pr = PropertyReferencePoolImpl.get(aReference);
      }
    }

    // Path references are resolved through the pooled reference, and atomic names through
    // mContent, preferring any feature property.
    prop = getVirtualPropertyFromVirtualListPropertyElement(aReference, aAtomicNameIfAtomic, pr);

    // If its an atomic reference and prop not found, can go ahead and check if its a feature prop or not
    if (prop == null && aAtomicNameIfAtomic != null){
      prop = getFeatureProperty(aReference);
    }
    return prop;
  }

  /**
   * Null or empty names give null. For an atomic name found on a top-level page, the frame is
   * decorated and the entry is read again; a pxObjClass entry returns the virtual property itself.
   * Otherwise an attached feature property wins, then a non-empty feature reference triggers a
   * lookup by name, and failing both the virtual property is returned.
   */
  private ClipboardProperty getVirtualPropertyFromVirtualListPropertyElement(String aName, String atomicNameIfAtomic, PropertyReferenceImpl pr)
  {
    if (aName != null && aName.length() > 0)
    {
      if (atomicNameIfAtomic == null) {
        ClipboardProperty result = pr.getIfPresent(this);
        if (result instanceof VirtualListPropertyElementWrapper) {
          result = ((VirtualListPropertyElementWrapper)result).getClipboardPropertyImpl(null, null);
        }
        return result;
      }
      else {
        VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl) mContent.get(atomicNameIfAtomic);
        if (prop != null)
        {
          if (mIsTopLevel)
          {
            mResultsProperty.decorateSingleFrame();
            prop = (VirtualClipboardPropertyImpl) mContent.get(atomicNameIfAtomic);
            if (isInstanceClassProperty(prop, atomicNameIfAtomic)) {
              return prop;
            }
          }
          // Prefer the feature property if one has been set
          ClipboardProperty featureProperty = prop.getFeatureProp();
          if (featureProperty != null) {
              return featureProperty;
          }
          // Else look the feature property up by its name
          if(prop.getFeaturePropReference() != null && !"".equals(prop.getFeaturePropReference())){
            return getFeatureProperty(atomicNameIfAtomic);
          }
        }
        return prop;
      }
    }
    return null;
  }

  /**
   * Returns a property only when the global auto-populate setting is on and the reference names an
   * association property. It is then fetched, and possibly created, through getProperty; otherwise
   * the result is null.
   */
  public ClipboardProperty getFeatureProperty(String aReference) {
    if (ClipboardSettings.gEnableAutoPopulate && isAssocProperty(aReference)) {
      return getProperty(aReference);
    }
    return null;
  }

  /**
   * All string getters end in getValue with the STRING default type. The IfPresent forms never
   * create the property, while the plain forms may.
   */
  public String getStringIfPresent(String aReference) {

    return getString(aReference, false, true);
  }

  public String getStringIfPresent(String aReference, boolean avoidAutoChain) {
    return getString(aReference, avoidAutoChain, true);
  }

  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference) {
    return getString(aIsSimpleReference, aReference, aAvoidAutoChain, true);
  }

  public String getString(String aReference) {
    return getString(aReference, false);
  }

  public String getString(String aReference, boolean avoidAutoChain) {
    return getString(aReference, avoidAutoChain, false);
  }

  public String getString(PegaAPI aPega, String aReference) {
    return getString(aReference);
  }

  private String getString(String aReference, boolean avoidAutoChain, boolean aIfPresent) {
    return getString(false, aReference, avoidAutoChain, aIfPresent);
  }

  public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain) {
    return getString(aIsSimpleReference, aReference, aAvoidAutoChain, false);
  }

  private String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain, boolean aIfPresent)
  {
    return (String) getValue(aIsSimpleReference, aReference, aAvoidAutoChain, aIfPresent, ClipboardObject.DefaultValueForType.STRING);
  }

  /**
   * Top-level pages first read the current memory-table row directly, unless the top name is a
   * recorded embedded top-level property. If that gives a blank, the property is looked up
   * (IfPresent) or created, auto-chained at most once when allowed, and its native value in the
   * target type is returned. Null or empty references throw InvalidParameterException.
   */
  private Object getValue(boolean aIsSimpleReference, String aReference, boolean avoidAutoChain, boolean aIfPresent, ClipboardObject.DefaultValueForType aTargetType)
  {
    if ((aReference == null) || (aReference.length() == 0)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "getString(String, char)", "cannot be null or blank.  page: " + getReference());
    }

    ClipboardProperty prop = null;
    Object data = null;
    // A reference marked simple is taken as the atomic name. topPropName and pr are computed only
    // for path references and stay null for atomic ones.
    String atomicName = (aIsSimpleReference) ? aReference : PropertyReferenceImpl.getNameIfAtomic(aReference);
    String topPropName = null;
    PropertyReferenceImpl pr = null;
    if (atomicName == null) {
      pr = PropertyReferencePoolImpl.get(aReference);
      topPropName = getTopPropName(pr);
    }

    if (mIsTopLevel)
    {
      ClipboardPropertyBase.VL vl = mResultsProperty.getmVL();
      // Embedded top level properties are not read from the memory table directly
      if (!vl.mOriginalTopLevelEmbededPopertyMap.containsKey(topPropName))
      {
        data = getDataFromMemoryTableDirect(aReference, atomicName, topPropName, pr, vl, avoidAutoChain, aTargetType);
      }
    }
    // Blank means null or the very default object of the target type, compared by identity. An
    // equal but distinct value therefore counts as real data and is returned as is.
    if (isBlank(data, aTargetType))
    {
      if (aIfPresent)
      {
        prop = getIfPresent(aReference, avoidAutoChain, true, atomicName, pr);
      }
      else
      {
        prop = getPropertyAndSetValueIfAny(aIsSimpleReference, aReference, 's', null, atomicName, pr, topPropName);
      }
      if (prop != null)
      {
        // Auto-chaining runs here at most once. A non-null result is stored on the property as its
        // virtual value, and the flag is then set so getNativeValue does not chain again.
        if (prop instanceof VirtualClipboardPropertyImpl && !avoidAutoChain)
        {
          data = VirtualClipboardPropertyImpl.autoChain(mName, (VirtualClipboardPropertyImpl) prop, (VirtualClipboardPageImpl) prop.getParentPage(), atomicName, pr, topPropName, null);
          avoidAutoChain = true; // Since we are already running autochain here
          if (data != null)
          {
            ((VirtualClipboardPropertyImpl) prop).setVirtualValue(data);
          }
        }
        data = ((ClipboardPropertyAPI) prop).getNativeValue(avoidAutoChain, aTargetType);
      }
    }
    return data;
  }

  private boolean isBlank(Object data, ClipboardObject.DefaultValueForType aDefault) {
    return (data == null || data == aDefault.getDefaultValue());
  }

  /**
   * The reference is looked up as a column name with any leading dot removed, so ".Status" reads
   * column Status. A missing column or a null row gives null. Cells that are not property objects
   * are auto-chained unless that is disabled, and the raw cell is then converted by
   * getOrCacheNativeData.
   */
  private Object getDataFromMemoryTableDirect(String aReference, String aAtomicName, String topPropName, PropertyReferenceImpl pr, ClipboardPropertyBase.VL vl, boolean avoidAutochain, ClipboardObject.DefaultValueForType aTargetType)
  {
    String memoryTableStringColumn = aReference;
    Object data = null;
    if (memoryTableStringColumn.startsWith(".")){
        memoryTableStringColumn = memoryTableStringColumn.substring(1);
    }
    int index = vl.mVirtualListContainer.getColumnIndex(memoryTableStringColumn);
    if (index >= 0)
    {
      if (vl.mCurrentInMemoryRow != null) {
        // A row shorter than the column index leaves data null rather than throwing.
        if (vl.mCurrentInMemoryRow.size() > index) data = vl.mCurrentInMemoryRow.get(index);

        if (!avoidAutochain && !(data instanceof ClipboardPropertyAPI))
        {
          String autoChainedValue = VirtualClipboardPropertyImpl.autoChain(memoryTableStringColumn, null, this, aAtomicName, pr, topPropName, data);
          if (autoChainedValue != null) data = autoChainedValue;
        }
      }
    }

    return getOrCacheNativeData(aReference, vl, aTargetType, data, index);

  }

  /**
   * A cell holds either a plain string or a NativeDataHolder pairing the string with a converted
   * value. A cached value is reused only when it is compatible with the requested type. Otherwise
   * the string is converted by PRStringFormat using this page's type for the reference.
   */
  private Object getOrCacheNativeData(String aReference, ClipboardPropertyBase.VL vl, ClipboardObject.DefaultValueForType aTargetType, Object data, int index) {
    if (data == null) return data;
    Object nativeData = null;
    String stringValue = null;
    char targetRetType = aTargetType.getType();
    if (data instanceof NativeDataHolder) {
      nativeData = ((NativeDataHolder)data).getNativeValue();
      if (!ClipboardUtilitiesImpl.isNativeTypeCompatible(targetRetType, nativeData)) {
        //The current in-memory value incompatible with the request type, re-convert the string type.
        nativeData = null;
      }
      stringValue = ((NativeDataHolder)data).getStringValue();
    } else {
      stringValue = (String) data;
    }

    // For types that support native caching, the fresh conversion is written back into the row at
    // index + 1 as a holder, so the next read of the same type skips conversion. Other types are
    // converted on every read.
    if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(targetRetType)) {
      if (nativeData == null) {
        nativeData = PRStringFormat.pegaToAny(this.getType(aReference), stringValue, null, targetRetType);
        vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow, index + 1,
            new NativeDataHolder(stringValue, nativeData));
      }
    } else {
      nativeData = PRStringFormat.pegaToAny(this.getType(aReference), stringValue, null, targetRetType);
    }
    return nativeData;
  }

  public String getAttribute(String aReference) {
    if (aReference == null) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "getAttribute(String)", "cannot be null.  page: " + getReference());
    }

    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    String attr = null;
    String leafClassName = null;
    String defaultAttr = "";

    // Look for the attribute in the property
    if (propName != null)
    {
      if (attr == null)
      {
        VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl) mContent.get(propName);
        if (prop != null)
        {
          attr = prop.getAttribute();
        }
      }
    }
    else
    {
      ClipboardPropertyAPI cProp = (ClipboardPropertyAPI) getIfPresent(aReference);
      if (cProp != null) {
        attr = cProp.getAttribute();

      }
      defaultAttr = "@Z:?*N:";
    }

    // Get leaf class
    if (attr == null)
    {
      leafClassName = getClassName();
    }

    // Otherwise look the attribute up in the dictionary
    if (attr == null && leafClassName != null)
    {
      // getDictionary returns null when dictionary lookup is turned off for this page, and the
      // dictionary step is then skipped.
      EngineDictionary.I dict = getDictionary();
      ImmutablePropertyInfo propInfo = null;
      if (dict != null)
      {
        propInfo = dict.getPropertyInfo(leafClassName, aReference);
      }
      if (propInfo != null)
      {
        String entryCode = propInfo.getEntryCode();
        StringBuilder buff = StringBuilderFactory.acquire(8);
        buff.append("@Z:").append(entryCode).append(":");
        attr = StringBuilderFactory.exchangeForString(buff);
      }
    }
    return (attr == null) ? defaultAttr : attr;
  }

  /**
   * Atomic names report the virtual property's size, or 0 when the property is absent or reports a
   * negative size. Path references are not supported and throw UnsupportedOperationException.
   */
  public int size(String aReference)
  {
    if (aReference == null) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "size(String)", "cannot be null.  page: " + getReference());
    }

    String propName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    int size = -1;

    // Look for the size in the property
    if (propName != null)
    {
      if (size < 0)
      {
        VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl) mContent.get(propName);
        if (prop != null)
        {
          size = prop.size();
        }
      }

      return (size < 0) ? 0 : size;
    }
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * Uses 'J' as the desired mode, so a missing property is constructed in that mode before its
   * object value is read.
   */
  public Object getObject(String aReference) {
    return getProperty(aReference, 'J').getObjectValue();
  }

  /**
   * Uses 'S' as the desired mode, so a missing property is constructed as a single page before its
   * page value is read.
   */
  public ClipboardPage getPage(String aReference) {
    return getProperty(aReference, 'S').getPageValue();
  }

  /**
   * Writes of plain objects are refused as read-only, whatever the reference.
   */
  public void putObject(String aReference, Object aValue) {
    throw new ReadOnlyException(aReference, "ClipboardPage", "putObject");
  }


  private void putCopy(ClipboardPropertyBase aSourceProp, boolean aAvoidChangeTracking, ClipboardPageBase aTopLevelDestinationPage) {
    throw new ReadOnlyException(aSourceProp.getName(), "ClipboardPage", "putCopy");
  }

  /**
   * Delegates with change tracking on and protections not overridden. The result is null in every
   * case, never the removed property.
   */
  public Object remove(Object aReference) {
    if (!(aReference instanceof String)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "remove(Object)", "must be a String.  page: " + getReference());
    }
    return removeOverride((String) aReference, false, true, false);
  }

  /**
   * Removes by reference and returns null. Atomic scalars are cleared in place when they have a
   * memory-table column, and dropped from mContent otherwise. Non-scalar atomic properties clear
   * the scalar columns beneath them. Path references are removed through the pooled reference.
   */
  public Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
    if (aReference == null || aReference.length()==0) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "remove(String, boolean, boolean, boolean)", "cannot be empty or null.  page: " + this.getReference());
    }

    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();

    if (PropertyReferenceImpl.isAtomicName(aReference))
    {
      // Trailing spaces are trimmed, so "Name " removes the property called Name.
      aReference = PropertyReferenceImpl.trimTrailingSpaces(aReference);
      VirtualClipboardPropertyImpl prop = getVirtualPropertyIfPresent(aReference);
      if (prop == null)
      {
        return null;
      }
      if (prop.isScalar())
      {
        // The column must survive for other rows, so the property's value is nulled and written
        // back through its parent page rather than removed.
        if (prop.isAnArrayColumnInMemoryTable()) {
          // The property being removed has a column in the memory table: set its value there to null
          prop.setVirtualValue(null);

          VirtualClipboardPageImpl parentPage = (VirtualClipboardPageImpl)prop.getParentPage();
          parentPage.updateInMemoryTable(prop);

        }
        else
        {
          // Not in the memory table, just drop it from this page
          mContent.remove(aReference);
          prop.setParent(null);
        }
      }
      else {
        // Walks the columns of the current class page. Column i of that list corresponds to
        // container column i + 1, and names without a leading dot are given one so they compare as
        // references.
        ClipboardPropertyBase.VL vl = getResultsProperty().getmVL();
        VirtualClipboardPageImpl parentPage = (VirtualClipboardPageImpl) vl.mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue();
        String propReference = prop.getReference(parentPage);
        PropertyReferenceImpl pr = PropertyReferencePoolImpl.get(propReference);
        String topPropRef = getTopPropName(pr);
        for (int i = 0; i < vl.mVirtualCurrentClassPage.mColumns.size(); i++) {
          VirtualClipboardPropertyImpl vpi = vl.mVirtualCurrentClassPage.mColumns.get(i);
          String fullReference = vl.mVirtualListContainer.getColumnName(i + 1);
          if (fullReference.length() > 0 && fullReference.indexOf('.') != 0) {
            fullReference = StringUtils.concat(0, ".", fullReference);
          }
          PropertyReference.I propRef = PropertyReferencePoolImpl.get(fullReference);
          // A scalar column whose reference has the removed reference as a prefix and is at least
          // as long is nulled in the current row. A column named exactly the removed top property
          // detaches it from this page.
          if (propRef.size() >= pr.size() && propRef.startsWith(pr) && vpi.isScalar()) {
            // Scalar column below the removed property: clear it in the memory table
            vpi.setVirtualValue(null);
            VirtualClipboardPageImpl vParentPage = (VirtualClipboardPageImpl) prop.getParentPage();
            vParentPage.updateInMemoryTable((VirtualClipboardPropertyImpl) vpi);
          } else if (topPropRef.equals(fullReference.substring(1))) {

              mContent.remove(aReference);
              prop.setParent(null);
          }
        }

        // Once the tree has been changed and the property occupies a column, it is also detached,
        // and its cell at index + 1 is cleared.
        if (!vl.isOriginalTree && prop.isAnArrayColumnInMemoryTable()) {
          mContent.remove(aReference);
          prop.setParent(null);
          vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow, prop.getColumnIndex() + 1, null);
        }
      }
    }
    else
    {
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.remove(this);
    }
    return null;
  }

  /**
   * Always passes true for bypass-read-only, so messages can be added even though every virtual
   * page is constructed read-only.
   */
  boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, boolean aBypassReadOnly, String aPzInsKey) {
    return super.addMessage(aSourceID, aMsgDescr, aPropName, true, aPzInsKey);
  }

  /**
   * Top-level messages live in the current memory-table row, read with slot argument 1 from the
   * container. Embedded pages use mMessage.
   */
  List getMessages() {
    if (mIsTopLevel)
    {
      ClipboardPropertyBase.VL vl = mResultsProperty.getmVL();
      return vl.mVirtualListContainer.getMessages(vl.mCurrentInMemoryRow, 1);
    }
    else
    {
      return mMessage;
    }
  }

  /**
   * The top-level branch casts the list to LinkedList, so any other List type throws
   * ClassCastException there. Passing null clears the row's messages.
   */
  void setMessages(List aMessages) {
    if (mIsTopLevel)
    {
      ClipboardPropertyBase.VL vl = mResultsProperty.getmVL();
      vl.mVirtualListContainer.setMessages(vl.mCurrentInMemoryRow, (LinkedList) aMessages, 1);
    }
    else
    {
      mMessage = aMessages;
    }
  }

  public void addToMessageList(String aSourceId, String aMsgDescr) {
    super.addToMessageList(aSourceId, aMsgDescr);
  }

  public boolean addMessages(ClipboardPage aSourcePage) {
    return super.addMessages( aSourcePage);
  }

  public boolean clearMessage(String aSourceId) {
    return super.clearMessage(aSourceId);
  }

  public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
    return super.clearMessage( aSourceIdMustStart, aSourceIdDoesntStart);
  }

  protected Map getMessagesMap(ClipboardPage aInitialPage, boolean aReturnEntryHandles, boolean aSeparatePageMessages) {
    return super.getMessagesMap( aInitialPage, aReturnEntryHandles, aSeparatePageMessages);
  }

  /**
   * Stream serialization is not offered, and isSerializableByDirectStream reports false to match.
   */
  public byte[] getStreamForm()
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public byte[] getStreamForm(char aVersion, boolean aSortProperties) throws InvalidStreamError
  {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }
  public boolean isSerializableByDirectStream() {
    return false;
  }

  /**
   * Always returns false without recording anything.
   */
  public boolean addMessage(String aMsgDescr, String aReference) {
    return false;
  }

  /**
   * Clears the page's own messages first, then lets any active property stream clear its messages.
   * Next, it clears the messages of each property currently in mContent and marks the page valid.
   * Stream errors become a PRRuntimeException that names the page.
   */
  public void clearMessages()
  {
    setMessages(null);
    if (mActivePropertyStream != null)
    {
      try
      {
        if (!mActivePropertyStream.clearMessages(false))
        {
          expandAll();
        }
      }
      catch (InvalidStreamError e)
      {
        throw new PRRuntimeException("invalid stream error while trying to expand page \"" + getReference() + "\": " + e.getMessage());
      }
    }
    if (mContent != null  && mContent.size() > 0)
    {
      Iterator it = mContent.values().iterator();
      while (it.hasNext())
      {
        ClipboardProperty prop = (ClipboardProperty) it.next();
        prop.clearMessages();
      }
    }
    setValid(true);
  }

  /**
   * Messages are String arrays, and entries whose first element is null are removed. The scan runs
   * over a pooled array snapshot, so the list can be modified during the loop, and null slots in
   * the snapshot are skipped. When nothing remains, the list is set to null, which on a top-level
   * page clears the row's slot.
   */
  public void clearPageMessages(boolean aClearEmbeddedPageMessages)
  {
    List messages = getMessages();
    if (messages != null)
    {
      Object[] array = ObjectArrayFactory.acquire(messages.size());
      try
      {
        messages.toArray(array);
        // remove entry handle messages
        for (int i = 0; i < array.length; i++)
        {
          String[] currentDescr = (String[]) array[i];
          if (currentDescr != null && currentDescr[0] == null)
          {
            messages.remove(currentDescr);
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(array);
      }
      if (messages.size() == 0)
      {
        setMessages(null);
      }
    }
    setPageMessagesInChildPagesFlag(false);
  }


  /**
   * A top-level page first reads the pxObjClass cell of the current row without auto-chaining.
   * Failing that, it uses mObjectClass, filled from the current class page's class or else from
   * the parent page's pyObjClass. Any page finally falls back to a non-auto-chained read of its
   * own pxObjClass, which is cached unless it starts with "-". The result is "" rather than null.
   */
  public String getClassName()
  {
    String className = null;
    if(mIsTopLevel)
    {
      ClipboardPropertyBase.VL vl = mResultsProperty.getmVL();
      className = (String) getDataFromMemoryTableDirect("pxObjClass", "pxObjClass", null, null, vl, true, ClipboardObject.DefaultValueForType.STRING);
      if (className == null || className.length() == 0) {
        if (mObjectClass == null || "".equals(mObjectClass))
        {
          mObjectClass = (vl.mVirtualCurrentClassPage != null)? vl.mVirtualCurrentClassPage.mVirtualPageClass : null;
        }
        className = mObjectClass;
      }
      if (className == null || className.equals("")) {
        if (mObjectClass == null || "".equals(mObjectClass)) {
          ClipboardPage parentPage = getParentPage();
          if (parentPage != null) {
            mObjectClass = parentPage.getString("pyObjClass");
          }
        }
        className = mObjectClass;
      }
    }
    if (className == null || className.equals(""))
    {
      if (mObjectClass == null || "".equals(mObjectClass))
      {
        // Auto-chaining is avoided while reading the class from the page content
        String classNameFrommContent = getStringIfPresent("pxObjClass", true);
        if (classNameFrommContent != null && !classNameFrommContent.startsWith("-"))
          mObjectClass = classNameFrommContent;
      }

      className = mObjectClass;
    }

    return (className == null) ? "" : className;
  }

  /**
   * Messages are not reported per property on this page, so this always returns an empty string;
   * hasMessages(String) likewise always returns false.
   */
  public String getMessages(String aReference)
  {
    return "";
  }

  public int getMessageCountAll() {

    return super.getMessageCountAll();
  }

  public String getRawMessages() {

    return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
  }

  public boolean hasMessages() {

    return super.hasMessages();
  }

  public boolean hasMessages(boolean aConsiderPropMessages) {

    return super.hasMessages( aConsiderPropMessages);
  }

  public boolean hasMessages(String aReference) {
    boolean hasMessages = false;
    return hasMessages;
  }

  public void clearMessages(String aReference)
  {
  }

  public void clearValue(String aReference) {
    throw new ReadOnlyException(aReference, "ClipboardPage", "clearValue");
  }

  public byte[] getOriginalStream() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public StorageStream getOriginalPropertyStream() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * No property stream backs this page, so null is returned.
   */
  public StorageStream getPropertyStream() {
    return null;
  }

  /**
   * A page with a parent property is named by that property's reference. Otherwise it uses its own
   * name, or "" when unnamed.
   */
  public String getReference() {
    ClipboardProperty parent = getParentProperty();
    if (parent != null)
    {
      // embedded page
      return parent.getReference();
    }
    else
      return getName();
  }

  /**
   * Reports embedded for every instance, including top-level pages.
   */
  public boolean isEmbedded() {
    return true;
  }

  /**
   * Group status comes from the parent. A list-element parent means not a group, while a virtual
   * property parent answers for itself; any other parent, or none, gives false.
   */
  public boolean isGroup()
  {
    ClipboardObject parent = getParent();
    if (parent != null) {
      if (parent instanceof VirtualListPropertyElement) {
        return false;
      } else if (parent instanceof VirtualClipboardPropertyImpl) {
        VirtualClipboardPropertyImpl propParent =
          (VirtualClipboardPropertyImpl) parent;
        return propParent.isGroup();
      }
    }
    return false;
  }

  public boolean isObjectGroup() {
    return false;
  }

  /**
   * A parent virtual property in mode 'G' marks this page as part of a page group; isStringGroup
   * below checks for mode 'g' the same way.
   */
  public boolean isPageGroup() {
    ClipboardObject parent = getParent();
    if (parent != null) {
      if (parent instanceof VirtualListPropertyElement) {
        return false;
      } else if (parent instanceof VirtualClipboardPropertyImpl) {
        VirtualClipboardPropertyImpl propParent =
          (VirtualClipboardPropertyImpl) parent;
        return (propParent.checkMode() == 'G');
      }
    }
    return false;
  }

  public boolean isStringGroup() {
    ClipboardObject parent = getParent();
    if (parent != null) {
      if (parent instanceof VirtualListPropertyElement) {
        return false;
      }
      else if (parent instanceof VirtualClipboardPropertyImpl) {
        VirtualClipboardPropertyImpl propParent =
          (VirtualClipboardPropertyImpl) parent;
        return (propParent.checkMode() == 'g');
      }
    }
    return false;
  }

  /**
   * The argument is ignored and true is returned, so the read-only flag set by the constructor
   * stays in place.
   */
  public boolean setIsReadOnly(boolean aValue) {
    return true;
  }

  public boolean isReadOnly() {
    return isReadOnlyFlag();
  }

  /**
   * Returns a PropertySet over a copied set of the current names, so later changes to mContent do
   * not show through it.
   */
  public Set keySet() {

    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();

    Set keySet = new HashSet(mContent.keySet());
    return new PropertySet(this, keySet, false);
  }

  public Collection values() {
    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();
    return virtualValues();
  }

  public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage) {

    return values();
  }

  protected Collection copyValues() {

    return values();
  }

  /**
   * Wraps a copied set of the current properties in a PropertySet. Unlike values(), it does not
   * decorate the frame first.
   */
  public Collection virtualValues() {
    Set values = new HashSet(mContent.values());
    return new PropertySet(this, values, true);
  }

  public Set entrySet() {
    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();
    Set entrySet = new HashSet(mContent.entrySet());
    return new PropertySet(this, entrySet, true);
  }

  /**
   * Uses the bridge cached by an earlier lookup; otherwise it resolves the current class name,
   * which may fill the bridge.
   */
  public ClassInfo getClassInfo()
  {
    ClassInfo classInfo = null;
    if (mCacheBridge != null)
    {
      classInfo = mCacheBridge.getClassInfo();
    }
    else
    {
      String className = getClassName();
      if (!StringUtils.isBlank(className))
      {
        classInfo = getClassInfo(className);
      }
    }
    return classInfo;
  }

  /**
   * The bridge is cached only when there is no thread or the thread has a database, and only when
   * the class info is found and not undefined. The returned info comes from mCacheBridge, so a
   * failed lookup still returns info from an earlier successful one, and null when there was none.
   */
  ClassInfo getClassInfo(String aClassName)
  {
    String className = aClassName;
    if (className.length() > 0) {
      Dictionary dictImpl = getDictionary();
      if (dictImpl != null) {
        //
        // Do not store class info unless the database is open.
        //
        PRThread thread = getThread();
        if ((thread == null)||(thread.getDatabase()!=null)) {
          EngineClassInfo classInfo = (EngineClassInfo) dictImpl.getClassInfo(className);
          if (classInfo == null || !classInfo.isUndefined()) {
            //
            // Store class information in cacheObject, in order to support dictionary caching.
            //
            if(classInfo != null) {
              mCacheBridge= (CacheBridge) classInfo.getCacheBridge();
            }
          }
        }
      }
    }
    if(mCacheBridge == null) return null;
    return mCacheBridge.getClassInfo();
  }

  /**
   * Describes the page name (or <unnamed>), its class and its property count, then each property's
   * debug string in name order. The expanded and total counts are both the size of mContent.
   */
  public String toString()
  {
    if (mIsTopLevel)
      mResultsProperty.decorateSingleFrame();

    StringBuilder result = StringBuilderFactory.acquire(4096);

    result.append("page \"");
    if (mName == null || mName.length() == 0) {
      result.append("<unnamed>");
    }
    else {
      result.append(mName);
    }
    result.append("\" of class \"").append(this.getClassName()).append("\"");

    int unexpandedProps = 0;
    int expandedProps = mContent.size();
    int totalProps = expandedProps + unexpandedProps;
    result.append(", ").append(expandedProps).append("/").append(totalProps).append(" props expanded");
    result.append("\nexpanded properties:");

    // A Collator-ordered TreeMap sorts property names by locale rules rather than by raw character
    // codes.
    TreeMap tm = new TreeMap(Collator.getInstance());
    tm.putAll(mContent);

    if (tm.size() > 0) {
      Collection propertyCollection = tm.values();
      Iterator iterator = propertyCollection.iterator();
      while (iterator.hasNext()) {
        VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl)
          iterator.next();
        
        result.append("\n   -").append(prop.toStringDebug());
      }
    }

    String value = result.substring(0, result.length());
    StringBuilderFactory.release(result);
    return value;
  }

  /**
   * Always reports a modification, because this page holds no adopted stream to compare against.
   */
  public boolean
  modifiedSinceStreamAdoption() {
    return true;
  }

  /**
   * Example: 80 for the page itself, plus the map overhead, plus an entry overhead and the
   * property's own estimate for each non-null property. With two properties the total is 80 + map
   * + 2 × entry + both property estimates.
   */
  public int estimateDataSize()
  {
    MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();

    // Fixed estimate for the page object itself
    int totalSize = 80;

    if (mContent != null)
    {
      totalSize += estimator.getHashMapOverhead();

      // Calculate enteries in HashMap
      Iterator itr = mContent.values().iterator();
      while (itr.hasNext())
      {
        VirtualClipboardPropertyImpl cp = (VirtualClipboardPropertyImpl) itr.next();
        if (cp != null)
        {
          final int elementSize = estimator.getHashMapEntryOverhead() + cp.estimateDataSize();
          totalSize += elementSize;
        }
      }
    }
    return totalSize;
  }

  /**
   * Only the untracked form is supported, and it delegates to replace(ClipboardPage); tracked
   * replacement throws.
   */
  public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking)
  {
    if (aAvoidChangeTracking)
    {
      return replace(aSource);
    }
    else
    {
      throw new UnsupportedOperationException("Virtual Page Lists do not support replacing a page with change tracking");
    }
  }

  public String getStringIndirect(String aReference) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean rename(String aNewPageName) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean attachJavaObject(PRObjectWrapper aJavaObject) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public PRObjectWrapper getAttachedJavaObject() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public PRObjectWrapper getAttachedJavaObjectIfPresent() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing) {
    return null;
  }

  public void createJavaPageObject(PRThread aThread) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * A new ChangedPropertyListsImpl is returned on each call, rather than lists kept on the page.
   */
  public ChangedPropertyLists getChangeLists() {
    return new ChangedPropertyListsImpl();
  }

  /**
   * Virtual pages are never removed from the clipboard through this call, which returns false.
   */
  public boolean removeFromClipboard(boolean aOverrideReserved) {
    return false;
  }

  public boolean hasAttrProtected(String aReference)
  {
    return PropertyInfoBase.isAttributePresent(this.getAttribute(aReference), "@P");
  }

  /**
   * Unlike a plain Map get, this goes through getProperty and so may create the property when it
   * is missing.
   */
  public Object get(Object aReference) {
    if (!(aReference instanceof String)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "get(Object)", "must be a String.  page: " + this.getReference());
    }

    return getProperty((String) aReference);
  }

  /**
   * Retaining a subset is not applied to virtual pages; both forms return false without changes.
   */
  public boolean retainAll(Collection aRetainCollection, boolean aTracked) {
    return false;
  }

  public boolean retainAll(Collection aRetainCollection) {
    return false;
  }

  /**
   * Only the page directly under the results property may be replaced; any other page throws. Each
   * source property is written onto the current class page according to its mode: page values for
   * group and single-page modes, string values for scalars, and the property object otherwise.
   * Properties missing from the source are kept, not removed.
   */
  public boolean replace(ClipboardPage aSource)
  {
    ClipboardProperty parentProp = this.getParentProperty().getParentProperty();
    if (mResultsProperty != parentProp) {
      throw new UnsupportedOperationException("replace(ClipboardPage) in Virtual Page Lists is not supported for the embedded page, " + this.getReference());
    }

    ClipboardPropertyImpl parent = (ClipboardPropertyImpl)parentProp;
    ClipboardPropertyBase.VL mVL = parent.getmVL();
    VirtualClipboardPageImpl parentPage = (VirtualClipboardPageImpl) mVL.mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue();

    // Set every source value on the current page instead of removing it first
    Iterator<String> iter = aSource.keySet().iterator();
    while (iter.hasNext()) {
      String propName = iter.next();
      ClipboardPropertyAPI propVal = (ClipboardPropertyAPI)aSource.get(propName);
      switch (propVal.checkMode()) {
        case 'g':
        case 'G':
        case 'S':
            parentPage.getPropertyAndSetValueIfAny(propName, propVal.getMode(), propVal.getPageValue());
            break;
        case 's':
            parentPage.getPropertyAndSetValueIfAny(propName, propVal.getMode(), propVal.getStringValue());
            break;
        default:
            parentPage.getPropertyAndSetValueIfAny(propName, propVal.getMode(), propVal);
      }
    }
    // Open time and validity are taken from the source only after all values have been written.
    this.setDBOpenTime(((ClipboardPageAPI)aSource).getDBOpenTime());
    this.setValid(aSource.isValid());

    if (mIsTopLevel)
    {
      // The row's messages are cleared before copying, so a source without messages leaves none
      // behind. Source messages are stored as a new LinkedList rather than shared with the source.
      mVL.mVirtualListContainer.setMessages(mVL.mCurrentInMemoryRow, null, 1);
      if (((ClipboardPageAPI)aSource).hasMessages(false)) {
        List messages = null;
        if (aSource instanceof VirtualClipboardPageImplWrapper) {
          messages = ((VirtualClipboardPageImplWrapper)aSource).getPageValue().getMessages();
        }
        else {
          messages = ((ClipboardPageBase)aSource).getMessages();
        }
        if (messages != null)
          mVL.mVirtualListContainer.setMessages(mVL.mCurrentInMemoryRow, new LinkedList(messages), 1);
      }
    }
    return true;
  }

  public void prune() {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean rename(String aNewPageName, boolean aOverrideReserved) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public ClipboardProperty getProperty(String aReference, String aEntryCodes) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * The subscript is the parent property's name, and is available only when that property itself
   * sits on a page; otherwise WrongModeException is thrown.
   */
  public String getSubscript()
  {
    ClipboardObject parentProp = this.getParent();
    if (parentProp != null && parentProp instanceof ClipboardProperty)
    {
      ClipboardObject groupPage = parentProp.getParent();
      if (groupPage != null && groupPage instanceof ClipboardPage)
      {
        return ((ClipboardProperty) parentProp).getName();
      }
    }
    throw new WrongModeException("Page " + this.getReference() + " is not an element of a Page or Group.");
  }

  /**
   * Rejects names that are not valid identifiers before storing them.
   */
  public void setName(String aName) {
    if (!BasicReferenceImpl.isValidIdentifier(aName)) {
      throw new InvalidParameterException("aName", this.getClass().getName(), "setName(String)", "invalid page name: " + aName);
    }
    mName = aName;
  }

  /**
   * The copy's class name comes from getClassName(), so on a top-level page it reflects the
   * current row's pxObjClass.
   */
  protected ClipboardPageImpl copyWithoutProperties(boolean aReadOnlyCopy) {
    ClipboardPageImpl theCopy = super.copyWithoutProperties( aReadOnlyCopy);
    theCopy.setClassName(this.getClassName());
    return theCopy;
  }

  public boolean setUseDictionaryLookup(boolean aValue) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean useDictionaryLookup() {
    return true;
  }


  public void copyParameterValues(ParameterPage aParmPage) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * The mode is parsed by PropertyInfoBase from the attribute string that getAttribute resolves; '
   * ' is kept only if no attribute is found.
   */
  public char getMode(String aReference)
  {
    char mode = ' ';
    String attr = this.getAttribute(aReference);
    if (attr != null)
    {
      mode = PropertyInfoBase.getModeFromAttribute(attr);
    }
    return mode;
  }

  /**
   * The type is parsed from the same attribute string. getOrCacheNativeData passes it to
   * PRStringFormat to choose how a cell's string is converted.
   */
  public char getType(String aReference) {
    char type = '?';
    String attr = this.getAttribute(aReference);
    if (attr != null)
    {
      type = PropertyInfoBase.getTypeFromAttribute(attr);
    }
    return type;
  }

  public boolean isShortcut() {
    return true;
  }

  public void setIsShortcut(boolean aValue) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public Date getDBOpenTime() {
    return mDBOpenTime;
  }

  public String getName() {
    return (mName == null) ? "" : mName;
  }

  public void setDBOpenTime(Date aDBOpenTime) {
    mDBOpenTime = aDBOpenTime;
  }

  // Typed getters for the built-in types
  public boolean getBoolean(String aReference)
  {
    // Unboxing assumes getValue returns the boxed type matching the requested default type.
    // getValue throws rather than returning null, so there is no null to unbox.
    return  ((Boolean)getValue(aReference, ClipboardObject.DefaultValueForType.BOOLEAN)).booleanValue();
  }

  public BigDecimal getBigDecimal(String aReference)
  {
    return (BigDecimal)getValue(aReference, ClipboardObject.DefaultValueForType.BIGDECIMAL);
  }

  public int getInteger(String aReference)
  {
    return ((Integer)getValue(aReference, ClipboardObject.DefaultValueForType.INTEGER)).intValue();
  }

  public double getDouble(String aReference)
  {
    return ((Double)getValue(aReference, ClipboardObject.DefaultValueForType.DOUBLE)).doubleValue();
  }

  public Date getDate(String aReference)
  {
    return (Date)getValue(aReference, ClipboardObject.DefaultValueForType.DATE);
  }

  /**
   * Uses the creating lookup, not IfPresent. A null native value raises ReadOnlyException instead
   * of being returned. A null reference is rejected here, and an empty one by the inner getValue.
   */
  public Object getValue(String aReference, ClipboardObject.DefaultValueForType aTargetType)
  {
    if ((aReference == null)) {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "getDate(String)", "cannot be null.  page: " + this.getReference());
    }
    Object nativeValue = getValue(false, aReference, false, false, aTargetType);
    if (nativeValue == null)
    {
      throw new ReadOnlyException(aReference, this.getClassName(), "get");
    }
    return nativeValue;
  }


  public int getInteger(PegaAPI aPega, String aReference)
  {
    return getInteger(aReference);
  }

  public double getDouble(PegaAPI aPega, String aReference)
  {
    return getDouble(aReference);
  }

  public Date getDate(PegaAPI aPega, String aReference)
  {
    return getDate((aReference));
  }

  public boolean getBoolean(PegaAPI aPega, String aReference)
  {
    return getBoolean(aReference);
  }

  public BigDecimal getBigDecimal(PegaAPI aPega, String aReference)
  {
    return getBigDecimal(aReference);
  }

  // Below are some methods which are not allowed to be called in Virtual Page Lists case
  public RulesetContext getRulesetContext() throws DatabaseException {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public RulesetContext getRulesetContext(String aRulesetNameProperty, String aRulesetVersionProperty) throws DatabaseException {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }


  /**
   * Writes this page through WorkbenchXMLStream into a pooled 60000-character builder. On success
   * the builder is exchanged for the string and the local reference is cleared, so the finally
   * block releases it only when an exception skipped the exchange.
   */
  public String getXML() {
    return getXML((String)null);
  }

  public String getXML(String aReference) {
    StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
    try {
      Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
      new WorkbenchXMLStream(this, aReference, false, false, wTarget);
      String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);
      sbTarget = null;
      return sReturnValue;
    } catch (IOException ioEx) {
      oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception", ioEx);
      throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
     } finally {
        if (sbTarget != null)
        {
          StringBuilderFactory.release(sbTarget);
        }
     }
  }


  /**
   * Defaults to unsorted output without Java properties; the display flag only chooses whether
   * Java properties are serialized.
   */
  public String getXML(byte aXMLOption) {
    return getXML(aXMLOption, false, false);
  }

  public String getXML(byte aXMLOption, boolean aForDisplay) {
    return getXML(aXMLOption, false, aForDisplay, true);
  }

  public String getXML(byte aXMLOption,  boolean aSortProperties, boolean aSerializeJavaProperties)
  {
    return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true);
  }

  /**
   * Option 1 writes with CpaxXMLStream and option 42 with WorkbenchXMLStream; any other byte
   * throws InvalidParameterException. The outer finally resets the top-level page's in-XML flag
   * only while reference-information logging is at info level.
   */
  public String getXML(byte aXMLOption,  boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties)
  {
    try
    {
      StringBuilder sbTarget = StringBuilderFactory.acquire(60000);
      try {
        Writer wTarget = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);

        switch (aXMLOption) {
        case 1:
          new CpaxXMLStream(this, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, wTarget);
          break;
        case 42:
          new WorkbenchXMLStream(this, null, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, true, wTarget);
          break;
        default:
          throw new InvalidParameterException("aXMLOption", this.getClass().getName(), "getXML(byte, boolean)", "must be XML_STANDARD or XML_CPAXDTD.  page: " + getReference());
        }

        String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);
        sbTarget = null;
        return sReturnValue;
      } catch (IOException ioEx) {
        oLog.fatal("ASSERTION FAILED: StringBufferWriter threw I/O Exception", ioEx);
        throw new RuntimeException("ASSERTION FAILED: StringBufferWriter threw I/O Exception");
      } finally {

        if (sbTarget != null)
        {
          StringBuilderFactory.release(sbTarget);
        }

      }

    }
    finally
    {
      if (ClipboardObject.oLogReferenceInformation.isInfoEnabled()) {
        ((ClipboardPageBase)getTopLevelPage()).setIsInXMLFlag(false);
      }
    }
  }

  public boolean removeFromClipboard() {
    return removeFromClipboard(false);
  }

  public void writeXML(OutputStream aTarget) throws IOException {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void writeXML(OutputStream aTarget, byte aXMLFormat) throws IOException {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding) throws IOException {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  public boolean isInXML() {
    return false;
  }

  public void setInDeclarativeLoad(boolean aNewValue) {
    throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
  }

  /**
   * Returns null when dictionary lookup is turned off for this page, which makes getAttribute and
   * getClassInfo skip their dictionary steps.
   */
  public EngineDictionary.I getDictionary() {
    if (this.isUseDictionaryLookupFlag()) {
      return super.getDictionary();
    }
    else {
      return null;
    }
  }

  /**
   * Embedded pages walk up their parent pages until they reach a top-level one. The cast assumes
   * each ancestor is a virtual page, and running out of parents gives null.
   */
  public ClipboardPropertyImpl getResultsProperty()
  {
    if (mResultsProperty != null)
    {
      return mResultsProperty;
    }
    else
    {
      VirtualClipboardPageImpl topLevelPage = this;
      while (topLevelPage != null && !topLevelPage.mIsTopLevel)
      {
        topLevelPage =  (VirtualClipboardPageImpl)topLevelPage.getParentPage();
      }
      return (topLevelPage != null) ? topLevelPage.mResultsProperty : null;
    }
  }

  /**
   * Writes the property's value into the memory table through the results property, in the given
   * type, or in the property's own type for the one-argument form.
   */
  boolean updateInMemoryTable(VirtualClipboardPropertyImpl aProp, char aTargetType)
  {
    return getResultsProperty().setVirtualValue(aProp, aTargetType);
  }

  boolean updateInMemoryTable(VirtualClipboardPropertyImpl aProp)
  {
    return updateInMemoryTable(aProp, aProp.checkType());
  }

  /**
   * The new page receives the source's results property, so copying a top-level virtual page
   * produces another top-level page over the same memory table. Any other source gives a page that
   * is not top level.
   */
  private static VirtualClipboardPageImpl copyAsVirtualPageWithoutProperties(boolean aReadOnlyCopy, ClipboardObject aParent, ClipboardPageAPI aSource)
  {
    VirtualClipboardPageImpl cp = null;
    if (aSource instanceof VirtualClipboardPageImpl) {
      cp = new VirtualClipboardPageImpl(aSource.getClassName(), aSource.getName(), ((VirtualClipboardPageImpl)aSource).mResultsProperty);
    } else {
      cp = new VirtualClipboardPageImpl(aSource.getClassName(), aSource.getName(), null);
    }
    cp.setParent(aParent);
    return cp;
  }

  /**
   * Properties are copied with putAll option byte 1, with change tracking avoided, read-only
   * bypassed, and a duplicator that does nothing for reference properties.
   */
  public static VirtualClipboardPageImpl copy(boolean aReadOnlyCopy, boolean aReturnVirtualPageImpl, ClipboardObject aParent, ClipboardPageAPI aSource)
  {
    VirtualClipboardPageImpl theCopy = copyAsVirtualPageWithoutProperties(aReadOnlyCopy, aParent, aSource);
    putAllToVirtual(aSource, theCopy, (byte) 1, true, true, DoNothing_ReferencePropertyDuplicator.getInstance());
    return theCopy;
  }


  /**
   * Copies the entries of the source page into the virtual target page.
   * Only supported without change tracking.
   */
  public static void putAllToVirtual(Map aSourcePage, VirtualClipboardPageImpl aTargetPage, byte aPutAllOption, boolean aAvoidChangeTracking, boolean aBypassReadOnly, ReferencePropertyDuplicator referencePropertyDuplicator)
  {
      putAllToVirtual(aSourcePage, aTargetPage, MergeStrategy.convertToStrategy(aPutAllOption), aAvoidChangeTracking, aBypassReadOnly, referencePropertyDuplicator); 
  }


  /**
   * Rejects tracked copies, and read-only targets unless bypassed; returns early when the target
   * equals the source. pxObjClass is copied first, and then every other entry whose value is a
   * property. Entries are skipped when the page merge operation is KEEPOLD, MODEL or MERGE, and
   * values that are not properties are ignored.
   */
  public static void putAllToVirtual(Map aSourcePage, VirtualClipboardPageImpl aTargetPage, MergeStrategy strategy, boolean aAvoidChangeTracking, boolean aBypassReadOnly, ReferencePropertyDuplicator referencePropertyDuplicator)
  {
    if (!aAvoidChangeTracking)
    {
      throw new UnsupportedOperationException("Virtual Page Lists do not support putAll for a page with change tracking");
    }

    if (aTargetPage.isReadOnly() && !aBypassReadOnly) throw new ReadOnlyException(aTargetPage.getReference(), aTargetPage.getClass().getName(), "putAll(Map, byte, boolean, ReadOnlyBasicPage, boolean)");


    if (aTargetPage.equals(aSourcePage)) return;

    int setIndex = -1;
    boolean isIntraListCopy = false;
    if (aTargetPage.mIsTopLevel && aSourcePage instanceof VirtualClipboardPageImplWrapper)
    {
      // For a top-level target fed from a wrapper, the target's position in its list is recorded,
      // and the copy is intra-list when both share the same results property.
      setIndex = aTargetPage.getParentProperty().indexOf();
      isIntraListCopy = (((VirtualClipboardPageImplWrapper) aSourcePage).getResultsProperty() == aTargetPage.mResultsProperty);
    }

    ClipboardProperty sourceClassProp = null;
    // The source class is taken only when the page merge operation is OVERRIDE or the target has
    // no class yet.
    if (strategy.getMergeOperation('S') == MergeStrategy.PUTALL_OPERATION.OVERRIDE || aTargetPage.getClassName() == null || aTargetPage.getClassName().length() == 0)
    {
      if (aSourcePage instanceof ClipboardPageAPI)
      {
        sourceClassProp = ((ClipboardPageAPI) aSourcePage).getIfPresent("pxObjClass");
      }
    }

    Map.Entry sourceEntry = null;
    // Source and target share one current row, so the source is copied first. Only then is the
    // target's row loaded, and only for an index above 0.
    if (isIntraListCopy)
    {
      // Copying within the same list: copy the source first, then load the target row
      aSourcePage = ((VirtualClipboardPageImplWrapper) aSourcePage).copy();
      if (setIndex > 0) {
        aTargetPage.mResultsProperty.loadRow(setIndex);
      }
    }

    if (sourceClassProp != null)
    {
      // A top-level target writes the class through the lookup path, so its memory-table column is
      // updated. Other targets adopt a virtual copy of the class property into mContent.
      if (aTargetPage.mIsTopLevel)
      {
        aTargetPage.getPropertyAndSetValueIfAny(((ClipboardPropertyAPI) sourceClassProp).getName(), 's', sourceClassProp);
      }
      else
      {
        VirtualClipboardPropertyImpl copyProp = VirtualClipboardPropertyImpl.copyToVirtual(aTargetPage, (ClipboardPropertyAPI) sourceClassProp, null);
        aTargetPage.adoptVirtualProperty(copyProp.getName(), copyProp);
      }
    }

    if (aSourcePage.size() > 0)
    {
      Iterator sourceIterator = aSourcePage.entrySet().iterator();
      while (sourceIterator.hasNext())
      {
        sourceEntry = (Map.Entry) sourceIterator.next();

        if (!(sourceEntry.getKey() instanceof String))
        {
          throw new InvalidParameterException("aSource", aTargetPage.getClass().getName(), "putAll(Map, byte)", "entry key must be a String.  page: " + aTargetPage.getReference());
        }
        // The class has already been handled above
        if (sourceEntry.getKey().equals("pxObjClass")) {
          continue;
        } else {
          String sourceReference = (String) sourceEntry.getKey();
          if (sourceReference != null)
          {
            if (sourceReference.length() == 0) {
              if (aTargetPage.isGroup()) {
                sourceReference = "none";
              }
            } else if (sourceReference.charAt(0) != '.'){
              StringBuilder buff = StringBuilderFactory.acquire(256);
              buff.append('.').append(sourceReference);
              sourceReference = StringBuilderFactory.exchangeForString(buff);
            }
          }

          Object value = sourceEntry.getValue();
          if (value instanceof ClipboardProperty)
          {
            MergeStrategy.PUTALL_OPERATION option = strategy.getMergeOperation('S');
            if (option == MergeStrategy.PUTALL_OPERATION.KEEPOLD || option == MergeStrategy.PUTALL_OPERATION.MODEL || option == MergeStrategy.PUTALL_OPERATION.MERGE)
            {
              // These merge options leave the target untouched
              continue;
            }

            // Top-level targets write through getPropertyAndSetValueIfAny, so the memory table is
            // updated. Other targets get a virtual copy adopted into mContent under the property's
            // own name.
            if (aTargetPage.mIsTopLevel)
            {
              aTargetPage.getPropertyAndSetValueIfAny(((ClipboardPropertyAPI) value).getName(), ((ClipboardPropertyAPI) value).getMode(), value);
            }
            else
            {
              VirtualClipboardPropertyImpl copiedProp =  VirtualClipboardPropertyImpl.copyToVirtual(aTargetPage, (ClipboardPropertyAPI) value, null);
              aTargetPage.adoptVirtualProperty(copiedProp.getName(), copiedProp);
            }

          }
        }
      }
    }
  }

  public ClipboardPage copy()
  {
    return copy(false);
  }

  public ClipboardPage copy(boolean aReadOnlyCopy, ClipboardObject aProspectiveParent)
  {
    return copy(aReadOnlyCopy, false, aProspectiveParent);
  }


  public ClipboardPage copy(boolean aReadOnlyCopy)
  {
    return copy(aReadOnlyCopy, false, null);
  }

  /**
   * Considers and generates a VirtualPageListCopy Alert if this page is top level
   * and alert generation is enabled.
   *
   * @param aTargetProperty <p>This is the property to which the page is being assigned to as a part of the copy
   * @param aParentPageIfTargetPropIsParentLess <p>If the target property is parentLess then this parameter is used to determine the target property</p>
   */
  public void considerVLCopyAlert(ClipboardProperty aTargetProperty, ClipboardObject aParentPageIfTargetPropIsParentLess)
  {
    if (mIsTopLevel && isAlertOnVirtualPageOrListCopy())
    {
        VirtualClipboardPageImpl.considerVLCopyAlert((IPRThread) getThread(), getParentProperty(), aTargetProperty, aParentPageIfTargetPropIsParentLess, false);
    }
  }


  /**
   * Considers an alert and logs it if
   *   the alert setting is enabled,
   *   no alert has been generated for the current rule in this interaction,
   *   and the copy is not skipped for its target.
   * Alerts are logged every gVirtualCopyRuleThreshold copies per rule.
   */

  public static void considerVLCopyAlert(IPRThread aThread, ClipboardProperty aSourceProp, ClipboardProperty aTargetProp, ClipboardObject aProspectiveParent, boolean isList)
  {
    if (isAlertOnVirtualPageOrListCopy())
    {
      // The rule name is the requestor's last activity step, or "Unknown" when there is none. Each
      // rule is recorded on the thread, so a rule goes through the decision below at most once per
      // interaction, whether or not it ends up logged.
      String ruleName = aThread.getRequestor().getLastActivityStepForDiagnostic();
      if (ruleName == null || ruleName.length() == 0) ruleName = _UNKNOWN_RULE_NAME;
      if (!aThread.haveAlreadyGeneratedAlertInCurrentInteraction(ruleName)) {
        aThread.generatedAlertForRule(ruleName);
        // The alert is skipped unless there is no target or pxResults of a Code-Pega-List page is the target

        ClipboardProperty goingToProp;
        ClipboardPage parentPage;
        // Alerts are skipped unless a case below clears the flag. With no target at all, the alert
        // fires. With a target, it fires only when the target is named pxResults and the page
        // holding it is unknown or of the list class checked below. For an unnamed target, its
        // parent property is checked instead.
        boolean skipAlert = true;
        // A prospective parent that is a property stands in for a missing target.
        if (aTargetProp == null && aProspectiveParent instanceof ClipboardProperty) aTargetProp = (ClipboardProperty) aProspectiveParent;
        if (aTargetProp != null)
        {
          String targetPropName = aTargetProp.getName();
          if (targetPropName.length() == 0)
          {
            // Unnamed property, use its parent property
            aTargetProp = aTargetProp.getParentProperty();
          }
          if (aTargetProp != null)
          {
            boolean ispxResultProp = "pxResults".equals(aTargetProp.getName());
            if (ispxResultProp) {
              goingToProp = aTargetProp.getParentProperty();
              parentPage = aTargetProp.getParentPage();
              if (goingToProp == null) {
                if (aProspectiveParent instanceof ClipboardProperty)
                {
                  goingToProp = (ClipboardProperty)aProspectiveParent;
                  parentPage = goingToProp.getParentPage();
                }
                else
                {
                  goingToProp = aTargetProp;
                }
              }
              // A prospective parent that is a page supplies the holding page when the target has
              // none.
              if (parentPage == null && aProspectiveParent instanceof ClipboardPage) parentPage = (ClipboardPage) aProspectiveParent;

              // If the parent page is unknown, still generate the alert
              if (parentPage == null)
              {
                skipAlert = false;
              }
              else if ("Code-Pega-List".equals(parentPage.getClassName()))
              {
                skipAlert = false;
              }

            }
          }

        }
        else
        {
          skipAlert = false;
        }

        if (!skipAlert) {
          if (gRuleNameMapForVLAlerts == null) {
            gRuleNameMapForVLAlerts = new ConcurrentHashMap<String, AtomicInteger>(32);
          }
          // Counts copies per rule. The first copy stores 1, or increments the stored counter if
          // another thread stored one first; later copies increment atomically.
          AtomicInteger aiCurrentCount = gRuleNameMapForVLAlerts.get(ruleName);
          int icurrentCount = 1;
          if (aiCurrentCount == null) {
            AtomicInteger newInt = new AtomicInteger(1);
            aiCurrentCount = gRuleNameMapForVLAlerts.putIfAbsent(ruleName, newInt);
            if (aiCurrentCount == null) {
              aiCurrentCount = newInt;
            }
            else {
              icurrentCount = aiCurrentCount.incrementAndGet();
            }
          }
          else {
            icurrentCount = aiCurrentCount.incrementAndGet();
          }

          // With the default threshold of 10, counts 1, 11 and 21 are logged. A threshold of 1
          // logs every count, because n % 1 is 0 for every n and so never equals 1.
          if ((icurrentCount % gVirtualCopyRuleThreshold) == 1 || gVirtualCopyRuleThreshold == 1) {
            StringBuilder sb = StringBuilderFactory.acquire(146);
            // The message opening differs only by whether the copy was of a list.
            sb.append(isList ? "Light weight list Page " : "Light weight list ");

            if (_UNKNOWN_RULE_NAME.equals(ruleName)) {
              sb.append(" has been copied in an unknown location (refer tracelist) ").append(icurrentCount).append(icurrentCount == 1 ? " time." : " times.");
              sb.append(" Property Reference : " +(((aSourceProp!= null)? aSourceProp.getReference(): "")));
            }
            else {
              sb.append(" has been copied in rule '").append(ruleName).append("' ").append(icurrentCount).append(icurrentCount == 1 ? " time." : " times.");
              sb.append(" Property Reference : " +(((aSourceProp!= null)? aSourceProp.getReference(): "")));

            }

            // The stack trace is captured by creating an Exception at this point and printing it
            // into a string.
            if (gCaptureFullStackOnVLAlert) {
              Exception ex = new Exception();
              StringWriter sw = new StringWriter();
              ex.printStackTrace(new PrintWriter(sw));
              sb.append("\n\t\tStack Trace: " + sw.toString());
            }
            oLog.alert("PEGA0050", StringBuilderFactory.exchangeForString(sb), icurrentCount, gVirtualCopyRuleThreshold, null);
          }
        }
        else {
          // Skipped copies are only logged at debug level, with the source reference and rule
          // name.
          if (oLog.isDebugEnabled())
            oLog.debug("VL Copy alert skipped for reference  - " + ((aSourceProp != null) ? aSourceProp.getReference(): "") + " at - " + ruleName);
        }

      }
    }
  }

  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck)
  {
    put(aReference, aProperty, aTrackChange, aBypassReadOnly, aSkipValidIdentifierCheck, false);
  }

  void put(String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aAddToWrapper)
  {
    put(false, aReference, aProperty, aTrackChange, aFromStorageForm, aBypassReadOnly, aAddToWrapper, false);
  }

  /**
   * Path references are handed to the pooled reference. Atomic names are checked against group
   * rules, then against existing reserved or protected properties, and finally written through
   * getPropertyAndSetValueIfAny.
   */
  void put(boolean aIsAtomic, String aReference, ClipboardProperty aProperty, boolean aTrackChange, boolean aFromStorageForm, boolean aBypassReadOnly, boolean aSkipValidIdentifierCheck, boolean aAddToWrapper)
  {
    if (aProperty == null)
    {
      throw new InvalidParameterException("aProperty", this.getClass().getName(), "put(String, ClipboardProperty, boolean, boolean, boolean)", "cannot be null.  page: " + this.getReference());
    }

    ClipboardPropertyAPI putProperty = (ClipboardPropertyAPI) aProperty;

    String propName = aIsAtomic ? aReference : PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (propName == null)
    {
      PropertyReference.I ref = PropertyReferencePoolImpl.get(aReference);
      ref.put(this, (ClipboardPropertyAPI) putProperty);

    }
    else
    {
      // On a page group, group properties and properties that are neither page nor string are
      // refused. On a string group only strings are accepted. Properties of unknown mode skip
      // these checks.
      if (isGroup() && !putProperty.isUnknown())
      {
        if (isPageGroup())
        {
          if (putProperty.isGroup())
          {
            throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), this.getClass().getName(),
                "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", this.getReference() + " is a Page Group");
          }
          else if (!putProperty.isPage() && !putProperty.isString())
          {
            throw new WrongModeException(aProperty.getReference(), aProperty.getModeName(), this.getClass().getName(),
                "put(String, ClipboardProperty, boolean, boolean, boolean)", "Page", this.getReference() + " is a Page Group");
          }
        }
        else if (isStringGroup() && !((ClipboardPropertyImpl)putProperty).isString())
        {
          throw new WrongModeException(putProperty.getReference(), putProperty.getModeName(), this.getClass().getName(),
              "put(String, ClipboardProperty, boolean, boolean, boolean)", "String", this.getReference() + " is a String Group");
        }
      }

      ClipboardPropertyAPI existingProperty = null;

      if (mIsTopLevel)
        mResultsProperty.decorateSingleFrame();

      existingProperty = (ClipboardPropertyAPI) mContent.get(propName);
      if (existingProperty != null)
      {
        // Putting a property equal to the existing one returns without change.
        if (putProperty.equals(existingProperty))
        {

          // do nothing if both references are the same
          return;
        }
        else if (existingProperty.hasAccessReserved() && !existingProperty.isEmpty() && !aBypassReadOnly)
        {
          // check if the existing property is ReadOnly and the new value is the same as
          // the current value
          if (existingProperty.isString() && putProperty.isString()
              && existingProperty.getStringValue().equals(putProperty.getStringValue()))
          {
            return;
          }
          // Any other change to a reserved, non-empty property is refused unless read-only is
          // bypassed. Protected properties are refused even with the bypass.
          throw new UnmodifiablePropertyException(existingProperty.getReference(), this.getClass().getName(),
              "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is reserved");
        }
        else if (existingProperty.hasAttrProtected())
        {
          throw new UnmodifiablePropertyException(existingProperty.getReference(), this.getClass().getName(),
              "put(String, ClipboardProperty, boolean, boolean, boolean)", "existing property is protected");
        }
      }

      //NOTE:
      // A put of a string property on a page group creates a page of that class
      //
      if (isPageGroup() && (putProperty.checkMode() == 's'))
      {
        // The string value becomes the class of a new page property: putting "MyClass" on a page
        // group stores a page whose pxObjClass is MyClass.
        String className = putProperty.getStringValue();
        putProperty = (ClipboardPropertyBase) ClipboardPropertyFactory.acquire(this);
        putProperty.getPageValue().putString("pxObjClass", className);
      }

      // A scalar pxObjClass put also sets the page's class name before the value is stored.
      if (propName.equals("pxObjClass") && (putProperty.checkMode() == 's'))
      {
        this.setClassName(putProperty.getStringValue());
      }
      getPropertyAndSetValueIfAny(aReference, putProperty.getMode(), putProperty);


      // put now contains the subscript property
      boolean isPageList = isPageList();
      boolean isPageGroup = isPageGroup();
      if (isPageGroup || isPageList)
      {
        ClipboardPropertyAPI subscriptProp = (ClipboardPropertyAPI) ClipboardPropertyFactory
            .acquire(this, 's');
        subscriptProp.setValueOverride(propName, true, aTrackChange, true, false);

        if (isPageGroup) {
          ((ClipboardPropertyImpl)subscriptProp).setName("pxSubscript", false,true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put("pxSubscript", subscriptProp, aTrackChange, false, true);
        } else if (gAutoListSubscript && isPageList) {
          ((ClipboardPropertyImpl)subscriptProp).setName("pxListSubscript", false,true);
          ((ClipboardPageImpl) putProperty.getPageValue()).put("pxListSubscript", subscriptProp, aTrackChange, false, true);
        }
      }
    }
  }


  /**
   * Atomic names, with trailing spaces trimmed, are set in page mode 'S' through the virtual
   * lookup path. Paths are written through the pooled reference.
   */
  public void putPage(String aReference, ClipboardPage aValue)
  {
    if (aReference == null)
    {
      throw new InvalidParameterException("aReference", this.getClass().getName(), "putPage(String, ClipboardPage)", "cannot be null.  page: " + this.getReference());
    }
    String pageName = PropertyReferenceImpl.getNameIfAtomic(aReference);
    if (pageName != null)
    {
      pageName = PropertyReferenceImpl.trimTrailingSpaces(pageName);
      getPropertyAndSetValueIfAny(pageName, 'S', aValue);
    }
    else
    {
      PropertyReference.I pageRef = PropertyReferencePoolImpl.get(aReference);
      pageRef.put(this, aValue);
    }
  }


  /**
   * Both putAll forms avoid change tracking and bypass read-only, so the read-only flag set by the
   * constructor does not block them.
   */
  public void putAll(Map aSource, MergeStrategy strategy)
  { 
    putAllToVirtual(aSource, this, strategy, true, true, DoNothing_ReferencePropertyDuplicator.getInstance());
  }


  public void putAll(Map aSource, byte aPutAllOption)
  {
    putAllToVirtual(aSource, this, aPutAllOption, true, true, DoNothing_ReferencePropertyDuplicator.getInstance());
  }


  public boolean isVirtualPage() {
    return true;
  }

  /**
   * Returns whether copies of Virtual Pages or Lists raise an alert.
   * With a node container the alerts/virtuallists/copy setting only applies when the
   * production level is lower than 5, otherwise the setting is used as it is.
   * The value is computed once.
   *
   * @return the alert for Virtual Page or List Copy.
   */
  public static boolean isAlertOnVirtualPageOrListCopy()
  {
    if (gAlertOnVirtualPageOrListCopyInitialized)
      return gAlertOnVirtualPageOrListCopy;

    // With a node container, for example, production level 4 with the setting absent (default
    // true) enables alerts, while level 5 disables them whatever the setting says.
    if (PREngineProvider.getSession().getNodeContainer() != null)
    {
      gAlertOnVirtualPageOrListCopy = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getInteger(".pxAdminSystem.pyProductionLevel") < 5 && PREngineProvider.getExec().getSettings().getAsBoolean("alerts/virtuallists/copy", true);
    }
    else
    {
      gAlertOnVirtualPageOrListCopy = (PREngineProvider.getExec().getSettings().getAsBoolean("alerts/virtuallists/copy", true));
    }
    gAlertOnVirtualPageOrListCopyInitialized = true;
    return gAlertOnVirtualPageOrListCopy;
  }

  /**
   * These adapter overloads drop the pre-parsed reference, type and leaf-creation arguments and
   * delegate to the simpler getters.
   */
  public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref)
  {
    return getStringIfPresent(aReference, aAvoidAutoChain);
  }

  public String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref)
  {
    return getString(aReference, aAvoidAutoChain);
  }

  public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref, char typeDecimal, boolean aCreatLeafProp) {
    return getIfPresent(aReference, aAvoidAutoChain);
  }
  
  /**
   * Returns the property object from getProperty rather than a typed value, and may create the
   * property when it is missing.
   */
  public Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref, char typeDecimal, boolean aCreatLeafProp) {
    return getProperty(aReference, aAvoidAutoChain);
  }

  public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain, PropertyReference.I ref) {
    return getString(aIsSimpleReference, aReference, aAvoidAutoChain);
  }

}
