/*
 * Resolves clipboard property reference strings against a starting page to find, create or
 * type-check pages, scalars, page lists and scalar lists. A reference that getNameIfAtomic accepts
 * goes straight to the page; any other is parsed by the reference pool into nodes. Those nodes are
 * walked one at a time through resolveStructure, which follows index or symbolic subscripts into
 * page lists, named subscripts into embedded pages, and Top or Parent through ancestor links. The
 * createIfAbsent flag makes the walk create missing pieces, and avoidListAppends makes it return
 * null instead of appending. Type and dictionary lookups use the design-time tree first and fall
 * back to the pages' data providers.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.StacklessCannotResolveTopLevelPageException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;

/**
 * Resolves clipboard property references against pages, including complex references
 * made of dotted, subscripted and symbolic (Top, Parent, &lt;last&gt;, &lt;append&gt;, &lt;insert&gt;) parts.
 */
public class ComplexQueryResolver
	implements ClipboardQueryResolver
{
	private static final String VERSION =
		ModuleVersion.register("$Id:$");

	/**
	 * Parses non-atomic reference strings into node sequences; shared by every resolution path and
	 * also handed out through getReferencePool.
	 */
	private final PropertyReferencePool.StaticI mRefPool;

	public ComplexQueryResolver(PropertyReferencePool.StaticI aRefPool)
	{
		mRefPool = aRefPool;
	}

	/**
	 * Reads without creating anything: an atomic name is read straight from the page, and anything
	 * else goes through the full walk; returns null when nothing resolves.
	 */
	@Override
	public <T> T getScalarValue(String aReference, PageInternal aPage)
	{
		final Scalar<T> scalarProp;

		String propertyName = getNameIfAtomic(aReference);
		if (propertyName != null) {
			scalarProp = aPage.getScalar(propertyName);
		}
		else {
			scalarProp = getScalar(aReference, aPage);
		}
		
		return scalarProp != null ? scalarProp.getValue() : null;
	}

	/**
	 * Accepts only "name" or ".name" with no '(' and no '$', and trims trailing spaces. For
	 * example "abc  " gives "abc" and ".abc" gives "abc", while "a.b", "abc(1)" and "." give null.
	 * A string of only spaces gives an empty string.
	 */
	public static String getNameIfAtomic(String aName)
	{
		int nNameLength;
		
        if (aName == null || (nNameLength=aName.length()) == 0) 
        {
            return null;
        }
        
        // goal is to detect if reference is of form page.aprop or simply aprop and
        // return the non-page name, anything else is NOT atomic.

        int pos = aName.lastIndexOf('.');
        // A dot at position 0 is a leading page selector, but a dot anywhere after that makes the
        // reference a path, so pos must be -1 or 0.
        if (pos <= 0 && aName.indexOf('(') == -1 && aName.indexOf('$') == -1) {
            int startAt = pos == -1 ? 0 : 1;
            int endAt = nNameLength;

            // Only trailing spaces are dropped; leading spaces after the dot stay in the name.
            while(endAt > startAt && aName.charAt(endAt - 1) == ' '){
            	endAt--;
            }

            // When nothing was trimmed, the input itself is returned without making a new
            // substring.
            if(startAt == 0 && endAt == nNameLength){
                return aName;
            }else if(startAt == 1 && endAt == 1){
            	return null; // refuse to return when selector only is ".";
            }

            return aName.substring(startAt, endAt);
        }
        
        return null;
	}

	/**
	 * return the defining Schema/Type instance of the referenced property. The page property reference is in model space so
	 * cross structure/type references are simalar to redux property references (simulated properties).
	 * 
	 * @param aReference - the property reference name
	 * @param aPage - The page to start the reference query.
	 * @return - IMMUTABLE Clipboard property information object.
	 */
	@Override
	public ImmutablePropertyInfo getChildInfo(String aReference, PageInternal aPage)
	{
		// Looks for the design-time dictionary entry first; when there is none, builds a default
		// info from the data provider's guessed type, so a non-null info comes back even for
		// unknown types.
		ImmutablePropertyInfo info = null;
		
        PropertyReference.I reference = null;
        String atomicName = getNameIfAtomic(aReference);

        // Atomic names need no parsing; reference stays null and the callee branches on atomicName
        // instead.
        if (atomicName == null) {
            reference = mRefPool.get(aReference);
        }

		FeatureDataTree dTree = getChildTreeDictionary(atomicName, reference, aPage);
		if(dTree != null){
			info = (ImmutablePropertyInfo) dTree.getNodeInfo().getFeatureData(Feature.DICTIONARY);
		}
		
		if (info == null) {
			// try simple page level.
			ValueType type = guessTypeViaDataProvider(aPage, reference, atomicName);
			info = typeToInfo(type);
		}

		return info;
	}


	private ImmutablePropertyInfo typeToInfo(ValueType aType){

		ImmutablePropertyInfo info =	getDefaultInfoForType(aType);

		return info;
	}

	
	/**
	 * Parses the reference the same way getChildInfo does, then delegates to the private overload.
	 */
	@Override
	public ValueType guessTypeViaDataProvider(PageInternal aPage, String aReference)
	{

		PropertyReference.I reference = null;
        String atomicName = getNameIfAtomic(aReference);

        if (atomicName == null) {
            reference = mRefPool.get(aReference);
        }

		return guessTypeViaDataProvider(aPage, reference, atomicName);
	}


	private ValueType guessTypeViaDataProvider(PageInternal aPage, PropertyReference.I reference, String atomicName)
	{

		// Stays UNKNOWN when the parent page cannot be reached, or when the last node has a
		// subscript that is blank.
		ValueType type = ValueType.UNKNOWN;
		if (atomicName != null) {
			type = aPage.getCompositeDataProvider().getChildType(atomicName);
		}
		
		else {
			PageInternal page =	null;
			// Walks every node but the last without creating anything, so page is the container of
			// the last node.
			page = resolveEmbedded(aPage, reference, false);
			
			if(page!= null){
					//Check to see if the last property node has a subscript, if it does then the childType will return ValueType.Unknown
					//if that is the case we need to check if the second last has the subscript index depending or not
					//based on the type of it, we set the type to page or scalar
				int lastIndex =  reference.size()-1;
				// A subscripted last node such as abc(1) or abc(name) names a list element or an
				// embedded child, so the plain child type of the node would not describe it.
				if(lastIndex >= 0 && reference.hasSubscript(lastIndex))
				{
					String subscript = reference.getSubscriptString(lastIndex);
					if (!StringUtils.isBlank(subscript))
					{
						type = getSubscriptType(reference, page, subscript);
					}
				}
				else
				{
					type = page.getCompositeDataProvider().getChildType(reference.getLastProperty());
				}
			}
		}
			
		return type;
	}

	/**
	 * Walks the design-time tree along the reference nodes. When the root has no DICTIONARY
	 * feature data, the root tree itself comes back, and callers then see no dictionary info.
	 */
	FeatureDataTree getChildTreeDictionary(String aAtomicNameIfAtomic, PropertyReference.I aReference, PageInternal aPage)
	{
		if (aAtomicNameIfAtomic != null)
		{
			return aPage.getDesignTimeTree().getChildNodeInfo(aAtomicNameIfAtomic);
		}

		FeatureDataTree tree = aPage.getDesignTimeTree();
		if (tree.getNodeInfo().getFeatureData(Feature.DICTIONARY) != null) {
			for (int i = 0; i < aReference.size(); i++) {

				if (!StringUtils.isBlank(aReference.getNodeName(i))) {
					// A first node without a subscript, such as Top, cannot be followed in the
					// model tree, so the shared null tree is returned.
					if (i == 0 && StringUtils.isBlank(aReference.getSubscriptString(i)))
					{
						// a first node without subscript, e.g.
						// top(getTopPage).typeA(7).fullType
						return Nulls.gNullFeatureMetadataTree; // return null with features
					}
					tree = tree.getChildNodeInfo(aReference.getNodeName(i));
					String subscript = aReference.getSubscriptString(i);

					if (!StringUtils.isBlank(subscript)) {
						// All elements of a list share one element shape, so element node 0 stands
						// for any index or symbolic position.
						if (isIndex(subscript) || isSymbolic(subscript))
						{
							tree = tree.getElementNodeInfo(0);
						} else
						{
							// A named subscript, as in pg(child), steps into the child node of
							// that name.
							tree = tree.getChildNodeInfo(subscript);
						}
					}
				}
			}
		}

		return tree;
	}
	
	/**
	 * UNKNOWN maps to one shared constant; every other type gets the unknown info for its mode.
	 */
	static ImmutablePropertyInfo getDefaultInfoForType(ValueType aType)
	{
		if (aType == ValueType.UNKNOWN)
		{
			return ImmutableInfos.UNKNOWNINFO;
		}
		
		return ImmutableInfos.UNKNOWNINFO(aType.getMode());
	}

	// Methods that can be used to access a page
	@Override
	public PageInternal getPage(String aReference, PageInternal aPage)
	{

		return getPage(aReference, aPage, false, false);
	}

	@Override
	public PageInternal getPage(String reference, PageInternal page, boolean avoidListAppends)
	{
		return getPage(reference, page, false, avoidListAppends);
	}

	/**
	 * Fast path for atomic names, with optional creation of the page. Otherwise every non-blank
	 * node, the last one included, is resolved as a page. A null result from one step stays null,
	 * because resolveStructure returns null for a null page.
	 */
	private PageInternal getPage(String aReference, PageInternal aPage, boolean createIfAbsent, boolean avoidListAppends)
	{
        String propertyName = getNameIfAtomic(aReference);
        if (propertyName != null) {
            PageInternal page = aPage.getPage(propertyName);
            if(createIfAbsent && page == null){
                page = aPage.createPage(propertyName);
            }
			return page;
		}

    	PropertyReference.I reference = mRefPool.get(aReference);
    	PageInternal currentPage = aPage;
    	for(int i = 0; i < reference.size(); i++) {
    		if(!StringUtils.isBlank(reference.getNodeName(i)))
    		{
    			currentPage = resolveStructure(reference, currentPage,i, reference.getSubscriptString(i), createIfAbsent, avoidListAppends);
    		}
    	}
    	return currentPage;		
	}

	// Methods that can be used to access a scalar

	@Override
	public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage)
	{

		return getScalar(false, aReference, aPage, false);
	}
	
	@Override
	public <T> ScalarInternal<T> getScalar(String reference, PageInternal page, boolean avoidListAppends)
	{
		return getScalar(false, reference, page, avoidListAppends);
	}

	/**
	 * Walks the intermediate nodes as pages through resolveStructure and handles the last node as
	 * a scalar. For a subscripted leaf, an index or symbolic subscript selects or appends a
	 * scalar-list element, and a named subscript reads a scalar on an embedded page. A missing
	 * scalar is created with an empty string value when createIfAbsent is set.
	 */
	public <T> ScalarInternal<T> getScalar(boolean createIfAbsent, String aReference, PageInternal aPage, boolean avoidListAppends)
	{
        String propertyName = getNameIfAtomic(aReference);
        if (propertyName != null) {
        	 ScalarInternal<T> scalar =  aPage.getScalar(propertyName);
			 
             if(createIfAbsent && scalar == null){
            	 // Writing an empty string creates the scalar; it is then read back so the page's
            	 // own instance is returned.
            	 aPage.putScalarValue(propertyName, "");
            	 scalar = aPage.getScalar(propertyName);
             }
			return scalar;
		}
       
        
    	PropertyReference.I reference = mRefPool.get(aReference);
    	PageInternal currentPage = aPage;
    	for(int i=0; i< reference.size() ; i++)
    	{
			if (!StringUtils.isBlank(reference.getNodeName(i))) 
    		{
    			// Add the scalar feature if it the last node
    			if(isLeaf(reference, i)){
    				// The scalar can be a leaf node like top.Scalar or a page scalar entry like top.page.Scalar or a scalar list node
    				if(reference.hasSubscript(i))
    				{
    					String subscript = reference.getSubscriptString(i);
    					if (isIndex(subscript) || isSymbolic(subscript))
    					{
	    					   // The reference is a scalar list node like top.scalarA[1] or top.scalarA[<last>]
    						FeatureFactory featureFactory = currentPage.getFeatureFactory();
    						ListInternal<Scalar<T>> scalarList =  currentPage.getScalarList(reference.getNodeName(i));
    						// List positions are 1-based; for a list of size 3, "<last>" gives 3
    						// and "<append>" gives 4, and "7" parses to 7.
    						int index = isSymbolic(subscript) ? processSymbolic(subscript, scalarList) : Integer.parseInt(subscript);
    						if(scalarList != null)
    						{							   
							   // An index exactly one past the end means append, so for size 3
							   // both "4" and "<append>" take this branch; other indexes read an
							   // existing element.
							   if(index -1 == scalarList.size())
							   {		
								   if(avoidListAppends){
									   return null;
								   }
								   
								   // The read-only state of the owning page is checked, and the
								   // READONLY feature is lifted from the list only for the add and
								   // restored right after it.
								   boolean isReadOnly = currentPage.hasFeature(Feature.READONLY);
								   if(isReadOnly)
								   {
									   scalarList.removeFeatures(Feature.READONLY);
								   }
								   // For "<insert>N", processSymbolic chose size+1 so that the
								   // append branch runs, and the real position N is now parsed
								   // from the text after '>'. For example, "<insert>2" adds at
								   // position 2.
								   if(subscript.toLowerCase().contains("insert")) {
									   index = getSymbolicIndex(subscript);
								   }
								
								   scalarList.add(index, new ScalarImpl(Values.acquireDefaultScalarProvider(), featureFactory));
								   if(isReadOnly){
									   scalarList.addFeatures(Feature.READONLY);
								   }	
								   return (ScalarInternal<T>)scalarList.get(index);
							   }
							   else
							   {
								   return (ScalarInternal<T>)scalarList.get(index);
							   }
    						}
    						// list is null: only the first element may be created
    						else
    						{
    							// With no list yet, only position 1 may create it; any other
    							// position yields null.
    							if(index == 1)
    							{
    								//create scalarlist
	    							if(avoidListAppends){
	  								   return null;
	  							  	}
	    							return addScalar(reference.getNodeName(i), currentPage, featureFactory);
    							}
    							return null;
    						}
    					
    					}
    					//the subscript is actually a reference to a page
    					else 
    					{
    						// Named subscript at the leaf: in pg(name), pg is an embedded page and
    						// name is the scalar on it.
    						PageInternal page = currentPage.getPage(reference.getNodeName(i));
    						// A new page gets the scalar at once, so the returned scalar exists
    						// even on a page that was just created.
    						if(page == null && createIfAbsent)
    						{	
    							page = currentPage.createPage(reference.getNodeName(i));
    							page.putScalarValue(subscript, "");
    							return page.getScalar(subscript);
    						}
    						else if(page != null)
    						{
    							ScalarInternal<T> scalar = page.getScalar(subscript);
    							if(createIfAbsent && scalar == null)
    							{
    								page.putScalarValue(subscript, "");
    								scalar = page.getScalar(subscript);
    							}
    							return scalar;
    						}
    						
    						// a page is not present - so fall through to the leaf node handling
    						
    					}
    				}
    				// no subscript - its the leaf node
    				ScalarInternal<T> scalar = currentPage.getScalar(reference.getNodeName(i));
					// No subscript, or a named subscript whose page is absent and was not created:
					// the node name is read as a plain scalar on the current page.
					if(createIfAbsent && scalar == null)
					{
						currentPage.putScalarValue(reference.getNodeName(i), "");
						scalar = currentPage.getScalar(reference.getNodeName(i));
    				}
					return scalar;
    			}
    			// Its not leaf node
    			currentPage = resolveStructure(reference, currentPage, i, reference.getSubscriptString(i), createIfAbsent, avoidListAppends);
    			// An intermediate step that does not resolve ends the walk with null rather than
    			// going on with a null page.
    			if(currentPage == null){
    				return null;	
    			}
    		}
    	}
		// The reference does not point to a scalar

		return null;
	}

	/**
	 * Resolves node i as a page starting from aCurrentPage. The subscript decides the route: an
	 * index or symbolic subscript selects or appends an element of a page list, a named subscript
	 * selects a child page of an embedded page, and a blank subscript resolves the node name as a
	 * page, Top or Parent.
	 */
	private PageInternal resolveStructure(PropertyReference.I reference, PageInternal aCurrentPage, int i,  String subscript, boolean createIfAbsent, boolean avoidAppend)
	{
		PageInternal currentPage = aCurrentPage;
    	if(currentPage == null){
    		return null;
    	}
		
		if(!StringUtils.isBlank(subscript))
		{
			if(isIndex(subscript) || isSymbolic(subscript))
			{
    		// The reference is a page list node
    		ListInternal<Page> list = currentPage.getPageList(reference.getNodeName(i));
    		
    		// An unrecognised symbolic subscript gives -1, which fails the index > 0 test below.
    		int index = isSymbolic(subscript) ? processSymbolic(subscript, list) : Integer.parseInt(subscript);
    		if(list != null && index > 0)
		    {
		    	PageInternal page;
		    	// Appends when the index is one past the end, in the same way as for scalar lists:
		    	// READONLY is lifted from the list around the add, and "<insert>N" swaps in
		    	// position N.
		    	if(index -1 == list.size())
		    	{
	    		   if(avoidAppend){
					   return null;
				   	}
	    		   
	    		   boolean isReadOnly = currentPage.hasFeature(Feature.READONLY);
				   if(isReadOnly)
				   {
					   list.removeFeatures(Feature.READONLY);
				   }
				   
				   if(subscript.toLowerCase().contains("insert")) {
						 index = getSymbolicIndex(subscript);
				   }
				   
		    	   page = addPage(list, currentPage, reference.getNodeName(i), index);
		    	   if(isReadOnly){
					   list.addFeatures(Feature.READONLY);
				   }		
		    	   return page;
		    	}
		    	else
		    	{
		    		page = (PageInternal) list.get(index);
		    		return page;
		    	}
		    }
		    // list is null or index is not positive
		    else
		    {
		    	// With no list, or a non-positive index, only index 1 creates a new list holding
		    	// one page; any other index yields null.
		    	if(index == 1)
				{
					if(avoidAppend){
						return null;
					  	}
					return createListAndAddAnElement(reference.getNodeName(i), currentPage);
				}
		    	return null;
		    }
			}
			else
			{
				// pg(child): the embedded page pg is fetched or created, then its child page named
				// by the subscript is fetched or created.
				PageInternal page = currentPage.getPage(reference.getNodeName(i));
		    	if(createIfAbsent && page == null){
		    			page = currentPage.createPage(reference.getNodeName(i));
		    	}
		    	if(page == null){
		    		return null;
		    	}
		    	currentPage = page.getPage(subscript);
		    	if(createIfAbsent && currentPage == null){
		    			currentPage = page.createPage(subscript);
		    	}
			}
		}
		else {
			// Wants the scalar on top page (currentpage - either the start page or the page stored in previous iteration of the loop
			// top.first.second = only need to do this for first iteration -- top page=top
			if( i !=0 || isSymbolicPageReference(reference.getNodeName(i)))
			{
				// Node 0 without a subscript must be Top or Parent; any later node is looked up,
				// or created, as a child page of the current one.
				currentPage = (PageInternal) resolvePageAndSymbolicReferences(currentPage, reference.getNodeName(i), createIfAbsent);
			}
			else {
				// The exception is raised by every caller that walks a reference starting with a
				// plain page name, for example "a.b", which getNameIfAtomic does not accept.
				throw new StacklessCannotResolveTopLevelPageException( "Another top level page resolution is not supported by redux", "");
			}
		}
		return currentPage;
	}
	
	private boolean isSymbolicPageReference(String aPageName)
	{
		return  "Parent".equalsIgnoreCase(aPageName) || "Top".equalsIgnoreCase(aPageName); 
	}

	/**
	 * Maps the symbolic subscript to a 1-based position: <last> is the size, while <append> and
	 * any <insert>… prefix are size+1. With no list each of them gives 1, and any other text gives
	 * -1. Matching ignores case.
	 */
	private int processSymbolic(String aSubscript, List aList)
	{
		if("<Last>".equalsIgnoreCase(aSubscript))
		{
			return aList == null ? 1 : aList.size();
		} 
		else if("<Append>".equalsIgnoreCase(aSubscript))
		{
			return aList == null ? 1 : aList.size() + 1;
		}
		else if(aSubscript.toLowerCase().startsWith("<insert>"))
		{
			return aList == null ? 1 : aList.size() + 1;
		}
		else{
			return -1;
		}
	}
	
	
	/**
	 * Resolves Top and Parent through the page's ancestor link feature, and any other name as a
	 * child page. When the page lacks that feature, the UnsupportedFeatureException is swallowed
	 * and null is returned, so callers see an unresolved step.
	 */
	private Page resolvePageAndSymbolicReferences(PageInternal aCurrPage, String aPageName, boolean createIfAbsent)
	{
		Page currPage =null;
		
		if (aPageName.equalsIgnoreCase("Top"))
		{
			try{
			AncestorLinkFeature info = (AncestorLinkFeature) aCurrPage.getFeature(Feature.ANCESTORLINK);
			// A null ancestor link leaves the result null.
			currPage = info == null ? currPage : info.getTopLevelPage("Code-");
			} catch (UnsupportedFeatureException uex){
				// simple pages end up here if the top reference or parent reference is done
				// or the list is accessed that does not exist
				// We catch the exception here to ensure that further processing happens  in the calling method
			}
		}
		else if(aPageName.equalsIgnoreCase("Parent"))
		{
			try{
			AncestorLinkFeature info = (AncestorLinkFeature) aCurrPage.getFeature(Feature.ANCESTORLINK);
			Property prop = info.getParentProperty();
			// When the parent property is not a page, for example a page list holding this page,
			// the ancestor link of that property is used to step up one more level.
			if(prop.type() != ValueType.PAGE)
			{
				// it should be a page list
				// run the logic of top level
				info = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
			}
			currPage = info == null ? currPage : (Page)info.getParentProperty();
			} catch (UnsupportedFeatureException uex){
				// simple pages end up here if the top reference or parent reference is done
				// or the list is accessed that does not exist
				// We catch the exception here to ensure that further processing happens  in the calling method
			}
		}
		else
		{ // else resolve page
			currPage = aCurrPage.getPage(aPageName);
			if(createIfAbsent && currPage == null){
				currPage = aCurrPage.createPage(aPageName);
			}
		}
		return currPage;
	}
	
	/**
	 * The last node of a reference is treated as the target scalar and every earlier node as a
	 * page on the way to it.
	 */
	private boolean isLeaf(PropertyReference.I reference, int i)
	{
		return i == reference.size()-1;
	}
	
	@Override
	public <T> T putScalarValue(String aReference, T aValue, PageInternal aPage)
	{
		// Creates any missing pages and the scalar itself, so the scalar is not null when the walk
		// resolves; the previous value is returned.
		Scalar<T> scalar = getScalar(true, aReference, aPage);
		T oldVal = scalar.getValue();
		scalar.setValue(aValue);
		return oldVal;
	}
	
	private <T> Scalar<T> getScalar(boolean createIfAbsent, String aReference, PageInternal aPage)
	{

		return getScalar(createIfAbsent, aReference, aPage, false);
	}
	
	@Override
	public <T> ListInternal<Scalar<T>> getScalarList(String aReference, PageInternal aPage)
	{
		return getScalarList(aReference, aPage, false);
	}
	
	/**
	 * Resolves the container of the last node, creating pages along the way when asked, and then
	 * reads the list named by the last node. Any subscript on the last node is ignored here.
	 */
	public <T> ListInternal<Scalar<T>> getScalarList(String aReference, PageInternal aPage,boolean createIfAbsent)
	{
        String propertyName = getNameIfAtomic(aReference);
        if (propertyName != null) {
			ListInternal<Scalar<T>> scalarList =  aPage.getScalarList(propertyName);
            if(createIfAbsent && scalarList == null){
            	scalarList = aPage.createScalarList(propertyName);
            }
			return scalarList;
        }

		PropertyReference.I reference = mRefPool.get(aReference);
		PageInternal page = resolveEmbedded(aPage, reference, createIfAbsent);
		
		if(page != null) {
			ListInternal<Scalar<T>> list = page.getScalarList(reference.getNodeName(reference.size()-1));
			if(createIfAbsent && list == null)
			{
				list = page.createScalarList(reference.getNodeName(reference.size()-1));
			}
			return list;
		}
		return null;
		
	}
	
	@Override
	public ListInternal<Page> getPageList(String aReference, PageInternal aPage)
	{
		return getPageList(aReference, aPage, false);
	}

	/**
	 * The same steps as getScalarList, but for a page list.
	 */
	public ListInternal<Page> getPageList(String aReference, PageInternal aPage,boolean createIfAbsent)
	{
        String propertyName = getNameIfAtomic(aReference);
        if (propertyName != null) {
            ListInternal<Page> pageList =  aPage.getPageList(propertyName);
            if(createIfAbsent && pageList == null){
            	pageList = aPage.createPageList(propertyName);
            }
			return pageList;
		}

		PropertyReference.I reference = mRefPool.get(aReference);
		PageInternal page = resolveEmbedded(aPage, reference, createIfAbsent);

		if(page != null) {
			ListInternal<Page> list = page.getPageList(reference.getNodeName(reference.size()-1));
			if(createIfAbsent && list == null)
			{
				list = page.createPageList(reference.getNodeName(reference.size()-1));
			}
			return list;
		}
		return null;
	}
	
	/**
	 * Resolves every node except the last as a page and never avoids appends, so an index one past
	 * the end of a list can still append a page here.
	 */
	private PageInternal resolveEmbedded(PageInternal aPage,
			PropertyReference.I reference, boolean createIfAbsent)
	{
		PageInternal currentPage = aPage;
		for(int i = 0; i < reference.size()-1; i++) {
    		if(!StringUtils.isBlank(reference.getNodeName(i))){
    			currentPage = resolveStructure(reference, currentPage, i, reference.getSubscriptString(i), createIfAbsent,false);
    		}
    	}
		
		return currentPage;
	}
	
	

    /**
     * Non-blank and made only of digits, for example "007"; there is no sign or range check, so
     * Integer.parseInt on a very long digit string would throw.
     */
    public static final boolean isIndex(String aString)
    {
    	if(StringUtils.isBlank(aString)){
    		return false;
    	}
    		
    	for(int i = 0; i < aString.length(); i ++)
    	{
    		if(!Character.isDigit(aString.charAt(i)))
    			return false;
    	}
    	return true;
    }

    /**
     * Only the first character is checked, so any text beginning with '<' counts as symbolic.
     */
    public static final boolean isSymbolic(String aString)
    {
        if (aString == null || aString.length() == 0) {
            return false;
        }
        return  aString.charAt(0) == '<';

    }
    
    /**
     * Parses what follows the last '>', so "<insert>3" gives 3. With nothing after '>',
     * Integer.parseInt throws NumberFormatException.
     */
    private int getSymbolicIndex(String aString)
    {
    	   int indexBegin = aString.lastIndexOf('>');
    	   return Integer.parseInt(aString.substring(++indexBegin));
    }
    
    /*
     * we come to this method when  node has a deferral node for page list or scalar list
     * where index is given like abc(1) or bcd(<last>)
     * and we need to go get the type implemented by that node abc 
     */
	private ValueType getSubscriptType(
			PropertyReference.I reference, PageInternal page,
			String subscript) {
		ValueType type = ValueType.UNKNOWN;
		if(isIndex(subscript) || isSymbolic(subscript))
		{
			ValueType typedp = page.getCompositeDataProvider().getChildType(reference.getLastProperty());
			type =  typedp == ValueType.PAGELIST ? ValueType.PAGE : 
						(typedp == ValueType.SCALARLIST ? ValueType.SCALAR : ValueType.UNKNOWN);  
		}
		else{
			PageInternal basePage = page.getPage(reference.getLastProperty());
			if(basePage != null)
			{
				type =basePage.getCompositeDataProvider().getChildType(subscript);
			}
		}
		
		return type;
	}
	
	private <T> ScalarInternal<T> addScalar(String aReference ,PageInternal currentPage,
			FeatureFactory featureFactory) {
		//first time - create the list
		   boolean isReadOnly = currentPage.hasFeature(Feature.READONLY);
		   // The page's own READONLY feature is lifted while the new list is created and filled,
		   // and restored afterwards.
		   if(isReadOnly)
		   {
			   currentPage.removeFeatures(Feature.READONLY);
		   }
		   List<Scalar<T>> scalarList = currentPage.createScalarList(aReference);
		   scalarList.add(new ScalarImpl(Values.acquireDefaultScalarProvider(), featureFactory));
		   if(isReadOnly)
		   {
			   currentPage.addFeatures(Feature.READONLY);
		   }
		   // The list was created with a single element, so 1-based position 1 is that element.
		   return  (ScalarInternal<T>) currentPage.getScalarList(aReference).get(1);
	}
	
	/**
	 * Creates a page list with one page at position 1 on the current page, lifting the page's
	 * READONLY feature for the change, and returns that page.
	 */
	private PageInternal createListAndAddAnElement(String aRef, PageInternal currentPage)
	{
		 boolean isReadOnly = currentPage.hasFeature(Feature.READONLY);
		    if(isReadOnly)
		    {
		       currentPage.removeFeatures(Feature.READONLY);
		    }
		    ListInternal<Page> list = currentPage.createPageList(aRef);
		    addPage(list,currentPage, aRef, 1);
		    if(isReadOnly)
		    {
			 currentPage.addFeatures(Feature.READONLY);
		    }
		    return (PageInternal) currentPage.getPageList(aRef).get(1);
	}
	
	private PageInternal addPage(ListInternal<Page> aList, PageInternal currentPage, String aReference, int index)
	{
		   // The dictionary info for the list name decides whether an element class must be set on
		   // the new page.
		   ImmutablePropertyInfo info = getChildInfo(aReference, currentPage);
		   PageDataProvider dProvider = Values.acquireDefaultPageDataProvider();   
		   
		   boolean isPageList = (info != null && info.isModePageList());
		   String elementClass = isPageList ? getClassInfoFromParent(info, currentPage) : "";

		   if (!StringUtils.isBlank(elementClass)) {
			   // Only a non-blank class is written, so a blank one leaves the new page's
			   // pxObjClass unset.
			   dProvider.putScalarValue("pxObjClass", elementClass);
		   }

		   // The new page takes element node 0 of both the design-time and runtime trees for the
		   // list, the shared shape of every element.
		   PageInternal page = new PageImpl(dProvider,
				   currentPage.getDesignTimeTree().getChildNodeInfo(aReference).getElementNodeInfo(0),
				   currentPage.getRuntimeTree().getChildNodeInfo(aReference).getElementNodeInfo(0),
				   currentPage.getFeatureFactory(),
				   null);
		   
		   // The element is read back from the list, so the instance the list holds is returned.
		   aList.add(index, page);
		   return (PageInternal) aList.get(index);
	}
	
	/**
	 * An embedded class that starts with '-' is replaced by the parent's pyObjClass, or by "-"
	 * when that value is blank; any other class is returned unchanged.
	 */
	static String getClassInfoFromParent(ImmutablePropertyInfo info, PageInternal aParent)
	{
		String classEmbedded = info.getEmbeddedPageClass();
		
		if (isCodePegaList(classEmbedded)) {
			classEmbedded = (String) aParent.getScalarValue("pyObjClass");
			if (StringUtils.isBlank(classEmbedded)) {
				classEmbedded = "-";
			}
		}
		
		return classEmbedded;
	}
	
    static boolean isCodePegaList (String aClass)
    {
        // An empty class string gives false.
        return (aClass.length() > 0 && '-' == aClass.charAt(0));
    }
    
    

	@Override
	public PropertyReferencePool.StaticI getReferencePool()
	{
		return mRefPool;
	}

	
	@Override
	public boolean supportsComplexReferences()
	{
		// Reports that dotted, subscripted and symbolic references are handled by this resolver.
		return true;
	}

	/**
	 * Each create method is a get that runs with createIfAbsent set to true and never avoids
	 * appends.
	 */
	@Override
	public PageInternal createPage(String aReference, PageInternal aPage)
	{
		return getPage(aReference, aPage, true, false);
	}


	@Override
	public <T> ScalarInternal<T> createScalar(String aReference,
			PageInternal aPage)
	{
		return getScalar(true, aReference, aPage, false);
	}


	@Override
	public <T> ListInternal<Scalar<T>> createScalarList(String aReference,
			PageInternal aPage)
	{
		return getScalarList(aReference, aPage, true);
	}


	@Override
	public ListInternal<Page> createPageList(String aReference,
			PageInternal aPage)
	{
		return getPageList(aReference, aPage, true);
	}

	@Override
	public boolean isFeaturePresent(String aPropertyReference, PageInternal aPage, int featureBit) {
        PropertyReference.I reference = null;
        String atomicName = getNameIfAtomic(aPropertyReference);

        if (atomicName == null) {
            reference = mRefPool.get(aPropertyReference);
        }
        
        // For a non-atomic reference whose first node has no subscript, this is the shared null
        // tree, so its feature data decides the answer.
        FeatureDataTree tree = getChildTreeDictionary(atomicName, reference, aPage);
        // The feature data stored under the null key is read as an Integer bitmask.
        Integer f = (Integer) tree.getNodeInfo().getFeatureData(null);
        // Every bit of featureBit must be set; for f = 6 (binary 110), featureBit 4 gives true and
        // 12 gives false, and missing data gives false.
        return (f != null) ? ((f & featureBit) == featureBit) : false;
	}

}
