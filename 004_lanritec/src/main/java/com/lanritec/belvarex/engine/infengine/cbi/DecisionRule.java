package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.DictionaryName;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;

/**
* Reference classes are associated with rules to provide an alternative view
* to the rule representation that is independent of the rule version.
*/
public class DecisionRule extends BaseRule 
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
	public static final String VERSION   = ModuleVersion.register("$Id: DecisionRule.java,v 1.3 2007/04/24 21:29:14 asmith Exp $");
	
	// The following field holds the pxObjClass of the actual decision rule this instance is representing
	// Note: The definition may be a System-Declare-Changes instance, which doesn't represent
	// the type of the decision rule; in that case the type is taken from pxRuleObjClass
	private String mRuleType = null;
	/** This field holds the purpose the rule was created for.
	 */
	private String mRulePurpose = null;

	public DecisionRule(PRThreadImpl aThread, StringMap aDefinition) throws DatabaseException
	{
		super(aThread, aDefinition);

		synchronized(this)
		{
			// Checked under the lock because the superclass constructor may already have set the
			// type, and that value is kept.
			if (mRuleType == null)
			{
				// A System-Declare-Changes definition does not name the decision rule type itself,
				// so the type comes from pxRuleObjClass instead.
				if (aDefinition.getString("pxObjClass").equals("System-Declare-Changes"))
				{
					mRuleType = aDefinition.getString("pxRuleObjClass");
				}
				else
				{
					mRuleType = aDefinition.getString("pxObjClass");
				}
			}
		}
	}

	public String getObjClass()
	{
		synchronized(this)
		{
			return mRuleType;
		}
	}

	protected void applyFullDefinition(ClipboardPage aDefinition)
	{
		synchronized(this)
		{
			// The full definition carries the real rule class and replaces any type chosen from
			// the stub definition.
			mRuleType = aDefinition.getString("pxObjClass");
			// the name of the purpose property depends on the rule type
			mRulePurpose = aDefinition.getString(DictionaryName.oDeclarativeKeyNames.getString(mRuleType));
		}
	}
   
   public String getPurpose()
   {
      // Validated before reading, since the purpose is only set once a full definition has been
      // applied.
      validateUse();
      
      synchronized(this)
		{
         return this.mRulePurpose;
		}
   }

	protected ArrayList extractWatchReferencesForRuleType(PRThreadImpl aThread, ClipboardPage aDefinition) throws DatabaseException
	{
		ArrayList alResults = new ArrayList();
		ClipboardProperty propCollection = aDefinition.getProperty( ".pyWhenChange" );
		for ( int j = 0; j < propCollection.size(); j++ )
		{
			alResults.add( new WalkingReference( this, getAppliesTo(),
												propCollection.getPageValue( j + 1 ) ));
		}
		return alResults;
	}

	protected boolean isStubDefinition(ClipboardPage aDefinition)
	{
		ClipboardProperty propCheck = null;
		String sObjClass = aDefinition.getString("pxObjClass");

		if ( sObjClass.equals( "Rule-Declare-DecisionTable" ) )
		{
			propCheck = aDefinition.getIfPresent( ".pyColumns" );
		}
		else if ( sObjClass.equals( "Rule-Declare-DecisionTree" ) )
		{
			propCheck = aDefinition.getIfPresent( ".pyLogic" );
		}
		else if ( sObjClass.equals( "Rule-Obj-MapValue" ) )
		{
			propCheck = aDefinition.getIfPresent( ".pyTable" );
		}
		else if ( sObjClass.equals( "Rule-Obj-When" ) )
		{
			propCheck = aDefinition.getIfPresent( ".pyCondition" );
		}
		else
		{
			// Only the four decision rule classes above are expected; any other class is rejected.
			throw new IllegalStateException( "Implementation error: Unknown decision rule type" );
		}

		// A definition counts as a stub when its type's main content property is absent.
		return (propCheck == null)?true:false;
	}


}
