/*
 * Represents one property inside a virtual page list row as an in-memory node whose storage
 * depends on a one-character mode: a string with a cached native value, an ArrayList of element
 * nodes, a nested VirtualClipboardPageImpl, or a plain Java object. constructVirtualProperty walks
 * a property reference one segment at a time, creating or reusing these nodes under a
 * VirtualClipboardPageImpl and asking the dictionary for each segment's mode. Reading a string may
 * first run backward chaining through autoChain, and values written to array columns are pushed
 * back into the parent page's in-memory table. Messages live either in the node or, for table
 * columns, in the VirtualPageList at the current in-memory row. getClipboardPropertyImpl and
 * copyToVirtual convert nodes to ordinary clipboard properties and back.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.NativeDataHolder;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.InferenceEngine;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mode letters used throughout the class: 's' string, 'S' single page, 'G' page group, 'g' string
 * group, 'L' page list, 'l' string list, 'o' Java object list, 'O' Java object group, 'J' Java
 * object, '?' unknown, and 'u' or 'U' for a list or group whose element kind is not yet decided.
 * Many clipboard operations throw UnsupportedOperationException here, and several status queries
 * return fixed answers, for example isReadOnly returns true even though setValue and add still
 * change the node.
 */
public class VirtualClipboardPropertyImpl extends ClipboardObjectImpl
        implements ClipboardPropertyAPI, Serializable {
    private final static String VERSION = ModuleVersion.register("$Id: VirtualClipboardPropertyImpl.java 207693 2016-08-11 23:17:59Z devuser $");
    private static final long serialVersionUID = 8526472295622876257L;

    /**
     * Read once, when the class loads, from the /clipboard/VirtualListSupportAutochaining setting,
     * defaulting to true. When it is false, autoChain returns null at its first check, so no
     * instance chains when its string is read.
     */
    private final static boolean bSupportAutoChaining = PREngineProvider.getExec().getSettings().getAsBoolean("/clipboard/VirtualListSupportAutochaining", true);
    /**
     * The logger is created for ClipboardPropertyImpl, so messages from this class appear under
     * that class's name.
     */
    protected final static LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);

    /**
     * Class of the owning page; getClassName returns it, and add uses it as the class of every new
     * list element it builds.
     */
    String mClassName;
    String mName;
    /**
     * Current mode letter, read directly by checkMode and getMode. setMode also swaps mInfo for
     * the default info of the new mode, while setValue and getPropertyValue(String) assign mMode
     * alone and keep the existing info.
     */
    private char mMode;

    // Properties to support this property's value. At most one will be used
    // during a
    // given time period, depending on this property's mode.

    /**
     * value for 's' mode
     */
    private String mStringValue;

    /**
     * non-string form of data (e.g., Integer) corresponding to mStringValue.
     */
    private Object mNativeValue;

    /**
     * value for 'L', 'l', and 'o' modes
     */
    private ArrayList mListValues;
    /**
     * value for 'S', 'G', 'g' and 'O' modes
     */
    private VirtualClipboardPageImpl mPageValue;
    /**
     * value for 'J' mode
     */
    private Object mObjectValue;

    /**
     * Filled from the dictionary only when the constructor runs in mode 's' or '?' and a
     * dictionary is available; in every other case it stays null.
     */
    private String mExpectedSize;
    /**
     * 1-based position of this node in its parent list, set by addVirtualProperty and add. The
     * value 0 means the node is not a list element, which isListElement tests and
     * getReferenceObject requires of every child of a list.
     */
    int mListIndex = 0;

    /* placeholder for the feature property */
    private ClipboardPropertyImpl mFeatureProp;

    /*the place holder for the reference to the feature property reference*/
    private String mFeaturePropReference;

    /*this is a flag to denote that this property is a feature property*/
    private boolean mIsFeatureProperty;

    /**
     * Local message entries, each a String[2] of source id and description. Used only while
     * mMessageIsNotLocal is -1, and null until the first message is added.
     */
    private java.util.List mMessage;
    int mMessageIsNotLocal = -1; // when > -1, messages are kept in the virtual page list at this column offset

    /**
     * Supplies type, mode name, maximum length, entry code and the special flag. It starts as the
     * default info and is replaced by lookupDictionaryDefinition or setMode.
     */
    PropertyInfoImpl mInfo;

    /**
     * Stream name from the dictionary, set together with mExpectedSize in the string and unknown
     * modes.
     */
    private String mVirtualStreamName;

    public boolean ismIsFeatureProperty() {
        return mIsFeatureProperty;
    }

    public void setmIsFeatureProperty(boolean mIsFeatureProperty) {
        this.mIsFeatureProperty = mIsFeatureProperty;
    }

    /**
     * Reference text up to the association node, built by getFeaturePropRef when
     * constructVirtualProperty meets an association property.
     */
    public String getFeaturePropReference() {
        return mFeaturePropReference;
    }

    public void setFeaturePropReference(String featurePropReference) {
        this.mFeaturePropReference = featurePropReference;
    }

    /**
     * Regular list or page property that constructVirtualProperty creates for association nodes
     * outside init; getClipboardPropertyImpl returns a copy of it instead of converting the
     * virtual node.
     */
    public ClipboardPropertyImpl getFeatureProp() {
        return mFeatureProp;
    }

    public void setFeatureProp(ClipboardPropertyImpl featureProp) {
        this.mFeatureProp = featureProp;
    }
    
    /**
     * Being transient, after deserialization this holds the char zero rather than 'u'; autoChain
     * treats any value other than 'n' or 'y' as unknown and checks again.
     */
    private transient char mAutoChainThisProperty = 'u'; //u-unknown n-no y-yes
	/**
	 * When true, setValue of a string pushes the value into the in-memory table, and
	 * addToMessageList keeps messages in the VirtualPageList instead of mMessage.
	 */
	private transient boolean mIsAnArrayColumnInMemoryTable;
	transient String mTopLevelPropertyName = null;
	/**
	 * If this value is not -1 then this property is a column of a virtual list row.
	 * Setting it also points mMessageIsNotLocal at the same column.
	 */
	private int mColumnIndex = -1;
	public int getColumnIndex() {
		return mColumnIndex;
	}
	public void setColumnIndex(int mColumnIndex) {
		this.mColumnIndex = mColumnIndex;
		// Resetting the column to -1 leaves mMessageIsNotLocal at its previous column, so messages
		// keep being read from the table for that column.
		if (mColumnIndex!=-1) {
			mMessageIsNotLocal = mColumnIndex;
		}
	}
    /**
     * explicitly write out the parent; a PageDirectory parent is written as null.
     * @param aOutputStream the output stream to write to
     * @throws IOException 
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        // Default fields are written first and the parent second; readObject reads them back in
        // the same order.
        aOutputStream.defaultWriteObject();

        // A PageDirectory parent is written as null, so after deserialization the node has no
        // parent and removeFromClipboard returns without doing anything until setParent is called.
        if (mParent instanceof PageDirectory) {
            aOutputStream.writeObject(null);
        } else {
            aOutputStream.writeObject(mParent);
        }
    }

    /**
     * explicitly read in the parent written by writeObject.
     * @param aInputStream the input stream to read from.
     * @throws ClassNotFoundException 
     * @throws IOException 
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
        // The object written second is the parent; the null written for a PageDirectory parent
        // leaves mParent null.
        mParent = (ClipboardObjectImpl) aInputStream.readObject();
    }

    /**
     * Inserts a child at a 1-based position: aIndex 1 goes to slot 0 and aIndex size+1 appends,
     * while a value above size+1 makes ArrayList.add throw IndexOutOfBoundsException. The list is
     * created on first use, and the child's mListIndex is set to aIndex so isListElement holds for
     * it.
     */
    void addVirtualProperty(int aIndex, ClipboardProperty aProperty) {
        ((VirtualClipboardPropertyImpl) aProperty).mListIndex = aIndex;
        if (mListValues == null) {
            mListValues = new ArrayList();
        }

        mListValues.add(aIndex - 1, aProperty);
    }

    /**
     * Constructs a virtual property (package scope).
     *
     * @param aParent
     *            the parent ClipboardObject of this new property
     * @param aMode
     *            the requested mode of the property
     */
    VirtualClipboardPropertyImpl(String aClassName, String aName, ClipboardObject aParent, char aMode, ImmutablePropertyInfo aImmPropInfo) {
        super();
        setSynchronized(false);
        // The parent is set before lookupDictionaryDefinition because that lookup reads
        // getParentPage and returns without changes when there is no parent page.
        setParent(aParent);
        mClassName = aClassName;
        // Starting from the default info keeps mInfo non-null even when the dictionary lookup
        // below finds nothing.
        mInfo = DictionaryCacheImpl.getDefaultPropertyInfo();
        mName = aName;
        lookupDictionaryDefinition(true, aImmPropInfo);
        // A requested '?' defers to the dictionary's mode: for example, info with mode 'L' turns
        // the node into a page list that receives an empty mListValues in the switch below.
        mMode = aMode == '?' ? mInfo.mMode : aMode;
        ClipboardProperty parent = getParentProperty();
        // now handle creation of initial groups/lists
        switch (mMode) {
            case '?':
            case 's':
                EngineDictionary.I dict = getDictionary();
                if (dict != null) {
                    mExpectedSize = dict.getExpectedSize(aClassName, aName);
                    mVirtualStreamName = dict.getStreamName(aClassName, aName);
                }
                // Scalars start as an empty string, which also clears any cached native value.
                setStringValue("");
                break;
            case 'G':
            case 'O':
            case 'S':
            case 'g':
                // Page-like modes get a child page whose parent is this node, so references built
                // from inside that page walk back up through this property.
                mPageValue = new VirtualClipboardPageImpl(aClassName, aName, null);
                mPageValue.setParent(this);
                // A single page records its class as a pxObjClass string; when the parent property
                // is a page group, pxSubscript also stores this node's name as its group key.
                if (mMode == 'S') {
                    VirtualClipboardPropertyImpl vpi = new VirtualClipboardPropertyImpl(aClassName, "pxObjClass", mPageValue, 's');
                    vpi.setVirtualValue(aClassName);
                    mPageValue.adoptVirtualProperty("pxObjClass", vpi);
                    if (parent != null && parent.getMode() == 'G') {
                    	// always a property for page group keys
                        VirtualClipboardPropertyImpl vpiSub = new VirtualClipboardPropertyImpl(aClassName, "pxSubscript", mPageValue, 's');
                        vpiSub.setVirtualValue(aName);
                        mPageValue.adoptVirtualProperty("pxSubscript", vpiSub);
                    }
                }
                break;
            case 'L':
            case 'l':
            case 'o':
                mListValues = new ArrayList();
                break;
            default:
                break;
        }
    }

    /**
     * Supplies no property info, so the dictionary is read through the parent page.
     */
    VirtualClipboardPropertyImpl(String aClassName, String aName, ClipboardObject aParent, char aMode) {
        this(aClassName, aName, aParent, aMode, null);
    }

    /**
     * Builds an ordinary ClipboardPropertyImpl with this node's name, info and value, copying
     * deeply by mode: page-group and page-list elements get copies of their pages, string groups
     * and lists also carry the cached native data, and Java groups and lists pass their objects
     * across. A node that wraps a feature property returns a copy of that property with its
     * reference information cleared instead. Messages are copied into a new LinkedList, so the
     * result does not share a list with this node or with the VirtualPageList.
     */
    ClipboardPropertyImpl getClipboardPropertyImpl(ClipboardPageBase aParent, boolean avoidChangeTracking) {
		if (this.getFeatureProp() != null) {
			ClipboardPropertyImpl prop = (ClipboardPropertyImpl) this.getFeatureProp().copy();
			prop.setmReferenceInformation(null);
			return prop;
		}
        ClipboardPropertyImpl newProp = new ClipboardPropertyImpl();
        if (null != aParent) {
            newProp.setParent((ClipboardPageBase) aParent);
        }
        newProp.mName = this.mName;
        newProp.setIsListElementFlag(this.isListElement());
        newProp.mInfo = this.mInfo;
        newProp.setFromDictionaryFlag(true);
        switch (mMode) {
            case 'G':
                Iterator propIter = iterator();
                while (propIter.hasNext()) {
                    VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl) propIter.next();
                    ClipboardPropertyImpl newElementProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(newProp);
                    newElementProp.mName = prop.mName;
                    newElementProp.mInfo = prop.mInfo;
                    // Each page-group element keeps its subscript as its name and receives a copy
                    // of the element page.
                    newElementProp.setValue(prop.mPageValue.copy(false, false), avoidChangeTracking);
                    newProp.getPageValue().put(newElementProp);
                }
                break;
            case 'J':
                newProp.mName = this.mName;
                newProp.setmObjectValue(this.getmObjectValue());
                break;
            case 'L':
                Iterator listPropIter = iterator();
                while (listPropIter.hasNext()) {
                    VirtualClipboardPropertyImpl element = (VirtualClipboardPropertyImpl) listPropIter.next();
                    ClipboardPropertyImpl newElementProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(newProp);
                    newElementProp.lookupDictionaryDefinition();
                    newElementProp.setValue(element.mPageValue.copy(false, false), avoidChangeTracking);
                    newProp.add(newElementProp);
                }
                break;
            case 'O':
                Iterator javaGroupPropIter = iterator();
                while (javaGroupPropIter.hasNext()) {
                    VirtualClipboardPropertyImpl element = (VirtualClipboardPropertyImpl) javaGroupPropIter.next();
                    ClipboardPropertyImpl newElementProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(newProp);
                    newElementProp.mName = element.mName;
                    newElementProp.lookupDictionaryDefinition();
                    newElementProp.setValue(element.getObjectValue(), avoidChangeTracking);
                    newProp.getPageValue().put(newElementProp);
                }
                break;
            case 'S':
                newProp.setValue(mPageValue.copy(false, false), avoidChangeTracking);
                break;
            case 'g':
                Iterator groupPropIter = iterator();
                while (groupPropIter.hasNext()) {
                    VirtualClipboardPropertyImpl element = (VirtualClipboardPropertyImpl) groupPropIter.next();
                    ClipboardPropertyImpl newElementProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(newProp);
                    newElementProp.mName = element.mName;
                    newElementProp.lookupDictionaryDefinition();
                    newElementProp.setValue(element.mStringValue, avoidChangeTracking);
                    newElementProp.setCachedNativeData(element.mNativeValue);
                    newProp.getPageValue().put(newElementProp);
                }
                break;
            case 'l':
                Iterator stringListPropIter = iterator();
                while (stringListPropIter.hasNext()) {
                    VirtualClipboardPropertyImpl element = (VirtualClipboardPropertyImpl) stringListPropIter.next();
                    ClipboardPropertyImpl newElementProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(newProp);
                    newElementProp.lookupDictionaryDefinition();
                    newElementProp.setValue(element.getStringValue(), avoidChangeTracking);
                    newElementProp.setCachedNativeData(element.mNativeValue);
                    newProp.add(newElementProp);
                }
                break;
            case 'o':
                Iterator javaListPropIter = iterator();
                while (javaListPropIter.hasNext()) {
                    VirtualClipboardPropertyImpl element = (VirtualClipboardPropertyImpl) javaListPropIter.next();

                    // Java-object lists append each object at size+1, the position after the
                    // current last element.
                    newProp.add(newProp.size() + 1, element.getObjectValue());
                }

                break;
            case 's':
                newProp.mName = mName;
                // fill an empty pxObjClass from the class name
                if ("pxObjClass".equals(mName) && ("".equalsIgnoreCase(getStringValue()) || getStringValue() == null)) {
                    // This writes to the virtual node itself, so the filled pxObjClass remains for
                    // later reads as well as appearing in the copy.
                    setVirtualValue(getClassName());
                }
                
                newProp.setValue(getStringValue(), avoidChangeTracking);
                newProp.setCachedNativeData(mNativeValue);
                break;
            default:
                break;
        } // switch
        // Messages may be held locally or in a table column, and both cases lead to the same
        // getOriginalMessageList lookup; an empty list adds nothing to the copy.
        if (mMessage != null || mMessageIsNotLocal > -1) {
        	List messageList = getOriginalMessageList();
        	if (messageList != null && messageList.size()>0) {
    			newProp.setmMessages(new LinkedList(getOriginalMessageList()));
        	}
        }
        return newProp;
    }

    ClipboardPropertyImpl getClipboardPropertyImpl(ClipboardPageBase aParent) {
        return this.getClipboardPropertyImpl(aParent, false);
    }

    public String getExpectedSize() {
        return mExpectedSize;
    }

    /**
     * Returns false only when no tools are given; otherwise it either skips a string that already
     * holds a value or asks the inference engine to seek a goal value for this node, and returns
     * true in both cases. In this class hasValue and hasValueBeenSet return true, so the skip
     * depends on aAlwaysRecompute being false, mode 's', and a non-empty value read without
     * auto-chaining. autoChain passes true so its chaining always reaches the engine.
     */
    public final boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("seekValue(): " + getReference());
        }

        if (aTools == null) {
            return false;
        }

        if (!aAlwaysRecompute && isScalar() && hasValue() && !isEmpty(true)
                && this.hasValueBeenSet()) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("seekValue(): Ignoring; property has value: "
                        + getReference());
            }
            return true;
        }

        (PREngineProvider.getExec().getInferenceEngine()).seekGoalValue(aTools,
                this);

        return true;
    }

    /**
     * The single-argument form has no recompute flag and is rejected; autoChain and other callers
     * in this class use the two-argument form.
     */
    public final boolean seekValue(PublicAPI aTools) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Routes by mode: single pages look the reference up in their page, groups treat it as a
     * subscript, and lists parse it as a 1-based index, so a non-numeric reference on a list makes
     * Integer.parseInt throw NumberFormatException. On a three-element string list, "3" returns
     * element 3 and "4" appends a new element through getPropertyValue(int).
     */
    public ClipboardProperty getProperty(String aReference) {
        switch (mMode) {
            case '?':
            case 'S':
                return getPageValue().getProperty(aReference);
            case 'G':
            case 'O':
            case 'U':
            case 'g':
                return getPropertyValue(aReference);
            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
                return getPropertyValue(Integer.parseInt(aReference));
            default:
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getProperty(String)", "a non-String", "encountered while trying to get " + aReference);
        }
    }

    public boolean moveValue(Object aSourceValue) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    @Override
	public void reorder(int sourceIndex, int targetIndex) {
		throw new java.lang.UnsupportedOperationException();
	}

	/**
	 * Returns true, so the read-only branches in setValueFromLocalizedString, expandStream,
	 * setAsValid and setAsInvalid are not taken in this class.
	 */
	public boolean isModifiable() {
    	return true;
    		
    }
    public boolean isAnArrayColumnInMemoryTable(){
    	return mIsAnArrayColumnInMemoryTable;
    }
    public void setIsAnArrayColumnInMemoryTable(boolean aIsArrayColumn){
    	mIsAnArrayColumnInMemoryTable=aIsArrayColumn;
    }
    public void setModifiable() {
    }

    public boolean isBad() {
        return false;
    }

    /**
     * Only mode 's' counts as scalar; an unknown '?' node does not, which matters to the skip test
     * in seekValue.
     */
    public boolean isScalar() {
        return mMode == 's';
    }

    public void setTracked(int aScope) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public boolean alreadyTracked(int aScope) {
        return false;
    }

    public void clearTracked(int aScope) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public boolean toBoolean() {
        return toBooleanThrows(false);
    }

    /**
     * Decided from the name alone by PropertyInfoBase, not from this node's dictionary info.
     */
    public final boolean hasAccessReserved() {
        return PropertyInfoBase.hasAccessReserved(mName);
    }

    /**
     * Reads element aIndex (1-based) of a string list after promoting an undecided list to 'l'.
     * Index -1 appends an empty element and returns it, and size+1 does the same: on an empty list
     * -1 becomes 1, on a three-element list it becomes 4. Any other index outside 1..size makes
     * ArrayList.get throw.
     */
    public String getStringValue(int aIndex) {
        if (!isIndistinctList() && mMode != 'l') {
            throw new WrongModeException(getReference(), getModeName(),
                    getClass().getName(), "getStringValue(int)",
                    "String List");
        }
        if (isIndistinctList()) {
            // setMode also replaces mInfo with the default string-list info.
            setMode('l');
        }

        // aIndex==-1 is the special case indicating "Append a new list
        // element", which will be defined as the (size+1)st element of
        // the list.
        if (aIndex == -1) {
            if (mListValues == null) {
                mListValues = new ArrayList();
                setStringValue("");
            }
            if (mListValues.size() == 0) {
                // force expanding to one element...
                aIndex = 1;
                this.add(aIndex, "");
            } else {
                // Ensure this String is the next one in list.
                aIndex = mListValues.size() + 1;
                this.add(aIndex, "");
            }
        } else
        {
            if (mListValues == null) {
                mListValues = new ArrayList();
                setStringValue("");
            }
            // The (size+1) position appends a new element.
            if (aIndex == mListValues.size() + 1) {
                this.add(aIndex, "");
            }
        }
        return ((VirtualClipboardPropertyImpl) mListValues.get(aIndex - 1)).getStringValue();
    }

    /* Sets a boolean to a boolean */
    public boolean setValue(boolean aValue) {
        return setValue(aValue, false);
    };

    /* Sets a date to a date */
    public boolean setValue(Date aValue) {
        return setValue(aValue, false);
    }

    /* Sets a double to a double */
    public boolean setValue(double aValue) {
        return setValue(aValue, false);
    }

    /* Sets an int to an int */
    public boolean setValue(int aValue) {
        return setValue(aValue, false);
    }

    public boolean setValue(BigDecimal aValue) {
        return setValue(aValue, false);
    }
    
    /**
     * Each typed setter turns the value into its string form for getType() and passes the original
     * as the native value, which possiblyCacheNative keeps when the type supports native caching;
     * setValue(5), for example, stores the string form of 5 together with the Integer 5.
     */
    public boolean setValue(boolean aValue, boolean aAvoidChangeTracking) {
        return setValue(PRStringFormat.booleanToPega(getType(), aValue), Boolean
                    .valueOf(aValue), aAvoidChangeTracking);
    }

    public boolean setValue(Date aValue, boolean aAvoidChangeTracking) {
        // There is no concept of automatic stringification for dates, so
        // we need to stringify by ourselves.
        // Just do nothing if we don't have data:
        if (aValue == null) {
            return false;
        }

        return setValue(PRStringFormat.dateToPega(getType(), aValue), aValue,
                    aAvoidChangeTracking);
    }

    public boolean setValue(double aValue, boolean aAvoidChangeTracking) {
        return setValue(PRStringFormat.doubleToPega(getType(), aValue), Double
                    .valueOf(aValue), aAvoidChangeTracking);
    }

    public boolean setValue(int aValue, boolean aAvoidChangeTracking) {
        return setValue(PRStringFormat.intToPega(getType(), aValue), Integer
                    .valueOf(aValue), aAvoidChangeTracking);
    }

    public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking) {
        if (aValue == null) {
            return false;
        }

        // Set the native value directly to avoid the conversion of the
        // BigDecimal
        // value to double/Double.
        return setValue(PRStringFormat.bigDecimalToPega(getType(), aValue), aValue, aAvoidChangeTracking);
    }

    /**
     * Parses aValue using the locale, the node's type and its decimal precision into the internal
     * string form, then stores it through setValue(Object).
     */
    public boolean setValueFromLocalizedString(String aLocale, String aValue) {
        if (isModifiable()) {
            String value = PRStringFormat.localizedStringToPega(
                    this.checkType(), aValue, aLocale, this
                            .getDecimalPrecision());
            setValue(value);
            return true;
        } else {
            throw new ReadOnlyException(getReference(), getClass().getName(),
                    "setValue(aValue)");
        }
    }

    /**
     * Copies/splits the ClipboardProperty passed in by calling setValue(Object)
     * with the resulting value.
     */
    public boolean setValue(ClipboardProperty aValue) {
        // Passes a null native value, so the five-argument setValue unwraps the property by its
        // mode and decides how to store it.
        return setValue(aValue, null);
    }

    /**
     * Set by autoChain around its seekValue call and read once at the start of the five-argument
     * setValue.
     */
    private transient boolean mIsAutoChaining = false;
    
    /**
     * Determines how best to store the object. Then, for lists and pages
     * clones the object.
     *
     * @param aValue
     *            the object to be stored
     */
    public boolean setValue(Object aValue) {
    	// The cast selects the (Object, Object) overload.
    	return setValue(aValue, (Object)null);
    }
    
    public boolean setValue(Object aValue, Object aNativeValue){
        return setValue(aValue, aNativeValue, false, false, false);
    }

    public boolean setValue(Object aValue, boolean aTrackChange) {
        return setValue(aValue);
    }
    
    public boolean setValue(Object aValue, Object aNativeValue, boolean aTrackChange) {
    	return setValue(aValue, aNativeValue);
    }

    public boolean setValueWithoutClearingMessages(Object aValue) {
        return setValue(aValue);
    }

    /**
     * Package-level form that passes false for change tracking and for skipping the table update.
     */
    boolean setValue(Object aValue, boolean aClearMessages,
            boolean aOverrideReadOnly) {
        return setValue(aValue, false, aOverrideReadOnly, false);
    }

    public boolean setValue(Object aValue, boolean aTrackChange,
            boolean aOverrideReadOnly,
            boolean aSkipUpdatingMemoryTable) {
    	return setValue(aValue, null, aTrackChange, aOverrideReadOnly, aSkipUpdatingMemoryTable);
    }
    
    /**
     * Stores a value by its Java type after unwrapping clipboard properties: a property in mode
     * 'S', 'J' or 's' is replaced by its page, object or string, while list and group properties
     * are copied element by element into this node. A string or page may promote an unknown node
     * and its undecided parent; other objects go to mObjectValue only in mode 'J' or unknown.
     * Returns true for any non-null value and false for null, which changes nothing.
     */
    public boolean setValue(Object aValue, Object aNativeValue, boolean aTrackChange,
            boolean aOverrideReadOnly,
            boolean aSkipUpdatingMemoryTable) {
        // Computed once up front: writes made while autoChain is seeking a value, or with
        // aSkipUpdatingMemoryTable set, never reach the in-memory table.
        boolean updateMemoryTable =!aSkipUpdatingMemoryTable && !mIsAutoChaining && isModifiable() && isAnArrayColumnInMemoryTable();
        if (null != aValue) {
            if (aValue instanceof ClipboardProperty) {
                char mode = ((ClipboardProperty) aValue).getMode();
                switch (mode) {
                    case 'S':
                        aValue = ((ClipboardPropertyAPI) aValue).getPageValue();
                        break;
                    case 'J':
                        aValue = ((ClipboardProperty) aValue).getObjectValue();
                        break;
                    case 's':
                        aValue = ((ClipboardPropertyAPI) aValue).getStringValue();
                        break;
                    case 'l':
                    case 'o':
                    case 'L':
                        // A list source replaces the current elements; each source element goes
                        // through add, which requires this node's mode to match the element kind.
                        if (null == mListValues) {
                            mListValues = new ArrayList();
                        } else {
                            mListValues.clear();
                        }
                        Iterator itr = ((ClipboardProperty) aValue).iterator();
                        while (itr.hasNext()) {
                            add((Object) itr.next());
                        }
                        break;
                    case 'G': {
                        Iterator propIter = ((ClipboardProperty) aValue).iterator();
                        while (propIter.hasNext()) {
                            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) propIter
                                    .next();
                            // Page-group elements are rebuilt as virtual nodes holding copies of
                            // the source pages and adopted into this node's page under their
                            // source names.
                            VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
                                    prop.getClassName(), prop.getName(),
                                    this.mPageValue, prop.getMode());
                            newElementProp.mInfo = (PropertyInfoImpl) prop
                                    .getPropertyInfo();
                            newElementProp.mPageValue = VirtualClipboardPageImpl.copy(false, true, newElementProp,
                                            (ClipboardPageAPI) prop.getPageValue());
                            mPageValue.adoptVirtualProperty(prop.getName(),
                                    newElementProp);
                        }
                        break;
                    }
                    // String-group elements first look up the dictionary, then take the source's
                    // info and string value, so the source info wins.
                    case 'g': {
                        Iterator groupPropIter = ((ClipboardProperty) aValue).iterator();
                        while (groupPropIter.hasNext()) {
                            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) groupPropIter
                                    .next();
                            VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
                                    prop.getClassName(), prop.getName(), this,
                                    prop.getMode());
                            newElementProp.lookupDictionaryDefinition();
                            newElementProp.mInfo = (PropertyInfoImpl) prop
                                    .getPropertyInfo();
                            newElementProp.setValue(prop.getStringValue());
                            mPageValue.adoptVirtualProperty(prop.getName(),
                                    newElementProp);
                        }
                        break;
                    }
                    case 'O': {
                        Iterator javaGroupPropIter = ((ClipboardProperty) aValue).iterator();
                        while (javaGroupPropIter.hasNext()) {
                            ClipboardPropertyAPI prop = (ClipboardPropertyAPI) javaGroupPropIter
                                    .next();
                            VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
                                    prop.getClassName(), prop.getName(), this,
                                    prop.getMode());
                            newElementProp.lookupDictionaryDefinition();
                            newElementProp.mInfo = (PropertyInfoImpl) prop
                                    .getPropertyInfo();
                            newElementProp.setValue(prop.getObjectValue());
                            mPageValue.adoptVirtualProperty(prop.getName(),
                                    newElementProp);
                        }
                        break;
                    }
                    default:
                        break;
                } // switch
            }

            if (aValue instanceof String) {
                // If property is marked unknown, then set to string mode,
                // and if parent is group/list, mode parent to group/list
                if (getMode() != 's') {
                    if (getMode() != '?') {
                        throw new WrongModeException(getReference(),
                                getModeName(), getClass().getName(),
                                "setValue(Object)", "a String");
                    }
                    // Assigned directly, so mInfo keeps its current info; the parent, by contrast,
                    // goes through setMode and receives the default group or list info.
                    mMode = 's';
                    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
                    // null means parent is a page
                    if (parentProp != null && parentProp.isGroup()) {
                        parentProp
                                .setMode('g');
                    } else if (parentProp != null && parentProp.isList()) {
                        parentProp.setMode('l');
                    }
                }
                // Setting the string drops any cached native value; the native value passed in, if
                // any, is then cached again when the type allows it.
                setStringValue((String) aValue);
                this.possiblyCacheNative(getType(), aNativeValue);
                if (updateMemoryTable && (mStringValue != null)) {
                    ((VirtualClipboardPageImpl) this.getParentPage()).updateInMemoryTable(this);
                }
            } else if (aValue instanceof ClipboardPage) {
                // If property is marked unknown, then set to page mode,
                // and if parent is group/list, mode parent to group/list
                if (!isPage()) {
                    if (getMode() != '?') {
                        throw new WrongModeException(getReference(),
                                getModeName(), getClass().getName(),
                                "setValueOverride(Object)", "a Page");
                    }
                    mMode = 'S';
                    ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
                    // null means parent is a page
                    if (parentProp != null && parentProp.isGroup()) {
                        parentProp
                                .setMode('G');
                    } else if (parentProp != null && parentProp.isList()) {
                        parentProp.setMode('L');
                    }
                }
                // The page is always copied, never shared, and the copy is parented to this node.
                mPageValue = VirtualClipboardPageImpl.copy(true, true, this,
                            (ClipboardPageAPI) aValue);

                // A single page with an empty class name takes the dictionary's embedded page
                // class, when the dictionary names one.
                if ((mPageValue.getClassName() == null || mPageValue
                        .getClassName().length() == 0) && this.checkMode() == 'S') {
                    // Fill the ClassName from the
                    // property...
                    lookupDictionaryDefinition();
                    String pageClass = this.getPropertyInfo()
                            .getSpecificEmbeddedPageClass();
                    if (pageClass.length() > 0) {
                        mPageValue.putString("pxObjClass", pageClass);
                    }
                }

                // page group elements carry their subscript
                ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();
                // Writes this node's name as pxSubscript so the copied page matches its key in the
                // parent page group.
                if (parentProp != null && parentProp.checkMode() == 'G') {
                        mPageValue.putString("pxSubscript", this.getName());
                }

                // A copied page that carries messages flags its top-level page, or itself when it
                // has none, through setFlagForPageMessagesInChildPages.
                if (mPageValue.getMessageListWithSourceIDs() != null
                        && !mPageValue.getMessageListWithSourceIDs().isEmpty()) {
                    ClipboardPageAPI topPage = (ClipboardPageAPI) mPageValue
                            .getTopLevelPage();
                    if (null == topPage) {
                        topPage = mPageValue;
                    }
                    topPage.setFlagForPageMessagesInChildPages(true);
                }
            } else if (getMode() == 'J' || isUnknown()) {
                if (isUnknown()) {
                    this.setMode('J');
                }
                setmObjectValue(aValue);
            }
            //We've set a real value, so all the original messages should be cleared as they would apply to a the old value.
            if (!(aValue instanceof String)
                    || !StringUtils.isBlank((String) aValue)) {
                // Blank strings leave existing messages in place; any other value, pages and
                // objects included, clears them.
                this.clearMessages();
            }
            return true;
        } // if (null != aValue)
        return false;
    }

    public java.util.List<ReferenceAndContext> getAllReferences() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Groups and single pages count page entries, lists count elements, and a string gives its
     * character length ("abc" gives 3); every other mode, including 'J' and '?', gives 0.
     */
    public int size() {
        switch (mMode) {
            case 'O':
            case 'g':
            case 'S':
            case 'G':
                return mPageValue.size();
            case 'o':
            case 'l':
            case 'L':
                return mListValues.size();
            case 's':
                return mStringValue.length();
        }
        return 0;
    }

    /**
     * Returns the group element under aGroupSubscript, which the child page creates on demand. The
     * element mode follows the group: 'G' gives 'S', 'O' gives 'J', and 'g' gives 's'. An
     * undecided group becomes 'U' (mMode only) and its elements start as '?'; any other mode
     * throws WrongModeException.
     */
    public ClipboardProperty getPropertyValue(String aGroupSubscript) {
        if ((mMode != 'G')
                && (mMode != 'g')
                && (mMode != 'O')) {
            // If property is unknown, set mode to giveaway property;
            // will be pretty useless, but at least we won't get null..
            if (isIndistinctGroup()) {
                mMode = 'U';
                char mode = '?';
                return ((VirtualClipboardPageImpl) this
                        .getPageValue()).getProperty(aGroupSubscript, mode,
                        false);
            } else {
                throw new WrongModeException("Property " + getReference()
                        + " is not a Group.");
            }
        } else {
            char mode = mMode == 'G' ? 'S'
                    : mMode == 'O' ? 'J'
                            : 's';
            return ((VirtualClipboardPageImpl) getPageValue()).getProperty(
                    aGroupSubscript, mode, false);
        }
    }

    /**
     * Never returns null; a missing name reads as empty, which getReferenceObject uses to skip
     * unnamed nodes.
     */
    public String getName() {
        String name = this.mName;
        if (name == null) {
            return "";
        }
        return name;
    }

    public boolean isListElement() {
        return mListIndex > 0;
    }

    /**
     * Returns the 1-based position in the parent list, whether the parent is a virtual node or a
     * regular property. A list parent that does not contain this node gives 0 (ArrayList.indexOf
     * -1 plus one), so the exception is reached only when the parent is not a list property.
     */
    public int indexOf() {
        int index = -1;
        ClipboardObject listProp = this.getParent();
        if (listProp instanceof VirtualClipboardPropertyImpl) {
            VirtualClipboardPropertyImpl listPropBase = (VirtualClipboardPropertyImpl) listProp;
            if (listPropBase.isList()) {
                index = listPropBase.mListValues.indexOf(this);
                index++;
            }
        } else if (listProp instanceof ClipboardPropertyBase) {
            ClipboardPropertyBase listPropBase = (ClipboardPropertyBase) listProp;
            if (listPropBase.isList()) {
                index = listPropBase.mListValues.indexOf(this);
                index++;
            }
        }
        if (index == -1)
        {
            throw new WrongModeException("Property " + getReference()
                    + " is not an element in a List.");
        }
        return index;
    }

    /**
     * Accepts only 'J' or unknown; an unknown node becomes 'J', and an undecided parent list or
     * group becomes 'o' or 'O' to match.
     */
    public Object getObjectValue() {
        char theMode = this.checkMode();
        if (theMode != '?'
                && theMode != 'J') {
            throw new WrongModeException(getReference(), getModeName(),
                    getClass().getName(), "getObjectValue()", "Java Object");
        }

        // If mode was unknown, set mode.
        if (theMode == '?') {
            this.setMode('J');

            ClipboardObject parent = this.getParent();
            if (parent instanceof ClipboardProperty) {
                if (((ClipboardPropertyBase) parent).isIndistinctList()) {
                    ((ClipboardPropertyBase) parent)
                            .setMode('o');
                } else if (((ClipboardPropertyBase) parent)
                        .isIndistinctGroup()) {
                    ((ClipboardPropertyBase) parent)
                            .setMode('O');
                }
            }
        }
        return mObjectValue;
    }

    public String getStringValue(PegaAPI aPega) {
        return getStringValue();
    }

    /**
     * Precision is asked of the property info in the context of the parent page's class and
     * dictionary name, so a parent page must exist.
     */
    public int getDecimalPrecision() {
        ClipboardPage parentPage = getParentPage();
        return getPropertyInfo().getDecimalPrecision(
                parentPage.getClassName(),
                DictionaryImpl.getDictionaryName(this), parentPage);
    }

    /**
     * Uses this node's dictionary info first, then its parent property's, and returns an empty
     * string when neither exists or when the parent is a page.
     */
    public String getStandardText(String aKey) {
        com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) this.getPropertyInfoFromDictionary();
        if (null != pi) {
            return pi.getStandardText(this, aKey);
        }
        ClipboardObject parent = this.getParent();
        if (parent instanceof ClipboardProperty) {
            pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) ((ClipboardPropertyBase) parent)
                    .getPropertyInfoFromDictionary();
            return pi != null ? pi.getStandardText(this, aKey) : "";
        } else {
            return "";
        }
    }

    public String getLocalizedText() {
        return getLocalizedText(getStringValue());
    }

    /**
     * Returns the live list rather than a copy; changes made through it do not update any
     * element's mListIndex.
     */
    public List getListValues() {
        return mListValues;
    }

    /**
     * Same fallback order as getStandardText: own dictionary info, then the parent property's
     * info, else an empty string.
     */
    public String getLocalizedText(String aString) {
        com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) this.getPropertyInfoFromDictionary();
        if (null != pi) {
            return pi.getLocalizedText(this, aString);
        }
        ClipboardObject parent = this.getParent();
        if (parent instanceof ClipboardProperty) {
            pi = (com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI.I) ((ClipboardPropertyBase) parent)
                    .getPropertyInfoFromDictionary();
            return pi != null ? pi.getLocalizedText(this, aString) : "";
        } else {
            return "";
        }
    }

    /**
     * Follows the parent page's group flag; a node whose parent is a property returns false.
     */
    public boolean isGroupElement() {
        ClipboardObject parent = this.getParent();
        if (parent instanceof ClipboardPage) {
            return ((ClipboardPageBase) parent).isGroup();
        } else {
            return false;
        }
    }

    public Iterator iterator(int aIndex) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void prune() {
        throw new ReadOnlyException(getReference(), getClass().getName(),
                "prune()");
    }

    /**
     * compare this string property to the input property. the property must be
     * a string. Support for numeric comparison is done for integer, decimal, and
     * double only.
     *
     * @param o
     *            a ClipboardProperty object
     * @return the result of comparing the numeric values
     * @throws WrongModeException
     *             this property or the input property is not a string, or the
     *             type is not numeric
     */
    public int compareTo(Object o) {
        // Numeric comparison matters: with type 'N', "10" and "9" compare as 10 against 9 and give
        // a positive result, while a plain string comparison would put "10" first. Both values are
        // read through their native values, so reading them may auto-chain.
        ClipboardProperty otherProp = (ClipboardProperty) o;

        if (getMode() != 's') {
            throw new WrongModeException(getName(), getModeName(),
                    "ClipboardPropertyImpl", "compareTo()", "string");
        }
        if (otherProp.getMode() != 's') {
            throw new WrongModeException(otherProp.getName(), otherProp
                    .getModeName(), "ClipboardPropertyImpl", "compareTo()",
                    "string");
        }

        switch (getType()) {
            case 'E':
                return new Double(toDouble())
                        .compareTo(new Double(otherProp.toDouble()));
            case 'N':
                return IntegerPool.get(toInteger()).compareTo(
                        IntegerPool.get(otherProp.toInteger()));
            case 'R':
                return toBigDecimal().compareTo(otherProp.toBigDecimal());
            default:
                throw new WrongModeException(getName(), getTypeName(),
                        "ClipboardPropertyImpl", "compareTo()",
                        "integer, decimal, or double");
        }

    }

    /**
     * hasValidValue returns true here, so the result depends only on whether the node has
     * messages.
     */
    public boolean hasGoodValue() {
        return hasValidValue() && !hasAttrError();
    }

    public String getEntryHandle(String aPropertyReference) {
        return ClipboardPropertyBase._getEntryHandle(this, aPropertyReference);
    }

    public String getEntryHandle() {
        return getEntryHandle(true);
    }

    public String getEntryHandle(boolean aIncludeSubscripts) {
    	return getEntryHandle(getTopLevelPage(), aIncludeSubscripts, true);
    }

    
    public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty) {
    	return getEntryHandle(getTopLevelPage(), aIncludeSubscripts, isNoteInputProperty);
    }
    
    public String getEntryHandle(ClipboardPage aTopPage,
            boolean aIncludeSubscripts) {
    	return getEntryHandle(aTopPage, aIncludeSubscripts, true);
    }
    
    /**
     * Builds the entry handle ($P, $p, $g, $l, $x segments) of this property,
     * optionally noting the property as an input property on the thread.
     */
    String getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts, boolean isNoteInputProperty) {
        // Builds the handle recursively from the top page down. A string Name directly on page P
        // gives "$PP" and then "$pName", so "$PP$pName"; element 2 of string list Codes on P takes
        // its parent's "$PP$pCodes" and appends "$l2", with no "$p" part because the element is
        // unnamed. An empty page name ends the build with an empty string.
        String name = "";
        char mode = ' ';
        ClipboardPropertyAPI parentProp = null;
        // Stops at aTopPage: a node sitting directly on the top page is treated as having no
        // parent property.
        if (this.getParent() != aTopPage) {
            parentProp = (ClipboardPropertyAPI) this.getParentProperty();
        }
        if (null == parentProp) {
            ClipboardPage pg = this.getParentPage();
            if (pg == null) {
                name = (aTopPage != null) ? aTopPage.getName() : "";
            } else {
                name = pg.getName();
            }
            if (name.length() == 0) {
                return "";
            }
            name = StringUtils.concat(0, "$P", name);
        } else if (parentProp.getPropertyInfo().isModeUnknown()) {
            parentProp.lookupDictionaryDefinition();
        }
        if (parentProp != null) {
            mode = parentProp.getMode();
            switch (mode) {
                // Unknown parents contribute "$x", followed by this node's name when subscripts
                // are included.
                case ' ':
                case '?':
                    name = "$x";
                    if (aIncludeSubscripts) {
                        name = StringUtils.concat(0, name, this.mName);
                    }
                    break;
                case 'G':
                case 'g':
                    name = "$g";
                    if (aIncludeSubscripts) {
                        name = StringUtils.concat(0, name, this.mName);
                    }
                    break;
                // Only virtual list parents add a "$l" segment; a regular 'L' parent falls through
                // to 'l', where the same test fails, so it adds nothing.
                case 'L':
                    if (parentProp instanceof VirtualClipboardPropertyImpl) {
                        int pos = this.indexOf();
                        if (pos == -1) {
                            pos = ((VirtualClipboardPropertyImpl) parentProp).mListValues.size();
                        }
                        name = "$l";
                        if (aIncludeSubscripts) {
                            name = StringUtils.concat(0, name, Integer.toString(pos));
                        }
                        break;
                    }
                    // falls through
                case 'l':
                    if (parentProp instanceof VirtualClipboardPropertyImpl) {
                        int pos = this.indexOf();
                        if (pos == -1) {
                            pos = ((VirtualClipboardPropertyImpl) parentProp).mListValues.size();
                        }
                        name = "$l";
                        if (aIncludeSubscripts) {
                            name = StringUtils.concat(0, name, Integer.toString(pos));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // common case: insert name of parent property, if any
        if (parentProp instanceof ClipboardPropertyImpl) {
            // The parent's own handle is prepended recursively, so each level's segment follows
            // those of its ancestors.
            name = StringUtils.concat(0, ((ClipboardPropertyImpl) parentProp).getEntryHandle(aTopPage, aIncludeSubscripts, isNoteInputProperty),
                    name);
        } else if (parentProp instanceof VirtualListPropertyElement) {
            name = StringUtils
                    .concat(
                            0,
                            ((VirtualListPropertyElement) parentProp).getEntryHandle(
                                    aTopPage, aIncludeSubscripts, isNoteInputProperty),
                            name);
        } else if (parentProp instanceof VirtualClipboardPropertyImpl) {
            name = StringUtils
                    .concat(
                            0,
                            ((VirtualClipboardPropertyImpl) parentProp).getEntryHandle(
                                    aTopPage, aIncludeSubscripts, isNoteInputProperty),
                            name);
        }
        if ((null == name) || (name.length() == 0)) {
            return "";
        }

        // Group elements are already named by their subscript in "$g", so "$p" with the name is
        // added only outside groups.
        if ((null == parentProp || !PropertyInfoImpl.isModeGroup(parentProp.getMode())) // Output Property,
                //unless it is in a Page Group.
                && mName != null && mName.length() > 0) {
            name = StringUtils.concat(0, name, "$p", mName);
        }
        String ref = getReference();
        // String lists register ref(<append>) and ref(<delete>) with the thread instead of the
        // plain reference.
        if (isNoteInputProperty) {
	        if (this.getMode() == 'l') {
                ((IPRThread) this.getThread()).noteInputProperty(StringUtils
	                                .concat(0, ref, "(<append>)"));
                ((IPRThread) this.getThread()).noteInputProperty(StringUtils
	                            .concat(0, ref, "(<delete>)"));
	        } else {
                ((IPRThread) this.getThread()).noteInputProperty(this
	                                    .getReference());
	    }
        }

        return name;
    }

    /**
     * The element's object value; getPropertyValue may create the element first when aIndex is
     * size+1 or -1.
     */
    public Object getObjectValue(int aIndex) {
        return getPropertyValue(aIndex).getObjectValue();
    }

    public Object getObjectValue(String aGroupSubscript) {
        return getPropertyValue(aGroupSubscript).getObjectValue();
    }

    /**
     * Returns the element at 1-based aIndex. Index size+1 or -1 appends a new element whose mode
     * follows the list: 'u' gives '?', 'L' gives 'S', 'l' gives 's', and any other list mode gives
     * 'J'. On a two-element list, 3 and -1 both create element 3, while 0 or 4 throw
     * ArrayIndexOutOfBoundsException.
     */
    public ClipboardProperty getPropertyValue(int aIndex) {
        ClipboardProperty property = null;
        boolean setUnknownList = false;
        if ((mMode != 'L')
                && (mMode != 'l')
                && (mMode != 'o')
                && !(setUnknownList = isIndistinctList())) {
            throw new WrongModeException("Property " + getReference()
                    + " is not a List.");
        }

        // An undecided list is pinned to 'u' and given an empty list, so elements created now
        // start as unknown.
        if (setUnknownList) {
            setMode('u');
            if (mListValues == null) {
                mListValues = new ArrayList();
            }
        }

        if ((aIndex <= mListValues.size()) && (aIndex > 0)) {
            property = (ClipboardProperty) mListValues.get(aIndex - 1);
        }

        // Create unknown if getting subscript 1 or using <append>
        if (property == null) {
            // Per spec, any attempt to use an out of bounds subscript
            // results in an error (<= size). However, -1 == <append>
            // so allow that also to create a new element.
            if ((aIndex != mListValues.size() + 1) && (aIndex != -1)) {
                throw new ArrayIndexOutOfBoundsException(aIndex);
            }
            aIndex = mListValues.size() + 1;
            property = new VirtualClipboardPropertyImpl(mClassName, "", this,
                    (mMode == 'u') ? '?'
                            : mMode == 'L' ? 'S'
                                    : (mMode == 'l') ? 's'
                                            : 'J');
            addVirtualProperty(aIndex, property);
        }

        return property;
    }

    /**
     * Page lists return the element's page and create element size+1 on demand; an undecided list
     * is first turned into a page list.
     */
    public ClipboardPage getPageValue(int aIndex) {
        if (mMode == 'L') {
            return getPropertyValue(aIndex).getPageValue();
        } else if (this.isIndistinctList()) {
            this.setMode('L');
            return getPropertyValue(aIndex).getPageValue();
        }
        throw new WrongModeException("Property " + getName()
                + " is not an element in a List.");
    }

    public void add(Object aValue) {
    	add(false, -1, aValue);
    }

    public void add(Object aValue, boolean changeTracking) {
    	add(false, -1, aValue);
    }
    
    public void addDuringDatabaseList(Object aValue) {
        throw new ReadOnlyException(getReference(), getClass().getName(),"add(aValue)");
    }
    
    public void add(int aAtPosition, Object aValue) {
    	add(true, aAtPosition, aValue);
    }
    
    /**
     * Builds a virtual element from the value and inserts it at 1-based aAtPosition or appends it.
     * Pages are copied into a new 'S' element; strings become a string element, or in a page list
     * a page whose pxObjClass is the string; matching properties are copied deeply through
     * copyToVirtual; and other objects become 'J' elements of an object list. Any other
     * combination throws.
     */
    private void add(boolean aUsePosition, int aAtPosition, Object aValue) {
        VirtualClipboardPropertyImpl valueToAdd = null;
        if (aValue instanceof ClipboardPage) {
            if (mMode != 'L') {
                throw new WrongModeException(getReference(), getModeName(),
                        getClass().getName(),
                        "VirtualClipbiardPropertyImpl add(boolean aUsePosition, int aAtPosition, Object aValue)", "List");
            }
            valueToAdd = new VirtualClipboardPropertyImpl(getClassName(),
                    "", this,
                    'S');
            VirtualClipboardPageImpl copyPage = VirtualClipboardPageImpl.copy(
                    false, true, valueToAdd,
                    (ClipboardPageAPI) aValue);
            copyPage.mName = valueToAdd.mName = ((ClipboardPage) aValue)
                    .getName();
            valueToAdd.mPageValue = copyPage;
        } else if (aValue instanceof String) {
            if (mMode == 'l') {
                valueToAdd = new VirtualClipboardPropertyImpl(getClassName(),
                        "", this,
                        's');
                valueToAdd.setStringValue((String) aValue);
            } else if (mMode == 'L') {
                valueToAdd = new VirtualClipboardPropertyImpl(getClassName(),
                        "", this,
                        'S');
                valueToAdd.mPageValue.putString("pxObjClass",
                        (String) aValue);
            } else {
                throw new WrongModeException(getReference(), getModeName(),
                        getClass().getName(),
                        "VirtualClipbiardPropertyImpl add(boolean aUsePosition, int aAtPosition, Object aValue)",
                        "Page or String");
            }
            // A string value also becomes the element's name in both the 'l' and 'L' branches.
            valueToAdd.mName = (String) aValue;
        } else if (aValue instanceof ClipboardPropertyAPI) {
            boolean validProp = false;
            if (((((ClipboardPropertyAPI) aValue).checkMode() == 's') && (mMode == 'l'))
                    || ((((ClipboardPropertyAPI) aValue).checkMode() == 'S') && (mMode == 'L'))
                    || ((((ClipboardPropertyAPI) aValue).checkMode() == 'J') && (mMode == 'o'))) {
                validProp = true;
            }
            if (validProp) {
                valueToAdd = copyToVirtual(this,
                        (ClipboardPropertyAPI) aValue, null);
                valueToAdd.mName = ((ClipboardPropertyAPI) aValue).getName();
            } else {
                throw new WrongModeException(getReference(), getModeName(),
                        getClass().getName(),
                        "VirtualClipbiardPropertyImpl add(boolean aUsePosition, int aAtPosition, Object aValue)",
                        "Page or String");
            }
        } else if (mMode == 'o') {
            valueToAdd = new VirtualClipboardPropertyImpl(
                    getClassName(), "", this,
                    'J');
            valueToAdd.setmObjectValue(aValue);
        } else {
            throw new UnsupportedOperationException("Adding a "
                    + aValue.getClass()
                    + " to embedded VL list is currently not supported.");
        }
        if (valueToAdd != null) {
        	if (aUsePosition) {
        		// The pre-decrement turns the 1-based position into an ArrayList slot: position 1
        		// inserts at slot 0.
        		mListValues.add(--aAtPosition, valueToAdd);
        	} else {
        		mListValues.add(valueToAdd);
        	}
            // mListIndex takes the list size after insertion, which marks the node as a list
            // element for isListElement.
            valueToAdd.mListIndex = mListValues.size();
        }
        
        // With the global automatic list subscript on, page elements get a pxListSubscript string
        // holding their mListIndex, for example "3" for the third element appended.
        if (ClipboardPageBase.gAutoListSubscript && valueToAdd.mPageValue != null) {
            VirtualClipboardPropertyImpl vpiSub = new VirtualClipboardPropertyImpl(getClassName(), "pxListSubscript", valueToAdd.mPageValue,
                        's');
            vpiSub.setVirtualValue(Integer.toString(valueToAdd.mListIndex));
            valueToAdd.mPageValue.adoptVirtualProperty("pxListSubscript", vpiSub);
        }
    }

    /**
     * Clears this node's messages where they are kept, then clears the page for single pages and
     * each element for lists. The recursion tests mInfo.mMode rather than mMode.
     */
    public void clearMessages() {
    	if (mMessageIsNotLocal>-1) {
    		// the messages are held by the virtual page list
    		ClipboardPropertyBase resultProp = ((VirtualClipboardPageImpl) getParentPage()).getResultsProperty();
    		VirtualPageList vl = resultProp.getmVL().mVirtualListContainer;
            // Table messages sit at column offset +2 in the current in-memory row; passing null
            // removes them.
            vl.setMessages(resultProp.getmVL().mCurrentInMemoryRow, null, mColumnIndex+2);
    	} else {
    		mMessage = null;
    	}
        if (mInfo.mMode != 's') {
            if (mInfo.mMode == 'S'
                    && mPageValue != null) {
                mPageValue.clearMessages();
            } else if (this.isList()) {
                Iterator itr = this.iterator();
                while (itr.hasNext()) {
                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) itr.next();
                    prop.clearMessages();
                }
            }
        }
    }

    PRObjectWrapper getParentJavaObject() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Removes the subscript from the page and returns null rather than the removed property.
     */
    public Object remove(String aGroupSubscript) {
        getPageValue().remove(aGroupSubscript);
        return null;
    }

    /**
     * Detaches the node from whatever holds it: a page removes it by name, a list by its 1-based
     * index. Page-group elements drop their pxSubscript first, and a node without a parent is left
     * alone.
     */
    public void removeFromClipboard() {
        ClipboardObject parent = this.getParent();
        if (null == parent) {
            return;
        }

        // handle removal in page group
        ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getParentProperty();
        if (prop != null && prop.checkMode() == 'G') {
            getPageValue().remove("pxSubscript");
        }
        if (parent instanceof ClipboardPage) {
            ((ClipboardPage) parent).remove(this.getName());
        } else {
            ((ClipboardProperty) parent).remove(indexOf());
        }
    }

    public void setQualifier(String aName, String aValue) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public String getQualifier(String aName) {
        return null;
    }

    /**
     * List iteration walks a clone of mListValues, so adding or removing elements during iteration
     * does not disturb the iterator. Pages and groups iterate their page's values; other modes
     * throw.
     */
    public Iterator iterator() {
        if (this.isList()) {
            List tempList = (List) mListValues.clone();
            return new PropertyListIterator(tempList.listIterator());
        } else if (this.isPage() || this.isGroup()) {
            return getPageValue().values().iterator();
        } else {
            throw new WrongModeException(getReference(), getModeName(),
                    getClass().getName(), "iterator()", "a List or Page");
        }
    }

    public Iterator iterator(boolean aAvoidExpand) {
        return this.iterator();
    }

    /**
     * Includes the undecided list mode 'u', so list paths treat it as a list.
     */
    public boolean isList() {
        return ((mMode == 'L')
                || (mMode == 'l')
                || (mMode == 'u')
                || (mMode == 'o'));
    }

    /**
     * Single pages and all groups except Java-object groups ('O') count as pages.
     */
    public boolean isPage() {
        return ((mMode == 'S')
                || (mMode == 'G')
                || (mMode == 'g')
                || (mMode == 'U'));
    }

    public boolean isString() {
        return mMode == 's';
    }

    public boolean isJavaObject() {
        return mMode == 'J';
    }

    /**
     * 'O' counts as a group but not as a page, while 'S' counts as a page but not as a group.
     */
    public boolean isGroup() {
        return ((mMode == 'G')
                || (mMode == 'g')
                || (mMode == 'U') || (mMode == 'O'));
    }

    public final boolean isUnknown() {
        return mMode == '?';
    }

    /**
     * '?' counts as both an indistinct list and an indistinct group, so the first caller that
     * needs one decides which it becomes.
     */
    public final boolean isIndistinctList() {
        char theMode = checkMode();
        return theMode == '?' || theMode == 'u';
    }

    public final boolean isIndistinctGroup() {
        char theMode = checkMode();
        return theMode == '?' || theMode == 'U';
    }

    public boolean toBoolean(PegaAPI aPega) {
        return toBoolean();
    }

    public boolean toBoolean(boolean aDefault) {
            try{
                return toBooleanThrows(aDefault);
            } catch( InvalidValueException nfe ) {
                return aDefault;
            }
        }

    /**
     * Unboxes the native value; getNativeValue parses the string form and caches the result.
     */
    private boolean toBooleanThrows(boolean aDefault) {
        return ((Boolean)getNativeValue(false, ClipboardObject.DefaultValueForType.BOOLEAN)).booleanValue();
    }

    public Date toDate(PegaAPI aPega) {
        return toDate();
    }

    public Date toDate() {
        return (Date) getNativeValue(false, ClipboardObject.DefaultValueForType.DATE);
    }

    /**
     * Each numeric reader goes through getNativeValue without avoiding auto-chaining, so reading a
     * value may first run declarative rules.
     */
    public double toDouble() {
        return ((Double) getNativeValue(false, ClipboardObject.DefaultValueForType.DOUBLE)).doubleValue();
    }

    public double toDouble(PegaAPI aPega) {
        return this.toDouble();
    }

    public int toInteger() {
        return ((Integer) getNativeValue(false, ClipboardObject.DefaultValueForType.INTEGER)).intValue();
    }

    public int toInteger(PegaAPI aPega) {
        return this.toInteger();
    }
    
    public BigDecimal toBigDecimal(PegaAPI aPega) {
        return this.toBigDecimal();
    }

    public BigDecimal toBigDecimal() {
        return (BigDecimal) this
                .getNativeValue(false, ClipboardObject.DefaultValueForType.BIGDECIMAL);
    }

    public String toString(PegaAPI aPega) {
        return this.toString();
    }

    /**
     * Produces a detached ordinary ClipboardPropertyImpl, not a virtual node; copyVirtual makes a
     * virtual copy.
     */
    public ClipboardProperty copy() {
        return this.getClipboardPropertyImpl(null);
    }

    /**
     * Does nothing in this class because isModifiable returns true.
     */
    public final void expandStream() {
        if (!isModifiable())
        {
        	throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
        }
    }

    public final void expandStream(boolean aExpandAllLevels) {
        if (!isModifiable())
        {
        	throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
        }
    }

    public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo) {
        mInfo = (PropertyInfoImpl) aPropertyInfo;
        setMode(mInfo.getMode());
    }

    public PropertyInfoImpl getPropertyInfo() {
        return mInfo;
    }

    public char checkMode() {
        return mMode;
    }

    /**
     * Type comes from mInfo, so after setMode it is the default type for the new mode.
     */
    public char checkType() {
        return mInfo.mType;
    }

    public char getMode() {
        return mMode;
    }

    public String getModeName() {
        return mInfo.getModeName();
    }

    public String getTypeName() {
        return mInfo.getTypeName();
    }

    /**
     * Absolute reference: getReferenceObject with null walks all the way up to the top page.
     */
    public String getReference() {
        return getReferenceObject(null).toString();
    }

    public final String getReference(ClipboardPage aRelativeTo) {
        return getReferenceObject(aRelativeTo).toString();
    }

    /**
     * Same as getReference; virtual nodes have no separate absolute form.
     */
    public String getAbsoluteReference() {
        return getReferenceObject(null).toString();
    }

    /**
     * Builds the reference by walking up parent properties and prepending one node per level: list
     * children add the list name with their 1-based index, group children add the group name with
     * their own name as subscript, and other nodes add their own name. The walk stops at
     * aRelativeTo, which contributes an empty leading node, or at the top page, which contributes
     * its name. For element 2 of list Items on page P the nodes end up as P, then Items with
     * subscript 2.
     */
    public final PropertyReferenceImpl getReferenceObject(
            ClipboardPage aRelativeTo) {
        PropertyReferenceImpl ref = PropertyReferenceFactory
                .acquire();
        if (ref == null) {
            oLog
                    .fatal("getReferenceObject(): Null reference object returned from PropertyReferenceFactory for: "
                            + this.getName());
        }

        ClipboardPage topPage = null; // stays null at the end if aRelativeTo
        // is
        // not a page on the path to this property
        ClipboardProperty thisProp = this;
        while (true) {
            ClipboardProperty parentProp = thisProp.getParentProperty();
            if (parentProp == null) {
                if (thisProp.getName().length() > 0) {
                    ref.add(0, thisProp.getName(), null);
                }
            } else if (parentProp.isList()) {
                if (!thisProp.isListElement()) {
                    // A child of a list must have a positive mListIndex; otherwise the list is
                    // reported as corrupt.
                    throw new PRRuntimeException("corrupt list: property in list "
                            + parentProp.getReference()
                            + " is not marked as list element");
                }
                ref.add(0, parentProp.getName(), Integer.toString(thisProp
                        .indexOf()));
                parentProp = parentProp.getParentProperty();
            } else if (parentProp.isGroup()) {
                ref.add(0, parentProp.getName(), thisProp.getName());
                parentProp = parentProp.getParentProperty();
            } else {
                // If there is a page element in between for storing
                // additional data in addition to a single value, then add it.
                ref.add(0, thisProp.getName(), null);
            }
            // if parentProp is null, parent is the page
            if (parentProp == null) {
                topPage = thisProp.getParentPage();
                // With no page above, an empty leading node is added in place of a page name.
                if (topPage == null) {
                    ref.add(0, null, null);
                }
                break;
            }
            thisProp = parentProp;

            if (thisProp.getPageValue() == aRelativeTo) {
                topPage = aRelativeTo;
                break;
            }
        }

        if (topPage != null) {
            if (topPage != aRelativeTo) {
                ref.add(0, topPage.getName(), null);
            } else {
                ref.add(0, null, null);
            }
        }

        // The result comes from the shared reference pool keyed by the string form, and the
        // scratch reference is released back to the factory, so the returned object is not the one
        // built here.
        PropertyReferenceImpl cachedRef = PropertyReferencePoolImpl.get(ref
                .toString());

        PropertyReferenceFactory.release(ref);

        return cachedRef;
    }

    /**
     * Reports read-only in this class, although setValue and add still change the node.
     */
    public boolean isReadOnly() {
        return true;
    }

    public void setIsReadOnly(boolean aValue) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Same source as checkType: mInfo, which setMode replaces with default info.
     */
    public char getType() {
        return mInfo.mType;
    }

    // Status methods.
    public boolean hasPropertyStream() {
        return false;
    }

    public void setAsIncompatible() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    public void setAsCompatible() {
        throw new UnsupportedOperationException(
        "Virtual Page Lists do not support this method");
    }
    public void setAsInitialized() {
        throw new UnsupportedOperationException(
        "Virtual Page Lists do not support this method");
    }
    public void setAsInvalid() {
    	if (!isModifiable())
    	{
    		throw new UnsupportedOperationException(
    				"Virtual Page Lists do not support this method");
    	}
    }
    public void setAsValid() {
    	if (!isModifiable())
    	{
    		throw new UnsupportedOperationException(
    				"Virtual Page Lists do not support this method");
    	}
    }

    /**
     * Attribute errors are exactly the presence of messages, wherever they are stored.
     */
    public boolean hasAttrError() {
        return this.hasMessages();
    }

    public boolean hasAttrIncompatible() {
        return false;
    }

    public boolean hasAttrProtected() {
        return false;
    }

    public boolean hasAttrUndefined() {
        return false;
    }

    public boolean hasInvalidValue() {
        return false;
    }

    /**
     * Values are taken as valid without checking them against the dictionary.
     */
    public boolean hasValidValue() {
        return true;
    }

    public boolean hasValue() {
        return true;
    }

    /**
     * Returns the page of group element aGroupSubscript, creating the element on demand; an
     * undecided group becomes a page group first.
     */
    public ClipboardPage getPageValue(String aGroupSubscript) {
        if (mMode == 'G') {
            return getPropertyValue(aGroupSubscript).getPageValue();
        } else if (this.isIndistinctGroup()) {
            // creates the group element on demand
            this.setMode('G');
            return this.getPropertyValue(aGroupSubscript).getPageValue();
        } else {
            throw new WrongModeException(getReference(), getModeName(),
                    getClass().getName(), "getPageValue(String)",
                    "a Page or Group");
        }
    }

    /**
     * Reads a string from the page by subscript after turning an undecided group into a string
     * group; a missing entry returns null rather than an empty string.
     */
    public String getStringValue(String aGroupSubscript) {
        if (isIndistinctGroup()) {
            setMode('g');
        }
        if (this.isPage()) {
            ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
            if (prop == null) {
                return null;
            }
            return prop.getStringValue();
        } else {
            throw new WrongModeException(getReference(), getModeName(),
                    getClass().getName(), "getStringValue(String)",
                    "a Page or Group");
        }
    }

    /**
     * Returns true if either the string of an scalar is empty, or a List has no
     * child properties.
     */
    public boolean isEmpty() {
        return isEmpty(false);
    }

    /**
     * Lists test their element count, pages and groups their page size, and scalars need both an
     * empty string and no Java object. For scalars the string is read with auto-chaining unless
     * aAvoidAutoChain is true, so isEmpty(false) may run rules; seekValue and autoChain pass true.
     */
    public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck) {
        if (isList()) {
            return mListValues.size() == 0;
        } else if (this.isPage() || this.isGroup()) {
            return (this.mPageValue.size() == 0);
        } else {
            return (getStringValue(aAvoidAutoChain).length() == 0)
                    && (mObjectValue == null);
        }
    }

    public boolean isEmpty(boolean aAvoidAutoChain) {
        return this.isEmpty(aAvoidAutoChain, false);
    }

    public boolean isSpecial() {
        return mInfo.mSpecial;
    }

    /**
     * Null descriptions are ignored here, whereas addWarningMessage throws
     * InvalidParameterException for them.
     */
    public void addMessage(String aMsgDescr) {
        if (aMsgDescr != null)
            this.addToMessageList(null, aMsgDescr);
    }

    /**
     * Formats the text before storing it: with a property name it becomes a tab, '[', parent
     * class, '.', name, ']' and then the description, and a non-empty key is appended after '|'.
     * For class C, name P, description "Too long" and key K the stored text is "\t[C.P]Too
     * long|K".
     */
    private void addWarningMessage(String aSourceId, String aMsgDescr,
            String aPropName,
            boolean aOverrideReadOnly, String aPzInsKey) {
        if (aMsgDescr == null) {
            throw new InvalidParameterException("aMsgDescr", this.getClass()
                    .getName(), "addWarningMessage(String)",
                    "cannot be null");
        }
        StringBuilder msg = StringBuilderFactory.acquire();
        if (aPropName == null) {
            msg.append(aMsgDescr);
        } else {
            String className = null;
            if (this.getParentPage() != null) {
                className = this.getParentPage().getClassName();
            }
            msg.append('\t').append('[').append(className).append('.').append(aPropName).append(']').append(aMsgDescr);
        }
        // if PzInsKey is not null add it as the last entry in message text
        if ((aPzInsKey != null) && (aPzInsKey.length() > 0)) {
            msg.append('|').append(aPzInsKey);
        }
        this.addToMessageList(aSourceId,StringBuilderFactory.exchangeForString(msg));
    }

    /**
     * Selective clearing is not supported here; it reports that nothing was cleared.
     */
    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
        return false;
    }

    public void addMessage(String aMsgDescr, String aFieldName) {
        this.addWarningMessage(null, aMsgDescr, aFieldName, false, null);
    }

    public void addMessage(String aSourceId, String aMsgDescr, String aPropName) {
        this.addWarningMessage(aSourceId, aMsgDescr, aPropName, false, null);
    }

    private void addMessage(String aMsgDescr, boolean aOverrideReadOnly) {
        this.addWarningMessage(null, aMsgDescr, null, aOverrideReadOnly, null);
    }

    public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
        this.addWarningMessage(null, aMsgDescr, null, false, aPzInsKey);
    }

    public void addMessageWithKey(String aMsgDescr, String aPropName,
            String aPzInsKey) {
        this.addWarningMessage(null, aMsgDescr, aPropName, false, aPzInsKey);
    }

    public void addMessageWithKey(String aSourceId, String aMsgDescr,
            String aFieldName, String aPzInsKey) {
        this.addWarningMessage(aSourceId, aMsgDescr, aFieldName, false, aPzInsKey);
    }

    /**
     * Stores each message as a String[2] of source id and description. Array columns and nodes
     * already mapped to a table column keep messages in the VirtualPageList for the current
     * in-memory row at column offset +2, reading the existing list, appending, and writing it
     * back; other nodes keep them in mMessage.
     */
    private void addToMessageList(String aSourceId, String aMsgDescr) {
        String[] descr = null;
        if (aMsgDescr != null) {
            descr = new String[2];
            descr[0] = aSourceId;
            descr[1] = aMsgDescr;
        }
        if (this.isAnArrayColumnInMemoryTable() || (mMessageIsNotLocal > -1)) {
        	// The first table message fixes the column offset from mColumnIndex.
        	if (mMessageIsNotLocal == -1) {
        		// set the offset into the list of messages
        		mMessageIsNotLocal = mColumnIndex;
        	}
    		// the messages are held by the virtual page list
    		ClipboardPropertyBase resultsProp = ((VirtualClipboardPageImpl) getParentPage()).getResultsProperty();
    		VirtualPageList vl = resultsProp.getmVL().mVirtualListContainer;
    		int idx = mMessageIsNotLocal;
    		java.util.List messageList = vl.getMessages(resultsProp.getmVL().mCurrentInMemoryRow, idx+2);
    		if (messageList==null) {
    			messageList = new LinkedList();
    		}
    		messageList.add(descr);
            vl.setMessages(resultsProp.getmVL().mCurrentInMemoryRow, messageList, idx+2);
    	} else {
	        if (mMessage == null) {
	            mMessage = new LinkedList();
	        }
	
	        mMessage.add(descr);
        }
    }

    public boolean clearMessage(String aSourceId) {
        return false;
    }

    public void clearAttrProtected() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Supplies no info, so the dictionary is read through the parent page or parent property.
     */
    public void lookupDictionaryDefinition() {
        this.lookupDictionaryDefinition(true, null);
    }
    
    /**
     * Set once info is adopted; it stops later lookups and makes getPropertyInfoFromDictionary
     * return mInfo directly.
     */
    boolean mFromDictionary = false;

    /**
     * For elements the parent's entry code is rewritten so the element gets single-value info: a
     * leading 'G' or 'L' becomes 'S', 'O' or 'o' becomes 'J', 'g' or 'l' becomes 's', 'y' becomes
     * 'r', and the rest of the code is kept. An entry code starting with 'L' for a page list thus
     * yields info starting with 'S' for its pages. Non-elements take the info unchanged, and null
     * info changes nothing.
     */
    private void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo,
            boolean aIsElement,
            boolean aMessageUponMismatch) {
        if (null == aPropInfo) {
            return;
        }
        mFromDictionary = true;
        if (aIsElement) {
            char elementMode = aPropInfo.getEntryCode().charAt(0);
            switch (elementMode) {
                case 'G':
                case 'L':
                    // Convert group or list to simple page element property
                    elementMode = 'S';
                    break;
                case 'O':
                case 'o':
                    // Convert group or list to Java object element property
                    elementMode = 'J';
                    break;
                case 'g':
                case 'l':
                    // Convert group or list to string element property
                    elementMode = 's';
                    break;
                case 'y':
                    elementMode = 'r';
                    break;
                default:
                    break;
            }
            StringBuilder sb = StringBuilderFactory.acquire(512);
            sb.append(elementMode);
            sb.append(aPropInfo.getEntryCode().substring(1));
            String newEntryCode = StringBuilderFactory.exchangeForString(sb);
            mInfo = DictionaryCacheImpl.getPropertyInfo(newEntryCode);
        } else {
            mInfo = (PropertyInfoImpl) aPropInfo;
        }
    }

    /**
     * Runs once per node, and only when a parent page exists and allows dictionary lookup.
     * Children of a list or group take the parent property's info as element info; other nodes use
     * their own info from the parent page's class. A supplied aImmPropInfo replaces either
     * dictionary read.
     */
    void lookupDictionaryDefinition(boolean aMessageUponMismatch, ImmutablePropertyInfo aImmPropInfo) {
        // out if already done
        if (mFromDictionary) {
            return;
        }

        ClipboardPageAPI parentPage = (ClipboardPageAPI) this.getParentPage();
        // out if no parent page (no class name)
        if (null == parentPage) {
            return;
        }
        if (!parentPage.useDictionaryLookup()) {
            return;
        }        

        ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) this.getParentProperty();
        if (parentProp != null && (parentProp.isList() || parentProp.isGroup())) {
            ImmutablePropertyInfo propInfo = aImmPropInfo!=null? aImmPropInfo : parentProp.getPropertyInfoFromDictionary();
            adoptDictionaryDefinition(propInfo, true, aMessageUponMismatch);
        } else {
        	ImmutablePropertyInfo propInfo = aImmPropInfo!=null? aImmPropInfo : this.getPropertyInfoFromDictionary();
            adoptDictionaryDefinition(propInfo, false, aMessageUponMismatch);
        }
    }

    public boolean isLightweight() {
        return false;
    }

    public boolean isDefinedAsReference() {
        return false;
    }

    public boolean isDefinedAsAssociation() {
        return false;
    }

    /**
     * Creates the child page lazily for unknown nodes, which become 'S', and for page modes; other
     * modes get null. Any stored string is cleared before the mode is tested.
     */
    public ClipboardPage getPageValue() {
    	if (mPageValue==null) {
    		if (mStringValue != null) { 
    			setStringValue(null);
    		}
    		if (isUnknown()) {
    			setMode('S');
    			// create it if we have to
    			mPageValue = new VirtualClipboardPageImpl(getClassName(), getName(), null);
    			mPageValue.setParent(this);
    		} else if (isPage()) {
    			// create it if we have to
    			mPageValue = new VirtualClipboardPageImpl(getClassName(), getName(), null);
    			mPageValue.setParent(this);
    			}
        }
        return mPageValue;
    }
    
    private ClipboardPage newPage() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }


    public String getStringValue() {
    	return getStringValue(false);
    }

    /**
     * Unless told to avoid it, first asks autoChain for a computed value; a non-null result is
     * stored through setVirtualValue and returned, so later reads see it. Otherwise the stored
     * string is returned, with null read as empty.
     */
    public String getStringValue(boolean aAvoidAutoChain) {
        if (!aAvoidAutoChain) {
            String val = autoChain(mName, this, (VirtualClipboardPageImpl) this.getParentPage(), null, null,null, mStringValue);
            if (null != val) {
                this.setVirtualValue(val);
                return val;
            }
        }

        // in case stringValue is null (unlikely), at least return an empty
        // string --per spec.
        return mStringValue==null? "" : mStringValue;
    }
    
    public String getStringValue(int aIndex, String aPropertyName) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }


    /**
     * @return Current messages without source id information
     */
    public String getMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), true);
    }

    /**
     * Counts descriptions from wherever messages are held; no message list counts as 0.
     */
    public int getMessageCount() {
        java.util.List messageList = getMessageList();
        return (messageList != null) ? messageList.size() : 0;
    }

    public boolean hasMessages() {
        return getMessageCount() != 0;
    }

    /**
     * @return Current messages without source id information
     */
    public java.util.List getMessageList() {
        // Copies only slot 1 of each String[2] entry into a new list; a null list stays null,
        // which getMessageCount handles.
        java.util.List messageList = getOriginalMessageList();
        if (messageList!=null) {
            java.util.List messageDescList = new LinkedList();
            for (int i=0; i<messageList.size(); i++) {
                String[] message = (String[]) messageList.get(i);
                messageDescList.add(message[1]);
            }
            messageList = messageDescList;
        }
        return messageList;
    }
    
    private java.util.List getOriginalMessageList() {
        java.util.List messageList = null;
        // Table-held messages are read at mMessageIsNotLocal + 2 in the current in-memory row of
        // the results property.
        if (mMessageIsNotLocal > -1) {
            // the messages are held by the virtual page list
            ClipboardPropertyBase resultProp = ((VirtualClipboardPageImpl) getParentPage()).getResultsProperty();
            VirtualPageList vl = resultProp.getmVL().mVirtualListContainer;
            messageList = vl.getMessages(resultProp.getmVL().mCurrentInMemoryRow, mMessageIsNotLocal + 2);
        } else {
            messageList = mMessage;
        }
        return messageList;
        
    }

    public String getRawMessages() {
        return ClipboardUtilitiesImpl.messageListToString(getMessageList(), false);
    }

    public void setAttrUndefined() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void setAttrProtected() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Set the maximum length for this property.
     */
    public void setMaxLength(int aNewMaxLength) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void setType(char aType) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * mFromDictionary is left as it is, so lookupDictionaryDefinition will not bring the
     * dictionary info back after a mode change.
     */
    public void setMode(char aMode) {
        mMode = aMode;
        // The property info is replaced with the default one for the new mode
        // so the property behaves according to the correct parameters.
        mInfo = DictionaryCacheImpl.getPropertyInfo(
                PropertyInfoBase.getDefaultEntryCode(aMode));
    }

    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly,
            boolean aTrackChange, boolean aClearMessages,
            boolean aSetJavaWrapper) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    
    
    public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly,
            boolean aTrackChange, boolean aClearMessages,
            boolean aSetJavaWrapper) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void clearValue() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public int getMaxLength() {
        return mInfo.mMaxLength;
    }

    public void parseAttribute(String aAttr) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public String getAttribute() {
        StringBuilder sbCustomResult = null;

        String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode(mInfo.getEntryCode());
        if (sAttribute == null) {
            // may be custom entry code
            sbCustomResult = StringBuilderFactory.acquire(256);
            sbCustomResult.append("@Z:").append(mInfo.getEntryCode()).append(':');
        }

        if (sbCustomResult == null) {
            return sAttribute;
        }
        return StringBuilderFactory.exchangeForString(sbCustomResult);
    }

    /**
     * Returns the dictionary property info of this property, looked up through
     * the class of the parent page unless it was already adopted.
     */
    public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
    	if (mFromDictionary) {
    		return mInfo;
    	}
        ImmutablePropertyInfo propInfo = null;
        VirtualClipboardPageImpl parentPage = (VirtualClipboardPageImpl) this.getParentPage();
        if (parentPage != null) {
            // Returns null when there is no parent page or when its class info is missing.
            EngineClassInfo parentClassInfo = (EngineClassInfo) parentPage.getClassInfo();
            if (parentClassInfo != null) {
                propInfo = parentClassInfo.getImmutablePropertyInfo(this.getName(), false);
            }
        }
        return propInfo;
    }
    
    /** use the propertyinfo instead. */
    public void setEntryCode(String aEntryCode) {
        // no effect
        if (!aEntryCode.equals(mInfo.getEntryCode())) {
            // Entry codes are never changed here; a differing value is only logged at debug level
            // with a stack trace.
            if (oLog.isDebugEnabled()) {
                oLog.debug("tried to set entry code for " + getReference() + " from " + mInfo.getEntryCode()
                        + " to " + aEntryCode, new Throwable());
            }
        }
    }

    /**
     * Common indication of the very basics of a property. For internal uses
     * such as logging only.
     *
     * @return
     */
    public String toStringDebug() {
        // Shows the stored string if present, else the page contents, without running
        // auto-chaining.
        String name = this.getName();
        if (name.length() == 0) {
            name = "<unnamed>";
        }
        String descriptor = name + " (" + mInfo.getEntryCode() + ")";

        if (mStringValue != null) {
            descriptor = descriptor + " = \"" + mStringValue + "\"";
        } else if (mPageValue != null) {
            descriptor = descriptor + " :\n \"" + mPageValue.toString() + "\"";
        }

        return descriptor;
    }

    /**
     * Only page lists have columns; they come from the VirtualPageList behind the parent page's
     * results property.
     */
    public java.util.List getColumnNames() {
        if (mMode == 'L'){
            ClipboardPropertyBase.VL vl = ((VirtualClipboardPageImpl)getParentPage()).getResultsProperty().getmVL();
            return vl.mVirtualListContainer.getColumnNames();            
        }
        throw new WrongModeException(getReference(), getModeName(),
                getClass().getName(), "getColumnNames()", "a  Page List");
    }

    public java.util.List getColumnInfos() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public boolean hasValueBeenSet() {
        return true;
    }

    /**
     * Returns null when the parent page turns dictionary lookup off; with no parent page the
     * shared dictionary is still returned.
     */
    protected EngineDictionary.I getDictionary() {
        // return null if the parent page does not use dictionary lookup
        ClipboardPageImpl parentPage = (ClipboardPageImpl) this.getParentPage();
        if (parentPage != null && !parentPage.useDictionaryLookup()) {
            return null;
        }

        return DictionaryImpl.getDictionary();
    }
    
    /**
     * A stored string goes through getStringValue and may auto-chain; otherwise the page is
     * printed, and anything else, Java objects included, prints as empty.
     */
    public String toString() {
        if (null != mStringValue) {
            return getStringValue();
        }
        if (null != mPageValue) {
            return mPageValue.toString();
        }
        return "";
    }

    /**
     * Adds aValue to a group under aGroupSubscript, with the element mode following the group:
     * 'g', or an undecided group given a string, uses 's'; 'O' uses 'J'; 'G' uses 'S' for a string
     * or a page. Objects other than strings and pages are accepted only by Java groups. The child
     * page then creates or reuses the element and sets its value.
     */
    public void add(String aGroupSubscript, Object aValue) {
        char desiredMode;
        boolean aisIndistinctGroup = isIndistinctGroup();

        if (aValue instanceof String) {
            if (aisIndistinctGroup) {
                // stringgroup
                this.setMode('g');
                desiredMode = 's';
            } else if (this.checkMode() == 'g') {
                desiredMode = 's';
            } else if (this.checkMode() == 'O') {
                desiredMode = 'J';
            } else if (this.checkMode() == 'G') {
                desiredMode = 'S';
            } else {
                throw new WrongModeException(getName(), getModeName(),
                        mClassName, "add", "PageGroup or StringGroup");
            }
        } else if (aValue instanceof ClipboardPage) {
            if (this.checkMode() == 'G' || aisIndistinctGroup) {
                desiredMode = 'S';
            } else {
                throw new WrongModeException(getName(), getModeName(),
                        mClassName, "add", "PageGroup");
            }
        } else {
            if (this.checkMode() == 'O') {
                desiredMode = 'J';
            } else {
                throw new InvalidParameterException("aValue", this.getClass()
                        .getName(), "add(String, Object)",
                        "class \"" + aValue.getClass().getName()
                                + "\" does not match mode \""
                                + this.getModeName()
                                + "\" of property \"" + this.getReference()
                                + "\"");
            }
        }

        ((VirtualClipboardPageImpl) this.getPageValue())
                .getPropertyAndSetValueIfAny(aGroupSubscript, desiredMode,
                        aValue);
    }


    /**
     * Reads the stored string without auto-chaining.
     */
    public String getRawStringValue() {
        return getStringValue(true);
    }

    public ClipboardPage createInternalPage() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }    

    public boolean hasReference() {
        return false;
    }

    public boolean hasBackReference() {
        return false;
    }
    
    /**
     * Returns null when no copy is requested, otherwise an empty set.
     */
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
        if (!aReturnCopyOfBackRefs) {
            return null;
        }
        return Collections.emptySet();
    }

    public Set getPropertiesThatReference() {
        return null;
    }

    public ReferencePropertyLink.I getForwardReference() {
        return null;
    }

    public int getReferenceParentLevel() {
        return -1;
    }

    public String getReferenceString() {
        return "";
    }

    public String getReferencePageNameString() {
        return null;
    }

    public boolean resetReferenceInformation() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public String getReferenceInformation() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void setAsReference(PRThread aThread,ClipboardProperty aSourceProperty, StringMap params) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public boolean adoptVirtualPageList(PRThread aThread,
            VirtualPageList aContainer) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    
    public boolean adoptVirtualPageList(PRThread aThread,
            VirtualPageList aContainer, boolean aCleanupVirtualList) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    
    public boolean adoptVirtualPageList(PRThread aThread,
            VirtualPageList aContainer,
            ClipboardProperty aMappings, boolean aCleanupVirtualList) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void adoptLightweightList(String aDataTransFormName) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void resolveReferenceProperty() {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    
    public void resolveReferenceProperty(int aIndex) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }
    
    public void resolveReferenceProperty(String aSubscript) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    /**
     * Removes list element aIndex by working through the table columns of the virtual class page.
     * The element's reference is taken relative to that page; each scalar column whose path starts
     * with it is blanked and written back to the in-memory table, and a column whose name equals
     * the top property name leads to removing the element from mListValues and detaching it. The
     * element is returned.
     */
    public Object remove(int aIndex) {
    	VirtualClipboardPropertyImpl prop = (VirtualClipboardPropertyImpl) this
        .getPropertyValue(aIndex);
		ClipboardPropertyBase.VL vl = ((VirtualClipboardPageImpl)getParentPage()).getResultsProperty().getmVL();
		VirtualClipboardPageImpl parentPage = (VirtualClipboardPageImpl) vl.mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue();
		String propReference = prop.getReference(parentPage);
		PropertyReferenceImpl pr = PropertyReferencePoolImpl.get(propReference);
		// set the value of any column that has the path as a prefix
		String topPropName = VirtualClipboardPageImpl.getTopPropName(pr);
		for (int i=0; i<vl.mVirtualCurrentClassPage.mColumns.size(); i++) {
			VirtualClipboardPropertyImpl vpi = vl.mVirtualCurrentClassPage.mColumns.get(i);
			String fullReference = vl.mVirtualListContainer.getColumnName(i+1);
			// Column names are compared as references, so a missing leading '.' is added: "A.B"
			// becomes ".A.B".
			if (fullReference.length()>0 && fullReference.indexOf('.')!=0) {
				fullReference = StringUtils.concat(0,".",fullReference);
			}
			PropertyReference.I propRef = PropertyReferencePoolImpl.get(fullReference);
			if (propRef.size()>=pr.size() && propRef.startsWith(pr) && vpi.isScalar()) {
				// use the prop's virtual page since that is the correct one
				vpi.setVirtualValue(null);
				((VirtualClipboardPageImpl)prop.getParentPage()).updateInMemoryTable(vpi);
			} else if (topPropName.equals(fullReference.substring(1))) {
				// the top level needs to be removed
				mListValues.remove(aIndex-1);
				prop.setParent(null);
			}
		}
        return prop;
    }
    public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
        return this.remove(aIndex);
    }

    /**
     * Writes a value without mode checks or message clearing: null becomes "", an unknown node
     * becomes a string, a NativeDataHolder supplies both the string and the native value, and
     * other objects are converted to the string form for this node's type and kept in a new
     * NativeDataHolder as the native value. A clipboard property is stored as a Java object only
     * when this node is unknown or already 'J'.
     */
    public void setVirtualValue(Object aValue) {
        if (null == aValue) {
            aValue = "";
        }
        if (!(aValue instanceof ClipboardPropertyAPI)) {
            if (this.getMode() == '?') {
                this.setMode('s');
            }
            if (aValue instanceof String) {
                setStringValue((String) aValue);
            } else if (aValue instanceof NativeDataHolder) {
                NativeDataHolder holder = (NativeDataHolder) aValue;
                setStringValue(holder.getStringValue());
                mNativeValue = holder.getNativeValue();
            } else {
                String pegaString = PRStringFormat.anyToPega(this.getType(),
                        aValue);
                setStringValue(pegaString);
                mNativeValue = new NativeDataHolder(pegaString, aValue);
            }
        } else if (isUnknown() || isJavaObject()) {
            this.setMode('J');
            mObjectValue = aValue;
        }
    }
    

	public final boolean isVirtualProperty() {
		return true;
	}

	public String getVirtualStreamName() {		
		return mVirtualStreamName;
	}
	
	public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder,
			Method[] aComparators) {
		throw new UnsupportedOperationException();
	}

	public ClipboardProperty removeResultRow(int aRow) {
		throw new UnsupportedOperationException();
	}

	public void appendValuesToList(ListOfObject aTarget) {
		throw new UnsupportedOperationException();
	}

	public String getClassName() {
		return mClassName;
	}

	 /**
     * Constructs the virtual property for the reference with an unknown desired mode.
     */
    public static ClipboardPropertyAPI constructVirtualProperty(Dictionary d, boolean modifiable, VirtualClipboardPageImpl curPage, 
            String curClass, String actualPropertyName, boolean aFromInit) {
        // An unknown desired mode lets a final segment with no dictionary entry stay '?'.
        return constructVirtualProperty( d,  modifiable,  curPage, 
             curClass,  actualPropertyName, aFromInit, '?');
    }

    public static ClipboardPropertyAPI constructVirtualProperty(Dictionary d, boolean modifiable, VirtualClipboardPageImpl curPage, 
            String curClass, String actualPropertyName, boolean aFromInit, char aDesiredMode) {
        return constructVirtualProperty( d,  modifiable,  curPage, 
                 curClass,  actualPropertyName, aFromInit, null, aDesiredMode);
    }

    /**
     * Resolves a property reference against curPage segment by segment, creating missing virtual
     * nodes and list or group elements, and returns the node for the last segment. Each segment's
     * mode comes from the dictionary for the current class; without an entry a numeric subscript
     * above 0 means string list, a non-numeric one means string group, and otherwise aDesiredMode
     * applies. aFromInit enforces read-only list rules: unknown nodes only at the end, group
     * subscripts required, and no page, page list or page group as the last segment.
     */
    public static ClipboardPropertyAPI constructVirtualProperty(Dictionary d, boolean modifiable, VirtualClipboardPageImpl curPage, 
                                                         String curClass, String actualPropertyName, boolean aFromInit, Map groupNameToClassMap, char aDesiredMode) {
        PropertyReference.I pr = (PropertyReference.I)PropertyReferencePoolImpl.get(actualPropertyName);
        VirtualClipboardPropertyImpl newProp = null;
        VirtualClipboardPropertyImpl prop = null; // This should later be the final property.
        VirtualClipboardPropertyImpl pageElement;  // List elements that are added if necessary
        String JavaGroupSubscript;  // String values of group subscripts
        VirtualClipboardPropertyImpl JavaGroupElement;  // group elements for those subscripts
        String actualCurClass = curClass;
        String level = ""; // string used to build up the path of class groups that get extracted
        
        ClipboardPageAPI linkedPage = null;

        // loop through references for the specified names and indexes
        for (int ref=0; ref<pr.size(); ref++) {
            // Get property info and property name
            String name = pr.getNodeName(ref);
            // Segments without a name contribute nothing and are skipped.
            if (name.length()==0) {
            	continue;
            }
            // pxPages subscripts accumulate into a dotted path, so pxPages(A) followed by
            // pxPages(B) gives "A.B", which selects the class from groupNameToClassMap; an
            // unmapped path falls back to the original class.
            if ((groupNameToClassMap != null) && !(groupNameToClassMap.isEmpty()) && name.equals("pxPages")) {
                String subscript = pr.getSubscriptString(ref);
                if ( (subscript != null) && !("".equals(subscript))) {
                    if ( "".equals(level)) {
                        level = subscript;
                    } else {
                        level = level + "." + subscript;
                    }
                    curClass = (String) groupNameToClassMap.get(level); 
                    if (curClass==null) {
                    	curClass = actualCurClass;
                    }
                }
            }
            
            IPRThread thread = null;
            // Without a dictionary argument the thread's dictionary is used, and the thread found
            // here is reused later for gateway pages.
            if (d == null) {
                thread = (IPRThread) ThreadContainer.get();
                if (thread != null) {
                    d = (Dictionary) thread.getDictionary();
                }
            }
            ImmutablePropertyInfo ipi = null;
            if (d != null) {
                ipi = d.getImmutablePropertyInfo(curClass, name);
            }

            // if actual property is not defined, it's mode is desiredMode
            char mode = aDesiredMode;
            if (ipi != null) {
                mode = ipi.getMode();
            } else {
                // if we couldn't find a dictionary entry and the reference had a subscript
                // then assume it is a list (Note: page groups are already parsed, so this
                // does not break page groups).
                if (pr.hasSubscript(ref)) {
                	try {
                		// Codes(2) becomes 'l', Codes(0) keeps aDesiredMode, and Codes(abc)
                		// becomes 'g' through the NumberFormatException.
                		if (pr.getSubscriptInt(ref) > 0) {
                			mode = 'l';
                		}
                	} catch (NumberFormatException e) { // not numeric, value group
                		mode = 'g';
                	}
                }
            }

            // In init mode an unknown node is allowed only as the last segment; an unknown segment
            // earlier in the path raises WrongModeException.
            if (aFromInit && (mode == '?')) {
            	if ((ref + 1) == pr.size()) {
            		mode = '?';
            	} else {
            		throw new WrongModeException(curClass + '.' + name, "Unknown",
            				"ClipboardProperty", "adoptVirtualPageList", "String");
            	}
            }
            
            newProp = null;
            if (curPage != null) {
                // Existing nodes on the current page are reused, so repeated references to the
                // same path share one node.
                newProp = curPage.getVirtualPropertyIfPresent(name);
            }
            switch (mode) {
                case '?':
                case 'J':
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    break;
                case 'G': // Page Group
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    // Group pages take the dictionary's embedded class, except pxPages, whose
                    // pages keep the current class.
                    String embedClass = ipi != null ? ipi.getEmbeddedPageClass() : "";
                    if (name.equals("pxPages")) {
                    	embedClass = curClass;
                    }
 
                    curPage = (VirtualClipboardPageImpl) newProp.getPageValue();
                    if (aFromInit && (pr.hasSubscript(ref) == false)) {
                        throw new VirtualPropertyException("Page Group property " + name +
                                                           " must include subscript for use with a read-only list specification.");
                    }
                    JavaGroupSubscript = null;
                    JavaGroupElement = null;

                    // With a subscript the element's page becomes the current page; without one
                    // the walk continues on the group page itself.
                    if (pr.hasSubscript(ref)) {
                        JavaGroupSubscript = pr.getSubscriptString(ref);
                        JavaGroupElement = curPage.getVirtualPropertyIfPresent(JavaGroupSubscript);
                        if (JavaGroupElement == null) {
                            JavaGroupElement =
                                    new VirtualClipboardPropertyImpl(embedClass, JavaGroupSubscript, 
                                                                     curPage, 'S', ipi);
                            curPage.adoptVirtualProperty(JavaGroupSubscript, JavaGroupElement);
                        }
                        curPage = (VirtualClipboardPageImpl) JavaGroupElement.getPageValue();
                        newProp = JavaGroupElement;
                    }

                    curClass = embedClass;

                    if (aFromInit && ((ref+1) == pr.size())) {
                        throw new WrongModeException(actualPropertyName, PropertyInfoImpl.getModeName(mode),
                                "VirtualClipboardProperty", "constructVirtualProperty",
                                PropertyInfoImpl.getModeName('s'));
                    }

                    break;
                case 'L': // List of Pages
                    if (ipi != null) {
                        curClass = ipi.getEmbeddedPageClass();
                    }
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    // Check for feature
                    if (newProp != null && newProp.mFeatureProp != null) {
                        // We are part of a feature property, we must return the original property
                        return newProp;
                    } else if (curPage.isAssocProperty(name)) {
                        // Association properties are marked as feature properties with the
                        // reference up to this segment; outside init they also get a regular list
                        // property that getClipboardPropertyImpl copies instead of the virtual
                        // node. The walk returns here, so later segments are not resolved.
                        newProp.mFeaturePropReference = getFeaturePropRef(pr, ref);
                        newProp.mIsFeatureProperty = true;
                        if (!aFromInit) {
                            // Non iterable clipboard property required for setValue
                            ClipboardProperty curProperty = ClipboardPropertyFactory
                                    .acquire(curPage, 'L');
                            ((ClipboardPropertyImpl) curProperty).setName(name);
                            ((ClipboardPropertyImpl) curProperty).setIsReadOnlyFlag(false);
                            ((ClipboardPropertyImpl) curProperty).setParent(curPage);
                            newProp.setFeatureProp((ClipboardPropertyImpl) curProperty);                        	
                            return newProp;
                        } else {
                            return newProp;
                        }
                    }                    

                    if (pr.hasSubscript(ref)) {
                        int listSubscript = pr.getSubscriptInt(ref);
                        pageElement = null;

                        // A subscript past the end is filled with new page elements from size+1 up
                        // to it, but outside init only the next slot is allowed. On an empty list,
                        // Items(3) creates elements 1, 2 and 3 in init mode and throws outside it.
                        if (listSubscript > newProp.size()) {
                            if (aFromInit || (listSubscript == newProp.size() + 1)) {
                                // Ensure any missing VirtualProperties
                                // that are part of a list are added into the
                                // VirtualClipboardPage.
                                for (int i = newProp.size() + 1; i <= listSubscript; i++) {
                                    pageElement =
                                            new VirtualClipboardPropertyImpl(curClass, "", newProp,
                                                    'S', ipi);
                                    newProp.addVirtualProperty(i, pageElement);

                                    // Create List Subscript.
                                    if (ClipboardPageBase.gAutoListSubscript && (pageElement.mPageValue != null)) {
                                        VirtualClipboardPropertyImpl vpiSub =
                                                new VirtualClipboardPropertyImpl(curClass, "pxListSubscript", pageElement.mPageValue,
                                                        's', ipi);
                                        vpiSub.setVirtualValue(Integer.toString(i));
                                        pageElement.mPageValue.adoptVirtualProperty("pxListSubscript", vpiSub);   
                                    }
                                }
                            } else {
                                throw new ArrayIndexOutOfBoundsException(listSubscript);
                            }
                        } else {
                            pageElement = (VirtualClipboardPropertyImpl) newProp.getPropertyValue(listSubscript);
                        }
                        // The walk continues inside the selected element's page.
                        curPage = (VirtualClipboardPageImpl) pageElement.getPageValue();
                        newProp = pageElement;
                    }

                    if (aFromInit && ((ref+1) == pr.size())) {
                        throw new WrongModeException(actualPropertyName, PropertyInfoImpl.getModeName(mode),
                                "Read-Only Virtual List", "initialize", PropertyInfoImpl.getModeName('s'));
                    }

                    break;
                case 'O': // Java Group
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    curPage = (VirtualClipboardPageImpl) newProp.getPageValue();
                    JavaGroupSubscript = null;
                    JavaGroupElement = null;
                    if (pr.hasSubscript(ref)) {
                        JavaGroupSubscript = pr.getSubscriptString(ref);
                        JavaGroupElement = curPage.getVirtualPropertyIfPresent(JavaGroupSubscript);
                        if (JavaGroupElement == null) {
                            // Java-group elements have an empty class name and hold objects.
                            JavaGroupElement =
                                    new VirtualClipboardPropertyImpl("", JavaGroupSubscript, curPage,
                                            'J', ipi);
                            curPage.adoptVirtualProperty(JavaGroupSubscript, JavaGroupElement);
                        }
                        newProp = JavaGroupElement;
                    }
                    break;
                case 'S':
                    if (ipi != null) {
                        curClass = ipi.getEmbeddedPageClass();
                    }
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        if (curPage != null) {
                            curPage.adoptVirtualProperty(name, newProp);
                        }
                    }
                    // Check for feature
                    if (newProp != null && newProp.mFeatureProp != null) {
                        // We are part of a feature property, we must return the original property
                        return newProp;
                    } else if (curPage.isAssocProperty(name)) {
                        newProp.mFeaturePropReference = getFeaturePropRef(pr, ref);
                        newProp.mIsFeatureProperty = true;
                        if (!aFromInit) {
                            // Non iterable clipboard property required for setValue
                            ClipboardProperty curProperty = ClipboardPropertyFactory
                                    .acquire(curPage, 'S');
                            ((ClipboardPropertyImpl) curProperty).setName(name);
                            ((ClipboardPropertyImpl) curProperty).setIsReadOnlyFlag(false);
                            ((ClipboardPropertyImpl) curProperty).setParent(curPage);
                            newProp.setFeatureProp((ClipboardPropertyImpl) curProperty);                        	
                            return newProp;
                        } else {
                            return newProp;
                        }
                    }
                    curPage = (VirtualClipboardPageImpl) newProp.getPageValue();   // prepare for new group of properties.

                    if (aFromInit && ((ref+1) == pr.size())) {
                        throw new WrongModeException(actualPropertyName, PropertyInfoImpl.getModeName(mode),
                                "VirtualClipboardProperty", "constructVirtualProperty",
                                PropertyInfoImpl.getModeName('s'));
                    }

                    break;
                case 'g': // String Group
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage,
                                mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    curPage = (VirtualClipboardPageImpl) newProp.getPageValue();   // prepare for new group of properties.

                    if (aFromInit && (pr.hasSubscript(ref) == false)) {
                        throw new VirtualPropertyException("Value Group property " + name +
                                                           " must include subscript for use with a read-only list specification.");
                    }
                    if (pr.hasSubscript(ref)) {
                        JavaGroupSubscript = pr.getSubscriptString(ref);
                        JavaGroupElement = curPage.getVirtualPropertyIfPresent(JavaGroupSubscript);
                        if (JavaGroupElement == null) {
                            // New string-group elements take the dictionary's embedded class when
                            // there is an entry.
                            String className = ipi == null ? curClass : ipi.getEmbeddedPageClass();
                            JavaGroupElement =
                                    new VirtualClipboardPropertyImpl(className, JavaGroupSubscript, curPage,
                                            's', ipi);
                            curPage.adoptVirtualProperty(JavaGroupSubscript, JavaGroupElement);
                        }
                        newProp = JavaGroupElement;
                    }
                    break;
                case 'l': // String List
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }

                    if (pr.hasSubscript(ref)) {
                        // Subscript "<append>" becomes -1 here and is then taken as the position
                        // after the last element.
                        int listSubscript = getSubscriptInt(pr, ref);  // Allow -1
                        if (listSubscript == -1) {
                            listSubscript = newProp.size() + 1;
                        }
                        pageElement = null;
                        // Missing string elements are filled up to the subscript as for page
                        // lists; Codes(<append>) on a two-element list creates element 3.
                        if (listSubscript > newProp.size()) {
                            if (aFromInit || (listSubscript == newProp.size() + 1)) {
                                // Ensure any missing VirtualProperties
                                // that are part of a list are added into the
                                // VirtualClipboardPage.
                                for (int i = newProp.size() + 1; i <= listSubscript; i++) {
                                    pageElement = new VirtualClipboardPropertyImpl(curClass, "", newProp,
                                    		's', ipi);
                                    if (modifiable) {
                                        pageElement.setModifiable();
                                    }
                                    newProp.addVirtualProperty(i, pageElement);
                                }

                            } else {
                                throw new ArrayIndexOutOfBoundsException(listSubscript);
                            }
                        } else if (newProp.size() == 0) {
                            // Create a new stringproperty
                            pageElement = new VirtualClipboardPropertyImpl(curClass, "", newProp,
                                    's', ipi);
                            if (modifiable) {
                                pageElement.setModifiable();
                            }
                            newProp.addVirtualProperty(listSubscript, pageElement);                            
                        } else {
                            pageElement = (VirtualClipboardPropertyImpl) newProp.mListValues.get(listSubscript-1);
                        }
                        newProp = pageElement;
                    }
                    break;
                case 'o': // Java Object List
                    if (ipi != null) {
                        curClass = ipi.getEmbeddedPageClass();
                    }
                    if (newProp == null) {
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    // FEATURE
                    if (curPage.isAssocProperty(name)) {
                        newProp.mFeaturePropReference = getFeaturePropRef(pr, ref);
                        newProp.mIsFeatureProperty = true;
                        if (!aFromInit) {
                            // Non iterable clipboard property required for setValue
                            ClipboardProperty curProperty = ClipboardPropertyFactory
                                    .acquire(curPage, 'L');
                            ((ClipboardPropertyImpl) curProperty).setName(name);
                            ((ClipboardPropertyImpl) curProperty).setIsReadOnlyFlag(false);
                            ((ClipboardPropertyImpl) curProperty).setParent(curPage);
                            newProp.setFeatureProp((ClipboardPropertyImpl) curProperty);                        	
                            return newProp;
                        } else {
                            return newProp;
                        }
                    }
                    if (pr.hasSubscript(ref)) {
                        int listSubscript = pr.getSubscriptInt(ref);
                        pageElement = null;

                        if (listSubscript > newProp.size()) {
                            // Object lists grow only by the next slot, even in init mode.
                            if (listSubscript == newProp.size() + 1) {
                                // Create a new java object property
                                pageElement = new VirtualClipboardPropertyImpl("", "", newProp,
                                        'J', ipi);
                                newProp.addVirtualProperty(listSubscript, pageElement);
                                newProp = pageElement;
                            } else {
                                throw new ArrayIndexOutOfBoundsException(listSubscript);
                            }
                        } else {
                            pageElement = (VirtualClipboardPropertyImpl) newProp.getPropertyValue(listSubscript);
                            newProp = pageElement;
                        }
                    }                    
                    break;
                case 's': // String
                    // Once a gateway page has been linked, a later string segment is looked up on
                    // that page instead of the virtual page and returned directly, creating the
                    // property there when absent.
                    if (newProp == null || linkedPage != null) {
                    	if (linkedPage != null) {
                    		// special case where we are looking in the gateway page
                    		ClipboardPropertyAPI linkedProp = (ClipboardPropertyAPI) linkedPage.getIfPresent(name, true, true);
                    		if (linkedProp == null) {
                    			// it is not there, so create it
                    			linkedPage.setIsReadOnly(false);
                    			linkedProp = (ClipboardPropertyAPI) linkedPage.getProperty(name, true);
                    			// leave no trace
                    			curPage.setIsReadOnly(true);
                    		} 
                    		// just return it
                    		return linkedProp;
                    	}
                        newProp = new VirtualClipboardPropertyImpl(curClass, name, curPage, mode, ipi);
                        curPage.adoptVirtualProperty(name, newProp);
                    }
                    // check out gateway property
                    if (!aFromInit && ((ref+1) < pr.size()) && d != null) {                    	
                        // Gateway handling applies only outside init, when more segments follow
                        // and a dictionary is known; the parameter map is filled from the current
                        // page before the thread fetches the gateway page.
                        String gatewayClass = d.getGatewayClass(curClass, name);
                        if (gatewayClass != null && gatewayClass.length() > 0) {
                            // this property is a gateway, make a shortcut and read the page
                            // of the first gateway property in the reference

                            // get the map that tells the parameters for gateway class
                            Map gatewayMap = d.getGatewayPropertyMap(curClass, name);

                            // fill in the values
                            gatewayMap = PropertyReferenceImpl.cookGatewayMap(curPage, gatewayMap);

                            if (gatewayMap != null) {
                            	if (thread==null) {
                            		thread = (IPRThread) ThreadContainer.get();	
                            	}
                                // obtain page defined by cooked map
                                linkedPage = (ClipboardPageAPI) thread.getGatewayPage(gatewayClass, gatewayMap);
                            }
                        }
                    }
                    if (modifiable) {
                        newProp.setModifiable();
                    }
                    break;
                default:
                    break;
            } // switch
            prop = newProp;
        } // for

        // Returns the node for the last segment, or null for a reference with no segments.
        return prop;
    }

    /**
     * Allows the append operator to return an integer of -1.
     * @param pr PropertyReference subscripts are from.
     * @param ref Reference subscript index.
     * @return Subscript index as an int.
     */
    private static int getSubscriptInt(PropertyReference.I pr, int ref) {
        try {
            return pr.getSubscriptInt(ref);
        } catch (NumberFormatException ex) {
            // Only "<append>" in any letter case maps to -1; other non-numeric subscripts rethrow
            // the NumberFormatException.
            if ("<append>".equalsIgnoreCase(pr.getSubscriptString(ref))) {
                return -1;
            }
            throw ex;
        }        
    }    
    
    /**
     * Cuts the reference after segment aCurIdx, then removes a trailing subscript and a leading
     * '.'; if the cut reference prints as ".A.B(3)" the result is "A.B".
     */
    private static String getFeaturePropRef(PropertyReference.I aPr, int aCurIdx) {
        String ref = aPr.subReference(0, aCurIdx + 1).toString();
        if (aPr.hasSubscript(aCurIdx)) {
            ref = ref.substring(0, ref.lastIndexOf("("));
        }
        return (ref.startsWith(".") ? ref.substring(1) : ref);
    }
    
    public int getEstimatedVirtualSize() {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds 72 for the node itself to estimates for the name and string, the list overhead with
     * per-entry overhead plus each element's own estimate, and the hash map overhead plus the
     * child page's estimate. List elements and pages are estimated recursively, so the cost covers
     * the whole subtree.
     */
    public int estimateDataSize() {
        int size = 0;
        size = 72; // metadata for this object variables
        if (mName != null)
            size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mName, true);
        if (mStringValue != null){
            int stringSize  = PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringValue, true);
            size += stringSize;
        }
        if (mListValues != null) {
            int listsize = PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
            Iterator<VirtualClipboardPropertyImpl> i = mListValues.iterator();
            while (i.hasNext()) {
                VirtualClipboardPropertyImpl cp = i.next();
                if (cp != null)
                    listsize += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead() + cp.estimateDataSize();
            }
            size += listsize;
        }
        if (mPageValue!=null){
            int pagesize = PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
            pagesize += mPageValue.estimateDataSize();
            size += pagesize;
        }
        return size;
    }

    /**
     * determine if the specified clipboard property requires an auto-chain.
     *
     * Only those declarative rules returned by
     * DeclarativeSupportImpl.getAutoChainCandidates() are considered
     * to see if they match all the criteria to be automatically executed to provide
     * a value.
     *
     * If this is the case, then seekValue is invoked on the property
     * to try to provide a value.
     *
     * Note that auto-chaining will not be performed for pxObjClass or for
     * properties that start with the "pz" prefix.
     *
     * If aProperty is null, the property is obtained from the parent page
     * before auto-chaining.
     *
     * @param aPropReference name of the property to check, or String reference if aProperty passed in is null.
     * @param aProperty clipboard property or null
     * @param aParentPage
     * @param aCurrentValue already fetched value, if any.
     */
    static String autoChain(String aPropReference,
    												VirtualClipboardPropertyImpl aProperty,
                                                    VirtualClipboardPageImpl aParentPage,
                                                    String atomicName,
                                                    PropertyReferenceImpl pr,
                                            		String topPropName,
                                                    Object aCurrentValue) {
        // Returns null, meaning no computed value, when chaining is off globally or on the thread,
        // when the name is pxObjClass or starts with pz, or when there is no parent page.
        if (!bSupportAutoChaining) {
            return null;
        }
    	String returnValue = null;
        
    	IPRThread thread = (IPRThread) ThreadContainer.get();
        if (thread==null || thread.getDisableAutoChaining()==true) {
        	return returnValue;	// auto-chaining disabled on this thread
        }
        if (aPropReference.equals("pxObjClass") || aPropReference.startsWith("pz")) {
            return returnValue;
        }
        if (aParentPage == null) {
            return returnValue;
        }
        
        InfEngUtilsAPI ieuiTools = (InfEngUtilsAPI) thread.getInfEngUtils();
        final DeclarativeReporterListener driLog = ieuiTools.getDeclarativeReporterListener();
        driLog.noteAutoChainCheck(aPropReference, aParentPage != null ? aParentPage.getClassName() : null, 
        					()->(aParentPage != null ? aParentPage.getString("pzInsKey", true) : null));
        
        // A cached 'n' stops at once, and a cached 'y' forces chaining even when the usage check
        // below would say the property is unused.
        boolean mustAutoChain = false;
        if (aProperty != null) {
        	if ( aProperty.mAutoChainThisProperty == 'n') {
        	    return returnValue;
        	} else if ( aProperty.mAutoChainThisProperty == 'y') {
        		mustAutoChain = true;
        	}
            aPropReference = aProperty.getName();
        }
        String propertyName = aProperty == null ? aPropReference : aProperty.getName();
        DeclarativeCacheManager iDCM = PREngineProvider.getExec().getDeclarativeCacheManager();
        if (iDCM == null) {
            return returnValue;
        }
        InferenceEngine iInfEngine = PREngineProvider.getExec().getInferenceEngine(iDCM);
        if (iInfEngine.isEnabled(thread) == false) {
            return returnValue;	// no inference engine
        }
        if (!iInfEngine.isActive(thread)) {
            return returnValue;	// inference engine not active
        }
        // reject if is not cached that it has been used (speedup a bit)
        if ( !mustAutoChain && !iDCM.isPropertyUsedByDeclaratives(thread, propertyName)) {
        	// The negative answer is cached on the node so later reads skip the engine lookups.
        	if (aProperty!=null) {
        		aProperty.updateAutoChainCache(thread, 'n');
        	}
        	return returnValue;
        }
        
        Collection varDescCFImpl = null; 
        varDescCFImpl = DeclarativeSupportImpl.getAutoChainCandidates(thread, aParentPage.getClassName(), propertyName, iDCM);
        if (varDescCFImpl==null) {
        	if (aProperty!=null && !mustAutoChain) {
        		aProperty.updateAutoChainCache(thread, 'n');
        	}
            return returnValue;	// no declarative rules for property
        }

        // For each candidate, check its backward chaining invocation mode
        Iterator iterator= varDescCFImpl.iterator();
        // The current value may arrive as a NativeDataHolder, whose string form decides emptiness.
        // Without a node, empty means exactly "" while missing means blank by StringUtils.isBlank;
        // with a node both use isEmpty(true).
        String stringCurrentValueIfDataPassed = aCurrentValue == null || aCurrentValue instanceof String ? (String)aCurrentValue : ((NativeDataHolder)aCurrentValue).getStringValue();
        boolean isEmpty = aProperty != null ? aProperty.isEmpty(true) : "".equals(stringCurrentValueIfDataPassed);
        boolean isMissing = aProperty != null ? aProperty.isEmpty(true) : StringUtils.isBlank(stringCurrentValueIfDataPassed);
        while (iterator.hasNext()) {
            boolean needToChain = false;
            char chainingEvaluationMode = 'x';
            AtomicChangeReference acrEntry = null;
            acrEntry = (AtomicChangeReference) iterator.next();
            chainingEvaluationMode = acrEntry.getBackwardChainingInvocationMode();
            // Invocation modes: 'a' always chains, 'e' when empty, 'm' when missing, 'i' for a new
            // rule, 'c' while a collection expression is being evaluated, and 'p' only for the
            // first candidate in such an expression, which then turns the collection flag off. Any
            // other mode throws IllegalStateException.
            switch (chainingEvaluationMode) {
                case 'a':
                    needToChain = true;
                    break;
                case 'c':
                	if (ieuiTools.isEvaluatingCollectionExpression()) {
                		// chain for a collection expression
                		ieuiTools.noteCollectionExpressionWasIdentified();
                		needToChain = true;
                	}
                	break;
                case 'e':
                    if (isEmpty) {
                        needToChain = true;
                    }
                    break;
                case 'i':
                    if (isNewRule(acrEntry)) {
                        needToChain = true;
                    }
                    break;
                case 'm':
                    if (isMissing) {
                        needToChain = true;
                    }
                    break;
                case 'p':
                	if (ieuiTools.isEvaluatingCollectionExpression() && !ieuiTools.isCollectionExpressionIdentified()) {
                		ieuiTools.noteCollectionExpressionWasIdentified();
                		ieuiTools.disableCollectionExpressionFlag();
                		needToChain = true;
                	}
                	break;
                default:
                    throw new IllegalStateException("Implementation Error: Unhandled chaining evaluation mode");
            }
            
            if (needToChain) {
                // If the rule has passed all checks, then auto chain
                if (aProperty == null) {
                	// Without a node, one is fetched or created on the parent page as a string so
                	// seekValue has a target.
                	aProperty = (VirtualClipboardPropertyImpl) aParentPage.getPropertyAndSetValueIfAny(true, aPropReference, 's', null, atomicName, pr, topPropName);
                }
                
                // Rule validation using this ACR entries criteria
                ClipboardPageBase topLevelPage  = (ClipboardPageBase) aProperty.getTopLevelPage("Code-");
                // A matching rule is cached as 'y' only outside collection expressions.
                if (DeclarativeSupportImpl.isAutoChainMatch(thread, topLevelPage, aProperty, acrEntry)) {
                	if (!ieuiTools.isEvaluatingCollectionExpression()) {
                		aProperty.updateAutoChainCache(thread, 'y');
                	}
                 	if (acrEntry != null) {
                 	    driLog.noteAutoChainPerformed(aPropReference, acrEntry, 
                 	    					()->(aParentPage != null ? aParentPage.getString("pzInsKey", true) : null));
                    }
                    // marks the property while chaining so memory table updates are skipped
                    aProperty.mIsAutoChaining = true;
                    try {
                        aProperty.seekValue(thread.getPublicAPI(), true);
                    } catch (ChainingException ce) {
                    	// A missing-property failure removes the matching step-status message
                    	// instead of being logged; other chaining errors are logged. Either way
                    	// the value becomes "", so the read still returns a string.
                    	if (ce instanceof MissingPropertyException) {
                    		ProcessingStatus stepStatus = thread.getStepStatus();
                    		if (stepStatus != null && stepStatus.getWorstMessageName().equals("ChainingMissingProperty")) {
                    			stepStatus.backoutWorst();
                    		}
                    	} else {
                    		oLog.error("autoChain(): Error while automatically backward chaining for property: " + aProperty.getReference(), ce);
                    	}
                        // default value so that at least an attempt is made to provide a value
                        aProperty.setVirtualValue("");
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("auto-chain on " + aProperty.getReference() + " failed due to missing property '" +
                                    ce.getReference() + "', setting value to \"\"", ce);
                        }
                    } finally {
                        aProperty.mIsAutoChaining = false;
                    }

                    // The value left by seekValue is returned, and the break means only the first
                    // matching candidate runs.
                    returnValue = aProperty.mStringValue;
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("finished auto-chaining on " + aProperty.getReference() + ".  Value after chaining: " + returnValue);
                    }
                break;
                }
            }
        }
        
        return returnValue;
    }

    private static boolean isNewRule(AtomicChangeReference acrEntry) {
        return acrEntry.getRule().isNewRule();
            }

    /**
     * Stores the chaining decision on this node, 'y' or 'n' as set by autoChain.
     */
    void updateAutoChainCache(IPRThread aThread, char aCacheAnswer) {
    	mAutoChainThisProperty = aCacheAnswer;
    }
    
    public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass) {
    	return "";
    }

    public boolean isSpecialJavaProperty() {
        return false;
    }

    public void setAsReference(PRThread aThread, String aPageName) {
        this.setAsReference(aThread, aPageName, null);
    }

    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams) {
        throw new UnsupportedOperationException(
                "Virtual Page Lists do not support this method");
    }

    public void setAsSpecialJavaProperty(boolean aValue) {
    }
    
    /**
     * Copies a clipboard property, virtual or not, into a virtual node: aTarget is filled if
     * given, otherwise a new node is made under aParent, falling back to the source's parent and
     * then to a new empty page. Values are copied deeply by source mode, list elements are
     * numbered from 1, and feature and table column details are carried over from virtual sources.
     */
    static VirtualClipboardPropertyImpl copyToVirtual(ClipboardObject aParent, ClipboardPropertyAPI aSource,  ClipboardPropertyAPI aTarget) {
		char mMode = aSource.getMode();
		// if our object orphaned for some reason we still need a parent
		aParent = (aParent!=null)? aParent : aSource.getParent();
		if (aParent==null) {
			aParent = new VirtualClipboardPageImpl("","",null);
		}
		String className = aSource.getClassName();
		if (className==null) {
			className = "";
		}
		VirtualClipboardPropertyImpl newProp = aTarget != null ? (VirtualClipboardPropertyImpl) aTarget :
			new VirtualClipboardPropertyImpl(aSource.getClassName(), aSource.getName(), aParent, mMode);
		if (aSource instanceof VirtualClipboardPropertyImpl) {
			newProp.mFeaturePropReference = ((VirtualClipboardPropertyImpl) aSource).mFeaturePropReference;
			newProp.mIsFeatureProperty = ((VirtualClipboardPropertyImpl) aSource).mIsFeatureProperty;			
		}

	        switch (mMode) {
	            case 'G': {
	                Iterator propIter = aSource.iterator();
	                while (propIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) propIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(),
	                    		(VirtualClipboardPageImpl)newProp.getPageValue(),
	                    		prop.getMode());
	                    newElementProp.mInfo = (PropertyInfoImpl) prop.getPropertyInfo();
	                    newElementProp.mPageValue = VirtualClipboardPageImpl.copy(false, true, newElementProp, (ClipboardPageAPI) prop.getPageValue());
	                    ((VirtualClipboardPageImpl)newProp.getPageValue()).adoptVirtualProperty(prop.getName(), newElementProp);
	                }
	                break;
	            }
	            case 'J': {
	                newProp.setmObjectValue(aSource.getObjectValue());
	                break;
	            }
	            case 'L': {
	                Iterator listPropIter = aSource.iterator();
	                int curIndex = 0;
	                while (listPropIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) listPropIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(), 
	                    		newProp, 
	                    		prop.getMode());
	                    newElementProp.lookupDictionaryDefinition();
	                    newElementProp.mPageValue = VirtualClipboardPageImpl.copy(false, true, newElementProp, (ClipboardPageAPI) prop.getPageValue());
	                    curIndex++;
	                    newProp.addVirtualProperty(curIndex,newElementProp);
	                }
	                break;
	            }
	            case 'O': {
	                Iterator javaPropIter = aSource.iterator();
	                while (javaPropIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) javaPropIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(),
	                    		(VirtualClipboardPageImpl)newProp.getPageValue(),
	                    		prop.getMode());
	                    newElementProp.mInfo = (PropertyInfoImpl) prop.getPropertyInfo();
	                    newElementProp.setValue(prop.getObjectValue());
	                    ((VirtualClipboardPageImpl) newProp.getPageValue()).adoptVirtualProperty(prop.getName(), newElementProp);
	                }
	                break;
	            }
	            case 'S': {
	                newProp.mPageValue = VirtualClipboardPageImpl.copy(false, true, newProp, (ClipboardPageAPI) aSource.getPageValue());
	                break;
	            }
	            case 'g': {
	                Iterator groupPropIter = aSource.iterator();
	                while (groupPropIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) groupPropIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(), 
	                    		newProp, 
	                    		prop.getMode());
	                    newElementProp.lookupDictionaryDefinition();
	                    newElementProp.mInfo = (PropertyInfoImpl) prop.getPropertyInfo();
	                    newElementProp.setValue(prop.getStringValue(true));
	                    if (prop instanceof VirtualClipboardPropertyImpl) {
	                        newElementProp.mNativeValue = ((VirtualClipboardPropertyImpl) prop).mNativeValue;
	                    }
	                    ((VirtualClipboardPageImpl) newProp.getPageValue()).adoptVirtualProperty(prop.getName(), newElementProp);
	                }
	                break;
	            }
	            case 'l': {
	                Iterator stringListPropIter = aSource.iterator();
	                int curIndex = 0;
					while (stringListPropIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) stringListPropIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(), 
	                    		newProp, 
	                    		prop.getMode());
	                    newElementProp.lookupDictionaryDefinition();
	                    newElementProp.setValue(prop.getStringValue(true));
	                    if (prop instanceof VirtualClipboardPropertyImpl) {
	                        newElementProp.mNativeValue = ((VirtualClipboardPropertyImpl) prop).mNativeValue;
	                    }
	                    curIndex++;
	                    newProp.addVirtualProperty(curIndex,newElementProp);
	                }
	                break;
	            }
	            case 'o': {
	                Iterator javaListPropIter = aSource.iterator();
	                int curIndex = 0;
					while (javaListPropIter.hasNext()) {
	                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI) javaListPropIter.next();
	                    VirtualClipboardPropertyImpl newElementProp = new VirtualClipboardPropertyImpl(
	                    		prop.getClassName(),
	                    		prop.getName(), 
	                    		newProp, 
	                    		prop.getMode());
	                    newElementProp.lookupDictionaryDefinition();
	                    newElementProp.setValue(prop.getObjectValue());
	                    curIndex++;
	                    newProp.addVirtualProperty(curIndex,newElementProp);
	                }
	                break;
	            }
	            case 's': {
	                newProp.mName = aSource.getName();
	                newProp.setValue(aSource.getStringValue(true));
	                break;
	            }
	            default:
	                break;
	        }

	        // This comes after the switch because setValue in the string branches clears
	        // mNativeValue through setStringValue; copying it last keeps the source's cached
	        // native value.
	        if (aSource instanceof VirtualClipboardPropertyImpl) {
	            newProp.setIsAnArrayColumnInMemoryTable(
	            		((VirtualClipboardPropertyImpl) aSource).isAnArrayColumnInMemoryTable());
	            newProp.mTopLevelPropertyName = ((VirtualClipboardPropertyImpl) aSource).mTopLevelPropertyName;
	            newProp.mColumnIndex = ((VirtualClipboardPropertyImpl) aSource).mColumnIndex;
	            newProp.mNativeValue = ((VirtualClipboardPropertyImpl) aSource).mNativeValue;
	        }
		return newProp;
	}
	
	/**
	 * Deep copy of this node as a virtual node under aParent.
	 */
	VirtualClipboardPropertyImpl copyVirtual(ClipboardObject aParent) {
        return copyToVirtual(aParent, this, null);
    }
    
	/**
	 * Trims trailing spaces, returns early for an unchanged name, validates unless told not to,
	 * then re-keys the node in its page or group by removing the old name and putting it back
	 * under the new one. Returns true on each path; an invalid name throws
	 * InvalidReferenceException.
	 */
	boolean setName(String aName, boolean aSkipValidIdentiferCheck) {
        aName = PropertyReferenceImpl.trimTrailingSpaces(aName);
        
        String oldName = null;
        oldName = this.mName;
        if (aName.equals(oldName)) {
            return true;
        }
        
        // verify that the name is a valid identifier
        if (!aSkipValidIdentiferCheck && !PropertyReferenceImpl.isValidIdentifier(aName))
            throw new InvalidReferenceException(aName, "invalid property name: '" + aName + "'");

            this.mName = aName;
            ClipboardPage page = getParentPageOrGroup();
            if (page != null) {
                page.remove(oldName);
                page.put(this);
            }
            return true;
    }

	public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates) {
    	throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "setListKeys", "Page List and not "+this.getClass().getName());
	}

	public FilteredClipboardProperty getFromListByKeys(StringMap aKeys) {
    	throw new WrongModeException(getName(), getModeName(), this.getClass().getName(), "setListKeys", "Page List and not "+this.getClass().getName());
	}

	/**
	 * Same as getReference for virtual properties.
	 */
	public String getRelativeReference() {
		return getReference();
	}

    /**
     * Compares the dictionary's transient answer for the parent page's class and this name with
     * "true".
     */
    public boolean isDefinedAsTransient() {
    	return getDictionary().isTransient(getParentPage().getClassName(),this.mName).equals("true");
    }

	public void setIsDefinedAsTransient(char aValue) {
	}
	
    public char getIsTransientProperty() {
		return 0;
	}

	public boolean isDefAsAllowDuplicates() {		
		return false;
	}
	
	public boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm, boolean aSkipValidIdentiferCheck) {
		return false;
	}

	/**
	 * Nothing is expanded lazily here, so the expanded size is the plain size.
	 */
	@Override
	public int expandedSize() {
		return this.size();
	}
	@Override
	public boolean isLightWeightList() {
		return false;
	}

	@Override
	public void moveToList(Object aValue) {
		 throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
	}

	@Override
	public void moveToList(int aAtPosition, Object aValue) {
		 throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
	}

    private Object getmObjectValue() {
		return mObjectValue;
	}

	private void setmObjectValue(Object aValue) {
		mObjectValue = aValue;
	}

	@Override
	public void resolveReferenceProperty(IPRThread aThread) {
		 throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
	}
    public int getFeaturesApplicable() {
		return -1;
	}

    /**
     * Returns the value of this property converted to the native type requested.
     *
     * @param aAvoidAutoChain - avoid automatic rule execution to obtain a property value
     * @param aTargetType type code of the target type required
     */
	public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
		// Reads the string, auto-chaining unless told not to, and converts it to the target type
		// using this node's type for parsing. For cacheable target types a compatible cached value
		// is returned; on a miss the parsed value replaces the cache and, when the parent page has
		// a results property, is pushed into the in-memory table. Non-cacheable targets are parsed
		// on every call.
		char type = checkType();
	    String stringValue = getStringValue(aAvoidAutoChain);
	    Object nativeValue = stringValue; //shallow copy for immutable object
	
	    if (stringValue != null) {
	    	if (ClipboardUtilitiesImpl.isNativeCacheSupportedForType(aTargetType.getType())) {
	            // Check if cached Native value exists
	            nativeValue =  getCachedNativeData(aTargetType.getType());
	            
	            // not in cache parse the string manually
	            if (nativeValue == null) {
	                nativeValue = PRStringFormat.pegaToAny(type, stringValue, null, aTargetType.getType());
	                mNativeValue = nativeValue; // Set in cache to avoid reparsing
	                VirtualClipboardPageImpl pPage = (VirtualClipboardPageImpl)getParentPage();
	                if (pPage!=null && pPage.getResultsProperty()!=null) {	                		
	                	pPage.updateInMemoryTable(this, aTargetType.getType());	                
	                }
	            }
	    	} else { // Type cannot be cached
	            nativeValue = PRStringFormat.pegaToAny(type, stringValue, null, aTargetType.getType());
	        }
	    }
	    return nativeValue;
	}

    /**
     * Sets the string value of the property, and invalidates the cached native data..
     *
     * @param aValue the string value to set
     */
    private void setStringValue(String aValue) {
        mStringValue = aValue;
        mNativeValue = null;
    }

    /**
     * Keeps aValue as the native cache when the type supports caching or a compatible value is
     * already cached; null leaves the cache unchanged.
     */
    private void possiblyCacheNative(char type, Object aValue) {
        if( aValue == null ) {
            return;
        }
        
        // would only cache supported types 
        if(getCachedNativeData(type) != null || ClipboardUtilitiesImpl.isNativeCacheSupportedForType(type)) {
            mNativeValue = aValue;
        }
    }
    
    /**
     * Returns the cached native data, if it is of the appropriate type..
     * 
     * @return the cached native data if it is of appropriate type..
     */
    Object getCachedNativeData(){
        return getCachedNativeData(checkType());
    }
    
    /**
     * Returns the cache only when ClipboardUtilitiesImpl finds it compatible with aType, otherwise
     * null, so callers parse again.
     */
    Object getCachedNativeData(char aType) {
        if (ClipboardUtilitiesImpl.isNativeTypeCompatible(aType, mNativeValue)) {
            return mNativeValue;
        }
        return null;
    }
	
	public boolean supportsDictionartValidations() {
		return true;
	}
	
	/**
	 * Only 'J', 's' and 'S' are accepted, each mapped to its typed getter; the string read may
	 * auto-chain.
	 */
	public Object getValue(char aMode) {
        switch (aMode) {
	        case 'J':
	            return getObjectValue();
	        case 's':
	            return getStringValue();
	        case 'S':
	            return getPageValue();
	        default:
	            throw new InvalidParameterException("aMode", this.getClass().getName(), "getValue(char)", "invalid mode '" + aMode + "'.  Only JavaObject, String, or Page is allowed");
        }
    }

	public HashStringMap getmRuntimeQualifierMap() {
			return null;
	}
	
	public void trackChangeForAJAXStreams(String aOldValue) {
	}
	
	public void trackChange(String aOldValue) {
    }
	
	public boolean isReferenceIsValidFlag() {
		return true;
	}
	
	/**
	 * Delegates to the private add, keeping its 1-based position handling.
	 */
	public void addToList(boolean aUsePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream) {
		add(aUsePosition, aAtPosition, aValue);
	}

        /**
         * Returns the raw String[2] entries, source ids included, from the node or the table.
         */
        public List<String[]> getMessageListInternal() {
            return getOriginalMessageList();
        }

	@Override
	public boolean isNewGenProperty() {
		return false;
	}

	@Override
	public ClipboardPropertyAPI getFailSafeProperty() {
		return this;
	}

	/**
	 * Never creates the page, unlike getPageValue.
	 */
	@Override
	public ClipboardPage getPageValueIfPresent() {
		if (mPageValue!=null) {
			return mPageValue;
		}
		return null;
	}

	@Override
	public VirtualPageList getVirtualListContainer() {
		return null;
	}

    @Override
    public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
        throw new UnsupportedOperationException();        
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public Object getValue(char aMode, boolean aAvoidAutoChain) {
        return getValue(aMode);
    }	
}
