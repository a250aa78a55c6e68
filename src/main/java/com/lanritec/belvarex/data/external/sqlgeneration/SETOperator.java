package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;

/**
 * An interface, which represents all the necessary info about SetOperation
 */
public interface SETOperator {

    /** Version information */
    String VERSION = ModuleVersion.register("$Id: SETOperator.java 52818 2013-04-24 07:54:22Z DevDelta $");

    /**
     * Returns the operand query object
     */
    public ISQLSelectQuery getOperandQuery ();

    /**
     * sets the operand query object
     * 
     * @param query
     *            The operand query object
     */
    public void setOperandQuery ( ISQLSelectQuery query );

    /**
     * Query Operator SET_OPERATOR
     */
    public SQLConstants.SET_OPERATOR getQueryOperator ();

    /**
     * sets the operator
     * 
     * @param operator
     *            Query Operator SET_OPERATOR
     */
    public void setQueryOperator ( SQLConstants.SET_OPERATOR operator );
}
