/*
 * Gives a declarative rule a custom immutable part: the constructor hands everything to
 * DeclarativeRuleImpl, and constructImmutable either creates a CustomDeclarativeImmutable when the
 * rule has none yet or re-initializes the one it already holds.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class CustomDeclarativeRuleImpl extends DeclarativeRuleImpl
{

    private static final String VERSION = ModuleVersion.register ( "$Id: CustomDeclarativeRuleImpl.java 172964 2016-01-28 09:22:26Z asmith $" );

    public static final String NOT_SUPPORTED_MESSAGE = "Not supported";

    public CustomDeclarativeRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager )
    throws DatabaseException
    {
      super(aThread, aDefinition, aManager);
    }

	/**
	 * When an immutable already exists it is reused in place with this rule as owner;
	 * aTempDecisionRule is passed only on that path, not to a new CustomDeclarativeImmutable.
	 */
	protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread, StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager)
    throws DatabaseException 
    {
      final BaseRuleImmut curr = getImmutable ();
      if ( curr == null )
      {
          setImmutable ( new CustomDeclarativeImmutable ( aOwningRule, aThread, aDefinition, aManager ) );
      }
      else 
      {
    	  curr.initialize ( this, aThread, aDefinition, aTempDecisionRule );
      }
    }

}
