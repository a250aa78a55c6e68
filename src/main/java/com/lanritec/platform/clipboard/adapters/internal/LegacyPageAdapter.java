package com.lanritec.platform.clipboard.adapters.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.LightWeightClipboardPageChangeIndicator;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.BlobPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.CompositePageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.feature.StacklessCannotResolveTopLevelPageException;
import com.lanritec.platform.clipboard.feature.StacklessUnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.DesignTimeTreeImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagesPropertyVisitor;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagesUnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.PageProviderEntrySetIterator;
import com.lanritec.platform.clipboard.property.visitor.internal.UpdateChangeTrackersOnDeletionVisitor;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.LegacyToReduxConverter;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An Adapter class that allows the Redux API to simulate the behavior of the legacy API for classic operations of
 * ClipboardPage API.
 * <p>
 * Furthermore, it also provides a new way handling of shortcuts by introducting a new method isShortcut()
 * 
 * @see ClipboardPage
 * 
 */
public class LegacyPageAdapter implements ClipboardPageAPI {
	
    /**
     * Holds the version of this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(LegacyPageAdapter.class);

    protected static final String ON_PAGE_NAMED = "An unsupported operation was attempted on page named : ";

    private static final String MESSAGING_FEATURE_NOT_ENABLED = "Messaging feature not enabled on page named : %s";
    
    public static final ClipboardQueryResolver gAtomicResolver = new AtomicReferenceQueryResolver();
	
	/**
	 * Created lazily by getLegacyConverter and then shared by every adapter.
	 */
	private static LegacyToReduxConverter legacyConverter = null;
    
    /**
     * Filled by the first constructor that receives a non-null resolver. Later adapters built
     * without a resolver reuse that one.
     */
    private static ClipboardQueryResolver gComplexResolver = null;

    protected static final byte IS_SHORTCUT = 0x1;
    
    protected static final byte IS_ASYNC_LOAD = 0x2;
    
    protected static final byte IS_IN_DECLARATIVELOAD = 0x4;
    
    protected static final byte IS_VALID = 0x8;
    
    private static final byte IS_LOAD_ONLY = 0x10;
    
    private static final byte IS_PENDING_PASSIVATION = 0x20;
    
    PageInternal mPage;
    
    IClipboardPageChangeIndicator changeIndicator;
    
    private ClipboardPageAPI mFailSafePage;

	protected ClipboardQueryResolver mQueryResolver;
    
    protected PageFactory mPageFactory;
    
    /**
     * Bit set for the IS_* flags below; each flag is one bit, so several can be on at once. For
     * example, a shortcut page that is valid holds 0x1 | 0x8 = 0x9.
     */
    private byte mBooleanSettings = 0x0;

    private long mDeclarePageLoadTime = 0;
    
    private String mTentantID;
    
	public LegacyPageAdapter(Page aPage, PageFactory aPageFactory) {
		this(aPage, aPageFactory, gComplexResolver);
	}
	
    
	public LegacyPageAdapter(Page aPage, PageFactory aPageFactory, ClipboardQueryResolver aQueryResolver) {
		this(aPage, aPageFactory, null, aQueryResolver);
	}

	/**
	 * Constructor used in ClipboardPageAdapterImpl to construct this class. Can also be used for testing, by passing in
	 * a null factory if you don't plan on calling any method that would need it.
	 * 
	 * @param aPage The page object on which we'll work.
	 * @param aPageFactory Factory to use in case we must create pages with a certain compositedataprovider (for nice
	 *            features and all).
	 * @param aLegacyPageForFailSafe - this will be checked as a fallback method for the operations implemented with
	 *            Redux if noone else throws an exception. If we don't actually implement this page class (because we
	 *            are a LegacyObject), then we should call the complete implementation on a LegacyPageImpl as a fallback
	 *            api.
	 */
	public LegacyPageAdapter(Page aPage, PageFactory aPageFactory,
			   ClipboardPageAPI aLegacyPageForFailSafe) {
		this(aPage, aPageFactory, aLegacyPageForFailSafe, gComplexResolver);
	}
	
	
	/**
	 * Constructor used in ClipboardPageAdapterImpl to construct this class. Can also be used for testing, by passing in
	 * a null factory if you don't plan on calling any method that would need it.
	 * 
	 * @param aPage The page object on which we'll work.
	 * @param aPageFactory Factory to use in case we must create pages with a certain compositedataprovider (for nice
	 *            features and all).
	 * @param aLegacyPageForFailSafe - this will be checked as a fallback method for the operations implemented with
	 *            Redux if noone else throws an exception. If we don't actually implement this page class (because we
	 *            are a LegacyObject), then we should call the complete implementation on a LegacyPageImpl as a fallback
	 *            api.
	 * @param aQueryResolver Resolver to be used in case we must handle complex query. A null value falls back to the
	 *            atomic resolver.
	 */
	public LegacyPageAdapter(Page aPage, PageFactory aPageFactory,
			   ClipboardPageAPI aLegacyPageForFailSafe, ClipboardQueryResolver aQueryResolver) {
		// A null resolver is replaced by the atomic resolver here, before the shared default is
		// considered.
		this(aPage,
        	 aPageFactory,
             aLegacyPageForFailSafe,
			 aQueryResolver == null ? gAtomicResolver : aQueryResolver,
			 (byte)0, 
			 0,
			 null);
		
        // Only the first non-null resolver is kept as the shared default; later ones never replace
        // it.
        if(gComplexResolver == null && aQueryResolver != null ) {
        	gComplexResolver = aQueryResolver;
        }
	}	

	
	/**
	 * Full constructor. It does no checks, and it casts aPage to PageInternal, so a page of any
	 * other kind fails here with ClassCastException.
	 */
	public LegacyPageAdapter(Page aPage, PageFactory aPageFactory, ClipboardPageAPI aLegacyPageForFailSafe, 
							 ClipboardQueryResolver aQueryResolver, byte aBooleanSettings, long aDeclarePageLoadTime, String aTentantID ) {
		mPage = (PageInternal) aPage;
        mPageFactory = aPageFactory;
        mFailSafePage = aLegacyPageForFailSafe;
        mQueryResolver = aQueryResolver;
        mBooleanSettings = aBooleanSettings;
        mDeclarePageLoadTime = aDeclarePageLoadTime;
        mTentantID = aTentantID;
	}
	
	
	/**
	 * Returns the factory to use in this page.
	 * 
	 * @return the factory to use for adding page in this page.
	 */
	public PageFactory getPageFactory() {
		return mPageFactory;
	}
	
	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the string value returned is empty String ("").
	 * 
	 * @param aReference The reference to the property.
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getString(String aReference) {
		return getString(false, aReference, false, null, false);
	}
	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the string value returned is empty String ("").
	 * 
	 * @param aIsAtomicReference Whether the reference is atomic in terms of clipboard.
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getString(boolean aIsAtomicReference, String aReference, boolean aAvoidAutoChain) {
		return getString(aIsAtomicReference, aReference, aAvoidAutoChain, null, false);
	}
	
	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the string value returned is empty String ("").
	 * 
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * @param aRef
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef) {
		// aRef is not forwarded on this path; null is passed in its place.
		return getString(false, aReference, aAvoidAutoChain, null, false);
	}
	
	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the string value returned is empty String ("").
	 * 
	 * @param aIsSimpleReference Whether the reference is atomic in terms of clipboard.
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * @param aRef
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef) {
		return getString(aIsSimpleReference, aReference, aAvoidAutoChain, aRef, false);
	}


	/**
	 * For an IExecutable that is backward chaining, the value comes from the chaining call and not
	 * from the page.
	 */
	public String getString(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		if (aPega instanceof IExecutable)
			if (aPega.isBackwardChaining()) {
				IExecutable stepPage = (IExecutable) aPega;
				return stepPage.getStringValueForChaining(getProperty(aReference));
			}
		return getString(aReference, aAvoidAutoChain);
	}
	

	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the string value returned is empty String ("").
	 * 
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getString(String aReference, boolean aAvoidAutoChain) {
		return getString(false, aReference, aAvoidAutoChain, null, false);
	}

	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the returned value is null.
	 * 
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * @param isAtomic <code>true</code> if aReference is a simple property name, <code>false</code> if it is a multi-step reference.
	 * 
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 * 
	 */
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean isAtomic) {
		return getString(isAtomic, aReference, aAvoidAutoChain,null, true);
	}


	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the returned value is null.
	 *
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 *
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 *
	 */
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain) {
		return getString(false, aReference, aAvoidAutoChain,null, true);
	}

	
	/**
	 * Gets the string value in the property as <reference> property exposed by the page. If the property does not
	 * exist, the returned value is null.
	 *
	 * @param aReference The reference to the property.
	 * @param aAvoidAutoChain Whether to skip the autochain.
	 * @param aRef
	 *
	 * @return The string value of the specified property. The string value specified in this method should be the one
	 *         that can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ
	 *         from what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal
	 *         values are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 *
	 */
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef) {
		return getString(false, aReference, aAvoidAutoChain, aRef, true);
	}


	@Override
	public String getRawString(String aPropertyName, boolean aIfPresent) {
		return getString(false, aPropertyName, true, null, aIfPresent);
	}


	public String getStringIndirect(String aReference) {
		String value = getString(aReference);
		// A value such as "=Other" is read again as the reference "Other". A bare "=" is returned
		// as it is.
		if (isIndirectReference(value)) {
			value = getString(value.substring(1));
		}
		return value;
	}
		
	/**
	 * Needs at least two characters, so the "=" alone never counts as an indirect reference.
	 */
	private boolean isIndirectReference(String reference) {
		return reference.length() > 1 && reference.charAt(0) == '=';
	}
	
	
	public String getString(PegaAPI aPega, String aReference) {
		return getString(aPega, aReference, false);
	}

	
	public String getStringIfPresent(String aReference) {
		return getString(false, aReference, false, null, true);
	}

	
	/**
	 * <P>
	 * Gets the string value of the designated property as stored by the engine.
	 * </P>
	 * 
	 * @param aReference Contains a property name string that can define a simple property name or a full property
	 *            reference, including any subscripts, in Dot, Bracket, or combination format. In general, the property
	 *            name must conform to Pega runtime's property name format. That is, a name cannot contain a period (.)
	 *            or space, and cannot begin with a dollar ($) sign or a digit 0-9. If the name does not conform, use
	 *            the existing mechanism for generating valid property names, replacing any invalid characters as
	 *            follows: "~" for periods, "`" for spaces, "^" for leading dollar signs, "|" for leading digits. The
	 *            property name is not case-sensitive.
	 * @return A String containing the string value. The string value specified in this method should be the one that
	 *         can be produced in the BelvaRex Process Commander user interface. Thus, the string value may differ from
	 *         what the engine has stored. For example, Pzinskey values, Date values, Date-time values or Decimal values
	 *         are post-formatted by PRStringFormat from their stored format to the format required by the user.
	 */
	protected String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef, boolean aIfPresent) {
		try {
	        final ScalarInternal sScalar = aIsSimpleReference ?  mPage.getScalar(aReference) 
	        												  : getQueryResolver().getScalar(aReference, mPage);
	        return stringValueGetter(sScalar, prop -> {
	        	Object value;
			    // Reads straight from the data provider when autochain is skipped or the scalar
			    // has no autochain or read tracking. Otherwise prop.getValue() runs, which can
			    // trigger those features.
			    if (aAvoidAutoChain || !needToBeAutoChained(prop)) {
			        ScalarDataProvider provider = prop == null ? null : prop.getCompositeDataProvider();
	                value = provider != null ? provider.getValue() : null;
			    }else {
			        value = prop != null ? prop.getValue() : null;
			    }
				// A null value with aIfPresent returns null only when the scalar itself is absent;
				// an existing empty scalar still returns "".
				return value == null ? (aIfPresent ? (prop == null ? null : "") : "") : TypeUtils.anyToPega(TypeUtils.getType(prop), value);
			});
        }		
		catch (StacklessCannotResolveTopLevelPageException e) {	
			// References whose first node is a top-level page are resolved against the named page
			// on the thread. A missing page gives "".
			return withTopLevelPageSupport(aReference, aIfPresent ? 
						(page, reference) -> page != null ? 
								page.getStringIfPresent(reference, aAvoidAutoChain) : "" 
							: (page, reference) -> page != null ? page.getString(reference, aAvoidAutoChain) : "");
		}
		catch (UnsupportedOperationException e) {
			// Operations the page cannot serve go to the fail-safe page, with the reference
			// prefixed by this page's path through getRef.
			if (mFailSafePage != null) {
				if (aIfPresent) 
					return mFailSafePage.getStringIfPresent(getRef(aReference), aAvoidAutoChain, aRef);
				else 
					return mFailSafePage.getString(getRef(aReference), aAvoidAutoChain, aRef);
			}
			else {
				throw e;
			}
		}
		catch (IndexOutOfBoundsException e) {
			
			// A bad subscript counts as "not present" when aIfPresent is set; otherwise the
			// exception is rethrown.
			if (aIfPresent) return null;
			throw e;
		}
	}

	
	
	/**
	 * Autochain counts as needed when the design-time node carries autochain data or the scalar
	 * has read tracking.
	 */
	private boolean needToBeAutoChained(ScalarInternal scalar) {
	    return scalar != null && (scalar.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.AUTOCHAIN) != null 
	        || scalar.hasFeature(Feature.READ_TRACKER));
	}
	
	
    <R> R stringValueGetter(ScalarInternal<?> prop, Function<ScalarInternal<?>, R> func) {
        try {
            return func.apply(prop);
        } catch (InvalidValueException ex) {
            if (prop != null) {
                PRThread thread = getThread();
                if (null != thread && null != thread.getStepStatus()) {
                    thread.getStepStatus().backoutWorst();
                }

                // retry without design time metadata
                ScalarInternal<?> scalar = new ScalarImpl<>(
                    prop.getDataProvider(), 
                    Nulls.gNullFeatureMetadataTree,
                    prop.getRuntimeTree(),
                    prop.getFeatureFactory(), 
                    null);
                
                return func.apply(scalar);
            }
            throw ex;
        }
    }

    <R> R withTopLevelPageSupport(
    		String aReference, BiFunction<ClipboardPageAPI, String, R> legacyAPI) {
    	// Without a reference pool the reference cannot be split into nodes, so the method falls
    	// through to the exception.
    	if (mQueryResolver.getReferencePool() != null) {
    		PropertyReference.I reference = mQueryResolver.getReferencePool().get(aReference);
    		// Node 0 is the top-level page name and the rest is the sub-reference. For example,
    		// "Pg.A.B" gives the page "Pg" and the sub-reference "A.B".
    		String topPageName = reference.getNodeName(0);
			if (!StringUtils.isBlank(topPageName)) {
				// The lookup may return null; each caller's lambda handles a null page.
				ClipboardPageAPI topPage = (ClipboardPageAPI) getThread().getPage(topPageName, null, false);
				String subReference = reference.subReference(1, reference.size()).toString();
				if (!StringUtils.isBlank(subReference)) {
					return legacyAPI.apply(topPage, subReference);
				}
			}
		}
		
		// Thrown when there is no pool, the page name is blank, or the sub-reference is blank.
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference()+
				"Operation type: Top level page resolution.");
	}

	
	/**
	 * Get a property from the clipboard page.
	 * 
	 * @param aReference Contains a property name string that can define a simple property name or a full property
	 *            reference, including any subscripts, in dot, bracket, or combination format. In general, the property
	 *            name must conform to Pega runtime's property name format. That is, a name cannot contain a period(.) or
	 *            space, and cannot begin with a dollar($) sign or a digit 0-9. If the name does not conform, use the
	 *            existing mechanism for generating valid property names, replacing any invalid characters as follows:
	 *            "~" for periods, " " for spaces, "^" for leading dollar signs, "|" for leading digits. The property
	 *            name is not case-sensitive.
	 * @param aIgnoreDeclaratives Passed on as the avoid-autochain flag.
	 * 
	 * @return ClipboardProperty returns the requested property.
	 */
	public ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives) {
		return getProperty(false, aReference, aIgnoreDeclaratives, false, false);
	}


	public ClipboardProperty getProperty(boolean aIsAtomic, String aReference) {
        return getProperty(aIsAtomic, aReference, false, false, false);
	}

	
	public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
        return getProperty(false, aReference, false, false, false);
	}

	/**
	 * Get a property from the clipboard page only if it exists, else it returns null.
	 * 
	 * @param aReference Contains a property name string that can define a simple property name or a full property
	 *            reference, including any subscripts, in dot, bracket, or combination format. A property name is not
	 *            case-sensitive.
	 * 
	 * @return ClipboardProperty returns the requested property; otherwise null.
	 */
	public ClipboardProperty getIfPresent(String aReference) {
		return getProperty(false, aReference, false, false, true);
	}

	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain) {
		return getProperty(false, aReference, aAvoidAutoChain, false, true);
	}
	
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		return getProperty(false, aReference, aAvoidAutoChain, aAvoidJavaPropLookup, true);
	}

	public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference) {
		return getProperty(aIsAtomic, aReference, false, false, true);
	}

	public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		return getProperty(aIsAtomic, aReference, aAvoidAutoChain, aAvoidJavaPropLookup, true);
	}
	
	/**
	 * Get a property from the clipboard page.
	 * 
	 * @param aReference Contains a property name string that can define a simple property name or a full property
	 *            reference, including any subscripts, in dot, bracket, or combination format. In general, the property
	 *            name must conform to Pega runtime's property name format. That is, a name cannot contain a period(.) or
	 *            space, and cannot begin with a dollar($) sign or a digit 0-9. If the name does not conform, use the
	 *            existing mechanism for generating valid property names, replacing any invalid characters as follows:
	 *            "~" for periods, " " for spaces, "^" for leading dollar signs, "|" for leading digits. A property name
	 *            is not case-sensitive.
	 * 
	 * @return ClipboardProperty returns the requested property.
	 */
	public ClipboardProperty getProperty(String aReference) {
        return getProperty(false, aReference, false, false, false);
	}
	
    public ClipboardProperty getProperty(String aReference, String aEntryCodes) {
        ClipboardProperty property = getProperty(false, aReference, false, false, false);
        if (property != null) {
            property.setEntryCode(aEntryCodes);
        }
        
        return property;
    }

    public ClipboardProperty getProperty(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain) {
        return getProperty(aIsAtomic, aReference, aAvoidAutoChain, false, false);
    }
	
	
    /**
     * Core property lookup. Without a fail-safe page and without aIfPresent the adapter is
     * returned at once, even if it refers to a missing property.
     */
    protected ClipboardProperty getProperty(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, boolean aIfPresent) {
        LegacyPropertyAdapter prop = null;
        
        try {
            prop = createPropertyAdapter(this, aReference, aIsAtomic, mQueryResolver);
            if (mFailSafePage == null && !aIfPresent) {
                // No need to operate further
                return prop;
            }
            // With aIfPresent, a non-present property falls through and null is returned.
            if (!prop.isNotPresent() || !aIfPresent) {
                return prop;
            } 

            // a non-present property was asked for with aIfPresent.
            prop = null;
        } catch (StacklessCannotResolveTopLevelPageException e) {
            return withTopLevelPageSupport(aReference, (page, reference) -> 
                page != null ? (aIfPresent ? page.getIfPresent(aIsAtomic, reference) : page.getProperty(aIsAtomic, reference)) : null);
        } catch (UnsupportedOperationException e) {
        	// The fail-safe value is fetched before the placeholder is written, so the mode passed
        	// to putDummyKeyValue comes from the fail-safe property, or '?' if there is none.
        	ClipboardProperty fprop = getIfPresentFailSafe(aIsAtomic, aReference, aAvoidAutoChain, aAvoidJavaPropLookup, aIfPresent);
            
            // Execute only if the feature system reports something in the path.
            if (mQueryResolver.isFeaturePresent(aReference, mPage, 2)) {
                String ref = aReference;
                // A stackless exception names the exact property that failed; that name is used in
                // place of the full reference.
                if( e instanceof StacklessUnsupportedOperationException ) {
                	ref = ((StacklessUnsupportedOperationException) e).getPropertyName();
                }
            	putDummyKeyValue(ref, (fprop != null ? fprop.getMode() : '?'), getBasePage(), mQueryResolver);
            }
            
            return fprop;
        } catch (IndexOutOfBoundsException e) {
			if (aIfPresent) return null;
			
			throw e;
		}
        
        return prop;
    }

	/**
	 * Writes an empty placeholder ('s' scalar, 'S' page, 'L' list) onto a new page that shares the
	 * base page's data provider, so the key becomes visible on the base page too.
	 */
	protected static void putDummyKeyValue(String aReference, char aMode, PageInternal aBasePage, ClipboardQueryResolver aQueryResolver) {
		
		PageFactory pageFactory = new PageFactoryImpl(aBasePage.getFeatureFactory());
		PageInternal editable = (PageInternal)pageFactory.createPage("", "", aBasePage.getDataProvider());
		
		if (aQueryResolver.getReferencePool() == null) {
			// With no reference pool, the reference is treated as a single name.
			putAppropriate(aReference, aMode, editable);
		} else {
			String atomic = ComplexQueryResolver.getNameIfAtomic(aReference);
			if ( atomic != null) {
				putAppropriate(atomic, aMode, editable);
			} else {
				// Mode '?' and other modes not listed do nothing on the complex path.
				if (aMode == 's') {
					try {
						// Scalar needs to be surrounded because maybe we have an invalid subscript.
						aQueryResolver.putScalarValue(aReference, "", (PageInternal)pageFactory.createPage("", "", aBasePage.getDataProvider()));
					} catch (Throwable ex) { /*ignore*/ }
				} else if (aMode == 'S') {
					aQueryResolver.getPage(aReference, editable);
				} else if (aMode == 'L') {
					aQueryResolver.getPageList(aReference, editable);
				}
			}
		}
	}


	/**
	 * Does nothing if the key already exists. Every mode except 'S', including 's' and '?',
	 * creates a page list.
	 */
	private static void putAppropriate(String aReference, char aMode, Page editable) {
		if (!editable.containsKey(aReference)) {
			if (aMode == 'S') {
				PageFactory factory = new PageFactoryImpl();
				editable.putPage(aReference, factory.createPage());
			} else {
				editable.putPageList(aReference, Values.acquirePageList());
			}
		}
	}


	private ClipboardProperty getIfPresentFailSafe(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, boolean aIfPresent) {
	    ClipboardProperty fprop = null;
	    if (mFailSafePage != null) {
	    	if (aIfPresent) {
	    		fprop = mFailSafePage.getIfPresent(getRef(aReference), aAvoidAutoChain, aAvoidJavaPropLookup);
	    	} else {
	    		fprop = mFailSafePage.getProperty(getRef(aReference), aAvoidAutoChain);
	    	}
	    }
        return fprop;
    }

    /**
     * Returns null when the scalar is absent or holds null; otherwise it converts the value to
     * aType.
     */
    public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, char aType, boolean aCreateLeafProperty) {
		boolean isAutochainEnabled = mPage.hasFeature(Feature.AUTOCHAIN);
		
		try {
	        // Autochain is switched off on the whole page for this call, and the finally block
	        // switches it back on. Code that changes this must keep the two in pairs.
	        if (isAutochainEnabled && aAvoidAutoChain) {
                // we temorarily need to disable the autochain for the property that will be
	            // returned.
	            mPage.removeFeatures(Feature.AUTOCHAIN);
	        }
			// in case the property do not exist we will return null (non present)
            ScalarInternal scalarVal = getQueryResolver().getScalar(aReference, mPage);
            Object val = scalarVal == null ? 
            			null : 
            			scalarVal.getValue();
            
			return val != null ? 
					TypeUtils.getTypeSpecificValueForGet(aType, val, TypeUtils.getType(scalarVal)) 
					: null;
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return retrieveNativeValueViaFallBackPage(aReference, aAvoidAutoChain, aType);
			}
			else {
				throw e;
			}
		}
		finally {
			// Runs on every exit, including the fail-safe path and exceptions.
			if (isAutochainEnabled && aAvoidAutoChain) {
                // we disabled it so we must re-enable it.
	            mPage.addFeatures(Feature.AUTOCHAIN);
			}
		}
    }


    /**
     * The fail-safe page may return a ClipboardProperty in place of a value. In that case the
     * string form is converted to aType, with "" handled as null.
     */
    private Object retrieveNativeValueViaFallBackPage(String aReference, boolean aAvoidAutoChain, char aType) {
        ClipboardProperty theProp = null;
        String theValue = null;
        // The last argument is false only for type 'T'.
        Object iRet = mFailSafePage.getValueInType(getRef(aReference), aAvoidAutoChain, null, aType, (aType == 'T' ? false : true));
        if (iRet instanceof ClipboardProperty) {
            theProp = (ClipboardProperty)iRet;
            theValue = ((ClipboardProperty)iRet).getStringValue(aAvoidAutoChain);
            if ("".equals(theValue)) {
                theValue = null;
            }

            char type = theProp.getType();
            return PRStringFormat.pegaToAny(type, theValue, (String)null, aType);
        } 
        return iRet;
    }


    public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef, char aType, boolean aCreateLeafProperty) {
        return getValueInTypeIfPresent(aReference, aAvoidAutoChain, aType, aCreateLeafProperty);
    }

    
    /**
     * Behaves the same as the IfPresent variant, so a missing property gives null and not a
     * default.
     */
    public Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I aRef, char aType, boolean aCreateLeafProperty) {
        return getValueInTypeIfPresent(aReference, aAvoidAutoChain, aRef, aType, aCreateLeafProperty);
    }


    public ClipboardPage getPage(String aReference) {
		try { 
			return new LegacyPropertyAdapter(this, aReference, mQueryResolver)
						.getPageValue();
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getPage(getRef(aReference));
			}
			else {
				throw e;
			}
		}		
	}

	
	/**
	 * Pages are treated as immutable, so renaming builds a new PageImpl that keeps the existing
	 * parent link.
	 */
	public void setName(String aName) {
        AncestorLinkInfo info = mPage.getAncestorLinkInfo();
        mPage = new PageImpl(mPage.getDataProvider(), 
                             mPage.getDesignTimeTree(), 
                             mPage.getRuntimeTree(), 
                             mPage.getFeatureFactory(), 
                             new AncestorLinkInfo(aName, (info != null ? info.getParent() : null)));
	}

    
    public void setName(String aName, boolean aSkipValidIdentiferCheck) {
        setName(aName);
    }

    
    /**
	 * isShortcut()
	 * 
	 * <p>
	 * Returns true if the current page is marked as being a shortcut of another page.
	 * 
	 */
	public boolean isShortcut() {
        return getBooleanFlag(IS_SHORTCUT);
	}
	
	
	/**
	 * setIsShortcut()
	 * 
	 * <p>
	 * Sets whether the current page is marked as being a shortcut to another page.
	 * 
	 */
	public void setIsShortcut(boolean aValue) {
        setBooleanFlag(IS_SHORTCUT, aValue);
	}

	
	/**
	 * Obtain the name of a page. Pages whose parent is not a page directory have an empty name.
	 * 
	 * @see PRThread
	 */

	public String getName() {		
        // Embedded pages, whose parent is not a PageDirectory, report an empty name. A page
        // without the ancestor-link feature also reports "".
        try {
            AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);   
            if (link.getParent() != null && !(getParent() instanceof PageDirectory)) {
                // we have a parent which is not a pagedirectory.
                return "";
            } 
            
            String name = link.getName();
            return name == null ? "" : name;
		}
		catch (UnsupportedFeatureException e) {
			return "";
		}
	}

	
	/**
	 * Returns a view as a Collection of the values contained in this page.
	 * 
	 * @return a collection view of the values contained in this map.
	 * 
	 */
	public Collection values() {
		return values(true);
	}

	
	/**
	 * Returns a view as a Collection of the values contained in this page.
	 * 
	 * @param aAvoidExpand ignored.
	 * @return a collection view of the values contained in this map.
	 */
	public Collection values(boolean aAvoidExpand) {
        // Both flags are forced to true; the arguments are ignored.
        return values(true, true);
	}

    /**
     * This is a live, read-only view backed by entrySet. Removing through the iterator throws.
     * size() is the page size and does not count the entries.
     */
    public Collection values(final boolean aAvoidExpand, final boolean aSkipPropCreationForJavaPage) {
        return new AbstractSet<ClipboardPropertyAPI>() {
            public Iterator<ClipboardPropertyAPI> iterator() {
                return new Iterator<ClipboardPropertyAPI>() {
                    // We delegate our iteration to the entryset iteration.
                    private Iterator<Map.Entry<String, ClipboardPropertyAPI>> i = entrySet().iterator();

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public ClipboardPropertyAPI next() {
                        return i.next().getValue();
                    }

                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
                    }
                };
            }

            public int size() {
                return mPage.size();
            }
        };	
	}

	
	public Set entrySet() {
		return entrySet(true);
	}
	
	
	@SuppressWarnings("unchecked")
    public Set entrySet(final boolean aResolveValues) {
        return new AbstractSet<Map.Entry<String, ClipboardProperty>>() {
            public Iterator<Map.Entry<String, ClipboardProperty>> iterator() {
                return new Iterator<Map.Entry<String, ClipboardProperty>>() {
                    final Iterator<Map.Entry<String, DataProvider>> i = getIterator();

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Map.Entry<String, ClipboardProperty> next() {
                        final Map.Entry<String, DataProvider> currentEntry = i.next();

                        return new Map.Entry<String, ClipboardProperty>() {
                            public String getKey() {
                                return currentEntry.getKey();
                            }

                            public ClipboardProperty getValue() {
                                // A new property adapter is built on each getValue call; adapters
                                // are not cached.
                                return createPropertyAdapter(LegacyPageAdapter.this, currentEntry.getKey(), getQueryResolver());
                            }

                            public ClipboardProperty setValue(ClipboardProperty aValue) {
                                throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
                            }
                        };
                    }

                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
                    }

                    // Uses the provider's own iterator when it has one and falls back to a generic
                    // entry iterator.
                    private Iterator<Map.Entry<String, DataProvider>> getIterator() {
                        PageDataProvider provider = mPage.getCompositeDataProvider();
                        if (provider instanceof MapProvider) {
                            return ((MapProvider) provider).iterator();
                        } else if (provider instanceof FlatPageDataProvider) {
                            return ((FlatPageDataProvider) provider).iterator();
                        } else if (provider instanceof CompositePageDataProvider) {
                            return ((CompositePageDataProvider) provider).iterator();
                        }
                        return new PageProviderEntrySetIterator(mPage.getCompositeDataProvider());
                    }
                };
            }            

            public int size() {
                return mPage.size();
            }
        };
    }
	
	/**
	 * Returns a Set view of the keys contained in this Page.
	 * 
	 * @return Set<String> of Keys in page.
	 * 
	 */
	public Set keySet() {
		return new AbstractSet<String>() {
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    // Only keys are needed, so values are not resolved.
                    private Iterator<Map.Entry<String, ClipboardPropertyAPI>> i = entrySet(false).iterator();

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public String next() {
                        return i.next().getKey();
                    }

                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
                    }
                };
            }

            public int size() {
                return mPage.size();
            }
        };
	}

	
	/**
	 * Returns the mode of the ClipboardProperty the reference points to.
	 * It will return '?' if the property is not found.
	 * 
	 * @parameters aReference
	 */
	public char getMode(String aReference) {
		try {
            // The data provider's stored value type is tried first. Dictionary info is used only
            // when that type is UNKNOWN, and the fail-safe page only when the dictionary is also
            // unknown.
            ValueType type = mQueryResolver.guessTypeViaDataProvider(mPage, aReference);
            if (type == ValueType.UNKNOWN) {
                ImmutablePropertyInfo info = mQueryResolver.getChildInfo(aReference, mPage);
                if ((info == null || info.isModeUnknown()) && mFailSafePage != null) {
                    return mFailSafePage.getProperty(getRef(aReference)).getMode();
                }
                return (info == null ? '?' : info.getMode());
            }
            return type.getMode();
		} catch (StacklessCannotResolveTopLevelPageException e) {
			// The cast to Character is safe here because the lambda always returns a char.
			return withTopLevelPageSupport(aReference, (page, reference) -> 
				page == null ? '?' : page.getMode(reference));
		} catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getMode(getRef(aReference));
			} else {
				throw e;
			}
		}
	}
	

	/**
	 * Returns the type of the ClipboardProperty the reference points to.
	 * It will return '?' if the property is not found.
	 * 
	 * @parameters aReference
	 */
	public char getType(String aReference) {
        ImmutablePropertyInfo info;

	    try {
                info = mQueryResolver.getChildInfo(aReference, mPage);
            } catch (StacklessCannotResolveTopLevelPageException e) {
                return withTopLevelPageSupport(aReference, (page, reference) -> 
                    page == null ? '?' : page.getType(reference));
            }
        // Without a fail-safe page, missing info gives '?', while info with an unknown mode still
        // returns its own type.
        if ((info == null || info.isModeUnknown()) && mFailSafePage != null) {
            // fall back to the wrapped legacy page for unknown property info
            return mFailSafePage.getProperty(getRef(aReference)).getType();
        }
        return (info == null ? '?' : info.getType());
	}

	public int size() {
		return mPage.size();
	}

	
	public void putString(String aReference, String aValue) {
        mQueryResolver.putScalarValue(aReference, aValue, mPage);
	}
	
	
	public void putStringNoIdentifierCheck(String aReference, String aValue) {
	    putStringNoIdentifierCheck(aReference, aValue, false);
	}
	
    /**
     * aForceBlank is ignored; identifier checks are never skipped beyond what putString does.
     */
    public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
        putString(aReference, aValue);
    }

    
	public String getXML() {
		return getXML(null);
	}
	

	public String getXML(String aReference) {
        ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
        // Returns "" when no clipboard utility is set up. The XML comes from a dictionary-enabled,
        // read-tracker-free view of this page.
        return utils != null ? utils.getXML(ensureDictionary(), aReference) : "";
	}
	
	
	public String getXML(byte aXMLOption) {
        return getXML(aXMLOption, false, false);
	}
	
	
	public String getXML(byte aXMLOption, boolean aForDisplay) {
        return getXML(aXMLOption, false, aForDisplay, true);
	}
	
	
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties) {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, true);
	}


	/**
	 * Returns a String representation of the contents of the page in XML, or an empty string if no clipboard
	 * utility is available.
	 * 
	 * @param aXMLOption One of OPT_FOR_STORAGE, OPT_FOR_STANDARD_XML, or OPT_FOR_FLAT_XML, as constants defined in the
	 *            ClipboardObject interface.
	 * @param aSortProperties If set to true, the properties in the target document will be sorted depending upon the
	 *            format. If set to false, no sorting will take place.
	 * @param aSerializeJavaProperties If set to true, the serializable java properties marked for serialization will
	 *            be serialized to the target (applicable only in OPT_FOR_STORAGE mode). Else false
	 * @param aProcessRuleMessages
	 * 
	 * @return String containing the encoded property tree(s) and possible feature information.
	 */
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aProcessRuleMessages) {
        return getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages, true);
	}
	
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aProcessRuleMessages, boolean serializeJavaObjects) {
	    ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
	    String returnValue="";
        if (utils != null) {
            returnValue = utils.getXML(ensureDictionary(), 
                                       aXMLOption, 
                                       aSortProperties, 
                                       aSerializeJavaProperties, 
                                       true,
                                       true,
                                       null,
                                       null,
                                       aProcessRuleMessages,
                                       serializeJavaObjects);
        }

	    return returnValue;
	}

	
	public boolean isEmpty() {
		return mPage.isEmpty();
	}
	
	public boolean isEmpty(String aReference) {
		return getProperty(aReference).isEmpty();
	}
	
	public int getInteger(String aReference, boolean aAvoidAutoChain) {
		try {
			// A missing or null value gives the type's default value, not an exception.
			return (Integer)getNativeValue(aReference, ClipboardObject.DefaultValueForType.INTEGER, aAvoidAutoChain);
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getInteger(getRef(aReference), aAvoidAutoChain);
			}
			else {
				throw e;
			}
		}
	}
	
	public boolean getBoolean(String aReference, boolean aAvoidAutoChain) {
		try {
			return (Boolean)getNativeValue(aReference, ClipboardObject.DefaultValueForType.BOOLEAN, aAvoidAutoChain);			
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getBoolean(getRef(aReference), aAvoidAutoChain);
			}
			else {
				throw e;
			}
		}
	}


    public void putString(String aName, String aValue, boolean aAtomicName) {
        putString(aName, aValue); 
    }


	public int getInteger(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getInteger(aReference, aAvoidAutoChain);
	}


	public int getInteger(String aReference) {
		return getInteger(aReference, false);
	}


	public double getDouble(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getDouble(aReference, aAvoidAutoChain);
	}


	public Date getDate(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getDate(aReference, aAvoidAutoChain);
	}


	public boolean getBoolean(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getBoolean(aReference, aAvoidAutoChain);
	}


	public BigDecimal getBigDecimal(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getBigDecimal(aReference, aAvoidAutoChain);
	}


	public int getInteger(PegaAPI aPega, String aReference) {
		return getInteger(aReference);
	}


	public double getDouble(String aReference) {
		return getDouble(aReference, false);
	}

	
	public double getDouble(PegaAPI aPega, String aReference) {
		return getDouble(aReference);
	}

	
	public Date getDate(String aReference) {
		return getDate(aReference, false);
	}

	
	public Date getDate(PegaAPI aPega, String aReference) {
		return getDate(aReference);
	}


	public boolean getBoolean(String aReference) {
		return getBoolean(aReference, false);
	}

	
	public boolean getBoolean(PegaAPI aPega, String aReference) {
		return getBoolean(aReference);
	}

	
	public BigDecimal getBigDecimal(String aReference) {
		return getBigDecimal(aReference, false);
	}

	
	public BigDecimal getBigDecimal(PegaAPI aPega, String aReference) {
		return getBigDecimal(aReference);
	}


	public double getDouble(String aReference, boolean aAvoidAutoChain) {
		try {
			return (Double)getNativeValue(aReference, ClipboardObject.DefaultValueForType.DOUBLE, aAvoidAutoChain);			
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getDouble(getRef(aReference), aAvoidAutoChain);
			}
			else {
				throw e;
			}
		}
	}


	public Date getDate(String aReference, boolean aAvoidAutoChain) {
		try {
			return (Date)getNativeValue(aReference, ClipboardObject.DefaultValueForType.DATE, aAvoidAutoChain);			
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getDate(getRef(aReference), aAvoidAutoChain);
			}
			else {
				throw e;
			}
		}
	}


	public BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain) {
		try {
			return (BigDecimal)getNativeValue(aReference, ClipboardObject.DefaultValueForType.BIGDECIMAL, aAvoidAutoChain);			
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getBigDecimal(getRef(aReference), aAvoidAutoChain);
			}
			else {
				throw e;
			}
		}
	}


	public Object getObject(String aReference) {
		try {
			return getNativeValue(aReference, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT,false);			
		}
		catch (UnsupportedOperationException e) {
			if (mFailSafePage != null) {
				return mFailSafePage.getObject(getRef(aReference));
			}
			else {
				throw e;
			}
		}
	}


	

	/**
	 * putStringOverride
	 * 
	 * <p>
	 * This method is similar to the putString method. It has an override flag for specifying if the modification should
	 * be allowed even if the page is read-only.
	 * 
	 * @param aReference The reference to the property.
	 * @param aValue The string value to be placed in the property.
	 * @param aOverrideReadOnly True if the read-only state of the page should be bypassed.
	 * @param aClearMessages Not used.
	 * @param aTrackChanges Not used.
	 * @param aSkipValidIdentifierCheck Not used.
	 * @param aAtomicName Indicates if the reference is atomic or not.
	 */
	public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly,
								  boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName) {
		// Validate the incoming parameters.
		if (aReference == null) {
			// Every write path must check the read-only state before any feature is changed.
			throw new InvalidParameterException("aReference", getClass().getName(), "putStringOverride",
					"must not be null. Page : " + getReference());
		}

		if (!aOverrideReadOnly && isReadOnly()) {
			throw new ReadOnlyException(getReference(), getClass().getName(), "remove(String, boolean, boolean, boolean)");
		}
		
		// READONLY is removed only for this write, and the finally block restores it.
		boolean isOverrideReadOnlyRequired = isReadOnly() && aOverrideReadOnly;

		if (isOverrideReadOnlyRequired ) {
			mPage.removeFeatures(Feature.READONLY);
		}
		
		try {
            if (aAtomicName) {
                // Atomic names go straight to the page and skip the resolver's parsing of the
                // reference.
                mPage.putScalarValue(aReference, aValue);
            } else {
                putString(aReference, aValue);
            }
		}
		finally {
			if (isOverrideReadOnlyRequired ) {
				mPage.addFeatures(Feature.READONLY);
			}
		}
	}

	
	/**
	 * Removes the referenced property. An exception is thrown if the reference is blank, the page is read-only (and
	 * not bypassed) or the property is reserved (and protection is not overridden).
	 * 
	 * @return always null.
	 */
    @Override
    public Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
        // Validate the incoming parameters.
        if ( StringUtils.isBlank(aReference)) {
            throw new InvalidParameterException("aReference", getClass().getName(), "remove(Object)",
                    "must not be empty or null. Page : " + getReference());
        }

        if (!aBypassReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(), "remove(String, boolean, boolean, boolean)");
        }

        // The lookup comes before the reserved check, so a reserved property can block removal.
        ClipboardPropertyAPI prop = (ClipboardPropertyAPI)getProperty(aReference);

        if (!aOverrideProtection && prop.hasAccessReserved()) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(),
                    "remove(String, boolean, boolean, boolean)", "property " + prop.getName() + " is reserved");
        }
        
        boolean isByPassingReadOnlyRequired = isReadOnly() && aBypassReadOnly;
        
        if (isByPassingReadOnlyRequired) {
            mPage.removeFeatures(Feature.READONLY);
        }
        
        try { 
            // Perform the operation.
            String atomicRef = ComplexQueryResolver.getNameIfAtomic(aReference);
            if (atomicRef != null) {
                mPage.remove(atomicRef);
            }
            else {
                prop.removeFromClipboard();
            }
        } finally {
            if (isByPassingReadOnlyRequired) { 
                mPage.addFeatures(Feature.READONLY);
            }
        }

        // Always returns null, never the removed value.
        return null;
    }

	
	public void setDeclarePageLoadTime(long aMLoadDateTime) {
		mDeclarePageLoadTime = aMLoadDateTime;
	}

	
	public long getDeclarePageLoadTime() {
		return mDeclarePageLoadTime;
	}


	
	/**
	 * Retrieve the class name of the ClipboardPage object.
	 * 
	 * <p>
	 * The class name is taken from the pxObjClass property, falling back to the embedded page class of the
	 * dictionary information.
	 * 
	 * @return A string containing the class name for the page, or an empty string.
	 * 
	 */
	public String getClassName() {
        // The stored pxObjClass wins. The dictionary's embedded page class is used only when
        // pxObjClass is blank.
        String className = (String)mPage.getCompositeDataProvider().getScalarValue("pxObjClass");
        if (StringUtils.isBlank(className)) {
           ImmutablePropertyInfo info = (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
           if (info != null) {
               className = info.getEmbeddedPageClass();
           }
        }
		return className == null ? "" : className;
	}

    
    public boolean isReadOnly() {
        // True only when the READONLY bit is set in the runtime tree's feature combination.
        return (mPage.getRuntimeTree().getNodeInfo().getFeaturesCombination() &
                Feature.READONLY.featureID()) == Feature.READONLY.featureID();
    }

	
	public boolean setIsReadOnly(boolean aValue) {
	    boolean isReadOnly = isReadOnly();
	    
	    // Returns false when the state is already as asked, so nothing changes.
	    if(isReadOnly == aValue) return false;
	    
        FeatureDataTree newTree = mPage.getRuntimeTree();
        newTree = aValue ? newTree.addFeatures(Feature.READONLY): newTree.getWithoutFeatures(null, Feature.READONLY);         

        // Replacing mPage keeps the page immutable. Autochain is removed afterwards, because
        // read-only pages do not autochain.
        mPage = new PageImpl(mPage.getDataProvider(), mPage.getDesignTimeTree(), newTree, mPage.getFeatureFactory(), mPage.getAncestorLinkInfo());

	    if (aValue){
	        mPage.removeFeatures(Feature.AUTOCHAIN);
	    }
		
	    return true;
	}
	

    public boolean setIsReadOnly(boolean aValue, Set<String> aExceptedProperties) {
        return setIsReadOnly(aValue);
    }

    public PRThread getThread() {
		return ThreadContainer.get();
	}
	
	
	public void setParent(ClipboardObject aParent) {
		// Only null or a PageDirectory is accepted as a parent; any other value is silently
		// ignored.
		if (aParent == null || aParent instanceof PageDirectory) {			
	        if (mFailSafePage != null) {
	            mFailSafePage.setParent(aParent);
	        }			
            mPage = new PageImpl(mPage.getDataProvider(), mPage.getDesignTimeTree(), 
                    mPage.getRuntimeTree(), 
                    mPage.getFeatureFactory(), 
                    new AncestorLinkInfo(getName(), aParent));
        }		
	}
	
    public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily) {
        setParent(aParent);
    }

	
	/**
	 * Returns the parent of this page: the page directory for top level pages, a property adapter for embedded
	 * pages, otherwise null.
	 * 
	 * @return - ClipboardObject which is the parent of this page; otherwise null if no parent exist.
	 */
	
	public ClipboardObject getParent() {
		if (mPage.hasFeature(Feature.ANCESTORLINK)) {
			AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
			if (link.getParent() instanceof PageDirectory) {
				return (ClipboardObject)link.getParent();
			}
			else if (link.getParent() != null) {
				// An embedded page is represented by a property adapter over this page.
				return createPropertyAdapter(this, mPage, getQueryResolver());
			}
		}
		
		return null;
	}

	
	/**
	 * getParentProperty method retrieves the property that contains the page.
	 * 
	 * Top-level pages return null with getParentProperty, rather than a PageDirectory as getParent would.
	 */
	public ClipboardProperty getParentProperty() {
		try {
			AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
			if (link.getParent() instanceof PageDirectory) {
				return null;
			}
			return (ClipboardProperty)getParent();
		}
		catch (UnsupportedFeatureException e) {
			throw new UnsupportedClipboardOperationException("Ancestor link feature not enabled on "+getReference());
		}
	}

	
	/**
	 * getParentPage method retrieves the page that contains the page. It will skip the intermediate layer of PageGroup.
	 * 
	 * Top-level pages return null with getParentPage, rather than a PageDirectory as getParent would.
	 */
	public ClipboardPage getParentPage() {
		try {
			AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
			if (link.getParent() instanceof PageDirectory) {
				return null;
			}
			// Walks up the ancestor links. Page-typed parents decide the result: a page-group
			// parent is skipped to reach the page above it. Non-page parents, such as lists, are
			// passed through.
			while (link.getParent() != null) {
				try {
					Object parent = link.getParent();
					if (parent instanceof PageDirectory) {
						return null;
					}
					PropertyInternal prop = (PropertyInternal)parent;
					if (prop.type() == ValueType.PAGE) {
						ImmutablePropertyInfo info = 
							(ImmutablePropertyInfo)prop.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
						if (info != null && info.isModeGroup()) {
							link = (AncestorLinkFeature)prop.getFeature(Feature.ANCESTORLINK);
							return createPageAdapter((Page)link.getParent());								  
						}
						else {
							return createPageAdapter((Page)parent);								  
						}
					}
					else {
						link = (AncestorLinkFeature)prop.getFeature(Feature.ANCESTORLINK);
					}
				}
				catch (UnsupportedFeatureException ex) {
					return null;
				}
			}
			return null;
		}
		catch (UnsupportedFeatureException e) {
			throw new UnsupportedClipboardOperationException("Ancestor link feature not enabled on "+getReference());
		}
	}

	
	/**
	 * Returns the directory this page belongs to, walking up the ancestor links, or null.
	 * 
	 * @see PageDirectory
	 */
	public PageDirectory getDirectory() {
		if (mPage.hasFeature(Feature.ANCESTORLINK)) {
            AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            if (link.getParent() instanceof PageDirectory) {
                return (PageDirectory)link.getParent();
            }
            else {
                // Climbs through property parents until a PageDirectory is found. A missing link
                // at any level gives null.
                while (link.getParent() != null) {
                    try {
                        Object parent = link.getParent();
                        if (parent instanceof PageDirectory) {
                            return (PageDirectory)parent;
                        }
                        link = (AncestorLinkFeature)((Property)parent).getFeature(Feature.ANCESTORLINK);
                    }
                    catch (UnsupportedFeatureException e) {
                        return null;
                    }
                }
            }
		}

		return null;
	}
	
	
	/**
	 * setInDeclarativeLoad
	 * 
	 * <p>
	 * Called if this page is part of a load in progress with data pages.
	 * 
	 * @param aNewValue - A boolean which is true if we are indeed loading a data page.
	 */
	public void setInDeclarativeLoad(boolean aNewValue) {
	    setBooleanFlag(IS_IN_DECLARATIVELOAD, aNewValue);
	}

	
	/**
	 * isInDeclarativeLoadFlag
	 * 
	 * <p>
	 * Returns true if this page is part of a declarative page load in progress.
	 */
	public boolean isInDeclarativeLoadFlag() {
		return getBooleanFlag(IS_IN_DECLARATIVELOAD);
	}

	public boolean isLoadOnly() {
	    return getBooleanFlag(IS_LOAD_ONLY);
	}

	public boolean isSpecialJavaPage() {
		return false;
	}

	
	public boolean extendsEmbedJavaClass() {
		return false;
	}
	
	public boolean isSynchronized() {
		return false;
	}

	public boolean isValid() {
		return getBooleanFlag(IS_VALID);
	}

	public void checkNamedPageForwardLinks() {
	}

	
	/**
	 * Checks whether the page contains the given property name; a leading dot is ignored.
	 */
	public boolean containsKey(Object name) {
        String aReferenceName = name instanceof String ? (String) name : null;
        if (aReferenceName == null)
            return false;
        // A leading dot is stripped, so ".Name" and "Name" are the same key.
        return mPage.containsKey(aReferenceName.startsWith(".") ? aReferenceName.substring(1) : aReferenceName);
    }

    
	/**
	 * getRawMessages
	 */
	public String getRawMessages() {
		List messages = getMessageList();
		return (messages != null && !messages.isEmpty()) ? ClipboardUtilities.messageListToString(messages, false) : "";
	}

	
	/**
	 * Returns the list of messages of this page, or null if the messaging feature is not enabled.
	 */
	public List getMessageList() {
		if (mPage.hasFeature(Feature.MESSAGES)) {
			MessagingFeature messages = (MessagingFeature)mPage.getFeature(Feature.MESSAGES);
			return messages.getMessages();
		}
		return null;
	}

	
	/**
	 * Returns the messages map, or null if the messaging feature is not enabled.
	 */
	public Map getMessagesMap() {
		return getMessagesMap(false);
	}

	public Map getMessagesMap(boolean aSeparatePageMessages) {
        return getMessagesMap(false, aSeparatePageMessages);
	}


	public Map getMessagesMapByEntryHandle() {
        return getMessagesMap(true, false);
	}
	
	protected Map getMessagesMap(boolean aReturnEntryHandles, boolean aSeparatePageMessages) {
		if (mPage.hasFeature(Feature.MESSAGES)) {
			MessagingFeatureImpl feature = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
			return feature.getMessagesMap(aReturnEntryHandles, aSeparatePageMessages);
		}
		return null;
	}


	/**
	 * Returns a String representation of the messages of this page, or an empty string if there are none.
	 */
	public String getMessagesObject(){
		List messages = getMessageList();
		// The message list is read a second time when building the string.
		return (messages != null && !messages.isEmpty()) ? ClipboardUtilities.messageListToString(getMessageList(), true) : "";
	}

	public List getMessageListWithSourceIDs() {
        return (List) mPage.getRuntimeTree().getNodeInfo().getFeatureData(Feature.MESSAGES);
	}

	
	/**
	 * getMessages method.
	 * 
	 */
	public String getMessages(String aReference) {
		ClipboardProperty prop = getProperty(aReference);
		return prop.getMessages();
	}


	/**
	 * Appends page and property messages to the given buffer. When some features are unsupported, the fail safe
	 * page is consulted instead.
	 */
	public void getMessagesAll(String topLevelPagePrefix, StringBuilder aMessageBuffer) {
		try {
			MessagesPropertyVisitor.appendAllMessages(mPage, aMessageBuffer, topLevelPagePrefix);
		}
		catch (MessagesUnsupportedFeatureException ex) {			
			getMessagesForUnsupportedFeatures(ex, mFailSafePage);
		}
	}

	
	public String getMessagesAll() {
		if (mPage.hasFeature(Feature.MESSAGES)) {
			try {
				MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
				return messages.getMessagesAll();
			}
			catch (MessagesUnsupportedFeatureException e) {
				return getMessagesForUnsupportedFeatures(e, mFailSafePage);
			}
		}
		return "";
	}

	/**
	 * Completes the partial messages of the exception with the messages of the unsupported references, read from the
	 * fail safe page.
	 * 
	 * @param ex the exception holding the partial results and the unsupported references
	 * @param topLevelPage the page the messages are relative to
	 */
	private String getMessagesForUnsupportedFeatures(MessagesUnsupportedFeatureException ex, ClipboardPage topLevelPage) {
		// Results gathered before the exception are extended with each unsupported reference's
		// messages read from the fail-safe page. The buffer is returned to the factory as a
		// string.
		StringBuilder msgBuff = ex.getPartialResults();
		if (mFailSafePage != null) {
			Set<String> refs = ex.getUnsupportedRefs();
			if (!refs.isEmpty()) {
				for (String ref : refs) {
					ClipboardProperty prop = mFailSafePage.getProperty(ref);
					String messages = null;
					if (prop.isPage()) {
						messages = ((ClipboardPageAPI)prop.getPageValue()).getMessagesAll(topLevelPage);
					} else {
						messages = prop.getMessages();
					}
					if (!StringUtils.isBlank(messages)) {
						msgBuff.append("\n").append(messages);
					}
				}
			}
		}

		return StringBuilderFactory.exchangeForString(msgBuff);
	}

	
	public int getMessageCountAll() {
		if (mPage.hasFeature(Feature.MESSAGES)) {
			try {
				MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
				return messages.getMessagesCountAll();
			}
			catch (MessagesUnsupportedFeatureException e) {
				int messageCount = 0;
				if (mFailSafePage != null) {
					// The count from the partial results is dropped; only the fail-safe page's
					// total is returned.
					messageCount += mFailSafePage.getMessageCountAll();
				}
				
				return messageCount;
			}
		}

		return 0;
	}

	/**
	 * hasMessages method
	 */
	public boolean hasMessages(String aReference) {
		ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getProperty(aReference);
		return prop.hasMessages();
	}

	/**
	 * hasMessages method To be used by containers like page, directory to ignore the property messages if false
	 */
	public boolean hasMessages(boolean aConsiderProp) {
		if (mPage.hasFeature(Feature.MESSAGES)) {
			try {
				MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
				return messages.hasMessages(aConsiderProp);
			} catch (MessagesUnsupportedFeatureException e) {
				if (mFailSafePage != null)
					return mFailSafePage.hasMessages(aConsiderProp);
			}
		}

		return false;
	}

	/**
	 * hasMessages method
	 */
	public boolean hasMessages() {
		return hasMessages(true);
	}


	public boolean addMessage(String aMsgDescr) {
        return addMessage(aMsgDescr, null, getClassName());		
	}


	public boolean addMessages(ClipboardPage aSourcePage) {
    	List sourceMsgList = ((ClipboardPageAPI) aSourcePage).getMessageListWithSourceIDs();
    	if (sourceMsgList != null){
    		for (int i=0; i< sourceMsgList.size(); i++) {
    			String[] entry = (String[])sourceMsgList.get(i);
    			// entry[0] is the source ID and entry[1] the message text.
    			addMessage(entry[0], entry[1], null, null);
    		}
    	}
        
        return true;
	}


	public boolean addMessage(String aMsgDescr, String aReference) {
    	ClipboardProperty prop = getProperty(aReference);
        prop.addMessage(aMsgDescr);
        return true;
	}


	public boolean addLocalizedMessage(String aMsgDescr, String aFieldName) {
		return addMessage(aMsgDescr, aFieldName, getClassName());
	}


	public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
		return addMessage(null, aMsgDescr, aFieldName, aClassName);
	}


	public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName) {
       return addMessageWithKey(aSourceID, aMsgDescr, aPropName, aClassName, null);
	}


    public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
        return addMessageWithKey(aMsgDescr, null, getClassName(), aPzInsKey);
    }

    public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
    	return addMessageWithKey(aMsgDescr, aFieldName, getClassName(), aPzInsKey);
    }

    public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
        return addMessageWithKey(null, aMsgDescr, aFieldName, aClassName, aPzInsKey);
    }
    
    private boolean addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
		try {
			MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
			// aClassName is not passed on; the page's own class name is always used.
			return messages.addMessage(aSourceId, aMsgDescr, aFieldName, aPzInsKey, getClassName());
		}
		catch (UnsupportedFeatureException e) {
            // The error names the field's full reference, not only the page.
            throw new UnsupportedClipboardOperationException(String.format(MESSAGING_FEATURE_NOT_ENABLED, getRef(aFieldName)));
		}
    }

    
    public boolean addLocalizedMessageWithKey(String aSourceID, String aMsgDescr, String aFieldName, String aPzInsKey) {
        try {
            MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            return messages.addMessage(aSourceID, aMsgDescr, aFieldName, aPzInsKey, getClassName());
        }
        catch (UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException(String.format(MESSAGING_FEATURE_NOT_ENABLED, getReference()));
        }
    }


    public void clearMessages() {
        if (mPage.hasFeature(Feature.MESSAGES)) {
            MessagingFeatureImpl messages = (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            messages.clearEmbeddedMessages();
        }
    }

    public boolean clearMessage(String aSourceId) {
		List<String[]> messages = getMessagesList();
		if (messages != null && !messages.isEmpty()) {
			Iterator<String[]> iter = messages.iterator();
			while(iter.hasNext()) {
				String[] mess = iter.next();
				// index 0 holds the source reference id
				if (mess[0] != null && mess[0].equals(aSourceId)) {					
					// Only the first message with that source ID is removed.
					iter.remove();
					return true;
				}
			}
		}
		return false;
	}


    private List<String[]> getMessagesList() {
        if (!mPage.hasFeature(Feature.MESSAGES)) {
            return null;
        }
        MessagingFeature messages = (MessagingFeature)mPage.getFeature(Feature.MESSAGES);
        return messages.getMessagesList();
    }
    
    
    /**
     * Clear the messages which have a source reference id that starts with the argument string, unless it also
     * starts with one of the strings to avoid. Return true if at least one message was removed.
     */
	public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
		List<String[]> messages = getMessagesList();
		if (messages != null && !messages.isEmpty()) {
			boolean deletedAtLeastOneMessage = false;
			// Indices are collected first, so the list is not changed while it is being scanned.
			List<Integer> messagesToRemove = new ArrayList(messages.size());
			
			for (int i=0; i < messages.size(); i++) {
				String[] currentDescr = messages.get(i);
				if (currentDescr[0] != null && currentDescr[0].startsWith(aSourceIdMustStart)) {
					boolean matchesAtLeastOne = false;
					if (aSourceIdDoesntStart != null) {
						// The loop stops at the first matching excluded prefix.
						for (int j=0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++) {
							matchesAtLeastOne |= currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
						}
					}
					if (!matchesAtLeastOne) {
						messagesToRemove.add(Integer.valueOf(i));
					}
				}
			}
			
			// remove from the end so the remaining indices stay valid
			Collections.sort(messagesToRemove, Collections.reverseOrder());
			
			for (int indexOfMessageToRemove : messagesToRemove) {
				// The index is an int, so remove(int) drops by position and not by value.
				messages.remove(indexOfMessageToRemove);
				deletedAtLeastOneMessage = true;
			}
			
			return deletedAtLeastOneMessage;
		}
		return false;
	}

	
	/**
	 * clearMessages method This method takes a reference to a property and if the property has messages, then they are
	 * removed.
	 * 
	 * @parm aReference property reference
	 */
	public void clearMessages(String aReference) {
		ClipboardProperty prop = getProperty(aReference);
		prop.clearMessages();

		
	}



	public void clearPageMessages(boolean aClearEmbeddedPageMessages) {
		clearMessages();

	}


	/**
	 * Always true, so every page is scanned.
	 */
	public boolean hasPageMessagesInChildPages() {
		// This way every page will be scanned.
		return true;
	}


	public void setFlagForPageMessagesInChildPages(boolean aFlag) {
	}


	public boolean isGatewayPage() {
		return false;
	}


	public void expandAll() {
	}


	@Override
	public void expandAll(boolean aExpandAllLevels) {
	}


	@Override
	public void expandAll(boolean aExpandAllLevels, boolean aExpandStreamProperties) {
		
	}


	/**
	 * Returns the top level page; the excluded class is ignored.
	 */
	public ClipboardPage getTopLevelPage(String aExcludingClass) {
		return getTopLevelPage();
	}


	@Override
	public ClipboardPage getTopLevelPageOfClass(String aExcludingClass) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	public ClipboardPage getTopLevelPage() {
		try {
			AncestorLinkFeature f = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
			Page topPage = f.getTopLevelPage();
			// Returns this adapter when the page is already the top level, or when there is no
			// ancestor link.
			if (topPage == null || topPage == mPage) {
				return this;
			}
			return createPageAdapter(topPage);
		}
		catch (UnsupportedFeatureException e) {
			return this;
		} 
	}

	
	@Override
	public String getTopLevelPageClass(String aExcludingClass) {
		return getTopLevelPage().getClassName();
	}

	/**
	 * Get the full reference of this page from its ancestor link feature, or the page name if the feature is not
	 * enabled.
	 */	
	public String getReference() {
		AncestorLinkFeature linkFeature = null;

		try {
			linkFeature =  (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
		}
		catch (UnsupportedFeatureException e) {			
			return getName();
		}
		return linkFeature.getReference();
	}

	@Override
	public void considerVLCopyAlert(ClipboardProperty aTargetPage,
			ClipboardObject aProspectiveParentIfTargetPageParentLess) {
		// No object validation logic; intentionally empty.
	}

	@Override
	public String getJSON(StringMap aOptions) {
        return getJSON(false, aOptions);
	}
	

	public String getJSON(boolean aEncode) {
        return getJSON((String)null, aEncode);
	}
	

	public String getJSON(String aReference, boolean aEncode) {
		return getJSON(aReference, aEncode,false);
	}
    
    public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties) {
        return getJSON(aReference, aEncode, aAllowEmptyProperties, false);
    }
	
	public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties, boolean aEnableNumericJsonData) {
		StringMap options = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		if (aReference != null) {
			options.putString(PegaClipboardPage.JsonFormatOptions.PropertyReference.toString(), aReference);
		}
		
		options.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(), Boolean.toString(aEncode));
		options.putString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString(), Boolean.toString(aAllowEmptyProperties));
		options.putString(PegaClipboardPage.JsonFormatOptions.RenderNumericValues.toString(), Boolean.toString(aEnableNumericJsonData));		
		return getJSON(options);
	}

	@Override
	public String getJSONWithMetaData() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}
    
	@Override
	public String getJSON(boolean aForDisplay, StringMap aOptions) {
        // A dictionary-enabled view is used so that property types are known during serialization.
        ClipboardPageAPI page = ensureDictionary();
        
        ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
        return utils != null ? utils.getJson(page, aForDisplay, aOptions) : "";
	}
	
	public String getEntryHandle(String aPropertyReference) {
		return getProperty(aPropertyReference).getEntryHandle();
	}

	@Override
	public void setLoadOnly(boolean aLoadOnly) {
	    setBooleanFlag(IS_LOAD_ONLY, aLoadOnly);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Set getNamedPageReferenceForwardLinks() {
		if (oLog.isDebugEnabled()) {
			// The new Exception only records the caller's stack for the debug log.
			oLog.debug("LegacyPageAdapter.getNamedPageReferenceForwardLinks called from: ", new Exception());
		}
		else {
			oLog.warn("LegacyPageAdapter.getNamedPageReferenceForwardLinks called.  Enable LegacyPageAdapter debug for more information.");
		}
		return ClipboardPageAPI.super.getNamedPageReferenceForwardLinks();
	}


	@SuppressWarnings("rawtypes")
	@Override
	public void setNamedPageReferenceForwardLinks(Set aNamedPageReferenceForwardLinks) {
		if (oLog.isDebugEnabled()) {
			String setValues = (aNamedPageReferenceForwardLinks == null ? "null" : Arrays.toString(aNamedPageReferenceForwardLinks.toArray()));
			oLog.debug("LegacyPageAdapter.setNamedPageReferenceForwardLinks called with: " + setValues);
			oLog.debug("LegacyPageAdapter.setNamedPageReferenceForwardLinks called from: ", new Exception());
		}
		else {
			oLog.warn("LegacyPageAdapter.setNamedPageReferenceForwardLinks called.  Enable LegacyPageAdapter debug for more information.");
		}
	}


    @Override
    public String getTenantId() {
        return mTentantID;
    }


    @Override
    public void setTenantId(String aTenantId) {
        mTentantID = aTenantId;
    }
    
    @Override
    public void clearChangeLists() {
    }
    
    @Override
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
        // Returns null when no copy is asked for, and an empty set when one is asked for.
        if (!aReturnCopyOfBackRefs) {
            return null;
        }
        
        return java.util.Collections.emptySet();
    }


    @Override
    public boolean hasBackReferences() {
        return false;
    }

    
    @Override
    public boolean isVirtualPage() {  
        return false;
    }


    @Override
    public int expandedSize() {
        return size();
    }
    
    
    public boolean isPageGroup() {
        ImmutablePropertyInfo info = (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return info != null ? info.isModePageGroup() : false;
    }
    
    
    public boolean isStringGroup() {
        ImmutablePropertyInfo info = (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return info != null ? info.isModeStringGroup() : false;
    }

    public boolean isObjectGroup() {
        ImmutablePropertyInfo info = (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return info != null ? info.getMode() == 'O' : false;
    }

    
    public boolean isGroup() {
        ImmutablePropertyInfo info = (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return info != null ? info.isModeGroup() : false;

    }
	
	@Override
	public boolean isEmbedded() {
	    if (mPage.hasFeature(Feature.ANCESTORLINK)) {
	        return ((AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK)).isEmbedded();
	    }
        return false;
	}


	@Override
	public Dictionary getDictionary() {
        return mPage.getFeatureFactory().getDictionary();	
	}


	@Override
	public ClassInfo getClassInfo() {
	    // Page groups have no class info.
	    if( isPageGroup())				  
        {                                 
            return null;                  
        }		
        EngineClassInfo classinfo = null;
        String sClass = getClassName();
        if( !StringUtils.isBlank( sClass ))
        {
            Dictionary dictImpl = getDictionary();
            if( dictImpl != null )
            {
                PRThread t = getThread();    
                // The dictionary is queried only when there is no thread or the thread has a
                // database. Undefined classes give null.
                if( t == null || t.getDatabase() != null )
                {
                    classinfo = (EngineClassInfo)dictImpl.getClassInfo( sClass );
                    if( classinfo != null && classinfo.isUndefined() )	 // but has it actually been defined?
                    {
                        classinfo = null;
                    }	
                }
            }
        }
        
        return classinfo;
	}


	/**
	 * Remove this page from the clipboard.
	 * 
	 * @return a boolean that will be true if the page was successfully removed from the clipboard or false if it failed.
	 */
	public boolean removeFromClipboard() {
		return removeFromClipboard(false);
	}


	/**
     * Remove this page from the clipboard. Read-only data pages are flushed; top level pages are removed from their
     * directory unless reserved (and not overridden).
     */
	@Override
	public boolean removeFromClipboard(boolean aOverrideReserved) {
	    // A page being loaded declaratively is never removed.
	    if (isInDeclarativeLoadFlag()) {
	        // we avoid doing anything if we are in declarative load.
	        return false;
	    }
	    boolean isPageRemoved = false;
		String name = getName();
		// Read-only data pages are flushed through the data-page utilities and not detached. Their
		// authorized input refs are cleared only after a successful flush.
		if (name != null && isDataPageName(name)) {
			IPRThread thread = (IPRThread)getThread();
			if (thread != null) {
				PegaAPI api = (PegaAPI)thread.getPublicAPI();
				DeclarativePageDefinition dpDef = null;
				if (api != null) {
					dpDef = thread.getRequestor().getDataPageDefinition(name, thread);
				}
				if (dpDef != null && dpDef.getType() == DeclarativePageConstantsAPI.Type.readonly) {
					// We know how to flush the data page
					isPageRemoved = api.getDeclarativePageUtils().flushPage(name, dpDef);
					if (isPageRemoved) {
						thread.clearAuthorizedInputRefsForPage(name);
					}
				}
			}
		}
		
		if (!isPageRemoved) {
			ClipboardObject parent = getParent();
			if (parent instanceof PageDirectory) {
				// The parent is cleared before removal from the directory. Reserved names need
				// aOverrideReserved.
				if (aOverrideReserved || !BasicReference.reservedPageName(name)) {
					setParent(null);
					isPageRemoved = ((PageDirectory)parent).removePage(name);
				}
			}
		}
		
		return isPageRemoved;
	}


	@Override
	public String getAttribute(String aReference) {
		String attr = "";
		ImmutablePropertyInfo propInfo = ((ClipboardPropertyAPI) getProperty(aReference)).getPropertyInfo();
		if (propInfo != null) {
			String entryCode = propInfo.getEntryCode();
			StringBuilder buff = StringBuilderFactory.acquire(8);
			// Produces "@Z:<entryCode>:", or "" when there is no property info.
			buff.append("@Z:").append(entryCode).append(":");
			attr = StringBuilderFactory.exchangeForString(buff);
		}
		return attr;
	}


	@Override
	public ChangedPropertyLists getChangeLists() {
		return new ChangedPropertyListsForLegacyPageAdapter(this, null);
	}


	@Override
	public boolean isJavaPage() {
		return false;
	}


	@Override
	public boolean isThisAnAsyncLoadedDeclarePage() {
	    return getBooleanFlag(IS_ASYNC_LOAD);
	}


	@Override
	public void setIsThisAnAsyncLoadedDeclarePage(boolean aIsThisAnAsyncLoadedDeclarePage) {
	    setBooleanFlag(IS_ASYNC_LOAD, aIsThisAnAsyncLoadedDeclarePage);
	}


	@Override
	public String getSubscript() {
		ClipboardObject parentProp = getParent();
		// The subscript is the parent property's name, which holds only when that property itself
		// lives in a page.
		if (parentProp != null && parentProp instanceof ClipboardPropertyAPI) {
			ClipboardObject groupPage = ((ClipboardPropertyAPI)parentProp).getParent();
			if (groupPage != null && groupPage instanceof ClipboardPage) {
				return ((ClipboardPropertyAPI)parentProp).getName();
			}
		}
		
		throw new WrongModeException("Page "+getReference()+ " is not an element of a Page or Group.");
	}


	@Override
	public Date getDBOpenTime() {
		return null;
	}


	@Override
	public void setDBOpenTime(Date aDBOpenTime) {
	}
	
	
	public ClipboardPage copy() {
	    return copy(false);
	}

    public ClipboardPage copy(boolean aReadOnlyCopy,
            boolean aAvoidChangeTracking) {
		return copy(aReadOnlyCopy, aAvoidChangeTracking, null);
	}
	

	public ClipboardPage copy(boolean aReadOnlyCopy) {
		return copy(aReadOnlyCopy, false);
	}


	public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking, ClipboardObject aProspectiveParent) {
		    
		// The fail-safe page is copied alongside, so the copy keeps its fallback.
		Page copiedReduxPage = (Page) mPage.copy();
		
		ClipboardPageAPI allFeaturePageForCopiedPage = mFailSafePage == null ? null : (ClipboardPageAPI) mFailSafePage.copy(aReadOnlyCopy, aAvoidChangeTracking, aProspectiveParent);

        if (aReadOnlyCopy) {
            copiedReduxPage = (Page) copiedReduxPage.addFeatures(Feature.READONLY);
            // Read-only copies also lose autochain, as in setIsReadOnly.
            copiedReduxPage.removeFeatures(Feature.AUTOCHAIN);
        } else {
            copiedReduxPage = (Page) copiedReduxPage.removeFeatures(Feature.READONLY);
        }

        // The flags, load time and tenant are carried over unchanged.
        return new LegacyPageAdapter(copiedReduxPage, mPageFactory, allFeaturePageForCopiedPage, mQueryResolver, mBooleanSettings,
                mDeclarePageLoadTime, mTentantID);
	}


    /**
     * Indicates whether the parent of this page is pageGroup Mode or not
     * 
     * @param legacyPageAdapter
     * @return
     */
    private boolean parentIsPageGroup(LegacyPageAdapter legacyPageAdapter) {
        ClipboardProperty prop = null;
        try {
            prop = legacyPageAdapter.getParentProperty();
        } catch (UnsupportedOperationException e) {
            // we continue, we just don't have a page group parent.
        }

        if (prop != null) {
            return prop.getMode() == 'G';
        }

        return false;
    }


    private ClipboardPageAPI resolveFailsafePage() {
        ClipboardPageAPI page = mFailSafePage;
        // For embedded pages, the fail-safe page is narrowed to the matching embedded page,
        // reached through this page's path.
        if (mFailSafePage != null && isEmbedded()) {
            page = (ClipboardPageAPI) mFailSafePage.getPage(getRef(""));
        }
        return page;
    }


	@Override
	public int estimateDataSize() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public int estimateDataSize( Map aMetaData ) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void setAsSpecialJavaPage(boolean aValue, boolean aRecursively) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public IClipboardPageChangeIndicator getPageChangeIndicator(String aID) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public IClipboardPageChangeIndicator getPageChangeIndicator() {
		if (changeIndicator == null) {
			changeIndicator = new LightWeightClipboardPageChangeIndicator(this);
		}
		return changeIndicator;
	}


	@Override
	public IClipboardPageChangeIndicator attachPageChangeIndicator() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking,
            PegaClipboardPage aTopLevelDestinationPage) {
		// aAvoidChangeTracking and the destination page are ignored; only the option picks the
		// strategy.
		putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(aPutAllOption));
	}

    /**
     * Implement a putAll strategy for this Redux Page adapter.
     * 
     * @param aSource source map
     * @param strategy the strategy to apply.
     */
    private void putAll(Map aSource, BiConsumer<LegacyPageAdapter, Map> strategy) {
        strategy.accept(this, aSource);
    }

	@Override
	public void convertISODateTimeToPegaInternalFormat() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void adoptJSONObject(String aJSON) throws InvalidStreamError {
        adoptJSONArray(aJSON, null);
	}


	@Override
	public void adoptJSONArray(String aJSON, String aReference ) throws InvalidStreamError {
        adoptJSONArray(aJSON, aReference, false, null);
	}


	@Override
	public void adoptJSONObjectWithMetaData(String aJSON)
			throws InvalidStreamError {
		
        adoptJSONArrayWithMetaData(aJSON, "");
	}


	@Override
	public void adoptJSONArrayWithMetaData(String aJSON, String aReference)
			throws InvalidStreamError {
        adoptJSONArrayWithMetaData(aJSON, aReference, null);
	}


    @Override
    public void adoptJSONObjectWithMetaData(String aJSON, SourceResolver aResolver) throws InvalidStreamError {
        adoptJSONArrayWithMetaData(aJSON, "", aResolver); 	
	}


    private void adoptJSONArrayWithMetaData(String aJSON, String aReference, SourceResolver aResolver) throws InvalidStreamError {
        adoptJSONArray(aJSON, aReference, true, aResolver);
    }
    
    /**
     * implementation of adopt json array: reference and metadata
     */
    private void adoptJSONArray(String aJSON, String aReference, boolean aWriteMetaData, SourceResolver aResolver) throws InvalidStreamError {
        if (StringUtils.isBlank(aJSON)) {
            throw new InvalidParameterException("aJSON", getClass().getName(), "adoptJSONArray", "json data cannot be blank");
        }
        // The JSON is parsed into a temporary legacy page first, so a parse error leaves this page
        // unchanged. After that, the page is cleared and refilled.
        ClipboardPageAPI legacyPage = createLegacyPageFromJson(aJSON, aReference, aWriteMetaData, aResolver);        
        clear();
        putAll(legacyPage);
        
    }


    private ClipboardPageAPI createLegacyPageFromJson(String aJSON, String aReference, boolean aWriteMetaData, SourceResolver aResolver)
            throws InvalidStreamError {
        ClipboardUtilities.StaticI clipboardUtility = mPage.getFeatureFactory().getClipboardUtility();
        if (clipboardUtility == null) {
            throw new PRRuntimeException("Failure in adopt json operation on clipboard page because clipboard utility could not be obtained");
        }
        
        ClipboardPageAPI legacyPage = (ClipboardPageAPI) clipboardUtility.acquireLegacyPage();
        if (aWriteMetaData) {
            if (aResolver != null) {
                legacyPage.adoptJSONObjectWithMetaData(aJSON, aResolver);
            }
            else {
                legacyPage.adoptJSONArrayWithMetaData(aJSON, aReference);
            }
        }
        else {
            legacyPage.adoptJSONArray(aJSON, aReference);
        }
        return legacyPage;
    }


	@Override
	public void adoptXMLForm(String aXML) throws InvalidStreamError {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void adoptXMLForm(byte[] aXML) throws InvalidStreamError {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}


	@Override
	public void adoptXMLForm(InputStream aXML) throws InvalidStreamError {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}


	@Override
	public void adoptXMLForm(Reader aXML) throws InvalidStreamError {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}


	@Override
	public void clear() {
        clear(true, false);
	}


	@Override
	public void clearValue(String aReference) {
		// aReference is taken as a direct key and is not resolved.
		mPage.remove(aReference);
	}


	@Override
	public boolean containsValue(Object aProperty) {
		
		if (!(aProperty instanceof ClipboardProperty)) {
			throw new InvalidParameterException("aProperty", getClass().getName(),
					"containsValue(Object)", "must be a ClipboardProperty.  page: "
					+ getReference());
		}
		String name = ((ClipboardProperty)aProperty).getName();
		return containsKey(name);
	}


	@Override
	public void copyParameterValues(ParameterPage aParmPage) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public Object get(Object aReference) {
		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference", getClass().getName(),
					"get(Object)", "must be a String.  page: "
					+ getReference());
		}
		return getProperty((String)aReference);
	}


	@Override
	public ClipboardProperty getLightweightListProperty(String aReference,
			String aDataTransformName) {
		
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference() + "." + aReference);
	}


	@Override
	public void writeXML(OutputStream aTarget) throws IOException {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void writeXML(OutputStream aTarget, byte aXMLOption)
			throws IOException {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public boolean needsValidation() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	@SuppressWarnings("unchecked")
	public Object put(Object aReference, Object aProperty) {
		if (aReference instanceof String && aProperty instanceof ClipboardProperty) {
            getProperty((String)aReference).setValue(aProperty);
			return null;
		} else if (!(aReference instanceof String)) {
			// A null aReference throws NullPointerException here, before the message is built.
			throw new InvalidParameterException(ON_PAGE_NAMED + aReference.toString());
		} else {
			throw new InvalidParameterException(aProperty.toString() + " is not a valid value "
					+ ON_PAGE_NAMED + aReference);
		}
	}


	@Override
	public void put(ClipboardProperty aProperty) {
        getProperty(aProperty.getName()).setValue(aProperty);
	}


	@Override
	public void clear(boolean aAvoidChangeTracking, boolean aBypassReadOnly) {
		// Only untracked clears are supported.
		if (!aAvoidChangeTracking) {
			throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
					+ getReference());
		}
		
        if (!aBypassReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(),
                    "clear(boolean, boolean)");
        }
		
        // READONLY is lifted only around mPage.clear(). The page is then marked valid.
        boolean wasReadOnly = isReadOnly();
        
        if( wasReadOnly ) {
            mPage = (PageInternal)mPage.removeFeatures(Feature.READONLY);
        }
        
        mPage.clear();
        
        if( wasReadOnly ) {
            mPage = (PageInternal)mPage.addFeatures(Feature.READONLY);
        }
        
        setValid( true );
	}


	@Override
	public void putObject(String aReference, Object aValue) {
		getProperty(aReference).setValue(aValue); 

	}


	@Override
	public void putPage(String aReference, ClipboardPage aValue) {
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(),
					"putPage(String, ClipboardPage)", "cannot be null. page: "
					+ getReference());
		}
		if (aValue == null) {
			throw new InvalidParameterException("aValue", getClass().getName(),
					"putPage(String, ClipboardPage)", "cannot be null. page: "
					+ getReference());
		}

		// Calling put page with aReference equal to "" targets this page itself.
		PageInternal targetPage = null;  
		if ("".equalsIgnoreCase(aReference)) {
			targetPage = mPage;
		} else {
			// An existing target page is emptied; a missing one is created.
			targetPage = mQueryResolver.getPage(aReference, getBasePage());
		}
		if (targetPage != null) {
			targetPage.clear();  
		} else {
			targetPage = mQueryResolver.createPage(aReference, getBasePage());
		}

		if (aValue instanceof LegacyPageAdapter) {

		    PageInternal sourcePage = ((LegacyPageAdapter) aValue).getBasePage();   

		    // A source page with no parent has its data provider attached directly under an atomic
		    // name, with no copy, so both share the data. Attached sources and complex references
		    // are copied.
		    if (sourcePage.getAncestorLinkInfo() == null || sourcePage.getAncestorLinkInfo().getParent() == null) {
                String atomicRef = ComplexQueryResolver.getNameIfAtomic(aReference);
                
		        if (atomicRef != null) {
                    mPage.getDataProvider().putPage(atomicRef, sourcePage.getDataProvider());
		        } else {
				      targetPage.putAll(sourcePage);  
		        }
		    } else {
		        // the source page is attached to a parent: copy its content.
                targetPage.putAll(sourcePage);
		    }

		    // Messages are carried over only when the reference names a direct key.
		    if (this.containsKey(aReference)) {            
		        ClipboardPage targetClipPage = getPage(aReference);                   
		        targetClipPage.addMessages(aValue);
		    }

		} else { 
			// Other page types are converted into the target through the adapter factory.
			getAdapterFactory().populatePageUsingLegacyPage(targetPage, aValue, false, false, targetPage.getRuntimeTree());
		}
	}


	@Override
	public void putAll(Map aSource) {
        // Option 1 is the default strategy for a plain putAll.
        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy((byte) 1));
    }
    
    
    @Override
    public void putAll(Map aSource, byte aPutAllOption) {
        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(aPutAllOption));
    }


	@Override
	public void putAll(Map aSource, MergeStrategy strategy) {
		putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(strategy));
	}


	@Override
	public Object remove(Object aReference) {
		// Validate the incoming parameters.
		if (aReference == null) {
			throw new InvalidParameterException("aReference", getClass().getName(),
					"remove(Object)", "must not be null. Page : " + getReference());
		}

		if (!(aReference instanceof String)) {
			throw new InvalidParameterException("aReference", getClass().getName(),
					"remove(Object)", "must be a String. Page : " + getReference());
		}		
		// Plain remove: protection is not overridden, changes are tracked, and read-only is not
		// bypassed.
		return removeOverride((String)aReference, false, true, false);		
	}


	@Override
	public boolean rename(String aName) {
		// Embedded pages cannot be renamed.
		if (mPage.hasFeature(Feature.ANCESTORLINK) && isEmbedded()) {
			throw new InvalidParameterException("aNewPageName", getClass().getName(),
					"rename(String)", "cannot rename embedded page: "
					+ getReference());
		}

		ClipboardObject parent = getParent();
		if (parent == null) {
			// A page with no parent is first attached to the current thread, which is expected to
			// be a PageDirectory.
			parent = (IPRThread)getThread();
			setParent(parent);
		}
		if (parent instanceof PageDirectory) {
			((PageDirectory)parent).renamePage(this, aName);
		}
		
        if( mPage.hasFeature(Feature.CHANGETRACKER) ) {    
            // Change trackers are updated before the page is replaced.
            mPage.getRuntimeTree().accept("", new UpdateChangeTrackersOnDeletionVisitor());
        }

        AncestorLinkInfo info = mPage.getAncestorLinkInfo();
        mPage = new PageImpl(mPage.getDataProvider(), mPage.getDesignTimeTree(), mPage.getRuntimeTree(), 
                mPage.getFeatureFactory(), new AncestorLinkInfo(aName, info != null ? info.getParent() : null));

		return true;
	}


	@Override
	public boolean replace(ClipboardPage aSource) {
		return replace(aSource, true);
	}


	@Override
	public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking) {
		// Only untracked replaces are supported. A read-only page throws after the null check,
		// before anything is cleared.
		if (!aAvoidChangeTracking) {
			throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
					+ getReference());
		}
		
		Objects.requireNonNull(aSource, "The source clipboard page must not be null");

		if (isReadOnly()) {
		    throw new ReadOnlyException("Cannot call replace on a read-only page");
		}
		
		mPage.clear();
        if (aSource instanceof LegacyPageAdapter) {
            
		    PageInternal basePage = ((LegacyPageAdapter) aSource).getBasePage();

			// fastCopied may replace mPage outright; otherwise the source's properties are copied
			// in.
			if (!fastCopied(basePage)) {
        		mPage.putAll(basePage);  
		    }

		} else { 
			putAll(aSource);
		}

		
		// Update the fail safe page.
		if (mFailSafePage != null) {
			// The fail-safe page is replaced too, so the two stay in step.
			mFailSafePage.replace(aSource, aAvoidChangeTracking);
		}
		
		addMessages(aSource);
		
		return true;		
	}

	/**
	 * Perform an optimized copy of the property tree from one page to the other, reusing the immutable data provider
	 * of the source page. Only done when this page has no parent.
	 * 
	 * @return true if the optimized copy was performed.
	 */
	protected boolean fastCopied(PageInternal sourcePage) {
		// Sharing the data provider is allowed only when it is immutable and the source has
		// mutation keeping. The runtime tree is copied so that feature state stays separate.
		if (sourcePage.hasFeature(Feature.MUTATIONKEEPER) && 
			sourcePage.getDataProvider().isImmutable() && 
			(mPage.getAncestorLinkInfo() == null || mPage.getAncestorLinkInfo().getParent() == null)) {
			mPage = new PageImpl(sourcePage.getDataProvider(), mPage.getDesignTimeTree(), sourcePage.getRuntimeTree().copy(),
				mPage.getFeatureFactory(), mPage.getAncestorLinkInfo());
			return true;
		}
		return false;
	}


	@Override
	public int size(String aReference) {
		return getProperty(aReference).size();
	}


	public boolean attachJavaObject(PRObjectWrapper aJavaObject) {

		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	public PRObjectWrapper getAttachedJavaObject() {
		ClipboardPageAPI page = resolveFailsafePage();
		if (page != null) {
			return page.getAttachedJavaObject();
		}
		
		return null;
	}


	public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing) {
		ClipboardPageAPI page = resolveFailsafePage();
		if (page != null) {
			return page.getAttachedJavaObject(aCreateIfMissing);
		}
		
		return null;		
	}


	@Override
	public PRObjectWrapper getAttachedJavaObjectIfPresent() {
		ClipboardPageAPI page = resolveFailsafePage();
		if (page != null) {
			return page.getAttachedJavaObjectIfPresent();
		}
		
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());				
	}


	public void move(String aReference, ClipboardProperty aSourceProperty) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference() + "." + aReference);		
	}


	/**
	 * Removes the source property from its place in the clipboard and puts it in this page.
	 */
	public void move(ClipboardProperty aSourceProperty) {
		if (aSourceProperty == null) {
			throw new InvalidParameterException("aProperty", getClass().getName(),
					"put(ClipboardProperty)", "cannot be null. page: "
					+ getReference());
		}

		String name = aSourceProperty.getName();
		if (StringUtils.isBlank(name)) {
			throw new InvalidParameterException("aProperty", getClass().getName(),
					"put(ClipboardProperty)", "name cannot be blank. page: "
					+ getReference());
		}
		// The property is detached before it is put, so it is never in two places.
		aSourceProperty.removeFromClipboard();
		put(aSourceProperty);
	}


	@Override
	public void movePage(String aReference, ClipboardPage aSourcePage) {
		
	    if( !(aSourcePage instanceof LegacyPageAdapter) )
        {
	       // For other page kinds, the content is copied and the source is then detached or
	       // cleared.
	       putPage( aReference, aSourcePage );
  		   ClipboardProperty parentProp = aSourcePage.getParentProperty();
		   if (parentProp == null) {
		       ((ClipboardPageAPI) aSourcePage).removeFromClipboard();
		   }
		   else {
		       parentProp.clearValue();
		   }
        }
        else
        {
	       PageInternal reduxPage = ((LegacyPageAdapter) aSourcePage).getBasePage();	   
	       // A redux source shares its data provider and is then detached from its old parent,
	       // whether a directory, a page or a list.
	       mPage.getDataProvider().putPage( aReference, reduxPage.getDataProvider() );
	        
	       AncestorLinkInfo linkInfo = reduxPage.getAncestorLinkInfo();
	       if (linkInfo != null) {
               Object parent = linkInfo.getParent();
               if (parent instanceof PageDirectory) {
                   ((ClipboardPageAPI) aSourcePage).removeFromClipboard(true);
               }
               else if (parent instanceof Page) {
                   ((Page)parent).remove(linkInfo.getName());                   
               }
               else if (parent instanceof ListInternal) {
                   ((ListInternal)parent).remove(Integer.parseInt(linkInfo.getName())+1);  
               }
	       } 
        }
	}


	@Override
	public ClipboardPage getParentPageOrGroup() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}



	@Override
	public void setSynchronized(boolean aIsSynchronized) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}


	@Override
	public void setIsBeingEncoded(boolean aIsBeingEncoded) {
		if (mFailSafePage != null) {
			mFailSafePage.setIsBeingEncoded(aIsBeingEncoded);
		}
	}


	@Override
	public void setIsBeingDecoded(boolean aIsBeingDecoded) {
		if (mFailSafePage != null) {
			mFailSafePage.setIsBeingDecoded(aIsBeingDecoded);
		}
	}


	@Override
	public boolean isBeingEncoded() {
		return mFailSafePage != null ? mFailSafePage.isBeingEncoded() : false;
	}


	@Override
	public boolean isBeingDecoded() {
		return mFailSafePage != null ? mFailSafePage.isBeingDecoded() : false;
	}	
	
	
	@Override
	public boolean isInThreadFamily() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
    public boolean isStreamInRuleCache() {
        return false;
    }


	@Override
	public byte[] getActiveStream() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public String _getXMLNoHeader(byte aXMLOption) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@Override
	public void writeXMLNoHeader(byte aXMLOption,
			Collection<String> aRetainProperties, Writer aWriter) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());		
	}


	@Override
	public boolean setUseDictionaryLookup(boolean aValue) {
	    boolean oldValue = useDictionaryLookup();
		
        // Embedded pages keep their dictionary setting; the old value is returned with no change.
        if (isEmbedded()) {
            return oldValue;
        }
        
        if( aValue ) {
            mPage.addDesignTimeFeature( Feature.DICTIONARY);
		}
        else if (oldValue) {
            // Turning the dictionary off first saves the class name into pxObjClass, so
            // getClassName still works without design-time metadata.
            mPage.putScalarValue("pxObjClass", ((DesignTimeTreeImpl)mPage.getDesignTimeTree()).getClassName());
            mPage = new PageImpl(mPage.getDataProvider(), Nulls.gNullFeatureMetadataTree, mPage.getRuntimeTree(), 
                                 mPage.getFeatureFactory(), mPage.getAncestorLinkInfo());
        } 
			
		return oldValue;
	}


	@Override
	public boolean useDictionaryLookup() {
		return mPage.hasFeature(Feature.DICTIONARY);
	}


	@Override
	public void adoptStreamForm(byte[] aStream) throws InvalidStreamError {
		adoptStreamForm(aStream, false);
	}


	@Override
	public void adoptStreamForm(byte[] aStream, String aOwnerId)
			throws InvalidStreamError {
		adoptStreamForm(aStream);
	}


	@Override
	public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError {
		adoptStreamForm(aStream.getByteArray());
	}


	@Override
	public void adoptStreamForm(byte[] aStream, boolean isNewGenStream) {
		PageDataProvider provider = Values.acquirePageDataProvider(this.mPage.getFeatureFactory().getBlobReaderFactory(), aStream);
		FeatureDataTree runtimeTree;
		
		// Redux streams carry their runtime tree in pzReduxMarker, which is removed after the page
		// is built. Legacy streams keep the current runtime tree.
		if (isNewGenStream) { // Redux page: the runtime tree is stored in the marker property
			runtimeTree = (FeatureDataTree)provider.getScalarValue("pzReduxMarker");
		} else {  // Legacy page
			runtimeTree = mPage.getRuntimeTree();
		}
	    mPage = new PageImpl(provider, mPage.getDesignTimeTree(), runtimeTree, mPage.getFeatureFactory(), 
	                         mPage.getAncestorLinkInfo());  
		if (isNewGenStream) {
			remove("pzReduxMarker");  
		}
        // A class name in the stream switches dictionary lookup on.
        if (!StringUtils.isBlank(getClassName())) {
            mPage.addDesignTimeFeature(Feature.DICTIONARY);    
        }
	}


	@Override
	public void adoptXMLForm(String aXML, boolean aAssumeValid)
			throws InvalidStreamError {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED
				+ getReference());
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean retainAll(Collection aRetainCollection, boolean aTracked) {
	    return retainAll(aRetainCollection, aTracked, 1);
	}
	
	
    public boolean retainAll(Collection aRetainCollection) {
        return retainAll(aRetainCollection, false, 1);
    }
	

	/**
	 * Removes any property not in the collection from the page, recursively
	 * handling page and list properties that have remained.
	 * 
	 * @param aRetainCollection a Collection of {@link String} or
	 * {@link ClipboardProperty} objects to be kept.
	 * @param aTracked True if the changes should be tracked, false otherwise.
	 * @param aRecursionLevel The recursion level to be used for Collection
	 * PropertyReferences.
	 */
	boolean retainAll(Collection aRetainCollection, boolean aTracked,
			int aRecursionLevel) {
		if (aRetainCollection == null) {
			throw new InvalidParameterException("aRetainCollection",
					getClass().getName(), "retainAll(Collection)",
					"cannot be null.  page: " + getReference());
		}
		// An empty collection clears the whole page.
		if (aRetainCollection.size() == 0) {
			clear();
			return true;
		}
		boolean changedContent = false;
		MapAndBool result = buildRetainMap(aRetainCollection, aRecursionLevel);
		Map retainMap = result.map;
		boolean retainUsingProperties = result.bool;
		Iterator iterator = keySet().iterator();
		List<String> removeList = new ArrayList<String>();
		while (iterator.hasNext()) {
			String propName = (String) iterator.next();
			// removals are collected and done after the iteration
			if (!retainMap.containsKey(propName)) {
				removeList.add(propName);
				changedContent = true;
			} else if (!retainUsingProperties) {
				ArrayList refList = (ArrayList) retainMap.get(propName);
				if (refList != null) {
					ClipboardProperty prop = getProperty(propName);
					if (prop.isGroup()) {
					    changedContent |= processPropertyGroup(prop, refList, changedContent, aTracked, aRecursionLevel);
					} else if (prop.isPage()) {
						changedContent |= ((LegacyPageAdapter) prop.getPageValue())
								.retainAll(refList, aTracked, aRecursionLevel + 1);
					} else if (prop.isList()) {
					    changedContent |= processPropertyList(prop, refList, changedContent, aTracked,
					            aRecursionLevel);
					}
				}
			} else {
				ClipboardProperty retainProp = (ClipboardProperty) retainMap
						.get(propName);
				if (retainProp.isPage()) {
					changedContent |= ((LegacyPageAdapter) retainProp.getPageValue())
							.retainAll(retainProp.getPageValue().values(),
									aTracked, aRecursionLevel + 1);
				}
			}
		}
		for (String pname : removeList) {
		    // Removal overrides reserved protection so that retainAll can drop any property.
		    removeOverride(pname, true, aTracked, false);
		}
		return changedContent;
	}


    /**
     * @param prop
     * @param refList
     * @param changedContent
     * @param aTracked
     * @param recursionLevel
     * @return
     */
    private boolean processPropertyGroup(ClipboardProperty prop, ArrayList refList, boolean changedContent, boolean aTracked, int recursionLevel) {
        HashMap subscriptMap = new HashMap();
        Iterator iter = refList.iterator();
        while (iter.hasNext()) {
        	PropertyReference.I propRef = (PropertyReference.I) iter.next();
            String subscript = propRef.getSubscriptString(recursionLevel);
            // Group elements are keyed by subscript. A "*" subscript keeps every element, combined
            // with any explicit refs for it.
            if (subscript.length() > 0) {
                ArrayList subscriptList = (ArrayList) subscriptMap.get(subscript);
                if (subscriptList == null) {
                    subscriptList = new ArrayList(); 
                    subscriptMap.put(subscript, subscriptList);
                }
                subscriptList.add(propRef);
            }
        }
        ArrayList wildcardRefs = (ArrayList) subscriptMap.get("*");
        iter = prop.iterator();
        while (iter.hasNext()) {
            ClipboardProperty elementProp = (ClipboardProperty) iter.next();
            
            if (wildcardRefs == null && !subscriptMap.containsKey(elementProp.getName())) {        
                ((LegacyPageAdapter)prop.getPageValue()).removeOverride(elementProp.getName(), true, aTracked, false);
                changedContent = true;
            } else {
            	ArrayList subscriptList = (ArrayList) subscriptMap.get(elementProp.getName());
                if (wildcardRefs != null) {
                    if (subscriptList == null) {
                        subscriptList = wildcardRefs;
                    } else {
                        subscriptList.addAll(wildcardRefs);
                    }
                }
                changedContent |= ((LegacyPageAdapter) elementProp.getPageValue()).retainAll(subscriptList, aTracked, recursionLevel+1);             
            }
        }
        return changedContent;
    }


    /**
     * @param prop
     * @param refList
     * @param changedContent
     * @param aTracked
     * @param recursionLevel
     * @return
     */
    private boolean processPropertyList(ClipboardProperty prop, ArrayList refList, boolean changedContent, boolean aTracked, int recursionLevel) {
        Map subscriptMap = buildSubscriptMap(refList.iterator(), recursionLevel);
        ArrayList wildcardRefs = (ArrayList) subscriptMap.get("*");
        // List subscripts are 1-based, so the count starts at 1 and the first element matches "1".
        int propsExamined = 1;
        Iterator iter = prop.iterator();
        while (iter.hasNext()) {
            ClipboardProperty elementProp = (ClipboardProperty) iter.next();
            if (wildcardRefs == null && !subscriptMap.containsKey(Integer.toString(propsExamined))) {  
                iter.remove();
                changedContent = true;
                
            } else if(elementProp.isPage()) {
            	ArrayList subscriptList = (ArrayList) subscriptMap.get(Integer.toString(propsExamined));
                if (wildcardRefs != null) {
                    if (subscriptList == null) {
                        subscriptList = wildcardRefs;
                    } else {
                        subscriptList.addAll(wildcardRefs);
                    }
                }
                changedContent |= ((LegacyPageAdapter) elementProp
                        .getPageValue()).retainAll(subscriptList,
                                aTracked, recursionLevel + 1);
            }
            propsExamined++;
        }
        return changedContent;
    }

	/**
	 * The first entry decides whether matching is by String or by ClipboardProperty; mixing the
	 * two throws. Atomic names map to null, and complex references are grouped under their first
	 * node name.
	 */
	private MapAndBool buildRetainMap(Collection collection, int recursionLevel) {
		Map retainMap = new HashMap();
		boolean retainUsingProperties = false;
		boolean firstTime = true;
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			Object retainEntry = iterator.next();
			if (firstTime) {
				if (retainEntry instanceof ClipboardProperty) {
					retainUsingProperties = true;
				}
				firstTime = false;
			}

			if (retainEntry instanceof String) {
				if (retainUsingProperties) {
					throw new InvalidParameterException("aRetainCollection",
							getClass().getName(), "retainAll(Collection)",
							"must contain either all String or all "
									+ "ClipboardProperty objects.  page: "
									+ getReference());
				}
				String propName = ComplexQueryResolver.getNameIfAtomic((String)retainEntry); 
				
				if (propName != null) {
					if (retainMap.get(propName) == null) {
						retainMap.put(propName, null);
					}
					continue;
				}

				// complex references are grouped by their first property name
				PropertyReferencePool.StaticI pool = mQueryResolver.getReferencePool();
				if (pool != null) {
					PropertyReference.I reference = pool.get((String)retainEntry);
					// Node 1 of a complex reference is used as the property name.
					propName = reference.getNodeName(1);
					ArrayList refList = (ArrayList)retainMap.get(propName);
					if (refList == null) {
						refList = new ArrayList();
						retainMap.put(propName, refList);
					}
					refList.add(reference);
				}
				
			} else if (retainEntry instanceof PropertyReference.I) {
			    
			    PropertyReference.I propRef = (PropertyReference.I) retainEntry;
			    // References shorter than the recursion level are skipped.
			    if (propRef.size() > recursionLevel) {
    				String propName = propRef.getNodeName(recursionLevel);
    				ArrayList refList = (ArrayList)retainMap.get(propName);
    				if (refList == null) {
    					refList = new ArrayList();
    					retainMap.put(propName, refList);
    				}
    				refList.add(retainEntry);
			    }
			} else if (retainEntry instanceof ClipboardProperty) {
				if (!retainUsingProperties) {
					throw new InvalidParameterException("aRetainCollection",
							getClass().getName(), "retainAll(Collection)",
							"must contain either all String or all "
									+ "ClipboardProperty objects.  page: "
									+ getReference());
				}
				retainMap.put(((ClipboardProperty) retainEntry).getName(),
						retainEntry);
			} else {
				throw new InvalidParameterException("aRetainCollection",
						getClass().getName(), "retainAll(Collection)",
						"must contain only String or ClipboardProperty objects.  "
								+ "page: " + getReference());
			}
		}
		
		MapAndBool result = new MapAndBool(this);
		result.map = retainMap;
		result.bool = retainUsingProperties;
		return result;
	}

	
    private Map buildSubscriptMap(Iterator iter, int aRecursionLevel) {
		Map subscriptMap = new HashMap();
		
		while (iter.hasNext()) {
		    PropertyReference.I propRef = (PropertyReference.I) iter.next();
		    String subscript = propRef.getSubscriptString(aRecursionLevel);
			if (subscript.length() > 0) {
				ArrayList subscriptList = (ArrayList) subscriptMap.get(subscript);
				if (subscriptList == null) {
					subscriptList = new ArrayList(); 
					subscriptMap.put(subscript, subscriptList);
				}
				subscriptList.add(propRef);
			}
		}
		return subscriptMap;
	}


	@Override
	public boolean isSerializableByDirectStream() {
		return true;
	}
	

	public byte[] getStreamForm(char aVersion, boolean aSortProperties) {
		return getStreamForm(aVersion, aSortProperties, null);
	}


	public byte[] getStreamForm() {
		return getStreamForm('D', false, null);
	}

	@Override
    public byte[] getStreamForm(boolean aIsPassivation) {
        ClipboardPageAPI.GetStreamFormParameter parameterObject = new ClipboardPageAPI.GetStreamFormParameter();
        parameterObject.mIsPassivation = aIsPassivation;
        
        return getStreamForm('D', false, parameterObject);
    }

    
    public byte[] getStreamForm(PageEncodeParameters aParameterObject) {
        return getStreamForm('D', false, aParameterObject);
    }

	
	private byte[] getStreamForm(char aVersion, boolean aSortProperties, PageEncodeParameters aParameterObject) {
	    try {
	        // For passivation, change trackers are updated and the runtime tree is stored under
	        // pzReduxMarker. The finally block removes it again, even if encoding fails.
	        if (aParameterObject != null && aParameterObject.isPassivation()) {
	            FeatureDataTree runtimeTree = getBasePage().getRuntimeTree();
	            if( runtimeTree != null )
	            {
	                runtimeTree.accept("", new UpdateChangeTrackersOnDeletionVisitor());
	            }
	            // store the runtime tree in the stream so it can be restored on adoption
                putObject("pzReduxMarker", runtimeTree);
	        }
	        
            ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
            // Returns null when no clipboard utility is available.
            return (utils != null) ? utils.encode(this, aVersion, aSortProperties, aParameterObject) : null;

	    } finally {
	        if (aParameterObject != null && aParameterObject.isPassivation()) {
                remove("pzReduxMarker");
	        }
	    }
	}


	@Override
	public byte[] getOriginalStream()  {
		DataProvider provider = mPage.getDataProvider();
        // Only pages read from a blob stream have original bytes.
        if( !(provider instanceof BlobPageDataProvider )) {
            return null;
        }
        
        return ((BlobPageDataProvider) provider).getBytes();
	}


	@Override
	public StorageStream getOriginalPropertyStream() {
		byte[] stream = this.getOriginalStream();
		
		if (stream == null) {
			return null;
		}
		
		try {
	        ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
	        return utils != null ? utils.create(stream, false, null) : null;
		}
		catch (InvalidParameterException | InvalidStreamError e) {
			throw new PRRuntimeException(e);
		}
		
	}


	@Override
	public StorageStream getPropertyStream() {
		return null;
	}


	@Override
	public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding)
			throws IOException {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


	@Override
	public void setValid(boolean aValid) {
	    setBooleanFlag(IS_VALID, aValid);
	}


	@Override
	public boolean rename(String aName, boolean aOverrideReserved) {
		return rename(aName);
	}


	@Override
	public RulesetContext getRulesetContext() throws DatabaseException {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());         
	}


	@Override
	public RulesetContext getRulesetContext(String aRuleSetNameProperty, String aRuleSetVersionProperty) throws DatabaseException {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


	@Override
	public void prune() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


	@Override
	public boolean modifiedSinceStreamAdoption() {

		DataProvider provider = mPage.getDataProvider();

		// Any page not adopted from a stream is by definition modified in regard to a stream adoption.
		if( !(provider instanceof BlobPageDataProvider )) {
			// Pages not adopted from a stream always count as modified.
			return true;
		}
		
		boolean isModifiedSinceStreamAdoption = false;
		
		try {
			// the visitor signals a modification by throwing
			mPage.getRuntimeTree().accept(new LegacyPageAdapterClosure4(this));			
		}
		catch (StacklessUnsupportedClipboardOperationException e) {
			isModifiedSinceStreamAdoption = true;
		}
		
		BlobPageDataProvider blobProvider = (BlobPageDataProvider)provider;
		
   		return blobProvider.isModifiedSinceAdoption() || isModifiedSinceStreamAdoption;
	}


	@Override
	public boolean isInXML() {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


	@Override
	public void appendValuesToList(ListOfObject aTarget) {
		throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


    @Override
    public int estimateDataSizeWithExpansion() {
        final int size[] = new int[1];
        size[0] = 0;
        
        // This counts top-level entries plus the fail-safe page's estimate; it is not a byte size.
        size[0] = mPage.size();
        
        if( mFailSafePage != null ) { 
            size[0] += mFailSafePage.estimateDataSizeWithExpansion();
        }

        return size[0];
    }
    
    @Override
    public void setPendingPassivation(boolean aPendingPassivation) {
        setBooleanFlag(IS_PENDING_PASSIVATION, aPendingPassivation );
    }


    @Override
    public boolean getPendingPassivation() {
        return getBooleanFlag(IS_PENDING_PASSIVATION);
    }
    
    	
	////////////////////////////////////////////////////////
	//					Gateway Specific Methods
	///////////////////////////////////////////////////////

	@Override
	public void setGatewayPage(boolean aIsGateway) {
	    throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());		
	}


	@Override
	public ClipboardPage getCachedTopLevelPage() {
	    throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}


	@Override
	public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
	    throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED + getReference());
	}
	
	private Object getNativeValue(String aReference,
			ClipboardObject.DefaultValueForType aDefaultVal,
			boolean aAvoidAutoChain) {
		Object value = getValueInTypeIfPresent(aReference, aAvoidAutoChain,
				aDefaultVal.getType(),
				false);

		// A null or missing value gives the type's default.
		return (value == null) ? (Object)aDefaultVal.getDefaultValue() : value;
	}

	public PageInternal getBasePage() {
	    return mPage;
	}
	
	
	/**
	 * This uses fields that equals ignores, so two equal adapters with different flags or load
	 * times can hash differently.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mDeclarePageLoadTime ^ (mDeclarePageLoadTime >>> 32));
		result = prime * result + (isShortcut() ? 1231 : 1237);
		result = prime * result + ((mPage == null) ? 0 : mPage.hashCode());
		result = prime * result + ((getQueryResolver() == null) ? 0 : getQueryResolver().hashCode());
		result = prime * result + ((mTentantID == null) ? 0 : mTentantID.hashCode());
		return result;
	}
	
	/**
	 * Two adapters are equal when they wrap equal pages.
	 */
    @Override
    public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any LegacyPageAdapter subclass compares by its wrapped page.
		if (getClass() != obj.getClass() && !(obj instanceof LegacyPageAdapter)) {			
			return false;
		}
		LegacyPageAdapter other = (LegacyPageAdapter) obj;
		
		return mPage.equals(other.mPage);
    }
    
    
    @Override
    public boolean extendsEmbedJavaClassUnknown() {
        return false;
    }

	ClipboardPageAPI getFailSafePage() {
		return mFailSafePage;
	}
	
	
	/**
	 * Prefixes a reference living within the current page with the reference of this page (without the top level
	 * page name), so it can be resolved on the fail safe page.
	 */
	String getRef(String aReference)
	{	    
	    String fullRef = getReference();

	    fullRef = stripPageName(fullRef);
	    // A blank reference gives this page's own path without the top-level page name.
	    return StringUtils.isBlank(aReference) ? 
	            fullRef :
	            	stripStartingDot(fullRef, aReference);
	}


	private String stripStartingDot(String aFullRef, String aReference) {
	    int index = aReference.indexOf('.');
	    // Examples: a full reference of "Top.Sub" gives ".Sub". Then "X" becomes ".Sub.X", ".X"
	    // becomes ".Sub.X", and "a.b" or "$x" are used as they are.
	    if (index == 0) {
	        return StringUtils.concat(0, aFullRef, aReference);
	    } else if (index > 0 || (aReference.length() > 0 && aReference.charAt(0) == '$')) {
	        // the reference is used as it is.
	        return aReference;
	    }
	    
	    return StringUtils.concat(0, aFullRef, ".", aReference);
	}


	private String stripPageName(String aFullRef) {
	    // "Top.Sub" gives ".Sub", while "Top" with no dot gives "".
	    int indexDot = aFullRef.indexOf('.');
	    if (indexDot > 0) {
	        return aFullRef.substring(indexDot);	        
	    }
	    else if (indexDot == 0) {
	        return aFullRef;	        
	    } 
	    
	    // empty string	    
	    return "";
	}

  
    /**
     * The flag is set with OR and cleared with AND NOT, so other bits are left as they were.
     */
    protected final void setBooleanFlag(byte aType, boolean aFlag) {
        if (aFlag) {
            mBooleanSettings |= aType;
        } else {
            mBooleanSettings &= ~aType;
        }
    }
    
    protected final boolean getBooleanFlag(long aType) {
        return (mBooleanSettings & aType) != 0x0;
    }

    
    /**
     * Tells whether the page name looks like a data page name.
     * 
     * @param aDataPageName
     * @return true if the page name looks like a dataPage name, false otherwise
     */
    public boolean isDataPageName (String aDataPageName) {
        if (aDataPageName == null || 
                !(aDataPageName.startsWith("D_") || aDataPageName.startsWith("Declare_"))) {
            return false;
        }
        
        return true;
    }
 
    @VisibleForTesting
    public ClipboardQueryResolver getQueryResolver() {
    	return mQueryResolver;
    }

	LegacyToReduxConverter getLegacyConverter() {
		// This lazy initialization is not synchronized.
		if (LegacyPageAdapter.legacyConverter == null)
			LegacyPageAdapter.legacyConverter = new LegacyToReduxConverter(false, mPage.getFeatureFactory(), null, false, new Feature[]{Feature.MESSAGES });
		return LegacyPageAdapter.legacyConverter;
	}
	
	public LegacyPageAdapterFactoryImpl getAdapterFactory() {
		PropertyReferencePool.StaticI pool = (mQueryResolver instanceof ComplexQueryResolver) ? ((ComplexQueryResolver)mQueryResolver).getReferencePool() : null;
		return new LegacyPageAdapterFactoryImpl(mPage.getFeatureFactory(), pool, getPageFactory());
	}

    
	protected ClipboardPageAPI createPageAdapter(Page aPage) {
		return new LegacyPageAdapter(aPage, mPageFactory, getFailSafePage(), mQueryResolver);
	}

    
    protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver) {
        return new LegacyPropertyAdapter(aParent, aResolvedProp, aQueryResolver);
    }

    
    protected LegacyPropertyAdapter createPropertyAdapter(LegacyPageAdapter aParent, String aRelativeReference, ClipboardQueryResolver aQueryResolver) {
        return new LegacyPropertyAdapter(aParent, aRelativeReference, aQueryResolver);
    }

    
    protected LegacyPropertyAdapter createPropertyAdapter(LegacyPageAdapter aParent, String aRelativeReference,  boolean aIsAtomicReference, ClipboardQueryResolver aQueryResolver) {
        return new LegacyPropertyAdapter(aParent, aRelativeReference, aIsAtomicReference, aQueryResolver);
    }
    
    @Override
    public boolean isExpandedProperty(String aPropName) {
        return containsKey(aPropName);
    }

    
    @Override
    public String toString() {
        return mPage.toString();
    }


	@Override
	public String getMessagesAll(ClipboardPage aPageRelativeTo) {
		return getMessagesAll();
	}

	LegacyPageAdapter ensureDictionary() {
	    LegacyPageAdapter page = this;
        // When the page lacks the dictionary feature but has a class name, a view with design-time
        // metadata for that class is built. Read tracking is always turned off in the result, so
        // serialization does not record reads.
        if ((mPage.getDesignTimeTree().getNodeInfo().getFeaturesCombination() & Feature.DICTIONARY.featureID()) == 0) {
            String className = getClassName();
            if (!StringUtils.isBlank(className)) {
                FeatureFactory fact = mPage.getFeatureFactory();
                AncestorLinkInfo aInfo = mPage.getAncestorLinkInfo();
                page = new LegacyPageAdapter(
                        new PageImpl(
                            mPage.getDataProvider(),
                            fact.getDesignTimeFeatureMetaData(className),
                            mPage.getRuntimeTree().copy().getWithoutFeatures(null, Feature.READ_TRACKER),
                            fact,
                            aInfo),
                            mPageFactory,
                            mFailSafePage,
                            getQueryResolver());
            }
        }
        return page.ensureReadTrackerOff();
	}
    
    private LegacyPageAdapter ensureReadTrackerOff() {
        LegacyPageAdapter page = this;
        if (mPage.hasFeature(Feature.READ_TRACKER)) {
            FeatureFactory fact = mPage.getFeatureFactory();
            AncestorLinkInfo aInfo = mPage.getAncestorLinkInfo();
            page = new LegacyPageAdapter(
                    new PageImpl(
                        mPage.getDataProvider(),
                        mPage.getDesignTimeTree(),
                        mPage.getRuntimeTree().copy().getWithoutFeatures(null, Feature.READ_TRACKER),
                        fact,
                        aInfo),
                        mPageFactory,
                        mFailSafePage,
                        getQueryResolver());
        }
        return page;
    }

	@Override
	public void expandPropertiesWithMessages() {
	}
	
    public <T> T getReduxPage() {
        return (T) getBasePage();		
	}


    /**
     * Static factory to create correct implementation.
     * @return LegacyPageAdapter implementation (possibly new miniFeature adapter )
     */
	public static LegacyPageAdapter create(PageInternal page, PageFactory factory, ClipboardPageAPI failSafePage, ClipboardQueryResolver resolver) {
		boolean hasClassName = false;
		ImmutablePropertyInfo info = null;
		
		if (page.hasFeature(Feature.DICTIONARY)) {
		    info = (ImmutablePropertyInfo) page.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
		}
		if (info != null) {
			hasClassName = !StringUtils.isBlank(info.getEmbeddedPageClass());
		}

		// The minimal-feature adapter is used only for pages with no class name, and it always
		// gets the atomic resolver.
		if (LegacyPageAdapterMinFeature.useMiniFeaturePageAdapter(page.getFeaturesCombination()) && !hasClassName) {
			return new LegacyPageAdapterMinFeature(page, factory, LegacyPageAdapter.gAtomicResolver);
		}		
		return new LegacyPageAdapter(page, factory, failSafePage, resolver);		
    }
}
