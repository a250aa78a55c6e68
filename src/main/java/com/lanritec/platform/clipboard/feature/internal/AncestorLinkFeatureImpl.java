/*
 * Implements the ancestor-link feature on top of an AncestorLinkInfo chain, in which each parent
 * that is a Property supplies the next link up. The chain is pushed onto a stack so that names pop
 * out root-first. They are then rendered either as a reference such as Order.Items(3).Price or as
 * an entry handle such as $POrder$pItems$l3$pPrice. List indexes are stored zero-based and shown
 * one-based. The class also finds the outermost page ancestor, optionally stopping below a page
 * whose pxObjClass starts with a given prefix.
 */
package com.lanritec.platform.clipboard.feature.internal;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.UsesDataProvider;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayDeque;
import java.util.Deque;

public class AncestorLinkFeatureImpl implements AncestorLinkFeatureInternal
{
	/**
	 * mLinkInfo may be null, which means there is no parent. mPage is the fallback for
	 * getTopLevelPage and the base for relative references.
	 */
	AncestorLinkInfo mLinkInfo;
	PageInternal	mPage;

	public AncestorLinkFeatureImpl(AncestorLinkInfo aLinkInfo, PageInternal aCurrentPage)
	{
		super();
		mLinkInfo = aLinkInfo;
		mPage=aCurrentPage;
	}
	
	@Override
	public Object getParent()
	{
		return mLinkInfo==null?null:mLinkInfo.getParent();
	}
	
	@Override
	public PropertyInternal getParentProperty()
	{
		return (mLinkInfo==null?null:(mLinkInfo.getParent() instanceof PageDirectory)?null:(PropertyInternal)mLinkInfo.getParent());
	}
	
	@Override
	public String getName()
	{
		return mLinkInfo==null?null:mLinkInfo.getName();
	}
	
	@Override
	public String getReference()
	{
		if (mLinkInfo==null)
		{
			return "";
		}
		
		Deque<AncestorLinkInfo> stack=pushAncestorLinkToStack(null);
		return namesStackToString(stack);
	}

	@Override
	public String getReference(Page aRelativeTo)
	{
		// A reference relative to the current page's own data provider is empty.
		DataProvider relative = aRelativeTo != null ? ((UsesDataProvider)aRelativeTo).getDataProvider() : null;
		if ((mLinkInfo==null) || (isDataProviderEqual(relative, mPage)))
		{
			return "";
		}
		
		Deque<AncestorLinkInfo> stack=pushAncestorLinkToStack(relative);
		// The outermost link collected, since it was pushed last.
		AncestorLinkInfo info = stack.peek();
		String ref = namesStackToString(stack);

		// When that link's parent uses the relative provider, "." and ref are joined by
		// StringUtils.concat.
		return (isDataProviderEqual(relative, getParentProperty(info)) ? StringUtils.concat(0, ".", ref) : ref);
	}

	private boolean isDataProviderEqual(DataProvider relative, Property aProp)
	{
		// Compares data providers by identity.
		return (relative != null && aProp != null &&  relative == ((UsesDataProvider)aProp).getDataProvider());
	}
	private PropertyInternal getParentProperty(AncestorLinkInfo ancestorLinkInfo)
	{
		Object parent = (ancestorLinkInfo != null ? ancestorLinkInfo.getParent() : null);
		if (parent != null && parent instanceof Property)
		{
			return (PropertyInternal)parent;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Stops at a blank name, at a parent that is not a Property, or after reaching a parent whose
	 * provider is aRelativeTo. In relative mode, a link whose parent is not a Property is not
	 * pushed.
	 */
	private Deque<AncestorLinkInfo> pushAncestorLinkToStack(DataProvider aRelativeTo)
	{
		Deque<AncestorLinkInfo> stack=new ArrayDeque<AncestorLinkInfo>();
		AncestorLinkInfo link = mLinkInfo;
		while(link!=null && !StringUtils.isBlank(link.getName()))
		{
			PropertyInternal parentProp = getParentProperty(link);
			if (aRelativeTo == null || parentProp!=null)
				stack.push(link);
			if (parentProp==null)
				break;
			
			link = parentProp.getAncestorLinkInfo();
			if (aRelativeTo != null && parentProp.getDataProvider()==aRelativeTo)
				break;
		}

		return stack;
	}
	
	private String namesStackToString(Deque<AncestorLinkInfo> stack)
	{
		String reference = "";
		StringBuilder buff = null;
		try
		{
			// The buffer comes from the factory and is exchanged for the result in finally; any
			// exception still propagates.
			buff = StringBuilderFactory.acquire();
			boolean isListElement = false;
			boolean isGroupElement = false;
			int idx = 0;
			while(stack.peek()!=null)
			{
				AncestorLinkInfo linkInfo = stack.pop();
				if (idx == 0)
					buff.append(linkInfo.getName());
				else
				{
					isListElement = isList(((Property) linkInfo.getParent()).type());                                                                           //$IGNORE-RFC-METHODSIZE$
					// A parent counts as a group when its design-time dictionary info is in group
					// mode; group names are shown raw in parentheses.
					isGroupElement = isGroup(((PropertyInternal) linkInfo.getParent()).getDesignTimeTree().getNodeInfo());
					if (isListElement)
					{
						buff.append("(").append(Integer.parseInt(linkInfo.getName())+1).append(")");
						isListElement = false;
					}	
					else
					if (isGroupElement)
					{
						buff.append("(").append(linkInfo.getName()).append(")");
						isGroupElement = false;
					}	
					else
						buff.append(".").append(linkInfo.getName());
				}
				++idx;
			}
		}
		finally
		{
			if (buff != null)
			   reference = StringBuilderFactory.exchangeForString(buff);
		}
		
		return reference;
	}

	@Override
	public final String getEntryHandle()
	{
		// A null link gives an empty stack, so the loop is skipped and an empty string is
		// returned. Otherwise at least two links are required.
		StringBuilder result = StringBuilderFactory.acquire(512);		
	    Deque<AncestorLinkInfo> stack = pushAncestorLinkToStack(null);		
		boolean isListElement = false;
		boolean isGroupElement = false;
		int arraySize = stack.size();
		for (int i = 0; i < arraySize; i++)
        {
            AncestorLinkInfo linkInfo = stack.pop();
            String name = linkInfo.getName();
            if (i == 0)
            	validateFirstElement(result, arraySize, name);
            else
            {
            	isListElement = isList(((Property) linkInfo.getParent()).type());
            	isGroupElement = isGroup(((PropertyInternal) linkInfo.getParent()).getDesignTimeTree().getNodeInfo());
				if (isListElement || isGroupElement)
				{                                                     
					String sep = getSeperator(isListElement, isGroupElement);
					processSymbolicReference(name);					
					if (isListElement)
					{
						name = String.valueOf(Integer.parseInt(linkInfo.getName()) + 1);
						isListElement = false;
					}
					result.append(sep).append(name);
					isGroupElement = false;
				}
				else
					result.append("$p").append(name);			

			}			
		}
		return StringBuilderFactory.exchangeForString(result);
	}

	private void validateFirstElement(StringBuilder result, int arraySize, String name)
	{
		// Throws InvalidReferenceException when the page name is empty or when the page name is
		// the only link.
		if (name.length() == 0)
			throw new InvalidReferenceException(toString(), "Entry handle must have a page name specified.");
		else if (arraySize == 1)	// first element alone.
			throw new InvalidReferenceException(toString(), "Entry handle must have more than just a page name specified.");
		if (name.length() > 0)
			result.append("$P").append(name);	
	}

	private String getSeperator(boolean isList, boolean isGroup)
	{
		String sep = "$p";
		sep = isList ? "$l" : sep;
		// If both flags are set, the group separator wins.
		sep = isGroup ? "$g":sep;
		return sep;
	}
	
	private void processSymbolicReference(String name)
	{
	}
	
	private boolean isList(ValueType type)
	{
		return (type == ValueType.PAGELIST || type == ValueType.SCALARLIST);
	}
	@Override
	public PageInternal getTopLevelPage()
	{
		// Climbs while each parent exposes the ancestor-link feature; an
		// UnsupportedFeatureException ends the climb. Returns the last parent reached when it is a
		// PAGE, otherwise mPage.
		AncestorLinkFeature info = this;
		Property parent = info.getParentProperty();
		while (info.getParentProperty() != null)
		{
			try
			{
				parent = info.getParentProperty();
				info = (AncestorLinkFeature)parent.getFeature(Feature.ANCESTORLINK);
			}
			catch(UnsupportedFeatureException e)
			{
				break;
			}
		}
		
		return ((parent != null) && (parent.type() == ValueType.PAGE) ? (PageInternal)parent : mPage);
	}

	@Override
	public PageInternal getTopLevelPage(String aExcludeClass)
	{
		AncestorLinkFeature info = this;
		Property parent = null;
		// A page whose pxObjClass starts with aExcludeClass ends the climb and is not returned. If
		// the direct parent is excluded, parent stays null and mPage is returned.
		while (info.getParentProperty() != null)
		{
			try
			{
				Property currParent = info.getParentProperty();
				info = (AncestorLinkFeature)currParent.getFeature(Feature.ANCESTORLINK);
				if (currParent.type() == ValueType.PAGE)
				{
					String className = (String)((Page)currParent).getScalarValue("pxObjClass");
					if (!StringUtils.isBlank(className) && className.startsWith(aExcludeClass))
					{
						break;
					}
				}
				
				parent = currParent;
			}
			catch(UnsupportedFeatureException e)
			{
				break;
			}
		}

		return ((parent != null) && (parent.type() == ValueType.PAGE) ? (PageInternal)parent : mPage);
	}

	private boolean isGroup(FeatureDataTree.FeatureData aFeatureMetadata)
	{
		boolean considerGroup = false;		
		if(aFeatureMetadata != null)
		{	
			// Dictionary feature data is cast to ImmutablePropertyInfo.
			ImmutablePropertyInfo dict = (ImmutablePropertyInfo)aFeatureMetadata.getFeatureData(Feature.DICTIONARY);				
			if(dict != null && dict.isModeGroup())	
				considerGroup = true;
		}
		return considerGroup;
	}
	@Override
	public boolean isEmbedded()
	{
		return this.getParent()!=null && !(this.getParent() instanceof PageDirectory);
	}
}
