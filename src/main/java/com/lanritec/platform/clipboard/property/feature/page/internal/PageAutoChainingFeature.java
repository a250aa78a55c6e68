package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.exec.external.declare.autochain.ExpressionEvaluator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * Before a scalar lookup, makes sure a scalar for an auto-chained property exists so later
 * evaluation has a node to work on.
 */
public class PageAutoChainingFeature extends AbstractPageFeature
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    public PageAutoChainingFeature( PageFeature aNext )
    {
        super( aNext );
    }

    /**
     * Adds an empty scalar for an absent auto-chained property before delegating the lookup.
     */
    @Override
    public <T> ScalarInternal<T> getScalar( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        // Flags stored under the null feature key; a missing value means no auto-chain.
        final Integer features = (Integer)aDesigntimeFeatureTree.getNodeInfo().getFeatureData( null );
        // if (probableAutoChain) and (not otherwise completed) {
        if( probableAutochain( features ) && aDesigntimeFeatureTree.getNodeInfo().getFeatureData( Feature.AUTOCHAIN ) != ExpressionEvaluator.EMPTY &&
        // if the doc mgr has not already turned off autochain
                !aPage.getFeatureFactory().getClipboardUtility().isAutochainDisabled() &&
                // and a valid expression evaluator exists for the property
                hasValidExpressionCalculator( aPage, aReference, aDesigntimeFeatureTree ) &&
                // and that scalar is currently absent
                scalarIsAbsent( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree ) )
        {
            // then add the node with '' as value
            putScalarValue( aReference, "", aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
        }
        // Always delegates, so the lookup sees the node created above.
        return next().getScalar( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree );
    }

    /**
     * Asks the next feature directly, so this check does not run the auto-chain logic again.
     */
    private <T> boolean scalarIsAbsent( String aReference, PageInternal aPage, FeatureDataTree aDesigntimeFeatureTree, FeatureDataTree aRuntimeFeatureTree )
    {
        return next().getScalar( aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree ) == null;
    }

    // bit 8 of the node's feature flags marks a possible auto-chain
    private boolean probableAutochain( Integer features )
    {
        // A null flag value counts as not auto-chained.
        return features != null && ( features.intValue() & 8 ) == 8;
    }

    /**
     * Return whether we have a valid expression calculator for this property.
     */
    private boolean hasValidExpressionCalculator( PageInternal aPage, String leafPropName, FeatureDataTree aDesigntimeFeatureTree )
    {
        // The evaluator is cached on the design-time node; EMPTY records that none exists, so the
        // class lookup is not repeated for each call.
        ExpressionEvaluator expressionEvaluator = (ExpressionEvaluator) aDesigntimeFeatureTree.getNodeInfo().getFeatureData( Feature.AUTOCHAIN );
        if( expressionEvaluator == null )
        {
            // Storing EMPTY first means a nested lookup of the same property while the evaluator
            // is being found sees EMPTY and stops, so the lookup cannot recurse without end.
            aDesigntimeFeatureTree.getNodeInfo().getWithFeatureAndData( Feature.AUTOCHAIN, ExpressionEvaluator.EMPTY ); // marked empty while the evaluator is looked up
            String leafClass = getClassName( aPage );
            expressionEvaluator = aPage.getFeatureFactory().getDeclarativeCache().getExpressionEvaluator( leafClass, leafPropName );

            // Replaces the EMPTY mark with the result, which may itself be EMPTY.
            aDesigntimeFeatureTree.getNodeInfo().getWithFeatureAndData( Feature.AUTOCHAIN, expressionEvaluator );
        }
        return expressionEvaluator != ExpressionEvaluator.EMPTY;
    }

    private String getClassName( PageInternal aPage )
    {
        // Uses the page's own class first; a blank value falls back to the dictionary's embedded
        // page class and may still stay blank or null.
        String leafClass = (String)aPage.getScalarValue( "pxObjClass" );
        if( StringUtils.isBlank( leafClass ) )
        {
            // fall back to the embedded page class from the dictionary feature
            ImmutablePropertyInfo info = (ImmutablePropertyInfo) aPage.getDesignTimeTree().getNodeInfo().getFeatureData( Feature.DICTIONARY );
            if( info != null )
            {
                leafClass = info.getEmbeddedPageClass();
            }
        }
        return leafClass;
    }
}
