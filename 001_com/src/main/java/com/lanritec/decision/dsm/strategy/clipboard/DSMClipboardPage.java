/*
 * Implements the platform clipboard-page interface over a flat, name-indexed ClipboardStorage
 * instead of the platform's own page objects. Reads and writes turn a name into a storage index
 * with values.indexOf, and the *ByIndex helpers then convert the stored raw object (String,
 * Number, Boolean, Date, List or nested DSMClipboardPage) into the requested type on demand.
 * Dotted or subscripted references are resolved through PropertyReferencePool against this page.
 * Each nested page records its owner in a ParentContainer, from which parent pages, parent
 * properties and absolute references are rebuilt. The convertToNormal* and convertToVirtual*
 * methods copy the content into real platform pages, while many message, change-tracking and
 * streaming members are inert defaults or throw UnsupportedOperationException.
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
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.PRSystemSettings;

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
 * <p>
 * This class represents an object which implements the ClipboardPage API (i.e.
 * mimicking the behavior of such a clipboard page)
 * </p>
 */
public abstract class DSMClipboardPage extends DSMClipboardPageAbstract {
    private static final String VERSION = ModuleVersion
            .register("$Id: DSMClipboardPage.java 204146 2016-07-19 12:38:49Z jdoe $");

    /**
     * Shared zero that the BigDecimal converters return for null or empty values; it is
     * package-visible, so other classes in the package can reuse the same instance.
     */
    static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Characters that mark a name as a reference rather than a plain property: a dot for a path
     * step and an opening parenthesis for a subscript. For example, "Employee.Name" and
     * "Employee(_)" are references, while ".Employee" is not, because isReference strips the
     * leading dot first.
     */
    private static final char[] REFERENCE_CHARS = new char[] {'.', '('};
    private static final LogHelper oLog = new LogHelper(DSMClipboardPage.class);

    /**
     * All the values of the properties, labels and such.
     */
    private ClipboardStorage values;

    /**
     * The name of this clipboard page.
     */
    private String pageName;

    /**
     * Dictionary lookup for property modes, types and embedded classes, shared with copies and
     * with child pages made by createNewPage. It may be null, and then getPropertyInfo returns
     * null and getMode and getType fall back to '?'.
     */
    private final DSMPropertyInfoProvider propertyInfoProvider;

    /**
     * Link to the owning page and property; a detached page holds ParentContainer.EMPTY rather
     * than null. updateParent replaces it whenever the page is stored into another page, and
     * removeParentPage resets it when the page is overwritten in its slot.
     */
    private ParentContainer parent;

    /**
     * Set for container pages created by getPageGroupByIndex; it switches property-info lookup to
     * the parent's "(_)" entry, makes member pages report the group's owner as their parent, and
     * formats member references as subscripts.
     */
    private boolean group;

    /**
     *  normalize the string key. The possible key could be
     *  "Employee"
     *  ".Employee"
     *  "Employee.Name"
     *  ".Employee.Name"
     *  "Employee(_)"
     *  ".Employee(_)"
     */
    private static String noDot(String key) {
        // Strips a single leading dot only, so ".Employee.Name" becomes "Employee.Name" while
        // "Employee.Name" comes back unchanged; null and empty keys pass through as they are.
        if (key != null && ! key.isEmpty() && key.charAt(0) == '.') {
            key = key.substring(1);
        }
        return key;
    }

    /**
     * Used for constructing a specific clipboard page directly.
     */
    @Deprecated
    public DSMClipboardPage(String className, String pageName) {
        // Takes the property info provider from DSMPegaAPI.getCurrentPropertyInfoProvider instead
        // of receiving one from the caller.
        this(className, pageName, DSMPegaAPI.getCurrentPropertyInfoProvider());
    }

    /**
     * Used for constructing particular clipboard page directly.
     * @param aClass  a class of the page
     * @param aPageName  a name of the page
     * @param aPropertyInfoProvider property information provider
     */
    DSMClipboardPage(String aClass, String aPageName, DSMPropertyInfoProvider aPropertyInfoProvider) {
        // Storage is created for the class before anything else, because the final putString
        // writes through values; the page starts detached with the EMPTY parent.
        pageName = aPageName;
        values = DSMClipboardArray.forClass(aClass);
        propertyInfoProvider = aPropertyInfoProvider;
        parent = ParentContainer.EMPTY;
        // The class name is kept as an ordinary pxObjClass property, so getClassName,
        // convertToNormalPage and group creation all read or remove it by that name.
        putString("pxObjClass", aClass);
    }

    /**
     * Hands a duplicate of the source page's storage to the two-argument constructor.
     */
    protected DSMClipboardPage(DSMClipboardPage dsmPage) {
        this(dsmPage, dsmPage.values.duplicate());
    }

    /**
     * Uses the given storage as is and takes the name, provider, parent link and group flag from
     * the source page, so the new page reports the same parent and reference as the source.
     */
    protected DSMClipboardPage(DSMClipboardPage dsmPage, ClipboardStorage storage) {
        pageName = dsmPage.getName();
        values = storage;
        propertyInfoProvider = dsmPage.propertyInfoProvider;
        parent = dsmPage.parent;
        group = dsmPage.group;
    }

    /**
     * Create a new page.
     *
     * @param className
     *            the class name of the page
     * @param thePageName
     *            the page name.
     *
     * @return the new page.
     */
    protected abstract DSMClipboardPage createNewPage(String className, String thePageName, String propertyName,
                                                      DSMPropertyInfoProvider aPropertyInfoProvider);

    /**
     * Create a new clipboard property.
     *
     * @param propName
     *            the property name
     * @param index
     *            the index of the property in the internal array.
     *
     * @return the new property.
     */
    protected DSMClipboardInternal createNewProperty(String propName, int index) {
        // Builds the property view that getIfPresent and getProperty return for a plain name and
        // its storage index.
        return new DSMClipboardInternal(propName, index, this);
    }

    DSMPropertyInfoProvider getPropertyInfoProvider() {
        return propertyInfoProvider;
    }

    /**
     * Returns every name the storage knows, including names whose value is currently null; keySet
     * filters those out.
     */
    public Set<String> getPossiblePropertyNames() {
        return values.getNames();
    }

    /**
     * Returns null for a null or empty reference and resolves dotted or subscripted references
     * through PropertyReferencePool; any other name is looked up as a plain name after a leading
     * dot is stripped.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ClipboardProperty getIfPresent(String aReference) {
        if (aReference == null || aReference.length() == 0) {
            return null;
        } else if (isReference(aReference)) {
            PropertyReference.I ref = PropertyReferencePool.get(aReference);
            return ref.getIfPresent(this);
        } else {
            aReference = noDot(aReference);
            int index = values.indexOf(aReference);
            // A slot that holds null counts as absent, so no property view is created for it.
            return values.isNullByIndex(index) ? null : createNewProperty(aReference, index);
        }
    }

    /**
     * Reads the raw stored object by exact name, without stripping a leading dot or resolving
     * references; null means absent, and keySet, containsKey, isEmpty and getStringIfPresent all
     * rely on that.
     */
    @SuppressWarnings("rawtypes")
    private Object getObjectIfPresent(String aReference) {
        if (aReference == null || aReference.length() == 0) {
            return null;
        } else {
            return values.getByName(aReference);
        }
    }

    /**
     * The chaining and lookup flags mean nothing for this storage, so this overload and the other
     * flag-only overloads below simply delegate.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain) {
        return getIfPresent(aReference);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
        return getIfPresent(aReference);
    }

    /**
     * Map-style access returns a property view rather than the raw value; a key that is not a
     * String is rejected with InvalidParameterException, which names this page's reference.
     */
    @Override
    public Object get(Object key) {
        if (!(key instanceof String)) {
            throw new InvalidParameterException("key", getClass().getName(), "get(Object)",
                    "must be a String.  page: " + getReference());
        }

        return getProperty((String) key);
    }

    /**
     * Unlike getIfPresent, this returns a property view for a plain name even when its value is
     * null, and it rejects a null or empty name with IllegalArgumentException instead of returning
     * null.
     */
    @Override
    public ClipboardProperty getProperty(String aReference) {
        DSMClipboardProperty rval = null;
        if (StringUtils.isEmpty(aReference)) {
            throw new IllegalArgumentException("Property name cannot be blank");
        } else if (isReference(aReference)) {
            rval = (DSMClipboardProperty) PropertyReferencePool.get(aReference).get(this);
        } else {
            rval = createNewProperty(aReference, values.indexOf(aReference));
        }
        return rval;
    }

    /**
     * A name counts as a reference when, once a single leading dot is stripped, it still contains
     * a dot or an opening parenthesis.
     */
    private boolean isReference(String aReference) {
        return StringUtils.containsAny(noDot(aReference), REFERENCE_CHARS);
    }

    protected DSMClipboardProperty resolveReference(String aReference) {
        return null;
    }

    protected DSMClipboardProperty resolveReferenceIfPresent(String aReference) {
        return null;
    }

    @Override
    public ClipboardProperty getProperty(String aReference, boolean ignoreDeclaratives) {
        return getProperty(aReference);
    }

    /**
     * Removes by exact name. The argument must be a String or the cast fails, and no reference
     * resolution takes place.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Object remove(Object aReference) {
        return values.removeByName((String) aReference);
    }

    /**
     * Replaces the content of this page with the properties of the specified
     * page. Only non-empty scalar properties are copied from a non-DSM page.
     */
    @Override
    public boolean replace(ClipboardPage aPage) {
        // A DSM source page replaces the whole storage with a duplicate of the source storage;
        // this page keeps its own name and parent.
        if (aPage instanceof DSMClipboardPage) {
            DSMClipboardPage thatPage = (DSMClipboardPage) aPage;
            values = thatPage.values.duplicate();
            return true;
        } else {
            // For any other page type the storage is emptied first, so properties that cannot be
            // copied end up absent instead of keeping their old values.
            values.clear();

            // oops, it's not DSMClipboardPage, so walk the slow path
            for (Iterator<?> it = aPage.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                ClipboardProperty property = aPage.getProperty(key);
                // The index is taken after clear(), so it refers to the freshly emptied storage.
                int index = values.indexOf(key);
                // Only the scalar modes '?' and 's' are copied; pages, lists and groups from the
                // source fall through the switch and are dropped.
                switch (property.getMode()) {
                    case '?':
                    case 's':
                        // Empty source values are skipped, which leaves the slot absent instead of
                        // holding an empty string.
                        if (property.isEmpty()) {
                            continue;
                        } else {
                            try {
                                // The type code picks a typed read so the stored value keeps a
                                // native Java type: 'R' gives BigDecimal, 'N' int, 'E' double and
                                // 'S' boolean, while every other code falls back to the string
                                // value.
                                switch (property.getType()) {
                                    case 'R':
                                        setValueByIndex(index, property.toBigDecimal());
                                        break;

                                    case 'N':
                                        setValueByIndex(index, property.toInteger());
                                        break;

                                    case 'E':
                                        setValueByIndex(index, property.toDouble());
                                        break;

                                    case 'S':
                                        setValueByIndex(index, property.toBoolean());
                                        break;

                                    case 'D':
                                    case 'M':
                                        // we need to preserve time, property.toString() doesn't do this
                                        setValueByIndex(index, property.toDate());
                                        break;

                                    default:
                                        setValueByIndex(index, property.getStringValue());
                                }
                            } catch (InvalidValueException e) {
                                // A value that cannot be read as its declared type is logged and
                                // skipped, and the copy carries on with the next property.
                                oLog.warn(String.format("Can't convert property %s to DSMClipboardProperty. Property is of type %s, but the value was \"%s\"", key, property.getTypeName(), property.getStringValue()));
                            }
                        }
                }
            }
        }
        // Both paths report true; conversion failures show up only in the log.
        return true;
    }

    /**
     * <p>
     * Converts this page in a proper pega TabPage.
     * </p>
     * <p>
     * This creates a {@link ClipboardPage} using
     * {@link PublicAPI#createPage(String, String)}, creating a page of same
     * class and name of this {@link DSMClipboardPage} and forwarding it to
     * {@link #convertToNormalPage(PublicAPI, ClipboardPage)}.
     * </p>
     *
     * @param tools
     *            {@link PublicAPI} used to create the page.
     *
     * @return the instance of the new created Clipboard Page.
     */
    public ClipboardPage convertToNormalPage(PublicAPI tools) {
        // Creates a fresh platform page with this page's class and name, then fills it without
        // dictionary validation.
        ClipboardPage newPage = tools.createPage(getClassName(), getName());
        return convertToNormalPage(tools, newPage);
    }

    /**
     * <p>
     * Converts this page in a proper pega TabPage.
     * </p>
     *
     * <p>
     * No validation is done in this version.
     * </p>
     *
     * @param tools
     *            {@link PublicAPI} used to create the page.
     * @param startFrom
     *            starting page, usually it's the page returned by
     *            {@link PublicAPI#createPage(String, String)}
     *
     * @return the filled starting page.
     */
    public ClipboardPage convertToNormalPage(PublicAPI tools, ClipboardPage startFrom) {
        return convertToNormalPage(tools, startFrom, false);
    }

    /**
     * <p>
     * Converts this page in a proper pega TabPage for a given class name.
     * </p>
     *
     * @param tools
     *            {@link PublicAPI} used to create the page.
     * @param startFrom
     *            starting page, usually it's the page returned by
     *            {@link PublicAPI#createPage(String, String)}
     * @param validate
     *            true to validate property names with the dictionary, false
     *            otherwise; ignored when the starting page has no specific class
     *
     * @return the filled starting page.
     */
    public ClipboardPage convertToNormalPage(PublicAPI tools, ClipboardPage startFrom, boolean validate) {
        // The target page's class decides whether validation can take place.
        final String targetClassName = startFrom.getString("pxObjClass");

        // Without a concrete class there is nothing to check names against, so validation is
        // switched off when the target class is null, empty or "@baseclass".
        if (targetClassName == null || targetClassName.equals("") || targetClassName.equals("@baseclass")) {
            validate = false;
        }

        // pxObjClass is never copied, so the target keeps the class it was created with; when
        // validation is on, names the dictionary rejects for the target class are skipped.
        for (String key : values.getNames()) {
            if (!key.equals("pxObjClass")
                    && (!validate || tools.getDictionary().validateReference(targetClassName, key))) {

                int index = values.indexOf(key);

                // Null slots are skipped so the target does not gain empty properties.
                if (!values.isNullByIndex(index)) {
                    convertToNormalPropertyByIndex(key, index, tools, startFrom, key);
                }
            }
        }

        return startFrom;
    }

    /**
     * Converts a single property by name into stepPage at propertyRef; the leading dot is stripped
     * from the lookup name only, not from propertyRef.
     */
    public ClipboardProperty convertToNormalProperty(PublicAPI tools, String propertyName, ClipboardPage stepPage,
                                                     String propertyRef) {
        propertyName = noDot(propertyName);
        int index = values.indexOf(propertyName);
        return convertToNormalPropertyByIndex(propertyName, index, tools, stepPage, propertyRef);
    }

    /**
     * Returns a platform page built from this page, not another DSM page, using the current
     * thread's PublicAPI, so it needs a thread context.
     */
    @Override
    public ClipboardPage copy() {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI());
    }

    @Override
    public ClipboardPage clone() {
        // full clone is not supported for this page
        throw new UnsupportedOperationException();

    }

    /**
     * Dotted or subscripted names are resolved to a property that does its own conversion; plain
     * names go through toBigDecimalByIndex, which also handles date strings and rewraps parse
     * failures. getBoolean, getDate, getDouble and getInteger below split the same way.
     */
    @Override
    public BigDecimal getBigDecimal(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).toBigDecimal();
        } else {
            return toBigDecimalByIndex(aName, values.indexOf(aName));
        }
    }

    @Override
    public BigDecimal getBigDecimal(PegaAPI tools, String aReference) {
        return getBigDecimal(aReference);
    }

    @Override
    public boolean getBoolean(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).toBoolean();
        } else {
            return toBooleanByIndex(aName, values.indexOf(aName));
        }
    }

    @Override
    public boolean getBoolean(PegaAPI tools, String aReference) {
        return getBoolean(aReference);
    }

    /**
     * Reads pxObjClass like any string property, so a page without it, such as a page-group
     * container, reports an empty class name.
     */
    @Override
    public String getClassName() {
        return getStringByIndex(values.indexOf("pxObjClass"), this, "pxObjClass");
    }

    @Override
    public Date getDate(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).toDate();
        } else {
            return toDateByIndex(aName, values.indexOf(aName));
        }
    }

    @Override
    public Date getDate(PegaAPI tools, String aReference) {
        return getDate(aReference);
    }

    @Override
    public double getDouble(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).toDouble();
        } else {
            return toDoubleByIndex(aName, values.indexOf(aName));
        }
    }

    @Override
    public double getDouble(PegaAPI tools, String aReference) {
        return getDouble(aReference);
    }

    @Override
    public int getInteger(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).toInteger();
        } else {
            return toIntegerByIndex(aName, values.indexOf(aName));
        }
    }

    @Override
    public int getInteger(PegaAPI tools, String aReference) {
        return getInteger(aReference);
    }

    /**
     * Never returns null: a page created with a null name reports an empty string here, whereas
     * getReference can return null.
     */
    @Override
    public String getName() {
        return pageName == null ? "" : pageName;
    }

    /**
     * Returns the raw stored object for an exact name, with no conversion and no reference
     * resolution.
     */
    @Override
    public Object getObject(String aReference) {
        return getObjectByIndex(values.indexOf(aReference));
    }

    /**
     * Goes through getProperty, so a blank reference fails with IllegalArgumentException here as
     * well.
     */
    @Override
    public ClipboardPage getPage(String aReference) {
        return getProperty(aReference).getPageValue();
    }

    @Override
    public ClipboardProperty getProperty(PegaAPI aTools, String aReference) {
        return getProperty(aReference);
    }

    /**
     * A detached page answers with its own name, which can be null; an attached page builds its
     * absolute reference from the parent chain, for example "Customer.Address" for a page stored
     * under Address on a page named Customer.
     */
    @Override
    public String getReference() {
        if (parent == null || parent == ParentContainer.EMPTY) {
            return pageName;
        } else {
            return parent.getReference();
        }
    }

    /**
     * An absent property yields an empty handle instead of null.
     */
    @Override
    public String getEntryHandle(String aPropertyReference) {
        ClipboardProperty prop = getIfPresent(aPropertyReference);
        return prop == null ? "" : prop.getEntryHandle();
    }

    /**
     * A plain name with no value gives ""; a Date is rendered by convertToString, whose format
     * depends on the date-serialization switch.
     */
    @Override

    public String getString(String aName) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            return ref.get(this).getStringValue();
        } else {
            return getStringByIndex(values.indexOf(aName), this, aName);
        }
    }

    @Override
    public String getString(PegaAPI tools, String aReference) {
        return getString(aReference);
    }

    /**
     * Unlike getString, this returns null when the value is absent, for both references and plain
     * names.
     */
    @Override
    public String getStringIfPresent(String aReference) {
        if (isReference(aReference)) {
            PropertyReference.I ref = PropertyReferencePool.get(aReference);
            ClipboardProperty prop = ref.getIfPresent(this);
            return prop != null ? prop.getStringValue() : null;
        } else {
            Object value = getObjectIfPresent(aReference);
            if (value == null) {
                return null;
            }

            return convertToString(value, this, aReference);
        }
    }

    /**
     * A page counts as embedded whenever its parent link resolves to a page; for a member of a
     * page group, that is the page that owns the group.
     */
    @Override
    public boolean isEmbedded() {
        ClipboardPage page = getParentPage();

        if (page != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts only names that hold non-null values, and rebuilds keySet on every call to do so.
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean isEmpty(String aProperty) {
        return getObjectIfPresent(aProperty) == null;
    }

    @Override
    public void prune() {
        // there is nothing to prune. don't even bother calling it
    }

    /**
     * Builds a new set on every call from the storage names whose raw value is non-null; the set
     * is not backed by the page, so changing it does not touch storage.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Set keySet() {
        Set<String> keyset = new HashSet<>();

        for (String name : values.getNames()) {
            if (getObjectIfPresent(name) != null) {
                keyset.add(name);
            }
        }

        return keyset;
    }

    /**
     * Pairs each present name with its property's object value, not with the property view that
     * get returns.
     */
    @Override
    public Set entrySet() {
        ClipboardStorage allValues = values;
        Set<Map.Entry> entries = new HashSet<>();
        for (String propName : allValues.getNames()) {
            ClipboardProperty property = getIfPresent(propName);
            if (property != null) {
                entries.add(new DefaultMapEntry(propName, property.getObjectValue()));
            }
        }
        return entries;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean containsKey(Object aName) {
        return getObjectIfPresent((String) aName) != null;
    }

    /**
     * Membership is decided by ownership, not by value: a DSM property view counts as contained
     * when its getParentPage() is this very instance, compared by identity.
     */
    @Override
    public boolean containsValue(Object aProperty) {
        if (!(aProperty instanceof ClipboardProperty)) {
            throw new InvalidParameterException("aProperty", getClass().getName(), "containsValue(Object)",
                    "must be a ClipboardProperty.  page: " + getReference());
        }

        if (aProperty instanceof DSMClipboardInternal) {
            DSMClipboardInternal property = (DSMClipboardInternal) aProperty;
            return this == property.getParentPage();
        } else {
            // Property views from other implementations cannot be checked this way and are
            // rejected.
            throw new UnsupportedOperationException("aProperty passed to " + this.getClass().getName()
                    + ".containsValue(Object) must be a DSMClipboardProperty, but was "
                    + aProperty.getClass().getName());
        }
    }

    /**
     * Stores the property's value under the property's own name; setPropertyValueByIndex rejects
     * non-DSM properties and relinks page values to this page.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void put(ClipboardProperty property) {
        int index = values.indexOf(property.getName());
        setPropertyValueByIndex(index, property);
    }

    /**
     * Nested DSM pages go through setPageValueByIndex so their parent link points at this page;
     * any other value, null included, is stored as given without conversion.
     */
    @Override
    public void putObject(String aName, Object value) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            ref.get(this).setValue(value);
        } else {
            int index = values.indexOf(aName);

            if (value instanceof DSMClipboardPage) {
                setPageValueByIndex(index, (DSMClipboardPage) value, aName);
            } else {
                setValueByIndex(index, value);
            }
        }
    }

    /**
     * Only DSM pages can be stored here, so platform pages must be converted by the caller first;
     * a reference name is resolved to its target property before the value is set.
     */
    @Override
    public void putPage(String aName, ClipboardPage aPage) {
        if (aPage instanceof DSMClipboardPage) {
            if (isReference(aName)) {
                PropertyReference.I ref = PropertyReferencePool.get(aName);
                ref.get(this).setValue(aPage);
            } else {
                int index = values.indexOf(aName);
                setPageValueByIndex(index, (DSMClipboardPage) aPage, aName);
            }
        } else {
            // force developer to handle conversion
            throw new IllegalArgumentException("Can set only DSM clipboard pages");
        }
    }

    /**
     * Stores the string as is; the typed getters convert it again on every read.
     */
    @Override
    public void putString(String aName, String aStringValue) {
        if (isReference(aName)) {
            PropertyReference.I ref = PropertyReferencePool.get(aName);
            ref.get(this).setValue(aStringValue);
        } else {
            int index = values.indexOf(aName);
            setValueByIndex(index, aStringValue);
        }
    }

    @Override
    public boolean replace(ClipboardPage aPage, boolean aCreateAuditEntry) {
        return replace(aPage);
    }

    /**
     * The size is the number of present properties, not the number of storage slots.
     */
    @Override
    public int size() {
        return keySet().size();
    }

    /**
     * Delegates to getSizeByIndex, which gives the element count for lists and pages, the text
     * length for scalars and 0 when the value is absent.
     */
    @Override
    public int size(String aName) {
        return getSizeByIndex(values.indexOf(aName));
    }

    @Override
    public String toString() {
        return values.toString();
    }

    @Override
    public BigDecimal getBigDecimal(String aName, boolean aAvoidAutoChain) {
        return getBigDecimal(aName);
    }

    @Override
    public BigDecimal getBigDecimal(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getBigDecimal(aReference);
    }

    @Override
    public boolean getBoolean(String aName, boolean aAvoidAutoChain) {
        return getBoolean(aName);
    }

    @Override
    public boolean getBoolean(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getBoolean(aReference);
    }

    @Override
    public Date getDate(String aName, boolean aAvoidAutoChain) {
        return getDate(aName);
    }

    @Override
    public Date getDate(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getDate(aReference);
    }

    @Override
    public double getDouble(String aName, boolean aAvoidAutoChain) {
        return getDouble(aName);
    }

    @Override
    public double getDouble(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getDouble(aReference);
    }

    @Override
    public int getInteger(String aName, boolean aAvoidAutoChain) {
        return getInteger(aName);
    }

    @Override
    public int getInteger(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getInteger(aReference);
    }

    @Override
    public String getString(String aReference, boolean aAvoidAutoChain) {
        return getString(aReference);
    }

    @Override
    public String getString(PegaAPI aTools, String aReference, boolean aAvoidAutoChain) {
        return getString(aReference);
    }

    @Override
    public String getStringIfPresent(String aReference, boolean aAvoidAutoChain) {
        return getStringIfPresent(aReference);
    }

    /**
     * Removes the slot by exact name, like remove; references are not resolved.
     */
    @Override
    public void clearValue(String aReference) {
        values.removeByName(aReference);
    }

    /**
     * Messages are not supported: counts are 0, text getters return empty strings, map getters
     * return an empty map, and every add method reports false without storing anything.
     */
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

    @Override
    public String getMessagesAll(ClipboardPage aTopPage) {
        return "";
    }

    @Override
    public Map<?, ?> getMessagesMap() {
        return Collections.emptyMap();
    }

    @Override
    public Map<?, ?> getMessagesMap(boolean aSeparateVerbatim) {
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
    public boolean addMessage(String aMsgDescr, String aFieldName) {
        return false;
    }

    @Override
    public boolean addMessage(String aMsgDescr, String aFieldName, String aType) {
        return false;
    }

    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aType, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addLocalizedMessage(String aMsgtId, String aFieldName) {
        return false;
    }

    @Override
    public boolean addLocalizedMessageWithKey(String aMsgtId, String aFieldName, String aPzInsKey) {
        return false;
    }

    @Override
    public boolean addLocalizedMessageWithKey(String aMsgtId, String aFieldName, String aType, String aPzInsKey) {
        return false;
    }

    /**
     * Copies each non-null property except pxObjClass into startFrom through
     * convertToVirtualPropertyByIndex, then puts the resulting property under the same name.
     */
    public ClipboardPage convertToVirtualPage(PublicAPI tools, ClipboardPage startFrom) {
        for (String key : values.getNames()) {
            if (key.equals("pxObjClass")) {
                continue;
            }
            // The name is normalised before the index lookup and the put, so a stored name with a
            // leading dot maps to the plain name.
            key = noDot(key);
            int index = values.indexOf(key);

            if (!values.isNullByIndex(index)) {
                ClipboardProperty property = convertToVirtualPropertyByIndex(key, index, tools, startFrom, key);
                startFrom.put(key, property);
            }
        }
        return startFrom;
    }

    /**
     * Counterpart of convertToNormalProperty for the virtual conversion; only the lookup name
     * loses its leading dot.
     */
    public ClipboardProperty convertToVirtualProperty(PublicAPI tools, String propertyName, ClipboardPage stepPage,
                                                      String propertyRef) {
        propertyName = noDot(propertyName);
        int index = values.indexOf(propertyName);
        return convertToVirtualPropertyByIndex(propertyName, index, tools, stepPage, propertyRef);
    }

    /**
     * A DSM source is copied property by property through put; a non-scalar value stops the copy
     * with UnsupportedOperationException, and the properties already copied stay in place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void putAll(Map source) {
        if (source instanceof DSMClipboardPage) {
            // ensure simple / most performant way of copying
            DSMClipboardPage dsmSource = (DSMClipboardPage) source;

            for (Object each : dsmSource.values()) {
                ClipboardProperty property = (ClipboardProperty) each;
                if (property.isScalar()) {
                    put(property);
                } else {
                    throw new UnsupportedOperationException(
                            String.format("Non-scalar properties. Actual: key=%s, type=%s, value=%s", property.getName(), property.getModeName(),
                                    property.getObjectValue()));
                }
            }
        } else {
            // just simple 1 to 1 conversion
            for (Iterator it = source.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // For other maps the keys must be Strings, and each value goes through putObject,
                // so reference keys and nested DSM pages are handled as in a single put.
                putObject((String) entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Hash and equality both depend only on storage content, which keeps them consistent with each
     * other; the name and parent link are ignored.
     */
    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }
        // Pages of different concrete subclasses never compare equal, even when their storage is
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DSMClipboardPage other = (DSMClipboardPage) obj;

        return values.equals(other.values);
    }

    /**
     * Each XML form converts the page into a new platform page with the current thread's PublicAPI
     * and serialises that page; the overloads with delimiter or CSV flags cast the result to
     * ClipboardPageAPI.
     */
    @Override
    public String getXML() {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML();
    }

    @Override
    public String getXML(byte pagegroupOption) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI())
                .getXML(pagegroupOption);
    }

    @Override
    public String getXML(byte pagegroupOption, boolean bInsertDelimiters, boolean bRestrictToCSVMode) {
        return ((ClipboardPageAPI) convertToNormalPage(ThreadContainer.get().getPublicAPI()))
                .getXML(pagegroupOption, bInsertDelimiters, bRestrictToCSVMode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getXML(byte pagegroupOption, boolean bUseExtendedTableTypes) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI())
                .getXML(pagegroupOption, bUseExtendedTableTypes);
    }

    @Override
    public String getXML(byte pagegroupOption, boolean bInsertDelimiters, boolean bRestrictToCSVMode,
                         boolean bIgnoreRuleFormMsgs) {
        return ((ClipboardPageAPI) convertToNormalPage(ThreadContainer.get().getPublicAPI()))
                .getXML(pagegroupOption, bInsertDelimiters, bRestrictToCSVMode, bIgnoreRuleFormMsgs);
    }

    @Override
    public String getXML(String aContext) {
        return convertToNormalPage(ThreadContainer.get().getPublicAPI()).getXML(aContext);
    }

    @Override
    public boolean hasMessages() {
        return false;
    }

    @Override
    public boolean hasMessages(String aField) {
        return false;
    }

    /**
     * No change tracking is kept; a new empty change list comes back on each call.
     */
    @Override
    public ChangedPropertyLists getChangeLists() {
        return new EmptyChangedPropertyLists(null);
    }

    @Override
    public boolean isSpecialJavaPage() {
        return false;
    }

    /**
     * Open time is not tracked; the exception is built only to put a stack trace into the debug
     * log and is never thrown.
     */
    @Override
    public Date getDBOpenTime() {
        if (oLog.isDebugEnabled()) {
            oLog.debug(new UnsupportedOperationException("getDBOpenTime() is not implemented, returning NULL"));
        }

        return null;
    }

    @Override
    public void setDBOpenTime(Date mDBOpenTime) {
        if (oLog.isDebugEnabled()) {
            oLog.debug(new UnsupportedOperationException("getDBOpenTime() is not implemented, do nothing"));
        }
    }

    @Override
    public PageDirectory getDirectory() {
        return null;
    }

    @Override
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

    /**
     * isGroup and isPageGroup both report the flag that asGroup sets.
     */
    @Override
    public boolean isGroup() {
        return group;
    }

    @Override
    public boolean isPageGroup() {
        return group;
    }

    /**
     * String groups are not represented, so the question fails instead of returning a guess.
     */
    @Override
    public boolean isStringGroup() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isThisAnAsyncLoadedDeclarePage() {
        return false;
    }

    @Override
    public boolean isGatewayPage() {
        return false;
    }

    @Override
    public boolean isLoadOnly() {
        return false;
    }

    /**
     * The mode comes from the dictionary for this page's class, or from the parent's "(_)" entry
     * for a page group; '?' means there is no info.
     */
    @Override
    public char getMode(String reference) {
        reference = noDot(reference);
        PropertyInfoAPI.I propertyInfo = getPropertyInfo(reference);
        return getMode(propertyInfo);
    }

    private char getMode(PropertyInfoAPI.I propertyInfo) {
        if (propertyInfo != null) {
            return propertyInfo.getMode();
        } else {
            return '?';
        }
    }

    /**
     * The page-like modes 'G', 'L' and 'S' report type '*' whatever the dictionary type is; any
     * other mode gives the dictionary type, or '?' when there is no info.
     */
    @Override
    public char getType(String reference) {
        reference = noDot(reference);
        PropertyInfoAPI.I propertyInfo = getPropertyInfo(reference);

        switch (getMode(propertyInfo)) {
            case 'G':
            case 'L':
            case 'S':
                return '*';
        }

        if (propertyInfo != null) {
            return propertyInfo.getType();
        } else {
            return '?';
        }
    }

    /**
     * No clipboard registration exists to undo, so removal reports success and changes nothing.
     */
    @Override
    public boolean removeFromClipboard() {
        return true;
    }

    @Override
    public boolean removeFromClipboard(boolean includePropertyExternals) {
        return true;
    }

    /**
     * Returns property views for present names only, as a new list in the iteration order of the
     * storage names.
     */
    @Override
    public Collection values() {
        ArrayList<ClipboardProperty> list = new ArrayList<>();

        for (String key : values.getNames()) {
            ClipboardProperty prop = getIfPresent(key);
            if (prop != null) {
                list.add(prop);
            }
        }

        return list;
    }

    @Override
    public boolean isVirtualPage() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Collection values(boolean shouldAvoidExpand) {
        return values();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Collection values(boolean shouldAvoidExpand, boolean skipPropCreationForJavaPage) {
        return values();
    }

    /**
     * Change indicators are not supported, and each of these three methods throws
     * UnsupportedOperationException.
     */
    @Override
    public IClipboardPageChangeIndicator getPageChangeIndicator(String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IClipboardPageChangeIndicator getPageChangeIndicator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IClipboardPageChangeIndicator attachPageChangeIndicator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean extendsEmbedJavaClass() {
        return false;
    }

    /**
     * A copy with read-only, purpose or new-parent options is not supported; copy() without
     * arguments gives a platform page instead.
     */
    @Override
    public ClipboardPage copy(boolean aReadOnlyCopy, boolean ignorePurpose, ClipboardObject aNewParent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClipboardProperty getProperty(boolean aDoAutoCreate, String aReference) {
        return getProperty(aReference);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ClipboardProperty getIfPresent(boolean aDoAutoChain, String aReference) {
        return getIfPresent(aReference);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ClipboardProperty getIfPresent(boolean ignoreDeclaratives, String aReference, boolean aDoAutoChain,
                                          boolean aAvoidJavaPropLookup) {
        return getIfPresent(aReference);
    }

    /**
     * No stream form exists for this page, so both stream accessors throw and
     * isSerializableByDirectStream reports false.
     */
    @Override
    public byte[] getStreamForm(PageEncodeParameters patternClipboardPageEncodeParameters) throws InvalidStreamError {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSerializableByDirectStream() {
        return false;
    }

    @Override
    public StorageStream getPropertyStream() {
        throw new UnsupportedOperationException();
    }

    /**
     * Read-only mode cannot be set, and false reports that nothing changed.
     */
    @Override
    public boolean setIsReadOnly(boolean aIsReadOnly, Set<String> aExceptedPropertiesNames) {
        return false;
    }

    @Override
    public boolean isInDeclarativeLoadFlag() {
        return false;
    }

    /**
     * No identifier check applies here, and the audit flag is ignored.
     */
    @Override
    public void putStringNoIdentifierCheck(String reference, String value, boolean recordAudit) {
        putString(reference, value);
    }

    /**
     * Load time, tenant, cached top page, copy alerts and change-list clearing are accepted and
     * ignored; the matching getters return 0 or null.
     */
    @Override
    public void setDeclarePageLoadTime(long mLoadDateTime) {
    }

    @Override

    public long getDeclarePageLoadTime() {
        return 0;
    }

    @Override
    public void setTenantId(String tenantId) {
    }

    @Override

    public ClipboardPage getCachedTopLevelPage() {
        return null;
    }

    @Override
    public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
    }

    @Override
    public boolean hasMessages(boolean fRootOnly) {
        return false;
    }

    @Override
    public void considerVLCopyAlert(ClipboardProperty from, ClipboardObject prospectiveParentForNewProperty) {
    }

    /**
     * Returns 0 whatever the content; size() is the count of present properties.
     */
    @Override
    public int expandedSize() {
        return 0;
    }

    @Override

    public String getString(boolean ignoreDeclaratives, String aReference, boolean aDoAutoChain) {
        return getString(aReference);
    }

    @Override
    public void clearChangeLists() {
    }

    @Override
    public String getStringIndirect(String ref) {
        return getString(ref);
    }

    /**
     * Walks the present properties whose value is not already a Date: embedded platform pages in
     * lists, groups and single-page properties convert themselves, and scalar date or date-time
     * properties are set again from toDate().
     */
    @Override
    public void convertISODateTimeToPegaInternalFormat() {
        for (String key : values.getNames()) {
            ClipboardProperty property = getIfPresent(key);

            if (property != null && !(property.getObjectValue() instanceof Date)) {
                char mode = property.getMode();

                switch (mode) {
                    case 'G':
                    case 'L':
                        // Only elements that hold platform pages are converted; DSM pages in the
                        // list are left as they are.
                        for (Iterator<?> it = property.iterator(); it.hasNext(); ) {
                            ClipboardPage embedded = ((ClipboardProperty) it.next()).getPageValue();
                            if (embedded instanceof PegaClipboardPage) {
                                ((PegaClipboardPage) embedded).convertISODateTimeToPegaInternalFormat();
                            }
                        }
                        break;
                    case 'S':
                        ClipboardPage embedded = property.getPageValue();
                        if (embedded instanceof PegaClipboardPage) {
                            ((PegaClipboardPage) embedded).convertISODateTimeToPegaInternalFormat();
                        }
                        break;
                    case 's':
                        char type = property.getType();
                        // Reading the value as a Date and setting it back replaces a stored date
                        // string with a Date object.
                        if (type == 'D' || type == 'M') {
                            property.setValue(property.toDate());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Converts a stored value to an integer.
     */
    static int convertToInteger(Object value) {
        // Null and "" convert to 0 before any type is checked.
        if (isNullOrEmptyString(value)) {
            return 0;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            String string = (String) value;
            // Strings are parsed as double and truncated toward zero, so "3.9" gives 3 and "-3.9"
            // gives -3; text that is not a number throws NumberFormatException, which
            // toIntegerByIndex rewraps.
            return (int) Double.parseDouble(string);
        } else if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            return decimal.intValue();
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            // true converts to 1 and false to 0.
            return bool.booleanValue() ? 1 : 0;
        } else if (value instanceof Date) {
            return (int) PRDateFormat.toDoubleAsDate((Date) value);
        }
        // Any other type fails with NumberFormatException, so callers can treat it like a bad
        // number string.
        throw new NumberFormatException("Cannot cast to integer the value " + value);
    }

    /**
     * Null and "" are false, and numbers are true when their int part is non-zero, so 0.5 is false
     * and 2 is true; strings are interpreted by the platform StringUtils.interpretBoolean.
     */
    static boolean convertToBoolean(Object value) {
        if (isNullOrEmptyString(value)) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            return com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean((String) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue() != 0;
        }
        throw new NumberFormatException("Cannot cast to boolean the value " + value);
    }

    //By default -  old logic
    private static Boolean correctDateSerialization = null;

    /**
     * Sets the date-serialization switch for every page in the process; passing null makes the
     * next conversion read the system setting again.
     */
    public static void setCorrectDateSerialization(final Boolean newValue) {
        correctDateSerialization = newValue;
    }

    /**
     * Reads the switch lazily and only once: it is set to false first, so when no thread,
     * PublicAPI or system settings are available it stays false for all later calls until
     * setCorrectDateSerialization resets it.
     */
    private static boolean isCorrectDateFormat() {
        if (correctDateSerialization == null) {
            correctDateSerialization = false;
            PRThread threadContainer = ThreadContainer.get();
            if (threadContainer != null) {
                PublicAPI tools = threadContainer.getPublicAPI();
                if (tools != null) {
                    PRSystemSettings systemSettings = tools.getSystemSettings();
                    if (systemSettings != null) {
                        String retValue = systemSettings.getDynamic(
                                "Pega-DecisionEngine", "dsm/clipboard/correctDateFormat");
                        // Boolean.parseBoolean gives false for anything other than "true" in any
                        // letter case, null included.
                        correctDateSerialization = Boolean.parseBoolean(retValue);
                    }
                }
            }
        }

        return correctDateSerialization;
    }

    /**
     * With the switch on, a Date is formatted for the property's type through
     * PRStringFormat.dateToPega; with it off, every Date uses the internal date-time format
     * whatever the type. Other values use toString, and null becomes "".
     */
    static String convertToString(Object value, final ClipboardProperty clipboardProperty) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            if (isCorrectDateFormat()) {
                return PRStringFormat.dateToPega(clipboardProperty.getType(), (Date) value);
            } else {
                return PRDateFormat.formatInternalDateTime((Date) value);
            }
        } else {
            return value.toString();
        }
    }

    /**
     * Same as the overload above, except that the type is looked up on the page by property name.
     */
    static String convertToString(Object value, final ClipboardPage aPage, String aPropertyName) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            if (isCorrectDateFormat()) {
                return PRStringFormat.dateToPega(aPage.getType(aPropertyName), (Date) value);
            } else {
                return PRDateFormat.formatInternalDateTime((Date) value);
            }
        } else {
            return value.toString();
        }
    }

    /**
     * Keeps the time part by default.
     */
    static Date convertToDate(Object value) {
        return convertToDate(value, true);
    }

    @SuppressWarnings("deprecation")
    static Date convertToDate(Object value, boolean aIncludesTime) {
        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
        long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;
        if (isNullOrEmptyString(value)) {
            return null;
        } else if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof String) {
            Date dateValue;
            if (aIncludesTime) {
                // String values are parsed as date-time or as date only, depending on
                // aIncludesTime.
                dateValue = PRDateFormat.parseAsDateTime(null, null, null, (String) value);
            } else {
                dateValue = PRDateFormat.parseAsDate(null, null, null, (String) value);
            }
            return dateValue;
        } else if (value instanceof Number) {
            Number n = (Number) value;
            // Numbers are taken as days since the epoch: 1.5 becomes 1.5 × 86,400,000 =
            // 129,600,000 ms, which is noon UTC on the second day.
            return new Date((long) (n.doubleValue() * MILLISECONDS_PER_DAY));
        }

        // Unlike the numeric converters this throws InvalidValueException, which is what
        // toDateByIndex catches.
        throw new InvalidValueException("Cannot cast to date the value " + value);
    }

    /**
     * Numbers other than BigDecimal are converted through doubleValue; strings are parsed as a
     * date when originalType is 'D' or 'M' and turned into the numeric date form, and otherwise
     * read as decimal text.
     */
    @Deprecated
    static BigDecimal convertToBigDecimal(Object value, char originalType) {
        if (isNullOrEmptyString(value)) {
            return ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(((Number) value).doubleValue());
        } else if (value instanceof String) {
            switch (originalType) {
                case 'D':
                case 'M':
                    return new BigDecimal(PRDateFormat.toDoubleAsDate(convertToDate(value)));

                default:
                    return new BigDecimal((String) value);
            }
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            return new BigDecimal(bool.booleanValue() ? 1 : 0);
        } else if (value instanceof Date) {
            return new BigDecimal(PRDateFormat.toDoubleAsDate((Date) value));
        }
        throw new NumberFormatException("Cannot cast to big decimal the value " + value);
    }

    /**
     * An absent value reads as ""; other values are rendered by convertToString, with dates
     * formatted for the given property's type when the switch is on.
     */
    String getStringByIndex(int index, final ClipboardProperty clipboardProperty) {
        Object value = values.getByIndex(index);
        return value == null ? "" : convertToString(value, clipboardProperty);
    }

    String getStringByIndex(int index, final ClipboardPage aPage, String aPropertyName) {
        Object value = values.getByIndex(index);
        return value == null ? "" : convertToString(value, aPage, aPropertyName);
    }

    /**
     * Creates and stores an empty ArrayList on first access, so additions through the returned
     * list change the stored list directly; a non-List value in the slot fails the cast.
     */
    List getListByIndex(int index) {
        List list = (List) values.getByIndex(index);

        if (list == null) {
            list = new ArrayList();
            values.putByIndex(index, list);
        }
        return list;
    }

    /**
     * Called by getPageGroupByIndex on each container page it creates.
     */
    void asGroup() {
        group = true;
    }

    /**
     * Lazily creates a page group's container: it is flagged as a group, loses pxObjClass so it
     * has no class of its own, and is stored through setPageValueByIndex, which gives it the
     * parent link that its getPropertyInfo needs to read the parent's class.
     */
    ClipboardPage getPageGroupByIndex(String propName, int index) {
        DSMClipboardPage page = (DSMClipboardPage) values.getByIndex(index);

        if (page == null) {
            page = createNewPage("", "", propName, propertyInfoProvider);
            ((DSMClipboardPageInternal) page).asGroup();
            page.remove("pxObjClass");
            setPageValueByIndex(index, page, propName);
        }
        return page;
    }

    /**
     * Raw slot read shared by the conversions; 'J'-mode targets receive this object unconverted.
     */
    @SuppressWarnings("rawtypes")
    final Object getObjectByIndex(int index) {
        return values.getByIndex(index);
    }

    ClipboardPage getPageByIndex(String propName, int index) {
        ClipboardPage page = (ClipboardPage) values.getByIndex(index);

        if (page == null) {
            PropertyInfoAPI.I info = getPropertyInfo(propName);
            if (info != null && info.isModeGroup()) {
                // in case if next (consequent) calls will be needed to work with object with already created
                // embedded page group object. Save it to the storage array
                return getPageGroupByIndex(propName, index);
            } else {
                DSMClipboardPage newPage = createNewPage(resolveEmbeddedClassName(propName), "", propName,
                        getPropertyInfoProvider());
                return setPageValueByIndex(index, newPage, propName);
            }
        }

        return page;
    }

    /**
     * Reads or creates the i-th page of a page list, counting from 1. An i of -1 or size + 1
     * appends: with two pages stored, both give i = 3, and a page created for ".Items(3)" is
     * inserted at list position 2. Any other i must fall inside the list, and an empty slot there
     * is filled with a new page.
     */
    ClipboardPage getIndexedPageByIndex(String propName, int index, int i) {

        List list = getListByIndex(index);

        int size = list.size();

        if (i == -1 || i == size + 1) // -1 means "end of the list"
        {
            // append the page at the end of the list
            i = size + 1;

            DSMClipboardPage newPage = createNewPage(resolveEmbeddedClassName(propName), "",
                    "." + propName + '(' + i + ')', getPropertyInfoProvider());
            // The index recorded in the parent link is 1-based, matching the subscript in the
            // reference.
            newPage.updateParent(this, propName, i);

            list.add(i - 1, newPage);

            return newPage;
        } else {
            Object value = list.get(i - 1);

            if (value == null) {
                // the slot is empty, create the page in place
                DSMClipboardPage newPage = createNewPage(resolveEmbeddedClassName(propName), "",
                        "." + propName + '(' + i + ')', getPropertyInfoProvider());

                newPage.updateParent(this, propName, i);
                list.set(i - 1, newPage);
                return newPage;
            }

            return (ClipboardPage) value;
        }
    }

    /**
     * Looks the subscript up in the group container stored at index; when the group or the page is
     * missing, a new page is created and stored in the group, and the group itself is created too
     * if needed.
     */
    ClipboardPage getSubscriptedPageByIndex(String propName, int index, String subscript) {
        // 1. get the group by its container,
        ClipboardPage group = (ClipboardPage) values.getByIndex(index);
        ClipboardPage page = null;
        if (group != null) {
            // 2. if it exist, get the page by it's subscript
            page = group.getPage(subscript);
        }

        // 3. if page didn't exist, need to create
        if (page == null) {
            page = createNewPage(resolveEmbeddedClassName(propName), "", "." + propName + '(' + subscript + ')',
                    getPropertyInfoProvider());
            getPageGroupByIndex(propName, index).putObject(subscript, page);
        }

        return page;
    }

    /**
     * Stores any value as is, with no conversion and no parent relinking, so a nested page stored
     * this way keeps whatever parent link it had.
     */
    void setValueByIndex(int index, Object value) {
        values.putByIndex(index, value);
    }

    /**
     * The page already in the slot is detached first, because once the new value is stored it can
     * no longer be reached; the new page is then linked to this page under propName with no list
     * index.
     */
    DSMClipboardPage setPageValueByIndex(int index, DSMClipboardPage value, String propName) {
        // Remove parent
        Object oldValue = values.getByIndex(index);
        if (oldValue instanceof DSMClipboardPage) {
            ((DSMClipboardPage) oldValue).removeParentPage();
        }
        // Set new value and parent
        values.putByIndex(index, value);
        value.updateParent(this, propName);
        return value;
    }

    /**
     * Accepts only DSM property views; any other argument, null included, throws
     * UnsupportedOperationException that names the actual type. Page values are relinked, and
     * other values are stored raw.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void setPropertyValueByIndex(int index, ClipboardProperty property) {
        if (!(property instanceof DSMClipboardInternal)) {
            throw new UnsupportedOperationException(String.format("Expected type of %s, but was %s.",
                    DSMClipboardInternal.class.getSimpleName(),
                    property == null ? "null" : property.getClass().getSimpleName()));
        }
        DSMClipboardInternal dsmProp = (DSMClipboardInternal) property;
        Object value = dsmProp.getObjectValue();
        if (value instanceof DSMClipboardPage) {
            setPageValueByIndex(index, (DSMClipboardPage) value, property.getName());
        } else {
            setValueByIndex(index, value);
        }
    }

    /**
     * Lists and pages report their element or property count; any other value reports the length
     * of its text, so 12345 gives 5, and an absent value gives 0.
     */
    int getSizeByIndex(int index) {
        Object value = values.getByIndex(index);
        if (value instanceof Collection) {
            return ((Collection) value).size();
        } else if (value instanceof ClipboardPage) {
            return ((ClipboardPage) value).size();
        }

        return value == null ? 0 : value.toString().length();

    }

    /**
     * Converts the stored value to BigDecimal: null or "" gives ZERO, numbers are converted by
     * PRNumberFormat, booleans give 1 or 0, and dates give their numeric date form.
     */
    @SuppressWarnings("deprecation")
    BigDecimal toBigDecimalByIndex(final String propName, int index) {
        Object value = values.getByIndex(index);
        try {
            if (isNullOrEmptyString(value)) {
                return ZERO;
            } else if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else if (value instanceof Number) {
                return PRNumberFormat.numberToBigDecimal((Number) value);
            } else if (value instanceof String) {
                // A string is read as a date only when the dictionary types the property as date
                // 'D' or date-time 'M'.
                switch (getType(propName)) {
                    case 'D':
                    case 'M':
                        Date theDate = convertToDate(value);
                        // The parsed Date is written back into the slot, so later reads of this
                        // property find a Date and skip parsing.
                        values.putByIndex(index, theDate);
                        return new BigDecimal(PRDateFormat.toDoubleAsDate(theDate));

                    default:
                        return new BigDecimal((String) value);
                }
            } else if (value instanceof Boolean) {
                Boolean bool = (Boolean) value;
                return new BigDecimal(bool.booleanValue() ? 1 : 0);
            } else if (value instanceof Date) {
                return new BigDecimal(PRDateFormat.toDoubleAsDate((Date) value));
            }
            // Thrown inside the try, so it is rewrapped just like the parse failures.
            throw new NumberFormatException("Cannot cast to big decimal the value " + value);
        } catch (NumberFormatException nfe) {
            // Every failure surfaces as InvalidValueException whose detail starts with the dotted
            // property name and a tab, for example ".Amount\tCannot cast the value (abc) to
            // BigDecimal".
            throw new InvalidValueException("PropertyValueInvalid",
                    "." + propName + '\t' + "Cannot cast the value (" + convertToString(value, this, propName)
                            + ") to BigDecimal");
        }
    }

    /**
     * Boolean conversion does not rewrap errors; an unsupported type lets NumberFormatException
     * from convertToBoolean propagate.
     */
    boolean toBooleanByIndex(String propName, int index) {
        return convertToBoolean(values.getByIndex(index));
    }

    Date toDateByIndex(String propName, int index) {
        return toDateByIndex(propName, index, true);
    }

    /**
     * includeTime chooses date-time or date-only parsing for string values; parse and type
     * failures are rewrapped with the property name.
     */
    Date toDateByIndex(String propName, int index, boolean includeTime) {
        Object value = values.getByIndex(index);
        try {
            return convertToDate(value, includeTime);
        } catch (InvalidValueException ive) {
            throw new InvalidValueException("PropertyValueInvalid", "." + propName + '\t'
                    + "Cannot cast the value (" + convertToString(value, this, propName) + ") to Date");
        }
    }

    /**
     * Mirrors toBigDecimalByIndex for double, including the write-back of parsed date strings;
     * text that is not a number fails in Double.parseDouble and is rewrapped.
     */
    @SuppressWarnings("deprecation")
    double toDoubleByIndex(String propName, int index) {
        Object value = values.getByIndex(index);
        try {
            if (isNullOrEmptyString(value)) {
                return 0;
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else if (value instanceof String) {
                switch (getType(propName)) {
                    case 'D':
                    case 'M':
                        Date theDate = convertToDate(value);
                        values.putByIndex(index, theDate);
                        return PRDateFormat.toDoubleAsDate(theDate);

                    default:
                        String string = (String) value;
                        return Double.parseDouble(string);
                }
            } else if (value instanceof BigDecimal) {
                BigDecimal decimal = (BigDecimal) value;
                return decimal.doubleValue();
            } else if (value instanceof Boolean) {
                Boolean bool = (Boolean) value;
                return bool.booleanValue() ? 1 : 0;
            } else if (value instanceof Date) {
                return PRDateFormat.toDoubleAsDate((Date) value);
            }
            throw new NumberFormatException("Can't cast to double the value " + value);
        } catch (NumberFormatException nfe) {
            throw new InvalidValueException("PropertyValueInvalid",
                    "." + propName + '\t' + "Cannot cast the value (" + convertToString(value, this, propName)
                            + ") to double");
        }
    }

    /**
     * Rewraps convertToInteger failures with the property name and the value as text.
     */
    int toIntegerByIndex(String propName, int index) {
        Object value = values.getByIndex(index);
        try {
            return convertToInteger(value);
        } catch (NumberFormatException nfe) {
            throw new InvalidValueException("PropertyValueInvalid",
                    "." + propName + '\t' + "Cannot cast the value (" + convertToString(value, this, propName)
                            + ") to integer");
        }
    }

    /**
     * Renders the slot as text without a property name; null becomes "".
     */
    String toStringByIndex(int index) {
        return convertToString(values.getByIndex(index), this, null);
    }

    /**
     * Copies one stored value into the target property at reference on startFrom. The target is
     * cleared first, so a failed conversion leaves it empty.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    ClipboardProperty convertToNormalPropertyByIndex(String propName, int index, PublicAPI tools,
                                                     ClipboardPage startFrom, String reference) {
        Object value = values.getByIndex(index);

        ClipboardProperty newProperty = startFrom.getProperty(reference);
        newProperty.clearValue();
        // List elements are added in order; DSM pages among them become new platform pages built
        // from their own class and name, and other elements are added as they are.
        if (value instanceof List) {
            List list = (List) value;

            for (Object p : list) {
                if (p instanceof DSMClipboardPage) {
                    newProperty.add(((DSMClipboardPage) p).convertToNormalPage(tools));
                } else {
                    newProperty.add(p);
                }
            }
        } else if (value instanceof DSMClipboardPage) {
            // A nested page with a concrete class gets a new platform page of that class; one
            // without a class fills the target's existing page at reference instead.
            DSMClipboardPage pageValue = (DSMClipboardPage) value;
            String pxObjClass = pageValue.getClassName();
            ClipboardPage page = null;
            if (StringUtils.isNotEmpty(pxObjClass) && !pxObjClass.equals("@baseclass")) {
                page = tools.createPage(pxObjClass, "");
            } else {
                page = startFrom.getPage(reference);
            }
            pageValue.convertToNormalPage(tools, page);
            // Platform properties take the two-argument setValue with true; other property
            // implementations receive the page through putPage on startFrom.
            if (newProperty instanceof PegaClipboardProperty) {
                PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                pegaClipboardProperty.setValue(page, true);
            } else {
                startFrom.putPage(reference, page);
            }
        } else {
            // Scalars are converted to the type that the target property declares, not to the type
            // of the stored object; 'M' keeps the time part and 'D' drops it.
            if (newProperty instanceof PegaClipboardProperty) {
                PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                try {
                    switch (newProperty.getType()) {
                        case 'R': {
                            pegaClipboardProperty.setValue(toBigDecimalByIndex(propName, index), true);
                            break;
                        }
                        case 'N': {
                            pegaClipboardProperty.setValue(toIntegerByIndex(propName, index), true);
                            break;
                        }
                        case 'E': {
                            pegaClipboardProperty.setValue(toDoubleByIndex(propName, index), true);
                            break;
                        }
                        case 'S': {
                            pegaClipboardProperty.setValue(toBooleanByIndex(propName, index), true);
                            break;
                        }
                        case 'M': {
                            oLog.debug("Converting datetime to platform clipboard as datetime [%s = '%s']", propName, value);
                            pegaClipboardProperty.setValue(toDateByIndex(propName, index, true), true);
                            break;
                        }

                        case 'D': {
                            // date property: parsed without the time part
                            oLog.debug("Converting date to platform clipboard as date [%s = '%s']", propName, value);
                            pegaClipboardProperty.setValue(toDateByIndex(propName, index, false), true);
                            break;
                        }

                        default: {
                            // Mode 'J' targets receive the raw stored object, and every other
                            // target gets the string form.
                            if ('J' == newProperty.getMode()) {
                                pegaClipboardProperty.setValue(getObjectByIndex(index), true);
                            } else {
                                pegaClipboardProperty.setValue(getStringByIndex(index, this, propName), true);
                            }
                        }
                    }
                } catch (InvalidValueException ive) {
                    // A value that fails conversion is logged, and the target property stays
                    // cleared.
                    oLog.warn(String.format("Can't convert DSM property %s to PegaClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, pegaClipboardProperty.getTypeName(), convertToString(value, this, propName)));
                }
            } else {
                // The same switch for other property implementations, using the single-argument
                // setValue.
                try {
                    switch (newProperty.getType()) {
                        case 'R': {
                            newProperty.setValue(toBigDecimalByIndex(propName, index));
                            break;
                        }
                        case 'N': {
                            newProperty.setValue(toIntegerByIndex(propName, index));
                            break;
                        }
                        case 'E': {
                            newProperty.setValue(toDoubleByIndex(propName, index));
                            break;
                        }
                        case 'S': {
                            newProperty.setValue(toBooleanByIndex(propName, index));
                            break;
                        }
                        case 'D': {
                            newProperty.setValue(toDateByIndex(propName, index));
                            break;
                        }
                        default: {
                            if ('J' == newProperty.getMode()) {
                                newProperty.setValue(getObjectByIndex(index));
                            } else {
                                newProperty.setValue(getStringByIndex(index, this, propName));
                            }
                        }
                    }
                } catch (InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to ClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, newProperty.getTypeName(), convertToString(value, this, propName)));
                }
            }
        }

        return newProperty;
    }

    /**
     * <p>
     * This is code is similar to
     * {@link #convertToNormalPropertyByIndex(String, int, PublicAPI, ClipboardPage, String)}
     * but for virtual properties
     * </p>
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    ClipboardProperty convertToVirtualPropertyByIndex(String propName, int index, PublicAPI tools,
                                                      ClipboardPage startFrom, String reference) {
        // Like convertToNormalPropertyByIndex, but it hands page lists to the target as a virtual
        // list instead of copying the pages, and it does not clear the target first.
        Object value = values.getByIndex(index);

        ClipboardProperty newProperty = startFrom.getProperty(reference);

        if (value instanceof List) {
            List<DSMClipboardPage> list = (List) value;

            // The virtual list is built from the parent page's pyObjClass, the stored list cast as
            // DSM pages, and the attribute names taken from pyMapping.
            try {
                ((ClipboardPropertyAPI) newProperty).adoptVirtualPageList(tools.getThread(),
                        new DSMVirtualPageList(newProperty.getParentPage().getString("pyObjClass"), list,
                                buildAttributeArray(newProperty.getParentPage()),
                                getPropertyInfoProvider()));
            } catch (Throwable t) {
                // Any failure, errors included, is rethrown unchecked with the original as its
                // cause.
                throw new RuntimeException(t);
            }
        } else if (value instanceof DSMClipboardPage) {
            DSMClipboardPage pageValue = (DSMClipboardPage) value;
            String pxObjClass = pageValue.getClassName();
            ClipboardPage page = null;
            if (StringUtils.isNotEmpty(pxObjClass) && !pxObjClass.equals("@baseclass")) {
                page = tools.createPage(pxObjClass, "");
            } else {
                page = startFrom.getPage(reference);
            }
            // A single nested page is still copied into a platform page, as in the normal
            // conversion.
            startFrom.putPage(reference, pageValue.convertToNormalPage(tools, page));
        } else {
            // Scalar conversion uses a type switch like the normal conversion's, and failures are
            // logged as warnings.
            if (newProperty instanceof PegaClipboardProperty) {
                PegaClipboardProperty pegaClipboardProperty = (PegaClipboardProperty) newProperty;
                try {
                    switch (newProperty.getType()) {
                        case 'R': {
                            pegaClipboardProperty.setValue(toBigDecimalByIndex(propName, index), true);
                            break;
                        }
                        case 'N': {
                            pegaClipboardProperty.setValue(toIntegerByIndex(propName, index), true);
                            break;
                        }
                        case 'E': {
                            pegaClipboardProperty.setValue(toDoubleByIndex(propName, index), true);
                            break;
                        }
                        case 'S': {
                            pegaClipboardProperty.setValue(toBooleanByIndex(propName, index), true);
                            break;
                        }
                        case 'D': {
                            pegaClipboardProperty.setValue(toDateByIndex(propName, index), true);
                            break;
                        }
                        default: {
                            if ('J' == newProperty.getMode()) {
                                pegaClipboardProperty.setValue(getObjectByIndex(index), true);
                            } else {
                                pegaClipboardProperty.setValue(getStringByIndex(index, this, propName), true);
                            }
                        }
                    }
                } catch (InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to PegaClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, pegaClipboardProperty.getTypeName(), convertToString(value, this, propName)));
                }
            } else {
                try {
                    switch (newProperty.getType()) {
                        case 'R': {
                            newProperty.setValue(toBigDecimalByIndex(propName, index));
                            break;
                        }
                        case 'N': {
                            newProperty.setValue(toIntegerByIndex(propName, index));
                            break;
                        }
                        case 'E': {
                            newProperty.setValue(toDoubleByIndex(propName, index));
                            break;
                        }
                        case 'S': {
                            newProperty.setValue(toBooleanByIndex(propName, index));
                            break;
                        }
                        case 'D': {
                            newProperty.setValue(toDateByIndex(propName, index));
                            break;
                        }
                        default: {
                            if ('J' == newProperty.getMode()) {
                                newProperty.setValue(getObjectByIndex(index));
                            } else {
                                newProperty.setValue(getStringByIndex(index, this, propName));
                            }
                        }
                    }
                } catch (InvalidValueException ive) {
                    oLog.warn(String.format("Can't convert DSM property %s to ClipboardProperty. Property is of type %s, but the value was \"%s\"", propName, newProperty.getTypeName(), convertToString(value, this, propName)));
                }
            }
        }

        return newProperty;
    }

    /**
     * Collects pyPropertyName from each page in the parent's pyMapping list, in iteration order;
     * with two mappings the array has length 2, and index 0 holds the first page's name.
     */
    private String[] buildAttributeArray(ClipboardPage parentPage) {
        ClipboardProperty mappings = parentPage.getProperty("pyMapping");

        Iterator<?> it = mappings.iterator();

        String[] attributes = new String[mappings.size()];
        int index = 0;

        while (it.hasNext()) {
            ClipboardPageAPI value = (ClipboardPageAPI) ((ClipboardProperty) it.next()).getPageValue();

            attributes[index] = value.getRawString("pyPropertyName", false);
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
        return com.lanritec.belvarex.pub.util.StringUtils.isBlank(clazz) ? "@baseclass" : clazz;
    }

    /**
     * Returns null when there is no provider.
     */
    PropertyInfoAPI.I getPropertyInfo(String propName) {
        if (propertyInfoProvider != null) {
            // Group containers have no class, so all their members share the parent's list entry:
            // for a group stored under Addresses on a page of some class, the lookup is that class
            // with "Addresses(_)" whatever propName is. This needs the group's parent link to be
            // set.
            if (isGroup()) {
                String parentClass = parent.getParentPage().getClassName();
                String parentProperty = parent.getParentProperty().getName();
                return (PropertyInfoAPI.I) propertyInfoProvider
                        .getPropertyInfo(parentClass, parentProperty + "(_)");
            } else {
                return (PropertyInfoAPI.I) propertyInfoProvider.getPropertyInfo(
                        getClassName(), propName);
            }
        }
        return null;
    }

    /**
     * Renaming only changes the stored name, and it always reports success.
     */
    @Override
    public boolean rename(String aNewPageName) {
        setName(aNewPageName);
        return true;
    }

    @Override
    public void setName(String aNewPageName) {
        pageName = aNewPageName;
    }

    /**
     * Pages inside a group report the page that owns the group, not the group container.
     */
    @Override
    public ClipboardPage getParentPage() {
        return parent.getParentPage();
    }

    @Override
    public ClipboardProperty getParentProperty() {
        return parent.getParentProperty();
    }

    /**
     * Follows parent links up to the page that has no parent; a detached page is its own top.
     */
    @Override
    public ClipboardPage getTopLevelPage() {
        ClipboardPage current = this;
        while (current.getParentPage() != null) {
            current = current.getParentPage();
        }
        return current;
    }

    @Override
    public ClipboardPage getTopLevelPage(String aExcludedClass) {
        // the excluded class is ignored
        return getTopLevelPage();
    }

    /**
     * Links this page to a parent under a single-page property; the index -1 marks that there is
     * no list position.
     */
    void updateParent(DSMClipboardPage aParent, String parentProperty) {
        parent = new ParentContainer(aParent, parentProperty);
    }

    /**
     * Links this page as the index-th entry, counted from 1, of a list property.
     */
    void updateParent(DSMClipboardPage aParent, String parentProperty, int index) {
        parent = new ParentContainer(aParent, parentProperty, index);
    }

    /**
     * Called when the page is replaced in its parent's slot.
     */
    private void removeParentPage() {
        parent = ParentContainer.EMPTY;
    }

    /**
     * Returns the page's own storage object.
     */
    ClipboardStorage getStorage() {
        return values;
    }

    /**
     * Immutable record of where a page sits: the owning page, the property name, and the 1-based
     * list index or -1 for none.
     */
    private static class ParentContainer {

        /**
         * Shared detached marker; the page's getReference checks for it before building a path
         * from it.
         */
        private static final ParentContainer EMPTY = new ParentContainer(null, null);

        // A page inside a page group has the group page as its parent; the group itself
        // is skipped when resolving the parent page
        private final DSMClipboardPage parent;
        private final String parentProperty;
        private final int index;

        private ParentContainer(DSMClipboardPage parent, String aPropertyName) {
            this(parent, aPropertyName, -1);
        }

        public ParentContainer(DSMClipboardPage parent, String aPropertyName, int aIndex) {
            this.parent = parent;
            this.parentProperty = aPropertyName;
            this.index = aIndex;
        }

        public ClipboardPage getParentPage() {
            if (parent != null) {
                return parent.isGroup() ? parent.getParentPage() : parent;
            }
            return null;
        }

        /**
         * For a list member, an index above 0 selects that entry of the parent property; otherwise
         * the property itself is returned. A container with no parent or property gives null.
         */
        public ClipboardProperty getParentProperty() {
            if (parent != null && parentProperty != null) {
                ClipboardProperty property = parent.getProperty(parentProperty);
                if (index > 0) {
                    property = property.getPropertyValue(index);
                }
                return property;
            } else {
                return null;
            }
        }

        /**
         * Appends to the parent's reference: group members use a subscript, such as
         * "Customer.Addresses(Home)", other pages use a dot step, such as "Customer.Address", and
         * list members add their position, such as "Customer.Items(2)".
         */
        public String getReference() {
            String propertyRef = parent.getReference()
                    + (parent.isGroup() ? "(" + parentProperty + ")"
                    : "." + parentProperty);

            if (index > 0) {
                propertyRef = propertyRef + "(" + index + ")";
            }

            return propertyRef;
        }

    }

    /**
     * Relinks every nested DSM page reachable through page values and lists, depth first, so that
     * parent lookups and references reflect the current structure.
     */
    public void sanitizeChildPageAbsoluteReferences() {
        // Let each child page know its parent, recursively.
        for (String propName : values.getNames()) {
            ClipboardProperty property = getIfPresent(propName);
            // Only DSM property views are followed; values reached through other property types
            // are left untouched.
            if (property != null && property instanceof DSMClipboardProperty) {
                Object propObj = property.getObjectValue();
                if (propObj instanceof DSMClipboardPage) {
                    DSMClipboardPage page = (DSMClipboardPage) propObj;
                    page.updateParent(this, propName);
                    page.sanitizeChildPageAbsoluteReferences();
                } else if (propObj instanceof List) {
                    @SuppressWarnings({"unchecked"}) List<Object> propObjList = (List<Object>) propObj;
                    int size = propObjList.size();
                    for (int i = 0; i < size; i++) {
                        Object objInList = propObjList.get(i);
                        if (objInList instanceof DSMClipboardPage) {
                            DSMClipboardPage pageInList = (DSMClipboardPage) objInList;
                            // List positions are recorded 1-based, matching getIndexedPageByIndex.
                            pageInList.updateParent(this, propName, i + 1);
                            pageInList.sanitizeChildPageAbsoluteReferences();
                        }
                    }
                }
            }
        }
    }

    /**
     * The shared "empty" check for the converters: null or exactly the empty string, so whitespace
     * does not count as empty.
     */
    private static boolean isNullOrEmptyString(Object value) {
        return value == null || "".equals(value);
    }

}
