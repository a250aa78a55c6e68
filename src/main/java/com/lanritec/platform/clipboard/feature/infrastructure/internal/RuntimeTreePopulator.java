/*
 * Links a property's runtime feature tree into its ancestors' runtime trees and copies features up
 * to the ancestors. populateRuntimeTree is the entry point. It reuses the property's tree when the
 * parent tree already holds a child under the property's name. Otherwise it gives the property a
 * fresh node and climbs through the AncestorLinkInfo chain: each ancestor whose tree is still
 * empty gets a container and becomes the child for the next level up. The climb stops at the first
 * ancestor that already has children. For ADD operations on features flagged for the parent, it
 * then sets the feature on every ancestor node. Children of list trees are named by decimal
 * indexes, which are parsed with Integer.parseInt, and gaps in a list are padded with nulls.
 */
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.List;

/**
 * Has no instance fields; all the state it changes lives in the runtime trees held by the
 * properties passed in.
 */
public class RuntimeTreePopulator
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	public RuntimeTreePopulator()
	{}
	
	/**
	 * Uses ADD with Feature.UNSUPPORTED, so propagation runs only if
	 * shouldFeatureBeTransmittedToParent accepts that feature.
	 */
	public FeatureDataTree populateRuntimeTree(PropertyInternal aProperty)
	{	
		return populateRuntimeTree(aProperty, RuntimeTreeImpl.ADD_FEATURE, Feature.UNSUPPORTED);
	}

	public FeatureDataTree populateRuntimeTree(PropertyInternal aProperty, RuntimeTreeImpl.Operation aFeatureAction, Feature aFeature)
	{	
		// A property with no ancestor link, or whose parent is null or a PageDirectory, keeps its
		// tree unchanged.
		if ((aProperty.hasFeature(Feature.ANCESTORLINK) == false) || (isTopLevel(aProperty)))
			return aProperty.getRuntimeTree();

		FeatureDataTree returnTree = isThisPropertyInParentRuntimeTree(aProperty) ? aProperty.getRuntimeTree() : getOrCreateRuntimeTree(aProperty, aFeatureAction, aFeature);

		// Runs after linking, so addFeature writes feature data onto whatever trees the ancestors
		// now hold.
		if (featurePropagationIsRequired(aFeatureAction, aFeature) && hasValidParent(aProperty.getAncestorLinkInfo()))
			addFeatureToExistingParentNodes((PropertyInternal) aProperty.getAncestorLinkInfo().getParent(), aFeature);

		return returnTree;
	}

	private boolean featurePropagationIsRequired(RuntimeTreeImpl.Operation aFeatureAction, Feature aFeature)
	{
		// Features that are added and marked for transmission to the parent are propagated to all ancestors.
		return ((aFeatureAction.getType() == RuntimeTreeImpl.FeatureOperationType.ADD) && Feature.FeatureCharacteristics.shouldFeatureBeTransmittedToParent(aFeature));
	}
	
	/**
	 * For a page parent, looks up the link name as a key. For a list parent, parses the name as an
	 * index and needs the slot to be in range and non-null; e.g. size 3 and name "5" gives false.
	 * Returns false when there is no parent tree or no link.
	 */
	private boolean isThisPropertyInParentRuntimeTree(PropertyInternal childProp)
	{
		RuntimeTreeImpl parentTree = (RuntimeTreeImpl) parentRuntimeTree(childProp);
		AncestorLinkInfo ancestorInfo = childProp.getAncestorLinkInfo();
		if (parentTree != null && ancestorInfo != null)
		{
			if (parentTree.getRuntimeTreePage() != null)
				return parentTree.getRuntimeTreePage().containsKey(ancestorInfo.getName());
			else if (parentTree.getRuntimeTreeList() != null)
			{
				int idx = Integer.parseInt(ancestorInfo.getName());
				if (parentTree.getRuntimeTreeList().size() > idx)
					return parentTree.getRuntimeTreeList().get(idx) != null;
			}
		}
		return false;
	}
	
	private FeatureDataTree parentRuntimeTree(PropertyInternal aProperty)
	{
		FeatureDataTree returnTree = null;
		AncestorLinkInfo ancestorInfo = aProperty.getAncestorLinkInfo();
		if (hasValidParent(ancestorInfo))
			returnTree = ((PropertyInternal) ancestorInfo.getParent()).getRuntimeTree();
		return returnTree;
	}
	
	/**
	 * A tree with neither a page map nor a list has no children yet.
	 */
	private boolean isEmptyChildTree(PropertyInternal aParentProp)
	{
		RuntimeTreeImpl tree = (RuntimeTreeImpl)aParentProp.getRuntimeTree();
		return (tree.getRuntimeTreeList() == null && tree.getRuntimeTreePage() == null);
	}
	
	/**
	 * The property always gets a new RuntimeTreeImpl built from its old node info. Each empty
	 * ancestor receives the current child under the link name and then becomes the child inserted
	 * one level higher. At the first ancestor that already has children, the chain is attached and
	 * the climb stops, so nodes above it are untouched. Returns the property's new tree.
	 */
	private FeatureDataTree getOrCreateRuntimeTree(PropertyInternal featureInfo, RuntimeTreeImpl.Operation aFeatureAction, Feature aFeature)
	{
		AncestorLinkInfo info = featureInfo.getAncestorLinkInfo();		
		RuntimeTreeImpl newChild = new RuntimeTreeImpl(featureInfo.getRuntimeTree().getNodeInfo());
		featureInfo.setRuntimeTree(newChild);		
		
		PropertyInternal parent;
		while (hasValidParent(info))
		{			
			parent = (PropertyInternal)info.getParent();			
			if(isEmptyChildTree(parent))
			{
				getOrCreateRuntimeTreeNodeOf(parent);	
				updateTargetTreeAndReturnExistingNodeIfAny ((RuntimeTreeImpl) parent.getRuntimeTree(), info.getName(), newChild);
				newChild = (RuntimeTreeImpl)parent.getRuntimeTree();
			}
			else
			{				
				updateTargetTreeAndReturnExistingNodeIfAny ((RuntimeTreeImpl)parent.getRuntimeTree(), info.getName(), newChild);
				break;
			}	
		
			// The climb ends when the link is null, its parent is null, or the parent is not a
			// Property.
			info = parent.getAncestorLinkInfo();
		}
		return featureInfo.getRuntimeTree();
	}	
	
	/**
	 * Sets the feature on the given parent and then on each ancestor reachable through valid
	 * Property links.
	 */
	private void addFeatureToExistingParentNodes(PropertyInternal parent, Feature feature)
	{
		addFeature(parent, feature);

		AncestorLinkInfo info = parent.getAncestorLinkInfo();
		while (hasValidParent(info))
		{
			parent = (PropertyInternal)info.getParent();
			addFeature(parent, feature);
			info = parent.getAncestorLinkInfo();
		}
	}
	
	private void addFeature(PropertyInternal parent, Feature feature)
	{
		RuntimeTreeImpl parentTree = (RuntimeTreeImpl) parent.getRuntimeTree();
		// Replaces the node's feature data with getWithFeature applied to its node info, then
		// calls initializeFeatures on the property.
		parentTree.mFeatureData = parentTree.getNodeInfo().getWithFeature(feature);
		parent.initializeFeatures();
	}
	
	private void getOrCreateRuntimeTreeNodeOf(PropertyInternal aParentProp)
	{
		// A shared tree is not modified; a new node with the same node info is made instead and
		// installed on the property.
		RuntimeTreeImpl rt = ((RuntimeTreeImpl)aParentProp.getRuntimeTree()).isNotShared()?(RuntimeTreeImpl)aParentProp.getRuntimeTree():new RuntimeTreeImpl(aParentProp.getRuntimeTree().getNodeInfo());
		ensureRuntimeTreeNodeIsNotEmpty(aParentProp, rt);
		aParentProp.setRuntimeTree(rt);
	}
	
	private void ensureRuntimeTreeNodeIsNotEmpty(PropertyInternal aParentProp, RuntimeTreeImpl rt)
	{
		// Pages get a page map; every other type gets a list.
		if(aParentProp.type()==ValueType.PAGE)
			rt.ensureTreePageNotEmpty(aParentProp.type());
		else
			rt.ensureTreeListNotEmpty(aParentProp.type());	
	}
	
	/**
	 * Puts newChildTree under childName. If a non-shared node already sits there, newChildTree is
	 * merged into that node instead of replacing it. Returns the displaced node or the merge
	 * result. A target with no container returns newChildTree.
	 */
	private RuntimeTreeImpl updateTargetTreeAndReturnExistingNodeIfAny (RuntimeTreeImpl targetTree, String childName, RuntimeTreeImpl newChildTree)
	{
		if (targetTree.getRuntimeTreePage() != null)
		{
			String name = childName;
			if (targetTree.getRuntimeTreePage().containsKey(name) && ((RuntimeTreeImpl)targetTree.getRuntimeTreePage().get(name)).isNotShared())	
			{
				return updateTargetTreeAndReturnExistingNodeIfAny ((RuntimeTreeImpl)targetTree.getRuntimeTreePage().get(name), newChildTree);
			}
			else
			{
				// put returns the previous mapping, or null when the key was new.
				return (RuntimeTreeImpl)targetTree.getRuntimeTreePage().put(name, newChildTree);
			}			
		}
		else if (targetTree.getRuntimeTreeList() != null)
		{
			int idx = Integer.parseInt(childName);
			// An index past the end, a null slot or a shared node is filled directly; the list is padded with
			// nulls first, e.g. size 2 and idx 4 gives slots 2 and 3 as null.
			if (targetTree.getRuntimeTreeList().size() - 1 < idx || targetTree.getRuntimeTreeList().get(idx) ==  null
					|| !((RuntimeTreeImpl)targetTree.getRuntimeTreeList().get(idx)).isNotShared())	
			{
				// Padding keeps set within bounds for an index past the end.
				ensureSize(targetTree, idx);
				return (RuntimeTreeImpl)targetTree.getRuntimeTreeList().set(idx, newChildTree);							
			}
			else            
			{
				return updateTargetTreeAndReturnExistingNodeIfAny ((RuntimeTreeImpl)targetTree.getRuntimeTreeList().get(idx), newChildTree);
			}		
		}		
		return newChildTree;
	}

	/**
	 * Creates the list if missing and grows it with nulls to at least aIdx + 1 entries; e.g. size
	 * 0 and aIdx 1 appends two nulls.
	 */
	public void ensureSize(RuntimeTreeImpl aParentNode, int aIdx)
	{
		aParentNode.ensureTreeListNotEmpty(aParentNode.type());
		if(aParentNode.getRuntimeTreeList() != null && (aParentNode.getRuntimeTreeList().size() <= aIdx))
		{
			for(int i = aParentNode.getRuntimeTreeList().size(); i <= aIdx; i++)
			{
				aParentNode.getRuntimeTreeList().add(null);
			}
		}
	}
	
	/**
	 * Overwrites any element already at aIndex after padding.
	 */
	public void setTree(int aIndex, RuntimeTreeImpl parentTree, FeatureDataTree elementTree)
	{
		ensureSize(parentTree, aIndex);
		parentTree.getRuntimeTreeList().set(aIndex, elementTree);		
	}
	
	/**
	 * Merges source into target level by level. A child that exists on both sides is merged
	 * recursively; a child missing on the target side is copied in from source at that level.
	 * Returns the result of the last child handled, or target when source holds a plain value with
	 * no container.
	 */
	private RuntimeTreeImpl updateTargetTreeAndReturnExistingNodeIfAny(RuntimeTreeImpl target, RuntimeTreeImpl source)
	{		
		RuntimeTreeImpl returnResult = null;	
		RuntimeTreeImpl currTarget = target;		
		if (source.getRuntimeTreePage() != null)
		{	
			for (String key:source.getRuntimeTreePage().keySet())
			{
				RuntimeTreeImpl prevtarget = currTarget;
				if (currTarget != null)
				{
					// Creates the target's map when it is missing, using the source's type.
					currTarget.ensureTreePageNotEmpty(source.type());
					currTarget = (RuntimeTreeImpl)currTarget.getRuntimeTreePage().get(key);
				}
				
				if (currTarget != null)
				{					
					RuntimeTreeImpl	srcTree = (RuntimeTreeImpl)source.getRuntimeTreePage().get(key);						
					returnResult = updateTargetTreeAndReturnExistingNodeIfAny(currTarget, srcTree);
				}
				else if (prevtarget != null)
				{					
					returnResult = (RuntimeTreeImpl)prevtarget.getRuntimeTreePage().put(key, source.getRuntimeTreePage().get(key));	// null for now
				}				
			}
		}
		else if (source.getRuntimeTreeList() != null)
		{	
			for (int idx = 0; idx < source.getRuntimeTreeList().size(); idx++)
			{
				// Null source slots are skipped, leaving the matching target slots as they are.
				if (source.getRuntimeTreeList().get(idx) != null)
				{
					RuntimeTreeImpl prevtarget = currTarget;
					if (currTarget != null)
					{							
						currTarget.ensureTreeListNotEmpty(source.type());
						// Padding makes get(idx) return null instead of throwing, which leads to
						// the copy branch.
						ensureSize(currTarget, idx);
						currTarget = (RuntimeTreeImpl)currTarget.getRuntimeTreeList().get(idx);																	
					}					
					
					if (currTarget != null)
					{
						returnResult = updateTargetTreeAndReturnExistingNodeIfAny(currTarget, (RuntimeTreeImpl)source.getRuntimeTreeList().get(idx));
					}
					else if (prevtarget != null)
					{
						returnResult = (RuntimeTreeImpl)prevtarget.getRuntimeTreeList().set(idx, source.getRuntimeTreeList().get(idx)); // null for now
					}					
				}
			}
		}
		else
		{
			// just return current in case of plain value
			returnResult = currTarget;	
		}
		return returnResult;
	}
	
	/**
	 * Only a non-null parent that is a Property counts, so every upward walk stops at a
	 * PageDirectory or any other parent type.
	 */
	private boolean hasValidParent(AncestorLinkInfo ancestorF)
	{
		return ((ancestorF != null) && (ancestorF.getParent() != null) && ancestorF.getParent() instanceof Property);
	}
	
	/**
	 * A property with no ancestor link is not counted as top-level.
	 */
	private boolean isTopLevel(PropertyInternal aProp)
	{
		AncestorLinkInfo aAncestorInfo = aProp.getAncestorLinkInfo();		
		if(aAncestorInfo != null)
		{
			if(aAncestorInfo.getParent() == null || aAncestorInfo.getParent() instanceof PageDirectory)
				return true;			
		}	
		return false;
	}
	
	/**
	 * An index at or past the end pads the list with nulls to aIndex + 1 entries. An index inside
	 * the list inserts a null and shifts later elements right; e.g. [a,b,c] at index 1 becomes
	 * [a,null,b,c]. Nothing happens when there is no list.
	 */
	public void insertEmptyListNode(FeatureDataTree aListRuntimeFeatureTree, int aIndex)
	{		
		RuntimeTreeImpl tree = (RuntimeTreeImpl)aListRuntimeFeatureTree;	
		List<FeatureDataTree> list = tree.getRuntimeTreeList(); 
		if (list != null && list.size() >= 0)		
		{
			if (list.size() <= aIndex)		
				for (int i = list.size(); i <= aIndex; i++)		
					list.add(null);
			else
				list.add(aIndex, null);
		}			
	}
	
	/**
	 * A missing or empty list is left alone; on a non-empty list, an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public void deleteListElementIndex(FeatureDataTree aListRuntimeFeatureTree, int aIndex)
	{
		RuntimeTreeImpl tree = (RuntimeTreeImpl)aListRuntimeFeatureTree;		
		if(tree.getRuntimeTreeList() != null && !tree.getRuntimeTreeList().isEmpty())
			tree.getRuntimeTreeList().remove(aIndex);
	}	
}
