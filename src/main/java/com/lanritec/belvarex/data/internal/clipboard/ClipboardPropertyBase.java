package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.NativeDataHolder;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.LightweightPropertyException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;

/*
 *  ClipboardPropertyBase
 *
 *  This class implements the common methods for all ClipboardPropertyAPI subclasses.
 */

abstract class ClipboardPropertyBase extends ClipboardObjectImpl implements ClipboardPropertyAPI, Serializable {
    private static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyBase.java 207693 2016-08-11 23:17:59Z builduser $");

    private static final long serialVersionUID = 7526472295622876147L;

    private static final LogHelper oLog = new LogHelper(ClipboardPropertyBase.class);
    static final LogHelper oLogClipboardAutochain = new LogHelper("ClipboardAutochain");
    private static final LogHelper oLogClipboardProperty = new LogHelper(ClipboardProperty.class);

    protected static final boolean gDisableReferenceProperties = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferenceProperties", false);

    protected static final boolean gDisableReferencePropertyChangeTracking = PREngineProvider.getExec().getSettings().getAsBoolean("Compatibility/DisableReferencePropertyChangeTracking", false);

    protected static final boolean gUseBug2070 = PREngineProvider.getExec().getSettings().getAsBoolean("/compatibility/UseBug2070", true);

    //Alerts on clipboard size
    protected static boolean gAlertClipboardListSizeEnabled;
    protected static final int gAlertClipboardListSizeWarn = PREngineProvider.getExec().getSettings().getAsInt("alerts/clipboard/listsizethreshold/warnsize",10000);
    protected static final int gAlertClipboardListSizeError = PREngineProvider.getExec().getSettings().getAsInt("alerts/clipboard/listsizethreshold/errorsize",-1);
    protected static final boolean gAlertClipboardListSizeTraceback = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/clipboard/listsizethreshold/warntraceback", false);
    protected static final boolean gAutoListSubscript = PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/autolistsubscript", false);

  /**
   * Bit masks for the booleanSettings word inherited from ClipboardObjectImpl. Each tri-state
   * setting uses three bits, UNKNOWN/YES/NO, and its setter keeps exactly one of them on.
   */
  protected static final long IS_LIST_ELEMENT = 32;
  protected static final long IS_LIST_HIT_HIGHMARK = 64;
  protected static final long IS_LIST_VIRTUAL = 128;
  /**
   * Bits 0 to 4 are not defined here. The values here start at 32 and 1 << 8, so the lower bits
   * are left free.
   */
  protected static final long IS_DEFINED_AS_LIGHTWEIGHT = 1 << 8;
  protected static final long IS_ATTRIBUTE_ERROR = 1 << 9;
  protected static final long IS_ATTRIBUTE_INCOMPATIBLE = 1 << 10;
  protected static final long IS_ATTRIBUTE_PROTECTED = 1 << 11;
  protected static final long IS_ATTRIBUTE_UNDEFINED = 1 << 12;
  protected static final long IS_READ_ONLY = 1 << 13;
  protected static final long IS_VALUE_BEEN_SET  = 1 << 14;
  protected static final long IS_FROM_DICTIONARY = 1 << 15;
  protected static final long IS_REFERENCE = 1 << 16;
  protected static final long IS_REFERENCE_VALID = 1 << 17;
  protected static final long IS_USE_ASSOCIATEKEY_AT_RUNTIME = 1 << 18;
  protected static final long VALUEIS_FLAG_NONE = 1 << 19;
  protected static final long VALUEIS_FLAG_INIT = 1 << 20;
  protected static final long VALUEIS_FLAG_VALID = 1 << 21;
  protected static final long VALUEIS_FLAG_EXTERNAL = 1 << 22;

  protected static final long FLAG_CHANGESCOPE_STEP = 1 << 23;
  protected static final long FLAG_CHANGESCOPE_COMMIT_INDEX = 1 << 24;
  protected static final long FLAG_CHANGESCOPE_COMMIT_TRIGGER = 1 << 25;

  protected static final long IS_AUTOCHAIN_UNKNOWN = 1 << 26;
  protected static final long IS_AUTOCHAIN_YES = 1 << 27;
  protected static final long IS_AUTOCHAIN_NO = 1 << 28;
  static final long IS_DEF_AS_REFERENCE_UNKNOWN = 1 << 29;
  static final long IS_DEF_AS_REFERENCE_YES = 1 << 30;
  /**
   * From bit 31 upward the shift must be done on 1L. 1 << 31 is a negative int, which would
   * sign-extend and set all the high bits once widened to long.
   */
  static final long IS_DEF_AS_REFERENCE_NO = 1L << 31;
  static final long IS_DEF_AS_ASSOC_UNKNOWN = 1L << 32;
  static final long IS_DEF_AS_ASSOC_YES = 1L << 33;
  static final long IS_DEF_AS_ASSOC_NO = 1L << 34;
  protected static final long FLAG_CHANGESCOPE_NOT_APPLICABLE = 1L << 35;
  protected static final long IS_SPL_JAVA_PROPERTY = 1L << 36;
  static final long IS_DEF_AS_ALLOW_DUPLICATES_IN_LIST = 1L << 37;
  static final long IS_DEF_AS_AUTO_POPULATE = 1L << 38;
  static final long IS_DEF_AS_TRANSIENT_UNKNOWN = 1L << 39;
  static final long IS_DEF_AS_TRANSIENT_YES = 1L << 40;
  static final long IS_DEF_AS_TRANSIENT_NO = 1L << 41;
  static final long IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_UNKNOWN = 1L << 42;
  static final long IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_YES = 1L << 43;
  static final long IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_NO = 1L << 44;
  static final long IS_ENCRYPTED = 1L << 45;
 

    // MONITORING FEATURES: tracking change status of properties
    private static final LogHelper oLogTracking; // static initialized below
    
    String mName;

    /**
     * Holds the list values, if any.
     */
    List mListValues;

    /**
     * INITIAL_UNTRACKED_STATE is not read anywhere in the code shown.
     */
    private static final int INITIAL_UNTRACKED_STATE = -8;

    /**
     * Default empty constructor
     */
    ClipboardPropertyBase()
    {
        // The constructor clears the list-element and change-scope tracking bits, so a new
        // property starts as neither a list element nor tracked in any scope.
        super.setParent(null);
        mName = null;
        setIsListElementFlag(false);
         initializeTracking();
    }

    /**
     * The parent is written separately from the default fields. A PageDirectory parent is written
     * as null, so the directory is not carried into the stream and a deserialized property comes
     * back without that parent.
     */
    private void writeObject(ObjectOutputStream aOutputStream)
            throws IOException {
        aOutputStream.defaultWriteObject();
        if (mParent instanceof PageDirectory) {
            aOutputStream.writeObject(null);
        } else {
            aOutputStream.writeObject(mParent);
        }
    }

    
    /**
     * Reads the parent in the same order writeObject wrote it, right after the default fields. The
     * two methods must stay symmetric.
     */
    private void readObject(ObjectInputStream aInputStream)
            throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
        mParent = (ClipboardObjectImpl) aInputStream.readObject();
    }

    /**
     * Constructor which takes a name
     */
    ClipboardPropertyBase(String aName)
    {
        this();
        mName = aName;
    }

    /**
     * Abstract methods to be implemented by ClipboardPropertyImpl
     */
    abstract void initContainer();


    /** this class holds values for a virtual property */
    protected class VL implements Serializable
    {
        private static final long serialVersionUID = 7526572295622876147L;
        /**
         * List - the currently loaded row
         */
        protected List<Object> mCurrentInMemoryRow = null;
        /**
         * VirtualPageList - the list of rows
         */
        protected VirtualPageList mVirtualListContainer = null;
        /**
         * reference to the VirtualListPropertyElementWrapper for this virtual list
         * if it exists; not all virtual lists have a reference to their wrapper
         */
        protected VirtualListPropertyElementWrapper mVLElementWrapperReference = null;
        /**
         * int - the column index of the virtual class name
         */
        protected int mVirtualClassNameColumn = -1;
        /**
         * Map<String><VirtualClassPage> - the virtual class pages within the virtual list and a mapping for each
         */
        protected Map<String, VirtualClassPage> mVirtualClassPages = null;
        protected String mVirtualPageClass = null;
        protected VirtualClassPage mVirtualCurrentClassPage = null;
        /**
         * boolean Set to true if the current in memory row has been removed on the top level
         */
        protected boolean mCurrentPageRemoved = false;

        /**
         * boolean Set to true if the current frame has been decorated with the row data
         */
        protected boolean mIsSingleFrameDecorated = false;

        /**
         * Mapping
         */
        protected ClipboardProperty mMapping = null;
        /**
         * reference to the list of top level embedded property clone
         */
        protected Map<String, VirtualClipboardPropertyImpl> mOriginalTopLevelEmbededPopertyMap = new HashMap<String, VirtualClipboardPropertyImpl>();

        /**
         * to indicate if this virtual list is still containing the original tree structure
         * when created or reconstructed from a serializable VL object
         */
        protected boolean isOriginalTree = true;

        /**
         * copy contstuctor
         * @param aVL
         */
        public VL(VL aVL)
        {
            this.mVirtualClassNameColumn = aVL.mVirtualClassNameColumn;
            this.mVirtualPageClass = aVL.mVirtualPageClass;
            mVirtualClassPages = new HashMap<String, VirtualClassPage>();
        }

        public VL()
        {
        }

        /**
         * Reports the estimated data size for the virtual pages in this class.
         * @return The estimate data size in bytes.
         */
        protected int estimateDataSize() {
            int size = 48;
            MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();

            if (mVirtualListContainer != null) {
                size = size + mVirtualListContainer.estimateDataSize();
            }

            Iterator<String> itr;

            if (mVirtualClassPages != null) {
                size += estimator.getHashMapOverhead();
                itr = mVirtualClassPages.keySet().iterator();

                while (itr.hasNext()) {
                    size += estimator.getHashMapEntryOverhead();
                    size += mVirtualClassPages.get(itr.next()).estimateDataSize();
                }
            }

            if (mMapping != null){
                size += ((ClipboardPropertyImpl)mMapping).estimateDataSize(null, 0);
            }

            if (mOriginalTopLevelEmbededPopertyMap != null) {
                size += estimator.getHashMapOverhead();
                itr = mOriginalTopLevelEmbededPopertyMap.keySet().iterator();

                while (itr.hasNext()) {
                    String key = itr.next();
                    size += estimator.getHashMapEntryOverhead();
                    size += estimator.estimateString(key, true);
                    size += mOriginalTopLevelEmbededPopertyMap.get(key).estimateDataSize();
                }
            }
            return size;
        }

        /**
         * Clears mMapping. When the mapping is named "pyMapping", it marks the parent page's
         * pyTempText with "hybridVL" instead of removing the property. Any other mapping property
         * is removed from the parent page.
         */
        protected void markListNonVLOnDeserialization() {
        	if (this.mMapping != null)
            {
                ClipboardProperty prop = this.mMapping;
                if("pyMapping".equals(prop.getName())){
                    ClipboardProperty lightPropFlag = ((ClipboardPageImpl)getParentPage()).getProperty("pyTempText");
                    ((ClipboardPropertyImpl) lightPropFlag).setValueOverride("hybridVL", true, false, false, false );
                }
                else{
                    ((ClipboardPageImpl)getParentPage()).removeOverride(prop.getName(),false, true, true);
                }
            this.mMapping = null;
            }
        }

        /**
         * Adds the column to every class page. The current class page receives aColumnProp itself,
         * and every other class page gets its own virtual copy adopted into its group page, so no
         * two pages share one column instance.
         */
        protected void addColumn(VirtualClipboardPropertyImpl aColumnProp, int size)
        {
            if (mVirtualClassPages != null && aColumnProp != null)
            {
                for (VirtualClassPage classPage : mVirtualClassPages.values())
                {
                    VirtualClipboardPropertyImpl propToAdd = aColumnProp;
                    if (classPage != mVirtualCurrentClassPage)
                    {
                        // create a copy of the property for the other class pages
                        VirtualClipboardPageImpl groupPage = (VirtualClipboardPageImpl) classPage.mVirtualClipboardPage
                                .getPageValue();
                        VirtualClipboardPropertyImpl newProp = (VirtualClipboardPropertyImpl) VirtualClipboardPropertyImpl
                                .constructVirtualProperty(null, aColumnProp.isModifiable(), groupPage,
                                        classPage.mVirtualPageClass, aColumnProp.getName(), false,
                                        aColumnProp.checkMode());
                        groupPage.adoptVirtualProperty(aColumnProp.getName(), newProp);
                        propToAdd = newProp;
                    }
                    fillInNullsForColumnsAddedInFlatProvider(size, classPage);
                    classPage.mColumns.add(propToAdd);
                }
            }

        }

        /**
         * Pads the class page's columns with nulls up to size - 1, so the column added next lands
         * at position size - 1. Example: with 2 columns and size 5, two nulls are added and the
         * new column goes at position 4.
         */
        private void fillInNullsForColumnsAddedInFlatProvider(int size, VirtualClassPage classPage)
        {
            for (int i = classPage.mColumns.size(); i < size - 1; i++)
            {
                classPage.mColumns.add(null);
            }
        }
    }

    protected class AutoPopulatePropertyData implements Serializable {
    	private static final long serialVersionUID = -3410956449744507981L;
    	
    	private String[] listFilterKeys = null;
        private Map<String, FilteredClipboardProperty> filteredListDict = null;

        public String[] getListFilterKeys()
        {
            return listFilterKeys;
        }

        public void setListFilterKeys(String[] listFilterKeys)
        {
            this.listFilterKeys = listFilterKeys;
        }

        public Map<String, FilteredClipboardProperty> getFilteredListDict()
        {
            return filteredListDict;
        }

        public void setFilteredListDict(Map<String, FilteredClipboardProperty> filteredListDict)
        {
            this.filteredListDict = filteredListDict;
        }

       
    }

    // Rarely used values are kept in a compact array; mReferenceIndex packs,
    // 4 bits per slot, the position of each value in that array.
    private long mReferenceIndex = 0;
    private Object[] mInfrequentlyUsed;

    /**
     * Fills gAlertClipboardListSizeEnabled from settings and logs the thresholds. A threshold is
     * reported only when positive, so the default error size of -1 is left out of the message.
     */
    static
    {
      // MONITORING FEATURES: alert for absolute size of clipboard list

        if (PREngineProvider.getExec().getSettings().getAsBoolean("alerts/clipboard/listsizethreshold/enabled",true)) {
            gAlertClipboardListSizeEnabled = true;
          StringBuilder msg = new StringBuilder();
          msg.append("Clipboard list size threshold alerts enabled; ");
          if (gAlertClipboardListSizeWarn > 0 ) {
            msg.append(" warn size: ").append(gAlertClipboardListSizeWarn);
          }
          if (gAlertClipboardListSizeError > 0 ) {
            msg.append(" error size: ").append(gAlertClipboardListSizeError);
          }
            oLog.info(msg);
        } else {
            gAlertClipboardListSizeEnabled = false;
        }
        oLogTracking = new LogHelper("MonitorDeclaratives.Tracking");
    }

  /**
   * Returns the position in mInfrequentlyUsed for the slot at bit offset index, or -1 when that
   * slot has never been given a position. The 4-bit nibble at that offset holds position plus one,
   * so a zero nibble means "unassigned". Example: mReferenceIndex 0x20 with index 4 gives nibble
   * 2, which is array position 1.
   */
  private final int getArrayIndex(int index) {
      if (mReferenceIndex == 0) {
          return -1;
      }
      // Shifting right by the slot's bit offset brings its nibble into the low 4 bits. The indexes
      // enum spaces its offsets 4 apart (0, 4, ..., 56), so no two slots overlap within the 64-bit
      // long.
      long y = mReferenceIndex >> index;
      y &= 0xF;
      if (y == 0) {
          return -1;
      } else {
          return (int)(y - 1);
      }
  }

  /**
   * Gives the slot at bit offset index a new position at the end of mInfrequentlyUsed, growing the
   * array by one, and returns that position. The stored nibble is the new array length, which is
   * position plus one. A nibble holds at most 15, so no more than 15 slots can ever be given a
   * position; the enum declares exactly 15.
   */
  private final int createRefInArray(int index) {
      int arrLength = 0;
      // When no slot has a position yet, the new array has length 1. This branch still reads
      // mInfrequentlyUsed.length below, so it depends on createWhenNeeded having allocated the
      // one-element array first.
      if (mReferenceIndex == 0) {
          arrLength = 1;
      } else {
          arrLength = mInfrequentlyUsed.length + 1;
      }

      // Example: the third slot to be assigned, at offset 8, ORs 3 << 8 = 0x300 into
      // mReferenceIndex. The OR assumes the nibble was zero, which holds because this method runs
      // only when getArrayIndex returned -1.
      long mask = arrLength;
      mask = mask << index;
      mReferenceIndex = mReferenceIndex | mask;
      // Recreate the array
      Object[] newArray = new Object[arrLength];
      // The existing values are copied into the longer array, so the positions already handed out
      // remain valid.
      System.arraycopy(mInfrequentlyUsed, 0, newArray, 0, mInfrequentlyUsed.length);
      mInfrequentlyUsed = newArray;

      return arrLength - 1;
  }

  /**
   * Allocates the one-element array the first time a non-null value is stored. A null value never
   * causes allocation, so a property that never receives a rare value keeps mInfrequentlyUsed
   * null.
   */
  private void createWhenNeeded(Object obj) {
      if (obj!=null && mInfrequentlyUsed == null) {
          mInfrequentlyUsed = new Object[1];
      }
  }

  /**
   * Does nothing while mInfrequentlyUsed is null. Callers pass a non-null obj only after
   * createWhenNeeded has run, so the store is not lost in that path.
   */
  private void addRefToArray(int index, Object obj)
  {
      if (mInfrequentlyUsed != null) {
            int arrIndex = getArrayIndex(index);
            if (arrIndex == -1) {
                arrIndex = createRefInArray(index);
            }
            mInfrequentlyUsed[arrIndex] = obj;
      }
  }

  // This enum helps to identify what index has to be set / get to / from 
  // the Object array.
    private enum indexes {
        OBJ_VALUE(0), RT_QUAL_MAP(4), REF_INFO(8), BACK_REF_INFO(12),
        VL(16), @Deprecated LW(20), @Deprecated ASSOC_DECL_TEMP(24), MSG(28), LAST_TOP_NON_CODE_PAGE(32),
        INTERNAL_JAVA_PAGE(36), AUTO_POP_DATA_SOURCE(40), AUTO_POP_DATA_SOURCE_KEYS(44),
        AUTO_POP_DATA_MAPPING(48), DATA_PAGE_KEYS(52), CACHED_NATIVE_DATA(56);

        int index = -1;

    indexes(int aIndex) {
      index = aIndex;
    }
  }

  /**
   * Synchronized together with addToReference, so a read never sees mReferenceIndex and
   * mInfrequentlyUsed out of step while another thread grows the array.
   */
  private synchronized Object getFromArray(int index) {
    int arrIndex = getArrayIndex(index);
    return arrIndex == -1 ? null : mInfrequentlyUsed[arrIndex];
  }

  /**
   * Storing null clears the value but keeps the slot's position and never shrinks the array. Later
   * non-null writes to that slot reuse the same position.
   */
  private synchronized void addToReference(Object object, int index) {
    if (object != null) {
      createWhenNeeded(object);
      addRefToArray(index, object);
    } else {
      int arrIndex = getArrayIndex(index);
      if (arrIndex != -1) {
        mInfrequentlyUsed[arrIndex] = null;
      }
    }
  }
  
  


    /** this class holds values for a lightweight property */
    protected class LW
    {
        /**
         * List<LightweightListColumnDefinition> - List of column definitions for list of properties
         */
        protected ArrayList mLightweightListColumns;
        /*
         * List<Map<String, Object>> - List of property definitions
         */
        protected ArrayList mLightweightListDefinitions;

        protected String mLightweightListClass;
    }

    protected PropertyDataPageWrapper getJavaPageWrapper() {
      // Each rare-value getter below returns null without locking while the array has never been
      // allocated.
      return mInfrequentlyUsed == null ? null : (PropertyDataPageWrapper)getFromArray(indexes.INTERNAL_JAVA_PAGE.index);
    }

    protected void setJavaPageWrapper(PropertyDataPageWrapper wrapper) {
      addToReference(wrapper, indexes.INTERNAL_JAVA_PAGE.index);
    }

    protected ClipboardPage getmLastTopLevelNonCodePage() {
      return mInfrequentlyUsed == null ? null : (ClipboardPage)getFromArray(indexes.LAST_TOP_NON_CODE_PAGE.index);
    }

    protected void setmLastTopLevelNonCodePage(ClipboardPage page) {
      addToReference(page, indexes.LAST_TOP_NON_CODE_PAGE.index);
    }

    protected List getmMessages() {
      return mInfrequentlyUsed == null ? null : (List)getFromArray(indexes.MSG.index);
    }

    protected void setmMessages(List messages) {
      addToReference(messages, indexes.MSG.index);
    }

    /**
     * Throws NullPointerException if no message list has been set through setmMessages.
     */
    protected boolean addToMessageList(Object message) {
      return getmMessages().add(message);
    }

    protected String getmAssocDeclareTemplate() {
      return mInfrequentlyUsed == null ? null : (String)getFromArray(indexes.ASSOC_DECL_TEMP.index);
    }

    protected void setmAssocDeclareTemplate(String aName) {
      addToReference(aName, indexes.ASSOC_DECL_TEMP.index);
    }

    /**
     * Returns a shared gNullObject instead of null when nothing is stored, so the getters below
     * can chain calls without null checks.
     */
    private AutoPopulatePropertyMetaDataForDataSource getAutoPopulatePropertyMetaDataForDataObject() {
      AutoPopulatePropertyMetaDataForDataSource metaData = null;
      if (mInfrequentlyUsed != null) {
        metaData = (AutoPopulatePropertyMetaDataForDataSource)getFromArray(indexes.AUTO_POP_DATA_SOURCE.index);
      }
      return metaData != null ? metaData : AutoPopulatePropertyMetaDataForDataSource.gNullObject;
    }

    /**
     * Replaces the shared null object with a real instance stored in this property's slot before
     * any setter writes to it. Writing to gNullObject would change it for every property.
     */
    private AutoPopulatePropertyMetaDataForDataSource getOrCreateAutoPopulatePropertyMetaDataForDataObject() {
      AutoPopulatePropertyMetaDataForDataSource metaData = getAutoPopulatePropertyMetaDataForDataObject();
      if (metaData == AutoPopulatePropertyMetaDataForDataSource.gNullObject) {
         metaData = new AutoPopulatePropertyMetaDataForDataSource();
         addToReference(metaData, indexes.AUTO_POP_DATA_SOURCE.index);
      }
      return metaData;
    }

    private AutoPopulatePropertyMetaDataForDataSourceKeys getAutoPopulatePropertyMetaDataForDataObjectKeys() {
      AutoPopulatePropertyMetaDataForDataSourceKeys metaData = null;
      if (mInfrequentlyUsed != null) {
        metaData = (AutoPopulatePropertyMetaDataForDataSourceKeys)getFromArray(indexes.AUTO_POP_DATA_SOURCE_KEYS.index);
      }
      return metaData != null ? metaData : AutoPopulatePropertyMetaDataForDataSourceKeys.gNullObject;
    }

    private AutoPopulatePropertyMetaDataForDataSourceKeys getOrCreateAutoPopulatePropertyMetaDataForDataObjectKeys() {
      AutoPopulatePropertyMetaDataForDataSourceKeys metaData = getAutoPopulatePropertyMetaDataForDataObjectKeys();
      if (metaData == AutoPopulatePropertyMetaDataForDataSourceKeys.gNullObject) {
         metaData = new AutoPopulatePropertyMetaDataForDataSourceKeys();
         addToReference(metaData, indexes.AUTO_POP_DATA_SOURCE_KEYS.index);
      }
      return metaData;
    }

    private AutoPopulatePropertyMetaDataForDataMapping getAutoPopulatePropertyMetaDataForDataMapping() {
      AutoPopulatePropertyMetaDataForDataMapping metaData = null;
      if (mInfrequentlyUsed != null) {
        metaData = (AutoPopulatePropertyMetaDataForDataMapping)getFromArray(indexes.AUTO_POP_DATA_MAPPING.index);
      }
      return metaData != null ? metaData : AutoPopulatePropertyMetaDataForDataMapping.gNullObject;
    }

    private AutoPopulatePropertyMetaDataForDataMapping getOrCreateAutoPopulatePropertyMetaDataForDataMapping() {
      AutoPopulatePropertyMetaDataForDataMapping metaData = getAutoPopulatePropertyMetaDataForDataMapping();
      if (metaData == AutoPopulatePropertyMetaDataForDataMapping.gNullObject) {
         metaData = new AutoPopulatePropertyMetaDataForDataMapping();
         addToReference(metaData, indexes.AUTO_POP_DATA_MAPPING.index);
      }
      return metaData;
    }

    /**
     * @return Returns the auto populate data source name
     */
    protected String getmDataObjectName() {
        return getAutoPopulatePropertyMetaDataForDataObject().getDataSourceName();
    }

    /**
     * @param pMDataObjectName
     *            The auto populate data source name
     */
    protected void setmDataObjectName(String pMDataObjectName) {
    getOrCreateAutoPopulatePropertyMetaDataForDataObject().setDataSourceName(pMDataObjectName);
    }

    /**
     * @return Returns the mDataObjectParams.
     */
    protected Map getmDataObjectParams() {
        return getAutoPopulatePropertyMetaDataForDataObject().getDataSourceParamsWithDefValues();
    }

    /**
     * @param pMDataObjectParams
     *           The mDataObjectParams to set.
     */
    protected void setmDataObjectParams(Map pMDataObjectParams) {
        getOrCreateAutoPopulatePropertyMetaDataForDataObject().setDataSourceParamsWithDefValues(pMDataObjectParams);
    }

    /**
     * @return Returns the data source parameters with runtime values.
     */
    StringMap getRuntimeDataObjectParams() {
        return (StringMap) getAutoPopulatePropertyMetaDataForDataObject().getDataSourceParamsWithRuntimeValues();
    }

    /**
     * @param pMDataObjectParams
     *           The data source parameters with runtime values to set.
     */
    void setRuntimeDataObjectParams(StringMap pMDataObjectParams) {
        getOrCreateAutoPopulatePropertyMetaDataForDataObject().setDataSourceParamsWithRuntimeValues(pMDataObjectParams);
    }

    /**
     * @return 'y', 'n' or 'u' for the retrieve-each-page-separately setting.
     */
   protected char getIsDefAsRetrieveEachPageSeperately() {
        if (getBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_YES)) {
            return 'y';
        } else if (getBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_NO)) {
            return 'n';
        }
        return 'u';
    }

    /**
     * @param pMDataRetrieveEachPageSeperately
     *            The mDataRetrieveEachPageSeperately to set.
     */
    protected void setIsDefAsRetrieveEachPageSeperately(char pMDataRetrieveEachPageSeperately) {
        // Characters other than 'y', 'n' or 'u' leave the flags unchanged.
        switch (pMDataRetrieveEachPageSeperately) {
        case 'n':
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_UNKNOWN, false);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_YES, false);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_NO, true);
            break;
        case 'u':
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_UNKNOWN, true);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_YES, false);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_NO, false);
            break;
        case 'y':
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_UNKNOWN, false);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_YES, true);
            setBooleanFlag(IS_DEF_AS_RETRIEVE_EACH_PAGE_SEPERATELY_NO, false);
            break;
        }
    }

    protected Map getmDataObjectKeys() {
        return getAutoPopulatePropertyMetaDataForDataObjectKeys().getDataSourceKeysWithDefValues();
    }

    protected void setmDataObjectKeys(Map pMDataObjKeys) {
      getOrCreateAutoPopulatePropertyMetaDataForDataObjectKeys().setDataSourceKeysWithDefValues(pMDataObjKeys);
    }

    StringMap getRuntimeDataObjectKeys() {
        return (StringMap) getAutoPopulatePropertyMetaDataForDataObjectKeys().getDataSourceKeysWithRuntimeValues();
    }

    void setRuntimeDataObjectKeys(StringMap pMDataObjKeys) {
        getOrCreateAutoPopulatePropertyMetaDataForDataObjectKeys().setDataSourceKeysWithRuntimeValues(pMDataObjKeys);
    }

    /**
     * @return Returns the mDataTransform.
     */
   protected String getmDataTransform() {
        return getAutoPopulatePropertyMetaDataForDataMapping().getDataMappingName();
    }

    /**
     * @param pMDataTransform
     *            The mDataTransform to set.
     */
    protected void setmDataTransform(String pMDataTransform) {
        getOrCreateAutoPopulatePropertyMetaDataForDataMapping().setDataMappingName(pMDataTransform);
    }

    /**
     * @return Returns the mDataTransformParams.
     */
     protected Map getmDataTransformParams() {
        return getAutoPopulatePropertyMetaDataForDataMapping().getDataMappingParamsWithDefValues();
    }

    /**
     * @param pMDataTransformParams
     *           The mDataTransformParams to set.
     */
    protected void setmDataTransformParams(Map pMDataTransformParams) {
        getOrCreateAutoPopulatePropertyMetaDataForDataMapping().setDataMappingParamsWithDefValues(pMDataTransformParams);
    }

   private DataPageMetaDataForKeys getDataPageMetaDataForKeys() {
    DataPageMetaDataForKeys metaData = null;
    if (mInfrequentlyUsed != null) {
      metaData = (DataPageMetaDataForKeys)getFromArray(indexes.DATA_PAGE_KEYS.index);
        }
    return metaData != null ? metaData : DataPageMetaDataForKeys.gNullObject;
    }

    private DataPageMetaDataForKeys getOrCreateDataPageMetaDataForKeys() {
    DataPageMetaDataForKeys metaData = getDataPageMetaDataForKeys();
      if (metaData == DataPageMetaDataForKeys.gNullObject) {
       metaData = new DataPageMetaDataForKeys();
       addToReference(metaData, indexes.DATA_PAGE_KEYS.index);
      }
    return metaData;
  }

    /**
     * Specifies the properties with values, which are need to be used to filter the list data.
     * 
     * @param aKeys
     * @param aAllowDuplicates
     */
    @Override
    public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates) {
        // This first call's result is only compared and the second call's result is thrown away.
        // Both are kept for whatever side effect getMode has on an unresolved '?' mode.
        if (getMode() == '?') {
            getMode();          
        }
        // Null or empty keys are accepted silently and leave the existing keys and index
        // unchanged.
        if (!(isList())) {
            throw new WrongModeException("Keys to filter the list can be applied only on a list type read only page. Current property Mode : "
                                         + getModeName());
        } else if (aKeys != null && !aKeys.isEmpty()) {           
            setBooleanFlag(IS_DEF_AS_ALLOW_DUPLICATES_IN_LIST, aAllowDuplicates);
            DataPageMetaDataForKeys propData = getOrCreateDataPageMetaDataForKeys();
            String[] keys = aKeys.toArray(new String[aKeys.size()]);           
            propData.setFilterKeys(keys);
            // Indexing pages with values of specified keys.
            indexPagesByKeys(keys);
        }
    }

    /**
     * Returns the keys used to filter the list.
     * 
     * @return String[]
     */
    protected String[] getListKeys() {
    return getDataPageMetaDataForKeys().getFilterKeys();
    }

    /**
     * Checks if duplicate pages in the list are allowed.
     * 
     * @return boolean
     */
    @Override
    public boolean isDefAsAllowDuplicates() {
        return getBooleanFlag(IS_DEF_AS_ALLOW_DUPLICATES_IN_LIST);
    }

    /**
     * This method returns the property instance filtered using the FilterKeys, or null if
     * no keys are defined or no pages match.
     * 
     * @param aKeyValueMap
     * @return FilteredClipboardProperty
     */
    @Override
    public FilteredClipboardProperty getFromListByKeys(StringMap aKeyValueMap) {

        // A list that is not read-only is only logged with a stack trace, not rejected.
        if (!isList()) {
            throw new WrongModeException("Keys to filter the list can be applied only on a list type page.");
        }

        if (!isReadOnly()) {
            oLog.error("Keys to filter the list can be applied only on a read only type page.", new Throwable());
        }

        String[] keys = getListKeys();

        // The lookup key is the key values in key order, joined with ':'. A missing key value
        // counts as "". Example: keys {A,B} with A="x" and B missing give "x:". This must match
        // the form built in indexPagesByKeys.
        if ((keys != null) && (keys.length != 0)) {
            StringBuilder propIndex = StringBuilderFactory.acquire();

            for (String key : keys) {
                String value = aKeyValueMap.getString(key);
                propIndex.append(value != null ? value : "").append(":");
            }

            // Drops the trailing ':' added after the last value. keys is non-empty here, so the
            // builder is never empty.
            propIndex.deleteCharAt(propIndex.length() - 1);
            // Get the properties for the requested index
            Map<String, FilteredClipboardProperty> filteredList = getDataPageMetaDataForKeys().getPropertiesFilteredOnValuesOfFilterKeys();
            // exchangeForString hands the builder back to the factory. This branch does not
            // release it again.
            return (filteredList != null ? filteredList.get(StringBuilderFactory.exchangeForString(propIndex))
                                         : null);

        } else {
            return null;
        }
    }

    /**
     * This method indexes the pages with values of the keys specified by the rule.
     * 
     * @param aKeys
     */
    void indexPagesByKeys(String[] aKeys) {

        Map<String, FilteredClipboardProperty> pageDictionary = new HashMap<String, FilteredClipboardProperty>();
        StringBuilder propIndex = null;

        try {
            propIndex = StringBuilderFactory.acquire();
            Iterator pageIterator = null;
            ClipboardPropertyAPI lThis = this.getThis();
            // A lightweight list is walked through its virtual row iterator, because it has no
            // mListValues to iterate.
            if (lThis.isLightWeightList()) {
                pageIterator = new VirtualPageListIterator(lThis);
            
            }
            else {
                pageIterator = getListValues().iterator();
            }

            while (pageIterator.hasNext()) {

                ClipboardProperty pageProp = (ClipboardProperty) pageIterator.next();

                // The builder is reused for every page, so it is emptied before each key is built.
                propIndex.delete(0, propIndex.length());

                for (String key : aKeys) {
                    String keyValue = pageProp.getPageValue().getStringIfPresent(key);
                    propIndex.append(keyValue == null ? "" : keyValue).append(":");
                }

                // Create the propIndex string and store it.
                propIndex.deleteCharAt(propIndex.length() - 1);

                if (pageDictionary.get(propIndex.toString()) == null) {
                  FilteredClipboardPropertyImpl filterListProp = new  FilteredClipboardPropertyImpl(this);
                    filterListProp.addIndex(pageProp.indexOf());
                    pageDictionary.put(propIndex.toString(), filterListProp);
                } else {
                    if (!isDefAsAllowDuplicates()) {
                        throw new PRRuntimeException("Encountered duplicate page property with keys - "
                                                     + Arrays.toString(aKeys) + ", where as the list " + getName()
                                                     + " is defined not to allow duplicates.");
                    }
                  FilteredClipboardPropertyImpl filterListProp = (FilteredClipboardPropertyImpl) pageDictionary.get(propIndex.toString());
                    filterListProp.addIndex(pageProp.indexOf());
                }

            }

            // The new index replaces the old one only after the whole list has been walked without
            // error.
            getOrCreateDataPageMetaDataForKeys().setPropertiesFilteredOnValuesOfFilterKeys(pageDictionary);

        } finally {
            // The pooled builder goes back to the factory even when a duplicate throws.
            if (propIndex != null) {
                StringBuilderFactory.release(propIndex);
            }
        }
    }

   /**
   * @return Returns the mLW.
   */
   protected LW getmLW() {
     return mInfrequentlyUsed == null ? null : (LW)getFromArray(indexes.LW.index);
   }

  /**
   * @param aName The mLW to set.
   */
  protected void setmLW(LW aName) {
    addToReference(aName, indexes.LW.index);
  }
  
   /**
   * @return Returns the mObjectValue.
   */
   Object getmObjectValue() {
        // For a special Java property the attached Java object is asked first. A null result falls
        // back to the locally stored value.
        Object objValue = null;
        if (isSpecialJavaProperty())
        {
            objValue = getJavaObjectValue();
            if (objValue != null)
            {
                return objValue;
            }
        }
        return mInfrequentlyUsed == null ? null : getFromArray(indexes.OBJ_VALUE.index);
    }

    /**
     * @param aObjectValue
     *            The mObjectValue to set.
     */
     void setmObjectValue(Object aObjectValue) {
        // The local slot is written only when the Java wrapper did not accept the value, so one
        // value is not stored in both places.
        boolean setInJava = false;
        if (isSpecialJavaProperty()) {
            setInJava = setJavaObjectValue(aObjectValue);
        }
        if (!setInJava) {
       addToReference(aObjectValue, indexes.OBJ_VALUE.index);
        }
    }

    /**
     * Returns cached native data if the type matches
     * @return
     */
    Object getCachedNativeData() {
        return getCachedNativeData(checkType());
    }
    
   /**
     * Returns cached native data if it matches the requested type
   * @return
   */
    Object getCachedNativeData(char aType) {
     // Cached native data is returned only when it fits the requested type. Otherwise the caller
     // gets null and has to convert from the string value.
     Object data = mInfrequentlyUsed == null ? null : getFromArray(indexes.CACHED_NATIVE_DATA.index);
     if(ClipboardUtilitiesImpl.isNativeTypeCompatible(aType, data)){
         return data;
     }
     return null;
   }
     
    /**
   * @param aObjectValue The cached native data to set.
   */
     void setCachedNativeData(Object aObjectValue) {
    addToReference(aObjectValue, indexes.CACHED_NATIVE_DATA.index);
   }
    
  /**
   * @return Returns the mRuntimeQualifierMap.
   */
    @Override
    public HashStringMap getmRuntimeQualifierMap() {
      return mInfrequentlyUsed == null ? null : (HashStringMap)getFromArray(indexes.RT_QUAL_MAP.index);
    }

  /**
   * @param aRuntimeQualifierMap The mRuntimeQualifierMap to set.
   */
     void setmRuntimeQualifierMap(HashStringMap aRuntimeQualifierMap) {
    addToReference(aRuntimeQualifierMap, indexes.RT_QUAL_MAP.index);
  }
  
  /**
   * @return Returns the mReferenceInformation.
   */
  ReferencePropertyLink.I getmReferenceInformation() {
    return mInfrequentlyUsed == null ? null : (ReferencePropertyLink.I)getFromArray(indexes.REF_INFO.index);
  }

  /**
   * @param aReferenceInformation The mReferenceInformation to set.
   */
  void setmReferenceInformation(ReferencePropertyLink.I aReferenceInformation) {
    
    // Only an initialized link is fixed to this property and stored. Any other input clears the
    // slot. IS_REFERENCE follows whether a link was stored.
    boolean isRefValid = (aReferenceInformation != null) && aReferenceInformation.isInitialized();
    if(isRefValid){
          ((ReferencePropertyLinkBase)aReferenceInformation).fixToPhysicalProperty(this);
      addToReference(aReferenceInformation, indexes.REF_INFO.index);
        }
    else{
      addToReference(null, indexes.REF_INFO.index);
        }
    setBooleanFlag(IS_REFERENCE, isRefValid);
    }

    /**
   * @return Returns the back links of this property, or a copy of them.
   */
    Set<ReferencePropertyLink.I> getmBackReferenceInformation(boolean aReturnCopyOfBackRefs) {
    // With aReturnCopyOfBackRefs false, the stored set itself is returned, possibly null. With
    // true, a fresh HashSet or an empty set is returned, so the caller may change it while walking
    // it.
    Set<ReferencePropertyLink.I> backReferenceInformation = mInfrequentlyUsed == null ? null : (Set<ReferencePropertyLink.I>)getFromArray(indexes.BACK_REF_INFO.index);
    if (!aReturnCopyOfBackRefs) {
            return backReferenceInformation;
        }
        return backReferenceInformation == null ? Collections.<ReferencePropertyLink.I> emptySet()
                                                : new HashSet<ReferencePropertyLink.I>(backReferenceInformation);
    }

    /**
   * @param aBackReferenceInformation The mBackReferenceInformation to set.
   */
    void setmBackReferenceInformation(Set<ReferencePropertyLink.I> aBackReferenceInformation) {
    addToReference(aBackReferenceInformation, indexes.BACK_REF_INFO.index);
    }

  /**
   * @return Returns the mVL.
   */
    VL getmVL() {
      return mInfrequentlyUsed == null ? null : (VL)getFromArray(indexes.VL.index);
    }

    /**
     * @param aVL
     *            The mVL to set.
     */
    void setmVL(VL aVL) {
    addToReference(aVL, indexes.VL.index);
    }


    /**
     * @return Returns the mIsDefinedAsReference.
     */
    protected char getmIsDefinedAsReference() {
        if (getBooleanFlag(IS_DEF_AS_REFERENCE_YES)) {
            return 'y';
        } else if (getBooleanFlag(IS_DEF_AS_REFERENCE_NO)) {
            return 'n';
        } else {
            return 'u';
        }
    }

    /**
     * @param pMIsDefinedAsReference
     *            The mIsDefinedAsReference to set.
     */
    protected void setmIsDefinedAsReference(char pMIsDefinedAsReference) {
        switch (pMIsDefinedAsReference) {
        case 'u':
            setBooleanFlag(IS_DEF_AS_REFERENCE_NO, false);
            setBooleanFlag(IS_DEF_AS_REFERENCE_YES, false);
            setBooleanFlag(IS_DEF_AS_REFERENCE_UNKNOWN, true);
            break;
        case 'y':
            setBooleanFlag(IS_DEF_AS_REFERENCE_NO, false);
            setBooleanFlag(IS_DEF_AS_REFERENCE_YES, true);
            setBooleanFlag(IS_DEF_AS_REFERENCE_UNKNOWN, false);
            break;
        case 'n':
            setBooleanFlag(IS_DEF_AS_REFERENCE_NO, true);
            setBooleanFlag(IS_DEF_AS_REFERENCE_YES, false);
            setBooleanFlag(IS_DEF_AS_REFERENCE_UNKNOWN, false);
            break;
        }
    }

    /**
     * @return Returns the mIsDefinedAsAssociation.
     */
    protected char getmIsDefinedAsAssociation() {
        if (getBooleanFlag(IS_DEF_AS_ASSOC_YES)) {
            return 'y';
        } else if (getBooleanFlag(IS_DEF_AS_ASSOC_NO)) {
            return 'n';
        } else {
            return 'u';
        }
    }

    /**
     * @param pMIsDefinedAsAssociation
     *            The mIsDefinedAsAssociation to set.
     */
    protected void setmIsDefinedAsAssociation(char pMIsDefinedAsAssociation) {
        switch (pMIsDefinedAsAssociation) {
        case 'u':
            setBooleanFlag(IS_DEF_AS_ASSOC_YES, false);
            setBooleanFlag(IS_DEF_AS_ASSOC_NO, false);
            setBooleanFlag(IS_DEF_AS_ASSOC_UNKNOWN, true);
            break;
        case 'y':
            setBooleanFlag(IS_DEF_AS_ASSOC_YES, true);
            setBooleanFlag(IS_DEF_AS_ASSOC_NO, false);
            setBooleanFlag(IS_DEF_AS_ASSOC_UNKNOWN, false);
            break;
        case 'n':
            setBooleanFlag(IS_DEF_AS_ASSOC_YES, false);
            setBooleanFlag(IS_DEF_AS_ASSOC_NO, true);
            setBooleanFlag(IS_DEF_AS_ASSOC_UNKNOWN, false);
            break;
        }
    }

    

    /**
     * @return Returns the mIsTransientProperty.
     */
    @Override
    public char getIsTransientProperty() {
        if (getBooleanFlag(IS_DEF_AS_TRANSIENT_YES)) {
            return 'y';
        } else if (getBooleanFlag(IS_DEF_AS_TRANSIENT_NO)) {
            return 'n';
        }
        return 'u';
    }

    /**
     * @param pMIsTransientProperty
     *            The mIsTransientProperty to set.
     */
    @Override
    public void setIsDefinedAsTransient(char pMIsTransientProperty) {

        switch (pMIsTransientProperty) {
        case 'n':
            setBooleanFlag(IS_DEF_AS_TRANSIENT_YES, false);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_NO, true);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_UNKNOWN, false);
            break;
        case 'u':
            setBooleanFlag(IS_DEF_AS_TRANSIENT_YES, false);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_NO, false);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_UNKNOWN,true);
            break;
        case 'y':
            setBooleanFlag(IS_DEF_AS_TRANSIENT_YES, true);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_NO, false);
            setBooleanFlag(IS_DEF_AS_TRANSIENT_UNKNOWN,false);
            break;
        }
    }

   

    /**
     * @param pMIsDefinedAsAutoPopulate
     *            The mIsDefinedAsAutoPopulate to set.
     */
    protected void setmIsDefinedAsAutoPopulate(boolean pMIsDefinedAsAutoPopulate) {
          setBooleanFlag(IS_DEF_AS_AUTO_POPULATE,pMIsDefinedAsAutoPopulate);
    }

    /**
     * @return Returns the mIsDefinedAsAutoPopulate.
     */
    protected boolean getmIsDefinedAsAutoPopulate() {
              return getBooleanFlag(IS_DEF_AS_AUTO_POPULATE);
    }
  
    /**
   * @return Returns the mValueIs.
   */
   protected char getmValueIs() {
      // External takes priority over init, which takes priority over none. When none of those
      // three bits is set the result is 'V', whether or not the VALID bit is on.
      if (getBooleanFlag(VALUEIS_FLAG_EXTERNAL)) {
        return 'X';
      } else if (getBooleanFlag(VALUEIS_FLAG_INIT)) {
        return 'I';
      } else if (getBooleanFlag(VALUEIS_FLAG_NONE)) {
        return ' ';
      } else {
        return 'V';
      }
    }
  
    /**
   * @param aValueIs The mValueIs to set.
   */
   protected final void setmValueIs(char aValueIs) {
        switch (aValueIs) {
        case 'X':
            setBooleanFlag(VALUEIS_FLAG_EXTERNAL, true);
            setBooleanFlag(VALUEIS_FLAG_INIT,false);
            setBooleanFlag(VALUEIS_FLAG_NONE, false);
            setBooleanFlag(VALUEIS_FLAG_VALID, false);
            break;
        case ' ':
            setBooleanFlag(VALUEIS_FLAG_EXTERNAL, false);
            setBooleanFlag(VALUEIS_FLAG_INIT,false);
            setBooleanFlag(VALUEIS_FLAG_NONE, true);
            setBooleanFlag(VALUEIS_FLAG_VALID, false);
            break;
        case 'I':
            setBooleanFlag(VALUEIS_FLAG_EXTERNAL, false);
            setBooleanFlag(VALUEIS_FLAG_INIT,true);
            setBooleanFlag(VALUEIS_FLAG_NONE, false);
            setBooleanFlag(VALUEIS_FLAG_VALID, false);
            break;
        case 'V':
            setBooleanFlag(VALUEIS_FLAG_EXTERNAL, false);
            setBooleanFlag(VALUEIS_FLAG_INIT,false);
            setBooleanFlag(VALUEIS_FLAG_NONE, false);
            setBooleanFlag(VALUEIS_FLAG_VALID, true);
            break;
        }
    }

    /**
     * VirtualClassPage is one class's view of a virtual list row: a frame page holding pxObjClass,
     * the set of property references it maps, and one column property per column position. A
     * position may hold null.
     */
    protected class VirtualClassPage implements Serializable
    {
        private static final long serialVersionUID = 7526472205622876147L;
        protected VirtualListPropertyElement mVirtualClipboardPage;
        protected String mVirtualPageClass;
        protected Set<String> mProperties = new HashSet<String>();
        protected List<VirtualClipboardPropertyImpl> mColumns;

        boolean usesProperty(String aReference) {
            return mProperties.contains(aReference);
        }

        /**
         * Blanks every non-null column, so that values from another class's row do not show
         * through.
         */
        void clear() {
            for (int i = 0; i < mColumns.size(); i++) {
                if (mColumns.get(i) != null)
                    mColumns.get(i).setVirtualValue("");
            }
        }

        VirtualClassPage(ClipboardPropertyBase aResultsProperty, ClipboardPage aClassGroupPage, int aMappingSize,
                         ClipboardProperty aMappings, String aListClass) {
            mColumns = new ArrayList<VirtualClipboardPropertyImpl>(aMappingSize);
            // Without a class-group page, the class falls back from aListClass to the parent
            // page's pyObjClass, and an empty class becomes "@baseclass". Property names come from
            // pyMapping entries and gain a leading "." if they lack one. A group name adds
            // .pxPages(...) segments in front.
            if(null == aClassGroupPage){
                mVirtualPageClass = aListClass != null ? aListClass : aResultsProperty.getParentPage().getString("pyObjClass");
        if(mVirtualPageClass.length()==0){
          mVirtualPageClass ="@baseclass";
        }
                if(null == aMappings)
                  aMappings = aResultsProperty.getParentPage().getProperty("pyMapping");
                Iterator<ClipboardProperty> props = aMappings.iterator();
                while (props.hasNext()) {
                    //create a list of properties that will correspond to the columns
                    ClipboardPage page = props.next().getPageValue();
                    String propertyName = ((ClipboardPageAPI)page).getRawString("pyPropertyName", false);
                    if(!propertyName.startsWith("."))
                      propertyName = StringUtils.concat(0, ".", propertyName);
                    String groupName = ((ClipboardPageAPI)page).getRawString("pyGroupName", false);
                    if(groupName.length()>0){
                      propertyName = StringUtils.concat(0, constructPxPages(groupName), propertyName);
                    }
                mProperties.add(propertyName);
                }
            } else{
              // With a class-group page, the class is read from pyClassName and the property names
              // from the pyProperties list.
              mVirtualPageClass = aClassGroupPage.getString("pyClassName");
              Iterator<ClipboardProperty> props = aClassGroupPage.getProperty("pyProperties").iterator();
              while (props.hasNext()) {
                  String propertyName = props.next().getStringValue();
                  if(!propertyName.startsWith("."))
                    propertyName = StringUtils.concat(0, ".", propertyName);
                  mProperties.add(propertyName);
              }
          }

            // Every class page gets a pxObjClass column set to its class, so each loaded row
            // reports its own class.
            VirtualClipboardPageImpl basePage = new VirtualClipboardPageImpl(mVirtualPageClass, "", aResultsProperty);
            basePage.getClassInfo(mVirtualPageClass);
            VirtualClipboardPropertyImpl vpi = new VirtualClipboardPropertyImpl(mVirtualPageClass, "pxObjClass",
                    basePage, 's');
            vpi.setVirtualValue(mVirtualPageClass);
            basePage.adoptVirtualProperty("pxObjClass", vpi);
            mVirtualClipboardPage = new VirtualListPropertyElement(basePage);
            mVirtualClipboardPage.setParent(aResultsProperty);
            mVirtualClipboardPage.lookupDictionaryDefinition();
        }

        /**
         * The copy constructor shares the property set's contents and the class, but builds a new
         * frame page parented to aSourceResultsProp. Its column list starts empty, with only the
         * capacity of the source's.
         */
        VirtualClassPage(VirtualClassPage aSourceVirtualClassPage, ClipboardPropertyBase aSourceResultsProp) {
            mColumns = new ArrayList<VirtualClipboardPropertyImpl>(aSourceVirtualClassPage.mColumns.size());
            mProperties.addAll(aSourceVirtualClassPage.mProperties);
            mVirtualPageClass = aSourceVirtualClassPage.mVirtualPageClass;

            VirtualClipboardPageImpl basePage = new VirtualClipboardPageImpl(mVirtualPageClass, "",
                    aSourceResultsProp);
            basePage.getClassInfo(mVirtualPageClass);
            VirtualClipboardPropertyImpl vpi = new VirtualClipboardPropertyImpl(mVirtualPageClass, "pxObjClass",
                    basePage, 's');
            vpi.setVirtualValue(mVirtualPageClass);
            basePage.adoptVirtualProperty("pxObjClass", vpi);
            mVirtualClipboardPage = new VirtualListPropertyElement(basePage);
            mVirtualClipboardPage.setParent(aSourceResultsProp);
            mVirtualClipboardPage.lookupDictionaryDefinition();
        }

        /**
         * Reports the estimated data size for the virtual classes in this page.
         * @return The estimate data size in bytes.
         */
        public int estimateDataSize() {
            // The 32 bytes are a fixed base estimate. HashSet entry overhead is counted per
            // property, while the String contents of the set are not counted.
            int estimatedSize = 32;
            MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
            if (mVirtualClipboardPage != null) {
                estimatedSize += mVirtualClipboardPage.estimateDataSize();
            }

            if (mProperties != null) {
                estimatedSize += estimator.getHashSetOverhead();

                int size = mProperties.size();
                estimatedSize +=  estimator.getHashSetEntryOverhead() * size;
            }

            Iterator<VirtualClipboardPropertyImpl> itr;
            if (mColumns != null) {
                estimatedSize += estimator.getArrayListOverhead();
                itr = mColumns.iterator();

                while (itr.hasNext()) {
                    VirtualClipboardPropertyImpl currentColumn = itr.next();
                    if (currentColumn != null) {
                        estimatedSize += currentColumn.estimateDataSize();
                    }
                }
            }
            return estimatedSize;
        }
    }

    abstract void clearInternalValue();

    @Override
    public int getEstimatedVirtualSize()
    {
        int retVal = 0;
        if (isVirtualProperty() && getmVL() != null && getmVL().mVirtualListContainer != null)
        {
            retVal = getmVL().estimateDataSize();
        }
        return retVal;
    }

    @Override
    public boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute)
    {
        return seekValue(aTools, aAlwaysRecompute, false);
    }

    /**
   * Seeks the value of this property through the inference engine, unless it is
   * a scalar that already has a value and aAlwaysRecompute is false.
   *
   * @see     ClipboardProperty#toBoolean()
   * @see     ClipboardProperty#toDate()
   * @see     ClipboardProperty#toDouble()
   * @see     ClipboardProperty#toInteger()
   * @return  false if aTools is null, true otherwise
   */
    public final boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute, boolean aPreventMissingPropertyException)
    {
        return seekValue(aTools, null, aAlwaysRecompute, aPreventMissingPropertyException);
    }

    /**
     * This method promotes a lazy get to a proper get based on the ReferenceAndContext input. 
     */
    public final boolean seekValue(PublicAPI aTools, ReferenceAndContext aRAC, boolean aAlwaysRecompute, boolean aPreventMissingPropertyException)
    {
      // logging happens before the parameter check
      if (oLogClipboardAutochain.isDebugEnabled())
      {
        JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(getTopLevelPage(),
                String.format("seekValue(): %s", getReference()), "AutoChain-SeekValue");
        oLogClipboardAutochain.debug(message);
      }
      // The debug log above is written even when aTools is null and nothing is sought.
      if(aTools == null)
      return false;
      
      // Short circuit in common case:
      // 1) This is a scalar
      // 2) Has already been set
      // 3) Does not require recompute.
      //
      if(!aAlwaysRecompute && isScalar() && hasValue()  && !isEmpty(true) && hasValueBeenSet())
      {
        if (oLogClipboardAutochain.isInfoEnabled())
        {
          JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(getTopLevelPage(),
                  String.format("seekValue(): Ignoring; property has value and alwaysRecompute is set to false: %s",
                  getReference()), "AutoChain-SeekValue");
          oLogClipboardAutochain.info(message);
        }
        return true;
      }
      InferenceEngine iInfEngine = PREngineProvider.getExec().getInferenceEngine();
      iInfEngine.seekGoalValue(aTools, this, aRAC, aPreventMissingPropertyException);
      return true;
  }

    /**
   * Seeks the value of this property without forcing a recompute.
   *
   * @see     ClipboardProperty#toBoolean()
   * @see     ClipboardProperty#toDate()
   * @see     ClipboardProperty#toDouble()
   * @see     ClipboardProperty#toInteger()
   * @return  indication about success
   */
  @Override
  public boolean seekValue(PublicAPI aTools) {
    return seekValue(aTools, false);
  }
  
   /**
   * {@inheritDoc}.
   */
  @Override
  public List<ReferenceAndContext> getAllReferences() {
    List<ReferenceAndContext> result = new ArrayList<ReferenceAndContext>(2);
    PropertyReferenceImpl startingRef = PropertyReferenceFactory.acquire();
    getAllReferences(startingRef, result, null,  true, null);
    return result;
  }

  /**
   * Follows each valid back link to the property that refers to this one, and gathers that
   * property's references as well. Links whose referring property is missing, is this property, or
   * has no forward reference are dropped, and the cleaned set is written back.
   */
  private void handleBackReferences(PropertyReference.I aRefSoFar, List<ReferenceAndContext> aRunningList, ClipboardPage aParentPage, boolean aIsTargetProperty, String aElementSubscript) {
    if (!gDisableReferencePropertyChangeTracking && hasBackReference()) {
      Set<ReferencePropertyLink.I> backRefsCopy = getValidBackReferences(true);
            Iterator<ReferencePropertyLink.I> backRefsCopyIter = backRefsCopy.iterator();
            while (backRefsCopyIter.hasNext()) {
                ReferencePropertyLink.I reflink = backRefsCopyIter.next();
                ClipboardPropertyBase referringProp = (ClipboardPropertyBase) reflink.getReferenceProperty(this);
                // Check to make sure forward ref, if this property is a reference property
                if (referringProp != null && referringProp != this && referringProp.getForwardReference() != null) {
                    if (ReferencePropertyLink.oLog.isDebugEnabled()
                        && !(reflink.equals(referringProp.getForwardReference()))) {
                        ReferencePropertyLink.oLog.debug("handleBackReferences: didn't remove backlink from src "
                                                         + getReference()
                                                         + " even though ref prop's forward ref doesn't match - "
                                                         + referringProp.getForwardReference());
                    }

                    // Each referring property gets its own writable copy of the path built so far,
                    // so the branches do not change each other's paths.
                    referringProp.getAllReferences((PropertyReferenceImpl)aRefSoFar.createWritableCopy(), aRunningList, aParentPage, aIsTargetProperty, aElementSubscript);
                } else {
                    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
                        String msg = "handleBackReferences: removing backlink for src " + getReference() + " - ref prop ";
                        if (referringProp == null) {
                            msg += "null";
                        } else {
                            msg += "has forward ref " + referringProp.getForwardReference();
                        }
                        ReferencePropertyLink.oLog.debug(msg + ", removing backref " + reflink);
                    }
                    backRefsCopyIter.remove();
                }
            }
      setmBackReferenceInformation(backRefsCopy);
        }
    }
    
  /**
   * Builds the full reference of this property by walking up through its parents and prepending
   * one segment at each level. Back-referencing paths are added along the way. When a top-level
   * page is reached, the finished reference is added with its top-level and parent context.
   */
  void getAllReferences(PropertyReferenceImpl aRefSoFar, List<ReferenceAndContext> aRunningList, ClipboardPage aParentPage, boolean aIsTargetProperty, String aElementSubscript )
  {
    handleBackReferences(aRefSoFar, aRunningList, aParentPage, aIsTargetProperty, null);
    
    ClipboardProperty thisProp = this;
    ClipboardProperty parentProp = thisProp.getParentProperty();
    if (parentProp == null)
    {
      if (thisProp.getName().length() > 0)
        aRefSoFar.add(0, thisProp.getName(), aElementSubscript);
    }
    else if (parentProp.isList())
    {
      // A child of a list must have its list-element flag set. Otherwise the list is treated as
      // corrupt and an exception is thrown.
      if (!thisProp.isListElement())
        throw new PRRuntimeException("corrupt list: property in list " + parentProp.getReference() + " is not marked as list element");
      String index = Integer.toString(thisProp.indexOf());
      ((ClipboardPropertyBase)parentProp).handleBackReferences(aRefSoFar, aRunningList, aParentPage, aIsTargetProperty, index);
      aRefSoFar.add(0, parentProp.getName(), index);
      parentProp = parentProp.getParentProperty();
    }
    else if (parentProp.isGroup()) {
            ((ClipboardPropertyBase) parentProp).handleBackReferences(aRefSoFar, aRunningList, aParentPage, aIsTargetProperty,
                                                                      thisProp.getName());
            aRefSoFar.add(0, parentProp.getName(), thisProp.getName());
            parentProp = parentProp.getParentProperty();
    }
    else
    {
      aRefSoFar.add(0, thisProp.getName(), aElementSubscript);
    }
    
    // A parent property with no parent page is treated as the top, so the walk stops there.
    if (parentProp != null && parentProp.getParentPage() == null) {
            parentProp = null;
    }
    
    if (parentProp == null) {
            // handle back references to the top level page as well
            ClipboardPage topLevelPage = thisProp.getParentPage();
      if (topLevelPage != null) {
        ((ClipboardPageImpl)topLevelPage).handleBackReferences(aRefSoFar, aRunningList, aParentPage, aIsTargetProperty, null);
      }
    
      // The null segment at the front marks the top of the path.
      aRefSoFar.add(0, null, null);
    }
    
    if (parentProp == null)
    {
            ClipboardPage topLevelPage = thisProp.getParentPage();
      // Pages of class "Code-..." are not used as the top. The walk moves down one segment at a
      // time until it reaches a page of another class, or gives up when two or fewer segments
      // remain.
      while (topLevelPage != null && topLevelPage.getClassName().startsWith("Code-"))
      {
        if (aRefSoFar.size() <= 2)
          topLevelPage = null;
        else
        {
                    topLevelPage = topLevelPage.getPage(aRefSoFar.toString(1, 2));
          aRefSoFar.remove(1);
        }
      }

      if (topLevelPage != null)
      {
                PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(aRefSoFar.toString());
        // The pool returns its own copy of the reference, so the working reference can go back to
        // the factory before it is added to the list.
        PropertyReferenceFactory.release(aRefSoFar);
                aRunningList.add(new ReferenceAndContext(cachedRef, topLevelPage, aParentPage == null ? topLevelPage
                                                                                                      : aParentPage));
      }
    }
    else if (parentProp instanceof ClipboardPropertyBase)
    {
      ((ClipboardPropertyBase)parentProp).getAllReferences(aRefSoFar, aRunningList, aIsTargetProperty ? parentProp.getPageValue() : aParentPage, false, null );
    }
  }

  /**
   * @param aReference A relative reference to another property
   */
    @Override
    public ClipboardProperty getProperty(String aReference)
    {
        // The reference is handled by mode: a page mode resolves it on the page value, a group
        // mode looks it up by subscript, and a list mode reads it as a 1-based integer position,
        // so a non-numeric reference throws NumberFormatException.
        switch (checkMode())
        {
        case '?':
        case 'S':
            return getPageValue().getProperty(aReference);
        case 'G':
        case 'U':
        case 'g':
        case 'O':
            return getPropertyValue(aReference);
        case 'l':
        case 'L':
        case 'u':
        case 'o':
        case 'y':
            return getPropertyValue(Integer.parseInt(aReference));
        default:
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getProperty(String)",
                    "a non-String", "encountered while trying to get " + aReference);
        }
    }


    void validate()
    {
        com.lanritec.belvarex.data.external.dictionary.EngineDictionary.I dict = getDictionary();
        if (dict != null)
        {
            dict.validate(this);
        }
        else
        {
            ClipboardPageBase parentPage = (ClipboardPageBase)getParentPage();
            // A missing dictionary is fatal once the environment is initialized. During startup it
            // is only logged.
            if ((parentPage == null || parentPage.useDictionaryLookup()))
            {
                if (PREngineProvider.getSession().isEnvironmentInitialized())
                    throw new PRRuntimeException("Dictionary reference not available in this thread.");
                else
                {
                    oLog.error("Could not validate " + getReference() + ".  Dictionary is not available.");
                }
            }
        }
  }

    /**
     * @param aSourceValue The value to move into this property
     */
    @Override
    public boolean moveValue(Object aSourceValue)
    {
        // The source is first detached from wherever it lives, so setValue does not leave it in
        // two places. A page that is a property's value is detached by clearing that property.
        if (isReadOnly())
            throw new ReadOnlyException(getReference(), getClass().getName(), "moveValue(Object)");

        // remove the property from its current parent
        if (aSourceValue instanceof ClipboardProperty)
        {
            ((ClipboardProperty)aSourceValue).removeFromClipboard();
        }
        else if (aSourceValue instanceof ClipboardPage)
        {
            ClipboardProperty parentProp = ((ClipboardPage)aSourceValue).getParentProperty();
            if (parentProp == null)
            {
                ((ClipboardPage)aSourceValue).removeFromClipboard();
            }
            else
            {
                parentProp.clearValue();
            }
        }

        return setValue(aSourceValue);
    }

   boolean setName(String aName)
   {
    return setName(aName, false, false, false);
  }

   boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm)
   {
    return setName(aName, aAllowNullName, aFromStorageForm, false);
  }

  @Override
  public boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm, boolean aSkipValidIdentiferCheck) {
    // A null or "" name is accepted only when allowed. Special Java behaviour is turned off
    // because there is no name to bind to.
    if(aAllowNullName && ((aName == null) || (aName.equals("")))) {
      mName = aName;
      setBooleanFlag(IS_SPL_JAVA_PROPERTY, false);
      return true;
    }
    String oldName = null;
    // Names from storage form skip trimming, validation and re-keying, because the parent page's
    // map is built elsewhere in that path.
    if (!aFromStorageForm) {
      aName = PropertyReferenceImpl.trimTrailingSpaces(aName);
            oldName = mName;
      // Setting the same name again is a no-op and does not touch the parent map.
      if (aName.equals(oldName)) {
        return true;
            }
            if (!aSkipValidIdentiferCheck && (!PropertyReferenceImpl.isValidIdentifier(aName))) {
        throw new InvalidReferenceException(aName, "invalid property name: '" + aName + "'");
            }
        }
    mName = aName;
    if (!aFromStorageForm) {
            ClipboardPage page = getParentPageOrGroup();
            // The parent page's map is keyed by name, so the entry is removed under the old name
            // and put back under the new one.
            if (page != null) {
                page.remove(oldName);
                page.put(this);
            }
        }
    return true;
    }

    

    /**
     * <code>isModifiable</code> returns true if a ClipboardProperty can be modified.
     * This will return true if the property is not protected
     *
     * @return a <code>boolean</code> value indicating wether the property can be modified
     */
    @Override
    public boolean isModifiable()
    {
        return !hasAttrProtected();
    }

    /**
     * Returns whether this property is defined as an error or if it has
     * an invalid value.
     */
    @Override
    public boolean isBad()
    {
        // The stream is expanded first, so the check sees loaded values instead of the unexpanded
        // form.
        expandStream();
        return hasInvalidValue() || hasAttrError();
    }

    /**
     * <code>isScalar</code> returns true if a ClipboardProperty is scalar.
     *
     * @return a <code>boolean</code> value indicating wether the property is a string
     */
    @Override
    public boolean isScalar()
    {
        lookupDictionaryDefinition();
        return (checkMode() == 's') || (checkMode() == 'r');
    }


    void initializeTracking() {
        booleanSettings &= ~FLAG_CHANGESCOPE_STEP;
        booleanSettings &= ~FLAG_CHANGESCOPE_COMMIT_INDEX;
        booleanSettings &= ~FLAG_CHANGESCOPE_COMMIT_TRIGGER;
    }

    /* This method is used by tracking frameworks to avoid tracking
     * the same state in the same scope.
     */
    @Override
    public void setTracked(int aScope) {
        // The scope values 1, 2 and 4 map to one bit each. Any other value is ignored, so scope 8
        // can never be marked as tracked.
        switch (aScope) {
        case 1:
            booleanSettings |= FLAG_CHANGESCOPE_STEP;
            break;
        case 2:
            booleanSettings |= FLAG_CHANGESCOPE_COMMIT_INDEX;
            break;
        case 4:
            booleanSettings |= FLAG_CHANGESCOPE_COMMIT_TRIGGER;
            break;
        default:break;
        }
    }

    /* This method can be used by tracking frameworks to reset the tracking optimization.
     * The tracked status is based on scope.
     */
    @Override
    public void clearTracked(int aScope) {
        switch (aScope) {
        case 1:
            booleanSettings &= ~FLAG_CHANGESCOPE_STEP;
            break;
        case 2:
            booleanSettings &= ~FLAG_CHANGESCOPE_COMMIT_INDEX;
            break;
        case 4:
            booleanSettings &= ~FLAG_CHANGESCOPE_COMMIT_TRIGGER;
            break;
        default:break;
        }
       
    }

    @Override
    public boolean toBoolean()
    {
        return toBooleanThrows(false);
    }

    /**
     * Returns whether the property has a dictionary error.
     * @return <code>true</code> if the property has an attr.error,
     * <code>false</code> otherwise.
     */
    @Override
    public abstract boolean hasAttrError();

    abstract boolean hasAttrProtected(boolean aIncludeInherited);

    
    /**
     * @return true if this property has reserved access
     */
    @Override
    public boolean hasAccessReserved()
    {
        return PropertyInfoBase.hasAccessReserved(mName);
    }


    protected ClipboardPropertyAPI getThis()
    {
      return getThis(false,false);
    }

    protected abstract ClipboardPropertyAPI getThis(boolean aForWrite,boolean aByPassReadOnly);


    protected abstract ClipboardPropertyAPI getThis(boolean aForWrite,boolean aByPassReadOnly,boolean aCreateIfNeeded);

  /**
   * <code>getStringValue</code> returns the java.lang.String value of an element in a List of Strings.
   *
   * @param aIndex an <code>int</code> value, giving the one-based index element in a string list
   *
   * @return the String value of the element
   */
    @Override
    public String getStringValue(int aIndex)
    {
        ClipboardPropertyAPI lThis = getThis();

        // An indistinct list is narrowed to a string list on first indexed access.
        if (!(isIndistinctList()) && checkMode() != 'l' && checkMode() != 'y')
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(),
                    "getStringValue(int)", "String List");
        else if (isIndistinctList())
            setMode('l');

        List listValues = getListValues();

        // Index size + 1 appends a new string element and reads it. Index -1 appends and reads the
        // last element. Example: with 3 elements, index 4 creates element 4.
        if (aIndex == (listValues.size() + 1))
        {
            boolean isReadOnly = lThis.isReadOnly();
            lThis.addToList(true, aIndex, ClipboardPropertyFactory.acquire(lThis, 's', lThis.getFeaturesApplicable()), isReadOnly, !isReadOnly, false);
        }
        else if (aIndex == -1)
        {
            boolean isReadOnly = lThis.isReadOnly();
            lThis.addToList(false, 0, ClipboardPropertyFactory.acquire(lThis, 's', lThis.getFeaturesApplicable()), isReadOnly, !isReadOnly, false);
            aIndex = listValues.size();
        }

        try {
            // The index is 1-based, so position aIndex - 1 is read. Index 0 or one beyond the
            // appended range throws through handleIOOBException.
            ClipboardProperty prop = (ClipboardProperty) listValues.get(aIndex - 1);
            if (prop == null)
            {
                return null;
            }
            return prop.getStringValue();
        } catch (IndexOutOfBoundsException e) {
            throw handleIOOBException(aIndex, listValues);
        }

    }

  /**
     * Sets the value of a property from the Java boolean argument.
     *
     * @param aValue a <code>boolean</code> object value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(boolean aValue)
    {
        return setValue(aValue, false);
    }

    /**
     * Sets the value of a property from the Java Date argument.
     *
     * @param aValue a <code>Date</code> value to set.
     *
     * @return false if aValue is null
     */
    @Override
    public boolean setValue(Date aValue)
    {
        // A null Date or BigDecimal is rejected with false and leaves the current value untouched.
        if (aValue == null)
            return false;

        return setValue(aValue, false);
    }

    /**
     * Sets the value of a property from the Java double argument.
     *
     * @param aValue a <code>double</code> value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(double aValue)
    {
        return setValue(aValue, false);
    }

    /**
     * Sets the value of a property from the Java BigDecimal argument.
     *
     * @param aValue a <code>BigDecimal</code> value to set.
     *
     * @return false if aValue is null
     */
    @Override
    public boolean setValue(BigDecimal aValue)
    {
        if (aValue == null)
            return false;

        return setValue(aValue, false);
    }

    /**
     * Sets the value of a property from the Java int argument.
     *
     * @param aValue a <code>int</code> value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(int aValue)
    {
        return setValue(aValue, false);
    }

    /**
     * Sets the value of a property from the Java boolean argument.
     *
     * @param aValue a <code>boolean</code> object value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(boolean aValue, boolean aAvoidChangeTracking)
    {
        // The typed setters store both the Pega string form and the native Java value, so a later
        // native read can skip parsing.
        return setValue(PRStringFormat.booleanToPega(getType(), aValue), new Boolean(aValue), aAvoidChangeTracking);
    }

    /**
     * Sets the value of a property from the Java Date argument.
     *
     * @param aValue a <code>Date</code> value to set.
     *
     * @return false if aValue is null
     */
    @Override
    public boolean setValue(Date aValue, boolean aAvoidChangeTracking)
    {
        if (aValue == null)
            return false;

        return setValue(PRStringFormat.dateToPega(getType(), aValue), (Object)aValue, aAvoidChangeTracking);
    }

    /**
     * Sets the value of a property from the Java double argument.
     *
     * @param aValue a <code>double</code> value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(double aValue, boolean aAvoidChangeTracking)
    {
        return setValue(PRStringFormat.doubleToPega(getType(), aValue), Double.valueOf(aValue), aAvoidChangeTracking);
    }

    /**
     * Sets the value of a property from the Java int argument.
     *
     * @param aValue a <code>int</code> value to set.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValue(int aValue, boolean aAvoidChangeTracking)
    {
        return setValue(PRStringFormat.intToPega(getType(), aValue), Integer.valueOf(aValue), aAvoidChangeTracking);
    }

    /**
     * Sets the value of a property from the Java BigDecimal argument.
     *
     * @param aValue a <code>BigDecimal</code> value to set.
     *
     * @return false if aValue is null
     */
    @Override
    public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking)
    {
        if (aValue == null)
            return false;

        return setValue(PRStringFormat.bigDecimalToPega(getType(), aValue), aValue, aAvoidChangeTracking);
    }

    /**
     * Sets the value of this property to the value that is equivalent to
     * <CODE>aValue</CODE> in the locale specified by <CODE>aLocale</CODE>.
     *
     * @param aLocale a <code>String</code> value that represents the locale in which to interpret the
     * specified string value.
     * @param aValue a <code>String</code> value to convert to a BelvaRex string.
     *
     * @return true upon success; false if
     *         otherwise
     */
    @Override
    public boolean setValueFromLocalizedString(String aLocale, String aValue)
    {
        String value = PRStringFormat.localizedStringToPega(checkType(), aValue, aLocale, getDecimalPrecision());

        return setValue(value);
    }

    abstract void setLightweightValues(ClipboardProperty aValue);

    /**
     * Copies all the values from the passed-in ClipboardProperty into this
     * ClipboardProperty. If this ClipboardProperty is a list, items will be
     * appended to the end of the list. Otherwise, the existing value will be
     * replaced. If the mode of this property is not set,
     * this ClipboardProperty will get the mode from <code>aValue</code>.
     *
     * @param aValue a <code>ClipboardProperty</code> value. The ClipboardProperty whose values will be copied.
     * @return true always
     * @exception WrongModeException if this is a list and aValue is a known non-list.
     */
    @Override
    public boolean setValue(ClipboardProperty aValue)
    {
        boolean clearMessages = true;
        // They're the same -- no work to perform
        if (Objects.equals(this, aValue))
        {
            return true;
        }
        // remove any existing value
        clearValue();

        // If aValue is empty, we don't do anything.
        if (aValue == null)
            return true;

        lookupDictionaryDefinition();

        // A property whose mode is not yet known takes its mode from the source.
        if ((isUnknown() || isIndistinctList() || isIndistinctGroup())) {
            setMode(((ClipboardPropertyAPI)aValue).checkMode());
        }
        switch (checkMode())
        {
        case 's':
            setValue(aValue.getStringValue()); // get scalar
            break;
        case 'l':
        case 'y':
        case 'L':
        case 'o':
        {
            if (isLightweight()) {
                setLightweightValues(aValue);
            } else {
                ((ClipboardPropertyAPI)aValue).lookupDictionaryDefinition();
                // A list can only be filled from a list or from a property of unknown mode. Items
                // are appended one by one, so this property takes its own copies of the elements.
                if (!((ClipboardPropertyAPI)aValue).isUnknown() && !aValue.isList()) {
                    throw new WrongModeException(aValue.getName(), aValue.getModeName(),
                                                 getClass().getName(), "setValue(ClipboardProperty)", "a List");
                }
                // When pxResults is copied into pxSourcePages on a Code-Pega-Reference page, the
                // messages are kept.
                if ((aValue.getName().equals("pxResults")) && (getName().equals("pxSourcePages"))) {
                    ClipboardPage pp = getParentPage();
                    if ((pp != null) && (pp.getClassName().equals("Code-Pega-Reference"))) {
                        clearMessages = false;
                    }
                }
                Iterator iterator = aValue.iterator();
                while (iterator.hasNext()) {
                    add(iterator.next());
                }
            }
            break;
        }
        case 'G':
        case 'g':
        case 'S':
            // we need a copy and not set a direct reference
            setValue(aValue.getPageValue().copy());
            break;
        case 'O':
            setValue(aValue.getPageValue().copy());
            break;
        case 'J':
            setValue(aValue.getObjectValue());
            break;
        default :
            break;
        }
        if (clearMessages) {
            clearMessages(true, true);
        }
        return true;
    }

  /**
   * <code>setValue</code> sets the value of the ClipboardProperty to the specified object.
   *
   * @param aValue a Java object that will be converted into the String representation for this property
   *
   * @return true upon success; false if
   * otherwise
   *
   * @throws UnmodifiablePropertyException if the property is reserved or protected
   */
    @Override
    public boolean setValue(Object aValue)
    {
        return setValue(aValue, null, true, false);
    }

  /**
   * <code>setValueWithoutClearingMessages</code> sets the value of the ClipboardProperty to the specified object
   * without clearing its messages.
   *
   * @param aValue a Java object that will be converted into the String representation for this property
   *
   * @return true upon success; false if
   * otherwise
   *
   * @throws UnmodifiablePropertyException if the property is reserved or protected
   */
  @Override
  public boolean setValueWithoutClearingMessages(Object aValue) {
    return setValue(aValue, null, false, false);
  }

  public boolean setValue(Object aValue, boolean aClearMessages, boolean aOverrideReadOnly) {
      return setValue(aValue, null, aClearMessages, aOverrideReadOnly);
  }


    boolean setValue(Object aValue, Object aNativeValue, boolean aClearMessages, boolean aOverrideReadOnly)
    {
        return setValue(aValue, aNativeValue, aClearMessages, aOverrideReadOnly, false);
    }

    @Override
    public boolean setValue(Object aValue, boolean aAvoidChangeTracking)
    {
        return setValue(aValue, null, aAvoidChangeTracking);
    }

    @Override
    public boolean setValue(Object aValue, Object aNativeValue, boolean aAvoidChangeTracking)
    {
        return setValue(aValue, aNativeValue, true, false, aAvoidChangeTracking);
    }

    
    public boolean setValue(Object aValue, Object aNativeValue, boolean aClearMessages, boolean aOverrideReadOnly,
            boolean aAvoidChangeTracking)
        {
          // A property that others refer to must always be tracked, so the caller's request to
          // skip tracking is overridden.
          if(hasBackReference())
              aAvoidChangeTracking = false;
          lookupDictionaryDefinition();
          // a non-empty reserved property may only be set to its current value
          if (hasAccessReserved()
              &&
              (!isEmpty(true)))
          {
            if (aValue != null)
            {
                  if (aValue instanceof String && (checkMode() == 's')) {
                String newValue = (String)aValue;
                String currentValue = getStringValue();
                if (newValue.equals(currentValue)) {
                  return true;
              }
                      throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "setValue(Object)",
                                                              "property is reserved. CurrentValue: " + currentValue
                                                              + " DesiredValue: " + newValue);
              }
                  if (checkMode() == 'S') {
                String subscript = getPageValue().getString("pxSubscript");
                if (subscript == null || !subscript.equals(getName())) {
                        throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "setValue(Object)",
                                                                "property is reserved");
            }
          }
        }
          }
          else if (hasAttrProtected(true))
          {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "setValue(Object)",
                    "property is protected");
          }

          // The dictionary may adjust the value, for example by applying qualifiers, before it is
          // stored.
          aValue = getPropertyInfo().adjustValue(aValue, getParentPage(), DictionaryImpl.getDictionaryName(this),
                                                 getmRuntimeQualifierMap());

            return setValueOverride(aValue, aNativeValue, aOverrideReadOnly, !aAvoidChangeTracking,aClearMessages,true);
        }
  

  /*
   * <code>size</code> returns the number of objects contained this property.
   * The size of a list is its number of elements, the size of a page its
   * number of properties and the size of a string its length.
   *
   * @return the <code>int</code> size.
   */
    @Override
    public int size()
    {
        ClipboardPropertyAPI lThis = getThis();

        // A virtual list reports the row count of its container and never loads rows to count
        // them.
        if (lThis.isLightWeightList()) {
            return ((ClipboardPropertyBase)lThis).getmVL().mVirtualListContainer.size();
        }
        else
        {
            lookupDictionaryDefinition();
            char checkMode = checkMode();
            if (isList())
            {
                return getListValues().size();
            }
            else if (isPage())
            {
                ClipboardPage thePage = getPageValue();
                if (thePage == null)
                {
                    return 0;
                }
                else
                {
                    return thePage.size();
                }
            }
            else if (checkMode == 's' || checkMode == 'r')
            {
                expandStream();
                // A string's size is its character length.
                String value = (String)getValue('s');
                return value.length();
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * <code>getPageValue</code> returns the value of an element in a List of Pages.
     *
     * @param index an <code>int</code> value, giving the one-based index element in a page list
     *
     * @return the page of the element
     */
    @Override
    public ClipboardPage getPageValue(int index)
    {
        ClipboardPropertyAPI lThis = getThis();
        if (lThis.isLightWeightList())
        {
            return lThis.getPropertyValue(index).getPageValue();
        }
        else
        {
            char mode = checkMode();

            // An indistinct list becomes a page list the first time a page is read by index.
            if (!(isIndistinctList()) && (mode != 'L'))
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPageValue(int)",
                        "Page List");
            else if (isIndistinctList())
                setMode('L');

            if (isLightweight())
                throw new LightweightPropertyException(
                        "ClipboardProperty.getPageValue(int) cannot be called on lightweight list property: "
                                + getReference());

            // As in getStringValue(int), index size + 1 appends a page and -1 appends and reads
            // the last page. Index 0 or below throws, since lists start at 1.
            if (index == (getListValues().size() + 1))
            {
                boolean isReadOnly = lThis.isReadOnly();
                lThis.addToList(true, index, ClipboardPropertyFactory.acquire(lThis), isReadOnly, !isReadOnly, false);
            }
            else if (index == -1)
            {
                boolean isReadOnly = lThis.isReadOnly();
                lThis.addToList(false, 0, ClipboardPropertyFactory.acquire(lThis), isReadOnly, !isReadOnly, false);
                index = getListValues().size();
            }

            if (index <= 0)
            {
                throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", getAbsoluteReference()));
            }

            ClipboardProperty prop = (ClipboardProperty)getListValues().get(index - 1);

            if (prop == null)
            {
                return null;
            }

            ClipboardPage cp = prop.getPageValue();
            // With autolistsubscript on, each page read from a page list is stamped with its
            // 1-based position in pxListSubscript, unless it is a reference.
            if (gAutoListSubscript && mode == 'L') {
              if(!prop.hasReference())
              {
                boolean isReadOnly = lThis.isReadOnly();
                ((ClipboardPageBase)cp).putStringOverride("pxListSubscript", Integer.toString(index), isReadOnly, true, !isReadOnly, false,true);
              }
            }
            return cp;
        }


    }

  /**
   * <code>getPropertyValue</code> returns the value of a property, with this property being a page.
   *
   * @param aGroupSubscript a <code>String</code> value, giving the subscript for this property off
   *  the current subscripted property
   *
   * @return the property
   */
    @Override
    public ClipboardProperty getPropertyValue(String aGroupSubscript)
    {
        expandStream();

        // Reading by subscript on an unknown-mode property turns it into an indistinct group.
        if (checkMode() == '?')
            setMode('U');

        initContainer();

        return getPageValue().getProperty(aGroupSubscript);

    }

    /**
     * Returns the name of this property if set, otherwise
     * returns the empty string "".
     *
     * @return The String representation of the name of this property, or ""
     */
    @Override
    public String getName()
    {
        String name = mName;

        if (name == null)
            return "";
        else
            return name;
    }

    abstract void lookupDictionaryDefinition(boolean aForce);

    /**
     * Indicates whether this is an element in a list.
     * @return <code>true</code> if this property is an element in a list,
     * <code>false</code> otherwise
     */
    @Override
    public boolean isListElement()
    {
        return isListElementFlag();
    }

    /**
     * If this is an element in a List, this method
     * returns its position in the list, starting at 1.
     * Otherwise, this method throws WrongModeException.
     * @return the index of this list property starting with 1
     */
    @Override
    public int indexOf()
    {
        // Returns the 1-based position found by identity search in the parent's list. A flagged
        // element that is missing from that list means the list is corrupt and an exception is
        // thrown.
        if (isListElementFlag())
        {
            ClipboardPropertyBase listProp = (ClipboardPropertyBase)getParent();
            if (listProp.isList())
            {
                int index = listProp.mListValues.indexOf(this);
                if (index == -1)
                    throw new PRRuntimeException("corrupt list: property not in parent's list!");
                else
                    return index + 1;
            }
        }
        throw new WrongModeException("Property " + getName() + " is not an element in a List.");
    }

    /**
     * <code>getObjectValue</code> returns the instance of a Java object that is encapsulated by this property.
     *
     * @return the object instance
     */
    @Override
    public Object getObjectValue()
    {
        char theMode = checkMode();

        if (theMode != '?' && theMode != 'J')
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue()",
                    "Java Object");
        else if (theMode == '?')
        {
            // On first use as a Java object, an indistinct parent list or group becomes a
            // Java-object list ('o') or group ('O') to match.
            setMode('J');
            // set an indistinct parent list or group to a Java object list or group
            ClipboardObject parent = getParent();
            if (parent instanceof ClipboardProperty)
            {
                if(((ClipboardPropertyBase)parent).isIndistinctList())
                {
                    ((ClipboardPropertyBase)parent).setMode('o');
                }
                else if(((ClipboardPropertyBase)parent).isIndistinctGroup())
                {
                    ((ClipboardPropertyBase)parent).setMode('O');
                }
            }
        }
        return getValue('J');
    }

    /**
     * Returns a Java String representation of this property, in the context of
     * a PegaAPI object, aPega. If aPega indicates backward chaining, the value
     * is obtained through it; otherwise, or if aPega is null, the plain string
     * value is returned.
     *
     * @return  Indication of the value, either chained or unchained.
     */
  @Override
  public String getStringValue(PegaAPI aPega) {
    if (aPega == null) {
      return getStringValue();
    }

    // aPega must be an IExecutable, or the cast throws ClassCastException.
    IExecutable exec = (IExecutable)aPega;
    if (exec.isBackwardChaining()) {
      return exec.getStringValueForChaining(this);
    }

    else {
      return getStringValue();
    }
  }

  @Override
  public int getDecimalPrecision()
  {
    ClipboardPageBase parentPage = (ClipboardPageBase)getParentPage();

    // Throws NullPointerException when the property has no parent page.
    return getPropertyInfo().getDecimalPrecision(parentPage.getClassName(), DictionaryImpl.getDictionaryName(this), parentPage);
  }
  
  @Override
  public String getStandardText(String aKey)
  {
      com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) getPropertyInfoFromDictionary();

      if (pi != null)
    {
          return pi.getStandardText(this, aKey);
        }
      else
      {
          ClipboardObject parent = getParent();
          // Falls back to the parent list or group's dictionary entry. If that is also missing,
          // the call throws NullPointerException, and "" is returned only when the parent is not a
          // property.
          if (parent instanceof ClipboardProperty)
          {
              pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) ((ClipboardPropertyBase)parent).getPropertyInfoFromDictionary();
              return pi.getStandardText(this, aKey);

        }
          return "";
        }
    }

  /**
   *  <code>getLocalizedText</code> returns the localized text for the string value of the property.
   * @return The localized string
   */
  @Override
  public String getLocalizedText() {
    return getLocalizedText(getStringValue());
  }

  @Override
  public String getLocalizedText(String aString)
  {
      lookupDictionaryDefinition();

      com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) getPropertyInfoFromDictionary();
      if (pi != null) {
          return pi.getLocalizedText(this, aString);
      } else {
          ClipboardObject parent = getParent();
          if (parent instanceof ClipboardProperty)
          {
              pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) ((ClipboardPropertyBase)parent).getPropertyInfoFromDictionary();
              return pi.getLocalizedText(this, aString);

          }
          return "";
      }

    }

  /**
     * Indicates whether this is an element in a group.
   * @return <code>true</code> if this is an element in a group, else
   * <code>false</code>
   */
    @Override
    public boolean isGroupElement()
    {
      ClipboardObject parent = getParent();
        if (parent instanceof ClipboardPage)
            return ((ClipboardPageBase)parent).isGroup();
        else
            return false;
    }

  private boolean isStringGroupElement() {
    ClipboardObject parent = getParent();
    if (parent instanceof ClipboardPage)
      return ((ClipboardPageBase)parent).isStringGroup();
    else
      return false;
  }

  /**
   * Gets an iterator over the properties within the specified list
   * page.
   * @param aIndex	the one-based index into the list
   * @return	an iterator over the properties within the list page
   */
    @Override
    public Iterator iterator(int aIndex)
    {
      if (checkMode() != 'L') {
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "iterator(int)", "Page List");
      }

      if (isLightweight()) {
          // In lightweight mode the list holds String[] rows, not properties, so the row's values
          // are iterated directly.
          String[] row = (String[]) getListValues().get(aIndex - 1);
          return Arrays.asList(row).listIterator();
      } else {
          return getPageValue(aIndex).values().iterator();
      }
    }
    /**
     * <code>prune</code> prunes the page value of this property if it is a
     * non-empty, non-read-only page or group. Does nothing otherwise.
     */
    @Override
    public void prune()
    {
        if (!isReadOnly() && !isEmpty())
        {
            if (isPage() || isGroup())
            {
                ClipboardPageBase page = (ClipboardPageBase)getPageValue();
                page.prune();
            }
        }

    }

    /**
     * Compares this object with the specified object for order. Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     * Only numeric string properties are supported.
     */
    @Override
    public int compareTo(Object o)
    {
        // Only string-mode properties of type 'R', 'E' or 'N' can be compared. Both sides are
        // converted to that type's Java value and compared. Other types throw WrongModeException.
        ClipboardPropertyBase otherProp = (ClipboardPropertyBase)o;
        if (getMode() != 's')
        {
            throw new WrongModeException(getName(), getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
        }
        if (otherProp.getMode() != 's')
        {
            throw new WrongModeException(otherProp.getName(), otherProp.getModeName(), "ClipboardPropertyImpl",
                    "compareTo()", "string");
        }

        switch (getType())
        {
        case 'R':
            return toBigDecimal().compareTo(otherProp.toBigDecimal());
        case 'E':
            return new Double(toDouble()).compareTo(new Double(otherProp.toDouble()));
        case 'N':
            return IntegerPool.get(this.toInteger()).compareTo(IntegerPool.get(otherProp.toInteger()));
       default:
            throw new WrongModeException(getName(), getTypeName(), "ClipboardPropertyImpl", "compareTo()",
                    "integer, decimal, or double");
        }
    }

    /**
     * Returns whether this is a good property, meaning that it has a
     * valid value and is not defined as an error.
     * @return <code>true</code> if this is a good property, <code>false</code> otherwise
     */
    @Override
    public boolean hasGoodValue()
    {
        return (hasValidValue() && !hasAttrError());
    }

    /**
     * @return <code>true</code> if this is a special Java property
     */
    @Override
    public abstract boolean isSpecialJavaProperty();
    
    @Override
    public String getEntryHandle()
    {
        return getEntryHandle(true);
    }

    @Override
    public String getEntryHandle(boolean aIncludeSubscripts)
    {
        return getEntryHandle(getTopLevelPage(), aIncludeSubscripts, true);
    }
    
    @Override
    public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty)
    {
        return getEntryHandle(getTopLevelPage(), aIncludeSubscripts, isNoteInputProperty);
    }

    @Override
    public String getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts)
    {
    return getEntryHandle(aTopPage, aIncludeSubscripts, true);
    }

    /**
     * Builds a handle from $P + page name, then for each parent level a marker with the element's
     * subscript or 1-based position ($x, $g, $l, $X), then $p + name. For example, the second
     * element of list L on page P might read "$PP$pL$l2". An empty page name gives "".
     */
    String getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts, boolean isNoteInputProperty)
    {
        String name = "";
        char mode = ' ';
        ClipboardPropertyAPI parentProp = null;
        ClipboardPage pg;

        if (getParent() != aTopPage)
        {
            parentProp = (ClipboardPropertyAPI)getParentProperty();
      }

        if (parentProp == null)
        {
            pg = getParentPage();
            if (pg == null)
            {
                name = aTopPage != null ? aTopPage.getName() : "";
            }
            else
            {
                name = pg.getName();
            }

            if (name.length() == 0)
            {
                return "";
            }
            name = StringUtils.concat(0, "$P", name);
        }
        else
        { // parent is group, single, or list

            //get correct mode of parent
            if (parentProp.getPropertyInfo().isModeUnknown())
            {
                lookupDictionaryDefinition();
            }
            mode = parentProp.getPropertyInfo().getMode();

            // set the name of the parent
            switch (mode)
            {
            case ' ':
            case '?':
            case 'J':
            case 'O':
            case 'o':
                name = "$x";
                if (aIncludeSubscripts)
                {
                    name = StringUtils.concat(0, name, mName);
                }
                break;
            case 'G':
            case 'g':
                name = "$g";
                if (aIncludeSubscripts)
                {
                    name = StringUtils.concat(0, name, mName);
                }
                break;
            case 'y':
            case 'L':
            case 'l':
            {
                // When the parent list has values this case ends with break inside the if.
                // Otherwise control falls through to the 'u' case.
                if (((ClipboardPropertyBase)parentProp).getListValues() != null)
                {
                    // Elements that are not yet in the list use position size + 1.
                    int pos = ((ClipboardPropertyBase)parentProp).getListValues().lastIndexOf(this);
                    if (pos == -1)
                    {
                        pos = ((ClipboardPropertyBase)parentProp).getListValues().size();
                    }
                    name = "$l";
                    if (aIncludeSubscripts)
                    {
                        name = StringUtils.concat(0, name, Integer.toString(pos + 1));
                    }
                    break;
                    // else fall through to 'u'
                }
            }
            case 'u':
            {
                int pos = ((ClipboardPropertyBase)parentProp).getListValues().lastIndexOf(this);
                if (pos == -1)
                {
                    pos = ((ClipboardPropertyBase)parentProp).getListValues().size();
                }
                name = "$X";
                if (aIncludeSubscripts)
                {
                    name = StringUtils.concat(0, name, Integer.toString(pos + 1));
                }
                break;
            }
            case 'U':
                name = "$X";
                if (aIncludeSubscripts)
                {
                    name = StringUtils.concat(0, name, mName);
                }
                break;
            default:
                break;
            }
            // prepend grandparent to temp name of parent
            if (parentProp instanceof VirtualListPropertyElement)
            {
                name = StringUtils.concat(0, ((VirtualListPropertyElement)parentProp)
                        .getEntryHandle(aTopPage, aIncludeSubscripts), name);
            }
            else if (parentProp instanceof VirtualClipboardPropertyImpl)
            {
                name = StringUtils.concat(0, ((VirtualClipboardPropertyImpl)parentProp)
                        .getEntryHandle(aTopPage, aIncludeSubscripts, isNoteInputProperty), name);
            }
            else
            {
                name = StringUtils.concat(0, ((ClipboardPropertyBase)parentProp)
                        .getEntryHandle(aTopPage, aIncludeSubscripts, isNoteInputProperty), name);
            }
            if ((name == null) || (name.length() == 0))
            {
                return "";
            }
        }
        // Group members are not given $p plus the name, because their subscript was already added
        // above.
        if ((parentProp == null) || (!(parentProp.getPropertyInfo().isModeGroup())))
        {
            if ((mName != null) && (mName.length() > 0))
            {
                name = StringUtils.concat(0, name, "$p", mName);
            }
        }

        // note the reference as an input property of the thread
        String ref = getReference();

    	// A string list registers both "(<append>)" and "(<delete>)" forms of the reference, so
    	// either kind of change is noticed on the thread.
    	if(isNoteInputProperty)
    	{
	        if (getMode() == 'l')
	        {
	            ((IPRThread)getThread()).noteInputProperty(StringUtils.concat(0, ref, "(<append>)"));
	            ((IPRThread)getThread()).noteInputProperty(StringUtils.concat(0, ref, "(<delete>)"));
	        }
	        else
	        {
	            ((IPRThread)getThread()).noteInputProperty(ref);
	            if (oLog.isDebugEnabled())
	            {
	                oLog.debug("test input property: " + ref + " is registererd  for thread: " + getThread().getName() 
	                		+ " node: " + getThread().getRequestor().getNode().getNodeUniqueID());
	            }
	        }
    	}

        return name;
    }


    @Override
    public String getEntryHandle(String aPropertyReference)
    {
        return _getEntryHandle(this, aPropertyReference);
    }

    /**
     * The central code for getEntryHandle(String aPropertyReference), shared
     * as a static method between property implementations.
     */
    static String _getEntryHandle(ClipboardProperty aProp, String aPropertyReference)
    {
        if ((aProp.isList()) || (aProp.isGroup()))
        {
            throw new WrongModeException(aProp.getReference(), aProp.getModeName(),
                    "ClipboardPropertyBase", "getEntryHandle(String)",
                    "non-List, non-Group");
        }

    	// a relative reference is resolved against this property's reference
        String fullRef = null;
        if (BasicReference.isRelative(aPropertyReference))
        {
            String thisPropRef = aProp.getReference();
            if (thisPropRef.length() > 0)
        {
                if (aPropertyReference.charAt(0) == '.')
                {
                    fullRef = StringUtils.concat(
                            0, thisPropRef, aPropertyReference);
                }
                else
                {
                    fullRef = StringUtils.concat(
                            0, thisPropRef, ".", aPropertyReference);
                }
            }
        }

        if (fullRef == null)
        {
            fullRef = aPropertyReference;
        }

        PropertyReference.I ref = PropertyReferencePool.get(fullRef);
        return ref.getEntryHandle();
    }

  /**
     * Gets the java object at the specified index
   * @param aIndex	the one-based index into the list
   * @return	the java object
   */
   @Override
   public Object getObjectValue(int aIndex)
    {
        if (!(isIndistinctList()) && (checkMode() != 'o'))
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue(int)",
                    "Java Object List");
        else if (isIndistinctList())
        {
            setMode('o');
        }

        ClipboardPropertyAPI lThis = getThis();

        List listValues = getListValues();

        // The same append-on-access rule applies as for string lists: index size + 1 appends, and
        // -1 appends and reads the last element.
        if (aIndex == (listValues.size() + 1))
        {
            boolean isReadOnly = lThis.isReadOnly();
            lThis.addToList(true, aIndex, ClipboardPropertyFactory.acquire(lThis), isReadOnly, !isReadOnly, false);
        }
        else if (aIndex == -1)
        {
            boolean isReadOnly = lThis.isReadOnly();
            lThis.addToList(false, 0, ClipboardPropertyFactory.acquire(lThis), isReadOnly, !isReadOnly, false);
            aIndex = listValues.size();
        }

        try {
          ClipboardProperty prop = (ClipboardProperty)listValues.get(aIndex - 1);
          if (prop == null) {
            return null;
          }
          return prop.getObjectValue();
        } catch (IndexOutOfBoundsException e) {
          throw handleIOOBException(aIndex, listValues);
        }
    }

    /**
     * Always throws. The return type only lets callers write "throw handleIOOBException(...)" so
     * the compiler sees the method end. Index 0 gets a message saying lists start at 1.
     */
    private IndexOutOfBoundsException handleIOOBException(int aIndex, List listValues) {
      String requestorId = "Unknown";
      String userId = "Unknown";
      PRThread thread = getThread();
      if (thread != null) {
        requestorId = thread.getRequestor().getDiagID();
        userId = thread.getAuthorization().getPersonalRuleSetName();
      }

      if (0 == aIndex) {
        throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", getAbsoluteReference()));
      }
      else {
        throw new IndexOutOfBoundsException("The Reference " + getReference() + "(" + aIndex
                                          + ") is not valid. Accessing invalid index " + aIndex
                                          + " whereas the list has " + listValues.size()
                                          + " elements from Requestor : " + requestorId + ", User ID : " + userId);
      }
    }

  /**
     * Gets a java object by subscript name
   * @param aGroupSubscript	the subscript
   * @return	the java object
   */
   @Override
   public Object getObjectValue(String aGroupSubscript)
    {
        expandStream();

        if (isIndistinctGroup())
            setMode('O');

        if (isPage())
        {
            initContainer();

            ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);

            if (prop == null)
            {
                return null;
            }

            return prop.getObjectValue();
        }
        else
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getObjectValue(String)",
                    "a Page or Group");

    }



    /**
     * <code>getPropertyValue</code> returns the element of this list property at the given position
     *
     * @param aIndex an <code>int</code> value, giving the one-based index into the list
     *
     * @return the property in the list
     */
    @Override
    public ClipboardProperty getPropertyValue(int aIndex)
    {
        ClipboardPropertyAPI prop = this.getThis();
        // When getThis redirects to another implementation, the call is passed on to it.
        if (isReferringAnotherPropertyImplementation(prop))
        {
            return prop.getPropertyValue(aIndex);
        }
        ClipboardPropertyBase lThis = (ClipboardPropertyBase)prop;

        boolean isReadOnly = lThis.isReadOnly();

        // A virtual list has no element objects. The row is loaded into the shared frame, so the
        // returned property stays valid only until another row is loaded.
        if (lThis.isLightWeightList())
        {
            lThis.loadRow(aIndex, false, isReadOnly);
            return lThis.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getLightWeightPropertyImpl();
        }

        lookupDictionaryDefinition();

        // An unknown mode becomes an indistinct list here, the first time the property is read by
        // index.
        if (checkMode() == '?')
        {
            setMode('u');
        }
        else if (!(isList()) || isLightweight())
        {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPropertyValue(int)",
                    "a non-lightweight List");
        }

        lThis.expandStream();

        if (lThis.isLightweight())
        {
            throw new LightweightPropertyException(
                    "ClipboardProperty.getPropertyValue(int) cannot be called on lightweight list property: "
                            + getReference());
        }
        List listValues = lThis.mListValues;
        if (aIndex == (listValues.size() + 1))
        {
            lThis.addToList(true, aIndex, ClipboardPropertyFactory.acquire(lThis, '?', lThis.getFeaturesApplicable()), isReadOnly,
                    !isReadOnly, false);
        }
        else if (aIndex == -1)
        {
            lThis.addToList(false, 0, ClipboardPropertyFactory.acquire(lThis, '?', lThis.getFeaturesApplicable()), isReadOnly,
                    !isReadOnly, false);
            aIndex = listValues.size();
        }

        try {
          return (ClipboardProperty)listValues.get(aIndex - 1);
        } catch (IndexOutOfBoundsException e) {
          throw handleIOOBException(aIndex, listValues);
        }
    }

    /**
     * Returns the page in the value of this property and null otherwise.
     * @return The page contained in this property's value
     */
    @Override
    public abstract ClipboardPage getPageValue();

    public abstract ClipboardPage getPageValue(boolean aCreateIfNeeded);

    /*
   * Appends an element to the end of the list
   * @param aValue A page or property or base property
   *
   * @exception InvalidParameterException if aValue is null.
   */
    @Override
    public void add(Object aValue)
    {
        add(aValue, true);
    }

    /**
     * @param aValue
     * @param aChangeTracking
     */
    @Override
    public void add(Object aValue, boolean aChangeTracking)
    {
      add(aValue,aChangeTracking,false);
    }
    
    public void add(Object aValue, boolean aChangeTracking,boolean aByPassReadOnly)
    {
        // Null elements are always rejected, so no list can hold a null added through add.
        if (aValue == null)
            throw new InvalidParameterException("aValue", getClass().getName(), "add()", "cannot be null");

        ClipboardPropertyAPI lThis = getThis();
        lThis.addToList(false, 0, aValue, aByPassReadOnly, aChangeTracking,false);
    }

    @Override
    public void addDuringDatabaseList(Object aValue) {
      ClipboardPropertyAPI lThis = getThis();
        lThis.addToList(false, 0, aValue, true, false,true);
    }

    /**
     * Adds an element at a specific position this list. The
     * position is one-based.
     *
     * @param aValue A page or property or base property
     * @param aAtPosition The one-based index of the position.
     *
     * @exception InvalidParameterException if aValue is null.
     */
    @Override
    public void add(int aAtPosition, Object aValue)
    {
        if (aValue == null)
            throw new InvalidParameterException("aValue", getClass().getName(), "add()", "cannot be null");

        ClipboardPropertyAPI lThis = getThis();
        lThis.addToList(true, aAtPosition, aValue, false, true, false);
    }

    /**
     * Adds an element to this property.
     *
     * @param aIndex the position
     * @param mTrackChange whether the change is tracked for declaratives
     */
    @Override
    public abstract void addToList(boolean aIterateMode, int aIndex, Object aObjOrReference, boolean aAvoidReadOnlyCheck, boolean mTrackChange, boolean aIsDuringDatabaseList);


    /**
     * Gets a list of ClipboardProperty objects.
     * @return The list of ClipboardProperty's contained in this ClipboardProperty
     */
    @Override
    public List getListValues()
    {
        ClipboardPropertyAPI prop = getThis();

        if (isReferringAnotherPropertyImplementation(prop))
        {
            return prop.getListValues();
        }
        ClipboardPropertyBase lThis = (ClipboardPropertyBase)prop;

        lThis.expandStream();

        return lThis.mListValues;
    }

    /**
   * {@inheritDoc}
   */
    @Override
    public void clearMessages()
    {
        clearMessages(false, false);
    }

    abstract void setValueWasSet(boolean aAvoidAssociationCheck);



    /**
     * Sends the new value to the attached Java object, using the position, group subscript or name
     * depending on where this property sits. Returns false when no Java object is attached. An
     * executable created here is popped in finally, so the thread's stack is left as it was.
     */
    boolean setJavaPropertyValue(String aNewValue) {
    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
    return false;
      }
    boolean setValue = false;
    if (oLog.isDebugEnabled()) {
            oLog.debug("setting Java property value for " + getReference());
    }
    PRThread thread = getThread();
    PublicAPI tools = null;
    boolean isExecutableCreated = false;
    try {
    if (thread != null) {
              tools = thread.getPublicAPI();
    if (tools == null) {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
        isExecutableCreated = true;
      }
    }
    if (isListElementFlag()) {
              // Java objects use 0-based positions, so the 1-based indexOf is shifted down by one.
              setValue = wrapper.prSet(tools, this, getParentProperty().getName(), indexOf() - 1, aNewValue);
      }
      else if (isSpecialJavaProperty() && isStringGroupElement()) {
              setValue = ((PRObjectWrapperExtended)wrapper).prSet(tools, this, getParentProperty().getName(), getName(),
                                                                  aNewValue);
      } else {
              setValue = wrapper.prSet(tools, this, getName(), aNewValue);
      }
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
            // Checked and unchecked non-Pega exceptions are wrapped so callers only have to handle
            // PRRuntimeException.
            throw new PRRuntimeException(
                                         "exception caught during invocation of PRObjectWrapper.prSet() for Java Property "
                                         + getName() + ".  Message: " + ex.getMessage(), ex);
    } finally {
    if (isExecutableCreated && tools != null) {
              ((IExecutable)tools).pop();
      }
    }
    return setValue;
  }

  /**
   * Only extended wrappers can take a whole Java object. For the basic wrapper interface this
   * returns false, and setmObjectValue then stores the value locally.
   */
  boolean setJavaObjectValue(Object aNewValue) {
    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
      return false;
    }
    else if (wrapper instanceof PRObjectWrapperExtended) {
      boolean setValue = false;
      if (oLog.isDebugEnabled()) {
              oLog.debug("setting Java Object value for " + getReference());
      }
      PRThread thread = getThread();
      PublicAPI tools = null;
      boolean isExecutableCreated = false;
      try {
        if (thread != null) {
                tools = thread.getPublicAPI();
          if (tools == null) {
                  tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
            isExecutableCreated = true;
          }
        }
        if (isListElementFlag()) {
                setValue = ((PRObjectWrapperExtended)wrapper).prSet(tools, this, getParentProperty().getName(),
                                                                    indexOf() - 1, aNewValue);
        } else if (isGroupElement()) {
                setValue = ((PRObjectWrapperExtended)wrapper).prSet(tools, this, getParentProperty().getName(), getName(),
                                                                    aNewValue);
        } else {
                setValue = ((PRObjectWrapperExtended)wrapper).prSet(tools, this, getName(), aNewValue);
        }
      } catch (PRRuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
              throw new PRRuntimeException(
                                           "exception caught during invocation of PRObjectWrapper.prSet() for Java Object "
                                           + getName() + ".  Message: " + ex.getMessage(), ex);
      } finally {
        if (isExecutableCreated && tools != null) {
                ((IExecutable)tools).pop();
        }
      }
      return setValue;
    }
    else {
      return false;
    }
  }

    abstract void clearMessages(boolean aClearChildren, boolean aNoteChange);

    abstract void setTopLevelPageCache(ClipboardPage aTopLevelPage);

    abstract void setTopLevelPageCache(ClipboardPage aTopLevelPage, boolean aForce);

    abstract boolean addLightweightRow(boolean aAtPosition, int aIndex, StringMap aRow);
    
    /**
   * Gets the value of this property from the attached Java object, if any.
   */
   String getJavaPropertyValue(boolean aAvoidAutoChain) {
    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper == null) {
    return null;
      }
    String returnedValue = null;
    PublicAPI tools = null;
    boolean isExecutableCreated = false;
    try {
      PRThread thread = getThread();
    if (thread != null) {
              tools = thread.getPublicAPI();
    if (tools == null) {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
        isExecutableCreated = true;
      }
    }
    if (oLog.isDebugEnabled()) {
            oLog.debug("getting Java property value for " + getReference());
    }
    if (isListElementFlag()) {
              returnedValue = wrapper.prGet(tools, this, getParentProperty().getName(), indexOf() - 1);
      }
      else if (isSpecialJavaProperty() && isStringGroupElement()) {
              returnedValue = ((PRObjectWrapperExtended)wrapper)
                  .prGet(tools, this, getParentProperty().getName(), getName());
      }
      else if (isSpecialJavaProperty() && wrapper instanceof PRObjectWrapperExtended) {
              returnedValue = ((PRObjectWrapperExtended)wrapper).prGet(tools, this, getName(), aAvoidAutoChain);
      } else {
              returnedValue = wrapper.prGet(tools, this, getName());
      }
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
        throw new PRRuntimeException(
                                     "exception caught during invocation of PRObjectWrapper.prGet() for Java Property "
                                     + getName() + ".  Message: " + ex.getMessage(), ex);
    } finally {
      if (isExecutableCreated && tools != null) {
              ((IExecutable)tools).pop();
      }
    }
    return returnedValue;
  }
    String getJavaPropertyValue() {
    return getJavaPropertyValue(false);
  }

  Object getJavaObjectValue() {
    PRObjectWrapper wrapper = getParentJavaObject();
    if (wrapper != null) {
      if (wrapper instanceof PRObjectWrapperExtended) {
        Object returnedValue = null;
        PublicAPI tools = null;
        boolean isExecutableCreated = false;
        try {
          PRThread thread = getThread();
          if (thread != null) {
                  tools = thread.getPublicAPI();
            if (tools == null) {
                    tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
              isExecutableCreated = true;
            }
          }
          if (oLog.isDebugEnabled()) {
                  oLog.debug("getting Java Object value for " + getReference());
          }
          if (isListElementFlag()) {
                  returnedValue = ((PRObjectWrapperExtended)wrapper).prGetJavaObject(tools, this, getParentProperty().getName(), indexOf()-1);
          }
          else if (isGroupElement()) {
                  returnedValue = ((PRObjectWrapperExtended)wrapper).prGetJavaObject(tools, this, getParentProperty().getName(), getName());
          } else {
                  returnedValue = ((PRObjectWrapperExtended)wrapper).prGetJavaObject(tools, this, getName());
          }
        } catch (PRRuntimeException ex) {
          throw ex;
        } catch (Exception ex) {
                throw new PRRuntimeException(
                                             "exception caught during invocation of PRObjectWrapper.prGet() for Java Object "
                                             + getName() + ".  Message: " + ex.getMessage(), ex);
      } finally {
          if (isExecutableCreated && tools != null) {
                  ((IExecutable)tools).pop();
        }
      }
      return returnedValue;
      }
    }
    return null;
  }

    int getJavaPropertySize() {
    char mode = getMode();

      // Special Java properties must be lists or of mode 'r'. Other properties are not checked by
      // mode.
      if (mode != 'r' && mode != 'y' && mode != 'L' && 
          isSpecialJavaProperty() && mode != 'l') {
      throw new WrongModeException(getName(), getModeName(),
                                   getClass().getName(), "getJavaPropertySize()", "Java Property or List");
      }

    PRObjectWrapper wrapper = getJavaPageWrapper();
    if (wrapper == null) {
    wrapper = getParentJavaObject();
    }

    if (wrapper == null) {
    return 0;
      }
    int returnedValue = 0;
    PublicAPI tools = null;
    boolean isExecutableCreated = false;
    try {
      PRThread thread = getThread();
    if (thread != null) {
              tools = thread.getPublicAPI();
    if (tools == null) {
                tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
        isExecutableCreated = true;
      }
    }
    if (oLog.isDebugEnabled()) {
            oLog.debug("getting Java Property size for " + getReference());
    }
        returnedValue = wrapper.prSize(tools, this, getName());
    } catch (PRRuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
        throw new PRRuntimeException(
                                     "exception caught during invocation of PRObjectWrapper.prSize() for Java Property "
                                     + getName() + ".  Message: " + ex.getMessage(), ex);
    } finally {
      if (isExecutableCreated && tools != null) {
              ((IExecutable)tools).pop();
      }
    }
    return returnedValue;
  }

    PRObjectWrapper getParentJavaObject() {
    ClipboardPage parentPage = getParentPage();
      // Virtual pages never carry a Java object.
      if (parentPage != null && !(parentPage instanceof VirtualClipboardPageImpl)) {
          return parentPage.getAttachedJavaObject();
      }
    return null;
  }

    
    void noteChangeToValue(boolean aTrackChange, String aOldValue, boolean aSkipStorageStream) {
        noteChangeToValue(aTrackChange, aOldValue, false, aSkipStorageStream);
    }

    /**
     * This method is the same as noteChangeToValue(aTrackChange, aOldValue, aSkipStorageStream) except it
     * accepts a boolean for bypassing association update during setValue.
     * @param aTrackChange
     * @param aOldValue
     * @param aAvoidAssociationCheck
     * @param aSkipStorageStream
     */
    void noteChangeToValue(boolean aTrackChange, String aOldValue, boolean aAvoidAssociationCheck, boolean aSkipStorageStream)
    {
        // The order is: mark the value as set, then AJAX, then the storage stream, then
        // declaratives.
        setValueWasSet(aAvoidAssociationCheck);

        // Track it for AJAX
        trackChangeForAJAXStreams(aOldValue);

        if (!aSkipStorageStream)
        {
            trackChangesForStorageStream(null, false);
        }

        // Track it for declaratives
        if (aTrackChange)
        {
            trackChange(aOldValue);
        }
    }

    /**
     * Remove the element with this subscript from the page or group
     * @param aGroupSubscript	the subscript of the element
     *
     * @exception WrongModeException  if this property is not a page or group
     */
    @Override
    public Object remove(String aGroupSubscript)
    {
        if (!isPage())
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "remove(String)",
                    "a Page or Group");

        expandStream();

        initContainer();

        // The removed property's references are gathered before it is taken off the page, because
        // afterwards its path can no longer be resolved for deletion tracking. A subscript that is
        // not present gives null and then a NullPointerException.
        ClipboardProperty removedProp = (ClipboardProperty) getPageValue().get(aGroupSubscript);
        if (removedProp != null && removedProp instanceof VirtualListPropertyElementWrapper) {
            removedProp = ((VirtualListPropertyElementWrapper) removedProp).getClipboardPropertyImpl(null, null);
        }
        ClipboardPropertyBase removedPropBase = (ClipboardPropertyBase) removedProp;
        List<ReferenceAndContext> allReferences = removedPropBase.getAllReferences();

        getPageValue().remove(aGroupSubscript);

        // Track it for declaratives, and pega apps:
        ClipboardPage parentPage = getParentPage();

        removedPropBase.trackChangesForStorageStream(parentPage, true);

        removedPropBase.trackDeletion(allReferences, parentPage, this);

        // Track it for AJAX
        removedPropBase.trackAddOrDeleteForAJAXStreams(allReferences, parentPage, this);

        // The storage stream is skipped here because the deletion was already recorded on it
        // above.
        noteChangeToValue(true, null, true);
        return null;
    }

    
    /**
   * Removes this property from its parent.
   */
   @Override
   public void removeFromClipboard()
   {
    removeFromClipboard(false, true,false);
  }


    /**
     *
     * @param aOverrideProtection
     */
    public void removeFromClipboard(boolean aOverrideProtection, boolean aTrackChange,boolean aBypassReadOnly)
    {
        ClipboardObject parent = getParent();
        if (parent == null)
            return;

        ClipboardPropertyBase prop = (ClipboardPropertyBase)getParentProperty();

        // Grouped pages lose their pxSubscript and, with autolistsubscript on, list pages lose
        // pxListSubscript, since those values described the old position.
        if (prop != null && prop.checkMode() == 'G') // Grouped property
            ((ClipboardPageBase)getPageValue()).removeOverride("pxSubscript", aOverrideProtection, aTrackChange,aBypassReadOnly);

        // List Subscript
        if (gAutoListSubscript
            && prop != null
            && prop.checkMode() == 'L')
        {
            getPageValue().remove("pxListSubscript");
      }

        if (parent instanceof ClipboardPage)
        {
            ((ClipboardPageBase)parent).removeOverride(getName(), aOverrideProtection, aTrackChange,aBypassReadOnly);
        }
        else
        {
            ((ClipboardPropertyBase)parent).remove(this.indexOf(), aTrackChange);
        }

        // The parent is cleared only after the parent's remove call, which still needs indexOf and
        // the name.
        setParent(null);
        // the cached top level page has to be cleared along with the parent
        setTopLevelPageCache(null);
        setIsListElementFlag(false);

    }

    /*
   * Remove the element at this position from the list
   */
   public abstract Object remove(int index, boolean aTrackChanges);

    /**
     * Returns the reference path used to access this property.
     *
     * @return a string describing the reference of this property
     */
    @Override
    public abstract String getReference();

  /**
   * {@inheritDoc}
   */
    @Override
    public abstract String getAbsoluteReference();


  /**
   *  Returns the relative reference of this property; same as getReference().
   *
   * @return a string describing the reference of the property
   */
    @Override
    public String getRelativeReference()
    {
        return getReference();
    }

    /*
   * Tracks the deletion of this property for declaratives.
   */
    void trackDeletion(List<ReferenceAndContext> aAllRefsBeforeDeletion, ClipboardPage aParentPage,
            ClipboardProperty aParentProperty) {
        trackChange(null, aParentPage, aParentProperty, aAllRefsBeforeDeletion);
    }

    @Override
    public void trackChange(String aOldValue)
    {
        trackChange(aOldValue, null, null, null);
    }

    boolean alreadyTrackedInAllScopes()
    {
        return ((booleanSettings & FLAG_CHANGESCOPE_STEP) != 0)
                && ((booleanSettings & FLAG_CHANGESCOPE_COMMIT_INDEX) != 0)
                && ((booleanSettings & FLAG_CHANGESCOPE_COMMIT_TRIGGER) != 0);
    }

    boolean alreadyTrackedInAnyScope()
    {
        return (((booleanSettings & FLAG_CHANGESCOPE_STEP) != 0)
                || ((booleanSettings & FLAG_CHANGESCOPE_COMMIT_INDEX) != 0) || ((booleanSettings & FLAG_CHANGESCOPE_COMMIT_TRIGGER) != 0));
    }
  
    /**
     * used to avoid tracking the same property state more then once in the same scope.
     * @param aScope one of possible scopes for this query
     * @return true if this property was already processed (tracked) in given scope
     */
    @Override
    public boolean alreadyTracked(int aScope){
        switch(aScope){
            case 1:               return (booleanSettings & FLAG_CHANGESCOPE_STEP) != 0; 
            case 2:               return (booleanSettings&FLAG_CHANGESCOPE_COMMIT_INDEX) != 0;
            case 4:               return (booleanSettings&FLAG_CHANGESCOPE_COMMIT_TRIGGER) != 0;
            case 8:               return false;
            default:return false;
    }   
    }
  
    /**
     * Returns the declarative candidates affected by a change, or null when no tracking is needed:
     * the value did not change, there is no parent page or thread, the property is pxObjClass, or
     * no candidates exist. List and group elements are looked up under the parent property's name.
     * Candidates reached through back references are added in as well.
     */
    static Collection mayNeedToTrackChange(ClipboardPropertyBase aProperty, String aPropName, String aOldValue,
            String aNewValue, ClipboardPage aParentPage, ClipboardProperty aParentProperty,
            List<ReferenceAndContext> aAllRefsBeforeDeletion) {
    	boolean isListElement = false;
    	
    	if(aProperty != null) {
            // Set variables from the property
            isListElement = aProperty.isListElement();
        
            if ((aOldValue != null) && (aNewValue == null)) {
                aNewValue = (String) aProperty.getValue('s', true);
            }
            
            if(aParentPage == null)
            	aParentPage = aProperty.getParentPage();
        }

        // A value set to what it already was needs no tracking.
        if ((aOldValue != null) && aOldValue.equals(aNewValue)) {
      return null;
    }

        ClipboardPageBase parentPage = (ClipboardPageBase) aParentPage;

        if (parentPage == null)
            return null;

        IPRThread thread = (IPRThread) parentPage.getThread();
        if (thread == null)
            return null;

        DeclarativeReporterListener driLog = (thread != null)? ((InfEngUtilsAPI)thread.getInfEngUtils()).getDeclarativeReporterListener():null;
        if (driLog != null) {
            driLog.notePropertyChange( aPropName != null ? aPropName : aProperty.getName(), aParentPage != null ? aParentPage.getClassName() : null, () -> parentPage != null ? parentPage.getString("pzInsKey", true) : null );
        }


        Collection collTLPImpl = null;
        Collection collCFImpl = null;    // candidates where this property is a declarative source

        DeclarativeCacheManager iDCM = PREngineProvider.getExec().getDeclarativeCacheManager();
        if (iDCM == null)
            return null;
        
        InferenceEngine iInfEngine = PREngineProvider.getExec().getInferenceEngine(iDCM);
        if (iInfEngine.isEnabled(thread) && iInfEngine.isActive(thread))
    {

            String sPropertyName;
            boolean isGroupElement = false;
            boolean isListOrGroup = false;
            ClipboardProperty parentGroupOrListProp = null;
            if(!isListElement)
            {
                if(aParentProperty != null)
                {
                    isGroupElement = aParentProperty.isGroup();
                }else if(aProperty != null){

                    ClipboardPage cpContainedWithIn = aProperty.getParentPageOrGroup();
                    if (cpContainedWithIn != null) {
                        isGroupElement = ((ClipboardPageAPI)cpContainedWithIn).isGroup();
                    }
                    else
                    {
                        isGroupElement = parentPage.isGroup();
                    }
        		}
        		else{
                    isGroupElement = parentPage.isGroup();
        		}
        	}
            if (isListElement || isGroupElement)
            {
                parentGroupOrListProp = aParentProperty;
                if (parentGroupOrListProp == null)
        {
                    if (aProperty != null) {
                        parentGroupOrListProp = aProperty.getParentProperty();
                    }
                    else
                    {
                        parentGroupOrListProp = parentPage.getParentProperty();
                    }
                }

                if (parentGroupOrListProp == null)
                {
                    return null;
                }

                sPropertyName = parentGroupOrListProp.getName();

            }
            else{

                if (aPropName == null)
                aPropName = aProperty.getName();
                sPropertyName = aPropName;
                if(aProperty != null){
                    isListOrGroup = aProperty.isGroup() || aProperty.isList();
                }
        }
        // Changes to pxObjClass never trigger declaratives.
        if (sPropertyName.equals("pxObjClass"))
        {
            return null;
        }

        // candidates for which this property is a declarative source
        collCFImpl =  (iDCM.isPropertyDeclarativeSource(thread, sPropertyName)) ?
                DeclarativeSupportImpl.getPropertyCandidates(thread, parentPage.getClassName(), sPropertyName, iDCM) :
                    null;

                if(aProperty != null)
        {
                    Collection referredChanges = null;
                    if (aAllRefsBeforeDeletion == null)
                    {
                          // collect candidates of the properties that refer to this property (or its list/group)
                          ClipboardProperty referenceFrom = null;
                          if (aProperty.hasBackReference())
              {
                              referenceFrom = aProperty;
              }
                          else if (isListElement || isGroupElement)
                          {
                              if (((ClipboardPropertyAPI)parentGroupOrListProp).hasBackReference())
                              {
                                  referenceFrom = parentGroupOrListProp;
                              }
                          }

                          if (referenceFrom != null && ((ClipboardPropertyAPI)referenceFrom).hasBackReference())
                          {
                              Set<ReferencePropertyLink.I> backLinksCopy = ((ClipboardPropertyAPI)referenceFrom).getValidBackReferences(true);
                          Iterator<ReferencePropertyLink.I> backLinkCopyIter = backLinksCopy.iterator();

                          // find CF Candidates from the property reference side
                              while (backLinkCopyIter.hasNext())
                          {
                              ReferencePropertyLink.I reflink = backLinkCopyIter.next();

                              ClipboardPropertyImpl referringProp = (ClipboardPropertyImpl)reflink
                                      .getReferenceProperty(referenceFrom);
                                  if (referringProp != null)
                              {
                                      Collection refResults = iDCM.isPropertyDeclarativeSource(thread, referringProp.getName()) ?
                                            DeclarativeSupportImpl.getPropertyCandidates(thread,
                                              referringProp.getParentPage().getClassName(), referringProp.getName()):
                                                null;

                                  if (refResults != null && refResults.size() > 0)
                                  {
                                      if (referredChanges == null)
                                      {
                                          referredChanges = new ArrayList();
                                      }
                                      referredChanges.addAll(refResults);
                                  }
                              }
                              }
                          }
                    }
                    else if (aAllRefsBeforeDeletion.size() > 0)
                    {
                        // For a deletion, candidates are gathered for every path the property had.
                        // The path equal to this property's own name and class is skipped, since
                        // collCFImpl already covers it.
                        for (ReferenceAndContext refAndContext :aAllRefsBeforeDeletion)
                          {
                              String className = refAndContext.mParentPage.getClassName();
                              String propName = refAndContext.mReference
                                      .getLastProperty();

                              if (propName.equals(sPropertyName) && className.equals(parentPage.getClassName()))
                              {
                                  continue;
                              }

                              Collection refResults = iDCM.isPropertyDeclarativeSource(thread, propName) ?
                                              DeclarativeSupportImpl.getPropertyCandidates(thread,
                                                      className, propName) : null;
                              if (refResults != null && refResults.size() > 0)
                              {
                                  if (referredChanges == null)
                                  {
                                      referredChanges = new ArrayList();
                                  }
                                referredChanges
                                  .addAll(refResults);
                          }
                          }
                      }

                    // Candidates from references are placed first, followed by the direct
                    // candidates.
                    if(referredChanges != null){
                        if (collCFImpl != null)
                          {
                              referredChanges.addAll(collCFImpl);
                          }
                        collCFImpl = referredChanges;
                      }
                }
                
                /*
                 *  For a list or group property, drop the candidates that only apply
                 *  to element adds and deletes.
                 */
                if(
                        aProperty != null && 
                        collCFImpl != null &&
                        isListOrGroup)
                {
                    List<AtomicChangeReference> acrToBeRemoved = null;
                    for(int i = 0; i < collCFImpl.size(); i++)
            {

                        // The candidate collection is assumed to be a List of
                        // AtomicChangeReference; any other type throws ClassCastException.
                        AtomicChangeReference acrEntry = (AtomicChangeReference) ((List)collCFImpl).get(i);
                        if(acrEntry.appliesOnlyToListOrPageElementAddsAndDels()){
                            if(acrToBeRemoved == null){
                                acrToBeRemoved = new ArrayList<AtomicChangeReference>();
            }
                            acrToBeRemoved.add(acrEntry);
        }
                        }
                    if(acrToBeRemoved != null){
                        if(acrToBeRemoved.size()==collCFImpl.size())
                            collCFImpl = null;
        else{
                            List<AtomicChangeReference> acrToKeep = new ArrayList<AtomicChangeReference>();
                            for (Object acr : collCFImpl){
                                if(!acrToBeRemoved.contains(acr))
                                    acrToKeep.add((AtomicChangeReference)acr);
                            }
                            collCFImpl = acrToKeep;
                        }
                    }
                }
        // report the change to the declarative reporter if there are candidates
        if (collCFImpl != null && driLog != null)
        {
                    driLog.notePropertyChangeMayTrack
                    (
                      sPropertyName,
                      parentPage.getClassName(),
                      () -> parentPage != null ? parentPage.getString("pzInsKey", true) : null,
                      aOldValue == null ? "Old Value was null" : null
                 );
        }
        }
        else
        {
            if (oLogTracking.isDebugEnabled())
                thread.getExecThreadState().logInferenceEngineDisabledStackTrace();
        }

        Collection collResults = null;
        // collTLPImpl is never assigned, so the collCFImpl candidates are what gets returned.
        if (collTLPImpl != null)
        {
            collResults = collTLPImpl;
        }
        else if (collCFImpl != null)
        {
            collResults = collCFImpl;
        }

        return collResults;
    }

    /**
     * Returns the value of this property in the given mode.
     *
     * @return the java object value
     */
  @Override
  public Object getValue(char aMode) {
    return getValue(aMode, false);
  }

    Object getValue(char aMode, ClipboardPropertyAPI aThis)
    {
        return getValue(aMode, false, aThis);
    }

  abstract Object getValue(char aMode, boolean aAvoidAutoChain, ClipboardPropertyAPI aThis);

  abstract char checkAutoChainCache(ClipboardPage aParentPage);

  abstract void updateAutoChainCache(IPRThread thread, ClipboardPage aPage, char aMode);

    /**
     * Sets the value of the specified runtime Qualifier, which must
     * be defined in this ClipboardProperty's Dictionary.
     * A null value removes the Qualifier.
     *
     * @param aName <code>String</code> the name of the Qualifier
     * @param aValue <code>String</code> the desired new value.
     *
     * @throws PRRuntimeException if aName is not a known runtime qualifier in the Dictionary for this property.
     */
    @Override
    public void setQualifier(String aName, String aValue)
    {
        Dictionary dict = getDictionary();
        if (dict != null && !dict.hasRuntimeQualifier(this, aName))
            throw new PRRuntimeException("Could not set qualifier " + aName + ": property " + getReference()
                    + " in class " + DictionaryImpl.getParentClassName(this)
                    + " does not have this Qualifier defined or it is defined as design-time.");

        if (aValue == null && getmRuntimeQualifierMap() != null)
        {
            getmRuntimeQualifierMap().remove(aName);
        }
        else
        {
            if (getmRuntimeQualifierMap() == null)
            {
                setmRuntimeQualifierMap(new HashStringMap());
            }
            getmRuntimeQualifierMap().putString(aName, aValue);
        }

    }

    /**
     * Returns the value of the specified runtime Qualifier, which must
     * be defined in this ClipboardProperty's Dictionary.
     *
     * @param aName <code>String</code> the name of the Qualifier
     * @throws PRRuntimeException if aName is not a known runtime qualifier in the Dictionary for this property.
     *
     * @return current value of the qualifier if set; null if
     *         otherwise
     */
    @Override
    public String getQualifier(String aName)
    {
        Dictionary dict = getDictionary();
        if (dict != null && !dict.hasRuntimeQualifier(this, aName))
            throw new PRRuntimeException("Could not get qualifier " + aName + ": property " + getReference()
                    + " in class " + DictionaryImpl.getParentClassName(this)
                    + " does not have this Qualifier defined or it is defined as design-time.");

        if (getmRuntimeQualifierMap() != null)
        {
            return getmRuntimeQualifierMap().getString(aName);
        }

        return null;
    }

    /**
     * Implements ClipboardUtilitiesAPI.autoChain() -- it only works 
     * for ClipboardPropertyImpl
     */
    void autoChain()
    {
        if(isLightWeightList())
            return;

        if (this instanceof ClipboardPropertyImpl)
        {
            ClipboardPropertyImpl.autoChain(this, 
                                            null, null, null, null);
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    void finishChangeTracking(Collection aVarDescCollection, ClipboardPage aParentPage,
            List<ReferenceAndContext> aAllRefsBeforeDeletion) {
        if (aVarDescCollection == null)
            return;

        ClipboardPageBase parentPage = (ClipboardPageBase) aParentPage;

        if (parentPage == null) {
            parentPage = (ClipboardPageBase) getParentPage();
        }

        IPRThread thread = (IPRThread) parentPage.getThread();

        // track only if the change is not yet tracked in all relevant scopes
        boolean notTrackedInAllRelevantScopes = false;
        // Only "When" candidates are checked for scope. A candidate whose rule is not a
        // DeclarativeRuleInternal, or whose scope is not yet marked as tracked, causes tracking.
        // If no candidate qualifies, nothing is tracked.
        for (int i = 0; i < aVarDescCollection.size(); i++) {
            AtomicChangeReference acrEntry = (AtomicChangeReference) ((List) aVarDescCollection).get(i);
            if (!(acrEntry.getChangeType().equals("When")))
            {
                continue;
            }

            BaseRule brScopeCheck = acrEntry.getRule();

            if (!(brScopeCheck instanceof DeclarativeRuleInternal)) {
                notTrackedInAllRelevantScopes = true;
                break;
            }

            int nRuleScope = ((DeclarativeRuleInternal) brScopeCheck).getScope();
            if (!alreadyTracked(nRuleScope)) {
                notTrackedInAllRelevantScopes = true;
                break;
            }
        }
        if (notTrackedInAllRelevantScopes) {
            List<ReferenceAndContext> allChangeRefs = null;

            // For a deletion, the paths gathered before removal are used, because the property can
            // no longer resolve its own.
            if (aAllRefsBeforeDeletion == null) {
                allChangeRefs = getAllReferences();
            } else {
                allChangeRefs = aAllRefsBeforeDeletion;
            }

            for (ReferenceAndContext refAndContext : allChangeRefs) {
                DeclarativeSupportImpl.trackIfRequired(thread, aVarDescCollection,
                        (ClipboardPageBase) refAndContext.mTopLevelPage, this,
                        (ClipboardPageBase) refAndContext.mParentPage, (PropertyReferenceImpl) refAndContext.mReference,
                        aAllRefsBeforeDeletion != null, allChangeRefs);

            }
    	}
    }

    /* This method should be called every time a property value has changed or a page is deleted.
     * If there are declarative candidates for this property, the change is tracked.
     * you can enter a null old Value if this is the first time the tracking is called
     */
   void trackChange(String aOldValue, ClipboardPage aParentPage, ClipboardProperty aParentProperty,
            List<ReferenceAndContext> aAllRefsBeforeDeletion) {
    // declarative monitoring doesn't apply to lightweight lists
    if(isLightWeightList())
        return;
    
    Collection varDescCollection = mayNeedToTrackChange(
                this, 
                null, aOldValue, null, 
                aParentPage, aParentProperty, aAllRefsBeforeDeletion);

        if (varDescCollection != null){
            finishChangeTracking(varDescCollection, aParentPage, aAllRefsBeforeDeletion);
        }
    }

    /* When property values are changed we keep track of the modified properties in
    * the property stream of the parent page.
    */
    void trackChangesForStorageStream(ClipboardPage aParentPage, boolean aIsDeletion)
    {
        StorageStream stream = null;

        // A deletion, or a call without a parent page, records on the immediate page or group. The
        // given parent page is used only when there is no stream there.
        if(aParentPage == null || aIsDeletion){
            ClipboardPage immediateParentPage = getParentPageOrGroup();
            if (immediateParentPage != null){
                stream = ((ClipboardPageAPI)immediateParentPage).getPropertyStream();
        }
        }
        if (stream == null && aParentPage != null) 
            stream = ((ClipboardPageAPI)aParentPage).getPropertyStream();

        if (stream != null)
        {
            if (aIsDeletion)
                stream.notePropertyDeleted(this);
            else
            stream.notePropertyChanged(this);
        }
    }

  /**
   * @return An iterator over the values of this list or page
   */
   @Override
   public Iterator iterator()
   {
    return iterator(false);
  }

  /**
   * Creates an iterator over the values of this list or page.
   * 
   * @param aAvoidExpand Disable expansion of the stream into memory
   */
    @Override
    public Iterator iterator(boolean aAvoidExpand)
    {
        ClipboardPropertyAPI lThis = getThis();
        if (lThis.isLightWeightList())
        {
            return new VirtualPageListIterator(lThis);
        }

        if (!aAvoidExpand)
        expandStream();
      else
      initContainer();
      // A property of unknown mode gives an empty iterator instead of throwing.
      if (getMode() == '?') {
        return new LinkedList().iterator(); 
      }
        else if(isList())
        {
            // Iterate over a copy of an ArrayList so that changes to the source
            // during iteration don't affect the iterator.
            List listVals = (isReferringAnotherPropertyImplementation(lThis)) ? lThis.getListValues()
                            : ((ClipboardPropertyBase)lThis).mListValues;
            // The iterator walks a clone of the ArrayList, so the list can be changed during
            // iteration without ConcurrentModificationException. A list of any other type is
            // iterated directly.
            List tempList = (List) (listVals instanceof ArrayList ? ((ArrayList)listVals).clone() : listVals);
            return new PropertyListIterator(tempList.listIterator());
        }
        else if(isPage())
        {
            return getPageValue().values().iterator();
        }
        else
        {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "iterator()",
                    "a List or Page");
   			}
   		}

  /**
   * Appends values to a passed in List without copying the page relative references
   */
   @Override
   public void appendValuesToList(ListOfObject aTarget) {
    if (isList()) {
      aTarget.addAll(getListValues());
      }
      else if (isPage()) {
      ((ClipboardPageAPI)getPageValue()).appendValuesToList(aTarget);
      }
    else {
      throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "valueList()",
                                   "a List or Page");
      }
    }

  /**
   * @return <code>true</code> if the value of the property is a list.
   */
    @Override
    public boolean isList()
    {
      char theMode = checkMode();
      return (theMode == 'l' || theMode == 'L' || theMode == 'u' || theMode == 'o' || theMode == 'y');
  }

  /**
   * @return <code>true</code> if the value of the property is a page or group.
   */
    @Override
    public boolean isPage()
    {
      char theMode = checkMode();
      return (theMode == 'S' || theMode == 'g' || theMode == 'G' || theMode == 'U' || theMode == 'O');
  }

  /**
   * @return <code>true</code> if the value of the property is a string.
   */
  @Override
  public boolean isString() {
    char theMode = checkMode();
    return (theMode == 's' || theMode == 'r');
  }

  /**
   * @return <code>true</code> if the value of this property is a Java object.
   */
   @Override
   public boolean isJavaObject() {
    return (checkMode() == 'J');
  }

  /**
   * @return <code>true</code> if the value of the property is a group.
   */
  @Override
  public boolean isGroup() {
    char theMode = checkMode();
      return (theMode == 'g' || theMode == 'G' || theMode == 'U' || theMode == 'O');
  }
  
  @Override
  public boolean isUnknown() {
    return checkMode() == '?';
    }
  
  @Override
  public boolean isIndistinctList() {
    char theMode = checkMode();
    return (theMode == '?' || theMode == 'u');
    }

    @Override
    public boolean isIndistinctGroup() {
    char theMode = checkMode();
    return (theMode == '?' || theMode == 'U');
    }

  /**
   * Returns a boolean representation of this property, in the context of a
   * PegaAPI object. If aPega indicates backward chaining, the value is
   * obtained through it; otherwise the value of toBoolean() is returned.
   *
   * @return  Indication of the value, either chained or unchained.
   */
    @Override
    public boolean toBoolean(PegaAPI aPega)
    {
        if (aPega == null)
            return toBoolean();
        else
        {
            IExecutable exec = (IExecutable)aPega;
            if (exec.isBackwardChaining())
            {
                return exec.getBooleanValueForChaining(this);
            }
            else
            {
                return this.toBoolean();
            }
        }
    }

    /**
     * Converts this property value to a <code>boolean</code>.
     *
     * If the value is invalid, the <code>aDefault</code> value is returned.
     *
     * @param aDefault a <code>boolean</code> default value
     *
     * @return a <code>boolean</code> representation of the property value,
     *         or <code>aDefault</code> if conversion could not complete.
     */
    @Override
    public boolean toBoolean(boolean aDefault)
    {
        try
        {
            return toBooleanThrows(aDefault);
        }
        catch (InvalidValueException nfe)
        {
            return aDefault;
        }
    }

    private boolean toBooleanThrows(boolean aDefault)
    {
        // A type that is still unknown is resolved from the dictionary before the native
        // conversion, so the right parser is used.
        if (PropertyInfoBase.isTypeUnknown(checkType()))
        {
            getType(); // set PropertyInfo mode and type if unset
        }
        return ((Boolean)getNativeValue(false, ClipboardObject.DefaultValueForType.BOOLEAN)).booleanValue();
    }

    /**
     * Returns a Date representation of this property, in the context of a
     * PegaAPI object. If aPega indicates backward chaining, the value is
     * obtained through it; otherwise the value of toDate() is returned.
     *
     * @return  Indication of the value, either chained or unchained.
     */
    @Override
    public Date toDate(PegaAPI aPega)
    {
        if (aPega == null)
            return toDate();
        else
        {
            IExecutable exec = (IExecutable)aPega;
            if (exec.isBackwardChaining())
            {
                return exec.getDateValueForChaining(this);
            }
            else
            {
                return this.toDate();
            }
        }
    }

  /**
   * <code>toDate</code> returns this property as a java.util.Date object.
   */
  @Override
  public Date toDate() {
    return (Date)getNativeValue(false, ClipboardObject.DefaultValueForType.DATE);
  }

  /**
   * Returns a <code>double</code> representation of the property value.
   *
   * @return a <code>double</code> representation of the property value.
   * @see #toDouble(PegaAPI)
   */
  @Override
  public double toDouble() {
    if (PropertyInfoBase.isTypeUnknown(checkType())) {
      getType(); // set PropertyInfo mode and type if unset
    }
    return ((Double)getNativeValue(false, ClipboardObject.DefaultValueForType.DOUBLE)).doubleValue();
  }

  /** Returns a Java <code>double</code> representation of the current
   * property value, using backward chaining if aPega indicates it.
   *
   * @see #toDouble()
   */
    @Override
    public double toDouble(PegaAPI aPega)
    {
        if (aPega == null)
            return toDouble();
        else
        {
            IExecutable exec = (IExecutable)aPega;
            if (exec.isBackwardChaining())
            {
                return exec.getDoubleValueForChaining(this);
            }
            else
            {
                return this.toDouble();
            }
        }
    }

  /**
   * <code>toInteger</code> returns this property as an int.
   *
   * @return the integer
   */
  @Override
  public int toInteger() {
    if (PropertyInfoBase.isTypeUnknown(checkType())) {
      getType(); // set PropertyInfo mode and type if unset
    }
    return ((Integer)getNativeValue(false, ClipboardObject.DefaultValueForType.INTEGER)).intValue();
  }

  /** Returns a Java <code>int</code> representation of the current
   * property value, using backward chaining if aPega indicates it.
   *
   * @see #toInteger()
   */
  @Override
  public int toInteger(PegaAPI aPega) {
    if (aPega == null) {
      return toInteger();
    }
    else {
      IExecutable exec = (IExecutable)aPega;
      if (exec.isBackwardChaining()) {
        return exec.getIntegerValueForChaining(this);
      }
      else {
        return this.toInteger();
      }
    }
  }

  /** Returns a Java <code>BigDecimal</code> object representation of this
   * property, using backward chaining if aPega indicates it.
   */
  @Override
  public BigDecimal toBigDecimal(PegaAPI aPega) {
    if (aPega == null) {
      return toBigDecimal();
    }
    else {
      IExecutable exec = (IExecutable) aPega;
      if (exec.isBackwardChaining()) {
        return exec.getBigDecimalValueForChaining(this);
      }
      else {
        return this.toBigDecimal();
      }
    }
  }

  /**
   * <code>toBigDecimal</code> returns this property as a com.lanritec.ibm.icu.math.BigDecimal object.
   *
   * @return the big decimal
   */
  @Override
  public BigDecimal toBigDecimal() {
    if (PropertyInfoBase.isTypeUnknown(checkType())) {
      getType(); // set PropertyInfo mode and type if unset
    }
    return (BigDecimal)getNativeValue(false, ClipboardObject.DefaultValueForType.BIGDECIMAL);
  }

    /**
     * Returns a Java String representation of this property, in the context of
     * a PegaAPI object. If aPega indicates backward chaining, the value is
     * obtained through it; otherwise the value of toString() is returned.
     *
     * @return Indication of the value, either chained or unchained.
     */
    @Override
    public String toString(PegaAPI aPega)
    {
        if (aPega == null)
            return toString();
        else
        {
            IExecutable exec = (IExecutable)aPega;
            if (exec.isBackwardChaining())
            {
                return exec.getStringValueForChaining(this);
            }
            else
            {
                return this.toString();
            }
        }
    }


  /**
   * Updates VirtualList property(column)
   */
    boolean setVirtualValue(VirtualClipboardPropertyImpl aProp, char aType)
    {
        boolean aValueUpdated = false;
        // A column with a known position is written straight into the current row, at 1-based
        // column position getColumnIndex() + 1. Native data goes with the string when it is cached
        // for aType. Otherwise the columns are searched by reference, and the position found is
        // recorded for next time.
        if (aProp != null && aProp.getColumnIndex() >= 0)
        {
      Object valueToUpdate = aProp.getMode() == 'J' ? aProp.getObjectValue() :
           (aProp.getCachedNativeData(aType) != null ? new NativeDataHolder(aProp.getStringValue(true), aProp.getCachedNativeData(aType)) : aProp.getStringValue(true));
            aValueUpdated = getmVL().mVirtualListContainer.updateProperty(getmVL().mCurrentInMemoryRow,
                    aProp.getColumnIndex() + 1, valueToUpdate);

        }
        else
        {
            VirtualClipboardPageImpl parent = (VirtualClipboardPageImpl) getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage
                    .getPageValue();
      String aName = aProp.getReference(parent);
            for (int i = 0; i < getmVL().mVirtualCurrentClassPage.mColumns.size(); i++)
            {
                VirtualClipboardPropertyImpl vpi = getmVL().mVirtualCurrentClassPage.mColumns.get(i);
                if (vpi != null)
                {
                    String ref = vpi.getReference(parent);
                    if (ref.equals(aName))
                    {
                        if (vpi.isModifiable())
                        {
                            aValueUpdated = getmVL().mVirtualListContainer.updateProperty(getmVL().mCurrentInMemoryRow,
                                    i + 1, aProp.getStringValue(true));
                            vpi.setColumnIndex(i);
                        }
                        else
                        {
                            // Writing to a column that cannot be modified throws instead of
                            // failing silently.
                            throw new ReadOnlyException(vpi.getReference(), "ClipboardProperty", "setValue");
                        }
                    }
                }
            }
        }

        return aValueUpdated;
    }

    /**
     * Loads a virtual row.  If this is the current row, this
     * method does nothing.
     * @param aRow The index of the row to load.
     */
    protected void loadRow(int aRow)
    {
        loadRow(aRow, false);
    }

    /**
     * Loads a virtual row.  If this is the current row, this
     * method does nothing.
     * @param aIndex The index of the row to load.
     */
    protected void loadRow(int aIndex, boolean aDecorateSingleFrame)
    {
        loadRow(aIndex, aDecorateSingleFrame, false);
    }

    /**
     * Index size + 1 and -1 first add a page, then load it. Anything outside 1..size throws, with
     * a separate message for 0 or below.
     */
    protected void loadRow(int aIndex, boolean aDecorateSingleFrame, boolean aByPassReadOnly)
    {
        VL vl = getmVL();
        vl.mCurrentPageRemoved = false;
        if (aIndex == vl.mVirtualListContainer.size() + 1)
        {
            add(ClipboardPageFactory.acquire(this), false, aByPassReadOnly);
        }
        else if (aIndex == -1)
        {
            add(ClipboardPageFactory.acquire(this), false, aByPassReadOnly);
            aIndex = vl.mVirtualListContainer.size();
        }

        if (aIndex < 1 || aIndex > vl.mVirtualListContainer.size())
        {
        	String errorMessage = 0 >= aIndex ? 
        		String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", getAbsoluteReference()) :
        		String.format("Invalid reference to element %d on list %s which has %d element(s)",
        				aIndex, getAbsoluteReference(), getmVL().mVirtualListContainer.size());
            throw new IndexOutOfBoundsException(errorMessage);
        }

        List<Object> values = vl.mVirtualListContainer.getRowAsList(aIndex);
        // Rows are compared by identity, so asking for the current row again does not reload or
        // decorate it.
        if (values != vl.mCurrentInMemoryRow)
            loadRow(values, aDecorateSingleFrame);
    }

    /**
     * Loads a virtual row into a page without decorating it.
     * @param aRowData The row data to be loaded.
     * @throws VirtualPropertyException which is a RuntimeException
     *  due to a fatal error
     */
    protected void loadRow(List<Object> aRowData)
    {
        loadRow(aRowData, false);
    }

    /**
     * Loads a virtual row into a page.
     * @param aRowData The row data to be loaded.
     * @param aDecorate Whether or not to decorate the current frame with the row data.
     */
    @SuppressWarnings("unchecked")
    protected void loadRow(List<Object> aRowData, boolean aDecorate)
    {
        VL vl = getmVL();
        vl.mCurrentPageRemoved = false;
        vl.mCurrentInMemoryRow = aRowData;

        // With no class-name column, every row uses the single mVirtualPageClass page. Otherwise
        // the row's class chooses the page, and every other class page is blanked.
        if (vl.mVirtualClassNameColumn < 0)
        {
            vl.mVirtualCurrentClassPage = vl.mVirtualClassPages.get(vl.mVirtualPageClass);
        }
        else
        {
            String rowClass = (String)aRowData.get(vl.mVirtualClassNameColumn);
            vl.mVirtualCurrentClassPage = vl.mVirtualClassPages.get(rowClass);

            if (vl.mVirtualCurrentClassPage == null)
        {
                // class was not specified in class group mappings
                throw new VirtualPropertyException("Class of row not specified in class group mappings: " + rowClass);
        }
            // clear the values of the other class pages
            Iterator<String> keyIter = vl.mVirtualClassPages.keySet().iterator();
            while(keyIter.hasNext())
            {
                String key = keyIter.next();
                if(!key.equals(rowClass))
        {
                    vl.mVirtualClassPages.get(key).clear();
                    }
                }
            }

        if (aDecorate)
            {
            // The decorated flag is reset before decorateSingleFrame, because that method returns
            // early when the flag is already set.
            vl.mIsSingleFrameDecorated = false;
            decorateSingleFrame(aRowData, vl);
        }
        else
        {
            vl.mIsSingleFrameDecorated = false;
            }
              
        }

    protected void decorateSingleFrame() {
        VL vl = getmVL();
        decorateSingleFrame(vl.mCurrentInMemoryRow, vl);
    }

    /*
     * Decorates the current frame of a VL with the row data. Populates
     * embedded properties and properties with a feature reference.
     */
    @SuppressWarnings("unchecked")
    protected void decorateSingleFrame(List<Object> aRowData, VL vl) {
        if (aRowData == null || (vl.mIsSingleFrameDecorated != false))
            return;

        vl.mIsSingleFrameDecorated = true;

        List<Object> values = aRowData;
        Map<String, ClipboardPropertyImpl> featureMap = null;
        boolean attemptToRestoreOriginalTree = true;
        boolean isFeaturePropNeedInit = true;
        boolean resetAutoPopulateDisableFlag = false;
        boolean autoPopulateDisbaledStatus = false;
        PRThread thread = null;

        try {
          VirtualClipboardPageImpl currentFramePage = (VirtualClipboardPageImpl)vl.mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue();

          Set<String> nonAtomicPropertiesAlreadyAdoptedForThisRow = null;
          // Only columns that the current class page knows about are decorated. Extra columns
          // added by a flat data provider are ignored.
          int size = getSizeExcludingColumnsAddedByFlatDataProvider(vl, values);
          // Loops backwards over the columns of the row

          for (int i = (size - 1); i >= 0 ; i--)
          {

              VirtualClipboardPropertyImpl vpi = vl.mVirtualCurrentClassPage.mColumns.get(i);

            if (values.get(i) instanceof VirtualClipboardPropertyImpl)
        {
          VirtualClipboardPropertyImpl tableVPI = (VirtualClipboardPropertyImpl)values.get(i);
                tableVPI.setParent(currentFramePage);
                vl.mVirtualCurrentClassPage.mColumns.set(i, tableVPI);
          if (nonAtomicPropertiesAlreadyAdoptedForThisRow == null)
          {
            nonAtomicPropertiesAlreadyAdoptedForThisRow = new HashSet<String>();
            }
                nonAtomicPropertiesAlreadyAdoptedForThisRow.add(tableVPI.getName());
                currentFramePage.adoptVirtualProperty(tableVPI.getName(), tableVPI);
          // Set the columnIndex for non atomic property
                tableVPI.setColumnIndex(i);
                // Adopting a table property changes the tree, so the frame is no longer the
                // original one.
                attemptToRestoreOriginalTree = false;
          vl.isOriginalTree = false;
          isFeaturePropNeedInit = false;
            }
            else if (vpi != null)
        {
              if (!"".equals(vpi.getFeaturePropReference()) && vpi.getFeaturePropReference() != null)
              {
                  String propName = vpi.getName();
                  if (vl.mOriginalTopLevelEmbededPopertyMap.get(propName) != null
                          && vpi.isAnArrayColumnInMemoryTable() && isFeaturePropNeedInit
                          && i >= vpi.getColumnIndex())
                  {
                      VirtualClipboardPropertyImpl thisProp = vl.mOriginalTopLevelEmbededPopertyMap.get(propName);
                      if (thisProp != null)
                      {
                          thisProp = thisProp.copyVirtual(null);
                          thisProp.setParent(currentFramePage);
                          vl.mVirtualCurrentClassPage.mColumns.set(i, thisProp);
                          currentFramePage.adoptVirtualProperty(propName, thisProp);
                          thisProp.setColumnIndex(i);
                      }
                  }
                  else if (isFeaturePropNeedInit)
                  {
                      // disable auto populate if it is not disabled so far
                      if (!resetAutoPopulateDisableFlag)
                      {
                          thread = getThread();
                          if (thread != null)
                          {
                              autoPopulateDisbaledStatus = thread.getDisableAutoPopulate();
                              thread.setDisableAutoPopulate(true);
                              resetAutoPopulateDisableFlag = true;
                          }
                      }

                      // Column names are 1-based in the container. The feature prefix is removed,
                      // and when the rest does not begin with ".", everything up to the first "."
                      // is removed as well.
                      String fullReference = vl.mVirtualListContainer.getColumnName(i + 1);
                      String ref = fullReference.substring(vpi.getFeaturePropReference().length());
                      if (featureMap == null)
                      {
                          featureMap = new HashMap<String, ClipboardPropertyImpl>();
                      }
                      ClipboardPropertyImpl newProperty = featureMap.get(vpi.getFeaturePropReference());
                      // drop the first section of the reference if it doesn't start with "."
                      if (!(ref.startsWith(".")))
                      {
                          ref = ref.substring(ref.indexOf("."));
                      }
                      if (newProperty != null)
                      {
                          // These are identity comparisons with "", not value checks, so only the
                          // shared empty literal is skipped.
                          if (((String)values.get(i) != "" && (String)values.get(i) != null))
                          {
                              if (newProperty.getMode() == 'S')
                              {
                                  newProperty.getPageValue().putString(ref, (String)values.get(i));
                              }
                              else if (newProperty.getMode() == 'L')
                              {
                                  // For a page list the value goes into the last page, size().
                                  // When the feature property is first created it goes into a
                                  // newly appended page, -1.
                                  newProperty.getPageValue(newProperty.size()).putString(ref, (String)values.get(i));
                              }
                          }
                      }
                      else
                      {
                          newProperty = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(currentFramePage, vpi.getMode());
                          newProperty.setName(vpi.getName());
                          newProperty.setIsReadOnlyFlag(false);
                          if (((String)values.get(i) != "" && (String)values.get(i) != null))
                          {
                              if (newProperty.getMode() == 'S')
                              {
                                  newProperty.getPageValue().putString(ref, (String)values.get(i));
                              }
                              else if (newProperty.getMode() == 'L')
                              {
                                  newProperty.getPageValue(-1).putString(ref, (String)values.get(i));
                              }
                          }
                          featureMap.put(vpi.getFeaturePropReference(), newProperty);
                      }
                  }
              }
              else if (vl.isOriginalTree)
              {
                  // the original tree: just take the value and set it to the vpi
                  vpi.setVirtualValue(values.get(i));
                  vpi.setIsAnArrayColumnInMemoryTable(true);
                  vpi.setColumnIndex(i);
              }
              else if (isBlank(values, i)
                      && vpi.isAnArrayColumnInMemoryTable())
              {
                  String propName = vpi.getName();
                  VirtualClipboardPropertyImpl thisProp = vl.mOriginalTopLevelEmbededPopertyMap.get(propName);
                  if (thisProp != null)
                  {
                      thisProp = thisProp.copyVirtual(null);
                      thisProp.setParent(currentFramePage);
                      vl.mVirtualCurrentClassPage.mColumns.set(i, thisProp);
                      currentFramePage.adoptVirtualProperty(propName, thisProp);
                      // Set the columnIndex for closure properties
                      thisProp.setColumnIndex(i);
                  }
                  else
                  {
                      updateMColumnsFromCurrentFrame(vl, vpi, i, nonAtomicPropertiesAlreadyAdoptedForThisRow, values);
                  }
              }
              else
              {
                  updateMColumnsFromCurrentFrame(vl, vpi, i, nonAtomicPropertiesAlreadyAdoptedForThisRow, values);
              }
            }
          }

          // Populate all the feature properties
          if (featureMap != null)
          {
              //Insert the top level column if it doesn't exist, then replace it in the MColumns
              Iterator<Map.Entry<String, ClipboardPropertyImpl>> featureIt = featureMap.entrySet().iterator();
              while (featureIt.hasNext())
              {
                  Map.Entry<String, ClipboardPropertyImpl> entry = featureIt.next();

                  //Get property reference and top level property
                  String featurePropRef = entry.getKey();

                  String dotPrefixedFeatureRef = getDotPrefixedReference(featurePropRef);

                  String topPropName = BasicReference.getFirstProperty(dotPrefixedFeatureRef);
                  VirtualClipboardPropertyImpl vpi = getFeaturePropertyVPI(currentFramePage, dotPrefixedFeatureRef);

                  VirtualClipboardPropertyImpl topProp = currentFramePage
                          .getVirtualPropertyIfPresent(topPropName);

                  // Once feature columns have been added, the mapping no longer describes the
                  // list, so it is dropped.
                  vl.markListNonVLOnDeserialization();

                  // A column that is new in the container is appended, the top property is stored
                  // in it, and a template copy is kept for rebuilding later rows. An existing
                  // column is updated in place once its position has been found.
                  if (vl.mVirtualListContainer.addColumn(topProp.getName()))
                {
                      // Add column into mColumns
                      vl.mVirtualCurrentClassPage.mColumns.add(topProp);
                      if (vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow, vl.mVirtualListContainer
                              .getColumnCount(), topProp))
              {
                          topProp.setColumnIndex(vl.mVirtualListContainer.getColumnCount() - 1);
              }

                      topProp.setIsAnArrayColumnInMemoryTable(true);

                      VirtualClipboardPropertyImpl templateProp = vl.mOriginalTopLevelEmbededPopertyMap
                              .get(topPropName);
                      VirtualClipboardPropertyImpl copiedProp = templateProp == null ? topProp.copyVirtual(null)
                              : templateProp.copyVirtual(null);

                      vl.mOriginalTopLevelEmbededPopertyMap.put(copiedProp.getName(), copiedProp);
              }
            else
              {
                      // update the existing column in the memory table
                      if (topProp.getColumnIndex() < 0)
                {
                          topProp.setColumnIndex(vl.mVirtualListContainer.getColumnIndex(topPropName));
                }
                      if (topProp.getColumnIndex() >= 0)
                {
                          vl.mVirtualListContainer.updateProperty(vl.mCurrentInMemoryRow,
                                  topProp.getColumnIndex() + 1, topProp);
                }
              }
            attemptToRestoreOriginalTree = false;
            vl.isOriginalTree = false;

                  ClipboardPropertyImpl featureProp = entry.getValue();
                  featureProp.setParent((ClipboardObject)vpi.getParentPage());
                  vpi.setFeatureProp(featureProp);

            }
            featureMap = null;
          }

          // When nothing in this row changed the tree, the frame counts as original again, so the
          // next row can use the fast path.
          if (attemptToRestoreOriginalTree)
        {
              vl.isOriginalTree = true;
        }
          values = null;

        }
        finally
        {
            if (resetAutoPopulateDisableFlag)
        {
                thread.setDisableAutoPopulate(autoPopulateDisbaledStatus);
          }
        }

      }

    private String getDotPrefixedReference(String ref)
{
        String dotPrefixedRef = ref;
        if (ref != null && !ref.startsWith("."))
{
            dotPrefixedRef = "." + ref;
}

        return dotPrefixedRef;
  }

    private VirtualClipboardPropertyImpl getFeaturePropertyVPI(VirtualClipboardPageImpl currentFramePage,
                                                               String ref)
{
        // An atomic reference is looked up directly on the frame. Otherwise the last property is
        // looked up on the page of the property that contains it.
        if (PropertyReferenceUtilities.getNameIfAtomic(ref) != null)
{
            return currentFramePage.getVirtualPropertyIfPresent(ref);
}

        String featureProp = BasicReference.getLastProperty(ref);
        String remainingRef = PropertyReferenceUtilities.removeLastProperty(ref,
                StorageStreamCommonImpl.getEnvAdapter());

        VirtualClipboardPropertyImpl featureVPI = currentFramePage.getVirtualPropertyIfPresent(remainingRef);
        if (featureVPI != null)
    {
            featureVPI = ((VirtualClipboardPageImpl)featureVPI.getPageValue())
                    .getVirtualPropertyIfPresent(featureProp);
}

        return featureVPI;
    }

    private int getSizeExcludingColumnsAddedByFlatDataProvider(VL vl, List<Object> values) {
        int size = values.size();
        int currentPageColumns = vl.mVirtualCurrentClassPage.mColumns.size();
        // Columns of the row beyond those of the current page are ignored.
        if (size > currentPageColumns)
        {
            size = currentPageColumns;
        }
        return size;
    }

    /**
     * A value is blank when it is null, an empty string, or a NativeDataHolder with an empty
     * string.
     */
    private boolean isBlank(List<Object> values, int i) {
        Object value = values.get(i);
        return value == null
          || value instanceof String && ((String)value).length() == 0
          || value instanceof NativeDataHolder && ((NativeDataHolder)value).getStringValue().length() == 0;
    }

    private void updateMColumnsFromCurrentFrame(VL aVL, VirtualClipboardPropertyImpl aVPI, int aIdx,
        Set<String> aNonAtomicPropertiesAlreadyAdoptedForThisRow, List<Object> aValues)
    {
  	    // Get Column Header Info of the memory table
        String fullReference = null;

        // The top-level name is worked out once from the column header and then cached on the
        // column property.
        if (aVPI.mTopLevelPropertyName == null)
    {
            fullReference = aVL.mVirtualListContainer.getColumnName(aIdx + 1);
            // 46 is the character '.'. Headers without a leading dot get one.
            if (fullReference.length() > 0 && fullReference.indexOf(46) != 0)
            {
                fullReference = StringUtils.concat(0, ".", fullReference);
            }
            String atomicName = PropertyReferenceImpl.getNameIfAtomic(fullReference);
            aVPI.mTopLevelPropertyName = atomicName != null ? atomicName
                    : VirtualClipboardPageImpl.getTopPropName(PropertyReferencePoolImpl.get(fullReference));
  	    }  	
         
        //Check whether the top level property is an embedded one
      if (aVL.mOriginalTopLevelEmbededPopertyMap.containsKey(aVPI.mTopLevelPropertyName))
      {
  	        if (fullReference == null)
          {
	            fullReference = aVL.mVirtualListContainer.getColumnName(aIdx + 1);
              if (fullReference.length() > 0 && fullReference.indexOf(46) != 0)
              {
                  fullReference = StringUtils.concat(0, ".", fullReference);
          }
        }
            VirtualClipboardPageImpl currentFramePage = (VirtualClipboardPageImpl) aVL.mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue(); 
          VirtualClipboardPropertyImpl thisColumnVPI = (VirtualClipboardPropertyImpl) currentFramePage
                .getIfPresent(PropertyReferenceImpl.getFirstProperty(fullReference, false));

          String thisColumnRef = removeFirstProperty(fullReference);

          if (thisColumnRef != null && thisColumnRef.length() != 0 && thisColumnVPI != null)
          {
              // Search for embedded property if present
              thisColumnVPI = (VirtualClipboardPropertyImpl) thisColumnVPI.getProperty(thisColumnRef);
      }
          if (thisColumnVPI != null)
          {
              // If a non-atomic property with the same top-level name was adopted for this row, it
              // owns the value, so this column is detached with position -1 and left without a
              // value.
              if (aNonAtomicPropertiesAlreadyAdoptedForThisRow != null
                      && aNonAtomicPropertiesAlreadyAdoptedForThisRow.contains(aVPI.mTopLevelPropertyName))
              {
                  // A non-atomic property with this top level name was already adopted for this row,
                  // so this vpi should not be used for updating
                  thisColumnVPI.setIsAnArrayColumnInMemoryTable(false);
                  thisColumnVPI.setColumnIndex(-1);
      }
              else
              {
                  thisColumnVPI.setVirtualValue(aValues.get(aIdx));
                  thisColumnVPI.setIsAnArrayColumnInMemoryTable(true);
                  aVPI.setColumnIndex(aIdx);
              }
              aVL.mVirtualCurrentClassPage.mColumns.set(aIdx, thisColumnVPI);
          }
      }
      else 
  	    {
          // not an embedded property: set the value on the vpi itself
          aVPI.setVirtualValue(aValues.get(aIdx));
          aVPI.setIsAnArrayColumnInMemoryTable(true);
          aVPI.setColumnIndex(aIdx);
  	    }
      }

  	/*
     * Returns the reference without its first property, or "" if there is no second property.
     */
  	private String removeFirstProperty(String fullReference)
  	{
  		// The index of the second period
  		int secondPeriodPos = fullReference.indexOf(46, 1);
  		
  		if(secondPeriodPos < 0)
  		{
  			return "";
  		}
  		
  		return fullReference.substring(secondPeriodPos);
  	}
    
    /**
     * Gets a virtual property from the virtual page (for all class pages in the
     * list).
     * @return The corresponding virtual property, or null if one does not exist yet
     */
    ClipboardProperty getVirtualProperty(String aReference)
    {
        ClipboardProperty vpi = null;
        VL vl = getmVL();
        if (vl != null)
        {
            Iterator<VirtualClassPage> pageIter = getmVL().mVirtualClassPages.values().iterator();
      while (pageIter.hasNext())
      {
                VirtualClassPage vcp = pageIter.next();
                vpi = vcp.mVirtualClipboardPage.getVirtualProperty(aReference);
        if (vpi != null)
      {
                    // Load a row so that iterating over the list will work.
                    if (size() > 0)
          {
                        loadRow(1);
        }
                    break;
      }
    }
  }
        return vpi;
  }

    /**
     * Each dotted part of subscript becomes its own .pxPages(...) segment. Example: "a.b" gives
     * ".pxPages(a).pxPages(b)". A blank subscript gives ".pxPages()".
     */
    protected String constructPxPages(String subscript){

        StringBuilder pageName = new StringBuilder(".pxPages(");
        if ((subscript == null) || (subscript.trim().equals("")))
{
            return pageName.append(")").toString();
}

        StringBuilder propertyName = new StringBuilder("");

        StringTokenizer st = new StringTokenizer(subscript, ".");
        while (st.hasMoreTokens())
    {
            String sub = st.nextToken();
            propertyName = propertyName.append(pageName).append(sub).append(")");
    }

        return propertyName.toString();
    }

    
    // Tracks the change of this property for AJAX streams
    @Override
    public void trackChangeForAJAXStreams(String aOldValue)
    {
    	if(!isLightWeightList()) {
    		PREngineProvider.getSession().trackChangeForAjaxDrift(this, null, aOldValue, null, null, null, null, false);
    }
    }
   
    // Same as above, it is used for adding or removal of an Embedded Page to a Property List.
    protected void trackAddOrDeleteForAJAXStreams(List<ReferenceAndContext> aAllRefsBeforeDeletion,
            ClipboardPage aParentPage, ClipboardProperty aParentProperty) {
        if (!isLightWeightList()) {
            PREngineProvider
                    .getSession()
                    .trackChangeForAjaxDrift(this, null, null, null, aParentPage, aParentProperty,
                            aAllRefsBeforeDeletion, true);
        }
    }

    /**
     * @return <code>true</code> if the flag isListElement is set, i.e. the
     * property is an element of a list.
     */
    public boolean isListElementFlag()
    {
        return getBooleanFlag(IS_LIST_ELEMENT);
    }

    /**
     * Set the flag whether the property is a list element or not.
     * @param aFlag - The flag to set.
     */
    public void setIsListElementFlag(boolean aFlag)
    {
        setBooleanFlag(IS_LIST_ELEMENT, aFlag);
    }

    /**
     * @return <code>True</code> if the given list marked as/used as high level mark virtual list.
     */
    public boolean isListHitHighMarkFlag()
    {
        return getBooleanFlag(IS_LIST_HIT_HIGHMARK);
    }

    /**
     * Set the given list marked as/used as high level mark virtual list.
     * @param aFlag
     */
    public void setListHitHighMarkFlag(boolean aFlag)
    {
        setBooleanFlag(IS_LIST_HIT_HIGHMARK, aFlag);
    }

    /**
     * @return <code>True</code> if the given list is a virtual list.
     */
    @Override
    public boolean isLightWeightList()
    {
        return getBooleanFlag(IS_LIST_VIRTUAL);
    }

    /**
     * Set the given list as a virtual list.
     */
    public void setIsVirtualListFlag(boolean aFlag)
    {
        setBooleanFlag(IS_LIST_VIRTUAL, aFlag);
    }

   
   

    
    public boolean isAutoChainThisProperty(long aType)
    {
        // aType can IS_AUTOCHAIN_UNKNOWN, IS_AUTOCHAIN_YES, or IS_AUTOCHAIN_NO

        return getBooleanFlag(aType);
    }

    
    public void setAutoChainThisProperty(long aType, boolean aFlag)
    {
        // aType can IS_AUTOCHAIN_UNKNOWN, IS_AUTOCHAIN_YES, or IS_AUTOCHAIN_NO
        setBooleanFlag(aType, aFlag);
    }

    
    /**
     * Returns whether the property is defined as transient.
     * @return <code>true</code> if this property is defined as transient; <code>false</code>, otherwise.
     */
    @Override
    public boolean isDefinedAsTransient()
    {
        // An unknown transient setting is resolved once and cached. A list or group element
        // follows its parent, and any other property follows the dictionary. Without a parent
        // page, or when dictionary lookup is off, the answer is false and nothing is cached.
        if (getIsTransientProperty() == 'u') {

            ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();

            if (parentPage == null)
                return false;

            if (!(parentPage.useDictionaryLookup()))
                return false;

        String parentClass = parentPage.getClassName();
            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) this.getParentProperty();
            if (parentProp != null && (parentProp.isList() || parentProp.isGroup()) ) {
                setIsDefinedAsTransient(parentProp.isDefinedAsTransient() ? 'y' : 'n');
            } else {
                setIsDefinedAsTransient(getDictionary().isTransient(parentClass, mName).equals("true") ? 'y' : 'n');
            }
        }
        return getIsTransientProperty() == 'y';
    }    
    
    
    /** When property's message list has changed this method should be called. It
     *  notifies the property stream of the immediate parent page.
     */
    void notePropertyMessagesChanged()
  {
        ClipboardPage immediateParentPage = getParentPageOrGroup();
        if(immediateParentPage != null) {
            StorageStream  stream = ((ClipboardPageAPI)immediateParentPage).getPropertyStream();
    if (stream != null) {
                stream.notePropertyMessagesChanged(this);
  }
    }
  }

    /**
     * This method checks if the property is defined with list keys. If it is,
     * then it recalculates the indexes for its pages.
     */
    public void reindexPagesByKeys()
    {

        String[] keys = getListKeys();
        if (keys != null)
        {
            indexPagesByKeys(keys);
        }
    }

    /* Returns true if lThis is another ClipboardPropertyAPI implementation
     * that this property redirects to.
     */
    protected boolean isReferringAnotherPropertyImplementation(ClipboardPropertyAPI lThis)
    {
        // Redirection counts only when getThis returned an object of a type outside this
        // hierarchy. Another ClipboardPropertyBase is handled by the caller directly.
        return (lThis != this && !(lThis instanceof ClipboardPropertyBase));
    }

    
    @Override
    public VirtualPageList getVirtualListContainer()
    {
        return getmVL().mVirtualListContainer;
    }
    @Override
    public boolean isEncrypted()
    {     
        if(getBooleanFlag(IS_ENCRYPTED))
            return true;
        // A reference property reports whether its source is encrypted. A source that is this
        // property itself is skipped, so the call cannot recurse forever.
        if(getBooleanFlag(IS_REFERENCE) && getmReferenceInformation() != null)
        {
            ClipboardObject object = getmReferenceInformation().getSource(this, true, false);
            if(object != null && object != this && object instanceof ClipboardPropertyAPI)
                return ((ClipboardPropertyAPI)object).isEncrypted();
    }

        if (isSpecialJavaProperty())
    {
             PRObjectWrapper wrapper = getParentJavaObject();
        if (wrapper != null)
      {
                PublicAPI tools = null;
          boolean isExecutableCreated = false;
          try
          {
              PRThread thread = getThread();
            // Without a thread, the Java object is not asked and the result is false.
            if (thread != null)
        {
                    tools = thread.getPublicAPI();
              if (tools == null)
                {
                        tools = PREngineProvider.getSession().getExecutableInstance((IPRThread)thread);
                  isExecutableCreated = true;
          }

                    return ((PRObjectWrapperExtended)wrapper).prIsPropertyEncrypted(tools, this);
                }
            }
            finally
            {
                if (isExecutableCreated && tools != null)
                {
                    ((IExecutable)tools).pop();
              }
            }
        }
      }
        return false;
      }
    
  }
