/*
 * Builds and maintains the node tree of a stream-backed clipboard page:
 * resolveMissingAndSymbolicNodes walks a parsed reference node by node, creating missing pages,
 * groups and list entries in the stream and turning symbolic list subscripts into numeric ones.
 * Page lists whose embedded class extends the embedded-Java class are also kept in step with the
 * Java object attached to their parent page, through PRObjectWrapper prAdd, prSet and prGetNew
 * calls. Lookups, page creation and change tracking all go through mTopOfStreamPage, so it must be
 * set before these methods run. putObject and putPage first move to the page that owns the
 * reference and only store locally when that page is this one.
 */
package com.lanritec.belvarex.engine.clipboard;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.util.collections.StringPool;
import java.util.Collection;
import java.util.List;

public class StreamPageImpl extends ClipboardPageBase implements ClipboardPageAPI
{
	// stuff about where this stream page is coming from.
	private StreamPageImpl mTopOfStreamPage = null;
	/**
	 * Node count at which reference resolution starts; zero means resolution begins at node 2, so
	 * the first node of the reference is never visited.
	 */
	private int mReferenceFromTopOfStreamPageNodes = 0;


	/**
	 * Creates in the stream the pages, groups and lists addressed by
	 * aLeafPageRef that do not exist yet, and replaces symbolic list
	 * subscripts by numeric indexes.
	 * 
	 * @param aAbsoluteReference   absolute reference to be returned with its
	 *                             symbolic subscripts resolved
	 * @param aAvoidChangeTracking true if no change tracking is to be done
	 * @param aLeafPageRef         parsed reference of the leaf page
	 * @return the absolute reference with numeric subscripts
	 */
	private String resolveMissingAndSymbolicNodes(String aAbsoluteReference, 
									    boolean    aAvoidChangeTracking,
										PropertyReference   aLeafPageRef) 
	{
		// Example: with the field at zero and a four-node reference, the loop visits nodes 2, 3
		// and 4, each time handling the prefix of the reference that ends at that node.
		int  endOfRef = mReferenceFromTopOfStreamPageNodes == 0 ? 2 : mReferenceFromTopOfStreamPageNodes;
		  
		// loop over the nodes of the reference and construct the tree addressed by the reference.
		
		for(int i = endOfRef; i <= aLeafPageRef.size(); i++)
		{
			// toString(1, i) is the reference through node i, while getElement takes a zero-based
			// index, so both address the same node.
			String curPageRef = aLeafPageRef.toString(1, i);
			ReferenceElement curElement = aLeafPageRef.getElement( i - 1);
			String subscript = curElement.getSubscript();
			// The attribute is looked up without the subscript because the list or group property,
			// not its entry, carries the mode.
			String refToPropertyWithoutSubscript = PropertyReference.removeSubscript(curPageRef);
			String  attr = getAttribute(refToPropertyWithoutSubscript);
			char mode = PropertyInfoBase.getModeFromAttribute(attr);
			
			// A non-empty subscript means a group or list entry; an empty one means a plain
			// embedded page.
			if(subscript.length() > 0)
			{
				boolean hasSymbolicSubscript = PropertyReference.isSymbolic(subscript);
			
				// A subscript that is neither numeric nor symbolic is a group key.
				if(!PropertyReference.isIndex(subscript) && !hasSymbolicSubscript)
				{
					if(PropertyInfoBase.isModeUnknown(mode))
					{
						// A property with no known mode is treated as a group with a default
						// attribute.
						attr = "@Z:G?N:";
						mode = 'G';
					}
					
					if(!PropertyInfoBase.isModeGroup(mode) && !PropertyInfoBase.isModeUnknown(mode))
					{
						throw new InvalidReferenceException(
								aLeafPageRef.toString(),
								"invalid index for list property " + aLeafPageRef.getNodeName(i - 1));
					}
					
					// An existing stream property whose mode is unknown, or a page property with
					// an unknown type, has its attribute changed to group mode so the group entry
					// below can be added under it.
					if(getStream().getPropertyOffset(refToPropertyWithoutSubscript) >= 0 && 
						(PropertyInfoBase.isModeUnknown(mode) ||
						 PropertyInfoBase.isTypeUnknown(PropertyInfoBase.getTypeFromAttribute(attr)) && PropertyInfoBase.isModePage(mode)))
					{
						// promote an existing unknown or untyped page property to a group.
						attr = PropertyInfoBase.changeMode(attr, 'G');
						updatePropertyAttribute(aLeafPageRef.toString(), attr);
					}
					
					// The group property itself is created only when the stream has no reference
					// page for it, so repeated resolution does not add it twice.
					if(getStream().getReferencePageIndex(refToPropertyWithoutSubscript) < 0)
					{
						getStream().addGroupProperty(refToPropertyWithoutSubscript, attr);
						if (!aAvoidChangeTracking)
						{
							// Change tracking fetches the property through the top-of-stream page,
							// passing the mode chosen above so an unknown property is created with
							// the right mode.
							mTopOfStreamPage.getProperty(
									refToPropertyWithoutSubscript, 
									true, 
									false,
									true, 
									mode).trackChange(null);
						}
					}
					
					// Offset -1 means the group entry for this key is not yet in the stream.
					int currentProp = getStream().getPropertyOffset(curPageRef);
					
					if(currentProp == -1)
					{
						// first add the group entry page
						getStream().addPageProperty(curPageRef, 
												  PropertyInfoBase.changeMode(attr, 'S'));
						if (!aAvoidChangeTracking)
						{
							mTopOfStreamPage.getProperty(
										curPageRef, 
										true, 
										false,
										true, 
										mode).trackChange(null);
						}
						
						// then add the string reference property for the subscript
						StringBuffer buff = StringBufferFactory.acquire( 256);
						buff.append(curPageRef).append('.').append("pxSubscript");
						// The buffer comes from a pool and is released only after StringPool has
						// taken its contents.
						String ref = StringPool.add(buff);
						getStream().addStringProperty(ref, "@Z:s?N:", 
											 PropertyReference.getSubscriptOfLastProperty(curPageRef));
						StringBufferFactory.release( buff);
				  }
				}
				else
				{
					// Numeric and symbolic subscripts both address a page list; a property with
					// unknown mode defaults to list mode.
					if(PropertyInfoBase.isModeUnknown(mode))
					{
						attr = "@Z:L?N:";
						mode = 'L';
					}
					
					if(!PropertyInfoBase.isModeList(mode) && !PropertyInfoBase.isModeUnknown(mode))
					{
						throw new InvalidReferenceException(
								aLeafPageRef.toString(),
								"invalid subscript for non-list property " + aLeafPageRef.getNodeName(i - 1));
					}
					
					// List modes 'l', 'o' and 'y' are rejected here because, as the message
					// states, their entries are not pages and cannot carry further nodes.
					if(mode == 'l' || mode == 'o' || mode == 'y')
					{
						throw new InvalidReferenceException(
								aLeafPageRef.toString(),
								"Non-Page List property '" + aLeafPageRef.getNodeName(i - 1) + 
								"' cannot be further dereferenced");
					}

					int currentProp = getStream().getPropertyOffset(refToPropertyWithoutSubscript);
					
					if(currentProp >= 0 )
					{
					    if(PropertyInfoBase.isModeUnknown(mode)) 
					    {
					    	attr = PropertyInfoBase.changeMode(attr, 'L');
							updatePropertyAttribute(aLeafPageRef.toString(), attr);
					    	
					    }
					}
					else
					{
								
						// A list property missing from the stream is created empty, so the size
						// lookups below see zero entries.
						getStream().addPageListProperty(refToPropertyWithoutSubscript, attr);
						if (!aAvoidChangeTracking)
						{
							mTopOfStreamPage.getProperty(
									refToPropertyWithoutSubscript, 
									true, 
									false,
									true, 
									mode).trackChange(null);
						}
						
					}
					// For a Java page list the authoritative size comes from size(), not from the
					// stream, which may hold fewer entries.
					boolean isJavaPageList = isJavaPageListAttribute(attr);
					int javaPageListSize = 0;
					if ( isJavaPageList )
					{	
						javaPageListSize = size(refToPropertyWithoutSubscript);
					}
					boolean addingNewEntry = false;
					
					int index;
					
					if (hasSymbolicSubscript) 
					{
						// <last> becomes size minus one; example: three entries give index 2,
						// written back as subscript 3, and an empty list gives -1, which switches
						// to adding a first entry at index 0.
						if ( subscript.equalsIgnoreCase("<last>") )
						{
							currentProp = getStream().getPropertyOffset(refToPropertyWithoutSubscript);
							if ( isJavaPageList )
							{
								index = javaPageListSize - 1;
							}
							else
							{
								index = getStream().getPageListSize( getStream().getPropertyValueOffset(currentProp)) - 1;
							}
							// resolve <last> to an actual zero based array index
							if (index == -1)
							{
								addingNewEntry = true;	
								index = 0;	// add new list
							}
							
						}
						else if ( subscript.equalsIgnoreCase("<append>") )
						{
							// <append> addresses the slot after the last entry; example: three
							// entries give index 3, so a fourth entry is always added.
							currentProp = getStream().getPropertyOffset(refToPropertyWithoutSubscript);
							if ( isJavaPageList )
							{
								index = javaPageListSize;
							}
							else
							{
								index = getStream().getPageListSize( getStream().getPropertyValueOffset(currentProp));
							}
							// set index to the non-existent entry after the last one
							addingNewEntry = true;										
						}
						else if ( subscript.equalsIgnoreCase("<prepend>") )
						{
							// <prepend> always inserts a new entry at the front.
							index = 0;
							addingNewEntry = true;										
						}
						else if ( subscript.regionMatches(true, 0, "<insert>", 0, "<insert>".length()) )
						{
							try
							{
								index = PropertyReference.getSymbolicIndex(subscript) - 1;
								addingNewEntry = true;
							}
							catch(NumberFormatException nfe)
							{
								throw new InvalidReferenceException(
										aLeafPageRef.toString(),
										"subscript " + subscript + 
										" missing index for property " + aLeafPageRef.getNodeName(i - 1));								
							}										
						}
						else
						{
							// Any other symbolic subscript is rejected.
							throw new InvalidReferenceException(
									aLeafPageRef.toString(),
									"unrecognized symbolic " + subscript + 
									" subscript for property " + aLeafPageRef.getNodeName(i - 1));										
						}									
					}
					else
					{						
						// Numeric subscripts are one-based; an entry is added only when the list
						// is empty or the index is exactly one past the end, e.g. subscript 3 on a
						// two-entry list gives index 2, equal to the size.
						index = PropertyReference.stringToIndex(subscript) - 1;

						int propOffset = getStream().getPropertyOffset(refToPropertyWithoutSubscript);
						int pageListOffset = getStream().getPropertyValueOffset(propOffset);
						int pageListSize;
						
						
						if ( isJavaPageList )
						{
							pageListSize = javaPageListSize;
						}	
						else
						{
							pageListSize = getStream().getPageListSize(pageListOffset);						
						}
						if ((pageListSize == 0) || (index == pageListSize))
						{
							addingNewEntry = true;	
						}
					}
					
					// Stream entries are padded up to the Java list size before any new entry is
					// added, so stream and Java indexes line up.
					if ( isJavaPageList )
					{
						if ( javaPageListSize > 0 )
						{
							reflectJavaPageListInStream( refToPropertyWithoutSubscript, javaPageListSize);
						}	
					}
					
					if (addingNewEntry)
					{
						// The index returned by addPageToListProperty replaces the requested one
						// and is what the rest of the loop and the rewritten reference use.
						index = getStream().addPageToListProperty(refToPropertyWithoutSubscript, index, true, false);
						bumpExpandedPagesInList(refToPropertyWithoutSubscript, index);
						if (isJavaPageListAttribute(attr) )
						{
							// For a Java page list a new wrapper is added to the parent object at
							// the same index and attached to the new entry page, addressed by its
							// one-based subscript.
							PRObjectWrapper wrapper = addObjectToJavaPageList( refToPropertyWithoutSubscript, index, true, null);
							StreamPageImpl page = 
								mTopOfStreamPage.getPage(	
										null,
										PropertyReference.addSubscript(refToPropertyWithoutSubscript, index + 1),
										false,
										false,
										'S');											
							page.attachJavaObject(wrapper);
						}

					}
					
					// Both the parsed reference and the string reference are rewritten, so later
					// iterations build prefixes with the numeric subscript and the caller gets a
					// concrete reference.
					if (hasSymbolicSubscript)
					{
						// replace the symbolic subscript for a numeric index.
						aLeafPageRef = aLeafPageRef.replaceSubscript(i - 1, index + 1);
						aAbsoluteReference = PropertyReference.replaceSubscript(aAbsoluteReference, i - 1, index + 1);
					}
					
					if (addingNewEntry && !aAvoidChangeTracking)
					{
						mTopOfStreamPage.getProperty(
								refToPropertyWithoutSubscript, 
								true, 
								false,
								true, 
								mode).trackChange(null);						
					}
					
					
				}
			}
			else
			{
				// Plain embedded pages are created only when missing; an unknown mode defaults to
				// single-page mode 'S'.
				if (getStream().getReferencePageIndex(curPageRef) < 0)
				{
					if(PropertyInfoBase.isModeUnknown(mode))
					{
						attr = "@Z:S?N:";
						mode = 'S';
					}
					
					// add virgin fragment property.
					getStream().addPageProperty(curPageRef, attr);
					if (!aAvoidChangeTracking)
					{
						mTopOfStreamPage.getProperty(
								curPageRef, 
								true, 
								false,
								true, 
								mode).trackChange(null);
					}
					
				}
			}
		}
		
		return aAbsoluteReference;
		
	}
	
	/**
	 * Records a property change: with aUsePropName the parent is this page, otherwise the parent
	 * of aAbsoluteReference taken from the top-of-stream page, or the top page itself when the
	 * reference has no parent. Only String values are passed as the new value; other values pass
	 * null. Nothing more is done when mayNeedToTrackChange returns null; otherwise the property is
	 * fetched with the same choice of reference and finishChangeTracking completes the record.
	 */
	private void trackPropertyChange(boolean aUsePropName, String aAbsoluteReference, Object aValue, char aSuggestedMode, String aOldValue, String aPropName)
	{
		StreamPageImpl parentPage;
		if ( !aUsePropName )
		{
			String parentPageRef = PropertyReference.removeLastProperty(aAbsoluteReference);
			if (parentPageRef.length() == 0)
			{
				parentPage = mTopOfStreamPage;
			}
			else
			{
				parentPage = mTopOfStreamPage.getPage(
						null, 
						parentPageRef, 
						false, 
						false, 
						'S');
			}
		}
		else
		{
			parentPage = this;
		}
		String newValue = null;
		if(aValue instanceof String)
		{
			newValue = (String)aValue;
		}
		Collection variableDescriptions = ClipboardPropertyBase.mayNeedToTrackChange(
	    		null,  
				aPropName, 
				aOldValue, 
				newValue,
				parentPage, 
				null);    
		
		if(variableDescriptions != null) 
		{
			StreamPropertyImpl prop;
			
			if (!aUsePropName)
			{
				prop =
					mTopOfStreamPage.getProperty(
							aAbsoluteReference, 
							false, 
							false, 
							true,
							aSuggestedMode);				
			}
			else
			{
				prop =
					getProperty(
							aPropName, 
							false, 
							false, 
							true,
							aSuggestedMode);				
			}
			prop.finishChangeTracking(
					variableDescriptions,
			    	parentPage,
			    	null);    			
		}		
	}




	/**
	 * Passes a string value to the Java object that owns the aggregate property, using prAdd for a
	 * new list entry and prSet to replace an existing one. Nothing happens when the property has
	 * no parent Java object. A PRRuntimeException propagates unchanged; any other exception is
	 * wrapped in one naming the list reference.
	 */
	private void setJavaPropertyValue( String aStringValueForJavaProperty, int aListIndex, boolean aAddingNewEntryToList, String aRefToAggregateProperty)
	{
		ClipboardPropertyBase listProperty = (ClipboardPropertyBase)mTopOfStreamPage.getProperty(aRefToAggregateProperty);
		PRObjectWrapper wrapper = listProperty.getParentJavaObject();
	    if ( wrapper != null )
		{
	 		try 
	 		{
	 			if (oLog.isDebugEnabled())
				{
					oLog.debug("adding element to Java Property List " + aRefToAggregateProperty);				
				}
	 			PRThread thread = getThread();
				PublicAPI tools = null;
				// without a thread no PublicAPI is passed
				if (thread != null)
				{
					tools = thread.getPublicAPI();						
				}
				
				if ( aAddingNewEntryToList )
				{
					wrapper.prAdd( tools, listProperty, listProperty.getName(), aListIndex, aStringValueForJavaProperty);
				}
				else
				{
					wrapper.prSet( tools, listProperty, listProperty.getName(), aListIndex, aStringValueForJavaProperty);
				}
			}
			catch (PRRuntimeException ex)
			{
				throw ex;												
			}	 		
			catch (Exception ex) 
			{
				throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prAdd() for Java Property List " + aRefToAggregateProperty + ".  Message: " + ex.getMessage(), ex);
			}	 	
		}		
	}

	/**
	 * Adds stream entries so the stream page list holds at least aListSize entries; the stream
	 * size counts as zero when the property is absent or its value index is negative. Example: two
	 * stream entries and a Java size of 5 add entries at indexes 2, 3 and 4; a stream already that
	 * long gets nothing.
	 */
	private void reflectJavaPageListInStream(String aRefToList, int aListSize)
	{
		int propOffset = getStream().getPropertyOffset(aRefToList);
		int pageListSize = 0;
		// does the page list exist in the stream
		if (propOffset >= 0)
		{
			int pageListIndex = getStream().getPropertyValueIndex(propOffset);
			// is the page list expanded?
			if (pageListIndex >= 0)
			{
				pageListSize = getStream().getPageListSize(
						getStream().getPageListOffset(pageListIndex));
			}
		}

		// if there are more java stored objects then there are in the stream 
		// then add those to extra stream data
		for(int index = pageListSize; index < aListSize; index++)
		{
			getStream().addPageToListProperty(aRefToList, index, true, false);
		}
	}


	/**
	 * Adds or sets a Java object in a page list of a Java parent page. A given wrapper is copied
	 * with prCopy; without one, the parent wrapper supplies a new object through prGetNew. When
	 * the parent page is null or not a Java page, no Java call is made, and the result is the
	 * copy, or null when no wrapper was given.
	 */
	private PRObjectWrapper addObjectToJavaPageList( String aRefToAggregateProperty, int aIndex,  boolean aAddingNewEntry, PRObjectWrapper aWrapper     )
	{
		PRThread thread = getThread();
		PublicAPI tools = null;
		// without a thread no PublicAPI is passed
		if (thread != null)
		{
			tools = thread.getPublicAPI();						
		}
		if (oLog.isDebugEnabled())
		{
			oLog.debug("adding Java object to list " + aRefToAggregateProperty);		
		}
		  		
		PRObjectWrapper wrapperCopy = null;
		
		// copy the wrapper if one was given
		if ( aWrapper != null )
		{
			try
			{
				wrapperCopy = aWrapper.prCopy();				
			}	 				
			catch (PRRuntimeException ex)
			{
				throw ex;								
			}
			catch (Exception ex) 
			{
				throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prCopy() for Java object to be added to " + aRefToAggregateProperty + ".  Message: " + ex.getMessage(), ex);
			}
		}
			
		// get the parent page of the list and make sure it is a Java page
		String parentPageRef = PropertyReference.removeLastProperty(aRefToAggregateProperty);
		ClipboardPageBase parentPage;
		if (parentPageRef.length() == 0)
		{
			parentPage = mTopOfStreamPage;
		}
		else
		{
			parentPage = 
				mTopOfStreamPage.getPage(
						null, 
						parentPageRef, 
						false, 
						false, 
						'S');
		}
		
		if (parentPage != null && parentPage.isJavaPage())
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("setting object in Java Page " + parentPage.getReference());
			}
			try 
			{
				ClipboardProperty listProp = mTopOfStreamPage.getProperty(aRefToAggregateProperty);
				PRObjectWrapper parentWrapper = parentPage.getAttachedJavaObject();
				if ( wrapperCopy == null )
				{
					// prGetNew runs only when no wrapper was passed, so a copied wrapper is never
					// replaced.
					wrapperCopy = parentWrapper.prGetNew( tools, listProp, listProp.getName());						
				}
				if ( aAddingNewEntry )
				{
					parentWrapper.prAdd( tools, listProp, listProp.getName(), aIndex, wrapperCopy);	
				}
				else
				{
					parentWrapper.prSet( tools, listProp, listProp.getName(), aIndex, wrapperCopy);					
				}
			}
			catch (PRRuntimeException ex)
			{
				throw ex;								
			}
			catch (Exception ex) 
			{
				throw new PRRuntimeException("exception caught during invocation of PRObjectWrapper.prSet() for Java Page " + getReference() + ".  Message: " + ex.getMessage(), ex);
			}
		}
		
		return wrapperCopy;
	}

	/**
	 * An empty class name counts as not Java; otherwise the result is whether the dictionary shows
	 * the class extending the embedded-Java class.
	 */
	boolean isJavaPage(String aAbsoluteReference)
	{
		boolean isJavaPage = false;
		String className = mTopOfStreamPage.getClassName(null, aAbsoluteReference);

		if (className.equals("")) 
		{
			isJavaPage = false;
		}
		else {
			Dictionary dictionary = getDictionary();
			isJavaPage = ClipboardUtilities.extendsEmbedJava(dictionary, className);
		}

		return isJavaPage;
	}

	
	/**
	 * The entry code inside the attribute selects cached property info; only page-list properties
	 * are checked, through their embedded page class, so every other mode gives false.
	 */
	boolean isJavaPageListAttribute(String aAttributes)
	{
		boolean isJavaPageList = false;
		ImmutablePropertyInfo propInfo = DictionaryCache.getPropertyInfo(PropertyInfoBase.getEntryCodeFromAttribute(aAttributes));						
		if ( PropertyInfoBase.isModePageList(propInfo.getMode()))
		{
			String className = propInfo.getEmbeddedPageClass();
			Dictionary dictionary = getDictionary();
			isJavaPageList = ClipboardUtilities.extendsEmbedJava(dictionary, className);			
		}
			
		return isJavaPageList;
	}
	
	/**
	 * The entry handle is first turned into a reference, then navigateToBasePage fills the pooled
	 * array with the owning page and the reference relative to it.
	 */
	public void putObject(String aReference, Object aValue) 
	{
		aReference = PropertyReference.entryHandle2Reference(aReference);
	    Object[] objParams = ObjectArrayFactory.acquire( 2);
	    ClipboardPage basePage;
		try 
		{
			PropertyReference.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPage)objParams[0];
			aReference = (String)objParams[1];					
		} 
		finally 
		{
			// The pooled array is released in finally so it goes back to the pool even when
			// navigation throws.
			ObjectArrayFactory.release( objParams);
		}
		
		// When the reference leads into another page, the value is stored there and nothing is
		// stored on this page.
		if (basePage != this)
		{
		  basePage.putObject(aReference, aValue);
		  return;
		}
		
		putObjectOverride(aReference, aValue, false, true, true);
	}
	
	/**
	 * Same routing as putObject: a page owned elsewhere is stored there, otherwise putPageOverride
	 * stores it here.
	 */
	public void putPage(String aReference, ClipboardPage aValue)
	{
		aReference = PropertyReference.entryHandle2Reference(aReference);
	    Object[] objParams = ObjectArrayFactory.acquire( 2);
	    ClipboardPage basePage;
		try 
		{
			PropertyReference.navigateToBasePage(this, aReference, objParams);
			basePage = (ClipboardPage)objParams[0];
			aReference = (String)objParams[1];					
		} 
		finally 
		{
			ObjectArrayFactory.release( objParams);
		}
		
		if (basePage != this)
		{
		  basePage.putPage(aReference, aValue);
		  return;
		}
		
		putPageOverride(aReference, aValue, false, true, true);
	}
	
	/**
	 * True only when the parent page's class name starts with "Code-", the last property has a
	 * subscript and the unsubscripted property has mode 'L'. Even then the result is false when
	 * the top page holds no non-empty embedded stream list for that property while the stream list
	 * already has entries.
	 */
	private boolean isReferenceToEmbeddedStreamPage(String aAbsoluteReference)
	{
		boolean embedStream = false;
		String refToEmbeddedPageListString = null;
		String leafClassName =
			mTopOfStreamPage.getClassName(
					null, 
					PropertyReference.removeLastProperty(aAbsoluteReference));			
		if ( leafClassName.startsWith( "Code-"))
		{
			String subscript = PropertyReference.getSubscriptOfLastProperty(aAbsoluteReference);
			if (subscript != null) 
			{
				// Make sure the property containing the embedded stream page list exists
				refToEmbeddedPageListString = PropertyReference.removeSubscript(aAbsoluteReference);
				char mode = PropertyInfoBase.getModeFromAttribute(
						mTopOfStreamPage.getAttribute(
								null, 
								refToEmbeddedPageListString, 
								false)); 
				if (mode == 'L') 
				{
					embedStream = true;
					boolean haveEmbeddedPageList = false;
					if (mTopOfStreamPage.mEmbeddedPageListStreams != null)
					{
						List embeddedPageList = (List)mTopOfStreamPage.mEmbeddedPageListStreams.get(
								PropertyReferencePool.get(
										refToEmbeddedPageListString));
						if (embeddedPageList != null &&
							embeddedPageList.size() > 0)
						{
							haveEmbeddedPageList = true;
						}
					}
					// Without registered embedded streams, a list already filled in the stream is
					// kept as ordinary stream data rather than embedded.
					if (!haveEmbeddedPageList &&
						mTopOfStreamPage.sizeInStream(null, refToEmbeddedPageListString, -1, mode, true) > 0)
					{
						// the list already has entries in the stream
						embedStream = false;
					}
				}
			}
		}		
		return embedStream;
	}

}
