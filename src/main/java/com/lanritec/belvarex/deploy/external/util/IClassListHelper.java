package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.pub.database.BadInputException;

import java.util.SortedSet;

/**
 * Finds classes in the inheritance hierarchy of the current database.
 */
public interface IClassListHelper
{
    /**
     * Call this method to get all the classes in the current PRDatabase's inheritance hierarchy given a startpoint
     * entry and a boolean that determines whether the lookup should be restricted to prdef.
     */
    SortedSet getAllClasses(SortedSet possibleClasses, boolean bRestrictToPrDef) throws BadInputException;

    /**
     * Call this method to get all the classes in the current PRDatabase's inheritance hierarchy given a startpoint entry
     * and a boolean that determines whether the lookup should be restricted to prdef.
     */
    SortedSet getAllClasses(String sPossibleClasses, boolean bRestrictToPrDef) throws BadInputException;

}
