/*
 * Threshold condition on an attribute: below a value when upperBound is true, at or above it
 * otherwise. It renders as an evaluator call or as readable text.
 */
package com.lanritec.belvarex.priv.classifier;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;

public class OrderRelation extends Relation {

    public static final String VERSION = ModuleVersion.register("$Id: OrderRelation.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    

    /**
     * Chooses the operator: true gives <, false gives >=. Two relations with the same attribute
     * and value but opposite flags therefore cover complementary ranges.
     */
    protected final boolean upperBound;
    protected final BigDecimal value;
    
   
    /**
     * @param aAttr
     * @param aValue
     * @param aUpperBound (if true then &lt; else &ge;)
     */
    public OrderRelation(Attribute aAttr, BigDecimal aValue, boolean aUpperBound) {
        super(aAttr);
        
        upperBound = aUpperBound;
        value = aValue;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.Relation#toPegaExpression()
     */
    @Override
    public String toPegaExpression() {
                
        // The BigDecimal is joined in through its string form without quotes. Attribute Age, value
        // 30 and upperBound true end in compareTwoValues(.Age, "<", 30).
        return "@(Pega-RULES:ExpressionEvaluators).compareTwoValues("
                + "."
                + attr.getName()
                + ", \""
                + (upperBound ? "<" : ">=")
                + "\", "
                + value
                + ")";
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.Relation#toReadableExpression()
     */
    @Override
    public String toReadableExpression() {

        // Uses the same operator choice, but shows the value through attr.format, e.g. ".Age < "
        // followed by the formatted 30.
        return "."
                + attr.getName()
                + (upperBound 
                        ? " < "
                        : " >= ")
                + attr.format(value);
    }
}
