/*
 * Implements a clipboard page whose property values live in a ClipboardStorage addressed by name
 * or by the index that indexOf returns. Reads and writes resolve a plain name to an index once and
 * then work through the ...ByIndex helpers, which convert the stored object to a string, number,
 * boolean, date or decimal on demand. Names containing '.' or '(' are handed to
 * PropertyReferencePool instead. Embedded pages carry a ParentContainer that links them back to
 * their holder, and getReference, getParentPage and group handling all walk that link. Export
 * (copy, XML) first converts into a page created through PublicAPI. Messages, change tracking and
 * streaming return fixed empty results or throw UnsupportedOperationException.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import org.apache.commons.lang.StringUtils;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;

/**
 * Abstract because createNewPage decides which concrete page type embedded, list and group pages
 * get. Raw Map, Set and Collection types appear in the overridden page signatures, which is why
 * raw-type warnings are suppressed.
 */
@SuppressWarnings("rawtypes")
public abstract class DSMClipboardPage extends DSMClipboardPageAbstract {

    public static final String COPYRIGHT = "Copyright (c) 2013  Sample Vendor";
    public static final String VERSION = ModuleVersion
            .register("$Id: DSMClipboardPage.java 0 2019-10-10 14:59:39Z - $");
    /**
     * Shared zero that the decimal conversions return for a null or empty-string value.
     */
    static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * A name that still contains either character after one leading dot is removed is treated as a
     * reference path and resolved through PropertyReferencePool. For example, '.Address.City' and
     * 'Items(2)' are references, while '.Amount' is a plain name.
     */
    private static final char[] REFERENCE_CHARS = new char[] { '.', '(' };

    /**
     * Change list that records nothing. It always reports empty, gives the shared immutable empty
     * map for every scope, drops added changes and ignores restore calls, so this page exposes no
     * change tracking.
     */
    private static class EmptyChangedPropertyLists implements ChangedPropertyLists {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map get(int aScope) {
            return Collections.EMPTY_MAP;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map getForUpdate(int aScope) {
            return Collections.EMPTY_MAP;
        }

        @Override
        public void addChangedProperty(VariableChange aVarChange, int aScope) {
        }

        @Override
        public List<SerializableVariableChange> getSerializedForm() {
            // The serialised form is null rather than an empty list, so a caller that iterates it
            // must check for null first.
            return null;
        }

        @Override
        public void restoreSerializedForm(ClipboardPageAPI aTopLevelPage, IPRThread aThread, List<SerializableVariableChange> aVariableChangeList) {
        }
    }

    /**
     * Used for warnings when a value cannot be converted during copying, and for debug notices
     * from the date stubs.
     */
    private static final LogHelper oLog = new LogHelper(DSMClipboardPage.class);
    /**
     * Holds every property value of this page. It is not final because replace(ClipboardPage) can
     * swap in a duplicate of another DSM page's storage, and every method reads the current field.
     */
    private ClipboardStorage values;

    /**
     * May be null. getName maps null to the empty string, but getReference on a top-level page
     * returns the raw field.
     */
    private String pageName;
    private final DSMPropertyInfoProvider propertyInfoProvider;
    /**
     * Link to the holding page and property. It is ParentContainer.EMPTY for a detached page, is
     * replaced by updateParent when this page is stored elsewhere, and is reset by
     * removeParentPage when it is displaced. It must never be null, because getParentPage and
     * getParentProperty dereference it directly.
     */
    private ParentContainer parent;
    /**
     * True only after asGroup or when copied from a group page. A group page looks up property
     * info through its parent's property, is skipped by ParentContainer.getParentPage, and shows
     * its entries in parentheses in references.
     */
    private boolean group;

    /**
     * Strips exactly one leading dot so '.Name' and 'Name' reach the same slot. 'Name' and the
     * empty string come back unchanged, and '..X' becomes '.X'.
     */
    private static String noDot(final String key) {
        String noDotRef = key;
        if (!noDotRef.isEmpty() && noDotRef.charAt(0) == '.') {
            noDotRef = noDotRef.substring(1);
        }
        return noDotRef;
    }

    /**
     * @param className the class of this page
     * @param pageName the name of the page (clipboard reference)
     */
    @Deprecated
    public DSMClipboardPage(String className, String pageName) {
        this(className, pageName, DSMPegaAPI.getCurrentPropertyInfoProvider());
    }

    /**
     * The storage must exist before pxObjClass is written, because putString resolves the name
     * through values.indexOf.
     */
    DSMClipboardPage(String className, String pageName, DSMPropertyInfoProvider propertyInfoProvider) {
        this.pageName = pageName;

        this.values = DSMClipboardArray.forClass(className);
        this.propertyInfoProvider = propertyInfoProvider;
        // Starts detached; getReference then returns pageName.
        parent = ParentContainer.EMPTY;
        // The class is kept as an ordinary stored property, so getClassName reads it back from
        // storage and keySet and size count it.
        putString("pxObjClass", className);
    }

    /**
     * The new page gets the storage object returned by values.duplicate() rather than the source's
     * own storage object, together with the source's name, provider, parent link and group flag.
     */
    protected DSMClipboardPage(DSMClipboardPage dsmPage) {
        this(dsmPage, dsmPage.values.duplicate());
    }

    /**
     * The name is read through getName, so a null source name becomes the empty string on the new
     * page. The parent link object is shared with the source.
     */
    protected DSMClipboardPage(DSMClipboardPage dsmPage, ClipboardStorage storage) {
        this.pageName = dsmPage.getName();
        this.values = storage;
        this.propertyInfoProvider = dsmPage.propertyInfoProvider;
        this.parent = dsmPage.parent;
        this.group = dsmPage.group;
    }

    /**
     * Factory for pages created on demand by getPageByIndex, getIndexedPageByIndex,
     * getSubscriptedPageByIndex and getPageGroupByIndex. propertyName arrives in the caller's
     * form: the bare name, '.Items(3)' for a list entry, or '.Accounts(Main)' for a subscript.
     */
    protected abstract DSMClipboardPage createNewPage(String className, String pageName, String propertyName, DSMPropertyInfoProvider propertyInfoProvider);

    @SuppressWarnings("deprecation")
    protected DSMClipboardInternal createNewProperty(String key, int index) {
        return new DSMClipboardInternal(key, index, this);
    }

    DSMPropertyInfoProvider getPropertyInfoProvider() {
        return propertyInfoProvider;
    }

    public Set<String> getPossiblePropertyNames() {
        // Every name the storage knows, including names whose value is null; keySet filters those
        // out.
        return values.getNames();
    }

    @SuppressWarnings("deprecation")
    @Override
    public ClipboardProperty getIfPresent(String key) {
        // A null or empty key means absent here, whereas getProperty rejects a blank name with an
        // exception.
        if (key == null || key.length() == 0) {
            return null;
        }
        if (isReference(key)) {
            final PropertyReference.I reference = PropertyReferencePool.get(key);
            return reference.getIfPresent(this);
        }
        // A slot whose value was cleared reads as absent, even though its name is still known to
        // the storage.
        key = noDot(key);
        int index = values.indexOf(key);
        return values.isNullByIndex(index) ? null : createNewProperty(key, index);
    }

    /**
     * Passes the name to storage exactly as given, with no dot stripping and no reference
     * resolution. A reference path therefore reads whatever the storage holds under that literal
     * string.
     */
    private Object getObjectIfPresent(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        return values.getByName(key);
    }

    @Override
    public ClipboardProperty getIfPresent(String key, boolean aAvoidAutoChain) {
        return getIfPresent(key);
    }

    @Override
    public ClipboardProperty getIfPresent(String key, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
        return getIfPresent(key);
    }

    @Override
    public Object get(Object key) {
        // Map-style access requires a String key and returns a property view rather than the raw
        // stored value.
        if (!(key instanceof String)) {
            throw new InvalidParameterException("key", getClass().getName(), "get(Object)",
                    "must be a String.  page: " + getReference());

        }
        return getProperty((String) key);
    }

    @Override
    public ClipboardProperty getProperty(String key) {
        // A plain name always yields a view, even for an empty slot, so reads through it see the
        // converters' defaults ('' or zero). A reference path is resolved by the pool, and the
        // result is cast to DSMClipboardProperty.
        if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Property name cannot be blank");
        }
        if (isReference(key)) {
            PropertyReference.I ref = PropertyReferencePool.get(key);
            return (DSMClipboardProperty) ref.get(this);
        }
        return createNewProperty(key, values.indexOf(key));
    }

    private boolean isReference(String key) {
        // Runs after noDot, so a lone leading dot does not make a name a reference.
        return StringUtils.containsAny(noDot(key), REFERENCE_CHARS);
    }

    protected DSMClipboardProperty resolveReference(String key) {
        return null;
    }

    protected DSMClipboardProperty resolveReferenceIfPresent(String key) {
        return null;
    }

    public ClipboardProperty getProperty(String aReference, boolean ignoreDeclaratives) {
        return getProperty(aReference);
    }

    @Override
    public Object remove(Object aReference) { return values.removeByName((String) aReference); }

    @Override
    public boolean replace(ClipboardPage page) {
        if (page instanceof DSMClipboardPage) {
            DSMClipboardPage ourClipboardPage = (DSMClipboardPage) page;
            values = ourClipboardPage.values.duplicate();
            return true;
        } else {
            // Problems expected when converting properties from one clipboard implementation to another
            // Embed pages are *not* copied and possibly system properties too.
            values.clear();
            // adds all properties, needs at least an empty storage (doesn't matter which one)

            final Set<?> keySet = page.keySet();
            for (Object o : keySet) {
                String key = (String) o;
                final ClipboardProperty property = page.getProperty(key);
                // The index is looked up before the mode check, so each source name gets a slot
                // even when its value is skipped.
                int index = values.indexOf(key);
                // only single values are copied
                switch (property.getMode()) {
                    case '?':
                    case 's':
                        break;
                    default:
                        continue;
                }
                if (property.isEmpty()) {
                    continue;   // is already null because of values.clear()
                }
                // copy single
                try {
                    // The value is read through the typed accessor that matches the source type
                    // code, so an 'R' property is stored as a BigDecimal, an 'S' as a Boolean, and
                    // 'D' or 'M' as a Date. Unlisted type codes are stored as their string value.
                    switch (property.getType()) {
                        case 'M' : // MILLISECONDS
                        case 'D' :  // DATE
                            setValueByIndex(index, property.toDate());
                            break;
                        case 'E':   //  DOUBLE
                            setValueByIndex(index, property.toDouble());
                            break;
                        case 'R':   //  DECIMAL
                            setValueByIndex(index, property.toBigDecimal());
                            break;
                        case 'N':   //  INTEGER
                            setValueByIndex(index, property.toInteger());
                            break;
                        case 'S':   //  BOOLEAN
                            setValueByIndex(index, property.toBoolean());
                            break;
                        default:
                            setValueByIndex(index, property.getStringValue());
                    }
                } catch (final InvalidValueException e) {
                    oLog.warn(String.format("Can't convert property %s to DSMClipboardProperty. Property is of type %s, but the value was \"%s\"", key, property.getTypeName(), property.getStringValue()));
                }
            }
            return true;
        }
    }

    public ClipboardPage convertToNormalPage(PublicAPI aPublicAPI) {
        // The new page gets this page's class and name, and conversion does not validate names
        // against the dictionary.
        ClipboardPage newPage = aPublicAPI.createPage(getClassName(), this.getName());
        return convertToNormalPage(aPublicAPI, newPage);
    }

    public ClipboardPage convertToNormalPage(PublicAPI aPublicAPI, ClipboardPage newPage) {
        return convertToNormalPage(aPublicAPI, newPage, false);
    }

    public ClipboardPage convertToNormalPage(PublicAPI aPublicAPI, ClipboardPage newPage, boolean validateProperty) {
        String targetClassName = newPage.getString("pxObjClass");
        if((targetClassName == null) || (targetClassName.equals("")) || (targetClassName.equals("@baseclass"))) {
            validateProperty = false;
        }
        for (String key : values.getNames()) {
            if (key.equals("pxObjClass")) {
                continue;
            }
            if(!validateProperty || aPublicAPI.getDictionary().validateReference(targetClassName, key)) {
                int index = values.indexOf(key);
                if (values.isNullByIndex(index)) {
                    continue;
                }
                // Source and target names are the same, so 'Amount' here becomes 'Amount' on
                // newPage.
                convertToNormalPropertyByIndex(key, index, aPublicAPI, newPage, key);
            }
        }
        return newPage;
    }

    public ClipboardProperty convertToNormalProperty(PublicAPI aPublicAPI, String reference, ClipboardPage stepPage, String referenceToCopy) {
        // Only a leading dot is stripped; a dotted path such as 'A.B' is looked up as one literal
        // storage name.
        reference = noDot(reference);
        int index = values.indexOf(reference);
        return convertToNormalPropertyByIndex(reference, index, aPublicAPI, stepPage, referenceToCopy);
    }

    @Override
    public ClipboardPage copy() {
        // The copy is a conversion into a page from the current thread's PublicAPI, so the result
        // is not a DSMClipboardPage and follows the conversion rules above.
        return convertToNormalPage(ThreadContainer.get().getPublicAPI());
    }

    @Override
    public ClipboardPage clone() {
        // Cloning is not supported; use copy or the copy constructor.
        throw new UnsupportedOperationException();
    }

    @Override
    public BigDecimal getBigDecimal(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).toBigDecimal();
        }
        return toBigDecimalByIndex(reference, values.indexOf(reference));
    }

    @Override
    public BigDecimal getBigDecimal(PegaAPI aPegaAPI, String reference) {
        return getBigDecimal(reference);
    }

    @Override
    public boolean getBoolean(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).toBoolean();
        }
        return toBooleanByIndex(reference, values.indexOf(reference));
    }

    @Override
    public boolean getBoolean(PegaAPI aPegaAPI, String reference) {
        return getBoolean(reference);
    }

    @Override
    public String getClassName() {
        return getString("pxObjClass");
    }

    @Override
    public Date getDate(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).toDate();
        }
        return toDateByIndex(reference, values.indexOf(reference));
    }

    @Override
    public Date getDate(PegaAPI aPegaAPI, String reference) { return getDate(reference); }

    @Override
    public double getDouble(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).toDouble();
        }
        return toDoubleByIndex(reference, values.indexOf(reference));
    }

    @Override
    public double getDouble(PegaAPI aPegaAPI, String reference) {
        return getDouble(reference);
    }

    @Override
    public int getInteger(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).toInteger();
        }
        return toIntegerByIndex(reference, values.indexOf(reference));
    }

    @Override
    public int getInteger(PegaAPI aPegaAPI, String reference) {
        return getInteger(reference);
    }

    @Override
    public String getName() { return (pageName == null) ? "" : pageName; }

    @Override
    public Object getObject(String reference) {
        return getObjectByIndex(values.indexOf(reference));
    }

    @Override
    public ClipboardPage getPage(String reference) {
        return getProperty(reference).getPageValue();
    }

    @Override
    public ClipboardProperty getProperty(PegaAPI aPegaAPI, String reference) {
        return getProperty(reference);
    }

    @Override
    public String getReference() {
        if (parent == null || parent == ParentContainer.EMPTY) {
            return pageName;
        }
        return parent.getReference();
    }

    @Override
    public String getEntryHandle(String reference) {
        // Absent properties yield the empty string rather than null.
        final ClipboardProperty property = getIfPresent(reference);
        return (property == null) ? "" : property.getEntryHandle();
    }

    @Override
    public String getString(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            return ref.get(this).getStringValue();
        }
        return getStringByIndex(values.indexOf(reference));
    }

    @Override
    public String getString(PegaAPI aPegaAPI, String reference) {
        return getString(reference);
    }

    @Override
    public String getStringIfPresent(String reference) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            ClipboardProperty property = ref.getIfPresent(this);
            return (property != null) ? property.getStringValue() : null;
        }
        Object value = getObjectIfPresent(reference);
        return value == null ? null : convertToString(value);
    }

    @Override
    public boolean isEmbedded() {
        ClipboardPage parent = getParentPage();
        if (parent != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean isEmpty(String aReference) {
        return getObjectIfPresent(aReference) == null;
    }

    @Override
    public void prune() {
    }

    @Override
    public Set keySet() {
        Set<String> keyset = new HashSet<>();
        for (String key : values.getNames()) {
            if (getObjectIfPresent(key) != null) {
                keyset.add(key);
            }
        }
        return keyset;
    }

    @Override
    public Set entrySet() {
        ClipboardStorage allValues = values;
        Set<Map.Entry> entries = new HashSet<>();
        for (String key : allValues.getNames()) {
            ClipboardProperty property = getIfPresent(key);
            if (property != null) {
                entries.add(new DefaultMapEntry(key, property.getObjectValue()));
            }
        }
        return entries;
    }

    @Override
    public boolean containsKey(Object aName) {
        return getObjectIfPresent((String) aName) != null;
    }

    @Override
    public boolean containsValue(Object aProperty) {
        if (!(aProperty instanceof ClipboardProperty)) {
            throw new InvalidParameterException("aProperty", getClass().getName(),
                    "containsValue(Object)", "must be a ClipboardProperty.  page: " + getReference());
        }

        if (aProperty instanceof DSMClipboardInternal) {
            DSMClipboardInternal property = (DSMClipboardInternal) aProperty;
            return this == property.getParentPage();
        }

        throw new UnsupportedOperationException("aProperty passed to " + getClass().getName() + ".containsValue(Object)"
                + " must be a DSMClipboardProperty, but was " + aProperty.getClass().getName());
    }

    @Override
    public void put(ClipboardProperty property) {
        int index = values.indexOf(property.getName());
        setPropertyValueByIndex(index, property);
    }

    @Override
    public void putObject(String reference, Object aObject) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            ref.get(this).setValue(aObject);
        } else {
            int index = values.indexOf(reference);
            if (aObject instanceof DSMClipboardPage) {
                setPageValueByIndex(index, (DSMClipboardPage) aObject, reference);
            } else {
                setValueByIndex(index, aObject);
            }
        }
    }

    @Override
    public void putPage(String reference, ClipboardPage aPage) {
        if (aPage instanceof DSMClipboardPage) {
            if (isReference(reference)) {
                PropertyReference.I ref = PropertyReferencePool.get(reference);
                ref.get(this).setValue(aPage);
            } else {
                int index = values.indexOf(reference);
                setPageValueByIndex(index, (DSMClipboardPage) aPage, reference);
            }
        } else {
            throw new IllegalArgumentException("Can set only DSM clipboard pages");
        }
    }

    @Override
    public void putString(String reference, String aValue) {
        if (isReference(reference)) {
            PropertyReference.I ref = PropertyReferencePool.get(reference);
            ref.get(this).setValue(aValue);
        } else {
            int index = values.indexOf(reference);
            setValueByIndex(index, aValue);
        }
    }

    @Override
    public boolean replace(final ClipboardPage page, final boolean tracking) {
        return replace(page);
    }

    @Override
    public int size() {
        return keySet().size();
    }

    @Override
    public int size(String aReference) {
        return getSizeByIndex(values.indexOf(aReference));
    }

    // ------------------------------------------------------
    // OBJECT METHODS
    // ------------------------------------------------------
    @Override
    public String toString() {
        // Shows the storage's own text, not the page name or reference.
        return values.toString();
    }

    // -----------------------------------------
    // ClipboardPageAPI
    @Override
    public BigDecimal getBigDecimal(String theReference, boolean aAvoidAutoChain) {
        return getBigDecimal(theReference);
    }

    @Override
    public BigDecimal getBigDecimal(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getBigDecimal(theReference);
    }

    @Override
    public boolean getBoolean(String theReference, boolean aAvoidAutoChain) {
        return getBoolean(theReference);
    }

    @Override
    public boolean getBoolean(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getBoolean(theReference);
    }

    @Override
    public Date getDate(String theReference, boolean aAvoidAutoChain) {
        return getDate(theReference);
    }

    @Override
    public Date getDate(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getDate(theReference);
    }

    @Override
    public double getDouble(String theReference, boolean aAvoidAutoChain) {
        return getDouble(theReference);
    }

    @Override
    public double getDouble(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getDouble(theReference);
    }

    @Override
    public int getInteger(String theReference, boolean aAvoidAutoChain) {
        return getInteger(theReference);
    }

    @Override
    public int getInteger(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getInteger(theReference);
    }

    @Override
    public String getString(String theReference, boolean aAvoidAutoChain) {
        return getString(theReference);
    }

    @Override
    public String getString(PegaAPI aPegaApiInstance, String theReference, boolean aAvoidAutoChain) {
        return getString(theReference);
    }

    @Override
    public String getStringIfPresent(String theReference, boolean aAvoidAutoChain) {
        return getStringIfPresent(theReference);
    }

    @Override
    public void clearValue(String aReference) {
        values.removeByName(aReference);
    }

    @Override
    public int getMessageCountAll() {
        return 0;
    }

    @Override
    public String getMessages(String aReference) {
        return "";
    }

    @Override
    public String getMessagesAll() {
        return "";
    }

    public String getMessagesAll(ClipboardPage aTopPage) {
        return "";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<?, ?> getMessagesMap() {
        return Collections.EMPTY_MAP;
    }

    @Override
    public Map<?, ?> getMessagesMap(boolean aSeparatePageMessages) {
        return getMessagesMap();
    }

    @Override
    public Map<?, ?> getMessagesMapByEntryHandle() {
        return getMessagesMap();
    }

    @Override
    public String getMessagesObject() {
        return "";
    }

    @Override
    public boolean addMessage(String aMsgDescr) {
        return false;
    }

    @Override
    public boolean addMessages(ClipboardPage aSourcePage) {
        return false;
    }

    @Override
    public boolean addMessage(String aMsgDescr, String aReference) {
        return false;
    }

    @Override
    public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
        return false;
    }

    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addLocalizedMessage(String aKey, String aFieldName) {
        return false;
    }

    @Override
    public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
        return false;
    }

    public ClipboardPage convertToVirtualPage(PublicAPI aPublicAPI, ClipboardPage newPage) {
        // Unlike convertToNormalPage, this never validates names against the dictionary, and it
        // writes each converted property back with newPage.put. pxObjClass and null slots are
        // skipped.
        for (String key : values.getNames()) {
            if (key.equals("pxObjClass")) {
                continue;
            }
            // Names from storage are normalised so a stored '.X' is read from slot 'X'.
            key = noDot(key);
            int index = values.indexOf(key);
            if (values.isNullByIndex(index)) {
                continue;
            }
            ClipboardProperty property = convertToVirtualPropertyByIndex(key, index, aPublicAPI, newPage, key);
            newPage.put(key, property);
        }
        return newPage;
    }

    public ClipboardProperty convertToVirtualProperty(PublicAPI aPublicAPI, String reference, ClipboardPage stepPage,
            String referenceToCopy) {
        reference = noDot(reference);
        int index = values.indexOf(reference);
        return convertToVirtualPropertyByIndex(reference, index, aPublicAPI, stepPage, referenceToCopy);
    }

    @Override
    public void putAll(final Map aSource) {
        if (aSource instanceof DSMClipboardPage) {
            final DSMClipboardPage dsmSource = (DSMClipboardPage) aSource;
            for (Object each : dsmSource.values()) {
                final ClipboardProperty property = (ClipboardProperty) each;
                if (property.isScalar()) {
                    put(property);
                } else {
                    // current DSM implementation supports only scalars
                    throw new UnsupportedOperationException(String.format(
                            "Non-scalar properties. Actual: key=%s, type=%s, value=%s", property.getName(), property.getModeName(), property.getObjectValue()));
                }
            }
        } else { // fallback for foreign implementation
            final Iterator it = aSource.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry next = (Map.Entry) it.next();
                putObject((String) next.getKey(), next.getValue());
            }
        }
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DSMClipboardPage other = (DSMClipboardPage) obj;
        return values.equals(other.values);
    }

    @Override
    public String getXML() {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML();
    }

    @Override
    public String getXML(byte aXMLOption) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML(aXMLOption);
    }

    @Override
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties) {
        // The cast is needed because this getXML overload is declared on ClipboardPageAPI, not on
        // ClipboardPage.
        return ((ClipboardPageAPI) convertToNormalPage(ThreadContainer.get().getPublicAPI())).getXML(aXMLOption,
                aSortProperties, aSerializeJavaProperties);
    }

    @Override
    public String getXML(byte aXMLOption, boolean aForDisplay) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML(aXMLOption, aForDisplay);
    }

    @Override
    public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties,
            boolean aProcessRuleMessages) {
        return ((ClipboardPageAPI) convertToNormalPage(ThreadContainer.get().getPublicAPI())).getXML(aXMLOption,
                aSortProperties, aSerializeJavaProperties, aProcessRuleMessages);
    }

    @Override
    public String getXML(String aReference) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML(aReference);
    }

    @Override
    public boolean hasMessages() {
        return false;
    }

    @Override
    public boolean hasMessages(String aReference) {
        return false;
    }

    @Override
    public ChangedPropertyLists getChangeLists() {
        // Returns a new empty list on each call, so nothing added to it is kept.
        return new EmptyChangedPropertyLists();
    }

    public boolean isSpecialJavaPage() {
        return false;
    }

    public Date getDBOpenTime() {
        // At debug level this logs an exception object for its stack trace and returns null;
        // nothing is thrown.
        if (oLog.isDebugEnabled()) {
            oLog.debug(new UnsupportedOperationException("getDBOpenTime() is not implemented, returning NULL"));
        }

        return null;
    }

    public void setDBOpenTime(Date mDBOpenTime) {
        // The given time is discarded; getDBOpenTime still returns null.
        if (oLog.isDebugEnabled()) {
            oLog.debug(new UnsupportedOperationException("getDBOpenTime() is not implemented, do nothing"));
        }

        return;
    }

    @Override
    public PageDirectory getDirectory() {
        return null;
    }

    public boolean isShortcut() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isJavaPage() {
        return false;
    }

    public boolean isGroup() {
        // isGroup and isPageGroup both report the flag set by asGroup.
        return group;
    }

    @Override
    public boolean isPageGroup() {
        return group;
    }

    public boolean isStringGroup() {
        // String groups are not supported at this level.
        throw new UnsupportedOperationException();
    }

    public boolean isThisAnAsyncLoadedDeclarePage() {
        return false;
    }

    public boolean isGatewayPage() {
        return false;
    }

    @Override
    public boolean isLoadOnly() {
        return false;
    }

    @Override
    public char getMode(String aReference) {
        aReference = noDot(aReference);
        return getMode(getPropertyInfo(aReference));
    }

    private char getMode(PropertyInfoAPI.I propertyInfo) {
        if (propertyInfo != null) {
            return propertyInfo.getMode();
        }
        return '?';
    }

    @Override
    public char getType(String aReference) {
        aReference = noDot(aReference);
        PropertyInfoAPI.I propertyInfo = getPropertyInfo(aReference);
        switch(getMode(propertyInfo)) {
            case 'G':
            case 'L':
            case 'S':
                return '*';
            default:
        }
        if (propertyInfo != null) {
            return propertyInfo.getType();
        } else {
            return '?';
        }
    }

    @Override
    public boolean removeFromClipboard() {
        return true;
    }

    public boolean removeFromClipboard(boolean aRemoveFromClipboard) {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection values() {
        ArrayList<ClipboardProperty> list = new ArrayList<ClipboardProperty>();
        for (String key : values.getNames()) {
            ClipboardProperty prop = getIfPresent(key);
            if (prop != null) {
                list.add(prop);
            }
        }
        return list;
    }

    public boolean isVirtualPage() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public Collection values(boolean aAvoidExpand) {
        return values();
    }

    public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage) {
        return values();
    }

    /**
     * Page change indicators are not supported; every form throws.
     */
    public IClipboardPageChangeIndicator getPageChangeIndicator(String aID) {
        throw new UnsupportedOperationException();
    }

    public IClipboardPageChangeIndicator getPageChangeIndicator() {
        throw new UnsupportedOperationException();
    }

    public IClipboardPageChangeIndicator attachPageChangeIndicator() {
        throw new UnsupportedOperationException();
    }

    public boolean extendsEmbedJavaClass() {
        return false;
    }

    /**
     * Unlike copy(), this flagged form throws instead of converting.
     */
    public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking, ClipboardObject aProspectiveParent) {
        throw new UnsupportedOperationException();
    }

    public ClipboardProperty getProperty(boolean aIsAtomic, String aReference) {
        return getProperty(aReference);
    }

    public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference) {
        return getIfPresent(aReference);
    }

    public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain,
            boolean aAvoidJavaPropLookup) {
        return getIfPresent(aReference);
    }

    /**
     * Stream serialisation is not supported, and isSerializableByDirectStream reports false to
     * match.
     */
    public byte[] getStreamForm(PageEncodeParameters aParameterObject) throws InvalidStreamError {
        throw new UnsupportedOperationException();
    }

    public boolean isSerializableByDirectStream() {
        return false;
    }

    public StorageStream getPropertyStream() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read-only mode cannot be switched on: the result is false and isReadOnly stays false.
     */
    public boolean setIsReadOnly(boolean aValue, Set<String> exceptedProperties) {
        return false;
    }

    public boolean isInDeclarativeLoadFlag() {
        return false;
    }

    /**
     * The blank-forcing flag is ignored; this behaves exactly like putString.
     */
    public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
        putString(aReference, aValue);
    }

    /**
     * Load times are not stored: the setter drops the value and the getter returns 0.
     */
    public void setDeclarePageLoadTime(long mLoadDateTime) {
    }

    public long getDeclarePageLoadTime() {
        return 0;
    }

    public void setTenantId(String tenantId) {
    }

    public ClipboardPage getCachedTopLevelPage() {
        return null;
    }

    public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
    }

    public boolean hasMessages(boolean aConsiderPropMessages) {
        return false;
    }

    public void considerVLCopyAlert(ClipboardProperty aTargetPage, ClipboardObject aProspectiveParentIfTargetPageParentLess) {
    }

    /**
     * Reports 0 regardless of contents; use size for the number of present values.
     */
    public int expandedSize() {
        return 0;
    }

    public String getString(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain) {
        return getString(aReference);
    }

    public void clearChangeLists() {
    }

    @Override
    public String getStringIndirect(String ref) {
        return getString(ref);
    }

    @Override
    public void convertISODateTimeToPegaInternalFormat() {
        for(String key:values.getNames()) {
            ClipboardProperty property = getIfPresent(key);
            // nulls and dates are meaningless
            if (property == null || property.getObjectValue() instanceof Date) {
                continue;
            }
            switch(property.getMode()) {
                case 'G':
                case 'L':
                    Iterator it = property.iterator();
                    while (it.hasNext()) {
                        final ClipboardPage page = ((ClipboardProperty) it.next()).getPageValue();
                        if (page instanceof PegaClipboardPage) {
                            ((PegaClipboardPage)page).convertISODateTimeToPegaInternalFormat();
                        }
                    }
                    break;
                case 'S':
                    final ClipboardPage pageValue = property.getPageValue();
                    if (pageValue instanceof PegaClipboardPage) {
                        ((PegaClipboardPage)pageValue).convertISODateTimeToPegaInternalFormat();
                    }
                    break;
                case 's':
                    switch (property.getType()) {
                        case 'D':
                        case 'M':
                            // Reading through toDate and writing back replaces a date string with
                            // the parsed Date object.
                            property.setValue(property.toDate());
                            break;
                        default:
                            break;
                    }
                    break;
                default:
            }
        }
    }

    static int convertToInteger(Object value) {
        if (isNullOrEmptyString(value)) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String string = (String) value;
            return (int) Double.parseDouble(string);
        }
        if (value instanceof BigDecimal) {
            final BigDecimal decimal = (BigDecimal) value;
            return decimal.intValue();
        }
        if (value instanceof Boolean) {
            final Boolean bool = (Boolean) value;
            return bool ? 1 : 0;
        }
        if (value instanceof Date) {
            return (int) PRDateFormat.toDoubleAsDate((Date) value);
        }
        throw new NumberFormatException("Cannot cast to integer the value " + value);
    }

    /**
     * Null and '' give false. Numbers are tested after intValue, so 0.7 gives false and 2 gives
     * true. Strings go through interpretBoolean. Any other type throws NumberFormatException,
     * which toBooleanByIndex does not wrap.
     */
    static boolean convertToBoolean(Object value) {
        if (isNullOrEmptyString(value)) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean((String) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue() != 0;
        }
        throw new NumberFormatException("Cannot cast to boolean the value " + value);
    }

    /**
     * Null gives ''. A Date uses the internal date-time format, so stored dates read back as
     * strings in that form. Everything else uses its own toString.
     */
    static String convertToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return PRDateFormat.formatInternalDateTime((Date) value);
        }
        return value.toString();
    }

    /**
     * Numbers are read as days since the epoch: 1.5 becomes 1.5 × 86,400,000 = 129,600,000 ms
     * after the epoch. Strings are parsed by PRDateFormat.parseAsDateTime. Any other type throws
     * InvalidValueException, not NumberFormatException, and toDateByIndex catches exactly that
     * type.
     */
    static Date convertToDate(Object value) {
        long MILLISECONDS_PER_DAY = 86400000;
        if (isNullOrEmptyString(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            final Date dateValue = PRDateFormat.parseAsDateTime(null, null, null, (String) value);
            return dateValue;
        }
        if (value instanceof Number) {
            final Number number = (Number) value;
            // DATE (Pega) converted to Date in milliseconds from epoch
            return new Date((long)(number.doubleValue() * MILLISECONDS_PER_DAY));
        }
        throw new InvalidValueException("Cannot cast to date the value " + value);
    }

    @Deprecated
    static BigDecimal convertToBigDecimal(Object value, char originalType) {
        if (isNullOrEmptyString(value)) {
            return ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            switch(originalType) {
                case 'D':
                case 'M':
                    return new BigDecimal(PRDateFormat.toDoubleAsDate(convertToDate(value)));
                default:
                    return new BigDecimal((String) value);
            }
        }
        if (value instanceof Boolean) {
            final Boolean bool = (Boolean) value;
            return new BigDecimal(bool ? 1 : 0);
        }
        if (value instanceof Date) {
            return new BigDecimal(PRDateFormat.toDoubleAsDate((Date) value));
        }
        throw new NumberFormatException("Cannot cast to big decimal the value " + value);
    }

    /**
     * An empty slot reads as '', which is also what convertToString would return for null.
     */
    String getStringByIndex(int index) {
        Object value = values.getByIndex(index);
        return value == null ? "" : convertToString(value);
    }

    @SuppressWarnings("unchecked")
    List getListByIndex(int index) {
        List<Object> list = (List<Object>) values.getByIndex(index);
        if (list == null) {
            list = new ArrayList<>();
            values.putByIndex(index, list);
        }
        return list;
    }

    /**
     * Called once, when getPageGroupByIndex creates a group page.
     */
    void asGroup() {
        group = true;
    }

    /**
     * Creates the group page on first access: it has no class, is flagged as a group, and is
     * stored in the slot with its parent link set to this page. Later calls return the stored
     * page. A non-page value in the slot makes the cast throw.
     */
    ClipboardPage getPageGroupByIndex(String propertyName, int index) {
        DSMClipboardPage page = (DSMClipboardPage) values.getByIndex(index);
        if (page == null) {
            // create group
            page = createNewPage("", "", propertyName, propertyInfoProvider);
            ((DSMClipboardPageInternal) page).asGroup();
            // Removing pxObjClass leaves only subscript entries, so the group's keySet and size
            // count subscripts alone.
            page.remove("pxObjClass");
            setPageValueByIndex(index, page, propertyName);
        }
        return page;
    }

    final Object getObjectByIndex(int index) {
        return values.getByIndex(index);
    }

    ClipboardPage getPageByIndex(String propName, int index) {
        ClipboardPage page = (ClipboardPage) values.getByIndex(index);
        if (page == null) {
            final PropertyInfoAPI.I info = getPropertyInfo(propName);
            if (info != null && info.isModeGroup()) {
                return getPageGroupByIndex(propName, index);
            }
            final DSMClipboardPage newPage = createNewPage(resolveEmbeddedClassName(propName), "", propName, getPropertyInfoProvider());
            return setPageValueByIndex(index, newPage, propName);
        } else {
            return page;
        }
    }

    /**
     * pageIndex is one-based. -1 or size + 1 appends. For example, with a list of 2 entries,
     * pageIndex 3 creates '.Items(3)' at list position 2. An existing index returns its page, and
     * a null entry is filled. Any other index, such as 0 or 5, makes list.get throw
     * IndexOutOfBoundsException.
     */
    ClipboardPage getIndexedPageByIndex(String propName, int index, int pageIndex) {
        List list = getListByIndex(index);
        int size = list.size();
        // add new page also if size = 0
        if (pageIndex == -1 || pageIndex == size + 1) {
            // create new page, append to list
            final DSMClipboardPage page = createNewPage(resolveEmbeddedClassName(propName), "", "." + propName + "(" + (size + 1) + ")", getPropertyInfoProvider());
            // The list index is set on the parent link before adding, so the new page's reference
            // becomes, for example, 'Cart.Items(3)'.
            page.updateParent(this, propName, size + 1);
            list.add(size, page);
            return page;
        } else {
            Object value = list.get(pageIndex - 1);
            if (value == null) {
                // create new page, set to list
                final DSMClipboardPage page = createNewPage(resolveEmbeddedClassName(propName), "", "." + propName + "(" + pageIndex + ")", getPropertyInfoProvider());
                page.updateParent(this, propName, pageIndex);
                list.set(pageIndex - 1, page);
                return page;
            } else {
                return (ClipboardPage) value;
            }
        }
    }

    /**
     * Looks the subscript up in the group page when one exists. If there is no group or no page,
     * it creates a new page and stores it under the subscript, creating the group first if needed.
     */
    ClipboardPage getSubscriptedPageByIndex(String propName, int index, String subscript) {
        final ClipboardPage group = (ClipboardPage) values.getByIndex(index);
        ClipboardPage page = null;
        if (group != null) {
            page = group.getPage(subscript);
        }
        if (page == null) {
            // create new page, set subscript in the map
            page = createNewPage(resolveEmbeddedClassName(propName), "", "." + propName + "(" + subscript + ")", getPropertyInfoProvider());
            // The page is stored through the group's putObject, so its parent is the group and its
            // reference is the group's reference plus the subscript, e.g. 'Cart.Accounts' +
            // '(Main)'.
            getPageGroupByIndex(propName, index).putObject(subscript, page);
        }
        return page;
    }

    /**
     * A raw write with no parent-link handling; page values must go through setPageValueByIndex.
     */
    void setValueByIndex(int index, Object value) {
        values.putByIndex(index, value);
    }

    /**
     * Detaches the page that was in the slot before storing the new one, so a displaced page no
     * longer reports this page as its parent. The new page's link is overwritten rather than
     * merged, so a page stored in two places reports only the last holder.
     */
    DSMClipboardPage setPageValueByIndex(int index, DSMClipboardPage value, String propertyName) {
        final Object oldValue = values.getByIndex(index);
        if (oldValue instanceof DSMClipboardPage) {
            ((DSMClipboardPage)oldValue).removeParentPage();
        }
        values.putByIndex(index, value);
        value.updateParent(this, propertyName);
        return value;
    }

    void setPropertyValueByIndex(int index, ClipboardProperty property) {
        // Only DSM property views are accepted; null is reported as 'null' in the exception
        // message.
        if (!(property instanceof DSMClipboardInternal)) {
            throw new UnsupportedOperationException(
                    String.format("Expected type of %s, but was %s.", DSMClipboardInternal.class.getSimpleName(),
                            property == null ? "null" : property.getClass().getSimpleName()));
        }

        final DSMClipboardInternal dsmProp = (DSMClipboardInternal) property;
        final Object value = dsmProp.getObjectValue();
        if (value instanceof DSMClipboardPage) {
            setPageValueByIndex(index, (DSMClipboardPage) value, property.getName());
        } else {
            setValueByIndex(index, value);
        }
    }

    /**
     * Collections report their element count, pages their count of non-null values, and null
     * reports 0. Any other value reports the length of its text, so Integer 12345 gives 5.
     */
    int getSizeByIndex(int index) {
        final Object value = values.getByIndex(index);
        if (value instanceof Collection) {
            return ((Collection) value).size();
        }
        if (value instanceof ClipboardPage) {
            return ((ClipboardPage) value).size();
        }
        return value == null ? 0 : value.toString().length();
    }

    /**
     * A string is parsed as a date only when the dictionary type of propName is 'D' or 'M'. The
     * parsed Date then replaces the string in storage, so later reads skip parsing. A
     * NumberFormatException from any branch, including a non-numeric string, is rethrown as
     * InvalidValueException naming the property.
     */
    BigDecimal toBigDecimalByIndex(String propName, int index) {
        Object value = values.getByIndex(index); 
        try {
            if (isNullOrEmptyString(value)) {
                return ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Number) {
                return PRNumberFormat.numberToBigDecimal((Number) value);
            }
            if (value instanceof String) {
                switch(getType(propName)) {
                    case 'D':
                    case 'M':
                        final Date theDate = convertToDate(value);
                        values.putByIndex(index, theDate);
                        return new BigDecimal(PRDateFormat.toDoubleAsDate(theDate));
                    default:
                        return new BigDecimal((String) value);
                }
            }
            if (value instanceof Boolean) {
                final Boolean bool = (Boolean) value;
                return new BigDecimal(bool ? 1 : 0);
            }
            if (value instanceof Date) {
                return new BigDecimal(PRDateFormat.toDoubleAsDate((Date) value));
            }
            throw new NumberFormatException("Cannot cast to big decimal the value " + value);
        } catch (final NumberFormatException nfe) {
            // The message carries the property name with a leading dot and the value's string
            // form, separated by a tab.
            throw new InvalidValueException("PropertyValueInvalid", "." + propName + "\tCannot cast the value (" + convertToString(value) + ") to BigDecimal");
        }
    }

    /**
     * Unlike the numeric readers, this neither consults the dictionary type nor wraps failures, so
     * a failure surfaces as NumberFormatException.
     */
    boolean toBooleanByIndex(String propName, int index) {
        return convertToBoolean(values.getByIndex(index));
    }

    /**
     * Wraps the converter's InvalidValueException so the message names the property and shows the
     * offending value.
     */
    Date toDateByIndex(String propName, int index) {
        Object value = values.getByIndex(index);
        try {
            return convertToDate(value);
        } catch (final InvalidValueException ive) {
            throw new InvalidValueException("PropertyValueInvalid", "." + propName +
                    "\tCannot cast the value (" + convertToString(value) + ") to Date");
        }
    }

    /**
     * Follows the same rules as toBigDecimalByIndex: a date string is rewritten in storage as a
     * Date, Boolean true gives 1.0, and a parse failure becomes InvalidValueException.
     */
    double toDoubleByIndex(String propName, int index) {
        Object value = values.getByIndex(index); 
        try {
            if (isNullOrEmptyString(value)) {
                return 0.0;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                switch(getType(propName)) {
                    case 'D':
                    case 'M':
                        final Date theDate = convertToDate(value);
                        values.putByIndex(index, theDate);
                        return PRDateFormat.toDoubleAsDate(theDate);
                    default:
                        String string = (String) value;
                        return Double.parseDouble(string);
                }
            }
            if (value instanceof BigDecimal) {
                final BigDecimal decimal = (BigDecimal) value;
                return decimal.doubleValue();
            }
            if (value instanceof Boolean) {
                final Boolean bool = (Boolean) value;
                return bool ? 1.0 : 0.0;
            }
            if (value instanceof Date) {
                return PRDateFormat.toDoubleAsDate((Date) value);
            }
    
            throw new NumberFormatException("Can't cast to double the value " + value);
        } catch (final NumberFormatException nfe) {
            throw new InvalidValueException("PropertyValueInvalid", "." + propName + "\tCannot cast the value (" + convertToString(value) + ") to double");
        }
    }

    /**
     * A null or empty slot gives 0, and a conversion failure becomes InvalidValueException naming
     * the property.
     */
    int toIntegerByIndex(String propName, int index) {
        Object value = values.getByIndex(index); 
        try {
            return convertToInteger(value);
        } catch (final NumberFormatException nfe) {
            throw new InvalidValueException("PropertyValueInvalid", "." + propName + "\tCannot cast the value (" + convertToString(value) + ") to integer");
        }
    }

    /**
     * Gives the same result as getStringByIndex, because convertToString already maps null to ''.
     */
    String toStringByIndex(int index) {
        return convertToString(values.getByIndex(index));
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    ClipboardProperty convertToNormalPropertyByIndex(String propName, int index, PublicAPI aPublicAPI, ClipboardPage targetPage, String targetKey) {
        Object value = values.getByIndex(index);
        final ClipboardProperty newProperty = targetPage.getProperty(targetKey);
        
        newProperty.clearValue();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (Object p : list) {
                if (p instanceof DSMClipboardPage) {
                    newProperty.add(((DSMClipboardPage) p).convertToNormalPage(aPublicAPI));
                } else {
                    newProperty.add(p);
                }
            }
        } else if (value instanceof DSMClipboardPage) {
            final DSMClipboardPage pageValue = (DSMClipboardPage) value;
            String pxObjClass = pageValue.getClassName();
            ClipboardPage page = null;
            if (StringUtils.isNotEmpty(pxObjClass) && (!pxObjClass.equals("@baseclass"))) {
                page = aPublicAPI.createPage(pxObjClass, "");
            } else {
                page = targetPage.getPage(targetKey);
            }
            // The page is filled before it is attached, so the attached page already holds every
            // converted value.
            pageValue.convertToNormalPage(aPublicAPI, page);
            if (newProperty instanceof PegaClipboardProperty) {
                final PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                pegaClipboardProperty.setValue(page, true);
            } else {
                targetPage.putPage(targetKey, page);
            }
        } else {
            if (newProperty instanceof PegaClipboardProperty) {
                final PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                try {
                    // In this branch both 'D' and 'M' are read as a Date; in the non-Pega branch
                    // below only 'D' is, and 'M' falls to the default.
                    switch (newProperty.getType()) {
                        case 'D' :
                        case 'M' :
                            pegaClipboardProperty.setValue(toDateByIndex(propName, index), true);
                            break;
                        case 'E' :
                            pegaClipboardProperty.setValue(toDoubleByIndex(propName, index), true);
                            break;
                        case 'N' :
                            pegaClipboardProperty.setValue(toIntegerByIndex(propName, index), true);
                            break;
                        case 'R' :
                            pegaClipboardProperty.setValue(toBigDecimalByIndex(propName, index), true);
                            break;
                        case 'S' :
                            pegaClipboardProperty.setValue(toBooleanByIndex(propName, index), true);
                            break;
                        default:
                            // Mode 'J' receives the raw stored object. Every other unlisted type
                            // gets the string form, with Dates in the internal date-time format.
                            if ('J' == newProperty.getMode()) {
                                pegaClipboardProperty.setValue(getObjectByIndex(index), true);
                            } else {
                                pegaClipboardProperty.setValue(getStringByIndex(index), true);
                            }
                    }
                } catch (final InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to PegaClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, pegaClipboardProperty.getTypeName(), convertToString(value)));
                }
            } else {
                try {
                    switch (newProperty.getType()) {
                        case 'D' :
                            newProperty.setValue(toDateByIndex(propName, index));
                            break;
                        case 'E' :
                            newProperty.setValue(toDoubleByIndex(propName, index));
                            break;
                        case 'N' :
                            newProperty.setValue(toIntegerByIndex(propName, index));
                            break;
                        case 'R' :
                            newProperty.setValue(toBigDecimalByIndex(propName, index));
                            break;
                        case 'S' :
                            newProperty.setValue(toBooleanByIndex(propName, index));
                            break;
                        default:
                            if ('J' == newProperty.getMode()) {
                                newProperty.setValue(getObjectByIndex(index));
                            } else {
                                newProperty.setValue(getStringByIndex(index));
                            }
                    }
                } catch (final InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to ClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, newProperty.getTypeName(), convertToString(value)));
                }
            }
        }

        return newProperty;
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    ClipboardProperty convertToVirtualPropertyByIndex(String propName, int index, PublicAPI aPublicAPI, ClipboardPage targetPage, String targetKey) {
        final Object value = values.getByIndex(index);
        final ClipboardProperty newProperty = targetPage.getProperty(targetKey);
        if (value instanceof List) {
            final List<DSMClipboardPage> list = (List<DSMClipboardPage>) value;
            try {
                ((ClipboardPropertyAPI) newProperty).adoptVirtualPageList(aPublicAPI.getThread(), new DSMVirtualPageList(newProperty.getParentPage().getString("pyObjClass"), list, buildAttributeArray(newProperty.getParentPage()), getPropertyInfoProvider()));
            } catch (Throwable t) {
                // Any failure while adopting the list, checked or not, is rethrown as an unchecked
                // RuntimeException.
                throw new RuntimeException(t);
            }
        } else if (value instanceof DSMClipboardPage) {
            final DSMClipboardPage pageValue = (DSMClipboardPage) value;
            String pxObjClass = pageValue.getClassName();
            ClipboardPage page = null;
            if (StringUtils.isNotEmpty(pxObjClass) && (!pxObjClass.equals("@baseclass"))) {
                page = aPublicAPI.createPage(pxObjClass, "");
            } else {
                page = targetPage.getPage(targetKey);
            }
            targetPage.putPage(targetKey, pageValue.convertToNormalPage(aPublicAPI, page));
        } else {
            if (newProperty instanceof PegaClipboardProperty) {
                final PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                try {
                    switch (newProperty.getType()) {
                        case 'D' :
                            pegaClipboardProperty.setValue(toDateByIndex(propName, index), true);
                            break;
                        case 'E' :
                            pegaClipboardProperty.setValue(toDoubleByIndex(propName, index), true);
                            break;
                        case 'N' :
                            pegaClipboardProperty.setValue(toIntegerByIndex(propName, index), true);
                            break;
                        case 'R' :
                            pegaClipboardProperty.setValue(toBigDecimalByIndex(propName, index), true);
                            break;
                        case 'S' :
                            pegaClipboardProperty.setValue(toBooleanByIndex(propName, index), true);
                            break;
                        default:
                            if ('J' == newProperty.getMode()) {
                                pegaClipboardProperty.setValue(getObjectByIndex(index), true);
                            } else {
                                pegaClipboardProperty.setValue(getStringByIndex(index), true);
                            }
                    }
                } catch (final InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to PegaClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, pegaClipboardProperty.getTypeName(), convertToString(value)));
                }
            } else {
                try {
                    switch (newProperty.getType()) {
                        case 'D' :
                            newProperty.setValue(toDateByIndex(propName, index));
                            break;
                        case 'E' :
                            newProperty.setValue(toDoubleByIndex(propName, index));
                            break;
                        case 'N' :
                            newProperty.setValue(toIntegerByIndex(propName, index));
                            break;
                        case 'R' :
                            newProperty.setValue(toBigDecimalByIndex(propName, index));
                            break;
                        case 'S' :
                            newProperty.setValue(toBooleanByIndex(propName, index));
                            break;
                        default:
                            if ('J' == newProperty.getMode()) {
                                newProperty.setValue(getObjectByIndex(index));
                            } else {
                                newProperty.setValue(getStringByIndex(index));
                            }
                    }
                } catch (final InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to ClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, newProperty.getTypeName(), convertToString(value)));
                }
            }
        }

        return newProperty;
    }

    /**
     * Collects pyPropertyName from each page in the pyMapping property, in iteration order, into
     * an array sized by mappings.size(). For example, two mapping pages naming A and B give {A,
     * B}.
     */
    private String[] buildAttributeArray(ClipboardPage parentPage) {
        final ClipboardProperty mappings = parentPage.getProperty("pyMapping");
        Iterator<?> it = mappings.iterator();
        String[] attributes = new String[mappings.size()];
        int index = 0;
        while(it.hasNext()) {
            final ClipboardPageAPI mapping = (ClipboardPageAPI) ((ClipboardProperty)it.next()).getPageValue();
            attributes[index] = mapping.getRawString("pyPropertyName", false);
            index++;
        }
        return attributes;
    }

    private String resolveEmbeddedClassName(String propName) {
        String clazz = null;
        PropertyInfoAPI.I propertyInfo = getPropertyInfo(propName);
        if (propertyInfo != null) {
            clazz = propertyInfo.getEmbeddedPageClass();
        }
        if (com.lanritec.belvarex.pub.util.StringUtils.isBlank(clazz)) {
            clazz = "@baseclass";
        }
        return clazz;
    }

    /**
     * A group page ignores propName and asks for its parent's property with '(_)' appended. For
     * example, parent class 'Cart' and property 'Accounts' look up 'Accounts(_)', so every entry
     * of a group shares one definition. This relies on the parent link that getPageGroupByIndex
     * sets when storing the group.
     */
    PropertyInfoAPI.I getPropertyInfo(String propName) {
        if (propertyInfoProvider != null) {
            if (isGroup()) { // by definition, this page has parent
                final String parentClass = parent.getParentPage().getClassName();
                final String parentProperty = parent.getParentProperty().getName();
                return (PropertyInfoAPI.I) propertyInfoProvider.getPropertyInfo(parentClass, parentProperty + "(_)");
            } else {
                return (PropertyInfoAPI.I) propertyInfoProvider.getPropertyInfo(getClassName(), propName);
            }
        }
        return null;
    }

    @Override
    public boolean rename(String aNewPageName) {
        setName(aNewPageName);
        return true;    // return true also if the name is the same
    }

    @Override
    public void setName(String aName) {
        pageName = aName;
    }

    @Override
    public ClipboardPage getParentPage() {
        return parent.getParentPage();
    }

    @Override
    public ClipboardProperty getParentProperty() {
        return parent.getParentProperty();
    }

    @Override
    public ClipboardPage getTopLevelPage() {
        ClipboardPage current = this;
        while (current.getParentPage() != null) {
            current = current.getParentPage();
        }
        return current;
    }

    @Override
    public ClipboardPage getTopLevelPage(String aExcludingClass) {
        // aExcludingClass logic not ported into DSM implementation
        return getTopLevelPage();
    }

    /**
     * Index -1 marks a page that is not a list entry, so its reference and parent property carry
     * no subscript.
     */
    void updateParent(DSMClipboardPage page, String parentProperty) {
        parent = new ParentContainer(page, parentProperty);
    }

    /**
     * index is the one-based list position, used for the '(n)' part of references and to pick the
     * entry property.
     */
    void updateParent(DSMClipboardPage page, String parentProperty, int index) {
        parent = new ParentContainer(page, parentProperty, index);
    }

    private void removeParentPage() {
        // Called when this page is displaced from a slot, so it reports itself as top level again.
        parent = ParentContainer.EMPTY;
    }

    /**
     * Returns the live storage object, so writes through it bypass the parent-link handling in
     * setPageValueByIndex.
     */
    ClipboardStorage getStorage() {
        return values;
    }

    /**
     * Immutable link from an embedded page to its holder: the holding page, the property name, and
     * a one-based list index, or -1 when the page is not a list entry. EMPTY has no page, so its
     * parent page and property are null.
     */
    private static class ParentContainer {
        private final static ParentContainer EMPTY = new ParentContainer(null, null);
        private final DSMClipboardPage parent;
        private final String parentProperty;
        private final int index;

        private ParentContainer(DSMClipboardPage parent, String parentProperty) {
            this(parent, parentProperty, -1);
        }

        public ParentContainer(DSMClipboardPage page, String parentProperty, int index) {
            this.parent = page;
            this.parentProperty = parentProperty;
            this.index = index;
        }

        /**
         * A page held in a group reports the group's own parent. For example, an entry of group
         * 'Accounts' on page 'Cart' reports 'Cart'.
         */
        public ClipboardPage getParentPage() {
            if (parent != null) {
                return parent.isGroup() ? parent.getParentPage() : parent;
            }
            return null;
        }

        /**
         * For a list entry this returns the element property at the one-based index rather than
         * the whole list property.
         */
        public ClipboardProperty getParentProperty() {
            if (parent != null && parentProperty != null) {
                ClipboardProperty property = parent.getProperty(parentProperty);
                if (index > 0) {
                    property = property.getPropertyValue(index);
                }
                return property;
            }
            return null;
        }

        /**
         * Joins the holder's reference with '.property', or with '(subscript)' when the holder is
         * a group, then appends '(index)' for list entries. For example, 'Cart' + '.Items' + '(3)'
         * gives 'Cart.Items(3)'.
         */
        public String getReference() {
            String propertyRef = parent.getReference()
                    + (parent.isGroup() ? "(" + parentProperty + ")" : "." + parentProperty);
            if (index > 0) {
                propertyRef = propertyRef + "(" + index + ")";
            }
            return propertyRef;
        }
    }

    /**
     * Only null and the exact empty string count. ' ' does not, so convertToInteger(' ') reaches
     * Double.parseDouble and throws NumberFormatException.
     */
    private static boolean isNullOrEmptyString(Object value) {
        return value == null || "".equals(value);
    }

}
