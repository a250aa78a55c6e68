package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;

/* *
 * 
 * <p> The relation describes the elements split on within the classifier node. 
 * 
 * 
 */

public abstract class Relation {

    public static final String VERSION = ModuleVersion.register("$Id: Relation.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    

    /**
     * The attribute tested by this relation. It is fixed at construction.
     */
    protected final Attribute attr;
    
    public Relation(Attribute aAttr)
    {
        attr = aAttr;
    }
    
    //text suitable for display
    public abstract String toReadableExpression();
        
    /**
     * Returns an expression that evaluates the same condition at runtime.
     */
    public abstract String toPegaExpression();

    public Attribute getAttr() { return attr; }
}
