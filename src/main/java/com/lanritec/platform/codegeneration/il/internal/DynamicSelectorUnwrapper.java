/*
 * Walks a chain of field and indexed accesses from the outermost node down toward its root record.
 * On the way it collects each selector that is neither an ILConstant nor an ILPageRecordType. Type
 * conversions are looked through, and constants end the walk. All the work runs in the
 * constructor, so the list is complete as soon as the object exists.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.LinkedList;

public class DynamicSelectorUnwrapper extends DefaultActionNodeVisitor<Void>
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	/**
	 * getDynamicSelectors returns this same list, so callers see and can change it.
	 */
	private final LinkedList<ILExpression> dynamicSelectors = new LinkedList<ILExpression>();

	public DynamicSelectorUnwrapper( ILFieldAccess unwrap )
	{
		unwrap.accept( this );
	}

	@Override
	protected Void handle( ILNode ilNode )
	{
		// Returns null without descending, so nothing beneath such a node is collected.
		return null;
	}

	@Override
	public Void visit( ILFieldAccess ilFieldAccess )
	{
		// IndexedPropertyAccess is a subtype of ILFieldAccess and reaches this overload, so its
		// selector is picked up only through this explicit check.
		if( ilFieldAccess instanceof IndexedPropertyAccess )
		{
			IndexedPropertyAccess ipa = (IndexedPropertyAccess)ilFieldAccess;
			ILExpression selector = ipa.getSelector();

			if( !(selector instanceof ILConstant) && !(selector instanceof ILPageRecordType) )
			{
				// The walk runs from the outside in, and each selector is added at the front, so
				// the list ends up innermost first. For example, with x[i][j], j is found first,
				// then i goes in front of it, giving [i, j].
				dynamicSelectors.addFirst( selector );
			}
		}

		ilFieldAccess.getRecord().accept( this );
		return null;
	}

	@Override
	public Void visit( ILIndexedAccess ilIndexedAccess )
	{
		ILExpression selector = ilIndexedAccess.getSelector();

		if( !(selector instanceof ILConstant) && !(selector instanceof ILPageRecordType) )
		{
			dynamicSelectors.addFirst( selector );
		}

		ilIndexedAccess.getCollection().accept( this );
		return null;
	}

	@Override
	public Void visit( ILTypeConvert ilTypeConvert )
	{
		ilTypeConvert.getSource().accept( this );
		return null;
	}

	@Override
	public Void visit( ILConstant ilConstant )
	{
		return null;
	}

	public LinkedList<ILExpression> getDynamicSelectors()
	{
		return dynamicSelectors;
	}
}
