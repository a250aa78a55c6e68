package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Map;

/**
 * Class used in change notification to contain information on a specific variable that has changed.
 * 
 * <p>
 * Extends the inf engine-specific VariableDescription.java to include a reference to the property that 
 * needs to change.
 * <p>
 */
public final class VariableChange extends VariableDescription
{
	public static final java.lang.String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
	public static final java.lang.String VERSION = ModuleVersion.register( "$Id: VariableChange.java,v 1.23 2006/05/23 17:29:29 asmith Exp $" );
	private static final LogHelper oLog = new LogHelper(VariableChange.variableChangeClass == null ? (VariableChange.variableChangeClass = loadClass("com.lanritec.belvarex.engine.infengine.VariableChange")) : VariableChange.variableChangeClass);

	private boolean mIsOutput = false;
	private final ClipboardProperty mProperty;
	private final ClipboardPage mPropertyPageValue;
	private final ClipboardPage mParentPage;
	private final Map mIndexDefMap;

	/**
	 * @param aSourceVarChange - variable change from which to base the current object.
	 * @param aNewProp - New property to which we attach the object
	 * @param aNewParentPage - New parent page to which we attach the object
	 */
	public VariableChange( VariableChange aSourceVarChange, ClipboardProperty aNewProp, ClipboardPage aNewParentPage )
	{
		// Copy the variable description from the source
		super(aSourceVarChange);

		// Copy the indexed def map.
		mIndexDefMap = aSourceVarChange.mIndexDefMap;

		// The parent page and property come from the arguments, while the description, index map
		// and page value are shared with the source change.
		mParentPage = aNewParentPage;
		mProperty = aNewProp;
		mPropertyPageValue = aSourceVarChange.mPropertyPageValue;
	}

	public VariableChange( VariableDescription varDesc, ClipboardProperty prop, ClipboardPage aParentPage, ClipboardPage aPageValue )
	{
		super( varDesc );

		mProperty = prop;
		mParentPage = aParentPage;
		mPropertyPageValue = aPageValue;

		// Only index variable descriptions carry a purpose map; other changes leave the index map
		// null.
		if ( varDesc instanceof IndexVariableDescription )
		{
			mIndexDefMap = ((IndexVariableDescription)varDesc).mPurposeMap;
		}
		else
		{
			mIndexDefMap = null;
		}

		return;
	}

	public ClipboardProperty getProperty()
	{
		return mProperty;
	}

	public boolean isOutput()
	{
		return mIsOutput;
	}

	public ClipboardPage getPropertyPageValue()
	{
		// A page value given at construction wins; otherwise it is read from the property on each
		// call.
		return (mPropertyPageValue == null) ? mProperty.getPageValue() : mPropertyPageValue;
	}

	public ClipboardPage getParentPage()
	{
		return mParentPage;
	}

	public void setIsOutput( boolean aNewValue )
	{
		mIsOutput = aNewValue;
	}

	/**
	 * Goes from the local page to the top-level page, and from aPageContext to the leaf page.
	 * 
	 * @param aPageContext page context path; null or empty counts as a single level
	 */
	public ClipboardPage getLeafPage( String aPageContext )
	{
		PropertyReference lPropertyRef = getPropertyPathReference();
		PropertyReference lPageContext = null;

		int lPageContextSize;

		// With no page context the context counts as one level, so a property path of size 3 gives
		// two up-jumps and the loop climbs one parent.
		if ( ( aPageContext == null ) || ( aPageContext.length() == 0 ) )
		{
			lPageContextSize = 1;
		}
		else
		{
			lPageContext = PropertyReferencePool.get( aPageContext, true );
			lPageContextSize = lPageContext.size();
		}

		int lNumUpJumps = lPropertyRef.size() - lPageContextSize;
		// With equal depth and a context ending in a "*" subscript, a subscripted property
		// resolves to its own page value rather than a parent.
		if ( ( lNumUpJumps == 0 ) && ( lPageContext != null ) &&
			   lPageContext.getSubscript( lPageContext.size() - 1 ).equals( "*" ) && !lPropertyRef.getSubscript( lPropertyRef.size() - 1 ).equals( "" ) )
		{
			return getPropertyPageValue();
		}

		ClipboardPage lParentPage = mParentPage;
		// When the parent is already the top-level page there is nothing to climb, and it is
		// returned directly.
		if ( lParentPage == ((ClipboardPageAPI)lParentPage).getTopLevelPage( "Code-" ) )
		{
			return lParentPage;
		}

		// Walk up one parent page per extra level of the property path
		for ( int i = 0; i < lNumUpJumps - 1; i++ )
		{
			lParentPage = lParentPage.getParentPage();
		}

		return lParentPage;
	}

	/**
	 * @return - Map containing index definitions.
	 */
	public Map getIndexDefMap()
	{
		return mIndexDefMap;
	}

	/**
	 * @return the class name of the top-level page.
	 */
	public String getTopLevelClassName()
	{
		// When no "Code-" top-level page is found, the parent page's own class name is used.
		if ( ((ClipboardPageAPI)mParentPage).getTopLevelPage("Code-") == null )
		{
			return mParentPage.getClassName();
		}
		else
		{
			return ((ClipboardPageAPI)mParentPage).getTopLevelPage("Code-").getClassName();
		}
	}

	static Class variableChangeClass;
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
