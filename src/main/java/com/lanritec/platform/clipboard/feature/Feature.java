package com.lanritec.platform.clipboard.feature;

/**
 * Features that can be enabled on clipboard nodes.
 */
public enum Feature
{
	/**
	 * Lets a node reach its parent, its top level page and its reference. Ordinal 0 gives
	 * featureID 1.
	 */
	ANCESTORLINK,
	
	/**
	 * This feature enables the node property to keep a reference of all the nodes that it changed. Behaviour is nearly similar to {@link #CHANGETRACKER}.
	 * Difference being MutationKeeper restricts its self to a particular node where as changetracker tracks all mutations in the subtree.
	 */
	MUTATIONKEEPER,
	
	/**
	 * This feature is useful to record all the changes in the subtree on this particular node property.
	 */
	CHANGETRACKER,
	
	/**
	 * This feature enables the node to load child pages automatically in the pagelist if metadata is present for this node property.
	 */
	AUTOCHAIN,

	/**
	 * This feature enables the node to record all the property references it reads. Reference are from this property i.e. to access it from top level page each
	 * reference should be prefixed with the relative reference of this property to reach the top level page.
	 */
	READ_TRACKER, 
	
	/**
	 * This feature enables the node to throw error on every set operation.
	 */
	THROW_ERRORS,
	
	/**
	 * This feature enable the node to query it's metadata, i.e. attributes, facets, shapes i.e., metadata that defined these node property.
	 */
	DICTIONARY, 
	
	/**
	 * To delay retrieve a data blob only when required.
	 */
	LAZY_DICTIONARY,

	/**
	 * This feature enables the node to mark all the sub tree nodes on this node immutable.
	 */
	READONLY, 
	
	/**
	 * This feature enables the node to track messages that were added or removed to/from this leaf page.
	 */
	MESSAGES, 

	/**
	 * This feature enables the node to validate a page before putting that page into database.
	 */
	ERROR_REPORTING,
	
	/**
	 * This feature enables the node to dynamically switch features on nodes.
	 */
	DYNAMIC_FEATURE_ENABLER,

	
	/**
	 * This feature is only to be used by the clipboard page.
	 */
	FETCHCHILDMETADATA_INTERNAL,

	/**
	 * Indicates a usage that the clipboard implementation does not support.
	 */
	UNSUPPORTED,

	/**
	 * Lets a node walk its page tree (added last, so the ids of the constants above stay the same).
	 */
	TREETRAVERSAL;

	
	/**
	 * Each constant owns one bit, 1 shifted left by its ordinal, so features combine into one int
	 * mask. For example CHANGETRACKER has ordinal 2, giving 4. An int holds at most 32 constants,
	 * so adding past that would make ids collide or go negative.
	 */
	public int featureID()
	{
		return 1 << this.ordinal();
	}

	/**
	 * Groups features into sets by bit mask. A test of the form (id & mask) != id is true when the
	 * feature's bit is not in the mask.
	 */
	public static class FeatureCharacteristics
	{
		/**
		 * READONLY, LAZY_DICTIONARY and UNSUPPORTED are never copied onto a node through
		 * inheritFeatures.
		 */
		private static int NON_INHERITABLE_FEATURES = Feature.READONLY.featureID() 
													  | Feature.LAZY_DICTIONARY.featureID()
													  | Feature.UNSUPPORTED.featureID();
		
		/**
		 * These belong to the design time tree and are the only ones addDesignTimeFeature accepts.
		 */
		private static int NON_RUNTIME_FEATURES = Feature.FETCHCHILDMETADATA_INTERNAL.featureID() | Feature.DICTIONARY.featureID();
		private static int FEATURES_NOT_TRANSMITTED_TO_PARENT = Feature.READONLY.featureID() | Feature.READ_TRACKER.featureID() | Feature.UNSUPPORTED.featureID() | Feature.MUTATIONKEEPER.featureID();
		/**
		 * Unlike the sets above, this is a membership test, so only MESSAGES and CHANGETRACKER
		 * report true.
		 */
		private static int FEATURES_DYANMIC = Feature.MESSAGES.featureID() | Feature.CHANGETRACKER.featureID();
		
		public static boolean isInheritableFeature(Feature f)
		{
			return (f.featureID() & NON_INHERITABLE_FEATURES) != f.featureID();
		}
		
		public static boolean isRuntimeFeature(Feature f)
		{
			return (f.featureID() & NON_RUNTIME_FEATURES) != f.featureID();
		}
		
		public static boolean shouldFeatureBeTransmittedToParent(Feature f)
		{
			return (f.featureID() & FEATURES_NOT_TRANSMITTED_TO_PARENT) != f.featureID();
		}
		
		public static boolean isDynamicFeature(Feature f)
		{
			return (f.featureID() & FEATURES_DYANMIC) == f.featureID();
		}
	}
	



}
