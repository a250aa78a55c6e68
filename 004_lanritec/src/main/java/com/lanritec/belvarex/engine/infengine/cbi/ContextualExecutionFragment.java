package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;

/**
 * Provides a level of abstraction between the dependency
 * data structures used in legacy code, and the
 * data structures used by CBI
 */

public class ContextualExecutionFragment
  {
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
    public static final String VERSION   = ModuleVersion.register("$Id: ContextualExecutionFragment.java,v 1.2 2007/04/20 14:08:31 jdoe Exp $");

    /**
     * Shared zero-length array returned for every fragment with no inputs or outputs; callers must
     * not rely on distinct instances.
     */
    private static final String[] oEmptyList = new String[0];

    private final String mRuleKey;
    private final String mPageContext;
    private final int mFormulaIndex;

    private final String[] mInputs;
    private final String[] mOutputs;

    private final String mStringForm;

    private final ChainingRuleDesignation mLegacyDefinition;


    /**
     * Copies the key, context, index and variable paths from the legacy designation so later reads
     * do not go back to it.
     */
    protected ContextualExecutionFragment(ChainingRuleDesignation aLegacyDefinition)
      {
        mLegacyDefinition = aLegacyDefinition;

        mRuleKey = aLegacyDefinition.getRuleKey();
        mPageContext = aLegacyDefinition.getPageContext();
        mFormulaIndex = aLegacyDefinition.getFormulaIndex();
        
        ListOfObject looInputs = aLegacyDefinition.getInputVariables();
        // The list is created lazily, so a null or empty input set leaves it null and falls
        // through to the shared empty array.
        ArrayList alInputs = null;
        if ( looInputs != null )
          {
            for ( int i = 0; i < looInputs.size(); i++ )
              {
                IVariableDesignation ivdEntry = ( IVariableDesignation )looInputs.get( i );
                if ( alInputs == null )
                  {
                    alInputs = new ArrayList();
                  }

                alInputs.add( ivdEntry.getPropertyPath() );
              }
          }
        if ( alInputs == null )
          {
            mInputs = oEmptyList;
          } else {
            mInputs = ( String[] )alInputs.toArray( new String[alInputs.size()] );
          }

        ListOfObject looOutputs = aLegacyDefinition.getOutputVariables();
        ArrayList alOutputs = null;
        if ( looOutputs != null )
          {
            for ( int i = 0; i < looOutputs.size(); i++ )
              {
                IVariableDesignation ivdEntry = ( IVariableDesignation )looOutputs.get( i );
                if ( alOutputs == null )
                  {
                    alOutputs = new ArrayList();
                  }

                // before we can add the path, we have to see if it eclipses some of the short paths that are already
                // there
                String sCandidatePath = ivdEntry.getPropertyPath();
                // Only earlier entries are pruned; a shorter path added after a longer one is kept
                // beside it, so the result depends on the order the outputs arrive in.
                for ( int j = 0; j < alOutputs.size(); j++ )
                  {
                    // A candidate that starts with an earlier output, e.g. ".A.B" after ".A",
                    // removes that earlier entry; the prefix must end at a path boundary, so
                    // ".AB" does not remove ".A".
                    String sEarlierPath = ( String )alOutputs.get( j );
                    if ( sCandidatePath.startsWith( sEarlierPath )
                         && ( sCandidatePath.length() == sEarlierPath.length()
                              || sCandidatePath.charAt( sEarlierPath.length() ) == '.'
                              || sCandidatePath.charAt( sEarlierPath.length() ) == '(' ) )
                      {
                        alOutputs.remove( j );
                        // Steps back so the element shifted into slot j after removal is still
                        // checked.
                        j--;
                      }
                  }
                alOutputs.add( ivdEntry.getPropertyPath() );
              }
          }
        if ( alOutputs == null )
          {
            mOutputs = oEmptyList;
          } else {
            mOutputs = ( String[] )alOutputs.toArray( new String[alOutputs.size()] );
          }

        // The text form is built once here, since all fields are final, and toString returns it
        // unchanged.
        StringBuffer sbStringForm = StringBufferFactory.acquire();
        sbStringForm.append( mRuleKey ).append( '\n' );
        sbStringForm.append( "\tInputs:\n" );
        for ( int i = 0; i < mInputs.length; i++ )
          {
            sbStringForm.append( "\t\t" ).append( mInputs[ i ] ).append( '\n' );
          }
        sbStringForm.append( "\tOutputs:\n" );
        for ( int i = 0; i < mOutputs.length; i++ )
          {
            sbStringForm.append( "\t\t" ).append( mOutputs[ i ] ).append( '\n' );
          }
        mStringForm = StringBufferFactory.exchangeForString( sbStringForm );
      }

    /**
     * 
     * @return
     *    the legacy form of the declare definition with which this object
     *    was constructed
     */
    protected ChainingRuleDesignation getLegacyForm()
      {
        return mLegacyDefinition;
      }
    
    /**
     * 
     * @return
     *   The set of data paths representing the collective input data
     *   set for this rules operation
     */
    protected String[] getInputPaths()
      {
        // Returns the internal array itself; changes made by the caller are visible to every user
        // of this fragment.
        return mInputs;
      }
    
    /**
     * 
     * @return
     *   the declare change rules's declared outputs
     */
    protected String[] getOutputPaths()
      {
        return mOutputs;
      }
    
    /**
     * 
     * @return
     *   the rule key of the legacy definition
     */
    protected String getRuleKey()
      {
        return mRuleKey;
      }
    
    protected String getPageContext()
      {
        return mPageContext;
      }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals( Object aConsider )
      {
        if ( aConsider == null )
          {
            return false;
          } else if ( aConsider instanceof ContextualExecutionFragment ) {
            // rule key, page context and formula index have to match
            ContextualExecutionFragment cefConsider = ( ContextualExecutionFragment )aConsider;
            // Identity is rule key, page context and formula index only; input and output paths
            // play no part. Rule key and page context must be non-null.
            return ( mRuleKey.equals( cefConsider.mRuleKey )
                     && mPageContext.equals( cefConsider.mPageContext )
                     && mFormulaIndex == cefConsider.mFormulaIndex );
          } else {
            return false;
          }
      }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode()
      {
        // Leaves out the formula index, so fragments that differ only by index share a hash bucket
        // but still compare unequal.
        return mRuleKey.hashCode() + mPageContext.hashCode();
      }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString()
      {
        return mStringForm;
      }

  }
