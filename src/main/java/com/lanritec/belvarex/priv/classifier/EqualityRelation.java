/*
 * Condition that an attribute equals a fixed value, rendered either as an evaluator call or as
 * readable text.
 */
package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class EqualityRelation extends Relation {

    public static final String VERSION = ModuleVersion.register("$Id: EqualityRelation.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$

    private final Object value;
    
    public EqualityRelation(Attribute aAttr, Object aValue) {
        super(aAttr);
        value = aValue;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.Relation#toPegaExpression()
     */
    @Override
    public String toPegaExpression() {
        // The value is converted with toString, escaped by StringUtils.escapeForExpression and
        // quoted. For attribute Color the result ends in compareTwoValues(.Color, "=", "<escaped
        // value>").
        return "@(Pega-RULES:ExpressionEvaluators).compareTwoValues("
                + "."
                + attr.getName()
                + ", \""
                + "="
                + "\", \""
                + StringUtils.escapeForExpression(value.toString())
                + "\")";
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.Relation#toReadableExpression()
     */
    @Override
    public String toReadableExpression() {
        // Shows the value through the attribute's own format, with no escaping, for display only.
        return "."
                + attr.getName()
                + " = "
                + attr.format(value);
    }
}
