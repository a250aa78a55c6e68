package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.util.Arrays;

/**
 * ClipboardPageAPI Adapter class for dataObj containing the minimal collection of features i.e. {@link Feature#READONLY}, {@link Feature#ERROR_REPORTING} and {@link Feature#FETCHCHILDMETADATA_INTERNAL}. Will operate (return failures/no-ops) for any feature that is either unavailable or not completely implemented. 
 * 
 *
 */
public class LegacyPageAdapterMinFeature extends LegacyPageAdapter {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(LegacyPageAdapterMinFeature.class);
	private static final String NOT_SUPPORTED_COMPLEX = "Complex reference %s is not supported on this high performance read-only data page";
	
	//The collection of supported features for this datapage implementation.
	private static final Feature[] COMPATIBLE_FEATURES = new Feature[] {Feature.READONLY, Feature.ERROR_REPORTING, Feature.FETCHCHILDMETADATA_INTERNAL };
	/**
	 * OR of the IDs of all compatible features, used as a bit mask; it is 0 only if the array is
	 * empty.
	 */
	private static final int COMPATIBLE_FEATURES_COMBINED = Arrays.stream(COMPATIBLE_FEATURES).map(Feature::featureID).reduce((a,b)->(a | b)).orElse(0);

	LegacyPageAdapterMinFeature(Page aPage, PageFactory aPageFactory, ClipboardQueryResolver aQueryResolver) {
		super(aPage, aPageFactory, aQueryResolver);
	
	}
	
	  public static boolean useMiniFeaturePageAdapter(final Feature... features) {
    	// No runtime features at all means nothing is incompatible.
    	if (0 == features.length)	//If there are no new features
    		return true;
    	
    	int featureCombination = 0;
    	for(Feature feature: features) { featureCombination |= feature.featureID(); }
    	
    	return (useMiniFeaturePageAdapter(featureCombination));
    }
    
    public static boolean useMiniFeaturePageAdapter(final int featureCombination) {
    	if (featureCombination == 0)					//no new features
    		return true;
    	// OR then XOR leaves just the requested bits outside the compatible mask; e.g. mask 0b0111
    	// and request 0b1010 give 0b1000, so the minimal adapter is refused.
    	int incompatibleFeaturesId = ((COMPATIBLE_FEATURES_COMBINED | featureCombination) ^ (COMPATIBLE_FEATURES_COMBINED));
    	//If the filter below results in 0, there are no incompatible features
    	return ((0 == incompatibleFeaturesId) ? true : false);
    }
	
    
	/**
	 * Get a field in the page's feature context enclosing this property as a property
	 * 
	 * @param aIsAtomic if set, then the interface is only being asked to get an atomic name. An atomic name is 
	 * a single element - eg simple name "Foo" or an indexed name "Foo(2)"
	 * @param aReference The name of the field to fetch
	 * @param aAvoidAutoChain TO be implemented, value currently unused
	 * @param aAvoidJavaPropLookup TO be implemented, value currently unused
	 * @param aIfPresent if set, null is returned when the property is not present
	 */
	@Override
	protected ClipboardProperty getProperty(boolean aIsAtomic, String aReference, 
			boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup, boolean aIfPresent){
		LegacyPropertyAdapter cbProperty = createPropertyAdapter(this, aReference, mQueryResolver);
		// An empty reference always gives null; a missing property gives null only when aIfPresent
		// is set.
		if( (aReference.isEmpty()) || ((aIfPresent) && (cbProperty.isNotPresent()))  ) {
			return null;
		} else{
			return cbProperty;
		}			
	}

	/**
	 * Get the value of the indicated field as a Pega style string. A missing value gives null if aIfPresent is set, otherwise the empty string
	 * @param aReference the name of the value to fetch
	 * @param aIfPresent if set, null is returned for a missing value
	 */
	@Override
	protected String getString(boolean aIsSimpleReference, String aReference, 
			boolean aAvoidAutoChain, PropertyReference.I aRef, boolean aIfPresent){
    //should we support full references/groups? 			
	  Object value = mPage.getDataProvider().getScalarValue(aReference);
      if(value == null ) {
        // A null lookup for a dotted, indexed or dollar reference may simply mean it was not
        // resolved, so it is rejected rather than treated as missing.
        if (!isAtomicName(aReference)) {
          throw new UnsupportedClipboardOperationException(String.format(NOT_SUPPORTED_COMPLEX, aReference));
        }
      }
	  // For example, a missing atomic value gives null with aIfPresent, otherwise "".
	  String pegaVal = (value == null ? (aIfPresent ? null : "") : TypeUtils.anyToPega('?', value));
	  return pegaVal;
			}
  
    @Override
    public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, char aType, boolean aCreateLeafProperty)
    {
      ScalarDataProvider prov = mPage.getDataProvider().getScalar(aReference);
      Object value = prov != null ? prov.getValue() : null;
      if(value == null) {
        if(!isAtomicName(aReference)) {
          throw new UnsupportedClipboardOperationException(String.format(NOT_SUPPORTED_COMPLEX, aReference));
        }
      }
      if (value != null) {
        Object typeSpecificValue = TypeUtils.getTypeSpecificValueForGet(aType, value, '?');   
        // The converted value is written back so later reads skip the conversion; this is done
        // only when conversion yielded a different object.
        if (typeSpecificValue != value) {                
          prov.setValue(typeSpecificValue);
        }
        value = typeSpecificValue;
      }
      return value;
    }

    private boolean isAtomicName(String aName)
    {
      // Atomic means no '.', '(' or '$'; e.g. "Foo" counts as atomic, while "A.B" and "Foo(2)" do
      // not.
      return aName.indexOf('.') == -1 && aName.indexOf('(') == -1 && aName.indexOf('$') == -1;
    }

    
@Override
	protected ClipboardPageAPI createPageAdapter(Page aPage) {
		return new LegacyPageAdapterMinFeature(aPage, getPageFactory(), mQueryResolver);
	}

	@Override
	protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapterMinFeature(aParent, aResolvedProp, aQueryResolver);
	}

	@Override
	protected LegacyPropertyAdapter createPropertyAdapter(LegacyPageAdapter aParent, String aRelativeReference, ClipboardQueryResolver aQueryResolver) {
		return new LegacyPropertyAdapterMinFeature(aParent, aRelativeReference, aQueryResolver);
	}

	@Override
	protected boolean fastCopied(PageInternal sourcePage) {
		// The minimal adapter never takes the fast-copy path, so callers fall back to a normal
		// copy.
		return false;
	}

	
}
