package com.lanritec.belvarex.priv.reports.utility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;
import java.util.Map;

public interface IRDCommonUtils
{
    public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    /**
     * VERSION is filled in during class initialisation by registering this file's revision string
     * with ModuleVersion, so it is not a compile-time constant.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IRDCommonUtils.java 0 2019-10-10 14:59:48Z - $");
    /**
     * Turns a date string into the start or end boundary of a period; begin picks which end, and
     * dotimestamp asks for a timestamp rather than a plain date.
     */
    public String getStartOrEndDate(String strDate,boolean begin, boolean dotimestamp, PRThread thread);
    /**
     * Like the shorter overload, plus a year offset applied to the date and a flag that controls
     * whether the current date is converted as well.
     */
    public String getStartOrEndDate(String strDate,boolean begin, int iYearOffset, boolean doTimeStamp, boolean convertCurrentDate, PRThread thread);
    /**
     * Reports whether a value of the source expression type may be used where the destination
     * expression type is expected.
     */
    public boolean checkCompatibilityOfColumnTypes(String srcExpType, String dstExpType);
    public String removeTokenFromExpression(String expression, String tokenString);

    /**
     * Break up the string view of a compound relational logic into a List
     * of the names that are within the string.
     * @param relLogic string view of relational logic.
     * @param intStorage map containing the string view of all objects.
     * @param namesOnly if true, only elements in the logic that are names are returned
     *        (not intermediate relational logic). 
     * @param alg algorithm string associated with the relational logic. 
     * @param t the thread to use. 
     * @return a list of names (and relational sub-logics) mentioned in the logic. 
     */
    public List<String> getTokenListFromLogic(String relLogic, Map intStorage, boolean namesOnly, String alg, PRThread t);
}
