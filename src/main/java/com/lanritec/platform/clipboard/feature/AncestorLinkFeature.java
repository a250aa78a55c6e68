package com.lanritec.platform.clipboard.feature;

import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;

/**
 * This feature enables the node property to query its ancestors.
 */
public interface AncestorLinkFeature
{
	/**
	 * This method is useful to get the page object that is ancestor of this propery. This may not be the top level page. For the top level page, 
	 * {@link AncestorLinkFeature#getTopLevelPage} should be used.<br>
	 * 
	 * For embedded properties this should return the parent of embedded property. For root level property, this should return the top level page. 
	 *   
	 */
	public Object getParent();
		
	/**
	 * This method is useful to get the parent property that this property is part of. Note :<br>
	 * 1. It may not be the parent of this property as this property might point to a page or list<br>
	 * 2. It might return null for scalars and embdded pages<br>
	 */
	public Property getParentProperty();
	
	/**
	 * This method is useful to get the offset of this node in the parent page tree.
	 */
	public String getName();
	
	/**
	 * This method is useful to get the relative reference of this property to find out this property when called from the top level page or Data Object<br>
	 * Example :<br>
	 * If suppose this is a property page and on top level page this has index of 10<br>
	 * So this method returns 10<br>
	 */
	public String getReference();
	
	/**
	 * This api is useful to get the top level page, the property is associated with.
	 */
	public Page getTopLevelPage();
	
	/**
	 * This method is useful to get the property handle of this property.
	 */
	public String getEntryHandle();
	
	/**
	 * The API returns reference to this page from top level page assuming top level page is present in parent hierarchy. 
	 * For embedded property, it will return the reference only from the embedded page.
	 */
	public String getReference(Page aAncestor);

	/**
	 * Resolves the top level page for the given property reference.
	 */
	public Page getTopLevelPage(String propertyReference);

	/**
	 * Returns whether this node is part of an embedded property chain.
	 */
	public boolean isEmbedded();
	
}
