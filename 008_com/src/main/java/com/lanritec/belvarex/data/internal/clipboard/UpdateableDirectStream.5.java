package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

public final class UpdateableDirectStream extends DirectStream
{

	/**
	 * @param aPropertyName
	 *            Name of page property. That is, a reference with one property
	 *            to add to clipboard.
	 * @param aAttributeString
	 *            The attribute string (optional) of the page property added. If
	 *            the string is null then a default value will be used
	 * @return false if the page already exists
	 */

	boolean addPageProperty(
		String aPropertyName,
		String aAttributeString )
	{
		try
		{
			// Adding an existing page is a no-op that returns false and does not touch the buffer.
			int existingPageIndex = getReferencePageIndex( aPropertyName );
			
			if( existingPageIndex != -1 )
			{
				return false; // page already exists
			}
			
			// The buffer may be shared with other streams, so it is copied before any write.
			copyBufferIfShared();
			
			// default attribute string when none is given
			if( aAttributeString == null )
			{
				aAttributeString = "@Z:S?N";
			}
			
			int valueIndex = addPage( aPropertyName );
			
			// The page is stored in section 'P' with its new page index as the value.
			return addOrUpdateProperty( aPropertyName, null, -1, 'P', aAttributeString, valueIndex );
			
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}
	
	/**
	 * @param aPropertyName
	 *            Name of group property. That is, a reference with one property
	 *            to add to clipboard.
	 * @param aAttributeString
	 *            The attribute string (optional) of the group property added.
	 *            If the string is null then a default value will be used
	 * @return index of the new page, or of the existing page if there is one
	 */
	
	int addGroupProperty(
		String aPropertyName,
		String aAttributeString )
	{
		try
		{
			int existingPageIndex = getReferencePageIndex( aPropertyName );
			
			if( existingPageIndex != -1 )
			{
				// Unlike addPageProperty this returns the existing page index, so callers can
				// always use the result.
				return existingPageIndex; // page already exists
			}
			
			copyBufferIfShared();
			
			// default attribute string when none is given
			if( aAttributeString == null )
			{
				aAttributeString = "@Z:U?N";
			}
			
			int valueIndex = addPage( aPropertyName );
			
			// The return value of addOrUpdateProperty is ignored here; the page index is what
			// callers need.
			addOrUpdateProperty( aPropertyName, null, -1, 'P', aAttributeString, valueIndex );
			
			return valueIndex;
			
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}
	
	/**
	 * @param aReference
	 *            Name of page list property to add. That is, a page list
	 *            reference to add to clipboard.
	 * @param aAttribute
	 *            the attribute string of the page list property to be added
	 */
	
	boolean addPageListProperty(
		String aReference,
		String aAttribute )
	{
		copyBufferIfShared();
		return addOrUpdateProperty( aReference, null, -1, 'L', aAttribute, -1 );
	}
	
	/**
	 * @param aPropertyName
	 *            Reference of the property to which the message is added.
	 * @param aMessage
	 *            The text of the message
	 */
	
	void addMessage(
		String aPropertyName,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int propOffset = getPropertyOffset( aPropertyName );
			
			// Messages attach only to live property entries; a deleted entry counts as missing.
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aPropertyName );
			}
			
			int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			// Adding the message string can move entries in the stream, so the property offset is
			// looked up again before the M field is written.
			propOffset = getPropertyOffset( aPropertyName );
			
			setPropertyField( propOffset, 'M', newMsgIndex );
			
			// add the messages attribute
			
			String origAttr = getPropertyAttributeString( propOffset );
			// The property's attribute gets the "@E" flag; it is rewritten only when it actually
			// changed.
			String updatedAttr = PropertyInfoBase.addAttribute( origAttr, "@E" );
			if( !origAttr.equals( updatedAttr ) )
			{
				int attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				updateAttribute( attrOffset, getPropertySectionID( propOffset ), updatedAttr );
			}
			
			// A page holding a property with a message is marked invalid with 'N'.
			setParentPageValidity( aPropertyName, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * @param aPropertyName
	 *            Reference of the property from which the message is cleared.
	 * @param aMessage
	 *            The text of the message
	 */
	
	void clearMessage(
		String aPropertyName,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int propOffset = getPropertyOffset( aPropertyName );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aPropertyName );
			}
			
			int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
			int newMsgIndex = clearMessageFromExisting( originalMessagesIndex, aMessage );
			// The offset is looked up again because the string table changed and entries may have
			// moved.
			propOffset = getPropertyOffset( aPropertyName );
			
			setPropertyField( propOffset, 'M', newMsgIndex );
			
			// add the messages attribute
			
			String origAttr = getPropertyAttributeString( propOffset );
			// The "@E" flag is still added when a message is cleared; it is not removed even when
			// no messages remain.
			String updatedAttr = PropertyInfoBase.addAttribute( origAttr, "@E" );
			if( !origAttr.equals( updatedAttr ) )
			{
				int attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				updateAttribute( attrOffset, getPropertySectionID( propOffset ), updatedAttr );
			}
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 *
	 * @param aPageIndex
	 *            the page index which to add the message
	 * @param aMessage
	 *            the message to add to the page
	 */
	
	void addMessageToPage(
		int aPageIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			
			int originalMessagesIndex = getPageMessagesIndex( aPageIndex );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			setPageField( aPageIndex, 'M', newMsgIndex );
			// Adding a message marks the page itself invalid with status 'N'.
			setPageField( aPageIndex, 'S', 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * @param aReference
	 *            Reference of the list property.
	 * @param aIndex
	 *            Local part of index. This is the relative from aReference,
	 *            which should NOT include any other index.
	 * @param aMessage
	 *            text of message to clear
	 */
	
	void clearMessageFromListProperty(
		String aReference,
		int aIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int entryOffset = -1;
			int propOffset = getPropertyOffset( aReference );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aReference );
			}
			
			char section = getPropertySectionID( propOffset );
			int listOffset = getPropertyValueOffset( propOffset );
			
			// String lists, section 'S', and page lists have different entry layouts, so each uses
			// its own offset lookup.
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			int originalMessagesIndex = getListEntryMessagesIndex( entryOffset );
			int newMsgIndex = clearMessageFromExisting( originalMessagesIndex, aMessage );
			
			// Deleting and adding strings can relocate the list, so the list and entry offsets are
			// worked out again before the messages index is written back.
			propOffset = getPropertyOffset( aReference );
			listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			setListEntryMessages( entryOffset, newMsgIndex );
			// Clearing also marks the parent page invalid, the same as adding does.
			setParentPageValidity( aReference, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * @param aReference
	 *            Reference of the list property.
	 * @param aIndex
	 *            Local part of index. This is the relative from aReference,
	 *            which should NOT include any other index.
	 * @param aMessage
	 *            text of message
	 */
	
	void addMessageToListProperty(
		String aReference,
		int aIndex,
		String aMessage )
	{
		try
		{
			copyBufferIfShared();
			int entryOffset = -1;
			int propOffset = getPropertyOffset( aReference );
			
			if( propOffset < 0 || isDeletedPropertyEntry( propOffset ) )
			{
				throw new PRRuntimeException( "cannot add message to non-existant property: " + aReference );
			}
			
			char section = getPropertySectionID( propOffset );
			int listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			int originalMessagesIndex = getListEntryMessagesIndex( entryOffset );
			int newMsgIndex = addMessageToExisting( originalMessagesIndex, aMessage );
			
			// Entry offsets found before addMessageToExisting may be stale after the string table
			// changes, so they are worked out again here.
			propOffset = getPropertyOffset( aReference );
			listOffset = getPropertyValueOffset( propOffset );
			
			if( section == 'S' )
			{
				entryOffset = getStringListEntryOffset( listOffset, aIndex );
			}
			else
			{
				entryOffset = getPageListEntryOffset( listOffset, aIndex );
			}
			
			setListEntryMessages( entryOffset, newMsgIndex );
			
			setParentPageValidity( aReference, 'N' );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		
	}
	
	/**
	 * Set the validity indicator of page containing property.
	 *
	 * @param aPropertyName
	 *            Reference of the property whose parent page is updated.
	 * @param aValidity
	 *            Validity indicator to set parent page.
	 */
	
	private void setParentPageValidity(
		String aPropertyName,
		char aValidity )
	{
		try
		{
			String parentPageRef = PropertyReferenceUtilities.removeLastProperty( aPropertyName, this.getEnvAdapter() );
			int parentPageIndex = getReferencePageIndex( parentPageRef );
			
			setPageField( parentPageIndex, 'S', (int)aValidity );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Set the messages in the list entry.
	 *
	 * @param aListEntryOffset
	 *            offset to the list entry
	 * @param aMessagesIndex
	 *            the list entry messages index
	 */
	
	void setListEntryMessages(
		int aListEntryOffset,
		int aMessagesIndex )
	{
		try
		{
			copyBufferIfShared();
			// The messages index sits 4 bytes into a list entry, after the value int.
			ByteArrayUtil.putInt( getByteStream(), aListEntryOffset + 4, false, aMessagesIndex, getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Set the value in the list entry.
	 *
	 * @param aListEntryOffset
	 *            offset to the list entry
	 * @param aListEntryValue
	 *            the list entry value
	 */
	
	void setListEntryValue(
		int aListEntryOffset,
		int aListEntryValue )
	{
		try
		{
			copyBufferIfShared();
			ByteArrayUtil.putInt( getByteStream(), aListEntryOffset, false, aListEntryValue, getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Add a message string to an existing message string. Message strings
	 * delimited with newline characters.
	 *
	 * @param aExistingMessageIndex
	 *            existing message string index. This index may be -1 if there
	 *            are no messages.
	 * @param aNewMessage
	 *            message to add onto existing message string
	 * @return new list of messages string table index
	 */
	
	private int addMessageToExisting(
		int aExistingMessageIndex,
		String aNewMessage )
	{
		try
		{
			// A null or empty message leaves the messages as they are and returns the same index.
			if( (aNewMessage == null) || (aNewMessage.length() == 0) )
			{
				return aExistingMessageIndex;
			}
			
			StringBuilder buff = StringBuilderFactory.acquire( 256 );
			
			if( aExistingMessageIndex != -1 )
			{
				String origMsgs = getStringUsingIndex( aExistingMessageIndex );
				
				// A message already present after a newline is not added twice. A match at
				// position 0 gives 0, not > 0, so a first message equal to aNewMessage is appended
				// again.
				if( origMsgs.indexOf( "\n" + aNewMessage ) > 0 )
				{
					StringBuilderFactory.release( buff );
					return aExistingMessageIndex;
				}
				
				// The old joined string is dropped and a new one holding old + '\n' + new is
				// added, so the returned index differs from the input index. For example "A" plus
				// "B" becomes "A\nB" at a new index.
				deleteString( aExistingMessageIndex );
				buff.append( origMsgs ).append( '\n' );
			}
			
			buff.append( aNewMessage );
			
			int newMsgIndex = addString( StringBuilderFactory.exchangeForString( buff ) );
			
			return newMsgIndex;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Remove a message from an existing list of messages. Message strings
	 * delimited with newline characters.
	 *
	 * @param aExistingMessageIndex
	 *            existing message string index. This index may be -1 if there
	 *            are no messages.
	 * @param aMessage
	 *            message to remove from message string index if exists
	 * @return updated message string table index
	 */
	
	private int clearMessageFromExisting(
		int aExistingMessageIndex,
		String aMessage )
	{
		try
		{
			if( (aMessage == null) || (aMessage.length() == 0) )
			{
				return aExistingMessageIndex;
			}
			
			StringBuilder buff = StringBuilderFactory.acquire( 256 );
			
			if( aExistingMessageIndex != -1 )
			{
				String origMsgs = getStringUsingIndex( aExistingMessageIndex );
				
				// Only the first occurrence of aMessage is removed, and it may match part of a
				// longer line.
				int startIdx = origMsgs.indexOf( aMessage );
				
				if( startIdx >= 0 )
				{
					int endIdx = origMsgs.indexOf( '\n', startIdx );
					
					// The match is on the last line. The newline before it is dropped too, unless
					// it is the first line. For example removing "B" from "A\nB" leaves "A".
					if( endIdx == -1 || (endIdx + 1) == origMsgs.length() )
					{
						buff.append( origMsgs.substring( 0, startIdx > 0 ? startIdx - 1
																		 : startIdx ) );
					}
					else
					{
						// The match is on the first line of several, so the text after its newline
						// is kept. For example removing "A" from "A\nB" leaves "B".
						if( startIdx == 0 )
						{
							buff.append( origMsgs.substring( endIdx + 1, origMsgs.length() ) );
						}
						else
						{
							// The match is on a middle line: keep the text before its preceding
							// newline and everything from its ending newline on. For example
							// removing "B" from "A\nB\nC" leaves "A\nC".
							buff.append( origMsgs.substring( 0, startIdx - 1 ) )
								.append( origMsgs.substring( endIdx, origMsgs.length() ) );
						}
					}
				}
				else
				{
					buff.append( origMsgs );
				}
				
				deleteString( aExistingMessageIndex );
			}
			
			// A new string is always added, even when nothing matched or the result is empty. With
			// no existing index the result is the index of an empty string.
			int newMsgIndex = addString( StringBuilderFactory.exchangeForString( buff ) );
			
			return newMsgIndex;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Add an empty property. This is appropriate when a null property is added
	 * but still must be in the stream. Values will be null, attributes will be
	 * empty.
	 *
	 * @param aAbsoluteReference
	 *            absolute reference of property, that is, it starts with a
	 *            single-quoted page reference and ends with the name of the
	 *            property. For example, 'Primary'.Date.
	 * @param aAttribute
	 *            attribute of null property.
	 */
	
	boolean addEmptyProperty(
		String aAbsoluteReference,
		String aAttribute )
	{
		copyBufferIfShared();
		return addOrUpdateProperty( aAbsoluteReference, null, -1, deriveSectionIDFromAttribute( aAttribute ), aAttribute, -1 );
	}
	
	/**
	 * Add or update an existing property. Give either an absolute reference
	 * (page view) or the parent page index and property name (property view).
	 *
	 * @param aAbsoluteRef
	 *            absolute reference of the property. If null, then page index
	 *            and property name are required.
	 * @param aSimplePropName
	 *            Simple (not dot-dot) property name to add to page. Required if
	 *            absolute reference is null.
	 * @param aPageIndex
	 *            index of parent page to which this property should be added.
	 *            It is ignored if the absolute reference is given.
	 * @param aValueSectionID
	 *            section ID of property to add
	 * @param aAttributeString
	 *            attribute of property to add
	 * @param aValue
	 *            value index of property to add; -1 if none
	 * @return true if a new property was added, false if an existing one was
	 *         updated
	 */
	
	private boolean addOrUpdateProperty(
		String aAbsoluteRef,
		String aSimplePropName,
		int aPageIndex,
		char aValueSectionID,
		String aAttributeString,
		int aValue )
	{
		// Held outside the try so finally can release it whatever path is taken.
		byte[] hashCode = null;
		
		try
		{
			boolean addedNewProperty = true;
			int nameStringIndex;
			int propOffset = -1, attrOffset;
			int leafPageIndex;
			int propOffsetFromPage;
			PropertyReference.I absoluteRef = null;
			
			boolean usingAbsoluteRef;
			
			String propName = null;
			
			if( aAbsoluteRef != null )
			{
				usingAbsoluteRef = true;
				absoluteRef = PropertyReferencePoolImpl.get( aAbsoluteRef );
				// The leaf page is resolved from the absolute reference; aPageIndex is ignored on
				// this path.
				leafPageIndex = getLeafPageIndex( absoluteRef, false );
				propName = absoluteRef.getLastProperty( false, true );
				propOffset = getPropertyOffset( absoluteRef, false );
			}
			else
			{
				usingAbsoluteRef = false;
				leafPageIndex = aPageIndex;
				propName = aSimplePropName;
				propOffset = getPropertyOffset( aPageIndex, aSimplePropName );
			}
			
			propOffsetFromPage = getPropertyOffsetFromPage( leafPageIndex, propName, false );
			
			if( propOffset >= 0 )
			{ // update existing property
				attrOffset = getPropertyFieldIndex( propOffset, 'A' );
				// An entry without an attribute was allocated but never filled, so it is filled in
				// rather than updated.
				boolean updatingProperty = attrOffset >= 0;
				
				if( updatingProperty )
				{
					// remove old property value
					deletePropertyValue( leafPageIndex, propOffsetFromPage );
					
					setPropertyField( propOffset, 'V', aValue );
					
					int originalMessagesIndex = getPropertyFieldIndex( propOffset, 'M' );
					
					if( originalMessagesIndex != -1 )
					{
						deleteString( originalMessagesIndex );
						setPropertyField( propOffset, 'M', -1 );
					}
					
					updateAttribute( attrOffset, aValueSectionID, aAttributeString );
					
					addedNewProperty = false;
				}
				else
				{ // the property entry exists but has no attribute; fill in
				  // its {A, N, V, M} fields
					
					nameStringIndex = addString( propName );
					attrOffset = addAttribute( aValueSectionID, aAttributeString );
					
					// addString and addAttribute can grow the stream and move entries, so the
					// property offset is looked up again before its fields are written.
					if( usingAbsoluteRef )
					{
						propOffset = getPropertyOffset( absoluteRef, false );
					}
					else
					{
						propOffset = getPropertyOffset( aPageIndex, aSimplePropName );
					}
					
					setPropertyField( propOffset, 'N', nameStringIndex );
					setPropertyField( propOffset, 'V', aValue );
					setPropertyField( propOffset, 'M', -1 );
					setPropertyField( propOffset, 'A', attrOffset );
				}
			}
			else
			{ // add new property
				String leafPageRef = null;
				String subscript = null;
				int relativePageIndex = -1;
				
				if( usingAbsoluteRef )
				{
					subscript = absoluteRef.getLastSubscript();
				}
				
				// A reference that ends in a string subscript adds a property named by that
				// subscript to the page named without it; numeric or symbolic indexes are refused.
				if( subscript != null )
				{
					if( PropertyReferenceUtilities.isIndex( subscript ) ||
							PropertyReferenceUtilities.isSymbolic( subscript ) )
					{
						throw new PRRuntimeException( "addProperty does not accept reference ending in index" );
					}
					leafPageRef = absoluteRef.removeSubscript().toString();
					propName = subscript; // use the subscript as the name of
					// the property being added
				}
				else if( usingAbsoluteRef )
				{
					leafPageRef = absoluteRef.removeLastProperty().toString();
				}
				
				if( usingAbsoluteRef )
				{
					relativePageIndex = getReferencePageIndex( leafPageRef );
				}
				else
				{
					relativePageIndex = aPageIndex;
				}
				
				nameStringIndex = addString( propName );
				
				attrOffset = addAttribute( aValueSectionID, aAttributeString );
				
				int emptyEntryOffsetRelToThisPagesPropEntries = findReusablePropertyEntryOffset( relativePageIndex );
				
				// allocate a property entry
				if( emptyEntryOffsetRelToThisPagesPropEntries == -1 )
				{
					// No deleted slot can be reused, so the page grows by at least one entry.
					emptyEntryOffsetRelToThisPagesPropEntries = expandPageCapacity( relativePageIndex, 1 );
				}
				
				// find the offset of this page's property entries
				
				int absBeginOfPagesPropEntries = getFirstPropertyEntryOffset( relativePageIndex );
				
				// insert the new property keeping the property entries
				// within the page ordered by hash
				
				propOffset = binarySearchOnHashedReference( propName,
						absBeginOfPagesPropEntries,
						getNumPropEntries( relativePageIndex ),
						24,
						true );
				
				// A deleted entry at the slot is reused in place; only its old name string is
				// released so it does not stay in the string table.
				if( isDeletedPropertyEntry( propOffset ) )
				{
					deleteString( getPropertyFieldIndex( propOffset, 'N' ) );
				}
				else if( absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries < propOffset )
				{
					// The free entry lies before the insertion slot: shift each entry between them
					// down one slot, which frees the slot just before propOffset, hence the step
					// back of 24 below.
					for( int offset = absBeginOfPagesPropEntries +
						emptyEntryOffsetRelToThisPagesPropEntries; offset < propOffset; offset += 24 )
					{
						ByteArrayUtil.putByteArray(
							getByteStream(),
							offset,
							false,
							getByteStream(),
							offset + 24,
							24,
							getEnvAdapter() );
					}
					propOffset -= 24;
				}
				else if( absBeginOfPagesPropEntries + emptyEntryOffsetRelToThisPagesPropEntries > propOffset )
				{
					// The free entry lies after the insertion slot: shift entries up one slot so
					// that propOffset itself becomes free.
					for( int offset = absBeginOfPagesPropEntries +
						emptyEntryOffsetRelToThisPagesPropEntries; offset > propOffset; offset -= 24 )
					{
						ByteArrayUtil.putByteArray(
							getByteStream(),
							offset,
							false,
							getByteStream(),
							offset - 24,
							24,
							getEnvAdapter() );
					}
				}
				
				hashCode = hash( propName, false, getEnvAdapter() );
				
				// The first 8 bytes of a property entry hold the name hash that the binary search
				// orders by; N, V, M and A follow at offsets 8, 12, 16 and 20, filling the 24-byte
				// entry.
				ByteArrayUtil.putByteArray( getByteStream(),
						propOffset,
						false,
						hashCode,
						8,
						getEnvAdapter() );
				
				setPropertyField( propOffset, 'N', nameStringIndex );
				setPropertyField( propOffset, 'V', aValue );
				setPropertyField( propOffset, 'A', attrOffset );
				setPropertyField( propOffset, 'M', -1 );
			}
			
			return addedNewProperty;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
		finally
		{
			// The hash buffer goes back to the environment adapter only when the hash code map is
			// off, and it is released even when the update throws.
			if( !StorageStreamCommonImpl.gUseHashCodeMap )
			{
				getEnvAdapter().release( hashCode );
			}
		}
	}
	
	/**
	 * Find a deleted property entry of this page that can be reused. If there
	 * is none, return -1.
	 *
	 * @param aPageIndex
	 *            parent page index
	 * @return offset of the reusable entry from the page's first property
	 *         entry; -1 if no reusable entry
	 */
	
	private int findReusablePropertyEntryOffset(
		int aPageIndex )
	{
		try
		{
			int numProperties = getNumPropEntries( aPageIndex );
			int propOffset = 0;
			int absOffsetToFirstProperty = getFirstPropertyEntryOffset( aPageIndex );
			
			for( int i = 0; i < numProperties; i++ )
			{
				// Entries are 24 bytes apart; the result is relative to the first entry, so 0
				// means the first slot.
				if( isDeletedPropertyEntry( absOffsetToFirstProperty + propOffset ) )
				{
					return propOffset;
				}
				
				propOffset += 24;
			}
			
			return -1;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Set a value of one of this property's fields. Used to update a value
	 * after it's added.
	 *
	 * @param aPropertyOffset
	 *            offset to property index entry in the index section
	 * @param aFieldCode
	 *            one-character field code from among the fields defined for
	 *            PROPERTY section
	 * @param aValue
	 *            new value of the given field
	 */
	
	private void setPropertyField(
		int aPropertyOffset,
		char aFieldCode,
		int aValue )
	{
		try
		{
			int fieldOffset;
			
			switch( aFieldCode )
			{
			case 'N':
				fieldOffset = 8;
				break;
			case 'V':
				fieldOffset = 12;
				break;
			case 'M':
				fieldOffset = 16;
				break;
			case 'A':
				fieldOffset = 20;
				break;
			default:
				throw new PRRuntimeException( "unknown field code: " + aFieldCode );
			}
			
			ByteArrayUtil.putInt( getByteStream(),
					aPropertyOffset + fieldOffset,
					false,
					aValue,
					getEnvAdapter() );
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Expand this page's property capacity, either in place from an abutting
	 * empty entry or by relocating the page entry. Caller must update property
	 * entries.
	 *
	 * @param aPageIndex
	 *            numeric index of the page; that is the index part of the
	 *            "page offset"
	 * @param aNumNewProperties
	 *            number of properties to add
	 * @return offset of the first new property entry from the page's first
	 *         property entry
	 */
	
	private int expandPageCapacity(
		int aPageIndex,
		int aNumNewProperties )
	{
		try
		{
			// A negative page entry offset means the page is unused, so it cannot be expanded.
			if( getPageEntryOffset( aPageIndex ) < 0 )
			{
				throw new InvalidParameterException( "aPageIndex",
					getClass().getName(),
					"expandPageCapacity(int, int)",
					"page index cannot be negative" );
			}
			
			int numPropEntries = getNumPropEntries( aPageIndex );
			
			// always expand the property section by at least half the size of
			// the extant set of properties
			
			aNumNewProperties = Math.max( aNumNewProperties, numPropEntries / 2 );
			
			int bytesNeeded = aNumNewProperties * 24;
			int abuttingEntryIndex = findAbuttingPageEntry( aPageIndex );
			
			if( abuttingEntryIndex >= 0 )
			{ // page is abutted by another entry
				
				boolean mustRelocate = true;
				int abuttingEntryOffset = getPageEntryOffset( abuttingEntryIndex );
				
				// A negative page entry offset marks an unused entry; its absolute value is where
				// the free block starts.
				if( abuttingEntryOffset < 0 )
				{ // page is abutted by an empty entry; expand if there's room
					
					abuttingEntryOffset = Math.abs( abuttingEntryOffset );
					
					// is abutting entry big enough?
					// YES: get more capacity from abutting entry
					// NO: move
					
					int emptyEntrySize = ByteArrayUtil.getInt( getByteStream(), getSectionEntriesOffset( 'P' ) +
							abuttingEntryOffset );
					
					if( emptyEntrySize >= bytesNeeded )
					{ // expand this page and write a new empty entry after this
						// page
						
						mustRelocate = false;
						
						// The page grows in place into the abutting free block, and what remains
						// of the block is written back as a smaller unused entry.
						writeUnusedPageEntry( abuttingEntryIndex, (abuttingEntryOffset + bytesNeeded),
								(emptyEntrySize - bytesNeeded) );
					}
				}
				
				if( mustRelocate )
				{ // must relocate: can't expand page
					
					int emptyPageIndex = findEmptyIndex( 'P' );
					
					if( emptyPageIndex == -1 )
					{
						emptyPageIndex = expandCapacity( 'P', 0, -1 ); // expand
						// page
						// index
					}
					
					int pageSize = getPageEntrySize( aPageIndex );
					// A free block of the full new size is tried first; only when none fits is the
					// page section grown and the new page appended at its end.
					int newPageOffset = reusePageEntry( (pageSize + bytesNeeded) );
					
					if( newPageOffset == -1 )
					{
						ensureCapacity( 'P', (pageSize + bytesNeeded) );
						newPageOffset = getSectionEntriesSize( 'P' );
						changeSectionSize( 'P', (pageSize + bytesNeeded) );
					}
					
					// copy old page entry to new one
					
					int oldPageOffset = getPageEntryOffset( aPageIndex );
					
					ByteArrayUtil.putByteArray( getByteStream(),
							(getSectionEntriesOffset( 'P' ) +
								newPageOffset),
							false,
							getByteStream(),
							(getSectionEntriesOffset( 'P' ) +
								oldPageOffset),
							pageSize,
							getEnvAdapter() );
					
					setPageEntryOffset( aPageIndex, newPageOffset );
					// The old page location becomes an unused entry, reachable through the free
					// page index, so reusePageEntry can hand it out later.
					writeUnusedPageEntry( emptyPageIndex, oldPageOffset, pageSize );
				}
			}
			else
			{
				// With no abutting entry the page is taken to end the section, so the section
				// simply grows by bytesNeeded.
				if( !enoughRoomInSection( 'P', bytesNeeded ) )
				{
					expandCapacity( 'P', bytesNeeded, aPageIndex );
				}
				
				changeSectionSize( 'P', bytesNeeded );
			}
			
			// offset of the first new property entry
			
			int firstNewEntryOffset = getPageEntrySize( aPageIndex ) - 9;
			
			initializePropertyEntries( aPageIndex, firstNewEntryOffset, aNumNewProperties );
			
			int newPropTotal = numPropEntries + aNumNewProperties;
			setPageField( aPageIndex, 'C', newPropTotal );
			
			UpdateableDirectStreamFactory.logPageExpansion( newPropTotal );
			
			return firstNewEntryOffset;
		}
		catch( BadStreamDataException e )
		{
			throw new PRRuntimeException( e );
		}
	}
	
	/**
	 * Try to find an existing, unused entry of at least the given size. Writes
	 * the rest of the reused entry back as a new "unused" page entry.
	 *
	 * @param aRequiredSize
	 *            size of needed free entry
	 * @return offset to reusable entry; -1 if no reusable entry found
	 */
	
	private int reusePageEntry(
		int aRequiredSize )
	{
		for( int i = 0; i < getSectionNumIndexes( 'P' ); i++ )
		{
			try
			{
				int emptyEntryOffset = getPageEntryOffset( i );
				
				// Offsets of -1 and above count as in use; only offsets below -1 mark free blocks.
				if( emptyEntryOffset >= -1 )
				{
					continue; // entry is being used
				}
				
				emptyEntryOffset = Math.abs( emptyEntryOffset );
				
				int absoluteEntryOffset = getSectionEntriesOffset( 'P' ) +
					emptyEntryOffset;
				
				int emptyEntrySize = ByteArrayUtil.getInt( getByteStream(), absoluteEntryOffset );
				
				if( emptyEntrySize < aRequiredSize )
				{
					continue; // entry isn't big enough
				}
				
				// The front of the free block is handed out and the remainder, which may be zero
				// bytes, stays as an unused entry.
				writeUnusedPageEntry( i, (emptyEntryOffset + aRequiredSize), (emptyEntrySize - aRequiredSize) );
				
				return emptyEntryOffset;
			}
			catch( BadStreamDataException e )
			{
				throw new PRRuntimeException( e );
			}
		}
		
		return -1;
	}
	
}
