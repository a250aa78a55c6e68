/*
 * Keeps a node's features as two trees, a design-time one from metadata and a runtime one, and
 * answers hasFeature from the OR of both trees' bit masks. Adding, removing or inheriting features
 * builds a new runtime tree step by step and calls initializeFeatures when the mask changes. The
 * constructor turns null trees into shared empty ones and auto-enables MUTATIONKEEPER or
 * ANCESTORLINK. At runtime, DICTIONARY is the only design-time feature that can be added, and only
 * on a non-embedded page with a class name. The code casts this to PropertyInternal, so a concrete
 * subclass must implement that interface.
 */
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.FeatureSupportInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.types.ValueType;

public abstract class AbstractFeatureSupport implements FeatureSupportInternal
{

	private final static String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Null is replaced with a shared empty tree at construction, and only adding DICTIONARY
	 * replaces it afterwards.
	 */
	protected FeatureDataTree mDesignTree;
	/**
	 * Replaced by assignment, never edited in place, by handleFeatures, setRuntimeTree and
	 * inheritFeatures.
	 */
	protected FeatureDataTree mRuntimeTree;
	protected final FeatureFactory mFeatureFactory;
	
	protected final AncestorLinkInfo mAncestorInfo;
	
	public AbstractFeatureSupport(FeatureDataTree aPropertyDefinedFeatures, FeatureDataTree aPropertyRuntimeFeatures, FeatureFactory aFactory, AncestorLinkInfo aInfo, boolean isImmutableProvider) 
	{	
		mFeatureFactory = aFactory ;
		
		this.mDesignTree = avoidNull(aPropertyDefinedFeatures);
		// An immutable provider gets MUTATIONKEEPER; otherwise ANCESTORLINK is added when ancestor
		// info is given.
		this.mRuntimeTree = avoidNullAndAddAutoEnabledFeatures(aPropertyRuntimeFeatures, aInfo, isImmutableProvider);
		
		mAncestorInfo = aInfo;
	}

	public FeatureDataTree getDesignTimeTree()
	{
		return mDesignTree;
	}

	public FeatureDataTree getRuntimeTree()
	{
		return mRuntimeTree;
	}
	
	@Override
	public boolean hasFeature(Feature aFeature)
	{
		// Example: ANCESTORLINK has ordinal 0, so its id is 1, and it is present whenever the
		// combined mask is odd.
		return (this.getFeaturesCombination() & aFeature.featureID()) > 0;
	}
	
	
	@Override
	public PropertyInternal addFeatures(Feature ... aFeatures)
	{
	  // Each feature goes through the tree's getWithFeatureAndData, which also receives this node.
	  return handleFeatures((tree, feature, prop) -> tree.getWithFeatureAndData(feature, prop), aFeatures);
	}
	
	@Override
	public PropertyInternal removeFeatures(Feature ... aFeatures)
	{
	  return handleFeatures((tree, feature, prop) -> tree.getWithoutFeatures(prop, feature), aFeatures);
	}

  private PropertyInternal handleFeatures(Operation operation, Feature... aFeatures)
  {
    int beforeFeatures = this.getFeaturesCombination();
    
    FeatureDataTree rTree = mRuntimeTree;
    
    for(int i =0;i<aFeatures.length;i++)
    {
      // Each step's result feeds the next, and mRuntimeTree stays untouched until all features are
      // applied.
      rTree = operation.apply(rTree, aFeatures[i], (PropertyInternal)this);
    }
    
    if(rTree.getNodeInfo().getFeaturesCombination() != beforeFeatures) 
    {
       this.setRuntimeTree(rTree);
       this.initializeFeatures();
    }
    
    // Returns this node so calls can be chained.
    return (PropertyInternal)this;
  }
	
	@Override
	public int getFeaturesCombination()
	{
		return featureComb(this.mDesignTree) | featureComb(this.mRuntimeTree);
	}
	
	private int featureComb(FeatureDataTree aFeatureDataTree)
	{
		// A missing tree counts as mask 0.
		return aFeatureDataTree == null ? 0 : aFeatureDataTree.getNodeInfo().getFeaturesCombination();
	}
	
	
	public FeatureFactory getFeatureFactory()
	{
		return mFeatureFactory;
	}

	private boolean isFeatureNotPresent(FeatureDataTree aPropertyRuntimeFeatures, Feature aFeature) 
	{
		return (aPropertyRuntimeFeatures.getNodeInfo().getFeaturesCombination() & aFeature.featureID()) != aFeature.featureID();
	}

	private FeatureDataTree avoidNull(FeatureDataTree aPropertyDefinedFeatures) 
	{
		return aPropertyDefinedFeatures == null ? Nulls.gNullFeatureMetadataTree : aPropertyDefinedFeatures;
	}
	
	private FeatureDataTree avoidNullAndAddAutoEnabledFeatures(FeatureDataTree aPropertyRuntimeFeatures, AncestorLinkInfo aInfo, boolean isImmutableProvider) 
	{
		FeatureDataTree tree =  aPropertyRuntimeFeatures == null ? Nulls.nullRuntimeTree() : aPropertyRuntimeFeatures;
		
		// This returns early, so an immutable provider never gets ANCESTORLINK added here, even
		// when ancestor info exists.
		if(isImmutableProvider)
		{
			return tree.addFeatures(Feature.MUTATIONKEEPER);
		}
		
		// The presence check prevents adding ANCESTORLINK twice.
		if(aInfo != null && isFeatureNotPresent(tree, Feature.ANCESTORLINK))
		{
			return tree.addFeatures(Feature.ANCESTORLINK);
		}
		
		return tree;	
	}

   @Override
   public AncestorLinkInfo getAncestorLinkInfo()
   {
      return mAncestorInfo;
   }

   @Override
   public void setRuntimeTree(FeatureDataTree aRuntimeTree)
   {
	  FeatureDataTree existing = mRuntimeTree;

      mRuntimeTree = aRuntimeTree;
      
      // initializeFeatures runs only when the new mask differs from the previous runtime tree's
      // mask.
      if(aRuntimeTree.getNodeInfo().getFeaturesCombination() != existing.getNodeInfo().getFeaturesCombination())
      {
          initializeFeatures();
      }
   }
   
  @Override
	public FeatureSupportInternal addDesignTimeFeature(Feature feature)
	{
    // Every feature counts as runtime except FETCHCHILDMETADATA_INTERNAL and DICTIONARY, so only
    // those two get past this check.
    if(Feature.FeatureCharacteristics.isRuntimeFeature(feature))
    {
		throw new UnsupportedClipboardOperationException("This feature cannot be added using this API. Use addFeature API." + feature);
    }
    
	// A node with ancestor linking that reports itself as embedded cannot take design-time
	// features.
	if(hasFeature(Feature.ANCESTORLINK))
	{
		AncestorLinkFeature f = getFeature(Feature.ANCESTORLINK);
		
		if(f.isEmbedded())
		{
			throw new UnsupportedClipboardOperationException("This feature cannot be added to embedded nodes - " + feature);
		}
	}    
    
    // If the feature is already in either tree, the method returns without any change.
    if(!hasFeature(feature))
    {
      if(feature == Feature.DICTIONARY)
      {
        String className = getClassName();
        
        if(StringUtils.isBlank(className))
        {
        	throw new UnsupportedClipboardOperationException("DICTIONARY feature cannot be added - Class information not present");
        }
        // The whole design tree is replaced by the factory's metadata for the page class, then
        // features are reinitialised.
        mDesignTree = this.mFeatureFactory.getDesignTimeFeatureMetaData(className);
        initializeFeatures();
      }
      else
      {
        // Only DICTIONARY can be added as a design time feature at runtime
        throw new UnsupportedClipboardOperationException("This design time feature is currently can't be added at runtime - " + feature);
      }
    }
    return this;
	}

private String getClassName()
{
    DataProvider provider = ((PropertyInternal)this).getCompositeDataProvider();
    
    // Only page providers give a class name, read from the pxObjClass scalar; any other provider
    // returns null, which makes the DICTIONARY add throw.
    if(provider.type() == ValueType.PAGE)
    {
      return (String) ((PageDataProvider) provider).getScalarValue("pxObjClass");
    }
    return null;
}

/**
 * Step function for handleFeatures: it takes the current runtime tree, one feature and this node,
 * and returns the resulting tree.
 */
interface Operation{
	FeatureDataTree apply(FeatureDataTree tree, Feature f, PropertyInternal thisProp);
}
	@Override
	public boolean inheritFeatures(FeatureSupportInternal source)
	{
		// Only runtime trees are compared; design-time features are never inherited.
		int currentFeatures = featureComb(mRuntimeTree);
		int sourceFeatures = featureComb(source.getRuntimeTree());
		
		// Only proceed if the source has features that are not present here
		if((currentFeatures | sourceFeatures) != currentFeatures)
		{	
			inheritFeatures(sourceFeatures);
			
			// Check if anything was actually inherited, as non-inheritable features are skipped
			if(featureComb(mRuntimeTree) != currentFeatures)
			{
				// Runs once after all inherited features are in place, not once per feature.
				initializeFeatures();
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the inheritable features of the source that are not yet present on this node.
	 * @param aSourceFeatures
	 */
	private void inheritFeatures(int aSourceFeatures)
	{
		// Scans features in ordinal order and skips any already in either tree, missing from the
		// source mask, or non-inheritable (READONLY, LAZY_DICTIONARY, UNSUPPORTED).
		for(Feature f : Feature.values())
		{
			if(!this.hasFeature(f) && (aSourceFeatures & f.featureID()) > 0 && Feature.FeatureCharacteristics.isInheritableFeature(f))
			{
				// Assigns the field directly instead of using setRuntimeTree, so no
				// reinitialisation happens per feature.
				this.mRuntimeTree = this.mRuntimeTree.getWithFeatureAndData(f, (PropertyInternal)this);
			}
		}
	}
}
