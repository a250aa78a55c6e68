package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

/**
 * ClipboardProperty Adapter class for dataObj containing the minimal collection of features i.e. READONLY, ERROR_REPORTING and FETCHCHILDMETADATA_INTERNAL. Will operate (return failures/no-ops) for any feature that is either unavailable or not completely implemented. 
 * 
 *
 */
public class LegacyPropertyAdapterMinFeature  extends LegacyPropertyAdapter {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	LegacyPropertyAdapterMinFeature(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver){
		super(aParent, aResolvedProp, aQueryResolver);
	}

	LegacyPropertyAdapterMinFeature(LegacyPageAdapter aParent, String aRelativeReference, ClipboardQueryResolver aQueryResolver){
		super(aParent, aRelativeReference, aQueryResolver);
	}
	
	LegacyPropertyAdapterMinFeature(LegacyPageAdapter aParent, String aPropertyReference, int aIndex, ClipboardQueryResolver aQueryResolver){
		super(aParent, aPropertyReference, aIndex, aQueryResolver);
	}
	
	LegacyPropertyAdapterMinFeature(LegacyPageAdapter aParent, Property aResolvedProp, String aPropertyReference, ClipboardQueryResolver aQueryResolver, int aIndex){
		super(aParent, aResolvedProp, aPropertyReference, aQueryResolver,  aIndex);
	}
	
	LegacyPropertyAdapterMinFeature(LegacyPageAdapter aParent, String aRefRelativeToParent, String aGroupSubscript, ClipboardQueryResolver aQueryResolver) {
		super(aParent, aRefRelativeToParent, aGroupSubscript, aQueryResolver);
	}

  /**
   * Skipping validation allows lookups on references that the full adapter would check first.
   */
  @Override
  protected void validateReference()
  {
    //No validation here especially for atomic references. Will validate if the implementation needs it..
  }

  /**
  * Get the value of the property as a string. A missing value gives the empty string.
  */
  @Override
  public String getStringValue(){
		Object value = null;
		// The sources are tried in order: resolved property, list element, plain reference, group
		// element; each one that is missing yields "".
		if (mResolvedProperty != null) {
			ScalarDataProvider prov = (ScalarDataProvider) mResolvedProperty.getDataProvider();
			if (prov != null) 
			  {
			    value = prov.getValue();
			  }
			
		}
		else if (mListSubscript >= 0) {
		  ListDataProvider<ScalarDataProvider<Object>> p = parent().getDataProvider().getScalarList(mPropertyReference);
		  if (p != null) {
		    ScalarDataProvider val = p.get(mListSubscript);
		    if(val != null) {
		      value = val.getValue();
		    }
		  }
		}
		else if(StringUtils.isBlank(mGroupSubscript)) {
			// This path returns the parent's string directly, so a missing value follows the
			// parent's rule, not the "" fallback below.
			return mParent.getString(mPropertyReference);
		}
		else {
			PageDataProvider p = parent().getDataProvider().getPage(mPropertyReference);
			if (p != null) {
				ScalarDataProvider val = p.getScalar(mGroupSubscript);
				if(val != null) {
					value = val.getValue();
				}
			}
		}
		// Values are converted with type code 'T', whereas the page adapter's getString uses '?'.
		return (value == null ? "" : TypeUtils.anyToPega('T',  value));
	}

	
	/**
	* Get the page value of the property. Falls back to the fail-safe page of the parent when the operation is unsupported.
	*/	
	@Override
	public ClipboardPage getPageValue(){
		try {
		  Page val = (Page)(getOrResolveProperty(ValueType.PAGE)); //can throw error if it is invalid and no dictionary
  		  // A missing page is not an error; an empty page is built at this reference using the
  		  // parent's design-time and runtime metadata, so its ancestor link points at the parent.
  		  if(val == null) {
  		    PageDataProvider dProvider = Values.acquireDefaultPageDataProvider();
  		    val = new PageImpl(dProvider, parent().getDesignTimeTree().getChildNodeInfo(mPropertyReference), parent().getRuntimeTree().getChildNodeInfo(mPropertyReference), parent().getFeatureFactory(), new AncestorLinkInfo(mPropertyReference, parent()));
  		  }
  		  return createPageAdapter(val);
		}catch(UnsupportedOperationException e) {
		  if(this.mParent.getFailSafePage() != null) {
		    return this.mParent.getFailSafePage().getProperty(this.getRef()).getPageValue();
		  } else {
		    throw e;
		  }
		}
	}	

	
	/**
	 * Set the name of the property. This is allowed to an existing property.
	 * @param aName name to change it to...
	 * @param aAllowNullName TBD. Value is currently ignored
	 * @param aFromStorageForm TBD. Value is currently ignored
	 * @param aSkipValidIdentiferCheck TBD. Value is currently ignored
	 */	
	@Override
	public boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm,
			boolean aSkipValidIdentiferCheck)
	{
		// Only the stored reference changes; nothing in the underlying data is renamed, and the
		// call always reports success.
		mPropertyReference = aName;
		return true;
	}	
  
  @Override
  protected ClipboardPageAPI createPageAdapter(Page aPage) {
        // Child adapters are created as minimal-feature types too, so the whole tree stays on the
        // minimal path.
        return new LegacyPageAdapterMinFeature(aPage, getPageFactory(), mQueryResolver);
    }

  @Override
	protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapterMinFeature(aParent, aResolvedProp, aQueryResolver);
	}

	@Override
	protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, String aPropertyReference, int aIndex,
			ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapterMinFeature(aParent, aPropertyReference, aIndex, aQueryResolver);
	}

	@Override
	protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, String aGroupSubscript, 
			ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapterMinFeature(aParent, aRefRelativeToParent, aGroupSubscript, aQueryResolver);
	}
	
	@Override
	protected ClipboardProperty createPropertyAdapter(LegacyPageAdapter aParent, Property propElement, String reference, ClipboardQueryResolver aQueryResolver, int aIndex) {
		return new LegacyPropertyAdapterMinFeature(aParent, propElement, reference, aQueryResolver, aIndex);
	}

  
}
