/*
 * Presents one property of the newer clipboard model, reached through a LegacyPageAdapter's base
 * page, through the ClipboardPropertyAPI interface. Each instance holds either an already resolved
 * PropertyInternal or a reference string with an optional 1-based list index or group subscript.
 * getOrResolveProperty resolves that reference once against parent(), through the query resolver
 * or the shared atomic resolver, and caches the property in mResolvedProperty and its dictionary
 * info in mResolvedInfo. Resolution can create missing properties and can lift READONLY for the
 * duration of the call. When an UnsupportedOperationException escapes and the parent adapter has a
 * fail-safe page, many methods repeat the call on the property of that page found by getRef().
 * Many other legacy operations are no-ops, return fixed answers, or throw
 * UnsupportedClipboardOperationException.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.clipboard.VirtualPropertyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.StringMapProvider;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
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
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.FlatDataProviderConfigExtractor;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Adapter implementation of Legacy ClipboardPropertyAPI to serve out properties of a Redux LegacyPageAdapter.
 */
@SuppressWarnings({"PMD.ExcessiveMethodLength", "PMD.ExcessivePublicCount",
    "PMD.TooManyMethods", "PMD.GodClass", "PMD.TooManyStaticImports", 
    "PMD.ExcessiveImports"})
public class LegacyPropertyAdapter  implements ClipboardPropertyAPI{

	// Message prefix for exceptions thrown when a property or its parent does not carry the
	// ancestor link feature; it is package-visible.
	static final String ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON = "Ancestor link feature not enabled on ";
	private static final String VERSION = ModuleVersion.register("$Id: LegacyPropertyAdapter.java 202483 2019-04-17 08:24:10Z devuser $");
	
	protected static final String ON_PROPERTY_NAMED = "An unsupported operation was attempted on property named : ";
	// Shared logger; setValueOverride and setValue(Object, Object, boolean) use it only at debug
	// level to report flags they ignore, each time with a fresh exception for the stack.
	public static final LogHelper oLog = new LogHelper ("ClipboardRedux");

	// Page adapter that owns this property; parent() reads its base page, and it also supplies the
	// fail-safe page, the adapter factory, the legacy converter and the top-level page fallback.
	LegacyPageAdapter mParent ;
	// Reference relative to the parent page, or the bare name when mIsAtomicReference is set; it
	// stays empty when a resolved property was adopted and no reference could be computed for it.
	String mPropertyReference = "";
	// Lazily resolved property; it is null until getOrResolveProperty finds or creates one, and
	// once set it is returned for every later call whatever type is requested. resolveOrCreatePage
	// and setValue(ClipboardPage) also overwrite it.
	protected PropertyInternal mResolvedProperty;
	// Cached dictionary info; getMode returns it directly when it is set, and getPropertyInfo,
	// fixResolvedInfo, setEntryCode, setMode and setPropertyInfo fill or replace it.
	private PropertyInfoAPI.I mResolvedInfo;
	// 1-based element index; -1 means this is not a list element. Any value of 0 or more sends
	// resolution through handleListSubscript, but only positive values are appended to the
	// reference by thisPropRef.
	protected int mListSubscript = -1;
	// Group subscript; blank means this is not a group element, and a non-blank value sends
	// resolution through handleGroupSubscript.
	protected String mGroupSubscript = "";
	// Resolver for non-atomic references; it also supplies the reference pool used by indexOf,
	// setName and getReferenceObject.
	final ClipboardQueryResolver mQueryResolver ;
	// Page factory taken from the parent adapter; it creates new list element pages and is passed
	// on to every page adapter this class builds.
	private PageFactory mPageFactory;
	// True when the reference is a single name; resolver() then returns
	// LegacyPageAdapter.gAtomicResolver instead of mQueryResolver.
	private boolean mIsAtomicReference;
	
	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aRefRelativeToParent reference relative
	 * @param aQueryResolver query resolver
	 */
	public LegacyPropertyAdapter(LegacyPageAdapter aParent,
                                 String aRefRelativeToParent,
                                 ClipboardQueryResolver aQueryResolver) {
		// An index of -1 marks the adapter as a plain property rather than a list element.
		this(aParent,aRefRelativeToParent,-1,aQueryResolver);
	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aRefRelativeToParent reference relative
	 * @param aListIndex list index
	 * @param aQueryResolver query resolver
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          String aRefRelativeToParent,
                          int aListIndex,
                          ClipboardQueryResolver aQueryResolver) {
		// An empty group subscript marks the adapter as not being a group element.
		this(aParent,aRefRelativeToParent,aListIndex, "",aQueryResolver);
	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aRefRelativeToParent reference relative
	 * @param aGroupSubscript group subscript
	 * @param aQueryResolver query resolver
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          String aRefRelativeToParent,
                          String aGroupSubscript,
                          ClipboardQueryResolver aQueryResolver) {
		// Chains with index -1, so a non-blank aGroupSubscript alone decides that this adapter is
		// a group element.
		this(aParent,aRefRelativeToParent,-1,aGroupSubscript,aQueryResolver);
	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aResolvedProp property parameter
	 * @param aQueryResolver query resolver
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          Property aResolvedProp, ClipboardQueryResolver aQueryResolver) {
		// Chains with index -1 and then derives the index from the property itself: for an element
		// whose ancestor link parent is a list, indexOf parses the link name and adds one, so name
		// "2" gives index 3.
		this(aParent, aResolvedProp, aQueryResolver, -1);
		mListSubscript = indexOf();
	}
	
	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aResolvedProp property parameter
	 * @param aQueryResolver query resolver
	 * @param index list index
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          Property aResolvedProp, ClipboardQueryResolver aQueryResolver, int index) {
		// Adopts an already resolved property, so the reference is computed from it rather than
		// passed in.
		mParent = aParent;
		mPageFactory = aParent.getPageFactory();
		mResolvedProperty = (PropertyInternal) aResolvedProp;
		mQueryResolver = aQueryResolver;
		try {
			// getReference(ClipboardPage) returns the ancestor link reference relative to
			// aParent's base page, or the still-empty mPropertyReference when the property has no
			// such link.
			mPropertyReference = getReference(aParent);
		} catch (UnsupportedOperationException e) {
			//valid data case, there is no reference available
		}
        // The index is assigned after the reference is computed, so the reference above never
        // carries a subscript.
        mListSubscript = index;
        // Dictionary info is read eagerly from the design-time node; it may be null, in which case
        // getPropertyInfo derives it on first use.
        mResolvedInfo = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);

	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aResolvedProp property parameter
	 * @param aPropertyReference reference
	 * @param aQueryResolver query resolver
	 * @param aIndex list index
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
			Property aResolvedProp, String aPropertyReference,
			ClipboardQueryResolver aQueryResolver, int aIndex) {
		// Same adoption as the previous constructor, but the caller supplies the reference, so no
		// reference computation or exception handling is needed.
		mParent = aParent;
		mPageFactory = aParent.getPageFactory();
		mResolvedProperty = (PropertyInternal) aResolvedProp;
		mQueryResolver = aQueryResolver;
		mResolvedInfo = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
		mPropertyReference = aPropertyReference;
		mListSubscript = aIndex;
	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aRefRelativeToParent reference relative
	 * @param aListIndex list index
	 * @param aGroupSubscript group subscript
	 * @param aQueryResolver query resolver
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          String aRefRelativeToParent,
                          int aListIndex, String aGroupSubscript,
                          ClipboardQueryResolver aQueryResolver) {
		// updateReference sets both mPropertyReference and mIsAtomicReference; it calls only a
		// static ComplexQueryResolver helper, so it is safe to run before mParent is assigned.
		updateReference(aRefRelativeToParent);
		mPageFactory = aParent.getPageFactory();
		mParent = aParent;
		mListSubscript = aListIndex;
		mGroupSubscript = aGroupSubscript;
		mQueryResolver = aQueryResolver;
	}

	/**
	 * Constructor
	 * @param aParent legacy page adapter
	 * @param aRefRelativeToParent reference relative
	 * @param aIsAtomicReference atomic reference property
	 * @param aQueryResolver query resolver
	 */
	LegacyPropertyAdapter(LegacyPageAdapter aParent,
                          String aRefRelativeToParent, boolean aIsAtomicReference, ClipboardQueryResolver aQueryResolver) {
		// The caller declares whether the reference is atomic, and that answer is taken as given
		// instead of being checked by updateReference.
		mIsAtomicReference = aIsAtomicReference;
		if (mIsAtomicReference) {
			mPropertyReference = aRefRelativeToParent;
		} else {
			updateReference(aRefRelativeToParent);
		}
		mPageFactory = aParent.getPageFactory();
		mParent = aParent;
		mListSubscript = -1;
		mGroupSubscript = "";
		mQueryResolver = aQueryResolver;
	}

	// Reads the scalar as a display string; aAvoidAutoChain chooses whether autochain and read
	// tracking may run during the read.
	@Override
	public String getStringValue(boolean aAvoidAutoChain) {
		try {
			// Resolves as a scalar without creating it; sScalar is null when the property is
			// absent, and the lambda below handles that case.
			ScalarInternal<?> sScalar =  getOrResolveProperty(ValueType.SCALAR);
			// The parent's stringValueGetter receives the possibly null scalar and this converter,
			// and it returns the converter's result.
			return mParent.stringValueGetter(sScalar, prop -> {
				Object val;
				// With autochain avoided, or when the property has neither autochain data nor a
				// read tracker, the value is read straight from the composite data provider;
				// otherwise getValue is used so those features take part in the read.
				if (aAvoidAutoChain || !needToBeAutoChained(prop)) {
					ScalarDataProvider<?> provider = prop == null ? null : prop.getCompositeDataProvider();
					val = provider != null ? provider.getValue() : null;
				} else {
					val = prop == null ? null : prop.getValue();
				}
				// A null value becomes ""; any other value is formatted by TypeUtils.anyToPega
				// according to the property's type.
				return val == null ? "" : TypeUtils.anyToPega(TypeUtils.getType(prop), val);
			});
		} catch (StacklessCannotResolveTopLevelPageException e) {
			// When the top-level page cannot be resolved, withTopLevelPageSupport supplies that
			// page and the remaining reference; a missing page yields "".
			return mParent.withTopLevelPageSupport(mPropertyReference, (page, ref) -> page != null ? page.getProperty(ref).getStringValue(aAvoidAutoChain) : "");
		} catch (UnsupportedOperationException e) {
			// Fail-safe pattern used throughout: the same property is looked up on the fail-safe
			// page by getRef() and the call is repeated there; without a fail-safe page the
			// exception is rethrown.
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getStringValue(aAvoidAutoChain);
			} else {
				throw e;
			}
		}
	}
	
	// True only for a non-null scalar whose design-time node carries AUTOCHAIN feature data or
	// which has the READ_TRACKER feature.
	private boolean needToBeAutoChained(ScalarInternal<?> prop) {
		return prop != null && (prop.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.AUTOCHAIN) != null || prop.hasFeature(Feature.READ_TRACKER));
	}

	public PageFactory getPageFactory() {
		return mPageFactory;
	}

	// Returns a fresh page adapter around the resolved page, which resolveOrCreatePage creates
	// first when it is missing.
	@Override
	public ClipboardPage getPageValue() {
		try {
			return createPageAdapter(resolveOrCreatePage());
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getPageValue();
			} else {
				throw e;
			}
		}
	}

	// Returns the existing page or builds one. For a group element it finds the group page,
	// creating it when the parent is writable or using a detached dummy when it is not, then gets
	// the subscript entry inside it, creating that entry unless the group is READONLY. Without a
	// subscript it creates a child page or a dummy in the same way.
	private Page resolveOrCreatePage() {
		Page val = getOrResolveProperty(ValueType.PAGE);
		if (val == null) {
			if (!StringUtils.isBlank(mGroupSubscript)) {
				Page group = resolver().getPage(mPropertyReference, parent());
				if (group == null){
					if (!mParent.isReadOnly()) {
						group = createChildPage();
					} else {
						group = createPageDummy();
					}
				}
				if (group != null) {
					val = group.getPage(mGroupSubscript);
					if (val == null) {
						if (!(group.hasFeature(Feature.READONLY))) {
							val = group.createPage(mGroupSubscript);
						} else {
							val = createPageDummy();
						}
					}
				}
			} else {
				if (!mParent.isReadOnly()) {
					val = createChildPage();
				} else {
					val = createPageDummy();
				}
			}
		}
		// The result is cached even when it is a dummy, so later calls on this adapter return the
		// same page object.
		mResolvedProperty = (PropertyInternal) val;
		return val;
	}

	// Atomic references use the shared atomic resolver and all others use this adapter's resolver;
	// hashCode calls this method too.
	private ClipboardQueryResolver resolver() {
		return mIsAtomicReference ? LegacyPageAdapter.gAtomicResolver
				: mQueryResolver;
	}

	// Same as getPageValue, except that a missing page yields null instead of being created.
	@Override
	public ClipboardPage getPageValueIfPresent() {
		try {
			Page val = getOrResolveProperty(ValueType.PAGE);
			if (val == null) {
				return null;
			}
			return createPageAdapter(val);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getPageValue();
			} else {
				throw e;
			}
		}
	}

	// Element aIndex of a scalar list converted to a String; an index one past the end, or -1,
	// appends a new element first (see getOrAddScalarOnList).
	@Override
	public String getStringValue(int aIndex) {
		return (String) getNativeValue(aIndex, ClipboardObject.DefaultValueForType.STRING);
	}

	// Element aIndex of a scalar list as a Java object, with the same append rule as
	// getStringValue(int).
	@Override
	public Object getObjectValue(int aIndex) {
		return getNativeValue(aIndex, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
	}

	// Resolves or appends the list element, then converts its value to the target type; a null
	// value or a null conversion result returns the target type's default.
	private <T> Object getNativeValue(int aIndex, final ClipboardObject.DefaultValueForType aTargetType) {
		ScalarInternal<T> scalrval=null;
		try {
			scalrval = getOrAddScalarOnList(aIndex);

			Object val;
			val = scalrval==null?null:scalrval.getValue();
			if(val==null)
				return aTargetType.getDefaultValue();
			
			val = TypeUtils.getTypeSpecificValueForGet(aTargetType.getType(), val, TypeUtils.getType(scalrval));
			return val==null?aTargetType.getDefaultValue():val;
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getStringValue(aIndex);
			} else {
				throw e;
			}
		} catch (InvalidValueException e) {
			if (scalrval != null) {
				scalrval = new ScalarImpl<T>(scalrval.getDataProvider(), Nulls.gNullFeatureMetadataTree, scalrval.getRuntimeTree(), scalrval.getFeatureFactory(), null);
				Object value = scalrval.getValue();
				if(value!=null) 
					return TypeUtils.getTypeSpecificValueForGet(aTargetType.getType(), value, TypeUtils.getType(scalrval));
				else 
					return aTargetType.getDefaultValue();
			} else {
				// Without a scalar there is nothing to retry, so the original exception
				// propagates.
				throw e;
			}
		}
	}

	// Returns a page adapter for element aIndex of a page list, appending a page when aIndex is
	// one past the end or -1.
	@Override
	public ClipboardPage getPageValue(int aIndex) {
		try {
			Page page = getOrAddPageOnList(aIndex);
			return createPageAdapter(page);
		} catch (StacklessCannotResolveTopLevelPageException e) {
			return mParent.withTopLevelPageSupport(mPropertyReference, (page, ref) -> {
				if (page == null) {
					// Without a top-level page there is nothing to fall back to, so the original
					// resolution failure is rethrown.
					throw e;
				}

				return page.getProperty(ref).getPageValue(aIndex);
			});
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getPageValue(aIndex);
			} else {
				throw e;
			}
		}
	}

	// Index -1 means append: an absent list gives 1, and a list of n pages gives n+1. When the
	// index is exactly one past the end (or 1 with no list), addPage appends a new page; for
	// example a 3-page list with index 4 grows to 4 pages. The error text states that lists start
	// from 1.
	private Page getOrAddPageOnList(int aIndex) {
        int index = aIndex;
        ListInternal<Page> list = getOrResolveProperty(ValueType.PAGELIST);
        if (index == -1) {
            index = list == null ? 1 : list.size() + 1;
        }
        Page page;
        if ((list == null && index == 1)
                || (list != null && list.size() + 1 == index)) {
            page = addPage(index, list);
        } else if (list == null) {
			// With no list, any index other than 1 fails, and the message depends on whether the
			// caller asked for a positive index or for 0 or less.
			String errorMessage = 0 < aIndex ?  String.format("Invalid reference to element %d on list %s which has %d element(s)", aIndex, getReference(), 0) :
									  String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", getReference());

			throw new IndexOutOfBoundsException(errorMessage);
		} else {
            page = list.get(index);
        }

		return page;
	}

	// Same rule as getOrAddPageOnList for scalar lists; for example index -1 on a 2-element list
	// appends element 3. The error message uses the absolute reference.
	private <T> ScalarInternal<T> getOrAddScalarOnList(int aIndex) {
        int index = aIndex;
        ListInternal<Scalar<T>> list = getOrResolveProperty(ValueType.SCALARLIST);
        if (index == -1) {
            index = list == null ? 1 : list.size() + 1;
        }
        ScalarInternal<T> scalrval;		        
        if ((list == null && index == 1)
                || (list != null && list.size() + 1 == index)) {
            scalrval = addScalar(index, list);
        } else if (list == null) {
			throw new IndexOutOfBoundsException(String.format("Invalid reference to element %d on list %s which has %d element(s)", index, getAbsoluteReference(), 0));
        } else {
            scalrval = (ScalarInternal<T>) list.get(index);
        }
		return scalrval;
	}



	// Returns an adapter for element aIndex of a list property.
	@Override
	public ClipboardProperty getPropertyValue(int aIndex) {
        int index = aIndex;
		try {
			PropertyInternal prop = getOrResolveProperty(ValueType.UNKNOWN);
			// The computed index is only used for the lazy adapter built below when aIndex is -1.
			if (index == -1) {
                index = prop == null ? 1 : prop.size() + 1;
            }
			// In modes 'L', 'l' and 'o', createAdditionalRowifNeeded returns the element and may
			// append it, and the adapter wraps that element directly; other modes get an adapter
			// that resolves by reference and index when first used.
			Property propElement = createAdditionalRowifNeeded(aIndex);
			if (propElement != null) {
				return createPropertyAdapter(mParent, propElement,"", mQueryResolver, aIndex);
			}
			return createPropertyAdapter(mParent,mPropertyReference,index, mQueryResolver);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getPropertyValue(aIndex);
			} else {
				// Without a fail-safe page this path still returns a lazy adapter instead of
				// rethrowing.
				return createPropertyAdapter(mParent,mPropertyReference,aIndex, mQueryResolver);
			}
		}
	}

	// Uses getPageValue, so a missing group page is created before the subscript is looked up.
	@Override
	public ClipboardPage getPageValue(String aGroupSubscript) {
		return getPageValue().getPage(aGroupSubscript);
	}

	// Looks the subscript up on the existing group page, choosing scalar or page access from the
	// child's dictionary mode; this path never creates the group page. When nothing is found, it
	// returns an adapter that resolves by reference and subscript later.
	@Override
	public ClipboardProperty getPropertyValue(String aGroupSubscript) {
		try {
			PageInternal page = (PageInternal) getOrResolveProperty(ValueType.PAGE);
			PropertyInternal resolvedGroupElement = null;
			if (page != null) {
				ImmutablePropertyInfo info = resolver().getChildInfo(aGroupSubscript, page);
				if (info.isModeString() || info.isModeJavaObject()) {
					resolvedGroupElement = page.getScalar(aGroupSubscript);
				} else if(info.isModePage()) {
					resolvedGroupElement = page.getPage(aGroupSubscript);
				}
			}
			return resolvedGroupElement != null ? createPropertyAdapter(mParent, resolvedGroupElement, mQueryResolver)
					: createPropertyAdapter(mParent,mPropertyReference,aGroupSubscript, mQueryResolver);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getPropertyValue(aGroupSubscript);
			} else {
				return createPropertyAdapter(mParent,mPropertyReference,aGroupSubscript, mQueryResolver);
			}
		}
	}

	// Reads through getPageValue, so the group page is created when it is absent.
	@Override
	public String getStringValue(String aGroupSubscript) {
		return  getPageValue().getString(aGroupSubscript);
	}

	// Reads a scalar entry of the group page by subscript, creating the page when it is absent.
	@Override
	public Object getObjectValue(String aGroupSubscript) {
		try {
			Page page = resolveOrCreatePage();
			if(page==null)
				return null;
			return page.getScalarValue(aGroupSubscript);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getObjectValue(aGroupSubscript);
			} else {
				throw e;
			}
		}
	}

	// Builds the property info in order: the cached value; the dictionary feature on the resolved
	// property; an info inferred from the value type or the parent's child info; then code-list
	// and element adjustments; finally an unknown info. The result is cached.
	@Override
	public PropertyInfoAPI.I getPropertyInfo() {
		if (mResolvedInfo != null) {
			return mResolvedInfo;
		}
		PropertyInfoAPI.I info = null;
		ValueType type = ValueType.UNKNOWN;
		if (mResolvedProperty != null) {
			info = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
			type = mResolvedProperty.type();
		}
		if (info == null) {
			try {
				info = inferModeFromDataProvider(type);
			} catch (UnsupportedOperationException e) {
				// When inference is unsupported, the question is answered by the same property on
				// the top-level page, or by UNKNOWNINFO when that page is missing.
				return mParent.withTopLevelPageSupport(mPropertyReference, (page, ref) -> 
						page == null ? ImmutableInfos.UNKNOWNINFO : ((ClipboardPropertyAPI) page.getProperty(ref)).getPropertyInfo());
			}
		}
		if (info != null) {
			info = checkCodePegaListCases(info);
		}
		if ((info == null || info.isModeUnknown())) {
			// The unknown fallback carries type.getMode(), so a resolved property with no
			// dictionary entry still reports its resolved kind.
			info = (PropertyInfoAPI.I) DesignTimeTreeImpl.UNKNOWNINFO(type.getMode());
		}
		mResolvedInfo = info;
		return info;
	}

	// A known value type gets the default info for that type. With an unknown type, a resolved
	// property and a blank reference, the name comes from the ancestor link. Otherwise the
	// resolver looks up the child info by reference under parent().
	private PropertyInfoAPI.I inferModeFromDataProvider(ValueType type) {
		PropertyInfoAPI.I info;
		if (type != ValueType.UNKNOWN) {
			info = (PropertyInfoAPI.I) ComplexQueryResolver.getDefaultInfoForType(type);
		} else if (mResolvedProperty != null
				&& StringUtils.isBlank(mPropertyReference)) {
			AncestorLinkInfo linkInfo = mResolvedProperty
					.getAncestorLinkInfo();
			info = (PropertyInfoAPI.I) resolver().getChildInfo(
					(linkInfo != null ? linkInfo.getName()
									: mPropertyReference),
					parent());

		} else {
			info = (PropertyInfoAPI.I) resolver().getChildInfo(mPropertyReference, parent());
		}
		return info;
	}

	// An embedded class that ComplexQueryResolver.isCodePegaList recognises is replaced by the
	// class found from the parent, and default info of the same mode is fetched for it; other
	// infos go through getInfoIfElement.
	private PropertyInfoAPI.I checkCodePegaListCases(PropertyInfoAPI.I info) {
		String embedClass = info.getEmbeddedPageClass();
		if (ComplexQueryResolver.isCodePegaList(embedClass)) {
			embedClass = ComplexQueryResolver.getClassInfoFromParent(info, parent());
			return getDictionary().getDefaultInfoForMode(info.getMode(), embedClass);
		} else {
			return getInfoIfElement(info);
		}
	}

	// The engine dictionary comes from the parent page's feature factory.
	private EngineDictionary.I getDictionary() {
		return (EngineDictionary.I)parent().getFeatureFactory().getDictionary();
	}
	
	// For list or group elements, checked without resolving, the info of the whole list or group
	// is turned into element info. Page lists, and any info with a non-blank embedded class,
	// become single-page 'S' info of that class; string lists become string 's' info of the same
	// type. A class of "-" counts as blank.
	private PropertyInfoAPI.I getInfoIfElement(PropertyInfoAPI.I info) {
		if (info != null && isPotentialElement() && (isListElement(true) || isGroupElement(true))) {
			String classEmbedded = ComplexQueryResolver.getClassInfoFromParent(info, parent());
			if ("-".equals(classEmbedded)) {
				classEmbedded = "";
			}
			if (info.isModePageList() || !StringUtils.isBlank(classEmbedded)) {
				return getDictionary().getDefaultInfoForMode('S', classEmbedded);
			} else if (info.isModeStringList()) {
				return getDictionary().getDefaultInfoForMode('s', String.valueOf(info.getType()));
			}
		}
		return info;
	}

	// False only when there is no list index, no group subscript, and the reference is blank or
	// does not end in ')'; for example ".Items(2)" counts as a potential element.
	private boolean isPotentialElement() {
		if (mListSubscript < 0 && StringUtils.isBlank(mGroupSubscript) && (StringUtils.isBlank(mPropertyReference)||
     	mPropertyReference.charAt(mPropertyReference.length() - 1) != ')')) {
			return false;
		} else {
			return true;
		}
	}
	
	// Type character of the property info, or '?' when there is none.
	@Override
	public char getType() {
		try {
			PropertyInfoAPI.I info = getPropertyInfo();
			return info != null ? info.getType() : '?';	
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getType();
			} else {
				throw e;
			}
		}
	}

	// List elements have no name. Ancestor-linked properties use the link name. Otherwise the name
	// is the text after the last dot, so ".Address.City" gives "City".
	@Override
	public String getName() {
		if (isListElement(true)){
			return "";
		} else if (mResolvedProperty != null && mResolvedProperty.getAncestorLinkInfo() != null) {
			return mResolvedProperty.getAncestorLinkInfo().getName();
		} else if (mPropertyReference != null) {
			int dotPosition = mPropertyReference.lastIndexOf('.');
			if (dotPosition >= 0) {
				return mPropertyReference.substring(dotPosition + 1);
			} else {
				return mPropertyReference;
			}
		} else {
			return "";
		}
	}

	// The cached info answers without any resolution; otherwise getPropertyInfo is built, and '?'
	// is returned when it is null.
	@Override
	public char getMode() {
		if (mResolvedInfo != null) {
			return mResolvedInfo.getMode();
		} 
		ImmutablePropertyInfo info = getPropertyInfo();
		return info != null ? info.getMode() : '?';
	}

	// Returns 0 when there is no property info.
	@Override
	public int getMaxLength() {
		ImmutablePropertyInfo info = getPropertyInfo();
		return info != null ? getPropertyInfo().getMaxLength() : 0;
	}

	@Override
	public boolean setValue(Object aValue) {
		return setValue(aValue, false);
	}

	// Dispatches on the value's kind: legacy pages replace the page content, properties are
	// copied, and everything else is stored as a scalar. aAvoidChangeTracking reaches only the
	// page path.
	@Override
	public boolean setValue(Object aValue, boolean aAvoidChangeTracking) {
		if (aValue instanceof ClipboardPageAPI) {
			return setValue((ClipboardPage)aValue, aAvoidChangeTracking);
		} else if (aValue instanceof ClipboardProperty) {
			return setValue((ClipboardProperty)aValue);
		} else {
			try {
				return setScalarValue(aValue);
			} catch (UnsupportedOperationException e) {
				if (mParent.getFailSafePage() != null) {
					return mParent.getFailSafePage().getProperty(getRef()).setValue(aValue);
				} else {
					throw e;
				}
			}
		}

	}

	// A null value is ignored and yields false. Otherwise the scalar is resolved, created when
	// absent, assigned, and any messages on it are cleared.
	private <T> boolean setScalarValue(T aValue) {	
		if (aValue == null){
			return false;
		}
		
		Scalar<Object> prop = (Scalar<Object>) getOrResolveProperty(ValueType.SCALAR, true);
		prop.setValue(aValue);
		clearMessagesIfPresent(prop);
		return true;
	}

	private static void clearMessagesIfPresent(Scalar<Object> prop) {
		// Properties without the messaging feature have nothing to clear.
		if(!prop.hasFeature(Feature.MESSAGES)) return;
		MessagingFeature mf = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
		mf.clearMessages();
	}

	// Resolves or creates the page, clears it and repopulates it from aPage through the adapter
	// factory using the existing page's runtime tree, so the existing page object is kept rather
	// than replaced. aAvoidChangeTracking is not consulted.
	boolean setValue(ClipboardPage aPage,
                     boolean aAvoidChangeTracking) {
		try {
			PageInternal existingPage = getOrResolveProperty(ValueType.PAGE,true);
			existingPage.clear();
			mParent.getAdapterFactory().populatePageUsingLegacyPage(existingPage, aPage, false, false, existingPage.getRuntimeTree());
			mResolvedProperty = existingPage;
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).setValue(aPage);
			} else {
				throw e;
			}
		}
		return true;
	}

	// Chooses the iteration by mode: 'L' iterates page list elements and 'l' or 'o' iterates
	// scalar list elements, each returned as a property adapter; page and group modes iterate the
	// page's values. Other modes fall back to the fail-safe page or give an empty iterator.
	@Override
	public Iterator iterator() {
		try {
			char mode = getMode();
			if (mode == 'L') {
				ListImpl<Page> pageList = getOrResolveProperty(ValueType.PAGELIST);
				return getPropertyListIterator(pageList);
			} else if (mode == 'l' || mode == 'o') {
				ListImpl<Scalar> scalarList = getOrResolveProperty(ValueType.SCALARLIST);
				return getPropertyListIterator(scalarList);
			} else if (mode == 'S' || mode == 'g') {
				return getPageValue().values().iterator();
			} else if (mode == 'G' || mode == 'O') {
				return getPageValue().values().iterator();
			} else if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).iterator();
			}
		} catch (StacklessCannotResolveTopLevelPageException e) {
			return mParent.withTopLevelPageSupport(mPropertyReference, (page, ref) -> page == null ? Collections.emptyIterator() : page.getProperty(ref).iterator()
			);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).iterator();
			} else {
				throw e;
			}
		}
		return Collections.emptyIterator();
	}

	// Group modes are 'g', 'G' and 'O' (string, page and Java object groups, per getModeName).
	@Override
	public boolean isGroup() {
		char mode = getMode();
		return mode == 'g' || mode == 'G' || mode == 'O';
	}

	// List modes include 'y', the Java property list.
	@Override
	public boolean isList() {
		char theMode = getMode();
		return (theMode == 'l' || theMode == 'L' || theMode == 'o' || theMode == 'y');
	}

	// Group modes count as pages because groups are handled as pages here, for example in size and
	// iterator.
	@Override
	public boolean isPage() {
		char theMode = getMode();
		return (theMode == 'S' || theMode == 'g' || theMode == 'G' || theMode == 'O');
	}

	// Only 's' counts; Java objects ('J') are reported by isJavaObject.
	@Override
	public boolean isScalar() {
		char mode = getMode();
		return mode=='s';
	}

	@Override
	public boolean isJavaObject() {
		return getMode()=='J';
	}

	@Override
	public String getStringValue() {
		return getStringValue(false);
	}

	// A resolved property with an ancestor link supplies the full reference. Otherwise this
	// property's own reference is prefixed with the parent page's link reference: parent "Page1"
	// with ".Name" gives "Page1.Name", and with "Name" a dot is inserted, which gives the same
	// result. Without either link, the relative reference is returned and may be "".
	@Override
	public String getReference() {
		//API can return "" if no reference available
		if (mResolvedProperty != null && mResolvedProperty.hasFeature(Feature.ANCESTORLINK)) {
			AncestorLinkFeature parentfeature = (AncestorLinkFeature) mResolvedProperty.getFeature(Feature.ANCESTORLINK);
			return parentfeature.getReference();
		}
		String thisRef = thisPropRef();
		if (parent().hasFeature(Feature.ANCESTORLINK)) {
			AncestorLinkFeature parentfeature = (AncestorLinkFeature) parent().getFeature(Feature.ANCESTORLINK);
			String ref = parentfeature.getReference();
			return thisRef.startsWith(".") ? StringUtils.concat(0,ref,thisRef) : StringUtils.concat(0,ref,".",thisRef);
		}
		return thisRef;
	}

	// The group subscript wins over the list index. For example ".Items" with index 2 gives
	// ".Items(2)" and with group "A" gives ".Items(A)"; an index of 0 or less, or a blank
	// reference, adds no subscript.
	private String thisPropRef() {
		String thisRef = "";
		if (!StringUtils.isBlank(mGroupSubscript)){
			thisRef = StringUtils.concat(0,mPropertyReference,"(",
					mGroupSubscript,")");
		} else if (mListSubscript > 0
				&& !StringUtils.isBlank(mPropertyReference)) {
			thisRef = StringUtils.concat(0,mPropertyReference, "(",
					String.valueOf(mListSubscript), ")");
		} else {
			thisRef = mPropertyReference;
		}
		return thisRef;
	}

	// Same as getMode; no separate check is performed.
	@Override
	public char checkMode() {
		return getMode();
	}

	@Override
	public boolean isListElement() {
		return isListElement(false);
	}

	@Override
	public boolean isGroupElement() {
		return isGroupElement(false);
	}

	// Any stored index of 0 or more marks a list element; otherwise the ancestor link parent must
	// be a list. With aAvoidResolve, only the already cached property is examined, so info lookups
	// such as getInfoIfElement can call this without starting a resolution.
	public boolean isListElement(boolean aAvoidResolve) {
		try {
			if (mListSubscript >= 0) {
				return true;
			} else {
				PropertyInternal prop = aAvoidResolve ? mResolvedProperty
						: getOrResolveProperty(ValueType.UNKNOWN);
				if (prop == null) {
					return false;
				}
				AncestorLinkInfo info = prop.getAncestorLinkInfo();
				return info != null && info.getParent() instanceof ListInternal;
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).isListElement();
			} else {
				throw e;
			}
		}
	}

	// A stored subscript marks a group element; otherwise the ancestor link parent must be a page
	// whose dictionary info has group mode. aAvoidResolve works as in isListElement.
	public boolean isGroupElement(boolean aAvoidResolve) {
		if (!StringUtils.isBlank(mGroupSubscript)) {
			return true;
		} else {
			try {
				PropertyInternal prop = aAvoidResolve ? mResolvedProperty
						: getOrResolveProperty(ValueType.UNKNOWN);
				if (prop == null) {
					return false;
				}
				AncestorLinkInfo f = prop
						.getAncestorLinkInfo();
				if (f == null) {
					return false;
				} else if (f.getParent() instanceof PageInternal) {
					@SuppressWarnings("unchecked")
					ImmutablePropertyInfo info = (ImmutablePropertyInfo) ((PageInternal) f
							.getParent()).getDesignTimeTree()
							.getNodeInfo()
							.getFeatureData(
									Feature.DICTIONARY);
					return info != null
							&& (info.isModeGroup());
				}
				return false;
			} catch (UnsupportedOperationException e) {
				if (mParent.getFailSafePage() != null) {
					return mParent.getFailSafePage().getProperty(getRef()).isGroupElement();
				} else {
					throw e;
				}
			}
		}
	}

	// Alias of isScalar.
	@Override
	public boolean isString() {
		return isScalar();
	}

	@Override
	public boolean isUnknown() {
		return getMode() == '?';
	}

	// Maps the mode character to its display name; any mode not listed reads as "Unknown".
	@Override
	public String getModeName() {
		char mode = getMode();
		switch (mode) {
		case 's':
			return "String";
		case 'S':
			return "Page";
		case 'G':
			return "Page Group";
		case 'L':
			return "Page List";
		case 'J':
			return "Java Object";
		case 'r':
			return "Java Property";
		case 'l':
			return "String List";
		case 'g':
			return "String Group";
		case 'o':
			return "Java Object List";
		case 'y':
			return "Java Property List";
		case 'O':
			return "Java Object Group";
		case 'u':
			return "List of Unknowns";
		case 'U':
			return "Group of Unknowns";
		case '?':
		default:
			return "Unknown";
		}
	}

	// False when the property is absent or lacks the messaging feature.
	@Override
	public boolean hasMessages() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null || !prop.hasFeature(Feature.MESSAGES)) {
				return false;
			}
			
			MessagingFeature messages = (MessagingFeature) prop
					.getFeature(Feature.MESSAGES);
			return messages.hasMessages();
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).hasMessages();
			} else {
				throw e;
			}
		}

	}

	// Returns null, not an empty list, when the property is absent or has no messaging feature.
	@Override
	public List getMessageList() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null || !prop.hasFeature(Feature.MESSAGES)) {
				return null;
			}
			MessagingFeature messages = (MessagingFeature) prop
					.getFeature(Feature.MESSAGES);
			return messages.getMessages();
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getMessageList();
			} else {
				throw e;
			}
		}
	}

	// Formats the same list as getMessages, but passes false instead of true to
	// ClipboardUtilities.messageListToString.
	@Override
	public String getRawMessages() {
		List messages = getMessageList();
		if (messages == null || messages.isEmpty()) {
			return "";
		} else {
			return ClipboardUtilities.messageListToString(messages, false);
		}
	}

	// Every addMessage and addMessageWithKey overload fills the missing arguments with null and
	// funnels into the four-argument form.
	@Override
	public void addMessage(String aMsgDescr) {
		addMessageWithKey(null, aMsgDescr, (String)null, null);
	}

	@Override
	public void addMessage(String aMsgDescr, String aFieldName) {
		addMessageWithKey(null, aMsgDescr, aFieldName, null);
	}

	@Override
	public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
	    addMessageWithKey(null, aMsgDescr, (String)null, aPzInsKey);
	}

	@Override
	public void addMessage(String aSourceId,String aMsgDescr,
			String aPropName) {
        addMessageWithKey(aSourceId, aMsgDescr, aPropName, null);
	}

	@Override
	public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
		addMessageWithKey(null, aMsgDescr, aFieldName, aPzInsKey);
	}

	@Override
	public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey) {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN, true, true);
			if (prop != null) {
				try {
					MessagingFeatureImpl messages = (MessagingFeatureImpl) prop
							.getFeature(Feature.MESSAGES);
					messages.addMessage(aSourceId, aMsgDescr, aFieldName,
							aPzInsKey, getParentPage().getClassName());
				} catch (UnsupportedFeatureException e) {
					throw new UnsupportedClipboardOperationException(
							"Messaging feature not enabled on " + getReference());
				}
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).addMessageWithKey(aSourceId, aMsgDescr, aFieldName, aPzInsKey);
			}
			throw e;
		}

	}

	@Override
	public String getMessages() {
		List messages = getMessageList();
		if (messages == null || messages.isEmpty()) {
			return "";
		} else {
			return ClipboardUtilities.messageListToString(messages, true);
		}
	}

	@Override
	public int getMessageCount() {
		// Counts the entries of getMessageList; an absent list counts as 0.
		List<String[]> list = getMessageList();
		return list == null ? 0 : getMessageList().size();

	}

	// Clears the embedded messages on the property, if any.
	@Override
	public void clearMessages() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop != null && prop.hasFeature(Feature.MESSAGES)) {
				MessagingFeatureImpl messages = (MessagingFeatureImpl) prop
						.getFeature(Feature.MESSAGES);
				messages.clearEmbeddedMessages();
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				mParent.getFailSafePage().getProperty(getRef()).clearMessages();
			}
			throw e;
		}
	}

	@Override
	public boolean clearMessage(String aSourceId) {
		List<String[]> messages = getMessagesList();
		if (messages == null || messages.isEmpty()) {
			return false;
		}
		// let's go through the list and remove the message(s) with the
		// corresponding source id
		Iterator<String[]> iter = messages.iterator();
		while (iter.hasNext()) {
			String[] mess = iter.next();
			if (mess[0] != null && mess[0].equals(aSourceId)) {
				// got it, remove it
				iter.remove();
				return true;
			}
		}
		return false;
	}

	// List of message arrays with the source id in slot 0, or null; both clearMessage methods
	// remove entries through it.
	private List<String[]> getMessagesList() {
		Property prop =  getOrResolveProperty(ValueType.UNKNOWN);
		if (prop != null && prop.hasFeature(Feature.MESSAGES)) {
			MessagingFeature messages = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
			return messages.getMessagesList();
		}
		return null;
	}
	
	// Removes every message whose source id starts with aSourceIdMustStart and with none of the
	// prefixes in aSourceIdDoesntStart; a null exclusion array excludes nothing.
	@Override
	public boolean clearMessage(String aSourceIdMustStart,
			String[] aSourceIdDoesntStart) {
		List<String[]> messages = getMessagesList();
		if (messages == null || messages.isEmpty()) {
			return false;
		}
		boolean deletedAtLeastOneMessage = false;
		
		List<Integer> messagesToRemove = new ArrayList<>(messages.size());
		
		for(int i = 0; i < messages.size(); i++){
			String[] currentDescr = messages.get(i);
			if(currentDescr[0] != null && currentDescr[0].startsWith(aSourceIdMustStart)){
				boolean matchesAtLeastOne = false;
				if(aSourceIdDoesntStart != null){
					for(int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++){
						matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
					}
				}
				if(!matchesAtLeastOne){
					messagesToRemove.add(Integer.valueOf(i));
				}
			}
		}
		// Matching indexes are removed from the highest down, so earlier removals do not shift
		// positions still to be removed; for example matches at 1 and 3 remove 3, then 1.
		Collections.sort(messagesToRemove,Collections.reverseOrder());
		for(int indexOfMessageToRemove : messagesToRemove){
			// The loop variable is an int, so List.remove(int) removes by position and not by
			// value.
			messages.remove(indexOfMessageToRemove);
			deletedAtLeastOneMessage = true;
		}
		
        return deletedAtLeastOneMessage;
	}

	// Pages and groups count their entries, lists count elements, and a scalar returns the length
	// of its string value ("abc" gives 3). An absent property gives 0; any other mode defers to
	// the fail-safe page or gives 0.
	@Override
	public int size() {
		try {
			switch(getMode()) {
    			case 'S':
    			case 'G':
    			case 'g':
    			case 'O':{
    				Page page = getOrResolveProperty(ValueType.PAGE);
    				return page == null ? 0 
    						: page.size();
    			}
    			case 'L': {
    				ListInternal<Page> list = getOrResolveProperty(ValueType.PAGELIST);
    				return list ==null ? 0 : list.size();
    			}
    			case 'l': {
    				ListInternal<Scalar> slist = getOrResolveProperty(ValueType.SCALARLIST);
    				return slist == null ? 0 : slist.size();
    			}
    			case 's': {
    				ScalarInternal sScalar = getOrResolveProperty(ValueType.SCALAR);
    				return mParent.stringValueGetter(sScalar, prop -> prop == null || prop.isEmpty() ? 0 :
    					prop.getValue().toString().length()
);
    			}
    	 		default: {
    			       if (mParent.getFailSafePage() != null) {
    						return mParent.getFailSafePage().getProperty(getRef()).size();
    			       } else {
    			    	   return 0;
    			       }
    	 					
    			}
    		}
		} catch (StacklessCannotResolveTopLevelPageException e) {
			return mParent.withTopLevelPageSupport(
    				mPropertyReference, (page, ref) -> page == null ? 0 : page.getProperty(ref).size());
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).size();
			} else {
				throw e;
			}
		}
	}

	// Gives the 1-based position of this element. A positive stored index wins. An ancestor-linked
	// list element parses its link name and adds one, so "0" gives 1. Otherwise the last subscript
	// of the parsed reference is used, with WrongModeException when the reference has none.
	// Everything else gives -1.
	@Override
	public int indexOf() {
		if (mListSubscript>0) {
			return mListSubscript;
		} else if (mResolvedProperty != null && mResolvedProperty.hasFeature(Feature.ANCESTORLINK)) {
            try {
                AncestorLinkFeature f = (AncestorLinkFeature) mResolvedProperty
					.getFeature(Feature.ANCESTORLINK);
                if (!(f.getParent() instanceof ListInternal<?>)) {
                    return -1;
                }
                // A link name that is not numeric lands in the NumberFormatException handler and
                // gives -1.
                return Integer.parseInt(f.getName())+1;
            } catch (NumberFormatException e) {
            	// in case we're here because we tried to get the name of a 
            	// non-numerically named property
                return -1;
            }
        } else if (!StringUtils.isBlank(mPropertyReference)) {
			PropertyReferencePool.StaticI pool = mQueryResolver
					.getReferencePool();
			if (pool != null) {
				PropertyReference.I ref = pool.get(mPropertyReference);
				if (!ref.hasSubscripts()){
					throw new WrongModeException("Cannot get index of nonListProperty: \"" + ref + "\"");
				}
				return ref.getSubscriptInt(ref.size()
						- 1);
			}
			return -1;
		} else {
			return -1;
		}
	}

	// Only 's', the page and group modes, and 'J' are accepted; any other mode raises
	// InvalidParameterException.
	@Override
	public Object getValue(char aMode, boolean aAvoidAutoChain) {
		switch (aMode) {
		case 's':
			return getStringValue(aAvoidAutoChain);
		case 'S':
		case 'G':
		case 'g':
		case 'O':
			return getPageValue();
		case 'J':
			return getNativeValue(aAvoidAutoChain, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
		default:
			throw new InvalidParameterException("aMode", getClass().getName(), "getValue(char)", "invalid mode '" + getMode() + "'.  Only JavaObject, String, or Page is allowed");
		}
	}

	@Override
	public Object getValue(char aCheckMode) {
		return getValue(aCheckMode, false);
	}

	@Override
	public HashStringMap getmRuntimeQualifierMap() {
		// Fixed answers from here on: no runtime qualifier map, never bad, never virtual, never
		// lightweight.
		return null;
	}

	@Override
	public boolean isBad() {
		return false;
	}

	@Override
	public boolean isVirtualProperty() {
		return false;
	}

	@Override
	public boolean isLightweight() {
		return false;
	}

	@Override
	public Object remove(int aIndex) {
		return remove(aIndex, true, false);
	}

	// Resolves without creating and returns null when the property is absent. When
	// aOverrideReadOnly is set on a read-only property, READONLY is removed for the removal and
	// restored in the finally block, even if the removal throws. aTrackChange is not consulted.
	@Override
	public Object remove(int aIndex, boolean aTrackChange,
			boolean aOverrideReadOnly) {
		try {
			ListInternal<?> listProperty = getOrResolveProperty(ValueType.UNKNOWN);
			if (listProperty == null) {
				return null;
			}
			boolean removeAndApplyReadOnlyFeature = aOverrideReadOnly && isReadOnly();
			try {
				if (removeAndApplyReadOnlyFeature) {
					// removeFeatures returns the property to use afterwards, and the READONLY
					// restore below is applied to that same returned object.
					listProperty = (ListInternal<?>) listProperty.removeFeatures(Feature.READONLY);
				}
				return listProperty.remove(aIndex);
			} finally {
				if (removeAndApplyReadOnlyFeature) {
					listProperty.addFeatures(Feature.READONLY);
				}
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).remove(aIndex);
			} else {
				throw e;
			}
		}
	}

	// A new dictionary lookup happens only when there is no cached info or its entry code differs
	// from aEntryCode.
	@Override
	public void setEntryCode(String aEntryCode) {
		if (mResolvedInfo == null
				|| !aEntryCode
						.equals(mResolvedInfo.getEntryCode())) {
			FeatureFactory f = parent().getFeatureFactory();
			EngineDictionary.I dict = (EngineDictionary.I) f
					.getDictionary();
			mResolvedInfo = dict.getInfoUsingEntryCode(aEntryCode);
		}
	}

	// Intentionally empty; getLocalizedText still calls it before reading the info.
	@Override
	public void lookupDictionaryDefinition() {
		return;
	}

	@Override
	public String getTypeName() {
		return TypeUtils.getTypeName(getPropertyInfo().getType());
	}

	// Tests the READONLY bit in the runtime node's feature combination mask; an absent property is
	// not read-only.
	@Override
	public boolean isReadOnly() {
		try {
			PropertyInternal prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return false;
			}
			return (prop
					.getRuntimeTree().getNodeInfo()
					.getFeaturesCombination() & Feature.READONLY
					.featureID()) == Feature.READONLY.featureID();
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).isReadOnly();
			} else {
				throw e;
			}
		}
	}

	// Typed getters below read through getNativeValue, which falls back to the target type's
	// default for absent or null values; the cast then unboxes that value.
	@Override
	public Object getObjectValue() {
		return getNativeValue(false, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
	}

	@Override
	public boolean toBoolean() {
		return (Boolean) getNativeValue(false, ClipboardObject.DefaultValueForType.BOOLEAN);	
	}

	@Override
	public boolean toBoolean(PegaAPI aPega) {
		return toBoolean();
	}

	// Same as toBoolean(), but the caller's aDefault replaces the type's default value.
	@Override
	public boolean toBoolean(boolean aDefault) {
		return (Boolean) getNativePrivate(false,ClipboardObject.DefaultValueForType.BOOLEAN.getType(),aDefault,ClipboardObject.DefaultValueForType.BOOLEAN);
	}

	@Override
	public Date toDate() {
		return (Date) getNativeValue(false, ClipboardObject.DefaultValueForType.DATE);
	}

	@Override
	public Date toDate(PegaAPI aPega) {
		return toDate();
	}

	@Override
	public double toDouble() {
		return (Double) getNativeValue(false, ClipboardObject.DefaultValueForType.DOUBLE);
	}

	@Override
	public double toDouble(PegaAPI aPega) {
		return toDouble();
	}

	@Override
	public BigDecimal toBigDecimal() {
		return (BigDecimal) getNativeValue(false, ClipboardObject.DefaultValueForType.BIGDECIMAL);
	}

	@Override
	public BigDecimal toBigDecimal(PegaAPI aPega) {
		return toBigDecimal();
	}

	@Override
	public int toInteger() {
		return (Integer) getNativeValue(false, ClipboardObject.DefaultValueForType.INTEGER);
	}

	@Override
	public int toInteger(PegaAPI aPega) {
		return toInteger();
	}

	@Override
	public String toString(PegaAPI aPega) {
		return (String) getNativeValue(false, ClipboardObject.DefaultValueForType.STRING);
	}

	@Override
	public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
		return getNativePrivate(aAvoidAutoChain,aTargetType.getType(),
				aTargetType.getDefaultValue(),aTargetType);
	}
	
	// Resolves the scalar without creating it. When aAvoidAutoChain is set, AUTOCHAIN is removed
	// for the read and restored in the finally block. A null value, or a conversion that returns
	// null, yields aDefaultValue.
	private Object getNativePrivate(boolean aAvoidAutoChain, char aType, Object aDefaultValue,ClipboardObject.DefaultValueForType aTargetType) {
		try {
            ScalarInternal<?> scalar = getOrResolveProperty(ValueType.SCALAR);
            if (scalar == null) {
    			return aDefaultValue;
    		}
    		boolean isAutochainEnabled = scalar.hasFeature(Feature.AUTOCHAIN);
    		try  {    			
    			if (isAutochainEnabled && aAvoidAutoChain) {
    				scalar.removeFeatures(Feature.AUTOCHAIN);
    			}
    			Object value = scalar.getValue();
    			if (value == null) {
    				return aDefaultValue;
    			}
    			value = TypeUtils.getTypeSpecificValueForGet(aType, value, TypeUtils.getType(scalar));
    			return value == null ? aDefaultValue : value;
    		} finally {
    			if (isAutochainEnabled && aAvoidAutoChain) {
    				scalar.addFeatures(Feature.AUTOCHAIN);
    			}
    		}
		} catch (UnsupportedOperationException e ) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getNativeValue(aAvoidAutoChain, aTargetType);
			} else {
				throw e;
			}
		}

	}

	@Override
	public Iterator iterator(boolean aAvoidExpand) {
		return iterator();
	}

	@Override
	public boolean hasAttrError() {
		return hasMessages();
	}

	@Override
	public boolean hasAttrIncompatible() {
		return false;
	}

	@Override
	public boolean hasAttrProtected() {
		return false;
	}

	@Override
	public boolean hasAttrUndefined() {
		return false;
	}

	// Resolves the property, creating it for non-atomic references and lifting READONLY. Without a
	// property, a plain property returns the parent adapter's parent property, while an element
	// returns an adapter for the whole list or group (index -1). With a property, the ancestor
	// link's parent property is returned, or null when that parent sits directly under a page
	// directory.
	@Override
	public ClipboardProperty getParentProperty() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN,
					ComplexQueryResolver.getNameIfAtomic(mPropertyReference) == null, true);
			if (prop == null) {
				if (mListSubscript < 0 && StringUtils.isBlank(mGroupSubscript)) {
					return mParent.getParentProperty();
				} else {
					return createPropertyAdapter(mParent,
							mPropertyReference, -1, mQueryResolver);
				}
			}
			try {
				AncestorLinkFeature link = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);
				Property parent = link.getParentProperty();
				if (parent == null || !isNotTopLevelPage(parent)){
					return null;
				}
				return createPropertyAdapter(mParent, parent, mQueryResolver);
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						"Messaging feature not enabled " + getReference());
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getParentProperty();
			} else {
				throw e;
			}
		}
	}

	// True when the link parent exists and is not a PageDirectory, meaning aParent is not a
	// top-level page.
	private boolean isNotTopLevelPage(Property aParent) {
		try {
			AncestorLinkFeature link = (AncestorLinkFeature) aParent
					.getFeature(Feature.ANCESTORLINK);
			return link.getParent() != null
					&& !(link.getParent() instanceof PageDirectory);
		} catch (UnsupportedFeatureException e) {
			throw new UnsupportedClipboardOperationException(
					ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
		}
	}

	// Uses the ancestor link's top-level page, and falls back to the parent page when the property
	// is absent or has no link.
	@Override
	public ClipboardPage getTopLevelPage() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return createPageAdapter(parent());
			}
			try {
				AncestorLinkFeature f = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);
				return createPageAdapter(f.getTopLevelPage());
			} catch (UnsupportedFeatureException e) {
				return createPageAdapter(parent());
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getTopLevelPage();
			} else {
				throw e;
			}
		}
	}

	// A PageDirectory parent is returned as is; a page parent is wrapped as a page adapter and any
	// other parent, such as a list, as a property adapter.
	@Override
	public ClipboardObject getParent() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return createPageAdapter(parent());
			}
			try {
				AncestorLinkFeature f = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);
				if (f.getParent() instanceof PageDirectory) {
					return (ClipboardObject) f.getParent();
				} else {
					Property parent = (Property) f.getParent();
                    return parent.type() == ValueType.PAGE ? createPageAdapter((Page) parent) : createPropertyAdapter(mParent, (Property) parent, mQueryResolver);
                }
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getParent();
			} else {
				throw e;
			}
		}
	}

	// For list elements, and for group elements, the walk climbs one more link so that the page
	// holding the list or group is returned; other properties return their direct parent page.
	@Override
	public ClipboardPage getParentPage() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return createPageAdapter(parent());
			}
			try {
				AncestorLinkFeature f = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);
				ValueType type = ((Property)f.getParent()).type();
				if (type == ValueType.PAGELIST || type == ValueType.SCALARLIST) {
					f = (AncestorLinkFeature) ((Property) f.getParent()).getFeature(Feature.ANCESTORLINK);
					return createPageAdapter((Page) f.getParent());
                } else if (!isGroupElement()) {
                    return createPageAdapter((Page) f.getParent());
                } else {
                    f = (AncestorLinkFeature) ((Property) f.getParent()).getFeature(Feature.ANCESTORLINK);
                    return createPageAdapter((Page) f.getParent());
                }
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getParentPage();
			} else {
				throw e;
			}
		}
	}

	@Override
	public char checkType() {
		return getPropertyInfo().getType();
	}
	
	// Iterates the values of the page at aIndex of a page list; any mode other than 'L' raises
	// WrongModeException.
	@Override
	public Iterator iterator(int aIndex) {
		try {
			if (checkMode() == 'L') {
				ListInternal list = getOrResolveProperty(ValueType.UNKNOWN);
				if (list != null) {
					ClipboardPage page = createPageAdapter((Page) list.get(aIndex));
					return page.values().iterator();
				} else {
					return Collections.emptyIterator();
				}
			} else {
				throw new WrongModeException(getReference(), getModeName(),
						getClass().getName(), "iterator(int)", "Page List");
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).iterator(aIndex);
			} else {
				throw e;
			}
		}
	}

	@Override
	public String getStringValue(PegaAPI aPega) {
		return getStringValue();
	}

	// Precision is looked up with the parent page's class and the dictionary name, which for
	// elements is the name of the list or group.
	@Override
	public int getDecimalPrecision() {
		ClipboardPage parentPage = getParentPage();
		return getPropertyInfo().getDecimalPrecision(parentPage.getClassName(),
				getDictionaryName(this), parentPage);
	}

	// Parses getReference through the reference pool to get the entry handle.
	@Override
	public String getEntryHandle() {
		return PropertyReferencePool.get(getReference()).getEntryHandle();
	}

	// isNoteInputProperty is not consulted.
	@Override
	public String getEntryHandle(boolean aIncludeSubscripts,
			boolean isNoteInputProperty) {
		return getEntryHandle(aIncludeSubscripts);
	}

	@Override
	public String getLocalizedText() {
		return getLocalizedText(getStringValue());
	}

	// Uses this property's dictionary info, or else the info of a parent property, and returns ""
	// when neither applies.
	@Override
	public String getLocalizedText(String aString) {
		ImmutablePropertyInfo pi;
        lookupDictionaryDefinition();
        pi = getPropertyInfoFromDictionary();
        if (pi != null){
        	return pi.getLocalizedText(this, aString);
        }
        ClipboardObject parent = getParent();
        if (parent instanceof ClipboardProperty) {
        	pi = ((LegacyPropertyAdapter) parent).getPropertyInfoFromDictionary();
        	return pi.getLocalizedText(this, aString);
        }
        return "";
		
	}

	@Override
	public String getStandardText(String aKey) {
        ImmutablePropertyInfo pi;
        pi = getPropertyInfoFromDictionary();
        if (pi != null){
        	return pi.getStandardText( this, aKey);
        }
        ClipboardObject parent = getParent();
        if (parent instanceof ClipboardProperty) {
        	pi = ((LegacyPropertyAdapter) parent).getPropertyInfoFromDictionary();
        	return pi.getStandardText(this, aKey);
        }
        return "";	

	}

	@Override
	public int compareTo(Object o) {
		LegacyPropertyAdapter otherProp = (LegacyPropertyAdapter) o;
        if (otherProp.equals(this)){
            return 0;
        }
        if (getMode() != 's'){
        	throw new WrongModeException(getName(), getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
        }
        if (otherProp.getMode() != 's'){
            throw new WrongModeException(otherProp.getName(), otherProp.getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
        }

		switch (getType())
		{
			case 'N':
				return IntegerPool.get(toInteger()).compareTo(IntegerPool.get(otherProp.toInteger()));
			case 'E':
				return Double.compare(toDouble(), otherProp.toDouble());
			case 'R':
				return toBigDecimal().compareTo(otherProp.toBigDecimal());
			default:
				throw new WrongModeException(getName(), getTypeName(), "ClipboardPropertyImpl", "compareTo()", "integer, decimal, or double");
	        }
	}

	@Override
	public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
		return getPropertyInfo();
	}

	// Resolution runs first so that getReference can use the ancestor link of the resolved
	// property.
	@Override
	public String getAbsoluteReference() {
		try {
			getOrResolveProperty(ValueType.UNKNOWN);
			return getReference();
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getAbsoluteReference();
			} else {
				throw e;
			}
		}
	}

	// Only 'S', 'G' and 'L' modes report an embedded class; every other mode gives "".
	@Override
	public String getClassName() {
		switch(checkMode()) {
			case 'S':
			case 'G':
			case 'L':
				return getPropertyInfo().getEmbeddedPageClass();
			default:
				return "";
		}
	}

	@Override
	public boolean isEmpty() {
		return isEmpty(false);
	}

	@Override
	public boolean isEmpty(boolean aAvoidAutoChain) {
		return isEmpty(aAvoidAutoChain, false);
	}

	// An absent property counts as empty; a scalar is empty when isEmpty is true or its string
	// form is "". AUTOCHAIN is lifted for the check when requested. aAvoidAssociationCheck only
	// reaches the fail-safe call.
	@Override
	public boolean isEmpty(boolean aAvoidAutoChain,
                           boolean aAvoidAssociationCheck) {
		PropertyInternal<?> prop = null;
		try {
			prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return true;
			}
			boolean isAutochainEnabled = prop.hasFeature(Feature.AUTOCHAIN);
			try {
				if (isAutochainEnabled && aAvoidAutoChain) {
					prop.removeFeatures(Feature.AUTOCHAIN);
				}
				if (prop.type() == ValueType.SCALAR) {
					return mParent.stringValueGetter(
							(ScalarInternal<?>)prop, property -> (property.isEmpty() || ("".equals(property.toString()))));
				}
				return prop.isEmpty() || (prop.type() == ValueType.SCALAR && ("".equals(prop.toString())));
			} finally {
				if (isAutochainEnabled && aAvoidAutoChain) {
					prop.addFeatures(Feature.AUTOCHAIN);
				}
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				// Without a fail-safe page, an unsupported resolution counts as empty instead of
				// throwing.
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).isEmpty(aAvoidAutoChain, aAvoidAssociationCheck);
			} else {
				//in case reference doesn't exist on pagegroup/pagelist etc
				return true;
			}
		}
	}

	// Resolves with the avoid-list-appends flag, so page and scalar lookups do not grow a list
	// just to answer this question.
	public boolean isNotPresent() {
		return getOrResolveProperty(ValueType.UNKNOWN, false, false, true) == null;
	}
	
	// An unknown mode also counts as an indistinct list.
	@Override
	public boolean isIndistinctList() {
		char theMode = checkMode();
		return (theMode == '?') || (theMode == 'u');
	}

	@Override
	public boolean isIndistinctGroup() {
		char theMode = checkMode();
		return (theMode == '?') || (theMode == 'U');
	}

	@Override
	public void parseAttribute(String aAttr) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// Entry codes with a simple attribute return it; any other code returns "@Z:" plus the code
	// and a colon, so code "X" gives "@Z:X:", built in a builder taken from StringBuilderFactory.
	@Override
	public String getAttribute() {
		StringBuilder sbCustomResult = null;
        ImmutablePropertyInfo info = getPropertyInfo();
        String sAttribute = PropertyInfoBaseAPI.getSimpleAttributeForEntryCode(info.getEntryCode());
        if (sAttribute == null)
        {
        	sbCustomResult = StringBuilderFactory.acquire(256);
            sbCustomResult.append("@Z:").append(info.getEntryCode()).append(':');
        }
        if (sbCustomResult == null){        	
            return sAttribute;
        }
        else
        {
        	return StringBuilderFactory.exchangeForString(sbCustomResult);    	
        }
	}

	@Override
	public String toStringDebug() {
		// Both debug and raw string forms reuse toString, which is empty for non-scalars.
		return toString();
	}

	@Override
	public String getRawStringValue() {
		return toString();
	}

	@Override
	public boolean supportsDictionartValidations() {
		return false;
	}

	@Override
	public void trackChangeForAJAXStreams(String aOldValue) {
		// dummy implementation
	}

	@Override
	public void trackChange(String aOldValue) {
		// dummy implementation
	}

	@Override
	public void setIsDefinedAsTransient(char aValue) {
		// dummy implementation
	}

	// Maps the transient flag to 'y' or 'n'.
	@Override
	public char getIsTransientProperty() {
		return isDefinedAsTransient() ? 'y' : 'n';
	}

	@Override
	public boolean isDefinedAsAssociation() {
		return false;
	}

	@Override
	public boolean isLightWeightList() {
		return false;
	}

	@Override
	public boolean hasBackReference() {
		return false;
	}

	@Override
	public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
		return Collections.emptySet();
	}

	@Override
	public boolean hasPropertyStream() {
		return false;
	}

	@Override
	public boolean hasValue() {
		return !isEmpty();
	}

	// aRelativeTo is not consulted; the stored reference is parsed through the pool, and without a
	// pool the call throws.
	@Override
	public PropertyReference.I getReferenceObject(ClipboardPage aRelativeTo) {
    	if (mQueryResolver.getReferencePool() != null){
    		return mQueryResolver.getReferencePool().get(mPropertyReference);
    	} else {
    		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
    								+ getReference());
    	}
	}

	@Override
	public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo) {
		mResolvedInfo = aPropertyInfo;
	}

	@Override
	public boolean isInThreadFamily() {
		return false;
	}

	@Override
	public PRThread getThread() {
		// The thread comes from ThreadContainer, not from the property.
		return ThreadContainer.get();
	}

	@Override
	public void setParent(ClipboardObject aParent) {
		setParent(aParent, false);
	}

	// With a parent adapter, the parent page adapter answers. Otherwise the method walks ancestor
	// links up to the first PageDirectory and returns null when the chain ends first.
	@Override
	public PageDirectory getDirectory() {
		
		if (mParent != null) {
			return createPageAdapter(parent()).getDirectory();
		}
		Property prop = null;
		try {
			prop = getOrResolveProperty(ValueType.UNKNOWN);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getDirectory();				
			} else {
				throw e;
			}
		}
		if (prop != null) {
			try {
				AncestorLinkFeature link = ((AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK));
				while (link.getParent() != null) {
					try {
						Object parent = link.getParent();
						if (parent instanceof PageDirectory) {
							return (PageDirectory) parent;
						} else {
							link = ((AncestorLinkFeature) ((Property) parent)
									.getFeature(Feature.ANCESTORLINK));
						}
					} catch (UnsupportedFeatureException e) {
						return null;
					}
				}
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
			}
		}
		return null;
	}

	// aExcludingClass is not consulted. With a parent adapter, the parent page adapter's top-level
	// page is returned; otherwise the ancestor link's top-level page is used.
	@Override
	public ClipboardPage getTopLevelPage(String aExcludingClass) {
		if(mParent!=null){
			return createPageAdapter(parent()).getTopLevelPage();
		}
		Property prop = null;
		try {
			prop = getOrResolveProperty(ValueType.UNKNOWN);
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getTopLevelPage();
			} else {
				throw e;
			}
		}
		if (prop != null) {
			try {
				AncestorLinkFeature f = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);				
				Page topPage = f.getTopLevelPage();
				if(topPage==null) return null;
				return createPageAdapter(topPage);
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
			}
		}
		return null;
	}

	@Override
	public String getTopLevelPageClass(String aExcludingClass) {
		// Class name of the top-level page from getTopLevelPage().
		return getTopLevelPage().getClassName();
	}

	// Reads one scalar of row aIndex of a page list through its page adapter.
	@Override
	public String getStringValue(int aIndex, String aPropertyName) {
		// pxLightweightResults rows are read straight from the page data provider at the given index
        if("pxLightweightResults".equalsIgnoreCase(getName())){
        	ListInternal<Page> list = getOrResolveProperty(ValueType.PAGELIST,true);
        	// The data provider list is 0-based, so row 1 reads provider 0.
        	PageDataProvider pageProvider = (PageDataProvider) list.getDataProvider().get(aIndex - 1);
        	return (String) pageProvider.getScalarValue(aPropertyName);
        }
		return getPageValue(aIndex).getString(aPropertyName);
	}



	// aIncludeSubscripts only reaches the fallback calls; a resolved property answers with its
	// ancestor link's entry handle.
	@Override
	public String getEntryHandle(boolean aIncludeSubscripts) {
		Property prop = null;
		try {
			prop = getOrResolveProperty(ValueType.UNKNOWN);
		} catch (StacklessCannotResolveTopLevelPageException e) {
			return mParent.withTopLevelPageSupport(mPropertyReference, (page, ref) -> page != null ?
					page.getProperty(ref).getEntryHandle(aIncludeSubscripts) : "");
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).getEntryHandle(aIncludeSubscripts);
			} else {
				throw e;
			}
		}
		if (prop != null) {
			try {
				AncestorLinkFeature f = (AncestorLinkFeature) prop
						.getFeature(Feature.ANCESTORLINK);
				return f.getEntryHandle();
			} catch (UnsupportedFeatureException e) {
				throw new UnsupportedClipboardOperationException(
						ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
			}
		}
		return getEntryHandle();
	}

	// Lists and groups are rejected. A relative reference is joined to this property's reference,
	// directly when it starts with "." and with a dot otherwise; absolute references, or an empty
	// own reference, are used unchanged.
	@Override
	public String getEntryHandle(String aPropertyReference) {
		if (isList() || isGroup()) {
			throw new WrongModeException(getReference(), getModeName(), "ClipboardPropertyBase",
				"getEntryHandle(String)", "non-List, non-Group");
		}
		String fullRef = null;
		String thisPropRef = getReference();
		if (BasicReference.isRelative(aPropertyReference) && thisPropRef.length() > 0) {
			if (aPropertyReference.charAt(0) == '.') {
				fullRef = StringUtils.concat(0, thisPropRef, aPropertyReference);
			} else {
				fullRef = StringUtils.concat(0, thisPropRef,".",aPropertyReference);
			}
		}
		if (fullRef == null) {
			fullRef = aPropertyReference;
		}
		return PropertyReferencePool.get(fullRef).getEntryHandle();
	}

	// Group modes treat aReference as a subscript, list modes parse it as an index, which throws
	// NumberFormatException when it is not numeric, and 'S' or unknown modes look it up on the
	// page value.
	@Override
	public ClipboardProperty getProperty(String aReference) {
		switch (checkMode()) {
		case 'G':
		case 'U':
		case 'g':
		case 'O':
			return getPropertyValue(aReference);
		case 'L':
		case 'l':
		case 'o':
		case 'u':
        case 'y':
			return getPropertyValue(Integer.parseInt(aReference));
        case 'S':
		case '?':
			return getPageValue().getProperty(aReference);
		default:
			throw new WrongModeException(getReference(), getModeName(),
					getClass().getName(), "getProperty(String)",
					"a non-String", "encountered while trying to get "
							+ aReference);
		}
	}

	@Override
	public boolean seekValue(PublicAPI aTools) {
		return true;
	}

	@Override
	public boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute) {
		return true;
	}

	// aRelativeTo must be a LegacyPageAdapter, since its base page is passed to the ancestor link;
	// without a link the stored relative reference is returned.
	@Override
	public String getReference(ClipboardPage aRelativeTo) {
		try {
			Property property = getOrResolveProperty(ValueType.UNKNOWN);
			if (property != null && property.hasFeature(Feature.ANCESTORLINK)) {
				AncestorLinkFeature linkFeature = (AncestorLinkFeature) property
						.getFeature(Feature.ANCESTORLINK);
				return linkFeature.getReference(((LegacyPageAdapter) aRelativeTo)
						.getBasePage());
			}
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getReference(aRelativeTo);
			} else {
				throw e;
			}
		}
		return mPropertyReference;
	}

	@Override
	public boolean alreadyTracked(int aScope) {
		return false;
	}

	// Does nothing when there is no parent. An element of a page group also drops "pxSubscript"
	// from its page. A page parent removes this property by name and a list parent by index.
	@Override
	public void removeFromClipboard() {
		ClipboardObject parent = getParent();
		if(parent ==null){
			return;
		}
		ClipboardPropertyAPI prop = (ClipboardPropertyAPI) getParentProperty();
		if (prop != null && prop.checkMode() == 'G') {
			getPageValue().remove("pxSubscript");
		}
		if (parent instanceof ClipboardPage) {
			((ClipboardPage) parent).remove(getName());
		} else {
			((ClipboardProperty) parent).remove(indexOf());
		}
		// setParent is a no-op here, so this call changes no state.
		setParent(null);
	}

	@Override
	public boolean isModifiable() {
		return !hasAttrProtected();
	}

	// True when the property info has special access; a null info counts as false.
	@Override
	public boolean isSpecial() {
		try {
			PropertyInfoAPI.I info = getPropertyInfo();
			return info != null ? info.hasAccessSpecial() : false;
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return mParent.getFailSafePage().getProperty(getRef()).isSpecial();
			} else {
				throw e;
			}
		}
	}

	@Override
	public ClipboardPage getParentPageOrGroup() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// Without a fail-safe page, the same adapter is returned instead of a copy.
	@Override
	public ClipboardProperty copy() {
		if(mParent.getFailSafePage() != null) {
			return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).copy();
		}
		return this;
	}

	@Override
	public void setQualifier(String aName, String aValue) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public String getQualifier(String aName) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public String getRelativeReference() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily) {
		// no-op
	}

	@Override
	public ClipboardPage getTopLevelPageOfClass(String aClass) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public Set getPropertiesThatReference() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean isSpecialJavaProperty() {
		return false;
	}

	@Override
	public FilteredClipboardProperty getFromListByKeys(StringMap aKeys) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public List getColumnNames() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public List getColumnInfos() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean moveValue(Object aSourceValue) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// A good value needs a resolvable property and no messages.
	@Override
	public boolean hasGoodValue() {
		return hasValidValue() && !hasAttrError();
	}

	@Override
	public boolean hasInvalidValue() {
		return !hasValidValue();
	}

	@Override
	public boolean hasValidValue() {
		// Valid simply means the reference resolves to some property.
		return getOrResolveProperty(ValueType.UNKNOWN) != null;
	}

	// Reference operations below act only on the fail-safe page; without one they do nothing or
	// return a fixed answer.
	@Override
	public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
		if (mParent.getFailSafePage() != null) {
			mParent.getFailSafePage().getProperty(getRef()).setAsReference(aThread, aSourceProperty);
		}
	}

	@Override
	public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty,
                               StringMap aParams) {
		if (mParent.getFailSafePage() != null) {
			mParent.getFailSafePage().getProperty(getRef()).setAsReference(aThread, aSourceProperty, aParams);
		}
	}		

	@Override
	public boolean resetReferenceInformation() {
		if (mParent.getFailSafePage() != null) {
			return mParent.getFailSafePage().getProperty(getRef()).resetReferenceInformation();
		} else {
			return false;
		}
	}

	@Override
	public String getReferenceInformation() {
		if (mParent.getFailSafePage() != null) {
			return mParent.getFailSafePage().getProperty(getRef()).getReferenceInformation();
		} else {
			return "";
		}
	}

	@Override
	public boolean hasReference() {
		if (isDefinedAsReference() && mParent.getFailSafePage() != null) {
			return mParent.getFailSafePage().getProperty(getRef()).hasReference();
		} else{
			return false;
		}
	}

	// With dictionary support on the parent, a resolved property tests flag bit 1 in its
	// design-time data, and an unresolved one asks the resolver. Without dictionary support the
	// fail-safe page answers, or the result is false.
	@Override
	public boolean isDefinedAsReference() {
		if (parent().hasFeature(Feature.DICTIONARY)) {
			if(mResolvedProperty != null){
				return isFeatureBitSet(1);
			} else {
				return resolver().isFeaturePresent(mPropertyReference, parent(), 1);
			}
		} else if (mParent.getFailSafePage() != null) {
			return mParent.getFailSafePage().getProperty(getRef()).isDefinedAsReference();
		} else{
			return false;
		}
	}

	// Same lookup as isDefinedAsReference, testing flag bit 64.
	@Override
	public boolean isDefinedAsTransient() {
		if (parent().hasFeature(Feature.DICTIONARY)) {
			if(mResolvedProperty != null){
				return isFeatureBitSet(64);
			} else {
				return resolver().isFeaturePresent(mPropertyReference, parent(), 64);
			}
		} else if (mParent.getFailSafePage() != null) {
			return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).isDefinedAsTransient();
		} else{
			return false;
		}
	}

	// Reads the Integer stored under a null feature key on the design-time node; for example a
	// stored 65 has both bit 64 and bit 1 set. A missing value means no bits are set.
	private boolean isFeatureBitSet(int featureBit) {
		Integer f = (Integer) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(null);
		return f != null ? ( f.intValue() & featureBit) == featureBit : false;
	}

	@Override
	public String getReferenceString() {
		if (mParent.getFailSafePage() != null) {
			return mParent.getFailSafePage().getProperty(getRef()).getReferenceString();
		}
		return "";
	}

	@Override
	public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setAsReference(PRThread aThread, String aPageName) {
		if (mParent.getFailSafePage() != null) {
			mParent.getFailSafePage().getProperty(getRef()).setAsReference(aThread, aPageName);
		}
	}

	@Override
	public void setAsReference(PRThread aThread, String aPageName,
                               ParameterPage aParams) {
		if (mParent.getFailSafePage() != null) {
			mParent.getFailSafePage().getProperty(getRef()).setAsReference(aThread, aPageName, aParams);
		}
	}

	@Override
	public void adoptLightweightList(String aDataTransFormName) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean isSynchronized() {
		return false;
	}

	@Override
	public void setSynchronized(boolean aIsSynchronized) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setIsBeingEncoded(boolean aIsBeingEncoded) {
		//no-op
	}

	@Override
	public void setIsBeingDecoded(boolean aIsBeingDecoded) {
		//No-op
	}

	@Override
	public boolean isBeingEncoded() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean isBeingDecoded() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// Lifts READONLY on the parent page while appending, and restores it in the finally block even
	// if add throws.
	@Override		
	public void addDuringDatabaseList(Object aValue) {
		PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
		try {
		    add(aValue);
		}
        finally {
		    if (isReadOnly) {
		        parent.addFeatures(Feature.READONLY);
		    }
		}
	}

	@Override
	public void setTracked(int aScope) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void expandStream() {
		//no-op

	}

	@Override
	public List<ReferenceAndContext> getAllReferences() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public ReferencePropertyLink.I getForwardReference() {
		if (mParent.getFailSafePage() != null) {
			return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getForwardReference();
		}
		return null;
	}

	@Override
	public void expandStream(boolean aExpandAllLevels) {
		expandStream();
	}

	@Override
	public void setIsReadOnly(boolean aValue) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setAsIncompatible() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());

	}

	@Override
	public void setAsCompatible() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setAsInitialized() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setAsInvalid() {
		//no-op

	}

	@Override
	public void setAsValid() {
		//no-op
	}

	@Override
	public void setAttrUndefined() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setMaxLength(int aNewMaxLength) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void setType(char aType) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());

	}

	// Resolution runs first so that fixResolvedInfo can fill mResolvedInfo; changeMode then
	// replaces the cached info.
	@Override
	public void setMode(char aMode) {
		getOrResolveProperty(ValueType.UNKNOWN);
		mResolvedInfo = mResolvedInfo.changeMode(aMode);
	}

	// A non-null native value is stored in preference to aValue.
	@Override
	public boolean setValueOverride(Object aValue, Object aNativeValue,
                                    boolean aOverrideReadOnly, boolean aTrackChange,
                                    boolean aClearMessages, boolean aSetJavaWrapper) {
		if(aNativeValue!=null)	{
			return setValueOverride(aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
		}
		return setValueOverride(aValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
	}

	// The flags are only reported in debug logs; the value is stored through the plain setValue.
	@Override
	public boolean setValueOverride(Object aValue,
                                    boolean aOverrideReadOnly, boolean aTrackChange,
                                    boolean aClearMessages, boolean aSetJavaWrapper) {
		if (oLog.isDebugEnabled()) {
			if (aClearMessages) {
				oLog.debug("Clearing messages is not currently supported. aClearMessages must be false",new Exception());
			}
			if (aSetJavaWrapper) {
				oLog.debug("Using a java wrapper is not currently supported. aSetJavaWrapper must be false",new Exception());
			}
			if (aOverrideReadOnly) {
				oLog.debug("Overriding readonly is not currently supported. aOverrideReadOnly must be false",new Exception());
			}
		}
		return setValue(aValue); //dummy implementation
	}

	// Returns true whatever setValue reports.
	@Override
	public boolean setValue(Object aValue, Object aNativeValue,
                            boolean aAvoidChangeTracking) {
		if (oLog.isDebugEnabled() && !aAvoidChangeTracking) {
			oLog.debug("Change Tracking is not supported in redux. aAvoidChangeTracking must be set to true",new Exception());
		}
		setValue(aValue); //dummy implementation
		return true;
	}

	@Override
	public boolean setValueWithoutClearingMessages(Object aValue) {
		return setValue(aValue);
	}

	// Reserved names are exactly "pxObjClass" and "pySubscript"; a blank name is not reserved.
	@Override
	public boolean hasAccessReserved() {
		String propName = getName();
		if ( StringUtils.isBlank(propName) )
        {
            return false;
        }
        boolean ispxObjClass = propName.compareTo("pxObjClass") == 0;
        boolean ispySubscript = propName.compareTo("pySubscript") == 0;
        return ( ispxObjClass || ispySubscript );
	}

	@Override
	public void clearTracked(int aScope) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void prune() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// Always reports that a value has been set.
	@Override
	public boolean hasValueBeenSet() {
		return true; //dummy implementation
	}

	@Override
	public boolean adoptVirtualPageList(PRThread aThread,
                                        VirtualPageList aContainer) {
		return adoptVirtualPageList(aThread, aContainer, false);
	}

	// Uses the parent page's "pyMapping" property as the mappings.
	@Override
	public boolean adoptVirtualPageList(PRThread aThread,
                                        VirtualPageList aContainer, boolean aCleanupVirtualList) {
		ClipboardPageAPI parent = (ClipboardPageAPI) getParentPage();
		ClipboardProperty mappings = parent
				.getProperty("pyMapping");
		return adoptVirtualPageList(aThread, aContainer, mappings, aCleanupVirtualList);
	}

	@Override
	public boolean adoptVirtualPageList(PRThread aThread,
                                        VirtualPageList aContainer, ClipboardProperty aMappings,
                                        boolean aCleanupVirtualList) {
		// Builds a flat-provider configuration from this property and the container, replaces the
		// parent's page list under this property's name with a fresh flat provider, and loads the
		// container's column names and table into it. aMappings and aCleanupVirtualList are not
		// consulted.
		if (aContainer==null) {
			throw new VirtualPropertyException("null container, cannot populate page");
		}
		FlatDataProviderConfigExtractor.FlatDataProviderConfig config = new FlatDataProviderConfigExtractor(
				parent().getFeatureFactory(),
				mQueryResolver.getReferencePool()).extractor(this, aContainer);
		PageDataProvider pageProvider = parent().getDataProvider();
		pageProvider.putPageList(getName(),
				Values.acquireDefaultFlatPageListProvider());
		((FlatListDataProvider)parent().
				getPageList(getName()).getDataProvider()).
				adoptToFlatDataSource(aContainer.getColumnNames(),aContainer.getDataAsTable(),config.getColumns(),true);
		return true;
	}

	@Override
	public String getReferencePageNameString() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public ClipboardPage createInternalPage() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void resolveReferenceProperty() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void resolveReferenceProperty(int aIndex) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void resolveReferenceProperty(IPRThread aThread) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void resolveReferenceProperty(String aSubscript) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public int getReferenceParentLevel() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public String getVirtualStreamName() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public int getEstimatedVirtualSize() {
		return 0;
	}

	@Override
	public String getExpectedSize() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder,
                                       Method[] aComparators) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public ClipboardProperty removeResultRow(int aRow) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public void appendValuesToList(ListOfObject aTarget) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public int expandedSize() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	@Override
	public boolean isVirtualListPropertyElementWrapper() {
		return false;
	}

	@Override
	public int getFeaturesApplicable() {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				+ getReference());
	}

	// Asks the data provider first; when that gives UNKNOWN, the type is derived from getMode,
	// which may build the property info.
	protected ValueType inferValueType() {
		ValueType type = resolver().guessTypeViaDataProvider(parent(),
				mPropertyReference);
		if (type == ValueType.UNKNOWN) {
			type = ValueType.getType(getMode());
		}
		return type;
	}

	// Convenience overloads: no creation, no read-only bypass and no list-append avoidance unless
	// stated.
	protected <T extends PropertyInternal> T  getOrResolveProperty(ValueType aType) {
		return getOrResolveProperty(aType, false);
	}

	protected <T extends PropertyInternal> T  getOrResolveProperty(ValueType aType,
                                                                   boolean createIfAbsent) {
		return getOrResolveProperty(aType, createIfAbsent, false);
	}

	protected <T extends PropertyInternal> T  getOrResolveProperty(ValueType aType,
                                                                   boolean createIfAbsent,
                                                                   boolean byPassReadOnly) {
		return getOrResolveProperty(aType, createIfAbsent, byPassReadOnly, false);
	}

	// Resolves only once: validates the reference, infers the type when UNKNOWN is requested,
	// fetches through the getter with optional READONLY bypass, and fills the info in the finally
	// block when a property was found. Later calls return the cached property whatever aType asks
	// for. checkUnsupported runs on every call, even for a cached property.
	protected <T extends PropertyInternal> T  getOrResolveProperty(ValueType aType,
                                                                   boolean createIfAbsent,
                                                                   boolean byPassReadOnly,
                                                                   boolean aavoidListAppendsFlag) {
		if (mResolvedProperty == null) {
			ValueType type = aType;
			validateReference();
			if (aType == ValueType.UNKNOWN) {
				type = inferValueType();
			}
			try {
				mResolvedProperty = withROPossibleBypassed(getter(), parent(), type, createIfAbsent, byPassReadOnly, aavoidListAppendsFlag);
			} finally {
				if (null != mResolvedProperty) {
					fixResolvedInfo(type);
				}
			}
		}
		return (T) checkUnsupported(mResolvedProperty);
	}

	// One resolution step, run with the parent page while READONLY may be lifted.
	@FunctionalInterface
	interface ReduxPropertyGetter {
		 @SuppressWarnings("rawtypes") PropertyInternal get(ValueType type, PageInternal aParentPage, boolean createIfAbsent, boolean avoidListAppendsFlag);
	}

	 // When a bypass is requested and the parent is read-only, READONLY is lifted for the fetch;
	 // afterwards the parent gets it back and any newly obtained property is also marked READONLY.
	 @SuppressWarnings("rawtypes") PropertyInternal withROPossibleBypassed(ReduxPropertyGetter getter, PageInternal parentPage, ValueType type, boolean createIfAbsent, boolean byPassReadOnly, boolean aavoidListAppendsFlag) {
		boolean readOnlyFlipNeeded = byPassReadOnly && parentPage.hasFeature(Feature.READONLY);
		PropertyInternal newProp = null;

		try {
			if (readOnlyFlipNeeded) {
				parentPage.removeFeatures(Feature.READONLY);
			}

			newProp = getter.get(type, parentPage, createIfAbsent, aavoidListAppendsFlag);
		} finally {
			if (readOnlyFlipNeeded) {
				parentPage.addFeatures(Feature.READONLY);
				if (newProp != null) {
					newProp.addFeatures(Feature.READONLY);
				}
			}
		}

		return newProp;
	}

	private enum OperationType {
		GET,
		CREATE;
	}

	@SuppressWarnings("rawtypes")
	@FunctionalInterface
	interface QueryResolverAction {
		PropertyInternal perform(String reference, ClipboardQueryResolver resolver, PageInternal parentPage, boolean aavoidListAppendsFlag);
	}


	// Maps a value type and an operation to the matching resolver call. An UNKNOWN create makes a
	// scalar. An UNKNOWN get throws a stackless unsupported exception when a fail-safe page
	// exists, so callers switch to it, and otherwise returns null.
	private QueryResolverAction getAction(ValueType type, OperationType createOrGet) {
		switch (type) {
		case PAGE:
			return createOrGet == OperationType.CREATE ? (reference, resolver, page, avoidListAppends) -> resolver.createPage(reference, page)
					: (reference, resolver, page, avoidListAppends) -> resolver.getPage(reference, page, avoidListAppends);
		case PAGELIST:
			return createOrGet == OperationType.CREATE ? (reference, resolver, page, avoidListAppends) -> resolver.createPageList(reference, page)
					: (reference, resolver, page, avoidListAppends) -> resolver.getPageList(reference, page);
        case SCALAR:
            return createOrGet == OperationType.CREATE ? (reference, resolver, page, avoidListAppends) -> resolver.createScalar(reference, page) :
                    (reference, resolver, page, avoidListAppends) -> resolver.getScalar(reference, page, avoidListAppends);
		case SCALARLIST:
			return createOrGet == OperationType.CREATE ? (reference, resolver, page, avoidListAppends) -> resolver.createScalarList(reference, page)
					: (reference, resolver, page, avoidListAppends) -> resolver.getScalarList(reference, page);
		case UNKNOWN:
		default:
			return createOrGet == OperationType.CREATE ? (reference, resolver, page, avoidListAppends) -> resolver.createScalar(reference, page)
					: (reference, resolver, page, avoidListAppends) -> {
						if (mParent.getFailSafePage() != null) {
							throw new StacklessUnsupportedClipboardOperationException("Mode not supported", getReference());
						} else {
							return null;
						}
					};

		}
	}

	// A stored index goes to handleListSubscript, which ignores createIfAbsent and may append; a
	// subscript goes to handleGroupSubscript; anything else tries a get and then, if allowed, a
	// create.
	private ReduxPropertyGetter getter() {
		return (ReduxPropertyGetter) (type, parentPage, createIfAbsent, avoidListAppendsFlag) -> {
			Property newProp = null;
			if (mListSubscript >= 0) {
				newProp = handleListSubscript(type, parentPage);
			} else if (!StringUtils.isBlank(mGroupSubscript)) {
				newProp = handleGroupSubscript(type, parentPage, createIfAbsent);
			} else {
				newProp = getAction(type, OperationType.GET).perform(mPropertyReference, resolver(), parentPage, avoidListAppendsFlag);
				if (newProp == null && createIfAbsent) {
					newProp = getAction(type, OperationType.CREATE).perform(mPropertyReference, resolver(), parentPage, avoidListAppendsFlag);
				}
			}
			return (PropertyInternal) newProp;
		};
	}

	// Finds the group page by reference, creating it when allowed, then gets or creates the
	// subscript entry in it with the same type action; list-append avoidance is always off here.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Property handleGroupSubscript(ValueType type,
			PageInternal parentPage, boolean createIfAbsent) {
		Property newProp = null;
		PageInternal pageEmbedded = resolver().getPage(mPropertyReference, parentPage);
		if (pageEmbedded == null && createIfAbsent) {
			pageEmbedded = createChildPage();
		}
		if (pageEmbedded != null) {
			newProp = getAction(type, OperationType.GET).perform(mGroupSubscript, resolver(), pageEmbedded, false);
			if (newProp == null && createIfAbsent) {
				newProp = getAction(type, OperationType.CREATE).perform(mGroupSubscript, resolver(), pageEmbedded, false);
			}
		}
		return newProp;
	}

	// Only a PAGE request uses the page list; every other type, UNKNOWN included, uses the scalar
	// list. A subscript one past the end appends; for example subscript 1 with no list creates it.
	@SuppressWarnings({ "rawtypes", "unchecked"})
	private Property handleListSubscript(ValueType type, PageInternal parentPage) {
		Property newProp = null;
		boolean isPage = type == ValueType.PAGE;
		ListInternal list = isPage ?
				resolver().getPageList(mPropertyReference,parentPage)
				: resolver().getScalarList(mPropertyReference,parentPage);
		if ((list == null && mListSubscript == 1)
				|| (list != null && list.size() + 1 == mListSubscript)) {
			newProp = isPage ? addPage(mListSubscript, list) :
				addScalar(mListSubscript, list);
		} else if (list == null) {
			throw new IndexOutOfBoundsException(String.format("Invalid reference to element %d on list %s which has %d element(s)", mListSubscript, mPropertyReference, 0));
		} else {
			newProp = list.get(mListSubscript);
		}
		return newProp;
	}

	// Dictionary info, after code-list and element adjustment, replaces the cache. A null info, or
	// an unknown one when a concrete type was requested, becomes an unknown info carrying that
	// type's mode.
	private void fixResolvedInfo(ValueType type) {
		@SuppressWarnings("unchecked")
		ImmutablePropertyInfo dictionaryInfo = (ImmutablePropertyInfo) mResolvedProperty
				.getDesignTimeTree().getNodeInfo()
				.getFeatureData(Feature.DICTIONARY);
		if (dictionaryInfo != null) {
			mResolvedInfo = checkCodePegaListCases((PropertyInfoAPI.I) dictionaryInfo);
		}
		if (mResolvedInfo == null
				|| (mResolvedInfo.isModeUnknown() && type != ValueType.UNKNOWN)) {
			mResolvedInfo = ImmutableInfos.UNKNOWNINFO(type.getMode());
		}
	}

	// A property backed by Nulls.unsupportedDataProvider throws only when a fail-safe page exists,
	// so the callers' catch blocks can fall back to it.
	@SuppressWarnings("rawtypes")
	private PropertyInternal checkUnsupported(PropertyInternal prop) {
		if (prop != null && mParent.getFailSafePage() != null && prop.getDataProvider() == Nulls.unsupportedDataProvider) {
			throw new StacklessUnsupportedClipboardOperationException("Mode not supported", getReference());
		}
		return prop;
	}

	// Resolution needs at least a reference, a list index or a group subscript.
	protected void validateReference() {
		if (StringUtils.isBlank(mPropertyReference)
				&& mListSubscript < 0
				&& StringUtils.isBlank(mGroupSubscript)) {
			throw new UnsupportedClipboardOperationException(
					ON_PROPERTY_NAMED + getReference());
		}
	}

	// Iterates 1-based over a size taken when the iterator is made; each next wraps the element
	// through getPropertyValue. remove deletes the element last returned and moves back: after
	// next returns element 1 of 3, currentIndex is 2, so remove deletes index 1, size becomes 2
	// and currentIndex returns to 1.
	@SuppressWarnings("rawtypes")
	private Iterator getPropertyListIterator(ListImpl aList) {
		return new ListIterator<ClipboardProperty>() {

			int size = aList == null ? 0 : aList.size();
			int currentIndex = 1;
			@Override
			public boolean hasNext() {
				return currentIndex <= size;
			}

			@Override
			public ClipboardProperty next() {
				return getPropertyValue(currentIndex++);
			}

			@Override
			public boolean hasPrevious() {
				return currentIndex > 0;
			}

			@Override
			public ClipboardProperty previous() {
				throw new UnsupportedClipboardOperationException(
						ON_PROPERTY_NAMED + getReference());
			}

			@Override
			public int nextIndex() {
				return currentIndex + 1;
			}

			@Override
			public int previousIndex() {
				return currentIndex - 1;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void remove() {
				aList.remove(currentIndex - 1);
				size = aList.size(); //so the list "shrinks"
				currentIndex--;
			}

			@Override
			public void set(ClipboardProperty aE) {
				throw new UnsupportedClipboardOperationException(
						ON_PROPERTY_NAMED + getReference());
			}

			@Override
			public void add(ClipboardProperty aE) {
				throw new UnsupportedClipboardOperationException(
						ON_PROPERTY_NAMED + getReference());
			}
		};
	}

	// Elements use the name of their list or group, when there is one; other properties use their
	// own name.
	private static String getDictionaryName(ClipboardProperty aProperty) {
		String propName = null;
		if(aProperty.isListElement() || aProperty.isGroupElement()){
			ClipboardProperty parentProp = aProperty.getParentProperty();
			if (parentProp != null) {
				propName = parentProp.getName();
			}
		}
		if(propName == null){
			propName = aProperty.getName();
		}
		return propName;
	}
	
	@Override
	public void setAsSpecialJavaProperty(boolean aValue) {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	@Override
	public void reorder(int aSourceIndex, int aTargetIndex) {
		// Even when the fail-safe page handles the reorder, the unsupported exception below is
		// still thrown.
		if (mParent.getFailSafePage() != null) {
			((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).reorder(aSourceIndex, aTargetIndex);
		}
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	@Override
	public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates) {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	@Override
	public void moveToList(Object aSource) {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	@Override
	public void moveToList(int aAtPosition, Object aSource) {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	// Resolves or creates the group page. Legacy pages are converted and stored under the
	// subscript, plain values are stored as scalars, and ClipboardProperty values are rejected.
	@Override
	public void add(String aGroupSubscript, Object aValue) {
		Page page = getOrResolveProperty(ValueType.PAGE);
		if (page == null) {
			page = createChildPage();
		}
		if (aValue instanceof ClipboardPage){
			addPage(aGroupSubscript, aValue, page);
		} else if (!(aValue instanceof ClipboardProperty)){ 
			addScalar(aGroupSubscript, aValue, page);
		} else {
			throw new UnsupportedClipboardOperationException(
					"An unsupported operation was attempted on property named : "
							+ getReference());
		}
	}

	private void addPage(String aGroupSubscript, Object aValue,
                         Page parentPage) {
		if (aValue instanceof ClipboardPage) {
		  Page subscriptPage = mParent.getAdapterFactory().acquirePageUsingLegacyPage((ClipboardPage) aValue, false, false);
		  parentPage.putPage(aGroupSubscript, subscriptPage);
		} else {
			throw new UnsupportedClipboardOperationException(
					"An unsupported operation was attempted on property named : "
							+ getReference());
		}
    }

    private void addScalar(String aGroupSubscript, Object aValue,
                           Page parentPage) {
            parentPage.putScalarValue(aGroupSubscript, aValue);
    }

    // Creates the child page through the resolver and, for page-mode info that is not a group
    // element, stores the embedded class as "pxObjClass".
    private PageInternal createChildPage() {
        PageInternal page = resolver().createPage(mPropertyReference, parent());
        ImmutablePropertyInfo info = getPropertyInfo();
        boolean isPage = info != null && info.isModePage();
        String pageClass = isPage ? info.getEmbeddedPageClass() : "";
        if (!StringUtils.isBlank(pageClass) && !isGroupElement()) {
            page.putScalarValue("pxObjClass", pageClass);
        }
        return page;
	}

	// Builds a page directly rather than through the resolver, carrying the embedded class as
	// "pxObjClass" when there is one, with design-time and runtime nodes from the parent's child
	// info and an ancestor link to the parent.
	private Page createPageDummy() {
		ImmutablePropertyInfo info = getPropertyInfo();
		PageDataProvider dProvider = Values.acquireDefaultPageDataProvider();
		boolean isPage = info != null && info.isModePage();
		String pageClass = isPage ? info.getEmbeddedPageClass() : "";
		if (!StringUtils.isBlank(pageClass)) {
			dProvider.putScalarValue("pxObjClass", pageClass);
        }
		String propertyRef = mPropertyReference;
		// Child node lookups take the name without a leading dot, so ".Address" becomes "Address".
		if(mPropertyReference != null && mPropertyReference.startsWith(".")) {propertyRef = propertyRef.substring(1);}
		Page page = new PageImpl(dProvider,
				parent().getDesignTimeTree().getChildNodeInfo(propertyRef),
				parent().getRuntimeTree().getChildNodeInfo(propertyRef),
				parent().getFeatureFactory(), new AncestorLinkInfo(propertyRef, parent()));
		return page;
	}

	@Override
	public Object remove(String aGroupSubscript) {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	@Override
	public void clearAttrProtected() {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	// When the property is unresolved, its type is guessed with mQueryResolver; if the guess is
	// UNKNOWN there is nothing to clear and the method returns without resolving.
	@Override
	public void clearValue() {
		ValueType type = ValueType.UNKNOWN;
		if(mResolvedProperty == null) {
			type = mQueryResolver.guessTypeViaDataProvider(parent(),
					mPropertyReference);
			if (type == ValueType.UNKNOWN) {
				return;
			}
		}
		PropertyInternal property = getOrResolveProperty(type);
		if (null != property) {
			property.clear();
		}
	}

	@Override
	public void setAttrProtected() {
		throw new UnsupportedClipboardOperationException(
				"An unsupported operation was attempted on property named : "
						+ getReference());
	}

	// Primitive, date and decimal setters box the value and store it through setScalarValue; a
	// boxed primitive is never null, so those calls return true.
	@Override
	public boolean setValue(boolean aValue) {
		return setValue(aValue, false);
	}

	@Override
	public boolean setValue(boolean aValue, boolean aAvoidChangeTracking) {
		return setScalarValue(aValue);
	}

	@Override
	public boolean setValue(Date aValue) {
		return setValue(aValue, false);
	}

	@Override
	public boolean setValue(Date aValue, boolean aAvoidChangeTracking) {
		return setScalarValue(aValue);
	}

	@Override
	public boolean setValue(double aValue) {
		return setValue(aValue, false);
	}

	@Override
	public boolean setValue(double aValue, boolean aAvoidChangeTracking) {
		return setScalarValue(aValue);
	}

	@Override
	public boolean setValue(int aValue) {
		return setValue(aValue, false);
	}

	@Override
	public boolean setValue(int aValue, boolean aAvoidChangeTracking) {
		return setScalarValue(aValue);
	}

	@Override
	public boolean setValue(BigDecimal aValue) {
		return setValue(aValue,false);
	}

	@Override
	public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking) {
		return setScalarValue(aValue);
	}

	// aLocale is not consulted; the string is stored as given.
	@Override
	public boolean setValueFromLocalizedString(String aLocale, String aValue) {
		return setValue(aValue); //dummy implementation 
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean setValue(ClipboardProperty aValue) {
		try {
			char mode = aValue.getMode();
			if(mode != '?')
			{
				 PropertyInternal thisProp = getOrResolveProperty(ValueType.getType(mode),
							true);
				boolean isSetValueNecessary = true;
				if (aValue instanceof LegacyPropertyAdapter) {
					PropertyInternal sourceProp = ((LegacyPropertyAdapter) aValue)
							.getOrResolveProperty(ValueType.getType(mode));
					if (sourceProp != null) {
						isSetValueNecessary = !(thisProp.isIdentical(sourceProp));
					}
				}
				if (isSetValueNecessary) {
					thisProp.clear();
					mParent.getLegacyConverter().putLegacyPropertyOnReduxProperty(aValue, thisProp, mParent.getAdapterFactory());
				}
				if (aValue instanceof ClipboardPropertyAPI) {
					List messageList = ((ClipboardPropertyAPI) aValue)
							.getMessageList();
					if (messageList != null) {
                        for (Object message : messageList) {
                            addMessage((String) message);
                        }
                    }
				}
			}
			return true; 
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).setValue(aValue);				
			} else {
				throw e;
			}
		}
	}

	@Override
	public void add(Object aValue) {
		add(aValue,false);
	}

	// Appends at position size() + 1; aChangeTracking is not consulted.
	@Override
	public void add(Object aValue, boolean aChangeTracking) {
		add(size() + 1, aValue);
	}

	// Pages go to add(int, ClipboardPage). Scalar properties are added by their string value, and
	// page properties are appended without using aAtPosition. A StringMap becomes a
	// StringMapProvider at 0-based position aAtPosition - 1, and any other value becomes a scalar
	// element.
	@Override
	public void add(int aAtPosition, Object aValue) {
		if (aValue instanceof ClipboardPage) {
			add(aAtPosition, (ClipboardPage) aValue);
		} else if (aValue instanceof ClipboardProperty) {
			if(((ClipboardProperty)aValue).isScalar()){
				addScalarValue(aAtPosition, ((ClipboardProperty)aValue).getStringValue(), false);
			} else if(((ClipboardProperty)aValue).isPage()){
				add(((ClipboardProperty)aValue).getPageValue(), false);				
			}
		} else if (aValue instanceof StringMap){
			ListInternal<Page> list = getOrResolveProperty(ValueType.PAGELIST, true);	
			list.getDataProvider().add(aAtPosition - 1, new StringMapProvider((StringMap) aValue));
		} else {
			addScalarValue(aAtPosition, aValue, false);
		}
	}

	@SuppressWarnings("unchecked")
	void add(int aAtPosition, ClipboardPage aPage) {
		ListInternal<Page> list;
		list = getOrResolveProperty(ValueType.PAGELIST, true);
		
		if (aPage instanceof LegacyPageAdapter) {
			PageInternal reduxPage = ((LegacyPageAdapter)aPage).getBasePage();
			if (isEligibleForFastCopy(list, reduxPage)) {
				list.getDataProvider().add(aAtPosition - 1, reduxPage.getDataProvider());
			} else {
			    list.add(aAtPosition, reduxPage);
			}
		} else {
			list.add(aAtPosition, mPageFactory.createPage());
			PageInternal targetPage = (PageInternal) list.get(aAtPosition);
		    mParent.getAdapterFactory().populatePageUsingLegacyPage(targetPage, aPage, false, false, targetPage.getRuntimeTree());
		}
	}

	// Fast copy requires a list without change tracking and a page that is not attached to a
	// parent.
	private boolean isEligibleForFastCopy(ListInternal<Page> list, PageInternal reduxPage) {
		// the data provider can be shared directly only for untracked lists and detached pages
		return !list.hasFeature(Feature.CHANGETRACKER) && 
				(reduxPage.getAncestorLinkInfo() == null || reduxPage.getAncestorLinkInfo().getParent() == null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	void addScalarValue(int aAtPosition, Object value, boolean aChangeTracking) {
		ListInternal<Scalar<Object>> list =  (ListInternal<Scalar<Object>>) (ListInternal) getOrResolveProperty(ValueType.SCALARLIST, true);
		Scalar<Object> scalar = Values.acquireScalar();
		scalar.setValue(value);
		list.add(aAtPosition, scalar );
	}

	// mResolvedInfo and mResolvedProperty are filled lazily, so the hash can differ before and
	// after the first resolution.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mGroupSubscript == null) ? 0 : mGroupSubscript.hashCode());
		result = prime * result + mListSubscript;
		result = prime * result + ((mParent == null) ? 0 : parent().hashCode());
		result = prime
				* result
				+ ((mPropertyReference == null) ? 0 : mPropertyReference
						.hashCode());
		result = prime * result + ((mQueryResolver == null) ? 0 : resolver().hashCode());
		result = prime * result + ((mResolvedInfo == null) ? 0 : mResolvedInfo.hashCode());
		result = prime * result + ((mResolvedProperty == null) ? 0 : mResolvedProperty.hashCode());
		return result;
	}

	// Accepts any LegacyPropertyAdapter, subclasses included, and compares the resolved
	// properties; two absent properties are equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass() && !(obj instanceof LegacyPropertyAdapter))
			return false;
		LegacyPropertyAdapter other = (LegacyPropertyAdapter) obj;
		try {
			Property thisProp = getOrResolveProperty(ValueType.UNKNOWN);
			Property thatProp = other.getOrResolveProperty(ValueType.UNKNOWN);
			if (thisProp == null) {
				if (thatProp != null)
					return false;
			} else if (!thisProp.equals(thatProp))
				return false;
		} catch (UnsupportedOperationException e ) {
			if (mParent.getFailSafePage() != null) {
				ClipboardProperty thisProp = mParent.getFailSafePage().getProperty(getRef());
				ClipboardProperty thatProp = other.mParent.getFailSafePage().getProperty(getRef());
				if (thisProp == null) {
					if (thatProp != null)
						return false;
				} else if (!thisProp.equals(thatProp))
					return false;				
			} 
			throw e;
		}
		return true;
	}

	@Override
	public boolean isReferenceIsValidFlag() {
		return true;
	}

	@Override
	public boolean isDefAsAllowDuplicates() {
		return false;
	}

	// Resolved property, with its type inferred from the data provider or mode.
	public PropertyInternal getBaseProperty() {
		return getOrResolveProperty(ValueType.UNKNOWN);
	}

	@Override
	public List getListValues() {
		return new PegaListToJavaListAdapter(this);
	}	

	// Base page of the owning adapter; all resolution happens relative to it.
	protected PageInternal parent() {
		return mParent.getBasePage();
	}

	// Drops everything before the first dot so the reference can be looked up on the fail-safe
	// page; "Page1.Items(2)" gives ".Items(2)", and a reference without a dot is unchanged.
	String getRef() {
		String fullRef = getReference();
	    int index = fullRef.indexOf('.');
        return index >= 0 ? fullRef.substring(fullRef.indexOf('.')) : fullRef;
    }

    // Atomic references are replaced by aName; otherwise everything before the last property is
    // kept and "." plus aName is appended. The cached property is not reset, and the call always
    // returns true.
    @Override
    public boolean setName(String aName, boolean aAllowNullName,
                           boolean aFromStorageForm, boolean aSkipValidIdentiferCheck) {
        if (mIsAtomicReference){
			updateReference(aName);
		} else {
            PropertyReferencePool.StaticI pool = mQueryResolver.getReferencePool();
            if(pool != null){
                PropertyReference.I reference = pool.get(mPropertyReference);
                PropertyReference.I parentPageRef = reference.removeLastProperty();
                StringBuilder strB = new StringBuilder(parentPageRef.toString());                
                mPropertyReference = strB.append(".").append(aName).toString();
            } else {
                updateReference(aName);
            }
			
		}
        return true;
    }

	// A single-name reference is stored in its atomic form with the flag set; any other reference
	// is stored as given with the flag cleared.
	private void updateReference(String aReference) {
		String atomicReference = ComplexQueryResolver.getNameIfAtomic(aReference);
        if (null == atomicReference) {
			mIsAtomicReference = false;
			mPropertyReference = aReference;
        } else {
            mIsAtomicReference = true;
            mPropertyReference = atomicReference;
        }
	}

	@Override
	public void addToList(boolean aUsePosition, int aAtPosition, Object aValue,
			boolean aBypassReadOnly, boolean aTrackChange,
			boolean aExpandingStream) {
		throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED
				   + getRef());
		
	}
	
	// Only scalars render their value; everything else renders "".
	@Override
    public String toString() {
        if (isString()) {
            return (String) getValue('s');
        }
        return "";
    }
	
    // Page lists and string or object lists return the element at index, appending it when the
    // index is one past the end; other modes return null.
    private Property createAdditionalRowifNeeded(int index) {
        switch (getMode()) {
        case 'L': {
            return getOrAddPageOnList(index);
        }
        case 'l':
        case 'o': {
            return  getOrAddScalarOnList(index);
        }
        default:
            return null;
        }
    }
    
    // Creates a page carrying the page list's embedded class as "pxObjClass" unless that class is
    // blank or a code list. READONLY on the parent is lifted while the list is created or fetched
    // again and the page inserted. The returned page is the list's element at index, not the new
    // page object.
    private Page addPage(int index, ListInternal<Page> aList) {
        ListInternal<Page> list = aList;
        Page page = mPageFactory.createPage();
        ImmutablePropertyInfo info = getPropertyInfo();
        boolean isPageList = info != null && info.isModePageList();
        String elementClass = isPageList ? info.getEmbeddedPageClass()
                : "";
        boolean isClassBlank = StringUtils.isBlank(elementClass);
        boolean isClassCodePegaList = ComplexQueryResolver
                .isCodePegaList(elementClass);
        if (!isClassBlank && !isClassCodePegaList) {
            page.putScalarValue("pxObjClass", elementClass);
        }
        PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
        if (list == null) {
            list = resolver().createPageList(
                    mPropertyReference, parent());
            list.add(index, page);
        } else {
            list = resolver().getPageList(mPropertyReference, parent());
            list.add(index, page);
        }
        if (isReadOnly) {
            parent.addFeatures(Feature.READONLY);
        }
        return list.get(index);
    }

    // Same flow as addPage for scalar lists; an existing list is fetched again straight from the
    // parent page, and the stored element at index is returned.
    private <T> ScalarInternal<T> addScalar(int index, final ListInternal<Scalar<T>> aList) {
        ListInternal<Scalar<T>> list = aList;
        PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        Scalar<T> scalar = Values.acquireScalar();
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
        if (list == null) {
            list = resolver().createScalarList(
            		mPropertyReference, parent());
            list.add(index, scalar);
        } else {
            list = (ListInternal<Scalar<T>>) (ListInternal) parent.getScalarList(mPropertyReference);
            list.add(index, scalar);
        }
        if (isReadOnly) {
            parent.addFeatures(Feature.READONLY);
        }
        return (ScalarInternal<T>) list.get(index);
    }
    
    @Override
    public Object getEntryHandle(ClipboardPage aTopPage,
                                 boolean aIncludeSubscripts) {
        return getEntryHandle(aIncludeSubscripts);
    }

	// Null when the parent adapter has no fail-safe page.
	@Override
	public ClipboardPropertyAPI getFailSafeProperty() {	
		if (mParent.getFailSafePage() != null) {
			return  (ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef());
		} else {
			return null;
		}
	}

	// Raw message arrays, or null when the property is absent or has no messaging feature.
	@Override
	public List<String[]> getMessageListInternal() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null || !prop.hasFeature(Feature.MESSAGES)) {
				return null;
			}
			MessagingFeature messages = (MessagingFeature) prop
					.getFeature(Feature.MESSAGES);
			return messages.getMessagesList();
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return  ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).getMessageListInternal();
			} else {
				throw e;
			}
		}
	}

	@Deprecated
	@Override
	public boolean isNewGenProperty() {
		return true;
	}
	
	// Each call makes a new adapter that shares this property's page factory, fail-safe page and
	// resolver.
	protected ClipboardPageAPI createPageAdapter(Page aPage) {
		return new LegacyPageAdapter(aPage, mPageFactory, mParent.getFailSafePage(), mQueryResolver);
	}
	
	protected ClipboardPropertyAPI createPropertyAdapter(@SuppressWarnings("hiding") LegacyPageAdapter aParent,
                                                         Property aResolvedProp, @SuppressWarnings("hiding") ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapter(aParent, aResolvedProp,aQueryResolver);
	}
	
	// Index 0 is rejected because lists start from 1; -1 yields an adapter for the whole list.
	protected ClipboardPropertyAPI createPropertyAdapter(@SuppressWarnings("hiding") LegacyPageAdapter aParent,
                                                         @SuppressWarnings("hiding") String aPropertyReference, @SuppressWarnings("hiding") int aIndex,
                                                         @SuppressWarnings("hiding") ClipboardQueryResolver aQueryResolver) {
		if(0 == aIndex)
			throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", getReference()));
		return new LegacyPropertyAdapter(aParent, aPropertyReference,aIndex,aQueryResolver);
	}
	
	protected ClipboardPropertyAPI createPropertyAdapter(@SuppressWarnings("hiding") LegacyPageAdapter aParent,
                                                         String aRefRelativeToParent, String aGroupSubscript,
                                                         @SuppressWarnings("hiding") ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapter(aParent, aRefRelativeToParent, aGroupSubscript, aQueryResolver);
	}
	
	protected ClipboardProperty createPropertyAdapter(
                                                      LegacyPageAdapter mParent2, Property propElement,
                                                      String reference, ClipboardQueryResolver mQueryResolver2,
                                                      int aIndex) {
		
		return new LegacyPropertyAdapter(mParent2, propElement,reference,mQueryResolver2,aIndex);
	}
	
	@Override
	public VirtualPageList getVirtualListContainer() {
		return null;
	}

	@Override
	public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
		throw new UnsupportedClipboardOperationException(
				ON_PROPERTY_NAMED + getReference());
	}

	// Reports false for every resolved or absent property; only the fail-safe page can answer
	// otherwise.
	@Override
	public boolean isEncrypted() {
		try {
			Property prop = getOrResolveProperty(ValueType.UNKNOWN);
			if (prop == null) {
				return false;
			} 
				return false;
		} catch (UnsupportedOperationException e) {
			if (mParent.getFailSafePage() != null) {
				return  ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef())).isEncrypted();				
			} else {
				return false;
			}
		}
	}
	
}
