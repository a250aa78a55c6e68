/*
 * Turns an indexed access whose collection is a field access onto a page into one field access
 * node. The new node keeps the collection's record, name and checked flag, and adds the index
 * selector and the collection's type. The node's own type is that of the whole indexed access.
 * createIfAccessIntoPage is the guarded way in: it returns null unless the collection is an
 * ILFieldAccess that PageAccessGenerator reports as onto a page.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.internal.generator.java.PageAccessGenerator;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class IndexedPropertyAccess extends ILFieldAccess
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	private final ILExpression selector;

	/**
	 * Type of the collection before indexing. It is kept because the superclass type holds the
	 * indexed result, not the collection.
	 */
	private final ILType collectionType;

	public static IndexedPropertyAccess createIfAccessIntoPage( ILIndexedAccess indexNode )
	{
		ILExpression ilExpression = indexNode.getCollection();
		// Stays null when the collection is not a field access onto a page, so callers must check
		// for null.
		IndexedPropertyAccess result = null;
		if( ilExpression instanceof ILFieldAccess )
		{
			if( PageAccessGenerator.isAccessOntoPage( (ILFieldAccess)ilExpression ) )
			{
				// Only FORCE_READ_VIA_PROP_REF is carried over from the collection; no other hints
				// reach the new node.
				if ( indexNode.getCollection().hasHint( ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF ) )
				{
					result = new IndexedPropertyAccess( indexNode, ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF );
				}
				else
				{
					result = new IndexedPropertyAccess( indexNode );
				}
			}
		}
		return result;
	}

	/**
	 * The collection must be an ILFieldAccess, or the casts throw ClassCastException.
	 */
	public IndexedPropertyAccess( ILIndexedAccess indexNode )
	{
		super(
						indexNode.getType(),
						((ILFieldAccess)indexNode.getCollection()).getRecord(),
						((ILFieldAccess)indexNode.getCollection()).getName(),
						((ILFieldAccess)indexNode.getCollection()).isChecked()
		);

		this.selector = indexNode.getSelector();
		this.collectionType = indexNode.getCollection().getType();
	}

	/**
	 * Same as the constructor above, except that the given hints are forwarded to the
	 * ILFieldAccess superclass.
	 */
	public IndexedPropertyAccess( ILIndexedAccess indexNode, ILExpression.CompilerHints ... hints )
	{
		super(
						indexNode.getType(),
						((ILFieldAccess)indexNode.getCollection()).getRecord(),
						((ILFieldAccess)indexNode.getCollection()).getName(),
						((ILFieldAccess)indexNode.getCollection()).isChecked(),
						hints
		);

		this.selector = indexNode.getSelector();
		this.collectionType = indexNode.getCollection().getType();
	}

	public ILExpression getSelector()
	{
		return selector;
	}

	public ILType getCollectionType()
	{
		return collectionType;
	}
}
