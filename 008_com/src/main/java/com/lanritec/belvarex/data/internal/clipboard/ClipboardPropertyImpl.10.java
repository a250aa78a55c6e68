package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.Iterator;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {


    /**
     * This is read once when the class loads, and it defaults to true. resolveReferenceProperty
     * uses it to decide whether auto-populate keys are kept on the page when no reference link can
     * be rebuilt.
     */
    static final boolean gPreserveExistingDataOnAutoPopulatePropertyOnOpen = PREngineProvider.getExec().getSettings().getAsBoolean("/compatibility/PreserveExistingDataOnAutoPopulatePropertyOnOpen", true);

    protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);

    private ClipboardPageImpl mPageValue;

    /**
     * This flag is static, so the lower-scope warning is shared by every instance of this class.
     * Once one property logs it, no other property does.
     */
    private static boolean isWarningRaisedForDownScopeReference = false;

    /**
     * <B>For diagnostic and testing use only</B>
     * Returns a description of the reference information, if any, of this property.
     * If this is not a reference property the text returned will indicate that.
     * If this is a reference property, then the level information and the target information
     * will be returned.
     * Because it can take a while to resolve the expanded target property name, that information
     * may be omitted.
     */
    @Override
    public String getReferenceInformation() {
        return getReferenceInformation(true);
    }

    /**
     * <B>For diagnostic and testing use only</B>
     * Returns a description of the reference information, if any, of this property.
     * If this is not a reference property the text returned will indicate that.
     * If this is a reference property, then the level information and the target information
     * will be returned.
     * Because it can take a while to resolve the expanded target property name, that information
     * may be omitted.
     */
    public String getReferenceInformation(boolean aResolveSourceProperty) {

        StringBuilder info = StringBuilderFactory.acquire();

        info.append("Is reference = ").append(isReferenceFlag());
        if (isReferenceFlag()) {
            if (getmReferenceInformation() == null) {
                info.append("; reference information is null");
            } else {
                // Resolving the target property can be slow, so callers may pass false to leave it
                // out.
                if (aResolveSourceProperty) {
                    info.append("; Target property = ").append(getmReferenceInformation().getSourceProperty(this, true, isDefinedAsAssociation()).getReference());
                }
                info.append("; Levels to parent = ");

                // -2: source is another named page; -1: deprecated top level syntax
                switch (getmReferenceInformation().getNumLevelsFromRefPropToParent()) {
                    case -2:
                        info.append("(using other named page '").append(getmReferenceInformation().getSourcePageName()).append("')");
                        break;
                    case -1:
                        info.append("(deprecated: using top level page)");
                        break;
                    default:
                        info.append(getmReferenceInformation().getNumLevelsFromRefPropToParent());
                }
                info.append("; Relative target = ").append(getmReferenceInformation().getSourcePropertyReference());
                info.append("; Total number of redirections = ").append(getmReferenceInformation().getNumberOfRedirections());
            }
        }
        // The builder came from StringBuilderFactory.acquire and is returned here as a String, so
        // info must not be used after this line.
        return StringBuilderFactory.exchangeForString(info);
    }

    /**
     * Sets this property to be a reference to the given source property.
     */
    @Override
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
        setAsReference(aThread, aSourceProperty, false);
    }

    @Override
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params) {
        setAsReference(aThread, aSourceProperty, false, params);
    }

    @Override
    public void setAsReference(PRThread aThread, String aPageName) {
        setAsReference(aThread, aPageName, null);
    }

    /**
     * Sets this page property to be a reference property to an existing/new page that can be determined
     * by aPageName and aParams.
     *
     * @param aThread the thread in which the page 'aPageName' exists
     * @param aPageName the name of the page to reference
     * @param aParams the parameter page for identifying the source page
     */
    @Override
    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams) {

        // The feature switch is checked before any lookup or page access, so a disabled node does
        // no work.
        if (gDisableReferenceProperties) {
            throw new UnsupportedOperationException("Reference Properties disabled on this node.");
        }

        if (aPageName == null) {
            throw new InvalidParameterException("aPageName cannot be null");
        }

        ClipboardPage sourcePage = ((IPRThread) aThread).getPageForAutoPopulate(aPageName, true);
        if (sourcePage == null) {
            throw new InvalidParameterException("Page '" + aPageName + "' not found");
        }
        ((ClipboardPageAPI) sourcePage).expandAll(true, true);

        // The reference check below depends on the dictionary definition, so an unknown property
        // or mode is looked up first.
        if (isUnknown() || (checkMode() == 'u')) {
            lookupDictionaryDefinition();
        }

        if (!isDefinedAsReference()) {
            throw new WrongModeException("WrongType" + "\t" + getReference() + "\t" + getTypeName() + "\t" + "setAsReference" + "\t" + "Reference Page");
        }

        // Embedded elements may have no definition of their own, so the parent property's
        // definition is used. The method fails only if neither definition exists.
        ImmutablePropertyInfo thisInfo = getPropertyInfoFromDictionary();
        if (thisInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) getParentProperty();
            if (parentProp != null) {
                thisInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (thisInfo == null) {
            throw new InvalidReferenceException(getReference(), "Property not defined: " + getReference());
        }

        if (isPage()) {
            String thisClass = thisInfo.getEmbeddedPageClass();
            String sourceClass = sourcePage.getClassName();

            // The check passes when the classes are equal. It is skipped when the source class is
            // empty, starts with "$", or is "-". Otherwise this property's class must appear among
            // the ancestors of the source class. For example, a source class whose ancestors
            // include this class is accepted; an unrelated class is rejected.
            if (!sourceClass.equals(thisClass) && sourceClass.length() > 0 && !sourceClass.startsWith("$") && !sourceClass.equals("-")) {
                boolean valid = false;
                ClassDefinition thisClassDef = aThread.getDatabase().getClassDef(sourceClass);
                Iterator ancestorIter = thisClassDef.getAncestorIter();
                while (ancestorIter.hasNext()) {
                    ClassDefinition cd = (ClassDefinition) ancestorIter.next();
                    if (cd.getName().equals(thisClass)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new InvalidReferenceException(getReference(), " class '" + thisClass + "' not compatible with source property class '" + sourceClass + "'");
                }

            }

            // Check the current Property and its parents for reference property previous defined
            boolean dontCheckImmediateParent = false;
            // If current Property is group or list then don't check it, but its parents
            // next time we need to check
            if (this.isGroupElement() || this.isListElement()) {
                ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) this.getParentProperty();
                if (parentProp.isReferenceFlag()) {
                    throw new InvalidReferenceException(getReference(), "cannot establish reference from this property because parent group or list is already established as a reference property");
                }
                // In case we are starting with a group or list we want to skip previous check for
                // current property
                dontCheckImmediateParent = true;
            }
            // Walk the parent chain; any parent defined as a reference property is resolved using
            // getThis so that its own parents are checked as well.
            ClipboardPropertyAPI curProp = this;
            while (curProp != null) {
                curProp = (ClipboardPropertyAPI) curProp.getParentProperty();
                if (curProp != null && !dontCheckImmediateParent) {
                    if (curProp.isDefinedAsReference()) {
                        // This is an implicit reference
                        ((ClipboardPropertyImpl) curProp).getThis(true, false);
                    }
                }
                // Only effective for the first iteration
                dontCheckImmediateParent = false;
            }

            // A source in a lower scope only triggers a warning. The reference is still created.
            if (isSourceObjectInLowerScope((ClipboardPageAPI) sourcePage)) {
                if (!isWarningRaisedForDownScopeReference) {
                    oLog.warnForced(getReference() + " should not reference a page in lower page scope. This configuration would be blocked in future releases.");
                    isWarningRaisedForDownScopeReference = true; // Enough to warn once
                }
            }

            // Only page-mode properties reach this point. Any other mode falls through to the
            // exception after this block.
            setmReferenceInformation(ReferencePropertyLinkBuilder.createLinkToClipboardPage(aThread, this, sourcePage, aParams, true));
            setmValueIs('I');
            return;


        }

        throw new InvalidReferenceException(getReference(), " cannot refer a page. Property has to be page mode.");
    }


    /**
     * Establishes a link from this reference property to the given source property.
     * This property has to be defined as a reference property in the dictionary, and its mode has to
     * match the mode of the source property unless the association key is used at runtime; otherwise
     * a WrongModeException is thrown.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, boolean aSupportDeprecatedTopSyntax) {
        setAsReference(aThread, aSourceProperty, aSupportDeprecatedTopSyntax, null);
    }

    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, boolean aSupportDeprecatedTopSyntax, StringMap params) {
        if (gDisableReferenceProperties) {
            throw new UnsupportedOperationException("Reference Properties disabled on this node.");
        }
        ClipboardPropertyAPI sourceProperty = (ClipboardPropertyAPI) aSourceProperty;

        if (isUnknown() || (checkMode() == 'u')) {
            lookupDictionaryDefinition();
        }

        // The dictionary lookup above runs even when the source is null. The null check only
        // guards the use of the source.
        if (aSourceProperty == null) {
            throw new InvalidParameterException("aSourceProperty cannot be null");
        }

        sourceProperty.expandStream();

        if (!isDefinedAsReference()) {
            throw new WrongModeException("WrongType" + "\t" + getReference() + "\t" + getTypeName() + "\t" + "setAsReference" + "\t" + "Reference Page");
        }

        if (sourceProperty.isUnknown() || (sourceProperty.checkMode() == 'u')) {
            sourceProperty.lookupDictionaryDefinition();
        }

        ImmutablePropertyInfo sourceInfo = sourceProperty.getPropertyInfoFromDictionary();
        if (sourceInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) sourceProperty.getParentProperty();
            if (parentProp != null) {
                sourceInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (sourceInfo == null) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "Property not defined: " + sourceProperty.getParentPage().getClassName() + " " + sourceProperty.getName());
        }

        // Modes must match exactly, unless the association key is used at runtime. In that case a
        // property may reference a source of a different mode.
        if (!isUseAssocKeyAtRuntimeFlag() && (checkMode() != sourceProperty.checkMode())) {
            throw new WrongModeException(sourceProperty.getReference(), PropertyInfoBase.getModeName(sourceProperty.checkMode()), sourceProperty.getClassName(), "setAsReference", PropertyInfoBase.getModeName(checkMode()));
        }
        sourceProperty.expandStream();

        ImmutablePropertyInfo thisInfo = getPropertyInfoFromDictionary();
        if (thisInfo == null) { // check if embedded
            ClipboardPropertyBase parentProp = (ClipboardPropertyBase) getParentProperty();
            if (parentProp != null) {
                thisInfo = parentProp.getPropertyInfoFromDictionary();
            }
        }
        if (thisInfo == null) {
            throw new InvalidReferenceException(getReference(), "Property not defined: " + this.getReference());
        }

        if (isPage()) {
            String thisClass = thisInfo.getEmbeddedPageClass();
            String sourceClass = sourceInfo.getEmbeddedPageClass();
            // The source class here comes from the source's dictionary definition, not from a page
            // instance. This differs from the page-name overload, which uses the page's own class
            // name.
            if (!sourceClass.equals(thisClass) && sourceClass.length() > 0 && !sourceClass.startsWith("$") && !sourceClass.equals("-")) {
                boolean valid = false;
                ClassDefinition thisClassDef = aThread.getDatabase().getClassDef(sourceClass);
                Iterator ancestorIter = thisClassDef.getAncestorIter();
                while (ancestorIter.hasNext()) {
                    ClassDefinition cd = (ClassDefinition) ancestorIter.next();
                    if (cd.getName().equals(thisClass)) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new InvalidReferenceException(getReference(), " class '" + thisClass + "' not compatible with source property class '" + sourceClass + "'");
                }

            }
        }

        // Self-reference is rejected here with its own message, before the parent walk would also
        // catch it.
        if (sourceProperty == this) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference self");
        }

        // Check the current Property and its parents for reference property previous defined
        boolean dontCheckImmediateParent = false;
        // If current Property is group or list then don't check it, but its parents
        // next time we need to check
        if (this.isGroupElement() || this.isListElement()) {
            ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) this.getParentProperty();
            if (parentProp.isReferenceFlag()) {
                throw new InvalidReferenceException(getReference(), "cannot establish reference from this property because parent group or list is already established as a reference property");
            }
            // In case we are starting with a group or list we want to skip previous check for
            // current property
            dontCheckImmediateParent = true;
        }
        // Walk the parent chain; the source must not be this property or one of its parents, and
        // any parent defined as a reference property is resolved using getThis.
        ClipboardPropertyAPI curProp = this;

        while (curProp != null) {
            // The comparison runs before moving up, so this property and every ancestor are
            // compared against the source. A source that is a parent would make the reference
            // contain itself.
            if (curProp == sourceProperty) {
                throw new InvalidReferenceException(sourceProperty.getReference(), "cannot establish reference to self or parent");
            }

            curProp = (ClipboardPropertyAPI) curProp.getParentProperty();

            // The type is checked before the cast, because parents may be other
            // ClipboardPropertyAPI implementations.
            if (curProp != null && curProp instanceof ClipboardPropertyImpl) {
                if (!dontCheckImmediateParent && curProp.isDefinedAsReference()) {
                    // This is an implicit reference
                    ((ClipboardPropertyImpl) curProp).getThis(true, false);
                }
            }
            // Only effective for the first iteration
            dontCheckImmediateParent = false;
        }

        // now make sure source is not a reference property
        if (sourceProperty.isDefinedAsReference()) {
            throw new InvalidReferenceException(sourceProperty.getReference(), "cannot reference another Reference property");
        }
        if (isSourceObjectInLowerScope(sourceProperty)) {
            if (!isWarningRaisedForDownScopeReference) {
                oLog.warnForced(getReference() + " should not reference a property in lower page scope. This configuration would be blocked in future releases.");
                isWarningRaisedForDownScopeReference = true; // Warn only once
            }
        }

        // Any earlier link is reset before the new one is stored, so a property holds only one
        // link at a time.
        if (hasReference()) {
            resetReferenceInformation();
        }

        // 'I' is set after the link is stored, just as the page-name overload does it.
        setmReferenceInformation(ReferencePropertyLinkBuilder.createLinkToClipboardProperty(aThread, this, sourceProperty, aSupportDeprecatedTopSyntax, true, params));
        setmValueIs('I');

        if (aThread != null) {
            PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
            if (pega != null && pega.isTraceEnabled("Reference Properties", (String) null)) {
                isReferenceFlag();
                // The association flag is forced to 'n' only while the trace text is built. Its
                // saved value is still passed to getSourceProperty as (ap == 'y'). The finally
                // block restores it even if logging throws, so tracing never changes the
                // property's association state.
                char ap = getmIsDefinedAsAssociation();
                try {
                    setmIsDefinedAsAssociation('n');
                    pega.logTraceEvent("Reference Properties",
                            "Reference Property",
                            null,
                            (String) null,
                            "From " + this.getmReferenceInformation().getReferencePropertyReference() + " to " + this.getmReferenceInformation().getSourceProperty(this, true, (ap == 'y')).
                                    getReference(), "Establishing link", true,
                            sourceInfo.isModePage() ? sourceProperty.getPageValue() : ClipboardPageFactoryImpl.acquire(), null, null);
                } finally {
                    setmIsDefinedAsAssociation(ap);
                }
            }
        }
        // Change tracking for the new link is recorded only when
        // gAvoidChangeTrackingForNewScalarProperty is set.
        if (ClipboardSettings.gAvoidChangeTrackingForNewScalarProperty) {
            trackChange(null);
        }
    }

    /**
     * @param aClipboardObj clipboard Object
     * @return whether source object(Page/Property) is in lower scope than Reference property
     */
    private boolean isSourceObjectInLowerScope(ClipboardObject aClipboardObj) {

        PageDirectory thisDir = this.getDirectory();
        int thisScope = (thisDir != null) ? thisDir.getScope() : -1;

        PageDirectory sourceDir = aClipboardObj.getDirectory();
        int sourceScope = (sourceDir != null) ? sourceDir.getScope() : -1;

        // A property or source with no directory gets scope -1, and then the result is false. So
        // references between objects outside any directory never raise the lower-scope warning.
        return (thisScope != -1 && sourceScope != -1) ? isInLowerScope(thisScope, sourceScope) : false;
    }

    // Scope 1 is above scopes 2 and 0; scope 2 is above scope 0
    private boolean isInLowerScope(int refScope, int sourceScope) {
        if (refScope == 1 && (sourceScope == 2 || sourceScope == 0)) {
            return true;
        }
        if (refScope == 2 && sourceScope == 0) {
            return true;
        }
        return false;
    }


    /*
     * Gets the ReferencePropertyLink.I (class holding the information about the reference)
     */
    @Override
    public ReferencePropertyLink.I getForwardReference() {
        return getmReferenceInformation();
    }

    /*
     * resolveReferenceProperty is used on page to replace referenceproperty
     * with the actual value. If property has a reference property set then it is
     * just returned.
     */
    @Override
    public void resolveReferenceProperty(IPRThread aThread) {
        // This is a no-op when references are disabled, when the property is already a reference,
        // or when no thread is available from the argument or from ThreadContainer. Only mode 'S'
        // properties are processed.
        if (gDisableReferenceProperties) {

            return;
        }
        if (isReferenceFlag()) {
            return;

        }
        PRThread thread = aThread;
        if (thread == null) {
            thread = ThreadContainer.get();
        }
        if (thread == null) {
            return;

        }
        char mode = getMode();
        if (mode == 'S') {
            expandStream();
            ClipboardPage curPageValue = mPageValue;
            // With no page value, checkAssociation may turn this into a reference, which ends the
            // resolve. Otherwise an empty page is attached and nothing more is read, since a new
            // page has no auto-populate maps.
            if (mPageValue == null) {

                checkAssociation(aThread);
                if (isReferenceFlag()) {

                    return;

                }
                if (mPageValue == null) {
                    setValue(newPage(), false, true);

                    return;

                }
                curPageValue = mPageValue;
            }
            StringMap keys = null;
            ClipboardProperty keyMap = null;
            if (ClipboardSettings.gEnableAutoPopulate) {
                // Entries with a null or blank key are skipped. Clipboard lists are 1-based, so
                // the loop runs from 1 to size inclusive. The map is removed after reading so it
                // is not applied again on a later resolve.
                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzAutoPopulateMap", true, true);
                if (keyMap != null) {
                    keys = new HashStringMap();

                    for (int i = 1; i <= keyMap.size(); ++i) {
                        ClipboardPage page = keyMap.getPageValue(i);
                        String key = page.getString("pzAutoPopulateKey");
                        if (key != null && key.trim().length() > 0) {
                            keys.putString(key, page.getString("pzAutoPopulateVal"));
                        }
                    }
                    keyMap.removeFromClipboard();
                }

                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzNonReferenceDataObjectAutoPopulateParamMap", true, true);
                // The params map is read and removed only when no runtime params are set yet. If
                // params already exist, the map stays on the page untouched. Keys here are not
                // filtered for blanks.
                if (getRuntimeDataObjectParams() == null || getRuntimeDataObjectParams().isEmpty()) {

                    if (keyMap != null && keyMap.size() > 0) {
                        StringMap dataObjectParams = new HashStringMap();
                        for (int i = 1; i <= keyMap.size(); ++i) {
                            ClipboardPage page = keyMap.getPageValue(i);
                            dataObjectParams.putString(page.getString("pzAutoPopulateKey"), page.getString("pzAutoPopulateVal"));
                        }
                        setRuntimeDataObjectParams(dataObjectParams);
                        keyMap.removeFromClipboard();
                    }
                }

                keyMap = ((ClipboardPageAPI) curPageValue).getIfPresent("pzAutoPopulateKeyMap", true, true);
                // This follows the same rule as the params map: it is read and removed only when
                // no runtime keys are set yet.
                if (getRuntimeDataObjectKeys() == null || getRuntimeDataObjectKeys().isEmpty()) {

                    if (keyMap != null && keyMap.size() > 0) {
                        StringMap dataObjectKeys = new HashStringMap();
                        for (int i = 1; i <= keyMap.size(); ++i) {
                            ClipboardPage page = keyMap.getPageValue(i);
                            dataObjectKeys.putString(page.getString("pzAutoPopulateKey"), page.getString("pzAutoPopulateVal"));
                        }
                        setRuntimeDataObjectKeys(dataObjectKeys);
                        keyMap.removeFromClipboard();
                    }
                }
            }
            // keys is null when auto-populate is disabled or the page has no pzAutoPopulateMap.
            ReferencePropertyLink.I deserializedLink = StorageStreamCommonImpl.deserializeOneForwardPageToPageReference(this, curPageValue, keys);
            if (deserializedLink == null) {
                // Without the setting, or with no auto-populate keys, the page value is left as it
                // is and the property stays a plain page.
                if (gPreserveExistingDataOnAutoPopulatePropertyOnOpen && (keys != null)) { // NOPMD

                    setRuntimeDataObjectParams(keys);
                    // include the data on the properties
                    mPageValue.putAll(keys);
                    setmValueIs('I');
                }

                return;
            }
            setmReferenceInformation(deserializedLink);

            // The page is only rewritten when no runtime params or keys were set, and only when
            // the link does not point at a top-level page. If the link has source keys, the page
            // holds exactly those keys. If not, the page is emptied and detached from its parent.
            if (getRuntimeDataObjectParams() == null && getRuntimeDataObjectKeys() == null) {
                if (!deserializedLink.isReferringATopLevelPage()) {

                    if (deserializedLink.getKeysForSourcePage() != null) {
                        mPageValue.clear(true, true);
                        mPageValue.putAll(deserializedLink.getKeysForSourcePage());
                    } else {

                        ((ClipboardPageAPI) curPageValue).clear(true, true);
                        ((ClipboardPageAPI) curPageValue).setParent(null);
                    }
                }
            }
        }
    }

    /*
     * resolveReferenceProperty is used on page to resolve referenceproperty in
     * a page list.
     */
    @Override
    public void resolveReferenceProperty(int aIndex) {
        if (gDisableReferenceProperties) {
            return;
        }

        if (getMode() == 'L') {
            // Only elements that are ClipboardPropertyImpl are resolved; any other element is left
            // as it is.
            ClipboardProperty curPropValue = getPropertyValue(aIndex);

            // resolve reference property only if it is relevant.
            if (curPropValue instanceof ClipboardPropertyImpl) {
                ((ClipboardPropertyImpl) curPropValue).resolveReferenceProperty();
            }
        }
    }

    /*
     * resolveReferenceProperty is used on page to resolve referenceproperty in
     * a page group.
     */
    @Override
    public void resolveReferenceProperty(String aSubscript) {
        if (gDisableReferenceProperties) {
            return;
        }

        if (getMode() == 'G') {
            // The cast assumes every group element is a ClipboardPropertyImpl.
            ClipboardPropertyImpl curPropValue = (ClipboardPropertyImpl) getPropertyValue(aSubscript);
            curPropValue.resolveReferenceProperty();
        }
    }

    @Override
    public boolean isVirtualProperty() {
        // The check asks the resolved target from getThis, so a reference reports the virtual
        // state of its source.
        ClipboardPropertyAPI lThis = getThis();
        return lThis.isLightWeightList();
    }

    @Override
    public String getVirtualStreamName() {
        // This implementation always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getExpectedSize() {
        // This implementation always throws.
        throw new UnsupportedOperationException();
    }


    /**
     * Adopts the property to hold onto a virtual page list created elsewhere. This method assumes that the pyMapping
     * property is located on the the parent page.
     *
     * @param aThread       the thread that the operation applies to.
     * @param aContainer    the virtual page list that will be held by this property.
     * @return true if a page list (or any other ClipboardPropertyAPI) was adopted, false otherwise.
     */
    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer) {
        // Cleanup of the virtual list defaults to true.
        return adoptVirtualPageList(aThread, aContainer, true);
    }

    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList) {
        ClipboardPageAPI parent = (ClipboardPageAPI) getParentPage();
        // The mappings are taken from pyMapping on the parent page, never from this property.
        ClipboardProperty mappings = parent.getProperty("pyMapping");

        return adoptVirtualPageList(aThread, aContainer, mappings, aCleanupVirtualList);
    }

    /**
     * Adopts the property to hold onto a virtual page list created elsewhere.
     *
     * @param aThread       the thread that the operation applies to.
     * @param aContainer    the virtual page list that will be held by this property.
     * @param aMappings     the mappings that should be used to interpret the virtual
     *                      page list.
     * @param aCleanupVirtualList
     *                      the behavior flag that determines if the virtual page list
     *                      should
     *                      be cleared prior to being used.
     * @return true if a page list (or any other ClipboardPropertyAPI) was adopted,
     *         false otherwise.
     */
    @Override
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList) {
        // The extra argument is null.
        return adoptVirtualPageList(aThread, aContainer, aMappings, aCleanupVirtualList, null);
    }


}
