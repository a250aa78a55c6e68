package com.lanritec.belvarex.pub.clipboard.mapping;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The Interface EntityMapBuilder provides methods for building Entity Maps and for creating
 * clipboard and data stream entities that are later used for building entity maps.<br>
 * 
 */
public interface EntityMapBuilder {

	/**
	 * Creates an interface top level entity representing a <b> JSON Entity</b>.
	 * 
	 * @param aPropertyNameInput
	 *            - name of the property as it appears in the JSON document
	 * 
	 * @param aPathElements
	 *            - optional array of path elements describing the context of the entity.
	 * 
	 * @return - the newly created JSON entity
	 * 
	 */
	public JSONEntity createJSONEntity(String aPropertyNameInput, String... aPathElements);

	/**
	 * Creates an interface representing a <b> JSON Entity</b>, which is a nested property of the
	 * passed in JSONEntity.
	 * 
	 * @param aPropertyNameInput
	 *            - name of the property as it appears in the JSON object
	 * 
	 * @param aParent
	 *            - JSON Entity that is the parent of the new JSON entity
	 * 
	 * @return - the newly created JSON entity
	 */
	public JSONEntity createJSONEntity(String aPropertyNameInput, JSONEntity aParent);

	/**
	 * Creates an interface representing a top level <b>Anonymous JSON Entity</b>.
	 * 
	 * @param aPathElements
	 *            - optional array of path elements describing the context of the entity.
	 * 
	 * @return - the newly created Anonymous JSON entity
	 */
	public JSONEntity createAnonymousJSONEntity(String... aPathElements);

	/**
	 * Creates an interface representing an <b> Anonymous JSON Entity</b>, which is a nested
	 * anonymous property of the passed in JSONEntity.
	 * 
	 * @param aParent
	 *            - JSON Entity that is the parent of the new JSON entity
	 * 
	 * @return - the newly created JSON entity
	 */
	public JSONEntity createAnonymousJSONEntity(JSONEntity aParent);

	/**
	 * Creates a top level <code>ClipboardEntity</code> representation from string format given in
	 * aClipboardPropertyName.
	 * 
	 * @param aClipboardPropertyName
	 *            - the name of the clipboard property
	 * @param aPageNames
	 *            - hierarchical property elements below the target page.
	 * @return the clipboard entity corresponding to given clipboard property
	 */
	public ClipboardEntity createClipboardEntity(String aClipboardPropertyName, String... aPageNames);

    /**
     * Creates a <code>ClipboardEntity</code> representation for the given clipboard property and parent page
     * @see #createClipboardEntity(String, ClipboardEntity, String)
     * 
     */
    public ClipboardEntity createClipboardEntity(String aPropertyName, ClipboardEntity aParentEntity);
	
	/**
	 * Creates a <code>ClipboardEntity</code> representation from string format given in
	 * aPropertyName and also from an already existing <code>ClipboardEntity</code> aParentEntity
	 * 
	 * @param aPropertyName
	 *            - the name of the property
	 * @param aParentEntity
	 *            - the parent of the <code>ClipboardEntity</code> being constructed
	 * @param aPageListPageName
	 *            - the page list page name
	 */
	public ClipboardEntity createClipboardEntity(String aPropertyName, ClipboardEntity aParentEntity, String aPageListPageName);

	/**
	 * Builds an <b>EntityMap</b> from the model identified by the given class name and reference.<br>
	 * 
	 * @param aPublicAPI - the <b>PublicAPI</b> object used by the operation 
	 * 
	 * @return the built <b>EntityMap</b>
	 * 
	 * @exception com.lanritec.belvarex.pub.PRRuntimeException
	 */
	public EntityMap buildEntityMapFromModel(String className, String reference,PublicAPI aPublicAPI) throws PRRuntimeException;

    /**
     * Build an entity map for the given mapping direction.
     * 
     */
    public EntityMap createEntityMap(MappingDirection aMappingDirection);
}
