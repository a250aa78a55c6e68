/*
 * Declares the engine's per-class dictionary view, extending ClassInfo with a tenant id, property
 * lookups by relative reference, access to property definitions and the class's cache bridge. The
 * getImmutablePropertyInfo overloads differ only in whether case is ignored and whether a
 * clipboard property is supplied. getPropertyInfoDatum and getPropertyInfoFromDatum split a lookup
 * in two steps: the first finds the dictionary's datum for a property, and the second builds the
 * information from that datum for a reference. The destructor ends the object's use.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * The engine's view of a class's dictionary information: the public ClassInfo plus the tenant,
 * the property definitions and the cache handle; ClassInfoImpl implements it.
 */
public interface EngineClassInfo extends ClassInfo
{
    String getTenantId();

    /**
     * The information of the property the reference names, relative to this class; the
     * reference may hold wild cards when the flag says so. Names are matched ignoring case.
     */
    ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards);

    /**
     * As {@link #getImmutablePropertyInfo(String, boolean)}, matching names ignoring case only when asked.
     */
    ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards, boolean aIgnoreCase);

    /**
     * As {@link #getImmutablePropertyInfo(String, boolean)}, for the given clipboard property
     * (whose own definition is preferred when it has one).
     */
    ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards,
        com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI aProp);

    /**
     * The overload that takes every argument: the case flag together with the clipboard property
     * whose own definition is preferred.
     */
    ImmutablePropertyInfo getImmutablePropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards,
        boolean aIgnoreCase, com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI aProp);

    /**
     * The information of the property at the end of the reference, walking down the embedded
     * page properties; the reference may hold wild cards when the flag says so.
     */
    ImmutablePropertyInfo getImmutableTerminalPropertyInfo(String aRelativeReference, boolean aReferenceMayContainWildCards);

    /**
     * Finds the definition page by the plain property name, not by a relative reference.
     */
    ClipboardPage getPropertyDefinition(String aPropName);

    /**
     * The dictionary's datum of the named property as seen from this class (null when the class
     * has no such property).
     */
    PropertyInfoDatum getPropertyInfoDatum(String aRelativeReference, String aPropName,
        com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI aProp);

    /**
     * The property information a datum holds for this class and reference.
     */
    ImmutablePropertyInfo getPropertyInfoFromDatum(PropertyInfoDatum aDatum, String aRelativeReference, String aPropName,
        boolean aReferenceMayContainWildCards, boolean aIgnoreCase);

    /**
     * The cache bridge that this class info holds.
     */
    CacheBridgeAPI.I getCacheBridge();

    /**
     * Releases what the class info caches; it is not used afterwards.
     */
    void destructor();
}
