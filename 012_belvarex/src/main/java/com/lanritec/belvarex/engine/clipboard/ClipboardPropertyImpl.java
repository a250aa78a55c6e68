package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeCache;
import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableDescription;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI {
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyImpl.java,v 1.247 2006/05/05 14:54:18 jdoe Exp $");

    /** Logger for this class. */
    private static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);

    private String mStringValue;
    private ClipboardPageImpl mPageValue;
    boolean mIsDefinedAsLightweight;
    private ArrayList mLightweightListColumns;
    private ArrayList mLightweightListDefinitions;
    private String mLightweightListClass;
    PropertyInfoImpl mInfo;
    private char mValueIs;
    private boolean mAttrError;
    private boolean mAttrIncompatible;
    private boolean mAttrProtected;
    private boolean mAttrUndefined;
    private String mExternalMessages;
    private List mMessages;
    private StorageStream mPropertyStream;
    private boolean mReadOnly;
    private boolean mValueHasBeenSet;
    private long mLastDictionaryCacheResetCount = 0; // used to evaluate autochain cache
    private ClipboardPage mLastTopLevelNonCodePage = null; // used to evaluate autochain cache
    private char mAutoChainThisProperty = 'u'; // 'y' - must chain; 'n' - don't ever chain; 'u' - chaining is unknown
    private boolean mFromDictionary = false;

    /**
     * Constructor
     */
    ClipboardPropertyImpl() {
        super("");
        setSynchronized(false);
        mInfo = DictionaryCache.getDefaultPropertyInfo();
        mValueIs = ' ';
    }

    void mimic(ClipboardProperty aSource) {
        mimic(aSource, false, null, null, true, false);
    }

    static String autoChain(ClipboardPropertyBase aProperty, String aPropReference, ClipboardPageBase aParentPage,
            ClipboardPageBase aIntermediaryPage, String aStreamValue) {
        String returnValue = null;

        // Auto-chaining runs only when a thread context exists, chaining is not disabled for it,
        // and the inference engine is enabled. Otherwise the result is null.
        PRThreadImpl thread = (PRThreadImpl) ThreadContainer.get();
        if (thread != null && !thread.getDisableAutoChaining() &&  InferenceEngine.isEnabled(thread)) {

            // Initialize the property reference string, in case it wasn't passed in
            if (aProperty != null) {
                aPropReference = aProperty.getName();
            }

            // don't autochain on pxObjClass properties
            if (aPropReference.endsWith("pxObjClass")) {
                return returnValue;
            }

            // Obtain the parent page of the property, so that we can access its declarative cache
            if ((aProperty != null) && (aParentPage == null) && (aIntermediaryPage == null)) {
                aParentPage = (ClipboardPageBase)aProperty.getParentPage();
            }

            // Chaining is only evaluated against the top-level non-Code- page of the property.
            ClipboardObject clipboardObject = (aParentPage != null) ? aParentPage : ((aIntermediaryPage != null) ? aIntermediaryPage : aProperty);
            ClipboardPageBase topLevelPage = (ClipboardPageBase) clipboardObject.getTopLevelPage("Code-");
            if (topLevelPage == null) {
                return returnValue;
            }

            // check the autochain cache to see if we need to perform autochain
            boolean mustAutoChain = false;
            if (aProperty != null) {
                char cacheAnswer = 'u';
                cacheAnswer = aProperty.checkAutoChainCache(topLevelPage);
                // if must never chain - exit now
                if (cacheAnswer == 'n') {
                    return returnValue;
                }
                // if must always chain, make note
                if (cacheAnswer == 'y') {
                    mustAutoChain = true;
                }
            }

            if ((aProperty != null) && (aParentPage == null)) {
                aParentPage = (ClipboardPageBase)aProperty.getParentPage();
            }

            Collection varDescCollection = null;
            if (!mustAutoChain) {
                // Short circuit all the autochaining checks if the page on which this property resides doesn't have
                // any variable descriptions.
                DeclarativeClass declClass = null;
                if (aParentPage != null) {
                    declClass = aParentPage.getDeclarativeCache();
                } else {
                    // With no parent page, the class is resolved from the intermediary page using
                    // the reference minus its last property name. Example: for "Sub.Prop", the
                    // class of "Sub" is used.
                    String parentClass = aIntermediaryPage.getClassName(PropertyReference.removeLastProperty(aPropReference));
                    declClass = DeclarativeCache.getDeclarativeClass(parentClass);
                }
                if (declClass != null && declClass.containsVariableDescriptions()) {
                    // look up the variable descriptions of the top-level page that match this property reference
                    DeclarativeClass topLevelDeclClass = topLevelPage.getDeclarativeCache();
                    if (topLevelDeclClass != null && topLevelDeclClass.containsAutoChainingVariables()){
                        varDescCollection = topLevelDeclClass.getVariableDescriptionsForProperty(aPropReference);
                    }
                }

                // early bailout if no variable descriptions in the top level code page match this property
                if (varDescCollection == null) {
                    if (aProperty != null) {
                        aProperty.updateAutoChainCache(topLevelPage, 'n');
                    }
                    return returnValue;
                }
            } else {
                // must autochain -- always retrieve variables
                DeclarativeClass topLevelDeclClass = topLevelPage.getDeclarativeCache();
                // A cached 'y' promises that descriptions exist. Finding none means the cache no
                // longer agrees with the declarative data, which is treated as a runtime error.
                varDescCollection = topLevelDeclClass.getVariableDescriptionsForProperty(aPropReference);
                if (varDescCollection == null) {
                    throw new PRRuntimeException("autochain cache error.  expected to find variable descriptions for " + aProperty.getReference());
                }
            }

            // Enabled and active are checked separately: with an inactive engine the descriptions
            // are still looked up and the cache is still updated, but nothing is chained.
            if (!InferenceEngine.isActive(thread)) {
                return returnValue;
            }

            // Evaluate whether any of the variable descriptions matching this property should trigger autochaining
            Iterator iterator = varDescCollection.iterator();

            boolean isEmpty = false;
            boolean isMissing = false;
            // For a property that does not exist yet, aStreamValue stands in for the value. null
            // counts as both missing and empty, and "" counts as empty only.
            if (aProperty == null) {
                isMissing = (aStreamValue == null);
                isEmpty = isMissing || (aStreamValue.equals(""));
            } else {
                isEmpty = aProperty.isEmpty(true);
                isMissing = (!aProperty.hasValueBeenSet());
            }
            while (iterator.hasNext()) {
                VariableDescription varDesc = (VariableDescription)iterator.next();

                boolean needToChain = false;
                char chainingEvaluationMode = varDesc.getEvaluationMode();
                // Evaluation modes: 'a' chains even when a value exists, 'e' chains only when the
                // value is empty, and 'm' chains only when no value was ever set. Any other mode
                // never chains.
                switch (chainingEvaluationMode) {
                // autochain even if property has a value
                case 'a':
                    needToChain = true;
                    break;
                // autochain only if property is empty
                case 'e':
                    if (isEmpty) {
                        needToChain = true;
                    }
                    break;
                // autochain only if the property value has not been set (i.e. the property is missing)
                case 'm':
                    if (isMissing) {
                        needToChain = true;
                    }
                    break;
                default: break;
                }

                if (!needToChain) {
                    continue;
                }

                PropertyReference ref = varDesc.getPropertyPathReference();
                // With only an intermediary page, the full reference is built from the page
                // reference plus aPropReference and compared for exact equality with the
                // description's path.
                if ((aProperty == null) && (aParentPage == null)) {
                    // construct the reference to the target property
                    StringBuffer buf = StringBufferFactory.acquire(128);
                    buf.append(aIntermediaryPage.getReference()).append(aPropReference);
                    PropertyReference thisPropRef = PropertyReferencePool.get(StringBufferFactory.exchangeForString(buf));
                    // see if the target property reference matches the one in the variable description.
                    if (!ref.equals(thisPropRef)) {
                        continue;
                    }
                } else {
                    ClipboardProperty comparisonProp = aProperty;
                    // With only a parent page, the property does not exist yet. Matching is done
                    // on the parent page's own property, so the last component is dropped from the
                    // description's path first.
                    if (comparisonProp == null) {
                        comparisonProp = aParentPage.getParentProperty();
                        ref = ref.subReference(0, ref.size()-1); // remove the last component since we're not doing matching on the property that doesn't exist yet
                    }
                    // see if the target property reference matches the one in the variable description.
                    if (!ref.matches(comparisonProp)) {
                        continue;
                    }
                }

                // handle the case where the property doesn't exist yet. construct it, add it to the parent page,
                // then allow it to chain as normal.
                if (aProperty == null) {
                    if (aParentPage != null) {
                        aProperty = (ClipboardPropertyBase)aParentPage.getProperty(aPropReference);
                    } else {
                        aProperty = (ClipboardPropertyBase)aIntermediaryPage.getProperty(aPropReference);
                    }
                }
                aProperty.updateAutoChainCache(topLevelPage, 'y'); // store autochaining result for future evaluation

                // Only the first matching description triggers chaining; the loop breaks after one
                // attempt, whether it succeeds or fails.
                try {
                    aProperty.seekValue(thread.getPublicAPI(), true);
                } catch (ChainingException ce) {
                    // A missing-property failure is expected during chaining. Its
                    // "ChainingMissingProperty" status is withdrawn only if it is the worst
                    // status, so that failed attempt leaves no message behind. Other chaining
                    // errors are logged.
                    if ((Object) ce instanceof MissingPropertyException) {
                        // If the worst status on the stack is a "ChainingMissingProperty" message, back it out
                        // because this backward chaining attempt is failing.
                        ProcessingStatus stepStatus = thread.getStepStatus();
                        if (stepStatus != null) {
                            if (stepStatus.getWorstMessageName().equals("ChainingMissingProperty")) {
                                stepStatus.backoutWorst();
                            }
                        }
                    } else {
                        oLog.error("autoChain(): Error while automatically backward chaining for property: " + aProperty.getReference(), ce);
                    }
                    // clear out any partially chained value
                    aProperty.setValue("");

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("auto-chain on " + aProperty.getReference() + " failed due to missing property '" + ce.getReference() + "', setting value to \"\"");
                    }

                }
                returnValue = (String) aProperty.getValue('s', true);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("finished auto-chaining on " + aProperty.getReference() + ".  Value after chaining: " + (String) aProperty.getValue('s', true));
                }
                break;
            }
        }
        return returnValue;
    }

    void addToList(boolean usePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream) {
        if (!aBypassReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)");
        }
        // A reserved property can be built up only while it has no value (mValueIs == ' '). After
        // that, additions are rejected.
        if (hasAccessReserved() && (mValueIs != ' ')) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is reserved");
        }
        if (hasAttrProtected()) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "property is protected");
        }
        if (aValue == null) {
            throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)", "cannot be null");
        }

        // Stream expansion is skipped when this call is itself part of expandStream. Expanding
        // again would recurse into the stream being adopted.
        if (!aExpandingStream) {
            expandStream();
        }

        ClipboardPropertyBase prop = null;
        boolean addedToList = false;
        // An indistinct list first tries the dictionary. If the list is still indistinct, the type
        // of the first value added decides its mode: 'o' for Java objects, 'l' for strings and 'L'
        // for pages or maps.
        if (isIndistinctList()) {
            lookupDictionaryDefinition();
        }
        if (isIndistinctList() && !(aValue instanceof String) && !(aValue instanceof ClipboardPage) && !(aValue instanceof ClipboardProperty) && !(aValue instanceof StringMap)) {
            setMode('o');
        }
        String stringValueForJavaProperty = null;
        PRObjectWrapper objectValueForJavaPage = null;
        boolean needToGetObjectForJavaPage = false;
        initContainer();

        // positions are 1-based; convert to a 0-based list index
        aAtPosition--;

        if (checkMode() == 'o') {
            // adding to a list of Java Objects
            if ((aValue instanceof ClipboardPropertyImpl) && (((ClipboardPropertyImpl) aValue).checkMode() == 'J')) {
                prop = (ClipboardPropertyImpl) aValue;
                if (prop.getParent() != null) {
                    ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
                    copyProp.setParent(this);
                    copyProp.mimic(prop);
                    prop = copyProp;
                } else {
                    prop.setParent(this);
                }
            } else {
                prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'J');
                prop.setParent(this);
                prop.setValue(aValue);
            }
        } else if (aValue instanceof String) {
            if (isIndistinctList()) {
                setMode('l');
            }
            if (checkMode() == 'l') {
                // adding string to a list of strings
                prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 's');
            } else if (checkMode() == 'y') {
                // adding string to a list of Java String properties
                prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'r');
            } else if ((checkMode() == 'L') && !isLightweight()) {
                // adding string to a list of pages
                prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
            } else {
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "String List");
            }
            prop.setParent(this);
            // For a Java property list the string is not stored on the element. It is written to
            // the backing Java object through prAdd below, and the element reads it from there.
            if (checkMode() == 'y') {
                stringValueForJavaProperty = (String) aValue;
            } else {
                prop.setValue(aValue);
            }
        } else if (aValue instanceof ClipboardPage) {
            if (isIndistinctList()) {
                setMode('L');
            }
            if (checkMode() == 'L') {
                if (isLightweight()) {
                    addLightweightRow(usePosition, aAtPosition, (ClipboardPage)aValue);
                } else {
                    prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
                    prop.setParent(this);
                    prop.setValueOverride(aValue, false, true, true, false);
                    ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
                    prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());

                    ClipboardPageImpl pageValue = (ClipboardPageImpl) prop.getPageValue();
                    // If the page added is a Java page, its attached Java object is added to the
                    // parent Java list. If no object is attached, a new one is requested from the
                    // wrapper later.
                    if (!aExpandingStream && pageValue.isJavaPage()) {
                        objectValueForJavaPage = ((ClipboardPageImpl) aValue).getAttachedJavaObject(false);
                        needToGetObjectForJavaPage = (objectValueForJavaPage == null);
                    }
                }
            } else {
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Page List");
            }
        } else if (aValue instanceof ClipboardProperty) {
            // A ClipboardProperty that already has a parent is copied rather than moved, so it is
            // not shared between two containers.
            boolean needToCopyProperty = false;
            prop = (ClipboardPropertyBase) aValue;
            char copyPropertyMode = prop.checkMode();
            if (prop.getParent() != null) {
                needToCopyProperty = true;
            }

            if (prop.checkMode() == 's') {
                if (isIndistinctList()) {
                    setMode('l');
                }
                // only a list of strings accepts a string property
                if (checkMode() != 'l') {
                    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "String List");
                }
            } else if (prop.checkMode() == 'r') {
                if (isIndistinctList()) {
                    setMode('y');
                    ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
                    if (!parentPage.isJavaPage()) {
                        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Java Property List, but parent page is not a Java Page");
                    }
                }
                // only a list of Java String properties accepts a Java String property
                if (checkMode() != 'y') {
                    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Java Property List");
                }
            } else if (prop.checkMode() == 'S') {
                if (isIndistinctList()) {
                    setMode('L');
                }

                if (checkMode() == 'L') {
                    if (isLightweight()) {
                        addLightweightRow(usePosition, aAtPosition, prop.getPageValue());
                    } else {
                        // adding page to a list of pages
                        // copy the property if it is the top-level ancestor of this list
                        ClipboardProperty propParent = getParentProperty();
                        for (;(propParent != null) && (propParent.getParentProperty() != null); propParent = propParent.getParentProperty());
                        if ((propParent != null) && propParent.equals(prop)) {
                            needToCopyProperty = true;
                        }

                        ClipboardPageBase pageValue = (ClipboardPageBase) prop.getPageValue();
                        if (!aExpandingStream && pageValue.isJavaPage()) {
                            objectValueForJavaPage = pageValue.getAttachedJavaObject(false);
                            needToGetObjectForJavaPage = (objectValueForJavaPage == null);
                        }
                    }
                } else {
                    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Page List");
                }
            } else if (prop.checkMode() == 'J') {
                if (isIndistinctList()) {
                    setMode('o');
                }
                if (checkMode() == 'o') {
                    // adding java object to a list of java objects
                } else {
                    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Java Object List");
                }
            } else if (prop.checkMode() == '?') {
                // a property of unknown mode takes the element mode of this list.
                // if this property is of unknown mode itself, it becomes a list of unknown mode.
                if (checkMode() == 'o') {
                    copyPropertyMode = 'J';
                } else if (checkMode() == 'L') {
                    if (isLightweight()) {
                        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "Page", "this lightweight property can only have Page or StringMap values added to it.");
                    }
                    copyPropertyMode = 'S';
                } else if (checkMode() == 'l') {
                    copyPropertyMode = 's';
                } else if (checkMode() == 'y') {
                    copyPropertyMode = 'r';
                } else if (checkMode() == '?') {
                    setMode('u');
                } else if (checkMode() != 'u'){
                    throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "addToList(boolean, int, Object, boolean)", "List");
                }
            } else {
                throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
                        "ClipboardProperty value must have mode of String, Page, or Java Object");
            }

            // Lightweight lists store rows, not properties, so the copy and parent bookkeeping
            // below does not apply to them.
            if (!isLightweight()) {
                String sourcePropValue = null;
                if (needToCopyProperty) {
                    ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
                    copyProp.setParent(this);
                    copyProp.mimic(prop, false, (ClipboardPageImpl) getParentPage(), (ClipboardPageImpl) getTopLevelPage(), false, true);
                    // For a Java property list the source's string is captured before the copy
                    // replaces prop, so it can be pushed to the Java object below.
                    if (checkMode() == 'y') {
                        sourcePropValue = prop.getStringValue();
                    }
                    prop = copyProp;
                } else {
                    if (checkMode() == 'y') {
                        sourcePropValue = (String) prop.getValue('s');
                    }
                    prop.setParent(this);
                }
                prop.setMode(copyPropertyMode);
                if (!aExpandingStream && (sourcePropValue != null)) {
                    stringValueForJavaProperty = sourcePropValue;
                }
                if (prop.checkMode() == 'S') {
                    ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
                    prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());
                }
            }
        } else if (aValue instanceof StringMap) {
            if (isIndistinctList()) {
                setMode('L');
            }
            if (checkMode() == 'L') {
                if (isLightweight()) {
                    addLightweightRow(usePosition, aAtPosition, (StringMap)aValue);
                } else {
                    prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this, 'S');
                    prop.setParent(this);
                    ClipboardPageImpl pageValue = (ClipboardPageImpl) prop.getPageValue();
                    // A map is converted into an embedded page. Change tracking on the put is
                    // suppressed unless aTrackChange is set.
                    pageValue.putAll((StringMap) aValue, (byte) 1, !aTrackChange, (ClipboardPageImpl) getTopLevelPage("Code-"), false);

                    ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
                    prop.setTopLevelPageCache(parentPage == null ? null : parentPage.getCachedTopLevelPage());
                }
            } else {
                throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
                        "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
            }
        } else {
            throw new InvalidParameterException("aValue", getClass().getName(), "addToList(boolean, int, Object, boolean)",
                    "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
        }

        // Any addition marks the list as initialised, not validated, even when the target is
        // lightweight.
        mValueIs = 'I';
        // Lightweight rows were already stored by addLightweightRow; none of the element
        // bookkeeping below applies.
        if (isLightweight()) {
            return;
        }
        prop.mIsListElement = true;
        if (!addedToList) {
            if (usePosition) {
                mListValues.add(aAtPosition, prop);
            } else {
                mListValues.add(prop);
            }
        }
        // The element inherits this list's read-only flag. A read-only list can get an element
        // only when aBypassReadOnly is set, and the element is then read-only as well.
        prop.setIsReadOnly(isReadOnly());

        if (prop.isPage()) {
            if (aTrackChange) {
                prop.trackChange(null);
            }
            boolean pageValueWasNull;
            if (prop instanceof ClipboardPropertyImpl) {
                pageValueWasNull = ((ClipboardPropertyImpl)prop).mPageValue == null;
            } else {
                pageValueWasNull = prop.isEmpty();
            }

            ClipboardPageImpl page = ((ClipboardPageImpl)prop.getPageValue());
            // getClassName() is called for its side effect: it may load the page's class, which
            // isJavaPage() on the next line needs.
            page.getClassName(); // the page's class is needed to know whether it is a Java page
            if (pageValueWasNull && page.isJavaPage()) {
                needToGetObjectForJavaPage = true;
            }
        }
        // At most one Java-side action runs: push a string, push an existing object, or create a
        // new object. The index is the 1-based position minus one, or the current Java list size
        // when appending.
        if (stringValueForJavaProperty != null) {
            // add new property to Java Property List
            PRObjectWrapper wrapper = getParentJavaObject();
            if (wrapper != null) {
                try {

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("adding element to Java Property List " + getReference());
                    }
                    PRThread thread = getThread();
                    PublicAPI tools = null;
                    if (thread != null) {
                        tools = thread.getPublicAPI();
                    }

                    int index = aAtPosition;
                    if (!usePosition) {
                        index = wrapper.prSize(tools, this, getName());
                    }
                    wrapper.prAdd(tools, this, getName(), index, stringValueForJavaProperty);
                } catch (PRRuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Property List " + getName() + ".  Message: " + ex.getMessage(), ex);
                }
            }
        } else if (objectValueForJavaPage != null) {
            // add new property to Java Page List
            PRObjectWrapper wrapper = getParentJavaObject();
            if (wrapper != null) {
                try {

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("adding element to Java Page List " + getReference());
                    }
                    PRThread thread = getThread();
                    PublicAPI tools = null;
                    if (thread != null) {
                        tools = thread.getPublicAPI();
                    }

                    int index = aAtPosition;
                    if (!usePosition) {
                        index = wrapper.prSize(tools, this, getName());
                    }
                    wrapper.prAdd(tools, this, getName(), index, objectValueForJavaPage);
                } catch (PRRuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
                }
            }
        } else if (needToGetObjectForJavaPage) {
            // get new object for Java Page and add to Java Page List
            PRObjectWrapper wrapper = getParentJavaObject();
            if (wrapper != null) {
                try {

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("getting new element from Java Page List " + getReference());
                    }
                    PRThread thread = getThread();
                    PublicAPI tools = null;
                    if (thread != null) {
                        tools = thread.getPublicAPI();
                    }

                    // A new Java object is created and added at the same index, then attached to
                    // the new page, so the page and the Java list refer to one object.
                    PRObjectWrapper newWrapper = wrapper.prGetNew(tools, this, getName());
                    int index = aAtPosition;
                    if (!usePosition) {
                        index = wrapper.prSize(tools, this, getName());
                    }
                    wrapper.prAdd(tools, this, getName(), index, newWrapper);
                    ((ClipboardPageImpl)prop.getPageValue()).attachJavaObject(newWrapper);
                } catch (PRRuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
                }
            }
        }

        // note the addition of a new element as a change to the list
        noteChangeToValue(aTrackChange, null);
    }

    /**
    * Removes an element of a list and tracks its deletion
    * @param aIndex 1-based index of the element to delete
    */
    public Object remove(int aIndex) {
        if (!isList()) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "remove(int)", "a List");
        }

        expandStream();
        initContainer();

        // Lightweight rows carry no parent, change tracking or Java backing, so removal only drops
        // the row.
        if (isLightweight()) {
            mListValues.remove(aIndex - 1);
            return null;
        } else {
            ClipboardPropertyBase prop = (ClipboardPropertyBase)mListValues.get(aIndex - 1);
            // The reference must be built while the element is still in the list; indexOf() would
            // fail after removal.
            PropertyReference ref = prop.getReferenceObject(getTopLevelPage("Code-"));
            mListValues.remove(aIndex - 1);

            // remove the element from the backing Java object, if any; then detach the
            // removed property and track its deletion
            try {
                char mode = checkMode();
                boolean removeFromObject = false;
                PRThread thread = getThread();

                if (mode == 'y') {
                    removeFromObject = true;
                } else if (mode == 'L') {
                    String className = getPropertyInfo().getSpecificEmbeddedPageClass();
                    Dictionary dictionary = getDictionary();
                    if (ClipboardUtilities.extendsEmbedJava(dictionary, className)) {
                        removeFromObject = true;
                    }
                }

                if (removeFromObject) {
                    PRObjectWrapper wrapper = getParentJavaObject();
                    if (wrapper != null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("removing element from Java Property/Page List " + getReference());
                        }

                        PublicAPI tools = null;
                        if (thread != null) {
                            tools = thread.getPublicAPI();
                        }

                        try {
                            wrapper.prRemove(tools, this, getName(), aIndex - 1);
                        } catch (Exception ex) {
                            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prRemove() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
                        }
                    }
                }
            } finally {
                prop.setParent(null);
                prop.setTopLevelPageCache(null);
                prop.trackDeletion(ref, getParentPage(), this);
                prop.mIsListElement = false;
                // note the removal of an element as a change to the list
                noteChangeToValue(true, null);
            }
        }
        return null;
    }

    /**
    * Copy all attributes, the value, and the mode from a source ClipboardProperty instance to this instance.
    *
    * @param aSource a Source ClipboardProperty instance.
    * If aSource isn't an instance of ClipboardPropertyImpl then it should be a ClipboardPropertyBase instance
    */
    void mimic(ClipboardProperty aSource, boolean aCopyChangeLists, ClipboardPageBase aParentPage, ClipboardPageBase aTopLevelPage, boolean aMimicName, boolean aAvoidChangeTracking) {
        // Implementations other than ClipboardPropertyImpl are copied through the public API.
        // add() and setValue() then apply mode inference and change tracking as usual.
        if (!(aSource instanceof ClipboardPropertyImpl)) {
            // other implementations are copied through their accessors
            ClipboardPropertyBase source = (ClipboardPropertyBase)aSource;
            clearValue();
            if (!source.isEmpty()) {
                if (source.isList()) {
                    Iterator iter = source.iterator();
                    while (iter.hasNext()) {
                        add(iter.next());
                    }
                } else {
                      setValue(source.getValue(source.checkMode()));
                }
            }
            mAttrError = source.hasAttrError();
            mAttrIncompatible = source.hasAttrIncompatible();
            mAttrProtected = source.hasAttrProtected();
            mAttrUndefined = source.hasAttrUndefined();
            mIsDefinedAsLightweight = source.isLightweight();
            mMessages = null;
            List sourceMessages = source.getMessageList();
            if (sourceMessages != null) {
                for (Iterator msgIter = sourceMessages.iterator(); msgIter.hasNext();) {
                    addToMessageList(null, (String) msgIter.next());
                }
            }
            mInfo = source.getPropertyInfo();
            if (aMimicName) {
                mName = source.getName();
            }
            if (aCopyChangeLists) {
                ChangedPropertyLists.copyChangeList(source, this, aParentPage, aTopLevelPage);
            }
            if ((source.mRuntimeQualifierMap != null) && (source.mRuntimeQualifierMap.size() > 0)) {
                mRuntimeQualifierMap = new HashStringMap(source.mRuntimeQualifierMap);
            }
            if (!aAvoidChangeTracking) {
                noteChangeToValue(true, null);
            }
            return;
        }

        // ClipboardPropertyImpl instances are copied field by field
        ClipboardPropertyImpl source = (ClipboardPropertyImpl)aSource;

        mValueIs = source.mValueIs;
        mAttrError = source.mAttrError;
        mAttrIncompatible = source.mAttrIncompatible;
        mAttrProtected = source.mAttrProtected;
        mAttrUndefined = source.mAttrUndefined;

        mExternalMessages = source.mExternalMessages;

        mIsDefinedAsLightweight = source.mIsDefinedAsLightweight;
        mLightweightListClass = source.mLightweightListClass;

        if (source.mMessages == null) {
            mMessages = null;
        } else {
            mMessages = new LinkedList<String[]>(source.mMessages);
        }
        mInfo = source.mInfo;
        if (aMimicName) {
            mName = source.mName;
        }

        if (aCopyChangeLists) {
            ChangedPropertyLists.copyChangeList(source, this, aParentPage, aTopLevelPage);
        }

        if ((source.mRuntimeQualifierMap != null) && (source.mRuntimeQualifierMap.size() > 0)) {
            mRuntimeQualifierMap = new HashStringMap(source.mRuntimeQualifierMap);
        }

        // Copy values
        switch (checkMode()) {
            case 'G':
            case 'O':
            case 'S':
            case 'U':
            case 'g':
                if (source.mPageValue == null) {
                    mPageValue = null;
                } else {
                    // Pages are deep-copied, with no links into the source. The page validity flag
                    // is carried over because putAll does not copy it.
                    ClipboardPageImpl copyPage = new ClipboardPageImpl();
                    setValueOverride(copyPage, true, true, true, true);
                    mPageValue.putAll(source.mPageValue, (byte) 1, aAvoidChangeTracking, aTopLevelPage, true);
                    mPageValue.mPageValid = source.mPageValue.mPageValid;
                }
                break;
            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
                initContainer();

                if (isLightweight()) {
                    if (source.mLightweightListColumns != null) {
                        mLightweightListColumns = (ArrayList) source.mLightweightListColumns.clone();
                    }
                    if (source.mLightweightListDefinitions != null) {
                        mLightweightListDefinitions = (ArrayList) source.mLightweightListDefinitions.clone();
                    }
                    for (Iterator iterator = source.iterator(); iterator.hasNext();) {
                        String[] row = (String[]) iterator.next();
                        String[] rowCopy = new String[row.length];
                        System.arraycopy(row, 0, rowCopy, 0, row.length);
                        mListValues.add(row);
                    }
                } else {
                    // Each element is attached before it is filled, so nested mimic calls can
                    // resolve their parent page and top-level page.
                    for (Iterator iterator = source.iterator(); iterator.hasNext();) {
                        ClipboardPropertyImpl copyProp = (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this);
                        addToList(false, 0, copyProp, true, true, false);
                        copyProp.mimic((ClipboardPropertyImpl)iterator.next(), aCopyChangeLists, aParentPage, aTopLevelPage, true, aAvoidChangeTracking);
                    }
                }
                break;
            case 'J':
                mObjectValue = source.mObjectValue;
                break;
            case 's':
                mStringValue = (String)source.getValue('s', true);
                break;
            default:
                break;
        }
        if (source.mPropertyStream == null) {
            mPropertyStream = null;
        } else {
            // An unexpanded stream is copied too, so a property that has not been expanded stays
            // lazily loaded after copying.
            mPropertyStream = source.mPropertyStream.copy();
        }

        // Change tracking is skipped during adoption or internal copies, when the caller asks for
        // it, so a copy is not recorded as a user edit.
        if (!aAvoidChangeTracking) {
            noteChangeToValue(true, null);
        }
    }

    public ClipboardProperty copy() {
        ClipboardPropertyImpl prop = (ClipboardPropertyImpl) ClipboardPropertyFactory.acquire(this);
        prop.mimic(this);
        return prop;
    }

    public final void expandStream() {
        expandStream(false);
    }

    /**
    * Expands the property stream
    */
    public final void expandStream(boolean aExpandAllLevels) {
        // take the stream off the property first, so that recursive calls made while adopting it
        // don't try to expand it a second time.
        StorageStream pstream = mPropertyStream;
        mPropertyStream = null;

        // This block of code needs to come before isPage(), isList(), and isEmpty() so that the
        // dictionary definition (including lightweight-ness) is known.
        if (isUnknown() || (checkMode() == 'u')) {
          lookupDictionaryDefinition();
        }
        // Must run before adopting the stream: addLightweightRow and adoptList write into
        // mListValues and the column arrays, which this call creates.
        initContainer(); // initialize the lightweight columns array

        if (checkMode() == 'y') {
            int objectListSize;
            objectListSize = getJavaPropertySize();
            // A Java property list is filled with empty 'r' elements until it has one per entry of
            // the backing Java list. The elements read their values from the Java object through
            // the parent wrapper. The adds pass aExpandingStream=true, so they do not recurse into
            // expandStream or call back into the Java object.
            while (mListValues.size() < objectListSize) {
                addToList(false, 0, (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'r'), true, false, true);
            }
        } else if ((checkMode() == 'L') && (pstream == null) && (mListValues.size() == 0)) {
            // a list of Java pages gets one element per entry of the backing Java list
            lookupDictionaryDefinition();
            String className = mInfo.getSpecificEmbeddedPageClass();
            Dictionary dictionary = getDictionary();
            if (ClipboardUtilities.extendsEmbedJava(dictionary, className)) {
                int objectListSize;
                objectListSize = getJavaPropertySize();
                while (mListValues.size() < objectListSize) {
                    addToList(false, 0, (ClipboardPropertyImpl)ClipboardPropertyFactory.acquire(this, 'S'), true, false, true);
                }
            }
        }

        if (pstream != null) {
            // expanding property stream to page
            try {
                // A property of unknown mode takes its shape from the stream: a page stream
                // becomes the page value, and anything else is adopted as a list.
                if (isPage() || ((checkMode() == '?') && pstream.isPage())) {
                    mPageValue = (ClipboardPageImpl)pstream.toPage();
                    mPageValue.setIsReadOnly(isReadOnly());
                    mValueIs = 'I';
                    mPageValue.setParent(this);
                // expanding property stream to list
                } else if (isList() || ((checkMode() == '?') && !pstream.isPage())) {
                    pstream.adoptList(this, aExpandAllLevels);
                    mValueIs = 'I';
                }
           } catch (InvalidStreamError e) {
                throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
           }
        }
    }

    public void setPropertyInfo(PropertyInfoImpl aPropertyInfo) {
        if (aPropertyInfo != null) {
            mInfo = aPropertyInfo;
            mFromDictionary = true;
            initContainer();
        }
    }

    public PropertyInfoImpl getPropertyInfo() {
        return mInfo;
    }

    public char checkMode() {
        return mInfo.mMode;
    }

    public char checkType() {
        return mInfo.mType;
    }

    public char getMode() {
        // do dictionary lookup, since we're about to read the mode and we haven't created the property's value yet
        lookupDictionaryDefinition();
        return mInfo.mMode;
    }

    public String getModeName() {
        // do dictionary lookup, since we're about to read the mode and we haven't created the property's value yet
        lookupDictionaryDefinition();
        return mInfo.getModeName();
    }

    public String getTypeName() {
        // do dictionary lookup, since we're about to read the mode and we haven't created the property's value yet
        lookupDictionaryDefinition();
        return mInfo.getTypeName();
    }

    public String getReference() {
        return getReferenceObject(null).toString();
    }

    public final String getReference(ClipboardPage aRelativeTo) {
        return getReferenceObject(aRelativeTo).toString();
    }

    /**
    * Build the reference of this property from the names of its parent objects up the hierarchy
    *
    * @param aRelativeTo return the reference beginning with the first page whose identity is aRelativeTo;
    *              return the absolute reference (beginning with the top page) if this parameter is null
    * @return the reference of this property as a PropertyReference.
    */
    public final PropertyReference getReferenceObject(ClipboardPage aRelativeTo) {
        PropertyReference ref = PropertyReferenceFactory.acquire();
        ClipboardPage topPage = null;

        // This loop assembles the reference one group at a time, from this property up to the top page.
        // i.e. <Top Page>.Childpage(1).ChildProperty(2).ListElement(3).ThisProperty
        ClipboardProperty thisProp = this;
        while (true) {
            ClipboardProperty parentProp = thisProp.getParentProperty();
            if (parentProp == null) {   // top level property
                if (thisProp.getName().length() > 0) {
                    ref.add(0, thisProp.getName(),  null);
                }
            } else if (parentProp.isList()) {
                // Every element of a list must carry the list-element flag; a missing flag means
                // the list is inconsistent and is reported as corrupt.
                if (!thisProp.isListElement()) {
                    throw new PRRuntimeException("corrupt list: property in list " + parentProp.getReference() + " is not marked as list element");
                }
                // indexOf() gives the 1-based position of the element in the List.
                ref.add(0, parentProp.getName(), Integer.toString(thisProp.indexOf()));
                parentProp = parentProp.getParentProperty();
            } else if (parentProp.isGroup()) {
                ref.add(0, parentProp.getName(), thisProp.getName());
                parentProp = parentProp.getParentProperty();
            } else {            // top-level property
                ref.add(0, thisProp.getName(), null);
            }

            if (parentProp == null) {
                topPage = thisProp.getParentPage();
                if (topPage == null) {  // The property has no parent page
                    // A null leading entry stands for a property that is not on any page.
                    ref.add(0, null, null); // used to indicate missing parent page
                }
                break;
            }

            thisProp = parentProp;

            // The walk stops at the page identified by aRelativeTo. The leading null entry then
            // makes the reference relative to that page rather than to a named top page.
            if (thisProp.getPageValue() == aRelativeTo) {
                topPage = aRelativeTo;
                break;
            }
        }

        // If we got all the way to the top page, then add the top page name to the array.
        // Else, we found aRelativeTo page -- we add a blank string entry indicating that we are referring to the page directly.
        if (topPage != null) {
            if (topPage != aRelativeTo) {
                ref.add(0, topPage.getName(), null);
            } else {
                ref.add(0, null, null);
            }
        }

        // References are interned through the pool. The temporary builder is released and the
        // pooled instance is returned, so callers must not change it.
        PropertyReference cachedRef = PropertyReferencePool.get(ref.toString());
        PropertyReferenceFactory.release(ref);
        return cachedRef;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setIsReadOnly(boolean aValue) {
        if (mReadOnly == aValue) {
            return;
        }

        mReadOnly = aValue;

        // propagate the change down to child objects.
        // we can skip if the value of the object is still in stream storage.
        if (mPropertyStream == null) {
            if (isList() && !isLightweight()) {
                Iterator iterator = mListValues.iterator();
                while (iterator.hasNext()) {
                    ((ClipboardPropertyImpl)iterator.next()).setIsReadOnly(aValue);
                }
            } else if (isPage()) {
                mPageValue.setIsReadOnly(aValue);
            }
        }
    }

    public char getType() {
        // do dictionary lookup, since we're about to read the mode and we haven't created the property's value yet
        lookupDictionaryDefinition();
        return mInfo.mType;
    }

    public void setAsIncompatible() {
        mAttrIncompatible = true;
    }

    public void setAsCompatible() {
        mAttrIncompatible = false;
    }

    public void setAsInitialized() {
        mValueIs = 'I';
    }

    public void setAsInvalid() {
        mValueIs = 'X';
    }

    public void setAsValid() {
        mValueIs = 'V';
    }

    /**
    * whether the property has an unexpanded property stream
    */
    public boolean hasPropertyStream() {
        return (mPropertyStream != null);
    }

    /**
    * whether or not this property has one of its attributes set
    */
    public boolean hasAttrError() {
        return mAttrError;
    }

    public boolean hasAttrIncompatible() {
        return mAttrIncompatible;
    }

    public boolean hasAttrProtected() {
        return mAttrProtected;
    }

    public boolean hasAttrUndefined() {
        return mAttrUndefined;
    }

    /**
    * whether the value is invalid
    *
    * @return true if the value is invalid; a value that has not been validated yet is validated first
    */
    public boolean hasInvalidValue() {
        expandStream();
        // A value that is initialised but not yet checked ('I') is validated on demand. 'X' means
        // invalid and 'V' means valid.
        if (mValueIs == 'I') {
            validate();
        }
        return (mValueIs == 'X');
    }

    /**
    * see whether the value has been validated
    *
    * @return true if the value has been validated and is said to be valid
    */
    public boolean hasValidValue() {
        expandStream();
        if (mValueIs == 'I') {
            validate();
        }
        return (mValueIs == 'V');
    }

    /**
    * whether the property has a value, valid or not
    */
    public boolean hasValue() {
        expandStream();
        return (mValueIs != ' ');
    }

    /**
    * returns value if property is a group, and takes a subscript string
    */
    public ClipboardPage getPageValue(String aGroupSubscript) {
        // An indistinct group can be fixed only on a writable property. Any other mode must
        // already be a page or a group.
        if ((isIndistinctGroup() && isReadOnly()) || (!isIndistinctGroup() && !isPage() && (checkMode() != 'G'))) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPageValue(String)", "a Page or Group");
        }
        if (isIndistinctGroup() && !isReadOnly()) {
            setMode('G');
        }
        expandStream();
        if (isPage()) {
            initContainer();
            ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
            if (prop == null) {
                return null;
            }
            return prop.getPageValue();
        }
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPageValue(String)", "a Page or Group");
    }

    public String getStringValue(String aGroupSubscript) {
        expandStream();
        if (isIndistinctGroup()) {
            setMode('g');
        }
        if (isPage()) {
            initContainer();
            ClipboardProperty prop = getPageValue().getProperty(aGroupSubscript);
            if (prop == null) {
                return null;
            }
            return prop.getStringValue();
        }
        throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue(String)", "a Page or Group");
    }

    void initContainer() {
        if (isList()) {
            if (mListValues == null) {
                mListValues = new ArrayList();
            }
            // Lightweight lists also need the column-name and column-definition arrays.
            // addLightweightRow appends to them without checking for null.
            if (isLightweight()) {
                if (mLightweightListColumns == null) {
                    mLightweightListColumns = new ArrayList();
                }
                if (mLightweightListDefinitions == null) {
                    mLightweightListDefinitions = new ArrayList();
                }
            }
        }
    }

    /**
     * @return whether the property has no value
     */
    public boolean isEmpty() {
        return isEmpty(false);
    }

    public boolean isEmpty(boolean aAvoidAutoChain) {
        expandStream();
        if (isUnknown()) {
            lookupDictionaryDefinition();
        }
        char mode = checkMode();
        // A Java String property ('r') is never reported empty because of mValueIs alone. Its
        // value lives in the backing Java object, so it is read below.
        if ((mValueIs == ' ') && (mode != 'r')) {
            return true;
        }

        switch (mode) {
            case 'G':
            case 'O':
            case 'S':
            case 'U':
            case 'g':
                return (mPageValue == null) || mPageValue.isEmpty();
            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
                initContainer();
                return mListValues.isEmpty();
            case 'J':
                return (mObjectValue == null);
            case 'r':
            case 's':
            {
                // get the value before checking whether it's empty because the string value could be set at run-time
                // by auto-chaining, so we don't really know if it's empty or not.
                String value = (String)getValue('s', aAvoidAutoChain);
                return value.length() == 0;

            }
        }
        return true;
    }

    /**
    * Set the cached top-level page into which this property is nested
    * Note: package access only
    */
    void setTopLevelPageCache(ClipboardPage aTopLevelPage) {
        setCachedTopLevelPage(aTopLevelPage);
        if (mInfo != null) { // property may not be completely initialized
            if (isPage()) {
                if (mPageValue != null) {
                    mPageValue.setTopLevelPageCache(aTopLevelPage);
                }
            } else if (checkMode() == 'L') {
                if ((mListValues != null) && !isLightweight()) {
                    Iterator iterator = mListValues.iterator();
                    while (iterator.hasNext()) {
                        ClipboardPropertyImpl prop = (ClipboardPropertyImpl)iterator.next();
                        if (prop.mPageValue != null) {
                            prop.mPageValue.setTopLevelPageCache(aTopLevelPage);
                        }
                    }
                }
            }
        }
    }

    /**
    * check the Clipboard Type of the property to determine whether it's special or not
    */
    public boolean isSpecial() {
        lookupDictionaryDefinition();
        return mInfo.mSpecial;
    }

    /**
    * Add a warning message, which also sets the "error" attribute (@E)
    */
    public void addMessage(String aMsgDescr) {
        mAttrError = true;
        addWarningMessage(null, aMsgDescr, null, false);
    }

    /**
    * Add a field-associated warning message, which also sets the "error" attribute (@E)
    */
    public void addMessage(String aMsgDescr, String aFieldName) {
        mAttrError = true;
        addWarningMessage(null, aMsgDescr, aFieldName, false);
    }

    /**
    * Add a field-associated warning message with a user-defined marker to indicate the source
    * of the message, which also sets the "error" attribute (@E)
    */
    public void addMessage(String aSourceId, String aMsgDescr, String aPropName) {
        mAttrError = true;
        addWarningMessage(aSourceId, aMsgDescr, aPropName, false);
    }

    /**
    * Add a warning message, optionally even to a read-only property, which also sets the "error" attribute (@E)
    */
    private void addMessage(String aMsgDescr, boolean aOverrideReadOnly) {
        mAttrError = true;
        addWarningMessage(null, aMsgDescr, null, aOverrideReadOnly);
    }

    /**
    * Record a message on the property and mark the parent page invalid if the property has an error.
    */
    private void addWarningMessage(String aSourceId, String aMsgDescr, String aPropName, boolean aOverrideReadOnly) {
        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "addWarningMessage(String)");
        }
        if (aMsgDescr == null) {
            throw new InvalidParameterException("aMsgDescr", getClass().getName(), "addWarningMessage(String)", "cannot be null");
        }

        if (aPropName == null) {
            addToMessageList(aSourceId, aMsgDescr);
        } else {
            // prefix the message with the parent page's class and the property name
            String className = null ;
             if (getParentPage() != null) {
                className = getParentPage().getClassName();
             }
            StringBuffer msg = StringBufferFactory.acquire();
            // Field messages are prefixed as "\t[Class.Field]text". A missing parent page gives
            // "null" as the class.
            msg.append('\t').append('[').append(className).append('.').append(aPropName).append(']').append(aMsgDescr);
            addToMessageList(aSourceId, StringBufferFactory.exchangeForString(msg));
        }

        // mark the parent page as invalid
        if (mAttrError) {
            ClipboardPageImpl parent = (ClipboardPageImpl) getParentPage();
            if (parent != null) {
                parent.setValid(false);
            }
        }
    }

    /**
    * Add a message to the property's message list.
    *
    * @param aSourceId A string that identifies the type of message.
    * @param aMsgDescr A full description of the message text.
    */
    private void addToMessageList(String aSourceId, String aMsgDescr) {
        if (mMessages == null) {
            mMessages = new LinkedList<String[]>();
        }
        // This code prevents the same message from being added multiple times
        int size = mMessages.size();
        for (int i = 0; i < size; i++) {
            String[] currentDescr = (String[]) mMessages.get(i);
            if (currentDescr[1].equals(aMsgDescr)) {
                 return; // This message has already been added; don't add it again
            }
        }
        String[] descr = new String[2];
        descr[0] = aSourceId;
        descr[1] = aMsgDescr;
        mMessages.add(descr);
    }

    /**
    * Clears a message from a list.
    *
    * @param aSourceId A string that identifies the type of message.
    */
    public boolean clearMessage(String aSourceId) {
        if (mMessages == null) {
            return false;
        }
        int size = mMessages.size();
        for (int i = 0; i < size; i++) {
            String[] currentDescr = (String[]) mMessages.get(i);
            // Only the first message with the given source id is removed. Clearing the last
            // message also clears the error attribute.
            if (currentDescr[0] != null && currentDescr[0].equals(aSourceId)) {
                mMessages.remove(i);
                if (mMessages.size() == 0) {
                    mAttrError = false;
                    mMessages = null;
                }
                return true;
            }
        }
        return false;
    }

    /**
    * this flushes the property of any error messages, as well as the error attribute
    */
    void clearMessages(boolean aOverrideReadOnly, boolean aExternalMessages) {
        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearMessages()");
        }
        // An invalid value keeps its messages unless external messages are being cleared too, so
        // the reason for the 'X' state is not lost.
        if (!aExternalMessages && (mValueIs == 'X')) {
            return;
        }
        mAttrError = false;
        mMessages = null;

        // String properties have no children, so clearing stops at the property itself.
        if (mInfo.mMode != 's') {
            if (isPage()) {
            if (hasPropertyStream()) {
                try {
                    mPropertyStream.clearMessages(false);
                } catch (InvalidStreamError e) {
                    throw new PRRuntimeException("invalid stream error while trying to expand property \"" + mName + "\": " + e.getMessage());
                }
            } else {
                if (mPageValue != null) {
                    mPageValue.clearMessages();
                }
            }
            } else if (isList() && !isLightweight()) {
                Iterator iter = iterator();
                ClipboardPropertyImpl prop = null;
                while (iter.hasNext()) {
                    prop = (ClipboardPropertyImpl)iter.next();
                    prop.clearMessages(true, aExternalMessages);
                }
            }
        }
    }

    /**
    * clears messages from the page value or from the pages of a page list
    * @param aClearEmbeddedPageMessages - clear messages from only properties of embedded pages;
    *                otherwise clear all types of messages from embedded pages
    */
    void clearPageMessages(boolean aClearEmbeddedPageMessages) {
        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearPageMessages(boolean)");
        }

        if (isPage()) {
            if (mPageValue != null) {
                mPageValue.clearPageMessages(aClearEmbeddedPageMessages);
            }
        } else if (checkMode() == 'L') {
            if (!isLightweight()) {
                Iterator it = iterator();
                while (it.hasNext()) {
                    ClipboardPropertyImpl prop = (ClipboardPropertyImpl)it.next();
                    prop.clearPageMessages(aClearEmbeddedPageMessages);
                }
            }
        }
    }

    /**
    * Removes the protected attribute
    */
    public void clearAttrProtected() {
        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearAttrProtected()");
        }
        mAttrProtected = false;
    }

    /**
    * registers a parent of the property
    *
    * @param aParent parent of the property, or null to detach the property
    */
    public void setParent(ClipboardObject aParent) {
        super.setParent(aParent);
        // Detaching clears the cached top-level page down through nested pages, so they no longer
        // point into the old tree.
        if (aParent == null) {
            setTopLevelPageCache(null); // this propagates the null cache to sub-objects.
        }
    }

    /**
    * perform a dictionary lookup, if necessary
    */
    void lookupDictionaryDefinition() {
        lookupDictionaryDefinition(true);
    }

    ClipboardPage getPageValueIfPresent() {
        return mPageValue;
    }

    void clearInternalValue() {
        char mode = checkMode();
        switch (mode) {
            case 'G':
            case 'O':
            case 'S':
            case 'U':
            case 'g': {
                mPageValue = null;
                break;
            }

            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y': {
                // only the lightweight column data is cleared here
                mLightweightListColumns = null;
                mLightweightListDefinitions = null;
                break;
            }

            case 'J': {
                mObjectValue = null;
                break;
            }

            case 's': {
                mStringValue = null;
                break;
            }

            default:
                break;
        }
        mValueIs = ' ';

        mPropertyStream = null;
    }

    /**
    * overrides any prior definition the property may have had with this property info
    */
    private void adoptDictionaryDefinition(ImmutablePropertyInfo aPropInfo, boolean aIsElement, boolean aMessageUponMismatch) {
        if (aPropInfo == null) {
            return;
        }
        char oldMode = mInfo.mMode;
        mFromDictionary = true;
        // For a list or group element, the parent's entry code is reused with its first character,
        // the mode, replaced by the element mode. Example: a list mode 'L' becomes the page mode
        // 'S'.
        if (aIsElement) {
            char elementMode = aPropInfo.getEntryCode().charAt(0);
            // convert the list or group mode to the mode of its elements
            switch (elementMode) {
                case 'o':
                case 'O':
                    elementMode = 'J';
                    break;
                case 'L':
                case 'G':
                    elementMode = 'S';
                    break;
                case 'l':
                case 'g':
                    elementMode = 's';
                    break;
                case 'y':
                    elementMode = 'r';
                    break;
                default: break;
            }
            StringBuffer sb = StringBufferFactory.acquire(512);
            sb.append(elementMode);
            sb.append(StringPool.add(aPropInfo.getEntryCode(), 1));
            String newEntryCode = StringPool.add(sb);
            mInfo = (PropertyInfoImpl)DictionaryCache.getPropertyInfo(newEntryCode);
            StringBufferFactory.release(sb);
        } else {
            mInfo = (PropertyInfoImpl)aPropInfo;
        }
        if (aMessageUponMismatch) {
           // A mode change reports WrongMode unless it is a refinement: string to Java property,
           // string list to Java property list, to or from an unknown mode, or page to group.
           if ((oldMode != mInfo.mMode) &&                                      // if the two modes are not the same AND
                !((oldMode == 's') && mInfo.isModeJavaProperty()) &&  // not a String changing to a Java Property AND
                !((oldMode == 'l') && mInfo.isModeJavaPropertyList()) &&     // not a List of String changing to a List of Java Property AND
                !PropertyInfoImpl.isModeUnknown(oldMode) && !PropertyInfoImpl.isModeUnknown(mInfo.mMode) &&   // neither the old nor the new mode is unknown AND
                !(PropertyInfoImpl.isModePage(oldMode) && PropertyInfoImpl.isModeGroup(mInfo.mMode)))     // not a page being changed to a group
        {
            addMessage("WrongMode" + '\t' + getReference() + '\t' + PropertyInfoImpl.getModeName(oldMode) + '\t' + "adoptDictionaryDefinition(ImmutablePropertyInfo, boolean, boolean)" +
                       '\t' + getModeName() + '\t' + "the mode has been reset to match the property's definition.");
        }
        }
    }

    /**
    * perform a dictionary lookup, if necessary
    */
    void lookupDictionaryDefinition(boolean aMessageUponMismatch) {
        // Once the definition comes from the dictionary it is final; later calls return at once.
        if (mFromDictionary) {
            return;
        }
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
        if (parentPage == null) {
            return;
        }
        if (!parentPage.useDictionaryLookup()) {
            return;
        }
        String parentClass = parentPage.getClassName();
        ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl)getParentProperty();
        if ((parentProp != null) && parentProp.isList()) {
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            adoptDictionaryDefinition(propInfo, true, aMessageUponMismatch);
            // if the parent is a list of unknown mode and we found the definition,
            // then the parent list takes on the mode that matches this element.
            if ((parentProp.mInfo.getMode() == 'u') && mFromDictionary && !isIndistinctList()) {
                parentProp.mFromDictionary = false;
                String sinfo = StringPool.add(mInfo.getEntryCode(), 1);
                StringBuffer sb = StringBufferFactory.acquire(512);
                if (isString()) {
                    sb.append('l');
                } else if (isPage()) {
                    sb.append('L');
                } else if (checkMode() == 'r') {
                     sb.append('y');
                } else {
                    sb.append('o');
                }
                sb.append(sinfo);
                parentProp.mInfo = (PropertyInfoImpl)DictionaryCache.getPropertyInfo(StringBufferFactory.exchangeForString(sb));
            }
        } else if ((parentProp != null) && parentProp.isGroup()) {
            ImmutablePropertyInfo propInfo = parentProp.getPropertyInfoFromDictionary();
            adoptDictionaryDefinition(propInfo, true, aMessageUponMismatch);
            // same for a group of unknown mode
            if ((parentProp.mInfo.getMode() == 'U') && mFromDictionary && !isIndistinctGroup()) {
                parentProp.mFromDictionary = false;
                String sinfo = StringPool.add(mInfo.getEntryCode(), 1);
                StringBuffer sb = StringBufferFactory.acquire(512);
                if (isString()) {
                    sb.append('g');
                } else if (isPage()) {
                    sb.append('G');
                } else {
                    sb.append('O');
                }
                sb.append(sinfo);
                parentProp.mInfo = (PropertyInfoImpl)DictionaryCache.getPropertyInfo(StringBufferFactory.exchangeForString(sb));
            }
        } else {
            ImmutablePropertyInfo propInfo = getPropertyInfoFromDictionary();
            adoptDictionaryDefinition(propInfo, false, aMessageUponMismatch);
            // Lightweightness is read from the dictionary only for top-level properties of a page.
            // Elements inherit nothing here.
            mIsDefinedAsLightweight = ((DictionaryImpl)getDictionary()).isLightweight(parentClass, mName);
        }
    }

    /**
    * whether the property is a lightweight list
    * @return true if this property is a lightweight list
    */
    public boolean isLightweight() {
        // first off, determine whether there is a dictionary declaration of the property
        lookupDictionaryDefinition();

        // next, if there is content, check the content for lightweight-ness
        if ((mListValues != null) && (mListValues.size() > 0)) {
            // Lightweight rows are stored as String[] rather than property objects. The type of
            // the first element therefore decides lightweightness once the list has content, and
            // overrides the dictionary flag.
            return !(mListValues.get(0) instanceof ClipboardPropertyImpl);
        }

        // no content; consult the dictionary entry.
        return mIsDefinedAsLightweight;
    }

    /**
    * gets the composite value of this property
    *
    * @return value as a ClipboardPage
    */
    public ClipboardPage getPageValue() {
        if (((checkMode() == '?') && isReadOnly())
                    || ((checkMode() != '?') && !isPage())) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getPageValue()", "Page");
        }

        // A '?' property becomes a page on first page access. An indistinct parent list or group
        // is promoted with it.
        if (!isReadOnly() && (getMode() == '?')) {
            setMode('S');
            ClipboardObject parent = getParent();
            if (parent instanceof ClipboardProperty) {
                if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                    ((ClipboardPropertyImpl)parent).setMode('L');
                } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                    ((ClipboardPropertyImpl)parent).setMode('G');
                }
            }
        }

        expandStream();
        if (isPage() && (mPageValue == null)) {
            setValue(newPage(), false, true); // constructing an empty page
        }
        return (ClipboardPage)getValue('S');
    }

    /**
    * Create a new page (synchronized or not) and return it
    */
    private ClipboardPage newPage() {
        ClipboardPage newPage = null;
        if (isSynchronized()) {
            newPage = new SynchClipboardPageImpl();
        } else {
            newPage = new ClipboardPageImpl();
        }
        return newPage;
    }

    /**
    * retrieves the string representation of the property
    */
    public String getStringValue() {
        char theMode = mInfo.mMode;
        boolean isReadOnly = isReadOnly();
        if (((theMode == '?') && isReadOnly)
                || (((theMode != '?') && (theMode != 's')) && (theMode != 'r'))) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue()", "String");
        }

        // A '?' property becomes a string on first string access. It becomes 'r' instead when the
        // parent is a Java page that exposes this name as a Java property.
        if ((theMode == '?') && !isReadOnly()) {
            theMode = 's';
            ClipboardObject parent = getParent();
            if (parent instanceof ClipboardPageImpl) {
                if (((ClipboardPageImpl) parent).isJavaProperty(getName())) {
                    theMode = 'r';
                }
            }
            setMode(theMode);
            if (parent instanceof ClipboardProperty) {
                if (((ClipboardPropertyImpl)parent).isIndistinctList()) {
                    ((ClipboardPropertyImpl)parent).setMode('l');
                } else if (((ClipboardPropertyImpl)parent).isIndistinctGroup()) {
                    ((ClipboardPropertyImpl)parent).setMode('g');
                }
            }
        }
        expandStream();
        return (String)getValue('s');
    }

    /**
    * Returns property value of page nested in page list
    */
    public String getStringValue(int aIndex, String aPropertyName) {
        if (checkMode() != 'L') {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getStringValue(int, String)", "Page List");
        }

        expandStream();
        initContainer();
        if (isLightweight()) {
            int columnIndex = findColumnInList(aPropertyName);
            if (columnIndex < 0) {
                return "";
            }
            String[] theRow = (String[]) mListValues.get(aIndex - 1);
            // Rows created before later columns existed may be shorter than the column list.
            // Missing cells read as "".
            if ((columnIndex >= theRow.length) || (theRow[columnIndex] == null)) {
                return ""; // the row may be shorter than the number of columns, or the cell unfilled
            }
            return theRow[columnIndex];
        }
        return getPageValue(aIndex).getString(aPropertyName);
    }

    /**
    * gets all error messages, which are delimited by carriage returns
    *
    * @return all error messages
    */
    public String getMessages() {
        return ClipboardUtilities.messageListToString(getMessageList(), true);
    }

    /**
    * gets the number of error messages for this property
    *
    * @return the number of error messages
    */
    public int getMessageCount() {
        if (mMessages == null) {
            return 0;
        }
        return mMessages.size();
    }

    /**
    * checks to see if this property has messages
    *
    * @return true if messages exist, false if not
    */
    public boolean hasMessages() {
        return ((mMessages != null) && (!mMessages.isEmpty()));
    }

    /**
    * gets all error messages as a list
    *
    * @return all error messages, or null if there are none
    */
    public List getMessageList() {
        if (mMessages == null) {
            return null;
        }
        List newList = new LinkedList();
        int size = mMessages.size();
        for (int idx = 0; idx < size; idx++) {
            String[] msg = (String[]) mMessages.get(idx);
            newList.add(msg[1]);
        }
        return newList;
    }

    /**
    * gets all error messages in their raw form
    *
    * @return all error messages
    */
    public String getRawMessages() {
        return ClipboardUtilities.messageListToString(getMessageList(), false);
    }
    /**
    * sets the "does not contain a valid value" attribute
    */
    public void setAttrUndefined() {
        if(isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrUndefined()");
        }
        mAttrUndefined = true;
    }

    /**
    * sets the "value should not be modified" attribute
    */
    public void setAttrProtected() {
        if(isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "setAttrProtected()");
        }
        mAttrProtected = true;
    }

    public void setMaxLength(int aNewMaxLength) {
        mInfo = (PropertyInfoImpl)mInfo.changeMaxLength(aNewMaxLength);
    }

    /**
    * Changes the data type of the property
    */
    public void setType(char aType) {
        mInfo = (PropertyInfoImpl)mInfo.changeType(aType);
    }

    /**
    * Changes the mode, usually used when transitioning from an unknown mode to a concrete one
    */
    public void setMode(char aMode) {
        char curMode = mInfo.mMode;
        if (curMode == aMode) {
            return;
        } else if ((curMode != 'u') && (curMode != 'U') && (curMode != '?')) {
            // only unknown modes may change, except a page that becomes a group
            if (!((curMode == 'S') && (PropertyInfoBase.isModeGroup(aMode)))) {
                throw new WrongModeException("Property " + getReference() + " already had mode " + getModeName() + " when method " + getClass().getName() + ".setMode(char) tried to set mode to " + PropertyInfoImpl.getModeName(aMode));
            }
        }

        // if we're changing from an unknown list/group to something else, loop through the list or page to update the modes.
        if (checkMode() == 'u') {
            if ((aMode == 'l') || (aMode == 'L')
                        || (aMode == 'y')
                        || (aMode == 'o')) {
                char listElementMode = 0;
                if (aMode == 'l') {
                    listElementMode = 's';
                } else if (aMode == 'L') {
                    listElementMode = 'S';
                } else if (aMode == 'y') {
                    listElementMode = 'r';
                } else {
                    listElementMode = 'J';
                }

                initContainer();
                Iterator iterator = mListValues.iterator();
                while (iterator.hasNext()) {
                    ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                    prop.setMode(listElementMode);
                }
            } else {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "list of unknown mode can only be set to a concrete list mode");
            }
        } else if (checkMode() == 'U') {
            if ((aMode == 'g') || (aMode == 'G')
                        || (aMode == 'O')) {
                char groupElementMode = 's';
                if (aMode == 'g') {
                    groupElementMode = 's';
                } else if (aMode == 'G') {
                    groupElementMode = 'S';
                } else {
                    groupElementMode = 'J';
                }

                initContainer();
                if (mPageValue != null) {
                    Iterator iterator = mPageValue.values().iterator();
                    while (iterator.hasNext()) {
                        ClipboardPropertyAPI prop = (ClipboardPropertyAPI)iterator.next();
                        prop.setMode(groupElementMode);

                        if (aMode == 'G') {
                            prop.getPageValue().putString("pxSubscript", prop.getName());
                        }
                    }
                }
            } else {
                throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "group of unknown mode can only be set to a concrete group mode");
            }
        }

        switch (aMode) {
        case 'l':
        case 'L':
        case 'y':
        case 'o':
        case 'u':
        case 's':
        case 'r':
        case 'S':
        case 'J':
        case 'G':
        case 'g':
        case 'O':
        case '?':
        case 'U': {
            mInfo = (PropertyInfoImpl)mInfo.changeMode(aMode);

            // update the mode of a parent list or group of unknown mode.
            ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
            if (parentProp != null) {
                boolean isUnknownList = false;
                boolean isUnknownGroup = false;
                if (parentProp.checkMode() == 'u') {
                    isUnknownList = true;
                } else if (parentProp.checkMode() == 'U') {
                    isUnknownGroup = true;
                }

                if (isUnknownList || isUnknownGroup) {
                    switch (aMode) {
                    case 'S':
                        if (isUnknownList) {
                            parentProp.setMode('L');
                        } else {
                            parentProp.setMode('G');
                        }
                        break;
                    case 's':
                        if (isUnknownList) {
                            parentProp.setMode('l');
                        } else {
                            parentProp.setMode('g');
                        }
                        break;
                    case 'r':
                        if (isUnknownList) {
                            parentProp.setMode('y');
                        }
                        break;
                    case 'J':
                        if (isUnknownList) {
                            parentProp.setMode('o');
                        } else {
                            parentProp.setMode('O');
                        }
                        break;
                    default: break;
                    }

                }

            }

            initContainer(); // initialize any lightweight page list columns
            break;
        }
        default:
            throw new InvalidParameterException("aMode", getClass().getName(), "setMode(char)", "value must be a PropertyInfo.MODE_* constant");
        }
    }

    /**
    * Override property attributes to store a value
    *
    * @param aValue value of the property
    * @param aOverrideReadOnly permits the setting of the property value even if the property is read-only
    * @param aTrackChange whether to track the change
    * @param aClearMessages whether to clear messages
    * @param aSetJavaWrapper whether or not we are supposed to set the sub-property's Java object value
    */
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        // A null value clears the property instead of storing null. All of clearValue's checks
        // apply, including the read-only check, even when aOverrideReadOnly is set.
        if (aValue == null) {
            clearValue();
            return true;
        }

        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "setValueOverride(Object)");
        }

        String oldValue = null;
        if (isString()) {
            oldValue = (String) getValue('s', true);
        }

        char theMode = mInfo.mMode;
        if (PropertyInfoImpl.isModeUnknown(theMode)) {
            // perform a dictionary lookup, in the hope that the property is defined there
            lookupDictionaryDefinition();
            theMode = checkMode();
        }
        // Any value that is neither a string nor a page makes a '?' property a Java object
        // property.
        if ((theMode == '?') && !(aValue instanceof String) && !(aValue instanceof ClipboardPage)) {
            theMode = 'J';
            setMode(theMode);
        }

        if (theMode == 'J') {
            clearMessages(aClearMessages, true);
            mValueIs = 'I';
            mObjectValue = aValue;
        } else if (aValue instanceof String) {
            // A blank or whitespace-only string leaves a '?' property undetermined; it is still
            // stored as a string value.
            if (theMode == '?') {
                String noWhitespace = ((String)aValue).trim();
                if (noWhitespace.length() > 0) {
                    theMode = 's';
                    setMode(theMode);
                }
            }

            if ((theMode == 's') || (theMode == 'r') || (theMode == '?')) {
                clearMessages(aClearMessages, true);
                mValueIs = 'I';
                if (theMode == 'r') {
                    setJavaPropertyValue((String)aValue);
                } else {
                    mStringValue = (String)aValue;
                    if (mStringValue.length() == 0) {
                        mStringValue = "";
                    }
                    // keep the parent page's class name in sync with its pxObjClass property
                    ClipboardObject parent = getParent();
                    if (parent instanceof ClipboardPage) {
                        // Setting pxObjClass also updates the parent page's class name, so the two
                        // stay equal.
                        if ("pxObjClass".equals(mName)) {
                           ((ClipboardPageImpl)parent).setClassName((String)aValue);
                        }
                    }
                }
            } else if (isPage()) {
                // a non-empty string assigned to a page property creates a new page of that class
                if (((String)aValue).length() > 0) {
                    // detach the existing page
                    if (mPageValue != null) {
                        clearMessages(aClearMessages, true);
                        mPageValue.removeExpandedPage();
                        mPageValue.setTopLevelPageCache(null);
                    }

                    mPageValue = (ClipboardPageImpl) newPage();
                    mPageValue.setParent(this);
                    mPageValue.putString("pxObjClass", (String)aValue);
                    mValueIs = 'I';
                }

                // get the parent property, to assign the pxSubscript to the page.
                ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
                if ((parentProp != null) && (parentProp.checkMode() == 'G')) {
                    mPageValue.putString("pxSubscript", getName());
                }
           } else {
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "a String or Page");
           }
        } else if (aValue instanceof ClipboardPage) {
            if (theMode == '?') {
                theMode = 'S';
                setMode(theMode);
            }
            if (isPage()) {
                if (mPageValue != null) {
                   clearMessages(aClearMessages, true);
                   mPageValue.setParent(null);
                   mPageValue.setTopLevelPageCache(null);
                }
                ClipboardPageBase inputPage = (ClipboardPageBase)aValue;
                PRObjectWrapper wrapper = null;
                if (inputPage.isJavaPage()) {
                    wrapper = inputPage.getAttachedJavaObject(false);
                }
                // Foreign page implementations are copied into a native page. Pages that already
                // have a parent are copied, and so is this property's own top-level ancestor,
                // which would otherwise create a cycle.
                if (!(inputPage instanceof ClipboardPageImpl)) {
                    ClipboardPage page = ClipboardPageFactory.acquire(this);
                    ((ClipboardPageBase)page).replace(inputPage, true);
                    mPageValue = (ClipboardPageImpl)page;
                } else if (inputPage.getParent() != null) {
                    mPageValue = (ClipboardPageImpl)inputPage.copy(isReadOnly());
                } else {
                    // copy the page if it is the top-level ancestor of this property; otherwise use it directly
                    ClipboardPage propParent = getParentPage();
                    for (;(propParent != null) && (propParent.getParentPage() != null); propParent = propParent.getParentPage());
                    if ((propParent != null) && (propParent == inputPage)) {
                        mPageValue = (ClipboardPageImpl)inputPage.copy(isReadOnly());
                    } else {
                        mPageValue = (ClipboardPageImpl)inputPage;
                    }
                }
                mPageValue.setParent(this);
                mValueIs = 'I';

                // assign the defined embedded page class to an empty page
                if (mPageValue.isEmpty() && (checkMode() == 'S')) {
                    lookupDictionaryDefinition();
                    String pageClass = getPropertyInfo().getSpecificEmbeddedPageClass();
                    if (pageClass.length() > 0) {
                        mPageValue.putString("pxObjClass", pageClass);
                    }
                }

                // get the parent property, to assign the pxSubscript to the page.
                ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI)getParentProperty();
                if ((parentProp != null) && (parentProp.checkMode() == 'G')) {
                    mPageValue.putString("pxSubscript", getName());
                 }

                // assign the top-level page to the page's cache
                ClipboardPageImpl parentPage = (ClipboardPageImpl)getParentPage();
                mPageValue.setTopLevelPageCache(parentPage == null ? null : parentPage.getTopLevelPage("Code-"));

                if (aSetJavaWrapper && (wrapper != null)) {
                    PRObjectWrapper parentWrapper = getParentJavaObject();
                    if (parentWrapper != null) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("setting Java object value for " + getReference());
                        }
                        PRThread thread = getThread();
                        PublicAPI tools = null;
                        if (thread != null) {
                            tools = thread.getPublicAPI();
                        }
                        try {
                            // List elements are set in the parent Java list at their 0-based
                            // position. Example: the third element writes index 2.
                            if (isListElement()) {
                                parentWrapper.prSet(tools, this, getParentProperty().getName(), indexOf() - 1, wrapper);
                            } else {
                                parentWrapper.prSet(tools, this, getName(), wrapper);
                            }
                        } catch (PRRuntimeException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
                        }
                    }
                }
            } else {
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "setValueOverride(Object)", "Page");
            }
        } else {
            throw new InvalidParameterException("aValue", getClass().getName(), "setValueOverride(Object)", "class \"" + aValue.getClass().getName()
                        + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
        }
        // The old string is passed along so change tracking can record the previous value.
        noteChangeToValue(aTrackChange, oldValue);
        return true;
    }

    /**
    * clears the value the property holds as well as its messages.
    */
    public void clearValue() {
        // A reserved property can still be cleared when it is already empty.
        if (hasAccessReserved() && (!isEmpty())) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is reserved");
        }
        if (hasAttrProtected()) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(), "clearValue()", "property is protected");
        }
        if (isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "clearValue()");
        }

        lookupDictionaryDefinition();
        clearMessages(true, true);

        // remove the property's value
        char mode = checkMode();

        // Lists are emptied from the end, so earlier 1-based indexes stay valid while elements are
        // removed.
        if (!isEmpty()) {
            String oldValue = null;
            switch (mode) {
            case 'r':
            {
                oldValue = (String)getValue('s', true);
                setJavaPropertyValue("");
                break;
            }
            case 's':
                oldValue = (String)getValue('s', true);
                break;
            case 'G':
            case 'O':
            case 'U':
            case 'g':
            {
                // remove all of the children in the group
                ClipboardPage groupValue = getPageValueIfPresent();
                if (groupValue != null) { // perhaps value was already set to null
                    Set propNames = groupValue.keySet();
                    for (Iterator iterator = propNames.iterator(); iterator.hasNext();) {
                        String propName = (String)iterator.next();
                        remove(propName);
                    }
                }
                break;
            }
            case 'S':
            {
                ClipboardPageBase pageValue = (ClipboardPageBase)getPageValueIfPresent();
                if (pageValue != null) {
                    ClipboardProperty prop = getParentProperty();
                    if (prop != null && prop.isGroup()) {
                        pageValue.remove("pxSubscript");
                    }
                    pageValue.removeExpandedPage();
                 }
                break;
            }
            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
                {
                    int size = size();
                    for (int i = size; i > 0; i--) {
                        remove(i);
                    }
                    break;
                }
            default:
                break;
            }
            clearInternalValue();
            noteChangeToValue(true, oldValue);
        }

        // A Java-backed list is also cleared in the backing Java object, even when the clipboard
        // list was already empty.
        if ((mode == 'y') || (mode == 'L')) {
            boolean removeFromObject = true;
            PRThread thread = getThread();

            if (mode == 'L') {
                // check if the page is a Java Page used in a List
                String className = getPropertyInfo().getSpecificEmbeddedPageClass();
                Dictionary dictionary = getDictionary();
                if (!ClipboardUtilities.extendsEmbedJava(dictionary, className)) {
                    removeFromObject = false;
                }
            }

            if (removeFromObject) {
                PRObjectWrapper wrapper = getParentJavaObject();
                if (wrapper != null) {
                    try {
                        PublicAPI tools = null;
                        if (thread != null) {
                            tools = thread.getPublicAPI();
                        }

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("clearing Java Property/Page List " + getReference());
                        }
                        wrapper.prClear(tools, this, getName());
                    } catch (PRRuntimeException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prClear() for Java Property/Page List " + getName() + ".  Message: " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
    * returns the value in the given mode; the string value is auto-chained unless aAvoidAutoChain is set
    */
    Object getValue(char aMode, boolean aAvoidAutoChain) {
        switch (aMode) {
        case 's':
            if (!aAvoidAutoChain) {
                autoChain();
            }
            // A Java String property has no local string; its value is always read from the
            // backing Java object.
            if (checkMode() == 'r') {
                return getJavaPropertyValue();
            }
            // A missing string is normalised to "" and cached, so callers of the 's' mode never
            // receive null.
            if (mStringValue == null) {
                // empty Strings are returned as "" and not null
                mStringValue = "";
            }
            return mStringValue;
        case 'J':
            return mObjectValue;
        case 'S':
            return mPageValue;
        }
        // Only the 's', 'J' and 'S' storage modes exist. List modes must be read through the list
        // API; passing one here throws.
        throw new InvalidParameterException("aMode", getClass().getName(), "getValue(char)", "invalid mode '" + aMode + "'.  Only JavaObject, String, or Page is allowed");
    }

    void setLightweightValues(ClipboardProperty aValue) {
        if (((ClipboardPropertyImpl)aValue).mLightweightListColumns != null) {
            mLightweightListColumns = (ArrayList) ((ClipboardPropertyImpl)aValue).mLightweightListColumns.clone();
        }
        if (((ClipboardPropertyImpl)aValue).mLightweightListDefinitions != null) {
            mLightweightListDefinitions = (ArrayList) ((ClipboardPropertyImpl)aValue).mLightweightListDefinitions.clone();
        }
        for (Iterator iterator = aValue.iterator(); iterator.hasNext();) {
            String[] row = (String[]) iterator.next();
            String[] rowCopy = new String[row.length];
            System.arraycopy(row, 0, rowCopy, 0, row.length);
            mListValues.add(row);
        }
    }

    void addFromStorageForm(Object aValue) {
        addToList(false, 0, aValue, true, false, true); // adoption, so no change tracking; always expanding the stream.
    }

    /**
     * Returns the defined maximum length (in characters) for a field.
     *
     * @return the defined maximum length if the field is a String mode, including String lists and groups.
     *         For all other property types, it returns zero.
     */
    public int getMaxLength() {
        lookupDictionaryDefinition();
        if ((checkMode() != 's') && (checkMode() != 'l')
                    && (checkMode() != 'g')
                    && (checkMode() != 'r') && (checkMode() != 'y')) {
            return 0;
        }
        return mInfo.mMaxLength;
    }

    /**
    * adopts the name, attributes, and serialized Java object value of a property
    */
    void adopt(boolean hasNoValue, String aName, String aAttr, InputStream aInputStream, List aMsgList) {
        setName(aName, true, true);
        parseAttribute(aAttr);

        if (!hasNoValue && (aInputStream != null)) {
            Object value = null;
            try {
                value = StorageStreamCommon.inputStreamToJavaObject(aInputStream);
            } catch (Exception ex) {
                String message = "Exception caught during deserialization of Java Object value of property " + getReference() + ".  Message: " + ex.getMessage();
                oLog.info(message, ex);
                throw new JavaObjectSerializationException(message, ex);
            }
            setValueOverride(value, true, false, true, true);
            // mValueIs is set after setValueOverride because adoption restores the stored state,
            // not the 'I' that the setter leaves.
            mValueIs = 'I';
        } else {
            mValueIs = ' ';
            // there is no value to derive the mode from, so set it explicitly
            setMode('J');
        }

        addMessageList(aMsgList);
    }

    void adopt(boolean hasNoValue, String aName, String aAttr, String aValue, List aMsgList) {
        setName(aName, true, true);
        parseAttribute(aAttr);
        setValueOverride(aValue, true, false, true, true);
        addMessageList(aMsgList);
        // A stored "no value" state overrides the 'I' left by setValueOverride.
        if (hasNoValue) {
            mValueIs = ' ';
        } else {
            mValueIs = 'I';
        }
    }

    private void addMessageList(List aMsgList) {
        if (aMsgList != null) {
            for (Iterator iterator = aMsgList.iterator(); iterator.hasNext();) {
                addMessage((String)iterator.next(), true);
            }
        }
    }

    void adopt(String aName, String aAttr, char aModeFromStream, StorageStream aEmbedData, List aMsgList) {
        setName(aName, true, true);
        addMessageList(aMsgList);
        parseAttribute(aAttr);
        initContainer();
        if (checkMode() == '?') {
            setMode(aModeFromStream);
        }
        // Only list and page content can stay in stream form. It is expanded lazily on first
        // access.
        if (isList() || isPage() || (checkMode() == '?')) {
           mPropertyStream = aEmbedData;
        } else {
            throw new InvalidParameterException("aAttr", getClass().getName(), "newChild(String, String, char, PropertyStream)",
                        "must have a List or Page mode");
        }
    }

    public void parseAttribute(String aAttr) {
        if (aAttr == null) {
            return;
        }
        int idx = 0;
        int limit = aAttr.length();
        // Attributes are parsed as a sequence of "@C" or "@C:value:". Example: "@E@X:msg:" sets
        // the error attribute and marks the value invalid with external message "msg". Parsing
        // stops at the first character that is not '@'.
        while ((idx < limit) && (aAttr.charAt(idx++) == '@') && (idx < limit)) {
            char theAttr = aAttr.charAt(idx++);
            int bgnValue = 0;
            int endValue = 0;
            if ((idx < limit) && (aAttr.charAt(idx) == ':')) {
                bgnValue = idx + 1;
                while ((++idx < limit) && (aAttr.charAt(idx) != ':'))
                    ;
                endValue = idx;
                if (idx < limit) {
                    idx++;
                }
            }
            switch (theAttr) {
            case 'E':
                mAttrError = true;
                break;
            case 'I':
                mAttrIncompatible = true;
                break;
            case 'P':
                mAttrProtected = true;
                break;
            case 'U':
                mAttrUndefined = true;
                break;
            case 'X':
                mValueIs = 'X';
                if (endValue > bgnValue) { // check for multiple message form
                    mExternalMessages = aAttr.substring(bgnValue, endValue);
                } else {
                    mExternalMessages = null;
                }
                break;
            case 'Z':
                // A "@Z:code:" attribute replaces the property's info with the cached info for
                // that entry code.
                mInfo = (PropertyInfoImpl)DictionaryCache.getPropertyInfo(StringPool.add(aAttr, bgnValue, endValue));
                break;
            }
        }
    }

    public String getAttribute() {
        StringBuffer sbCustomResult = null;
        // The simple attribute form is used when the entry code has one. Otherwise "@Z:code:" is
        // written, which parseAttribute reads back.
        String sAttribute = PropertyInfoBase.getSimpleAttributeForEntryCode(mInfo.getEntryCode());
        if (sAttribute == null) {
            // no simple attribute string for this entry code; write the entry code explicitly
            sbCustomResult = StringBufferFactory.acquire(256);
            sbCustomResult.append("@Z:").append(mInfo.getEntryCode()).append(':');
        }

        if (mAttrError) {
            if (sbCustomResult == null) {
                sbCustomResult = StringBufferFactory.acquire(256);
                sbCustomResult.append(sAttribute);
            }
            sbCustomResult.append("@E");
        }

        if (mAttrIncompatible) {
            if (sbCustomResult == null) {
                sbCustomResult = StringBufferFactory.acquire(256);
                sbCustomResult.append(sAttribute);
            }
            sbCustomResult.append("@I");
        }
        if (mAttrProtected) {
            if (sbCustomResult == null) {
                sbCustomResult = StringBufferFactory.acquire(256);
                sbCustomResult.append(sAttribute);
            }
            sbCustomResult.append("@P");
        }
        if (mAttrUndefined) {
            if (sbCustomResult == null) {
                sbCustomResult = StringBufferFactory.acquire(256);
                sbCustomResult.append(sAttribute);
            }
            sbCustomResult.append("@U");
        }
        if (mValueIs == 'X') {
            if (sbCustomResult == null) {
                sbCustomResult = StringBufferFactory.acquire(256);
                sbCustomResult.append(sAttribute);
            }
            sbCustomResult.append("@X");
            if ((mExternalMessages != null)&&(mExternalMessages.length() > 0)) {
               sbCustomResult.append(":" + mExternalMessages + ":");
            }
        }
        if (sbCustomResult == null) {
            return sAttribute;
        }
        return StringBufferFactory.exchangeForString(sbCustomResult);
    }

    boolean hasValidStream() {
        if (isPage() && hasPropertyStream()) {
            return mPropertyStream.isValid();
        }
        return false;
    }

    /**
    * Looks up property information for this property in the dictionary, through the class of its parent page.
    */
    public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
      // Information already taken from the dictionary is returned as it is. Otherwise it is looked
      // up through the parent page's class, and null is returned when there is no parent page or
      // class.
      if (mFromDictionary) {
        return mInfo;
      }
      ImmutablePropertyInfo propInfo = null;
      ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
      if (parentPage != null) {
         ClassInfoImpl parentClassInfo = (ClassInfoImpl)parentPage.getClassInfo();
         if (parentClassInfo != null) {
            propInfo = parentClassInfo.getImmutablePropertyInfo(getName(), false);
         }
      }
      return propInfo;
    }

    /**
    * Sets the property's entry code; the property counts as defined by the dictionary
    * if both its mode and type are known.
    */
    public void setEntryCode(String aEntryCode) {
        mInfo = (PropertyInfoImpl)DictionaryCache.getPropertyInfo(aEntryCode);
        // Only a fully known mode and type count as dictionary-defined; partially known entry
        // codes still allow a later lookup.
        if (!mInfo.isModeUnknown() && (mInfo.getType() != '?')) {
           mFromDictionary = true;
        }
        initContainer();
    }

    /**
    * Check the property's cache to see if autochaining applies to the property.
    * Return either y, n, or u, corresponding to yes, no, or unknown, respectively.
    */
    char checkAutoChainCache(ClipboardPage aTopLevelNonCodePage) {
        // if we've never looked this up, then don't bother evaluating further
        if (mAutoChainThisProperty != 'u') {
            // the cached answer is void if the top-level page or the node's rule count has changed.
            PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
            if ((mLastTopLevelNonCodePage != aTopLevelNonCodePage) || (mLastDictionaryCacheResetCount != ((PRNodeImpl) thread.getRequestor().getNode()).getPulseRuleCount())) {
                mAutoChainThisProperty = 'u';
            }
        }
        return mAutoChainThisProperty;
    }

    void updateAutoChainCache(ClipboardPage aTopLevelNonCodePage, char aCacheAnswer) {
        PRThreadImpl thread = (PRThreadImpl)ThreadContainer.get();
        mLastDictionaryCacheResetCount = ((PRNodeImpl) thread.getRequestor().getNode()).getPulseRuleCount();
        mLastTopLevelNonCodePage = aTopLevelNonCodePage;
        mAutoChainThisProperty = aCacheAnswer;
    }

    /**
    * dumps out name, entrycode, and value if it is a string type.  This is
    * intended to use when debugging.
    */
    public String toStringDebug() {
        String name = getName();
        if(name.length() == 0) {
            name = "<unnamed>";
        }
        String descriptor = name + " (" + mInfo.getEntryCode() + ")";
        if (checkMode() == 's') {
            descriptor += " = \"" + (String) getValue('s', true) + "\"";
        } else if (checkMode() == 'l') {
            if (mPropertyStream != null) {
                descriptor += "\n  <contains unexpanded string list>";
            } else {
                Iterator iterator = mListValues.iterator();
                int counter = 1;
                while (iterator.hasNext()) {
                    ClipboardPropertyImpl listProp = (ClipboardPropertyImpl)iterator.next();
                    descriptor += "\n  " + counter + ") \"" + (String) listProp.getValue('s', true) + "\"";
                    counter++;
                }
            }
        }
        return descriptor;
     }

    /**
    * Set the list class for lightweight properties
    */
    private void setListClass(String aClassName) {
        // The list class can be set once. Setting it again to a different class throws.
        if ((mLightweightListClass == null) || (mLightweightListClass.length() == 0)) {
            mLightweightListClass = aClassName;
        } else if (!mLightweightListClass.equals(aClassName)) {
            throw new PRRuntimeException("Attempting to set list class of " + getReference() + " to " + aClassName + " when class is already defined as " + mLightweightListClass);
        }
    }

    boolean addLightweightRow(boolean aUsePosition, int aAtPosition, StringMap aSource) {
        // get the class of the row being added, if it has a pxObjClass property
        String sourceClass = aSource.getString("pxObjClass");

        // determine the list class, as defined by the property
        if (mLightweightListClass == null) {
            mLightweightListClass = mInfo.getSpecificEmbeddedPageClass();
            // The specific embedded class "@baseclass" together with an embedded class of "-"
            // means no list class is defined. It is normalised to "" so the first typed row can
            // set it.
            if (mLightweightListClass.equals("@baseclass") && mInfo.getEmbeddedPageClass().equals("-")) {
                mLightweightListClass = "";
            }
        }

        // look up the class of the source row; an undefined class is ignored
        ClassInfo sourceClassInfo = null;
        if ((sourceClass != null) && (!sourceClass.equals(""))) {
            Dictionary dict = getDictionary();
            if (dict != null) {
                sourceClassInfo = dict.getClassInfo(sourceClass);
            }
            if ((sourceClassInfo != null) && sourceClassInfo.isUndefined()) {
                sourceClassInfo = null;
            }
        }

        // either we have the appropriate list class or it is blank and being populated for the first time.
        ClassInfo listClassInfo = null;
        boolean sourceIsTemplate = false;
        // An empty list class means the list is still untyped. The first row with a defined
        // pxObjClass fixes the list class. A row without one is treated as a template.
        if (mLightweightListClass.equals("")) {
            if (sourceClassInfo != null) {
                listClassInfo = sourceClassInfo;
                setListClass(sourceClass);
            } else {
                sourceIsTemplate = true;
            }
        } else {
            Dictionary dict = getDictionary();
            if (dict != null) {
                listClassInfo = dict.getClassInfo(mLightweightListClass);
            }

            // the source class must be the list class or one of its descendants
            if ((sourceClassInfo != null) && (!sourceClass.equals(mLightweightListClass)) && !listClassInfo.isAncestorOf(sourceClass)) {
                throw new IncompatibleClassException();
            }
        }

        String[] theRow = null;
        for (Iterator iterator = aSource.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String columnName = (String)entry.getKey();
            ImmutablePropertyInfo columnInfo;
            String columnValue;
            // Non-string properties cannot be stored in a String[] row, so they are dropped. Plain
            // map values are taken as strings with a generic property info.
            if (entry.getValue() instanceof ClipboardProperty) {
                ClipboardPropertyImpl sourceProp = (ClipboardPropertyImpl)entry.getValue();
                columnInfo = sourceProp.getPropertyInfo();
                if (!columnInfo.isModeString()) {
                    continue;
                }
                columnValue = sourceProp.getStringValue();
            } else {
                columnInfo = DictionaryCache.getPropertyInfo("s?N");
                columnValue = (String)entry.getValue();
            }

            // find the property in the columns list; if it's not there, then it's a new column.
            int columnPosition = findColumnInList(columnName);
            if (columnPosition == -1) {
                // Once the list class is known, a column not yet in the list is kept only if the
                // dictionary defines it for that class; otherwise the entry is skipped. A template
                // source, which has no usable class, defines its own columns.
                if (!sourceIsTemplate && (listClassInfo != null)) { // a new column must be defined in the list class
                    Dictionary dict = getDictionary();
                    if (dict != null) {
                        columnInfo = (ImmutablePropertyInfo)dict.getImmutablePropertyInfo(listClassInfo.getClassName(), columnName);
                    }
                    if (columnInfo == null) {
                        continue;
                    }
                }
                mLightweightListColumns.add(columnName);
                mLightweightListDefinitions.add(columnInfo);
                columnPosition = mLightweightListColumns.size() - 1;
            }

            int currentNumColumns = mLightweightListColumns.size();
            if (theRow == null) {
                int numColumns;
                if (mListValues.size() == 0) {
                    // The first row is sized from the source's entry count, because every entry
                    // may become a new column. Later rows are sized from the columns already
                    // known. A row that turns out too short is grown below.
                    numColumns = aSource.size();
                } else {
                    numColumns = currentNumColumns;
                }

                theRow = new String[numColumns];
            }
            if (theRow.length <= columnPosition) { // grow the row to make room for the column
                // Growth example: with 4 known columns and a 2-slot row, the new row holds 4 + 4/2
                // = 6 slots. The size is based on the column count, so it always exceeds the
                // column position that triggered the growth. Unused slots stay null.
                String[] newRow = new String[currentNumColumns + (currentNumColumns / 2)];
                System.arraycopy(theRow, 0, newRow, 0, theRow.length);
                theRow = newRow;
            }
            theRow[columnPosition] = columnValue;
        }

        // append the row only if at least one column was filled in
        if (theRow != null) {
            if (aUsePosition) {
                mListValues.add(aAtPosition, theRow);
            } else {
                mListValues.add(theRow);
            }
        }

        return (theRow != null);
    }

    /**
    * Get the position of the column in the list, or -1 if there is no such column.
    */
    int findColumnInList(String aColumnName) {
        int columnPosition = -1;
        if (mLightweightListColumns != null) {
            Iterator iterator = mLightweightListColumns.iterator();
            int pos = 0;
            while (iterator.hasNext()) {
                if (((String)iterator.next()).equals(aColumnName)) {
                    break;
                }
                pos++;
            }
            // pos equals the column count when no name matched, so -1 is returned.
            if (pos < mLightweightListColumns.size()) {
                columnPosition = pos;
            }
        }
        return columnPosition;
    }

    /**
    * Return a copy of the current lightweight column names
    */
    public List getColumnNames() {
        if ((checkMode() != 'L') || !isLightweight()) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getColumnNames()", "a Lightweight Page List");
        }
        expandStream();
        return (List)(mLightweightListColumns.clone());
    }

    /**
    * Return a copy of the current lightweight column infos
    */
    public List getColumnInfos() {
        if ((checkMode() != 'L') || !isLightweight()) {
            throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getColumnInfos()", "a Lightweight Page List");
        }
        expandStream();
        return (List)(mLightweightListDefinitions.clone());
    }

    /**
    * returns true if a value has been explicitly set after creation
    */
    public boolean hasValueBeenSet() {
        return mValueHasBeenSet;
    }

    /**
    * sets to indicate a value has been explicitly set, needed from classes in same package only
    *
    */
    void setValueWasSet() {
        mValueHasBeenSet = true;
    }

    protected Dictionary getDictionary() {
        ClipboardPageImpl parentPage = (ClipboardPageImpl) getParentPage();
        if (parentPage != null) {
            if (!parentPage.useDictionaryLookup()) {
                return null;
            }
        }

        return DictionaryImpl.getDictionary();
    }

    public String toString() {
        expandStream();
        String value = (String)getValue('s');
        // Non-string properties return "", but the string value is still read first, which may
        // trigger auto-chaining.
        if(!isString()) {
            return "";
        }
        return value;
    }

    public void add(String aGroupSubscript, Object aValue) {
        boolean markElementChanged = false;
        if (isIndistinctGroup()) {
            lookupDictionaryDefinition();
        }
        if (isIndistinctGroup() && !(aValue instanceof String) && !(aValue instanceof ClipboardPage) && !(aValue instanceof ClipboardProperty)) {
            setMode('O');
        }

        ClipboardPropertyBase newProp = (ClipboardPropertyBase)getPageValue().getProperty(aGroupSubscript); // this will automatically be dropped into the ClipboardPage.

        if (checkMode() == 'O') {
            newProp.setMode('J');
            newProp.setValue(aValue);
        } else if (aValue instanceof String) {
            // Adding a string to a page property ('S') turns it into a string group.
            if (isIndistinctGroup() || (checkMode() == 'S')) {
                setMode('g');
            }
            if (checkMode() == 'G') {
                newProp.setMode('S');
            } else {
                newProp.setMode('s');
            }
            newProp.setValue(aValue);
        } else if (aValue instanceof ClipboardPage) {
            if (isIndistinctGroup() || (checkMode() == 'S')) {
                setMode('G');
            }
            newProp.setMode('S');
            markElementChanged = true;
            newProp.setValue(aValue);
        } else if (aValue instanceof ClipboardProperty) {
            newProp = (ClipboardPropertyBase) aValue;
            getPageValue().put(aGroupSubscript, newProp);

            if (newProp.isPage()) {
                if (isIndistinctGroup() || (checkMode() == 'S')) {
                    setMode('G');
                }
            } else if (newProp.isString()) {
                if (isIndistinctGroup() || (checkMode() == 'S')) {
                    setMode('g');
                }
            } else if (newProp.checkMode() == 'J') {
                if (isIndistinctGroup() || (checkMode() == 'S')) {
                    setMode('O');
                }
            } else if (newProp.isUnknown()) {
                // a property of unknown mode takes the element mode of this group
                if (checkMode() == 'G') {
                    newProp.setMode('S');
                } else if (checkMode() == 'g') {
                    newProp.setMode('s');
                } else if (checkMode() == 'O') {
                    newProp.setMode('J');
                }
            } else {
                throw new WrongModeException(newProp.getName(), newProp.getModeName(), getClass().getName(), "add(String, Object)", "a String, Page, or Java Object");
            }

            // A group cannot hold a group.
            if (newProp.isGroup() && isGroup()) {  // groups cannot be nested
                throw new WrongModeException(newProp.getName(), newProp.getModeName(), getClass().getName(), "add(String, Object)", "a String, Page, or Java Object");
            }
        } else {
            throw new InvalidParameterException("aValue", getClass().getName(), "add(String, Object)",
                    "class \"" + aValue.getClass().getName() + "\" does not match mode \"" + getModeName() + "\" of property \"" + getReference() + "\"");
        }

        // The property is read back from the page rather than using newProp, because getProperty
        // may have created or replaced it.
        ClipboardPropertyBase placedProp = (ClipboardPropertyBase)getPageValue().get(aGroupSubscript);
        if (placedProp.isPage()) {
            placedProp.getPageValue().putString("pxSubscript", aGroupSubscript);
            placedProp.getPageValue().getClassName(); // trigger a dictionary lookup
        }

        if (markElementChanged) {
            placedProp.noteChangeToValue(true, null);
        }
        setAsInitialized();
        noteChangeToValue(true, null);
    }

    /**
    * Returns the string value without auto-chaining.
    */
    public String getRawStringValue() {
        return (String)getValue('s', true);
    }
}
